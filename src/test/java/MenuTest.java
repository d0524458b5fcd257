/*
 * Checks the title's menus against one emulator session started once for the class. The tests run
 * in name order, so the exit test, named with 'z', runs last because it destroys the MIDlet. Menu
 * items are picked by text index through Emulator.choose, and screens are recognised by the value
 * of state[3]. Persistence is checked both in the in-memory saveData and in the stored record
 * returned by Emulator.record().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The title's menus: each test starts and ends on the title screen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
	@BeforeClass
	public static void start()
	{
		Emulator.startToTitle();
	}

	private static void openOptions()
	{
		Emulator.openMainMenu();
		Emulator.choose(101);
		// The waitFor label ties state[3] value 52 to the options screen.
		Emulator.waitFor("options", () -> GameCanvas.state[3] == 52);
	}


	@Test
	public void languageChangesTextsAndIsSaved() throws Exception
	{
		// Read before switching, so the later assertion can show that the Back label really
		// changed language.
		String frenchBack = LocalizedStrings.text[78];
		openOptions();
		Emulator.choose(103);
		Emulator.waitFor("language list", () -> GameCanvas.state[3] == 55);
		// The list opens on item 1, and UP moves the selection to item 0, which the following
		// assertions show to be English.
		assertEquals(1, MenuScreen.item);
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.SELECT);
		Emulator.waitFor("options", () -> GameCanvas.state[3] == 52);

		assertEquals("en", Pacman.canvas.getLanguageCode());
		assertEquals("LANGUAGE", MenuScreen.items[15][MenuScreen.item]);
		Emulator.waitFor("soft keys", () -> Emulator.softKey(true).equals("BACK"));
		assertFalse(frenchBack.equals("BACK"));
		assertEquals("START GAME", MenuScreen.items[1][0]);
		// Byte 27 of the stored record holds the chosen language index, which is 0 here.
		assertEquals(0, Emulator.record()[27]);
		Emulator.backToTitle();
	}

	@Test
	public void soundItemTurnsSoundOffAndOn()
	{
		openOptions();
		assertEquals(LocalizedStrings.text[104], MenuScreen.items[15][0]);
		Emulator.press(Emulator.SELECT);
		Emulator.waitFor("sound off", () -> LocalizedStrings.text[105].equals(MenuScreen.items[15][0]));
		// Sound off is stored as 1 in saveData[0].
		assertEquals(1, GameCanvas.saveData[0]);
		// Asking for a track while sound is off must leave it silent.
		Pacman.canvas.music.play(0, true);
		assertFalse(Pacman.canvas.music.isPlaying(0));

		Emulator.press(Emulator.SELECT);
		Emulator.waitFor("sound on", () -> LocalizedStrings.text[104].equals(MenuScreen.items[15][0]));
		// Sound on is stored as 2, and turning it back on starts track 3 playing.
		assertEquals(2, GameCanvas.saveData[0]);
		assertTrue(Pacman.canvas.music.isPlaying(3));
		Emulator.backToTitle();
	}

	@Test
	public void nameIsTypedAndSavedButNotWhenBlank() throws Exception
	{
		openOptions();
		Emulator.choose(59);
		Emulator.waitFor("name entry", () -> GameCanvas.state[3] == 23);
		// SELECT on a blank name must not leave name entry; after 200 ms the screen is still state
		// 23.
		Emulator.press(Emulator.SELECT);
		Emulator.sleep(200);
		assertEquals(23, GameCanvas.state[3]);

		// The characters wrap round: down from blank gives '9'.
		Emulator.press(Emulator.DOWN);
		Emulator.waitFor("'9'", () -> NameEntry.name[0] == '9');
		// From '9', UP wraps to blank and then reaches 'A'; on the second character, two UPs from
		// blank give 'B'.
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitFor("options", () -> GameCanvas.state[3] == 52);

		byte[] record = Emulator.record();
		// The stored name characters sit two bytes apart from offset 29, and the unused third
		// character is saved as a space.
		assertEquals('A', record[29]);
		assertEquals('B', record[31]);
		assertEquals(' ', record[33]);
		Emulator.backToTitle();
	}

	@Test
	public void resetClearsBestScoresOnlyOnYes() throws Exception
	{
		// Plants a nonzero best score so the reset's effect can be seen.
		GameCanvas.saveData[8] = 50;
		openOptions();
		Emulator.choose(102);
		Emulator.waitFor("reset question", () -> GameCanvas.state[3] == 53);
		// Answering with text 66 declines, and the planted value survives.
		Emulator.choose(66);
		Emulator.waitFor("options", () -> GameCanvas.state[3] == 52);
		assertEquals(50, GameCanvas.saveData[8]);

		Emulator.choose(102);
		Emulator.waitFor("reset question", () -> GameCanvas.state[3] == 53);
		// Answering with text 56 resets and goes straight to the title, clearing the value both in
		// memory and in the stored record.
		Emulator.choose(56);
		Emulator.waitFor("title", () -> GameCanvas.state[3] == 3);
		assertEquals(0, GameCanvas.saveData[8]);
		assertEquals(0, Emulator.record()[8]);
	}

	@Test
	public void helpTopicShowsItsPageAndBackReturnsToList()
	{
		Emulator.openMainMenu();
		Emulator.choose(119);
		Emulator.waitFor("help list", () -> GameCanvas.state[3] == 54);
		// DOWN selects the second topic, which shows help page 1.
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.SELECT);
		Emulator.waitFor("help page", () -> GameCanvas.state[3] == 5);
		assertEquals(1, ScreenManager.page);
		// Waits for the page to be painted so the Back press lands on the shown page.
		Emulator.waitFor("page painted", () -> ScreenManager.painted);
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitFor("help list", () -> GameCanvas.state[3] == 54);
		// Back returns to the list with the same topic still selected.
		assertEquals(1, MenuScreen.item);
		Emulator.backToTitle();
	}

	@Test
	public void startBeginsGameAndQuitItemReturnsToTitle()
	{
		Emulator.openMainMenu();
		// Text 118 starts a game (state 10); the helper then quits it back to the title.
		Emulator.choose(118);
		Emulator.waitFor("game", () -> GameCanvas.state[3] == 10);
		Emulator.quitGameToTitle();

		Emulator.openMainMenu();
		// Text 91 in the main menu returns to the title.
		Emulator.choose(91);
		Emulator.waitFor("title", () -> GameCanvas.state[3] == 3);
	}

	@Test
	public void wrapKeepsLinesWithinWidth()
	{
		// The width is exactly that of "AAA BBB" in font 1, so the third word no longer fits.
		int width = TextRenderer.instance.stringWidth("AAA BBB", (byte)1);
		String[] lines = LocalizedStrings.wrap(new String[]
		{
			"AAA BBB CCC", "D"
		}, width);
		// Lines break at spaces, and each input string starts a new line, so "D" is not joined to
		// "CCC".
		assertEquals(3, lines.length);
		assertEquals("AAA BBB", lines[0]);
		assertEquals("CCC", lines[1]);
		assertEquals("D", lines[2]);
	}

	@Test
	public void zExitAsksThenEndsTheMidlet()
	{
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitFor("exit question", () -> GameCanvas.state[3] == 14);
		// Declining the exit question returns to the title with the canvas still running.
		Emulator.choose(66);
		Emulator.waitFor("title", () -> GameCanvas.state[3] == 3);
		assertTrue(Pacman.canvas.running);

		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitFor("exit question", () -> GameCanvas.state[3] == 14);
		// Accepting ends the canvas loop and destroys the MIDlet, which is why this test must run
		// last.
		Emulator.choose(56);
		Emulator.waitFor("end", () -> !Pacman.canvas.running);
		Emulator.waitFor("MIDlet destroyed", () -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof Pacman));
	}
}
