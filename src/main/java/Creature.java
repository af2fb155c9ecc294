import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.state.StateBasedGame;

/**
 * Base for anything with hit points. The defaults are 1 hp, 1 max hp and attack 1, vulnerable and
 * movable.
 */
public abstract class Creature {
    
    //Vida da criatura, determina se ela esta ou não viva
    protected int hp = 1;
    
    //Quantidade maxima de vida que a criatura pode adiquirir
    protected int maxHp = 1;
    
    //Se a criatura está ou não vulneravel
    protected boolean vulnerable = true;
    
    //Ataque da criatura
    protected int atk = 1;
 
    //Se a criatura pode se mover
    protected boolean movable = true;
 
    /**
     * @return Pontos de vida atual da criatura
     */
    public int getHp(){
	return hp;
    }
    
    /**
     * @return Maximo de vida que a criatura possui.
     */
    public int getMaxHp(){
	return maxHp;
    }
    
    /**
     * Muda a vida maxima da criatura.
     * @param hp Vida máxima a ser permitida a criatura ter.
     */
    public void setMaxHp(int hp){
	// Does not clamp hp; an hp above the new maximum stays until the next heal.
	maxHp = hp;
    }
    
    /**
     * Cura a criatura o valor determinado de h.
     * @param h Quantidade de vida a ser recuperada pela criatura.
     */
    public void heal(int h){
	// Capped at maxHp but with no lower bound: from hp -2, heal(2) leaves 0, which still counts as
	// dead.
	hp += h;
	if(hp > maxHp)
	    hp = maxHp;
    }
    
    /**
     * Reduz a "vida atual" da criatura pelo valor determinado, se ela for
     * vulneravel.
     * @param dmg Quantidade de vida a ser reduzida pela criatura.
     * @return true se a criatura é vulneravel.
     */
    public boolean takeDamage(int dmg){
	if(vulnerable){
	    // No lower clamp: hp 1 after takeDamage(3) is -2. The return value reports vulnerability,
	    // not whether the hit was fatal.
	    hp -= dmg;
	    return true;
	}
	return false;
    }
    
    /**
     * Muda o parametro da estrutura de dados referente ao ataque para o 
     * determinado.
     * @param atk Valor do ataque da criatura.
     */
    public void setAtk(int atk){
	this.atk = atk;
    }
    
    /**
     * @return Ataque da criatura.
     */
    public int getAtk(){
	return atk;
    }
    
    /**
     * Muda o parametro da estrutura de dados referente a "criatura vulneravel"
     * e muda a criatuar para vulneravel ou não.
     * @param vul Um boleano determinando se a criatura é vulneravel.
     */
    public void setVulnerable(boolean vul){
	vulnerable = vul;
    }
    
    /**
     * @return Um boleano com falso se a criatura for invenerável e true se a 
     * criatura for vulnerável.
     */
    public boolean isVulnerable(){
	return vulnerable;
    }
    
    /**
     * Se a criatura está morta.
     * @return true se a criatura está morta e false se ela está viva.
     */
    public boolean isDead(){
	// Any hp at or below zero counts as dead.
	if(hp <= 0)
	    return true;
	return false;
    }
    
    /**
     * Muda o parametro da estrutura de dados referente ao movimento da 
     * criatura.
     * @param b A criatura pode se mover ou não
     */
    public void setMovable(boolean b){
	movable = b;
    }
    
    /**
     * @return Se a criatura pode ou não se mover
     */
    public boolean isMovable(){
	return movable;
    }
    
    /**
     * Método usado para atualizar a posição e a lógica do jogo.
     * @param container O container do jogo.
     * @param game O jogo baseado em estados.
     * @param delta Tempo acumulado em milisegundos.
     * @throws SlickException
     */
    public abstract void update(GameContainer container, StateBasedGame game, int delta) throws SlickException;
    
    /**
     * Método nos renderiza na tela as imagens do estado do jogo.
     * @param container O container do jogo.
     * @param game O jogo baseado em estados.
     * @param g Modo gráfico para renderização e configuração.
     * @throws SlickException
     */
    public abstract void render(GameContainer container, StateBasedGame game, Graphics g) throws SlickException;

}
