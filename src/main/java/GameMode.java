/*
 * Runs a menu-driven mode as a small state machine. keyPressed and update request a state by
 * writing nextState. The next update calls enterState, which stores the state, zeroes stateFrame
 * and runs that state's setup. render then draws the current state every frame and increments
 * stateFrame, which drives the reveal animations. States 1 and 2 show a level with its track
 * outline, 3 and 5 a cursor menu, 4 a table of five times per level, 6 a six-entry ranking sorted
 * from playerScores, 7 a panel, 102, 103 and 105 closing screens, and 100 and 101 hand control to
 * another mode. All fields are static, so they persist across instances, and entry 5 of the rank
 * arrays is the one drawn blinking and with its own sprite.
 */
import javax.microedition.lcdui.Graphics;

public final class GameMode extends Modo {

    /**
     * State whose setup has run and which render draws; init holds it at 104 while
     * images load, then leaves it at 0.
     */
    public static int state;
    /**
     * Requested state; update compares it with state at the start of each tick, so a request made
     * in keyPressed takes effect on the next update.
     */
    public static int nextState;
    /**
     * Latched true by render on any frame drawn while Modo.hasRequest is set; cleared only by the
     * constructor and init.
     */
    public static boolean pausedFrame;
    /**
     * Set at the end of render once pausedFrame is true; while this and Modo.hasRequest are both
     * true, the next update calls enterState(Modo.delayedState) once, rerunning that state's setup.
     */
    public static boolean wasRendered;
    public static short[] tileIds;
    /**
     * Colours for the row bands of the time and rank tables: index 0 fills the band, 1 draws its
     * top and bottom edges and also the track outline, 2 the line one pixel below each edge.
     */
    public static final int[] palette2;
    /**
     * Half the pixel height of the measured level text block. While it is 0, the next render
     * draws the block at (129, 129), past the 128-pixel area every other draw uses, just to learn
     * its line count, then fills this in; resetting it to 0 on a level change forces that
     * remeasure.
     */
    public static int textBlockOffset;
    /**
     * Columns 3 and 4 of a spriteLayouts row are width and height, as the tiling loops over sprite
     * 144 also use them; sprite 37 is the panel drawn at y 67.
     */
    public static final int cellWidth;
    public static final int cellHeight;
    /**
     * Vertical centre of the sprite 37 panel, used as the track origin's y and to place the level
     * counter text.
     */
    public static final int baseY;
    /**
     * Per-level {dx, dy} added to the track origin (32, baseY); only level 3 is moved, 16 pixels
     * left.
     */
    public static final byte[][] levelOffsets;
    public static final int labelY;
    /**
     * Best-time text for levelIndex, shown in states 1 and 2 when MenuMode.lastChoice is 2; either
     * blankTime or the formatted bestTimes entry.
     */
    public static String currentLabel;
    /**
     * One row per level (14) of arguments passed to TextRenderer.drawParagraph together with the
     * matching levelFrames row.
     */
    public static int[][] levelNameIds;
    public static byte[][] levelFrames;
    /**
     * Pixels added to half a text width when placing the side arrows, so they sit that far outside
     * the text on each side.
     */
    public static int textPadding;
    public static int arrowHomeY;
    public static int[] titleIndices;
    public static int subState;
    /**
     * Half the wider of texts 89 and 90 plus 64, set on entering state 103; the two lines start
     * this far off-centre and slide 3 pixels per frame toward x 64.
     */
    public static int bannerWidth;
    public static final short[][] trialOptions;
    public static final short[][] continueOptions;
    public static final short[][] newGameOptions;
    /**
     * Used as the y coordinate of the side arrows in states 1 and 2; render derives it from
     * where the text block is drawn.
     */
    public static int arrowY;
    /**
     * Horizontal distance of each side arrow from x 64: half the widest measured line plus
     * textPadding.
     */
    public static int arrowOffset;
    public static boolean showArrows;
    /**
     * Two text indices per state, indexed directly by state in drawHeader; only states 0 and 3 to
     * 7 reach it.
     */
    public static final int[][] modeLabelIds;
    public static final String[] rankNames;
    /**
     * rankNameIndex[k] picks which rankNames entry entry k shows; rankPositions holds each entry's
     * place and rankBadges the frame of sprite 27 drawn in its row.
     */
    public static int[] rankNameIndex;
    public static int[] rankPositions;
    public static int[] rankBadges;
    /**
     * Exclusive upper bound for confirming a level in state 1 and modulus for browsing.
     */
    public static int maxLevel;
    /**
     * Current level, 0 to 13; 0 to 6 and 7 to 13 form two groups of seven, with separate titles
     * and a counter shown as n/7.
     */
    public static int levelIndex;
    public static int selectedPick;
    public static boolean locked;
    /**
     * Set when leaving the ranking after a level other than 6 or 13; it sends key 5 in state 2 to
     * state 7 and makes state 5 open with continueOptions.
     */
    public static boolean championshipInProgress;
    /**
     * When true, entering state 6 neither raises maxLevel nor saves; enterState clears it again
     * afterwards.
     */
    public static boolean skipRankCheck;
    public static boolean hintShown;
    /**
     * One value in 0..2 per level, drawn in init and copied to selectedPick when a level is
     * confirmed.
     */
    public static int[] randomPicks;
    public static int menuSelection;
    public static int[] rankTimes;
    /**
     * Entry indices 0..5 sorted by playerScores, highest first, filled on entering state 6;
     * rankOrder[0] == 5 decides which closing screen follows.
     */
    public static int[] rankOrder;
    public static int[] rankBuffer;
    public static int[] playerScores;
    public static final int[] scoreWeights;
    /**
     * Frames drawn since the last enterState; render increments it after drawing, so the
     * first frame of a state sees 0.
     */
    public static int stateFrame;
    public static int animationTicks;
    /**
     * Text used for a slot with no recorded time; the same six characters timeBuffer holds after
     * formatting.
     */
    public static final String blankTime;
    public static char[] timeBuffer;
    /**
     * Five time slots for each of the 14 levels, shown in state 4 through timeTexts.
     */
    public static int[][] levelTimes;
    public static String[] timeTexts;
    /**
     * True while the times table was opened from the state 3 menu: it enables browsing levels
     * there and suppresses the blinking highlight row and the save on entry.
     */
    public static boolean browseMode;
    /**
     * Row of the times table drawn blinking while browseMode is false.
     */
    public static int highlightIndex;
    public static int[] bestTimes;
    public static final short[][] quitOptions;

