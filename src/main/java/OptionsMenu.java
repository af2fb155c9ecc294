/*
 * Runs the options screen as game state 2, where the player moves a cursor over resolution and
 * fullscreen switches, Apply and Back. Each frame, update reads keyboard or controller input and
 * render draws the rows from one shared sprite sheet. The choices live in resOpt and fsOpt and
 * reach Window and the display mode only when Apply is confirmed. A failed mode change shows an
 * error box that must be closed before the menu reacts again. Five down presses on Back reveal a
 * hidden row that plays a sound, then a looping animation with music, until the player leaves it.
 */
import org.newdawn.slick.Animation;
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

public class OptionsMenu extends BasicGameState {
	private Input in;

	/**
	 * Cursor row, drawn at 90 + sel*16*scale: 1 is the resolution switch, 3 the fullscreen switch,
	 * 4 Apply, 5 Back and 6 the hidden row; 2, the fullscreen label, is stepped over.
	 */
	private int sel;
	private int scale;
	/**
	 * Milliseconds since the last accepted input; nothing is read until it passes 200, so a held
	 * key or stick moves one step at a time.
	 */
	private int elapsedTime;
	private float drawX, drawY;

	private Image selection;
	private Image resol;
	private Image resSwitch[];
	/**
	 * Index into resSwitch, 0 to 2; on Apply in windowed mode resOpt+1 is passed to
	 * Window.updateScale.
	 */
	private int resOpt;
	private Image fs;
	private Image fsSwitch[];
	/**
	 * 0 means fullscreen and 1 windowed, as read in init and on Apply.
	 */
	private int fsOpt;
	private Image apply;
	private Image back;
	private Image error;
	/**
	 * While true, the menu only waits for a confirm or back press to close the error box.
	 */
	private boolean errorOn;

	private Image easter;
	private boolean easterOn;
	private boolean showEaster;
	/**
	 * Counts down presses made while on Back; five of them reveal the hidden row, and any accepted
	 * up press resets the count.
	 */
	private int easterCount;
	private Animation easterAni;
	private Music easterMusic;
	private Sound horaDoShow;

	public OptionsMenu() {}

	public int getID() { return 2; }

	public void init(GameContainer container, StateBasedGame game) throws SlickException {
		elapsedTime = 0;
		in = container.getInput();

		drawX = 256;
		drawY = 180;
		scale = 2;
		sel = 1;

		// Menu Option sprite sheet
		SpriteSheet menuOpts = new SpriteSheet(Core.resDir + "sprite_menu.png", 64, 16);

		selection = menuOpts.getSubImage(0, 0);

		resol = menuOpts.getSubImage(0, 6);

		resSwitch = new Image[3];
		for(int i=0; i<3; i++)
			resSwitch[i] = menuOpts.getSubImage(0, 7+i);
		resOpt = 0;

		fs = menuOpts.getSubImage(0, 10);

		fsSwitch = new Image[2];
		fsSwitch[0] = menuOpts.getSubImage(0, 11);
		fsSwitch[1] = menuOpts.getSubImage(0, 12);
		fsOpt = Window.fullScreen ? 0 : 1;

		apply = menuOpts.getSubImage(0, 13);
		back = menuOpts.getSubImage(0, 14);

		error = new Image(Core.resDir + "sprite_menu2.png");
		errorOn = false;
		error.setFilter(Image.FILTER_NEAREST);

		easter = menuOpts.getSubImage(0, 15);
		easterOn = false;
		showEaster = false;
		easterCount = 0;
		easterMusic = new Music(Core.resDir + "easter_options.ogg");
		SpriteSheet sprite = new SpriteSheet(Core.resDir + "easter_options.jpg", Window.baseScreenWidth, Window.baseScreenHeight);
		// Frames run from cell (0,0) to (9,7) of the sheet, scanned row by row, 33 ms each; auto
		// update is off, so updateEaster advances the animation with delta.
		easterAni = new Animation(sprite, 0, 0, 9, 7, true, 33, false);
		horaDoShow = new Sound(Core.resDir + "hora_do_show.ogg");
	}

	public void update(GameContainer container, StateBasedGame game, int delta) throws SlickException {
		if(!easterOn) {
			// Starts the menu theme from silence with a 5 s fade-in whenever it is not playing,
			// which covers first entry and the return from the hidden scene, where the theme was
			// paused.
			if(!Core.menuTheme.playing()) {
				Core.menuTheme.setVolume(0.0f);
				Core.menuTheme.fade(5000, 1.0f, false);
				Core.menuTheme.loop();
			}
			updateMenu(container, game, delta);
		} else
			updateEaster(container, game, delta);
	}

