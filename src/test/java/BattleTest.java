/*
 * Plays battles frame by frame through Emulator and the FightSteps helpers, steering the hero with
 * held or pressed keys. Each test reads sprites and the BattleScene and MainGameScreen statics.
 * Every loop has a frame or step cap, so broken behaviour ends in a failed assertion instead of a
 * hang. FightSteps.leave runs after each test, pass or fail.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Test;

/** A battle (state 41): moving, combos, kills with their experience and gold, the skill, the armour, the HUD and death. */
public class BattleTest {
	@After
	public void noBattleLeft() throws Exception {
		FightSteps.leave();
	}

	@Test
	public void theHeroWalksChainsCombosAndKillsForExperienceALevelAndGold() throws Exception {
		FightSteps.base(11);
		BattleScene battle = FightSteps.stage(0, 0, 0);
		Sprite hero = FightSteps.hero(battle);
		int x = hero.posX;
		FightSteps.hold(-4);
		Emulator.frames(5);
		assertEquals("walking", 3, hero.state);
		assertTrue(hero.posX > x);
		// Two frames pass before x is sampled, so the position check covers only frames after the
		// key is released.
		FightSteps.hold(0);
		Emulator.frames(2);
		x = hero.posX;
		Emulator.frames(3);
		assertEquals("standing once the key is let go", 2, hero.state);
		assertEquals(x, hero.posX);

		Sprite sturdy = null;
		for (Sprite s : battle.builder.nodes) {
			sturdy = FightSteps.enemy(s) && (sturdy == null || s.posX < sturdy.posX) ? s : sturdy;
		}
		sturdy.health = sturdy.maxHealth = 5000; // lasts through whole combos
		String combos = "";
		// A combo digit is appended only on the step where the hero enters state 4, so a held
		// attack is counted once.
		for (int i = 0; i < 600 && !combos.contains("1234"); i++) {
			int state = hero.state;
			FightSteps.fightStep(battle);
			combos += state != 4 && hero.state == 4 ? BattleScene.comboCount : "";
		}
		assertTrue("fire pressed on time chains the combo up to maxCombo: " + combos, combos.contains("1234"));
		assertTrue(sturdy.health < 5000);
		// Reaching 12341 shows the count goes back to 1 after the fourth hit rather than staying
		// at 4.
		for (int i = 0; i < 100 && !combos.endsWith("12341"); i++) {
			int state = hero.state;
			FightSteps.fightStep(battle);
			combos += state != 4 && hero.state == 4 ? BattleScene.comboCount : "";
		}
		assertTrue("and starts again after it: " + combos, combos.endsWith("12341"));

		sturdy.health = 1;
		int kills = BattleScene.killCount, level = MainGameScreen.levels[0];
		MainGameScreen.experience[0] = Balance.expForLevel(level) - 1; // one kill short of the next level
		String shown = "";
		Sprite fallen = null;
		for (int i = 0; i < 600 && BattleScene.killCount == kills; i++) {
			// Enemies are listed before each step because the fallen one is found by its health
			// dropping to 0 during that step.
			List<Sprite> standing = new ArrayList<Sprite>();
			for (Sprite s : battle.builder.nodes) {
				if (FightSteps.enemy(s)) {
					standing.add(s);
				}
			}
			shown += FightSteps.fightStep(battle);
			for (Sprite s : standing) {
				fallen = s.health <= 0 ? s : fallen;
			}
		}
		assertEquals(kills + 1, BattleScene.killCount);
		// gap is hero level minus enemy level. Above 18 it earns a tenth plus 1; above 0 it loses
		// 5% per level, plus 1; otherwise it earns the full reward. For example, gap 4 with reward
		// 34 gives 34 * 80 / 100 + 1 = 28.
		int gap = level - fallen.level, gained = gap > 18 ? fallen.expReward / 10 + 1 : gap > 0 ? fallen.expReward * (100 - gap * 5) / 100 + 1 : fallen.expReward;
		// Experience starts at the threshold minus 1; adding 2 * gained and carrying past the
		// threshold leaves 2 * gained - 1.
		assertEquals("twice the enemy's experience (less for a weaker one), past the level carried over", 2 * gained - 1, MainGameScreen.experience[0]);
		assertEquals("level up", level + 1, MainGameScreen.levels[0]);
		assertEquals(level + 1, hero.level);
		assertTrue(shown, shown.contains("等级提升@"));
		// (level + 1) * 80 + 300 + 150, the same health formula BalanceTest checks with no helmet
		// bought.
		assertEquals("health refilled to the new maximum", (level + 1) * 80 + 450, hero.health);
		assertEquals(MainGameScreen.gaugeMax, MainGameScreen.gaugeValue);

		Sprite coin = null;
		for (int i = 0; i < 30 && coin == null; i++) {
			FightSteps.hold(0);
			Emulator.frame();
			for (Sprite s : battle.builder.nodes) {
				coin = s != null && s.typeId == 49 && s.state != 0 ? s : coin;
			}
		}
		assertNotNull("the fallen enemy drops gold", coin);
		shown = "";
		for (int i = 0; i < 100 && MainGameScreen.gold == 0; i++) {
			// Steers up or down until within 4 px vertically, then left or right onto the coin.
			FightSteps.hold(Math.abs(coin.posY - hero.posY) > 4 ? (coin.posY < hero.posY ? -1 : -2) : coin.posX < hero.posX ? -3 : -4);
			shown += Emulator.shows();
		}
		assertTrue(MainGameScreen.gold > 0);
		assertTrue(shown, shown.contains("金钱x" + MainGameScreen.gold + "@"));
	}

