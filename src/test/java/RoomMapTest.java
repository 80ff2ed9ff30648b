/*
 * Plays the first stage through its room map, which is battle state 55, and steers by reading
 * BattleScene's static tileGrid. Row 0 of the grid holds the hero's room in columns 0 and 1 and
 * the map cursor in columns 2 and 3. Each cell below row 0 is one room: bits 1, 2, 4 and 8 are
 * doors up, right, down and left, 0x80 marks a room seen and 0x40 a room still to enter. Each test
 * starts from FightSteps.base with its own number.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import org.junit.After;
import org.junit.Test;

/** The room map (地  图, state 55): its doors, the rooms it reloads the stage for, the boss room's end of the stage, the ending. */
public class RoomMapTest {
	/** Door bit, column step, row step and key code of the four directions. */
	private static final int[][] DOORS = {{1, 0, -1, -1}, {2, 1, 0, -4}, {4, 0, 1, -2}, {8, -1, 0, -3}};

	@After
	public void noBattleLeft() throws Exception {
		// Runs after each test, so a battle left in play does not carry into the next test.
		FightSteps.leave();
	}

	@Test
	public void theExitOpensTheMapOnceTheFieldIsClearAndADoorLeadsIntoTheNextRoom() throws Exception {
		FightSteps.base(21);
		MainGameScreen.levels[0] = 5;
		BattleScene battle = FightSteps.stage(0, 0, 0);
		// (600, 216) is the stage's exit. Pressing -5 there opens the map only once the field is
		// clear.
		FightSteps.walkTo(battle, 600, 216);
		Emulator.press(-5);
		Emulator.frame();
		assertEquals("enemies left: no way out", 41, battle.currentState);

		assertTrue(FightSteps.clearField(battle, 1500));
		FightSteps.walkTo(battle, 600, 216);
		Emulator.press(-5);
		String map = Emulator.shows();
		assertEquals(55, battle.currentState);
		assertTrue(map, map.contains("BOSS房间@"));
		short[][] grid = grid();
		int col = grid[0][0], row = grid[0][1];
		assertArrayEquals("the cursor starts on the room the hero is in", new short[] {(short) col, (short) row}, new short[] {grid[0][2], grid[0][3]});
		assertTrue("a room already seen", (grid[row][col] & 0x80) != 0);
		int[] wall = null, door = null;
		// A side whose door bit is clear counts as a wall. A side with a door into a room marked
		// 0x40 is a way on. For each kind, the last one found is kept.
		for (int[] d : DOORS) {
			if ((grid[row][col] & d[0]) == 0) {
				wall = d;
			} else if ((grid[row + d[2]][col + d[1]] & 0x40) != 0) {
				door = d;
			}
		}
		Emulator.press(wall[3]);
		assertArrayEquals("no door, no move", new short[] {(short) col, (short) row}, new short[] {grid[0][2], grid[0][3]});
		Emulator.press(door[3]);
		assertArrayEquals("through the door", new short[] {(short) (col + door[1]), (short) (row + door[2])}, new short[] {grid[0][2], grid[0][3]});
		// -7 closes the map without moving. Reopening it puts the cursor back on the hero's room,
		// not where the cursor was left.
		Emulator.press(-7);
		assertEquals("back to the field", 41, battle.currentState);
		Emulator.press(-5);
		Emulator.frame();
		assertEquals(55, battle.currentState);
		assertArrayEquals("the map opens on the hero's room again", new short[] {(short) col, (short) row}, new short[] {grid[0][2], grid[0][3]});

		Emulator.press(door[3]);
		// Confirming on another room reloads the stage for that room: state 40, with the stage id
		// still 0.
		Emulator.press(-5);
		assertEquals("the stage loads again for the room", 40, battle.currentState);
		assertEquals(0, BattleScene.nextStageId);
		// After the room is entered, 0x80 is set and 0x40 cleared, so masking with 0xc0 gives
		// exactly 0x80.
		int room = grid[row + door[2]][col + door[1]];
		assertEquals("entered: seen, no longer to enter", 0x80, room & 0xc0);
		assertArrayEquals(new short[] {(short) (col + door[1]), (short) (row + door[2])}, new short[] {grid[0][0], grid[0][1]});
		FightSteps.play();
		assertFalse("a fresh wave", (Boolean) Emulator.get(BattleScene.class, null, "noEnemies"));
		assertTrue(FightSteps.enemies(battle) > 0);
		assertEquals("the hero at the room's entry", 64, FightSteps.hero(battle).posX);
	}

