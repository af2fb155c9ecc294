/*
 * Runs the forest map as game state 7 by loading a Tiled map and ten creatures. Each update
 * handles the exits to the city, grotto and cave, then updates creatures, the main character and
 * any open dialog, and fires story dialogs keyed on the State value. Every exit copies the target
 * state's map and creature list into the main character before entering it, so those states must
 * already exist in Core.baseGameState. Rendering draws map layers 0 to 3, then creatures by row,
 * then layer 4 and the shared dialog.
 */
import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.state.BasicGameState;
import org.newdawn.slick.state.StateBasedGame;
import org.newdawn.slick.tiled.TiledMap;

public class Forest extends BasicGameState
{
	private State state;
	
	// Dialog
	private DialogBox db;
	
	// Tiled map
	public TiledMap map; 

	// NPCs
	public Npc[] npc;
	public int npcNum;
	
	public enum State
	{
		CH2_001,
		CH3_001,
		CH3_002,
		CH3_003,
	}

	@Override
	public void init(GameContainer container, StateBasedGame game) throws SlickException
	{			
		// Initial state
		state = State.CH2_001;
		
		// Tiled map loading
		map = new TiledMap(Core.resDir + "forest.tmx", Core.resDir + "tiles");
		
		// Creature loading
		npcNum = 10;
		// There is room for 25, but only the first npcNum entries are updated and rendered.
		npc = new Npc[25];
		npc[0] = new Npc("main_char.png", "diag_to_do", 32, 111, 0, true, map);
		npc[1] = new Npc("main_char.png", "diag_to_do", 113, 91, 1, true, map);
				
		// Monsters
		npc[2] = new Monster("mae.png", null, 112, 108, 2, 5, 150, true, map);
		npc[3] = new Monster("mae.png", null, 119, 112, 3, 5, 150, true, map);
		npc[4] = new Monster("mae.png", null, 107, 114, 4, 5, 150, true, map);
		npc[5] = new Monster("mae.png", null, 58, 110, 5, 5, 150, true, map);
		npc[6] = new Monster("mae.png", null, 58, 118, 6, 5, 150, true, map);
		npc[7] = new Monster("mae.png", null, 66, 106, 7, 5, 150, true, map);
		npc[8] = new Monster("mae.png", null, 69, 116, 8, 5, 150, true, map);
		
		npc[9] = new Npc("blank_npc.png", "diag_placa_08", 40, 105, 9, false, map);
		
		// Dummy dialog box
		db = new DialogBox();
	}

	@Override
	public void update(GameContainer container, StateBasedGame game, int delta) throws SlickException
	{
		// Update transition
		if (Core.transitionOut.isActive())
			Core.transitionOut.update(container, game, delta);

		// Update ambient sound
		if (!Core.forestTheme.playing())
		{
			// Restarting the theme fades it in from silence over 5000 ms.
			Core.forestTheme.setVolume(0.0f);     
			Core.forestTheme.fade(5000, 1.0f, false);
			Core.forestTheme.loop();
		}	
		
		// Map transitions
		if (Core.mainChar.posXi == 125)
		{
			// Go to the city
			if (this.state == State.CH2_001)
			{
				Core.curState = 4;
				Core.mainChar.setPosition(26, 33);
				Core.mainChar.setState(Character.MoveState.MOVE_RIGHT);
				// The cast assumes Core.baseGameState[4] holds the City; the character's
				// collisions and creature list switch to it before the state change.
				Core.mainChar.setCollisionMap(((City) Core.baseGameState[Core.curState]).map);
				Core.mainChar.setNpc(((City) Core.baseGameState[Core.curState]).npc, 
									 ((City) Core.baseGameState[Core.curState]).npcNum);
				
				Core.transitionOut.play();
				Core.forestTheme.stop();
				game.enterState(Core.curState);
			}
			else
			{
				// In any later story state the east edge is closed: the character is turned back
				// west and a dialog opens.
				Core.mainChar.setState(Character.MoveState.MOVE_LEFT);
				db = new DialogBox(container, "diag_cap3_java_01");
			}
		}
		else if (Core.mainChar.posXi == 29 && Core.mainChar.posYi == 118 && 
				 Core.mainChar.getMoveState() != Character.MoveState.MOVE_DOWN)
		{
			// Standing on tile (29, 118) while not moving down leads to the grotto, state 8,
			// arriving at (19, 25) facing up.
			Core.curState = 8;
			Core.mainChar.setPosition(19, 25);
			Core.mainChar.setState(Character.MoveState.MOVE_UP);
			Core.mainChar.setCollisionMap(((Grotto) Core.baseGameState[Core.curState]).map);
			Core.mainChar.setNpc(((Grotto) Core.baseGameState[Core.curState]).npc,
								 ((Grotto) Core.baseGameState[Core.curState]).npcNum);
			
			Core.transitionIn.play();
			Core.forestTheme.stop();
			game.enterState(Core.curState);
		}
		else if (Core.mainChar.posXi == 115 && Core.mainChar.posYi == 24 &&
				 Core.mainChar.getMoveState() != Character.MoveState.MOVE_DOWN)
		{
			Core.curState = 9;
			Core.mainChar.setPosition(34, 67);
			Core.mainChar.setState(Character.MoveState.MOVE_UP);
			Core.mainChar.setCollisionMap(((Cave) Core.baseGameState[Core.curState]).map);
			Core.mainChar.setNpc(((Cave) Core.baseGameState[Core.curState]).npc,
								 ((Cave) Core.baseGameState[Core.curState]).npcNum);
			
			Core.transitionIn.play();
			Core.forestTheme.stop();
			game.enterState(Core.curState);
		}
		
		//Update creatures
		updateNpc(container, game, delta);
		
		// Update mainChar
		Core.mainChar.update(container, game, delta);
		
		// Update dialog
		if (db.active())
			db.update(container, game, delta);
			
		// Comparing curState with getID keeps a trigger from firing once another state was entered
		// in this update. Each trigger advances the state so it fires once.
		switch (this.state)
		{
			// For example, with posY 55.9 in CH3_001 the first voices dialog opens and the state
			// becomes CH3_002, whose trigger then waits for posY below 33.
			case CH3_001:
				if (Core.mainChar.posY < 56 && Core.curState == getID())
				{
					db = new DialogBox(container, "diag_cap3_vozes_01");
					this.setState(State.CH3_002);
				}
				break;
			case CH3_002:
				if (Core.mainChar.posY < 33 && Core.curState == getID())
				{
					db = new DialogBox(container, "diag_cap3_vozes_02");
					this.setState(State.CH3_003);
				}
				break;
			default:
				break;
		}
	}
	
