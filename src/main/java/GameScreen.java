/*
 * Runs the game's front end as a state machine: update() adds frameDelta to the clocks and runs
 * the current state, which can be loading, logo splash, sound prompt, title menus, gameplay with a
 * pause menu, level results, game over, text dialogs or a scrolling info box. Nearly all fields
 * are static, so setState, openMenu, startScroll, finishLevel and startGameOver can be called
 * without the instance, and the next update acts on the new state. Text is drawn with a bitmap
 * font whose glyph table comes from anims.bin and whose strings come from strings.bin; long text
 * is wrapped into the shared lineStart/lineEnd arrays. Progress (sound flag, current level,
 * per-level stars) goes to GameCanvas save storage whenever it changes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameScreen {
    
    // Core engine references
    public static Graphics graphics;
    public static int       screenWidth;
    public static int       screenHeight;
    public static CMIDlet   midlet;
    /**
     * Set by the constructor; static helpers such as startScroll and the results screen reach
     * instance fields through it, so the constructor must run before them.
     */
    public static GameScreen instance;
    
    // Input handling
    public static int  keysHeld = 0;      // Bitmask of currently held keys
    /**
     * isJustPressed compares it with keysHeld; clearInput zeroes both together.
     */
    public static int  keysPrevious;      // Bitmask from previous frame
    
    // Timing
    public static short frameDelta;        // Milliseconds per frame
    /**
     * Only ever increased, by frameDelta at the start of each update; updateScroll measures
     * key-repeat intervals against it.
     */
    public static int   time;             // Total elapsed ms
    /**
     * Reset to 0 by setState and increased by frameDelta at the end of each update, so splash and
     * title timers count milliseconds since the state was entered.
     */
    public static int   stateTime;
    
    // State machine
    public static int state         = -1; // Current game state
    /**
     * Recorded by setState; updateChoice returns to it when a dialog is dismissed, and drawChoice
     * uses it to pick the backdrop.
     */
    public static int previousState = -1; // Return target after menus
    
    // Level data
    public static Level stage;
    
    // Rendering buffers
    public static ScrollBuffer viewport;
    /**
     * 80 slots, each a separate FrameSet created in loadResources; slots that get no copyFrom stay
     * as empty FrameSets.
     */
    public static FrameSet     sprites[];    // All animation frame sets
    
    // Direct sprite references for common use
    public static FrameSet homerSprite;      // Homer
    public static FrameSet mazeSprite;       // Homer in maze
    public static FrameSet ballSprite;       // Ball; also scroll arrows
    public static FrameSet objectSprite;     // Objects
    
    // Font rendering
    public static Sprite font;               // Bitmap font sheet
    /**
     * Indexed by character code; characters absent from the table keep index 0 and therefore draw
     * glyph 0.
     */
    public static byte   charIndex[]  = new byte[256];   // ASCII -> glyph index
    /**
     * Running sum of the preceding glyph widths, so glyph i lies at x glyphOffset[i] in the font
     * sheet.
     */
    public static short  glyphOffset[] = new short[110]; // Glyph x-offset in sheet
    public static byte   glyphWidth[]  = new byte[110];  // Glyph width in pixels
    
    // Menu data
    // Menus used when isStoreAllowed() is true (main menu without item 15)
    public static int defaultMenus[][] = {
        {6, 7, 8, 9, 10},    // Main menu
        {11},                 // Sound toggle
        {23, 7, 8, 24},      // Pause menu
        {13, 18},            // New game menu
        {14, 13, 18},        // Continue menu
        {43, 24}             // Game over menu
    };
    /**
     * Each row is the menu selected by menuIndex; its values are string ids for the labels and
     * also the action codes updateMenu switches on. loadResources may swap in defaultMenus, and
     * the in-place writes by openMenu and updateMenu then go to that array.
     */
    public static int menus[][] = {
        {6, 7, 8, 9, 15, 10}, // Main menu
        {11},
        {23, 7, 8, 24},
        {13, 18},
        {14, 13, 18},
        {43, 24}
    };
    /**
     * -1 means no menu is open; setState always resets it to -1.
     */
    public static int menuIndex;
    /**
     * Title text drawn in a bar above the open menu; null draws no bar.
     */
    public static String message;
    public static int cursor;
    
    // Game progress flags
    public static boolean gameComplete;
    public static boolean soundOn;
    
    // Level progression (-1 = none started)
    public static int levelIndex   = -1;
    /**
     * Only entries 0..levelIndex are written to and read from the save data.
     */
    public static int levelStars[]  = new int[16]; // Rating 0, 1 or 2 per level
    
    // Score tracking
    public static int percent;
    /**
     * Set by finishLevel to 0, 1 or 2; drawResults shows string 33 + stars.
     */
    public static int stars;
    
    // String table (loaded from resources)
    public static short stringOffsets[];  // String index -> byte offset
    /**
     * Zero-terminated strings; stringOffsets gives where each one starts.
     */
    public static byte  stringData[];     // Raw string data
    /**
     * drawWrapped draws this in place of each '~' character.
     */
    public String version;       // Game version from manifest
    
    // Text layout
    public static int lineStart[] = new int[256]; // Wrapped line start offsets
    /**
     * Exclusive end offsets into stringData; wrapText fills both arrays, so text wrapped later
     * overwrites earlier results.
     */
    public static int lineEnd[]   = new int[256]; // Wrapped line end offsets
    
    // Scrolling text / dialog
    public int     textId;
    /**
     * Id of the dialog's title string and also the action code updateChoice acts on when the
     * dialog is confirmed.
     */
    public int     option;
    /**
     * Index of the first wrapped line shown in the dialog or info box panel.
     */
    public int     scroll;
    /**
     * Value of time at the last scroll step, used to repeat a held key every 100 ms.
     */
    public int     lastKeyTime;
    /**
     * Both flags are set by updateScroll and read by the draw methods to show the scroll arrows.
     */
    public boolean canScrollUp;
    public boolean canScrollDown;
    public int     panelX;
    public int     panelY;
    public int     panelWidth;
    public int     panelHeight;
    
    // Dialog mode (1 = confirmation)
    public int mode;
    
    // Title image and logos
    public Sprite titleImage;
    public Sprite publisherLogo;
    public Sprite licensorLogo;
    public Sprite producerLogo;
    
    // -----------------------------------------------------------------------
    // Input helpers (static for quick access)
    // -----------------------------------------------------------------------
    
    public static final boolean isHeld(int key) {
        if ((keysHeld & key) != 0) return true;
        return false;
    }
    
    /**
     * True only on the frame where the bit turns on. Example: keysHeld 3 and keysPrevious 1 give
     * true for key 2 but false for key 1.
     */
    public static final boolean isJustPressed(int key) {
        if ((keysHeld & key) != 0 && (keysPrevious & key) == 0)
            return true;
        return false;
    }
    
    /**
     * Also zeroes GameCanvas.keyCount, so a key still down when a state or menu changes is not
     * seen as a fresh press.
     */
    public static final void clearInput() {
        GameScreen.keysPrevious = GameScreen.keysHeld = 0;
        GameCanvas.keyCount = 0;
    }
    
    // -----------------------------------------------------------------------
    // Constructor
    // -----------------------------------------------------------------------
    
    public GameScreen() {
        // State 0 makes the first update call run loadResources.
        midlet = CMIDlet.instance;
        instance = this;
        setState(0); // Start with loading state
    }
    
    /**
     * Stops music and then blocks the calling thread for 300 ms; an interrupt is swallowed.
     */
    public final void pause() {
        SoundManager.stopMusic();
        try { Thread.sleep(300L); }
        catch (Exception ex) { }
    }
    
    /**
     * Opens the pause menu only during gameplay and only when no menu is already open.
     */
    public final void returnToMenu() {
        if (state == 3 && menuIndex == -1)
            openMenu(2, 22);
    }
    
    
    /**
     * Order matters: the old state is saved before being replaced. The open menu is closed and
     * input cleared, so a caller that wants a menu in the new state must call openMenu afterwards.
     */
    public static final void setState(int newState) {
        previousState = state;
        state = newState;
        stateTime = 0;
        menuIndex = -1;
        clearInput();
    }
    
    /**
     * Clears input so the key that opened the menu does not act on it too, and puts the cursor on
     * the first item.
     */
    public static final void openMenu(int menu, int stringId) {
        clearInput();
        menuIndex = menu;
        cursor = 0;
        message = stringId == -1 ? null : getString(stringId);
        // The sound menu's single item is rewritten so that its label and its action follow the
        // current soundOn value.
        if (menu == 1) // Sound menu
            menus[menu][0] = soundOn ? 11 : 12;
    }
    
    /**
     * Each call handles one frame of menu input: bits 1 and 2 move the cursor, bit 64 goes back,
     * and bits 16 or 32 activate the selected item.
     */
    public final void updateMenu() {
        if (menuIndex == -1)
            return;
        int items[] = menus[menuIndex];
        // The cursor wraps both ways. Example: with 5 items, moving up from 0 gives 4, and moving
        // down from 4 gives 0.
        if (isJustPressed(1)) {
            if (--cursor < 0)
                cursor = items.length - 1;
        }
        if (isJustPressed(2)) {
            if (++cursor == items.length)
                cursor = 0;
        }
        // Back is handled only for menus 1 to 4; the main and game over menus ignore it. Menu 1
        // returns to the main menu on the title screen and to the pause menu in gameplay, and menu
        // 2 just closes.
        if (isJustPressed(64)) {
            switch (menuIndex) {
                case 1:
                    if (state == 2)
                        openMenu(0, -1);
                    else
                        openMenu(2, 22);
                    break;
                case 2:
                    menuIndex = -1;
                    clearInput();
                    break;
                case 3:
                case 4:
                    openMenu(0, -1);
                    break;
            }
        }
        // Selecting can run after the back key already changed menuIndex in the same frame, but
        // items still refers to the earlier menu's row.
        if (!isJustPressed(16) && !isJustPressed(32))
            return;
        switch (items[cursor]) {
            case 6:
                // levelIndex -1 means no saved game, so only the new game menu is offered;
                // otherwise the menu also lists continue.
                if (levelIndex == -1)
                    openMenu(3, 6);
                else
                    openMenu(4, 6);
                break;
            case 7:
                openMenu(1, 7);
                break;
            case 8:
                // startChoice mode 0 shows text that can only be dismissed; mode 1 (items 10, 13
                // and 24) asks for confirmation in updateChoice.
                startChoice(58, 8, 0);
                break;
            case 9:
                startChoice(59, 9, 0);
                break;
            case 10:
                startChoice(39, 10, 1);
                break;
            case 11:
                // Writing the opposite item into the row flips the label and the next action at
                // once; saveProgress then stores the new sound flag.
                items[cursor] = 12;
                SoundManager.stopMusic();
                soundOn = false;
                saveProgress();
                break;
            case 12:
                items[cursor] = 11;
                soundOn = true;
                SoundManager.playTrack(4);
                saveProgress();
                break;
            case 13:
                // Starting over with a saved game first asks for confirmation; without one the
                // first level starts directly.
                if (levelIndex != -1)
                    startChoice(41, 13, 1);
                else
                    beginFirstLevel();
                break;
            case 14:
                setState(6);
                break;
            case 15:
                startChoice(44, 15, 0);
                break;
            case 18:
                openMenu(0, -1);
                break;
            case 23:
                menuIndex = -1;
                clearInput();
                break;
            case 24:
                startChoice(40, 24, 1);
                break;
            case 43:
                // Item 43 restarts the current level: the stage is reset rather than reloaded, and
                // gameplay resumes in state 3.
                SoundManager.stopMusic();
                stage.reset();
                setState(3);
                break;
        }
    }
    
    /**
     * Fills the rectangle, then draws two borders one and two pixels outside it. When a title is
     * given it is drawn centered across the screen at y 2, not inside the panel.
     */
    public final void drawPanel(int x, int y, int w, int h, int fillColor, String titleText) {
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(0xFF, 0xE7, 0x53);
        graphics.drawRect(x - 1, y - 1, w + 1, h + 1);
        graphics.setColor(0x96, 0x8E, 0x21);
        graphics.drawRect(x - 2, y - 2, w + 3, h + 3);
        if (titleText != null)
            drawString(titleText, screenWidth >> 1, 2, 64);
    }
    
    public final void drawMenu() {
        if (menuIndex == -1)
            return;
        int[] items = menus[menuIndex];
        // Each item takes 11 pixels plus 4 of padding. Example: 5 items give 59.
        int menuHeight = 11 * items.length;
        menuHeight += 4;
        // Subtraction binds tighter than the shift, so this is (screenWidth - 114) / 2. Example:
        // width 176 gives x 31, and height 208 with menuHeight 59 gives y 24 + 62 = 86, centered
        // below a 24-pixel top band.
        int x = screenWidth - 114 >> 1;
        int y = 24 + (screenHeight - 24 - menuHeight >> 1);
        drawPanel(x, y, 114, menuHeight, 12799, null);
        y += 2;
        for (int i = 0; i < items.length; i++) {
            if (i == cursor) {
                graphics.setColor(0, 255, 49);
                graphics.fillRect(x + 1, y, 112, 11);
            }
            drawString(getString(items[i]), screenWidth >> 1, y, 64);
            y += 11;
        }
        // Anchor 256 aligns the hint to the bottom left; the sound menu shows string 19 there
        // instead of string 16.
        if (menuIndex == 1) {
            drawString(getString(19), 2, screenHeight, 256);
        } else {
            drawString(getString(16), 2, screenHeight, 256);
        }
        // The right-hand back hint (anchor 288 = bottom and right) is left out for the main and
        // game over menus, which are exactly the ones updateMenu gives no back action.
        if (menuIndex != 0 && menuIndex != 5) {
            drawString(getString(18), screenWidth - 2, screenHeight, 288);
        }
        if (message != null) {
            drawPanel(4, 2, screenWidth - 8, 11, 12799, message);
        }
    }
    
    /**
     * Returns false only when the MoreGames_Impl property is one of the three listed values. A
     * missing property makes the cast value null, the equals call throws, the catch swallows it,
     * and the result is true.
     */
    public final boolean isStoreAllowed() {
        Object attribute = null;
        try {
            MIDlet midletInstance = (MIDlet) midlet;
            attribute = midletInstance.getAppProperty("MoreGames_Impl");
            String moreGames_Impl = (String) attribute;
            if (moreGames_Impl.equals("static")
                    || moreGames_Impl.equals("wapstatic")
                    || moreGames_Impl.equals("wap")) {
                return false;
            }
        } catch (Exception ignored) { }
        return true;
    }
    
    /**
     * Runs once from state 0. It allocates the scroll buffer, picks the menu table, loads the
     * sprite sheets, frame sets, font table, logos and strings, and finally moves to the sound
     * prompt.
     */
    public final void loadResources() {
        viewport = new ScrollBuffer(screenWidth, screenHeight);
        if (isStoreAllowed()) {
            menus = defaultMenus;
        }
        
        // Load sprite sheets from resources
        Sprite homerSheet  = GameCanvas.loadSprite("homer");
        Sprite mazeSheet   = GameCanvas.loadSprite("homerMaze");
        Sprite robotSheet  = GameCanvas.loadSprite("robot");
        Sprite objSheet    = GameCanvas.loadSprite("objects");
        Sprite ballSheet   = GameCanvas.loadSprite("ball");
        Sprite npcSheet    = GameCanvas.loadSprite("npc");
        Sprite genSheet    = GameCanvas.loadSprite("generator");
        Sprite bombSheet   = GameCanvas.loadSprite("bomb");
        font = GameCanvas.loadSprite("font");
        
        // Create frame sets
        sprites = new FrameSet[80];
        for (int i = 0; i < 80; i++)
            sprites[i] = new FrameSet();
        
        // Load animation definitions
        GameCanvas.openResource("anims.bin");
        
        // These loads run while anims.bin is open, and loadCharWidths reads the font table from
        // that same resource with GameCanvas.readByte, starting wherever these loads leave it.
        // Changing their order changes what each one reads.
        homerSprite = new FrameSet();
        homerSprite.load(homerSheet);
        
        mazeSprite = new FrameSet();
        mazeSprite.load(mazeSheet);
        
        ballSprite = new FrameSet();
        ballSprite.load(ballSheet);
        
        FrameSet robotSprite = new FrameSet();
        robotSprite.load(robotSheet);
        
        objectSprite = new FrameSet();
        objectSprite.load(objSheet);
        
        FrameSet npcSprite = new FrameSet();
        npcSprite.load(npcSheet);
        
        FrameSet genSprite = new FrameSet();
        genSprite.load(genSheet);
        
        FrameSet bombSprite = new FrameSet();
        bombSprite.load(bombSheet);
        
        // Must come before closeResource, since it reads from the open anims.bin.
        loadCharWidths();
        GameCanvas.closeResource();
        
        // Assign sprite indices
        sprites[0].copyFrom(homerSprite);
        // Several slots copy the same loaded FrameSet; bounds are then set per slot below, so
        // slots sharing a source can still have different bounds.
        sprites[29].copyFrom(ballSprite);
        sprites[18].copyFrom(ballSprite);
        sprites[20].copyFrom(ballSprite);
        sprites[2].copyFrom(robotSprite);
        sprites[25].copyFrom(robotSprite);
        sprites[30].copyFrom(robotSprite);
        sprites[23].copyFrom(objectSprite);
        sprites[21].copyFrom(objectSprite);
        sprites[24].copyFrom(objectSprite);
        sprites[33].copyFrom(objectSprite);
        sprites[32].copyFrom(objectSprite);
        sprites[26].copyFrom(objectSprite);
        sprites[19].copyFrom(objectSprite);
        sprites[22].copyFrom(objectSprite);
        sprites[27].copyFrom(objectSprite);
        sprites[31].copyFrom(objectSprite);
        sprites[50].copyFrom(objectSprite);
        sprites[1].copyFrom(npcSprite);
        sprites[12].copyFrom(npcSprite);
        sprites[6].copyFrom(npcSprite);
        sprites[14].copyFrom(objectSprite);
        sprites[15].copyFrom(objectSprite);
        sprites[16].copyFrom(objectSprite);
        sprites[17].copyFrom(objectSprite);
        sprites[7].copyFrom(genSprite);
        sprites[35].copyFrom(objectSprite);
        sprites[34].copyFrom(objectSprite);
        sprites[59].copyFrom(objectSprite);
        sprites[79].copyFrom(ballSprite);
        sprites[58].copyFrom(ballSprite);
        sprites[53].copyFrom(bombSprite);
        
        // Set bounds
        sprites[18].setCentered(12);
        sprites[20].setCentered(12);
        sprites[2].setCentered(6);
        sprites[25].setCentered(6);
        sprites[30].setCentered(6);
        sprites[23].setCentered(18);
        sprites[21].setBounds(-16, -8, 16, 1);
        sprites[22].setCentered(8);
        sprites[31].setCentered(25);
        sprites[34].setCentered(20);
        sprites[33].setCentered(12);
        sprites[32].setCentered(12);
        sprites[26].setCentered(12);
        sprites[19].setCentered(12);
        sprites[50].setCentered(12);
        sprites[35].setCentered(6);
        sprites[12].setCentered(4);
        sprites[6].setBounds(0, -4, 12, 4);
        sprites[58].setBounds(-8, 8, 8, 16);
        
        // Load title image and logos
        titleImage    = GameCanvas.loadSprite("title");
        publisherLogo = GameCanvas.loadSprite("ealogo");
        licensorLogo  = GameCanvas.loadSprite("foxlogo");
        producerLogo  = GameCanvas.loadSprite("gracielogo");
        
        // Strings must be loaded before anything calls getString, which includes the sound prompt
        // entered next.
        loadStrings();
        // Called inside update, so after this returns, update's closing step still adds frameDelta
        // to the new state's stateTime.
        setState(10);    // Sound prompt
        // Loads the saved sound flag and level; the sound prompt then overwrites soundOn with the
        // player's choice and saves again.
        loadProgress();  // Load saved progress
        SoundManager.startWorker();
    }
    
    /**
     * Drops the old Level and calls System.gc before building the new one, so the old level's
     * memory can be reclaimed before the next one is allocated.
     */
    public final void startLevel() {
        SoundManager.stopMusic();
        stage = null;
        System.gc();
        stage = new Level();
        
        // Load level-specific data
        switch (levelIndex) {
            // levelIndex picks the level name, a number from 0 to 4 passed as the first argument,
            // and the list of resource names. An index outside 0..15 loads nothing but still
            // enters gameplay.
            case 0:
                stage.load(0, "ExplosionMinemaze1", new String[] {
                    "aminefield", "atubes", "acommon"
                });
                break;
            case 1:
                stage.load(0, "ExplosionBowling2", new String[] {
                    "aminefield", "atubes", "acommon"
                });
                break;
            case 2:
                stage.load(1, "ExplosionSlingshot1", new String[] {
                    "aminefield", "atubes", "acommon"
                });
                break;
            case 3:
                stage.load(0, "ExplosionMinemaze2", new String[] {
                    "aminefield", "atubes", "acommon"
                });
                break;
            case 4:
                stage.load(0, "SurgeryBowling", new String[] {
                    "asurgery", "acommon"
                });
                break;
            case 5:
                stage.load(1, "SurgerySlingshot", new String[] {
                    "asurgery", "acommon"
                });
                break;
            case 6:
                stage.load(0, "SurgeryMinefield", new String[] {
                    "asurgery", "acommon"
                });
                break;
            case 7:
                stage.load(3, "SurgeryGenerator", new String[] {
                    "asurgery", "acommon"
                });
                break;
            case 8:
                stage.load(0, "SurgeryBowling2", new String[] {
                    "asurgery", "acommon"
                });
                break;
            case 9:
                stage.load(0, "TortureMinemaze1", new String[] {
                    "atortureland", "atubes", "acommon"
                });
                break;
            case 10:
                stage.load(0, "TortureBowling", new String[] {
                    "atortureland", "atubes", "acommon"
                });
                break;
            case 11:
                stage.load(1, "TortureSlingshot", new String[] {
                    "atortureland", "atubes", "acommon"
                });
                break;
            case 12:
                stage.load(2, "TortureVacuum", new String[] {
                    "atortureland", "atubes", "acommon"
                });
                break;
            case 13:
                stage.load(1, "TortureSlingshot2", new String[] {
                    "atortureland", "atubes", "acommon"
                });
                break;
            case 14:
                stage.load(0, "TortureMinemaze2", new String[] {
                    "atortureland", "atubes", "acommon"
                });
                break;
            case 15:
                stage.load(4, "TortureVacuum2", new String[] {
                    "atortureland", "atubes", "acommon"
                });
                break;
        }
        // Also clears input, so keys held during loading are not seen as new presses in gameplay.
        setState(3);
    }
    
    /**
     * Each call is one frame: it draws the current state's screen and handles its input. States
     * changed during the call take effect on the next call.
     */
    public final void update() {
        time += frameDelta;
        switch (state) {
            case 0: // Loading - init renderer and resources
                loadResources();
                break;
                
            case 1: // Splash screen (logos)
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                
                // stateTime adds frameDelta on each frame, so these thresholds are milliseconds:
                // each logo shows for 3 seconds.
                if (stateTime >= 9000) {
                    // Transition to title after splash
                    setState(2);
                    SoundManager.playTrack(0);
                } else if (stateTime >= 6000) {
                    producerLogo.draw(screenWidth >> 1, screenHeight >> 1, 576);
                } else if (stateTime >= 3000) {
                    // Logo text uses 9-pixel lines; the value goes back to 11 right after, since
                    // every other screen relies on 11.
                    Stage.lineHeight = 9;
                    drawWrapped(46, 0, 0, 62, screenWidth, screenHeight - 62, 64);
                    licensorLogo.draw(screenWidth >> 1, 0, 64);
                    Stage.lineHeight = 11;
                } else {
                    Stage.lineHeight = 9;
                    drawWrapped(45, 0, 0, 72, screenWidth, screenHeight - 72, 64);
                    publisherLogo.draw(screenWidth >> 1, 4, 64);
                    Stage.lineHeight = 11;
                }
                break;
                
            case 2: // Title screen with menus
                // The title menu opens by itself after 2000 ms, or sooner as soon as any key is
                // held.
                titleImage.draw(0, 0, 0);
                if (menuIndex == -1
                        && (stateTime >= 2000 || keysHeld != 0)) {
                    openMenu(0, -1);
                }
                updateMenu();
                drawMenu();
                break;
                
            case 3: // Gameplay
                // While a menu is open the stage is neither updated nor drawn, so gameplay is
                // frozen behind the pause menu.
                if (menuIndex != -1) {
                    // Paused - draw menu
                    graphics.setColor(63, 115, 167);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    updateMenu();
                    drawMenu();
                } else if (isJustPressed(64)) {
                    openMenu(2, 22);  // Open pause menu
                } else {
                    stage.update(frameDelta);
                    stage.draw();
                    drawString(getString(21), screenWidth - 2, screenHeight - 2, 288);
                }
                break;
                
            case 4: // Game over menu
                graphics.setColor(63, 115, 167);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                updateMenu();
                drawMenu();
                break;
                
            case 5: // Level complete results
                // Uses isHeld rather than isJustPressed, but finishLevel's setState already
                // cleared input, so only a key held after the results appear continues.
                if (isHeld(16) || isHeld(32)) {
                    // Continue pressed
                    if (gameComplete) {
                        SoundManager.playTrack(2);
                        // After the last level, dialog 47 shows the ending text with the rating
                        // summary that drawChoice adds for that option.
                        instance.startChoice(48, 47, 0);
                    } else {
                        SoundManager.stopMusic();
                        setState(6);
                    }
                } else {
                    drawResults();
                }
                break;
                
            case 6: // Message shown before the level loads
                // The message is drawn for one frame only; state 7 then calls startLevel on the
                // next update, which blocks while the level loads.
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                drawString(getString(20), screenWidth >> 1,
                        (screenHeight >> 1) - 10, 64);
                setState(7);
                break;
                
            case 7: // Load level
                startLevel();
                break;
                
            case 8: // Dialog / choice menu
                updateChoice();
                drawChoice();
                break;
                
            case 9: // Scrolling info box
                updateInfoBox();
                drawInfoBox();
                break;
                
            case 10: // Sound on/off prompt
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                drawString(getString(36), screenWidth >> 1, screenHeight >> 1, 64);
                drawString(getString(25), 2, screenHeight, 256);
                drawString(getString(26), screenWidth - 2, screenHeight, 288);
                
                // Either key ends the prompt: bit 32 turns sound on and bit 64 turns it off, and
                // the choice is saved before the splash starts.
                if (isHeld(32) || isHeld(64)) {
                    soundOn = isHeld(32);
                    saveProgress();
                    setState(1);
                }
                break;
        }
        // Added after the state ran, so a state entered during this call starts its first own
        // frame with stateTime equal to frameDelta, not 0.
        stateTime += frameDelta;
    }
    
    /**
     * Reads a row of characters ended by byte 13, giving each non-space character the next glyph
     * index, then one line of width data per glyph. Example: widths '3' and '5' give offsets 0 and
     * 3.
     */
    public final void loadCharWidths() {
        int glyphCount = 0;
        int index;
        // Spaces get no glyph; stringWidth and the draw code give them a fixed 6 pixels.
        while ((index = GameCanvas.readByte() & 0xFF) != 13) {
            if (index != 32)  // Skip spaces
                charIndex[index] = (byte) glyphCount++;
        }
        GameCanvas.readByte(); // Skip newline
        short xOffset = 0;
        for (int i = 0; i < glyphCount; i++) {
            // Each width is one ASCII digit, so a glyph can be at most 9 pixels wide. Example:
            // byte 53 ('5') gives 5.
            glyphWidth[i] = (byte) (GameCanvas.readByte() - 48); // Width as a digit
            glyphOffset[i] = xOffset;
            xOffset += glyphWidth[i];
            GameCanvas.readByte(); // Skip newline
        }
    }
    
    /**
     * Sums glyph widths, with 6 for a space. Example: two 4-pixel glyphs with a space between them
     * measure 14.
     */
    public static final int stringWidth(String str) {
        int width = 0;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == ' ')
                width += 6;
            else
                width += glyphWidth[charIndex[c]];
        }
        return width;
    }
    
    /**
     * Anchor bits move the start point: 0x40 centers, 0x20 right-aligns and 0x100 lifts the text
     * 10 pixels from the given bottom. Example: width 40 with HCENTER at x 88 starts drawing at
     * 68.
     */
    public static final void drawString(String str, int x, int y, int anchor) {
        if (anchor != 0) {
            int width = stringWidth(str);
            if ((anchor & 0x40) != 0)  // HCENTER
                x -= width >> 1;
            else if ((anchor & 0x20) != 0)  // RIGHT
                x -= width - 1;
            if ((anchor & 0x100) != 0)  // BOTTOM
                y -= 10;
        }
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == ' ') {
                x += 6;
            } else {
                int idx = charIndex[c];
                font.drawRegion(glyphOffset[idx], 0, glyphWidth[idx],
                        font.height, 0, x, y);
                x += glyphWidth[idx];
            }
        }
    }
    
    /**
     * strings.bin holds a short count, that many short offsets, a short data length, and then the
     * string bytes.
     */
    public final void loadStrings() {
        GameCanvas.openResource("strings.bin");
        short count = GameCanvas.readShort();
        stringOffsets = new short[count];
        for (short i = 0; i < stringOffsets.length; i++)
            stringOffsets[i] = GameCanvas.readShort();
        short length = GameCanvas.readShort();
        stringData = new byte[length];
        GameCanvas.readBytes(stringData, 0, length);
        GameCanvas.closeResource();
        
        // A missing MIDlet-Version property falls back to "0.0", so '~' always has text to draw.
        version = midlet.getAppProperty("MIDlet-Version");
        if (version == null)
            version = "0.0";
    }
    
    /**
     * Copies bytes from the string's offset up to the zero terminator, mapping each byte 0..255
     * straight to a char of that value.
     */
    public static final String getString(int id) {
        int offset = stringOffsets[id];
        String result = new String();
        int c;
        while ((c = stringData[offset++] & 0xFF) != 0) {
            result += (char) c;
        }
        return result;
    }
    
    /**
     * Splits string id into lines no wider than maxWidth, storing start and end offsets in
     * lineStart/lineEnd and returning the line count; drawWrapped and updateScroll call it again
     * each frame.
     */
    public final int wrapText(int id, int maxWidth, int maxHeight) {
        int lineCount = 0;
        byte[] strings = stringData;
        int i = stringOffsets[id];
        
        int currentLine;
        while (true) {
            // Skip leading spaces
            while (strings[i] != 0 && strings[i] == 32)
                i++;
            if (strings[i] == 0)
                break;  // End of string
                
            currentLine = i;
            int lineWidth = 0;
            int skip = 0;      // Extra chars to skip after break
            int lastSpace = -1; // Position for word-break fallback
            
            while (true) {
                int c;
                if ((c = strings[i] & 0xFF) == 0)
                    break;  // End of string
                    
                // CR is taken to be followed by LF, so the skip steps over both; a lone LF skips
                // one byte.
                if (c == 13) { skip = 2; break; }  // CR break
                if (c == 10) { skip = 1; break; }  // LF break
                if (c == 32) lastSpace = i;        // Save space position
                if (c == 47) lastSpace = i;        // Save slash position
                
                // Example with maxWidth 20 and 5-pixel glyphs on "AB CD": A 5, B 10, space 16 sets
                // lastSpace, C 21 overflows, so the line ends before the space and the next line
                // starts at C.
                lineWidth += (c == ' ') ? 6 : glyphWidth[charIndex[c]];
                
                if (lineWidth > maxWidth) {
                    // Going back to the break point puts the space or slash at the start of the
                    // next line. A leading space is then trimmed by the skip loop, but a slash
                    // stays at the start of the next line; a slash that starts the line is no
                    // break point, or the line would stay empty.
                    if (lastSpace > currentLine) i = lastSpace;
                    break;  // Line too wide - break at last space
                }
                i++;
            }
            
            // When a width overflow ends the line, lineEnd excludes the character that overflowed,
            // and the next line starts with it.
            lineStart[lineCount] = currentLine;
            lineEnd[lineCount] = i;
            lineCount++;
            
            i += skip;
            // Stops once the skip has moved past the end of stringData.
            if (i >= strings.length) break;  // Past end of data
        }
        
        return lineCount;
    }
    
    /**
     * Draws lines linesToSkip onward of string id in a box: as many as fit in maxHeight at
     * Stage.lineHeight, aligned by the same anchor bits as drawString plus 0x200 for vertical
     * centering.
     */
    public final void drawWrapped(int id, int linesToSkip, int left, int top,
            int width, int maxHeight, int anchor) {
        int h = 0;
        int totalLines = wrapText(id, width, maxHeight);
        
        // Number of lines that fit, limited to the lines left after skipping
        int visibleLines = maxHeight / Stage.lineHeight;
        // Example: maxHeight 36 and line height 11 fit 3 lines; with 5 lines in total and 3
        // skipped, only 2 remain, so 2 are drawn.
        int lineCount = linesToSkip + visibleLines <= totalLines
                ? visibleLines : totalLines - linesToSkip;
        
        // Calculate vertical offset based on anchor
        if ((anchor & 0x200) != 0)  // VCENTER
            top += maxHeight - lineCount * Stage.lineHeight >> 1;
        else if ((anchor & 0x100) != 0)  // BOTTOM
            top += maxHeight - lineCount * Stage.lineHeight;
        
        int lineY = top;
        for (int line = linesToSkip; line < linesToSkip + lineCount; line++) {
            int start = lineStart[line];
            int end = lineEnd[line];
            
            // Calculate line width for centering
            int lineWidth = 0;
            // The line's pixel width is measured first so that centered or right-aligned lines can
            // be moved before drawing.
            for (int i = start; i < end; i++) {
                int c = stringData[i] & 0xFF;
                lineWidth += (c == ' ') ? 6 : glyphWidth[charIndex[c]];
            }
            
            // Calculate horizontal offset based on anchor
            int x = left;
            if ((anchor & 0x40) != 0)  // HCENTER
                x += width - lineWidth >> 1;
            else if ((anchor & 0x20) != 0)  // RIGHT
                x += width - lineWidth;
            
            // Draw line characters
            for (int i = start; i < end; i++) {
                int c = stringData[i] & 0xFF;
                if (c == 32) {
                    x += 6;  // Space
                } else if (c == 126) {
                    // Version string placeholder (~)
                    for (int v = 0; v < version.length(); v++) {
                        // Each character of version is looked up in the font like ordinary text
                        // and drawn where the '~' stood.
                        int vIdx = charIndex[version.charAt(v)];
                        font.drawRegion(glyphOffset[vIdx], 0,
                                glyphWidth[vIdx], font.height, 0, x, lineY);
                        x += glyphWidth[vIdx];
                    }
                } else {
                    int idx = charIndex[c];
                    font.drawRegion(glyphOffset[idx], 0, glyphWidth[idx],
                            font.height, 0, x, lineY);
                    x += glyphWidth[idx];
                }
            }
            
            lineY += Stage.lineHeight;
        }
    }
    
    /**
     * Sets up a short panel along the bottom of the screen and enters state 9, where updateInfoBox
     * and drawInfoBox run it.
     */
    public static final void startScroll(int textId) {
        instance.textId = textId;
        instance.scroll = 0;
        instance.panelX = 3;
        instance.panelHeight = 36;
        // The panel sits 12 pixels for the bottom hint band plus 5 for the arrows above the screen
        // bottom. Example: height 208 gives panelY 155.
        instance.panelY = screenHeight - 12 - (instance.panelHeight + 5);
        instance.panelWidth = screenWidth - 6;
        setState(9);
    }
    
    /**
     * Rewraps the text to find how far it can scroll, then moves one line per press, repeating
     * every 100 ms while the key stays down.
     */
    public final void updateScroll() {
        int totalLines = wrapText(textId, panelWidth, panelHeight);
        int visibleLines = panelHeight / Stage.lineHeight;
        canScrollUp = false;
        canScrollDown = false;
        if (scroll >= 1)
            canScrollUp = true;
        if (scroll + visibleLines < totalLines)
            canScrollDown = true;
        // Down moves only while more lines remain below; up stops at 0. Either key resets the
        // repeat timer.
        if (isJustPressed(2) || (isHeld(2) && time - lastKeyTime >= 100)) {
            if (canScrollDown)
                scroll++;
            lastKeyTime = time;
        }
        if (isJustPressed(1) || (isHeld(1) && time - lastKeyTime >= 100)) {
            if (--scroll < 0)
                scroll = 0;
            lastKeyTime = time;
        }
    }
    
    /**
     * Fills most of the screen below the title bar and enters state 8. The previous state is kept
     * so the dialog can return to it.
     */
    public final void startChoice(int text, int item, int dialogMode) {
        textId = text;
        option = item;
        panelX = 6;
        panelY = 18;
        panelWidth = screenWidth - panelX * 2;
        // Leaves 12 pixels for the hint band and 5 for the arrows. Example: height 208 gives 208 -
        // 12 - 23 = 173.
        panelHeight = screenHeight - 12 - (panelY + 5);
        mode = dialogMode;
        scroll = 0;
        setState(8);
    }
    
    /**
     * In confirmation mode, bit 32 runs the chosen action and bit 64 cancels. Other dialogs are
     * closed by bit 64, or by bit 32 for dialog 47; while the dialog stays open, its text scrolls.
     */
    public final void updateChoice() {
        boolean confirm = false;
        if (mode == 1) {
            if (isJustPressed(32)) {
                switch (option) {
                    case 13:
                        beginFirstLevel();
                        return;
                    case 10:
                        // Sets state directly to 127, which no case in update handles, after
                        // stopping the music.
                        state = 127;
                        SoundManager.stopMusic();
                        return;
                        
                    case 24: // Title Screen
                        setState(2);
                        openMenu(0, -1);
                        SoundManager.playTrack(0);
                        return;
                }
            }
            if (isJustPressed(64))
                confirm = true;
        }
        boolean cancel = false;
        // The ending dialog is closed with bit 32 and always goes back to the title menu, since it
        // is not entered from a menu.
        if (option == 47)
            cancel = isJustPressed(32);
        else
            cancel = isJustPressed(64);
        
        if (confirm || cancel) {
            if (option == 47) {
                setState(2);
                openMenu(0, -1);
            } else {
                // setState records 8 as the new previousState. The menu that belonged to the
                // returned state is reopened, because setState closed it.
                setState(previousState);
                if (state == 2)
                    openMenu(0, -1);
                if (state == 4)
                    openMenu(5, 42);
                if (state == 3)
                    openMenu(2, 22);
            }
        } else {
            updateScroll();
        }
    }
    
    /**
     * Draws only in state 8. The backdrop depends on the dialog: info dialogs show the screen they
     * came from, and confirmations cover the whole screen.
     */
    public final void drawChoice() {
        if (state != 8)
            return;
            
        // Mode 0 panels use this fill; confirmation panels switch to 12799 below.
        int panelFillColor = 3771573;
        
        // Draw background based on context
        if (option == 8 || option == 9 || option == 15 || option == 47) {
            // previousState still names the state before the dialog opened, since startChoice's
            // setState recorded it.
            if (previousState == 2) {
                titleImage.draw(0, 0, 0);
            } else {
                graphics.setColor(63, 115, 167);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
        }
        
        // Confirmation shows both key hints, strings 25 and 26, like the sound prompt.
        if (mode == 1) {
            graphics.setColor(63, 115, 167);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawString(getString(25), 2, screenHeight, 256);
            drawString(getString(26), screenWidth - 2, screenHeight, 288);
            panelFillColor = 12799;
        } else if (option == 47) {
            drawString(getString(16), 2, screenHeight, 256);
        } else {
            drawString(getString(18), screenWidth - 2, screenHeight, 288);
        }
        
        drawPanel(4, 2, screenWidth - 8, 11, 12799, getString(option));
        // The panel reaches 5 pixels below panelHeight so the scroll arrows drawn at panelY +
        // panelHeight + 3 land inside it.
        drawPanel(panelX - 1, panelY, panelWidth + 1,
                panelHeight + 5 + 1, panelFillColor, null);
        drawWrapped(textId, scroll, panelX, panelY, panelWidth,
                panelHeight, 576);
        
        // Draw level rating summary
        if (option == 47) {
            int lowCount = 0;
            int midCount = 0;
            int highCount = 0;
            // Counts levels by rating; a level never finished also keeps 0 and is counted as low.
            for (int i = 0; i < 16; i++) {
                lowCount += levelStars[i] == 0 ? 1 : 0;
                midCount += levelStars[i] == 1 ? 1 : 0;
                highCount += levelStars[i] == 2 ? 1 : 0;
            }
            int statsY = 72;
            drawString(getString(49), 23, statsY, 0);
            statsY += Stage.lineHeight;
            if (lowCount != 0) {
                drawString("" + lowCount + getString(50), 33, statsY, 0);
                statsY += Stage.lineHeight;
            }
            if (midCount != 0) {
                drawString("" + midCount + getString(51), 33, statsY, 0);
                statsY += Stage.lineHeight;
            }
            if (highCount != 0)
                drawString("" + highCount + getString(52), 33, statsY, 0);
        }
        
        // Draw scroll indicators
        if (canScrollDown)
            ballSprite.draw(39, panelX + (panelWidth >> 1) - 5,
                    panelY + panelHeight + 3);
        // Frames 39 (down) and 29 (up) of ballSprite sit 5 pixels either side of the panel's
        // center.
        if (canScrollUp)
            ballSprite.draw(29, panelX + (panelWidth >> 1) + 5,
                    panelY + panelHeight + 3);
    }
    
    /**
     * Scores the level that just ended, stores its star rating, moves to the next level (or marks
     * the game complete after the last), saves, and shows the results in state 5.
     */
    public static final void finishLevel() {
        gameComplete = false;
        percent = 0;
        
        // Calculate percentage based on level type
        if (stage.kind == 0 || stage.kind == 3) {
            // Time-based kinds compare the par in seconds with playTime in milliseconds. Example:
            // par 60 and playTime 40000 give 6000000 / 40000 = 150, worth 2 stars. A zero time or
            // shot count leaves percent at 0.
            if (stage.playTime != 0)
                percent = 100 * stage.par * 1000 / stage.playTime;
        } else if (stage.shots != 0) {
            // Other kinds compare the par with the shots taken. Example: par 9 with 12 shots gives 75,
            // which earns no stars.
            percent = 100 * stage.par / stage.shots;
        }
        
        // Determine rating
        stars = 0;
        // 150 or more earns 2 stars, 100 to 149 earns 1, and less earns 0.
        if (percent >= 150) stars = 2;
        else if (percent >= 100) stars = 1;
        
        // Stored before levelIndex advances, so the rating goes to the level just played.
        levelStars[levelIndex] = stars;
        
        // After level 15, levelIndex becomes -1, so the save holds no continue point and the main
        // menu offers a new game only.
        if (++levelIndex >= 16) {
            levelIndex = -1;  // All levels complete
            gameComplete = true;
        }
        
        SoundManager.playTrack(1);
        saveProgress();
        setState(5);
    }
    
    /**
     * Redraws the whole results screen every frame and overwrites the panel fields, using a panel
     * without the 5-pixel arrow margin.
     */
    public final void drawResults() {
        // Background - use dialog background color
        graphics.setColor(63, 115, 167);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        
        // Draw title bar
        panelX = 6;
        panelY = 18;
        panelWidth = screenWidth - panelX * 2;
        panelHeight = screenHeight - 12 - panelY;
        drawPanel(4, 2, screenWidth - 8, 11, 12799, getString(27));
        drawPanel(panelX, panelY, panelWidth, panelHeight, 5478310, null);
        
        int baseY = 30;
        
        // Draw level type specific stats
        switch (stage.kind) {
            case 0:
            case 3:
                drawString(getString(28), 8, baseY, 0);
                // Example: playTime 83000 gives 83 s, shown as 01:23.
                int totalSeconds = stage.playTime / 1000;
                int minutes = totalSeconds / 60;
                String minStr = (minutes < 10 ? "0" : "") + minutes;
                int seconds = totalSeconds % 60;
                String secStr = (seconds < 10 ? "0" : "") + seconds;
                drawString("" + minStr + ":" + secStr,
                        screenWidth - 8, baseY, 32);
                break;
                
            case 1:
            case 2:
                drawWrapped(29, 0, 8, baseY, panelWidth - 25,
                        2 * Stage.lineHeight, 0);
                // When the label wraps to two lines, the value is drawn on the second line, level
                // with its end.
                if (wrapText(29, panelWidth - 25, 2 * Stage.lineHeight) == 2)
                    baseY += Stage.lineHeight;
                drawString("" + stage.shots, screenWidth - 8, baseY, 32);
                break;
                
            case 4:
                drawWrapped(30, 0, 8, baseY, panelWidth - 25,
                        2 * Stage.lineHeight, 0);
                if (wrapText(30, panelWidth - 25, 2 * Stage.lineHeight) == 2)
                    baseY += Stage.lineHeight;
                drawString("" + stage.shots, screenWidth - 8, baseY, 32);
                break;
        }
        // Moves down one line from whichever line the first value ended on.
        baseY += Stage.lineHeight;
        
        // Score
        drawString(getString(31), 8, baseY, 0);
        if (stage.kind != 0 && stage.kind != 3) {
            drawString("" + stage.par, screenWidth - 8, baseY, 32);
        } else {
            // For time-based kinds the par is shown as seconds in mm:ss form, while the time
            // line above divides playTime by 1000 first.
            int time = stage.par;
            int mins = time / 60;
            String minutes = "" + ((mins < 10) ? "0" : "") + mins;
            int secs = time % 60;
            String seconds = "" + ((secs < 10) ? "0" : "") + secs;
            drawString("" + minutes + ":" + seconds, screenWidth - 8, baseY, 32);
        }
        baseY += 2 * Stage.lineHeight;
        
        // Success percentage
        drawString(getString(32), 8, baseY, 0);
        drawString("" + percent, screenWidth - 8, baseY, 32);
        // The rating text starts 3 pixels higher than a full two-line gap.
        baseY += 2 * Stage.lineHeight - 3;
        
        // Rating text (strings 33 to 35)
        drawWrapped(33 + stars, 0, 8, baseY, screenWidth - 16,
                2 * Stage.lineHeight, 64);
        
        // Shows the left-key hint; update's state 5 continues on bit 16 or 32.
        drawString(getString(16), 2, screenHeight, 256);
    }
    
    /**
     * Menu 5 opens after setState, because setState closes any menu.
     */
    public static final void startGameOver() {
        SoundManager.playTrack(3);
        setState(4);
        openMenu(5, 42);
    }
    
    /**
     * Saves game progress to a 19-byte structure:
     * - soundState (1 byte)
     * - levelIndex (1 byte)
     * - levelStars[0..levelIndex] (1 byte each)
     */
    public static final void saveProgress() {
        // 19 bytes: the sound flag, levelIndex, and room for 16 ratings plus one spare byte.
        byte[] data = new byte[2 + 16 + 1];
        data[0] = soundOn ? (byte) 1 : (byte) 0;
        // levelIndex -1 is stored as a byte and reads back as -1, so both the save and the load
        // loop write no ratings.
        data[1] = (byte) levelIndex;
        for (int i = 0; i <= levelIndex; i++) {
            data[2 + i] = (byte) levelStars[i];
        }
        GameCanvas.writeSaveData(data);
    }
    
    /**
     * Loads game progress from storage.
     */
    public static final void loadProgress() {
        // With no save yet, defaults to sound on and no level started, and writes them at once so
        // the next load finds data.
        if (!GameCanvas.hasSaveData()) {
            soundOn = true;
            levelIndex = -1;
            saveProgress();
            return;
        }
        byte[] data = GameCanvas.loadSaveData();
        soundOn = data[0] == 1;
        // The signed byte gives back -1 or 0..15, matching what saveProgress wrote.
        levelIndex = data[1];
        for (int i = 0; i <= levelIndex; i++) {
            levelStars[i] = data[2 + i];
        }
    }
    
    /**
     * Saving at once makes a later continue start from level 0; ratings from an earlier run stay
     * in memory until those levels are finished again.
     */
    public final void beginFirstLevel() {
        levelIndex = 0;
        saveProgress();
        setState(6);  // Ready
    }
    
    /**
     * Bit 16 scrolls down one line, or returns to gameplay once the end is shown; holding bit 64
     * leaves at once.
     */
    public final void updateInfoBox() {
        if (isJustPressed(16)) {
            if (canScrollDown)
                scroll++;
            else {
                setState(3);
                return;
            }
        }
        if (isHeld(64)) {
            setState(3);
            return;
        }
        updateScroll();
    }
    
    /**
     * Redraws the frozen stage behind the panel, then the text, the arrows and a hint band along
     * the bottom 12 pixels.
     */
    public final void drawInfoBox() {
        stage.draw();
        drawPanel(panelX - 1, panelY, panelWidth + 1, panelHeight + 3, 12799, null);
        drawWrapped(textId, scroll, panelX, panelY, panelWidth, panelHeight, 0);
        if (canScrollDown)
            ballSprite.draw(39, panelX + (panelWidth >> 1) - 5, panelY + panelHeight + 3);
        if (canScrollUp)
            ballSprite.draw(29, panelX + (panelWidth >> 1) + 5, panelY + panelHeight + 3);
        graphics.setColor(95, 116, 155);
        // The band is 10 pixels tall and starts one pixel into the 12-pixel hint area, under the
        // bottom-right hint.
        graphics.fillRect(0, screenHeight - 12 + 1, screenWidth, 10);
        drawString(getString(38), screenWidth - 2, screenHeight, 288);
    }
}
