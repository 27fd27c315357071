public final class GameTuning
{
	public static final int		SCREEN_SIZE	= Math.min(128, 128);

	/**
	 * With SCREEN_SIZE 128: 22*128/320 = 8, so baseSize is 8, cellSize 1, rowHeight 4 and itemGap
	 * 1.
	 */
	public static int baseSize     = Math.max(22 * SCREEN_SIZE / 320, 6);

	public static int cellSize     = Math.max(baseSize / 6, 1);

	public static int rowHeight    = Math.max(baseSize / 2, 1);

	public static int itemGap      = Math.max(rowHeight / 4, 1);

	public static final int screenWidth = SCREEN_SIZE;

	public static final int minOne = Math.max(1, 1);

	/**
	 * Evaluates to 1.
	 */
	public static final int minZero = Math.max(0, 1);

	public static final int[][] presetA = { { 1, 5, 7, 10, 12, 12, 3, 23, 8 }, { 1, 10, 7, 5, 7, 12, 3, 23, 8 }, { 0, 0, 0, 1, 0, 0, 0, 0, 0 } };

	public static final int[][] presetB = { { 1, 3, 3, 2, 3, 3, 3, 17, 3 }, { 1, 3, 3, 2, 3, 3, 3, 17, 3 }, { 0, 0, 0, 1, 0, 0, 0, 0, 0 } };

	public static final int[][] presetC = { { 0, 4, 8, 5, 14, 12, 2, 8, 0 }, { 0, 4, 8, 4, 8, 12, 2, 8, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0 } };

	public static final int[][] presetD = { { 0, 1, 0, 1, 1, 1, 1, 2, 1 }, { 0, 1, 0, 1, 1, 1, 1, 2, 1 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0 } };

	public static final int[] sizesA = { 14, 12, 10, 10, 10 };

	public static final int[] sizesB = { 7, 7, 7, 7, 7 };

	public static final int[] sizesC = { 3, 3, 3, 3, 3 };

	public static final int minImmunity = Math.max(1, 1);

	public static final int[] sizesD = { 3, 3, 3, 3, 3 };

	private GameTuning()
	{}

	/**
	 * Order matters because each size derives from the previous one. Example: width 128 gives 96,
	 * 16, 48, 12, and width 0 gives 6, 1, 3, 1.
	 */
	public static void updateSizes(int canvasWidth)
	{
		baseSize = Math.max(3 * canvasWidth / 4, 6);
		cellSize = Math.max(baseSize / 6, 1);
		rowHeight = Math.max(baseSize / 2, 1);
		itemGap = Math.max(rowHeight / 4, 1);
	}
}
