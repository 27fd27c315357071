/*
 * Draws and drives a vertical text menu kept entirely in static state. open loads a sprite set,
 * sizes rows from frame 3 of resource 1, centres the block inside the given rectangle and creates
 * one animated sprite per text id; close clears it all. Each update first waits for item entry
 * animations, then handles pointer and key input, moving the selection with wrap-around and
 * dispatching a choice by the current scene. draw paints the background, an optional title and
 * each label, adding a sound-state suffix to entry 11 of the options and pause menus.
 */
import javax.microedition.lcdui.Graphics;

public class MenuScreen
{
	private static Sprite2[]	items			= null;

	/**
	 * The caller's array itself; draw compares it by identity against the menu id arrays to choose
	 * the title and suffix.
	 */
	private static int[] itemIds = null;

	public static int		selected		= 0;

	private static int		count			= 0;

	private static boolean	active			= false;

	/**
	 * Set by open and at the start of draw, cleared at the start of update and set again there
	 * while an item is still animating.
	 */
	public static boolean	ready			= false;

	private static int		itemWidth		= 0;

	private static int		textHeight		= 0;

	private static int		rowHeight	= 0;

	private static int		rowPadding	= 0;

	private static int		menuX			= 0;

	private static int		menuY			= 0;

	private static int		menuWidth		= 0;

	private static int		menuHeight		= 0;

	private static int		startX			= 0;

	private static int		startY			= 0;

	public static String	hint			= null;

	/**
	 * Set when the pointer is released over an item, so the next update handles it like a select
	 * key press.
	 */
	public static boolean	activatePending	= false;

	public static final void open(int anchorX, int anchorY, int menuW, int menuH, int[] textIds, boolean fromGame, boolean loadBg)
	{
		GameData.loadSet(1);

		// Row metrics are measured once from the loaded set and kept until close resets itemWidth
		// to 0.
		if ((itemWidth == 0) && (GameData.resources[1] != null))
		{
			itemWidth = GameData.resources[1].getWidth(3);
			textHeight = GameData.resources[1].getHeight(3);

			rowPadding = 1;
			rowHeight = textHeight + rowPadding;
		}

		menuX = anchorX;
		menuY = anchorY;
		menuWidth = menuW;
		menuHeight = menuH;

		itemIds = textIds;

		count = textIds.length;

		items = new Sprite2[count];

		// Horizontal centring, e.g. anchor 0, width 128, item width 80 gives (0 + 128 - 80) / 2 =
		// 24.
		startX = (anchorX + menuW - itemWidth) / 2;
		// Half the block height is subtracted, counting padding between rows but not after the
		// last; e.g. 4 rows of text height 12 with padding 1 give 4*13-1 = 51, so startY = 64 - 25
		// = 39 for anchor 0, height 128.
		startY = (anchorY + menuH) / 2 - (count * (textHeight + rowPadding) - rowPadding) / 2;
		selected = 0;

		for (int i = 0; i < count; i++)
		{
			// Sequence data is a leading 1 followed by the item's x and y, each row rowHeight
			// lower than the last.
			short[] seq = { 1, (short) startX, (short) (startY + i * rowHeight) };
			items[i] = new Sprite2(seq);

			// Menus opened from the game show frame 3 at once; others start in state 0 and play
			// their entry animation before input is accepted.
			if (fromGame)
			{
				items[i].setFrame(3);
			}
			else
			{
				items[i].setState(0, 1);
			}
		}

		if (loadBg && (JumpingMonkey.background == null))
		{
			JumpingMonkey.background = TextManager.loadImage("/3", 5);
		}

		// Resetting activatePending stops a release left over from the previous menu from choosing
		// an item here.
		hint = "";
		activatePending = false;
		ready = true;
		active = true;
	}

	public static final void close()
	{
		active = false;
		ready = false;

		GameData.unloadSprite(1);

		count = 0;
		itemWidth = 0;
		textHeight = 0;
		rowHeight = 0;
		rowPadding = 0;
		menuX = 0;
		menuY = 0;
		menuWidth = 0;
		menuHeight = 0;

		// The background is dropped with the menu, so the next open with loadBg reloads it.
		JumpingMonkey.background = null;

		itemIds = null;
		hint = null;

		items = null;
	}

