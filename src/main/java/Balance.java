/**
 * Derives sprite stats, player-role bonuses and rewards from a type id and a level, reading and
 * writing shared state in BattleScene, MainGameScreen and GameState. For a new sprite, setupEffect
 * comes before initStats. initStats resets defaults, computes base health and attack, applies
 * per-type values in one switch and then patches ranges of ids after it. applyStageStats scales
 * health and attack by rank and difficulty and sets minY, maxX and the fire fields per type.
 * applyLevelStats rebuilds the player sprite from its role level, adds the three applyBonus
 * results and ends with applyStageStats at rank 0. The other methods are level formulas for hp,
 * experience and gold.
 */
public final class Balance {
    public static final short[] thresholds = new short[]{60, 60, 100};
    /**
     * Twelve groups of pairs; the second numbers run 0 to 24 in order across all groups, and the
     * first numbers lie between 2 and 15.
     */
    public static final int[][][] lookupTables = new int[][][]{{{12, 0}, {13, 1}, {14, 2}, {15, 3}, {15, 4}, {15, 5}}, {{15, 6}}, {{10, 7}, {15, 8}, {10, 9}}, {{15, 10}, {10, 11}}, {{15, 12}, {8, 13}}, {{7, 14}}, {{15, 15}, {9, 16}}, {{10, 17}, {15, 18}, {10, 19}}, {{10, 20}}, {{15, 21}, {11, 22}}, {{2, 23}}, {{6, 24}}};

    public static int computeHp(int level) {
        // Level 1 gives 500 * 15 * 15 / 100 = 1125. The product is cubic in level and stays within
        // int up to level 73; from level 74 it overflows before the division.
        return (level * 200 + 300) * (level * 5 + 10) * (level * 5 + 10) / 100;
    }

    /**
     * Only ids 0-34, 51-69 and 180 and above get hasScript and a new ActorState; other ids are
     * left unchanged. initStats writes to sprite.parent for ids 26-34 and 52-59, which this
     * method supplies.
     */
    public static void setupEffect(Sprite sprite) {
        if(sprite.typeId >= 0) {
            if(sprite.typeId <= 25) {
                sprite.hasScript = true;
                sprite.parent = new ActorState();
            } else if(sprite.typeId <= 34) {
                sprite.hasScript = true;
                sprite.parent = new ActorState();
            } else if(sprite.typeId > 40 && sprite.typeId > 50) {
                if(sprite.typeId <= 69) {
                    sprite.hasScript = true;
                    sprite.parent = new ActorState();
                } else if(sprite.typeId > 89 && sprite.typeId >= 180) {
                    sprite.hasScript = true;
                    sprite.parent = new ActorState();
                }
            }
        }
    }

