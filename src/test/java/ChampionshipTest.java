import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

public class ChampionshipTest
{
	/** Opens Championship from the main menu. */
	static void openChampionship() throws Exception
	{
		Emulator.open(0);
		Emulator.waitUntil("the championship menu", 5000, () -> GameSettings.state == 5);
	}

	/**
	 * Stands in for the end of the race that FIRE has started: the places and points as RaceCar and
	 * RaceMode write them, then the standings as RaceMode starts them.
	 */
	static void raceEnds(int... lanesByPlace) throws Exception
	{
		Emulator.waitFor(RaceMode.class, 10000);
		for (int place = 0; place < 6; place++) {
			int lane = lanesByPlace[place];
			GameSettings.rankOrder[place] = lane;
			GameSettings.tempScores[lane] = GameSettings.placePoints[place];
			GameSettings.scores[lane] += GameSettings.tempScores[lane];
		}
		Main.StartMode(new GameSettings(6));
		Emulator.waitFor(GameSettings.class, 10000);
		Emulator.waitUntil("the standings", 5000, () -> GameSettings.state == 6);
	}

	/** The next test starts from the title menu. */
	@After
	public void backToTheTitleMenu() throws Exception
	{
		if (!(Main.currentMode instanceof TitleMenuMode))
			Main.StartMode(new TitleMenuMode());
		Emulator.waitFor(TitleMenuMode.class, 10000);
	}

	static void waitForState(final int state) throws Exception
	{
		Emulator.waitUntil("GameSettings state " + state, 5000, () -> GameSettings.state == state);
	}

	/** The saved championship flag of the "TVR" record (after the unlocked count, 14 best laps and 70 records). */
	static boolean championshipSaved()
	{
		return Main.readRecord("TVR")[1 + 14 * 4 + 70 * 4] == 1;
	}

	@Test
	public void aChampionshipIsPlayedRoundByRoundAndContinuedFromTheSave() throws Exception
	{
		// one open track, as in a fresh game
		GameSettings.championshipInProgress = false;
		GameSettings.levelCount = 1;
		openChampionship();
		assertEquals("New game only", 1, WheelMenu.count);

		Emulator.press(Emulator.FIRE);
		waitForState(1);
		assertEquals(0, GameSettings.currentLevel);
		Emulator.press(Emulator.RIGHT);
		assertEquals("the round's track is fixed", 0, GameSettings.currentLevel);
		Emulator.press(Emulator.FIRE);
		raceEnds(0, 5, 1, 2, 3, 4);
		assertArrayEquals(new int[] {8, 4, 2, 1, 0, 6}, GameSettings.scores);
		assertArrayEquals(new int[] {0, 5, 1, 2, 3, 4}, GameSettings.sortedRanks);

		Emulator.press(Emulator.FIRE);
		waitForState(2);
		assertEquals("round 2", 1, GameSettings.currentLevel);
		assertTrue(championshipSaved());
		Emulator.press(Emulator.FIRE);
		raceEnds(5, 1, 0, 2, 3, 4);
		assertArrayEquals(new int[] {12, 10, 4, 2, 0, 14}, GameSettings.scores);
		assertArrayEquals(new int[] {5, 0, 1, 2, 3, 4}, GameSettings.sortedRanks);
		Emulator.press(Emulator.FIRE);
		waitForState(2);
		assertEquals("round 3", 2, GameSettings.currentLevel);

		// "Quit Championship?" No stays on the round, Yes goes to the title menu
		Emulator.press(Emulator.SOFT_RIGHT);
		waitForState(7);
		Emulator.press(Emulator.FIRE);
		waitForState(2);
		assertEquals(2, GameSettings.currentLevel);
		Emulator.press(Emulator.SOFT_RIGHT);
		waitForState(7);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor(TitleMenuMode.class, 10000);

		// Continue: the standings as saved, then the round after the last one finished
		openChampionship();
		assertEquals("New game and Continue", 2, WheelMenu.count);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		waitForState(6);
		assertArrayEquals(new int[] {12, 10, 4, 2, 0, 14}, GameSettings.scores);
		assertArrayEquals(new int[] {5, 0, 1, 2, 3, 4}, GameSettings.sortedRanks);
		Emulator.press(Emulator.FIRE);
		waitForState(2);
		assertEquals("round 3", 2, GameSettings.currentLevel);
	}

