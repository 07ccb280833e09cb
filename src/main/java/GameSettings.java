/*
 * Drives the pre-race and post-race screens as a tick-based state machine: a loading screen, track
 * selection, the per-track time table, the standings table, a continue panel, and the ending and
 * bonus screens. update applies any pending nextState through enterState, then polls the wheel
 * menu or the panel; keyPressed reads keys and either sets nextState or raises a delayed request;
 * render draws the current state and advances frame. Nearly all state is static and shared with
 * RaceMode, TitleMenuMode and TextRenderer, so the chosen track, the scores and the best times
 * outlive each instance. States 100 and 101 hand control to RaceMode and TitleMenuMode.
 */
import javax.microedition.lcdui.Graphics;

public final class GameSettings extends Modo {
	public static int state;
	public static int nextState;
	public static boolean paused;
	public static boolean started;
	/**
	 * Sprite ids for this screen; entry 0 is replaced by 34 when state 102 is entered.
	 */
	public static short[] spriteIds = new short[] {1, 13, 14, 17, 18, 21, 34, 35, 29};
	/**
	 * Row fill colour, row border colour and row shadow colour, in that order, for the table rows
	 * drawn in states 4 and 6.
	 */
	public static final int[] palette = new int[] {0x441111, 0xFC9B00, 0x000000};
	public static int scrollY;
	/**
	 * Width and height of sprite 37, the track box drawn at y 109; the track origin and label
	 * positions are placed from these.
	 */
	public static final int itemWidth = TextRenderer.spriteLayouts[37][3];
	public static final int itemHeight = TextRenderer.spriteLayouts[37][4];
	public static final int baseY = 100 + 9 + itemHeight / 2;
	/**
	 * Per-track pixel shift added to the track origin (52, baseY); only track 3 is moved, 14
	 * pixels to the left.
	 */
	public static final byte[][] offx = new byte[][] {{0, 0}, {0, 0}, {0, 0},
			{-14, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0},
			{0, 0}, {0, 0}, {0, 0}};
	public static final int labelY = 100 + 9 + itemWidth / 5;
	public static String currentLabel;
	public static int[][] levelNameIds = {{22}, {23}, {24}, {25}, {26}, {27},
			{28}, {29}, {30}, {31}, {32}, {33}, {34}, {35}};
	public static byte[][] levelFrames = {{0, 1}, {0, 1}, {0, 1}, {0, 1},
			{0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1},
			{0, 1}, {0, 1}};
	public static int textPadding = 5;
	public static int titleY = 73;
	public static int[] nextSeasonTextIds = new int[] {77};
	public static int introPhase;
	public static int slideDistance;
	public static final short[][] trialOptions = {{53}, {54}};
	public static final short[][] continueOptions = {{64}, {65}};
	public static final short[][] newGameOptions = {{64}};
	public static int markerY;
	public static int titleHalfWidth;
	public static boolean showMarker;
	public static final int[][] modeTextIds = new int[][]{{20, 21}, {19, 20},
			{11, 66}, {55, 56}, {60, 66}, {63, 61}, {68, 69}, {66, 66}};
	public static final String[] playerNames = new String[]{"R. Stone",
			"T. Vale", "J. Marsh", "L. Grey", "P. Lind", "N. Hart"};
	/**
	 * playerOrder maps a standings slot to an index into playerNames; seatOrder and seatFrames are
	 * filled with it by shuffleOrder.
	 */
	public static int[] playerOrder = new int[6];
	public static int[] seatOrder = new int[6];
	public static int[] seatFrames = new int[6];
	public static int levelCount;
	public static int maxLevel;
	public static int bonusCount;
	public static int currentLevel;
	public static int weather;
	public static boolean locked;
	public static boolean championshipInProgress;
	public static boolean loadedFromSave;
	public static boolean raceStarted;
	/**
	 * Random value from 0 to 2 per track, set in init and copied into weather when a race
	 * starts.
	 */
	public static int[] levelWeather = new int[14];
	public static int subState;
	public static int[] rankOrder = new int[6];
	public static int[] sortedRanks = new int[6];
	public static int[] tempScores = new int[6];
	public static int[] scores = new int[6];
	/**
	 * Not read anywhere in this class.
	 */
	public static final int[] placePoints = {8, 6, 4, 2, 1, 0};
	public static int frame;
	public static int bonusTimer;
	public static final String emptyTimeText = new String("0'00\"0");
	public static char[] timeBuffer = new char[6];
	/**
	 * Five recorded times per track, shown as the rows of state 4; bestTimes holds one time per
	 * track for the label in states 1 and 2.
	 */
	public static int[][] levelTimes = new int[14][5];
	public static String[] rowTimes = new String[5];
	public static boolean browseMode;
	public static int selectedRow;
	public static int[] bestTimes = new int[14];
	public static final short[][] quitOptions = {{40}, {39}};

	// 599999 marks a time that has not been recorded yet
	static {
		for (int i = 0; i < 14; i++) {
			bestTimes[i] = 599999;
			for (int j = 0; j < 5; j++) {
				levelTimes[i][j] = 599999;
			}
		}
	}

	/**
	 * A value of -1 selects state 0; the chosen state is only queued here and is entered on the
	 * first update.
	 */
	public GameSettings(int startState) {
		started = false;
		paused = false;
		Modo.hasRequest = false;

		setNextState(startState == -1 ? 0 : startState);

		maxLevel = levelCount;
	}

	private static void setNextState(int newState) {
		nextState = newState;
	}