    /**
     * Fields that neither the defaults nor a matching case assign keep their earlier values, so
     * maxHealth and attackPower are only computed here for ids 6-25, 38, 40, 51 and 53, with 51
     * setting only maxHealth and 40 only attackPower.
     */
    public static void initStats(Sprite sprite, int level) {
        // A non-positive level is derived from the current base level
        if(level <= 0) {
            // With levelIndex 3 the level becomes 15, less ScreenUtils.randomBelow(5) for ids
            // under 16; a levelIndex of 0 gives 0 or less, which the next check raises to 1.
            level = BattleScene.levelIndex * 5;
            if(sprite.typeId < 16) {
                level -= ScreenUtils.randomBelow(5);
            }
        }

        // Catches a derived level that is still zero or negative, so every formula below sees at
        // least 1.
        if(level <= 0) {
            level = 1;
        }

        // Computed before the cap at 99, so ids 6-25 use the uncapped level. Level 1 gives maxHealth
        // 180 * 115 / 200 = 103 and attackPower 30 * 102 / 200 = 15.
        if(sprite.typeId >= 6 && sprite.typeId <= 25) {
            sprite.maxHealth = (level * 30 + 150) * (level * 15 + 100) / 200;
            sprite.attackPower = (level * 5 + 25) * ((level << 1) + 100) / 200;
        }

        // The cap keeps the (byte) cast for level below in range and bounds the formulas in cases
        // 38-51.
        if(level > 99) {
            level = 99;
        }

        // These defaults are rewritten on every call, so values from an earlier initStats on the
        // same sprite do not carry over for these fields.
        sprite.minY = 0;
        sprite.skillChance = 0;
        sprite.maxX = 0;
        sprite.fireStart = 0;
        sprite.fireEnd = 0;
        sprite.fireInterval = 1;
        sprite.dropState = 0;
        sprite.hitChance = 100;
        sprite.skillCancelable = true;
        sprite.scoreValue = 0;
        sprite.rewardValue = 0;
        sprite.spawnState = 0;
        sprite.deathState = 0;
        sprite.reviveState = 1;
        sprite.shieldState = 0;
        sprite.shieldChance = 100;
        sprite.canShieldFlag = true;
        sprite.stage = 0;
        sprite.trailState = 0;
        sprite.trailCount = 0;
        sprite.fireState = 0;
        sprite.fireRate = 0;
        sprite.ammo = 1;
        sprite.reloadState = 0;
        sprite.reloadChance = 100;
        sprite.canReloadFlag = true;
        sprite.bonusValue = 0;
        sprite.invincible = false;
        // The maxHealth and attackPower scaling in cases 6-21 starts from the values set above, so it only
        // holds for ids 6-25.
        switch(sprite.typeId) {
        // Ids 11-15 and 22-25 have no case, so they keep the unscaled base maxHealth and
        // attackPower. At level 1, id 6 ends with 103 * 120 / 100 = 123 and 15 * 90 / 100 = 13.
        case 6:
            sprite.moveMode = 2;
            sprite.offsetX = 48;
            sprite.sleepTimer = 1;
            sprite.moveSpeed = 4;
            sprite.meleeReach = 48;
            sprite.attackState = 40;
            sprite.aggression = 75;
            sprite.maxHealth = sprite.maxHealth * 120 / 100;
            sprite.attackPower = sprite.attackPower * 90 / 100;
            break;
        case 7:
            sprite.moveMode = 2;
            sprite.offsetX = 48;
            sprite.sleepTimer = 1;
            sprite.moveSpeed = 3;
            sprite.meleeReach = 48;
            sprite.attackState = 40;
            sprite.aggression = 75;
            sprite.maxHealth = sprite.maxHealth * 80 / 100;
            sprite.attackPower = sprite.attackPower * 80 / 100;
            break;
        case 8:
            sprite.moveMode = 2;
            sprite.offsetX = 48;
            sprite.sleepTimer = 1;
            sprite.moveSpeed = 5;
            sprite.meleeReach = 48;
            sprite.attackState = 40;
            sprite.aggression = 75;
            sprite.maxHealth = sprite.maxHealth * 85 / 100;
            sprite.attackPower = sprite.attackPower * 95 / 100;
            break;
        case 9:
            sprite.moveMode = 2;
            sprite.offsetX = 48;
            sprite.sleepTimer = 1;
            sprite.moveSpeed = 6;
            sprite.meleeReach = 48;
            sprite.attackState = 30;
            sprite.aggression = 90;
            // Only maxHealth is scaled for id 9; attackPower keeps the base value.
            sprite.maxHealth = sprite.maxHealth * 135 / 100;
            break;
        case 10:
            sprite.moveMode = 2;
            sprite.offsetX = 48;
            sprite.sleepTimer = 1;
            sprite.moveSpeed = 5;
            sprite.meleeReach = 48;
            sprite.attackState = 40;
            sprite.aggression = 90;
            sprite.maxHealth = sprite.maxHealth * 90 / 100;
            sprite.attackPower = sprite.attackPower * 130 / 100;
            break;
        // From id 16 on, the multipliers are tenths: at level 1, maxHealth is 103 * 27 / 10 = 278
        // and attackPower 15 * 14 / 10 = 21.
        case 16:
            sprite.moveMode = 2;
            sprite.offsetX = 48;
            sprite.sleepTimer = 1;
            sprite.moveSpeed = 5;
            sprite.meleeReach = 60;
            sprite.attackState = 30;
            sprite.aggression = 90;
            sprite.maxHealth = sprite.maxHealth * 27 / 10;
            sprite.attackPower = sprite.attackPower * 14 / 10;
            break;
        case 17:
            sprite.moveMode = 2;
            sprite.offsetX = 48;
            sprite.sleepTimer = 1;
            sprite.moveSpeed = 6;
            sprite.meleeReach = 60;
            sprite.attackState = 30;
            sprite.aggression = 90;
            sprite.maxHealth = sprite.maxHealth * 23 / 10;
            sprite.attackPower = sprite.attackPower * 18 / 10;
            break;
        case 18:
            sprite.moveMode = 2;
            sprite.offsetX = 48;
            sprite.sleepTimer = 1;
            sprite.moveSpeed = 6;
            sprite.meleeReach = 60;
            sprite.attackState = 30;
            sprite.aggression = 90;
            sprite.maxHealth = sprite.maxHealth * 25 / 10;
            sprite.attackPower = sprite.attackPower * 15 / 10;
            break;
        case 19:
            sprite.moveMode = 2;
            sprite.offsetX = 48;
            sprite.sleepTimer = 1;
            sprite.moveSpeed = 4;
            sprite.meleeReach = 50;
            sprite.attackState = 30;
            sprite.aggression = 90;
            // Id 19 trades attack for health: level 1 gives 412 and 15 * 7 / 10 = 10.
            sprite.maxHealth = sprite.maxHealth * 40 / 10;
            sprite.attackPower = sprite.attackPower * 7 / 10;
            break;
        // Ids 20 and 21 share one set of values.
        case 20:
        case 21:
            sprite.moveMode = 2;
            sprite.offsetX = 48;
            sprite.sleepTimer = 1;
            sprite.moveSpeed = 5;
            sprite.meleeReach = 50;
            sprite.attackState = 30;
            sprite.aggression = 90;
            sprite.maxHealth = sprite.maxHealth * 55 / 10;
            sprite.attackPower = sprite.attackPower * 23 / 10;
            break;
        case 26:
        case 27:
        case 28:
        case 29:
        case 30:
        case 31:
        case 32:
        case 33:
        case 34:
        case 52:
        case 54:
        case 55:
        case 56:
        case 57:
        case 58:
        case 59:
            // Id 53 is not in this group; it shares case 38, so it gets combat stats and no parent
            // write.
            sprite.parent.kind = -1;
            sprite.parent.stage = 4;
            sprite.moveMode = 2;
            sprite.startPhase = 1;
            sprite.offsetX = 48;
            sprite.sleepTimer = 1;
            break;
        case 38:
        case 53:
            sprite.moveMode = 2;
            sprite.startPhase = 1;
            sprite.sleepTimer = 1;
            // Level 10 gives maxHealth 800 * 15 / 10 = 1200 and attackPower 70 * 150 / 100 = 105.
            sprite.maxHealth = (level * 40 + 400) * 15 / 10;
            sprite.attackPower = level * 7 * (level * 5 + 100) / 100;
            sprite.attackState = 0;
            break;
        case 40:
            // Id 40 gets no maxHealth here and keeps whatever it held.
            sprite.expReward = 0;
            sprite.moveMode = 1;
            sprite.sleepTimer = 1;
            // Level 10 gives attackPower 40 * 150 / 100 = 60.
            sprite.attackPower = level * 4 * (level * 5 + 100) / 100;
            sprite.moveSpeed = 30;
            sprite.attackState = 100;
            break;
        case 49:
        case 50:
            // Adds rather than assigns, so each call pushes waitTicks another 180 further.
            sprite.waitTicks += 180;
            sprite.state = 2;
            sprite.startPhase = 1;
            sprite.sleepTimer = 1;
            break;
        case 51:
            sprite.moveMode = 2;
            sprite.startPhase = 1;
            sprite.maxHealth = level * 20 + 100;
            sprite.sleepTimer = 1;
            break;
        // There is no break after the layer: id 61 falls through to the settings it shares with 62
        // and 63.
        case 61:
            sprite.layer = 0;
        case 62:
        case 63:
            sprite.moveMode = 2;
            sprite.startPhase = 1;
            sprite.sleepTimer = 1;
            break;
        // moveMode is not set here; the range check after the switch sets it to 0 for ids 70-84.
        case 71:
        case 73:
        case 79:
        case 81:
        case 82:
        case 83:
        case 84:
            sprite.state = 3;
            sprite.moveSpeed = 20;
            sprite.sleepTimer = 1;
            break;
        case 85:
        case 86:
        case 87:
        case 88:
        case 89:
        case 90:
        case 91:
        case 92:
        case 93:
        case 94:
        case 95:
        case 96:
        case 97:
        case 98:
        case 99:
        case 100:
            sprite.state = 3;
            sprite.moveSpeed = 20;
            sprite.sleepTimer = 0;
            break;
        // Only layer changes for these ids; their other fields stay at the defaults above.
        case 120:
        case 122:
        case 123:
        case 124:
        case 125:
        case 133:
        case 140:
            sprite.layer = 0;
            break;
        // Ids 0-5 and any id without a case keep just the defaults.
        default:
            break;
        }

        // Comes after the switch, so it overrides layer for these two ids.
        if(sprite.typeId == 88 || sprite.typeId == 93) {
            sprite.layer = 2;
        }

        // Only ids 6-25 store the level; other sprites keep their earlier level field.
        if(sprite.typeId >= 6 && sprite.typeId <= 25) {
            sprite.level = (byte)level;
        }

        if(sprite.typeId >= 6 && sprite.typeId <= 15) {
            // Level 10 gives 34. When a challenge is active, the sprite also starts with health
            // equal to maxHealth.
            sprite.expReward = level * 3 + 4;
            if(BattleScene.spawnMode != -1) {
                sprite.health = sprite.maxHealth;
                sprite.moveMode = 2;
                sprite.state = 2;
            }
        }

        // Level 10 gives expReward 120. The range stops at 20, so id 21 keeps its earlier
        // expReward.
        if(sprite.typeId >= 16 && sprite.typeId <= 20) {
            sprite.expReward = level * 10 + 20;
            if(BattleScene.spawnMode != -1) {
                sprite.health = sprite.maxHealth;
                sprite.moveMode = 2;
                sprite.state = 2;
            }
        }

        if(sprite.typeId >= 70 && sprite.typeId <= 84) {
            sprite.moveMode = 0;
        }

        // parent is written only when hasScript is true; among these ids, setupEffect sets
        // hasScript, along with a new ActorState, for 180 and above.
        if(sprite.typeId >= 85) {
            if(sprite.hasScript) {
                sprite.parent.kind = -18;
                sprite.parent.stage = 4;
            }

            sprite.moveMode = 2;
            sprite.startPhase = 1;
            sprite.sleepTimer = 1;
        }

    }

