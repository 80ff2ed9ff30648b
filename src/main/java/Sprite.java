/*
 * Holds one game actor's position, animation cursor and a large set of combat and AI fields, with
 * a bound AnimLoader supplying the per-type animation data. bind attaches the loader, resolves
 * dataIndex and calls enterState, which resets the sprite to its start position and picks a
 * starting animation through setAnim. Each tick, update advances frameTicks, asks the loader for
 * the current frame and, once the last frame is reached, switches on state to loop, move to state
 * 2 with a follow-up animation, or respawn through BattleScene.killCounts. paint draws the current
 * frame relative to the camera, and getRect fills the shared bounds array with a box. bind must
 * come before paint, update or setAnim, because data stays null until then.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Game sprite entity with animation and state handling.
 */
public final class Sprite {

    // Position
    public int posX;
    public int posY;

    // Previous position
    public int prevX;
    public int prevY;

    // Draw offsets
    public int offsetX;
    public int offsetY;

    // Type/species identifier
    public short typeId;
    /**
     * Loader index of typeId; set by bind, setType and refreshData.
     */
    private int dataIndex;
    /**
     * Loader index of animId within dataIndex; recomputed only by setAnim and setType.
     */
    private int animIndex;

    // Animation data
    private AnimLoader data;
    /**
     * Current action number; starts at -1 so the first setAnim call, even setAnim(0), always loads
     * the action.
     */
    public short animId;
    /**
     * Frame chosen by the loader from frameTicks; update treats the action as finished once it
     * reaches frameCount - 1.
     */
    public short frameNum;
    public short frameCount;

    // State
    public byte state;
    /**
     * Read by frameStep; values 0 to 3 turn into a step offset of 0 or 1.
     */
    public byte phase;
    public byte lastPhase;

    // Timers and counters
    public short frameTicks;
    /**
     * paint draws a kind-9 sprite in state 0 only while this is -1.
     */
    public short backupSlot;

    // Start position
    public int startX;
    public int startY;

    // Movement
    private int stepIndex;
    public byte moveMode;
    public byte level;

    // Data record
    public ActorState parent;
    public byte kind;
    public byte layer;
    public byte alpha;

    // Animation control
    public byte startPhase;
    public short startAnim;
    public byte phase2;
    public byte startPhase2;
    public byte imgId;

    // Offsets
    public int offsetXOffset;
    public int offsetYOffset;

    // Sleep/wake
    public byte sleepTimer;
    public short waitTicks;
    public short waypoint;

    // Combat
    public boolean invincible;
    public byte pushState;
    public byte cooldown;
    public short linkIndex;
    public byte attackState;
    public byte restState;
    public byte aggression;

    // Target
    public int health;
    public int maxHealth;

    // Additional properties
    public byte fireStart;
    public int scoreValue;
    public byte fireEnd;
    public byte hitState;
    public byte fireInterval;
    public byte dropState;
    public byte hitChance;
    public boolean skillCancelable;
    public int rewardValue;
    public int spawnCount;
    public byte spawnState;
    public byte deathState;
    public byte reviveState;
    public byte shieldState;
    public byte shieldChance;
    public boolean canShieldFlag;
    public int stage;
    public byte trailState;
    public int trailCount;
    public byte fireState;
    public byte fireRate;
    public byte ammo;
    public byte reloadState;
    public byte reloadChance;
    public boolean canReloadFlag;
    public int bonusValue;
    public byte comboState;
    public byte delayTicks;
    public byte flashTicks;

    // Attack power, skill-7 power and parameter, and the experience a kill gives
    public int attackPower;
    public int minY;
    public int maxX;
    public int expReward;
    // Walk speed in px per tick, skill-7 chance in percent, melee reach in px
    public byte moveSpeed;
    public byte skillChance;
    public byte meleeReach;
    // Non-zero lets the sprite cross type-8 tiles
    public byte moveFlags;
    // No-hit ticks, AI attack cooldown ticks, block chance in percent
    public byte invincibleTimer;
    public byte attackCooldown;
    public byte blockChance;

    // Index references
    public int targetIndex;
    public int lastTarget;

    // Flag
    public boolean hasScript;

    // Bounds cache
    public int[] bounds;

