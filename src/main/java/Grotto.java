/*
 * Runs a cave scene as a Slick game state. init loads the map and one NPC. update advances the
 * transitions, keeps the music playing, checks for the exit back to the forest, updates NPCs and
 * the player, and then steps a dialog-driven story State machine. render draws the map layers
 * around the player, with creatures drawn in row order. Later story steps edit the Forest held in
 * Core.baseGameState[7], changing its NPCs, tiles and State, so they need that slot to hold a
 * Forest.
 */
import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.state.BasicGameState;
import org.newdawn.slick.state.StateBasedGame;
import org.newdawn.slick.tiled.TiledMap;

public class Grotto extends BasicGameState {

	private DialogBox db;

	public TiledMap map;
	/**
	 * Has 25 slots, but only the first npcNum entries are updated and drawn; init fills only
	 * npc[0].
	 */
	public Npc [] npc;
	public int	npcNum;

	public enum State {
		CH2_000,
		CH2_001,
		CH2_002,
		CH2_003,
		CH3_001
	}
	/**
	 * Current story step. It starts at CH2_000 and moves only forward, through setState calls in
	 * update.
	 */
	private State state;
	/**
	 * Latch set while the current dialog is open. A step advances only when the dialog is found
	 * closed with this still set, so a frame before the dialog opens cannot trigger it.
	 */
	private boolean next;


	@Override
	public void init(GameContainer container, StateBasedGame game) throws SlickException {

		state = State.CH2_000;

		map = new TiledMap (Core.resDir + "grotto.tmx", Core.resDir + "tiles");

		npcNum = 1;
		npc = new Npc [25];
		npc	[0] =	new Npc	("main_char.png", "diag_to_do", 13, 10, 0, false, map);

		// An empty box keeps db non-null, so db.active() can be queried on the first update.
		db = new DialogBox ();

		next = false;
	}

