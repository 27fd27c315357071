/*
 * Recycles Sprite2 objects: obtain takes the most recently released one or makes a new one, and
 * release ignores a sprite already in the pool.
 */
import java.util.Vector;

public class ObjectPool
{
	private Vector pool;

	public ObjectPool(int initialCapacity)
	{
		pool = new Vector(initialCapacity);
	}

	public Sprite2 obtain()
	{
		Sprite2 s = null;
		int size = pool.size();

		if (size > 0)
		{
			s = (Sprite2) pool.elementAt(size - 1);
			pool.removeElementAt(size - 1);
		}
		else
		{
			s = new Sprite2();
		}

		return s;
	}

	public void release(Sprite2 s)
	{
		if (!pool.contains(s))
		{
			pool.addElement(s);
		}
	}
}
