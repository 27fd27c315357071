/*
 * Drives the real MIDlet through Game and checks what a player would see: scene numbers, fields
 * read by reflection, saved record bytes and back-buffer pixels. Each test starts its own game in
 * the game field, and stopGame ends it afterwards. Tests of what survives a restart take
 * Game.store() before stopping and pass it to the next Game.start. Timing comes only from waiting
 * on frames or scenes, within waitFor's 15 s limit.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/** The jobs of the start and the menus, played on the real MIDlet. */
public class MenuJobsTest
{
	private Game	game;

	@After
	public void stopGame() throws Exception
	{
		// Null when Game.start threw, so there is nothing to stop.
		if (game != null)
		{
			game.stop();
		}
	}

	@Test
	public void startShowsTheLogoThenLoadsThenAsksTheLanguageOnlyOnTheFirstRun() throws Exception
	{
		long start = System.currentTimeMillis();
		game = Game.start(null);
		game.waitFor("the loading logo", () -> game.get("JumpingMonkey", "loadingImage") != null);
		assertEquals(0, game.scene());
		game.waitForScene(9);
		// The logo and the loading scene together must take at least 3 s from start.
		assertTrue(System.currentTimeMillis() - start >= 3000L);
		game.waitForScene(1);
		game.waitFor("the five languages", () -> game.integer("MenuScreen", "count") == 5);

		game.choose(0);
		game.waitForScene(2);
		// The store is taken before stop ends the MIDlet; the second run reads the saved language,
		// so it goes from scene 9 straight to 2 and never shows scene 1.
		RecordStoreManager store = Game.store();
		game.stop();
		game = Game.start(store);
		game.waitForScene(9);
		game.waitForScene(2);
	}

	@Test
	public void choosingALanguageSavesItAndLoadsItsTexts() throws Exception
	{
		game = Game.start(null);
		game.waitForScene(1);
		game.choose(1);
		game.waitForScene(2);
		assertEquals(1, game.integer("JumpingMonkey", "languageIndex"));
		assertEquals("Jouer", game.text(14));
		// Byte 1 of record 1 holds the language index chosen, here 1.
		assertEquals(1, Game.saved(Game.store())[1]);
	}

	@Test
	public void theSoundAnswerLeadsToTheSplashAndAKeyToTheMainMenu() throws Exception
	{
		game = Game.start(null);
		game.waitForScene(1);
		game.choose(0);
		game.waitForScene(2);
		// AudioManager.play sets tracks at once even while audio is off, so tracks[0] shows what
		// was asked for: nothing before the answer, track 1 after yes.
		assertEquals(-1, ((int[]) game.get("AudioManager", "tracks"))[0]);
		game.choose(1);
		game.waitForScene(3);
		assertTrue((Boolean) game.get("JumpingMonkey", "soundEnabled"));
		assertEquals(1, ((int[]) game.get("AudioManager", "tracks"))[0]);
		game.frames(2);
		game.key(Game.FIRE);
		game.waitForScene(4);
	}

	@Test
	public void mainMenuWrapsAndEachChoiceOpensItsScene() throws Exception
	{
		game = Game.start(null);
		game.toMainMenu(false);
		game.frames(3);
		// From row 0, UP wraps to row 3 of the four rows, and DOWN wraps back to 0.
		game.key(Game.UP);
		assertEquals(3, game.integer("MenuScreen", "selected"));
		game.key(Game.DOWN);
		assertEquals(0, game.integer("MenuScreen", "selected"));

		int[] scenes = { 21, 22, 6, 14 };
		for (int row = 0; row < scenes.length; row++)
		{
			game.choose(row);
			game.waitForScene(scenes[row]);
			// Row 3 opens the exit question, which is left through its row 0; the other scenes are
			// left with the right soft key.
			if (row == 3)
			{
				game.choose(0);
			}
			else
			{
				game.key(Game.RIGHT_SOFT);
			}
			game.waitForScene(4);
		}
	}