	@Test
	public void theBossRoomEndsTheStageWithItsRatingAndOpensTheNext() throws Exception {
		MainGameScreen game = FightSteps.base(22);
		MainGameScreen.levels[0] = 10;
		BattleScene battle = FightSteps.stage(0, 0, 0);
		// Crosses at most twelve rooms. specialMode turns on once the boss room is entered, which
		// ends the loop.
		for (int rooms = 0; rooms < 12 && !BattleScene.specialMode; rooms++) {
			assertTrue(FightSteps.clearField(battle, 1500));
			FightSteps.walkTo(battle, 600, 216);
			Emulator.press(-5);
			Emulator.frame();
			assertEquals(55, battle.currentState);
			short[][] grid = grid();
			int[] target = null;
			// Takes the first room marked 0x40, then replaces it with any later one that also has
			// bit 0x10. A room with 0x10 therefore wins whenever one is marked.
			for (int row = 1; row < grid.length; row++) {
				for (int col = 0; col < grid[row].length; col++) {
					if ((grid[row][col] & 0x40) != 0 && (target == null || (grid[row][col] & 0x10) != 0)) {
						target = new int[] {col, row};
					}
				}
			}
			// Moves the cursor one key at a time. firstKey recomputes the shortest way from each
			// new cursor position.
			while (grid[0][2] != target[0] || grid[0][3] != target[1]) {
				Emulator.press(firstKey(grid, target));
			}
			Emulator.press(-5);
			FightSteps.play();
		}
		assertTrue("the boss room", BattleScene.specialMode);
		assertEquals("opened by the stage's dialog", 10, battle.dialogIndex);
		assertEquals("one boss to beat", 1, BattleScene.requiredKills);
		String shown = "";
		// Fights for at most 3000 steps until the rating is written, collecting what each step
		// shows for the 任务完成 check.
		for (int i = 0; i < 3000 && game.stageRatings[0][0] == 0; i++) {
			shown += FightSteps.fightStep(battle);
		}
		assertTrue(shown, shown.contains("任务完成@"));
		assertEquals("rating: difficulty + 1", 1, game.stageRatings[0][0]);
		assertEquals("the next stage opens", 1, game.tiers[0]);
		assertTrue(MainGameScreen.needReload);
		// The battle runs on after the win. Walking out through the exit returns to the base and
		// saves, and byte 8 of record 2 holds role 0's tier, now 1.
		FightSteps.play();
		FightSteps.walkTo(battle, 600, 216);
		Emulator.press(-5);
		Emulator.frames(3);
		assertEquals("back to the base", -14, MainGameScreen.sceneState);
		assertFalse(MainGameScreen.inGame);
		assertEquals("saved", 1, Emulator.record("GameName05", 2)[8]);
	}

	@Test
	public void aTreasureRoomReloadsWithAChestWhoseRewardDripsGold() throws Exception {
		FightSteps.base(23);
		MainGameScreen.levels[0] = 10;
		BattleScene battle = FightSteps.stage(0, 0, 0);
		assertTrue(FightSteps.clearField(battle, 1500));
		FightSteps.walkTo(battle, 600, 216);
		Emulator.press(-5);
		Emulator.frame();
		short[][] grid = grid();
		int col = grid[0][0], row = grid[0][1];
		int[] door = null;
		for (int[] d : DOORS) {
			door = (grid[row][col] & d[0]) != 0 ? d : door;
		}
		// Setting the treasure mark by hand on the neighbour behind a door makes it the treasure
		// room without searching for one.
		grid[row + door[2]][col + door[1]] |= 0x20; // a branch's end: the treasure room
		Emulator.press(door[3]);
		Emulator.press(-5);
		assertTrue(BattleScene.bonusMode);
		assertFalse(BattleScene.specialMode);
		assertEquals("the marker is used up", 0, grid[row + door[2]][col + door[1]] & 0x20);
		FightSteps.play();
		Sprite chest = null;
		// Keeps the last sprite of type 50 whose state is not 0.
		for (Sprite s : battle.builder.nodes) {
			chest = s != null && s.typeId == 50 && s.state != 0 ? s : chest;
		}
		assertTrue("the chest in the middle", Math.abs(chest.posX - 320) <= 10);
		int gold = MainGameScreen.gold, payouts = 0;
		String shown = "";
		// Runs at least 60 and at most 120 steps, stopping early only once the chest's state is 0.
		// Each step where gold rose counts as one payout.
		for (int i = 0; i < 120 && (chest.state != 0 || i < 60); i++) {
			Sprite hero = FightSteps.hero(battle);
			hero.health = hero.maxHealth; // not to be beaten on the way
			// Steers up or down until within 4 pixels of the chest's posY, then left or right
			// toward it, and holds no key once the chest's state is 0.
			FightSteps.hold(chest.state == 0 ? 0 : Math.abs(chest.posY - hero.posY) > 4 ? (chest.posY < hero.posY ? -1 : -2) : chest.posX < hero.posX ? -3 : -4);
			shown += Emulator.shows();
			payouts += MainGameScreen.gold > gold ? 1 : 0;
			gold = MainGameScreen.gold;
		}
		assertTrue("4 to 6 payouts: " + payouts, payouts >= 4 && payouts <= 6);
		assertTrue(shown, shown.contains("金钱x"));
	}

