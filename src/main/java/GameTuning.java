/**
 * Holds game-wide tuning: jump physics speeds scaled from a screen or row size, plus per-row
 * tables of platform and hazard intervals, minimum intervals, unlock points and decay rates. The
 * four speeds are mutable statics seeded from SCREEN_SIZE at class load and recomputed together by
 * updateSpeeds, so gravity, steering and acceleration follow from the latest jumpSpeed.
 */
public final class GameTuning
{
	public static final int		SCREEN_SIZE	= 128;

	/**
	 * With SCREEN_SIZE 128: 22*128/320 = 8, so jumpSpeed is 8, gravity 1, maxSteerSpeed 4 and
	 * steerAcceleration 1.
	 */
	public static int jumpSpeed         = Math.max(22 * SCREEN_SIZE / 320, 6);

	public static int gravity           = Math.max(jumpSpeed / 6, 1);

	public static int maxSteerSpeed     = Math.max(jumpSpeed / 2, 1);

	public static int steerAcceleration = Math.max(maxSteerSpeed / 4, 1);

	public static final int screenWidth = SCREEN_SIZE;

	public static final int moveStep = 1;

	public static final int verticalMoveStep = 1;

	/**
	 * Three rows of nine columns, where a column index means the same thing across all four
	 * platform tables; the third row is zero except column 3.
	 */
	public static final int[][] platformIntervals = { { 1, 5, 7, 10, 12, 12, 3, 23, 8 }, { 1, 10, 7, 5, 7, 12, 3, 23, 8 }, { 0, 0, 0, 1, 0, 0, 0, 0, 0 } };

	public static final int[][] platformMinIntervals = { { 1, 3, 3, 2, 3, 3, 3, 17, 3 }, { 1, 3, 3, 2, 3, 3, 3, 17, 3 }, { 0, 0, 0, 1, 0, 0, 0, 0, 0 } };

	public static final int[][] platformUnlockSegments = { { 0, 4, 8, 5, 14, 12, 2, 8, 0 }, { 0, 4, 8, 4, 8, 12, 2, 8, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0 } };

	public static final int[][] platformDecayRates = { { 0, 1, 0, 1, 1, 1, 1, 2, 1 }, { 0, 1, 0, 1, 1, 1, 1, 2, 1 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0 } };

	public static final int[] hazardIntervals = { 14, 12, 10, 10, 10 };

	public static final int[] hazardMinIntervals = { 7, 7, 7, 7, 7 };

	public static final int[] hazardDecayRates = { 3, 3, 3, 3, 3 };

	public static final int minImmunity = 1;

	public static final int[] spreadGrowthIntervals = { 3, 3, 3, 3, 3 };

	/**
	 * Private so the class is used only through its static members.
	 */
	private GameTuning()
	{}

	/**
	 * Order matters because each speed derives from the previous one. Example: spacing 128 gives
	 * 96, 16, 48, 12, and spacing 0 gives 6, 1, 3, 1.
	 */
	public static void updateSpeeds(int rowSpacing)
	{
		// Three quarters of the row spacing, floored at 6 so small spacings still give a usable
		// jump; for example spacing 10 gives 30/4 = 7.
		jumpSpeed = Math.max(3 * rowSpacing / 4, 6);
		gravity = Math.max(jumpSpeed / 6, 1);
		maxSteerSpeed = Math.max(jumpSpeed / 2, 1);
		steerAcceleration = Math.max(maxSteerSpeed / 4, 1);
	}
}
