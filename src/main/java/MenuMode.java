import javax.microedition.lcdui.Graphics;

// MenuMode - the main menu state machine.
public final class MenuMode extends Modo
{
    /**
     * update() calls enterState whenever state differs from nextState, so setNextState only takes
     * effect on the next update.
     */
    public static int state = 0;
    public static int nextState = 0;

    public static int startState;

    /**
     * Set by render() once a frame has been drawn while Modo.hasRequest is on. update() then enters
     * Modo.delayedState, so a switch waits for at least one painted frame.
     */
    public static boolean framePainted = false;
    public static boolean paintedInMenu = false;

    public static boolean introShown = false;

    public static int timer = 0;

    // String ids (offset by 99) of the lines on each page of the About screen (state 5).
    public static final byte[][] itemIds = new byte[][] {
        { 0, 1, -1, 2 },
        { 3, 4, 5, -1, 6, 7, -1, 8, 9 },
        { 10, 11, -1, 12, 13 },
        { 14, -2, 15, 16 },
        { 17, -2, 18, 19, 20, 21, 25, 22, 23, 24, 25 }
    };

    // Style bytes for the text lines in the About screen.
    public static final byte[][] itemStyles = new byte[][] {
        { 0, 0, 0, 0 },
        { 0, 1, 1, 1, 0, 1, 1, 0, 0 },
        { 1, 0, 1, 1, 0 },
        { 1, 0, 1, 0 },
        { 1, 0, 1, 0, 1, 0, 0, 1, 0, 1, 0 }
    };

    // Title string id for each state.
    public static final short[] titleIds = new short[] { 0, 4, 1, 4, 43, 6, 5, 17, 85 };

    // Menu rows for each state; only states 0, 1 and 7 have rows.
    public static final short[][][] menuItems = new short[][][] {
        new short[][] {
            new short[] { 1 },
            new short[] { 2 },
            new short[] { 3 },
            new short[] { 4 },
            new short[] { 5 },
            new short[] { 6 },
            new short[] { 7 },
            new short[] { 84 }  // operator menu entry
        },
        new short[][] {
            new short[] { 13, 14, 15, 16 },
            new short[] { 8, 9 },
            new short[] { 12 }
        },
        null,
        null,
        null,
        null,
        null,
        new short[][] {
            new short[] { 13 },
            new short[] { 14 },
            new short[] { 15 },
            new short[] { 16 }
        },
        null
    };

    // Rows of the confirmation panel shown in states 4 and 9.
    public static final short[][] commandItems = new short[][] {
        new short[] { 40 },
        new short[] { 39 }
    };

    // Number of rows in the current main or options menu.
    public static int itemCount;

    // State 5: which About page is shown.
    public static int listIndex = 0;

    // State 6: which page is shown.
    public static int pageIndex = 0;

    // String ids of the lines on each page of state 6.
    public static final int[][] pageTexts = new int[][] {
        { 125, 98, 126 },
        { 127, 98, 128 },
        { 129, 98, 130 },
        { 131, 98, 132 },
        { 133, 98, 134 },
        { 135, 98, 136 },
        { 137, 98, 138, 139, 140, 141, 142, 143, 144 },
        { 145, 98, 146, 147, 148, 149, 150 }
    };

    // Style bytes for the lines of those pages.
    public static final byte[][] pageStyles = new byte[][] {
        { 1, 0, 0 },
        { 1, 0, 0 },
        { 1, 0, 0 },
        { 1, 0, 0 },
        { 1, 0, 0 },
        { 1, 0, 0 },
        { 1, 0, 1, 0, 0, 0, 0, 0, 0 },
        { 1, 0, 1, 0, 0, 0, 0, 0 }
    };

    // Panel title, title font and geometry.
    public static int panelHeight, panelId, panelFontId;
    public static int panelTop, panelBodyY;

    // Remembered cursor rows of the main menu and the options menu.
    public static int selectedIndex;
    public static int selectedSub;
    // Row last chosen to start a game.
    public static int lastChoice;