	public static final void draw(Graphics g)
	{
		ready = true;

		if (!active)
		{
			return;
		}

		if (JumpingMonkey.background != null)
		{
			g.drawImage(JumpingMonkey.background, 0, 0, 0);
		}

		// Identity check: title text 10 appears only while the main menu array itself is open.
		if (JumpingMonkey.mainMenuIds == itemIds)
		{
			TextManager.selectFont(0);
			TextManager.drawText(TextManager.getText(10), g, -1, menuWidth / 2, menuY + 2, Graphics.HCENTER | Graphics.TOP);
		}

		TextManager.selectFont(0);
		// Clip to the item block, leaving out the padding after the last row.
		TextManager.setClipRect(g, startX, startY, itemWidth, rowHeight * count - rowPadding);

		for (int i = 0; i < count; i++)
		{
			if (ready)
			{
				items[i].paint(g, 0, 0);
			}

			if (((JumpingMonkey.optionsMenuIds == itemIds) || (JumpingMonkey.pauseMenuIds == itemIds)) && (itemIds[i] == 11))
			{
				// hint is shared static state: a space goes before the colon when languageIndex is
				// 1, and the suffix is the sound state text picked by soundEnabled.
				hint = (JumpingMonkey.languageIndex == 1) ? " " : "";
				hint += ": " + TextManager.texts[JumpingMonkey.soundStateIds[JumpingMonkey.soundEnabled ? 0 : 1]];
			}
			else
			{
				// Reset for every other item so a suffix is never carried onto the next label.
				hint = "";
			}

			TextManager.drawText(TextManager.texts[itemIds[i]] + hint, g, -1, startX + itemWidth / 2, startY + i * rowHeight + textHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	public static final void update()
	{
		ready = false;

		if (!active)
		{
			return;
		}

		for (int i = 0; i < count; i++)
		{
			// an item still playing its entry animation blocks input handling
			if ((items[i].isIdle()) || (items[i].state != 0))
			{
				// Once an item's animation is done it is updated every frame, with the selected
				// one kept in state 1 and the rest held on frame 3.
				items[i].update();

				if (i == selected)
				{
					items[i].setState(1, -1);
				}
				else
				{
					items[i].setFrame(3);
				}
			}
			else
			{
				ready = true;
				items[i].update();
				return;
			}
		}

		processPointer();

		for (int i = 0; i < count; i++)
		{
			if (JumpingMonkey.isUpPressed())
			{
				// Up and down wrap around: up from 0 selects count-1, down from the last selects
				// 0.
				selected = (selected == 0) ? count - 1 : selected - 1;
				JumpingMonkey.clearKeys();
			}
			else if (JumpingMonkey.isDownPressed())
			{
				selected = (selected == count - 1) ? 0 : selected + 1;
				JumpingMonkey.clearKeys();
			}
			else if (JumpingMonkey.isSelectPressed() || activatePending)
			{
				// Cleared before dispatch so one pointer release triggers only one choice.
				activatePending = false;

				// Dispatch is keyed on currentScene, not on selected; states without a case only
				// clear the keys.
				switch (JumpingMonkey.currentScene)
				{
				case 1:
					JumpingMonkey.onLanguageChoice();
					break;
				case 2:
					JumpingMonkey.onSoundChoice();
					break;
				case 4:
					JumpingMonkey.onMainMenuChoice();
					break;
				case 6:
					JumpingMonkey.onOptionsChoice();
					break;
				case 8:
					JumpingMonkey.onPauseChoice();
					break;
				case 14:
					JumpingMonkey.onExitChoice();
					break;
				case 15:
					JumpingMonkey.onIdle();
					break;
				case 18:
					JumpingMonkey.onRestartChoice();
					break;
				case 20:
					JumpingMonkey.onQuitChoice();
					break;
				}

				JumpingMonkey.clearKeys();
			}
		}
	}

	public static final void processPointer()
	{
		for (int i = 0; i < count; i++)
		{
			// Hit areas use textHeight, not rowHeight, so the padding between rows selects
			// nothing; a press selects the row and a release inside a row flags activation of the
			// current selection.
			if (JumpingMonkey.isPressedIn(startX, startY + i * rowHeight, itemWidth, textHeight))
			{
				selected = i;
			}

			if (JumpingMonkey.isReleasedIn(startX, startY + i * rowHeight, itemWidth, textHeight))
			{
				activatePending = true;
				JumpingMonkey.clearPointer();
			}
		}
	}
}
