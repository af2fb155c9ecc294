import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.state.BasicGameState;
import org.newdawn.slick.state.StateBasedGame;
import org.newdawn.slick.tiled.TiledMap;

/**
 * The city map state, slot and ID 4. It places signs and walkers, fades in the city music, and
 * moves the main character into a house, the school or the forest when they step on an exit tile.
 */
public class City extends BasicGameState {
	
    	private DialogBox db;
	
    	private State state;
    
	public TiledMap map;
	
	public Npc[] npc;
	public int npcNum;
	
	@Override
	public void init(GameContainer container, StateBasedGame game) throws SlickException
	{		
	    //Inicializa o controle sobre o estado do jogo na fase da cidade
	    state = State.CH1_001;
	    
	    //Carrega o mapa
	    map = new TiledMap(Core.resDir + "city.tmx", Core.resDir + "tiles");

	    //Inicializa as npcs
	    npcNum = 11;
	    // Holds up to 25 entries, but only the first npcNum are updated and drawn, so npcNum must
	    // never exceed the number of filled slots.
	    npc = new Npc[25];
	    
	    npc[0] = new Npc("blank_npc.png", "diag_placa_01", 71, 71, 0, false, map);
	    npc[1] = new Npc("blank_npc.png", "diag_placa_02", 62, 99, 1, false, map);
	    npc[2] = new Npc("blank_npc.png", "diag_placa_03", 87, 98, 2, false, map);
	    npc[3] = new Npc("blank_npc.png", "diag_placa_04", 90, 78, 3, false, map);
	    npc[4] = new Npc("blank_npc.png", "diag_placa_05", 37, 81, 4, false, map);
	    npc[5] = new Npc("blank_npc.png", "diag_placa_06", 120, 101, 5, false, map);
	    npc[6] = new Npc("blank_npc.png", "diag_placa_06", 122, 107, 6, false, map);
	    npc[7] = new Npc("blank_npc.png", "diag_placa_07", 40, 89, 7, false, map);
	    
	    // Entries 8 to 10 are the only ones built with the movable flag set; each gets its own
	    // move and animation timing after construction.
	    npc[8] = new Npc("main_char.png", "diag_to_do", 115, 81, 8, true, map);
	    npc[8].setDeltaMove(2000);
	    npc[9] = new Npc("main_char.png", "diag_to_do", 97, 115, 9, true, map);
	    npc[9].setDeltaMove(2000);
	    npc[10] = new Npc("main_char.png", "diag_to_do", 58, 128, 10, true, map);
	    npc[10].setDeltaMove(0);
	    npc[10].setDeltaAnim(50);
	    
	    //Inicializa os diálogos
	    db = new DialogBox();
	}
 