    /**
     * Sets defaults with -1 marking unset positions, actions and links. typeId is set to 0 and
     * then overwritten with id at the end. data stays null until bind.
     */
    public Sprite(short id) {
        posX = -1;
        posY = -1;
        offsetX = 0;
        offsetY = 0;
        prevX = -1;
        prevY = -1;
        animId = -1;
        typeId = 0;
        startX = -1;
        startY = -1;
        stepIndex = -1;
        startPhase = 2;
        startAnim = -1;
        phase = 0;
        lastPhase = 0;
        moveMode = 0;
        phase2 = 0;
        startPhase2 = 0;
        imgId = 0;
        kind = -1;
        layer = 1;
        state = 0;
        alpha = 15;
        backupSlot = -1;
        frameTicks = 0;
        frameCount = 0;
        frameNum = 0;
        hasScript = false;
        sleepTimer = -1;
        waitTicks = -1;
        waypoint = -1;
        offsetXOffset = 0;
        offsetYOffset = 0;
        maxHealth = -1;
        health = -1;
        level = 1;
        fireStart = 0;
        scoreValue = 0;
        fireEnd = 0;
        hitState = 0;
        fireInterval = 1;
        dropState = 0;
        hitChance = 100;
        skillCancelable = true;
        rewardValue = 0;
        spawnCount = 0;
        spawnState = 0;
        deathState = 0;
        reviveState = 1;
        shieldState = 0;
        shieldChance = 100;
        canShieldFlag = true;
        stage = 0;
        trailState = 0;
        trailCount = 0;
        fireState = 0;
        fireRate = 0;
        ammo = 1;
        reloadState = 0;
        reloadChance = 100;
        canReloadFlag = true;
        bonusValue = 0;
        comboState = 0;
        flashTicks = 0;
        invincible = false;
        pushState = 0;
        cooldown = 0;
        linkIndex = -1;
        attackState = 0;
        aggression = 70;
        restState = 0;
        delayTicks = 0;
        targetIndex = -1;
        lastTarget = -1;
        typeId = id;
        bounds = new int[4];
    }

    public final int[] getRect(int partType) {
        // Kind 10 keeps whatever width and height are already in bounds[2] and bounds[3], centres
        // the box on posX and puts its bottom edge at posY. For example, width 16, height 32 and
        // position (100, 200) give x 92 and y 168.
        if (kind == 10) {
            // Reads parent, so a kind-10 sprite of type 181 needs a non-null parent.
            if (typeId == 181 && (parent.kind == -3 || parent.kind == -35)) {
                bounds[0] = posX - 8;
                bounds[1] = posY - 12;
                bounds[2] = 16;
                bounds[3] = 32;
                return bounds;
            }

            bounds[0] = posX - (bounds[2] >> 1);
            bounds[1] = posY - bounds[3];
            return bounds;
        }

        // Part type 50 uses fixed boxes. Types 126 to 133 change only the width, so x, y and
        // height keep their values from the previous call.
        if (partType == 50) {
            switch (typeId) {
                case 126:
                    bounds[2] = 100;
                    return bounds;
                case 127:
                    bounds[2] = 128;
                    return bounds;
                case 130:
                    bounds[2] = 64;
                    return bounds;
                case 131:
                    bounds[2] = 88;
                    return bounds;
                case 132:
                    bounds[2] = 39;
                    return bounds;
                case 133:
                    bounds[2] = 200;
                    return bounds;
                case 38:
                    bounds[0] = posX - 20;
                    bounds[1] = posY - 14;
                    bounds[2] = 40;
                    bounds[3] = 16;
                    return bounds;
                default:
                    bounds[0] = posX - 12;
                    bounds[1] = posY - 8;
                    bounds[2] = 24;
                    bounds[3] = 8;
                    return bounds;
            }
        } else {
            // Other part types come from the current frame's part data. The method returns null
            // when the loader reports no match or throws.
            int partIndex = -1;
            try {
                partIndex = data.findPartIndex(dataIndex, animIndex, frameNum, partType);
                if (partIndex == -1) {
                    return null;
                }
            } catch (RuntimeException re) {
                return null;
            }

            // The part offsets are relative to posX and posY. The values from getPartSpriteId and
            // getPartSpriteFlags fill the width and height slots.
            bounds[0] = posX + data.getPartX(dataIndex, animIndex, frameNum, partIndex);
            bounds[1] = posY + data.getPartY(dataIndex, animIndex, frameNum, partIndex);
            bounds[2] = data.getPartSpriteId(dataIndex, animIndex, frameNum, partIndex);
            bounds[3] = data.getPartSpriteFlags(dataIndex, animIndex, frameNum, partIndex);

            // When either slot is zero, x moves left by half of bounds[2] and y moves up by
            // bounds[3]. For example, 0 and 10 leave x alone and lower y by 10.
            if (bounds[2] == 0 || bounds[3] == 0) {
                bounds[0] -= bounds[2] >> 1;
                bounds[1] -= bounds[3];
            }

            return bounds;
        }
    }

    /**
     * After this, getRect, paint, setAnim and update dereference null fields, so the sprite must
     * not be used again.
     */
    public final void release() {
        data = null;
        bounds = null;
    }