	private void updateMenu(GameContainer container, StateBasedGame game, int delta) throws SlickException {
		// Direction flags set by keyboard or controller input
		boolean up = false, down = false, right = false, left = false;

		elapsedTime += delta;
		if(elapsedTime > 200) {
			if(errorOn) {
				if((Core.controller >= 0 && (in.isButtonPressed(1, Core.controller) ||
								in.isButtonPressed(0, Core.controller))) ||
					in.isKeyPressed(Input.KEY_ESCAPE) ||
					in.isKeyPressed(Input.KEY_BACK) || 
					in.isKeyPressed(Input.KEY_RETURN)) {
					errorOn = false;
					elapsedTime = 0;
				}
			} else {
				// Go back
				if((Core.controller >= 0 &&
							in.isButtonPressed(1, Core.controller)) ||
						in.isKeyPressed(Input.KEY_ESCAPE) || 
						in.isKeyPressed(Input.KEY_BACK)) {
					// Back resets the cursor, so the next visit starts on the resolution switch.
					elapsedTime = 0;
					sel = 1;
					Core.curState = 1;
					game.enterState(Core.curState);
				}

				// Process input based on selection
				if((Core.controller >= 0 &&
							in.isButtonPressed(0, Core.controller)) ||
						in.isKeyPressed(Input.KEY_RETURN)) {
					elapsedTime = 0;
					switch(sel) {
						case 4:
							// Window's scale and size are set before setDisplayMode because the
							// call reads Window.screenWidth and screenHeight: fullscreen takes the
							// monitor size, and windowed mode takes the chosen resOpt.
							Window.fullScreen = fsOpt == 0;
							try {
								if(Window.fullScreen) {
									Window.updateScale(container.getScreenWidth(), container.getScreenHeight());
									Core.appgc.setDisplayMode(Window.screenWidth, Window.screenHeight, true);
								} else {
									Window.updateScale(resOpt+1);
									container.getGraphics().scale(Window.scaleX, Window.scaleY);
									Core.appgc.setDisplayMode(Window.screenWidth, Window.screenHeight, false);
								}
							} catch(SlickException e) {
								// The mode could not be set: put Window back in step with the window
								// that stayed, show the error box and stay in the menu.
								Window.fullScreen = container.isFullscreen();
								Window.updateScale(container.getWidth(), container.getHeight());
								errorOn = true;
							}
							break;
						case 5:
							Core.curState = 1;
							game.enterState(Core.curState);
							break;
						case 6:
							// Input stays paused until updateEaster resumes it after 5 s, and the
							// animation starts only once this sound ends.
							Core.menuTheme.pause();
							easterOn = true;
							horaDoShow.play();
							in.pause();
							break;
					}
				}

				// Menu controls for keyboard and controller
				if((Core.controller >= 0 &&
					 in.isControllerDown(Core.controller)) ||
						in.isKeyPressed(Input.KEY_S) ||
						in.isKeyPressed(Input.KEY_DOWN)) {
					down = true;
					elapsedTime = 0;
					if(sel == 5)
						++easterCount;
				}
				if((Core.controller >= 0 &&
					 in.isControllerUp(Core.controller)) ||
						in.isKeyPressed(Input.KEY_W) ||
						in.isKeyPressed(Input.KEY_UP)) {
					// Up is ignored on row 1, the top, so sel never drops below 1.
					if(sel > 1) {
						up = true;
						elapsedTime = 0;
						easterCount = 0;
					}
				}
				if((Core.controller >= 0 &&
					 in.isControllerRight(Core.controller)) ||
						in.isKeyPressed(Input.KEY_D) ||
						in.isKeyPressed(Input.KEY_RIGHT)) {
						// Left and right act only on the two switch rows, 1 and 3.
						if(sel == 1 || sel == 3) {
							right = true;
							elapsedTime = 0;
						}
				}
				if((Core.controller >= 0 &&
					 in.isControllerLeft(Core.controller)) ||
						in.isKeyPressed(Input.KEY_A) ||
						in.isKeyPressed(Input.KEY_LEFT)) {
					if(sel == 1 || sel == 3) {
						left = true;
						elapsedTime = 0;
					}
				}

				// Based on controls selected from above, move through menu options
				if(down) {
					// Search for next selectable option
					switch(sel) {
						// Row 1 jumps to 3, past the label. Example: on Back with the row hidden,
						// a down press makes sel 6, and the clamp below puts it back to 5 while
						// easterCount climbs. The fifth press (easterCount 5) skips the clamp,
						// sets showEaster and leaves sel on 6. With the row shown, a further down
						// press gives 7, and the decrement returns it to 6.
						case 1:
							sel = 3;
							break;
						default:
							++sel;
							break;
					}
					// Select Easter egg option depending how the user has scrolled to it
					if(showEaster)
						--sel;
					else if(sel > 5 && easterCount < 5) {
							sel = 5;
					}
					if(easterCount >= 5)
						showEaster = true;
				}
				else if(up) {
					// Search for next selectable option
					switch(sel) {
						// Row 3 goes up to 1, past the label, and moving up hides the hidden row
						// again.
						case 3:
							sel = 1;
							break;
						default:
							--sel;
							break;
					}
					if(showEaster)
						showEaster = false;
				}
				// Switch through menu choices if they're available
				else if(right) {
					switch(sel) {
						case 1:
							// Right cycles 0, 1, 2 but falls back to 0 when the screen height is
							// too small: option 1 needs at least 720 and option 2 at least 1080.
							// Example: on a screen 900 high, 0 goes to 1, then 2 fails the 1080
							// test and wraps to 0.
							++resOpt;
							if(resOpt == 3)
								resOpt = 0;
							else if(resOpt == 2 && container.getScreenHeight() < 1080)
								resOpt = 0;
							else if(resOpt == 1 && container.getScreenHeight() < 720)
								resOpt = 0;
							break;
						case 3:
							++fsOpt;
							if(fsOpt > 1)
								fsOpt = 0;
							break;
					}
				}
				else if(left) {
					switch(sel) {
						case 1:
							--resOpt;
							// Left below 0 wraps to the highest option the screen height allows,
							// using the same limits as right.
							if(resOpt < 0) {
								if(container.getScreenHeight() < 720)
									resOpt = 0;
								else if(container.getScreenHeight() < 1080)
									resOpt = 1;
								else
									resOpt = 2;
							}
							break;
						case 3:
							--fsOpt;
							if(fsOpt < 0)
								fsOpt = 1;
							break;
					}
				}
			}
		}
	}

