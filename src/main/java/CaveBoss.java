/*
 * Plays the cave boss scene as a Slick game state: it walks the player up, runs alternating
 * dialogs and attack effects between two scripted figures, turns one of them into a monster to
 * fight, and after it dies brings in a final speaker and switches to state 11 with the credits
 * theme. A State enum and the next flag drive this one step per frame, often waiting a frame for a
 * dialog, animation or sound to finish. Leaving through row 27 returns to state 9, and rendering
 * matches the cave's layered, row-sorted drawing.
 */
import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.Sound;
import org.newdawn.slick.state.BasicGameState;
import org.newdawn.slick.state.StateBasedGame;
import org.newdawn.slick.tiled.TiledMap;

public class CaveBoss extends BasicGameState {

	private State state;
	private DialogBox db;
	
	public TiledMap map;

	public Npc[] npc;
	public int npcNum;
	
	public EffectAnimation danoMae, danoBoss;
	public Sound dmgSound;
	/**
	 * One-frame latch shared by the script steps: set when a wait condition is seen, consumed on a
	 * later frame to advance, and always reset before leaving a step that used it.
	 */
	private boolean next;
	
	public enum State {
		CH3_001,
		CH3_002,
		CH3_003,
		CH3_004,
		CH3_005,
		CH3_006,
		CH3_007,
		CH3_008,
		};

	public void init(GameContainer container, StateBasedGame game) throws SlickException {
		// Set state
		state = State.CH3_001;

		// Creates the map
		map = new TiledMap(Core.resDir + "cave_boss.tmx", Core.resDir + "tiles");

		// Creates the NPCs
		npcNum = 4;
		// Starts with four creatures; step CH3_007 raises npcNum to 5 and fills slot 4.
		npc = new Npc[25];
		
		npc[0] = new Npc("blank_npc.png", "diag_item_06", 11, 7, 0, false, map);
		npc[1] = new Npc("blank_npc.png", "diag_item_06", 17, 7, 1, false, map);
		// Slots 2 and 3 face each other (right and left), which steps CH3_003 and CH3_005 turn to
		// face down.
		npc[2] = new Npc("mae.png", "diag_boss_01", 13, 9, 2, false, map);
		npc[2].setMoveState(Npc.MoveState.STOP_RIGHT);
		npc[3] = new Npc("main_char.png", "diag_boss_01", 15, 9, 3, false, map);
		npc[3].setMoveState(Npc.MoveState.STOP_LEFT);

		// Creates the Dialog box
		db = new DialogBox();
		
		// Attack effect animation
		danoMae = new EffectAnimation("atk_left.png", 288, 68, 32, 32, 100);
		// Effect animations played by steps CH3_002 and CH3_004; dmgSound accompanies each of
		// them.
		danoBoss = new EffectAnimation("atk_right.png", 320, 68, 32, 32, 100);
		next = false;
		dmgSound = new Sound(Core.resDir + "slash.ogg");
	}

	public void update(GameContainer container, StateBasedGame game, int delta) throws SlickException {
		// Update the game transition
		if (Core.transitionIn.isActive())
			Core.transitionIn.update(container, game, delta);

		// Update the attack effect
		if (danoMae.isActive())
			danoMae.update(container, game, delta);		
		if (danoBoss.isActive())
			danoBoss.update(container, game, delta);		
		
		// Game theme
		if (!Core.caveTheme.playing()) {
			Core.caveTheme.setVolume(0.0f);
			Core.caveTheme.fade(5000, 1.0f, false);
			Core.caveTheme.loop();
		}

		// Verify if has to change scenes
		else if (Core.mainChar.posYi == 27 && Core.mainChar.getMoveState() != Character.MoveState.MOVE_UP) {
			// Arrival in state 9 is at (61, 14) facing MOVE_DOWN, which that state's exit at the
			// same tile excludes.
			Core.curState = 9;
			Core.mainChar.setPosition(61, 14);
			Core.mainChar.setState(Character.MoveState.MOVE_DOWN);
			Core.mainChar.setCollisionMap(((Cave) Core.baseGameState[Core.curState]).map);
			Core.mainChar.setNpc(((Cave) Core.baseGameState[Core.curState]).npc, ((Cave) Core.baseGameState[Core.curState]).npcNum);
			Core.transitionIn.play();
			game.enterState( Core.curState );
		}

		// Update the Non-Players Characters
		updateNpc(container, game, delta);

		Core.mainChar.update(container, game, delta);

		// Update the Dialog Box (if active)
		if (db.active())
			db.update(container, game, delta);

		switch (state) {
		case CH3_001:
			// Forces the player upward until row 15; then the first frame opens dialog
			// diag_boss_01, next is set while it stays open, and the frame after it closes moves
			// to CH3_002.
			if (Core.mainChar.posYi > 15)
				Core.mainChar.setState(Character.MoveState.MOVE_UP);
			else {
				if (db.active()) next = true;
				else if (next) {
					next = false;
					setState(State.CH3_002);
				}
				else db = new DialogBox(container, "diag_boss_01");
			}
			break;
		case CH3_002:
			Core.mainChar.setMovable(false);
			// Player movement stays locked from here through CH3_005; effect and sound start only
			// once the dialog is closed.
			if (!db.active()) {
				if (!danoBoss.isActive())
					danoBoss.play();
				if (!dmgSound.playing())
					dmgSound.play();
				setState(State.CH3_003);
			}
			break;
		case CH3_003:
			Core.mainChar.setMovable(false);
			// Waits until both the slash sound and the effect have ended, marks next, and on the
			// following frame advances to the next dialog.
			if (next) {
				next = false;
				
				npc[2].setMoveState(Npc.MoveState.STOP_DOWN);
				setState(State.CH3_004);
				db = new DialogBox(container, "diag_boss_02");
			}
			else if (!dmgSound.playing() && !danoBoss.isActive())
				next = true;
			break;
		case CH3_004:
			Core.mainChar.setMovable(false);
			if (!db.active()) {
				if (!danoMae.isActive())
					danoMae.play();
				if (!dmgSound.playing())
					dmgSound.play();
				setState(State.CH3_005);
			}
			break;
		case CH3_005:
			Core.mainChar.setMovable(false);
			if (next) {
				next = false;
				npc[3].setMoveState(Npc.MoveState.STOP_DOWN);
				// Slot 2 only receives the 10 damage after being made vulnerable.
				npc[2].setVulnerable(true);
				npc[2].takeDamage(10);
				db = new DialogBox(container, "diag_boss_03");
				setState(State.CH3_006);
			}
			else if (!dmgSound.playing() && !danoMae.isActive())
				next = true;
			break;
		case CH3_006:
			if (!db.active()) {
				// Once diag_boss_03 closes, the scripted figure in slot 3 is replaced by a Monster
				// at the same tile (15, 9), which the player must defeat.
				npc[3].delete();
				npc[3] = new Monster("main_char.png", null, 15, 9, 3, 10, 100, true, map);
				setState(State.CH3_007);
			}
			break;
		case CH3_007:
			if (npc[3].isDead()) {
				if (!next) {
					// Runs once thanks to next: the new slot 4 speaker walks up from row 27, and
					// the player's creature list is refreshed so it includes the fifth entry.
					npcNum++;
					npc[4] = new Npc("main_char.png", "diag_boss_04", 14, 27, 4, false, map);
					npc[4].setMoveState(Npc.MoveState.MOVE_UP);
					Core.mainChar.setNpc(npc, npcNum);
					next = true;
				}
				else {
					next = false;
					setState(State.CH3_008);
				}
			}
			break;
		case CH3_008:
			// First waits for slot 4's dialog to open, then for it to close, before stopping the
			// cave theme, fading in the credits theme and entering state 11.
			if (next) {
				if (!npc[4].dialogActive()) {
					next = false;
					Core.curState = 11;
					Core.caveTheme.stop();
					Core.creditsTheme.setVolume(0.0f);
					Core.creditsTheme.fade(5000, 1.0f, false);
					Core.creditsTheme.loop();
					game.enterState( Core.curState );
				}
			}
			else if (npc[4].dialogActive())
				next = true;
			break;
		default:
			break;
		}
	}

