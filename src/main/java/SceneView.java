/*
 * Runs the season menus as a small state machine: level select, best-time tables, option lists,
 * standings, a prompt, the season-won and season-lost screens, and a loading screen. setNextState
 * only records a requested state in nextState; update compares it with currentState and calls
 * enterState, which does that state's one-time setup. render draws whichever state is current and
 * advances frameCounter, which drives every slide-in and reveal animation. keyPressed and update
 * react to keys and list choices by requesting a new state, or by queueing states 100 and 101
 * through Modo, which start RaceMode or TitleMenuMode. All state lives in static fields shared by these
 * methods.
 */
import javax.microedition.lcdui.Graphics;

public final class SceneView extends Modo {

    // current state and requested state
    public static int currentState;
    /**
     * Written only by setNextState; update compares it with currentState on every tick, so a
     * request takes effect on the next update, not at once.
     */
    public static int nextState;
    public static boolean requestSeen;
    public static boolean wasDrawn;
    public static short[] resourceIds = {1, 13, 14, 17, 18, 21, 34, 35, 29};

    // row fill, border and shadow colours
    public static final int[] palette = {4460817, 16554752, 0};
    /**
     * Half the height in pixels of the wrapped level description, centring it vertically; 0 means
     * it must be measured again, so render runs a measuring pass before it draws any text.
     */
    public static int scrollOffset;
    public static final int boxWidth = Renderer.drawLayouts[37][3];
    public static final int boxHeight = Renderer.drawLayouts[37][4];
    /**
     * Vertical centre of sprite 37, which render draws with its top at y 84. Track outlines and the
     * level counter are placed relative to it.
     */
    public static final int baseY = 84 + boxHeight / 2;

    // track layout offsets (x, y) per level
    public static final byte[][] offsets = {
        {0, 0}, {0, 0}, {0, 0}, {-16, 0}, {0, 0},
        {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0},
        {0, 0}, {0, 0}, {0, 0}, {0, 0}
    };
    public static final int boxRowY = 84 + boxWidth / 5;
    public static String stageTimeLabel;

    // description text ids per level
    public static int[][] descriptionIds = {{22}, {23}, {24}, {25}, {26}, {27}, {28}, {29}, {30}, {31}, {32}, {33}, {34}, {35}};
    /**
     * Passed to Renderer.drawWrapped together with the matching descriptionIds row, indexed by
     * currentLevel. Both tables hold 14 rows, one for each level.
     */
    public static byte[][] descriptionFlags = {{0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}};

    public static int padding    = 5;
    public static int cursorStartY = 73;
    public static int[] winTextIds = { 77 };

    public static int phase;
    public static int slideStart;

    // list entries shown in state 3
    public static final short[][] trialItems = {
        {53}, {54}
    };
    // list entries shown in state 5
    public static final short[][] resumeItems = {
        {64}, {65}
    };
    public static final short[][] newGameItems = {
        {64}
    };

    /**
     * In the level-select states this holds the y coordinate of the arrow sprites. render sets it
     * during the measuring pass.
     */
    public static int cursorY;
    /**
     * Horizontal distance from the screen centre (64) to each arrow: half the widest measured text
     * line plus padding.
     */
    public static int cursorSpan;
    public static boolean showArrows;

    // header string ids [line1, line2] per state
    public static final int[][] labelIds = {
        {20, 21}, {19, 20}, {11, 66}, {55, 56}, {60, 66},
        {63, 61}, {68, 69}, {66, 66}
    };

    // racer names
    public static final String[] playerNames = {
        "J. Carter", "P. Lewis", "R. Hughes", "T. Moore", "L. Bennet", "N. Walsh"
    };

    /**
     * For each of the six rows, an index into playerNames chosen by shuffleOpponents; the
     * standings look names up through rankOrder and then this array.
     */
    public static int[] opponentIds = new int[6];
    /**
     * A permutation of 0..5 built by shuffleOpponents; in later levels of menu mode 0 only the
     * rows holding 0, 1 or 2 are swapped among themselves.
     */
    public static int[] playerOrder = new int[6];
    public static int[] rowIcons = new int[6];

    // round / results state
    public static int maxLevel;
    /**
     * Level index from 0 to 13. Levels 0 to 6 and 7 to 13 form two groups of seven, which is why 6
     * and 13 end a season in keyPressed.
     */
    public static int currentLevel;
    /**
     * Copied from difficulty[currentLevel] just before state 100 is queued.
     */
    public static int pendingDifficulty;
    /**
     * Set once a season is under way (list choice in state 5 or continuing from standings). While
     * it is set, level select blocks left/right browsing and hides the arrows, and backing out of
     * state 2 opens the prompt.
     */
    public static boolean inSeason;
    /**
     * When true, the next entry into state 6 shows standings without raising maxLevel or playing
     * music; enterState clears it again after that check.
     */
    public static boolean seasonLoaded;
    public static boolean hasHelp;
    /**
     * Filled by init with values from 0 to 2, one per level.
     */
    public static int[] difficulty = new int[14];
    public static int subState;
    public static int[] scoreBuffer = new int[6];
    public static int[] rankOrder = new int[6];
    public static int[] orderBuffer = new int[6];
    /**
     * Season points for each row; state 5 and state 105 zero them. State 6 sorts a copy of them to
     * build rankOrder.
     */
    public static int[] points = new int[6];
    public static final int[] bonusTable = {8, 6, 4, 2, 1, 0};
    /**
     * Reset by enterState and counted up by render. Every timed animation reads it, e.g. row
     * reveals, title slides and the growing track outline.
     */
    public static int frameCounter;
    public static int tickCount;

    // best-time display
    public static final String emptyTime = new String("0'00\"0");
    /**
     * Receives the characters written by RaceMode.format; six chars matches the length of
     * emptyTime, the time format shown for unset entries.
     */
    public static char[] timeBuffer = new char[6];
    public static int[][] bestTimes = new int[14][5];
    public static String[] timeLabels = new String[5];
    /**
     * True when best times are browsed from the state 3 list. It enables left/right level browsing
     * and arrows, and suppresses the row highlight and the music restart.
     */
    public static boolean browseMode;
    public static int selectedRow;
    public static int[] stageTimes = new int[14];

