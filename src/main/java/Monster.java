/*
 * Drives a map creature that fills a 2x2 block of tiles and, on each idle frame, either advances a
 * step already under way, attacks the main character when it is close, or starts a step toward it.
 * Position is held twice: posX/posY are fractional values for drawing, and posXi/posYi are whole
 * tile indices for the top-left of the footprint. Layer 6 of the shared TiledMap acts as an
 * occupancy grid marked with collisionTile2ID, and layer 7 holds npcTileID. A step blanks the
 * tiles it leaves, and the end of each frame re-marks the footprint; those layer-6 marks are also
 * what the monster checks before it steps.
 */
import org.newdawn.slick.GameContainer;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.state.StateBasedGame;
import org.newdawn.slick.tiled.TiledMap;

public class Monster extends Npc {

	/**
	 * Minimum time in ms between two attacks.
	 */
	private int atkDelay = 1500;
	/**
	 * Milliseconds since the last attack. It grows every frame, even while moving, and is reset
	 * only when an attack is made.
	 */
	private int controlElapsedAtkTime;
	/**
	 * When false, the monster never attacks, and its idle turns go only to movement.
	 */
	private boolean offensive;

	/**
	 * deltaMove is the minimum idle time in ms between movement attempts. setMaxHp runs before
	 * heal(hp), so the starting health is applied against the new maximum.
	 */
	public Monster(String spriteName, String dialogFile, int posX, int posY,
			int npcN, int hp, int deltaMove, boolean offensive, TiledMap map)
			throws SlickException {
		super(spriteName, dialogFile, posX, posY, npcN, true, map);
		this.deltaMove = deltaMove;
		this.setVulnerable(true);
		this.setMaxHp(hp);
		this.heal(hp);
		this.offensive = offensive;
	}

