import static org.junit.Assert.assertEquals;

import java.io.OutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

/**
 * Sending a best score to the score-server stand-in and showing the ranking.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HighScoreTest
{
	private static HttpServer scoreServer;

	@BeforeClass
	public static void start()
	{
		Emulator.startToTitle();
	}

	@AfterClass
	public static void stop()
	{
		if (scoreServer != null)
		{
			scoreServer.stop(0);
		}
	}

	private static void openHighScores()
	{
		Emulator.openMainMenu();
		Emulator.choose(60);
	}

	/**
	 * High scores with a score to send: the name "AB", then OK, which sends it.
	 */
	private static void send()
	{
		openHighScores();
		// The waitFor label ties state[3] value 23 to the name-entry screen that appears before
		// any sending.
		Emulator.waitFor("name entry", () -> GameCanvas.state[3] == 23);
		// The entry wraps through its characters: UP from a blank gives 'A', and a second UP gives
		// 'B'. This types "AB" into a blank name and skips typing when the first character is
		// already 'A' from an earlier send, so the helper expects a name that is either blank or
		// already "AB".
		if (NameEntry.name[0] != 'A')
		{
			Emulator.press(Emulator.UP);
			Emulator.press(Emulator.RIGHT);
			Emulator.press(Emulator.UP);
			Emulator.press(Emulator.UP);
		}
		// The right soft key is OK, which submits the name and starts the upload.
		Emulator.press(Emulator.SOFT_RIGHT);
	}


	@Test
	public void aNoScoreToSendShowsPage19()
	{
		// Nothing has been played yet, so no score is waiting and the game shows page 19 in state
		// 57 instead of name entry.
		openHighScores();
		Emulator.waitFor("page", () -> GameCanvas.state[3] == 57);
		assertEquals(19, ScreenManager.page);
		Emulator.backToTitle();
	}

	@Test
	public void bServerDownEndsOnFailurePageAndKeepsScoreMarked()
	{
		// Playing to game over sets the unsent-score flag to 1; every later test in this class
		// depends on that flag.
		Emulator.playToGameOver(6);
		assertEquals(1, GameCanvas.saveData[25]);
		send();
		Emulator.waitFor("failure page", () -> GameCanvas.state[3] == 5);
		assertEquals(15, ScreenManager.page);
		// A failed upload must leave the flag set, so tests c and d can still send the score.
		assertEquals(1, GameCanvas.saveData[25]);
		Emulator.backToTitle();
	}

	/**
	 * Points the canvas at a server of the test's own that answers code and body.
	 */
	private static int pageFor(int code, String body) throws Exception
	{
		// Port 18128 is kept apart from 18124, so the ScoreServer that test d starts later is
		// never hit by these answers.
		HttpServer server = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 18128), 0);
		server.createContext("/", exchange ->
		{
			byte[] bytes = body.getBytes("US-ASCII");
			exchange.sendResponseHeaders(code, bytes.length);
			try (OutputStream os = exchange.getResponseBody())
			{
				os.write(bytes);
			}
		});
		server.start();
		// Saved here and restored in finally, so test d sends to the canvas's own URL even when a
		// send times out.
		String url = Pacman.canvas.upscoreUrl;
		try
		{
			Pacman.canvas.upscoreUrl = "http://127.0.0.1:18128/score";
			send();
			Emulator.waitFor("failure page", () -> GameCanvas.state[3] == 5);
			int page = ScreenManager.page;
			Emulator.backToTitle();
			return page;
		}
		finally
		{
			Pacman.canvas.upscoreUrl = url;
			server.stop(0);
		}
	}

	@Test
	public void cFailedAnswersPickTheirPages() throws Exception
	{
		// Each failing answer maps to its own page: HTTP 400 gives 16, HTTP 500 gives 17, and a
		// 200 body that the game cannot use as a ranking gives 18.
		assertEquals(16, pageFor(400, "bad request"));
		assertEquals(17, pageFor(500, "error"));
		// Against ScoreServer's format of rank, row count, then rank, name and score for each row,
		// this body claims two rows but carries one row without a score.
		assertEquals(18, pageFor(200, "1,2,1,AB"));
		// None of the three failures clears the unsent flag.
		assertEquals(1, GameCanvas.saveData[25]);
	}

	@Test
	public void dSentScoreShowsRankingThenViewRanking() throws Exception
	{
		scoreServer = ScoreServer.start(18124);
		send();
		Emulator.waitFor("ranking", () -> GameCanvas.state[3] == 58);
		// The best score is read as a big-endian 16-bit value from bytes 3 and 4 and is expected
		// at ten times that value. For example, 0x01 and 0x2C give 300, which is expected as 3000.
		int best = (GameCanvas.saveData[3] & 0xff) << 8 | GameCanvas.saveData[4] & 0xff;
		String row = "1,1,1,AB," + best * 10;
		assertEquals(row, String.join(",", Pacman.canvas.scoreRows));
		// A successful send clears the unsent flag and sets byte 26.
		assertEquals(0, GameCanvas.saveData[25]);
		assertEquals(1, GameCanvas.saveData[26]);

		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitFor("main menu", () -> GameCanvas.state[3] == 4);
		assertEquals(LocalizedStrings.text[128], MenuScreen.items[1][MenuScreen.item]);
		Pacman.canvas.scoreRows.removeAllElements();
		Emulator.press(Emulator.SELECT);
		Emulator.waitFor("ranking", () -> GameCanvas.state[3] == 58);
		assertEquals(row, String.join(",", Pacman.canvas.scoreRows));
		Emulator.backToTitle();
	}
}
