/*
 * Drives the player character on a tile map: keyboard or controller input starts one-tile steps,
 * attacks or interactions, update advances a running step, and render draws the facing animation
 * at a fixed screen point. The character fills a 2x2 block of tiles whose top-left is posXi/posYi.
 * Map layer 5 holds walls, layer 6 marks occupied tiles and layer 7 carries the tiles that
 * identify each Npc. setCollisionMap must run before setNpc, setPosition or update, since each of
 * them reads or writes the map. Other code can queue a state through setState, which update
 * applies once no step is in progress.
 */
import org.newdawn.slick.Animation;
import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.Input;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.Sound;
import org.newdawn.slick.SpriteSheet;
import org.newdawn.slick.state.StateBasedGame;
import org.newdawn.slick.tiled.TiledMap;

public class Character extends Creature {

	// sprites & animations
	private SpriteSheet sprites;
	/**
	 * Each walk cycle plays frames 0 to 2 of one sprite-sheet row back and forth, and shows frame
	 * 1 while stopped.
	 */
	private Animation downAnim;
	private Animation leftAnim;
	private Animation rightAnim;
	private Animation upAnim;
	/**
	 * Milliseconds per walk frame.
	 */
	private final int deltaAnim = 100;

	// controls
	private Input in;
	
	/**
	 * Milliseconds since the last step started or ended or the last action; it times both the step
	 * limit and the 400 ms cooldown between attack or interact presses.
	 */
	private int controlElapsedTime;
	/**
	 * True while no step is running; update goes straight to updateIdle while it is false, and a
	 * new step can only start while it is true.
	 */
	private boolean ready;

	// collision
	public double posX; // position at map (integer part is block)
	/**
	 * Integer tile of the block's top-left; from the first moving frame of a step it already names
	 * the destination while posX/posY glide toward it.
	 */
	public int posXi;
	public double posY; // position at map
	public int posYi;
	
	private TiledMap map; // for collision detection
	/**
	 * Marker IDs read from layer 5: collisionTile1ID marks walls in layer 5, collisionTile2ID
	 * marks occupied tiles in layer 6, and blankTileID clears them.
	 */
	private int collisionTile1ID;
	private int collisionTile2ID;
	public int blankTileID;
	
	/**
	 * Facing and whether a step is running; see MoveState for why its order matters.
	 */
	private MoveState moveState;
	
	/**
	 * npc[i] is identified on the map by npcTileID[i]; an occupied layer-6 cell is matched to an
	 * npc through the layer-7 tile at the same cell.
	 */
	private Npc npc[];
	private int npcNum;
	private int npcTileID[]; // tile on the map for action button
	private int targetNpc;
	
	/**
	 * A state queued by setState, applied at the start of the next update that finds no step
	 * running.
	 */
	private boolean setState;
	private MoveState setStateTo;
	
	public EffectAnimation atkUp, atkRight, atkDown, atkLeft, dmgAnim;
	
	private Sound atkSound, dmgSound;