	@Override
	protected void updateIdle(GameContainer container, StateBasedGame game,
			int delta) {
		// controlElapsedTime times either the current step or the wait before the next move
		// attempt, while controlElapsedAtkTime times the attack cooldown.
		controlElapsedTime += delta;
		controlElapsedAtkTime += delta;
		// States declared after STOP_LEFT in the enum are treated as moves.
		if (moveState.compareTo(MoveState.STOP_LEFT) > 0) {
			// A move is in progress: advance it, freeing the tiles left behind
			switch (moveState) {
			case MOVE_UP:
				// A step ends about 2 * deltaAnim ms after it began, with 20 ms slack, or once
				// posY is within 0.05 of the destination tile. For example, deltaAnim 100 gives a
				// 200 ms step that covers 0.08 tile per 16 ms frame. posY then snaps to the whole
				// tile.
				if (posY != posYi && Math.abs(posY - posYi) < 0.05
						|| controlElapsedTime + 20 > 2 * deltaAnim) {
					upAnim.stop();
					upAnim.setCurrentFrame(1);
					// Setting ready lets a later idle frame start the next step.
					ready = true;
					controlElapsedTime = 0;
					moveState = MoveState.STOP_UP;
					// Snapping removes the leftover fraction. The posY != posYi test keeps a step
					// from ending on its first frame, when posY still equals the start tile.
					posY = posYi;
				} else {
					posY -= (double) delta / (2 * deltaAnim);
					// posYi drops as soon as posY passes below it, so the integer position names
					// the destination from the first frame. For example, from posYi 5, a posY of
					// 4.92 blanks old row 6 and sets posYi to 4, and the step runs until posY is
					// within 0.05 of 4.
					if (posY < posYi) {
						map.setTileId(posXi, posYi + 1, 6, blankTileID);
						map.setTileId(posXi + 1, posYi + 1, 6, blankTileID);
						map.setTileId(posXi, posYi + 1, 7, blankTileID);
						map.setTileId(posXi + 1, posYi + 1, 7, blankTileID);
						posYi--;
					}
				}
				break;
			case MOVE_RIGHT:
				// Mirrors the up case along x. The left column posXi is blanked once posX passes
				// it, then posXi advances.
				if (posX != posXi && Math.abs(posX - posXi) < 0.05
						|| controlElapsedTime + 20 > 2 * deltaAnim) {
					rightAnim.stop();
					rightAnim.setCurrentFrame(1);
					ready = true;
					moveState = MoveState.STOP_RIGHT;
					controlElapsedTime = 0;
					posX = posXi;
				} else {
					posX += (double) delta / (2 * deltaAnim);
					if (posX > posXi) {
						map.setTileId(posXi, posYi, 6, blankTileID);
						map.setTileId(posXi, posYi + 1, 6, blankTileID);
						map.setTileId(posXi, posYi, 7, blankTileID);
						map.setTileId(posXi, posYi + 1, 7, blankTileID);
						posXi++;
					}
				}
				break;
			case MOVE_DOWN:
				if (posY != posYi && Math.abs(posY - posYi) < 0.05
						|| controlElapsedTime + 20 > 2 * deltaAnim) {
					downAnim.stop();
					downAnim.setCurrentFrame(1);
					ready = true;
					moveState = MoveState.STOP_DOWN;
					controlElapsedTime = 0;
					posY = posYi;
				} else {
					posY += (double) delta / (2 * deltaAnim);
					// Moving down blanks the old top row posYi.
					if (posY > posYi) {
						map.setTileId(posXi, posYi, 6, blankTileID);
						map.setTileId(posXi + 1, posYi, 6, blankTileID);
						map.setTileId(posXi, posYi, 7, blankTileID);
						map.setTileId(posXi + 1, posYi, 7, blankTileID);
						posYi++;
					}
				}
				break;
			case MOVE_LEFT:
				if (posX != posXi && Math.abs(posX - posXi) < 0.05
						|| controlElapsedTime + 20 > 2 * deltaAnim) {
					leftAnim.stop();
					leftAnim.setCurrentFrame(1);
					ready = true;
					moveState = MoveState.STOP_LEFT;
					controlElapsedTime = 0;
					posX = posXi;
				} else {
					posX -= (double) delta / (2 * deltaAnim);
					// Moving left blanks the old right column posXi + 1.
					if (posX < posXi) {
						map.setTileId(posXi + 1, posYi, 6, blankTileID);
						map.setTileId(posXi + 1, posYi + 1, 6, blankTileID);
						map.setTileId(posXi + 1, posYi, 7, blankTileID);
						map.setTileId(posXi + 1, posYi + 1, 7, blankTileID);
						posXi--;
					}
				}
				break;
			}
		} else {
			// Attacking takes priority over moving. It needs a distance within 2.05 tiles on each
			// axis, which forms a square, plus more than 1500 ms since the last attack. The 0.05
			// slack lets a gap of exactly two tiles count, as with posX values of 3 and 5.
			if (offensive && Math.abs(Core.mainChar.posX - posX) <= 2.05
					&& Math.abs(Core.mainChar.posY - posY) <= 2.05
					&& controlElapsedAtkTime > atkDelay) {
				controlElapsedAtkTime = 0;
				Core.mainChar.takeDamage(getAtk());
			} else if (isMovable() && controlElapsedTime > deltaMove) {
				// Pick a random direction that brings the monster closer to the main character
				boolean[] direction = new boolean[4];
				// Index 0 is up (smaller y), 1 is right, 2 is down and 3 is left. A main character
				// up and to the right sets 0 and 1, so each of those is picked with probability
				// one half.
				if (Core.mainChar.posY < posY)
					direction[0] = true;
				if (Core.mainChar.posX > posX)
					direction[1] = true;
				if (Core.mainChar.posY > posY)
					direction[2] = true;
				if (Core.mainChar.posX < posX)
					direction[3] = true;
				// The loop rerolls until it lands on a set entry. When the positions are equal on
				// both axes nothing is set, and a dir of -1 matches no case, so the monster stays
				// put.
				int dir = Core.rand.nextInt(4);
				if (direction[0] || direction[1] || direction[2]
						|| direction[3]) {
					while (!direction[dir])
						dir = Core.rand.nextInt(4);
				} else
					dir = -1;
				// The timer is reset even when no step starts, so a blocked monster tries again
				// only after another deltaMove ms.
				controlElapsedTime = 0;
				// Don't step into a tile the main character is currently moving into
				switch (dir) {
				case 0:
					// A step needs the animation stopped, ready set by the end of the last step,
					// and neither tile of the row above marked in layer 6. Otherwise the state is
					// left as it is.
					if (upAnim.isStopped()
							&& ready
							&& map.getTileId(posXi, posYi - 1, 6) != collisionTile2ID
							&& map.getTileId(posXi + 1, posYi - 1, 6) != collisionTile2ID) {
						// A layer-5 collisionTile1ID on either tile of the monster's own top row
						// makes it only turn to face up.
						if (!(map.getTileId(posXi, posYi, 5) == collisionTile1ID || map
								.getTileId(posXi + 1, posYi, 5) == collisionTile1ID)) {
							// The check looks one row beyond the destination. If that row is
							// occupied while the main character moves down, or the diagonal tile
							// on the side it comes from is occupied while it moves toward the
							// monster's path, the monster only turns.
							if ((map.getTileId(posXi, posYi - 2, 6) == collisionTile2ID || map
									.getTileId(posXi + 1, posYi - 2, 6) == collisionTile2ID)
									&& Core.mainChar.getMoveState() == Character.MoveState.MOVE_DOWN) {
								moveState = MoveState.STOP_UP;
							} else if ((map.getTileId(posXi - 1, posYi - 2, 6) == collisionTile2ID)
									&& Core.mainChar.getMoveState() == Character.MoveState.MOVE_RIGHT) {
								moveState = MoveState.STOP_UP;
							} else if ((map.getTileId(posXi + 2, posYi - 2, 6) == collisionTile2ID)
									&& Core.mainChar.getMoveState() == Character.MoveState.MOVE_LEFT) {
								moveState = MoveState.STOP_UP;
							} else {
								moveState = MoveState.MOVE_UP;
								upAnim.start();
								ready = false;
								controlElapsedTime = 0;
							}
						} else
							moveState = MoveState.STOP_UP;
					}
					break;
				case 1:
					// Moving right checks column posXi + 2. Its layer-5 test looks only at the
					// lower tile (posXi + 2, posYi + 1), and the check ahead uses column posXi +
					// 3.
					if (rightAnim.isStopped()
							&& ready
							&& map.getTileId(posXi + 2, posYi, 6) != collisionTile2ID
							&& map.getTileId(posXi + 2, posYi + 1, 6) != collisionTile2ID) {
						if (map.getTileId(posXi + 2, posYi + 1, 5) == collisionTile1ID)
							moveState = MoveState.STOP_RIGHT;
						else if ((map.getTileId(posXi + 3, posYi, 6) == collisionTile2ID || map
								.getTileId(posXi + 3, posYi + 1, 6) == collisionTile2ID)
								&& Core.mainChar.getMoveState() == Character.MoveState.MOVE_LEFT) {
							moveState = MoveState.STOP_RIGHT;
						} else if ((map.getTileId(posXi + 3, posYi - 1, 6) == collisionTile2ID)
								&& Core.mainChar.getMoveState() == Character.MoveState.MOVE_DOWN) {
							moveState = MoveState.STOP_RIGHT;
						} else if ((map.getTileId(posXi + 3, posYi + 2, 6) == collisionTile2ID)
								&& Core.mainChar.getMoveState() == Character.MoveState.MOVE_UP) {
							moveState = MoveState.STOP_RIGHT;
						} else {
							moveState = MoveState.MOVE_RIGHT;
							rightAnim.start();
							ready = false;
							controlElapsedTime = 0;
						}
					}
					break;
				case 2:
					// Moving down tests row posYi + 2 in layers 6 and 5, and the check ahead uses
					// row posYi + 3.
					if (downAnim.isStopped()
							&& ready
							&& map.getTileId(posXi, posYi + 2, 6) != collisionTile2ID
							&& map.getTileId(posXi + 1, posYi + 2, 6) != collisionTile2ID) {
						if (!(map.getTileId(posXi, posYi + 2, 5) == collisionTile1ID || map
								.getTileId(posXi + 1, posYi + 2, 5) == collisionTile1ID)) {
							if ((map.getTileId(posXi, posYi + 3, 6) == collisionTile2ID || map
									.getTileId(posXi + 1, posYi + 3, 6) == collisionTile2ID)
									&& Core.mainChar.getMoveState() == Character.MoveState.MOVE_UP) {
								moveState = MoveState.STOP_DOWN;
							} else if ((map.getTileId(posXi - 1, posYi + 3, 6) == collisionTile2ID)
									&& Core.mainChar.getMoveState() == Character.MoveState.MOVE_RIGHT) {
								moveState = MoveState.STOP_DOWN;
							} else if ((map.getTileId(posXi + 2, posYi + 3, 6) == collisionTile2ID)
									&& Core.mainChar.getMoveState() == Character.MoveState.MOVE_LEFT) {
								moveState = MoveState.STOP_DOWN;
							} else {
								moveState = MoveState.MOVE_DOWN;
								downAnim.start();
								ready = false;
								controlElapsedTime = 0;
							}
						} else
							moveState = MoveState.STOP_DOWN;
					}
					break;
				case 3:
					// Moving left mirrors moving right, using column posXi - 1 and a check ahead
					// at column posXi - 2.
					if (leftAnim.isStopped()
							&& ready
							&& map.getTileId(posXi - 1, posYi, 6) != collisionTile2ID
							&& map.getTileId(posXi - 1, posYi + 1, 6) != collisionTile2ID) {
						if (map.getTileId(posXi - 1, posYi + 1, 5) == collisionTile1ID)
							moveState = MoveState.STOP_LEFT;
						else if ((map.getTileId(posXi - 2, posYi, 6) == collisionTile2ID || map
								.getTileId(posXi - 2, posYi + 1, 6) == collisionTile2ID)
								&& Core.mainChar.getMoveState() == Character.MoveState.MOVE_RIGHT) {
							moveState = MoveState.STOP_LEFT;
						} else if ((map.getTileId(posXi - 2, posYi - 1, 6) == collisionTile2ID)
								&& Core.mainChar.getMoveState() == Character.MoveState.MOVE_DOWN) {
							moveState = MoveState.STOP_LEFT;
						} else if ((map.getTileId(posXi - 2, posYi + 2, 6) == collisionTile2ID)
								&& Core.mainChar.getMoveState() == Character.MoveState.MOVE_UP) {
							moveState = MoveState.STOP_LEFT;
						} else {
							moveState = MoveState.MOVE_LEFT;
							leftAnim.start();
							ready = false;
							controlElapsedTime = 0;
						}
					}
					break;
				}
			}
		}
		// Mark the 2x2 tiles occupied by the monster
		if (!dead) {
			// This runs every frame after any step progress, so the footprint is marked at the
			// updated posXi/posYi. During a step, the marked block covers the destination row or
			// column along with the one not yet left.
			map.setTileId(posXi, posYi, 6, collisionTile2ID);
			map.setTileId(posXi, posYi + 1, 6, collisionTile2ID);
			map.setTileId(posXi + 1, posYi, 6, collisionTile2ID);
			map.setTileId(posXi + 1, posYi + 1, 6, collisionTile2ID);
			map.setTileId(posXi, posYi, 7, npcTileID);
			map.setTileId(posXi, posYi + 1, 7, npcTileID);
			map.setTileId(posXi + 1, posYi, 7, npcTileID);
			map.setTileId(posXi + 1, posYi + 1, 7, npcTileID);
		}
	}
}
