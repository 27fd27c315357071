/*
 * Static helpers for text and fonts: loads the language table and bitmap fonts from resource
 * packs, draws plain, wrapped, blinking and scrolling text, and draws framed menu boxes. Font
 * calls use the set chosen by selectFont, so loadFont must have filled that index before drawing.
 * The scrolling panel works in steps: startScroll wraps and measures the text and fixes the panel
 * rectangle, updateScroll moves it up one pixel every other call after a two second hold, and
 * drawPanel or drawImagePanel paint it clipped to the panel.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextManager
{
	public static int		seed			= GameBase.getRandomSeed();

	private static long		timer			= 0L;

	public static StringBuffer textBuffer	= new StringBuffer(200);

	/**
	 * Created with a single slot by the first loadFont call.
	 */
	private static Sprite[]	textSets;

	private static int		setIndex		= 0;

	public static int		frameCounter	= 0;

	public static int		pageIndex		= 0;

	public static int		step			= 1;

	public static int		totalSteps		= 0;

	public static boolean	visible			= true;

	private static boolean	running			= false;

	private static String	currentText		= null;

	private static int		textLength		= 0;

	private static int		scrollPos		= 0;

	private static int		phase			= 0;

	private static int		originX			= 0;

	private static int		originY			= 0;

	private static int		panelWidth		= 0;

	private static int		panelHeight		= 0;

	/**
	 * Time of the first updateScroll after startScroll; -1 marks it unset, and scrolling starts
	 * only once 2000 ms have passed since it.
	 */
	private static long		lastBlinkTime;

	public static String[]	texts;

	/**
	 * Exclusive end offset of each string inside the UTF-8 blob, treated as unsigned 16-bit.
	 */
	private static short[]	textEnds;

	/**
	 * Cursor into the text file shared by readShort and loadLanguage; loadLanguage resets it to 0.
	 */
	private static int		readPos;

	public static boolean	enabled			= true;

	private static long		startTime		= 0L;

	private static long		elapsedTime		= 0L;

	private static long		pauseTime		= 0L;

	private static boolean	paused			= false;

	private static StringBuffer numberBuffer = new StringBuffer(5);

	private static Random	random			= new Random();

	private static long		lastStamp		= 0L;

	public static final void setClipRect(Graphics g, int x, int y, int w, int h)
	{
		g.setClip(x, y, w, h);
		// Intersecting with the 128 by 128 screen keeps the clip on screen even when the rectangle
		// runs past it.
		g.clipRect(0, 0, 128, 128);
	}

	public static final boolean isPortrait(Canvas canvas)
	{
		// A square canvas counts as portrait because the first test uses <=.
		if (canvas.getWidth() <= canvas.getHeight())
		{
			return true;
		}
		else if (canvas.getWidth() >= canvas.getHeight())
		{
			return false;
		}

		return false;
	}

	public static final void logError(String funcName, String msg, Throwable e)
	{
		System.out.println("-------------------------------------------------");
		System.out.println("-> Function " + funcName);
		System.out.println("-> Message: " + msg);
		if (e != null)
		{
			System.out.println("--> Exception: ");
			e.printStackTrace();
		}
		System.out.println("-------------------------------------------------");
	}

	public static final void freeResources()
	{
		System.gc();
	}

	public static final String replaceText(String text, String str1, String str2)
	{
		if (textBuffer.length() == 0)
		{
			textBuffer.append('a');
		}

		textBuffer.delete(0, textBuffer.length());
		textBuffer.append(text);

		// Only the first occurrence is replaced, e.g. replaceText("v{0}{0}", "{0}", "1") gives
		// "v1{0}"; if str1 is absent the text comes back unchanged.
		int i = text.indexOf(str1);

		if (i != -1)
		{
			textBuffer.delete(i, i + str1.length());
			textBuffer.insert(i, str2);
		}

		return textBuffer.toString();
	}

	public static final String getTextWithVersion(String text)
	{
		String version = JumpingMonkey.midlet.getAppProperty("MIDlet-Version");

		// Falls back to a placeholder when the descriptor has no usable MIDlet-Version.
		if ((version == null) || version.equals(""))
		{
			version = "Vx.x.x";
		}

		return replaceText(text, "{0}", version);
	}

	/**
	 * Sums the two border sizes and the inner space rounded up to whole tiles; e.g. horizontal
	 * borders 4 and 4, tile 8, size 30 give 8 + (22/8 + 1)*8 = 32. Vertically the whole size is
	 * tiled without subtracting the borders.
	 */
	public static final int getBoxSize(boolean horizontal, int size)
	{
		Sprite spr = GameData.resources[9];
		int result;

		int maxItemWidth;
		int availableWidth;

		if (horizontal)
		{
			result = spr.getWidth(0) + spr.getWidth(1);
			maxItemWidth = spr.getWidth(8);
			availableWidth = size - result;
		}
		else
		{
			result = spr.getHeight(0) + spr.getHeight(2);
			maxItemWidth = spr.getHeight(7);
			availableWidth = size;
		}

		return result + ((availableWidth) / maxItemWidth + 1) * maxItemWidth;
	}

	public static final InputStream getResourceStream(String path)
	{
		// The leading slash makes the path absolute from the classpath root.
		return "".getClass().getResourceAsStream("/" + path);
	}

	public static final Image loadImage(String path, int index)
	{
		// The image bytes are read while the pack is open and decoded after it is closed.
		GameBase.openResourcePack(path);

		byte[] imgData = GameBase.readResource(index);

		GameBase.closeResourcePack();

		return Image.createImage(imgData, 0, imgData.length);
	}

	public static final void selectFont(int id)
	{
		setIndex = id;
	}

	public static final int getFontHeight(int id)
	{
		return textSets[id].getLineHeight();
	}

	public static final int getFontHeight()
	{
		return getFontHeight(setIndex);
	}

	public static final int measureTextHeight(String text, int width, int lineHeight)
	{
		Sprite spr = textSets[setIndex];

		// Wraps to width, then measures; the result is read from Sprite's static measured height,
		// which that call sets.
		spr.measureText(spr.wrapText(text, width), null);

		return Sprite.getMeasuredHeight();
	}

	public static final boolean isFontLoaded(int id)
	{
		return (textSets != null) && (textSets[setIndex] != null);
	}

	public static final void loadFont(int id)
	{
		if (textSets == null)
		{
			textSets = new Sprite[1];
		}

		if (isFontLoaded(id))
		{
			return;
		}

		// Image data comes from entry id and font data from entry id+1 of the same pack; the font
		// data is applied after the pack is closed.
		GameBase.openResourcePack("/4");

		Sprite spr = new Sprite();
		byte[] imgData = GameBase.readResource(id);
		spr.loadImageData(imgData, 0);
		byte[] texData = GameBase.readResource(id + 1);
		GameBase.closeResourcePack();
		spr.loadFontData(texData);

		textSets[id] = spr;
	}

	public static final void drawText(String text, Graphics g, int width, int x, int y, int anchor)
	{
		Sprite spr = textSets[setIndex];

		// A width of zero or less draws one unwrapped line; a positive width wraps to it.
		if (width > 0)
		{
			spr.drawWrappedString(g, text, x, y, width, anchor);
		}
		else
		{
			spr.drawString(g, text, x, y, anchor);
		}
	}

	public static final void drawTextWrapped(String text, Graphics g, int width, int x, int y, int firstLine, int lineCount, int anchor)
	{
		textSets[setIndex].drawTextBlock(g, text, x, y, firstLine, width, lineCount, anchor);
	}

	/**
	 * Starting frameCounter equal to totalSteps makes the next drawTextTimed flip visibility at
	 * once.
	 */
	public static final void setScrollState(int frames, int step, int page)
	{
		frameCounter = frames;
		totalSteps = frames;
		TextManager.step = step;
		pageIndex = page;
	}

	public static final void drawTextTimed(Graphics g, String text, int width, int x, int y, int anchor)
	{
		// Visibility flips every totalSteps calls; e.g. with 5 the text shows for 5 calls, then
		// hides for 5.
		if (totalSteps <= frameCounter)
		{
			frameCounter = 0;
			visible = !visible;
		}

		if (visible)
		{
			drawText(text, g, width, x, y, anchor);
		}

		frameCounter += 1;
	}

	public static final void prepareScroll(String text, int height)
	{
		// Fixed panel 112 wide at x 8, starting two font-0 line heights down.
		startScroll(text, 112, height, 8, 2 * getFontHeight(0));
	}

	public static final void drawTextAt(String text, int height, int x, int y)
	{
		startScroll(text, 120, height, x, y);
	}

	public static final void startScroll(String text, int maxWidth, int height, int x, int y)
	{
		running = true;

		selectFont(0);

		Sprite spr = textSets[setIndex];

		currentText = spr.wrapText(text, maxWidth);
		spr.measureText(currentText, null);

		textLength = Sprite.getMeasuredHeight();
		phase = 2;
		scrollPos = originY + panelHeight;

		originX = x;
		originY = y;
		panelWidth = maxWidth;
		panelHeight = height;

		// The scroll starts at the panel top so the text first appears in place.
		scrollPos = originY;
		lastBlinkTime = -1L;
	}

	public static final boolean updateScroll()
	{
		if (!running)
		{
			return false;
		}

		boolean scrolled = true;
		phase += 1;

		long now = System.currentTimeMillis();

		if (lastBlinkTime < 0L)
		{
			lastBlinkTime = now;
		}
		else if ((now - lastBlinkTime) > 2000L)
		{
			// Only text at least as tall as the panel moves; phase starts at 2, so the first
			// eligible call scrolls, resets it to 0, and then every second call scrolls one pixel.
			if ((2 <= phase) && (textLength >= panelHeight))
			{
				phase = 0;
				scrollPos -= 1;
				scrolled = true;
			}

			// restart from below the panel once the text has scrolled out
			if (Math.abs(originY - scrollPos) >= textLength)
			{
				scrollPos = originY + panelHeight;
			}
		}

		return scrolled;
	}

	public static final void drawPanel(String text, Graphics g, Sprite spr, int frame)
	{
		if (!running)
		{
			return;
		}

		// The optional sprite frame is drawn at 0,0, then the text is centred on the panel at
		// scrollPos, and the clip is reset to the full screen.
		setClipRect(g, originX, originY, panelWidth, panelHeight);

		if (spr != null)
		{
			spr.drawFrame(g, frame, 0, 0, 0);
		}

		selectFont(0);

		textSets[setIndex].drawWrappedString(g, currentText, originX + panelWidth / 2, scrollPos, panelWidth, Graphics.HCENTER | Graphics.TOP);

		setClipRect(g, 0, 0, 128, 128);
	}

	public static final void drawImagePanel(Graphics g, Image img, int frame)
	{
		if (!running)
		{
			return;
		}

		setClipRect(g, originX, originY, panelWidth, panelHeight);

		// Same as drawPanel but with a plain image as the panel background.
		if (img != null)
		{
			g.drawImage(img, 0, 0, 0);
		}

		selectFont(0);

		textSets[setIndex].drawWrappedString(g, currentText, originX + panelWidth / 2, scrollPos, panelWidth, Graphics.HCENTER | Graphics.TOP);

		setClipRect(g, 0, 0, 128, 128);
	}

	public static final void clearText()
	{
		currentText = null;
	}

	public static String wrapText(String text, int maxWidth)
	{
		return textSets[setIndex].wrapText(text, maxWidth);
	}

	public static int getLineCount()
	{
		return Sprite.lineCount;
	}

	public static int getFontAdvance(int id)
	{
		return textSets[id].getAdvance();
	}

	public static int getCurrentFontAdvance()
	{
		return textSets[setIndex].getAdvance();
	}

	public static int getCurrentFontLeading()
	{
		return textSets[setIndex].getLeading();
	}

	private static int readShort(byte[] data)
	{
		// Little-endian unsigned 16-bit read, e.g. bytes 0x34 0x12 give 0x1234; readPos advances
		// by two.
		return (data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8);
	}

	public static final String getText(int index)
	{
		// Returns an empty string before any language is loaded.
		if (texts == null)
		{
			return "";
		}

		return texts[index];
	}

	public static final boolean hasTexts()
	{
		// At least two strings are needed for the table to count as loaded.
		return (texts != null) && (textEnds != null) && (texts.length > 1);
	}

	/**
	 * Layout as read here: skipCount length-prefixed blocks, a 16-bit field, the blob length and
	 * blob bytes, another 16-bit field, the string count, then count-1 end offsets.
	 */
	public static final void loadLanguage(int skipCount)
	{
		readPos = 0;

		InputStream in = TextManager.getResourceStream("Package_Text");

		byte[] fileData = null;
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Reads byte by byte until end of stream.
			for (int b = in.read(); b != -1; b = in.read())
			{
				bytes.write(b);
			}
			fileData = bytes.toByteArray();
		}
		catch (Exception ex)
		{
			TextManager.logError("loadTexts", "reading file", ex);
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (Exception ex)
			{
			}
		}

		// Each skipped block is a 16-bit length followed by that many bytes, so skipCount chooses
		// which block is read.
		for (int i = 0; i < skipCount; i++)
		{
			int len = readShort(fileData);
			readPos += len;
		}

		// skip some bytes of data...
		readShort(fileData);

		int textBlobLength = readShort(fileData);
		byte[] textBlob = new byte[textBlobLength];
		System.arraycopy(fileData, readPos, textBlob, 0, textBlobLength);
		readPos += textBlobLength;

		// skip some bytes of data...
		readShort(fileData);

		int textCount = fileData[readPos++] & 0xFF | (fileData[readPos++] & 0xFF) << 8;

		texts = new String[textCount];
		textEnds = new short[textCount];

		for (int i = 0; i < textCount - 1; i++)
		{
			textEnds[i] = (short) ((fileData[readPos++] & 0xFF) + ((fileData[readPos++] & 0xFF) << 8));
		}

		// The last end offset is not stored in the file, so the blob length is used.
		textEnds[textCount - 1] = (short) textBlobLength;

		for (int i = 0; i < textCount; i++)
		{
			// Offsets are masked to unsigned so ends up to 65535 work; e.g. ends 5 and 12 give
			// strings [0,5) and [5,12).
			int start = i == 0 ? 0 : textEnds[i - 1] & 0xFFFF;
			int len = (textEnds[i] & 0xFFFF) - start;

			// Zero-length entries stay null in texts.
			if (len != 0)
			{
				try
				{
					texts[i] = new String(textBlob, start, len, "UTF-8");
				}
				catch (Exception ex)
				{
					TextManager.logError("loadTexts", "parsing byte array", ex);
				}
			}
		}
	}

	public static final void drawMenuBox(Graphics g, String title, String description, int mx, int my, int mw, int mh, int padding)
	{
		Sprite spr = GameData.resources[9];

		if (spr == null)
		{
			return;
		}

		// The box frame is drawn from resource 9's frames; with no such resource the method draws
		// nothing.
		FramePainter.drawFrame(g, spr, mx, my, mx + mw, my + mh, 8, 0, 1, 3, 2, 4, 5, 6, 7);

		int cursorY = my + padding;

		if ((description != null) && !description.equals(""))
		{
			drawText(description, g, mw, mx + mw / 2, cursorY, Graphics.HCENTER);
			// The description takes two font lines before the left-aligned title, which is wrapped
			// to the width inside the padding.
			cursorY += 2 * getFontHeight();
		}

		drawText(title, g, mw - 2 * padding, mx + padding, cursorY, 0);
	}
}
