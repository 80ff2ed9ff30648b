import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/**
 * A charge point's prompt from soco.bin, the text message through SmsSender and the billing
 * stand-in, the result reported to the game, and ChargeManager's record 1 in "~Game". The shop
 * scene (-31) is reached by setting nextScene: no menu leads there (left as it is).
 */
public class ChargeTest {
	private static final String CHARGES = "~Game";
	/** Points 0-6 in soco.bin, then the count loop's one past the end: 8 flags, then the checksum. */
	private static final byte[] FRESH = {1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0};

	@After
	public void refuse() {
		Connection.setAccepting(false);
	}

	/** The shop, with its cursor on 激活正版 (each test leaves it there). */
	private static MainGameScreen shop() {
		MainGameScreen game = ScoreScreens.mainMenu();
		MainGameScreen.nextScene = -31;
		assertTrue(ScoreScreens.shows(game).contains("购买金币"));
		return game;
	}

	/** Selects the shop's entry and waits for the charge screen. */
	private static void choose(ScoreRankScreen charge) {
		Emulator.key(-6);
		Emulator.frame();
		ScoreScreens.current(charge);
	}

	/** Presses 发送, sees "正在发送..." while the stand-in is held, then waits for the answer the screen gives. */
	private static void send(ScoreRankScreen charge, String answer) {
		synchronized (Connection.class) {
			charge.keyPressed(-6);
			ScoreScreens.untilShown(charge, "正在发送...");
		}
		ScoreScreens.untilShown(charge, answer);
	}

	@Test
	public void unpaidChargeRecordsNothingAndKeepsTheShopLocked() {
		ScoreRankScreen charge = ScoreScreens.relaunch(CHARGES);
		MainGameScreen game = shop();
		choose(charge); // 激活正版: charge point 0
		String prompt = ScoreScreens.shows(charge);
		assertTrue(prompt, Emulator.text(prompt).contains("激活正版，开启完整游戏内容。温馨提示：只需支付费用4.00元"));
		assertTrue(prompt, prompt.contains("发送@") && prompt.contains("取消@"));
		send(charge, "发送失败，请检查网络");
		ScoreScreens.backToGame(charge, game);

		assertArrayEquals(FRESH, Emulator.record(CHARGES, 1));
		Emulator.key(-2); // 购买金币 still asks for 激活正版 first
		Emulator.frame();
		Emulator.key(-6);
		assertTrue(ScoreScreens.shows(game).contains("请先激活正版"));
		Emulator.key(-6);
		Emulator.frame();
		Emulator.key(-1);
		Emulator.frame();
		Emulator.key(-7);
		Emulator.frame();
		assertEquals(-6, MainGameScreen.sceneState);
	}

	@Test
	public void paidChargesAreRecordedAndRewarded() throws Exception {
		ScoreRankScreen charge = ScoreScreens.relaunch(CHARGES);
		MainGameScreen game = shop();
		Field unlockedField = MainGameScreen.class.getDeclaredField("unlocked"), saveField = MainGameScreen.class.getDeclaredField("saveData");
		unlockedField.setAccessible(true);
		saveField.setAccessible(true);
		boolean[] unlocked = ((boolean[]) unlockedField.get(null)).clone();
		byte[] saveData = ((byte[]) saveField.get(null)).clone();
		byte[] saved = Emulator.record("GameName05", 1);
		int gold = MainGameScreen.gold;
		try {
			Connection.setAccepting(true);
			choose(charge); // 激活正版: point 0, 4.00 yuan
			send(charge, "发送完毕，请返回游戏");
			ScoreScreens.backToGame(charge, game);
			assertArrayEquals(new byte[] {0, 1, 1, 1, 1, 1, 1, 1, (byte) 0x90, 1, 0, 0}, Emulator.record(CHARGES, 1));

			Emulator.key(-2); // 购买金币: point 1, 2.00 yuan, now open
			Emulator.frame();
			choose(charge);
			assertTrue(Emulator.text(ScoreScreens.shows(charge)).contains("获得金币50000。温馨提示：只需支付费用2.00元"));
			send(charge, "发送完毕，请返回游戏");
			assertEquals(gold, MainGameScreen.gold); // the reward comes on closing
			ScoreScreens.backToGame(charge, game);
			assertEquals(gold + 50000, MainGameScreen.gold);
			assertArrayEquals(new byte[] {0, 0, 1, 1, 1, 1, 1, 1, (byte) 0x58, 2, 0, 0}, Emulator.record(CHARGES, 1));
			Emulator.key(-1);
			Emulator.frame();
			Emulator.key(-7);
			Emulator.frame();
			assertEquals(-6, MainGameScreen.sceneState);
		} finally {
			MainGameScreen.gold = gold;
			System.arraycopy(unlocked, 0, unlockedField.get(null), 0, unlocked.length);
			System.arraycopy(saveData, 0, saveField.get(null), 0, saveData.length);
			if (saved != null) {
				RecordStore rs = RecordStore.openRecordStore("GameName05", false);
				rs.setRecord(1, saved, 0, saved.length);
				rs.closeRecordStore();
			}
			ScoreScreens.relaunch(CHARGES);
		}
	}

	@Test
	public void aPointMissingFromSocoBinGivesItsError() {
		ScoreRankScreen charge = ScoreScreens.relaunch(CHARGES);
		MainGameScreen game = ScoreScreens.mainMenu();
		charge.open(7, game); // soco.bin has points 0-6
		ScoreScreens.current(charge);
		assertTrue(ScoreScreens.shows(charge).contains("错误405"));
		ScoreScreens.backToGame(charge, game);
		assertArrayEquals(FRESH, Emulator.record(CHARGES, 1));
	}

	@Test
	public void recordOneKeepsFlagsAndALittleEndianChecksum() throws Exception {
		ScoreScreens.relaunch(CHARGES);
		assertArrayEquals("a fresh store", FRESH, Emulator.record(CHARGES, 1));
		RecordStore rs = RecordStore.openRecordStore(CHARGES, false);
		rs.setRecord(1, new byte[] {0, 0, 0}, 0, 3);
		rs.closeRecordStore();
		ScoreRankScreen relaunched = ScoreScreens.relaunch();
		assertArrayEquals("a record of the wrong length is reset", FRESH, Emulator.record(CHARGES, 1));
		assertFalse(relaunched.hasItem(0));

		byte[] bought = {0, 1, 1, 1, 1, 0, 1, 1, (byte) 0x58, 2, 0, 0}; // points 0 and 5, 600 fen paid
		rs = RecordStore.openRecordStore(CHARGES, false);
		rs.setRecord(1, bought, 0, bought.length);
		rs.closeRecordStore();
		relaunched = ScoreScreens.relaunch();
		assertTrue("a kill's x4 experience reads point 5", relaunched.hasItem(5));
		ScoreScreens.relaunch(CHARGES);
	}
}