    public static long startTime;
    // Set after the first entry into the main menu.
    public static boolean initDone = false;

    // Key sequence entered on the About screen that sets GameMode.maxLevel to 14.
    public static final int[] sequence = { 0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3 };
    public static int sequenceIndex = 0;
    public static boolean sequenceDone = false;

    public MenuMode()
    {
        framePainted = false;
        paintedInMenu = false;
        Modo.hasRequest = false;
    }


    private static void setNextState(int newState)
    {
        nextState = newState;
    }

    private static void enterState(int newState)
    {
        state = newState;
        // Remembered cursor row passed to WheelMenu.initList, so going back to the main or options
        // menu keeps the last row chosen.
        int cursorRow = 0;

        if (state == 0)
        {
            cursorRow = selectedIndex;

            // The start sound plays only on the first entry into the main menu.
            if (!initDone)
                GameCanvas.playSound(8, 50);
            initDone = true;
        }
        else if (state == 1)
        {
            cursorRow = selectedSub;
        }

        switch (state)
        {
        case 0: // main menu
            // Rows 0-2 are always there. Options is row 3 only when sound or vibration exists, and
            // the operator entry is added when GameCanvas.operatorMenu is set. So there are 6 to 8
            // rows.
            itemCount = 6;
            if (GameCanvas.soundAvailable || GameCanvas.vibrateEnabled)
                itemCount++;
            if (GameCanvas.operatorMenu)
                itemCount++;
            short[][] mainItems = new short[itemCount][];
            mainItems[0] = menuItems[newState][0];
            mainItems[1] = menuItems[newState][1];
            mainItems[2] = menuItems[newState][2];
            if (GameCanvas.soundAvailable || GameCanvas.vibrateEnabled)
                mainItems[3] = menuItems[newState][3];
            if (GameCanvas.operatorMenu)
            {
                // The tail rows are counted from the end, so they fit with or without the options
                // row. With all features there are 8 rows: 4 and 5 hold ids 5 and 6, 6 holds id 7,
                // and 7 holds id 84.
                mainItems[itemCount - 4] = menuItems[newState][4];
                mainItems[itemCount - 3] = menuItems[newState][5];
                mainItems[itemCount - 2] = menuItems[newState][6];
                mainItems[itemCount - 1] = menuItems[newState][7];
            }
            else
            {
                // With no options row and no operator entry there are 6 rows, and ids 5, 6 and 7
                // fill rows 3, 4 and 5. keyPressed finds these rows by the same offsets from
                // itemCount.
                mainItems[itemCount - 3] = menuItems[newState][4];
                mainItems[itemCount - 2] = menuItems[newState][5];
                mainItems[itemCount - 1] = menuItems[newState][6];
            }
            WheelMenu.initList(mainItems, 32, 74, 35, 128, 192, 2, cursorRow, 102, 93, 9, 1, 0);
            break;

        case 1: // options
            // The back row is always last. Sound is row 0 when present and vibration is row
            // itemCount-2. With vibration only, vibration is row 0 and back is row 1.
            itemCount = 1;
            if (GameCanvas.soundAvailable)
                itemCount++;
            if (GameCanvas.vibrateEnabled)
                itemCount++;
            short[][] optionItems = new short[itemCount][];
            if (GameCanvas.soundAvailable)
                optionItems[0] = menuItems[newState][0];
            if (GameCanvas.vibrateEnabled)
                optionItems[itemCount - 2] = menuItems[newState][1];
            optionItems[itemCount - 1] = menuItems[newState][2];
            // The volume option value is 3 - volume, or 3 when sound is off. Volume 3 gives 0 and
            // volume 1 gives 2. keyPressed maps these values back the same way.
            WheelMenu.initList(optionItems, 32, 74, 35, 128, 192, 2, cursorRow, 102, 93, 9, 1, 0);
            // volume row
            if (GameCanvas.soundAvailable)
                WheelMenu.setItem(0, GameCanvas.soundEnabled ? (3 - GameCanvas.volumeLevel) : 3);
            // on/off row
            if (GameCanvas.vibrateEnabled)
                WheelMenu.setItem(itemCount - 2, GameCanvas.vibrateAllowed ? 0 : 1);
            break;

        case 9: // quit confirmation
        case 4:
            layoutPanel(94, 0, commandItems, 64);
            break;

        case 6:
            pageIndex = 0;
            break;

        case 5: // about
            listIndex = 0;
            sequenceIndex = 0;
            // Page 0 of About uses id 2, which reads texts[101], so that line shows the version.
            Main.texts[101] = "v" + Main.ms_Main.getAppProperty("MIDlet-Version");
            break;

        case 7: // first-launch sound prompt
            // This must run before the main menu is first laid out, because state 0 counts rows
            // from GameCanvas.operatorMenu. Once set, the flag stays set.
            GameCanvas.operatorUrl = Main.ms_Main.getAppProperty("Operator-Url");
            if (GameCanvas.operatorUrl != null)
                GameCanvas.operatorMenu = true;
            if (Main.ms_Main.getAppProperty("Operator-Menu") != null)
                Main.texts[84] = Main.ms_Main.getAppProperty("Operator-Menu");
            layoutPanel(17, 0, menuItems[newState], 64);
            break;

        case 8: // start the game
            // Reached through Modo.requestDelayedState(8) from the main menu.
            Main.StartMode(new GameMode(startState));
            break;
        }
    }

