/*
 * Checks the game's record-store rules against the emulator's RecordStore: RecordStoreWrapper's
 * 1-based ids, HighScoreStore's single-byte record 1 followed by one '|'-joined text record per
 * table, its ordered insertion and ten-row limit, and ScoreRankScreen.lookupText. Each
 * HighScoreStore test deletes BOARD first, so initStore sees a new store. Each one then relaunches
 * the score screens in a finally block, whether or not its asserts passed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import org.junit.Test;

/** The store rules: RecordStoreWrapper, HighScoreStore's tables and ranking, ScoreRankScreen.lookupText. */
public class StoreRulesTest {
	/**
	 * The store HighScoreStore reads and writes here. As the tests below show, record 1 holds a
	 * single byte, and records 2 and 3 hold tables 0 and 1.
	 */
	private static final String BOARD = "!Game";

	/**
	 * Swallowing RecordStoreException lets a test start from no store whether or not an earlier
	 * run left one.
	 */
	private static void delete(String store) {
		try {
			RecordStore.deleteRecordStore(store);
		} catch (RecordStoreException e) {
			// not there
		}
	}

	/**
	 * Tables are compared as text, so the record is decoded as UTF-8, which the Chinese table
	 * names need.
	 */
	private static String text(String store, int id) throws Exception {
		return new String(Emulator.record(store, id), "UTF-8");
	}

	@Test
	public void wrapperSavesAndLoadsByIdAndGivesNullOutOfRange() {
		Emulator.device();
		delete("wrapperTest");
		RecordStoreWrapper wrapper = new RecordStoreWrapper("wrapperTest");
		assertNull("a missing store", wrapper.loadRecord(1));
		assertTrue(wrapper.saveRecord(1, new byte[] {1, 2, 3})); // creates the store
		assertTrue(wrapper.saveRecord(2, new byte[] {4}));
		assertTrue(wrapper.saveRecord(2, new byte[] {5, 6})); // overwrites
		assertArrayEquals(new byte[] {1, 2, 3}, wrapper.loadRecord(1));
		assertArrayEquals(new byte[] {5, 6}, wrapper.loadRecord(2));
		assertNull(wrapper.loadRecord(0));
		assertNull(wrapper.loadRecord(3));
		assertFalse(wrapper.saveRecord(0, new byte[] {7}));
		assertTrue(wrapper.saveRecord(9, new byte[] {8})); // past the count: added as the next id
		assertArrayEquals(new byte[] {8}, wrapper.loadRecord(3));
		delete("wrapperTest");
	}

	@Test
	public void tablesAreWrittenOnlyForANewStoreAndReadBack() throws Exception {
		MIDlet main = Emulator.start();
		delete(BOARD);
		try {
			HighScoreStore fresh = new HighScoreStore(main);
			assertNull(fresh.getName(0));
			assertFalse(fresh.qualifies(0, 1));
			fresh.initStore(new String[] {"积分榜"}, 0, 0);
			assertArrayEquals(new byte[] {1}, Emulator.record(BOARD, 1));
			assertEquals("积分榜|---|0|---|0|---|0|---|0|---|0|---|0|---|0|---|0|---|0|---|0", text(BOARD, 2));

			HighScoreStore loaded = new HighScoreStore(main);
			loaded.initStore(new String[] {"其他"}, 0, 0); // a store that was read is kept
			assertEquals("积分榜", loaded.getName(0));
			assertEquals(1, loaded.getCount());
			// getEntry lists the ten rows bottom first, each as score then name, so row r sits at
			// 18 - 2r and 19 - 2r; the top row is rows[18] and rows[19].
			String[] rows = loaded.getEntry(0);
			assertEquals(20, rows.length);
			assertNull("score 0 is not shown", rows[18]);
			assertEquals("---", rows[19]);
			assertTrue(text(BOARD, 2).startsWith("积分榜|---|0|"));
		} finally {
			ScoreScreens.relaunch(BOARD);
		}
	}

