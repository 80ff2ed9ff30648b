import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/** Shared steps of the role-select, base, stage-select, upgrade, pause-menu and save tests. */
final class PlaySteps {
	private PlaySteps() {}

	/**
	 * The main menu with the progress of a first start in memory and GameName05 holding only record 1
	 * (volume 6, no role unlocked). A game not yet past its start-up is taken through it with keys.
	 */
	static MainGameScreen mainMenu() throws Exception {
		Emulator.start();
		MainGameScreen game = Emulator.screen();
		try {
			RecordStore.deleteRecordStore("GameName05");
		} catch (RecordStoreNotFoundException e) {
			// a first start
		}
		RecordStore rs = RecordStore.openRecordStore("GameName05", true);
		rs.addRecord(new byte[] {6, 1, 0}, 0, 3);
		rs.closeRecordStore();
		firstStart(game);
		startUp();
		leaveBattle();
		return game;
	}

	/** Takes a game not yet past its start-up (logos, sound prompt answered yes, loading, title) to the main menu with keys. */
	static void startUp() {
		for (int i = 0; i < 300 && MainGameScreen.sceneState >= -5 && MainGameScreen.sceneState <= -1; i++) {
			Emulator.key(MainGameScreen.sceneState == -3 || MainGameScreen.sceneState == -5 ? -6 : -100);
			Emulator.frame();
		}
	}

	/**
	 * Ends a battle left running, as 回主菜单 does but without its save, and shows the main menu. A
	 * battle never released would keep BattleScene's static image ids past a restart of the MIDlet.
	 */
	static void leaveBattle() throws Exception {
		BattleScene battle = (BattleScene) Emulator.get(MainGameScreen.class, null, "battle");
		if (MainGameScreen.inGame && battle != null) {
			battle.release();
		}
		MainGameScreen.inGame = false;
		MainGameScreen.sceneState = 0; // matches no scene, so the next frame sets up the menu afresh
		MainGameScreen.nextScene = -6;
		Emulator.frame();
	}

	/** Puts the progress in memory back to what a newly started game has: no role played, no gold. */
	static void firstStart(MainGameScreen game) throws Exception {
		Emulator.set(MainGameScreen.class, null, "startState", (byte) 0);
		MainGameScreen.selectedRole = 0;
		MainGameScreen.storyStep = -1;
		MainGameScreen.needReload = false;
		MainGameScreen.gold = MainGameScreen.statA = MainGameScreen.statB = MainGameScreen.statC = 0;
		Arrays.fill(MainGameScreen.levels, (byte) 1);
		Arrays.fill(MainGameScreen.experience, 0);
		Arrays.fill((boolean[]) Emulator.get(MainGameScreen.class, null, "unlocked"), false);
		for (int role = 0; role < 3; role++) {
			Arrays.fill(GameState.levelStats[role], (byte) 0);
			Arrays.fill(game.stageRatings[role], (byte) 0);
		}
		Arrays.fill(game.tiers, (byte) 0);
		game.dirtySave = false;
		Emulator.set(MainGameScreen.class, game, "detailState", (byte) 0); // the upgrade screen's, left only with back from 0
		BattleScene.spawnMode = -1;
	}

	/** Saves the progress in memory the way the game does on entering the base: record 2, and the role unlocked in record 1. */
	static void saveAtBase(int role) {
		MainGameScreen.selectedRole = (byte) role;
		Emulator.screen().dirtySave = true;
		MainGameScreen.nextScene = -14;
		Emulator.frame();
	}

	/** From the base menu's list: 出战, through the story and stage select, into the selected stage at 普通难度; frames until play (state 41). */
	static BattleScene fight() throws Exception {
		Emulator.frames(20); // the list slides in
		Emulator.press(-1);
		Emulator.press(-1);
		Emulator.press(-5);
		Emulator.frames(20); // the list slides out, the story panel grows
		Emulator.press(-5);
		Emulator.press(-5);
		Emulator.press(-5);
		return play();
	}

	/** Runs frames until the battle is in play (state 41, faded in). */
	static BattleScene play() throws Exception {
		BattleScene battle = null;
		for (int i = 0; i < 400; i++) {
			Emulator.frame();
			battle = (BattleScene) Emulator.get(MainGameScreen.class, null, "battle");
			if (MainGameScreen.sceneState == -7 && battle.currentState == 41 && battle.nextState == 41 && MainGameScreen.timer == 0) {
				return battle;
			}
		}
		throw new AssertionError("no play: scene " + MainGameScreen.sceneState + ", battle state " + (battle == null ? null : battle.currentState));
	}
}