    public final void init()
    {
        Main.ms_iAutopauseAvailable = false;
        Main.setFrameRate(Main.FPS_MENU);
        framePainted = false;
        paintedInMenu = false;
        Modo.hasRequest = false;

        // Loading progress: progressIndex out of progressTotal.
        TextRenderer.progressTotal = 100;
        // Loading progress; paintLoadingBar scales progressIndex against progressTotal.
        TextRenderer.progressIndex = 0;

        TextRenderer.progressEnabled = true;
        startTime = System.currentTimeMillis();

        // Show the loading bar while the resources load.
        state = 2;
        TextRenderer.markUsed(new short[] { 1, 13, 14, 15, 17 });
        TextRenderer.setFrameIndices(13, new byte[] { -1, 5 });
        TextRenderer.refreshImages();
        TextRenderer.progressEnabled = false;

        nextState = -1;
        // Both are -1 so that setNextState below makes state differ from nextState, and the next
        // update enters that state.
        state = -1;

        // Seed the random generator and keep the loading screen up for at least 1.5 s.
        GameCanvas.random.setSeed(System.currentTimeMillis());
        // This busy-waits, yielding, until 1500 ms have passed since startTime.
        while (System.currentTimeMillis() - startTime < 1500L)
            Thread.yield();

        // The sound prompt (state 7) is shown only on the first init; later ones go straight
        // to the main menu.
        if (!introShown)
        {
            setNextState(7);
            introShown = true;
        }
        else
        {
            setNextState(0);
        }
    }

    // Lay out a panel centred on centerY: title on top, one row per entry below.
    public static void layoutPanel(int dlgId, int titleFont, short[][] stringIds, int centerY)
    {
        panelId = dlgId;
        panelFontId = titleFont;
        // Height = 14 + title height + 7 + rows × row height. With a title height of 10, a row
        // height of 9 and 2 rows: 14+10+7+18 = 49. Centred on 64, the top is 40 and the body
        // starts at 40+7+10+7 = 64.
        panelHeight = 14 + TextRenderer.fontAscent[titleFont] + 7 + stringIds.length * TextRenderer.fontAscent[1];
        panelTop = centerY - panelHeight / 2;
        panelBodyY = panelTop + 7 + TextRenderer.fontAscent[titleFont] + 7;
        WheelMenu.initList(stringIds, 64, panelBodyY, TextRenderer.fontAscent[1], 0, 5, 1, 0, 1);
    }

    public static int takeSelection()
    {
        int ret = -1;
        WheelMenu.update();

        // A selection or soft key is used up once. Both flags are cleared and the row index is
        // returned; otherwise the result is -1.
        if (WheelMenu.confirmed || WheelMenu.changed)
        {
            WheelMenu.confirmed = false;
            WheelMenu.changed = false;
            ret = WheelMenu.selected;
        }
        return ret;
    }

