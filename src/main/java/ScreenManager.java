import javax.microedition.lcdui.Graphics;

/**
 * Text pages (LocalizedStrings.pages): a header with the page title and the paragraphs wrapped
 * below it, scrolled while up or down is held.
 */
public final class ScreenManager
{

	public static int page;

	/**
	 * Scrolled distance in 1/256 pixel.
	 */
	public static int scroll;

	/**
	 * Added to scroll each frame that up or down is held.
	 */
	public static int scrollSpeed = 2048;
	public static int backColor = 0;
	public static int textColor = 16777215;

	/**
	 * Set by paint; the canvas resets scroll after a frame that painted no page.
	 */
	public static boolean painted;

	/**
	 * The page last laid out, with its header and wrapped paragraphs, so that a page is wrapped
	 * once rather than every frame.
	 */
	private static String[] shownPage;
	private static String[] header;
	private static String[] body;

	public static void paint(Graphics g)
	{
		painted = true;
		String[] lines = LocalizedStrings.pages[page];
		// Compared by identity: the same array is wrapped only once, and a newly loaded page array
		// is wrapped again.
		if (lines != shownPage)
		{
			header = new String[]
				{
					lines[0]
				};
			body = new String[lines.length - 1];
			System.arraycopy(lines, 1, body, 0, body.length);
			// The body width leaves room for both borders and a margin of 12: an 8-pixel border
			// gives 148 pixels.
			body = LocalizedStrings.wrap(body, 176 - 2 * MenuScreen.leftBorderImage.getWidth() - 12);
			shownPage = lines;
		}
		g.setClip(0, 0, 176, 204);
		g.setColor(backColor);
		g.fillRect(0, 0, 176, 204);
		MenuScreen.contentTop = 0;
		MenuScreen.drawTop(g);
		MenuScreen.drawHeader(g, header);

		int top = MenuScreen.contentTop + 4;
		int bottom = 204 - MenuScreen.softkeysImage.getHeight() - 4;
		int lineHeight = TextRenderer.instance.lineHeight((byte)1) + 3;
		// For example, 20 lines of 15 pixels in a 150-pixel area give 150 << 8 = 38400. A page
		// that fits gives a negative max.
		int max = (body.length * lineHeight - (bottom - top)) << 8;
		if (scroll > max)
		{
			scroll = max;
		}
		// Checked after max, so a page that fits always rests at 0.
		if (scroll < 0)
		{
			scroll = 0;
		}
		// Limits the scrolled text to the area between the header and the soft-key bar.
		g.setClip(0, top, 176, bottom - top);
		g.setColor(textColor);
		for (int i = 0; i < body.length; i++)
		{
			TextRenderer.instance.drawString(g, body[i], 88, top + i * lineHeight - (scroll >> 8),
				Graphics.HCENTER | Graphics.TOP);
		}
		MenuScreen.drawBorders(g);
		MenuScreen.drawSoftkeys(g);
	}

	/**
	 * Scrolls the page while up (bit 2) or down (bit 64) is held; paint keeps it in range.
	 */
	public static void handleKeys(int heldKeys)
	{
		if ((heldKeys & 2) != 0)
		{
			scroll -= scrollSpeed;
		}
		if ((heldKeys & 64) != 0)
		{
			scroll += scrollSpeed;
		}
	}
}
