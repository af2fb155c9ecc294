import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.newdawn.slick.Input;
import org.newdawn.slick.state.BasicGameState;

public class TravelTest {

	/**
	 * From a state and cell, one step with a key, into a state and its arrival cell. The step under
	 * way when the door is reached goes on there, and then the one the door queues in the same
	 * direction: the hero rests two tiles past the arrival cell.
	 */
	private static void trip(Play play, int from, int x, int y, int key, int to, int arriveX, int arriveY) throws Exception {
		play.place(from, x, y);
		play.step(key);
		play.frames(15);
		int dx = key == Input.KEY_A ? -1 : key == Input.KEY_D ? 1 : 0;
		int dy = key == Input.KEY_W ? -1 : key == Input.KEY_S ? 1 : 0;
		int restX = arriveX + 2 * dx, restY = arriveY + 2 * dy;
		String trip = from + " (" + x + "," + y + ") -> " + to;
		assertEquals(trip, to, play.stateId());
		assertEquals(trip, to, Core.curState);
		assertEquals(trip, restX, Core.mainChar.posXi);
		assertEquals(trip, restY, Core.mainChar.posYi);
		BasicGameState s = Core.baseGameState[to];
		assertSame(trip, s.getClass().getField("map").get(s), Play.get(Core.mainChar, "map"));
		assertSame(trip, s.getClass().getField("npc").get(s), Play.get(Core.mainChar, "npc"));
		assertEquals(trip, s.getClass().getField("npcNum").getInt(s), (int) Play.<Integer>get(Core.mainChar, "npcNum"));
	}

	@Test
	public void eachDoorAndEdgeTakesTheHeroToItsMapAndCell() throws Exception {
		Play play = Play.open();
		play.newGame();
		((JavasHouse) Core.baseGameState[3]).setState(JavasHouse.State.CH1_002);
		((City) Core.baseGameState[4]).setState(City.State.CH2_002);
		((Grotto) Core.baseGameState[8]).setState(Grotto.State.CH3_001);
		((CaveBoss) Core.baseGameState[10]).setState(CaveBoss.State.CH3_007);

		trip(play, 3, 14, 38, Input.KEY_S, 4, 68, 70);
		trip(play, 4, 68, 70, Input.KEY_W, 3, 14, 38);
		trip(play, 4, 93, 78, Input.KEY_W, 5, 14, 27);
		trip(play, 5, 14, 27, Input.KEY_S, 4, 93, 78);
		trip(play, 4, 58, 100, Input.KEY_W, 6, 14, 17);
		trip(play, 6, 14, 17, Input.KEY_S, 4, 58, 100);
		trip(play, 4, 26, 33, Input.KEY_A, 7, 123, 122);
		trip(play, 7, 124, 122, Input.KEY_D, 4, 26, 33);
		trip(play, 7, 29, 119, Input.KEY_W, 8, 19, 25);
		trip(play, 8, 19, 24, Input.KEY_S, 7, 29, 118);
		trip(play, 7, 115, 25, Input.KEY_W, 9, 34, 67);
		trip(play, 9, 34, 66, Input.KEY_S, 7, 115, 24);
		trip(play, 9, 61, 15, Input.KEY_W, 10, 14, 27);
		trip(play, 10, 14, 26, Input.KEY_S, 9, 61, 14);
	}

	/** Six steps with a key from a cell; the hero must stay in the map, short of the door. */
	private static void approach(Play play, int id, int x, int y, int key, int doorX, int doorY) throws Exception {
		play.place(id, x, y);
		for (int i = 0; i < 6; i++)
			play.step(key);
		String from = id + " (" + x + "," + y + ") at the door (" + doorX + "," + doorY + ")";
		assertEquals(from, id, play.stateId());
		assertTrue(from, Math.abs(Core.mainChar.posXi - doorX) >= 2 || doorY - Core.mainChar.posYi >= 2);
	}

	@Test
	public void aDoorIsWalledOnItsSidesAndAboveSoItIsEnteredOnlyFromBelow() throws Exception {
		Play play = Play.open();
		play.newGame();
		int[][] doors = { { 4, 68, 69 }, { 4, 93, 77 }, { 4, 58, 99 }, { 7, 29, 118 }, { 7, 115, 24 }, { 9, 61, 14 } };
		for (int[] d : doors) {
			int id = d[0], x = d[1], y = d[2];
			approach(play, id, x, y - 4, Input.KEY_S, x, y);
			approach(play, id, x - 6, y, Input.KEY_D, x, y);
			// The cave's door stands one column from its east wall.
			if (id != 9)
				approach(play, id, x + 6, y, Input.KEY_A, x, y);
		}
	}
}