	/**
	 * Applies a state change: it sets state, restarts the frame counter, and runs the one-time
	 * setup for the new state; rendering and input rely on the fields it prepares here.
	 */
	private static void enterState(int newState) {
		int i;
		state = newState;
		frame = 0;

		switch (state) {
			case 1 : {
				showMarker = true;
				markerY = titleY;
				subState = 0;

				// Half the width of the track name plus padding; render places marker sprites 142
				// and 143 this far either side of centre.
				titleHalfWidth = (TextRenderer.measureText(0, Main.texts[22 + currentLevel]) / 2)
						+ textPadding;

				shuffleOrder();

				// Selection 2 in the title menu shows the track's best time, or the empty time
				// text if none has been recorded.
				if (TitleMenuMode.lastSel == 2) {
					if (bestTimes[currentLevel] == 599999) {
						currentLabel = emptyTimeText;
					} else {
						RaceMode.format(bestTimes[currentLevel], timeBuffer);
						currentLabel = new String(timeBuffer);
					}
				}

				RaceMode.currentTrack = currentLevel;
				RaceMode.loadTrack(currentLevel);
				// Track 3 gets origin (38, baseY) because of its offx shift; every other track
				// gets (52, baseY).
				RaceMode.layoutTrack(52 + offx[currentLevel][0], baseY
						+ offx[currentLevel][1]);

				scrollY = 0;
			} break;

			case 2 : {
				shuffleOrder();
				showMarker = false;

				// The next track is always the current one plus one, so callers that want the same
				// track again decrement currentLevel before entering state 2.
				currentLevel++;
				RaceMode.currentTrack = currentLevel;
				RaceMode.loadTrack(currentLevel);

				RaceMode.layoutTrack(52 + offx[currentLevel][0], baseY
						+ offx[currentLevel][1]);

				subState = 0;
				scrollY = 0;
			} break;

			case 3 : {
				WheelMenu.initList(trialOptions, 104, 104, 20, 0, 9, 0, 0, 1);
			} break;

			case 4 : {
				// In browse mode (browseMode) nothing is saved; otherwise the data is saved
				// before the times are shown.
				if (!browseMode) {
					Main.saveData(0);
				}

				scrollY = 0;
				// The header is measured as if it read 1/14; the width is the same for every track
				// number below 10.
				titleHalfWidth = (TextRenderer.measureText(1,
						new StringBuffer().append(Main.texts[38]).append(" ")
								.append(1).append("/").append(14).toString()) / 2)
						+ textPadding;

				for (i = 0; i < 5; i++) {
					if (levelTimes[currentLevel][i] == 599999) {
						rowTimes[i] = emptyTimeText;
					} else {

						RaceMode.format(levelTimes[currentLevel][i],
								timeBuffer);
						rowTimes[i] = new String(timeBuffer);
					}
				}
			} break;

			case 5 : {
				raceStarted = false;

				if (TitleMenuMode.bFinished) {
					levelCount = 14;
				}

				// Offers the continueOptions list only right after a mid-series track has finished
				// (championshipInProgress); championshipInProgress is then cleared and the series restarts at
				// track 0 with zero scores.
				WheelMenu.initList(championshipInProgress
						? continueOptions
						: newGameOptions, 104, 104, 20, 0, 9, 0, 0, 1);

				championshipInProgress = false;

				for (i = 0; i < 6; i++) {
					scores[i] = 0;
				}

				currentLevel = 0;
			} break;

			case 6 : {
				// Sorts a copy of the scores in descending order and moves the entry indices along
				// with them, so sortedRanks[0] is the leader. The <= comparison also swaps equal
				// scores, so ties put the higher index first: with six equal scores sortedRanks
				// becomes 5,4,3,2,1,0.
				int[] array = new int[6];

				for (i = 0; i < 6; i++) {
					array[i] = scores[i];
					sortedRanks[i] = i;
				}

				int k;
				int l;
				int temp;

				for (k = 0; k < 5; k++) {
					for (l = 4; l >= k; l--) {
						if (array[l] <= array[l + 1]) {
							temp = array[l];
							array[l] = array[l + 1];
							array[l + 1] = temp;

							temp = sortedRanks[l];
							sortedRanks[l] = sortedRanks[l + 1];
							sortedRanks[l + 1] = temp;
						}
					}
				}
			} break;

			case 7 : {
				TitleMenuMode.setupPanel(101 - 6, 0, quitOptions, 104);
			} break;

			case 100 : {
				browseMode = false;
				Main.StartMode(new RaceMode());
			} break;

			case 101 : {
				Main.StartMode(new TitleMenuMode());
			} break;

			case 102 : {
				introPhase = 0;
				bonusTimer = 0;
				// maxLevel opens one more track, at most 14, and bonusCount is the number of tracks
				// this opens; the title menu then makes maxLevel the new levelCount.
				maxLevel = Math.min(levelCount + 1, 14);
				bonusCount = maxLevel - levelCount;

				spriteIds[0] = 34;

				// Loads the sprite set and frame choices that the intro screen uses before it is
				// drawn.
				TextRenderer.markUsed(new short[] {1, 13, 17, 36});
				TextRenderer.setFrameIndices(1, new byte[] {6, 8});
				TextRenderer.setFrameIndices(13, new byte[] {5, 7});
				TextRenderer.refreshImages();

				RaceMode.clearSpriteQueue();

				GameCanvas.playSound(5, 1);
			} break;

			case 103 : {
				// Starting offset for the two ending lines: half the wider of the two texts plus
				// 104, so the lines begin far enough to the side to slide in from outside the
				// centre.
				slideDistance = Math.max(
						TextRenderer.measureText(0, Main.texts[89]), TextRenderer
								.measureText(0, Main.texts[90])) / 2
						+ 104;

				GameCanvas.playSound(6, 1);
			} break;

			case 105 : {
			} break;

		}
	}