	@Test
	public void tappedRowsAndSoftKeyPanelsActLikeTheKeys() throws Exception
	{
		game = Game.start(null);
		game.toMainMenu(false);
		game.frames(3);
		// y = 37 + 2 * 14 + 5 = 70 falls in the third row, taking rows as starting at 37 and 14
		// apart; it opens options, scene 6.
		game.tap(64, 37 + 2 * 14 + 5);
		game.waitForScene(6);
		// The bottom corners at y 122 act as soft keys: the right one goes back, and the left one
		// selects the row DOWN moved to (row 1, best scores).
		game.tap(120, 122);
		game.waitForScene(4);
		game.frames(3);
		game.key(Game.DOWN);
		game.tap(10, 122);
		game.waitForScene(22);
	}

	/** The pixels of the first options row while another row is selected. */
	private int[] firstRow() throws Exception
	{
		game.frames(3);
		Image buffer = (Image) game.get("GameBase", "buffer");
		int[] rgb = new int[110 * 13];
		// A scan length of 110 lays the 110 × 13 block out row by row, so pixel x, y is at y * 110
		// + x.
		buffer.getRGB(rgb, 0, 110, 9, 37, 110, 13);
		return rgb;
	}

	@Test
	public void optionsToggleTheSoundAndOpenLanguageHelpAndAbout() throws Exception
	{
		game = Game.start(null);
		game.toMainMenu(true);
		game.choose(2);
		game.waitForScene(6);
		game.choose(1);
		game.waitForScene(1);
		game.key(Game.RIGHT_SOFT);
		game.waitForScene(6);
		// DOWN moves the selection off row 0, so every capture shows the first row unselected.
		game.key(Game.DOWN);
		int[] soundOn = firstRow();

		game.choose(0);
		assertFalse((Boolean) game.get("JumpingMonkey", "soundEnabled"));
		assertEquals(-1, ((int[]) game.get("AudioManager", "tracks"))[0]);
		game.key(Game.DOWN);
		// The middle pixel of the row is checked to be non-zero, so the comparison that follows is
		// not between two blank captures.
		assertNotEquals(soundOn[110 * 6 + 55], 0);
		assertFalse(java.util.Arrays.equals(soundOn, firstRow()));
		game.choose(0);
		assertTrue((Boolean) game.get("JumpingMonkey", "soundEnabled"));
		assertEquals(1, ((int[]) game.get("AudioManager", "tracks"))[0]);
		game.key(Game.DOWN);
		// Turning the sound back on must give the exact pixels seen first.
		assertArrayEquals(soundOn, firstRow());

		for (int row = 2; row <= 3; row++)
		{
			game.choose(row);
			// Row 2 opens help (7) and row 3 opens about (11).
			game.waitForScene((row == 2) ? 7 : 11);
			game.key(Game.RIGHT_SOFT);
			game.waitForScene(6);
		}
	}

	@Test
	public void helpPagesTurnAndMoveOnToTheNextText() throws Exception
	{
		game = Game.start(null);
		game.toMainMenu(false);
		game.choose(2);
		game.waitForScene(6);
		game.choose(2);
		game.waitForScene(7);
		int pages = game.integer("JumpingMonkey", "pageCount");
		assertTrue(pages > 1);
		// RIGHT turns the page; past the last page it moves to text 1, page 0, and LEFT from there
		// returns to the last page of text 0.
		for (int page = 1; page < pages; page++)
		{
			game.key(Game.RIGHT);
			assertEquals(page, game.integer("JumpingMonkey", "currentPage"));
		}
		game.key(Game.RIGHT);
		assertEquals(1, game.integer("JumpingMonkey", "textIndex"));
		assertEquals(0, game.integer("JumpingMonkey", "currentPage"));
		game.key(Game.LEFT);
		assertEquals(0, game.integer("JumpingMonkey", "textIndex"));
		assertEquals(pages - 1, game.integer("JumpingMonkey", "currentPage"));
	}

	@Test
	public void aboutScrollsTheTextWithTheVersion() throws Exception
	{
		game = Game.start(null);
		game.toMainMenu(false);
		game.choose(2);
		game.waitForScene(6);
		game.choose(3);
		game.waitForScene(11);
		assertTrue(((String) game.get("TextManager", "currentText")).contains("Vx.x.x"));
		int top = game.integer("TextManager", "scrollPos");
		// Passes once scrollPos falls more than 2 below its first reading.
		game.waitFor("the text to scroll up", () -> game.integer("TextManager", "scrollPos") < top - 2);
	}

