/*
 * Runs one stage of play as a state machine. currentState selects what update, draw and handleKey
 * do: 40 loading, 41 play, 45 dialog, 46 scripted play, 47 tutorial and 55 room map, with further
 * states for results, endings and exit. enterScene does one-time set-up whenever nextState differs
 * from currentState, and any nextState below 40 goes to MainGameScreen.nextScene instead. Actors
 * live in builder.nodes, with builder.startIndex as the player. Each play frame rebuilds a
 * layer-and-y sorted drawOrder, updates and moves actors and runs enemy AI. It then pairs actors
 * by kind so resolveCollision can separate them, collect pickups, fire touch scripts and route
 * hits through tryHitSprite, canBeHit and attack. Scripted ActorState events arrive in
 * handleEvent, which switches states, spawns, moves the camera or ends the stage.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;
import java.io.IOException;

/**
 * Static fields carry stage-wide values that other screens read and set, and they outlive any one
 * instance. Instance fields hold the state machine, the dialog layout and the flash and movement
 * scratch values.
 */
public final class BattleScene {
    /**
     * Stage or wave number. It indexes SpriteTables.rowTable and monsterStats, and animationTable
     * as levelIndex * 3 + difficulty. Spawn modes raise it by one per cleared field, stopping at
     * 127, and drawWorld shows it as the wave counter there.
     */
    public static byte levelIndex;
    /**
     * Enemy types that spawnEndlessWave picks from. Only the first spawnVariety entries are used,
     * so the array must hold at least that many.
     */
    public static byte[] spawnTypes;
    /**
     * Current step of the player's melee chain: 1 on a fresh attack, raised by each chained press
     * up to maxCombo. attack scales player damage by comboCount * 15 + 70 percent, so step 1 deals
     * 85% and step 4 deals 130%. Skill and bomb presses set it to 0, which gives 70%.
     */
    public static byte comboCount;
    /**
     * Room map for state 55. Row 0 holds four shorts: the room last entered (col, row) and the
     * cursor (col, row). Rows 1 and up hold cell bits: 1, 2, 4 and 8 open the up, right, down and
     * left sides; 0x10 marks the special room, 0x20 a bonus room, 0x40 a room that can be entered,
     * and 0x80 a visited room whose low four bits pick its tile.
     */
    private static short[][] tileGrid;
    /**
     * Frames of screen shake left. Hits on the player set it to 4 and event -12 sets it to 5; the
     * play and scripted updates count it down.
     */
    private static int shakeTimer;
    /**
     * Shake displacement in pixels: 0, -2 or 2 while shaking. drawWorld adds it to the camera
     * position when drawing the map and actors.
     */
    private static int shakeOffset;
    /**
     * Input gate bits. Skill, attack and bomb need bit 1 or bit 2; bit 2 also enables checkCleared
     * and stops respawnEnemies. reset and loading step 0 set it to 1.
     */
    private static byte flagMask;
    /**
     * True from an attack key press until the end of that play frame. checkFlag and the talk check
     * in resolveCollision read it.
     */
    public static boolean attackHeld;
    /**
     * Becomes 1 when checkCleared finds no live kind-2 static actor. checkFlag(-1) tests it, and
     * entering state 40 clears it.
     */
    public static byte stageCleared;
    /**
     * While above zero, an attack press continues the chain instead of restarting it. Starting a
     * fresh chain sets it to 0.
     */
    public static byte comboWindow;
    /**
     * Stage id of the last completed load, written at the final loading step; reset sets it to -1.
     */
    private static short lastSceneId;
    /**
     * Stage to load next: loading step 0 passes its decimal string to builder.load. Events -24 and
     * -3 and entering a room on the map set it, together with nextStageSpawn.
     */
    public static short nextStageId;
    public static int nextStageSpawn;
    /**
     * Held movement directions, newest first: 0 up, 1 right, 2 down, 3 left, -1 empty. Play moves
     * by queue[0] only, so releasing the newest key falls back to the one held before it.
     */
    public static byte[] queue;
    /**
     * Index of the actor whose health bar is shown at the top right; -1 hides the bar.
     */
    private static short highlightSprite = -1;
    /**
     * Frames until that bar hides. Each enemy hit resets it to 30, and the play update clears
     * highlightSprite when it reaches 0.
     */
    private static short highlightTimer = -1;
    /**
     * Recent damage drawn as a trail on the top-right bar. drawGauge shrinks it by max / 25 per
     * drawn frame.
     */
    private static int hpBarValue = -1;
    /**
     * Recent damage drawn as a trail on the player's health bar, shrinking the same way as
     * hpBarValue.
     */
    private static int bonusBarValue = -1;
    /**
     * Bonuses read across the battle: [0] heals that percent of each reward, [1] adds critical
     * percent, [2] cuts damage taken by that percent up to 75, [3] adds experience percent, [7]
     * adds rage ticks, and [8] adds bombs. Other slots are not read here.
     */
    public static short[] skillBonus = new short[9];
    /**
     * Actor index where the delayed type-50 gold labels appear.
     */
    private static int attackerSlot = 0;
    /**
     * Countdown for type-50 payouts; a payout happens whenever the decremented value is a multiple
     * of 4. A pickup sets 16, 20 or 24, which gives 4, 5 or 6 payouts.
     */
    private static byte rewardPending = 0;
    /**
     * tickRewardTimer calls left before pendingGold is shown. Each skill use adds one, and
     * tickRewardTimer flushes when it reaches zero or below.
     */
    private static int comboTimer = 0;
    /**
     * Damage dealt by player skills and by projectile types 85–100, gathered until tickRewardTimer
     * moves it into rewardDisplay.
     */
    private static int pendingGold = 0;
    /**
     * Amount shown by the reward number in drawWorld.
     */
    private static int rewardDisplay = 0;
    /**
     * Age of the reward number, from 1 to 25, and also its y position, so the number moves down
     * one pixel per drawn frame; 0 hides it.
     */
    private static int rewardTimer = 0;
    /**
     * Letterbox control. Event -4 with rank above 0 sets 1, and drawWorld then grows the top and
     * bottom bars by 10 px per frame up to 50. Event -5 negates it, and the bars shrink by 10 per
     * frame back to 0.
     */
    private static byte fadeDir = 0;
    /**
     * Highest level the selected role can reach; at this level experience is held just below the
     * next requirement.
     */
    public static byte levelCap = 99;
    /**
     * Added to the player's attackPower in melee damage; rage sets it to a fifth of attackPower,
     * and leaving rage sets it back to 0.
     */
    public static short attackBonus = 0;
    /**
     * Bombs left before skillBonus[8] is added. A bomb is allowed while bombCount >
     * -skillBonus[8], so with a bonus of 1 bombCount can drop to -1.
     */
    public static int bombCount = 1;
    /**
     * Frames left in the rage form started by the bomb flash. The play update counts it down,
     * regenerates health and gauge, and restores the normal form when it ends.
     */
    public static int rageTicks = 0;
    /**
     * Base rage length; skillBonus[7] is added when rage starts.
     */
    public static int rageDuration = 300;
    /**
     * Per-slot enemy counters; any positive entry keeps noEnemies false. Special-mode waves set
     * the slot of each group-0 type to 100 (type minus 6, minus 3 more from slot 10 up), and
     * events -25 and -23 zero them all.
     */
    public static byte[] killCounts = new byte[13];
    /**
     * Top of the band where enemies appear or reappear. Spawns add 0–89 to it, or 30–79 for
     * group-2 enemies.
     */
    private static short spawnBaseY = 174;
    /**
     * True once the field has no enemies left. It allows the exit events -3 and -35, shows the
     * arrow hint and lets type-161 actors draw. attack recomputes it after each enemy kill, and
     * events -36 and -37 set it directly.
     */
    private static boolean noEnemies = false;
    /**
     * Taken from the 0x10 bit of the room entered on the map. It changes wave rules, the music
     * track and where event -35 leads.
     */
    public static boolean specialMode = false;
    /**
     * Taken from the 0x20 bit of the room entered. It keeps every spawn of group 0 and group 1 and
     * adds a type-50 pickup at the map centre.
     */
    public static boolean bonusMode = false;
    /**
     * Row offset into animationTable, added to levelIndex * 3. It is also the stats stage for
     * spawnEnemiesRow; event -42 stores difficulty + 1 as the stage rating.
     */
    public static byte difficulty = 0;
    /**
     * -1 uses the table waves of spawnWave, 0 runs endless waves that advance levelIndex, and
     * values above 0 spawn rows of one type through spawnEnemiesRow. Any value other than -1 also
     * overrides enemy power in spawnSprite.
     */
    public static byte spawnMode = -1;
    /**
     * How many leading entries of spawnTypes endless waves pick from.
     */
    public static byte spawnVariety = 2;
    /**
     * Countdown decremented once every 20 play frames; when it reaches 0 the player dies. Values
     * of 0 or below never count down.
     */
    public static short timeLimit = -1;
    /**
     * Number of 20-frame periods spent in play, stopping at 10000.
     */
    public static short elapsed = 0;
    /**
     * Kills of type 6 and up. The results screen and its score read it.
     */
    public static short killCount = 0;
    /**
     * Group-2 kills reported through event -26.
     */
    public static short clearedCount = 0;
    /**
     * Number of group-2 enemies spawned. Event -26 triggers its script once clearedCount reaches
     * this.
     */
    public static byte requiredKills = 0;
    /**
     * Sum of the experience granted by kills, after all multipliers.
     */
    public static int scoreTotal = 0;
    /**
     * Chain step at which a player hit through box 51 knocks the target down; attack presses stop
     * chaining here.
     */
    public static byte maxCombo = 4;
    /**
     * ImageCache handles, where -1 means not retained. Loading step 0 retains the first six,
     * entering state 55 retains the two map images, and release returns all eight.
     */
    public static int damageDigitsId = -1;
    public static int numberIconId = -1;
    private static int numberFontId = -1;
    private static int heartIconId = -1;
    public static int arrowImageId = -1;
    private static int shadowImageId = -1;
    private static int map1Id = -1;
    private static int map2Id = -1;
    private static byte[] portraitSides;
    /**
     * Set by event -25. From then on, scripted play also runs fireAttack and lets special-wave
     * enemies drop type-50 pickups.
     */
    private static boolean flagsReady;
    /**
     * Scene handed to MainGameScreen.nextScene by state 44; 0 there means -6.
     */
    private static int nextSceneCode;
    /**
     * Stage and slot remembered by beginStage, so advanceScene can start the stage again after a
     * dialog.
     */
    private int targetSlot;
    private short pendingStage;
    /**
     * Widths of the black bars used when the map is narrower or shorter than the screen; set at
     * loading step nextCheckpoint + 3.
     */
    private int borderX;
    private int borderY;
    /**
     * 1 or 2, flipped by event -19. In state 46, a value of 2 with no fade running fills the
     * screen with dialogColor.
     */
    private byte dialogState;
    private int dialogColor;
    /**
     * Fade counter for the -19 transition: 7 fades toward dialogColor and -7 fades back. update
     * moves it one step toward 0 each frame.
     */
    private int dialogTimer;
    private int pendingResult;
    /**
     * Index into GameTexts.tutorialTexts for state 47, set by events -29 and -10.
     */
    public byte tutorialIndex;
    /**
     * Frames during which play ignores keys and skips player movement, rage and actor updates. It
     * is set to 14 when the field is cleared without an exit script.
     */
    private byte cooldownTicks;
    private int clearStep;
    /**
     * Damage being applied by attack; it only carries a value within one call.
     */
    private int damageValue;
    /**
     * Scratch values for moveToward: the actor's body rectangle and the split of speed into x and
     * y steps.
     */
    private int[] boundsBuf;
    private int moveDx;
    private int moveDy;
    /**
     * currentState is the state updated and drawn, and nextState the one requested. enterScene
     * copies next into current and saves the old value in lastState, which dialogs and tutorials
     * use to return. resumeState is 41 or 46, chosen after loading by whether
     * ScriptScheduler.runScripts returned true.
     */
    protected int currentState;
    protected int nextState;
    private int lastState;
    private int resumeState;
    /**
     * Number of valid entries in drawOrder.
     */
    private int visibleCount;
    /**
     * Actor indices sorted by descending layer, then descending y. Loops walk it from the end, so
     * lower layers and higher-up actors come first. Loading sizes it for every static and dynamic
     * slot.
     */
    private int[] drawOrder;
    /**
     * dialogIndex selects a row of Balance.lookupTables, dialogPage the page within it, and
     * dialogSlot the scheduler slot to resume when the dialog closes.
     */
    public int dialogIndex;
    private int dialogPage;
    public int dialogSlot;
    /**
     * Dialog box geometry: reset sets boxLeft 20, width 280 and height 50, and draw places the
     * panel at y 176.
     */
    private int boxLeft;
    private int panelY;
    private int boxWidth;
    private int boxHeight;
    /**
     * Loading progress: -1 on the first frame at timer 0, 0 for the main load, then one step per
     * frame up to nextCheckpoint + 5.
     */
    private int loadStep;
    private int[] routeCells;
    /**
     * Set by a chained attack press; the next play frame nudges the player 3 px and clears it.
     */
    private boolean pushBack = false;
    private int pendingCounter = 0;
    /**
     * Choice row in the tutorial panel: 0 none, 1 highlights the first option, 2 the second.
     */
    byte dialogMode = 0;
    /**
     * Flash overlay: flashIndex counts frames of the flash (-1 when off) up to flashLimit, and
     * flashColors holds the two colours flashPattern picks between. The limits 2, 31 and 92 come
     * from the skill key, event -25 and the bomb key.
     */
    private int flashIndex;
    private int flashLimit;
    private int[] flashColors;
    /**
     * Index into GameTexts.endingTexts for state 63, set by event -38.
     */
    byte endingIndex;
    /**
     * In state 63, a non-zero value draws the world with a fade; positive values count up and
     * negative ones count down to -8 before returning to 0.
     */
    private byte shopState;
    /**
     * screen owns saves, tutorials and messages; builder holds the map, actors, blocks, label
     * caches and camera.
     */
    private MainGameScreen screen;
    CodeBuilder builder;
    private ScriptScheduler scheduler;

