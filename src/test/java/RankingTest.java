/*
 * Drives the ranking screen end to end. Each test seeds or deletes the "!Game" store, rebuilds
 * ScoreRankScreen, and brings the game to its main menu through ScoreScreens. It then acts with
 * submitScore or menu keys and reads the screen as "text@colour" strings joined by '|'. Record 2
 * of the store holds the board as a '|'-separated title, then name and score pairs, and tests
 * compare it before and after. Every test ends in backToGame, which closes the screen with the
 * right soft key and clears the resume prompt, so the next test starts from the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The ranking from submitScore on: the name form, the board in "!Game", the main menu's 排行榜 and
 * 更多游戏, each through ScoreRankScreen with its UpdateThread and back to MainGameScreen.
 */
public class RankingTest {
	private static final String BOARD = "!Game";
	/** Ten rows, highest first, as HighScoreStore writes them. */
	private static final String TEN = "积分榜|A|1000|B|900|C|800|D|700|E|600|F|500|G|400|H|300|I|200|J|100";

	/** The game relaunched over a high-score store holding the given table. */
	private static ScoreRankScreen seed(String table) throws Exception {
		// setRecord only replaces a record that exists, so this relies on record 2 being present
		// in the emptied store after the first relaunch.
		ScoreScreens.relaunch(BOARD);
		byte[] bytes = table.getBytes("UTF-8");
		RecordStore rs = RecordStore.openRecordStore(BOARD, true);
		rs.setRecord(2, bytes, 0, bytes.length);
		rs.closeRecordStore();
		// A second relaunch builds a new screen whose loadRankingData reads the seeded table, not
		// the one read before it.
		return ScoreScreens.relaunch();
	}

	private static String board() throws Exception {
		return new String(Emulator.record(BOARD, 2), "UTF-8");
	}

	/** What the screen shows, with '|' around every string. */
	private static String rows(ScoreRankScreen ranking) {
		// Padding both ends lets a check such as "|A@" match the first and last strings as well as
		// inner ones.
		return "|" + ScoreScreens.shows(ranking) + "|";
	}

	@Test
	public void aScoreThatBeatsTheLowestTakesANameAndShowsItsRow() throws Exception {
		ScoreRankScreen ranking = seed(TEN);
		MainGameScreen game = ScoreScreens.mainMenu();
		// 850 falls between B's 900 and C's 800 in TEN, so it beats the lowest row (100) and
		// brings up the name form.
		ranking.submitScore(850);
		ScoreScreens.until("the name form", () -> ScoreScreens.display().getCurrent() instanceof Form);
		Form form = (Form) ScoreScreens.display().getCurrent();
		TextField name = (TextField) form.get(0);
		assertEquals("恭喜你荣登积分榜。", form.getTitle());
		assertEquals("请输入名字", name.getLabel());
		assertEquals(6, name.getMaxSize());
		name.setString("玩家一号");
		Emulator.command(form, "确定");

		ScoreScreens.current(ranking);
		assertTrue(rows(ranking).contains("|恭喜你荣登积分榜。@"));
		assertTrue(rows(ranking).contains("|排行榜@"));
		// Inserting at third place pushes J's 100 off the end, so the board keeps ten rows.
		assertEquals("积分榜|A|1000|B|900|玩家一号|850|C|800|D|700|E|600|F|500|G|400|H|300|I|200", board());
		ranking.keyPressed(-6); // 排行榜
		ScoreScreens.until("the board", () -> rows(ranking).contains("|排名@"));
		String shown = rows(ranking);
		// The new row is drawn in the header's colour, while other rows, such as row 2, use a
		// different one.
		assertTrue(shown, shown.contains("|3@ffff00|850@ffff00|玩家一号@ffff00|"));
		assertTrue(shown, shown.contains("|2@99cccc|900@99cccc|B@99cccc|"));
		ScoreScreens.backToGame(ranking, game);
	}

	@Test
	public void aScoreThatDoesNotBeatTheLowestIsNotStored() throws Exception {
		ScoreRankScreen ranking = seed(TEN);
		MainGameScreen game = ScoreScreens.mainMenu();
		// 100 only ties J, the lowest row, and the board stays as it was, so a tie does not count
		// as beating it.
		ranking.submitScore(100);
		ScoreScreens.current(ranking);
		assertTrue(Emulator.text(rows(ranking)).contains("很遗憾这次没有打破记录，请继续努力。"));
		assertEquals(TEN, board());
		ScoreScreens.backToGame(ranking, game);
	}

