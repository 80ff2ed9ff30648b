/*
 * Checks that mapActionCode gives each raw key and its letter alias the same action. It also
 * checks that select (-20 or 20) yields 5 only while sceneState is -7.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The key map MainGameScreen.keyPressed applies to every key code. */
public class ActionCodeMapperTest {
	@Test
	public void aKeyAndItsQwertyLetterGiveOneActionAndSelectFiresOnlyInBattle() throws Exception {
		// Each row is a key, its letter alias and the expected action; '2' and 'n' both expect
		// -100.
		int[][] keys = {{-1, 't', 2}, {-2, 'b', 8}, {-3, 'f', 4}, {-4, 'h', 6}, {-5, 'g', 5}, {-6, 21, 10},
				{-7, 22, 11}, {'1', 'r', 1}, {'3', 'y', 3}, {'7', 'v', 7}, {'*', '*', 12}, {'m', 'm', 48}, {'2', 'n', -100}};
		for (int[] k : keys) {
			assertEquals("key " + k[0], k[2], ActionCodeMapper.mapActionCode(k[0]));
			assertEquals("key " + k[1], k[2], ActionCodeMapper.mapActionCode(k[1]));
		}
		// saved.restore() runs in finally, so it still runs after a failed assertion.
		Statics saved = new Statics(MainGameScreen.class);
		try {
			MainGameScreen.sceneState = -7;
			assertEquals(5, ActionCodeMapper.mapActionCode(-20));
			assertEquals(5, ActionCodeMapper.mapActionCode(20));
			MainGameScreen.sceneState = -14;
			assertEquals("elsewhere select is the left soft key", 10, ActionCodeMapper.mapActionCode(-20));
		} finally {
			saved.restore();
		}
	}
}
