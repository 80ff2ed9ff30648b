/*
 * Binds sprite type 49 to a test animation file, then checks frame timing, mirrored drawing and
 * hit-box geometry by reading pixels and rectangles. The @Before hook loads that file, reloads the
 * image cache and places the sprite at (120,50); @After restores the touched statics.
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
 * A sprite of type 49 bound to engine/small.anj through AnimLoader: one part, the top half of
 * engine/sheet (red | green, 32x16) drawn at (-16,-16); frame 0 with hit box 51 (0,-8) 24x16,
 * frame 1 mirrored, 2 px lower, with box 52 (10,-8) 20x10 and box 51 (4,-4) 0x12; action 0 =
 * frames 0, 1, 0 from ticks 0, 3, 6 and action 1 = frame 1.
 */
public class AnimationTest {
	private static final int BLACK = 0, RED = 0xFF0000, GREEN = 0xFF00;
	private Statics saved;
	private Sprite sprite;

	@Before
	public void bindSprite() throws Exception {
		Emulator.device();
		saved = new Statics(ImageCache.class, SpriteTables.class);
		ImageCache cache = new ImageCache();
		// The name is set on each slot that maps to type 49, not just the first.
		for (int i = 0; i < SpriteTables.spriteIndexMap.length; i++) {
			if (SpriteTables.spriteIndexMap[i] == 49) {
				SpriteTables.spriteNames[i] = "engine/small";
			}
		}
		AnimLoader loader = new AnimLoader();
		loader.load(1, new short[] {49});
		cache.reloadAll();
		sprite = new Sprite((short) 49);
		sprite.moveMode = 2;
		sprite.bind(loader);
		sprite.posX = 120;
		sprite.posY = 50;
	}

	@After
	public void restore() throws Exception {
		saved.restore();
	}

	@Test
	public void framesFollowTheTicksAndAreDrawnAtTheSprite() {
		assertEquals("state 2 starts action 1", 1, sprite.frameCount);
		assertArrayEquals("mirrored", new int[] {BLACK, GREEN, GREEN, RED, RED, BLACK}, draw());
		sprite.setAnim(9);
		// setAnim(9) names no action, so the sprite gets action 0 with its three frames and
		// unmirrored colours.
		assertEquals("an unknown action falls back to the first", 3, sprite.frameCount);
		assertArrayEquals(new int[] {BLACK, RED, RED, GREEN, GREEN, BLACK}, draw());
		// Action 0 switches frame at ticks 3 and 6: two updates stay on frame 0, and the third
		// reaches tick 3 and frame 1.
		sprite.update();
		sprite.update();
		assertEquals(0, sprite.frameNum);
		sprite.update();
		assertEquals("the step starting at tick 3", 1, sprite.frameNum);
		assertArrayEquals(new int[] {BLACK, GREEN, GREEN, RED, RED, BLACK}, draw());
		// Three more updates reach tick 6, the last step, which shows frame 0 again and resets the
		// tick count to 0.
		sprite.update();
		sprite.update();
		sprite.update();
		assertEquals("the last step ends the loop", 0, sprite.frameNum);
		assertEquals(0, sprite.frameTicks);
	}

	@Test
	public void hitBoxesComeFromTheCurrentFrame() {
		sprite.posX = 100;
		sprite.setAnim(0);
		// Box 51 of frame 0 is (0,-8) 24x16 with the sprite at (100,50): x = 100 + 0 - 24/2 = 88,
		// y = 50 - 8 - 16/2 = 34.
		assertArrayEquals(new int[] {88, 34, 24, 16}, sprite.getRect(51).clone());
		assertNull(sprite.getRect(52));
		assertArrayEquals("the body box is fixed", new int[] {88, 42, 24, 8}, sprite.getRect(50).clone());
		sprite.setAnim(1);
		// Frame 1 sits 2 px lower: x = 100 + 10 - 20/2 = 100, y = 50 + 2 - 8 - 10/2 = 39.
		assertArrayEquals("the frame's offset moves its boxes", new int[] {100, 39, 20, 10}, sprite.getRect(52).clone());
		assertArrayEquals("no width: the box ends at its centre", new int[] {104, 30, 0, 12}, sprite.getRect(51).clone());

		Sprite exit = new Sprite((short) 181);
		exit.kind = 10;
		exit.parent = new ActorState();
		exit.parent.kind = -35;
		exit.posX = 600;
		exit.posY = 216;
		assertArrayEquals("an exit zone", new int[] {592, 204, 16, 32}, exit.getRect(51).clone());
		exit.parent.kind = 0;
		exit.bounds[2] = 40;
		exit.bounds[3] = 20;
		// With the bounds' size, x centres on posX (600 - 20 = 580) and y ends at posY (216 - 20 =
		// 196).
		assertArrayEquals("a zone sized by the scene, standing on its point", new int[] {580, 196, 40, 20}, exit.getRect(51).clone());
	}

	@Test
	public void aTypeWithoutItsFileDoesNotStopTheOthersLoading() {
		AnimLoader loader = new AnimLoader();
		loader.load(2, new short[] {26, 49}); // type 26 has no .anj
		assertEquals(3, loader.getFrameCount(loader.indexOfType((short) 49), 0));
	}

	/** Paints the sprite with the camera at (90,30) and reads row 10 at x 13, 14, 29, 30, 45, 46. */
	private int[] draw() {
		// The part's left edge lands at 120 - 90 - 16 = 14, so x 13 and 46 fall outside the 32 px
		// image and 29/30 straddle its red/green halves.
		Image screen = Image.createImage(320, 240);
		Graphics g = screen.getGraphics();
		g.setColor(BLACK);
		g.fillRect(0, 0, 320, 240);
		sprite.paint(g, 90, 30);
		int[] xs = {13, 14, 29, 30, 45, 46};
		int[] out = new int[xs.length];
		for (int i = 0; i < xs.length; i++) {
			screen.getRGB(out, i, 1, xs[i], 10, 1, 1);
			out[i] &= 0xFFFFFF;
		}
		return out;
	}
}
