/*
 * End-to-end tests that run the real MIDlet under MicroEmulator through the Game helper: they
 * press and hold keys, touch the screen, set GameBase's random to a fixed seed and wait for scene
 * numbers and field values. Each test keeps its Game in one field, and the @After method stops it
 * whether the test passed or failed. Record checks copy the saved record store into
 * JumpingMonkey.recordBuffer, so the static readers that RulesTest checks decode it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;

/** The jobs of a run, played on the real MIDlet. Seed 4 climbs in mode 0, seed 10 falls at once. */
public class RunJobsTest
{
	/**
	 * Stays null if a test fails before starting a game, which stopGame checks.
	 */
	private Game	game;

	@After
	public void stopGame() throws Exception
	{
		if (game != null)
		{
			game.stop();
		}
	}

	private Object player() throws Exception
	{
		return game.get("GameData", "player");
	}

	@Test
	public void modeSelectWrapsBothWaysAndStartsTheChosenMode() throws Exception
	{
		game = Game.start(null);
		game.toMainMenu(false);
		game.choose(0);
		game.waitForScene(21);
		// The mode starts at 0 and wraps among three: left goes 0 to 2, right 2 to 0, then right
		// twice gives 1 and 2, and left goes back to 1.
		int[] keys = { Game.LEFT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.LEFT };
		int[] modes = { 2, 0, 1, 2, 1 };
		for (int i = 0; i < keys.length; i++)
		{
			game.hold(keys[i], 2);
			// The slide is over once the selected mode has caught up with the target.
			game.waitFor("the slide", () -> game.integer("JumpingMonkey", "charSelected") == game.integer("JumpingMonkey", "charTarget"));
			assertEquals(modes[i], game.integer("JumpingMonkey", "charSelected"));
		}
		game.key(Game.FIRE);
		game.waitForScene(9);
		// Mode 1 was chosen, and the run's level index follows it.
		assertEquals(1, game.integer("GameData", "levelIndex"));
		game.waitForScene(10);
		game.frames(2);
		assertTrue((Boolean) game.call("GameData", "isMenuOpen"));
	}

	@Test
	public void aRunStepsThroughTheHelpThenBouncesAndClimbs() throws Exception
	{
		game = Game.start(null);
		game.toMainMenu(false);
		game.choose(0);
		game.waitForScene(21);
		// The seed is set before Fire starts the run, so its platforms come out the same each
		// time.
		game.set("GameBase", "random", new java.util.Random(4L));
		game.key(Game.FIRE);
		game.waitForScene(10);
		game.frames(2);
		// Three boxes come in turn, the selection counting 0, 1, 2 as each Fire moves on.
		for (int box = 0; box < 3; box++)
		{
			assertTrue((Boolean) game.call("GameData", "isMenuOpen"));
			assertEquals(box, game.integer("GameData", "menuSelection"));
			game.key(Game.FIRE);
		}
		assertFalse((Boolean) game.call("GameData", "isMenuOpen"));
		// The best record's line stands 2299 rows of 16 pixels up, lowered by its 3-pixel height.
		Object[] labels = (Object[]) game.get("GameData", "labelSprites");
		assertEquals(-16 * (2300 - 1) + 3, (int) (Integer) Game.of(labels[0], "posY"));

		// Falling shows as positive moveY and bouncing as negative; progress of 5 and a camera y
		// below 0 show the climb.
		game.waitFor("a fall", () -> (Integer) Game.of(player(), "moveY") > 0);
		game.waitFor("a bounce", () -> (Integer) Game.of(player(), "moveY") < 0);
		game.waitFor("the climb", () -> game.integer("GameData", "progress") >= 5);
		assertTrue(game.integer("GameData", "cameraY") < 0);
	}

	@Test
	public void heldKeysAndTouchedThirdsSteerAndJumpAgain() throws Exception
	{
		game = Game.start(null);
		game.toMainMenu(false);
		game.play(0, 4L);
		game.hold(Game.RIGHT, 3);
		assertTrue(game.integer("GameData", "scrollDelta") > 0);
		// Touches at x 10, 64 and 120 fall in the left, middle and right thirds of a 128-pixel
		// screen, whose borders lie near 43 and 85.
		game.touch("Pressed", 10, 64);
		game.waitFor("steering left", () -> game.integer("GameData", "scrollDelta") < 0);
		game.touch("Released", 10, 64);
		game.touch("Pressed", 64, 64);
		game.waitFor("the jump in the air", () -> (Boolean) game.get("GameData", "airJump"));
		game.touch("Released", 64, 64);
		game.touch("Pressed", 120, 64);
		game.waitFor("steering right", () -> game.integer("GameData", "scrollDelta") > 0);
		game.touch("Released", 120, 64);
	}

