/*
 * Runs the between-race screens: a track picker, a best-times table, two pop-up choices, a
 * championship standings table and the closing victory and ending sequences. Each screen is a
 * numbered state. setStage only records nextState, and update applies it through enterStage on the
 * next tick, which resets frameTick and builds that screen's data. render draws the current state
 * and then advances frameTick, which paces every slide, reveal and typing effect, while
 * keyPressed reads keys and schedules the next state. States from 100 up hand control to another
 * mode or play a closing sequence, and all data sits in static fields shared with RaceMode,
 * MenuScreen, Sprites and Main.
 */
import javax.microedition.lcdui.Graphics;

public final class Standings extends Modo {

    /**
     * Added to every label half-width so the arrow sprites sit a few pixels clear of the text; the
     * static block sets it to 5.
     */
    public static int textPadding;
    /**
     * state is the screen being shown. subState steps through the phases of the state 102 sequence
     * and changes only in render and keyPressed.
     */
    public static int subState,
               state;

    public static boolean isBrowseMode;
    /**
     * Requested screen. update compares it with state on each tick and calls enterStage when they
     * differ, so a setStage call takes effect one tick later.
     */
    public static int nextState;
    /**
     * Set by render while hasRequest is set; at the end of that render it turns requestDrawn on, and
     * update then enters delayedState once both hasRequest and requestDrawn hold.
     */
    public static boolean requestSeen;
    public static boolean requestDrawn;

    /**
     * Resource ids; entering state 102 replaces the first one with 34.
     */
    public static short [] tileIds = { 1, 13, 14, 17, 18, 21, 34, 35, 29 };
    /**
     * Table row colours: the row fill, the edge lines at the top and bottom of each row, and the
     * black lines drawn one pixel below each edge.
     */
    public static final int[] colors = {0x441111, 0xFC9B00, 0x000000};
    public static int unlockedCount;
    /**
     * Frames since the current state was entered. enterStage resets it and render increments it
     * after drawing, so the first frame of every state draws with 0.
     */
    public static int frameTick;
    /**
     * Six-character buffer that RaceMode.format fills; a new String is built from it each
     * time, so the buffer is reused for every time shown.
     */
    public static char[] labelBuffer;
    public static int[] bestTimes;
    public static String currentLabel;

    /**
     * Half the pixel height of the current wrapped description. Zero means it has not been
     * measured yet, and render then runs a measuring pass before drawing.
     */
    public static int scrollOffset;
    /**
     * Start offset of the two sliding lines in state 103: half the wider line plus 120.
     */
    public static int slideStart;
    public static int[] slotPositions;
    public static int maxUnlocked;
    /**
     * Current track, 0 to 13. In the championship it also counts races, because every entry to
     * state 2 increments it.
     */
    public static int selectedIndex;
    public static int pendingResult;
    /**
     * Animation frame of sprite 27 for each standings entry; shuffleSlots fills it with u % 5.
     */
    public static int[] slotFrames;
    public static final short[][] trialItems;
    public static final short[][] resumeItems;

    /**
     * Width and height of sprite 37, the info box drawn at y 168; baseY and the text rows inside
     * the box are derived from them.
     */
    public static final int boxWidth;
    public static final int boxHeight;

    public static int newTracks;
    public static int subIndex;
    public static final String[] playerNames = { "D. Simpson", "F. Smith", "A. McDonald", "K. Black", "M. Saachi", "C. Lowndes"};
    public static final int baseY;
    /**
     * Per-track shift of the track preview position; only track 3 differs, and it moves 8 pixels
     * left.
     */
    public static final byte[][] trackOffsets = {
            {0, 0},
            {0, 0},
            {0, 0},
            {-8, 0},
            {0, 0},
            {0, 0},
            {0, 0},
            {0, 0},
            {0, 0},
            {0, 0},
            {0, 0},
            {0, 0},
            {0, 0},
            {0, 0}
    };
    public static final int footerY;
    /**
     * Description text ids, one per track, passed to drawWrappedText.
     */
    public static int[][] descriptionIds;
    public static byte[][] descriptionFlags;
    public static int markerStartY;

    public static int[] bannerIds;
    public static final short[][] newGameItems ;

    public static int markerY;
    public static boolean hasHint;
    public static int labelHalfWidth;
    public static boolean showMarker;
    /**
     * Two banner text ids for each of states 0 to 7, read by drawBanner.
     */
    public static final int[][] stageTextIds;
    /**
     * Maps a standings entry to an index into playerNames.
     */
    public static int[] playerOrder;
    public static boolean isTrackLocked;
    public static boolean inChampionship;
    public static boolean standingsLoaded;
    public static int[] stageRanks;   // random value 0..2 per stage, picked in init
    public static int[] scoreBuffer;
    /**
     * Entry indices sorted by points, highest first, rebuilt on entering state 6. Entry 5 is the
     * one drawn blinking with sprite 26, and rankOrder[0] == 5 selects the winning endings.
     */
    public static int[] rankOrder;
    public static int[] scores;
    /**
     * Championship points per entry; cleared on entering state 5 and after confirming in state
     * 105.
     */
    public static int[] points;
    public static final int[] pointWeights = {8, 6, 4, 2, 1, 0};
    /**
     * Counts rendered frames of state 102; the input thresholds in keyPressed read it.
     */
    public static int bonusCounter;
    public static final String blankLabel;
    /**
     * Five stored times per track; 599999 marks an empty slot, which is shown as blankLabel.
     */
    public static int[][] recordTimes;
    public static String[] rowLabels;
    /**
     * Row of the times table that blinks, outside browse mode only.
     */
    public static int highlightRow;
    public static final short[][] overlaySprites;

    /**
     * Mode -1 is treated as state 0. Nothing is built here; the state is entered on the first
     * update, and maxUnlocked keeps unlockedCount as it was at construction.
     */
    public Standings(int mode) { 
        requestDrawn           = false;
        requestSeen          = false;
        hasRequest        = false;

        setStage(mode == -1 ? 0 : mode);
        maxUnlocked = unlockedCount;
    }