	@Test
	public void theSeasonsEndAfterRounds7And14() throws Exception
	{
		// round 7 won: season 1 is won, and season 2 starts at round 8 with no points
		GameSettings.championshipInProgress = false;
		GameSettings.levelCount = 1;
		openChampionship();
		Emulator.press(Emulator.FIRE);
		waitForState(1);
		Emulator.press(Emulator.FIRE);
		GameSettings.currentLevel = 6;
		raceEnds(5, 0, 1, 2, 3, 4);
		Emulator.press(Emulator.FIRE);
		waitForState(105);
		Emulator.press(Emulator.FIRE);
		waitForState(2);
		assertEquals("round 8", 7, GameSettings.currentLevel);
		assertArrayEquals(new int[6], GameSettings.scores);

		// round 14 won: YOU WIN, the next track opens, then the title menu with no championship
		// left to continue
		Emulator.press(Emulator.FIRE);
		GameSettings.currentLevel = 13;
		raceEnds(5, 0, 1, 2, 3, 4);
		Emulator.press(Emulator.FIRE);
		Emulator.waitUntil("YOU WIN", 5000, () -> GameSettings.state == 102 && GameSettings.introPhase == 1
				&& GameSettings.bonusTimer > 12);
		Emulator.press(Emulator.FIRE);
		Emulator.waitUntil("the new circuit", 5000, () -> GameSettings.introPhase == 2 && GameSettings.bonusTimer > 22);
		assertEquals(1, GameSettings.bonusCount);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor(TitleMenuMode.class, 10000);
		assertEquals(2, GameSettings.levelCount);
		assertEquals("saved", 2, Main.readRecord("TVR")[0]);
		assertFalse(championshipSaved());

		// round 7 lost: BAD LUCK, and FIRE only once "You need to finish 1st" is written out
		openChampionship();
		Emulator.press(Emulator.FIRE);
		waitForState(1);
		Emulator.press(Emulator.FIRE);
		GameSettings.currentLevel = 6;
		raceEnds(0, 5, 1, 2, 3, 4);
		Emulator.press(Emulator.FIRE);
		waitForState(103);
		Emulator.press(Emulator.FIRE);
		assertEquals(103, GameSettings.state);
		Emulator.waitUntil("the last line", 10000,
				() -> GameSettings.frame > GameSettings.slideDistance / 3 + Main.texts[91].length());
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor(TitleMenuMode.class, 10000);
	}

	@Test
	public void aChampionshipContinuedAfterTheFirstSeasonIsWonGoesOnAtRound8() throws Exception
	{
		// one open track, as in a fresh game; round 7 won, in a championship that rounds 1 to 6 began
		GameSettings.championshipInProgress = false;
		GameSettings.levelCount = 1;
		openChampionship();
		Emulator.press(Emulator.FIRE);
		waitForState(1);
		Emulator.press(Emulator.FIRE);
		GameSettings.currentLevel = 6;
		GameSettings.championshipInProgress = true;
		raceEnds(5, 0, 1, 2, 3, 4);
		Emulator.press(Emulator.FIRE);
		waitForState(105);
		Emulator.press(Emulator.FIRE);
		waitForState(2);
		assertEquals("round 8", 7, GameSettings.currentLevel);

		// "Quit Championship?" Yes, then Continue: the cleared standings lead past the season's end
		// (six equal scores put the player first) to round 8
		Emulator.press(Emulator.SOFT_RIGHT);
		waitForState(7);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor(TitleMenuMode.class, 10000);
		openChampionship();
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		waitForState(6);
		assertArrayEquals(new int[6], GameSettings.scores);
		Emulator.press(Emulator.FIRE);
		waitForState(105);
		Emulator.press(Emulator.FIRE);
		waitForState(2);
		assertEquals("round 8", 7, GameSettings.currentLevel);
		assertArrayEquals(new int[6], GameSettings.scores);
	}

	@Test
	public void progressIsSavedToAndLoadedFromTheRecordStore() throws Exception
	{
		Emulator.start();
		int[] order = {3, 1, 4, 0, 2, 5}, points = {70, 66, 40, 12, 1, 72}, cars = {0, 1, 2, 3, 4, 0}, seats = {2, 0, 1, 5, 4, 3};
		GameSettings.levelCount = 14;
		for (int i = 0; i < 14; i++) {
			GameSettings.bestTimes[i] = 40000 + i;
			for (int j = 0; j < 5; j++)
				GameSettings.levelTimes[i][j] = 50000 + 100 * i + j;
		}
		GameSettings.championshipInProgress = true;
		GameSettings.currentLevel = 9;
		GameSettings.playerOrder = order.clone();
		GameSettings.scores = points.clone();
		GameSettings.seatFrames = cars.clone();
		GameSettings.seatOrder = seats.clone();
		Main.saveData(0);
		Main.saveData(0);
		RecordStore store = RecordStore.openRecordStore("TVR", false);
		assertEquals("the store holds the last save only", 1, store.getNumRecords());
		store.closeRecordStore();

		GameSettings.levelCount = 1;
		GameSettings.bestTimes = new int[14];
		GameSettings.levelTimes = new int[14][5];
		GameSettings.championshipInProgress = false;
		GameSettings.playerOrder = new int[6];
		GameSettings.scores = new int[6];
		GameSettings.seatFrames = new int[6];
		GameSettings.seatOrder = new int[6];
		assertTrue(Main.loadData(0));
		assertEquals(14, GameSettings.levelCount);
		assertEquals(40013, GameSettings.bestTimes[13]);
		assertEquals(51304, GameSettings.levelTimes[13][4]);
		assertEquals(50000, GameSettings.levelTimes[0][0]);
		assertTrue(GameSettings.championshipInProgress);
		// one less: the standings that Continue shows go on to the next round
		assertEquals(8, GameSettings.currentLevel);
		assertArrayEquals(order, GameSettings.playerOrder);
		assertArrayEquals(points, GameSettings.scores);
		assertArrayEquals(cars, GameSettings.seatFrames);
		assertArrayEquals(seats, GameSettings.seatOrder);
	}
}
