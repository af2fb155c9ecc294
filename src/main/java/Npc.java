/*
 * Drives a map NPC on a Slick2D TiledMap. Each frame, update either continues a one-tile step,
 * applies a queued move state, takes a random step along path tiles, or runs a dialog. Position is
 * kept twice: fractional posX/posY for drawing, and integer posXi/posYi for the top-left of a 2x2
 * tile footprint. The NPC stamps that footprint onto map layers 6 (collision) and 7 (NPC id) and
 * clears tiles as it leaves them. setCollisionMap reads the reference tile ids and must run before
 * update or delete touch the map; startAction switches to ACTION, which locks the NPC and
 * Core.mainChar until the dialog closes.
 */
import org.newdawn.slick.Animation;
import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.Image;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.SpriteSheet;
import org.newdawn.slick.state.StateBasedGame;
import org.newdawn.slick.tiled.TiledMap;

public class Npc extends Creature {
	
	/**
	 * IDLE runs wandering and steps; ACTION forwards updates to the dialog box.
	 */
	private enum State { IDLE, ACTION };
	
	/**
	 * Order matters: updateIdle treats every constant after STOP_LEFT (the four MOVE_ values and
	 * DEAD) as a step in progress.
	 */
	public enum MoveState { STOP_UP, STOP_RIGHT, STOP_DOWN, STOP_LEFT, MOVE_UP, MOVE_RIGHT, MOVE_DOWN, MOVE_LEFT, DEAD };
	
	protected State state;
	
	protected SpriteSheet sprites;
	
	protected Animation downAnim, leftAnim, rightAnim, upAnim;
	/**
	 * Also sets step speed: a step covers one tile in deltaAnim*2 ms.
	 */
	protected int deltaAnim = 150; //Delta time per frame in ms
	/**
	 * Idle time in ms before the next random step is picked.
	 */
	protected int deltaMove = 4000;
	
	/**
	 * Shared timer: it counts the idle wait while ready and the step duration while moving, and is
	 * reset at each switch.
	 */
	protected int controlElapsedTime;
	/**
	 * True when no step is in progress; queued move states and random steps are only taken while
	 * ready.
	 */
	protected boolean ready;
	
	public double posX, posY; //posicao na fase
	/**
	 * Top-left tile of the 2x2 footprint; during a step it jumps to the destination as soon as
	 * posX/posY crosses it.
	 */
	public int posXi, posYi; // posicao inteira (em tiles) na fase
	protected TiledMap map;
	protected int collisionTile1ID, collisionTile2ID, blankTileID, pathTileID, npcTileID;
	
	protected MoveState moveState;
	
	/**
	 * Selects the column of row 0 on layer 7 whose tile id marks this NPC's footprint.
	 */
	protected int npcN;
	protected DialogBox dialog = null;
	protected String dialogFile;
	
	/**
	 * Pending request from setMoveState, applied by update only when ready.
	 */
	protected boolean setMoveState;
	protected MoveState setMoveStateTo;
	
	/**
	 * Latches isDead() so the death handling runs once.
	 */
	protected boolean dead;
	protected Image deadSprite;
	
	/**
	 * Value restored by updateAction after a dialog ends.
	 */
	protected boolean originalMovable;
	
	
	/**
	 * Leaves map null and does not touch movable; originalMovable keeps its default false, so the
	 * NPC stays unmovable after a dialog unless setOriginalMovable is called.
	 */
	public Npc(String spriteName, String dialogFile, int posX, int posY,  int npcN) throws SlickException {
		
		this.dialogFile = dialogFile;
		this.npcN = npcN;
		this.posX = posX;
		this.posY = posY;
		this.posXi = posX;
		this.posYi = posY;
		setVulnerable(false);
		// Cells are 32x64 px; rows 0 to 3 hold the down, left, right and up frames, three each,
		// looped ping-pong as 0-1-2-1.
		sprites = new SpriteSheet(Core.resDir+spriteName, 32, 64);
		downAnim = new Animation(sprites, 0, 0, 2, 0, false, deltaAnim, true);
		downAnim.setPingPong(true);
		downAnim.stop();
		downAnim.setCurrentFrame(1);
		leftAnim = new Animation(sprites, 0, 1, 2, 1, false, deltaAnim, true);
		leftAnim.setPingPong(true);
		leftAnim.stop();
		rightAnim = new Animation(sprites, 0, 2, 2, 2, false, deltaAnim, true);
		rightAnim.setPingPong(true);
		rightAnim.stop();
		upAnim = new Animation(sprites, 0, 3, 2, 3, false, deltaAnim, true);
		upAnim.setPingPong(true);
		upAnim.stop();
		moveState = MoveState.STOP_DOWN;
		ready = true;
		
		this.map = null;
		
		this.state = State.IDLE;
		
		this.setMoveState = false;
		
		dead = false;
		deadSprite = new Image(Core.resDir+"rip.png");
	}
	
