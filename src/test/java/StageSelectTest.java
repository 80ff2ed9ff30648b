import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Stage select: only unlocked stages, the difficulty popup, the battle in <stage>.sce. */
public class StageSelectTest {
	@After
	public void noBattleLeft() throws Exception {
		PlaySteps.leaveBattle();
	}

	@Test
	public void onlyUnlockedStagesCanBeChosenAndTheBattleStartsInTheChosenStagesScene() throws Exception {
		MainGameScreen game = PlaySteps.mainMenu();
		game.tiers[0] = 2;
		PlaySteps.saveAtBase(0);
		Emulator.frames(20);
		Emulator.press(-1);
		Emulator.press(-1);
		Emulator.press(-5); // 出战
		Emulator.frames(20);
		assertTrue("the cursor starts on the newest stage", Emulator.press(-5).contains("地下岩洞@"));
		assertTrue(Emulator.press(-2).contains("火车站@"));
		assertTrue("stage 3 is locked", Emulator.press(-4).contains("火车站@"));
		assertTrue(Emulator.press(-1).contains("地下岩洞@"));
		String popup = Emulator.press(-5);
		assertTrue(popup, popup.contains("普通难度@") && popup.contains("困难难度@") && popup.contains("噩梦难度@"));
		Emulator.press(-2);
		assertTrue("up and down move in the popup only", Emulator.press(-7).contains("地下岩洞@"));
		assertFalse("back closes it", Emulator.shows().contains("普通难度@"));
		Emulator.press(-5);
		Emulator.press(-2);
		Emulator.press(-5); // 困难难度
		assertEquals(1, BattleScene.difficulty);
		assertEquals(-1, BattleScene.spawnMode);
		PlaySteps.play();
		assertEquals("2.sce", (short) 2, Emulator.get(BattleScene.class, null, "lastSceneId"));
		assertEquals(2, BattleScene.levelIndex);
	}

	/** The stage name shown after pressing the key on stage `from`, with stages up to `tier` unlocked. */
	private static String move(MainGameScreen game, int tier, int from, int key) throws Exception {
		game.tiers[0] = (byte) tier;
		MainGameScreen.sceneState = 0;
		MainGameScreen.nextScene = -15;
		Emulator.frame();
		Emulator.set(MainGameScreen.class, game, "selectedSlot", (byte) from);
		String shown = Emulator.press(key);
		for (String name : GameTexts.stageNames) {
			if (shown.contains(name + "@")) {
				return name;
			}
		}
		return shown;
	}

	@Test
	public void eachDirectionTakesTheFirstUnlockedStageOfItsMoveTableDigits() throws Exception {
		MainGameScreen game = PlaySteps.mainMenu();
		MainGameScreen.selectedRole = 0;
		// moveTable[2] right is 43: 4 if unlocked, else 3, else stay
		assertEquals("发电厂", move(game, 4, 2, -4));
		assertEquals("实验基地", move(game, 3, 2, -4));
		assertEquals("地下岩洞", move(game, 2, 2, -4));
		// moveTable[0] right is 6, and moveTable[6] left is the single digit 0
		assertEquals("河边街道", move(game, 5, 0, -4));
		assertEquals("空间平台", move(game, 6, 0, -4));
		assertEquals("河边街道", move(game, 7, 6, -3));
		// -1 is no neighbour; up and down follow columns 0 and 2
		assertEquals("火车站", move(game, 6, 1, -3));
		assertEquals("办公大楼", move(game, 6, 6, -1));
		assertEquals("空间平台", move(game, 6, 5, -2));
	}
}
