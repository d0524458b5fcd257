/**
 * What the game asks of the phone: the context that language files are read through, the
 * suspended flag that the frame loop idles on, and the "more games" link.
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
		return canvas;
	}

	/**
	 * Asks the phone to open the suite's MIDlet-Info-URL.
	 */
	public void launch()
	{
		canvas.open(canvas.getProperty("MIDlet-Info-URL"));
	}
}
