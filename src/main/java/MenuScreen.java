import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menus: the frame (top, header, borders, soft-key bar) and a list of items in buttons, the
 * current one marked and disabled ones greyed, with scroll arrows when they do not fit.
 */
public final class MenuScreen
{

	public static int menu;
	/**
	 * item is the marked index in items[menu]; offset is the first item shown.
	 */
	public static int item;
	public static int redraw;
	public static int offset;
	public static int contentTop;

	/**
	 * Set by GameCanvas.loopWaitFrames while a chosen item blinks: 2 draws it unmarked.
	 */
	public static int blink;
	public static int textColor = 16777215;

	public static boolean fromTitle;
	public static boolean cancelable;
	public static boolean confirmPressed;

	/**
	 * While set, loopWaitFrames asks for a full redraw each frame; no menu here animates.
	 */
	public static boolean animating;

	public static String[][] items = new String[24][];
	public static String[][] titles = new String[24][];
	/**
	 * Per-menu disabled flags; a null or short array leaves the remaining items enabled.
	 */
	public static boolean[][] disabled = new boolean[24][];

	public static Image buttonsImage;
	public static Image headerImage;
	public static Image leftBorderImage;
	public static Image rightBorderImage;
	public static Image softkeysImage;
	public static Image topImage;
	public static Image arrowsImage;
	public static Image titleImage;
	public static Image logoImage;

	/**
	 * Bottom of the menu area, set by init; the start-up language list is painted before init.
	 */
	private static int height = 192;

	public static void init(Font font, int w, int h)
	{
		height = h;
		offset = 0;
		redraw = 1;
	}

	/**
	 * Lays the menus out again after an item changed: the next paint redraws the whole screen.
	 */
	public static void rebuild()
	{
		redraw = 1;
	}

	private static boolean isDisabled(int i)
	{
		boolean[] d = disabled[menu];
		return d != null && i < d.length && d[i];
	}

