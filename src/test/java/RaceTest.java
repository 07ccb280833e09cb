import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The race as a player joins it: the main menu wheel, the track selection and FIRE start RaceMode;
 * the test then drives with the keys (held as a player holds them) and reads the race's statics.
 */
public class RaceTest
{
	static final int[] POINTS = { 8, 6, 4, 2, 1, 0 };

	/** From wherever the last test ended (title menu or time-trial records) to the main menu wheel. */
	static void toMainMenu() throws Exception
	{
		if (Main.currentMode instanceof GameSettings && GameSettings.state == 4) {
			Emulator.press(Emulator.SOFT_RIGHT);
			Emulator.waitUntil("the time-trial wheel", 5000, () -> GameSettings.state == 3);
			Emulator.press(Emulator.SOFT_RIGHT);
		}
		Emulator.toMainMenu();
	}

	/**
	 * Main menu entry (0 Championship, 1 Quick Race, 2 Time Trial) to the countdown: the
	 * championship's "New game" or the time trial's "Select Track", then FIRE on the track.
	 */
	static void startRace(int entry) throws Exception
	{
		toMainMenu();
		Emulator.open(entry);
		if (entry != 1) {
			Emulator.waitUntil("the wheel", 5000, () -> GameSettings.state == (entry == 0 ? 5 : 3));
			Emulator.press(Emulator.FIRE);
		}
		Emulator.waitUntil("the track selection", 5000, () -> GameSettings.state == 1);
		Emulator.press(Emulator.FIRE);
		Emulator.waitUntil("loading", 10000, () -> Main.currentMode instanceof RaceMode && RaceMode.state == 5);
		Emulator.waitFor(RaceMode.class, 10000);
	}

	static RaceCar player()
	{
		return RaceMode.cars[RaceMode.carCount - 1];
	}

	static int held;

	/** Holds one key down (releasing the one held before), as a thumb on the keypad does. */
	static void hold(int key)
	{
		if (held == key)
			return;
		if (held != 0)
			GameCanvas.instance.keyReleased(held);
		held = key;
		if (key != 0)
			GameCanvas.instance.keyPressed(key);
	}

	/**
	 * One steering decision: on a bend (all bends of the shipped track turn right) or just before
	 * one, keep to the inside and steer into it; elsewhere keep to the middle of the road.
	 */
	static void steer(int left, int right)
	{
		RaceCar p = player();
		int[][] s = RaceMode.segments;
		int next = s[(p.pieceIndex + 1) % s.length][5];
		if (s[p.pieceIndex][5] > 0) {
			hold(p.lateralPos > 2300 ? 0 : right);
			return;
		}
		int target = next > 0 && s[p.pieceIndex][0] - p.pieceDist < 40000 ? 2000 : 0;
		hold(p.lateralPos < target - 300 ? right : p.lateralPos > target + 300 ? left : 0);
	}