	public Npc(String spriteName, String dialogFile, int posX, int posY,  int npcN, boolean movable, TiledMap map) throws SlickException {
		
		// Shorter idle wait than the 4000 ms default.
		deltaMove = 3000;
		this.dialogFile = dialogFile;
		this.npcN = npcN;
		this.posX = posX;
		this.posY = posY;
		this.posXi = posX;
		this.posYi = posY;
		setVulnerable(false);
		setMovable(movable);
		originalMovable = movable;
		sprites = new SpriteSheet(Core.resDir+spriteName, 32, 64);
		downAnim = new Animation(sprites, 0, 0, 2, 0, false, deltaAnim, true);
		downAnim.setPingPong(true);
		downAnim.stop();
		downAnim.setCurrentFrame(1);
		leftAnim = new Animation(sprites, 0, 1, 2, 1, false, deltaAnim, true);
		leftAnim.setPingPong(true);
		leftAnim.stop();
		rightAnim = new Animation(sprites, 0, 2, 2, 2, false, deltaAnim, true);
		rightAnim.setPingPong(true);
		rightAnim.stop();
		upAnim = new Animation(sprites, 0, 3, 2, 3, false, deltaAnim, true);
		upAnim.setPingPong(true);
		upAnim.stop();
		moveState = MoveState.STOP_DOWN;
		ready = true;
		
		this.state = State.IDLE;
		
		this.setMoveState = false;
		
		dead = false;
		deadSprite = new Image(Core.resDir+"rip.png");
		
		setCollisionMap(map);
	}
	
	public void setDialogFile(String fileName) {
		dialogFile = fileName;
	}
	
	/**
	 * Restarting the timer makes a newly movable NPC wait a full deltaMove before its first step.
	 */
	public void setMovable(boolean b) {
		movable = b;
		controlElapsedTime = 0;
	}
	
	/**
	 * Reference ids come from fixed cells: layer 5 row 0 and row 1, and layer 7 row 0 at column
	 * npcN.
	 */
	public void setCollisionMap(TiledMap map) {
		this.map = map;
		collisionTile1ID = map.getTileId(0, 0, 5);
		collisionTile2ID = map.getTileId(1, 0, 5);
		pathTileID = map.getTileId(3, 0, 5);
		blankTileID = map.getTileId(0, 1, 5);
		npcTileID = map.getTileId(npcN, 0, 7);
	}
	
	public void update(GameContainer container, StateBasedGame game, int delta) {
		boolean idleUpdated = false;

		// On the first frame isDead() holds, the footprint is cleared and DEAD is queued; render
		// then draws the rip sprite.
		if(!dead && isDead()) {
			dead = true;
			setMovable(false);
			setMoveState(MoveState.DEAD);
			this.delete();
		}
		
		// Mid-step, queued move states wait; the step keeps advancing in updateIdle.
		if(!ready) {
			idleUpdated = true;
			this.updateIdle(container, game, delta);
		} else {
			if(setMoveState) {
				moveState = setMoveStateTo;
				// STOP_ values only change facing; MOVE_ values start a step and reset the timer
				// for its duration.
				switch(setMoveStateTo) {
				case MOVE_UP:
					upAnim.start();
					ready = false;
					controlElapsedTime = 0;
					break;
				case MOVE_RIGHT:
					rightAnim.start();
					ready = false;
					controlElapsedTime = 0;
					break;
				case MOVE_DOWN:
					downAnim.start();
					ready = false;
					controlElapsedTime = 0;
					break;
				case MOVE_LEFT:
					leftAnim.start();
					ready = false;
					controlElapsedTime = 0;
					break;
				default:
					break;
				}
				setMoveState = false;
			}
		}
		// While stepping in ACTION state, both updateIdle above and updateAction run in the same
		// frame.
		switch(state) {
		case IDLE:
			if(!idleUpdated)
				this.updateIdle(container, game, delta);
			break;
		case ACTION:
			this.updateAction(container, game, delta);
			break;
		}
	}
	
	
	/**
	 * Direction index of the last random step: 0 up, 1 right, 2 down, 3 left.
	 */
	protected int lastDirection = 0;
	