	@Override
	public void update(GameContainer container, StateBasedGame game, int delta) throws SlickException {

        if (Core.transitionIn.isActive())
            Core.transitionIn.update(container, game, delta);

        if (Core.transitionBlack.isActive()) {
            Core.transitionBlack.update(container, game, delta);
        }

        // Whenever the theme is not playing, it restarts at volume 0, fades to full over 5000 ms
        // and loops; it is stopped again on leaving for the forest.
        if (!Core.caveTheme.playing()) {
			Core.caveTheme.setVolume (0);
			Core.caveTheme.fade (5000, 1.0f, false);
			Core.caveTheme.loop();
		}

        // Row 25 is the exit, but it is ignored during CH2_003 and while the player is moving up,
        // which is the direction CH2_003 forces on that row.
        if (Core.mainChar.posYi == 25 &&
			state.compareTo(State.CH2_003) != 0 &&
			Core.mainChar.getMoveState() != Character.MoveState.MOVE_UP) {

        	/* back to the forest */
        	Core.curState = 7;
        	// Writes blankTileID into layer 6 over the 2x2 block the character covers, so that
        	// block is cleared when this map is entered again.
        	map.setTileId(Core.mainChar.posXi,     Core.mainChar.posYi,     6, Core.mainChar.blankTileID);
	        map.setTileId(Core.mainChar.posXi,     Core.mainChar.posYi + 1, 6, Core.mainChar.blankTileID);
    	    map.setTileId(Core.mainChar.posXi + 1, Core.mainChar.posYi,     6, Core.mainChar.blankTileID);
	        map.setTileId(Core.mainChar.posXi + 1, Core.mainChar.posYi + 1, 6, Core.mainChar.blankTileID);

    	    // Places the player at (29, 118) in the forest and hands it the forest's map and NPC
    	    // list before entering that state, so collisions there use the forest data.
    	    Core.mainChar.setPosition(29, 118);
	        Core.mainChar.setState(Character.MoveState.MOVE_DOWN);
    	    Core.mainChar.setCollisionMap(((Forest)Core.baseGameState[Core.curState]).map);
			Core.mainChar.setNpc(((Forest)Core.baseGameState[Core.curState]).npc, ((Forest)Core.baseGameState[Core.curState]).npcNum);
            Core.transitionOut.play();
            
            Core.caveTheme.stop();
            game.enterState(Core.curState);
    	}

		// NPCs update before the player and the dialog, and all three update before the story
		// switch, so a step sees this frame's dialog state.
		updateNpc(container, game, delta);

        Core.mainChar.update(container, game, delta);

		if (db.active())
			db.update(container, game, delta);

		switch	(state) {
			case CH2_000:
				/* active no movable character*/
				Core.mainChar.setMovable(false);

				// Opens the first dialog once the fade-in has finished; on the next frame the box
				// is active and the step moves to CH2_001.
				if (!Core.transitionIn.isActive() && !db.active()) {
					db = new DialogBox (container, "diag_to_do");
				} else {
					if (db.active())
						setState(State.CH2_001);
				}
				break;
			case CH2_001:
				if (db.active()) {
					next = true;
				} else {
					if (next) {
						next = false;
						setState(State.CH2_002);

						/* dialog box to_do*/
						db = new DialogBox (container, "diag_to_do");

						// Along with the black fade, rewrites the forest. Only its first two NPCs
						// stay active, slots 2 to 9 are deleted, and the exit tiles on layer 3
						// (40-41 by 105-106 and 36-37 by 104-106) take the tile id found at (0, 1)
						// on layer 5. The forest then moves to CH3_001.
						Core.transitionBlack.play();

                        /* grotto exits - forest	*/
						((Forest)Core.baseGameState[7]).npcNum = 2;

						/* all spawns disabled */
						for	(int i = 2; i < 10; i++)
							((Forest)Core.baseGameState[7]).npc[i].delete();

						/* cut the cave exit tiles in the forest */
						((Forest)Core.baseGameState[7]).map.setTileId (40, 105, 3, ((Forest)Core.baseGameState[7]).map.getTileId (0, 1, 5));
                        ((Forest)Core.baseGameState[7]).map.setTileId (41, 105, 3, ((Forest)Core.baseGameState[7]).map.getTileId (0, 1, 5));
						((Forest)Core.baseGameState[7]).map.setTileId (40, 106, 3, ((Forest)Core.baseGameState[7]).map.getTileId (0, 1, 5));
						((Forest)Core.baseGameState[7]).map.setTileId (41, 106, 3, ((Forest)Core.baseGameState[7]).map.getTileId (0, 1, 5));

						((Forest)Core.baseGameState[7]).map.setTileId (36, 104, 3, ((Forest)Core.baseGameState[7]).map.getTileId (0, 1, 5));
						((Forest)Core.baseGameState[7]).map.setTileId (37, 104, 3, ((Forest)Core.baseGameState[7]).map.getTileId (0, 1, 5));
						((Forest)Core.baseGameState[7]).map.setTileId (36, 105, 3, ((Forest)Core.baseGameState[7]).map.getTileId (0, 1, 5));
						((Forest)Core.baseGameState[7]).map.setTileId (37, 105, 3, ((Forest)Core.baseGameState[7]).map.getTileId (0, 1, 5));
						((Forest)Core.baseGameState[7]).map.setTileId (36, 106, 3, ((Forest)Core.baseGameState[7]).map.getTileId (0, 1, 5));
						((Forest)Core.baseGameState[7]).map.setTileId (37, 106, 3, ((Forest)Core.baseGameState[7]).map.getTileId (0, 1, 5));
						((Forest)Core.baseGameState[7]).setState(Forest.State.CH3_001);
					}
				}
				break;
			case CH2_002:
				if (db.active()) {
					next = true;
				} else {
					// When the second dialog closes, forest slots 2 to 14 are filled with Monsters
					// at fixed tiles and npcNum becomes 15. The forest then runs 13 monsters after
					// its first two NPCs, and transitionIn fades the screen back in.
					if (next) {
						next = false;
						setState (State.CH2_003);

						/* forest - here comes the trap! */
						((Forest)Core.baseGameState[7]).npcNum = 15;
						((Forest)Core.baseGameState[7]).npc	[2] =	new Monster ("mae.png", null, 60,  93, 2,  5, 150, true, ((Forest)Core.baseGameState[7]).map);
						((Forest)Core.baseGameState[7]).npc	[3] =	new Monster ("mae.png", null, 84,  85, 3,  5, 150, true, ((Forest)Core.baseGameState[7]).map);
						((Forest)Core.baseGameState[7]).npc	[4] =	new Monster ("mae.png", null, 114, 79, 4,  5, 150, true, ((Forest)Core.baseGameState[7]).map);
						((Forest)Core.baseGameState[7]).npc	[5] =	new Monster ("mae.png", null, 114, 57, 5,  5, 150, true, ((Forest)Core.baseGameState[7]).map);
						((Forest)Core.baseGameState[7]).npc	[6] =	new Monster ("mae.png", null,  87, 52, 6,  5, 150, true, ((Forest)Core.baseGameState[7]).map);
						((Forest)Core.baseGameState[7]).npc	[7] =	new Monster ("mae.png", null,  73, 71, 7,  5, 150, true, ((Forest)Core.baseGameState[7]).map);
						((Forest)Core.baseGameState[7]).npc	[8] =	new Monster ("mae.png", null,  54, 77, 8,  5, 150, true, ((Forest)Core.baseGameState[7]).map);
						((Forest)Core.baseGameState[7]).npc	[9] =	new Monster ("mae.png", null,  31, 76, 9,  5, 150, true, ((Forest)Core.baseGameState[7]).map);
						((Forest)Core.baseGameState[7]).npc	[10] = new Monster ("mae.png", null,  58, 59, 10, 5, 150, true, ((Forest)Core.baseGameState[7]).map);
						((Forest)Core.baseGameState[7]).npc	[11] = new Monster ("mae.png", null,  45, 40, 11, 5, 150, true, ((Forest)Core.baseGameState[7]).map);
						((Forest)Core.baseGameState[7]).npc	[12] = new Monster ("mae.png", null,  55, 29, 12, 5, 150, true, ((Forest)Core.baseGameState[7]).map);
						((Forest)Core.baseGameState[7]).npc	[13] = new Monster ("mae.png", null,  70, 29, 13, 5, 150, true, ((Forest)Core.baseGameState[7]).map);
						((Forest)Core.baseGameState[7]).npc	[14] = new Monster ("mae.png", null, 109, 39, 14, 5, 150, true, ((Forest)Core.baseGameState[7]).map);

						/* let the field to shine again! */
						Core.transitionIn.play();
					}
				}
				break;
			case CH2_003:
				// Reaching row 25 in this step turns the player upward and opens a dialog instead
				// of leaving.
				if (Core.mainChar.posYi == 25) {
					Core.mainChar.setState(Character.MoveState.MOVE_UP);
					db = new DialogBox (container, "diag_cap2_java_01");
				}

				// The step ends once npc[0]'s own dialog has been seen open and then closed. Its
				// dialog file is then cleared.
				if (npc	[0].dialogActive()) {
					next = true;
				} else {
					if (next) {
						next = false;
						
						setState (State.CH3_001);
						npc	[0].setDialogFile(null);
					}
				}
				break;
			default:
				break;
		}

	}

