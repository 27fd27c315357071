import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The FrozenJump MIDlet started in MicroEmulator as a player starts it. Its classes live in
 * MicroEmulator's MIDlet class loader, so they are reached by name.
 */
public class Game
{
	public static final int	UP		= Canvas.UP;

	public static final int	DOWN	= Canvas.DOWN;

	public static final int	LEFT	= Canvas.LEFT;

	public static final int	RIGHT	= Canvas.RIGHT;

	public static final int	FIRE	= Canvas.FIRE;

	public static final int	LEFT_SOFT	= -6;

	public static final int	RIGHT_SOFT	= -7;

	private final ClassLoader	loader;

	private final MIDlet		midlet;

	public final Canvas			canvas;

	/** Starts the MIDlet on a new memory record store, or on the given one, after the host's options. */
	public static Game start(RecordStoreManager store, String... options) throws Exception
	{
		String[] args = Arrays.copyOf(options, options.length + 3);
		System.arraycopy(new String[] { "--rms", "memory", "FrozenJump" }, 0, args, options.length, 3);
		Headless.main(args);
		if (store != null)
		{
			((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(store);
		}
		return new Game(MIDletBridge.getCurrentMIDlet());
	}

	private Game(MIDlet midlet) throws Exception
	{
		this.midlet = midlet;
		loader = midlet.getClass().getClassLoader();
		Object game = null;
		while (game == null)
		{
			game = get("FrozenJump", "game");
		}
		canvas = (Canvas) game;
	}

	public static RecordStoreManager store()
	{
		return MIDletBridge.getRecordStoreManager();
	}

	/** A store saved by an earlier run: English, sound off, mode 0's records at 0 and the others at 1000. */
	public static RecordStoreManager storeWithLowRecords() throws Exception
	{
		for (int mode = 0; mode < 3; mode++)
		{
			for (int slot = 0; slot < 4; slot++)
			{
				JumpingMonkey.saveRecord(mode, slot, "LOW", (mode == 0) ? 0 : 1000);
			}
		}
		MemoryRecordStoreManager store = new MemoryRecordStoreManager();
		store.openRecordStore("/jumping_monkey.sav", true).addRecord(JumpingMonkey.recordBuffer, 0, 290);
		return store;
	}

	/** The saved record bytes. */
	public static byte[] saved(RecordStoreManager store) throws Exception
	{
		return store.openRecordStore("/jumping_monkey.sav", false).getRecord(1);
	}

	private Field field(String cls, String name) throws Exception
	{
		Field f = Class.forName(cls, true, loader).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	public Object get(String cls, String name) throws Exception
	{
		return field(cls, name).get(null);
	}

	/** An instance field of a MIDlet object, declared in its class or a superclass. */
	public static Object of(Object obj, String name) throws Exception
	{
		for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass())
		{
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(obj);
			}
			catch (NoSuchFieldException e)
			{}
		}
		throw new NoSuchFieldException(name);
	}

	public int integer(String cls, String name) throws Exception
	{
		return ((Number) get(cls, name)).intValue();
	}

	public void set(String cls, String name, Object value) throws Exception
	{
		field(cls, name).set(null, value);
	}

	/** Calls a static method whose parameters are ints, booleans, Strings or arrays. */
	public Object call(String cls, String name, Object... args) throws Exception
	{
		for (Method m : Class.forName(cls, true, loader).getDeclaredMethods())
		{
			if (m.getName().equals(name) && (m.getParameterCount() == args.length))
			{
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(cls + "." + name);
	}

	public String text(int id) throws Exception
	{
		return (String) call("TextManager", "getText", id);
	}

	public int scene() throws Exception
	{
		return integer("GameBase", "currentScene");
	}

	public interface Condition
	{
		boolean holds() throws Exception;
	}

	/** Waits up to 15 s for the condition; fails the test if it never holds. */
	public void waitFor(String what, Condition condition) throws Exception
	{
		long end = System.currentTimeMillis() + 15000L;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what + " (scene " + scene() + ")");
			}
			Thread.sleep(10L);
		}
	}

	public void waitForScene(int scene) throws Exception
	{
		waitFor("scene " + scene, () -> scene() == scene);
	}

	/** Waits until the game thread has run count more frames. */
	public void frames(int count) throws Exception
	{
		long target = ((Number) get("GameBase", "frameCount")).longValue() + count;
		waitFor(count + " frames", () -> (((Number) get("GameBase", "frameCount")).longValue() >= target) || (scene() == -1));
	}

	/** Presses and releases a key: a game action (UP, FIRE...), a soft key or a key code. */
	public void key(int key) throws Exception
	{
		int code = ((key > 0) && (key < 9)) ? canvas.getKeyCode(key) : key;
		canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, code);
		canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, code);
		frames(3);
	}

	/** Holds a game action key down for some frames. */
	public void hold(int gameAction, int count) throws Exception
	{
		canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, canvas.getKeyCode(gameAction));
		frames(count);
		canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, canvas.getKeyCode(gameAction));
	}

	public void touch(String what, int x, int y) throws Exception
	{
		Method m = Canvas.class.getDeclaredMethod("pointer" + what, int.class, int.class);
		m.setAccessible(true);
		m.invoke(canvas, x, y);
	}

	public void tap(int x, int y) throws Exception
	{
		touch("Pressed", x, y);
		frames(1);
		touch("Released", x, y);
		frames(3);
	}

	/** Waits for the menu rows to take input, then selects row i with the keys. */
	public void choose(int row) throws Exception
	{
		frames(3);
		while (integer("MenuScreen", "selected") != row)
		{
			key(DOWN);
		}
		key(FIRE);
	}

	/** Language 0 (English) on a first run, sound as given, splash, main menu. */
	public void toMainMenu(boolean sound) throws Exception
	{
		waitFor("the language or sound question", () -> (scene() == 1) || (scene() == 2));
		if (scene() == 1)
		{
			choose(0);
			waitForScene(2);
		}
		choose(sound ? 1 : 0);
		waitForScene(3);
		frames(2);
		key(FIRE);
		waitForScene(4);
	}

	/** Once a run has begun: steps through its help boxes with fire. */
	public void closeHelp() throws Exception
	{
		waitForScene(10);
		frames(2);
		while ((Boolean) call("GameData", "isMenuOpen"))
		{
			key(FIRE);
		}
	}

	/** On the name entry scene: types the name in the form and presses OK. */
	public void submitName(String name) throws Exception
	{
		Display display = Display.getDisplay(midlet);
		waitFor("the name form", () -> display.getCurrent() instanceof Form);
		Object form = display.getCurrent();
		((TextField) of(form, "nameField")).setString(name);
		((CommandListener) form).commandAction((Command) of(form, "okCommand"), (Displayable) form);
	}

	/** From the main menu: plays a mode on a fixed random seed and closes the help boxes. */
	public void play(int mode, long seed) throws Exception
	{
		choose(0);
		waitForScene(21);
		for (int i = 0; i < mode; i++)
		{
			hold(RIGHT, 2);
			waitFor("the slide", () -> integer("JumpingMonkey", "charSelected") == integer("JumpingMonkey", "charTarget"));
		}
		set("GameBase", "random", new java.util.Random(seed));
		key(FIRE);
		closeHelp();
	}

	/** Ends the game as main menu, Exit, Yes does, and waits until MicroEmulator has closed it. */
	public void stop() throws Exception
	{
		set("GameBase", "currentScene", -1);
		waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
	}
}
