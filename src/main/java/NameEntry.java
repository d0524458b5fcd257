import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The seven-character name editor: up and down change the character at the cursor, left and
 * right move the cursor; fire (bit 0x100) confirms, which GameCanvas handles.
 */
public final class NameEntry
{

	/**
	 * The space is index 0 and '9' the last.
	 */
	private static final String CHARACTERS = " ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	/**
	 * Flag 6: up and down wrap round the ends of the character set.
	 */
	public static boolean[] flags;

	public static char[] name = new char[7];

	private static int cursor;

	/**
	 * size must be at least 7, since handleKeys reads flags[6].
	 */
	public static void init(int size)
	{
		flags = new boolean[size];
		reset();
	}

	public static void reset()
	{
		cursor = 0;
	}

	/**
	 * The key bits of a key: 2 up, 4 left, 32 right, 64 down, 0x100 fire.
	 */
	public static int keyMask(int keyCode, int gameAction)
	{
		switch (gameAction)
		{
			case Canvas.UP:
				return 2;

			case Canvas.LEFT:
				return 4;

			case Canvas.RIGHT:
				return 32;

			case Canvas.DOWN:
				return 64;

			case Canvas.FIRE:
				return 256;

			default:
				return 0;
		}
	}

	public static void handleKeys(int keys)
	{
		if ((keys & 4) != 0 && cursor > 0)
		{
			cursor--;
		}
		// The cursor stays within the seven characters, 0 to 6.
		if ((keys & 32) != 0 && cursor < 6)
		{
			cursor++;
		}
		// Up steps forward through CHARACTERS and wins when both up and down are set; a character
		// not in the set has index -1, so up turns it into the space.
		int step = (keys & 2) != 0 ? 1 : (keys & 64) != 0 ? -1 : 0;
		if (step != 0)
		{
			int n = CHARACTERS.length();
			int i = CHARACTERS.indexOf(name[cursor]) + step;
			if (flags[6])
			{
				// With wrapping, up from '9' gives the space and down from the space gives '9'.
				i = (i + n) % n;
			}
			else if (i < 0 || i >= n)
			{
				return;
			}
			name[cursor] = CHARACTERS.charAt(i);
		}
	}

	public static void paint(Graphics g, Font font)
	{
		g.setClip(0, 0, 176, 204);
		g.setColor(0);
		g.fillRect(0, 0, 176, 204);
		MenuScreen.contentTop = 0;
		MenuScreen.drawTop(g);
		MenuScreen.drawHeader(g, MenuScreen.titles[6]);
		int lineHeight = TextRenderer.instance.lineHeight((byte)1);
		int y = MenuScreen.contentTop + 20;
		for (int i = 0; i < 7; i++)
		{
			// Boxes start 20 pixels apart: x runs 18, 38 and so on up to 138.
			int x = 18 + i * 20;
			g.setColor(i == cursor ? 16776960 : MenuScreen.textColor);
			g.drawRect(x, y, 18, lineHeight + 6);
			TextRenderer.instance.drawChars(g, name, i, 1, x + 9, y + 3,
				Graphics.HCENTER | Graphics.TOP);
		}
		MenuScreen.drawBorders(g);
		MenuScreen.drawSoftkeys(g);
	}
}
