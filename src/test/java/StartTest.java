/*
 * Checks start-up two ways. Core.main runs in a separate JVM and must still be running after 12 s,
 * having logged the 640x360 display start with no exception. Play.open runs in this JVM and must
 * leave all twelve states with IDs equal to their index, find no controller, and reach the start
 * menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class StartTest {

	/** Core.main itself, in its own process: it loads every file and runs its game loop. */
	@Test
	public void coreMainStartsAndKeepsRunning() throws Exception {
		File log = File.createTempFile("start", ".log");
		// The child uses this run's java, native library path and class path, so it loads the same
		// game classes and natives; output and errors go to one temp log.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.library.path=" + System.getProperty("java.library.path"),
				"-cp", System.getProperty("java.class.path"), "Core")
				.redirectErrorStream(true).redirectOutput(log).start();
		try {
			// waitFor returns false when the 12 s pass first, which is the outcome wanted; finally
			// kills the process either way.
			assertFalse("Core.main ended early", p.waitFor(12, TimeUnit.SECONDS));
		} finally {
			p.destroyForcibly().waitFor();
		}
		String out = Files.readString(log.toPath());
		assertTrue(out, out.contains("Starting display 640x360"));
		assertFalse(out, out.contains("Exception"));
	}

	@Test
	public void allStatesInitAndNoPadGoesToTheMenu() throws Exception {
		Play play = Play.open();
		for (int i = 0; i < 12; i++) {
			assertNotNull(Core.baseGameState[i]);
			assertEquals(i, Core.baseGameState[i].getID());
		}
		assertNotNull(Core.mainChar);
		assertEquals(-1, Core.controller);
		play.frames(2);
		assertEquals(1, play.stateId());
		assertEquals(1, Core.curState);
	}
}
