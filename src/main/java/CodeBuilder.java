/*
 * Builds a playable level from a scene map and answers tile-collision queries against it. load
 * reads the scene and copies the grid size into fields. It then turns each map entry into an
 * ActorDetail block, a scheduled ActorState, a kill-count increment or a Sprite, and collects
 * every type id whose animations must be loaded. After handing that set to animLoader it sorts the
 * sprites and rewrites slot references as block indices. advance, called with increasing
 * checkpoints after load, reloads images and at nextCheckpoint binds the sprites and adds spare
 * ones; clampMove and cellAt share shiftX/shiftY to map pixels to tiles.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class CodeBuilder {

	/**
	 * Pixel-to-tile shifts; with 4, pixel x 37 gives tile 37 >> 4 = 2, i.e. 16-pixel collision
	 * cells.
	 */
	public int shiftX = 4, shiftY = 4;

    /**
     * Static, so the values copied in load are shared by every instance.
     */
    public static int mapCols = 0;
	public static int tileWidth = 0;
	public Camera camera;

	/**
	 * Owns the parsed scene; load nulls its per-entry arrays once the entries are consumed.
	 */
	private SceneMap reader = new SceneMap();
	public FloatingLabel[] caches;
	public AnimLoader animLoader = new AnimLoader();

	public int mapRows = 0;
	public int tileHeight = 0;
	/**
	 * Index in nodes of the sprite whose typeId equals MainGameScreen.lastRole; load resets it to
	 * -1 first.
	 */
	public int startIndex;

	/**
	 * Map sprites fill the first nodeCount slots; advance puts SpriteTables.spriteCount spare
	 * sprites after them.
	 */
	public Sprite[] nodes;
	public int nodeCount;
	/**
	 * One past ImageCache.loadListSize, the checkpoint at which advance finishes sprite setup.
	 */
	public int nextCheckpoint;

	/**
	 * Scratch value for clampMove's tile scan.
	 */
	private int cellType;

	/**
	 * Entries with tile id 180, in map order; load later rewrites their backupSlot from a slot
	 * value to an index in this array.
	 */
	public ActorDetail[] blocks;
	public int blockCount;

	/**
	 * One entry per scene layer (at least one); load writes only index 0.
	 */
	public int[] stackSizes;
	private int stackCount;

	public int[] indexMap;
	/**
	 * Set of distinct type ids, valid in the first typeCount entries; capacity is
	 * SpriteTables.spriteIndexMap.length.
	 */
	private short[] typeIds;
	private int typeCount;

	/**
	 * Non-null only while the attributes of a tile-183 entry are being applied.
	 */
	private ActorState currentBlock;

	/**
	 * Appends typeId only if absent: with typeIds {3, 0}, addType(3) stops at k = 0 and changes
	 * nothing, while addType(7) runs k to 2 and appends.
	 */
	private void addType(short typeId) {
		int k;
		if (typeCount != 0) {
			k = 0;
			// Empty body; the condition both compares and advances k, stopping at a match or at
			// typeCount.
			while (typeId != typeIds[k] && ++k != typeCount)
				;
			if (k == typeCount) {
				typeIds[typeCount] = typeId;
				typeCount++;
			}
		} else {
			typeIds[typeCount] = typeId;
			typeCount++;
		}
	}

	/**
	 * The companion id is added before typeId itself, so both end up in the set, companion first.
	 */
	private void requireType(short typeId) {
		switch (typeId) {
		case 0:
		case 1:
		case 2:
			// Types 0-2 and 3-5 are always registered in pairs (0 with 3, 1 with 4, 2 with 5).
			// 18, 19 and 20 each pull in one fixed extra value.
			addType((short) (typeId + 3));
			break;
		case 3:
		case 4:
		case 5:
			addType((short) (typeId - 3));
			break;
		case 18:
			addType((short) 73);
			break;
		case 19:
			addType((short) 71);
			break;
		case 20:
			addType((short) 79);
			break;
		}
		addType(typeId);
	}

	public CodeBuilder() {
		// camera has no initializer, so it is always null here and a Camera is always created.
		// The Camera receives this before construction ends.
		if (camera == null) {
			camera = new Camera(this);
		}
	}

    /**
     * Maps a type id to a kind: 36..40 give 7, the listed ids and 26..34 give 3, 179 and up give
     * 10, 120..178 give 9, the rest 2; for example 160 gives 9 and 30 gives 3.
     */
    private static byte kindOfType(short typeId) {
        if (typeId >= 36 && typeId <= 40) {
            return 7;
        }
        if ((typeId >= 26 && typeId <= 34)
                || typeId == 59 || typeId == 52 || typeId == 54 || typeId == 55 || typeId == 56 || typeId == 58) {
            return 3;
        }
        return typeId >= 179 ? (byte) 10 : typeId >= 120 ? (byte) 9 : 2;
    }

    /**
     * Reads the attribute id at entryParams[entry][attr] and takes the value at the same position
     * in entryBytes, entryShorts or entryInts. Tile 180 writes to blocks[blockCount] and tile 183
     * to currentBlock; other tiles write to nodes[nodeCount] or its parent. Callers must therefore
     * create the target before calling and raise the count only afterwards.
     */
    private void applyAttribute(int entry, int attr) {
        switch (reader.entryParams[entry][attr]) {
        case -22545:
            if (reader.tileIds[entry] == 180) {
                blocks[blockCount].kind = reader.entryBytes[entry][attr];
            } else if (reader.tileIds[entry] == 183) {
                currentBlock.kind = reader.entryBytes[entry][attr];
            } else {
                nodes[nodeCount].parent.kind = reader.entryBytes[entry][attr];
            }
            break;
        case -30974:
            if (reader.tileIds[entry] == 180) {
                blocks[blockCount].stage = reader.entryInts[entry][attr];
            } else if (reader.tileIds[entry] == 183) {
                currentBlock.stage = reader.entryInts[entry][attr];
            } else {
                nodes[nodeCount].parent.stage = reader.entryInts[entry][attr];
            }
            break;
        case -12231:
            if (reader.tileIds[entry] == 180) {
                blocks[blockCount].backupSlot = reader.entryShorts[entry][attr];
            } else if (reader.tileIds[entry] == 183) {
                currentBlock.backupSlot = reader.entryShorts[entry][attr];
            } else if (reader.tileIds[entry] != 181) {
                nodes[nodeCount].startAnim = reader.entryShorts[entry][attr];
            }
            break;
        case -10225:
            if (reader.tileIds[entry] == 180) {
                blocks[blockCount].parentSlot = reader.entryShorts[entry][attr];
            } else if (reader.tileIds[entry] == 183) {
                currentBlock.parentSlot = reader.entryShorts[entry][attr];
            } else {
                nodes[nodeCount].backupSlot = reader.entryShorts[entry][attr];
            }
            break;
        case 15931:
            // Only sprite types above 25 take the level value.
            if (nodes[nodeCount].typeId > 25) {
                nodes[nodeCount].level = reader.entryBytes[entry][attr];
            }
            break;
        case 4381:
            if (reader.tileIds[entry] == 180) {
                blocks[blockCount].rank = reader.entryInts[entry][attr];
            } else if (reader.tileIds[entry] == 183) {
                currentBlock.rank = reader.entryInts[entry][attr];
            } else {
                nodes[nodeCount].parent.rank = reader.entryInts[entry][attr];
            }
            break;
        case -2054:
            nodes[nodeCount].bounds[2] = reader.entryInts[entry][attr];
            break;
        case 6259:
            nodes[nodeCount].bounds[3] = reader.entryInts[entry][attr];
            break;
        case 23658:
            nodes[nodeCount].comboState = reader.entryBytes[entry][attr];
            break;
        case 29483:
            nodes[nodeCount].moveMode = reader.entryBytes[entry][attr];
            break;
        case 25723:
            nodes[nodeCount].startPhase = reader.entryBytes[entry][attr];
            break;
        case 30333:
            if (reader.tileIds[entry] == 180) {
                blocks[blockCount].flags = reader.entryShorts[entry][attr];
            } else if (reader.tileIds[entry] == 183) {
                currentBlock.flags = reader.entryShorts[entry][attr];
            } else {
                nodes[nodeCount].parent.flags = reader.entryShorts[entry][attr];
            }
            break;
        // Unknown attribute ids are reported and otherwise ignored.
        default:
            System.out.println(new StringBuffer().append("Attribute ID (").append(reader.entryParams[entry][attr]).append(") not found.").toString());
            break;
        }
    }

	/**
	 * box is {x, y, width, height}; side 0 is up, 1 right, 2 down, 3 left. A strip distance wide
	 * is built past that side and its tiles scanned: collision 1 always blocks, 8 blocks only when
	 * flag is 0. Returns distance cut to the gap before the nearest blocking tile; a null box or
	 * other side returns it unchanged.
	 */
	public final int clampMove(int[] box, int side, int distance, int flag) {

		if (box != null) {
			clearance = distance;
			switch (side) {
			case 3: // left
				clipLeft = box[0] - distance;
				clipRight = box[0];
				clipTop = box[1];
				clipBottom = box[1] + box[3];
				break;
			case 1: // right
				clipLeft = box[0] + box[2];
				clipRight = box[0] + box[2] + distance;
				clipTop = box[1];
				clipBottom = box[1] + box[3];
				break;
			case 0: // up
				clipLeft = box[0];
				clipRight = box[0] + box[2];
				clipTop = box[1] - distance;
				clipBottom = box[1];
				break;
			case 2: // down
				clipLeft = box[0];
				clipRight = box[0] + box[2];
				clipTop = box[1] + box[3];
				clipBottom = box[1] + box[3] + distance;
				break;
			default:
				return distance;
			}

			// shorten the distance to the nearest blocking tile
            for (int col = clipLeft >> shiftX; col <= ((clipRight - 1) >> shiftX); col++) {
                for (int row = clipTop >> shiftY; row <= ((clipBottom - 1) >> shiftY); row++) {
                    cellType = reader.getCollision(col, row);
                    if (cellType == 1
                            || (flag == 0 && cellType == 8)) {
                        switch (side) {
                        case 3:
                            // Subtracts the part of the strip past the blocker's right edge: box x
                            // 20, distance 8 gives clipLeft 12, and a blocking column 0 gives 8 -
                            // (16 - 12) = 4, the gap from 16 to 20.
                            clearance = Math.min(clearance, distance
                                    - (((col + 1) << shiftX) - clipLeft));
                            break;
                        case 1:
                            clearance = Math.min(clearance, distance
                                    - ((clipRight) - (col << shiftX)));
                            break;
                        case 0:
                            clearance = Math.min(clearance, distance
                                    - (((row + 1) << shiftY) - clipTop));
                            break;
                        case 2:
                            clearance = Math.min(clearance, distance
                                    - ((clipBottom) - (row << shiftY)));
                            break;
                        }
                    }
                }
            }
			// Math.min keeps the smallest gap over all blocking tiles.
			distance = clearance;
		}
		return distance;
	}

	/**
	 * Afterwards reader and animLoader are null, so load, drawTo and cellAt can no longer be used on
	 * this instance.
	 */
	public final void release() {
		// Null slots are skipped; each sprite is released before its slot is cleared.
		if (nodes != null) {
			for (int i = nodes.length - 1; i >= 0; i--) {
				if (nodes[i] == null) {
					continue;
				}
				nodes[i].release();
				nodes[i] = null;
			}
			nodes = null;
		}
		if (reader != null) {
			reader.release();
			reader = null;
		}
		if (animLoader != null) {
			animLoader.release();
			animLoader = null;
		}
		indexMap = null;
	}

	/**
	 * Order matters: the reader's entry arrays must live through the entry loop, and every addType
	 * must run before animLoader.load.
	 */
	public final void load(String filename) {
		int i;
        int[] eventParams;

		startIndex = -1;

		// load Map file
		reader.loadScene(filename);
		reader.getBgImageName();
		reader.resetColor(0);

		mapCols = reader.mapCols;
		mapRows = reader.mapRows;
		tileWidth = reader.tileWidth;
		tileHeight = reader.tileHeight;

		// At least one stack, so stackSizes[0] always exists.
		stackCount = reader.layerCount;
		if (stackCount <= 0) {
			stackCount = 1;
		}

		typeCount = 0;
		typeIds = new short[SpriteTables.spriteIndexMap.length];
		nodeCount = 0;
		// Room for every map entry plus the spare sprites advance creates.
		nodes = new Sprite[reader.animCount + SpriteTables.spriteCount];
		blockCount = 0;
		blocks = new ActorDetail[reader.animCount];
		stackSizes = new int[stackCount];

		// Create sprites
		for (i = 0; i < reader.animCount; i++) {
			// Dispatch on tile id: 180 block, 182 player spawn, 183 script, 184 counter, 185
			// skipped, anything else a sprite.
			if (reader.tileIds[i] == 180) {
				blocks[blockCount] = new ActorDetail();
				blocks[blockCount].x = reader.animStart[i];
				blocks[blockCount].y = reader.animEnd[i];
				for (int k = 0; k < reader.frameCounts[i]; k++) {
					applyAttribute(i, k);
				}
				blockCount++;
			}
			// 味方ユニット
			else if (reader.tileIds[i] == 182) {
				// When nextStageSpawn is negative, any negative slot matches.
				if (reader.entryShorts[i][0] == BattleScene.nextStageSpawn || (BattleScene.nextStageSpawn < 0 && reader.entryShorts[i][0] < 0)) {
					// An existing player object is reused with its state; only its stats are reset
					// and moveMode set to 2.
					if (GameState.player != null) {
						nodes[nodeCount] = GameState.player;
						Balance.initStats(nodes[nodeCount], 0);
						nodes[nodeCount].moveMode = 2;
						requireType(MainGameScreen.lastRole);
					} else {
						nodes[nodeCount] = new Sprite(MainGameScreen.lastRole);
						nodes[nodeCount].kind = 0;
						Balance.setupEffect(nodes[nodeCount]);
						Balance.initStats(nodes[nodeCount], 0);
						requireType(MainGameScreen.lastRole);
					}
					// Java keeps the sign of %, so slot 4 gives phase 1 while -1 % 2 is -1, not 0,
					// giving phase 3.
					if (reader.entryShorts[i][0] % 2 == 0) {
						nodes[nodeCount].startPhase = 1;
					} else {
						nodes[nodeCount].startPhase = 3;
					}
					nodes[nodeCount].phase = nodes[nodeCount].startPhase;
					nodes[nodeCount].startX = reader.animStart[i];
					nodes[nodeCount].startY = reader.animEnd[i];
					// stackSizes[0] tracks the largest layer seen, plus one.
					if (nodes[nodeCount].layer >= stackSizes[0]) {
						stackSizes[0] = nodes[nodeCount].layer + 1;
					}
					nodeCount++;
				}
			}
			else if (reader.tileIds[i] == 183) {
				currentBlock = new ActorState();
				for (int k = 0; k < reader.frameCounts[i]; k++) {
					applyAttribute(i, k);
				}
				ScriptScheduler.addScript(currentBlock);
				currentBlock = null;
			}
			// インクリメントブロック
			else if (reader.tileIds[i] == 184) {
				// Index 1 gets the amount to add and index 0 the counter number; both stay 0 when
				// their attribute is absent.
				eventParams = new int[2];
				for (int k = 0; k < reader.frameCounts[i]; k++) {
					switch (reader.entryParams[i][k]) {
					case -22545:
						eventParams[1] = reader.entryBytes[i][k];
						break;
					case 15931:
						eventParams[0] = reader.entryBytes[i][k];
						break;
					}
				}
				// eventParams[0] is a 1-based index into BattleScene.killCounts. A value of 0, or no entry
				// for it, skips the update.
				if (eventParams[0] > 0) {
					BattleScene.killCounts[eventParams[0] - 1] += eventParams[1];
				}
			}
            else if (reader.tileIds[i] != 185) {
                // Type ids of 179 and above.
                if (kindOfType(reader.tileIds[i]) == 10) {
					nodes[nodeCount] = new Sprite(reader.tileIds[i]);
					nodes[nodeCount].kind = 10;
					Balance.setupEffect(nodes[nodeCount]);
					nodes[nodeCount].startX = reader.animStart[i];
					nodes[nodeCount].startY = reader.animEnd[i];
					// Kind-10 sprites are not passed to requireType and are later started with
					// enterState() instead of being bound.
					nodes[nodeCount].alpha = 0;
					for (int k = 0; k < reader.frameCounts[i]; k++) {
						applyAttribute(i, k);
					}
					nodeCount++;
					// add a companion sprite 161 at the same position
                    if (nodes[nodeCount - 1].typeId == 181
                            && (nodes[nodeCount - 1].parent.kind == -3 || nodes[nodeCount - 1].parent.kind == -35)
                            && (nodes[nodeCount - 1].backupSlot < 0 || SlotTable.flagBytes[nodes[nodeCount - 1].backupSlot] != 0)) {
						nodes[nodeCount - 1].parent.stage = 5;
						nodes[nodeCount] = new Sprite((short) 161);
						nodes[nodeCount].kind = kindOfType((short) 161);
						Balance.setupEffect(nodes[nodeCount]);
						nodes[nodeCount].startX = reader.animStart[i];
						nodes[nodeCount].startY = reader.animEnd[i];
						addType((short) 161);
						Balance.initStats(nodes[nodeCount], 0);
						nodes[nodeCount].layer = 1;
						if (nodes[nodeCount].layer >= stackSizes[0]) {
							stackSizes[0] = nodes[nodeCount].layer + 1;
						}
						nodeCount++;
						// The companion takes one slot of the nodes array, so one fewer spare
						// sprite is made in advance, keeping nodeCount + spriteCount within the
						// array.
						SpriteTables.spriteCount--;
					}
				} else {
					nodes[nodeCount] = new Sprite(reader.tileIds[i]);
					nodes[nodeCount].kind = kindOfType(reader.tileIds[i]);
					Balance.setupEffect(nodes[nodeCount]);
					nodes[nodeCount].startX = reader.animStart[i];
					nodes[nodeCount].startY = reader.animEnd[i];
					requireType(reader.tileIds[i]);
					Balance.initStats(nodes[nodeCount], 0);

					for (int k = 0; k < reader.frameCounts[i]; k++) {
						applyAttribute(i, k);
					}

					if (nodes[nodeCount].layer >= stackSizes[0]) {
						stackSizes[0] = nodes[nodeCount].layer + 1;
					}

					// Type 56 uses its level directly as a type id.
					if (nodes[nodeCount].typeId == 51) {
						if (nodes[nodeCount].level > 0
								&& nodes[nodeCount].level <= 4) {
                            // Speeds 1..4 map to types 41..44.
                            requireType((short) (nodes[nodeCount].level + 40));
						}
					} else if (nodes[nodeCount].typeId == 56) {
						requireType(nodes[nodeCount].level);
					}
					nodeCount++;
				}
			}
		}

		// These four types are loaded for every level.
		addType((short) 49);
		addType((short) 50);
		addType((short) 160);
		addType((short) 161);
		// -1 takes types from the level's animation table; 0 picks a random set; other values
		// select one type.
		if (BattleScene.spawnMode != -1) {
			if (BattleScene.spawnMode == 0) {
				// temp holds {3, 2, 0, 4, 1}; five random swaps shuffle it and the first
				// spawnVariety values plus 6 become types among 6..10, so spawnVariety must not
				// exceed 5.
				byte[] temp = new byte[5];
				temp[0] = 3;
				temp[1] = 2;
				temp[3] = 4;
				temp[4] = 1;

				for (i = 0; i < temp.length; i++) {
					int temp1 = ScreenUtils.randomBelow(temp.length);
					int temp2 = ScreenUtils.randomBelow(temp.length);
					byte temp3 = temp[temp1];
					temp[temp1] = temp[temp2];
					temp[temp2] = temp3;
				}
				for (i = 0; i < BattleScene.spawnVariety; i++) {
					BattleScene.spawnTypes[i] = (byte) (temp[i] + 6);
					requireType((short) (temp[i] + 6));
				}
			} else if (BattleScene.spawnMode < 8) {
				// Variants 1..7 give types 6..12. Variants from 8 up give 16 and above.
				requireType((short) (BattleScene.spawnMode + 6 - 1));
			} else {
				requireType((short) (BattleScene.spawnMode + 16 - 8));
			}
		} else {
            // Three difficulty rows per level: level 2, difficulty 1 reads row 7.
            for (i = 0; i < SpriteTables.animationTable[BattleScene.levelIndex * 3 + BattleScene.difficulty].length; i++) {
                // Rows are read in groups of five, and only the first value of each group is an
                // type id.
                for (int k = 0; k < SpriteTables.animationTable[BattleScene.levelIndex * 3 + BattleScene.difficulty][i].length; k += 5) {
                    requireType(SpriteTables.animationTable[BattleScene.levelIndex
                            * 3 + BattleScene.difficulty][i][k]);
				}
			}
		}

		// Runs while the entry arrays still exist, before they are cleared below.
		StageEvents.queueStageEvents();

		// Destroy map file
		reader.tileIds = null;
		reader.animStart = null;
		reader.animEnd = null;
		reader.frameCounts = null;
		reader.entryKeys = null;
		reader.entryParams = null;
		reader.entryBytes = null;
		reader.entryShorts = null;
		reader.entryInts = null;
		reader.entryStrings = null;

		// animLoader gets the final list, so every addType must run before this call.
		animLoader.load(typeCount, typeIds);

		// Sort by start position
		if (mapCols >= mapRows) {
			Sprite temp3;
			for (i = 0; i < nodeCount - 1; i++) {
				for (int k = i + 1; k < nodeCount; k++) {
					if (nodes[i].startX > nodes[k].startX) {
						temp3 = nodes[i];
						nodes[i] = nodes[k];
						nodes[k] = temp3;
					}
				}
			}
		} else {
			Sprite temp3;
			for (i = 0; i < nodeCount - 1; i++) {
				for (int k = i + 1; k < nodeCount; k++) {
					if (nodes[i].startY > nodes[k].startY) {
						temp3 = nodes[i];
						nodes[i] = nodes[k];
						nodes[k] = temp3;
					}
				}
			}
		}

		// Sprite indexing
		int count;
		// Replaces each block's backupSlot with the index of the block whose parentSlot equals it;
		// with parentSlots {5, 9}, a backupSlot of 9 becomes 1. Unmatched values are left as they
		// are.
		for (i = 0; i < blockCount; i++) {
			count = 0;
			while (blocks[i].backupSlot != blocks[count].parentSlot
					&& (short) ++count != blockCount)
				;
			if (count != blockCount) {
				blocks[i].backupSlot = (short) count;
			}
		}
		// Same lookup for sprite startAnim values, skipping negative ones.
		for (i = 0; i < nodeCount; i++) {
			if (nodes[i].startAnim >= 0) {
				count = 0;
				while (nodes[i].startAnim != blocks[count].parentSlot
						&& (short) ++count != blockCount)
					;
				if (count != blockCount) {
					nodes[i].startAnim = (short) count;
				}
			}
		}
		// Walking downward means the last match written is the lowest index, so startIndex ends on
		// the first matching sprite.
		for (i = nodeCount - 1; i >= 0; i--) {
			if (nodes[i].typeId == MainGameScreen.lastRole) {
				startIndex = i;
				nodes[i].kind = 0;
				indexMap[0] = startIndex;
			}
		}
		nodes[startIndex].backupSlot = 0;
		// Matches the check in advance that finishes sprite setup.
		nextCheckpoint = ImageCache.loadListSize + 1;
	}

	/**
	 * Releases layer 0's buffer only.
	 */
	public final void rewind() {
		reader.releaseLayerBuffer(0, false);
	}

	/**
	 * Draws layer 0 with its origin at x, y.
	 */
	public final void drawTo(Graphics g, int x, int y) {
		reader.drawScene(g, 0, x, y);
	}

	private int clipLeft, clipRight, clipTop, clipBottom;
	private int clearance;

	/**
	 * Checkpoints 0 through ImageCache.loadListSize reload images at that point; nextCheckpoint
	 * finishes sprite setup; any other value does nothing. Needs load to have run first.
	 */
	public final void advance(int checkpoint) throws IOException {
		if (checkpoint >= 0) {
			if (checkpoint <= ImageCache.loadListSize) { // 有效的检查点
				if (checkpoint > 0) {
					MainGameScreen.imageLoader.reloadAt(checkpoint);
				} // 检查0
				else if (checkpoint == 0) {
					MainGameScreen.imageLoader.reloadAt(checkpoint);
				}
			} else if (checkpoint == nextCheckpoint) {
				// Map sprites of kind 10 enter their state directly; all others are bound to the
				// loaded animations.
				for (int i = this.nodeCount - 1; i >= 0; i--) {
					if (nodes[i].kind != 10) {
						nodes[i].bind(animLoader);
					} else {
						nodes[i].enterState();
					}
				}
				// Spare sprites of type -1 fill the slots after nodeCount; nodeCount is not
				// raised, so they stay outside the map range.
				for (int i = this.nodeCount; i < this.nodeCount
						+ SpriteTables.spriteCount; i++) {
					nodes[i] = new Sprite((short) -1);
					nodes[i].moveMode = 0;
					Balance.setupEffect(nodes[i]);
					nodes[i].bind(animLoader);
					nodes[i].moveFlags = 1;
					nodes[i].layer = 1;
				}

				// Twenty labels, each given this builder.
				caches = new FloatingLabel[20];
				for (int i = caches.length - 1; i >= 0; i--) {
					caches[i] = new FloatingLabel(this);
				}
			}
		}
	}

	/**
	 * Returns the collision value of the tile containing pixel x, y.
	 */
	public final int cellAt(int x, int y) {
		// Converts pixels to tile coordinates with the same shifts as clampMove.
		return reader.getCollision(x >> shiftX, y >> shiftY);
	}
}
