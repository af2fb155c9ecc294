/*
 * Runs the title menu: update reads keyboard or controller input on a 200 ms debounce to move a
 * cursor and act on Enter, while render draws the logo, the option images and a cursor placed from
 * the same index. Without a save the load option is hidden, so the index is shifted by one around
 * the switch to reach the same cases. Five down presses on the last option reveal a hidden entry;
 * choosing it plays a sound, then a looping track with a 12-frame animation, until Enter or
 * Escape. Render picks its view from the looping track, not from the flag update uses.
 */
import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.Image;
import org.newdawn.slick.Input;
import org.newdawn.slick.Music;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.Sound;
import org.newdawn.slick.SpriteSheet;
import org.newdawn.slick.state.BasicGameState;
import org.newdawn.slick.state.StateBasedGame;

public class StartMenu extends BasicGameState
{
	private Input in;
	/**
	 * Counts visible rows from the top, so one value both selects the action and places the
	 * cursor.
	 */
	private int sel;
	
	private static int scale;
	private int elapsedTime;
	private static float drawX, drawY;
	
	private Image selection, newGame, loadGame, options, exit;
	
	private Image easter; //Easter Egg graphics
	private boolean easterOn; //Is the easter egg activated?
	private boolean showEaster; //Should the easter egg show in the menu?
	private int easterCount; //Detect easter egg inputs
	private Image[] easterImg; //Easter Egg frames
	private int renderEaster; //Easter egg animation frame
	
	private Music easterMusic;
	private Sound horaDoShow;
	
	private int easterFrameTime; //Easter egg frame timer
	
	private Image logo;
	
	@Override
	public void init(GameContainer container,StateBasedGame game) throws SlickException
	{
		elapsedTime = 0;
		easterFrameTime = 0;
		
		in = container.getInput();
		drawX = 256; drawY = 180;
		scale = 2;
		sel = 0;
		
		SpriteSheet menuOpts = new SpriteSheet(Core.resDir + "sprite_menu.png",64,16);
		selection = menuOpts.getSubImage(0,0);
		newGame = menuOpts.getSubImage(0,1);
		loadGame = menuOpts.getSubImage(0,2);
		options = menuOpts.getSubImage(0,3);
		exit = menuOpts.getSubImage(0,4);
		easter = menuOpts.getSubImage(0,5);
		
		//Easter Egg
		easterOn = false;
		showEaster = false;
		easterCount = 0;
		easterMusic = new Music(Core.resDir + "easter_menu.ogg");
		SpriteSheet easterSprites = new SpriteSheet(Core.resDir + "easter_menu.png",400,400);
		easterImg = new Image[12];
		for(int i = 0; i < easterImg.length; i++)
		{
			easterImg[i] = easterSprites.getSubImage(i,0);
		}
		horaDoShow = new Sound(Core.resDir + "hora_do_show.ogg");
				
		logo = new Image(Core.resDir + "java_quest.png");
	}

	@Override
	public void update(GameContainer container, StateBasedGame game, int delta) throws SlickException
	{	
		if(!easterOn)
		{
			// Whenever the theme is not playing, including after the hidden entry paused it, it
			// restarts looping with a fade from silence to full volume over 5000 ms.
			if(!Core.menuTheme.playing()) //Menu music
			{
				Core.menuTheme.setVolume(0.0f); //Fade it in
				Core.menuTheme.fade(5000,1.0f,false);
				Core.menuTheme.loop();
			}
			
			updateMenu(container, game, delta);
		}
		else
		{
			updateEaster(container, game, delta);
		}
	
	}
	