    /**
     * Draws at the position minus the camera, lifted by offsetY. For example, posX 120 with
     * cameraX 100 lands at screen x 20.
     */
    public final void paint(Graphics g, int cameraX, int cameraY) {
        if (kind == 10)
            return;

        // Sprites in state 0 are drawn only when kind is 9 and backupSlot is -1. Kind 10 is never
        // drawn or updated.
        if (state == 0) {
            if (kind != 9 || backupSlot != -1)
                return;
        }

        data.drawAction(g, posX - cameraX, posY - cameraY - offsetY,
                        dataIndex, animIndex, frameNum);
    }

    /**
     * Switches to a new type and resets animId to 0. The indexes and frameCount are resolved only
     * when a loader is bound, and frameNum and frameTicks are left as they are.
     */
    public final void setType(short type) {
        typeId = type;
        animId = 0;

        if (data != null) {
            dataIndex = data.indexOfType(typeId);
            animIndex = data.indexOfAction(dataIndex, animId);
            frameCount = (short) data.getFrameCount(dataIndex, animIndex);
        }
    }

    public final void enterState() {
        // Level stats are applied first, so maxHealth is up to date before it is copied into
        // health below.
        Balance.applyLevelStats(this);

        posX = startX;
        posY = startY;
        offsetY = 0;
        prevX = posX;
        prevY = posY;

        // The sprite whose type equals MainGameScreen.lastRole keeps its current health across
        // re-entry. Every other sprite is healed to full.
        if (typeId != MainGameScreen.lastRole) {
            health = maxHealth;
        }

        waypoint = startAnim;
        phase = startPhase;
        lastPhase = phase;
        state = moveMode;

        if (kind != 10) {
            // Modes 2, 3 and 4 each choose between two actions, taking the higher one when
            // startPhase is 3. For example, mode 3 with startPhase 3 gives action 4. Other modes
            // use action 0.
            switch (moveMode) {
                case 2:
                    int jumpStep = (startPhase == 3) ? 2 : 1;
                    stepIndex = jumpStep;
                    break;
                case 3:
                    int walkStep = (startPhase == 3) ? 4 : 3;
                    stepIndex = walkStep;
                    break;
                case 4:
                    int dashStep = (startPhase == 3) ? 6 : 5;
                    stepIndex = dashStep;
                    break;
                default:
                    stepIndex = 0;
                    break;
            }
            setAnim(stepIndex);
        }

        if (kind == 3) {
            if (!Balance.hasTownNearby()) {
                Balance.hasCityNearby();
            }
        }
    }

    /**
     * enterState runs only when typeId is not -1. Otherwise the loader is stored but no index is
     * resolved.
     */
    public final void bind(AnimLoader loader) {
        data = loader;
        if (typeId != -1) {
            dataIndex = loader.indexOfType(typeId);
            enterState();
        }
    }

    /**
     * Phases 1 and 3 record themselves in lastPhase and give phase >> 1. Phases 0 and 2 reuse
     * lastPhase >> 1, so the offset follows the last odd phase. For example, phase 3 gives 1, and
     * a later phase 2 still gives 1. Callers add 1 or 19, which gives action 1 or 2, or 19 or 20.
     */
    public final int frameStep() {
        switch (phase) {
            case 0:
            case 2:
                return lastPhase >> 1;
            case 1:
            case 3:
                lastPhase = phase;
                return phase >> 1;
            default:
                return 0;
        }
    }

    /**
     * Reloads only when the step changes, so repeating the same step every tick does not restart
     * the action. Needs data to be bound.
     */
    public final void setAnim(int step) {
        if (animId != step) {
            animId = (short) step;
            frameTicks = 0;
            frameNum = 0;
            animIndex = data.indexOfAction(dataIndex, animId);
            frameCount = (short) data.getFrameCount(dataIndex, animIndex);
        }
    }

    /**
     * Re-resolves only dataIndex. animIndex keeps its old value until setAnim is called with a
     * different step or setType is called.
     */
    public final void refreshData() {
        if (typeId != -1) {
            dataIndex = data.indexOfType(typeId);
        }
    }

