/*
 * Drives 训练房 through the emulator. trainingRoom picks it from the base list and plays until the
 * battle runs, clearField fells every enemy of a round by moving an overpowered hero beside each
 * one, and enemies counts the pool. The tests check the wave size of round / 2 + 3 capped at 10
 * and the enemy level cap. They also follow the path from the hero's death through the results,
 * the name form and the score board back to a saved base. The tests share static game state, so
 * the After step leaves the battle.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import org.junit.After;
import org.junit.Test;

/** 训练房: the endless battle in 100.sce, its rounds, the results after the hero's death and the score they submit. */
public class TrainingRoomTest {
	/**
	 * spawnMode goes back to -1, the value a stage select leaves, for the tests after this one.
	 */
	@After
	public void noBattleLeft() throws Exception {
		PlaySteps.leaveBattle();
		BattleScene.spawnMode = -1;
	}

	/** The base menu, role 0 saved, then 训练房 with keys; frames until play. */
	private static BattleScene trainingRoom() throws Exception {
		// Up twice, down twice and select move the slid-in list to 训练房. nextStageId 100 matches
		// the scene file 100.sce.
		PlaySteps.mainMenu();
		PlaySteps.saveAtBase(0);
		Emulator.frames(20); // the list slides in
		Emulator.press(-1);
		Emulator.press(-1);
		Emulator.press(-2);
		Emulator.press(-2);
		Emulator.press(-5); // 训练房
		BattleScene battle = PlaySteps.play();
		assertEquals(100, BattleScene.nextStageId);
		return battle;
	}

	/** The enemies alive in the sprite pool, or only those at full health. */
	private static int enemies(BattleScene battle, boolean fullHealth) {
		// Enemies are the living sprites with typeId 6 to 25 in the pool's sprite range, which
		// starts at builder.nodeCount.
		int count = 0;
		for (int i = battle.builder.nodeCount; i < battle.builder.nodeCount + SpriteTables.spriteCount; i++) {
			Sprite s = battle.builder.nodes[i];
			if (s.state > 0 && s.typeId >= 6 && s.typeId <= 25 && s.health > 0 && (!fullHealth || s.health == s.maxHealth)) {
				count++;
			}
		}
		return count;
	}

	/** The hero (strong enough to fell an enemy with a blow) is put beside each enemy in turn and attacks with 5 until the round goes up. */
	private static void clearField(BattleScene battle) {
		Sprite hero = battle.builder.nodes[battle.builder.startIndex];
		hero.attackPower = 30000;
		int round = BattleScene.levelIndex;
		// Runs at most 600 frames and stops once levelIndex moves on. Each frame puts the hero 20
		// left of the first living enemy while he is in state 2, refills his health so no hit ends
		// the run, and presses -5.
		for (int i = 0; i < 600 && BattleScene.levelIndex == round; i++) {
			for (int n = battle.builder.nodeCount; n < battle.builder.nodeCount + SpriteTables.spriteCount && hero.state == 2; n++) {
				Sprite s = battle.builder.nodes[n];
				if (s.state > 0 && s.typeId >= 6 && s.typeId <= 25 && s.health > 0) {
					hero.posX = s.posX - 20;
					hero.posY = s.posY;
					hero.phase = 1;
					break;
				}
			}
			hero.health = hero.maxHealth;
			Emulator.key(-5);
			Emulator.frame();
		}
		assertEquals("round cleared", round + 1, BattleScene.levelIndex);
	}

	@Test
	public void eachClearedFieldRaisesTheRoundAndDeathShowsTheResultsWhichSubmitTheScore() throws Exception {
		ScoreRankScreen ranking = ScoreScreens.relaunch("!Game"); // an empty board: any score makes it
		BattleScene battle = trainingRoom();
		MainGameScreen game = Emulator.screen();
		assertEquals(1, BattleScene.levelIndex);
		// Round 1 gives 1 / 2 + 3 = 3 in integer division, all at full health since none has been
		// hit yet.
		assertEquals("round 1: 1 / 2 + 3 enemies", 3, enemies(battle, true));
		clearField(battle);
		assertEquals(3, BattleScene.killCount);
		assertEquals("round 2: the next wave, 2 / 2 + 3 enemies", 4, enemies(battle, true));

		Sprite hero = battle.builder.nodes[battle.builder.startIndex];
		hero.health = 1; // the next blow kills
		boolean over = false;
		// Runs up to 2000 frames until the results state 50, recording whether game over, state
		// 42, showed on the way.
		for (int i = 0; i < 2000 && battle.currentState != 50; i++) {
			Emulator.frame();
			over |= battle.currentState == 42;
		}
		assertTrue("game over first", over);
		assertEquals(50, battle.currentState);
		assertTrue(game.dirtySave);
		assertEquals("kills added once", 3, MainGameScreen.statA);
		assertEquals("best round", 2, MainGameScreen.statC);
		String shown = Emulator.shows();
		assertTrue(shown, shown.contains("回合数@ffffff|2@ffffff|杀敌数@ffffff|3@ffffff|积分：@ffffff|215@ffffff")); // 2 * 100 + 3 * 5

		Emulator.key(-6); // OK: leaves the results
		Emulator.frame();
		assertEquals(-14, MainGameScreen.nextScene);
		assertFalse(MainGameScreen.inGame);
		// Leaving the results goes to scene -14 and the name form. Its text field names the entry,
		// and 确定 submits it to table 0 of !Game, the table named 积分榜.
		ScoreScreens.until("the name form", () -> ScoreScreens.display().getCurrent() instanceof Form);
		Form form = (Form) ScoreScreens.display().getCurrent();
		((TextField) form.get(0)).setString("训练");
		Emulator.command(form, "确定");
		ScoreScreens.current(ranking);
		String board = new String(Emulator.record("!Game", 2), "UTF-8");
		assertTrue(board, board.startsWith("积分榜|训练|115|")); // 2 * 50 + 3 * 5
		ScoreScreens.backToGame(ranking, game);

		// Allows up to ten frames for the base scene -14. Entering it writes GameName05, which
		// clears dirtySave.
		for (int i = 0; i < 10 && MainGameScreen.sceneState != -14; i++) {
			Emulator.frame();
		}
		assertEquals("back at the base", -14, MainGameScreen.sceneState);
		assertFalse("saved on entering the base", game.dirtySave);
		byte[] saved = Emulator.record("GameName05", 2);
		// statA sits big-endian in the first four bytes, the way ScreenUtils.intToBytes writes
		// ints, and statC is byte 14.
		assertArrayEquals("statA", new byte[] {0, 0, 0, 3}, new byte[] {saved[0], saved[1], saved[2], saved[3]});
		assertEquals("statC", 2, saved[14]);
	}

	@Test
	public void lateRoundsSendTenEnemiesAtMostAtTheHighestLevel() throws Exception {
		BattleScene battle = trainingRoom();
		// Setting levelIndex to 30 makes the next round 31, whose wave would be 31 / 2 + 3 = 18
		// without the cap.
		BattleScene.levelIndex = 30;
		clearField(battle);
		assertEquals("31 / 2 + 3 is capped at 10", 10, enemies(battle, true));
		for (int i = battle.builder.nodeCount; i < battle.builder.nodeCount + SpriteTables.spriteCount; i++) {
			Sprite s = battle.builder.nodes[i];
			if (s.state > 0 && s.typeId >= 6 && s.typeId <= 25 && s.health > 0) {
				assertEquals("power 31 * 5, capped at level 99", 99, s.level);
			}
		}
	}
}