	private void updateMenu(GameContainer container, StateBasedGame game, int delta) throws SlickException
	{
		elapsedTime += delta;
		
		// Each accepted press resets elapsedTime, so input is ignored for the next 200 ms.
		if(elapsedTime > 200)
		{
			if (Core.controller >= 0 && in.isButtonPressed(0,Core.controller) || in.isKeyPressed(Input.KEY_ENTER)) //Enter menu
			{
				elapsedTime = 0;
				
				// Without a save, Options is the second row (sel 1); raising it to 2 hits the
				// Options case, and the step after the switch lowers it back.
				if(sel > 0 && !Core.saveExists)
				{
					sel++;
				}
				switch(sel)
				{
					case 0: //New Game
						Core.curState = 3;
						game.enterState(Core.curState);
						break;
					case 2: //Options
						Core.curState = 2;
						game.enterState(Core.curState);
						break;
					case 3: //Exit
						container.exit();
						break;
					case 4: //Easter egg
						Core.menuTheme.pause();
						easterOn = true;
						renderEaster = 0;
						horaDoShow.play();
						// Input stays paused until updateEaster sees more than 5000 ms, counted
						// from the reset above.
						in.pause();
						break;
				}
				if(!Core.saveExists && sel > 0) //Lame way to hide an option
				{
					sel--;
				}
			}	
			
			boolean up = false, down = false;
			
			if((Core.controller >= 0 && in.isControllerDown(Core.controller)) || in.isKeyPressed(Input.KEY_S) || in.isKeyPressed(Input.KEY_DOWN))
			{
				down = true;
				elapsedTime = 0;
				// The count only grows on the last row: Exit is row 3 with a save, row 2 without.
				if(Core.saveExists)
				{
					if (sel == 3)
					{
						easterCount++;
					}
				}
				else
				{
					if (sel == 2)
					{
						easterCount++;
					}
				}
			}
			// The sel > 0 test keeps the cursor from going above the first row.
			if(((Core.controller >= 0 && in.isControllerUp(Core.controller))|| in.isKeyPressed(Input.KEY_W) || in.isKeyPressed(Input.KEY_UP)) && sel > 0)
			{
				up = true;
				elapsedTime = 0;
				easterCount = 0;
			}
			
			// Below five presses the clamp holds sel on Exit; at five it passes, so with a save 3
			// becomes 4, the hidden row. Once shown, the decrement keeps sel there.
			if(down)
			{
				sel++;
				if(showEaster)
				{
					sel--;
				}
				else if (Core.saveExists)
				{
					if(sel > 3 && easterCount < 5)
						sel = 3; //Max amount of choices in menu
				}
				else
				{
					if(sel > 2 && easterCount < 5)
						sel = 2; //Max amount of choices in menu if saves don't exist
				}
				if(easterCount >= 5)
				{
					showEaster = true;
				}
			}
			if(up)
			{
				// Leaving the hidden row hides it again, and the count was cleared above, so five
				// new presses are needed.
				sel--;
				if(showEaster)
				{
					showEaster = false;
				}
			}
		}
		
	}
	
	private void updateEaster(GameContainer container, StateBasedGame game, int delta) throws SlickException
	{
		// The loop waits until the intro sound has finished.
		if(!horaDoShow.playing() && !easterMusic.playing())
		{
			easterMusic.play();
			easterMusic.loop();
		}
		
		elapsedTime += delta;
		easterFrameTime += delta;
		if(elapsedTime > 5000)
		{
			in.resume();
		}
		
		if(elapsedTime > 200)
		{
			if ((Core.controller >= 0 && in.isButtonPressed(0,Core.controller)) || in.isKeyPressed(Input.KEY_ENTER) ||in.isKeyPressed(Input.KEY_ESCAPE)) //Back to menu
			{
				easterOn = false;
				easterMusic.stop();
				elapsedTime = 0;
			}
		}
		// A frame lasts just over 50 ms and the index wraps from 11 back to 0.
		if(easterFrameTime > 50)
		{
			renderEaster++;
			if(renderEaster == easterImg.length)
				renderEaster = 0;
			easterFrameTime = 0;
		}
	}

	@Override
	public void render(GameContainer container, StateBasedGame game, Graphics g) throws SlickException
	{
		g.scale(Window.scaleX,Window.scaleY);
		// While only the intro sound plays, the menu still shows; stopping the track on exit
		// brings it back.
		if(!easterMusic.playing())
		{
			renderMenu(container,game,g);
		}
		else
		{
			renderEaster(container,game,g);
		}
	}
	
	private void renderMenu(GameContainer container, StateBasedGame game, Graphics g) throws SlickException
	{
		logo.draw(80,60);
		
		// drawY grows per row, so it is reset each frame.
		drawY = 180;
		
		newGame.draw(drawX,drawY,scale);
		drawY += 16 * scale;
		
		if(Core.saveExists) //Option for Load Game
		{
			loadGame.draw(drawX,drawY,scale);
			drawY += 16 * scale;
		}
		
		options.draw(drawX,drawY,scale);
		drawY += 16 * scale;
		
		exit.draw(drawX,drawY,scale);
		drawY += 16 * scale;
		
		if(showEaster)
		{
			easter.draw(drawX,drawY,scale);
		}
		
		// With scale 2, sel 2 gives 180 + 16·2·2 = 244, the third row drawn above.
		selection.draw(drawX,180 + 16 * sel * scale,scale);
	}
	
	private void renderEaster(GameContainer container, StateBasedGame game, Graphics g) throws SlickException
	{
		easterImg[renderEaster].draw(0, -140,1.6f);
	}

	@Override
	public int getID()
	{
		// Other states switch here by this ID.
		return 1;
	}
}