	/**
	 * Loads 32x64 frames from main_char.png, one row per direction (down 0, left 1, right 2, up
	 * 3), and starts standing, facing down.
	 */
	public Character(GameContainer container, int posX, int posY) throws SlickException {
		this.posX = posX;
		this.posY = posY;
		posXi = posX;
		posYi = posY;
		map = null;
		in = container.getInput();
		sprites = new SpriteSheet(Core.resDir + "main_char.png", 32, 64);

		// north (up) movement (up arrow) (index 3)
		upAnim = new Animation(sprites, 0, 3, 2, 3, false, deltaAnim, true);
		upAnim.setPingPong(true);
		upAnim.stop();

		// east (right) movement (right arrow) (index 2)
		rightAnim = new Animation(sprites, 0, 2, 2, 2, false, deltaAnim, true);
		rightAnim.setPingPong(true);
		rightAnim.stop();

		// south (down) movement (down arrow) (index 0)
		downAnim = new Animation(sprites, 0, 0, 2, 0, false, deltaAnim, true);
		downAnim.setPingPong(true);
		downAnim.stop();
        // Only the down animation gets frame 1 here because STOP_DOWN is the starting state; the
        // others are set to frame 1 when a step in their direction ends.
        downAnim.setCurrentFrame(1);
        
		// west (left) movement (left arrow) (index 1)
        leftAnim = new Animation(sprites, 0, 1, 2, 1, false, deltaAnim, true);
		leftAnim.setPingPong(true);
		leftAnim.stop();
		
		moveState = MoveState.STOP_DOWN;
		
		ready = true; // player can start moving
		
		// The coordinate pairs are 304,160 and its four 32-pixel neighbours, matching the lower
		// half of the 32x64 frame that render draws at 304,128.
		dmgAnim = new EffectAnimation("atk_left.png", 304, 160, 32, 32, 70); 
		atkUp = new EffectAnimation("atk_right.png", 304, 128, 32, 32, 70); 
		atkRight = new EffectAnimation("atk_right.png", 336, 160, 32, 32, 70); 
		atkDown = new EffectAnimation("atk_left.png", 304, 192, 32, 32, 70); 
		atkLeft = new EffectAnimation("atk_left.png", 272, 160, 32, 32, 70);
		
		atkSound = new Sound(Core.resDir + "slash.ogg");
		dmgSound = new Sound(Core.resDir + "birl.ogg");
	}
	
	/**
	 * Clears the old block's four layer-6 tiles first; the new block is stamped by the next
	 * updateIdle, which re-marks the current block every frame. moveState and ready are left as
	 * they are.
	 */
	public void setPosition(int posX, int posY) {
		map.setTileId(posXi, posYi, 6, blankTileID);
        map.setTileId(posXi, posYi + 1, 6, blankTileID);
        map.setTileId(posXi + 1, posYi, 6, blankTileID);
        map.setTileId(posXi + 1, posYi + 1, 6, blankTileID);
		this.posX = posX;
		this.posY = posY;
		posXi = posX;
		posYi = posY;
	}
	
	/**
	 * Reads the three marker IDs from the top-left cells of layer 5: (0,0) wall, (1,0) occupied,
	 * (0,1) blank.
	 */
	public void setCollisionMap(TiledMap map) {
		this.map = map;
		collisionTile1ID = map.getTileId(0, 0, 5);
		collisionTile2ID = map.getTileId(1, 0, 5);
		blankTileID = map.getTileId(0, 1, 5);
	}
	
	/**
	 * Builds the lookup from the top row of layer 7, where the tile in column i identifies npc[i].
	 * It reads the map, so it must follow setCollisionMap.
	 */
	public void setNpc(Npc npc[], int npcNum) {
		this.npc = npc;
		this.npcNum = npcNum;
		npcTileID = new int[npcNum];
		for (int i = 0; i < npcNum; i++) {
			npcTileID[i] = map.getTileId(i, 0, 7);
		}
	}

