import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.After;
import org.junit.Test;

/** Save and continue: record 2 of GameName05 carries a role's progress over a new start of the game. */
public class SaveContinueTest {
	@After
	public void noBattleLeft() throws Exception {
		PlaySteps.leaveBattle();
	}

	/** Role 1's progress, with different values for each field. */
	private static void progress(MainGameScreen game) {
		game.tiers[1] = 4;
		MainGameScreen.levels[1] = 17;
		MainGameScreen.experience[1] = 54321;
		MainGameScreen.gold = 98765;
		GameState.levelStats[1] = new byte[] {2, 5, 7};
		game.stageRatings[1] = new byte[] {3, 2, 1, 1, 0, 0, 0};
	}

	@Test
	public void leavingAndStartingTheGameAgainRestoresTheRole() throws Exception {
		MainGameScreen game = PlaySteps.mainMenu();
		progress(game);
		PlaySteps.saveAtBase(1);
		Emulator.frames(20);
		Emulator.press(-7);
		Emulator.press(-7); // role select, main menu
		Emulator.press(-3); // 退出游戏, the last entry
		Emulator.press(-5);
		Emulator.press(-6); // yes: the MIDlet ends

		PlaySteps.firstStart(game); // a phone starts a new VM: nothing of the last run is left in memory
		Emulator.start();
		MainGameScreen again = Emulator.screen();
		assertNotSame(game, again);
		PlaySteps.startUp();
		Emulator.press(-5); // 开始游戏
		assertTrue(Emulator.press(-4).contains("飞影侠 LV17@"));
		assertTrue(Emulator.press(-5).contains("继续游戏@"));
		Emulator.press(-5);
		assertEquals(-14, MainGameScreen.sceneState);
		assertEquals(4, again.tiers[1]);
		assertEquals(17, MainGameScreen.levels[1]);
		assertEquals(54321, MainGameScreen.experience[1]);
		assertEquals(98765, MainGameScreen.gold);
		assertArrayEquals(new byte[] {2, 5, 7}, GameState.levelStats[1]);
		assertArrayEquals(new byte[] {3, 2, 1, 1, 0, 0, 0}, again.stageRatings[1]);
	}

	@Test
	public void record2HoldsEachFieldAtItsOffsetAndReadsBackTheSame() throws Exception {
		MainGameScreen game = PlaySteps.mainMenu();
		progress(game);
		MainGameScreen.statA = 0x01020304;
		MainGameScreen.statB = 0x05060708;
		MainGameScreen.statC = 9;
		game.tiers[0] = 1;
		game.tiers[2] = 6;
		MainGameScreen.levels[2] = 99;
		MainGameScreen.experience[0] = -2;
		GameState.levelStats[2][2] = 9;
		game.stageRatings[2][6] = 3;
		Method build = MainGameScreen.class.getDeclaredMethod("buildSaveBytes");
		build.setAccessible(true);
		byte[] record = (byte[]) build.invoke(game);
		assertEquals(1300, record.length);
		byte[] head = new byte[62];
		System.arraycopy(record, 0, head, 0, 62);
		assertArrayEquals(new byte[] {
				1, 2, 3, 4, 5, 6, 7, 8, // statA, statB
				1, 1, -1, -1, -1, -2, 9, 0, 1, -127, -51, 0, // role 0: tier, level, experience; statC; gold 98765; unused
				0, 0, 0, 2, 5, 7, 0, 0, 9, // upgrades, three per role
				4, 17, 0, 0, -44, 49, // role 1: tier, level, experience 54321
				6, 99, 0, 0, 0, 0, // role 2
				0, 0, 0, 0, 0, 0, 0, 3, 2, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3}, // ratings, seven per role
				head);
		assertArrayEquals(new byte[1300 - 62], java.util.Arrays.copyOfRange(record, 62, 1300));

		PlaySteps.firstStart(game);
		Method load = MainGameScreen.class.getDeclaredMethod("loadSaveBytes", byte[].class);
		load.setAccessible(true);
		load.invoke(game, (Object) record);
		assertArrayEquals(record, (byte[]) build.invoke(game));
		assertEquals(-2, MainGameScreen.experience[0]);
		assertEquals(54321, MainGameScreen.experience[1]);
		assertEquals(98765, MainGameScreen.gold);
	}
}
