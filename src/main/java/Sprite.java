import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A picture cut into frames, with animations made of frames. As a font, each glyph is a frame of
 * the glyph sheet.
 *
 * Sprite data: an int PNG length, the PNG, a short frame count and x, y, width, height per frame,
 * a short animation count and per animation a short length and a frame and duration (in game
 * frames) per step. Font data: short line height, leading and glyph count, the character of
 * each glyph, then each glyph's frame as above.
 */
public class Sprite
{
	private Image			image;

	private Image[]			frameImages;

	private short[]			frameX;

	private short[]			frameY;

	private short[]			frameW;

	private short[]			frameH;

	short[][]				animFrames;

	short[][]				animDurations;

	/** While 0 or more, animation draws show this frame instead of their own. */
	private int				shownFrame	= -1;

	private short[]			glyphs;

	private int				lineHeight;

	private int				leading;

	private static int		measuredHeight;

	/** The number of lines of the text last wrapped. */
	static int				lineCount;

	public void load(byte[] data, int offset)
	{
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
			int length = in.readInt();
			image = Image.createImage(data, offset + 4, length);
			in.skip(length);
			readFrames(in, in.readShort());
			animFrames = new short[in.readShort()][];
			animDurations = new short[animFrames.length][];
			for (int a = 0; a < animFrames.length; a++)
			{
				animFrames[a] = new short[in.readShort()];
				animDurations[a] = new short[animFrames[a].length];
				for (int i = 0; i < animFrames[a].length; i++)
				{
					animFrames[a][i] = in.readShort();
					animDurations[a][i] = in.readShort();
				}
			}
		}
		catch (IOException e)
		{
			TextManager.logError("Sprite.load", "reading sprite data", e);
		}
	}

	private void readFrames(DataInputStream in, int count) throws IOException
	{
		frameImages = new Image[count];
		frameX = new short[count];
		frameY = new short[count];
		frameW = new short[count];
		frameH = new short[count];
		for (int f = 0; f < count; f++)
		{
			frameX[f] = in.readShort();
			frameY[f] = in.readShort();
			frameW[f] = in.readShort();
			frameH[f] = in.readShort();
		}
	}

	/** Keeps the pictures: Sprite2 objects that still hold this sprite go on drawing it. */
	public void release()
	{
	}

	/** Frame f takes its picture from a PNG of its own. */
	public void setFrameData(int f, byte[] data)
	{
		frameImages[f] = Image.createImage(data, 0, data.length);
		frameX[f] = 0;
		frameY[f] = 0;
		frameW[f] = (short) frameImages[f].getWidth();
		frameH[f] = (short) frameImages[f].getHeight();
	}

	public void setFrame(int frame)
	{
		shownFrame = frame;
	}

	public int getWidth(int frame)
	{
		return frameW[frame];
	}

	public int getHeight(int frame)
	{
		return frameH[frame];
	}

	/** The frame's box {x1, y1, x2, y2} when drawn at x, y. */
	public void getBounds(int[] out, int frame, int x, int y, int flags)
	{
		out[0] = x;
		out[1] = y;
		out[2] = x + frameW[frame];
		out[3] = y + frameH[frame];
	}

	/** The box of step i of an animation when drawn at x, y. */
	public void getBounds(int[] out, int anim, int i, int x, int y, int flags)
	{
		getBounds(out, animFrames[anim][i], x, y, flags);
	}

	/** flags is a javax.microedition.lcdui.game.Sprite transform. */
	public void drawFrame(Graphics g, int frame, int x, int y, int flags)
	{
		Image src = (frameImages[frame] != null) ? frameImages[frame] : image;
		g.drawRegion(src, frameX[frame], frameY[frame], frameW[frame], frameH[frame], flags, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void draw(Graphics g, int anim, int i, int x, int y, int flags)
	{
		drawFrame(g, (shownFrame >= 0) ? shownFrame : animFrames[anim][i], x, y, flags);
	}

	public void loadImageData(byte[] data, int offset)
	{
		image = Image.createImage(data, offset, data.length - offset);
	}

	public void loadFontData(byte[] data)
	{
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			lineHeight = in.readShort();
			leading = in.readShort();
			int count = in.readShort();
			glyphs = new short[0x180];
			for (int i = 0; i < glyphs.length; i++)
			{
				glyphs[i] = -1;
			}
			for (int i = 0; i < count; i++)
			{
				glyphs[in.readChar()] = (short) i;
			}
			readFrames(in, count);
		}
		catch (IOException e)
		{
			TextManager.logError("Sprite.loadFontData", "reading font data", e);
		}
	}

	public int getLineHeight()
	{
		return lineHeight;
	}

	/** The distance from one line to the next. */
	public int getAdvance()
	{
		return lineHeight + leading;
	}

	public int getLeading()
	{
		return leading;
	}

	/** The glyph of c, or -1: a character without a glyph takes no room. */
	private int glyph(char c)
	{
		return (c < glyphs.length) ? glyphs[c] : -1;
	}

	private int charWidth(char c)
	{
		int g = glyph(c);
		return (g >= 0) ? frameW[g] : 0;
	}

	/** Breaks lines, at a space where there is one, so that none is wider than width. */
	public String wrapText(String text, int width)
	{
		StringBuffer out = new StringBuffer(text.length() + 10);
		int lineStart = 0;
		int lineWidth = 0;
		int lastSpace = -1;
		lineCount = 1;
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			int w = charWidth(c);
			if ((c == ' ') && (lineWidth + w > width))
			{
				c = '\n';
			}
			if (c == '\n')
			{
				out.append(c);
				lineStart = out.length();
				lineWidth = 0;
				lastSpace = -1;
				lineCount++;
				continue;
			}
			if ((lineWidth + w > width) && (out.length() > lineStart))
			{
				if (lastSpace >= lineStart)
				{
					out.setCharAt(lastSpace, '\n');
					lineStart = lastSpace + 1;
				}
				else
				{
					out.append('\n');
					lineStart = out.length();
				}
				lineWidth = 0;
				for (int j = lineStart; j < out.length(); j++)
				{
					lineWidth += charWidth(out.charAt(j));
				}
				lastSpace = -1;
				lineCount++;
			}
			if (c == ' ')
			{
				lastSpace = out.length();
			}
			out.append(c);
			lineWidth += w;
		}
		return out.toString();
	}

	/** Keeps the height of the text's lines for getMeasuredHeight (the callers pass no size). */
	public void measureText(String text, int[] size)
	{
		measuredHeight = countLines(text) * getAdvance();
	}

	private static int countLines(String text)
	{
		int lines = 1;
		for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1))
		{
			lines++;
		}
		return lines;
	}

	public static int getMeasuredHeight()
	{
		return measuredHeight;
	}

	public void drawString(Graphics g, String text, int x, int y, int anchor)
	{
		drawTextBlock(g, text, x, y, 0, 0, Integer.MAX_VALUE, anchor);
	}

	public void drawWrappedString(Graphics g, String text, int x, int y, int width, int anchor)
	{
		drawTextBlock(g, wrapText(text, width), x, y, 0, width, Integer.MAX_VALUE, anchor);
	}

	/**
	 * Draws lineCount lines from firstLine on, placed by a Graphics anchor: the horizontal part
	 * places each line on x, the vertical part places the block on y. width is what the text was
	 * wrapped to.
	 */
	public void drawTextBlock(Graphics g, String text, int x, int y, int firstLine, int width, int lineCount, int anchor)
	{
		int height = Math.min(countLines(text) - firstLine, lineCount) * getAdvance();
		if ((anchor & Graphics.VCENTER) != 0)
		{
			y -= height / 2;
		}
		else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
		{
			y -= height;
		}

		int start = 0;
		for (int line = 0; (start >= 0) && (line - firstLine < lineCount); line++)
		{
			int end = text.indexOf('\n', start);
			if (line >= firstLine)
			{
				String s = text.substring(start, (end < 0) ? text.length() : end);
				int lx = x;
				int w = 0;
				for (int i = 0; i < s.length(); i++)
				{
					w += charWidth(s.charAt(i));
				}
				if ((anchor & Graphics.HCENTER) != 0)
				{
					lx -= w / 2;
				}
				else if ((anchor & Graphics.RIGHT) != 0)
				{
					lx -= w;
				}
				for (int i = 0; i < s.length(); i++)
				{
					int glyph = glyph(s.charAt(i));
					if (glyph >= 0)
					{
						drawFrame(g, glyph, lx, y, 0);
						lx += frameW[glyph];
					}
				}
				y += getAdvance();
			}
			start = (end < 0) ? -1 : end + 1;
		}
	}
}
