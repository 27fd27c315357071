/*
 * Writes every resource file the game reads into one directory: packs 0 to 5, each a count of
 * entries and then length-prefixed byte arrays, and Package_Text. Art is drawn with Java2D: each
 * Frame pairs a size with a Painter, sheet lays frames side by side in one PNG, and frameTable
 * writes their rectangles in the same order, so the two must be given the same list. A sprite
 * entry adds animations as frame, duration pairs; the font pack holds a bare glyph PNG and a glyph
 * table. Packs and sprites use DataOutputStream's big-endian numbers, while Package_Text uses
 * little-endian shorts.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources: packs /0 to /5, the font and Package_Text. The art is placeholder
 * flat colour; labels and digits are drawn with an installed font so they stay readable.
 * Run: java tools/MakeResources.java src/main/resources
 */
public class MakeResources
{
	/**
	 * Used for labels, HUD digits and every glyph; its metrics also set the glyph height and
	 * widths.
	 */
	static final Font	FONT	= new Font("DejaVu Sans", Font.BOLD, 9);

	/** One frame of a sprite: its size and how it is painted. */
	interface Painter
	{
		/**
		 * Called with a graphics whose origin is the frame's top-left corner and whose clip is the
		 * frame.
		 */
		void paint(Graphics2D g, int w, int h);
	}

	/**
	 * Width and height in pixels; a frame's x in the sheet is the sum of the widths before it.
	 */
	static class Frame
	{
		int		w, h;
		Painter	painter;

		Frame(int w, int h, Painter painter)
		{
			this.w = w;
			this.h = h;
			this.painter = painter;
		}
	}

	static Painter flat(int rgb)
	{
		return (g, w, h) -> {
			g.setColor(new Color(rgb));
			g.fillRect(0, 0, w, h);
		};
	}

	static Painter label(int rgb, String text)
	{
		return (g, w, h) -> {
			flat(rgb).paint(g, w, h);
			// The text is centred by FONT's width, and (h - 10) / 2 puts its top at 1 in a
			// 12-pixel panel.
			outlined(g, text, (w - g.getFontMetrics(FONT).stringWidth(text)) / 2, (h - 10) / 2);
		};
	}

	/** A triangle pointing left or right, on a flat background when bg is not -1. */
	static Painter arrow(int bg, int rgb, boolean right)
	{
		return (g, w, h) -> {
			if (bg != -1)
			{
				flat(bg).paint(g, w, h);
			}
			g.setColor(new Color(rgb));
			// The triangle spans h / 3 to each side of the centre: in a 24 by 12 panel x runs from
			// 8 to 16 and y from 1 through 6 to 11.
			int x1 = w / 2 - h / 3, x2 = w / 2 + h / 3;
			g.fillPolygon(right ? new int[] { x1, x2, x1 } : new int[] { x2, x1, x2 }, new int[] { 1, h / 2, h - 1 }, 3);
		};
	}

	static Painter ring(int rgb)
	{
		return (g, w, h) -> {
			g.setColor(new Color(rgb));
			g.setStroke(new BasicStroke(2));
			// Inset by 1 and drawn w - 3 wide, so the 2-pixel stroke stays inside the frame; a
			// 28-pixel frame gets a 25-pixel oval.
			g.drawOval(1, 1, w - 3, h - 3);
		};
	}

	static Painter dot(int rgb)
	{
		return (g, w, h) -> {
			g.setColor(new Color(rgb));
			// A disc half the frame's size, centred: 16 pixels at 8, 8 in a 32-pixel frame.
			g.fillOval(w / 4, h / 4, w / 2, h / 2);
		};
	}

