/*
 * Plays a sprite-sheet animation once at a fixed position. The constructor builds it stopped, with
 * delta milliseconds per frame. play restarts it without looping and marks it active, and render
 * draws it only while it is active.
 */
import org.newdawn.slick.Animation;
import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.SpriteSheet;
import org.newdawn.slick.state.StateBasedGame;

public class EffectAnimation

{
	private SpriteSheet sprites;
	private Animation anim;
	private boolean active;
	private int posX, posY;
	
	public EffectAnimation(String fileName, int x, int y, int dx, int dy, int delta) throws SlickException
	{
		sprites = new SpriteSheet(Core.resDir + fileName, dx, dy);
		anim = new Animation(sprites, delta);
		active = false;
		
		posX = x;
		posY = y;
		
		anim.stop();
	}
	
	public void play()
	{
		anim.setLooping(false);
		anim.restart();
		active = true;
	}
	
	public void update(GameContainer container, StateBasedGame game, int delta) throws SlickException
	{
		if (this.isActive())
		{
			// The stop check comes before the update, so the effect turns inactive one update
			// after its last frame ends.
			if (anim.isStopped())
				active = false;	
			
			anim.update(delta);
		}
	}
	
	public void render(GameContainer container, StateBasedGame game, Graphics g) throws SlickException
	{
		if (active)
			anim.draw(posX, posY);
	}
	
	public boolean isActive()
	{
		return active;
	}
}
