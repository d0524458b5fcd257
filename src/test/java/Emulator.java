import java.io.File;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless mode inside the test JVM and presses its keys as
 * the emulated phone sends them.
 */
final class Emulator
{
	/**
	 * Key codes of the default keypad device, passed to keyPressed unchanged.
	 */
	static final int SOFT_LEFT = -21;
	static final int SOFT_RIGHT = -22;
	static final int SELECT = -20;
	static final int UP = -1;
	static final int DOWN = -6;
	static final int LEFT = -2;
	static final int RIGHT = -5;

	static void start(String jad)
	{
		// The system class loader makes the MIDlet's static fields the same ones the tests read
		// and write.
		Headless.main(new String[]
		{
			"--usesystemclassloader", "--propertiesjad", new File("target/test-classes/" + jad).getPath(),
			"--device", "org/microemu/device/default/keypad.xml", "Pacman"
		});
	}

	/**
	 * Starts with the tests' descriptor and answers the language list and the sound question
	 * with their first choices.
	 */
	static void startToTitle()
	{
		start("test.jad");
		// state[3] is the current screen: 0 the language list, 51 the sound question, 3 the title,
		// 4 the main menu.
		waitFor("language list", () -> GameCanvas.state[3] == 0);
		press(SELECT);
		waitFor("sound question", () -> GameCanvas.state[3] == 51);
		press(SELECT);
		waitFor("title", () -> GameCanvas.state[3] == 3);
	}

	static void openMainMenu()
	{
		press(SOFT_RIGHT);
		waitFor("main menu", () -> GameCanvas.state[3] == 4);
	}

	/**
	 * Back from any screen under the main menu, then its item back to the title.
	 */
	static void backToTitle()
	{
		// Each press takes about 100 ms, and the screen is checked again after every one.
		while (GameCanvas.state[3] != 4)
		{
			press(SOFT_LEFT);
		}
		choose(91);
		waitFor("title", () -> GameCanvas.state[3] == 3);
	}

	/**
	 * During play: Pause, then Quit and Yes.
	 */
	static void quitGameToTitle()
	{
		press(SOFT_RIGHT);
		waitFor("pause menu", () -> GameCanvas.state[3] == 11);
		choose(91);
		waitFor("quit question", () -> GameCanvas.state[3] == 18);
		choose(56);
		waitFor("title", () -> GameCanvas.state[3] == 3);
	}

	/**
	 * From the title: a game in which the player eats at least pellets pellets, then is caught
	 * on its last life; returns the score once the title shows again.
	 */
	static int playToGameOver(int pellets)
	{
		press(SELECT);
		waitFor("play", () -> GameCanvas.state[3] == 10 && GameCanvas.state[1] == 24);
		waitFor("pellets", () -> GameCanvas.state[4] >= pellets);
		GameCanvas.state[28] = 0;
		// The ghost is put back every 5 ms until the play state 24 ends, since the game moves it
		// between frames.
		while (GameCanvas.state[1] == 24)
		{
			ghostOntoPlayer();
			sleep(5);
		}
		// Read before the game-over screen.
		int score = GameCanvas.state[11];
		waitFor("game over", () -> GameCanvas.state[75] == 1);
		waitFor("title", () -> GameCanvas.state[3] == 3);
		return score;
	}

	/**
	 * Puts ghost 0, which starts outside the house, on the player's tile.
	 */
	static void ghostOntoPlayer()
	{
		int[] ghost = Pacman.canvas.actors[0];
		ghost[1] = GameCanvas.state[17];
		ghost[0] = GameCanvas.state[16];
	}

	static void press(int keyCode)
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		// The key is held 50 ms and then left up 50 ms, so the frame loop sees it go down and then
		// up.
		sleep(50);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		sleep(50);
	}

	/**
	 * Moves down the current menu to the item showing text textId and selects it.
	 */
	static void choose(int textId)
	{
		int target = MenuScreen.indexOf(textId);
		if (target < 0)
		{
			throw new AssertionError("menu " + MenuScreen.menu + " has no item " + LocalizedStrings.text[textId]);
		}
		// Down only; wrapping in MenuScreen.handleKeys lets it reach items above the current one.
		while (MenuScreen.item != target)
		{
			press(DOWN);
		}
		press(SELECT);
	}

	static String softKey(boolean left)
	{
		Command c = (Command)(left ? Pacman.canvas.commands.firstElement() : Pacman.canvas.commands.lastElement());
		return c.getLabel();
	}

	static byte[] record() throws Exception
	{
		// The game's store; record 1 holds the best score.
		RecordStore rs = RecordStore.openRecordStore("vs_pacman", false);
		byte[] data = rs.getRecord(1);
		rs.closeRecordStore();
		return data;
	}

	static void waitFor(String what, BooleanSupplier condition)
	{
		// Each wait fails after 30 seconds and names the screen it was on.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what + " (screen " + GameCanvas.state[3] + ")");
			}
			sleep(10);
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
			// Turns an interrupt into a failure of the running test.
			throw new RuntimeException(e);
		}
	}
}