	/** White text with a black outline, its top at y. */
	static void outlined(Graphics2D g, String text, int x, int y)
	{
		g.setFont(FONT);
		// drawString places the baseline, so the ascent is added to make y the top of the text.
		int base = y + g.getFontMetrics().getAscent();
		g.setColor(Color.BLACK);
		// Black is drawn at all nine offsets of a 3 by 3 block and white on top, leaving a 1-pixel
		// outline; the +1 on x keeps the left outline at 0 when x is 0.
		for (int dx = -1; dx <= 1; dx++)
		{
			for (int dy = -1; dy <= 1; dy++)
			{
				g.drawString(text, x + 1 + dx, base + dy);
			}
		}
		g.setColor(Color.WHITE);
		g.drawString(text, x + 1, base);
	}

	static byte[] png(BufferedImage img) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	static byte[] image(int w, int h, Painter painter) throws IOException
	{
		// ARGB keeps unpainted pixels transparent, which ring, dot and an arrow with bg -1 leave
		// around their shapes.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		painter.paint(g, w, h);
		g.dispose();
		return png(img);
	}

	/** The frames side by side in one PNG, then the frame table. */
	static void sheet(DataOutputStream out, List<Frame> frames) throws IOException
	{
		// height starts at 1 and width is raised to 1 because BufferedImage rejects a zero size,
		// so an empty list still gives a 1 by 1 PNG.
		int width = 0, height = 1;
		for (Frame f : frames)
		{
			width += f.w;
			height = Math.max(height, f.h);
		}
		BufferedImage img = new BufferedImage(Math.max(width, 1), height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		int x = 0;
		for (Frame f : frames)
		{
			// create translates and clips, so each painter draws from 0, 0 and cannot spill into
			// the next frame.
			Graphics2D fg = (Graphics2D) g.create(x, 0, f.w, f.h);
			f.painter.paint(fg, f.w, f.h);
			fg.dispose();
			x += f.w;
		}
		g.dispose();
		byte[] data = png(img);
		// The PNG goes out with an int length before it.
		out.writeInt(data.length);
		out.write(data);
	}

	static void frameTable(DataOutputStream out, List<Frame> frames) throws IOException
	{
		// Each row is four shorts, 8 bytes: x, then y always 0, width and height, with x summed in
		// the same order as sheet.
		int x = 0;
		for (Frame f : frames)
		{
			out.writeShort(x);
			out.writeShort(0);
			out.writeShort(f.w);
			out.writeShort(f.h);
			x += f.w;
		}
	}

	/** anims[a] lists frame, duration pairs. */
	static byte[] sprite(List<Frame> frames, int[][] anims) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Layout: sheet, frame count, frame table, animation count, then per animation its pair
		// count and the pairs; pairs(1, 3) writes 2, then 0, 3, 1, 3.
		sheet(out, frames);
		out.writeShort(frames.size());
		frameTable(out, frames);
		out.writeShort(anims.length);
		for (int[] anim : anims)
		{
			// Each pair is two values, so the count is half the array length.
			out.writeShort(anim.length / 2);
			for (int v : anim)
			{
				out.writeShort(v);
			}
		}
		return bytes.toByteArray();
	}

	static List<Frame> frames(int w, int h, int... colours)
	{
		List<Frame> list = new ArrayList<>();
		for (int c : colours)
		{
			list.add(new Frame(w, h, flat(c)));
		}
		return list;
	}

	/** count animations of two frames each, the frames of animation a being 2a and 2a + 1. */
	static int[][] pairs(int count, int duration)
	{
		// pairs(2, 4) gives { 0, 4, 1, 4 } and { 2, 4, 3, 4 }.
		int[][] anims = new int[count][];
		for (int a = 0; a < count; a++)
		{
			anims[a] = new int[] { 2 * a, duration, 2 * a + 1, duration };
		}
		return anims;
	}

