import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;

/**
 * Play on maze 0: each test starts a game from the title with fire and ends on the title.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest
{
	private static final int COLUMNS = 30;

	/** The player's start row; it starts half a tile right of column 13, heading left. */
	private static final int START_ROW = 23;

	@BeforeClass
	public static void start()
	{
		Emulator.startToTitle();
	}

	/**
	 * Fire on the title, then waits until READY counts down before play (state 23 towards 2).
	 */
	private static void startGame()
	{
		Emulator.press(Emulator.SELECT);
		// state[1] == 23 is the READY phase; the wait ends once its count in state[15] reaches 2.
		Emulator.waitFor("ready", () -> GameCanvas.state[3] == 10 && GameCanvas.state[1] == 23 && GameCanvas.state[15] == 2);
	}

	private static int tile(int column, int row)
	{
		// Only the low four bits of a tile are compared; in these tests 1 is a pellet, 2 a power
		// pellet and 0 an eaten tile.
		return Pacman.canvas.mazeTiles[row * COLUMNS + column] & 0xf;
	}


	@Test
	public void aPlayerEatsPellets()
	{
		startGame();
		assertEquals(0, Pacman.canvas.loadedLevel);
		assertEquals(1, tile(12, START_ROW));
		Emulator.waitFor("play", () -> GameCanvas.state[1] == 24);
		Emulator.press(Emulator.LEFT);
		// state[4] counts the pellets eaten and state[11] is the score, at least one point a
		// pellet.
		Emulator.waitFor("three pellets", () -> GameCanvas.state[4] >= 3);
		assertTrue(GameCanvas.state[11] >= 3);
		// Going left eats column 12 first, then column 11.
		assertEquals(0, tile(12, START_ROW));
		assertEquals(0, tile(11, START_ROW));
		Emulator.quitGameToTitle();
	}

	/**
	 * The score is drawn over the old one as it grows: its tens cell shows the new digit alone.
	 */
	@Test
	public void aScoreIsRedrawnOverTheOldOne()
	{
		startGame();
		Emulator.waitFor("play", () -> GameCanvas.state[1] == 24);
		Emulator.press(Emulator.LEFT);
		Emulator.waitFor("three pellets", () -> GameCanvas.state[4] >= 3);
		// Freezes the frame loop so the display does not change while its pixels are read; 200 ms
		// lets the loop idle.
		PlatformBridge.suspended = true;
		Emulator.sleep(200);
		// The expected cell is the last digit of the score drawn on black in colourTable[0], the
		// way the game draws it.
		Image cell = Image.createImage(7, 9);
		Graphics g = cell.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 7, 9);
		g.setColor(Pacman.canvas.colorTable[0]);
		TextRenderer.instance.drawDigit(g, 0, 0, GameCanvas.state[11] % 10);
		int[] expected = new int[63];
		int[] shown = new int[63];
		cell.getRGB(expected, 0, 7, 0, 0, 7, 9);
		DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(shown, 0, 7,
				GameCanvas.state[70] + GameCanvas.mazeWidth - 15, GameCanvas.state[71] - 9, 7, 9);
		PlatformBridge.suspended = false;
		assertArrayEquals(expected, shown);
		Emulator.quitGameToTitle();
	}

	@Test
	public void bPowerPelletFrightensGhostsAndEatingOneScores200()
	{
		startGame();
		// The first step left lands on column 13, which now holds a power pellet.
		Pacman.canvas.mazeTiles[START_ROW * COLUMNS + 13] |= 2;
		Emulator.waitFor("ghost 0 frightened", () -> Pacman.canvas.actors[0][7] == 2);
		int score = GameCanvas.state[11];
		int eaten = GameCanvas.state[4];
		assertEquals(5, score);
		// The ghost is put back on the player until state[13] turns nonzero.
		while (GameCanvas.state[13] == 0)
		{
			Emulator.ghostOntoPlayer();
			Emulator.sleep(5);
		}
		// The gain is 20 for the ghost plus one for each pellet eaten since score was read.
		assertEquals(20 + GameCanvas.state[4] - eaten, GameCanvas.state[11] - score);
		Emulator.waitFor("eyes", () -> Pacman.canvas.actors[0][7] == 3);
		Emulator.quitGameToTitle();
	}

	@Test
	public void cPauseResumesAndQuits()
	{
		startGame();
		Emulator.waitFor("play", () -> GameCanvas.state[1] == 24);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitFor("pause menu", () -> GameCanvas.state[3] == 11);
		int position = GameCanvas.state[16];
		Emulator.sleep(200);
		assertEquals(position, GameCanvas.state[16]);

		// Options from the pause menu: name and reset are disabled and skipped.
		Emulator.choose(101);
		Emulator.waitFor("options", () -> GameCanvas.state[3] == 52);
		Emulator.press(Emulator.DOWN);
		assertEquals(MenuScreen.indexOf(103), MenuScreen.item);
		Emulator.press(Emulator.DOWN);
		assertEquals(0, MenuScreen.item);
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitFor("pause menu", () -> GameCanvas.state[3] == 11);
		Emulator.choose(98);
		Emulator.waitFor("game", () -> GameCanvas.state[3] == 10);
		Emulator.waitFor("player moves", () -> GameCanvas.state[16] != position);
		Emulator.quitGameToTitle();
	}

	@Test
	public void dClearingLevelsFlashesAndPlaysCutsceneAfterSecond()
	{
		startGame();
		for (int level = 0; level < 2; level++)
		{
			int next = level + 1;
			int[] tiles = Pacman.canvas.mazeTiles;
			// Every pellet is eaten but the one on column 12 of the start row.
			for (int i = 0; i < tiles.length; i++)
			{
				// Clearing the two low bits turns both pellets (1) and power pellets (2) into
				// eaten tiles (0).
				if ((tiles[i] & 0xf) == 1 || (tiles[i] & 0xf) == 2)
				{
					tiles[i] &= ~3;
				}
			}
			// The one pellet left lies in the player's path, so eating it clears the level.
			tiles[START_ROW * COLUMNS + 12] |= 1;
			// The eaten count must agree with the single pellet left.
			GameCanvas.state[4] = GameCanvas.pelletCount - 1;
			// Either condition is accepted, since the flash may already be over when the wait
			// starts.
			Emulator.waitFor("maze flash", () -> GameCanvas.state[0] == 5 || GameCanvas.state[1] == 23 && GameCanvas.state[15] == 6);
			if (level == 1)
			{
				Emulator.waitFor("cutscene", () -> GameCanvas.state[3] == 13);
				assertEquals(1, GameCanvas.state[76]);
			}
			Emulator.waitFor("next level", () -> GameCanvas.state[25] == next && GameCanvas.state[3] == 10 &&
					GameCanvas.state[1] == 23 && GameCanvas.state[15] == 2);
			// The new level starts with the count back at 0 and the maze refilled.
			assertEquals(0, GameCanvas.state[4]);
			assertEquals(1, tile(12, START_ROW));
		}
		Emulator.quitGameToTitle();
	}

	@Test
	public void eLosingLastLifeSavesBestScoreShownOnTitle() throws Exception
	{
		int score = Emulator.playToGameOver(6);
		assertEquals(score, GameCanvas.state[47]);
		byte[] record = Emulator.record();
		// The best score is stored big-endian in bytes 3 and 4: 300 is stored as 1 and 44.
		assertEquals(score, (record[3] & 0xff) << 8 | record[4] & 0xff);
	}
}
