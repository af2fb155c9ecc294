import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.newdawn.slick.Input;

public class StoryTest {

	private Play play;
	private Character hero;

	/** Talks to an NPC from below it, as Enter does, and reads the dialog through. */
	private void talk(Npc npc) throws Exception {
		hero.setPosition(npc.posXi, npc.posYi + 2);
		play.frames(2);
		npc.startAction(play, Character.MoveState.STOP_UP);
		assertTrue(npc.dialogActive());
		play.readThrough();
		play.frames(2);
	}

	/** Walks one step into a door or edge from a cell beside it. */
	private void walk(int x, int y, int key) throws Exception {
		hero.setPosition(x, y);
		play.step(key);
		play.frames(15);
	}

	private static Object state(int id) {
		try {
			return Play.get(Core.baseGameState[id], "state");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static Object file(Npc npc) throws Exception {
		return Play.get(npc, "dialogFile");
	}

	/** Runs frames in real time too, for what waits on a sound. */
	private void waitFor(java.util.function.BooleanSupplier c) throws Exception {
		for (int i = 0; i < 400 && !c.getAsBoolean(); i++) {
			play.frames(1);
			Thread.sleep(10);
		}
		assertTrue(c.getAsBoolean());
	}

	@Test
	public void theStoryRunsFromTheHouseToTheCredits() throws Exception {
		play = Play.open();
		play.newGame();
		hero = Core.mainChar;
		JavasHouse house = (JavasHouse) Core.baseGameState[3];
		City city = (City) Core.baseGameState[4];
		School school = (School) Core.baseGameState[6];
		Forest forest = (Forest) Core.baseGameState[7];
		Grotto grotto = (Grotto) Core.baseGameState[8];
		CaveBoss boss = (CaveBoss) Core.baseGameState[10];

		// Chapter 1: the door is shut until the mother has spoken.
		walk(14, 38, Input.KEY_S);
		assertTrue(Core.dialog.active());
		play.readThrough();
		assertEquals(3, play.stateId());
		assertEquals(38, hero.posYi);
		talk(house.npc[3]);
		assertEquals(JavasHouse.State.CH1_002, state(3));
		assertEquals("diag_cap1_mae_02", file(house.npc[3]));

		walk(14, 38, Input.KEY_S);
		walk(58, 100, Input.KEY_W);
		assertEquals(6, play.stateId());
		talk(school.npc[4]);
		assertEquals(School.State.CH1_002, state(6));
		assertEquals(JavasHouse.State.CH1_003, state(3));
		walk(14, 17, Input.KEY_S);
		walk(68, 70, Input.KEY_W);
		talk(house.npc[3]);
		assertEquals(JavasHouse.State.CH1_004, state(3));
		assertEquals(City.State.CH1_002, state(4));
		assertEquals(13, city.npcNum);

		walk(14, 38, Input.KEY_S);
		assertTrue(city.npc[11] instanceof Monster && city.npc[12] instanceof Monster);
		city.npc[11].takeDamage(5);
		play.frames(2);
		assertEquals(City.State.CH1_002, state(4));
		city.npc[12].takeDamage(5);
		play.frames(2);
		assertEquals(City.State.CH1_003, state(4));
		assertEquals(JavasHouse.State.CH1_005, state(3));
		walk(68, 70, Input.KEY_W);
		talk(house.npc[1]);
		// Chapter 2 begins: the bed is gone, the school has new words, the city is open again.
		assertEquals(JavasHouse.State.CH2_001, state(3));
		assertEquals(0, house.map.getTileId(26, 12, 2));
		assertEquals(11, city.npcNum);
		assertEquals(School.State.CH2_001, state(6));
		assertEquals("diag_cap2_prof_01", file(school.npc[4]));

		// The forest stays shut until the school has spoken.
		walk(14, 38, Input.KEY_S);
		walk(26, 33, Input.KEY_A);
		assertEquals(4, play.stateId());
		play.readThrough();
		assertEquals(26, hero.posXi);
		walk(58, 100, Input.KEY_W);
		talk(school.npc[4]);
		assertEquals(School.State.CH2_002, state(6));
		assertEquals(City.State.CH2_002, state(4));
		assertEquals(3, house.npcNum);
		walk(14, 17, Input.KEY_S);
		walk(26, 33, Input.KEY_A);
		assertEquals(7, play.stateId());

		// The grotto: a talk on arrival, then the trap.
		walk(29, 119, Input.KEY_W);
		assertEquals(8, play.stateId());
		assertTrue(play.until(() -> Core.dialog.active(), 60));
		assertEquals(Grotto.State.CH2_001, state(8));
		// Its close opens the second talk, as the screen goes black; readThrough reads both.
		assertEquals(2, forest.map.getTileId(36, 104, 3));
		play.readThrough();
		assertEquals(Forest.State.CH3_001, state(7));
		assertEquals(0, forest.map.getTileId(36, 104, 3));
		assertEquals(Grotto.State.CH2_003, state(8));
		assertEquals(15, forest.npcNum);
		walk(19, 24, Input.KEY_S);
		assertEquals(8, play.stateId());
		play.readThrough();
		assertEquals(24, hero.posYi);
		talk(grotto.npc[0]);
		assertEquals(Grotto.State.CH3_001, state(8));
		assertNull(file(grotto.npc[0]));

		// Chapter 3: voices to the north, the east edge shut, the cave and its boss.
		walk(19, 24, Input.KEY_S);
		assertEquals(7, play.stateId());
		walk(100, 56, Input.KEY_W);
		assertEquals(Forest.State.CH3_002, state(7));
		play.readThrough();
		walk(100, 33, Input.KEY_W);
		assertEquals(Forest.State.CH3_003, state(7));
		play.readThrough();
		walk(124, 100, Input.KEY_D);
		assertTrue(Core.dialog.active());
		play.readThrough();
		assertEquals(7, play.stateId());
		assertEquals(124, hero.posXi);
		play.step(Input.KEY_A);
		assertEquals("he walks again", 123, hero.posXi);

		walk(115, 25, Input.KEY_W);
		walk(61, 15, Input.KEY_W);
		assertEquals(10, play.stateId());
		assertTrue(play.until(() -> hero.posYi == 15 && Core.dialog.active(), 300));
		play.readThrough();
		waitFor(() -> state(10) == CaveBoss.State.CH3_004);
		play.readThrough();
		waitFor(() -> state(10) == CaveBoss.State.CH3_006);
		assertTrue(boss.npc[2].isDead());
		play.readThrough();
		play.frames(2);
		assertEquals(CaveBoss.State.CH3_007, state(10));
		assertTrue(boss.npc[3] instanceof Monster);
		boss.npc[3].takeDamage(10);
		play.frames(3);
		assertEquals(CaveBoss.State.CH3_008, state(10));
		assertEquals(5, boss.npcNum);
		play.frames(30);
		talk(boss.npc[4]);
		assertEquals(11, play.stateId());
		assertTrue(Core.creditsTheme.playing());
		assertFalse(Core.caveTheme.playing());
	}
}
