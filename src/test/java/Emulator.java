import java.io.File;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless mode inside the test JVM and presses its keys.
 */
final class Emulator
{
	static final int SOFT_LEFT = -21;
	static final int SOFT_RIGHT = -22;
	static final int SELECT = -20;
	static final int UP = -1;
	static final int DOWN = -6;
	static final int LEFT = -2;
	static final int RIGHT = -5;

	static void start(String jad)
	{
		Headless.main(new String[]
		{
			"--usesystemclassloader", "--propertiesjad", new File("target/test-classes/" + jad).getPath(),
			"--device", "org/microemu/device/default/keypad.xml", "Pacman"
		});
	}

	static void press(int keyCode)
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		sleep(60);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		sleep(60);
	}

	static void waitFor(String what, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(20);
		}
	}

	static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}
}
