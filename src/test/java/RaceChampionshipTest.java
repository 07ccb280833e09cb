import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A championship race ends in the standings (GameSettings state 6), so it runs in a game of its
 * own. The player waits on the grid until a rival has finished.
 */
public class RaceChampionshipTest
{
	@Test
	public void aRivalsFinishEndsThePlayersRaceAtTheLineAndEveryPlaceScoresItsPoints() throws Exception
	{
		RaceTest.startRace(0);
		assertEquals(6, RaceMode.carCount);
		int[] scores = GameSettings.scores.clone();
		// one lap instead of three keeps the test short
		RaceMode.lapCount = 1;

		// 8 held through green brakes the car to a stand; let go, it stays there
		GameCanvas.instance.keyPressed('8');
		Emulator.waitUntil("green", 6000, () -> RaceMode.state == 1);
		Thread.sleep(500);
		GameCanvas.instance.keyReleased('8');
		Thread.sleep(1000);
		assertEquals(0, RaceTest.player().speed);

		// the rivals drive the lap; the first across the line takes first place
		Emulator.waitUntil("a rival finishing", 40000, () -> RaceMode.finishedCount > 0);
		assertEquals(-1, RaceTest.player().lapCount);
		assertTrue(GameSettings.rankOrder[0] < 5);
		assertEquals(8, GameSettings.tempScores[GameSettings.rankOrder[0]]);

		// 2 drives on; the player's first crossing of the line ends its race, a lap early
		RaceMode.raceTimeMillis = 0;
		Emulator.press('2');
		// the game thread writes the place, then the time, just after it ends the race
		Emulator.waitUntil("the finish", 15000, () -> RaceMode.state == 3 && RaceMode.raceTimeMillis != 0);
		assertEquals(0, RaceTest.player().lapCount);
		int place = RaceMode.finishedCount - 1;
		assertTrue(place > 0);
		assertEquals(5, GameSettings.rankOrder[place]);
		assertEquals(RaceTest.POINTS[place], GameSettings.tempScores[5]);

		// FIRE on the results: the cars still racing take the places left, in car order
		Emulator.waitUntil("the results", 5000, () -> RaceMode.state == 4);
		Thread.sleep(5100);
		int finished = RaceMode.finishedCount;
		boolean[] placed = new boolean[6];
		for (int k = 0; k < finished; k++)
			placed[GameSettings.rankOrder[k]] = true;
		GameCanvas.instance.keyPressed(Emulator.FIRE);
		int[] order = GameSettings.rankOrder.clone();
		int[] points = GameSettings.tempScores.clone();
		int[] totals = GameSettings.scores.clone();
		GameCanvas.instance.keyReleased(Emulator.FIRE);
		int car = 0;
		for (int k = finished; k < 6; k++) {
			while (placed[car])
				car++;
			assertEquals(car++, order[k]);
		}
		for (int k = 0; k < 6; k++) {
			assertEquals(RaceTest.POINTS[k], points[order[k]]);
			assertEquals(scores[order[k]] + RaceTest.POINTS[k], totals[order[k]]);
		}

		// on to the standings
		Emulator.waitFor(GameSettings.class, 5000);
		assertEquals(6, GameSettings.state);
	}
}
