/*
 * Enters state 11 in a window scaled by two, checks a pixel near the far corner of the enlarged
 * frame, and shows that one Enter press stops the container's loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.newdawn.slick.Input;

public class CreditsTest {

	@Test
	public void creditsFillTheScaledWindowAndEnterClosesTheGame() throws Exception {
		Play play = Play.open();
		Window.updateScale(2);
		play.setDisplayMode(Window.screenWidth, Window.screenHeight, false);
		Core.curState = 11;
		play.core.enterState(11);
		play.frames(3);
		assertEquals(11, play.stateId());
		// (1270,710) lies inside 1280x720, the 640x360 frame at scale 2, so a fill kept to the 1x
		// size would not reach it.
		assertEquals("bottom right of a 2x window", 0x2c3e50, play.pixel(1270, 710));
		assertTrue(play.isRunning());
		play.press(Input.KEY_ENTER);
		assertFalse(play.isRunning());
	}
}
