/*
 * Opens the pause menu in a running battle with the left soft key (-6) and moves through it with
 * up (-1), down (-2), fire (-5) and back (-7). Resume, settings and help must return to the same
 * BattleScene and hero. Leaving for the base or the main menu asks first and writes gold into
 * record 2 of GameName05, while the tutorial offers no base entry and writes nothing.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The pause menu (系  统) in battle: resume, settings, help, back to the base, back to the main menu. */
public class PauseMenuTest {
	@After
	public void noBattleLeft() throws Exception {
		// Ends any fight a failed assertion left running, so the next test starts outside a
		// battle.
		PlaySteps.leaveBattle();
	}

	@Test
	public void resumeSettingsAndHelpComeBackToTheSameFight() throws Exception {
		PlaySteps.mainMenu();
		PlaySteps.saveAtBase(0);
		BattleScene battle = PlaySteps.fight();
		Sprite hero = GameState.player;
		String menu = Emulator.press(-6);
		for (String entry : new String[] {"系  统@", "继续游戏@", "游戏设置@", "游戏帮助@", "返回基地@", "回主菜单@"}) {
			assertTrue(entry, menu.contains(entry));
		}
		// Fire on the first entry, continue, resumes play.
		Emulator.press(-5);
		assertEquals(-7, MainGameScreen.sceneState);
		// Reopen the menu and step down once to settings.
		Emulator.press(-6);
		Emulator.press(-2);
		assertTrue(Emulator.press(-5).contains("音量@"));
		assertTrue(Emulator.press(-6).contains("继续游戏@"));
		// Two downs reach help, so the cursor is back at the top after settings.
		Emulator.press(-2);
		Emulator.press(-2);
		assertTrue(Emulator.press(-5).contains("1键：普通技能@"));
		assertTrue(Emulator.press(-7).contains("继续游戏@"));
		Emulator.press(-7); // back also resumes
		assertEquals(-7, MainGameScreen.sceneState);
		// Same battle object, same hero sprite, and play state 41.
		assertSame(battle, Emulator.get(MainGameScreen.class, null, "battle"));
		assertSame(hero, GameState.player);
		assertEquals(41, battle.currentState);
	}

	@Test
	public void backToTheBaseAndToTheMainMenuAskFirstAndSave() throws Exception {
		PlaySteps.mainMenu();
		PlaySteps.saveAtBase(1);
		PlaySteps.fight();
		MainGameScreen.gold = 4321; // as if earned in this fight
		Emulator.press(-6);
		// Up from the top wraps to the last entry, and a second up lands on 返回基地.
		Emulator.press(-1);
		Emulator.press(-1); // 返回基地
		assertTrue(Emulator.press(-5).contains("是否返回基地？@"));
		// Back at the question returns to the pause menu, the cursor again at the top.
		assertTrue("no: the pause menu again", Emulator.press(-7).contains("继续游戏@"));
		Emulator.press(-1);
		Emulator.press(-1);
		Emulator.press(-5);
		// The left soft key answers yes; the base is scene -14.
		assertTrue(Emulator.press(-6).contains("保存成功@"));
		assertEquals(-14, MainGameScreen.sceneState);
		assertFalse(MainGameScreen.inGame);
		// Bytes 15 to 18 of record 2 hold the gold as an int.
		assertEquals(4321, ScreenUtils.bytesToInt(java.util.Arrays.copyOfRange(Emulator.record("GameName05", 2), 15, 19)));

		PlaySteps.fight();
		MainGameScreen.gold = 8765;
		Emulator.press(-6);
		Emulator.press(-1); // 回主菜单, the last
		assertTrue(Emulator.press(-5).contains("是否返回主菜单？@"));
		// Yes returns to the main menu, having saved.
		assertTrue(Emulator.press(-6).contains("开始游戏@"));
		assertEquals(-6, MainGameScreen.sceneState);
		assertFalse(MainGameScreen.inGame);
		assertEquals(8765, ScreenUtils.bytesToInt(java.util.Arrays.copyOfRange(Emulator.record("GameName05", 2), 15, 19)));
		assertEquals("role 1 unlocked", 2, Emulator.record("GameName05", 1)[2]);
	}

	@Test
	public void theTutorialHasNoWayBackToTheBaseAndLeavesWithoutSaving() throws Exception {
		PlaySteps.mainMenu();
		Emulator.press(-5);
		Emulator.press(-5);
		Emulator.press(-5); // 开始游戏, 新游戏: the tutorial
		// Keeps pressing until the story reaches step 3.
		for (int i = 0; i < 100 && MainGameScreen.storyStep < 3; i++) {
			Emulator.press(-6); // through the opening dialog and the first hint
		}
		PlaySteps.play();
		String menu = Emulator.press(-6);
		assertTrue(menu, menu.contains("回主菜单@") && !menu.contains("返回基地@"));
		// With no base entry, a single up wraps to 回主菜单.
		Emulator.press(-1);
		Emulator.press(-5);
		assertTrue(Emulator.press(-6).contains("开始游戏@"));
		assertFalse(MainGameScreen.inGame);
		// No record 2 is written, and record 1 keeps the bytes MenuSteps.mainMenu stored.
		assertNull(Emulator.record("GameName05", 2));
		assertArrayEquals(new byte[] {6, 1, 0}, Emulator.record("GameName05", 1));
	}
}