	/**
	 * Runs once while the loading screen (state 104) is drawn with the progress bar, then leaves
	 * state at 0. The constructor's queued nextState is entered on the next update.
	 */
	public final void init() {
		int i;
		Main.ms_iAutopauseAvailable = false;
		Main.FPS = Main.FPS_MENU;
		// 20 frames per second gives 50 milliseconds per tick.
		Main.MILLISPERTICK = 1000 / Main.FPS;

		scrollY = 0;
		started = false;
		paused = false;
		Modo.hasRequest = false;

		TextRenderer.progressTotal = 100;
		TextRenderer.progressIndex = 0;
		TextRenderer.progressEnabled = true;
		state = 104;

		TextRenderer.markUsed(new short[] {0, 1, 13, 14, 15, 16, 17, 34, 35, 29});
		TextRenderer.setFrameIndices(1, new byte[] {-1, 7});
		TextRenderer.setFrameIndices(13, new byte[] {-1, 5});
		TextRenderer.setFrameIndices(35, new byte[] {-1, 0, 1, 2, 3});
		TextRenderer.refreshImages();

		for (i = 0; i < 14; i++) {
			levelWeather[i] = Math.abs(GameCanvas.random.nextInt()) % 3;
		}

		TextRenderer.progressEnabled = false;
		state = 0;
	}

	/**
	 * Fills seatOrder and playerOrder. In title selection 0, after the first track, it only mixes
	 * the seats already holding 0 to 2; every other case draws fresh random orders.
	 */
	private static void shuffleOrder() {
		int i;
		if (TitleMenuMode.lastSel == 0 && currentLevel != 0) {
			int[] array = new int[3];
			int j;
			int temp;

			// Builds the reverse map, seat number to entry, for seats 0 to 2 among the first five
			// entries. It then swaps neighbouring seats, each with about even odds, and writes the
			// new seat numbers back.
			for (i = 0; i < 5; i++) {
				if (seatOrder[i] < 3) {
					array[seatOrder[i]] = i;
				}
			}

			for (i = 0; i < 3; i++) {
				if (Math.abs(GameCanvas.random.nextInt()) % 1000 < 500) {

					temp = array[i];
					array[i] = array[(i + 1) % 3];
					array[(i + 1) % 3] = temp;
				}
			}

			for (j = 0; j < 3; j++) {
				seatOrder[array[j]] = j;
			}

		} else {

			int[] freeNames = new int[6];
			int[] freeSeats = new int[6];

			for (i = 0; i < 6; i++) {
				freeNames[i] = i;
				freeSeats[i] = i;
			}

			int namePick;
			int seatPick;
			int n;

			// Each step picks a random index among the remaining values, stores that value, and
			// shifts the tail left by one to remove it, so each of 0 to 5 is used once. At the
			// last step (i == 5) only index 0 is left, and the modulus would be zero.
			for (i = 0; i < 6; i++) {
				// Math.abs(nextInt() % (5 - i)) gives 0 to 4 - i; at i = 0 this is 0 to 4.
				namePick = i == 5 ? 0
						: Math.abs(GameCanvas.random.nextInt() % (6 - i - 1));
				seatPick = i == 5 ? 0
						: Math.abs(GameCanvas.random.nextInt() % (6 - i - 1));
				playerOrder[i] = freeNames[namePick];
				seatOrder[i] = freeSeats[seatPick];

				for (n = namePick; n < 5; n++) {
					freeNames[n] = freeNames[n + 1];
				}

				for (n = seatPick; n < 5; n++) {
					freeSeats[n] = freeSeats[n + 1];
				}

				seatFrames[i] = i % 5;
			}
		}
	}

	/**
	 * Called every tick; it enters a queued state first so that the polling below sees the new
	 * state.
	 */
	public final void update() {
		if (state != nextState) {
			enterState(nextState);
		}

		// A request is acted on only after render has seen Modo.hasRequest, setting paused and
		// then started, so the screen draws at least one frame before jumping to
		// Modo.delayedState. nextState is not changed.
		if (Modo.hasRequest && started) {

			enterState(Modo.delayedState);
		}

		switch (state) {
			case 3 : {
				WheelMenu.update();

				// WheelMenu.confirmed is treated as the signal that a choice was made. Choice 0
				// goes to track selection; any other choice opens the time table at track 0 in
				// browse mode.
				if (WheelMenu.confirmed) {
					if (WheelMenu.selected == 0) {
						GameCanvas.playSound(0, 1);
						setNextState(1);
					} else {

						GameCanvas.playSound(0, 1);
						setNextState(4);
						currentLevel = 0;
						browseMode = true;
					}
				}
			} break;

			case 5 : {
				WheelMenu.update();

				if (WheelMenu.confirmed) {
					if (WheelMenu.selected == 0) {
						GameCanvas.playSound(0, 1);
						setNextState(1);
						loadedFromSave = false;
					} else {

						GameCanvas.playSound(0, 1);
						setNextState(6);
						loadedFromSave = true;
						// Choosing the second entry reloads the saved data and shows the standings
						// without racing.
						Main.loadData(0);
					}
				}
			} break;

			case 7 : {
				int panelChoice = TitleMenuMode.takeChoice();

				if (panelChoice == 0) {
					// State 2 increments currentLevel on entry, so decrementing it first reloads
					// the same track.
					currentLevel--;
					GameCanvas.playSound(0, 1);
					setNextState(2);
				} else if (panelChoice == 1) {
					if (raceStarted) {
						GameCanvas.stopSound();
						GameCanvas.playSound(0, 1);
					}

					Modo.requestDelayedState(101);
				}
			} break;

		}
	}