    /**
     * Only records the request, so several calls in one tick keep just the last, and no screen
     * data exists until update runs enterStage.
     */
    private static void setStage(int newStage) {

        nextState = newStage;
    }

    /**
     * Switches state at once and builds its data. Resetting frameTick makes every animation of the
     * new state start from its first frame.
     */
    private static void enterStage(int newStage) {

        state = newStage;
        frameTick = 0;

        switch (state) {

            case 1:
                // Arrow markers are on in state 1. markerY starts at markerStartY and is replaced
                // when render first measures the description.
                showMarker = true;
                markerY = markerStartY;

                subIndex = 0;
                // Half the pixel width of the track's name plus padding; render places the arrows
                // this far left and right of x 120.
                labelHalfWidth = Sprites.stringWidth(0, Main.texts[22 + selectedIndex]) / 2 + textPadding;

                shuffleSlots();
                // A stored time is prepared only when the menu's selected entry is 2. A slot
                // holding 599999 shows blankLabel instead of being formatted.
                if (MenuScreen.selectedIndex == 2) {

                    if (bestTimes[selectedIndex] == 599999) {
                        currentLabel = blankLabel;
                    } else {
                        RaceMode.format(bestTimes[selectedIndex], labelBuffer);
                        currentLabel = new String(labelBuffer);
                    }
                }
                // playerIndex is set before the track loads; the preview is then placed at x 60
                // plus the track's shift and at baseY, the middle of the info box.
                RaceMode.currentTrack = selectedIndex;
                RaceMode.loadTrack(selectedIndex);
                RaceMode.layoutTrack(60 + trackOffsets[selectedIndex][0], baseY + trackOffsets[selectedIndex][1]);
                // Zero forces render to measure the new track's description again.
                scrollOffset = 0;
                return;

            case 2:
                shuffleSlots();
                showMarker = false;
                // Each entry to state 2 moves to the next race. Callers that want the same race
                // again decrement selectedIndex before requesting state 2.
                selectedIndex++;
                RaceMode.currentTrack = selectedIndex;
                RaceMode.loadTrack(selectedIndex);
                RaceMode.layoutTrack(60 + trackOffsets[selectedIndex][0], baseY + trackOffsets[selectedIndex][1]);
                subIndex = 0;
                scrollOffset = 0;
                return;

            case 3:
                // Opens the two-entry choice made of sprites 53 and 54, centred at 120,160; update
                // reads the result from WheelMenu.
                WheelMenu.initList(trialItems, 120, 160, 32, 0, 9, 0, 0, 1);
                return;

            case 4:
                // Records are saved only outside browse mode. The table then gets one label for
                // each of the five stored times of selectedIndex.
                if (!isBrowseMode) {
                    Main.saveData(0);
                }
                scrollOffset = 0;
                // The first measurement uses the counter text for track 1, " 1/14"; key presses
                // measure it again with the real number.
                labelHalfWidth = Sprites.stringWidth(1, Main.texts[38] + " 1/" + 14) / 2 + textPadding;

                for (int c = 0; c < 5; c++) {

                    if (recordTimes[selectedIndex][c] == 599999) {
                        rowLabels[c] = blankLabel;
                    } else {
                        RaceMode.format(recordTimes[selectedIndex][c], labelBuffer);
                        rowLabels[c] = new String(labelBuffer);
                    }

                }
                return;

            case 5:
                hasHint = false;
                // When MenuScreen.patternDone is set, all 14 tracks are opened.
                if (MenuScreen.patternDone) {

                    unlockedCount = 14;
                }
                // resumeItems has two entries and newGameItems one. inChampionship is cleared right
                // after, so resumeItems is used for only one opening.
                WheelMenu.initList(inChampionship ? resumeItems : newGameItems, 120, 160, 32, 0, 9, 0, 0, 1);
                inChampionship = false;

                // A new championship clears all six totals and starts at track 0.
                for (int p = 0; p < 6; p++) {
                    points[p] = 0;
                }
                selectedIndex = 0;
                return;

            case 6:
                // sort entries by points, highest first
                int[] sortedPoints = new int[6];
                for (int i1 = 0; i1 < 6; i1++) {

                    sortedPoints[i1] = points[i1];
                    rankOrder[i1] = i1;
                }

                // Bubble sort from the end. Because the test is <=, equal totals are swapped too,
                // so among ties the higher index rises; all-zero points end as 5,4,3,2,1,0.
                // rankOrder is swapped in step with sortedPoints, so it ends holding the entry
                // indices in ranked order.
                for (int i1 = 0; i1 < 5; i1++) {
                    for (int j1 = 4; j1 >= i1; j1--) {
                        if (sortedPoints[j1] <= sortedPoints[j1 + 1]) {

                            int tempPts = sortedPoints[j1];
                            sortedPoints[j1] = sortedPoints[j1 + 1];
                            sortedPoints[j1 + 1] = tempPts;

                            int tempIdx = rankOrder[j1];
                            rankOrder[j1] = rankOrder[j1 + 1];
                            rankOrder[j1 + 1] = tempIdx;
                        }
                    }
                }
                return;

            case 7:
                // Lays out the menu with overlaySprites, sprites 40 and 39; update polls its
                // result.
                MenuScreen.layoutMenu(95, 0, overlaySprites, 160);
                return;

            case 100:
                // Cleared before the race starts, so the next visit to state 4 saves records
                // again.
                isBrowseMode = false;
                Main.StartMode(new RaceMode());
                return;

            case 101:
                Main.StartMode(new MenuScreen());
                return;

            case 102:
                // Restarts the sequence's phase and frame counter.
                subState = 0;
                bonusCounter = 0;
                maxUnlocked = Math.min(unlockedCount + 1, 14);
                newTracks = maxUnlocked - unlockedCount;

                tileIds[0] = 34;

                // Loads the resource set used by the sequence and clears leftover sprites, so
                // spawnSparks starts with an empty sprite list.
                Sprites.setPendingIds(new short[]{1, 13, 17, 36});
                Sprites.setImageKeys(1, new byte[]{6, 8});
                Sprites.setImageKeys(13, new byte[]{5, 7});
                Sprites.refreshResources();

                RaceMode.clearSpriteQueue();
                GameCanvas.playSound(5, 1);
                return;

            case 103:
                // Example: line widths 100 and 140 give 70 + 120 = 190, so the lines slide for
                // about 63 frames at 3 pixels a frame.
                slideStart = Math.max(Sprites.stringWidth(0, Main.texts[89]), Sprites.stringWidth(0, Main.texts[90])) / 2 + 120;
                GameCanvas.playSound(6, 1);
                return;
            case 105:

            default:
                return;    
        }
    }

