/*
 * Runs one play session of a tile-based maze game on a 176x208 screen, from loading assets through
 * play to the high-score name entry. tick is called once per frame and switches on gameState: 6
 * loads packed images one per frame, 7 shows the tutorial, 4 and 5 run the slice transitions
 * around startLevel, 1 plays a level, 3 offers a continue, 8 shows help and 9 takes a name for the
 * score table. startLevel must run before any update pass, because it allocates spriteLists,
 * builds the map image and creates the player and partner. During play, updateGame runs fixed
 * passes over the sprite slots, and the draw methods then paint the map layer, the trail, the
 * sprites and the HUD. Score, lives and several flags are static, so they are shared with the
 * surrounding classes.
 */
package pit;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class GameScreen
{
	/**
	 * Direction codes as the movement code applies them: 1 moves y negative, 2 moves y positive, 3
	 * moves x negative and 4 moves x positive. The same codes are stored in a sprite's direction.
	 */
	private static final byte DIR_DOWN = 2;
	private static final byte DIR_LEFT = 3;
	private static final byte STATE_IDLE = 0;
	private static final byte DIR_RIGHT = 4;
	private static final byte DIR_UP = 1;
	private byte spawnKind;
	private static final byte TILE_WALL = 3;
	private static final byte TILE_FLOOR = 5;
	private static final byte TILE_GOAL = 4;
	private static final byte TILE_START = 1;
	private static final byte TILE_TRAP = 8;
	private static final byte TILE_EXIT = 9;
	private static final byte TILE_BONUS = 7;
	private static final byte TILE_KEY = 6;
	private static final byte STATE_OFF = 0;
	private static final byte STATE_ON = 2;
	private PathFinder pathFinder;
	private short[][] trail;
	/**
	 * Per-column taper for the beam edge, indexed by k + 9 with k running from -halfWidth to
	 * halfWidth in drawBeam. With 19 entries, the beam's halfWidth can be at most 9.
	 */
	static final byte[] waveOffsets =
	{ 7, 6, 5, 4, 3, 2, 1, 1, 0, 0, 0, 1, 1, 2, 3, 4, 5, 6, 7 };
	/**
	 * Cleared by the first computeDirection call in a frame and set again by tick, so at most one
	 * path search runs per frame.
	 */
	public static boolean pathReady;
	private boolean effectActive;
	public boolean bossActive;
	public boolean bossDefeated;
	public static boolean paused;
	public static boolean quitRequested; // 请求退出游戏标志，保存记录后设为 true
	public static boolean gameActive;
	public static boolean loading;
	public boolean showMiniMap = false;
	/**
	 * turnedThisFrame and spawnedThisFrame are cleared at the start of each tick. Each lets only
	 * one enemy per frame start a dash or spawn an attack.
	 */
	public static boolean turnedThisFrame;
	public static boolean inMenu;
	public static boolean spawnedThisFrame;
	public static boolean running;
	private short scrollTotalX;
	private short scrollTotalY;
	Image background;
	/**
	 * Pre-rendered 296x200 image of the whole map, background and wall tiles. It is wider than the
	 * 176-pixel screen, so it is drawn at offsetX, which ranges from -120 to 0.
	 */
	private static Image mapLayer;
	private byte offsetX;
	private byte offsetY;
	private short itemCountA;
	private byte effectTimer;
	private byte effectType;
	private short targetCol;
	private short targetRow;
	/**
	 * Frame count used for animation parity. tick resets it before it can reach Integer.MAX_VALUE.
	 */
	private int frameCounter;
	/**
	 * Counts frames the last enemy spends on the goal cell. It also drives the warning and vanish
	 * drawing in drawSprites.
	 */
	private byte goalTimer;
	/**
	 * Index of the next entry to spawn from the current level's spawnTable row. It keeps growing
	 * as killed enemies are replaced.
	 */
	private short spawnIndex;
	/**
	 * Highest usable spawnPoints index, bounding the random respawn choice in onEnemyKilled.
	 */
	private byte spawnLimit;
	/**
	 * Row and column of each spawn marker found in the map, eight at most.
	 */
	private byte[][] spawnPoints;
	/**
	 * Enemies still to defeat in the level. When it reaches zero, tick starts the level-clear
	 * sequence.
	 */
	private short enemyTotal;
	private byte lastSpawnPoint;
	/**
	 * Indexed [difficulty - 1][level index]. Each byte is the sprite type of one spawn in order,
	 * and the row length is the number of enemies in the level. Types above 21 go to
	 * createSpecial, the rest to createEnemy.
	 */
	private byte[][][] spawnTable;
	byte[] packedImageData;
	short[] imageSizes;
	int dataOffset;
	public static Image[] images;
	/**
	 * Current screen state dispatched by tick. The constructor starts it at 6, the loading screen.
	 */
	private static byte gameState = 0;
	private short tileHeight;
	private short tileWidth;
	private short[][] tileMap;
	private short mapRows;
	private short mapCols;
	private static Image hudImage;
	public byte nameCursorBlink;
	/**
	 * Frames of post-spawn blinking during which contact and beams cannot hit the player. It
	 * counts down only after the level has started.
	 */
	static short invulnerableTimer;
	public static boolean canPause = false;
	/**
	 * Toggled by a key while paused. When set, pickups no longer add a life and losing a life does
	 * not decrement livesLeft.
	 */
	public static boolean keepLives;
	public static boolean sfxOff;
	private boolean levelStarted;
	private byte[] spriteCounts;
	/**
	 * Kills in one trail run. Each step doubles the points in onEnemyKilled, and the value resets
	 * to 0 whenever the player is back in state 0.
	 */
	static byte comboLevel;
	Image[] levelImages;
	private Sprite[][] spriteLists;
	/**
	 * Capacity of each sprite slot. Slot 0 holds pickups, 1 the player and partner, 2 enemies, 3
	 * bursts, 4 score popups, 5 enemy shots, 6 the boss, 8 thrown debris and 9 effect particles.
	 */
	private static byte[] slotCapacities;
	private byte levelIndex;
	private byte clearTimer;
	/**
	 * First level index of each stage. The constructor uses it to turn a stage number into a level
	 * index, and startLevel uses it to find the stage of a level index.
	 */
	private byte[] stageThresholds;
	static byte livesLeft;
	/**
	 * Rectangle of the beam drawn last, set by drawBeam and tested at once against the player.
	 */
	int beamHeight;
	int beamWidth;
	int beamX;
	int beamY;
	/**
	 * 21x33 grid marking cells covered by the trail with 1, indexed [row - 3][col - 2]. It is null
	 * whenever no trail exists.
	 */
	private byte[][] occupancy;
	/**
	 * 0 is normal. 1 switches the trail marks to a second row of the sprite sheet once the trail
	 * passes 40 cells. 2 lets the partner walk two trail cells per frame. 3 freezes enemies
	 * standing on the trail.
	 */
	private byte powerPhase;
	private Sprite player;
	/**
	 * Player frame numbers. Row 0 holds the idle frame for each facing, rows 1 to 4 the walk
	 * cycles, and rows 5, 6 and 7 the two hit animations and the level-clear jump.
	 */
	private byte[][] animSequences;
	private Sprite bossSprite;
	/**
	 * Enemy frame tables: [0] basic, [1] leaper, [2] walker, [3] spawner, [4] chaser, [5]
	 * spinner. Each row is indexed by facing or by attack state, then by the frame counter held in
	 * animStep.
	 */
	private byte[][][] animFrames;
	private Sprite partner;
	private short tilesetColumns;
	/**
	 * Tile values below the stage's entry can be walked on, in isPathClear and in the PathFinder
	 * built by startLevel.
	 */
	static final byte[] blockLimits =
	{ 9, 5, 5, 5, 5 };
	private static byte menuSelection = 0;
	/**
	 * trail holds cells from trailStart to trailLength. The partner consumes cells from trailStart
	 * while movePlayer appends at trailLength.
	 */
	private int trailStart;
	private byte[][] soundData;
	/**
	 * Passed to loadSounds as the byte lengths of the four sounds read in order from the sound
	 * resource.
	 */
	private short[] soundSizes;
	private static byte soundCount;
	/**
	 * Six decimal digits of the score, rebuilt each time the HUD is drawn. bonusDigits holds the
	 * four digits of the level-clear bonus.
	 */
	static byte[] digitBuffer;
	static byte[] bonusDigits;
	private static Player[] soundPlayers;
	private int trailLength;
	private byte loadIndex;
	/**
	 * Last direction accepted by chooseDirection. The player keeps moving this way when a new
	 * direction is blocked.
	 */
	private byte chosenDirection;
	static int score;
	private short itemCountC;
	private byte stage;
	private byte stateFrame;
	Image tileset;
	public static byte highlightedRank;
	/**
	 * Frame numbers for thrown debris, indexed by enemy type (0 to 5, stored in the debris type)
	 * and by a 4-step frame counter.
	 */
	private byte[][] debrisFrames;
	public byte nameLetterIndex;
	public char[] nameChars;

	/**
	 * Static tables shared by all screens: slot capacities, the 46-entry image cache and the digit
	 * buffers. highlightedRank starts at -1, meaning no new record.
	 */
	static
	{
		slotCapacities = new byte[]
		{ 9, 2, 16, 8, 8, 10, 2, 32, 8, 36 };
		images = new Image[46];
		digitBuffer = new byte[6];
		bonusDigits = new byte[4];
		highlightedRank = -1;
	}

	/**
	 * stageNo is a stage number, turned into that stage's first level index through
	 * stageThresholds, for example 2 -> level 9. stage starts at -1 so the first startLevel always
	 * sees a stage change and loads the stage images. trail gets 120 cells per row for column, row
	 * and segment shape. The state is set to 6 so the first tick shows the loading screen.
	 */
	public GameScreen(int stageNo)
	{
		bossActive = false;
		bossDefeated = false;
		offsetX = 0;
		offsetY = 0;
		loadIndex = 0;
		player = null;
		partner = null;
		bossSprite = null;
		spriteLists = new Sprite[slotCapacities.length][];
		spriteCounts = null;
		animSequences = new byte[][]
		{
		{ 15, 0, 5, 10 },
		{ 16, 17, 18, 19 },
		{ 1, 2, 3, 4 },
		{ 6, 7, 8, 9 },
		{ 11, 12, 13, 14 },
		{ 20, 21, 22, 23, 24 },
		{ 25, 26, 27, 28, 29 },
		{ 30, 31, 33, 32, 31, 34 } };
		animFrames = new byte[][][]
		{
		{
		{ 16, 17, 18, 19, 20, 21, 22, 23 },
		{ 24, 25, 26, 25, 24, 27, 28, 27 },
		{ 0, 1, 2, 3, 4, 5, 6, 7 },
		{ 8, 9, 10, 11, 12, 13, 14, 15 } },
		{
		{ 21, 22, 23, 23, 23, 24, 25, 26 },
		{ 14, 15, 16, 16, 16, 17, 18, 19 },
		{ 0, 1, 2, 2, 2, 3, 4, 5 },
		{ 7, 8, 9, 9, 9, 10, 11, 12 },
		{ 6, 13, 20, 20, 20, 20, 13, 6 } },
		{
		{ 9, 10, 11 },
		{ 6, 7, 8 },
		{ 0, 1, 2 },
		{ 3, 4, 5 },
		{ 15, 16, 17 },
		{ 12, 13, 14 } },
		{
		{ 0, 1, 2 } },
		{
		{ 0, 1, 2 },
		{ 3, 4, 5 },
		{ 8, 9, 10 },
		{ 11, 12, 13 },
		{ 6, 7 },
		{ 14, 15 },
		{ 22, 23 },
		{ 30, 31 },
		{ 16, 16, 17, 18, 17, 18, 17, 16, 16 },
		{ 19, 19, 20, 21, 20, 21, 20, 19, 19 },
		{ 24, 24, 25, 26, 25, 26, 25, 24, 24 },
		{ 27, 27, 28, 29, 28, 29, 28, 27, 27 } },
		{
		{ 0, 1, 2 },
		{ 6, 7, 8 },
		{ 18, 19, 20 },
		{ 12, 13, 14 },
		{ 3, 3, 3, 4, 5, 9, 10, 11, 15, 16 },
		{ 21, 21, 21, 22, 23, 27, 28, 29, 33, 34 },
		{ 24, 24, 25, 26, 30, 31, 32, 36, 37, 38 },
		{ 39, 39, 40, 41, 42, 43, 44, 45, 46, 47 },
		{ 17 },
		{ 35 } } };
		debrisFrames = new byte[][]
		{
		{ 0, 1, 2, 3 },
		{ 4, 5, 6, 7 },
		{ 8, 9, 10, 11 },
		{ 12, 13, 14, 15 },
		{ 16, 17, 18, 19 },
		{ 20, 21, 22, 23 } };
		spawnTable = new byte[][][]
		{
		{
		{ 0, 0 },
		{ 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, 0 },
		{ 1, 1, 1, 1, 1, 1, 0, 0 },
		{ 2, 2, 0, 0, 1 },
		{ 2, 2, 3, 0, 1, 1, 2 },
		{ 2, 2, 0, 0, 1, 0, 1, 1 },
		{ 2, 2, 0, 0, 1, 0, 1, 1, 0 },
		{ 2, 2, 0, 0, 1, 0, 1, 1, 0, 0 },
		{ 2, 2, 3, 4, 5 },
		{ 2, 2, 3, 4, 5, 4 },
		{ 2, 2, 3, 4, 5, 4, 1 },
		{ 2, 2, 3, 4, 5, 4, 1, 5 },
		{ 2, 2, 3, 4, 5, 4, 1, 5, 4 },
		{ 2, 2, 3, 4, 5, 4, 1, 4, 3, 2 },
		{ 2, 2, 3, 4, 5 },
		{ 2, 2, 3, 4, 5, 4 },
		{ 2, 2, 3, 4, 5, 4, 1 },
		{ 2, 2, 3, 4, 5, 4, 1, 2 },
		{ 2, 2, 3, 4, 5, 4, 1, 4, 5 },
		{ 2, 2, 3, 4, 5, 4, 1, 2, 1, 5 },
		{ 22, 0, 0, 0, 0, 0, 0, 0, 0 } },
		{
		{ 0, 0, 0 },
		{ 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, 0 },
		{ 1, 1, 1, 1, 1, 1, 0, 0, 0, 0 },
		{ 2, 2, 0, 0, 0, 0 },
		{ 2, 2, 3, 0, 0, 0, 1 },
		{ 2, 2, 0, 0, 0, 0, 1, 1 },
		{ 2, 2, 0, 0, 0, 0, 1, 1, 2 },
		{ 2, 2, 0, 0, 0, 0, 1, 1, 0, 0 },
		{ 2, 2, 3, 4, 5, 4 },
		{ 2, 2, 3, 4, 5, 4, 1 },
		{ 2, 2, 3, 4, 5, 4, 1, 2 },
		{ 2, 2, 3, 4, 5, 4, 1, 2, 3 },
		{ 2, 2, 3, 4, 5, 4, 1, 1, 1, 1 },
		{ 2, 2, 3, 4, 5, 4, 1, 2, 3, 4, 5 },
		{ 2, 2, 3, 4, 5, 4 },
		{ 2, 2, 3, 4, 5, 4, 1 },
		{ 2, 2, 3, 4, 5, 4, 1, 2 },
		{ 2, 2, 3, 4, 5, 4, 1, 3, 4 },
		{ 2, 2, 3, 4, 5, 4, 1, 4, 5, 1 },
		{ 2, 2, 3, 4, 5, 4, 1, 0, 0, 0, 0, 0 },
		{ 22, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } },
		{
		{ 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, 0, 0, 0 },
		{ 1, 1, 1, 1, 1, 1, 0, 0, 0, 0 },
		{ 2, 2, 0, 0, 0, 0, 1 },
		{ 2, 2, 3, 0, 0, 0, 1, 1 },
		{ 2, 2, 0, 0, 0, 0, 1, 1, 2 },
		{ 2, 2, 0, 0, 0, 0, 1, 1, 0, 0, 0 },
		{ 2, 2, 0, 0, 0, 0, 1, 1, 2, 3, 0, 4 },
		{ 2, 2, 3, 4, 5, 4, 1 },
		{ 2, 2, 3, 4, 5, 4, 1, 0 },
		{ 2, 2, 3, 4, 5, 4, 1, 0, 2 },
		{ 2, 2, 3, 4, 5, 4, 1, 4, 5, 2 },
		{ 2, 2, 3, 4, 5, 4, 1, 5, 2, 0, 0 },
		{ 2, 2, 3, 4, 5, 4, 1, 0, 0, 0, 0, 0 },
		{ 2, 2, 3, 4, 5, 4, 1 },
		{ 2, 2, 3, 4, 5, 4, 1, 4 },
		{ 2, 2, 3, 4, 5, 4, 1, 5, 3 },
		{ 2, 2, 3, 4, 5, 4, 1, 2, 4, 5 },
		{ 2, 2, 3, 4, 5, 4, 1, 0, 2, 1, 4 },
		{ 2, 2, 3, 4, 5, 4, 1, 1, 3, 4, 5, 0 },
		{ 22, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } } };
		stageThresholds = new byte[]
		{ 0, 4, 9, 15, 21, 22 };
		spawnPoints = new byte[8][2];
		spawnLimit = 0;
		targetCol = 2;
		targetRow = 3;
		effectActive = false;
		effectType = 0;
		effectTimer = 0;
		spawnKind = 0;
		background = null;
		tileset = null;
		levelImages = new Image[5];
		levelStarted = false;
		soundSizes = new short[]
		{ 2056, 1190, 1520, 536 };
		soundData = null;
		nameChars = new char[3];
		nameLetterIndex = 0;
		nameCursorBlink = 0;
		imageSizes = new short[]
		{ 2431, 2510, 6951, 592, 4673, 17455, 0, 0, 0, 0, 5998, 1317, 516, 1275, 354, 357, 131, 2062, 291, 201, 660,
				275, 1592, 248, 946, 3431, 964, 961, 0, 373, 248, 737, 503, 949, 1842, 2251, 146, 297, 421, 1584, 910 };
		packedImageData = null;
		dataOffset = 0;
		levelIndex = stageThresholds[stageNo];
		stage = -1;
		trail = new short[3][120];
		running = true;
		inMenu = false;
		gameActive = true;
		mapLayer = Image.createImage(296, 200);
		hudImage = Image.createImage(296, 8);
		score = 0;
		livesLeft = 3;
		gameState = 6;
	}

	/**
	 * Puts the sprite in the first empty entry of the slot. If the slot is full the sprite is
	 * silently not added. The entry index is stored in entry and the slot in slot, which is
	 * how removeSprite finds it later, and the slot count is raised by one.
	 */
	private void addSprite(int index, Sprite e)
	{
		int i;
		for (i = 0; i < spriteLists[index].length && spriteLists[index][i] != null; i++)
			;
		if (i == spriteLists[index].length)
		{
			return;
		}
		spriteLists[index][i] = e;
		e.entry = (byte) i;
		e.slot = (byte) index;
		spriteCounts[e.slot]++;
	}

	/**
	 * Checks the four corners of a 5x5 box around the sprite's map position, not its screen
	 * position, because offsetX and offsetY are subtracted first. The result is true only when
	 * pathFinder.isJunction holds for all four corner cells. The non-short-circuit & evaluates
	 * every corner.
	 */
	private boolean isAtJunction(Sprite e)
	{
		short x1 = (short) (e.x - 2 - offsetX);
		short y1 = (short) (e.y - 2 - offsetY);
		short x2 = (short) (e.x + 2 - offsetX);
		short y2 = (short) (e.y + 2 - offsetY);
		return pathFinder.isJunction(y1 / tileHeight, x1 / tileWidth)
				& pathFinder.isJunction(y1 / tileHeight, x2 / tileWidth)
				& pathFinder.isJunction(y2 / tileHeight, x1 / tileWidth)
				& pathFinder.isJunction(y2 / tileHeight, x2 / tileWidth);
	}

	/**
	 * Accepts the requested direction only if a step of player.speed pixels that way passes
	 * isPathClear, otherwise keeps the old one. For example, holding down into a wall while moving
	 * right still returns 4. The result is also stored in chosenDirection, and an unknown code
	 * returns 0.
	 */
	private byte chooseDirection(byte old, byte newDir)
	{
		byte result = 0;
		switch (newDir)
		{
		case DIR_UP:
			if (isPathClear(0, -player.speed, player))
			{
				result = newDir;
			}
			else
			{
				result = old;
			}
			break;
		case DIR_DOWN:
			if (isPathClear(0, player.speed, player))
			{
				result = newDir;
			}
			else
			{
				result = old;
			}
			break;
		case DIR_LEFT:
			if (isPathClear(-player.speed, 0, player))
			{
				result = newDir;
			}
			else
			{
				result = old;
			}
			break;
		case DIR_RIGHT:
			if (isPathClear(player.speed, 0, player))
			{
				result = newDir;
			}
			else
			{
				result = old;
			}
			break;
		}
		chosenDirection = result;
		return result;
	}

	/**
	 * Tests the four corners of a 5x5 box shifted by the delta. Each corner's tile value must be
	 * below blockLimits[stage]. Negative pixel coordinates are clamped to 0 so a sprite at the
	 * left or top edge never indexes row or column -1. For example, x = 100 with offsetX = -56 and
	 * deltaX = 4 gives corners at map pixels 158 and 162, both in column 19 and 20.
	 */
	private boolean isPathClear(int deltaX, int deltaY, Sprite e)
	{
		short columnA = (short) (e.x + deltaX - 2 - offsetX);
		short rowA = (short) (e.y + deltaY - 2 - offsetY);
		short columnB = (short) (e.x + deltaX + 2 - offsetX);
		short rowB = (short) (e.y + deltaY + 2 - offsetY);
		if (columnA < 0)
		{
			columnA = 0;
		}
		if (columnB < 0)
		{
			columnB = 0;
		}
		if (rowA < 0)
		{
			rowA = 0;
		}
		if (rowB < 0)
		{
			rowB = 0;
		}
		return tileMap[rowA / tileHeight][columnA / tileWidth] < blockLimits[stage]
				& tileMap[rowA / tileHeight][columnB / tileWidth] < blockLimits[stage]
				& tileMap[rowB / tileHeight][columnA / tileWidth] < blockLimits[stage]
				& tileMap[rowB / tileHeight][columnB / tileWidth] < blockLimits[stage];
	}

	/**
	 * PitGame.scores is an 8-entry table sorted high to low. The scan stops at the first rank whose
	 * score is below this one, so a tie ranks below the existing entry. Rows rank to 6 shift down
	 * one and the old eighth row drops off. The new row keeps the name that was at that rank as the
	 * editable default, which needs at least three characters. The rank, or -1 when the score
	 * doesn't place, is returned and kept in highlightedRank.
	 */
	public int recordScore()
	{
		int rank, row;
		rank = 0;
		while (rank < 8 && score <= PitGame.scores[rank])
		{
			rank++;
		}
		if (rank < 8)
		{
			highlightedRank = (byte) rank;
			row = 6;
			while (row >= rank)
			{
				PitGame.playerNames[row + 1] = PitGame.playerNames[row];
				PitGame.levels[row + 1] = PitGame.levels[row];
				PitGame.kinds[row + 1] = PitGame.kinds[row];
				PitGame.scores[row + 1] = PitGame.scores[row];
				row--;
			}
			PitGame.playerNames[rank] = new String(PitGame.playerNames[rank]);
			PitGame.kinds[rank] = levelIndex + 1;
			PitGame.scores[rank] = score;
			PitGame.levels[rank] = levelIndex + 1;
			nameLetterIndex = 0;
			nameChars[0] = PitGame.playerNames[rank].charAt(0);
			nameChars[1] = PitGame.playerNames[rank].charAt(1);
			nameChars[2] = PitGame.playerNames[rank].charAt(2);
		}
		else
		{
			highlightedRank = -1;
		}
		nameCursorBlink = 0;
		return highlightedRank;
	}

	/**
	 * Places a collectible on a bonus marker, never in stage 4. Which of the two kinds appears
	 * depends on randomInt(0, 1). An imageIndex of 101 or 102 makes drawSprites use levelImages[1]
	 * or [2], and type 1010 or 1020 is what updatePickups counts as item A or item C.
	 */
	private void spawnBonus(int x, int y)
	{
		if (stage == 4)
		{
			return;
		}
		if (GameCanvas.randomInt(0, 1) == 0)
		{
			Sprite item = null;
			if (stage < 3)
			{
				item = new Sprite(x, y, 22, 24, 2);
			}
			else if (stage == 3)
			{
				item = new Sprite(x, y, 24, 24, 1);
			}
			item.imageIndex = 101;
			item.type = 1010;
			item.centerX = 11;
			item.centerY = 20;
			item.halfWidth = 4;
			item.halfHeight = 4;
			addSprite(0, item);
		}
		else
		{
			Sprite item = null;
			if (stage < 3)
			{
				item = new Sprite(x, y, 18, 18, 2);
			}
			else if (stage == 3)
			{
				item = new Sprite(x, y, 18, 18, 1);
			}
			item.imageIndex = 102;
			item.type = 1020;
			item.centerX = 9;
			item.centerY = 16;
			item.halfWidth = 4;
			item.halfHeight = 4;
			addSprite(0, item);
		}
	}

	/**
	 * Only type 22, the boss, is built. It starts at the fixed point (92, 100) in slot 6. health is
	 * also the width in pixels of the HUD bar, 70 inside a 71-wide frame, and each frame the
	 * partner touches it takes one away.
	 */
	private Sprite createSpecial(int type)
	{
		Sprite boss = null;
		switch (type)
		{
		case 22:
			boss = new Sprite(92, 100, 87, 79, 3);
			boss.imageIndex = 100;
			boss.type = 22010;
			boss.centerY = 78;
			boss.speed = 2;
			boss.halfHeight = 8;
			boss.health = 70;
			bossActive = true;
			bossSprite = boss;
			break;
		}
		boss.setPosition(92, 100);
		addSprite(6, boss);
		return boss;
	}

	/**
	 * Builds one of six enemy kinds. imageIndex picks the sheet in images, and type / 1000 picks
	 * the update routine in updateEnemies: 2010 -> updateBasic, 3010 -> leaper, 4010 -> walker,
	 * 5010 -> spawner, 6010 -> chaser, 7010 -> spinner. speed is the step in pixels per frame.
	 * Every enemy starts facing direction 2 and is stored in slot 2.
	 */
	private Sprite createEnemy(int x, int y, int type)
	{
		Sprite enemy = null;
		switch (type)
		{
		case 0:
			enemy = new Sprite(x, y, 21, 24, 8);
			enemy.centerY = 20;
			enemy.imageIndex = 0;
			enemy.type = 2010;
			enemy.speed = 3;
			break;
		case 1:
			enemy = new Sprite(x, y, 24, 24, 7);
			enemy.imageIndex = 1;
			enemy.type = 3010;
			enemy.centerY = 22;
			enemy.centerX = 11;
			enemy.speed = 2;
			enemy.velY = 1;
			break;
		case 2:
			enemy = new Sprite(x, y, 23, 24, 3);
			enemy.imageIndex = 2;
			enemy.type = 4010;
			enemy.centerY = 22;
			enemy.speed = 2;
			break;
		case 3:
			enemy = new Sprite(x, y, 23, 18, 3);
			enemy.imageIndex = 3;
			enemy.type = 5010;
			enemy.centerY = 16;
			enemy.speed = 3;
			break;
		case 4:
			enemy = new Sprite(x, y, 24, 25, 8);
			enemy.imageIndex = 4;
			enemy.type = 6010;
			enemy.centerY = 22;
			enemy.speed = 2;
			break;
		case 5:
			enemy = new Sprite(x, y, 24, 24, 6);
			enemy.imageIndex = 5;
			enemy.type = 7010;
			enemy.centerY = 22;
			enemy.centerX = 11;
			enemy.speed = 3;
			break;
		}
		enemy.direction = DIR_DOWN;
		enemy.setPosition(x, y);
		addSprite(2, enemy);
		return enemy;
	}

	/**
	 * Adds one random power-up at (92, 100). randomInt(0, 5) gives kind, animStep picks its icon,
	 * and type becomes 1030 + 10 * kind. For example, kind = 2 gives 1050, an extra life in
	 * updatePickups. A type above 1020 makes drawSprites use the animated treasure images.
	 */
	private void spawnTreasure()
	{
		Sprite treasure = new Sprite(0, 0, 18, 18, 6);
		treasure.imageIndex = 33;
		treasure.centerX = 9;
		treasure.centerY = 20;
		treasure.halfWidth = 4;
		treasure.halfHeight = 4;
		treasure.setPosition(92, 100);
		int kind = GameCanvas.randomInt(0, 5);
		treasure.animStep = (byte) kind;
		treasure.type = (short) (1020 + (kind + 1) * 10);
		addSprite(0, treasure);
	}

	/**
	 * Draws the body left behind the partner only while it walks the trail (partner state 2). The
	 * shape of the current trail cell picks the horizontal or vertical image, and comparing it
	 * with the next cell decides which side the 8-pixel slices extend to. Six slices are drawn
	 * once trailStart is past 0, and only slice 0 before that.
	 */
	private void drawTrail(Graphics g)
	{
		if (partner.state == 2)
		{
			if (trailLength - trailStart == 0)
			{
				return;
			}
			if (trail[2][trailStart] == 0)
			{
				if (trail[0][trailStart] > trail[0][trailStart + 1])
				{
					for (int i = trailStart > 0 ? 5 : trailStart; i >= 0; i--)
					{
						GameCanvas.drawClipped(g, images[14], partner.x + i * 8, partner.screenY, i * 8, 0, 8, 24);
					}
				}
				else
				{
					for (int i = trailStart > 0 ? 5 : trailStart; i >= 0; i--)
					{
						GameCanvas.drawClipped(g, images[14], partner.x - i * 8, partner.screenY, i * 8, 0, 8, 24);
					}
				}
			}
			else if (trail[2][trailStart] == 1)
			{
				if (trail[1][trailStart] > trail[1][trailStart + 1])
				{
					for (int i = trailStart > 0 ? 5 : trailStart; i >= 0; i--)
					{
						GameCanvas.drawClipped(g, images[15], partner.screenX, partner.y + i * 8, 0, i * 8, 24, 8);
					}
				}
				else
				{
					for (int i = trailStart > 0 ? 5 : trailStart; i >= 0; i--)
					{
						GameCanvas.drawClipped(g, images[15], partner.screenX, partner.y - i * 8 - 16, 0, i * 8, 24, 8);
					}
				}
			}
		}
	}

	/**
	 * The 8-pixel strip is the hudImage background drawn at offsetX, so it scrolls with the map.
	 * The score is split into six digits, for example 40350 -> 0,4,0,3,5,0, and each digit picks
	 * an 8x8 cell stacked vertically in images[23]. Lives are drawn as icons 6 pixels apart. While
	 * the boss is alive, its health is drawn as a red bar.
	 */
	private void drawHud(Graphics g)
	{
		g.setClip(0, 0, 176, 8);
		g.drawImage(hudImage, offsetX, 0, 0);
		digitBuffer[0] = (byte) (score / 100000);
		digitBuffer[1] = (byte) (score % 100000 / 10000);
		digitBuffer[2] = (byte) (score % 10000 / 1000);
		digitBuffer[3] = (byte) (score % 1000 / 100);
		digitBuffer[4] = (byte) (score % 100 / 10);
		digitBuffer[5] = (byte) (score % 10);

		for (int k = 0; k < livesLeft; k++)
		{
			g.drawImage(images[36], 2 + k * 6, 0, 0);
		}

		for (int k = 0; k < digitBuffer.length; k++)
		{
			GameCanvas.drawClipped(g, images[23], 123 + k * 8, 0, 0, digitBuffer[k] * 8, 8, 8);
		}
		g.drawImage(images[36], 2, 0, 0);

		if (bossActive)
		{
			g.setClip(0, 0, 176, 208);
			g.setColor(0xFFFFFF);
			g.drawRect(40, 0, 71, 7);
			g.setColor(0xFF0000);
			g.fillRect(41, 1, bossSprite.health, 6);
		}
	}

	/**
	 * e is the beam's owner, whose timer counts the beam's age, and drawing stops at 30. The beam
	 * grows 12 pixels per frame in e.direction, and its half width is counter / 2. Each one-pixel
	 * column is shaded by its distance from the centre, from white at k = 0 to (0, 169, 255) at the
	 * edge. The rectangle is kept in beamX to beamHeight so the same frame can test the player
	 * against it.
	 */
	private void drawBeam(Graphics g, Sprite e)
	{
		int age = e.timer;
		if (age < 30)
		{
			g.setClip(0, 8, 176, 200);
			int halfWidth = e.counter / 2;
			switch (e.direction)
			{
			case DIR_DOWN:
				beamX = e.x - halfWidth;
				beamY = e.y;
				beamWidth = halfWidth * 2;
				beamHeight = 12 * age;
				for (int k = -halfWidth; k <= halfWidth; k++)
				{
					int abs = Math.abs(k);
					g.setColor(255 - abs * 255 / halfWidth, 255 - abs * 86 / halfWidth, 255);
					g.fillRect(e.x + k, e.y, 1, 12 * age - waveOffsets[k + 9]);
				}
				break;
			case DIR_UP:
				beamX = e.x - halfWidth;
				beamY = e.y - 12 * age - 10;
				beamWidth = halfWidth * 2;
				beamHeight = 12 * age;
				for (int k = -halfWidth; k <= halfWidth; k++)
				{
					int abs = Math.abs(k);
					g.setColor(255 - abs * 255 / halfWidth, 255 - abs * 86 / halfWidth, 255);
					g.fillRect(e.x + k, e.y - 12 * age + waveOffsets[k + 9] - 10, 1, 12 * age + waveOffsets[k + 9]);
				}
				break;
			case DIR_RIGHT:
				beamX = e.x;
				beamY = e.y - halfWidth - 10;
				beamWidth = 12 * age;
				beamHeight = halfWidth * 2;
				for (int k = -halfWidth; k <= halfWidth; k++)
				{
					int abs = Math.abs(k);
					g.setColor(255 - abs * 255 / halfWidth, 255 - abs * 86 / halfWidth, 255);
					g.fillRect(e.x, e.y + k - 10, 12 * age - waveOffsets[k + 9], 1);
				}
				break;
			case DIR_LEFT:
				beamX = e.x - 12 * age;
				beamY = e.y - halfWidth - 10;
				beamWidth = 12 * age;
				beamHeight = halfWidth * 2;
				for (int k = -halfWidth; k <= halfWidth; k++)
				{
					int abs = Math.abs(k);
					g.setColor(255 - abs * 255 / halfWidth, 255 - abs * 86 / halfWidth, 255);
					g.fillRect(e.x - 12 * age + waveOffsets[k + 9], e.y + k - 10, 12 * age - waveOffsets[k + 9], 1);
				}
				break;
			}
			// A beam hit puts the player in state 3, the second hit animation, with its counters
			// reset so updatePlayerControl replays it from the start.
			if (invulnerableTimer <= 0 && player.state <= 1)
			{
				if (GameCanvas.rectsOverlap(player.screenX - 2, player.screenY - 2, 20, 20, beamX, beamY, beamWidth, beamHeight))
				{
					player.state = 3;
					player.counter = 0;
					player.animStep = 0;
				}
			}
		}
	}

	/**
	 * Draws each trail cell from images[12]. The segment shape in trail[2] picks the column, and
	 * the frame parity plus powerPhase * 16 pick the row. The first time the trail passes 40
	 * cells, phase 0 becomes 1, which switches to the second pair of rows.
	 */
	private void drawPathMarks(Graphics g)
	{
		if (powerPhase == 0 && trailLength > 40)
		{
			powerPhase = 1;
		}
		for (int i = trailStart; i < trailLength; i++)
		{
			GameCanvas.drawClipped(g, images[12], trail[0][i] * 8 + offsetX, trail[1][i] * 8 + offsetY, trail[2][i] * 8, frameCounter % 2 * 8 + powerPhase * 16, 8, 8);
		}
	}

	/**
	 * Draws the map at 2 pixels per tile in the screen half away from the player, at x = 100 when
	 * the player is in the left half (x < 88) and at x = 2 otherwise. Tiles whose value is 1 to 4
	 * are filled, enemies are marked with 4x4 red squares and the player with a cyan one.
	 */
	private void drawMiniMap(Graphics g)
	{
		g.setClip(0, 0, 176, 208);
		int x;
		int y;
		if (player.x < 88)
		{
			x = 100;
			y = 150;
		}
		else
		{
			x = 2;
			y = 150;
		}
		g.setColor(15790320);
		for (int i = 0; i < mapRows; i++)
		{
			for (int j = 0; j < mapCols; j++)
			{
				int v = tileMap[i][j] - 1;
				if (v < 4)
				{
					g.fillRect(x + j * 2, y + i * 2, 2, 2);
				}
			}
		}
		g.setColor(15728640);
		// Stops once as many non-null enemies as spriteCounts[2] have been seen, so the rest of
		// the array is not scanned. The same pattern is used by every slot loop below.
		for (short seen = 0, k = 0; seen < spriteCounts[2] && k < spriteLists[2].length; k++)
		{
			Sprite enemy = spriteLists[2][k];
			if (enemy != null)
			{
				seen++;
				g.fillRect(x + (enemy.x - offsetX) / 8 * 2 - 1, y + (enemy.y - offsetY) / 8 * 2 - 1, 4, 4);
			}
		}
		g.setColor(65535);
		g.fillRect(x + (player.x - offsetX) / 8 * 2 - 1, y + (player.y - offsetY) / 8 * 2 - 1, 4, 4);
	}

	/**
	 * Draws every slot in index order, so later slots appear on top. Slot 1 is drawn directly from
	 * player and partner instead of its list. Every sheet is read at column frame % columns and row
	 * frame / columns. For example, frame 5 with columns 3 and width 24 reads x 48 in the second
	 * row.
	 */
	public void drawSprites(Graphics g)
	{
		for (int k = 0; k < spriteLists.length; k++)
		{
			int seen = 0;
			if (k == 0 && player.state == 6)
			{
				// pickups are hidden during the level-clear animation
			}
			else
			{
				int srcX;
				int srcY;
				int partnerSrcX;
				int partnerSrcY;

				if (k == 1)
				{
					if (player.state == 8)
					{
						continue;
					}
					srcX = player.frame % player.columns * player.width;
					srcY = player.frame / player.columns * player.height;
					partnerSrcX = partner.frame % partner.columns * partner.width;
					partnerSrcY = partner.frame / partner.columns * partner.height;

					g.setClip(0, 0, 176, 208);
					g.drawImage(images[16], player.x - 12, player.y - 2, 0);
					// Blinks the pair while invulnerable by skipping odd frames. When the player
					// walks with direction 1, the partner is drawn second so it appears in front.
					if (invulnerableTimer <= 0 || !levelStarted || invulnerableTimer > 0 && frameCounter % 2 == 0)
					{
						if (player.state == 0 && player.direction == DIR_UP)
						{
							GameCanvas.drawClipped(g, images[10], player.screenX, player.screenY, srcX, srcY, player.width, player.height);
							GameCanvas.drawClipped(g, images[11], partner.screenX, partner.screenY, partnerSrcX, partnerSrcY, partner.width, partner.height);
						}
						else
						{
							GameCanvas.drawClipped(g, images[11], partner.screenX, partner.screenY, partnerSrcX, partnerSrcY, partner.width, partner.height);
							GameCanvas.drawClipped(g, images[10], player.screenX, player.screenY, srcX, srcY, player.width, player.height);
						}
					}
					if (player.state == 5)
					{
						GameCanvas.drawClipped(g, images[19], player.screenX + 2, player.screenY - 5, player.counter % 3 * 20, 0, 20, 7);
					}
				}
				else
				{
					for (int i = 0; seen < spriteCounts[k] && i < spriteLists[k].length; i++)
					{
						Sprite e = spriteLists[k][i];
						if (e != null)
						{
							seen++;
							if (e.imageIndex == -1)
							{
								continue;
							}

							// A respawned enemy plays the images[35] appearing animation while
							// counter counts to 19, then clears appearing and draws normally. The
							// count needs counter to start at 0.
							if (k == 2 && e.appearing)
							{
								if (e.counter++ <= 18)
								{
									GameCanvas.drawClipped(g, images[35], e.screenX, e.screenY - 6, (9 - e.counter / 2) * 24, 0, 24, 30);
									continue;
								}
								else
								{
									e.appearing = false;
									e.counter = 0;
								}
							}
							// Sprites fully outside the play area, below the 8-pixel HUD strip,
							// are not drawn.
							if (e.screenX <= 176 && e.screenX + e.width >= 0 && e.screenY <= 208 && e.screenY + e.height >= 8)
							{
								if (k == 0 && e.type > 1020)
								{
									GameCanvas.drawClipped(g, images[32], e.screenX, e.screenY, frameCounter % 8 / 2 * 18, 0, 18, 18);
									GameCanvas.drawClipped(g, images[33], e.screenX, e.screenY, e.animStep * 18, 0, 18, 18);
									g.setClip(0, 0, 176, 208);
									g.drawImage(images[30], e.screenX - 3, e.screenY - 3, 0);
									continue;
								}
								if (k == 2)
								{
									g.setClip(0, 0, 176, 208);
									g.drawImage(images[16], e.x - 12, e.y - 2, 0);
								}
								if (k == 5 && e.type == 19040)
								{
									drawBeam(g, e.parent);
									continue;
								}
								// While the last enemy waits on the goal cell, an alert icon is
								// drawn above it. After 9 frames the vanish animation from
								// images[35] is drawn instead.
								if (goalTimer > 0 && k == 2)
								{
									g.setClip(0, 0, 176, 208);
									if (goalTimer > 9)
									{
										GameCanvas.drawClipped(g, images[35], e.screenX, e.screenY - 6, (goalTimer - 10) * 24, 0, 24, 30);
										continue;
									}
									g.drawImage(images[37], e.screenX - 12, e.screenY - 40, 0);
								}
								// Enemies frozen by power phase 3 (state -1) are drawn from
								// images[34], one row per kind. Types without a row there fall
								// through to their normal frame.
								if (k == 2 && e.state == -1)
								{
									int row = -1;
									switch (e.type / 1000)
									{
									case 2:
										row = 0;
										break;
									case 3:
										row = 1;
										break;
									case 4:
										row = 2;
										break;
									case 7:
										row = 3;
										break;
									}
									if (row >= 0)
									{
										GameCanvas.drawClipped(g, images[34], e.screenX, e.screenY, frameCounter % 2 * 24, row * 24, 24, 24);
										continue;
									}
								}

								srcX = e.frame % e.columns * e.width;
								srcY = e.frame / e.columns * e.height;
								if (e.imageIndex < 100)
								{
									GameCanvas.drawClipped(g, images[e.imageIndex], e.screenX, e.screenY, srcX, srcY, e.width, e.height);
								}
								else
								{
									GameCanvas.drawClipped(g, levelImages[e.imageIndex - 100], e.screenX, e.screenY, srcX, srcY, e.width, e.height);
								}

							}
						}
					}

				}

			}
		}
		// During the respawn fall (state 8) slot 1 is skipped above, and the pair is drawn here
		// with the partner 8 pixels above the player.
		if (player.state == 8)
		{
			GameCanvas.drawClipped(g, images[11], player.screenX, player.screenY - 8, 0, 0, partner.width, partner.height);
			GameCanvas.drawClipped(g, images[10], player.screenX, player.screenY, 0, 0, player.width, player.height);
		}
	}

	/**
	 * Static because it only touches static state. It draws the five-item pause panel and handles
	 * input in the same call: the key masks 2 or 0x8000 move down, 1 or 0x200 move up, 0x100010
	 * activates and 0x20 resumes. menuSelection wraps from 5 to 0 and from -1 to 4 after the
	 * change.
	 */
	public static void drawPauseMenu(Graphics g)
	{
		g.setClip(0, 0, 176, 208);
		g.setColor(0);
		g.fillRect(8, 24, 160, 160);
		g.setColor(2236962);
		g.fillRect(8, 24, 160, 25);
		g.fillRect(8, 173, 160, 11);

		g.setColor(102, 102, 102);
		g.drawLine(8, 49, 168, 49);
		g.drawLine(8, 172, 168, 172);

		g.setColor(0);
		g.drawRect(8, 24, 160, 160);
		g.setColor(16777215);
		g.drawRect(7, 23, 160, 160);
		GameCanvas.drawClipped(g, images[41], 154, 173, 12, 0, 12, 11);
		GameCanvas.drawClipped(g, images[41], 10, 173, 0, 0, 12, 11);

		g.setClip(0, 0, 176, 208);
		g.setColor(15790080);
		g.drawString("暂停", 176 - g.getFont().stringWidth("暂停") >> 1, 29, 0);
		short x = 0;
		String str = "";
		for (int i = 0; i < 5; i++)
		{
			// 根据不同的索引重新设置菜单项和其相应的坐标
			switch (i)
			{
			case 0:
				str = "继续";
				x = (short) (176 - g.getFont().stringWidth(str) >> 1);
				break;
			case 1:
				str = "音效 ";
				x = (short) ((176 - g.getFont().stringWidth(str) >> 1) - 10);
				break;
			case 2:
				str = "帮助";
				x = (short) (176 - g.getFont().stringWidth(str) >> 1);
				break;
			case 3:
				str = "返回菜单";
				x = (short) (176 - g.getFont().stringWidth(str) >> 1);
				break;
			case 4:
				str = "退出游戏";
				x = (short) (176 - g.getFont().stringWidth(str) >> 1);
				break;
			}

			// 如果是音效这一项，则根据当前值是否允许来赋值
			if (i == 1)
			{
				if (!sfxOff)
				{
					str = str + " 开";
				}
				else
				{
					str = str + " 关";
				}
			}

			// 如果是当前选中的那个菜单项
			if (i == menuSelection)
			{
				// 设置颜色为白色
				g.setColor(16777215);
			}
			else
			{
				// 设置颜色为灰色
				g.setColor(5263440);
			}

			g.drawString(str, x, 59 + i * 18, 0);
		}

		if ((GameCanvas.pressedKeys & 2L) != 0L || (GameCanvas.pressedKeys & 0x8000L) != 0L)
		{
			menuSelection++;
		}
		else
			if ((GameCanvas.pressedKeys & 1L) != 0L || (GameCanvas.pressedKeys & 0x200L) != 0L)
			{
				// 切换至上一项
				menuSelection--;
			}
			else
				if ((GameCanvas.pressedKeys & 0x100010L) != 0L)
				{
					switch (menuSelection)
					{
					// 如果是"继续"这一项被点中
					case 0:
						PitGame.saveRecords();
						inMenu = false;
						break;
					// 如果是"音效"这一项被点中
					case 1:
						// 取反当前项的值
						sfxOff = !sfxOff;
						break;
					// 如果是"帮助"这一项被点中
					case 2:
					{
						PitGame.helpScroll = 0;
						int lineStart = 0;
						PitGame.helpLines = new Vector<String>(30, 2);

						// Splits the help text into lines for the 162-pixel panel. A line closes
						// when adding character i would reach 162 pixels, the next line starting
						// at i, or at a newline, the next line starting after it.
						for (int i = 0; i < PitGame.helpText.length(); i++)
						{
							char ch = PitGame.helpText.charAt(i);

							if (g.getFont().stringWidth(PitGame.helpText.substring(lineStart, i + 1)) >= 162 || i == PitGame.helpText.length() - 1 || ch == '\n')
							{
								PitGame.helpLines.addElement(PitGame.helpText.substring(lineStart, i));
								if (ch == '\n')
								{
									lineStart = i + 1;
								}
								else
								{
									lineStart = i;
								}
							}
						}
						gameState = 8;
						break;
					}
					// 如果是"返回菜单"这一项被点中
					case 3:
						System.gc();
						PitGame.saveRecords();
						running = false;
						PitGame.state = 1;
						break;
					// 如果是"退出游戏"这一项被点中
					case 4:
						// 保存记录并退出游戏
						PitGame.saveRecords();
						running = false;
						quitRequested = true;
						break;
					}
				}
				else if ((GameCanvas.pressedKeys & 0x20L) != 0L)
				{
					PitGame.saveRecords();
					inMenu = false;
				}
		if (menuSelection >= 5)
		{
			menuSelection = 0;
		}
		if (menuSelection < 0)
		{
			menuSelection = 4;
		}
	}

	/**
	 * Draws images[21] in eight 22-pixel columns across the screen. Each column's visible width is
	 * 2 * gap - 2 * s, clamped to 0 to 22, so columns open one after another. For example, gap 5
	 * shows 10, 8, 6, 4, 2 pixels in the first five. Mode 0 clips to the growing part to cover the
	 * screen, and mode 1 clips to the rest to uncover it.
	 */
	private void drawTransition(Graphics g, int gap, int mode)
	{
		int sliceW = 22;
		int sliceH = 208;
		g.setClip(0, 0, 176, 208);
		g.setColor(0);
		for (int s = 0; s < 8; s++)
		{
			int w = gap * 2 - s * 2;
			if (w > sliceW)
			{
				w = sliceW;
			}
			if (w < 0)
			{
				w = 0;
			}
			if (mode == 0)
			{
				g.setClip(s * sliceW, 0, w, sliceH);
			}
			else
			{
				g.setClip(s * sliceW + w, 0, sliceW - w, sliceH);
			}
			g.drawImage(images[21], s * sliceW, 0, 0);
		}
	}

	/**
	 * Runs only on the first call, while soundPlayers is null. lens gives the byte length of each
	 * sound read one after another from /s.bin. Entry 3 is created as MIDI and the others as WAV,
	 * all at volume 20 * PitGame.volume and prefetched so start is quick. A sound that fails to
	 * load is left as a null player. sfxOff starts on when PitGame.volume is 0.
	 */
	public void loadSounds(String[] soundNames, short[] lens)
	{

		if (soundPlayers == null)
		{
			if (PitGame.volume > 0)
			{
				sfxOff = false;
			}
			else
			{
				sfxOff = true;
			}
			soundCount = (byte) lens.length;
			soundPlayers = new Player[soundCount];
			soundData = new byte[soundCount][];
			InputStream in = getClass().getResourceAsStream("/s.bin");
			for (int i = 0; i < soundCount; i++)
			{
				soundData[i] = null;
				try
				{
					soundData[i] = GameCanvas.readBytes(in, lens[i]);
					if (i == 3)
					{
						soundPlayers[i] = Manager.createPlayer(new ByteArrayInputStream(soundData[i]), "audio/midi");
					}
					else
					{
						soundPlayers[i] = Manager.createPlayer(new ByteArrayInputStream(soundData[i]), "audio/x-wav");
					}

					VolumeControl volumeControl = (VolumeControl) soundPlayers[i].getControl("VolumeControl");
					if (volumeControl != null)
					{
						volumeControl.setLevel(20 * PitGame.volume);
					}

					soundPlayers[i].setLoopCount(1);
					soundPlayers[i].realize();
					soundPlayers[i].prefetch();
				}
				catch (Exception e)
				{
				}
			}
			try
			{
				in.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	/**
	 * Rebuilds everything for level idx. Its stage is the highest k with idx + 1 >
	 * stageThresholds[k], for example idx 9 -> 10 > 9 -> stage 2. Stage images reload only when
	 * the stage changes, and reaching a new stage below 4 raises PitGame.slotCount and saves.
	 * Setting gameState to 5 makes the next tick uncover the screen. The sprite slots are
	 * reallocated, so no sprite from the last level survives.
	 */
	private void startLevel(byte idx)
	{
		loading = true;
		gameState = 5;
		stateFrame = 0;
		byte oldStage = stage;
		for (int k = stageThresholds.length - 1; k >= 0; k--)
		{
			if (idx + 1 > stageThresholds[k])
			{
				stage = (byte) k;
				break;
			}
		}
		if (oldStage != stage)
		{
			if (stage < 4 && stage + 1 > PitGame.slotCount)
			{
				PitGame.slotCount = (byte) (stage + 1);
				PitGame.saveRecords();
			}

			loadLevelImages();
		}

		frameCounter = 0;
		levelStarted = false;
		bossActive = false;
		bossDefeated = false;
		offsetX = -56;
		offsetY = 8;
		scrollTotalX = 0;
		scrollTotalY = 0;
		trailLength = 0;
		trailStart = 0;
		powerPhase = 0;
		enemyTotal = 0;
		clearTimer = 0;
		goalTimer = 0;
		spawnIndex = 0;
		itemCountA = 0;
		itemCountC = 0;
		invulnerableTimer = 30;
		targetCol = 0;
		targetRow = 0;
		for (int k = 0; k < spriteLists.length; k++)
		{
			spriteLists[k] = new Sprite[slotCapacities[k]];
		}
		spriteCounts = new byte[spriteLists.length];
		// The number of enemies to defeat is the length of this level's spawn list, including
		// those that spawn later as replacements.
		enemyTotal = (short) spawnTable[PitGame.difficulty - 1][idx].length;
		Graphics mapGraphics = mapLayer.getGraphics();
		Graphics hudGraphics = hudImage.getGraphics();
		int bs = 0;
		// The background is drawn into both the HUD strip and the map layer. The map layer copy is
		// shifted up 8 pixels, so it lines up with the strip above it once the layer is drawn at
		// offsetY 8.
		if (stage == 0 || stage == 2 || stage == 4)
		{
			for (int bx = 0; bx < 296 / background.getWidth() + 1; bx++)
			{
				for (int by = 0; by < 208 / background.getHeight() + 1; by++)
				{
					hudGraphics.drawImage(background, bx * background.getWidth(), by * background.getHeight(), 0);
					mapGraphics.drawImage(background, bx * background.getWidth(), by * background.getHeight() - 8, 0);
				}
			}

		}
		else if (stage == 1)
		{
			// Stage 1 tiles 40x36 cells and alternates the left and right halves of the background
			// by the parity of bs. bs also steps once per column, so the pattern shifts by one
			// between neighbouring columns, like a checkerboard.
			for (int bx = 0; bx < 8; bx++)
			{
				bs++;
				for (int by = 0; by < 6; by++)
				{
					hudGraphics.setClip(bx * 40, by * 36, 40, 36);
					hudGraphics.drawImage(background, bx * 40 - 40 * (bs % 2), by * 36, 0);

					mapGraphics.setClip(bx * 40, by * 36 - 8, 40, 36);
					mapGraphics.drawImage(background, bx * 40 - 40 * (bs % 2), by * 36 - 8, 0);
					bs++;
				}
			}
		}

		else if (stage == 3)
		{
			// Stage 3 uses 64x64 cells, cycling three cells of the background through bs % 3.
			// Every second column is raised by 32 pixels through bv.
			int bv = 0;
			for (int bx = 0; bx < 5; bx++)
			{
				bs++;
				for (int by = 0; by < 4; by++)
				{
					hudGraphics.setClip(bx * 64, by * 64 - bv * 32, 64, 64);
					hudGraphics.drawImage(background, bx * 64 - 64 * (bs % 3), by * 64 - bv * 32, 0);

					mapGraphics.setClip(bx * 64, by * 64 - bv * 32 - 8, 64, 64);
					mapGraphics.drawImage(background, bx * 64 - 64 * (bs % 3), by * 64 - bv * 32 - 8, 0);
					bs++;
				}

				if (bv == 0)
				{
					bv = 1;
				}
				else
				{
					bv = 0;
				}
			}
		}

		// Tile values 1 to 5 (v = 0 to 4) are markers and are never drawn, so the background shows
		// through. Tile 2 is an enemy spawn point, tile 3 a bonus and tile 4 the goal cell. Other
		// tiles are cut from the tileset, for example tile 12 with 8 sheet columns gives v = 11,
		// source x 24 and y 8.
		loadMap();
		for (int row = 0; row < mapRows; row++)
		{
			for (int col = 0; col < mapCols; col++)
			{
				mapGraphics.setClip(col * tileWidth, row * tileHeight, tileWidth, tileHeight);
				short v = (short) (tileMap[row][col] - 1);
				int srcX = v % tilesetColumns * tileWidth;
				int srcY = v / tilesetColumns * tileHeight;
				if (v < 5)
				{
					switch (v)
					{
					case 1:
						// Each spawn marker is recorded in spawnPoints, and the next enemy in the
						// level's list is created on it while entries remain. Markers are read row
						// by row, so the list order follows the map from top-left.
						spawnPoints[spawnIndex][0] = (byte) row;
						spawnPoints[spawnIndex][1] = (byte) col;
						if (spawnIndex < spawnTable[PitGame.difficulty - 1][idx].length)
						{
							if (spawnTable[PitGame.difficulty - 1][idx][spawnIndex] > 21)
							{
								createSpecial(spawnTable[PitGame.difficulty - 1][idx][spawnIndex]);
							}
							else
							{
								createEnemy(col * tileWidth + offsetX + 4, row * tileHeight + offsetY + 4, spawnTable[PitGame.difficulty - 1][idx][spawnIndex]);
							}

							spawnIndex++;
						}
						break;
					case 3:
						targetCol = (short) col;
						targetRow = (short) row;
						break;
					case 2:
						spawnBonus(col * tileWidth + offsetX + 4, row * tileHeight + offsetY);
						break;
					}
				} else
					mapGraphics.drawImage(tileset, col * tileWidth - srcX, row * tileHeight - srcY, 0);
			}
		}
		// The treasure, player and partner are created after the tile scan, so they take entries
		// after the markers' sprites in their slots. Player and partner both start at (92, 132),
		// and the PathFinder is given the finished tile map.
		spawnLimit = (byte) (spawnIndex - 1);
		spawnTreasure();

		player = new Sprite(0, 0, 24, 24, 5);
		player.imageIndex = 10;
		player.centerX = 12;
		player.centerY = 20;
		player.halfWidth = 4;
		player.halfHeight = 4;
		player.speed = 4;

		player.setPosition(92, 132);
		player.direction = DIR_DOWN;
		addSprite(1, player);

		partner = new Sprite(0, 0, 22, 24, 4);
		partner.imageIndex = 11;
		partner.centerX = 10;
		partner.centerY = 20;
		partner.halfWidth = 8;
		partner.halfHeight = 8;
		partner.frame = 0;
		partner.setPosition(92, 132);
		partner.direction = DIR_DOWN;

		addSprite(1, partner);

		chosenDirection = player.direction;

		pathFinder = new PathFinder(tileMap, blockLimits[stage]);
		loading = false;
	}

	/**
	 * Level images are named (stage + 1) * 100 + k and loaded through loadImage. The background
	 * and tileset come from two packed resources holding one block per stage in order, so every
	 * earlier stage's block is skipped by its size before the current one is decoded.
	 */
	private void loadLevelImages()
	{
		int imageCount = levelImages.length;

		for (int k = 0; k < imageCount; k++)
		{
			levelImages[k] = null;
			loadImage((stage + 1) * 100 + k);
		}

		short[] backgroundSizes =
		{ 183, 168, 1148, 2871, 320 };
		short[] tilesetSizes =
		{ 4064, 1967, 2155, 3928, 1834 };
		InputStream backgrounds = getClass().getResourceAsStream("/p3.bin");
		InputStream tilesets = getClass().getResourceAsStream("/p4.bin");
		try
		{
			for (int k = 0; k < 5; k++)
			{
				if (k == stage)
				{
					byte[] bgData = GameCanvas.readBytes(backgrounds, backgroundSizes[k]);
					byte[] tsData = GameCanvas.readBytes(tilesets, tilesetSizes[k]);
					background = Image.createImage(bgData, 0, bgData.length);
					tileset = Image.createImage(tsData, 0, tsData.length);
					bgData = null;
					tsData = null;
					System.gc();
					break;
				}
				else
				{
					backgrounds.skip(backgroundSizes[k]);
					tilesets.skip(tilesetSizes[k]);
				}
			}
			backgrounds.close();
			tilesets.close();
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * Indexes below 46 fill the shared image cache. Indexes in the current stage's hundred, from
	 * (stage + 1) * 100 up to 4 more, fill levelImages. An image that is already loaded is kept,
	 * and a missing resource leaves the entry null.
	 */
	private void loadImage(int index)
	{
		if (index < images.length)
		{
			if (images[index] != null)
			{
				return;
			}
			try
			{
				images[index] = Image.createImage("/" + index + ".png");
			}
			catch (IOException e)
			{
			}
		}
		else if (index >= 100 * (stage + 1) && index < levelImages.length + 100 * (stage + 1))
		{
			if (levelImages[index - 100 * (stage + 1)] != null)
			{
				return;
			}
			try
			{
				levelImages[index - 100 * (stage + 1)] = Image.createImage("/" + index + ".png");
			}
			catch (IOException e)
			{
			}
		}
	}

	/**
	 * Reads the whole packed block on the first call, then decodes image imgIndex at dataOffset.
	 * dataOffset advances by the image's size even when the image is skipped, because it is
	 * already loaded or has size 0. That keeps offsets correct only if calls come in order 0, 1, 2
	 * and so on, as the loading state in tick does. Indexes 41 and up do nothing. In skin mode 1,
	 * images 10 and 11 come from separate files instead.
	 */
	private void loadLazyImage(int imgIndex)
	{
		if (packedImageData == null)
		{
			InputStream in = getClass().getResourceAsStream("/p1.bin");
			try
			{
				packedImageData = GameCanvas.readBytes(in, 66452);
				in.read(packedImageData);
				in.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		if (imgIndex < 41 && images[imgIndex] == null && imageSizes[imgIndex] != 0)
		{
			if (PitGame.selectedPanel == 1 && (imgIndex == 10 || imgIndex == 11))
			{
				if (imgIndex == 10)
				{
					try
					{
						images[imgIndex] = Image.createImage("/g1.png");
					}
					catch (IOException e)
					{
					}
				}
				else if (imgIndex == 11)
					try
					{
						images[imgIndex] = Image.createImage("/g2.png");
					}
					catch (IOException e)
					{
					}
			}
			else
			{
				images[imgIndex] = Image.createImage(packedImageData, dataOffset, imageSizes[imgIndex]);
			}
		}

		if (imgIndex < 41)
		{
			dataOffset += imageSizes[imgIndex];
		}
	}

	/**
	 * offsetY always changes, but offsetX changes only while it stays at 0 or below. Every sprite
	 * except the player is moved by dx, dy so it keeps its place on the map. The player is left
	 * alone, because it is the one the view follows.
	 */
	private void scrollMap(int dx, int dy)
	{
		offsetY += dy;
		scrollTotalY += dy;
		if (offsetX + dx <= 0)
		{
			offsetX += dx;
		}
		scrollTotalX += dx;
		for (int k = 0; k < spriteLists.length; k++)
		{
			int seen = 0;
			for (int j = 0; seen < spriteCounts[k] && j < spriteLists[k].length; j++)
			{
				if (spriteLists[k][j] != null)
				{
					seen++;
					if (!spriteLists[k][j].equals(player))
					{
						spriteLists[k][j].move(dx, dy);
					}
				}
			}
		}
	}

	/**
	 * Works in 8-pixel cells. The target is the player's cell, or the goal cell when only one
	 * enemy is left and no boss is active, and an enemy already on the goal returns at once. A new
	 * direction is asked for when the enemy sits fully inside a cell that isJunction accepts, when
	 * its next step is blocked, or when it has no direction. Otherwise it moves speed pixels in
	 * its current direction.
	 */
	private void moveEnemy(Sprite e)
	{
		int col = (e.x - offsetX) / 8;
		int row = (e.y - offsetY) / 8;
		int goalCol;
		int goalRow;
		if (!bossActive && enemyTotal == 1)
		{
			goalCol = targetCol;
			goalRow = targetRow;
			if (col == goalCol && row == goalRow)
			{
				return;
			}

		}
		else
		{
			goalCol = (player.x - offsetX) / 8;
			goalRow = (player.y - offsetY) / 8;
		}
		if (pathFinder.isJunction(row, col) && isAtJunction(e))
		{
			e.direction = (byte) computeDirection(e, goalCol, goalRow);
			e.animStep = 0;
		}
		switch (e.direction)
		{
		case DIR_UP:
			if (!isPathClear(0, -e.speed, e))
			{
				e.direction = (byte) computeDirection(e, goalCol, goalRow);
				e.animStep = 0;
			} else
				e.move(0, -e.speed);
			break;
		case DIR_DOWN:
			if (!isPathClear(0, e.speed, e))
			{
				e.direction = (byte) computeDirection(e, goalCol, goalRow);
				e.animStep = 0;
			} else
				e.move(0, e.speed);
			break;
		case DIR_LEFT:
			if (!isPathClear(-e.speed, 0, e))
			{
				e.direction = (byte) computeDirection(e, goalCol, goalRow);
				e.animStep = 0;
			} else
				e.move(-e.speed, 0);
			break;
		case DIR_RIGHT:
			if (!isPathClear(e.speed, 0, e))
			{
				e.direction = (byte) computeDirection(e, goalCol, goalRow);
				e.animStep = 0;
			} else
				e.move(e.speed, 0);
			break;
		default:
			e.direction = (byte) computeDirection(e, goalCol, goalRow);
			e.animStep = 0;
			break;
		}
	}

	/**
	 * Direction 0 shows the idle frame for the current facing. Otherwise animStep steps through the
	 * walk cycle and is reset at 127 so the byte can't overflow. Left and right moves scroll the
	 * map instead of moving the player once it is past x 60 or 116 and the map can still scroll.
	 * offsetX stays between -120 and 0, the 120 pixels by which the 296-pixel layer is wider than
	 * the screen.
	 */
	private void movePlayer(byte direction)
	{
		if (direction == 0)
		{
			player.frame = animSequences[0][player.direction - 1];
			player.animStep = 0;
		}
		else
		{
			if (player.animStep == 127)
			{
				player.animStep = 0;
			}
			player.frame = animSequences[direction][player.animStep++ % animSequences[direction].length];
			player.direction = direction;
		}
		switch (direction)
		{
		case DIR_UP:
			if (isPathClear(0, -player.speed, player))
			{
				player.move(0, -player.speed);
			}
			break;
		case DIR_DOWN:
			if (isPathClear(0, player.speed, player))
			{
				player.move(0, player.speed);
			}
			break;
		case DIR_LEFT:
			if (isPathClear(-player.speed, 0, player))
			{
				// scroll the map instead of moving near the left edge
				if (offsetX < 0 && player.x < 60)
				{
					scrollMap(player.speed, 0);
					break;
				}
				player.move(-player.speed, 0);
			}
			break;
		case DIR_RIGHT:
			if (isPathClear(player.speed, 0, player))
			{
				// scroll the map instead of moving near the right edge
				if (offsetX > -120 && player.x > 116)
				{
					scrollMap(-player.speed, 0);
					break;
				}
				player.move(player.speed, 0);
			}
			break;
		}
		// While laying a trail (state 1), each cell the player enters is appended and marked in
		// occupancy. The partner starts following at 60 cells, which keeps the trail inside its
		// 120 entries.
		if (player.state == 1)
		{
			int col = (player.x - offsetX) / 8;
			int row = (player.y - offsetY) / 8;
			if (trailLength > 0 && col == trail[0][trailLength - 1] && row == trail[1][trailLength - 1])
			{
				// stepping back onto the previous cell shortens the trail
				occupancy[trail[1][trailLength] - 3][trail[0][trailLength] - 2] = 0;
				trailLength--;
			}
			else if (col != trail[0][trailLength] || row != trail[1][trailLength])
			{
				trailLength++;
				trail[0][trailLength] = (short) col;
				trail[1][trailLength] = (short) row;
				occupancy[trail[1][trailLength] - 3][trail[0][trailLength] - 2] = 1;
				// trail[2] holds the shape of each segment: 0 horizontal, 1 vertical, 2 to 5 corners
				if (trailLength >= 2)
				{
					if (trail[0][trailLength] == trail[0][trailLength - 2])
					{
						trail[2][trailLength - 1] = 1;
					}
					else if (trail[1][trailLength] == trail[1][trailLength - 2])
					{
						trail[2][trailLength - 1] = 0;
					}
					else if (trail[2][trailLength - 2] == 0 && trail[0][trailLength] > trail[0][trailLength - 2] && trail[1][trailLength] < trail[1][trailLength - 2]
							|| trail[2][trailLength - 2] == 1 && trail[0][trailLength] < trail[0][trailLength - 2] && trail[1][trailLength] > trail[1][trailLength - 2])
					{
						trail[2][trailLength - 1] = 2;
					}
					else if (trail[2][trailLength - 2] == 0 && trail[0][trailLength] > trail[0][trailLength - 2] && trail[1][trailLength] > trail[1][trailLength - 2]
							|| trail[2][trailLength - 2] == 1 && trail[0][trailLength] < trail[0][trailLength - 2] && trail[1][trailLength] < trail[1][trailLength - 2])
					{
						trail[2][trailLength - 1] = 3;
					}
					else if (trail[2][trailLength - 2] == 0 && trail[0][trailLength] < trail[0][trailLength - 2] && trail[1][trailLength] < trail[1][trailLength - 2]
							|| trail[2][trailLength - 2] == 1 && trail[0][trailLength] > trail[0][trailLength - 2] && trail[1][trailLength] > trail[1][trailLength - 2])
					{
						trail[2][trailLength - 1] = 4;
					}
					else if (trail[2][trailLength - 2] == 0 && trail[0][trailLength] < trail[0][trailLength - 2] && trail[1][trailLength] > trail[1][trailLength - 2]
							|| trail[2][trailLength - 2] == 1 && trail[0][trailLength] > trail[0][trailLength - 2] && trail[1][trailLength] < trail[1][trailLength - 2])
					{
						trail[2][trailLength - 1] = 5;
					}
				}
				else if (trail[0][trailLength] == trail[0][trailLength - 1])
				{
					trail[2][trailLength - 1] = 1;
				}
				else if (trail[1][trailLength] == trail[1][trailLength - 1])
				{
					trail[2][trailLength - 1] = 0;
				}
			}
		}
	}

	/**
	 * Called once per frame with the screen's Graphics. It resets the per-frame limits, counts
	 * down invulnerability, runs the current state and then advances stateFrame, which the
	 * transition, continue and tutorial screens time themselves by.
	 */
	public void tick(Graphics g)
	{
		pathReady = true;
		turnedThisFrame = false;
		spawnedThisFrame = false;
		if (levelStarted && invulnerableTimer > 0)
		{
			invulnerableTimer--;
		}
		if (++frameCounter == Integer.MAX_VALUE)
		{
			frameCounter = 0;
		}
		switch (gameState)
		{
		case 1:
			while (loading)
			{
			}
			// While paused, number-style key masks jump to the first level of each stage (0, 4, 9,
			// 15 and 21, the stageThresholds values) through the cover transition. 0x4000 toggles
			// keepLives, and 0x10000 advances one level, up to level 20. Going back to level 0 also
			// resets stage to -1, so the stage images reload, and ends the frame there, as no level
			// can run on stage -1.
			if (!paused)
			{
				if (canPause && (GameCanvas.pressedKeys & 0x40000L) != 0L)
				{
					paused = true;
				}
			}
			else if ((GameCanvas.pressedKeys & 0x40000L) != 0L)
			{
				paused = false;
			}
			else if ((GameCanvas.pressedKeys & 0x100L) != 0L)
			{
				levelIndex = 0;
				stage = -1;
				gameState = 4;
				stateFrame = 0;
				paused = false;
				break;
			}
			else if ((GameCanvas.pressedKeys & 0x200L) != 0L)
			{
				levelIndex = 4;
				gameState = 4;
				stateFrame = 0;
				paused = false;
			}
			else if ((GameCanvas.pressedKeys & 0x400L) != 0L)
			{
				levelIndex = 9;
				gameState = 4;
				stateFrame = 0;
				paused = false;
			}
			else if ((GameCanvas.pressedKeys & 0x800L) != 0L)
			{
				levelIndex = 15;
				gameState = 4;
				stateFrame = 0;
				paused = false;
			}
			else if ((GameCanvas.pressedKeys & 0x1000L) != 0L)
			{
				levelIndex = 21;
				gameState = 4;
				stateFrame = 0;
				paused = false;
			}
			else if ((GameCanvas.pressedKeys & 0x4000L) != 0L)
			{
				keepLives = !keepLives;
				paused = false;
			}
			else if ((GameCanvas.pressedKeys & 0x10000L) != 0L && ++levelIndex <= 20)
			{
				gameState = 4;
				stateFrame = 0;
				paused = false;
			}
			if (paused)
			{
				break;
			}
			g.setClip(0, 8, 176, 208);
			// shake the screen while the quake effect runs
			if (effectActive && effectType == 1)
			{
				if (frameCounter % 2 == 0)
				{
					offsetY = 7;
				}
				else
				{
					offsetY = 9;
				}
			}
			else
			{
				offsetY = 8;
			}
			g.drawImage(mapLayer, offsetX, offsetY, 0);
			g.setColor(16711680);
			drawPathMarks(g);
			drawTrail(g);
			drawSprites(g);
			drawHud(g);
			if (effectActive && effectType == 0)
			{
				for (int i = 0; i < 10; i++)
				{
					GameCanvas.drawClipped(g, images[38], GameCanvas.randomInt(0, 176), GameCanvas.randomInt(0, 208), GameCanvas.randomInt(0, 2) * 28, 0, 28, 28);
				}
			}
			// After the boss falls, bossSprite.counter counts 30 frames of random explosions around
			// it. Game updates are skipped until it finishes, and updateBoss then removes the
			// boss.
			if (bossDefeated && bossSprite.counter < 30)
			{
				for (int i = 0; i < 5; i++)
				{
					GameCanvas.drawClipped(g, levelImages[3], GameCanvas.randomInt(bossSprite.screenX, bossSprite.screenX + 60), GameCanvas.randomInt(bossSprite.screenY, bossSprite.screenY + 80), GameCanvas.randomInt(0, 6) * 32, 0, 32, 32);
				}
				bossSprite.counter++;
				break;
			}
			// Before the level starts, the stage number and level number are shown, and any key
			// starts play with frameCounter reset to 0.
			if (!levelStarted)
			{
				if (GameCanvas.pressedKeys != 0L)
				{
					levelStarted = true;
					frameCounter = 0;
					return;
				}
				GameCanvas.drawClipped(g, images[27], 50, 80, 22 * (stage + 1), 0, 22, 26);
				GameCanvas.drawClipped(g, images[27], 80, 80, 220, 0, 22, 26);
				GameCanvas.drawClipped(g, images[27], 110, 80, 22 * (levelIndex - stageThresholds[stage] + 1), 0, 22, 26);
				GameCanvas.drawClipped(g, images[26], 58, 120, 120, 0, 60, 28);
				GameCanvas.drawText(g, 46, 180, "按任意键开始");
				return;
			}
			if (inMenu)
			{
				drawPauseMenu(g);
				return;
			}
			updateGame();
			// Level-clear sequence timed by clearTimer. For 30 frames the banner holds, for 10 more
			// it slides up 5 pixels per frame from y 90 to 40, and until frame 80 the item tally
			// shows. The bonus is then added and the next level, or the end of the game after
			// level 21, follows.
			if (enemyTotal <= 0)
			{
				if (clearTimer == 0)
				{
					player.animStep = 0;
					player.state = 6;
				}
				clearTimer++;
				if (clearTimer < 30)
				{
					GameCanvas.drawClipped(g, images[26], 28, 90, 0, 0, 120, 28);
				}
				else if (clearTimer < 40)
				{
					g.setClip(0, 0, 176, 208);
					GameCanvas.drawClipped(g, images[26], 28, 90 - 5 * (clearTimer - 30), 0, 0, 120, 28);
				}
				else if (clearTimer < 80)
				{
					GameCanvas.drawClipped(g, images[26], 28, 40, 0, 0, 120, 28);
					if (levelIndex != 21)
					{
						g.setClip(0, 0, 176, 208);
						g.drawImage(images[29], 10, 160, 0);
						// The bonus is 100 per item A and 50 per item C. For example, 3 and 2 give
						// 400, split into 0, 4, 0, 0. A digit is drawn only once the number is
						// long enough to reach that column, so the leading zero is skipped and 4,
						// 0, 0 appear.
						int bonus = itemCountA * 100 + itemCountC * 50;
						bonusDigits[0] = (byte) (bonus / 1000);
						bonusDigits[1] = (byte) (bonus % 1000 / 100);
						bonusDigits[2] = (byte) (bonus % 100 / 10);
						bonusDigits[3] = (byte) (bonus % 10);
						for (int k = 0; k < bonusDigits.length; k++)
						{
							if (Integer.toString(bonus).length() > 3 - k || bonusDigits[k] != 0)
							{
								GameCanvas.drawClipped(g, images[27], 70 + k * 22, 160, bonusDigits[k] * 22, 0, 22, 26);
							}
						}
						GameCanvas.drawClipped(g, levelImages[1], 35, 80, 0, 0, 22, 24);
						GameCanvas.drawClipped(g, images[27], 75, 80, 242, 0, 22, 26);
						GameCanvas.drawClipped(g, images[27], 115, 80, itemCountA * 22, 0, 22, 26);
						GameCanvas.drawClipped(g, levelImages[2], 35, 120, 0, 0, 18, 18);
						GameCanvas.drawClipped(g, images[27], 75, 120, 242, 0, 22, 26);
						GameCanvas.drawClipped(g, images[27], 115, 120, itemCountC * 22, 0, 22, 26);
					}
				}
				else
				{
					score += itemCountA * 100 + itemCountC * 50;
					if (++levelIndex > 21)
					{
						if (recordScore() != -1)
						{
							gameState = 9;
						}
						else
						{
							running = false;
							PitGame.state = 1;
						}
						PitGame.characterUnlocked = 1;
						PitGame.saveRecords();
					}
					else
					{
						gameState = 4;
						stateFrame = 0;
					}
				}
			}
			if (showMiniMap && player.state < 2)
			{
				drawMiniMap(g);
			}
			if ((GameCanvas.pressedKeys & 0x10L) != 0L)
			{
				inMenu = true;
				break;
			}
			if ((GameCanvas.pressedKeys & 0x80000L) != 0L)
			{
				showMiniMap = !showMiniMap;
			}
			break;
		// Continue screen. The countdown digit is (119 - stateFrame) / 12, falling from 9 to 0
		// over 120 frames, after which the session ends. Key 0x10 restarts the current level with
		// three lives, while key 0x20 ends it and goes to name entry if the score placed.
		case 3:
			g.setClip(0, 0, 176, 208);
			g.setColor(0);
			g.fillRect(0, 0, 176, 208);
			g.setColor(16777215);
			GameCanvas.drawText(g, 60, 50, "是否继续");
			if (stateFrame > 120)
			{
				running = false;
			}
			else
			{
				int countdown = (119 - stateFrame) / 12;
				GameCanvas.drawClipped(g, images[27], 77, 80, 22 * countdown, 0, 22, 26);
			}
			GameCanvas.drawClipped(g, images[41], 0, 197, 0, 0, 12, 11);
			GameCanvas.drawClipped(g, images[41], 164, 197, 36, 0, 12, 11);
			if ((GameCanvas.pressedKeys & 0x10L) != 0L)
			{
				livesLeft = 3;
				startLevel(levelIndex);
				gameState = 1;
				stateFrame = 0;
				break;
			}
			if ((GameCanvas.pressedKeys & 0x20L) != 0L)
			{
				if (recordScore() != -1)
				{
					gameState = 9;
					break;
				}
				running = false;
				PitGame.state = 1;
				g.setClip(0, 0, 176, 208);
			}
			break;
		// Covers the screen over 22 frames, then startLevel builds the level and switches to state
		// 5.
		case 4:
			drawTransition(g, stateFrame, 0);
			if (stateFrame > 21)
			{
				stateFrame = 0;
				startLevel(levelIndex);
			}
			break;
		// Draws the new level under the uncovering transition, then hands over to play after 22
		// frames.
		case 5:
			g.setClip(0, 8, 176, 208);
			g.drawImage(mapLayer, offsetX, offsetY, 0);
			drawSprites(g);
			drawHud(g);
			drawTransition(g, stateFrame, 1);
			if (stateFrame > 21)
			{
				gameState = 1;
				stateFrame = 0;
			}
			break;
		case 6:
		{
			g.setClip(0, 0, 176, 208);
			g.setColor(0);
			g.fillRect(0, 0, 176, 208);
			g.setColor(17578);
			g.drawString("载入中...", 176 - g.getFont().stringWidth("载入中...") >> 1, 100, 0);
			// The progress bar is 3 pixels per image, 138 pixels for 46 images, with a divider
			// every 6 pixels. One image is decoded per frame, so the bar can be repainted in
			// between.
			int barW = images.length * 3;
			int barLeft = 176 - barW >> 1;
			g.drawRect(barLeft - 2, 120, barW + 3, 13);
			g.setColor(0);
			g.drawRect(barLeft - 1, 121, barW + 1, 11);
			g.setColor(102);
			g.fillRect(barLeft, 122, barW, 10);
			g.setColor(52479);
			g.fillRect(barLeft, 122, loadIndex * 3, 10);
			g.setColor(0);
			for (int i = 1; i < images.length / 2; i++)
			{
				g.drawLine(barLeft + 6 * i - 1, 122, barLeft + 6 * i - 1, 132);
			}
			// one image is loaded per frame
			if (loadIndex < images.length)
			{
				loadLazyImage(loadIndex++);
				break;
			}
			// Once every image is in, the packed data and size table are released before the
			// sounds load. Level 0 shows the tutorial first.
			imageSizes = null;
			packedImageData = null;
			loadIndex = 0;
			System.gc();
			loadSounds(null, soundSizes);
			if (levelIndex == 0)
			{
				gameState = 7;
				stateFrame = 0;
				break;
			}
			startLevel(levelIndex);
			break;
		}
		// Tutorial in three 20-frame scenes timed by stateFrame: dropping the partner, walking to
		// lay the trail, and the partner running the trail to hit an enemy. Key 0x10 skips it.
		// After frame 60, startLevel switches the state itself.
		case 7:
			g.setClip(0, 0, 176, 208);
			for (int i = 0; i < 8; i++)
			{
				g.drawImage(images[21], 22 * i, 0, 0);
			}
			g.setColor(16777215);
			g.drawString("基本操作", 176 - g.getFont().stringWidth("基本操作") >> 1, 20, 0);
			if (stateFrame < 20)
			{
				GameCanvas.drawClipped(g, images[11], 40, 120, 0, 0, 22, 24);
				GameCanvas.drawClipped(g, images[10], 56, 120, 0, 48, 24, 24);
				GameCanvas.drawClipped(g, images[0], 0, 120, 0, 24, 21, 24);
				g.setClip(0, 0, 176, 208);
				g.setColor(16777215);
				g.drawString("按5键放下叮当", 176 - g.getFont().stringWidth("按5键放下叮当") >> 1, 180, 0);
			}
			else if (stateFrame < 40)
			{
				for (int i = 0; i < (stateFrame - 20) * 3 / 8 + 1; i++)
				{
					GameCanvas.drawClipped(g, images[12], 60 + 8 * i, 136, 0, 0, 8, 8);
				}
				GameCanvas.drawClipped(g, images[11], 40, 120, 0, 0, 22, 24);
				GameCanvas.drawClipped(g, images[10], 56 + (stateFrame - 20) * 3, 120, 24 * (stateFrame % 4 + 1), 48, 24, 24);
				GameCanvas.drawClipped(g, images[0], (stateFrame - 20) * 3, 120, 21 * (stateFrame % 8), 24, 21, 24);
				g.setClip(0, 0, 176, 208);
				g.setColor(16777215);
				g.drawString("按2、4、6、8 移动主角", 176 - g.getFont().stringWidth("按2、4、6、8 移动主角") >> 1, 180, 0);
			}
			else if (stateFrame < 60)
			{
				for (int i = 0; i < (60 - (stateFrame - 40) * 4) / 8 + 1; i++)
				{
					GameCanvas.drawClipped(g, images[12], 60 + 8 * i + (stateFrame - 40) * 4, 136, 0, 0, 8, 8);
				}
				GameCanvas.drawClipped(g, images[11], 40 + (stateFrame - 40) * 4, 120, 0, 0, 22, 24);
				GameCanvas.drawClipped(g, images[10], 116, 120, 24 * (stateFrame % 4 + 1), 48, 24, 24);
				if (stateFrame < 44)
				{
					GameCanvas.drawClipped(g, images[22], 50, 110, 64 * (stateFrame % 4), 0, 64, 64);
				}
				else if (stateFrame < 53)
				{
					GameCanvas.drawClipped(g, images[25], 60 + (stateFrame - 44) * 6, 120 - (stateFrame - 44) * 3, 24 * (stateFrame % 4), 0, 24, 24);
				}
				else
				{
					GameCanvas.drawClipped(g, images[25], 60 + (stateFrame - 44) * 6, 96 + (stateFrame - 53) * 3, 24 * (stateFrame % 4), 0, 24, 24);
				}
				g.setClip(0, 0, 176, 208);
				g.setColor(16777215);
				g.drawString("再次按5键攻击敌人", 176 - g.getFont().stringWidth("再次按5键攻击敌人") >> 1, 180, 0);
			}
			else
			{
				startLevel(levelIndex);
			}
			GameCanvas.drawClipped(g, images[41], 0, 197, 24, 0, 12, 11);
			if ((GameCanvas.pressedKeys & 0x10L) != 0L)
			{
				startLevel(levelIndex);
			}
			break;
		case 8:
			PitGame.drawHudFrame(g, 0);
			PitGame.drawHelp(g);
			if ((GameCanvas.pressedKeys & 0x20L) != 0L)
			{
				gameState = 1;
			}
			break;
		// Name entry for the new record. 0x804 and 0x2008 move between the three letters, 0x201
		// and 0x8002 step the letter up or down with A and Z wrapping, and any other key moves on.
		// After the third letter the table is saved and PitGame.state becomes 5.
		case 9:
		{
			int top = 30;
			int lineHeight = 18;
			int nameY = lineHeight * 5 + top + 20;
			int y = top;
			PitGame.drawHudFrame(g, 0);
			g.setClip(0, 0, 176, 208);
			g.setColor(16777215);
			g.drawString("恭喜", (176 - g.getFont().stringWidth("恭喜")) / 2, y, 0);
			y += lineHeight;
			g.drawString("进入排行榜第", (176 - g.getFont().stringWidth("进入排行榜第")) / 2, y, 0);
			y += lineHeight;
			String rank = "" + (highlightedRank + 1);
			g.drawString(rank, (176 - g.getFont().stringWidth(rank)) / 2, y, 0);
			y += lineHeight;
			g.drawString("位 !", (176 - g.getFont().stringWidth("位 !")) / 2, y, 0);
			g.drawString("名字缩写:", (176 - g.getFont().stringWidth("名字缩写:")) / 2, nameY - 18, 0);
			int x = 60;
			PitGame.drawText(g, "* ", x, nameY);
			PitGame.drawText(g, " ", x + 8, nameY);
			x += 16;
			String name = new String(nameChars, 0, nameChars.length);
			for (int i = 0; i < 3; i++)
			{
				// the selected letter blinks
				if (i != nameLetterIndex || nameCursorBlink % 8 < 4)
				{
					PitGame.drawText(g, name.substring(i, i + 1), x, nameY);
				}
				x += 8;
			}
			PitGame.drawText(g, " ", x, nameY);
			PitGame.drawText(g, "*", x + 8, nameY);
			if ((GameCanvas.pressedKeys & 0x804L) != 0L)
			{
				if (nameLetterIndex > 0)
				{
					nameLetterIndex--;
				}
			}
			else if ((GameCanvas.pressedKeys & 0x2008L) != 0L && nameLetterIndex < 2)
			{
				nameLetterIndex++;
			}
			else if ((GameCanvas.pressedKeys & 0x201L) != 0L)
			{
				if (nameChars[nameLetterIndex] == 'Z')
				{
					nameChars[nameLetterIndex] = 'A';
				}
				else
				{
					nameChars[nameLetterIndex]++;
				}
			}
			else if ((GameCanvas.pressedKeys & 0x8002L) != 0L)
			{
				if (nameChars[nameLetterIndex] == 'A')
				{
					nameChars[nameLetterIndex] = 'Z';
				}
				else
				{
					nameChars[nameLetterIndex]--;
				}
			}
			else if (GameCanvas.pressedKeys != 0L)
			{
				nameLetterIndex++;
				if (nameLetterIndex == 3)
				{
					PitGame.saveRecords();
					PitGame.state = 5;
					PitGame.highlightRow = highlightedRank;
					PitGame.ticks = 0;
					running = false;
					g.setClip(0, 0, 176, 208);
				}
			}
			// The edited name is written back every frame, so the table always holds the current
			// letters.
			PitGame.playerNames[highlightedRank] = new String(nameChars);
			if (nameCursorBlink >= 127)
			{
				nameCursorBlink = 0;
			}
			nameCursorBlink++;
			break;
		}
		}
		// stateFrame is a byte, so it is wrapped back to 0 after 127.
		if (stateFrame++ >= 127)
		{
			stateFrame = 0;
		}
	}

	/**
	 * Does not start a sound while any sound is still playing, and the request is dropped rather
	 * than queued. A player that can't start, such as one its host closed at the end of media, is
	 * skipped too.
	 */
	public static void playSound(int index)
	{
		if (sfxOff)
		{
			return;
		}
		// do not interrupt a sound that is still playing
		for (int i = 0; i < soundCount; i++)
		{
			if (soundPlayers[i] != null && soundPlayers[i].getState() == Player.STARTED)
			{
				return;
			}
		}
		try
		{
			soundPlayers[index].start();
		}
		catch (Exception localMediaException)
		{
		}
	}

	/**
	 * Runs a full-screen effect for 65 frames while all other updates wait. New particles appear
	 * only in the first 32 frames. When the timer passes 64, every enemy on screen is killed for
	 * normal combo points and the particle slot is emptied. Particles are told apart by type %
	 * 100.
	 */
	private void updateEffects()
	{
		if (effectTimer++ > 64)
		{
			effectActive = false;
			effectType = -1;
			int seen = 0;
			for (int k = 0; seen < spriteCounts[2] && k < spriteLists[2].length; k++)
			{
				Sprite e = spriteLists[2][k];
				if (e != null)
				{
					seen++;
					if (e.overlapsRect(0, 0, 176, 208))
					{
						onEnemyKilled(e);
						// The killed enemy no longer counts in spriteCounts[2], so seen is stepped
						// back to keep the loop scanning the rest of the list.
						seen--;
					}
				}
			}
			for (int k = 0; k < spriteLists[9].length; k++)
			{
				spriteLists[9][k] = null;
			}
			spriteCounts[9] = 0;
			return;
		}
		if (effectTimer < 32)
		{
			switch (effectType)
			{
			// Type 0 marks each visible enemy on frame 2 and drops four falling pieces every 8
			// frames. The marks hold until frame 32, then step their frame every 3 frames up to 3
			// and are removed at 64.
			case 0:
				if (effectTimer == 2)
				{
					int seen = 0;
					for (int k = 0; seen < spriteCounts[2] && k < spriteLists[2].length; k++)
					{
						Sprite e = spriteLists[2][k];
						if (e != null)
						{
							seen++;
							if (e.overlapsRect(0, 0, 176, 208))
							{
								Sprite mark = new Sprite(e.screenX + 12, e.screenY + 12, 24, 24, 4);
								mark.imageIndex = 40;
								mark.type = 18010;
								mark.frame = 0;
								addSprite(9, mark);
							}
						}
					}
				}
				if (frameCounter % 8 == 0)
				{
					for (int k = 0; k < 4; k++)
					{
						Sprite drop = new Sprite(100 - GameCanvas.randomInt(0, 200), -12, 59, 60, 2);
						drop.frame = (byte) GameCanvas.randomInt(0, 1);
						drop.velX = 10;
						drop.velY = 10;
						drop.imageIndex = 39;
						drop.type = 18040;
						drop.frame = 0;
						addSprite(9, drop);
					}
				}
				break;
			case 1:
			{
				// Type 1 adds one rock per frame with a random start speed (0 to 10) and
				// acceleration (1 to 4). For example, with accelY 2 and start speed 3, it falls 5,
				// 7, 9 pixels per frame until its speed passes 30 or it reaches y 160, then plays
				// four impact frames.
				Sprite rock = new Sprite(GameCanvas.randomInt(10, 170), -50, 24, 20, 5);
				rock.accelY = (short) GameCanvas.randomInt(1, 4);
				rock.velY = (short) GameCanvas.randomInt(0, 10);
				rock.imageIndex = 31;
				rock.type = 18020;
				rock.frame = 0;
				addSprite(9, rock);
				break;
			}
			case 2:
			{
				Sprite spark = new Sprite(player.x, player.y, 28, 28, 6);
				// sixteen directions around the player
				switch (effectTimer % 16)
				{
				case 0:
					spark.velX = 0;
					spark.velY = -8;
					break;
				case 1:
					spark.velX = 4;
					spark.velY = -8;
					break;
				case 2:
					spark.velX = 6;
					spark.velY = -6;
					break;
				case 3:
					spark.velX = 8;
					spark.velY = -4;
					break;
				case 4:
					spark.velX = 8;
					spark.velY = 0;
					break;
				case 5:
					spark.velX = 8;
					spark.velY = 4;
					break;
				case 6:
					spark.velX = 6;
					spark.velY = 6;
					break;
				case 7:
					spark.velX = 4;
					spark.velY = 8;
					break;
				case 8:
					spark.velX = 0;
					spark.velY = 8;
					break;
				case 9:
					spark.velX = -4;
					spark.velY = 8;
					break;
				case 10:
					spark.velX = -6;
					spark.velY = 6;
					break;
				case 11:
					spark.velX = -8;
					spark.velY = 4;
					break;
				case 12:
					spark.velX = -8;
					spark.velY = 0;
					break;
				case 13:
					spark.velX = -8;
					spark.velY = -4;
					break;
				case 14:
					spark.velX = -6;
					spark.velY = -6;
					break;
				case 15:
					spark.velX = -4;
					spark.velY = -8;
					break;
				}
				spark.imageIndex = 38;
				spark.type = 18030;
				spark.frame = 0;
				addSprite(9, spark);
				break;
			}
			}
		}
		int seen = 0;
		for (int k = 0; seen < spriteCounts[9] && k < spriteLists[9].length; k++)
		{
			Sprite e = spriteLists[9][k];
			if (e != null)
			{
				seen++;
				switch (e.type % 100)
				{
				case 10:
					if (effectTimer > 32)
					{
						if (e.frame < 3)
						{
							if (frameCounter % 3 == 0)
							{
								e.frame++;
							}
							break;
						}
						if (effectTimer == 64)
						{
							removeSprite(e);
						}
					}
					break;
				case 20:
					e.velY += e.accelY;
					if (e.velY <= 30 && e.screenY <= 160)
					{
						e.move(e.velX, e.velY);
						break;
					}
					if (e.frame < 4)
					{
						e.frame++;
						break;
					}
					removeSprite(e);
					break;
				case 30:
					if (e.frame < 6 && frameCounter % 3 == 0)
					{
						e.frame++;
					}
					e.move(e.velX, e.velY);
					if (!e.overlapsRect(0, 0, 176, 208))
					{
						removeSprite(e);
					}
					break;
				case 40:
					e.move(e.velX, e.velY);
					if (e.screenX <= 250 && e.screenY <= 200)
					{
						break;
					}
					removeSprite(e);
					break;
				}
			}
		}
	}

	/**
	 * Bursts in slot 3 step a frame every second frame and are removed after frame 4, about ten
	 * frames in all.
	 */
	private void updateBursts()
	{
		int seen = 0;
		for (int k = 0; seen < spriteCounts[3] && k < spriteLists[3].length; k++)
		{
			Sprite e = spriteLists[3][k];
			if (e != null)
			{
				seen++;
				if (e.frame < 4)
				{
					if (frameCounter % 2 == 0)
					{
						e.frame++;
					}
				}
				else
				{
					removeSprite(e);
				}
			}
		}
	}

	/**
	 * In power phase 3, an enemy standing on a trail cell is frozen: its state is saved in
	 * savedState and set to -1. It gets its state back once the phase ends. The leaper, walker and
	 * spinner repeat this rule.
	 */
	private void updateBasic(Sprite e)
	{
		if (powerPhase == 3 && e.state != -1)
		{
			if (occupancy != null && occupancy[(e.y - offsetY) / 8 - 3][(e.x - offsetX) / 8 - 2] == 1)
			{
				e.savedState = e.state;
				e.state = -1;
			}
		}
		else if (powerPhase != 3 && e.state == -1)
		{
			e.state = e.savedState;
		}

		switch (e.state)
		{
		case 0:
			if (e.direction != 0)
			{
				e.animStep = (byte) (++e.animStep % 8);
				e.frame = animFrames[0][e.direction - 1][e.animStep];
			}
			moveEnemy(e);
			break;
		}
	}

	/**
	 * Updates the boss slot. Contact with the player knocks it into state 2, the first hit
	 * animation, unless the player is invulnerable or already hit.
	 */
	private void updateBossSlot()
	{
		int seen = 0;
		for (int k = 0; seen < spriteCounts[6] && k < spriteLists[6].length; k++)
		{
			Sprite e = spriteLists[6][k];
			if (e != null)
			{
				seen++;

				switch (e.type / 1000)
				{
				case 22:
					updateBoss(e);
					break;
				}
				if (invulnerableTimer <= 0 && player.state <= 1)
				{
					if (e.collidesWith(player))
					{
						player.state = 2;
						player.counter = 0;
						player.animStep = 0;
					}
				}
			}
		}
	}

	/**
	 * State 0 walks with a 5-frame cycle. State 1 is entered when health runs out: it empties the
	 * burst and enemy slots, sets enemyTotal to 0 and starts the explosion that tick times by
	 * its counter. State 2 waits until that count passes 30, then removes the boss.
	 */
	private void updateBoss(Sprite e)
	{
		switch (e.state)
		{
		case 0:
			if (e.direction != 0 && frameCounter % 2 == 0)
			{
				e.animStep = (byte) (++e.animStep % 5);
				e.frame = e.animStep;
			}

			moveEnemy(e);
			break;
		case 1:
			e.frame = 5;
			enemyTotal = 0;
			bossDefeated = true;
			e.counter = 0;
			for (int k = 0; k < spriteLists[3].length; k++)
			{
				spriteLists[3][k] = null;
			}
			spriteCounts[3] = 0;
			for (int k = 0; k < spriteLists[2].length; k++)
			{
				spriteLists[2][k] = null;
			}
			spriteCounts[2] = 0;
			e.state = 2;
			break;
		case 2:
			if (e.counter > 30)
			{
				removeSprite(e);
				bossSprite = null;
				bossActive = false;
			}
			break;
		}
	}

	/**
	 * Enemy shots in slot 5. Type 10 moves horizontally at speed pixels per frame and cycles 8
	 * frames forward or backward by its direction. Type 20 moves by velX and velY and stuns the
	 * player (state 5) on contact. Shots leaving the screen are detached from their owner before
	 * removal, so the owner's child entry doesn't refer to a removed sprite.
	 */
	private void updateProjectiles()
	{
		int seen = 0;
		for (int k = 0; seen < spriteCounts[5] && k < spriteLists[5].length; k++)
		{
			Sprite e = spriteLists[5][k];
			if (e != null)
			{
				seen++;
				switch (e.type % 100)
				{
				case 10:
					if (e.direction == DIR_LEFT)
					{
						e.move(-e.speed, 0);
						e.frame--;
						if (e.frame == -1)
						{
							e.frame = 7;
						}
					}
					else
					{
						e.move(e.speed, 0);
						e.frame = (byte) (++e.frame % 8);
					}
					if (invulnerableTimer <= 0 && player.state <= 1 && e.collidesWith(player))
					{
						player.state = 2;
						player.counter = 0;
						player.animStep = 0;
					}
					if (!e.overlapsRect(0, 0, 176, 208))
					{
						if (e.parent != null)
						{
							e.parent.removeChild(e);
						}
						removeSprite(e);
					}
					break;
				case 20:
					e.move(e.velX, e.velY);
					if (invulnerableTimer <= 0 && player.state <= 1 && e.collidesWith(player))
					{
						player.state = 5;
						player.counter = 0;
						player.animStep = 0;
					}
					if (!e.overlapsRect(0, 0, 176, 208))
					{
						if (e.parent != null)
						{
							e.parent.removeChild(e);
						}
						removeSprite(e);
					}
					break;
				}
			}
		}
	}

	/**
	 * State 0 walks with a 3-frame cycle. When facing sideways (3 or 4) at the start of a cycle,
	 * it has one chance in ten, when randomInt(0, 9) returns 0, to extend a 63x16 attack beside
	 * itself as child 0. In state 1 the attack animates and puts the player in hit state 3 on
	 * contact. animStep steps every 8 frames, so the attack lasts up to 24 frames before it is
	 * removed.
	 */
	private void updateWalker(Sprite e)
	{

		if (powerPhase == 3 && e.state != -1)
		{
			if (occupancy != null && occupancy[(e.y - offsetY) / 8 - 3][(e.x - offsetX) / 8 - 2] == 1)
			{

				e.savedState = e.state;
				e.state = -1;
			}

		}
		else if (powerPhase != 3 && e.state == -1)
		{
			e.state = e.savedState;
		}

		switch (e.state)
		{
		case 0:
			if (e.direction != 0)
			{
				e.animStep = (byte) (++e.animStep % 3);
				e.frame = animFrames[2][e.direction - 1][e.animStep];
			}

			moveEnemy(e);
			if (!spawnedThisFrame)
			{
				if (e.animStep == 0 && e.direction > 2 && GameCanvas.randomInt(0, 9) == 0)
				{
					spawnedThisFrame = true;
					e.state = 1;
					Sprite attack = null;
					if (e.direction == DIR_LEFT)
					{
						attack = new Sprite(e.screenX - 30, e.y - 8, 63, 16, 4);
					}
					else
					{
						attack = new Sprite(e.screenX + 54, e.y - 8, 63, 16, 4);
						attack.frame = 4;
					}
					attack.imageIndex = 17;
					e.addChild(attack);
					addSprite(5, attack);
				}
			}
			break;
		case 1:
			if (e.direction == DIR_LEFT)
			{
				e.frame = animFrames[2][4][e.animStep];
				if (e.children[0].frame < 2)
				{
					if (frameCounter % 2 == 0)
					{
						e.children[0].frame = (byte) (e.children[0].frame + 1);
					}
				}
				else
				{
					e.children[0].frame = (byte) (2 + frameCounter % 2);
				}
			}
			else
			{
				e.frame = animFrames[2][5][e.animStep];
				if (e.children[0].frame < 6)
				{
					if (frameCounter % 2 == 0)
					{
						e.children[0].frame = (byte) (e.children[0].frame + 1);
					}
				}
				else
				{
					e.children[0].frame = (byte) (6 + frameCounter % 2);
				}
			}
			if (invulnerableTimer <= 0 && player.state <= 1)
			{
				if (e.children[0].collidesWith(player))
				{
					player.state = 3;
					player.counter = 0;
					player.animStep = 0;
				}
			}
			if (frameCounter % 8 == 0)
			{
				e.animStep = (byte) (e.animStep + 1);
			}
			if (e.animStep >= 3)
			{
				e.state = 0;
				e.animStep = 0;
				removeSprite(e.children[0]);
				e.children[0] = null;
				e.childCount = 0;
			}
			break;
		default:
			return;
		}
	}

	/**
	 * Order of the passes: pickups, then the player and partner, then enemies, bursts, popups,
	 * shots, the boss and debris. Nothing but the effect runs while an effect is active.
	 */
	private void updateGame()
	{

		if (levelStarted)
		{
			if (effectActive)
			{
				updateEffects();
			}
			else
			{
				updatePickups();
				updatePlayerControl();
				updateEnemies();
				updateBursts();
				updatePopups();
				updateProjectiles();
				updateBossSlot();
				updateDebris();
			}
		}
	}

	/**
	 * The picked item's type sets its effect: 1010 and 1020 count items A and C, 1030 and 1040 set
	 * power phase 3 or 2, 1050 adds a life unless keepLives is set, and 1060 to 1080 start effect
	 * types 0 to 2. Uncollected items flip between two frames every 6 frames in stages 0 to 2.
	 */
	private void updatePickups()
	{
		int seen = 0;
		for (int k = 0; seen < spriteCounts[0] && k < spriteLists[0].length; k++)
		{
			Sprite e = spriteLists[0][k];
			if (e != null)
			{
				seen++;
				if (player.state < 2 && player.collidesWith(e))
				{
					playSound(1);
					switch (e.type)
					{
					case 1010:
						itemCountA++;
						break;
					case 1020:
						itemCountC++;
						break;
					case 1030:
						powerPhase = 3;
						break;
					case 1040:
						powerPhase = 2;
						break;
					case 1050:
						if (!keepLives)
						{
							livesLeft++;
						}
						break;
					case 1060:
						effectActive = true;
						effectTimer = 0;
						effectType = 0;
						break;
					case 1070:
						effectActive = true;
						effectTimer = 0;
						effectType = 1;
						break;
					case 1080:
						effectType = 2;
						effectTimer = 0;
						effectActive = true;
						break;
					}
					removeSprite(e);
				}
				else if (stage < 3 && frameCounter % 6 == 0)
				{
					e.frame = (byte) (++e.frame % 2);
				}
			}
		}
	}

	/**
	 * Finds the sprite through the slot and entry indexes that addSprite stored. A second removal
	 * of the same entry does nothing because it is already null. Up to four children are removed
	 * first.
	 */
	private void removeSprite(Sprite e)
	{
		if (spriteLists[e.slot][e.entry] == null)
		{
			return;
		}
		for (int l = 0; l < 4; l++)
		{
			if (spriteLists[e.slot][e.entry].children[l] != null)
			{
				removeSprite(spriteLists[e.slot][e.entry].children[l]);
			}
		}
		spriteCounts[e.slot] = (byte) (spriteCounts[e.slot] - 1);
		spriteLists[e.slot][e.entry] = null;
	}

	/**
	 * Returns a random direction (1 to 4) while the player is hit or dying. Only the first caller
	 * in a frame runs a path search, and later callers get 0, which makes moveEnemy's default case
	 * ask again next frame. The first step of the path is compared with the start cell, columns
	 * before rows, to pick 4, 3, 2 or 1. When there is no path or no step, a random direction is
	 * returned. The path length is stored in e.pathLength.
	 */
	private int computeDirection(Sprite e, int goalCol, int goalRow)
	{
		int newDirection = 0;
		int nextCol = 0;
		int nextRow = 0;
		if (player.state > 1)
		{
			return GameCanvas.randomInt(1, 4);
		}
		// only one path search per frame
		if (!pathReady)
		{
			return 0;
		}
		pathReady = false;

		short startRow = (short) ((e.y - offsetY) / tileHeight);
		short startCol = (short) ((e.x - offsetX) / tileWidth);

		pathFinder.setGoalAndStart(goalRow, goalCol, startRow, startCol);

		Vector path = pathFinder.findPath();
		if (path != null)
		{
			e.pathLength = (short)path.size();
			if (pathFinder.getNextStep(path) != null)
			{
				nextRow = pathFinder.getNextStep(path)[0];
				nextCol = pathFinder.getNextStep(path)[1];
				if (nextCol > startCol)
				{
					newDirection = DIR_RIGHT;
				}
				else if (nextCol < startCol)
				{
					newDirection = DIR_LEFT;
				}
				else if (nextRow > startRow)
				{
					newDirection = DIR_DOWN;
				}
				else if (nextRow < startRow)
				{
					newDirection = DIR_UP;
				}
			}
		}
		if (newDirection == 0)
		{
			return GameCanvas.randomInt(1, 4);
		}
		return newDirection;
	}

	/**
	 * Each live enemy is dispatched by type / 1000 to its update routine, and contact knocks the
	 * player into state 2. Enemies still playing their appearing animation are skipped.
	 */
	private void updateEnemies()
	{
		int seen = 0;
		for (int k = 0; seen < spriteCounts[2] && k < spriteLists[2].length; k++)
		{
			Sprite e = spriteLists[2][k];
			if (e != null)
			{
				seen++;
				if (e.appearing)
				{
					continue;
				}

				// When the last enemy stands on the goal cell, goalTimer grows each frame. After 20
				// frames the enemy is removed and enemyTotal is zeroed, which ends the level like
				// a normal clear.
				if (enemyTotal == 1 && e.state == 0 && (e.x - offsetX) / 8 == targetCol && (e.y - offsetY) / 8 == targetRow)
				{
					goalTimer++;
					if (goalTimer > 20)
					{
						enemyTotal = 0;
						goalTimer = 0;
						removeSprite(e);
					}
					else
					{
						moveEnemy(e);
					}
				}
				else
				{
					switch (e.type / 1000)
					{
					case 2:
						updateBasic(e);
						break;
					case 3:
						updateLeaper(e);
						break;
					case 4:
						updateWalker(e);
						break;
					case 5:
						updateSpawner(e);
						break;
					case 6:
						updateChaser(e);
						break;
					case 7:
						updateSpinner(e);
						break;
					case 22:
						updateBoss(e);
						break;
					}

					if (invulnerableTimer <= 0 && player.state <= 1)
					{
						if (e.collidesWith(player))
						{
							player.state = 2;
							player.counter = 0;
							player.animStep = 0;
						}
					}
				}
			}
		}
	}

	/**
	 * Points double with each kill in the same run: combo 0 gives 400, 1 gives 800, 2 gives 1600,
	 * 3 gives 3200 and 4 or more gives 6400. A popup showing the combo frame is added to slot 4.
	 */
	private void onEnemyKilled(Sprite e)
	{
		removeSprite(e);

		Sprite popup = new Sprite(e.x, e.y, 32, 14, 1);
		popup.imageIndex = 24;
		popup.frame = comboLevel;
		addSprite(4, popup);
		switch (comboLevel)
		{
		case 0:
			score += 400;
			break;
		case 1:
			score += 800;
			break;
		case 2:
			score += 1600;
			break;
		case 3:
			score += 3200;
			break;
		case 4:
			score += 6400;
			break;
		default:
			score += 6400;
		}

		// While the level's spawn list has entries left, a replacement appears at a random spawn
		// point different from the previous respawn point. It is marked appearing so it first plays
		// its appearing animation.
		if (spawnIndex < spawnTable[PitGame.difficulty - 1][levelIndex].length)
		{
			// pick a spawn point different from the last one
			byte point;
			for (point = (byte) GameCanvas.randomInt(0, spawnLimit); lastSpawnPoint == point; point = (byte) GameCanvas.randomInt(0, spawnLimit))
				;
			lastSpawnPoint = point;
			createEnemy(spawnPoints[point][1] * 8 + offsetX + 4, spawnPoints[point][0] * 8 + offsetY + 4, spawnTable[PitGame.difficulty - 1][levelIndex][spawnIndex]).appearing = true;

			spawnIndex++;
		}
		comboLevel++;
		enemyTotal -= 1;
	}

	/**
	 * Held keys move the player only in states 0 and 1: 0x201 moves in direction 1, 0x8002 in 2,
	 * 0x804 in 3 and 0x2008 in 4. Releasing any of them shows the idle frame. The switches below
	 * then advance the player's state machine and after it the partner's.
	 */
	private void updatePlayerControl()
	{
		if (player.state == 0 || player.state == 1)
		{
			if ((GameCanvas.keyState & 0x201) != 0)
			{
				movePlayer(chooseDirection(chosenDirection, DIR_UP));
			}
			else if ((GameCanvas.keyState & 0x8002) != 0)
			{
				movePlayer(chooseDirection(chosenDirection, DIR_DOWN));
			}
			else if ((GameCanvas.keyState & 0x804) != 0)
			{
				movePlayer(chooseDirection(chosenDirection, DIR_LEFT));
			}
			else if ((GameCanvas.keyState & 0x2008) != 0)
			{
				movePlayer(chooseDirection(chosenDirection, DIR_RIGHT));
			}
			else if ((GameCanvas.releasedKeys & 0xaa0fL) != 0L)
			{
				movePlayer(STATE_IDLE);
			}
		}
		switch (player.state)
		{
		// State 0: the partner rides beside the player, placed by the facing. Pressing 0x101000
		// sets the partner down and starts a trail whose first cell is the player's cell, with a
		// fresh occupancy grid.
		case 0:
			comboLevel = 0;
			switch (player.direction)
			{
			case DIR_UP:
				partner.setPosition(player.x, player.y + 4);
				break;
			case DIR_DOWN:
				partner.setPosition(player.x, player.y - 4);
				break;
			case DIR_LEFT:
				partner.setPosition(player.x + 4, player.y - 2);
				break;
			case DIR_RIGHT:
				partner.setPosition(player.x - 6, player.y - 2);
				break;
			}
			if (player.state == 0 && levelStarted && (GameCanvas.pressedKeys & 0x101000L) != 0L)
			{
				player.state = 1;
				partner.state = 1;
				trailLength = 0;
				occupancy = new byte[21][33];
				trail[0][trailLength] = (short) ((player.x - offsetX) / 8);
				trail[1][trailLength] = (short) ((player.y - offsetY) / 8);
				occupancy[trail[1][trailLength] - 3][trail[0][trailLength] - 2] = 1;
			}
			break;
		// State 1: pressing the key again sends the partner along the trail from its first cell.
		case 1:
			if (partner.state == 1 && levelStarted && (GameCanvas.pressedKeys & 0x101000L) != 0L)
			{
				partner.state = 2;
				trailStart = 0;
			}
			break;
		// States 2 and 3 play a 16-frame hit animation counted in counter, with the sound on the
		// first frame. Frames advance every third count, and the sprite rises 3 pixels per frame
		// for the first two frames and falls 2 per frame after. They then move to state 7, with
		// the pair parked off screen.
		case 2:
			if (player.counter > 15)
			{
				player.state = 7;
				player.setPosition(92, -20);
				partner.state = 0;
				partner.setPosition(92, -20);
			}
			else
			{
				if (player.counter == 0)
				{
					playSound(2);
				}
				player.counter = (byte) (player.counter + 1);
				player.frame = animSequences[5][player.animStep];
				if (player.animStep < 2)
					player.screenY -= 3;
				else
				{
					player.screenY += 2;
				}
				if (player.animStep < 4 && player.counter % 3 == 0)
				{
					player.animStep = (byte) (player.animStep + 1);
				}
			}
			break;
		case 3:
			if (player.counter > 15)
			{
				player.state = 7;
				player.setPosition(92, -20);
				partner.state = 0;
				partner.setPosition(92, -20);
			}
			else
			{
				if (player.counter == 0)
				{
					playSound(2);
				}
				player.counter = (byte) (player.counter + 1);
				player.frame = animSequences[6][player.animStep];
				if (player.animStep < 2)
					player.screenY -= 3;
				else
				{
					player.screenY += 2;
				}
				if (player.animStep < 4 && player.counter % 3 == 0)
				{
					player.animStep = (byte) (player.animStep + 1);
				}
			}
			break;
		// State 5, the stun from a spawner shot, lasts 16 frames, then returns to state 0 or 1
		// depending on whether the partner is still walking.
		case 5:
			if (player.counter > 15)
			{
				if (partner.state == 0)
				{
					player.state = 0;
				}
				else
				{
					player.state = 1;
				}
			}
			else
			{
				player.counter = (byte) (player.counter + 1);
				player.frame = 0;
			}
			break;
		// State 6 is the level-clear jump: five frames at one every third frame, with a hop on
		// frames 2 and 3. The partner, if riding, then jumps 6 frames toward the screen centre, 4
		// pixels sideways per frame.
		case 6:
			if (player.animStep < 5)
			{
				if (frameCounter % 3 == 0)
				{
					if (player.animStep == 0)
					{
						playSound(3);
					}
					player.animStep = (byte) (player.animStep + 1);
					player.frame = animSequences[7][player.animStep];
				}
				if (player.animStep == 2)
				{
					player.screenY -= 5;
				}
				if (player.animStep == 3)
				{
					player.screenY += 5;
				}
				break;
			}
			if (partner.state == 0)
			{
				partner.screenX = player.screenX;
				partner.screenY = player.screenY;
				partner.state = 3;
				partner.counter = 0;
				partner.frame = 0;
				if (partner.x > 88)
					partner.velX = -4;
				else
					partner.velX = 4;
			}
			if (partner.counter < 6)
			{
				if (partner.counter < 3)
					partner.screenY -= 5;
				else
				{
					partner.screenY += 5;
				}
				partner.screenX += partner.velX;
				partner.counter = (byte) (partner.counter + 1);
			}
			break;
		// State 7 takes a life unless keepLives is set. With lives left, the map scrolls back to
		// its start offset, for example offsetX -100 scrolls by 44 to -56, the trail is dropped,
		// and the player falls in (state 8). With none left, the continue screen opens.
		case 7:
			if (!keepLives)
			{
				livesLeft = (byte) (livesLeft - 1);
			}
			if (livesLeft > 0)
			{
				scrollMap(-(offsetX + 56), -(offsetY - 8));
				trailLength = 0;
				trailStart = 0;
				occupancy = null;
				powerPhase = 0;
				player.state = 8;
				player.direction = DIR_DOWN;
				player.frame = 0;
				player.speed = 4;
			}
			else
			{
				gameState = 3;
				stateFrame = 0;
			}
			break;
		// State 8 drops the player 4 pixels per frame to y 132, then resumes play with 30 frames
		// of invulnerability.
		case 8:
			if (player.y < 132)
			{
				player.move(0, 4);
			}
			else
			{
				player.setPosition(92, 132);
				player.state = 0;
				invulnerableTimer = 30;
			}

		}
		switch (partner.state)
		{
		// Partner state 1 waits on the trail's first cell and cycles 8 frames. When the trail
		// passes 60 cells, it starts walking by itself.
		case 1:
			partner.setPosition(trail[0][0] * 8 + offsetX + 4, trail[1][0] * 8 + offsetY + 4);
			if (frameCounter % 3 == 0)
			{
				partner.frame++;
				if (partner.frame == 8)
				{
					partner.frame = 0;
				}
			}
			if (trailLength > 60)
			{
				partner.state = 2;
				trailStart = 0;
			}
			break;
		// Partner state 2 walks the trail one cell per frame, or two in power phase 2, clearing
		// each passed cell from occupancy. Its facing comes from comparing its position with the
		// next cell. When the trail is used up, everything resets and the partner rejoins the
		// player.
		case 2:
			int k, seen;
			if (powerPhase == 2 && trailStart + 2 < trailLength)
			{
				occupancy[trail[1][trailStart] - 3][trail[0][trailStart] - 2] = 0;
				occupancy[trail[1][trailStart + 1] - 3][trail[0][trailStart + 1] - 2] = 0;
				trailStart += 2;
			}
			else
			{
				occupancy[trail[1][trailStart] - 3][trail[0][trailStart] - 2] = 0;
				trailStart += 1;
			}
			int nextX = trail[0][trailStart] * 8 + offsetX + 4;
			int nextY = trail[1][trailStart] * 8 + offsetY + 4;
			if (partner.x > nextX)
				partner.direction = DIR_LEFT;
			else if (partner.x < nextX)
				partner.direction = DIR_RIGHT;
			else if (partner.y > nextY)
				partner.direction = DIR_UP;
			else if (partner.y < nextY)
			{
				partner.direction = DIR_DOWN;
			}
			partner.setPosition(nextX, nextY);
			if (trailStart >= trailLength)
			{
				trailLength = 0;
				trailStart = 0;
				occupancy = null;
				if (powerPhase == 1)
				{
					powerPhase = 0;
				}
				if (player.state == 1)
				{
					player.state = 0;
				}
				partner.state = 0;
				partner.screenX = player.screenX;
				partner.screenY = player.screenY;
				partner.x = player.x;
				partner.y = player.y;
			}
			// Each frame of contact takes one point of boss health. At zero the boss enters its
			// defeat state and the rest of this frame's partner update is skipped.
			if (bossActive && (bossSprite.visible && partner.collidesWith(bossSprite)))
			{
				playSound(0);
				Sprite burst = new Sprite(bossSprite.x, bossSprite.y, 64, 64, 4);
				burst.imageIndex = 22;
				addSprite(3, burst);
				bossSprite.health -= 1;
				if (!bossDefeated && bossSprite.health <= 0)
				{
					bossSprite.state = 1;
					return;
				}
			}

			for (k = 0, seen = 0; seen < spriteCounts[2] && k < spriteLists[2].length; k++)
			{
				Sprite e = spriteLists[2][k];
				if (e == null)
				{
					continue;
				}
				seen++;
				if (!e.visible)
				{
					continue;
				}

				if (partner.collidesWith(e))
				{
					playSound(0);
					Sprite burst = new Sprite(e.x, e.y, 64, 64, 4);
					burst.imageIndex = 22;
					addSprite(3, burst);
					// Enemies whose type number (type / 1000) is above 20 only lose health. Others
					// are knocked away as debris thrown in the partner's direction. The debris
					// type is the enemy type minus 2, for example 4010 -> 2, which picks its row
					// in debrisFrames.
					if (e.type / 1000 > 20)
					{
						e.health -= 1;
					}
					else
					{
						Sprite debris = new Sprite(e.x, e.y, 24, 24, 4);
						debris.imageIndex = 25;
						debris.type = (short) (e.type / 1000 - 2);
						debris.direction = partner.direction;
						switch (debris.direction)
						{
						case DIR_UP:
							debris.accelY = -2;
							break;
						case DIR_DOWN:
							debris.accelY = 2;
							break;
						case DIR_LEFT:
							debris.velY = 0;
							debris.accelY = -1;
							debris.accelX = -2;
							break;
						case DIR_RIGHT:
							debris.velY = 0;
							debris.accelY = -1;
							debris.accelX = 2;
							break;
						}
						addSprite(8, debris);
						onEnemyKilled(e);
					}
				}
			}
			break;
		}
	}

	/**
	 * Debris moves by its velocity (velX, velY), which changes each frame by (accelX, accelY).
	 * Sideways throws start with accelY -1 and flip to +1 once velY passes -10, so they rise and
	 * then fall in an arc. Debris leaving the screen is removed.
	 */
	private void updateDebris()
	{
		int seen = 0;
		for (int k = 0; seen < spriteCounts[8] && k < spriteLists[8].length; k++)
		{
			Sprite e = spriteLists[8][k];
			if (e != null)
			{
				seen++;
				if (e.direction != 0)
				{
					e.animStep = (byte) (++e.animStep % 4);
					e.frame = debrisFrames[e.type][e.animStep];
				}
				e.velX += e.accelX;
				e.velY += e.accelY;
				if (e.direction > 2 && e.velY < -10)
				{
					e.accelY = 1;
				}
				e.move(e.velX, e.velY);
				if (e.x < 0 || e.x > 176 || e.y < 8 || e.y > 208)
				{
					removeSprite(e);
				}
			}
		}
	}

	/**
	 * Score popups rise 3 pixels per frame for 20 frames, then are removed.
	 */
	private void updatePopups()
	{
		int seen = 0;
		for (int k = 0; seen < spriteCounts[4] && k < spriteLists[4].length; k++)
		{
			Sprite e = spriteLists[4][k];
			if (e != null)
			{
				seen++;
				e.timer++;
				if (e.timer < 20)
				{
					e.move(0, -3);
				}
				else
				{
					removeSprite(e);
				}
			}
		}
	}

	/**
	 * Bobs up and down by velY through an 8-frame walk cycle. At the start of a cycle, with one
	 * chance in nine, it may leap toward the player along the longer axis. The leap needs the cell
	 * 8 pixels ahead blocked and the point 32 pixels ahead clear, so it hops over a wall.
	 */
	private void updateLeaper(Sprite e)
	{
		if (powerPhase == 3 && e.state != -1)
		{
			if (occupancy != null && occupancy[(e.y - offsetY) / 8 - 3][(e.x - offsetX) / 8 - 2] == 1)
			{

				e.savedState = e.state;
				e.state = -1;
			}

		}
		else if (powerPhase != 3 && e.state == -1)
		{
			e.state = e.savedState;
		}

		switch (e.state)
		{
		case 0:
			if (e.direction != 0 && frameCounter % 2 == 0)
			{
				e.animStep = (byte) (++e.animStep % 8);
				e.frame = animFrames[1][e.direction - 1][e.animStep];
			}
			if (e.animStep == 0)
			{
				e.screenY = (short) (e.y - e.centerY);
			}
			if (e.animStep < 4)
				e.screenY -= e.velY;
			else
			{
				e.screenY += e.velY;
			}
			moveEnemy(e);
			if (!turnedThisFrame && e.direction != 0 && e.animStep == 0 && GameCanvas.randomInt(0, 8) == 0)
			{
				int diffX = e.x - player.x;
				int diffY = e.y - player.y;
				int deltaX = 0;
				int deltaY = 0;
				int direction = 0;
				if (Math.abs(diffX) > Math.abs(diffY))
				{
					if (diffX > 0)
					{
						direction = DIR_LEFT;
						deltaX = -8;
					}
					else
					{
						direction = DIR_RIGHT;
						deltaX = 8;
					}
				}
				else if (diffY > 0)
				{
					direction = DIR_UP;
					deltaY = -8;
				}
				else
				{
					direction = DIR_DOWN;
					deltaY = 8;
				}
				if (!pathFinder.isJunction((e.y - offsetY) / 8, (e.x - offsetX) / 8) && !isPathClear(deltaX, deltaY, e) && isPathClear(4 * deltaX, 4 * deltaY, e))
				{
					turnedThisFrame = true;
					e.state = 1;
					e.animStep = 0;
					e.speed = 8;
					e.direction = (byte) direction;
				}
			}
			break;
		// During the leap, the sprite steps on even frames. It moves speed (8) pixels on animStep
		// 2 to 5, four steps or 32 pixels, then returns to walking at speed 2 facing direction 2.
		case 1:
			if (frameCounter % 2 == 0)
				if (e.animStep < 8)
				{
					e.frame = animFrames[1][4][e.animStep];
					e.animStep = (byte) (e.animStep + 1);
					if (e.animStep > 1 && e.animStep < 6) // 根据当前的运动方向移动
						switch (e.direction)
						{
						case DIR_UP:
							e.move(0, -e.speed);
							break;
						case DIR_DOWN:
							e.move(0, e.speed);
							break;
						case DIR_LEFT:
							e.move(-e.speed, 0);
							break;
						case DIR_RIGHT:
							e.move(e.speed, 0);
							break;
						}
				}
				else
				{
					e.state = 0;
					e.animStep = 0;
					e.speed = 2;
					e.direction = DIR_DOWN;
				}
			break;
		}
	}

	/**
	 * Besides walking, it may roll one cell toward its facing when the point 8 pixels ahead is
	 * clear (state 1, one pixel per step). When facing sideways it may fire a horizontal shot
	 * (state 2, a 10-frame pause). Only one enemy per frame may fire.
	 */
	private void updateSpinner(Sprite e)
	{
		if (powerPhase == 3 && e.state != -1)
		{
			if (occupancy != null && occupancy[(e.y - offsetY) / 8 - 3][(e.x - offsetX) / 8 - 2] == 1)
			{
				e.savedState = e.state;
				e.state = -1;
			}
		}
		else if (powerPhase != 3 && e.state == -1)
		{
			e.state = e.savedState;
		}

		switch (e.state)
		{
		case 0:
			if (e.direction != 0)
			{
				e.animStep = (byte) (++e.animStep % 3);
				e.frame = animFrames[5][e.direction - 1][e.animStep];
			}
			moveEnemy(e);
			if (e.direction != 0 && e.animStep == 0 && GameCanvas.randomInt(0, 8) == 0)
			{
				int deltaX = 0;
				int deltaY = 0;
				switch (e.direction)
				{
				case DIR_UP:
					deltaY = -8;
					e.velY = -1;
					break;
				case DIR_DOWN:
					deltaY = 8;
					e.velY = 1;
					break;
				case DIR_LEFT:
					deltaX = -8;
					e.velX = -1;
					break;
				case DIR_RIGHT:
					deltaX = 8;
					e.velX = 1;
					break;
				}
				if (isPathClear(deltaX, deltaY, e))
				{
					e.state = 1;
					return;
				}
				e.velX = 0;
				e.velY = 0;
			}
			if (!spawnedThisFrame && e.animStep == 0 && e.direction > 2 && GameCanvas.randomInt(0, 6) == 0)
			{
				spawnedThisFrame = true;
				e.state = 2;
				Sprite shot;
				if (e.direction == DIR_LEFT)
				{
					shot = new Sprite(e.x - 12, e.y - 10, 16, 16, 8);
				}
				else
				{
					shot = new Sprite(e.x + 12, e.y - 10, 16, 16, 8);
				}
				shot.imageIndex = 20;
				shot.direction = e.direction;
				shot.speed = 8;
				shot.type = 19010;
				e.addChild(shot);
				addSprite(5, shot);
			}
			break;
		// animStep steps every 4 frames modulo 10. The roll moves on animStep 1 and 2 with a small
		// hop, and the spinner walks again at animStep 9, after about 36 frames.
		case 1:
			if (frameCounter % 4 == 0)
			{
				e.animStep = (byte) (++e.animStep % 10);
				e.frame = animFrames[5][4 + e.direction - 1][e.animStep];
			}
			if (e.animStep > 0)
			{
				if (e.animStep < 2)
				{
					e.move(e.velX, e.velY);
					e.screenY -= 2;
				}
				else if (e.animStep < 3)
				{
					e.move(e.velX, e.velY);
					e.screenY += 2;
				}
			}
			if (e.animStep == 9)
			{
				e.animStep = 0;
				e.velX = 0;
				e.velY = 0;
				e.state = 0;
			}
			break;
		case 2:
			e.timer++;
			if (e.direction == DIR_LEFT)
			{
				e.frame = animFrames[5][8][0];
			}
			else
			{
				e.frame = animFrames[5][9][0];
			}
			if (e.timer >= 10)
			{
				e.state = 0;
				e.timer = 0;
				e.animStep = 0;
			}
			break;
		}
	}

	/**
	 * Fires a beam when it shares the player's column and is more than 15 rows away, or shares the
	 * row and is more than 15 columns away, each with one chance in three. It hides in state 2
	 * while the walking partner is 16 to 64 pixels away, Manhattan distance, and it stands on the
	 * trail. Hidden enemies are skipped by the partner's hit test.
	 */
	private void updateChaser(Sprite e)
	{
		switch (e.state)
		{
		case 0:
			if (e.direction != 0 && frameCounter % 2 == 0)
			{
				e.animStep = (byte) (++e.animStep % 3);
				e.frame = animFrames[4][e.direction - 1][e.animStep];
			}
			moveEnemy(e);
			if (e.animStep == 0)
			{
				int myCol = (e.x - offsetX) / 8;
				int myRow = (e.y - offsetY) / 8;
				int playerCol = (player.x - offsetX) / 8;
				int playerRow = (player.y - offsetY) / 8;
				int diffCol = myCol - playerCol;
				int diffRow = myRow - playerRow;
				if (e.x > 0 && e.x < 176 && e.y > 8 && e.y < 208)
				{
					// fire along a column or row shared with the player
					if (Math.abs(diffCol) < 1 && Math.abs(diffRow) > 15 && GameCanvas.randomInt(0, 2) == 0)
					{
						e.state = 1;
						e.timer = 0;
						if (diffRow > 0)
						{
							e.direction = DIR_UP;
						}
						else
						{
							e.direction = DIR_DOWN;
						}
					}
					else if (!spawnedThisFrame && Math.abs(diffRow) < 1 && Math.abs(diffCol) > 15 && GameCanvas.randomInt(0, 2) == 0)
					{
						spawnedThisFrame = true;
						e.state = 1;
						e.timer = 0;
						if (diffCol > 0)
						{
							e.direction = DIR_LEFT;
						}
						else
						{
							e.direction = DIR_RIGHT;
						}
					}
				}
				if (partner.state == 2)
				{
					int distance = Math.abs(e.x - partner.x) + Math.abs(e.y - partner.y);
					if (trailLength > 0 && distance < 64 && distance > 16 && occupancy[(e.y - offsetY) / 8 - 3][(e.x - offsetX) / 8 - 2] == 1)
					{
						e.state = 2;
						e.visible = false;
					}
				}
			}
			break;
		// The beam child appears on frame 4 with counter, its width, at 4. The width grows on even
		// frames until frame 13 and then shrinks back to 4. After frame 30, the same limit drawBeam
		// uses, the beam is removed and walking resumes.
		case 1:
			e.timer++;
			if (e.direction != 0 && frameCounter % 2 == 0)
			{
				e.animStep = (byte) (++e.animStep % 2);
				e.frame = animFrames[4][4 + e.direction - 1][e.animStep];
			}
			if (e.timer == 4)
			{
				Sprite beam = null;
				switch (e.direction)
				{
				case DIR_UP:
					beam = new Sprite(e.x - 6, e.y - 40, 14, 14, 1);
					beam.direction = DIR_UP;
					beam.velY = -12;
					break;
				case DIR_DOWN:
					beam = new Sprite(e.x - 6, e.y + 20, 14, 14, 1);
					beam.direction = DIR_DOWN;
					beam.velY = 12;
					break;
				case DIR_LEFT:
					beam = new Sprite(e.x - 30, e.y - 15, 14, 14, 1);
					beam.direction = DIR_LEFT;
					beam.velX = -12;
					break;
				case DIR_RIGHT:
					beam = new Sprite(e.x + 30, e.y - 15, 14, 14, 1);
					beam.direction = DIR_RIGHT;
					beam.velX = 12;
					break;
				}
				beam.imageIndex = 19;
				beam.type = 19040;
				e.counter = 4;
				e.addChild(beam);
				addSprite(5, beam);
			}
			if (e.children[0] != null)
			{
				if (e.timer < 13 && frameCounter % 2 == 0)
				{
					e.counter++;
				}
				else if (e.counter > 4 && frameCounter % 2 == 0)
				{
					e.counter--;
				}
			}
			if (e.timer > 30)
			{
				e.state = 0;
				e.animStep = 0;
				if (e.children[0] != null)
				{
					removeSprite(e.children[0]);
					e.children[0] = null;
					e.childCount = 0;
				}
			}
			break;
		case 2:
			if (e.direction != 0 && frameCounter % 2 == 0)
			{
				e.animStep = (byte) (++e.animStep % 9);
				e.frame = animFrames[4][8 + e.direction - 1][e.animStep];
			}
			if (e.animStep > 0)
			{
				if (e.animStep < 5)
				{
					e.screenY -= 2;
				}
				else
				{
					e.screenY += 2;
				}
			}
			if (e.animStep == 8 && frameCounter % 2 == 1)
			{
				e.state = 0;
				e.animStep = 0;
				e.visible = true;
			}
			break;
		}
	}

	/**
	 * Walks with a 3-frame cycle. At the start of a cycle, with one chance in thirteen, it fires
	 * four shots at once, one per direction at 12 pixels per frame, and then rests for 10 frames.
	 */
	private void updateSpawner(Sprite e)
	{
		switch (e.state)
		{
		case 0:
			e.animStep = (byte) (++e.animStep % 3);
			e.frame = animFrames[3][0][e.animStep];
			moveEnemy(e);
			if (!spawnedThisFrame && e.animStep == 0 && GameCanvas.randomInt(0, 12) == 0)
			{
				e.state = 1;
				spawnedThisFrame = true;
				Sprite shot = null;
				// one shot in each of the four directions
				for (int k = 0; k < 4; k++)
				{
					switch (k + 1)
					{
					case 1:
						shot = new Sprite(e.x, e.y - 40, 20, 20, 4);
						shot.direction = DIR_UP;
						shot.velY = -12;
						break;
					case 2:
						shot = new Sprite(e.x, e.y + 20, 20, 20, 4);
						shot.direction = DIR_DOWN;
						shot.velY = 12;
						break;
					case 3:
						shot = new Sprite(e.x - 30, e.y - 10, 20, 20, 4);
						shot.direction = DIR_LEFT;
						shot.velX = -12;
						break;
					case 4:
						shot = new Sprite(e.x + 30, e.y - 10, 20, 20, 4);
						shot.direction = DIR_RIGHT;
						shot.velX = 12;
						break;
					}
					shot.imageIndex = 18;
					shot.type = 19020;
					shot.frame = (byte) k;
					e.addChild(shot);
					addSprite(5, shot);
				}
			}
			break;
		case 1:
			e.timer++;
			if (e.timer > 10)
			{
				e.state = 0;
				e.timer = 0;
			}
			break;
		}
	}

	/**
	 * Returns one signed byte from the stream, widened to short.
	 */
	public static short readByte(InputStream is) throws IOException
	{
		byte[] data = GameCanvas.readBytes(is, 1);
		return data[0];
	}

	/**
	 * Map records in /m.bin have a fixed size of 929 bytes, so the level's record is reached by
	 * reading past levelIndex records. Each record holds two shorts (columns, then rows) and one
	 * unsigned byte per tile, row by row. The tileset must already be loaded, because its width
	 * sets the number of sheet columns used when tiles are drawn.
	 */
	private void loadMap()
	{
		InputStream in = getClass().getResourceAsStream("/m.bin");
		tileWidth = 8;
		tileHeight = 8;
		try
		{
			// each level occupies 929 bytes
			GameCanvas.readBytes(in, levelIndex * 929);
			mapCols = readShort(in);
			mapRows = readShort(in);
			tilesetColumns = (short) (tileset.getWidth() / tileWidth);
			byte[] data = GameCanvas.readBytes(in, mapRows * mapCols);
			tileMap = new short[mapRows][mapCols];
			int pos = 0;
			for (int row = 0; row < mapRows; row++)
			{
				for (int col = 0; col < mapCols; col++)
				{
					tileMap[row][col] = (short) (data[pos] & 0xff);
					pos++;
				}
			}
			in.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads two bytes as a big-endian short, for example 0x01, 0x2C -> 300. Returns -1 if the read
	 * fails.
	 */
	public static short readShort(InputStream is) throws IOException
	{
		short value = -1;
		try
		{
			byte[] data = GameCanvas.readBytes(is, 2);

			value = (short) ((data[1] & 255) | (data[0] << 8));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return value;
	}
}