	/**
	 * Always draws background sprite 32. The two caption lines from modeTextIds are drawn only for
	 * states 0 and 3 to 7, because states 1 and 2 draw their own header.
	 */
	private static void drawModeText(Graphics graphics) {
		TextRenderer.drawSprite(32, 0, 0, 0, 0);

		if (state >= modeTextIds.length || state == 2 || state == 1) {
			return;
		}

		TextRenderer.drawText(graphics, 0, Main.texts[modeTextIds[state][0]],
				206, 28, 10);

		// If the first caption is an empty string, the second caption is drawn alone higher up, at
		// (204, 37), instead of under it at (198, 47).
		if (Main.texts[modeTextIds[state][0]].length() != 0) {
			TextRenderer.drawText(graphics, 0, Main.texts[modeTextIds[state][1]],
					198, 47, 10);
		}

		else {
			TextRenderer.drawText(graphics, 0, Main.texts[modeTextIds[state][1]],
					204, 37, 10);
		}
	}

	/**
	 * Adds two particles per call just above the top edge. x is 104 plus or minus up to 103, and y
	 * is -20 plus or minus up to 14. Each colour channel is 32 + (0 to 222), so every channel
	 * stays between 32 and 254.
	 */
	private static void spawnSparks() {
		for (int i = 0; i < 2; i++) {
			RaceMode.addSprite(104 + GameCanvas.random.nextInt() % 104, -20
					+ GameCanvas.random.nextInt() % 15,
					(byte) (GameCanvas.random.nextInt() % 2), (byte) 5, (byte) 0,
					(byte) 0, (byte) 2, (byte) 2, (byte) 46,
					((32 + Math.abs(GameCanvas.random.nextInt() % 223)) << 16)
							+ ((32 + Math.abs(GameCanvas.random.nextInt() % 223)) << 8)
							+ (32 + Math
									.abs(GameCanvas.random.nextInt() % 223)));
		}
	}

