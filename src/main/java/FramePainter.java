import javax.microedition.lcdui.Graphics;

/**
 * Plays a sprite's animations at posX, posY; the base of Sprite2. Also paints boxes from a
 * sprite's frames.
 */
public class FramePainter
{
	public int		posX;

	public int		posY;

	private Sprite	sprite;

	private int		anim	= -1;

	private int		step;

	private int		ticks;

	/** Runs left: -1 plays for ever, 0 means the animation is done. */
	private int		loops;

	public void setImage(Sprite sprite)
	{
		this.sprite = sprite;
		anim = -1;
	}

	public Sprite getSprite()
	{
		return sprite;
	}

	/** Plays an animation loops times (-1 for ever); one that is still playing goes on as it is. */
	public void setState(int anim, int loops)
	{
		if ((anim == this.anim) && !isAnimDone())
		{
			return;
		}
		this.anim = anim;
		this.loops = loops;
		step = 0;
		ticks = 0;
	}

	/** Plays an animation for ever; -1 stops it. */
	public void setAnimation(int anim)
	{
		setState(anim, -1);
	}

	public int getAnimIndex()
	{
		return anim;
	}

	public int getFrame()
	{
		return step;
	}

	public boolean isAnimDone()
	{
		return (anim >= 0) && (loops == 0);
	}

	/** Moves the animation on by one game frame; a finished one stays on its last step. */
	public void advanceFrame()
	{
		if ((anim < 0) || (loops == 0) || (++ticks < sprite.animDurations[anim][step]))
		{
			return;
		}
		ticks = 0;
		if (++step == sprite.animFrames[anim].length)
		{
			if (loops > 0)
			{
				loops--;
			}
			step = (loops == 0) ? step - 1 : 0;
		}
	}

	public void drawFrame()
	{
		sprite.draw(GameBase.bufferGraphics, anim, step, posX, posY, 0);
	}

	/**
	 * Paints the box x1, y1 to x2, y2: the fill frame tiled inside, the edge frames repeated along
	 * the sides and the corner frames on the corners.
	 */
	public static void drawFrame(Graphics g, Sprite sprite, int x1, int y1, int x2, int y2, int fill, int topLeft, int topRight, int bottomLeft, int bottomRight, int top, int bottom, int left, int right)
	{
		int innerX = x1 + sprite.getWidth(topLeft);
		int innerY = y1 + sprite.getHeight(topLeft);
		int innerX2 = x2 - sprite.getWidth(bottomRight);
		int innerY2 = y2 - sprite.getHeight(bottomRight);

		for (int y = innerY; y < innerY2; y += sprite.getHeight(fill))
		{
			for (int x = innerX; x < innerX2; x += sprite.getWidth(fill))
			{
				sprite.drawFrame(g, fill, x, y, 0);
			}
		}
		for (int x = innerX; x < innerX2; x += sprite.getWidth(top))
		{
			sprite.drawFrame(g, top, x, y1, 0);
			sprite.drawFrame(g, bottom, x, y2 - sprite.getHeight(bottom), 0);
		}
		for (int y = innerY; y < innerY2; y += sprite.getHeight(left))
		{
			sprite.drawFrame(g, left, x1, y, 0);
			sprite.drawFrame(g, right, x2 - sprite.getWidth(right), y, 0);
		}
		sprite.drawFrame(g, topLeft, x1, y1, 0);
		sprite.drawFrame(g, topRight, x2 - sprite.getWidth(topRight), y1, 0);
		sprite.drawFrame(g, bottomLeft, x1, y2 - sprite.getHeight(bottomLeft), 0);
		sprite.drawFrame(g, bottomRight, innerX2, innerY2, 0);
	}
}