    /**
     * Applies any pending state first, so the switch below always acts on the state just entered.
     * The switch then handles the results of the pop-up choices of states 3, 5 and 7.
     */
    public final void update() {
        int menuResult;

        if (state != nextState) {
            enterStage(nextState);
        }

        if (hasRequest && requestDrawn) {
            enterStage(delayedState);
        }
    switch (state) {
        case 3:

            WheelMenu.update();

            if (WheelMenu.confirmed) {
                // Choice 0 returns to the track picker. Any other choice opens the times table in
                // browse mode, starting at track 0.
                if (WheelMenu.selected == 0) {
                    GameCanvas.playSound(0, 1);
                    setStage(1);
                    return;
                }
                GameCanvas.playSound(0, 1);
                setStage(4);

                selectedIndex = 0;
                isBrowseMode = true;
                return;
            }
            break;

        case 5:
            WheelMenu.update();

            if (WheelMenu.confirmed) {
                // Choice 0 goes to the track picker with standingsLoaded cleared. Otherwise the
                // standings follow, the saved championship is loaded, and standingsLoaded tells state 6 not
                // to save records again.
                if (WheelMenu.selected == 0) {
                    GameCanvas.playSound(0, 1);
                    setStage(1);
                    standingsLoaded = false;
                    return;
                }
                GameCanvas.playSound(0, 1);
                setStage(6);
                standingsLoaded = true;
                Main.loadData(0);
                return;
            }
            break;

        case 7:

            // Result 0 decrements selectedIndex because entering state 2 increments it again, so
            // the same race is reloaded. Result 1 leaves through changeState(101) and stops all
            // sounds first when hasHint is set.
            if ((menuResult = MenuScreen.pollSelection()) == 0) {
                selectedIndex--;
                GameCanvas.playSound(0, 1);
                setStage(2);
                return;
            }
            if (menuResult == 1) {
                if (hasHint) {
                    GameCanvas.stopSound();
                    GameCanvas.playSound(0, 1);
                }
                requestDelayedState(101);
                return;
            }
            break;
    }
    }

    /**
     * Draws background sprite 32. States below 8, other than 1 and 2, also get two lines from
     * stageTextIds; when the first line is empty, the second is drawn alone at y 57 instead of 72.
     */
    private static void drawBanner(Graphics gfx) {

        Sprites.drawSprite(32, 0, 0, 0, 0);

        if (state < stageTextIds.length && state != 2 && state != 1) {

            Sprites.drawString(gfx, 0, Main.texts[stageTextIds[state][0]], 238, 43, 10);

            if (Main.texts[stageTextIds[state][0]].length() != 0) {
                Sprites.drawString(gfx, 0, Main.texts[stageTextIds[state][1]], 228, 72, 10);
            } else {
                Sprites.drawString(gfx, 0, Main.texts[stageTextIds[state][1]], 235, 57, 10);
            }
        }
    }

    /**
     * Adds two sprites per call, and render calls it on every frame of state 102. Java's remainder
     * keeps the sign of the dividend, so x falls between 1 and 239, y between -34 and -6, and the
     * third value is -1, 0 or 1. The colour packs three components, each 32 to 254, as 0xRRGGBB.
     */
    private static void spawnSparks() {
        for (int i = 0; i < 2; i++) {
            RaceMode.addSprite(
                    120 + GameCanvas.random.nextInt() % 120,
                    -20 + GameCanvas.random.nextInt() % 15,
                    (byte)(GameCanvas.random.nextInt() % 2),
                    (byte)5, (byte)0, (byte)0, (byte)2, (byte)2, (byte)69,
                    (32 + Math.abs(GameCanvas.random.nextInt() % 223) << 16)
                            + (32 + Math.abs(GameCanvas.random.nextInt() % 223) << 8)
                            + (32 + Math.abs(GameCanvas.random.nextInt() % 223))
            );
        }
    }