	/**
	 * Draws the current state and then advances frame. The reveal animations (table rows, track
	 * outline, sliding text) are timed from frame, which enterState resets.
	 */
	public final void render(Graphics graphics) {
		int leftSoftkey = 138;
		int rightSoftkey = 139;

		// The standings reveal one row per three frames (shownRanks, capped at 6); the time table
		// starts with one row and adds one per three frames (shownTimes, capped at 5).
		int shownRanks = frame / 3;
		int shownTimes = frame / 3 + 1;

		if (Modo.hasRequest) {
			paused = true;
		}

		if (state < 100) {
			drawModeText(graphics);
		}

		switch (state) {
			case 3 : {
				WheelMenu.paint(graphics);

				if (!Modo.hasRequest) {
					TitleMenuMode.drawSoftkeys(leftSoftkey, rightSoftkey);
				}
			} break;

			case 6 : {
				if (shownRanks >= 6) {
					shownRanks = 6;
				}

				for (int i = 0; i < shownRanks; i++) {
					int rowY = 52 + i * 23;
					graphics.setColor(palette[0]);
					graphics.fillRect(0, rowY, 208, 18);
					graphics.setColor(palette[1]);
					graphics.fillRect(0, rowY, 208, 1);
					graphics.fillRect(0, rowY + 18, 208, 1);

					graphics.setColor(palette[2]);
					graphics.fillRect(0, rowY + 1, 208, 1);
					graphics.fillRect(0, rowY + 18 + 1, 208, 1);

					TextRenderer.drawSprite(sortedRanks[i] == 5 ? 26 : 27, 149, rowY + 13,
							sortedRanks[i] == 5 ? 0 : seatFrames[sortedRanks[i]], 0);

					// In the text flags, << binds tighter than |, so bit 8 is (ms_iFrame & 3) >>
					// 1, which alternates 0,0,1,1. Only entry 5's row blinks.
					TextRenderer.drawText(graphics, 1, String.valueOf(i + 1), 8,
							rowY + 13, 9 | (sortedRanks[i] == 5 ? ((Main.ms_iFrame & 3) >> 1) : 0) << 8);

					TextRenderer.drawText(graphics, 1, playerNames[playerOrder[sortedRanks[i]]],
							18, rowY + 13, 8 | (sortedRanks[i] == 5 ? ((Main.ms_iFrame & 3) >> 1) : 0) << 8);

					TextRenderer.drawText(graphics, 1, new StringBuffer().append(
							String.valueOf(scores[sortedRanks[i]])).append(" pt")
							.toString(), 200, rowY + 13,
							0xA | ((sortedRanks[i] == 5 ? ((Main.ms_iFrame & 3) >> 1) : 0) << 8));
				}

				if (!Modo.hasRequest) {
					TitleMenuMode.drawSoftkeys(leftSoftkey, 0);
				}
			} break;

			case 4 : {
				if (shownTimes >= 5) {
					shownTimes = 5;
				}

				for (int i = 0; i < 208; i += TextRenderer.spriteLayouts[144][3]) {
					TextRenderer.drawSprite(144, i, 34, 0, 0);
					TextRenderer.drawSprite(144, i, 34
							+ TextRenderer.spriteLayouts[144][4] / 2, 0, 0);
				}

				// The first frame after a reset draws the description off screen at (209, 209)
				// only to learn its line count. scrollY then becomes half the height of the
				// paragraph; for example, 3 lines of 11 pixels give 16, which centres it from then
				// on.
				if (scrollY == 0) {

					TextRenderer.drawParagraph(graphics,
							levelNameIds[currentLevel], levelFrames[currentLevel],
							208 + 1, 208 + 1, 198, 1, 11, 0);
					scrollY = TextRenderer.lineCount * 11 / 2;
				} else {

					TextRenderer.drawText(graphics, 1,
							new StringBuffer().append(Main.texts[38]).append(" ")
									.append(currentLevel + 1).append("/")
									.append(14).toString(), 104, 56 - scrollY, 17);
				}

				TextRenderer.drawParagraph(graphics,
						levelNameIds[currentLevel], levelFrames[currentLevel],
						104, 67 - scrollY, 195, 1, 11, 17);

				// The arrow sprites appear only in browse mode, where keys 2 and 3 change the
				// track. They sit titleHalfWidth from centre and wobble by 0 to 2 pixels.
				if (browseMode && levelCount > 1) {
					TextRenderer.drawSprite(142, 104 - titleHalfWidth
							- (Main.ms_iFrame / 2) % 3, 56 - scrollY
							- TextRenderer.fontAscent[1] / 2, 0, 0);
					TextRenderer.drawSprite(143, 104 + titleHalfWidth
							+ (Main.ms_iFrame / 2) % 3, 56 - scrollY
							- TextRenderer.fontAscent[1] / 2, 0, 0);
				}

				for (int i = 0; i < shownTimes; i++) {
					int rowY = 99 + i * 20 - 13;
					graphics.setColor(palette[0]);
					graphics.fillRect(0, rowY, 208, 18);
					graphics.setColor(palette[1]);
					graphics.fillRect(0, rowY, 208, 1);
					graphics.fillRect(0, rowY + 18, 208, 1);

					graphics.setColor(palette[2]);
					graphics.fillRect(0, rowY + 1, 208, 1);
					graphics.fillRect(0, rowY + 18 + 1, 208, 1);

					// The row number and time blink only for selectedRow, and only outside browse
					// mode.
					TextRenderer.drawText(graphics, 1, String.valueOf(i + 1), 41,
							rowY + 9 + 1, 17 | (!browseMode && i == selectedRow
									? ((Main.ms_iFrame & 3) >> 1)
									: 0) << 8);

					TextRenderer.drawText(graphics, 1, rowTimes[i], 156, rowY + 9 + 1,
							17 | (!browseMode && i == selectedRow
									? ((Main.ms_iFrame & 3) >> 1)
									: 0) << 8);
				}

				if (!Modo.hasRequest) {
					TitleMenuMode.drawSoftkeys(0, rightSoftkey);
				}
			} break;

			case 5 : {
				WheelMenu.paint(graphics);

				if (!Modo.hasRequest) {
					TitleMenuMode.drawSoftkeys(leftSoftkey, rightSoftkey);
				}
			} break;

			case 7 : {
				TitleMenuMode.drawPanel(graphics);

				if (!Modo.hasRequest) {
					TitleMenuMode.drawSoftkeys(leftSoftkey, rightSoftkey);
				}
			} break;

			case 103 : {
				TextRenderer.drawSprite(32, 0, 0, 0, 0);
				TitleMenuMode.paintEnviroment(graphics, 80
						- TextRenderer.fontMaxBaseline[0] - 15, 30
						+ TextRenderer.fontMaxRowHeight[0] * 2);

				// The two lines move 3 pixels per frame toward the centre from opposite sides.
				// With slideDistance 164, n is 2 at frame 54 and is clamped to 0 from frame 55.
				int n = slideDistance - frame * 3;

				if (n < 0) {
					n = 0;
				}

				TextRenderer.drawText(graphics, 0, Main.texts[89], 104 + n, 80,
						9 | 256);
				TextRenderer.drawText(graphics, 0, Main.texts[90], 104 - n, 80
						+ TextRenderer.fontMaxRowHeight[0], 9 | 256);

				// After the lines meet, texts[91] is typed out one character per frame. keyPressed
				// accepts key 4 only once the whole string has been shown.
				if (frame > slideDistance / 3) {
					TextRenderer.drawText(graphics, 1,
							Main.texts[91].substring(0, Math.min(
									Main.texts[91].length(), frame
											- slideDistance / 3)), 104, 160, 9);
				}

				if (!Modo.hasRequest) {
					TitleMenuMode.drawSoftkeys(leftSoftkey, 0);
				}
			} break;

			case 105 : {
				TextRenderer.drawSprite(32, 0, 0, 0, 0);

				// The title slides left 20 pixels per frame from x 312 and stops at 104; at frame
				// 11, 312 - 220 = 92 is clamped to 104.
				int n = 312 - frame * 20;

				if (n < 104) {
					n = 104;
				}

				TextRenderer.drawText(graphics, 0, Main.texts[73], n, 30, 9);

				TextRenderer.drawParagraph(graphics, nextSeasonTextIds,
						levelFrames[0], 13, 80, 182, 1, 11, 0);

				if (!Modo.hasRequest) {
					TitleMenuMode.drawSoftkeys(leftSoftkey, 0);
				}
			} break;

			case 104 : {
				TitleMenuMode.drawProgressBar(graphics);
			} break;

			case 1 :
			case 2 : {
				// Tracks 0 to 6 use header text 75 and tracks 7 to 13 use text 76. The counter
				// below shows the position within a group of seven: track 9 gives (9 + 7) % 7 + 1
				// = 3, shown as 3/7.
				if (currentLevel < 7) {
					TextRenderer.drawText(graphics, 0, Main.texts[75], 104, 17, 17);
				} else {
					TextRenderer.drawText(graphics, 0, Main.texts[76], 104, 17, 17);
				}

				for (int i = 0; i < 208; i += TextRenderer.spriteLayouts[144][3]) {
					for (int m = 0; m < 2; m++) {
						TextRenderer.drawSprite(144, i, 34
								+ TextRenderer.spriteLayouts[144][4] * m, 0, 0);
					}
				}

				// As in state 4, the first frame only measures the name with 16-pixel lines. It
				// also finds the widest wrapped line, so the marker sprites clear every line.
				if (scrollY == 0) {
					TextRenderer.drawParagraph(graphics,
							levelNameIds[currentLevel], levelFrames[currentLevel],
							208 + 1, 208 + 1, 174, 0, 16, 0);
					scrollY = 16 * TextRenderer.lineCount / 2;
					markerY = 34 + itemHeight / 2 - TextRenderer.fontAscent[0];

					titleHalfWidth = 0;

					for (int i = 0; i < TextRenderer.lineCount; i++) {
						int n = (TextRenderer
								.measureText(0, TextRenderer.wrappedLines[i]) / 2)
								+ textPadding;
						if (n > titleHalfWidth) {
							titleHalfWidth = n;
						}
					}
				} else {

					// In state 1 with subState 0, bit 8 of the flags is set on frames where
					// ms_iFrame & 3 is 2 or 3, which makes the name blink.
					TextRenderer.drawParagraph(graphics,
							levelNameIds[currentLevel], levelFrames[currentLevel],
							104, 34 + itemHeight / 2 - scrollY, 174, 0, 16, 17
									| (state == 1 && subState == 0 && (Main.ms_iFrame & 3) > 1 ? 1 : 0) << 8);

					if (!locked & showMarker) {
						TextRenderer.drawSprite(142, 104 - titleHalfWidth
								- (Main.ms_iFrame / 2) % 3, markerY, 0, 0);
						TextRenderer.drawSprite(143, 104 + titleHalfWidth
								+ (Main.ms_iFrame / 2) % 3, markerY, 0, 0);
					}
				}

				TextRenderer.drawSprite(37, 0, 100 + 9, 0, 0);

				// State 2 always shows the outline; state 1 shows it only for tracks below
				// levelCount, and otherwise shows sprite 35 in the box.
				if (state == 2 | currentLevel < levelCount) {

					if (!Modo.hasRequest) {
						Math.min(frame * 2, RaceMode.mapPoints.length);
					}

					// Track outline: shadow pass first, then the coloured line
					int pointCount = RaceMode.mapPoints.length;
					// Each pass draws segment i and then stops once i passes frame, so the outline
					// grows by one segment per frame. The % wraps the last point back to the
					// first, which closes the loop.
					for (int i = 0; i < pointCount; i++) {
						graphics.setColor(0);
						graphics.drawLine(RaceMode.mapPoints[i][1] + 1,
								RaceMode.mapPoints[i][2] + 1,
								RaceMode.mapPoints[(i + 1)
										% RaceMode.mapPoints.length][1] + 1,
								RaceMode.mapPoints[(i + 1)
										% RaceMode.mapPoints.length][2] + 1);
						if (i > frame) {
							break;
						}
					}

					for (int i = 0; !(i >= pointCount); i++) {
						// The segment at frame * 2 - 1 is drawn in dark red as a moving highlight,
						// unless a request is pending.
						graphics.setColor(Modo.hasRequest
								|| i != frame * 2 - 1 ? palette[1]
								: 0x800000);
						graphics.drawLine(RaceMode.mapPoints[i][1],
								RaceMode.mapPoints[i][2],
								RaceMode.mapPoints[(i + 1)
										% RaceMode.mapPoints.length][1],
								RaceMode.mapPoints[(i + 1)
										% RaceMode.mapPoints.length][2]);

						if (i > frame) {
							break;
						}
					}

					// -1 is all bits set, so setColor uses 0xFFFFFF and a white dot marks the
					// first track point.
					graphics.setColor(-1);
					graphics.fillRect(RaceMode.mapPoints[0][1],
							RaceMode.mapPoints[0][2], 1, 1);
				} else {

					TextRenderer.drawSprite(35, 52, baseY, 0, 0);
				}

				// In best-time mode the box holds four rows at fifths of its height: the track
				// caption, the counter, caption text 93 and the best time. Otherwise it holds two
				// rows a quarter-height above and below baseY.
				if (TitleMenuMode.lastSel == 2) {
					TextRenderer.drawText(graphics, 1, Main.texts[38], 114,
							100 + 9 + itemHeight / 5 * 1, 16);

					TextRenderer.drawText(graphics, 1, new StringBuffer()
							.append((currentLevel + 7) % 7 + 1).append("/")
							.append(7).toString(), 174, 100 + 9 + itemHeight / 5
							* 2, 17);
					TextRenderer.drawText(graphics, 1, Main.texts[93], 114,
							100 + 9 + itemHeight / 5 * 3, 16);
					TextRenderer.drawText(graphics, 1, currentLabel, 174,
							100 + 9 + itemHeight / 5 * 4, 17);
				}

				else {

					TextRenderer.drawText(graphics, 0, Main.texts[38], 114,
							baseY - itemHeight / 4, 16);
					TextRenderer.drawText(graphics, 0, new StringBuffer()
							.append((currentLevel + 7) % 7 + 1).append("/")
							.append(7).toString(), 174, baseY + itemHeight / 4, 17);
				}

				if (!Modo.hasRequest) {
					TitleMenuMode.drawSoftkeys(leftSoftkey, rightSoftkey);
				}
			} break;

			case 102 : {
				TextRenderer.drawSprite(28, 0, 0, 0, 0);

				spawnSparks();
				RaceMode.drawSprites(graphics);

				int n;
				switch (introPhase) {
					// Phase 0 slides the title in and runs light streaks across it. Streaks with m
					// 0 move 16 pixels per frame and those with m 1 move 32, and the colour fades
					// from 248 to 31 in red and green over the eight streaks.
					case 0 : {
						n = 312 - frame * 20;

						if (n < 104) {
							n = 104;
						}

						TextRenderer.drawText(graphics, 0, Main.texts[73], n, 30, 9);

						for (int i = 0; i < 8; i++) {
							for (int m = 0; m < 2; m++) {
								graphics.setColor((8 - i) * 31, (8 - i) * 31, 255);

								graphics.fillRect(208 - frame * (16 << m) + 208
										* i / 8, 30 - TextRenderer.fontMaxBaseline[0]
										- m * 3, 26, 1);

								graphics.fillRect(frame * (16 << m) - (208 * i)
										/ 8, 32 + m * 3, 26, 1);
							}
						}

						// The phase advances by itself on the frame the title reaches x 104.
						if (n == 104) {
							introPhase++;
						}
					} break;

					case 1 : {
						if ((Main.ms_iFrame & 3) > 0) {
							TextRenderer.drawText(graphics, 0, Main.texts[73], 104, 30, 9);
						}

						for (int i = 0; i < 8; i++) {
							for (int m = 0; m < 2; m++) {
								graphics.setColor((8 - i) * 31, (8 - i) * 31, 255);

								graphics.fillRect(208 - frame * (16 << m) + 208
										* i / 8, 30 - TextRenderer.fontMaxBaseline[0]
										- m * 3, 26, 1);

								graphics.fillRect(frame * (16 << m) - (208 * i)
										/ 8, 32 + m * 3, 26, 1);
							}
						}

						TextRenderer.drawText(graphics, 0, Main.texts[74], 104, 30
								+ (208 - TextRenderer.fontMaxRowHeight[0] - 30 - TextRenderer.fontMaxBaseline[0])
								/ 2, 9);
					} break;

					case 2 : {
						if ((Main.ms_iFrame & 3) > 0) {
							TextRenderer.drawText(graphics, 0, Main.texts[73], 104, 30, 9);
						}

						for (int i = 0; i < 4; i++) {
							if (i >= bonusTimer / 3) {
								continue;
							}

							TextRenderer.drawText(graphics, 1, Main.texts[73
									+ (i == 0 & bonusCount == 2 ? 9 : 5 + i)],
									104, 80 + i * TextRenderer.fontMaxRowHeight[1], 9);
						}

						// From tick 13 the unlocked track names appear one every 10 ticks,
						// starting at text 22 + levelCount.
						if (bonusTimer > 12) {
							for (int i = 0; i < bonusCount; i++) {
								if (bonusTimer > 12 + i * 10) {
									TextRenderer
											.drawText(graphics, 0,
													Main.texts[22 + levelCount
															+ i], 104, 152 + 20
															* i,
													9 | ((Main.ms_iFrame & 3) > 1 ? 0 : 256));
								}
							}
						}
					} break;

					case 3 : {
						if ((Main.ms_iFrame & 3) > 0) {
							TextRenderer.drawText(graphics, 0, Main.texts[73], 104, 30, 9);
						}
					} break;

				}

				bonusTimer++;

				if (!Modo.hasRequest) {
					TitleMenuMode.drawSoftkeys(leftSoftkey, 0);
				}
			} break;

			default : {
			} break;
		}

		frame++;

		// paused is set by a pending request at the start of render, so started turns on at the
		// end of the same frame; update acts on the request from the next tick.
		if (paused) {
			started = true;
		}
	}