	/**
	 * A queued state is applied only while ready; a MOVE state starts its walk, and the updateIdle
	 * call below moves the character in the same frame without the wall or facing checks that
	 * player input goes through. The effect animations advance every frame either way.
	 */
	@Override
	public void update(GameContainer container, StateBasedGame game, int delta) throws SlickException {
		
		// Ensures updateIdle runs once per frame whichever branch is taken.
		boolean idleUpdated = false;
		
		if (!ready) {
			idleUpdated = true;
			updateIdle(container, game, delta);
		} else if (setState) { // state updated before updateIdle 
			moveState = setStateTo;
			// Undoes the movable = false that setState set.
			movable = true;
			switch (setStateTo) {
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
			setState = false;
		}
			
		if (!idleUpdated) {
			updateIdle(container, game, delta);
		}
        
        atkUp.update(container, game, delta);
        atkRight.update(container, game, delta);
        atkDown.update(container, game, delta);
        atkLeft.update(container, game, delta);
        dmgAnim.update(container, game, delta);
	}
	
	/**
	 * Either advances the running step or, while standing, handles attack, interact and movement
	 * input. It always ends by stamping the 2x2 block at posXi/posYi into layer 6, so during a
	 * step the destination is already marked as taken.
	 */
	private void updateIdle(GameContainer container, StateBasedGame game, int delta) {
		
		controlElapsedTime += delta;
		
		// is moving?
        if (moveState.compareTo(MoveState.STOP_LEFT) > 0) {
        	// A step ends once the position is within 0.05 of the destination tile, which the
        	// integer position names from the first moving frame on (before it, the two are
        	// equal), or the elapsed time exceeds 180 ms. At delta / 200.0 a whole tile takes 200 ms,
        	// and the position then snaps to the integer tile.
        	switch (moveState) {
			// Example at delta 16 from posY 5: the first frame moves to 4.92 and posYi drops to 4;
			// on the twelfth frame 192 + 20 exceeds 200 while posY is 4.12, so the step ends and
			// posY snaps to 4.
			case MOVE_UP:
				// check end position
				if (posY != posYi && Math.abs(posY - posYi) < 0.05 || controlElapsedTime + 20 > 200) {
					// stop UP
					upAnim.stop();
					// Leaves the middle frame showing while stopped.
					upAnim.setCurrentFrame(1); 
					ready = true;
					controlElapsedTime = 0;
					moveState = MoveState.STOP_UP; 
					posY = posYi;
				} else {
					posY -= delta / 200.0;
					// posY passes below posYi on the first frame; freeing the bottom row and
					// decrementing posYi moves the block to the destination at once.
					if (posY < posYi) {
		                // update collision map
		                map.setTileId(posXi, posYi + 1, 6, blankTileID);
		                map.setTileId(posXi + 1, posYi + 1, 6, blankTileID);
		                // update position
		                posYi--;
					}
				}
				break;
			case MOVE_RIGHT:
				// check end position
				if (posX != posXi && Math.abs(posX - posXi) < 0.05 || controlElapsedTime + 20 > 200) {
					// stop RIGHT
					rightAnim.stop();
					rightAnim.setCurrentFrame(1); 
					ready = true;
					moveState = MoveState.STOP_RIGHT; 
					controlElapsedTime = 0;
					posX = posXi;
				} else {
					posX += delta / 200.0;
					// Crossing posXi frees the left column; after posXi++ the old right column
					// becomes the new left one.
					if (posX > posXi) {
		                // update collision map
		                map.setTileId(posXi, posYi, 6, blankTileID);
		                map.setTileId(posXi, posYi + 1, 6, blankTileID);
		                // update position
		                posXi++;
					}
				}
				break;
			case MOVE_DOWN:
				// check end position
				if (posY != posYi && Math.abs(posY - posYi) < 0.05 || controlElapsedTime + 20 > 200) {
					// stop DOWN
					downAnim.stop();
					downAnim.setCurrentFrame(1); 
					ready = true;
					moveState = MoveState.STOP_DOWN;
					controlElapsedTime = 0;
					posY = posYi;
				} else {
					posY += delta / 200.0;
					// Crossing posYi frees the top row of the block.
					if (posY > posYi) {
		                // update collision map
		                map.setTileId(posXi, posYi, 6, blankTileID);
		                map.setTileId(posXi + 1, posYi, 6, blankTileID);
		                // update position
		                posYi++;
					}
				}
				break;
			case MOVE_LEFT:
				// check end position
				if (posX != posXi && Math.abs(posX - posXi) < 0.05 || controlElapsedTime + 20 > 200) {
					// stop LEFT
					leftAnim.stop();
					leftAnim.setCurrentFrame(1); 
					ready = true;
					moveState = MoveState.STOP_LEFT; 
					controlElapsedTime = 0;
					posX = posXi;
				} else {
					posX -= delta / 200.0;
					// Crossing posXi frees the right column of the block.
					if (posX < posXi) {
		                // update collision map
		                map.setTileId(posXi + 1, posYi, 6, blankTileID);
		                map.setTileId(posXi + 1, posYi + 1, 6, blankTileID);
		                // update position
		                posXi--;
					}
				}
				break;
			default:
				break;
        	}
        } else if (isMovable()) {
    		
	        // The cooldown also counts from the end of a step, so an attack or interaction cannot
	        // follow a step by less than 400 ms.
	        if (controlElapsedTime > 400) {
        		
				// && binds tighter than ||, so the controller check guards only the controller
				// button. The keyboard works whether or not a controller was chosen.
				if (Core.controller >= 0 && in.isControlPressed(1, Core.controller) 
						|| in.isKeyPressed(Input.KEY_SPACE)) {
					// Attack is only reachable while standing, so getTargetNpc and the effect
					// switch below always see a STOP state.
					controlElapsedTime = 0;
					
					targetNpc = getTargetNpc();
					if (targetNpc != -1) {
						// Damage uses the value returned by getAtk().
						npc[targetNpc].takeDamage(getAtk());
					}
					
					switch (getMoveState()) {
					case STOP_UP:
			            atkUp.play();
						break;
					case STOP_RIGHT:
			            atkRight.play();
						break;
					case STOP_DOWN:
			            atkDown.play();
						break;
					case STOP_LEFT:
			            atkLeft.play();
						break;
					default:
						break;
					}
					atkSound.play();
				} else if (Core.controller >= 0 && in.isControlPressed(0, Core.controller) 
						|| in.isKeyPressed(Input.KEY_ENTER)) {
					// Interact: the cooldown restarts only when someone is in front, and still
					// restarts if startAction throws, since the reset follows the catch.
					targetNpc = getTargetNpc();
					if (targetNpc != -1) {
						try {
							npc[targetNpc].startAction(container, moveState);
						} catch (SlickException e) {
						}
						controlElapsedTime = 0;
					}
				}
        	}
        	
	        // check for player input
	        if (isMovable()) {
	        	
	            // Moving up brings the bottom row into row posYi, so walls are checked there in
	            // layer 5, while layer 6 is checked on row posYi - 1, which the block newly
	            // covers.
	            if (Core.controller >= 0 && in.isControllerUp(Core.controller) || in.isKeyDown(Input.KEY_W) || in.isKeyDown(Input.KEY_UP)) {
	            	if (upAnim.isStopped() && ready) {
	            		// collision?
	            		if (map.getTileId(posXi, posYi, 5) != collisionTile1ID && 
	            				map.getTileId(posXi + 1, posYi, 5) != collisionTile1ID &&
	            				map.getTileId(posXi, posYi - 1, 6) != collisionTile2ID &&
	            				map.getTileId(posXi + 1, posYi - 1, 6) != collisionTile2ID) {
	            			
	            			// facing another character?
	                		int tile = 0;
	                		int diagonal = 0;
	            			// Probes two rows above the block: its own two columns first, then
	            			// posXi - 1 (diagonal 1) and posXi + 2 (diagonal 2); only the first
	            			// occupied cell counts.
	            			if (map.getTileId(posXi, posYi - 2, 6) == collisionTile2ID) {
	            				tile = map.getTileId(posXi, posYi - 2, 7);
	            			} else if (map.getTileId(posXi + 1, posYi - 2, 6) == collisionTile2ID) {
	            				tile = map.getTileId(posXi + 1, posYi - 2, 7);
	            			} else if (map.getTileId(posXi - 1, posYi - 2, 6) == collisionTile2ID) {
	            				tile = map.getTileId(posXi - 1, posYi - 2, 7);
	            				diagonal = 1;
	            			} else if (map.getTileId(posXi + 2, posYi - 2, 6) == collisionTile2ID) {
	            				tile = map.getTileId(posXi + 2, posYi - 2, 7);
	            				diagonal = 2;
	            			}
	            			
		    				// After the loop, i is the index of the npc whose ID tile matches.
		    				int i = 0;
	            			if (tile != 0) {
			    				for (i = 0; i < npcNum; i++) {
			    					if (npcTileID[i] == tile) {
			    						break;
			    					}
			    				}
			    				// is npc also turn the opposite way?
		    					if ((diagonal == 0 && npc[i].getMoveState() == Npc.MoveState.MOVE_DOWN) || 
		    							(diagonal == 1 && npc[i].getMoveState() == Npc.MoveState.MOVE_RIGHT) || 
		    							(diagonal == 2 && npc[i].getMoveState() == Npc.MoveState.MOVE_LEFT)) {
	            			 		// Refuses the step but still turns up when that character is
	            			 		// heading for the destination: straight ahead moving down, on
	            			 		// the left moving right, or on the right moving left.
	            			 		moveState = MoveState.STOP_UP; 
		    					} else {
		    						moveState = MoveState.MOVE_UP; 
				                	upAnim.start();
		    	                	ready = false;
		    	                	controlElapsedTime = 0;
		    					}
	            			} else {
	            				moveState = MoveState.MOVE_UP; 
	    	                	upAnim.start();
	    	                	ready = false;
	    	                	controlElapsedTime = 0;
	            			}
	            		} else {
	            			// Blocked: the character only turns to face up.
	            			moveState = MoveState.STOP_UP; 
	            		}
	            	}
	            } 
	            else if (Core.controller >= 0 && in.isControllerRight(Core.controller) || in.isKeyDown(Input.KEY_D) || in.isKeyDown(Input.KEY_RIGHT)) {
	            	// Walls are checked only where the bottom row lands, at (posXi + 2, posYi +
	            	// 1), and occupancy on both cells of column posXi + 2.
	            	if (rightAnim.isStopped() && ready) {
	            		// collision?
	            		if (map.getTileId(posXi + 2, posYi + 1, 5) != collisionTile1ID &&
	            				map.getTileId(posXi + 2, posYi, 6) != collisionTile2ID &&
	            				map.getTileId(posXi + 2, posYi + 1, 6) != collisionTile2ID) {
	            			
	            			// facing another character?
	                		int tile = 0;
	                		int diagonal = 0;
	            			// Probes column posXi + 3: the block's rows first, then posYi - 1
	            			// (diagonal 1) and posYi + 2 (diagonal 2).
	            			if (map.getTileId(posXi + 3, posYi, 6) == collisionTile2ID) {
	            				tile = map.getTileId(posXi + 3, posYi, 7);
	            			} else if (map.getTileId(posXi + 3, posYi + 1, 6) == collisionTile2ID) {
	            				tile = map.getTileId(posXi + 3, posYi + 1, 7);
	            			} else if (map.getTileId(posXi + 3, posYi - 1, 6) == collisionTile2ID) {
	            				tile = map.getTileId(posXi + 3, posYi - 1, 7);
	            				diagonal = 1;
	            			} else if (map.getTileId(posXi + 3, posYi + 2, 6) == collisionTile2ID) {
	            				tile = map.getTileId(posXi + 3, posYi + 2, 7);
	            				diagonal = 2;
	            			}
	            			
		    				int i = 0;
	            			if (tile != 0) {
			    				for (i = 0; i < npcNum; i++) {
			    					if (npcTileID[i] == tile) {
			    						break;
			    					}
			    				}
			    				// is npc also turn the opposite way?
		    					if ((diagonal == 0 && npc[i].getMoveState() == Npc.MoveState.MOVE_LEFT) || 
		    							(diagonal == 1 && npc[i].getMoveState() == Npc.MoveState.MOVE_DOWN) || 
		    							(diagonal == 2 && npc[i].getMoveState() == Npc.MoveState.MOVE_UP)) {
	            			 		// Refuses the step but turns right when that character is
	            			 		// heading for the destination: ahead moving left, above moving
	            			 		// down, or below moving up.
	            			 		moveState = MoveState.STOP_RIGHT; 
		    					} else {
		    						moveState = MoveState.MOVE_RIGHT; 
				                	rightAnim.start();
		    	                	ready = false;
		    	                	controlElapsedTime = 0;
		    					}
	            			} else {
	            				moveState = MoveState.MOVE_RIGHT;
	            				rightAnim.start();
	    	                	ready = false;
	    	                	controlElapsedTime = 0;
	            			}
	            		} else {
	            			moveState = MoveState.STOP_RIGHT; 
	            		}
	                }
	            } 
	            else if (Core.controller >= 0 && in.isControllerDown(Core.controller) || in.isKeyDown(Input.KEY_S) || in.isKeyDown(Input.KEY_DOWN)) {
	            	// Both layers are checked on row posYi + 2, which the block newly covers.
	            	if (downAnim.isStopped() && ready) {
	            		// collision?
	            		if (map.getTileId(posXi, posYi + 2, 5) != collisionTile1ID && 
	            				map.getTileId(posXi + 1, posYi + 2, 5) != collisionTile1ID && 
	            				map.getTileId(posXi, posYi + 2, 6) != collisionTile2ID &&
	            				map.getTileId(posXi + 1, posYi + 2, 6) != collisionTile2ID) {
	            			
	            			// facing another character?
	                		int tile = 0;
	                		int diagonal = 0;
	            			// Probes row posYi + 3: the block's columns first, then posXi - 1
	            			// (diagonal 1) and posXi + 2 (diagonal 2).
	            			if (map.getTileId(posXi, posYi + 3, 6) == collisionTile2ID) {
	            				tile = map.getTileId(posXi, posYi + 3, 7);
	            			} else if (map.getTileId(posXi + 1, posYi + 3, 6) == collisionTile2ID) {
	            				tile = map.getTileId(posXi + 1, posYi + 3, 7);
	            			} else if (map.getTileId(posXi - 1, posYi + 3, 6) == collisionTile2ID) {
	            				tile = map.getTileId(posXi - 1, posYi + 3, 7);
	            				diagonal = 1;
	            			} else if (map.getTileId(posXi + 2, posYi + 3, 6) == collisionTile2ID) {
	            				tile = map.getTileId(posXi + 2, posYi + 3, 7);
	            				diagonal = 2;
	            			}
	            			
		    				int i = 0;
	            			if (tile != 0) {
			    				for (i = 0; i < npcNum; i++) {
			    					if (npcTileID[i] == tile) {
			    						break;
			    					}
			    				}
			    				// is npc also turn the opposite way?
		    					if ((diagonal == 0 && npc[i].getMoveState() == Npc.MoveState.MOVE_UP) || 
		    							(diagonal == 1 && npc[i].getMoveState() == Npc.MoveState.MOVE_RIGHT) || 
		    							(diagonal == 2 && npc[i].getMoveState() == Npc.MoveState.MOVE_LEFT)) {
	            			 		moveState = MoveState.STOP_DOWN; 
		    					} else {
		    						moveState = MoveState.MOVE_DOWN; 
				                	downAnim.start();
		    	                	ready = false;
		    	                	controlElapsedTime = 0;
		    					}
	            			} else {
	            				moveState = MoveState.MOVE_DOWN;
	    	                	downAnim.start();
	    	                	ready = false;
	    	                	controlElapsedTime = 0;
	            			}
	            		} else {
	            			moveState = MoveState.STOP_DOWN; 
	            		}
	                }
	            } 
	            else if (Core.controller >= 0 && in.isControllerLeft(Core.controller) || in.isKeyDown(Input.KEY_A) || in.isKeyDown(Input.KEY_LEFT)) {
	                // Walls are checked only where the bottom row lands, at (posXi - 1, posYi +
	                // 1), and occupancy on both cells of column posXi - 1.
	                if (leftAnim.isStopped() && ready) {
	            		// collision?
	            		if (map.getTileId(posXi - 1, posYi + 1, 5) != collisionTile1ID &&
	            				map.getTileId(posXi - 1, posYi, 6) != collisionTile2ID &&
	            				map.getTileId(posXi - 1, posYi + 1, 6) != collisionTile2ID) {
	            			
	            			// facing another character?
	                		int tile = 0;
	                		int diagonal = 0;
	            			// Probes column posXi - 2: the block's rows first, then posYi - 1
	            			// (diagonal 1) and posYi + 2 (diagonal 2).
	            			if (map.getTileId(posXi - 2, posYi, 6) == collisionTile2ID) {
	            				tile = map.getTileId(posXi - 2, posYi, 7);
	            			} else if (map.getTileId(posXi - 2, posYi + 1, 6) == collisionTile2ID) {
	            				tile = map.getTileId(posXi - 2, posYi + 1, 7);
	            			} else if (map.getTileId(posXi - 2, posYi - 1, 6) == collisionTile2ID) {
	            				tile = map.getTileId(posXi - 2, posYi - 1, 7);
	            				diagonal = 1;
	            			} else if (map.getTileId(posXi - 2, posYi + 2, 6) == collisionTile2ID) {
	            				tile = map.getTileId(posXi - 2, posYi + 2, 7);
	            				diagonal = 2;
	            			}
	            			
		    				int i = 0;
	            			if (tile != 0) {
			    				for (i = 0; i < npcNum; i++) { 
			    					if (npcTileID[i] == tile) {
			    						break;
			    					}
			    				}
			    				// is npc also turn the opposite way?
		    					if ((diagonal == 0 && npc[i].getMoveState() == Npc.MoveState.MOVE_RIGHT) || 
		    							(diagonal == 1 && npc[i].getMoveState() == Npc.MoveState.MOVE_DOWN) || 
		    							(diagonal == 2 && npc[i].getMoveState() == Npc.MoveState.MOVE_UP)) {
	            			 		moveState = MoveState.STOP_LEFT; 
		    					} else {
		    						moveState = MoveState.MOVE_LEFT; 
				                	leftAnim.start();
		    	                	ready = false;
		    	                	controlElapsedTime = 0;
		    					}	
	            			} else {
	            				moveState = MoveState.MOVE_LEFT;
	        	                leftAnim.start();
	        	                ready = false;
	    	                	controlElapsedTime = 0;
	            			}
	            		} else {
	            			moveState = MoveState.STOP_LEFT; 
	            		}
	                }
	            }
	        }
        }
        
        // update collision map
        map.setTileId(posXi, posYi, 6, collisionTile2ID);
        map.setTileId(posXi, posYi + 1, 6, collisionTile2ID);
        map.setTileId(posXi + 1, posYi, 6, collisionTile2ID);
        map.setTileId(posXi + 1, posYi + 1, 6, collisionTile2ID);
	}
	
	@Override
	public void render(GameContainer container, StateBasedGame game, Graphics g) throws SlickException {
		
        // The sprite is always drawn at screen pixel 304,128 whatever posX/posY hold; the stopped
        // and moving states of one direction share an animation.
        switch (moveState) {
        case STOP_UP:
        case MOVE_UP:
    		upAnim.draw(304, 128);
    		break;
        case STOP_RIGHT:
        case MOVE_RIGHT:
    		rightAnim.draw(304, 128);
    		break;
        case STOP_DOWN:
        case MOVE_DOWN:
    		downAnim.draw(304, 128);
    		break;
        case STOP_LEFT:
        case MOVE_LEFT:
    		leftAnim.draw(304, 128);
    		break;
		default:
			break;
        }
        
        // The damage effect is drawn here; attack effects are drawn by renderAtk.
        if (dmgAnim.isActive()) {
            dmgAnim.render(container, game, g);
        }
	}
	
	/**
	 * Draws at most one attack effect: the first active one in the order up, right, down, left.
	 */
	public void renderAtk(GameContainer container, StateBasedGame game, Graphics g) throws SlickException {
        if (atkUp.isActive()) {
            atkUp.render(container, game, g);
        } else if (atkRight.isActive()) {
            atkRight.render(container, game, g);
        } else if (atkDown.isActive()) {
            atkDown.render(container, game, g);
        } else if (atkLeft.isActive()) {
            atkLeft.render(container, game, g);
        }
	}
	
	/**
	 * Checks the two cells directly in front of the standing character in layer 6 and matches the
	 * layer-7 tile of the first occupied one against npcTileID. Returns that index, or -1 when
	 * nothing is there, no ID matches or the character is mid-step.
	 */
	private int getTargetNpc() {
		int i = 0;
		int tile = 0;
		// found tells a match at index i apart from the loop running out with i equal to npcNum.
		boolean found = false;
		switch (moveState) {
		case STOP_UP:
			if (map.getTileId(posXi, posYi - 1, 6) == collisionTile2ID) {
				tile = map.getTileId(posXi, posYi - 1, 7);
			} else if (map.getTileId(posXi + 1, posYi - 1, 6) == collisionTile2ID) {
				tile = map.getTileId(posXi + 1, posYi - 1, 7);
			}
			break;
		case STOP_RIGHT:
			if (map.getTileId(posXi + 2, posYi, 6) == collisionTile2ID) {
				tile = map.getTileId(posXi + 2, posYi, 7);
			} else if (map.getTileId(posXi + 2, posYi + 1, 6) == collisionTile2ID) {
				tile = map.getTileId(posXi + 2, posYi + 1, 7);
			}
			break;
		case STOP_DOWN:
			if (map.getTileId(posXi, posYi + 2, 6) == collisionTile2ID) {
				tile = map.getTileId(posXi, posYi + 2, 7);
			} else if (map.getTileId(posXi + 1, posYi + 2, 6) == collisionTile2ID) {
				tile = map.getTileId(posXi + 1, posYi + 2, 7);
			}
			break;
		case STOP_LEFT:
			if (map.getTileId(posXi - 1, posYi, 6) == collisionTile2ID) {
				tile = map.getTileId(posXi - 1, posYi, 7);
			} else if (map.getTileId(posXi - 1, posYi + 1, 6) == collisionTile2ID) {
				tile = map.getTileId(posXi - 1, posYi + 1, 7);
			}
			break;
		default:
			break;
		}
		if (tile != 0) {
			for (i = 0; i < npcNum; i++) {
				if (tile == npcTileID[i]) {
					found = true;
					break;
	        	}
	        }
		}
		return (found ? i :-1);
	}
	
	/**
	 * movable stays false until update applies the queued state, which waits while a step is
	 * running.
	 */
	public void setState(MoveState moveState) {
		setStateTo = moveState;
		setState = true;
		// new state is applied in update()
		movable = false;
	}
	
	public MoveState getMoveState() {
		return moveState;
	}
	
	@Override
	public boolean takeDamage(int dmg) {
		hp -= dmg;
		dmgAnim.play();
        if (!dmgSound.playing()) {
            dmgSound.play();
        }
        return true;
	}

	/**
	 * Order matters: updateIdle treats every constant after STOP_LEFT as a moving state.
	 */
	public static enum MoveState {
		STOP_UP,
		STOP_RIGHT,
		STOP_DOWN,
		STOP_LEFT,
		MOVE_UP,
		MOVE_RIGHT,
		MOVE_DOWN,
		MOVE_LEFT
	}
}