    public final void render(Graphics gfx) {
        int rowY;

        // Turns frameTick into a row count for the tables: one more row every three frames.
        int reveal = frameTick / 3;
        int revealNext = frameTick / 3 + 1;

        if (hasRequest) requestSeen = true;

        // The banner is drawn only for ordinary screens, those below 100.
        if (state < 100) drawBanner(gfx);

        switch (state) {

            case 3:

                WheelMenu.paint(gfx);

                if (!hasRequest)
                    MenuScreen.drawSoftKeys(138, 139);
                break;

            case 5:

                WheelMenu.paint(gfx);

                if (!hasRequest)
                    MenuScreen.drawSoftKeys(138, 139);
                break;

            case 102:

                Sprites.drawSprite(28, 0, 0, 0, 0);
                spawnSparks();
                RaceMode.drawSprites(gfx);

                switch (subState) {
                    case 0:
                        // The title slides in from x 360 at 20 pixels a frame and reaches 120 at
                        // frameTick 12; after that the phase moves to 1.
                        int offset = 360 - frameTick * 20;
                        if (offset < 120) offset = 120;

                        Sprites.drawString(gfx, 0, Main.texts[73], offset, 30, 9);

                        for (int s = 0; s < 8; s++) {
                            for (int side = 0; side < 2; side++) {
                                // Eight shades per side: s = 0 gives (248,248,255) and s = 7 gives
                                // (31,31,255).
                                gfx.setColor((8 - s) * 31, (8 - s) * 31, 255);
                                // The upper streaks move left and the lower ones right. Side 1
                                // moves 32 pixels a frame and side 0 moves 16, and the eight
                                // streaks are spaced 240*s/8 = 30*s pixels apart.
                                gfx.fillRect(240 - frameTick * (16 << side) + 240 * s / 8,
                                        30 - Sprites.fontMaxHeight[0] - side * 3, 30, 1);
                                gfx.fillRect(frameTick * (16 << side) - 240 * s / 8,
                                        32 + side * 3, 30, 1);
                            }
                        }
                        if (offset == 120) subState++;
                        break;

                    case 1:
                        // Hides the title on one frame in four, making it flicker.
                        if ((Main.ms_iFrame & 3) > 0)
                            Sprites.drawString(gfx, 0, Main.texts[73], 120, 30, 9);

                        for (int s = 0; s < 8; s++) {
                            for (int side = 0; side < 2; side++) {
                                gfx.setColor((8 - s) * 31, (8 - s) * 31, 255);
                                gfx.fillRect(240 - frameTick * (16 << side) + 240 * s / 8,
                                        30 - Sprites.fontMaxHeight[0] - side * 3, 30, 1);
                                gfx.fillRect(frameTick * (16 << side) - 240 * s / 8,
                                        32 + side * 3, 30, 1);
                            }
                        }
                        rowY = 30; // y of the title line
                        // Centres text 74 vertically between the title line at y 30 and the bottom
                        // of the 320-pixel-high screen, less one line's advance and height.
                        Sprites.drawString(gfx, 0, Main.texts[74], 120,
                                rowY + (320 - Sprites.fontMaxAdvance[0] - rowY - Sprites.fontMaxHeight[0]) / 2, 9);
                        break;

                    case 2:
                        if ((Main.ms_iFrame & 3) > 0)
                            Sprites.drawString(gfx, 0, Main.texts[73], 120, 30, 9);

                        // Shows bonusCounter/3 lines, one more every three frames, so all four are
                        // shown by counter 12. The lines are texts 78 to 81, except that the first
                        // becomes text 82 when newTracks is 2.
                        for (int i = 0; i < 4; i++) {
                            if (i < bonusCounter / 3) {
                                Sprites.drawString(gfx, 1,
                                        Main.texts[73 + (i == 0 && newTracks == 2 ? 9 : 5 + i)],
                                        120, 80 + i * Sprites.fontMaxAdvance[1], 9);
                            }
                        }
                        if (bonusCounter > 12) {
                            // After counter 12, each extra line appears 10 frames after the one
                            // before, naming texts[22 + unlockedCount + i]. blinkFlag adds 256 to
                            // the anchor on two of every four frames.
                            for (int i = 0; i < newTracks; i++) {
                                if (bonusCounter > 12 + i * 10) {
                                    int blinkFlag = (Main.ms_iFrame & 3) > 1 ? 0 : 256;
                                    Sprites.drawString(gfx, 0, Main.texts[22 + unlockedCount + i],
                                            120, 152 + 20 * i, 9 | blinkFlag);
                                }
                            }
                        }
                        break;

                    case 3:
                        if ((Main.ms_iFrame & 3) > 0)
                            Sprites.drawString(gfx, 0, Main.texts[73], 120, 30, 9);
                        break;
                }
                // Counts frames only while this state renders; keyPressed waits on the same
                // thresholds before it accepts a key.
                ++bonusCounter;
                if (!hasRequest) MenuScreen.drawSoftKeys(138, 0);
                break;

            case 104:

                MenuScreen.drawProgressBar(gfx);
                break;

            case 7:

                MenuScreen.drawPanel(gfx);
                if (!hasRequest) MenuScreen.drawSoftKeys(138, 139);
                break;

            case 105:

                Sprites.drawSprite(32, 0, 0, 0, 0);
                int titleX = 360 - frameTick * 20;
                if (titleX < 120) titleX = 120;
                Sprites.drawString(gfx, 0, Main.texts[73], titleX, 30, 9);
                Sprites.drawWrappedText(gfx, bannerIds, descriptionFlags[0], 15, 80, 210, 1, 17, 0);
                if (!hasRequest) MenuScreen.drawSoftKeys(138, 0);
                break;

            case 103:

                Sprites.drawSprite(32, 0, 0, 0, 0);
                MenuScreen.drawClipFrame(gfx, 80 - Sprites.fontMaxHeight[0] - 15, 30 + Sprites.fontMaxAdvance[0] * 2);

                // The two lines start slideStart to either side of x 120 and close in at 3
                // pixels a frame, meeting at frameTick slideStart/3.
                int sx = slideStart - frameTick * 3;
                if (sx < 0) sx = 0;

                Sprites.drawString(gfx, 0, Main.texts[89], 120 + sx, 80,                         265);
                Sprites.drawString(gfx, 0, Main.texts[90], 120 - sx, 80 + Sprites.fontMaxAdvance[0], 265);

                // Once the lines meet, text 91 is typed out at one character per frame;
                // keyPressed accepts a key only after the last character is shown.
                if (frameTick > slideStart / 3) {
                    Sprites.drawString(gfx, 1,
                            Main.texts[91].substring(0, Math.min(Main.texts[91].length(), frameTick - slideStart / 3)),
                            120, 160, 9);
                }
                if (!hasRequest) MenuScreen.drawSoftKeys(138, 0);
                break;

            case 4:

                // Caps the rows at the five stored times. Rows appear one every three frames, and
                // the first shows at once.
                if (revealNext >= 5) revealNext = 5;

                // The loop variable steps across the 240-pixel width by sprite 144's width, laying
                // three bands at y 53, half a sprite height lower and a full height lower.
                for (int y = 0; y < 240; y += Sprites.spriteDefs[144][3]) {
                    Sprites.drawSprite(144, y, 53, 0, 0);
                    Sprites.drawSprite(144, y, 53 + Sprites.spriteDefs[144][4] / 2, 0, 0);
                    Sprites.drawSprite(144, y, 53 + Sprites.spriteDefs[144][4], 0, 0);
                }
                // Measuring pass: the text is drawn at 241,321, outside the 240 by 320 area used
                // throughout, only to set Sprites.lineCount. Example: 3 lines give scrollOffset
                // 25, so the next frame draws the counter at y 61.
                if (scrollOffset == 0) {
                    Sprites.drawWrappedText(gfx, descriptionIds[selectedIndex], descriptionFlags[selectedIndex], 241, 321, 228, 1, 17, 0);
                    scrollOffset = Sprites.lineCount * 17 / 2;
                } else {
                    Sprites.drawString(gfx, 1, Main.texts[38] + " " + (selectedIndex + 1) + "/" + 14, 120, 86 - scrollOffset, 17);
                }
                Sprites.drawWrappedText(gfx, descriptionIds[selectedIndex], descriptionFlags[selectedIndex], 120, 103 - scrollOffset, 225, 1, 17, 17);

                // Arrows appear only in browse mode with more than one track. ms_iFrame / 2 % 3
                // moves them outward by 0, 1 or 2 pixels.
                if (isBrowseMode && unlockedCount > 1) {
                    Sprites.drawSprite(142, 120 - labelHalfWidth - Main.ms_iFrame / 2 % 3,
                            86 - scrollOffset - Sprites.fontSpacing[1] / 2, 0, 0);
                    Sprites.drawSprite(143, 120 + labelHalfWidth + Main.ms_iFrame / 2 % 3,
                            86 - scrollOffset - Sprites.fontSpacing[1] / 2, 0, 0);
                }

                for (int row = 0; row < revealNext; row++) {
                    // Row 0 spans y 139 to 167 and row 4 starts at 267. Each row is 27 pixels of
                    // fill with edge lines at top and bottom and a black line one pixel under
                    // each.
                    rowY = 152 + row * 32 - 13;
                    gfx.setColor(colors[0]);
                    gfx.fillRect(0, rowY, 240, 27);
                    gfx.setColor(colors[1]);
                    gfx.fillRect(0, rowY, 240, 1);
                    gfx.fillRect(0, rowY + 27, 240, 1);
                    gfx.setColor(colors[2]);
                    gfx.fillRect(0, rowY + 1, 240, 1);
                    gfx.fillRect(0, rowY + 27 + 1, 240, 1);
                    // Bit 8 of the anchor is set on two frames of every four, only for
                    // highlightRow and only outside browse mode.
                    Sprites.drawString(gfx, 1, String.valueOf(row + 1), 48, rowY + 13 + 1,
                            0x11 | ((isBrowseMode || row != highlightRow) ? 0 : (Main.ms_iFrame & 3) >> 1) << 8);
                    Sprites.drawString(gfx, 1, rowLabels[row], 180, rowY + 13 + 1,
                            0x11 | ((isBrowseMode || row != highlightRow) ? 0 : (Main.ms_iFrame & 3) >> 1) << 8);
                }
                if (!hasRequest) MenuScreen.drawSoftKeys(0, 139);
                break;

            case 6:

                // Up to six rows, 35 pixels apart from y 80.
                if (reveal >= 6) reveal = 6;

                for (int row = 0; row < reveal; row++) {
                    rowY = 80 + row * 35;
                    gfx.setColor(colors[0]);
                    gfx.fillRect(0, rowY, 240, 27);
                    gfx.setColor(colors[1]);
                    gfx.fillRect(0, rowY, 240, 1);
                    gfx.fillRect(0, rowY + 27, 240, 1);
                    gfx.setColor(colors[2]);
                    gfx.fillRect(0, rowY + 1, 240, 1);
                    gfx.fillRect(0, rowY + 27 + 1, 240, 1);

                    // Entry 5 gets sprite 26 and blinking text. The others use sprite 27 with
                    // their slotFrames frame.
                    if (rankOrder[row] == 5) {

                        Sprites.drawSprite(26, 172, rowY + 21, 0, 0);
                    } else {

                        Sprites.drawSprite(27, 172, rowY + 21, slotFrames[rankOrder[row]], 0);
                    }
                    Sprites.drawString(gfx, 1, String.valueOf(row + 1), 8, rowY + 21,
                            9 | ((rankOrder[row] != 5 ? 0 : (Main.ms_iFrame & 3) >> 1) << 8));

                    // Each row's name goes through rankOrder, then playerOrder, then playerNames.
                    Sprites.drawString(gfx, 1, playerNames[playerOrder[rankOrder[row]]], 18, rowY + 21,
                            8 | (rankOrder[row] != 5 ? 0 : (Main.ms_iFrame & 3) >> 1 << 8));

                    Sprites.drawString(gfx, 1, String.valueOf(points[rankOrder[row]]) + " pt", 232, rowY + 21,
                            10 | ((rankOrder[row] != 5 ? 0 : (Main.ms_iFrame & 3) >> 1) << 8));
                }

                if (!hasRequest) MenuScreen.drawSoftKeys(138, 0);
                break;

            case 1:
            case 2:
                String label;
                // Tracks 0 to 6 use heading text 75, and tracks 7 to 13 use text 76.
                if (selectedIndex < 7) label = Main.texts[75];
                else label = Main.texts[76];
                Sprites.drawString(gfx, 0, label, 120, 26, 17);

                for (int y = 0; y < 240; y += Sprites.spriteDefs[144][3]) {
                    for (int x = 0; x < 2; x++)
                        Sprites.drawSprite(144, y, 53 + Sprites.spriteDefs[144][4] * x, 0, 0);
                }
                // Same measuring pass with 24-pixel lines. It also places markerY and sets
                // labelHalfWidth to half the widest wrapped line plus padding.
                if (scrollOffset == 0) {
                    Sprites.drawWrappedText(gfx, descriptionIds[selectedIndex], descriptionFlags[selectedIndex], 241, 321, 200, 0, 24, 0);

                    scrollOffset = Sprites.lineCount * 24 / 2;

                    markerY = 53 + boxHeight / 2 - Sprites.fontSpacing[0];
                    labelHalfWidth = 0;

                    for (int i = 0; i < Sprites.lineCount; i++) {
                        int width = Sprites.stringWidth(0, Sprites.wrappedLines[i]) / 2 + textPadding;
                        if (width > labelHalfWidth)
                            labelHalfWidth = width;
                    }
                } else {
                    Sprites.drawWrappedText(gfx, descriptionIds[selectedIndex], descriptionFlags[selectedIndex],
                            120, 53 + boxHeight / 2 - scrollOffset, 200, 0, 24, 17
                                    | (state == 1 && subIndex == 0 && (Main.ms_iFrame & 3) > 1 ? 1 : 0) << 8);

                    // Markers are hidden while isTrackLocked is set.
                    if (!isTrackLocked && showMarker) {
                        Sprites.drawSprite(142, 120 - labelHalfWidth - Main.ms_iFrame / 2 % 3, markerY, 0, 0);
                        Sprites.drawSprite(143, 120 + labelHalfWidth + Main.ms_iFrame / 2 % 3, markerY, 0, 0);
                    }
                }

                Sprites.drawSprite(37, 0, 168, 0, 0);
                // The track outline is drawn in state 2 or for a track below unlockedCount;
                // otherwise sprite 35 is shown at 60, baseY instead.
                if (state == 2 || selectedIndex < unlockedCount) {
                    if (!hasRequest) {
                        Math.min(frameTick * 2, RaceMode.mapPoints.length);
                    }
                    int pointCount = RaceMode.mapPoints.length;

                    // Draws a black copy shifted one pixel down and right. (i + 1) % length closes
                    // the loop back to point 0, and the break makes the outline grow one segment
                    // per frame; for example, frameTick 0 draws segments 0 and 1.
                    for (int i = 0; i < pointCount; i++) {
                        gfx.setColor(0);
                        gfx.drawLine(RaceMode.mapPoints[i][1] + 1, RaceMode.mapPoints[i][2] + 1,
                                RaceMode.mapPoints[(i + 1) % RaceMode.mapPoints.length][1] + 1,
                                RaceMode.mapPoints[(i + 1) % RaceMode.mapPoints.length][2] + 1);
                        if (i > frameTick) break;
                    }

                    for (int i = 0; i < pointCount; i++) {
                        // With no request pending, the segment numbered frameTick*2-1 is drawn in
                        // 0x800000 and the rest in colors[1].
                        gfx.setColor(hasRequest || i != frameTick * 2 - 1 ? colors[1] : 0x800000);
                        gfx.drawLine(RaceMode.mapPoints[i][1], RaceMode.mapPoints[i][2],
                                RaceMode.mapPoints[(i + 1) % RaceMode.mapPoints.length][1],
                                RaceMode.mapPoints[(i + 1) % RaceMode.mapPoints.length][2]);
                        if (i > frameTick) break;
                    }
                    gfx.setColor(0xFFFFFF);
                    // A white pixel marks point 0 of the outline.
                    gfx.fillRect(RaceMode.mapPoints[0][1], RaceMode.mapPoints[0][2], 1, 1);
                }
                else
                    Sprites.drawSprite(35, 60, baseY, 0, 0);

                // Entry 2 of the menu gets four text rows at fifths of the box height; otherwise
                // two rows sit a quarter of the box height above and below baseY.
                if (MenuScreen.selectedIndex == 2) {
                    Sprites.drawString(gfx, 1, Main.texts[38], 132, 168 + boxHeight / 5 * 1, 16);

                    // Counts within a group of seven: track 9 gives 16 % 7 + 1, shown as "3/7".
                    Sprites.drawString(gfx, 1, new StringBuffer().append((selectedIndex + 7) % 7 + 1).append("/").append(7).toString(), 200, 168 + boxHeight / 5 * 2, 17);
                    Sprites.drawString(gfx, 1, Main.texts[93], 132, 168 + boxHeight / 5 * 3, 16);
                    Sprites.drawString(gfx, 1, currentLabel, 200, 168 + boxHeight / 5 * 4, 17);
                } else {
                    Sprites.drawString(gfx, 0, Main.texts[38], 132, baseY - boxHeight / 4, 16);
                    Sprites.drawString(gfx, 0, (new StringBuffer().append((selectedIndex + 7) % 7 + 1).append("/").append(7).toString()), 200, baseY + boxHeight / 4, 17);
                }

                if (!hasRequest) MenuScreen.drawSoftKeys(138, 139);
                break;
            default:
                break;
        }
        // Incremented after drawing, so each state's first frame uses frameTick 0.
        ++frameTick;
        if (requestSeen) requestDrawn = true;
    }

