/*
 * Starts the game fresh from test.jad and answers the first-run questions. It picks the entry
 * above the preselected language, which gives English, keeps sound on with the preselected answer,
 * then checks that the title appears and that both choices are stored. The record's byte 27 holds
 * the language index 0, and byte 0 holds 2, the value MenuTest reads as sound on.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
	@Test
	public void firstStartAsksLanguageAndSoundThenShowsTitle() throws Exception
	{
		Emulator.start("test.jad");
		Emulator.waitFor("language list", () -> GameCanvas.state[3] == 0);
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.SELECT);
		Emulator.waitFor("sound question", () -> GameCanvas.state[3] == 51);
		// The sound question opens with the "sound on" text (104) selected, so a plain SELECT
		// keeps sound on.
		assertEquals(LocalizedStrings.text[104], MenuScreen.items[14][MenuScreen.item]);
		Emulator.press(Emulator.SELECT);
		Emulator.waitFor("title", () -> GameCanvas.state[3] == 3);

		assertEquals("en", Pacman.canvas.getLanguageCode());
		byte[] record = Emulator.record();
		assertEquals(0, record[27]);
		assertEquals(2, record[0]);
	}
}
