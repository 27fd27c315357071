/*
 * Unit checks on the game's rule code, most of which run without a scene: picking with counts,
 * intervals and cooldown, animation timing, text wrapping against a hand-built font, sprite reuse,
 * swept contact, record bytes and sorting. The last two tests start the real game through the Game
 * helper, then switch languages or check the platform rows made from a fixed seed.
 * JumpingMonkey.recordBuffer is static, so the record test works on the same buffer other tests
 * may fill.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The rules the jobs rest on. */
public class RulesTest
{
	@Test
	public void pickerUsesUpCountsAndSkipsEntriesOffTheirInterval()
	{
		// Entry 7 may be picked 2 times and entry 9 once, so 2 + 1 = 3 picks use both up and the
		// fourth has nothing left and returns -1.
		WeightedPicker picker = new WeightedPicker(3);
		picker.addEntry(7, 1, 2);
		picker.addEntry(9, 1, 1);
		int sevens = 0;
		for (int i = 0; i < 3; i++)
		{
			sevens += (picker.pick() == 7) ? 1 : 0;
		}
		assertEquals(2, sevens);
		assertEquals(-1, picker.pick());

		picker = new WeightedPicker(3);
		picker.addEntry(1, 1, Integer.MAX_VALUE);
		picker.addEntry(2, 1, Integer.MAX_VALUE);
		// Entry 3 carries 1000 as its second argument where the others carry 1, and the test
		// expects it never to come up in 50 picks.
		picker.addEntry(3, 1000, Integer.MAX_VALUE);
		for (int i = 0; i < 50; i++)
		{
			assertTrue(picker.pick() != 3);
		}
		// A count of 0 takes entry 1 out of the draw, even though it was added with an unlimited
		// count.
		picker.updateEntry(1, 1, 0);
		for (int i = 0; i < 20; i++)
		{
			assertTrue(picker.pick() != 1);
		}

		// A pick with one candidate falls back to the round robin and must not keep that
		// candidate for the next pick.
		for (int i = 0; i < 50; i++)
		{
			picker = new WeightedPicker(3);
			picker.addEntry(1, 1, 1);
			picker.addEntry(2, 2, Integer.MAX_VALUE);
			picker.addEntry(3, 2, Integer.MAX_VALUE);
			assertEquals(3, picker.pick());
			picker.updateEntry(1, 1, 0);
			assertTrue(picker.pick() != 1);
		}

		picker = new WeightedPicker(3);
		picker.addEntry(1, 1, Integer.MAX_VALUE);
		// A 60000 ms cooldown outlasts the test, so the second pick returns -1 while entry 1 still
		// has Integer.MAX_VALUE uses left.
		picker.setCooldown(60000L);
		assertEquals(1, picker.pick());
		assertEquals(-1, picker.pick());
	}

	@Test
	public void animationsPlayTheirLoopsAndAreNotRestartedWhilePlaying()
	{
		Sprite sprite = new Sprite();
		// One animation of frames 4 and 5 lasting 2 and 1 ticks, so one pass takes 3 advances;
		// getFrame reports the position 0 or 1 in the animation, not the frame numbers 4 and 5.
		sprite.animFrames = new short[][] { { 4, 5 } };
		sprite.animDurations = new short[][] { { 2, 1 } };
		FramePainter painter = new FramePainter();
		painter.setImage(sprite);
		painter.setState(0, 1);
		painter.advanceFrame();
		assertEquals(0, painter.getFrame());
		painter.advanceFrame();
		assertEquals(1, painter.getFrame());
		// Asking for the same state while it still plays keeps position 1 instead of restarting.
		painter.setState(0, 1);
		assertEquals(1, painter.getFrame());
		painter.advanceFrame();
		// The third advance ends the pass, and the painter holds the last position instead of
		// wrapping to 0.
		assertTrue(painter.isAnimDone());
		assertEquals(1, painter.getFrame());
		// Once the animation is done, the same setState restarts it from position 0.
		painter.setState(0, 1);
		assertEquals(0, painter.getFrame());
		assertFalse(painter.isAnimDone());

		for (int i = 0; i < 3; i++)
		{
			painter.advanceFrame();
		}
		assertTrue(painter.isAnimDone());
		// setAnimation keeps looping: 8 advances are two passes of 3 and 2 more, so the test
		// expects position 1 and not done.
		painter.setAnimation(0);
		for (int i = 0; i < 8; i++)
		{
			painter.advanceFrame();
		}
		assertFalse(painter.isAnimDone());
		assertEquals(1, painter.getFrame());
		// Setting the image again clears the chosen animation to -1.
		painter.setImage(sprite);
		assertEquals(-1, painter.getAnimIndex());
	}

