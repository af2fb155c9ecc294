/*
 * Runs the house scene as a game state: a tiled map plus a story state machine that update steps
 * each frame and render draws. init loads the map, places the shared main character and four NPCs,
 * and opens the first dialog, which it also stores in Core.dialog. Each update keeps the city
 * music playing, advances the fade-in, updates nearby NPCs and then runs the current story step. A
 * step advances when a chosen NPC's dialog closes, and some steps also rewrite the city and school
 * states held in Core.baseGameState. Most steps call moveToCity, which hands the character over to
 * state 4 once it reaches row 39.
 */
import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.state.BasicGameState;
import org.newdawn.slick.state.StateBasedGame;
import org.newdawn.slick.tiled.TiledMap;

public class JavasHouse extends BasicGameState{

	/**
	 * Story steps: update moves PROLOGUE to CH1_001 to CH1_002, CH1_003 to CH1_004, and CH1_005 to
	 * CH2_001; the other steps are entered only through setState.
	 */
	public enum State {
		PROLOGUE, 
		CH1_001,
		CH1_002,
		CH1_003,
		CH1_004,
		CH1_005,
		CH2_001
	}
	private State state;
	
	public TiledMap map;
	public Npc[] npc;
	public int npcNum;
	
	private DialogBox db;
	/**
	 * True while the watched NPC's dialog is open, so the first frame after it closes triggers
	 * that step's transition exactly once.
	 */
	private boolean next;
	private boolean exitWarned;
	
	@Override
	public void init(GameContainer container, StateBasedGame game)throws SlickException {
		// Set Initial Prologue State
		this.state = State.PROLOGUE;
		
		// Initialize map
		map = new TiledMap(Core.resDir + "house_java.tmx", Core.resDir + "tiles");
		
		// Initialize Character
		Core.mainChar = new Character(container,23,17);
		Core.mainChar.setCollisionMap(map);
		
		// Initialize Creatures
		npcNum = 4;
		// Only indices 0 to 3 are filled; npcNum bounds every loop, so the empty slots are never
		// read.
		npc = new Npc[25];
		npc[0] = new Npc ("blank_npc.png",
								"diag_item_01",
								9,
								11,
								0,
								false,
								map);
		
		npc[1] = new Npc ("blank_npc.png",
								"diag_cap1_cama_01",
								26,
								13,
								1,
								false,
								map);
		
		npc[2] = new Npc ("blank_npc.png",
								"diag_item_02",
								24,
								38,
								2,
								false,
								map);
		npc[3] = new Npc ("mae.png",
								"diag_cap1_mae_01",
								10,
								30,
								3,
								true,
								map);
		// Runs after the array is filled; the count limits the character to the four NPCs.
		Core.mainChar.setNpc(npc,npcNum);
		
		// Set Game Dialog
		db = new DialogBox(container,"diag_prologue");
		// render draws Core.dialog, not db.
		Core.dialog = db;
		
		next = false;
		exitWarned = false;
	}

