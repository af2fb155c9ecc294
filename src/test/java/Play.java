import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;
import org.newdawn.slick.AppGameContainer;
import org.newdawn.slick.Input;
import org.newdawn.slick.Music;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.UnicodeFont;
import org.newdawn.slick.font.effects.ColorEffect;
import org.newdawn.slick.state.BasicGameState;
import org.newdawn.slick.tiled.TiledMap;

/**
 * Test helper: the game's own Core and its twelve states in a real window (under Xvfb), run one
 * 16 ms frame at a time. Keys reach the game through Slick's Input, as the game reads them.
 */
public class Play extends AppGameContainer {

	/** Slick's Input, with the keys held and pressed set by the test instead of the keyboard. */
	static class Keys extends Input {
		final Set<Integer> held = new HashSet<>();
		final Set<Integer> presses = new HashSet<>();
		boolean paused;

		Keys() {
			super(360);
		}

		@Override
		public boolean isKeyDown(int code) {
			return held.contains(code);
		}

		@Override
		public boolean isKeyPressed(int code) {
			// A paused Input drops presses, as Slick's does.
			return presses.remove(code) && !paused;
		}

		@Override
		public void pause() {
			super.pause();
			paused = true;
		}

		@Override
		public void resume() {
			super.resume();
			paused = false;
		}
	}

	final Keys keys = new Keys();
	final Core core;

	private Play(Core core) throws SlickException {
		super(core);
		this.core = core;
		input = keys;
	}

	private static Play play;
	/** Set by a test to make every change of display mode fail. */
	boolean failModes;

	/**
	 * A new game: the first call does what Core.main does before it starts the container and sets
	 * the container up; later calls in the same JVM init all states again.
	 */
	static Play open() throws Exception {
		Core.rand = new Random(7);
		if (play == null) {
			Core.saveExists = false;
			System.setProperty("org.newdawn.slick.pngloader", "false");
			Core.curDir = new File(".").getCanonicalPath();
			Core.resDir = Core.curDir + File.separator + "res" + File.separator;
			Font javaFont = Font.createFont(Font.TRUETYPE_FONT, new FileInputStream(Core.resDir + "simple_small_pixels.ttf"));
			Core.font = new UnicodeFont(javaFont, 15, true, false);
			Core.font.addAsciiGlyphs();
			Core.font.getEffects().add(new ColorEffect());
			Core.cityTheme = new Music(Core.resDir + "theme.ogg");
			Core.menuTheme = new Music(Core.resDir + "theme_menu.ogg");
			Core.forestTheme = new Music(Core.resDir + "theme_forest.ogg");
			Core.caveTheme = new Music(Core.resDir + "theme_cave.ogg");
			Core.creditsTheme = new Music(Core.resDir + "theme_credits.ogg");

			play = new Play(new Core("game under test"));
			Core.appgc = play;
			play.setForceExit(false);
			play.setAlwaysRender(true);
			play.setDisplayMode(Window.screenWidth, Window.screenHeight, Window.fullScreen);
			play.setup();
		} else {
			play.failModes = false;
			Window.updateScale(1);
			play.setDisplayMode(Window.screenWidth, Window.screenHeight, false);
			play.running = true;
			play.core.init(play);
		}
		play.keys.held.clear();
		play.keys.presses.clear();
		play.keys.paused = false;
		play.frames(2);
		return play;
	}

	@Override
	public void setDisplayMode(int width, int height, boolean fullscreen) throws SlickException {
		if (failModes)
			throw new SlickException("no such mode (test)");
		super.setDisplayMode(width, height, fullscreen);
	}

	void frames(int n) throws SlickException {
		for (int i = 0; i < n; i++) {
			updateAndRender(16);
			Display.update();
		}
	}

	/** Runs frames until the condition holds, at most max of them; tells whether it came. */
	boolean until(BooleanSupplier condition, int max) throws SlickException {
		for (int i = 0; i < max; i++) {
			if (condition.getAsBoolean())
				return true;
			frames(1);
		}
		return condition.getAsBoolean();
	}

	/** One key press, run until the game has read it; then a few frames more. */
	void press(int key) throws SlickException {
		keys.presses.add(key);
		if (!until(() -> !keys.presses.contains(key), 200))
			throw new AssertionError("key " + key + " never read");
		frames(3);
	}

	/** Holds a key until the hero has started a step (or turned), then lets go and lets the step end. */
	void step(int key) throws SlickException {
		keys.held.add(key);
		frames(2);
		keys.held.remove(key);
		frames(20);
	}

	/** Presses Enter until the dialog on screen closes. */
	void readThrough() throws SlickException {
		for (int i = 0; i < 40 && Core.dialog.active(); i++) {
			press(Input.KEY_ENTER);
			// The box acts on a press at its next 100 ms tick.
			frames(8);
		}
		if (Core.dialog.active())
			throw new AssertionError("dialog never closed");
	}

	int stateId() {
		return core.getCurrentStateID();
	}

	boolean isRunning() {
		return running();
	}

	/** Puts the hero into a map state at a cell, as the states do when he walks through a door. */
	void place(int id, int x, int y) throws Exception {
		BasicGameState s = Core.baseGameState[id];
		Core.mainChar.setPosition(x, y);
		Core.mainChar.setCollisionMap((TiledMap) s.getClass().getField("map").get(s));
		Core.mainChar.setNpc((Npc[]) s.getClass().getField("npc").get(s), s.getClass().getField("npcNum").getInt(s));
		Core.curState = id;
		core.enterState(id);
		frames(2);
	}

	/** From the start menu through the prologue, to the hero standing in his house. */
	void newGame() throws SlickException {
		until(() -> stateId() == 1, 10);
		frames(15);
		press(Input.KEY_ENTER);
		until(() -> stateId() == 3, 10);
		readThrough();
	}

	/** Draws the frame again (a zero delta updates nothing) and reads a pixel, as 0xRRGGBB. */
	int pixel(int x, int y) throws SlickException {
		updateAndRender(0);
		ByteBuffer b = BufferUtils.createByteBuffer(4);
		GL11.glReadPixels(x, Display.getHeight() - 1 - y, 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, b);
		return (b.get(0) & 255) << 16 | (b.get(1) & 255) << 8 | (b.get(2) & 255);
	}

	/** Reads a field the game keeps to itself. */
	@SuppressWarnings("unchecked")
	static <T> T get(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}
}