    // prompt entries shown in state 7
    public static final short[][] promptItems = {
        {40}, {39}
    };

    static {
        new String("0'00\"0");
        // 599999 marks a time that has not been set
        for (int i = 0; i < 14; i++) {
            // Every level and every best-time slot starts unset, so until a time is recorded the
            // labels show emptyTime instead of a formatted time.
            stageTimes[i] = 599999;
            for (int j = 0; j < 5; j++) {
                bestTimes[i][j] = 599999;
            }
        }
    }

    /**
     * Resets the delayed request flags so no queued transition fires early, then requests newState,
     * mapping -1 to state 0.
     */
    public SceneView(int newState) {
        wasDrawn     = false;
        requestSeen  = false;
        Modo.hasRequest = false;
        setNextState(newState == -1 ? 0 : newState);
    }

    /**
     * Only records the request; enterState runs later from update, so calling this several times
     * in one frame keeps just the last request.
     */
    private static void setNextState(int newState) {
        nextState = newState;
    }

    // runs once when a new state becomes current
    private static void enterState(int state) {
        // Setting currentState first makes update stop re-entering this state on every tick;
        // resetting frameCounter restarts every animation from frame 0.
        currentState = state;
        frameCounter   = 0;
        switch (state) {
            case 1: {                       // level select
                showArrows = true;
                cursorY    = cursorStartY;
                subState = 0;
                // Initial arrow spacing from the level name's width, e.g. a 60-pixel name gives 30
                // + 5 = 35. render replaces it after measuring the wrapped text.
                cursorSpan = Renderer.textWidth(0, Main.texts[22 + currentLevel]) / 2 + padding;
                shuffleOpponents();
                // In menu mode 2 the level's single stored time is shown as text, formatted or
                // falling back to emptyTime when still unset.
                if (TitleMenuMode.lastSel == 2) {
                    if (stageTimes[currentLevel] == 599999) {
                        stageTimeLabel = emptyTime;
                    }
                    else {
                        RaceMode.format(stageTimes[currentLevel], timeBuffer);
                        stageTimeLabel = new String(timeBuffer);
                    }
                }
                RaceMode.currentTrack = currentLevel;
                RaceMode.loadTrack(currentLevel);
                // The track is laid out relative to x 32 and baseY, shifted by the per-level
                // offsets; level 3 sits 16 pixels further left.
                RaceMode.layoutTrack(32 + offsets[currentLevel][0], baseY + offsets[currentLevel][1]);
                // Forces render to re-measure the description of the newly chosen level before
                // drawing it.
                scrollOffset = 0;
                return;
            }
            case 2: {                       // next level of a season
                // Moves on to the next level. The prompt paths in state 7 decrement currentLevel
                // first, so going through them re-enters the same level instead.
                currentLevel++;
                RaceMode.currentTrack = currentLevel;
                shuffleOpponents();
                showArrows   = false;
                RaceMode.loadTrack(currentLevel);
                RaceMode.layoutTrack(32 + offsets[currentLevel][0], baseY + offsets[currentLevel][1]);
                subState = 0;
                scrollOffset = 0;
                return;
            }
            case 3: {
                WheelMenu.initList(trialItems, 64, 80, 16, 0, 9, 0, 0, 1);
                return;
            }
            case 4: {                       // best times
                // Music restarts only when best times are reached from outside the browse list,
                // not while browsing.
                if (!browseMode) {
                    Main.saveData(0);
                }
                scrollOffset = 0;
                cursorSpan     = Renderer.textWidth(1, Main.texts[38] + " 1/" + 14) / 2 + padding;
                // Builds all five row strings once on entry so render only draws prepared text;
                // keyPressed repeats this whenever the level changes.
                for (int i = 0; i < 5; i++) {
                    if (bestTimes[currentLevel][i] == 599999) {
                        timeLabels[i] = emptyTime;
                    }
                    else {
                        RaceMode.format(bestTimes[currentLevel][i], timeBuffer);
                        timeLabels[i] = new String(timeBuffer);
                    }
                }
                break;
            }
            case 5: {
                hasHelp = false;
                // Once TitleMenuMode.bFinished is set, all 14 levels become selectable.
                if (TitleMenuMode.bFinished) {
                    maxLevel = 14;
                }
                WheelMenu.initList(inSeason ? resumeItems : newGameItems, 64, 80, 16, 0, 9, 0, 0, 1);
                for (int i = 0; i < 6; i++) {
                    points[i] = 0;
                }
                // A new season starts at level 0 with all points zeroed.
                currentLevel = 0;
                return;
            }
            case 6: {                       // standings
                // Sorting a copy leaves points untouched, while rankOrder carries each row's
                // original index through the swaps.
                int[] sorted = new int[6];
                for (int i = 0; i < 6; i++) {
                    sorted[i] = points[i];
                    rankOrder[i] = i;
                }
                // bubble sort by points
                for (int pass = 0; pass < 5; pass++) {
                    // Each pass moves the highest remaining score to position pass, giving
                    // descending order; e.g. points {2,8,4,0,0,6} yield rankOrder starting 1, 5,
                    // 2. Equal scores are also swapped, so ties do not keep their original order.
                    for (int j = 4; j >= pass; j--) {
                        if (sorted[j] <= sorted[j + 1]) {
                            int tmp = sorted[j]; sorted[j] = sorted[j+1]; sorted[j+1] = tmp;
                            int rank = rankOrder[j]; rankOrder[j] = rankOrder[j+1]; rankOrder[j+1] = rank;
                        }
                    }
                }
                if (!seasonLoaded) {
                    // maxLevel only ever grows here, e.g. finishing level 4 with maxLevel 3 raises
                    // it to 5, opening level 5 in level select.
                    if (maxLevel < currentLevel + 1) {
                        maxLevel = currentLevel + 1;
                    }
                    // Music plays unless the season ends (level 6 or 13) with row 5 not ranked
                    // first.
                    if (currentLevel != 6 && currentLevel != 13 || rankOrder[0] == 5) {
                        Main.saveData(0);
                    }
                }
                // Cleared after use so the next entry into standings after a race updates maxLevel
                // normally.
                seasonLoaded = false;
                return;
            }
            case 7: {
                TitleMenuMode.setupPanel(95, 0, promptItems, 80);
                return;
            }
            case 100: {                     // start the race
                browseMode = false;
                // Clearing browseMode first means the best-time screen reached after the race uses
                // its non-browse behaviour.
                Main.StartMode(new RaceMode());
                return;
            }
            case 101: {
                Main.StartMode(new TitleMenuMode());
                return;
            }
            case 102: {                     // season won
                phase      = 0;
                tickCount = 0;
                maxLevel   = 14;
                // Marks resources 1, 13, 17 and 36 as needed, sets data for 1 and 13, and then
                // refreshes the cache; refreshCache must come after these calls so it sees them.
                resourceIds[0] = 34;
                Renderer.markNeeded(new short[]{1, 13, 17, 36});
                Renderer.setPendingData(1,  new byte[]{6, 8});
                Renderer.setPendingData(13, new byte[]{5, 7});
                Renderer.refreshCache();
                RaceMode.clearSpriteQueue();
                GameCanvas.playSound(5, 1);
                return;
            }
            case 103: {                     // season lost
                // Half the wider of the two message lines plus 64, so render's slide starts with
                // both lines fully off screen on opposite sides.
                slideStart = Math.max(Renderer.textWidth(0, Main.texts[89]), Renderer.textWidth(0, Main.texts[90])) / 2 + 64;
                GameCanvas.playSound(6, 1);
                return;
            }
            // Needs no setup; render and keyPressed drive it, using only the frameCounter reset
            // above.
            case 105: {
                return;
            }
            default:
                break;
        }
    }

