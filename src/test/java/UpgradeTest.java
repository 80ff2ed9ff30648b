/*
 * Tests 装备 upgrades through the emulator, from the base and from a fight. It reads the shown
 * texts, MainGameScreen.gold, GameState.levelStats[role][item] and the GameName05 save. equipment
 * walks the base list to the item screen, and the tests then select, confirm and back out with
 * keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Equipment upgrade (装  备): the cost shown, the gold taken, +1, the refusals, the save. */
public class UpgradeTest {
	@After
	public void noBattleLeft() throws Exception {
		PlaySteps.leaveBattle();
	}

	/** From the base's list, 装备. */
	private static String equipment(int role) throws Exception {
		PlaySteps.saveAtBase(role);
		Emulator.frames(20);
		Emulator.press(-1);
		Emulator.press(-1);
		Emulator.press(-2);
		return Emulator.press(-5);
	}

	@Test
	public void anUpgradeShowsItsCostTakesTheGoldAddsOneAndIsSavedInTheBase() throws Exception {
		// From 1500 gold, +1 costs 300 and +2 costs 1125, leaving 75. The base saves that at byte
		// 18, with role 2's weapon level at byte 26.
		PlaySteps.mainMenu();
		MainGameScreen.gold = 1500;
		String shown = equipment(2);
		assertTrue(shown, shown.contains("金刚武器@") && shown.contains("金刚头盔@"));
		shown = Emulator.press(-5);
		assertTrue(shown, shown.contains("强化@") && shown.contains("取消@"));
		shown = Emulator.press(-5);
		assertTrue(shown, shown.contains("强化所需要:@") && shown.contains("金钱：300@") && shown.contains("是否确定？@"));
		assertTrue(Emulator.press(-5).contains("强化成功@"));
		assertEquals(1200, MainGameScreen.gold);
		assertEquals(1, GameState.levelStats[2][0]);
		Emulator.press(-7);
		assertTrue(Emulator.press(-5).contains("金钱：1125@"));
		assertTrue(Emulator.press(-5).contains("金刚武器 +2@"));
		assertEquals(75, MainGameScreen.gold);
		Emulator.press(-7);
		Emulator.press(-7);
		assertTrue(Emulator.press(-7).contains("保存成功@")); // back in the base, which saves
		assertEquals(-14, MainGameScreen.sceneState);
		byte[] saved = Emulator.record("GameName05", 2);
		assertEquals("role 2's weapon", 2, saved[26]);
		assertEquals(75, saved[18]);
	}

	@Test
	public void notEnoughGoldOrTheTopLevelRefusesAndTakesNothing() throws Exception {
		MainGameScreen game = PlaySteps.mainMenu();
		// 299 is one short of the 300 shown. Level 9 is then refused as the top even with a
		// million gold, and since neither refusal changes anything, dirtySave stays false.
		MainGameScreen.gold = 299;
		equipment(0);
		assertTrue(Emulator.press(-2).contains("刑天铠甲@")); // the second item
		Emulator.press(-5);
		assertTrue(Emulator.press(-5).contains("金钱：300@"));
		assertTrue(Emulator.press(-5).contains("金钱不足@"));
		assertEquals(299, MainGameScreen.gold);
		assertEquals(0, GameState.levelStats[0][1]);
		Emulator.press(-5);
		GameState.levelStats[0][1] = 9;
		MainGameScreen.gold = 1000000;
		String shown = Emulator.press(-5);
		assertTrue(shown, shown.contains("强化等级已至最高@"));
		Emulator.press(-5);
		assertEquals(9, GameState.levelStats[0][1]);
		assertEquals(1000000, MainGameScreen.gold);
		assertFalse(game.dirtySave);
		Emulator.press(-7);
		Emulator.press(-7);
		assertEquals("back in the base", -14, MainGameScreen.sceneState);
	}

	@Test
	public void fromTheFightTheRightSoftKeyUpgradesAndTheHeroHasItOnReturn() throws Exception {
		PlaySteps.mainMenu();
		PlaySteps.saveAtBase(1);
		PlaySteps.fight();
		// The weapon's share of attackPower goes from 75 to (20 + 75) * 115 / 100 = 10925 / 100 =
		// 109 in integer division, a rise of 34.
		int attack = GameState.player.attackPower;
		MainGameScreen.gold = 300;
		assertTrue(Emulator.press(-7).contains("飞影武器@"));
		Emulator.press(-5);
		Emulator.press(-5);
		Emulator.press(-5);
		Emulator.press(-7);
		Emulator.press(-7);
		Emulator.press(-7);
		assertEquals(-7, MainGameScreen.sceneState);
		assertEquals("(1 * 20 + 75) * 115 / 100 instead of 75", attack + 109 - 75, GameState.player.attackPower);
	}
}
