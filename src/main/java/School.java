/*
 * Runs the school map as game state 6: it loads the tiled map and six npcs (four blank item spots
 * and two characters), then updates the main character and nearby npcs and steps a small story
 * machine. When the two characters' dialog ends in CH1_001 or CH2_001, the machine moves to the
 * next step and swaps their dialog files. It also changes npcs and states in JavasHouse and City
 * through Core.baseGameState. Walking onto row 18 moves the main character to the City map and
 * enters state 4. Render draws the map layers around the character, with creatures drawn row by
 * row between them.
 */
import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.state.BasicGameState;
import org.newdawn.slick.state.StateBasedGame;
import org.newdawn.slick.tiled.TiledMap;

public class School extends BasicGameState {

	public TiledMap map;
	/**
	 * Has room for 25 entries, but only the first npcNum are updated and drawn.
	 */
	public Npc npc[];
	public int npcNum;
	private State state;
	/**
	 * Set while either character's dialog is open, so the next step runs once the dialog closes.
	 */
	private boolean next;

	public School() {}

	public int getID() { return 6; }

	public void init(GameContainer container, StateBasedGame game) throws SlickException {
		state = State.CH1_001;

		map = new TiledMap(Core.resDir + "school.tmx", Core.resDir + "tiles");

		npcNum = 6;
		npc = new Npc[25];
		// Items
		npc[0] = new Npc("blank_npc.png",
				"diag_item_03",
				28, 9,
				0, false,
				map);
		npc[1] = new Npc("blank_npc.png",
				"diag_item_04",
				30, 9,
				1, false,
				map);
		npc[2] = new Npc("blank_npc.png",
				"diag_item_05",
				27, 4,
				2, false,
				map);
		npc[3] = new Npc("blank_npc.png",
				"diag_item_05",
				29, 4,
				3, false,
				map);
		// Characters
		npc[4] = new Npc("mae.png",
				"diag_cap1_prof_01",
				26, 12,
				4, false,
				map);
		// The two characters face each other: npc 4 looks right, and npc 5, two tiles to its
		// right, looks left.
		npc[4].setMoveState(Npc.MoveState.STOP_RIGHT);
		npc[5] = new Npc("main_char.png",
				"diag_cap1_prof_01",
				28, 12,
				5, false,
				map);
		npc[5].setMoveState(Npc.MoveState.STOP_LEFT);

		next = false;
	}

	public void update(GameContainer container, StateBasedGame game, int delta) throws SlickException {
		if(Core.transitionIn.isActive())
			Core.transitionIn.update(container, game, delta);

		// Row 18 is the exit to City.
		if(Core.mainChar.posYi == 18) {
			Core.curState = 4;

			// The layer 6 tiles under the character's 2x2 footprint are set to blankTileID before
			// it leaves.
			map.setTileId(Core.mainChar.posXi, Core.mainChar.posYi, 6, Core.mainChar.blankTileID);
			map.setTileId(Core.mainChar.posXi, Core.mainChar.posYi+1, 6, Core.mainChar.blankTileID);
			map.setTileId(Core.mainChar.posXi+1, Core.mainChar.posYi, 6, Core.mainChar.blankTileID);
			map.setTileId(Core.mainChar.posXi+1, Core.mainChar.posYi+1, 6, Core.mainChar.blankTileID);

			Core.mainChar.setPosition(58,100);
			Core.mainChar.setState(Character.MoveState.MOVE_DOWN);
			// Core.mainChar is the same object in every state, so its collision map and npc list
			// are switched to City's before entering it.
			Core.mainChar.setCollisionMap(((City)Core.baseGameState[Core.curState]).map);
			Core.mainChar.setNpc(((City)Core.baseGameState[Core.curState]).npc, ((City)Core.baseGameState[Core.curState]).npcNum);

			Core.transitionOut.play();
			game.enterState(Core.curState);
		}

		Core.mainChar.update(container, game, delta);
		updateNpc(container, game, delta);

		// State machine
		switch(state) {
			case CH1_001:
				// While one character talks, the other takes on its move state.
				if(npc[4].dialogActive()) {
					next = true;
					npc[5].setMoveState(npc[4].getMoveState());
				}
				else if(npc[5].dialogActive()) {
					next = true;
					npc[4].setMoveState(npc[5].getMoveState());
				}
				else if(next) {
					// Runs once, on the first frame after the dialog closes.
					next = false;
				
					state = State.CH1_002;

					npc[4].setDialogFile("diag_cap1_prof_02");
					npc[5].setDialogFile("diag_cap1_pref_01");
					npc[4].setOriginalMovable(true);
					npc[5].setOriginalMovable(true);

					((JavasHouse)Core.baseGameState[3]).npc[3].setDialogFile("diag_cap1_mae_03");
					((JavasHouse)Core.baseGameState[3]).setState(JavasHouse.State.CH1_003);
				}
				break;
			// Follows the same pattern as CH1_001, but here JavasHouse's npc 3 is removed and City
			// moves to CH2_002.
			case CH2_001:
				if(npc[4].dialogActive()) {
					next = true;
					npc[5].setMoveState(npc[4].getMoveState());
				}
				else if(npc[5].dialogActive()) {
					next = true;
					npc[4].setMoveState(npc[5].getMoveState());
				}
				else if(next) {
					next = false;
				
					state = State.CH2_002;

					npc[4].setDialogFile("diag_cap2_prof_02");
					npc[5].setDialogFile("diag_cap2_pref_01");
					npc[4].setOriginalMovable(true);
					npc[5].setOriginalMovable(true);

					((JavasHouse)Core.baseGameState[3]).npcNum--;
					((JavasHouse)Core.baseGameState[3]).npc[3].delete();

					((City)Core.baseGameState[4]).setState(City.State.CH2_002);
				}
				break;
			// CH1_002 and CH2_002 have nothing to advance here; setState lets other states move
			// this one on.
			default:
				break;
		}
	}

