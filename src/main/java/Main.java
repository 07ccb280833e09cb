/*
 * Runs the game as a MIDlet. startApp shows the canvas, queues the splash mode and starts a
 * thread. That thread's run loop applies pause requests, initialises queued modes, updates and
 * repaints the current mode, and paces passes to MILLISPERTICK. Modes are handed over through
 * modeStack under modeLock, so StartMode may be called from any thread while init runs on the loop
 * thread. Platform pause and resume only set request flags, which the loop consumes on its next
 * pass. Static helpers load length-prefixed strings from resources into readBuffer and keep
 * progress and settings in record stores as big-endian byte layouts.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Main extends MIDlet implements Runnable {

	public static int ms_iFrame;
	/**
	 * ms_iFrameTicks is the number of whole ticks the last loop pass covered; run raises it to at
	 * least 1 before the next pass.
	 */
	public static int ms_iFrameTicks, ms_iFrameRemainder;
	public static long ms_lStartTime;

	// Timing
	public static long now, tickBaseTime;
	public static final byte FPS_BASE = 10;
	public static final byte FPS_MENU = 20;
	public static final byte FPS_RACE = 20;
	public static byte FPS = FPS_MENU;
	/**
	 * Tick length in milliseconds; with the starting rate of 20 this is 50.
	 */
	public static int MILLISPERTICK = 1000/FPS;

	/** Sets the frame rate and the tick length worked out from it. */
	public static void setFrameRate(byte fps)
	{
		// A rate of zero makes the division below throw ArithmeticException. MILLISPERTICK is
		// recomputed only here, so assigning FPS directly leaves the tick length unchanged.
		FPS = fps;
		MILLISPERTICK = 1000/FPS;
	}
	public static final int MAX_FRAMETIME= 1500;
	public static long ms_lTickTime;

	public static Display display;
	public static boolean ms_iAutopauseAvailable = false;
	public static boolean ms_bPausado;
	/**
	 * These flags are set by pauseGame and resumeGame, which can run on the platform's thread. The
	 * run loop turns them into ms_bPausado at the top of its next pass.
	 */
	public static boolean ms_bRequestPause, ms_bRequestUnpause;
	public static boolean ms_bMidletStarted;
  
	/**
	 * The run loop checks this once per pass; once it is true the loop ends and exitApp is called.
	 */
	public static boolean quitRequested = false;
	// Set by MenuMode, another version's title menu, when it quits through its operator entry.
	public static boolean operatorQuit;

	/**
	 * Entries are looked up by position, for example WheelMenu draws
	 * Main.texts[options[n][itemIndex[n]]]. Adding or removing an entry therefore shifts every
	 * later index that other code uses.
	 */
	public static String[] texts =
{
"Main Menu",
"Championship",
"Quick Race",
"Time Trial",
"Options",
"Help",
"About", 
"Exit", 	

"Vibration ON",
"Vibration OFF",
"New Game",
"Load Game",
"Main Menu", 					
"Sound HIGH", 				
"Sound MEDIUM", 					
"Sound LOW", 				
"Sound OFF", 				
"Activate Sound?",
"",

"Next",
"Circuit",
"Selection",
"City Limit Speedway",
"Rapid River Raceway",
"Thunder Trail Raceway", 					
"Springfield Park Speedway",
"Sunset Creek Raceway", 					
"Big Valley Raceway", 				
"Queensland International Circuit", 					
"Coral Fields Raceway",
"Blazedown International Speedway", 					
"Mount Bigview Raceway ", 
"Redline Speedway 500", 					
"Desert Run Raceway",
"Winston Plains Raceway", 					
"Rushmore Island Circuit", 					
"",

"Race", 					
"Round", 					
"Yes", 					
"No", 					

/* MENU OPCIONES */
"Sound", 				
"PRESS 5 TO CONTINUE", 					 		

/* CARRERA */

"Under construction", 					
"Gear", 					
"Lap", 					
"Pos.", 					
"Km/h", 					
"Time", 					
"FINISH !!", 					
"RACE RESULTS", 					

"PRESS 5 TO START", 					

"FINAL TIME",

"Select Track", 					


"Race records",
"Time", 					
"Trial", 					
"Continue", 					
"Quit Race", 					
"Game paused", 					
"Race records", 					
"Menu", 					
"Quit", 					
"Championship", 					
"New game",

"Continue", 
"", 

"Classification",
"",
					
"Classification",					
"Sunny", 					
"Cloudy", 					
"Rain", 					

/* FINAL DE LA PRIMERA TEMPORADA */

"CONGRATULATIONS!!", 				
"YOU WIN", 					
"1st season", 					
"2nd season", 					
"You have classified to move on to Season 2", 
"A new circuit is",				 
"available in QUICK RACE",					
"and TIME TRIAL modes", 					

"Sound ON", 					
"2 new circuits are", 					
"available", 					
"",
"",
"",
"is now available",				
"in all modes", 					
"BAD LUCK", 					
"PLEASE TRY AGAIN", 					
"You need to finish 1st", 					
"BEST LAP!", 					
"Best Lap",


		/*---------Quit game-----*/						

"Quit Game?", 					

		/*---------Quit championship-----*/				

"Quit Championship?",					
"Quit Race?",					

		/*---------TextosDCredits-----*/							

"---------", 					
" ", 					
"Telvaro", 					
"Racing", 					
"v0.13",			 		
"Published by", 					
"Bluefen Media in", 				
"association with Telvaro", 	
				
"Developed by", 					
"Orvale Games", 			
"Copyright (c) 2007", 					
"BLUEFEN MEDIA.", 					
"Bluefen Media", 					
"",
"Orvale Games", 			
"www.orvalegames.example", 					

"Bluefen Media Team", 		
"Producer", 					
"Martin Hale", 					
"Orvale Games team", 			
"Project manager", 					
"Simon Tate", 					
"Programmers", 					
"Luis Marin Soto", 					
"Artist", 					
"Pablo Ruiz Torres", 			
"Music", 					
"Raul Medina Prieto", 					
"Objective", 					
"Your objective is to classify in first position " +	
		"in the V8 Supercar challenge which takes part over 14 races.",
"V8 Chamionship", 					
"You will be awarded points based on your position in the race\u201d.", 					
"V8 Chamionship", 				
"\u201cComplete all 7 races in season one by classifying in first position in order to go on and compete in season 2 where another 7 races will be awaiting you.", 					
"V8 Chamionship", 				
"The more tracks you complete, the more tracks that will become available in Quick Race and Time Trial modes.", 					
"Quick Race Mode", 					
"If you need a warm up the quick race mode will allow you to get a feel for the tracks and opponents before going into the real V8 championship.", 					
"Time Trial Mode", 					
"Try achieving the best times possible on the tracks available. More tracks will become unlocked as you progress through the championship.", 					
"Controls", 					
"Menu Interface", 					
"5 / FIRE / L_SOFTKEY: Select", 					
"R_SOFTKEY: Back", 					
"4/LEFT: Scroll left", 					
"6/RIGHT: Scroll right", 					
"2/UP: Scroll up", 					
"8/DOWN: Scroll down", 					
"Controls", 					
"In Game",
"R_SOFTKEY: In-game Menu", 					
"4/LEFT: Turn left", 					
"6/RIGHT: Turn right", 					
"8/DOWN: Brake" 					
};


	static String[] strings = { "/en.png" };

	/**
	 * Holds modes queued by StartMode until InitModoSincrono runs them. With four slots, a fifth
	 * StartMode before a flush overflows the array.
	 */
	public static Modo[] modeStack = new Modo[4];
	public static Modo currentMode;
	/**
	 * Guards modeStack, modeCount and modesFlushed between StartMode callers and the loop thread.
	 */
	public static Object modeLock = new Object();
	public static Main ms_Main;

	/**
	 * readBuffer receives resource bytes for readStrings. saveData and sysData are the byte images
	 * written to the TVR and SYS stores.
	 */
	public static byte[] readBuffer = new byte[3400], saveData = new byte[364], sysData = new byte[2];
    private static RecordStore recordStore = null;

	public Main()
	{
		ms_Main = this;
		ms_bPausado = false;
		ms_bRequestPause = false;
		ms_iFrame = 0; // iFrame0 Set primer frame
		TextRenderer.initialized = false;
		ms_bMidletStarted = false;

		// The canvas is created before startApp, which hands GameCanvas.instance to the display.
		new GameCanvas();
	}

	public void startApp()
	{
		// The platform calls startApp again after a pause. Only the first call sets up the
		// display, queues the splash mode and starts the loop thread; later calls resume instead.
		if (!ms_bMidletStarted) {
			ms_bMidletStarted = true;
			display = Display.getDisplay(this);
			display.setCurrent(GameCanvas.instance);
			Main.StartMode(new SplashMode());
			(new Thread(this)).start();
		}
		else
			resumeGame();
	}

	public void pauseApp()
	{
	    // Passing true also asks the run loop to stop updating and repainting.
	    pauseGame(true);
	}
	
	public void destroyApp(boolean unconditional) {}

	public final void exitApp()
	{
		try {
			GameCanvas.stopSound();
			destroyApp(true);
			notifyDestroyed();
			ms_Main = null;
		}
		catch (Exception e) {}
	}

	public static byte modeCount;
	public static boolean modesFlushed;

	/**
	 * Calls init on each queued mode in queue order and leaves the last one as currentMode. If two
	 * modes are queued before a pass, both get init but only the second is updated afterwards.
	 */
	public static void InitModoSincrono()
	{
		synchronized (modeLock) {
			if (modeCount > 0) {
				for (int i = 0; i < modeCount; i++) {
					currentMode = null;
					currentMode = modeStack[i];
					currentMode.init();
				}
				modeCount = 0;
				modesFlushed = true;
			}
		}
	}

	/**
	 * This only queues the mode. It becomes current at the start of the loop's next pass, after
	 * InitModoSincrono has called its init.
	 */
	public static void StartMode(Modo mode)
	{
		synchronized ( modeLock )
		{
			modesFlushed = false;
			modeStack[modeCount] = mode;
			modeCount++;
		}
	}


	public void run()
	{
       // TiempoInicial contaje tiempos fotogramas
       ms_iFrameTicks = 1;
       // Both times start at the same instant, so the first pass is measured from thread start.
       ms_lStartTime = tickBaseTime = System.currentTimeMillis();

		// Tabla seno/coseno: enteros de 32 bits en big-endian
		try {
			// Each table entry is built by OR-ing in four bytes, most significant first, so
			// entries must start at zero. An exception part way leaves the remaining entries as
			// they were.
			DataInputStream is = new DataInputStream(getClass().getResourceAsStream("/sincos.png"));
			for (int i = 0; i < RaceMode.sin.length; i++) {						
				RaceMode.sin[i] |= (char)is.read() << 24;
				RaceMode.sin[i] |= (char)is.read() << 16;
				RaceMode.sin[i] |= (char)is.read() << 8;
				RaceMode.sin[i] |= is.read() & 0xFF;
			}
			is.close();
		}
		catch (Exception e) {}

		try {

			while (!quitRequested)
			{
				if (ms_bRequestPause) {
				    ms_bPausado = true;
					ms_bRequestPause = false;
				}

				if (ms_bRequestUnpause) {
				    ms_bPausado = false;
					ms_bRequestUnpause = false;
				}

				// This runs before update, so a mode queued during the last frame gets init before
				// its first update.
				InitModoSincrono();

				// While paused nothing updates or repaints. The timing below still runs, so the
				// paused time is not made up in extra ticks later.
				if (!ms_bPausado)
		        {
					if (currentMode != null)
					{
						// An exception from update is dropped, so one failing frame does not end
						// the loop.
						try
						{
							currentMode.update();
						}
						catch (Exception e) {}
					}
					ms_iFrame++; // incrementar contador de fotogramas manualmente
					// pintar
					GameCanvas.instance.repaint();
					// serviceRepaints waits for pending paints to finish, so the next update does
					// not overlap drawing.
					GameCanvas.instance.serviceRepaints();
				}

				// Calcular el número de tiempos de frame que hemos avanzado
				// en el último barrido
				now = System.currentTimeMillis();
				// Counts whole ticks since tickBaseTime. At 50 ms per tick, a pass that took 130
				// ms gives 2; the base then moves on by 100, so the spare 30 ms counts toward the
				// next pass.
				ms_iFrameTicks = (int) ((now - tickBaseTime) / MILLISPERTICK);
				if (ms_iFrameTicks <= 0) {
				
					// close frame
					ms_iFrameTicks = 1;
					// A pass shorter than one tick busy-waits until the tick has elapsed, then
					// counts as exactly one tick.
					while(((ms_lTickTime = System.currentTimeMillis() - tickBaseTime)) < (MILLISPERTICK)){;}	
				}
				
				// The 20 ms sleep gives other threads time to run. It comes after the tick count
				// is taken, so it is charged to the next pass.
				try{Thread.sleep(20);}
				catch(InterruptedException e){;}						
				
				tickBaseTime += MILLISPERTICK*ms_iFrameTicks;
			}
		}
		catch (Exception e) {}
		
		//dispara el exit de sistema
		ms_Main.exitApp();
	}

	public static void pauseGame(boolean pauseLoop)
	{
		try {
			if (pauseLoop) ms_bRequestPause = true;
			GameCanvas.stopSound();
			// Only a race in state 1 gets the pause menu. interrupted is set even when the menu
			// was already open.
			if ((currentMode != null) && (currentMode instanceof RaceMode) && RaceMode.state == 1) {
				// A platform pause opens the menu every time; a call with false opens it only if
				// it is not already showing.
				if (pauseLoop || !RaceMode.pauseMenuOpen) {
					RaceMode.openPauseMenu();
				}
				RaceMode.interrupted = true;
			}
		}
		catch (Exception e) {}
	}

    public static void resumeGame()
    {
		// When sound is on, the title menu (except in state 7) and the settings screen call
		// playSound(8, 50). Resuming any other mode plays nothing here.
		if ((currentMode != null) && (currentMode instanceof TitleMenuMode)) {
			if ((TitleMenuMode.state == 7) == true) {
				// En el estado 7 no se reproduce musica
			}
			else if (GameCanvas.soundEnabled == true) {
				GameCanvas.playSound(8,50);
			}
		}

		if ((currentMode != null) && (currentMode instanceof GameSettings)) {
			if (GameCanvas.soundEnabled == true) {
				GameCanvas.playSound(8,50);
			}
		}
        // The unpause itself happens on the loop thread at its next pass.
        ms_bRequestUnpause = true;
    }

	/**
	 * Fills readBuffer from index 0 with the resource bytes that follow fileOffset. It returns
	 * false if anything throws, such as the null stream from a missing resource. With len of -1 it
	 * reads until end of stream; otherwise it stops once a single read call returns len or more
	 * bytes.
	 */
	public static boolean readResource(String filename, int fileOffset, int len)
	{
		DataInputStream is = null;
		boolean ok = true;
		try {
			is = new DataInputStream(Main.ms_Main.getClass().getResourceAsStream(filename));	
			is.skip(fileOffset);
			int n = 0;
			int bytesRead = 0;
			while ((n = is.read(readBuffer, bytesRead, readBuffer.length - bytesRead)) >= 0) {
				bytesRead += n;		
				if ((len != -1) && (n >= len)) {
					break;
				}
			}
			is.close();
		} catch (Exception e) {
				ok = false;
				try {
					if (is != null) {
						is.close();
					}
				}
				catch (Exception e2) {}
		}
		return ok;
	}

	/**
	 * Parses readBuffer from its start as numStrings records. Each record is a two-byte big-endian
	 * length followed by that many bytes, each taken as one char from 0 to 255. For example, bytes
	 * 00 02 41 42 give a two-char string with codes 0x41 and 0x42. If parsing runs past the
	 * buffer, the array comes back with the remaining entries null.
	 */
	public static String[] readStrings(int numStrings)
	{
		String[] stringsArray = null;

		try {			
			int index = 0;
			int length;
			stringsArray = new String[numStrings];
			for (int i = 0; i < numStrings; i++) {
				length = ((readBuffer[index] & 0xFF) << 8) + (readBuffer[index + 1] & 0xFF);
				index += 2;
				StringBuffer buffer = new StringBuffer(length);
				for (int j = 0; j < length; j++) {
					// Negative bytes are shifted up by 256, so a byte stored as -23 becomes char
					// 233.
					buffer.append((char)((readBuffer[index] >= 0) ? readBuffer[index] : 256 + readBuffer[index]));
					index++;
				}
				stringsArray[i] = new String(buffer);
			}
		} catch (Exception e) { }

		return stringsArray;
	}

	public static String[] Load1DStringArray(String filename, int numStrings, int fileOffset, int len)
	{
		String[] array = null;
		// Returns null when the resource could not be read.
		if (Main.readResource(filename, fileOffset, len)) {
			array = Main.readStrings(numStrings);
		}
		return array;
	}

    /**
     * Big-endian: bytes 01 02 03 04 give 0x01020304.
     */
    public static int readInt(byte[] data, int offset)
    {
        return (data[offset] & 0xFF) << 24
            | ((data[offset + 1] & 0xFF) << 16)
            | ((data[offset + 2] & 0xFF) << 8)
            | (data[offset + 3] & 0xFF);
    }

    /**
     * Returns the byte count, so callers can add it straight to their write offset.
     */
    public static int writeInt(int value, byte[] data, int offset)
    {
        data[offset++] = (byte)(value >> 24 & 0xFF);
        data[offset++] = (byte)(value >> 16 & 0xFF);
        data[offset++] = (byte)(value >> 8 & 0xFF);
        data[offset] = (byte)(value & 0xFF);
        return 4;
    }

    /**
     * Opening with create set to true lets the delete run even when the store does not yet exist.
     * A RecordStoreException still counts as success, so the result is false only for other
     * exceptions.
     */
    public static boolean deleteStore(String storeName)
    {
        boolean ok = true;
        recordStore = null;

        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            if (recordStore != null) {
                recordStore.closeRecordStore();
                RecordStore.deleteRecordStore(storeName);
                recordStore = null;
            }
        }
        catch (RecordStoreException e) {
            ok = true;
        }
        catch (Exception e) {
            ok = false;
        }

        return ok;
    }

	/**
	 * Keeps only the last record read, taking record ids as 1 to n. A store with no records, or
	 * any exception such as a missing store, leads to the store being deleted. The result is then
	 * null unless a record was read before the failure.
	 */
	public static byte[] readRecord(String name)
	{
		int n;
		byte[] data = null; 
		recordStore = null;

		try {
			recordStore = RecordStore.openRecordStore(name, false);
			n = recordStore.getNumRecords();

			if (n == 0) {
				recordStore.closeRecordStore();
				deleteStore(name);
				return null;
			}

			for (int i = 0; i < n; i++) {
				data = recordStore.getRecord(i + 1);
			}

			recordStore.closeRecordStore();
		}
		catch (Exception e) {
			deleteStore(name);
		}

		return data;
	}

	/**
	 * Deleting first leaves the store holding just the one record written here, which readRecord
	 * finds as id 1. If the store lacks room, the earlier data has already been deleted and
	 * nothing is written.
	 */
	public static void writeRecord(String name, int size, int index)
	{
		if (!Main.deleteStore(name)) {
			return;
		}

		recordStore = null;

		try {
			recordStore = RecordStore.openRecordStore(name, true);

			if (size > recordStore.getSizeAvailable()) {
				recordStore.closeRecordStore();
				return;
			}

			// An index of 0 writes the save image; any other value writes the settings image.
			if (index == 0) {
				recordStore.addRecord(saveData, 0, size);
			} else {
				recordStore.addRecord(sysData, 0, size);
			}

			recordStore.closeRecordStore();
		}
		catch (Exception e) {
			deleteStore(name);
		}
	}

	/**
	 * With src 0, reads TVR into GameSettings in the order saveData(0) writes it. That order is a
	 * level-count byte, 14 best-time ints, 14 by 5 level-time ints and a championship flag byte,
	 * then a level byte and six groups of four bytes, read only when the flag is 1. With src 1,
	 * reads the vibration flag from the first byte of SYS. Returns false only when readRecord
	 * gives null; any other src returns true without reading.
	 */
	public static boolean loadData(int src)
	{
		byte[] data;
		int idx = 0;

		if (src == 0) {
			if ((data = Main.readRecord("TVR")) == null) {
				return false;
			}

			GameSettings.levelCount = data[idx++];

			for (int i = 0; i < 14; i++) {
				GameSettings.bestTimes[i] = Main.readInt(data, idx);
				idx += 4;
			}

			for (int i = 0; i < 14; i++) {
				for (int j = 0; j < 5; j++) {
					GameSettings.levelTimes[i][j] = Main.readInt(data, idx);
					idx += 4;
				}
			}

			GameSettings.championshipInProgress = data[idx] == 1;
			idx++;

			if (GameSettings.championshipInProgress) {
				GameSettings.currentLevel = data[idx++] - 1;
				for (int i = 0; i < 6; i++) {
					GameSettings.playerOrder[i] = data[idx++];
					GameSettings.scores[i] = data[idx++];
					GameSettings.seatFrames[i] = data[idx++];
					GameSettings.seatOrder[i] = data[idx++];
				}
			} else {
				idx += 24;
			}
		}

		if (src == 1) {
			if ((data = Main.readRecord("SYS")) == null) {
				return false;
			}

			if (data[idx] == 1) {
				GameCanvas.vibrateAllowed = true;
			} else {
				GameCanvas.vibrateAllowed = false;
			}
		}

		return true;
	}

	public static void saveData(int dest)
	{
		int idx = 0;
		int len;
		String name;

		if (dest == 0) {
			// Byte 0 is the level count, best times fill 1 to 56 and level times fill 57 to 336.
			// The flag is at 337, the level at 338 and the groups at 339 to 362, giving 363 bytes
			// in the 364-byte buffer.
			Main.saveData[idx++] = (byte)GameSettings.levelCount;

			for (int i = 0; i < 14; i++) {
				idx += Main.writeInt(GameSettings.bestTimes[i], Main.saveData, idx);
			}

			for (int i = 0; i < 14; i++) {
				for (int j = 0; j < 5; j++) {
					idx += Main.writeInt(GameSettings.levelTimes[i][j], Main.saveData, idx);
				}
			}

			// The level and groups are written even when no championship is running; loadData
			// skips them in that case.
			Main.saveData[idx++] = (byte)((GameSettings.championshipInProgress) ? 1 : 0);
			Main.saveData[idx++] = (byte)GameSettings.currentLevel;

			for (int i = 0; i < 6; i++) {
				Main.saveData[idx++] = (byte)GameSettings.playerOrder[i];
				Main.saveData[idx++] = (byte)GameSettings.scores[i];
				Main.saveData[idx++] = (byte)GameSettings.seatFrames[i];
				Main.saveData[idx++] = (byte)GameSettings.seatOrder[i];
			}

			name = "TVR";
			len = idx;
		} else if (dest == 1) {
			if (GameCanvas.vibrateAllowed) {
				sysData[0] = (byte)1;
			} else {
				sysData[0] = (byte)0;
			}
			name = "SYS";
			// Only sysData[0] is set here; the second byte is written with whatever sysData[1]
			// currently holds.
			len = 2;
		} else {
			return;
		}

		Main.writeRecord(name, len, dest);
	}
}
