/*
 * Runs the cave scene as a Slick game state: it loads the tiled map and its creatures once, then
 * each frame fades in the looping cave theme, moves the player to another state at two exit tiles,
 * and updates creatures, player and dialog. Rendering draws map layers 0–3, then creatures sorted
 * by tile row, then layer 4 on top. The public map, npc and npcNum fields are read by other states
 * through Core.baseGameState to give the player this scene's collision map and creature list when
 * entering it.
 */
import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.state.BasicGameState;
import org.newdawn.slick.state.StateBasedGame;
import org.newdawn.slick.tiled.TiledMap;

public class Cave extends BasicGameState {

	/**
	 * Current scene step; the enum has a single value, so the update switch does nothing and
	 * render always takes the same branch.
	 */
	private State state;
	private DialogBox db;
	
	public TiledMap map;

	public Npc[] npc;
	public int npcNum;

	public enum State {
		CH3_001,
		};

	public void init(GameContainer container, StateBasedGame game) throws SlickException {
		// Set state
		state = State.CH3_001;

		// Creates the map
		map = new TiledMap(Core.resDir + "cave.tmx", Core.resDir + "tiles");

		// Creates the NPCs
		npcNum = 11;
		// Only the first npcNum slots are updated, rendered and handed to the player; the fifth
		// constructor argument of each entry equals its slot index.
		npc = new Npc[25];
		
		npc[0] = new Npc("blank_npc.png", "diag_item_06", 38, 64, 0, false, map);
		npc[1] = new Npc("blank_npc.png", "diag_item_06", 30, 64, 1, false, map);
		
		npc[2] = new Monster("mae.png", null, 47, 60, 2, 5, 150, true, map);
		npc[3] = new Monster("mae.png", null, 34, 53, 3, 5, 150, true, map);
		npc[4] = new Monster("mae.png", null, 45, 53, 4, 5, 150, true, map);
		npc[5] = new Monster("mae.png", null, 33, 57, 5, 5, 150, true, map);
		
		npc[6] = new Monster("mae.png", null, 14, 25, 6, 5, 150, true, map);
		npc[7] = new Monster("mae.png", null, 10, 10, 7, 5, 150, true, map);
		npc[8] = new Monster("mae.png", null, 19, 10, 8, 5, 150, true, map);
		npc[9] = new Monster("mae.png", null, 25, 9, 9, 5, 150, true, map);
		npc[10] = new Monster("mae.png", null, 59, 25, 10, 5, 150, true, map);
		
		// Creates the Dialog box
		db = new DialogBox();
	}

	public void update(GameContainer container, StateBasedGame sbg, int delta) throws SlickException {
		// Update the game transition
		if (Core.transitionIn.isActive())
			Core.transitionIn.update(container, sbg, delta);

		// Game theme
		if (!Core.caveTheme.playing()) {
			// Starts silent and fades to full volume over 5000 ms while looping; scene exits are
			// tested only in the else branch, so only on frames where the theme was already
			// playing.
			Core.caveTheme.setVolume(0.0f);
			Core.caveTheme.fade(5000, 1.0f, false);
			Core.caveTheme.loop();
		}

		// Verify if has to change scenes
		else if (Core.mainChar.posYi == 67 && Core.mainChar.getMoveState() != Character.MoveState.MOVE_UP) {
			// The player's collision map and creature list must be switched to the target state's
			// before enterState, or the player would keep colliding with this cave's tiles and
			// creatures.
			Core.curState = 7;
			Core.mainChar.setPosition(115, 24);
			Core.mainChar.setState(Character.MoveState.MOVE_DOWN);
			Core.mainChar.setCollisionMap(((Forest) Core.baseGameState[Core.curState]).map);
			Core.mainChar.setNpc(((Forest) Core.baseGameState[Core.curState]).npc, ((Forest) Core.baseGameState[Core.curState]).npcNum);
			Core.transitionOut.play();
			Core.caveTheme.stop();
			sbg.enterState( Core.curState );
		}
		else if (Core.mainChar.posXi == 61 && Core.mainChar.posYi == 14 && Core.mainChar.getMoveState() != Character.MoveState.MOVE_DOWN) {
			// Arriving in state 10 at row 27 facing MOVE_UP matters because that state's exit
			// fires at row 27 only when not moving up, so the player does not bounce straight
			// back.
			Core.curState = 10;
			Core.mainChar.setPosition(14, 27);
			Core.mainChar.setState(Character.MoveState.MOVE_UP);
			Core.mainChar.setCollisionMap(((CaveBoss) Core.baseGameState[Core.curState]).map);
			Core.mainChar.setNpc(((CaveBoss) Core.baseGameState[Core.curState]).npc, ((CaveBoss) Core.baseGameState[Core.curState]).npcNum);
			sbg.enterState( Core.curState );
		}

		// Update the Non-Players Characters
		updateNpc(container, sbg, delta);

		Core.mainChar.update(container, sbg, delta);

		// Update the Dialog Box (if active)
		if (db.active())
			db.update(container, sbg, delta);

		switch (state) {
		case CH3_001:
			break;
		default:
			break;
		}
	}