	public void render(GameContainer container, StateBasedGame game, Graphics g) throws SlickException {
		g.scale(Window.scaleX, Window.scaleY);

		switch(state) {
			case CH1_001:
			case CH1_002:
			case CH2_001:
			case CH2_002:
				// Calculate difference of position in pixels
				int posx = (int)(-16*Core.mainChar.posX) + 304 + (Core.mainChar.posXi-20)*16;
				// The character's tile is drawn at pixel (304, 160). Example: posX 30 gives posx
				// -480 + 304 + 160 = -16, so tile 10 starts at -16 and tile 30 at 304; posX 30.5
				// with posXi 30 gives -24, which scrolls smoothly.
				int posy = (int)(-16*Core.mainChar.posY) + 160 + (Core.mainChar.posYi-12)*16;

				int x = Core.mainChar.posXi - 20;
				int y = Core.mainChar.posYi - 12;
				// Draws 42 by 26 tiles starting 20 left of and 12 above the character; layers 0 to
				// 3 go under the creatures and layer 4 over them.
				map.render(posx, posy, x, y, 42, 26, 0, false);
				map.render(posx, posy, x, y, 42, 26, 1, false);
				map.render(posx, posy, x, y, 42, 26, 2, false);
				map.render(posx, posy, x, y, 42, 26, 3, false);
				renderCreatures(container, game, g);
				map.render(posx, posy, x, y, 42, 26, 4, false);
				if(Core.dialog.active())
					Core.dialog.render(g);

				break;
		}

		Core.mainChar.renderAtk(container, game, g);

		// Drawn last, so the transition covers everything.
		if(Core.transitionIn.isActive())
			Core.transitionIn.render(container, game, g);
	}

	private void renderCreatures(GameContainer container, StateBasedGame game, Graphics g) throws SlickException {
		// Render row by row, grouping the npcs standing on each row
		int[] aux = new int[npcNum];
		int max = 0;
		// Scans rows from 13 above to 14 below the character, top to bottom, so lower rows
		// overdraw upper ones. On each row, dead npcs go under living ones and the main character
		// is drawn on top.
		for(int i=Core.mainChar.posYi-13; i<Core.mainChar.posYi+15; i++) {
			max = 0;
			for(int j=0; j<npcNum; j++) {
				if(npc[j].posYi == i)
					aux[max++] = j;
			}
			// Render dead npcs first
			for(int j=0; j<max; j++)
				if(npc[aux[j]].isDead())
					npc[aux[j]].render(container, game, g);
			// Render alive npcs after
			for(int j=0; j<max; j++)
				if(!npc[aux[j]].isDead())
					npc[aux[j]].render(container, game, g);
			// Render the main character at end
			if(Core.mainChar.posYi == i)
				Core.mainChar.render(container, game, g);
		}
	}

	private void updateNpc(GameContainer container, StateBasedGame game, int delta) {
		// Updates only npcs closer than 22 tiles across and 14 tiles up or down from the
		// character; the others stay frozen.
		for(int i=0; i<this.npcNum; i++) {
			// Update npcs close to the main character
			if(Math.abs(Core.mainChar.posX - npc[i].posX) < 22 &&
				 Math.abs(Core.mainChar.posY - npc[i].posY) < 14)
				npc[i].update(container, game, delta);
		}
	}

	public void setState(State state) { this.state = state; }

	public enum State {
		CH1_001,
		CH1_002,
		CH2_001,
		CH2_002
	};
}