	public void render(GameContainer container, StateBasedGame game, Graphics g) throws SlickException {
		// Scale the graphics
		g.scale( Window.scaleX, Window.scaleY );
		int posx = 0;
		int posy = 0;
		int x = 0;
		int y = 0;

		switch (state) {
		case CH3_001:
		case CH3_002:
		case CH3_003:
		case CH3_004:
		case CH3_005:
		case CH3_006:
		case CH3_007:
		case CH3_008:
			// Same camera as the cave: the player's tile is drawn at pixel (304, 160), offset by
			// the fractional part of posX/posY; every script step renders identically.
			posx = (int) (-16.0 * Core.mainChar.posX) + 304 + (Core.mainChar.posXi - 20) * 16;
			posy = (int) (-16.0 * Core.mainChar.posY) + 160 + (Core.mainChar.posYi - 12) * 16;
			x = Core.mainChar.posXi - 20;
			y = Core.mainChar.posYi - 12;

			// Background layers
			map.render(posx, posy, x, y, 42, 26, 0, false);
			map.render(posx, posy, x, y, 42, 26, 1, false);
			map.render(posx, posy, x, y, 42, 26, 2, false);
			map.render(posx, posy, x, y, 42, 26, 3, false);

			renderCreatures(container, game, g);

			// Foreground layer
			map.render(posx, posy, x, y, 42, 26, 4, false);
			
			// Renders the dialog box (if active) 
			if (Core.dialog.active())
				Core.dialog.render(g);
			
			// Renders the attack effect
			if (danoMae.isActive())
				danoMae.render(container, game, g);
			// Attack effects are drawn after the dialog box, so they appear on top of it.
			if (danoBoss.isActive())
				danoBoss.render(container, game, g);		
			break;
		default:
			break;
		}

		Core.mainChar.renderAtk(container, game, g);

		// Renders the final effect
		if (Core.transitionIn.isActive())
			Core.transitionIn.render(container, game, g);		
	}

	// Update the Non-Players Characters
	private void updateNpc(GameContainer container, StateBasedGame game, int delta) {
		for (int i = 0; i < npcNum; i++)
			npc[i].update(container, game, delta);
	}

	private void renderCreatures(GameContainer container, StateBasedGame game, Graphics g) throws SlickException {
		int aux[] = new int[npcNum];
		int max = 0;
		// Row-by-row creature drawing as in the cave: dead first, then living, then the player on
		// its own row.
		for (int i = Core.mainChar.posYi - 13; i < Core.mainChar.posYi + 15; i++) {
			max = 0;
			for (int j = 0; j < npcNum; j++)
				if (npc[j].posYi == i)
					aux[max++] = j;
			for (int j = 0; j < max; j++)
				if (npc[aux[j]].isDead())
					npc[aux[j]].render(container, game, g);			
			for (int j = 0; j < max; j++)
				if (!npc[aux[j]].isDead())
					npc[aux[j]].render(container, game, g);
			if (Core.mainChar.posYi == i)
				Core.mainChar.render(container, game, g);
		}
	}

	public void setState(State state) {
		this.state = state;
	}

	public int getID() {
		// Index 10 is what the cave uses to enter this state and cast it to CaveBoss.
		return 10;
	}
}
