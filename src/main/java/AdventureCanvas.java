/*
 * Runs a menu-driven adventure game on a 176 by 208 canvas: a splash and loading screen, LCDUI
 * menus and forms, a pool of sound players, and an interpreter for room and item scripts kept as
 * byte code in resources 48 to 53. changeState switches screens and starts the splash thread or
 * the game thread; run tells the threads apart by comparing the current thread with animThread,
 * mainThread and commandThread. On each game tick, updateGame turns key masks into gameState
 * changes and script runs, and renderGame draws the tables those scripts edit. Progress is saved
 * to the settings "1" and "2" on room entry and when a script ends.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * The canvas is the Runnable for all three of its threads, the CommandListener for every Form and
 * List it builds, and the PlayerListener of every sound player it creates.
 */
public class AdventureCanvas extends GameCanvas implements PlayerListener, Runnable, CommandListener {

    /**
     * Set by attachApp and again by initFromApp. It supplies strings, settings and score tables,
     * and holds the music, sfx, vibrate and flash switches that setOption writes.
     */
    public GameApp app;
    /**
     * Fetched once in attachApp. refreshScreen fetches it again only when rendering throws, and
     * that frame is lost.
     */
    private Graphics screenGraphics;
    /**
     * setViewport resets both pixel buffers to null whenever the viewport size changes.
     */
    public int[] pixelsA;
    public int[] pixelsB;
    public int viewWidth;
    public int viewHeight;
    public int viewX;
    public int viewY;