	@Test
	public void theLastStagesBossRoomEndsInTheEndingThenTheBase() throws Exception {
		MainGameScreen game = FightSteps.base(24);
		// Tier 6 lets stage 6 be entered directly, without crossing rooms.
		game.tiers[0] = 6;
		FightSteps.enter(0, 6, 0);
		BattleScene.specialMode = true; // as the room map's boss room
		BattleScene battle = FightSteps.play();
		// Each step refills the hero and sets every enemy to 1 health, so the fight ends quickly.
		// The loop stops once noEnemies is set.
		for (int i = 0; i < 3000 && !(Boolean) Emulator.get(BattleScene.class, null, "noEnemies"); i++) {
			FightSteps.hero(battle).health = FightSteps.hero(battle).maxHealth; // the fight is not what this test is about
			for (Sprite s : battle.builder.nodes) {
				if (FightSteps.enemy(s)) {
					s.health = 1;
				}
			}
			FightSteps.fightStep(battle, 0);
		}
		FightSteps.hold(0);
		FightSteps.play();
		assertEquals(7, game.tiers[0]);
		FightSteps.walkTo(battle, 600, 216);
		Emulator.press(-5);
		Emulator.frame();
		assertEquals("the ending", 43, battle.currentState);
		String ending = "";
		// Paints up to 60 times, matching only the first four characters of the second ending
		// text.
		for (int i = 0; i < 60 && !ending.contains(GameTexts.endingTexts[1].substring(0, 4)); i++) {
			ending = Emulator.shows(); // the text is typed out
		}
		assertTrue(ending, ending.contains(GameTexts.endingTexts[1].substring(0, 4)));
		Emulator.press(-6);
		Emulator.frames(2);
		assertEquals("then the base", -14, MainGameScreen.sceneState);
		// Byte 8 of record 2 is role 0's tier, saved as 7 after the last stage.
		assertEquals("saved", 7, Emulator.record("GameName05", 2)[8]);
	}

	private static short[][] grid() throws Exception {
		return (short[][]) Emulator.get(BattleScene.class, null, "tileGrid");
	}

	/** The key of the first move on the shortest way through doors and known rooms from the cursor to target. */
	private static int firstKey(short[][] grid, int[] target) {
		// from marks rooms already queued. It is sized by row 1, because row 0 holds positions,
		// not rooms.
		int[][] from = new int[grid.length][grid[1].length];
		ArrayDeque<int[]> queue = new ArrayDeque<int[]>();
		// Each entry is column, row and the key of the first move from the cursor; 0 marks the
		// start.
		queue.add(new int[] {grid[0][2], grid[0][3], 0});
		from[grid[0][3]][grid[0][2]] = 1;
		while (!queue.isEmpty()) {
			int[] at = queue.poll();
			if (at[0] == target[0] && at[1] == target[1]) {
				return at[2];
			}
			for (int[] d : DOORS) {
				int col = at[0] + d[1], row = at[1] + d[2];
				// A move needs the door bit of the current room and a neighbour marked seen or
				// still to enter (0xc0), so unknown rooms are never crossed.
				if ((grid[at[1]][at[0]] & d[0]) != 0 && from[row][col] == 0 && (grid[row][col] & 0xc0) != 0) {
					from[row][col] = 1;
					// The first move's key travels unchanged along each path. For example, from
					// cursor (1,2) to target (2,3), moving right to (2,2) stores -4, and moving
					// down to (2,3) keeps -4, which is returned.
					queue.add(new int[] {col, row, at[2] == 0 ? d[3] : at[2]});
				}
			}
		}
		// Reached when no chain of doors through known rooms leads to the target.
		throw new AssertionError("no way to the room");
	}
}