	@Override
	public void render(GameContainer container, StateBasedGame game, Graphics g) throws SlickException
	{
		g.scale(Window.scaleX, Window.scaleY);

		int posx, posy, x, y;
		
		switch (this.state)
		{
			case CH2_001:
			case CH3_001:			
			case CH3_002:	
			case CH3_003:
				// Render map
				posx = (int)(-16 * Core.mainChar.posX) + 304 + ((Core.mainChar.posXi - 20) * 16);
				posy = (int)(-16 * Core.mainChar.posY) + 160 + ((Core.mainChar.posYi - 12) * 16);
				x = Core.mainChar.posXi - 20;
				y = Core.mainChar.posYi - 12;
				
				// Draws a 42 by 26 tile window, with layers 0 to 3 under the creatures and layer 4
				// over them.
				map.render(posx, posy, x, y, 42, 26, 0, false);
				map.render(posx, posy, x, y, 42, 26, 1, false);
				map.render(posx, posy, x, y, 42, 26, 2, false);
				map.render(posx, posy, x, y, 42, 26, 3, false);
				this.renderCreatures(container, game, g);
				map.render(posx, posy, x, y, 42, 26, 4, false);					
				
				// Render dialog
				if (Core.dialog.active())
					Core.dialog.render(g);
				break;
				
			default:
				break;
		}
		
		// Render main character attack
		Core.mainChar.renderAtk(container, game, g);
		if (Core.transitionOut.isActive())
			Core.transitionOut.render(container, game, g);
	}
	
	private void updateNpc(GameContainer container, StateBasedGame game, int delta)
	{
		for (int i = 0; i < npcNum; ++i)
			npc[i].update(container, game, delta);
	}
	
	private void renderCreatures(GameContainer container, StateBasedGame game, Graphics g) throws SlickException
	{
		// Draws rows from 13 above the character to 14 below, so lower rows overlap higher ones.
		// Within a row, dead creatures go first, then living ones, then the main character. aux
		// collects the creature indexes for each row.
		int[] aux = new int[npcNum];

		for (int i = Core.mainChar.posYi - 13, max; i < Core.mainChar.posYi + 15; ++i)
		{
			max = 0;
			for (int j = 0; j < npcNum; ++j)
				if (npc[j].posYi == i)
					aux[max++] = j;		
			
			for (int j = 0; j < max; ++j)
				if (npc[aux[j]].isDead())
					npc[aux[j]].render(container, game, g);

			for (int j = 0; j < max; ++j)
				if (!npc[aux[j]].isDead())
					npc[aux[j]].render(container, game, g);
			
			if (Core.mainChar.posYi == i)
				Core.mainChar.render(container, game, g);
		}
	}
	
	public void setState(State state)
	{
		this.state = state;
	}
	
	@Override
	public int getID()
	{
		// Core.curState is compared with this value to tell whether the forest is still the
		// current state.
		return 7;
	}

}