    /**
     * Computes bonus index 0-2 for MainGameScreen.selectedRole from its GameState.levelStats entry
     * and returns up to three figures in a four-slot array, with values[3] staying 0. With a
     * sprite, the figures are also added to it and to shared counters, so a second call adds them
     * again; with null it only reports them, and any other index returns zeros.
     */
    public static int[] applyBonus(int index, Sprite sprite) {
        int[] values = new int[4];
        switch(index) {
        case 0:
            // Stat 0 gives 75 * 100 / 100 = 75 attack and 3; stat 2 gives 115 * 130 / 100 = 149
            // and 9.
            values[0] = (GameState.levelStats[MainGameScreen.selectedRole][0] * 20 + 75) * (GameState.levelStats[MainGameScreen.selectedRole][0] * 15 + 100) / 100;
            values[1] = (GameState.levelStats[MainGameScreen.selectedRole][0] + 1) * 3;
            if(sprite != null) {
                sprite.attackPower += values[0];
            }
            break;
        case 1:
            // Stat 0 gives 300 health, 5 and 1; stat 3 gives 540 * 145 / 100 = 783, 20 and 2.
            values[0] = (GameState.levelStats[MainGameScreen.selectedRole][1] * 80 + 300) * (GameState.levelStats[MainGameScreen.selectedRole][1] * 15 + 100) / 100;
            values[1] = GameState.levelStats[MainGameScreen.selectedRole][1] * 5 + 5;
            values[2] = GameState.levelStats[MainGameScreen.selectedRole][1] / 3 + 1;
            if(sprite != null) {
                sprite.maxHealth += values[0];
                BattleScene.skillBonus[1] += values[1];
                BattleScene.skillBonus[8] += values[2];
            }
            break;
        case 2:
            // Stat 0 gives 150 health, 1 crit and 5, which becomes 50 in skillBonus[7]; stat 2
            // gives 230 * 130 / 100 = 299, 5 and 15.
            values[0] = (GameState.levelStats[MainGameScreen.selectedRole][2] * 40 + 150) * (GameState.levelStats[MainGameScreen.selectedRole][2] * 15 + 100) / 100;
            values[1] = (GameState.levelStats[MainGameScreen.selectedRole][2] << 1) + 1;
            values[2] = (GameState.levelStats[MainGameScreen.selectedRole][2] + 1) * 500 / 100;
            if(sprite != null) {
                sprite.maxHealth += values[0];
                // critChance can pass 75 here; applyLevelStats caps it after all three bonuses.
                MainGameScreen.critChance += values[1];
                BattleScene.skillBonus[7] += values[2] * 10;
            }
        }

        return values;
    }