	/** Steers with the arrows for the given time. */
	static void drive(long millis) throws Exception
	{
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(25))
			steer(Emulator.LEFT, Emulator.RIGHT);
	}

	@Test
	public void quickRaceIsDrivenByItsKeysFromTheGridToTheResultsAndBackToTheMenu() throws Exception
	{
		startRace(1);
		int score = GameSettings.scores[5];
		assertEquals(2, RaceMode.state);
		assertEquals(6, RaceMode.carCount);
		assertEquals(9, RaceMode.segments.length);
		// the RaceStart tune has the highest priority of all sounds
		Emulator.waitUntil("RaceStart", 2000, () -> GameCanvas.currentPriority == 30);
		// With no audio device the emulator's players never end, so the tune is stopped here as
		// its own end would stop it; otherwise it would keep every lower sound out.
		Thread.sleep(500);
		GameCanvas.stopSound();
		Thread.sleep(1500);
		assertEquals("cars stand during the countdown", 0, player().speed + RaceMode.cars[0].speed);
		Emulator.waitUntil("green", 4000, () -> RaceMode.state == 1);
		assertTrue("the clock starts at green", RaceMode.raceStartMillis - RaceMode.startTimeMark >= 4500L);
		assertEquals(-1, player().lapCount);

		// three laps, steering with 4 / 6 on one lap and with the arrows on the next
		Set<Integer> places = new HashSet<Integer>();
		int lap = -1;
		boolean braked = false, lineKept = false;
		int[] line = new int[5], lineFrom = new int[5];
		long[] lineSince = new long[5];
		while (RaceMode.state == 1) {
			RaceCar p = player();
			// an AI car with no bump to settle keeps the line it picked while it steers onto it
			for (int i = 0; i < 5; i++) {
				RaceCar c = RaceMode.cars[i];
				int to = c.targetLateral, at = c.lateralPos;
				if (!c.lateralSettled || c.lateralVel != 0 || c.speed == 0 || to == at || Math.abs(to) > 1700)
					line[i] = Integer.MIN_VALUE;
				else if (line[i] != to) {
					line[i] = to;
					lineFrom[i] = at;
					lineSince[i] = System.currentTimeMillis();
				} else if (System.currentTimeMillis() - lineSince[i] > 200 && at != lineFrom[i])
					lineKept = true;
			}
			if (p.lapCount != lap) {
				assertEquals("one lap at each crossing of the line", lap + 1, p.lapCount);
				assertEquals(0, p.pieceIndex);
				lap = p.lapCount;
				// the lap sound plays from the second crossing on
				if (lap < 2)
					assertEquals(lap == 0 ? 30 : 5, GameCanvas.currentPriority);
			}
			places.add(p.rank);
			if (lap > 0 && !braked && (p.pieceIndex == 2 || p.pieceIndex == 4) && p.pieceDist < 20000 && p.speed > RaceCar.topSpeed - 400) {
				// DOWN brakes; let go, the car keeps its speed until UP. A bump, which clears
				// lateralSettled, may change the speed (a rival from behind speeds the car up):
				// then the try is made again on a later straight.
				p.lateralSettled = true;
				GameCanvas.instance.keyPressed(Emulator.DOWN);
				drive(1000);
				GameCanvas.instance.keyReleased(Emulator.DOWN);
				drive(100);
				int slow = player().speed;
				drive(300);
				int held = player().speed;
				hold(0);
				Emulator.press(Emulator.UP);
				if (p.lateralSettled) {
					assertTrue(slow < RaceCar.topSpeed - 300);
					assertTrue(held + " after " + slow, held <= slow);
					assertTrue(player().speed > held);
					braked = true;
				}
			}
			if (lap % 2 == 0)
				steer(Emulator.LEFT, Emulator.RIGHT);
			else
				steer('4', '6');
			Thread.sleep(25);
		}
		hold(0);
		long finish = System.currentTimeMillis();
		assertTrue(braked);
		assertTrue("the AI cars keep their lines", lineKept);
		assertEquals(3, RaceMode.state);
		assertEquals(3, player().lapCount);
		assertTrue("positions change", places.size() > 1);
		Emulator.waitUntil("Goal2", 1000, () -> GameCanvas.currentPriority == 10);

		// "FINISH !!" for 3.5 s, then the results with the player's place and points
		Emulator.waitUntil("the results", 6000, () -> RaceMode.state == 4);
		long shown = System.currentTimeMillis() - finish;
		assertTrue(shown + " ms", shown > 3400 && shown < 4500);
		int place = 0;
		while (GameSettings.rankOrder[place] != 5)
			place++;
		assertEquals(POINTS[place], GameSettings.tempScores[5]);
		assertEquals(score + POINTS[place], GameSettings.scores[5]);

		// FIRE goes on only once the results have been shown for 5 s
		Emulator.press(Emulator.FIRE);
		Thread.sleep(300);
		assertSame(RaceMode.class, Main.currentMode.getClass());
		Thread.sleep(5000);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor(TitleMenuMode.class, 5000);
	}

	@Test
	public void theRightSoftKeyOpensThePauseMenuAndQuitRaceAsksFirst() throws Exception
	{
		startRace(1);
		Emulator.waitUntil("green", 6000, () -> RaceMode.state == 1);
		Thread.sleep(1000);
		Emulator.press(Emulator.SOFT_RIGHT);
		assertTrue(RaceMode.pauseMenuOpen);
		assertEquals("Game paused", 59, TitleMenuMode.m_panel_header_text);
		assertEquals("Continue, Sound, Quit Race", 3, WheelMenu.count);
		int distance = player().raceDist;

		// Sound ON / OFF: right and left change it
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.RIGHT);
		assertFalse(GameCanvas.soundEnabled);
		Emulator.press(Emulator.LEFT);
		assertTrue(GameCanvas.soundEnabled);
		assertEquals(3, GameCanvas.volumeLevel);

		// Continue
		assertEquals("the cars stand while paused", distance, player().raceDist);
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.FIRE);
		assertFalse(RaceMode.pauseMenuOpen);
		Thread.sleep(500);
		assertTrue(player().raceDist > distance + 1000);

		// Quit Race asks; No goes back to the pause menu on Quit Race
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.FIRE);
		assertEquals("Quit Race?", 96, TitleMenuMode.m_panel_header_text);
		Emulator.press(Emulator.FIRE);
		assertEquals(59, TitleMenuMode.m_panel_header_text);
		assertEquals(2, WheelMenu.selected);
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor(TitleMenuMode.class, 5000);
	}

	@Test
	public void timeTrialRunsAloneAgainstTheClockLeavingPausesOutAndKeepsTheTime() throws Exception
	{
		startRace(2);
		assertEquals(1, RaceMode.carCount);
		assertTrue(player().isPlayer);
		// one lap instead of three keeps the test short
		RaceMode.lapCount = 1;
		Emulator.waitUntil("green", 6000, () -> RaceMode.state == 1);
		long green = System.currentTimeMillis();

		// off the road the car slows down
		while (player().speed < 1000)
			Thread.sleep(20);
		hold(Emulator.LEFT);
		Emulator.waitUntil("off the road", 5000, () -> player().lateralPos < -2600);
		int speed = player().speed;
		Thread.sleep(400);
		assertTrue(player().speed < speed);

		// hideNotify pauses the game and opens the pause menu; Continue leaves the paused time out
		drive(2000);
		hold(0);
		long paused = System.currentTimeMillis();
		GameCanvas.instance.hideNotify();
		assertTrue(RaceMode.pauseMenuOpen);
		assertEquals("Game paused", 59, TitleMenuMode.m_panel_header_text);
		Emulator.waitUntil("the game loop paused", 1000, () -> Main.ms_bPausado);
		int distance = player().raceDist;
		Thread.sleep(2000);
		GameCanvas.instance.showNotify();
		Emulator.waitUntil("the game loop running", 1000, () -> !Main.ms_bPausado);
		assertTrue(RaceMode.pauseMenuOpen);
		assertEquals(distance, player().raceDist);
		GameCanvas.instance.keyPressed(Emulator.FIRE);
		paused = System.currentTimeMillis() - paused;
		GameCanvas.instance.keyReleased(Emulator.FIRE);
		assertFalse(RaceMode.pauseMenuOpen);

		RaceMode.raceTimeMillis = 0;
		while (RaceMode.state == 1) {
			steer(Emulator.LEFT, Emulator.RIGHT);
			Thread.sleep(25);
		}
		hold(0);
		long raced = System.currentTimeMillis() - green - paused;
		// the game thread writes the time and the records just after it ends the race
		Emulator.waitUntil("the time in the records", 1000, () -> RaceMode.raceTimeMillis != 0 && GameSettings.selectedRow < 5
				&& GameSettings.levelTimes[GameSettings.currentLevel][GameSettings.selectedRow] == RaceMode.raceTimeMillis);
		assertEquals(1, player().lapCount);
		assertEquals(raced, RaceMode.raceTimeMillis, 300);
		char[] time = new char[6];
		RaceMode.format(RaceMode.raceTimeMillis, time);
		assertEquals(new String(time), RaceMode.resultText);
		assertEquals(RaceMode.raceTimeMillis, GameSettings.levelTimes[GameSettings.currentLevel][GameSettings.selectedRow]);

		// the results show the final time; FIRE goes on to the track's records
		Emulator.waitUntil("the results", 5000, () -> RaceMode.state == 4);
		Thread.sleep(5100);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor(GameSettings.class, 5000);
		assertEquals(4, GameSettings.state);
	}
}