	@Test
	public void theSkillCostsGaugeAndTheArmourACharge() throws Exception {
		FightSteps.base(12);
		BattleScene battle = FightSteps.stage(0, 0, 0);
		Sprite hero = FightSteps.hero(battle);
		assertEquals(200, MainGameScreen.gaugeValue);
		// The bars are read on rows 229 (gauge) and 216 (health) by exact colour.
		assertEquals("full gauge bar", 132, bar(Emulator.frame(), 229, 0x75b6ff));
		assertEquals("full health bar", 132, bar(Emulator.frame(), 216, 0xff5b29));

		Emulator.press(49);
		assertEquals("the skill", 7, hero.state);
		assertEquals(140, MainGameScreen.gaugeValue);
		// 140 * 131 / 200 = 91, plus 1, gives 92 pixels.
		assertEquals(140 * 131 / 200 + 1, bar(Emulator.frame(), 229, 0x75b6ff));
		for (int i = 0; i < 60 && hero.state != 2; i++) {
			Emulator.frame();
		}
		// 59 is one below the 60 the skill just cost, so the press is refused and the gauge stays
		// unchanged.
		MainGameScreen.gaugeValue = 59;
		assertTrue(Emulator.press(49).contains("能量不足@"));
		assertEquals(2, hero.state);
		assertEquals(59, MainGameScreen.gaugeValue);

		// Setting bombCount to the negated bonus counts as every charge used.
		BattleScene.bombCount = -BattleScene.skillBonus[8]; // every charge used
		assertTrue(Emulator.press(55).contains("次数用完@"));
		assertEquals(2, hero.state);
		BattleScene.bombCount = 1;
		Emulator.press(55);
		assertEquals("the armour is summoned", 9, hero.state);
		assertEquals(0, BattleScene.bombCount);
		// The change of typeId comes some frames after the summon state; 20 frames cap the wait.
		for (int i = 0; i < 20 && hero.typeId == 0; i++) {
			Emulator.frame();
		}
		assertEquals("transformed", 3, hero.typeId);
		assertEquals(3, MainGameScreen.lastRole);
		assertTrue(BattleScene.rageTicks > 300);
		for (int i = 0; i < 30 && hero.state != 2; i++) {
			Emulator.frame();
		}
		// With the armour on, the press leaves bombCount at 0 instead of taking another charge.
		Emulator.press(55);
		assertEquals("no second armour while it lasts", 0, BattleScene.bombCount);
		for (int i = 0; i < 700 && hero.typeId == 3; i++) {
			Emulator.frame();
		}
		assertEquals("back to the role's own form", 0, hero.typeId);
		assertEquals(0, MainGameScreen.lastRole);
		assertEquals(0, BattleScene.rageTicks);
	}

