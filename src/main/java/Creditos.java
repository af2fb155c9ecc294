/*
 * Shows the credits image and closes the game when the player confirms or presses Escape; init
 * loads the image, update polls input each frame, and render draws it scaled.
 */
import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.Image;
import org.newdawn.slick.Input;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.state.BasicGameState;
import org.newdawn.slick.state.StateBasedGame;

public class Creditos extends BasicGameState {
	
    	private Input in;
	private Image credits;
	
	@Override
	public void init(GameContainer container, StateBasedGame game) throws SlickException
	{
	    in = container.getInput();
	    
	    credits = new Image(Core.resDir + "credits.png");
	    // Nearest filtering keeps the pixels sharp when the image is scaled up.
	    credits.setFilter(Image.FILTER_NEAREST);
	}
 
	@Override
	public void update(GameContainer container, StateBasedGame game, int delta) throws SlickException
	{
	    // The controller button is read only when Core.controller is at least 0, since it stays -1
	    // when no controller was chosen.
	    if((Core.controller >= 0 && in.isButtonPressed(0, Core.controller)) || in.isKeyPressed(Input.KEY_ENTER) || in.isKeyPressed(Input.KEY_ESCAPE)){
		container.exit();
	    }
	}
	
	@Override
	public void render(GameContainer container, StateBasedGame game, Graphics g) throws SlickException
	{
	    g.scale(Window.scaleX, Window.scaleY);
	    credits.draw(0, 0);
	}

	@Override
	public int getID()
	{
	    // Matches slot 11 of Core.baseGameState.
	    return 11;
	}
}
