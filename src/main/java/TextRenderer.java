import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's texts with the phone's fonts: font 1 for every text, font 2 for the score
 * digits and font 3 for headers. Callers set the colour and pass MIDP anchors.
 */
public final class TextRenderer
{

	public static TextRenderer instance = new TextRenderer();

	/**
	 * Index 0 is unused, so font numbers 1 to 3 index directly; each entry is null until loaded.
	 */
	public final Font[] fonts = new Font[4];

	/**
	 * Loads font i (1 text, 2 digits, 3 headers); the game spaces the three loads with redraws.
	 */
	public void load(int i)
	{
		switch (i)
		{
			case 1:
				fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				break;

			case 2:
				fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
				break;

			// Any number but 1 or 2 loads font 3.
			default:
				fonts[3] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
				break;
		}
	}

	public int lineHeight(byte font)
	{
		return fonts[font].getHeight();
	}

	public int stringWidth(String s, byte font)
	{
		return fonts[font].stringWidth(s);
	}

	public void drawString(Graphics g, String s, int x, int y, int anchor)
	{
		// Always font 1; headers set font 3 themselves.
		g.setFont(fonts[1]);
		g.drawString(s, x, y, anchor);
	}

	public void drawSubstring(Graphics g, String s, int offset, int length, int x, int y, int anchor)
	{
		g.setFont(fonts[1]);
		g.drawSubstring(s, offset, length, x, y, anchor);
	}

	public void drawChars(Graphics g, char[] chars, int offset, int length, int x, int y, int anchor)
	{
		g.setFont(fonts[1]);
		g.drawChars(chars, offset, length, x, y, anchor);
	}

	/**
	 * Draws one digit with its top-left corner at (x, y) in its own 7x9 cell, cleared to black
	 * first: the game draws a changed score over the old one.
	 */
	public void drawDigit(Graphics g, int x, int y, int digit)
	{
		// The caller's colour is kept for the digit and restored after the black fill.
		int color = g.getColor();
		g.setColor(0);
		g.fillRect(x, y, 7, 9);
		g.setColor(color);
		g.setFont(fonts[2]);
		g.drawChar((char)('0' + digit), x, y, Graphics.TOP | Graphics.LEFT);
	}
}