	@Test
	public void theMainMenuRankingShowsTheBoardAndScrolls() throws Exception {
		ScoreRankScreen ranking = seed(TEN);
		MainGameScreen game = ScoreScreens.mainMenu();
		Emulator.key(-4); // 排行榜, second in the menu
		assertTrue(ScoreScreens.shows(game).contains("排行榜"));
		Emulator.key(-6);
		Emulator.frame();
		ScoreScreens.current(ranking);
		String top = rows(ranking);
		assertTrue(top, top.contains("|积分榜@ffff00|排名@ffff00|积分@ffff00|姓名@ffff00|1@99cccc|1000@99cccc|A@99cccc|"));
		// Not all ten rows fit at first, so the tenth row, J, stays off screen until the list
		// scrolls.
		assertFalse(top, top.contains("|J@"));
		assertTrue(top, top.contains("|返回游戏@"));

		// Holding the key keeps scrolling over several UpdateThread polls until the release; until
		// allows up to five seconds for J to appear.
		ranking.keyPressed(-2); // down, held
		ScoreScreens.until("the last row scrolled in", () -> rows(ranking).contains("|J@"));
		ranking.keyReleased(-2);
		assertFalse(rows(ranking).contains("|A@"));
		ranking.keyPressed(-1); // up
		ScoreScreens.until("the first row scrolled back", () -> rows(ranking).contains("|A@"));
		ranking.keyReleased(-1);
		ScoreScreens.backToGame(ranking, game);
	}

	@Test
	public void withoutAStoredTableTheBoardShowsError404() throws Exception {
		ScoreScreens.relaunch(BOARD);
		RecordStore.deleteRecordStore(BOARD);
		// A screen built directly has no ranking data loaded, so it shows the error text in place
		// of a board.
		ScoreRankScreen ranking = new ScoreRankScreen(Emulator.start(), ScoreScreens.display()); // without loadRankingData
		MainGameScreen.store = ranking;
		try {
			MainGameScreen game = ScoreScreens.mainMenu();
			Emulator.key(-4);
			Emulator.frame();
			Emulator.key(-6); // 排行榜
			Emulator.frame();
			ScoreScreens.current(ranking);
			assertTrue(rows(ranking).contains("|错误404@ff0000|"));
			assertFalse(rows(ranking).contains("|排行榜@"));
			ranking.keyPressed(-6); // no board to open
			// The wait spans about three 100 ms polls, so a late switch to a board would show in
			// the next check.
			Thread.sleep(300); // three polls
			assertTrue(rows(ranking).contains("|错误404@ff0000|"));
			ScoreScreens.backToGame(ranking, game);

			ranking.submitScore(500);
			ScoreScreens.current(ranking);
			assertTrue(rows(ranking).contains("|错误404@ff0000|"));
			ScoreScreens.backToGame(ranking, game);
			// Record 1 stays absent: the submitted 500 left nothing in the deleted store.
			assertNull(Emulator.record(BOARD, 1));
		} finally {
			// Deleting the store and relaunching again gives the tests after this one a screen
			// with ranking data loaded.
			ScoreScreens.relaunch(BOARD);
		}
	}

	@Test
	public void moreGamesOpensTheLinkAndEndsTheGame() throws Exception {
		ScoreRankScreen ranking = ScoreScreens.relaunch();
		MainGameScreen game = ScoreScreens.mainMenu();
		Emulator.key(-3); // from 开始游戏 left to 退出游戏, then to 更多游戏
		Emulator.frame();
		Emulator.key(-3);
		assertTrue(ScoreScreens.shows(game).contains("更多游戏"));
		Emulator.key(-6);
		Emulator.frame();
		ScoreScreens.current(ranking);
		assertTrue(Emulator.text(rows(ranking)).contains("更多游戏请访问本机页面。"));
		assertTrue(rows(ranking).contains("|连接@"));
		ScoreScreens.backToGame(ranking, game);

		// Clearing it first means the assertion below sees only the request made by the 连接 key.
		Emulator.lastRequest = null;
		Main main = Emulator.start();
		Emulator.key(-6); // 更多游戏 again
		Emulator.frame();
		ScoreScreens.current(ranking);
		ranking.keyPressed(-6); // 连接
		// After the 连接 key ends the MIDlet, MIDletBridge no longer has a context for it.
		ScoreScreens.until("the MIDlet has ended", () -> MIDletBridge.getMIDletContext(main) == null);
		assertEquals("http://localhost/more-games", Emulator.lastRequest);
		assertNotSame(main, Emulator.start()); // started again for the tests after this one
		if (ScoreScreens.shows(Emulator.screen()).contains("请按左软键继续")) {
			Emulator.key(-6); // the prompt flag is static: the ended game's hideNotify left it set
		}
	}
}