	@Override
	public void render(GameContainer container, StateBasedGame game, Graphics g) throws SlickException {

		// All drawing below is scaled by the window factors, so positions are in unscaled 16-pixel
		// tile units.
		g.scale	(Window.scaleX, Window.scaleY);

		switch	(state) {
			case CH2_003:
			case CH2_000:
			case CH2_001:
			case CH3_001:
			{
				// The camera places the player's tile 20 columns and 12 rows into a 42x26 tile
				// view, shifted by the sub-tile fraction. For posX 30.5 and posXi 30: -488 + 304 +
				// 160 = -24 pixels, and drawing starts at tile column 10.
				int posx =	(int) (-16 * Core.mainChar.posX) + 304 + (Core.mainChar.posXi -  20) * 16;
				int posy =	(int) (-16 * Core.mainChar.posY) + 160 + (Core.mainChar.posYi - 12) * 16;
				int x	 =	Core.mainChar.posXi - 20;
				int y	 =	Core.mainChar.posYi - 12;

				// Layers 0 to 3 are drawn under the creatures and layer 4 over them, so layer 4
				// can hide characters.
				map.render (posx, posy, x, y,	42, 26, 0, false);
				map.render (posx, posy, x, y,	42, 26, 1, false);
				map.render (posx, posy, x, y,	42, 26, 2, false);
				map.render (posx, posy, x, y,	42, 26, 3, false);

				renderCreatures (container, game, g);

				map.render (posx, posy, x, y,	42, 26, 4, false);

                if (Core.transitionIn.isActive()) 
                    Core.transitionIn.render(container, game, g);
                
				if (Core.transitionBlack.isActive())
					Core.transitionBlack.render(container, game, g);

				if (Core.dialog.active())
					Core.dialog.render(g);

			}
			break;
			// During CH2_002 the map is drawn only while the black transition runs; otherwise only
			// the dialog is drawn.
			case CH2_002:
				if (Core.transitionBlack.isActive()) {
					int posx =	(int) (-16 * Core.mainChar.posX) + 304 + (Core.mainChar.posXi -  20) * 16;
					int posy =	(int) (-16 * Core.mainChar.posY) + 160 + (Core.mainChar.posYi - 12) * 16;
					int x	 =	Core.mainChar.posXi - 20;
					int y	 =	Core.mainChar.posYi - 12;

					map.render (posx, posy, x, y,	42, 26, 0, false);
					map.render (posx, posy, x, y,	42, 26, 1, false);
					map.render (posx, posy, x, y,	42, 26, 2, false);
					map.render (posx, posy, x, y,	42, 26, 3, false);

					renderCreatures (container, game, g);

					map.render (posx, posy, x, y,	42, 26, 4, false);

               	 	if (Core.transitionIn.isActive()) 
                    	Core.transitionIn.render(container, game, g);
					Core.transitionBlack.render(container, game, g);
				}

				if (Core.dialog.active())
					Core.dialog.render(g);

				break;
			default:
				break;
		}

    	// Attack graphics are drawn in every state, after the map and any dialog.
    	Core.mainChar.renderAtk	(container, game, g);

	}

