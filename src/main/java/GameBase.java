import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game canvas: runs the game thread, draws the back buffer, keeps the key and touch state and
 * reads the resource packs. A pack is an unsigned short entry count followed by each entry as an
 * int length and its bytes.
 */
public abstract class GameBase extends Canvas implements Runnable
{
	public static GameBase	instance;

	public static MIDlet	midlet;

	private static Display	display;

	private static Image	buffer;

	public static Graphics	bufferGraphics;

	private static int		screenWidth		= 128;

	private static int		screenHeight	= 128;

	/** The scene to run; -1 ends the game thread and the MIDlet. */
	public static int		currentScene	= 0;

	public static long		frameCount		= 0L;

	private static int		frameMs			= 66;

	private static int		hiddenMs		= 1000;

	private static boolean	shown			= false;

	private static int[]	keyValues		= new int[32];

	private static int[]	keyIds			= new int[32];

	private static boolean[] keyRepeats		= new boolean[32];

	private static int		keyCount		= 0;

	/** One bit per key id: held down, released this frame, released since the frame began. */
	private static int		keysHeld		= 0;

	private static int		keysPressed		= 0;

	private static int		keysPending		= 0;

	public static int		pointerX		= -1;

	public static int		pointerY		= -1;

	public static boolean	touchReleased	= false;

	private static Vector	openPacks		= new Vector();

	/** The entries of the pack read by loadData: the content type of each sound track. */
	public static byte[][]	loadedData		= new byte[0][];

	public static boolean	audioEnabled	= false;

	private static Random	random			= new Random();

	public GameBase(Object midlet, Object display)
	{
		GameBase.midlet = (MIDlet) midlet;
		GameBase.display = (Display) display;
		instance = this;
		buffer = Image.createImage(screenWidth, screenHeight);
		bufferGraphics = buffer.getGraphics();
	}

	public void init()
	{
		setFullScreenMode(true);
		display.setCurrent(this);
		new Thread(this).start();
	}

	/** Updates and draws one frame into bufferGraphics. */
	public abstract void paint();

	public void onHide()
	{}

	public void onShow()
	{}

	public void run()
	{
		while (currentScene != -1)
		{
			long start = System.currentTimeMillis();
			frameCount++;
			synchronized (GameBase.class)
			{
				keysPressed |= keysPending;
				keysPending = 0;
			}
			bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
			paint();
			repaint();
			serviceRepaints();
			keysPressed = 0;

			long wait = (shown ? frameMs : hiddenMs) - (System.currentTimeMillis() - start);
			try
			{
				Thread.sleep(Math.max(wait, 1L));
			}
			catch (InterruptedException e)
			{}
		}
		midlet.notifyDestroyed();
	}

