/*
 * Runs the whole game on one full-screen MIDP canvas. run() loads data and images behind a
 * progress bar, plays the splash, asks about sound and language and waits for the authorisation
 * check. It then loops: each frame reads keys, lets the per-screen handlers act on the screen
 * number in state[3], repaints and sleeps to a fixed frame period. Game data lives in the shared
 * int array state, the four ghosts in actors, and the maze in mazeData/mazeTiles. Each player's
 * progress is packed into a 98-byte snapshot so turns can be swapped. Settings and high scores
 * persist in one record store record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{

	/**
	 * Bridge to the host, created in initServices. Its context is passed to every LocalizedStrings
	 * load, its suspended flag idles the main loop, and launch() serves one main-menu entry.
	 */
	private PlatformBridge host;
	/**
	 * Sends scores from the upload dialog and from name entry. The outcome comes back through
	 * setUploadResult, and screen 56 polls it through uploadResult.
	 */
	private ScoreSubmitter scoreSubmitter;

	/**
	 * Background colours painted behind the maze image, one per maze choice. drawMazeLayer indexes
	 * this with colorIndex, so it needs an entry for each picker cell, 0 to 3.
	 */
	public static final int[] levelColors =
	{
		131582, 13113598, 16652488, 14686232
	};

	/**
	 * Static fire flag read by the splash, the loading wait, the title and the maze picker as an
	 * alternative to the fire bit in state[9]. Each of those clears it when it acts on it.
	 */
	public static boolean actionPressed;

	/**
	 * While set, updateInput only polls keys and leaves state[7], state[8] and state[9] alone, so
	 * a key still held across a screen change is not read as a fresh press. keyPressed clears it.
	 */
	public static boolean inputLocked;

	/**
	 * Consulted on the multi-player pause and quit screens to decide which soft keys are offered
	 * and whether soft keys go straight to queueCommand.
	 */
	public static boolean multiMode;

	/**
	 * Blank state of the typed name on the previous name-entry frame. A change forces a menu
	 * redraw so the switch between the blank and OK soft key shows.
	 */
	private boolean lastNameBlank;

	public LocalizedStrings localizer;

	/**
	 * While true, paint draws a progress bar for screen 55 instead of the language menu, adding 10
	 * to state[42] on each paint.
	 */
	public boolean languageLoading = false;

	public AuthClient auth;
	/**
	 * Wrapped in run() into lines no wider than 204 pixels.
	 */
	public String[] suspendMessage =
	{
		"GAME IS SUSPENDED.",
			"PLEASE REVERT PHONE DISPLAY TO DEFAULT ORIENTATION TO RESUME."
	};

	/**
	 * Label drawn beside the score in the single-player HUD; drawHud draws exactly these three
	 * chars.
	 */
	public static final char[] oneUpChars =
	{
		'1', 'U', 'P'
	};

	/**
	 * Tag drawn over ghosts that no player drives in multi-player.
	 */
	public static final char[] comChars =
	{
		'(', 'C', 'O', 'M', ')'
	};

	public MusicPlayer music;
	/**
	 * Music slot of the running siren. movePlayer flips it between 2 and 1 with ~x & 3 (~2 & 3 =
	 * 1, ~1 & 3 = 2) whenever the current one has stopped.
	 */
	public int sirenSound = 2;

	/**
	 * Cleared by stopGame. Every loop in run() tests it, and once the main loop ends the MIDlet is
	 * destroyed.
	 */
	public boolean running = true;

	/**
	 * True when the auth property equals "Y"; run() then shows the waiting screen (19) while the
	 * check runs.
	 */
	public boolean authEnabled;

	/**
	 * Default high score in tens, the same unit as state[11] (the property divided by 10). It
	 * seeds maze 0's slot and is the level a game-over score must reach to be flagged for upload.
	 */
	public int defaultHiScore;

	/**
	 * Submission URL, null when the property is absent.
	 */
	public String upscoreUrl;

	/**
	 * True unless the URL starts with 'n' or 'N'. It gates seeding the default high score and
	 * flagging new scores for upload.
	 */
	public boolean upscoreEnabled;
	private Command cmdBack;
	private Command cmdPause;
	private Command cmdExit;
	private Command cmdMenu;
	private Command cmdHelp;
	/**
	 * Placeholder whose label is a single space. drawSoftKeys skips such labels and keyPressed
	 * ignores it, so a soft key holding it does nothing.
	 */
	private Command cmdBlank = new Command(" ", Command.SCREEN, 2);
	/**
	 * Last soft-key command chosen. Handlers compare it by identity and set it back to null once
	 * they act on it.
	 */
	private Command pendingCommand;
	private Command cmdAlt;
	private Command cmdSave;
	private Command cmdSelect;
	private Command cmdOk;

	/**
	 * Twelve bytes read first from g.dat. They serve as pixel offsets for the fruit, player and
	 * ghost sprites and as the position and size of the ghost-house door bar.
	 */
	public static final byte[] spriteOffsets = new byte[12];

	/**
	 * 99 rectangles (x, y, width, height) in spriteSheet, read as big-endian shorts from g.dat.
	 * drawSprite reads sprite n at index n * 4.
	 */
	public static final short[] spriteRects = new short[396];

	/**
	 * Maze size in tiles, not counting the two tunnel columns; each stored row holds mazeCols + 2
	 * tiles.
	 */
	public static int mazeCols;
	public static int mazeRows;
	/**
	 * Maze size in pixels at 5 pixels per tile, which is also the size of frameBuffer.
	 */
	public static int mazeWidth;
	public static int mazeHeight;
	/**
	 * Pellet count from the maze header, a big-endian 16-bit value. encodeState and decodeState
	 * store one bit per pellet.
	 */
	public static int pelletCount;

	/**
	 * Per-maze points, one byte each, from the maze file header. loadLevel fixes the row lengths
	 * on first use (1, then five rows of 2, then five of 4). Roles as read below: row 1 is the
	 * fruit tile, 2 the door tile, 3 the fruit pellet counts, 4 the player start, 5 the label
	 * rows, 6 the power pellet tiles, 7 and 8 the ghost scatter targets, and 9 and 10 the ghost
	 * start tiles.
	 */
	public static final short[][] levelInfo = new short[11][];

	/**
	 * Where Back returns from a paged screen: handleDialogInput restores returnState and
	 * returnMenu. returnItem -1 selects the first item, -2 keeps the current one, and any other
	 * value is a text id looked up with MenuScreen.indexOf.
	 */
	public int returnState;
	public int returnMenu;
	public int returnItem;

	/**
	 * Cutscene frames in pacSheet, four shorts per frame (x, y, width, height). drawPac reads
	 * frame n at n * 4, so frame numbers run from 0 to 23.
	 */
	public static final short[] pacRects =
	{
		0, 32, 16, 16,
			16, 32, 16, 16,
			32, 32, 16, 16,
			16, 32, 16, 16,
			0, 0, 32, 32,
			32, 0, 32, 32,
			64, 0, 32, 32,
			32, 0, 32, 32,
			96, 0, 16, 16,
			112, 0, 16, 16,
			128, 0, 16, 16,
			144, 0, 16, 16,
			128, 16, 16, 16,
			144, 16, 16, 16,
			96, 16, 16, 16,
			112, 16, 16, 16,
			48, 41, 22, 11,
			70, 41, 22, 11,
			48, 32, 13, 9,
			61, 32, 13, 9,
			74, 32, 13, 9,
			87, 32, 13, 9,
			100, 32, 13, 9,
			113, 32, 13, 9
	};

	/**
	 * Three rectangles; only element 10 is read here, as the x where the HUD labels start.
	 */
	public static final short[] hudRects =
	{
		0, 0, 160, 43, 0, 42, 127, 16, 148, 43, 12, 7
	};

	/**
	 * Source rectangles of the maze image. loadLevel writes the maze width into elements 2, 4 and
	 * 6 and the height into 3 and 7.
	 */
	public static final short[] mazeRect = new short[8];

	/**
	 * Icons in ghostSheet, four shorts each, read by drawIcon at icon * 4. Elements 70 and 71 are
	 * the width and height of icon 17; they space the fruit bar and size the bottom bar in
	 * startLevel.
	 */
	public static final short[] ghostRects =
	{
		64, 33, 8, 7,
			72, 33, 8, 7,
			80, 33, 8, 7,
			88, 34, 8, 7,
			96, 34, 8, 7,
			104, 34, 7, 7,
			103, 20, 14, 14,
			117, 20, 14, 14,
			51, 20, 13, 13,
			64, 20, 13, 13,
			77, 20, 13, 13,
			111, 0, 20, 20,
			51, 20, 13, 13,
			64, 20, 13, 13,
			77, 20, 13, 13,
			0, 0, 51, 30,
			103, 20, 14, 14,
			0, 31, 8, 8,
			8, 31, 8, 8,
			16, 31, 8, 8,
			24, 31, 8, 8,
			32, 31, 8, 8,
			40, 31, 8, 8,
			48, 33, 8, 8,
			56, 33, 8, 8,
			111, 34, 7, 7,
			118, 34, 13, 7,
			4, 41, 100, 104,
			0, 145, 112, 112,
			114, 41, 17, 11
	};

	/**
	 * Cutscene lengths in ms; advanceState loads entry state[76] - 1 into the countdown state[85].
	 */
	public static final int[] cutsceneTimes =
	{
		12500, 12000, 12000
	};
	/**
	 * Saved block layout: [0] sound (2 on, 1 off); [1..16] four 4-byte high scores in tens, one
	 * per maze; [17..18] level of a score awaiting upload; [25] upload pending; [26] upload done;
	 * [27] language index or -1; [28..41] the name as seven 2-byte chars.
	 */
	public static byte[] saveData = new byte[42];

	/**
	 * Maze tiles packed two per byte, high nibble first, with a row stride of mazeCols + 2. It is
	 * not modified during play, so encodeState and decodeState can always find where each pellet
	 * started.
	 */
	public static byte[] mazeData;

	/**
	 * Level table in use; startGame sets it to levelTable. It is indexed by level capped at 20.
	 * Columns read here: [0] fruit, [1] and [2] pellets-left thresholds for state[14], [3] timing
	 * row, [4] fright seconds, [5] fruit value, [6] speed row, [7] release-count row.
	 */
	public byte[][] levelParams;

	/**
	 * 21 levels by 8 columns, filled column by column from data.dat.
	 */
	public byte[][] levelTable = new byte[21][8];

	/**
	 * Rows 1 to 20 are the very arrays of levelTable. Row 0 is a separate copy whose column 6
	 * (speed row) is set to 1.
	 */
	public byte[][] versusLevelTable = new byte[21][];

	/**
	 * Eleven rows of four bytes from data.dat. Rows 3 to 6 hold player animation frames by
	 * direction, 7 and 8 the x and y step per direction, 9 each ghost's start direction, and 10
	 * the pellet counts that release ghosts after a lost life.
	 */
	public byte[][] speedTable = new byte[11][4];

	/**
	 * Seven rows of eight from data.dat. Rows 0 to 3 are speed steps added to the move
	 * accumulators, with the row chosen by levelRow[6] and the column by situation. Rows 4 to 6
	 * hold scatter/chase phase lengths in seconds, chosen by levelRow[3] + 4.
	 */
	public byte[][] turnTable = new byte[7][8];

	/**
	 * Reference to row 7 of speedTable, so the values run() loads later show through. Directions
	 * are 0 right, 1 down, 2 left, 3 up; d ^ 2 is the reverse of d.
	 */
	public byte[] dxTable;

	/**
	 * Row 8 of speedTable (the y step per direction), aliased the same way as dxTable.
	 */
	public byte[] dyTable;

	/**
	 * Shared game state by fixed slot. [0] redraw request, [1] game phase, [3] current screen, [6]
	 * frame counter, [7]/[8]/[9] keys held now, held last frame and newly pressed, [11] score in
	 * tens, [16]/[17] player position, [25] level, [28] lives, [42] progress percent, [59]/[60]
	 * play-area width and height, [85] countdown in ms.
	 */
	public static int[] state = new int[99];
	/**
	 * Four ghosts of 16 slots. [0]/[1] position at 8 units per tile, [2] x for drawing, [5]
	 * direction, [6] sprite frame, [7] mode (0 just eaten, 1 normal, 2 frightened, 3 eyes), [8]
	 * movement state, [9] fright request, [10] reverse request, [11] release stage, [12] fright ms
	 * left, [13] move accumulator, [14] 1 while in the house, [15] bonus timer.
	 */
	public int[][] actors = new int[4][16];

	/**
	 * Milliseconds between the last two frames, subtracted from the game timers. startGame sets it
	 * to 50 and resumeGame to 0, so no stale gap is applied.
	 */
	public int frameDelta;

	public long lastFrameTime;

	/**
	 * Shift applied to direction steps, read from a property. tileSize is 1 << tileShift, the step
	 * the player is pulled toward a lane centre.
	 */
	public int tileShift;

	public int tileSize;

	public Pacman midlet;

	/**
	 * One int per tile, row stride mazeCols + 2. The low nibble is the kind: 0 empty, 1 pellet, 2
	 * power pellet, 3 and above blocked. Bit 0x10 switches ghosts to speed column 6, and bit 0x20
	 * forbids ghosts to turn up.
	 */
	public int[] mazeTiles;

	public String titleText;

	public String subtitleText;

	/**
	 * Draws into frameBuffer in maze pixels. Eaten pellets are erased through it, so the buffer
	 * stays current between full redraws.
	 */
	public Graphics mazeGraphics;
	/**
	 * The Graphics passed to paint, stored at the start of each paint for the helpers that draw
	 * outside the maze.
	 */
	public Graphics screenGraphics;

	public Image spriteSheet;

	public Image ghostSheet;

	public Image mazeSheet;

	public Image pacSheet;

	/**
	 * Off-screen maze image, mazeWidth by mazeHeight. loadLevel rebuilds it only when that size
	 * changes.
	 */
	public Image frameBuffer;

	public Image overlayImage;
	/**
	 * Splash timeline, per slice: a fade-in of sliceWidth ms, a hold of sliceHold ms and a
	 * fade-out of sliceWidth ms. sliceOffsets holds x, y pairs added to the centred position, and
	 * sliceFlags allows skipping during the fade-in.
	 */
	public final String[] splashFiles =
	{
		"BNG_logo.png"
	};
	public final int[] sliceWidth =
	{
		800, 800, 800
	};
	public final int[] sliceHold =
	{
		1000, 1000, 1000
	};
	public final int[] sliceBackColors =
	{
		16777215, 16777215, 16777215
	};
	public final int[] sliceOffsets =
	{
		0, 0, 5, 0, 0, 0
	};
	public final boolean[] sliceFlags =
	{
		true, true, true
	};
	public Image[] splashImages;
	/**
	 * Position found by selectSlice: slice index, phase (0 fade-in, 1 hold, 2 fade-out), alpha 0
	 * to 255, and ms into the phase. sliceScroll is the time skipped by fire presses.
	 */
	private int sliceIndex;
	private int slicePhase;
	private int sliceAlpha;
	private int sliceOffsetPx;
	private int sliceScroll;
	/**
	 * Loading-animation frames; paint cycles through all four slots, and slot 3 reuses slot 1.
	 * They are dropped after the title first shows.
	 */
	public Image[] frameImages = new Image[4];

	public int frameIndex = 0;

	/**
	 * Requested keys as bits: 1 up, 2 down, 4 left, 8 right, 16 fire. recordInput turns them into
	 * a direction in ghostDirs.
	 */
	public int pendingKeys;

	/**
	 * pendingKeys saved when a multi-player pause is requested during play; resumeGame restores
	 * it. -1 means nothing saved.
	 */
	public int savedKeys;
	public Font gameFont;
	public Random rng;
	/**
	 * Row of levelParams for the current level, capped at row 20.
	 */
	public byte[] levelRow;
	/**
	 * Requested directions: slots 0 to 3 for ghosts and 4 for the player, with 5 to 9 the same
	 * roles when more than one player plays. -1 means none, and 8 is added to a request made while
	 * waitingPlayer is set.
	 */
	public int[] ghostDirs = new int[10];
	/**
	 * ARGB colour per slot: one for each of four players, and index 4 for the local player's own
	 * ghost in multi-player.
	 */
	public int[] colorTable = new int[]
		{
			-65536, -18210, -16711714, -18361, -16712192
		};
	/**
	 * True for each ghost that no player drives; set by updatePlayerSlots.
	 */
	public boolean[] computerControlled = new boolean[4];
	/**
	 * Ghost that caught the player in the current death sequence; its tag carries the bonus text.
	 */
	public int activeGhost;
	public String bonusText1;
	public String bonusText2;
	/**
	 * playerIndex is the player whose snapshot is live in state. activePlayer is turnPlayer passed
	 * through mapPlayerIndex.
	 */
	public int playerCount;
	public int playerIndex;
	public int activePlayer;
	public int turnPlayer;

	/**
	 * 0 for local play. Only then is the frame wait applied and ghosts fed random direction
	 * requests.
	 */
	public int netMode;

	/**
	 * Integer.MAX_VALUE means nothing is awaited. Any other value stops game logic and, in
	 * multi-player, switches paint to the waiting screen (59).
	 */
	public int pendingWait;

	/**
	 * Byte 0 flags which slots sent input (bit 4 << slot) and a fire press (0x80).
	 * readRecordedInput reads demoKeyMap when netMode is 0 and liveKeyMap otherwise.
	 */
	public byte[] liveKeyMap;
	public byte[] demoKeyMap;

	/**
	 * Seven chars per player, padded with spaces; readers trim the trailing ones.
	 */
	public char[] playerNames;

	public int[] demoPath;

	/**
	 * Cell chosen on the 2 by 2 maze picker, 0 to 3. It is also the maze file number, the
	 * background colour and the high-score slot.
	 */
	public int colorIndex;

	/**
	 * Maze number currently in mazeData; -1 before the first load.
	 */
	public int loadedLevel = -1;

	/**
	 * Set to 5 once sprite data has loaded. loadLevel reloads the maze image whenever this differs
	 * from 5 or the maze changes.
	 */
	public int loadStage = -1;
	/**
	 * Five 98-byte player snapshots written by encodeState. Bytes 6 to 8 are the score, read
	 * directly for the HUD and bonuses.
	 */
	public byte[][] recordings = new byte[5][];

	/**
	 * Set by showNotify and hideNotify so the main loop calls pauseGame once; pauseGame clears it.
	 */
	public boolean needsRestore = false;
	private boolean highScoresEnabled;
	/**
	 * Set when play must redraw in full on the next visible frame; the main loop sets state[0] to
	 * 2 and clears it.
	 */
	public boolean resumeRequested = false;

	public int loopCount;
	/**
	 * Time of the last loading-animation step; paint advances the frame once more than 90 ms have
	 * passed.
	 */
	public long lastSplashTime = 0L;

	/**
	 * Cleared by hideNotify; the main loop skips game frames while it is false.
	 */
	public boolean visible = true;
	/**
	 * Ghost sprite positions for this frame in maze pixels, reused for the name tags.
	 */
	public int[] ghostScreenX = new int[4];
	public int[] ghostScreenY = new int[4];

	/**
	 * Screen and menu restored when the waiting screen (59) ends.
	 */
	public int savedScreen;

	public int savedMenu;

	/**
	 * Fields of the score list, filled by parseScores from playerName.
	 */
	public Vector scoreRows = new Vector<>(10, 1);
	/**
	 * Code of the most recent key press, 9999 meaning none; pollKeys turns it into a direction
	 * bit.
	 */
	public int lastKey = 9999;

	/**
	 * Extra held bits ORed into state[7]; name entry sets them on press and clears them on
	 * release.
	 */
	public int keyState;

	/**
	 * True while a multi-player pause or end is requested. recordInput then sends fire as the
	 * direction and adds the waiting mark.
	 */
	public boolean waitingPlayer;

	/**
	 * pollKeys sets keyDown. keyReleased clears lastKey only once a poll has seen the key;
	 * otherwise it sets keyUp, so the next poll reports the press once and then clears it. A tap
	 * shorter than one frame is thus still seen.
	 */
	public boolean keyDown = false;

	public boolean keyUp = false;

	/**
	 * Soft-key commands. keyPressed maps key code 21 to the first element and 22 to the last, and
	 * drawSoftKeys draws the first at the left.
	 */
	public Vector commands = new Vector<>(5, 1);

	public String[] languageCodes;
	/**
	 * Triples of language code, display name and the word for language used as the menu title.
	 * loadLanguages and chooseLanguage search it in steps of 3.
	 */
	public final String[] languageTable =
	{
		"en", "ENGLISH", "LANGUAGE",
			"de", "DEUTSCH", "SPRACHE",
			"es", "ESPA\u00d1OL", "IDIOMA",
			"fr", "FRAN\u00c7AIS", "LANGUE",
			"it", "ITALIANO", "LINGUA",
			"nl", "NEDERLANDS", "TAAL",
			"da", "DANSK", "?!?!",
			"pt", "PORTUGUESE", "IDIOMA"
	};
	/**
	 * Screen whose soft keys were last set; 9999 makes the first paint set them.
	 */
	public int lastMenuState = 9999;

	/**
	 * Screen seen on the previous frame, compared by trackScreenChange.
	 */
	public int lastScreen = -999;
	/**
	 * Drawn over every frame when not null.
	 */
	public String[] debugLines = null;

	/**
	 * Name saved after the 42-byte block. setUploadResult also stores the server reply here, which
	 * parseScores splits into score rows.
	 */
	private String playerName = "";

	/**
	 * Result of the last submission: 0 pending, 1 accepted; -2, -3 and -4 select error pages 18,
	 * 16 and 15, and any other value page 17.
	 */
	private byte uploadResult = 0;

	private boolean returnToHighScores = false;

	public GameCanvas(Pacman midlet)
	{
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		gameFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		setFullScreenMode(true);
		// Screen -2 makes paint draw only a progress bar until run() sets a real screen, because
		// fonts, menus and images are not loaded yet.
		state[3] = -2;
		this.midlet = midlet;
	}

	/**
	 * Loads only the first splash image; selectSlice loads the others when it reaches them. A
	 * failure leaves the slot null.
	 */
	private void loadSplash()
	{
		try
		{
			int j = splashFiles.length;
			if (j == 0)
			{
				return;
			}
			splashImages = new Image[j];
			splashImages[0] = Image.createImage("/" + splashFiles[0]);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Maps elapsed ms to a slice and phase, and returns false once the timeline is over. With one
	 * 800/1000 slice: at 500 ms phase 0 with alpha 500 * 255 / 800 = 159; at 1200 ms phase 1 with
	 * alpha 255; at 2000 ms phase 2, 200 ms in, alpha 255 - 63 = 192. From 2601 ms the offset
	 * passes 800 and it returns false.
	 */
	private boolean selectSlice(int i)
	{
		// Starting below zero by the skipped time moves the whole timeline earlier, which is how
		// advanceSlice skips ahead.
		int k = -sliceScroll;
		int j = splashFiles.length;
		if (j == 0)
		{
			return false;
		}
		for (int l = 0; l < j; l++)
		{
			sliceIndex = l;
			if (k + sliceWidth[l] > i)
			{
				slicePhase = 0;
				break;
			}
			if ((k += sliceWidth[l]) + sliceHold[l] > i)
			{
				slicePhase = 1;
				break;
			}
			if ((k += sliceHold[l]) + sliceWidth[l] > i)
			{
				slicePhase = 2;
				break;
			}
			// The last slice does not move k past its fade-out, so sliceOffsetPx keeps counting
			// from the fade-out start and the check after the loop can end the timeline.
			if (l != j - 1)
			{
				k += sliceWidth[l];
			}
			else if (k + sliceWidth[l] * 2 + sliceHold[l] < i)
			{
				return false;
			}
		}

		sliceOffsetPx = i - k;

		if (sliceIndex == j - 1 && slicePhase == 2 && sliceOffsetPx > sliceWidth[sliceIndex])
		{
			return false;
		}

		// A slice image is loaded on first use; a failure leaves it null.
		if (splashImages[sliceIndex] == null)
		{
			if (sliceIndex != 0)
			{
				splashImages[sliceIndex] = null;
				System.gc();
			}
			try
			{
				splashImages[sliceIndex] = Image.createImage("/" + splashFiles[sliceIndex]);
			}
			catch (Exception ignore)
			{
			}
		}
		if (slicePhase == 0)
		{
			sliceAlpha = (i - k) * 255 / sliceWidth[sliceIndex];
		}
		if (slicePhase == 1)
		{
			sliceAlpha = 255;
		}
		if (slicePhase == 2)
		{
			sliceAlpha = 255 - (i - k) * 255 / sliceWidth[sliceIndex];
		}
		return true;
	}

	/**
	 * Clears the 176 by 204 screen to the slice's back colour and centres its image, shifted by
	 * its offsets. It returns false after the timeline ends, by the same test as selectSlice.
	 */
	private boolean drawSlice(Graphics g)
	{
		if (splashFiles.length == 0)
		{
			return false;
		}

		if (sliceIndex == splashFiles.length - 1 && slicePhase == 2 && sliceOffsetPx > sliceWidth[sliceIndex])
		{
			return false;
		}

		int colour = sliceBackColors[sliceIndex];
		g.setClip(0, 0, 176, 204);
		g.setColor(colour);
		g.fillRect(0, 0, 176, 204);

		Image image = splashImages[sliceIndex];
		g.drawImage(image, (176 - image.getWidth() >> 1) + sliceOffsets[sliceIndex * 2 + 0],
			(204 - image.getHeight() >> 1) + sliceOffsets[sliceIndex * 2 + 1], 0);

		return true;
	}

	/**
	 * Moves sliceScroll so the next selectSlice lands at the end of the current fade-out. From the
	 * fade-in it skips the rest of it, the hold and the fade-out: with 800/1000 and 300 ms in,
	 * that is 1000 + 1600 - 300 = 2300 ms. A skip during the fade-in needs sliceFlags set and
	 * alpha above 15.
	 */
	private void advanceSlice()
	{
		if (slicePhase == 0 && sliceFlags[sliceIndex] && sliceAlpha > 15)
		{
			sliceScroll += sliceHold[sliceIndex] + (2 * sliceWidth[sliceIndex] - sliceOffsetPx);
		}
		if (slicePhase == 1)
		{
			sliceScroll += sliceHold[sliceIndex] - sliceOffsetPx + sliceWidth[sliceIndex];
		}
		if (slicePhase == 2)
		{
			sliceScroll += sliceWidth[sliceIndex] - sliceOffsetPx;
		}
	}

	/**
	 * Reads the maze unless it is already loaded. The image and the frame buffer are rebuilt only
	 * when the maze or its size changes. Any exception leaves the earlier data in place.
	 */
	private void loadLevel(int level)
	{
		try
		{
			if (level != loadedLevel)
			{
				// The header rows are allocated once with the lengths the maze files use, then
				// refilled on each load.
				if (levelInfo[10] == null)
				{
					levelInfo[0] = new short[1];
					levelInfo[1] = new short[2];
					levelInfo[2] = new short[2];
					levelInfo[3] = new short[2];
					levelInfo[4] = new short[2];
					levelInfo[5] = new short[2];
					levelInfo[6] = new short[4];
					levelInfo[7] = new short[4];
					levelInfo[8] = new short[4];
					levelInfo[9] = new short[4];
					levelInfo[10] = new short[4];
				}
				// File layout: column and row counts, a big-endian 16-bit pellet count, one byte
				// per levelInfo value, then the packed tiles.
				InputStream is = getClass().getResourceAsStream("/m" + level + ".dat");
				mazeCols = is.read();
				mazeRows = is.read();
				pelletCount = is.read() << 8 | is.read();
				for (int row = 0; row <= 10; row++)
				{
					for (int i = 0; i < levelInfo[row].length; i++)
					{
						levelInfo[row][i] = (short)is.read();
						// Row 8 holds signed bytes, so values of 0x80 and above are sign-extended;
						// 0xFE becomes -2.
						if (row == 8 && (levelInfo[row][i] & 0x80) != 0)
						{
							levelInfo[row][i] |= 0xffffff00;
						}
					}
				}

				// Each row stores mazeCols + 2 tiles, two per byte. For 26 columns and 29 rows
				// that is 14 * 29 = 406 bytes and 812 tiles. The buffers only grow, so a smaller
				// maze reuses the larger arrays.
				int k = (mazeCols + 2 >> 1) * mazeRows;
				if (mazeData == null || mazeData.length < k)
				{
					mazeData = new byte[k];
					mazeTiles = new int[k << 1];
				}
				is.read(mazeData, 0, k);
				try
				{
					if (is != null)
					{
						is.close();
					}
				}
				catch (IOException ignore)
				{
				}
			}

			mazeWidth = mazeCols * 5;
			mazeHeight = mazeRows * 5;
			// The maze image is reloaded for a new maze, or when sprite data has not been marked
			// loaded.
			if (level != loadedLevel || 5 != loadStage)
			{
				mazeSheet = loadImage("/m" + level + ".png");
				mazeRect[6] = mazeRect[4] = mazeRect[2] = (short)mazeWidth;
				mazeRect[3] = mazeRect[7] = (short)mazeHeight;
			}

			loadedLevel = level;
			if (frameBuffer == null ||
					frameBuffer.getWidth() != mazeWidth || frameBuffer.getHeight() != mazeHeight)
			{
				frameBuffer = Image.createImage(mazeWidth, mazeHeight);
				mazeGraphics = frameBuffer.getGraphics();
				// Centres the maze horizontally: with 176 pixels across and 26 columns (130
				// pixels), state[70] = 23.
				state[70] = state[59] - mazeWidth >> 1;
			}
		}
		catch (Exception ignore)
		{
		}
	}

	/**
	 * Packs the live player into a snapshot. Byte 0 is the phase, 1-2 pellets eaten, 3-4 pellets
	 * since the life began, 5 the next phase, 6-8 the score, and 9 bit fields (fruit stage, lives,
	 * extra-life flag, restart kind). Byte 10 is the level, 11-12 the countdown, 13 label flags,
	 * 14-17 the move accumulator, and pellets start at 18. Lives get two bits, and the 80 pellet
	 * bytes hold 640 pellets.
	 */
	private void encodeState(byte[] snapshot)
	{
		snapshot[0] = (byte)state[1];
		writeInt(state[4], snapshot, 1, 2);
		writeInt(state[5], snapshot, 3, 2);
		snapshot[5] = (byte)state[15];
		writeInt(state[11], snapshot, 6, 3);
		snapshot[9] = (byte)state[23];
		snapshot[9] |= state[28] << 2;
		snapshot[9] |= state[37] << 4;
		snapshot[9] |= (state[38] & 3) << 5;
		snapshot[10] = (byte)state[25];
		writeInt(state[85], snapshot, 11, 2);
		snapshot[13] = (byte)state[72];
		snapshot[13] |= state[73] << 1;
		snapshot[13] |= state[75] << 2;
		writeInt(state[35], snapshot, 14, 4);
		// one bit per pellet: set while the pellet is still present
		int i = 18;
		int l = 0;
		int k = 0;
		// Walks mazeData in step with the pellet index: k advances to the next tile that started
		// as kind 1, 2 or 7, and the live mazeTiles value at that tile tells whether its pellet
		// remains.
		for (int pellet = 0; pellet < pelletCount; pellet++)
		{
			int kind;
			do
			{
				kind = mazeData[k >> 1];
				if ((k & 1) == 0)
				{
					kind >>= 4;
				}
				kind &= 0xf;
				k++;
			}
			while (kind != 1 && kind != 2 && kind != 7);
			// decodeMazeTiles stores 7 as 33, whose low nibble is 1, so a remaining pellet always
			// reads as 1 or 2 here.
			kind = mazeTiles[k - 1] & 0xf;
			if (kind == 1 || kind == 2)
			{
				l |= 0x80;
			}

			// Pellet p ends in bit p & 7 of its byte: each bit enters at 0x80 and is shifted right
			// once per later pellet. A short last group gets an extra shift so its first pellet
			// still lands in bit 0. With 10 pellets the last byte is shifted 7 - 1 = 6, putting
			// pellets 8 and 9 in bits 0 and 1.
			if (pellet == pelletCount - 1 && (pelletCount - 1 & 7) != 7)
			{
				l >>>= 7 - (pelletCount - 1 & 7);
			}

			if ((pellet & 7) != 7 && pellet != pelletCount - 1)
			{
				l >>>= 1;
			}
			else
			{
				snapshot[i++] = (byte)(0xff & l);
				l = 0;
			}
		}
	}

	/**
	 * Reverse of encodeState. It needs mazeData to hold the same maze, since pellet positions come
	 * from scanning it. A set bit restores kind 2 where the maze had a power pellet and kind 1
	 * elsewhere, keeping the tile's flag bits; a clear bit empties the tile.
	 */
	private void decodeState(byte[] snapshot)
	{
		state[1] = snapshot[0];
		state[4] = readInt(snapshot, 1, 2);
		state[5] = readInt(snapshot, 3, 2);
		state[15] = snapshot[5];
		state[11] = readInt(snapshot, 6, 3);
		state[23] = snapshot[9] & 3;
		state[28] = snapshot[9] >> 2 & 3;
		state[37] = snapshot[9] >> 4 & 1;
		state[38] = snapshot[9] >> 5 & 3;
		// The level is read unsigned, so values up to 255 survive the byte.
		state[25] = 0xff & snapshot[10];
		state[85] = readInt(snapshot, 11, 2);
		state[72] = snapshot[13] & 1;
		state[73] = snapshot[13] >> 1 & 1;
		state[75] = snapshot[13] >> 2 & 1;
		state[35] = readInt(snapshot, 14, 4);
		int i = 18;
		int l = 0;
		int k = 0;
		for (int pellet = 0; pellet < pelletCount; pellet++)
		{
			// A new byte is loaded every eighth pellet, and the byte is shifted right in between,
			// matching the bit order encodeState writes.
			if ((pellet & 7) == 0)
			{
				l = snapshot[i++];
			}
			else
			{
				l >>>= 1;
			}
			int packed;
			do
			{
				packed = mazeData[k >> 1];
				if ((k & 1) == 0)
				{
					packed >>= 4;
				}
				packed &= 0xf;
				k++;
			}
			while (packed != 1 && packed != 2 && packed != 7);
			int tile = mazeTiles[k - 1] & 0xf;
			int updated;
			if ((l & 1) != 0)
			{
				if (packed == 2)
				{
					updated = tile | 2;
				}
				else
				{
					updated = tile | 1;
				}
			}
			else
			{
				updated = tile & ~3;
			}
			mazeTiles[k - 1] = mazeTiles[k - 1] & ~0xf | updated;
		}

		// The level row is recomputed (capped at 20) and a full redraw requested, because the maze
		// contents changed.
		state[34] = state[25];
		if (state[34] > 20)
		{
			state[34] = 20;
		}
		levelRow = levelParams[state[34]];
		state[0] = 2;
		MenuScreen.redraw = 1;
	}

	/**
	 * Saves the live player, then moves to the next player whose phase is not 26 (finished). It
	 * tries each player at most once. If all have finished, it ends back on the starting player in
	 * phase 26, which advanceState's case 26 treats as the end of the game.
	 */
	private void switchPlayer()
	{
		encodeState(recordings[playerIndex]);
		for (int i = playerCount - 1; i >= 0; i--)
		{
			playerIndex++;
			if (playerIndex >= playerCount)
			{
				playerIndex = 0;
			}
			decodeState(recordings[playerIndex]);
			if (state[1] != 26)
			{
				break;
			}
		}
		// Ghost ownership depends on playerIndex, so it is recomputed after each swap.
		updatePlayerSlots();
	}

	/**
	 * Reads j bytes as an unsigned big-endian number: {0x01, 0x2C} gives 300. With four bytes the
	 * result can be negative.
	 */
	private static int readInt(byte[] bytes, int i, int j)
	{
		int k = 0;
		for (; j > 0; j--)
		{
			k <<= 8;
			k |= bytes[i++] & 0xff;
		}

		return k;
	}

	/**
	 * Writes the low k bytes of i big-endian, dropping the higher bytes: writeInt(300, b, 6, 3)
	 * sets b[6..8] to 0x00, 0x01, 0x2C.
	 */
	private static void writeInt(int i, byte[] bytes, int j, int k)
	{
		j += k;
		for (; k > 0; k--)
		{
			bytes[--j] = (byte)i;
			i >>>= 8;
		}
	}

	/**
	 * If the clock is behind lastFrameTime, the frame wait in run() would last until it caught up,
	 * so the reference point is reset. The pause itself happens in the main loop through
	 * needsRestore.
	 */
	public final void showNotify()
	{
		if (System.currentTimeMillis() < lastFrameTime)
		{
			lastFrameTime = System.currentTimeMillis();
		}
		needsRestore = true;
		MenuScreen.redraw = 3;
		visible = true;
	}

	public final void hideNotify()
	{
		needsRestore = true;
		visible = false;
	}

	/**
	 * Overwrites record 1 with the 42-byte block and the UTF name; loadSaveData creates that
	 * record on first run. Any error is swallowed, leaving the data only in memory.
	 */
	private void saveHighScore()
	{
		DataOutputStream dos = null;
		try
		{
			RecordStore rs = RecordStore.openRecordStore("vs_pacman", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			dos.write(saveData, 0, 42);
			dos.writeUTF(playerName);
			byte[] bytes = baos.toByteArray();
			rs.setRecord(1, bytes, 0, bytes.length);
			rs.closeRecordStore();
		}
		catch (Exception ignore)
		{
		}
		finally
		{
			try
			{
				if (dos != null)
				{
					dos.close();
				}
			}
			catch (Exception ignore)
			{
			}
		}
	}

	/**
	 * The play area is 176 wide and 204 minus one text line high, leaving a row for soft keys. It
	 * needs state[92], which initGame sets.
	 */
	private void initServices()
	{
		state[60] = 204 - state[92];
		state[59] = 176;
		host = new PlatformBridge(this);
		scoreSubmitter = new ScoreSubmitter(this);
		if ("true".equals(appProperty("High-Scores")))
		{
			highScoresEnabled = true;
			return;
		}
		highScoresEnabled = false;
	}

	/**
	 * Text is loaded in three stages, each followed by a repaint, so the screen -2 progress bar
	 * grows while loading. The numeric settings below are parsed from application properties.
	 */
	private void initGame()
	{
		music = new MusicPlayer();

		TextRenderer.instance.load(1);
		repaint();
		serviceRepaints();
		TextRenderer.instance.load(2);
		repaint();
		serviceRepaints();
		TextRenderer.instance.load(3);
		repaint();
		serviceRepaints();
		state[92] = TextRenderer.instance.lineHeight((byte)1);

		tileShift = Integer.parseInt(appProperty("NAMCO-DDSS"));
		tileSize = 1 << tileShift;
		loopCount = Integer.parseInt(appProperty("NAMCO-PRECISION-LACK-LOOP-COUNT"));
		upscoreUrl = appProperty("NAMCO-UPSCORE-HTML");
		if (upscoreUrl != null)
		{
			char first = upscoreUrl.charAt(0);
			upscoreEnabled = first != 'n' && first != 'N';
		}
		authEnabled = appProperty("NAMCO-AUTHON").equals("Y");

		auth = new AuthClient(appProperty("NAMCO-AUTHON"),
				appProperty("NAMCO-URL"),
				appProperty("NAMCO-AUTH-HTML") + "&v=" + appProperty("MIDlet-Version"),
				appProperty("NAMCO-AUTH-CMAX"), appProperty("NAMCO-AUTH-TMAX"));

		// Stored in tens, the unit of state[11].
		defaultHiScore = Integer.parseInt(appProperty("NAMCO-HISCORE")) / 10;

		// One 98-byte snapshot per slot; five slots exist whatever playerCount is.
		for (int i = 4; i >= 0; i--)
		{
			recordings[i] = new byte[98];
		}

		// These keep references to rows 7 and 8 rather than copies, so the values run() reads from
		// data.dat later appear through them.
		dxTable = speedTable[7];
		dyTable = speedTable[8];
		lastFrameTime = System.currentTimeMillis();
		rng = new Random();
		subtitleText = "";
		titleText = "";
		cmdOk = new Command("OK", Command.OK, 2);
	}

	/**
	 * Resets the four scores, upload flags, language and name; the sound byte [0] is left as it
	 * is. With uploads on, maze 0's slot starts at the default high score.
	 */
	private void resetSaveData()
	{
		saveData[27] = -1;
		char[] newPlayer = new char[7];
		for (int j = 6; j >= 0; j--)
		{
			newPlayer[j] = ' ';
		}

		for (int i = 0; i < 4; i++)
		{
			writeInt(0, saveData, 1 + (i << 2), 4);
		}

		if (upscoreEnabled)
		{
			writeInt(defaultHiScore, saveData, 1, 4);
		}

		saveData[25] = 0;
		saveData[26] = 0;

		saveName(newPlayer, 0, saveData, 28);
	}

	/**
	 * With no record this is the first run: sound on, defaults created and added as record 1.
	 * Otherwise record 1 is read back. state[40] mirrors the sound byte either way.
	 */
	private void loadSaveData()
	{
		byte[] saveBytes;
		int recordCount = 0;

		try
		{
			RecordStore rs = RecordStore.openRecordStore("vs_pacman", true);
			recordCount = rs.getNumRecords();
			rs.closeRecordStore();
		}
		catch (Exception ignore)
		{
		}

		// A failed open also leaves the count at 0, which takes the first-run path.
		if (recordCount == 0)
		{
			DataOutputStream dos = null;
			state[40] = saveData[0] = 2;
			resetSaveData();

			try
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);
				dos.write(saveData, 0, 42);
				dos.writeUTF(playerName);

				saveBytes = baos.toByteArray();

				RecordStore rs = RecordStore.openRecordStore("vs_pacman", true);
				rs.addRecord(saveBytes, 0, saveBytes.length);
				rs.closeRecordStore();
			}
			catch (Exception ignore)
			{
			}
			finally
			{
				try
				{
					if (dos != null)
					{
						dos.close();
					}
				}
				catch (Exception ignore)
				{
				}
			}
		}
		else
		{
			DataInputStream dis = null;

			try
			{
				RecordStore rs = RecordStore.openRecordStore("vs_pacman", true);
				saveBytes = rs.getRecord(1);
				rs.closeRecordStore();

				if (saveBytes != null)
				{
					ByteArrayInputStream bais = new ByteArrayInputStream(saveBytes);
					dis = new DataInputStream(bais);
					dis.read(saveData, 0, 42);
					playerName = dis.readUTF();
				}
			}
			catch (Exception ignore)
			{
			}
			finally
			{
				try
				{
					if (dis != null)
					{
						dis.close();
					}
				}
				catch (Exception ignore)
				{
				}
			}
			state[40] = saveData[0];
		}
	}

	/**
	 * Startup in this order: core data, services, save data, splash, loading animation with
	 * resource loading, sound question, language, authorisation, title. After that comes the frame
	 * loop until running is cleared, and finally the MIDlet is destroyed.
	 */
	public final void run()
	{
		// Each repaint/serviceRepaints pair while on screen -2 grows the progress bar by 10, since
		// paint does that for every call.
		repaint();
		serviceRepaints();
		initGame();
		repaint();
		serviceRepaints();
		initServices();
		repaint();
		serviceRepaints();
		loadSaveData();
		repaint();
		serviceRepaints();
		loadSplash();
		repaint();
		serviceRepaints();
		state[42] = 90;
		repaint();
		serviceRepaints();

		try
		{
			Thread.sleep(100L);
		}
		catch (Exception ignore)
		{
		}

		int previousScreen = state[3];
		// Screen 2 draws the splash; the previous screen number is restored afterwards.
		state[3] = 2;

		pollKeys();

		state[9] = state[7] = state[8] = 0;

		int splashStart = (int)System.currentTimeMillis();
		// Runs until the timeline ends; a fire press jumps to the end of the current slice.
		while (running && selectSlice((int)System.currentTimeMillis() - splashStart))
		{
			repaint();
			serviceRepaints();
			Thread.yield();
			state[8] = state[7];
			state[7] = pollKeys() | keyState;
			// Edge detection used across this class: state[9] = (now ^ before) & now keeps only
			// newly pressed bits. With 0x100 before and 0x104 now it gives 0x004.
			state[9] = (state[7] ^ state[8]) & state[7];

			if ((state[9] & 0x100) == 0 && !actionPressed)
			{
				continue;
			}
			actionPressed = false;
			advanceSlice();
		}

		state[3] = previousScreen;
		state[9] = state[7] = state[8] = 0;
		keyState = 0;
		state[42] = 0;
		// Screen 50 shows the loading animation, and state[42] now counts loading progress.
		state[3] = 50;

		try
		{
			String[] spriteFiles = new String[]
				{
					"/s1.png",
						"/s3.png",
						"/s2.png"
				};
			for (int i = 0; i < spriteFiles.length; i++)
			{
				// Advancing frameIndex with each image lets the animation show as soon as the
				// first frames exist.
				frameImages[i] = loadImage(spriteFiles[i]);
				state[42] += 10;
				frameIndex = i;
				repaint();
				serviceRepaints();
			}
			// Four animation slots from three images, played 0, 1, 2, 1.
			frameImages[3] = frameImages[1];
		}
		catch (Exception ignore)
		{
		}
		// Start of the minimum two-second loading display enforced further down.
		long loadStart = System.currentTimeMillis();
		state[9] = state[7] = state[8] = 0;

		repaint();
		serviceRepaints();

		if (running)
		{
			try
			{
				if (running)
				{
					try
					{
						suspendMessage = LocalizedStrings.wrap(suspendMessage, 204);
						MenuScreen.buttonsImage = loadImage("/menu_buttons.png");
						MenuScreen.headerImage = loadImage("/menu_header.png");
						repaint();
						serviceRepaints();
						MenuScreen.leftBorderImage = loadImage("/menu_left_border.png");
						MenuScreen.rightBorderImage = loadImage("/menu_right_border.png");
						repaint();
						serviceRepaints();
						MenuScreen.softkeysImage = loadImage("/menu_softkeys.png");
						MenuScreen.topImage = loadImage("/menu_top.png");
						repaint();
						serviceRepaints();
						MenuScreen.arrowsImage = loadImage("/scroll_arrows.png");
						MenuScreen.titleImage = loadImage("/tilte_screen.png");
						repaint();
						serviceRepaints();
						MenuScreen.logoImage = loadImage("/NAMCO_logo.png");
					}
					catch (Exception ignore)
					{
					}
					state[42] += 10;
					repaint();
					serviceRepaints();
				}

				if (running)
				{
					ghostSheet = loadImage("/mp.png");
					state[42] += 10;
					repaint();
					serviceRepaints();
				}

				if (running)
				{
					pacSheet = loadImage("/cb.png");
					state[42] += 5;
					repaint();
					serviceRepaints();
				}

				if (running)
				{
					try
					{
						// g.dat holds 12 offset bytes followed by 396 big-endian shorts.
						byte[] rectBytes = new byte[spriteRects.length << 1];

						InputStream is = getClass().getResourceAsStream("/g.dat");
						is.read(spriteOffsets);
						is.read(rectBytes);

						try
						{
							if (is != null)
							{
								is.close();
							}
						}
						catch (IOException ignore)
						{
						}

						for (int i = 0; i < spriteRects.length; i++)
						{
							spriteRects[i] = (short)readInt(rectBytes, i << 1, 2);
						}

						spriteSheet = loadImage("/g.png");
						// Marks sprites as loaded; loadLevel compares against this value.
						loadStage = 5;
					}
					catch (Exception ignore)
					{
					}
				}

				state[42] += 10;
				repaint();
				serviceRepaints();

				if (running)
				{
					// data.dat is 268 bytes: speeds 11 * 4 = 44, turn table 7 * 8 = 56, level
					// table 8 * 21 = 168.
					byte[] raw = new byte[268];
					InputStream is = getClass().getResourceAsStream("/data.dat");
					is.read(raw);
					is.close();

					int rawPtr = 0;
					for (int i = 0; i < 11; i++)
					{
						for (int j = 0; j < 4; j++)
						{
							speedTable[i][j] = raw[rawPtr++];
						}
					}
					for (int i = 0; i < 7; i++)
					{
						for (int j = 0; j < 8; j++)
						{
							turnTable[i][j] = raw[rawPtr++];
						}
					}
					// The level table is stored by column: all 21 levels of column 0, then column
					// 1, and so on.
					for (int i = 0; i < 8; i++)
					{
						for (int j = 0; j < 21; j++)
						{
							levelTable[j][i] = raw[rawPtr++];
						}
					}
					// arraycopy copies row references, so rows 1 to 20 of versusLevelTable are the
					// same arrays as in levelTable. Row 0 gets its own copy before its speed row
					// is changed.
					System.arraycopy(levelTable, 1, versusLevelTable, 1, 20);
					versusLevelTable[0] = new byte[8];
					System.arraycopy(levelTable[0], 0, versusLevelTable[0], 0, 8);
					versusLevelTable[0][6] = 1;
					state[42] += 10;
					repaint();
					serviceRepaints();

					// Eight MIDI tracks loaded by index. music.play elsewhere uses this order: 0
					// at game start, 1 and 2 for the siren, 3 for an eaten ghost, 4 for the death,
					// 5 for fruit, 6 for an extra life, 7 for cutscenes.
					int[] soundPriority =
						{
							1, 0, 0, 2, 4, 2, 3, 1
						};
					int[] soundLoop =
						{
							1, 1, 1, 1, 1, 1, 1, 1
						};
					int[] soundVolume =
						{
							0, 0, 0, 0, 0, 0, 0, 0
						};
					String[] soundFiles = new String[8];
					repaint();
					serviceRepaints();
					for (int i = 0; i < 8; i++)
					{
						soundFiles[i] = "snd/p" + i + ".mid";
					}
					repaint();
					serviceRepaints();

					music.load(soundFiles, soundVolume, soundPriority, soundLoop);
					repaint();
					serviceRepaints();

					// loadNext returns how many tracks remain; each step also advances the
					// progress bar by 3.
					int remaining = 1;
					while (running && remaining > 0)
					{
						try
						{
							remaining = music.loadNext();
						}
						catch (Exception ignore)
						{
						}

						if (state[42] < 100)
						{
							state[42] += 3;
						}

						repaint();
						serviceRepaints();
					}

					repaint();
					serviceRepaints();
				}
			}
			catch (Exception ignore)
			{
			}

			if (running)
			{
				state[42] = 100;
				// Keeps the loading screen up for at least 2000 ms after loadStart, unless fire is
				// pressed.
				while (System.currentTimeMillis() - loadStart < 2000L)
				{
					repaint();
					serviceRepaints();
					if (actionPressed)
					{
						actionPressed = false;
						break;
					}
				}

				NameEntry.init(24);
				NameEntry.flags[6] = true;

				loadLanguages();

				String localize;
				String s;
				// The device locale is used only when the runtime-localize property starts with
				// 'Y'. Its two-letter prefix must appear in the available-languages list;
				// otherwise the default-language property applies.
				if ((localize = appProperty("NAMCO-RUNTIME-LOCALIZE")) != null && localize.charAt(0) == 'Y')
				{
					s = System.getProperty("microedition.locale");
				}
				else
				{
					s = null;
				}
				if (s != null)
				{
					s = s.substring(0, 2);
				}

				if (s == null || appProperty("NAMCO-AVAILABLE-LANGUAGES").indexOf(s) == -1)
				{
					s = appProperty("NAMCO-DEFAULT-LANGUAGE");
				}
				// A language chosen above wins, then a valid saved index, and only then the
				// interactive chooser on screen 0.
				if (s != null)
				{
					localizer = new LocalizedStrings(s, host.getContext(), highScoresEnabled);
				}
				else if (saveData[27] < languageCodes.length && saveData[27] != -1)
				{
					localizer = new LocalizedStrings(languageCodes[saveData[27]], host.getContext(), highScoresEnabled);
				}
				else
				{
					state[3] = 0;
					chooseLanguage();
				}
				createCommands();
				// The high-score entry in menu 1 reads text 128 after a successful upload
				// (saveData[26] == 1) and text 60 otherwise. Its slot is found under whichever of
				// the two labels it currently has.
				if (highScoresEnabled)
				{
					MenuScreen.disabled[1] = new boolean[8];
					int prevMenu = MenuScreen.menu;
					MenuScreen.menu = 1;
					int k;
					if ((k = MenuScreen.indexOf(128)) == -1)
					{
						k = MenuScreen.indexOf(60);
					}
					if (saveData[26] == 1)
					{
						MenuScreen.items[1][k] = LocalizedStrings.text[128];
					}
					else
					{
						MenuScreen.items[1][k] = LocalizedStrings.text[60];
					}
					MenuScreen.menu = prevMenu;
					MenuScreen.rebuild();
				}
				if (running)
				{
					if (authEnabled)
					{
						titleText = LocalizedStrings.text[62];
						subtitleText = LocalizedStrings.text[63];
						state[3] = 19;
						repaint();
					}
					// Busy-polls the check; status -3 means it is still running.
					while (auth.status == -3)
					{
						auth.poll();
					}
					// A status of 0 or below ends startup here. The message shows on screen -1 and
					// the thread spins until the exit command clears running.
					if (auth.status <= 0)
					{
						switch (auth.status)
						{
							case -2:
								titleText = LocalizedStrings.text[68];
								subtitleText = LocalizedStrings.text[69];
								break;
							case -1:
								titleText = LocalizedStrings.text[70];
								subtitleText = LocalizedStrings.text[71];
								break;
							case 0:
								titleText = LocalizedStrings.text[64];
								subtitleText = LocalizedStrings.text[67];
								break;
							default:
								break;
						}
						state[3] = -1;
						repaint();
						serviceRepaints();
						while (running)
						{
							Thread.yield();
						}
					}
					else if (auth.status == 2)
					{
						// Status 2 shows the localised notice for four seconds before continuing.
						titleText = localizer.noticeTitle;
						subtitleText = localizer.noticeText;
						repaint();
						serviceRepaints();
						try
						{
							Thread.sleep(4000L);
						}
						catch (InterruptedException e)
						{
						}
					}
					int x = state[59];
					int y = state[60];
					// Menus use the play-area size, and the two help paragraphs are wrapped 22
					// pixels narrower than it.
					MenuScreen.init(gameFont, x - 2, y);

					LocalizedStrings.paragraphs[3] = LocalizedStrings.wrap(LocalizedStrings.paragraphs[3], x - 22);
					LocalizedStrings.paragraphs[4] = LocalizedStrings.wrap(LocalizedStrings.paragraphs[4], x - 22);
					titleText = LocalizedStrings.text[76];
					subtitleText = appProperty("NAMCO-AUTHON");
					if (subtitleText != null && subtitleText.charAt(0) == 'Y')
					{
						subtitleText = LocalizedStrings.text[53];
					}
					else
					{
						subtitleText = "";
					}
				}
				// Menu 14 asks whether to play sound; item 0 means yes.
				MenuScreen.menu = 14;
				MenuScreen.item = 0;

				state[3] = 51;
				MenuScreen.redraw = 3;
				Thread.yield();
				lastKey = 9999;
				pollKeys();
				// sound on/off question before the title screen
				while (running)
				{
					repaint();
					serviceRepaints();
					Thread.yield();
					state[8] = state[7];
					state[7] = pollKeys() | keyState;
					state[9] = (state[7] ^ state[8]) & state[7];

					int keys = state[9];
					// The select soft key counts as fire (256).
					if (pendingCommand == cmdSelect)
					{
						keys = 256;
					}
					if (!MenuScreen.handleKeys(keys))
					{
						continue;
					}
					pendingCommand = null;
					if (MenuScreen.item == 0)
					{
						state[40] = 2;
						MenuScreen.items[15][0] = LocalizedStrings.text[104];
						music.enable();
						saveData[0] = (byte)state[40];
					}
					else
					{
						state[40] = 1;
						MenuScreen.items[15][0] = LocalizedStrings.text[105];
						music.disable();
						saveData[0] = (byte)state[40];
					}
					break;
				}
				lastKey = 9999;
				state[9] = state[7] = state[8] = 0;
				// Locks input so the key that answered the question is not read again by the
				// title.
				inputLocked = true;
				state[6] = 0;
				showTitle();

				if (frameImages != null)
				{
					for (int i = 0; i < frameImages.length; i++)
					{
						frameImages[i] = null;
					}
				}
				frameImages = null;
				System.gc();
			}
		}
		while (running)
		{
			// While the host reports suspension, keys are drained and menus marked for a full
			// redraw, and nothing else runs.
			if (host.suspended)
			{
				try
				{
					Thread.sleep(10L);
				}
				catch (Exception e)
				{
				}
				pollKeys();
				MenuScreen.offset = 0;
				MenuScreen.redraw = 2;
				continue;
			}
			// Parsed as (not suspended and hidden) or needsRestore.
			if (!host.suspended && !visible || needsRestore)
			{
				pauseGame();
			}

			if (visible)
			{
				if (resumeRequested)
				{
					state[0] = 2;
					MenuScreen.redraw = 1;
					resumeRequested = false;
				}
				updateInput();
				trackScreenChange();
				repaint();
				serviceRepaints();

				// In local play, sleeps in 10 ms steps until state[86] ms have passed since the
				// last frame; 50 gives about 20 frames a second.
				do
				{
					try
					{
						Thread.sleep(10L);
					}
					catch (InterruptedException ignore)
					{
					}
				}
				while (netMode == 0 && System.currentTimeMillis() - lastFrameTime < state[86]);
				// Timers and the frame clock only advance while nothing is pending.
				if (pendingWait == Integer.MAX_VALUE)
				{
					state[98] = 0;
					state[49] = 0;

					// Gaps of 3000 ms or more, such as after a pause, are not subtracted, so
					// timers do not all expire at once.
					if (frameDelta < 3000)
					{
						switch (state[3])
						{
							case 10:
								// During a ghost-eaten pause (state[13] set) these timers hold;
								// only the countdown state[85] keeps running.
								if (state[13] == 0)
								{
									for (int i = 0; i < 4; i++)
									{
										int[] actor = actors[i];
										if (actor[12] > 0)
										{
											actor[12] -= frameDelta;
										}
										if (actor[12] < 0)
										{
											actor[12] = 0;
										}
									}

									if (state[24] > 0)
									{
										state[24] -= frameDelta;
									}
									if (state[24] < 0)
									{
										state[24] = 0;
									}
									// Time since the last release counts only while some ghost is
									// still waiting (fewer than 3 released).
									if (state[12] < 3)
									{
										state[29] += frameDelta;
									}

									// Scatter/chase time runs until the last of the eight phases.
									if (state[31] < 7)
									{
										state[32] += frameDelta;
									}

									if (state[1] == 24 && state[97] > 0)
									{
										state[97] -= frameDelta;
									}

									for (int i = 3; i >= 0; i--)
									{
										actors[i][15] -= frameDelta;
										if (actors[i][15] < 0)
										{
											actors[i][15] = 0;
										}
									}
								}
								if (state[85] > 0)
								{
									state[85] -= frameDelta;
								}
								if (state[85] < 0)
								{
									state[85] = 0;
								}
								break;

							case 12:
							case 13:
							case 25:
							case 26:
							case 29:
							case 33:
							case 34:
							case 35:
							case 36:
								if (state[85] > 0)
								{
									state[85] -= frameDelta;
								}
								if (state[85] < 0)
								{
									state[85] = 0;
								}
								break;

							default:
								break;
						}
					}

					// frameDelta is the time actually spent on this frame, including the wait
					// above.
					if (netMode == 0 || demoPath == null)
					{
						frameDelta = (int)(System.currentTimeMillis() - lastFrameTime);
					}
					lastFrameTime = System.currentTimeMillis();
					state[6]++;
				}
			}
		}
		midlet.notifyDestroyed();
	}

	/**
	 * Starts a game on maze modeArg. It resets phase, level, score and pellet counts, loads and
	 * decodes the maze, places everyone, sets 3 lives and stores a snapshot for every player, so
	 * switchPlayer finds each one at the start.
	 */
	private void startLevel(int modeArg)
	{
		state[1] = 0;
		state[35] = 0;
		state[75] = 0;
		state[6] = 0;
		state[4] = 0;
		state[25] = 0;
		state[34] = 0;
		state[52] = 0;
		state[11] = 0;
		state[37] = 0;
		state[23] = 0;
		playerIndex = 0;
		levelRow = levelParams[0];

		loadLevel(modeArg);
		updatePlayerSlots();
		resetPlayer();
		resetActors(0);
		decodeMazeTiles();
		state[28] = 3;
		state[21] = 0;
		state[3] = 10;
		state[0] = 2;
		for (int i = playerCount - 1; i >= 0; i--)
		{
			encodeState(recordings[i]);
		}

		// Vertical centring: the maze plus the bottom icon bar (icon height + 2), with a top gap
		// of 8, or 40 when names are shown. A 190-pixel area and a 145-pixel maze in single player
		// give (190 - 163) >> 1 = 13, plus 8 = 21.
		int height = mazeHeight + ghostRects[71] + 2;
		int gap = playerCount == 1 ? 8 : 40;
		state[71] = state[60] - (height + gap) >> 1;
		state[71] += 8;
	}

	/**
	 * Phase machine in state[1]. Phase 23 is a wait: once the countdown state[85] reaches 0, the
	 * phase becomes state[15]. Nothing advances during a ghost-eaten pause.
	 */
	private void advanceState()
	{
		if (state[13] != 0)
		{
			return;
		}
		switch (state[1])
		{
			// Phase 0, game start: shows both labels, plays track 0 and waits 2300 ms before phase
			// 1.
			case 0:
				state[73] = 1;
				state[72] = 1;
				music.play(0, true);
				state[38] = 0;
				state[15] = 1;
				state[85] = 2300;
				state[1] = 23;
				return;

			// Phase 1, start of a life or level. state[38] is 0 for a new game (one life goes into
			// play), 1 after a cleared level (maze refilled, level raised), or 2 after a lost life
			// (pellets kept, ghost releases counted from 0 again).
			case 1:
				state[73] = 0;
				resetActors(1);
				resetPlayer();
				state[27] = 1;
				state[72] = 1;
				if (state[38] == 2)
				{
					state[12] = 0;
					state[0] = 2;
				}
				else
				{
					state[4] = 0;
					state[14] = 0;
					state[23] = 0;
					state[0] = 16;
					markGhostsReleased();
					if (state[38] == 0)
					{
						state[28]--;
						state[0] = 16;
					}
					else
					{
						decodeMazeTiles();
						state[0] = 2;
						state[25]++;
						state[34] = state[25];
						if (state[34] > 20)
						{
							state[34] = 20;
						}
						levelRow = levelParams[state[34]];
						music.restart();
					}
				}
				pendingKeys = 0;
				// Default requests: left for ghosts 0, 1 and 3, right for ghost 2, and left for
				// the player, in both slot sets.
				for (int i = 3; i >= 0; i--)
				{
					int dir = i == 2 ? 0 : 2;
					ghostDirs[5 + i] = dir;
					ghostDirs[i] = dir;
				}
				ghostDirs[9] = 2;
				ghostDirs[4] = 2;
				state[5] = 0;
				state[13] = 0;
				state[85] = 2500;
				state[15] = 2;
				state[1] = 23;
				state[3] = 10;
				return;

			// Phase 2: the player may move (state[27] == 2) and the ghosts get their movement
			// states. Phase 24 then runs until a catch or a cleared maze ends it. With 16 or fewer
			// pellets left in multi-player, the auto-eat timer starts.
			case 2:
				state[72] = 0;
				state[27] = 2;
				actors[0][8] = 1;
				actors[0][14] = 0;
				actors[1][8] = 7;
				actors[2][8] = 5;
				actors[3][8] = 5;
				if (playerCount > 1 && state[4] > pelletCount - 16)
				{
					state[97] = 1800;
				}
				state[1] = 24;
				state[31] = 0;
				state[32] = 0;
				state[62] = 0;
				state[29] = 0;
				return;

			// Phase 3, maze cleared: everyone stops for 2000 ms, then phase 4.
			case 3:
				state[27] = 1;
				actors[0][8] = 0;
				actors[1][8] = 0;
				actors[2][8] = 0;
				actors[3][8] = 0;
				state[85] = 2000;
				state[15] = 4;
				state[1] = 23;
				return;

			// Phase 4 leads to the shared tail at the end, which flashes the maze. Phases 4 to 11
			// each set state[0] to 4 or 5 by parity for 500 ms, eight steps in all, and then phase
			// 12 follows.
			case 4:
				state[21] = 0;
				resetActors(0);
				break;

			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
				break;

			case 12:
				state[76] = 0;
				// Level counts 1, 4, 8, 12 and 16 (counted from 0) are followed by cutscenes. The
				// fall-through gives cutscene 1 after count 1, 2 after count 4 and 3 after counts 8, 12
				// and 16; all other levels go straight to the next one.
				switch (state[25])
				{
					case 1:
						break;

					case 8:
					case 12:
					case 16:
						state[76]++;
					case 4:
						state[76]++;
						break;

					default:
						state[38] = 1;
						state[1] = 1;
						state[0] = 2;
						return;
				}
				state[76]++;
				state[38] = 1;
				state[1] = 27;
				return;

			// Phase 13, player caught: 1000 ms pause before the death animation.
			case 13:
				state[85] = 1000;
				state[15] = 14;
				state[1] = 23;
				return;

			// Phase 14 starts the death animation at frame 9 with track 4.
			case 14:
				state[21] = 9;
				actors[0][7] = 0;
				actors[1][7] = 0;
				actors[2][7] = 0;
				actors[3][7] = 0;
				state[24] = 0;
				state[85] = 100;
				state[15] = 15;
				state[1] = 23;
				state[0] = 2;
				music.play(4, true);
				return;

			// Each 100 ms step shows the next frame. At frame 19 it waits 200 ms and goes to phase
			// 19.
			case 15:
			case 16:
			case 17:
			case 18:
				state[21]++;
				state[85] = 100;
				if (state[21] >= 19)
				{
					state[85] += 100;
					state[15] = 19;
				}
				else
				{
					state[15] = state[1];
				}
				state[1] = 23;
				return;

			// Phase 19, a life is lost. Below zero lives the game is over (phase 20); otherwise
			// play restarts at phase 1 for the next player in turn.
			case 19:
				state[27] = 0;
				state[28]--;
				if (state[28] < 0)
				{
					state[27] = 0;
					resetActors(0);
					state[1] = 20;
					state[28] = 0;
					return;
				}

				state[38] = 2;
				state[1] = 1;
				switchPlayer();
				if (playerCount > 1)
				{
					showIntermission();
				}
				return;

			// Phase 20, game over. A single-player score above state[47] is stored in this maze's
			// slot. On maze 0 with uploads on, a score reaching the default is also flagged for
			// upload and its level stored.
			case 20:
				state[27] = 0;
				state[0] = 9;
				state[75] = 1;
				int score = state[11];
				if (state[47] < score && playerCount <= 1)
				{
					state[47] = score;
					if (upscoreEnabled && score >= defaultHiScore && colorIndex == 0)
					{
						saveData[25] = 1;
						saveData[26] = 0;

						if (highScoresEnabled)
						{
							int prev = MenuScreen.menu;
							MenuScreen.menu = 1;
							int item;
							if ((item = MenuScreen.indexOf(128)) == -1)
							{
								item = MenuScreen.indexOf(60);
							}
							MenuScreen.items[1][item] = LocalizedStrings.text[60];
							MenuScreen.menu = prev;
						}

						MenuScreen.rebuild();
						writeInt(state[25], saveData, 17, 2);
					}
					writeInt(score, saveData, 1 + (colorIndex << 2), 4);

					saveHighScore();
				}
				state[85] = 2000;
				state[15] = 26;
				state[1] = 23;
				return;

			// Phase 22 counts frames in state[2] instead of time.
			case 22:
				state[2]--;
				if (state[2] == 0)
				{
					state[1] = state[15];
				}
				return;

			case 23:
				if (state[85] == 0)
				{
					state[1] = state[15];
				}
				return;

			// Phase 26: this player is finished. After switchPlayer the phase stays 26 only if
			// nobody is left to play.
			case 26:
				switchPlayer();
				if (state[1] == 26)
				{
					if (playerCount <= 1)
					{
						showTitle();
						return;
					}
					// rank players by score, three bits per place
					state[10] = 0;
					int[] scores = new int[playerCount];
					int lowest = 0;
					for (int i = playerCount - 1; i >= 0; i--)
					{
						scores[i] = readInt(recordings[i], 6, 3);
					}

					// Repeated selection of the lowest remaining score. The first pick ends in the
					// highest bits, so the winner sits in bits 0 to 2. Scores 50, 120, 80 are
					// picked as 0, 2, 1, giving state[10] = (0 << 6) | (2 << 3) | 1 = 17. Among
					// equal scores the higher index is picked first.
					for (int i = playerCount - 1; i >= 0; i--)
					{
						state[10] <<= 3;
						int k = Integer.MAX_VALUE;
						for (int j = playerCount - 1; j >= 0; j--)
						{
							if (scores[j] < k)
							{
								lowest = j;
								k = scores[j];
							}
						}

						state[10] |= lowest;
						scores[lowest] = Integer.MAX_VALUE;
					}

					state[3] = 37;
					music.play(15, true);
					pendingKeys = 0;
					waitingPlayer = true;
					return;
				}
				if (playerCount > 1)
				{
					showIntermission();
					return;
				}
				return;

			// Phase 27, cutscene: the frame period is swapped for the cutscene property and the
			// old one kept in state[46]; phase 29 restores it when the countdown ends.
			case 27:
				state[46] = state[86];
				state[86] = Integer.parseInt(appProperty("NAMCO-CBWT"));
				music.play(7, true);
				state[85] = cutsceneTimes[state[76] - 1];
				state[1] = 29;
				state[77] = 0;
				state[3] = 13;
				state[0] = 2;
				return;

			case 29:
				if (state[85] == 0)
				{
					state[1] = 1;
					state[86] = state[46];
				}
				return;

			default:
				return;
		}
		// Shared tail for phases 4 to 11: even phases draw the white maze, odd ones the coloured
		// one, and each step waits 500 ms before the next phase.
		state[0] = 4 + (state[1] & 1);
		state[85] = 500;
		state[15] = state[1] + 1;
		state[1] = 23;
	}

	/**
	 * Screen 35 for 4000 ms between turns.
	 */
	private static void showIntermission()
	{
		state[85] = 4000;
		state[3] = 35;
	}

	/**
	 * Back to the title: one player, nothing pending, music off. Moves per frame (state[87]) and
	 * the frame period (state[86]) are reread from properties, and state[47] shows maze 0's high
	 * score.
	 */
	private void showTitle()
	{
		playerCount = 1;
		savedKeys = -1;
		waitingPlayer = false;
		pendingWait = Integer.MAX_VALUE;
		state[87] = Integer.parseInt(appProperty("NAMCO-LOOP"));
		state[86] = Integer.parseInt(appProperty("NAMCO-WAIT"));
		ScreenManager.scrollSpeed = 2048;
		state[1] = 0;
		state[3] = 3;
		music.stop();
		state[27] = 0;
		state[0] = 1;
		MenuScreen.redraw = 1;
		state[35] = 0;
		pendingCommand = null;
		MenuScreen.fromTitle = true;
		MenuScreen.cancelable = true;
		state[47] = readInt(saveData, 1, 4);
	}

	private void endGameNow()
	{
		showGameOver();
	}

	/**
	 * Screen 31 shows page 10, with waits cleared and music stopped.
	 */
	private void showGameOver()
	{
		pendingWait = Integer.MAX_VALUE;
		waitingPlayer = false;
		music.stop();
		ScreenManager.page = 10;
		state[3] = 31;
	}

	/**
	 * Expands nibbles into mazeTiles. Code 5 becomes flag 0x10 and 6 becomes 0x20, both empty
	 * tiles; 7 becomes 0x21, a pellet on a no-up tile. Codes 0 to 4 are kept. It covers (mazeCols
	 * + 2) * mazeRows tiles, and running it refills the maze.
	 */
	private void decodeMazeTiles()
	{
		int i = (mazeCols + 2) * mazeRows;
		for (int j = 0; j < i; j++)
		{
			int v = mazeData[j >> 1];
			if ((j & 1) == 0)
			{
				v >>= 4;
			}
			v &= 0xf;
			if (v == 5)
			{
				v = 16;
			}

			if (v == 6)
			{
				v = 32;
			}

			if (v == 7)
			{
				v = 33;
			}

			mazeTiles[j] = v;
		}
	}

	/**
	 * On a new life or level, frees level + 1 ghosts from number 1 upward, at most 3: level 0
	 * frees ghost 1, level 2 and above all three. Ghost 0 is not part of this count.
	 */
	private void markGhostsReleased()
	{
		state[12] = state[25] + 1;
		if (state[12] > 3)
		{
			state[12] = 3;
		}

		for (int i = 1; i <= state[12]; i++)
		{
			actors[i][11] = 1;
		}
	}

	/**
	 * Start tiles come from levelInfo rows 9 and 10: x = tile * 8 + 8 (half a tile right of
	 * centre), y = tile * 8 + 4 (the centre). The frame is ghost * 8 + direction * 2, or 32 +
	 * direction * 2 for the local player's ghost in multi-player.
	 */
	private void resetActors(int modeArg)
	{
		for (int i = 0; i < 4; i++)
		{
			actors[i][0] = levelInfo[9][i] * 8 + 4 + 4;
			actors[i][1] = levelInfo[10][i] * 8 + 4;
			actors[i][2] = actors[i][0];
			actors[i][3] = actors[i][2];
			actors[i][4] = actors[i][1];
			actors[i][5] = speedTable[9][i];
			actors[i][6] = (playerCount == 1 || i != playerIndex ? i * 8 : 32) +
					(actors[i][5] << 1);
			actors[i][7] = modeArg;
			actors[i][8] = 0;

			actors[i][11] = 0;
			actors[i][10] = 0;
			actors[i][9] = 0;
			actors[i][12] = 0;
			actors[i][13] = 0;
			actors[i][14] = 1;
			actors[i][15] = 0;
		}

		state[90] = 35;
		state[89] = 35;
	}

	/**
	 * Advances each ghost. A speed accumulator moves it one step each time it passes 32, and a
	 * house state machine in actor[8] handles leaving and entering the ghost house.
	 */
	private void moveActors()
	{
		for (int i = 0; i < 4; i++)
		{
			boolean blocked = false;
			boolean computer = computerControlled[i];
			int[] actor = actors[i];

			// While an eaten-ghost pause runs (state[13] set), only eyes (actor[7] == 3) keep moving.
			if (state[13] != 0 && actor[7] != 3)
			{
				continue;
			}
			// State 11 is set by checkCollisions when the ghost is eaten; its next step turns it
			// into eyes heading home (state 4).
			if (actor[8] == 11)
			{
				actor[8] = 4;
				actor[7] = 3;
				continue;
			}
			int j = tileAt(actor[0], actor[1]);
			if (actor[7] == 3)
			{
				// Eyes gain a whole step on every call.
				actor[13] += 32;
			}
			else
			{
				int k;
				// Selects the turnTable column: 6 on 0x10 tiles, 1 + state[14] for ghost 0 while
				// state[14] is set, 3 during the bonus timer, otherwise 3 + mode (4 normal, 5
				// frightened).
				if ((j & 0x10) != 0)
				{
					k = 6;
				}
				else if (i == 0 && state[14] != 0 && actor[7] != 2)
				{
					k = 1 + state[14];
				}
				else if (actor[15] > 0 && actor[7] != 2)
				{
					k = 3;
				}
				else
				{
					k = 3 + actor[7];
				}
				int speedRow = levelRow[6];
				// Player-controlled ghosts use one speed row faster than the level, capped at row 3.
				if (!computer && ++speedRow > 3)
				{
					speedRow = 3;
				}

				// The ghost moves one step each time the total passes 32. A step value of 24 moves
				// on three calls out of four: 24, 48 → 16, 40 → 8, 32 → 0.
				actor[13] += turnTable[speedRow][k];

				if (actor[15] > 0 && actor[7] == 2)
				{
					actor[13] += 2;
				}
			}

			if (actor[13] < 32)
			{
				continue;
			}
			actor[13] -= 32;

			// Fright starts after a power pellet and lasts levelRow[4] seconds. Ghosts in the maze
			// switch to random turns, and computer ghosts outside the house reverse. With a length
			// of 0 they only reverse.
			if (actor[9] == 1)
			{
				actor[9] = 0;
				actor[10] = 0;
				if (actor[7] != 3)
				{
					actor[12] = levelRow[4] * 1000;

					if (actor[8] >= 1 && actor[8] <= 3)
					{
						if (actor[12] != 0)
						{
							actor[8] = 3;
						}

						if (actor[14] == 0 && actor[7] != 3 && computer)
						{
							actor[5] ^= 2;
						}
					}

					if (actor[12] != 0)
					{
						actor[7] = 2;
					}
				}
			}
			else if (actor[10] == 1)
			{
				// Reverse request made by setActorMode when the scatter/chase phase changes; only
				// computer ghosts in the maze obey it.
				actor[10] = 0;
				if ((actor[8] == 1 || actor[8] == 2) && actor[14] == 0 && actor[7] != 3 && computer)
				{
					actor[5] ^= 2;
				}
			}

			if (actor[8] != 0)
			{
				// House logic while actor[14] is 1, relative to the door tile levelInfo[2]. State
				// 5 bobs until released and level with the exit row; 6 moves to the door column; 7
				// rises and leaves at the row above the door. State 8 (eyes back inside) sends
				// ghosts 0 and 1 straight out and ghosts 2 and 3 to their side bays through states
				// 9 and 10.
				if (actor[14] == 1)
				{
					switch (actor[8])
					{
						case 5:
							if (actor[11] == 1 && (levelInfo[2][1] + 2 << 3) + 4 == actor[1])
							{
								actor[11] = 2;
								actor[8] = 6;
								if (i == 2)
								{
									actor[5] = 0;
								}

								if (i == 3)
								{
									actor[5] = 2;
								}

								break;
							}
							if (actor[1] < levelInfo[2][1] + 2 << 3)
							{
								actor[5] = 1;
								break;
							}
							if (actor[1] > levelInfo[2][1] + 3 << 3)
							{
								actor[5] = 3;
							}
							break;

						case 6:
							if ((levelInfo[2][0] << 3) + 4 + 2 == actor[0])
							{
								actor[8] = 7;
								actor[5] = 3;
							}
							break;

						case 7:
							if (actor[11] != 0)
							{
								if (actor[11] < 3)
								{
									actor[5] = 3;
								}

								actor[11] = 3;
								if (actor[1] <= (levelInfo[2][1] - 1 << 3) + 4)
								{
									actor[1] = (levelInfo[2][1] - 1 << 3) + 4;
									actor[11] = 0;
									actor[14] = 0;
									// Outside now: chase or scatter per setActorMode, and x moves
									// 2 back onto the tile grid.
									setActorMode(i, false);
									actor[0] -= 2;
									// A player's ghost leaves in its requested horizontal
									// direction; the others head left.
									if (!computer && (ghostDirs[i] & 1) == 0)
									{
										tryRequestedDirection(i);
										break;
									}
									actor[5] = 2;
								}
								break;
							}
							if (actor[1] < (levelInfo[2][1] + 1 << 3) + 4 + 2)
							{
								actor[5] = 1;
								break;
							}
							if (actor[1] > (levelInfo[2][1] + 3 << 3) + 4 - 2)
							{
								actor[5] = 3;
							}
							break;

						case 8:
							if (actor[1] == (levelInfo[2][1] + 2 << 3) + 4)
							{
								switch (i)
								{
									case 0:
									case 1:
										actor[8] = 7;
										actor[7] = 1;
										actor[11] = 1;
										break;

									case 2:
										actor[5] = 2;
										actor[8] = 9;
										break;

									case 3:
										actor[5] = 0;
										actor[8] = 10;
										break;

									default:
										break;
								}
							}
							break;

						case 9:
							if (actor[0] == (levelInfo[2][0] - 2 << 3) + 4 + 2)
							{
								actor[8] = 5;
								actor[7] = 1;
								actor[5] = 0;
								actor[11] = 1;
							}
							break;

						case 10:
							if (actor[0] == (levelInfo[2][0] + 2 << 3) + 4 + 2)
							{
								actor[8] = 5;
								actor[7] = 1;
								actor[5] = 2;
								actor[11] = 1;
							}
							break;

						default:
							break;
					}
				}
				else if (!computer && actor[8] > 0 && actor[8] < 4)
				{
					// A player-driven ghost in the maze follows its request and does not move
					// while blocked.
					blocked = tryRequestedDirection(i);
				}
				else if ((actor[0] & 7) == 4 && (actor[1] & 7) == 4)
				{
					// Computer ghosts choose only at tile centres, where both coordinates are 4
					// mod 8.
					switch (actor[8])
					{
						// State 1, scatter: head for the corner tile in levelInfo rows 7 and 8.
						case 1:
							actor[5] = chooseTurn(actor[0], actor[1], levelInfo[7][i] * 8,
									levelInfo[8][i] * 8, actor[5], j);
							break;

						// State 2, chase. Ghost 0 targets the player and ghost 1 a point three
						// tiles ahead along the player's direction. Ghost 2 targets ghost 0's
						// position mirrored through the player. Ghost 3 targets the player, or
						// turns at random when within 64 pixels (8 tiles) on both axes.
						case 2:
							switch (i)
							{
								case 0:
									actor[5] = chooseTurn(actor[0], actor[1], state[16], state[17], actor[5], j);
									break;

								case 1:
									actor[5] = chooseTurn(actor[0], actor[1], state[16] + dxTable[state[20]] * 3 * 8,
											state[17] + dyTable[state[20]] * 3 * 8, actor[5], j);
									break;

								case 2:
									actor[5] = chooseTurn(actor[0], actor[1], state[16] * 2 - actors[0][0],
											state[17] * 2 - actors[0][1], actor[5], j);
									break;

								case 3:
									if (actor[0] - state[16] > -64 && actor[0] - state[16] < 64 &&
											actor[1] - state[17] > -64 && actor[1] - state[17] < 64)
									{
										actor[5] = chooseDirection(i, j & 0x20);
										break;
									}
									actor[5] = chooseTurn(actor[0], actor[1], state[16], state[17], actor[5], j);
									break;

								default:
									break;
							}
							break;

						// State 3: frightened, so each turn is random.
						case 3:
							actor[5] = chooseDirection(i, 0);
							break;

						// State 4, eyes: head for the tile above the door. On arrival they enter
						// (state 8) shifted 2 into the house column, with actor[14] set.
						case 4:
							if (actor[0] == (levelInfo[2][0] << 3) + 4 && actor[1] == (levelInfo[2][1] - 1 << 3) + 4)
							{
								actor[8] = 8;
								actor[5] = 1;
								actor[14] = 1;
								actor[0] += 2;
								break;
							}
							actor[5] = chooseTurn(actor[0], actor[1], levelInfo[2][0] << 3,
									levelInfo[2][1] - levelInfo[0][0] << 3, actor[5], j);
							break;

						default:
							break;
					}
				}
			}

			// Sprite frame by mode. Normal ghosts use ghost * 8 + direction * 2 (32 for the local
			// player's ghost) and eyes 40 + direction * 2.
			switch (actor[7])
			{
				case 1:
					actor[6] = (playerCount == 1 || i != playerIndex ? i * 8 : 32) +
							(actor[5] << 1);
					break;

				case 2:
					// In the last 3000 ms of fright, and only during play, the frame alternates
					// between 50 and 48, switching every 512 ms with bit 0x200 of the clock. When
					// fright ends the ghost returns to mode 1, and a ghost in random state 3 goes
					// back to scatter/chase.
					if (actor[12] < 3000 && ((int)System.currentTimeMillis() & 0x200) == 0 && state[1] == 24)
					{
						actor[6] = 50;
					}
					else
					{
						actor[6] = 48;
					}
					if (actor[12] == 0)
					{
						actor[7] = 1;
						if (actor[8] == 3)
						{
							setActorMode(i, false);
						}
					}
					break;

				case 3:
					actor[6] = 40 + (actor[5] << 1);
					break;

				default:
					break;
			}
			// The second walk frame shows on odd frames. The test groups as (not blocked and phase
			// 24) or (phase 23 waiting for phase 14).
			if (!blocked && state[1] == 24 || state[1] == 23 && state[15] == 14)
			{
				actor[6] += state[6] & 1;
			}

			if (actor[8] != 0 && !blocked)
			{
				// One step of dx and dy shifted by tileShift. A player's ghost in the maze is also
				// snapped to the lane centre on the other axis: moving right with y & 7 == 6, y
				// drops by 2.
				actor[0] += dxTable[actor[5]] << tileShift;
				actor[1] += dyTable[actor[5]] << tileShift;
				if (!computer && actor[14] == 0)
				{
					if ((actor[5] & 1) == 0)
					{
						actor[1] -= (actor[1] & 7) - 4;
					}
					else
					{
						actor[0] -= (actor[0] & 7) - 4;
					}
				}
			}

			// The tunnel wrap keeps x in [8, (mazeCols + 2) * 8 + 8). actor[2] is x moved back one
			// maze width once it has passed the last column, so the sprite draws at the near edge.
			if (actor[0] - 8 >= mazeCols + 2 << 3)
			{
				actor[0] -= mazeCols + 2 << 3;
			}

			if (actor[0] - 8 < 0)
			{
				actor[0] += mazeCols + 2 << 3;
			}

			if (actor[0] - 8 > mazeCols << 3)
			{
				actor[2] = actor[0] - (mazeCols + 2 << 3);
			}
			else
			{
				actor[2] = actor[0];
			}

			// A player's ghost reaching the shown fruit takes it, and the fruit value goes to the
			// score in its owner's snapshot.
			if (!computer && state[88] == 2 && actor[0] == levelInfo[1][0] * 8 + 4 &&
					actor[1] == levelInfo[1][1] * 8 + 4 && actor[7] != 3)
			{
				state[24] = 3000;
				state[88] = 1;
				int owner = nextGhostFor(i);
				writeInt(readInt(recordings[owner], 6, 3) + levelRow[5] * 10, recordings[owner], 6, 3);

				state[0] = 2;
				actor[15] = 12000;
				music.play(5, true);
			}
		}
	}

	/**
	 * Puts the player on the start tile from levelInfo row 4, with the same half-tile x offset as
	 * the ghosts, facing left, and clears fruit and animation state.
	 */
	private static void resetPlayer()
	{
		System.gc();
		state[24] = 0;
		state[88] = 0;
		state[33] = 0;
		state[16] = levelInfo[4][0] * 8 + 4 + 4;
		state[17] = levelInfo[4][1] * 8 + 4;
		state[22] = state[16];
		state[18] = state[22];
		state[19] = state[17];
		state[20] = 2;
		state[21] = 0;
		state[43] = 0;
		state[29] = 0;
		state[36] = 0;
		state[63] = 0;
	}

	/**
	 * Applies the request when the tile in that direction is open (kind below 3). Returns true
	 * when the tile ahead in the resulting direction is blocked, which tells the caller not to
	 * move.
	 */
	private boolean tryRequestedDirection(int i)
	{
		boolean blocked = false;
		int[] actor = actors[i];
		int k = ghostDirs[i];

		if (k >= 0)
		{
			int j = tileAt(actor[0], actor[1], k) & 0xf;
			if (j < 3)
			{
				actor[5] = k;
			}
			if (k != actor[5])
			{
				j = tileAt(actor[0], actor[1], actor[5]) & 0xf;
			}
			if (j >= 3)
			{
				blocked = true;
			}
		}

		return blocked;
	}

	/**
	 * Uses the same accumulator scheme as the ghosts, with column state[33] (1 while any ghost is
	 * frightened). The player moves only when state[27] is 2 and never during a ghost-eaten pause.
	 */
	private void movePlayer()
	{
		state[35] += turnTable[levelRow[6]][state[33]];
		if (state[35] < 32)
		{
			return;
		}
		state[35] -= 32;

		if (state[13] != 0)
		{
			state[21] = 0;
			return;
		}
		if (state[27] != 2)
		{
			return;
		}
		int i = ghostDirs[4];
		// A request is taken as soon as its direction is open, so a turn can be pressed before
		// reaching the corner.
		if (i >= 0 && (tileAt(state[16], state[17], i) & 0xf) < 3)
		{
			state[20] = i;
		}
		int ahead = tileAt(state[16], state[17], state[20]) & 0xf;

		// Moving vertically, y advances unless the player sits at a tile centre facing a wall. x
		// is pulled toward its lane centre by tileSize per step, letting the player round corners
		// early. The horizontal branch mirrors this.
		if ((state[20] & 1) != 0)
		{
			if (ahead < 3 || (state[17] & 7) != 4)
			{
				state[17] += dyTable[state[20]] << tileShift;
			}
			if ((state[16] & 7) != 4)
			{
				if ((state[16] & 7) < 4)
				{
					state[16] += tileSize;
				}
				else
				{
					state[16] -= tileSize;
				}
			}
		}
		else
		{
			if (ahead < 3 || (state[16] & 7) != 4)
			{
				state[16] += dxTable[state[20]] << tileShift;
			}
			if ((state[17] & 7) != 4)
			{
				if ((state[17] & 7) < 4)
				{
					state[17] += tileSize;
				}
				else
				{
					state[17] -= tileSize;
				}
			}
		}
		// Same tunnel wrap as the ghosts; state[22] is the x used for drawing.
		if (state[16] - 8 >= mazeCols + 2 << 3)
		{
			state[16] -= mazeCols + 2 << 3;
		}

		if (state[16] - 8 < 0)
		{
			state[16] += mazeCols + 2 << 3;
		}

		if (state[16] - 8 > mazeCols << 3)
		{
			state[22] = state[16] - (mazeCols + 2 << 3);
		}
		else
		{
			state[22] = state[16];
		}

		int j = tileAt(state[16], state[17]);
		int kind = j & 0xf;
		if (kind == 1 || kind == 2)
		{
			state[4]++;
			if (playerCount > 1 && state[4] > pelletCount - 16)
			{
				state[97] = 1800;
			}

			state[5]++;
			state[29] = 0;
			state[52] = 1;

			// The column wraps the same way as tileAt, so the tile cleared is the one just read.
			int col = state[16] >> 3;
			int row = state[17] >> 3;
			if (col >= mazeCols + 2)
			{
				col = 0;
			}
			if (col < 0)
			{
				col = mazeCols + 1;
			}
			// Keeps the flag bits and erases the pellet from the buffer with sprite 0 at 5 pixels
			// per tile.
			mazeTiles[row * (mazeCols + 2) + col] = j & 0xf0;
			drawSprite(mazeGraphics, 0, col * 5, row * 5);

			if (!music.isPlaying(sirenSound))
			{
				sirenSound = ~sirenSound & 3;
				music.play(sirenSound, true);
			}

			// A pellet scores 1 and a power pellet 5 (in tens). A power pellet also resets the
			// ghost chain and asks every ghost to turn frightened.
			if (kind == 1)
			{
				state[11]++;
				state[36] = 2;
			}
			else if (kind == 2)
			{
				state[11] += 5;
				state[43] = 0;
				state[30] = 0;
				state[33] = 1;
				state[36] = 7;

				actors[0][9] = 1;
				actors[1][9] = 1;
				actors[2][9] = 1;
				actors[3][9] = 1;
			}
		}
		// The fruit appears for 10 s when the pellet count reaches levelInfo[3][0], and again at
		// levelInfo[3][1].
		if (state[23] == 0 && levelInfo[3][0] == state[4] ||
				state[23] == 1 && levelInfo[3][1] == state[4])
		{
			state[24] = 10000;
			state[88] = 2;
			state[23]++;
		}
		// Eating the fruit on its tile scores levelRow[5] * 10 in tens, and its value sprite shows
		// for 3 s.
		if (state[88] == 2 && state[16] == levelInfo[1][0] * 8 + 4 &&
				state[17] == levelInfo[1][1] * 8 + 4)
		{
			state[24] = 3000;
			state[88] = 1;
			state[11] += levelRow[5] * 10;
			state[52] = 1;
			music.play(5, true);
		}
		// Kind of the tile ahead; drawGame holds the mouth frame while it is blocked.
		state[63] = ahead;
	}

	/**
	 * Touching means the ghost is 0 to 3 pixels right of and below the player, or on the same
	 * tile. Ghosts still in the house never touch.
	 */
	private void checkCollisions()
	{
		if (state[13] != 0)
		{
			return;
		}
		for (int i = 0; i < 4; i++)
		{
			int[] actor = actors[i];
			int j = actor[0] - state[16];
			int k = actor[1] - state[17];
			int l = 0;
			if (j >= 0 && j < 4 && k >= 0 && k < 4)
			{
				l = 1;
			}
			if (actor[0] >> 3 == state[16] >> 3 && actor[1] >> 3 == state[17] >> 3)
			{
				l = 1;
			}

			if (l == 1 && actor[14] == 0)
			{
				// Frightened ghosts are eaten, and so are normal ones whose fright request is
				// still pending this step. The score is 20 << (chain - 1) in tens, where the chain
				// grows by 1 per computer ghost and by 2 per player ghost, so computer ghosts give
				// 20, 40, 80, 160.
				if (actor[7] == 2 || (actor[7] == 1 && actor[9] == 1))
				{
					state[85] = 1000;
					state[13] = 1;
					state[30]++;
					if (!computerControlled[i])
					{
						state[30]++;
					}

					state[11] += 20 << state[30] - 1;
					state[52] = 1;
					// State 11 turns into eyes on its next move; the 1000 ms ghost-eaten pause
					// starts.
					actor[8] = 11;
					actor[12] = 0;
					actor[7] = 0;
					music.play(3, true);
				}
				else if (actor[7] == 1 && state[43] == 0)
				{
					// A normal ghost catches the player; only the first catch counts. Its owner
					// gets half the remaining pellets plus ten times the fruit value, in tens: 40
					// pellets left and a fruit value of 10 give 20 + 100 = 120, shown as "1200!".
					state[43] = 1;
					activeGhost = nextGhostFor(i);

					if (activeGhost != -1)
					{
						int bonus = (pelletCount - state[4]) * 5 / 10 + levelRow[5] * 10;
						writeInt(readInt(recordings[activeGhost], 6, 3) + bonus,
								recordings[activeGhost], 6, 3);
						bonusText1 = LocalizedStrings.text[39];
						bonusText2 = Integer.toString(bonus) + "0!";
						state[0] = 2;
					}
					else
					{
						bonusText1 = LocalizedStrings.text[65];
						bonusText2 = LocalizedStrings.text[18];
					}
					activeGhost = i;
				}
			}
			if (state[13] != 0)
			{
				break;
			}
		}

		// The catch counter steps on the same call, so phase 24 turns into phase 13 at once and
		// every ghost stops.
		if (state[43] > 0)
		{
			state[43]++;
		}
		if (state[43] > 1 && state[1] == 24)
		{
			state[1] = 13;
			state[27] = 3;
			actors[0][8] = 0;
			actors[1][8] = 0;
			actors[2][8] = 0;
			actors[3][8] = 0;
		}
	}

	/**
	 * Tile next to (x, y) in the given direction. Columns wrap across the tunnel; rows do not, so a
	 * caller must never look above or below the maze.
	 */
	private int tileAt(int x, int y, int direction)
	{
		int col = (x >> 3) + dxTable[direction];
		if (col >= mazeCols + 2)
		{
			col = 0;
		}
		if (col < 0)
		{
			col = mazeCols + 1;
		}
		return mazeTiles[((y >> 3) + dyTable[direction]) * (mazeCols + 2) + col];
	}

	private int tileAt(int x, int y)
	{
		int col = x >> 3;
		if (col >= mazeCols + 2)
		{
			col = 0;
		}
		if (col < 0)
		{
			col = mazeCols + 1;
		}
		return mazeTiles[(y >> 3) * (mazeCols + 2) + col];
	}

	/**
	 * Index of the highest tile still holding a pellet or power pellet, or -1 when none is left.
	 */
	private int findPelletTile()
	{
		int i;
		int j;
		for (i = (mazeCols + 2) * mazeRows - 1; i >= 0; i--)
		{
			if ((j = mazeTiles[i] & 0xf) == 1 || j == 2)
			{
				return i;
			}
		}

		return i;
	}

	/**
	 * Random turn: starting from the requested direction, steps clockwise (+1 mod 4) past the
	 * reverse, blocked tiles and, when j is set, up.
	 */
	private int chooseDirection(int i, int j)
	{
		int k = ghostDirs[i];
		int[] actor = actors[i];
		int l = actor[5];
		int x = actor[0];
		int y = actor[1];
		while (k == (l ^ 2) || (tileAt(x, y, k) & 0xf) >= 3 ||
				(j != 0 && k == 3))
		{
			k = k + 1 & 3;
		}
		return k;
	}

	/**
	 * Picks the open direction, excluding the reverse and excluding up on 0x20 tiles, whose next
	 * tile is nearest the target by squared tile distance. Equal distances go to the later
	 * direction because of >=, and with none open it returns 0.
	 */
	private int chooseTurn(int x, int y, int targetX, int targetY, int direction, int tile)
	{
		int bestDistance = 100000;
		int best = 0;
		int noUp = tile & 0x20;
		for (int dir = 0; dir < 4; dir++)
		{
			if ((direction ^ 2) == dir || (tileAt(x, y, dir) & 0xf) >= 3 || (noUp != 0 && dir == 3))
			{
				continue;
			}
			int dx = (x >> 3) + dxTable[dir] - (targetX >> 3);
			int dy = (y >> 3) + dyTable[dir] - (targetY >> 3);
			int distance = dx * dx + dy * dy;
			if (bestDistance >= distance)
			{
				bestDistance = distance;
				best = dir;
			}
		}

		return best;
	}

	/**
	 * Ghost 0 chases while state[14] is set. Otherwise odd timing phases (state[31]) chase and
	 * even ones scatter. With reverse, a normal ghost is asked to turn round on its next step.
	 */
	private void setActorMode(int i, boolean reverse)
	{
		int[] actor = actors[i];

		if (state[14] != 0 && i == 0)
		{
			actor[8] = 2;
		}
		else if ((state[31] & 1) == 1)
		{
			actor[8] = 2;
		}
		else
		{
			actor[8] = 1;
		}

		if (reverse && actor[7] == 1)
		{
			actor[10] = 1;
		}
	}

	/**
	 * Returns true when nothing is pending, requesting a full redraw on the frame a wait ends.
	 */
	private boolean handleNetworkWait()
	{
		int i = pendingWait;
		if (isNetworkBusy())
		{
			endGameNow();
			return false;
		}

		if (pendingWait != Integer.MAX_VALUE)
		{
			return false;
		}

		if (i != Integer.MAX_VALUE)
		{
			state[0] = 2;
		}

		return true;
	}

	/**
	 * Builds this frame's key bits, then calls every handler. Each handler acts only on its own
	 * screen numbers, so at most the handler for the current screen does anything.
	 */
	private void updateInput()
	{
		if (!inputLocked)
		{
			state[8] = state[7];
			if (state[3] == 10)
			{
				pollKeys();
			}
			if (state[3] != 23)
			{
				state[7] = pollKeys() | keyState;
				state[9] = (state[7] ^ state[8]) & state[7];
			}
			else
			{
				// Name entry uses keyState alone. Bits 1 to 24 report only on a new press. Bit 0
				// and bits 25 to 31 report as held whenever their pattern changes, so those keys
				// repeat per change.
				state[7] = keyState;
				int j = state[8] & 0x1fffffe;
				int i = keyState & 0x1fffffe;
				state[9] = (i ^ j) & i;
				j = state[8] & 0xfe000001;
				i = keyState & 0xfe000001;
				if (i != j)
				{
					state[9] |= i;
				}
			}
		}
		else
		{
			pollKeys();
		}
		handleMenuInput();
		handleMainMenuInput();
		handleDialogInput();
		handleGameInput();
		handleSelectInput();
		handleScoreInput();
		handleMazePickerInput();
	}

	/**
	 * Title, options, reset, help list, language and high-score page screens.
	 */
	private void handleMenuInput()
	{
		int i;

		switch (state[3])
		{
			// Title: Exit asks for confirmation on screen 14, Menu opens the main menu, and fire
			// or select starts a game.
			case 3:
				if (pendingCommand == cmdExit)
				{
					MenuScreen.menu = 13;
					MenuScreen.item = 0;
					state[3] = 14;
					pendingCommand = null;
					return;
				}
				if (pendingCommand == cmdMenu)
				{
					MenuScreen.menu = 1;
					MenuScreen.item = 0;
					state[3] = 4;
					pendingCommand = null;
					MenuScreen.fromTitle = true;
					return;
				}
				if ((state[9] & 0x100) == 0 && pendingCommand != cmdSelect && !actionPressed)
				{
					break;
				}
				startGame();
				return;

			// Options (52): toggles sound, opens name entry, the language list or the reset
			// confirmation.
			case 52:
				if (!MenuScreen.fromTitle && playerCount > 1 && !handleNetworkWait())
				{
					return;
				}
				i = state[9];
				if (pendingCommand == cmdSelect)
				{
					i = 256;
					pendingCommand = null;
				}
				if (pendingCommand == cmdBack)
				{
					MenuScreen.menu = MenuScreen.fromTitle ? 1 : 2;
					MenuScreen.item = MenuScreen.indexOf(101);
					state[3] = MenuScreen.fromTitle ? 4 : 11;
					pendingCommand = null;
					return;
				}
				if (MenuScreen.handleKeys(i))
				{
					String s = MenuScreen.items[MenuScreen.menu][MenuScreen.item];
					// The item label shows the current sound setting; choosing it flips the
					// setting, saveData[0] and the label. Turning sound on plays track 3.
					if (s.equals(LocalizedStrings.text[104]))
					{
						MenuScreen.items[15][MenuScreen.item] = LocalizedStrings.text[105];
						MenuScreen.rebuild();
						state[40] = 1;
						music.disable();
						saveData[0] = (byte)state[40];
						break;
					}
					if (s.equals(LocalizedStrings.text[105]))
					{
						MenuScreen.items[15][MenuScreen.item] = LocalizedStrings.text[104];
						MenuScreen.rebuild();
						state[40] = 2;
						music.enable();
						saveData[0] = (byte)state[40];
						music.stop();
						music.play(3, true);
						break;
					}
					if (s.equals(LocalizedStrings.text[59]))
					{
						state[15] = 52;
						if (highScoresEnabled)
						{
							returnToHighScores = false;
						}
						openNameEntry();
						break;
					}
					if (s.equals(LocalizedStrings.text[103]))
					{
						state[3] = 55;
						MenuScreen.titles[0] = new String[]
							{
								LocalizedStrings.text[103]
							};
						MenuScreen.menu = 0;
						if (saveData[27] != -1 && saveData[27] < languageCodes.length)
						{
							MenuScreen.item = saveData[27];
							break;
						}
						MenuScreen.item = 1;
						break;
					}
					if (s.equals(LocalizedStrings.text[102]))
					{
						state[3] = 53;
						MenuScreen.menu = 16;
						MenuScreen.item = 0;
					}
				}
				return;

			// Reset confirmation (53): text 56 wipes the save, restores the high-score label,
			// saves and returns to the title.
			case 53:
			{
				int key = state[9];
				if (pendingCommand == cmdSelect)
				{
					key = 256;
				}

				if (pendingCommand == cmdBack)
				{
					MenuScreen.menu = 15;
					MenuScreen.cancelable = true;
					MenuScreen.item = MenuScreen.indexOf(102);
					state[3] = 52;
					pendingCommand = null;
					return;
				}

				if (MenuScreen.handleKeys(key))
				{
					String s = MenuScreen.items[MenuScreen.menu][MenuScreen.item];
					if (s.equals(LocalizedStrings.text[56]))
					{
						if (highScoresEnabled)
						{
							playerName = "";
							for (int item = 0; item < MenuScreen.items[1].length; item++)
							{
								if (MenuScreen.items[1][item].equals(LocalizedStrings.text[128]))
								{
									MenuScreen.items[1][item] = LocalizedStrings.text[60];
									break;
								}
							}
						}

						resetSaveData();
						saveHighScore();
						showTitle();
						return;
					}
					if (s.equals(LocalizedStrings.text[66]))
					{
						MenuScreen.menu = 15;
						MenuScreen.cancelable = true;
						MenuScreen.item = MenuScreen.indexOf(102);
						state[3] = 52;
					}
				}
				break;
			}

			// Help list (54): opens page MenuScreen.item on screen 5. Back returns here keeping
			// the same item (returnItem -2).
			case 54:
			{
				if (!MenuScreen.fromTitle && playerCount > 1 && !handleNetworkWait())
				{
					return;
				}

				int k = state[9];
				if (pendingCommand == cmdSelect)
				{
					k = 256;
				}

				if (pendingCommand == cmdBack)
				{
					MenuScreen.menu = MenuScreen.fromTitle ? 1 : 2;
					MenuScreen.item = MenuScreen.indexOf(119);
					state[3] = MenuScreen.fromTitle ? 4 : 11;
					pendingCommand = null;
					return;
				}

				if (MenuScreen.handleKeys(k))
				{
					ScreenManager.page = MenuScreen.item;
					returnMenu = 17;
					returnItem = -2;
					returnState = 54;
					state[3] = 5;
				}
				return;
			}

			// Language (55): only a different choice reloads strings, commands and menus. The
			// labels that carry state (sound and high scores) are set again afterwards, since the
			// rebuild resets them.
			case 55:
				if (!MenuScreen.fromTitle && playerCount > 1 && !handleNetworkWait())
				{
					return;
				}
				int l = state[9];
				if (pendingCommand == cmdSelect)
				{
					l = 256;
				}
				if (pendingCommand == cmdBack)
				{
					MenuScreen.menu = 15;
					MenuScreen.cancelable = true;
					MenuScreen.item = MenuScreen.indexOf(103);
					state[3] = 52;
					pendingCommand = null;
					return;
				}
				if (MenuScreen.handleKeys(l))
				{
					languageLoading = true;
					state[42] = 0;

					repaint();
					serviceRepaints();

					if (saveData[27] != MenuScreen.item)
					{
						saveData[27] = (byte)MenuScreen.item;
						saveHighScore();

						repaint();
						serviceRepaints();

						localizer = new LocalizedStrings(languageCodes[MenuScreen.item],
								host.getContext(), highScoresEnabled);

						repaint();
						serviceRepaints();

						createCommands();

						repaint();
						serviceRepaints();
						int x = state[59];
						int y = state[60];
						MenuScreen.init(gameFont, x - 2, y);
						LocalizedStrings.paragraphs[3] = LocalizedStrings.wrap(LocalizedStrings.paragraphs[3], x - 22);
						LocalizedStrings.paragraphs[4] = LocalizedStrings.wrap(LocalizedStrings.paragraphs[4], x - 22);

						if (state[40] == 2)
						{
							MenuScreen.items[15][0] = LocalizedStrings.text[104];
						}
						else
						{
							MenuScreen.items[15][0] = LocalizedStrings.text[105];
						}

						if (highScoresEnabled)
						{
							int prev = MenuScreen.menu;
							MenuScreen.menu = 1;

							int v;
							if ((v = MenuScreen.indexOf(128)) == -1)
							{
								v = MenuScreen.indexOf(60);
							}
							if (saveData[26] == 1)
							{
								MenuScreen.items[1][v] = LocalizedStrings.text[128];
							}
							else
							{
								MenuScreen.items[1][v] = LocalizedStrings.text[60];
							}

							MenuScreen.menu = prev;
						}

						MenuScreen.rebuild();
					}
					MenuScreen.menu = 15;
					MenuScreen.cancelable = true;
					MenuScreen.item = MenuScreen.indexOf(103);
					state[3] = 52;
					pendingCommand = null;
					MenuScreen.redraw = 1;
					languageLoading = false;
				}
				return;

			// Screens 57 and 58 are high-score pages. Back from the list (58) relabels the menu
			// entry to text 128.
			case 57:
				if (pendingCommand == cmdBack)
				{
					MenuScreen.menu = 1;
					MenuScreen.item = MenuScreen.indexOf(60);
					state[3] = 4;
					pendingCommand = null;
					return;
				}
				break;

			case 58:
				if (pendingCommand == cmdBack)
				{
					MenuScreen.menu = 1;
					int item;
					if ((item = MenuScreen.indexOf(60)) == -1)
					{
						item = MenuScreen.indexOf(128);
					}
					MenuScreen.items[1][item] = LocalizedStrings.text[128];
					MenuScreen.item = item;
					MenuScreen.rebuild();
					state[3] = 4;
					pendingCommand = null;
					return;
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Main menu (screen 4).
	 */
	private void handleMainMenuInput()
	{
		int i;

		switch (state[3])
		{
			case 4:
				i = state[9];
				if (pendingCommand == cmdSelect)
				{
					i = 256;
				}
				if (pendingCommand == cmdBack)
				{
					pendingCommand = null;
					showTitle();
					return;
				}
				if (MenuScreen.handleKeys(i))
				{
					pendingCommand = null;
					String s = MenuScreen.items[MenuScreen.menu][MenuScreen.item];
					if (s.equals(LocalizedStrings.text[91]))
					{
						showTitle();
						return;
					}
					if (s.equals(LocalizedStrings.text[118]))
					{
						startGame();
						return;
					}
					if (s.equals(LocalizedStrings.text[101]))
					{
						state[3] = 52;
						MenuScreen.menu = 15;
						MenuScreen.cancelable = true;
						MenuScreen.item = 0;
						return;
					}
					if (s.equals(LocalizedStrings.text[119]))
					{
						state[3] = 54;
						MenuScreen.menu = 17;
						MenuScreen.item = 0;
						return;
					}
					// High scores: with an upload pending, name entry comes first and the upload
					// follows (returnToHighScores). Otherwise page 19 shows.
					if (s.equals(LocalizedStrings.text[60]) && highScoresEnabled)
					{
						if (saveData[25] != 0)
						{
							returnToHighScores = true;
							state[15] = 4;
							MenuScreen.menu = 6;
							MenuScreen.item = 0;
							openNameEntry();
							return;
						}
						state[3] = 57;
						ScreenManager.page = 19;
						return;
					}
					if (s.equals(LocalizedStrings.text[128]))
					{
						parseScores(playerName);
						state[3] = 58;
						return;
					}
					if (s.equals(LocalizedStrings.text[117]))
					{
						host.launch();
					}
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Screens 5, 32 and 17 are paged text sharing the Back and scroll handling at the end.
	 */
	private void handleDialogInput()
	{
		int i;

		switch (state[3])
		{
			case 5:
			case 32:
				break;

			// Upload confirmation (6): item 0 sends maze 0's score times 10 with the saved name,
			// trimmed.
			case 6:
				i = state[9];
				if (pendingCommand == cmdSelect)
				{
					i = 256;
				}
				if (MenuScreen.handleKeys(i) || pendingCommand == cmdSelect)
				{
					pendingCommand = null;
					if (MenuScreen.item == 0)
					{
						ScreenManager.page = 15;
						state[3] = 56;
						repaint();
						serviceRepaints();
						int k = readInt(saveData, 1, 4) * 10;
						uploadResult = 0;
						char[] name = new char[7];
						loadName(saveData, 28, name, 0);
						scoreSubmitter.submit(upscoreUrl, "pacman", new String(name).trim(), k, 10);
					}
					else
					{
						state[3] = 4;
					}
					MenuScreen.item = saveData[25] != 0 ? 7 : 0;
					MenuScreen.menu = 1;
				}
				return;

			case 17:
				if (playerCount > 1)
				{
					if (isNetworkBusy())
					{
						endGameNow();
						return;
					}
					if (pendingWait != Integer.MAX_VALUE)
					{
						return;
					}
					if (readDirection() == 256)
					{
						pendingCommand = cmdBack;
					}
				}
				break;

			// Waiting for the upload (56). Success shows the returned list; a failure shows an
			// error page whose Back returns to the high-score entry.
			case 56:
				if (pendingCommand == cmdBack)
				{
					MenuScreen.cancelable = true;
					pendingCommand = null;
					MenuScreen.menu = 1;
					MenuScreen.item = MenuScreen.indexOf(60);
					state[3] = 4;
				}
				if (uploadResult != 0)
				{
					MenuScreen.cancelable = true;
					if (uploadResult == 1)
					{
						saveData[25] = 0;
						saveData[26] = 1;
						parseScores(playerName);
						state[3] = 58;
					}
					else
					{
						returnState = 4;
						returnItem = 60;
						returnMenu = 1;
						state[3] = 5;
						if (uploadResult != -1)
						{
							if (uploadResult == -2)
							{
								ScreenManager.page = 18;
							}
							else if (uploadResult == -3)
							{
								ScreenManager.page = 16;
							}
							else if (uploadResult == -4)
							{
								ScreenManager.page = 15;
							}
							else
							{
								ScreenManager.page = 17;
							}
						}
						else
						{
							ScreenManager.page = 17;
						}
					}

					saveHighScore();
				}
				return;

			default:
				return;
		}

		if (!MenuScreen.fromTitle && playerCount > 1)
		{
			handleNetworkWait();
		}
		// Back restores the screen, menu and item described by returnState, returnMenu and
		// returnItem.
		if (pendingCommand == cmdBack)
		{
			MenuScreen.menu = returnMenu;
			if (returnItem == -1)
			{
				MenuScreen.item = 0;
			}
			else if (returnItem != -2)
			{
				MenuScreen.item = MenuScreen.indexOf(returnItem);
			}

			state[3] = returnState;
			ScreenManager.scroll = 0;
			pendingCommand = null;
			return;
		}
		// Paged screens scroll while keys are held.
		ScreenManager.handleKeys(state[7]);
	}

	/**
	 * Screen 10: one frame of play.
	 */
	private void handleGameInput()
	{
		switch (state[3])
		{
			case 10:
				// Pausing from the soft key works only in single player.
				if (playerCount == 1 && pendingCommand == cmdPause)
				{
					music.pause();
					MenuScreen.menu = 2;
					MenuScreen.item = 0;
					state[3] = 11;
					MenuScreen.fromTitle = false;
					pendingCommand = null;
					pollKeys();
					lastKey = 9999;
					state[9] = state[7] = state[8] = 0;
					inputLocked = true;
					return;
				}

				if (pendingWait == Integer.MAX_VALUE)
				{
					advanceState();
				}
				if (netMode == 0)
				{
					// random direction requests for computer controlled ghosts
					int i = playerCount - 1;
					// Single player fills slots 0 to 3. With more players it fills slots
					// playerCount + 4 to 8, leaving the human slots alone.
					int last = 3;
					if (playerCount > 1)
					{
						i += 5;
						last += 5;
					}
					while (i <= last)
					{
						ghostDirs[i++] = Math.abs(rng.nextInt()) & 3;
					}
				}

				if (pendingWait == Integer.MAX_VALUE)
				{
					// state[87] move steps per frame, each one player move, ghost moves and a
					// collision check.
					for (int j = 0; j < state[87]; j++)
					{
						if (playerCount <= 1)
						{
							recordInput();
						}
						try
						{
							movePlayer();
						}
						catch (Exception ex)
						{
						}
						try
						{
							moveActors();
						}
						catch (Exception ex)
						{
						}
						checkCollisions();
					}

					// One extra life at 1000 (10,000 points), single player only.
					if (playerCount == 1 && state[37] == 0 && state[11] >= 1000)
					{
						state[28]++;
						state[0] = 2;
						state[37]++;
						music.play(6, true);
					}
					// The fruit leaves when its timer ends, and the ghost-eaten pause ends when
					// the countdown does.
					if (state[13] == 0)
					{
						if (state[88] != 0 && state[24] == 0)
						{
							state[88] = 0;
						}
					}
					else if (state[85] == 0)
					{
						state[13] = 0;
						state[0] = 2;
					}
					int l;
					// Multi-player endgame: with 16 or fewer pellets left, the highest-index
					// pellet is removed every 1800 ms. In between it blinks, unless it is a power
					// pellet.
					if (playerCount > 1 && state[1] == 24 && state[4] > pelletCount - 16 &&
							(l = findPelletTile()) > 0)
					{
						if (state[97] <= 0)
						{
							mazeTiles[l] &= ~3;
							drawSprite(mazeGraphics, 0, l % (mazeCols + 2) * 5,
									l / (mazeCols + 2) * 5);
							state[4]++;
							state[5]++;
							state[52] = 1;
							state[97] = 1800;
						}
						else if ((mazeTiles[l] & 3) != 2)
						{
							if ((state[6] & 3) == 0)
							{
								drawSprite(mazeGraphics, 1, l % (mazeCols + 2) * 5,
										l / (mazeCols + 2) * 5);
							}
							else if ((state[6] & 3) == 2)
							{
								drawSprite(mazeGraphics, 0, l % (mazeCols + 2) * 5,
										l / (mazeCols + 2) * 5);
							}
						}
					}
					// All pellets eaten: the level is cleared.
					if ((state[1] == 13 || state[1] == 24) && state[4] == pelletCount)
					{
						state[43] = 0;
						state[1] = 3;
					}
					// The next ghost leaves when pellets eaten since the life began reach its
					// threshold, or when the timeout passes. The timeout is 200 ms while fewer
					// than playerCount - 1 are out, 4000 ms on levels 0 and 1, and 3000 ms after
					// that.
					if (state[12] < 3)
					{
						int releaseTime;
						if (state[12] < playerCount - 1)
						{
							releaseTime = 200;
						}
						else if (state[25] < 2)
						{
							releaseTime = 4000;
						}
						else
						{
							releaseTime = 3000;
						}
						if (state[38] == 2)
						{
							if (state[5] >= speedTable[10][state[12]] || state[29] >= releaseTime)
							{
								actors[1 + state[12]++][11] = 1;
								state[29] = 0;
							}
						}
						else if (state[5] >= speedTable[levelRow[7]][state[12]] || state[29] >= releaseTime)
						{
							actors[1 + state[12]++][11] = 1;
							state[29] = 0;
						}
					}
					// After phase state[31] has lasted turnTable[levelRow[3] + 4][phase] seconds,
					// the next phase begins and ghosts in the maze reverse.
					if (state[31] < 7 &&
							state[32] >= turnTable[levelRow[3] + 4][state[31]] * 1000)
					{
						state[31]++;
						for (int i = 0; i < 4; i++)
						{
							if (actors[i][8] == 1 || actors[i][8] == 2)
							{
								setActorMode(i, true);
							}
						}
					}
					int frightened = 0;
					for (int i = 0; i < 4; i++)
					{
						if (actors[i][7] == 2)
						{
							frightened = 1;
						}
					}

					state[33] = frightened;

					int inHouse = 0;
					for (int i = 0; i < 4; i++)
					{
						inHouse += actors[i][14];
					}

					// In multi-player with no ghost in the house, state[14] becomes 1 or 2 once
					// pellets eaten reach pelletCount - levelRow[1] or levelRow[2]. It makes ghost
					// 0 use a faster column and always chase.
					state[14] = 0;
					if (playerCount > 1 && inHouse == 0)
					{
						for (int i = 1; i < 3; i++)
						{
							if (state[4] >= pelletCount - levelRow[i])
							{
								state[14] = i;
							}
						}
					}
					// state[89] and state[90] move one unit per frame toward 35 or 55. The target
					// follows whether the active player's ghost is in the maze and whether its
					// bonus timer runs.
					if (activePlayer != 4)
					{
						int k;
						if (actors[activePlayer][8] != 1 && actors[activePlayer][8] != 2 &&
								actors[activePlayer][8] != 3)
						{
							k = 35;
						}
						else
						{
							k = 55;
						}
						int i3;
						if ((i3 = state[89]) < k)
						{
							i3++;
						}
						else if (i3 > k)
						{
							i3--;
						}
						state[89] = i3;

						int j3;
						if (actors[activePlayer][15] > 0)
						{
							j3 = 55;
						}
						else
						{
							j3 = 35;
						}
						int k3;
						if ((k3 = state[90]) < j3)
						{
							k3++;
						}
						else if (k3 > j3)
						{
							k3--;
						}
						state[90] = k3;
					}
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Back to play on screen 10 with a full redraw. frameDelta is zeroed so the paused time is not
	 * subtracted, and in multi-player the saved key request is restored.
	 */
	private void resumeGame()
	{
		waitingPlayer = false;
		frameDelta = 0;
		if (playerCount > 1)
		{
			pendingKeys = savedKeys;
			savedKeys = -1;
		}
		state[3] = 10;
		state[0] = 2;
		music.resume();
		pendingCommand = null;
	}

	/**
	 * Screens 11 (pause menu), 13 (cutscene), 14 (quit confirmation) and 18 (quit-to-title
	 * confirmation).
	 */
	private void handleSelectInput()
	{
		int i;

		switch (state[3])
		{
			case 11:
				// In multi-player the pause menu also takes recorded input: right acts as Back and
				// left as select.
				if (playerCount > 1)
				{
					int previousWait = pendingWait;
					if (isNetworkBusy())
					{
						endGameNow();
						return;
					}
					if (pendingWait != Integer.MAX_VALUE)
					{
						return;
					}
					if (previousWait != Integer.MAX_VALUE)
					{
						state[0] = 2;
					}
					if ((i = readDirection()) == 32)
					{
						pendingCommand = cmdBack;
					}
					else if (i == 4)
					{
						pendingCommand = cmdSelect;
					}
				}
				if (pendingCommand == cmdBack)
				{
					pendingCommand = null;
					resumeGame();
					return;
				}
				i = state[9];
				if (pendingCommand == cmdSelect)
				{
					i = 256;
				}
				if (MenuScreen.handleKeys(i))
				{
					pendingCommand = null;
					String s = MenuScreen.items[MenuScreen.menu][MenuScreen.item];
					if (s.equals(LocalizedStrings.text[98]))
					{
						resumeGame();
						break;
					}
					if (s.equals(LocalizedStrings.text[101]))
					{
						state[3] = 52;
						MenuScreen.menu = 15;
						MenuScreen.cancelable = true;
						MenuScreen.item = 0;
						break;
					}
					if (s.equals(LocalizedStrings.text[119]))
					{
						state[3] = 54;
						MenuScreen.menu = 17;
						MenuScreen.item = 0;
						break;
					}
					if (s.equals(LocalizedStrings.text[91]))
					{
						MenuScreen.menu = 4;
						MenuScreen.item = 0;
						state[3] = 18;
						state[9] = state[7] = state[8] = 0;
						inputLocked = true;
						pollKeys();
					}
				}
				return;

			case 13:
				if (pendingWait == Integer.MAX_VALUE)
				{
					advanceState();
				}
				if (playerCount > 1)
				{
					int previousWait = pendingWait;
					if (isNetworkBusy())
					{
						endGameNow();
						return;
					}
					if (pendingWait == Integer.MAX_VALUE && previousWait != Integer.MAX_VALUE)
					{
						state[0] = 2;
						return;
					}
				}
				break;

			case 14:
				i = state[9];
				if (pendingCommand == cmdSelect)
				{
					i = 256;
				}
				if (pendingCommand == cmdBack)
				{
					pendingCommand = null;
					state[3] = 3;
				}
				if (MenuScreen.handleKeys(i))
				{
					pendingCommand = null;
					if (MenuScreen.item == 0)
					{
						stopGame();
						break;
					}
					showTitle();
				}
				return;

			case 18:
				if (playerCount > 1)
				{
					if (isNetworkBusy())
					{
						endGameNow();
						return;
					}
					if (pendingWait != Integer.MAX_VALUE)
					{
						return;
					}
					i = readDirection();
					if (!multiMode && (i & 0x20) != 0)
					{
						resumeGame();
						return;
					}
				}
				i = state[9];
				if (pendingCommand == cmdSelect)
				{
					i = 256;
				}
				if (pendingCommand == cmdBack)
				{
					pendingCommand = null;
					if (!multiMode && playerCount != 1)
					{
						MenuScreen.menu = 18;
					}
					else
					{
						MenuScreen.menu = 2;
					}

					MenuScreen.item = MenuScreen.indexOf(91);
					state[3] = 11;
				}
				if (MenuScreen.handleKeys(i))
				{
					pendingCommand = null;
					if (MenuScreen.item == 0)
					{
						showTitle();
						return;
					}
					if (!multiMode && playerCount != 1)
					{
						MenuScreen.menu = 18;
					}
					else
					{
						MenuScreen.menu = 2;
					}

					MenuScreen.item = MenuScreen.indexOf(91);
					state[3] = 11;
					MenuScreen.fromTitle = false;
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Screens 16 (another pause menu) and 23 (name entry).
	 */
	private void handleScoreInput()
	{
		int i;

		switch (state[3])
		{
			case 16:
				if (playerCount > 1)
				{
					if (isNetworkBusy())
					{
						endGameNow();
						return;
					}
					if (pendingWait != Integer.MAX_VALUE)
					{
						return;
					}
					state[9] = readDirection();
				}
				i = state[9];
				if (pendingCommand == cmdSelect)
				{
					i = 256;
				}
				if (pendingCommand == cmdBack)
				{
					pendingCommand = null;
					resumeGame();
					return;
				}
				if (MenuScreen.handleKeys(i))
				{
					pendingCommand = null;
					String s = MenuScreen.items[MenuScreen.menu][MenuScreen.item];
					if (s.equals(LocalizedStrings.text[98]))
					{
						resumeGame();
						break;
					}
					if (s.equals(LocalizedStrings.text[101]))
					{
						state[3] = 52;
						MenuScreen.menu = 15;
						MenuScreen.cancelable = true;
						MenuScreen.item = 0;
						break;
					}
					if (s.equals(LocalizedStrings.text[119]))
					{
						state[3] = 54;
						MenuScreen.menu = 17;
						MenuScreen.item = 0;
						break;
					}
					if (s.equals(LocalizedStrings.text[91]))
					{
						MenuScreen.menu = 4;
						MenuScreen.item = 0;
						state[3] = 18;
					}
				}
				return;

			case 23:
				if (pendingCommand == cmdBack)
				{
					state[9] = state[7] = state[8] = 0;
					inputLocked = true;
					if (state[15] == 52)
					{
						MenuScreen.menu = 15;
						MenuScreen.cancelable = true;
						MenuScreen.item = MenuScreen.indexOf(59);
						state[3] = 52;
					}
					else if (returnToHighScores)
					{
						returnToHighScores = false;
						MenuScreen.menu = 1;
						MenuScreen.item = MenuScreen.indexOf(60);
						state[3] = 4;
					}
					else
					{
						MenuScreen.menu = 5;
						MenuScreen.item = 1;
						state[3] = 22;
					}

					pendingCommand = null;
					return;
				}
				boolean blank;
				if ((blank = isNameBlank()) != lastNameBlank)
				{
					MenuScreen.redraw = 1;
				}
				lastNameBlank = blank;

				// A blank name offers no OK soft key.
				if (blank && commands.lastElement() != cmdBlank)
				{
					setCommands(cmdBlank, cmdBack);
				}
				else if (!blank && commands.lastElement() == cmdBlank)
				{
					setCommands(cmdOk, cmdBack);
				}

				i = state[9];
				if (pendingCommand == cmdOk)
				{
					i = 256;
				}
				// Grouped as (no OK, no fire and no confirm) or blank. In that case the key goes
				// to the name editor instead of confirming.
				if (pendingCommand != cmdOk && (state[9] & 0x100) == 0 && !MenuScreen.confirmPressed || blank)
				{
					NameEntry.handleKeys(i);
					pendingCommand = null;
					break;
				}
				pendingCommand = null;
				state[9] = state[7] = state[8] = 0;
				inputLocked = true;
				// Left-aligns the trimmed name in the same array: "  AB   " becomes "AB     ".
				char[] newPlayer = NameEntry.name;
				String newPlayerStr = new String(newPlayer).trim();
				for (int j = 6; j >= 0; j--)
				{
					newPlayer[j] = ' ';
				}

				newPlayerStr.getChars(0, newPlayerStr.length(), newPlayer, 0);
				keyState = 0;
				saveName(newPlayer, 0, saveData, 28);
				saveHighScore();

				// When reached from the high-score menu, the name entry leads straight into the
				// upload, with cancelling disabled.
				if (returnToHighScores && highScoresEnabled)
				{
					MenuScreen.cancelable = false;
					MenuScreen.menu = 23;
					MenuScreen.item = 0;
					state[3] = 56;
					MenuScreen.redraw = 2;
					repaint();
					serviceRepaints();
					int k = readInt(saveData, 1, 4) * 10;
					uploadResult = 0;
					scoreSubmitter.submit(upscoreUrl, "pacman", newPlayerStr, k, 10);
					break;
				}
				if (state[15] == 52)
				{
					MenuScreen.menu = 15;
					MenuScreen.cancelable = true;
					MenuScreen.item = MenuScreen.indexOf(59);
					state[3] = 52;
					if (state[1] == 23)
					{
						state[15] = 2;
						break;
					}
				}
				else
				{
					MenuScreen.menu = 7;
					MenuScreen.item = 0;
					state[3] = 24;
				}
				return;

			default:
				break;
		}
	}

	/**
	 * Screen 12, maze picker. While state[85] is above 2000 the picker takes keys. Fire sets it to
	 * 2000, and once the countdown reaches 0 the chosen maze starts.
	 */
	private void handleMazePickerInput()
	{
		int i;

		switch (state[3])
		{
			case 12:
				if (playerCount > 1)
				{
					if (isNetworkBusy())
					{
						endGameNow();
						return;
					}
					if (pendingWait != Integer.MAX_VALUE)
					{
						return;
					}
					state[9] = readDirection();
				}
				if (pendingCommand == cmdSelect)
				{
					state[9] = 256;
					pendingCommand = null;
				}

				if (pendingCommand == cmdBack)
				{
					overlayImage = null;
					System.gc();
					showTitle();
					return;
				}
				if (state[85] > 2000)
				{
					// maze picker: colorIndex is a 2x2 grid position
					i = state[9];
					int j = colorIndex;
					// Cells are 0 1 on top and 2 3 below. Up subtracts 2 on the bottom row, down
					// adds 2 on the top row, left subtracts 1 in the right column and right adds 1
					// in the left column. lastKey codes 1, 6, 2 and 5 act the same.
					if ((i & 0x100) == 0 && !actionPressed)
					{
						if ((i & 2) == 0 && lastKey != 1)
						{
							if ((i & 0x40) == 0 && lastKey != 6)
							{
								if ((i & 4) == 0 && lastKey != 2)
								{
									if (((i & 0x20) != 0 || lastKey == 5) && (colorIndex & 1) == 0)
									{
										colorIndex++;
									}
								}
								else if ((colorIndex & 1) != 0)
								{
									colorIndex--;
								}
							}
							else if (colorIndex < 2)
							{
								colorIndex += 2;
							}
						}
						else if (colorIndex > 1)
						{
							colorIndex -= 2;
						}
					}
					else
					{
						actionPressed = false;
						state[85] = 2000;
					}
					// Shows the stored high score of the newly chosen maze.
					if (j != colorIndex)
					{
						state[47] = readInt(saveData, 1 + (colorIndex << 2), 4);
						return;
					}
					break;
				}
				if (state[85] == 0)
				{
					startLevel(colorIndex);

					if (playerCount > 1)
					{
						waitingPlayer = false;
						showIntermission();
					}

					overlayImage = null;
					System.gc();
				}
				break;

			default:
				break;
		}
	}

	private void startGame()
	{
		actionPressed = false;
		pendingCommand = null;
		levelParams = levelTable;
		playerCount = 1;
		netMode = 0;
		frameDelta = 50;
		startLevel(0);
	}

	/**
	 * True when all seven chars are spaces or NUL.
	 */
	private static boolean isNameBlank()
	{
		boolean blank = true;

		char[] name = NameEntry.name;
		for (int i = 6; i >= 0; i--)
		{
			if (name[i] != ' ' && name[i] != '\0')
			{
				blank = false;
				break;
			}
		}

		return blank;
	}

	/**
	 * Loads the saved name into the editor and switches to screen 23; item -1 leaves no menu item
	 * selected.
	 */
	private void openNameEntry()
	{
		loadName(saveData, 28, NameEntry.name, 0);
		MenuScreen.menu = 6;
		MenuScreen.item = -1;
		NameEntry.reset();
		state[3] = 23;
	}

	/**
	 * Seven chars from 2-byte big-endian values starting at byte i.
	 */
	private void loadName(byte[] bytes, int i, char[] chars, int j)
	{
		for (int k = 6; k >= 0; k--)
		{
			chars[j + k] = (char)readInt(bytes, i + (k << 1), 2);
		}
	}

	/**
	 * Inverse of loadName: seven chars written as 2-byte big-endian values from byte j.
	 */
	private void saveName(char[] chars, int i, byte[] bytes, int j)
	{
		for (int k = 6; k >= 0; k--)
		{
			writeInt(chars[i + k], bytes, j + (k << 1), 2);
		}
	}

	/**
	 * The bar is 124 pixels when full, so 50% draws 62 pixels.
	 */
	private static void drawProgress(Graphics g)
	{
		int i = state[42] * 124 / 100;
		g.setClip(0, 0, 176, 204);
		g.setColor(-16777216);
		g.fillRect(0, 0, 176, 204);
		g.setColor(-1);
		g.drawRect(24, 92, 127, 20);
		g.fillRect(26, 94, i, 17);
	}

	/**
	 * Swaps the active player's slot with slot 4: playerIndex maps to 4, and 4 or above maps to
	 * playerIndex.
	 */
	private int mapPlayerIndex(int i)
	{
		if (i == playerIndex)
		{
			i = 4;
		}
		else if (i >= 4)
		{
			i = playerIndex;
		}

		return i;
	}

	/**
	 * Player who drives role idx, or -1 when the computer does. Role 4 belongs to the active
	 * player, and that player's own ghost slot has no driver unless more than 4 play.
	 */
	private int nextGhostFor(int idx)
	{
		int found = -1;
		if (idx == 4)
		{
			found = playerIndex;
		}
		else if (idx == playerIndex)
		{
			if (playerCount > 4)
			{
				found = 4;
			}
		}
		else if (idx < playerCount)
		{
			found = idx;
		}
		return found;
	}

	/**
	 * Refreshes activePlayer and the computer flags after playerIndex changes.
	 */
	private void updatePlayerSlots()
	{
		activePlayer = mapPlayerIndex(turnPlayer);
		for (int i = 3; i >= 0; i--)
		{
			computerControlled[i] = nextGhostFor(i) == -1;
		}
	}

	/**
	 * Redraw requests in state[0]: 2 and 10 rebuild the HUD and the maze with pellets, bit 0x10
	 * only the HUD, and 4 and 5 draw the bare maze white or coloured. The buffer is then copied,
	 * followed by the labels, power pellets, fruit, ghosts and player.
	 */
	private void drawGame(Graphics g)
	{
		if (state[0] == 2)
		{
			drawHud(screenGraphics);
			drawMaze(mazeGraphics, 2);
			drawFruitBar(screenGraphics);
			drawLives(screenGraphics, playerIndex);
			state[52] = 1;
		}
		if ((state[0] & 0x10) != 0)
		{
			drawHud(screenGraphics);
			drawLives(screenGraphics, playerIndex);
			drawFruitBar(screenGraphics);
			state[52] = 1;
		}
		if (state[0] == 10)
		{
			drawHud(screenGraphics);
			drawFruitBar(screenGraphics);
			drawMaze(mazeGraphics, 2);
			drawLives(screenGraphics, playerIndex);
			state[52] = 1;
		}
		if (state[0] == 4)
		{
			drawMaze(mazeGraphics, 1);
		}
		if (state[0] == 5)
		{
			drawMaze(mazeGraphics, 0);
		}

		// Moves the origin to the maze corner (state[70], state[71]) for the maze-relative drawing
		// below.
		screenGraphics.translate(state[70] - screenGraphics.getTranslateX(),
			state[71] - screenGraphics.getTranslateY());
		screenGraphics.setClip(0, 0, mazeWidth, mazeHeight);
		screenGraphics.drawImage(frameBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		if (state[73] == 1)
		{
			g.setColor(playerCount <= 1 ? -16711681 : colorTable[playerIndex]);
			if (playerCount <= 1)
			{
				String label = LocalizedStrings.text[129];
				TextRenderer.instance.drawSubstring(g, label, 0, label.length(), mazeWidth >> 1,
					levelInfo[5][0] * 5 - 1, Graphics.HCENTER | Graphics.TOP);
			}
			else
			{
				int start = playerIndex * 7;
				int end = start + 7;
				// Trims trailing spaces from the current player's name.
				while (playerNames[--end] == ' ')
				{
				}
				end++;
				TextRenderer.instance.drawChars(g, playerNames, start, end - start, mazeWidth >> 1,
					levelInfo[5][0] * 5 - 1, Graphics.HCENTER | Graphics.TOP);
			}
		}
		if (state[72] == 1)
		{
			g.setColor(playerCount <= 1 ? -256 : colorTable[playerIndex]);
			TextRenderer.instance.drawString(g, LocalizedStrings.text[130], mazeWidth >> 1, levelInfo[5][1] * 5 - 1,
				Graphics.HCENTER | Graphics.TOP);
		}

		drawPowerPellets(screenGraphics, levelInfo[6][0], levelInfo[6][2], levelInfo[6][1], levelInfo[6][3]);

		if (state[75] == 1)
		{
			drawGameOverLabel(screenGraphics);
		}
		// state[88] is 1 while the eaten fruit's value shows and 2 while the fruit itself shows.
		if (state[88] == 1)
		{
			int fruit = 83 + levelRow[0];
			drawSprite(screenGraphics, fruit, mazeWidth - spriteRects[(fruit << 2) + 2] >> 1,
				levelInfo[1][1] * 5 + spriteOffsets[2]);
		}
		else if (state[88] == 2)
		{
			drawSprite(screenGraphics, 75 + levelRow[0], mazeWidth - spriteOffsets[0] >> 1,
				levelInfo[1][1] * 5 + spriteOffsets[1]);
		}
		if (state[27] != 0)
		{
			// Frightened ghosts and eyes (mode above 1) are drawn before the player and normal
			// ghosts after, so normal ghosts cover the player.
			for (int i = 0; i < 4; i++)
			{
				int[] actor = actors[i];
				actor[3] = actor[2];
				actor[4] = actor[1];
				ghostScreenX[i] = (actor[3] * 5 >> 3) + spriteOffsets[5];
				ghostScreenY[i] = (actor[4] * 5 >> 3) + spriteOffsets[6];
				if (actors[i][7] > 1)
				{
					drawSprite(screenGraphics, 23 + actor[6], ghostScreenX[i], ghostScreenY[i]);
				}
			}

			// During the ghost-eaten pause the chain's points sprite (91 + chain - 1) replaces the
			// player.
			if (state[13] != 0)
			{
				int points = state[30] + 91 - 1;
				drawSprite(screenGraphics, points, (state[18] * 5 >> 3) - (spriteRects[(points << 2) + 2] >> 1),
					(state[19] * 5 >> 3) - (spriteRects[(points << 2) + 3] >> 1));
			}
			else
			{
				if (state[27] == 1)
				{
					state[21] = speedTable[3][0];
				}
				else if (state[1] == 24 && state[3] == 10)
				{
					// The mouth cycles frames 0 to 3 every frame, or every other frame when
					// state[87] is 3 or less. While blocked it rests on frame 2.
					if (state[63] >= 3)
					{
						if (state[61] == 0)
						{
							state[61] = 2;
						}
					}
					else if (state[6] % (state[87] > 3 ? 1 : 2) == 0)
					{
						state[61] = state[61] + 1 & 3;
					}

					state[21] = speedTable[state[20] + 3][state[61]];
				}

				state[18] = state[22];
				state[19] = state[17];
				drawSprite(screenGraphics, 3 + state[21], (state[18] * 5 >> 3) + spriteOffsets[3],
					(state[19] * 5 >> 3) + spriteOffsets[4]);
			}
			for (int i = 0; i < 4; i++)
			{
				int[] actor = actors[i];
				if (actor[7] == 1)
				{
					drawSprite(screenGraphics, 23 + actor[6], ghostScreenX[i], ghostScreenY[i]);
				}
			}
		}
		// Back to the screen origin for the tags and score.
		screenGraphics.translate(-screenGraphics.getTranslateX(),
			-screenGraphics.getTranslateY());
		screenGraphics.setClip(0, 0, state[59], state[60]);
		int mode = state[1];
		if (mode == 23)
		{
			mode = state[15];
		}
		if (playerCount > 1 && (mode == 24 || mode >= 13 && mode <= 19))
		{
			// player name tags above the ghosts
			for (int i = 3; i >= 0; i--)
			{
				int[] actor = actors[i];
				int notChasing = mode != 24 ? 1 : 0;
				boolean show = false;
				// During phase 24 tags show over frightened ghosts and player-driven normal ones.
				// During the death phases only the catching ghost gets a tag, with the bonus text
				// under it.
				if (actor[7] == 2 ? notChasing == 0
						: actor[7] == 1 && (computerControlled[i] ? notChasing != 0 && activeGhost == i
								: notChasing == 0 || activeGhost == i))
				{
					show = true;
				}
				if (show)
				{
					screenGraphics.setColor(colorTable[playerCount != 1 && i == playerIndex ? 4 : i]);
					int withBonus = notChasing & (activeGhost == i ? 1 : 0);
					char[] tag;
					int offset;
					int length;
					if (computerControlled[i])
					{
						tag = comChars;
						offset = 0;
						length = comChars.length;
					}
					else
					{
						tag = playerNames;
						offset = i * 7;
						for (length = 6; playerNames[offset + length] == ' '; length--)
						{
						}
						length++;
					}
					int halfWidth = length * TextRenderer.instance.lineHeight((byte)1) >> 1;
					int x = ghostScreenX[i] + 5;
					int anchor = Graphics.HCENTER;
					// Tags near the side edges are anchored to that edge, and tags too close to
					// the top move below the ghost.
					if (withBonus == 0)
					{
						if (x + halfWidth >= mazeWidth)
						{
							x = mazeWidth;
							anchor = Graphics.RIGHT;
						}
						else if (x - halfWidth < 0)
						{
							x = 0;
							anchor = Graphics.LEFT;
						}
					}
					int y = ghostScreenY[i] - 1;
					if (withBonus == 0 && y < TextRenderer.instance.lineHeight((byte)1))
					{
						y += 11 + TextRenderer.instance.lineHeight((byte)1);
					}
					int sx = x + state[70];
					int sy = y + state[71];
					TextRenderer.instance.drawChars(screenGraphics, tag, offset, length, sx, sy, anchor | Graphics.BOTTOM);
					if (withBonus != 0)
					{
						int by = sy + (10 + TextRenderer.instance.lineHeight((byte)1));
						TextRenderer.instance.drawString(screenGraphics, bonusText1, sx, by,
							Graphics.HCENTER | Graphics.BOTTOM);
						by++;
						TextRenderer.instance.drawString(screenGraphics, bonusText2, sx, by,
							Graphics.HCENTER | Graphics.TOP);
					}
				}
			}
		}
		drawScoreIfDirty();
	}

	/**
	 * Title and logo are centred with equal gaps k above and between them. Below them the start
	 * prompt shows for 65 frames out of every 128, then the high score times 10.
	 */
	private void drawTitle(Graphics g)
	{
		MenuScreen.redraw = 1;
		if (MenuScreen.redraw != 0)
		{
			g.setClip(0, 0, 176, 204);
			g.setColor(0);
			g.fillRect(0, 0, 176, 204);
		}
		MenuScreen.contentTop = 0;
		MenuScreen.drawTop(g);
		MenuScreen.drawBorders(g);
		MenuScreen.drawSoftkeys(g);

		int j = 204 - MenuScreen.softkeysImage.getHeight() - MenuScreen.topImage.getHeight();
		int rows = LocalizedStrings.paragraphs[3].length;
		int k = (j - (rows * TextRenderer.instance.lineHeight((byte)1) + (rows - 1) * 3) - 10 -
			MenuScreen.titleImage.getHeight() - MenuScreen.logoImage.getHeight()) / 2;
		int x = 176 - MenuScreen.titleImage.getWidth() >> 1;
		int y = MenuScreen.topImage.getHeight() + k;

		g.setClip(0, 0, 176, 204);
		g.drawImage(MenuScreen.titleImage, x, y, 0);
		y += MenuScreen.titleImage.getHeight();

		y += k;
		g.drawImage(MenuScreen.logoImage, 176 - MenuScreen.logoImage.getWidth() >> 1, y, 0);
		y += MenuScreen.logoImage.getHeight();
		y += 5;
		if (state[3] == 3)
		{
			if ((state[6] & 0x7f) < 65)
			{
				screenGraphics.setColor(-65536);
				for (int l = 0; l < LocalizedStrings.paragraphs[3].length; l++)
				{
					TextRenderer.instance.drawString(screenGraphics, LocalizedStrings.paragraphs[3][l],
						state[59] >> 1, y + l * (TextRenderer.instance.lineHeight((byte)1) + 3),
							Graphics.HCENTER | Graphics.TOP);
				}
			}
			else
			{
				screenGraphics.setColor(-1);
				String s = LocalizedStrings.text[81];
				TextRenderer.instance.drawString(screenGraphics, s + " " + state[47] * 10, state[59] >> 1, y,
					Graphics.HCENTER | Graphics.TOP);
			}
		}
		screenGraphics.setColor(-65536);
		screenGraphics.setColor(-1);
	}

	/**
	 * Box height is 8 + (line height + 3) * n - 3, centred vertically in 204 pixels.
	 */
	private static void drawMessageBox(Graphics g, String[] lines)
	{
		g.setClip(0, 0, 176, 204);
		int k = TextRenderer.instance.lineHeight((byte)1);
		int j = 8 + (k + 3) * lines.length - 3;
		int i = 204 - j >> 1;
		g.setClip(0, 0, 176, 204);
		g.setColor(0);
		g.fillRect(10, i, 156, j);
		g.setColor(65751);
		g.drawRect(10, i, 155, j - 1);
		g.setColor(65535);
		i += 4;
		for (int n = 0; n < lines.length; n++)
		{
			TextRenderer.instance.drawString(g, lines[n], state[59] >> 1, i,
				Graphics.HCENTER | Graphics.TOP);
			i += k + 3;
		}
	}

	/**
	 * Blinks the selection for 550 ms, with blink 1 and 2 alternating every 125 ms. It then clears
	 * keys and locks input so the confirming key is not reused.
	 */
	public final void loopWaitFrames()
	{
		long start;
		long now = start = System.currentTimeMillis();
		MenuScreen.blink = 1;
		while (now - start < 550L)
		{
			if (MenuScreen.animating)
			{
				MenuScreen.redraw = 1;
			}
			repaint();
			serviceRepaints();
			if (((now = System.currentTimeMillis()) - start) % 250L > 125L)
			{
				MenuScreen.blink = 2;
				continue;
			}
			MenuScreen.blink = 1;
		}

		MenuScreen.blink = 0;
		pollKeys();
		MenuScreen.redraw = 2;
		lastKey = 9999;
		state[9] = state[7] = state[8] = 0;
		inputLocked = true;
		pendingCommand = null;
	}

	/**
	 * Screen -2 draws only the progress bar. Otherwise the translation and clip are reset, soft
	 * keys are set for a changed screen, and the screen number picks what to draw.
	 */
	public final void paint(Graphics g)
	{
		if (state[3] == -2)
		{
			state[42] += 10;
			if (state[42] > 100)
			{
				state[42] = 100;
			}
			drawProgress(g);
			return;
		}
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, getWidth(), getHeight());
		g.setFont(gameFont);
		screenGraphics = g;
		onScreenChanged(state[3]);
		switch (state[3])
		{
			case -1:
				g.setClip(0, 0, 176, 204);
				g.setColor(-16777216);
				g.fillRect(0, 0, state[59], state[60]);
				g.setColor(-1);
				int textTop = state[60] - ((state[92] << 1) + 6) >> 1;
				g.drawString(titleText, state[59] >> 1, textTop, Graphics.HCENTER | Graphics.TOP);
				return;

			case 0:
				if (localizer != null)
				{
					state[42] += 5;
					if (state[42] > 100)
					{
						state[42] = 100;
					}
					drawProgress(g);
					return;
				}
				MenuScreen.paint(g, gameFont);
				return;

			case 1:
				drawProgress(screenGraphics);
				break;

			case 2:
				drawSlice(screenGraphics);
				break;

			case 3:
				drawTitle(screenGraphics);
				break;

			case 4:
			case 6:
			case 11:
			case 14:
			case 16:
			case 18:
			case 22:
			case 24:
			case 27:
			case 28:
			case 30:
			case 38:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
				if (state[3] == 52)
				{
					if (MenuScreen.disabled[15] == null)
					{
						MenuScreen.disabled[15] = new boolean[5];
					}
					if (MenuScreen.fromTitle)
					{
						MenuScreen.disabled[15][MenuScreen.indexOf(59)] = false;
						MenuScreen.disabled[15][MenuScreen.indexOf(102)] = false;
					}
					else
					{
						MenuScreen.disabled[15][MenuScreen.indexOf(59)] = true;
						MenuScreen.disabled[15][MenuScreen.indexOf(102)] = true;
					}
					if (!highScoresEnabled)
					{
						MenuScreen.disabled[15][1] = true;
					}
				}
				if (state[3] == 55 && languageLoading)
				{
					state[42] += 10;
					if (state[42] > 100)
					{
						state[42] = 100;
					}
					drawProgress(g);
					break;
				}
				MenuScreen.paint(screenGraphics, gameFont);
				break;

			case 5:
			case 7:
			case 17:
			case 25:
			case 26:
			case 29:
			case 31:
			case 32:
			case 57:
				ScreenManager.paint(screenGraphics);
				break;

			case 10:
				drawGame(screenGraphics);
				break;

			case 12:
			case 34:
				screenGraphics.setColor(ScreenManager.backColor);
				screenGraphics.fillRect(0, 0, state[59], getHeight());
				screenGraphics.setColor(ScreenManager.textColor);
				int top = state[60] - (TextRenderer.instance.lineHeight((byte)1) +
					9 + overlayImage.getHeight()) >> 1;
				MenuScreen.contentTop = 0;
				MenuScreen.drawTop(g);
				MenuScreen.drawBorders(g);
				MenuScreen.drawSoftkeys(g);
				int imageY = top + (TextRenderer.instance.lineHeight((byte)1) + 9);
				int imageX = state[59] - overlayImage.getWidth() >> 1;
				screenGraphics.drawImage(overlayImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
				int markY = 0;
				int markX = 0;
				// Two cells across, with a 2-pixel border and 12 pixels between. The yellow
				// 3-pixel frame marks colorIndex, and after confirming it blinks red every 8
				// frames.
				int cell = (overlayImage.getWidth() - 2 - 12) / 2;
				if (colorIndex > 1)
				{
					markY = cell + 2 + 6;
				}
				if ((colorIndex & 1) != 0)
				{
					markX = cell + 2 + 6;
				}
				g.setColor(16776960);
				g.fillRect(imageX + markX, imageY + markY, cell + 3, 3);
				g.fillRect(imageX + markX, imageY + markY + cell + 3, cell + 3, 3);
				g.fillRect(imageX + markX, imageY + markY, 3, cell + 3);
				g.fillRect(imageX + markX + cell + 3, imageY + markY, 3, cell + 3 + 3);
				if (state[85] <= 2000 && (state[6] & 7) < 4)
				{
					g.setColor(16711680);
					g.fillRect(imageX + markX, imageY + markY, cell + 3, 3);
					g.fillRect(imageX + markX, imageY + markY + cell + 3, cell + 3, 3);
					g.fillRect(imageX + markX, imageY + markY, 3, cell + 3);
					g.fillRect(imageX + markX + cell + 3, imageY + markY, 3, cell + 3 + 3);
				}
				if (netMode == 0)
				{
					break;
				}
				drawMessageBox(screenGraphics, LocalizedStrings.paragraphs[4]);
				break;

			case 13:
				if (state[0] == 2)
				{
					drawHud(screenGraphics);
					mazeGraphics.setColor(-16777216);
					mazeGraphics.fillRect(0, 0, mazeWidth, mazeHeight);
					drawFruitBar(screenGraphics);
					state[52] = 1;
					state[0] = 0;
				}

				// Cutscenes draw into the maze buffer with x in 1/16 pixels (>> 4). state[77] is
				// the stage: stages 0 and 1 run the opening chase leftward until the second figure
				// is past -16 pixels.
				mazeGraphics.translate(state[68] - mazeGraphics.getTranslateX(),
						state[69] - mazeGraphics.getTranslateY());
				mazeGraphics.setColor(-16777216);
				mazeGraphics.fillRect(0, mazeHeight / 2 - 16, mazeWidth, 32);

				cutscene: switch (state[76])
				{
					case 1:
						switch (state[77])
						{
							case 0:
								state[78] = mazeWidth << 4;
								state[79] = mazeHeight / 2;
								state[80] = 0;
								state[81] = mazeWidth + 50 << 4;
								state[82] = mazeHeight / 2;
								state[83] = 8;
								state[77]++;
								break;

							case 1:
								break;

							// Stage 2 sets up the return run and falls into stage 3, where the
							// pair crosses rightward.
							case 2:
								state[78] = -1952;
								state[79] = mazeHeight / 2 - 16;
								state[80] = 4;
								state[81] = -896;
								state[82] = mazeHeight / 2;
								state[83] = 10;
								state[77]++;

							case 3:
								drawPac(mazeGraphics, state[83], state[81] >> 4, state[82]);
								drawPac(mazeGraphics, state[80], state[78] >> 4, state[79]);
								state[78] += 80;
								state[81] += 68;
								state[80]++;
								if (state[80] == 8)
								{
									state[80] = 4;
								}
								state[83]++;
								if (state[83] == 12)
								{
									state[83] = 10;
								}
								break cutscene;

							default:
								break cutscene;
						}
						drawPac(mazeGraphics, state[80], state[78] >> 4, state[79]);
						drawPac(mazeGraphics, state[83], state[81] >> 4, state[82]);
						state[78] -= 63;
						state[81] -= 78;
						state[80]++;
						if (state[80] == 4)
						{
							state[80] = 0;
						}
						state[83]++;
						if (state[83] == 10)
						{
							state[83] = 8;
						}
						if (state[81] < -256)
						{
							state[77]++;
						}
						break;

					// Cutscene 2: the chase runs left until the follower reaches the centre.
					// Stages 2 to 5 then play fixed frames at the centre for set frame counts,
					// kept in state[84].
					case 2:
						switch (state[77])
						{
							case 0:
								state[78] = mazeWidth << 4;
								state[79] = mazeHeight / 2;
								state[80] = 0;
								state[81] = mazeWidth + (state[59] >> 1) << 4;
								state[82] = mazeHeight / 2;
								state[83] = 8;
								state[77]++;
								break;

							case 1:
								break;

							case 2:
								drawPac(mazeGraphics, state[80], state[78] >> 4, state[79]);
								drawPac(mazeGraphics, state[84] / 6 + 18, (state[59] >> 1) + 8, mazeHeight / 2 + 6);
								drawPac(mazeGraphics, state[83], state[81] >> 4, state[82]);
								state[78] -= 63;
								state[81] -= 12;
								state[80]++;
								if (state[80] == 4)
								{
									state[80] = 0;
								}
								if ((state[84] & 1) == 0)
								{
									state[83]++;
								}
								if (state[83] == 10)
								{
									state[83] = 8;
								}
								state[84]++;
								if (state[84] == 23)
								{
									state[77]++;
									state[84] = 0;
								}
								break cutscene;

							case 3:
								drawPac(mazeGraphics, 22, (state[59] >> 1) + 8, mazeHeight / 2 + 6);
								drawPac(mazeGraphics, state[83], state[81] >> 4, state[82]);
								state[84]++;
								if (state[84] == 16)
								{
									state[77]++;
									state[84] = 0;
								}
								break cutscene;

							case 4:
								drawPac(mazeGraphics, 23, (state[59] >> 1) + 8, mazeHeight / 2 + 6);
								drawPac(mazeGraphics, 12, state[81] >> 4, state[82]);
								state[84]++;
								if (state[84] == 13)
								{
									state[77]++;
									state[84] = 0;
								}
								break cutscene;

							case 5:
								drawPac(mazeGraphics, 23, (state[59] >> 1) + 8, mazeHeight / 2 + 6);
								drawPac(mazeGraphics, 13, state[81] >> 4, state[82]);
								break cutscene;

							default:
								break cutscene;
						}
						drawPac(mazeGraphics, 18, (state[59] >> 1) + 8, mazeHeight / 2 + 6);
						drawPac(mazeGraphics, state[80], state[78] >> 4, state[79]);
						drawPac(mazeGraphics, state[83], state[81] >> 4, state[82]);
						state[78] -= 63;
						state[81] -= 78;
						state[80]++;
						if (state[80] == 4)
						{
							state[80] = 0;
						}
						state[83]++;
						if (state[83] == 10)
						{
							state[83] = 8;
						}
						if (state[81] >> 4 <= (state[59] >> 1) + 8)
						{
							state[81] = (state[59] >> 1) + 8 << 4;
							state[77]++;
							state[84] = 6;
						}
						break;

					// Cutscene 3: the same opening chase, then a single figure crosses rightward
					// with alternating step sizes.
					case 3:
						switch (state[77])
						{
							case 0:
								state[78] = mazeWidth << 4;
								state[79] = mazeHeight / 2;
								state[80] = 0;
								state[81] = mazeWidth + 50 << 4;
								state[82] = mazeHeight / 2;
								state[83] = 8;
								state[77]++;
								break;

							case 1:
								break;

							case 2:
								state[81] = -896;
								state[82] = mazeHeight / 2;
								state[83] = 10;
								state[77]++;
								state[84] = 0;

							case 3:
								drawPac(mazeGraphics, state[83], state[81] >> 4, state[82]);
								if ((state[84] & 1) == 0)
								{
									state[81] += 110;
								}
								else
								{
									state[81] += 46;
								}
								state[83]++;
								if (state[83] == 18)
								{
									state[83] = 16;
								}
								state[84]++;
								break cutscene;

							default:
								break cutscene;
						}
						drawPac(mazeGraphics, state[80], state[78] >> 4, state[79]);
						drawPac(mazeGraphics, state[83], state[81] >> 4, state[82]);
						state[78] -= 78;
						state[81] -= 78;
						state[80]++;
						if (state[80] == 4)
						{
							state[80] = 0;
						}
						state[83]++;
						if (state[83] == 16)
						{
							state[83] = 14;
						}
						if (state[81] < -256)
						{
							state[77]++;
						}
						break;

					default:
						break;
				}

				screenGraphics.drawImage(frameBuffer, state[70], state[71],
					Graphics.TOP | Graphics.LEFT);
				mazeGraphics.translate(-state[68], -state[69]);
				drawScoreIfDirty();
				break;

			case 19:
				screenGraphics.setColor(-16777216);
				screenGraphics.fillRect(0, 0, state[59], state[60]);
				screenGraphics.setColor(-1);
				int y = state[60] - ((state[92] << 1) + 6) >> 1;
				TextRenderer.instance.drawString(screenGraphics, titleText, state[59] >> 1, y,
					Graphics.HCENTER | Graphics.TOP);
				y += state[92] + 6;
				TextRenderer.instance.drawString(screenGraphics, subtitleText, state[59] >> 1, y,
					Graphics.HCENTER | Graphics.TOP);
				break;

			case 23:
				NameEntry.paint(screenGraphics, gameFont);
				break;

			case 50:
				screenGraphics.setColor(-16777216);
				screenGraphics.setClip(0, 0, 176, 204);
				screenGraphics.fillRect(0, 0, 176, 204);
				if (frameImages[frameIndex] == null)
				{
					break;
				}
				int k = 176 - frameImages[frameIndex].getWidth() >> 1;
				int l = 204 - (frameImages[frameIndex].getHeight() + 38) >> 1;
				screenGraphics.setColor(-1);
				screenGraphics.fillRect(0, l + 70, state[59], 19);
				screenGraphics.drawImage(frameImages[frameIndex], k, l, Graphics.TOP | Graphics.LEFT);
				if (System.currentTimeMillis() - lastSplashTime <= 90L && lastSplashTime != 0L)
				{
					break;
				}
				frameIndex = (frameIndex + 1) % 4;
				lastSplashTime = System.currentTimeMillis();
				break;

			case 51:
				MenuScreen.paint(g, gameFont);
				return;

			case 58:
				drawScoreTable(screenGraphics);
				break;

			case 59:
				MenuScreen.paint(screenGraphics, gameFont);
				if (isNetworkBusy())
				{
					endGameNow();
					break;
				}
				if (pendingWait == Integer.MAX_VALUE)
				{
					state[3] = savedScreen;
					MenuScreen.menu = savedMenu;
					if (state[3] == 10)
					{
						music.resume();
						state[0] = 2;
					}
					return;
				}
				break;

			default:
				break;
		}
		if (state[3] != 0 && state[3] != -1 && state[3] != 1 && state[3] != 2 &&
				state[3] != 50)
		{
			state[0] = 0;
		}
		// In multi-player a pending wait swaps in the waiting screen (59), saving the current
		// screen and menu.
		if (playerCount > 1 && pendingWait != Integer.MAX_VALUE && state[3] != 7 &&
				state[3] != 31 && state[3] != 59)
		{
			clearCommands();
			savedScreen = state[3];
			savedMenu = MenuScreen.menu;
			state[3] = 59;
			MenuScreen.menu = 12;
			repaint();
		}

		if (!ScreenManager.painted)
		{
			ScreenManager.scroll = 0;
		}

		ScreenManager.painted = false;
		drawDebugLines(screenGraphics);
	}

	/**
	 * Splits on the separator and drops a trailing empty field: "a,,b," gives "a", "", "b". Null
	 * gives an empty vector.
	 */
	private static Vector splitCsv(String s, char separator)
	{
		Vector v = new Vector<>();
		if (s == null || s == "")
		{
			return v;
		}
		int start = 0;
		int pos;
		while ((pos = s.indexOf(separator, start)) >= 0)
		{
			v.addElement(s.substring(start, pos));
			start = pos + 1;
		}

		if (start < s.length())
		{
			v.addElement(s.substring(start));
		}

		return v;
	}

	private void parseScores(String s)
	{
		scoreRows = splitCsv(s, ',');
	}

	private void drawScoreTable(Graphics g)
	{
		MenuScreen.redraw = 1;
		g.setColor(0);
		g.setClip(0, 0, state[59], state[60]);
		g.fillRect(0, 0, state[59], state[60]);
		MenuScreen.contentTop = 0;
		MenuScreen.drawTop(g);
		MenuScreen.drawHeader(g, new String[]
			{
				LocalizedStrings.text[82]
			});
		if (scoreRows.size() < 2)
		{
			return;
		}
		// rows: own rank, row count, then rank/name/score triples
		int i = MenuScreen.contentTop + 10 - 5;
		String name = (String)scoreRows.elementAt(0);
		int rank = Integer.parseInt((String)scoreRows.elementAt(1));
		int maxPos = 0;
		// Rank labels are right-aligned on the widest one, and scores right-aligned 14 pixels from
		// the right edge. The row whose rank equals element 0 is drawn in red.
		for (int row = 0; row < rank; row++)
		{
			String pos = (String)scoreRows.elementAt(2 + row * 3 + 0) + ". ";
			int w;
			if ((w = TextRenderer.instance.stringWidth(pos, (byte)1)) > maxPos)
			{
				maxPos = w;
			}
		}

		for (int row = 0; row < rank; row++)
		{
			String pos = (String)scoreRows.elementAt(2 + row * 3 + 0);
			if (pos.equals(name))
			{
				g.setColor(16711680);
			}
			else
			{
				g.setColor(MenuScreen.textColor);
			}

			pos = pos + ". ";
			String player = (String)scoreRows.elementAt(2 + row * 3 + 1);
			String score = (String)scoreRows.elementAt(2 + row * 3 + 2);
			int x = 15 + maxPos - TextRenderer.instance.stringWidth(pos, (byte)1);

			TextRenderer.instance.drawString(g, pos, x, i, 0);
			TextRenderer.instance.drawString(g, player, 15 + maxPos, i, 0);

			x = state[59] - 4 - 11 + 1 - TextRenderer.instance.stringWidth(score, (byte)1);
			TextRenderer.instance.drawString(g, score, x, i, 0);
			i += TextRenderer.instance.lineHeight((byte)1) + 3;
		}

		MenuScreen.drawBorders(g);
		MenuScreen.drawSoftkeys(g);
	}

	/**
	 * state[52] marks the score as changed; the score is redrawn above the maze's right edge only
	 * then.
	 */
	private void drawScoreIfDirty()
	{
		if (state[52] == 1)
		{
			int j = state[71] - 8 - 1;
			screenGraphics.setColor(colorTable[playerIndex]);
			drawNumber(screenGraphics, state[11] * 10, state[70] + mazeWidth - 8, j);
			state[52] = 0;
		}
	}

	/**
	 * Draws rectangle sprite of spriteRects at (x, y), top-left anchored.
	 */
	public final void drawSprite(Graphics g, int sprite, int x, int y)
	{
		sprite <<= 2;
		g.drawRegion(spriteSheet, spriteRects[sprite++], spriteRects[sprite++], spriteRects[sprite++],
			spriteRects[sprite], Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
	}

	private void drawPac(Graphics g, int frame, int x, int y)
	{
		frame <<= 2;
		g.drawRegion(pacSheet, pacRects[frame++], pacRects[frame++], pacRects[frame++],
			pacRects[frame], Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
	}

	private void drawIcon(Graphics g, int icon, int x, int y)
	{
		icon <<= 2;
		g.setClip(0, 0, 176, 204);
		g.drawRegion(ghostSheet, ghostRects[icon++], ghostRects[icon++], ghostRects[icon++],
			ghostRects[icon], Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
	}

	private void drawMazeLayer(Graphics g, int layer, int x, int y)
	{
		g.setClip(x, y, mazeWidth, mazeHeight);
		if (layer == 0)
		{
			g.setColor(levelColors[colorIndex]);
		}
		else
		{
			g.setColor(16777215);
		}
		g.fillRect(x, y, mazeWidth, mazeHeight);
		g.drawImage(mazeSheet, x, y, 0);
	}

	/**
	 * Draws right to left, 7 pixels per digit; 0 still draws one digit.
	 */
	private static void drawNumber(Graphics g, int value, int x, int y)
	{
		do
		{
			int digit = value % 10;
			value /= 10;
			TextRenderer.instance.drawDigit(g, x, y, digit);
			x -= 7;
		}
		while (value != 0);
	}

	/**
	 * Bit 0 of i picks the white layer and its absence the coloured one; bit 1 adds pellets and
	 * the door bar. The pellet loop skips the two tunnel columns at the end of each row.
	 */
	private void drawMaze(Graphics g, int i)
	{
		g.setClip(0, 0, 176, 204);
		g.setColor(0);
		g.fillRect(0, 0, 176, 204);
		if ((i & 1) == 0)
		{
			drawMazeLayer(g, 0, 0, 0);
		}
		else
		{
			drawMazeLayer(g, 1, 0, 0);
		}
		if ((i & 2) == 2)
		{
			int index = 0;
			for (int row = 0; row < mazeRows; row++)
			{
				for (int col = 0; col < mazeCols; col++)
				{
					if ((mazeTiles[index] & 0xf) < 3)
					{
						drawSprite(g, mazeTiles[index] & 0xf, col * 5, row * 5);
					}
					index++;
				}

				index += 2;
			}

			g.setColor(-82434);
			g.fillRect(levelInfo[2][0] * 5 + spriteOffsets[7], levelInfo[2][1] * 5 + spriteOffsets[8],
				spriteOffsets[9], spriteOffsets[10]);
		}
	}

	/**
	 * Single player draws one score line. Multi-player draws slots 4 down to 0, each with an icon
	 * and name; slots without a player get a placeholder glyph.
	 */
	private void drawHud(Graphics g)
	{
		g.setClip(0, 0, 176, 204);
		g.setColor(-16777216);
		g.fillRect(0, 0, 176, 204);
		drawSoftKeys(g);
		for (int i = playerCount == 1 ? 0 : 4; i >= 0; i--)
		{
			int y = state[71] - 8 - 1;
			int j = colorTable[i];
			g.setColor(j);
			if (i < playerCount)
			{
				drawNumber(g, readInt(recordings[i], 6, 3) * 10, state[70] + mazeWidth - 8, y);
				drawLives(g, i);
			}
			else
			{
				TextRenderer.instance.drawDigit(g, state[70] + mazeWidth - 8, y, 52);
			}
			int x;
			if ((x = hudRects[10] + 1) < state[70])
			{
				x = state[70];
			}
			char[] label;
			int offset;
			int length;
			if (playerCount == 1)
			{
				label = oneUpChars;
				offset = 0;
				length = 3;
			}
			else
			{
				label = playerNames;
				offset = i * 7;
				length = 7;
				drawIcon(g, i == playerIndex ? 5 : i, x, y + 1);
				x += 8;
			}
			g.setColor(j);
			TextRenderer.instance.drawChars(g, label, offset, length, x + 2, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	private void drawGameOverLabel(Graphics g)
	{
		g.setColor(playerCount < 2 ? -65536 : colorTable[playerIndex]);
		TextRenderer.instance.drawString(g, LocalizedStrings.text[120], mazeWidth >> 1, levelInfo[5][1] * 5 - 1,
			Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * Other players show the two life bits of snapshot byte 9, plus one more while their phase is
	 * neither 26 nor 0. At most 3 icons are drawn, right to left, 8 pixels apart.
	 */
	private void drawLives(Graphics g, int i)
	{
		if (i < playerCount)
		{
			int x = state[70] + 16 + 1;
			int j;
			if (i == playerIndex)
			{
				j = state[28];
			}
			else
			{
				j = recordings[i][9] >> 2 & 3;
				byte status;
				if ((status = recordings[i][0]) != 26 && status != 0)
				{
					j++;
				}
			}
			if (j > 3)
			{
				j = 3;
			}

			int y = state[71] + mazeHeight + 1;
			g.setColor(-16777216);
			g.setClip(x - 16, y, 24, 8);
			g.fillRect(x - 16, y, 24, 8);
			for (; j > 0; j--)
			{
				drawIcon(g, 25, x, y);
				x -= 8;
			}
		}
	}

	/**
	 * Shows fruit for levels state[25] - 5 to state[25], at most six, 9 pixels apart, with the
	 * oldest nearest the right edge. Levels past 20 reuse row 20.
	 */
	private void drawFruitBar(Graphics g)
	{
		int i;
		if ((i = state[25] - 5) < 0)
		{
			i = 0;
		}
		for (int j = i; j <= state[25]; j++)
		{
			int k = j;
			if (j > 20)
			{
				k = 20;
			}
			drawIcon(g, 17 + levelParams[k][0], state[70] + mazeWidth - (ghostRects[70] + 1) * (1 + (j - i)),
				state[71] + mazeHeight + 1);
		}
	}

	/**
	 * During play each power pellet blinks, showing as empty (sprite 0) in alternate 256 ms spans.
	 */
	private void drawPowerPellets(Graphics g, int x1, int y1, int x2, int y2)
	{
		int sprite;
		if (((int)System.currentTimeMillis() & 0x100) != 0 && state[27] >= 2 && state[3] == 10)
		{
			sprite = 0;
		}
		else
		{
			sprite = 2;
		}
		if ((mazeTiles[y1 * (mazeCols + 2) + x1] & 0xf) == 2)
		{
			drawSprite(g, sprite, x1 * 5, y1 * 5);
		}
		if ((mazeTiles[y1 * (mazeCols + 2) + x2] & 0xf) == 2)
		{
			drawSprite(g, sprite, x2 * 5, y1 * 5);
		}
		if ((mazeTiles[y2 * (mazeCols + 2) + x1] & 0xf) == 2)
		{
			drawSprite(g, sprite, x1 * 5, y2 * 5);
		}
		if ((mazeTiles[y2 * (mazeCols + 2) + x2] & 0xf) == 2)
		{
			drawSprite(g, sprite, x2 * 5, y2 * 5);
		}
	}

	/**
	 * If the platform rejects a code, the negated code is tried. Codes 1, 2, 5, 6 and 20 and
	 * number keys 2, 4, 5, 6, 8 are then forced to fixed actions.
	 */
	public final int getGameAction(int i)
	{
		int j = -28263;
		try
		{
			j = super.getGameAction(i);
		}
		catch (Exception e)
		{
			try
			{
				j = super.getGameAction(-i);
			}
			catch (Exception ignore)
			{
			}
		}
		if (i == 1)
		{
			j = Canvas.UP;
		}
		else if (i == 5)
		{
			j = Canvas.RIGHT;
		}
		else if (i == 6)
		{
			j = Canvas.DOWN;
		}
		else if (i == 2)
		{
			j = Canvas.LEFT;
		}
		else if (i == 20)
		{
			j = Canvas.FIRE;
		}
		if (i == Canvas.KEY_NUM2)
		{
			j = Canvas.UP;
		}
		else if (i == Canvas.KEY_NUM6)
		{
			j = Canvas.RIGHT;
		}
		else if (i == Canvas.KEY_NUM8)
		{
			j = Canvas.DOWN;
		}
		else if (i == Canvas.KEY_NUM4)
		{
			j = Canvas.LEFT;
		}
		else if (i == Canvas.KEY_NUM5)
		{
			j = Canvas.FIRE;
		}

		return j;
	}

	/**
	 * Negative key codes are folded positive before any test.
	 */
	public final void keyPressed(int key)
	{
		if (key < 0)
		{
			key = -key;
		}
		inputLocked = false;
		lastKey = key;
		keyDown = false;
		keyUp = false;

		// On the multi-player pause screens (11, 18), without multiMode, only soft keys 21 and 22
		// are handled.
		if (state[3] != 11 && state[3] != 18 || playerCount <= 1 || multiMode || key == 22 || key == 21)
		{
			Command command = null;
			try
			{
				if (key == 21)
				{
					command = (Command)commands.firstElement();
				}
				else if (commands.size() > 1 && key == 22)
				{
					command = (Command)commands.lastElement();
				}

				// On screens 34 and 38 the select soft key acts as the fire key code 20.
				if (command == cmdSelect && (state[3] == 34 || state[3] == 38))
				{
					command = null;
					key = 20;
				}
				if (command != null && command != cmdBlank && (playerCount < 2 || state[3] != 10 && state[3] != 17))
				{
					if (playerCount > 1 && multiMode)
					{
						if (state[3] != 11)
						{
							if (state[3] == 52 && command == cmdSelect)
							{
								queueCommand(command);
								return;
							}
							queueCommand(command);
							return;
						}
						if (command == cmdBack || command == cmdSelect && MenuScreen.item == MenuScreen.indexOf(98))
						{
							pendingKeys = 8;
							return;
						}
						if (command == cmdSelect)
						{
							queueCommand(command);
							return;
						}
					}
					else
					{
						queueCommand(command);
					}
					return;
				}
			}
			catch (Exception ignore)
			{
			}
			if (state[3] == 34 && netMode != 0 && command != cmdBack)
			{
				lastKey = 9999;
				return;
			}
			int i = 0;
			try
			{
				i = getGameAction(key);
			}
			catch (IllegalArgumentException ignore)
			{
			}
			// Only bits 1 to 24 of keyState survive a new press.
			keyState &= 0x1fffffe;
			if (state[3] == 23)
			{
				keyState |= NameEntry.keyMask(key, i);
			}

			if (playerCount > 1 && state[3] == 11 && (key == 21 || key == 20 || i == Canvas.FIRE) && multiMode)
			{
				if (MenuScreen.item == MenuScreen.indexOf(98))
				{
					pendingKeys = 8;
					lastKey = 9999;
					return;
				}
			}
			else
			{
				// Left and right are not turned into requests on the pause, options and language
				// screens, where MenuScreen reads them from state[9] instead.
				if (i == Canvas.LEFT && state[3] != 11 && state[3] != 52 && state[3] != 55)
				{
					pendingKeys = 4;
					return;
				}
				if (i == Canvas.RIGHT && state[3] != 11 && state[3] != 52 && state[3] != 55)
				{
					pendingKeys = 8;
					return;
				}
				if (i == Canvas.UP)
				{
					pendingKeys = 1;
					return;
				}
				if (i == Canvas.DOWN)
				{
					pendingKeys = 2;
					return;
				}
				if (i == Canvas.FIRE && (playerCount < 2 || state[3] != 10 && state[3] != 17))
				{
					pendingKeys = 16;
					return;
				}
				// In multi-player the left soft key during play asks for a pause, saving the
				// current request first.
				if (key == 21 && playerCount > 1 && (state[3] == 10 || state[3] == 17))
				{
					if (state[3] == 10)
					{
						savedKeys = pendingKeys;
					}
					waitingPlayer = true;
					pendingKeys = 16;
				}
			}
			return;
		}
	}

	public final void keyRepeated(int key)
	{
	}

	/**
	 * Name entry releases exactly the bits its press set.
	 */
	public final void keyReleased(int key)
	{
		if (key < 0)
		{
			key = -key;
		}
		if (keyDown)
		{
			lastKey = 9999;
		}
		else
		{
			keyUp = true;
		}

		int i = 0;
		try
		{
			i = getGameAction(key);
		}
		catch (IllegalArgumentException ignore)
		{
		}

		if (state[3] == 23)
		{
			keyState &= ~NameEntry.keyMask(key, i);
		}
	}

	/**
	 * Turns pendingKeys into a direction: fire while waiting first, then right (0), left (2), down
	 * (1), up (3). A request made while waiting gets 8 added and clears pendingKeys.
	 */
	private void recordInput()
	{
		int direction = -1;
		if (waitingPlayer && (pendingKeys & 16) != 0)
		{
			direction = 4;
		}
		else if ((pendingKeys & 8) != 0)
		{
			direction = 0;
		}
		else if ((pendingKeys & 4) != 0)
		{
			direction = 2;
		}
		else if ((pendingKeys & 2) != 0)
		{
			direction = 1;
		}
		else if ((pendingKeys & 1) != 0)
		{
			direction = 3;
		}
		if (direction != -1)
		{
			if (waitingPlayer)
			{
				direction |= 8;
				pendingKeys = 0;
			}
			ghostDirs[activePlayer + (playerCount > 1 ? 5 : 0)] = direction;
		}
	}

	/**
	 * Maps the last key's game action a to bit 1 << a: UP 1 → 2, LEFT 2 → 4, RIGHT 5 → 32, DOWN 6
	 * → 64, FIRE 8 → 256. Raw codes then override the result.
	 */
	private int pollKeys()
	{
		int i = 0;
		try
		{
			if (lastKey != 9999)
			{
				switch (getGameAction(lastKey))
				{
					case Canvas.UP:
						i = 2;
						break;

					case Canvas.LEFT:
						i = 4;
						break;

					case Canvas.RIGHT:
						i = 32;
						break;

					case Canvas.DOWN:
						i = 64;
						break;

					case Canvas.FIRE:
						i = 256;
						break;

					default:
						break;
				}
			}
		}
		catch (Exception ignore)
		{
		}
		// Fixed codes replace the platform mapping: 1, 2, 5, 6 and 20, and the number keys 2, 4,
		// 5, 6, 8.
		switch (lastKey)
		{
			case 1:
				i = 2;
				break;

			case 2:
				i = 4;
				break;

			case 5:
				i = 32;
				break;

			case 6:
				i = 64;
				break;

			case 20:
				i = 256;
				break;

			case Canvas.KEY_NUM2:
				i = 2;
				break;

			case Canvas.KEY_NUM4:
				i = 4;
				break;

			case Canvas.KEY_NUM5:
				i = 256;
				break;

			case Canvas.KEY_NUM6:
				i = 32;
				break;

			case Canvas.KEY_NUM8:
				i = 64;
				break;

			default:
				break;
		}
		if (keyUp)
		{
			lastKey = 9999;
		}
		keyDown = true;
		return i;
	}

	/**
	 * First recorded direction, scanning from the highest slot down, as the same key bits pollKeys
	 * returns; 0 when none.
	 */
	private int readDirection()
	{
		int i = 0;
		for (int j = playerCount - 1; j >= 0; j--)
		{
			switch (readRecordedInput(j))
			{
				case 0:
					i = 32;
					break;

				case 1:
					i = 64;
					break;

				case 2:
					i = 4;
					break;

				case 3:
					i = 2;
					break;

				case 4:
					i = 256;
					break;

				default:
					break;
			}
			if (i != 0)
			{
				break;
			}
		}

		return i;
	}

	/**
	 * Recorded input for slot i after mapPlayerIndex: -1 with no input, 4 for fire, otherwise the
	 * requested direction.
	 */
	private int readRecordedInput(int i)
	{
		int j = -1;
		byte[] buf = netMode == 0 ? demoKeyMap : liveKeyMap;

		int l = mapPlayerIndex(i);
		if ((buf[0] & 4 << l) != 0)
		{
			if ((buf[0] & 0x80) != 0)
			{
				j = 4;
			}
			else
			{
				j = ghostDirs[l];
			}
		}
		return j;
	}

	/**
	 * Exit outside the title stops the game at once.
	 */
	private void queueCommand(Command command)
	{
		pendingCommand = command;
		if (command != cmdBlank)
		{
			if (command == cmdExit && state[3] != 3)
			{
				stopGame();
				return;
			}
			pendingCommand = command;
		}
	}

	private void clearCommands()
	{
		removeCommand(cmdBack);
		removeCommand(cmdPause);
		removeCommand(cmdExit);
		removeCommand(cmdMenu);
		removeCommand(cmdBlank);
		removeCommand(cmdHelp);
		removeCommand(cmdSave);
		removeCommand(cmdAlt);
		removeCommand(cmdSelect);
		removeCommand(cmdOk);
		commands.removeAllElements();
	}

	/**
	 * Keeps commands in this class's own list without calling the Canvas method; soft keys are
	 * drawn by drawSoftKeys instead.
	 */
	public final void addCommand(Command command)
	{
		try
		{
			commands.addElement(command);
		}
		catch (Exception e)
		{
		}
	}

	public final void removeCommand(Command command)
	{
		try
		{
			commands.removeElement(command);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * The first command's label is drawn at the left and the last one's right-aligned at x 176;
	 * single-space labels are skipped.
	 */
	private void drawSoftKeys(Graphics g)
	{
		if (g == null)
		{
			return;
		}

		int y = state[60] + 1;
		if (commands.size() == 0)
		{
			return;
		}

		g.setFont(gameFont);
		g.setColor(65535);
		String label = ((Command)commands.firstElement()).getLabel();
		String label1 = ((Command)commands.lastElement()).getLabel();
		if (!label.equals(" "))
		{
			TextRenderer.instance.drawString(g, label, 1, y, 0);
		}
		if (!label1.equals(" "))
		{
			int w = TextRenderer.instance.stringWidth(label1, (byte)1);
			TextRenderer.instance.drawString(g, label1, 176 - (w + 1), y, 0);
		}
	}

	private void loadLanguages()
	{
		// the property lists two-letter codes separated by one character
		String s = appProperty("NAMCO-AVAILABLE-LANGUAGES");
		// An 8-char list such as "en,de,fr" gives 8 / 3 + 1 = 3 codes. Each code must be in
		// languageTable, because the search has no end check.
		languageCodes = new String[s.length() / 3 + 1];
		MenuScreen.items[0] = new String[languageCodes.length];
		for (int i = 0; i < languageCodes.length; i++)
		{
			languageCodes[i] = s.substring(i * 3, 2 + i * 3);
			int j;
			for (j = 0; !languageTable[j].equals(languageCodes[i]); j += 3)
			{
			}
			MenuScreen.items[0][i] = languageTable[j + 1];
			MenuScreen.titles[0] = new String[]
				{
					languageTable[j + 2]
				};
		}
	}

	/**
	 * Loops until a language is chosen. Up and down also update the menu title to the highlighted
	 * language's word for language.
	 */
	private void chooseLanguage()
	{
		if (localizer != null)
		{
			return;
		}

		String s = appProperty("NAMCO-AVAILABLE-LANGUAGES");
		if (s == null)
		{
			localizer = new LocalizedStrings("en", host.getContext(), highScoresEnabled);
			return;
		}
		if (saveData[27] < languageCodes.length && saveData[27] != -1)
		{
			MenuScreen.item = saveData[27];
		}
		else
		{
			MenuScreen.item = 1;
		}

		boolean first = true;
		pollKeys();
		while (localizer == null)
		{
			Thread.yield();
			state[8] = state[7];
			state[7] = pollKeys() | keyState;
			state[9] = (state[7] ^ state[8]) & state[7];
			int i = state[9];
			if (pendingCommand == cmdOk)
			{
				i = 256;
			}
			if (MenuScreen.handleKeys(i))
			{
				if (saveData[27] != MenuScreen.item)
				{
					saveData[27] = (byte)MenuScreen.item;
				}
				saveHighScore();
				state[42] = 0;
				localizer = new LocalizedStrings(languageCodes[MenuScreen.item], host.getContext(), highScoresEnabled);
			}

			if (first || (i & 2) != 0 || (i & 0x40) != 0)
			{
				int j;
				for (j = 0; !languageTable[j * 3 + 1].equals(MenuScreen.items[0][MenuScreen.item]); j++)
				{
				}

				MenuScreen.titles[0][0] = languageTable[j * 3 + 2];
				MenuScreen.redraw = 1;
			}
			first = false;
			repaint();
			serviceRepaints();
		}
	}

	/**
	 * The second argument goes first in the list, so it becomes the left soft key (key 21) and the
	 * first argument the right one.
	 */
	private void setCommands(Command command, Command command1)
	{
		clearCommands();
		addCommand(command1);
		addCommand(command);
	}

	/**
	 * Sets soft keys once per screen change. Screens 34 (local play) and 55 fall to select and
	 * back at the end.
	 */
	private void onScreenChanged(int i)
	{
		if (i == lastMenuState)
		{
			return;
		}
		lastMenuState = i;
		switch (i)
		{
			case -1:
				setCommands(cmdBlank, cmdExit);
				return;

			case 0:
				setCommands(cmdOk, cmdBlank);
				return;

			case 1:
			case 2:
				setCommands(cmdBlank, cmdBlank);
				return;

			case 3:
				setCommands(cmdMenu, cmdExit);
				return;

			case 4:
				setCommands(cmdSelect, cmdBack);
				return;

			case 5:
			case 6:
				setCommands(cmdBlank, cmdBack);
				return;

			case 7:
				setCommands(cmdBlank, cmdHelp);
				return;

			case 8:
			case 9:
				setCommands(cmdBlank, cmdBlank);
				return;

			case 10:
				setCommands(cmdPause, cmdBlank);
				return;

			case 11:
				if (playerCount > 1 && !multiMode)
				{
					setCommands(cmdSelect, cmdBlank);
					return;
				}
				setCommands(cmdSelect, cmdBack);
				return;

			case 12:
				setCommands(cmdSelect, cmdBack);
				return;

			case 13:
				setCommands(cmdBlank, cmdBlank);
				return;

			case 14:
				setCommands(cmdSelect, cmdBack);
				return;

			case 15:
				setCommands(cmdBlank, cmdBlank);
				return;

			case 16:
				setCommands(cmdSelect, cmdBack);
				return;

			case 17:
				setCommands(cmdBlank, cmdBack);
				return;

			case 18:
				setCommands(cmdSelect, cmdBack);
				return;

			case 19:
				setCommands(cmdBlank, cmdBlank);
				return;

			case 22:
				setCommands(cmdSelect, cmdBack);
				return;

			case 23:
				if (isNameBlank())
				{
					setCommands(cmdBlank, cmdBack);
					return;
				}
				setCommands(cmdOk, cmdBack);
				return;

			case 24:
				setCommands(cmdSelect, cmdBack);
				return;

			case 25:
			case 26:
				setCommands(cmdBlank, cmdBack);
				return;

			case 27:
			case 28:
				setCommands(cmdSelect, cmdBack);
				return;

			case 29:
				setCommands(cmdBlank, cmdBack);
				return;

			case 30:
				setCommands(cmdSelect, cmdBack);
				return;

			case 31:
			case 32:
				setCommands(cmdBlank, cmdBack);
				return;

			case 33:
				setCommands(cmdBlank, cmdBlank);
				return;

			case 34:
				if (netMode == 0)
				{
					break;
				}
				setCommands(cmdBlank, cmdBack);
				return;

			case 35:
			case 36:
			case 37:
				setCommands(cmdBlank, cmdBlank);
				return;

			case 38:
				setCommands(cmdSelect, cmdBlank);
				return;

			case 50:
				setCommands(cmdBlank, cmdBlank);
				return;

			case 51:
				setCommands(cmdSelect, cmdExit);
				return;

			case 52:
			case 53:
			case 54:
				setCommands(cmdSelect, cmdBack);
				return;

			case 55:
				break;

			case 56:
			case 57:
			case 58:
			case 59:
				setCommands(cmdBlank, cmdBack);
				return;

			default:
				return;
		}
		setCommands(cmdSelect, cmdBack);
	}

	/**
	 * A screen change resets menu or page scrolling and forces a full redraw.
	 */
	private void trackScreenChange()
	{
		pollKeys();
		if (lastScreen != state[3])
		{
			switch (state[3])
			{
				case 0:
				case 4:
				case 6:
				case 11:
				case 14:
				case 16:
				case 18:
				case 22:
				case 23:
				case 24:
				case 27:
				case 28:
				case 30:
				case 38:
				case 51:
				case 52:
				case 53:
				case 54:
				case 55:
				case 56:
					MenuScreen.offset = 0;
					MenuScreen.redraw = 2;
					break;

				case 5:
				case 7:
				case 17:
				case 25:
				case 26:
				case 29:
				case 31:
				case 32:
				case 57:
				case 60:
					ScreenManager.scroll = 0;
					MenuScreen.redraw = 2;
					break;

				case 12:
				case 34:
					MenuScreen.offset = 0;
					MenuScreen.redraw = 2;
					break;

				case 59:
					MenuScreen.offset = 0;
					MenuScreen.redraw = 2;
					break;

				default:
					break;
			}
		}
		lastScreen = state[3];
	}

	private void drawDebugLines(Graphics g)
	{
		if (debugLines == null)
		{
			return;
		}
		int y = 1;
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		int h = font.getHeight();
		for (int i = 0; i < debugLines.length; i++)
		{
			String line = "<null>";
			if (debugLines[i] != null)
			{
				line = debugLines[i];
			}
			int w = font.stringWidth(line);
			g.setClip(0, 0, 176, 204);
			g.setColor(131584);
			g.fillRect(1, y + 1, w + 150, h - 2);
			g.setColor(16777215);
			g.drawString(line, 1, y, 0);
			y += h - 1;
		}
	}

	/**
	 * Reports no pending network activity, so callers carry on as if idle.
	 */
	private static boolean isNetworkBusy()
	{
		return false;
	}

	/**
	 * Labels come from the loaded strings, so these are rebuilt after every language change.
	 */
	private void createCommands()
	{
		cmdExit = new Command(LocalizedStrings.text[79], Command.SCREEN, 3);
		cmdMenu = new Command(LocalizedStrings.text[80], Command.SCREEN, 2);
		cmdBack = new Command(LocalizedStrings.text[78], Command.BACK, 3);
		cmdPause = new Command(LocalizedStrings.text[77], Command.SCREEN, 1);
		cmdHelp = new Command(LocalizedStrings.text[57], Command.SCREEN, 2);
		cmdSave = new Command(LocalizedStrings.text[56], Command.SCREEN, 1);
		cmdAlt = new Command(LocalizedStrings.text[66], Command.SCREEN, 2);
		cmdSelect = new Command(LocalizedStrings.text[58], Command.SCREEN, 1);
	}

	public final String getLanguageCode()
	{
		return localizer.languageCode;
	}

	public final String getProperty(String s)
	{
		return appProperty(s);
	}

	public final Display getDisplay()
	{
		return Display.getDisplay(midlet);
	}

	public final void quit()
	{
		stopGame();
		midlet.notifyDestroyed();
	}

	public final void open(String s)
	{
		try
		{
			midlet.platformRequest(s);
		}
		catch (ConnectionNotFoundException ignore)
		{
		}
	}

	/**
	 * Callback for the score submitter; screen 56 acts on the result in the next frame.
	 */
	public final void setUploadResult(byte result, String name)
	{
		uploadResult = result;
		playerName = name;
	}

	/**
	 * A cutscene also resumes its music and then, like play and the pause menu, requests a full
	 * redraw on the next frame.
	 */
	public final void onInterrupted()
	{
		switch (state[3])
		{
			case 13:
				music.resume();
			case 10:
			case 11:
				resumeRequested = true;
				break;

			default:
				break;
		}
		MenuScreen.redraw = 3;
	}

	/**
	 * Play moves to the pause menu in single player. Play and cutscenes stop music, and every case
	 * clears keys and the pending command so nothing fires on return.
	 */
	public final void pauseGame()
	{
		switch (state[3])
		{
			case 7:
			case 29:
				if (netMode != 0)
				{
					state[85] = 500;
					state[85] = 3600000;
				}
				break;

			case 10:
				if (playerCount == 1)
				{
					MenuScreen.menu = 2;
					MenuScreen.item = 0;
					state[3] = 11;
					MenuScreen.fromTitle = false;
					resumeRequested = true;
				}
				state[0] = 2;
				music.pause();
				break;

			case 11:
				state[0] = 2;
				resumeRequested = true;
				break;

			case 13:
				state[0] = 2;
				music.pause();
				break;

			default:
				break;
		}
		state[98] = 0;
		state[8] = 0;
		state[7] = 0;
		state[9] = 0;
		keyState = 0;
		MenuScreen.redraw = 3;
		pendingCommand = null;
		needsRestore = false;
	}

	public final void stopGame()
	{
		running = false;
	}

	private String appProperty(String s)
	{
		return midlet.getAppProperty(s);
	}

	private static Image loadImage(String s) throws IOException
	{
		return Image.createImage(s);
	}
}
