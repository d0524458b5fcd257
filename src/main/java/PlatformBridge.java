import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * What the game asks of the phone: the context that language files are read through, the
 * suspended flag that the frame loop idles on, the "more games" link and HTTP requests.
 */
public final class PlatformBridge
{

	/** Set while the MIDlet is paused; the frame loop only drains keys meanwhile. */
	public static boolean suspended;

	private final GameCanvas canvas;

	public PlatformBridge(GameCanvas canvas)
	{
		this.canvas = canvas;
	}

	/**
	 * The object whose class reads the resources of the suite.
	 */
	public Object getContext()
	{
		// LocalizedStrings reads the language files through this object's class.
		return canvas;
	}

	/**
	 * Asks the phone to open the suite's MIDlet-Info-URL.
	 */
	public void launch()
	{
		canvas.open(canvas.getProperty("MIDlet-Info-URL"));
	}

	/**
	 * Asks url over HTTP and puts the response code in code[0]; returns the trimmed body of an
	 * HTTP_OK answer, else null.
	 */
	public static String get(String url, int[] code) throws IOException
	{
		HttpConnection c = (HttpConnection)Connector.open(url);
		InputStream is = null;
		try
		{
			// Sends the request; a non-OK code returns null with nothing read.
			code[0] = c.getResponseCode();
			if (code[0] != HttpConnection.HTTP_OK)
			{
				return null;
			}
			is = c.openInputStream();
			StringBuffer body = new StringBuffer();
			int ch;
			while ((ch = is.read()) != -1)
			{
				// Each byte becomes one char, so only single-byte text comes through unchanged.
				body.append((char)ch);
			}
			return body.toString().trim();
		}
		finally
		{
			// Runs on every path, including the early null return and a failed read.
			if (is != null)
			{
				is.close();
			}
			c.close();
		}
	}
}