    public final void update() {
        if (kind == 10)
            return;

        // The previous position is saved every tick before anything else, including for type 40.
        prevX = posX;
        prevY = posY;

        frameTicks++;
        // If the loader throws, frameNum keeps its old value and only a message is printed.
        try {
            frameNum = data.findFrameIndex(dataIndex, animIndex, frameTicks);
        } catch (RuntimeException re) {
            System.out.println(new StringBuffer("Sprite.Update()Exception:typeName=").append(typeId).toString());
        }

        // Type 40 loops only action 1. Its other actions stay on the last frame, and it never
        // reaches the state switch.
        if (typeId == 40) {
            if (animId == 1 && frameNum >= frameCount - 1) {
                frameTicks = 0;
                frameNum = 0;
            }
            return;
        }

        // The combo window counts down once per tick, and only on the sprite whose type is
        // lastRole.
        if (typeId == MainGameScreen.lastRole && BattleScene.comboWindow > 0) {
            BattleScene.comboWindow--;
        }

        // Everything below runs only once the current action has reached its last frame.
        if (frameNum < frameCount - 1) {
            return;
        }

        // These types always fall back to the idle loop once an animation ends
        if (typeId == 73 || typeId == 79) {
            state = 0;
        }

        switch (state) {
            // State 1 loops the action by rewinding to frame 0.
            case 1:
                frameTicks = 0;
                frameNum = 0;
                return;

            case 4:
            case 13:
                // For the lastRole sprite, the combo window opens for 4 ticks at full combo and
                // for 6 ticks otherwise. The sprite then goes to state 2 with action frameStep() +
                // 1.
                if (typeId == MainGameScreen.lastRole) {
                    if (BattleScene.comboCount == BattleScene.maxCombo) {
                        BattleScene.comboWindow = 4;
                    } else {
                        BattleScene.comboWindow = 6;
                    }
                }
                state = 2;
                int nextStep = frameStep() + 1;
                setAnim(nextStep);
                return;

            case 7:
            case 8:
                if (typeId == MainGameScreen.lastRole) {
                    BattleScene.tickRewardTimer();
                }
                state = 2;
                int nextStepAttack = frameStep() + 1;
                setAnim(nextStepAttack);
                return;

            case 5:
                state = 2;
                int nextStep2 = frameStep() + 1;
                setAnim(nextStep2);
                return;

            case 6:
                // delayTicks drops by one per tick while the last frame is held, so the state-6
                // decision waits until it reaches zero.
                if (delayTicks > 0) {
                    delayTicks--;
                } else if (typeId < 6 || typeId > 25) {
                    state = 0;
                } else {
                    // Stage 1000001 plays action 25 and defers the respawn to state 9.
                    if (stage == 1000001) {
                        setAnim(25);
                        state = 9;
                    } else {
                        // Maps typeId 6 to 15 onto slots 0 to 9, and 16 to 25 onto slots 7 to 16.
                        // For example, 18 gives 12 - 3 = 9. So killCounts needs at least 17
                        // entries, and types 13 to 15 share a slot with 16 to 18.
                        int roleIdx = typeId - 6;
                        if (roleIdx >= 10)
                            roleIdx -= 3;
                        if (BattleScene.killCounts[roleIdx] <= 0) {
                            state = 0;
                        } else {
                            // A respawn uses up one kill count, clears the target, sets a 120-tick
                            // cooldown and returns to state 1 on action 0. With no count left, the
                            // sprite stays in state 0.
                            targetIndex = -1;
                            setAnim(0);
                            cooldown = 120;
                            BattleScene.killCounts[roleIdx]--;
                            state = 1;
                        }
                    }
                }
                return;

            case 10:
                if (delayTicks > 0) {
                    delayTicks--;
                } else {
                    state = 2;
                    int nextStep10 = frameStep() + 1;
                    setAnim(nextStep10);
                }
                return;

            case 11:
                // A sprite still alive recovers through state 10 after 5 ticks. One at zero health
                // goes to state 6 after 12 ticks, or after 0 ticks in stage 1000001. Both play
                // action frameStep() + 19.
                if (health > 0) {
                    state = 10;
                    delayTicks = 5;
                } else {
                    if (stage == 1000001) {
                        delayTicks = 0;
                    } else {
                        delayTicks = 12;
                    }
                    state = 6;
                }
                setAnim(frameStep() + 19);
                return;

            case 9:
                // In stage 1000001, state 9 runs the same kill-count respawn and slot mapping as
                // state 6.
                if (stage == 1000001) {
                    int roleIdx = typeId - 6;
                    if (roleIdx >= 10)
                        roleIdx -= 3;
                    if (BattleScene.killCounts[roleIdx] <= 0) {
                        state = 0;
                    } else {
                        targetIndex = -1;
                        setAnim(0);
                        cooldown = 120;
                        BattleScene.killCounts[roleIdx]--;
                        state = 1;
                    }
                } else {
                    // Outside that stage, the reward timer ticks only for the lastRole sprite and
                    // only when lastRole is at least 3.
                    if (typeId == MainGameScreen.lastRole && MainGameScreen.lastRole >= 3) {
                        BattleScene.tickRewardTimer();
                    }
                    state = 2;
                    int nextStep9 = frameStep() + 1;
                    setAnim(nextStep9);
                }
                return;

            default:
                // Every other state, including 0 and 2, simply loops the current action.
                frameTicks = 0;
                frameNum = 0;
                return;
        }
    }
}
