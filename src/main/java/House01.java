/*
 * Runs the house interior as a game state with no NPCs and a single story step. update advances
 * the fade-in and moves the player. When the player reaches row 28, it sends the player back to
 * the City stored at Core.baseGameState[4]. render uses the same camera and row-ordered creature
 * drawing as Grotto.
 */
import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.state.BasicGameState;
import org.newdawn.slick.state.StateBasedGame;
import org.newdawn.slick.tiled.TiledMap;

public class House01 extends BasicGameState {

	public TiledMap	map;
	public Npc[] npc;
	public int npcNum;
	
	public enum	State {
		CH1_001
	}
	
	private State state;

	@Override
	public void init(GameContainer container, StateBasedGame game)
			throws SlickException {

		state = State.CH1_001;

		map = new TiledMap (Core.resDir + "house.tmx", Core.resDir + "tiles");

		// With npcNum at 0 the npc array is never assigned, and every loop over it runs zero
		// times, so it is never read.
		npcNum = 0;
	}

	@Override
	public void update(GameContainer container, StateBasedGame game, int delta)
			throws SlickException {

        if (Core.transitionIn.isActive())
            Core.transitionIn.update(container, game, delta);

        // Row 28 is the door; unlike Grotto, leaving here depends on no story step or movement
        // direction.
        if (Core.mainChar.posYi == 28) {

        	/* back to the city */
        	Core.curState = 4;
        	// Clears the 2x2 block on layer 6 under the character, so it is empty when the house
        	// is entered again.
        	map.setTileId(Core.mainChar.posXi,     Core.mainChar.posYi,     6, Core.mainChar.blankTileID);
	        map.setTileId(Core.mainChar.posXi,     Core.mainChar.posYi + 1, 6, Core.mainChar.blankTileID);
    	    map.setTileId(Core.mainChar.posXi + 1, Core.mainChar.posYi,     6, Core.mainChar.blankTileID);
	        map.setTileId(Core.mainChar.posXi + 1, Core.mainChar.posYi + 1, 6, Core.mainChar.blankTileID);

    	    // Places the player at (93, 78) in the city, facing down, with the city's map and NPCs
    	    // as its collision data.
    	    Core.mainChar.setPosition(93, 78);
	        Core.mainChar.setState(Character.MoveState.MOVE_DOWN);
    	    Core.mainChar.setCollisionMap(((City)Core.baseGameState[Core.curState]).map);
    	    Core.mainChar.setNpc(((City)Core.baseGameState[Core.curState]).npc, ((City)Core.baseGameState[Core.curState]).npcNum);

            Core.transitionOut.play();
            game.enterState(Core.curState);
    	}

		switch (state) {
			case CH1_001:

				// The player moves only in CH1_001, which is the only state this house has.
				Core.mainChar.update(container, game, delta);

				break;
			default:
				break;
		}
	}

	@Override
	public void render(GameContainer container, StateBasedGame game, Graphics g)
			throws SlickException {

		g.scale	(Window.scaleX, Window.scaleY);

		switch	(state) {
			case CH1_001:
			{
				// Same camera as Grotto: the player's tile sits 20 columns and 12 rows into a
				// 42x26 tile window.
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

				if (Core.dialog.active())
					Core.dialog.render(g);

			}
			break;
			default:
				break;
		}

        // Attacks and the fade-in are drawn after the story switch, so the fade covers the whole
        // scene here.
        Core.mainChar.renderAtk	(container, game, g);

        if (Core.transitionIn.isActive()) 
            Core.transitionIn.render(container, game, g);

	}

	private	void renderCreatures (GameContainer container, StateBasedGame game, Graphics g) throws SlickException {

		int[] aux	=	new	int[npcNum];
		int	 max	=	0;
		for (int i =	Core.mainChar.posYi -	13;	i < Core.mainChar.posYi + 15;	i++) {

			max	=	0;
			for (int j = 0;	j < npcNum;	j++) {
				if (npc	[j].posYi == i) {
					aux[max++] = j;
				}
			}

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

			if (Core.mainChar.posYi == i) {
				Core.mainChar.render(container, game, g);
			}
		}

	}

	public void	setState (State	state) {
		this.state = state;
	}

	@Override
	public int getID() {
		// This state's id; other states enter the house with 5.
		return 5;
	}

}
