public final class GameState {
	public static int[] scores;
	public static int[] times;
	public static Sprite player;
	public static byte[][] levelStats;

	public static void reset() {
		player = null;
		scores = new int[1];
		times = new int[1];
	}

	static {
		// Three rows of three stats, indexed [selectedRole][stat] by Balance.applyBonus.
		levelStats = new byte[][]{new byte[3], new byte[3], new byte[3]};
	}
}
