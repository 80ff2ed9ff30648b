/*
 * Runs the whole game inside one MIDP Canvas. The run method paces frames at least 62 ms apart
 * unless unthrottled is set, and calls repaint and serviceRepaints; paint then does each frame's
 * work in a fixed order. Paint first applies the single pendingKey to the current sceneState,
 * which only moves cursors and sets nextScene. When nextScene then differs, paint releases the old
 * scene's images, sets up the new scene and copies nextScene into sceneState, before updating and
 * drawing the scene and the message overlay. Progress lives in static fields shared with
 * BattleScene, GameState and Balance, and is saved through RecordStoreWrapper as record 1 (volume
 * and unlocked-role bits) and record 2 (the layout written by buildSaveBytes). A scripted
 * tutorial, stepped through storyStep by updateTutorial, spawns enemies, waits on conditions and
 * reloads saved progress when it ends.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import java.io.IOException;
import java.util.Random;

public final class MainGameScreen extends Canvas implements Runnable
{
    /**
     * Pixel height of textFont, cached once. Rows of a fixed height centre their text with
     * (rowHeight - fontHeight) / 2, so a 20-pixel row and a 14-pixel font give a top offset of 3.
     */
    private static int fontHeight;
    /**
     * Set to 1 by hideNotify. While it is 1, paint draws only a black screen with a centred prompt
     * string, and keyPressed ignores every action code except 10, which sets it back to 0.
     */
    private static byte startState;
    /**
     * Purchase code that the purchase list and the revive choice hand to store.open.
     * onPurchaseResult switches on it to grant the purchase and then sets it to -1, whether or not
     * the purchase succeeded.
     */
    private static int pendingAction;
    public static Font font;
    /**
     * Playback state used by switchMusic: 1 while playing, and 2 once a track has loaded or
     * playback has been stopped. Loading track 0 sets it to 2 only when loadTrack succeeds, so it
     * can stay 0.
     */
    public static byte musicState;
    /**
     * Shared counter whose meaning depends on the scene: logo frames counted upward in -2, a fade
     * countdown in -3, and a 20-frame delay before exiting in -9. Scene -5 only tests it for 0 to
     * decide whether to show its blinking prompt.
     */
    public static int timer;
    /**
     * Scene requested by key handlers, enterBattle, onPurchaseResult, the loading step or
     * hideNotify. Paint acts on it once per frame: when it differs from sceneState, the old
     * scene's images are released, the new scene is set up and sceneState takes its value.
     */
    public static int nextScene;
    /**
     * Scene whose keys, update and drawing paint currently handles. It starts at -1, which has no
     * case in any switch, so the first frame only performs the transition to -2.
     */
    public static int sceneState;
    /**
     * Incremented once per paint, before the scene update. Blinking effects take it modulo small
     * periods: for example, frameCounter % 8 / 4 == 0 holds for four frames out of every eight.
     */
    public static int frameCounter;
    /**
     * Vertical distance between message slots, at least 20 pixels: a 16-pixel font gives 20, and a
     * 22-pixel font gives 24.
     */
    private static byte lineSpacing;
    public static Font textFont;
    /**
     * Music volume from 0 to 10, stored as byte 0 of record 1. The volume screen moves it in steps
     * of 2 and displays it multiplied by 10.
     */
    private static byte volume;
    private static byte soundTrack;
    private static long frameStartTime;
    private static long frameEndTime;
    /**
     * Set from frameEndTime when the canvas is shown again during a game. hideNotify adds
     * frameEndTime minus this value to pausedTotal.
     */
    private static long pauseStartTime;
    private static long pausedTotal;
    /**
     * Contents of record 1: byte 0 is the volume, byte 1 is written as 1, and byte 2 holds one bit
     * per unlocked role, with role i using bit 1 << i. It stays null until loadSettings runs on
     * leaving the sound prompt, and every save path writes into it.
     */
    private static byte[] saveData;
    /**
     * Becomes true when the -7 entry builds a battle, and false when a confirm prompt releases it.
     * It makes scene -6 show the pause list instead of the title menu and makes -7 resume the
     * existing battle rather than build a new one. It also sends the upgrade screen's back key to
     * battle.
     */
    public static boolean inGame;
    /**
     * Chosen at the sound prompt and updated by the volume screen. switchMusic does nothing while
     * it is false, and loadSettings forces the volume to 0 in that case.
     */
    private static boolean soundOn;
    /**
     * Entry codes shown in scene -6, rebuilt each time that scene is entered. Each code indexes
     * pauseMenuItems or mainMenuItems for its label and selects the action in paint, so the list
     * can omit entries without renumbering the others.
     */
    private static byte[] menuItems;
    /**
     * Number of valid entries in menuItems; the cursor wraps within 0 to menuItemCount - 1.
     */
    private static byte menuItemCount;
    /**
     * Handles purchases, the ranking board and the description screen. It must be assigned before
     * scene -6 is first entered, because the title menu entry calls isConfigured on it.
     */
    public static ScoreRankScreen store;
    public static Random random;
    public static ImageCache imageLoader;
    /**
     * Battle in progress. It is first built when loading finishes, and rebuilt on each entry to -7
     * while inGame is false; the old battle's release is called before it is replaced.
     */
    private static BattleScene battle;
    /**
     * Paged text area shared by the confirm prompt, the story and victory texts of the battle
     * menu, and the help and about screens. Each user sets its size, text and colour before
     * drawing it.
     */
    public static TextPager textPanel;
    public static MidiPlayer musicPlayer;
    /**
     * Opened by loadSettings under a fixed store name; record 1 holds the settings and record 2
     * the progress.
     */
    public static RecordStoreWrapper recordStore;
    /**
     * Page of textPanel currently drawn; each text screen resets it to 0 when it sets new text.
     */
    public static int scrollIndex;
    /**
     * Gold, saved in bytes 15-18 of record 2. Upgrades subtract their cost, purchase 1 adds 50000,
     * and the tutorial sets it to 10000.
     */
    public static int gold = 0;
    /**
     * Role of the most recent battle, copied from selectedRole by enterBattle.
     */
    public static byte lastRole = 0;
    /**
     * Gauge shown in battle. enterBattle clears it, and tutorial steps 8 and 12 add 12 per call,
     * clamped to gaugeMax.
     */
    public static short gaugeValue = 0;
    public static short gaugeMax = 100;
    public static byte critChance = 0;
    /**
     * Per-role experience, indexed by selectedRole and saved as four bytes per role in record 2.
     */
    public static int[] experience = new int[3];
    /**
     * Per-role level, starting at 1 and set back to 1 by resetRole. The revive purchase adds 3 and
     * clamps the result to BattleScene.levelCap.
     */
    public static byte[] levels = { 1, 1, 1 };
    /**
     * One flag per role, mirrored in the bits of saveData[2]. A role whose flag is set gets two
     * rows in the role dialog and can go straight to the battle menu. Every successful save sets
     * the selected role's flag.
     */
    private static boolean[] unlocked = new boolean[3];
    /**
     * Image ids returned by ImageCache.retainImage; -1 means the image is not held. Ids index
     * ImageCache.images directly, so a scene may only draw with ids that its entry, or the loading
     * scene, retained.
     */
    private static int titleBgId = -1;
    private static int titleBg2Id = -1;
    private static int jlBgId = -1;
    private static int buttonBarId = -1;
    private static int skillBgId = -1;
    private static int arrowId = -1;
    private static int panelId = -1;
    private static int pointerId = -1;
    private static int barId = -1;
    private static int roleBgId = -1;
    public static int uiBgId = -1;
    public static int portraitFrameId = -1;
    private static int numberFontId = -1;
    private static int menuBgId = -1;
    /**
     * Saved unchanged in bytes 0-3 (statA), 4-7 (statB) and 14 (statC) of record 2.
     */
    public static int statA;
    public static int statB;
    public static byte statC;
    /**
     * When true, run skips the 52 ms pacing wait and only sleeps 10 ms between frames.
     */
    static boolean unthrottled;
    /**
     * Role 0, 1 or 2 chosen on the role screen. It indexes levels, experience, tiers,
     * stageRatings, unlocked and GameState.levelStats.
     */
    public static byte selectedRole;
    /**
     * Set when the tutorial finishes. The next initShop clears it and opens the battle menu on the
     * victory text for the role's tier, instead of the button slide-in.
     */
    public static boolean needReload;
    /**
     * -1 while no tutorial is running. enterBattle sets it to 0 for a stage argument of 0 or more,
     * and updateTutorial moves it through steps 0-28 before setting it back to -1.
     */
    public static byte storyStep;
    /**
     * Builder node indices of enemies spawned by the tutorial; later steps check these nodes to
     * see whether the enemies were defeated.
     */
    private static byte[] battleSlots;
    /**
     * Next keyQueue entry to hand to the battle; reset to 0 at the start of every paint.
     */
    private int queueReadPos;
    /**
     * Last action code pressed since the previous frame, or -1. A second press within one frame
     * replaces the first, and paint sets it back to -1 once that frame's key handling is done.
     */
    private int pendingKey;
    /**
     * Steps of the loading bar in scene -4. loadStep counts from 0 to one past
     * ImageCache.loadListSize, one cache entry per frame, and the bar is drawn against loadTotal.
     */
    private int loadTotal;
    private int loadStep;
    /**
     * Set to 5 when action 4 or 6 moves the title menu cursor, then counted down by one per frame
     * in updateMainMenu. The initial -1 values are left alone, because only positive values are
     * decremented.
     */
    private byte[] cooldowns = { -1, -1 };
    private byte subState = 0;
    /**
     * Selects both the confirmPrompts text and the confirm action of scene -8. Kind 0 restarts the
     * role from its tutorial and kind 1 exits the application. Kinds 2 and 4 release the battle,
     * saving first outside the tutorial, and then go to -6, or to -14 for kind 4 outside the
     * tutorial.
     */
    private byte promptKind = 0;
    /**
     * 0 while the role dialog is closed; 1 and 2 mark which dialog row is highlighted. Row 2 only
     * exists when the selected role is unlocked.
     */
    private byte roleDialogMode = 0;
    private int roleFrameId = -1;
    private int roleSelectId = -1;
    /**
     * Cursor and animation state of the battle menu. Values 0-2 select a button, 4 slides the
     * buttons in and 5 slides them out. Values 6 and 8 grow the text panel, and 7 and 9 show the
     * story and victory texts.
     */
    private byte menuCursor = 0;
    /**
     * X position of the three battle menu buttons. initShop starts it at minus the button image
     * width, fully off screen, and the slide-in stops at 16.
     */
    private short slideX = 0;
    /**
     * Growth of the text panel from 0 to 6; the panel is drawn at slideStep/6 of its full 227 by
     * 140 size.
     */
    private byte slideStep = 0;
    /**
     * Button to select once the slide-in animation finishes. Cursor moves and entry from the role
     * screen keep it current.
     */
    public byte nextCursor = 0;
    private int backdropId = -1;
    private int slideId = -1;
    private int highlightId = -1;
    private int shopId = -1;
    /**
     * Stage 0-6 highlighted on the stage map; entering the map sets it to the role's tier, clamped
     * to 6.
     */
    private byte selectedSlot = 0;
    /**
     * -1 while the difficulty list is closed, otherwise the highlighted difficulty row.
     */
    private byte subMenuIndex = -1;
    /**
     * Per-role tier, saved in record 2. Stages 0 to min(tier, 6) are selectable, and the tier also
     * picks the story and victory texts.
     */
    byte[] tiers = new byte[3];
    /**
     * For each role, a rating for each of the seven stages; the stage map lights that many of its
     * three icons.
     */
    byte[][] stageRatings = { new byte[7], new byte[7], new byte[7] };
    private int stageBgId = -1;
    private int stageLightId = -1;
    private int stageFrameId = -1;
    private int trainIconId = -1;
    /**
     * Upgrade row 0-2 on the upgrade screen; it also picks which GameState.levelStats entry an
     * upgrade raises.
     */
    private byte statCursor = 0;
    /**
     * State of the upgrade screen. 0 browses the rows, 1-3 mark an action row and 4 shows the cost
     * confirmation. 5-8 show a result message that a confirm key closes back to 1.
     */
    private byte detailState = 0;
    /**
     * Element 0 starts true. updateSkillDescription sets element 1 when the viewed skill's level
     * is above 2, and element 2 when it is above 5.
     */
    private boolean[] flags;
    /**
     * Set when gold is spent on an upgrade. initShop saves both records and clears it; the prompt
     * save and a successful purchase also clear it.
     */
    boolean dirtySave;
    /**
     * Cursor in the purchase list, wrapping over purchaseOptions.
     */
    private byte listCursor;
    /**
     * Index into unlockMessages of the popup shown over the purchase list, or -1 when none is
     * shown.
     */
    private byte popupIndex;
    /**
     * Cursor in the revive choice, wrapping over reviveOptions.
     */
    private byte mainCursor;
    private Main midlet;
    /**
     * Five on-screen message slots. A slot is free while its timer is 0; drawMessages counts
     * timers down and clears the text when a timer reaches 0.
     */
    private String[] messages;
    private byte[] messageTimers;
    /**
     * sceneState before the last completed transition; the purchase list's back key returns to it.
     */
    private int prevScene;
    /**
     * Number of entries in keyQueue. keyReleased stops adding at 8, and paint resets the count to
     * 0 after handling keys.
     */
    private int queuedKeyCount;
    /**
     * Released keys collected since the last frame, at most eight.
     */
    private int[] keyQueue;
    /**
     * Cursor in the scene -6 list, used as an index into menuItems.
     */
    public byte menuSelect;
    /**
     * Keeps run looping; only the exit confirmation in scene -8 clears it.
     */
    boolean running;
    /**
     * True between hideNotify and showNotify. While it is set, run skips repainting but keeps its
     * pacing.
     */
    private boolean paused;
    
    static {
        MainGameScreen.statA = 0;
        MainGameScreen.statB = 0;
        MainGameScreen.statC = 0;
        MainGameScreen.unthrottled = false;
        MainGameScreen.selectedRole = 0;
        MainGameScreen.needReload = false;
        // A storyStep of -1 means no tutorial is running.
        MainGameScreen.storyStep = -1;
        // No tutorial enemy has been spawned yet.
        MainGameScreen.battleSlots = new byte[] { -1, -1, -1 };
    }
    
    /**
     * Builds shared resources before the first frame: the font and its metrics, the text panel,
     * the music player with track 0, and the soft-key image. Setting sceneState to -1 and
     * nextScene to -2 makes the first paint start the logo sequence.
     */
    public MainGameScreen(final Main midlet) throws IOException {
        final boolean[] initialFlags = new boolean[3];
        initialFlags[0] = true;
        this.flags = initialFlags;
        this.dirtySave = false;
        this.listCursor = 0;
        this.popupIndex = -1;
        this.mainCursor = 0;
        this.midlet = midlet;
        this.messages = new String[5];
        this.messageTimers = new byte[5];
        MainGameScreen.sceneState = -1;
        MainGameScreen.nextScene = -2;
        this.prevScene = MainGameScreen.sceneState;
        this.queuedKeyCount = 0;
        this.keyQueue = new int[8];
        // font and textFont refer to the same font object, and drawing code uses either.
        MainGameScreen.font = MainGameScreen.textFont = Font.getFont(64, 0, 8);
        MainGameScreen.fontHeight = MainGameScreen.textFont.getHeight();
        MainGameScreen.lineSpacing = (byte)Math.max(20, MainGameScreen.fontHeight + 2);
        MainGameScreen.textFont.getHeight();
        MainGameScreen.imageLoader = new ImageCache();
        // The new cache holds nothing, so the menu retains jl_kjcd afresh.
        MainGameScreen.jlBgId = -1;
        MainGameScreen.inGame = false;
        (MainGameScreen.textPanel = new TextPager()).setHighlightColor(16711680);
        MainGameScreen.textPanel.setFont(MainGameScreen.textFont);
        SlotTable.init();
        GameState.reset();
        new Ratio();
        MainGameScreen.musicState = 0;
        MainGameScreen.soundTrack = 1;
        // musicState becomes 2 only if loading track 0 succeeds; otherwise it stays 0.
        final MidiPlayer player = MainGameScreen.musicPlayer = new MidiPlayer();
        if (player.loadTrack(0)) {
            MainGameScreen.musicState = 2;
        }
        this.menuSelect = 0;
        MainGameScreen.textFont.stringWidth("\u662f");
        MainGameScreen.textFont.stringWidth("\u5426");
        MainGameScreen.textFont.getHeight();
        // The soft-key image is retained once here, and drawSoftKey uses its id on every screen
        // that shows soft keys.
        MainGameScreen.menuBgId = ImageCache.retainImage("caidan_2");
        MainGameScreen.imageLoader.reloadAll();
        MainGameScreen.random = new Random();
        Runtime.getRuntime();
        // run loops while running is true, and paused starting false lets the first frame paint.
        this.running = true;
        this.paused = false;
    }
    
    /**
     * Tiles the uiBg frame over the full 320 by 240 screen, then restores the full clip for the
     * caller.
     */
    public static void drawBackground(final Graphics tileCanvas) {
        ScreenUtils.drawTiledFrame(tileCanvas, MainGameScreen.uiBgId, 0, 0, 320, 240, -1);
        tileCanvas.setClip(0, 0, 320, 240);
    }
    
    /**
     * Draws one half of the soft-key image in a bottom corner; any side value other than 1 or 2
     * only resets the clip. With a 120 by 20 image, side 1 clips to x 0-59 and y 220-239.
     */
    public static void drawSoftKey(final Graphics tileCanvas, final byte side) {
        final int halfWidth = ImageCache.images[MainGameScreen.menuBgId].getWidth() / 2;
        final int height = ImageCache.images[MainGameScreen.menuBgId].getHeight();
        tileCanvas.setClip(0, 0, 320, 240);
        if (side == 1) {
            tileCanvas.setClip(0, 240 - height, halfWidth, height);
            // Anchor 36 is BOTTOM|LEFT, so the image's bottom-left corner sits at the screen's
            // bottom-left and the clip shows its left half.
            tileCanvas.drawImage(ImageCache.images[MainGameScreen.menuBgId], 0, 240, 36);
        }
        else if (side == 2) {
            tileCanvas.setClip(320 - halfWidth, 240 - height, halfWidth, height);
            // Anchor 40 is BOTTOM|RIGHT, which places the image's right edge at x 320 so that the
            // clip shows its right half.
            tileCanvas.drawImage(ImageCache.images[MainGameScreen.menuBgId], 320, 240, 40);
        }
    }
    
    /**
     * Draws the title centred in the top 27-pixel strip and, when showGold is set, the gold
     * counter at the bottom of the screen.
     */
    public static void drawTitle(final Graphics tileCanvas, final String title, final boolean showGold) {
        // With a 15-pixel font the text top is at (27 - 15) / 2 = 6.
        ScreenUtils.drawOutlinedText(tileCanvas, title, 160, (27 - MainGameScreen.fontHeight) / 2, 17, 2873494, 2128488);
        if (showGold) {
            tileCanvas.drawImage(ImageCache.images[MainGameScreen.buttonBarId], 143, 242, 40);
            // The number image is a strip of 12 equal glyphs, so the glyph width is the image
            // width divided by 12.
            ScreenUtils.drawDigits(tileCanvas, MainGameScreen.numberFontId, MainGameScreen.gold, 168, 229, ImageCache.images[MainGameScreen.numberFontId].getWidth() / 12, 0, 0, 17);
        }
    }
    
    // Stripes are given as pairs of colour and height.
    public static void drawStripes(final Graphics tileCanvas, final int[] stripes, final int x, final int y, final int width) {
        int offset = 0;
        // Example: {0xFF0000, 3, 0x0000FF, 5} at y 84 fills rows 84-86 red and 87-91 blue. The
        // array must hold an even number of values.
        for (int i = 0; i < stripes.length; i += 2) {
            tileCanvas.setColor(stripes[i]);
            tileCanvas.fillRect(x, y + offset, width, stripes[i + 1]);
            offset += stripes[i + 1];
        }
    }
    
    /**
     * Clears the selected role's tier, level, experience, stage ratings and stat upgrades. Gold and
     * spawnMode are cleared only when clearGold is set.
     */
    private void resetRole(final boolean clearGold) {
        // The time limit is set to -30, the same value enterBattle uses when spawnMode is set.
        BattleScene.timeLimit = -30;
        this.tiers[MainGameScreen.selectedRole] = 0;
        MainGameScreen.levels[MainGameScreen.selectedRole] = 1;
        MainGameScreen.experience[MainGameScreen.selectedRole] = 0;
        for (int i = 0; i < this.stageRatings[MainGameScreen.selectedRole].length; ++i) {
            this.stageRatings[MainGameScreen.selectedRole][i] = 0;
        }
        for (int i = 0; i < 3; ++i) {
            GameState.levelStats[MainGameScreen.selectedRole][i] = 0;
        }
        // Only a full restart clears gold and returns spawnMode to -1, which makes enterBattle use
        // the stage table instead of a random stage.
        if (clearGold) {
            BattleScene.spawnMode = -1;
            MainGameScreen.gold = 0;
        }
    }
    
    /**
     * Opens the record store and reads record 1, creating it when it is missing. It runs when
     * leaving the sound prompt, so soundOn already holds the player's answer there.
     */
    private static void loadSettings() {
        MainGameScreen.recordStore = new RecordStoreWrapper("GameName05");
        if ((MainGameScreen.saveData = MainGameScreen.recordStore.loadRecord(1)) == null) {
            // A new 3-byte record gets volume 6 if sound was accepted and 0 otherwise, byte 1 as
            // 1, and no role unlocked.
            MainGameScreen.saveData = new byte[3];
            if (MainGameScreen.soundOn) {
                MainGameScreen.volume = 6;
            }
            else {
                MainGameScreen.volume = 0;
            }
            MainGameScreen.saveData[0] = MainGameScreen.volume;
            MainGameScreen.saveData[1] = 1;
            MainGameScreen.saveData[2] = 0;
            MainGameScreen.recordStore.saveRecord(1, MainGameScreen.saveData);
        }
        else {
            // A stored volume of 0 is raised to 6 when the player accepts sound, so accepting
            // sound here does not start silent.
            if (MainGameScreen.soundOn) {
                MainGameScreen.volume = MainGameScreen.saveData[0];
                if (MainGameScreen.volume == 0) {
                    MainGameScreen.volume = 6;
                }
            }
            else {
                // Declining sound forces the volume to 0 and writes it back, so the volume screen
                // later starts from 0.
                MainGameScreen.volume = 0;
                MainGameScreen.saveData[0] = MainGameScreen.volume;
                MainGameScreen.recordStore.saveRecord(1, MainGameScreen.saveData);
            }
            // Bit i of byte 2 marks role i, so a byte of 5 (binary 101) unlocks roles 0 and 2.
            // Unlocked flags are only read here when the record already existed.
            int bit = 1;
            for (int i = 0; i < MainGameScreen.unlocked.length; ++i, bit <<= 1) {
                MainGameScreen.unlocked[i] = ((MainGameScreen.saveData[2] & bit) != 0x0);
            }
        }
        // The volume is applied whichever branch ran, and the level cap is set to 99.
        MainGameScreen.musicPlayer.setVolume(MainGameScreen.volume);
        BattleScene.levelCap = 99;
    }
    
    /**
     * Tiles the highlight image every 56 pixels, starting 5 pixels left of x, inside a clip of the
     * given width. A 310-pixel bar at x 5 draws copies at 0, 56, and so on up to 280. The clip is
     * left set, so callers reset it afterwards.
     */
    private static void drawHighlightBar(final Graphics tileCanvas, final int x, final int y, final int width) {
        tileCanvas.setClip(x, y, width, ImageCache.images[MainGameScreen.barId].getHeight());
        for (int i = x; i < x + width; i += 56) {
            tileCanvas.drawImage(ImageCache.images[MainGameScreen.barId], i - 5, y, 0);
        }
    }
    
    // Packs progress into the fixed record layout that loadSaveBytes reads back.
    private byte[] buildSaveBytes() {
        // Record 2 layout: bytes 0-3 hold statA and 4-7 statB. Byte 8 is role 0's tier, 9 its
        // level, 10-13 its experience entry, 14 statC and 15-18 gold. Bytes 20-28 are levelStats,
        // three per role. Bytes 29-34 repeat tier, level and experience for role 1, and 35-40 do
        // the same for role 2. Bytes 41-61 are stageRatings, seven per role. Byte 19 and bytes
        // 62-1299 are always zero.
        final byte[] record = new byte[1300];
        // intToBytes gives four bytes per int, which loadSaveBytes turns back into ints with
        // bytesToInt from the same offsets.
        final byte[] statABytes = ScreenUtils.intToBytes(MainGameScreen.statA);
        for (int i = 0; i < 4; ++i) {
            record[i] = statABytes[i];
        }
        final byte[] statBBytes = ScreenUtils.intToBytes(MainGameScreen.statB);
        for (int i = 0; i < 4; ++i) {
            record[i + 4] = statBBytes[i];
        }
        record[8] = this.tiers[0];
        record[9] = MainGameScreen.levels[0];
        final byte[] firstValue = ScreenUtils.intToBytes(MainGameScreen.experience[0]);
        for (int i = 0; i < 4; ++i) {
            record[i + 10] = firstValue[i];
        }
        record[14] = MainGameScreen.statC;
        final byte[] goldBytes = ScreenUtils.intToBytes(MainGameScreen.gold);
        for (int i = 0; i < 4; ++i) {
            record[i + 15] = goldBytes[i];
        }
        // Role r, skill i lands at byte 20 + 3r + i; for example, role 2, skill 1 is byte 27.
        for (int role = 0; role < GameState.levelStats.length; ++role) {
            for (int i = 0; i < GameState.levelStats[role].length; ++i) {
                record[role * 3 + 20 + i] = GameState.levelStats[role][i];
            }
        }
        record[29] = this.tiers[1];
        record[30] = MainGameScreen.levels[1];
        final byte[] secondValue = ScreenUtils.intToBytes(MainGameScreen.experience[1]);
        for (int i = 0; i < 4; ++i) {
            record[i + 31] = secondValue[i];
        }
        record[35] = this.tiers[2];
        record[36] = MainGameScreen.levels[2];
        final byte[] thirdValue = ScreenUtils.intToBytes(MainGameScreen.experience[2]);
        for (int i = 0; i < 4; ++i) {
            record[i + 37] = thirdValue[i];
        }
        // Seven bytes per role match the seven entries of each stageRatings row and the seven
        // selectable stages.
        for (int role = 0; role < 3; ++role) {
            for (int i = 0; i < this.stageRatings[role].length; ++i) {
                // Role r, stage i lands at byte 41 + 7r + i; for example, role 1, stage 4 is byte
                // 52.
                record[role * 7 + 41 + i] = this.stageRatings[role][i];
            }
        }
        return record;
    }
    
    /**
     * In a game, lists every menuItems entry with a highlight bar on menuSelect and both soft
     * keys. Otherwise shows the title art, only the selected entry's label below it, and the left
     * soft key.
     */
    private void drawMenu(final Graphics tileCanvas) {
        if (MainGameScreen.inGame) {
            drawBackground(tileCanvas);
            drawTitle(tileCanvas, GameTexts.tabNames[0], true);
            for (int i = 0; i < MainGameScreen.menuItemCount; ++i) {
                if (i == this.menuSelect) {
                    drawHighlightBar(tileCanvas, 5, i * 30 + 40, 310);
                }
                tileCanvas.setClip(0, 0, 320, 240);
                ScreenUtils.drawOutlinedText(tileCanvas, GameTexts.pauseMenuItems[MainGameScreen.menuItems[i]], 160, (20 - MainGameScreen.fontHeight) / 2 + (i * 30 + 40), 17, 2873494, 2128488);
            }
            drawSoftKey(tileCanvas, (byte)1);
            drawSoftKey(tileCanvas, (byte)2);
        }
        else {
            tileCanvas.setClip(0, 0, 320, 240);
            tileCanvas.drawImage(ImageCache.images[MainGameScreen.titleBgId], 0, 0, 20);
            tileCanvas.drawImage(ImageCache.images[MainGameScreen.jlBgId], 160, 166, 17);
            tileCanvas.setClip(0, 0, 320, 240);
            // The label top is (25 - fontHeight) / 2 + 177, which centres it in a 25-pixel band
            // starting at y 177.
            ScreenUtils.drawOutlinedText(tileCanvas, GameTexts.mainMenuItems[MainGameScreen.menuItems[this.menuSelect]], 160, (25 - MainGameScreen.fontHeight) / 2 + 177, 17, 2873494, 2128488);
            drawSoftKey(tileCanvas, (byte)1);
        }
    }
    
    /**
     * Changes playback only when soundOn is set. Mode 0 stops and rewinds, mode 2 stops and keeps
     * the position, and mode 1 starts playback unless musicState is already 1. Scene updates call
     * mode 1 every frame, and such a call returns at once while music plays.
     */
    public static void switchMusic(final byte mode) {
        if (MainGameScreen.soundOn) {
            if (mode == 0) {
                if (MainGameScreen.musicState == 1) {
                    MainGameScreen.musicState = 2;
                    MainGameScreen.musicPlayer.stopPlayback();
                    MainGameScreen.musicPlayer.rewind();
                }
            }
            else if (mode == 2) {
                if (MainGameScreen.musicState == 1) {
                    MainGameScreen.musicState = 2;
                    MainGameScreen.musicPlayer.stopPlayback();
                }
            }
            else if (mode == 1 && MainGameScreen.musicState != 1) {
                MainGameScreen.musicPlayer.setVolume(MainGameScreen.volume);
                // Tracks numbered up to 5 are started with play(-1) and later tracks with play(1);
                // the argument is passed straight to MidiPlayer.
                if (MainGameScreen.musicPlayer.currentTrack <= 5) {
                    MainGameScreen.musicPlayer.play(-1);
                }
                else {
                    MainGameScreen.musicPlayer.play(1);
                }
                // Marking the state as playing makes the next per-frame call with mode 1 do
                // nothing.
                MainGameScreen.musicState = 1;
            }
        }
    }
    
    /**
     * Builds the info text by joining each characterStats label for the skill with the matching
     * value from Balance.applyBonus, shown 90 pixels wide. It then records in flags whether the
     * selected role's level in that skill is above 2 and above 5.
     */
    private void updateSkillDescription(final int skill) {
        final int[] bonus = Balance.applyBonus(skill, null);
        String text = "";
        for (int i = 0; i < GameTexts.characterStats[skill].length; ++i) {
            text = new StringBuffer(String.valueOf(text)).append(GameTexts.characterStats[skill][i]).append(bonus[i]).toString();
        }
        BattleScene.setInfoText(text, 90);
        if (GameState.levelStats[MainGameScreen.selectedRole][skill] > 2) {
            this.flags[1] = true;
        }
        else {
            this.flags[1] = false;
        }
        if (GameState.levelStats[MainGameScreen.selectedRole][skill] > 5) {
            this.flags[2] = true;
        }
        else {
            this.flags[2] = false;
        }
    }
    
    /**
     * Draws the three role cells from one sheet, the info text, and, when the dialog is open, a
     * panel with one or two rows.
     */
    private void drawRoleSelect(final Graphics tileCanvas) {
        final int noOffset = 0;
        drawBackground(tileCanvas);
        drawTitle(tileCanvas, GameTexts.tabNames[6], false);
        drawStripes(tileCanvas, SpriteTables.paletteB, 4, 84, 312);
        for (int i = 0; i < 3; ++i) {
            tileCanvas.setClip(i * 48 + 91, 34, 42, 44);
            // The sheet has one 42-pixel column per role and two 44-pixel rows: the selected role
            // shows the top row and the others the row below. For role 1 the clip starts at x 139
            // and the image at x 97, exposing sheet columns 42-83.
            tileCanvas.drawImage(ImageCache.images[this.roleFrameId], i * 48 + 91 - i * 42, 34 - ((MainGameScreen.selectedRole == i) ? 0 : 44), 20);
            if (MainGameScreen.selectedRole == i) {
                tileCanvas.drawImage(ImageCache.images[this.roleSelectId], i * 48 + 91, 34, 20);
            }
        }
        BattleScene.drawInfoText(tileCanvas, 10, 92, 128);
        if (this.roleDialogMode > 0) {
            // The panel is centred vertically for one row, or two rows when the role is unlocked.
            // With a 15-pixel font and two rows, it is 2 * 18 + 20 = 56 pixels high and starts at
            // (240 - 56) / 2 = 92.
            final int top = (240 - (MainGameScreen.unlocked[MainGameScreen.selectedRole] ? 2 : 1) * (MainGameScreen.fontHeight + 3) - 20) / 2;
            ScreenUtils.drawTiledFrame(tileCanvas, MainGameScreen.panelId, 75, top, 170, (MainGameScreen.unlocked[MainGameScreen.selectedRole] ? 2 : 1) * (MainGameScreen.fontHeight + 3) + 20, -1);
            // The bar moves to the second row only when the mode is 2 and the role is unlocked;
            // with a single row it stays on that row.
            drawHighlightBar(tileCanvas, 79, top + 10 + ((this.roleDialogMode != 1 && MainGameScreen.unlocked[MainGameScreen.selectedRole]) ? (MainGameScreen.fontHeight + 3) : 0), 162);
            tileCanvas.setClip(0, 0, 320, 240);
            if (MainGameScreen.unlocked[MainGameScreen.selectedRole]) {
                ScreenUtils.drawOutlinedText(tileCanvas, GameTexts.saveOptions[0], 160, top + 12 + (20 - MainGameScreen.fontHeight) / 2, 17, 2873494, 2128488);
            }
            ScreenUtils.drawOutlinedText(tileCanvas, GameTexts.saveOptions[1], 160, top + 12 + (MainGameScreen.unlocked[MainGameScreen.selectedRole] ? (MainGameScreen.fontHeight + 3) : noOffset) + (20 - MainGameScreen.fontHeight) / 2, 17, 2873494, 2128488);
        }
        drawSoftKey(tileCanvas, (byte)1);
        drawSoftKey(tileCanvas, (byte)2);
    }
    
    /**
     * Resets per-battle counters and sets nextScene to -7, so the next transition builds a new
     * battle when inGame is false. A stage of 0 or more sets storyStep to 0 and starts the
     * tutorial, while -1 uses selectedSlot without it.
     */
    private void enterBattle(final int stage) {
        MainGameScreen.storyStep = (byte)((stage >= 0) ? 0 : -1);
        GameState.player = null;
        BattleScene.specialMode = false;
        BattleScene.bonusMode = false;
        MainGameScreen.nextScene = -7;
        BattleScene.nextStageSpawn = -2;
        BattleScene.killCount = 0;
        BattleScene.comboCount = 0;
        BattleScene.clearedCount = 0;
        BattleScene.scoreTotal = 0;
        BattleScene.elapsed = 0;
        BattleScene.requiredKills = 0;
        MainGameScreen.gaugeValue = 0;
        MainGameScreen.lastRole = MainGameScreen.selectedRole;
        BattleScene.bombCount = 1;
        BattleScene.rageTicks = 0;
        // Any spawnMode other than -1 takes a random row of SpriteTables.monsterStats through
        // ScreenUtils.randomBelow(7), resets the time limit, creates a fresh spawnTypes array and
        // starts at levelIndex 1.
        if (BattleScene.spawnMode != -1) {
            BattleScene.nextStageId = SpriteTables.monsterStats[ScreenUtils.randomBelow(7)][6];
            BattleScene.timeLimit = -30;
            BattleScene.spawnTypes = new byte[BattleScene.spawnVariety];
            BattleScene.levelIndex = 1;
        }
        else {
            // Otherwise the stage argument, or selectedSlot when the argument is negative, picks
            // both the monsterStats row and levelIndex. enterBattle(7) uses row 7, and
            // enterBattle(-1) with selectedSlot 3 uses row 3.
            BattleScene.nextStageId = SpriteTables.monsterStats[(stage >= 0) ? stage : this.selectedSlot][0];
            BattleScene.levelIndex = (byte)((stage < 0) ? this.selectedSlot : stage);
        }
    }
    
    /**
     * Draws the backdrop, the three buttons at slideX, and the growing text panel while slideStep
     * is above 0.
     */
    private void drawBattleMenu(final Graphics tileCanvas) {
        tileCanvas.drawImage(ImageCache.images[this.backdropId], 0, 0, 20);
        for (int i = 0; i < 3; ++i) {
            tileCanvas.drawImage(ImageCache.images[this.slideId], this.slideX, i * 58 + 14, 20);
            if (i == this.menuCursor) {
                tileCanvas.drawImage(ImageCache.images[this.highlightId], this.slideX + 4, i * 58 + 28, 20);
            }
            // Each label is centred 56 pixels right of its button's left edge, and the selected
            // button uses different fill and outline colours.
            ScreenUtils.drawOutlinedText(tileCanvas, GameTexts.battleMenuItems[i], this.slideX + 56, i * 58 + ((26 - MainGameScreen.fontHeight) / 2 + 28), 17, (i == this.menuCursor) ? 16764193 : 1551599, (i == this.menuCursor) ? 15037472 : 684217);
        }
        if (this.slideStep > 0) {
            // At slideStep 3 the frame is 113 by 70 pixels, half of its full 227 by 140 size; the
            // text clip grows in the same steps.
            ScreenUtils.drawTiledFrame(tileCanvas, MainGameScreen.panelId, 11, 18, this.slideStep * 227 / 6, this.slideStep * 140 / 6, -1);
            tileCanvas.setClip(16, 25, this.slideStep * 217 / 6, this.slideStep * 126 / 6);
            MainGameScreen.textPanel.drawLines(tileCanvas, 16, 25, 20, MainGameScreen.scrollIndex, true);
        }
        drawSoftKey(tileCanvas, (byte)1);
        drawSoftKey(tileCanvas, (byte)2);
    }
    
    /**
     * Draws the stage map with stages 0 to min(tier, 6), the selected stage blinking, three rating
     * icons under each stage, and the difficulty list when it is open.
     */
    private void drawStageSelect(final Graphics tileCanvas) {
        tileCanvas.drawImage(ImageCache.images[this.stageBgId], 0, 0, 20);
        ScreenUtils.drawOutlinedText(tileCanvas, GameTexts.stageNames[this.selectedSlot], 160, (28 - MainGameScreen.fontHeight) / 2 + 212, 17, 1629861, 553835);
        for (int stage = 0; stage <= ((this.tiers[MainGameScreen.selectedRole] > 6) ? 6 : this.tiers[MainGameScreen.selectedRole]); ++stage) {
            if (this.selectedSlot == stage) {
                // The fill behind the selected stage's light image alternates every frame between
                // 16201745 and white.
                tileCanvas.setColor((MainGameScreen.frameCounter % 2 == 0) ? 16201745 : 16777215);
                tileCanvas.fillRect(SpriteTables.monsterStats[stage][4] + 2, SpriteTables.monsterStats[stage][5] + 4, 15, 14);
                tileCanvas.drawImage(ImageCache.images[this.stageLightId], SpriteTables.monsterStats[stage][4], SpriteTables.monsterStats[stage][5], 20);
            }
            else {
                tileCanvas.drawImage(ImageCache.images[this.stageFrameId], SpriteTables.monsterStats[stage][4], SpriteTables.monsterStats[stage][5], 20);
            }
            // The icon row starts 9 pixels left of the stage frame's x and holds three 13-pixel
            // icons.
            int iconX = SpriteTables.monsterStats[stage][4] + 10 - 19;
            for (int i = 0; i < 3; ++i) {
                tileCanvas.setClip(iconX, SpriteTables.monsterStats[stage][5] + 26, 13, 13);
                // The icon image has two 13-px rows. The top row is drawn for icons below the
                // stage's rating, and the row below for the rest.
                tileCanvas.drawImage(ImageCache.images[this.trainIconId], iconX, SpriteTables.monsterStats[stage][5] + 26 - ((i < this.stageRatings[MainGameScreen.selectedRole][stage]) ? 0 : 13), 20);
                iconX += 13;
                tileCanvas.setClip(0, 0, 320, 240);
            }
        }
        if (this.subMenuIndex >= 0) {
            // The panel holds one row of fontHeight + 3 pixels per difficulty and is centred
            // vertically.
            final int top = (240 - (MainGameScreen.fontHeight + 3) * GameTexts.difficultyLevels.length - 20) / 2;
            ScreenUtils.drawTiledFrame(tileCanvas, MainGameScreen.panelId, 75, top, 170, (MainGameScreen.fontHeight + 3) * GameTexts.difficultyLevels.length + 22, -1);
            drawHighlightBar(tileCanvas, 79, top + 10 + (MainGameScreen.fontHeight + 3) * this.subMenuIndex, 162);
            tileCanvas.setClip(0, 0, 320, 240);
            for (int i = 0; i < GameTexts.difficultyLevels.length; ++i) {
                ScreenUtils.drawOutlinedText(tileCanvas, GameTexts.difficultyLevels[i], 160, top + 12 + (MainGameScreen.fontHeight + 3) * i + (20 - MainGameScreen.fontHeight) / 2, 17, 2873494, 2128488);
            }
        }
        drawSoftKey(tileCanvas, (byte)1);
        drawSoftKey(tileCanvas, (byte)2);
    }
    
    /**
     * Draws the three upgrade rows for the selected role and the skill info text, then on top of
     * them whichever panel detailState selects.
     */
    private void drawUpgrade(final Graphics tileCanvas) {
        drawBackground(tileCanvas);
        drawTitle(tileCanvas, GameTexts.tabNames[2], true);
        tileCanvas.setClip(0, 0, 320, 240);
        drawStripes(tileCanvas, SpriteTables.paletteB, 4, 124, 312);
        for (int i = 0; i < 3; ++i) {
            if (GameState.levelStats[MainGameScreen.selectedRole][i] > 2) {
                // Levels above 2 get a coloured square from paletteA, one colour per three levels:
                // levels 3-5 use index 0, 6-8 use index 1, and 9 uses index 2.
                tileCanvas.setColor(SpriteTables.paletteA[(GameState.levelStats[MainGameScreen.selectedRole][i] - 3) / 3]);
                tileCanvas.fillRect(35, i * 30 + 36, 22, 22);
            }
            tileCanvas.setClip(36, i * 30 + 36, 20, 19);
            // roleBg is a strip of 20-pixel icons, one per row; row i shifts the image left by 20i
            // inside a 20 by 19 clip.
            tileCanvas.drawImage(ImageCache.images[MainGameScreen.roleBgId], 36 - i * 20, i * 30 + 36, 20);
            tileCanvas.setClip(0, 0, 320, 240);
            tileCanvas.drawImage(ImageCache.images[MainGameScreen.skillBgId], 0, i * 30 + 14, 20);
            if (i == this.statCursor) {
                drawHighlightBar(tileCanvas, 61, i * 30 + 37, 254);
                tileCanvas.setClip(0, 0, 320, 240);
                tileCanvas.drawImage(ImageCache.images[MainGameScreen.pointerId], 32, i * 30 + 32, 20);
            }
            // The label is the weapon name, followed by " +level" when the level is above 0.
            ScreenUtils.drawOutlinedText(tileCanvas, new StringBuffer(String.valueOf(GameTexts.weaponSets[MainGameScreen.selectedRole][i])).append((GameState.levelStats[MainGameScreen.selectedRole][i] > 0) ? new StringBuffer(" +").append(GameState.levelStats[MainGameScreen.selectedRole][i]).toString() : "").toString(), 64, (20 - MainGameScreen.fontHeight) / 2 + (i * 30 + 14 + 23), 20, (i == this.statCursor) ? 16777110 : 2677654, (i == this.statCursor) ? 16750952 : 2128488);
        }
        BattleScene.drawInfoText(tileCanvas, 30, 130, 90);
        tileCanvas.setClip(0, 0, 320, 240);
        // State 4 lists three enhanceMessages lines, and the middle line ends with the cost from
        // Balance.computeHp for the current level.
        if (this.detailState == 4) {
            ScreenUtils.drawTiledFrame(tileCanvas, MainGameScreen.panelId, 75, 60, 170, (MainGameScreen.fontHeight + 3) * 3 + 20, -1);
            for (int i = 0; i < 3; ++i) {
                ScreenUtils.drawOutlinedText(tileCanvas, new StringBuffer(String.valueOf(GameTexts.enhanceMessages[i])).append((i == 1) ? new StringBuffer().append(Balance.computeHp(GameState.levelStats[MainGameScreen.selectedRole][this.statCursor])).toString() : "").toString(), 160, (MainGameScreen.fontHeight + 3) * i + 70, 17, 2873494, 2128488);
            }
        }
        else if (this.detailState == 5 || this.detailState == 6 || this.detailState == 7 || this.detailState == 8) {
            // States 5-8 use enhanceMessages[detailState - 2], so state 5 shows entry 3 and state
            // 6 shows entry 4. State 7 outside the tutorial and state 8 substitute other texts.
            // The frame is as wide as the message plus 20 pixels.
            String message = GameTexts.enhanceMessages[this.detailState - 2];
            if (this.detailState == 7 && MainGameScreen.storyStep < 0) {
                message = GameTexts.unlockMessages[4];
            }
            else if (this.detailState == 8) {
                message = new StringBuffer(String.valueOf(GameTexts.enhanceMessages[9])).toString();
            }
            final int left = (320 - MainGameScreen.font.stringWidth(message) - 20) / 2;
            ScreenUtils.drawTiledFrame(tileCanvas, MainGameScreen.panelId, left, 80, MainGameScreen.font.stringWidth(message) + 20, MainGameScreen.fontHeight + 20, -1);
            ScreenUtils.drawOutlinedText(tileCanvas, message, 160, 90, 17, 2873494, 2128488);
        }
        else if (this.detailState > 0) {
            // States 1-3 show the action rows with the highlight on row detailState - 1. Row 1
            // shows equipActions[2] instead of its upgradeLabels text.
            for (int i = 0; i < GameTexts.upgradeLabels.length; ++i) {
                tileCanvas.drawImage(ImageCache.images[MainGameScreen.arrowId], 200, i * 34 + 30, 20);
                if (this.detailState == i + 1) {
                    tileCanvas.drawImage(ImageCache.images[MainGameScreen.barId], 204, i * 34 + 52, 20);
                }
                if (i == 1) {
                    ScreenUtils.drawOutlinedText(tileCanvas, GameTexts.equipActions[2], ImageCache.images[MainGameScreen.barId].getWidth() / 2 + 204, (ImageCache.images[MainGameScreen.barId].getHeight() - MainGameScreen.fontHeight) / 2 + (i * 34 + 52), 17, (this.detailState == i + 1) ? 16777110 : 2677654, (this.detailState == i + 1) ? 16750952 : 2128488);
                }
                else {
                    ScreenUtils.drawOutlinedText(tileCanvas, GameTexts.upgradeLabels[i], ImageCache.images[MainGameScreen.barId].getWidth() / 2 + 204, (ImageCache.images[MainGameScreen.barId].getHeight() - MainGameScreen.fontHeight) / 2 + (i * 34 + 52), 17, (this.detailState == i + 1) ? 16777110 : 2677654, (this.detailState == i + 1) ? 16750952 : 2128488);
                }
            }
        }
        drawSoftKey(tileCanvas, (byte)1);
        drawSoftKey(tileCanvas, (byte)2);
    }
    
    // Messages slide in and out over their first and last few frames.
    private void drawMessages(final Graphics tileCanvas) {
        tileCanvas.setClip(0, 0, 320, 240);
        tileCanvas.setFont(MainGameScreen.textFont);
        // Counts each active slot down by one per call, so messages only advance while paint runs.
        // y is 196 - (i + 1) * lineSpacing, so with 20-pixel spacing slot 0 is drawn at 176 and
        // slot 4 at 96.
        for (int i = 4; i >= 0; --i) {
            if (this.messageTimers[i] > 0) {
                --this.messageTimers[i];
                // The message that the save paths add loses two more per frame while its timer is
                // between 7 and 73, so it passes that range about three times faster.
                if (this.messageTimers[i] > 6 && this.messageTimers[i] < 74 && this.messages[i].equals("\u4fdd\u5b58\u6210\u529f")) {
                    this.messageTimers[i] -= 2;
                }
                // Timers of 80 or more wait without drawing, which staggers messages added while
                // others are still showing.
                if (this.messageTimers[i] == 0) {
                    this.messages[i] = null;
                }
                else if (this.messageTimers[i] < 80) {
                    // From 76 down to 4 the text sits at x 2. At 79, 78 and 77 it slides in from
                    // three quarters, half and a quarter of its width past the left edge, and at
                    // 3, 2 and 1 it slides back out the same way.
                    if (this.messageTimers[i] >= 4 && this.messageTimers[i] <= 76) {
                        ScreenUtils.drawOutlinedText(tileCanvas, this.messages[i], 2, 196 - (i + 1) * MainGameScreen.lineSpacing, 20, 16776960, 0);
                    }
                    else if (this.messageTimers[i] == 3 || this.messageTimers[i] == 77) {
                        ScreenUtils.drawOutlinedText(tileCanvas, this.messages[i], 2 - (MainGameScreen.textFont.stringWidth(this.messages[i]) >> 2), 196 - (i + 1) * MainGameScreen.lineSpacing, 20, 16776960, 0);
                    }
                    else if (this.messageTimers[i] == 2 || this.messageTimers[i] == 78) {
                        ScreenUtils.drawOutlinedText(tileCanvas, this.messages[i], 2 - (MainGameScreen.textFont.stringWidth(this.messages[i]) >> 1), 196 - (i + 1) * MainGameScreen.lineSpacing, 20, 16776960, 0);
                    }
                    else if (this.messageTimers[i] == 1 || this.messageTimers[i] == 79) {
                        ScreenUtils.drawOutlinedText(tileCanvas, this.messages[i], 2 - (MainGameScreen.textFont.stringWidth(this.messages[i]) * 3 >> 2), 196 - (i + 1) * MainGameScreen.lineSpacing, 20, 16776960, 0);
                    }
                }
            }
        }
    }
    
    /**
     * A popup replaces the whole list with a black band and one white line, until a confirm or
     * back key closes it.
     */
    private void drawShop(final Graphics tileCanvas) {
        if (this.popupIndex >= 0) {
            tileCanvas.setColor(0);
            tileCanvas.fillRect(0, 105, 320, 30);
            tileCanvas.setColor(16777215);
            tileCanvas.drawString(GameTexts.unlockMessages[this.popupIndex], 160, 120 - MainGameScreen.font.getHeight() / 2, 17);
        }
        else {
            drawBackground(tileCanvas);
            drawTitle(tileCanvas, GameTexts.pauseMenuItems[1], true);
            for (int i = 0; i < GameTexts.purchaseOptions.length; ++i) {
                if (i == this.listCursor) {
                    drawHighlightBar(tileCanvas, 5, i * 30 + 60, 310);
                }
                tileCanvas.setClip(0, 0, 320, 240);
                ScreenUtils.drawOutlinedText(tileCanvas, GameTexts.purchaseOptions[i], 160, (20 - MainGameScreen.fontHeight) / 2 + (i * 30 + 60), 17, 2873494, 2128488);
            }
        }
        drawSoftKey(tileCanvas, (byte)1);
        drawSoftKey(tileCanvas, (byte)2);
    }
    
    /**
     * Draws reviveOptions over the tiled background with a bar on mainCursor; only the left soft
     * key is drawn.
     */
    private void drawRevive(final Graphics tileCanvas) {
        drawBackground(tileCanvas);
        for (int i = 0; i < GameTexts.reviveOptions.length; ++i) {
            if (i == this.mainCursor) {
                drawHighlightBar(tileCanvas, 5, i * 30 + 80, 310);
            }
            tileCanvas.setClip(0, 0, 320, 240);
            ScreenUtils.drawOutlinedText(tileCanvas, GameTexts.reviveOptions[i], 160, (20 - MainGameScreen.fontHeight) / 2 + (i * 30 + 80), 17, 2873494, 2128488);
        }
        drawSoftKey(tileCanvas, (byte)1);
    }
    
    /**
     * Keeps music playing and, outside a game, counts the cursor cooldowns down to 0; nothing else
     * is updated while the pause list is open.
     */
    private void updateMainMenu() {
        switchMusic((byte)1);
        if (!MainGameScreen.inGame) {
            for (int i = 0; i < this.cooldowns.length; ++i) {
                if (this.cooldowns[i] > 0) {
                    --this.cooldowns[i];
                }
            }
            return;
        }
    }
    
    // The confirm key is ignored while the tutorial waits for the enemies to be cleared.
    public static int filterTutorialKey(final int key) {
        // Any other key, and key 5 at any other step, is returned unchanged.
        switch (key) {
            case 5: {
                switch (MainGameScreen.storyStep) {
                    case 8: {
                        return -1;
                    }
                }
                break;
            }
        }
        return key;
    }
    
    // Returns the first decimal digit of value that is not above max, or -1.
    private static int firstDigitAtMost(final int value, final int max) {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(value);
        String digits = buffer.toString();
        // A negative value prints with a leading minus sign and returns -1 here. For example, 53
        // with max 3 skips 5 and returns 3, and 0 returns 0 whenever max is 0 or more.
        if (Integer.parseInt(digits) >= 0) {
            while (digits.length() > 0) {
                final int digit = Integer.parseInt(digits.substring(0, 1));
                if (digit <= max) {
                    return digit;
                }
                digits = digits.substring(1);
            }
            return -1;
        }
        return -1;
    }
    
    /**
     * Reads record 2 back using the same offsets buildSaveBytes writes. The record must be at
     * least 62 bytes long, or the stageRatings reads throw ArrayIndexOutOfBoundsException.
     */
    private void loadSaveBytes(final byte[] record) {
        // All four-byte values share one buffer, refilled before each bytesToInt call.
        final byte[] buffer = new byte[4];
        for (int i = 0; i < 4; ++i) {
            buffer[i] = record[i];
        }
        MainGameScreen.statA = ScreenUtils.bytesToInt(buffer);
        for (int i = 0; i < 4; ++i) {
            buffer[i] = record[i + 4];
        }
        MainGameScreen.statB = ScreenUtils.bytesToInt(buffer);
        this.tiers[0] = record[8];
        MainGameScreen.levels[0] = record[9];
        for (int i = 0; i < 4; ++i) {
            buffer[i] = record[i + 10];
        }
        MainGameScreen.experience[0] = ScreenUtils.bytesToInt(buffer);
        MainGameScreen.statC = record[14];
        for (int i = 0; i < 4; ++i) {
            buffer[i] = record[i + 15];
        }
        MainGameScreen.gold = ScreenUtils.bytesToInt(buffer);
        // Uses the same offsets as buildSaveBytes: role r, skill i comes from byte 20 + 3r + i.
        for (int role = 0; role < GameState.levelStats.length; ++role) {
            for (int i = 0; i < GameState.levelStats[role].length; ++i) {
                GameState.levelStats[role][i] = record[role * 3 + 20 + i];
            }
        }
        this.tiers[1] = record[29];
        MainGameScreen.levels[1] = record[30];
        for (int i = 0; i < 4; ++i) {
            buffer[i] = record[i + 31];
        }
        MainGameScreen.experience[1] = ScreenUtils.bytesToInt(buffer);
        this.tiers[2] = record[35];
        MainGameScreen.levels[2] = record[36];
        for (int i = 0; i < 4; ++i) {
            buffer[i] = record[i + 37];
        }
        MainGameScreen.experience[2] = ScreenUtils.bytesToInt(buffer);
        for (int role = 0; role < 3; ++role) {
            for (int i = 0; i < this.stageRatings[role].length; ++i) {
                this.stageRatings[role][i] = record[role * 7 + 41 + i];
            }
        }
    }
    
    /**
     * Runs on every entry to the battle menu. It reloads track 0, saves if an upgrade is pending
     * and retains the menu images. It then starts either the button slide-in or, after the
     * tutorial, the victory text. An IOException propagates to paint's catch.
     */
    private void initShop() throws IOException {
        if (MainGameScreen.musicPlayer.loadTrack(0)) {
            MainGameScreen.musicState = 2;
        }
        // The save writes record 2, marks the role unlocked, rebuilds the bitmask in saveData[2]
        // and writes record 1, then shows the save message.
        if (this.dirtySave) {
            MainGameScreen.recordStore.saveRecord(2, this.buildSaveBytes());
            MainGameScreen.unlocked[MainGameScreen.selectedRole] = true;
            MainGameScreen.saveData[2] = 0;
            int bit = 1;
            // Example: unlocked {true, false, true} adds 1 and 4, giving 5.
            for (int i = 0; i < MainGameScreen.unlocked.length; ++i, bit <<= 1) {
                if (MainGameScreen.unlocked[i]) {
                    MainGameScreen.saveData[2] += bit;
                }
            }
            MainGameScreen.recordStore.saveRecord(1, MainGameScreen.saveData);
            this.addMessage("\u4fdd\u5b58\u6210\u529f");
            this.dirtySave = false;
        }
        this.backdropId = ImageCache.retainImage("cheng1");
        this.slideId = ImageCache.retainImage("cheng2");
        this.highlightId = ImageCache.retainImage("cheng3");
        this.shopId = ImageCache.retainImage("shangdian");
        MainGameScreen.imageLoader.reloadAll();
        // Cursor 4 runs the slide-in, and when it ends the cursor becomes nextCursor.
        this.menuCursor = 4;
        this.slideX = (short)(-ImageCache.images[this.slideId].getWidth());
        this.slideStep = 0;
        if (MainGameScreen.needReload) {
            MainGameScreen.needReload = false;
            // Cursor 8 grows the panel over the victory text for the role's tier, and cursor 9
            // then lets the player page through it.
            this.menuCursor = 8;
            MainGameScreen.textPanel.setSize(217, 126);
            MainGameScreen.textPanel.setFont(MainGameScreen.font);
            MainGameScreen.textPanel.setText(GameTexts.victoryTexts[this.tiers[MainGameScreen.selectedRole]]);
            MainGameScreen.textPanel.setDefaultColor(2677654);
            MainGameScreen.scrollIndex = 0;
        }
    }
    
    /**
     * Stops painting, switches paint to the resume screen and stops music without rewinding.
     * During a game it clears the held attack. If the battle scene is in state 41, it also empties
     * BattleScene.queue and switches to the pause menu.
     */
    @Override
    protected final void hideNotify() {
        int i = 0;
        this.paused = true;
        MainGameScreen.startState = 1;
        if (MainGameScreen.soundOn) {
            switchMusic((byte)2);
        }
        if (MainGameScreen.inGame) {
            BattleScene.attackHeld = false;
            MainGameScreen.pausedTotal += MainGameScreen.frameEndTime - MainGameScreen.pauseStartTime;
            if (MainGameScreen.nextScene == -7 && MainGameScreen.battle.currentState == 41) {
                for (; i < BattleScene.queue.length; ++i) {
                    BattleScene.queue[i] = -1;
                }
                MainGameScreen.nextScene = -6;
                return;
            }
        }
    }
    
    /**
     * Clears the pause; during a game, pauseStartTime restarts from the last frame time.
     */
    @Override
    protected final void showNotify() {
        this.paused = false;
        if (MainGameScreen.inGame) {
            MainGameScreen.pauseStartTime = MainGameScreen.frameEndTime;
        }
    }
    
    // Advances the scripted tutorial one step at a time.
    public final void updateTutorial() {
        // Each call handles the current step. Waiting steps return without advancing until their
        // condition holds, and the other steps advance by one. Steps that open text set
        // battle.nextState to 45 with a dialogIndex, or to 47 with a tutorialIndex.
        if (MainGameScreen.storyStep >= 0) {
            switch (MainGameScreen.storyStep) {
                case 0: {
                    MainGameScreen.battle.dialogIndex = 0;
                    MainGameScreen.battle.dialogSlot = -1;
                    MainGameScreen.battle.nextState = 45;
                    ++MainGameScreen.storyStep;
                    MainGameScreen.gaugeValue = 0;
                    // bombCount -10 holds the player during the opening dialog. Step 8 sets it
                    // back to 1.
                    BattleScene.bombCount = -10;
                    break;
                }
                case 1: {
                    MainGameScreen.battle.tutorialIndex = 0;
                    MainGameScreen.battle.nextState = 47;
                    MainGameScreen.battle.dialogMode = 0;
                    ++MainGameScreen.storyStep;
                    break;
                }
                case 2: {
                    ++MainGameScreen.storyStep;
                    break;
                }
                case 3: {
                    // Waits until the player is past x 140, inside the column drawTutorialHint
                    // outlines at world x 130-150.
                    if (GameState.player.posX > 140) {
                        ++MainGameScreen.storyStep;
                    }
                    break;
                }
                case 4: {
                    MainGameScreen.battle.tutorialIndex = 1;
                    MainGameScreen.battle.nextState = 47;
                    MainGameScreen.battle.dialogMode = 0;
                    ++MainGameScreen.storyStep;
                    break;
                }
                case 5: {
                    ++MainGameScreen.storyStep;
                    // Spawns a type-6 enemy at the camera's right edge, scrollX + 320, at y 210,
                    // and keeps its node index for step 6.
                    MainGameScreen.battleSlots[0] = (byte)MainGameScreen.battle.spawnSprite(-1, (short)6, MainGameScreen.battle.builder.camera.scrollX + 320, 210, 1, 1);
                    break;
                }
                case 6: {
                    // A node state of 0 is taken as defeated, and tutorial panel 2 then opens.
                    if (MainGameScreen.battle.builder.nodes[MainGameScreen.battleSlots[0]].state == 0) {
                        ++MainGameScreen.storyStep;
                        MainGameScreen.battle.tutorialIndex = 2;
                        MainGameScreen.battle.nextState = 47;
                        MainGameScreen.battle.dialogMode = 0;
                    }
                    break;
                }
                case 7: {
                    // Spawns three type-6 enemies at y 180, 210 and 240 on the camera's right
                    // edge.
                    MainGameScreen.battleSlots[0] = (byte)MainGameScreen.battle.spawnSprite(-1, (short)6, MainGameScreen.battle.builder.camera.scrollX + 320, 180, 5, 1);
                    MainGameScreen.battleSlots[1] = (byte)MainGameScreen.battle.spawnSprite(-1, (short)6, MainGameScreen.battle.builder.camera.scrollX + 320, 210, 5, 1);
                    MainGameScreen.battleSlots[2] = (byte)MainGameScreen.battle.spawnSprite(-1, (short)6, MainGameScreen.battle.builder.camera.scrollX + 320, 240, 5, 1);
                    ++MainGameScreen.storyStep;
                    break;
                }
                case 8: {
                    // Fills the gauge by 12 per call. From 0 it reaches 96 after eight calls, and
                    // the ninth call is clamped to 100 when gaugeMax is 100.
                    MainGameScreen.gaugeValue += 12;
                    if (MainGameScreen.gaugeValue > MainGameScreen.gaugeMax) {
                        MainGameScreen.gaugeValue = MainGameScreen.gaugeMax;
                    }
                    // A slot still counts as alive while its node is active and still of type 6; a
                    // node whose type changed is treated as gone.
                    if (MainGameScreen.battle.builder.nodes[MainGameScreen.battleSlots[0]].state != 0 && MainGameScreen.battle.builder.nodes[MainGameScreen.battleSlots[0]].typeId == 6
                            || MainGameScreen.battle.builder.nodes[MainGameScreen.battleSlots[1]].state != 0 && MainGameScreen.battle.builder.nodes[MainGameScreen.battleSlots[1]].typeId == 6
                            || MainGameScreen.battle.builder.nodes[MainGameScreen.battleSlots[2]].state != 0 && MainGameScreen.battle.builder.nodes[MainGameScreen.battleSlots[2]].typeId == 6) {
                        break;
                    }
                    ++MainGameScreen.storyStep;
                    MainGameScreen.battle.tutorialIndex = 3;
                    MainGameScreen.battle.nextState = 47;
                    MainGameScreen.battle.dialogMode = 0;
                    // After the wave the gauge restarts at 30, player health is set to 100, and
                    // bombCount returns to 1 from the -10 set in step 0.
                    MainGameScreen.gaugeValue = 30;
                    GameState.player.health = 100;
                    BattleScene.bombCount = 1;
                    break;
                }
                case 9: {
                    ++MainGameScreen.storyStep;
                    break;
                }
                case 10: {
                    // Waits until BattleScene.rageTicks exceeds 1.
                    if (BattleScene.rageTicks > 1) {
                        MainGameScreen.battle.tutorialIndex = 4;
                        MainGameScreen.battle.nextState = 47;
                        MainGameScreen.battle.dialogMode = 0;
                        ++MainGameScreen.storyStep;
                    }
                    break;
                }
                case 11: {
                    // Spawns one more type-6 enemy at y 180.
                    MainGameScreen.battleSlots[0] = (byte)MainGameScreen.battle.spawnSprite(-1, (short)6, MainGameScreen.battle.builder.camera.scrollX + 320, 180, 15, 1);
                    ++MainGameScreen.storyStep;
                    break;
                }
                case 12: {
                    MainGameScreen.gaugeValue += 12;
                    if (MainGameScreen.gaugeValue > MainGameScreen.gaugeMax) {
                        MainGameScreen.gaugeValue = MainGameScreen.gaugeMax;
                    }
                    if (MainGameScreen.battle.builder.nodes[MainGameScreen.battleSlots[0]].state != 0 && MainGameScreen.battle.builder.nodes[MainGameScreen.battleSlots[0]].typeId == 6) {
                        break;
                    }
                    ++MainGameScreen.storyStep;
                    MainGameScreen.battle.dialogIndex = 1;
                    MainGameScreen.battle.dialogSlot = -1;
                    MainGameScreen.battle.nextState = 45;
                    break;
                }
                case 13: {
                    ++MainGameScreen.storyStep;
                    break;
                }
                case 14: {
                    MainGameScreen.battle.tutorialIndex = 5;
                    MainGameScreen.battle.nextState = 47;
                    MainGameScreen.battle.dialogMode = 0;
                    // Gold is set to 10000 for step 19, which waits until the player has spent
                    // more than 3000 of it.
                    MainGameScreen.gold = 10000;
                    ++MainGameScreen.storyStep;
                    break;
                }
                case 15: {
                    // Steps 16-18 are not reached from here; the jump goes straight to 19.
                    MainGameScreen.storyStep = 19;
                    break;
                }
                case 16:
                case 17:
                case 18: {
                    ++MainGameScreen.storyStep;
                    break;
                }
                case 19: {
                    // Example: spending 3001 of the 10000 leaves 6999, which is below 7000, so the
                    // boss wave starts.
                    if (MainGameScreen.gold < 7000) {
                        ++MainGameScreen.storyStep;
                        // A type-19 enemy spawns 60 pixels inside the camera's right edge,
                        // followed by six type-6 enemies at y 170-230.
                        MainGameScreen.battleSlots[0] = (byte)MainGameScreen.battle.spawnSprite(-1, (short)19, MainGameScreen.battle.builder.camera.scrollX + 320 - 60, 180, 25, 1);
                        if (!MainGameScreen.battle.builder.nodes[MainGameScreen.battleSlots[0]].hasScript) {
                            MainGameScreen.battle.builder.nodes[MainGameScreen.battleSlots[0]].hasScript = true;
                        }
                        // Replaces whatever behavior spawnSprite gave the boss with this fixed one.
                        MainGameScreen.battle.builder.nodes[MainGameScreen.battleSlots[0]].parent = new ActorState();
                        MainGameScreen.battle.builder.nodes[MainGameScreen.battleSlots[0]].parent.kind = -26;
                        MainGameScreen.battle.builder.nodes[MainGameScreen.battleSlots[0]].parent.rank = 21;
                        MainGameScreen.battle.builder.nodes[MainGameScreen.battleSlots[0]].parent.stage = 2;
                        MainGameScreen.battle.spawnSprite(-1, (short)6, MainGameScreen.battle.builder.camera.scrollX + 320 - 50, 170, 20, 1);
                        MainGameScreen.battle.spawnSprite(-1, (short)6, MainGameScreen.battle.builder.camera.scrollX + 320 - 40, 190, 20, 1);
                        MainGameScreen.battle.spawnSprite(-1, (short)6, MainGameScreen.battle.builder.camera.scrollX + 320 - 40, 200, 20, 1);
                        MainGameScreen.battle.spawnSprite(-1, (short)6, MainGameScreen.battle.builder.camera.scrollX + 320 - 45, 210, 20, 1);
                        MainGameScreen.battle.spawnSprite(-1, (short)6, MainGameScreen.battle.builder.camera.scrollX + 320 - 55, 220, 20, 1);
                        MainGameScreen.battle.spawnSprite(-1, (short)6, MainGameScreen.battle.builder.camera.scrollX + 320 - 60, 230, 20, 1);
                    }
                    break;
                }
                case 20: {
                    ++MainGameScreen.storyStep;
                    MainGameScreen.battle.dialogIndex = 2;
                    MainGameScreen.battle.dialogSlot = -1;
                    MainGameScreen.battle.nextState = 45;
                    break;
                }
                case 21: {
                    // Waits until the type-19 enemy from step 19 is defeated.
                    if (MainGameScreen.battle.builder.nodes[MainGameScreen.battleSlots[0]].state != 0 && MainGameScreen.battle.builder.nodes[MainGameScreen.battleSlots[0]].typeId == 19) {
                        break;
                    }
                    ++MainGameScreen.storyStep;
                    break;
                }
                // Six pass-through steps delay the ending by six calls.
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27: {
                    ++MainGameScreen.storyStep;
                    break;
                }
                case 28: {
                    // Ends the tutorial and makes the next initShop show the victory text.
                    MainGameScreen.storyStep = -1;
                    MainGameScreen.needReload = true;
                    // With a save, progress is reloaded and the selected role is then cleared
                    // without touching gold. Without one, gold and spawnMode are cleared too.
                    // Either way the tutorial's gold and upgrades do not survive.
                    final byte[] record = MainGameScreen.recordStore.loadRecord(2);
                    if (record != null) {
                        this.loadSaveBytes(record);
                        this.resetRole(false);
                    }
                    else {
                        this.resetRole(true);
                    }
                    // The battle then moves to state 63 with ending index 0.
                    MainGameScreen.battle.endingIndex = 0;
                    MainGameScreen.battle.nextState = 63;
                    break;
                }
            }
        }
    }
    
    /**
     * Puts the message in the lowest free slot with a timer at least 4 above the largest active
     * one, so messages appear one after another. When all five slots are busy, the message is
     * dropped.
     */
    public final void addMessage(final String message) {
        // Example: with no active messages the timer is 76 + 4 = 80; with an active timer of 90 it
        // is 94, so the new message waits 14 frames longer before sliding in.
        int timer = 76;
        for (int i = 4; i >= 0; --i) {
            if (this.messageTimers[i] > 0) {
                timer = Math.max(timer, this.messageTimers[i]);
            }
        }
        for (int i = 0; i < 5; ++i) {
            if (this.messageTimers[i] == 0) {
                this.messages[i] = message;
                // Each message is also printed to standard output after a fixed prefix.
                System.out.println(new StringBuffer("\ufffd\ufffd\u02be\ufffd\ufffd").append(message).toString());
                this.messageTimers[i] = (byte)(timer += 4);
                break;
            }
        }
    }
    
    /**
     * Blinks hint text and outlines screen areas for tutorial steps 3, 6, 8, 10, 12 and 19. The
     * text shows for five frames out of ten, and the outlines alternate between red and white
     * every four frames.
     */
    public final void drawTutorialHint(final Graphics tileCanvas) {
        final int red = 16711680;
        tileCanvas.setClip(0, 0, 320, 240);
        switch (MainGameScreen.storyStep) {
            case 3: {
                tileCanvas.setColor((MainGameScreen.frameCounter % 8 / 4 == 0) ? 16711680 : 16777215);
                // The rectangle is placed in world coordinates by subtracting the camera scroll,
                // so it stays over the same spot of the level.
                tileCanvas.drawRect(130 - MainGameScreen.battle.builder.camera.scrollX, 160 - MainGameScreen.battle.builder.camera.scrollY, 20, 116);
                tileCanvas.drawRect(130 - MainGameScreen.battle.builder.camera.scrollX - 1, 160 - MainGameScreen.battle.builder.camera.scrollY - 1, 22, 118);
                if (MainGameScreen.frameCounter % 12 / 6 == 0) {
                    tileCanvas.drawImage(ImageCache.images[BattleScene.arrowImageId], 310, 50, 24);
                }
                if (MainGameScreen.frameCounter % 10 / 5 == 0) {
                    ScreenUtils.drawOutlinedText(tileCanvas, GameTexts.controlHints[0], 160, 60, 17, 16777215, 16711680);
                }
                break;
            }
            case 6: {
                if (MainGameScreen.frameCounter % 10 / 5 == 0) {
                    ScreenUtils.drawOutlinedText(tileCanvas, GameTexts.controlHints[1], 160, 60, 17, 16777215, 16711680);
                }
                break;
            }
            case 8: {
                if (MainGameScreen.frameCounter % 10 / 5 == 0) {
                    ScreenUtils.drawOutlinedText(tileCanvas, GameTexts.controlHints[2], 160, 60, 17, 16777215, 16711680);
                }
                tileCanvas.setColor((MainGameScreen.frameCounter % 8 / 4 != 0) ? 16777215 : red);
                tileCanvas.drawRect(46, 225, 141, 15);
                tileCanvas.drawRect(45, 224, 143, 17);
                tileCanvas.drawRect(191, 205, 21, 33);
                tileCanvas.drawRect(190, 204, 23, 35);
                break;
            }
            case 10: {
                // Step 10 hides its text while the player's state is 9.
                if (MainGameScreen.frameCounter % 10 / 5 == 0 && GameState.player.state != 9) {
                    ScreenUtils.drawOutlinedText(tileCanvas, GameTexts.controlHints[3], 160, 60, 17, 16777215, 16711680);
                }
                tileCanvas.setColor((MainGameScreen.frameCounter % 8 / 4 != 0) ? 16777215 : red);
                tileCanvas.drawRect(46, 211, 142, 29);
                tileCanvas.drawRect(45, 210, 144, 31);
                tileCanvas.drawRect(209, 205, 56, 33);
                tileCanvas.drawRect(208, 204, 58, 35);
                tileCanvas.drawRect(220, 228, 18, 12);
                break;
            }
            case 12: {
                if (MainGameScreen.frameCounter % 10 / 5 == 0) {
                    ScreenUtils.drawOutlinedText(tileCanvas, GameTexts.controlHints[4], 160, 60, 17, 16777215, 16711680);
                }
                tileCanvas.setColor((MainGameScreen.frameCounter % 8 / 4 != 0) ? 16777215 : red);
                tileCanvas.drawRect(46, 211, 142, 29);
                tileCanvas.drawRect(45, 210, 144, 31);
                break;
            }
            // At step 19 the hint depends on the scene: a text line in battle, and in the upgrade
            // screen an outline that follows the player's progress through it.
            case 19: {
                if (MainGameScreen.nextScene == -7) {
                    if (MainGameScreen.frameCounter % 10 / 5 == 0) {
                        ScreenUtils.drawOutlinedText(tileCanvas, GameTexts.controlHints[5], 160, 60, 17, 16777215, 16711680);
                    }
                    break;
                }
                if (MainGameScreen.nextScene == -12) {
                    tileCanvas.setColor((MainGameScreen.frameCounter % 8 / 4 != 0) ? 16777215 : red);
                    // Once gold is below 7000, the outline moves to the bottom-right area,
                    // matching the step-19 condition in updateTutorial.
                    if (MainGameScreen.gold < 7000) {
                        tileCanvas.drawRect(268, 222, 51, 16);
                        tileCanvas.drawRect(267, 221, 53, 18);
                        break;
                    }
                    // With detailState 1-3 the outline marks the action rows at x 202. States 5-8
                    // show no outline, and states 0 and 4 mark the bottom-left area.
                    if (this.detailState != 0 && this.detailState != 4) {
                        if (this.detailState > 0 && this.detailState <= 3) {
                            tileCanvas.drawRect(202, 49, 82, 29);
                            tileCanvas.drawRect(201, 48, 84, 31);
                        }
                        break;
                    }
                    tileCanvas.drawRect(1, 222, 51, 16);
                    tileCanvas.drawRect(0, 221, 53, 18);
                }
                break;
            }
        }
    }
    
    /**
     * Applies a completed store purchase chosen by pendingAction, then saves both records and
     * marks the role unlocked. A failed purchase changes nothing except clearing pendingAction.
     */
    public final void onPurchaseResult(final boolean success) {
        if (success) {
            switch (MainGameScreen.pendingAction) {
                case 1: {
                    // Purchase 1 adds 50000 gold.
                    MainGameScreen.gold += 50000;
                    break;
                }
                case 2: {
                    MainGameScreen.nextScene = -7;
                    // The revive purchase returns to the battle scene with the player's sprite in
                    // state 2, a full gauge and 50 frames of invincibility.
                    MainGameScreen.battle.setSpriteState(MainGameScreen.battle.builder.startIndex, (byte)2);
                    MainGameScreen.gaugeValue = MainGameScreen.gaugeMax;
                    MainGameScreen.battle.builder.nodes[MainGameScreen.battle.builder.startIndex].invincibleTimer = 50;
                    BattleScene.bombCount = 1;
                    // Example: level 97 plus 3 is 100, which is clamped to a levelCap of 99.
                    MainGameScreen.levels[MainGameScreen.selectedRole] += 3;
                    if (MainGameScreen.levels[MainGameScreen.selectedRole] > BattleScene.levelCap) {
                        MainGameScreen.levels[MainGameScreen.selectedRole] = BattleScene.levelCap;
                    }
                    MainGameScreen.battle.builder.nodes[MainGameScreen.battle.builder.startIndex].level = MainGameScreen.levels[MainGameScreen.selectedRole];
                    // Stats are recomputed from the raised level before health is set, so health refills
                    // to the new maxHealth.
                    Balance.applyLevelStats(MainGameScreen.battle.builder.nodes[MainGameScreen.battle.builder.startIndex]);
                    MainGameScreen.battle.builder.nodes[MainGameScreen.battle.builder.startIndex].health = MainGameScreen.battle.builder.nodes[MainGameScreen.battle.builder.startIndex].maxHealth;
                    break;
                }
                case 4: {
                    BattleScene.levelCap = 99;
                    break;
                }
                case 6: {
                    // Purchase 6 raises the skill under the upgrade cursor straight to the maximum
                    // of 9 and closes the upgrade panel.
                    GameState.levelStats[MainGameScreen.selectedRole][this.statCursor] = 9;
                    this.detailState = 0;
                    break;
                }
            }
            // Codes without a case, such as 0 and 5, only trigger this save.
            MainGameScreen.recordStore.saveRecord(2, this.buildSaveBytes());
            MainGameScreen.unlocked[MainGameScreen.selectedRole] = true;
            MainGameScreen.saveData[2] = 0;
            int bit = 1;
            for (int i = 0; i < MainGameScreen.unlocked.length; ++i, bit <<= 1) {
                if (MainGameScreen.unlocked[i]) {
                    MainGameScreen.saveData[2] += bit;
                }
            }
            MainGameScreen.recordStore.saveRecord(1, MainGameScreen.saveData);
            this.dirtySave = false;
            // The save message appears only while the battle's next state is 41.
            if (MainGameScreen.battle.nextState == 41) {
                this.addMessage("\u4fdd\u5b58\u6210\u529f");
            }
        }
        MainGameScreen.pendingAction = -1;
    }
    
    /**
     * Runs one whole frame: it handles the pending key for the current scene, performs a queued
     * transition, advances and draws the scene, then draws the messages and any tutorial hint. An
     * IOException in the transition skips the rest of the frame and leaves sceneState unchanged.
     * The transition then runs again next frame, unless a key changes nextScene first.
     */
    @Override
    protected final void paint(final Graphics tileCanvas) {
        // After hideNotify the frame shows only a prompt; no scene logic runs and frameCounter
        // does not advance.
        if (MainGameScreen.startState == 1) {
            tileCanvas.setColor(0);
            tileCanvas.fillRect(0, 0, 320, 240);
            tileCanvas.setColor(16777215);
            tileCanvas.drawString("\u8bf7\u6309\u5de6\u8f6f\u952e\u7ee7\u7eed", 160, 110, 17);
        }
        else try {
            // The release queue is read from the start each frame.
            this.queueReadPos = 0;
            // Each case reads pendingKey (scene -7 also drains the release queue) and changes only
            // cursors, flags and nextScene. Images are swapped later, in the transition.
            switch (MainGameScreen.sceneState) {
                case -32: {
                    if (this.pendingKey >= 0) {
                        switch (this.pendingKey) {
                            case 2: {
                                --this.mainCursor;
                                if (this.mainCursor < 0) {
                                    this.mainCursor = (byte)(GameTexts.reviveOptions.length - 1);
                                }
                                break;
                            }
                            case 8: {
                                ++this.mainCursor;
                                if (this.mainCursor > GameTexts.reviveOptions.length - 1) {
                                    this.mainCursor = 0;
                                }
                                break;
                            }
                            // Option 0 opens the store for the revive purchase, passing the
                            // current level and the level cap as message lines. Option 1 returns
                            // to the battle with its next state set to 42.
                            case 10: {
                                switch (this.mainCursor) {
                                    case 0: {
                                        MainGameScreen.pendingAction = 2;
                                        MainGameScreen.store.setMessageLine(0, new StringBuffer().append(MainGameScreen.levels[MainGameScreen.selectedRole]).toString());
                                        MainGameScreen.store.setMessageLine(1, new StringBuffer().append(BattleScene.levelCap).toString());
                                        MainGameScreen.store.open(MainGameScreen.pendingAction, this);
                                        break;
                                    }
                                    case 1: {
                                        MainGameScreen.nextScene = -7;
                                        MainGameScreen.battle.nextState = 42;
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                    }
                    break;
                }
                case -31: {
                    if (this.pendingKey >= 0) {
                        final int key = this.pendingKey;
                        // While a popup is open, codes 5, 10 and 11 only close it.
                        if (this.popupIndex >= 0) {
                            switch (key) {
                                case 5:
                                case 10:
                                case 11: {
                                    this.popupIndex = -1;
                                    break;
                                }
                            }
                        }
                        else {
                            switch (key) {
                                case 2: {
                                    --this.listCursor;
                                    if (this.listCursor < 0) {
                                        this.listCursor = (byte)(GameTexts.purchaseOptions.length - 1);
                                    }
                                    break;
                                }
                                case 8: {
                                    ++this.listCursor;
                                    if (this.listCursor > GameTexts.purchaseOptions.length - 1) {
                                        this.listCursor = 0;
                                    }
                                    break;
                                }
                                // Only code 10 buys here; code 5 is not handled in the list.
                                case 10: {
                                    switch (this.listCursor) {
                                        case 0: {
                                            // Entries 1-3 are only offered once hasItem(0) is
                                            // true. Until then they show popup 4. Entries 0, 2 and
                                            // 3 show a popup instead of opening the store when
                                            // their own hasItem is already true.
                                            if (MainGameScreen.store.hasItem(0)) {
                                                this.popupIndex = 0;
                                                break;
                                            }
                                            MainGameScreen.pendingAction = 0;
                                            MainGameScreen.store.open(MainGameScreen.pendingAction, this);
                                            break;
                                        }
                                        case 1: {
                                            if (MainGameScreen.store.hasItem(0)) {
                                                MainGameScreen.pendingAction = 1;
                                                MainGameScreen.store.open(MainGameScreen.pendingAction, this);
                                                break;
                                            }
                                            this.popupIndex = 4;
                                            break;
                                        }
                                        case 2: {
                                            if (MainGameScreen.store.hasItem(0)) {
                                                if (MainGameScreen.store.hasItem(4)) {
                                                    this.popupIndex = 2;
                                                    break;
                                                }
                                                MainGameScreen.pendingAction = 4;
                                                MainGameScreen.store.open(MainGameScreen.pendingAction, this);
                                                break;
                                            }
                                            this.popupIndex = 4;
                                            break;
                                        }
                                        case 3: {
                                            if (MainGameScreen.store.hasItem(0)) {
                                                if (MainGameScreen.store.hasItem(5)) {
                                                    this.popupIndex = 3;
                                                    break;
                                                }
                                                MainGameScreen.pendingAction = 5;
                                                MainGameScreen.store.open(MainGameScreen.pendingAction, this);
                                                break;
                                            }
                                            this.popupIndex = 4;
                                            break;
                                        }
                                    }
                                    break;
                                }
                                // Back returns to whichever scene opened the list.
                                case 11: {
                                    MainGameScreen.nextScene = this.prevScene;
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }
                case -15: {
                    if (this.pendingKey >= 0) {
                        switch (this.pendingKey) {
                            case 2: {
                                if (this.subMenuIndex < 0) {
                                    // Codes 2, 6, 8 and 4 read moveTable columns 0, 1, 2 and 3 of
                                    // the current stage. The first candidate stage not above the
                                    // role's tier becomes selected; otherwise the selection stays.
                                    final int target = firstDigitAtMost(SpriteTables.moveTable[this.selectedSlot][0], this.tiers[MainGameScreen.selectedRole]);
                                    if (target >= 0) {
                                        this.selectedSlot = (byte)target;
                                    }
                                    break;
                                }
                                if (this.subMenuIndex > 0) {
                                    --this.subMenuIndex;
                                }
                                break;
                            }
                            case 4: {
                                if (this.subMenuIndex < 0) {
                                    final int target = firstDigitAtMost(SpriteTables.moveTable[this.selectedSlot][3], this.tiers[MainGameScreen.selectedRole]);
                                    if (target >= 0) {
                                        this.selectedSlot = (byte)target;
                                    }
                                }
                                break;
                            }
                            // The first confirm opens the difficulty list at row 0. The second
                            // stores the row as BattleScene.difficulty and starts the chosen stage
                            // outside the tutorial.
                            case 5:
                            case 10: {
                                if (this.subMenuIndex < 0) {
                                    this.subMenuIndex = 0;
                                    break;
                                }
                                BattleScene.difficulty = this.subMenuIndex;
                                BattleScene.nextStageSpawn = -2;
                                BattleScene.spawnMode = -1;
                                this.enterBattle(-1);
                                break;
                            }
                            case 6: {
                                if (this.subMenuIndex < 0) {
                                    final int target = firstDigitAtMost(SpriteTables.moveTable[this.selectedSlot][1], this.tiers[MainGameScreen.selectedRole]);
                                    if (target >= 0) {
                                        this.selectedSlot = (byte)target;
                                    }
                                }
                                break;
                            }
                            case 8: {
                                if (this.subMenuIndex < 0) {
                                    final int target = firstDigitAtMost(SpriteTables.moveTable[this.selectedSlot][2], this.tiers[MainGameScreen.selectedRole]);
                                    if (target >= 0) {
                                        this.selectedSlot = (byte)target;
                                    }
                                    break;
                                }
                                if (this.subMenuIndex < GameTexts.difficultyLevels.length - 1) {
                                    ++this.subMenuIndex;
                                }
                                break;
                            }
                            // Back closes the difficulty list first, and from the map returns to
                            // the battle menu.
                            case 11: {
                                if (this.subMenuIndex < 0) {
                                    MainGameScreen.nextScene = -14;
                                    break;
                                }
                                this.subMenuIndex = -1;
                                break;
                            }
                        }
                    }
                    break;
                }
                case -14: {
                    if (this.pendingKey >= 0) {
                        switch (this.pendingKey) {
                            case 2: {
                                // Buttons move only while one of them is selected; during
                                // animations and text pages (cursor 4-9) these keys do nothing.
                                // nextCursor follows each move, so the slide-in restores the
                                // selection.
                                switch (this.menuCursor) {
                                    case 1:
                                    case 2: {
                                        --this.menuCursor;
                                        this.nextCursor = this.menuCursor;
                                        break;
                                    }
                                }
                                break;
                            }
                            case 5:
                            case 10: {
                                switch (this.menuCursor) {
                                    // The first button slides the buttons out (cursor 5) and loads
                                    // the story text for the role's tier. The panel then grows and
                                    // the text is paged with confirm.
                                    case 0: {
                                        this.menuCursor = 5;
                                        MainGameScreen.textPanel.setSize(217, 126);
                                        MainGameScreen.textPanel.setFont(MainGameScreen.font);
                                        MainGameScreen.textPanel.setText(GameTexts.stageStoryTexts[this.tiers[MainGameScreen.selectedRole]]);
                                        MainGameScreen.textPanel.setDefaultColor(2677654);
                                        MainGameScreen.scrollIndex = 0;
                                        break;
                                    }
                                    case 1: {
                                        MainGameScreen.nextScene = -12;
                                        break;
                                    }
                                    case 2: {
                                        // The third button starts a battle at difficulty 2 with
                                        // spawnMode 0, which makes enterBattle pick a random
                                        // stage.
                                        BattleScene.spawnMode = 0;
                                        BattleScene.difficulty = 2;
                                        this.enterBattle(-1);
                                        break;
                                    }
                                    // Confirm pages the story text; past the last page it opens
                                    // the stage map.
                                    case 7: {
                                        if (MainGameScreen.textPanel.getPageCount() - 1 > MainGameScreen.scrollIndex) {
                                            ++MainGameScreen.scrollIndex;
                                            break;
                                        }
                                        MainGameScreen.nextScene = -15;
                                        break;
                                    }
                                    // Confirm pages the victory text; past the last page the panel
                                    // closes and the buttons slide back in.
                                    case 9: {
                                        if (MainGameScreen.textPanel.getPageCount() - 1 > MainGameScreen.scrollIndex) {
                                            ++MainGameScreen.scrollIndex;
                                            break;
                                        }
                                        this.slideStep = 0;
                                        this.menuCursor = 4;
                                        break;
                                    }
                                }
                                break;
                            }
                            case 8: {
                                switch (this.menuCursor) {
                                    case 0:
                                    case 1: {
                                        ++this.menuCursor;
                                        this.nextCursor = this.menuCursor;
                                        break;
                                    }
                                }
                                break;
                            }
                            // Back leaves for the role screen from the buttons or the victory
                            // text; from the story text it restarts the slide-in instead.
                            case 11: {
                                switch (this.menuCursor) {
                                    case 0:
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 9: {
                                        MainGameScreen.nextScene = -13;
                                        break;
                                    }
                                    case 7: {
                                        this.menuCursor = 4;
                                        this.slideX = (short)(-ImageCache.images[this.slideId].getWidth());
                                        this.slideStep = 0;
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                    }
                    break;
                }
                case -13: {
                    if (this.pendingKey >= 0) {
                        switch (this.pendingKey) {
                            case 2:
                            case 8: {
                                // Codes 2 and 8 toggle between the two dialog rows, which exist
                                // only for an unlocked role.
                                if (MainGameScreen.unlocked[MainGameScreen.selectedRole]) {
                                    if (this.roleDialogMode == 1) {
                                        this.roleDialogMode = 2;
                                        break;
                                    }
                                    if (this.roleDialogMode == 2) {
                                        this.roleDialogMode = 1;
                                    }
                                }
                                break;
                            }
                            case 4: {
                                // Codes 4 and 6 step the role between 0 and 2 while the dialog is
                                // closed, and refresh the info text with that role's level.
                                if (this.roleDialogMode == 0 && MainGameScreen.selectedRole > 0) {
                                    --MainGameScreen.selectedRole;
                                    BattleScene.setInfoText(new StringBuffer(String.valueOf(GameTexts.characterDescriptions[MainGameScreen.selectedRole][0])).append(MainGameScreen.levels[MainGameScreen.selectedRole]).append(GameTexts.characterDescriptions[MainGameScreen.selectedRole][1]).toString(), 128);
                                }
                                break;
                            }
                            case 5:
                            case 10: {
                                switch (this.roleDialogMode) {
                                    case 0: {
                                        this.roleDialogMode = 1;
                                        break;
                                    }
                                    // For an unlocked role, row 1 continues to the battle menu
                                    // with the first button selected. For a locked role, the
                                    // single row restarts the role and starts its tutorial at
                                    // once.
                                    case 1: {
                                        if (MainGameScreen.unlocked[MainGameScreen.selectedRole]) {
                                            MainGameScreen.nextScene = -14;
                                            this.nextCursor = 0;
                                            break;
                                        }
                                        this.resetRole(true);
                                        this.enterBattle(7);
                                        break;
                                    }
                                    // Row 2 asks for confirmation before the same restart.
                                    case 2: {
                                        this.promptKind = 0;
                                        MainGameScreen.nextScene = -8;
                                        break;
                                    }
                                }
                                break;
                            }
                            case 6: {
                                if (this.roleDialogMode == 0 && MainGameScreen.selectedRole < 2) {
                                    ++MainGameScreen.selectedRole;
                                    BattleScene.setInfoText(new StringBuffer(String.valueOf(GameTexts.characterDescriptions[MainGameScreen.selectedRole][0])).append(MainGameScreen.levels[MainGameScreen.selectedRole]).append(GameTexts.characterDescriptions[MainGameScreen.selectedRole][1]).toString(), 128);
                                }
                                break;
                            }
                            // Back closes the dialog, or returns to the menu when the dialog is
                            // already closed.
                            case 11: {
                                switch (this.roleDialogMode) {
                                    case 0: {
                                        MainGameScreen.nextScene = -6;
                                        break;
                                    }
                                    case 1:
                                    case 2: {
                                        this.roleDialogMode = 0;
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                    }
                    break;
                }
                case -12: {
                    if (this.pendingKey >= 0) {
                        switch (this.pendingKey) {
                            case 2: {
                                // In state 0, codes 2 and 8 move between the three rows and
                                // refresh the info text. In states 1-3 they move between the
                                // action rows, with code 8 stepping only from 1 to 2.
                                if (this.detailState == 0) {
                                    if (this.statCursor > 0) {
                                        --this.statCursor;
                                        this.updateSkillDescription(this.statCursor);
                                    }
                                    break;
                                }
                                if (this.detailState > 1 && this.detailState <= 3) {
                                    --this.detailState;
                                }
                                break;
                            }
                            case 5:
                            case 10: {
                                switch (this.detailState) {
                                    case 0: {
                                        this.detailState = 1;
                                        break;
                                    }
                                    case 1: {
                                        // At level 9 the maximum-level message (state 5) appears
                                        // instead of the cost panel.
                                        this.detailState = (byte)((GameState.levelStats[MainGameScreen.selectedRole][this.statCursor] < 9) ? 4 : 5);
                                        break;
                                    }
                                    case 2: {
                                        this.detailState = 0;
                                        break;
                                    }
                                    // Example: with gold 500 and a cost of 300, gold drops to 200,
                                    // the level rises by one and state 6 shows; a save is queued
                                    // for the next battle menu entry. With a cost of 600, only
                                    // state 8 shows.
                                    case 4: {
                                        if (Balance.computeHp(GameState.levelStats[MainGameScreen.selectedRole][this.statCursor]) <= MainGameScreen.gold) {
                                            MainGameScreen.gold -= Balance.computeHp(GameState.levelStats[MainGameScreen.selectedRole][this.statCursor]);
                                            ++GameState.levelStats[MainGameScreen.selectedRole][this.statCursor];
                                            this.updateSkillDescription(this.statCursor);
                                            this.detailState = 6;
                                            this.dirtySave = true;
                                            break;
                                        }
                                        this.detailState = 8;
                                        break;
                                    }
                                    case 5:
                                    case 6:
                                    case 7: {
                                        this.detailState = 1;
                                        break;
                                    }
                                    case 8: {
                                        this.detailState = 1;
                                        break;
                                    }
                                }
                                break;
                            }
                            case 8: {
                                if (this.detailState == 0) {
                                    if (this.statCursor < 2) {
                                        ++this.statCursor;
                                        this.updateSkillDescription(this.statCursor);
                                    }
                                    break;
                                }
                                if (this.detailState < 2) {
                                    ++this.detailState;
                                }
                                break;
                            }
                            // From state 0, back leaves the screen: to battle during a game, after
                            // reapplying level stats to the player's node, or to the battle menu
                            // otherwise. The role icon strip is released here, because no
                            // transition case frees it.
                            case 11: {
                                if (this.detailState == 0) {
                                    MainGameScreen.nextScene = (MainGameScreen.inGame ? -7 : -14);
                                    if (MainGameScreen.inGame) {
                                        Balance.applyLevelStats(MainGameScreen.battle.builder.nodes[MainGameScreen.battle.builder.startIndex]);
                                    }
                                    ImageCache.releaseImage(MainGameScreen.roleBgId);
                                    MainGameScreen.roleBgId = -1;
                                    ImageCache.compact();
                                    break;
                                }
                                // States 4-7 return to the action rows, and the other states
                                // return to the row list.
                                if (this.detailState != 4 && this.detailState != 5 && this.detailState != 6 && this.detailState != 7) {
                                    this.detailState = 0;
                                    break;
                                }
                                this.detailState = 1;
                                break;
                            }
                        }
                    }
                    break;
                }
                case -8: {
                    if (this.pendingKey >= 0) {
                        switch (this.pendingKey) {
                            case 5:
                            case 10: {
                                switch (this.promptKind) {
                                    // Kind 0 wipes the role's progress, gold included, and starts
                                    // its tutorial.
                                    case 0: {
                                        this.resetRole(true);
                                        this.enterBattle(7);
                                        break;
                                    }
                                    case 1: {
                                        this.running = false;
                                        this.midlet.exitApp();
                                        break;
                                    }
                                    case 2:
                                    case 4: {
                                        // Inside the tutorial the battle is dropped without
                                        // saving.
                                        if (MainGameScreen.storyStep >= 0) {
                                            MainGameScreen.battle.release();
                                            this.menuSelect = 0;
                                            MainGameScreen.inGame = false;
                                            MainGameScreen.nextScene = -6;
                                            break;
                                        }
                                        // Outside the tutorial, progress is saved with the same
                                        // steps as initShop before the battle is released.
                                        MainGameScreen.recordStore.saveRecord(2, this.buildSaveBytes());
                                        MainGameScreen.unlocked[MainGameScreen.selectedRole] = true;
                                        MainGameScreen.saveData[2] = 0;
                                        int bit = 1;
                                        for (int i = 0; i < MainGameScreen.unlocked.length; ++i, bit <<= 1) {
                                            if (MainGameScreen.unlocked[i]) {
                                                MainGameScreen.saveData[2] += bit;
                                            }
                                        }
                                        MainGameScreen.recordStore.saveRecord(1, MainGameScreen.saveData);
                                        this.dirtySave = false;
                                        this.addMessage("\u4fdd\u5b58\u6210\u529f");
                                        MainGameScreen.battle.release();
                                        this.menuSelect = 0;
                                        MainGameScreen.inGame = false;
                                        // Kind 2 goes to the title menu and kind 4 to the battle
                                        // menu. Both set inGame to false, so the menus rebuild for
                                        // play outside battle.
                                        MainGameScreen.nextScene = ((this.promptKind == 2) ? -6 : -14);
                                        break;
                                    }
                                }
                                break;
                            }
                            case 11: {
                                switch (this.promptKind) {
                                    case 0: {
                                        MainGameScreen.nextScene = -13;
                                        break;
                                    }
                                    case 1:
                                    case 2:
                                    case 4: {
                                        MainGameScreen.nextScene = -6;
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                    }
                    break;
                }
                case -7: {
                    if (this.pendingKey >= 0) {
                        final int key = this.pendingKey;
                        // The pressed key goes to handleKey first, then each release queued this
                        // frame goes to releaseKey, in order.
                        MainGameScreen.battle.handleKey(key);
                    }
                    while (this.queueReadPos < this.queuedKeyCount) {
                        final int key = this.keyQueue[this.queueReadPos++];
                        MainGameScreen.battle.releaseKey(key);
                    }
                    break;
                }
                case -6: {
                    if (this.pendingKey >= 0) {
                        switch (this.pendingKey) {
                            // In a game, codes 2 and 8 move through the pause list; on the title
                            // menu, codes 4 and 6 do, and also set a cooldown. Both directions
                            // wrap: in a game, code 2 on entry 0 selects the last entry.
                            case 2: {
                                if (MainGameScreen.inGame) {
                                    --this.menuSelect;
                                    if (this.menuSelect < 0) {
                                        this.menuSelect = (byte)(MainGameScreen.menuItemCount - 1);
                                    }
                                }
                                break;
                            }
                            case 4: {
                                if (!MainGameScreen.inGame) {
                                    --this.menuSelect;
                                    if (this.menuSelect < 0) {
                                        this.menuSelect = (byte)(MainGameScreen.menuItemCount - 1);
                                    }
                                    this.cooldowns[0] = 5;
                                }
                                break;
                            }
                            case 5:
                            case 10: {
                                // Pause actions: code 0 resumes, 2 opens the volume screen and 3
                                // the help text, and 4 and 5 ask for confirmation with prompt
                                // kinds 2 and 4. Code 1 opens the purchase list.
                                if (MainGameScreen.inGame) {
                                    switch (MainGameScreen.menuItems[this.menuSelect]) {
                                        case 0: {
                                            MainGameScreen.nextScene = -7;
                                            break;
                                        }
                                        case 1: {
                                            MainGameScreen.nextScene = -31;
                                            break;
                                        }
                                        case 2: {
                                            MainGameScreen.nextScene = 2;
                                            break;
                                        }
                                        case 3: {
                                            MainGameScreen.nextScene = 1;
                                            break;
                                        }
                                        case 4: {
                                            this.promptKind = 2;
                                            MainGameScreen.nextScene = -8;
                                            break;
                                        }
                                        case 5: {
                                            this.promptKind = 4;
                                            MainGameScreen.nextScene = -8;
                                            break;
                                        }
                                    }
                                    break;
                                }
                                // Title actions: code 0 opens the role screen, 2 the ranking
                                // board, 3 the volume screen, 4 the help text and 5 the about
                                // text. Code 6 asks to confirm exiting, 7 shows the store
                                // description, and 8 and 9 stay on the menu.
                                switch (MainGameScreen.menuItems[this.menuSelect]) {
                                    case 0: {
                                        MainGameScreen.nextScene = -13;
                                        break;
                                    }
                                    case 2: {
                                        MainGameScreen.store.openRankingBoard();
                                        MainGameScreen.nextScene = -6;
                                        break;
                                    }
                                    case 3: {
                                        MainGameScreen.nextScene = 2;
                                        break;
                                    }
                                    case 4: {
                                        MainGameScreen.nextScene = 1;
                                        break;
                                    }
                                    case 5: {
                                        MainGameScreen.nextScene = 4;
                                        break;
                                    }
                                    case 6: {
                                        this.promptKind = 1;
                                        MainGameScreen.nextScene = -8;
                                        break;
                                    }
                                    case 7: {
                                        MainGameScreen.store.showDescription();
                                        MainGameScreen.nextScene = -6;
                                        break;
                                    }
                                    case 8: {
                                        MainGameScreen.nextScene = -6;
                                        break;
                                    }
                                    case 9: {
                                        MainGameScreen.nextScene = -6;
                                        break;
                                    }
                                }
                                break;
                            }
                            case 6: {
                                if (!MainGameScreen.inGame) {
                                    ++this.menuSelect;
                                    if (this.menuSelect > MainGameScreen.menuItemCount - 1) {
                                        this.menuSelect = 0;
                                    }
                                    this.cooldowns[1] = 5;
                                }
                                break;
                            }
                            case 8: {
                                if (MainGameScreen.inGame) {
                                    ++this.menuSelect;
                                    if (this.menuSelect > MainGameScreen.menuItemCount - 1) {
                                        this.menuSelect = 0;
                                    }
                                }
                                break;
                            }
                            case 11: {
                                if (MainGameScreen.inGame) {
                                    MainGameScreen.nextScene = -7;
                                }
                                break;
                            }
                        }
                    }
                    break;
                }
                case -5: {
                    if (this.pendingKey >= 0) {
                        // Any key on the title screen goes on to the menu.
                        MainGameScreen.nextScene = -6;
                    }
                    break;
                }
                case -3: {
                    if (this.pendingKey >= 0) {
                        final int key = this.pendingKey;
                        // Keys count only once the fade has finished. Confirm keys turn sound on
                        // and back turns it off, and both then go to loading.
                        if (MainGameScreen.timer == 0) {
                            switch (key) {
                                case 5:
                                case 10: {
                                    MainGameScreen.soundOn = true;
                                    MainGameScreen.nextScene = -4;
                                    break;
                                }
                                case 11: {
                                    MainGameScreen.soundOn = false;
                                    MainGameScreen.nextScene = -4;
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }
                case -2: {
                    if (this.pendingKey >= 0 && MainGameScreen.timer == 0) {
                        MainGameScreen.nextScene = -3;
                    }
                    break;
                }
                case 1:
                case 4: {
                    if (this.pendingKey >= 0) {
                        switch (this.pendingKey) {
                            case 4: {
                                // Codes 4 and 6 page backwards and forwards with wraparound when
                                // there is more than one page; from page 0 of three, code 4 goes
                                // to page 2.
                                if (MainGameScreen.textPanel.getPageCount() > 1 && --MainGameScreen.scrollIndex < 0) {
                                    MainGameScreen.scrollIndex = MainGameScreen.textPanel.getPageCount() - 1;
                                }
                                break;
                            }
                            case 6: {
                                if (MainGameScreen.textPanel.getPageCount() > 1 && ++MainGameScreen.scrollIndex > MainGameScreen.textPanel.getPageCount() - 1) {
                                    MainGameScreen.scrollIndex = 0;
                                }
                                break;
                            }
                            case 11: {
                                MainGameScreen.nextScene = -6;
                                break;
                            }
                        }
                    }
                    break;
                }
                case 2: {
                    if (this.pendingKey >= 0) {
                        switch (this.pendingKey) {
                            case 4: {
                                // Code 4 lowers and code 6 raises the volume by 2 within 0-10,
                                // applied at once; for example, 6 rises to 8, then 10, and then
                                // stays at 10.
                                MainGameScreen.volume -= 2;
                                if (MainGameScreen.volume <= 0) {
                                    MainGameScreen.volume = 0;
                                }
                                MainGameScreen.musicPlayer.setVolume(MainGameScreen.volume);
                                break;
                            }
                            case 6: {
                                MainGameScreen.volume += 2;
                                if (MainGameScreen.volume >= 10) {
                                    MainGameScreen.volume = 10;
                                }
                                MainGameScreen.musicPlayer.setVolume(MainGameScreen.volume);
                                break;
                            }
                            // Code 10 saves the volume to record 1. A volume of 0 also turns sound
                            // off and stops playback.
                            case 10: {
                                if (MainGameScreen.volume > 0) {
                                    MainGameScreen.soundOn = true;
                                }
                                else {
                                    MainGameScreen.soundOn = false;
                                    if (MainGameScreen.musicState == 1) {
                                        MainGameScreen.musicState = 2;
                                        MainGameScreen.musicPlayer.stopPlayback();
                                    }
                                }
                                MainGameScreen.saveData[0] = MainGameScreen.volume;
                                MainGameScreen.recordStore.saveRecord(1, MainGameScreen.saveData);
                                MainGameScreen.nextScene = -6;
                                break;
                            }
                        }
                    }
                    break;
                }
            }
            // This frame's key input is consumed here, whether or not the scene used it.
            this.queuedKeyCount = 0;
            this.pendingKey = -1;
            // Leaving a scene releases the images that scene retained and compacts the cache;
            // leaving -3 loads the settings instead.
            if (MainGameScreen.nextScene != MainGameScreen.sceneState) {
                switch (MainGameScreen.sceneState) {
                    case -15: {
                        ImageCache.releaseImage(this.stageBgId);
                        this.stageBgId = -1;
                        ImageCache.releaseImage(this.stageLightId);
                        this.stageLightId = -1;
                        ImageCache.releaseImage(this.stageFrameId);
                        this.stageFrameId = -1;
                        ImageCache.releaseImage(this.trainIconId);
                        this.trainIconId = -1;
                        ImageCache.compact();
                        break;
                    }
                    case -14: {
                        ImageCache.releaseImage(this.backdropId);
                        this.backdropId = -1;
                        ImageCache.releaseImage(this.slideId);
                        this.slideId = -1;
                        ImageCache.releaseImage(this.highlightId);
                        this.highlightId = -1;
                        ImageCache.releaseImage(this.shopId);
                        this.shopId = -1;
                        ImageCache.compact();
                        break;
                    }
                    case -13: {
                        ImageCache.releaseImage(this.roleFrameId);
                        this.roleFrameId = -1;
                        ImageCache.releaseImage(this.roleSelectId);
                        this.roleSelectId = -1;
                        ImageCache.compact();
                        break;
                    }
                    case -5: {
                        ImageCache.releaseImage(MainGameScreen.titleBg2Id);
                        MainGameScreen.titleBg2Id = -1;
                        ImageCache.compact();
                        break;
                    }
                    case -3: {
                        loadSettings();
                        break;
                    }
                    case -2: {
                        ImageCache.releaseImage(MainGameScreen.titleBgId);
                        MainGameScreen.titleBgId = -1;
                        ImageCache.compact();
                        break;
                    }
                }
            }
            // While in a game, battle.enterScene runs on every frame in which nextScene is -7,
            // both when resuming from a menu and during the battle itself.
            if (MainGameScreen.nextScene == -7 && MainGameScreen.inGame) {
                MainGameScreen.battle.enterScene();
            }
            // Entering a scene resets its cursors and retains and loads its images. prevScene
            // records the scene being left.
            if (MainGameScreen.nextScene != MainGameScreen.sceneState) {
                if (MainGameScreen.sceneState == -7) {
                    BattleScene.attackHeld = false;
                }
                switch (MainGameScreen.nextScene) {
                    case -32: {
                        this.mainCursor = 0;
                        break;
                    }
                    case -31: {
                        this.popupIndex = -1;
                        break;
                    }
                    case -15: {
                        this.subMenuIndex = -1;
                        // The stage map opens on the role's tier, clamped to stage 6.
                        this.selectedSlot = this.tiers[MainGameScreen.selectedRole];
                        if (this.selectedSlot > 6) {
                            this.selectedSlot = 6;
                        }
                        this.stageBgId = ImageCache.retainImage("xuanguan1");
                        this.stageLightId = ImageCache.retainImage("xuanguan2");
                        this.stageFrameId = ImageCache.retainImage("xuanguan3");
                        this.trainIconId = ImageCache.retainImage("xunlian5");
                        MainGameScreen.imageLoader.reloadAll();
                        break;
                    }
                    case -14: {
                        this.initShop();
                        break;
                    }
                    case -13: {
                        // When a save exists, entering the role screen reloads record 2, replacing
                        // the in-memory progress with the saved values.
                        final byte[] record = MainGameScreen.recordStore.loadRecord(2);
                        if (record != null) {
                            SlotTable.init();
                            this.loadSaveBytes(record);
                        }
                        this.roleDialogMode = 0;
                        this.roleFrameId = ImageCache.retainImage("xuanren1");
                        this.roleSelectId = ImageCache.retainImage("xuanren2");
                        MainGameScreen.imageLoader.reloadAll();
                        BattleScene.setInfoText(new StringBuffer(String.valueOf(GameTexts.characterDescriptions[MainGameScreen.selectedRole][0])).append(MainGameScreen.levels[MainGameScreen.selectedRole]).append(GameTexts.characterDescriptions[MainGameScreen.selectedRole][1]).toString(), 128);
                        break;
                    }
                    case -12: {
                        this.statCursor = 0;
                        MainGameScreen.roleBgId = ImageCache.retainImage(new StringBuffer("IU28_").append(MainGameScreen.selectedRole).toString());
                        MainGameScreen.imageLoader.reloadAll();
                        this.updateSkillDescription(this.statCursor);
                        break;
                    }
                    case -9: {
                        MainGameScreen.timer = 20;
                        break;
                    }
                    case -8: {
                        MainGameScreen.textPanel.setSize(270, 140);
                        MainGameScreen.textPanel.setText(GameTexts.confirmPrompts[this.promptKind]);
                        MainGameScreen.textPanel.setDefaultColor(2677654);
                        break;
                    }
                    case -7: {
                        // A new battle is built only while no game is running. The title images
                        // are released and any old battle is freed, then the new battle is reset
                        // and entered before inGame becomes true.
                        if (!MainGameScreen.inGame) {
                            SpriteTables.spriteCount = 60;
                            ImageCache.releaseImage(MainGameScreen.titleBgId);
                            MainGameScreen.titleBgId = -1;
                            ImageCache.releaseImage(MainGameScreen.jlBgId);
                            MainGameScreen.jlBgId = -1;
                            ImageCache.compact();
                            if (MainGameScreen.battle != null) {
                                MainGameScreen.battle.release();
                                MainGameScreen.battle = null;
                            }
                            (MainGameScreen.battle = new BattleScene(this)).reset();
                            MainGameScreen.battle.enterScene();
                            MainGameScreen.inGame = true;
                        }
                        break;
                    }
                    case -6: {
                        if (MainGameScreen.inGame) {
                            this.menuSelect = 0;
                            // The pause list: resume, volume, help, return to battle menu and quit
                            // to title. The battle-menu entry is left out while
                            // BattleScene.nextStageId is 7.
                            MainGameScreen.menuItems = new byte[GameTexts.pauseMenuItems.length];
                            MainGameScreen.menuItemCount = 0;
                            MainGameScreen.menuItems[MainGameScreen.menuItemCount++] = 0;
                            MainGameScreen.menuItems[MainGameScreen.menuItemCount++] = 2;
                            MainGameScreen.menuItems[MainGameScreen.menuItemCount++] = 3;
                            if (BattleScene.nextStageId != 7) {
                                MainGameScreen.menuItems[MainGameScreen.menuItemCount++] = 5;
                            }
                            MainGameScreen.menuItems[MainGameScreen.menuItemCount++] = 4;
                            break;
                        }
                        // Entering the title menu reloads track 0 and rebuilds the list. The store
                        // entry is added only when the store is configured, and the exit entry
                        // comes last.
                        if (MainGameScreen.musicPlayer.loadTrack(0)) {
                            MainGameScreen.musicState = 2;
                        }
                        // title_bg may still be held from loading, and jl_kjcd from an earlier
                        // visit, so each is retained again only if it was released.
                        if (MainGameScreen.titleBgId == -1) {
                            MainGameScreen.titleBgId = ImageCache.retainImage("title_bg");
                        }
                        if (MainGameScreen.jlBgId == -1) {
                            MainGameScreen.jlBgId = ImageCache.retainImage("jl_kjcd");
                        }
                        MainGameScreen.imageLoader.reloadAll();
                        MainGameScreen.menuItems = new byte[GameTexts.mainMenuItems.length];
                        MainGameScreen.menuItemCount = 0;
                        MainGameScreen.menuItems[MainGameScreen.menuItemCount++] = 0;
                        MainGameScreen.menuItems[MainGameScreen.menuItemCount++] = 2;
                        MainGameScreen.menuItems[MainGameScreen.menuItemCount++] = 3;
                        MainGameScreen.menuItems[MainGameScreen.menuItemCount++] = 4;
                        MainGameScreen.menuItems[MainGameScreen.menuItemCount++] = 5;
                        if (MainGameScreen.store.isConfigured()) {
                            MainGameScreen.menuItems[MainGameScreen.menuItemCount++] = 7;
                        }
                        MainGameScreen.menuItems[MainGameScreen.menuItemCount++] = 6;
                        break;
                    }
                    case -5: {
                        MainGameScreen.timer = 0;
                        break;
                    }
                    case -4: {
                        // Loading retains the shared UI images; the bar counts loadListSize + 13
                        // steps while each update loads one cache entry.
                        this.loadTotal = ImageCache.loadListSize + 13;
                        this.loadStep = 0;
                        MainGameScreen.uiBgId = ImageCache.retainImage("ui99");
                        MainGameScreen.portraitFrameId = ImageCache.retainImage("UI102");
                        MainGameScreen.titleBgId = ImageCache.retainImage("title_bg");
                        MainGameScreen.titleBg2Id = ImageCache.retainImage("title_bg2");
                        MainGameScreen.panelId = ImageCache.retainImage("IU22");
                        MainGameScreen.barId = ImageCache.retainImage("IU25");
                        MainGameScreen.buttonBarId = ImageCache.retainImage("IU17");
                        MainGameScreen.skillBgId = ImageCache.retainImage("IU18");
                        MainGameScreen.arrowId = ImageCache.retainImage("IU20");
                        MainGameScreen.pointerId = ImageCache.retainImage("IU23");
                        ImageCache.retainImage("IU24");
                        MainGameScreen.numberFontId = ImageCache.retainImage("Number07");
                        break;
                    }
                    case -3: {
                        MainGameScreen.timer = 0;
                        MainGameScreen.soundOn = true;
                        break;
                    }
                    case -2: {
                        MainGameScreen.timer = 0;
                        // No logo is held yet, so the first update retains logo1 without releasing
                        // anything.
                        MainGameScreen.titleBgId = -1;
                        break;
                    }
                    case 1: {
                        MainGameScreen.textPanel.setSize(270, 140);
                        MainGameScreen.textPanel.setText("\u539f\u672c\u4e2a\u6027\u622a\u7136\u4e0d\u540c\u7684\u4e09\u4f4d\u9752\u5e74\u6210\u4e3a\u4e86\u65b0\u4e00\u4ee3\u7684\u94e0\u7532\u52c7\u58eb\uff0c\u6700\u7ec8\u5211\u5929\u5c0f\u961f\u80fd\u5426\u5c06\u8def\u6cd5\u4e0e\u4ed6\u7684\u5e7d\u51a5\u90e8\u961f\u51fb\u9000\uff0c\u5730\u7403\u7684\u5b58\u4ea1\u4fbf\u6258\u4ed8\u4e8e\u8fd9\u4e09\u4f4d\u70ed\u8840\u9752\u5e74\u8eab\u4e0a\uff01\u3002%n%%n%\u53f3\u8f6f\u952e\u8fdb\u5165\u4e3b\u83dc\u5355%n%\u5de6\u8f6f\u952e\u8fdb\u5165\u4eba\u7269\u72b6\u6001%n%2,4,6,8\u952e\u63a7\u5236\u89d2\u8272\u79fb\u52a8\u65b9\u5411%n%1\u952e\uff1a\u666e\u901a\u6280\u80fd%n%7\u952e\uff1a\u53ec\u5524\u7ec8\u6781\u94e0\u7532");
                        MainGameScreen.textPanel.setDefaultColor(16777215);
                        MainGameScreen.scrollIndex = 0;
                        break;
                    }
                    case 2: {
                        this.subState = 0;
                        break;
                    }
                    case 4: {
                        MainGameScreen.textPanel.setSize(270, 140);
                        MainGameScreen.textPanel.setText("\u94e0\u7532\u52c7\u58eb2\u5211\u5929%n%\u7248\u672c\u53f7 1.0 %n%\u5185\u5bb9\u63d0\u4f9b:%n%\u793a\u4f8b\u5de5\u4f5c\u5ba4%n%www.studio.example %n%\u5ba2\u670d\u90ae\u7bb1\uff1a%n%support@studio.example%n%\u5ba2\u670d\u7535\u8bdd\uff1a%n%000-00000000%n%");
                        MainGameScreen.textPanel.setDefaultColor(16777215);
                        MainGameScreen.scrollIndex = 0;
                        break;
                    }
                }
                // prevScene is only updated when a transition completes.
                this.prevScene = MainGameScreen.sceneState;
                MainGameScreen.sceneState = MainGameScreen.nextScene;
            }
            // 252000 is a multiple of every blink period used here (2, 6, 8, 10 and 12), so the
            // wrap keeps the patterns aligned and only repeats phase 0 for one frame.
            if (MainGameScreen.frameCounter < 252000) {
                ++MainGameScreen.frameCounter;
            }
            else {
                MainGameScreen.frameCounter = 0;
            }
            switch (MainGameScreen.sceneState) {
                case -32: {
                    switchMusic((byte)1);
                    break;
                }
                case -31: {
                    switchMusic((byte)1);
                    break;
                }
                case -15: {
                    switchMusic((byte)1);
                    break;
                }
                case -14: {
                    switchMusic((byte)1);
                    // Per-frame battle menu animation: slide in by 16 pixels up to x 16, slide out
                    // by 16 until fully hidden, or grow the panel by one step up to 6. With a
                    // 100-pixel button, slideX goes -100, -84 and so on to -4 and 12, then clamps
                    // to 16 on the eighth frame.
                    switch (this.menuCursor) {
                        case 4: {
                            if (this.slideX < 16) {
                                this.slideX += 16;
                                if (this.slideX >= 16) {
                                    this.slideX = 16;
                                    this.menuCursor = this.nextCursor;
                                }
                            }
                            break;
                        }
                        case 5: {
                            if (this.slideX > -ImageCache.images[this.slideId].getWidth()) {
                                this.slideX -= 16;
                                if (this.slideX <= -ImageCache.images[this.slideId].getWidth()) {
                                    this.slideX = (short)(-ImageCache.images[this.slideId].getWidth());
                                    this.menuCursor = 6;
                                }
                            }
                            break;
                        }
                        case 6:
                        case 8: {
                            // When the panel is fully grown, cursor 6 (story) becomes 7 and cursor
                            // 8 (victory) becomes 9.
                            if (this.slideStep < 6) {
                                ++this.slideStep;
                                if (this.slideStep == 6) {
                                    if (this.menuCursor == 6) {
                                        this.menuCursor = 7;
                                    }
                                    else {
                                        this.menuCursor = 9;
                                    }
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
                case -13: {
                    switchMusic((byte)1);
                    break;
                }
                case -12: {
                    switchMusic((byte)1);
                    break;
                }
                case -9: {
                    // Counts 20 frames, then frees the battle and every cached image and exits the
                    // application, which also stops the loop.
                    if (MainGameScreen.timer > 0 && --MainGameScreen.timer == 0) {
                        if (MainGameScreen.battle != null) {
                            MainGameScreen.battle.release();
                        }
                        MainGameScreen.battle = null;
                        ImageCache.reset();
                        this.midlet.exitApp();
                    }
                    break;
                }
                case -8: {
                    switchMusic((byte)1);
                    break;
                }
                case -7: {
                    MainGameScreen.battle.update();
                    break;
                }
                case -6: {
                    this.updateMainMenu();
                    break;
                }
                case -5: {
                    switchMusic((byte)1);
                    break;
                }
                case -4: {
                    // Loads one cache entry per frame, then builds the battle scene and moves on
                    // to the title.
                    if (this.loadStep <= ImageCache.loadListSize) {
                        MainGameScreen.imageLoader.reloadAt(this.loadStep);
                        ++this.loadStep;
                        break;
                    }
                    MainGameScreen.battle = new BattleScene(this);
                    MainGameScreen.nextScene = -5;
                    break;
                }
                case -3: {
                    if (MainGameScreen.timer > 0) {
                        --MainGameScreen.timer;
                    }
                    break;
                }
                case -2: {
                    // Every 30 frames the previous logo is released and the next one loaded: timer
                    // 0 loads logo1, timer 30 loads logo2, and so on. The first logo that fails to
                    // load ends the sequence at the sound prompt.
                    if (MainGameScreen.timer % 30 == 0) {
                        if (MainGameScreen.titleBgId >= 0) {
                            ImageCache.releaseImage(MainGameScreen.titleBgId);
                            MainGameScreen.titleBgId = -1;
                            ImageCache.compact();
                        }
                        MainGameScreen.titleBgId = ImageCache.retainImage(new StringBuffer("logo").append(MainGameScreen.timer / 30 + 1).toString());
                        MainGameScreen.imageLoader.loadImage(MainGameScreen.titleBgId);
                        if (ImageCache.images[MainGameScreen.titleBgId] == null) {
                            MainGameScreen.nextScene = -3;
                        }
                    }
                    ++MainGameScreen.timer;
                    break;
                }
                case 1: {
                    switchMusic((byte)1);
                    break;
                }
                case 2: {
                    switchMusic((byte)1);
                    break;
                }
                case 4: {
                    switchMusic((byte)1);
                    break;
                }
            }
            tileCanvas.setClip(0, 0, 320, 240);
            tileCanvas.setFont(MainGameScreen.textFont);
            switch (MainGameScreen.sceneState) {
                case -32: {
                    this.drawRevive(tileCanvas);
                    break;
                }
                case -31: {
                    this.drawShop(tileCanvas);
                    break;
                }
                case -15: {
                    this.drawStageSelect(tileCanvas);
                    break;
                }
                case -14: {
                    this.drawBattleMenu(tileCanvas);
                    break;
                }
                case -13: {
                    this.drawRoleSelect(tileCanvas);
                    break;
                }
                case -12: {
                    this.drawUpgrade(tileCanvas);
                    break;
                }
                case -8: {
                    drawBackground(tileCanvas);
                    MainGameScreen.textPanel.drawLines(tileCanvas, 25, 57, 17, 0, true);
                    drawSoftKey(tileCanvas, (byte)1);
                    drawSoftKey(tileCanvas, (byte)2);
                    break;
                }
                case -7: {
                    MainGameScreen.battle.draw(tileCanvas);
                    break;
                }
                case -6: {
                    this.drawMenu(tileCanvas);
                    break;
                }
                case -5: {
                    tileCanvas.drawImage(ImageCache.images[MainGameScreen.titleBgId], 0, 0, 20);
                    tileCanvas.drawImage(ImageCache.images[MainGameScreen.titleBg2Id], 160, 236, 33);
                    // The prompt blinks four frames on and four frames off.
                    if (MainGameScreen.timer == 0 && MainGameScreen.frameCounter % 8 / 4 == 0) {
                        ScreenUtils.drawOutlinedText(tileCanvas, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 160, 232, 33, 16711680, 16777215);
                    }
                    break;
                }
                case -4: {
                    tileCanvas.setClip(0, 0, 320, 240);
                    tileCanvas.setColor(0);
                    tileCanvas.fillRect(0, 0, 320, 240);
                    tileCanvas.setFont(MainGameScreen.textFont);
                    ScreenUtils.drawLoading(tileCanvas, 16777215, 16777215, this.loadStep, this.loadTotal);
                    break;
                }
                case -3: {
                    tileCanvas.setFont(MainGameScreen.textFont);
                    // A fade is drawn while timer is above 0; otherwise the sound question is
                    // drawn with both soft keys.
                    if (MainGameScreen.timer > 0) {
                        ScreenUtils.drawFade(tileCanvas, 0, MainGameScreen.timer);
                        break;
                    }
                    tileCanvas.setColor(0);
                    tileCanvas.fillRect(0, 0, 320, 240);
                    tileCanvas.setColor(16777215);
                    tileCanvas.drawString("\u662f\u5426\u6253\u5f00\u58f0\u97f3\uff1f", 160, 112, 33);
                    drawSoftKey(tileCanvas, (byte)1);
                    drawSoftKey(tileCanvas, (byte)2);
                    break;
                }
                case -2: {
                    if (ImageCache.images[MainGameScreen.titleBgId] != null) {
                        tileCanvas.setColor(16777215);
                        tileCanvas.fillRect(0, 0, 320, 240);
                        // Centres the logo: a 200 by 100 logo is drawn at (60, 70).
                        tileCanvas.drawImage(ImageCache.images[MainGameScreen.titleBgId], 320 - ImageCache.images[MainGameScreen.titleBgId].getWidth() >> 1, 240 - ImageCache.images[MainGameScreen.titleBgId].getHeight() >> 1, 20);
                    }
                    break;
                }
                case 1: {
                    drawBackground(tileCanvas);
                    drawTitle(tileCanvas, GameTexts.mainMenuItems[4], false);
                    tileCanvas.setClip(0, 0, 320, 240);
                    MainGameScreen.textPanel.drawLines(tileCanvas, 25, 56, 17, MainGameScreen.scrollIndex, true);
                    if (MainGameScreen.textPanel.getPageCount() > 1) {
                        ScreenUtils.drawDigits(tileCanvas, MainGameScreen.numberFontId, MainGameScreen.scrollIndex + 1, 150, 229, ImageCache.images[MainGameScreen.numberFontId].getWidth() / 12, 0, 0, 20);
                        tileCanvas.setClip(156, 229, 7, 10);
                        // Between the page numbers, the number strip is drawn at x 79 under a 7 by
                        // 10 clip at x 156, exposing the strip's columns from 77 onward.
                        tileCanvas.drawImage(ImageCache.images[MainGameScreen.numberFontId], 79, 229, 20);
                        ScreenUtils.drawDigits(tileCanvas, MainGameScreen.numberFontId, MainGameScreen.textPanel.getPageCount(), 164, 229, ImageCache.images[MainGameScreen.numberFontId].getWidth() / 12, 0, 0, 20);
                        tileCanvas.setClip(0, 0, 320, 240);
                        // The two page arrows shift by 0-2 pixels with frameCounter % 6 / 2,
                        // giving a three-step bounce.
                        ScreenUtils.drawBox(tileCanvas, MainGameScreen.frameCounter % 6 / 2 + 190, 233, MainGameScreen.frameCounter % 6 / 2 + 183, 229, 8, 2873494, 2128488);
                        ScreenUtils.drawBox(tileCanvas, 130 - MainGameScreen.frameCounter % 6 / 2, 233, 137 - MainGameScreen.frameCounter % 6 / 2, 229, 8, 2873494, 2128488);
                    }
                    drawSoftKey(tileCanvas, (byte)2);
                    break;
                }
                case 2: {
                    drawBackground(tileCanvas);
                    drawTitle(tileCanvas, GameTexts.mainMenuItems[3], false);
                    tileCanvas.setClip(0, 0, 320, 240);
                    tileCanvas.setColor(16777215);
                    tileCanvas.drawString("\u97f3\u91cf", 85, 110 - MainGameScreen.font.getHeight() / 2, 17);
                    // The volume is displayed multiplied by 10, so 6 shows as 60.
                    tileCanvas.drawString(new StringBuffer().append(MainGameScreen.volume * 10).toString(), 220, 110 - MainGameScreen.font.getHeight() / 2, 17);
                    ScreenUtils.drawBox(tileCanvas, 187 - MainGameScreen.frameCounter % 6 / 2, 110, 195 - MainGameScreen.frameCounter % 6 / 2, 103, 14, 5645056, 16777215);
                    ScreenUtils.drawBox(tileCanvas, MainGameScreen.frameCounter % 6 / 2 + 253, 110, MainGameScreen.frameCounter % 6 / 2 + 245, 103, 14, 5645056, 16777215);
                    tileCanvas.drawRoundRect(40, 110 - MainGameScreen.font.getHeight() / 2 - 5, 240, MainGameScreen.font.getHeight() + 10, 20, 20);
                    drawSoftKey(tileCanvas, (byte)1);
                    break;
                }
                case 4: {
                    drawBackground(tileCanvas);
                    drawTitle(tileCanvas, GameTexts.mainMenuItems[5], false);
                    tileCanvas.setClip(0, 0, 320, 240);
                    MainGameScreen.textPanel.drawLines(tileCanvas, 25, 56, 17, MainGameScreen.scrollIndex, true);
                    if (MainGameScreen.textPanel.getPageCount() > 1) {
                        ScreenUtils.drawDigits(tileCanvas, MainGameScreen.numberFontId, MainGameScreen.scrollIndex + 1, 150, 229, ImageCache.images[MainGameScreen.numberFontId].getWidth() / 12, 0, 0, 20);
                        tileCanvas.setClip(156, 229, 7, 10);
                        tileCanvas.drawImage(ImageCache.images[MainGameScreen.numberFontId], 79, 229, 20);
                        ScreenUtils.drawDigits(tileCanvas, MainGameScreen.numberFontId, MainGameScreen.textPanel.getPageCount(), 164, 229, ImageCache.images[MainGameScreen.numberFontId].getWidth() / 12, 0, 0, 20);
                        tileCanvas.setClip(0, 0, 320, 240);
                        ScreenUtils.drawBox(tileCanvas, MainGameScreen.frameCounter % 6 / 2 + 190, 233, MainGameScreen.frameCounter % 6 / 2 + 183, 229, 8, 2873494, 2128488);
                        ScreenUtils.drawBox(tileCanvas, 130 - MainGameScreen.frameCounter % 6 / 2, 233, 137 - MainGameScreen.frameCounter % 6 / 2, 229, 8, 2873494, 2128488);
                    }
                    drawSoftKey(tileCanvas, (byte)2);
                    break;
                }
            }
            // Messages are drawn after the scene, over it.
            this.drawMessages(tileCanvas);
            // Tutorial hints are drawn from here only at steps 16 and 19.
            if (MainGameScreen.storyStep == 16 || MainGameScreen.storyStep == 19) {
                this.drawTutorialHint(tileCanvas);
            }
        }
        catch (IOException ignored) {}
    }
    
    /**
     * Translates the device key code with ActionCodeMapper. On the resume screen only action 10
     * has an effect, clearing that screen; otherwise the code becomes pendingKey for the next
     * frame.
     */
    @Override
    public final void keyPressed(final int keyCode) {
        if (MainGameScreen.startState == 1) {
            if (ActionCodeMapper.mapActionCode(keyCode) == 10) {
                MainGameScreen.startState = 0;
            }
        }
        else {
            this.pendingKey = ActionCodeMapper.mapActionCode(keyCode);
        }
    }
    
    @Override
    public final void keyReleased(final int keyCode) {
        // At most eight releases are kept per frame and the rest are dropped. Only the battle scene
        // reads them, and paint empties the queue every frame.
        if (this.queuedKeyCount < 8) {
            this.keyQueue[this.queuedKeyCount++] = ActionCodeMapper.mapActionCode(keyCode);
        }
    }
    
    /**
     * Paces frames: repaint and serviceRepaints run paint synchronously, then the loop yields
     * until 52 ms after the frame started and sleeps another 10 ms. A 20 ms paint therefore gives
     * a frame about 62 ms long, roughly 16 frames per second.
     */
    @Override
    public final void run() {
        while (this.running) {
            MainGameScreen.frameEndTime = (MainGameScreen.frameStartTime = System.currentTimeMillis());
            if (!this.paused) {
                this.repaint();
                this.serviceRepaints();
            }
            if (!MainGameScreen.unthrottled) {
                while (System.currentTimeMillis() - MainGameScreen.frameStartTime < 52L) {
                    Thread.yield();
                }
            }
            try {
                Thread.sleep(10L);
            }
            catch (Exception ignored) {}
        }
    }
}
