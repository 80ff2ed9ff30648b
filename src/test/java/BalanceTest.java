/*
 * Sets the player's level and bought upgrades, or an enemy's level and stage rank, through
 * MainGameScreen, GameState and BattleScene statics. It then runs the Balance method under test
 * and checks the stats it writes into a Sprite. The @Before hook fixes those statics (no upgrades,
 * zeroed skill bonuses, difficulty and stage 0), and @After restores them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Balance as the battle and the upgrade menu call it: the player's stats from level and upgrades,
 * an enemy's from its level and the stage, and the prices, thresholds and rewards.
 */
public class BalanceTest {
	private Statics saved;

	@Before
	public void knownState() throws Exception {
		saved = new Statics(MainGameScreen.class, GameState.class, BattleScene.class);
		MainGameScreen.random = new Random();
		// One row per role and one column per upgrade, all zero, so nothing is bought.
		GameState.levelStats = new byte[][] {new byte[3], new byte[3], new byte[3]};
		BattleScene.skillBonus = new short[9];
		BattleScene.spawnMode = -1;
		BattleScene.difficulty = 0;
		BattleScene.levelIndex = 0;
	}

	@After
	public void restore() throws Exception {
		saved.restore();
	}

	@Test
	public void playerStatsFollowTheLevelAndTheBoughtUpgrades() {
		MainGameScreen.selectedRole = 1;
		MainGameScreen.lastRole = 1;
		// With role 1 selected, the hero's level is levels[1] = 20.
		MainGameScreen.levels = new byte[] {1, 20, 1};
		MainGameScreen.gaugeValue = 500;
		Sprite hero = new Sprite((short) 1);
		Balance.setupEffect(hero);
		hero.health = 99999;
		Balance.applyLevelStats(hero);
		assertEquals("attack: level * 10 + 75", 275, hero.attackPower);
		assertEquals("health: level * 80 + 300 + 150", 2050, hero.maxHealth);
		assertEquals("health is capped at the new maximum", 2050, hero.health);
		// 275 * 93 / 100 = 255 in integer division.
		assertEquals("skill power of type 1", 275 * 93 / 100, hero.minY);
		assertEquals(20 / 5 + 1, MainGameScreen.critChance);
		assertEquals(200, MainGameScreen.gaugeValue);
		assertEquals(5, BattleScene.skillBonus[1]);

		GameState.levelStats[1][0] = 1;
		Balance.applyLevelStats(hero);
		// 95 * 115 / 100 = 109.25, truncated to 109, replacing the base 75.
		assertEquals("one attack upgrade: + 95 * 115 / 100 instead of 75", 200 + 109, hero.attackPower);
		assertEquals("the bonuses are counted afresh, not added again", 5, BattleScene.skillBonus[1]);
		GameState.levelStats[1][2] = 1;
		Balance.applyLevelStats(hero);
		// 190 * 115 / 100 = 218.5, which truncates to 218.
		assertEquals("one helmet upgrade: health + 190 * 115 / 100 instead of 150", 2050 - 150 + 218, hero.maxHealth);
		Sprite enemy = new Sprite((short) 6);
		Balance.applyLevelStats(enemy);
		assertEquals("only the player's type is set", 0, enemy.attackPower);
	}

	@Test
	public void enemyStatsGrowWithTheirLevelAndTheStageRank() {
		Sprite grunt = new Sprite((short) 6);
		Balance.setupEffect(grunt);
		Balance.initStats(grunt, 10);
		// At level 10: 450 * 250 / 200 = 562, then 562 * 120 / 100 = 674.
		assertEquals((450 * 250 / 200) * 120 / 100, grunt.maxHealth);
		// 75 * 120 / 200 = 45, then 45 * 90 / 100 = 40.
		assertEquals((75 * 120 / 200) * 90 / 100, grunt.attackPower);
		assertEquals(10, grunt.level);
		assertEquals("kill experience", 34, grunt.expReward);
		BattleScene.difficulty = 1;
		Balance.applyStageStats(grunt, 1);
		assertEquals("rank 1 at difficulty 1 doubles health and adds 200", 674 * 2 + 200, grunt.maxHealth);
		assertEquals(grunt.maxHealth, grunt.health);
		assertEquals(40 + 20 + 25, grunt.attackPower);
		assertEquals("rank 1 raises the block chance to 80", 80, grunt.aggression);

		BattleScene.levelIndex = 2;
		Sprite boss = new Sprite((short) 16);
		Balance.setupEffect(boss);
		Balance.initStats(boss, 0);
		assertEquals("level 0 means the stage's: levelIndex * 5", 10, boss.level);
		// Stage 2 gives level 10 and base health 562; type 16 scales it by 27 / 10 to 1517.
		assertEquals(562 * 27 / 10, boss.maxHealth);
		assertEquals(10 * 10 + 20, boss.expReward);
	}

	@Test
	public void pricesThresholdsAndGoldRewards() {
		assertEquals("upgrade price at upgrade level 0", 300, Balance.computeHp(0));
		assertEquals(1125, Balance.computeHp(1));
		assertEquals("experience for the next level at level 1", 52, Balance.expForLevel(1));
		assertEquals(3520, Balance.expForLevel(20));

		BattleScene.difficulty = 0;
		// At difficulty 0 the base is 110 * 175 / 250 = 77, so draws must fall in [77, 154).
		assertGold(4, 110 * 175 / 250);
		BattleScene.difficulty = 3;
		assertGold(4, 110 * 175 / 100);
		BattleScene.spawnMode = 0;
		// In spawn mode 0, level 10 expects the same base, 192, as level 4 at difficulty 3.
		assertGold(10, 110 * 175 / 100);
	}

	/** goldReward(level) lies in [base, 2 * base) and covers both halves of that range. */
	private static void assertGold(int level, int base) {
		// Over 200 draws, each must lie in range, and at least one must land in each half.
		boolean low = false, high = false;
		for (int i = 0; i < 200; i++) {
			int gold = Balance.goldReward(level);
			assertTrue(gold + " for base " + base, gold >= base && gold < 2 * base);
			low |= gold < base * 3 / 2;
			high |= gold >= base * 3 / 2;
		}
		assertTrue(low && high);
	}
}