    /**
     * Loads this mode's resources behind the loading screen: currentState is 104 while work
     * runs, so render shows TitleMenuMode.drawProgressBar, and is set back to 0 at the end.
     */
    public final void init() {
        Main.ms_iAutopauseAvailable = false;
        Main.setFrameRate((byte) 10);
        scrollOffset  = 0;
        wasDrawn     = false;
        requestSeen  = false;
        Modo.hasRequest = false;
        // load the resources this mode needs
        Renderer.drawTotal = 100;
        Renderer.drawDone     = 0;
        // Raised before loading starts and lowered after it; the marks and pending data set below
        // are only applied once refreshCache runs.
        Renderer.progressRequested = true;
        currentState  = 104;
        Renderer.markNeeded(new short[]{0, 1, 13, 14, 15, 16, 17, 34, 35, 29});
        Renderer.setPendingData(1,  new byte[]{-1, 7});
        Renderer.setPendingData(13, new byte[]{-1, 5});
        Renderer.setPendingData(35, new byte[]{-1, 0, 1, 2, 3});
        Renderer.refreshCache();
        // random difficulty for each level
        for (int i = 0; i < 14; i++) {
            // Each level's difficulty is picked once per init and reused for every race on
            // that level.
            difficulty[i] = Math.abs(GameCanvas.random.nextInt()) % 3;
        }
        Renderer.progressRequested = false;
        // Leaves state 0 current; update then enters whatever state the constructor requested, if
        // that state differs.
        currentState  = 0;
    }

    /**
     * Rebuilds opponentIds and playerOrder at level 0 and whenever menu mode is not 0; otherwise
     * keeps the previous order and only shuffles the top three positions.
     */
    private static void shuffleOpponents() {
        if (TitleMenuMode.lastSel != 0 || currentLevel == 0) {
            int[] buf = new int[6];
            int[] indices    = new int[6];
            for (int i = 0; i < 6; i++) {
                buf[i] = i;
                indices[i]    = i;
            }
            for (int k = 0; k < 6; k++) {
                // Picks an index into the part of the pool not yet used, from 0 to 4 - k; k 4
                // always gives 0, and k 5 is forced to 0 because the modulus would be zero.
                int ai = k == 5 ? 0 : Math.abs(GameCanvas.random.nextInt() % (6 - k - 1));
                int bi = k == 5 ? 0 : Math.abs(GameCanvas.random.nextInt() % (6 - k - 1));
                opponentIds[k] = buf[ai];
                playerOrder[k]    = indices[bi];
                // remove used entries
                for (int q = ai; q < 5; q++) {
                    buf[q] = buf[q + 1];
                }
                for (int q = bi; q < 5; q++) {
                    indices[q] = indices[q + 1];
                }
                // Row icons repeat 0, 1, 2, 3, 4, 0 by row.
                rowIcons[k] = k % 5;
            }
        } else {
            // swap around the first three positions only
            int[] old = new int[3];
            // Records, for each value 0 to 2, the row that holds it; only rows 0 to 4 are
            // examined.
            for (int k = 0; k < 5; k++) {
                if (playerOrder[k] < 3) {
                    old[playerOrder[k]] = k;
                }
            }
            for (int k = 0; k < 3; k++) {
                // Each of the three cyclic neighbour pairs (0-1, 1-2, 2-0) is swapped with even
                // odds.
                if (Math.abs(GameCanvas.random.nextInt()) % 1000 < 500) {
                    int tmp = old[k]; old[k] = old[(k+1)%3]; old[(k+1)%3] = tmp;
                }
            }
            for (int k = 0; k < 3; k++) {
                // Writes the swapped row mapping back, so only the values 0, 1 and 2 change rows.
                playerOrder[old[k]] = k;
            }
        }
    }