	@Override
	public void update(GameContainer container, StateBasedGame game, int delta) throws SlickException
	{
	    //Atualiza as transições
	    if(Core.transitionOut.isActive()){
		Core.transitionOut.update(container, game, delta);
	    }
	    
	    //Play da trilha da cidade
	    if(!Core.cityTheme.playing()){
		// Checked every frame: while the track is stopped it restarts from silence and fades to
		// full volume over 5000 ms, so it fades in again whenever it was stopped.
		Core.cityTheme.setVolume(0);
		Core.cityTheme.fade(5000, 1, false);
		Core.cityTheme.loop();
	    }
	    
	    //Atualiza as npcs
	    updateNpc(container, game, delta);
	    
	    //Entra na casa quando a personagem principal pisa no tile da porta
	    if(Core.mainChar.posXi == 68 && Core.mainChar.posYi == 69){
		//Atualiza o estado do jogo
		Core.curState = 3;

		//Recoloca o tile
		map.setTileId(Core.mainChar.posXi, Core.mainChar.posYi, 6, Core.mainChar.blankTileID);
	        // With the line above, this blanks the 2x2 block on layer 6 anchored at the
	        // character's tile. These writes must come before setPosition, which changes the
	        // position they read.
	        map.setTileId(Core.mainChar.posXi, Core.mainChar.posYi+1, 6, Core.mainChar.blankTileID);
	        map.setTileId(Core.mainChar.posXi+1, Core.mainChar.posYi, 6, Core.mainChar.blankTileID);
	        map.setTileId(Core.mainChar.posXi+1, Core.mainChar.posYi+1, 6, Core.mainChar.blankTileID);

		//Ajusta o personagem
		Core.mainChar.setPosition(14, 38);
		// Character, collision map and npc list are set before enterState, so the target state
		// starts with them in place.
		Core.mainChar.setState(Character.MoveState.MOVE_UP);
		// The cast requires slot 3 of baseGameState to hold a JavasHouse.
		Core.mainChar.setCollisionMap(((JavasHouse) Core.baseGameState[Core.curState]).map);
		Core.mainChar.setNpc(((JavasHouse) Core.baseGameState[Core.curState]).npc, ((JavasHouse) Core.baseGameState[Core.curState]).npcNum);
		
		//Chama transição e muda o estado
		Core.transitionIn.play();
		game.enterState(Core.curState);
	    }else if(Core.mainChar.posXi == 93 && Core.mainChar.posYi == 77){
		//Atualiza o estado do jogo
		Core.curState = 5;
		
		//Recoloca o tile
		map.setTileId(Core.mainChar.posXi, Core.mainChar.posYi, 6, Core.mainChar.blankTileID);
	        map.setTileId(Core.mainChar.posXi, Core.mainChar.posYi+1, 6, Core.mainChar.blankTileID);
	        map.setTileId(Core.mainChar.posXi+1, Core.mainChar.posYi, 6, Core.mainChar.blankTileID);
	        map.setTileId(Core.mainChar.posXi+1, Core.mainChar.posYi+1, 6, Core.mainChar.blankTileID);
	        
	        //Ajusta o personagem
		Core.mainChar.setPosition(14, 27);
		Core.mainChar.setState(Character.MoveState.MOVE_UP);
		Core.mainChar.setCollisionMap(((House01) Core.baseGameState[Core.curState]).map);
		Core.mainChar.setNpc(((House01) Core.baseGameState[Core.curState]).npc, ((House01) Core.baseGameState[Core.curState]).npcNum);
		
		//Chama transição e muda o estado
		Core.transitionIn.play();
		game.enterState(Core.curState);
	    }else if(Core.mainChar.posXi == 58 && Core.mainChar.posYi == 99){
		//Atualiza o estado do jogo
		Core.curState = 6;
		
		//Recoloca o tile
		map.setTileId(Core.mainChar.posXi, Core.mainChar.posYi, 6, Core.mainChar.blankTileID);
	        map.setTileId(Core.mainChar.posXi, Core.mainChar.posYi+1, 6, Core.mainChar.blankTileID);
	        map.setTileId(Core.mainChar.posXi+1, Core.mainChar.posYi, 6, Core.mainChar.blankTileID);
	        map.setTileId(Core.mainChar.posXi+1, Core.mainChar.posYi+1, 6, Core.mainChar.blankTileID);
	        
	        //Ajusta o personagem
		Core.mainChar.setPosition(14, 17);
		Core.mainChar.setState(Character.MoveState.MOVE_UP);
		Core.mainChar.setCollisionMap(((School) Core.baseGameState[Core.curState]).map);
		Core.mainChar.setNpc(((School) Core.baseGameState[Core.curState]).npc, ((School) Core.baseGameState[Core.curState]).npcNum);
		
		//Chama transição e muda o estado
		Core.transitionIn.play();
		game.enterState(Core.curState);
	    }else if(Core.mainChar.posXi == 25){
		// Relies on enum declaration order: only states declared after CH2_001 open the forest, so
		// new constants must be placed in story order.
		if(state.compareTo(State.CH2_001) > 0){
		    //Atualiza o estado do jogo
		    Core.curState = 7;

		    //Recoloca o tile
		    map.setTileId(Core.mainChar.posXi, Core.mainChar.posYi, 6, Core.mainChar.blankTileID);
		    map.setTileId(Core.mainChar.posXi, Core.mainChar.posYi+1, 6, Core.mainChar.blankTileID);
		    map.setTileId(Core.mainChar.posXi+1, Core.mainChar.posYi, 6, Core.mainChar.blankTileID);
		    map.setTileId(Core.mainChar.posXi+1, Core.mainChar.posYi+1, 6, Core.mainChar.blankTileID);

		    //Ajusta o personagem
		    Core.mainChar.setPosition(123, 122);
		    Core.mainChar.setState(Character.MoveState.MOVE_LEFT);
		    Core.mainChar.setCollisionMap(((Forest) Core.baseGameState[Core.curState]).map);
		    Core.mainChar.setNpc(((Forest) Core.baseGameState[Core.curState]).npc, ((Forest) Core.baseGameState[Core.curState]).npcNum);

		    //Chama transição e muda o estado
		    Core.transitionOut.play();
		    // Only this exit stops the city music; the update loop fades it back in on return.
		    Core.cityTheme.stop();
		    game.enterState(Core.curState);
		}else{
		    // Until then the character is turned back and a new dialog box replaces db.
		    Core.mainChar.setState(Character.MoveState.MOVE_RIGHT);
		    db = new DialogBox(container, "diag_cap1_java_02");
		}
	    }
	    
	    // db is created in init, so this check never sees null; updating here also covers a dialog
	    // opened above in the same frame.
	    if(db.active())
		db.update(container, game, delta);
	    
	    Core.mainChar.update(container, game, delta);
	    
	    switch(state)
	    {
		// Moves on once npcs 11 and 12 are both dead, updating the house's dialogs and state
		// before this state becomes CH1_003.
		case CH1_002:
		{
		    if(npc[11].isDead() && npc[12].isDead())
		    {
			//Atualiza os diálogos da casa no estado passado
			((JavasHouse) Core.baseGameState[3]).npc[3].setDialogFile("diag_cap1_mae_05");
			((JavasHouse) Core.baseGameState[3]).npc[1].setDialogFile("diag_cap1_cama_02");
			((JavasHouse) Core.baseGameState[3]).setState(JavasHouse.State.CH1_005);
			
			//Atualiza esse estado
			setState(State.CH1_003);
		    }
		}
		break;
	    }
	}
	