	protected void updateIdle(GameContainer container, StateBasedGame game, int delta) {
		
		controlElapsedTime += delta;
		
		// Moving branch: advance the step; otherwise, if idle long enough, pick a random step.
		if(moveState.compareTo(MoveState.STOP_LEFT) > 0) {
			switch(moveState) {
			case MOVE_UP:
				// The step ends when the position lies within 0.05 of the target tile, or after
				// more than deltaAnim*2-20 ms. Example with deltaAnim 150 and 16 ms frames: each
				// frame moves 16/300 tile, so starting at posY 5 the value reaches about 4.04 near
				// 256 ms and snaps to 4.
				if(posY != posYi && Math.abs(posY - posYi) < 0.05d || controlElapsedTime + 20 > deltaAnim*2) {
					upAnim.stop();
					upAnim.setCurrentFrame(1);
					ready = true;
					controlElapsedTime = 0;
					moveState = MoveState.STOP_UP;
					posY = posYi;
				} else {
					// posY drops below posYi on the first frame, so the row being left (posYi+1)
					// is cleared and posYi moves to the target row at once.
					posY -= delta/(2.0d*deltaAnim);
					if(posY < posYi) {
						map.setTileId(posXi, posYi+1, 6, blankTileID);
						map.setTileId(posXi+1, posYi+1, 6, blankTileID);
						map.setTileId(posXi, posYi+1, 7, blankTileID);
						map.setTileId(posXi+1, posYi+1, 7, blankTileID);
						posYi--;
					}
				}
				break;
			case MOVE_RIGHT:
				if(posX != posXi && Math.abs(posX - posXi) < 0.05d || controlElapsedTime + 20 > deltaAnim*2) {
					rightAnim.stop();
					rightAnim.setCurrentFrame(1);
					ready = true;
					moveState = MoveState.STOP_RIGHT;
					controlElapsedTime = 0;
					posX = posXi;
				} else {
					// Crossing right clears the left column and advances posXi to the destination.
					posX += delta/(2.0d*deltaAnim);
					if(posX > posXi) {
						map.setTileId(posXi, posYi, 6, blankTileID);
						map.setTileId(posXi, posYi+1, 6, blankTileID);
						map.setTileId(posXi, posYi, 7, blankTileID);
						map.setTileId(posXi, posYi+1, 7, blankTileID);
						posXi++;
					}
				}
				break;
			case MOVE_DOWN:
				if(posY != posYi && Math.abs(posY - posYi) < 0.05d || controlElapsedTime + 20 > deltaAnim*2) {
					downAnim.stop();
					downAnim.setCurrentFrame(1);
					ready = true;
					moveState = MoveState.STOP_DOWN;
					controlElapsedTime = 0;
					posY = posYi;
				} else {
					// Crossing down clears the top row and advances posYi to the destination.
					posY += delta/(2.0d*deltaAnim);
					if(posY > posYi) {
						map.setTileId(posXi, posYi, 6, blankTileID);
						map.setTileId(posXi+1, posYi, 6, blankTileID);
						map.setTileId(posXi, posYi, 7, blankTileID);
						map.setTileId(posXi+1, posYi, 7, blankTileID);
						posYi++;
					}
				}
				break;
			case MOVE_LEFT:
				if(posX != posXi && Math.abs(posX - posXi) < 0.05d || controlElapsedTime + 20 > deltaAnim*2) {
					leftAnim.stop();
					leftAnim.setCurrentFrame(1);
					ready = true;
					moveState = MoveState.STOP_LEFT;
					controlElapsedTime = 0;
					posX = posXi;
				} else {
					// Crossing left clears the right column and moves posXi back to the
					// destination.
					posX -= delta/(2.0d*deltaAnim);
					if(posX < posXi) {
						map.setTileId(posXi+1, posYi, 6, blankTileID);
						map.setTileId(posXi+1, posYi+1, 6, blankTileID);
						map.setTileId(posXi+1, posYi, 7, blankTileID);
						map.setTileId(posXi+1, posYi+1, 7, blankTileID);
						posXi--;
					}
				}
				break;
			}
		} else if (ready && isMovable() && controlElapsedTime > deltaMove) {
			// direcoes livres no caminho: 0 = cima, 1 = direita, 2 = baixo, 3 = esquerda
			boolean[] direction = new boolean[4];
			// Only layer-5 path tiles next to the top-left tile count as open.
			if(map.getTileId(posXi, posYi-1, 5) == pathTileID) direction[0] = true;
			if(map.getTileId(posXi+1, posYi, 5) == pathTileID) direction[1] = true;
			if(map.getTileId(posXi, posYi+1, 5) == pathTileID) direction[2] = true;
			if(map.getTileId(posXi-1, posYi, 5) == pathTileID) direction[3] = true;
			
			int i = 0;
			// Finds the lowest open direction that is not the reverse of lastDirection and closes
			// the direction opposite it. Example: lastDirection 0, open {0,2}: i = 0, so 2 is
			// closed. If only the reverse is open, i reaches 4, nothing is closed and the NPC can
			// turn back.
			for(i = 0; i < 4 && (i == ((lastDirection+2)%4) || !direction[i]); i++);
			if(i != 4) {
				direction[(i+2)%4] = false;
			}
			
			// Rejection sampling picks uniformly among open directions; with none open, dir is -1,
			// which matches no case.
			int dir = Core.rand.nextInt(4);
			if(direction[0] || direction[1] || direction[2] || direction[3]) {
				while(!direction[dir]) {
					dir = Core.rand.nextInt(4);
				}
				lastDirection = dir;
			} else
				dir = -1;
			
			// The timer restarts even when no step is taken, so the next attempt waits another
			// deltaMove.
			controlElapsedTime = 0;
			switch(dir) {
			case 0:
				// A collisionTile2ID on layer 6 in the destination row blocks the step completely.
				if(upAnim.isStopped() && ready && map.getTileId(posXi, posYi-1, 6) != collisionTile2ID && map.getTileId(posXi+1, posYi-1, 6) != collisionTile2ID) {
					// Here the NPC only turns to face up: on a collisionTile1ID in its current
					// row, or when a blocked tile one row beyond the destination goes with a given
					// main-character move state.
					if(map.getTileId(posXi, posYi, 5) == collisionTile1ID || map.getTileId(posXi+1, posYi, 5) == collisionTile1ID)  moveState = MoveState.STOP_UP;
					else if(((map.getTileId(posXi, posYi-2, 6) == collisionTile2ID || map.getTileId(posXi+1, posYi-2, 6) == collisionTile2ID) && Core.mainChar.getMoveState() == Character.MoveState.MOVE_DOWN)
							|| (map.getTileId(posXi-1, posYi-2, 6) == collisionTile2ID && Core.mainChar.getMoveState() == Character.MoveState.MOVE_RIGHT)
							|| (map.getTileId(posXi+2, posYi-2, 6) == collisionTile2ID && Core.mainChar.getMoveState() == Character.MoveState.MOVE_LEFT))
						moveState = MoveState.STOP_UP;
					else {
						moveState = MoveState.MOVE_UP;
						upAnim.start();
						ready = false;
						controlElapsedTime = 0;
					}
				}
				break;
			case 1:
				// Same checks as the up case, mirrored to the column right of the footprint.
				if(rightAnim.isStopped() && ready && map.getTileId(posXi+2, posYi, 6) != collisionTile2ID && map.getTileId(posXi+2, posYi+1, 6) != collisionTile2ID) {
					if(map.getTileId(posXi+2, posYi+1, 5) == collisionTile1ID) moveState = MoveState.STOP_RIGHT;
					else if(((map.getTileId(posXi+3, posYi, 6) == collisionTile2ID || map.getTileId(posXi+3, posYi+1, 6) == collisionTile2ID) && Core.mainChar.getMoveState() == Character.MoveState.MOVE_LEFT)
							|| (map.getTileId(posXi+3, posYi-1, 6) == collisionTile2ID && Core.mainChar.getMoveState() == Character.MoveState.MOVE_DOWN)
							|| (map.getTileId(posXi+3, posYi+2, 6) == collisionTile2ID && Core.mainChar.getMoveState() == Character.MoveState.MOVE_UP))
						moveState = MoveState.STOP_RIGHT;
					else {
						moveState = MoveState.MOVE_RIGHT;
						rightAnim.start();
						ready = false;
						controlElapsedTime = 0;
					}
				}
				break;
			case 2:
				if(downAnim.isStopped() && ready && map.getTileId(posXi, posYi+2, 6) != collisionTile2ID && map.getTileId(posXi+1, posYi+2, 6) != collisionTile2ID) {
					if(map.getTileId(posXi, posYi+2, 5) == collisionTile1ID || map.getTileId(posXi+1, posYi+2, 5) == collisionTile1ID) moveState = MoveState.STOP_DOWN;
					else if(((map.getTileId(posXi, posYi+3, 6) == collisionTile2ID || map.getTileId(posXi+1, posYi+3, 6) == collisionTile2ID) && Core.mainChar.getMoveState() == Character.MoveState.MOVE_UP)
							|| (map.getTileId(posXi-1, posYi+3, 6) == collisionTile2ID && Core.mainChar.getMoveState() == Character.MoveState.MOVE_RIGHT)
							|| (map.getTileId(posXi+2, posYi+3, 6) == collisionTile2ID && Core.mainChar.getMoveState() == Character.MoveState.MOVE_LEFT))
						moveState = MoveState.STOP_DOWN;
					else {
						moveState = MoveState.MOVE_DOWN;
						downAnim.start();
						ready = false;
						controlElapsedTime = 0;
					}
				}
				break;
			case 3:
				if(leftAnim.isStopped() && ready && map.getTileId(posXi-1, posYi, 6) != collisionTile2ID && map.getTileId(posXi-1, posYi+1, 6) != collisionTile2ID) {
					if(map.getTileId(posXi-1, posYi+1, 5) == collisionTile1ID) moveState = MoveState.STOP_LEFT;
					else if(((map.getTileId(posXi-2, posYi, 6) == collisionTile2ID || map.getTileId(posXi-2, posYi+1, 6) == collisionTile2ID) && Core.mainChar.getMoveState() == Character.MoveState.MOVE_RIGHT)
							|| (map.getTileId(posXi-2, posYi-1, 6) == collisionTile2ID && Core.mainChar.getMoveState() == Character.MoveState.MOVE_DOWN)
							|| (map.getTileId(posXi-2, posYi+2, 6) == collisionTile2ID && Core.mainChar.getMoveState() == Character.MoveState.MOVE_UP))
						moveState = MoveState.STOP_LEFT;
					else {
						moveState = MoveState.MOVE_LEFT;
						leftAnim.start();
						ready = false;
						controlElapsedTime = 0;
					}
				}
				break;
			}
		}
		
		// marca os tiles ocupados nas camadas de colisao e de npc
		if(!dead) {
			// Re-stamped on every idle update, so the footprint is rewritten even after other code
			// clears those tiles.
			map.setTileId(posXi, posYi, 6, collisionTile2ID);
			map.setTileId(posXi, posYi+1, 6, collisionTile2ID);
			map.setTileId(posXi+1, posYi, 6, collisionTile2ID);
			map.setTileId(posXi+1, posYi+1, 6, collisionTile2ID);
			
			map.setTileId(posXi, posYi, 7, npcTileID);
			map.setTileId(posXi, posYi+1, 7, npcTileID);
			map.setTileId(posXi+1, posYi, 7, npcTileID);
			map.setTileId(posXi+1, posYi+1, 7, npcTileID);
		}
	}
	
