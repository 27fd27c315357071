/*
 * Chooses ids from entries that each carry an interval and a remaining count. pick rate-limits by
 * a cooldown, gathers entries whose interval divides a rising cursor and still have uses, and
 * picks one of them at random; with fewer than two such entries it walks the entries from the
 * cursor position instead. A picked entry's count drops by one, and -1 means nothing was chosen.
 */
import java.util.Vector;

public class WeightedPicker
{
	private final Vector   entries;

	private final Vector   candidates;

	private int            cursor;

	private long           cooldown      = 0L;

	/**
	 * Updated on every pick attempt, so a call inside the cooldown fails and also restarts the
	 * wait.
	 */
	private long           lastPickTime  = 0L;

	public WeightedPicker(int capacity)
	{
		entries = new Vector(capacity);
		candidates = new Vector(capacity);
		cursor = 1;
	}

	public void setCooldown(long durationMs)
	{
		cooldown = durationMs;
	}

	public void addEntry(int id, int interval, int count)
	{
		Entry e = new Entry();
		e.id = id;
		e.interval = interval;
		e.count = count;
		entries.addElement(e);
	}

	public void updateEntry(int id, int interval, int count)
	{
		Entry e = findEntry(id);

		if (e != null)
		{
			e.interval = interval;
			e.count = count;
		}
	}

	public Entry findEntry(int id)
	{
		Entry e = null;

		int i = entries.size();

		for (int j = 0; j < i; j++)
		{
			Entry tempE = (Entry) entries.elementAt(j);
			if (tempE.id == id)
			{
				e = tempE;
				break;
			}
		}

		return e;
	}

	public int pick()
	{
		long currTime = System.currentTimeMillis();
		if (lastPickTime + cooldown > currTime)
		{
			lastPickTime = currTime;
			return -1;
		}

		lastPickTime = currTime;

		int i = entries.size();

		// collect entries whose interval divides the cursor and which have uses left
		for (int j = 0; j < i; j++)
		{
			Entry e = (Entry) entries.elementAt(j);
			// E.g. cursor 6 matches intervals 1, 2, 3 and 6 but not 4.
			if ((cursor % e.interval == 0) && (e.count > 0))
			{
				candidates.addElement(e);
			}
		}

		advanceCursor(1);

		// with at most one candidate, fall back to round-robin over all entries
		if (candidates.size() <= 1)
		{
			candidates.removeAllElements();

			i = entries.size();

			for (int j = 0; j < i; j++)
			{
				// Walks at most one full lap from the cursor, so the first entry with uses left at
				// or after it wins.
				Entry e = (Entry) entries.elementAt(cursor % i);

				if ((e != null) && (e.count > 0))
				{
					e.count -= 1;
					return e.id;
				}

				advanceCursor(1);
			}

			return -1;
		}

		int j = GameBase.randomInt(0, candidates.size());
		Entry e = (Entry) candidates.elementAt(j);
		// Cleared on every pick so no candidate carries into the next call.
		candidates.removeAllElements();

		if (e != null)
		{
			e.count -= 1;
			return e.id;
		}

		return -1;
	}

	private void advanceCursor(int step)
	{
		cursor += step;
		// Resets to 1 once the int overflows negative, keeping the modulo results non-negative.
		if (cursor < 0)
		{
			cursor = 1;
		}
	}

	public static class Entry
	{
		public int	id;

		public int	interval;

		public int	count;
	}
}