	@Test
	public void wavesIntoAFullPoolSpawnNothingAndANumberWithoutItsDigitsIsText() throws Exception {
		FightSteps.base(11);
		BattleScene battle = FightSteps.stage(0, 0, 0);
		CodeBuilder world = battle.builder;
		// Slots from nodeCount up to end are set to state 1, so both wave methods find no free
		// slot; their old states are restored in finally.
		byte[] states = new byte[world.nodes.length];
		byte mode = BattleScene.spawnMode, variety = BattleScene.spawnVariety;
		byte[] types = BattleScene.spawnTypes;
		int end = world.nodeCount + SpriteTables.spriteCount - 1; // spawnSprite's last slot
		for (int i = world.nodeCount; i < end; i++) {
			states[i] = world.nodes[i].state;
			world.nodes[i].state = 1;
		}
		try {
			BattleScene.spawnVariety = 1;
			BattleScene.spawnTypes = new byte[] {6};
			for (int spawnMode : new int[] {0, 8}) { // endless, then a single-type row
				BattleScene.spawnMode = (byte) spawnMode;
				// Neither method is public, so each is looked up by name and called through
				// reflection; the check is that neither throws.
				Method wave = BattleScene.class.getDeclaredMethod(spawnMode == 0 ? "spawnEndlessWave" : "spawnEnemiesRow");
				wave.setAccessible(true);
				wave.invoke(battle);
			}
		} finally {
			BattleScene.spawnMode = mode;
			BattleScene.spawnVariety = variety;
			BattleScene.spawnTypes = types;
			for (int i = world.nodeCount; i < end; i++) {
				world.nodes[i].state = states[i];
			}
		}

		Image digits = ImageCache.images[BattleScene.damageDigitsId];
		// Without the digit image, the label draws the number as a red "12" string.
		ImageCache.images[BattleScene.damageDigitsId] = null;
		try {
			FloatingLabel label = world.caches[0];
			label.showNumber(world.startIndex, 12, 0);
			assertTrue(Emulator.drawn(g -> label.render(g, world.camera.scrollX, world.camera.scrollY)).contains("12@ff0000"));
		} finally {
			ImageCache.images[BattleScene.damageDigitsId] = digits;
		}
	}

	@Test
	public void theHerosDeathEndsInGameOverAndTheBase() throws Exception {
		MainGameScreen game = FightSteps.base(13);
		BattleScene battle = FightSteps.stage(0, 0, 0);
		FightSteps.hero(battle).health = 1; // the next blow kills
		boolean over = false;
		for (int i = 0; i < 2000 && MainGameScreen.sceneState == -7; i++) {
			Emulator.frame();
			// State 42 may last only some frames, so it is recorded whenever seen rather than
			// checked at the end.
			over |= battle.currentState == 42;
		}
		assertTrue("game over first", over);
		assertEquals("then the base", -14, MainGameScreen.sceneState);
		assertFalse(MainGameScreen.inGame);
		assertFalse(game.dirtySave);
		assertNotNull("saved on the way", Emulator.record("GameName05", 2));
	}

	/** How many pixels of the given colour a HUD bar's top row has. */
	private static int bar(Image frame, int y, int colour) {
		// Masking drops alpha; this counts matching pixels anywhere in the row, not one run.
		int[] row = new int[320];
		frame.getRGB(row, 0, 320, 0, y, 320, 1);
		int count = 0;
		for (int pixel : row) {
			count += (pixel & 0xffffff) == colour ? 1 : 0;
		}
		return count;
	}
}