	@Test
	public void exitNoReturnsAndYesEndsTheMidlet() throws Exception
	{
		game = Game.start(null);
		game.toMainMenu(false);
		game.choose(3);
		game.waitForScene(14);
		game.choose(0);
		game.waitForScene(4);
		game.choose(3);
		game.waitForScene(14);
		game.choose(1);
		game.waitForScene(-1);
		game.stop();
	}

	/** Sets the screen's size, as turning the phone on its side does, and tells a running game. */
	private void turnScreen(int width, int height) throws Exception
	{
		((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, width, height));
		// In the finally after a key has ended the game (scene -1), only the device rectangle is
		// reset and no running display is told.
		if (game.scene() != -1)
		{
			MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
		}
	}

	@Test
	public void aScreenWiderThanTallHoldsTheGameUntilItTurnsBackOrAKeyEndsIt() throws Exception
	{
		game = Game.start(null);
		game.toMainMenu(false);
		int width = game.canvas.getWidth();
		int height = game.canvas.getHeight();
		try
		{
			// Swapping width and height makes the screen wider than tall; the game keeps scene 4
			// with pendingRedraw set until the screen turns back.
			turnScreen(height, width);
			game.frames(3);
			assertTrue((Boolean) game.get("JumpingMonkey", "pendingRedraw"));
			turnScreen(width, height);
			game.frames(3);
			assertFalse((Boolean) game.get("JumpingMonkey", "pendingRedraw"));
			assertEquals(4, game.scene());

			turnScreen(height, width);
			game.frames(3);
			game.key(Game.FIRE);
			game.waitForScene(-1);
		}
		finally
		{
			// The display size belongs to the device from DeviceFactory rather than to this game,
			// so it is put back for the tests that follow.
			turnScreen(width, height);
		}
	}

	@Test
	public void bestScoresShowThreePagesSortedHighToLow() throws Exception
	{
		game = Game.start(null);
		game.toMainMenu(false);
		game.choose(1);
		game.waitForScene(22);
		String[] pages = (String[]) game.get("JumpingMonkey", "statsLines");
		assertEquals(3, pages.length);
		for (String page : pages)
		{
			String[] lines = page.split("\n");
			assertEquals(5, lines.length);
			for (int rank = 2; rank < lines.length; rank++)
			{
				assertTrue(page, score(lines[rank - 1]) > score(lines[rank]));
			}
		}
		assertTrue(pages[0].startsWith(game.text(40) + ":\n1-CHIP"));
		// At most 12 presses to reach page 2, then 4 more that must leave it on page 2, so the
		// last page does not wrap.
		for (int i = 0; (i < 12) && (game.integer("JumpingMonkey", "statsPage") < 2); i++)
		{
			game.key(Game.RIGHT);
		}
		for (int i = 0; i < 4; i++)
		{
			game.key(Game.RIGHT);
		}
		assertEquals(2, game.integer("JumpingMonkey", "statsPage"));
	}

	private static int score(String line)
	{
		// The score is the text after the last space: "1-CHIP 1200" gives 1200.
		return Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1));
	}

	@Test
	public void settingsAndRecordsSurviveARestart() throws Exception
	{
		// Mode 0's saved records are 0, so the seeded run's score makes a record and the game ends
		// on name entry, scene 19.
		game = Game.start(Game.storeWithLowRecords());
		game.toMainMenu(false);
		game.choose(2);
		game.waitForScene(6);
		game.choose(1);
		game.waitForScene(1);
		game.choose(2);
		game.waitForScene(6);
		game.key(Game.RIGHT_SOFT);
		game.waitForScene(4);
		game.play(0, 10L);
		game.waitForScene(19);
		game.submitName("Ann");
		game.waitForScene(4);

		RecordStoreManager store = Game.store();
		game.stop();
		game = Game.start(store);
		game.waitForScene(2);
		// After the restart, text 25 comes from language 2, the language chosen through options.
		assertEquals("\u00bfSonido?", game.text(25));
		game.toMainMenu(false);
		game.choose(1);
		game.waitForScene(22);
		assertTrue(((String[]) game.get("JumpingMonkey", "statsLines"))[0].contains("Ann"));
	}
}
