import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Role select (选择人物): three roles, a new game for a locked one, continue or restart for an unlocked one. */
public class RoleSelectTest {
	@After
	public void noBattleLeft() throws Exception {
		PlaySteps.leaveBattle();
	}

	@Test
	public void aLockedRoleOffersOnlyANewGameWhichStartsTheTutorial() throws Exception {
		PlaySteps.mainMenu();
		assertTrue(Emulator.press(-5).contains("刑天侠 LV1@")); // 开始游戏
		assertEquals(-13, MainGameScreen.sceneState);
		assertTrue(Emulator.press(-3).contains("刑天侠 LV1@")); // role 0 is the first
		assertTrue(Emulator.press(-4).contains("飞影侠 LV1@"));
		assertTrue(Emulator.press(-4).contains("金刚侠 LV1@"));
		assertTrue(Emulator.press(-4).contains("金刚侠 LV1@")); // and 2 the last
		Emulator.press(-3);
		String dialog = Emulator.press(-5);
		assertTrue(dialog, dialog.contains("新游戏@") && !dialog.contains("继续游戏@"));
		Emulator.press(-2); // one row: nothing to move to
		Emulator.press(-3); // no change of role while the dialog is open
		Emulator.press(-5);
		assertEquals(-7, MainGameScreen.nextScene);
		assertEquals(1, MainGameScreen.lastRole);
		assertEquals("the tutorial", 7, BattleScene.nextStageId);
		assertEquals(0, MainGameScreen.storyStep);
		PlaySteps.play();
		assertEquals(1, GameState.player.typeId);
	}

	@Test
	public void anUnlockedRoleContinuesToTheBaseOrIsClearedAfterTheRestartConfirmation() throws Exception {
		MainGameScreen game = PlaySteps.mainMenu();
		game.tiers[0] = 3;
		MainGameScreen.levels[0] = 12;
		MainGameScreen.experience[0] = 4000;
		MainGameScreen.gold = 5000;
		GameState.levelStats[0][1] = 2;
		game.stageRatings[0][2] = 3;
		PlaySteps.saveAtBase(0);
		MainGameScreen.nextScene = -13; // back to role select, which reads record 2 again
		Emulator.frame();
		String dialog = Emulator.press(-5);
		assertTrue(dialog, dialog.contains("继续游戏@") && dialog.contains("新游戏@"));
		Emulator.press(-5);
		assertEquals("继续游戏: the base", -14, MainGameScreen.sceneState);

		Emulator.frames(20); // the base's list slides in
		Emulator.press(-7);
		assertEquals(-13, MainGameScreen.sceneState);
		Emulator.press(-5);
		Emulator.press(-2);
		assertTrue(Emulator.text(Emulator.press(-5)).contains("重新开始游戏，此人物的相关记录将被清空，是否要继续？"));
		Emulator.press(-7); // no
		assertEquals(-13, MainGameScreen.sceneState);
		assertEquals("kept", 3, game.tiers[0]);
		Emulator.press(-5);
		Emulator.press(-1);
		Emulator.press(-5);
		Emulator.press(-6); // yes
		assertEquals(-7, MainGameScreen.sceneState);
		assertEquals(7, BattleScene.nextStageId);
		assertEquals(0, game.tiers[0]);
		assertEquals(1, MainGameScreen.levels[0]);
		assertEquals(0, MainGameScreen.experience[0]);
		assertEquals(0, MainGameScreen.gold);
		assertArrayEquals(new byte[3], GameState.levelStats[0]);
		assertArrayEquals(new byte[7], game.stageRatings[0]);
		assertEquals("record 2 is rewritten only when the tutorial ends", 3, Emulator.record("GameName05", 2)[8]);
	}
}
