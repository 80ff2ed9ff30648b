import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/** Shared steps of the start-up, main menu and lifecycle tests. */
final class MenuSteps {
	static final String RESUME = "请按左软键继续";

	private MenuSteps() {}

	/**
	 * The game shown at its main menu, first entry selected, reached as at start-up: the sound prompt
	 * answered yes with record 1 of GameName05 holding volume 6 and no role unlocked.
	 */
	static MainGameScreen mainMenu() throws Exception {
		MainGameScreen game = shown(Emulator.screen());
		Emulator.set(MainGameScreen.class, null, "startState", (byte) 0);
		RecordStore rs = RecordStore.openRecordStore("GameName05", true);
		if (rs.getNumRecords() == 0) {
			rs.addRecord(new byte[] {6, 1, 0}, 0, 3);
		} else {
			rs.setRecord(1, new byte[] {6, 1, 0}, 0, 3);
		}
		rs.closeRecordStore();
		MainGameScreen.inGame = false;
		MainGameScreen.nextScene = -3;
		Emulator.frame();
		Emulator.key(-6);
		for (int i = 0; i < 100 && MainGameScreen.sceneState != -5; i++) {
			Emulator.frame();
		}
		Emulator.key(-5);
		Emulator.frame();
		game.menuSelect = 0;
		assertEquals(-6, MainGameScreen.sceneState);
		return game;
	}

	/**
	 * Makes d the current screen, if it is not, and waits until MicroEmulator's event thread has run
	 * the hideNotify and showNotify that setCurrent posts.
	 */
	static <D extends Displayable> D shown(D d) throws InterruptedException {
		Display display = Display.getDisplay(Emulator.start());
		if (display.getCurrent() != d) {
			display.setCurrent(d);
		}
		for (int i = 0; i < 2; i++) { // showNotify posts the hideNotify of the screen it replaces
			CountDownLatch done = new CountDownLatch(1);
			display.callSerially(done::countDown);
			assertTrue(done.await(3, TimeUnit.SECONDS));
		}
		assertEquals(d, display.getCurrent());
		return d;
	}

	/** Waits up to 3 s for the screen that another thread shows. */
	static void until(Displayable d) throws InterruptedException {
		Display display = Display.getDisplay(Emulator.start());
		for (int i = 0; i < 150 && display.getCurrent() != d; i++) {
			Thread.sleep(20);
		}
		shown(d);
	}

	/** The state of the music's Player (Player.STARTED while it plays), or -1 without one. */
	static int music() throws Exception {
		Player p = (Player) Emulator.get(MidiPlayer.class, MainGameScreen.musicPlayer, "player");
		return p == null ? -1 : p.getState();
	}
}