	protected void paint(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	protected void hideNotify()
	{
		shown = false;
		onHide();
	}

	public void showNotify()
	{
		shown = true;
		onShow();
	}

	public static void setScreenWidth(int w)
	{
		screenWidth = w;
	}

	public static void setScreenHeight(int h)
	{
		screenHeight = h;
	}

	public static void setFrameRate(int fps)
	{
		frameMs = 1000 / fps;
	}

	/** The time between two frames while the canvas is hidden. */
	public static void setInterval(int ms)
	{
		hiddenMs = ms;
	}

	public static void resetKeyMap()
	{
		keyCount = 0;
	}

	/** Maps a key value to an id from 1 to 19; repeat lets keyRepeated count as a press. */
	public static void bindKey(boolean repeat, int value, int id)
	{
		keyValues[keyCount] = value;
		keyIds[keyCount] = id;
		keyRepeats[keyCount++] = repeat;
	}

	/** Mode 0 presses, 1 releases and 2 repeats the key. */
	private static synchronized void setKey(int value, int mode)
	{
		for (int i = 0; i < keyCount; i++)
		{
			if (keyValues[i] == value)
			{
				int bit = 1 << keyIds[i];
				if (mode == 0)
				{
					keysHeld |= bit;
				}
				else if (mode == 1)
				{
					keysHeld &= ~bit;
					keysPending |= bit;
				}
				else if (keyRepeats[i])
				{
					keysPending |= bit;
				}
			}
		}
	}

	public void keyPressed(int keyCode)
	{
		setKey(keyCode, 0);
	}

	public void keyReleased(int keyCode)
	{
		setKey(keyCode, 1);
	}

	public void keyRepeated(int keyCode)
	{
		setKey(keyCode, 2);
	}

	public static synchronized void clearKeys()
	{
		keysHeld = 0;
		keysPressed = 0;
		keysPending = 0;
	}

	public static boolean isKeyJustPressed(int id)
	{
		return (keysPressed & (1 << id)) != 0;
	}

	public static boolean isAnyKeyPressed()
	{
		return keysPressed != 0;
	}

	public static boolean isUpPressed()
	{
		return isKeyJustPressed(1);
	}

	public static boolean isDownPressed()
	{
		return isKeyJustPressed(2);
	}

	public static boolean isPrevKey()
	{
		return isKeyJustPressed(3);
	}

	public static boolean isNextKey()
	{
		return isKeyJustPressed(4);
	}

	public static boolean isSelectPressed()
	{
		return isKeyJustPressed(5);
	}

	private static boolean isKeyHeld(int id)
	{
		return (keysHeld & (1 << id)) != 0;
	}

	public static boolean isLeftKey()
	{
		return isKeyHeld(3);
	}

	public static boolean isRightKey()
	{
		return isKeyHeld(4);
	}

	public static boolean isJumpHeld()
	{
		return isKeyHeld(5);
	}

	protected void pointerPressed(int x, int y)
	{
		pointerX = x;
		pointerY = y;
		touchReleased = false;
	}

	protected void pointerDragged(int x, int y)
	{
		pointerX = x;
		pointerY = y;
	}

	protected void pointerReleased(int x, int y)
	{
		pointerX = x;
		pointerY = y;
		touchReleased = true;
	}

	private static boolean isPointerIn(int x, int y, int w, int h)
	{
		return (pointerX >= x) && (pointerX < x + w) && (pointerY >= y) && (pointerY < y + h);
	}

	/** True while the screen is touched inside the rectangle. */
	public static boolean isPressedIn(int x, int y, int w, int h)
	{
		return !touchReleased && isPointerIn(x, y, w, h);
	}

	/** True once a touch has ended inside the rectangle, until clearPointer. */
	public static boolean isReleasedIn(int x, int y, int w, int h)
	{
		return touchReleased && isPointerIn(x, y, w, h);
	}

	public static boolean isScreenTouched()
	{
		return pointerX >= 0;
	}

	public static void clearPointer()
	{
		pointerX = -1;
		pointerY = -1;
		touchReleased = false;
	}

	/** Reads a whole pack; packs opened inside another are closed before it. */
	public static void openResourcePack(String path)
	{
		byte[][] entries = null;
		try
		{
			DataInputStream in = new DataInputStream(TextManager.getResourceStream(path.substring(1)));
			entries = new byte[in.readUnsignedShort()][];
			for (int i = 0; i < entries.length; i++)
			{
				entries[i] = new byte[in.readInt()];
				in.readFully(entries[i]);
			}
			in.close();
		}
		catch (Exception e)
		{
			TextManager.logError("openResourcePack", path, e);
		}
		openPacks.addElement(entries);
	}

	public static byte[] readResource(int index)
	{
		return ((byte[][]) openPacks.lastElement())[index];
	}

	public static void closeResourcePack()
	{
		openPacks.removeElementAt(openPacks.size() - 1);
	}

	public static void loadData(String path)
	{
		openResourcePack(path);
		loadedData = (byte[][]) openPacks.lastElement();
		closeResourcePack();
	}

	public static void enableAudio(boolean on)
	{
		audioEnabled = on;
	}

	/** A number from min up to, not including, max. */
	public static int randomInt(int min, int max)
	{
		return min + random.nextInt(max - min);
	}

	/** A number from min to max, both included. */
	public static int randomBetween(int min, int max)
	{
		return min + random.nextInt(max - min + 1);
	}

	public static int getRandomSeed()
	{
		return random.nextInt();
	}

	/** Whether two {x1, y1, x2, y2} boxes share any area. */
	public static boolean overlaps(int[] a, int[] b)
	{
		return (a[0] < b[2]) && (b[0] < a[2]) && (a[1] < b[3]) && (b[1] < a[3]);
	}

	public static void writeByte(byte[] buf, int index, byte value)
	{
		buf[index] = value;
	}

	public static int readByte(byte[] buf, int index)
	{
		return buf[index];
	}
}
