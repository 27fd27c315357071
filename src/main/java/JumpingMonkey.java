/*
 * Runs a 128 by 128 game as a state machine over scene numbers kept in currentScene. Each paint
 * calls updateScene, which prepares a scene on entry and then updates it every frame, and
 * drawScene, which draws it once sceneState has reached 512. setScene first lets leaveScene free
 * what the old scene holds, then resets sceneState to 0 so the new scene loads fully; goBack sets
 * 512 instead, so the scene reopens without its first-entry loading. The scenes share static
 * state: the flags bitmask of loaded screens, the soft key panel layout, the paged text box, and
 * recordBuffer, which holds the sound and language settings and the high score records saved in a
 * RecordStore. Taps on the panels and on screen thirds are turned into soft key and game action
 * presses.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class JumpingMonkey extends GameBase
{
    /**
     * Runs before any instance exists, so the base class knows the 128 by 128 size; the literal
     * 128 and 64 used throughout the drawing code match these values.
     */
    static
    {
        GameBase.setScreenWidth(128);
        GameBase.setScreenHeight(128);
    }

    /**
     * Picks alternative text ids for the interruption screen, the splash prompt and the help
     * pages; the constructor sets it back to false.
     */
    private static boolean hardMode = false;

    /** Number of ticks during which the key state is still cleared after the game is shown again. */
    public static int idleTicks = 0;
    /**
     * Raw code of the last pressed key, stored before mapKey changes it; -99 is also the no-key
     * value tested in simulateKeys.
     */
    public static int lastKey = -99;
    public static boolean musicOn = true;
    public static boolean introDone = false;
    public static int selectedIndex = -1;

    /** Set while the interruption screen is shown, so the scene is restored afterwards. */
    private static boolean pendingRedraw = false;

    // Scene states
    public static int flags = 0;
    /**
     * Single bits of flags. Each scene's draw and update methods return at once while their bit is
     * clear, so the bit is set by the scene's start method and cleared by its stop method.
     */
    public static int flagLoading = 1;
    public static int flagInfo = 2;
    public static int flagGame = 4;
    public static int flagFade = 8;
    public static int flagSplash = 16;
    public static int flagTextBox = 32;
    public static int flagBit64 = 64;
    public static int flagBit128 = 128;
    public static int flagBit256 = 256;
    public static int flagStats = 512;

    /**
     * Bits that ask a draw method to repaint one part: 8 is the fade's loading text, set on every
     * fade update and cleared once drawn, and 0x10 is the splash logo, cleared after each splash
     * frame.
     */
    public static int redrawFlags = 0;

    /**
     * Shared backdrop for the fade, scene 13, help, info, stats and confirmation screens. Pause
     * menu choices point it at GameData.backdrop; endFade and leaving scenes 8, 13 or 20 clear it.
     */
    public static Image background = null;
    /**
     * Scene that was current before the last setScene; goBack returns to it, and the language menu
     * checks it to know whether it was opened from the options menu (6).
     */
    private static int prevScene = 0;
    private static int sceneStep = 0;
    /**
     * 0 on first entry, 512 on re-entry (from goBack or onShow), 513 while running. Scenes are
     * drawn only at 512 or above.
     */
    private static int sceneState = 0;
    /**
     * Time at which startLoading ran; updateLoading leaves the logo up until 3000 ms after it.
     */
    private static long loadingStartMs = 0L;
    private static Image loadingImage = null;
    /**
     * One slot for the fade animation sprite. initFadeSprite fills it when empty and endFade
     * releases its image and empties it, so each fade builds a new sprite.
     */
    private static Sprite2[] fadeSprites = new Sprite2[1];
    private static int fadeSavedMode = 0;
    /**
     * Selects the loading script in updateFade: 1 loads font, language and audio, 4 loads game
     * stages. endFade resets it to fadeSavedMode (0), for which updateFade loads nothing.
     */
    private static int fadeMode = fadeSavedMode;
    /**
     * Progress of the fade from 0; once it reaches 100 updateFade switches to fadeTarget.
     */
    private static int fadeCounter = 0;
    private static int fadeTarget = 0;
    /** Loading text for each language. */
    private static String[] loadingTexts = {"LOADING", "CHARGEMENT", "CARGANDO", "L\u00e4dt", "Carregando"};
    private static Image splashImage = null;

    public static int pendingScene = 0;
    /**
     * Text ids of the language menu (scene 1); the selected position is stored as languageIndex.
     */
    private static final int[] languageMenuIds = { 4, 5, 8, 3, 7 };
    /**
     * Text ids of the start-up sound question (scene 2); in onSoundChoice position 0 turns sound
     * off and position 1 turns it on.
     */
    private static final int[] soundMenuIds = { 20, 19 };
    /**
     * Text ids of the main menu (scene 4); onMainMenuChoice maps positions 0 to 3 to scenes 21,
     * 22, 6 and 14.
     */
    public static final int[] mainMenuIds = { 14, 39, 17, 0 };
    /**
     * Text ids of the options menu (scene 6); onOptionsChoice maps positions to the sound toggle,
     * the language menu (1), help (7) and info (11).
     */
    public static int[] optionsMenuIds = { 11, 2, 1, 22 };
    public static final int[] soundStateIds = { 19, 20 };
    /**
     * Text ids of the pause menu (scene 8); onPauseChoice maps positions to resuming play, scene
     * 18, help (7) and scene 20.
     */
    public static final int[] pauseMenuIds = { 21, 30, 1, 9 };
    /**
     * Shared by the confirmation scenes 14, 18 and 20: in their choice handlers position 0 goes
     * back and position 1 confirms.
     */
    private static final int[] confirmMenuIds = { 20, 19 };

    /**
     * playMusic plays only while this is set; persistData(true) writes it to byte 0 of
     * recordBuffer.
     */
    public static boolean soundEnabled = false;
    /**
     * Index of the chosen language; -1 means persistData found no saved record, which routes the
     * start-up fade to the language menu.
     */
    public static int languageIndex = 0;

    // Soft key panels
    public static int panelWidth = 0;
    /**
     * panelWidth and panelPad are the width and height of frame 8 of the panel sprite, set by
     * loadPanelSprite; the left panel covers x 0 to panelWidth and the right one starts at
     * panelRightX, both from panelBottomY to the bottom edge.
     */
    public static int panelPad = 0;
    /**
     * Both sizes start at 0, so these hold 128 until loadPanelSprite runs.
     */
    private static int panelRightX = 128 - panelWidth;
    public static int panelBottomY = 128 - panelPad;
    /**
     * drawPanels repaints only while this is set and then clears it; touch handling,
     * loadPanelSprite, the wipe and the stripes set it again.
     */
    public static boolean panelDirty = true;
    /**
     * True between loadPanelSprite and releasePanel; while false drawPanels draws nothing and
     * handleInput ignores the soft keys.
     */
    private static boolean panelActive = false;
    /**
     * Panel kind on each side after drawPanels has swapped its arguments; -1 hides that panel and
     * makes handlePanelTouch ignore taps on it, 0 to 4 choose frames in pickFrame.
     */
    private static int leftChoice = -1;
    private static int rightChoice = -1;
    /**
     * Pressed state of each panel from handlePanelTouch, used to draw the pressed frame.
     */
    private static boolean leftHover = false;
    private static boolean rightHover = false;
    private static Sprite panelSprite = null;

    private static boolean wasPressed = false;
    private static boolean wasReleased = false;

    private static String tempText = null;

    /**
     * Heading drawn above the help text box.
     */
    private static String sectionTitle = null;
    /**
     * Text ids of the help pages in reading order; textIndex walks through the chosen array.
     */
    private static final int[] helpTextIds = { 43, 47, 45, 46 };
    private static final int[] hardHelpTextIds = { 44, 48, 45, 46 };
    /**
     * Row i lists the icon frames drawn above help text i. An empty row makes measureLines report
     * a width of -2, so setTextBox leaves no room for icons and drawTextBox draws none.
     */
    private static final int[][] slotIndices = { new int[0], new int[0], { 0 }, { 1 } };
    private static int[] helpTexts;
    private static int textIndex;
    /**
     * Height of the help box; initText can shrink it to fit above the panels, and since it is
     * static the smaller value is kept for later visits.
     */
    private static int helpBoxHeight = 64;
    private static int textBoxX = 13;
    private static int textBoxY = 0;
    private static int titleY = 0;
    /**
     * Number of wrapped lines shown per page, computed by setTextBox.
     */
    private static int linesPerPage;
    private static int pageCount;
    /**
     * Width and height of the current text box, set by setTextBox and used by drawBox for the
     * frame and by drawTextBox for wrapping.
     */
    private static int textBoxSlotW = 85;
    private static int textBoxH = 85;
    /**
     * Inner margin of the text box: width of frame 0 of sprite set 9 plus 1; drawBox also uses
     * three of these as the gap between box and arrows.
     */
    private static int textLineGap = 1;
    /**
     * Page shown, from 0 to pageCount - 1; pollScroll moves it.
     */
    private static int currentPage;
    private static String wrappedText;
    /**
     * Bottom of the tap area used for paging; setTextBox puts it at panelBottomY while panels are
     * active so panel taps don't page.
     */
    private static int textMaxY = 85;
    /**
     * Left edge of the left paging area; the right area is as wide and starts at x 64.
     */
    private static int scrollOffset = 0;
    /**
     * Position of the icon row inside the box, set only when the row has a positive width.
     */
    private static int textPadX;
    private static int textPadY;
    /**
     * iconRowSize holds the total width and the tallest height of the icon row; iconBounds is
     * scratch space filled by getBounds.
     */
    private static int[] iconRowSize;
    private static int[] iconBounds;
    private static int[] textPickIndices;
    private static Sprite iconSprite;
    private static int textAreaHeight;
    /**
     * Anchor point of the text inside the box, derived from the anchor bits in setTextBox.
     */
    private static int textDrawX;
    private static int textDrawY;
    private static int textFlags;
    /**
     * Positions of the two page arrows under the box; arrowOffset swings between about -arrowSwing
     * and arrowSwing, and arrowDirRight being true means the offset is falling.
     */
    private static int arrowX;
    private static int arrowLeftX;
    private static int arrowRightX;
    private static int arrowSwing;
    private static int arrowOffset = 0;
    private static boolean arrowDirRight;
    private static String infoText;
    /**
     * Size of the window left open by the level wipe; it grows from 32 until it covers the 128
     * pixel screen.
     */
    private static int wipeW;
    private static int wipeH;
    /**
     * Frames drawWipe waits before the window starts to grow.
     */
    private static int wipeDelay;
    /**
     * Width of each black stripe of the closing effect; drawStripes widens it by 2 per frame.
     */
    private static int stripeOffset;
    public static Sprite2[] titleSprites;
    public static boolean quitRequested = false;
    public static boolean exitRequested = false;
    public static int cursorIndex = 0;
    public static int lastCursor = -1;
    public static int hudX = 0;
    /**
     * Size of the score box, set only when loadScore loads sprite set 9 for the first time.
     */
    public static int scoreBoxW = 0;
    public static int scoreBoxH = 0;
    private static Image scoreImage;
    private static String scoreText;
    /**
     * Time at which scene 10 was last entered.
     */
    static long lastActionMs = 0L;
    private static int animStep = 0;
    private static int animCount = 35;
    private static boolean busy = false;

    /** Byte 0: sound, byte 1: language, then 24 bytes per record: name (20) and score (4). */
    static byte[] recordBuffer = new byte[290];
    /**
     * Default scores by mode and slot; persistData writes rows 0 to 2 under the name "CHIP" when
     * the store is still empty.
     */
    private static final int[][] defaultScores = { {1600, 1800, 2000, 2300}, {1200, 1500, 1700, 2000}, {1000, 1300, 1500, 1600}, {500, 600, 800, 900}, {300, 400, 500, 600}};
    /**
     * Name typed on scene 19; readNameInput keeps it at five characters once it reaches that
     * length.
     */
    public static String playerName = "Player";
    /** Ticks left to cycle the letter of the last pressed key. */
    static int nameCooldown = 0;
    /**
     * Position in the current key's letter row that the next press appends; it wraps at the row's
     * length.
     */
    static int nameCharIndex = 0;
    /**
     * Row of keypadLetters used by the last press; a press of another row starts again at its
     * first letter.
     */
    static int nameLastKey = -1;
    /**
     * Row i holds the letters of keypad digit i + 1, ending with the digit itself; repeated
     * presses cycle through the row.
     */
    static final String[][] keypadLetters =
    {{".", "!", "?", "@", "1"}, {"a", "b", "c", "2"}, {"d", "e", "f", "3"}, {"g", "h", "i", "4"},
        {"j", "k", "l", "5"}, {"m", "n", "o", "6"}, {"p", "q", "r", "s", "7"}, {"t", "u", "v", "8"},
        {"w", "x", "y", "z", "9"}
    };
    /**
     * Form shown on touch devices in place of the keypad entry.
     */
    private static NameInputForm nameInputForm = null;
    private static Image titleImage = null;
    /**
     * Sprite set 15; frames 2 and 3 are the left arrow normal and pressed, 0 and 1 the right one.
     */
    private static Sprite charSheet = null;
    /**
     * One image per game mode, with the highest stored score of that mode in charValues.
     */
    private static Image[] charImages = null;
    private static int[] charValues = null;
    private static Image charBackground = null;
    /**
     * charSelected is the mode shown and charTarget the one a slide is heading to; they differ
     * only while a slide runs.
     */
    private static int charSelected = 0;
    private static int charTarget = 0;
    private static int charSlideDir = 0; // 1 slides to the right, -1 to the left
    /**
     * Size and resting position of a mode image, centred on the screen.
     */
    private static int charImageW = 0;
    private static int charImageH = 0;
    private static int charImageX = 0;
    private static int charImageY = 0;
    /**
     * Current x of the selected image while it slides; it returns to charImageX when the slide
     * ends.
     */
    private static int charSlideX = 0;
    private static int leftArrowX = 0;
    private static int rightArrowX = 0;
    private static int arrowY = 0;
    private static int arrowW = 0;
    private static int arrowH = 0;
    /**
     * Pixels the mode images move per update.
     */
    private static int slideSpeed = 12;
    /**
     * Text ids of the mode names, indexed by mode.
     */
    private static final int[] charLabelIds = { 40, 41, 42 };
    /**
     * Line under the mode image: text 39, a colon and the mode's best score.
     */
    private static String charLabel = null;
    private static String statsHeader = null;
    /**
     * One paged text per mode, built by loadStats.
     */
    private static String[] statsLines = null;
    private static int statsPage;
    /**
     * Height of the stats box; loadStats may shrink it the way initText shrinks the help box.
     */
    private static int statsBoxH = 64;
    private static int statsBoxX = 13;
    private static int statsBoxY = 0;
    private static int statsTextY = 0;

    public void init()
    {
        super.init();
        // The ids bound below are what isKeyJustPressed is asked about elsewhere: 1 to 5 are up,
        // down, left, right and fire, 7 to 15 the digits 1 to 9, 16 star, 17 pound, and 18 and 19
        // the soft key codes -6 and -7.
        resetKeyMap();

        // Keypad digits 1-9, pound and star
        bindKey(false, KEY_NUM1, 7);
        bindKey(false, KEY_NUM2, 8);
        bindKey(false, KEY_NUM3, 9);
        bindKey(false, KEY_NUM4, 10);
        bindKey(false, KEY_NUM5, 11);
        bindKey(false, KEY_NUM6, 12);
        bindKey(false, KEY_NUM7, 13);
        bindKey(false, KEY_NUM8, 14);
        bindKey(false, KEY_NUM9, 15);
        bindKey(false, KEY_POUND, 17);
        bindKey(false, KEY_STAR, 16);

        // Game actions UP, DOWN, LEFT, RIGHT, FIRE
        bindKey(false, UP, 1);
        bindKey(false, DOWN, 2);
        bindKey(false, LEFT, 3);
        bindKey(false, RIGHT, 4);
        bindKey(false, FIRE, 5);

        // Soft keys
        bindKey(false, -6, 18);
        bindKey(false, -7, 19);

        GameBase.setFrameRate(15);
        GameBase.setInterval(1000);
    }

    /**
     * Keeps soft keys, digits, pound and star as they are and turns the other
     * keys into their game action where it is a direction or fire.
     */
    private final int mapKey(int keyCode, int keyA, int keyB)
    {
        // The two passed codes (the soft keys -6 and -7 from every caller) reach the base class
        // unchanged.
        if (keyCode != keyA && keyCode != keyB)
        {
            try
            {
                switch (keyCode)
                {
                    case KEY_POUND:
                    case KEY_STAR:
                    case KEY_NUM0:
                    case KEY_NUM1:
                    case KEY_NUM2:
                    case KEY_NUM3:
                    case KEY_NUM4:
                    case KEY_NUM5:
                    case KEY_NUM6:
                    case KEY_NUM7:
                    case KEY_NUM8:
                    case KEY_NUM9:
                        return keyCode;
                    default:
                    {
                        // getGameAction throws for a code the device does not know; the catch then
                        // returns the raw code.
                        int gameAction = getGameAction(keyCode);
                        // Directions are always turned into their game action, but FIRE only for
                        // code -5; any other code reporting FIRE, or no direction, breaks out and
                        // keeps its raw code.
                        if (gameAction != UP && gameAction != DOWN && gameAction != LEFT && gameAction != RIGHT
                                && (gameAction != FIRE || keyCode != -5))
                        {
                            break;
                        }
                        return gameAction;
                    }
                }
                return keyCode;
            }
            catch (Exception e)
            {
                return keyCode;
            }
        }
        return keyCode;
    }

    public JumpingMonkey(Object midlet, Object display)
    {
        super(midlet, display);

        hardMode = false;
    }

    public void onHide()
    {
        super.onHide();
        // Clearing here keeps a key held while hidden from staying down when the game returns.
        GameBase.clearKeys();
    }

    public void onShow()
    {
        super.onShow();

        // A scene that was already drawing is blacked out and put back to 512, so the next update
        // reopens its screen through the 512 branch without first-entry loading.
        if (sceneState >= 512)
        {
            TextManager.setClipRect(bufferGraphics, 0, 0, 128, 128);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 128, 128);
            sceneState = 512;
        }

        GameBase.clearKeys();

        // Gameplay is interrupted by the pause menu
        if (currentScene == 10)
        {
            // Leaving 10 for 8 keeps the game loaded, since leaveScene unloads it only for other
            // targets, and setScene stops all audio for the pause menu.
            setScene(8);
        }

        switch (currentScene)
        {
            // Falls through: the splash also asks for its logo to be redrawn, then music restarts
            // as for scenes 4, 6, 7 and 11.
            case 3:
                redrawFlags |= 0x10;
            case 4:
            case 6:
            case 7:
            case 11:
                playMusic(1, 0);
                break;
            case 10:
                setScene(8);
                GameData.pauseGame();
                break;
            default:
                break;
        }

        // updateScene clears the keys for the next 5 updates, so a key still held as the game
        // comes back is not read as a choice.
        idleTicks = 5;
    }

    public void keyPressed(int keyCode)
    {
        // The raw code is kept here; the base class receives the mapped code.
        lastKey = keyCode;
        super.keyPressed(mapKey(keyCode, -6, -7));
    }

    public void keyRepeated(int keyCode)
    {
        super.keyRepeated(mapKey(keyCode, -6, -7));
    }

    public void keyReleased(int keyCode)
    {
        super.keyReleased(mapKey(keyCode, -6, -7));
    }

    public void paint()
    {
        // Interruption screen, left by a tap or a key
        if (currentScene != -1 && !TextManager.isPortrait(instance))
        {
            // While the display is not in portrait the whole screen shows text 26, or 27 in hard
            // mode, and no scene is updated; pendingRedraw makes the next normal frame restore the
            // scene.
            pendingRedraw = true;

            bufferGraphics.setClip(0, 0, getWidth(), getHeight());
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, getWidth(), getHeight());

            // The texts and font may not be loaded yet if this happens early, so language 0 and
            // font 0 are loaded on demand.
            if (!TextManager.hasTexts())
            {
                TextManager.loadLanguage(0);
            }
            if (!TextManager.isFontLoaded(0))
            {
                TextManager.loadFont(0);
            }
            TextManager.selectFont(0);

            int iconId = hardMode ? 27 : 26;

            TextManager.drawText(TextManager.getText(iconId), bufferGraphics, getWidth(), getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);

            // Audio is stopped and the frame ends until a tap is released on the screen or a key
            // is pressed; then currentScene becomes -1, which the check above excludes.
            if (!isReleasedIn(0, 0, getWidth(), getHeight()) && !isAnyKeyPressed())
            {
                AudioManager.stopAll();
                return;
            }
            currentScene = -1;
        }

        if (pendingRedraw)
        {
            // Runs once after the interruption screen: showNotify is called and music restarts for
            // the scene held in currentScene.
            pendingRedraw = false;
            showNotify();
            switch (currentScene)
            {
                case 1:
                case 3:
                case 4:
                case 6:
                case 7:
                case 11:
                    playMusic(1, 0);
                    break;
                case 10:
                    playMusic(GameData.getMusicTrack(), 0);
                    break;
                default:
                    break;
            }
        }

        // The scene is updated every paint, but drawn only once it has passed its entry step (512
        // or 513).
        updateScene();
        if (sceneState >= 512)
        {
            drawScene(bufferGraphics);
        }
    }

    /**
     * Draws the current scene.
     *
     * @param g The graphics.
     */
    static final void drawScene(Graphics g)
    {
        switch (currentScene)
        {
            case 0:
                drawLoading(g);
                break;
            case 1:
                MenuScreen.draw(g);
                TextManager.selectFont(0);
                // Clipped to two font lines so the heading cannot draw over the menu.
                TextManager.setClipRect(g, 0, 0, 128, TextManager.getFontHeight() * 2);
                TextManager.drawText(TextManager.getText(2), g, 128, 64, 1, Graphics.HCENTER | Graphics.TOP);

                // When opened from the options menu a right panel of kind 1 is added, whose key
                // goBack handles in handleInput; at first start there is no way back.
                if (prevScene == 6)
                {
                    drawPanels(g, 0, 1);
                    break;
                }
                drawPanels(g, 0, -1);
                break;
            case 2:
                MenuScreen.draw(g);
                TextManager.selectFont(0);
                TextManager.setClipRect(g, 0, 0, 128, TextManager.getFontHeight() * 2);
                TextManager.drawText(TextManager.getText(25), g, 128, 64, TextManager.getFontHeight(), Graphics.HCENTER | Graphics.VCENTER);
                drawPanels(g, 0, -1);
                break;
            case 3:
                drawSplash(g);
                break;
            case 4:
                MenuScreen.draw(g);
                drawPanels(g, 0, -1);
                break;
            case 6:
                MenuScreen.draw(g);
                drawPanels(g, 0, 1);
                break;
            case 7:
                drawText(g);
                break;
            case 8:
                // The level backdrop is drawn under the pause menu.
                g.drawImage(GameData.backdrop, 0, 0, 0);
                MenuScreen.draw(g);
                drawPanels(g, 0, -1);
                break;
            case 9:
                drawFade(g);
                drawPanels(g, -1, -1);
                break;
            case 10:
                // During play the left panel (kind 2) opens the pause menu; while GameData's menu
                // is open drawPanels gets (-1, 0), which its swap puts on the left as kind 0;
                // after game over no panel is drawn.
                drawGame(g);

                if (!GameData.isGameOver())
                {
                    if (!GameData.isMenuOpen())
                    {
                        drawPanels(g, 2, -1);
                        break;
                    }
                    drawPanels(g, -1, 0);
                }
                break;
            case 11:
                // drawInfo draws its own panel.
                drawInfo(g);
                break;
            case 13:
                drawTitle(g);
                drawPanels(g, -1, 3);
                break;
            case 14:
                MenuScreen.draw(g);
                TextManager.selectFont(0);
                TextManager.setClipRect(g, 0, 0, 128, 128);
                TextManager.drawText(TextManager.getText(28), g, 128, 64, TextManager.getFontHeight(), Graphics.HCENTER | Graphics.TOP);
                drawPanels(g, 0, 1);
                break;
            case 15:
                drawWipe(g);
                break;
            case 16:
                drawStripes(g);
                break;
            case 17:
                drawScore(g);
                drawPanels(g, 0, 4);
                break;
            case 18:
            case 20:
                // Scenes 18 and 20 are reached from the pause menu, which sets background to the
                // level backdrop; without it the screen is cleared to black.
                if (background != null)
                {
                    g.drawImage(background, 0, 0, 0);
                }
                else
                {
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 128);
                }
                MenuScreen.draw(g);
                TextManager.selectFont(0);
                TextManager.setClipRect(g, 0, 0, 128, 128);
                TextManager.drawText(TextManager.getText(31), g, 128, 64, TextManager.getFontHeight(), Graphics.HCENTER | Graphics.TOP);
                drawPanels(g, 0, 1);
                break;
            case 19:
                drawNameScreen(g);
                break;
            case 21:
                drawCharSelect(g);
                break;
            case 22:
                drawStats(g);
                break;
            default:
                break;
        }
    }

    static final void updateScene()
    {
        if (idleTicks > 0)
        {
            GameBase.clearKeys();
            idleTicks--;
        }

        switch (currentScene)
        {
            case 0:
            {
                // Scene 0 has no 512 branch: the logo is started once and updateLoading then waits
                // for its time.
                if (sceneState == 0)
                {
                    sceneState = 513;
                    startLoading();
                }
                updateLoading();
                break;
            }
            case 1:
            {
                // Every scene below follows the same rule: at 0 (after setScene) or 512 (after
                // goBack or onShow) it opens its screen once and moves to 513, then updates each
                // frame.
                if (sceneState == 0 || sceneState == 512)
                {
                    sceneState = 513;
                    stopLoading();
                    MenuScreen.open(0, 0, 128, 128, languageMenuIds, false, true);
                    loadPanelSprite();
                }
                MenuScreen.update();
                handleInput();
                break;
            }
            case 2:
            {
                if (sceneState == 0 || sceneState == 512)
                {
                    sceneState = 513;
                    MenuScreen.open(0, 0, 128, 128, soundMenuIds, false, true);
                    loadPanelSprite();
                }
                MenuScreen.update();
                handleInput();
                break;
            }
            case 3:
            {
                if (sceneState == 0 || sceneState == 512)
                {
                    showSplash();
                    sceneState = 513;
                }
                updateSplash();
                break;
            }
            case 4:
            {
                if (sceneState == 0 || sceneState == 512)
                {
                    sceneState = 513;
                    MenuScreen.open(0, 0, 128, 128, mainMenuIds, false, true);
                    loadPanelSprite();
                }
                MenuScreen.update();
                handleInput();
                break;
            }
            case 5:
            {
                // Scene 5 has no screen: it sets currentScene to -1, which no case here or in
                // drawScene handles and which the interruption check in paint skips.
                currentScene = -1;
                break;
            }
            case 6:
            {
                if (sceneState == 0 || sceneState == 512)
                {
                    sceneState = 513;
                    MenuScreen.open(0, 0, 128, 128, optionsMenuIds, false, false);
                    loadPanelSprite();
                }
                MenuScreen.update();
                handleInput();
                break;
            }
            case 7:
            {
                if (sceneState == 0 || sceneState == 512)
                {
                    // initText runs only at 0; at 512 (after onShow, where the scene was never
                    // left) the loaded text and its page are kept.
                    redrawFlags |= 0x20;
                    if (sceneState == 0)
                    {
                        initText();
                    }
                    sceneState = 513;
                }
                updateText();
                break;
            }
            case 8:
            {
                if (sceneState == 0 || sceneState == 512)
                {
                    sceneState = 513;
                    MenuScreen.open(0, 0, 128, 128, pauseMenuIds, true, false);
                }
                handleInput();
                MenuScreen.update();
                break;
            }
            case 9:
            {
                if (sceneState == 0 || sceneState == 512)
                {
                    sceneState = 513;
                }
                updateFade();
                break;
            }
            case 10:
            {
                // Both branches set flagGame; only the first entry goes through enableGame.
                if (sceneState == 0)
                {
                    sceneState = 513;
                    enableGame();
                    loadPanelSprite();
                    // Stamped on both kinds of entry into play.
                    lastActionMs = System.currentTimeMillis();
                }
                else if (sceneState == 512)
                {
                    sceneState = 513;
                    flags |= flagGame;
                    resumeGame();
                    loadPanelSprite();
                    lastActionMs = System.currentTimeMillis();
                }
                handleInput();
                updateGame();

                // Game over hands over to the closing stripes (16).
                if (GameData.isGameOver())
                {
                    setScene(16);
                }
                break;
            }
            case 11:
            {
                if (sceneState == 0 || sceneState == 512)
                {
                    // showInfo runs only on first entry; 512 keeps the prepared text.
                    redrawFlags |= 2;
                    if (sceneState == 0)
                    {
                        showInfo();
                    }
                    sceneState = 513;
                }
                updateInfo();
                break;
            }
            case 13:
            {
                if (sceneState == 0 || sceneState == 512)
                {
                    sceneState = 513;
                    loadTitle();
                }
                updateTitle();
                handleInput();
                break;
            }
            case 14:
            case 18:
            case 20:
            {
                // Scenes 14, 18 and 20 share the same two-entry menu; drawScene and the choice
                // handlers give each its meaning.
                if (sceneState == 0 || sceneState == 512)
                {
                    sceneState = 513;
                    MenuScreen.open(0, 0, 128, 128, confirmMenuIds, false, false);
                    loadPanelSprite();
                }
                MenuScreen.update();
                handleInput();
                break;
            }
            case 15:
            {
                if (sceneState == 0 || sceneState == 512)
                {
                    sceneState = 513;
                    // The wipe draws the level into the back buffer once before its first update.
                    beginWipe();
                }
                updateWipe();
                break;
            }
            case 16:
            {
                if (sceneState == 0 || sceneState == 512)
                {
                    sceneState = 513;
                    startStripes();
                }
                updateStripes();
                break;
            }
            case 17:
            {
                if (sceneState == 0 || sceneState == 512)
                {
                    // Reloaded on both kinds of entry, since leaving scene 17 frees its image and
                    // text.
                    loadScore();
                    sceneState = 513;
                }
                handleInput();
                break;
            }
            case 19:
            {
                if (sceneState == 0 || sceneState == 512)
                {
                    sceneState = 513;
                    loadNameScreen();
                }
                updateNameScreen();
                handleInput();
                break;
            }
            case 21:
            {
                if (sceneState == 0 || sceneState == 512)
                {
                    sceneState = 513;
                    loadCharSelect();
                }
                updateCharSelect();
                handleInput();
                break;
            }
            case 22:
            {
                if (sceneState == 0 || sceneState == 512)
                {
                    // loadStats runs only on first entry; 512 keeps the built pages.
                    redrawFlags |= 0x200;
                    if (sceneState == 0)
                    {
                        loadStats();
                    }
                    sceneState = 513;
                }
                updateStats();
                break;
            }
            default:
            {
                break;
            }
        }

        // Audio is updated once per frame whatever the scene.
        AudioManager.update();
    }

    /**
     * Leaves the current scene and switches to the given one.
     *
     * @param sc The next scene.
     */
    public static final void setScene(int sc)
    {
        // Keys and pointer are cleared so the press that caused the switch is not seen by the new
        // scene.
        GameBase.clearKeys();
        GameBase.clearPointer();

        // Runs while currentScene still holds the old scene, so leaveScene can free by the old
        // scene and also act on the new one.
        leaveScene(sc);

        // 0 makes the next updateScene do the full first-entry setup; goBack and onPauseChoice
        // overwrite it with 512 right after this call.
        sceneState = 0;
        prevScene = currentScene;
        currentScene = sc;
        sceneStep = 0;

        switch (currentScene)
        {
            // Music by target: menu music on the main menu, silence in the pause menu and the
            // fade, and the level track with GameData's timer reset on entering play.
            case 4:
                playMusic(1, 0);
                break;
            case 8:
                AudioManager.stopAll();
                break;
            case 9:
                AudioManager.stopAll();
                break;
            case 10:
                playMusic(GameData.getMusicTrack(), 0);
                GameData.resetTimer();
                break;
            default:
                break;
        }
    }

    /** Returns to the previous scene, keeping its loaded state. */
    private static final void goBack()
    {
        // Back targets that differ from prevScene: the options scene returns to the main menu (4).
        // While a game is on (flagGame), help returns to the pause menu and the pause menu returns
        // to the game.
        if (currentScene == 6)
        {
            prevScene = 4;
        }

        if (currentScene == 7 && (flags & flagGame) != 0)
        {
            prevScene = 8;
        }

        if (currentScene == 8 && (flags & flagGame) != 0)
        {
            prevScene = 10;
        }

        // Set after setScene so the target reopens its screen but skips the first-entry work that
        // only 0 triggers, such as initText, showInfo, loadStats and enableGame.
        setScene(prevScene);
        sceneState = 512;
    }

    /** Frees what the current scene holds before moving to the next one. */
    private static final void leaveScene(int nextScene)
    {
        switch (currentScene)
        {
            case 0:
            {
                // Reached from updateLoading's setScene(9): the fade is prepared here and the
                // switch on the next scene below also releases the panel sprite.
                stopLoading();

                // Loads the settings first. With no save yet, languageIndex is -1 and the fade leads
                // to the language choice (scene 1); otherwise it leads to scene 2.
                int target = 2;
                persistData(false);
                if (languageIndex == -1)
                {
                    target = 1;
                }
                startFade(target, 1);
                break;
            }
            case 2:
            {
                MenuScreen.close();
                break;
            }
            case 3:
            {
                hideSplash();
                break;
            }
            case 4:
            {
                // The main menu is closed only when leaving for scene 21.
                if (nextScene == 21)
                {
                    MenuScreen.close();
                }
                break;
            }
            case 7:
            {
                closeText();
                break;
            }
            case 8:
            case 13:
            case 20:
            {
                // Leaving scene 8, 13 or 20 drops the splash and background images; the game is
                // unloaded only when heading to the main menu.
                splashImage = null;
                background = null;
                if (nextScene == 4)
                {
                    GameData.unload();
                    disableGame();
                    releasePanel();
                }
                break;
            }
            case 10:
            {
                // The game stays loaded for the pause menu (8) and the stripes (16), which still
                // draw it.
                if (nextScene != 8 && nextScene != 16)
                {
                    GameData.unload();
                    disableGame();
                    releasePanel();
                }
                break;
            }
            case 11:
            {
                hideInfo();
                break;
            }
            case 15:
            {
                collectGarbage();
                break;
            }
            case 16:
            {
                // After the stripes the game is unloaded for the main menu, the score screen or
                // name entry, and kept for the next level's wipe (15).
                onResume();
                if (nextScene == 4 || nextScene == 17 || nextScene == 19)
                {
                    GameData.unload();
                    disableGame();
                    releasePanel();
                }
                break;
            }
            case 17:
            {
                // Frees the sprite sets 9 and 8 and the image and text that loadScore set up.
                GameData.unloadSprite(9);
                GameData.unloadSprite(8);
                scoreImage = null;
                scoreText = null;
                break;
            }
            case 19:
            {
                titleImage = null;
                break;
            }
            case 21:
            {
                unloadCharSelect();
                break;
            }
            case 22:
            {
                unloadStats();
                break;
            }
            default:
                break;
        }

        // Second step, by the scene being entered: the fade releases the panel sprite, and play
        // and the wipe close the menu.
        switch (nextScene)
        {
            case 9:
            {
                releasePanel();
                break;
            }
            case 10:
            case 15:
            {
                MenuScreen.close();
                break;
            }
            default:
                break;
        }
    }

    private static final void startLoading()
    {
        loadingStartMs = System.currentTimeMillis();
        // Image 0 of pack "/3" is the logo drawn centred by drawLoading.
        loadingImage = TextManager.loadImage("/3", 0);
        flags |= flagLoading;
    }

    private static final void stopLoading()
    {
        flags &= ~flagLoading;
        loadingImage = null;
        TextManager.freeResources();
    }

    private static final void drawLoading(Graphics g)
    {
        if ((flags & flagLoading) == 0)
        {
            return;
        }

        // -1 sets every colour bit, so the logo sits on white.
        g.setColor(-1);
        g.fillRect(0, 0, 128, 128);
        g.drawImage(loadingImage, (128 - loadingImage.getWidth()) / 2, (128 - loadingImage.getHeight()) / 2, 0);
    }

    private static final void updateLoading()
    {
        if ((flags & flagLoading) == 0)
        {
            return;
        }

        // The logo stays for at least 3 seconds
        if (System.currentTimeMillis() >= loadingStartMs + 3000L)
        {
            setScene(9);
        }
    }

    private static final void startFade(int target, int mode)
    {
        fadeTarget = target;
        // The sprite and background are prepared before the fade scene starts drawing.
        initFadeSprite();
        fadeMode = mode;
        fadeCounter = 0;
        flags |= flagFade;
        // Asks drawFade to draw the loading text on its next frame.
        redrawFlags |= 8;
    }

    private static final void endFade()
    {
        flags &= ~flagFade;
        // Mode 0 makes updateFade load nothing until the next startFade.
        fadeMode = fadeSavedMode;
        for (int i = 0; i < fadeSprites.length; i++)
        {
            // Each fade sprite's image is released and the slot emptied, so initFadeSprite creates
            // a new sprite next time.
            fadeSprites[i].image.release();
            fadeSprites[i] = null;
        }
        // Clearing background lets the next screen load or set its own.
        background = null;
        TextManager.freeResources();
    }

    private static final void initFadeSprite()
    {
        if (fadeSprites[0] == null)
        {
            short[] frame = {7, 0, 0};
            fadeSprites[0] = new Sprite2(frame);
        }
        fadeSprites[0].setFrame(0);
        // Frame 0 and state 0 restart the animation from the start on each fade.
        fadeSprites[0].setState(0, -1);
        // center on screen
        fadeSprites[0].posX = 64 - fadeSprites[0].image.getWidth(0) / 2;
        fadeSprites[0].posY = (128 - fadeSprites[0].image.getHeight(0)) / 2;
        fadeSprites[0].targetX = fadeSprites[0].posX;
        fadeSprites[0].targetY = fadeSprites[0].posY;

        // Loaded only when no backdrop is set yet.
        if (background == null)
        {
            background = TextManager.loadImage("/3", 5);
        }
    }

    private static final void drawFade(Graphics g)
    {
        if ((flags & flagFade) == 0)
        {
            return;
        }

        if (background != null)
        {
            g.drawImage(background, 0, 0, 0);
        }

        for (int i = 0; i < fadeSprites.length; i++)
        {
            if (fadeSprites[i] != null)
            {
                fadeSprites[i].paint(g, 0, 0);
            }
        }

        if ((redrawFlags & 8) != 0)
        {
            // Fallback before any language is chosen, when languageIndex is still -1.
            String text = "Loading";
            TextManager.selectFont(0);

            if (languageIndex != -1)
            {
                TextManager.selectFont(0);
                // languageIndex indexes loadingTexts, so it must be -1 or 0 to 4.
                text = loadingTexts[languageIndex];
            }

            TextManager.drawText(text, g, 128, 64, 21, Graphics.HCENTER | Graphics.TOP);
            redrawFlags &= ~8;
        }
    }

    /** Loads resources step by step while the loading animation runs. */
    private static final void updateFade()
    {
        if ((flags & flagFade) == 0)
        {
            return;
        }

        // Mode 1 finishes in four updates: the counter goes 0, 20, 30, 50, and on the fourth
        // update 50 becomes 70 and then 100 within the same call. Mode 4 adds 10 per update,
        // loading stage 0 at 0 up to stage 6 at 60, nothing at 70, stage 8 at 80, nothing at 90,
        // and ends on its tenth update.
        switch (fadeMode)
        {
            case 1:
                if (0 <= fadeCounter && fadeCounter < 20)
                {
                    if (!TextManager.isFontLoaded(0))
                    {
                        TextManager.loadFont(0);
                    }
                    fadeCounter += 20;
                    break;
                }
                if (20 <= fadeCounter && fadeCounter < 30)
                {
                    if (languageIndex != -1)
                    {
                        TextManager.loadLanguage(languageIndex);
                    }
                    else
                    {
                        TextManager.loadLanguage(0);
                    }
                    fadeCounter += 10;
                    break;
                }
                if (30 <= fadeCounter && fadeCounter < 40)
                {
                    // Sound data and tracks
                    try
                    {
                        GameBase.enableAudio(true);
                        loadData("/0");
                        AudioManager.allocate(6);
                        AudioManager.load("/5", 0);
                        AudioManager.load("/5", 1);
                        AudioManager.load("/5", 2);
                        AudioManager.load("/5", 3);
                        AudioManager.load("/5", 4);
                        AudioManager.load("/5", 5);
                    }
                    catch (Exception e)
                    {
                        // A failure is only printed; the counter still advances so the fade always
                        // finishes.
                        e.printStackTrace();
                    }
                    fadeCounter += 20;
                    break;
                }
                if (40 <= fadeCounter && fadeCounter < 60)
                {
                    fadeCounter += 20;
                }
                if (60 <= fadeCounter && fadeCounter < 100)
                {
                    fadeCounter = 100;
                }
                break;

            case 4:
                // Stages 7 and 9 are loaded once the fade has finished
                if (fadeCounter == 0)
                {
                    GameData.loadStage(0);
                }
                else if (10 <= fadeCounter && fadeCounter < 20)
                {
                    GameData.loadStage(1);
                }
                else if (20 <= fadeCounter && fadeCounter < 30)
                {
                    GameData.loadStage(2);
                }
                else if (30 <= fadeCounter && fadeCounter < 40)
                {
                    GameData.loadStage(3);
                }
                else if (40 <= fadeCounter && fadeCounter < 50)
                {
                    GameData.loadStage(4);
                }
                else if (50 <= fadeCounter && fadeCounter < 60)
                {
                    GameData.loadStage(5);
                }
                else if (60 <= fadeCounter && fadeCounter < 70)
                {
                    GameData.loadStage(6);
                }
                else if (80 <= fadeCounter && fadeCounter < 90)
                {
                    GameData.loadStage(8);
                }

                fadeCounter += 10;
                break;

            default:
                break;
        }

        // Change the scene when finished and free all resources
        if (fadeCounter >= 100 && fadeSprites[0] != null)
        {
            // The target scene is set before endFade, so leaveScene for scene 9 runs while the
            // fade's resources are still held.
            setScene(fadeTarget);
            endFade();
            // For the level wipe (15) stages 7 and 9 are loaded after the fade's resources are
            // freed.
            if (fadeTarget == 15)
            {
                GameData.loadStage(7);
                GameData.loadStage(9);
            }
            return;
        }

        for (int i = 0; i < fadeSprites.length; i++)
        {
            if (fadeSprites[i] != null)
            {
                fadeSprites[i].update();
            }
        }

        // Asks drawFade to redraw the loading text on the next frame.
        redrawFlags |= 8;
    }

    private static final void showSplash()
    {
        splashImage = TextManager.loadImage("/3", 1);
        TextManager.setScrollState(10, 0, 0);

        flags |= flagSplash;

        // Draw the logo on the first frame
        redrawFlags |= 0x10;
    }

    private static final void hideSplash()
    {
        flags &= ~flagSplash;
        splashImage = null;
        TextManager.freeResources();
    }

    private static final void drawSplash(Graphics g)
    {
        if ((flags & flagSplash) == 0)
        {
            return;
        }

        TextManager.setClipRect(g, 0, 0, 128, 128);

        // The logo is drawn only when needed
        if ((redrawFlags & 0x10) != 0)
        {
            g.drawImage(splashImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
        }
        // Cleared every frame, so the logo is drawn only on frames that ask for it.
        redrawFlags &= ~0x10;

        String text = TextManager.texts[15];
        if (hardMode)
        {
            text = TextManager.texts[16];
        }
        // TextManager.visible changes as the timed text blinks; a change means the area was
        // cleared, so the logo is asked for again.
        boolean wasVisible = TextManager.visible;
        // The text sits a fraction of the font ascent above the bottom edge.
        TextManager.drawTextTimed(g, text, 128, 64, 128 - TextManager.getFontAdvance(0) / 8, Graphics.HCENTER | Graphics.BOTTOM);
        if (wasVisible != TextManager.visible)
        {
            // Blinking text cleared the logo
            redrawFlags |= 0x10;
        }
    }

    private static final void updateSplash()
    {
        if ((flags & flagSplash) == 0)
        {
            return;
        }

        if (isAnyKeyPressed() || isScreenTouched())
        {
            // Any key or tap leaves the splash for the main menu.
            setScene(4);
            clearKeys();
            clearPointer();
        }
    }

    /** Main menu choice. */
    public static final void onMainMenuChoice()
    {
        switch (MenuScreen.selected)
        {
            case 0:
                setScene(21);
                // Music stops after switching to mode choice.
                AudioManager.stopAll();
                break;
            case 1:
                setScene(22);
                break;
            case 2:
                setScene(6);
                break;
            case 3:
                setScene(14);
                break;
            default:
                break;
        }
    }

    public static final void playMusic(int track, int startMs)
    {
        if (soundEnabled)
        {
            // Does nothing while sound is off, so callers need no check of their own.
            AudioManager.play(0, track, startMs, 100, 1);
        }
    }

    /** Sound choice asked at start. */
    public static final void onSoundChoice()
    {
        switch (MenuScreen.selected)
        {
            case 0:
                soundEnabled = false;
                setScene(3);
                break;
            case 1:
                soundEnabled = true;
                setScene(3);
                playMusic(1, 0);
                break;
            default:
                break;
        }
    }

    /** Options menu choice. */
    public static final void onOptionsChoice()
    {
        switch (MenuScreen.selected)
        {
            case 0:
                // The toggle is not saved here; it reaches the store on the next
                // persistData(true).
                soundEnabled = !soundEnabled;
                if (soundEnabled)
                {
                    playMusic(1, 0);
                }
                else
                {
                    AudioManager.stopAll();
                }
                break;
            case 1:
                setScene(1);
                break;
            case 2:
                setScene(7);
                break;
            case 3:
                setScene(11);
                break;
            default:
                break;
        }
    }

    /** Language choice. */
    public static final void onLanguageChoice()
    {
        // The menu position serves directly as the index for loadingTexts and
        // TextManager.loadLanguage.
        languageIndex = MenuScreen.selected;

        // Saved at once, so on the next start persistData finds a record and the language menu is
        // not forced again.
        persistData(true);
        TextManager.loadLanguage(languageIndex);

        // Back to the options menu if opened from there, otherwise on to the sound question of the
        // first start.
        if (prevScene == 6)
        {
            setScene(6);
        }
        else
        {
            setScene(2);
        }
    }

    /** Pause menu choice. */
    public static final void onPauseChoice()
    {
        switch (MenuScreen.selected)
        {
            case 0:
                // sceneState 512 sends scene 10 through its re-entry branch, which sets flagGame
                // again and resumes play instead of going through enableGame.
                flags &= ~flagGame;
                setScene(10);
                sceneState = 512;
                break;
            case 1:
                setScene(18);
                // Set after setScene because leaving scene 8 clears background; the next screen
                // then draws the level backdrop.
                background = GameData.backdrop;
                break;
            case 2:
                setScene(7);
                background = GameData.backdrop;
                break;
            case 3:
                setScene(20);
                background = GameData.backdrop;
                break;
            default:
                break;
        }
    }

    /**
     * Starts a game and shows the loading fade before it.
     *
     * @param mode The game mode.
     * @param scene The scene number that GameData keeps.
     */
    public static final void startGame(int mode, int scene)
    {
        // The game is set up first; persistData(false) then reloads the records and refreshes
        // GameData's labels for the mode.
        GameData.newGame(mode, scene);
        persistData(false);
        // The fade is prepared before scene 9 starts; mode 4 loads the stages and the fade ends in
        // the level wipe (15).
        startFade(15, 4);
        setScene(9);
    }

    public static final void onExitChoice()
    {
        switch (MenuScreen.selected)
        {
            case 0:
                goBack();
                break;
            case 1:
                // Scene 5 sets currentScene to -1 on its next update.
                setScene(5);
                break;
            default:
                break;
        }
    }

    public static final void onQuitChoice()
    {
        switch (MenuScreen.selected)
        {
            case 0:
                goBack();
                break;
            case 1:
                // Confirming goes to the main menu.
                setScene(4);
                break;
            default:
                break;
        }
    }

    public static final void onRestartChoice()
    {
        switch (MenuScreen.selected)
        {
            case 0:
                goBack();
                break;
            case 1:
                // Confirming goes to the closing stripes (16).
                setScene(16);
                break;
            default:
                break;
        }
    }

    public static final void onIdle()
    {
    }

    /** Loads the soft key panels sprite. */
    private static final void loadPanelSprite()
    {
        if (panelSprite == null)
        {
            // Sprite set 2 is loaded from pack "/1" only once and kept until releasePanel;
            // setTextBox and drawBox also read it for the page arrows.
            openResourcePack("/1");
            GameData.loadSet(2);
            panelSprite = GameData.resources[2];
            closeResourcePack();
        }

        // The sizes are taken from frame 8 on every call, so panelRightX and panelBottomY are
        // always current after it.
        panelWidth = panelSprite.getWidth(8);
        panelPad = panelSprite.getHeight(8);

        panelRightX = 128 - panelWidth;
        panelBottomY = 128 - panelPad;
        panelDirty = true;

        panelActive = true;
    }

    /** Releases the soft key panels sprite. */
    private static final void releasePanel()
    {
        panelActive = false;
        panelSprite = null;

        GameData.unloadSprite(2);
        TextManager.freeResources();
    }

    /**
     * Returns the panel sprite frame for a soft key.
     *
     * @param isLeft True for the left panel.
     * @param isHover True while the panel is pressed.
     * @return The frame number.
     */
    private static final int pickFrame(boolean isLeft, boolean isHover)
    {
        // -1 and unknown kinds give frame 0. Each kind maps to a normal and a pressed frame, e.g.
        // kind 0 gives 2, or 3 while pressed, on either side.
        int r = 0;

        if (isLeft)
        {
            switch (leftChoice)
            {
                case 0:
                    if (isHover)
                    {
                        r = 3;
                    }
                    else
                    {
                        r = 2;
                    }
                    break;

                case 1:
                    if (isHover)
                    {
                        r = 9;
                    }
                    else
                    {
                        r = 9;
                    }
                    break;

                case 2:
                    if (isHover)
                    {
                        r = 1;
                    }
                    else
                    {
                        r = 0;
                    }
                    break;

                case 3:
                    if (isHover)
                    {
                        r = 9;
                    }
                    else
                    {
                        r = 8;
                    }
                    break;

                case 4:
                    if (isHover)
                    {
                        r = 5;
                    }
                    else
                    {
                        r = 4;
                    }
                    break;

                default:
                    break;
            }
        }
        else
        {
            switch (rightChoice)
            {
                case 0:
                    if (isHover)
                    {
                        r = 3;
                    }
                    else
                    {
                        r = 2;
                    }
                    break;

                case 1:
                    if (isHover)
                    {
                        r = 9;
                    }
                    else
                    {
                        r = 8;
                    }
                    break;

                case 2:
                    if (isHover)
                    {
                        r = 1;
                    }
                    else
                    {
                        r = 0;
                    }
                    break;

                case 3:
                    if (isHover)
                    {
                        r = 7;
                    }
                    else
                    {
                        r = 6;
                    }
                    break;

                case 4:
                    if (isHover)
                    {
                        r = 5;
                    }
                    else
                    {
                        r = 4;
                    }
                    break;

                default:
                    break;
            }
        }

        return r;
    }

    /**
     * Draws the soft key panels, only when they changed.
     *
     * @param g The graphics.
     * @param left The left choice, -1 for none.
     * @param right The right choice, -1 for none.
     */
    private static final void drawPanels(Graphics g, int left, int right)
    {
        // Swap them if needed
        if ((left == 1 || left == -1 || left == 2) && (right == 0 || right == -1 || right == 2)
                || (left == 0 || left == -1 || left == 2) && (right == 1 || right == -1 || right == 2))
        {
            // Kinds 0 and 2 end up on the left and kind 1 on the right. E.g. (1, -1) becomes left
            // -1 and right 1, (-1, 0) becomes left 0 and right -1, and (0, 1) and (0, 4) stay as
            // they are.
            if (left == 1 || right == 2 || right == 0)
            {
                leftChoice = right;
                rightChoice = left;
            }
            else
            {
                leftChoice = left;
                rightChoice = right;
            }
        }
        else
        {
            leftChoice = left;
            rightChoice = right;
        }

        // The sides are stored above even on frames that draw nothing, so handlePanelTouch always
        // sees the current layout.
        if (!panelDirty || !panelActive)
        {
            return;
        }
        panelDirty = false;

        TextManager.selectFont(0);

        if (leftChoice != -1)
        {
            // The drawing is clipped to the panel area; the frame drawn there may be narrower than
            // the panel.
            TextManager.setClipRect(g, 0, panelBottomY, panelWidth, panelPad);
            int r = pickFrame(true, leftHover);
            int frameWidth = panelSprite.getWidth(r);
            // The frame is centred in the panel: a 30 pixel panel with a 20 pixel frame draws at x
            // 5.
            panelSprite.drawFrame(g, r, (panelWidth - frameWidth) / 2, panelBottomY, 0);
        }

        if (rightChoice != -1)
        {
            TextManager.setClipRect(g, panelRightX, panelBottomY, panelWidth, panelPad);
            int r = pickFrame(false, rightHover);
            int frameWidth = panelSprite.getWidth(r);
            panelSprite.drawFrame(g, r, panelRightX + (panelWidth - frameWidth) / 2, panelBottomY, 0);
        }
    }

    /** Handles the soft keys of the current scene. */
    private final static void handleInput()
    {
        // Scenes that never called loadPanelSprite, or are past releasePanel, get no soft key
        // handling.
        if (!panelActive)
        {
            return;
        }

        // Taps on a panel are first passed on as releases of the soft key codes -6 and -7.
        handlePanelTouch();

        // Right soft key
        if (isKeyJustPressed(19))
        {
            switch (currentScene)
            {
                case 1:
                    // The language menu has a back key only when it was opened from the options
                    // menu.
                    if (prevScene == 6)
                    {
                        goBack();
                    }
                    break;
                case 6:
                    goBack();
                    break;
                case 7:
                case 18:
                case 20:
                case 22:
                    goBack();
                    break;
                case 11:
                    goBack();
                    break;
                case 13:
                    // Scenes 13, 14 and 21 go straight to the main menu on this key.
                    setScene(4);
                    break;
                case 14:
                    setScene(4);
                    break;
                case 17:
                    // The score screen replays the same mode from the start.
                    startGame(GameData.levelIndex, 0);
                    break;
                case 19:
                    // Delete the last character of the player name
                    try
                    {
                        // On an empty name substring(0, -1) throws and the catch leaves it empty.
                        playerName = playerName.substring(0, playerName.length() - 1);
                    }
                    catch (Exception e)
                    {
                    }
                    break;
                case 21:
                    setScene(4);
                    break;
                default:
                    break;
            }
            // Keys are cleared so the press is handled only once.
            clearKeys();
        }
        // Left soft key
        else if (isKeyJustPressed(18))
        {
            switch (currentScene)
            {
                case 1:
                case 2:
                case 4:
                case 6:
                case 8:
                case 14:
                case 18:
                case 20:
                    // Menu scenes hand this key to MenuScreen by setting activatePending rather
                    // than acting here.
                    MenuScreen.activatePending = true;
                    break;

                case 10:
                    // During play the key opens the pause menu, or steps GameData's menu while
                    // that is open; it does nothing after game over.
                    if (!GameData.isGameOver())
                    {
                        if (!GameData.isMenuOpen())
                        {
                            setScene(8);
                            break;
                        }
                        GameData.nextMenuItem();
                    }
                    break;

                case 13:
                    if (GameData.isGameOver())
                    {
                        setScene(4);
                        break;
                    }
                    if (GameData.isGameOver() && GameData.levelIndex >= 0)
                    {
                        GameData.newGame(0, 0);
                        persistData(true);
                        startFade(10, 4);
                        setScene(9);
                    }
                    break;

                case 17:
                    goToMenu();
                    break;

                case 19:
                    // A blank name (empty or only spaces) is not saved and the screen stays.
                    if (playerName.trim().length() > 0)
                    {
                        // Replace the lowest record with the player's score and save it
                        saveRecord(GameData.levelIndex, findBestSlot(GameData.levelIndex, false), playerName, GameData.progress);
                        persistData(true);
                        setScene(4);
                    }

                    try
                    {
                        // The current frame is held for one second, whether or not anything was
                        // saved.
                        Thread.sleep(1000L);
                    }
                    catch (Exception e)
                    {
                    }
                    break;

                case 21:
                    // Starts the mode currently shown.
                    startGame(charSelected, 0);
                    break;

                default:
                    break;
            }
            clearKeys();
        }
    }

    /** Turns taps on the panels into soft key releases. */
    private static final void handlePanelTouch()
    {
        // While the left panel is held its pressed frame is drawn and the method returns before
        // any release check; otherwise both hovers are cleared and panelDirty is set, so the
        // panels are repainted every frame.
        if (leftChoice != -1)
        {
            if (isPressedIn(0, panelBottomY, panelWidth, panelPad))
            {
                leftHover = true;
                rightHover = false;
                panelDirty = true;
                return;
            }
            else
            {
                leftHover = false;
                rightHover = false;
                panelDirty = true;
            }

            // A release inside the left panel acts as the left soft key; the pointer is cleared so
            // the same tap is not handled again.
            if (isReleasedIn(0, panelBottomY, panelWidth, panelPad))
            {
                leftHover = false;
                rightHover = false;
                panelDirty = true;

                instance.keyReleased(-6);
                clearPointer();
                return;
            }
        }

        if (rightChoice != -1)
        {
            // Same handling for the right panel, which sends -7.
            if (isPressedIn(panelRightX, panelBottomY, panelWidth, panelPad))
            {
                leftHover = false;
                rightHover = true;
                panelDirty = true;
            }
            else
            {
                leftHover = false;
                rightHover = false;
                panelDirty = true;
            }

            if (isReleasedIn(panelRightX, panelBottomY, panelWidth, panelPad))
            {
                leftHover = false;
                rightHover = false;
                panelDirty = true;

                instance.keyReleased(-7);
                clearPointer();
                return;
            }
        }
    }

    private static Sprite getIconSprite()
    {
        // Sprite set 4, which initText loads for the help icons.
        return GameData.resources[4];
    }

    /** Starts the help text screen. */
    private static void initText()
    {
        // Set first so drawText and updateText run from the next frame.
        flags |= flagTextBox;

        sectionTitle = TextManager.getText(1);

        if (hardMode)
        {
            helpTexts = hardHelpTextIds;
        }
        else
        {
            helpTexts = helpTextIds;
        }

        linesPerPage = 0;
        textIndex = 0;

        // Loaded before the layout below, which needs panelPad and panelBottomY.
        loadPanelSprite();

        GameData.loadSet(4);
        TextManager.loadFont(0);

        titleY = 1;

        // One font line plus a pixel below the title at y 1.
        int minTop = 1 + (TextManager.getFontHeight() + 1);

        // Place the box under the title and above the panels
        textBoxY = (128 - helpBoxHeight - panelPad) / 2 - 2 * panelPad;
        // The box is helpBoxHeight tall. With height 64, panelPad 12 and font height 10
        // this gives (128 - 64 - 12) / 2 - 24 = 2, which is raised to the minimum of 12 below the
        // title.
        if (textBoxY < minTop)
        {
            textBoxY = minTop;
        }
        // If the box plus two panel heights would reach past the panel top, the box shrinks to fit
        // and is re-centred. With panelPad 12, panelBottomY 116 and textBoxY 12: 12 + 64 + 24 =
        // 100, so nothing changes.
        if (textBoxY + helpBoxHeight + 2 * panelPad > panelBottomY)
        {
            helpBoxHeight = panelBottomY - textBoxY - 2 * panelPad;
            textBoxY = (128 - helpBoxHeight) / 2 - 2 * panelPad;
        }

        // The first page of text 0 is shown with the icons for text 0; the box is 102 pixels wide.
        setTextBox(TextManager.getText(helpTexts[textIndex]), 102, helpBoxHeight, true, slotIndices[0], GameData.resources[4], Graphics.HCENTER);

        // The box is centred by its full width as reported by TextManager.
        textBoxX = (128 - TextManager.getBoxSize(true, 102)) / 2;
    }

    private static final void closeText()
    {
        flags &= ~flagTextBox;

        // Frees the icon set that initText loaded.
        GameData.unloadSprite(4);

        clearTextBox();
    }

    private static final void drawText(Graphics g)
    {
        if ((flags & flagTextBox) == 0)
        {
            return;
        }

        if (background != null)
        {
            g.drawImage(background, 0, 0, 0);
        }

        TextManager.selectFont(0);
        TextManager.drawText(sectionTitle, g, 128, 64, titleY, Graphics.HCENTER | Graphics.TOP);

        drawTextBox(g, textBoxX, textBoxY);

        // Kind 1 lands on the right after drawPanels swaps, so the right soft key goes back.
        drawPanels(g, 1, -1);
    }

    private static final void updateText()
    {
        if ((flags & flagTextBox) == 0)
        {
            return;
        }

        // handleInput may leave the scene on the back key, so paging stops when currentScene has
        // changed.
        handleInput();
        if (currentScene != 7)
        {
            return;
        }

        // Past the last or first page the next or previous text is shown
        int dx = pollScroll();
        if (dx > 0 && textIndex + 1 < helpTexts.length)
        {
            textIndex++;
            setTextBox(TextManager.getText(helpTexts[textIndex]),
                    102, helpBoxHeight, true, slotIndices[textIndex], getIconSprite(), Graphics.HCENTER);
        }
        else if (dx < 0 && textIndex > 0)
        {
            textIndex--;
            // The previous text opens on its last page so reading backwards continues from its
            // end.
            setTextBox(TextManager.getText(helpTexts[textIndex]),
                    102, helpBoxHeight, false, slotIndices[textIndex], getIconSprite(), Graphics.HCENTER);
        }
    }

    /**
     * Prepares the paged text box.
     *
     * @param text The text.
     * @param width The box width.
     * @param height The box height.
     * @param firstPage True to start on the first page, false on the last one.
     * @param icons Frames of the icon sprite drawn above the text, or null.
     * @param sprite The sprite holding those frames.
     * @param anchor The text anchor.
     */
    private static final void setTextBox(String text, int width, int height, boolean firstPage, int[] icons, Sprite sprite, int anchor)
    {
        GameData.loadSet(9);

        // The margin is the width of frame 0 of set 9 plus 1, and the text wraps inside both
        // margins: a 6 pixel frame gives 7, so a 102 pixel box wraps at 88.
        int pad = GameData.resources[9].getWidth(0) + 1;
        wrappedText = TextManager.wrapText(text, width - 2 * pad);

        textAreaHeight = TextManager.getBoxSize(false, height);
        textPickIndices = icons;
        iconSprite = sprite;

        if (textPickIndices != null)
        {
            if (iconRowSize == null)
            {
                iconRowSize = new int[2];
                iconBounds = new int[4];
            }
            measureLines(iconRowSize);
            // An icon row with a positive width is centred in the box and takes up to 25 pixels of
            // the text area.
            if (iconRowSize[0] > 0)
            {
                textPadX = (102 - iconRowSize[0]) / 2;
                textPadY = pad;

                textAreaHeight -= Math.min(25, iconRowSize[1]);
            }
        }

        int advance = TextManager.getFontHeight(0);

        // Three margins are left out of the area: an area of 64 with margin 7 and font height 10
        // gives (64 - 21) / 10 = 4 lines.
        int linesFit = (textAreaHeight - 3 * pad) / advance;
        textBoxSlotW = width;
        textBoxH = height;
        textLineGap = pad;
        linesPerPage = linesFit;
        int totalLines = TextManager.getLineCount();
        // Pages round up: 9 lines at 4 per page give 2 + 1 = 3 pages.
        pageCount = totalLines / linesFit + (totalLines % linesFit > 0 ? 1 : 0);
        if (firstPage)
        {
            currentPage = 0;
        }
        else
        {
            currentPage = pageCount - 1;
        }

        // Page arrows under the box
        Sprite textSprite = GameData.resources[2];
        int arrowWidth = textSprite.getWidth(6);
        // The gap is one third of the arrow width. A 12-pixel arrow gives 4,
        // placing arrowX at 62, the left arrow at 46 and the right arrow at 70.
        int arrowGap = arrowWidth / 3;

        arrowOffset = 0;
        arrowDirRight = true;
        arrowX = (128 - arrowGap) / 2;
        arrowLeftX = arrowX - arrowWidth - arrowGap;
        arrowRightX = arrowX + arrowGap * 2;
        // With a 12 pixel arrow the swing is 3; the cap of arrowLeftX - 1 stops it from growing
        // past the space left of the arrow.
        arrowSwing = Math.min(arrowWidth / 4, arrowLeftX - 1);

        // Touch area for paging, above the panels
        scrollOffset = 0;
        // Taps on the panels do not page while the panels are active.
        textMaxY = 128;
        if (panelActive)
        {
            textMaxY = panelBottomY;
        }

        textFlags = anchor;
        textDrawX = textLineGap;
        textDrawY = textLineGap;
        // The anchor bits are the Graphics constants: HCENTER (1) puts x mid-box, 51 in a 102
        // pixel box; RIGHT (8) puts it one margin from the right; VCENTER (2) adds half the height
        // to y; BOTTOM (0x20) puts y one margin from the bottom.
        if ((anchor & 1) != 0)
        {
            textDrawX = textBoxSlotW / 2;
        }
        else if ((anchor & 8) != 0)
        {
            textDrawX = textBoxSlotW - textLineGap;
        }

        if ((anchor & 2) != 0)
        {
            textDrawY += textBoxH / 2;
        }
        else if ((anchor & 0x20) != 0)
        {
            textDrawY = textBoxH - textLineGap;
        }

        // With icons the text starts below their row and one more margin.
        if (textPickIndices != null && textPickIndices.length > 0)
        {
            textDrawY += iconRowSize[1] + textLineGap;
        }
    }

    private static final void clearTextBox()
    {
        wrappedText = null;
        iconRowSize = null;
        iconBounds = null;
        iconSprite = null;

        // Frees the frame set loaded by setTextBox.
        GameData.unloadSprite(9);
    }

    /** Draws the current page of the text box. */
    private static final void drawTextBox(Graphics g, int x, int y)
    {
        // Nothing is drawn without text or when the page is past the end.
        if (wrappedText != null && currentPage < pageCount)
        {
            drawBox(g, wrappedText, x, y);
            if (textPickIndices != null && textPickIndices.length > 0)
            {
                drawLines(g, x + textPadX, y + textPadY);
            }
            int firstLine = currentPage * linesPerPage;
            int lineCount = linesPerPage;
            TextManager.drawTextWrapped(wrappedText, g, textBoxSlotW - 2 * textLineGap, x + textDrawX, y + textDrawY, firstLine, lineCount, textFlags);
        }
    }

    /**
     * Draws the box frame and the swinging page arrows under it.
     *
     * @param g The graphics.
     * @param text The box text.
     * @param x The box left.
     * @param y The box top.
     */
    public static final void drawBox(Graphics g, String text, int x, int y)
    {
        FramePainter.drawFrame(g, GameData.resources[9], x, y, x + textBoxSlotW, y + textBoxH, 8, 0, 1, 3, 2, 4, 5, 6, 7);

        // The arrows sit three margins below the box.
        int by = y + textBoxH + textLineGap * 3;

        Sprite textSprite = GameData.resources[2];
        // The left arrow takes the offset and the right one its negative, so they move in opposite
        // directions.
        textSprite.drawFrame(g, 8, arrowLeftX + arrowOffset, by, 0);
        textSprite.drawFrame(g, 6, arrowRightX - arrowOffset, by, 0);

        // The offset changes by one per frame and turns when it passes the swing: with swing 3 it
        // runs 0, -1 down to -4, then back up to 4.
        if (arrowDirRight)
        {
            arrowOffset--;
            if (arrowOffset < -arrowSwing)
            {
                arrowDirRight = false;
            }
        }
        else
        {
            arrowOffset++;
            if (arrowOffset > arrowSwing)
            {
                arrowDirRight = true;
            }
        }
    }

    /**
     * Pages the text box by a tap on either screen half or by the keys.
     *
     * @return -1 or 1 when paging went past the first or last page, else 0.
     */
    private static final int pollScroll()
    {
        int direction = 0;
        boolean left = false;
        boolean right = false;

        // Used as a width: the left area runs from scrollOffset to 64 and the right from 64 to 128
        // - scrollOffset, two 64 pixel halves when the offset is 0.
        int pressX = 64 - scrollOffset;
        if (isReleasedIn(scrollOffset, 0, pressX, textMaxY))
        {
            left = true;
            clearPointer();
        }
        else if (isReleasedIn(64, 0, pressX, textMaxY))
        {
            right = true;
            clearPointer();
        }
        // Keys are read after taps, so either kind of input pages.
        if (isPrevKey())
        {
            left = true;
        }
        else if (isNextKey())
        {
            right = true;
        }

        // Paging past either end reports a direction instead of moving: with 3 pages on page 2,
        // right returns 1 and the page stays.
        if (left)
        {
            if (currentPage > 0)
            {
                currentPage--;
            }
            else
            {
                direction = -1;
            }
        }
        if (right)
        {
            if (currentPage + 1 < pageCount)
            {
                currentPage++;
            }
            else
            {
                direction = 1;
            }
        }
        return direction;
    }

    /**
     * Measures the icon frames drawn above the text.
     *
     * @param sizes Receives the total width and the largest height.
     */
    private static void measureLines(int[] sizes)
    {
        if (textPickIndices != null)
        {
            // Starts at -2 so the 2 pixel gap counts only between icons: two 10 pixel icons give
            // -2 + 12 + 12 = 22.
            int totalWidth = -2;
            int maxHeight = 0;
            for (int i = 0; i < textPickIndices.length; i++)
            {
                // Indices 2 and 3 of iconBounds are read as the frame width and height.
                iconSprite.getBounds(iconBounds, textPickIndices[i], 0, 0, 0, 0);

                totalWidth += iconBounds[2] + 2;

                if (iconBounds[3] > maxHeight)
                {
                    maxHeight = iconBounds[3];
                }
            }
            sizes[0] = totalWidth;
            sizes[1] = maxHeight;
        }
    }

    /** Draws the icon frames above the text in a row, 2 pixels apart. */
    private static void drawLines(Graphics g, int x, int y)
    {
        if (textPickIndices != null)
        {
            int drawX = x;
            for (int i = 0; i < textPickIndices.length; i++)
            {
                int glyphIndex = textPickIndices[i];

                iconSprite.getBounds(iconBounds, glyphIndex, 0, 0, 0, 0);
                iconSprite.draw(g, glyphIndex, 0, drawX, y, 0);

                // Each next icon starts 2 pixels after the previous one's width.
                drawX += iconBounds[2] + 2;
            }
        }
    }

    private static void showInfo()
    {
        flags |= flagInfo;
        loadPanelSprite();

        // The info text is text 51, a blank line, then text 23 as returned by getTextWithVersion.
        infoText = TextManager.getTextWithVersion(TextManager.getText(23));
        String prefix = TextManager.getText(51) + "\n\n";
        infoText = prefix + infoText;

        // Prepared for scrolling in an 85 pixel wide area.
        TextManager.prepareScroll(infoText, 85);
    }

    private static void hideInfo()
    {
        flags &= ~flagInfo;

        TextManager.clearText();
    }

    private static void drawInfo(Graphics g)
    {
        if ((flags & flagInfo) == 0)
        {
            return;
        }

        // Background and text are repainted only when updateScroll returns true; the panel check
        // runs every frame.
        if (TextManager.updateScroll())
        {
            if (background != null)
            {
                g.drawImage(background, 0, 0, 0);
            }

            TextManager.drawPanel(infoText, g, null, 0);
        }

        drawPanels(g, 1, -1);
    }

    private static void updateInfo()
    {
        if ((flags & flagInfo) == 0)
        {
            return;
        }

        handleInput();
    }

    /** Starts the opening wipe into a level. */
    public static void beginWipe()
    {
        panelDirty = true;

        // Starts from a 32 by 32 window.
        wipeW = 32;
        wipeH = wipeW;

        // The level is drawn into the back buffer and covered by four black bars around the
        // centred window: with a height of 32 the top bar is 48 high and the bottom one starts at
        // y 80.
        GameData.draw(bufferGraphics, false);
        bufferGraphics.setClip(0, 0, 128, 128);
        bufferGraphics.setColor(0);

        // Black all around a centered window
        bufferGraphics.fillRect(0, 0, 128, (128 - wipeH) / 2);
        bufferGraphics.fillRect(0, (128 + wipeH) / 2, 128, (128 - wipeH) / 2);
        bufferGraphics.fillRect(0, 0, (128 - wipeW) / 2, 128);
        bufferGraphics.fillRect((128 + wipeW) / 2, 0, (128 - wipeW) / 2, 128);

        wipeDelay = 0;
    }

    public static void updateWipe()
    {
        // Waits until drawWipe has counted past 40 frames.
        if (wipeDelay <= 40)
        {
            return;
        }

        // The window grows 12 pixels per update, so from 32 it reaches 128 after 8 updates.
        wipeW += 12;
        wipeH += 12;

        if (wipeW >= 128)
        {
            // A full window ends the wipe: play starts with GameData's selection at 0, and its
            // menu is laid out for any level but 2.
            setScene(10);
            GameData.setSelection(0);
            if (GameData.levelIndex != 2)
            {
                GameData.layoutMenu();
            }
        }
    }

    public static void drawWipe(Graphics g)
    {
        // During the delay nothing is drawn, so the frame made by beginWipe stays on screen.
        if (wipeDelay <= 40)
        {
            wipeDelay++;
            return;
        }

        GameData.draw(bufferGraphics, false);
        bufferGraphics.setClip(0, 0, 128, 128);
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, 128, (128 - wipeH) / 2);
        bufferGraphics.fillRect(0, (128 + wipeH) / 2, 128, (128 - wipeH) / 2);
        bufferGraphics.fillRect(0, 0, (128 - wipeW) / 2, 128);
        bufferGraphics.fillRect((128 + wipeW) / 2, 0, (128 - wipeW) / 2, 128);
    }

    public static void collectGarbage()
    {
        System.gc();
    }

    /** Starts the closing stripes after a level. */
    public static void startStripes()
    {
        panelDirty = true;
        stripeOffset = 0;

        // The level is drawn once; the stripes then grow over it.
        GameData.draw(bufferGraphics, true);
    }

    /** Goes to the next level, or to the record screens once the game is over. */
    public static void updateStripes()
    {
        panelDirty = true;

        // drawStripes adds 2 per frame, so the width passes 12 after 7 frames (14).
        if (stripeOffset > 12)
        {
            if (!GameData.isGameOver())
            {
                // The stored records are reloaded before the next level begins with the wipe (15).
                persistData(false);
                GameData.startNewGame();
                setScene(15);
            }
            else
            {
                // The score is compared with the lowest record of the mode: beating it (e.g. 1700
                // against 1600) leads to name entry (19), and a tie or less to the score screen
                // (17).
                int key = readRecordScore(GameData.levelIndex, findBestSlot(GameData.levelIndex, false));
                if (GameData.progress > key)
                {
                    setScene(19);
                }
                else
                {
                    setScene(17);
                }
            }
        }
    }

    public static void drawStripes(Graphics g)
    {
        int stripeWidth = 12;

        g.setColor(0);
        // Ten stripes start 12 pixels apart and widen by 2 each frame, so neighbouring stripes
        // meet once the width reaches 12.
        for (int i = 0; i < 10; i++)
        {
            g.fillRect(i * stripeWidth, 0, stripeOffset, 128);
        }

        stripeOffset += 2;
    }

    public static void onResume()
    {
    }

    public static void loadTitle()
    {
        // One empty slot; updateTitle and drawTitle skip null entries.
        titleSprites = new Sprite2[1];
        background = TextManager.loadImage("/3", 5);
    }

    public static void updateTitle()
    {
        for (int i = 0; i < titleSprites.length; i++)
        {
            if (titleSprites[i] != null)
            {
                titleSprites[i].update();
            }
        }
    }

    public static void drawTitle(Graphics g)
    {
        if (background != null)
        {
            g.drawImage(background, 0, 0, 0);
        }

        for (int i = 0; i < titleSprites.length; i++)
        {
            if (titleSprites[i] != null)
            {
                titleSprites[i].paint(g, 0, 0);
            }
        }
    }

    private static final void enableGame()
    {
        flags |= flagGame;
    }

    private static final void disableGame()
    {
        flags &= ~flagGame;
        TextManager.freeResources();
    }

    private static final void resumeGame()
    {
        flags |= flagGame;
    }

    private static final void drawGame(Graphics g)
    {
        if ((flags & flagGame) == 0)
        {
            return;
        }

        // Drawn only while flagGame is set.
        GameData.draw(g, true);
    }

    private static final void loadScore()
    {
        // Sets are loaded only when missing; the box size is set only together with the first load
        // of set 9.
        if (GameData.resources[9] == null)
        {
            GameData.loadSet(9);
            scoreBoxW = 102;
            scoreBoxH = 64;
        }

        if (GameData.resources[8] == null)
        {
            GameData.loadSet(8);
        }

        // The backdrop image depends on the current stage.
        scoreImage = TextManager.loadImage("/3", GameData.levelResourceIds[GameData.stageIndex]);

        scoreText = TextManager.getText(37);
        scoreText = scoreText + "\n" + TextManager.getText(39);

        // Lowest record of the current mode
        int slot = GameData.levelIndex;
        int idx = findBestSlot(slot, false);
        // Names are zero-padded to 20 bytes; trim removes the padding.
        scoreText = scoreText + "\n" + readRecordName(slot, idx).trim() + " - " + readRecordScore(slot, idx);

        loadPanelSprite();
    }

    private static final void drawScore(Graphics g)
    {
        int x = 8;
        int y = 25;

        TextManager.selectFont(0);

        g.drawImage(scoreImage, 0, 0, 0);

        // The box is drawn at (8, 25) with padding of a tenth of its width.
        TextManager.drawMenuBox(g, scoreText, "", x, y, scoreBoxW, scoreBoxH, scoreBoxW / 10);

        // The icon sits 5/6 across and 2/5 down the box: (93, 50) for a 102 by 64 box.
        GameData.resources[8].drawFrame(g, 0, x + scoreBoxW * 5 / 6, y + scoreBoxH * 2 / 5, 0);
    }

    private static void goToMenu()
    {
        setScene(4);
    }

    private static final void updateGame()
    {
        if ((flags & flagGame) == 0)
        {
            return;
        }

        // Touches become key presses before GameData.update reads input.
        simulateKeys();
        GameData.update();

        // Fire or digit 5 steps GameData's menu while it is open.
        if (GameData.isMenuOpen() && (GameBase.isKeyJustPressed(5) || GameBase.isKeyJustPressed(11)))
        {
            GameData.nextMenuItem();
        }
    }

    /**
     * Writes a record into the buffer.
     *
     * @param mode The game mode.
     * @param record The record slot.
     * @param name The player name, cut to 20 bytes.
     * @param score The score.
     */
    public static final void saveRecord(int mode, int record, String name, int score)
    {
        byte[] nameBytes = name.getBytes();
        // Start of the record: mode 1 slot 2 starts at 2 + 6 * 24 = 146.
        int offset = 2 + (record + mode * 4) * 24;
        int off = offset;

        // Name, padded with zeros
        int end = off + 20;
        // Name bytes beyond 20 are dropped; a shorter name is padded with zeros.
        while (off < end)
        {
            if (off - offset < nameBytes.length)
            {
                recordBuffer[off] = nameBytes[off - offset];
            }
            else
            {
                recordBuffer[off] = 0;
            }
            off++;
        }

        // Score, big-endian
        end = off + 4;
        // From here offset marks the start of the 4 score bytes.
        offset += 20;
        while (off < end)
        {
            if (off - offset < 4)
            {
                // Byte k takes bits 8 * (3 - k) and up, big-endian: 1600 (0x640) is stored as 0,
                // 0, 6, 0x40.
                recordBuffer[off] = (byte) ((score & (255 << (8 * (3 - (off - offset))))) >> (8 * (3 - (off - offset))));
            }
            off++;
        }
    }

    /**
     * Reads the name of a record from the buffer.
     *
     * @param mode The game mode.
     * @param record The record slot.
     */
    public static final String readRecordName(int mode, int record)
    {
        byte[] nameBytes = new byte[20];
        int offset = 2 + (record + mode * 4) * 24;
        int off = offset;

        int end = off + 20;
        while (off < end)
        {
            if (off - offset < nameBytes.length)
            {
                nameBytes[off - offset] = recordBuffer[off];
            }
            off++;
        }
        // Built with the platform's default encoding; the zero padding stays and callers trim it.
        return new String(nameBytes);
    }

    /**
     * Reads the score of a record from the buffer.
     *
     * @param mode The game mode.
     * @param record The record slot.
     */
    public static final int readRecordScore(int mode, int record)
    {
        int offset = 2 + (record + mode * 4) * 24 + 20;
        int off = offset;
        int v = 0;

        int end = off + 4;
        while (off < end)
        {
            if (off - offset < 4)
            {
                // Stored bytes are signed, so negative ones are masked back to 0 to 255: 0xC8 is
                // read as -56 and becomes 200.
                int t = recordBuffer[off];
                if (t < 0)
                {
                    t = (t & 0xFF) | 0x80;
                }
                // Bytes are shifted back into place: 0, 0, 6, 0x40 gives 1600.
                v = v | (t << (8 * (3 - (off - offset))));
            }
            off++;
        }
        return v;
    }

    /**
     * Returns the slot of the lowest or highest score of a mode.
     *
     * @param mode The game mode.
     * @param greater If true, returns the highest score.
     */
    public static int findBestSlot(int mode, boolean greater)
    {
        // Starts from the opposite extreme so the first slot always wins, and strict comparison
        // keeps the earliest slot on ties: scores 500, 300, 300, 900 give slot 1 for the lowest.
        int best = greater ? Integer.MIN_VALUE : Integer.MAX_VALUE;
        int score;
        int bestSlot = 0;
        for (int i = 0; i < 4; i++)
        {
            score = readRecordScore(mode, i);
            if ((!greater && score < best) || (greater && score > best))
            {
                best = score;
                bestSlot = i;
            }
        }
        return bestSlot;
    }

    /**
     * Saves the settings and records, or loads them.
     *
     * @param save True to save, false to load.
     */
    public static void persistData(boolean save)
    {
        if (save)
        {
            boolean soundOn = soundEnabled;
            // The two setting bytes are written into the buffer before it goes to the store.
            writeByte(recordBuffer, 0, (byte) (soundOn ? 1 : 0));

            writeByte(recordBuffer, 1, (byte) languageIndex);
        }

        try
        {
            // The store is created if it does not exist yet.
            RecordStore rs = RecordStore.openRecordStore("/jumping_monkey.sav", true);

            if (rs.getNumRecords() <= 0)
            {
                // Nothing saved yet: no language chosen
                if (!save)
                {
                    rs.closeRecordStore();
                    // languageIndex -1 makes leaving the loading scene fade to the language choice
                    // (scene 1) instead of scene 2.
                    languageIndex = -1;
                    return;
                }

                // On the first save the default records for modes 0 to 2 are written over the
                // buffer before the record is added.
                for (int diff = 0; diff < 3; diff++)
                {
                    for (int i = 0; i < 4; i++)
                    {
                        saveRecord(diff, i, "CHIP", defaultScores[diff][i]);
                    }
                }

                rs.addRecord(recordBuffer, 0, recordBuffer.length);
            }
            else if (save)
            {
                // On later saves record 1 is replaced as a whole.
                rs.setRecord(1, recordBuffer, 0, recordBuffer.length);
            }
            else
            {
                // Loading fills the whole buffer from record 1.
                rs.getRecord(1, recordBuffer, 0);
            }
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
        }

        if (!save)
        {
            // A failed store access leaves the buffer as it was, and the language is read from it
            // anyway.
            languageIndex = readByte(recordBuffer, 1);

            // GameData's labels are refreshed with the four records of the current mode.
            for (int i = 0; i < 4; i++)
            {
                GameData.setLabel(i, readRecordScore(GameData.levelIndex, i), readRecordName(GameData.levelIndex, i).trim());
            }
        }
    }

    private static final void releaseKeys()
    {
        // All directions are released first so only the newly touched key stays down.
        FrozenJump.game.keyReleased(LEFT);
        FrozenJump.game.keyReleased(RIGHT);
        FrozenJump.game.keyReleased(UP);
        FrozenJump.game.keyReleased(DOWN);
    }

    /** Turns a touch on the left, middle or right third of the screen into a key press. */
    public static void simulateKeys()
    {
        // A negative coordinate means there is no touch.
        if (GameBase.pointerY < 0 || GameBase.pointerX < 0)
        {
            return;
        }

        int key;
        // The screen is split into thirds of 128: x 0 to 41 is left, 42 to 84 fire, 85 and up
        // right.
        if (GameBase.pointerX < 42)
        {
            key = LEFT;
        }
        else if (GameBase.pointerX < 85)
        {
            key = FIRE;
        }
        else
        {
            key = RIGHT;
        }

        if (key != -99)
        {
            releaseKeys();
            FrozenJump.game.keyPressed(key);
        }
        else
        {
            GameBase.clearKeys();
        }

        // When the touch ends the pointer is cleared; fire is released as a key, while for left
        // and right all keys are cleared.
        if (GameBase.touchReleased)
        {
            GameBase.clearPointer();
            if (key == FIRE)
            {
                FrozenJump.game.keyReleased(key);
            }
            else
            {
                GameBase.clearKeys();
            }
        }
    }

    /** Multi-tap name entry on the keys 1 to 9. */
    public static final void readNameInput()
    {
        int keyIdx = -1;
        if (GameBase.isKeyJustPressed(7))
        {
            keyIdx = 0;
        }
        else if (GameBase.isKeyJustPressed(8))
        {
            keyIdx = 1;
        }
        else if (GameBase.isKeyJustPressed(9))
        {
            keyIdx = 2;
        }
        else if (GameBase.isKeyJustPressed(10))
        {
            keyIdx = 3;
        }
        else if (GameBase.isKeyJustPressed(11))
        {
            keyIdx = 4;
        }
        else if (GameBase.isKeyJustPressed(12))
        {
            keyIdx = 5;
        }
        else if (GameBase.isKeyJustPressed(13))
        {
            keyIdx = 6;
        }
        else if (GameBase.isKeyJustPressed(14))
        {
            keyIdx = 7;
        }
        else if (GameBase.isKeyJustPressed(15))
        {
            keyIdx = 8;
        }

        // Replace the last letter when cycling the same key or when the name is full
        if ((nameCooldown > 0 && keyIdx >= 0 && nameLastKey == keyIdx) || (keyIdx >= 0 && playerName.length() >= 5))
        {
            try
            {
                playerName = playerName.substring(0, playerName.length() - 1);
            }
            catch (Exception ignored)
            {
            }
        }

        // Two presses of digit 2 within 20 updates first append "a", then replace it with "b"; a
        // different key starts its row at the first letter. With the initial "Player" (6 letters)
        // any first press replaces the final "r", since a name of 5 or more letters always loses
        // its last one.
        if (keyIdx >= 0 && nameLastKey != keyIdx)
        {
            nameCharIndex = 0;
        }
        if (keyIdx >= 0)
        {
            playerName = playerName + keypadLetters[keyIdx][nameCharIndex];
            nameCharIndex++;
            nameCharIndex %= keypadLetters[keyIdx].length;
            nameCooldown = 20;
            nameLastKey = keyIdx;
            GameBase.clearKeys();
        }
        // Once the cooldown runs out the next press, even of the same key, appends a new letter
        // from the start of its row.
        if (nameCooldown > 0)
        {
            nameCooldown--;
        }
        else
        {
            nameCharIndex = 0;
        }
    }

    private static final void loadNameScreen()
    {
        titleImage = TextManager.loadImage("/3", 5);
        loadPanelSprite();
        TextManager.loadFont(0);

        // A touch device has no keypad for the multi-tap entry, so the name is typed in a form.
        if (instance.hasPointerEvents())
        {
            nameInputForm = new NameInputForm(TextManager.getText(38));
            // Display.setCurrent puts the form on the device screen in place of the game canvas.
            Display.getDisplay(FrozenJump.instance).setCurrent(nameInputForm);
        }
    }

    private static final void drawNameScreen(Graphics g)
    {
        g.drawImage(titleImage, 0, 0, 0);
        TextManager.selectFont(0);

        TextManager.drawText(TextManager.getText(38), g, 128, 64, 32, Graphics.HCENTER);
        TextManager.drawText(TextManager.getText(36), g, 128, 64, 64, Graphics.HCENTER);

        // Blinking cursor after the name
        String nameDisplay = playerName;
        // The "/" cursor shows on frames whose count modulo 5 is 3 or 4.
        if (GameBase.frameCount % 5 > 2)
        {
            nameDisplay = nameDisplay + "/";
        }

        int lineSpacing = TextManager.getFontHeight();
        TextManager.drawText(nameDisplay, g, 128, 64 - 5 * lineSpacing / 2, 64 + 2 * lineSpacing, Graphics.VCENTER);

        // The right panel, whose key deletes a letter, is shown only while there is a letter to
        // delete.
        if (playerName.length() > 0)
        {
            drawPanels(g, 0, 1);
        }
        else
        {
            drawPanels(g, 0, -1);
        }
    }

    private static final void updateNameScreen()
    {
        readNameInput();
    }

    private static void loadCharSelect()
    {
        GameData.loadSet(15);
        charSheet = GameData.resources[15];
        charImages = new Image[3];
        charValues = new int[3];
        // Image 6 + i of pack "/3" and the highest record are loaded for each mode.
        for (int i = 0; i < 3; i++)
        {
            charImages[i] = TextManager.loadImage("/3", 6 + i);
            int best = findBestSlot(i, true);
            charValues[i] = readRecordScore(i, best);
        }
        charBackground = TextManager.loadImage("/3", 5);

        charSelected = 0;
        charTarget = 0;
        charImageW = charImages[0].getWidth();
        charImageH = charImages[0].getHeight();
        charImageX = (128 - charImageW) / 2;
        charImageY = (128 - charImageH) / 2;
        charSlideX = charImageX;

        // Arrows centered in the space beside the image
        arrowW = charSheet.getWidth(3);
        arrowH = charSheet.getHeight(3);
        // The arrows are centred in the space beside the image: a 64 pixel image gives charImageX
        // 32, so a 12 pixel arrow sits at x 10 and its mirror at 106.
        leftArrowX = (charImageX - arrowW) / 2;
        rightArrowX = 128 - leftArrowX - arrowW;
        arrowY = (128 - arrowH) / 2;

        charLabel = TextManager.getText(39) + ": " + charValues[charSelected];
    }

    private static void updateCharSelect()
    {
        // Input is read only while no slide runs.
        if (charSelected == charTarget)
        {
            int arrowAreaW = leftArrowX + arrowW;
            // The left area runs from x 0 to the arrow's right edge, above the panels; left wraps
            // from mode 0 to 2 and slides the image right.
            if (GameBase.isPressedIn(0, 0, arrowAreaW, panelBottomY) || GameBase.isLeftKey())
            {
                charTarget = charSelected - 1;
                if (charTarget < 0)
                {
                    charTarget = 2;
                }
                charSlideDir = 1;
            }
            else if (GameBase.isPressedIn(rightArrowX, 0, arrowAreaW, panelBottomY) || GameBase.isRightKey())
            {
                charTarget = charSelected + 1;
                // Right wraps from mode 2 to 0 and slides the image left.
                charTarget %= 3;
                charSlideDir = -1;
            }
        }
        else
        {
            charSlideX += charSlideDir * slideSpeed;
            // A slide ends when the image has moved 128 pixels either way, 11 updates at 12
            // pixels; then the target becomes the selection and its label is rebuilt.
            if ((charSlideDir > 0 && charSlideX >= 128 + charImageX) || (charSlideDir < 0 && charSlideX <= -charImageX - charImageW))
            {
                charSlideX = charImageX;
                charSlideDir = 0;
                charSelected = charTarget;
                charLabel = TextManager.getText(39) + ": " + charValues[charSelected];
            }
        }
    }

    private static void drawCharSelect(Graphics g)
    {
        g.drawImage(charBackground, 0, 0, 0);
        g.drawImage(charImages[charSelected], charSlideX, charImageY, 0);
        if (charTarget != charSelected)
        {
            // The incoming image follows one gap plus one image width away, 128 pixels for a
            // centred 64 pixel image; it trails on the left when sliding right.
            int offset = -(2 * charImageX + charImageW);
            if (charSlideDir < 0)
            {
                offset = -offset;
            }
            g.drawImage(charImages[charTarget], charSlideX + offset, charImageY, 0);
        }
        else
        {
            // Name and score sit a twentieth of the image height above and below it, and only
            // while nothing slides.
            int labelSpacing = charImageH / 20;
            TextManager.drawText(TextManager.getText(charLabelIds[charSelected]), g, 108, 64, charImageY - labelSpacing, Graphics.HCENTER | Graphics.BOTTOM);
            TextManager.drawText(charLabel, g, 108, 64, charImageY + charImageH + labelSpacing, Graphics.HCENTER);
        }

        int arrowAreaW = leftArrowX + arrowW;
        // An arrow shows its pressed frame while its area is touched or its key is held.
        if (!GameBase.isPressedIn(0, 0, arrowAreaW, panelBottomY) && !GameBase.isLeftKey())
        {
            charSheet.drawFrame(g, 2, leftArrowX, arrowY, 0);
        }
        else
        {
            charSheet.drawFrame(g, 3, leftArrowX, arrowY, 0);
        }
        if (!GameBase.isPressedIn(rightArrowX, 0, arrowAreaW, panelBottomY) && !GameBase.isRightKey())
        {
            charSheet.drawFrame(g, 0, rightArrowX, arrowY, 0);
        }
        else
        {
            charSheet.drawFrame(g, 1, rightArrowX, arrowY, 0);
        }

        // A tap released on the image, select or digit 5 starts the shown mode from the draw
        // method.
        if (GameBase.isReleasedIn(charImageX, 0, charImageW, panelBottomY) || GameBase.isSelectPressed() || GameBase.isKeyJustPressed(11))
        {
            startGame(charSelected, 0);
        }

        drawPanels(g, 0, 1);
    }

    private static void unloadCharSelect()
    {
        charSheet = null;
        charImages = null;
        charBackground = null;
        charValues = null;
        charLabel = null;
    }

    public static boolean isHardMode()
    {
        return hardMode;
    }

    /** Builds one high score page per game mode. */
    private static void loadStats()
    {
        // Uses the same layout rules as initText, with statsBoxH in place of helpBoxHeight.
        flags |= flagStats;
        statsHeader = TextManager.getText(39);
        linesPerPage = 0;
        loadPanelSprite();
        TextManager.loadFont(0);
        int minTop = 1 + (TextManager.getFontHeight() + 1);
        statsBoxY = (128 - statsBoxH) / 2 - 2 * panelPad;
        if (statsBoxY < minTop)
        {
            statsBoxY = minTop;
        }
        if (statsBoxY + statsBoxH + 2 * panelPad > panelBottomY)
        {
            statsBoxH = panelBottomY - statsBoxY - 2 * panelPad;
            statsBoxY = (128 - statsBoxH) / 2 - 2 * panelPad;
        }
        statsLines = new String[3];
        for (int diff = 0; diff < 3; diff++)
        {
            // Each mode's four records are sorted high to low into one page: the mode name, then
            // lines such as "1-CHIP 2000".
            int[] vals = new int[4];
            String[] names = new String[4];
            for (int rank = 0; rank < 4; rank++)
            {
                vals[rank] = readRecordScore(diff, rank);
                names[rank] = readRecordName(diff, rank).trim();
            }
            sortDescending(vals, names);
            statsLines[diff] = TextManager.getText(charLabelIds[diff]) + ":\n";
            for (int r = 0; r < 4; r++)
            {
                statsLines[diff] = statsLines[diff] + (r + 1) + "-" + names[r] + " " + vals[r] + "\n";
            }
        }

        // The text is centred both ways; there is no frame row.
        setTextBox(statsLines[0], 115, statsBoxH, true, null, null, Graphics.HCENTER | Graphics.VCENTER);
        // The box is centred by its full width as reported by TextManager.
        statsBoxX = (128 - TextManager.getBoxSize(true, 115)) / 2;
        // Page 0 shows mode 0.
        statsPage = 0;
    }

    private static final void unloadStats()
    {
        flags &= ~flagStats;
        statsHeader = null;
        statsLines = null;
        GameData.unloadSprite(4);
        clearTextBox();
    }

    private static final void drawStats(Graphics g)
    {
        if ((flags & flagStats) == 0)
        {
            return;
        }

        if (background != null)
        {
            g.drawImage(background, 0, 0, 0);
        }

        TextManager.selectFont(0);
        TextManager.drawText(statsHeader, g, 128, 64, statsTextY, Graphics.HCENTER | Graphics.TOP);

        drawTextBox(g, statsBoxX, statsBoxY);

        drawPanels(g, 1, -1);
    }

    private static final void updateStats()
    {
        if ((flags & flagStats) == 0)
        {
            return;
        }

        handleInput();
        if (currentScene != 22)
        {
            return;
        }

        int dx = pollScroll();
        // pollScroll reports a direction only past the ends of the current text, which then moves
        // to the next or previous mode; statsPage stays within 0 to 2.
        if (dx > 0)
        {
            statsPage++;
            if (statsPage < statsLines.length)
            {
                setTextBox(statsLines[statsPage], 115, statsBoxH, true, null, null, Graphics.HCENTER | Graphics.VCENTER);
            }
            else
            {
                statsPage = statsLines.length - 1;
            }
        }
        else if (dx < 0)
        {
            statsPage--;
            if (statsPage >= 0)
            {
                setTextBox(statsLines[statsPage], 115, statsBoxH, false, null, null, Graphics.HCENTER | Graphics.VCENTER);
            }
            else
            {
                statsPage = 0;
            }
        }
    }

    /** Sorts the scores from highest to lowest, moving the names along. */
    public static void sortDescending(int[] values, String[] names)
    {
        int n = values.length;
        for (int i = 0; i < n; i++)
        {
            for (int j = i + 1; j < n; j++)
            {
                int a = values[i];
                int b = values[j];
                // A larger later value swaps with position i and the name moves with it: 300, 900,
                // 500 becomes 900, 300, 500 and then 900, 500, 300.
                if (b > a)
                {
                    values[i] = b;
                    values[j] = a;
                    String tn = names[i];
                    names[i] = names[j];
                    names[j] = tn;
                }
            }
        }
    }
}
