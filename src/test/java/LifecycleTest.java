/*
 * Drives Main the way MicroEmulator does, through MIDletAccess and Display. A host pause, or
 * another screen covering the game, stops the music and leaves a prompt that only the left soft
 * key (-6) clears. Scene changes switch MIDI tracks, and destroyApp ends the game thread. Every
 * test starts from MenuSteps.mainMenu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** Main's lifecycle as MicroEmulator drives it, the game covered by another screen, and the music per scene. */
public class LifecycleTest {
	/**
	 * While paused the frame draws nothing but the resume line in white, so whole-string equality
	 * proves no menu shows through.
	 */
	private static final String PROMPT = MenuSteps.RESUME + "@ffffff";

	@Test
	public void hostPauseShowsTheResumePromptAndALaterStartAppResumes() throws Exception {
		MainGameScreen game = MenuSteps.mainMenu();
		MIDletAccess host = MIDletBridge.getMIDletAccess(Emulator.start());
		assertEquals(Player.STARTED, MenuSteps.music());
		// pauseApp sets the screen's paused flag, which stops the game thread drawing, and stops
		// the music.
		host.pauseApp();
		assertEquals("the game thread stops drawing", true, Emulator.get(MainGameScreen.class, game, "paused"));
		assertNotEquals(Player.STARTED, MenuSteps.music());
		assertEquals(PROMPT, Emulator.shows());
		// startApp clears the flag, but the prompt stays until the left soft key.
		host.startApp();
		assertEquals("the game thread draws again", false, Emulator.get(MainGameScreen.class, game, "paused"));
		// Fire and right are swallowed by the prompt.
		assertEquals(PROMPT, Emulator.press(-5));
		assertEquals(PROMPT, Emulator.press(-4));
		// The left soft key returns to the main menu with its first entry selected and the music
		// playing.
		assertTrue(Emulator.press(-6).contains("开始游戏@"));
		assertEquals(0, game.menuSelect);
		assertEquals(Player.STARTED, MenuSteps.music());
	}

	@Test
	public void anotherScreenCoveringTheGameAsksForTheLeftSoftKeyToResume() throws Exception {
		MainGameScreen game = MenuSteps.mainMenu();
		// Entry 2 is settings, here showing volume 60.
		game.menuSelect = 2;
		assertTrue(Emulator.press(-5).contains("音量@ffffff|60@"));
		// Showing a Form runs the game's hideNotify, which stops the music.
		MenuSteps.shown(new Form("call"));
		assertNotEquals(Player.STARTED, MenuSteps.music());
		MenuSteps.shown(game);
		assertEquals(PROMPT, Emulator.shows());
		// The prompt eats the key, so the volume stays at 60 when settings come back.
		assertEquals(PROMPT, Emulator.press(-3)); // would turn the volume down
		assertEquals(PROMPT, Emulator.press(-5));
		assertTrue(Emulator.press(-6).contains("音量@ffffff|60@"));
		assertEquals(Player.STARTED, MenuSteps.music());
		// Leaves settings for the main menu.
		Emulator.press(-6);
	}

	@Test
	public void musicFollowsTheSceneWhenSoundIsOn() throws Exception {
		MenuSteps.mainMenu();
		assertEquals(0, MainGameScreen.musicPlayer.currentTrack);
		assertEquals(Player.STARTED, MenuSteps.music());
		// The menu's Player is kept so the test can check it is closed after the track changes.
		Player menu = (Player) Emulator.get(MidiPlayer.class, MainGameScreen.musicPlayer, "player");
		assertTrue(Emulator.press(-5).contains("选择人物@"));
		assertTrue(Emulator.press(-5).contains("新游戏@"));
		Emulator.press(-5); // the tutorial stage
		// Polls up to 100 frames for track 3, the tutorial's track.
		for (int i = 0; i < 100 && MainGameScreen.musicPlayer.currentTrack != 3; i++) {
			Emulator.frame();
		}
		Emulator.frame();
		assertEquals(3, MainGameScreen.musicPlayer.currentTrack);
		assertEquals(Player.STARTED, MenuSteps.music());
		assertEquals("the menu's track was closed", Player.CLOSED, menu.getState());
		for (int i = 0; i < 100 && MainGameScreen.sceneState != -6; i++) {
			Emulator.key(-6); // through the dialog to the pause menu
			Emulator.frame();
		}
		// Up from the first pause entry wraps to the last, back to the main menu.
		assertTrue(Emulator.press(-1).contains("回主菜单@"));
		// Confirm the entry, then answer yes.
		Emulator.press(-5);
		Emulator.press(-5);
		assertFalse(MainGameScreen.inGame);
		assertEquals(0, MainGameScreen.musicPlayer.currentTrack);
		assertEquals(Player.STARTED, MenuSteps.music());
	}

	@Test
	public void hostDestroyEndsTheGameThreadWithTheMidlet() throws Exception {
		MenuSteps.mainMenu();
		Main main = Emulator.start();
		// The thread is taken before destroyApp so it can still be joined afterwards.
		Thread loop = (Thread) Emulator.get(Main.class, main, "threadLogic");
		// destroyApp(true) removes Main's MIDlet context.
		MIDletBridge.getMIDletAccess(main).destroyApp(true);
		assertNull(MIDletBridge.getMIDletContext(main));
		loop.interrupt(); // MicroEmulator's ended display never wakes a thread waiting in serviceRepaints
		loop.join(2000);
		assertFalse(loop.isAlive());
		MIDlet now = MIDletBridge.getCurrentMIDlet(); // MicroEmulator's launcher, which the ended game leaves alone
		assertTrue(String.valueOf(now), now instanceof Launcher);
		assertNotNull(MIDletBridge.getMIDletContext(now));

		MenuSteps.shown(Emulator.screen()); // a fresh game for the tests after this one
		// startState goes back to 0, as MenuSteps.mainMenu also sets it.
		Emulator.set(MainGameScreen.class, null, "startState", (byte) 0);
	}
}
