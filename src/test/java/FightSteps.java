import java.lang.reflect.Method;
import java.util.Random;

/**
 * Shared steps of the tutorial, battle and room-map tests: a known start, a stage entered the way the
 * stage select enters it, and a plain player that walks up to the nearest enemy and strikes.
 */
final class FightSteps {
	private static int held;

	private FightSteps() {}

	/**
	 * The base menu with a first start's progress in memory, GameName05 holding only record 1 (no role
	 * unlocked) and the game's Random seeded. A game not yet past its start-up is taken through it with keys.
	 */
	static MainGameScreen base(long seed) throws Exception {
		hold(0);
		MainGameScreen game = PlaySteps.mainMenu();
		BattleScene.difficulty = 0;
		MainGameScreen.random = new Random(seed);
		MainGameScreen.sceneState = 0; // matches no scene, so the next frame sets up the base afresh
		MainGameScreen.nextScene = -14;
		Emulator.frame();
		return game;
	}

	/** Lets go of any key and ends a battle left running (without its save), showing the main menu. */
	static void leave() throws Exception {
		hold(0);
		BattleScene battle = battle();
		if (MainGameScreen.inGame && battle != null && battle.builder != null) {
			battle.release();
		}
		MainGameScreen.inGame = false;
		MainGameScreen.storyStep = -1;
		MainGameScreen.sceneState = 0;
		MainGameScreen.nextScene = -6;
		Emulator.frame();
	}

	/** From the base, the stage the stage select would start for this role, slot and difficulty; frames until play. */
	static BattleScene stage(int role, int slot, int difficulty) throws Exception {
		enter(role, slot, difficulty);
		return play();
	}

	/** What the stage select does on its second confirm: the battle starts at the next frame. */
	static void enter(int role, int slot, int difficulty) throws Exception {
		MainGameScreen.selectedRole = (byte) role;
		BattleScene.difficulty = (byte) difficulty;
		Emulator.set(MainGameScreen.class, Emulator.screen(), "selectedSlot", (byte) slot);
		Method enter = MainGameScreen.class.getDeclaredMethod("enterBattle", int.class);
		enter.setAccessible(true);
		enter.invoke(Emulator.screen(), -1);
	}

	/** Runs frames, closing dialogs with the left soft key, until play (state 41) takes keys. */
	static BattleScene play() throws Exception {
		for (int i = 0; i < 600; i++) {
			Emulator.frame();
			BattleScene battle = battle();
			if (MainGameScreen.sceneState == -7 && battle.currentState == 45) {
				Emulator.key(-6);
			} else if (MainGameScreen.sceneState == -7 && battle.currentState == 41 && battle.nextState == 41 && MainGameScreen.timer == 0) {
				return battle;
			}
		}
		throw new AssertionError("no play: scene " + MainGameScreen.sceneState + ", battle state " + battle().currentState);
	}

	static BattleScene battle() throws Exception {
		return (BattleScene) Emulator.get(MainGameScreen.class, null, "battle");
	}

	static Sprite hero(BattleScene battle) {
		return battle.builder.nodes[battle.builder.startIndex];
	}

	/** Enemies standing or on their way: types 6-25 not dead, dying or waiting to respawn. */
	static boolean enemy(Sprite s) {
		return s != null && s.typeId >= 6 && s.typeId <= 25 && s.state != 0 && s.state != 1 && s.state != 6 && s.health > 0;
	}

	static int enemies(BattleScene battle) {
		int count = 0;
		for (Sprite s : battle.builder.nodes) {
			count += enemy(s) ? 1 : 0;
		}
		return count;
	}

	/**
	 * Holds one direction key (0 for none), releasing the one held before, as a player's thumb does. A
	 * key held through a moment that took no keys (a pause after the field is cleared) is pressed again.
	 */
	static void hold(int keyCode) {
		if (held == keyCode && keyCode != 0 && BattleScene.queue[0] != new int[] {0, 2, 3, 1}[-1 - keyCode]) {
			Emulator.key(keyCode);
		} else if (held != keyCode) {
			if (held != 0) {
				Emulator.screen().keyReleased(held);
			}
			if (keyCode != 0) {
				Emulator.key(keyCode);
			}
			held = keyCode;
		}
	}

	/**
	 * One frame of the plain player: lines up with the nearest enemy, steps back when too close, turns to
	 * face it, then presses fire. Dialogs and hints are closed with the left soft key. Returns what the
	 * frame draws.
	 */
	static String fightStep(BattleScene battle) {
		return fightStep(battle, -5);
	}

	/** As fightStep, striking with the given key, or with the skill (1) whenever the gauge allows when strike is 0. */
	static String fightStep(BattleScene battle, int strike) {
		if (battle.currentState == 45 || battle.currentState == 47) {
			hold(0);
			return Emulator.press(-6);
		}
		Sprite hero = hero(battle), target = null;
		int best = Integer.MAX_VALUE;
		for (Sprite s : battle.builder.nodes) {
			if (enemy(s) && Math.abs(s.posX - hero.posX) + 3 * Math.abs(s.posY - hero.posY) < best) {
				best = Math.abs(s.posX - hero.posX) + 3 * Math.abs(s.posY - hero.posY);
				target = s;
			}
		}
		if (target == null || battle.currentState != 41) {
			hold(0);
		} else {
			int dx = target.posX - hero.posX, dy = target.posY - hero.posY;
			if (Math.abs(dy) > 5) {
				hold(dy < 0 ? -1 : -2);
			} else if (Math.abs(dx) > 45) {
				hold(dx < 0 ? -3 : -4);
			} else if (Math.abs(dx) < 22) {
				hold(hero.posX > 320 ? -3 : -4);
			} else if ((dx < 0) != (hero.phase == 3)) {
				hold(dx < 0 ? -3 : -4);
				Emulator.frame();
				hold(0);
			} else {
				hold(0);
				Emulator.key(strike != 0 ? strike : MainGameScreen.gaugeValue >= Balance.thresholds[0] ? 49 : -5);
			}
		}
		return Emulator.shows();
	}

	/** Fights, with the skill whenever the gauge allows, until the field counts as empty (noEnemies) or the frames run out; true when it is empty. */
	static boolean clearField(BattleScene battle, int frames) throws Exception {
		for (int i = 0; i < frames && MainGameScreen.sceneState == -7 && battle.builder != null; i++) {
			if (battle.currentState == 41 && (Boolean) Emulator.get(BattleScene.class, null, "noEnemies")) {
				hold(0);
				return true;
			}
			fightStep(battle, 0);
		}
		hold(0);
		return false;
	}

	/** Walks the hero to (x, y), vertical first, with the direction keys. */
	static void walkTo(BattleScene battle, int x, int y) {
		for (int i = 0; i < 200; i++) {
			Sprite hero = hero(battle);
			if (Math.abs(y - hero.posY) > 5) {
				hold(y < hero.posY ? -1 : -2);
			} else if (Math.abs(x - hero.posX) > 5) {
				hold(x < hero.posX ? -3 : -4);
			} else {
				break;
			}
			Emulator.frame();
		}
		hold(0);
		Emulator.frame();
	}
}
