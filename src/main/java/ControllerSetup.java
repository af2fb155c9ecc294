import org.lwjgl.input.Controllers;
import org.newdawn.slick.Color;
import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.Image;
import org.newdawn.slick.Input;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.state.BasicGameState;
import org.newdawn.slick.state.StateBasedGame;

/**
 * First state, ID 0: waits for a controller choice, then enters the main menu.
 */
public class ControllerSetup extends BasicGameState{
    
    private Input in;
    
    //Controle sobre se um controle foi escolhido ou não
    private boolean found;
    
    @Override
    public void init(GameContainer container, StateBasedGame game) throws SlickException
    {
	//Carrega as fontes no OpenGL
	Core.font.loadGlyphs();
	//Sem espaçamento extra entre os caracteres
        Core.font.setPaddingAdvanceX(0);
        
        //Obtem o input
        in = container.getInput();
        
        //Carrega a imagem do cursor do mouse invisivel
        container.setMouseCursor(new Image(Core.resDir + "blank.png"), 0, 0);
        
        //Verifica se existe um controle conectado
        if(Controllers.getControllerCount() > 0){
            // With a controller connected the player must pick one; with none, found starts true
            // and the first update goes straight to the menu.
            found = false;
        }else{
            found = true;
        }
        
        //Carrega a animação do efeito de transição
        Core.transitionIn = new EffectAnimation("transition_in.png", 0, 0, Window.baseScreenWidth, Window.baseScreenHeight, 50);
        Core.transitionOut = new EffectAnimation("transition_out.png", 0, 0, Window.baseScreenWidth, Window.baseScreenHeight, 60);
        Core.transitionBlack = new EffectAnimation("transition_black.png", 0, 0, Window.baseScreenWidth, Window.baseScreenHeight, 60);
        
    }
    
    @Override
    public void update(GameContainer container, StateBasedGame game, int delta) throws SlickException
    {
        if(!found){
            //Verifica qual controle foi escolhido
            for(int i = 0;i < Controllers.getControllerCount();i++){
                // Controllers reporting 20 or more buttons are skipped.
                if(Controllers.getController(i).getButtonCount() < 20){
                    for(int j = 0;j < Controllers.getController(i).getButtonCount();j++){
                        if(in.isButtonPressed(j, i)){
                            //Seta o controle encontrado
                            Core.controller = i;
                            found = true;
                            break;
                        }else if(in.isKeyPressed(Input.KEY_ENTER)){
                            found = true;
                            break;
                        }
                    }
                }

                // Also leaves the outer loop, so the first controller in scan order with a pressed
                // button wins.
                if(found){
                    break;
                }
            }
            
            // Enter is read here too, for when no controller reports a button to scan.
            if(!found && in.isKeyPressed(Input.KEY_ENTER)){
                found = true;
            }
        }
        
        if(found){
            //Muda para o menu principal
            Core.curState = 1;
	    game.enterState(Core.curState);
        }
    }
    
    @Override
    public void render(GameContainer container, StateBasedGame game, Graphics g) throws SlickException
    {
	g.scale(Window.scaleX, Window.scaleY);
	
	g.setFont(Core.font);
        g.setColor(Color.white);
	g.drawString("Aperte Enter / A para jogar.", 96, 180);
    }
    
    @Override
    public int getID()
    {
        return 0;
    }
}