	/**
	 * dialog must be non-null, which startAction sets before switching to ACTION.
	 */
	private void updateAction(GameContainer container, StateBasedGame game, int delta) {
		if(dialog.active()) {
			dialog.update(container, game, delta);
			// Locks are reapplied every frame while the dialog stays active.
			setMovable(false);
			Core.mainChar.setMovable(false);
		} else {
			state = State.IDLE;
			setMovable(originalMovable);
			Core.mainChar.setMovable(true);
		}
	}
	
	public void render(GameContainer container, StateBasedGame game, Graphics g) {
		//Only renders if it is on screen
		if(Math.abs(Core.mainChar.posX - posX) < 22 && Math.abs(Core.mainChar.posY - posY) < 14) {
			// Screen space is 16 px per tile with the main character at tile offset (19, 10). The
			// 32 px lift aligns the 64 px sprite's bottom with the footprint's bottom. Example:
			// main character at (10,10) and NPC at (12,8) give posx 336 and posy 96.
			int posx = ((int)(-16*Core.mainChar.posX) + 19*16) + (int)(16*posX);
			int posy = ((int)(-16*Core.mainChar.posY) + 10*16) + (int)(16.0d*posY) - 32;
			
			switch(moveState) {
			case STOP_UP:
			case MOVE_UP:
				upAnim.draw(posx, posy);
				break;
			case STOP_RIGHT:
			case MOVE_RIGHT:
				rightAnim.draw(posx, posy);
				break;
			case STOP_DOWN:
			case MOVE_DOWN:
				downAnim.draw(posx, posy);
				break;
			case STOP_LEFT:
			case MOVE_LEFT:
				leftAnim.draw(posx, posy);
				break;
			case DEAD:
				deadSprite.draw(posx, posy);
				break;
			}
		}
	}
	
