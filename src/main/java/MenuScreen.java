/*
 * Runs the game's front-end menus as a small state machine held in static fields: 2 is the loading
 * bar, 0 the main wheel menu, 1 options, 4 quit confirmation, 5 info pages, 6 help pages, 7 the
 * first-run sound prompt, 3 save-and-quit, and 8 hands off to a new Standings mode. init loads
 * sprites, waits out a minimum loading time and queues state 7 or 0. Each update applies a queued
 * nextState through enterState, which builds that state's WheelMenu list, and then runs the
 * state's wheel input. keyPressed handles back, page turning and a hidden key run. render draws
 * the current state. Moving to state 8 waits until render has drawn a frame while Modo.hasRequest
 * is set.
 */
import javax.microedition.lcdui.Graphics;

/**
 * All menu state is static, so every instance shares it. The constructor only clears the
 * transition flags and syncs the unlock count, and init does the loading.
 */
public final class MenuScreen extends Modo
{
    public MenuScreen()
    {
        // Clearing all three flags keeps a request left by an earlier mode from making the first
        // update jump straight into Modo.delayedState.
        repaintPending = (needsRepaint = (Modo.hasRequest = false));
        // A pending unlock count above 1 is copied into unlockedCount and saved.
        if (Standings.maxUnlocked > 1)
        {
            Standings.unlockedCount = Standings.maxUnlocked;
            Main.saveData(0);
        }
    }
    /**
     * Only records the target. The switch happens in the next update, which calls enterState when
     * currentState differs from nextState.
     */
    private static void setNextState(final int state)
    {
        nextState = state;
    }
    /**
     * Sets currentState and builds that state's list or layout. It does not touch nextState, so
     * update keeps comparing currentState against whatever nextState last held.
     */
    private static void enterState(final int state)
    {
        currentState = state;

        // --- Entry side effects ---
        int savedCursorPos = 0;
        if (currentState == 0)
        {
            // Returning to the main menu puts the wheel back on the row last confirmed there.
            savedCursorPos = lastSelected;
            // Nothing in this class clears soundPlayed, so sample 8 plays only the first time the
            // main menu is entered.
            if (!soundPlayed)
            {
                GameCanvas.playSound(8, 50);
            }
            soundPlayed = true;
        }
        else if (currentState == 1)
        {
            savedCursorPos = lastOption;
        }
        switch (currentState)
        {
            case 0:
                // The base count is six rows. One more is added for the options row when sound or
                // vibration exists. With 7 rows, table rows 3 to 6 fill slots 3 to 6. With 6 rows,
                // table row 3 is dropped and rows 4, 5 and 6 fill slots 3, 4 and 5.
                menuItemCount = 6;
                if (GameCanvas.soundAvailable || GameCanvas.vibrateEnabled)
                {
                    ++menuItemCount;
                }
                final short[][] mainItems = new short[menuItemCount][];
                mainItems[0] = MenuScreen.menuItemTable[state][0];
                mainItems[1] = MenuScreen.menuItemTable[state][1];
                mainItems[2] = MenuScreen.menuItemTable[state][2];
                if (GameCanvas.soundAvailable || GameCanvas.vibrateEnabled)
                {
                    mainItems[3] = MenuScreen.menuItemTable[state][3];
                }
                // Help, info and quit are placed relative to the end so their slots are right with
                // or without the options row. Update tests them the same way.
                mainItems[menuItemCount - 3] = MenuScreen.menuItemTable[state][4];
                mainItems[menuItemCount - 2] = MenuScreen.menuItemTable[state][5];
                mainItems[menuItemCount - 1] = MenuScreen.menuItemTable[state][6];
                WheelMenu.initList(mainItems, 60, 186, 55, 128, 192, 2, savedCursorPos, 102, 232, 9, 1, 0);
                break;
            case 1:
                // One row for "back" plus one per available setting. With both settings: sound at
                // 0, vibration at 1, back at 2. With only vibration: vibration at 0, back at 1.
                // With neither, back is the sole row.
                menuItemCount = 1;
                if (GameCanvas.soundAvailable)
                {
                    ++menuItemCount;
                }
                if (GameCanvas.vibrateEnabled)
                {
                    ++menuItemCount;
                }
                final short[][] optionItems = new short[menuItemCount][];
                if (GameCanvas.soundAvailable)
                {
                    optionItems[0] = MenuScreen.menuItemTable[state][0];
                }
                if (GameCanvas.vibrateEnabled)
                {
                    optionItems[menuItemCount - 2] = MenuScreen.menuItemTable[state][1];
                }
                optionItems[menuItemCount - 1] = MenuScreen.menuItemTable[state][2];
                WheelMenu.initList(optionItems, 60, 186, 55, 128, 192, 2, savedCursorPos, 102, 232, 9, 1, 0);
                if (GameCanvas.soundAvailable)
                {
                    int item;
                    int value;
                    if (GameCanvas.soundEnabled)
                    {
                        item = 0;
                        // Maps volume 3, 2 and 1 to sub-choices 0, 1 and 2, and disabled sound to
                        // 3. This is the inverse of how update reads WheelMenu.itemIndex[0] back
                        // into volumeLevel.
                        value = 3 - GameCanvas.volumeLevel;
                    }
                    else
                    {
                        item = 0;
                        value = 3;
                    }
                    WheelMenu.setItem(item, value);
                }
                if (GameCanvas.vibrateEnabled)
                {
                    int item;
                    int value;
                    // Sub-choice 0 means vibration on and 1 means off, the same values update
                    // writes into itemIndex when the row is toggled.
                    if (GameCanvas.vibrateAllowed)
                    {
                        item = menuItemCount - 2;
                        value = 0;
                    }
                    else
                    {
                        item = menuItemCount - 2;
                        value = 1;
                    }
                    WheelMenu.setItem(item, value);
                }
                break;
            case 4:
                // Title string 94 over quitItems, centred on y 160. In update, choice 0 returns to
                // the main menu and choice 1 goes to state 3.
                MenuScreen.layoutMenu(94, 0, MenuScreen.quitItems, 160);
                break;
            case 5:
                // Each visit starts at the first info page and restarts the hidden key run from
                // its first step.
                pageIndex = 0;
                MenuScreen.patternPos = 0;
                // Info lines read Main.texts[99 + id], so id 2 on the first page's last line
                // resolves to texts[101], the slot filled here with "v" plus the MIDlet-Version
                // application property.
                Main.texts[101] = new StringBuffer().append("v").append(Main.ms_Main.getAppProperty("MIDlet-Version")).toString();
                break;
            case 6:
                helpPageIndex = 0;
                break;
            case 7:
                // The four rows of menuItemTable[7] are the same ids as the options sound row's
                // four sub-choices. Update maps a selection of 0 to 3 onto volume 3, 2 or 1, or
                // onto sound off.
                MenuScreen.layoutMenu(17, 0, MenuScreen.menuItemTable[state], 160);
                break;
            case 8:
                // Reached through Modo.delayedState, after update has already stored startState
                // for the chosen game type.
                Main.StartMode(new Standings(startState));
                break;
        }
    }
    public final void init()
    {
        Main.ms_iAutopauseAvailable = false;
        // This rate sets the pace of the countdown and of the panel pulse.
        Main.FPS = Main.FPS_MENU;
        needsRepaint = (repaintPending = (Modo.hasRequest = false));
        // Resets the loading bar to 0 of 100, so drawProgressBar has a non-zero total while state
        // 2 is drawn.
        Sprites.progressTotal = 100;
        Sprites.progressIndex = 0;
        Sprites.repaintRequested = true;
        MenuScreen.startTime = System.currentTimeMillis();
        // State 2 makes render draw only the progress bar while refreshResources loads images.
        MenuScreen.currentState = 2;
        Sprites.setPendingIds(new short[]
                   {
                       1, 13, 14, 15, 17
                   });
        Sprites.setImageKeys(13, new byte[]
                   {
                       -1, 5
                   });
        Sprites.refreshResources();
        Sprites.repaintRequested = false;
        // Both are -1 so that the setNextState call below makes the first update see a mismatch
        // and enter the chosen state.
        MenuScreen.nextState = -1;
        MenuScreen.currentState = -1;
        GameCanvas.random.setSeed(System.currentTimeMillis());
        // Busy-waits with Thread.yield until 1.5 s have passed since startTime. The loading screen
        // therefore stays up at least that long even when loading finishes sooner. If loading took
        // longer, the loop exits at once.
        while (System.currentTimeMillis() - MenuScreen.startTime < 1500L)
        {
            Thread.yield();
        }
        // The sound prompt (state 7) is shown once per class load. Later inits go straight to the
        // main menu.
        if (!MenuScreen.introShown)
        {
            setNextState(7);
            MenuScreen.introShown = true;
        }
        else
        {
            setNextState(0);
        }
    }
    /**
     * Builds a boxed panel with 7 px padding above the title, between the title and the items, and
     * below the items. For example, with spacing 20 for both fonts and two items, the height is
     * 14+20+7+40 = 81, panelTop is 160-40 = 120 and itemsTop is 120+7+20+7 = 154. drawPanel uses
     * these fields.
     */
    public static void layoutMenu(final int titleStringId, final int titleFontId, final short[][] items, final int centerY)
    {
        MenuScreen.titleStringId = titleStringId;
        MenuScreen.titleFontId = titleFontId;
        MenuScreen.panelHeight = 14 + Sprites.fontSpacing[MenuScreen.titleFontId] + 7 + items.length * Sprites.fontSpacing[1];
        MenuScreen.panelTop = centerY - MenuScreen.panelHeight / 2;
        MenuScreen.itemsTop = MenuScreen.panelTop + 7 + Sprites.fontSpacing[MenuScreen.titleFontId] + 7;
        WheelMenu.initList(items, 120, MenuScreen.itemsTop, Sprites.fontSpacing[1], 0, 5, 1, 0, 1);
    }
    /**
     * Returns the wheel's selected row after a confirm or change, otherwise -1. Both flags are
     * cleared here, so each event is reported once.
     */
    public static int pollSelection()
    {
        byte selection = -1;
        WheelMenu.update();
        if (WheelMenu.confirmed || WheelMenu.changed)
        {
            WheelMenu.confirmed = (WheelMenu.changed = false);
            selection = WheelMenu.selected;
        }
        return selection;
    }
    /**
     * The outline runs from x -2 to 242, wider than the 240 px clip, so its left and right sides
     * fall outside the clip. The clip is left set on return, so later drawing stays inside this
     * band until the caller resets it.
     */
    public static void drawClipFrame(final Graphics graphics, final int y, final int height)
    {
        graphics.setColor(0);
        graphics.setClip(0, y, 240, height);
        graphics.setColor(-6250336);
        graphics.drawRect(-2, y, 244, height);
    }
    /**
     * Draws the layoutMenu panel: fill, header sprite, a 3 px and a 1 px strip under it, a pulsing
     * bar behind the selected row, the title, then the items.
     */
    public static void drawPanel(final Graphics graphics)
    {
        graphics.setColor(Standings.colors[0]);
        graphics.fillRect(0, MenuScreen.panelTop, 240, MenuScreen.panelHeight);
        Sprites.drawSprite(56, 0, MenuScreen.panelTop, 0, 0);
        graphics.setColor(Standings.colors[1]);
        graphics.fillRect(0, MenuScreen.panelTop + MenuScreen.panelHeight, 240, 3);
        graphics.setColor(Standings.colors[2]);
        graphics.fillRect(0, MenuScreen.panelTop + MenuScreen.panelHeight + 3, 240, 1);
        // The highlight pulses over 50 frames. Red rises from 100 to 196 over frames 0 to 24 and
        // falls from 200 to 104 over frames 25 to 49. At frame 10, 40 % 100 is 40, giving (140,
        // 65, 25).
        if (Main.ms_iFrame % 50 < 25)
        {
            graphics.setColor(100 + Main.ms_iFrame * 4 % 100, 25 + Main.ms_iFrame * 4 % 100, 25);
        }
        else
        {
            graphics.setColor(200 - Main.ms_iFrame * 4 % 100, 125 - Main.ms_iFrame * 4 % 100, 25);
        }
        // Uses the same row pitch as layoutMenu, so the bar sits exactly behind row
        // WheelMenu.selected, counted from itemsTop.
        graphics.fillRect(0, MenuScreen.itemsTop + Sprites.fontSpacing[1] * WheelMenu.selected, 240, Sprites.fontSpacing[1]);
        Sprites.drawString(graphics, MenuScreen.titleFontId, Main.texts[MenuScreen.titleStringId], 120, MenuScreen.panelTop + Sprites.spriteDefs[56][4] / 2 - 1, 17);
        WheelMenu.paint(graphics);
    }
    public final void update()
    {
        if (MenuScreen.currentState != MenuScreen.nextState)
        {
            enterState(MenuScreen.nextState);
        }
        // While Modo.hasRequest is set, once render has flagged a repaint, Modo.delayedState is entered through
        // enterState. That restores the cursor from lastSelected or lastOption.
        if (Modo.hasRequest && MenuScreen.repaintPending)
        {
            enterState(Modo.delayedState);
        }
        stateSwitch:
        switch (MenuScreen.currentState)
        {
            case 0:
            case 1:
            {
                // The main and options menus share the wheel. A change event is handled first, and
                // the break skips confirm handling for that update.
                WheelMenu.update();
                if (WheelMenu.changed)
                {
                    if (MenuScreen.currentState == 1)
                    {
                        WheelMenu.changed = false;
                        if (GameCanvas.soundAvailable && WheelMenu.selected == 0)
                        {
                            // stopSound runs with the toggled flag. soundEnabled is then forced
                            // true so the preview can play, unless sub-choice 3 turns sound off
                            // below.
                            GameCanvas.soundEnabled = !GameCanvas.soundEnabled;
                            GameCanvas.stopSound();
                            GameCanvas.soundEnabled = true;
                            // This starts the preview delay. The block at the end of update counts
                            // down, and after 14 updates (0.7 s at the 20 FPS set in init) it
                            // reaches 1, reapplies sound and plays sample 8.
                            MenuScreen.countdown = 15;
                            // Sub-choices 0, 1 and 2 give volume 3, 2 and 1, the reverse of the 3
                            // - volumeLevel mapping used when the options list is built.
                            if (WheelMenu.itemIndex[0] == 0)
                            {
                                GameCanvas.volumeLevel = 3;
                            }
                            else if (WheelMenu.itemIndex[0] == 1)
                            {
                                GameCanvas.volumeLevel = 2;
                            }
                            else if (WheelMenu.itemIndex[0] == 2)
                            {
                                GameCanvas.volumeLevel = 1;
                            }
                            else if (WheelMenu.itemIndex[0] == 3)
                            {
                                // The assignment inside the condition stores false into soundEnabled
                                // and yields false, so volume becomes 0. Setting countdown to 0
                                // stops the preview from playing.
                                GameCanvas.volumeLevel = (GameCanvas.soundEnabled = false) ? 1 : 0;
                                MenuScreen.countdown = 0;
                            }
                        }
                        else if (WheelMenu.selected == MenuScreen.menuItemCount - 2 && GameCanvas.vibrateEnabled)
                        {
                            // vibrate is called only when turning vibration on, as feedback. The
                            // itemIndex write keeps the row's displayed sub-choice in step with
                            // the flag.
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
                    break;
                }
                if (WheelMenu.confirmed)
                {
                    switch (MenuScreen.currentState)
                    {
                        case 0:
                            // The first three rows start a game. Each records the row for cursor
                            // restore, queues state 8 and sets startState to 5, 1 or 3. Row 0 also
                            // sets isTrackLocked, and rows 1 and 2 reset Standings.selectedIndex.
                            if (WheelMenu.selected == 0)
                            {
                                MenuScreen.lastSelected = WheelMenu.selected;
                                Standings.isTrackLocked = true;
                                MenuScreen.selectedIndex = WheelMenu.selected;
                                GameCanvas.playSound(0, 1);
                                // enterState(8) passes startState to Standings, so it must hold
                                // the new state by the time state 8 is entered.
                                Modo.requestDelayedState(8);
                                MenuScreen.startState = 5;
                            }
                            else if (WheelMenu.selected == 1)
                            {
                                MenuScreen.lastSelected = WheelMenu.selected;
                                Standings.isTrackLocked = false;
                                MenuScreen.selectedIndex = WheelMenu.selected;
                                GameCanvas.playSound(0, 1);
                                Modo.requestDelayedState(8);
                                MenuScreen.startState = 1;
                                Standings.selectedIndex = 0;
                            }
                            else if (WheelMenu.selected == 2)
                            {
                                MenuScreen.lastSelected = WheelMenu.selected;
                                Standings.isTrackLocked = false;
                                MenuScreen.selectedIndex = WheelMenu.selected;
                                GameCanvas.playSound(0, 1);
                                Modo.requestDelayedState(8);
                                MenuScreen.startState = 3;
                                Standings.selectedIndex = 0;
                            }
                            else if (WheelMenu.selected == MenuScreen.menuItemCount - 3)
                            {
                                GameCanvas.playSound(0, 1);
                                MenuScreen.lastSelected = WheelMenu.selected;
                                setNextState(6);
                            }
                            else if (WheelMenu.selected == MenuScreen.menuItemCount - 2)
                            {
                                GameCanvas.playSound(0, 1);
                                MenuScreen.lastSelected = WheelMenu.selected;
                                setNextState(5);
                            }
                            else if (WheelMenu.selected == MenuScreen.menuItemCount - 1)
                            {
                                GameCanvas.playSound(0, 1);
                                MenuScreen.lastSelected = WheelMenu.selected;
                                setNextState(4);
                            }
                            // The options row is count-4, which is row 3 only when the count is 7.
                            // The guard stops row 2 from matching when the options row is absent.
                            if ((GameCanvas.soundAvailable || GameCanvas.vibrateEnabled) && WheelMenu.selected == MenuScreen.menuItemCount - 4)
                            {
                                GameCanvas.playSound(0, 1);
                                MenuScreen.lastSelected = WheelMenu.selected;
                                setNextState(1);
                            }
                            break;
                        case 1:
                            MenuScreen.lastOption = WheelMenu.selected;

                            // Only the last entry acts on select. The sound and vibration rows act
                            // through WheelMenu.changed above.
                            if (WheelMenu.selected == MenuScreen.menuItemCount - 1)
                            {
                                GameCanvas.playSound(0, 1);
                                setNextState(0);
                            }
                            break;
                        default:
                            WheelMenu.confirmed = false;
                            break;
                    }
                }
                break;
            }
            case 3:
            {
                // Reached only from quit confirmation choice 1. It runs on every update while the
                // state stays 3.
                Main.saveData(1);
                Main.quitRequested = true;
                break;
            }
            case 4:
            {
                int choice;
                // 0 returns to the main menu. 1 goes to state 3, which saves with saveData(1)
                // and sets quitRequested.
                if ((choice = pollSelection()) == 0)
                {
                    GameCanvas.playSound(0, 1);
                    setNextState(0);
                }
                else if (choice == 1)
                {
                    setNextState(3);
                }
                break;
            }
            case 7:
            {
                WheelMenu.update();
                if (WheelMenu.confirmed)
                {
                    // Rows 0 to 2 enable sound at volume 3, 2 or 1 and play sample 8. Row 3
                    // disables sound.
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
                        case 3:
                            GameCanvas.soundEnabled = false;
                            GameCanvas.volumeLevel = 0;
                            break;
                        default:
                            // Any other selection leaves the whole switch without queuing the main
                            // menu, so the prompt stays up.
                            break stateSwitch;
                    }
                    setNextState(0);
                }
                break;
            }
        }
        // This runs after the switch in every state, so a preview started in options still plays
        // if the player backs out before the count reaches 1.
        if (MenuScreen.countdown > 0)
        {
            --MenuScreen.countdown;
            if (MenuScreen.countdown == 1)
            {
                GameCanvas.stopSound();
                GameCanvas.playSound(8, 50);
            }
        }
    }
    private static void drawBackground()
    {
        Sprites.drawSprite(32, 0, 0, 0, 0);
    }
    /**
     * A sprite id of 0 leaves that side blank. Callers pass 138, 139 or 141, drawn at the
     * bottom-left (x 1) and bottom-right (x 239) of the screen.
     */
    public static void drawSoftKeys(final int left, final int right)
    {
        if (left != 0)
        {
            Sprites.drawSprite(left, 1, 319, 0, 0);
        }
        if (right != 0)
        {
            Sprites.drawSprite(right, 239, 319, 0, 0);
        }
    }
    public static void drawProgressBar(final Graphics graphics)
    {
        // progressTotal must not be 0. At 50 of 100 the width is 60, which draws blocks at x 0, 12,
        // 24, 36 and 48: five 11 px blocks with 1 px gaps. Green and blue (2x mod 255) rise with
        // x.
        final int width = Sprites.progressIndex * 120 / Sprites.progressTotal;
        // A white 123x17 frame with a black 121x15 inside. At 100 of 100 the width is 120, giving
        // ten blocks at x 0 to 108. The last block spans screen x 168 to 178, inside the black
        // area that ends at 179.
        graphics.setColor(-1);
        graphics.fillRect(58, 286, 123, 17);
        graphics.setColor(0);
        graphics.fillRect(59, 287, 121, 15);
        for (int x = 0; x < width; x += 12)
        {
            graphics.setColor(255, x * 2 % 255, x * 2 % 255);
            graphics.fillRect(60 + x, 288, 11, 13);
        }
    }
    public final void render(final Graphics graphics)
    {
        // needsRepaint is raised at the start, and repaintPending only after the state has been
        // drawn. The delayed state is therefore entered only after one full frame has been
        // rendered with the soft keys hidden.
        if (Modo.hasRequest)
        {
            needsRepaint = true;
        }
        switch (MenuScreen.currentState)
        {
            case 0:
            case 1:
            {
                drawBackground();
                Sprites.drawString(graphics, 0, Main.texts[MenuScreen.stateStringIds[MenuScreen.currentState]], 235, 57, 10);
                WheelMenu.paint(graphics);
                // In this block the state is 0 or 1. State 1 gets both soft keys, state 0 only the
                // left one. No soft keys are drawn while Modo.hasRequest is set.
                if (MenuScreen.currentState != 0 && MenuScreen.currentState != 7)
                {
                    if (!Modo.hasRequest)
                    {
                        drawSoftKeys(138, 139);
                    }
                }
                else if (!Modo.hasRequest)
                {
                    drawSoftKeys(138, 0);
                }
                if (MenuScreen.currentState == 7)
                {
                    drawPanel(graphics);
                    break;
                }
                break;
            }
            case 5:
            {
                drawBackground();
                Sprites.drawString(graphics, 0, Main.texts[MenuScreen.stateStringIds[MenuScreen.currentState]], 235, 57, 10);
                // Centres n lines of 22 px in the 263 px below y 57. The second page has n = 9:
                // (263-198)/2 = 32, so its lines run from y 89 to 265. The fifth page has n = 11,
                // so its lines start at 67.
                int top = 57 + (263 - 22 * MenuScreen.pageStringIds[MenuScreen.pageIndex].length) / 2;
                for (int i = 0; i < MenuScreen.pageStringIds[MenuScreen.pageIndex].length; ++i)
                {
                    // Ids index Main.texts from 99, so -1 and -2 read texts[98] and texts[97]. The
                    // line's style is shifted into bits 8 and up of the last argument, beside the
                    // low bits 5.
                    Sprites.drawString(graphics, 1, Main.texts[99 + MenuScreen.pageStringIds[MenuScreen.pageIndex][i]], 120, top + 22 * i, 0x5 | MenuScreen.pageStyles[MenuScreen.pageIndex][i] << 8);
                }
                // Shows the page counter, such as "1/5" for the five info pages.
                Sprites.drawString(graphics, 0, new StringBuffer().append(MenuScreen.pageIndex + 1).append("/").append(MenuScreen.pageStringIds.length).toString(), 120, 317, 9);
                if (!Modo.hasRequest)
                {
                    drawSoftKeys(141, 139);
                    break;
                }
                break;
            }
            case 6:
            {
                drawBackground();
                Sprites.drawString(graphics, 0, Main.texts[MenuScreen.stateStringIds[MenuScreen.currentState]], 235, 57, 10);
                // Each help page is a list of text ids laid out by drawWrappedText, with
                // helpPageFlags giving one flag per id. The counter below reads "n/8".
                Sprites.drawWrappedText(graphics, MenuScreen.helpPages[MenuScreen.helpPageIndex], MenuScreen.helpPageFlags[MenuScreen.helpPageIndex], 10, 50, 220, 1, 17, 4);
                Sprites.drawString(graphics, 0, new StringBuffer().append(MenuScreen.helpPageIndex + 1).append("/").append(MenuScreen.helpPages.length).toString(), 120, 317, 9);
                if (!Modo.hasRequest)
                {
                    drawSoftKeys(141, 139);
                    break;
                }
                break;
            }
            case 2:
            {
                drawProgressBar(graphics);
                break;
            }
            case 4:
            {
                drawBackground();
                drawPanel(graphics);
                if (!Modo.hasRequest)
                {
                    drawSoftKeys(138, 139);
                    break;
                }
                break;
            }
            // The panel geometry comes from the layoutMenu call made when state 7 is entered.
            case 7:
            {
                drawBackground();
                WheelMenu.paint(graphics);
                drawPanel(graphics);
                if (!Modo.hasRequest)
                {
                    drawSoftKeys(138, 0);
                    break;
                }
                break;
            }
        }
        // This flag is what lets update enter Modo.delayedState once Modo.hasRequest is set.
        if (needsRepaint)
        {
            repaintPending = true;
        }
    }
    /**
     * Maps 0 to 5 onto up, down, left, right, select (soft key 0 or fire) and back (soft key 1).
     * Any other value returns false without clearing keys.
     */
    public static boolean checkKey(final int key)
    {
        boolean pressed = false;
        switch (key)
        {
            case 0:
                pressed = GameCanvas.isGameActionDown(GameCanvas.UP, true);
                break;
            case 1:
                pressed = GameCanvas.isGameActionDown(GameCanvas.DOWN, true);
                break;
            case 2:
                pressed = GameCanvas.isGameActionDown(GameCanvas.LEFT, true);
                break;
            case 3:
                pressed = GameCanvas.isGameActionDown(GameCanvas.RIGHT, true);
                break;
            case 4:
                pressed = (GameCanvas.consumeSoftKey(0) || GameCanvas.isGameActionDown(GameCanvas.FIRE, true));
                break;
            case 5:
                pressed = GameCanvas.consumeSoftKey(1);
                break;
        }
        // A hit clears all keys, so later checkKey calls in the same pass return false. The order
        // of checks in keyPressed decides which key wins.
        if (pressed)
        {
            GameCanvas.clearKeys();
        }
        return pressed;
    }
    public final void keyPressed()
    {
        // Stays 0 unless the expected key of the hidden run is found, so a miss resets the run.
        int nextPos = 0;
        switch (MenuScreen.currentState)
        {
            case 4:
            {
                if (checkKey(5))
                {
                    GameCanvas.playSound(7, 1);
                    setNextState(0);
                    break;
                }
                return;
            }
            case 6:
            {
                // Back leaves help for the main menu. Select or right turns the page, and left
                // turns back, clamped at the first page.
                if (checkKey(5))
                {
                    setNextState(0);
                    GameCanvas.playSound(7, 1);
                }
                else if (checkKey(4) || checkKey(3))
                {
                    // Advancing past the last help page returns to the main menu.
                    if (MenuScreen.helpPageIndex + 1 == MenuScreen.helpPages.length)
                    {
                        setNextState(0);
                        return;
                    }
                    ++MenuScreen.helpPageIndex;
                }
                else if (checkKey(2))
                {
                    --MenuScreen.helpPageIndex;
                    if (MenuScreen.helpPageIndex < 0)
                    {
                        MenuScreen.helpPageIndex = 0;
                    }
                }
                break;
            }
            case 1:
            {
                if (checkKey(5))
                {
                    GameCanvas.playSound(7, 1);
                    setNextState(0);
                    break;
                }
                return;
            }
            case 5:
            {
                // The same paging as help, over the five info pages. The hidden run below is
                // checked only when none of these keys matched.
                if (checkKey(5))
                {
                    GameCanvas.playSound(7, 1);
                    setNextState(0);
                }
                else if (checkKey(4) || checkKey(3))
                {
                    if (MenuScreen.pageIndex + 1 == MenuScreen.pageStringIds.length)
                    {
                        setNextState(0);
                        return;
                    }
                    ++MenuScreen.pageIndex;
                }
                else if (checkKey(2))
                {
                    --MenuScreen.pageIndex;
                    if (MenuScreen.pageIndex < 0)
                    {
                        MenuScreen.pageIndex = 0;
                        return;
                    }
                }
                else if (!MenuScreen.patternDone)
                {
                    // Hidden key sequence entered on the info pages
                    if ((MenuScreen.keyPattern[MenuScreen.patternPos] == 0 && checkKey(0)) || (MenuScreen.keyPattern[MenuScreen.patternPos] == 1 && checkKey(1)) || (MenuScreen.keyPattern[MenuScreen.patternPos] == 2 && checkKey(0)) || (MenuScreen.keyPattern[MenuScreen.patternPos] == 3 && checkKey(1)))
                    {
                        nextPos = MenuScreen.patternPos + 1;
                    }
                    // Any call where the expected key is not found resets the run to 0, so the
                    // twelve steps must come unbroken. checkKey clears all keys on a hit, so each
                    // key is checked only for the step that expects it. Steps 0 and 2 take key 0;
                    // steps 1 and 3 take key 1.
                    MenuScreen.patternPos = nextPos;
                    if (MenuScreen.patternPos == MenuScreen.keyPattern.length)
                    {
                        // Finishing the run sets unlockedCount to 6. patternDone keeps the check
                        // off for as long as the class stays loaded.
                        Standings.unlockedCount = 6;
                        MenuScreen.patternDone = true;
                        return;
                    }
                }
                break;
            }
        }
    }
    static
    {
        introShown = false;
        // Five info pages of text ids, offset by 99 into Main.texts. pageStyles is indexed in
        // parallel and has the same row lengths: 4, 9, 5, 4 and 11.
        pageStringIds = new byte[][]
                {
                    {
                        0, 1, -1, 2
                    }, {
                        3, 4, 5, -1, 6, 7, -1, 8, 9
                    }, {
                        10, 11, -1, 12, 13
                    }, {
                        14, -2, 15, 16
                    }, {
                        17, -2, 18, 19, 20, 21, 25, 22, 23, 24,
                        25
                    }
                };
        pageStyles = new byte[][]
                {
                    {
                        0, 0, 0, 0
                    }, {
                        0, 1, 1, 1, 0, 1, 1, 0, 0
                    }, {
                        1, 0, 1, 1, 0
                    }, {
                        1, 0, 1, 0
                    }, {
                        1, 0, 1, 0, 1, 0, 0, 1, 0, 1,
                        0
                    }
                };
        // Indexed by currentState, 0 to 7. Render reads the entries for states 0, 1, 5 and 6 as
        // the screen title.
        stateStringIds = new short[]
                {
                    0, 4, 1, 4, 43, 6, 5, 17
                };
        // Indexed by state. Only states 0, 1 and 7 have lists. Each inner array is one row.
        // Options row 0 has four ids, one per volume sub-choice 0 to 3, and row 1 has two, one per
        // vibration value 0 and 1.
        menuItemTable = new short[][][]
                {
                    {
                        {
                            1
                        }, {
                            2
                        }, {
                            3
                        }, {
                            4
                        }, {
                            5
                        }, {
                            6
                        }, {
                            7
                        }
                    }, {
                        {
                            13, 14, 15, 16
                        }, {
                            8, 9
                        }, {
                            12
                        }
                    }, null, null, null, null, null, {
                        {
                            13
                        }, {
                            14
                        }, {
                            15
                        }, {
                            16
                        }
                    }, null
                };
        // Row 0 (text 40) returns to the main menu and row 1 (text 39) leads to save-and-quit.
        quitItems = new short[][]
                {
                    {
                        40
                    }, {
                        39
                    }
                };
        // Eight help pages, each a list of text ids that starts with the page's own title id. It
        // is read by render state 6 and by the page bounds in keyPressed.
        helpPages = new int[][]
                {
                    {
                        125, 98, 126
                    }, {
                        127, 98, 128
                    }, {
                        129, 98, 130
                    }, {
                        131, 98, 132
                    }, {
                        133, 98, 134
                    }, {
                        135, 98, 136
                    }, {
                        137, 98, 138, 139, 140, 141, 142, 143, 144
                    }, {
                        145, 98, 146, 147, 148, 149, 150
                    }
                };
        // Indexed in parallel with helpPages, so it must have the same shape.
        helpPageFlags = new byte[][]
                {
                    {
                        0x1, 0x0, 0x0
                    }, {
                        0x1, 0x0, 0x0
                    }, {
                        0x1, 0x0, 0x0
                    }, {
                        0x1, 0x0, 0x0
                    }, {
                        0x1, 0x0, 0x0
                    }, {
                        0x1, 0x0, 0x0
                    }, {
                        0x1, 0x0, 0x1, 0x0, 0x0, 0x0, 0x0, 0x0,
                        0x0
                    }, {
                        0x1, 0x0, 0x1, 0x0, 0x0, 0x0, 0x0, 0x0
                    }
                };
        patternDone = false;
    }
            /**
             * Holds -1 before the first update, 2 while init loads, and otherwise the state last
             * entered through enterState.
             */
            public static int currentState;
            public static int nextState;
            /**
             * Game type handed to the Standings constructor in enterState(8): 5, 1 or 3, depending
             * on the main menu row chosen.
             */
            public static int startState;
            /**
             * Together with repaintPending, this forms the handshake: render sets it while a
             * request is pending, then sets repaintPending, which lets update enter
             * Modo.delayedState.
             */
            public static boolean needsRepaint;
            public static boolean repaintPending;
    public static boolean introShown;
    /**
     * Update ticks of the pending sound preview. Values above 0 count down, and playback happens
     * when the count reaches 1.
     */
    public static int countdown;
    public static int pageIndex;
    public static final byte[][] pageStringIds;
    public static final byte[][] pageStyles;
    public static final short[] stateStringIds;
    public static final short[][][] menuItemTable;
    public static final short[][] quitItems;
    /**
     * Row count of the list enterState built last. Update's end-relative row tests for both menus
     * depend on it.
     */
    public static int menuItemCount;
    public static int helpPageIndex;
    public static final int[][] helpPages;
    public static final byte[][] helpPageFlags;
    public static int panelHeight;
    public static int titleStringId;
    public static int titleFontId;
    public static int panelTop;
    public static int itemsTop;
    public static int selectedIndex;
    /**
     * Main menu row restored as the cursor whenever state 0 is entered.
     */
    public static int lastSelected;
    /**
     * Options row saved on each options confirm and restored when options is entered again.
     */
    public static int lastOption;
            /**
             * Set at the start of init and used to hold the loading screen for at least 1500 ms.
             */
            public static long startTime;
            public static boolean soundPlayed;
            /**
             * Values 0 to 3 tie to the checks in keyPressed: 0 and 2 need key 0, and 1 and 3 need
             * key 1.
             */
            public static final int[] keyPattern = new int[]
            {
                0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3
            };

            /**
             * Number of keyPattern steps matched so far, from 0 to 12. Entering the info pages
             * resets it to 0.
             */
            public static int patternPos;
            public static boolean patternDone;
}