    /**
     * Acts only when typeId equals MainGameScreen.lastRole; any other sprite is left as is. The
     * sprite needs a non-null parent.
     */
    public static void applyLevelStats(Sprite sprite) {
        if(sprite.typeId == MainGameScreen.lastRole) {
            // skillBonus is zeroed and attackPower, maxHealth and critChance are assigned fresh
            // before the applyBonus loop, because applyBonus adds onto them; without this each
            // rebuild would stack the bonuses again.
            for(int i = 0; i < BattleScene.skillBonus.length; ++i) {
                BattleScene.skillBonus[i] = 0;
            }

            sprite.backupSlot = 1000;
            sprite.level = MainGameScreen.levels[MainGameScreen.selectedRole];
            sprite.parent.kind = -18;
            sprite.parent.stage = 5;
            sprite.moveMode = 2;
            sprite.offsetX = 48;
            sprite.sleepTimer = 0;
            sprite.moveSpeed = 10;
            // Level 20 gives attackPower 200, maxHealth 1600 and critChance 4, before bonuses are added.
            sprite.attackPower = sprite.level * 10;
            sprite.maxHealth = sprite.level * 80;
            MainGameScreen.critChance = (byte)(sprite.level / 5);
            MainGameScreen.gaugeMax = 200;

            for(int i = 0; i < 3; ++i) {
                applyBonus(i, sprite);
            }

            // Clamped after the bonuses, since the rebuilt maxHealth can be lower than the health
            // carried over.
            if(sprite.health > sprite.maxHealth) {
                sprite.health = sprite.maxHealth;
            }

            // gaugeMax was just set to 200, so a larger gauge value is cut to 200.
            if(MainGameScreen.gaugeValue > MainGameScreen.gaugeMax) {
                MainGameScreen.gaugeValue = MainGameScreen.gaugeMax;
            }

            if(MainGameScreen.critChance < 0 || MainGameScreen.critChance > 75) {
                MainGameScreen.critChance = 75;
            }

            // Rank 0 still adds difficulty * 200 to maxHealth, and it runs after the bonuses.
            applyStageStats(sprite, 0);
            BattleScene.rageDuration = 400;
        }
    }

