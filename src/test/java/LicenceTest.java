import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.OutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

/**
 * The licence check stays in force: the start with NAMCO-AUTHON Y against the refusing
 * stand-in never reaches the title.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LicenceTest
{
	private static HttpServer licenceServer;

	@BeforeClass
	public static void startServer() throws Exception
	{
		licenceServer = LicenceServer.start(18125);
	}

	@AfterClass
	public static void stopServer()
	{
		licenceServer.stop(0);
	}

	@Test
	public void aRefusalStopsOnErrorScreenAndExitEnds()
	{
		Emulator.start("licence.jad");
		// The waitFor label ties state[3] value -1 to the refusal screen.
		Emulator.waitFor("refusal screen", () -> GameCanvas.state[3] == -1);
		assertEquals(LocalizedStrings.text[64], Pacman.canvas.titleText);
		assertEquals(LocalizedStrings.text[67], Pacman.canvas.subtitleText);
		assertEquals(0, Pacman.canvas.auth.status);
		// Waiting a second and checking again shows that the refusal screen holds and never moves
		// on to the title.
		Emulator.sleep(1000);
		assertEquals(-1, GameCanvas.state[3]);

		// Waits until the left soft key shows text 79 before pressing it, so the press is not lost
		// on a screen that is still changing.
		Emulator.waitFor("Exit key", () -> LocalizedStrings.text[79].equals(Emulator.softKey(true)));
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitFor("end", () -> !Pacman.canvas.running);
		// Ending is confirmed both by the canvas loop stopping and by the emulator no longer
		// holding a Pacman MIDlet.
		Emulator.waitFor("MIDlet destroyed", () -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof Pacman));
		assertFalse(GameCanvas.state[3] == 3 && Pacman.canvas.running);
	}

	/**
	 * Answers each request with the body given, from a server of the test's own.
	 */
	private static int statusFor(String body) throws Exception
	{
		HttpServer server = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 18126), 0);
		server.createContext("/", exchange ->
		{
			byte[] bytes = body.getBytes("US-ASCII");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream os = exchange.getResponseBody())
			{
				os.write(bytes);
			}
		});
		server.start();
		try
		{
			// A single poll is one check; its result is read from the status field afterwards.
			AuthClient auth = new AuthClient("Y", "http://127.0.0.1:18126", "/auth?v=1", "3", "10");
			auth.poll();
			return auth.status;
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void bAnswersAndFailuresGiveTheirStatus() throws Exception
	{
		// A body of "1" or "2" gives that number as the status, while an unexpected body such as
		// "OK" gives -2.
		assertEquals(1, statusFor("1"));
		assertEquals(2, statusFor("2"));
		assertEquals(-2, statusFor("OK"));

		// Nothing listens on port 18127. With "2" as this client's fourth argument, the first poll
		// gives -3 and the second gives -1.
		AuthClient unreachable = new AuthClient("Y", "http://127.0.0.1:18127", "/auth", "2", "10");
		unreachable.poll();
		assertEquals(-3, unreachable.status);
		unreachable.poll();
		assertEquals(-1, unreachable.status);

		// Built with "N" in place of "Y", the client reports status 1 without any poll or network
		// call.
		assertEquals(1, new AuthClient("N", "http://127.0.0.1:18127", "/auth", "2", "10").status);
	}
}