	@Test
	public void onlyAScoreAboveTheLowestEntersInOrderAndIsStoredHighestFirst() throws Exception {
		MIDlet main = Emulator.start();
		delete(BOARD);
		try {
			new HighScoreStore(main).initStore(new String[] {"积分榜"}, 0, 0);
			HighScoreStore board = new HighScoreStore(main);
			// Entry needs a score strictly above the lowest, so on an all-zero table a score of 0
			// neither qualifies nor enters.
			assertFalse(board.qualifies(0, 0));
			assertEquals(-1, board.addEntry(0, "X", 0));
			assertEquals("row from the top", 0, board.addEntry(0, "A", 300));
			assertEquals(1, board.addEntry(0, "B", 100));
			// addEntry returns the row it took. A 300 takes row 0 and B 100 row 1. C 300 takes row
			// 1, below A. The 200 takes row 2 below both 300s, pushing B to row 3.
			assertEquals("an equal score goes below", 1, board.addEntry(0, "C", 300));
			assertEquals(2, board.addEntry(0, "", 200));
			assertEquals("积分榜|A|300|C|300||200|B|100|---|0|---|0|---|0|---|0|---|0|---|0", text(BOARD, 2));
			String[] rows = new HighScoreStore(main).getEntry(0);
			assertEquals("300", rows[18]);
			assertEquals("A", rows[19]);
			assertEquals("200", rows[14]);
			assertNull("an empty name reads back as none", rows[15]);

			// Six more scores, 1001 to 1006, fill all ten rows and leave B's 100 the lowest, so
			// 100 is refused and 101 replaces B in row 9.
			for (int i = 1; i <= 6; i++) {
				board.addEntry(0, "D" + i, 1000 + i);
			}
			assertFalse("the lowest of ten", board.qualifies(0, 100));
			assertEquals(-1, board.addEntry(0, "E", 100));
			assertTrue(board.qualifies(0, 101));
			assertEquals(9, board.addEntry(0, "E", 101));
			assertTrue(text(BOARD, 2).endsWith("|C|300||200|E|101"));
		} finally {
			ScoreScreens.relaunch(BOARD);
		}
	}

	@Test
	public void eachTableIsJudgedByItsOwnLowestAndAnUnreadableOneStaysEmpty() throws Exception {
		MIDlet main = Emulator.start();
		delete(BOARD);
		try {
			new HighScoreStore(main).initStore(new String[] {"甲", "乙"}, 0, 0);
			HighScoreStore board = new HighScoreStore(main);
			for (int i = 1; i <= 10; i++) {
				board.addEntry(1, "B", 100 * i);
			}
			// Table 0 is still all zeros, so 1 enters there, while table 1 needs more than its own
			// lowest of 100.
			assertTrue(board.qualifies(0, 1));
			assertFalse("table 1's lowest is 100", board.qualifies(1, 100));
			RecordStore rs = RecordStore.openRecordStore(BOARD, false);
			// Record 3 is table 1's text. Without it, the reloaded store still reads table 0 from
			// record 2 and leaves table 1 nameless.
			rs.deleteRecord(3);
			rs.closeRecordStore();
			HighScoreStore damaged = new HighScoreStore(main);
			assertEquals("甲", damaged.getName(0));
			assertNull(damaged.getName(1));
		} finally {
			ScoreScreens.relaunch(BOARD);
		}
	}

	@Test
	public void lookupTextGivesTheValueAfterTheKey() {
		ScoreScreens.relaunch(); // reads soco.bin
		assertEquals("000000", ScoreRankScreen.lookupText("TBid"));
		assertEquals("400,P0", ScoreRankScreen.lookupText("计费点_信息_0"));
		assertEquals("http://localhost/more-games", ScoreRankScreen.lookupText("更多游戏_链接地址"));
		// assertSame checks identity, so for this key and for null, lookupText hands back the ""
		// literal itself, not just an equal string.
		assertSame("the empty literal ends ChargeManager's count", "", ScoreRankScreen.lookupText("计费点_信息_7"));
		assertSame("", ScoreRankScreen.lookupText(null));
	}
}
