import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The base (基地): the save on entry, 出战 with its story text (装备 is in UpgradeTest, 训练房 in TrainingRoomTest). */
public class BaseMenuTest {
	@Test
	public void enteringSavesWhenThereIsSomethingToSaveAndShowsIt() throws Exception {
		MainGameScreen game = PlaySteps.mainMenu();
		MainGameScreen.gold = 0x01020304;
		game.tiers[2] = 5;
		PlaySteps.saveAtBase(2); // as a battle's end leaves it: dirtySave set, then the base
		assertTrue(Emulator.shows().contains("保存成功@"));
		byte[] saved = Emulator.record("GameName05", 2);
		assertEquals(1300, saved.length);
		assertEquals(5, saved[35]);
		assertArrayEquals(new byte[] {1, 2, 3, 4}, new byte[] {saved[15], saved[16], saved[17], saved[18]});
		assertEquals("role 2 unlocked", 4, Emulator.record("GameName05", 1)[2]);

		Emulator.frames(60); // the message has gone
		Emulator.press(-1);
		Emulator.press(-1);
		Emulator.press(-2);
		Emulator.press(-5); // 装备
		MainGameScreen.gold = 7;
		assertFalse("back without an upgrade: nothing to save", Emulator.press(-7).contains("保存成功@"));
		assertEquals(-14, MainGameScreen.sceneState);
		assertArrayEquals(saved, Emulator.record("GameName05", 2));
	}

	@Test
	public void sortieShowsTheStoryOfTheRolesTierThenTheStageSelect() throws Exception {
		MainGameScreen game = PlaySteps.mainMenu();
		game.tiers[0] = 2;
		MainGameScreen.needReload = true; // a stage newly unlocked: the victory text comes first
		PlaySteps.saveAtBase(0);
		Emulator.frames(6);
		String shown = Emulator.shows();
		assertTrue(shown, shown.contains(GameTexts.victoryTexts[2].substring(0, 6)));
		Emulator.press(-5);
		Emulator.frames(20);
		Emulator.press(-1);
		Emulator.press(-1); // 出  战, wherever the cursor was left
		Emulator.press(-5);
		Emulator.frames(20);
		shown = Emulator.shows();
		assertTrue(shown, shown.contains(GameTexts.stageStoryTexts[2].substring(0, 6)));
		Emulator.press(-7); // back to the list
		Emulator.frames(20);
		Emulator.press(-5);
		Emulator.frames(20);
		shown = Emulator.press(-5);
		assertTrue(shown, shown.contains("地下岩洞@"));
		assertEquals(-15, MainGameScreen.sceneState);
	}
}
