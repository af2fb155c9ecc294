/*
 * Tests the hero's walking on tile maps and the part NPCs play in it: step timing and glide, the
 * tiles characters mark on map layers, walls and standing NPCs that only turn him, Enter to talk,
 * and walkers kept to their paths. Each test starts through Play.open and newGame, so the hero
 * begins in his house, state 3, at (23,17). Positions are read both as whole cells (posXi, posYi)
 * and as the drawn, fractional posY.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.newdawn.slick.Input;
import org.newdawn.slick.tiled.TiledMap;

public class WalkTest {

	/**
	 * Tile IDs on the maps: OCCUPIED on layer 6 under a character's 2x2 cells, PATH on layer 5
	 * where walkers go, and NPC_MARK plus the NPC's index on layer 7.
	 */
	private static final int OCCUPIED = 5, PATH = 6, NPC_MARK = 7;

	@Test
	public void aStepMovesTheHeroOneTileInAboutTwoHundredMsAndMovesHisTiles() throws Exception {
		Play play = Play.open();
		play.newGame();
		TiledMap map = ((JavasHouse) Core.baseGameState[3]).map;
		Character hero = Core.mainChar;
		assertEquals(23, hero.posXi);
		assertEquals(17, hero.posYi);
		play.keys.held.add(Input.KEY_S);
		// One frame with S held starts the step, but the cell is unchanged until the next frame.
		play.frames(1);
		play.keys.held.remove(Input.KEY_S);
		assertEquals(Character.MoveState.MOVE_DOWN, hero.getMoveState());
		assertEquals(17, hero.posYi);
		// The destination is taken on the first moving frame; the drawn position follows.
		play.frames(1);
		assertEquals(18, hero.posYi);
		assertTrue(hero.posY > 17 && hero.posY < 18);
		// The vacated top-left cell of the old block is cleared on layer 6 as soon as the move
		// starts.
		assertEquals(0, map.getTileId(23, 17, 6));
		play.frames(10);
		assertEquals(Character.MoveState.MOVE_DOWN, hero.getMoveState());
		// Two more frames pass the 180 ms at which a step ends, and posY settles on the whole
		// cell.
		play.frames(2);
		assertEquals(Character.MoveState.STOP_DOWN, hero.getMoveState());
		assertEquals(18.0, hero.posY, 0);
		assertEquals(23, hero.posXi);
		// The hero's new 2x2 block, columns 23..24 and rows 18..19, carries OCCUPIED on layer 6.
		for (int y = 18; y <= 19; y++)
			for (int x = 23; x <= 24; x++)
				assertEquals(OCCUPIED, map.getTileId(x, y, 6));

		// At 8 ms frames, too, the hero glides for 180 ms instead of jumping the tile.
		play.keys.held.add(Input.KEY_S);
		// This update, with S held, starts the next step; after it the key is up, and the loop
		// drives the step with no container frames.
		hero.update(play, play.core, 8);
		play.keys.held.remove(Input.KEY_S);
		for (int t = 8; t <= 176; t += 8) {
			hero.update(play, play.core, 8);
			assertEquals("at " + t + " ms", Character.MoveState.MOVE_DOWN, hero.getMoveState());
			// The speed is one tile per 200 ms: at 96 ms, posY reads 18.48.
			assertEquals(18 + t / 200.0, hero.posY, 1e-9);
		}
		// The loop makes 22 updates; this 23rd, at 184 ms, ends the step and sets posY to 19.
		hero.update(play, play.core, 8);
		assertEquals(Character.MoveState.STOP_DOWN, hero.getMoveState());
		assertEquals(19.0, hero.posY, 0);
	}

	@Test
	public void theWallBorderAndAStandingNpcStopTheHeroWhoOnlyTurns() throws Exception {
		Play play = Play.open();
		play.newGame();
		Character hero = Core.mainChar;
		// Each placement sets the hero beside a wall: on the left at column 2, on the right at 28,
		// below at row 40, and above from row 2, where one step up is still free.
		hero.setPosition(2, 20);
		play.step(Input.KEY_A);
		assertEquals(2, hero.posXi);
		assertEquals(Character.MoveState.STOP_LEFT, hero.getMoveState());
		hero.setPosition(28, 20);
		play.step(Input.KEY_D);
		assertEquals(28, hero.posXi);
		hero.setPosition(20, 40);
		play.step(Input.KEY_S);
		assertEquals(40, hero.posYi);
		// Only the lower half is tested on the way up: the head may stand over the top wall.
		hero.setPosition(20, 2);
		play.step(Input.KEY_W);
		assertEquals(1, hero.posYi);
		play.step(Input.KEY_W);
		assertEquals(1, hero.posYi);
		assertEquals(Character.MoveState.STOP_UP, hero.getMoveState());

		// The bed (26,13) stands to the right.
		hero.setPosition(24, 13);
		play.step(Input.KEY_D);
		assertEquals(24, hero.posXi);
		assertEquals(Character.MoveState.STOP_RIGHT, hero.getMoveState());
	}

	@Test
	public void theHeroOnlyTurnsWhenTheNpcBeyondHeadsIntoTheSameTiles() throws Exception {
		Play play = Play.open();
		play.newGame();
		Character hero = Core.mainChar;
		Npc item = ((JavasHouse) Core.baseGameState[3]).npc[0];
		// (9,15) puts the hero below the house's npc[0], which then starts a step down toward him.
		hero.setPosition(9, 15);
		play.frames(2);
		item.setMoveState(Npc.MoveState.MOVE_DOWN);
		play.keys.held.add(Input.KEY_W);
		play.frames(1);
		assertEquals(Npc.MoveState.MOVE_DOWN, item.getMoveState());
		assertEquals(Character.MoveState.STOP_UP, hero.getMoveState());
		assertEquals(15, hero.posYi);
		play.keys.held.remove(Input.KEY_W);
		play.frames(20);
		// Once it stands, the hero may step up to it, but not into it.
		assertEquals(12, item.posYi);
		// A step to row 14 brings him up against the item standing at row 12; the next W only
		// turns him.
		play.step(Input.KEY_W);
		assertEquals(14, hero.posYi);
		play.step(Input.KEY_W);
		assertEquals(14, hero.posYi);
	}

	@Test
	public void enterFacingAnNpcOpensItsDialogAndTurnsItButAMonsterSaysNothing() throws Exception {
		Play play = Play.open();
		play.newGame();
		Character hero = Core.mainChar;
		Npc item = ((JavasHouse) Core.baseGameState[3]).npc[0];
		hero.setPosition(11, 11);
		play.step(Input.KEY_A);
		assertEquals(11, hero.posXi);
		DialogBox before = Core.dialog;
		play.press(Input.KEY_ENTER);
		assertTrue(item.dialogActive());
		// Talking swaps in a new box for the item's dialog.
		assertNotSame(before, Core.dialog);
		// The item turns right, toward the hero standing on that side.
		assertEquals(Npc.MoveState.STOP_RIGHT, item.getMoveState());
		assertFalse(hero.isMovable());
		play.readThrough();
		assertTrue(hero.isMovable());
		play.step(Input.KEY_S);
		assertEquals(12, hero.posYi);

		// (114,108) is beside forest npc[2], a monster, so the step left only turns the hero
		// toward it.
		play.place(7, 114, 108);
		Npc monster = ((Forest) Core.baseGameState[7]).npc[2];
		play.step(Input.KEY_A);
		assertEquals(114, hero.posXi);
		assertEquals(Character.MoveState.STOP_LEFT, hero.getMoveState());
		before = Core.dialog;
		play.frames(30);
		play.press(Input.KEY_ENTER);
		// A monster opens no talk: no new box, and the hero is not frozen as he is while a dialog
		// is open.
		assertSame(before, Core.dialog);
		assertFalse(monster.dialogActive());
		assertTrue(hero.isMovable());
	}

	@Test
	public void walkersKeepToTheirPathTiles() throws Exception {
		Play play = Play.open();
		play.newGame();
		// Places the hero away from the walker city npc[10], whose row 128 the loop watches.
		play.place(4, 30, 40);
		City city = (City) Core.baseGameState[4];
		Npc walker = city.npc[10];
		Set<Integer> seen = new HashSet<>();
		// Over 600 frames (9.6 s), the walker must stay on row 128 and on PATH tiles of layer 5;
		// three or more columns seen show that it moved.
		for (int f = 0; f < 600; f++) {
			play.frames(1);
			assertEquals(128, walker.posYi);
			assertEquals(PATH, city.map.getTileId(walker.posXi, walker.posYi, 5));
			seen.add(walker.posXi);
		}
		assertTrue("it walks: " + seen, seen.size() >= 3);
		// Its marker stands on its own tiles and nowhere else on its rows.
		play.until(() -> walker.getMoveState().compareTo(Npc.MoveState.STOP_LEFT) <= 0, 30);
		for (int x = 50; x < 66; x++) {
			boolean own = x == walker.posXi || x == walker.posXi + 1;
			// Row 129 is the walker's lower row; across columns 50..65, NPC_MARK + 10 on layer 7
			// and OCCUPIED on layer 6 appear only on its two columns.
			assertEquals(own ? NPC_MARK + 10 : 0, city.map.getTileId(x, 129, 7));
			assertEquals(own ? OCCUPIED : 0, city.map.getTileId(x, 129, 6));
		}
	}
}