	/**
	 * Handles key presses for the current state; across states, key 5 backs out and key 4
	 * confirms. Leaving for a race (100) or the title (101) goes through exitState and Modo.requestDelayedState at
	 * the end rather than through nextState.
	 */
	public final void keyPressed() {
		int exitState = -1;

		switch (state) {
			case 3 : {
				if (TitleMenuMode.checkKey(5)) {
					GameCanvas.playSound(7, 1);
					exitState = 101;
				}
			} break;

			case 5 : {
				if (TitleMenuMode.checkKey(5)) {
					GameCanvas.playSound(7, 1);
					exitState = 101;
				}
			} break;

			case 6 : {
				if (TitleMenuMode.checkKey(4)) {
					GameCanvas.playSound(0, 1);
					int nextState = 0;

					// Track 6 ends the first group and track 13 the second. In both cases the data
					// is saved and the next screen is 105 or 102 when entry 5 leads, and 103
					// otherwise. Any other track enables the continue wheel and moves on to the
					// next track.
					if (currentLevel == 6) {
						Main.saveData(0);
						nextState = sortedRanks[0] == 5 ? 105 : 103;
					} else if (currentLevel == 13) {
						championshipInProgress = false;
						Main.saveData(0);
						nextState = sortedRanks[0] == 5 ? 102 : 103;
					} else {

						championshipInProgress = true;

						// The mid-series save stores the next round, the one state 2 enters, so
						// that Continue resumes there. It is skipped when the standings were
						// reached by loading saved data.
						if (!loadedFromSave) {
							currentLevel++;
							Main.saveData(0);
							currentLevel--;
						}

						nextState = 2;
					}

					setNextState(nextState);
					loadedFromSave = false;
				}
			} break;

			case 7 : {
				if (TitleMenuMode.checkKey(5)) {
					GameCanvas.playSound(7, 1);
					currentLevel--;
					setNextState(2);
				}
			} break;


			case 4 : {
				if (TitleMenuMode.checkKey(5)) {
					GameCanvas.playSound(7, 1);
					setNextState(3);
				}

				else if (TitleMenuMode.checkKey(2) && browseMode) {
					scrollY = 0;
					// Steps back one track and wraps: with levelCount 14, track 0 becomes 13.
					currentLevel = (currentLevel + (levelCount - 1))
							% levelCount;

					titleHalfWidth = (TextRenderer.measureText(1,
							new StringBuffer().append(Main.texts[38]).append(" ")
									.append(currentLevel + 1).append("/")
									.append(14).toString()) / 2)
							+ textPadding;

					for (int i = 0; i < 5; i++) {
						if (levelTimes[currentLevel][i] == 599999) {
							rowTimes[i] = emptyTimeText;
						} else {

							RaceMode.format(levelTimes[currentLevel][i],
									timeBuffer);
							rowTimes[i] = new String(timeBuffer);
						}
					}
				}

				else if (TitleMenuMode.checkKey(3) && browseMode) {
					scrollY = 0;
					currentLevel = (currentLevel + 1) % levelCount;
					titleHalfWidth = (TextRenderer.measureText(1,
							new StringBuffer().append(Main.texts[38]).append(" ")
									.append(currentLevel + 1).append("/")
									.append(14).toString()) / 2)
							+ textPadding;

					for (int i = 0; i < 5; i++) {
						if (levelTimes[currentLevel][i] == 599999) {
							rowTimes[i] = emptyTimeText;
						} else {

							RaceMode.format(levelTimes[currentLevel][i],
									timeBuffer);
							rowTimes[i] = new String(timeBuffer);
						}
					}
				}
			} break;

			case 103 : {
				if (TitleMenuMode.checkKey(4)) {
					if (frame > slideDistance / 3
							+ Main.texts[91].length()) {
						GameCanvas.playSound(0, 1);
						// currentLevel is decremented before the save, so the stored track is one
						// below the current one.
						currentLevel--;
						Main.saveData(0);
						exitState = 101;
					}
				}
			} break;

			case 105 : {
				if (TitleMenuMode.checkKey(4)) {
					// Clears the scores and enters state 2. Its entry increments currentLevel, so
					// play goes on with the next group's first track. The save stores that round
					// and the cleared scores, so that Continue resumes there.
					for (int i = 0; i < 6; i++) {
						scores[i] = 0;
					}

					currentLevel++;
					Main.saveData(0);
					currentLevel--;
					setNextState(2);
					GameCanvas.stopSound();
					GameCanvas.playSound(0, 1);
				}
			} break;

			case 2 : {
				if (TitleMenuMode.checkKey(5)) {
					GameCanvas.playSound(7, 1);

					// Backing out of state 2 returns to free selection, unless a series is in
					// progress, in which case the continue panel (state 7) opens.
					if (!championshipInProgress) {
						setNextState(1);
					} else {

						setNextState(7);
					}
				}

				else if (TitleMenuMode.checkKey(4)) {
					GameCanvas.playSound(0, 1);
					// Confirming queues state 100, whose entry starts a new RaceMode; weather
					// carries this track's random weather value.
					weather = levelWeather[currentLevel];
					exitState = 100;
				}
			} break;


			case 1 : {
				if (TitleMenuMode.checkKey(5)) {
					GameCanvas.playSound(7, 1);
					// subState 0 leaves the screen: to the wheel (state 3) in best-time mode,
					// otherwise to the title. subState 1 only returns to subState 0.
					if (subState == 0) {
						if (TitleMenuMode.lastSel == 2) {
							setNextState(3);
						} else {

							exitState = 101;
						}
					} else if (subState == 1) {
						subState = 0;
					}
				}

				else if (TitleMenuMode.checkKey(4)
						&& currentLevel < levelCount) {
					GameCanvas.playSound(0, 1);
					weather = levelWeather[currentLevel];
					exitState = 100;
				}

				else if (TitleMenuMode.checkKey(3)) {
					if (subState == 0 && !locked) {
						frame = 0;
						scrollY = 0;
						// Steps forward, wrapping over levelCount + 1 entries and never past 13.
						// With levelCount 14, track 13 gives 14 % 15 % 14 = 0; with levelCount 3,
						// track 3 gives 4 % 4 = 0.
						currentLevel = (currentLevel + 1)
								% (levelCount + 1) % 14;

						RaceMode.currentTrack = currentLevel;
						RaceMode.loadTrack(currentLevel);
						RaceMode.layoutTrack(52 + offx[currentLevel][0], baseY
								+ offx[currentLevel][1]);

						if (TitleMenuMode.lastSel == 2) {

							if (bestTimes[currentLevel] == 599999) {
								currentLabel = emptyTimeText;
							} else {

								RaceMode.format(
										bestTimes[currentLevel],
										timeBuffer);
								currentLabel = new String(timeBuffer);
							}
						}
					}
				} else if (TitleMenuMode.checkKey(2)) {
					if (subState == 0 && !locked) {
						frame = 0;
						scrollY = 0;

						if (levelCount > 0) {
							// Steps back over the same range as the forward step, capped at 14:
							// with levelCount 14, track 0 becomes 13.
							int o = Math.min(14, levelCount + 1);
							currentLevel = (currentLevel + (o - 1)) % o;
						}

						titleHalfWidth = (TextRenderer.measureText(0,
								Main.texts[22 + currentLevel]) / 2)
								+ textPadding;

						if (TitleMenuMode.lastSel == 2) {
							if (bestTimes[currentLevel] == 599999) {
								currentLabel = emptyTimeText;
							} else {
								RaceMode.format(
										bestTimes[currentLevel], timeBuffer);
								currentLabel = new String(timeBuffer);
							}
						}

						RaceMode.currentTrack = currentLevel;
						RaceMode.loadTrack(currentLevel);
						RaceMode.layoutTrack(52 + offx[currentLevel][0], baseY
								+ offx[currentLevel][1]);
					}
				}
			} break;

			case 102 : {
				if (TitleMenuMode.checkKey(4)) {
					// Phase 1 accepts the key after 12 ticks. It moves to the bonus list if tracks
					// were unlocked, and leaves otherwise. Phase 2 waits until the last bonus name
					// has appeared, at tick 12 + bonusCount * 10.
					switch (introPhase) {
						case 1 : {
							if (bonusTimer > 12) {
								if (bonusCount > 0) {
									bonusTimer = 0;
									introPhase++;
								} else {

									Modo.requestDelayedState(101);
								}
							}

						} break;

						case 2 : {
							if (bonusTimer > 12 + bonusCount * 10) {
								Modo.requestDelayedState(101);
							}
						} break;

						case 3 : {
							if (bonusTimer > 12) {
								GameCanvas.playSound(0, 1);
								Modo.requestDelayedState(101);
							}
						} break;

					}
				}
			} break;

			default : {
			} break;
		}

		// exitState stays -1 unless a branch above chose to leave this mode, so no request is raised on
		// ordinary key handling.
		if (exitState != -1) {
			Modo.requestDelayedState(exitState);
		}
	}
}