	private void updateEaster(GameContainer container, StateBasedGame game, int delta) throws SlickException {
		// Waits for horaDoShow to finish, then starts the animation and the looping music; once
		// the music plays this test is false, so neither restarts on later frames.
		if(!horaDoShow.playing() && !easterMusic.playing()) {
			easterAni.start();
			easterMusic.play();
			easterMusic.loop();
		}
		if(!easterAni.isStopped()) {
			easterAni.update(delta);
		}
		elapsedTime += delta;
		// elapsedTime was reset when the hidden row was confirmed, so input stays paused for the
		// first 5 s of the scene.
		if(elapsedTime > 5000) {
			in.resume();
		}
		if(elapsedTime > 200) {
			if((Core.controller >= 0 &&
						in.isButtonPressed(0, Core.controller)) ||
						in.isKeyPressed(Input.KEY_RETURN) || 
						in.isKeyPressed(Input.KEY_ESCAPE)) {
				// Stopping the music also switches render back to the menu and lets update restart
				// the theme.
				easterOn = false;
				easterAni.stop();
				easterMusic.stop();
				elapsedTime = 0;
			}
		}
	}

	public void render(GameContainer container, StateBasedGame game, Graphics g) throws SlickException {
		// Scale according to settings
		g.scale(Window.scaleX, Window.scaleY);

		// The choice follows easterMusic, not easterOn, so the menu stays on screen while the
		// opening sound plays.
		if(!easterMusic.playing())
			renderMenu(container, game, g);
		else
			renderEaster(container, game, g);
	}

	/**
	 * Rows are stacked 16*scale (32) pixels apart from y 90, so the selection image at 90 + sel*32
	 * lands on row sel: sel 1 at 122 is the resolution switch and sel 4 at 218 is Apply.
	 */
	private void renderMenu(GameContainer container, StateBasedGame game, Graphics g) throws SlickException {
		// Start at resolution drawing
		drawY = 90;

		// Resolution
		resol.draw(drawX, drawY, scale);
		drawY += 16*scale;
		resSwitch[resOpt].draw(drawX, drawY, scale);
		drawY += 16*scale;

		// Fullscreen
		fs.draw(drawX, drawY, scale);
		drawY += 16*scale;
		fsSwitch[fsOpt].draw(drawX, drawY, scale);
		drawY += 16*scale;

		// Apply
		apply.draw(drawX, drawY, scale);
		drawY += 16*scale;

		// Back
		back.draw(drawX, drawY, scale);
		drawY += 16*scale;

		// Mystery
		if(showEaster)
			easter.draw(drawX, drawY, scale);

		// Selection
		selection.draw(drawX, 90 + (sel*16*scale), scale);

		// Error
		if(errorOn)
			error.draw(192, 148, scale);
	}

	private void renderEaster(GameContainer container, StateBasedGame game, Graphics g) throws SlickException {
		easterAni.draw(0,0, easterAni.getWidth(), easterAni.getHeight());
	}
}
