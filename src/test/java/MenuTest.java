/*
 * Tests the start menu (state 1) and the options screen (state 2) by pressing keys through Play
 * and reading the menus' private fields by name. The tests cover moving the selection with the
 * arrows and W/S, entering the house and the options and backing out, a hidden row shown after
 * five Down presses on the last row, resolution and fullscreen choices with Apply resizing the
 * window, and a failing Apply that shows an error box. A last test calls Window.updateScale
 * directly. The tests in one JVM share the container that Play.open keeps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.newdawn.slick.Input;

public class MenuTest {

	/**
	 * Index of the highlighted row, from the menu's private sel field.
	 */
	private static int sel(Object menu) throws Exception {
		return Play.<Integer>get(menu, "sel");
	}

	/**
	 * A private boolean of a menu, looked up by its field name.
	 */
	private static boolean flag(Object menu, String name) throws Exception {
		return Play.<Boolean>get(menu, name);
	}

	/** A new game, from the start menu into the options. */
	private static Play openOptions() throws Exception {
		Play play = Play.open();
		// Waits up to 10 frames for the start menu, then picks row 1, which is Options when there
		// is no save.
		play.until(() -> play.stateId() == 1, 10);
		play.press(Input.KEY_DOWN);
		play.press(Input.KEY_ENTER);
		assertTrue(play.until(() -> play.stateId() == 2, 5));
		return play;
	}

	@Test
	public void startMenuMovesAndEntersTheHouseAndTheOptions() throws Exception {
		Play play = Play.open();
		Object menu = Core.baseGameState[1];
		play.until(() -> play.stateId() == 1, 10);
		// Up on the top row leaves the selection at 0.
		play.press(Input.KEY_UP);
		assertEquals(0, sel(menu));
		play.press(Input.KEY_DOWN);
		assertEquals(1, sel(menu));
		// Without a save the Load row is hidden: row 1 is Options.
		play.press(Input.KEY_ENTER);
		assertTrue(play.until(() -> play.stateId() == 2, 5));
		play.press(Input.KEY_ESCAPE);
		assertTrue(play.until(() -> play.stateId() == 1, 5));
		// W moves up, as the Up arrow does.
		play.press(Input.KEY_W);
		assertEquals(0, sel(menu));
		play.press(Input.KEY_ENTER);
		assertTrue(play.until(() -> play.stateId() == 3, 5));
		assertEquals(3, Core.curState);
	}

	@Test
	public void exitRowRevealsTheSecretRowOnlyAfterFiveDownPressesInARow() throws Exception {
		Play play = Play.open();
		Object menu = Core.baseGameState[1];
		play.until(() -> play.stateId() == 1, 10);
		play.press(Input.KEY_DOWN);
		// S moves down, as Down does, reaching Exit at row 2.
		play.press(Input.KEY_S);
		assertEquals(2, sel(menu));
		// Four presses on Exit are one short of five, so the row stays hidden and the selection
		// stays on Exit.
		for (int i = 0; i < 4; i++)
			play.press(Input.KEY_DOWN);
		assertEquals("clamped to Exit", 2, sel(menu));
		// Up clears the count.
		play.press(Input.KEY_UP);
		// This press only brings the selection back to Exit and is not counted: four more presses
		// still leave the row hidden.
		play.press(Input.KEY_DOWN);
		for (int i = 0; i < 4; i++)
			play.press(Input.KEY_DOWN);
		assertFalse(flag(menu, "showEaster"));
		play.press(Input.KEY_DOWN);
		assertTrue(flag(menu, "showEaster"));
		// The revealed row becomes row 3 and takes the selection, and a further Down stays there.
		assertEquals(3, sel(menu));
		play.press(Input.KEY_DOWN);
		assertEquals(3, sel(menu));

		play.press(Input.KEY_ENTER);
		assertTrue(flag(menu, "easterOn"));
		// Entering the secret row stops the menu music.
		assertFalse(Core.menuTheme.playing());
		// Input waits 5 s; an Escape before that is lost.
		play.press(Input.KEY_ESCAPE);
		assertTrue(flag(menu, "easterOn"));
		// 320 frames of 16 ms are 5120 ms, just past the 5 s wait, so the next Escape is read.
		play.frames(320);
		play.press(Input.KEY_ESCAPE);
		assertFalse(flag(menu, "easterOn"));
		assertEquals(1, play.stateId());
		play.frames(2);
		assertTrue(Core.menuTheme.playing());
	}

	@Test
	public void optionsChangeWithinTheScreenAndApplyResizesTheWindow() throws Exception {
		Play play = openOptions();
		Object options = Core.baseGameState[2];
		int h = play.getScreenHeight();
		// The highest allowed resolution option is 2 from a 1080-row screen, 1 from 720, and 0
		// otherwise.
		int highest = h >= 1080 ? 2 : h >= 720 ? 1 : 0;
		assertEquals(1, sel(options));
		// Left wraps to the highest option, and Right from there wraps back to 0; on a screen
		// under 720 rows, all three reads are 0.
		play.press(Input.KEY_LEFT);
		assertEquals("wraps to the highest the screen allows", highest, (int) Play.<Integer>get(options, "resOpt"));
		play.press(Input.KEY_RIGHT);
		assertEquals(0, (int) Play.<Integer>get(options, "resOpt"));
		play.press(Input.KEY_RIGHT);
		assertEquals(Math.min(1, highest), (int) Play.<Integer>get(options, "resOpt"));

		play.press(Input.KEY_DOWN);
		// Three rows: from resolution at 1, Down skips label row 2 and lands on the fullscreen
		// choice at 3.
		assertEquals("the fullscreen label row is skipped", 3, sel(options));
		play.press(Input.KEY_RIGHT);
		assertEquals(0, (int) Play.<Integer>get(options, "fsOpt"));
		play.press(Input.KEY_RIGHT);
		assertEquals(1, (int) Play.<Integer>get(options, "fsOpt"));
		play.press(Input.KEY_LEFT);
		play.press(Input.KEY_LEFT);
		assertEquals(1, (int) Play.<Integer>get(options, "fsOpt"));

		play.press(Input.KEY_DOWN);
		// Row 4 is Apply: the scale is the chosen resolution option plus one, so with option 1,
		// the window becomes 1280x720.
		play.press(Input.KEY_ENTER);
		int scale = Math.min(1, highest) + 1;
		assertEquals(scale, Window.scaleX, 0);
		assertEquals(640 * scale, Window.screenWidth);
		assertEquals(640 * scale, play.getWidth());
		assertEquals(360 * scale, play.getHeight());

		play.press(Input.KEY_ESCAPE);
		assertTrue(play.until(() -> play.stateId() == 1, 5));
	}

	@Test
	public void applyThatFailsShowsTheErrorBoxAndTheMenuGoesOn() throws Exception {
		Play play = openOptions();
		Object options = Core.baseGameState[2];
		// A fullscreen Apply from the 1x window fails: Window stays with the window.
		play.press(Input.KEY_DOWN);
		play.press(Input.KEY_RIGHT);
		play.press(Input.KEY_DOWN);
		// From here on, every setDisplayMode call throws, through Play's override.
		play.failModes = true;
		play.press(Input.KEY_ENTER);
		assertTrue(flag(options, "errorOn"));
		// The failed Apply leaves Window at scale 1 and windowed.
		assertEquals(1.0f, Window.scaleX, 0);
		assertFalse(Window.fullScreen);
		// The first Escape only closes the box.
		play.press(Input.KEY_ESCAPE);
		assertFalse(flag(options, "errorOn"));
		assertEquals(2, play.stateId());
		// KEY_BACK leaves the options as Escape does.
		play.press(Input.KEY_BACK);
		assertTrue(play.until(() -> play.stateId() == 1, 5));
	}

	@Test
	public void backRowRevealsTheOptionsSecretRowOnTheFifthDownPress() throws Exception {
		Play play = openOptions();
		Object options = Core.baseGameState[2];
		// From row 1, three Downs skip label row 2 and reach Back at row 5.
		for (int i = 0; i < 3; i++)
			play.press(Input.KEY_DOWN);
		assertEquals(5, sel(options));
		// Four presses on Back leave the row hidden; the fifth shows it as row 6 and selects it.
		for (int i = 0; i < 4; i++)
			play.press(Input.KEY_DOWN);
		assertEquals(5, sel(options));
		assertFalse(flag(options, "showEaster"));
		play.press(Input.KEY_DOWN);
		assertTrue(flag(options, "showEaster"));
		assertEquals(6, sel(options));
	}

	@Test
	public void windowScaleFollowsTheFactorOrThePixelSize() {
		// Factor 3 gives 1920x1080, three times 640x360.
		Window.updateScale(3);
		assertEquals(1920, Window.screenWidth);
		assertEquals(1080, Window.screenHeight);
		assertEquals(3.0f, Window.scaleY, 0);
		// Factor 4 is not taken: size and scale stay as factor 3 left them.
		Window.updateScale(4);
		assertEquals("other factors keep the size", 1920, Window.screenWidth);
		assertEquals(3.0f, Window.scaleX, 0);
		// With a pixel size, each axis gets its own scale: 1000/640 = 1.5625 and 720/360 = 2.
		Window.updateScale(1000, 720);
		assertEquals(1.5625f, Window.scaleX, 0);
		assertEquals(2.0f, Window.scaleY, 0);
		Window.updateScale(1);
		assertEquals(1.0f, Window.scaleX, 0);
	}
}