	/** A font whose 'a' is 4 pixels wide and whose space is 2, 10 pixels high with 1 of leading. */
	private static Sprite font() throws Exception
	{
		// Built in the layout MakeResources.font writes for its glyph table: height 10, then 1,
		// glyph count 2, the characters as UTF-16 by writeChars, then x, y, width and height per
		// glyph.
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
		out.writeShort(10);
		out.writeShort(1);
		out.writeShort(2);
		out.writeChars("a ");
		for (int w : new int[] { 4, 2 })
		{
			out.writeShort(0);
			out.writeShort(0);
			out.writeShort(w);
			out.writeShort(10);
		}
		Sprite font = new Sprite();
		font.loadFontData(bytes.toByteArray());
		return font;
	}

	@Test
	public void wrappingBreaksAtSpacesKeepsBreaksAndCountsLines() throws Exception
	{
		Sprite font = font();
		// With 'a' 4 wide and space 2, 'aa aa' is 4 + 4 + 2 + 4 + 4 = 18 pixels and fits in 20;
		// another ' aa' would make 24, so the line breaks at that space and 2 lines are counted.
		assertEquals("aa aa\naa", font.wrapText("aa aa aa", 20));
		assertEquals(2, TextManager.getLineCount());
		assertEquals("a\na", font.wrapText("a\na", 20));
		// With no space to break at, the text splits where the width runs out: 'aa' is 8 of 10
		// pixels and a third 'a' would make 12, giving three lines of two.
		assertEquals("aa\naa\naa", font.wrapText("aaaaaa", 10));
		assertEquals(3, TextManager.getLineCount());
		assertEquals("a\0\0a", font.wrapText("a\0\0a", 8));
		font.measureText("aa\naa\naa", null);
		// Three lines of 10 pixels, each with 1 of leading, measure 3 × (10 + 1) = 33.
		assertEquals(33, Sprite.getMeasuredHeight());
	}

	@Test
	public void poolReusesReleasedSpritesOnce()
	{
		// Releasing the same sprite twice stores it once: the first obtain returns it and the
		// second must make another.
		ObjectPool pool = new ObjectPool(2);
		Sprite2 first = pool.obtain();
		pool.release(first);
		pool.release(first);
		assertSame(first, pool.obtain());
		assertNotSame(first, pool.obtain());
	}

	@Test
	public void sweepFindsTheContactWithinOneFrameOfMovement()
	{
		// Each call sweeps the first box by dx, dy and writes how far it moved at first contact
		// into out, or -1, -1 when the other box is not reached; moving down 15, the gap of 20 -
		// 10 = 10 closes after 10.
		int[] box = { 0, 0, 10, 10 };
		int[] out = new int[2];
		assertTrue(GameData.intersectSegments(box, new int[] { 0, 20, 10, 30 }, 0, 15, out));
		assertArrayEquals(new int[] { 0, 10 }, out);
		// A move of 5 leaves 5 pixels of the gap, so there is no contact and out is reset.
		assertFalse(GameData.intersectSegments(box, new int[] { 0, 20, 10, 30 }, 0, 5, out));
		assertArrayEquals(new int[] { -1, -1 }, out);
		// A box at x 30, beside the path, is never reached.
		assertFalse(GameData.intersectSegments(box, new int[] { 30, 20, 40, 30 }, 0, 15, out));
		// Moving right 20, the gap from 10 to 25 closes after 15.
		assertTrue(GameData.intersectSegments(box, new int[] { 25, 0, 35, 10 }, 20, 0, out));
		assertArrayEquals(new int[] { 15, 0 }, out);
	}