    /**
     * Only types above 5 are scaled by rank. Rank 1 at difficulty 1 turns maxHealth 1000 into 1000 +
     * 1000 + 200 = 2200, and attackPower 100 into 100 + 50 + 25 = 175.
     */
    public static void applyStageStats(Sprite sprite, int rank) {
        if(sprite.typeId > 5) {
            // Ranks 1 and 2 lift aggression to at least 80 and 90; a higher value stays, and other
            // ranks leave it alone.
            if(rank == 1 && sprite.aggression < 80) {
                sprite.aggression = 80;
            } else if(rank == 2 && sprite.aggression < 90) {
                sprite.aggression = 90;
            }

            sprite.maxHealth += sprite.maxHealth * rank + BattleScene.difficulty * 200;
            // health is refilled to the new maximum on every call.
            sprite.health = sprite.maxHealth;
            sprite.attackPower += sprite.attackPower * rank / 2 + BattleScene.difficulty * 25;
        }

        // bonuses[4] is a percentage: attackPower 200 with a bonus of 10 gives 220. Cases 16-20 read attackPower
        // directly, so the bonus does not reach them.
        int power = sprite.attackPower;
        if(BattleScene.skillBonus[4] > 0) {
            power += BattleScene.skillBonus[4] * power / 100;
        }

        // Ids 0-5 skip the rank scaling above, so their minY comes from the unscaled attackPower
        // plus the skillBonus[4] percentage. Among ids 0-5, only case 3 leaves
        // BattleScene.maxCombo unchanged.
        switch(sprite.typeId) {
        case 0:
            // A power of 100 gives minY 1000 here, 93 for id 1 and 900 for id 2.
            sprite.minY = power * 10;
            sprite.maxX = -1;
            sprite.fireStart = 8;
            sprite.fireEnd = 24;
            sprite.fireInterval = 1;
            sprite.stage = 1;
            sprite.trailCount = 0;
            sprite.fireState = 0;
            sprite.fireRate = 0;
            sprite.ammo = 0;
            BattleScene.maxCombo = 4;
            break;
        case 1:
            sprite.minY = power * 93 / 100;
            sprite.maxX = 1;
            sprite.fireStart = 5;
            sprite.fireEnd = 22;
            sprite.fireInterval = 1;
            sprite.stage = 1;
            sprite.trailCount = 0;
            sprite.fireState = 0;
            sprite.fireRate = 0;
            sprite.ammo = 0;
            BattleScene.maxCombo = 4;
            break;
        case 2:
            sprite.minY = power * 900 / 100;
            sprite.maxX = 8;
            sprite.fireStart = 4;
            sprite.fireEnd = 12;
            sprite.fireInterval = 1;
            sprite.stage = 1;
            sprite.trailCount = 0;
            sprite.fireState = 0;
            sprite.fireRate = 0;
            sprite.ammo = 0;
            BattleScene.maxCombo = 4;
            break;
        case 3:
            sprite.minY = power * 15;
            sprite.maxX = 0;
            sprite.fireStart = 0;
            sprite.fireEnd = 0;
            sprite.fireInterval = 0;
            break;
        case 4:
            sprite.minY = power * 200 / 100;
            sprite.maxX = 3;
            sprite.fireStart = 4;
            sprite.fireEnd = 18;
            sprite.fireInterval = 1;
            BattleScene.maxCombo = 5;
            break;
        case 5:
            sprite.minY = power * 200 / 100;
            sprite.maxX = 0;
            sprite.fireStart = 0;
            sprite.fireEnd = 0;
            sprite.fireInterval = 0;
            BattleScene.maxCombo = 5;
            break;
        case 16:
            sprite.minY = sprite.attackPower * 20 / 10;
            sprite.skillChance = 30;
            sprite.maxX = 0;
            sprite.fireStart = 0;
            sprite.fireEnd = 0;
            sprite.fireInterval = 1;
            sprite.dropState = 100;
            sprite.hitChance = 100;
            sprite.skillCancelable = false;
            break;
        case 17:
            sprite.minY = sprite.attackPower << 1;
            sprite.skillChance = 30;
            sprite.maxX = 2;
            sprite.fireStart = 7;
            sprite.fireEnd = 20;
            sprite.fireInterval = 1;
            sprite.dropState = 100;
            sprite.hitChance = 100;
            sprite.skillCancelable = false;
            break;
        case 18:
            // Ids 18-20 set a fixed minY and put the attack figure in maxX: attackPower 100 gives
            // -150 for ids 18 and 20 and 150 for id 19.
            sprite.minY = 730000;
            sprite.skillChance = 30;
            sprite.maxX = -(sprite.attackPower * 15 / 10);
            sprite.fireStart = 13;
            sprite.fireEnd = 27;
            sprite.fireInterval = 3;
            sprite.dropState = 100;
            sprite.hitChance = 100;
            sprite.skillCancelable = false;
            break;
        case 19:
            sprite.minY = 710000;
            sprite.skillChance = 30;
            sprite.maxX = sprite.attackPower * 15 / 10;
            sprite.fireStart = 22;
            sprite.fireEnd = 30;
            sprite.fireInterval = 5;
            sprite.dropState = 100;
            sprite.hitChance = 100;
            sprite.skillCancelable = false;
            break;
        case 20:
            sprite.minY = 790000;
            sprite.skillChance = 30;
            sprite.maxX = -(sprite.attackPower * 15 / 10);
            sprite.fireStart = 10;
            sprite.fireEnd = 40;
            sprite.fireInterval = 3;
            sprite.dropState = 100;
            sprite.hitChance = 100;
            sprite.skillCancelable = false;
        }

    }

