import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
	@Test
	public void firstStartAsksLanguageAndSoundThenShowsTitle() throws Exception
	{
		Emulator.start("test.jad");
		Emulator.waitFor("language list", () -> GameCanvas.state[3] == 0);
		Emulator.press(Emulator.SELECT);
		Emulator.waitFor("sound question", () -> GameCanvas.state[3] == 51);
		Emulator.press(Emulator.SELECT);
		Emulator.waitFor("title", () -> GameCanvas.state[3] == 3);
		System.out.println("title reached " + GameCanvas.saveData[27] + " " + GameCanvas.saveData[0]);
	}
}