    /**
     * Reads keys through MenuScreen.checkKey. In most states key 4 confirms and key 5 plays sound
     * 7 and steps back, while keys 3 and 2 step forward and back through the tracks.
     */
    public final void keyPressed() {

        switch (state) {

            case 3:
                if (MenuScreen.checkKey(5)) {
                    GameCanvas.playSound(7, 1);
                    requestDelayedState(101);
                }
                return;

            case 5:
                if (MenuScreen.checkKey(5)) {
                    GameCanvas.playSound(7, 1);
                    requestDelayedState(101);
                }
                return;

            case 6:

                if (MenuScreen.checkKey(4)) {
                    GameCanvas.playSound(0, 1);
                    // After race 7 (index 6) the flow goes to 105 if entry 5 leads, otherwise 103.
                    // After race 14 (index 13) it goes to 102 or 103 the same way. Any other race
                    // continues to state 2, which loads the next track. Records are saved unless
                    // standingsLoaded shows the championship was just saved.
                    if (selectedIndex == 6) {

                        Main.saveData(0);
                        setStage(rankOrder[0] == 5 ? 105 : 103);
                    }
                    else if (selectedIndex == 13) {

                        inChampionship = false;
                        Main.saveData(0);
                        setStage(rankOrder[0] == 5 ? 102 : 103);
                    }
                    else {
                        inChampionship = true;
                        if (!standingsLoaded) Main.saveData(0);
                        setStage(2);
                    }
                    standingsLoaded = false;
                }
                return;

            case 1:

                if (MenuScreen.checkKey(5)) {
                    GameCanvas.playSound(7, 1);
                    if (subIndex == 0) {
                        if (MenuScreen.selectedIndex == 2) {
                            setStage(3);
                        } else {
                            requestDelayedState(101);
                        }
                        return;
                    }
                    if (subIndex == 1) {
                        subIndex = 0;
                        return;
                    }
                }
                else if (MenuScreen.checkKey(4) && selectedIndex < unlockedCount) {
                    GameCanvas.playSound(0, 1);
                    pendingResult = stageRanks[selectedIndex];
                    requestDelayedState(100);
                }
                else if (MenuScreen.checkKey(3)) {
                    if (subIndex == 0 && !isTrackLocked) {
                        frameTick = 0;
                        scrollOffset = 0;
                        // Wraps within the unlocked tracks plus one: with unlockedCount 3, track 3
                        // goes to 4 % 4 = 0. With 14 open, track 13 gives 14 % 15 = 14, and the
                        // final % 14 brings it to 0.
                        selectedIndex = (selectedIndex + 1) % (unlockedCount + 1) % 14;
                        RaceMode.currentTrack = selectedIndex;
                        RaceMode.loadTrack(selectedIndex);
                        RaceMode.layoutTrack(60 + trackOffsets[selectedIndex][0], baseY + trackOffsets[selectedIndex][1]);
                        if (MenuScreen.selectedIndex == 2) {
                            if (bestTimes[selectedIndex] == 599999) {
                                currentLabel = blankLabel;
                                return;
                            }
                            RaceMode.format(bestTimes[selectedIndex], labelBuffer);
                            currentLabel = new String(labelBuffer);
                            return;
                        }
                        return;
                    }
                    if (subIndex == 1) {
                        return;
                    }
                }
                else if (MenuScreen.checkKey(2)) {
                    if (subIndex == 0 && !isTrackLocked) {
                        frameTick = 0;
                        scrollOffset = 0;
                        if (unlockedCount > 0) {
                            // Steps back with wraparound: with unlockedCount 3, maxIdx is 4 and
                            // track 0 goes to (0 + 3) % 4 = 3.
                            int maxIdx = Math.min(14, unlockedCount + 1);
                            selectedIndex = (selectedIndex + (maxIdx - 1)) % maxIdx;
                        }
                        labelHalfWidth = Sprites.stringWidth(0, Main.texts[22 + selectedIndex]) / 2 + textPadding;
                        if (MenuScreen.selectedIndex == 2) {
                            if (bestTimes[selectedIndex] == 599999) {
                                currentLabel = blankLabel;
                            } else {
                                RaceMode.format(bestTimes[selectedIndex], labelBuffer);
                                currentLabel = new String(labelBuffer);
                            }
                        }
                        RaceMode.currentTrack = selectedIndex;
                        RaceMode.loadTrack(selectedIndex);
                        RaceMode.layoutTrack(60 + trackOffsets[selectedIndex][0], baseY + trackOffsets[selectedIndex][1]);
                        return;
                    }
                    if (subIndex == 1) {
                        return;
                    }
                }
                return;

            case 2:

                if (MenuScreen.checkKey(5)) {
                    GameCanvas.playSound(7, 1);
                    if (!inChampionship) {
                        setStage(1);
                        return;
                    }
                    setStage(7);
                    return;
                }
                if (MenuScreen.checkKey(4)) {
                    GameCanvas.playSound(0, 1);
                    pendingResult = stageRanks[selectedIndex];
                    requestDelayedState(100);
                    return;
                }
                return;

            case 105:

                if (MenuScreen.checkKey(4)) {

                    // Clears the totals and continues in state 2, which advances to the next race.
                    for (int i = 0; i < 6; i++) points[i] = 0;
                    setStage(2);
                    GameCanvas.stopSound();
                    GameCanvas.playSound(0, 1);
                }
                return;

            case 102:

                if (MenuScreen.checkKey(4)) {
                    switch (subState) {
                        case 1:
                            // Phase 1 ignores confirm until counter 12. With no new tracks it
                            // leaves to the menu; otherwise it restarts the counter for phase 2.
                            if (bonusCounter <= 12 || newTracks <= 0) {
                                if (bonusCounter <= 12) return;
                                requestDelayedState(101);
                                return;
                            }
                            bonusCounter = 0;
                            subState++;
                            return;

                        case 2:
                            // Waits until every extra line has appeared, 10 frames each after
                            // counter 12.
                            if (bonusCounter <= 12 + newTracks * 10) return;
                            requestDelayedState(101);
                            return;

                        case 3:
                            if (bonusCounter <= 12) return;
                            GameCanvas.playSound(0, 1);
                            requestDelayedState(101);
                            return;
                    }
                }
                return;

            case 103:

                if (MenuScreen.checkKey(4) &&
                        frameTick > slideStart / 3 + Main.texts[91].length()) {
                    GameCanvas.playSound(0, 1);
                    selectedIndex--;
                    Main.saveData(0);
                    requestDelayedState(101);
                }
                return;

            case 7:

                if (MenuScreen.checkKey(5)) {
                    GameCanvas.playSound(7, 1);
                    // Decremented because entering state 2 increments it, so the same race is
                    // shown again.
                    selectedIndex--;
                    setStage(2);
                }
                break;

            case 4:

                if (MenuScreen.checkKey(5)) {
                    GameCanvas.playSound(7, 1);
                    setStage(3);
                    return;
                }
                else if (MenuScreen.checkKey(2) && isBrowseMode) {
                    scrollOffset = 0;
                    // unlockedCount is the modulus, so it must be at least 1. With 5 tracks, track
                    // 0 steps back to 4.
                    selectedIndex = (selectedIndex + (unlockedCount - 1)) % unlockedCount;
                    labelHalfWidth = Sprites.stringWidth(1, Main.texts[38] + " " + (selectedIndex + 1) + "/" + 14) / 2 + textPadding;
                    for (int c = 0; c < 5; c++) {
                        if (recordTimes[selectedIndex][c] == 599999) {
                            rowLabels[c] = blankLabel;
                        } else {
                            RaceMode.format(recordTimes[selectedIndex][c], labelBuffer);
                            rowLabels[c] = new String(labelBuffer);
                        }
                    }
                    return;
                }
                else if (MenuScreen.checkKey(3) && isBrowseMode) {
                    scrollOffset = 0;
                    selectedIndex = (selectedIndex + 1) % unlockedCount;
                    labelHalfWidth = Sprites.stringWidth(1, Main.texts[38] + " " + (selectedIndex + 1) + "/" + 14) / 2 + textPadding;
                    for (int c = 0; c < 5; c++) {
                        if (recordTimes[selectedIndex][c] == 599999) {
                            rowLabels[c] = blankLabel;
                        } else {
                            RaceMode.format(recordTimes[selectedIndex][c], labelBuffer);
                            rowLabels[c] = new String(labelBuffer);
                        }
                    }
                }
                return;

            default:
                return;
        }
    }

