/*
 * Loads small scene files into SceneMap and checks what it reads, what it draws at a camera
 * position, and what it frees on release. ImageCache's static fields are saved before each test
 * builds a new cache, and restored afterwards, so later tests see the cache as it was. Pixel
 * colours are compared with the alpha byte masked off.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * SceneMap reading engine/small.sce as CodeBuilder.load does: a 48x32 map of 16-pixel tiles, image
 * slots "engine/none" (no file) and "engine/sheet" (red, green / blue, white tiles), one layer
 *   [sheet 0][sheet 1][empty]
 *   [sheet 17][none 0][sheet 16]
 * collision {0 1 0 / 8 0 0}, a player spawn (182) at (24,30) and a block (180) at (40,8).
 */
public class SceneMapTest {
	private static final int BLACK = 0, RED = 0xFF0000, GREEN = 0xFF00, BLUE = 0xFF, WHITE = 0xFFFFFF;
	/**
	 * Holds ImageCache's static fields from before the test, which restoreCache puts back.
	 */
	private Statics saved;
	private ImageCache cache;
	private SceneMap scene;

	@Before
	public void loadScene() throws Exception {
		Emulator.device();
		saved = new Statics(ImageCache.class);
		cache = new ImageCache();
		scene = new SceneMap();
		scene.loadScene("engine/small");
	}

	@After
	public void restoreCache() throws Exception {
		saved.restore();
	}

	@Test
	public void readsSizesObjectsAttributesAndCollision() throws Exception {
		// 48x32 pixels in 16-pixel cells gives 3 columns and 2 rows.
		assertEquals("map size in 16-pixel cells", 3, scene.mapCols);
		assertEquals(2, scene.mapRows);
		assertEquals(16, scene.tileWidth);
		assertEquals(1, scene.layerCount);
		assertEquals("engine/none", scene.getBgImageName());
		assertArrayEquals(new short[] {182, 180}, scene.tileIds);
		assertArrayEquals(new int[] {24, 40}, scene.animStart);
		assertArrayEquals(new int[] {30, 8}, scene.animEnd);
		assertArrayEquals(new short[] {-22545, 4381, -10225}, scene.entryParams[1]);
		assertEquals(-35, scene.entryBytes[1][0]);
		assertEquals(123456, scene.entryInts[1][1]);
		assertEquals(-7, scene.entryShorts[1][2]);
		assertEquals(0, scene.entryShorts[0][0]);
		// Arguments are column then row: (1,0) reads 1 and (0,1) reads 8 from the grid. Column 3
		// and row -1 lie outside it.
		byte[] cells = {scene.getCollision(0, 0), scene.getCollision(1, 0), scene.getCollision(0, 1),
				scene.getCollision(3, 0), scene.getCollision(0, -1)};
		assertArrayEquals("outside the grid is solid", new byte[] {0, 1, 8, 1, 1}, cells);

		// After reloadAll, the images are already in the cache, so loading the same scene again
		// leaves loadListSize at 0.
		cache.reloadAll();
		scene.loadScene("engine/small");
		assertEquals("loaded again, the scene keeps its images", 0, ImageCache.loadListSize);
		scene.release();
		for (Image image : ImageCache.images) {
			assertNull("released once, each image is freed", image);
		}
	}

	@Test
	public void drawsEachCellsTileFromItsSheetAtTheCamera() throws Exception {
		cache.reloadAll();
		Image screen = Image.createImage(320, 240);
		Graphics g = screen.getGraphics();
		g.setColor(BLACK);
		g.fillRect(0, 0, 320, 240);
		// At camera (0,0), each cell is sampled at its middle (x 8, 24, 40; y 8, 24). The empty
		// cell and the cell from the image-less slot stay black.
		scene.drawScene(g, 0, 0, 0);
		assertArrayEquals("cell middles, the top row then the bottom row; (56,8) is past the map",
				new int[] {RED, GREEN, BLACK, WHITE, BLACK, BLUE, BLACK},
				rgb(screen, new int[] {8, 8, 24, 8, 40, 8, 8, 24, 24, 24, 40, 24, 56, 8}));
		g.fillRect(0, 0, 320, 240);
		// Camera x 8 and y 16 shift the bottom row to the top, with its cells at x -8..8, 8..24
		// and 24..40, so samples at 4, 16 and 30 give white, black and blue. x 44 lies past the
		// map's 40-pixel right edge, and y 24 below its bottom edge at 16.
		scene.drawScene(g, 0, 8, 16);
		assertArrayEquals("the bottom row, shifted left half a cell, at the top",
				new int[] {WHITE, BLACK, BLUE, BLACK, BLACK},
				rgb(screen, new int[] {4, 8, 16, 8, 30, 8, 44, 8, 4, 24}));
	}

	@Test
	public void aLaterSceneKeepsNothingOfTheLastAndReadsItsStrings() throws Exception {
		// engine/open: 32x16, no collision, one object with a string "ab" then the short 7
		scene.loadScene("engine/open");
		assertEquals("without a grid nothing blocks", 0, scene.getCollision(1, 0));
		assertEquals("ab", scene.entryStrings[0][0]);
		assertEquals(7, scene.entryShorts[0][1]);
	}

	/** The colours at the points {x0, y0, x1, y1, ...}. */
	private static int[] rgb(Image image, int[] points) {
		int[] out = new int[points.length / 2];
		for (int i = 0; i < out.length; i++) {
			image.getRGB(out, i, 1, points[2 * i], points[2 * i + 1], 1, 1);
			// getRGB fills out[i] with one pixel. Masking drops the alpha byte so the pixel
			// compares with the plain RGB constants.
			out[i] &= 0xFFFFFF;
		}
		return out;
	}
}