    static {
        int[] spareIndices = {0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5, 0, 1, 2};
        tileIds = new short[]{1, 13, 14, 17, 18, 21, 34, 35, 29};
        palette2 = new int[]{0x445011, 0xfc9800, 0};
        // Sprite 37 must already be described in TextRenderer.spriteLayouts when this class initialises,
        // since these finals are read once here.
        cellWidth = TextRenderer.spriteLayouts[37][3];
        cellHeight = TextRenderer.spriteLayouts[37][4];
        baseY = 67 + cellHeight / 2;
        levelOffsets = new byte[][]{{0, 0}, {0, 0}, {0, 0}, {-16, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0},
                {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
        labelY = 67 + cellWidth / 5;
        levelNameIds = new int[][]{{22}, {23}, {24}, {25}, {26}, {27}, {28}, {29}, {30}, {31}, {32}, {33}, {34},
                {35}};
        levelFrames = new byte[][]{{0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1},
                {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}};
        textPadding = 5;
        arrowHomeY = 73;
        titleIndices = new int[]{77};
        trialOptions = new short[][]{{53}, {54}};
        continueOptions = new short[][]{{64}, {65}};
        newGameOptions = new short[][]{{64}};
        modeLabelIds = new int[][]{{20, 21}, {19, 20}, {11, 66}, {55, 56}, {60, 66}, {63, 61}, {68, 69}, {66, 66}};
        rankNames = new String[]{"R. Hale", "T. Moss", "J. Crane", "P. Wren", "L. Stone", "B. Vance"};
        rankNameIndex = new int[6];
        rankPositions = new int[6];
        rankBadges = new int[6];
        randomPicks = new int[14];
        rankTimes = new int[6];
        rankOrder = new int[6];
        rankBuffer = new int[6];
        playerScores = new int[6];
        scoreWeights = new int[]{8, 6, 4, 2, 1, 0};
        // Six characters, matching the length of timeBuffer that RaceMode.format fills for recorded
        // times.
        blankTime = new String("0'00\"0");
        new String("0'00\"0");
        timeBuffer = new char[6];
        levelTimes = new int[14][5];
        timeTexts = new String[5];
        bestTimes = new int[14];
        // 599999 marks a slot without a recorded time
        for (int level = 0; level < 14; level++) {
            bestTimes[level] = 599999;
            for (int slot = 0; slot < 5; slot++) {
                levelTimes[level][slot] = 599999;
            }
        }
        quitOptions = new short[][]{{40}, {39}};
    }

    /**
     * Mode -1 maps to state 0. The request is only applied on the first update, and only if it
     * differs from state, which keeps its static value from earlier instances.
     */
    public GameMode(int mode) {
        super();
        wasRendered = false;
        pausedFrame = false;
        Modo.hasRequest = false;
        setNextState(mode == -1 ? 0 : mode);
    }

    private static void setNextState(final int newState) {
        nextState = newState;
    }

    /**
     * Applies a state change: stores it, zeroes stateFrame and performs one-time setup. States 100
     * and 101 leave this mode; unknown states just get the reset counter.
     */
    private static void enterState(final int newState) {
        state = newState;
        stateFrame = 0;
        switch (newState) {
            case 1:
                showArrows = true;
                arrowY = arrowHomeY;
                menuSelection = 0;
                // Initial arrow spacing from the level name's width; render replaces it with
                // the widest block line once the block is measured.
                arrowOffset = TextRenderer.measureText(0, Main.texts[22 + levelIndex]) / 2 + textPadding;
                shuffleRanks();
                if (MenuMode.lastChoice == 2) {
                    String label;
                    if (bestTimes[levelIndex] == 599999) {
                        label = blankTime;
                    } else {
                        RaceMode.format(bestTimes[levelIndex], timeBuffer);
                        label = new String(timeBuffer);
                    }
                    currentLabel = label;
                }
                // Every path that changes levelIndex reloads the track and resets its origin, so
                // the outline drawn in render matches the level shown.
                RaceMode.currentTrack = levelIndex;
                RaceMode.loadTrack(levelIndex);
                RaceMode.layoutTrack(32 + levelOffsets[levelIndex][0], baseY + levelOffsets[levelIndex][1]);
                textBlockOffset = 0;
                return;

            case 2:
                // State 2 always advances to the following level, so callers that want to show the
                // same level again decrement levelIndex first.
                levelIndex++;
                RaceMode.currentTrack = levelIndex;
                shuffleRanks();
                showArrows = false;
                RaceMode.loadTrack(levelIndex);
                RaceMode.layoutTrack(32 + levelOffsets[levelIndex][0], baseY + levelOffsets[levelIndex][1]);
                menuSelection = 0;
                textBlockOffset = 0;
                return;

            case 3:
                WheelMenu.initList(trialOptions, 64, 64, 12, 0, 9, 0, 0, 1);
                return;

            case 4:
                // Skipped when the table was opened from the state 3 menu, which sets
                // browseMode.
                if (!browseMode) {
                    Main.saveData(0);
                }
                textBlockOffset = 0;
                // Arrow spacing measured from a label ending in " 1/14"; the browse keys in
                // keyPressed re-measure with the real level number.
                arrowOffset = TextRenderer.measureText(1, new StringBuffer().append(Main.texts[38]).append(" 1/").append(14).toString()) / 2 + textPadding;
                for (int slot = 0; slot < 5; slot++) {
                    if (levelTimes[levelIndex][slot] == 599999) {
                        timeTexts[slot] = blankTime;
                    } else {
                        RaceMode.format(levelTimes[levelIndex][slot], timeBuffer);
                        timeTexts[slot] = new String(timeBuffer);
                    }
                }
                break;

            case 5:
                hintShown = false;
                if (MenuMode.sequenceDone) {
                    maxLevel = 14;
                }
                // Picks the option list by championshipInProgress, then clears championshipInProgress, the scores and
                // levelIndex so the next run starts from level 0.
                WheelMenu.initList(championshipInProgress ? continueOptions : newGameOptions, 64, 64, 12, 0, 9, 0, 0, 1);
                championshipInProgress = false;
                for (int k = 0; k < 6; k++) {
                    playerScores[k] = 0;
                }
                levelIndex = 0;
                return;

            case 6: {
                int[] scores = new int[6];
                for (int k = 0; k < 6; k++) {
                    scores[k] = playerScores[k];
                    rankOrder[k] = k;
                }
                // sort by score, highest first
                for (int pass = 0; pass < 5; pass++) {
                    for (int k = 4; k >= pass; k--) {
                        // Pass p carries the largest remaining score down to index p, and <= also
                        // swaps equal neighbours. Example: scores {3,8,1,8,0,5} end as rankOrder
                        // {3,1,5,0,2,4}, with the tied entry 3 placed ahead of entry 1.
                        if (scores[k] <= scores[k + 1]) {
                            int score = scores[k];
                            scores[k] = scores[k + 1];
                            scores[k + 1] = score;
                            int order = rankOrder[k];
                            rankOrder[k] = rankOrder[k + 1];
                            rankOrder[k + 1] = order;
                        }
                    }
                }
                // Skipped when the cursor menu's second choice led here, which sets skipRankCheck
                // before the request.
                if (!skipRankCheck) {
                    if (maxLevel < levelIndex + 1) {
                        maxLevel = levelIndex + 1;
                    }
                    // && binds tighter than ||: saves after any level other than 6 and 13, and
                    // after those two only when entry 5 is first.
                    if (levelIndex != 6 && levelIndex != 13 || rankOrder[0] == 5) {
                        Main.saveData(0);
                    }
                }
                skipRankCheck = false;
                return;
            }

            case 7:
                MenuMode.layoutPanel(95, 0, quitOptions, 64);
                return;

            case 100:
                // Cleared so that a later visit to the times table blinks highlightIndex and saves
                // on entry.
                browseMode = false;
                Main.StartMode(new RaceMode());
                return;

            case 101:
                Main.StartMode(new MenuMode());
                return;

            case 102:
                subState = 0;
                animationTicks = 0;
                // Ending screen: unlocks every level, swaps tileIds[0] and loads its own images
                // and frame lists before clearing old particles.
                maxLevel = 14;
                tileIds[0] = 34;
                TextRenderer.markUsed(new short[]{1, 13, 17, 36});
                TextRenderer.setFrameIndices(1, new byte[]{6, 8});
                TextRenderer.setFrameIndices(13, new byte[]{5, 7});
                TextRenderer.refreshImages();
                RaceMode.clearSpriteQueue();
                GameCanvas.playSound(5, 1);
                return;

            case 103:
                // Example: if the wider text measures 80 pixels, this is 40 + 64 = 104.
                bannerWidth = Math.max(TextRenderer.measureText(0, Main.texts[89]), TextRenderer.measureText(0, Main.texts[90])) / 2 + 64;
                GameCanvas.playSound(6, 1);
                return;

            case 105:
                return;

            default:
                break;
        }
    }

    @Override
    public final void init() {
        // Full reset of the mode: loads its images, rerolls randomPicks and returns to state 0.
        Main.ms_iAutopauseAvailable = false;
        Main.setFrameRate(Main.FPS_MENU);
        textBlockOffset = 0;
        wasRendered = false;
        pausedFrame = false;
        Modo.hasRequest = false;
        TextRenderer.progressTotal = 100;
        TextRenderer.progressIndex = 0;
        TextRenderer.progressEnabled = true;
        // Held at 104 while loading, the state render draws with MenuMode.paintLoadingBar.
        state = 104;
        TextRenderer.markUsed(new short[]{0, 1, 13, 14, 15, 16, 17, 34, 35, 29});
        TextRenderer.setFrameIndices(1, new byte[]{-1, 7});
        TextRenderer.setFrameIndices(13, new byte[]{-1, 5});
        TextRenderer.setFrameIndices(35, new byte[]{-1, 0, 1, 2, 3});
        TextRenderer.refreshImages();
        for (int level = 0; level < 14; level++) {
            // Math.abs before % 3 keeps the pick in 0..2 for the level chosen later.
            randomPicks[level] = Math.abs(GameCanvas.random.nextInt()) % 3;
        }
        TextRenderer.progressEnabled = false;
        // nextState is left untouched, so a pending request is applied on the next update if it
        // differs from 0.
        state = 0;
    }

    /**
     * Sets rankNameIndex, rankPositions and rankBadges. A fresh random permutation is built on the
     * first level or when MenuMode.lastChoice is not 0; otherwise only the top three places are
     * lightly reshuffled.
     */
    private static void shuffleRanks() {
        if (MenuMode.lastChoice != 0 || levelIndex == 0) {
            int[] names = new int[6];
            int[] positions = new int[6];
            for (int k = 0; k < 6; k++) {
                names[k] = k;
                positions[k] = k;
            }

            for (int k = 0; k < 6; k++) {
                // At step k, 6 - k values remain but the pick range is 0..4-k, so the last
                // remaining value is only taken at k == 5; entry 5 therefore always gets name 5
                // and position 5.
                int namePick = k == 5 ? 0 : Math.abs(GameCanvas.random.nextInt() % (6 - k - 1));
                int positionPick = k == 5 ? 0 : Math.abs(GameCanvas.random.nextInt() % (6 - k - 1));
                rankNameIndex[k] = names[namePick];
                rankPositions[k] = positions[positionPick];
                // Shifting the tail left removes the picked value from the remaining list.
                for (int n = namePick; n < 5; n++) {
                    names[n] = names[n + 1];
                }
                for (int n = positionPick; n < 5; n++) {
                    positions[n] = positions[n + 1];
                }
                // Badge frames run 0, 1, 2, 3, 4, 0 by entry.
                rankBadges[k] = k % 5;
            }
        } else {
            // randomly swap neighbours among the top three
            int[] topThree = new int[3];
            // When the arrays hold a permutation from the first branch, entry 5 is at position 5,
            // so positions 0 to 2 belong to entries 0..4 and all three slots get filled.
            for (int k = 0; k < 5; k++) {
                if (rankPositions[k] < 3) {
                    topThree[rankPositions[k]] = k;
                }
            }

            for (int k = 0; k < 3; k++) {
                // Each cyclic neighbour pair (0,1), (1,2), (2,0) is swapped with about even odds,
                // a value below 500 out of 0..999.
                if (Math.abs(GameCanvas.random.nextInt()) % 1000 < 500) {
                    int swap = topThree[k];
                    topThree[k] = topThree[(k + 1) % 3];
                    topThree[(k + 1) % 3] = swap;
                }
            }

            // Writes the reshuffled places back, so only the entries that held places 0 to 2
            // change.
            for (int k = 0; k < 3; k++) {
                rankPositions[topThree[k]] = k;
            }
        }
    }

    @Override
    public final void update() {
        // Applies a request made during the previous tick's input or update before anything else
        // reads state.
        if (state != nextState) {
            enterState(nextState);
        }
        if (Modo.hasRequest && wasRendered) {
            enterState(Modo.delayedState);
            // Entered once: the request is spent, so later ticks don't rerun the state's setup.
            Modo.hasRequest = false;
        }
        switch (state) {
            case 3:
                WheelMenu.update();
                if (WheelMenu.confirmed) {
                    // Selection 0 goes to level selection; any other selection opens the times
                    // table at level 0 with browsing enabled.
                    if (WheelMenu.selected == 0) {
                        GameCanvas.playSound(0, 1);
                        setNextState(1);
                        return;
                    }
                    GameCanvas.playSound(0, 1);
                    setNextState(4);
                    levelIndex = 0;
                    browseMode = true;
                    return;
                }
                break;

            case 5:
                WheelMenu.update();
                if (WheelMenu.confirmed) {
                    if (WheelMenu.selected == 0) {
                        GameCanvas.playSound(0, 1);
                        setNextState(1);
                        skipRankCheck = false;
                        return;
                    }
                    GameCanvas.playSound(0, 1);
                    // The second choice shows the ranking without raising maxLevel or saving, and
                    // locked stops level browsing and hides the arrows in state 1.
                    setNextState(6);
                    skipRankCheck = true;
                    locked = true;
                    Main.loadData(0);
                }
                break;

            case 7: {
                int choice;
                if ((choice = MenuMode.takeSelection()) == 0) {
                    // Decremented because entering state 2 increments levelIndex, so the same
                    // level is shown again.
                    levelIndex--;
                    GameCanvas.playSound(0, 1);
                    setNextState(2);
                    return;
                }
                if (choice == 1) {
                    if (hintShown) {
                        GameCanvas.stopSound();
                        GameCanvas.playSound(0, 1);
                    }
                    // Requests state 101 through Modo; entering 101 starts a MenuMode.
                    Modo.requestDelayedState(101);
                    return;
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Draws the background sprite and, for states 0 and 3 to 7, two header lines taken from
     * modeLabelIds.
     */
    private static void drawHeader(Graphics graphics) {
        TextRenderer.drawSprite(32, 0, 0, 0, 0);
        if (state < modeLabelIds.length && state != 2 && state != 1) {
            TextRenderer.drawText(graphics, 0, Main.texts[modeLabelIds[state][0]], 127, 17, 10);
            // When the first label is empty, the second is drawn alone at y 23 instead of below it
            // at y 29.
            if (Main.texts[modeLabelIds[state][0]].length() != 0) {
                TextRenderer.drawText(graphics, 0, Main.texts[modeLabelIds[state][1]], 122, 29, 10);
            } else {
                TextRenderer.drawText(graphics, 0, Main.texts[modeLabelIds[state][1]], 126, 23, 10);
            }
        }
    }

    /**
     * Adds two particles per frame at x 64 ± 63 and y -20 ± 14, each with red, green and blue
     * components between 32 and 254 packed as 0xRRGGBB.
     */
    private static void spawnFireworks() {
        for (int k = 0; k < 2; k++) {
            RaceMode.addSprite(64 + GameCanvas.random.nextInt() % 64, -20 + GameCanvas.random.nextInt() % 15,
                    (byte) (GameCanvas.random.nextInt() % 2), (byte) 5, (byte) 0, (byte) 0, (byte) 2, (byte) 2, (byte) 30,
                    ((32 + Math.abs(GameCanvas.random.nextInt() % 223)) << 16)
                    + ((32 + Math.abs(GameCanvas.random.nextInt() % 223)) << 8)
                    + (32 + Math.abs(GameCanvas.random.nextInt() % 223)));
        }
    }

    @Override
    public final void render(Graphics graphics) {
        // One rank row appears every three frames, and time rows start with one already shown.
        // Example: stateFrame 7 gives 2 ranks and 3 times.
        int visibleRanks = stateFrame / 3 * 1;
        int visibleTimes = stateFrame / 3 * 1 + 1;
        // blink > 2 is true on one frame in four.
        int blink = Main.ms_iFrame % 4;
        if (Modo.hasRequest) {
            pausedFrame = true;
        }
        if (state < 100) {
            drawHeader(graphics);
        }
        switch (state) {
            case 1:
            case 2: {
                // Levels 0..6 show title 75, levels 7..13 title 76.
                if (levelIndex < 7) {
                    TextRenderer.drawText(graphics, 0, Main.texts[75], 64, 10, 17);
                } else {
                    TextRenderer.drawText(graphics, 0, Main.texts[76], 64, 10, 17);
                }
                // Tiles sprite 144 across the 128-pixel width in two rows below the header.
                for (int x = 0; x < 128; x += TextRenderer.spriteLayouts[144][3]) {
                    for (int row = 0; row < 2; row++) {
                        TextRenderer.drawSprite(144, x, 21 + TextRenderer.spriteLayouts[144][4] * row, 0, 0);
                    }
                }

                if (textBlockOffset == 0) {
                    TextRenderer.drawParagraph(graphics, levelNameIds[levelIndex], levelFrames[levelIndex], 129, 129, 107, 0, 9, 0);
                    // Example: a block of 3 lines at 9 pixels each gives 3 * 9 / 2 = 13.
                    textBlockOffset = TextRenderer.lineCount * 9 / 2;
                    arrowY = 21 + cellHeight / 2 - TextRenderer.fontAscent[0];
                    arrowOffset = 0;
                    for (int line = 0; line < TextRenderer.lineCount; line++) {
                        int width = TextRenderer.measureText(0, TextRenderer.wrappedLines[line]) / 2 + textPadding;
                        if (width > arrowOffset) {
                            arrowOffset = width;
                        }
                    }
                } else {
                    TextRenderer.drawParagraph(graphics, levelNameIds[levelIndex], levelFrames[levelIndex], 64,
                            21 + cellHeight / 2 - textBlockOffset, 107, 0, 9,
                            0x11 | (state == 1 && menuSelection == 0 && blink > 2 ? 1 : 0) << 8);
                    if (!locked && showArrows) {
                        // Arrows bob outward by 0..2 pixels, changing every two frames.
                        TextRenderer.drawSprite(142, 64 - arrowOffset - Main.ms_iFrame / 2 % 3, arrowY, 0, 0);
                        TextRenderer.drawSprite(143, 64 + arrowOffset + Main.ms_iFrame / 2 % 3, arrowY, 0, 0);
                    }
                }
                TextRenderer.drawSprite(37, 0, 67, 0, 0);
                // Draws the track outline for any selectable level and sprite 35 otherwise.
                if (state == 2 || levelIndex < maxLevel) {
                    Math.min(stateFrame * 2, RaceMode.mapPoints.length);
                    int length = RaceMode.mapPoints.length;
                    // shadow of the track outline
                    for (int point = 0; point < length; point++) {
                        graphics.setColor(0);
                        graphics.drawLine(RaceMode.mapPoints[point][1] + 1, RaceMode.mapPoints[point][2] + 1,
                                RaceMode.mapPoints[(point + 1) % RaceMode.mapPoints.length][1] + 1,
                                RaceMode.mapPoints[(point + 1) % RaceMode.mapPoints.length][2] + 1);
                        // A loop stops after drawing the segment past stateFrame, so segments
                        // 0..stateFrame+1 are drawn and the outline grows one segment per frame;
                        // the modulo joins the last point to point 0. Example: at stateFrame 0,
                        // segments 0 and 1.
                        if (point > stateFrame) {
                            break;
                        }
                    }

                    for (int point = 0; point < length; point++) {
                        // Segment stateFrame*2-1 is drawn dark red when not paused; it only falls
                        // inside the drawn range at stateFrame 1 and 2.
                        graphics.setColor(Modo.hasRequest || point != stateFrame * 2 - 1 ? palette2[1] : 0x800000);
                        graphics.drawLine(RaceMode.mapPoints[point][1], RaceMode.mapPoints[point][2],
                                RaceMode.mapPoints[(point + 1) % RaceMode.mapPoints.length][1],
                                RaceMode.mapPoints[(point + 1) % RaceMode.mapPoints.length][2]);
                        if (point > stateFrame) {
                            break;
                        }
                    }

                    graphics.setColor(0xffffff);
                    // Marks the track's first point with one white pixel.
                    graphics.fillRect(RaceMode.mapPoints[0][1], RaceMode.mapPoints[0][2], 1, 1);
                } else {
                    TextRenderer.drawSprite(35, 32, baseY, 0, 0);
                }
                // With lastChoice 2, four lines are spaced at fifths of cellHeight: counter label,
                // counter, best-time label and currentLabel.
                if (MenuMode.lastChoice == 2) {
                    TextRenderer.drawText(graphics, 1, Main.texts[38], 70, 67 + cellHeight / 5 * 1, 16);
                    // Position within the group of seven; example: levelIndex 9 shows 3/7.
                    TextRenderer.drawText(graphics, 1, new StringBuffer().append((levelIndex + 7) % 7 + 1).append("/").append(7).toString(),
                            107, 67 + cellHeight / 5 * 2, 17);
                    TextRenderer.drawText(graphics, 1, Main.texts[93], 70, 67 + cellHeight / 5 * 3, 16);
                    TextRenderer.drawText(graphics, 1, currentLabel, 107, 67 + cellHeight / 5 * 4, 17);
                } else {
                    TextRenderer.drawText(graphics, 0, Main.texts[38], 70, baseY - cellHeight / 4, 16);
                    TextRenderer.drawText(graphics, 0, new StringBuffer().append((levelIndex + 7) % 7 + 1).append("/").append(7).toString(),
                            107, baseY + cellHeight / 4, 17);
                }
                if (!Modo.hasRequest) {
                    MenuMode.drawSoftKeys(138, 139);
                }
                break;
            }

            case 3:
                WheelMenu.paint(graphics);
                if (!Modo.hasRequest) {
                    MenuMode.drawSoftKeys(138, 139);
                }
                break;

            case 4: {
                if (visibleTimes >= 5) {
                    visibleTimes = 5;
                }
                for (int x = 0; x < 128; x += TextRenderer.spriteLayouts[144][3]) {
                    TextRenderer.drawSprite(144, x, 21, 0, 0);
                    TextRenderer.drawSprite(144, x, 21 + TextRenderer.spriteLayouts[144][4] / 2, 0, 0);
                    TextRenderer.drawSprite(144, x, 21, 0, 0);
                    TextRenderer.drawSprite(144, x, 21 + TextRenderer.spriteLayouts[144][4] / 2, 0, 0);
                }

                // Measures the block with font 1 and 7-pixel lines, then later frames place the
                // level label above the block.
                if (textBlockOffset == 0) {
                    TextRenderer.drawParagraph(graphics, levelNameIds[levelIndex], levelFrames[levelIndex], 129, 129, 122, 1, 7, 0);
                    textBlockOffset = TextRenderer.lineCount * 7 / 2;
                } else {
                    TextRenderer.drawText(graphics, 1, new StringBuffer().append(Main.texts[38]).append(" ").append(levelIndex + 1).append("/").append(14).toString(),
                            64, 34 - textBlockOffset, 17);
                }
                TextRenderer.drawParagraph(graphics, levelNameIds[levelIndex], levelFrames[levelIndex], 64, 41 - textBlockOffset, 120, 1, 7, 17);
                // Browse arrows appear only when the table was opened from the state 3 menu.
                if (browseMode && maxLevel > 1) {
                    TextRenderer.drawSprite(142, 64 - arrowOffset - Main.ms_iFrame / 2 % 3, 34 - textBlockOffset - TextRenderer.fontAscent[1] / 2, 0, 0);
                    TextRenderer.drawSprite(143, 64 + arrowOffset + Main.ms_iFrame / 2 % 3, 34 - textBlockOffset - TextRenderer.fontAscent[1] / 2, 0, 0);
                }
                for (int row = 0; row < visibleTimes; row++) {
                    // Rows start at y 48 and are 12 pixels apart.
                    int rowY = 61 + row * 12 - 13;
                    graphics.setColor(palette2[0]);
                    graphics.fillRect(0, rowY, 128, 11);
                    graphics.setColor(palette2[1]);
                    graphics.fillRect(0, rowY, 128, 1);
                    graphics.fillRect(0, rowY + 11, 128, 1);
                    graphics.setColor(palette2[2]);
                    graphics.fillRect(0, rowY + 1, 128, 1);
                    graphics.fillRect(0, rowY + 11 + 1, 128, 1);
                    TextRenderer.drawText(graphics, 1, String.valueOf(row + 1), 25, rowY + 5 + 1,
                            0x11 | (!browseMode && row == highlightIndex ? (Main.ms_iFrame & 3) >> 1 : 0) << 8);
                    TextRenderer.drawText(graphics, 1, timeTexts[row], 96, rowY + 5 + 1,
                            0x11 | (!browseMode && row == highlightIndex ? (Main.ms_iFrame & 3) >> 1 : 0) << 8);
                }

                if (!Modo.hasRequest) {
                    MenuMode.drawSoftKeys(0, 139);
                }
                break;
            }

            case 5:
                WheelMenu.paint(graphics);
                if (!Modo.hasRequest) {
                    MenuMode.drawSoftKeys(138, 139);
                }
                break;

            case 6:
                if (visibleRanks >= 6) {
                    visibleRanks = 6;
                }
                for (int row = 0; row < visibleRanks; row++) {
                    int rowY = 32 + row * 14;
                    graphics.setColor(palette2[0]);
                    graphics.fillRect(0, rowY, 128, 11);
                    graphics.setColor(palette2[1]);
                    graphics.fillRect(0, rowY, 128, 1);
                    graphics.fillRect(0, rowY + 11, 128, 1);
                    graphics.setColor(palette2[2]);
                    graphics.fillRect(0, rowY + 1, 128, 1);
                    graphics.fillRect(0, rowY + 11 + 1, 128, 1);
                    // Entry 5 gets sprite 26; the others get sprite 27 with their badge frame.
                    if (rankOrder[row] == 5) {
                        TextRenderer.drawSprite(26, 92, rowY + 8, 0, 0);
                    } else {
                        TextRenderer.drawSprite(27, 92, rowY + 8, rankBadges[rankOrder[row]], 0);
                    }
                    TextRenderer.drawText(graphics, 1, String.valueOf(row + 1), 8, rowY + 8,
                            9 | (rankOrder[row] == 5 ? (Main.ms_iFrame & 3) >> 1 : 0) << 8);
                    TextRenderer.drawText(graphics, 1, rankNames[rankNameIndex[rankOrder[row]]], 18, rowY + 8,
                            8 | (rankOrder[row] == 5 ? (Main.ms_iFrame & 3) >> 1 : 0) << 8);
                    // Scores come from playerScores through rankOrder, so the row order follows
                    // the sort done on entry.
                    TextRenderer.drawText(graphics, 1, new StringBuffer().append(String.valueOf(playerScores[rankOrder[row]])).append(" pt").toString(),
                            120, rowY + 8, 0xa | (rankOrder[row] == 5 ? (Main.ms_iFrame & 3) >> 1 : 0) << 8);
                }

                if (!Modo.hasRequest) {
                    MenuMode.drawSoftKeys(138, 0);
                }
                break;

            case 7:
                MenuMode.paintPanel(graphics);
                if (!Modo.hasRequest) {
                    MenuMode.drawSoftKeys(138, 139);
                }
                break;

            case 102:
                TextRenderer.drawSprite(110, 0, 0, 0, 0);
                TextRenderer.drawSprite(28, 0, 16, 0, 0);
                graphics.setColor(0);
                graphics.fillRect(0, 15, 128, 1);
                graphics.fillRect(0, 71, 128, 1);
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 14, 128, 1);
                graphics.fillRect(0, 72, 128, 1);
                // Particles are clipped to the band between the two drawn rule lines, then the
                // full 128 by 128 clip is restored.
                graphics.setClip(0, 16, 128, 55);
                spawnFireworks();
                RaceMode.drawSprites(graphics);
                graphics.setClip(0, 0, 128, 128);
                switch (subState) {
                    case 0: {
                        int titleX;
                        // The title moves 20 pixels left per frame from x 192 and clamps at 64 on
                        // frame 7, which moves subState on.
                        if ((titleX = 192 - stateFrame * 20) < 64) {
                            titleX = 64;
                        }
                        TextRenderer.drawText(graphics, 0, Main.texts[73], titleX, 30, 9);
                        for (int stripe = 0; stripe < 8; stripe++) {
                            for (int line = 0; line < 2; line++) {
                                graphics.setColor((8 - stripe) * 31, (8 - stripe) * 31, 255);
                                // Eight 16-pixel stripes fading from (248,248,255) to (31,31,255)
                                // sweep in opposite directions above and below the title, the
                                // second line twice as fast.
                                graphics.fillRect(128 - stateFrame * (16 << line) + 128 * stripe / 8, 30 - TextRenderer.fontMaxBaseline[0] - line * 3, 16, 1);
                                graphics.fillRect(stateFrame * (16 << line) - 128 * stripe / 8, 32 + line * 3, 16, 1);
                            }
                        }

                        if (titleX == 64) {
                            subState++;
                        }
                        break;
                    }

                    case 1:
                        // The title is visible on three frames out of four.
                        if ((Main.ms_iFrame & 3) > 0) {
                            TextRenderer.drawText(graphics, 0, Main.texts[73], 64, 30, 9);
                        }
                        for (int stripe = 0; stripe < 8; stripe++) {
                            for (int line = 0; line < 2; line++) {
                                graphics.setColor((8 - stripe) * 31, (8 - stripe) * 31, 255);
                                graphics.fillRect(128 - stateFrame * (16 << line) + 128 * stripe / 8, 30 - TextRenderer.fontMaxBaseline[0] - line * 3, 16, 1);
                                graphics.fillRect(stateFrame * (16 << line) - 128 * stripe / 8, 32 + line * 3, 16, 1);
                            }
                        }

                        TextRenderer.drawText(graphics, 0, Main.texts[74], 64, 30 + (128 - TextRenderer.fontMaxRowHeight[0] - 30 - TextRenderer.fontMaxBaseline[0]) / 2, 9);
                        break;

                    default:
                        break;
                }
                animationTicks++;
                if (!Modo.hasRequest) {
                    MenuMode.drawSoftKeys(138, 0);
                }
                break;

            case 103: {
                TextRenderer.drawSprite(32, 0, 0, 0, 0);
                graphics.setColor(0);
                graphics.fillRect(-2, 80 - TextRenderer.fontMaxBaseline[0] - 15, 132, 30 + TextRenderer.fontMaxRowHeight[0] * 2);
                graphics.setColor(0xa0a0a0);
                graphics.drawRect(-2, 80 - TextRenderer.fontMaxBaseline[0] - 15, 132, 30 + TextRenderer.fontMaxRowHeight[0] * 2);
                int slide;
                // Slide reaches 0 after bannerWidth / 3 frames; example 104 reaches 0 on frame 35.
                if ((slide = bannerWidth - stateFrame * 3) < 0) {
                    slide = 0;
                }
                TextRenderer.drawText(graphics, 0, Main.texts[89], 64 + slide, 80, 0x109);
                TextRenderer.drawText(graphics, 0, Main.texts[90], 64 - slide, 80 + TextRenderer.fontMaxRowHeight[0], 0x109);
                if (stateFrame > bannerWidth / 3) {
                    // Text 91 is revealed one character per frame once the slide ends; with
                    // bannerWidth 104, frame 40 shows six characters.
                    TextRenderer.drawText(graphics, 1, Main.texts[91].substring(0, Math.min(Main.texts[91].length(), stateFrame - bannerWidth / 3)), 64, 128, 9);
                }
                if (!Modo.hasRequest) {
                    MenuMode.drawSoftKeys(138, 0);
                }
                break;
            }

            case 104:
                MenuMode.paintLoadingBar(graphics);
                break;

            case 105: {
                TextRenderer.drawSprite(32, 0, 0, 0, 0);
                int titleX;
                if ((titleX = 192 - stateFrame * 20) < 64) {
                    titleX = 64;
                }
                TextRenderer.drawText(graphics, 0, Main.texts[73], titleX, 30, 9);
                TextRenderer.drawParagraph(graphics, titleIndices, levelFrames[0], 8, 80, 112, 1, 7, 0);
                if (!Modo.hasRequest) {
                    MenuMode.drawSoftKeys(138, 0);
                }
                break;
            }

            default:
                break;
        }
        // Incremented after drawing, so it counts frames actually drawn in this state.
        stateFrame++;
        if (pausedFrame) {
            wasRendered = true;
        }
    }

    @Override
    public final void keyPressed() {
        switch (state) {
            case 1:
                if (MenuMode.checkKey(5)) {
                    GameCanvas.playSound(7, 1);
                    if (menuSelection == 0) {
                        // Key 5 at menuSelection 0 returns to the state 3 menu when lastChoice is
                        // 2, otherwise leaves for MenuMode.
                        if (MenuMode.lastChoice == 2) {
                            setNextState(3);
                            return;
                        }
                        Modo.requestDelayedState(101);
                        return;
                    }
                    if (menuSelection == 1) {
                        menuSelection = 0;
                        return;
                    }
                    return;
                }
                // Confirms the level: selectedPick takes its random pick before RaceMode starts
                // through pending state 100.
                if (MenuMode.checkKey(4) && levelIndex < maxLevel) {
                    stateFrame = 100;
                    GameCanvas.playSound(0, 1);
                    selectedPick = randomPicks[levelIndex];
                    Modo.requestDelayedState(100);
                    return;
                }
                if (MenuMode.checkKey(3)) {
                    if (menuSelection == 0 && !locked) {
                        stateFrame = 0;
                        textBlockOffset = 0;
                        // Wraps forward through 0..13; example: 13 becomes (14 % 15) % 14 = 0.
                        levelIndex = (levelIndex + 1) % (maxLevel + 1) % 14;
                        RaceMode.currentTrack = levelIndex;
                        RaceMode.loadTrack(levelIndex);
                        RaceMode.layoutTrack(32 + levelOffsets[levelIndex][0], baseY + levelOffsets[levelIndex][1]);
                        if (MenuMode.lastChoice == 2) {
                            if (bestTimes[levelIndex] == 599999) {
                                currentLabel = blankTime;
                                return;
                            }
                            RaceMode.format(bestTimes[levelIndex], timeBuffer);
                            currentLabel = new String(timeBuffer);
                            return;
                        }
                        return;
                    }
                    if (menuSelection == 1) {
                        return;
                    }
                    return;
                }
                if (MenuMode.checkKey(2)) {
                    if (menuSelection == 0 && !locked) {
                        stateFrame = 0;
                        textBlockOffset = 0;
                        if (maxLevel > 0) {
                            int count = Math.min(14, maxLevel + 1);
                            // Steps back with wrap; with count 14, 0 becomes 13 % 14 = 13.
                            levelIndex = (levelIndex + (count - 1)) % count;
                        }
                        arrowOffset = TextRenderer.measureText(0, Main.texts[22 + levelIndex]) / 2 + textPadding;
                        if (MenuMode.lastChoice == 2) {
                            String label;
                            if (bestTimes[levelIndex] == 599999) {
                                label = blankTime;
                            } else {
                                RaceMode.format(bestTimes[levelIndex], timeBuffer);
                                label = new String(timeBuffer);
                            }
                            currentLabel = label;
                        }
                        RaceMode.currentTrack = levelIndex;
                        RaceMode.loadTrack(levelIndex);
                        RaceMode.layoutTrack(32 + levelOffsets[levelIndex][0], baseY + levelOffsets[levelIndex][1]);
                        return;
                    }
                    if (menuSelection == 1) {
                        return;
                    }
                }
                return;

            case 2:
                if (MenuMode.checkKey(5)) {
                    GameCanvas.playSound(7, 1);
                    // Back leads to level selection normally, or to the state 7 panel during a
                    // run.
                    if (!championshipInProgress) {
                        setNextState(1);
                        return;
                    }
                    setNextState(7);
                    return;
                }
                if (MenuMode.checkKey(4)) {
                    GameCanvas.playSound(0, 1);
                    selectedPick = randomPicks[levelIndex];
                    Modo.requestDelayedState(100);
                    return;
                }
                return;

            case 3:
                if (MenuMode.checkKey(5)) {
                    GameCanvas.playSound(7, 1);
                    Modo.requestDelayedState(101);
                    return;
                }
                return;

            case 4:
                if (MenuMode.checkKey(5)) {
                    GameCanvas.playSound(7, 1);
                    setNextState(3);
                    return;
                }
                if (MenuMode.checkKey(2) && browseMode) {
                    textBlockOffset = 0;
                    // Wraps through 0..maxLevel-1 and needs maxLevel nonzero; example: 0 becomes
                    // 13 % 14 = 13.
                    levelIndex = (levelIndex + (maxLevel - 1)) % maxLevel;
                    arrowOffset = TextRenderer.measureText(1, new StringBuffer().append(Main.texts[38]).append(" ").append(levelIndex + 1).append("/").append(14).toString()) / 2 + textPadding;
                    for (int slot = 0; slot < 5; slot++) {
                        if (levelTimes[levelIndex][slot] == 599999) {
                            timeTexts[slot] = blankTime;
                        } else {
                            RaceMode.format(levelTimes[levelIndex][slot], timeBuffer);
                            timeTexts[slot] = new String(timeBuffer);
                        }
                    }
                    return;
                }
                if (MenuMode.checkKey(3) && browseMode) {
                    textBlockOffset = 0;
                    levelIndex = (levelIndex + 1) % maxLevel;
                    arrowOffset = TextRenderer.measureText(1, new StringBuffer().append(Main.texts[38]).append(" ").append(levelIndex + 1).append("/").append(14).toString()) / 2 + textPadding;
                    for (int slot = 0; slot < 5; slot++) {
                        if (levelTimes[levelIndex][slot] == 599999) {
                            timeTexts[slot] = blankTime;
                        } else {
                            RaceMode.format(levelTimes[levelIndex][slot], timeBuffer);
                            timeTexts[slot] = new String(timeBuffer);
                        }
                    }
                }
                return;

            case 5:
                if (MenuMode.checkKey(5)) {
                    GameCanvas.playSound(7, 1);
                    Modo.requestDelayedState(101);
                    return;
                }
                return;

            case 6:
                if (MenuMode.checkKey(4)) {
                    GameCanvas.playSound(0, 1);
                    // Level 6 ends the first group: 105 if entry 5 ranks first, else 103.
                    if (levelIndex == 6) {
                        if (rankOrder[0] == 5) {
                            setNextState(105);
                            return;
                        }
                        setNextState(103);
                        return;
                    }
                    // Level 13 ends the second group: 102 if entry 5 ranks first, else 103.
                    if (levelIndex == 13) {
                        championshipInProgress = false;
                        if (rankOrder[0] == 5) {
                            setNextState(102);
                            return;
                        }
                        setNextState(103);
                        return;
                    }
                    // Any other level continues the run; state 2 advances levelIndex on entry.
                    championshipInProgress = true;
                    setNextState(2);
                    return;
                }
                return;

            case 7:
                if (MenuMode.checkKey(5)) {
                    GameCanvas.playSound(7, 1);
                    levelIndex--;
                    setNextState(2);
                    return;
                }
                return;

            case 102:
                if (MenuMode.checkKey(4)) {
                    // Only accepted after the title has stopped, when subState is 1.
                    switch (subState) {
                        case 1:
                            GameCanvas.playSound(0, 1);
                            Modo.requestDelayedState(101);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                return;

            case 103:
                // Accepted only after the whole of text 91 has been revealed.
                if (MenuMode.checkKey(4) && stateFrame > bannerWidth / 3 + Main.texts[91].length()) {
                    GameCanvas.playSound(0, 1);
                    Modo.requestDelayedState(101);
                    return;
                }
                return;

            case 105:
                if (MenuMode.checkKey(4)) {
                    // Clears the scores for the second group; state 2 then advances from level 6
                    // to level 7.
                    for (int k = 0; k < 6; k++) {
                        playerScores[k] = 0;
                    }
                    setNextState(2);
                    GameCanvas.stopSound();
                    GameCanvas.playSound(0, 1);
                    return;
                }
                return;

            default:
                return;
        }
    }
}