	public MoveState getMoveState() {
		return moveState;
	}

	/**
	 * Without a dialog file nothing happens and the state stays IDLE.
	 */
	public void startAction(GameContainer container, Character.MoveState direction) throws SlickException {
		if(dialogFile != null) {
			state = State.ACTION;
			setMovable(false);
			Core.mainChar.setMovable(false);
			dialog = new DialogBox(container, dialogFile);
			// Queues a stop state facing against the given direction; it applies on the next
			// update in which the NPC is ready.
			switch(direction) {
			case STOP_UP:
			case MOVE_UP:
				this.setMoveState(MoveState.STOP_DOWN);
				break;
			case STOP_RIGHT:
			case MOVE_RIGHT:
				this.setMoveState(MoveState.STOP_LEFT);
				break;
			case STOP_DOWN:
			case MOVE_DOWN:
				this.setMoveState(MoveState.STOP_UP);
				break;
			case STOP_LEFT:
			case MOVE_LEFT:
				this.setMoveState(MoveState.STOP_RIGHT);
				break;
			}
		}
	}
	
	/**
	 * Sets movable directly, so unlike setMovable it does not restart the idle timer.
	 */
	public void setOriginalMovable(boolean movable) {
		this.movable = movable;
		originalMovable = movable;
	}
	
