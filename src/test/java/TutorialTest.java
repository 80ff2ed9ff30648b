/*
 * Plays the tutorial from the base to its end in one frame loop that reacts to
 * battle.currentState. It dismisses dialogs (45) and hints (47) with -6, plays fights (41)
 * according to MainGameScreen.storyStep, and reads the prologue (63) until its opening shows. Each
 * change of step or state is logged once, so the final list traces the tutorial's order. The
 * asserts after the loop check that of the tutorial's gains only the role unlock and the save
 * remain.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;

/** The tutorial (教学关, stage 7): each step's hint and spawn, to the prologue, which unlocks the role. */
public class TutorialTest {
	@After
	public void noBattleLeft() throws Exception {
		FightSteps.leave();
	}

	@Test
	public void eachStepHintsAndSpawnsUntilThePrologueUnlocksTheRole() throws Exception {
		MainGameScreen game = FightSteps.base(7);
		MainGameScreen.nextScene = -13;
		Emulator.frame();
		Emulator.press(-5);
		Emulator.press(-5); // 新游戏, the only row for a locked role
		assertEquals(7, BattleScene.nextStageId);
		List<String> seen = new ArrayList<String>();
		String prologue = "";
		// Both start at -2 so that the first battle frame's step and state register as a change.
		int step = -2, state = -2;
		// Allows up to 4000 turns of the loop, ending early when the base scene -14 comes back.
		for (int i = 0; i < 4000 && MainGameScreen.sceneState != -14; i++) {
			BattleScene battle = FightSteps.battle();
			// Until the battle scene -7 has built its sprites there is nothing to read, so frames
			// just pass.
			if (MainGameScreen.sceneState != -7 || battle.builder == null) {
				Emulator.frame();
				continue;
			}
			if (MainGameScreen.storyStep != step || battle.currentState != state) {
				step = MainGameScreen.storyStep;
				state = battle.currentState;
				if (state == 45) {
					seen.add("dialog " + battle.dialogIndex);
				} else if (state == 47) {
					seen.add("hint " + battle.tutorialIndex);
				} else if (state == 41 && (step == 6 || step == 8 || step == 12 || step == 20)) {
					seen.add("step " + step + ": " + spawned(battle));
				}
				// With no direction held, -5 must not put the hero into state 4 during step 8.
				if (state == 41 && step == 8) {
					FightSteps.hold(0);
					Emulator.press(-5);
					assertTrue("fire is ignored while the skill is taught", FightSteps.hero(battle).state != 4);
				} else if (state == 41 && step == 22) {
					Sprite hero = FightSteps.hero(battle);
					// Keeping more than half his health after the whole fight shows each hit took
					// little from him.
					assertTrue("every hit costs 1: " + hero.health, hero.health > hero.maxHealth / 2);
					assertEquals("kills give no experience", 0, MainGameScreen.experience[0]);
				}
			}
			if (state == 63) {
				// The prologue is shown in pieces, so its text is collected until the first four
				// characters of endingTexts[0] appear, then -6 closes it.
				prologue += Emulator.shows();
				if (prologue.contains(GameTexts.endingTexts[0].substring(0, 4))) {
					Emulator.press(-6);
				}
			} else if (state == 45 || state == 47) {
				Emulator.press(-6);
			} else if (state != 41) {
				Emulator.frame();
			} else if (step == 3) {
				FightSteps.hold(-4); // to the target strip
				Emulator.frame();
			} else if (step == 8) {
				FightSteps.fightStep(battle, 49); // fire does nothing here: the skill (1) clears the wave
			} else if (step == 10) {
				Emulator.press(55); // the ultimate armour
			} else if (step == 19) {
				assertEquals(10000, MainGameScreen.gold);
				Emulator.press(-7); // the upgrade screen
				Emulator.press(-5);
				for (int level = 0; level < 3; level++) { // the first item to +3
					Emulator.press(-5);
					Emulator.press(-5);
					Emulator.press(-5);
				}
				Emulator.press(-7);
				Emulator.press(-7); // back to the fight
			} else {
				FightSteps.fightStep(battle);
			}
		}
		assertEquals("hints, dialogs and the enemies standing as the steps begin", "[dialog 0, hint 0, hint 1, step 6: 6, hint 2, step 8: 6 6 6, hint 3, hint 4, "
				+ "step 12: 6, dialog 1, hint 5, step 20: 19 6 6 6 6 6 6, dialog 2, dialog 3]", seen.toString());
		assertTrue(prologue, prologue.contains(GameTexts.endingTexts[0].substring(0, 4)));
		assertEquals("at the base", -14, MainGameScreen.sceneState);
		assertEquals(-1, MainGameScreen.storyStep);
		assertArrayEquals("role 0 unlocked", new byte[] {6, 1, 1}, Emulator.record("GameName05", 1));
		assertNotNull("saved", Emulator.record("GameName05", 2));
		assertFalse(game.dirtySave);
		assertEquals("the tutorial's gold is not kept", 0, MainGameScreen.gold);
		assertArrayEquals("nor its upgrade", new byte[3], GameState.levelStats[0]);
		assertEquals(1, MainGameScreen.levels[0]);
	}

	/**
	 * Lists the typeIds of the sprites FightSteps.enemy accepts, in node order and separated by
	 * spaces, so step 20's "19 6 6 6 6 6 6" is one 19 then six 6s.
	 */
	private static String spawned(BattleScene battle) {
		String types = "";
		for (Sprite s : battle.builder.nodes) {
			if (FightSteps.enemy(s)) {
				types += s.typeId + " ";
			}
		}
		return types.trim();
	}
}
