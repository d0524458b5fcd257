import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas on the first start and runs its thread; a pause suspends
 * the frame loop until the next start.
 */
public final class Pacman extends MIDlet
{

	public static GameCanvas canvas;

	protected void startApp()
	{
		// A start after a pause resumes the existing canvas and thread instead of creating new
		// ones.
		if (canvas != null)
		{
			// Cleared before onInterrupted so the frame loop runs again.
			PlatformBridge.suspended = false;
			canvas.onInterrupted();
			return;
		}
		canvas = new GameCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
		new Thread(canvas).start();
	}

	protected void pauseApp()
	{
		PlatformBridge.suspended = true;
	}

	protected void destroyApp(boolean unconditional)
	{
		canvas.stopGame();
	}
}
