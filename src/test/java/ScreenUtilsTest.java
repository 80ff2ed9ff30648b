import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** ScreenUtils' byte helpers (the save's ints) and the wall and box helpers as the battle uses them. */
public class ScreenUtilsTest {
	@Test
	public void intsAreFourBytesBigEndian() {
		assertArrayEquals(new byte[] {1, 2, 3, 4}, ScreenUtils.intToBytes(0x01020304));
		assertArrayEquals(new byte[] {-1, -1, -1, -2}, ScreenUtils.intToBytes(-2));
		assertEquals(0x01020304, ScreenUtils.bytesToInt(new byte[] {1, 2, 3, 4}));
		assertEquals(200, ScreenUtils.bytesToInt(new byte[] {0, 0, 0, (byte) 200}));
		assertEquals(Integer.MIN_VALUE, ScreenUtils.bytesToInt(new byte[] {(byte) 0x80, 0, 0, 0}));
		assertEquals(-50000, ScreenUtils.bytesToInt(ScreenUtils.intToBytes(-50000)));
	}

	@Test
	public void boxesOverlapOnlyWhenTheyShareArea() {
		int[] hero = {92, 18, 16, 32}; // x, y, width, height as Sprite.getRect gives them
		assertEquals(1, ScreenUtils.boxesOverlap(hero, new int[] {100, 40, 40, 50}));
		assertEquals(1, ScreenUtils.boxesOverlap(hero, new int[] {96, 20, 4, 4}));
		assertEquals("edges touching", 0, ScreenUtils.boxesOverlap(hero, new int[] {108, 18, 10, 32}));
		assertEquals("apart in height only", 0, ScreenUtils.boxesOverlap(hero, new int[] {92, 60, 16, 32}));
		assertEquals(0, ScreenUtils.boxesOverlap(hero, null));
	}

	@Test
	public void aRoomMarksTheNeighboursItsDoorsOpenOnto() {
		short[][] grid = new short[4][3]; // row 0 is the map's header, as in the battle's room map
		grid[0] = new short[4];
		grid[2][1] = 0x80 | 2 | 4 | 8; // revealed, doors right, down and left
		grid[2][0] = 0x80;
		ScreenUtils.revealRooms(grid, 1, 2);
		assertEquals(64, grid[2][2]);
		assertEquals(64, grid[3][1]);
		assertEquals("already revealed", 0x80, grid[2][0]);
		assertEquals("no door up", 0, grid[1][1]);
	}
}
