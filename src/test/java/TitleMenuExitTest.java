import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit ends the MIDlet, so it has a game of its own. */
public class TitleMenuExitTest
{
	@Test
	public void exitNoReturnsToTheMenuYesSavesTheSettingsAndEndsTheMidlet() throws Exception
	{
		Emulator.start();
		TitleMenuTest.press(Emulator.FIRE); // Sound HIGH
		TitleMenuTest.choose(6);
		TitleMenuTest.waitForState(4);
		TitleMenuTest.press(Emulator.FIRE); // No
		TitleMenuTest.choose(6);
		TitleMenuTest.waitForState(4);
		GameCanvas.vibrateAllowed = false;
		Main game = Main.ms_Main;
		TitleMenuTest.press(Emulator.DOWN);
		TitleMenuTest.press(Emulator.FIRE); // Yes
		Emulator.waitUntil("the MIDlet ended", 5000, new Callable<Boolean>() {
			public Boolean call() { return Main.ms_Main == null; }
		});
		assertNotSame(game, MIDletBridge.getCurrentMIDlet()); // the emulator's launcher, and this JVM goes on
		// the settings store "SYS" holds the setting, and loading it at start reads it back
		GameCanvas.vibrateAllowed = true;
		assertTrue(Main.loadData(1));
		assertFalse(GameCanvas.vibrateAllowed);
	}
}
