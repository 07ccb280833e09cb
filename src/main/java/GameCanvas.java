/*
 * Full-screen canvas that turns key events into held-key bitmasks, forwards paint and key calls to
 * Main.currentMode, and plays sounds. keyPressed and keyReleased set and clear bits in
 * gameActionBits and keyCodeBits and flags in softKeyPressed, which modes then poll through
 * isGameActionDown, isKeyDown and consumeSoftKey. The constructor stores instance before
 * loadSounds, which needs it to read resources. playSound hands each sound to a SoundThread, and
 * both share currentPlayer, currentPriority and soundBusy as the playback state.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends FullCanvas
{
    /**
     * Bit n of word n >> 6 is set while game action n is held, so the two words cover actions 0 to
     * 127.
     */
    static public long[] gameActionBits = new long[2];
    /**
     * Same layout for raw key codes; four words cover codes 0 to 255.
     */
    static public long[] keyCodeBits = new long[4];
    /**
     * The handlers here write index 0 for code -6, 1 for -7 and 2 for -8.
     */
    static public boolean[] softKeyPressed = new boolean[5];

    public static GameCanvas instance = null;
    /**
     * Seeded with 0, so every run draws the same sequence.
     */
    static public Random random = new Random(0);

    /**
     * Indexed by sound id like soundFiles; playSound lets a sound interrupt a playing one only
     * when its value here is higher.
     */
    static public final byte[] soundPriorities = new byte[] { 5, 30, 10, 5, 5, 20, 20, 5, 25 };
    static public String[] soundFiles = new String[] { "/OK.mid", "/RaceStart.mid", "/Goal2.mid", "/Lap.mid", "/Crash.mid", "/Win2.mid", "/Lose.mid", "/Back.mid", "/Title.mid" };
    /**
     * Per sound: column 0 is the format (1 tone, 2 wav, 3 midi in SoundThread), column 1 the exact
     * byte length read from the resource, and bit 0 of column 4 marks sounds preloaded by
     * loadSounds; every row here has that bit clear, so each play reads its file again.
     */
    static public short[][] soundTable = { { 3, 156, 0, 90, 0 }, { 3, 307, 0, 90, 0 }, { 3, 2551, 0, 90, 0 }, { 3, 177, 0, 90, 0 }, { 3, 132, 0, 90, 0 }, { 3, 4098, 0, 90, 0 }, { 3, 860, 0, 90, 0 }, { 3, 156, 0, 90, 0 }, { 3, 10622, 0, 90, 0 } };
    static public Player[] players;

    // Sine of 0..90 degrees in 5-degree steps, scaled by 10000
    static {
        short[] sineTable = new short[] {
            0, 872, 1736, 2588, 3420, 4226, 5000, 5736, 6428, 7071, 7660, 8192, 8660, 9063, 9397, 9659, 9848, 9962, 10000
        };
    }

    static public boolean soundEnabled = true;
    static public VolumeControl volumeControl;
    static public Player currentPlayer;
    static public byte currentPriority;
    static public InputStream[] soundStreams;
    /**
     * True from playSound until the SoundThread ends, so an equal or lower priority sound is
     * refused even before the player has started.
     */
    static public boolean soundBusy;
    static public byte[][] soundData;

    static public boolean vibrateAllowed = true;
    static public boolean vibrateEnabled = true;
    static public boolean soundAvailable = true;
    // Set from the JAD's Operator-Url by MenuMode, another version's title menu.
    static public boolean operatorMenu;
    static public String operatorUrl;
    /**
     * Index into volumeLevels; the default 3 gives player level 100.
     */
    public static int volumeLevel = 3;
    static public final int[] volumeLevels = { 0, 30, 60, 100 };

    public static int raceStartTicks;
    static public int raceStartDistance;

    /**
     * A positive mod gives 0 to mod - 1; a negative mod keeps the sign of the raw value, so -10
     * gives -9 to 9. A mod of zero throws ArithmeticException.
     */
    public static int randomInt(int mod) {
        return (mod < 0) ? random.nextInt() % -mod : (Math.abs(random.nextInt()) % mod);
    }

    public GameCanvas()
    {
        // Set before loadSounds, which reads resources through GameCanvas.instance.
        GameCanvas.instance = this;
        setFullScreenMode(true);
        TextRenderer.loadAssets();
        loadSounds();
    }

    /**
     * Collects garbage before every frame; exceptions from rendering are swallowed so one bad
     * frame does not stop painting.
     */
    public final void paint(Graphics graphics)
    {
        Runtime.getRuntime().gc();

        try {
            TextRenderer.setGraphics(graphics);

            try {
                if (Main.currentMode != null)
                    Main.currentMode.render(graphics);
            } catch (Exception exception) {}
        } catch (Exception exception) {}
    }

    public final void keyPressed(int keyCode)
    {
        int actionCode = 0;
        boolean isSpecial = true;

        // Codes -6, -7 and -8 only set soft key flags; every other code sets its game-action bit,
        // and codes 0 to 255 also set their key-code bit, so code 200 sets bit 8 of
        // keyCodeBits[3].
        if(keyCode >= 0)
        {
            switch(keyCode)
            {
            case -6:
                softKeyPressed[0] = true;
                break;

            case -7:
                softKeyPressed[1] = true;
                break;

            default:
                // Codes of 256 and up have no bit and are not tracked as keys.
                if (keyCode < 256)
                    keyCodeBits[keyCode >> 6] |= 1L << (keyCode % 64);
                isSpecial = false;
                break;
            }
        } else {
            switch(keyCode)
            {
            case -6:
                softKeyPressed[0] = true;
                break;

            case -7:
                softKeyPressed[1] = true;
                break;

            case -8:
                softKeyPressed[2] = true;
                break;

            default:
                isSpecial = false;
                break;
            }
        }

        if (!isSpecial) {
            actionCode = getGameAction(keyCode);
            // A negative game action would give a negative index and throw.
            gameActionBits[actionCode >> 6] |= 1L << (actionCode % 64);
        }

        try {
            // The mode is told of the press only once Main.modesFlushed is true; the bits above
            // are recorded either way.
            if ((Main.currentMode != null) && Main.modesFlushed)
                Main.currentMode.keyPressed();
        }
        catch (Exception exception) {}
    }

    public final void keyReleased(int keyCode)
    {
        super.keyReleased(keyCode);

        if(keyCode >= 0)
        {
            switch(keyCode)
            {
            case -6:
                softKeyPressed[0] = false;
                break;

            case -7:
                softKeyPressed[1] = false;
                break;

            default:
                // Clears the bit.
                if (keyCode < 256)
                    keyCodeBits[keyCode >> 6] &= -1L - (1L << (keyCode % 64));
                break;
            }
        } else {
            switch(keyCode)
            {
            case -6:
                softKeyPressed[0] = false;
                break;

            case -7:
                softKeyPressed[1] = false;
                break;

            case -8:
                softKeyPressed[2] = false;
                break;
            }
        }

        // Unlike keyPressed, this also runs for soft keys. -1L - (1L << n) has every bit but n
        // set, for n = 3 it is -9.
        int actionCode = getGameAction(keyCode);
        gameActionBits[actionCode >> 6] &= -1L - (1L << (actionCode % 64));

        if(Main.currentMode != null) Main.currentMode.keyReleased();
    }

    /**
     * Soft key flags are left as they are.
     */
    static public void clearKeys()
    {
        for(int i = 0; i < gameActionBits.length; i++) gameActionBits[i] = 0L;
        for(int i = 0; i < keyCodeBits.length;  i++) keyCodeBits[i]  = 0L;
    }

    /**
     * Read-and-clear, so one press is reported once even when polled every frame.
     */
    static public final boolean consumeSoftKey(int softKey)
    {
        boolean pressed = softKeyPressed[softKey];
        softKeyPressed[softKey] = false;
        return pressed;
    }

    static public final boolean isGameActionDown(int actionCode, boolean clear)
    {
        // When clear is true the bit is also cleared, so a held key is seen as down only once until it
        // is pressed again.
        boolean state = ((gameActionBits[actionCode >> 6] & (1L << (actionCode % 64))) != 0L);
        if(clear) gameActionBits[actionCode >> 6] &= -1L - (1L << (actionCode % 64));
        return state;
    }

    /**
     * Only codes 0 to 255 have a word; 256 indexes past keyCodeBits and throws.
     */
    static public final boolean isKeyDown(int keyCode, boolean clear)
    {
        boolean state = ((keyCodeBits[keyCode >> 6] & (1L << (keyCode % 64))) != 0L);
        if(clear) keyCodeBits[keyCode >> 6] &= -1L - (1L << (keyCode % 64));
        return state;
    }

    /**
     * Pausing while the canvas is hidden keeps the game from running in the background until
     * showNotify resumes it.
     */
    public final void hideNotify()
    {
        Main.pauseGame(true);
    }

    public final void showNotify()
    {
        Main.resumeGame();
    }

    /**
     * For each row flagged in bit 0 of column 4, reads exactly the column-1 byte count into memory
     * and prefetches a Player over it so SoundThread can start it without reloading; a failure
     * leaves that player null.
     */
    static private void loadSounds() {
        soundData = new byte[soundTable.length][];
        players = new Player[soundTable.length];
        soundStreams = new InputStream[soundTable.length];

        for (int i = 0; i < soundData.length; i++) {
            if ((soundTable[i][4] & 0x1) != 0) {
                try {
                    InputStream tempStream = GameCanvas.instance.getClass().getResourceAsStream(soundFiles[i]);
                    byte[] tempData = new byte[soundTable[i][1]];

                    int bytesRead = 0;
                    // read may return fewer bytes than asked, so this loops until the buffer is
                    // full.
                    while (bytesRead < soundTable[i][1])
                        bytesRead += tempStream.read(tempData, bytesRead, soundTable[i][1] - bytesRead);
                    tempStream.close();

                    soundStreams[i] = new ByteArrayInputStream(tempData);
                    players[i] = Manager.createPlayer(soundStreams[i], soundTable[i][0] == 1 ? "t" : "audio/midi");
                    players[i].prefetch();
                }
                catch (Exception e) { }
            }
            else
                soundData[i] = null;
        }
    }

    static public void playSound(int soundId, int loops) {
        if (soundEnabled) {
            // Example: Crash (priority 5) requested while Title (25) is busy is dropped; Title
            // requested during Crash starts a thread that stops Crash first. Once nothing is busy
            // or started, any sound passes.
            if (currentPriority >= soundPriorities[soundId] && (soundBusy || (currentPlayer != null && currentPlayer.getState() == Player.STARTED)))
                return;

            soundBusy = true;
            currentPriority = soundPriorities[soundId];
            (new SoundThread((byte)soundId, (byte)loops)).start();
        }
    }

    /**
     * deallocate stops the player and frees its resources without closing it, so a prefetched
     * shared player can be started again.
     */
    static public void stopSound() {
        try {
            if ((currentPlayer != null) && (currentPlayer.getState() != Player.CLOSED))
                currentPlayer.deallocate();
        }
        catch (Exception e) { }
    }

    /**
     * Needs both flags; SplashMode.init clears vibrateEnabled.
     */
    static public void vibrate() {
        try {
            if (vibrateEnabled && vibrateAllowed)
                Main.display.vibrate(200);
        } catch (Exception exception) {}
    }
}