    static {
        // portrait frame is drawn on the right for these speakers
        portraitSides = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0};
        flagsReady = false;
        nextSceneCode = 0;
    }

    /**
     * Sets only instance state; static stage fields keep whatever values they already have.
     */
    public BattleScene(MainGameScreen screen) {
        flashIndex = -1;
        flashLimit = 100;
        flashColors = new int[]{16711680, 16777215};
        endingIndex = 0;
        shopState = 0;
        this.screen = screen;
        builder = new CodeBuilder();
        scheduler = new ScriptScheduler(this, SpriteTables.scriptKinds);
    }

    // pushes overlapping actors apart and handles pickups, triggers and hits between them
    private void resolveCollision(int actor, int other) {
        // resolveInteractions passes projectile kinds 6 and 7 only as other, so here they never
        // get pushed; they take the hit branch at the end instead.
        if (builder.nodes[other].kind != 6 && builder.nodes[other].kind != 7) {
            // Rect 50 is the body box used for touching; rects 51 and 52 are the attack boxes.
            if (ScreenUtils.boxesOverlap(builder.nodes[actor].getRect(50), builder.nodes[other].getRect(50)) > 0) {
                // Separation applies between solid actors (alpha not 0) whose sleepTimer groups
                // differ, except actor group 0 against other group 1. It applies in all cases
                // between the player and types 26–34 or 51–63.
                if ((builder.nodes[actor].sleepTimer != 0 || builder.nodes[other].sleepTimer != 1) && builder.nodes[actor].sleepTimer != builder.nodes[other].sleepTimer && builder.nodes[actor].alpha != 0
                        && builder.nodes[other].alpha != 0 || actor == builder.startIndex
                        && (builder.nodes[other].typeId >= 51 && builder.nodes[other].typeId <= 63 || builder.nodes[other].typeId >= 26 && builder.nodes[other].typeId <= 34)) {
                    // Horizontal pass. dx is each actor's movement since the frame began, and the
                    // sign cases decide who yields. overlap is the centre spacing at which the
                    // left actor's right edge meets the right actor's left edge, built from the
                    // bounds offsets relative to posX.
                    int dxActor = builder.nodes[actor].posX - builder.nodes[actor].prevX;
                    int dxOther = builder.nodes[other].posX - builder.nodes[other].prevX;
                    if (dxActor > 0) {
                        if (dxOther > 0) {
                            // Both moving right: the one behind is set to touch the one in front,
                            // if the leader's alpha has bits 1 and 2 set.
                            if (builder.nodes[actor].prevX > builder.nodes[other].prevX) {
                                if ((builder.nodes[actor].alpha & 3) == 3) {
                                    int overlap = builder.nodes[other].bounds[0] + builder.nodes[other].bounds[2] - builder.nodes[other].posX + builder.nodes[actor].posX
                                            - builder.nodes[actor].bounds[0];
                                    builder.nodes[other].posX = builder.nodes[actor].posX - overlap;
                                }
                            } else if (builder.nodes[actor].prevX < builder.nodes[other].prevX && (builder.nodes[other].alpha & 3) == 3) {
                                int overlap = builder.nodes[actor].bounds[0] + builder.nodes[actor].bounds[2] - builder.nodes[actor].posX + builder.nodes[other].posX - builder.nodes[other].bounds[0];
                                builder.nodes[actor].posX = builder.nodes[other].posX - overlap;
                            }
                        } else if (dxOther < 0) {
                            int overlap = builder.nodes[actor].bounds[0] + builder.nodes[actor].bounds[2] - builder.nodes[actor].posX + builder.nodes[other].posX - builder.nodes[other].bounds[0];
                            builder.nodes[actor].posX = (builder.nodes[other].prevX - builder.nodes[actor].prevX - overlap) * dxActor / (dxActor - dxOther) + builder.nodes[actor].prevX;
                            builder.nodes[other].posX = builder.nodes[actor].posX + overlap;
                        } else if ((builder.nodes[other].alpha & 3) == 3) {
                            int overlap = builder.nodes[actor].bounds[0] + builder.nodes[actor].bounds[2] - builder.nodes[actor].posX + builder.nodes[other].posX - builder.nodes[other].bounds[0];
                            if (builder.nodes[actor].prevX + overlap <= builder.nodes[other].prevX) {
                                builder.nodes[actor].posX = builder.nodes[other].posX - overlap;
                            }
                        }
                    } else if (dxActor < 0) {
                        if (dxOther > 0) {
                            int overlap = builder.nodes[other].bounds[0] + builder.nodes[other].bounds[2] - builder.nodes[other].posX + builder.nodes[actor].posX - builder.nodes[actor].bounds[0];
                            builder.nodes[actor].posX = (builder.nodes[actor].prevX - builder.nodes[other].prevX - overlap) * dxActor / (dxOther - dxActor) + builder.nodes[actor].prevX;
                            builder.nodes[other].posX = builder.nodes[actor].posX - overlap;
                        } else if (dxOther < 0) {
                            if (builder.nodes[actor].prevX > builder.nodes[other].prevX) {
                                if ((builder.nodes[other].alpha & 1) == 1) {
                                    int overlap = builder.nodes[other].bounds[0] + builder.nodes[other].bounds[2] - builder.nodes[other].posX + builder.nodes[actor].posX
                                            - builder.nodes[actor].bounds[0];
                                    builder.nodes[actor].posX = overlap + builder.nodes[other].posX;
                                }
                            } else if (builder.nodes[actor].prevX < builder.nodes[other].prevX && (builder.nodes[actor].alpha & 1) == 1) {
                                int overlap = builder.nodes[actor].bounds[0] + builder.nodes[actor].bounds[2] - builder.nodes[actor].posX + builder.nodes[other].posX - builder.nodes[other].bounds[0];
                                builder.nodes[other].posX = overlap + builder.nodes[actor].posX;
                            }
                        } else if ((builder.nodes[other].alpha & 1) == 1) {
                            int overlap = builder.nodes[other].bounds[0] + builder.nodes[other].bounds[2] - builder.nodes[other].posX + builder.nodes[actor].posX - builder.nodes[actor].bounds[0];
                            if (builder.nodes[actor].prevX - overlap >= builder.nodes[other].prevX) {
                                builder.nodes[actor].posX = overlap + builder.nodes[other].posX;
                            }
                        }
                    } else if (dxOther > 0) {
                        if ((builder.nodes[actor].alpha & 3) == 3) {
                            int overlap = builder.nodes[other].bounds[0] + builder.nodes[other].bounds[2] - builder.nodes[other].posX + builder.nodes[actor].posX - builder.nodes[actor].bounds[0];
                            if (builder.nodes[other].prevX + overlap <= builder.nodes[actor].prevX) {
                                builder.nodes[other].posX = builder.nodes[actor].posX - overlap;
                            }
                        }
                    } else if (dxOther < 0 && (builder.nodes[actor].alpha & 1) == 1) {
                        int overlap = builder.nodes[actor].bounds[0] + builder.nodes[actor].bounds[2] - builder.nodes[actor].posX + builder.nodes[other].posX - builder.nodes[other].bounds[0];
                        if (builder.nodes[other].prevX - overlap >= builder.nodes[actor].prevX) {
                            builder.nodes[other].posX = overlap + builder.nodes[actor].posX;
                        }
                    }
                    // Vertical pass, using the same scheme with top offset and height. Downward
                    // moves yield without an alpha check; upward moves need alpha bit 2 on the
                    // actor standing or in front.
                    int dyActor = builder.nodes[actor].posY - builder.nodes[actor].prevY;
                    int dyOther = builder.nodes[other].posY - builder.nodes[other].prevY;
                    if (dyActor > 0) {
                        if (dyOther > 0) {
                            if (builder.nodes[actor].prevY > builder.nodes[other].prevY) {
                                int overlap = builder.nodes[actor].posY - builder.nodes[actor].bounds[1]
                                        + (builder.nodes[other].bounds[3] - (builder.nodes[other].posY - builder.nodes[other].bounds[1]));
                                builder.nodes[other].posY = builder.nodes[actor].posY - overlap;
                            } else if (builder.nodes[actor].prevY < builder.nodes[other].prevY) {
                                int overlap = builder.nodes[other].posY - builder.nodes[other].bounds[1]
                                        + (builder.nodes[actor].bounds[3] - (builder.nodes[actor].posY - builder.nodes[actor].bounds[1]));
                                builder.nodes[actor].posY = builder.nodes[other].posY - overlap;
                            }
                        } else if (dyOther < 0) {
                            int overlap = builder.nodes[other].posY - builder.nodes[other].bounds[1]
                                    + (builder.nodes[actor].bounds[3] - (builder.nodes[actor].posY - builder.nodes[actor].bounds[1]));
                            builder.nodes[actor].posY = (builder.nodes[other].prevY - builder.nodes[actor].prevY - overlap) * dyActor / (dyActor - dyOther) + builder.nodes[actor].prevY;
                            builder.nodes[other].posY = builder.nodes[actor].posY + overlap;
                        } else {
                            int overlap = builder.nodes[other].posY - builder.nodes[other].bounds[1]
                                    + (builder.nodes[actor].bounds[3] - (builder.nodes[actor].posY - builder.nodes[actor].bounds[1]));
                            if (builder.nodes[actor].prevY + overlap <= builder.nodes[other].prevY) {
                                builder.nodes[actor].posY = builder.nodes[other].posY - overlap;
                            }
                        }
                    } else if (dyActor < 0) {
                        if (dyOther > 0) {
                            int overlap = builder.nodes[actor].posY - builder.nodes[actor].bounds[1]
                                    + (builder.nodes[other].bounds[3] - (builder.nodes[other].posY - builder.nodes[other].bounds[1]));
                            builder.nodes[actor].posY = (builder.nodes[actor].prevY - builder.nodes[other].prevY - overlap) * dyActor / (dyOther - dyActor) + builder.nodes[actor].prevY;
                            builder.nodes[other].posY = builder.nodes[actor].posY - overlap;
                        } else if (dyOther < 0) {
                            if (builder.nodes[actor].prevY > builder.nodes[other].prevY) {
                                if ((builder.nodes[other].alpha & 2) == 2) {
                                    int overlap = builder.nodes[actor].posY - builder.nodes[actor].bounds[1]
                                            + (builder.nodes[other].bounds[3] - (builder.nodes[other].posY - builder.nodes[other].bounds[1]));
                                    builder.nodes[actor].posY = overlap + builder.nodes[other].posY;
                                }
                            } else if (builder.nodes[actor].prevY < builder.nodes[other].prevY && (builder.nodes[actor].alpha & 2) == 2) {
                                int overlap = builder.nodes[other].posY - builder.nodes[other].bounds[1]
                                        + (builder.nodes[actor].bounds[3] - (builder.nodes[actor].posY - builder.nodes[actor].bounds[1]));
                                builder.nodes[other].posY = overlap + builder.nodes[actor].posY;
                            }
                        } else if ((builder.nodes[other].alpha & 2) == 2) {
                            int overlap = builder.nodes[actor].posY - builder.nodes[actor].bounds[1]
                                    + (builder.nodes[other].bounds[3] - (builder.nodes[other].posY - builder.nodes[other].bounds[1]));
                            if (builder.nodes[actor].prevY - overlap >= builder.nodes[other].prevY) {
                                builder.nodes[actor].posY = overlap + builder.nodes[other].posY;
                            }
                        }
                    } else if (dyOther > 0) {
                        int overlap = builder.nodes[actor].posY - builder.nodes[actor].bounds[1]
                                + (builder.nodes[other].bounds[3] - (builder.nodes[other].posY - builder.nodes[other].bounds[1]));
                        if (builder.nodes[other].prevY + overlap <= builder.nodes[actor].prevY) {
                            builder.nodes[other].posY = builder.nodes[actor].posY - overlap;
                        }
                    } else if (dyOther < 0 && (builder.nodes[actor].alpha & 2) == 2) {
                        int overlap = builder.nodes[other].posY - builder.nodes[other].bounds[1]
                                + (builder.nodes[actor].bounds[3] - (builder.nodes[actor].posY - builder.nodes[actor].bounds[1]));
                        if (builder.nodes[other].prevY - overlap >= builder.nodes[actor].prevY) {
                            builder.nodes[other].posY = overlap + builder.nodes[actor].posY;
                        }
                    }
                }
                // The player touching a pickup consumes it. Type 49 pays Balance.goldReward at
                // once with a label, and type 50 starts the rewardPending payouts shown at the
                // player.
                if (actor == builder.startIndex && builder.nodes[other].typeId >= 49 && builder.nodes[other].typeId <= 50) {
                    builder.nodes[other].state = 0;
                    switch (builder.nodes[other].typeId) {
                        case 49:
                            {
                                int gold = Balance.goldReward(levelIndex);
                                MainGameScreen.gold += gold;
                                spawnTextLabel(actor, new StringBuffer(String.valueOf(GameTexts.itemMessages[8])).append(gold).toString(), FloatingLabel.TYPE_TEXT);
                                break;
                            }
                        case 50:
                            // (0–2 + 4) << 2 gives 16, 20 or 24.
                            rewardPending = (byte) (ScreenUtils.randomBelow(3) + 4 << 2);
                            attackerSlot = actor;
                            break;
                        default:
                            break;
                    }
                }
                // Touch scripts: parent.mode 1 is armed. A touch fires the event, and handleEvent
                // turns mode 1 into 2; stage 7 only marks mode 2. Mode 2 or 5 becomes 4 while
                // touching. resolveInteractions turns 4 back into 2 at the end of the pass and 5
                // into 1, so the event re-arms once contact ends, and stage 7 fires at that moment
                // instead.
                if (builder.nodes[other].hasScript && builder.nodes[other].parent.kind != -1
                        && (builder.nodes[other].parent.mode == 1 || builder.nodes[other].parent.mode == 2 && (builder.nodes[other].parent.stage & 4) == 4)) {
                    if (builder.nodes[other].parent.stage == 7) {
                        builder.nodes[other].parent.mode = 2;
                    } else {
                        triggerAttackScript(actor, other);
                    }
                }
                if (builder.nodes[other].hasScript && (builder.nodes[other].parent.mode == 2 || builder.nodes[other].parent.mode == 5)) {
                    builder.nodes[other].parent.mode = 4;
                }
            } else {
                // No overlap: the player in its current form can still talk to a kind-3 actor
                // whose box is grown by 8 px on every side, by pressing attack while its script is
                // armed; the player then goes idle unless it is in state 5 or higher.
                if (builder.nodes[actor].typeId == MainGameScreen.lastRole && builder.nodes[other].kind == 3) {
                    int[] rect = builder.nodes[other].getRect(50);
                    rect[0] -= 8;
                    rect[1] -= 8;
                    rect[2] += 16;
                    rect[3] += 16;
                    if (ScreenUtils.boxesOverlap(builder.nodes[actor].getRect(50), rect) > 0 && builder.nodes[other].hasScript && builder.nodes[other].parent.kind != -1
                            && builder.nodes[other].parent.mode == 1 && attackHeld) {
                        triggerAttackScript(actor, other);
                        if (builder.nodes[actor].state < 5) {
                            setSpriteState(actor, (byte) 2);
                        }
                    }
                }
                // A touching script (mode 2) that this pair does not overlap is marked 5, the
                // contact-ended mark that resolveInteractions settles.
                if (builder.nodes[other].hasScript && builder.nodes[other].parent.mode == 2) {
                    builder.nodes[other].parent.mode = 5;
                }
            }
            // Hit checks run both ways between actors of different sleepTimer groups, unless the
            // other is kind 3.
            if (builder.nodes[actor].sleepTimer != builder.nodes[other].sleepTimer && builder.nodes[other].kind != 3) {
                if (builder.nodes[actor].state == 4 || builder.nodes[actor].state == 7 || builder.nodes[actor].state == 8 || builder.nodes[actor].state == 9
                        || builder.nodes[other].state == 13) {
                    tryHitSprite(actor, other);
                }
                if (builder.nodes[other].state == 4 || builder.nodes[other].state == 7 || builder.nodes[other].state == 8 || builder.nodes[other].state == 9
                        || builder.nodes[other].state == 13) {
                    tryHitSprite(other, actor);
                }
            }
        } else {
            // Projectile branch: the actor here is the one being hit. The player touching type 38
            // in animation 1 switches it to animation 21.
            if (actor == builder.startIndex && builder.nodes[other].typeId == 38 && builder.nodes[other].animId == 1
                    && ScreenUtils.boxesOverlap(builder.nodes[actor].getRect(50), builder.nodes[other].getRect(50)) > 0) {
                builder.nodes[other].setAnim(21);
            }
            // Projectile branch. The projectile must be past state 1. Pickups never take
            // projectile hits, and an actor whose invincibleTimer is above zero is skipped, which gives
            // it invulnerability frames.
            if (builder.nodes[other].state > 1 && (builder.nodes[actor].typeId < 49 || builder.nodes[actor].typeId > 50) && builder.nodes[actor].invincibleTimer <= 0) {
                if (builder.nodes[actor].state != 6 && builder.nodes[actor].state != 10 && builder.nodes[actor].state != 11 && builder.nodes[actor].state != 13
                        && (builder.nodes[actor].state != 7 || builder.nodes[actor].frameTicks < builder.nodes[actor].dropState || builder.nodes[actor].frameTicks > builder.nodes[actor].hitChance
                        || builder.nodes[other].typeId >= 85 && builder.nodes[other].typeId <= 100)
                        && (builder.nodes[actor].state != 8 || builder.nodes[actor].frameTicks < 0 || builder.nodes[actor].frameTicks > builder.nodes[actor].shieldChance
                        || builder.nodes[other].typeId >= 85 && builder.nodes[other].typeId <= 100)
                        && (builder.nodes[actor].state != 9 || builder.nodes[actor].frameTicks < 0 || builder.nodes[actor].frameTicks > builder.nodes[actor].ammo
                        || builder.nodes[other].typeId >= 85 && builder.nodes[other].typeId <= 100)) {
                    // Box 52 of the projectile passes stagger true and knocks down. Box 51 is a
                    // normal hit with a 3-frame re-hit cooldown; it removes the projectile unless
                    // its type is 85–100 and not 91.
                    if (ScreenUtils.boxesOverlap(builder.nodes[actor].getRect(50), builder.nodes[other].getRect(52)) > 0) {
                        if (canBeHit(other, actor)) {
                            attack(other, actor, true);
                        }
                    } else if (ScreenUtils.boxesOverlap(builder.nodes[actor].getRect(50), builder.nodes[other].getRect(51)) > 0 && builder.nodes[other].attackCooldown == 0 && canBeHit(other, actor)) {
                        attack(other, actor, false);
                        builder.nodes[other].attackCooldown = 3;
                        if (builder.nodes[other].typeId < 85 || builder.nodes[other].typeId > 100 || builder.nodes[other].typeId == 91) {
                            builder.nodes[other].state = 0;
                        }
                    }
                } else if (actor == builder.startIndex && builder.nodes[actor].invincibleTimer <= 0
                        && (builder.nodes[actor].state == 7 || builder.nodes[actor].state == 8 || builder.nodes[actor].state == 9 || builder.nodes[other].state == 13)) {
                    if (ScreenUtils.boxesOverlap(builder.nodes[actor].getRect(50), builder.nodes[other].getRect(52)) > 0) {
                        builder.nodes[actor].invincibleTimer = 0;
                    } else if (ScreenUtils.boxesOverlap(builder.nodes[actor].getRect(50), builder.nodes[other].getRect(51)) > 0) {
                        builder.nodes[actor].invincibleTimer = 0;
                        builder.nodes[other].state = 0;
                    }
                }
            }
        }
    }

    /**
     * Uses the first free of the 20 label slots; when all are busy the label is dropped.
     */
    private void spawnNumberLabel(int index, int value, int style) {
        for (int slot = 0; slot < 20; slot++) {
            if (builder.caches[slot].state == 0) {
                builder.caches[slot].showNumber(index, value, style);
                break;
            }
        }
    }

    /**
     * Applies one hit. Raw damage comes from the attacker's state and is adjusted for criticals,
     * minimums and player reductions. The method then shows effects and labels and updates health,
     * bars and gauge. Last it chooses flinch or knockdown and handles kill rewards, wave advance
     * and death scripts.
     */
    private void attack(int attacker, int target, boolean stagger) {
        // Pickups 49–50 never take damage.
        if (builder.nodes[target].typeId < 49 || builder.nodes[target].typeId > 50) {
            int damage;
            boolean critical;
            switch (builder.nodes[attacker].state) {
                // Skill hits deal minY, unless minY lies in 700000–990000, where it encodes a
                // projectile spawn (see fireAttack) and maxX carries the power instead.
                case 7:
                    if (builder.nodes[attacker].minY >= 700000 && builder.nodes[attacker].minY <= 990000) {
                        damage = builder.nodes[attacker].maxX;
                    } else {
                        damage = builder.nodes[attacker].minY;
                    }
                    critical = false;
                    break;
                // Hits from state 8 do no damage.
                case 8:
                    damage = 0;
                    critical = false;
                    break;
                // State-9 hits deal stage, or 0 when stage encodes a projectile spawn.
                case 9:
                    if (builder.nodes[attacker].stage >= 700000 && builder.nodes[attacker].stage <= 990000) {
                        damage = 0;
                    } else {
                        damage = builder.nodes[attacker].stage;
                    }
                    // stage 1000001 marks a state-9 attack that uses attackPower as its damage.
                    if (builder.nodes[attacker].stage == 1000001) {
                        damage = builder.nodes[attacker].attackPower;
                    }
                    critical = false;
                    break;
                default:
                    {
                        int base = builder.nodes[attacker].attackPower;
                        damage = (attacker == builder.startIndex ? attackBonus : 0) + base;
                        critical = false;
                        if (attacker == builder.startIndex) {
                            // 40 damage at chain step 2 stays 40 * 100 / 100 = 40; at step 4 it
                            // becomes 52.
                            damage = damage * (comboCount * 15 + 70) / 100;
                            if (ScreenUtils.randomBelow(100) < MainGameScreen.critChance) {
                                critical = true;
                            }
                        }
                        break;
                    }
            }
            damageValue = damage;
            if (critical) {
                // Critical multiplier of 120–179 percent plus skillBonus[1]: 50 damage with bonus
                // 10 and a roll of 30 gives 50 * 160 / 100 = 80.
                damageValue = damageValue * (skillBonus[1] + 120 + ScreenUtils.randomBelow(60)) / 100;
            }
            if (damageValue < 0) {
                damageValue = Math.abs(damageValue);
            }
            // The player loses at least 1 health per hit, and during story steps above 0 exactly
            // 1.
            if (damageValue == 0 && target == builder.startIndex) {
                damageValue = 1;
            }
            if (MainGameScreen.storyStep > 0 && target == builder.startIndex) {
                damageValue = 1;
            }
            if (builder.nodes[target].health > 0) {
                if (target == builder.startIndex) {
                    // shakeTimer only drives the screen shake in update. It is restarted only
                    // after it has run out.
                    if (shakeTimer <= 0) {
                        shakeTimer = 4;
                    }
                    // 40 damage with skillBonus[2] at 30 leaves 40 - 12 = 28.
                    if (skillBonus[2] > 0) {
                        damageValue = damageValue - (skillBonus[2] > 75 ? 75 : skillBonus[2]) * damageValue / 100;
                    }
                }
                // Hit spark in the first free label slot, offset up to 20 px sideways and 25 px
                // vertically from the target.
                byte offsetX = (byte) (ScreenUtils.randomBelow(40) - 20);
                byte offsetY = (byte) (ScreenUtils.randomBelow(50) - 25);
                for (int slot = 0; slot < 20; slot++) {
                    if (builder.caches[slot].state == 0) {
                        builder.caches[slot].showAnimation((short) 160, 4, offsetX + builder.nodes[target].posX, offsetY + builder.nodes[target].posY);
                        break;
                    }
                }
                // Enemy hits feed the top-right bar. dealt is capped at the remaining health and
                // adds to the trail when the same enemy is hit again, and the bar stays up for 30
                // frames.
                if (target != builder.startIndex) {
                    int dealt;
                    if (damageValue < builder.nodes[target].health) {
                        dealt = damageValue;
                    } else {
                        dealt = builder.nodes[target].health;
                    }
                    if (highlightSprite == target) {
                        hpBarValue = dealt + hpBarValue;
                    } else {
                        highlightSprite = (short) target;
                        hpBarValue = dealt;
                    }
                    highlightTimer = 30;
                    // Player melee (state 4) hits add 3 to the gauge, capped at gaugeMax; the add
                    // happens only when the first two conditions hold.
                    if (attacker == builder.startIndex && builder.nodes[attacker].state == 4 && (MainGameScreen.gaugeValue += 3) > MainGameScreen.gaugeMax) {
                        MainGameScreen.gaugeValue = MainGameScreen.gaugeMax;
                    }
                } else {
                    // Hits on the player add to its bar's trail and also raise the gauge by 3.
                    bonusBarValue = (damageValue < builder.nodes[target].health ? damageValue : builder.nodes[target].health) + bonusBarValue;
                    if ((MainGameScreen.gaugeValue += 3) > MainGameScreen.gaugeMax) {
                        MainGameScreen.gaugeValue = MainGameScreen.gaugeMax;
                    }
                }
                // Skill hits by the player and hits by projectile types 85–100 add their damage to
                // pendingGold.
                if (attacker == builder.startIndex && (builder.nodes[attacker].state == 7 || builder.nodes[attacker].state == 8 || builder.nodes[attacker].state == 9)) {
                    addPendingGold(damageValue);
                } else if (builder.nodes[attacker].typeId >= 85 && builder.nodes[attacker].typeId <= 100) {
                    addPendingGold(damageValue);
                }
                if (critical) {
                    spawnNumberLabel(target, damageValue, FloatingLabel.TYPE_CRITICAL);
                } else {
                    spawnNumberLabel(target, damageValue, FloatingLabel.TYPE_DAMAGE);
                }
            }
            int delta = -damageValue;
            // stagger true asks for a knockdown; actors of types above 25 never get one while
            // alive.
            if (builder.nodes[target].typeId > 25) {
                stagger = false;
            }
            if (builder.nodes[target].health > 0) {
                if (target == builder.startIndex) {
                    // Health is clamped to [0, maxHealth] and
                    // is mirrored into GameState.hpValues[0] for the player.
                    builder.nodes[target].health = Math.max(0, Math.min(builder.nodes[target].maxHealth, builder.nodes[target].health + delta));
                    GameState.hpValues[0] = builder.nodes[target].health;
                } else {
                    builder.nodes[target].health = Math.max(0, Math.min(builder.nodes[target].maxHealth, builder.nodes[target].health + delta));
                }
                if (delta <= 0) {
                    // Flinch: state 5, and for enemies a 3 px slide, posX + (frameStep * 2 - 1) *
                    // 3.
                    if (!stagger && builder.nodes[target].health > 0) {
                        builder.nodes[target].invincibleTimer = 0;
                        setSpriteState(target, (byte) 5);
                        if (builder.nodes[target].typeId <= 25 && target != builder.startIndex) {
                            moveToward(target, builder.nodes[target].posX + ((builder.nodes[target].frameStep() << 1) - 1) * 3, builder.nodes[target].posY, 3, false);
                        }
                    } else {
                        // Knockdown: state 11. restState sets the vertical drift that updateAll
                        // applies while knocked down: 2 px up or down when the enemy is 9–19 px
                        // above or below the player, otherwise none.
                        builder.nodes[target].invincibleTimer = 0;
                        setSpriteState(target, (byte) 11);
                        if (builder.nodes[target].typeId <= 25) {
                            if (target != builder.startIndex) {
                                if (builder.nodes[target].posY > builder.nodes[builder.startIndex].posY - 20 && builder.nodes[target].posY < builder.nodes[builder.startIndex].posY + 20) {
                                    if (builder.nodes[target].posY < builder.nodes[builder.startIndex].posY - 8) {
                                        builder.nodes[target].restState = -2;
                                    } else if (builder.nodes[target].posY > builder.nodes[builder.startIndex].posY + 8) {
                                        builder.nodes[target].restState = 2;
                                    } else {
                                        builder.nodes[target].restState = 0;
                                    }
                                } else {
                                    builder.nodes[target].restState = 0;
                                }
                            }
                            if (builder.nodes[target].health <= 0) {
                                if (builder.nodes[target].typeId >= 6) {
                                    killCount++;
                                    // skillBonus[3] adds a percentage to the kill's expReward
                                    // value.
                                    int exp = builder.nodes[target].expReward * (skillBonus[3] + 100) / 100;
                                    // Experience shrinks with the level gap: none during story
                                    // steps 0 and up, a tenth plus 1 above 18 levels, otherwise 5
                                    // percent less per level plus 1. 100 exp at a gap of 4 gives
                                    // 81, doubled to 162, or quadrupled when the store holds item
                                    // 5.
                                    byte levelGap = (byte) (builder.nodes[builder.startIndex].level - builder.nodes[target].level);
                                    if (MainGameScreen.storyStep >= 0) {
                                        exp = 0;
                                    } else if (levelGap > 18) {
                                        exp = exp / 10 + 1;
                                    } else if (levelGap > 0) {
                                        exp = exp * (100 - levelGap * 5) / 100 + 1;
                                    }
                                    int gained;
                                    if (MainGameScreen.store.hasItem(5)) {
                                        gained = exp << 2;
                                    } else {
                                        gained = exp << 1;
                                    }
                                    scoreTotal += gained;
                                    MainGameScreen.experience[MainGameScreen.selectedRole] += gained;
                                    // A level up subtracts the requirement, raises the level,
                                    // reapplies stats and refills health and gauge.
                                    if (MainGameScreen.experience[MainGameScreen.selectedRole] >= Balance.expForLevel(MainGameScreen.levels[MainGameScreen.selectedRole])) {
                                        if (MainGameScreen.levels[MainGameScreen.selectedRole] < levelCap) {
                                            MainGameScreen.experience[MainGameScreen.selectedRole] -= Balance.expForLevel(MainGameScreen.levels[MainGameScreen.selectedRole]);
                                            MainGameScreen.levels[MainGameScreen.selectedRole]++;
                                            builder.nodes[builder.startIndex].level = MainGameScreen.levels[MainGameScreen.selectedRole];
                                            Balance.applyLevelStats(builder.nodes[builder.startIndex]);
                                            builder.nodes[builder.startIndex].health = builder.nodes[builder.startIndex].maxHealth;
                                            MainGameScreen.gaugeValue = MainGameScreen.gaugeMax;
                                            spawnTextLabel(builder.startIndex, "等级提升", FloatingLabel.TYPE_TEXT);
                                        } else {
                                            MainGameScreen.experience[MainGameScreen.selectedRole] = Balance.expForLevel(MainGameScreen.levels[MainGameScreen.selectedRole]) - 1;
                                        }
                                    }
                                }
                                // noEnemies is recomputed after each enemy death. Any positive
                                // killCounts entry, or any active enemy of types 6–25 still alive
                                // or waiting to respawn, keeps it false.
                                noEnemies = true;
                                for (int slot = 0; slot < killCounts.length; slot++) {
                                    if (killCounts[slot] > 0) {
                                        noEnemies = false;
                                        break;
                                    }
                                }
                                for (int index = 0; index < builder.nodes.length; index++) {
                                    if (builder.nodes[index] != null && -1 != index && builder.nodes[index].state != 0 && builder.nodes[index].typeId >= 6
                                            && builder.nodes[index].typeId <= 25 && (builder.nodes[index].health > 0 || builder.nodes[index].cooldown > 0)) {
                                        noEnemies = false;
                                        break;
                                    }
                                }
                                // In spawn modes a cleared field advances levelIndex, and endless
                                // mode spawns the next wave at once.
                                if (spawnMode != -1 && noEnemies) {
                                    if (levelIndex < 127) {
                                        levelIndex++;
                                    }
                                    if (spawnMode == 0) {
                                        spawnEndlessWave();
                                        noEnemies = false;
                                    }
                                }
                            }
                        } else if (builder.nodes[target].health <= 0 && builder.nodes[target].typeId == 51) {
                            // A type-51 actor with level 1–4 leaves an actor of type level + 40
                            // when destroyed. Its flagBytes entry records the kill either way.
                            if (builder.nodes[target].level > 0 && builder.nodes[target].level <= 4) {
                                spawnSprite(target, (short) (builder.nodes[target].level + 40), builder.nodes[target].posX, builder.nodes[target].posY, 0, 0);
                            }
                            SlotTable.flagBytes[builder.nodes[target].backupSlot] = 1;
                        }
                        // An enemy whose armed script (mode 1) has trigger kind 2 fires it on
                        // death, with the source found from the event's flags.
                        if (builder.nodes[target].health <= 0 && builder.nodes[target].hasScript && builder.nodes[target].parent.kind != -1 && builder.nodes[target].parent.mode == 1
                                && checkFlag(builder.nodes[target].parent.stage, 2)) {
                            int source = findParent(builder.nodes[target].parent, -1, target);
                            handleEvent(builder.nodes[target].parent, source, target);
                        }
                    }
                }
            }
            // Dead targets clear both waitTicks links, so neither keeps a stale hit partner.
            if (builder.nodes[target].health <= 0) {
                builder.nodes[attacker].waitTicks = -1;
                builder.nodes[target].waitTicks = -1;
            }
        }
    }

    /**
     * Uses the same slot search as spawnNumberLabel.
     */
    private void spawnTextLabel(int index, String text, int style) {
        for (int slot = 0; slot < 20; slot++) {
            if (builder.caches[slot].state == 0) {
                builder.caches[slot].showText(index, text, style);
                break;
            }
        }
    }

    /**
     * Chooses a walking destination for an enemy, storing x in targetIndex and y in lastTarget.
     */
    private void pickAttackTarget(int index, boolean unused) {
        int step = 40;
        // An enemy already inside the 40 by 50 box around the player moves to 30 px left or right
        // of the player, at the player's height.
        if (ScreenUtils.boxesOverlap(builder.nodes[index].getRect(50), new int[]{builder.nodes[builder.startIndex].posX - 20, builder.nodes[builder.startIndex].posY - 25, 40, 50}) == 1) {
            if (ScreenUtils.randomBelow(2) == 0) {
                builder.nodes[index].targetIndex = builder.nodes[builder.startIndex].posX - 30;
            } else {
                builder.nodes[index].targetIndex = builder.nodes[builder.startIndex].posX + 30;
            }
            builder.nodes[index].lastTarget = builder.nodes[builder.startIndex].posY;
        } else {
            int dx = Math.abs(builder.nodes[index].posX - builder.nodes[builder.startIndex].posX);
            int dy = Math.abs(builder.nodes[index].posY - builder.nodes[builder.startIndex].posY);
            // Otherwise it closes in horizontally by 40 px with a chance of (dx - 2 * dy) / 10 +
            // 50 percent; dx 200 and dy 20 give 66, so a large vertical gap favours the later
            // vertical moves.
            if (ScreenUtils.randomBelow(100) < (dx - (dy << 1)) / 10 + 50) {
                if (builder.nodes[index].posX > builder.nodes[builder.startIndex].posX) {
                    builder.nodes[index].targetIndex = builder.nodes[index].posX - 40;
                    builder.nodes[index].lastTarget = builder.nodes[index].posY;
                } else {
                    builder.nodes[index].targetIndex = builder.nodes[index].posX + 40;
                    builder.nodes[index].lastTarget = builder.nodes[index].posY;
                }
            } else if (ScreenUtils.randomBelow(100) < 35) {
                if (builder.nodes[index].posY > builder.nodes[builder.startIndex].posY) {
                    builder.nodes[index].targetIndex = builder.nodes[index].posX;
                    builder.nodes[index].lastTarget = builder.nodes[index].posY - (dy < 40 ? 20 : step);
                } else {
                    builder.nodes[index].targetIndex = builder.nodes[index].posX;
                    builder.nodes[index].lastTarget = (dy < 40 ? 20 : step) + builder.nodes[index].posY;
                }
            } else if (ScreenUtils.randomBelow(100) < 50) {
                builder.nodes[index].targetIndex = builder.nodes[index].posX;
                builder.nodes[index].lastTarget = builder.nodes[index].posY + 40;
            } else {
                builder.nodes[index].targetIndex = builder.nodes[index].posX;
                builder.nodes[index].lastTarget = builder.nodes[index].posY - 40;
            }
        }
    }

    /**
     * Draws MainGameScreen.textPanel inside a 260-wide clip. Multi-page text scrolls up 2 px per
     * call and restarts from below once it has scrolled 10 px past its end; setInfoText prepares
     * the panel and scrollIndex.
     */
    public static void drawInfoText(Graphics g, int x, int y, int height) {
        g.setClip(x, y, 260, height);
        if (MainGameScreen.textPanel.getPageCount() > 1) {
            if ((MainGameScreen.scrollIndex += 2) > MainGameScreen.textPanel.getTextHeight() + 10) {
                MainGameScreen.scrollIndex = -height;
            }
            MainGameScreen.textPanel.draw(g, x, y - MainGameScreen.scrollIndex);
        } else {
            MainGameScreen.textPanel.draw(g, x, y);
        }
    }

    /**
     * Draws a bar filled value / max of width, growing from the left or from the right end. A
     * trailColor of 0 or more also draws the recent-damage trail next to the fill and shrinks it
     * by max / 25 per call, so a full trail fades in 25 frames; -1 draws no trail. fromLeft picks
     * bonusBarValue as the trail, otherwise hpBarValue. max must not be 0.
     */
    private static void drawGauge(Graphics g, int x, int y, int width, int value, int max, int trailColor, boolean fromLeft, int[] stripe) {
        if (value > max) {
            value = max;
        }
        // Width 131, value 50 and max 200 give 32 px.
        int filled = width * value / max;
        int trail;
        if (fromLeft) {
            trail = bonusBarValue * width / max;
        } else {
            trail = hpBarValue * width / max;
        }
        // A live value shows at least 1 px when trailColor is above 0.
        if (trailColor > 0 && value > 0 && filled == 0) {
            filled = 1;
        }
        if (filled > 0) {
            if (fromLeft) {
                MainGameScreen.drawStripes(g, stripe, x - 1, y, filled + 1);
            } else {
                MainGameScreen.drawStripes(g, stripe, x + width - filled - 1, y, filled + 1);
            }
        }
        if (trailColor >= 0) {
            if (fromLeft) {
                g.setColor(trailColor);
                g.fillRect(filled + x, y, trail, 7);
            } else {
                g.setColor(trailColor);
                g.fillRect(x + width - filled - trail, y, trail, 7);
            }
            if (fromLeft) {
                if (bonusBarValue > 0 && (bonusBarValue -= max / 25) < 0) {
                    bonusBarValue = 0;
                }
            } else if (hpBarValue > 0 && (hpBarValue -= max / 25) < 0) {
                hpBarValue = 0;
            }
        }
    }

    public static void setInfoText(String text, int height) {
        // Multi-page text starts with scrollIndex at -height, so the first line scrolls in from
        // the bottom.
        MainGameScreen.textPanel.setSize(300, height);
        MainGameScreen.textPanel.setFont(MainGameScreen.font);
        MainGameScreen.textPanel.setText(text);
        MainGameScreen.textPanel.setDefaultColor(2677654);
        MainGameScreen.scrollIndex = 0;
        if (MainGameScreen.textPanel.getPageCount() > 1) {
            MainGameScreen.scrollIndex = -height;
        }
    }

    /**
     * Remembers the stage and slot for advanceScene. When the first cell of Balance.emptyRoute is
     * not 1, the player goes idle and a walking target is stopped.
     */
    private void beginStage(short stage, int slot) {
        this.pendingStage = stage;
        this.targetSlot = slot;
        routeCells = Balance.emptyRoute();
        if (routeCells[0] == 1) {
            dialogIndex = -1;
            if (dialogIndex >= 0) {
                dialogSlot = -1;
                nextState = 45;
                setSpriteState(builder.startIndex, (byte) 2);
            }
        } else {
            setSpriteState(builder.startIndex, (byte) 2);
            if (builder.nodes[this.targetSlot].state == 3) {
                setSpriteState(this.targetSlot, (byte) 2);
            }
        }
    }

    /**
     * Starts a skill (state 7 with an 80-frame cooldown) when the cooldown has run out and the
     * player is within verticalReach rows. The player must also lie between minReach and maxReach
     * px on the side the enemy faces (larger x when frameStep is 0), skill must not be 0, and a
     * roll under chance must succeed. Returns false while cooling down or when any test fails.
     */
    private boolean tryTriggerAttack(int index, int minReach, int maxReach, int verticalReach, int skill, int chance) {
        boolean inRange = true;
        boolean triggered = false;
        if (builder.nodes[index].attackCooldown <= 0) {
            if (builder.nodes[builder.startIndex].posY > builder.nodes[index].posY - verticalReach && builder.nodes[builder.startIndex].posY < builder.nodes[index].posY + verticalReach) {
                if (builder.nodes[index].frameStep() == 0) {
                    if (builder.nodes[builder.startIndex].posX > builder.nodes[index].posX + minReach && builder.nodes[builder.startIndex].posX < builder.nodes[index].posX + maxReach && skill != 0
                            && ScreenUtils.randomBelow(100) < chance) {
                        setSpriteState(index, (byte) 7);
                        builder.nodes[index].attackCooldown = 80;
                    } else {
                        inRange = false;
                    }
                } else if (builder.nodes[builder.startIndex].posX < builder.nodes[index].posX - minReach && builder.nodes[builder.startIndex].posX > builder.nodes[index].posX - maxReach && skill != 0
                        && ScreenUtils.randomBelow(100) < chance) {
                    setSpriteState(index, (byte) 7);
                    builder.nodes[index].attackCooldown = 80;
                } else {
                    inRange = false;
                }
            } else {
                inRange = false;
            }
            triggered = inRange;
        }
        return triggered;
    }

    // a negative speed moves by (targetX, targetY) as a relative step instead of toward a point
    private boolean moveToward(int index, int targetX, int targetY, int speed, boolean animate) {
        boolean moved = false;
        if (speed < 0 || builder.nodes[index].posX != targetX || builder.nodes[index].posY != targetY) {
            // With animate, the walk state 3 is set and phase turned to the direction taken;
            // setSpriteState is reapplied so the animation follows.
            if (animate && builder.nodes[index].state != 3) {
                setSpriteState(index, (byte) 3);
            }
            boundsBuf = builder.nodes[index].getRect(50);
            if (speed >= 0) {
                if (builder.nodes[index].posX == targetX) {
                    moveDx = 0;
                    moveDy = speed;
                } else if (builder.nodes[index].posY == targetY) {
                    moveDx = speed;
                    moveDy = 0;
                } else {
                    moveDy = Math.abs(targetY - builder.nodes[index].posY) * speed
                            / (Math.abs(targetX - builder.nodes[index].posX) + Math.abs(targetY - builder.nodes[index].posY));
                    moveDx = speed - moveDy;
                }
                if (moveDy != 0) {
                    if (builder.nodes[index].posY > targetY) {
                        // clampMove direction codes: 0 up, 1 right, 2 down, 3 left.
                        builder.nodes[index].posY = Math.max(targetY, builder.nodes[index].posY - builder.clampMove(boundsBuf, 0, moveDy, builder.nodes[index].moveFlags));
                        if (animate && builder.nodes[index].phase != 0) {
                            builder.nodes[index].phase = 0;
                            setSpriteState(index, builder.nodes[index].state);
                        }
                    } else if (builder.nodes[index].posY < targetY) {
                        builder.nodes[index].posY = Math.min(targetY, builder.nodes[index].posY + builder.clampMove(boundsBuf, 2, moveDy, builder.nodes[index].moveFlags));
                        if (animate && builder.nodes[index].phase != 2) {
                            builder.nodes[index].phase = 2;
                            setSpriteState(index, builder.nodes[index].state);
                        }
                    }
                }
                // For kinds below 3, a vertical step that went nowhere hands the whole speed to x,
                // so the actor slides along walls.
                if (builder.nodes[index].kind < 3 && builder.nodes[index].posX != targetX && builder.nodes[index].posY == builder.nodes[index].prevY) {
                    moveDx = speed;
                    moveDy = 0;
                }
                if (moveDx != 0) {
                    if (builder.nodes[index].posX > targetX) {
                        builder.nodes[index].posX = Math.max(targetX, builder.nodes[index].posX - builder.clampMove(boundsBuf, 3, moveDx, builder.nodes[index].moveFlags));
                        if (animate && builder.nodes[index].phase != 3) {
                            builder.nodes[index].phase = 3;
                            setSpriteState(index, builder.nodes[index].state);
                        }
                    } else if (builder.nodes[index].posX < targetX) {
                        builder.nodes[index].posX = Math.min(targetX, builder.nodes[index].posX + builder.clampMove(boundsBuf, 1, moveDx, builder.nodes[index].moveFlags));
                        if (animate && builder.nodes[index].phase != 1) {
                            builder.nodes[index].phase = 1;
                            setSpriteState(index, builder.nodes[index].state);
                        }
                    }
                }
            } else {
                // Negative speed: targetX and targetY are the step itself, each side clamped the
                // same way.
                moveDx = targetX;
                moveDy = targetY;
                if (moveDx > 0) {
                    builder.nodes[index].posX += builder.clampMove(boundsBuf, 1, moveDx, builder.nodes[index].moveFlags);
                } else if (moveDx < 0) {
                    builder.nodes[index].posX -= builder.clampMove(boundsBuf, 3, -moveDx, builder.nodes[index].moveFlags);
                }
                if (moveDy > 0) {
                    builder.nodes[index].posY += builder.clampMove(boundsBuf, 2, moveDy, builder.nodes[index].moveFlags);
                } else if (moveDy < 0) {
                    builder.nodes[index].posY -= builder.clampMove(boundsBuf, 0, -moveDy, builder.nodes[index].moveFlags);
                }
            }
            if ((speed < 0 || builder.nodes[index].posX != targetX || builder.nodes[index].posY != targetY)
                    && (builder.nodes[index].posX != builder.nodes[index].prevX || builder.nodes[index].posY != builder.nodes[index].prevY)) {
                moved = true;
            }
        }
        return moved;
    }

    /**
     * Draws the room map: 24 px cells centred under the title, one tile frame per marked cell, a
     * pulsing frame on the cursor cell, and a three-line legend.
     */
    private static void drawMap(Graphics g) {
        MainGameScreen.drawBackground(g);
        MainGameScreen.drawTitle(g, GameTexts.tabNames[5], true);
        // With 5 columns the map starts at x = (320 - 120) / 2 = 100.
        int left = (320 - tileGrid[1].length * 24) / 2;
        int top = (168 - tileGrid.length * 24) / 2 + 55;
        int tiles = map1Id;
        int cursor = map2Id;
        short[][] grid = tileGrid;
        int cellWidth = ImageCache.images[tiles].getWidth() / 18;
        int cellHeight = ImageCache.images[tiles].getHeight();
        // Row 0 holds positions, not cells, so drawing starts at row 1.
        for (int row = 1; row < grid.length; row++) {
            for (int col = 0; col < grid[row].length; col++) {
                // The special, bonus and enterable bits take tile frames 16, 17 and 18; a visited
                // room uses its side bits as frame 1–15, and frame 0 draws nothing.
                int frame = 0;
                if ((grid[row][col] & 0x10) != 0) {
                    frame = 16;
                } else if ((grid[row][col] & 0x20) != 0) {
                    frame = 17;
                } else if ((grid[row][col] & 0x40) != 0) {
                    frame = 18;
                } else if ((grid[row][col] & 0x80) != 0) {
                    frame = grid[row][col] & 0xf;
                }
                if (frame > 0) {
                    g.setClip(col * cellWidth + left, (row - 1) * cellHeight + top, cellWidth, cellHeight);
                    Image image = ImageCache.images[tiles];
                    // Frames count from 1, so the strip shifts left by frame - 1 cells inside the
                    // cell clip.
                    frame--;
                    g.drawImage(image, col * cellWidth + left - frame * cellWidth, (row - 1) * cellHeight + top, 20);
                }
            }
        }
        // The cursor frame grows by 0, 1, 2, 1 px over four frames.
        int pulse;
        if (MainGameScreen.frameCounter % 4 == 3) {
            pulse = 1;
        } else {
            pulse = MainGameScreen.frameCounter % 4;
        }
        ScreenUtils.drawTiledFrame(g, cursor, grid[0][2] * cellWidth + left - pulse, (grid[0][3] - 1) * cellHeight + top - pulse, (pulse << 1) + cellWidth, cellHeight + (pulse << 1),
                -100);
        // Legend rows use tile frames 15–17 beside GameTexts.roomLabels.
        for (int line = 0; line < 3; line++) {
            g.setClip(40, line * 20 + 216, 24, 24);
            g.drawImage(ImageCache.images[map1Id], 40 - (line + 15) * 24, line * 20 + 216, 20);
            g.setClip(0, 0, 320, 240);
            g.setColor(3079849);
            g.drawString(GameTexts.roomLabels[line], 66, line * 20 + 216, 20);
        }
        MainGameScreen.drawSoftKey(g, (byte) 1);
        MainGameScreen.drawSoftKey(g, (byte) 2);
    }

    /**
     * With remove true, waiting enemies (state 1) vanish, the rest lose all health and are knocked
     * down, pending respawns are cancelled and noEnemies is set. With remove false, active enemies
     * are only knocked down, which is how the bomb stuns without damage; enemies locked in a skill
     * state get 5 invincible frames instead.
     */
    private void clearEnemies(boolean remove) {
        for (int index = 0; index < builder.nodes.length; index++) {
            if (builder.nodes[index] != null) {
                if (builder.nodes[index].state != 0 && builder.nodes[index].typeId >= 6 && builder.nodes[index].typeId <= 25) {
                    if (remove && builder.nodes[index].state == 1) {
                        builder.nodes[index].state = 0;
                    } else {
                        if (remove) {
                            builder.nodes[index].health = 0;
                        }
                        setSpriteState(index, (byte) 11);
                    }
                }
                if (remove && builder.nodes[index].cooldown > 0) {
                    builder.nodes[index].cooldown = 0;
                }
            }
        }
        if (remove) {
            noEnemies = true;
        }
    }

    /**
     * Decides one frame for an idle or walking enemy of types 6–25: ranged skills for types 16–20,
     * melee when the player is in reach, otherwise walking to a target and idling. pushState is
     * the idle countdown, and reach is the depth below the enemy that melee covers.
     */
    private void updateEnemyAI(int index, int reach) {
        builder.nodes[index].pushState--;
        if (builder.nodes[index].pushState < 0) {
            builder.nodes[index].pushState = 0;
        }
        // Only enemies within 220 px of the screen centre decide; the rest keep their state.
        if (Math.abs(builder.nodes[index].posX - (builder.camera.scrollX + 160)) <= 220 && (builder.nodes[index].state == 3 || builder.nodes[index].state == 2)) {
            boolean acted;
            // Enemies start nothing while the player is in state 10.
            if (builder.nodes[builder.startIndex].state != 10) {
                // Skill attempts come only every 10th frame. Type 16 reaches 10–120 px ahead, 17
                // up to 150, both in a 40 px band; types 18–20 reach 200 px ahead and 100 px
                // vertically. minY is the skill value passed in.
                if (MainGameScreen.frameCounter % 10 == 0) {
                    switch (builder.nodes[index].typeId) {
                        case 16:
                            acted = tryTriggerAttack(index, 10, 120, 40, builder.nodes[index].minY, builder.nodes[index].skillChance);
                            break;
                        case 17:
                            acted = tryTriggerAttack(index, 0, 150, 40, builder.nodes[index].minY, builder.nodes[index].skillChance);
                            break;
                        case 18:
                            acted = tryTriggerAttack(index, 0, 200, 100, builder.nodes[index].minY, builder.nodes[index].skillChance);
                            break;
                        case 19:
                            acted = tryTriggerAttack(index, 0, 200, 100, builder.nodes[index].minY, builder.nodes[index].skillChance);
                            break;
                        case 20:
                            acted = tryTriggerAttack(index, 0, 200, 100, builder.nodes[index].minY, builder.nodes[index].skillChance);
                            break;
                        default:
                            acted = false;
                            break;
                    }
                    if (acted) {
                        builder.nodes[index].targetIndex = -1;
                    }
                } else {
                    acted = false;
                }
                // Melee starts when the player is between 12 px above and reach px below, and
                // ahead within meleeReach px on the facing side. The enemy then gets a 30-tick
                // cooldown.
                if (builder.nodes[index].attackCooldown == 0 && builder.nodes[builder.startIndex].posY > builder.nodes[index].posY - 12
                        && builder.nodes[builder.startIndex].posY < builder.nodes[index].posY + reach) {
                    if (!acted && builder.nodes[index].frameStep() == 0 && builder.nodes[builder.startIndex].posX > builder.nodes[index].posX
                            && builder.nodes[builder.startIndex].posX < builder.nodes[index].posX + builder.nodes[index].meleeReach) {
                        setSpriteState(index, (byte) 4);
                        acted = true;
                    } else if (!acted && builder.nodes[index].frameStep() == 1 && builder.nodes[builder.startIndex].posX < builder.nodes[index].posX
                            && builder.nodes[builder.startIndex].posX > builder.nodes[index].posX - builder.nodes[index].meleeReach) {
                        setSpriteState(index, (byte) 4);
                        acted = true;
                    }
                }
                // Any attack starts a 30-frame cooldown, and half the time the enemy then sets a
                // target 40 px up or down.
                if (acted) {
                    builder.nodes[index].attackCooldown = 30;
                }
                if (acted && ScreenUtils.randomBelow(100) < 50) {
                    if (ScreenUtils.randomBelow(100) < 50) {
                        builder.nodes[index].targetIndex = builder.nodes[index].posX;
                        builder.nodes[index].lastTarget = builder.nodes[index].posY - 40;
                    } else {
                        builder.nodes[index].targetIndex = builder.nodes[index].posX;
                        builder.nodes[index].lastTarget = builder.nodes[index].posY + 40;
                    }
                }
            } else {
                acted = false;
            }
            // Walks only when no attack was started and the idle countdown has ended.
            if (!acted && builder.nodes[index].pushState == 0) {
                // Enemies outside the level's x range walk back in at their moveSpeed
                // before doing anything else.
                if (builder.nodes[index].posX < builder.nodes[index].getRect(50)[3] / 2) {
                    setSpriteState(index, (byte) 3);
                    builder.nodes[index].posX += builder.nodes[index].moveSpeed;
                } else if (builder.nodes[index].posX > CodeBuilder.mapCols * CodeBuilder.tileWidth + builder.nodes[index].getRect(50)[3] / 2) {
                    setSpriteState(index, (byte) 3);
                    builder.nodes[index].posX -= builder.nodes[index].moveSpeed;
                } else {
                    if (builder.nodes[index].targetIndex == -1) {
                        pickAttackTarget(index, false);
                    }
                    // Turns to face the player before walking: phase 3 faces lower x, 1 higher x.
                    if (builder.nodes[index].frameStep() == 0 && builder.nodes[index].posX > builder.nodes[builder.startIndex].posX) {
                        builder.nodes[index].phase = 3;
                    } else if (builder.nodes[index].frameStep() == 1 && builder.nodes[index].posX < builder.nodes[builder.startIndex].posX) {
                        builder.nodes[index].phase = 1;
                    }
                    // Arrival, or being stuck, idles the enemy for attackState ticks and may pick a
                    // new target at once.
                    if (!moveToward(index, builder.nodes[index].targetIndex, builder.nodes[index].lastTarget, builder.nodes[index].moveSpeed, true)) {
                        setSpriteState(index, (byte) 2);
                        builder.nodes[index].pushState = builder.nodes[index].attackState;
                        // The re-target chance is aggression plus, within 100 px Manhattan
                        // distance, half of the remainder: aggression 40 at distance 80 gives 40 +
                        // 30 = 70 percent.
                        int distance = Math.abs(builder.nodes[index].posX - builder.nodes[builder.startIndex].posX) + Math.abs(builder.nodes[index].posY - builder.nodes[builder.startIndex].posY);
                        int roll = ScreenUtils.randomBelow(100);
                        byte aggression = builder.nodes[index].aggression;
                        if (roll < (distance < 100 ? (100 - builder.nodes[index].aggression) / 2 : 0) + aggression) {
                            // Types 8 and 10 keep their distance. Inside a 70 px column around the
                            // player they move 80 px to either side; otherwise they close in by 40
                            // px horizontally or by up to 40 px of the vertical gap.
                            if (builder.nodes[index].typeId != 8 && builder.nodes[index].typeId != 10) {
                                pickAttackTarget(index, false);
                            } else if (ScreenUtils.boxesOverlap(builder.nodes[index].getRect(50),
                                    new int[]{builder.nodes[builder.startIndex].posX - 35, builder.nodes[builder.startIndex].posY - 200, 70, 400}) == 1) {
                                if (ScreenUtils.randomBelow(2) == 0) {
                                    builder.nodes[index].targetIndex = builder.nodes[builder.startIndex].posX - 80;
                                } else {
                                    builder.nodes[index].targetIndex = builder.nodes[builder.startIndex].posX + 80;
                                }
                                builder.nodes[index].lastTarget = builder.nodes[index].posY;
                            } else {
                                Math.abs(builder.nodes[index].posX - builder.nodes[builder.startIndex].posX);
                                int dy = Math.abs(builder.nodes[index].posY - builder.nodes[builder.startIndex].posY);
                                if (ScreenUtils.randomBelow(100) < 30) {
                                    if (builder.nodes[index].posX > builder.nodes[builder.startIndex].posX) {
                                        builder.nodes[index].targetIndex = builder.nodes[index].posX - 40;
                                        builder.nodes[index].lastTarget = builder.nodes[index].posY;
                                    } else {
                                        builder.nodes[index].targetIndex = builder.nodes[index].posX + 40;
                                        builder.nodes[index].lastTarget = builder.nodes[index].posY;
                                    }
                                } else if (ScreenUtils.randomBelow(100) < 45) {
                                    if (builder.nodes[index].posY > builder.nodes[builder.startIndex].posY) {
                                        builder.nodes[index].targetIndex = builder.nodes[index].posX;
                                        builder.nodes[index].lastTarget = builder.nodes[index].posY - (dy >= 40 ? 40 : dy);
                                    } else {
                                        builder.nodes[index].targetIndex = builder.nodes[index].posX;
                                        builder.nodes[index].lastTarget = (dy >= 40 ? 40 : dy) + builder.nodes[index].posY;
                                    }
                                } else if (ScreenUtils.randomBelow(100) < 50) {
                                    builder.nodes[index].targetIndex = builder.nodes[index].posX;
                                    builder.nodes[index].lastTarget = builder.nodes[index].posY + 40;
                                } else {
                                    builder.nodes[index].targetIndex = builder.nodes[index].posX;
                                    builder.nodes[index].lastTarget = builder.nodes[index].posY - 40;
                                }
                            }
                            // Picking a new target ends the idle wait at once.
                            builder.nodes[index].pushState = 0;
                        }
                    }
                }
            } else if (builder.nodes[index].state == 2) {
                // Enemies that acted or are still idling keep turning to face the player.
                if (builder.nodes[index].frameStep() == 0 && builder.nodes[index].posX > builder.nodes[builder.startIndex].posX) {
                    builder.nodes[index].phase = 3;
                    setSpriteState(index, (byte) 2);
                } else if (builder.nodes[index].frameStep() == 1 && builder.nodes[index].posX < builder.nodes[builder.startIndex].posX) {
                    builder.nodes[index].phase = 1;
                    setSpriteState(index, (byte) 2);
                }
            }
        }
    }

    /**
     * Draws one play frame: map, flash overlay, actors and shadows in drawOrder, labels, edge
     * masks and borders, the enemy and player bars, skill and bomb icons, the wave number, the
     * exit arrow, letterbox bars, tutorial hint and reward number. It also advances the flash,
     * trail, fade and reward counters, so these move as fast as frames are drawn.
     */
    private void drawWorld(Graphics g) {
        g.setClip(0, 0, 320, 240);
        // The map gets the shake on x and only a positive shake on y.
        builder.drawTo(g, shakeOffset + builder.camera.scrollX, (shakeOffset < 0 ? 0 : shakeOffset) + builder.camera.scrollY);
        // picks which of the two flash colours is shown on each frame
        byte[] flashPattern = {0, 0, 1, 1, 0, 1, 1, 0, 1, 0, 0, 1, 1, 0, 1, 0, 0, 0, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        if (flashIndex >= 0) {
            if (MainGameScreen.nextScene == -7) {
                // flashIndex advances only on frames drawn while MainGameScreen.nextScene is -7.
                flashIndex++;
            }
            if (flashIndex >= flashLimit) {
                flashIndex = -1;
            } else {
                g.setClip(0, 0, 320, 240);
                // Frames past the end of the pattern use entry 0.
                g.setColor(flashColors[flashPattern[flashIndex >= flashPattern.length ? 0 : flashIndex]]);
                g.fillRect(0, 0, 320, 240);
                // The bomb flash (limit 92) transforms the player on flash frame 7: the type moves
                // up by 3, rageTicks is set, attackBonus becomes a fifth of attackPower, health rises by
                // 30% and the gauge by 30% of max, and enemies are knocked down without damage.
                if (flashLimit == 92 && MainGameScreen.nextScene == -7 && flashIndex == 7) {
                    rageTicks = rageDuration + skillBonus[7];
                    builder.nodes[builder.startIndex].typeId += 3;
                    MainGameScreen.lastRole = (byte) builder.nodes[builder.startIndex].typeId;
                    attackBonus = (short) (builder.nodes[builder.startIndex].attackPower / 5);
                    builder.nodes[builder.startIndex].refreshData();
                    builder.nodes[builder.startIndex].state = 2;
                    builder.nodes[builder.startIndex].animId = -1;
                    builder.nodes[builder.startIndex].setAnim(builder.nodes[builder.startIndex].frameStep() + 1);
                    Balance.applyStageStats(builder.nodes[builder.startIndex], 0);
                    // 30% of maxHealth: 500 restores 150, capped at full.
                    builder.nodes[builder.startIndex].health += builder.nodes[builder.startIndex].maxHealth * 3 / 10;
                    if (builder.nodes[builder.startIndex].health > builder.nodes[builder.startIndex].maxHealth) {
                        builder.nodes[builder.startIndex].health = builder.nodes[builder.startIndex].maxHealth;
                    }
                    if ((MainGameScreen.gaugeValue += MainGameScreen.gaugeMax * 3 / 10) > MainGameScreen.gaugeMax) {
                        MainGameScreen.gaugeValue = MainGameScreen.gaugeMax;
                    }
                    clearEnemies(false);
                    // Setting flashIndex to the limit ends the flash on the next drawn frame.
                    flashIndex = 92;
                }
            }
        }
        // Actors are drawn from the end of drawOrder: lowest layer first and, within a layer, top
        // to bottom. When the first layer-1 actor is reached, shadows for every layer-1 actor are
        // drawn first so they sit beneath them.
        int order = visibleCount - 1;
        boolean shadowsPending = true;
        for (; order >= 0; order--) {
            int index = drawOrder[order];
            if (shadowsPending && builder.nodes[index].layer == 1) {
                shadowsPending = false;
                g.setClip(0, 0, 320, 240);
                for (int shadowOrder = order; shadowOrder >= 0; shadowOrder--) {
                    int shadowIndex = drawOrder[shadowOrder];
                    if (builder.nodes[shadowIndex].layer > 1) {
                        break;
                    }
                    // Shadows are drawn only for active actors of type 35 and below.
                    if (builder.nodes[shadowIndex].typeId <= 35 && builder.nodes[shadowIndex].state != 0 && builder.nodes[shadowIndex].state != 1) {
                        g.drawImage(ImageCache.images[shadowImageId], builder.nodes[shadowIndex].posX - (builder.camera.scrollX + shakeOffset),
                                builder.nodes[shadowIndex].posY - (builder.camera.scrollY + (shakeOffset >> 1)), 3);
                    }
                }
            }
            // During a flash only types up to 25 are drawn, and the bomb flash (limit above 80)
            // shows only the player.
            if ((builder.nodes[index].typeId <= 25 || flashIndex < 0) && (flashIndex < 0 || !(flashLimit > 80 && index != builder.startIndex))) {
                // Pickups blink during their last 40 waitTicks, drawn on two of every four frames.
                if (builder.nodes[index].typeId >= 49 && builder.nodes[index].typeId <= 50) {
                    if (builder.nodes[index].waitTicks >= 40 || MainGameScreen.frameCounter % 4 <= 1) {
                        builder.nodes[index].paint(g, builder.camera.scrollX + shakeOffset, builder.camera.scrollY + (shakeOffset >> 1));
                    }
                } else if (builder.nodes[index].state == 6 && MainGameScreen.frameCounter % 4 > 1) {
                    if (builder.nodes[index].typeId > 25) {
                        builder.nodes[index].paint(g, builder.camera.scrollX + shakeOffset, builder.camera.scrollY + (shakeOffset >> 1));
                    }
                } else if (index != builder.startIndex || builder.nodes[index].invincibleTimer <= 5 || MainGameScreen.frameCounter % 2 <= 0) {
                    if (builder.nodes[index].typeId == 161) {
                        if (noEnemies) {
                            builder.nodes[index].paint(g, builder.camera.scrollX + shakeOffset, builder.camera.scrollY + (shakeOffset >> 1));
                        }
                    } else {
                        builder.nodes[index].paint(g, builder.camera.scrollX + shakeOffset, builder.camera.scrollY + (shakeOffset >> 1));
                    }
                }
                // Rage countdown over the player in its last 100 ticks: rageTicks / 20 + 1 shows 5
                // at 99 and 1 at 19.
                if (index == builder.startIndex && rageTicks > 0 && rageTicks <= 100) {
                    ScreenUtils.drawDigits(g, damageDigitsId, rageTicks / 20 + 1, builder.nodes[index].posX - ImageCache.images[damageDigitsId].getWidth() / 20 - builder.camera.scrollX,
                            builder.nodes[index].posY - builder.camera.scrollY - 80, ImageCache.images[damageDigitsId].getWidth() / 10, 1, 0, 0);
                }
            }
        }
        for (int slot = 0; slot < 20; slot++) {
            if (builder.caches[slot].state != 0) {
                builder.caches[slot].render(g, builder.camera.scrollX, builder.camera.scrollY);
            }
        }
        // At the left or right end of the map, a shake would show past the map's edge, so that
        // strip is painted black.
        if (shakeOffset != 0) {
            if (builder.camera.scrollX == 0 && shakeOffset < 0) {
                g.setColor(0);
                g.setClip(0, 0, -shakeOffset, 240);
                g.fillRect(0, 0, -shakeOffset, 240);
            } else if (builder.camera.scrollX == (CodeBuilder.mapCols << builder.shiftX) - 320 && shakeOffset > 0) {
                g.setColor(0);
                g.setClip(320 - shakeOffset, 0, shakeOffset, 240);
                g.fillRect(320 - shakeOffset, 0, shakeOffset, 240);
            }
        }
        g.setColor(0);
        g.setClip(0, 0, 320, 240);
        if (borderX > 0) {
            g.fillRect(0, 0, borderX, 240);
            g.fillRect(320 - borderX, 0, borderX, 240);
        }
        if (borderY > 0) {
            g.fillRect(0, 0, 320, borderY);
            g.fillRect(0, 240 - borderY, 320, borderY);
        }
        g.setClip(0, 0, 320, 240);
        // numberFontId holds 13 glyphs; the two glyphs from index 10 label each level number.
        int digitWidth = ImageCache.images[numberFontId].getWidth() / 13;
        // Top-right bar for the last enemy hit, with its level when its type is 25 or below.
        if (highlightSprite >= 0) {
            g.setClip(0, 0, 320, 240);
            g.setColor(0);
            g.fillRect(200, 18, 120, 13);
            g.setColor(5789784);
            g.fillRect(201, 19, 118, 11);
            g.setColor(16711167);
            g.fillRect(202, 20, 116, 9);
            g.setColor(0);
            g.fillRect(203, 21, 114, 7);
            drawGauge(g, 202, 21, 114, builder.nodes[highlightSprite].health, builder.nodes[highlightSprite].maxHealth, 16685722, false, SpriteTables.paletteC);
            if (builder.nodes[highlightSprite].typeId <= 25) {
                g.setClip(205, 31, digitWidth << 1, 10);
                g.drawImage(ImageCache.images[numberFontId], 205 - digitWidth * 10, 31, 20);
                ScreenUtils.drawDigits(g, numberFontId, builder.nodes[highlightSprite].level, (digitWidth << 1) + 1 + 205, 31, digitWidth, 1, 2, 20);
            }
        }
        g.setClip(0, 0, 320, 240);
        g.setColor(0);
        g.fillRect(0, 209, 320, 31);
        g.setClip(3, 220, digitWidth << 1, 10);
        g.drawImage(ImageCache.images[numberFontId], 3 - digitWidth * 10, 220, 20);
        int levelX = (digitWidth << 1) + 1 + 3;
        ScreenUtils.drawDigits(g, numberFontId, builder.nodes[builder.startIndex].level, levelX, 220, digitWidth, 1, 2, 20);
        int barX = levelX + 20;
        g.setClip(0, 0, 320, 240);
        g.setColor(16777215);
        g.fillRect(barX + 8, 215, 134, 9);
        g.fillRect(barX + 8, 228, 134, 9);
        // Player health with a trail, then the gauge with none (trailColor -1).
        drawGauge(g, barX + 10, 216, 131, builder.nodes[builder.startIndex].health, builder.nodes[builder.startIndex].maxHealth, 13242641, true, SpriteTables.paletteC);
        drawGauge(g, barX + 10, 229, 131, MainGameScreen.gaugeValue, MainGameScreen.gaugeMax, -1, true, SpriteTables.paletteD);
        int iconX = barX + 153;
        int iconY = 210;
        // ready[0] is set when the gauge covers the skill cost thresholds[0]. ready[1] is set when
        // bombs remain outside rage, or when the gauge reaches thresholds[2] during rage. Ready
        // icons bob by 0, 1, 2, 2 px over four frames.
        boolean[] ready = {MainGameScreen.gaugeValue >= Balance.thresholds[0], rageTicks <= 0 ? bombCount + skillBonus[8] > 0 : MainGameScreen.gaugeValue >= Balance.thresholds[2]};
        for (int icon = 0; icon < 2; icon++) {
            g.setClip(0, 0, 320, 240);
            // The bomb icon and its count are hidden during rage.
            if (icon == 0 || rageTicks <= 0) {
                g.setClip(icon * 18 + iconX + 2, iconY + 5 - (ready[icon] ? MainGameScreen.frameCounter % 4 == 3 ? 2 : MainGameScreen.frameCounter % 4 : 0), 13, 15);
                g.drawImage(ImageCache.images[heartIconId], icon * 18 + iconX + 2 - icon * 13, iconY + 5 - (ready[icon] ? MainGameScreen.frameCounter % 4 == 3 ? 2 : MainGameScreen.frameCounter % 4 : 0), 20);
            }
            if (rageTicks <= 0 && icon == 1) {
                iconX += 10;
                iconY += 18;
                g.setClip(icon * 18 + iconX, iconY, 7, 10);
                g.drawImage(ImageCache.images[numberFontId], icon * 18 + iconX - 84, iconY, 20);
                // A negative bomb total shows as 0.
                int bombs;
                if (bombCount + skillBonus[8] < 0) {
                    bombs = 0;
                } else {
                    bombs = skillBonus[8] + bombCount;
                }
                ScreenUtils.drawDigits(g, numberFontId, bombs, icon * 18 + iconX + 7, iconY, 7, 0, 0, 20);
            }
        }
        // Spawn modes show the wave number at the top left.
        if (spawnMode != -1) {
            ScreenUtils.drawDigits(g, numberFontId, levelIndex, 2, 2, ImageCache.images[numberFontId].getWidth() / 13, 1, 3, 20);
        }
        // The blinking arrow icon shows only on a cleared field outside story mode, while the
        // player has not reached the right end.
        if (noEnemies && flashIndex < 0 && MainGameScreen.storyStep < 0 && builder.nodes[builder.startIndex].posX <= (CodeBuilder.mapCols << 4) - 160 - 16 && MainGameScreen.frameCounter % 12 / 6 == 0) {
            g.setClip(0, 0, 320, 240);
            g.drawImage(ImageCache.images[arrowImageId], 310, 50, 24);
        }
        if (fadeDir > 0) {
            if ((fadeDir += 10) > 50) {
                fadeDir = 50;
            }
            g.setClip(0, 0, 320, 240);
            g.setColor(0);
            g.fillRect(0, 0, 320, fadeDir);
            g.fillRect(0, 240 - fadeDir, 320, fadeDir);
        } else if (fadeDir < 0) {
            if ((fadeDir += 10) >= 0) {
                fadeDir = 0;
            }
            g.setClip(0, 0, 320, 240);
            g.setColor(0);
            g.fillRect(0, 0, 320, -fadeDir);
            g.fillRect(0, fadeDir + 240, 320, -fadeDir);
        }
        screen.drawTutorialHint(g);
        // The reward number is centred on its digit count. Its y is rewardTimer, so it slides down
        // 1 px per frame for 25 frames.
        if (rewardTimer > 0) {
            ScreenUtils.drawNumber(g, numberIconId, rewardDisplay, 160 - ImageCache.images[numberIconId].getWidth() / 10 * new StringBuffer().append(rewardDisplay).toString().length() / 2, rewardTimer);
            if (++rewardTimer > 25) {
                rewardTimer = 0;
            }
        }
    }

    /**
     * The target must be outside its protected skill windows, free of invincibleTimer, and have maxHealth
     * and health of 0 or more. A kind-1 attacker lands only on the node stored in its waitTicks.
     */
    private void tryHitSprite(int attacker, int target) {
        if (builder.nodes[target].state != 6 && builder.nodes[target].state != 10 && builder.nodes[target].state != 11 && builder.nodes[target].state != 13
                && (builder.nodes[target].state != 7 || builder.nodes[target].frameTicks < builder.nodes[target].dropState || builder.nodes[target].frameTicks > builder.nodes[target].hitChance)
                && (builder.nodes[target].state != 8 || builder.nodes[target].frameTicks < 0 || builder.nodes[target].frameTicks > builder.nodes[target].shieldChance)
                && (builder.nodes[target].state != 9 || builder.nodes[target].frameTicks < 0 || builder.nodes[target].frameTicks > builder.nodes[target].ammo) && builder.nodes[target].invincibleTimer <= 0
                && builder.nodes[target].maxHealth >= 0 && builder.nodes[target].health >= 0 && (builder.nodes[attacker].kind != 1 || builder.nodes[attacker].waitTicks == target)) {
            // Attacker box 52 always knocks down. Box 51 is a normal hit, except the player's hit
            // at chain step maxCombo, which knocks down.
            if (ScreenUtils.boxesOverlap(builder.nodes[attacker].getRect(52), builder.nodes[target].getRect(50)) > 0) {
                if (canBeHit(attacker, target)) {
                    attack(attacker, target, true);
                    // Both actors remember each other in waitTicks: a kind-1 attacker can then hit
                    // only this target, and the target keeps its first attacker.
                    builder.nodes[attacker].waitTicks = (short) target;
                    if (builder.nodes[target].waitTicks == -1) {
                        builder.nodes[target].waitTicks = (short) attacker;
                    }
                }
            } else if (ScreenUtils.boxesOverlap(builder.nodes[attacker].getRect(51), builder.nodes[target].getRect(50)) > 0 && canBeHit(attacker, target)) {
                if (attacker == builder.startIndex && maxCombo == comboCount) {
                    attack(attacker, target, true);
                } else {
                    attack(attacker, target, false);
                }
                builder.nodes[attacker].waitTicks = (short) target;
                if (builder.nodes[target].waitTicks == -1) {
                    builder.nodes[target].waitTicks = (short) attacker;
                }
            }
        }
    }

    /**
     * Returns whether an attack lands; player skills (states 7–9) always do. A target with stage
     * 1000000 can block. Idle or walking, it blocks with blockChance percent, losing 15 per block
     * down to 20 (50, 35, 20, 20), enters state 9 and slides 3 px. Already in state 9, it restarts
     * its frame count and slides again. Blocking changes the target even though no hit lands.
     */
    private boolean canBeHit(int attacker, int target) {
        boolean hit = false;
        if (attacker == builder.startIndex && (builder.nodes[attacker].state == 7 || builder.nodes[attacker].state == 8 || builder.nodes[attacker].state == 9)) {
            hit = true;
        } else {
            if (builder.nodes[target].stage == 1000000) {
                if (builder.nodes[target].state != 2 && builder.nodes[target].state != 3) {
                    if (builder.nodes[target].state == 9) {
                        builder.nodes[target].frameTicks = -1;
                        moveToward(target, builder.nodes[target].posX + ((builder.nodes[target].frameStep() << 1) - 1) * 3, builder.nodes[target].posY, 3, false);
                        return hit;
                    }
                } else if (ScreenUtils.randomBelow(100) < builder.nodes[target].blockChance) {
                    builder.nodes[target].blockChance -= 15;
                    if (builder.nodes[target].blockChance < 20) {
                        builder.nodes[target].blockChance = 20;
                    }
                    setSpriteState(target, (byte) 9);
                    moveToward(target, builder.nodes[target].posX + ((builder.nodes[target].frameStep() << 1) - 1) * 3, builder.nodes[target].posY, 3, false);
                    return hit;
                }
            }
            hit = true;
        }
        return hit;
    }

    /**
     * Runs the per-frame part of state 7 or state 9 from values stored on the actor. In state 7, a
     * minY in 700000–990000 encodes a projectile type as minY / 10000 (850000 gives 85). That
     * projectile fires every fireInterval ticks between fireStart and fireEnd, with power maxX and
     * direction 1 or 3 from frameStep. Otherwise maxX picks a movement for the fire window.
     */
    private void fireAttack(int index) {
        if (builder.nodes[index].state == 7) {
            if (builder.nodes[index].minY >= 700000 && builder.nodes[index].minY <= 990000) {
                if (builder.nodes[index].frameTicks >= builder.nodes[index].fireStart && builder.nodes[index].frameTicks <= builder.nodes[index].fireEnd
                        && (builder.nodes[index].frameTicks - builder.nodes[index].fireStart) % builder.nodes[index].fireInterval == 0) {
                    spawnSprite(index, (short) (builder.nodes[index].minY / 10000), builder.nodes[index].posX, builder.nodes[index].posY, builder.nodes[index].maxX,
                            (builder.nodes[index].frameStep() << 1) + 1);
                }
            } else if (builder.nodes[index].maxX == -100) {
                if (builder.nodes[index].frameTicks >= builder.nodes[index].fireStart && builder.nodes[index].frameTicks <= builder.nodes[index].fireEnd) {
                    moveToward(index, builder.nodes[builder.startIndex].posX - ((builder.nodes[index].frameStep() << 1) - 1) * 30, builder.nodes[builder.startIndex].posY, 500, false);
                    if (builder.nodes[index].frameStep() == 0) {
                        builder.nodes[index].phase = 3;
                    } else {
                        builder.nodes[index].phase = 1;
                    }
                }
            } else if (builder.nodes[index].maxX < -100) {
                if (builder.nodes[index].frameTicks >= builder.nodes[index].fireStart && builder.nodes[index].frameTicks <= builder.nodes[index].fireEnd) {
                    moveToward(index, builder.nodes[builder.startIndex].posX, builder.nodes[builder.startIndex].posY, Math.abs(builder.nodes[index].maxX + 100), false);
                }
            } else if (builder.nodes[index].maxX != 0 && builder.nodes[index].frameTicks >= builder.nodes[index].fireStart && builder.nodes[index].frameTicks <= builder.nodes[index].fireEnd) {
                moveToward(index, builder.nodes[index].posX - ((builder.nodes[index].frameStep() << 1) - 1) * builder.nodes[index].maxX, builder.nodes[index].posY, Math.abs(builder.nodes[index].maxX),
                        false);
            }
        } else if (builder.nodes[index].state != 8 && builder.nodes[index].state == 9) {
            if (builder.nodes[index].stage >= 700000 && builder.nodes[index].stage <= 990000) {
                if (builder.nodes[index].frameTicks >= 0 && builder.nodes[index].frameTicks <= 0 && builder.nodes[index].frameTicks % builder.nodes[index].ammo == 0) {
                    spawnSprite(index, (short) (builder.nodes[index].stage / 10000), builder.nodes[index].posX, builder.nodes[index].posY, 0, (builder.nodes[index].frameStep() << 1) + 1);
                }
            } else if (builder.nodes[index].stage < 0 && builder.nodes[index].frameTicks >= 0 && builder.nodes[index].frameTicks <= 0
                    && builder.nodes[index].frameTicks % builder.nodes[index].ammo == 0) {
                // A negative stage heals: -50 adds 50 health, capped at maxHealth, and the bar is
                // shown without a trail.
                builder.nodes[index].health -= builder.nodes[index].stage;
                highlightSprite = (short) index;
                hpBarValue = 0;
                highlightTimer = 30;
                if (builder.nodes[index].health > builder.nodes[index].maxHealth) {
                    builder.nodes[index].health = builder.nodes[index].maxHealth;
                }
            }
        }
    }

    /**
     * Fires the script of a touched actor when its trigger kind, the low bits of parent.stage, is
     * 1. Type 55 in animation 1 is skipped.
     */
    private void triggerAttackScript(int source, int target) {
        if ((builder.nodes[target].typeId != 55 || builder.nodes[target].animId != 1) && builder.nodes[target].hasScript && checkFlag(builder.nodes[target].parent.stage, 1)) {
            int resolved = findParent(builder.nodes[target].parent, source, target);
            handleEvent(builder.nodes[target].parent, resolved, target);
        }
    }

    private static void addPendingGold(int amount) {
        pendingGold += amount;
    }

    /**
     * Tests whether a script condition holds for the trigger kind the caller expects: 1 for touch,
     * 2 for death. Flag -1 tests stageCleared, and 7 matches only an expected 7.
     */
    private static boolean checkFlag(int flag, int expected) {
        boolean result = true;
        if (flag < 0) {
            switch (flag) {
                case -1:
                    if (stageCleared != 1) {
                        result = false;
                    }
                    return result;
                default:
                    break;
            }
        }
        if (flag == 7) {
            if (expected != 7) {
                result = false;
            }
        } else if ((flag & 3) != expected) {
            result = false;
        } else if ((flag & 4) == 4) {
            if (attackHeld) {
                // Flag layout: low two bits give the trigger kind, bit 4 additionally needs attack
                // pressed this frame, and flag >>> 3 indexes SlotTable.slots, which must be in
                // state 4. Flag 25 needs kind 1 and trigger 3; flag 29 also needs attack held.
                if (SlotTable.slots[flag >>> 3].status != 4) {
                    result = false;
                }
            } else {
                result = false;
            }
        } else if (SlotTable.slots[flag >>> 3].status != 4) {
            result = false;
        }
        return result;
    }

    // drops older copies of the newest direction from the queue
    private static void shiftQueue() {
        // Queue [1, 0, 1, -1] after a right press becomes [1, 0, -1, -1], so each direction
        // appears once.
        for (int slot = 3; slot > 0; slot--) {
            if (queue[slot] == queue[0]) {
                for (int next = slot; next < 3; next++) {
                    queue[next] = queue[next + 1];
                }
                queue[3] = -1;
            }
        }
    }

    /**
     * Leaving a dialog returns to state 46 or 41 and restores the scheduler slot saved in
     * dialogSlot, when it is 0–19. A dialog opened with lastState -1 hands off to outer screen 0.
     */
    private void advanceScene() {
        boolean resume = false;
        if (lastState != 46 && lastState != 41) {
            if (lastState == -1) {
                nextState = 0;
            } else {
                resume = true;
            }
        } else {
            if (dialogSlot >= 0 && dialogSlot < 20) {
                ScriptScheduler.pollNextScript(dialogSlot);
            }
            nextState = lastState;
            resume = true;
        }
        // When the dialog returns to play, a stage remembered by beginStage is started again.
        if (resume && pendingStage > 0) {
            beginStage(pendingStage, targetSlot);
        }
        ImageCache.compact();
    }

    /**
     * Scripted-play update (state 46). MainGameScreen.timer above 0 counts down to the resume state,
     * and below 0 counts up through a fade.
     */
    private void updateScripted() {
        MainGameScreen.switchMusic((byte) 1);
        if (MainGameScreen.timer > 0) {
            if (--MainGameScreen.timer == 1) {
                nextState = resumeState;
            }
        } else if (MainGameScreen.timer < 0) {
            MainGameScreen.timer++;
        } else if (flashIndex < 0 || flashLimit != 31 || MainGameScreen.frameCounter % 2 != 0) {
            if (shakeTimer > 0) {
                if (--shakeTimer > 0) {
                    if ((shakeOffset = MainGameScreen.frameCounter % 4 - 2) == -2) {
                        shakeOffset = 0;
                    }
                    shakeOffset <<= 1;
                } else {
                    shakeOffset = 0;
                }
            }
            ScriptScheduler.updateTimers();
            buildDrawOrder();
            updateAll();
            // Skills and special-wave drops run here only after event -25 has set flagsReady.
            if (flagsReady) {
                for (int order = visibleCount - 1; order >= 0; order--) {
                    int index = drawOrder[order];
                    if (builder.nodes[index].state != 0) {
                        fireAttack(index);
                    }
                    if (builder.nodes[index].state == 6 && builder.nodes[index].typeId >= 6 && builder.nodes[index].typeId <= 25 && builder.nodes[index].delayTicks == 1 && builder.nodes[index].hasScript
                            && builder.nodes[index].parent.kind == -26 && MainGameScreen.storyStep < 0) {
                        spawnSprite(index, (short) 50, builder.nodes[index].posX, builder.nodes[index].posY, 0, 0);
                    }
                }
            }
            // Actors walking a waypoint path fire the block's trigger-1 script on reaching it.
            // They then continue to the block whose index that block stores in backupSlot.
            for (int order = visibleCount - 1; order >= 0; order--) {
                int index = drawOrder[order];
                if (builder.nodes[index].state == 3 && builder.nodes[index].waypoint >= 0
                        && !moveToward(index, builder.blocks[builder.nodes[index].waypoint].x, builder.blocks[builder.nodes[index].waypoint].y, builder.nodes[index].moveSpeed, true)) {
                    if (checkFlag(builder.blocks[builder.nodes[index].waypoint].stage, 1)) {
                        handleEvent(builder.blocks[builder.nodes[index].waypoint], findParent(builder.blocks[builder.nodes[index].waypoint], index, -1), -1);
                    }
                    builder.nodes[index].waypoint = builder.blocks[builder.nodes[index].waypoint].backupSlot;
                }
            }
            builder.camera.update();
        }
    }

    /**
     * Only static actors (indices below nodeCount) count, and any live kind-2 one keeps the stage
     * open. stageCleared is set whether or not ScriptScheduler.triggerExit handled the exit; when
     * it did not, 14 frames of cooldownTicks block input.
     */
    private void checkCleared() {
        if (cooldownTicks > 0) {
            cooldownTicks--;
        } else if ((flagMask & 2) == 2 && stageCleared == 0) {
            int index = builder.nodeCount - 1;
            boolean cleared;
            while (true) {
                if (index < 0) {
                    cleared = true;
                    break;
                }
                if (builder.nodes[index].kind == 2 && builder.nodes[index].state != 0) {
                    cleared = false;
                    break;
                }
                index--;
            }
            if (cleared) {
                if (!ScriptScheduler.triggerExit()) {
                    cooldownTicks = 14;
                    clearStep = 0;
                }
                stageCleared = 1;
            }
        }
    }

    /**
     * Spawns the table waves for levelIndex and difficulty outside story mode. Each group row is a
     * run of 5-byte entries: type, count, level and stats stage, with the fifth byte not read
     * here. Group 0 is the main force, group 1 extras, and group 2 special-mode enemies tied to
     * event -26.
     */
    private void spawnWave() {
        if (MainGameScreen.storyStep < 0) {
            for (int group = 0; group < SpriteTables.animationTable[levelIndex * 3 + difficulty].length; group++) {
                for (int entry = 0; entry < SpriteTables.animationTable[levelIndex * 3 + difficulty][group].length; entry += 5) {
                    byte count = SpriteTables.animationTable[levelIndex * 3 + difficulty][group][entry + 1];
                    // Outside bonus and special mode, group 0 drops up to a third: count 9 spawns
                    // 6–9.
                    byte spawnCount = group == 0 && !bonusMode && !specialMode ? (byte) (count - ScreenUtils.randomBelow(count / 3 + 1)) : count;
                    if (specialMode && group == 0) {
                        int slot = SpriteTables.animationTable[levelIndex * 3 + difficulty][group][entry] - 6;
                        if (slot >= 10) {
                            slot -= 3;
                        }
                        killCounts[slot] = 100;
                    }
                    for (int spawnIndex = 0; spawnIndex < spawnCount; spawnIndex++) {
                        // Each group-1 enemy appears 25 percent of the time unless bonusMode is
                        // set, and group 2 spawns only in special mode.
                        if ((group != 1 || bonusMode || ScreenUtils.randomBelow(100) >= 75) && (group != 2 || specialMode)) {
                            // Group-0 levels vary downward by up to 3, never below 1.
                            int level = SpriteTables.animationTable[levelIndex * 3 + difficulty][group][entry + 2] - ScreenUtils.randomBelow(group == 0 ? 4 : 0);
                            if (level <= 0) {
                                level = 1;
                            }
                            // x is drawn from [margin, map width): group 0 can appear from 80 px,
                            // the other groups from 380.
                            int margin;
                            if (group > 0) {
                                margin = 380;
                            } else {
                                margin = 80;
                            }
                            int range = CodeBuilder.mapCols * CodeBuilder.tileWidth - margin;
                            int spawned = spawnSprite(-1, SpriteTables.animationTable[levelIndex * 3 + difficulty][group][entry], ScreenUtils.randomBelow(range) + margin,
                                    spawnBaseY + (group == 2 ? ScreenUtils.randomBelow(50) + 30 : ScreenUtils.randomBelow(90)), level, 3);
                            if (spawned >= 0) {
                                Balance.applyStageStats(builder.nodes[spawned], SpriteTables.animationTable[levelIndex * 3 + difficulty][group][entry + 3]);
                                // Group-2 enemies get a -26 script with trigger kind 2, so each
                                // death reports to event -26, and triple health.
                                if (group == 2) {
                                    requiredKills++;
                                    if (!builder.nodes[spawned].hasScript) {
                                        builder.nodes[spawned].hasScript = true;
                                    }
                                    builder.nodes[spawned].parent = new ActorState();
                                    builder.nodes[spawned].parent.kind = -26;
                                    builder.nodes[spawned].parent.rank = 21;
                                    builder.nodes[spawned].parent.stage = 2;
                                    builder.nodes[spawned].maxHealth *= 3;
                                    builder.nodes[spawned].health = builder.nodes[spawned].maxHealth;
                                }
                            }
                        }
                    }
                }
            }
            // Bonus rooms also get one type-50 pickup at the map centre.
            if (bonusMode) {
                spawnSprite(-1, (short) 50, CodeBuilder.mapCols * CodeBuilder.tileWidth / 2, spawnBaseY + 50, 0, 3);
            }
        }
    }

    /**
     * Spawns levelIndex / 2 + 3 enemies, at most 10 (level 4 gives 5), from the first spawnVariety
     * types with stats stage 2. They appear 40 px outside a random screen edge, facing in: 1 from
     * the left, 3 from the right.
     */
    private void spawnEndlessWave() {
        int count = levelIndex / 2 + 3;
        int limit = count > 10 ? 10 : count;
        for (int spawnIndex = 0; spawnIndex < limit; spawnIndex++) {
            int roll = ScreenUtils.randomBelow(100);
            int spawned = spawnSprite(-1, spawnTypes[ScreenUtils.randomBelow(spawnVariety)], roll < 50 ? builder.camera.scrollX - 40 : builder.camera.scrollX + 320 + 40,
                    spawnBaseY + ScreenUtils.randomBelow(80), 0, roll < 50 ? 1 : 3);
            if (spawned >= 0) {
                Balance.applyStageStats(builder.nodes[spawned], 2);
            }
        }
    }

    /**
     * Spawns one type chosen by spawnMode. Below 8 it spawns levelIndex * 3 of type spawnMode + 5;
     * from 8 up, levelIndex + 1 of type spawnMode + 8; at most 10 either way. spawnMode 3 at level
     * 2 gives 6 enemies of type 8.
     */
    private void spawnEnemiesRow() {
        int count;
        if (spawnMode < 8) {
            count = levelIndex * 3;
        } else {
            count = levelIndex + 1;
        }
        int limit = count > 10 ? 10 : count;
        for (int spawnIndex = 0; spawnIndex < limit; spawnIndex++) {
            int roll = ScreenUtils.randomBelow(100);
            short type = (short) (spawnMode < 8 ? spawnMode + 6 - 1 : spawnMode + 16 - 8);
            int x = roll < 50 ? builder.camera.scrollX - 40 : builder.camera.scrollX + 320 + 40;
            short baseY = spawnBaseY;
            int spawned = spawnSprite(-1, type, x, ScreenUtils.randomBelow(80) + baseY, 0, roll < 50 ? 1 : 3);
            if (spawned >= 0) {
                Balance.applyStageStats(builder.nodes[spawned], difficulty);
            }
        }
    }

    /**
     * Counts down respawn timers of visible non-projectile actors while flagMask bit 2 is clear.
     * At 0 the actor returns at full health, 40 px outside a random screen edge, facing in, in its
     * moveMode state.
     */
    private void respawnEnemies() {
        for (int order = visibleCount - 1; order >= 0; order--) {
            if ((flagMask & 2) != 2 && builder.nodes[drawOrder[order]].kind != 6 && builder.nodes[drawOrder[order]].kind != 7 && builder.nodes[drawOrder[order]].cooldown > 0) {
                builder.nodes[drawOrder[order]].cooldown--;
                if (builder.nodes[drawOrder[order]].cooldown == 0) {
                    builder.nodes[drawOrder[order]].posY = spawnBaseY + ScreenUtils.randomBelow(90);
                    builder.nodes[drawOrder[order]].health = builder.nodes[drawOrder[order]].maxHealth;
                    if (ScreenUtils.randomBelow(100) < 50) {
                        builder.nodes[drawOrder[order]].posX = builder.camera.scrollX - 40;
                        builder.nodes[drawOrder[order]].phase = 1;
                    } else {
                        builder.nodes[drawOrder[order]].posX = builder.camera.scrollX + 320 + 40;
                        builder.nodes[drawOrder[order]].phase = 3;
                    }
                    setSpriteState(drawOrder[order], builder.nodes[drawOrder[order]].moveMode);
                }
            }
        }
    }

    /**
     * Per-frame behaviour for every visible actor except the player, which only runs fireAttack.
     * Nothing else runs during a flash.
     */
    private void updateActors() {
        for (int order = visibleCount - 1; order >= 0; order--) {
            int index = drawOrder[order];
            if (index != builder.startIndex) {
                if (builder.nodes[index].state != 0 && flashIndex < 0) {
                    if (builder.nodes[index].state == 6) {
                        // Enemies in state 6 drop a type-49 pickup when delayTicks is 1.
                        if (builder.nodes[index].typeId >= 6 && builder.nodes[index].typeId <= 25 && builder.nodes[index].delayTicks == 1) {
                            spawnSprite(index, (short) 49, builder.nodes[index].posX, builder.nodes[index].posY, 0, 0);
                        }
                    } else {
                        // Type-49 pickups vanish when waitTicks runs out; type-50 ones stay.
                        if (builder.nodes[index].typeId >= 49 && builder.nodes[index].typeId <= 50 && builder.nodes[index].typeId != 50) {
                            builder.nodes[index].waitTicks--;
                            if (builder.nodes[index].waitTicks <= 0) {
                                builder.nodes[index].state = 0;
                            }
                        } else if (builder.nodes[index].typeId == 71) {
                            // Type 71 homes on the player. Its health is its lifetime, set to 100
                            // by spawnSprite, and offsetY, 60 at spawn, drops 6 per frame.
                            if (builder.nodes[index].offsetY > 0) {
                                builder.nodes[index].offsetY -= 6;
                            }
                            builder.nodes[index].health--;
                            if (builder.nodes[index].health > 0) {
                                moveToward(index, builder.nodes[builder.startIndex].posX, builder.nodes[builder.startIndex].posY, builder.nodes[index].moveSpeed, false);
                            } else {
                                builder.nodes[index].state = 0;
                            }
                        } else if (builder.nodes[index].typeId >= 73 && builder.nodes[index].typeId <= 83) {
                            // Types 74–78 and 80–83 fly in their phase direction, or along a
                            // waypoint, asking for one pixel past each step so moveToward reports
                            // false only when blocked. A blocked one is removed, and types 73 and
                            // 79 stay put.
                            if (builder.nodes[index].typeId != 73 && builder.nodes[index].typeId != 79) {
                                boolean moving;
                                if (builder.nodes[index].waypoint == -1) {
                                    switch (builder.nodes[index].phase) {
                                        case 0:
                                            moving = moveToward(index, builder.nodes[index].posX, builder.nodes[index].posY - builder.nodes[index].moveSpeed - 1, builder.nodes[index].moveSpeed,
                                                    true);
                                            break;
                                        case 1:
                                            moving = moveToward(index, builder.nodes[index].posX + builder.nodes[index].moveSpeed + 1, builder.nodes[index].posY, builder.nodes[index].moveSpeed,
                                                    true);
                                            break;
                                        case 2:
                                            moving = moveToward(index, builder.nodes[index].posX, builder.nodes[index].posY + builder.nodes[index].moveSpeed + 1, builder.nodes[index].moveSpeed,
                                                    true);
                                            break;
                                        case 3:
                                            moving = moveToward(index, builder.nodes[index].posX - builder.nodes[index].moveSpeed - 1, builder.nodes[index].posY, builder.nodes[index].moveSpeed,
                                                    true);
                                            break;
                                        default:
                                            moving = false;
                                            break;
                                    }
                                } else {
                                    moving = moveToward(index, builder.blocks[builder.nodes[index].waypoint].x, builder.blocks[builder.nodes[index].waypoint].y, builder.nodes[index].moveSpeed, true);
                                }
                                if (!moving) {
                                    builder.nodes[index].state = 0;
                                }
                            }
                        } else if (builder.nodes[index].typeId >= 6 && builder.nodes[index].typeId <= 15) {
                            updateEnemyAI(index, 12);
                        } else if (builder.nodes[index].typeId >= 16 && builder.nodes[index].typeId <= 25) {
                            updateEnemyAI(index, 10);
                        } else if (builder.nodes[index].typeId == 40) {
                            // Type 40 cycles. Waiting in state 1, it appears near the player in
                            // state 8; when that animation ends it takes state 7 with offsetY at
                            // posY + 60. offsetY then falls by moveSpeed to 0, and the actor lands
                            // in state 4. After that animation it waits again 30 px from the
                            // player. Waiting with expReward -1 and its cooldown running removes
                            // it.
                            if (builder.nodes[index].state == 1) {
                                if (builder.nodes[index].attackCooldown == 0) {
                                    builder.nodes[index].posX = builder.nodes[builder.startIndex].posX + ScreenUtils.randomBelow(50) - 25;
                                    builder.nodes[index].posY = builder.nodes[builder.startIndex].posY + ScreenUtils.randomBelow(40) - 20;
                                    builder.nodes[index].setAnim(2);
                                    builder.nodes[index].state = 8;
                                    builder.nodes[index].attackCooldown = builder.nodes[index].attackState;
                                } else if (builder.nodes[index].expReward == -1) {
                                    builder.nodes[index].state = 0;
                                }
                            } else if (builder.nodes[index].state == 8) {
                                if (builder.nodes[index].frameNum >= builder.nodes[index].frameCount - 1) {
                                    builder.nodes[index].setAnim(1);
                                    builder.nodes[index].offsetY = builder.nodes[index].posY + 60;
                                    builder.nodes[index].state = 7;
                                }
                            } else if (builder.nodes[index].state == 7) {
                                if (builder.nodes[index].offsetY > 0) {
                                    builder.nodes[index].offsetY -= builder.nodes[index].moveSpeed;
                                    if (builder.nodes[index].offsetY < 0) {
                                        builder.nodes[index].offsetY = 0;
                                    }
                                } else {
                                    builder.nodes[index].setAnim(5);
                                    builder.nodes[index].state = 4;
                                }
                            } else if (builder.nodes[index].frameNum >= builder.nodes[index].frameCount - 1) {
                                setSpriteState(index, (byte) 1);
                                builder.nodes[index].posX = builder.nodes[builder.startIndex].posX + 30;
                                builder.nodes[index].posY = builder.nodes[builder.startIndex].posY + 30;
                            }
                        }
                        fireAttack(index);
                    }
                }
            } else {
                fireAttack(index);
            }
        }
    }

    /**
     * Checks each pair of visible actors once, skipping states 0 and 6. The kind table decides
     * which pairs interact and which one goes first to resolveCollision. Kind 6 reaches kinds 2
     * and 5, kind 7 reaches kinds 0, 1 and 5, kind 3 pairs only with 0 and 5, and unlisted pairs
     * are ignored.
     */
    private void resolveInteractions() {
        for (int order = visibleCount - 1; order >= 0; order--) {
            int index = drawOrder[order];
            if (builder.nodes[index].state != 0 && builder.nodes[index].state != 6) {
                for (int otherOrder = order - 1; otherOrder >= 0; otherOrder--) {
                    int other = drawOrder[otherOrder];
                    if (builder.nodes[other].state != 0 && builder.nodes[other].state != 6) {
                        byte kind = builder.nodes[index].kind;
                        byte otherKind = builder.nodes[other].kind;
                        int relation;
                        if (kind == 0) {
                            if (otherKind == 2 || otherKind == 1 || otherKind == 3 || otherKind == 4 || otherKind == 5 || otherKind == 7 || otherKind == 10
                                    || otherKind == 0) {
                                relation = 1;
                            } else {
                                relation = 0;
                            }
                        } else if (kind == 1) {
                            if (otherKind == 2 || otherKind == 1 || otherKind == 4 || otherKind == 5 || otherKind == 7) {
                                relation = 1;
                            } else {
                                relation = 0;
                            }
                        } else if (kind == 2) {
                            if (otherKind == 2 || otherKind == 5 || otherKind == 6) {
                                relation = 1;
                            } else if (otherKind == 0 || otherKind == 1) {
                                relation = -1;
                            } else {
                                relation = 0;
                            }
                        } else if (kind == 3) {
                            if (otherKind == 5) {
                                relation = 1;
                            } else if (otherKind == 0) {
                                relation = -1;
                            } else {
                                relation = 0;
                            }
                        } else if (kind == 4) {
                            if (otherKind == 0 || otherKind == 1) {
                                relation = -1;
                            } else {
                                relation = 0;
                            }
                        } else if (kind == 5) {
                            if (otherKind == 6 || otherKind == 7) {
                                relation = 1;
                            } else if (otherKind == 0 || otherKind == 1 || otherKind == 2 || otherKind == 3) {
                                relation = -1;
                            } else {
                                relation = 0;
                            }
                        } else if (kind == 6) {
                            if (otherKind == 2 || otherKind == 5) {
                                relation = -1;
                            } else {
                                relation = 0;
                            }
                        } else if (kind == 7) {
                            if (otherKind == 0 || otherKind == 1 || otherKind == 5) {
                                relation = -1;
                            } else {
                                relation = 0;
                            }
                        } else if (kind == 10 && otherKind == 0) {
                            relation = -1;
                        } else {
                            relation = 0;
                        }
                        if (relation > 0) {
                            resolveCollision(index, other);
                        }
                        if (relation < 0) {
                            resolveCollision(other, index);
                        }
                    }
                }
                // After every pair involving this actor, its touch state settles: 4 (touched this
                // frame) returns to 2, and 5 (contact ended) re-arms to 1, firing a stage-7 event
                // now.
                if (builder.nodes[index].hasScript) {
                    if (builder.nodes[index].parent.mode == 4) {
                        builder.nodes[index].parent.mode = 2;
                        continue;
                    }
                    if (builder.nodes[index].parent.mode == 5) {
                        builder.nodes[index].parent.mode = 1;
                        if (builder.nodes[index].parent.stage == 7) {
                            handleEvent(builder.nodes[index].parent, findParent(builder.nodes[index].parent, -1, index), index);
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates every visible active actor, then the 20 label slots. During a flash other than limit
     * 31, enemies of types 6–25 keep updating only in states 5, 6, 10 and 11, so the rest freeze.
     */
    private void updateAll() {
        for (int order = visibleCount - 1; order >= 0; order--) {
            int index = drawOrder[order];
            if (builder.nodes[index].state != 0) {
                if (builder.nodes[index].typeId > 5 && builder.nodes[index].typeId <= 25) {
                    if (flashIndex >= 0 && flashLimit != 31) {
                        if (builder.nodes[index].state == 5 || builder.nodes[index].state == 6 || builder.nodes[index].state == 10 || builder.nodes[index].state == 11) {
                            builder.nodes[index].update();
                        }
                    } else {
                        builder.nodes[index].update();
                    }
                } else {
                    builder.nodes[index].update();
                }
            }
            // invincibleTimer and attackCooldown count down only during play (state 41), so dialogs and
            // scripts pause them.
            if (currentState == 41) {
                if (builder.nodes[index].invincibleTimer > 0) {
                    builder.nodes[index].invincibleTimer--;
                }
                if (builder.nodes[index].attackCooldown > 0) {
                    builder.nodes[index].attackCooldown--;
                }
            }
            // Knocked-down actors drift 10 px backward and restState px vertically, at speed
            // |restState| + 10.
            if (builder.nodes[index].state == 11) {
                int x = builder.nodes[index].posX;
                int targetX = ((builder.nodes[index].frameStep() << 1) - 1) * 10 + x;
                int y = builder.nodes[index].posY;
                moveToward(index, targetX, builder.nodes[index].restState + y, Math.abs(builder.nodes[index].restState) + 10, false);
            }
        }
        for (int slot = 19; slot >= 0; slot--) {
            if (builder.caches[slot].state != 0) {
                builder.caches[slot].update();
            }
        }
    }

    /**
     * Scans every static and dynamic slot into drawOrder, keeping actors within 214 px beyond each
     * side of the screen and 120 px above or below. Off-screen kind-6 and kind-7 actors, except
     * types 36–40, are removed. Off-screen actors of type 5 and up stay listed, so they keep
     * updating.
     */
    private void buildDrawOrder() {
        visibleCount = 0;
        for (int index = builder.nodeCount + SpriteTables.spriteCount - 1; index >= 0; index--) {
            if (builder.nodes[index].posX >= builder.camera.scrollX - 214 && builder.nodes[index].posX <= builder.camera.scrollX + 320 + 214 && builder.nodes[index].posY >= builder.camera.scrollY - 120
                    && builder.nodes[index].posY <= builder.camera.scrollY + 240 + 120) {
                drawOrder[visibleCount++] = index;
            } else {
                if ((builder.nodes[index].kind == 6 || builder.nodes[index].kind == 7) && (builder.nodes[index].typeId < 36 || builder.nodes[index].typeId > 40)) {
                    setSpriteState(index, (byte) 0);
                }
                if (builder.nodes[index].typeId == 40 || builder.nodes[index].typeId >= 5) {
                    drawOrder[visibleCount++] = index;
                }
            }
        }
        // sort by layer, then by y
        for (int first = visibleCount - 1; first > 0; first--) {
            // Selection pass: each outer step leaves the smallest remaining key at position first,
            // which gives descending order.
            for (int second = first - 1; second >= 0; second--) {
                if (builder.nodes[drawOrder[first]].layer > builder.nodes[drawOrder[second]].layer
                        || builder.nodes[drawOrder[first]].layer == builder.nodes[drawOrder[second]].layer && builder.nodes[drawOrder[first]].posY > builder.nodes[drawOrder[second]].posY) {
                    int swap = drawOrder[first];
                    drawOrder[first] = drawOrder[second];
                    drawOrder[second] = swap;
                }
            }
        }
    }

    /**
     * When comboTimer runs out, moves pendingGold into rewardDisplay and starts the 25-frame
     * number; an empty reward shows nothing. skillBonus[0] heals that percent of the reward: 200
     * at 10 heals 20, capped at maxHealth. comboTimer is left at 0, so later calls flush at once.
     */
    public static void tickRewardTimer() {
        if (--comboTimer <= 0) {
            rewardDisplay = pendingGold;
            pendingGold = 0;
            rewardTimer = 1;
            comboTimer = 0;
            if (rewardDisplay <= 0) {
                rewardTimer = 0;
            } else if (skillBonus[0] > 0) {
                GameState.player.health += rewardDisplay * skillBonus[0] / 100;
                if (GameState.player.health > GameState.player.maxHealth) {
                    GameState.player.health = GameState.player.maxHealth;
                }
            }
        }
    }

    /**
     * Puts a new actor of the given type into the first free dynamic slot, from index nodeCount
     * up, and returns its index, or -1 when the search hits the end. Types up to 25 become kind-2
     * enemies at (x, y) with stats from power. Other types become projectiles, effects or pickups
     * placed by owner, power and direction.
     */
    public final int spawnSprite(int owner, short type, int x, int y, int power, int direction) {
        int slot = builder.nodeCount;
        while (builder.nodes[slot].state > 0) {
            slot++;
            if (slot == builder.nodeCount + SpriteTables.spriteCount - 1) {
                System.out.println("Bullet overflow.");
                slot = -1;
                return slot;
            }
        }
        builder.nodes[slot].setType(type);
        if (type <= 25) {
            builder.nodes[slot].kind = 2;
            // Spawn modes override enemy power: levelIndex * 5 in endless mode, spawnMode * 5
            // otherwise.
            if (spawnMode != -1) {
                if (spawnMode == 0) {
                    power = levelIndex * 5;
                } else {
                    power = spawnMode * 5;
                }
            }
            Balance.initStats(builder.nodes[slot], power);
            builder.nodes[slot].startPhase = (byte) direction;
            builder.nodes[slot].enterState();
            builder.nodes[slot].posX = x;
            builder.nodes[slot].posY = y;
            // An enemy spawned by an owner above index 5 gets a -17 death script naming the
            // owner's backupSlot.
            if (builder.nodes[slot].hasScript && owner > 5) {
                builder.nodes[slot].parent.kind = -17;
                builder.nodes[slot].parent.rank = builder.nodes[owner].backupSlot;
                builder.nodes[slot].parent.stage = 2;
            }
        } else {
            Balance.initStats(builder.nodes[slot], 0);
            builder.nodes[slot].offsetY = 0;
            // Type 93 remembers its owner in targetIndex.
            if (type == 93) {
                builder.nodes[slot].targetIndex = owner;
            }
            // Negative power places the spawn on the player, with types 73 and 79 scattered up to
            // 60 px across and 40 px up or down; the power is then used as positive.
            if (power < 0) {
                builder.nodes[slot].phase = 1;
                if (type != 73 && type != 79) {
                    builder.nodes[slot].posX = builder.nodes[builder.startIndex].posX;
                    builder.nodes[slot].posY = builder.nodes[builder.startIndex].posY;
                } else {
                    builder.nodes[slot].posX = builder.nodes[builder.startIndex].posX - 60 + ScreenUtils.randomBelow(120);
                    builder.nodes[slot].posY = builder.nodes[builder.startIndex].posY - 40 + ScreenUtils.randomBelow(80);
                }
                power = (short) Math.abs(power);
            } else {
                builder.nodes[slot].phase = (byte) direction;
                // Type 90 appears at the screen centre with four times the power.
                if (type == 90) {
                    builder.nodes[slot].posX = builder.camera.scrollX + 160;
                    power <<= 2;
                } else if (direction != 1 && direction != 3) {
                    builder.nodes[slot].posX = x;
                } else {
                    int offset = 10;
                    switch (type) {
                        case 92:
                            y--;
                            offset = 25;
                            break;
                        default:
                            break;
                    }
                    builder.nodes[slot].posX = x - offset * ((builder.nodes[slot].frameStep() << 1) - 1);
                }
                builder.nodes[slot].posY = y;
                if (type == 71) {
                    builder.nodes[slot].offsetY = 60;
                }
            }
            // Animation 1 for pickups and the listed effect types; the others take the
            // facing-based animation frameStep + 3, and types 94 and 96 also change speed.
            if (type >= 49 && type <= 50 || type == 90 || type == 71 || type == 73 || type == 79 || type == 93) {
                builder.nodes[slot].setAnim(1);
            } else if (type == 88) {
                if (direction == 0) {
                    builder.nodes[slot].setAnim(1);
                } else {
                    builder.nodes[slot].setAnim(4);
                }
            } else if (type == 91 && (direction == 0 || direction == 2)) {
                builder.nodes[slot].setAnim(1);
            } else if (type == 94) {
                if (direction == -1) {
                    builder.nodes[slot].setAnim(1);
                } else {
                    builder.nodes[slot].setAnim(builder.nodes[slot].frameStep() + 3);
                    builder.nodes[slot].moveSpeed = 4;
                }
            } else if (type == 96) {
                builder.nodes[slot].setAnim(builder.nodes[slot].frameStep() + 3);
                builder.nodes[slot].moveSpeed = 60;
            } else {
                builder.nodes[slot].setAnim(builder.nodes[slot].frameStep() + 3);
            }
            // A power of 0 keeps the attackPower set by initStats.
            if (power != 0) {
                builder.nodes[slot].attackPower = power;
            }
            if (owner >= 0) {
                builder.nodes[slot].comboState = builder.nodes[owner].comboState;
            } else {
                builder.nodes[slot].comboState = 0;
            }
            // Kinds: types 70–84 become 7, pickups 49–50 become 2, and types 85 and up become 6.
            if (builder.nodes[slot].typeId >= 70 && builder.nodes[slot].typeId <= 84) {
                builder.nodes[slot].kind = 7;
            } else if (builder.nodes[slot].typeId >= 49 && builder.nodes[slot].typeId <= 50) {
                builder.nodes[slot].kind = 2;
            } else if (builder.nodes[slot].typeId <= 25) {
                builder.nodes[slot].kind = 2;
                builder.nodes[slot].sleepTimer = 1;
                setSpriteState(slot, builder.nodes[slot].state);
            } else if (builder.nodes[slot].typeId >= 85) {
                builder.nodes[slot].kind = 6;
            }
            switch (type) {
                // Type 71 moves at speed 5 and lives 100 frames.
                case 71:
                    builder.nodes[slot].moveSpeed = 5;
                    builder.nodes[slot].health = 100;
                    break;
                default:
                    break;
            }
        }
        return slot;
    }

    /**
     * Resolves the actor an event refers to. Flags -1 means self; flags of 0 and up pick the
     * static node whose backupSlot equals flags, or fallback when none does; other negatives
     * return fallback.
     */
    public final int findParent(ActorState event, int fallback, int self) {
        if (event.flags == -1) {
            fallback = self;
        } else if (event.flags >= 0) {
            for (int index = builder.nodeCount - 1; index >= 0; index--) {
                if (builder.nodes[index].backupSlot == event.flags) {
                    fallback = index;
                    return fallback;
                }
            }
            return fallback;
        }
        return fallback;
    }

    /**
     * Returns the scene to its start before a stage. It empties the queue, resets counters and
     * layout, releases every node and drops the world arrays, then requests state 40 with
     * MainGameScreen.timer at -4.
     */
    public final void reset() {
        lastState = -1;
        currentState = -1;
        nextState = 40;
        queue = new byte[4];
        for (int slot = 3; slot >= 0; slot--) {
            queue[slot] = -1;
        }
        shakeTimer = 0;
        shakeOffset = 0;
        dialogIndex = 0;
        dialogPage = 0;
        dialogSlot = 0;
        boxLeft = 20;
        boxWidth = 320 - (boxLeft << 1);
        boxHeight = 50;
        borderX = 0;
        borderY = 0;
        drawOrder = null;
        visibleCount = 0;
        loadStep = 0;
        flagMask = 0;
        attackHeld = false;
        routeCells = null;
        targetSlot = 0;
        pendingStage = 0;
        Math.min(80, 60);
        CodeBuilder world = builder;
        world.startIndex = -1;
        world.nodeCount = 0;
        if (world.nodes != null) {
            for (int index = world.nodes.length - 1; index >= 0; index--) {
                if (world.nodes[index] != null) {
                    world.nodes[index].release();
                    world.nodes[index] = null;
                }
            }
            world.nodes = null;
        }
        world.blockCount = 0;
        world.blocks = null;
        world.stackSizes = null;
        world.caches = null;
        world.indexMap = new int[5];
        lastSceneId = -1;
        MainGameScreen.timer = -4;
        resumeState = 40;
        // flagMask ends at 1, which enables attacks.
        flagMask = 1;
    }

    /**
     * Sets an actor's state and picks its animation as a base per state plus frameStep: state 2
     * uses 1, 3 uses 3, 4 uses 5, 5 uses 17, 6 uses 19, 7 uses 21, 8 uses 23, 9 uses 25 and 11
     * uses 35. Walking with frameStep 1 plays animation 4.
     */
    public final void setSpriteState(int index, byte state) {
        if (builder.nodes[index].health > 0) {
            // Alive actors in a skill state that cannot be cancelled ignore state changes. A
            // knockdown request instead gives 5 ticks of invincibleTimer.
            if (builder.nodes[index].state == 7 && !builder.nodes[index].skillCancelable) {
                if (state == 11) {
                    builder.nodes[index].invincibleTimer = 5;
                }
                return;
            }
            if (builder.nodes[index].state == 8 && !builder.nodes[index].canShieldFlag) {
                if (state == 11) {
                    builder.nodes[index].invincibleTimer = 5;
                }
                return;
            }
            if (builder.nodes[index].state == 9 && !builder.nodes[index].canReloadFlag) {
                if (state == 11) {
                    builder.nodes[index].invincibleTimer = 5;
                }
                return;
            }
        }
        // Kind-10 actors take the state with no animation change.
        if (builder.nodes[index].kind == 10) {
            builder.nodes[index].state = state;
        } else {
            if (state == 0) {
                builder.nodes[index].setAnim(0);
            } else if (state == 1) {
                builder.nodes[index].setAnim(0);
            } else if (state == 2) {
                builder.nodes[index].setAnim(builder.nodes[index].frameStep() + 1);
            } else if (state == 3) {
                builder.nodes[index].setAnim(builder.nodes[index].frameStep() + 3);
            } else if (state == 4) {
                builder.nodes[index].setAnim(builder.nodes[index].frameStep() + 5);
            } else if (state == 7) {
                builder.nodes[index].targetIndex = -1;
                builder.nodes[index].setAnim(builder.nodes[index].frameStep() + 21);
            } else if (state == 8) {
                builder.nodes[index].targetIndex = -1;
                builder.nodes[index].setAnim(builder.nodes[index].frameStep() + 23);
            } else if (state == 9) {
                builder.nodes[index].targetIndex = -1;
                builder.nodes[index].setAnim(builder.nodes[index].frameStep() + 25);
            } else if (state == 5) {
                builder.nodes[index].targetIndex = -1;
                if (builder.nodes[index].typeId <= 25) {
                    if (index != builder.startIndex) {
                        if (builder.nodes[index].posX > builder.nodes[builder.startIndex].posX) {
                            builder.nodes[index].phase = 3;
                            builder.nodes[index].lastPhase = 3;
                        } else {
                            builder.nodes[index].phase = 1;
                            builder.nodes[index].lastPhase = 1;
                        }
                    }
                    builder.nodes[index].frameTicks = 0;
                }
                builder.nodes[index].setAnim(builder.nodes[index].frameStep() + 17);
            } else if (state == 6) {
                builder.nodes[index].setAnim(builder.nodes[index].frameStep() + 19);
            } else if (state == 11) {
                builder.nodes[index].targetIndex = -1;
                if (builder.nodes[index].typeId <= 25) {
                    if (index != builder.startIndex) {
                        if (builder.nodes[index].posX > builder.nodes[builder.startIndex].posX) {
                            builder.nodes[index].phase = 3;
                            builder.nodes[index].lastPhase = 3;
                        } else {
                            builder.nodes[index].phase = 1;
                            builder.nodes[index].lastPhase = 1;
                        }
                    }
                    builder.nodes[index].setAnim(builder.nodes[index].frameStep() + 35);
                } else {
                    builder.nodes[index].setAnim(builder.nodes[index].frameStep() + 19);
                    state = 6;
                }
            }
            builder.nodes[index].state = state;
        }
    }

    /**
     * Draws the current state only; a requested state is drawn once enterScene has made it
     * current.
     */
    public final void draw(Graphics g) {
        switch (currentState) {
            case 40:
                // Loading shows the bar at step 0 on black while the countdown runs. At timer 0 it
                // shows the bar at loadStep with the tip text, and while timer is negative the
                // world fading in.
                if (MainGameScreen.timer > 0) {
                    g.setClip(0, 0, 320, 240);
                    g.setColor(0);
                    g.fillRect(0, 0, 320, 240);
                    ScreenUtils.drawLoading(g, 16777215, 16777215, 0, builder.nextCheckpoint + 5);
                    break;
                }
                if (MainGameScreen.timer == 0) {
                    g.setColor(0);
                    g.fillRect(0, 0, 320, 240);
                    ScreenUtils.drawLoading(g, 16777215, 16777215, loadStep, builder.nextCheckpoint + 5);
                    g.setClip(0, 0, 320, 240);
                    MainGameScreen.textPanel.drawLines(g, 10, 170, 17, 0, true);
                    break;
                }
                if (MainGameScreen.timer < 0) {
                    drawWorld(g);
                    ScreenUtils.drawFade(g, 0, MainGameScreen.timer);
                }
                break;
            case 41:
                // Play is drawn only while no state change is pending.
                if (nextState == 41) {
                    drawWorld(g);
                    if (cooldownTicks <= 0 && MainGameScreen.timer != 0) {
                        ScreenUtils.drawFade(g, 0, MainGameScreen.timer);
                    }
                }
                break;
            case 42:
                if (MainGameScreen.timer != 0) {
                    ScreenUtils.drawFade(g, 0, MainGameScreen.timer);
                }
                break;
            case 43:
                {
                    g.setClip(0, 0, 320, 240);
                    g.setColor(0);
                    g.fillRect(0, 0, 320, 240);
                    MainGameScreen.textPanel.drawLines(g, 10, 0, 3, 0, false);
                    MainGameScreen.drawSoftKey(g, (byte) 1);
                    MainGameScreen.drawSoftKey(g, (byte) 2);
                    break;
                }
            case 44:
                g.setColor(0);
                g.fillRect(0, 0, 320, 240);
                break;
            case 45:
                // Dialog: the world under a 64 px panel, the speaker's portrait frame and name,
                // and the current page. Each row of Balance.lookupTables[dialogIndex] is
                // {portrait, text index}. Portrait 15 stands for the selected role (selectedRole +
                // 12), and a negative portrait draws none.
                try {
                    drawWorld(g);
                    g.setClip(0, 0, 320, 240);
                    panelY = 176;
                    ScreenUtils.drawTiledFrame(g, MainGameScreen.uiBgId, 0, panelY, 320, 64, -1);
                    g.setClip(0, 0, 320, 240);
                    int portrait = Balance.lookupTables[dialogIndex][dialogPage][0];
                    if (portrait == 15) {
                        portrait = MainGameScreen.selectedRole + 12;
                    }
                    if (portrait >= 0) {
                        int frameX = 10;
                        if (portraitSides[portrait] == 1) {
                            frameX = 210;
                        }
                        ScreenUtils.drawTiledFrame(g, MainGameScreen.portraitFrameId, frameX, panelY + 6 - ImageCache.images[MainGameScreen.portraitFrameId].getHeight(), 100,
                                ImageCache.images[MainGameScreen.portraitFrameId].getHeight(), -1);
                        g.setClip(frameX, panelY + 6 - ImageCache.images[MainGameScreen.portraitFrameId].getHeight(), 100, ImageCache.images[MainGameScreen.portraitFrameId].getHeight());
                        String name = GameTexts.characterNames[portrait];
                        frameX += 50;
                        ScreenUtils.drawOutlinedText(g, name, frameX, panelY + 6 + 2 - ImageCache.images[MainGameScreen.portraitFrameId].getHeight() / 2 - MainGameScreen.font.getHeight() / 2, 17, 2873494,
                                2128488);
                    }
                    g.setClip(0, 0, 320, 240);
                    if (MainGameScreen.scrollIndex < MainGameScreen.textPanel.getPageCount()) {
                        MainGameScreen.textPanel.drawLines(g, boxLeft + 4, panelY + 4, 20, MainGameScreen.scrollIndex, true);
                    }
                    break;
                } catch (RuntimeException ignored) {
                    break;
                }
            case 46:
                // A -19 transition that has finished fading shows a flat colour instead of the
                // world.
                if (dialogTimer == 0 && dialogState == 2) {
                    g.setClip(0, 0, 320, 240);
                    g.setColor(dialogColor);
                    g.fillRect(0, 0, 320, 240);
                    break;
                }
                drawWorld(g);
                g.setClip(0, 0, 320, 240);
                if (dialogTimer != 0) {
                    ScreenUtils.drawFade(g, dialogColor, dialogTimer);
                }
                if (MainGameScreen.timer != 0) {
                    ScreenUtils.drawFade(g, 0, MainGameScreen.timer);
                }
                break;
            // Tutorial: the world under a panel, with a two-option row when dialogMode is above 0.
            // The highlight box sits under the first option for mode 1 and the second for mode 2,
            // and the soft-key frame changes colour every four frames.
            case 47:
                drawWorld(g);
                g.setClip(0, 0, 320, 240);
                ScreenUtils.drawTiledFrame(g, MainGameScreen.uiBgId, 0, 66, 320, (dialogMode > 0 ? 33 : 0) + 96, -1);
                if (dialogMode > 0) {
                    g.setClip(0, 0, 320, 240);
                    int textY = 177 - MainGameScreen.font.getHeight() / 2;
                    int boxW = MainGameScreen.font.charWidth('是');
                    int boxH = MainGameScreen.font.getHeight();
                    g.setColor(16777215);
                    int boxX;
                    if (dialogMode == 1) {
                        boxX = -50;
                    } else {
                        boxX = 50;
                    }
                    boxX += 160;
                    boxW += 10;
                    boxH += 2;
                    g.fillRect(boxX - 5, textY - 1, boxW, boxH);
                    g.setColor(0);
                    g.drawString("是", 110, textY, 20);
                    g.drawString("否", 210, textY, 20);
                }
                g.setClip(24, 76, 272, 76);
                if (MainGameScreen.textPanel.getPageCount() > 1) {
                    if ((MainGameScreen.scrollIndex += 2) > MainGameScreen.textPanel.getTextHeight() + 10) {
                        MainGameScreen.scrollIndex = -76;
                    }
                    MainGameScreen.textPanel.draw(g, 24, 76 - MainGameScreen.scrollIndex);
                } else {
                    MainGameScreen.textPanel.draw(g, 24, 76);
                }
                MainGameScreen.drawSoftKey(g, (byte) 1);
                g.setClip(0, 0, 320, 240);
                g.setColor(MainGameScreen.frameCounter % 8 / 4 == 0 ? 16711680 : 16777215);
                g.drawRect(1, 220, 60, 18);
                g.drawRect(0, 219, 62, 20);
                break;
            case 50:
                {
                    MainGameScreen.drawBackground(g);
                    // Shown score is levelIndex * 100 + kills * 5: level 3 with 20 kills gives
                    // 400.
                    int score = levelIndex * 100 + killCount * 5;
                    g.setColor(16777215);
                    g.drawString(GameTexts.resultLabels[1], 54, 70, 20);
                    g.drawString(new StringBuffer().append(levelIndex).toString(), 270, 70, 24);
                    g.drawString(GameTexts.resultLabels[2], 54, 96, 20);
                    g.drawString(new StringBuffer().append(killCount).toString(), 270, 96, 24);
                    g.drawString(GameTexts.resultLabels[3], 54, 122, 20);
                    g.drawString(new StringBuffer().append(score).toString(), 270, 122, 24);
                    MainGameScreen.drawSoftKey(g, (byte) 1);
                    break;
                }
            case 55:
                drawMap(g);
                break;
            case 63:
                // Ending text: the world with a fade while shopState runs, otherwise text
                // scrolling 4 px per frame.
                if (shopState != 0) {
                    drawWorld(g);
                    ScreenUtils.drawFade(g, 0, shopState);
                } else {
                    g.setColor(0);
                    g.fillRect(0, 0, 320, 240);
                    g.setClip(10, 0, 300, 220);
                    if (MainGameScreen.textPanel.getPageCount() > 1) {
                        if ((MainGameScreen.scrollIndex += 4) > MainGameScreen.textPanel.getTextHeight() + 10) {
                            MainGameScreen.scrollIndex = -220;
                        }
                        MainGameScreen.textPanel.draw(g, 10, 0 - MainGameScreen.scrollIndex);
                    } else {
                        MainGameScreen.textPanel.drawLines(g, 10, 0, 3, 0, false);
                    }
                }
                MainGameScreen.drawSoftKey(g, (byte) 1);
                break;
            default:
                break;
        }
    }

    /**
     * Applies a pending state change: clears held directions, does the set-up for the new state,
     * then records lastState and makes nextState current. Does nothing when no change is pending.
     */
    public final void enterScene() throws IOException {
        if (nextState != currentState) {
            for (int slot = 3; slot >= 0; slot--) {
                queue[slot] = -1;
            }
            switch (nextState) {
                case 40:
                    // Loading starts with 7 countdown frames and clears the per-stage counters,
                    // labels and bars.
                    MainGameScreen.timer = 7;
                    loadStep = -1;
                    stageCleared = 0;
                    pendingGold = 0;
                    rewardTimer = 0;
                    comboTimer = 0;
                    pendingResult = 0;
                    fadeDir = 0;
                    highlightTimer = -1;
                    highlightSprite = -1;
                    for (int slot = 0; slot < killCounts.length; slot++) {
                        killCounts[slot] = 0;
                    }
                    MainGameScreen.textPanel.setFont(MainGameScreen.textFont);
                    MainGameScreen.textPanel.setSize(300, 70);
                    MainGameScreen.textPanel.setDefaultColor(16777215);
                    MainGameScreen.scrollIndex = 0;
                    MainGameScreen.textPanel.setText(GameTexts.gameTips[ScreenUtils.randomBelow(GameTexts.gameTips.length)]);
                    break;
                case 42:
                    // State 42 replaces the music with track 7 and leaves after one update.
                    MainGameScreen.timer = 2;
                    if (MainGameScreen.musicPlayer != null) {
                        MainGameScreen.musicPlayer.close();
                        MainGameScreen.musicPlayer = null;
                    }
                    if ((MainGameScreen.musicPlayer = new MidiPlayer()).loadTrack(7)) {
                        MainGameScreen.musicState = 2;
                    }
                    break;
                case 43:
                    MainGameScreen.textPanel.setSize(300, 220);
                    MainGameScreen.textPanel.setFont(MainGameScreen.font);
                    MainGameScreen.textPanel.setText(GameTexts.endingTexts[1]);
                    MainGameScreen.textPanel.setDefaultColor(16777215);
                    break;
                case 45:
                    MainGameScreen.textPanel.setFont(MainGameScreen.textFont);
                    MainGameScreen.textPanel.setSize(boxWidth, boxHeight);
                    MainGameScreen.textPanel.setDefaultColor(2873494);
                    MainGameScreen.scrollIndex = 0;
                    dialogPage = 0;
                    MainGameScreen.textPanel.setText(GameTexts.bossDialogue[Balance.lookupTables[dialogIndex][dialogPage][1]]);
                    // The player's timers are zeroed so a dialog does not leave it invincible or
                    // cooling down.
                    GameState.player.invincibleTimer = 0;
                    GameState.player.attackCooldown = 0;
                    break;
                case 47:
                    MainGameScreen.scrollIndex = 0;
                    MainGameScreen.textPanel.setSize(272, 76);
                    MainGameScreen.textPanel.setFont(MainGameScreen.textFont);
                    MainGameScreen.textPanel.setText(GameTexts.tutorialTexts[tutorialIndex]);
                    MainGameScreen.textPanel.setDefaultColor(2873494);
                    if (MainGameScreen.textPanel.getPageCount() > 1) {
                        MainGameScreen.scrollIndex = -76;
                    }
                    break;
                case 50:
                    // Results add this run's kills and special kills to the totals and keep the
                    // best wave.
                    MainGameScreen.statA += killCount;
                    MainGameScreen.statB += clearedCount;
                    if (MainGameScreen.statC < levelIndex) {
                        MainGameScreen.statC = levelIndex;
                    }
                    break;
                case 55:
                    // Map images are retained once and kept until release.
                    if (map1Id == -1) {
                        map1Id = ImageCache.retainImage("map_1");
                        map2Id = ImageCache.retainImage("map_2");
                        MainGameScreen.imageLoader.reloadAll();
                    }
                    // A map is generated only while tileGrid is null, and release clears it. Later
                    // entries only move the cursor back to the last room entered.
                    if (tileGrid == null) {
                        // rowTable gives the columns, rows, room count (less 0–2 at random),
                        // branch count and number of bonus rooms.
                        byte columns = SpriteTables.rowTable[levelIndex][0];
                        byte rows = SpriteTables.rowTable[levelIndex][1];
                        int roomCount = SpriteTables.rowTable[levelIndex][2] - ScreenUtils.randomBelow(3);
                        byte branches = SpriteTables.rowTable[levelIndex][3];
                        int bonusRooms = SpriteTables.rowTable[levelIndex][4];
                        short[][] grid = null;
                        // Up to three attempts, keeping the first whose carvePath result is above
                        // half the room count; otherwise the last attempt is kept.
                        for (int attempt = 0; attempt < 3; attempt++) {
                            grid = new short[rows + 1][columns];
                            grid[0] = new short[4];
                            int startX = ScreenUtils.randomBelow(columns);
                            int startY = ScreenUtils.randomBelow(rows) + 1;
                            grid[0][0] = (short) startX;
                            grid[0][1] = (short) startY;
                            grid[startY][startX] = (short) (grid[startY][startX] | 0x80);
                            if (ScreenUtils.carvePath(grid, startX, startY, roomCount) > roomCount / 2) {
                                break;
                            }
                        }
                        // The cell carvePath left in grid[0][2], grid[0][3] becomes the special
                        // room.
                        grid[grid[0][3]][grid[0][2]] = (short) (grid[grid[0][3]][grid[0][2]] | 0x10);
                        for (int branch = 0; branch < branches; branch++) {
                            boolean forward = ScreenUtils.randomBelow(2) == 0;
                            int col = ScreenUtils.randomBelow(columns);
                            int row = ScreenUtils.randomBelow(rows) + 1;
                            // walk to the next carved room that has no marker yet
                            while (grid[row][col] == 0 || (grid[row][col] & 0x1f0) != 0) {
                                // Forward walks row by row and wraps to the first cell; backward
                                // wraps to the last row.
                                if (forward) {
                                    if (++col >= columns) {
                                        row++;
                                        if (row >= rows + 1) {
                                            row = 1;
                                            col = 0;
                                            continue;
                                        }
                                        col = 0;
                                    }
                                    continue;
                                }
                                if (--col < 0) {
                                    col = columns - 1;
                                    if (--row <= 0) {
                                        row = rows;
                                    }
                                }
                            }
                            ScreenUtils.carvePath(grid, col, row, ScreenUtils.randomBelow(3) + 2);
                            // A branch that ends on a different cell than it started marks that
                            // end as a bonus room while any bonus rooms remain.
                            if ((col != grid[0][2] || row != grid[0][3]) && bonusRooms > 0) {
                                grid[grid[0][3]][grid[0][2]] = (short) (grid[grid[0][3]][grid[0][2]] | 0x20);
                                bonusRooms--;
                            }
                        }
                        // The cursor starts on the start room, and revealRooms is run from there.
                        grid[0][2] = grid[0][0];
                        grid[0][3] = grid[0][1];
                        ScreenUtils.revealRooms(grid, grid[0][2], grid[0][3]);
                        tileGrid = grid;
                    }
                    tileGrid[0][2] = tileGrid[0][0];
                    tileGrid[0][3] = tileGrid[0][1];
                    break;
                case 63:
                    MainGameScreen.scrollIndex = 0;
                    MainGameScreen.textPanel.setSize(300, 220);
                    MainGameScreen.textPanel.setFont(MainGameScreen.textFont);
                    MainGameScreen.textPanel.setText(GameTexts.endingTexts[endingIndex]);
                    MainGameScreen.textPanel.setDefaultColor(16777215);
                    if (MainGameScreen.textPanel.getPageCount() > 1) {
                        MainGameScreen.scrollIndex = -220;
                    }
                    break;
                default:
                    break;
            }
            lastState = currentState;
            currentState = nextState;
        }
    }

    /**
     * Executes one script event by its kind. Afterwards an event in mode 1 becomes 2 (fired) and
     * one in mode 3 becomes 0; kind -1 returns at once and leaves the mode alone.
     */
    public final void handleEvent(ActorState event, int source, int target) {
        switch (event.kind) {
            // -42 completes the stage: raises the rating for this role and stage to difficulty +
            // 1, unlocks the next tier, marks the save dirty and posts a message.
            case -42:
                if (screen.stageRatings[MainGameScreen.selectedRole][levelIndex] < difficulty + 1) {
                    screen.stageRatings[MainGameScreen.selectedRole][levelIndex] = (byte) (difficulty + 1);
                }
                if (levelIndex >= screen.tiers[MainGameScreen.selectedRole]) {
                    screen.tiers[MainGameScreen.selectedRole] = (byte) (levelIndex + 1);
                    MainGameScreen.needReload = true;
                }
                screen.dirtySave = true;
                screen.nextCursor = 0;
                screen.addMessage("任务完成");
                break;
            case -41:
                // -41 pans the camera to x = rank at speed 10, with pendingAction set to
                // parentSlot + 1.
                builder.camera.targetX = event.rank;
                builder.camera.targetY = builder.camera.scrollY;
                builder.camera.scrollSpeed = 10;
                builder.camera.pendingAction = event.parentSlot + 1;
                break;
            case -38:
                // -38 shows ending rank in state 63.
                endingIndex = (byte) event.rank;
                nextState = 63;
                break;
            case -37:
                noEnemies = false;
                break;
            case -36:
                noEnemies = true;
                break;
            case -35:
                // -35 leaves a cleared field while the player is alive. In special mode, level 6
                // goes to the ending text and other levels exit to scene -14; normal rooms return
                // to the map.
                if (noEnemies && builder.nodes[builder.startIndex].health > 0) {
                    if (specialMode) {
                        if (levelIndex == 6) {
                            nextState = 43;
                            break;
                        }
                        nextSceneCode = -14;
                        nextState = 44;
                        break;
                    }
                    nextState = 55;
                }
                break;
            case -29:
                // -29 opens a tutorial with a choice; tutorial 2 leaves the event in mode 1, so it
                // stays armed.
                event.mode = 0;
                tutorialIndex = (byte) event.rank;
                nextState = 47;
                dialogMode = 1;
                if (tutorialIndex == 2) {
                    event.mode = 1;
                    return;
                }
                break;
            case -26:
                // -26 counts a special-wave kill and triggers script rank once all of them are
                // down.
                if (++clearedCount >= requiredKills) {
                    ScriptScheduler.triggerScript(event.rank);
                }
                break;
            case -25:
                // -25 removes every enemy, starts the 31-frame flash and sets flagsReady.
                for (int slot = 0; slot < killCounts.length; slot++) {
                    killCounts[slot] = 0;
                }
                clearEnemies(true);
                flashIndex = 0;
                flashLimit = 31;
                flashColors[0] = 16711680;
                flashColors[1] = 16777215;
                flagsReady = true;
                break;
            case -24:
                // -24 loads stage rank, passing flags as nextStageSpawn.
                nextStageId = (short) event.rank;
                nextStageSpawn = event.flags;
                nextState = 40;
                break;
            case -23:
                // -23 removes enemies without knockdown and cancels respawns.
                for (int index = 0; index < builder.nodes.length; index++) {
                    if (builder.nodes[index] != null) {
                        if (builder.nodes[index].state != 0 && builder.nodes[index].typeId >= 6 && builder.nodes[index].typeId <= 25) {
                            builder.nodes[index].health = 0;
                            setSpriteState(index, (byte) 0);
                        }
                        if (builder.nodes[index].cooldown > 0) {
                            builder.nodes[index].cooldown = 0;
                        }
                    }
                }
                for (int slot = 0; slot < killCounts.length; slot++) {
                    killCounts[slot] = 0;
                }
                break;
            case -21:
                // -21 moves the node whose backupSlot equals flags to the block whose parentSlot
                // is rank, then updates the camera.
                for (int index = builder.nodeCount - 1; index >= 0; index--) {
                    if (builder.nodes[index].backupSlot == event.flags) {
                        for (int block = builder.blockCount - 1; block >= 0; block--) {
                            if (event.rank == builder.blocks[block].parentSlot) {
                                builder.nodes[index].posX = builder.blocks[block].x;
                                builder.nodes[index].posY = builder.blocks[block].y;
                                break;
                            }
                        }
                        builder.camera.update();
                    }
                }
                break;
            case -19:
                // -19 toggles the coloured fade, 7 frames each way, and calls
                // ScriptScheduler.setSlotTimer(8).
                if (dialogState == 1) {
                    dialogState = 2;
                    dialogTimer = 7;
                    dialogColor = event.rank;
                    ScriptScheduler.setSlotTimer(8);
                    break;
                }
                if (dialogState == 2) {
                    dialogState = 1;
                    dialogTimer = -7;
                    dialogColor = event.rank;
                    ScriptScheduler.setSlotTimer(8);
                }
                break;
            case -18:
                // -18 runs collision between the target and the node index given by flags, or by
                // the target's backupSlot when flags is negative.
                resolveCollision(event.flags < 0 ? builder.nodes[target].backupSlot : event.flags, target);
                break;
            case -17:
                // -17 sets flag byte rank.
                SlotTable.flagBytes[event.rank] = 1;
                break;
            case -16:
                // -16 sets the phase of the node named by flags and refreshes its animation.
                for (int index = builder.nodeCount - 1; index >= 0; index--) {
                    if (builder.nodes[index].backupSlot == event.flags) {
                        builder.nodes[index].phase = (byte) event.rank;
                        setSpriteState(index, builder.nodes[index].state);
                        break;
                    }
                }
                break;
            case -15:
                setSpriteState(source, (byte) event.rank);
                break;
            case -14:
                for (int block = builder.blockCount - 1; block >= 0; block--) {
                    if (event.rank == builder.blocks[block].parentSlot) {
                        // -14 sends source walking to the block whose parentSlot is rank; kinds up
                        // to 3 switch to the walk state.
                        builder.nodes[source].waypoint = (short) block;
                        if (builder.nodes[source].kind <= 3) {
                            setSpriteState(source, (byte) 3);
                        }
                        break;
                    }
                }
                break;
            case -13:
                for (int index = builder.nodeCount - 1; index >= 0; index--) {
                    if (builder.nodes[index].backupSlot == event.flags) {
                        // -13 makes the camera follow the node named by flags.
                        builder.camera.followEntity(index);
                        break;
                    }
                }
                break;
            case -12:
                // -12 shakes the screen for 5 frames.
                shakeTimer = 5;
                break;
            case -11:
                // -11 switches the music to track rank.
                if (MainGameScreen.musicPlayer != null) {
                    MainGameScreen.musicPlayer.close();
                    MainGameScreen.musicPlayer = null;
                }
                System.gc();
                if ((MainGameScreen.musicPlayer = new MidiPlayer()).loadTrack(event.rank)) {
                    MainGameScreen.musicState = 2;
                }
                break;
            case -10:
                // -10 opens a tutorial without a choice.
                event.mode = 0;
                tutorialIndex = (byte) event.rank;
                nextState = 47;
                dialogMode = 0;
                break;
            case -9:
                screen.addMessage(GameTexts.itemMessages[event.rank]);
                break;
            case -8:
                dialogIndex = event.rank;
                // -8 opens dialog rank and remembers the current script slot to resume.
                dialogSlot = ScriptScheduler.getCurrentSlot();
                nextState = 45;
                break;
            case -7:
                ScriptScheduler.setSlotTimer(event.rank);
                break;
            case -6:
                ScriptScheduler.triggerScript(event.rank);
                break;
            case -5:
                // -5 returns to play, retracting the letterbox if it is shown.
                nextState = 41;
                if (fadeDir > 0) {
                    fadeDir = (byte) -fadeDir;
                }
                break;
            case -4:
                // -4 enters scripted play, with letterbox bars when rank is above 0.
                nextState = 46;
                if (event.rank > 0) {
                    fadeDir = 1;
                }
                break;
            case -3:
                // -3 works like -24 but only once the field is clear and the player alive.
                if (noEnemies && builder.nodes[builder.startIndex].health > 0) {
                    nextStageId = (short) event.rank;
                    nextStageSpawn = event.flags;
                    nextState = 40;
                }
                break;
            case -2:
                nextState = 43;
                break;
            case -1:
                return;
            default:
                break;
        }
        if (event.mode == 1) {
            event.mode = 2;
        } else if (event.mode == 3) {
            event.mode = 0;
        }
    }

    /**
     * Handles a key press for the current state. In play, keys count only while no state change,
     * cooldownTicks or fade is pending. Codes come through MainGameScreen.filterTutorialKey: 2, 4,
     * 6 and 8 queue up, left, right and down, 5 attacks, 1 uses the skill, 7 the bomb, and 10 and
     * 11 ask for outer scenes -6 and -12.
     */
    public final void handleKey(int key) {
        int shift = 3;
        int slot = 0;
        switch (currentState) {
            case 41:
                if (nextState == currentState && cooldownTicks == 0 && MainGameScreen.timer == 0) {
                    switch (MainGameScreen.filterTutorialKey(key)) {
                        case 1:
                            // The skill needs flagMask bit 1 or 2 and a live idle or walking
                            // player, and costs thresholds[0] of gauge. It resets the chain,
                            // enters state 7, raises comboTimer and starts a 2-frame flash;
                            // without enough gauge a message is shown.
                            if ((flagMask & 1) != 1 && (flagMask & 2) != 2 || builder.nodes[builder.startIndex].health <= 0
                                    || builder.nodes[builder.startIndex].state != 2 && builder.nodes[builder.startIndex].state != 3) {
                                break;
                            }
                            if (MainGameScreen.gaugeValue >= Balance.thresholds[0]) {
                                MainGameScreen.gaugeValue -= Balance.thresholds[0];
                                comboCount = 0;
                                setSpriteState(builder.startIndex, (byte) 7);
                                comboTimer++;
                                flashIndex = 0;
                                flashLimit = 2;
                                flashColors[0] = 16777215;
                                flashColors[1] = 16777215;
                                break;
                            }
                            spawnTextLabel(builder.startIndex, GameTexts.itemMessages[9], FloatingLabel.TYPE_TEXT);
                            break;
                        case 2:
                            // Direction keys count in any controllable state and move that
                            // direction to the front of the queue: [1, -1, -1, -1] after up
                            // becomes [0, 1, -1, -1].
                            if (builder.nodes[builder.startIndex].state != 2 && builder.nodes[builder.startIndex].state != 3 && builder.nodes[builder.startIndex].state != 4
                                    && builder.nodes[builder.startIndex].state != 7 && builder.nodes[builder.startIndex].state != 8 && builder.nodes[builder.startIndex].state != 9
                                    && builder.nodes[builder.startIndex].state != 5 && builder.nodes[builder.startIndex].state != 10) {
                                break;
                            }
                            for (; shift > 0; shift--) {
                                queue[shift] = queue[shift - 1];
                            }
                            queue[0] = 0;
                            shiftQueue();
                            break;
                        case 4:
                            if (builder.nodes[builder.startIndex].state != 2 && builder.nodes[builder.startIndex].state != 3 && builder.nodes[builder.startIndex].state != 4
                                    && builder.nodes[builder.startIndex].state != 7 && builder.nodes[builder.startIndex].state != 8 && builder.nodes[builder.startIndex].state != 9
                                    && builder.nodes[builder.startIndex].state != 5 && builder.nodes[builder.startIndex].state != 10) {
                                break;
                            }
                            for (int next = 3; next > 0; next--) {
                                queue[next] = queue[next - 1];
                            }
                            queue[0] = 3;
                            shiftQueue();
                            break;
                        case 5:
                            // Attack needs flagMask bit 1 or 2, a live player, and idle or
                            // walking. While comboWindow is above zero, a press chains the combo
                            // up to maxCombo; otherwise it starts at 1.
                            if (((flagMask & 1) == 1 || (flagMask & 2) == 2) && builder.nodes[builder.startIndex].health > 0
                                    && (builder.nodes[builder.startIndex].state == 2 || builder.nodes[builder.startIndex].state == 3) && (comboWindow <= 0 || comboCount < maxCombo)) {
                                setSpriteState(builder.startIndex, (byte) 4);
                                if (comboWindow > 0) {
                                    comboCount++;
                                    builder.nodes[builder.startIndex].setAnim(builder.nodes[builder.startIndex].frameStep() + 5);
                                    pushBack = true;
                                } else {
                                    comboCount = 1;
                                    comboWindow = 0;
                                }
                                // frameTicks -1 restarts the attack's frame count.
                                builder.nodes[builder.startIndex].frameTicks = -1;
                            }
                            // attackHeld is set even when no attack starts, so talk and bit-4
                            // triggers still see the press.
                            attackHeld = true;
                            break;
                        case 6:
                            if (builder.nodes[builder.startIndex].state != 2 && builder.nodes[builder.startIndex].state != 3 && builder.nodes[builder.startIndex].state != 4
                                    && builder.nodes[builder.startIndex].state != 7 && builder.nodes[builder.startIndex].state != 8 && builder.nodes[builder.startIndex].state != 9
                                    && builder.nodes[builder.startIndex].state != 5 && builder.nodes[builder.startIndex].state != 10) {
                                break;
                            }
                            for (; shift > 0; shift--) {
                                queue[shift] = queue[shift - 1];
                            }
                            queue[0] = 1;
                            shiftQueue();
                            break;
                        case 7:
                            // The bomb needs flagMask bit 1 or 2, a live idle or walking player
                            // and no rage. It spends a bomb, enters state 9 and starts the
                            // 92-frame flash, on whose frame 7 drawWorld starts rage.
                            if ((flagMask & 1) != 1 && (flagMask & 2) != 2 || builder.nodes[builder.startIndex].health <= 0
                                    || builder.nodes[builder.startIndex].state != 2 && builder.nodes[builder.startIndex].state != 3 || rageTicks > 0) {
                                break;
                            }
                            // bombCount 0 with skillBonus[8] at 1 still fires, leaving -1.
                            if (bombCount > -skillBonus[8]) {
                                bombCount--;
                                comboCount = 0;
                                setSpriteState(builder.startIndex, (byte) 9);
                                builder.nodes[builder.startIndex].frameTicks = -1;
                                flashIndex = 0;
                                flashLimit = 92;
                                flashColors[0] = 0;
                                flashColors[1] = 0;
                                break;
                            }
                            spawnTextLabel(builder.startIndex, GameTexts.itemMessages[10], FloatingLabel.TYPE_TEXT);
                            break;
                        case 8:
                            if (builder.nodes[builder.startIndex].state != 2 && builder.nodes[builder.startIndex].state != 3 && builder.nodes[builder.startIndex].state != 4
                                    && builder.nodes[builder.startIndex].state != 7 && builder.nodes[builder.startIndex].state != 8 && builder.nodes[builder.startIndex].state != 9
                                    && builder.nodes[builder.startIndex].state != 5 && builder.nodes[builder.startIndex].state != 10) {
                                break;
                            }
                            for (; shift > 0; shift--) {
                                queue[shift] = queue[shift - 1];
                            }
                            queue[0] = 2;
                            shiftQueue();
                            break;
                        case 10:
                            // Clears held directions and asks for outer scene -6.
                            if (builder.nodes[builder.startIndex].health > 0) {
                                for (; slot < queue.length; slot++) {
                                    queue[slot] = -1;
                                }
                                MainGameScreen.nextScene = -6;
                            }
                            break;
                        case 11:
                            if (builder.nodes[builder.startIndex].health > 0 && builder.nodes[builder.startIndex].state != 9) {
                                MainGameScreen.nextScene = -12;
                                for (; slot < queue.length; slot++) {
                                    queue[slot] = -1;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 43:
                // Ending text: attack or either soft key exits to scene -14.
                switch (key) {
                    case 5:
                    case 10:
                    case 11:
                        nextSceneCode = -14;
                        nextState = 44;
                        break;
                    default:
                        break;
                }
                break;
            case 45:
                switch (key) {
                    case 5:
                        // Dialog: attack moves on a page, and update loads the next page or closes
                        // the dialog; key 10 closes it at once.
                        MainGameScreen.scrollIndex++;
                        break;
                    case 10:
                        advanceScene();
                        break;
                    default:
                        break;
                }
                break;
            case 47:
                switch (key) {
                    // Tutorial choice: left or right swaps the highlighted option; key 10 returns
                    // to scripted play or to play.
                    case 4:
                    case 6:
                        if (dialogMode == 1) {
                            dialogMode = 2;
                            break;
                        }
                        if (dialogMode == 2) {
                            dialogMode = 1;
                        }
                        break;
                    case 10:
                        if (lastState == 46) {
                            nextState = 46;
                            break;
                        }
                        nextState = 41;
                        break;
                    default:
                        break;
                }
                break;
            case 50:
                switch (key) {
                    case 10:
                        {
                            // Results: releases the stage, marks the save dirty and submits
                            // levelIndex * 50 + kills * 5.
                            release();
                            nextState = 44;
                            nextSceneCode = -14;
                            screen.dirtySave = true;
                            int points = levelIndex * 50 + killCount * 5;
                            MainGameScreen.store.submitScore(points);
                            break;
                        }
                    default:
                        break;
                }
                break;
            case 55:
                {
                    // Map: the cursor moves only through open sides, into cells with bit 0x40 or
                    // 0x80.
                    short col = tileGrid[0][2];
                    int row = tileGrid[0][3];
                    switch (key) {
                        case 2:
                            if ((tileGrid[row][col] & 1) != 0) {
                                short[][] grid = tileGrid;
                                row--;
                                if ((grid[row][col] & 0xc0) != 0) {
                                    tileGrid[0][3]--;
                                }
                            }
                            break;
                        case 4:
                            if ((tileGrid[row][col] & 8) != 0 && (tileGrid[row][col - 1] & 0xc0) != 0) {
                                tileGrid[0][2]--;
                            }
                            break;
                        case 5:
                        // Entering an enterable room loads the stage for levelIndex and takes its
                        // special and bonus bits into the modes. Adding 64 to a cell holding 0x40
                        // carries it into 0x80 when 0x80 is clear, marking it visited. The room's
                        // neighbours are revealed and it is recorded as the last room.
                        case 10:
                            if ((tileGrid[row][col] & 0x40) != 0) {
                                nextStageId = SpriteTables.monsterStats[levelIndex][0];
                                nextStageSpawn = -2;
                                nextState = 40;
                                boolean special = (tileGrid[row][col] & 0x10) != 0;
                                specialMode = special;
                                if (special) {
                                    tileGrid[row][col] -= 16;
                                }
                                boolean bonus = (tileGrid[row][col] & 0x20) != 0;
                                bonusMode = bonus;
                                if (bonus) {
                                    tileGrid[row][col] -= 32;
                                }
                                tileGrid[row][col] += 64;
                                ScreenUtils.revealRooms(tileGrid, col, row);
                                tileGrid[0][0] = (short) col;
                                tileGrid[0][1] = (short) row;
                            }
                            break;
                        case 6:
                            if ((tileGrid[row][col] & 2) != 0 && (tileGrid[row][col + 1] & 0xc0) != 0) {
                                tileGrid[0][2]++;
                            }
                            break;
                        case 8:
                            if ((tileGrid[row][col] & 4) != 0) {
                                short[][] grid = tileGrid;
                                row++;
                                if ((grid[row][col] & 0xc0) != 0) {
                                    tileGrid[0][3]++;
                                }
                            }
                            break;
                        case 11:
                            nextState = 41;
                            break;
                        default:
                            break;
                    }
                    break;
                }
            case 63:
                if (shopState == 0) {
                    switch (key) {
                        case 5:
                        case 10:
                            screen.dirtySave = true;
                            nextSceneCode = -14;
                            nextState = 44;
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
        // States below 40 are outer screens: they are handed to MainGameScreen and this scene stays
        // put.
        if (nextState < 40) {
            MainGameScreen.nextScene = nextState;
            nextState = currentState;
        }
    }

    /**
     * Removes a released direction from the queue and closes the gap, so movement falls back to
     * the next held key. Key 5 maps to 4, which handleKey never queues.
     */
    public final void releaseKey(int key) {
        int slot = 0;
        if (currentState == 41) {
            int direction;
            switch (key) {
                case 2:
                    direction = 0;
                    break;
                case 4:
                    direction = 3;
                    break;
                case 5:
                    direction = 4;
                    break;
                case 6:
                    direction = 1;
                    break;
                case 8:
                    direction = 2;
                    break;
                default:
                    direction = -1;
                    break;
            }
            if (direction != -1) {
                // find the released direction and close the gap behind it
                for (; slot < 4 && queue[slot] != direction; slot++) {
                }
                for (; slot < 3; slot++) {
                    queue[slot] = queue[slot + 1];
                }
                queue[3] = -1;
            }
        }
    }

    /**
     * Frees everything the stage holds: the eight images, the room map, the world and the scripts.
     * builder is null afterwards.
     */
    public final void release() {
        ImageCache.releaseImage(damageDigitsId);
        damageDigitsId = -1;
        ImageCache.releaseImage(numberIconId);
        numberIconId = -1;
        ImageCache.releaseImage(numberFontId);
        numberFontId = -1;
        ImageCache.releaseImage(heartIconId);
        heartIconId = -1;
        ImageCache.releaseImage(arrowImageId);
        arrowImageId = -1;
        ImageCache.releaseImage(shadowImageId);
        shadowImageId = -1;
        ImageCache.releaseImage(map1Id);
        map1Id = -1;
        ImageCache.releaseImage(map2Id);
        map2Id = -1;
        tileGrid = null;
        ImageCache.compact();
        if (builder != null) {
            builder.release();
            builder = null;
        }
        if (scheduler != null) {
            ScriptScheduler.clearScripts();
            scheduler = null;
        }
    }

    /**
     * Advances one frame of the current state, after moving the -19 fade counter one step toward
     * 0. Any nextState below 40 is handed to MainGameScreen at the end.
     */
    public final void update() throws IOException {
        if (dialogTimer > 0) {
            dialogTimer--;
        } else if (dialogTimer < 0) {
            dialogTimer++;
        }
        switch (currentState) {
            case 40:
                MainGameScreen.switchMusic((byte) 1);
                // Loading runs one step per frame, so the bar can be drawn between steps.
                if (MainGameScreen.timer > 0) {
                    MainGameScreen.timer--;
                    break;
                }
                if (MainGameScreen.timer == 0) {
                    shakeTimer = 0;
                    shakeOffset = 0;
                    dialogState = 1;
                    dialogColor = 0;
                    dialogTimer = 0;
                    // The first frame at timer 0 only shows the tip.
                    if (loadStep == -1) {
                        loadStep = 0;
                        break;
                    }
                    // Step 0 retains the HUD images once, resets scripts, loads the stage and
                    // picks music: track 5 in special mode, 2 in spawn modes, otherwise the
                    // level's monsterStats entry.
                    if (loadStep == 0) {
                        MainGameScreen.unthrottled = true;
                        if (damageDigitsId == -1) {
                            damageDigitsId = ImageCache.retainImage("Number01");
                            numberIconId = ImageCache.retainImage("Number05");
                            numberFontId = ImageCache.retainImage("Number09");
                            heartIconId = ImageCache.retainImage("IU10");
                            arrowImageId = ImageCache.retainImage("IU30");
                            shadowImageId = ImageCache.retainImage("yingzi");
                        }
                        ScriptScheduler.reset();
                        CodeBuilder world = builder;
                        short stageId = nextStageId;
                        flagMask = 1;
                        world.load(new StringBuffer(String.valueOf(stageId)).toString());
                        short track = SpriteTables.monsterStats[levelIndex][2];
                        if (specialMode) {
                            track = 5;
                        } else if (spawnMode >= 0) {
                            track = 2;
                        }
                        if (MainGameScreen.musicPlayer.loadTrack(track)) {
                            MainGameScreen.musicState = 2;
                        }
                        builder.rewind();
                        noEnemies = false;
                        loadStep = 1;
                        break;
                    }
                    // Steps 1 to nextCheckpoint + 1 each run one builder.advance; the bar is drawn
                    // against nextCheckpoint + 5.
                    if (loadStep <= builder.nextCheckpoint + 1) {
                        builder.advance(loadStep - 1);
                        loadStep++;
                        break;
                    }
                    if (loadStep == builder.nextCheckpoint + 2) {
                        // drawOrder is sized for every static and dynamic slot. With no
                        // GameState.player yet, the start node becomes it with full health and
                        // gauge.
                        drawOrder = new int[builder.nodeCount + SpriteTables.spriteCount];
                        if (GameState.player == null) {
                            GameState.player = builder.nodes[builder.startIndex];
                            builder.nodes[builder.startIndex].health = builder.nodes[builder.startIndex].maxHealth;
                            MainGameScreen.gaugeValue = MainGameScreen.gaugeMax;
                            GameState.hpValues[0] = GameState.maxValues[0];
                        }
                        loadStep++;
                        break;
                    }
                    if (loadStep == builder.nextCheckpoint + 3) {
                        // Maps smaller than the screen are centred with black borders: a map 256
                        // px wide gives borderX 32.
                        builder.camera.initBounds();
                        if (CodeBuilder.mapCols << builder.shiftX < 320) {
                            borderX = 320 - (CodeBuilder.mapCols << builder.shiftX) >> 1;
                        } else {
                            borderX = 0;
                        }
                        if (builder.mapRows << builder.shiftY < Camera.viewHeight) {
                            borderY = (Camera.viewHeight - (builder.mapRows << builder.shiftY) >> 1) + 0;
                        } else {
                            borderY = 0;
                        }
                        loadStep++;
                        break;
                    }
                    if (loadStep == builder.nextCheckpoint + 4) {
                        // Spawns enemies for the mode, then builds a first draw order.
                        if (spawnMode == 0) {
                            spawnEndlessWave();
                        } else if (spawnMode > 0) {
                            spawnEnemiesRow();
                        } else {
                            spawnWave();
                        }
                        buildDrawOrder();
                        loadStep++;
                        break;
                    }
                    // Last step: runs the start scripts, and resumeState becomes 46 when they ask
                    // for scripted play. A finished -19 fade enters it at once; otherwise a
                    // 7-frame fade-in runs.
                    if (loadStep == builder.nextCheckpoint + 5) {
                        MainGameScreen.unthrottled = false;
                        if (ScriptScheduler.runScripts()) {
                            resumeState = 46;
                        } else {
                            resumeState = 41;
                        }
                        if (dialogState == 2) {
                            dialogTimer = 0;
                            nextState = resumeState;
                        } else {
                            MainGameScreen.timer = -7;
                        }
                        lastSceneId = nextStageId;
                    }
                    break;
                }
                // The fade-in counts up from -7 and switches state at -1.
                if (MainGameScreen.timer < 0 && ++MainGameScreen.timer == -1) {
                    nextState = resumeState;
                }
                break;
            case 41:
                MainGameScreen.switchMusic((byte) 1);
                // A positive timer counts down to a switch to resumeState and a negative one only
                // counts up; the world stays frozen meanwhile.
                if (MainGameScreen.timer > 0) {
                    if (--MainGameScreen.timer == 1) {
                        nextState = resumeState;
                    }
                    break;
                }
                if (MainGameScreen.timer < 0) {
                    MainGameScreen.timer++;
                    break;
                }
                if (shakeTimer > 0) {
                    if (--shakeTimer > 0) {
                        // frameCounter % 4 gives -2, -1, 0, 1; -2 becomes 0, and doubling gives a
                        // 0, -2, 0, 2 px shake while shakeTimer runs.
                        if ((shakeOffset = MainGameScreen.frameCounter % 4 - 2) == -2) {
                            shakeOffset = 0;
                        }
                        shakeOffset <<= 1;
                    } else {
                        shakeOffset = 0;
                    }
                }
                // The enemy bar hides 30 frames after the last hit.
                if (highlightTimer > 0 && --highlightTimer == 0) {
                    highlightSprite = -1;
                }
                // Every 20th frame, elapsed counts up and the time limit runs down.
                if (MainGameScreen.frameCounter % 20 == 0) {
                    if (elapsed < 10000) {
                        elapsed++;
                    }
                    if (timeLimit > 0 && --timeLimit == 0) {
                        builder.nodes[builder.startIndex].health = 0;
                        setSpriteState(builder.startIndex, (byte) 11);
                    }
                }
                checkCleared();
                ScriptScheduler.updateTimers();
                buildDrawOrder();
                updateAll();
                // A chained attack nudges the player 3 px, posX - (frameStep * 2 - 1) * 3.
                if (pushBack) {
                    moveToward(builder.startIndex, builder.nodes[builder.startIndex].posX - ((builder.nodes[builder.startIndex].frameStep() << 1) - 1) * 3,
                            builder.nodes[builder.startIndex].posY, 3, false);
                    pushBack = false;
                }
                if (cooldownTicks <= 0) {
                    // The player reaching state 0 in its current form ends the stage through state
                    // 42.
                    if (builder.nodes[builder.startIndex].typeId == MainGameScreen.lastRole && builder.nodes[builder.startIndex].state == 0) {
                        nextState = 42;
                    } else {
                        if (rageTicks > 0) {
                            rageTicks--;
                            if ((builder.nodes[builder.startIndex].state >= 2 && builder.nodes[builder.startIndex].state <= 5
                                    || builder.nodes[builder.startIndex].state >= 7 && builder.nodes[builder.startIndex].state <= 9)
                                    && MainGameScreen.frameCounter % 3 == 0) {
                                // Rage regenerates every third frame during active states: maxHealth
                                // 600 gives 600 / 150 + 1 = 5 health and 1 gauge.
                                builder.nodes[builder.startIndex].health += builder.nodes[builder.startIndex].maxHealth / 150 + 1;
                                if (builder.nodes[builder.startIndex].health > builder.nodes[builder.startIndex].maxHealth) {
                                    builder.nodes[builder.startIndex].health = builder.nodes[builder.startIndex].maxHealth;
                                }
                                if (++MainGameScreen.gaugeValue > MainGameScreen.gaugeMax) {
                                    MainGameScreen.gaugeValue = MainGameScreen.gaugeMax;
                                }
                            }
                            // Rage ends only when the player is idle or walking; otherwise it
                            // waits one more tick. Leaving rage undoes the type change and
                            // attackBonus and reapplies stats.
                            if (rageTicks <= 0) {
                                if (builder.nodes[builder.startIndex].state != 2 && builder.nodes[builder.startIndex].state != 3) {
                                    rageTicks = 1;
                                } else {
                                    builder.nodes[builder.startIndex].typeId -= 3;
                                    MainGameScreen.lastRole = (byte) builder.nodes[builder.startIndex].typeId;
                                    attackBonus = 0;
                                    builder.nodes[builder.startIndex].refreshData();
                                    Balance.applyStageStats(builder.nodes[builder.startIndex], 0);
                                    builder.nodes[builder.startIndex].state = 2;
                                    builder.nodes[builder.startIndex].animId = -1;
                                    builder.nodes[builder.startIndex].setAnim(builder.nodes[builder.startIndex].frameStep() + 1);
                                }
                            }
                        }
                        // Type-50 payouts: one gold reward each time rewardPending steps onto a
                        // multiple of 4.
                        if (rewardPending > 0 && --rewardPending % 4 == 0) {
                            ScreenUtils.randomBelow(100);
                            ScreenUtils.randomBelow(4);
                            int gold = Balance.goldReward(levelIndex);
                            spawnTextLabel(attackerSlot, new StringBuffer(String.valueOf(GameTexts.itemMessages[8])).append(gold).toString(), FloatingLabel.TYPE_TEXT);
                            MainGameScreen.gold = gold + MainGameScreen.gold;
                        }
                        byte step = builder.nodes[builder.startIndex].moveSpeed;
                        // Movement follows the newest held direction; with none, a walking player
                        // stops.
                        if (queue[0] == -1) {
                            if (builder.nodes[builder.startIndex].state == 3) {
                                setSpriteState(builder.startIndex, (byte) 2);
                            }
                        } else {
                            boolean standing = builder.nodes[builder.startIndex].state == 2;
                            // when blocked, slide around a corner that is open on one side only
                            if (queue[0] == 0) {
                                if (standing) {
                                    if (builder.nodes[builder.startIndex].phase != 0) {
                                        builder.nodes[builder.startIndex].phase = 0;
                                    }
                                    setSpriteState(builder.startIndex, (byte) 3);
                                }
                                if (builder.nodes[builder.startIndex].state == 3) {
                                    moveToward(builder.startIndex, builder.nodes[builder.startIndex].posX, builder.nodes[builder.startIndex].posY - step, step, true);
                                    if (builder.nodes[builder.startIndex].posY == builder.nodes[builder.startIndex].prevY) {
                                        int edgeY = builder.nodes[builder.startIndex].bounds[1] - builder.tileHeight;
                                        int leftCell = builder.cellAt(builder.nodes[builder.startIndex].bounds[0] - 1, edgeY);
                                        boolean leftOpen = leftCell != 1 && leftCell != 8;
                                        int rightCell = builder.cellAt(builder.nodes[builder.startIndex].bounds[0] + builder.nodes[builder.startIndex].bounds[2], edgeY);
                                        if (leftOpen != (rightCell != 1 && rightCell != 8)) {
                                            if (leftOpen) {
                                                // The right edge sits (edge & (tileWidth - 1)) px
                                                // into a tile, so sliding back by that much lines it
                                                // up with the tile boundary. With tileWidth 16 and a
                                                // right edge at 37, the player slides 5 px. The mask
                                                // needs tileWidth to be a power of two.
                                                moveToward(builder.startIndex,
                                                        builder.nodes[builder.startIndex].posX - (builder.nodes[builder.startIndex].bounds[0]
                                                        + builder.nodes[builder.startIndex].bounds[2] & CodeBuilder.tileWidth - 1),
                                                        builder.nodes[builder.startIndex].posY, step, true);
                                            } else {
                                                // Sliding forward by tileWidth minus the left edge's
                                                // offset puts the left edge on the next boundary: a
                                                // left edge at 37 moves 11 px to 48.
                                                moveToward(builder.startIndex,
                                                        builder.nodes[builder.startIndex].posX + CodeBuilder.tileWidth
                                                        - (builder.nodes[builder.startIndex].bounds[0] & CodeBuilder.tileWidth - 1),
                                                        builder.nodes[builder.startIndex].posY, step, true);
                                            }
                                        }
                                    }
                                }
                            } else if (queue[0] == 2) {
                                if (standing) {
                                    if (builder.nodes[builder.startIndex].phase != 2) {
                                        builder.nodes[builder.startIndex].phase = 2;
                                    }
                                    setSpriteState(builder.startIndex, (byte) 3);
                                }
                                if (builder.nodes[builder.startIndex].state == 3) {
                                    moveToward(builder.startIndex, builder.nodes[builder.startIndex].posX, builder.nodes[builder.startIndex].posY + step, step, true);
                                    // The same corner slide for down, checking the row below the
                                    // feet; cells 1 and 8 count as blocked.
                                    if (builder.nodes[builder.startIndex].posY == builder.nodes[builder.startIndex].prevY) {
                                        int edgeY = builder.nodes[builder.startIndex].bounds[1] + builder.nodes[builder.startIndex].bounds[3] + builder.tileHeight - 1;
                                        int leftCell = builder.cellAt(builder.nodes[builder.startIndex].bounds[0] - 1, edgeY);
                                        boolean leftOpen = leftCell != 1 && leftCell != 8;
                                        int rightCell = builder.cellAt(builder.nodes[builder.startIndex].bounds[0] + builder.nodes[builder.startIndex].bounds[2], edgeY);
                                        if (leftOpen != (rightCell != 1 && rightCell != 8)) {
                                            if (leftOpen) {
                                                moveToward(builder.startIndex,
                                                        builder.nodes[builder.startIndex].posX - (builder.nodes[builder.startIndex].bounds[0]
                                                        + builder.nodes[builder.startIndex].bounds[2] & CodeBuilder.tileWidth - 1),
                                                        builder.nodes[builder.startIndex].posY, step, true);
                                            } else {
                                                moveToward(builder.startIndex,
                                                        builder.nodes[builder.startIndex].posX + CodeBuilder.tileWidth
                                                        - (builder.nodes[builder.startIndex].bounds[0] & CodeBuilder.tileWidth - 1),
                                                        builder.nodes[builder.startIndex].posY, step, true);
                                            }
                                        }
                                    }
                                }
                            } else if (queue[0] == 1) {
                                if (standing) {
                                    if (builder.nodes[builder.startIndex].phase != 1) {
                                        builder.nodes[builder.startIndex].phase = 1;
                                    }
                                    setSpriteState(builder.startIndex, (byte) 3);
                                }
                                if (builder.nodes[builder.startIndex].state == 3) {
                                    moveToward(builder.startIndex, builder.nodes[builder.startIndex].posX + step, builder.nodes[builder.startIndex].posY, step, true);
                                    // Right and left slide vertically instead, aligning on
                                    // tileHeight, which must likewise be a power of two.
                                    if (builder.nodes[builder.startIndex].posX == builder.nodes[builder.startIndex].prevX) {
                                        int edgeX = builder.nodes[builder.startIndex].bounds[0] + builder.nodes[builder.startIndex].bounds[2] + CodeBuilder.tileWidth - 1;
                                        int topCell = builder.cellAt(edgeX, builder.nodes[builder.startIndex].bounds[1] - 1);
                                        boolean topOpen = topCell != 1 && topCell != 8;
                                        int bottomCell = builder.cellAt(edgeX, builder.nodes[builder.startIndex].bounds[1] + builder.nodes[builder.startIndex].bounds[3]);
                                        if (topOpen != (bottomCell != 1 && bottomCell != 8)) {
                                            if (topOpen) {
                                                moveToward(builder.startIndex, builder.nodes[builder.startIndex].posX,
                                                        builder.nodes[builder.startIndex].posY - (builder.nodes[builder.startIndex].bounds[1]
                                                        + builder.nodes[builder.startIndex].bounds[3] & builder.tileHeight - 1), step, true);
                                            } else {
                                                moveToward(builder.startIndex, builder.nodes[builder.startIndex].posX,
                                                        builder.nodes[builder.startIndex].posY + builder.tileHeight
                                                        - (builder.nodes[builder.startIndex].bounds[1] & builder.tileHeight - 1), step, true);
                                            }
                                        }
                                    }
                                }
                            } else if (queue[0] == 3) {
                                if (standing) {
                                    if (builder.nodes[builder.startIndex].phase != 3) {
                                        builder.nodes[builder.startIndex].phase = 3;
                                    }
                                    setSpriteState(builder.startIndex, (byte) 3);
                                }
                                if (builder.nodes[builder.startIndex].state == 3) {
                                    moveToward(builder.startIndex, builder.nodes[builder.startIndex].posX - step, builder.nodes[builder.startIndex].posY, step, true);
                                    if (builder.nodes[builder.startIndex].posX == builder.nodes[builder.startIndex].prevX) {
                                        int edgeX = builder.nodes[builder.startIndex].bounds[0] - CodeBuilder.tileWidth;
                                        int topCell = builder.cellAt(edgeX, builder.nodes[builder.startIndex].bounds[1] - 1);
                                        boolean topOpen = topCell != 1 && topCell != 8;
                                        int bottomCell = builder.cellAt(edgeX, builder.nodes[builder.startIndex].bounds[1] + builder.nodes[builder.startIndex].bounds[3]);
                                        if (topOpen != (bottomCell != 1 && bottomCell != 8)) {
                                            if (topOpen) {
                                                moveToward(builder.startIndex, builder.nodes[builder.startIndex].posX,
                                                        builder.nodes[builder.startIndex].posY - (builder.nodes[builder.startIndex].bounds[1]
                                                        + builder.nodes[builder.startIndex].bounds[3] & builder.tileHeight - 1), step, true);
                                            } else {
                                                moveToward(builder.startIndex, builder.nodes[builder.startIndex].posX,
                                                        builder.nodes[builder.startIndex].posY + builder.tileHeight
                                                        - (builder.nodes[builder.startIndex].bounds[1] & builder.tileHeight - 1), step, true);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Respawns and collisions pause during a flash, while updateActors still runs
                    // and only fires the player's attack there.
                    if (flashIndex < 0) {
                        respawnEnemies();
                    }
                    updateActors();
                    if (flashIndex < 0) {
                        resolveInteractions();
                    }
                    screen.updateTutorial();
                    builder.camera.update();
                    // attackHeld lasts for one play frame.
                    attackHeld = false;
                }
                break;
            case 42:
                MainGameScreen.switchMusic((byte) 1);
                // At timer 1 the save is marked dirty; endless mode shows results, and other modes
                // exit to scene -14.
                if (MainGameScreen.timer > 0 && --MainGameScreen.timer == 1) {
                    screen.dirtySave = true;
                    if (spawnMode == 0) {
                        nextState = 50;
                        break;
                    }
                    nextSceneCode = -14;
                    nextState = 44;
                }
                break;
            case 43:
                MainGameScreen.switchMusic((byte) 1);
                break;
            case 44:
                // Exit: releases the stage and hands control to the outer scene, -6 when
                // nextSceneCode is 0.
                screen.menuSelect = 0;
                release();
                MainGameScreen.inGame = false;
                if (nextSceneCode == 0) {
                    MainGameScreen.nextScene = -6;
                    break;
                }
                MainGameScreen.nextScene = nextSceneCode;
                break;
            case 45:
                MainGameScreen.switchMusic((byte) 1);
                // scrollIndex counts pages read. Past the last page, the next row entry becomes
                // the page, or the dialog closes.
                if (MainGameScreen.scrollIndex >= MainGameScreen.textPanel.getPageCount()) {
                    if (dialogPage < Balance.lookupTables[dialogIndex].length - 1) {
                        dialogPage++;
                        MainGameScreen.scrollIndex = 0;
                        MainGameScreen.textPanel.setText(GameTexts.bossDialogue[Balance.lookupTables[dialogIndex][dialogPage][1]]);
                        break;
                    }
                    advanceScene();
                }
                break;
            case 46:
                updateScripted();
                break;
            case 47:
                MainGameScreen.switchMusic((byte) 1);
                // Tutorial: actors animate, but no AI, collisions or input moves run.
                updateAll();
                break;
            case 55:
                MainGameScreen.switchMusic((byte) 1);
                break;
            case 63:
                MainGameScreen.switchMusic((byte) 1);
                // A positive shopState keeps counting up; a negative one counts down to -8 and
                // then returns to 0, ending the fade.
                if (shopState > 0) {
                    shopState++;
                    break;
                }
                if (shopState < 0) {
                    shopState--;
                    if (shopState <= -8) {
                        shopState = 0;
                    }
                    break;
                }
                ScriptScheduler.updateTimers();
                buildDrawOrder();
                break;
            default:
                break;
        }
        if (nextState < 40) {
            MainGameScreen.nextScene = nextState;
            nextState = currentState;
        }
    }
}