	@Override
	public void update(GameContainer container, StateBasedGame game, int delta)throws SlickException {
		// Restarts the theme silent and fades it to full volume over 5000 ms.
		if (!Core.cityTheme.playing()) {
			Core.cityTheme.setVolume(0.0f);
			Core.cityTheme.fade(5000, 1.0f, false);
			Core.cityTheme.loop();
		}
		
		// Update Transition Fade In
		if (Core.transitionIn.isActive()) {
			Core.transitionIn.update(container, game, delta);
		}
		
		// Update creatures
		updateNpc(container,game,delta);
		
		switch (state) {
		case PROLOGUE:
			// Move Character if next level is active
			moveToCity(game);
			
			db.update(container, game, delta);
			// When the prologue dialog closes, play starts in CH1_001 with a fade-in.
			if (db.active() == false) {
				setState(State.CH1_001);
				Core.transitionIn.play();
			}
			break;
		case CH1_001:
			// Move and check position.
			Core.mainChar.update(container, game, delta);
			
			// exitWarned latches the row-39 trigger so the dialog is created once per arrival.
			// Moving above row 39 clears it so it can fire again.
			if (Core.mainChar.posYi == 39 && exitWarned == false) {
				exitWarned = true;
				db = new DialogBox(container,"diag_cap1_java_01");
				Core.mainChar.setState(Character.MoveState.MOVE_UP);
			}
			else if (Core.mainChar.posYi < 39)
				exitWarned = false;
			
			// Example: the dialog is open on frames 1 to 10, so next is true; on frame 11 it is
			// closed, so the step moves to CH1_002 and the NPC gets its next dialog file.
			if (npc[3].dialogActive())
				next = true;
			else if (next) {
				next = false;
				setState(State.CH1_002);
				npc[3].setDialogFile("diag_cap1_mae_02");
			}
			
			// The warning dialog is only advanced while it is open.
			if (db.active())
				db.update(container, game, delta);
			break;
		case CH1_002:
			// Move Character if next level is active
			moveToCity(game);
			
			Core.mainChar.update(container, game, delta);
			break;
		case CH1_003:
			// Move Character if next level is active
			moveToCity(game);
			
			// Move and check position.
			Core.mainChar.update(container, game, delta);
			
			// Same close-then-advance pattern; it also raises the city's count to 13 and fills its
			// slots 11 and 12 with monsters before changing the city's step.
			if (npc[3].dialogActive())
				next = true;
			else if (next) {
				next = false;
				setState(State.CH1_004);
				npc[3].setDialogFile("diag_cap1_mae_04");
				((City)Core.baseGameState[4]).npcNum = 13;
				((City)Core.baseGameState[4]).npc[11] = new Monster("mae.png",
																	null,
																	67,
																	50,
																	11,
																	5,
																	150,
																	true,
																	((City)Core.baseGameState[4]).map);
				((City)Core.baseGameState[4]).npc[12] = new Monster("mae.png",
																	null,
																	73,
																	54,
																	12,
																	5,
																	150,
																	true,
																	((City)Core.baseGameState[4]).map);
				((City)Core.baseGameState[4]).setState(City.State.CH1_002);
			}
			break;
		case CH1_004:
			// Move Character if next level is active
			moveToCity(game);
			
			Core.mainChar.update(container, game, delta);
			break;
		case CH1_005:
			// Move Character if next level is active
			moveToCity(game);
			
			Core.mainChar.update(container, game, delta);
			
			// While this dialog is open the screen fades to black, and the play call is guarded so
			// the fade is not restarted every frame.
			if (npc[1].dialogActive()) {
				next = true;
				// Fade to black
				if (Core.transitionBlack.isActive() == false)
					Core.transitionBlack.play();
			}
			else if (next) {
				next = false;
				setState(State.CH2_001);
				npc[1].setDialogFile("diag_cap1_cama_01");
				// Copies the tile at (0,1) of layer 5 over the 2-by-4 block at columns 26 to 27,
				// rows 12 to 15 of layer 2, which covers npc[1] at (26,13).
				map.setTileId(26, 12, 2, map.getTileId(0, 1, 5));
				map.setTileId(27, 12, 2, map.getTileId(0, 1, 5));
				map.setTileId(26, 13, 2, map.getTileId(0, 1, 5));
				map.setTileId(27, 13, 2, map.getTileId(0, 1, 5));
				map.setTileId(26, 14, 2, map.getTileId(0, 1, 5));
				map.setTileId(27, 14, 2, map.getTileId(0, 1, 5));
				map.setTileId(26, 15, 2, map.getTileId(0, 1, 5));
				map.setTileId(27, 15, 2, map.getTileId(0, 1, 5));
				// Next the city's count drops back to 11, leaving out the two monsters added in
				// CH1_003, and school NPCs 4 and 5 are deleted and replaced before the school
				// changes step.
				if (Core.transitionIn.isActive() == false)
					Core.transitionIn.play();
				
				((City)Core.baseGameState[4]).npcNum = 11;
				npc[3].setDialogFile("diag_cap2_mae_01");
				((City)Core.baseGameState[4]).setState(City.State.CH2_001);
				((School)Core.baseGameState[6]).npc[4].delete();
				((School)Core.baseGameState[6]).npc[5].delete();
				((School)Core.baseGameState[6]).npc[4] = new Npc("mae.png",
																	"diag_cap2_prof_01",
																	25,
																	12,
																	4,
																	false,
																	((School)Core.baseGameState[6]).map);
				((School)Core.baseGameState[6]).npc[5] = new Npc("main_char.png",
																	"diag_cap2_prof_01",
																	28,
																	12,
																	5,
																	false,
																	((School)Core.baseGameState[6]).map);
				((School)Core.baseGameState[6]).setState(School.State.CH2_001);
			}
			
			break;
		case CH2_001:
			// Move Character if next level is active
			moveToCity(game);
			
			Core.mainChar.update(container, game, delta);
			break;
		}
		
		
	}

	/**
	 * Leaves for the city, state 4, when the character reaches row 39.
	 */
	private void moveToCity(StateBasedGame game) {
		// Clears the character's 2-by-2 tiles on layer 6, places it at (68,70) facing down, and
		// swaps in the city's collision map and NPC list. setNpc reads the city's npcNum as it is
		// at this moment.
		if (Core.mainChar.posYi == 39) {
			Core.curState = 4;
			map.setTileId(Core.mainChar.posXi, Core.mainChar.posYi, 6, Core.mainChar.blankTileID);
			map.setTileId(Core.mainChar.posXi, Core.mainChar.posYi+1, 6, Core.mainChar.blankTileID);
			map.setTileId(Core.mainChar.posXi+1, Core.mainChar.posYi, 6, Core.mainChar.blankTileID);
			map.setTileId(Core.mainChar.posXi+1, Core.mainChar.posYi+1, 6, Core.mainChar.blankTileID);
			Core.mainChar.setPosition(68,70);
			Core.mainChar.setState(Character.MoveState.MOVE_DOWN);
			Core.mainChar.setCollisionMap(((City)Core.baseGameState[Core.curState]).map);
			Core.mainChar.setNpc(((City)Core.baseGameState[Core.curState]).npc,((City)Core.baseGameState[Core.curState]).npcNum);

			Core.transitionOut.play();
			game.enterState(Core.curState);
		}
	}
	