	static void pack(File file, List<byte[]> entries) throws IOException
	{
		// try-with-resources closes the file even when a write fails.
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file)))
		{
			out.writeShort(entries.size());
			for (byte[] e : entries)
			{
				out.writeInt(e.length);
				out.write(e);
			}
		}
	}

	/** One colour per animation; its second frame is lighter. */
	static byte[] platforms(int[] colours) throws IOException
	{
		List<Frame> list = new ArrayList<>();
		for (int c : colours)
		{
			list.add(new Frame(24, 8, flat(c)));
			// brighter gives the lighter second frame of each pair.
			list.add(new Frame(24, 8, flat(new Color(c).brighter().getRGB())));
		}
		// Two frames per colour, so 11 colours make 22 frames and 11 animations of 3 ticks per
		// frame.
		return sprite(list, pairs(colours.length, 3));
	}

	static List<byte[]> sprites() throws IOException
	{
		// The order of s is the entry order of pack 1, so each entry's number in the comments is
		// its index.
		List<byte[]> s = new ArrayList<>();
		// 0 loading animation
		s.add(sprite(frames(24, 24, 0x2060c0, 0x4080e0, 0x60a0ff, 0x4080e0), new int[][] { { 0, 3, 1, 3, 2, 3, 3, 3 } }));
		// 1 menu item: 0-2 entry, 3 plain row, 4-5 selected
		s.add(sprite(frames(110, 13, 0x102040, 0x203050, 0x284068, 0x305080, 0x4878c0, 0x5890d8), new int[][] { { 0, 1, 1, 1, 2, 1 }, { 4, 4, 5, 4 } }));
		// 2 soft key panels: 0/1 pause, 2/3 select, 4/5 again, 6/7 next (arrow right), 8/9 back (arrow left)
		List<Frame> panels = new ArrayList<>();
		String[] labels = { "II", "OK", ">>" };
		// Each label gets a dark and a light frame, frames 0 to 5; the arrows follow as 6 to 9.
		for (int i = 0; i < 3; i++)
		{
			panels.add(new Frame(24, 12, label(0x303030, labels[i])));
			panels.add(new Frame(24, 12, label(0x707070, labels[i])));
		}
		panels.add(new Frame(24, 12, arrow(0x303030, 0xffffff, true)));
		panels.add(new Frame(24, 12, arrow(0x707070, 0xffffff, true)));
		panels.add(new Frame(24, 12, arrow(0x303030, 0xffffff, false)));
		panels.add(new Frame(24, 12, arrow(0x707070, 0xffffff, false)));
		// An empty array writes an animation count of 0.
		s.add(sprite(panels, new int[0][]));
		// 3 player: run left/right, bounce, brake, dive, slow motion, two frames each
		s.add(sprite(frames(24, 24, 0xff8000, 0xffa040, 0xff8000, 0xffa040, 0xffe000, 0xfff080, 0xffe000, 0xfff080, 0xe02020, 0xff6060, 0xe02020, 0xff6060, 0xa040e0, 0xc080ff, 0xa040e0, 0xc080ff, 0x00c0e0, 0x80f0ff, 0x00c0e0, 0x80f0ff), pairs(10, 3)));
		// 4 pick-ups: slow motion, shield, defeated enemy
		s.add(sprite(frames(12, 12, 0x00e0ff, 0x80f0ff, 0x20c020, 0x80ff80, 0x808080, 0xc0c0c0), pairs(3, 3)));
		// 5 and 6 enemies: walking left, walking right
		s.add(sprite(frames(16, 16, 0xc00000, 0xff4040, 0xc00000, 0xff4040), pairs(2, 4)));
		s.add(sprite(frames(16, 16, 0xc000c0, 0xff40ff, 0xc000c0, 0xff40ff), pairs(2, 4)));
		// 7 HUD: digits 0-9, then the slow motion gauge from full (10) to empty (15)
		List<Frame> hud = new ArrayList<>();
		for (int d = 0; d <= 9; d++)
		{
			String digit = "" + d;
			// x is -1 because outlined adds 1, so the digit starts at 0 and the left outline
			// column falls outside the 7-pixel frame.
			hud.add(new Frame(7, 11, (g, w, h) -> outlined(g, digit, -1, 0)));
		}
		for (int i = 0; i <= 5; i++)
		{
			// The filled width runs from 28, the 30-pixel bar less its 1-pixel border each side,
			// down to 0: i = 2 gives 3 × 28 / 5 = 16.
			int filled = (5 - i) * 28 / 5;
			hud.add(new Frame(30, 6, (g, w, h) -> {
				flat(0x000000).paint(g, w, h);
				g.setColor(new Color(0x00e0ff));
				g.fillRect(1, 1, filled, h - 2);
			}));
		}
		s.add(sprite(hud, new int[0][]));
		// 8 score icon
		s.add(sprite(frames(16, 16, 0xffd000), new int[0][]));
		// 9 box: corners 0-3, edges 4-7, fill 8
		s.add(sprite(frames(4, 4, 0x90a8e0, 0x90a8e0, 0x90a8e0, 0x90a8e0, 0x90a8e0, 0x90a8e0, 0x90a8e0, 0x90a8e0, 0x203060), new int[0][]));
		// 10 breaking platform: standing, breaking
		s.add(sprite(frames(24, 8, 0x806040, 0x907050, 0x705030, 0x604020, 0x503010), new int[][] { { 0, 4, 1, 4 }, { 2, 2, 3, 2, 4, 2 } }));
		// 11 and 12 platforms, standing and landed on: 0/1 plain, 2/3 other, 4/5 spring, 6/7 falling,
		// 8/9 big spring, 10 spikes
		s.add(platforms(new int[] { 0x80b0e0, 0x6090c0, 0x406090, 0x3070a0, 0x20a040, 0x109030, 0x707070, 0x909090, 0x60b000, 0x80d000, 0xc02020 }));
		// The same 11 animations as entry 11, with other colours for the first four.
		s.add(platforms(new int[] { 0xb09060, 0x907040, 0x705030, 0x806040, 0x20a040, 0x109030, 0x707070, 0x909090, 0x60b000, 0x80d000, 0xc02020 }));
		// 13 record line
		s.add(sprite(frames(16, 3, 0xffd000, 0xffe060, 0xffd000), new int[0][]));
		// 14 fireworks: 0-2 are replaced by the pictures of pack /2
		s.add(sprite(frames(32, 32, 0xffffff, 0xffffff, 0xffffff, 0xffffff), new int[][] { { 0, 2, 1, 2, 2, 2, 3, 2 } }));
		// 15 mode arrows: right, right pressed, left, left pressed
		List<Frame> arrows = new ArrayList<>();
		arrows.add(new Frame(16, 16, arrow(-1, 0xffffff, true)));
		arrows.add(new Frame(16, 16, arrow(-1, 0xffd000, true)));
		arrows.add(new Frame(16, 16, arrow(-1, 0xffffff, false)));
		arrows.add(new Frame(16, 16, arrow(-1, 0xffd000, false)));
		s.add(sprite(arrows, new int[0][]));
		// 16 shield around the player
		List<Frame> shield = new ArrayList<>();
		shield.add(new Frame(28, 28, ring(0x40ff40)));
		shield.add(new Frame(28, 28, ring(0xc0ffc0)));
		// One two-frame animation of 3 ticks each.
		s.add(sprite(shield, pairs(1, 3)));
		return s;
	}

	/** The glyph sheet and, as the second entry, the glyph table. */
	static List<byte[]> font() throws IOException
	{
		StringBuilder chars = new StringBuilder();
		// 95 printable ASCII characters, 96 from 160 to 255, and the two characters U+0152 and
		// U+0153 make 193 glyphs.
		for (char c = 32; c < 127; c++)
		{
			chars.append(c);
		}
		for (char c = 160; c < 256; c++)
		{
			chars.append(c);
		}
		chars.append("\u0152\u0153");
		FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(FONT);
		// Two pixels over the font's ascent plus descent give room for the 1-pixel outline.
		int height = fm.getAscent() + fm.getDescent() + 2;
		List<Frame> glyphs = new ArrayList<>();
		for (int i = 0; i < chars.length(); i++)
		{
			String c = chars.substring(i, i + 1);
			// Each glyph is two pixels wider than the character for its outline, with x 0 since
			// outlined adds 1.
			glyphs.add(new Frame(fm.stringWidth(c) + 2, height, (g, w, h) -> outlined(g, c, 0, 0)));
		}
		ByteArrayOutputStream sheetBytes = new ByteArrayOutputStream();
		sheet(new DataOutputStream(sheetBytes), glyphs);
		byte[] sheet = sheetBytes.toByteArray();
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(table);
		// The same table layout RulesTest.font builds by hand: height, 1, glyph count, the
		// characters as UTF-16, then the frame table.
		out.writeShort(height);
		out.writeShort(1);
		out.writeShort(glyphs.size());
		out.writeChars(chars.toString());
		frameTable(out, glyphs);
		List<byte[]> entries = new ArrayList<>();
		// The first 4 bytes are the int length sheet wrote; pack adds its own, so the entry is the
		// bare PNG.
		entries.add(java.util.Arrays.copyOfRange(sheet, 4, sheet.length));
		entries.add(table.toByteArray());
		return entries;
	}

	/** A short silent MIDI file: one beat with a note of velocity 0. */
	static byte[] midi()
	{
		return new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 15, 0, (byte) 0xff, 0x51, 3, 7, (byte) 0xa1, 0x20, 0x60, (byte) 0x90, 60, 0, 0, (byte) 0xff, 0x2f, 0 };
	}

	static void shortLE(ByteArrayOutputStream out, int v)
	{
		// Low byte first, unlike DataOutputStream; bits above 16 are dropped.
		out.write(v & 0xff);
		out.write((v >> 8) & 0xff);
	}

	/** Per language: a length, then the text blob with its length, the end offset table with its length. */
	static byte[] texts(String[][] languages)
	{
		// Example for texts "ab", "c", null: blob "abc", end offsets 2 and 3 with no entry for the
		// last text, whose end is the blob length; the block is 3, the blob, 6, 3, then the
		// offsets.
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		for (String[] texts : languages)
		{
			ByteArrayOutputStream blob = new ByteArrayOutputStream();
			ByteArrayOutputStream ends = new ByteArrayOutputStream();
			for (int i = 0; i < texts.length; i++)
			{
				// A null text is written as an empty one.
				byte[] b = (texts[i] == null ? "" : texts[i]).getBytes(StandardCharsets.UTF_8);
				blob.write(b, 0, b.length);
				if (i < texts.length - 1)
				{
					shortLE(ends, blob.size());
				}
			}
			ByteArrayOutputStream block = new ByteArrayOutputStream();
			shortLE(block, blob.size());
			block.write(blob.toByteArray(), 0, blob.size());
			// The 2 counts the text-count short written before the offsets.
			shortLE(block, ends.size() + 2);
			shortLE(block, texts.length);
			block.write(ends.toByteArray(), 0, ends.size());
			shortLE(file, block.size());
			file.write(block.toByteArray(), 0, block.size());
		}
		return file.toByteArray();
	}

	static String[] language(Object... pairs)
	{
		// 52 texts per language; any index not set stays null and is written empty.
		String[] texts = new String[52];
		// The names fill indexes 3 to 8 in every language, so index 5 is 'Français' and index 6
		// stays empty.
		String[] names = { "Deutsch", "English", "Fran\u00e7ais", null, "Portugu\u00eas", "Espa\u00f1ol" };
		for (int i = 0; i < names.length; i++)
		{
			texts[3 + i] = names[i];
		}
		for (int i = 0; i < pairs.length; i += 2)
		{
			// pairs alternate index and text.
			texts[(Integer) pairs[i]] = (String) pairs[i + 1];
		}
		return texts;
	}

	/** English, French, Spanish, German, Portuguese: the order of the loading texts. */
	static final String[][] LANGUAGES = {
		language(0, "Exit", 1, "Help", 2, "Language", 9, "Main menu", 10, "Main menu", 11, "Sound", 14, "Play",
			15, "Press a key", 16, "Press a key", 17, "Options", 19, "Yes", 20, "No", 21, "Continue", 22, "About",
			23, "Version {0}\n\nA climbing game for MIDP 2.0 phones.\n\nThe art and sounds are placeholders.",
			25, "Sound?", 26, "Press a key to go on", 27, "Press a key to go on", 28, "Exit?", 30, "Restart",
			31, "Are you sure?", 34, "Delete", 35, "OK", 36, "Name", 37, "Game over", 38, "New record!",
			39, "Best scores", 40, "Easy", 41, "Normal", 42, "Expert",
			43, "Bounce from platform to platform and climb as high as you can. Do not fall off the bottom of the screen.",
			44, "Bounce from platform to platform and climb higher than ever. Do not fall off the bottom of the screen.",
			45, "This pick-up carries you upwards for four seconds.",
			46, "This pick-up shields you from enemies for ten seconds.",
			47, "Left and right steer. Fire jumps once more in the air. On a touch screen, touch the left, middle or right of the screen.",
			48, "Left and right steer. Fire jumps once more in the air. On a touch screen, touch the left, middle or right of the screen.",
			49, "Springs throw you much higher.", 50, "Spikes and enemies knock you out.", 51, "About"),
		language(0, "Quitter", 1, "Aide", 2, "Langue", 9, "Menu principal", 10, "Menu principal", 11, "Son", 14, "Jouer",
			15, "Appuyez sur une touche", 16, "Appuyez sur une touche", 17, "Options", 19, "Oui", 20, "Non", 21, "Continuer",
			22, "\u00c0 propos",
			23, "Version {0}\n\nUn jeu d'escalade pour t\u00e9l\u00e9phones MIDP 2.0.\n\nLes images et les sons sont provisoires.",
			25, "Son ?", 26, "Appuyez sur une touche pour continuer", 27, "Appuyez sur une touche pour continuer",
			28, "Quitter ?", 30, "Recommencer", 31, "\u00cates-vous s\u00fbr ?", 34, "Effacer", 35, "OK", 36, "Nom",
			37, "Partie termin\u00e9e", 38, "Nouveau record !", 39, "Records", 40, "Facile", 41, "Normal", 42, "Expert",
			43, "Rebondissez de plateforme en plateforme et montez le plus haut possible. Ne tombez pas en bas de l'\u00e9cran.",
			44, "Rebondissez de plateforme en plateforme et montez plus haut que jamais. Ne tombez pas en bas de l'\u00e9cran.",
			45, "Ce bonus vous emporte vers le haut pendant quatre secondes.",
			46, "Ce bonus vous prot\u00e8ge des ennemis pendant dix secondes.",
			47, "Gauche et droite pour diriger. Tir pour sauter encore une fois en l'air. Sur un \u00e9cran tactile, touchez la gauche, le milieu ou la droite de l'\u00e9cran.",
			48, "Gauche et droite pour diriger. Tir pour sauter encore une fois en l'air. Sur un \u00e9cran tactile, touchez la gauche, le milieu ou la droite de l'\u00e9cran.",
			49, "Les ressorts vous lancent bien plus haut.", 50, "Les pics et les ennemis vous mettent K.-O.",
			51, "\u00c0 propos"),
		language(0, "Salir", 1, "Ayuda", 2, "Idioma", 9, "Men\u00fa principal", 10, "Men\u00fa principal", 11, "Sonido",
			14, "Jugar", 15, "Pulsa una tecla", 16, "Pulsa una tecla", 17, "Opciones", 19, "S\u00ed", 20, "No",
			21, "Continuar", 22, "Acerca de",
			23, "Versi\u00f3n {0}\n\nUn juego de escalada para tel\u00e9fonos MIDP 2.0.\n\nLos gr\u00e1ficos y los sonidos son provisionales.",
			25, "\u00bfSonido?", 26, "Pulsa una tecla para seguir", 27, "Pulsa una tecla para seguir", 28, "\u00bfSalir?",
			30, "Reiniciar", 31, "\u00bfEst\u00e1s seguro?", 34, "Borrar", 35, "OK", 36, "Nombre", 37, "Fin del juego",
			38, "\u00a1Nuevo r\u00e9cord!", 39, "R\u00e9cords", 40, "F\u00e1cil", 41, "Normal", 42, "Experto",
			43, "Rebota de plataforma en plataforma y sube lo m\u00e1s alto posible. No te caigas por la parte de abajo de la pantalla.",
			44, "Rebota de plataforma en plataforma y sube m\u00e1s alto que nunca. No te caigas por la parte de abajo de la pantalla.",
			45, "Este objeto te lleva hacia arriba durante cuatro segundos.",
			46, "Este objeto te protege de los enemigos durante diez segundos.",
			47, "Izquierda y derecha para moverte. Disparo para saltar otra vez en el aire. En una pantalla t\u00e1ctil, toca la izquierda, el centro o la derecha.",
			48, "Izquierda y derecha para moverte. Disparo para saltar otra vez en el aire. En una pantalla t\u00e1ctil, toca la izquierda, el centro o la derecha.",
			49, "Los muelles te lanzan mucho m\u00e1s alto.", 50, "Los pinchos y los enemigos te dejan fuera de combate.",
			51, "Acerca de"),
		language(0, "Beenden", 1, "Hilfe", 2, "Sprache", 9, "Hauptmen\u00fc", 10, "Hauptmen\u00fc", 11, "Ton", 14, "Spielen",
			15, "Taste dr\u00fccken", 16, "Taste dr\u00fccken", 17, "Optionen", 19, "Ja", 20, "Nein", 21, "Weiter", 22, "Info",
			23, "Version {0}\n\nEin Kletterspiel f\u00fcr MIDP-2.0-Handys.\n\nGrafik und Ton sind Platzhalter.",
			25, "Ton?", 26, "Taste dr\u00fccken, um fortzufahren", 27, "Taste dr\u00fccken, um fortzufahren", 28, "Beenden?",
			30, "Neustart", 31, "Bist du sicher?", 34, "L\u00f6schen", 35, "OK", 36, "Name", 37, "Spiel vorbei",
			38, "Neuer Rekord!", 39, "Bestenliste", 40, "Leicht", 41, "Normal", 42, "Experte",
			43, "Springe von Plattform zu Plattform und klettere so hoch wie m\u00f6glich. Fall nicht unten aus dem Bild.",
			44, "Springe von Plattform zu Plattform und klettere h\u00f6her als je zuvor. Fall nicht unten aus dem Bild.",
			45, "Dieses Extra tr\u00e4gt dich vier Sekunden lang nach oben.",
			46, "Dieses Extra sch\u00fctzt dich zehn Sekunden lang vor Gegnern.",
			47, "Links und rechts lenken. Feuer springt in der Luft noch einmal. Auf einem Touchscreen tippe links, in die Mitte oder rechts.",
			48, "Links und rechts lenken. Feuer springt in der Luft noch einmal. Auf einem Touchscreen tippe links, in die Mitte oder rechts.",
			49, "Federn schleudern dich viel h\u00f6her.", 50, "Stacheln und Gegner setzen dich au\u00dfer Gefecht.",
			51, "Info"),
		language(0, "Sair", 1, "Ajuda", 2, "Idioma", 9, "Menu principal", 10, "Menu principal", 11, "Som", 14, "Jogar",
			15, "Prima uma tecla", 16, "Prima uma tecla", 17, "Op\u00e7\u00f5es", 19, "Sim", 20, "N\u00e3o", 21, "Continuar",
			22, "Sobre",
			23, "Vers\u00e3o {0}\n\nUm jogo de escalada para telem\u00f3veis MIDP 2.0.\n\nOs gr\u00e1ficos e os sons s\u00e3o provis\u00f3rios.",
			25, "Som?", 26, "Prima uma tecla para continuar", 27, "Prima uma tecla para continuar", 28, "Sair?",
			30, "Recome\u00e7ar", 31, "Tem a certeza?", 34, "Apagar", 35, "OK", 36, "Nome", 37, "Fim do jogo",
			38, "Novo recorde!", 39, "Recordes", 40, "F\u00e1cil", 41, "Normal", 42, "Perito",
			43, "Salta de plataforma em plataforma e sobe o mais alto poss\u00edvel. N\u00e3o caias pelo fundo do ecr\u00e3.",
			44, "Salta de plataforma em plataforma e sobe mais alto do que nunca. N\u00e3o caias pelo fundo do ecr\u00e3.",
			45, "Este b\u00f3nus leva-te para cima durante quatro segundos.",
			46, "Este b\u00f3nus protege-te dos inimigos durante dez segundos.",
			47, "Esquerda e direita para dirigir. Disparo salta mais uma vez no ar. Num ecr\u00e3 t\u00e1til, toca \u00e0 esquerda, ao centro ou \u00e0 direita.",
			48, "Esquerda e direita para dirigir. Disparo salta mais uma vez no ar. Num ecr\u00e3 t\u00e1til, toca \u00e0 esquerda, ao centro ou \u00e0 direita.",
			49, "As molas atiram-te muito mais alto.", 50, "Os espinhos e os inimigos deixam-te fora de combate.",
			51, "Sobre") };

	public static void main(String[] args) throws IOException
	{
		// With no argument the files go to src/main/resources; mkdirs returns false, without
		// failing, when the directory already exists.
		File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
		dir.mkdirs();

		List<byte[]> types = new ArrayList<>();
		List<byte[]> tracks = new ArrayList<>();
		// Pack 0 holds one type string per track of pack 5, matched by index.
		for (int i = 0; i < 6; i++)
		{
			types.add("audio/midi".getBytes(StandardCharsets.UTF_8));
			tracks.add(midi());
		}
		pack(new File(dir, "0"), types);
		pack(new File(dir, "5"), tracks);
		pack(new File(dir, "1"), sprites());

		List<byte[]> fireworks = new ArrayList<>();
		// Three discs, one per colour, for fireworks frames 0 to 2.
		for (int c : new int[] { 0xff4040, 0xffff40, 0x40ffff })
		{
			fireworks.add(image(32, 32, dot(c)));
		}
		pack(new File(dir, "2"), fireworks);

		List<byte[]> images = new ArrayList<>();
		// Nine images: one of 64 pixels, five of 128, then three of 64.
		images.add(image(64, 64, flat(0x2060c0)));
		images.add(image(128, 128, flat(0x103070)));
		for (int c : new int[] { 0x6090c0, 0x8070b0, 0x405070, 0x204060 })
		{
			images.add(image(128, 128, flat(c)));
		}
		for (int c : new int[] { 0x40a0e0, 0xa060c0, 0x406080 })
		{
			images.add(image(64, 64, flat(c)));
		}
		pack(new File(dir, "3"), images);
		// The font pack holds two entries, the glyph PNG and the glyph table.
		pack(new File(dir, "4"), font());

		try (FileOutputStream out = new FileOutputStream(new File(dir, "Package_Text")))
		{
			// Package_Text is written as the raw language blocks, without a pack count or entry
			// lengths.
			out.write(texts(LANGUAGES));
		}
	}
}