	/**
	 * Calls before the queue is applied overwrite each other; only the last one takes effect.
	 */
	public void setMoveState(MoveState moveState) {
		setMoveStateTo = moveState;
		setMoveState = true;
	}

	/**
	 * Changes step speed and duration; the animations keep the frame duration passed to them at
	 * construction.
	 */
	public void setDeltaAnim(int delta) {
		deltaAnim = delta;
	}
	
	public void setDeltaMove(int delta) {
		deltaMove = delta;
	}
	
	/**
	 * False before any dialog has been opened.
	 */
	public boolean dialogActive() {
		return dialog != null ? dialog.active() : false;
	}

	/**
	 * Clears the 2x2 footprint on layers 6 and 7 to the blank tile.
	 */
	public void delete() {
		map.setTileId(posXi, posYi, 6, blankTileID);
		map.setTileId(posXi, posYi+1, 6, blankTileID);
		map.setTileId(posXi+1, posYi, 6, blankTileID);
		map.setTileId(posXi+1, posYi+1, 6, blankTileID);

		map.setTileId(posXi, posYi, 7, blankTileID);
		map.setTileId(posXi, posYi+1, 7, blankTileID);
		map.setTileId(posXi+1, posYi, 7, blankTileID);
		map.setTileId(posXi+1, posYi+1, 7, blankTileID);
	}

	/**
	 * Clears the old footprint first so no stale stamps remain; the next updateIdle stamps the new
	 * one unless the NPC is dead.
	 */
	public void setPosition(int posX, int posY) {
		delete();
		this.posX = posX;
		this.posY = posY;
		this.posXi = posX;
		this.posYi = posY;
	}
}