    static {
        // Class initialization reads Sprites.spriteDefs, so those definitions must be loaded
        // before Standings is first used.
        labelBuffer = new char[6];
        slotPositions = new int[6];
        slotFrames = new int[6];
        trialItems = (new short[][]{
                {53},
                {54}
        });
        resumeItems = (new short[][]{
                {64},
                {65}
        });
        boxWidth = Sprites.spriteDefs[37][3];
        boxHeight = Sprites.spriteDefs[37][4];
        // baseY is the vertical middle of the info box: a 60-pixel-high sprite 37 would give 198.
        baseY = 168 + boxHeight / 2;
        footerY = 168 + boxWidth / 5;
        descriptionIds = new int[][]{{22}, {23}, {24}, {25}, {26}, {27}, {28}, {29}, {30}, {31}, {32}, {33}, {34}, {35}};
        descriptionFlags = new byte[][]{{0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}};
        textPadding = 5;
        markerStartY = 73;
        bannerIds = new int[]{77};
        newGameItems = (new short[][]{
                {64}
        });
        stageTextIds = new int[][]{{20, 21}, {19, 20}, {11, 66}, {55, 56}, {60, 66}, {63, 61}, {68, 69}, {66, 66}};
        playerOrder = new int[6];
        stageRanks = new int[14];
        scoreBuffer = new int[6];
        rankOrder = new int[6];
        scores = new int[6];
        points = new int[6];
        // Zero time shown for any slot holding 599999.
        blankLabel = new String("0'00\"0");
        new String("0'00\"0");
        recordTimes = new int[14][5];
        rowLabels = new String[5];
        bestTimes = new int[14];
        // 599999 marks a slot without a recorded time
        for (int i = 0; i < 14; i++) {
            bestTimes[i] = 599999;
            for (int j = 0; j < 5; j++)
                recordTimes[i][j] = 599999;
        }
        overlaySprites = new short[][]{{40}, {39}};
    }