    public static void paintPanel(Graphics g)
    {
        g.setColor(GameMode.palette2[0]);
        g.fillRect(0, panelTop, 128, panelHeight);

        TextRenderer.drawSprite(56, 0, panelTop, 0, 0);

        g.setColor(GameMode.palette2[1]);
        g.fillRect(0, panelTop + panelHeight, 128, 1);
        g.setColor(GameMode.palette2[2]);
        g.fillRect(0, panelTop + panelHeight + 1, 128, 1);

        // The highlight red pulses over 50 frames. At frame 10 it is 100+40 = 140 and rising; at
        // frame 30 it is 200-20 = 180 and falling.
        if (Main.ms_iFrame % 50 < 25)
            g.setColor(100 + (Main.ms_iFrame * 4) % 100, 25 + (Main.ms_iFrame * 4) % 100, 25);
        else
            g.setColor(200 - (Main.ms_iFrame * 4) % 100, 125 - (Main.ms_iFrame * 4) % 100, 25);

        g.fillRect(0, panelBodyY + TextRenderer.fontAscent[1] * WheelMenu.selected, 128, TextRenderer.fontAscent[1]);

        // Title centred on the panel's top graphic.
        TextRenderer.drawText(g, panelFontId, Main.texts[panelId], 64,
                         panelTop + TextRenderer.spriteLayouts[56][4] / 2 - 1, 17);

        WheelMenu.paint(g);
    }

    public final void update()
    {
        if (state != nextState)
            enterState(nextState);
        // A pending switch is entered only after render() has drawn a frame during the switch.
        if (Modo.hasRequest && framePainted)
            enterState(Modo.delayedState);

        switch (state)
        {
        case 3: // exit game
            Main.saveData(1);
            Main.quitRequested = true;
            break;

        case 4: // quit confirmation
        case 9:
        {
            int result = takeSelection();

            if (result == 0)
            {
                GameCanvas.playSound(0, 1);
                setNextState(0);
            }
            else if (result == 1)
            {
                setNextState(3);
                // state still holds 9 here, because setNextState only changed nextState.
                if (state == 9)
                    Main.operatorQuit = true;
            }
        }
        break;
        }

        // Counts down the sound preview set in the options menu. Starting at 15, GameCanvas.stopSound
        // and the sound run when the counter reaches 1, and 0 stops it.
        if (timer > 0)
        {
            timer--;
            if (timer == 1)
            {
                GameCanvas.stopSound();
                GameCanvas.playSound(8, 50);
            }
        }
    }

    private static void drawBackground()
    {
        TextRenderer.drawSprite(32, 0, 0, 0, 0);
    }

    public static void drawSoftKeys(int leftIcon, int rightIcon)
    {
        if (leftIcon != 0)
            TextRenderer.drawSprite(leftIcon, 1, 127, 0, 0);
        if (rightIcon != 0)
            TextRenderer.drawSprite(rightIcon, 127, 127, 0, 0);
    }

    public static void paintLoadingBar(Graphics g)
    {
        // Bar width is 0-60 px. With progressIndex 50 of 100 it is 30 px, drawn as segments every 6 px.
        int w = TextRenderer.progressIndex * 60 / TextRenderer.progressTotal;
        g.setColor(-1);
        g.fillRect(32, 114, 63, 9);
        g.setColor(0);
        g.fillRect(33, 115, 61, 7);

        // Filled part as 5x5 segments shading from red towards white.
        for (int i = 0; i < w; i += 6)
        {
            // Green and blue rise with x, so at i = 54 the segment is (255, 108, 108).
            g.setColor(255, 2 * i % 255, 2 * i % 255);
            g.fillRect(34 + i, 116, 5, 5);
        }
    }

