import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** Shared steps of the ranking, more-games and charge tests (ScoreRankScreen, driven by its UpdateThread). */
final class ScoreScreens {
	private ScoreScreens() {}

	/** Deletes the named stores, then builds the game's ScoreRankScreen again as Main's constructor does. */
	static ScoreRankScreen relaunch(String... stores) {
		Main main = Emulator.start();
		for (String name : stores) {
			try {
				RecordStore.deleteRecordStore(name);
			} catch (RecordStoreException e) {
				// not there
			}
		}
		MainGameScreen.store = new ScoreRankScreen(main, Display.getDisplay(main));
		MainGameScreen.store.loadRankingData(GameTexts.rankingLabels);
		return MainGameScreen.store;
	}

	/** The game shown at its main menu with the first entry selected (from start-up, or from wherever it was). */
	static MainGameScreen mainMenu() {
		MainGameScreen game = Emulator.screen();
		if (display().getCurrent() != game) { // setting it again would hide it: "请按左软键继续"
			display().setCurrent(game);
			current(game);
		}
		for (int i = 0; i < 400; i++) {
			String shown = shows(game); // one frame
			if (shown.contains("请按左软键继续") || MainGameScreen.sceneState == -3 || MainGameScreen.sceneState == -5) {
				Emulator.key(-6);
			} else if (MainGameScreen.sceneState == -6 && !MainGameScreen.inGame) {
				break;
			} else if (MainGameScreen.sceneState <= -6 || MainGameScreen.sceneState > 0) {
				MainGameScreen.inGame = false;
				MainGameScreen.nextScene = -6;
			}
		}
		game.menuSelect = 0;
		return game;
	}

	/**
	 * What the screen shows: the strings its paint draws inside the clip, each "text@colour", joined by '|'.
	 * On the phone the paint runs while the UpdateThread waits in serviceRepaints; here it runs while the
	 * screen's UpdateThreads sleep between polls, and again if it met one changing the text.
	 */
	static String shows(ScoreRankScreen screen) {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			boolean asleep = true;
			for (Thread t : updateThreads(screen)) {
				asleep &= t.getState() == Thread.State.TIMED_WAITING;
			}
			if (asleep || System.currentTimeMillis() > end) {
				try {
					return String.join("|", Emulator.drawn(screen::paint));
				} catch (RuntimeException e) {
					if (System.currentTimeMillis() > end) {
						throw e;
					}
				}
			}
			Thread.yield();
		}
	}

	/** The UpdateThreads polling the screen. */
	static List<Thread> updateThreads(ScoreRankScreen screen) {
		List<Thread> threads = new ArrayList<Thread>();
		try {
			Field host = UpdateThread.class.getDeclaredField("host");
			host.setAccessible(true);
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t instanceof UpdateThread && host.get(t) == screen) {
					threads.add(t);
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return threads;
	}

	static String shows(MainGameScreen game) {
		return String.join("|", Emulator.drawn(game::paint));
	}

	/**
	 * Waits (the UpdateThread polls every 100 ms) until the condition holds, else fails; polls without
	 * pausing, and takes the first time it holds (a paint from here may meet the UpdateThread mid-change).
	 */
	static void until(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		do {
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.yield();
		} while (System.currentTimeMillis() < end);
		fail(what);
	}

	static Display display() {
		return Display.getDisplay(Emulator.start());
	}

	/** Waits until the Display has switched to the screen (Display.setCurrent takes effect on the event thread). */
	static void current(Displayable screen) {
		until("the Display shows " + screen, () -> display().getCurrent() == screen);
	}

	/**
	 * Closes the screen with its right soft key (返回游戏 or 取消) and checks that the game comes back with
	 * "请按左软键继续"; the left soft key resumes it. Waits for the screen's UpdateThreads to end first.
	 */
	static void backToGame(ScoreRankScreen screen, MainGameScreen game) {
		screen.keyPressed(-7);
		until("the game is shown again", () -> !ScoreRankScreen.isLoading(screen) && display().getCurrent() == game);
		try {
			for (Thread t : updateThreads(screen)) {
				t.join(3000);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		assertTrue(shows(game).contains("请按左软键继续"));
		Emulator.key(-6);
		assertFalse(shows(game).contains("请按左软键继续"));
	}

	/** Waits until the screen shows the text (on one line or wrapped over several, as the font makes it). */
	static void untilShown(ScoreRankScreen screen, String text) {
		until("shows " + text, () -> Emulator.text(shows(screen)).contains(text));
	}
}