	public void render(GameContainer container, StateBasedGame sbg, Graphics g) throws SlickException {
		// Scale the graphics
		g.scale( Window.scaleX, Window.scaleY );
		int posx = 0;
		int posy = 0;
		int x = 0;
		int y = 0;

		switch (state) {
		case CH3_001:
			// The player's tile lands at pixel (304, 160); e.g. posX = posXi = 30 gives -480 + 304
			// + 160 = -16 for map tile 10, and tile 30 sits 20 tiles further at 304; fractional
			// parts of posX/posY shift the map smoothly.
			posx = (int) (-16.0 * Core.mainChar.posX) + 304 + (Core.mainChar.posXi - 20) * 16;
			posy = (int) (-16.0 * Core.mainChar.posY) + 160 + (Core.mainChar.posYi - 12) * 16;
			x = Core.mainChar.posXi - 20;
			y = Core.mainChar.posYi - 12;

			// Background layers
			map.render(posx, posy, x, y, 42, 26, 0, false);
			map.render(posx, posy, x, y, 42, 26, 1, false);
			map.render(posx, posy, x, y, 42, 26, 2, false);
			map.render(posx, posy, x, y, 42, 26, 3, false);

			// Creatures go between background layer 3 and foreground layer 4, so layer 4 tiles
			// cover them.
			renderCreatures(container, sbg, g);

			// Foreground layer
			map.render(posx, posy, x, y, 42, 26, 4, false);

			// Renders the dialog box (if active) 
			if (Core.dialog.active())
				Core.dialog.render(g);
			break;
		default:
			break;
		}

		Core.mainChar.renderAtk(container, sbg, g);

		// Renders the final effect
		if (Core.transitionIn.isActive())
			Core.transitionIn.render(container, sbg, g);		
	}

	// Update the Non-Players Characters
	private void updateNpc(GameContainer container, StateBasedGame sbg, int delta) {
		for (int i = 0; i < npcNum; i++)
			npc[i].update(container, sbg, delta);
	}

	/**
	 * Draws creatures row by row over 28 rows, posYi - 13 to posYi + 14, so lower rows paint over
	 * upper ones; aux collects the indices on the current row and max counts them.
	 */
	private void renderCreatures(GameContainer container, StateBasedGame sbg, Graphics g) throws SlickException {
		int aux[] = new int[npcNum];
		int max = 0;
		for (int i = Core.mainChar.posYi - 13; i < Core.mainChar.posYi + 15; i++) {
			max = 0;
			for (int j = 0; j < npcNum; j++)
				if (npc[j].posYi == i)
					aux[max++] = j;
			// Dead creatures are drawn before living ones on the same row so the living overlap
			// them.
			for (int j = 0; j < max; j++)
				if (npc[aux[j]].isDead())
					npc[aux[j]].render(container, sbg, g);			
			for (int j = 0; j < max; j++)
				if (!npc[aux[j]].isDead())
					npc[aux[j]].render(container, sbg, g);
			// The player is drawn after every creature on its own row, so it appears in front of
			// them.
			if (Core.mainChar.posYi == i)
				Core.mainChar.render(container, sbg, g);
		}
	}

	public void setState(State state) {
		this.state = state;
	}

	public int getID() {
		// The return code in state 10 uses index 9 to reach this state and casts it to Cave.
		return 9;
	}
}