    public final void render(Graphics g)
    {
        if (Modo.hasRequest)
            paintedInMenu = true;

        switch (state)
        {
        case 2: // loading screen / progress bar
            paintLoadingBar(g);
            break;

        case 0: // main menu
        case 1: // options
        {
            drawBackground();
            TextRenderer.drawText(g, 0, Main.texts[titleIds[state]], 126, 23, 10);
            WheelMenu.paint(g);

            int rightIcon = 139;
            int leftIcon = 138;
            if (state == 0 || state == 7)
            {
                if (!Modo.hasRequest)
                    drawSoftKeys(leftIcon, 0);
            }
            else if (!Modo.hasRequest)
            {
                drawSoftKeys(leftIcon, rightIcon);
            }

            if (state == 7)
                paintPanel(g);
        }
        break;

        case 9: // quit confirmation
        case 4:
            drawBackground();
            paintPanel(g);
            if (!Modo.hasRequest)
                drawSoftKeys(138, 139);
            break;

        case 6:
        {
            drawBackground();
            TextRenderer.drawText(g, 0, Main.texts[titleIds[state]], 126, 23, 10);

            TextRenderer.drawParagraph(g, pageTexts[pageIndex], pageStyles[pageIndex], 10, 32, 108, 1, 7, 4);
            // Page counter, e.g. "1/8" on the first page.
            TextRenderer.drawText(g, 0, (pageIndex + 1) + "/" + pageTexts.length, 64, 125, 9);

            if (!Modo.hasRequest)
                drawSoftKeys(141, 139);
        }
        break;

        case 5: // about
        {
            drawBackground();
            TextRenderer.drawText(g, 0, Main.texts[titleIds[state]], 126, 23, 10);

            // The lines are centred in the 105 px under the title, 9 px apart. With 4 lines: 23 +
            // (105-36)/2 = 57.
            int top = 23 + (105 - 9 * itemIds[listIndex].length) / 2;
            for (int i = 0; i < itemIds[listIndex].length; i++)
                TextRenderer.drawText(g, 1, Main.texts[99 + itemIds[listIndex][i]], 64,
                                 top + i * 9, 5 | itemStyles[listIndex][i] << 8);

            if (!Modo.hasRequest)
                drawSoftKeys(141, 139);
        }
        break;

        case 7: // first-launch sound prompt
            drawBackground();
            WheelMenu.paint(g);
            paintPanel(g);
            if (!Modo.hasRequest)
                drawSoftKeys(138, 0);
            break;
        }

        if (paintedInMenu)
            framePainted = true;
    }

    public static boolean checkKey(int key)
    {
        boolean ret = false;

        switch (key)
        {
        // A true result also calls GameCanvas.clearKeys.
        case 0: ret = GameCanvas.isGameActionDown(GameCanvas.UP, true); break;
        case 2: ret = GameCanvas.isGameActionDown(GameCanvas.LEFT, true); break;
        case 4: ret = GameCanvas.consumeSoftKey(0) || GameCanvas.isGameActionDown(GameCanvas.FIRE, true); break;
        case 5: ret = GameCanvas.consumeSoftKey(1); break;
        case 1: ret = GameCanvas.isGameActionDown(GameCanvas.DOWN, true); break;
        case 3: ret = GameCanvas.isGameActionDown(GameCanvas.RIGHT, true); break;
        }

        if (ret)
            GameCanvas.clearKeys();

        return ret;
    }

