/*
 * Checks how the game reacts to the phone: a platform request for More games, the MIDlet being
 * paused and resumed, and the canvas being hidden. A Logger appender copies each emulator log
 * message into a list so the test can find the requested URL. The two tests run in name order on
 * one session; test a ends on the title, and test b starts a game from there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.log.Logger;

/**
 * What the phone does to the game: More games, pausing the MIDlet, hiding the canvas.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlatformTest
{
	/**
	 * A copy-on-write list, because the appender adds from emulator threads while the test thread
	 * streams over the list.
	 */
	private static final List<String> log = new CopyOnWriteArrayList<>();

	@BeforeClass
	public static void start()
	{
		Logger.addAppender(event -> log.add(String.valueOf(event.getMessage())));
		Emulator.startToTitle();
	}

	@Test
	public void aMoreGamesOpensInfoUrl()
	{
		Emulator.openMainMenu();
		Emulator.choose(117);
		// The request is detected only through the emulator's log; the game stays in the main menu
		// (state 4) rather than leaving.
		Emulator.waitFor("platform request", () -> log.stream().anyMatch(m -> m.contains("http://127.0.0.1:18124/games")));
		assertEquals(4, GameCanvas.state[3]);
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitFor("title", () -> GameCanvas.state[3] == 3);
	}

	@Test
	public void bPausingMidletHoldsGameAndHidingCanvasPauses() throws Exception
	{
		Emulator.press(Emulator.SELECT);
		// Only the frame counter in state[6] shows whether play is advancing. It is checked once
		// state[3] is 10 and state[1] is 24, which the label calls play.
		Emulator.waitFor("play", () -> GameCanvas.state[3] == 10 && GameCanvas.state[1] == 24);
		MIDletBridge.getMIDletAccess().pauseApp();
		// The first sleep lets a frame in progress finish, so the count sampled after it must stay
		// the same for the next 300 ms.
		Emulator.sleep(100);
		int frames = GameCanvas.state[6];
		Emulator.sleep(300);
		assertEquals(frames, GameCanvas.state[6]);

		MIDletBridge.getMIDletAccess().startApp();
		// More than five new frames after startApp shows that the loop resumed and did not drop
		// back to a menu.
		Emulator.waitFor("frames go on", () -> GameCanvas.state[6] > frames + 5);
		assertEquals(10, GameCanvas.state[3]);

		Display display = Display.getDisplay(Pacman.canvas.midlet);
		// Putting another displayable on screen hides the canvas, which opens the pause menu
		// (state 11).
		display.setCurrent(new Form("call"));
		Emulator.waitFor("pause menu", () -> GameCanvas.state[3] == 11);
		display.setCurrent(Pacman.canvas);
		Emulator.waitFor("shown", () -> Pacman.canvas.visible);
		// Showing the canvas again leaves the game on the pause menu rather than resuming play.
		assertTrue(GameCanvas.state[3] == 11);
	}
}