    /**
     * Returns seven ints, all 0 except route[0], which is 1.
     */
    public static final int[] emptyRoute() {
        int[] route = new int[7];
        route[0] = 1;
        return route;
    }

    public static boolean hasTownNearby() {
        boolean found = false;
        int[] route = emptyRoute();
        if(route[0] != 1) {
            for(int i = 1; i < route[0]; ++i) {
                // An entry counts when its id is below 2 and its slot status is 3, or 2 with
                // SlotTable.isReady true.
                if(route[i] < 2 && (SlotTable.slots[route[i]].status == 3 || SlotTable.slots[route[i]].status == 2 && SlotTable.isReady(route[i]))) {
                    found = true;
                    break;
                }
            }
        }

        return found;
    }

    public static boolean hasCityNearby() {
        boolean found = false;
        int[] route = emptyRoute();
        if(route[0] != 1) {
            for(int i = 1; i < route[0]; ++i) {
                // Here only status 1 counts, again for ids below 2.
                if(SlotTable.slots[route[i]].status == 1 && route[i] < 2) {
                    found = true;
                    break;
                }
            }
        }

        return found;
    }

    /**
     * A spawnMode of -1 uses the argument as is, 0 scales it to level * 3 / 10 + 1, and a
     * positive value ignores the argument.
     */
    public static int goldReward(int level) {
        // Used as the divisor once 250 - difficulty * 50 drops to 100 or less, which happens from
        // difficulty 3 up.
        int minDivisor = 100;
        if(BattleScene.spawnMode == 0) {
            // Level 20 becomes 20 * 3 / 10 + 1 = 7.
            level = level * 3 / 10 + 1;
        } else if(BattleScene.spawnMode > 0) {
            // spawnMode 4 gives level 4 * 5 / 10 + 1 = 3.
            level = BattleScene.spawnMode * 5 / 10 + 1;
        }

        // At difficulty 0 the divisor is 250, and at difficulty 1 it is 200; level 5 at difficulty
        // 0 gives 130 * 200 / 250 = 104 before the random part.
        level = (level * 20 + 30) * (level * 25 + 75) / (250 - BattleScene.difficulty * 50 > 100?250 - BattleScene.difficulty * 50:minDivisor);
        // The random part is added before the skillBonus[5] percentage, so the percentage also
        // applies to it.
        level += ScreenUtils.randomBelow(level);
        level += BattleScene.skillBonus[5] > 0?BattleScene.skillBonus[5] * level / 100:0;
        return level;
    }

    public static int expForLevel(int level) {
        // Level 1 needs 50 * 105 / 100 = 52 and level 10 needs 860 * 150 / 100 = 1290; level 0
        // gives -40.
        return (level * 90 - 40) * (level * 5 + 100) / 100;
    }
}