    /**
     * Called every tick: applies any requested state, then any pending queued state, then polls
     * the option lists of states 3 and 5 and the prompt of state 7.
     */
    public final void update() {
        if (currentState != nextState) {
            enterState(nextState);
        }
        // A queued state is applied only once hasRequest is set and render has finished a frame
        // afterwards (wasDrawn), so one last frame is drawn with the soft keys hidden before the
        // switch.
        if (Modo.hasRequest && wasDrawn) {
            enterState(Modo.delayedState);
        }
        switch (currentState) {
            case 3: {
                WheelMenu.update();
                // The first list entry (count 0) opens level select; the other opens best times at
                // level 0 in browse mode.
                if (WheelMenu.confirmed) {
                    if (WheelMenu.selected == 0) {
                        GameCanvas.playSound(0, 1);
                        setNextState(1);
                    } else {
                        GameCanvas.playSound(0, 1);
                        setNextState(4);
                        currentLevel = 0;
                        browseMode  = true;
                    }
                }
                break;
            }
            case 5: {
                WheelMenu.update();
                // Either choice marks the season as under way.
                if (WheelMenu.confirmed) {
                    inSeason = true;
                    if (WheelMenu.selected == 0) {
                        GameCanvas.playSound(0, 1);
                        setNextState(1);
                        // Continuing goes to level select with the normal standings path; the
                        // other entry shows the current standings with seasonLoaded set, so maxLevel
                        // is not raised.
                        seasonLoaded = false;
                        Main.deleteStore("TVR");
                    } else {
                        GameCanvas.playSound(0, 1);
                        setNextState(6);
                        seasonLoaded = true;
                        Main.loadData(0);
                    }
                }
                break;
            }
            case 7: {
                int choice = TitleMenuMode.takeChoice();
                // Result 0 replays the current level: the decrement cancels the increment that
                // entering state 2 applies.
                if (choice == 0) {
                    currentLevel--;
                    GameCanvas.playSound(0, 1);
                    setNextState(2);
                    return;
                }
                // Result 1 leaves for GameMode; sounds are stopped first only when hasHelp is set.
                if (choice == 1) {
                    if (hasHelp) {
                        GameCanvas.stopSound();
                        GameCanvas.playSound(0, 1);
                    }
                    Modo.requestDelayedState(101);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Adds two particles a frame above the band drawn in the season-won screen, which
     * RaceMode.drawSprites then renders.
     */
    private static void spawnParticles() {
        for (int i = 0; i < 2; i++) {
            // nextInt() % 64 can be negative, so x ranges from 1 to 127 and y from -34 to -6; each
            // colour channel is 32 plus 0 to 222, so no channel falls below 32.
            RaceMode.addSprite(
                64 + GameCanvas.random.nextInt() % 64,
                -20 + GameCanvas.random.nextInt() % 15,
                (byte) (GameCanvas.random.nextInt() % 2),
                (byte) 5,
                (byte) 0,
                (byte) 0,
                (byte) 2,
                (byte) 2,
                (byte) 37,
                // random RGB colour
                ((32 + Math.abs(GameCanvas.random.nextInt() % 223) << 16)
               + (32 + Math.abs(GameCanvas.random.nextInt() % 223) << 8)
               + (32 + Math.abs(GameCanvas.random.nextInt() % 223)))
            );
        }
    }

    /**
     * Draws the current state; frameCounter advances once at the end of every call (twice in the
     * level-select states), and the frame in which hasRequest is seen arms wasDrawn for
     * update.
     */
    public final void render(Graphics graphics) {
        // Row reveal counters: standingRows gives 0, 2, 4, 6 rows at frames 0, 3, 6 and 9; timeRows
        // gives 1, 3, 5 rows at frames 0, 3 and 6.
        int standingRows = (frameCounter / 3) * 2;
        int timeRows = (frameCounter / 3) * 2 + 1;
        int blinkPhase = Main.ms_iFrame % 4;
        // Marks that a frame was drawn while the state request was up; wasDrawn is only set at the
        // end of this call, after all drawing.
        if (Modo.hasRequest) {
            requestSeen = true;
        }
        if (currentState < 100) {
            // background and header text
            Renderer.drawSprite(32, 0, 0, 0, 0);
            // Only states 0 and 3 to 7 have header rows in labelIds; the level-select states draw
            // their own title.
            if (currentState < labelIds.length && currentState != 2 && currentState != 1) {
                Renderer.drawText(graphics, 0, Main.texts[labelIds[currentState][0]], 127, 21, 10);
                // When the first header string is empty, the second string is drawn alone at y 28
                // instead of as the lower of two lines at y 36.
                if (Main.texts[labelIds[currentState][0]].length() != 0) {
                    Renderer.drawText(graphics, 0, Main.texts[labelIds[currentState][1]], 122, 36, 10);
                } else {
                    Renderer.drawText(graphics, 0, Main.texts[labelIds[currentState][1]], 126, 28, 10);
                }
            }
        }
        switch (currentState) {
            case 1:
            case 2: {               // level select
                Renderer.drawText(graphics, 0, Main.texts[currentLevel < 7 ? 75 : 76], 64, 13, 17);
                // Tiles sprite 144 across the 128-pixel width in two rows, stepping by the
                // sprite's own width and height from drawLayouts.
                for (int x = 0; x < 128; x = x + Renderer.drawLayouts[144][3]) {
                    for (int s = 0; s < 2; s++) {
                        Renderer.drawSprite(
                            144,
                            x,
                            26 + Renderer.drawLayouts[144][4] * s,
                            0,
                            0
                        );
                    }
                }
                // The measuring pass draws at 129,161, past the 128 by 160 screen, so only
                // Renderer.lineCount and wrappedLines are used; if the text wraps to zero lines
                // scrollOffset stays 0 and measuring repeats every frame.
                if (scrollOffset == 0) {
                    // off-screen pass to measure the wrapped text
                    Renderer.drawWrapped(graphics, descriptionIds[currentLevel], descriptionFlags[currentLevel], 129, 161, 107, 0, 12, 0);
                    // With 12-pixel lines, e.g. 3 lines give scrollOffset 18, so the block spans
                    // 18 pixels above and below y 26 + boxHeight / 2.
                    scrollOffset = Renderer.lineCount * 12 / 2;
                    // The arrows are aligned with the first wrapped line, placed at the block's
                    // centre less Renderer.lineHeights[0]; cursorSpan is then recomputed from the
                    // widest wrapped line.
                    cursorY = 26 + boxHeight / 2 - Renderer.lineHeights[0];
                    cursorSpan = 0;
                    for (int i = 0; i < Renderer.lineCount; i++) {
                        int span = Renderer.textWidth(0, Renderer.wrappedLines[i]) / 2 + padding;
                        if (span > cursorSpan) {
                            cursorSpan = span;
                        }
                    }
                } else {
                    Renderer.drawWrapped(
                        graphics,
                        descriptionIds[currentLevel],
                        descriptionFlags[currentLevel],
                        64,
                        26 + boxHeight / 2 - scrollOffset,
                        107,
                        0,
                        12,
                        0x11 | (currentState == 1 && subState == 0 && blinkPhase > 1 ? 1 : 0) << 8
                    );
                    // Arrows appear only while browsing (showArrows, set by state 1) and only outside
                    // a season; they move 0 to 2 pixels outward as the frame count changes.
                    if (!inSeason && showArrows) {
                        // bouncing arrows beside the level name
                        Renderer.drawSprite(
                            142,
                            64 - cursorSpan - Main.ms_iFrame / 2 % 3,
                            cursorY,
                            0,
                            0
                        );
                        Renderer.drawSprite(
                            143,
                            64 + cursorSpan + Main.ms_iFrame / 2 % 3,
                            cursorY,
                            0,
                            0
                        );
                    }
                }
                Renderer.drawSprite(37, 0, 84, 0, 0);
                // In level select, only levels below maxLevel get the animated outline; the next
                // one up shows sprite 35, and keyPressed refuses to race it. State 2 always shows
                // the outline.
                if (currentState == 2 || currentLevel < maxLevel) {
                    int total = RaceMode.mapPoints.length;
                    // This extra increment, plus the one at the end of render, advances
                    // frameCounter by two per frame here.
                    frameCounter++;
                    // track outline, drawn progressively
                    for (int i = 0; i < total; i++) {
                        // The segment at frameCounter * 2 - 1 is drawn in the darker colour while
                        // no delayed state is requested; every other segment uses palette[1].
                        graphics.setColor(
                            Modo.hasRequest || i != frameCounter * 2 - 1
                                ? palette[1]
                                : 0x800000
                        );
                        graphics.drawLine(
                            RaceMode.mapPoints[i][1],
                            RaceMode.mapPoints[i][2],
                            RaceMode.mapPoints[(i + 1) % RaceMode.mapPoints.length][1],
                            RaceMode.mapPoints[(i + 1) % RaceMode.mapPoints.length][2]
                        );
                        // Stops after segment frameCounter + 1, so the outline grows each frame;
                        // index i + 1 wraps to point 0 so the last segment closes the loop.
                        if (i > frameCounter) {
                            break;
                        }
                    }
                    graphics.setColor(0xFFFFFF);
                    // A single white pixel marks point 0 of the track.
                    graphics.fillRect(RaceMode.mapPoints[0][1], RaceMode.mapPoints[0][2], 1, 1);
                } else {
                    Renderer.drawSprite(35, 32, baseY, 0, 0);
                }
                // Menu mode 2 adds the stored time and its label as four lines at fifths of the
                // box height; otherwise two lines sit a quarter of the box above and below baseY.
                if (TitleMenuMode.lastSel == 2) {
                    Renderer.drawText(graphics, 1, Main.texts[38], 70, 84 + boxHeight / 5 * 1, 16);
                    // Levels are numbered within their group of seven, e.g. currentLevel 9 gives
                    // (9 + 7) % 7 + 1 = 3, shown as 3/7.
                    Renderer.drawText(graphics, 1, (currentLevel + 7) % 7 + 1 + "/" + (7), 107, 84 + boxHeight / 5 * 2, 17);
                    Renderer.drawText(graphics, 1, Main.texts[93], 70, 84 + boxHeight / 5 * 3, 16);
                    Renderer.drawText(
                        graphics,
                        1,
                        stageTimeLabel,
                        107,
                        84 + boxHeight / 5 * 4,
                        17
                    );
                } else {
                    Renderer.drawText(graphics, 0, Main.texts[38], 70, baseY - boxHeight / 4, 16);
                    Renderer.drawText(graphics, 0, (currentLevel + 7) % 7 + 1 + "/" + (7), 107, baseY + boxHeight / 4, 17);
                }
                if (!Modo.hasRequest) { 
                    TitleMenuMode.drawSoftkeys(138, 139);
                }
                break;
            }
            case 3: {
                WheelMenu.paint(graphics);
                if (!Modo.hasRequest) { 
                    TitleMenuMode.drawSoftkeys(138, 139);
                }
                break;
            }
            case 4: {               // best times
                // Reveals one, three, then five rows as frameCounter passes 0, 3 and 6.
                int entryCount = timeRows;
                if (entryCount >= 5) {
                    entryCount = 5;
                }
                for (int x = 0; x < 128; x = x + Renderer.drawLayouts[144][3]) {
                    Renderer.drawSprite(144, x, 26, 0, 0);
                    Renderer.drawSprite(144, x, 26 + Renderer.drawLayouts[144][4] / 2, 0, 0);
                    Renderer.drawSprite(144, x, 26, 0, 0);
                    Renderer.drawSprite(144, x, 26 + Renderer.drawLayouts[144][4] / 2, 0, 0);
                }
                // Measures the description at width 122 with 8-pixel lines before the level title
                // is drawn, e.g. 4 lines give scrollOffset 16.
                if (scrollOffset == 0) {
                    // off-screen pass to measure the wrapped text
                    Renderer.drawWrapped(graphics, descriptionIds[currentLevel], descriptionFlags[currentLevel], 129, 161, 122, 1, 8, 0);
                    scrollOffset = Renderer.lineCount * 8 / 2;
                } else {
                    Renderer.drawText(graphics, 1, Main.texts[38] + " " + (currentLevel + 1) + "/" + (14), 64, 43 - scrollOffset, 17);
                }
                Renderer.drawWrapped(graphics, descriptionIds[currentLevel], descriptionFlags[currentLevel], 64, 51 - scrollOffset, 120, 1, 8, 17);
                // Arrows only appear when browsing and there is more than one level to move
                // between.
                if (browseMode && maxLevel > 1) {
                    Renderer.drawSprite(
                        142,
                        64 - cursorSpan - Main.ms_iFrame / 2 % 3,
                        43 - scrollOffset - Renderer.lineHeights[1] / 2,
                        0,
                        0
                    );
                    Renderer.drawSprite(
                        143,
                        64 + cursorSpan + Main.ms_iFrame / 2 % 3,
                        43 - scrollOffset - Renderer.lineHeights[1] / 2,
                        0,
                        0
                    );
                }
                for (int col = 0; col < entryCount; col++) {
                    // Rows start at y 63 and are 16 pixels apart: a 14-pixel band with a light
                    // edge at top and bottom and a dark line under each edge.
                    int rowY = 76 + col * 16 - 13;
                    graphics.setColor(palette[0]);
                    graphics.fillRect(0, rowY, 128, 14);
                    graphics.setColor(palette[1]);
                    graphics.fillRect(0, rowY, 128, 1);
                    graphics.fillRect(0, rowY + 14, 128, 1);
                    graphics.setColor(palette[2]);
                    graphics.fillRect(0, rowY + 1, 128, 1);
                    graphics.fillRect(0, rowY + 14 + 1, 128, 1);
                    // Outside browse mode, bit 8 of the anchor for selectedRow toggles every two
                    // frames ((ms_iFrame & 3) >> 1 gives 0, 0, 1, 1); all other rows keep it at 0.
                    Renderer.drawText(graphics, 1, String.valueOf(col + 1), 25, rowY + 7 + 1, 0x11 | (!browseMode && col == selectedRow ? (Main.ms_iFrame & 3) >> 1 : 0) << 8);
                    Renderer.drawText(graphics, 1, timeLabels[col], 96, rowY + 7 + 1, 0x11 | (!browseMode && col == selectedRow ? (Main.ms_iFrame & 3) >> 1 : 0) << 8);
                }
                if (!Modo.hasRequest) { 
                    TitleMenuMode.drawSoftkeys(0, 139);
                }
                break;
            }
            case 5: {
                WheelMenu.paint(graphics);
                if (!Modo.hasRequest) { 
                    TitleMenuMode.drawSoftkeys(138, 139);
                }
                break;
            }
            case 6: {               // standings
                // Reveals rows two at a time every three frames, at most six.
                int prog = standingRows;
                if (prog >= 6) {
                    prog = 6;
                }
                for (int i = 0; i < prog; i++) {
                    // Rows start at y 40 and are 18 pixels apart, so the sixth row's band ends at
                    // y 144.
                    int rowY = 40 + i * 18;
                    graphics.setColor(palette[0]);
                    graphics.fillRect(0, rowY, 128, 14);
                    graphics.setColor(palette[1]);
                    graphics.fillRect(0, rowY, 128, 1);
                    graphics.fillRect(0, rowY + 14, 128, 1);
                    graphics.setColor(palette[2]);
                    graphics.fillRect(0, rowY + 1, 128, 1);
                    graphics.fillRect(0, rowY + 14 + 1, 128, 1);
                    // Row index 5 always gets sprite 26 with frame 0; the other rows use sprite 27
                    // with their rowIcons frame.
                    Renderer.drawSprite(
                        rankOrder[i] == 5 ? 26 : 27,
                        92,
                        rowY + 12,
                        rankOrder[i] == 5 ? 0 : rowIcons[rankOrder[i]],
                        0
                    );
                    Renderer.drawText(
                        graphics,
                        1,
                        String.valueOf(i + 1),
                        8,
                        rowY + 12,
                        9 | (rankOrder[i] == 5 ? (Main.ms_iFrame & 3) >> 1 : 0) << 8
                    );
                    // Row i shows the entry ranked i: rankOrder gives the original row, and
                    // opponentIds maps that row to a name.
                    Renderer.drawText(
                        graphics,
                        1,
                        playerNames[opponentIds[rankOrder[i]]],
                        18,
                        rowY + 12,
                        8 | (rankOrder[i] == 5 ? (Main.ms_iFrame & 3) >> 1 : 0) << 8
                    );
                    Renderer.drawText(
                        graphics,
                        1,
                        String.valueOf(points[rankOrder[i]]) + " pt",
                        120,
                        rowY + 12,
                        0xa | (rankOrder[i] == 5 ? (Main.ms_iFrame & 3) >> 1 : 0) << 8
                    );
                }
                if (!Modo.hasRequest) { 
                    TitleMenuMode.drawSoftkeys(138, 0);
                }
                break;
            }
            case 7: {
                TitleMenuMode.drawPanel(graphics);
                if (!Modo.hasRequest) { 
                    TitleMenuMode.drawSoftkeys(138, 139);
                }
                break;
            }
            case 102: {             // season won
                Renderer.drawSprite(110, 0, 0, 0, 0);
                Renderer.drawSprite(28, 0, 16, 0, 0);
                graphics.setColor(0);
                graphics.fillRect(0, 15, 128, 1);
                graphics.fillRect(0, 71, 128, 1);
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 14, 128, 1);
                graphics.fillRect(0, 72, 128, 1);
                // Particles are clipped to the band between the two border line pairs, and the
                // full 128 by 160 clip is restored afterwards.
                graphics.setClip(0, 16, 128, 55);
                spawnParticles();
                RaceMode.drawSprites(graphics);
                graphics.setClip(0, 0, 128, 160);
            switch (phase) {
                case 0: {
                    // title slides in from the right
                    int titleX;
                    // The title moves 20 pixels a frame from x 192 and is clamped at 64: frame 6
                    // gives 72, frame 7 gives 52, clamped to 64.
                    titleX = 192 - frameCounter * 20;
                    if (titleX < 64) {
                        titleX = 64;
                    }
                    Renderer.drawText(graphics, 0, Main.texts[73], titleX, 30, 9);
                    for (int yadd = 0; yadd < 8; yadd++) {
                        for (int mul = 0; mul < 2; mul++) {
                            // The eight streak rows fade from (248, 248, 255) toward (31, 31,
                            // 255).
                            graphics.setColor((8 - yadd) * 31, (8 - yadd) * 31, 255);
                            // Two streak sets per row move at 16 and 32 pixels per frame; the
                            // upper ones move left above the title, the lower ones move right
                            // below it.
                            graphics.fillRect(128 - frameCounter * (16 << mul) + 128 * yadd / 8, 30 - Renderer.maxBaselines[0] - mul * 3, 16, 1);
                            graphics.fillRect(frameCounter * (16 << mul) - 128 * yadd / 8, 32 + mul * 3, 16, 1);
                        }
                    }
                    // Phase 1 begins the frame after the title comes to rest; keyPressed accepts
                    // the confirm key only in phase 1.
                    if (titleX == 64) {
                        phase++; 
                    }
                    break;
                }
                case 1: {
                    // blinking title
                    if ((Main.ms_iFrame & 3) > 0) {
                    Renderer.drawText(graphics, 0, Main.texts[73], 64, 30, 9);
                    }
                    for (int i = 0; i < 8; i++) {
                        for (int mul = 0; mul < 2; mul++) {
                            graphics.setColor((8 - i) * 31, (8 - i) * 31, 255);
                            graphics.fillRect(128 - frameCounter * (16 << mul) + 128 * i / 8, 30 - Renderer.maxBaselines[0] - mul * 3, 16, 1);
                            graphics.fillRect(frameCounter * (16 << mul) - 128 * i / 8, 32 + mul * 3, 16, 1);
                        }
                    }
                    // The second line is centred vertically in the space between the title row and
                    // the bottom of the screen.
                    Renderer.drawText(graphics, 0, Main.texts[74], 64, 30 + (160 - Renderer.maxRowHeights[0] - 30 - Renderer.maxBaselines[0]) / 2, 9);
                    break;
                }
                default:
                    break;
            }
            tickCount++;
                if (!Modo.hasRequest) { 
                    TitleMenuMode.drawSoftkeys(138, 0);
                }
                break;
            }
            case 103: {             // season lost
                Renderer.drawSprite(32, 0, 0, 0, 0);
                graphics.setColor(0);
                // The dark box is sized from Renderer.maxBaselines and maxRowHeights so it holds both
                // message lines.
                graphics.fillRect(-2, 80 - Renderer.maxBaselines[0] - 15, 132, 30 + Renderer.maxRowHeights[0] * 2);
                graphics.setColor(0xA0A0A0);
                graphics.drawRect(-2, 80 - Renderer.maxBaselines[0] - 15, 132, 30 + Renderer.maxRowHeights[0] * 2);
                // Each line slides 3 pixels a frame toward the centre and stops after about
                // slideStart / 3 frames, e.g. slideStart 104 ends the slide at frame 35.
                int slideX = slideStart - frameCounter * 3;
                if (slideX < 0) {
                    slideX = 0;
                }
                // the two lines slide in from opposite sides
                Renderer.drawText(
                    graphics,
                    0,
                    Main.texts[89],
                    64 + slideX,
                    80,
                    265
                );
                Renderer.drawText(
                    graphics,
                    0,
                    Main.texts[90],
                    64 - slideX,
                    80 + Renderer.maxRowHeights[0],
                    265
                );
                // Typing starts once the slide has ended; the substring length grows by one per
                // frame until the whole string shows.
                if (frameCounter > slideStart / 3) {
                    // typed out one character per frame
                    Renderer.drawText(
                        graphics,
                        1,
                        Main.texts[91].substring(0, Math.min(Main.texts[91].length(), frameCounter - slideStart / 3)),
                        64,
                        160,
                        9
                    );
                }
                if (!Modo.hasRequest) { 
                    TitleMenuMode.drawSoftkeys(138, 0);
                }
                break;
            }
            case 104: {             // loading
                TitleMenuMode.drawProgressBar(graphics);
                break;
            }
            case 105: {
                Renderer.drawSprite(32, 0, 0, 0, 0);
                // The same slide timing as phase 0 of the season-won screen: the title rests at x
                // 64 from frame 7.
                int slideX = 192 - frameCounter * 20;
                if (slideX < 64) {
                    slideX = 64;
                }
                Renderer.drawText(graphics, 0, Main.texts[73], slideX, 30, 9);
                Renderer.drawWrapped(graphics, winTextIds, descriptionFlags[0], 8, 80, 112, 1, 8, 0);
                if (!Modo.hasRequest) { 
                    TitleMenuMode.drawSoftkeys(138, 0);
                }
                break;
            }
            default:
                break;
        }
        // Counted after drawing, so every animation above sees 0 on the first frame after
        // enterState.
        frameCounter++;
        // wasDrawn is set only after a whole frame has been drawn with hasRequest set, which is
        // the condition update waits for before switching to the queued state.
        if (requestSeen) {
            wasDrawn = true;
        }
    }

    /**
     * Reads keys for the current state and either requests a state with setNextState or queues
     * states 100 and 101 through Modo; key numbers are GameMode's key codes.
     */
    public final void keyPressed() {
        switch (currentState) {
            case 1: {           // level select
                // Key 5 with subState 0 goes to the state 3 list in menu mode 2 and otherwise
                // leaves for GameMode; subState 1 returns to 0.
                if (TitleMenuMode.checkKey(5)) {
                    GameCanvas.playSound(7, 1);
                    if (subState == 0) {
                        if (TitleMenuMode.lastSel == 2) {
                            setNextState(3);
                        } else {
                            Modo.requestDelayedState(101);
                        }
                    } else if (subState == 1) {
                        subState = 0;
                    }
                } else if (TitleMenuMode.checkKey(4) && currentLevel < maxLevel) { // race
                    // Setting frameCounter to 100 makes the outline loop draw every segment during
                    // the frames before the queued race starts.
                    frameCounter   = 100;
                    GameCanvas.playSound(0, 1);
                    pendingDifficulty   = difficulty[currentLevel];
                    Modo.requestDelayedState(100);
                } else if (TitleMenuMode.checkKey(3)) { // next level
                    if (subState == 0 && !inSeason) {
                        frameCounter   = 0;
                        scrollOffset   = 0;
                        // Wraps among levels 0 to maxLevel and never past 13, e.g. maxLevel 3 goes
                        // 3 to 0, maxLevel 14 goes 13 to 0.
                        currentLevel   = (currentLevel + 1) % (maxLevel + 1) % 14;
                        RaceMode.currentTrack = currentLevel;
                        RaceMode.loadTrack(currentLevel);
                        RaceMode.layoutTrack(32 + offsets[currentLevel][0], baseY + offsets[currentLevel][1]);
                        if (TitleMenuMode.lastSel == 2) {
                            if (stageTimes[currentLevel] == 599999) {
                                stageTimeLabel = emptyTime;
                            }
                            else {
                                RaceMode.format(stageTimes[currentLevel], timeBuffer); 
                                stageTimeLabel = new String(timeBuffer);
                            }
                        }
                    }
                } else if (TitleMenuMode.checkKey(2)) { // previous level
                    if (subState == 0 && !inSeason) {
                        frameCounter   = 0;
                        scrollOffset   = 0;
                        if (maxLevel > 0) {
                            // Wraps backward across the same range the forward step uses, e.g.
                            // maxLevel 3 gives total 4, so level 0 goes to 3.
                            int total = Math.min(14, maxLevel + 1);
                            currentLevel   = (currentLevel + (total - 1)) % total;
                        }
                        // The reset scrollOffset makes render remeasure the text, which replaces
                        // this spacing before it is drawn.
                        cursorSpan     = Renderer.textWidth(0, Main.texts[22 + currentLevel]) / 2 + padding;
                        if (TitleMenuMode.lastSel == 2) {
                            if (stageTimes[currentLevel] == 599999) {
                                stageTimeLabel = emptyTime;
                            }
                            else {
                                RaceMode.format(stageTimes[currentLevel], timeBuffer);
                                stageTimeLabel = new String(timeBuffer);
                            }
                        }
                        RaceMode.currentTrack = currentLevel;
                        RaceMode.loadTrack(currentLevel);
                        RaceMode.layoutTrack(32 + offsets[currentLevel][0], baseY + offsets[currentLevel][1]);
                    }
                }
                break;
            }
            case 2: {
                if (TitleMenuMode.checkKey(5)) {
                    GameCanvas.playSound(7, 1);
                    // Outside a season this returns to level select; during a season it opens the
                    // prompt.
                    if (!inSeason) {
                        setNextState(1);
                    }
                    else {
                        setNextState(7);
                    }
                }
                else if (TitleMenuMode.checkKey(4)) {
                    GameCanvas.playSound(0, 1);
                    pendingDifficulty   = difficulty[currentLevel];
                    Modo.requestDelayedState(100);
                }
                break;
            }
            case 3: {
                if (TitleMenuMode.checkKey(5)) {
                    GameCanvas.playSound(7, 1);
                    Modo.requestDelayedState(101);
                }
                break;
            }
            case 4: {               // best times
                if (TitleMenuMode.checkKey(5)) {
                    GameCanvas.playSound(7, 1);
                    setNextState(3);
                }
                else if (TitleMenuMode.checkKey(2) && browseMode) {
                    scrollOffset = 0;
                    // Wraps backward over levels below maxLevel, e.g. maxLevel 5 takes level 0 to
                    // 4.
                    currentLevel = (currentLevel + (maxLevel - 1)) % maxLevel;
                    cursorSpan     = Renderer.textWidth(1, Main.texts[38] + " " + (currentLevel+1) + "/"+14) / 2 + padding;
                    for (int i = 0; i < 5; i++) {
                        if (bestTimes[currentLevel][i] == 599999) {
                            timeLabels[i] = emptyTime;
                        } else {
                            RaceMode.format(bestTimes[currentLevel][i], timeBuffer);
                            timeLabels[i] = new String(timeBuffer);
                        }
                    }
                } else if (TitleMenuMode.checkKey(3) && browseMode) {
                    scrollOffset = 0;
                    // Wraps forward over levels below maxLevel only.
                    currentLevel = (currentLevel + 1) % maxLevel;
                    cursorSpan     = Renderer.textWidth(1, Main.texts[38] + " " + (currentLevel+1) + "/"+14) / 2 + padding;
                    for (int i = 0; i < 5; i++) {
                        if (bestTimes[currentLevel][i] == 599999) {
                            timeLabels[i] = emptyTime;
                        } else {
                            RaceMode.format(bestTimes[currentLevel][i], timeBuffer);
                            timeLabels[i] = new String(timeBuffer);
                        }
                    }
                }
                break;
            }
            case 5: {
                if (TitleMenuMode.checkKey(5)) {
                    GameCanvas.playSound(7, 1);
                    Modo.requestDelayedState(101);
                }
                break;
            }
            case 6: {               // standings
                if (TitleMenuMode.checkKey(4)) {
                    GameCanvas.playSound(0, 1);
                    // Level 6 and level 13 end a season: row 5 ranked first leads to state 105 or
                    // 102, anything else to the lost screen 103.
                    if (currentLevel == 6) {
                        setNextState(rankOrder[0] == 5 ? 105 : 103);
                    }
                    else if (currentLevel == 13) {
                        inSeason = false;
                        setNextState(rankOrder[0] == 5 ? 102 : 103);
                    }
                    else {
                        // Any other level continues the season: state 2 advances currentLevel and
                        // shows the next track.
                        inSeason = true;
                        setNextState(2);
                    }
                }
                break;
            }
            case 7: {
                if (TitleMenuMode.checkKey(5)) {
                    GameCanvas.playSound(7, 1);
                    // The decrement cancels the increment in state 2's setup, so the same level is
                    // shown again.
                    currentLevel--;
                    setNextState(2);
                }
                break;
            }
            case 102: {             // season won
                if (TitleMenuMode.checkKey(4)) {
                    switch (phase) {
                        case 1: {
                            GameCanvas.playSound(0, 1);
                            Modo.requestDelayedState(101);
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            }
            case 103: {             // season lost
                // Confirm is ignored until the typed line has fully appeared, i.e. slideStart / 3
                // plus its length in frames.
                if (TitleMenuMode.checkKey(4) && frameCounter > slideStart / 3 + Main.texts[91].length()) {
                    GameCanvas.playSound(0, 1);
                    Modo.requestDelayedState(101);
                }
                break;
            }
            case 105: {
                if (TitleMenuMode.checkKey(4)) {
                    // Points are zeroed before the next level, which state 2 advances to level 7
                    // from 6.
                    for (int i = 0; i < 6; i++) {
                        points[i] = 0;
                    }
                    setNextState(2);
                    GameCanvas.stopSound();
                    GameCanvas.playSound(0, 1);
                }
                break;
            }
            default:
                break;
        }
    }
}