	private	void updateNpc (GameContainer container, StateBasedGame game, int delta) {

		// Only indices below npcNum are touched, so slots past it may be null.
		for (int i = 0; i < npcNum; i++) {
			npc	[i].update(container, game, delta);
		}
	}

	@Override
	public int getID() {
		// This state's id; other states enter the cave with 8.
		return 8;
	}

	private	void renderCreatures (GameContainer container, StateBasedGame game, Graphics g) throws SlickException {

		// aux collects the indices of NPCs on one row; it is sized npcNum because a row can hold
		// at most all of them.
		int[] aux	=	new	int[npcNum];
		int	 max	=	0;
		// Scans rows from 13 above to 14 below the player, top to bottom, so lower creatures are
		// drawn over higher ones.
		for (int i =	Core.mainChar.posYi -	13;	i < Core.mainChar.posYi + 15;	i++) {

			max	=	0;
			for (int j = 0;	j < npcNum;	j++) {
				if (npc	[j].posYi == i) {
					aux[max++] = j;
				}
			}
			// Dead NPCs on a row are drawn before living ones, so living ones are drawn on top.
			for	(int j = 0;	j < max; j++) {
				if (npc[aux[j]].isDead()) {
					npc[aux[j]].render(container, game, g);
				}
			}
			for (int j = 0; j < max; j++)	{
				if (!npc[aux[j]].isDead())	{
					npc[aux[j]].render(container, game, g);
				}
			}
			// The player is drawn after every NPC on its own row.
			if (Core.mainChar.posYi == i) {
				Core.mainChar.render(container, game, g);
			}
		}

	}

	public void	setState (State	state) {
		this.state = state;
	}
}
