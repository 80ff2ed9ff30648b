/**
 * Static shared state: a three-by-three stat byte table made once, and player data that reset
 * renews.
 */
public final class GameState {
	public static int[] hpValues;
	public static int[] maxValues;
	public static Sprite player;
	public static byte[][] levelStats;

	public static void reset() {
		player = null;
		hpValues = new int[1];
		maxValues = new int[1];
	}

	static {
		levelStats = new byte[][]{new byte[3], new byte[3], new byte[3]};
	}
}
