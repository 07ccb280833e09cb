import javax.microedition.lcdui.Graphics;

/**
 * Base for game screens. Every hook does nothing by default, so a subclass overrides only the ones
 * it needs.
 */
public abstract class Modo 
{
	public static boolean hasRequest = false;
	public static int delayedState;

	public void init() {}
	public void update() {}
	public void render(Graphics g) {}	
	public void keyPressed() {}
	public void keyReleased() {}

	/**
	 * Records a pending request and the state it asks for, for other code to act on.
	 */
	public static void requestDelayedState(int state)
	{
		hasRequest = true;
		delayedState = state;
	}	
}