    public final void init() {
        // 20 frames per second gives 50 milliseconds per tick.
        Main.ms_iAutopauseAvailable = false;
        Main.FPS = Main.FPS_MENU;
        Main.MILLISPERTICK = 1000 / Main.FPS;

        scrollOffset   = 0;
        requestDrawn            = false;
        requestSeen           = false;
        hasRequest         = false;

        Sprites.progressTotal = 100;
        Sprites.progressIndex = 0;
        Sprites.repaintRequested    = true;
        // State 104 marks loading, which render draws as a progress bar; state is then set to 0
        // directly, without enterStage.
        state               = 104;
        Sprites.setPendingIds(new short[]{0, 1, 13, 14, 15, 16, 17, 34, 35, 29});
        Sprites.setImageKeys(1, new byte[]{-1, 7});
        Sprites.setImageKeys(13, new byte[]{-1, 5});
        Sprites.setImageKeys(35, new byte[]{-1, 0, 1, 2, 3});
        Sprites.refreshResources();

        for (int k = 0; k < 14; k++) {
            stageRanks[k] = Math.abs(GameCanvas.random.nextInt()) % 3;
        }
        Sprites.repaintRequested = false;
        state = 0;
    }

    /**
     * Mode 0 after the first track only shuffles the first three positions. Otherwise it draws a
     * fresh playerOrder and fresh slotPositions for all six entries.
     */
    private static void shuffleSlots() {
        if (MenuScreen.selectedIndex == 0 && selectedIndex != 0) {
            // randomly swap neighbours among the first three positions
            int carCount = 3;
            int[] carSlots = new int[carCount];
            int i;
            // carSlots[p] records which entry holds position p, for positions 0 to 2.
            for (i = 0; i < 5; ++i) {
                if (slotPositions[i] < carCount) {
                    carSlots[slotPositions[i]] = i;
                }
            }
            // Each neighbour pair (0,1), (1,2) and (2,0) is swapped with about even odds, and the
            // swapped positions are then written back to slotPositions.
            for (i = 0; i < carCount; ++i) {
                if (Math.abs(GameCanvas.random.nextInt()) % 1000 < 500) {
                    int tmp = carSlots[i];
                    carSlots[i] = carSlots[(i + 1) % 3];
                    carSlots[(i + 1) % 3] = tmp;
                }
            }
            for (i = 0; i < carCount; ++i) {
                slotPositions[carSlots[i]] = i;
            }
        } else {
            int totalSlots = 6;
            int[] remainingPlayers = new int[totalSlots];
            int[] pos = new int[totalSlots];
            for (int u = 0; u < totalSlots; ++u) {
                remainingPlayers[u] = u;
                pos[u] = u;
            }
            for (int u = 0; u < totalSlots; ++u) {
                // Draws an index from 0 to totalSlots-u-2 into each remaining list, and the last
                // step always takes index 0. Example: at u = 0 an index 0 to 4 is drawn.
                int playerPick = u == totalSlots - 1 ? 0 : Math.abs(GameCanvas.random.nextInt() % (totalSlots - u - 1));
                int positionPick = u == totalSlots - 1 ? 0 : Math.abs(GameCanvas.random.nextInt() % (totalSlots - u - 1));
                playerOrder[u] = remainingPlayers[playerPick];
                slotPositions[u] = pos[positionPick];
                // Removes the picked value by shifting the rest left, so no value is picked twice.
                for (int y = playerPick; y < totalSlots - 1; ++y) {
                    remainingPlayers[y] = remainingPlayers[y + 1];
                }
                for (int y = positionPick; y < totalSlots - 1; ++y) {
                    pos[y] = pos[y + 1];
                }
                // Gives frames 0, 1, 2, 3, 4, 0 to the six entries.
                slotFrames[u] = u % 5;
            }
        }
    }
}