    public final void keyPressed()
    {
        switch (state)
        {
        case 4: // quit confirmation
            if (checkKey(5))
            {
                GameCanvas.playSound(7, 1);
                setNextState(0);
            }
            return;

        case 5: // about
            if (checkKey(5))
            {
                GameCanvas.playSound(7, 1);
                setNextState(0);
            }
            else if (!checkKey(4) && !checkKey(3))
            {
                // Key 2 turns back a page and stops at the first; keys 4 and 3 turn forward and
                // leave after the last.
                if (checkKey(2))
                {
                    if (--listIndex < 0)
                        listIndex = 0;
                }
                else if (!sequenceDone)
                {
                    // Expected values 0 and 2 need key 0, and 1 and 3 need key 1, so the entry is
                    // keys 0 and 1 taken in turn twelve times. Any call where the expected key is
                    // not reported starts over at 0.
                    sequenceIndex = ((sequence[sequenceIndex] == 0 && checkKey(0)) ||
                                     (sequence[sequenceIndex] == 1 && checkKey(1)) ||
                                     (sequence[sequenceIndex] == 2 && checkKey(0)) ||
                                     (sequence[sequenceIndex] == 3 && checkKey(1)))
                                    ? sequenceIndex + 1 : 0;

                    // sequenceDone is never cleared in this class, so this fires at most once;
                    // enterState(5) resets only sequenceIndex.
                    if (sequenceIndex == sequence.length)
                    {
                        GameMode.maxLevel = 14;
                        sequenceDone = true;
                    }
                }
            }
            else if (listIndex + 1 == itemIds.length)
            {
                setNextState(0);
            }
            else
            {
                listIndex++;
            }
            return;

        case 6:
            if (checkKey(5))
            {
                setNextState(0);
                GameCanvas.playSound(7, 1);
            }
            else if (!checkKey(4) && !checkKey(3))
            {
                // The decrement happens only when key 2 is reported.
                if (checkKey(2) && --pageIndex < 0)
                    pageIndex = 0;
            }
            else if (pageIndex + 1 == pageTexts.length)
            {
                setNextState(0);
            }
            else
            {
                pageIndex++;
            }
            return;

        case 7: // first-launch sound prompt
            // Without sound this prompt is skipped.
            if (!GameCanvas.soundAvailable)
            {
                setNextState(0);
                return;
            }
            WheelMenu.update();

            if (WheelMenu.confirmed)
            {
                // Rows 0-2 set volume 3, 2 and 1 before the sound plays; row 3 turns sound off.
                switch (WheelMenu.selected)
                {
                case 0:
                    GameCanvas.soundEnabled = true;
                    GameCanvas.volumeLevel = 3;
                    GameCanvas.playSound(8, 50);
                    break;
                case 1:
                    GameCanvas.soundEnabled = true;
                    GameCanvas.volumeLevel = 2;
                    GameCanvas.playSound(8, 50);
                    break;
                case 2:
                    GameCanvas.soundEnabled = true;
                    GameCanvas.volumeLevel = 1;
                    GameCanvas.playSound(8, 50);
                    break;
                case 3: // sound off
                    GameCanvas.soundEnabled = false;
                    GameCanvas.volumeLevel = 0;
                    break;
                }
                setNextState(0);
            }
            return;

        case 1: // options
            if (checkKey(5))
            {
                GameCanvas.playSound(7, 1);
                setNextState(0);
            }

            WheelMenu.update();

            if (WheelMenu.changed)
            {
                WheelMenu.changed = false;

                if (GameCanvas.soundAvailable && WheelMenu.selected == 0)
                {
                    // The toggled value is applied first. soundEnabled is then forced on so the delayed
                    // preview started by timer can play.
                    GameCanvas.soundEnabled = !GameCanvas.soundEnabled;
                    GameCanvas.stopSound();
                    GameCanvas.soundEnabled = true; // preview while the option is shown
                    timer = 15;

                    // The option values follow the mapping in enterState: 0→3, 1→2, 2→1, and 3
                    // means off.
                    if (WheelMenu.itemIndex[0] == 0)
                        GameCanvas.volumeLevel = 3;
                    else if (WheelMenu.itemIndex[0] == 1)
                        GameCanvas.volumeLevel = 2;
                    else if (WheelMenu.itemIndex[0] == 2)
                        GameCanvas.volumeLevel = 1;
                    else if (WheelMenu.itemIndex[0] == 3)
                    {
                        GameCanvas.soundEnabled = false;
                        GameCanvas.volumeLevel = 0;
                        timer = 0; // no preview for "off"
                    }
                }
                else if (WheelMenu.selected == itemCount - 2 && GameCanvas.vibrateEnabled)
                {
                    // Vibration value 0 means on and 1 means off, as set in enterState.
                    if (GameCanvas.vibrateAllowed)
                    {
                        GameCanvas.vibrateAllowed = false;
                        WheelMenu.itemIndex[WheelMenu.selected] = 1;
                    }
                    else
                    {
                        GameCanvas.vibrateAllowed = true;
                        WheelMenu.itemIndex[WheelMenu.selected] = 0;
                        GameCanvas.vibrate();
                    }
                }
            }
            else if (WheelMenu.confirmed)
            {
                // Only a confirmed row is remembered for the next visit; a soft-key change is not.
                selectedSub = WheelMenu.selected;
                if (WheelMenu.selected == itemCount - 1)
                {
                    GameCanvas.playSound(0, 1);
                    setNextState(0);
                }
            }
            return;

        case 0: // main menu
        {
            WheelMenu.update();
            if (WheelMenu.confirmed)
            {
                // Rows 0-2 start a game through state 8. startState is set after requestDelayedState, before
                // update enters state 8.
                if (WheelMenu.selected == 0)
                {
                    selectedIndex = WheelMenu.selected;
                    GameMode.championshipInProgress = true;
                    lastChoice = WheelMenu.selected;
                    GameCanvas.playSound(0, 1);
                    Modo.requestDelayedState(8);
                    startState = 5;
                }
                else if (WheelMenu.selected == 1)
                {
                    selectedIndex = WheelMenu.selected;
                    GameMode.championshipInProgress = false;
                    lastChoice = WheelMenu.selected;
                    GameCanvas.playSound(0, 1);
                    Modo.requestDelayedState(8);
                    startState = 1;
                    GameMode.levelIndex = 0;
                    return;
                }
                else if (WheelMenu.selected == 2)
                {
                    selectedIndex = WheelMenu.selected;
                    GameMode.championshipInProgress = false;
                    lastChoice = WheelMenu.selected;
                    GameCanvas.playSound(0, 1);
                    Modo.requestDelayedState(8);
                    startState = 3;
                    GameMode.levelIndex = 0;
                }

                // The tail rows are at itemCount-3 or later, which is always at least 3, so rows
                // 0-2 falling through here match none of them.
                if (GameCanvas.operatorMenu)
                {
                    if (WheelMenu.selected == itemCount - 4)
                    {
                        GameCanvas.playSound(0, 1);
                        selectedIndex = WheelMenu.selected;
                        setNextState(6);
                    }
                    else if (WheelMenu.selected == itemCount - 3)
                    {
                        GameCanvas.playSound(0, 1);
                        selectedIndex = WheelMenu.selected;
                        setNextState(5);
                    }
                    else if (WheelMenu.selected == itemCount - 2)
                    {
                        GameCanvas.playSound(0, 1);
                        selectedIndex = WheelMenu.selected;
                        setNextState(4);
                    }
                    else if (WheelMenu.selected == itemCount - 1) // operator menu entry
                    {
                        GameCanvas.playSound(0, 1);
                        selectedIndex = WheelMenu.selected;
                        setNextState(9);
                    }
                }
                else if (WheelMenu.selected == itemCount - 3)
                {
                    GameCanvas.playSound(0, 1);
                    selectedIndex = WheelMenu.selected;
                    setNextState(6);
                }
                else if (WheelMenu.selected == itemCount - 2)
                {
                    GameCanvas.playSound(0, 1);
                    selectedIndex = WheelMenu.selected;
                    setNextState(5);
                }
                else if (WheelMenu.selected == itemCount - 1)
                {
                    GameCanvas.playSound(0, 1);
                    selectedIndex = WheelMenu.selected;
                    setNextState(4);
                }

                // Row 3 is options only when that row exists; otherwise row 3 is a tail row
                // handled above.
                if ((GameCanvas.soundAvailable || GameCanvas.vibrateEnabled) && WheelMenu.selected == 3) // options
                {
                    GameCanvas.playSound(0, 1);
                    selectedIndex = WheelMenu.selected;
                    setNextState(1);
                }
            }
        }
        break;
        }
    }
}
