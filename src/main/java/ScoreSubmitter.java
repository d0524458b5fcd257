import java.io.IOException;

import javax.microedition.io.HttpConnection;

/**
 * Sends a score to the score server on its own thread and hands the outcome to
 * GameCanvas.setUploadResult: 1 with the ranking, -4 no connection, -3 refused, -2 an
 * unreadable answer, -1 any other server error.
 */
public final class ScoreSubmitter implements Runnable
{

	private final GameCanvas canvas;

	private String request;

	public ScoreSubmitter(GameCanvas canvas)
	{
		this.canvas = canvas;
	}

	/**
	 * Asks url?game=..&name=..&score=..&rows=.. for the ranking of rows rows.
	 */
	public void submit(String url, String game, String name, int score, int rows)
	{
		// Each submit starts a thread of its own and replaces request.
		request = url + "?game=" + encode(game) + "&name=" + encode(name) + "&score=" + score + "&rows=" + rows;
		new Thread(this).start();
	}

	private static String encode(String s)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// Only ASCII letters and digits pass; everything else is percent-encoded from its low
			// byte, so a space gives %20.
			if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')
			{
				sb.append(c);
			}
			else
			{
				// OR-ing 0x100 forces three hex digits and dropping the first keeps a leading
				// zero: 10 gives "10a", then "0A".
				sb.append('%').append(Integer.toHexString(0x100 | c & 0xff).substring(1).toUpperCase());
			}
		}
		return sb.toString();
	}

	public void run()
	{
		byte result;
		String ranking = null;
		try
		{
			int[] code = new int[1];
			ranking = PlatformBridge.get(request, code);
			if (code[0] == HttpConnection.HTTP_OK)
			{
				result = isRanking(ranking) ? (byte)1 : (byte)-2;
			}
			else
			{
				result = code[0] == HttpConnection.HTTP_BAD_REQUEST ? (byte)-3 : (byte)-1;
			}
		}
		catch (IOException e)
		{
			result = -4;
		}
		// The body is passed on only for a valid ranking; every other outcome gets "".
		canvas.setUploadResult(result, result == 1 ? ranking : "");
	}

	/**
	 * A ranking is the own rank, the row count n, then n rank,name,score triples.
	 */
	private static boolean isRanking(String s)
	{
		// For example, "5,2,1,AAA,900,2,BBB,800" has 8 fields, which is 2 + 3 * 2.
		int fields = 1;
		for (int i = 0; i < s.length(); i++)
		{
			if (s.charAt(i) == ',')
			{
				fields++;
			}
		}
		try
		{
			int first = s.indexOf(',');
			int second = s.indexOf(',', first + 1);
			// With no comma, first is -1 and substring throws, so a lone number is not a ranking.
			Integer.parseInt(s.substring(0, first));
			int rows = Integer.parseInt(s.substring(first + 1, second < 0 ? s.length() : second));
			return fields == 2 + 3 * rows;
		}
		catch (RuntimeException e)
		{
			return false;
		}
	}
}