	@Test
	public void pauseContinuesRestartsOrLeavesTheRun() throws Exception
	{
		game = Game.start(null);
		game.toMainMenu(true);
		game.play(0, 4L);
		// With toMainMenu(true) the first track slot holds 2 during the run, and pausing sets it
		// to -1.
		assertEquals(2, ((int[]) game.get("AudioManager", "tracks"))[0]);
		game.key(Game.LEFT_SOFT);
		game.waitForScene(8);
		assertEquals(-1, ((int[]) game.get("AudioManager", "tracks"))[0]);
		// Help releases the pick-up sheet that the run still draws.
		game.choose(2);
		game.waitForScene(7);
		game.key(Game.RIGHT_SOFT);
		game.waitForScene(8);
		game.choose(0);
		game.waitForScene(10);
		game.waitFor("the run to go on", () -> game.integer("GameData", "progress") > 0);

		game.key(Game.LEFT_SOFT);
		game.waitForScene(8);
		// The restart path passes scenes 18 and 15, where progress is back to 0 before the run
		// starts again.
		game.choose(1);
		game.waitForScene(18);
		game.choose(1);
		game.waitForScene(15);
		assertEquals(0, game.integer("GameData", "progress"));
		game.waitForScene(10);
		game.frames(2);
		assertTrue((Boolean) game.call("GameData", "isMenuOpen"));

		// After the restart the help boxes are open again, and the test expects four left soft
		// presses to get through them to scene 8.
		game.key(Game.LEFT_SOFT);
		game.key(Game.LEFT_SOFT);
		game.key(Game.LEFT_SOFT);
		game.key(Game.LEFT_SOFT);
		game.waitForScene(8);
		game.choose(3);
		game.waitForScene(20);
		game.choose(1);
		game.waitForScene(4);
		// Leaving the run frees the player and resource slot 3.
		assertNull(player());
		assertNull(((Object[]) game.get("GameData", "resources"))[3]);
	}

	/** The name and the run's score stand in mode 0's lowest slot of the saved store. */
	private void assertSavedInLowestSlot(RecordStoreManager store, String name) throws Exception
	{
		byte[] saved = Game.saved(store);
		// recordBuffer is static, so the saved bytes replace whatever earlier tests left there.
		System.arraycopy(saved, 0, JumpingMonkey.recordBuffer, 0, saved.length);
		int progress = game.integer("GameData", "progress");
		assertTrue(progress > 0);
		assertEquals(name, JumpingMonkey.readRecordName(0, 0).trim());
		// The score saved is the run's progress.
		assertEquals(progress, JumpingMonkey.readRecordScore(0, 0));
	}

	@Test
	public void gameOverLeadsToNameEntryOnlyWhenTheScoreBeatsTheLowestRecord() throws Exception
	{
		game = Game.start(null);
		game.toMainMenu(false);
		// Seed 10 falls at once; with no store given, scene 16 goes on to the score scene 17, and
		// with low records to the name entry scene 19.
		game.play(0, 10L);
		game.waitForScene(16);
		game.waitForScene(17);
		game.stop();

		game = Game.start(Game.storeWithLowRecords());
		game.toMainMenu(false);
		game.play(0, 10L);
		game.waitForScene(16);
		game.waitForScene(19);
	}

	@Test
	public void theNameFormSavesANameButNotABlankOne() throws Exception
	{
		RecordStoreManager store = Game.storeWithLowRecords();
		game = Game.start(store);
		game.toMainMenu(false);
		game.play(0, 10L);
		game.waitForScene(19);
		// A name of only spaces leaves the form in scene 19.
		game.submitName("   ");
		assertEquals(19, game.scene());
		game.submitName("Tester");
		game.waitForScene(4);
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		// The save is checked only once the canvas is current again.
		game.waitFor("the game to be shown again", () -> display.getCurrent() == game.canvas);

		assertSavedInLowestSlot(store, "Tester");
	}

	@Test
	public void aKeypadPhoneTakesTheNameOnTheCanvasByMultiTap() throws Exception
	{
		RecordStoreManager store = Game.storeWithLowRecords();
		// On the keypad device the name is typed on the canvas, with no form shown.
		game = Game.start(store, "--device", "org/microemu/device/default/keypad.xml");
		game.toMainMenu(false);
		game.play(0, 10L);
		game.waitForScene(19);
		game.frames(3);
		assertSame(game.canvas, Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent());
		// One right soft press per letter of 'Player' clears the name.
		for (int i = "Player".length(); i > 0; i--)
		{
			game.key(Game.RIGHT_SOFT);
		}
		assertEquals("", game.get("JumpingMonkey", "playerName"));
		game.key(Game.LEFT_SOFT);
		assertEquals(19, game.scene());
		// Multi-tap: two presses of 2 give its second letter 'b', one press of 6 gives 'm'.
		game.key(Canvas.KEY_NUM2);
		game.key(Canvas.KEY_NUM2);
		game.key(Canvas.KEY_NUM6);
		assertEquals("bm", game.get("JumpingMonkey", "playerName"));
		game.key(Game.LEFT_SOFT);
		game.waitForScene(4);
		assertSavedInLowestSlot(store, "bm");
	}

	@Test
	public void theScoreScreenGoesToTheMenuOrPlaysTheModeAgain() throws Exception
	{
		game = Game.start(null);
		game.toMainMenu(false);
		game.play(1, 10L);
		game.waitForScene(17);
		// Reseeding with 10 makes the replayed run fall at once as well.
		game.set("GameBase", "random", new java.util.Random(10L));
		// Right soft plays mode 1 again through its help in scene 9; left soft on the score screen
		// then goes to scene 4.
		game.key(Game.RIGHT_SOFT);
		game.waitForScene(9);
		assertEquals(1, game.integer("GameData", "levelIndex"));
		game.closeHelp();
		game.waitForScene(17);
		game.key(Game.LEFT_SOFT);
		game.waitForScene(4);
	}

	@Test
	public void hidingTheGameDuringARunOpensThePauseMenu() throws Exception
	{
		game = Game.start(null);
		game.toMainMenu(false);
		game.play(0, 4L);
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		// Showing another screen hides the canvas; on return the run waits in scene 8 with its
		// player kept.
		display.setCurrent(new Form("call"));
		game.waitFor("the game to be hidden", () -> !game.canvas.isShown());
		display.setCurrent(game.canvas);
		game.waitForScene(8);
		assertNotNull(player());
	}
}
