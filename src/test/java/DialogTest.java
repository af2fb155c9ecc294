/*
 * Drives the dialog box, reading its private fields through Play.get. The first test follows the
 * prologue from the start menu: the text types out, Enter shows the rest of a line, Enter moves
 * on, the box closes and the hero walks again. The second writes a two-entry file under target,
 * opens it with the box's own constructor, and checks how entries are parsed, cut and typed into
 * rows of 39.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.newdawn.slick.Input;

public class DialogTest {

	@Test
	public void prologueTypesOutCompletesAdvancesAndClosesThenTheHeroWalks() throws Exception {
		Play play = Play.open();
		play.until(() -> play.stateId() == 1, 10);
		play.press(Input.KEY_ENTER);
		assertTrue(play.until(() -> play.stateId() == 3, 5));
		DialogBox box = Core.dialog;
		assertTrue(box.active());
		assertFalse(Core.mainChar.isMovable());
		play.frames(20);
		// The box keeps updating this same array, so later asserts read its live values without
		// fetching it again.
		int[] drawn = Play.get(box, "drawn");
		assertTrue("types out", drawn[0] > 2 && drawn[0] < 39);

		// The first line has 51 characters: Enter shows it all, over two rows.
		play.press(Input.KEY_ENTER);
		play.frames(8);
		// The entries are cumulative character positions per row: row 0 is full at 39, row 1 stops
		// at 51, and row 2 stays at its empty start of 78.
		assertArrayEquals(new int[] {39, 51, 78}, drawn);
		assertEquals(0, (int) Play.<Integer>get(box, "dialogLine"));
		play.press(Input.KEY_ENTER);
		play.frames(8);
		assertEquals(1, (int) Play.<Integer>get(box, "dialogLine"));
		// After moving on to entry 1, the rows restart: row 0 has typed at most two characters,
		// and rows 1 and 2 sit at their starts, 39 and 78.
		assertTrue(drawn[0] <= 2 && drawn[1] == 39 && drawn[2] == 78);

		play.readThrough();
		assertFalse(box.active());
		assertEquals(JavasHouse.State.CH1_001, Play.get(Core.baseGameState[3], "state"));
		play.step(Input.KEY_S);
		assertEquals(18, Core.mainChar.posYi);
	}

	@Test
	public void readerCutsLongLinesAndTypingWrapsEveryThirtyNineCharacters() throws Exception {
		Play play = Play.open();
		// Thirteen 10-character chunks make 130 characters, more than the 117 that three rows of
		// 39 hold.
		String longLine = "abcdefghi ".repeat(13);
		// The second line ends with a space, and a blank line follows the declared two.
		Files.writeString(Path.of("target", "dialog-test"), "2\n}" + longLine + "\nNome}ola \n\n");
		DialogBox box = new DialogBox(play, "../../target/dialog-test");
		assertTrue(box.active());
		assertArrayEquals(new boolean[] {false, true}, Play.get(box, "speakerOn"));
		assertArrayEquals(new String[] {"", "Nome"}, Play.get(box, "speaker"));
		// The 130 characters are cut to 117, and 'ola ' counts 4 with its trailing space.
		assertArrayEquals(new int[] {117, 4}, Play.get(box, "textSize"));

		int[] drawn = Play.get(box, "drawn");
		// Steps the box in 16 ms ticks for at most 20 s, until it reports the entry fully shown,
		// and after each tick checks that every row begun so far stays within its 39-character
		// band.
		for (int t = 0; t < 20000 && !Play.<Boolean>get(box, "skipped"); t += 16) {
			box.update(play, play.core, 16);
			int line = Play.get(box, "line");
			for (int i = 0; i <= line; i++)
				assertTrue(drawn[i] >= 39 * i && drawn[i] <= 39 * (i + 1));
			box.render(play.getGraphics());
		}
		assertArrayEquals(new int[] {39, 78, 117}, drawn);
		assertEquals(2, (int) Play.<Integer>get(box, "line"));

		// The press goes straight into the test's key set because this loop calls update without
		// running container frames.
		play.keys.presses.add(Input.KEY_ENTER);
		for (int t = 0; t < 600; t += 16)
			box.update(play, play.core, 16);
		assertEquals(1, (int) Play.<Integer>get(box, "dialogLine"));
		for (int t = 0; t < 1000; t += 16)
			box.update(play, play.core, 16);
		assertEquals("the last space is typed out too", 4, drawn[0]);
		box.render(play.getGraphics());
	}
}
