import javax.microedition.lcdui.Graphics;

/**
 * Base for game screens. Every hook does nothing by default, so a subclass overrides only the ones
 * it needs.
 */
public abstract class Modo 
{
	public static boolean hasRequest = false;
	public static int requestDelay;

	public void init() {}
	public void update() {}
	public void render(Graphics g) {}	
	public void dispose() {}
	public void pause() {}

	/**
	 * Records a pending request and its value for other code to act on.
	 */
	public static void setDelay(int delayMode)
	{
		hasRequest = true;
		requestDelay = delayMode;
	}	
}
