import java.io.File;
import java.io.InputStream;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.newdawn.slick.AppGameContainer;
import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Music;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.UnicodeFont;
import org.newdawn.slick.font.effects.ColorEffect;
import org.newdawn.slick.state.BasicGameState;
import org.newdawn.slick.state.StateBasedGame;
import org.newdawn.slick.util.ResourceLoader;

/**
 * Holds game-wide data as static fields that every game state reads and writes directly.
 */
public class Core extends StateBasedGame {
    
    //Se existe um save ou não
    public static boolean saveExists;
     
    //Posição atual do state do jogo
    public static int curState;
    
    //Controle
    public static int controller = -1;
    
    //Registra as configurações do aplicativo
    public static AppGameContainer appgc;
    
    //String com o diretório de trabalho atual e diretório dos recursos
    public static String curDir, resDir;
    
    //Objeto do tipo UnicodeFont para desenhar texto
    public static UnicodeFont font;
    
    //A personagem principal do jogo
    public static Character mainChar;
    
    //Gerador de número aleatório do java
    public static Random rand;
    
    //Caixa de mensagem
    public static DialogBox dialog;
    
    //Estados baseados
    public static BasicGameState[] baseGameState;
    
    //Efeitos de transição
    public static EffectAnimation transitionIn, transitionOut, transitionBlack;
    
    //Musicas
    public static Music cityTheme, menuTheme, forestTheme, caveTheme, creditsTheme;

    //Construtor
    public Core(String gamename) {
        super(gamename);
    }

    /**
     * Each state goes into the slot equal to its getID, because curState is used both as an index
     * into baseGameState and as the ID passed to enterState.
     */
    @Override
    public void initStatesList(GameContainer gc) throws SlickException {
	//Inicializa os estados
	baseGameState = new BasicGameState[12];
	
	//Determina qual é o estado inicial
        curState = 0;
        
        //Adiciona os estados
        this.addState(baseGameState[0] = new ControllerSetup());
	this.addState(baseGameState[1] = new StartMenu());
	this.addState(baseGameState[2] = new OptionsMenu());
	this.addState(baseGameState[3] = new JavasHouse());
	this.addState(baseGameState[4] = new City());
	this.addState(baseGameState[5] = new House01());
	this.addState(baseGameState[6] = new School());
	this.addState(baseGameState[7] = new Forest());
	this.addState(baseGameState[8] = new Grotto());
	this.addState(baseGameState[9] = new Cave());
	this.addState(baseGameState[10] = new CaveBoss());
	this.addState(baseGameState[11] = new Creditos());

        //Entra no estado inicial
        this.enterState(curState);
    }

    public static void main(String[] args) {
        saveExists = false;
        
        rand = new Random();
        
        //Desativa o loader de png do Slick
        System.setProperty("org.newdawn.slick.pngloader", "false");
        
        try{
            //Obtem o diretório de trabalho atual e o de recursos
            curDir = new File(".").getCanonicalPath();
            // resDir ends with a separator, so file names are appended to it directly.
            resDir = curDir + File.separator + "res" + File.separator;
            
	    //Texto
	    java.awt.Font javaFont;
	    // createFont leaves the stream open, so it is closed here.
	    try (InputStream fontStream = ResourceLoader.getResourceAsStream(resDir + "simple_small_pixels.ttf")) {
		javaFont = java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, fontStream);
	    }
	    // Size 15, bold, not italic.
	    Core.font = new UnicodeFont(javaFont, 15, true, false);
	    font.addAsciiGlyphs();
	    // UnicodeFont draws no glyphs without at least one effect, so a plain ColorEffect is
	    // added.
	    Core.font.getEffects().add(new ColorEffect());
	    
            //Musicas
            cityTheme = new Music(resDir + "theme.ogg");
            menuTheme = new Music(resDir + "theme_menu.ogg");
            forestTheme = new Music(resDir + "theme_forest.ogg");
            caveTheme = new Music(resDir + "theme_cave.ogg");
            creditsTheme = new Music(resDir + "theme_credits.ogg");
	    
        }catch (Exception e) {
            // Without the font and the music no state can init, so the game does not start.
            e.printStackTrace();
            return;
        }
        
        //Tenta iniciar o aplicativo base do jogo
        try {
            //Obtem o gerenciador do aplicativo
            appgc = new AppGameContainer(new Core("Java Quest"));
            
            //Configura as propriedades da janela
	    appgc.setTargetFrameRate(60);
	    appgc.setVSync(true);
	    appgc.setSoundOn(true);
            // Keeps updating while the window is not visible.
            appgc.setUpdateOnlyWhenVisible(false);
            appgc.setShowFPS(false);
            appgc.setIcon(resDir + "icon.tga");
            appgc.setDisplayMode(Window.screenWidth, Window.screenHeight, Window.fullScreen);

            //Inicia o jogo
            appgc.start();
	    
        } catch (SlickException ex) {
            Logger.getLogger(Core.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

}
