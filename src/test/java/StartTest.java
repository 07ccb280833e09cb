/*
 * Starts the game once, then checks that the canvas is showing and the title menu's first-opening
 * sound panel (state 7) is up.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
	@Test
	public void startsThroughTheSplashToTheTitleMenu() throws Exception
	{
		Emulator.start();
		assertSame(GameCanvas.instance, Main.display.getCurrent());
		assertEquals(7, TitleMenuMode.state);
	}
}
