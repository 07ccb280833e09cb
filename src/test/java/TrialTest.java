/*
 * Drives the game through the emulator with key presses and checks the static fields of the game
 * classes. The tests cover choosing a Quick Race track and its number of rivals, the Time Trial
 * best-lap labels and record table, and how a finished trial race places its time among the five
 * kept times. Each test calls Emulator.start and sets static fields such as levelCount or the time
 * arrays. It then opens a mode through openMode, which waits for the GameSettings state that mode
 * starts in. After every test the title menu is brought back.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class TrialTest
{
	/**
	 * Six-character buffer that RaceMode.format fills; every call reuses it, so format copies it
	 * into a new String at once.
	 */
	static char[] time = new char[6];

	static String format(int millis)
	{
		RaceMode.format(millis, time);
		return new String(time);
	}

	/** Opens main menu entry 1 (Quick Race) or 2 (Time Trial). */
	static void openMode(int entry) throws Exception
	{
		Emulator.open(entry);
		// Quick Race starts in state 1 and Time Trial in state 3.
		waitForState(entry == 1 ? 1 : 3);
	}

	static void waitForState(final int state) throws Exception
	{
		Emulator.waitUntil("GameSettings state " + state, 5000, () -> GameSettings.state == state);
	}

	/** The next test starts from the title menu. */
	@After
	public void backToTheTitleMenu() throws Exception
	{
		// A test can end in another mode, for example after a failed assertion, so the title menu
		// is started only when needed; either way this waits up to ten seconds for it.
		if (!(Main.currentMode instanceof TitleMenuMode))
			Main.StartMode(new TitleMenuMode());
		Emulator.waitFor(TitleMenuMode.class, 10000);
	}

	@Test
	public void quickRacePicksATrackAndRacesFiveRivals() throws Exception
	{
		Emulator.start();
		GameSettings.levelCount = 3; // three tracks open
		openMode(1);
		assertEquals(0, GameSettings.currentLevel);
		Emulator.press(Emulator.RIGHT);
		assertEquals(1, GameSettings.currentLevel);
		Emulator.press(Emulator.LEFT);
		// With three tracks open, LEFT from track 0 wraps to index 3, the first locked track, not
		// to the last open one.
		Emulator.press(Emulator.LEFT);
		assertEquals("the first locked track, after the open ones", 3, GameSettings.currentLevel);
		Emulator.press(Emulator.FIRE);
		assertFalse("a locked track is not raced", Modo.hasRequest);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitFor(TitleMenuMode.class, 10000);

		openMode(1);
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor(RaceMode.class, 10000);
		assertEquals(2, RaceMode.currentTrack);
		assertEquals("the player and five rivals", 6, RaceMode.carCount);
	}

	@Test
	public void timeTrialShowsTheBestLapAndTheTrackRecords() throws Exception
	{
		Emulator.start();
		GameSettings.levelCount = 14; // all tracks open
		// 599999 acts as no best lap and reads 0'00"0; 61234 ms is one minute and 1.234 s, shown
		// cut to tenths as 1'01"2.
		GameSettings.bestTimes[0] = 599999;
		GameSettings.bestTimes[1] = 61234;
		openMode(2);
		assertEquals("Select Track and Race records", 2, WheelMenu.count);
		Emulator.press(Emulator.FIRE);
		waitForState(1);
		assertEquals("0'00\"0", GameSettings.currentLabel);
		Emulator.press(Emulator.RIGHT);
		assertEquals("1'01\"2", GameSettings.currentLabel);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor(RaceMode.class, 10000);
		assertEquals("alone", 1, RaceMode.carCount);

		// the race's end as RaceCar writes it: a new second-best time on track 1
		int[] records = {50000, 55000, 62000, 63000, 64000};
		GameSettings.levelTimes[1] = records;
		GameSettings.selectedRow = 1;
		// Opens the record table straight in state 4, as a race end does; selectedRow 1 makes row
		// 1 blink instead of browsing.
		Main.StartMode(new GameSettings(4));
		Emulator.waitFor(GameSettings.class, 10000);
		waitForState(4);
		assertFalse("the new row blinks", GameSettings.browseMode);
		assertEquals(format(55000), GameSettings.rowTimes[1]);
		assertEquals(format(64000), GameSettings.rowTimes[4]);
		// Clearing the times in memory and reloading slot 0 proves the table was saved when it was
		// shown.
		GameSettings.levelTimes[1] = new int[5];
		assertTrue(Main.loadData(0));
		assertArrayEquals("saved", records, GameSettings.levelTimes[1]);

		// Race records: the 14 tracks' times, from track 1 back to track 14
		Emulator.press(Emulator.SOFT_RIGHT);
		waitForState(3);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		waitForState(4);
		assertTrue(GameSettings.browseMode);
		assertEquals(0, GameSettings.currentLevel);
		Emulator.press(Emulator.RIGHT);
		assertEquals(format(55000), GameSettings.rowTimes[1]);
		Emulator.press(Emulator.LEFT);
		Emulator.press(Emulator.LEFT);
		// After RIGHT and LEFT return to track 0, one more LEFT wraps to 13, the last of the 14
		// open tracks.
		assertEquals(13, GameSettings.currentLevel);
		Emulator.press(Emulator.SOFT_RIGHT);
		waitForState(3);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitFor(TitleMenuMode.class, 10000);
	}

	@Test
	public void aTrialRaceKeepsTheFiveBestTimesInOrderWithTheNewOneBlinking() throws Exception
	{
		GameSettings.levelTimes[2] = new int[] {1000, 2000, 590000, 591000, 592000};
		GameSettings.bestTimes[2] = 599999;
		Emulator.start();
		GameSettings.levelCount = 3;
		openMode(2);
		Emulator.press(Emulator.FIRE);
		waitForState(1);
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor(RaceMode.class, 10000);
		Emulator.waitUntil("the start", 20000, () -> RaceMode.state == 1);

		// a short race: the next crossing of the line ends a lap timed from now, and the race
		RaceMode.cars[0].lapCount = RaceMode.lapCount - 1;
		RaceMode.lapStartMillis = RaceMode.millis;
		Emulator.waitUntil("the finish", 30000, () -> RaceMode.state == 3);
		assertTrue("BEST LAP!", RaceMode.messageUntil > RaceMode.millis);
		assertTrue(GameSettings.bestTimes[2] < 599999);

		Emulator.waitUntil("the results", 10000, () -> RaceMode.state == 4);
		int finish = (int) RaceMode.raceTimeMillis;
		// The list stays ascending: the finish time lands between 2000 and 590000, so 592000 drops
		// out and row 2 is selected.
		assertArrayEquals(new int[] {1000, 2000, finish, 590000, 591000}, GameSettings.levelTimes[2]);
		assertEquals(2, GameSettings.selectedRow);
		Thread.sleep(5200);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor(GameSettings.class, 10000);
		waitForState(4);
		assertFalse(GameSettings.browseMode);
		assertEquals(format(finish), GameSettings.rowTimes[2]);
	}
}
