/*
 * Plays one sound off the calling thread: run stops the previous player, loads and starts the
 * requested one, polls every 50 ms until it leaves STARTED, then closes a player that is not
 * preloaded and its stream and clears GameCanvas.soundBusy so playSound accepts lower-priority
 * sounds again.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundThread extends Thread {
    public byte soundId;
    public byte loops;
    /**
     * Holds the bytes read by loadStream; stays null for preloaded sounds, which play from
     * GameCanvas.players.
     */
    public ByteArrayInputStream soundStream;

    public SoundThread(byte soundId, byte loops) {
        this.soundId = soundId;
        this.loops = loops;
    }

    public final void run() {
        // Stopping first keeps only one sound playing, since currentPlayer is then replaced.
        GameCanvas.stopSound();
        playSoundFile(soundId, loops);
        try {
            if (GameCanvas.currentPlayer != null) {
                // With a negative loop count the player loops, so this wait ends only when a later
                // stopSound deallocates it.
                while (GameCanvas.currentPlayer.getState() == Player.STARTED)
                    Thread.sleep(50);
            }
            // The shared prefetched players of preloaded sounds stay open for their next play.
            if ((GameCanvas.soundTable[soundId][4] & 0x1) == 0)
                GameCanvas.currentPlayer.close();
            if (soundStream != null)
                soundStream.close();
        }
        catch (Exception exception) {}
        // Outside the try, so the busy flag is cleared even when playback or cleanup failed.
        GameCanvas.soundBusy = false;
    }

    /**
     * The first switch reads the bytes for formats 1 to 3 and the second picks the MIME type; any
     * other format plays nothing.
     */
    private void playSoundFile(byte id, byte loopCount) {
        if (!GameCanvas.soundEnabled)
            return;
        try {
            switch (GameCanvas.soundTable[id][0]) {
            case 1:
                loadStream(id);
                break;

            case 2:
                loadStream(id);
                break;

            case 3:
                loadStream(id);
                break;
            }
            switch (GameCanvas.soundTable[id][0]) {
            case 1:
                if (startPlayer(id, loopCount, "t"));
                break;

            case 2:
                if (startPlayer(id, loopCount, "audio/x-wav"));
                break;

            case 3:
                if (startPlayer(id, loopCount, "audio/midi"));
                break;

            default:
                break;
            }
        }
        catch (Exception exception) {}
    }

    private boolean loadStream(int id) {
        boolean ok = true;
        try {
            // Preloaded sounds skip reading, as their data already sits in the prefetched shared
            // player.
            if ((GameCanvas.soundTable[id][4] & 0x1) == 0) {
                byte[] tempData = new byte[GameCanvas.soundTable[id][1]];
                InputStream tempStream = GameCanvas.instance.getClass().getResourceAsStream(GameCanvas.soundFiles[id]);
                int bytesRead = 0;
                while (bytesRead < GameCanvas.soundTable[id][1])
                    bytesRead += tempStream.read(tempData, bytesRead, GameCanvas.soundTable[id][1] - bytesRead);
                tempStream.close();
                soundStream = new ByteArrayInputStream(tempData);
            }
        }
        catch (Exception exception) {
            ok = false;
        }
        return ok;
    }

    private boolean startPlayer(int id, int loopCount, String mimeType) {
        boolean ok;
        ok = true;
        try {
            // Preloaded sounds reuse their shared player; others get a new player over
            // soundStream. realize must come before getControl, and the volume is looked up by
            // index, so volumeLevel 2 gives 60.
            GameCanvas.currentPlayer = (GameCanvas.soundTable[id][4] & 0x1) != 0 ? GameCanvas.players[id] : Manager.createPlayer(soundStream, mimeType);
            GameCanvas.currentPlayer.realize();
            GameCanvas.volumeControl = (VolumeControl)GameCanvas.currentPlayer.getControl("VolumeControl");
            GameCanvas.volumeControl.setLevel(GameCanvas.volumeLevels[GameCanvas.volumeLevel]);
            GameCanvas.currentPlayer.setLoopCount(loopCount);
            GameCanvas.currentPlayer.start();
        }
        catch (Exception exception) {
            ok = false;
        }
        return ok;
    }
}
