import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** The jobs from the start: logos, sound prompt, loading, title, main menu, settings, help, about, exit. */
public class MainMenuTest {
	private static final String[] ENTRIES = {"开始游戏", "排行榜", "游戏设置", "游戏帮助", "关于我们", "更多游戏", "退出游戏"};

	private static int rgb(Image image, int x, int y) {
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, x, y, 1, 1);
		return pixel[0] & 0xFFFFFF;
	}

	@Test
	public void startShowsLogoSoundPromptLoadingBarAndTitleThenAnyKeyOpensTheMenu() throws Exception {
		MainGameScreen game = MenuSteps.mainMenu();
		MainGameScreen.nextScene = -2; // the scene the constructor starts with
		Image screen = Emulator.frame();
		assertEquals(-2, MainGameScreen.sceneState);
		assertEquals("white behind the logo", 0xFFFFFF, rgb(screen, 2, 2));
		assertNotEquals("the logo", 0xFFFFFF, rgb(screen, 160, 120));
		int frames = 1;
		for (; frames < 100 && MainGameScreen.sceneState == -2; frames++) {
			Emulator.frame();
		}
		assertTrue("logo1 stays 30 frames, the missing logo2 ends the logos", frames > 30 && frames < 35);
		assertEquals("是否打开声音？@ffffff", Emulator.shows());
		Emulator.key(-6);
		screen = Emulator.frame();
		assertEquals(-4, MainGameScreen.sceneState);
		assertEquals("black screen", 0, rgb(screen, 10, 10));
		assertEquals("the bar fills from the left", 0xFFFFFF, rgb(screen, 37, 115));
		for (int i = 0; i < 100 && MainGameScreen.sceneState == -4; i++) {
			Emulator.frame();
		}
		assertEquals(-5, MainGameScreen.sceneState);
		String title = "";
		for (int i = 0; i < 8; i++) {
			title += Emulator.shows(); // the prompt blinks
		}
		assertTrue(title, title.contains("按任意键继续@"));
		game.menuSelect = 0;
		assertTrue(Emulator.press(49).contains("开始游戏@")); // '1', which the title takes as any other key
		assertEquals(-6, MainGameScreen.sceneState);
	}

	@Test
	public void soundDeclinedAtStartSavesVolumeZeroAndPlaysNoMusic() throws Exception {
		MenuSteps.mainMenu();
		MainGameScreen.switchMusic((byte) 0); // silent, as at a fresh start
		MainGameScreen.nextScene = -3;
		assertEquals("是否打开声音？@ffffff", Emulator.shows());
		Emulator.press(-7);
		for (int i = 0; i < 100 && MainGameScreen.sceneState != -6; i++) {
			Emulator.key(-5);
			Emulator.frame();
		}
		Emulator.frames(2);
		assertEquals(0, Emulator.record("GameName05", 1)[0]);
		assertNotEquals(Player.STARTED, MenuSteps.music());
	}

	@Test
	public void leftAndRightCycleTheEntriesAndSelectOpensEach() throws Exception {
		MainGameScreen game = MenuSteps.mainMenu();
		for (int i = 1; i <= ENTRIES.length + 1; i++) { // round to the first entry and on to the second
			assertTrue(ENTRIES[i % 7], Emulator.press(-4).contains(ENTRIES[i % 7] + "@"));
		}
		assertTrue(Emulator.press(-3).contains("开始游戏@"));
		assertTrue(Emulator.press(-3).contains("退出游戏@")); // back round to the last
		assertTrue(Emulator.press(-3).contains("更多游戏@"));

		int[] scene = {-13, -6, 2, 1, 4, -6, -8};
		String[] shown = {"选择人物@", null, "音量@", "1键：普通技能@", "版本号 1.0 @", null, "是否退出游戏？@"};
		int[] back = {-7, -7, -6, -7, -7, -7, -7};
		for (int k = 0; k < ENTRIES.length; k++) {
			game.menuSelect = (byte) k;
			String s = Emulator.press(-5);
			assertEquals(ENTRIES[k], scene[k], MainGameScreen.sceneState);
			if (shown[k] != null) {
				assertTrue(s, s.contains(shown[k]));
				Emulator.key(back[k]);
			} else {
				// the ranking board and the more-games page are the ScoreRankScreen; its back key returns
				MenuSteps.until(MainGameScreen.store);
				MainGameScreen.store.keyPressed(back[k]);
				MenuSteps.until(game);
				assertTrue(Emulator.shows().contains(MenuSteps.RESUME));
				Emulator.key(-6);
			}
			assertTrue(ENTRIES[k], Emulator.shows().contains(ENTRIES[k] + "@"));
			assertEquals(-6, MainGameScreen.sceneState);
		}
	}

	/** Records the level set on the music's VolumeControl (MicroEmulator's own ignores it). */
	static final class Level implements VolumeControl {
		int level = -1;
		public int setLevel(int l) { return level = l; }
		public int getLevel() { return level; }
		public void setMute(boolean mute) {}
		public boolean isMuted() { return false; }
	}

	@Test
	public void volumeStepsByTwoWithinZeroToTenIsAppliedSavedAndRestored() throws Exception {
		MainGameScreen game = MenuSteps.mainMenu();
		Level level = new Level();
		Emulator.set(MidiPlayer.class, MainGameScreen.musicPlayer, "volumeControl", level);
		game.menuSelect = 2;
		assertTrue(Emulator.press(-5).contains("音量@ffffff|60@"));
		assertTrue(Emulator.press(-4).contains("|80@"));
		assertEquals(72, level.level);
		Emulator.press(-4);
		assertTrue(Emulator.press(-4).contains("|100@"));
		for (int i = 0; i < 6; i++) {
			Emulator.press(-3);
		}
		assertTrue(Emulator.shows().contains("|0@"));
		assertEquals(0, level.level);
		for (int i = 0; i < 4; i++) {
			Emulator.press(-4);
		}
		assertEquals(72, level.level);
		assertTrue(Emulator.press(-5).contains("|80@")); // only the left soft key leaves
		assertTrue(Emulator.press(-7).contains("|80@"));
		assertEquals(6, Emulator.record("GameName05", 1)[0]);
		assertTrue(Emulator.press(-6).contains("游戏设置@"));
		assertEquals(8, Emulator.record("GameName05", 1)[0]);

		// an unsaved change, then the next start reads record 1 after the sound prompt
		Emulator.press(-5);
		Emulator.press(-3);
		assertEquals(54, level.level);
		MainGameScreen.nextScene = -3;
		Emulator.frame();
		Emulator.press(-6);
		assertEquals(72, level.level);
		for (int i = 0; i < 100 && MainGameScreen.sceneState != -6; i++) {
			Emulator.key(-5);
			Emulator.frame();
		}
		game.menuSelect = 2;
		assertTrue(Emulator.press(-5).contains("|80@"));
		Emulator.press(-6);
	}

	@Test
	public void helpAndAboutPageThroughTheirTextAndGoBack() throws Exception {
		MainGameScreen game = MenuSteps.mainMenu();
		game.menuSelect = 4;
		String first = Emulator.press(-5);
		assertTrue(MainGameScreen.textPanel.getPageCount() > 1);
		assertTrue(first.contains("版本号 1.0 @") && !first.contains("000-00000000@"));
		assertTrue(pages(first).contains("000-00000000@"));
		String last = Emulator.press(-3); // back round to the last page
		assertTrue(last.contains("000-00000000@"));
		assertEquals(last, Emulator.press(-5)); // confirm does nothing here
		assertTrue(Emulator.press(-7).contains("关于我们@"));
		assertEquals(-6, MainGameScreen.sceneState);

		game.menuSelect = 3;
		String help = pages(Emulator.press(-5));
		assertTrue(help.contains("右软键进入主菜单@") && help.contains("1键：普通技能@"));
		assertTrue(Emulator.press(-7).contains("游戏帮助@"));
		assertEquals(-6, MainGameScreen.sceneState);
	}

	/** Pages with right from the first page (as many pages as the font makes) round to it again; all pages' text. */
	private static String pages(String first) {
		StringBuilder all = new StringBuilder(first);
		for (int i = 1; i < MainGameScreen.textPanel.getPageCount(); i++) {
			String page = Emulator.press(-4);
			assertNotEquals(first, page);
			all.append('|').append(page);
		}
		assertEquals("round to the first page", first, Emulator.press(-4));
		return all.toString();
	}

	@Test
	public void exitAsksFirstNoReturnsYesEndsTheMidletOnce() throws Exception {
		MenuSteps.mainMenu();
		Main main = Emulator.start();
		Thread loop = (Thread) Emulator.get(Main.class, main, "threadLogic");
		assertTrue(Emulator.press(-3).contains("退出游戏@"));
		assertTrue(Emulator.press(-5).contains("是否退出游戏？@"));
		assertTrue(Emulator.press(-7).contains("退出游戏@"));
		assertSame(main, MIDletBridge.getCurrentMIDlet());
		Emulator.press(-5);
		Emulator.press(-5);
		assertNull("Main is destroyed", MIDletBridge.getMIDletContext(main));
		loop.interrupt(); // MicroEmulator's ended display never wakes a thread waiting in serviceRepaints
		loop.join(2000);
		assertFalse("the game thread ends", loop.isAlive());
		// MicroEmulator shows its launcher; a second notifyDestroyed would destroy the launcher too
		MIDlet now = MIDletBridge.getCurrentMIDlet();
		assertTrue(String.valueOf(now), now instanceof Launcher);
		assertNotNull(MIDletBridge.getMIDletContext(now));

		MenuSteps.shown(Emulator.screen()); // a fresh game for the tests after this one
		Emulator.set(MainGameScreen.class, null, "startState", (byte) 0);
	}
}