	@Test
	public void recordsKeepTheirNameAndScoreBytes()
	{
		// The record for mode 1, slot 2 starts at byte 146: 20 name bytes, zero after 'BOB', then
		// the score as a big-endian int at 166 to 169, where 2300 is 0x000008FC.
		JumpingMonkey.saveRecord(1, 2, "BOB", 2300);
		assertEquals('B', JumpingMonkey.recordBuffer[146]);
		assertEquals(0, JumpingMonkey.recordBuffer[149]);
		assertArrayEquals(new byte[] { 0, 0, 8, (byte) 0xFC }, java.util.Arrays.copyOfRange(JumpingMonkey.recordBuffer, 166, 170));
		assertEquals("BOB", JumpingMonkey.readRecordName(1, 2).trim());
		assertEquals(2300, JumpingMonkey.readRecordScore(1, 2));

		// Names longer than 20 characters are cut to 20, and a negative score reads back
		// unchanged.
		JumpingMonkey.saveRecord(1, 2, "ABCDEFGHIJKLMNOPQRSTUVWXYZ", -5);
		assertEquals("ABCDEFGHIJKLMNOPQRST", JumpingMonkey.readRecordName(1, 2));
		assertEquals(-5, JumpingMonkey.readRecordScore(1, 2));
		// A shorter name writes over the rest of the longer one, so nothing of it is left after
		// the trim.
		JumpingMonkey.saveRecord(1, 2, "AL", 7);
		assertEquals("AL", JumpingMonkey.readRecordName(1, 2).trim());

		for (int slot = 0; slot < 4; slot++)
		{
			JumpingMonkey.saveRecord(2, slot, "N", new int[] { 40, 10, 90, 10 }[slot]);
		}
		// With scores 40, 10, 90, 10, false finds the lowest and takes the earlier of the two 10s,
		// slot 1; true finds the highest, slot 2.
		assertEquals(1, JumpingMonkey.findBestSlot(2, false));
		assertEquals(2, JumpingMonkey.findBestSlot(2, true));
	}

	@Test
	public void sortPutsTheHighestScoreFirstWithItsName()
	{
		int[] scores = { 300, 500, 400 };
		String[] names = { "c", "a", "b" };
		// Names move with their scores, so each stays paired with its score after the sort.
		JumpingMonkey.sortDescending(scores, names);
		assertArrayEquals(new int[] { 500, 400, 300 }, scores);
		assertArrayEquals(new String[] { "a", "b", "c" }, names);
	}

	@Test
	public void replaceTextChangesOnlyTheFirstOccurrence()
	{
		assertEquals("V 1.0 and {0}", TextManager.replaceText("V {0} and {0}", "{0}", "1.0"));
		assertEquals("no mark", TextManager.replaceText("no mark", "{0}", "1.0"));
	}

	@Test
	public void eachLanguageLoadsItsOwnTexts() throws Exception
	{
		Game game = Game.start(null);
		game.waitForScene(1);
		// Language indexes run in the order of MakeResources.LANGUAGES.
		String[] play = { "Play", "Jouer", "Jugar", "Spielen", "Jogar" };
		for (int language = 0; language < play.length; language++)
		{
			game.call("TextManager", "loadLanguage", language);
			assertEquals(play[language], game.text(14));
			// Entries 3 to 8 hold the same language names in every language, entry 5 being
			// 'Français'; entry 6 is written empty by MakeResources.texts, and the test expects it
			// back as null.
			assertEquals("Fran\u00e7ais", game.text(5));
			assertTrue(game.text(23).contains("{0}"));
			assertNull(game.text(6));
		}
		game.stop();
	}

	private static int top(Object sprite) throws Exception
	{
		return (Integer) Game.of(sprite, "posY");
	}

	/** No row of platforms stands higher above the one below it than a bounce reaches. */
	private static void assertRowsClimbable(Game game) throws Exception
	{
		// A bounce rises by speed, then speed - gravity, and so on while positive; speed 10 with
		// gravity 3 would reach 10 + 7 + 4 + 1 = 22 pixels.
		int speed = game.integer("GameTuning", "jumpSpeed");
		int gravity = game.integer("GameTuning", "gravity");
		int reach = 0;
		for (int v = speed; v > 0; v -= gravity)
		{
			reach += v;
		}
		Vector rows = (Vector) game.get("GameData", "sceneryList");
		assertTrue(rows.size() > 3);
		for (int i = 1; i < rows.size(); i++)
		{
			// indexOf returning i shows no row sits twice in the list.
			assertEquals(i, rows.indexOf(rows.elementAt(i)));
			// Rows go up as y falls, so the lower row's y minus the next one's is the climb
			// between them.
			assertTrue(top(rows.elementAt(i - 1)) - top(rows.elementAt(i)) <= reach);
			int x = (Integer) Game.of(rows.elementAt(i), "posX");
			// A platform is 24 pixels wide, as MakeResources draws them, and must lie inside the
			// 128-pixel width.
			assertTrue((x >= 0) && (x + 24 <= 128));
		}
	}

	@Test
	public void rowsStayWithinABounceOfEachOther() throws Exception
	{
		Game game = Game.start(null);
		game.toMainMenu(false);
		// Seed 4 in mode 0 climbs, so the rows are checked at the start and again once progress
		// reaches 8.
		game.play(0, 4L);
		assertRowsClimbable(game);
		game.waitFor("the climb", () -> game.integer("GameData", "progress") >= 8);
		assertRowsClimbable(game);
		game.stop();
	}
}