	/**
	 * Index in the current menu of the item that shows text textId, or -1.
	 */
	public static int indexOf(int textId)
	{
		String[] list = items[menu];
		for (int i = 0; list != null && i < list.length; i++)
		{
			// Matches by the shown string, so two items with equal text give the first one.
			if (list[i].equals(LocalizedStrings.text[textId]))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Up (bit 2) and down (bit 64) move to the previous or next enabled item, wrapping round;
	 * fire (bit 256) blinks the current item and returns true.
	 */
	public static boolean handleKeys(int newKeys)
	{
		String[] list = items[menu];
		if (list == null || list.length == 0)
		{
			return false;
		}
		int step = (newKeys & 2) != 0 ? -1 : (newKeys & 64) != 0 ? 1 : 0;
		if (step != 0)
		{
			int i = item;
			// At most list.length steps, so a menu whose items are all disabled leaves item
			// unchanged instead of looping forever.
			for (int n = list.length; n > 0; n--)
			{
				// Adding list.length keeps the index non-negative going up from 0: with 4 items,
				// up from 0 gives 3 and down from 3 gives 0.
				i = (i + step + list.length) % list.length;
				if (!isDisabled(i))
				{
					item = i;
					break;
				}
			}
			redraw = 1;
		}
		// item may be -1 or out of range, so it is checked before the disabled lookup.
		if ((newKeys & 256) != 0 && item >= 0 && item < list.length && !isDisabled(item))
		{
			// Blocks while the chosen item blinks, before the choice is reported.
			Pacman.canvas.loopWaitFrames();
			return true;
		}
		return false;
	}

	public static void paint(Graphics g, Font font)
	{
		g.setClip(0, 0, 176, 204);
		g.setColor(0);
		g.fillRect(0, 0, 176, 204);
		contentTop = 0;
		drawTop(g);
		drawHeader(g, titles[menu]);

		String[] list = items[menu];
		int count = list == null ? 0 : list.length;
		int buttonHeight = buttonsImage.getHeight() >> 1;
		int rowHeight = buttonHeight + 2;
		int top = contentTop + 9;
		int bottom = height - 9;
		// For example, height 192, contentTop 40 and a 20-pixel button give top 49, bottom 183, a
		// row height of 22 and 134 / 22 = 6 rows.
		int rows = (bottom - top) / rowHeight;
		// Scrolls just far enough for the marked item to be the last or first visible row.
		if (item >= offset + rows)
		{
			offset = item - rows + 1;
		}
		if (item >= 0 && item < offset)
		{
			offset = item;
		}
		// The shift binds looser than "-", so this is (176 - width) / 2, which centres the
		// buttons.
		int x = 176 - buttonsImage.getWidth() >> 1;
		int lineHeight = TextRenderer.instance.lineHeight((byte)1);
		for (int i = offset; i < count && i < offset + rows; i++)
		{
			int y = top + (i - offset) * rowHeight;
			boolean marked = i == item && blink != 2;
			g.setClip(x, y, buttonsImage.getWidth(), buttonHeight);
			g.drawImage(buttonsImage, x, y - (marked ? buttonHeight : 0), Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, 176, 204);
			// Grey for disabled wins over yellow for marked.
			g.setColor(isDisabled(i) ? 8421504 : marked ? 16776960 : textColor);
			TextRenderer.instance.drawString(g, list[i], 88, y + (buttonHeight - lineHeight >> 1),
				Graphics.HCENTER | Graphics.TOP);
		}
		// arrowsImage holds the up arrow in its left half and the down arrow in its right half;
		// the down arrow is drawn one arrow width left, so the clip shows its right half.
		int arrow = arrowsImage.getWidth() >> 1;
		if (offset > 0)
		{
			g.setClip(88 - (arrow >> 1), top - 8, arrow, arrowsImage.getHeight());
			g.drawImage(arrowsImage, 88 - (arrow >> 1), top - 8, Graphics.TOP | Graphics.LEFT);
		}
		if (offset + rows < count)
		{
			g.setClip(88 - (arrow >> 1), bottom + 1, arrow, arrowsImage.getHeight());
			g.drawImage(arrowsImage, 88 - (arrow >> 1) - arrow, bottom + 1,
				Graphics.TOP | Graphics.LEFT);
		}
		drawBorders(g);
		drawSoftkeys(g);
		redraw = 0;
	}

	public static void drawTop(Graphics g)
	{
		g.setClip(0, 0, 176, 204);
		g.drawImage(topImage, 0, contentTop, Graphics.TOP | Graphics.LEFT);
		// contentTop accumulates, so every paint resets it to 0 before drawTop.
		contentTop += topImage.getHeight();
	}

	/**
	 * Draws the header band with the given lines centred on it and moves contentTop below it.
	 */
	public static void drawHeader(Graphics g, String[] lines)
	{
		g.setClip(0, 0, 176, 204);
		int lineHeight = TextRenderer.instance.lineHeight((byte)3);
		int n = lines == null ? 0 : lines.length;
		// The band grows to fit the lines: 3 lines of 16 pixels need 52, used if the image is
		// shorter.
		int h = Math.max(headerImage.getHeight(), n * lineHeight + 4);
		g.drawImage(headerImage, 0, contentTop, Graphics.TOP | Graphics.LEFT);
		g.setColor(textColor);
		g.setFont(TextRenderer.instance.fonts[3]);
		for (int i = 0; i < n; i++)
		{
			g.drawString(lines[i], 88, contentTop + (h - n * lineHeight >> 1) + i * lineHeight,
				Graphics.HCENTER | Graphics.TOP);
		}
		contentTop += h;
	}

	public static void drawBorders(Graphics g)
	{
		g.setClip(0, 0, 176, 204);
		g.drawImage(leftBorderImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage(rightBorderImage, 176 - rightBorderImage.getWidth(), 0,
			Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The soft-key bar: the canvas's first command on the left, its last on the right.
	 */
	public static void drawSoftkeys(Graphics g)
	{
		g.setClip(0, 0, 176, 204);
		int y = 204 - softkeysImage.getHeight();
		g.drawImage(softkeysImage, 0, y, Graphics.TOP | Graphics.LEFT);
		Vector commands = Pacman.canvas.commands;
		if (commands.size() == 0)
		{
			return;
		}
		g.setColor(textColor);
		// With a single command, only the left label is drawn.
		String left = ((Command)commands.firstElement()).getLabel();
		String right = ((Command)commands.lastElement()).getLabel();
		y += softkeysImage.getHeight() - TextRenderer.instance.lineHeight((byte)1) >> 1;
		TextRenderer.instance.drawString(g, left, 3, y, Graphics.TOP | Graphics.LEFT);
		if (commands.size() > 1)
		{
			// Right-aligned 3 pixels from the right edge, mirroring the left label's x of 3.
			TextRenderer.instance.drawString(g, right, 173 - TextRenderer.instance.stringWidth(right, (byte)1), y,
				Graphics.TOP | Graphics.LEFT);
		}
	}
}