    public boolean running = true;
    /**
     * Bit i stands for keyCodes[i]. Both tables have 25 entries, so the key codes map onto bits 0
     * to 24 of a key mask.
     */
    private static final int[] bitMasks = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216};
    protected Thread mainThread;
    /**
     * While this is 0, runLoop yields between ticks instead of sleeping for the rest of the frame
     * time.
     */
    private int sleepMillis;
    /**
     * When set, the next runLoop tick submits the score, changes to the state that submitScore
     * returns and ends the game loop; changeState clears it again.
     */
    public static boolean stopRequested;
    /**
     * Read once when runLoop restarts after a pause in game state 2. If it is false the player
     * lands in the menu (state 8); if it is true the game continues and the flag is reset.
     */
    public static boolean resumed;
    public byte[] dataBlock;
    Thread animThread;
    public Image backgroundImage;
    public Image progressBar;
    public Image cursorImage;
    public int loadPercent;
    boolean assetsLoaded;
    /**
     * Screen-level state used by changeState: 1 and 8 show the main menu, 2 the game, 3 the
     * scores, 4 the instructions, 5 the about form, 6 the options, 7 the splash and loading
     * screen, and 9 the exit screen. It starts at 7.
     */
    int screenState = 7;
    /**
     * The screen to go back to. changeState stores the previous screenState here, state 2
     * overrides it with 8, and the ok and cancel commands pass it to changeState.
     */
    int returnState = 7;
    boolean gameStarted;
    protected int progressColor;
    protected int barX;
    protected int barY;
    protected int barWidth;
    protected int barHeight;
    protected int backColor;
    int cursorX;
    int cursorY;
    int cursorWidth;
    int cursorHeight;
    /**
     * The splash thread toggles this every 250 ms, and runLoop derives it from elapsedTime while
     * the game runs. paintCursor reads it to make the cursor blink.
     */
    boolean blinkOn;
    /**
     * A key code found at index i sets bit i of the mask. initGame fills indexes 14 and 15 with -7
     * and -6, and keyToMask also adds extraKeyMasks entries for the first twelve codes.
     */
    private int[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, -12, 0, 0, -3, -4, -1, -2, -5, -5, 42, 48, 35};
    /**
     * Extra bits ORed in for keyCodes[0..11]. For example, index 2 ('2', code 50) adds 262144,
     * which is bit 18, the same bit that keyCodes[18] (-1) sets, so updateGame treats both keys
     * alike.
     */
    private int[] extraKeyMasks = {8388608, 327680, 262144, 393216, 65536, 1048576, 131072, 589824, 524288, 655360, 4194304, 16777216};
    /**
     * While primaryCommand is null, the splash cursor blinks. changeState(1) swaps the secondary
     * command for the primary one.
     */
    Command primaryCommand;
    Command secondaryCommand;
    /**
     * An index of -1 means the option does not exist. countOptions assigns only musicOptionIndex,
     * so the other three stay -1 and showOptions skips their rows.
     */
    protected int musicOptionIndex = -1;
    protected int sfxOptionIndex = -1;
    protected int vibrateOptionIndex = -1;
    protected int flashOptionIndex = -1;
    String[] extraOptions;
    /**
     * One flag per option row, stored as a string of '1' and '0' characters under the setting
     * "cfg".
     */
    boolean[] optionValues;
    private Vector pendingItems = new Vector();
    long elapsedTime;
    long lastTickTime;
    boolean canvasShown;
    Displayable currentDisplayable;
    /**
     * heldKeys has a bit set from key press until key release. pressedKeys collects presses and is
     * cleared after each game tick, so it only holds presses made since the last tick.
     */
    protected long heldKeys;
    protected long pressedKeys;
    /**
     * The screenState recorded by hideNotify. resumeThread and runLoop use it to restart the right
     * thread, then set it to -1.
     */
    int pausedState;

    /**
     * Parallel with mimeTypes. preparePlayer tries the file extensions in this order, and the
     * index of the first one found picks the MIME type for the player.
     */
    static final String[] soundExtensions = {"mid", "wav", "amr", "mmf", "spf", "mp3"};
    static final String[] mimeTypes = {"audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mp3"};
    /**
     * Six parallel arrays indexed by slot form the sound pool. Slots below playerCount are in use,
     * a resource id of 0 marks a freed slot, and playerCapacity is the array length.
     */
    Player[] players;
    InputStream[] playerStreams;
    int[] playerMimeIndex;
    short[] playerResourceIds;
    short[] playerPlayCounts;
    boolean[] playerReleaseOnStop;
    int playerCapacity;
    int playerCount;
    /**
     * Limits enforced by ensureMemory: at most maxActivePlayers players may be prefetched or
     * started, and bytesLoaded, the total size of buffered sound data, must stay at or below
     * memoryBudget.
     */
    public int maxActivePlayers;
    public int activePlayers;
    public int memoryBudget;
    public int bytesLoaded;
    /**
     * Passed as stopOnly when ensureMemory evicts a player. While it is true, evicted players are
     * deallocated but kept rather than closed, unless the byte budget is exceeded.
     */
    boolean soundReady;
    boolean soundPlaying;
    /**
     * commandAction identifies the chosen main menu row by comparing the List's string with these
     * fields using ==.
     */
    String resumeLabel;
    String helpLabel;
    String resumeText;
    String instructionsLabel;
    String aboutLabel;
    String scoresLabel;
    String settingsLabel;
    String exitLabel;
    public Command okCommand;
    public Command closeCommand;
    public Command cancelCommand;
    public Command extraCommand;
    Form aboutForm;
    Form instructionsForm;
    Form helpForm;
    List optionsList;
    public List mainMenu;
    Image[] menuIcons;
    Thread commandThread;
    /**
     * The state handed from startCommandThread to the command thread, which passes it to
     * changeState.
     */
    int pendingState;
    /**
     * The code bank whose resource is in codeBytes. It starts at 0, matching resource 48 loaded by
     * loadGameData, and loadEntryCode reloads resource 48 + bank only when the bank changes.
     */
    int lastBank;
    public Vector wrappedCaption;
    public String captionText;
    public int[] maxWidths;
    public String[] itemNames;
    public String[] captionLines;
    /**
     * Twenty label names, taken from text ids 400 to 419 and indexed by the label id bytes in each
     * entry's label table.
     */
    public String[] labelTable;
    /**
     * One value per room and per item. The low 16 bits are the little-endian code offset read from
     * resource 48, and bits 14 and 15 of it also give the bank; 0x10000 and 0x100000 mark banks 4
     * and 5.
     */
    public int[] roomFlags;
    public int[] itemFlags;
    /**
     * The script label run when a list item is picked: on_look, on_use, on_take, on_walk, on_talk,
     * one of the inventory verbs, or inv to open the inventory menu.
     */
    public String lastVerb;
    /**
     * Entry counts for the six categories, in categoryIndex order: 0 look, 1 use, 2 take, 3 walk,
     * 4 talk, and 5 the current character's inventory.
     */
    public byte[] verbCounts;
    public StringBuffer[] lookNames;
    public StringBuffer[] useNames;
    public StringBuffer[] walkNames;
    public StringBuffer[] takeNames;
    public StringBuffer[] talkNames;
    public StringBuffer[][] invNames;
    /**
     * Set during a script run and read by dispatchEvent afterwards. 1 means a command ran; 0 and 2
     * mean nothing ran and a fallback text is shown; 3 asks for a retry with the two object
     * arguments swapped.
     */
    public byte actionPhase;
    /**
     * Set to 1 while messageBuffer holds text that state 32 must show as a dialog. Timers do not
     * fire while it is set.
     */
    public byte messageReady;
    /**
     * The script slot of an animation the game waits for in state 33, or -1 when there is none.
     */
    public byte pendingAnim = -1;
    /**
     * Either 0 or 1. It selects the inventory in invNames and invCounts and the character icon
     * drawn in the panel.
     */
    public byte character;
    public byte slotCount;
    /**
     * Read cursor into codeBytes while parsing. After loadEntryCode it points just past the
     * entry's label table, which is the base for every jump and label offset of that entry.
     */
    public int codeOffset = 0;
    public int varCount;
    public int selected;
    /**
     * The active verb category, 0 to 5, matching both verbCounts and the six sliderX icon
     * positions.
     */
    public int categoryIndex;
    public int listSize;
    public int roomCount;
    public int itemCount;
    public int currentFlags;
    public int entryLabelCount;
    public int roomImageId;
    /**
     * Shared by updateGame and fireTimer: updateGame leaves it on the timer that fired.
     */
    public int timerIndex;
    public Image roomImage;
    public StringBuffer[] listItems;
    /**
     * listDirty means the verb lists changed, so enterScriptState remeasures the popup widths.
     * messageDirty means actionText changed, so the caption is rewrapped.
     */
    public boolean listDirty;
    public boolean messageDirty;
    public boolean animDirty;
    public boolean refreshNeeded;
    public boolean itemsMoved;
    public int animCount;
    public int maxItemWidth;
    /**
     * Indexed by script slot. A paused animation keeps its frame because renderGame skips its
     * update.
     */
    public boolean[] animPaused;
    /**
     * Sprites in load order. animSlotMap maps a script slot to its index here, and animSequence
     * holds the slot's sequence number.
     */
    public AnimSprite[] animations;
    public byte[] animSlotMap;
    public byte[] animSequence;
    /**
     * Six parallel overlay tables; only indexes below overlayTotal are registered. overlayLayer
     * comes from the overlay name and sets the drawing order, and an overlayInFront value of 1
     * draws the overlay above the animations.
     */
    public String[] overlayNames;
    public Image[] overlayImages;
    public short[] overlayImageIds;
    public short[] overlayX;
    public short[] overlayY;
    public byte[] overlayLayer;
    public byte[] overlayInFront;
    public boolean[] overlayVisible;
    public byte[] codeBytes;
    /**
     * Four script arguments. Index 2 holds the chosen object and index 3 the inventory object;
     * script commands 11 and 12 read them back.
     */
    public String[] actionArgs;
    public String[] roomNames;
    /**
     * codePointer is the next code byte to run. stackTop indexes the top byte of valueStack;
     * pushes pre-increment it, so starting from 0 the first byte lands at index 1.
     */
    int codePointer;
    int stackTop;
    public int lastCategory;
    /**
     * A 4096-byte operand stack. Every operand is pushed as its data bytes followed by one type
     * byte on top.
     */
    public byte[] valueStack;
    /**
     * Scratch operands, replaced with fresh objects at the start of each runScript call. tempValue
     * is the register used by opcodes 9 and 10.
     */
    Operand tempValue;
    Operand operandA;
    Operand operandB;
    Operand resultValue;
    /**
     * Inventory sizes for the two characters; verbCounts[5] mirrors the current character's count.
     */
    public byte[] invCounts;
    public StringBuffer actionText;
    public StringBuffer messageBuffer;
    public StringBuffer saveBuffer;
    /**
     * saveState holds the variable bytes plus room and character, as written by saveGameState
     * under setting "1"; saveInventories is setting "2". State 22 treats a null saveState as no
     * saved game.
     */
    public String saveState;
    public String saveInventories;
    public StringBuffer roomName;
    public byte[] saveBytes;
    /**
     * Script variables, 103 slots each. varTypes is 1 for numbers and 4 for booleans, and syncVar
     * keeps varValues and varBools consistent.
     */
    public byte[] varValues;
    public byte[] varTypes;
    public boolean[] varBools;
    /**
     * Three timer slots, each with a delay in seconds (0 means the slot is free), a start time in
     * ms and the label to run.
     */
    public byte[] timerSeconds;
    public long[] timerStarts;
    public String[] timerTargets;
    public byte timerCount;
    /**
     * Set by script command 4. The next time updateGame is in state 2, it moves to the ending
     * state 24.
     */
    public boolean restartFlag = false;
    /**
     * True while a script is running or suspended. runScript sets it on every instruction and only
     * opcode 21 clears it, so a script that returned early resumes at codePointer on the next
     * runScript call.
     */
    public boolean paused = false;
    public byte overlayTotal = 0;
    /**
     * Loop counters shared by many methods, such as insertSorted, saveGameState and parseHex. A
     * method looping over one of them must not call another method that reuses it inside that
     * loop.
     */
    public int loopIndex;
    public int charIndex;
    public int scratchIndex;
    public StringBuffer wordBuffer = new StringBuffer();
    boolean verbMatched;
    boolean entryFound;
    /**
     * Set by startTimer. When it is set, the end of the script (opcode 21) skips saveGameState.
     */
    boolean timerArmed = false;
    /**
     * The label table of the loaded entry: up to 20 names, with offsets relative to the entry
     * start.
     */
    public String[] labelNames;
    public short[] labelOffsets;
    public byte labelCount;
    /**
     * Index 0 is the room and index 1 the item whose code was last selected; entryPoints holds
     * where each one's code starts.
     */
    public String[] entryNames;
    public int[] entryPoints;
    public int currentRoom;
    /**
     * The same GameApp as app, used to read and write the saved game.
     */
    public GameApp storage;
    /**
     * After showDialogPage, this is one more than the first dialog line shown in the panel, so
     * scrollUp subtracts 2 to step back one line.
     */
    int messageScroll;
    /**
     * Candidate break lengths for the line being wrapped. wrapText records one per space or
     * hyphen, in 25 slots.
     */
    short[] wrapBreaks = new short[25];
    /**
     * The x positions of the six category icons, 7 + i * 27: 7, 34, 61, 88, 115 and 142.
     */
    short[] sliderX;
    int menuWidth;
    int loopCounter;
    int menuSelect;
    int menuHighlight;
    int menuStyle;
    int menuX;
    int scrollTop;
    int savedState;
    int visibleRows;
    int popupX;
    int popupY;
    /**
     * The actionArgs slot that state 6 fills with the chosen list item: 2 for verbs, 3 for the
     * inventory, or -1 when none.
     */
    byte pendingArg = -1;
    /**
     * Offsets added to the room image, overlays and animations when they are drawn.
     */
    byte cameraY;
    byte cameraX;
    /**
     * Set to 1 after a key release. updateGame acts on keys only then, and sets it back to 0.
     */
    byte releasePending;
    byte startRoom;
    long frameDelta;
    long lastFrameTime;
    /**
     * The key mask taken from getHeldKeys and kept until a release lets updateGame act on it.
     */
    long pendingKeys;
    /**
     * Action codes derived from keys: 93 and 2 move the selection forward and back, 94 selects, 91
     * and 90 step the category forward and back, and 3 closes.
     */
    long inputAction;
    long actionCode;
    long transitionStart;
    /**
     * True once the dialog's last line is on screen, or after action 3 skips the dialog.
     */
    boolean lastPageShown;
    /**
     * Hides the four panel lines and the caption; it is set while the inventory menu is drawn.
     */
    boolean panelTextHidden;
    /**
     * True while a list popup should be shown. renderGame then draws the popup even in states
     * whose own drawing code does not.
     */
    boolean promptMode;
    /**
     * Makes the next game frame draw the frame image over the whole screen instead of only the
     * lower panel.
     */
    boolean firstPaint = true;
    boolean scrollable = true;
    /**
     * renderGame loads the font and arrow images on its first call outside the game screen, then
     * clears this.
     */
    boolean fontPending = true;
    /**
     * True while the start room's welcome screen is shown; the next dialog close enters the room.
     */
    boolean showingWelcome;
    /**
     * Set when renderGame's state switch has drawn the list popup, so the promptMode check does
     * not draw it a second time. It is cleared every frame.
     */
    boolean overlayDrawn;
    /**
     * Text ids 501 to 507. Index 0 is the room caption and index 1 + i the caption of category i.
     */
    String[] categoryCaptions = new String[7];
    StringBuffer[] pageLines;
    Vector dialogLines;
    Vector selectionItems;
    Image firstCharacterIcon;
    Image secondCharacterIcon;
    Image frameImage;
    Image fontImage;
    Image selectorImage;
    Image arrowImage;
    /**
     * Four inventory action labels from text ids 514 to 517, in the order of the verbs inv_look,
     * on_talkinv, on_useinv and inv_useinv that state 17 runs for them.
     */
    String[] menuChoices;
    int popupWidth;
    /**
     * The in-game state machine run by updateGame and drawn by renderGame, separate from
     * screenState. startNewGame sets it to 22.
     */
    int gameState;
    int drawIndex;
    /**
     * The glyph order in the font image. A character's index here is its cell number, with 22
     * cells per row; a character not found gives index -1.
     */
    String fontCharset = " ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u00df.,;-+!?\"'><$():/1234567890*\u00e7\u00e2\u00e0\u00e1\u00ea\u00e8\u00e9\u00ee\u00f4\u00f2\u00f3\u00fb\u00f9\u00fa\u00ab\u00bb&\u00f1\u00ed\u00a1\u00bf_\u00ba\u00c9\u00ec\u00c8\u00c0\u00ef\u00c7\u00ca";
    byte[][] tempBuffers = new byte[5][];

    /**
     * Full-screen mode is set before the viewport, so getWidth reports the full-screen width;
     * getHeight always returns 208.
     */
    public void attachApp(GameApp a) {
        this.app = a;
        setFullScreenMode(true);

        setViewport(0, 0, getWidth(), getHeight());
        this.screenGraphics = getGraphics();
    }

    public void refreshScreen() {
        // Renders into the canvas's off-screen buffer, then flushGraphics copies it to the
        // display.
        try {
            renderGame(this.screenGraphics);
            flushGraphics();
        } catch (Exception e) {
            // On any exception the graphics object is fetched again and the frame is dropped.
            this.screenGraphics = getGraphics();
        }
    }

    public void paint(Graphics g) {
        super.paint(g);
    }

    public void setViewport(int x, int y, int viewportWidth, int viewportHeight) {
        this.viewX = x;
        this.viewY = y;
        // The pixel buffers are discarded only when the size changes; moving the viewport keeps
        // them.
        if ((viewportWidth != this.viewWidth) || (viewportHeight != this.viewHeight)) {
            this.pixelsB = null;
            this.pixelsA = null;
        }
        this.viewWidth = viewportWidth;
        this.viewHeight = viewportHeight;
    }

    public int getWidth() {
        return super.getWidth();
    }

    /**
     * Hook called when the flash option changes; it does nothing here.
     */
    public void onStateEvent(int i, boolean b) {

    }

    /**
     * The last step of the init chain that starts in the constructor: initState, initWithApp,
     * initScreens, initFromApp, then this method.
     */
    public void initGame(GameApp a) throws IOException {
        attachApp(a);
        this.dataBlock = GameApp.loadResourceBytes(5);

        // Layout uses the 208-pixel height from getHeight: the bar sits at one third of the width,
        // 20 pixels above the bottom. On a 176-wide screen the bar is at x 58, y 188, and the 10
        // by 7 cursor is at 166, 201.
        this.barX = getWidth() / 3;
        this.barY = getHeight() - 20;
        this.barWidth = 40;
        this.barHeight = 6;
        this.progressColor = 0xFFFFFF;
        this.backColor = 0;

        this.cursorWidth = 10;
        this.cursorHeight = 7;
        this.cursorX = getWidth() - this.cursorWidth;
        this.cursorY = getHeight() - this.cursorHeight;

        // These soft-key entries become bits 14 (0x4000) and 15 (0x8000) of a key mask, which
        // handleKeys and updateGame test.
        this.keyCodes[14] = -7;
        this.keyCodes[15] = -6;

        // Sizes optionValues. It must run before loadOptions, showOptions or setOption index into
        // that array.
        countOptions();
    }

    int countOptions() {
        // Music takes index 0 and every extra option follows, so n is 1 plus the number of extras;
        // sfx, vibrate and flash keep index -1.
        int n = 0;
        this.musicOptionIndex = (n++);
        if (this.extraOptions != null) {
            n += this.extraOptions.length;
        }
        this.optionValues = new boolean[n];
        return n;
    }

    public boolean[] getOptionValues() {
        return this.optionValues;
    }

    void loadOptions() {
        String settings = this.app.readSetting("cfg");
        // Without a stored setting every option defaults to on. Characters beyond
        // optionValues.length are ignored, and a shorter string leaves the remaining options
        // false.
        if (settings == null) {
            settings = "1111";
        }
        for (int i = 0; i < Math.min(settings.length(), this.optionValues.length); i++) {
            this.optionValues[i] = (settings.charAt(i) == '1');
        }
        applyOptions(this.optionValues);
    }

    void saveOptions() {
        // Builds one character per option; for example, music on and one extra option off gives
        // "10".
        String value = "";
        for (int i = 0; i < this.optionValues.length; i++) {
            value = new StringBuffer().append(value).append(this.optionValues[i] ? '1' : '0').toString();
        }
        this.app.storeSetting("cfg", value, true);
    }

    public void applyOptions(boolean[] values) {
        // Runs from the last index down, so index 0, the music option, is applied last. Each call
        // also updates the options list icon.
        for (int i = values.length - 1; i >= 0; i--) {
            setOptionAndRefresh(i, values[i]);
        }
    }

    public void setOption(int index, boolean value) {
        this.optionValues[index] = value;
        // Music and sfx exclude each other: switching one on while the other is on switches the
        // other off through setOptionAndRefresh, which calls back into setOption. Switching either
        // one off stops every player in the pool.
        if (index == this.musicOptionIndex) {
            this.app.musicOn = value;
            if ((value) && (this.sfxOptionIndex != -1)
                    && (this.app.sfxOn)) {
                setOptionAndRefresh(this.sfxOptionIndex, false);
            }
            if (!value) {
                stopAllSounds(1);
            }
        } else if (index == this.sfxOptionIndex) {
            this.app.sfxOn = value;
            if ((value) && (this.musicOptionIndex != -1)
                    && (this.app.musicOn)) {
                setOptionAndRefresh(this.musicOptionIndex, false);
            }
            if (!value) {
                stopAllSounds(0);
            }
        } else if (index == this.vibrateOptionIndex) {
            this.app.vibrateOn = value;
        } else if (index == this.flashOptionIndex) {
            this.app.flashOn = value;
            onStateEvent(0, value);
        }
    }

    public boolean isOptionOn(int index) {
        return this.optionValues[index];
    }

    public Image loadImage(int n) throws IOException {
        // First tries a PNG file named after the id in upper-case hex (id 224 gives "/_E0.png"),
        // then falls back to the raw bytes from GameApp.loadResourceBytes.
        try {
            return Image.createImage(new StringBuffer().append("/_").append(Integer.toHexString(n).toUpperCase()).append(".png").toString());
        } catch (Exception e) {
        }
        byte[] b = GameApp.loadResourceBytes(n);
        if (b != null) {
            return Image.createImage(b, 0, b.length);
        }
        // Reached only when both sources fail.
        throw new IOException();
    }

    public void runThread() {
        // The same run method serves several threads. Comparing the current thread with animThread
        // or mainThread picks the role, and each loop ends once stopThread or changeState replaces
        // that field.
        Thread ct = Thread.currentThread();
        if (ct == this.animThread) {
            // On the exit screen, the splash thread shows the background for 4 seconds and then
            // destroys the application.
            if (this.screenState == 9) {
                try {
                    Thread.sleep(4000L);
                    quitApp();
                    return;
                } catch (Exception e) {
                }
            }
            // Assets load only once. If loadGameData throws, assetsLoaded stays false, and
            // handleKeys then does not leave the splash screen.
            if (!this.assetsLoaded) {
                prepareImages();
                try {
                    loadGameData();

                    this.assetsLoaded = true;
                } catch (Exception e) {
                }
                if (this.secondaryCommand != null) {
                    addCommand(this.secondaryCommand);
                }
            }
            // Blinks the cursor by repainting every 250 ms until changeState or stopThread
            // replaces animThread.
            while (Thread.currentThread() == this.animThread) {
                try {
                    Thread.sleep(250L);
                } catch (Exception e) {
                }
                this.blinkOn = (!this.blinkOn);
                refreshScreen();
            }
        } else if (ct == this.mainThread) {
            // Synchronized with paintScreen, so the loading images are never dropped in the middle
            // of a paint.
            synchronized (this) {
                this.cursorImage = null;
                this.progressBar = null;
                System.gc();
            }
            runLoop();
        }
    }

    /**
     * Repaints at once, so loadGameData's progress calls show up while it runs on the splash
     * thread.
     */
    public void setLoadPercent(int p) {
        this.loadPercent = p;
        refreshScreen();
    }

    /**
     * Hook for screens other than the splash and exit screens; it draws nothing here.
     */
    public void paintOverlay(Graphics g) {

    }

    private final void paintBackground(Graphics g) {
        g.setColor(this.backColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (this.backgroundImage != null) {
            g.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    public synchronized void paintScreen(Graphics g) {
        // Resets any clip left by game drawing before painting the splash or exit screen.
        g.setClip(0, 0, getWidth(), getHeight());
        if (this.screenState == 7) {
            if (this.backgroundImage != null) {
                paintBackground(g);
            }
            if (this.assetsLoaded) {
                // Once loading is done, the prepared bar snapshot covers the progress fill and the
                // cursor invites a key press.
                if (this.progressBar != null) {
                    g.drawImage(this.progressBar, this.barX, this.barY, Graphics.TOP | Graphics.LEFT);
                }
                paintCursor(g);
            } else if (this.loadPercent > 0) {
                g.setColor(this.progressColor);
                // The fill width is (percent - 1) * barWidth / 100. At 40 percent that is 39 * 40
                // / 100 = 15 pixels; at 100 percent it is 39 pixels inside the 40-pixel outline.
                g.fillRect(this.barX, this.barY, (this.loadPercent - 1) * this.barWidth / 100, this.barHeight);
                g.setColor(this.backColor);
                g.drawRect(this.barX, this.barY, this.barWidth - 1, this.barHeight - 1);
            }
        } else if (this.screenState == 9) {
            paintBackground(g);
        } else {
            paintOverlay(g);
        }
    }

    public void paintCursor(Graphics g) {
        // With blink on, draws a five-row triangle in which each row is one pixel shorter at both
        // ends, plus a shadow copy one pixel down and right in the background colour. With blink
        // off, cursorImage, a copy of the background under the cursor, paints over it.
        if ((this.blinkOn) && (this.primaryCommand == null)) {
            for (int i = 0; i < 5; i++) {
                g.setColor(this.backColor);
                g.drawLine(this.cursorX + i + 1, this.cursorY + i + 1, this.cursorX + 9 - i, this.cursorY + i + 1);
                g.setColor(this.progressColor);
                g.drawLine(this.cursorX + i, this.cursorY + i, this.cursorX + 8 - i, this.cursorY + i);
            }
        } else if (this.cursorImage != null) {
            g.drawImage(this.cursorImage, this.cursorX, this.cursorY, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void prepareImages() {
        try {
            // Image 0 is shown alone for 4 seconds; if it fails to load, that pause is skipped.
            this.backgroundImage = loadImage(0);
            refreshScreen();
            Thread.sleep(4000L);
        } catch (Exception e) {
        }
        try {
            // Image 2 becomes the background. progressBar and cursorImage are filled by drawing
            // that image, placed centered on the screen and offset by the bar and cursor
            // positions, so they hold the pixels that lie under those spots.
            this.backgroundImage = loadImage(2);
            this.progressBar = Image.createImage(this.barWidth, this.barHeight);
            Graphics g = this.progressBar.getGraphics();
            g.setColor(this.backColor);
            g.fillRect(0, 0, this.barWidth, this.barHeight);
            g.drawImage(this.backgroundImage, (getWidth() - this.backgroundImage.getWidth()) / 2 - this.barX, (getHeight() - this.backgroundImage.getHeight()) / 2 - this.barY, Graphics.TOP | Graphics.LEFT);

            this.cursorImage = Image.createImage(this.cursorWidth, this.cursorHeight);
            Graphics cg = this.cursorImage.getGraphics();
            cg.setColor(this.backColor);
            cg.fillRect(0, 0, this.cursorWidth, this.cursorHeight);
            cg.drawImage(this.backgroundImage, (getWidth() - this.backgroundImage.getWidth()) / 2 - this.cursorX, (getHeight() - this.backgroundImage.getHeight()) / 2 - this.cursorY, Graphics.TOP | Graphics.LEFT);

            refreshScreen();
        } catch (Exception e) {
        }
    }

    public int submitScore() {
        // Sends the score to the application, whose result runLoop uses as the next screen state.
        return this.app.submitScore(getScore());
    }

    public void markTime() {
        this.lastTickTime = System.currentTimeMillis();
    }

    public void runLoop() {
        // Starting the clock here keeps time spent outside the loop out of the first tick's delta.
        this.lastTickTime = System.currentTimeMillis();
        // Resuming after a pause in the game shows the menu unless the static resumed flag is set.
        if (this.pausedState == 2) {
            this.pausedState = -1;
            if (!resumed) {
                changeState(8);
                return;
            }
            resumed = false;
        }
        while (Thread.currentThread() == this.mainThread) {
            long start = System.currentTimeMillis();
            int t = (int) (start - this.lastTickTime);
            this.lastTickTime = start;
            this.elapsedTime += t;
            // blinkOn is on during even 250 ms periods: at 600 ms elapsed, 600 / 250 = 2, so it is
            // on; at 800 ms the result is 3, so it is off.
            this.blinkOn = ((this.elapsedTime / 250L & 1L) == 0L);
            if (stopRequested) {
                changeState(submitScore());
                this.returnState = 1;
                return;
            }
            // Any exception from the game logic ends the loop and shows the menu.
            try {
                updateGame(t);
            } catch (Exception ex) {
                changeState(8);
                return;
            }
            // Cleared after each tick, so pressedKeys only holds presses made since the previous
            // tick.
            this.pressedKeys = 0L;
            refreshScreen();
            try {
                if (this.sleepMillis > 0) {
                    // Sleeps for whatever is left of sleepMillis after this tick's work, but at
                    // least 5 ms.
                    Thread.sleep(Math.max(5L, this.sleepMillis - (System.currentTimeMillis() - start)));
                } else {
                    Thread.yield();
                }
            } catch (Exception e) {
            }
        }
    }

    public int getScreenState() {
        return this.screenState;
    }

    public void showDisplayable(Displayable d) {
        Display disp = Display.getDisplay(this.app);
        this.currentDisplayable = d;
        // hideNotify only pauses when the canvas itself was the current displayable.
        this.canvasShown = ((d == this));
        if (disp != null) {
            disp.setCurrent(d);
        }
    }

    public void changeState(int s) {
        // The previous screen is remembered before anything else, so the ok and cancel commands
        // can return to it.
        this.returnState = this.screenState;
        // Nulling both thread fields makes their loops end at the next identity check. Keys and
        // stopRequested are cleared so nothing carries over into the new screen.
        stopThread();
        this.pressedKeys = 0L;
        this.heldKeys = 0L;
        stopRequested = false;

        switch (s) {
            case 1:
                // State 1 is entered from the splash. It swaps the commands, then falls through to
                // state 8.
                if (this.secondaryCommand != null) {
                    removeCommand(this.secondaryCommand);
                    addCommand(this.primaryCommand);
                }
            case 8:
                this.backgroundImage = null;
                showMainMenu();
                showMenu();
                break;
            case 2:
                // The first entry into the game starts a new game, or calls onStart on limited
                // devices; later entries resume the current game.
                if (!this.gameStarted) {
                    if (!isLimitedDevice()) {
                        startNewGame();
                    } else {
                        onStart();
                    }
                }
                // Leaving the game goes back to the menu.
                this.returnState = 8;
                showCanvas();
                this.gameStarted = true;
                startThread();
                break;
            case 3:
                showScores();
                break;
            case 4:
                showInstructionsForm();
                break;
            case 5:
                showAboutForm();
                break;
            case 6:
                showOptions();
                break;
            case 9:
                // The exit screen sets its state before repainting so paintScreen draws its
                // background. It then falls through to state 7's code, which starts the splash
                // thread that quits after 4 seconds.
                try {
                    this.backgroundImage = loadImage(0);
                } catch (Exception e) {
                }
                this.screenState = s;
                refreshScreen();
            case 7:
                showDisplayable(this);
                this.animThread = new Thread(this);
                this.animThread.start();
                break;
            default:
                break;
        }

        // For every state except 9, the new value is only set after the switch has run.
        this.screenState = s;
    }

    public void onStart() {
    }

    public void dispatchKeys(long keys) {
        handleKeys(keys);
    }

    /**
     * Hook called from handleKeyRelease before releasePending is set.
     */
    public void onKeyHeld(long keys) {
    }

    public void handleKeys(long keys) {
        // On the splash screen, any key leaves once assets are loaded. In the game, bit 0x4000
        // (keyCodes[14], -7) or bit 0x2000 (keyCodes[13], -12) returns to the menu.
        if (this.screenState == 7) {
            if (this.assetsLoaded) {
                changeState(1);
            }
        } else if (this.screenState == 2) {
            if (((keys & 0x4000L) > 0L) || ((keys & 0x2000L) > 0L)) {
                changeState(8);
            }
        }
    }

    public long getHeldKeys() {
        return this.heldKeys;
    }

    int keyToMask(int keyCode) {
        // Worked example: key '2' (code 50) matches keyCodes[2], giving bit 4, and
        // extraKeyMasks[2] adds 262144, so the mask is 262148. A code that matches nothing gives
        // 0, and keyPressed then skips handleKeyPress.
        int mask = 0;
        int i;
        for (i = 0; i < this.keyCodes.length; i++) {
            if (keyCode == this.keyCodes[i]) {
                mask |= bitMasks[i];
            }
        }
        // the first key codes (digits, '*', '#') also map to combined direction masks
        for (i = 0; i < this.extraKeyMasks.length; i++) {
            if (keyCode == this.keyCodes[i]) {
                mask |= this.extraKeyMasks[i];
            }
        }
        return mask;
    }

    public void keyPressed(int keyCode) {
        int mask = keyToMask(keyCode);

        this.pressedKeys |= mask;
        this.heldKeys |= mask;
        if (mask != 0) {
            handleKeyPress(mask);
        }
    }

    public void keyReleased(int keyCode) {
        int mask = keyToMask(keyCode);

        // Only heldKeys loses the bits; pressedKeys keeps them until the tick clears them.
        this.heldKeys &= ~mask;
        if (mask != 0) {
            handleKeyRelease(mask);
        }
    }

    void startThread() {
        this.mainThread = new Thread(this);
        this.mainThread.setPriority(Thread.MIN_PRIORITY);
        this.mainThread.start();
    }

    public void restartState() {
        changeState(this.returnState);
    }

    public void stopThread() {
        // Threads are never interrupted. Each one exits when it sees it is no longer the thread
        // named in these fields.
        this.mainThread = null;
        this.animThread = null;
    }

    public void quitApp() {
        this.app.destroyApp(true);
    }

    public void resumeThread() {
        // Called from showNotify. It restarts the splash thread if paused on the splash or exit
        // screen, or the game loop if paused in the game with no loop running; in the game case
        // pausedState stays 2 for runLoop to handle.
        if (this.assetsLoaded) {
            if ((this.pausedState == 7) || (this.pausedState == 9)) {
                this.animThread = new Thread(this);
                this.animThread.start();
                this.pausedState = -1;
            } else if ((this.pausedState == 2) && (this.mainThread == null)) {
                startThread();
            }
        }
    }

    public void hideNotify() {
        // Pauses only after loading and only while this canvas is shown, recording the screen so
        // resumeThread knows which thread to restart.
        if ((this.assetsLoaded) && (this.canvasShown)) {
            stopThread();
            this.pausedState = this.screenState;
            this.canvasShown = false;
        }
    }

    public String getText(int id) {
        return this.app.getString(id);
    }

    public void handleCommand(Command c, Displayable d) {
        // Both soft commands act like key bit 0x4000: on the splash screen they leave to the menu
        // once loading is done, and in the game they return to the menu.
        if ((c == this.primaryCommand) || (c == this.secondaryCommand)) {
            handleKeys(16384L);
        }
    }

    /**
     * Creates the sound pool with five slots, at most five active players and a 32768-byte budget.
     */
    public void initFromApp(GameApp a) throws IOException {
        initGame(a);
        this.app = a;
        growPlayerArrays(5);
        this.maxActivePlayers = 5;
        this.soundReady = true;
        this.memoryBudget = 32768;
    }

    public void playSound(int type, int id, int loops, boolean releaseOnStop) {
        playSoundVolume(type, id, loops, releaseOnStop, 100);
    }

    public void playSoundVolume(int type, int id, int loops, boolean releaseOnStop, int volume) {
        // Type 0 sounds need sfx on, and type 1 or higher need music on.
        if (((type != 0) || (this.app.sfxOn)) && ((type < 1) || (this.app.musicOn))) {
            if ((!this.app.sfxOn) && (!this.app.musicOn)) {
                return;
            }
            // Any failure leaves the game running without that sound.
            try {
                // preparePlayer finds or loads the slot, and may evict other players to stay
                // within the limits.
                int i = preparePlayer(id);
                this.playerReleaseOnStop[i] = releaseOnStop;
                this.players[i].setLoopCount(loops);

                // Failures to set the volume or to rewind are ignored, and the sound still starts.
                try {
                    ((VolumeControl) this.players[i].getControl("VolumeControl")).setLevel(volume);
                } catch (Exception ex) {
                }
                try {
                    this.players[i].setMediaTime(0L);
                } catch (MediaException ex) {
                }
                this.players[i].start();
                // Play counts decide which players ensureMemory evicts first.
                this.playerPlayCounts[i]++;
                this.soundPlaying = true;
            } catch (Exception e) {
            }
        }
    }

    public void stopAllSounds(int type) {
        // Stops every player in the pool whatever the type; the players stay allocated and can be
        // started again.
        for (int i = 0; i < this.playerCount; i++) {
            if (this.players[i] != null) {
                try {
                    this.players[i].stop();
                } catch (MediaException ex) {
                }
            }
        }
        this.soundPlaying = false;
    }

    /**
     * Only players started with releaseOnStop set are released when they stop.
     */
    public void playerUpdate(Player player, String event, Object eventData) {
        // Any of these events clears soundPlaying, even when it comes from a player other than the
        // last one started.
        if ((event.equals(END_OF_MEDIA)) || (event.equals(STOPPED)) || (event.equals(DEVICE_UNAVAILABLE)) || (event.equals(CLOSED))) {
            int i;
            // A linear search for the slot holding this player; i ends equal to playerCount when
            // no slot does.
            for (i = 0; (i < this.playerCount) && (this.players[i] != player); i++) {
            }
            if ((i < this.playerCount) && (this.playerReleaseOnStop[i])) {
                this.playerReleaseOnStop[i] = false;
                releasePlayer(this.playerResourceIds[i]);
            }
            this.soundPlaying = false;
        }
    }

    public int preparePlayer(int resourceId) throws MediaException, IOException {
        // A slot already holding this resource is reused. Otherwise a free or new slot takes it,
        // with a play count of 0.
        int i = findPlayerSlot(resourceId);
        if (i == -1) {
            i = allocatePlayerSlot();
            this.playerResourceIds[i] = ((short) resourceId);
            this.playerPlayCounts[i] = 0;
        }
        if (this.playerStreams[i] == null) {
            int mimeIndex = 0;
            // Lookup order: the resource table first, with the MIME index taken as the
            // application's resource type minus 3; otherwise files named "/_", then the upper-case
            // hex id, then each extension in turn. For example, 192 tries "/_C0.mid", then
            // "/_C0.wav", and so on.
            byte[] buffer = GameApp.loadResourceBytes(resourceId);
            if (buffer == null) {
                while ((mimeIndex < soundExtensions.length) && ((buffer = GameApp.loadFileBytes(new StringBuffer().append("/_").append(Integer.toHexString(resourceId).toUpperCase()).append(".").append(soundExtensions[mimeIndex]).toString())) == null)) {
                    mimeIndex++;
                }
                if (buffer == null) {
                    throw new IOException();
                }
            } else {
                mimeIndex = this.app.getResourceType() - 3;
            }
            // The whole buffer stays in memory so the player can be recreated later without
            // reloading.
            this.bytesLoaded += buffer.length;
            this.playerStreams[i] = new ByteArrayInputStream(buffer);
            this.playerMimeIndex[i] = mimeIndex;
        }
        // Rewinds the byte stream to its start before any new player reads it.
        this.playerStreams[i].reset();
        if (this.players[i] == null) {
            this.players[i] = Manager.createPlayer(this.playerStreams[i], mimeTypes[this.playerMimeIndex[i]]);
            this.players[i].addPlayerListener(this);
        }
        // Must run after the player exists, because it checks the player's state and prefetches
        // it.
        ensureMemory(i);
        return i;
    }

    public void releasePlayer(int resourceId) {
        int i = findPlayerSlot(resourceId);
        if (i != -1) {
            try {
                stopPlayer(i, false);
                if (this.playerStreams[i] != null) {
                    // reset rewinds the stream, so available returns the whole buffer length,
                    // undoing what preparePlayer added to bytesLoaded.
                    this.playerStreams[i].reset();
                    this.bytesLoaded -= this.playerStreams[i].available();
                }
                this.playerStreams[i] = null;
                this.playerResourceIds[i] = 0;
                // Only freeing the last slot shrinks playerCount. A freed slot in the middle keeps
                // resource id 0 until allocatePlayerSlot reuses it.
                if (i == this.playerCount - 1) {
                    this.playerCount -= 1;
                }
            } catch (Exception e) {
            }
        }
    }

    private void growPlayerArrays(int newCapacity) {
        Player[] oldPlayers = this.players;
        boolean[] oldReleaseOnStop = this.playerReleaseOnStop;
        short[] oldResourceIds = this.playerResourceIds;
        short[] oldPlayCounts = this.playerPlayCounts;
        InputStream[] oldStreams = this.playerStreams;
        int[] oldMimeIndex = this.playerMimeIndex;

        // Only the first playerCount entries are copied; the rest start empty.
        this.players = new Player[newCapacity];
        this.playerResourceIds = new short[newCapacity];
        this.playerReleaseOnStop = new boolean[newCapacity];
        this.playerPlayCounts = new short[newCapacity];
        this.playerStreams = new InputStream[newCapacity];
        this.playerMimeIndex = new int[newCapacity];
        if (oldPlayers != null) {
            System.arraycopy(oldPlayers, 0, this.players, 0, this.playerCount);
            System.arraycopy(oldReleaseOnStop, 0, this.playerReleaseOnStop, 0, this.playerCount);
            System.arraycopy(oldResourceIds, 0, this.playerResourceIds, 0, this.playerCount);
            System.arraycopy(oldPlayCounts, 0, this.playerPlayCounts, 0, this.playerCount);
            System.arraycopy(oldStreams, 0, this.playerStreams, 0, this.playerCount);
            System.arraycopy(oldMimeIndex, 0, this.playerMimeIndex, 0, this.playerCount);
        }
        this.playerCapacity = newCapacity;
    }

    private int findPlayerSlot(int resourceId) {
        int i = 0;
        while ((i < this.playerCount) && (this.playerResourceIds[i] != resourceId)) {
            i++;
        }
        if (i < this.playerCount) {
            return i;
        }
        return -1;
    }

    private int allocatePlayerSlot() {
        int i = 0;
        // Takes the first used slot whose id is 0 or less, otherwise appends a slot. A full pool
        // grows by five: for example, from 5 to 10 slots, returning slot 5.
        while ((i < this.playerCount) && (this.playerResourceIds[i] > 0)) {
            i++;
        }
        if (i == this.playerCount) {
            if (this.playerCount == this.playerCapacity) {
                growPlayerArrays(this.playerCapacity + 5);
            }
            this.playerCount += 1;
        }
        return i;
    }

    /**
     * Players in the prefetched or started state count as active; the least played ones are released
     * until the count and byte limits are kept.
     */
    private void ensureMemory(int targetSlot) {
        // A player that is already prefetched or started is already counted in activePlayers.
        int stateFromSlot = this.players[targetSlot].getState();
        if ((stateFromSlot == Player.PREFETCHED) || (stateFromSlot == Player.STARTED)) {
            return;
        }
        // release the least played players until the limits are kept
        while ((this.activePlayers >= this.maxActivePlayers) || (this.bytesLoaded > this.memoryBudget)) {
            int minIndex = -1;
            int minPlays = Integer.MAX_VALUE;
            for (int i = 0; i < this.playerCount; i++) {
                if ((targetSlot != i) && (this.players[i] != null)) {
                    int stateFromPlayer = this.players[i].getState();
                    // Only active players are candidates, unless the byte budget is exceeded, in
                    // which case any other player may go. The least played candidate is chosen,
                    // and the target slot never is.
                    if (((stateFromPlayer == Player.PREFETCHED) || (stateFromPlayer == Player.STARTED) || (this.bytesLoaded > this.memoryBudget)) && (this.playerPlayCounts[i] < minPlays)) {
                        minIndex = i;
                        minPlays = this.playerPlayCounts[i];
                    }
                }
            }
            // When nothing can be evicted, the target is left unprefetched and activePlayers is
            // unchanged.
            if (minIndex == -1) {
                return;
            }
            stopPlayer(minIndex, this.soundReady);
        }
        try {
            // Prefetch failures are ignored; the player then starts from the unprefetched state.
            this.players[targetSlot].prefetch();
            this.activePlayers += 1;
        } catch (Exception e) {
        }
    }

    private void stopPlayer(int targetSlot, boolean stopOnly) {
        // Decrements activePlayers only if this player was counted.
        int stateFromSlot = this.players[targetSlot].getState();
        if ((stateFromSlot == Player.PREFETCHED) || (stateFromSlot == Player.STARTED)) {
            this.activePlayers -= 1;
        }
        // Over budget, the player is closed and its buffered stream dropped, subtracting the
        // stream length from bytesLoaded. Otherwise stopOnly keeps the player and the stream for
        // reuse.
        if (this.bytesLoaded > this.memoryBudget) {
            stopOnly = false;
        }
        if (stopOnly) {
            try {
                this.players[targetSlot].stop();
                this.players[targetSlot].deallocate();
            } catch (Exception e) {
            }
        } else {
            this.players[targetSlot].close();
            this.players[targetSlot] = null;
        }
        if (this.bytesLoaded > this.memoryBudget) {
            try {
                this.playerStreams[targetSlot].reset();
                this.bytesLoaded -= this.playerStreams[targetSlot].available();
                this.playerStreams[targetSlot] = null;
            } catch (Exception e) {
            }
        }
    }

    public void initScreens(GameApp a) throws IOException {
        initFromApp(a);
        initCommands();

        // The labels are fetched once; commandAction later compares the menu rows with these exact
        // objects.
        this.resumeText = a.getString(0);
        this.instructionsLabel = a.getString(2);
        this.settingsLabel = a.getString(19);
        this.scoresLabel = a.getString(1);
        this.exitLabel = a.getString(9);
        this.helpLabel = a.getString(40);
        initHelpForm();

        // Seven icons from image ids 6 to 12. Icons 0 to 4 decorate the fixed menu rows, and 5 and
        // 6 mark options as off and on; images that fail to load leave null.
        this.menuIcons = new Image[7];
        for (int i = 0; i < this.menuIcons.length; i++) {
            this.menuIcons[i] = loadImageSafe(6 + i);
        }
        initInstructionsForm(a.getString(200));

        this.aboutLabel = a.getString(10);
        this.aboutForm = new Form(a.getString(10));
        // The about text is string 42 followed by the MIDlet-Version attribute and a fixed suffix
        // line.
        this.aboutForm.append(new StringBuffer().append(a.getString(42)).append(a.getAppProperty("MIDlet-Version")).append("\n(2004/10/12 19:00h)").toString());
        this.aboutForm.setCommandListener(this);
        this.aboutForm.addCommand(this.okCommand);
    }

    public void initHelpForm() {
        // Closing the help form starts a new game (see commandAction), while cancel returns to
        // returnState.
        this.helpForm = new Form(this.app.getString(40));
        this.helpForm.append(this.app.getString(41));
        this.helpForm.addCommand(this.closeCommand);
        this.helpForm.addCommand(this.cancelCommand);
        this.helpForm.setCommandListener(this);
    }

    public void initCommands() {
        // okCommand and cancelCommand share label 12 and type BACK, and commandAction treats both
        // as a return to returnState.
        this.closeCommand = new Command(this.app.getString(35), Command.OK, 0);
        this.cancelCommand = new Command(this.app.getString(12), Command.BACK, 0);

        this.okCommand = new Command(this.app.getString(12), Command.BACK, 0);
    }

    public void showMainMenu() {
        boolean limited = isLimitedDevice();

        // The menu is rebuilt on every visit, so its first row and the extra rows match whether a
        // game is running.
        this.mainMenu = new List(this.app.getString(201), List.IMPLICIT);

        // The first row uses string 0 when a game is running, 13 on a limited device, and 31
        // otherwise.
        this.resumeLabel = this.app.getString(this.gameStarted ? 0 : limited ? 13 : 31);
        this.mainMenu.append(this.resumeLabel, this.menuIcons[0]);
        Vector items = getMenuItems();
        if (items != null) {
            // getMenuItems supplies triples of label, icon and flags. Flag bit 1 shows the row
            // before a game starts and bit 2 after, so flags 3 show it in both cases.
            for (int i = 0; i < items.size() / 3; i++) {
                int deviceFlags = ((Integer) items.elementAt(i * 3 + 2)).intValue();
                if (((!this.gameStarted) && ((deviceFlags & 0x1) == 1)) || ((this.gameStarted) && ((deviceFlags & 0x2) == 2))) {
                    this.mainMenu.append((String) items.elementAt(i * 3), (Image) items.elementAt(i * 3 + 1));
                }
            }
        }
        this.mainMenu.append(this.instructionsLabel, this.menuIcons[1]);
        this.mainMenu.append(this.settingsLabel, this.menuIcons[2]);
        this.mainMenu.append(this.aboutLabel, this.menuIcons[3]);
        this.mainMenu.append(this.exitLabel, this.menuIcons[4]);

        this.mainMenu.setCommandListener(this);

        if (this.extraCommand != null) {
            this.mainMenu.addCommand(this.extraCommand);
        }
    }

    public Vector getMenuItems() {
        return null;
    }

    Image loadImageSafe(int id) {
        try {
            return loadImage(id);
        } catch (Exception e) {
        }
        return null;
    }

    public void showScores() {
        Form scoresForm = new Form(this.app.getString(1));
        StringBuffer scoresText = new StringBuffer();
        // One line per stored score, such as "1. name 500".
        for (int i = 0; i < this.app.scoreCount; i++) {
            scoresText.append(i + 1);
            scoresText.append(". ");
            scoresText.append(this.app.names[i]);
            scoresText.append(" ");
            scoresText.append(this.app.scores[i]);
            scoresText.append("\n");
        }
        scoresForm.append(scoresText.toString());
        scoresForm.addCommand(this.okCommand);
        scoresForm.setCommandListener(this);
        showDisplayable(scoresForm);
    }

    public void initInstructionsForm(String text) {
        this.instructionsForm = new Form(this.app.getString(2));
        this.instructionsForm.append(text);
        this.instructionsForm.setCommandListener(this);
        this.instructionsForm.addCommand(this.okCommand);
    }

    public void showMenu() {
        showDisplayable(this.mainMenu);
    }

    public void showCanvas() {
        showDisplayable(this);
    }

    public void showInstructionsForm() {
        showDisplayable(this.instructionsForm);
    }

    public void showAboutForm() {
        showDisplayable(this.aboutForm);
    }

    public void showOptions() {
        // Rows are appended in index order, so row i matches optionValues[i] as long as the
        // indexes are assigned from 0 without gaps, as countOptions does.
        this.optionsList = new List(this.app.getString(19), List.IMPLICIT);
        if (this.musicOptionIndex != -1) {
            this.optionsList.append(this.app.getString(3), null);
        }
        if (this.sfxOptionIndex != -1) {
            this.optionsList.append(this.app.getString(4), null);
        }
        if (this.vibrateOptionIndex != -1) {
            this.optionsList.append(this.app.getString(5), null);
        }
        if (this.flashOptionIndex != -1) {
            this.optionsList.append(this.app.getString(6), null);
        }
        if (this.extraOptions != null) {
            for (int i = 0; i < this.extraOptions.length; i++) {
                this.optionsList.append(this.extraOptions[i], null);
            }
        }
        this.optionsList.setCommandListener(this);
        this.optionsList.addCommand(this.okCommand);
        // Re-applies every value so each row gets its on or off icon.
        applyOptions(this.optionValues);
        showDisplayable(this.optionsList);
    }

    public void setOptionAndRefresh(int index, boolean value) {
        setOption(index, value);
        if (this.optionsList != null) {
            // Keeps the row text and swaps the icon: menuIcons[6] for on, menuIcons[5] for off.
            this.optionsList.set(index, this.optionsList.getString(index), value ? this.menuIcons[6] : this.menuIcons[5]);
        }
    }

    public void onSelectText(String item) {
    }

    public void commandAction(Command c, Displayable d) {
        // handleCommand runs first, so the soft commands also reach handleKeys.
        handleCommand(c, d);
        if ((c == this.okCommand) || (c == this.cancelCommand)) {
            // changeState then runs on a new thread, away from the LCDUI callback, which returns
            // at once.
            startCommandThread(this.returnState);
        } else if (c == this.closeCommand) {
            // On the help form, close starts a new game and goes straight into it.
            if (d == this.helpForm) {
                startNewGame();
                this.gameStarted = true;
                startCommandThread(2);
            } else {
                changeState(1);
            }
        }
        if ((d == this.optionsList) && (c == List.SELECT_COMMAND)) {
            int selectedIndex = this.optionsList.getSelectedIndex();
            setOptionAndRefresh(selectedIndex, !isOptionOn(selectedIndex));
        } else if (d == this.mainMenu) {
            String item = this.mainMenu.getString(this.mainMenu.getSelectedIndex());
            // Rows are matched by object identity with the stored labels; any other row, such as
            // one from getMenuItems, goes to onSelectText.
            if (item == this.resumeLabel) {
                startCommandThread(2);
            } else if (item == this.helpLabel) {
                this.returnState = 1;
                showDisplayable(this.helpForm);
            } else if (item == this.instructionsLabel) {
                startCommandThread(4);
            } else if (item == this.scoresLabel) {
                startCommandThread(3);
            } else if (item == this.aboutLabel) {
                startCommandThread(5);
            } else if (item == this.settingsLabel) {
                startCommandThread(6);
            } else if (item == this.exitLabel) {
                // Exit runs directly on this thread; the exit screen's splash thread quits after 4
                // seconds.
                changeState(9);
            } else {
                onSelectText(item);
            }
        }
    }

    void startCommandThread(int state) {
        this.pendingState = state;
        this.commandThread = new Thread(this);
        this.commandThread.start();
    }

    public void run() {
        // The command thread performs one pending state change and ends; every other thread goes
        // to runThread.
        if (Thread.currentThread() == this.commandThread) {
            changeState(this.pendingState);
        } else {
            runThread();
        }
    }

    public void initWithApp(GameApp a) throws IOException {
        initScreens(a);
    }

    public void initState(GameApp a) throws IOException {
        initWithApp(a);
        // Fixed script limits: two entries (room and item), three timers, six overlays, five
        // animation slots, 20 list rows, 15 names per verb list and 20 per inventory. Scripts must
        // stay within them.
        this.entryPoints = new int[2];
        this.entryNames = new String[2];
        this.invCounts = new byte[2];
        this.actionText = new StringBuffer();
        this.messageBuffer = new StringBuffer();
        this.saveBuffer = new StringBuffer();
        this.roomName = new StringBuffer();
        this.timerSeconds = new byte[3];
        this.timerStarts = new long[3];
        this.timerTargets = new String[3];
        this.overlayNames = new String[6];
        this.overlayImageIds = new short[6];
        this.overlayX = new short[6];
        this.overlayY = new short[6];
        this.overlayLayer = new byte[6];
        this.overlayInFront = new byte[6];
        this.overlayVisible = new boolean[6];
        this.animPaused = new boolean[5];
        this.listItems = new StringBuffer[20];
        this.verbCounts = new byte[6];
        this.lookNames = new StringBuffer[15];
        this.useNames = new StringBuffer[15];
        this.walkNames = new StringBuffer[15];
        this.takeNames = new StringBuffer[15];
        this.talkNames = new StringBuffer[15];
        this.invNames = new StringBuffer[2][20];
        this.wrappedCaption = new Vector();
        this.maxWidths = new int[6];
    }

    public boolean isLimitedDevice() {
        return false;
    }

    public void onGameStart() {
    }

    public void dispatchEvent(String label) {
        // Runs the script, then resets the tick clock so the time spent interpreting is not passed
        // to the next updateGame as elapsed time.
        runScript(label);
        markTime();
        // A suspended script skips this after-run handling until it finishes.
        if (!this.paused) {
            switch (this.actionPhase) {
                // If the phase is still 0, no command ran, so text 548 is shown as the result.
                case 0:
                    this.messageBuffer.setLength(0);
                    this.messageBuffer.append(getText(548));
                    this.messageReady = 1;
                    break;
                case 1:
                    this.actionPhase = 0;
                    break;
                // Look sets phase 2 beforehand; if no command ran, text 547 is shown instead.
                case 2:
                    this.messageBuffer.setLength(0);
                    this.messageBuffer.append(getText(547));
                    this.messageReady = 1;
                    this.actionPhase = 0;
                    break;
                // Trace for inv_useinv: state 20 runs it on the chosen item's code with phase 3.
                // If no command ran, the two object arguments swap, the other item's code is
                // selected, and the same verb runs again with phase 0, so a second miss shows text
                // 548.
                case 3:
                    String temp = this.actionArgs[2];
                    this.actionArgs[2] = this.actionArgs[3];
                    this.actionArgs[3] = temp;
                    selectEntry(this.actionArgs[2], 1);
                    this.actionPhase = 0;
                    dispatchEvent(this.lastVerb);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Category 0 looks in roomNames and 1 in itemNames; if no name matches, currentFlags keeps
     * its old value and the old entry is loaded again.
     */
    public void selectEntry(String name, int category) {
        if (category == 0) {
            for (int j = 0; j < this.roomCount; j++) {
                if (this.roomNames[j].equals(name)) {
                    this.currentFlags = this.roomFlags[j];
                    // Selecting a room also records currentRoom, which saveGameState stores.
                    this.currentRoom = j;
                    break;
                }
            }
        } else if (category == 1) {
            for (int j = 0; j < this.itemCount; j++) {
                if (this.itemNames[j].equals(name)) {
                    this.currentFlags = this.itemFlags[j];
                    break;
                }
            }
        }
        // The name is stored even when no entry matched.
        this.entryNames[category] = name;
        loadEntryCode();
        this.entryPoints[category] = this.codeOffset;
        this.lastCategory = category;
    }

    public void loadEntryCode() {
        // Worked example: flags 0x4123 give offset 0x123 (291) and, with neither bank bit set,
        // bank 1, loaded from resource 49. Flags containing 0x10000 use resource 52.
        this.codeOffset = this.currentFlags & 0x3FFF;
        byte bank;
        // flags 0x10000 and 0x100000 select the code banks 4 and 5, otherwise the top bits of the offset do
        if (((this.currentFlags & 0x10000) != 0x10000) && ((this.currentFlags & 0x100000) != 0x100000)) {
            bank = (byte) ((this.currentFlags & 0xFFFF) >> 14);
        } else {
            bank = 4;
            if ((this.currentFlags & 0x100000) == 0x100000) {
                bank = 5;
            }
        }
        // Banks are loaded on demand, so switching between entries in different banks reloads a
        // resource every time.
        if (this.lastBank != bank) {
            this.lastBank = bank;
            this.codeBytes = GameApp.loadResourceBytes(48 + this.lastBank);
        }

        // Entry layout: a count byte, then for each label a label id byte (an index into
        // labelTable) and a two-byte little-endian offset. The code follows the table.
        this.entryLabelCount = this.codeBytes[(this.codeOffset++)];
        this.labelCount = 0;
        for (int i = 0; i < this.entryLabelCount; i++) {
            this.labelNames[this.labelCount] = this.labelTable[this.codeBytes[(this.codeOffset++)]];
            this.labelOffsets[this.labelCount] = (short) (this.codeBytes[(this.codeOffset++)] & 0xFF);
            this.labelOffsets[this.labelCount] = (short) (this.labelOffsets[this.labelCount] | (this.codeBytes[(this.codeOffset++)] & 0xFF) << 8);
            this.labelCount++;
        }
    }

    public void setCaption(String str) {
        if (!str.equals(this.captionText)) {
            this.captionText = str;
        }
    }

    public void addAnimation(byte animId, byte slot, byte sequence) {
        // Sprites take consecutive indexes; if loading throws, no counter or map changes.
        try {
            this.animations[this.slotCount] = AnimSprite.loadSprite(this, animId);
            // New animations stay hidden until startAnim or a set-frame command shows them.
            this.animations[this.slotCount].setVisible(false);
            this.animSlotMap[slot] = this.slotCount++;
            this.animSequence[slot] = sequence;
            this.animCount++;
        } catch (Exception e) {
        }
    }

    public int getScore() {
        return 0;
    }

    byte nextCodeByte() {
        return this.codeBytes[(this.codePointer++)];
    }

    void pushByte(byte value) {
        // Pre-increment, so stackTop always indexes the top byte.
        this.valueStack[(++this.stackTop)] = value;
    }

    byte popByte() {
        return this.valueStack[(this.stackTop--)];
    }

    Operand readVarOperand() {
        Operand operand = new Operand();
        // Type 6 marks a variable reference; its value byte is the variable index read from the
        // code.
        operand.type = 6;
        operand.value = nextCodeByte();
        return convertOperand(operand);
    }

    Operand popOperand() {
        Operand operand = new Operand();
        // The type byte sits on top, and the data below it is read according to that type.
        operand.type = popByte();
        if (operand.type == 3) {
            // zero terminated string
            for (int b = this.valueStack[(this.stackTop--)] & 0xFF; b != 0; b = this.valueStack[(this.stackTop--)] & 0xFF) {
                operand.text.append((char) b);
            }
        } else if ((operand.type >= 16) && (operand.type <= 42)) {
            // string with its length stored in the type and one more byte; it then stands as text
            int i = ((operand.type - 16 << 8) + (popByte() & 0xFF));
            // Worked example: type 17 with length byte 4 gives (17 - 16) * 256 + 4 = 260, and
            // those 260 bytes are taken in order from below.
            operand.text.append(new String(this.valueStack, this.stackTop - i + 1, i));
            this.stackTop -= i;
            operand.type = 3;
        } else {
            // Types 1 (number), 6 (variable reference) and 10 hold one byte. Type 4 (boolean)
            // holds four, with the least significant byte on top.
            switch (operand.type) {
                case 1:
                case 6:
                case 10:
                    operand.value = popByte();
                    break;
                case 4:
                    int v = 0;
                    // Pushing true stores the bytes 0, 0, 0, 1 with 1 on top, so the first pop
                    // gives 1 << 0 and v is 1.
                    for (int i = 0; i < 4; i++) {
                        v += ((popByte() & 0xFF) << 8 * i);
                    }
                    operand.flag = (v != 0);
                    break;
                default:
                    break;
            }
        }
        return convertOperand(operand);
    }

    void pushOperand(Operand operand) {
        // Normalizing first makes the text, value and flag agree with the type before anything is
        // pushed.
        operand = convertOperand(operand);
        if (operand.type == 3) {
            // A string goes on as a zero terminator followed by its characters from last to first:
            // "ab" pushes 0, 'b', 'a' and then type 3, so popOperand reads 'a' and 'b' back in
            // order. Only the low 8 bits of each character are kept.
            pushByte((byte) 0);
            for (int i = operand.text.length(); i > 0; i--) {
                this.valueStack[(++this.stackTop)] = ((byte) (operand.text.charAt(i - 1) & 0xFF));
            }
        } else {
            switch (operand.type) {
                case 1:
                case 6:
                case 10:
                    pushByte(operand.value);
                    break;
                case 4:
                    int v = operand.flag ? 1 : 0;
                    for (int i = 0; i < 4; i++) {
                        pushByte((byte) ((v & 0xFF000000) >> 24));
                        v <<= 8;
                    }
                    break;
                default:
                    break;
            }
        }
        pushByte(operand.type);
    }

    public void syncVar(int index) {
        // Number variables get their boolean from value != 0; boolean variables get value 1 or 0
        // from the flag.
        switch (this.varTypes[index]) {
            case 1:
                this.varBools[index] = (this.varValues[index] != 0);
                break;
            case 4:
                this.varValues[index] = (byte) (this.varBools[index] ? 1 : 0);
                break;
            default:
                break;
        }
    }

    Operand convertOperand(Operand operand) {
        // Fills in the other two views of an operand from its type. Numbers get flag value != 0
        // and decimal text; strings get flag true only for the text "true", and value 0; booleans
        // get 0 or 1 and "true" or "false"; type 10 gets decimal text. Variable references stay as
        // they are.
        switch (operand.type) {
            case 1:
                operand.flag = (operand.value != 0);
                operand.text.setLength(0);
                operand.text.append(operand.value);
                break;
            case 3:
                operand.flag = operand.text.toString().equals("true");
                operand.value = 0;
                break;
            case 4:
                operand.value = (byte) (operand.flag ? 1 : 0);
                if (operand.flag) {
                    operand.text.setLength(0);
                    operand.text.append("true");
                } else {
                    operand.text.setLength(0);
                    operand.text.append("false");
                }
                break;
            case 10:
                operand.text.setLength(0);
                operand.text.append(operand.value);
                break;
            default:
                break;
        }

        return operand;
    }

    public void runScript(String label) {
        // Fresh operand objects on each run, so values left over from an earlier script do not
        // leak in; tempValue is also reset.
        this.tempValue = new Operand();
        this.operandA = new Operand();
        this.operandB = new Operand();
        this.resultValue = new Operand();
        if (!this.paused) {
            this.entryFound = false;
            this.timerArmed = false;
            // A label is looked up in the current entry's table, ignoring surrounding spaces; an
            // empty label starts at the entry's beginning. An unknown label leaves entryFound
            // false, and nothing runs.
            if (!label.equals("")) {
                for (int i = 0; i < this.labelCount; i++) {
                    if (this.labelNames[i].trim().equals(label.trim())) {
                        this.codePointer = (this.entryPoints[this.lastCategory] + this.labelOffsets[i]);
                        this.entryFound = true;
                        break;
                    }
                }
            } else {
                this.codePointer = this.entryPoints[this.lastCategory];
                this.entryFound = true;
            }
        }
        // Entering a room saves the game before the room's script changes anything.
        if (label.equals("on_enter")) {
            saveGameState();
        }

        while (true) {
            if ((!this.entryFound) && (!this.paused)) {
                return;
            }
            // Marks the script as running. The flag stays set on every return except opcode 21,
            // which is how commands 6, 31 and 37 suspend a script midway for updateGame to resume.
            this.paused = true;
            int x = nextCodeByte() & 0xFF;
            if ((x >= 37) && (x <= 63)) {
                // inline string literal, copied onto the value stack
                int highSize = (x - 37 << 8);
                // Inline string: x - 37 gives the high byte of the length and the next code byte
                // the low byte. For x = 38 and a low byte of 4, the 260 bytes are copied, then 4
                // and the type 38 - 21 = 17 are pushed, which popOperand decodes back to 260.
                int lowSize = nextCodeByte() & 0xFF;
                System.arraycopy(this.codeBytes, this.codePointer, this.valueStack, ++this.stackTop, highSize + lowSize);
                this.codePointer += highSize + lowSize;
                // After the copy, stackTop points at the last copied byte.
                this.stackTop += (highSize + lowSize - 1);
                pushByte((byte) (lowSize & 0xFF));
                pushByte((byte) (x - 21 & 0xFF));
                continue;
            }
            if ((x >= 208) && (x <= 255)) {
                // script commands
                switch (x - 208) {
                    // Commands pop their operands from the stack, and most set actionPhase to 1 so
                    // dispatchEvent knows something happened; commands 11 and 12 only push values.
                    case 0:
                        pushRoomName();
                        this.actionPhase = 1;
                        continue;
                    case 2:
                        startTimer();
                        this.actionPhase = 1;
                        continue;
                    case 3:
                        setRoomName();
                        this.actionPhase = 1;
                        continue;
                    case 4:
                        this.restartFlag = true;
                        this.actionPhase = 1;
                        continue;
                    case 5:
                        setMessageText();
                        this.actionPhase = 1;
                        continue;
                    case 6:
                        setMessageBuffer();
                        this.actionPhase = 1;
                        // Showing a message suspends the script unless the next instruction is the
                        // end (21); the rest runs after the dialog closes.
                        if (this.codeBytes[this.codePointer] != 21) {
                            return;
                        }
                        continue;
                    case 7:
                        loadRoomImage();
                        this.itemsMoved = true;
                        this.actionPhase = 1;
                        continue;
                    case 8:
                        addOverlay();
                        this.actionPhase = 1;
                        continue;
                    case 9:
                        showOverlayGroup();
                        this.actionPhase = 1;
                        continue;
                    case 10:
                        System.out.println("->Run->: HideVPOverlay");
                        hideOverlayGroup();
                        this.actionPhase = 1;
                        continue;
                    case 11:
                        System.out.println("->Run->: GetObj");
                        pushSelectedObject();
                        continue;
                    case 12:
                        System.out.println("->Run->: GetInvObj");
                        pushInvObject();
                        continue;
                    case 13:
                        insertWalkName();
                        this.actionPhase = 1;
                        continue;
                    case 14:
                        removeWalkName();
                        this.actionPhase = 1;
                        continue;
                    case 15:
                        insertLookName();
                        this.actionPhase = 1;
                        continue;
                    case 16:
                        removeLookName();
                        this.actionPhase = 1;
                        continue;
                    case 17:
                        insertUseName();
                        this.actionPhase = 1;
                        continue;
                    case 18:
                        removeUseName();
                        this.actionPhase = 1;
                        continue;
                    case 19:
                        insertTakeName();
                        this.actionPhase = 1;
                        continue;
                    case 20:
                        removeTakeName();
                        this.actionPhase = 1;
                        continue;
                    case 21:
                        insertLookRecord();
                        this.actionPhase = 1;
                        continue;
                    case 22:
                        removeLookRecord();
                        this.actionPhase = 1;
                        continue;
                    case 23:
                        insertTalkName();
                        this.actionPhase = 1;
                        continue;
                    case 24:
                        removeTalkName();
                        this.actionPhase = 1;
                        continue;
                    case 25:
                        insertInvName();
                        this.actionPhase = 1;
                        continue;
                    case 26:
                        removeInvName();
                        this.actionPhase = 1;
                        continue;
                    case 27:
                        System.out.println("->Run->: SetFirstAnimFrame");
                        setFirstFrame();
                        this.actionPhase = 1;
                        continue;
                    case 28:
                        System.out.println("->Run->: SetLastAnimFrame");
                        setLastFrame();
                        this.actionPhase = 1;
                        continue;
                    case 31:
                        System.out.println("->Run->: StartAnim");
                        startAnim();
                        this.actionPhase = 1;
                        // The same rule applies after starting an animation: the script suspends
                        // unless it ends here.
                        if (this.codeBytes[this.codePointer] != 21) {
                            return;
                        }
                        continue;
                    case 32:
                        System.out.println("->Run->:StopAnim");
                        stopAnim();
                        this.actionPhase = 1;
                        continue;
                    case 35:
                        System.out.println("->Run->: SetChar");
                        setCharacter();
                        this.actionPhase = 1;
                        continue;
                    case 36:
                        System.out.println("->Run->: SetSprite2");
                        setAnimSlot();
                        this.actionPhase = 1;
                        continue;
                    case 37: {
                        byte slot = popOperand().value;
                        this.actionPhase = 1;
                        this.pendingAnim = slot;
                        // Command 37 waits for the given slot's animation, as startAnim does with
                        // its wait flag, and suspends unless the script ends here.
                        if (this.codeBytes[this.codePointer] != 21) {
                            return;
                        }
                        continue;
                    }
                    case 38:
                        System.out.println("->Run->: SetVPOFront");
                        setOverlayInFront();
                        this.actionPhase = 1;
                        continue;
                    case 39:
                        System.out.println("->Run->: PlaySound");
                        playSfx();
                        this.actionPhase = 1;
                        continue;
                    default:
                        continue;
                }
            }
            switch (x) {
                case 2:
                    // Opcode 2 pushes a copy of a variable with its stored type.
                    this.operandA = readVarOperand();
                    this.resultValue.flag = this.varBools[this.operandA.value];
                    this.resultValue.value = this.varValues[this.operandA.value];
                    this.resultValue.type = this.varTypes[this.operandA.value];
                    pushOperand(this.resultValue);
                    continue;
                case 4:
                    // Opcode 4 assigns: the value is on top and the variable reference below it. A
                    // target that is not a reference is popped and ignored.
                    this.operandA = popOperand();
                    this.operandB = popOperand();
                    if (this.operandB.type == 6) {
                        this.varBools[this.operandB.value] = this.operandA.flag;
                        this.varValues[this.operandB.value] = this.operandA.value;
                        this.varTypes[this.operandB.value] = this.operandA.type;
                    }
                    continue;
                case 9:
                    pushOperand(this.tempValue);
                    continue;
                case 10:
                    this.tempValue = popOperand();
                    continue;
                case 11:
                    // Opcode 11 converts to boolean: numbers become value != 0, and other types
                    // keep the flag convertOperand gave them.
                    this.operandA = popOperand();
                    this.resultValue = this.operandA;
                    this.resultValue.type = 4;
                    if (this.operandA.type == 1) {
                        this.resultValue.flag = (this.operandA.value != 0);
                    }
                    pushOperand(this.resultValue);
                    continue;
                case 12:
                    // Opcodes 12 and 13 are OR and AND. They are computed only when the lower
                    // operand is boolean; otherwise that operand is pushed back unchanged.
                    this.operandA = popOperand();
                    this.operandB = popOperand();
                    this.resultValue = this.operandB;
                    if (this.operandB.type == 4) {
                        this.resultValue.flag = ((this.operandA.flag) || (this.operandB.flag));
                    }
                    pushOperand(this.resultValue);
                    continue;
                case 13:
                    this.operandA = popOperand();
                    this.operandB = popOperand();
                    this.resultValue = this.operandB;
                    if (this.operandB.type == 4) {
                        this.resultValue.flag = ((this.operandA.flag) && (this.operandB.flag));
                    }
                    pushOperand(this.resultValue);
                    continue;
                case 15:
                    this.operandA = popOperand();
                    this.resultValue = this.operandA;
                    if (this.operandA.type == 4) {
                        this.resultValue.flag = (!this.operandA.flag);
                    }
                    pushOperand(this.resultValue);
                    continue;
                case 17:
                    // Opcode 17 increments a number variable or sets a boolean variable to true.
                    this.operandA = readVarOperand();
                    switch (this.varTypes[this.operandA.value]) {
                        case 1:
                            this.varValues[this.operandA.value]++;
                            continue;
                        case 4:
                            this.varBools[this.operandA.value] = true;
                            continue;
                        default:
                            continue;
                    }
                case 19: {
                    // Two bytes, low first and then high, since Java evaluates left to right: the
                    // bytes 0x10 and 0x02 give 0x0210 = 528, counted from the entry's code start.
                    int address = nextCodeByte() & 0xFF | (nextCodeByte() & 0xFF) << 8;
                    this.codePointer = (this.entryPoints[this.lastCategory] + address);
                    continue;
                }
                case 20: {
                    int address = nextCodeByte() & 0xFF | (nextCodeByte() & 0xFF) << 8;
                    // Opcode 20 jumps when the popped condition is false.
                    this.operandA = popOperand();
                    if (!this.operandA.flag) {
                        this.codePointer = (this.entryPoints[this.lastCategory] + address);
                    }
                    continue;
                }
                case 21:
                    // End of script: clears paused, and saves the game unless a timer was started
                    // during this run.
                    this.paused = false;
                    if (!this.timerArmed) {
                        saveGameState();
                    }
                    return;
                case 24:
                    // Opcode 24 tests equality according to the lower operand's type: numbers by
                    // value, strings by text, booleans by flag.
                    this.operandA = popOperand();
                    this.operandB = popOperand();
                    this.resultValue.type = 4;
                    switch (this.operandB.type) {
                        case 1:
                            this.resultValue.flag = (this.operandA.value == this.operandB.value);
                            break;
                        case 3:
                            this.resultValue.flag = this.operandB.text.toString().equals(this.operandA.text.toString());
                            break;
                        case 4:
                            this.resultValue.flag = (this.operandA.flag == this.operandB.flag);
                            break;
                        default:
                            break;
                    }
                    pushOperand(this.resultValue);
                    continue;
                case 32:
                    // Opcodes 32, 35 and 36 push a literal byte as a number (type 1), as type 10,
                    // or as a variable reference (type 6).
                    pushByte(nextCodeByte());
                    pushByte((byte) 1);
                    continue;
                case 35:
                    pushByte(nextCodeByte());
                    pushByte((byte) 10);
                    continue;
                case 36:
                    pushByte(nextCodeByte());
                    pushByte((byte) 6);
                    continue;
                // Any other opcode returns with paused still set.
                default:
                    return;
            }
        }
    }

    void pushSelectedObject() {
        Operand operand = new Operand();
        operand.type = 3;
        // Pushes actionArgs[2] as a string; pushInvObject does the same for actionArgs[3].
        operand.text.append(this.actionArgs[2]);
        pushOperand(operand);
    }

    void pushInvObject() {
        Operand operand = new Operand();
        operand.type = 3;
        operand.text.append(this.actionArgs[3]);
        pushOperand(operand);
    }

    void pushRoomName() {
        Operand operand = new Operand();
        operand.type = 3;
        // The current room's name, as last passed to selectEntry.
        operand.text.append(this.entryNames[0]);
        pushOperand(operand);
    }

    void insertLookName() {
        // Each verb list keeps its own count in verbCounts, and the third argument tells
        // refreshListIfSelected which category the list belongs to.
        this.verbCounts[0] = insertSorted(this.lookNames, this.verbCounts[0], 0);
    }

    void removeLookName() {
        this.verbCounts[0] = removeSorted(this.lookNames, this.verbCounts[0], 0);
    }

    void insertUseName() {
        this.verbCounts[1] = insertSorted(this.useNames, this.verbCounts[1], 1);
    }

    void removeUseName() {
        this.verbCounts[1] = removeSorted(this.useNames, this.verbCounts[1], 1);
    }

    void insertTakeName() {
        this.verbCounts[2] = insertSorted(this.takeNames, this.verbCounts[2], 2);
    }

    void removeTakeName() {
        this.verbCounts[2] = removeSorted(this.takeNames, this.verbCounts[2], 2);
    }

    void insertWalkName() {
        this.verbCounts[3] = insertSorted(this.walkNames, this.verbCounts[3], 3);
    }

    void removeWalkName() {
        this.verbCounts[3] = removeSorted(this.walkNames, this.verbCounts[3], 3);
    }

    void insertLookRecord() {
        // Command 21 edits the same look list as command 15.
        this.verbCounts[0] = insertSorted(this.lookNames, this.verbCounts[0], 0);
    }

    void removeLookRecord() {
        this.verbCounts[0] = removeSorted(this.lookNames, this.verbCounts[0], 0);
    }

    void insertTalkName() {
        this.verbCounts[4] = insertSorted(this.talkNames, this.verbCounts[4], 4);
    }

    void removeTalkName() {
        this.verbCounts[4] = removeSorted(this.talkNames, this.verbCounts[4], 4);
    }

    void insertInvName() {
        // The inventory shown depends on character, and verbCounts[5] always mirrors the active
        // inventory's count.
        this.invCounts[this.character] = insertSorted(this.invNames[this.character], this.invCounts[this.character], 5);
        this.verbCounts[5] = this.invCounts[this.character];
    }

    void removeInvName() {
        this.invCounts[this.character] = removeSorted(this.invNames[this.character], this.invCounts[this.character], 5);
        this.verbCounts[5] = this.invCounts[this.character];
    }

    void setMessageText() {
        // actionText then refers to the popped operand's own buffer.
        this.actionText.setLength(0);
        this.actionText = popOperand().text;
        this.messageDirty = true;
    }

    void setMessageBuffer() {
        // messageReady makes state 32 show this text as a dialog.
        this.messageBuffer.setLength(0);
        this.messageBuffer.append((Object) popOperand().text);
        this.messageReady = 1;
    }

    void setAnimSlot() {
        // Operands pop in reverse push order: the sequence, the slot, then the sprite id as two
        // hex characters, for example "1A" for 26.
        byte sequence = popOperand().value;
        byte slot = popOperand().value;
        addAnimation((byte) parseHex(popOperand().text.toString()), slot, sequence);
    }

    void startAnim() {
        // With wait set, state 32 moves to state 33 and stays there until this animation finishes.
        boolean wait = popOperand().flag;
        byte slot = popOperand().value;
        try {
            // Errors from a slot without a sprite are ignored.
            this.animPaused[slot] = false;
            this.animations[this.animSlotMap[slot]].setSequence(this.animSequence[slot]);
            this.animations[this.animSlotMap[slot]].setSequenceFrame(0);
            this.animations[this.animSlotMap[slot]].setVisible(true);
            if (wait) {
                this.pendingAnim = slot;
            }
        } catch (Exception e) {
        }
        this.animDirty = true;
    }

    void stopAnim() {
        byte slot = popOperand().value;
        try {
            this.animations[this.animSlotMap[slot]].setVisible(false);
        } catch (Exception e) {
        }
        this.animDirty = true;
    }

    void setFirstFrame() {
        byte slot = popOperand().value;
        // A slot map entry of -1 means no sprite. Paused slots keep their frame because renderGame
        // does not update them.
        if (this.animSlotMap[slot] != -1) {
            this.animPaused[slot] = true;
            this.animations[this.animSlotMap[slot]].setSequence(this.animSequence[slot]);
            this.animations[this.animSlotMap[slot]].setSequenceFrame(0);
            this.animations[this.animSlotMap[slot]].setVisible(true);
        }
        this.animDirty = true;
    }

    void setLastFrame() {
        byte slot = popOperand().value;
        if (this.animSlotMap[slot] != -1) {
            this.animPaused[slot] = true;
            this.animations[this.animSlotMap[slot]].setSequence(this.animSequence[slot]);
            // Shows the last frame of the sequence.
            this.animations[this.animSlotMap[slot]].setSequenceFrame(this.animations[this.animSlotMap[slot]].getFrameCount() - 1);
            this.animations[this.animSlotMap[slot]].setVisible(true);
        }
        this.animDirty = true;
    }

    void loadRoomImage() {
        // If loading fails, the previous room image stays.
        this.roomImageId = parseHex(popOperand().text.toString());
        try {
            this.roomImage = loadImage(this.roomImageId);
        } catch (Exception localException) {
        }
    }

    void setOverlayInFront() {
        byte layer = popOperand().value;
        try {
            // Marks only the first overlay on that layer to be drawn above the animations.
            for (int i = 0; i < this.overlayTotal; i++) {
                if (layer == this.overlayLayer[i]) {
                    this.overlayInFront[i] = 1;
                    return;
                }
            }
            return;
        } catch (Exception localException) {
        }
    }

    void addOverlay() {
        System.out.println(new StringBuffer().append("SetViewportOverlay->: ovCount: ").append(this.overlayTotal).toString());

        this.overlayVisible[this.overlayTotal] = false;
        this.overlayInFront[this.overlayTotal] = 0;

        // Pops y, then x, then the image id as two hex characters, then the name. The name must be
        // a decimal number, such as "2", because it also gives the draw layer.
        this.overlayY[this.overlayTotal] = ((short) (popOperand().value & 0xFF));
        this.overlayX[this.overlayTotal] = ((short) (popOperand().value & 0xFF));

        this.overlayImageIds[this.overlayTotal] = ((short) parseHex(popOperand().text.toString()));
        this.overlayNames[this.overlayTotal] = popOperand().text.toString();

        this.overlayLayer[this.overlayTotal] = ((byte) Integer.valueOf(this.overlayNames[this.overlayTotal]).intValue());
        // A position of 255, 255 registers nothing, and neither does an image that fails to load:
        // overlayTotal is not advanced, so the next overlay reuses the index.
        if ((this.overlayY[this.overlayTotal] != 255) || (this.overlayX[this.overlayTotal] != 255)) {
            try {
                this.overlayImages[this.overlayTotal] = loadImage(this.overlayImageIds[this.overlayTotal]);

                this.overlayTotal += 1;
            } catch (Exception e) {
            }
        }
    }

    void showOverlayGroup() {
        String name = popOperand().text.toString();
        // Overlay names double as layer numbers, so this shows every overlay on that layer.
        for (this.loopIndex = 0; this.loopIndex < this.overlayTotal; this.loopIndex += 1) {
            if (this.overlayNames[this.loopIndex].equals(name)) {
                this.overlayVisible[this.loopIndex] = true;
            }
        }
    }

    void hideOverlayGroup() {
        String name = popOperand().text.toString();
        for (this.loopIndex = 0; this.loopIndex < this.overlayTotal; this.loopIndex += 1) {
            if (this.overlayNames[this.loopIndex].equals(name)) {
                this.overlayVisible[this.loopIndex] = false;
            }
        }
    }

    void playSfx() {
        // The first popped operand is only taken off the stack. The sound plays with a loop count
        // of 1 as a type 1 sound, which needs music on; id 195 is never played.
        byte repeats = popOperand().value;
        int soundId = parseHex(popOperand().text.toString());
        if (soundId != 195) {
            try {
                playSound(1, soundId, 1, false);
            } catch (Exception localException) {
            }
        }
    }

    void setCharacter() {
        this.character = popOperand().value;
        // Switching character also switches the inventory count shown in category 5.
        this.verbCounts[5] = this.invCounts[this.character];
    }

    void setRoomName() {
        this.roomName.setLength(0);
        // State 3 sees the non-empty roomName and calls enterRoom, which moves the player to that
        // room.
        this.roomName.append(this.roomNames[popOperand().value]);
    }

    /**
     * Timers reuse the first slot whose seconds are zero; the text target is popped before the
     * delay in seconds.
     */
    void startTimer() {
        int index = this.timerCount;
        if (this.timerCount > 0) {
            for (int i = 0; i < this.timerCount; i++) {
                if (this.timerSeconds[i] == 0) {
                    index = i;
                    break;
                }
            }
            // index still equals timerCount when no free slot was found; the new timer then takes
            // a new slot.
            if (index == this.timerCount) {
                this.timerCount++;
            }
        } else {
            this.timerCount++;
        }
        this.timerTargets[index] = popOperand().text.toString();
        this.timerSeconds[index] = popOperand().value;
        this.timerArmed = true;
        // updateGame compares the time elapsed since this start with the delay in seconds.
        this.timerStarts[index] = System.currentTimeMillis();
    }

    byte insertSorted(StringBuffer[] items, byte size, int index) {
        // insertAt counts the entries that sort before the value, stopping at an equal one, so
        // duplicates are never added. Example: inserting "Box" into ["Door", "Key"] gives insertAt
        // 0, moves Key to 2 and Door to 1, then writes Box at 0. compareTo orders by character
        // code, so capitals sort first.
        String value = popOperand().text.toString();
        byte insertAt = 0;
        this.verbMatched = false;
        for (this.loopIndex = 0; this.loopIndex < size; this.loopIndex += 1) {
            this.verbMatched = items[this.loopIndex].toString().equals(value);
            if (items[this.loopIndex].toString().compareTo(value) < 0) {
                insertAt++;
            }
            if (this.verbMatched) {
                break;
            }
        }
        if (!this.verbMatched) {
            // Shifting starts at size, so the array needs one spare slot beyond size.
            for (this.loopIndex = size; this.loopIndex > insertAt; this.loopIndex -= 1) {
                items[this.loopIndex].setLength(0);
                items[this.loopIndex].append(items[(this.loopIndex - 1)].toString());
            }
            items[insertAt].setLength(0);
            items[insertAt].append(value);
            size++;

            // Only an actual insertion marks the lists for remeasuring.
            this.listDirty = true;
        }
        refreshListIfSelected(index, items, size);
        return size;
    }

    byte removeSorted(StringBuffer[] items, byte size, int index) {
        String value = popOperand().text.toString();
        this.loopIndex = 0;
        // Only the first equal entry is removed, and later ones move down one place. A value that
        // is not found leaves the list unchanged but still marks it dirty.
        while (this.loopIndex < size) {
            if (!items[this.loopIndex].toString().equals(value)) {
                this.loopIndex++;
                continue;
            }
            items[this.loopIndex].setLength(0);
            int found = this.loopIndex;
            size--;
            if (found < size) {
                for (this.scratchIndex = this.loopIndex; this.scratchIndex < size; this.scratchIndex += 1) {
                    items[this.scratchIndex].setLength(0);
                    items[this.scratchIndex].append((Object) items[(this.scratchIndex + 1)]);
                }
            }
            break;
        }
        this.listDirty = true;
        refreshListIfSelected(index, items, size);
        return size;
    }

    void refreshListIfSelected(int index, StringBuffer[] items, byte size) {
        // The open popup is refreshed only when it shows this category and the size changed; the
        // selection then returns to the top.
        if ((index == this.categoryIndex) && (this.listSize != size)) {
            copyToListItems(items, size);
            this.selected = 0;
        }
    }

    public void copyToListItems(StringBuffer[] buffers, byte count) {
        this.listSize = 0;
        for (int i = 0; i < count; i++) {
            // Copies the text into listItems' own buffers, so later edits of the source do not
            // change the shown list.
            this.listItems[this.listSize].setLength(0);
            this.listItems[(this.listSize++)].append((Object) buffers[i]);
        }
    }

    public int parseHex(String text) {
        this.scratchIndex = 0;
        // Reads exactly the first two characters as hex digits, high digit first: "C0" gives 12 *
        // 16 + 0 = 192. A character outside 0-9 and A-F gives -1 for that digit.
        text = text.toUpperCase();

        this.charIndex = "0123456789ABCDEF".indexOf(text.charAt(1));
        this.scratchIndex += this.charIndex;
        this.charIndex = "0123456789ABCDEF".indexOf(text.charAt(0));

        this.scratchIndex += 16 * this.charIndex;

        return this.scratchIndex;
    }

    public void loadSaveState() {
        try {
            // State 22 treats a null saveState as no saved game.
            this.saveState = this.storage.readSetting("1");
            this.saveInventories = this.storage.readSetting("2");
        } catch (Exception localException) {
        }
    }

    /**
     * The state string holds one byte per variable, then the current room and character; the
     * inventories go separately as names joined by '|' with "||" before the second inventory.
     */
    public void saveGameState() {
        this.saveBuffer.setLength(0);
        // Example: inventories ["Key", "Map"] and ["Coin"] give "Key|Map||Coin"; with an empty
        // first inventory the result is "||Coin".
        for (this.loopIndex = 0; this.loopIndex < this.invCounts[0]; this.loopIndex += 1) {
            if (this.loopIndex != 0) {
                this.saveBuffer.append("|");
            }
            this.saveBuffer.append(this.invNames[0][this.loopIndex].toString());
        }
        // a double separator marks the start of the second inventory
        if (this.invCounts[1] > 0) {
            this.saveBuffer.append("|");
            for (this.loopIndex = 0; this.loopIndex < this.invCounts[1]; this.loopIndex += 1) {
                this.saveBuffer.append("|");
                this.saveBuffer.append(this.invNames[1][this.loopIndex].toString());
            }
        }
        for (this.loopIndex = 0; this.loopIndex < this.varCount; this.loopIndex += 1) {
            this.saveBytes[this.loopIndex] = this.varValues[this.loopIndex];
        }
        // This works because loopIndex equals varCount after the loop, which is why saveBytes has
        // two extra bytes.
        this.saveBytes[this.loopIndex] = ((byte) this.currentRoom);
        this.saveBytes[(this.loopIndex + 1)] = this.character;

        // restoreGameState turns this string back into bytes with getBytes.
        this.saveState = new String(this.saveBytes);
        try {
            // Variables and inventories are written under separate settings.
            this.storage.storeSetting("1", this.saveState, false);
            this.storage.storeSetting("2", this.saveBuffer.toString(), true);
        } catch (Exception localException) {
        }
    }

    public void restoreGameState() {
        // Every variable comes back as a number whose boolean is value != 0, so booleans saved as
        // 0 or 1 read back correctly through either view.
        this.saveBytes = this.saveState.getBytes();
        this.wordBuffer.setLength(0);
        for (this.loopIndex = 0; this.loopIndex < this.varCount; this.loopIndex += 1) {
            this.varTypes[this.loopIndex] = 1;
            this.varValues[this.loopIndex] = this.saveBytes[this.loopIndex];
            syncVar(this.loopIndex);
        }

        this.roomName.setLength(0);
        // The saved room is restored by name into roomName, so it is entered once enterRoom runs.
        this.roomName.append(this.roomNames[this.saveBytes[this.loopIndex]]);
        this.character = this.saveBytes[(this.loopIndex + 1)];
        this.saveBuffer.setLength(0);
        this.saveBuffer.append(this.saveInventories);
        // Names are appended after the current invCounts, so both counts must be 0 first, as
        // loadGameData leaves them. Trace for "Key|Map||Coin": "Key" is stored at the first '|',
        // "Map" at the second, the third switches to inventory 1, and "Coin" is stored after the
        // loop.
        int i = 0;
        while (this.saveBuffer.length() > 0) {
            if (this.saveBuffer.charAt(0) == '|') {
                // An empty first inventory leaves no name before the "||".
                if (this.wordBuffer.length() > 0) {
                    this.invNames[i][this.invCounts[i]].setLength(0);
                    this.invNames[i][(this.invCounts[i]++)].append(this.wordBuffer.toString());
                }
                this.wordBuffer.setLength(0);
                this.saveBuffer.deleteCharAt(0);
                if (this.saveBuffer.charAt(0) == '|') {
                    i = 1;
                    this.saveBuffer.deleteCharAt(0);
                }
            } else {
                this.wordBuffer.append(this.saveBuffer.charAt(0));
                this.saveBuffer.deleteCharAt(0);
            }
        }
        // The last name has no separator after it, so it is stored here unless the saved string is
        // empty or a single space.
        if ((!this.saveInventories.equals("")) && (!this.saveInventories.equals(" "))) {
            this.invNames[i][this.invCounts[i]].setLength(0);
            this.invNames[i][(this.invCounts[i]++)].append(this.wordBuffer.toString());
        }
        // Keeps the inventory category count in step with the restored character.
        this.verbCounts[5] = this.invCounts[this.character];
    }

    public AdventureCanvas(GameApp a) throws IOException {
        // GameCanvas(false) keeps key events flowing to keyPressed and keyReleased.
        super(false);
        // storage is assigned after the init chain; the game only reads or writes saves once it
        // runs.
        initState(a);
        this.storage = a;
    }

    public void loadGameData() throws IOException {
        // Runs on the splash thread and reports progress from 40 to 100 percent.
        this.firstCharacterIcon = loadImage(224);
        this.secondCharacterIcon = loadImage(225);
        this.selectorImage = loadImage(63);
        this.frameImage = loadImage(57);
        this.animations = new AnimSprite[5];
        this.animSlotMap = new byte[5];
        this.animSequence = new byte[5];
        this.overlayImages = new Image[6];
        byte bank = 0;
        this.captionText = "";
        this.sliderX = new short[6];
        setLoadPercent(40);
        this.labelNames = new String[20];
        this.labelOffsets = new short[20];
        int sliderStart = 7;
        int sliderStep = 27;
        this.menuChoices = new String[4];
        this.loopCounter = 0;
        while (this.loopCounter < 6) {
            // Sets the icon positions 7, 34, 61, 88, 115 and 142; the first four passes also fetch
            // the inventory menu texts 514 to 517.
            this.sliderX[this.loopCounter] = (short) (sliderStart + this.loopCounter * sliderStep);
            if (this.loopCounter < 4) {
                this.menuChoices[this.loopCounter] = this.app.getString(514 + this.loopCounter);
            }
            this.loopCounter++;
        }
        setLoadPercent(50);
        this.selectionItems = new Vector();
        this.codeBytes = GameApp.loadResourceBytes(48);
        this.codeOffset = 0;
        // The header of resource 48 holds four single bytes: start room, room count, item count
        // and variable count, read in this order.
        this.startRoom = this.codeBytes[(this.codeOffset++)];
        this.roomCount = this.codeBytes[(this.codeOffset++)];
        this.itemCount = this.codeBytes[(this.codeOffset++)];
        this.varCount = this.codeBytes[(this.codeOffset++)];
        // Item names follow the header, each stored as a length byte and then that many bytes.
        this.itemNames = new String[this.itemCount];
        this.roomFlags = new int[this.roomCount];
        this.itemFlags = new int[this.itemCount];
        this.labelTable = new String[20];
        this.roomNames = new String[this.roomCount];

        this.loopCounter = 0;
        while (this.loopCounter < this.itemCount) {
            byte nameSize = this.codeBytes[(this.codeOffset++)];
            this.itemNames[this.loopCounter] = new String(this.codeBytes, this.codeOffset, nameSize);
            this.codeOffset += nameSize;
            this.loopCounter++;
        }
        // the top two bits of each offset step the code bank up to 4, then 5
        this.loopCounter = 0;
        while (this.loopCounter < this.roomCount) {
            this.roomFlags[this.loopCounter] = (this.codeBytes[(this.codeOffset++)] & 0xFF);
            // The bank counter rises by one whenever the top two bits of an offset's high byte
            // differ from it, so offsets must come in bank order. From bank 4, top bits of 1 mean
            // bank 5. Banks 4 and 5 do not fit in two bits, so they are recorded as the flag bits
            // 0x10000 and 0x100000.
            if (((this.codeBytes[this.codeOffset] >> 6 & 0x3) != bank) && (bank < 4)) {
                bank++;
            }
            if ((bank == 4) && ((this.codeBytes[this.codeOffset] >> 6 & 0x3) == 1)) {
                bank = 5;
            }
            // The high byte keeps its top bits, which loadEntryCode reads back as banks 0 to 3;
            // for example, the bytes 0x23 and 0x41 give 0x4123, bank 1.
            this.roomFlags[this.loopCounter] |= ((this.codeBytes[(this.codeOffset++)] & 0xFF) << 8);
            if (bank == 4) {
                this.roomFlags[this.loopCounter] |= 0x10000;
            }
            if (bank == 5) {
                this.roomFlags[this.loopCounter] |= 0x100000;
            }
            this.loopCounter++;
        }
        this.loopCounter = 0;
        // Item offsets continue with the same bank counter as the rooms.
        while (this.loopCounter < this.itemCount) {
            this.itemFlags[this.loopCounter] = (this.codeBytes[(this.codeOffset++)] & 0xFF);
            if (((this.codeBytes[this.codeOffset] >> 6 & 0x3) != bank) && (bank < 4)) {
                bank++;
            }
            if ((bank == 4) && ((this.codeBytes[this.codeOffset] >> 6 & 0x3) == 1)) {
                bank = 5;
            }
            this.itemFlags[this.loopCounter] |= ((this.codeBytes[(this.codeOffset++)] & 0xFF) << 8);
            if (bank == 4) {
                this.itemFlags[this.loopCounter] |= 0x10000;
            }
            if (bank == 5) {
                this.itemFlags[this.loopCounter] |= 0x100000;
            }
            this.loopCounter++;
        }
        setLoadPercent(55);
        this.pageLines = new StringBuffer[4];
        this.loopCounter = 0;
        while (this.loopCounter < 4) {
            this.pageLines[this.loopCounter] = new StringBuffer();
            this.loopCounter++;
        }
        setLoadPercent(60);
        try {
            // Preloads four sounds; failures are ignored so loading continues.
            preparePlayer(193);
            preparePlayer(194);
            preparePlayer(196);
            preparePlayer(192);
        } catch (Exception ex) {
        }
        this.captionLines = new String[2];
        this.loopCounter = 0;
        while (this.loopCounter < 2) {
            this.captionLines[this.loopCounter] = "";
            this.loopCounter++;
        }
        this.dialogLines = new Vector();

        System.gc();
        setLoadPercent(65);

        this.loopCounter = 0;
        while (this.loopCounter < this.roomCount) {
            // Room names are text ids from 300 onward, one per room, in the same order as
            // roomFlags.
            this.roomNames[this.loopCounter] = this.app.getString(300 + this.loopCounter);
            this.loopCounter++;
        }
        setLoadPercent(70);
        this.loopCounter = 0;
        while (this.loopCounter < 20) {
            this.labelTable[this.loopCounter] = this.app.getString(400 + this.loopCounter);
            this.loopCounter++;
        }
        setLoadPercent(75);
        this.loopCounter = 0;
        while (this.loopCounter < 7) {
            this.categoryCaptions[this.loopCounter] = this.app.getString(501 + this.loopCounter);
            this.loopCounter++;
        }
        this.valueStack = new byte[4096];
        this.loopIndex = 0;
        // One pass fills several tables of different sizes: 6 overlay and count entries, 15 names
        // per verb list, and 20 inventory and list rows.
        while (this.loopIndex < 20) {
            if (this.loopIndex < 15) {
                if (this.loopIndex < 6) {
                    this.overlayVisible[this.loopIndex] = false;
                }
                if (this.loopIndex < 6) {
                    this.verbCounts[this.loopIndex] = 0;
                }
                this.lookNames[this.loopIndex] = new StringBuffer();
                this.useNames[this.loopIndex] = new StringBuffer();
                this.walkNames[this.loopIndex] = new StringBuffer();
                this.takeNames[this.loopIndex] = new StringBuffer();
                this.talkNames[this.loopIndex] = new StringBuffer();
            }
            this.invNames[0][this.loopIndex] = new StringBuffer();
            this.invNames[1][this.loopIndex] = new StringBuffer();
            this.listItems[this.loopIndex] = new StringBuffer();
            this.loopIndex++;
        }
        setLoadPercent(80);
        this.invCounts[0] = 0;
        this.invCounts[1] = 0;
        // The variable tables are fixed at 103 slots, while saveBytes holds varCount bytes plus
        // the room and the character.
        this.varBools = new boolean[103];
        this.varValues = new byte[103];
        this.varTypes = new byte[103];
        setLoadPercent(85);
        this.loopCounter = 0;
        while (this.loopCounter < 103) {
            this.varValues[this.loopCounter] = 0;
            this.varBools[this.loopCounter] = false;
            this.varTypes[this.loopCounter] = 1;
            this.loopCounter++;
        }
        setLoadPercent(90);
        this.actionArgs = new String[4];
        this.saveBytes = new byte[this.varCount + 2];
        setLoadPercent(95);
        System.gc();
        setLoadPercent(100);
        // Plays sound 192 once and releases its player when it stops.
        playSound(1, 192, 1, true);
    }

    public void startNewGame() {
        onGameStart();
        // State 22 checks for a saved game before anything else, and firstPaint forces a full
        // frame.
        this.gameState = 22;
        this.firstPaint = true;
    }

    public void showNotify() {
        // Restarts the right thread, and firstPaint forces a full redraw of the frame.
        resumeThread();
        this.firstPaint = true;
    }

    public void updateGame(long delta) {
        // Timers wait while a message is pending, while in the inventory menu states 17, 19 and
        // 20, or while a script is suspended. Only the first expired timer fires per tick.
        if ((this.timerCount > 0) && (this.messageReady == 0) && (this.gameState != 17) && (this.gameState != 19) && (this.gameState != 20) && (!this.paused)) {
            this.timerIndex = 0;
            while (this.timerIndex < this.timerCount) {
                // A timer fires once its seconds have passed; for example 3 fires after more than
                // 3000 ms.
                if ((this.timerSeconds[this.timerIndex] != 0) && (this.timerSeconds[this.timerIndex] * 1000 < System.currentTimeMillis() - this.timerStarts[this.timerIndex])) {
                    fireTimer();
                    break;
                }
                this.timerIndex++;
            }
        }
        this.actionCode = 0L;
        this.inputAction = 0L;
        if (this.pendingKeys == 0L) {
            // A new snapshot is taken only after the previous one has been used.
            this.pendingKeys = getHeldKeys();
        }
        // Keys are processed only once per release, because keyReleased sets releasePending.
        if ((this.pendingKeys != 0L) && (this.releasePending == 1)) {
            // Later tests override earlier ones. Key '1' gives the bits 0x2 and 0x50000: 0x40000
            // sets action 2, 0x10000 then sets 90, and 0x2 clears it to 0. Key '3' gives 0x8 and
            // 0x60000 and ends up as action 3.
            if ((this.pendingKeys & 0x80000L) > 0L) {
                this.inputAction = 93L;
            }
            if ((this.pendingKeys & 0x40000L) > 0L) {
                this.inputAction = 2L;
            }
            if (((this.pendingKeys & 0x100000L) > 0L) || ((this.pendingKeys & 0x8000L) > 0L)) {
                this.inputAction = 94L;
            }
            if ((this.pendingKeys & 0x20000L) > 0L) {
                this.inputAction = 91L;
            }
            if ((this.pendingKeys & 0x10000L) > 0L) {
                this.inputAction = 90L;
            }
            if ((this.pendingKeys & 0x8L) > 0L) {
                this.inputAction = 3L;
                this.pendingKeys = 0L;
            }
            if (((this.pendingKeys & 0x80L) > 0L) || ((this.pendingKeys & 0x200L) > 0L)) {
                this.pendingKeys = 0L;
                this.inputAction = 0L;
            }
            if ((this.pendingKeys & 0x2L) > 0L) {
                this.pendingKeys = 0L;
                this.inputAction = 0L;
            }
            this.actionCode = this.inputAction;
            switch (this.gameState) {
                // List states: 93 and 2 move the selection with wrap-around, scrolling one row
                // when it passes row scrollTop + 4 or goes above scrollTop.
                case 5:
                case 17:
                case 20:
                case 23:
                case 29:
                    if (this.inputAction == 93L) {
                        // Example: with scrollTop 0, moving to row 5 exceeds 0 + 6 - 2 = 4, so
                        // scrollTop becomes 1. Wrapping back from row 0 selects the last row, for
                        // example 9 of 10, with scrollTop 9 - 4 = 5.
                        if (this.selected + 1 >= this.listSize) {
                            this.selected = 0;
                            this.scrollTop = 0;
                        } else if (++this.selected > this.scrollTop + 6 - 2) {
                            this.scrollTop++;
                        }
                    }
                    if (this.inputAction == 2L) {
                        if (this.selected - 1 < 0) {
                            this.selected = (this.listSize - 1);
                            this.scrollTop = (this.selected - 4);
                        } else if (--this.selected < this.scrollTop && --this.scrollTop < 0) {
                            this.scrollTop = 0;
                        }
                    }
                    if (this.inputAction == 94L) {
                        this.savedState = this.gameState;
                    }
                    // Actions 91, 90 and 3 step back: from the second list (20) to the inventory
                    // menu through 19, from the inventory menu (17) to the room, and from a verb
                    // list (5) to the category bar with an empty list.
                    if ((this.inputAction == 91L) || (this.inputAction == 90L) || (this.inputAction == 3L)) {
                        if (this.gameState == 20) {
                            this.savedState = 20;
                            this.gameState = 19;
                        } else if (this.gameState == 17) {
                            selectEntry(this.entryNames[0], 0);
                            this.gameState = 2;
                        } else if (this.gameState == 5) {
                            this.gameState = 3;
                            this.listSize = 0;
                        }
                        this.scrollTop = 0;
                        this.selected = 0;
                    }
                    // Action 3 closes any popup and returns to the category bar, except when going
                    // back to the inventory menu.
                    if ((this.inputAction == 3L) && (this.gameState != 19)) {
                        this.promptMode = false;
                        this.gameState = 3;
                    }
                    // A return to state 3 falls through, so the category bar handles the same key.
                    if (this.gameState != 3) {
                        break;
                    }
                case 3:
                    if (this.inputAction == 91L) {
                        // Categories 0 to 5 wrap around in both directions.
                        if (this.categoryIndex < 5) {
                            this.categoryIndex++;
                        } else {
                            this.categoryIndex = 0;
                        }
                    }
                    if (this.inputAction == 90L) {
                        if (this.categoryIndex > 0) {
                            this.categoryIndex--;
                        } else {
                            this.categoryIndex = 5;
                        }
                    }
                    // skip empty categories in the direction of travel
                    while (this.verbCounts[this.categoryIndex] == 0) {
                        // Moves backward only for action 90. At least one category must have
                        // entries, or this loop does not end.
                        if (this.actionCode == 90L) {
                            if (--this.categoryIndex < 0) {
                                this.categoryIndex = 5;
                            }
                            continue;
                        }
                        if (++this.categoryIndex > 5) {
                            this.categoryIndex = 0;
                        }
                    }
                    setCaption(this.categoryCaptions[(1 + this.categoryIndex)]);
                    if (this.inputAction == 93L) {
                        scrollDown();
                    }
                    if (this.inputAction == 2L) {
                        scrollUp();
                    }
                    // Select opens the verb list, which state 14 fills on the next pass.
                    if (this.inputAction == 94L) {
                        this.savedState = this.gameState;
                        this.actionCode = this.inputAction;
                        this.gameState = 14;
                        this.promptMode = true;
                    }
                    this.refreshNeeded = true;
                    break;
                case 10:
                case 28:
                    // Dialog states: 3 marks the last page as shown, and 93 and 2 scroll one line.
                    // In state 28 (the whole message shown), select returns to the room, entering
                    // the start room after the welcome.
                    if (this.inputAction == 3L) {
                        this.lastPageShown = true;
                    }
                    if (this.inputAction == 93L) {
                        scrollDown();
                    }
                    if (this.inputAction == 2L) {
                        scrollUp();
                    }
                    if ((this.inputAction == 94L) && (this.gameState == 28)) {
                        this.savedState = 2;
                        this.gameState = 2;
                        if (this.showingWelcome) {
                            this.showingWelcome = false;
                            enterRoom();
                        }
                    }
                    break;
                default:
                    break;
            }
            // The keys are consumed; the next action needs a new release.
            this.releasePending = 0;
            this.pendingKeys = 0L;
        }
        switch (this.gameState) {
            case 2:
                // Room idle state. A suspended script resumes first; the label is ignored while
                // paused.
                if (this.paused) {
                    enterScriptState("a");
                    break;
                }
                if (this.restartFlag) {
                    this.gameState = 24;
                    break;
                }
                // Outside prompt mode, the caption and list are cleared.
                if (!this.promptMode) {
                    this.panelTextHidden = false;
                    setCaptionText("");
                    this.scrollTop = 0;
                    this.selected = 0;
                    this.listSize = 0;
                }
                this.savedState = 2;
                // Settles on a non-empty category, as state 3 does, then moves to the category
                // bar.
                while (this.verbCounts[this.categoryIndex] == 0) {
                    if (this.actionCode == 90L) {
                        if (--this.categoryIndex < 0) {
                            this.categoryIndex = 5;
                        }
                        continue;
                    }
                    if (++this.categoryIndex > 5) {
                        this.categoryIndex = 0;
                    }
                }
                setCaption(this.categoryCaptions[(1 + this.categoryIndex)]);
                this.refreshNeeded = true;
                this.gameState = 3;
                break;
            case 3:
                // Applies a room change requested by a script.
                if (this.roomName.length() > 0) {
                    setCaption(this.categoryCaptions[0]);
                    enterRoom();
                    break;
                }
                if (this.promptMode) {
                    this.gameState = 14;
                }
                break;
            case 5:
                // An open verb list: a selection moves on to state 6.
                if (this.actionCode == 94L) {
                    this.actionCode = 0L;
                    this.gameState++;
                }
                break;
            case 6:
                this.promptMode = false;
                // The chosen item becomes the caption.
                setCaptionText(this.listItems[this.selected].toString());
                // The inventory goes to the item menu. A verb stores the choice in
                // actionArgs[pendingArg] and runs the verb's script in the current entry.
                if (this.lastVerb.equals("inv")) {
                    this.gameState = 19;
                    break;
                }
                if (this.lastVerb != "") {
                    if (this.pendingArg != -1) {
                        this.actionArgs[this.pendingArg] = this.listItems[this.selected].toString();
                        this.pendingArg = -1;
                    }
                    enterScriptState(this.lastVerb);
                    break;
                }
                this.gameState = 2;
                break;
            case 10:
                // Action 3 skips the dialog and goes through the temporary state 0 straight back
                // to the room. Otherwise, reaching the last page waits in state 28 for a select.
                if (this.actionCode == 3L) {
                    this.lastPageShown = true;
                    this.gameState = 0;
                }
                if (this.lastPageShown) {
                    this.messageBuffer.setLength(0);
                    this.actionCode = 0L;
                    this.messageReady = 0;
                    if (this.gameState == 0) {
                        this.gameState = 2;
                        if (this.showingWelcome) {
                            this.showingWelcome = false;
                            enterRoom();
                        }
                        break;
                    }
                    setCaption(this.categoryCaptions[0]);
                    this.savedState = 28;
                    this.gameState = 28;
                }
                break;
            case 12:
                // Shows messageBuffer as a dialog, which sets state 10.
                showDialog(this.messageBuffer.toString());
                break;
            case 14:
                // Builds the verb list for the current category and sets the script label it will
                // run. Look also sets phase 2, so a look that runs no command shows text 547.
                this.actionPhase = 0;
                this.actionCode = 0;
                this.gameState = 5;
                switch (this.categoryIndex) {
                    case 0:
                        copyToListItems(this.lookNames, this.verbCounts[0]);
                        this.lastVerb = "on_look";
                        this.actionPhase = 2;
                        this.pendingArg = 2;
                        break;
                    case 1:
                        copyToListItems(this.useNames, this.verbCounts[1]);
                        this.lastVerb = "on_use";
                        this.pendingArg = 2;
                        break;
                    case 2:
                        copyToListItems(this.takeNames, this.verbCounts[2]);
                        this.lastVerb = "on_take";
                        this.pendingArg = 2;
                        break;
                    case 3:
                        copyToListItems(this.walkNames, this.verbCounts[3]);
                        this.lastVerb = "on_walk";
                        this.pendingArg = 2;
                        break;
                    case 4:
                        copyToListItems(this.talkNames, this.verbCounts[4]);
                        this.lastVerb = "on_talk";
                        this.pendingArg = 2;
                        break;
                    case 5:
                        copyToListItems(this.invNames[this.character], this.invCounts[this.character]);
                        this.lastVerb = "inv";
                        this.pendingArg = 3;
                        break;
                    default:
                        break;
                }
                break;
            case 17:
                // Inventory item menu. Both object arguments start as the held item. Look runs at
                // once; the other three choices fill selectionItems and fall through to the shared
                // list code.
                if (this.inputAction == 94L) {
                    this.savedState = 17;
                    this.menuSelect = this.selected;
                    this.actionArgs[3] = this.entryNames[1];
                    this.actionArgs[2] = this.entryNames[1];
                    this.selectionItems.removeAllElements();
                    switch (this.selected) {
                        case 0:
                            this.lastVerb = "inv_look";
                            this.actionPhase = 2;
                            enterScriptState(this.lastVerb);
                            break;
                        case 1:
                            this.lastVerb = "on_talkinv";
                            // Fall-through with guards: each case adds its items only when it is
                            // the selected one, and case 3's code builds the second list. With no
                            // items, the menu stays open.
                            if (this.verbCounts[4] >= 0) {
                                for (this.loopCounter = 0; this.loopCounter < this.verbCounts[4]; this.loopCounter += 1) {
                                    this.selectionItems.addElement(this.talkNames[this.loopCounter]);
                                }
                            }
                        case 2:
                            if (this.selected == 2) {
                                this.lastVerb = "on_useinv";
                                if (this.verbCounts[1] >= 0) {
                                    for (this.loopCounter = 0; this.loopCounter < this.verbCounts[1]; this.loopCounter += 1) {
                                        this.selectionItems.addElement(this.useNames[this.loopCounter]);
                                    }
                                }
                            }
                        case 3:
                            if (this.selected == 3) {
                                this.lastVerb = "inv_useinv";
                                if (this.verbCounts[5] >= 0) {
                                    for (this.loopCounter = 0; this.loopCounter < this.verbCounts[5]; this.loopCounter += 1) {
                                        // An item cannot be combined with itself.
                                        if (!this.invNames[this.character][this.loopCounter].toString().equals(this.entryNames[1])) {
                                            this.selectionItems.addElement(this.invNames[this.character][this.loopCounter]);
                                        }
                                    }
                                }
                            }
                            if (this.selectionItems.size() > 0) {
                                this.listSize = 0;
                                while (this.listSize < this.selectionItems.size()) {
                                    this.listItems[this.listSize].setLength(0);
                                    this.listItems[this.listSize].append(this.selectionItems.elementAt(this.listSize));
                                    this.listSize++;
                                }
                                measureItems(false);
                                this.gameState = 20;
                            }
                            break;
                        default:
                            break;
                    }
                    this.scrollTop = 0;
                    this.selected = 0;
                    this.actionCode = 0L;
                }
                break;
            case 19:
                // Coming back from the second list keeps the item already selected; otherwise the
                // highlighted inventory item's code is loaded.
                if (this.savedState != 20) {
                    selectEntry(this.invNames[this.character][this.selected].toString(), 1);
                }
                this.listSize = 0;
                while (this.listSize < this.menuChoices.length) {
                    this.listItems[this.listSize].setLength(0);
                    this.listItems[this.listSize].append(this.menuChoices[this.listSize]);
                    this.listSize++;
                }
                measureItems(false);
                this.gameState = 17;
                this.scrollTop = 0;
                this.selected = 0;
                break;
            case 20:
                // Second list: the choice becomes actionArgs[2]. Combining runs on the chosen
                // item's code with phase 3, so dispatchEvent can retry on the held item; talk and
                // use run on the room's code.
                if (this.actionCode == 94L) {
                    for (this.loopCounter = 0; this.loopCounter < 4; this.loopCounter += 1) {
                        this.pageLines[this.loopCounter].setLength(0);
                    }
                    this.dialogLines.removeAllElements();
                    this.savedState = 20;
                    this.actionArgs[2] = this.selectionItems.elementAt(this.selected).toString();
                    if (this.lastVerb.equals("inv_useinv")) {
                        selectEntry(this.actionArgs[2], 1);
                        this.actionPhase = 3;
                    } else {
                        selectEntry(this.entryNames[0], 0);
                    }

                    // Runs only when actionArgs[3] is not empty.
                    if (!this.actionArgs[3].equals("")) {
                        enterScriptState(this.lastVerb);
                    }
                }
                break;
            case 22:
                loadSaveState();
                // With a saved game, offers continue or new game (strings 508 and 509); otherwise
                // the start room is queued behind the welcome dialog.
                if (this.saveState != null) {
                    this.listSize = 2;
                    this.listItems[0].setLength(0);
                    this.listItems[1].setLength(0);
                    this.listItems[0].append(this.app.getString(508));
                    this.listItems[1].append(this.app.getString(509));
                    this.selected = 0;
                    measureItems(false);
                    this.gameState = 23;
                    break;
                }
                this.roomName.append(this.roomNames[this.startRoom]);
                this.showingWelcome = true;
                setCaptionText(getText(543));
                showDialog(getText(546));
                break;
            case 23:
                if (this.actionCode == 94L) {
                    // Continue restores the save and enters its room; new game asks for
                    // confirmation first.
                    switch (this.selected) {
                        case 0:
                            restoreGameState();
                            enterRoom();
                            break;
                        case 1:
                            wrapText(this.dialogLines, this.app.getString(512), 156);
                            this.listItems[0].setLength(0);
                            this.listItems[1].setLength(0);
                            this.listItems[0].append(this.app.getString(510));
                            this.listItems[1].append(this.app.getString(511));
                            this.selected = 0;
                            measureItems(false);
                            this.gameState = 29;
                            break;
                        default:
                            break;
                    }
                    this.actionCode = 0L;
                }
                break;
            case 24:
                // Ending: shows the message and plays the sound, and state 34 then moves on to 25.
                setCaptionText(this.app.getString(549));
                showDialog(this.app.getString(550));
                this.actionCode = 0L;
                setCaption("");
                playSound(1, 192, 1, false);
                this.loopCounter = 0;
                this.transitionStart = System.currentTimeMillis();
                this.gameState = 34;
                break;
            case 29:
                // Confirmation: choice 0 goes back to the continue-or-new question; choice 1 wipes
                // the variables and both inventories and starts from the start room.
                if (this.actionCode == 94L) {
                    switch (this.selected) {
                        case 0:
                            this.actionCode = 0L;
                            this.gameState = 22;
                            break;
                        case 1:
                            this.restartFlag = false;
                            for (this.loopIndex = 0; this.loopIndex < 103; this.loopIndex += 1) {
                                this.varBools[this.loopIndex] = false;
                                this.varValues[this.loopIndex] = 0;
                                this.varTypes[this.loopIndex] = 1;
                                if (this.loopIndex < 20) {
                                    this.invNames[0][this.loopIndex] = new StringBuffer();
                                    this.invNames[1][this.loopIndex] = new StringBuffer();
                                }
                            }
                            this.verbCounts[5] = 0;
                            this.invCounts[0] = 0;
                            this.invCounts[1] = 0;

                            this.roomName.append(this.roomNames[this.startRoom]);
                            this.showingWelcome = true;
                            setCaptionText("Welcome");
                            showDialog(getText(546));
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 32:
                // After a script, inventory verbs switch back to the room's code so later room
                // labels resolve. Then a message, a waited-for animation, or a return to the room
                // or the dialog follows.
                if ((!this.paused) && ((this.lastVerb.equals("inv_useinv")) || (this.lastVerb.equals("inv_look")))) {
                    selectEntry(this.entryNames[0], 0);
                }
                if (this.messageReady == 1) {
                    this.gameState = 12;
                } else if (this.pendingAnim > -1) {
                    setCaptionText(this.actionText.toString());
                    this.gameState = 33;
                } else if (this.savedState != 28) {
                    this.gameState = 2;
                } else {
                    this.gameState = 28;
                }
                break;
            case 33:
                // Waits until the pending animation reports finished, then returns to the room or
                // the dialog.
                if (this.animations[this.animSlotMap[this.pendingAnim]].isFinished()) {
                    if (this.savedState != 28) {
                        this.gameState = 2;
                    } else {
                        this.gameState = 28;
                    }
                    this.pendingAnim = -1;
                }
                break;
            case 34:
                this.gameState = 25;
                break;
            default:
                break;
        }
    }

    public void renderGame(Graphics g) {
        if (getScreenState() != 2) {
            // Outside the game screen, only the splash or exit painting runs, plus the lazy font
            // load and some centered text lines.
            paintScreen(g);
            if (this.fontPending) {
                try {
                    this.fontImage = loadImage(56);
                    this.arrowImage = loadImage(62);
                } catch (Exception e) {
                }
                this.fontPending = false;
            }
            if (getScreenState() == 9) {
                this.drawIndex = 0;
                while (this.drawIndex < 5) {
                    // Lines are centered on x 88, so a text 40 pixels wide starts at 68; rows are
                    // 13 pixels apart.
                    drawText(g, getText(530 + this.drawIndex), 88 - measureText(getText(530 + this.drawIndex)) / 2, 140 + this.drawIndex * 13);
                    this.drawIndex++;
                }
            }
            // Texts 536 to 539 show on the splash only before prepareImages has built the bar.
            if ((getScreenState() == 7) && (this.progressBar == null)) {
                this.drawIndex = 0;
                while (this.drawIndex < 4) {
                    drawText(g, getText(536 + this.drawIndex), 88 - measureText(getText(536 + this.drawIndex)) / 2, 142 + this.drawIndex * 13);
                    this.drawIndex++;
                }
            }
            return;
        }
        // frameDelta drives the animations; the first frame uses 0.
        if (this.lastFrameTime == 0L) {
            this.frameDelta = 0L;
        } else {
            this.frameDelta = (System.currentTimeMillis() - this.lastFrameTime);
        }
        this.lastFrameTime = System.currentTimeMillis();
        if (this.gameState != 18) {

            g.setColor(0);

            // The scene is skipped behind the save prompts (states 22, 23 and 29) unless the
            // welcome is shown.
            if (((this.gameState != 22) && (this.gameState != 23) && (this.gameState != 29)) || (this.showingWelcome)) {
                if (this.showingWelcome) {
                    g.fillRect(1, 1, 174, 100);
                    drawText(g, getText(544), 88 - measureText(getText(544)) / 2, 44);
                    drawText(g, getText(545), 88 - measureText(getText(545)) / 2, 58);
                } else {
                    if (this.roomImage != null) {
                        // The room image is clipped to its own size.
                        g.setClip(1, 1, this.roomImage.getWidth(), this.roomImage.getHeight());
                        g.drawImage(this.roomImage, 1 + this.cameraX, 1 + this.cameraY, 0);
                    }
                    // overlays behind the animations, in layer order
                    this.drawIndex = 0;
                    // Layers 1 to overlayTotal are drawn in turn, so with two overlays only layers
                    // 1 and 2 appear.
                    while (this.drawIndex < this.overlayTotal) {
                        for (int i = 0; i < this.overlayTotal; i++) {
                            if ((this.overlayVisible[i]) && (this.overlayLayer[i] == this.drawIndex + 1) && (this.overlayInFront[i] == 0) && (this.overlayImages[i] != null)) {
                                g.drawImage(this.overlayImages[i], this.overlayX[i] + 1 + this.cameraX, this.overlayY[i] + 1 + this.cameraY, 0);
                            }
                        }
                        this.drawIndex++;
                    }

                    this.drawIndex = 0;
                    while (this.drawIndex < this.animCount) {
                        try {
                            // Slots 0 to animCount - 1 are drawn through animSlotMap; errors from
                            // a missing sprite are ignored.
                            if (this.animations[this.animSlotMap[this.drawIndex]].isVisible()) {
                                if (!this.animPaused[this.drawIndex]) {
                                    this.animations[this.animSlotMap[this.drawIndex]].update(this.frameDelta);
                                }
                                this.animations[this.animSlotMap[this.drawIndex]].paint(this, g, 1 + this.cameraX, 1 + this.cameraY);
                            }
                        } catch (Exception localException) {
                        }
                        this.drawIndex++;
                    }
                    // overlays in front of the animations
                    this.drawIndex = 0;
                    while (this.drawIndex < this.overlayTotal) {
                        for (int i = 0; i < this.overlayTotal; i++) {
                            if ((this.overlayVisible[i]) && (this.overlayLayer[i] == this.drawIndex + 1) && (this.overlayInFront[i] == 1) && (this.overlayImages[i] != null)) {
                                g.drawImage(this.overlayImages[i], this.overlayX[i] + 1 + this.cameraX, this.overlayY[i] + 1 + this.cameraY, 0);
                            }
                        }
                        this.drawIndex++;
                    }
                }

                g.setClip(0, 0, 176, 208);
                // After the first frame, outside states 3, 5 and 6 and the welcome, only the lower
                // panel from y 133 is redrawn from the frame image.
                if ((this.gameState != 3) && (this.gameState != 5) && (this.gameState != 6) && (!this.firstPaint) && (!this.showingWelcome)) {
                    g.setClip(0, 133, 176, 76);
                }
                g.drawImage(this.frameImage, 0, 0, 0);
                if (((this.gameState >= 3) && (this.gameState <= 7)) || (this.gameState == 14) || (this.promptMode)) {
                    // The selector image is a strip of 26-pixel cells. Shifting it by
                    // categoryIndex * 26 under a 26 by 26 clip shows cell i at icon i; for
                    // category 2 the clip is at 61 and the image at 9.
                    g.setClip(this.sliderX[this.categoryIndex], 105, 26, 26);
                    g.drawImage(this.selectorImage, this.sliderX[this.categoryIndex] - this.categoryIndex * 26, 105, Graphics.TOP | Graphics.LEFT);
                }

                g.setClip(0, 0, 176, 208);
                if (!this.panelTextHidden) {
                    this.drawIndex = 0;
                    while (this.drawIndex < 4) {
                        drawText(g, this.pageLines[this.drawIndex].toString(), 3, 139 + this.drawIndex * 13);
                        this.drawIndex++;
                    }

                    drawText(g, this.captionText, 3, 195);
                    // With more than four lines the arrow shows: at the top only its lower part,
                    // and at the bottom only its upper part.
                    if (this.dialogLines.size() > 4) {
                        if (this.messageScroll <= 1) {
                            g.setClip(122, 198, this.arrowImage.getWidth(), this.arrowImage.getHeight() - 4);
                        } else if (this.messageScroll > this.dialogLines.size() - 4) {
                            g.setClip(122, 194, this.arrowImage.getWidth(), this.arrowImage.getHeight() - 4);
                        }

                        g.drawImage(this.arrowImage, 122, 194, Graphics.TOP | Graphics.LEFT);
                    }
                }

                g.setClip(0, 0, 176, 208);
                if ((!this.showingWelcome) && (this.gameState != 24) && (this.gameState != 25)) {
                    // The character icon is hidden on the welcome and ending screens.
                    if (this.character == 0) {
                        g.drawImage(this.firstCharacterIcon, 70, 192, 0);
                    } else {
                        g.drawImage(this.secondCharacterIcon, 70, 192, 0);
                    }
                }
                // Text 518 is right-aligned 2 pixels from the screen edge.
                drawText(g, getText(518), 176 - (measureText(getText(518)) + 2), 195);

                g.drawLine(0, 191, 176, 191);
            }

            g.setClip(0, 0, 176, 208);
            switch (this.gameState) {
                case 10:
                case 11:
                case 17:
                case 20:
                case 25:
                case 28:
                case 33:
                    // Caption box states: an empty caption takes actionText. Two lines are
                    // centered at y 107 and 120; a single line is centered at y 113.
                    if (this.captionLines[0].equals("")) {
                        setCaptionText(this.actionText.toString());
                    }
                    if (this.firstPaint) {
                        this.firstPaint = false;
                    }
                    g.setColor(5259328);
                    g.fillRect(7, 103, 162, 30);
                    g.setColor(0, 0, 0);
                    if ((!this.captionLines[1].equals("")) && (!this.captionLines[1].equals(" "))) {
                        this.drawIndex = 0;
                        while (this.drawIndex < 2) {
                            drawText(g, this.captionLines[this.drawIndex], 89 - measureText(this.captionLines[this.drawIndex]) / 2, 107 + this.drawIndex * 13);
                            this.drawIndex++;
                        }
                    } else {
                        drawText(g, this.captionLines[0], 89 - measureText(this.captionLines[0]) / 2, 113);
                    }

                    if (((this.gameState != 17) && (this.gameState != 20)) || (this.gameState == 33)) {
                        break;
                    }
                    // Inventory menu: state 17 draws it centered with the live highlight. State 20
                    // draws it at x 3 with the chosen row in black, then falls through to draw the
                    // second list beside it.
                    this.panelTextHidden = true;
                    this.popupWidth = (this.maxItemWidth + 2);
                    if (this.gameState == 17) {
                        this.menuWidth = this.popupWidth;
                    }
                    g.setColor(3482917);
                    if (this.gameState == 17) {
                        this.menuX = (88 - this.popupWidth / 2);
                        this.menuHighlight = this.selected;
                        this.menuStyle = 0;
                    } else {
                        this.menuX = 3;
                        this.menuHighlight = this.menuSelect;
                        this.menuStyle = 1;
                    }
                    g.fillRect(this.menuX, 136, this.menuWidth, 13 * this.menuChoices.length);
                    g.setColor(200, 200, 200);
                    g.drawLine(this.menuX, 136, this.menuX, 136 + 13 * this.menuChoices.length);
                    g.drawLine(this.menuX, 136, this.menuX + this.menuWidth, 136);
                    g.setColor(0, 0, 0);
                    g.drawLine(this.menuX + this.menuWidth, 136, this.menuX + this.menuWidth, 136 + 13 * this.menuChoices.length);
                    g.drawLine(this.menuX + 1, 136 + 13 * this.menuChoices.length, this.menuX + this.menuWidth, 136 + 13 * this.menuChoices.length);
                    this.drawIndex = 0;
                    while (this.drawIndex < this.menuChoices.length) {
                        if (this.menuHighlight == this.drawIndex) {
                            if (this.menuStyle == 0) {
                                g.setColor(2121760);
                            } else {
                                g.setColor(0);
                            }
                            g.fillRect(this.menuX + 1, 136 + this.drawIndex * 13 + 1, this.menuWidth - 1, 13);
                        }
                        g.setColor(0, 0, 0);
                        drawText(g, this.menuChoices[this.drawIndex], this.menuX + 2, 138 + this.drawIndex * 13);
                        this.drawIndex++;
                    }
                    if (this.gameState == 17) {
                        break;
                    }
                case 23:
                case 29:
                    // The save prompts draw a box from y 74 to 166; state 29 also prints the
                    // confirmation text, and the list is drawn below it.
                    if ((this.gameState == 23) || (this.gameState == 29)) {
                        this.promptMode = true;
                        g.setColor(5259328);
                        g.fillRect(0, 74, 176, 92);
                        g.setColor(0, 0, 0);
                        g.drawLine(0, 74, 176, 74);
                        g.drawLine(0, 166, 176, 166);
                        if (this.gameState == 29) {
                            this.drawIndex = 0;
                            while (this.drawIndex < this.dialogLines.size()) {
                                drawText(g, this.dialogLines.elementAt(this.drawIndex).toString(), 5, 84 + this.drawIndex * 13);
                                this.drawIndex++;
                            }
                        }
                    }
                case 3:
                    // In the category bar, the popup appears only in prompt mode.
                    if ((this.gameState == 3) && (!this.promptMode)) {
                        break;
                    }
                    paintListPopup(g, this.listSize > 6);
                    this.overlayDrawn = true;
                    break;
                case 5:
                    paintListPopup(g, this.listSize > 6);
                    this.overlayDrawn = true;
                    break;
                default:
                    break;
            }
        }
        // Draws a list popup requested by promptMode if the state switch did not already draw one.
        if ((this.promptMode) && (!this.overlayDrawn) && (this.gameState != 17)) {
            paintListPopup(g, this.listSize > 6);
        }
        this.overlayDrawn = false;
    }

    void paintListPopup(Graphics g, boolean overflowing) {
        // At most six rows are shown; with more items, the last visible row shows an arrow instead
        // of its item.
        if (overflowing) {
            this.visibleRows = 6;
        } else {
            this.visibleRows = this.listSize;
            this.scrollTop = 0;
        }
        // Verb lists use their category's measured width; the inventory lists and the save prompts
        // use maxItemWidth.
        if ((this.gameState != 20) && (this.gameState != 23) && (this.gameState != 29)) {
            this.popupWidth = (this.maxWidths[this.categoryIndex] + 2);
        } else {
            this.popupWidth = (this.maxItemWidth + 2);
        }
        this.popupY = 133;
        // Categories 3 to 5 align the popup's right edge with the icon's right edge, clamped at 0.
        // Categories 0 to 2 align it left and shift it left to fit within 176. Example: category 2
        // at x 61 with width 130 would end at 191, so x becomes 46.
        if (this.categoryIndex > 2) {
            this.popupX = (this.sliderX[this.categoryIndex] + 26 - this.popupWidth);
            if (this.popupX < 0) {
                this.popupX = 0;
            }
        } else {
            this.popupX = this.sliderX[this.categoryIndex];
            if (this.popupX + this.popupWidth > 176) {
                this.popupX -= this.popupX + this.popupWidth - 176;
            }
        }
        // The second list opens to the right of the inventory menu, at x menuWidth.
        if (this.gameState == 20) {
            this.popupX = this.menuWidth;
            if (this.popupX + this.popupWidth > 176) {
                this.popupX -= this.popupX + this.popupWidth - 176;
            }
            this.popupY = 136;
        }
        if ((this.gameState == 23) || (this.gameState == 29)) {
            // The save prompts center the popup; in state 29 it sits below the confirmation lines,
            // which are 13 pixels each.
            this.popupX = (88 - this.popupWidth / 2);
            if (this.gameState == 23) {
                this.popupY = 84;
            } else {
                this.popupY = (86 + this.dialogLines.size() * 13);
            }
        }

        g.setColor(3482917);
        g.fillRect(this.popupX, this.popupY, this.popupWidth, 12 * this.visibleRows + 1);

        g.setColor(200, 200, 200);
        g.drawLine(this.popupX, this.popupY, this.popupX, this.popupY + 1 + 12 * this.visibleRows);
        g.drawLine(this.popupX, this.popupY, this.popupX - 1 + this.popupWidth, this.popupY);
        g.setColor(0, 0, 0);
        g.drawLine(this.popupX + this.popupWidth, this.popupY + 1, this.popupX + this.popupWidth, this.popupY + 12 * this.visibleRows);
        g.drawLine(this.popupX + 1, this.popupY + 1 + 12 * this.visibleRows, this.popupX + this.popupWidth, this.popupY + 1 + 12 * this.visibleRows);
        this.drawIndex = this.scrollTop;
        // Rows are 12 pixels high and drawn from scrollTop.
        while (this.drawIndex < this.scrollTop + this.visibleRows) {
            if (this.selected == this.drawIndex) {
                g.setColor(2121760);
                g.fillRect(this.popupX + 1, this.popupY + (this.drawIndex - this.scrollTop) * 12 + 1, this.popupWidth - 1, 12);
            }
            g.setColor(0, 0, 0);
            drawText(g, this.listItems[this.drawIndex].toString(), this.popupX + 2, this.popupY + 2 + (this.drawIndex - this.scrollTop) * 12);
            // the last visible row shows a "more" arrow instead of its item
            if ((overflowing) && (this.drawIndex == this.scrollTop + this.visibleRows - 1)) {
                g.setColor(3482917);
                g.fillRect(this.popupX + 1, this.popupY + (this.drawIndex - this.scrollTop) * 12 + 1, this.popupWidth - 1, 12);
                g.drawImage(this.arrowImage, this.popupX + this.popupWidth / 2 - 2, this.popupY + (this.drawIndex - this.scrollTop) * 12 + 2, Graphics.TOP | Graphics.LEFT);
            }
            this.drawIndex++;
        }
    }

    void drawText(Graphics g, String str, int x, int y) {
        // Each character is drawn by clipping to its width and a 10-pixel-high cell, then shifting
        // the font image so that cell falls under the clip.
        int drawX = x;
        int glyphSize = 10;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            byte width = charWidth(c);
            int charIndex = this.fontCharset.indexOf(c);
            int column = charIndex;
            int tileY = 0;
            // the font image holds 22 glyphs per row
            if (charIndex > 21) {
                // Example: 'a' is index 27, so its column is 27 % 22 = 5 and its row offset is 10
                // * (27 / 22) = 10.
                column = charIndex % 22;
                tileY = glyphSize * (charIndex / 22);
            }

            g.setClip(drawX, y, width, glyphSize);

            g.drawImage(this.fontImage, drawX - column * glyphSize, y - tileY, 0);

            drawX += width;
        }
        g.setClip(0, 0, 176, 208);
    }

    void enterScriptState(String s) {
        // Runs the script and moves to the after-script state 32, then remeasures the lists and
        // rewraps the caption if the script changed them.
        dispatchEvent(s);
        this.gameState = 32;
        if (this.listDirty) {
            measureItems(true);
            this.listDirty = false;
        }
        if (this.messageDirty) {
            setCaptionText(this.actionText.toString());
            this.messageDirty = false;
        }
    }

    /**
     * Clearing the seconds frees the slot; the count only shrinks when the last timer fires.
     */
    public void fireTimer() {
        // timerIndex is the timer that updateGame found expired.
        if (this.timerIndex == this.timerCount - 1) {
            this.timerCount--;
        }
        this.timerSeconds[this.timerIndex] = 0;
        // Phase 1 keeps dispatchEvent from showing the no-result text when the timer's script runs
        // no command.
        this.actionPhase = 1;
        enterScriptState(this.timerTargets[this.timerIndex]);
        if (this.messageReady == 1) {
            setCaptionText(this.actionText.toString());
        }
    }

    public void handleKeyRelease(long keys) {
        onKeyHeld(keys);
        // Marks that a key went up, so updateGame acts on the held-key snapshot once.
        this.releasePending = 1;
    }

    public int getHeight() {
        // A fixed height used by all game layout, which assumes a 176 by 208 screen.
        return 208;
    }

    public void handleKeyPress(long keys) {
        Thread ct = this.mainThread;
        dispatchKeys(keys);
        // If handling the key did not replace the main thread and the game is still running,
        // releasePending is cleared so the action waits for this key's release.
        if ((this.mainThread == ct) && (getScreenState() == 2)) {
            this.releasePending = 0;
            return;
        }
    }

    public void showDialog(String s) {
        this.inputAction = 0L;
        this.promptMode = false;
        // Wraps to 171 pixels and shows the first page. The ending state 24 keeps its state
        // instead of moving to 10.
        wrapText(this.dialogLines, s, 171);
        this.lastPageShown = false;
        this.messageScroll = 0;
        if (this.gameState != 24) {
            this.gameState = 10;
        }
        showDialogPage(this.dialogLines);
        // When there are more pages to read, the caption is cleared.
        if (!this.lastPageShown) {
            setCaption("");
        }
    }

    void showDialogPage(Vector v) {
        int start = this.messageScroll;
        for (this.loopCounter = 0; this.loopCounter < 4; this.loopCounter++) {
            this.pageLines[this.loopCounter].setLength(0);
        }
        for (this.loopCounter = 0; this.loopCounter < 4; this.loopCounter++) {
            if (this.messageScroll < v.size()) {
                this.pageLines[this.loopCounter].append(v.elementAt(this.messageScroll++));
            }
        }
        // lastPageShown is true when the last line is shown or everything fits on one page.
        this.lastPageShown = ((this.messageScroll >= v.size()) || (v.size() <= 4));
        this.messageScroll = (start + 1);

        this.panelTextHidden = false;
    }

    void scrollDown() {
        // Scrolls only while lines remain below and the text is longer than one page.
        if ((this.messageScroll < this.dialogLines.size() - 3) && (this.dialogLines.size() > 4)) {
            showDialogPage(this.dialogLines);
        }
    }

    void scrollUp() {
        if (this.dialogLines.size() > 4) {
            if (this.messageScroll > 1) {
                this.messageScroll -= 2;
            } else {
                this.messageScroll = 0;
            }
            showDialogPage(this.dialogLines);
        }
    }

    void resetGameState() {
        // Per-room reset before a room's entry script. Animations, the five verb lists, timers and
        // overlays are cleared; the inventory count in verbCounts[5] and the variables stay.
        this.panelTextHidden = false;
        this.promptMode = false;
        this.lastVerb = "";
        this.captionText = "";
        this.slotCount = 0;
        this.animCount = 0;
        this.selected = 0;
        this.inputAction = 0;
        for (this.loopCounter = 0; this.loopCounter < 5; this.loopCounter += 1) {
            this.animSequence[this.loopCounter] = (this.animSlotMap[this.loopCounter] = 0);
            this.animations[this.loopCounter] = null;
        }
        for (this.loopCounter = 0; this.loopCounter < 5; this.loopCounter += 1) {
            this.verbCounts[this.loopCounter] = 0;
        }
        this.timerCount = 0;
        this.overlayTotal = 0;
    }

    void enterRoom() {
        // roomName is consumed so the room is entered only once; the on_enter script runs and its
        // text becomes the caption.
        if (this.roomName.length() > 0) {
            resetGameState();
            selectEntry(this.roomName.toString(), 0);
            this.roomName.setLength(0);
            enterScriptState("on_enter");
            setCaptionText(this.actionText.toString());
        }
    }

    void measureItems(boolean allCategories) {
        // true remeasures the widest entry of each of the six category lists into maxWidths; false
        // measures listItems into maxItemWidth.
        if (allCategories) {
            for (byte i = 0; i < 6; i++) {
                this.maxWidths[i] = 0;
            }
            int width;
            for (byte i = 0; i < this.verbCounts[0]; i++) {
                width = measureText(this.lookNames[i].toString());
                if (width > this.maxWidths[0]) {
                    this.maxWidths[0] = width;
                }
            }
            for (byte i = 0; i < this.verbCounts[1]; i++) {
                width = measureText(this.useNames[i].toString());
                if (width > this.maxWidths[1]) {
                    this.maxWidths[1] = width;
                }
            }
            for (byte i = 0; i < this.verbCounts[2]; i++) {
                width = measureText(this.takeNames[i].toString());
                if (width > this.maxWidths[2]) {
                    this.maxWidths[2] = width;
                }
            }
            for (byte i = 0; i < this.verbCounts[3]; i++) {
                width = measureText(this.walkNames[i].toString());
                if (width > this.maxWidths[3]) {
                    this.maxWidths[3] = width;
                }
            }
            for (byte i = 0; i < this.verbCounts[4]; i++) {
                width = measureText(this.talkNames[i].toString());
                if (width > this.maxWidths[4]) {
                    this.maxWidths[4] = width;
                }
            }
            for (byte i = 0; i < this.verbCounts[5]; i++) {
                width = measureText(this.invNames[this.character][i].toString());
                if (width > this.maxWidths[5]) {
                    this.maxWidths[5] = width;
                }
            }
        } else {
            this.maxItemWidth = 0;
            for (byte i = 0; i < this.listSize; i++) {
                int width = measureText(this.listItems[i].toString());
                if (width > this.maxItemWidth) {
                    this.maxItemWidth = width;
                }
            }
        }
    }

    public int measureText(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += charWidth(s.charAt(i));
        }
        return w;
    }

    public byte charWidth(char c) {
        byte width;

        // Widths in pixels: 9 by default; 7 for lower-case letters except m and w, for characters
        // at or above U+00DF, and for 'L' and '1'; 10 for the guillemets. Narrow characters
        // override this with 5 or 3. Example: "Hi" is 9 + 3 = 12.
        if (((c >= 'a') && (c <= 'z') && (c != 'm') && (c != 'w')) || (c >= '\u00df') || (c == 'L') || (c == '1')) {
            width = 7;
        } else if ((c == '\u00ab') || (c == '\u00bb')) {
            width = 10;
        } else {
            width = 9;
        }

        if ((c == 'l') || (c == 't') || (c == '-') || (c == '(') || (c == ')') || (c == '\u00ed') || (c == '\u00ec')) {
            width = 5;
        } else if ((c == ' ') || (c == ',') || (c == ';') || (c == 'I') || (c == 'i') || (c == '.') || (c == '!') || (c == ':') || (c == '\'') || (c == '\u00ba') || (c == '\u00a1')) {
            width = 3;
        }

        return width;
    }

    /**
     * Lines are cut at the last space or hyphen that fits in w pixels; maxChars limits characters to
     * w / 5 first, for example 171 / 5 = 34.
     */
    void wrapText(Vector v, String s, int w) {
        // Each line collects up to maxChars characters after skipping one leading space or
        // newline; a newline ends the line early.
        int totalLen = s.length();
        int splitPoint = 0;

        int maxChars = w / 5;
        StringBuffer line = new StringBuffer();
        v.removeAllElements();
        nextLine:
        while (splitPoint < totalLen) {
            line.setLength(0);
            boolean complete = false;
            int lastBreak = -1;
            char c = s.charAt(splitPoint);
            if ((c == ' ') || (c == '\n')) {
                splitPoint++;
            }
            int lineStart = splitPoint;
            int count = 0;
            while (true) {
                // At the end of the text, count keeps rising until it reaches maxChars, so the
                // loop exits with complete set.
                if (count < maxChars) {
                    if (splitPoint >= totalLen) {
                        if (count > 0) {
                            complete = true;
                        }
                        count++;
                        continue;
                    }
                    c = s.charAt(splitPoint++);
                    if ((c != '\n') && (splitPoint <= totalLen)) {
                        // remember possible break positions after spaces and hyphens
                        if ((c == ' ') || (c == '-')) {
                            lastBreak++;
                            this.wrapBreaks[lastBreak] = (short) (count + 1);
                        }
                        line.append(c);
                        count++;
                        continue;
                    }
                }
                // A line is complete if it stopped at a space, newline or hyphen, or if the next
                // character is one.
                if ((c == ' ') || (c == '\n') || (c == '-')) {
                    complete = true;
                }
                if ((splitPoint < totalLen) && ((s.charAt(splitPoint) == ' ') || (s.charAt(splitPoint) == '\n'))) {
                    complete = true;
                }
                // A complete line that fits is kept whole.
                if ((measureText(line.toString()) <= w) && (complete)) {
                    v.addElement(line.toString());
                    break;
                }

                while (lastBreak != -1) {
                    // Otherwise the latest break that fits is used, and the next line starts right
                    // after it.
                    line.setLength(this.wrapBreaks[(lastBreak--)]);
                    if (measureText(line.toString()) <= w) {
                        v.addElement(line.toString());
                        splitPoint = (lineStart + this.wrapBreaks[(lastBreak + 1)]);
                        continue nextLine;
                    }
                }

                // no break position fits: cut the word with a hyphen
                int cut = line.length() - 1;
                // With no usable break, the last collected character is replaced by '-' and the
                // next line starts at that character.
                line.setLength(cut);
                line.append('-');
                v.addElement(line.toString());
                splitPoint = (lineStart + cut);
                break;
            }
        }
    }

    public void setCaptionText(String s) {
        // Keeps at most two wrapped lines of 162 pixels, the width of the caption box; the rest is
        // dropped.
        this.wrappedCaption.removeAllElements();
        for (this.loopCounter = 0; this.loopCounter < 2; this.loopCounter += 1) {
            this.captionLines[this.loopCounter] = "";
        }
        wrapText(this.wrappedCaption, s, 162);
        for (int i = 0; i < this.wrappedCaption.size(); i++) {
            if (i < 2) {
                this.captionLines[i] = this.wrappedCaption.elementAt(i).toString();
            }
        }
    }

}
