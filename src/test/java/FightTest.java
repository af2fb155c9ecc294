/*
 * Checks combat between the hero and NPCs. Attacks with Space take one hit point each, a dead
 * monster clears its tiles, and a friendly NPC takes no damage. A monster closes in and hits at a
 * fixed interval, a step glides over its time at short frames, and takeDamage and heal follow set
 * rules. Each test starts through Play.open, and most place the hero at a fixed cell of a map
 * state beside a known NPC.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.newdawn.slick.Input;

public class FightTest {

	@Test
	public void attacksLowerAMonstersHitPointsUntilItDiesAndLeavesAGrave() throws Exception {
		Play play = Play.open();
		play.newGame();
		Forest forest = (Forest) Core.baseGameState[7];
		Npc monster = forest.npc[2];
		// (114,108) puts the hero just right of forest npc[2]; the step left only turns him, since
		// the monster fills the cells he would enter.
		play.place(7, 114, 108);
		play.step(Input.KEY_A);
		assertEquals(Character.MoveState.STOP_LEFT, Core.mainChar.getMoveState());
		// Starting from 5, each press removes one hit point, down to 0 on the fifth, and each
		// press shows the left attack.
		for (int hp = 4; hp >= 0; hp--) {
			play.press(Input.KEY_SPACE);
			assertEquals(hp, monster.getHp());
			assertTrue(Core.mainChar.atkLeft.isActive());
		}
		assertTrue(monster.isDead());
		play.frames(20);
		assertEquals(Npc.MoveState.DEAD, monster.getMoveState());
		// The monster's 2x2 block, columns 112..113 and rows 108..109, is zero on layers 6 and 7
		// once it has died.
		for (int y = 108; y <= 109; y++)
			for (int x = 112; x <= 113; x++) {
				assertEquals(0, forest.map.getTileId(x, y, 6));
				assertEquals(0, forest.map.getTileId(x, y, 7));
			}
		// Now nothing stands there: the hero walks in.
		play.step(Input.KEY_A);
		assertEquals(113, Core.mainChar.posXi);
	}

	@Test
	public void aFriendlyNpcTakesNoDamageAndTheUpAttackShowsAboveTheHero() throws Exception {
		Play play = Play.open();
		play.newGame();
		Npc sign = ((Forest) Core.baseGameState[7]).npc[9];
		// (42,105) puts the hero just right of forest npc[9], so the step left faces it before the
		// attack.
		play.place(7, 42, 105);
		play.step(Input.KEY_A);
		play.press(Input.KEY_SPACE);
		assertEquals(1, sign.getHp());
		assertFalse(sign.isDead());

		play.step(Input.KEY_W);
		play.frames(30);
		play.press(Input.KEY_SPACE);
		assertTrue(Core.mainChar.atkUp.isActive());
		// (320,140) is read once while the up attack is shown and again after it ends; the frame
		// is redrawn with a zero delta before each read.
		assertEquals("attack effect over the hero's head", 0xe67e22, play.pixel(320, 140));
		play.frames(30);
		assertFalse(Core.mainChar.atkUp.isActive());
		assertEquals("the hero", 0x2980b9, play.pixel(320, 140));
	}

	@Test
	public void aMonsterStepsTowardTheHeroAndHitsHimOnceEveryOneAndAHalfSeconds() throws Exception {
		Play play = Play.open();
		play.newGame();
		Cave cave = (Cave) Core.baseGameState[9];
		Npc monster = cave.npc[10];
		Character hero = Core.mainChar;
		play.place(9, 59, 20);
		// Waits up to 60 frames for the monster to climb above row 25 toward the hero at row 20.
		assertTrue("it comes up", play.until(() -> monster.posYi < 25, 60));
		int start = hero.getHp();
		int frame = 0, first = -1, second = -1;
		// Runs at most 400 frames, recording the frame at which the hero has lost one hit point
		// and the frame at which he has lost two.
		for (; frame < 400 && second < 0; frame++) {
			play.frames(1);
			if (first < 0 && hero.getHp() == start - 1) {
				first = frame;
				assertTrue(hero.dmgAnim.isActive());
			}
			if (hero.getHp() == start - 2)
				second = frame;
		}
		assertTrue("first hit", first >= 0);
		assertTrue("second hit", second > 0);
		assertTrue("at most 2 tiles apart", Math.abs(monster.posY - hero.posY) <= 2.05);
		// Frames are 16 ms: a 94-frame gap is 1504 ms and a 95-frame gap is 1520 ms, both
		// accepted, while 93 frames (1488 ms) or 96 frames (1536 ms) fail; the upper bound allows
		// two frames of slack.
		int ms = (second - first) * 16;
		assertTrue("hits " + ms + " ms apart", ms > 1500 && ms <= 1500 + 32);
		play.frames(30);
		assertFalse("the damage effect ends", hero.dmgAnim.isActive());
	}

	@Test
	public void aMonsterStepAtShortFramesGlidesForItsTimeInsteadOfJumping() throws Exception {
		Play play = Play.open();
		Npc monster = ((Cave) Core.baseGameState[9]).npc[2];
		assertEquals(60, monster.posYi);
		monster.setMoveState(Npc.MoveState.MOVE_UP);
		// deltaAnim 150: a tile takes 300 ms, and the step ends after 280 ms.
		for (int t = 8; t < 288; t += 8) {
			monster.update(play, play.core, 8);
			assertEquals("at " + t + " ms", Npc.MoveState.MOVE_UP, monster.getMoveState());
			// posY drops 1/300 of a tile per ms: at 144 ms it reads 60 - 0.48 = 59.52.
			assertEquals(60 - t / 300.0, monster.posY, 1e-9);
		}
		// The loop makes 35 updates; this 36th, at 288 ms, ends the step and sets posY to exactly
		// 59.
		monster.update(play, play.core, 8);
		assertEquals(Npc.MoveState.STOP_UP, monster.getMoveState());
		assertEquals(59.0, monster.posY, 0);
	}

	@Test
	public void damageAndHealingRules() throws Exception {
		Play play = Play.open();
		Npc monster = ((Cave) Core.baseGameState[9]).npc[2];
		Npc sign = ((Cave) Core.baseGameState[9]).npc[0];
		assertEquals(5, monster.getHp());
		monster.heal(3);
		assertEquals("capped at the maximum", 5, monster.getHp());
		// Damage is not clamped: 5 - 7 leaves -2, and true reports that a vulnerable NPC took the
		// hit.
		assertTrue(monster.takeDamage(7));
		assertEquals(-2, monster.getHp());
		monster.heal(2);
		assertTrue("zero hp is dead", monster.isDead());
		assertFalse("signs are not vulnerable", sign.takeDamage(3));
		assertEquals(1, sign.getHp());
		play.frames(1);
	}
}