	@Override
	public void render(GameContainer container, StateBasedGame game, Graphics g) throws SlickException
	{
	    g.scale(Window.scaleX, Window.scaleY);
	    
	    switch(state)
	    {
		case CH1_001:
		case CH1_002:
		case CH1_003:
		case CH2_001:
		case CH2_002:
		{
		    //Calcula a posição da personagem principal dentro do mapa
		    int posx = (int) (-16.0*Core.mainChar.posX) + 304 + (Core.mainChar.posXi - 20)*16;
		    // With posX = posXi = 50 the x offset is -800 + 304 + 480 = -16; with posX = 50.5 it
		    // is -24, so the fractional part scrolls the map between tiles. The y offset works the
		    // same with 160 and 12.
		    int posy = (int) (-16.0*Core.mainChar.posY) + 160 + (Core.mainChar.posYi - 12)*16;
		    // Drawing starts 20 columns left of and 12 rows above the character and covers 42 by
		    // 26 tiles, matching the offsets above.
		    int x = Core.mainChar.posXi-20;
		    int y = Core.mainChar.posYi-12;

		    //Renderiza o mapa
		    map.render(posx, posy, x, y, 42, 26, 0, false);
		    map.render(posx, posy, x, y, 42, 26, 1, false);
		    map.render(posx, posy, x, y, 42, 26, 2, false);
		    map.render(posx, posy, x, y, 42, 26, 3, false);	
		    
		    //Renderiza as criaturas
		    renderCreatures(container, game, g);
		    
		    // Layer 4 is drawn after the creatures so it covers them; layers 0 to 3 lie below.
		    map.render(posx, posy, x, y, 42, 26, 4, false);
		    
		    //Renderiza o dialogo se estiver ativo
		    if(Core.dialog.active()){
			Core.dialog.render(g);
		    }
		}
		break;
	    }
	    
	    //Renderiza o ataque da personagem principal
	    Core.mainChar.renderAtk(container, game, g);
	    
	    //Renderiza os efeitos das transição
	    if(Core.transitionOut.isActive()){
		Core.transitionOut.render(container, game, g);
	    }
	    
	    // Drawn last so the dialog box sits above the map, creatures and transition.
	    if(db.active())
		db.render(g);
	}
	
	public void setState(State s)
	{
	    state = s;
	}
	
	@Override
	public int getID()
	{
	    return 4;
	}
	
	private void updateNpc(GameContainer container, StateBasedGame game, int delta)
	{
	    // Only indexes below npcNum are touched; each of them must be non-null.
	    for(int i = 0;i<npcNum;i++){
		npc[i].update(container, game, delta);
	    }
	}
	
	/**
	 * Draws row by row so creatures lower on the map overlap those above them.
	 */
	private void renderCreatures(GameContainer container, StateBasedGame game, Graphics g) throws SlickException
	{
	    //Auxiliar para montar as camadas de renderização
	    int aux[] = new int[npcNum];
	    int max = 0;
	    
	    // Covers 28 rows, from 13 above to 14 below the character's row; npcs outside them are not
	    // drawn.
	    for(int i = Core.mainChar.posYi-13;i < Core.mainChar.posYi + 15; i++){
		// aux is reused for each row; max can never exceed npcNum, the array length.
		max = 0;

		//Seleciona os npcs cujo tile Y é igual a i (linha atual do mapa)
		for(int j = 0;j<npcNum;j++){
		    if(npc[j].posYi == i)
			aux[max++] = j;
		}

		//Renderiza primeiro os monstros mortos para ficarem ao fundo
		for(int j = 0;j<max;j++){
		    if(npc[aux[j]].isDead())
			npc[aux[j]].render(container, game, g);
		}

		//Renderiza os monstros vivos
		for(int j = 0;j<max;j++){
		    if(!npc[aux[j]].isDead())
			npc[aux[j]].render(container, game, g);
		}

		//Renderiza a personagem principla
		if(Core.mainChar.posYi == i){
		    // The character comes after the npcs of its own row, so it is drawn over them.
		    Core.mainChar.render(container, game, g);
		}
	    }
	}
	
	/**
	 * Order matters: update compares states with compareTo.
	 */
	public enum State {
	    CH1_001, CH1_002, CH1_003, CH2_001, CH2_002
	}
}
