import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * One language read from "/lang/<code>.txt" (UTF-8 lines "key=value", '|' between lines): text
 * ids, menu titles ("titleM"), pages ("pageN": title then paragraphs), the title-screen prompt,
 * the wait message and the licence notice. Builds the menus' items and titles for it.
 */
public final class LocalizedStrings
{

	/**
	 * Indexed by the numeric keys of the language file, so every such key must be below 131.
	 */
	public static String[] text = new String[131];

	/**
	 * 3: title-screen prompt lines, 4: wait message lines.
	 */
	public static String[][] paragraphs = new String[5][];

	/**
	 * Page n for ScreenManager: its title, then one paragraph a line. Pages 0-14 are the help
	 * topics, 15-19 the score upload messages.
	 */
	public static String[][] pages = new String[20][];

	/**
	 * Text ids of the items of each menu; menu 17 lists the help topics and menu 0 is the
	 * canvas's.
	 */
	private static final int[][] menuTexts =
	{
		null,
			{
				118, 101, 119, 60, 117, 91
			},
			{
				98, 101, 119, 91
			},
			null,
			{
				56, 66
			},
			null,
			{
			},
			null, null, null, null, null, null,
			{
				56, 66
			},
			{
				104, 105
			},
			{
				104, 59, 103, 102
			},
			{
				56, 66
			},
			{
			},
			null, null, null, null, null,
			{
			}
	};

	public String languageCode;

	public String noticeTitle;

	public String noticeText;

	public LocalizedStrings(String languageCode, Object context, boolean highScoresEnabled)
	{
		this.languageCode = languageCode;
		String[][] titles = new String[24][];
		try
		{
			InputStream is = context.getClass().getResourceAsStream("/lang/" + languageCode + ".txt");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = is.read(buf)) > 0)
			{
				baos.write(buf, 0, n);
			}
			is.close();
			String all = new String(baos.toByteArray(), "UTF-8");
			int start = 0;
			while (start < all.length())
			{
				int end = all.indexOf('\n', start);
				if (end < 0)
				{
					end = all.length();
				}
				// trim also drops the '\r' of CRLF line ends.
				String line = all.substring(start, end).trim();
				start = end + 1;
				int eq = line.indexOf('=');
				// Blank lines, '#' comments and lines without '=' are skipped.
				if (line.length() == 0 || line.charAt(0) == '#' || eq < 0)
				{
					continue;
				}
				String key = line.substring(0, eq);
				String value = line.substring(eq + 1);
				// "title" and "page" are tested before the numeric case because their suffix, not
				// the whole key, is the index: "title17=A|B" sets menu 17's header to two lines.
				if (key.startsWith("title"))
				{
					titles[Integer.parseInt(key.substring(5))] = split(value);
				}
				else if (key.startsWith("page"))
				{
					pages[Integer.parseInt(key.substring(4))] = split(value);
				}
				else if (key.equals("prompt"))
				{
					paragraphs[3] = split(value);
				}
				else if (key.equals("wait"))
				{
					paragraphs[4] = split(value);
				}
				else if (key.equals("noticeTitle"))
				{
					noticeTitle = value;
				}
				else if (key.equals("noticeText"))
				{
					noticeText = value;
				}
				else
				{
					// Any other key must parse as an int; parseInt throws a NumberFormatException
					// otherwise, and only IOException is caught here.
					text[Integer.parseInt(key)] = value;
				}
			}
		}
		catch (IOException ignore)
		{
		}

		// Menu 0 is skipped, and menus with no text list keep whatever items they already have.
		for (int m = 1; m < menuTexts.length; m++)
		{
			if (menuTexts[m] == null)
			{
				continue;
			}
			Vector v = new Vector();
			for (int i = 0; i < menuTexts[m].length; i++)
			{
				// The high-score item is only offered when high scores are on.
				if (menuTexts[m][i] != 60 || highScoresEnabled)
				{
					v.addElement(text[menuTexts[m][i]]);
				}
			}
			// Help-topic titles follow the fixed items, stopping at the first missing page below
			// 15.
			if (m == 17)
			{
				for (int i = 0; i < 15 && pages[i] != null; i++)
				{
					v.addElement(pages[i][0]);
				}
			}
			MenuScreen.items[m] = new String[v.size()];
			v.copyInto(MenuScreen.items[m]);
			MenuScreen.titles[m] = titles[m];
		}
	}

	/**
	 * Splits on '|' and keeps empty pieces: "a||b" gives {"a", "", "b"}, and a value with no '|'
	 * gives one line.
	 */
	private static String[] split(String value)
	{
		Vector v = new Vector();
		int start = 0;
		int pos;
		while ((pos = value.indexOf('|', start)) >= 0)
		{
			v.addElement(value.substring(start, pos));
			start = pos + 1;
		}
		v.addElement(value.substring(start));
		String[] lines = new String[v.size()];
		v.copyInto(lines);
		return lines;
	}

	/**
	 * Re-flows the words of each line into lines no wider than width pixels in TextRenderer's
	 * font 1; a line break in the input always stays one.
	 */
	public static String[] wrap(String[] lines, int width)
	{
		Vector v = new Vector();
		for (int i = 0; i < lines.length; i++)
		{
			String line = "";
			int start = 0;
			String s = lines[i];
			// "<=" lets the word after the last space be read, so an empty input line still yields
			// one empty output line.
			while (start <= s.length())
			{
				int end = s.indexOf(' ', start);
				if (end < 0)
				{
					end = s.length();
				}
				String word = s.substring(start, end);
				start = end + 1;
				String joined = line.length() == 0 ? word : line + " " + word;
				// The first word on a line is never moved or cut, so a word wider than width stays
				// on a line of its own.
				if (line.length() != 0 && TextRenderer.instance.stringWidth(joined, (byte)1) > width)
				{
					v.addElement(line);
					line = word;
				}
				else
				{
					line = joined;
				}
			}
			v.addElement(line);
		}
		String[] wrapped = new String[v.size()];
		v.copyInto(wrapped);
		return wrapped;
	}
}
