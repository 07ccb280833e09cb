import javax.microedition.lcdui.Canvas;

/**
 * Test helper: starts the game once per test JVM in MicroEmulator's window (under Xvfb), with the
 * MIDlet loaded by the system class loader so the tests see the game's static state, and presses
 * keys on GameCanvas as the emulator does.
 */
public class Emulator
{
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static boolean started;

	public static synchronized void start() throws Exception
	{
		if (!started) {
			started = true;
			org.microemu.app.Main.main(new String[] { "--usesystemclassloader", "--rms", "memory",
					"--resizableDevice", "208", "208", "--propertiesjad", "game.jad", "Main" });
		}
		waitFor(TitleMenuMode.class, 30000);
	}

	/** Waits until the current mode is of the given class, and the mode queue is flushed. */
	public static void waitFor(Class mode, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (!(mode.isInstance(Main.currentMode) && Main.modesFlushed)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("no " + mode.getName() + ", current mode " + Main.currentMode);
			Thread.sleep(20);
		}
	}

	/** Waits until the condition holds. */
	public static void waitUntil(String what, long millis, java.util.concurrent.Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	/**
	 * Presses and releases a key, with a few frames between and after. A key that the game has not
	 * taken yet stays down until the game loop has run two frames, as on a busy machine a frame can
	 * come later than the release.
	 */
	public static void press(int keyCode) throws Exception
	{
		int frame = Main.ms_iFrame;
		GameCanvas.instance.keyPressed(keyCode);
		Thread.sleep(120);
		for (long end = System.currentTimeMillis() + 3000; Main.ms_iFrame - frame < 2 && System.currentTimeMillis() < end
				&& (GameCanvas.gameActionBits[0] != 0 || GameCanvas.softKeyPressed[0] || GameCanvas.softKeyPressed[1]);)
			Thread.sleep(10);
		GameCanvas.instance.keyReleased(keyCode);
		Thread.sleep(120);
	}

	/** From the title menu to the main menu wheel, answering a first "Activate Sound?" with its first entry. */
	public static void toMainMenu() throws Exception
	{
		start();
		waitUntil("the title menu", 10000, () -> TitleMenuMode.state == 7 || TitleMenuMode.state == 0);
		if (TitleMenuMode.state == 7) {
			press(FIRE);
			waitUntil("the main menu", 5000, () -> TitleMenuMode.state == 0);
		}
	}

	/** Turns the main menu wheel to the entry (0 Championship, 1 Quick Race, 2 Time Trial) and opens it with FIRE. */
	public static void open(int entry) throws Exception
	{
		toMainMenu();
		for (int i = 0; i < 7 && WheelMenu.selected != entry; i++)
			press(UP);
		press(FIRE);
		waitFor(GameSettings.class, 10000);
	}
}
