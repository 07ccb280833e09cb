import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The title menu's jobs, played with keys on one running game. The first test answers the
 * "Activate Sound?" panel that only the first opening shows; the others start from the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest
{
	/** Waits for the title menu in the given state. */
	static void waitForState(final int state) throws Exception
	{
		Emulator.waitFor(TitleMenuMode.class, 15000);
		Emulator.waitUntil("title menu state " + state, 5000, new Callable<Boolean>() {
			public Boolean call() { return TitleMenuMode.state == state && TitleMenuMode.nextState == state; }
		});
	}

	/**
	 * Presses a key and holds it until the game has taken it (the menus read keys once a frame, and
	 * on a busy machine a frame can come later than Emulator.press releases the key), then releases it.
	 */
	static void press(int keyCode) throws Exception
	{
		GameCanvas.instance.keyPressed(keyCode);
		long end = System.currentTimeMillis() + 3000;
		while ((GameCanvas.gameActionBits[0] != 0 || GameCanvas.softKeyPressed[0] || GameCanvas.softKeyPressed[1])
				&& System.currentTimeMillis() < end)
			Thread.sleep(10);
		Thread.sleep(50);
		GameCanvas.instance.keyReleased(keyCode);
		Thread.sleep(150);
	}

	/** Turns the main menu wheel to the entry and selects it with FIRE. */
	static void choose(int entry) throws Exception
	{
		waitForState(0);
		while (WheelMenu.selected != entry)
			press(Emulator.UP);
		press(Emulator.FIRE);
	}

	static Player musicPlaying() throws Exception
	{
		Emulator.waitUntil("the title music", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.soundBusy && GameCanvas.currentPriority == 25 && GameCanvas.currentPlayer != null
						&& GameCanvas.currentPlayer.getState() == Player.STARTED;
			}
		});
		return GameCanvas.currentPlayer;
	}

	@Test
	public void a_firstOpeningAsksForSoundSetsTheVolumeAndStartsTheMusic() throws Exception
	{
		Emulator.start();
		assertEquals(7, TitleMenuMode.state);
		assertEquals(4, WheelMenu.count);
		press(Emulator.DOWN);
		press(Emulator.FIRE); // Sound MEDIUM
		waitForState(0);
		assertTrue(GameCanvas.soundEnabled);
		assertEquals(2, GameCanvas.volumeLevel);
		musicPlaying();
	}

	@Test
	public void b_mainMenuOpensTheRaceModesAndLaterOpeningsSkipTheSoundPanel() throws Exception
	{
		int[] screens = { 5, 1, 3 }; // Championship, Quick Race, Time Trial
		for (int entry = 0; entry < 3; entry++) {
			waitForState(0);
			assertEquals(7, WheelMenu.count);
			while (WheelMenu.selected != entry)
				press(Emulator.UP);
			press(entry == 1 ? Emulator.SOFT_LEFT : Emulator.FIRE);
			Emulator.waitFor(GameSettings.class, 10000);
			final int screen = screens[entry];
			Emulator.waitUntil("GameSettings state " + screen, 5000, new Callable<Boolean>() {
				public Boolean call() { return GameSettings.state == screen; }
			});
			assertEquals(entry, TitleMenuMode.lastSel);
			press(Emulator.SOFT_RIGHT);
			waitForState(0);
			assertEquals(entry, WheelMenu.selected);
		}
		// turned back to the first entry, the wheel comes to rest on it
		while (WheelMenu.selected != 0)
			press(Emulator.UP);
		Emulator.waitUntil("the wheel to rest", 3000, new Callable<Boolean>() {
			public Boolean call() { return WheelMenu.currentAngle == WheelMenu.targetAngle; }
		});
	}

	@Test
	public void c_optionsSoundRowChangesTheVolumeAndRestartsTheMusic() throws Exception
	{
		choose(3);
		waitForState(1);
		assertEquals(2, WheelMenu.count); // no vibration row: SplashMode turns vibration off
		Player before = musicPlaying();
		press(Emulator.FIRE); // MEDIUM -> LOW
		assertEquals(1, GameCanvas.volumeLevel);
		assertNotSame(before, musicPlaying());
		press(Emulator.FIRE); // LOW -> OFF
		assertFalse(GameCanvas.soundEnabled);
		Thread.sleep(1200);
		assertNotEquals(Player.STARTED, GameCanvas.currentPlayer.getState());
		press(Emulator.FIRE); // OFF -> HIGH
		assertTrue(GameCanvas.soundEnabled);
		assertEquals(3, GameCanvas.volumeLevel);
		musicPlaying();
		press(Emulator.SOFT_RIGHT);
		waitForState(0);
	}

	@Test
	public void d_optionsVibrationRowOnlyWhereVibrationIsAvailable() throws Exception
	{
		GameCanvas.vibrateEnabled = true;
		try {
			choose(3);
			waitForState(1);
			assertEquals(3, WheelMenu.count);
			press(Emulator.UP);
			assertEquals(8, WheelMenu.options[WheelMenu.selected][0]); // Vibration ON
			press(Emulator.FIRE);
			assertFalse(GameCanvas.vibrateAllowed);
			press(Emulator.FIRE);
			assertTrue(GameCanvas.vibrateAllowed);
			press(Emulator.UP);
			press(Emulator.FIRE); // Main Menu
			waitForState(0);
		} finally {
			GameCanvas.vibrateEnabled = false;
		}
	}

	@Test
	public void e_helpTurnsItsEightPagesAndGoesBack() throws Exception
	{
		choose(4);
		waitForState(6);
		assertEquals(0, TitleMenuMode.pageIndex);
		for (int i = 0; i < 7; i++)
			press(Emulator.RIGHT);
		assertEquals(7, TitleMenuMode.pageIndex);
		press(Emulator.LEFT);
		assertEquals(6, TitleMenuMode.pageIndex);
		press(Emulator.FIRE);
		press(Emulator.FIRE); // past the last page
		waitForState(0);
		choose(4);
		waitForState(6);
		press(Emulator.SOFT_RIGHT);
		waitForState(0);
	}

	@Test
	public void f_aboutShowsTheVersionAndTheUpDownCodeOpensTheTracks() throws Exception
	{
		choose(5);
		waitForState(5);
		assertEquals("v1.0.0", Main.texts[101]);
		for (int i = 0; i < 12; i++)
			press(i % 2 == 0 ? Emulator.UP : Emulator.DOWN);
		assertTrue(TitleMenuMode.bFinished);
		assertEquals(6, GameSettings.levelCount);
		for (int i = 0; i < 4; i++)
			press(Emulator.FIRE);
		assertEquals(4, TitleMenuMode.aboutPage);
		press(Emulator.LEFT);
		assertEquals(3, TitleMenuMode.aboutPage);
		press(Emulator.RIGHT);
		press(Emulator.RIGHT); // past the last page
		waitForState(0);
	}

	@Test
	public void g_pauseAndHideStopTheLoopAndTheSoundResumeRestartsTheMusic() throws Exception
	{
		waitForState(0);
		musicPlaying();
		// as the emulator does when its window is iconified, and back
		MIDletBridge.getMIDletAccess(Main.ms_Main).pauseApp();
		assertPausedAndSilent();
		MIDletBridge.getMIDletAccess(Main.ms_Main).startApp();
		assertRunningWithMusic();
		// another screen hides the canvas, and the canvas comes back
		Main.display.setCurrent(new Form("other"));
		assertPausedAndSilent();
		Main.display.setCurrent(GameCanvas.instance);
		assertRunningWithMusic();
	}

	@Test
	public void h_aSoundPlaysOverTheMusicOnlyWithAHigherPriority() throws Exception
	{
		waitForState(0);
		Player music = musicPlaying();
		GameCanvas.playSound(0, 1); // OK, priority 5
		Thread.sleep(300);
		assertSame(music, GameCanvas.currentPlayer);
		assertEquals(25, GameCanvas.currentPriority);
		GameCanvas.playSound(1, 1); // RaceStart, priority 30
		Emulator.waitUntil("RaceStart over the music", 5000, () -> GameCanvas.currentPlayer != music
				&& GameCanvas.currentPriority == 30 && GameCanvas.currentPlayer.getState() == Player.STARTED);
		assertNotEquals(Player.STARTED, music.getState());
	}

	static void assertPausedAndSilent() throws Exception
	{
		Emulator.waitUntil("the game paused and silent", 5000, new Callable<Boolean>() {
			public Boolean call() {
				return Main.ms_bPausado && !GameCanvas.soundBusy && GameCanvas.currentPlayer.getState() != Player.STARTED;
			}
		});
		int frame = Main.ms_iFrame;
		Thread.sleep(300);
		assertEquals(frame, Main.ms_iFrame);
	}

	static void assertRunningWithMusic() throws Exception
	{
		musicPlaying();
		int frame = Main.ms_iFrame;
		Thread.sleep(300);
		assertNotEquals(frame, Main.ms_iFrame);
	}
}