	@Override
	public void render(GameContainer container, StateBasedGame game, Graphics g)throws SlickException {
		// Scale using Window values
		g.scale(Window.scaleX, Window.scaleY);
		
		switch (state) {
		case PROLOGUE:
			if (Core.dialog.active()) {
				Core.dialog.render(g);
			}
			break;
		case CH1_001: case CH1_002: case CH1_003: case CH1_004: case CH2_001:
			// Camera offset in 16-pixel tiles. Example: posX 23.5 and posXi 23 give -376 + 304 +
			// 48 = -24, so drawing starts at tile column 3, shifted 24 pixels left. This is how
			// the fractional position scrolls smoothly.
			int posx = (int)(-16*Core.mainChar.posX) + 304 + (Core.mainChar.posXi-20)*16;
			int posy = (int)(-16*Core.mainChar.posY) + 160 + (Core.mainChar.posYi-12)*16;
			int x = Core.mainChar.posXi-20;
			int y = Core.mainChar.posYi-12;
			
			// Layers 0 to 3 go under the creatures and layer 4 over them, so it can cover sprites.
			map.render(posx,posy,x,y,42,26,0,false);
			map.render(posx,posy,x,y,42,26,1,false);
			map.render(posx,posy,x,y,42,26,2,false);
			map.render(posx,posy,x,y,42,26,3,false);
			renderCreatures(container,game,g);
			map.render(posx,posy,x,y,42,26,4,false);
			
			if (Core.dialog.active()) {
				Core.dialog.render(g);
			}
			break;
		// Same drawing as the case above, with the black fade placed over the map but under the
		// dialog.
		case CH1_005:
			posx = (int)(-16*Core.mainChar.posX) + 304 + (Core.mainChar.posXi-20)*16;
			posy = (int)(-16*Core.mainChar.posY) + 160 + (Core.mainChar.posYi-12)*16;
			x = Core.mainChar.posXi-20;
			y = Core.mainChar.posYi-12;
			
			map.render(posx,posy,x,y,42,26,0,false);
			map.render(posx,posy,x,y,42,26,1,false);
			map.render(posx,posy,x,y,42,26,2,false);
			map.render(posx,posy,x,y,42,26,3,false);
			renderCreatures(container,game,g);
			map.render(posx,posy,x,y,42,26,4,false);
			
			if (Core.transitionBlack.isActive()) {
				Core.transitionBlack.render(container, game, g);
			}
			
			if (Core.dialog.active()) {
				Core.dialog.render(g);
			}
			break;
		}
		
		// Transitions
		if (Core.transitionIn.isActive()) {
			Core.transitionIn.render(container, game, g);
		}
		
		Core.mainChar.renderAtk(container, game, g);
	}

	@Override
	public int getID() {
		// moveToCity enters state 4.
		return 3;
	}
	
	public void setState(State state) {
		this.state = state;
	}

	private void updateNpc(GameContainer container, StateBasedGame game,
			int delta) {
		// Only NPCs within 22 columns and 14 rows of the character are updated.
		for (int i=0;i<npcNum;i++)
			if (Math.abs(Core.mainChar.posX-npc[i].posX) < 22 && Math.abs(Core.mainChar.posY-npc[i].posY) < 14)
				npc[i].update(container, game, delta);
	}
	
	/**
	 * Draws one row at a time from posYi-13 through posYi+14, so lower rows overlap higher ones.
	 * In each row, dead creatures come first, then living ones, then the character.
	 */
	private void renderCreatures(GameContainer container, StateBasedGame game, Graphics g)throws SlickException {
		int[] aux = new int[npcNum];
		int max = 0;
		for (int i=Core.mainChar.posYi-13;i<Core.mainChar.posYi+15;i++) {
			// aux is reused for every row; max counts how many NPCs stand on the current row.
			max = 0;
			for (int j=0;j<npcNum;j++) {
				if (npc[j].posYi == i)
					aux[max++] = j;
			}
			
			// Render dead creatures first
			for (int j=0;j<max;j++) {
				if (npc[aux[j]].isDead())
					npc[aux[j]].render(container, game, g);
			}
			// Render living creatures
			for (int j=0;j<max;j++) {
				if (!npc[aux[j]].isDead())
					npc[aux[j]].render(container, game, g);
			}
			
			if (Core.mainChar.posYi == i)
				Core.mainChar.render(container, game, g);
		}
	}
	
}
