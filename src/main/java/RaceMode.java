/*
 * Runs a single race. init reads one track's segment list from a packed resource and builds a
 * minimap outline and a distance and heading table from it. It then places one or six RaceCar
 * objects on a starting grid and moves the state from loading (5) to countdown (2). Each frame,
 * update moves the cars and copies the player car's position and interpolated heading into static
 * fields. When update has marked the frame dirty, render draws the parallax sky layers, the
 * pseudo-3D road section by section, the queued roadside sprites, the cars, the HUD and the
 * current state's overlay. All race data lives in static fields shared by these methods, so init
 * has to run before update and render; leaving the race uses a handshake where a pending request
 * makes render set exit and then ready, and the next update starts the following mode.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game mode for a road race.  Renders the pseudo 3-D playfield,
 * controls a field of computer cars, and tracks per-race state.
 */
public final class RaceMode extends Modo
{
	/**
	 * Sine lookup with 512 steps per full circle. Callers read the cosine as sin[128 + a], so the
	 * table needs 512 + 128 entries to cover every a from 0 to 511.
	 */
	public static final int []sin = new int[640];
	/**
	 * Race phase as the code uses it: 5 while loading, 2 during the countdown, 1 while racing, and
	 * 3 shows a message until update moves it to 4 after 3.5 s. State 4 shows the results, and 6
	 * makes render draw nothing.
	 */
	public static int state;
	public static int nextMode;
	public static boolean exit;
	public static boolean ready;
	public static short rangeExtra;
	/**
	 * Depth at which drawTrack stops adding road sections: 18000 + 4192 = 22192 track units ahead.
	 */
	public static final int trackRange;
	public static int horizonShift;
	public static int skylineShift;
	/**
	 * Sprite size steps that drawTrack picks from a section's depth. Index 0 runs from 0 to 6 for
	 * large props and posts, and index 1 runs from 0 to 3 for small props.
	 */
	public static int []sizeLevels;
	public static final byte []skyImages;
	public static short []skySprites;
	public static final byte []skylineImages;
	public static byte []skylineSprites;
	public static final short []bigPropImages;
	public static final short []bigPropSprites;
	public static final short []smallPropImages;
	public static final short []smallPropSprites;
	public static int smallPropSprite;
	public static int bigPropSprite;
	public static final byte rowSpacing;
	public static final int messageY;
	public static final int infoY;
	public static final int resultY;
	public static final short [][]pauseMenuItems;
	public static final int lapY;
	public static final int gaugeY;
	public static final int gaugeX;
	public static final int speedoY;
	public static final int speedY;
	public static final int labelOffsetY;
	public static final int graphY;
	public static final int menuHeight;
	public static final int menuTotal;
	public static final int menuTop;
	public static int arrowOffset;
	/**
	 * Minimap scale per track, as numerator and denominator. {2, 10} shrinks every map coordinate
	 * to one fifth.
	 */
	public static byte [][]trackScales;
	public static int panelX;
	public static int panelY;
	/**
	 * Ground colours per track, indexed by colorTick so that neighbouring road sections alternate
	 * shades.
	 */
	public static final int [][]palette;
	public static final int []roadColors;
	public static final int []skyColors;
	/**
	 * When false, render skips drawTrack; init and resumeRace set it back to true.
	 */
	public static boolean needsRedraw;
	public static int []trackHeadings;
	/**
	 * One row per track segment: [0] length, [1] total heading change, [2] distance of its start,
	 * [3] heading at its start, [5] signed curvature. Column [6] holds flag bits: 0x10 centre
	 * line, 2 and 1 left and right kerbs, 8 and 4 left and right posts.
	 */
	public static int [][]segments;
	public static int raceLaps;
	public static String lapLabel;
	public static int trackLength;
	public static int halfTrack;
	public static int currentTrack;
	public static int playerDistance;
	public static int playerRaceDist;
	public static int playerSegment;
	public static int playerOffset;
	public static int playerHeading;
	public static boolean raceActive;
	/**
	 * Minimap points as {track distance, x, y}. The extra last row closes the loop at the start
	 * position one lap later.
	 */
	public static int [][]mapPoints;
	public static int backdropSprite;
	public static int skylineSprite;
	public static boolean frameDirty;
	public static long startTimeMark;
	public static long loadStartMillis;
	public static long millis;
	public static long raceStartMillis;
	/**
	 * Total paused time, which the HUD subtracts from the race clock.
	 */
	public static long pausedMillis;
	public static long pauseStart;
	public static long lapStartMillis;
	public static long stateStartMillis;
	public static long raceTimeMillis;
	public static long positionFlashMillis;
	public static long lapFlashMillis;
	public static String statusText;
	public static long messageUntil;
	public static int carCount;
	public static RaceCar []cars;
	public static int finishedCount;
	public static int playerCarIndex;
	public static boolean upPressed;
	public static boolean downPressed;
	public static boolean leftPressed;
	public static boolean rightPressed;
	public static String resultText;
	public static int resultHeight;
	/**
	 * Horizontal shift of each result row. It starts at 128, just off the right edge, and slides
	 * down to 0.
	 */
	public static int []slideOffsets;
	public static int lapCount;
	public static char []timeChars;
	public static boolean pauseMenuOpen;
	public static boolean quitConfirmOpen;
	public static boolean interrupted;
	public static int nextBendDistance;
	public static boolean nextBendRight;
	/**
	 * Screen pixels for a lateral offset of 2909 track units at the nearest depth. init derives
	 * it, and render uses it to place the markers for cars behind.
	 */
	public static int cameraScale;
	public static final int []carSpriteOffsets;
	/**
	 * Divisor for the sine products when layoutTrack turns a segment length into map x and y steps
	 * (2^27).
	 */
	public static int sinUnit;
	/**
	 * Length scale for straight segments per track. layoutSegments multiplies by lengthNum and
	 * divides by lengthDen, so the factor is 5/2 for most tracks and 2/1 for track 2.
	 */
	public static int []lengthNum;
	public static int []lengthDen;
	/**
	 * When true, the ground is filled once and the road is drawn by drawRoadTexture. When false,
	 * each section gets coloured bands, a road trapezoid, edge lines and kerbs.
	 */
	public static boolean solidGround;
	public static final int sideOffset;
	public static final int spriteHalfWidth;
	public static byte []trackData;
	/**
	 * Number of projected sections kept per frame: 10 + (22192 - 3650) / 4096 = 10 + 4 = 14.
	 */
	public static final int sectionCount;
	/**
	 * Running lateral position of the road centre. Each projected section advances it by that
	 * section's drift, which makes curves bend on screen.
	 */
	public static int laneAnchor;
	public static int edgeCounter;
	/**
	 * For each drawn section, its track distance and centre-line x. projectSection reads these
	 * later to interpolate positions between sections.
	 */
	public static int [][]sectionCoords;
	public static int []sectionHeights;
	public static int sectionCounter;
	public static int []sectionResult;
	public static int trackSpan;
	/**
	 * Four result buffers that projectCar and projectSpan use in turn, so a returned array stays
	 * unchanged through the next three projections. drawTrack relies on this to hold its top and
	 * bottom edges at the same time.
	 */
	public static int [][]projectionCache;
	public static int cacheIndex;
	public static int []currentProjection;
	/**
	 * Road height at each segment boundary, read at siteIndex and siteIndex + 1. Equal values keep
	 * the road flat.
	 */
	public static int []segmentHeights;
	public static int cameraDistance;
	public static int projectionDivisor;
	/**
	 * Roadside decoration per slot: -1 while unset, otherwise 1 to 7, which pushes props further
	 * from the road edge.
	 */
	public static int []slotOffsets;
	public static int heightOffset;
	public static int cameraX;
	/**
	 * Maps a queue position to a particle storage index. Expiring entries are swapped to the end,
	 * so the live entries always form a contiguous prefix of length spriteCount.
	 */
	public static final char []spriteOrder;
	public static int spriteCount;
	public static int []qageCache;
	public static int []qlifeCache;
	public static int []qxCache;
	public static int []qyCache;
	public static byte []qvxCache;
	public static byte []qvyCache;
	public static byte []qaxCache;
	public static byte []qayCache;
	public static byte []qwCache;
	public static byte []qhCache;
	public static int []qcolorCache;

	static
	{
		long []sineSteps = { 0L, 87155L, 173648L, 258819L, 342020L, 422618L, 500000L, 573576L, 642787L, 707106L, 766044L,
				819152L, 866025L, 906307L, 939692L, 965925L, 984807L, 996194L, 1000000L };
		rangeExtra = 4192;
		trackRange = 18000 + rangeExtra;
		horizonShift = 0;
		skylineShift = 0;
		sizeLevels = new int[2];
		skyImages = new byte[]{ 27, 4, 5 };
		skySprites = new short[]{ 36, 160, 161 };
		skylineImages = new byte[]{ 6, 7, 8, 9, 10, 11, 6, 7, 8, 9, 10, 11, 6, 7 };
		skylineSprites = new byte[]{ 57, 59, 61, 63, 65, 67, 57, 59, 61, 63, 65, 67, 57, 59 };
		bigPropImages = new short[]{ 33, 38, 25, 33, 38, 33, 33, 38, 25, 33, 25, 33, 33, 38 };
		bigPropSprites = new short[]{ 69, 163, 81, 69, 163, 69, 69, 163, 81, 69, 81, 69, 69, 163 };
		smallPropImages = new short[]{ 24, 32, 24, 32, 24, 32, 24, 32, 24, 32, 24, 32, 24, 32 };
		smallPropSprites = new short[]{ 126, 175, 126, 175, 126, 175, 126, 175, 126, 175, 126, 175, 126, 175 };
		rowSpacing = (byte)TextRenderer.spriteLayouts[39][3];
		messageY = 53 + TextRenderer.fontAscent[0] * 3 / 2;
		infoY = 53 + TextRenderer.fontAscent[0] * 3 / 2 * 2;
		resultY = 29 + TextRenderer.fontAscent[0] * 2;
		pauseMenuItems = new short[][]{ { 57 }, { 81, 16 }, { 8, 9 }, { 58 } };
		lapY = TextRenderer.spriteLayouts[156][4] / 2;
		gaugeY = TextRenderer.spriteLayouts[156][4] / 2;
		gaugeX = 128 - TextRenderer.spriteLayouts[156][3];
		speedoY = TextRenderer.spriteLayouts[156][4] + TextRenderer.spriteLayouts[156][4] / 2;
		speedY = speedoY + TextRenderer.spriteLayouts[158][4] - TextRenderer.fontAscent[1];
		labelOffsetY = TextRenderer.spriteLayouts[156][4] / 3 + 1 - 2;
		graphY = speedoY + 15;
		menuHeight = 14 * (pauseMenuItems.length - 1) + TextRenderer.fontAscent[1];
		menuTotal = menuHeight + 11 + TextRenderer.fontAscent[0] + 12;
		// Centres the pause menu block vertically on the 160-pixel screen.
		menuTop = (160 - menuTotal) / 2;
		trackScales = new byte[][]{ { 2, 10 }, { 2, 10 }, { 2, 10 }, { 2, 10 }, { 2, 10 }, { 2, 10 }, { 2, 10 }, { 2, 10 }, { 2, 10 }, { 2, 10 },
				{ 2, 10 }, { 2, 10 }, { 2, 10 }, { 2, 10 } };
		panelX = 64;
		panelY = 25;
		palette = new int[][]{ { 12100221, 12100221, 11573864, 11573864 }, { 10066176, 10066176, 10592520, 10592520 },
				{ 10259055, 10259055, 10786167, 10786167 }, { 15649945, 15649945, 16176289, 16176289 },
				{ 8678975, 8678975, 8086846, 8086846 }, { 5139745, 5139745, 3761675, 3761675 },
				{ 12100221, 12100221, 11573864, 11573864 }, { 10066176, 10066176, 10592520, 10592520 },
				{ 10259055, 10259055, 10786167, 10786167 }, { 15649945, 15649945, 16176289, 16176289 },
				{ 8678975, 8678975, 8086846, 8086846 }, { 5139745, 5139745, 3761675, 3761675 },
				{ 12100221, 12100221, 11573864, 11573864 }, { 10066176, 10066176, 10592520, 10592520 } };
		roadColors = new int[]{ 6381921, 6381921, 5789784, 5789784 };
		skyColors = new int[]{ 11451085, 12435139, 16624389 };
		needsRedraw = true;
		trackHeadings = new int[14];
		raceLaps = 3;
		new Random();
		carCount = 6;
		cars = new RaceCar[carCount];
		slideOffsets = new int[6];
		timeChars = new char[6];
		String []labels = { "N", "1", "1", "2", "3", "4", "5", "6", "7" };
		carSpriteOffsets = new int[]{ 1, 0, 1, 1, 1 };
		sinUnit = 134217728;
		lengthNum = new int[]{ 5, 5, 2, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
		lengthDen = new int[]{ 2, 2, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 };
		solidGround = true;
		sideOffset = TextRenderer.spriteLayouts[162][4] / 2;
		spriteHalfWidth = TextRenderer.spriteLayouts[162][3] / 2;
		sectionCount = 10 + (trackRange - 3050 - 600) / 4096;
		sectionCoords = new int[sectionCount][2];
		sectionHeights = new int[sectionCount];
		sectionResult = new int[3];
		projectionCache = new int[4][4];
		cacheIndex = 0;
		segmentHeights = new int[]{ 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50,
				50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50,
				50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50 };
		cameraDistance = 30;
		projectionDivisor = 1;
		int []stripeColors = { 3158064, 2, 11579568, 4, 7368816, 3, 3158064, 2, 7368816, 40, 3158064, 2, 7368816, 3, 11579568, 4,
				3158064, 2 };
		(new int[1])[0] = 62;
		slotOffsets = new int[sectionCount];
		spriteOrder = new char[255];
		// Starts as the identity mapping, so queue position i first uses storage slot i.
		for (int i = 0; i < 255; i++)
		{
			spriteOrder[i] = (char)i;
		}
		spriteCount = 0;
		qageCache = new int[255];
		qlifeCache = new int[255];
		qxCache = new int[255];
		qyCache = new int[255];
		qvxCache = new byte[255];
		qvyCache = new byte[255];
		qaxCache = new byte[255];
		qayCache = new byte[255];
		qwCache = new byte[255];
		qhCache = new byte[255];
		qcolorCache = new int[255];
	}

	/**
	 * Resets the exit handshake and the race flags so that a new instance starts with no pending
	 * mode change. The track itself is built later, by init.
	 */
	public RaceMode()
	{
		ready = false;
		exit = false;
		hasRequest = false;
		raceActive = false;
		GameCanvas.raceStartTicks = 0;
		TitleMenuMode.musicStarted = false;
		GameSettings.raceStarted = true;
	}

	/** Builds the minimap outline of the current track, centred on the given point. */
	public static void layoutTrack(int centerX, int centerY)
	{
		int pointCount = 0;
		int point = 0;
		int start = 0;
		int heading = 0;
		trackLength = 0;
		for (int i = 0; i < segments.length; i++)
		{
			// The heading change is the length in 1024-unit steps times the curvature. For
			// example, length 8192 with curvature 3 gives 8 * 3 = 24 of the 512 heading steps.
			segments[i][1] = segments[i][0] / 1024 * segments[i][5];
			segments[i][2] = start;
			segments[i][3] = heading;
			start += segments[i][0];
			heading = (heading + segments[i][1]) % 512;
			trackLength += segments[i][0];
		}
		halfTrack = trackLength >> 1;
		for (int i = 0; i < segments.length; i++)
		{
			// A straight segment gives one map point and a curved one gives two, one chord for
			// each half of the bend.
			pointCount += segments[i][1] == 0 ? 1 : 2;
		}
		mapPoints = new int[pointCount + 1][3];
		int angle = trackHeadings[currentTrack];
		int px = 0;
		int py = 0;
		// Closing point at the lap start one lap later. Its (0, 0) position also seeds the
		// bounding box below.
		mapPoints[pointCount][0] = segments[0][2] + trackLength;
		mapPoints[pointCount][1] = 0;
		mapPoints[pointCount][2] = 0;
		for (int i = 0; i < segments.length; i++)
		{
			if (segments[i][1] == 0)
			{
				mapPoints[point][0] = segments[i][2];
				mapPoints[point][1] = px;
				mapPoints[point][2] = py;
				try
				{
					// Steps along the current direction by the segment length, using the cosine
					// (index 128 + angle) for x and the sine for y, both divided by sinUnit.
					int nx = (int)(px + (long)sin[128 + angle] * segments[i][0] / sinUnit);
					int ny = (int)(py + (long)sin[angle] * segments[i][0] / sinUnit);
					point++;
					px = nx;
					py = ny;
				}
				catch (Exception e) {}
			}
			else
			{
				// The first half-chord follows the heading a quarter of the way through the turn.
				// The second adds half the turn, giving the three-quarter heading, so each chord
				// follows the middle of its half of the arc.
				int dir = (trackHeadings[currentTrack] + segments[i][3] + segments[i][1] / 4 + 512) % 512;
				for (int half = 0; half < 2; half++)
				{
					mapPoints[point][0] = segments[i][2] + segments[i][0] * half / 2;
					mapPoints[point][1] = px;
					mapPoints[point][2] = py;
					int a = (dir + segments[i][1] / 2 * half + 512) % 512;
					int nx = px + (int)((long)sin[128 + a] * (segments[i][0] / 2) / sinUnit);
					int ny = py + (int)((long)sin[a] * (segments[i][0] / 2) / sinUnit);
					px = nx;
					py = ny;
					point++;
				}
				// After a bend, the following straights run at the track's base heading plus the
				// heading reached at the bend's end.
				angle = (trackHeadings[currentTrack] + segments[i][3] + segments[i][1] + 512) % 512;
			}
		}
		int maxX;
		// point equals pointCount here, so the bounding box starts from the closing point.
		int minX = maxX = mapPoints[point][1];
		int maxY;
		int minY = maxY = mapPoints[point][2];
		for (int i = 0; i < mapPoints.length; i++)
		{
			mapPoints[i][1] = mapPoints[i][1] * trackScales[currentTrack][0] / trackScales[currentTrack][1];
			mapPoints[i][2] = mapPoints[i][2] * trackScales[currentTrack][0] / trackScales[currentTrack][1];
			if (mapPoints[i][1] < minX) minX = mapPoints[i][1];
			if (mapPoints[i][2] < minY) minY = mapPoints[i][2];
			if (mapPoints[i][1] > maxX) maxX = mapPoints[i][1];
			if (mapPoints[i][2] > maxY) maxY = mapPoints[i][2];
		}
		int width = maxX - minX;
		int height = maxY - minY;
		// Shifts the points so the box centre lands on the given point. For example, x from -50 to
		// 150 (width 200) with centerX 64 gives dx = 50 + 64 - 100 = 14, which moves the range to
		// -36..164, centred on 64.
		int dx = -minX + (centerX - (width >> 1));
		int dy = -minY + (centerY - (height >> 1));
		for (int i = 0; i < mapPoints.length; i++)
		{
			mapPoints[i][1] += dx;
			mapPoints[i][2] += dy;
		}
	}

	/** Scales straight segments and rounds the track length to whole 4096 sections. */
	private static void layoutSegments()
	{
		// Must run after layoutTrack. It walks mapPoints with the same layout of one point per
		// straight and two per bend, and rewrites only their distance column.
		int start = 0;
		int heading = 0;
		int point = 0;
		int pos = 0;
		for (int i = 0; i < segments.length; i++)
		{
			if (segments[i][5] == 0)
			{
				// Scales the length and floors it to a multiple of 4096. For example, 10240 * 5 /
				// 2 = 25600 becomes 6 * 4096 = 24576.
				segments[i][0] = segments[i][0] * lengthNum[currentTrack] / lengthDen[currentTrack] / 4096 * 4096;
				mapPoints[point][0] = pos;
				pos += segments[i][0];
				point++;
			}
			else
			{
				// Bends keep their length. Both of a bend's map points move by however far the
				// earlier straights have shifted the bend's start.
				int shift = pos - mapPoints[point][0];
				for (int k = 0; k < 2; k++)
				{
					mapPoints[point][0] += shift;
					point++;
				}
				pos += segments[i][0];
			}
		}
		mapPoints[point][0] = pos;
		trackLength = 0;
		int i;
		for (i = 0; i < segments.length; i++)
		{
			// Recomputes starts and headings from the new lengths, the same way layoutTrack does.
			segments[i][1] = segments[i][0] / 1024 * segments[i][5];
			segments[i][2] = start;
			segments[i][3] = heading;
			start += segments[i][0];
			heading = (heading + segments[i][1]) % 512;
			trackLength += segments[i][0];
		}
		// The remainder is cut from the last segment, so trackLength and every section boundary
		// that drawTrack uses fall on multiples of 4096.
		int rest = trackLength - trackLength / 4096 * 4096;
		trackLength -= rest;
		segments[i - 1][0] -= rest;
		halfTrack = trackLength >> 1;
	}

	public final void init()
	{
		Main.setFrameRate(Main.FPS_RACE);
		ready = false;
		exit = false;
		hasRequest = false;
		TextRenderer.progressTotal = 100;
		TextRenderer.progressIndex = 0;
		TextRenderer.progressEnabled = true;
		// Loading state. render shows the progress bar until the countdown state is set at the end
		// of init.
		state = 5;
		currentTrack = GameSettings.currentLevel;
		loadStartMillis = System.currentTimeMillis();
		// Marks the images this race needs before refreshImages loads them, including the
		// weather's sky, the level's skyline, the per-track props and image 39 + track.
		TextRenderer.markUsed(new short[]{ 1, 13, 2, 3,
				25,
				skyImages[GameSettings.weather],
				skylineImages[GameSettings.currentLevel],
				12, 15, 17,
				22,
				bigPropImages[currentTrack],
				34,
				35,
				smallPropImages[currentTrack],
				37,
				53,
				54,
				(short)(39+currentTrack) });

		TextRenderer.setFrameIndices(3, new byte[]{ -1, 0, 1, 2, 3 });
		TextRenderer.setFrameIndices(35, new byte[]{ -1, 0, 1, 2, 3 });
		TextRenderer.setFrameIndices(1, new byte[]{ -1 });
		TextRenderer.setFrameIndices(13, new byte[]{ -1, 7 });
		TextRenderer.setFrameIndices(37, new byte[]{ 8, -1, 9 });
		TextRenderer.refreshImages();
		GameCanvas.clearKeys();
		smallPropSprite = smallPropSprites[currentTrack];
		bigPropSprite = bigPropSprites[currentTrack];
		TextRenderer.progressEnabled = false;

		frameDirty = false;
		timeChars[2] = '\'';
		timeChars[5] = '"';
		// The order matters. loadTrack fills segments, layoutTrack builds mapPoints from them, and
		// layoutSegments then rescales the lengths and needs those mapPoints.
		loadTrack(currentTrack);
		layoutTrack(panelX + GameSettings.offx[currentTrack][0], panelY + GameSettings.offx[currentTrack][1]);

		layoutSegments();
		// Single-car race: only the player car, placed 16384 units, four sections, before the
		// line.
		if (TitleMenuMode.lastSel==2)
		{
			carCount = 1;
			lapCount = 3;
			cars[0] = null;
			cars[0] = new RaceCar(true, 0, trackLength-16384, 0, 0);
		}
		else
		{
			carCount = 6;
			lapCount = raceLaps;
			int order [] = new int[6];
			for (int j=0;j<6;j++) order[j]=j;
			// On a random bit, swaps grid slots 4 and 5 before the shuffle, so order becomes {0,
			// 1, 2, 3, 5, 4}.
			if ((GameCanvas.random.nextInt()&1)==0)
			{
				++order[4];
				--order[5];
			}
			// shuffle the grid slots among the cars
			for (int j=0;j<6;j++)
			{
				// Picks one of the remaining slots. The pool shrinks by one each pass as the later
				// entries shift down.
				int idx = j==5?0:Math.abs(GameCanvas.random.nextInt() % (6-j-1));
				int v = order[idx];
				cars[j] = null;
				// Slot v sits v / 2 sections of 4096 behind the start position, on the left
				// (-1454) or the right (+1455) depending on v's low bit. For example, v = 3 gives
				// trackLength - 16384 - 4096 at +1455. The last car, index 5, is the player.
				cars[j] = new RaceCar(j==carCount-1, j, trackLength-16384-(v>>1) * 4096, -1454 + ((v&1)*2909), GameSettings.seatFrames[j] );
				for (int k=idx;k<5;k++) order[k]=order[k+1];
			}
		}
		backdropSprite = skySprites[GameSettings.weather];
		skylineSprite = skylineSprites[GameSettings.currentLevel];
		// Text shown after the lap number, for example "/3".
		lapLabel = new StringBuffer().append("/").append(lapCount).toString();
		pauseStart = 0L;
		pausedMillis = 0L;
		millis = 0L;
		for (int i=0;i<slotOffsets.length;i++) slotOffsets[i]=-1;
		for (int i=0;i<GameSettings.rankOrder.length;i++)
		{
			GameSettings.rankOrder[i]=-1; GameSettings.tempScores[i]=-1;
		}
		for (int i=0;i<slideOffsets.length;i++) slideOffsets[i]=128;

		finishedCount=0;

		clearSpriteQueue();

		raceActive = true;
		pauseMenuOpen = false;
		quitConfirmOpen = false;

		cameraX = 0;

		// With cameraX at 0 and the depth clamped to 3050, projectX gives 64 + 2909 / 30 = 160, so
		// cameraScale is 96 pixels.
		cameraScale = projectCar(2909, -446, 50)[0] - 64;
		// A large value so that no bend warning shows until findNextBend sets a real distance.
		nextBendDistance = 10000000;

		lapFlashMillis = 0L;
		positionFlashMillis = 0L;
		for (int i=0;i<slotOffsets.length;i++) slotOffsets[i]=1+Math.abs(GameCanvas.random.nextInt())%7;

		needsRedraw = true;
		while (System.currentTimeMillis()-loadStartMillis < 1500L) Thread.yield();

		// The loading screen stays up for at least 1.5 s after loadStartMillis. The value -1 marks
		// the race clock and the countdown clock as not yet started.
		raceStartMillis=-1L;
		startTimeMark = -1L;
		state = 2;
		Main.setFrameRate(Main.FPS_RACE);
	}

	public final void update()
	{
		// Does nothing until init has set raceActive.
		if (!raceActive) return;
		// Switches mode only after render has set ready, so the final frame is drawn first. A
		// nextMode of -1 returns to the title menu.
		if (hasRequest && ready)
		{
			Main.StartMode(nextMode==-1?new TitleMenuMode():new GameSettings(nextMode));
			return;
		}
		millis=System.currentTimeMillis();
		// Counts frame ticks only during the first 20 s of racing.
		if (state==1 && millis-raceStartMillis<20000L) GameCanvas.raceStartTicks+=Main.ms_iFrameTicks;

		switch (state)
		{
			case 1:
				if (TitleMenuMode.lastSel == 2) {}
				break;
			case 3:
				// After 3.5 s in state 3, the results state begins and stateStartMillis restarts
				// its clock.
				if (millis-stateStartMillis > 3500L)
				{
					state = 4;
					stateStartMillis = millis;
				}
				break;
			default:
				break;
		}

		if (!pauseMenuOpen)
		{
			// Cars stay frozen while the pause menu is open.
			for (int i = 0; i < carCount; i++) cars[i].update();
		}

		// The player is always the last car: index 0 in a single-car race, 5 otherwise.
		playerCarIndex = carCount-1;

		playerDistance = cars[playerCarIndex].trackPos;
		playerSegment = cars[playerCarIndex].pieceIndex;
		playerOffset = cars[playerCarIndex].pieceDist;
		// The heading is interpolated linearly through the segment. For example, start heading
		// 100, turn 24, length 8192 and offset 4096 give 100 + 4096 * 24 / 8192 = 112. It is not
		// wrapped to 0..511 here.
		playerHeading = segments[playerSegment][3] + playerOffset * segments[playerSegment][1]/segments[playerSegment][0] ;
		playerRaceDist = cars[playerCarIndex].raceDist;
		// Lets render draw one frame. render clears the flag again, so each update yields at most
		// one drawn frame.
		frameDirty = true;
	}

	/** Reads the segment list of track {@code i} from the packed track resource. */
	public static void loadTrack(int i)
	{
		trackLength = 0;
		InputStream in = Main.ms_Main.getClass().getResourceAsStream("/trk.png");
		try
		{
			// The resource begins with 14 two-byte little-endian offsets, one per track; entry i
			// is read here.
			in.skip(i * 2);
			int remaining = 14 - i - 1;
			int firstoffset = in.read();
			if (firstoffset < 0) firstoffset += 256;
			int secondoffset = in.read();
			// Subtracting 28, the size of the table, makes the offset relative to the position
			// just after the table, which the next skip reaches.
			firstoffset += (secondoffset << 8) - 28;
			in.skip(remaining * 2 + firstoffset);
			int segcount = in.read();
			// Layout read here: the segment count, two heading bytes, then three bytes per
			// segment.
			trackData = new byte[3 + 3 * segcount];
			trackData[0] = (byte)segcount;
			new DataInputStream(in).readFully(trackData, 1, 2 + 3 * segcount);
		}
		catch(IOException e){
		}
		try
		{
			in.close();
		}
		catch (Exception e){}

		byte segmentCount = trackData[0];
		// Base heading, built from an unsigned low byte and a signed high byte.
		trackHeadings[i] = ((trackData[1]<0?256+trackData[1]:trackData[1]) + (trackData[2]<<8));

		segments = new int[segmentCount][7];

		for (int j = 0; j < segmentCount; j++)
		{
			segments[j][0] = trackData[3+j*3];
			// The length byte is unsigned and counts units of 1024, so 200 gives 204800.
			segments[j][0] = 1024 * (segments[j][0]<0?256+segments[j][0]:segments[j][0]);
			segments[j][6] = trackData[4+j*3];
			// Flags go to column 6 and the signed curvature to column 5. Columns 1 to 3 are filled
			// later by layoutTrack.
			segments[j][5] = trackData[5+j*3];
		}
	}

	/** Signed difference between two angles on a 512-step circle. */
	public static final int wrapDelta(int a, int b)
	{
		// Inputs are expected in 0..511. For example, a = 500 and b = 10 give -490, which is
		// beyond -256 with a >= 256, so adding 512 gives 22, the short way round. a = 10 and b =
		// 500 give 490 - 512 = -22.
		int a2b = b - a;

		if (a2b > 256 ||
		a2b < -256)
		{
		if (a < 256)
		a2b -= 512;
		else
		a2b += 512;
		}
		return a2b;
	}

	/** Signed difference between two positions on the closed track. */
	private static int wrapTrackDelta(int a, int b)
	{
		// The same wrap as wrapDelta, with trackLength as the circle. With trackLength 100000, a =
		// 95000 and b = 2000 give -93000 + 100000 = 7000.
		int a2b = b - a;

		if (a2b > halfTrack ||
		a2b < -halfTrack)
		{
		a2b = a < halfTrack ? a2b - trackLength : a2b + trackLength;
		}
		return a2b;
	}

	/**
	 * Maps a track position and a lateral offset onto the road as drawn in the last drawTrack
	 * frame. [0] is the x interpolated between the centre anchors of the two enclosing sections,
	 * plus the lateral offset; [1] is the distance ahead of playerDistance - 3650; [2] is the
	 * interpolated road height. Returns null outside the span the stored sections cover, and the
	 * returned array is reused by the next call.
	 */
	public static int[] projectSection(int clusterOffset, int lateral)
	{
		int stationOffset = wrapTrackDelta(sectionCoords[0][0], clusterOffset);

		if (stationOffset >= 0 && stationOffset <= trackSpan)
		{
			// Sections are 4096 long, so the quotient picks the pair of stored sections around the
			// position and the remainder interpolates between them.
			int cluster = stationOffset/4096;

			int siteOffset = stationOffset - cluster * 4096;
			sectionResult[0] = siteOffset * (sectionCoords[cluster+1][1] - sectionCoords[cluster][1]) / 4096 + lateral + sectionCoords[cluster][1];
			sectionResult[1] = wrapTrackDelta(playerDistance-600-3050, clusterOffset);
			sectionResult[2] = sectionHeights[cluster] + siteOffset * (sectionHeights[cluster+1]-sectionHeights[cluster])/4096;
			return sectionResult;
		}
		return null;
	}

	/**
	 * Screen y for height h at depth d: 110 + h * 3050 / d, with d raised to at least 3050. For
	 * example, h = 50 gives 160 at d = 3050 and 135 at d = 6100.
	 */
	private static int projectHeight(int h, long d)
	{
		if (d < 3050L) d = 3050L;

		return 110 + (int)(h/projectionDivisor * 3050 / d);
	}

	/**
	 * Same formula as projectHeight but without the clamp, so d must not be 0.
	 */
	public static int projectY(int h, long d)
	{
		return 110 + (int)(h/projectionDivisor * 3050 / d);
	}

	/**
	 * Screen x around the centre column 64, with lateral units divided by 30. For example, x =
	 * 2909 at d = 3050 gives 64 + 96 = 160.
	 */
	private static int projectX(long x, long d)
	{
		if (d < 3050L) d = 3050L;

		return 64 + (int)(x/cameraDistance * 3050L / d);
	}

	/**
	 * Projects a car-space point. The height is offset by 50 - heightOffset, so the road under the
	 * camera projects like height 50. The result is one of the rotating projectionCache buffers.
	 */
	public static int[] projectCar(int x, int d, int h)
	{
		try
		{
			cacheIndex++;
			currentProjection = projectionCache[cacheIndex & 3];

			currentProjection[0] = projectX(x - cameraX, d);
			currentProjection[1] = projectHeight(h + (50 - heightOffset), d);
			currentProjection[2] = d;
		}
		catch (Exception e) {}
		return currentProjection;
	}

	/** Projects both road edges of one section; the result holds left x, y, depth and right x. */
	private static int []projectSpan(int clusterOffset, int roadHalfWidth, int siteIndex, int siteOffset, int camBase, int stepLength)
	{
		// Depth of the section: 3650 plus its wrapped distance ahead of the player.
		long roadOffset = 3650 + wrapTrackDelta(playerDistance, clusterOffset);
		// A position behind camBase by less than half a lap has one trackLength added to its
		// depth.
		if (clusterOffset < camBase && camBase-clusterOffset < halfTrack)
		{
			roadOffset += trackLength;
		}

		// The section's heading relative to the player, interpolated within its segment, then
		// wrapped into -256..256 the same way as wrapDelta.
		int siteHeading = segments[siteIndex][3] + siteOffset * segments[siteIndex][1]/segments[siteIndex][0] - playerHeading;

		if ( siteHeading > 256 || siteHeading < -256)
		{
			if (playerHeading < 256) siteHeading -= 512; else siteHeading += 512;
		}
		int sx = siteHeading;
		// Clamped to ±127, short of a quarter turn, so the cosine used as the divisor below is
		// never read at the quarter-turn index, where the cosine is zero.
		if ( siteHeading > 127 ) sx = 127;
		else if ( sx<-127 ) sx=-127;
		// Turns negative angles into indices from the top of the table; for example, -10 becomes
		// 502.
		int sy = (512+sx)%512;
		// Lateral drift over stepLength units is stepLength times tan(heading); with stepLength 0 the
		// near section starts with no drift.
		int drift = (int)((long)stepLength * sin[sy]/sin[128+sy]);

		int anchor = laneAnchor + drift;
		long x1 = -roadHalfWidth + anchor;
		sectionCoords[sectionCounter][0] = clusterOffset;
		sectionCoords[sectionCounter][1] = anchor;
		// edgeCounter is odd only when the second edge is handled, so laneAnchor advances by drift
		// exactly once per section and both edges share one anchor.
		if ((edgeCounter&1)!=0) laneAnchor = anchor;
		++edgeCounter;
		try
		{
			cacheIndex++;
			currentProjection = projectionCache[cacheIndex & 3];
			// Left edge is the centre minus roadHalfWidth, shifted by the camera's lateral
			// offset.
			currentProjection[0] = projectX(x1 - cameraX, roadOffset);
			// Road height, interpolated between the segment's boundary heights.
			int step = siteOffset*(segmentHeights[siteIndex+1]-segmentHeights[siteIndex])/segments[siteIndex][0];
			int h = segmentHeights[siteIndex] + step;
			sectionHeights[sectionCounter] = h;
			currentProjection[1] = projectHeight(h+(50-heightOffset), roadOffset);
			currentProjection[2] = (int)roadOffset;
		}
		catch (Exception e){}

		anchor = laneAnchor + drift;
		// The right edge uses the same anchor as the left, because laneAnchor had not changed
		// after the first edge.
		long x2 = roadHalfWidth + anchor;
		sectionCoords[sectionCounter][1] = anchor;
		if ((edgeCounter&1)!=0) laneAnchor = anchor;
		++edgeCounter;

		try
		{
			currentProjection[3] = projectX(x2 - cameraX, roadOffset);
		}
		catch (Exception e){}
		return currentProjection;
	}

	/** Formats milliseconds as m'ss"d into the given buffer. */
	public static void format(long ms, char m[])
	{
		// Example, 83456 ms: minutes 1, seconds 83456 % 60000 / 1000 = 23, tenths 456 / 100 = 4,
		// giving 1'23"4. Minutes are capped at 9 so the one-digit field cannot overflow; m needs
		// at least six chars.
		long mx = ms / 60000L;
		if (mx > 9L) mx = 9L;
		long dx = mx > 9L?9L:(ms-ms/1000L*1000L)/100L;
		long sx = mx > 9L?59L:(ms%60000L/1000L%60L);
		m[0] = (char)('0' + mx%10L);
		m[1] = '\'';
		m[2] = (char)('0' + sx/10L);
		m[3] = (char)('0' + sx%10L);
		m[4] = '"';
		m[5] = (char)('0' + dx);
	}

	/** Fills a trapezoid given its top edge (ax1..ax2) and bottom edge (bx1..bx2). */
	private static void fillTrapezoid(Graphics g, int color, int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2)
	{
		g.setColor(color);
		// When the top and bottom spans overlap horizontally, the shape is split into a left
		// triangle, a right triangle and a middle rectangle running from the larger left x to the
		// smaller right x. Otherwise, two triangles sharing the top-left to bottom-right diagonal
		// cover it. Both edges are taken as horizontal (ay1 = ay2 and by1 = by2), as drawTrack
		// passes them.
		if (ax1 <= bx2 && ax2 >= bx1)
		{
			int xb;
			int xc;
			if (ax1 > bx1)
			{
				xb = ax1;
				g.fillTriangle(ax1, ay1, bx1, by1, ax1, by2);
			}
			else
			{
				xb = bx1;
				g.fillTriangle(ax1, ay1, bx1, ay2, bx1, by1);
			}
			if (ax2 > bx2)
			{
				xc = bx2;
				g.fillTriangle(bx2, ay1, ax2, ay2, bx2, by2);
			}
			else
			{
				xc = ax2;
				g.fillTriangle(ax2, ay2, ax2, by2, bx2, by2);
			}
			g.fillRect(xb, ay1, xc - xb+1, by1 - ay1);
			return;
		}
		g.fillTriangle(ax1, ay1, bx1, by1, bx2, by2);
		g.fillTriangle(ax1, ay1, ax2, ay2, bx2, by2);
	}

	/** Draws the textured road surface between two projected edges, one scanline at a time. */
	private static void drawRoadTexture(Graphics g, int x1, int x2, int x3, int x4, int y, int by, int colorTick)
	{
		int height = by - y;

		// The centre and width of each edge in 8.8 fixed point, stepped linearly row by row. For
		// example, x1 = 40 and x2 = 88 give a centre of 64 << 8 and a width of 48 << 8.
		int topX = (x1 + x2) >> 1 << 8;
		int bottomX = (x3 + x4) >> 1 << 8;
		int topSize = (x2 - x1) << 8;
		int bottomSize = (x4 - x3) << 8;
		int xp = topX;
		int sz = topSize;
		// An odd colorTick lifts the texture by sideOffset, so alternate sections show shifted
		// stripes.
		int ofs = (colorTick&1)*sideOffset;
		int stepX;
		int stepSize;
		if (height == 0)
		{
			stepSize = 0;
			stepX = 0;
		}
		else
		{
			// A zero-height span keeps constant values instead of dividing by zero.
			stepX = (bottomX - topX) / height;
			stepSize = (bottomSize - topSize) / height;
		}
		if (y >= 160)
		return;
		for (int row = y; row < by; row++)
		{
			int xc = xp >> 8;
			int halfSize = sz >> 9;
			int rowSize = sz >> 8;
			// Rows at or above the horizon band are skipped.
			if (row > 110 + horizonShift + 7 - 1)
			{
				// Clips to one row, slightly wider than the road, so that only that row of the
				// image shows.
				g.setClip(xc - halfSize - 1, row, rowSize + 2, 1);
				// Wider rows pick a lower strip of the image. For example, width 48 gives n = (48
				// - 8) / 4 - 4 = 6.
				int n = (rowSize - 8) / 4 - 4;
				g.drawImage( (Image)TextRenderer.loadedImages[54][0], xc - spriteHalfWidth, row - (n+ofs), 0);
			}
			xp += stepX;
			sz += stepSize;
		}
		// Restores the full-screen clip for the drawing that follows.
		g.setClip(0,0,128,160);
	}

	/** Draws the road sections from near to far, then the scenery and the cars. */
	private void drawTrack(Graphics g)
	{
		try
		{
			int[] top = null;
			int topWidth = 0;
			// Depth of the first section boundary. For example, playerDistance 10000 gives (10000
			// + 3650) % 4096 = 1362, so startDepth is 2288.
			int startDepth = 3650 - (playerDistance + 3050 + 600) % 4096;
			int step = -4096;
			int baseDistance = playerDistance - playerDistance % 4096;
			int siteIndex = playerSegment;
			int siteOffset = baseDistance - segments[siteIndex][2];
			// Camera base rounded down to a section boundary; in the same example, (10000 - 3650)
			// / 4096 * 4096 = 4096.
			int camBase = (playerDistance - 600 - 3050) / 4096 * 4096;
			laneAnchor = 0;
			edgeCounter = 0;
			// sectionCounter is decremented before the first backward projection, so the section
			// behind the player lands in sectionCoords[0]. The forward pass then refills from
			// index 1.
			sectionCounter = 1;
			trackSpan = 0;
			// Colour phase taken from the race distance, so the bands move past as the player
			// travels: 3 minus the section count modulo 4.
			int baseTick = 3 - (playerRaceDist / 4096 & 3);
			int colorTick = baseTick;
			// propSlot indexes the roadside decoration slot of the current section, counted backwards
			// so it stays tied to track position rather than to the screen.
			int propSlot = slotOffsets.length - playerRaceDist % (slotOffsets.length * 4096) / 4096;
			int tickStep = 1;
			// heightOffset is the road height under the player, so every projection draws heights
			// relative to it.
			heightOffset = segmentHeights[siteIndex] + siteOffset * (segmentHeights[siteIndex + 1] - segmentHeights[siteIndex]) / segments[siteIndex][0];
			// Near edge of the player's own section, with zero drift because stepLength is 0.
			int[] bottom = projectSpan(playerDistance, 2909, siteIndex, siteOffset, camBase, 0);
			int bottomWidth = bottom[3] - bottom[0];
			int depth = startDepth - 4096;
			// The section one step behind the player, wrapping below 0 to the end of the lap.
			int sectionDistance = (baseDistance + trackLength - 4096) % trackLength;
			int sectionOffset = siteOffset - 4096;

			if (solidGround)
			{
				g.setColor(palette[currentTrack][0]);
				// Ground from the horizon row to the bottom of the screen, 161 - (117 +
				// horizonShift) rows.
				g.fillRect(0, 110 + horizonShift + 7, 128, 161 - (117 + horizonShift));
			}

			for (;;)
			{
				// When the offset leaves the current segment, moves to the previous or next
				// segment and takes the new offset from that segment's start.
				if (sectionOffset < 0)
				{
					siteIndex = (siteIndex + segments.length - 1) % segments.length;
					sectionOffset = sectionDistance - segments[siteIndex][2];
				}
				else if (sectionOffset > segments[siteIndex][0])
				{
					siteIndex = (siteIndex + 1) % segments.length;
					sectionOffset = sectionDistance - segments[siteIndex][2];
				}

				// Going backward, the old near edge becomes the top and a new bottom is projected.
				// Going forward, the old top becomes the bottom and a farther top is projected.
				if (step < 0)
				{
					--sectionCounter;
					top = bottom;
					bottom = projectSpan(sectionDistance, 2909, siteIndex, sectionOffset, camBase, step);
					topWidth = bottomWidth;
					bottomWidth = bottom[3] - bottom[0];
					// Backward steps move one slot up, with wrap. A starting value equal to
					// slotOffsets.length becomes 1 here, so it is never used as an index directly.
					propSlot = (propSlot + 1) % slotOffsets.length;
				}
				else
				{
					++sectionCounter;
					bottom = top;
					top = projectSpan(sectionDistance, 2909, siteIndex, sectionOffset, camBase, step);
					bottomWidth = topWidth;
					topWidth = top[3] - top[0];
					propSlot = (propSlot + slotOffsets.length - 1) % slotOffsets.length;
				}

				trackSpan += 4096;
				// Slots still unset are filled here with a random value from 1 to 7.
				if ( slotOffsets[propSlot] == -1 ) slotOffsets[propSlot] = 1+Math.abs(GameCanvas.random.nextInt())%7;

				// Sections whose far edge is at or below the bottom of the screen are skipped. Far
				// edges above the horizon are pinned to row 117.
				if ( top[1] < 160 )
				{
					if ( top[1] < 117 ) top[1] = 117;

					if (!solidGround)
					{
						g.setClip(0, 110 + horizonShift + 7, 128, 160);
						g.setColor(palette[currentTrack][colorTick]);
						// Ground bands to the left and right of the road.
						g.fillRect(0, top[1], top[0] > bottom[0] ? top[0] : bottom[0], bottom[1] - top[1]);
						g.fillRect(top[3] < bottom[3] ? top[3] : bottom[3], top[1], 128 - (top[3] < bottom[3] ? top[3] : bottom[3]), bottom[1] - top[1]);
						fillTrapezoid(g, roadColors[colorTick], top[0], top[1], top[3], top[1], bottom[0], bottom[1], bottom[3], bottom[1]);
						// Edge lines are 1/60 of the road width on each side.
						int topLine = topWidth / 60;
						int bottomLine = bottomWidth / 60;
						fillTrapezoid(g, -3092272, top[0] - 1, top[1], top[0] + topLine, top[1], bottom[0] - 1, bottom[1], bottom[0] + bottomLine, bottom[1]);
						fillTrapezoid(g, -3092272, top[3] - topLine, top[1], top[3] + 1, top[1], bottom[3] - bottomLine, bottom[1], bottom[3] + 1, bottom[1]);
						g.setClip(0, 0, 128, 160);

						int toEnd;
						// stripes in front of the finish line
						if (siteIndex == segments.length - 1
								&& (toEnd = segments[siteIndex][0] - sectionOffset) <= 16384 && toEnd >= 4096
								&& ((toEnd - 4096) & 0xfff) == 0)
						{
							// Stripes appear at toEnd 4096, 8192, 12288 and 16384 before the end
							// of the last segment. Each row has two blocks, from 1/8 to 3/8 and
							// from 5/8 to 7/8 of the width.
							int h = 1 + (bottom[1] - top[1]) / 20;
							int w = bottom[3] - bottom[0];
							g.setColor(-3092272);
							g.fillRect(bottom[0] + (w >> 3), bottom[1] - h, w >> 2, h);
							g.fillRect(bottom[0] + (w * 5 >> 3), bottom[1] - h, w >> 2, h);
						}
						if ((segments[siteIndex][6] & 0x10) != 0 && (colorTick & 1) == 0)
						{
							int topHalf = topWidth / 24 >> 1;
							int bottomHalf = bottomWidth / 24 >> 1;
							fillTrapezoid(g, -3092272, top[0] + (top[3] - top[0] >> 1) - topHalf, top[1],
									top[0] + (top[3] - top[0] >> 1) + topHalf, top[1], bottom[0] + (bottom[3] - bottom[0] >> 1) - bottomHalf,
									bottom[1], bottom[0] + (bottom[3] - bottom[0] >> 1) + bottomHalf, bottom[1]);
						}
						// Kerbs are 1/6 of the road width, outside the edges, and alternate
						// between two colours with colorTick.
						if ((segments[siteIndex][6] & 3) != 0)
						{
							int topKerb = topWidth / 6;
							int bottomKerb = bottomWidth / 6;
							if ((segments[siteIndex][6] & 2) != 0)
							{
								fillTrapezoid(g, (colorTick & 1) == 0 ? -1 : -65536, top[0] - topKerb, top[1], top[0] - 1, top[1],
										bottom[0] - bottomKerb, bottom[1], bottom[0] - 1, bottom[1]);
							}
							if ((segments[siteIndex][6] & 1) != 0)
							{
								fillTrapezoid(g, (colorTick & 1) == 0 ? -1 : -65536, top[3] + 1, top[1], top[3] + topKerb, top[1],
										bottom[3] + 1, bottom[1], bottom[3] + bottomKerb, bottom[1]);
							}
						}
					}
					else
					drawRoadTexture(g, top[0], top[3], bottom[0], bottom[3], top[1], bottom[1], colorTick);

					// Depth-to-size step: (depth - 1525) / 2952, clamped to 0..6, so depth 10000
					// gives 2. The second level uses (depth - 1525) / 5166, clamped to 0..3, so
					// the same depth gives 1.
					sizeLevels[0] = (top[2] - 1525)/((trackRange-1525)/7);
					if (sizeLevels[0] > 6) sizeLevels[0] = 6; else if (sizeLevels[0] < 0) sizeLevels[0] = 0;

					sizeLevels[1] = (top[2]-1525)/((trackRange-1525)/4);
					if (sizeLevels[1] > 3) sizeLevels[1] = 3; else if (sizeLevels[1] < 0) sizeLevels[1] = 0;

					// propSlot mod 3 chooses a left or right roadside sprite; slot values 1..7 push
					// it by up to a whole road width beyond the edge.
					if (propSlot%3==0)
					{
						int ofs = top[0] - (topWidth >> 1) - topWidth * slotOffsets[propSlot] / 7 + topWidth / 4;
						int sprite = bigPropSprite+sizeLevels[0];
						// A prop is queued only if its position, allowing for its layout width,
						// can reach the screen.
						if ( ofs > -(TextRenderer.spriteLayouts[sprite][3]-TextRenderer.spriteLayouts[sprite][5])) TextRenderer.queueDraw(sprite,1,ofs, top[1]-1, 0, 0);
					}
					else if (propSlot%3==1)
					{
						int ofs = top[3] + (topWidth >> 1) + topWidth * slotOffsets[propSlot] / 7 - topWidth / 4;
						int sprite = bigPropSprite+sizeLevels[0];
						if ( ofs < 128+TextRenderer.spriteLayouts[sprite][5]) TextRenderer.queueDraw(sprite,1,ofs, top[1]-1, 0, 0);
					}
					// Slots with remainder 1 or 2 also get a small prop on each side, a fifth of
					// the road width further out.
					if (propSlot%3>0)
					{
						int ofs = top[0] - (topWidth >> 1) - topWidth * slotOffsets[propSlot] / 7 - topWidth/5;
						int sprite = smallPropSprite+sizeLevels[1];
						if ( ofs > -(TextRenderer.spriteLayouts[sprite][3]-TextRenderer.spriteLayouts[sprite][5])) TextRenderer.queueDraw(sprite,0,ofs, top[1], 0, 0);

						ofs = top[3] + (topWidth >> 1) + topWidth * slotOffsets[propSlot] / 7 + topWidth/5;
						sprite = smallPropSprite + sizeLevels[1];
						if ( ofs < 128+TextRenderer.spriteLayouts[sprite][5]) TextRenderer.queueDraw(sprite,0,ofs, top[1], 0, 0);
					}
					int postInset = topWidth / 4;
					// Odd slots get posts where the segment's flags 8 (left) and 4 (right) ask for
					// them.
					if (propSlot%2==1)
					{
						if ((segments[siteIndex][6]&8)!=0) TextRenderer.queueDraw(95+sizeLevels[0], 1, top[0] - (topWidth >> 1) + postInset, top[1], 0, 0);
						if ((segments[siteIndex][6]&4)!=0) TextRenderer.queueDraw(95+sizeLevels[0], 1, top[3] - postInset + (topWidth >> 1), top[1], 0, 0);
					}

					// start line posts and stripe
					if (siteIndex == 0 && ((step < 0 && sectionOffset == 0) || (step > 0 && sectionOffset == 4096)))
					{
						// The bottom edge here is the segment start: offset 0 going backward, or
						// offset 4096 going forward, because bottom is then one section nearer.
						TextRenderer.queueDraw(107+sizeLevels[0], 1, bottom[0] - (bottomWidth >> 1) + postInset, bottom[1], 0, 0);
						TextRenderer.queueDraw(107+sizeLevels[0], 1, bottom[3] - postInset + (bottomWidth >> 1), bottom[1], 0, 0);
						int h = 1 + (bottom[1] - top[1]) / 20;
						g.setColor(-3092272);
						g.fillRect(bottom[0], bottom[1]-h, bottom[3] - bottom[0], h);
					}
				}

				// after the one section behind the camera, restart forwards from the player
				if (depth < startDepth - 0)
				{
					int restartDepth = startDepth;
					step = 4096;
					int restartDistance = playerDistance - playerDistance % 4096;
					siteIndex = playerSegment;
					int restartOffset = restartDistance - segments[siteIndex][2];
					laneAnchor = 0;
					edgeCounter = 0;
					sectionCounter = 1;
					// In the forward pass, colours step by 3, which is back by one modulo 4. The
					// player's section is projected again with zero drift as the new top.
					colorTick = baseTick + 3 & 3;
					tickStep = 3;
					propSlot = slotOffsets.length - playerRaceDist % (slotOffsets.length * 4096) / 4096;
					top = projectSpan(restartDistance, 2909, siteIndex, restartOffset, camBase, 0);
					bottomWidth = topWidth;
					topWidth = top[3] - top[0];
					// Depth and position now start one section ahead of the player. Depth only
					// grows from here, so the restart branch is never taken again.
					depth = restartDepth + 4096;
					sectionDistance = (restartDistance + trackLength + 4096) % trackLength;
					sectionOffset = restartOffset + 4096;
					continue;
				}
				if (depth >= trackRange)
				{
					// Cars are drawn after all road sections and before the queued props and posts
					// are flushed.
					for (int i = 0; i < carCount; i++)
					{
						cars[i].render(g);
					}
					TextRenderer.flushQueues();
					return;
				}
				depth += step;
				sectionDistance = (sectionDistance + trackLength + step) % trackLength;
				sectionOffset += step;
				colorTick = colorTick + tickStep & 3;
			}
		}
		catch (Exception e)
		{
			// Any exception ends the drawing for this frame.
			return;
		}
	}

	/**
	 * Draws the lap counter, the timer or the race position, the speed readout and the needle,
	 * always reading the last car as the player.
	 */
	private static void drawHud(Graphics g)
	{
		TextRenderer.drawSprite(157, 0, lapY, 0, 0);
		// Flashes for 3 s after lapFlashMillis by hiding every third frame. Lap 0 is shown as 1.
		if (millis-lapFlashMillis>3000L||Main.ms_iFrame%3>0) TextRenderer.drawText(g,1, cars[carCount-1].lapCount+1<=1?"1":String.valueOf(cars[carCount-1].lapCount+1),9, lapY + labelOffsetY, 18);
		TextRenderer.drawText(g,1,lapLabel, 10, lapY + labelOffsetY, 16);

		if (!pauseMenuOpen)
		{
			// Race time leaves out paused time, and it is not recomputed while the menu is open,
			// so the display stands still.
			format(raceStartMillis == -1L ? 0L : millis - raceStartMillis - pausedMillis, timeChars);
		}

		if (TitleMenuMode.lastSel==2)
		{
			TextRenderer.drawSprite(150, gaugeX, gaugeY, 0, 0);
			TextRenderer.drawText(g, 0, String.valueOf(timeChars, 0, 2), 106, gaugeY + labelOffsetY, 18);
			TextRenderer.drawText(g, 1, new StringBuffer().append(String.valueOf(timeChars, 2, 3)).append(String.valueOf(timeChars, 5, 1)).toString(), 108, gaugeY + labelOffsetY, 16);
		}
		else
		{
			TextRenderer.drawSprite(156, gaugeX, gaugeY, 0, 0);
			if (millis - positionFlashMillis > 3000L || (Main.ms_iFrame&3)>0) TextRenderer.drawText(g, 0, String.valueOf(cars[carCount-1].rank+1), 111, gaugeY + labelOffsetY, 18);
			TextRenderer.drawText(g, 1, "/6", 112, gaugeY + labelOffsetY, 16);
		}

		TextRenderer.drawSprite(158, 0, speedoY, 0, 0);
		// Speed is scaled so that topSpeed reads 290.
		TextRenderer.drawText(g,1,String.valueOf(cars[carCount-1].speed*290/RaceCar.topSpeed),9,speedY, 9);
		// speedometer needle
		int sp = (128 + 376 * cars[carCount-1].speed/RaceCar.topSpeed)%512;
		int needleX = 13+(sin[(128+sp)%512]*8>>16);
		int needleY = graphY + (sin[sp]*8>>16);
		g.setColor(0x400000);
		// A dark copy one pixel lower acts as a shadow.
		g.drawLine(13, graphY + 1, needleX, needleY + 1);
		g.setColor(0xFF6060);
		g.drawLine(13,graphY,needleX,needleY);
	}

	private static void drawRaceOverlay(Graphics g)
	{
		TitleMenuMode.drawPanel(g);
		// Arrows appear only for a selected sound or vibration item, outside the quit prompt. They
		// step 0 to 2 pixels outward every two frames, around text half-width arrowOffset.
		if (!quitConfirmOpen && (WheelMenu.selected == 1 || WheelMenu.selected == 2 && GameCanvas.vibrateEnabled))
		{
			int y = TitleMenuMode.m_panel_items_pos_y + TextRenderer.fontAscent[1] * WheelMenu.selected + TextRenderer.spriteLayouts[142][4] / 2;
			TextRenderer.drawSprite(142, 64 - arrowOffset - Main.ms_iFrame/2%3, y, 0, 0);
			TextRenderer.drawSprite(143, 64 + arrowOffset + Main.ms_iFrame/2%3, y, 0, 0);
		}
	}

	/**
	 * Four lamps centred on x = 64. The first countdown lamps are lit, with the fourth lamp using
	 * frame 2 and the others frame 1. render passes 0 for the first 1.5 s, then 1 + (elapsed -
	 * 1500) / 1000, so 3 at 4.4 s.
	 */
	private static void drawCountdown(int countdown)
	{
		for (int i=0;i<4;i++)
		TextRenderer.drawSprite(39, 64 - rowSpacing*2 + rowSpacing * i, 58, i < countdown ?(i==3?2:1):0, 0);
	}

	/** Distance from the player's position to the start of the next bend. */
	public static void findNextBend()
	{
		int i = cars[carCount-1].pieceIndex;
		int j = (cars[carCount-1].pieceIndex+1) % segments.length;
		// Starts from the player's current segment start as race distance, with lapCount + 1 laps
		// added. The loop then adds whole segment lengths until the following segment curves, so
		// the track needs at least one curved segment.
		nextBendDistance = (cars[carCount-1].lapCount+1) * trackLength + (cars[carCount-1].trackPos - cars[carCount-1].pieceDist);
		boolean found = false;

		do
		{
			nextBendDistance += segments[i][0];
			if ( segments[j][5]!=0 )
			{
				// Positive curvature counts as a right bend.
				nextBendRight=segments[j][5]>0;
				found= true;
			}
			i = j;
			j = (j+1) % segments.length;
		}
		while (!found);
	}

	public final void render(Graphics g)
	{
		if (state==6) return;
		// A pending request makes this frame set exit and, at its end, ready, which lets update
		// switch modes.
		if (hasRequest) exit=true;
		if ( state == 5 )
		{
			TitleMenuMode.drawProgressBar(g);
			return;
		}
		if ( !raceActive) return;
		// Draws only after update has set frameDirty.
		if (frameDirty)
		{
			cameraX = cars[playerCarIndex].lateralPos;
			g.setColor(skyColors[GameSettings.weather]);
			g.fillRect(0,64,128,42);
			// Three parallax layers scroll with the heading plus cameraX / 150, at 128, 256 and
			// 384 pixels per full turn. Each is tiled in 128-pixel steps from the far left until
			// past x = 128. For example, heading 256 with cameraX 0 gives the sky layer a start of
			// -(256 * 128 / 512) - 768 = -832.
			int skyX = -((playerHeading + cameraX / 150)*128 / 512) - 768;
			do
			{
				TextRenderer.drawSprite(backdropSprite, skyX, 0, 0, 0);
				skyX += 128;
			}
			while (skyX < 128);
			int n = -((playerHeading + cameraX / 150) * 256 / 512) - 768;
			do
			{
				TextRenderer.drawSprite(skylineSprite+1, n, 116+skylineShift, 0, 0);
				n += 128;
			}
			while (n < 128);
			int m;
			// Skips tiles that lie wholly left of the screen before drawing.
			for (m = -((playerHeading+cameraX/150)*384/512) - 768; m+128 < 0; m += 128) {}
			do
			{
				TextRenderer.drawSprite(skylineSprite, m, 116 + skylineShift, 0, 0);
				m += 128;
			}
			while (m < 128);

			// Empties the sprite queues before drawTrack refills them.
			TextRenderer.clearQueues();
			if (!pauseMenuOpen && (state == 1 || state == 2))
				TextRenderer.drawSprite(42+currentTrack,panelX,panelY,0,0);
			if (needsRedraw) drawTrack(g);
			drawSprites(g);
			if (state==1)
			{
				// The bend warning shows within 90000 race units. The distance is shown as units /
				// 400, so 90000 shows as 225 mts.
				if (nextBendDistance-cars[carCount-1].raceDist<=90000)
				{
					int period = Main.FPS*4/5;
					// The arrow blinks: it is visible for 4/5 of each period of FPS * 4 / 5
					// frames.
					if (Main.ms_iFrame % period < period*4/5)
					TextRenderer.drawSprite(38, 64, 58, 0, nextBendRight ? 2 : 0);
					g.setColor(0);
					g.fillRect(42, 58+TextRenderer.spriteLayouts[38][4], 42, 10);
					g.fillRect(41, 58+TextRenderer.spriteLayouts[38][4]+1, 44, 8);
					int meters = (nextBendDistance - cars[carCount-1].raceDist)/400;
					TextRenderer.drawText(g, 1, new StringBuffer().append(meters).append(" mts").toString(), 64, 58+TextRenderer.spriteLayouts[38][4]+4+1, 17);
				}
				RaceCar player = cars[carCount-1];
				// markers for cars close behind the player
				for (int i=0;i<carCount-1;i++)
				{
					RaceCar other = cars[i];
					// Marks cars between 6144 and 20480 units behind. Each marker goes on the
					// bottom row at the lateral difference scaled by cameraScale / 2909, clamped
					// to 5..123.
					if (player.raceDist-other.raceDist>6144&&player.raceDist-other.raceDist<20480)
					{
						int x = 64 + (other.lateralPos - player.lateralPos) * cameraScale/2909;
						if (x > 123) x = 123;
						if (x < 5) x = 5;
						TextRenderer.drawSprite(20 + carSpriteOffsets[GameSettings.seatFrames[i]], x, 159, GameSettings.seatFrames[i], 0);
					}
				}
			}
			if (!pauseMenuOpen && (state == 1 || state == 2)) drawHud(g);

			switch (state)
			{
				case 1:
					if (messageUntil > millis)
					{
						TextRenderer.drawText(g, 1,Main.texts[92],64, messageY, 9 | (Main.ms_iFrame&3)/2<<8);
						TextRenderer.drawText(g, 1,statusText,64, infoY, 9);
					}

					if (!hasRequest)
					{
						if (pauseMenuOpen)
							TitleMenuMode.drawSoftkeys(138, 139);
						else
							TitleMenuMode.drawSoftkeys(0, 140);
					}
					break;
				case 2:
					// The first countdown frame records the start time and plays a sound. At 4.5 s
					// the race starts and its clock begins.
					if (startTimeMark == -1L)
					{
						startTimeMark = millis;
						GameCanvas.playSound(1,1);
					}
					if (millis - startTimeMark >= 4500L)
					{
						state = 1;
						raceStartMillis = millis;
						lapStartMillis = -1L;
						GameCanvas.vibrate();
						Main.ms_iAutopauseAvailable = true;
					}
					drawCountdown((int)(millis - startTimeMark < 1500L ? 0L : 1L+(millis - startTimeMark - 1500L)/1000L));
					break;
				case 3:
					if ((Main.ms_iFrame&3)>0) TextRenderer.drawText(g, 0, Main.texts[49], 64, 53, 9);
					if (messageUntil > millis)
					{
						TextRenderer.drawText(g, 1, Main.texts[92],64, messageY, 9 | (Main.ms_iFrame&3)/2<<8);
						TextRenderer.drawText(g, 1, statusText, 64, infoY, 9);
					}
					break;
				case 4:
					TextRenderer.drawText(g, 0,Main.texts[50], 64, 16, 9);
					if (TitleMenuMode.lastSel==2)
					{
						TextRenderer.drawText(g, 1,Main.texts[52], 64, 29, 9);
						g.setColor(0);
						g.fillRect(0, resultY, 128, resultHeight);
						TextRenderer.drawText(g, 0, resultText, 64, resultY, 9);
					}
					else
					{
						// result rows slide in one at a time
						for (int i=0;i<6;i++)
						{
							if ( GameSettings.rankOrder[i] != -1 )
							{
								g.setColor(200-i*30,0,0);
								g.fillRect(0, 40+i*17-3, 128, 6);
								// The player's row (rankOrder 5) blinks through the high bits of
								// the style argument.
								TextRenderer.drawText(g, 1,String.valueOf(i+1),slideOffsets[i] + 8, 40 + i * 17, 9 | (GameSettings.rankOrder[i]==5?(Main.ms_iFrame&3)>>1:0)<<8);
								TextRenderer.drawText(g, 1,GameSettings.playerNames[GameSettings.playerOrder[GameSettings.rankOrder[i]]], slideOffsets[i] + 18, 40 + i * 17, 8 | (GameSettings.rankOrder[i]==5?(Main.ms_iFrame&3)>>1:0)<<8);
								TextRenderer.drawText(g, 1,new StringBuffer().append("+").append(GameSettings.placePoints[i]).append(" pt").toString(), slideOffsets[i] + 120, 40 + i * 17, 0xA | (GameSettings.rankOrder[i]==5?(Main.ms_iFrame&3)>>1:0)<<8);
								TextRenderer.drawSprite(GameSettings.rankOrder[i]==5?26:27,slideOffsets[i]+92,40+i*17,GameSettings.rankOrder[i]==5?0:GameSettings.seatFrames[GameSettings.rankOrder[i]],0);
								// A row still at 128 moves once and stops the loop, so the next
								// row starts one frame later. Each row's offset then goes 128, 98,
								// 68, 38, 8, 0.
								if (slideOffsets[i]==128)
								{
									slideOffsets[i]-=30;
									break;
								}
								slideOffsets[i]-=30;
								if (slideOffsets[i]<0) slideOffsets[i]=0;
							}
						}
					}

					// The continue softkey appears only after 5 s, the same delay keyPressed waits
					// for.
					if ( millis - stateStartMillis > 5000L && !hasRequest)
						TitleMenuMode.drawSoftkeys(138, 0);
					break;
				default:
					break;
			}
			if (pauseMenuOpen) drawRaceOverlay(g);
			frameDirty = false;
		}
		if (exit) ready=true;
	}

	/*
	Queue of coloured rectangles moving with velocity and acceleration
	*/
	public static void clearSpriteQueue()
	{
		spriteCount = 0;
	}

	/**
	 * Fills the storage slot that spriteOrder gives for the next position. Once 254 entries are
	 * live, new ones are dropped.
	 */
	public static void addSprite(int x, int y, byte vx, byte vy, byte ax, byte ay, byte w, byte h, byte life, int color)
	{
		if (spriteCount + 1 >= 255)
		return;
		char i=spriteOrder[spriteCount];

		qageCache[i]=0;
		qlifeCache[i]=life;
		qxCache[i]=x;
		qyCache[i]=y;
		qvxCache[i]=vx;
		qvyCache[i]=vy;
		qaxCache[i]=ax;
		qayCache[i]=ay;
		qwCache[i]=w;
		qhCache[i]=h;
		qcolorCache[i]=color;
		++spriteCount;
	}

	/**
	 * Draws every live rectangle, then, unless paused, ages and moves it. An entry is drawn one
	 * last time on the frame its age passes life, so life 3 is drawn at ages 0 to 4.
	 */
	public static void drawSprites(Graphics g)
	{
		int i = 0;
		while (i < spriteCount)
		{
			char pos = spriteOrder[i];
			g.setColor(qcolorCache[pos]);
			g.fillRect(qxCache[pos], qyCache[pos], qwCache[pos], qhCache[pos]);
			if (!pauseMenuOpen)
			{
				if (qageCache[pos]++ > qlifeCache[pos])
				{
					// expired: swap with the last live entry and re-check this slot
					char t = spriteOrder[i];
					spriteOrder[i]=spriteOrder[spriteCount-1];
					spriteOrder[spriteCount-1]=t;
					--spriteCount;
					continue;
				}
				// Velocity takes the acceleration first and position then takes the velocity. The
				// byte compound assignment wraps on overflow.
				qxCache[pos]+=(qvxCache[pos]+=qaxCache[pos]);
				qyCache[pos]+=(qvyCache[pos]+=qayCache[pos]);
			}
			++i;
		}
	}

	public static void openPauseMenu()
	{
		// Kept from the first opening while the menu stays open, so all the paused time is left out.
		if (!pauseMenuOpen) pauseStart = System.currentTimeMillis();
		// Item order: resume first, sound second if available, vibration second to last if
		// enabled, quit last. With both options there are 4 items; with vibration but no sound
		// there are 3, and vibration sits at 1.
		TitleMenuMode.m_ITEMS_COUNT = 2;
		if (GameCanvas.soundAvailable) ++TitleMenuMode.m_ITEMS_COUNT;
		if (GameCanvas.vibrateEnabled) ++TitleMenuMode.m_ITEMS_COUNT;
		short[][] menuItems = new short[TitleMenuMode.m_ITEMS_COUNT][];
		menuItems[0] = pauseMenuItems[0];
		if (GameCanvas.soundAvailable) menuItems[1] = pauseMenuItems[1];
		if (GameCanvas.vibrateEnabled) menuItems[TitleMenuMode.m_ITEMS_COUNT-2] = pauseMenuItems[2];
		menuItems[TitleMenuMode.m_ITEMS_COUNT-1] = pauseMenuItems[3];

		TitleMenuMode.setupPanel(59, 0, menuItems, 80);
		WheelMenu.selected=0;
		if (GameCanvas.soundAvailable)
		WheelMenu.setItem(1, GameCanvas.soundEnabled?0:1);
		if (GameCanvas.vibrateEnabled)
		WheelMenu.setItem(TitleMenuMode.m_ITEMS_COUNT-2, GameCanvas.vibrateAllowed?0:1);

		pauseMenuOpen = true;
		quitConfirmOpen = false;
	}

	private static void resumeRace()
	{
		// Adds the pause length to pausedMillis, which the HUD timer subtracts, and forces a road
		// redraw.
		Main.ms_iAutopauseAvailable = true;
		pausedMillis += System.currentTimeMillis() - pauseStart;
		pauseMenuOpen = false;
		needsRedraw = true;
	}

	public final void keyPressed()
	{
		// Key 5 while racing opens the menu, returns from the quit prompt to the menu with quit
		// selected, or resumes the race.
		if (TitleMenuMode.checkKey(5) && state == 1)
		{
			if (!pauseMenuOpen)
			{
				openPauseMenu();
				return;
			}
			GameCanvas.playSound(7, 1);
			if (quitConfirmOpen)
			{
				openPauseMenu();
				WheelMenu.selected = (byte)(TitleMenuMode.m_ITEMS_COUNT-1);
				return;
			}
			resumeRace();
			return;
		}
		boolean ok = false;
		// Number keys win over game actions. Left/right and down/up are each handled exclusively,
		// with left and down checked first.
		if (GameCanvas.isKeyDown(GameCanvas.KEY_NUM4, false))
		{
			leftPressed = true;
			ok = true;
		}
		else if (GameCanvas.isKeyDown(GameCanvas.KEY_NUM6, false))
		{
			rightPressed = true;
			ok = true;
		}
		if (GameCanvas.isKeyDown(GameCanvas.KEY_NUM8, false))
		{
			downPressed = true;
			ok = true;
		}
		else if (GameCanvas.isKeyDown(GameCanvas.KEY_NUM2, false))
		{
			upPressed = true;
			ok = true;
		}
		if (!ok)
		{
			if (GameCanvas.isGameActionDown(GameCanvas.LEFT, false))
				leftPressed = true;
			else if (GameCanvas.isGameActionDown(GameCanvas.RIGHT, false))
				rightPressed = true;
			if (GameCanvas.isGameActionDown(GameCanvas.DOWN, false))
				downPressed = true;
			else if (GameCanvas.isGameActionDown(GameCanvas.UP, false))
				upPressed = true;
		}
		if ( pauseMenuOpen )
		{
			WheelMenu.update();
			// Arrow distance: half the selected option's text width, plus 7.
			arrowOffset = TextRenderer.measureText(WheelMenu.font,Main.texts[WheelMenu.options[WheelMenu.selected][WheelMenu.itemIndex[WheelMenu.selected]]])/2+7;

			if (quitConfirmOpen)
			{
				if (WheelMenu.confirmed)
				{
					// In the quit prompt, item 0 returns to the pause menu and item 1 requests
					// state 6 with the title menu as the next mode.
					switch (WheelMenu.selected)
					{
					case 0:
						GameCanvas.playSound(0, 1);
						openPauseMenu();
						WheelMenu.selected = (byte)(TitleMenuMode.m_ITEMS_COUNT-1);
						break;
					case 1:
						GameCanvas.playSound(0, 1);
						Modo.requestDelayedState(6);
						nextMode =-1;
						break;
					default:
						break;
					}
				}
			}
			else if (WheelMenu.changed)
			{
				// Changing a wheel item toggles sound (volume 3 or 0) or vibration at once.
				// Confirming the same items below does the same.
				WheelMenu.changed=false;
				if (WheelMenu.selected == 1 && GameCanvas.soundAvailable)
				{
					if (GameCanvas.soundAvailable)
					{
						if (WheelMenu.itemIndex[1] == 0)
						{
							GameCanvas.soundEnabled = true;
							GameCanvas.volumeLevel=3;
							GameCanvas.playSound(0, 1);
						}
						else if (WheelMenu.itemIndex[1] == 1)
						{
							GameCanvas.soundEnabled = false;
							GameCanvas.volumeLevel=0;
						}
					}
				}
				else if (WheelMenu.selected == TitleMenuMode.m_ITEMS_COUNT-2 && GameCanvas.vibrateEnabled)
				{
					if (GameCanvas.vibrateAllowed)
					{
						GameCanvas.vibrateAllowed = false;
						WheelMenu.itemIndex[WheelMenu.selected]=1;
					}
					else
					{
						GameCanvas.vibrateAllowed = true;
						WheelMenu.itemIndex[WheelMenu.selected]=0;
						GameCanvas.vibrate();
					}
				}
			}
			else if (WheelMenu.confirmed)
			{
				if (WheelMenu.selected == 0)
				{
					GameCanvas.playSound(0, 1);
					resumeRace();
				}
				else if (WheelMenu.selected == 1 && GameCanvas.soundAvailable)
				{
					if (GameCanvas.soundAvailable)
					{
						if (WheelMenu.itemIndex[1] == 0)
						{
							GameCanvas.soundEnabled = true;
							GameCanvas.volumeLevel=3;
							GameCanvas.playSound(0, 1);
						}
						else if (WheelMenu.itemIndex[1] == 1)
						{
							GameCanvas.soundEnabled = false;
							GameCanvas.volumeLevel=0;
						}
					}
				}
				else if (WheelMenu.selected == TitleMenuMode.m_ITEMS_COUNT-2)
				{
					if (GameCanvas.vibrateEnabled)
					{
						if (GameCanvas.vibrateAllowed)
						{
							GameCanvas.vibrateAllowed = false;
							WheelMenu.itemIndex[WheelMenu.selected]=1;
						}
						else
						{
							GameCanvas.vibrateAllowed = true;
							WheelMenu.itemIndex[WheelMenu.selected]=0;
							GameCanvas.vibrate();
						}
					}
				}
				else if (WheelMenu.selected == TitleMenuMode.m_ITEMS_COUNT-1)
				{
					GameCanvas.playSound(0, 1);
					needsRedraw = true;
					// The quit item swaps the panel for the confirmation list.
					TitleMenuMode.setupPanel(96, 0, TitleMenuMode.quitMenuList, 80);
					quitConfirmOpen = true;
				}
			}

			arrowOffset = TextRenderer.measureText(WheelMenu.font,Main.texts[WheelMenu.options[WheelMenu.selected][WheelMenu.itemIndex[WheelMenu.selected]]])/2+7;
		}

		// Outside racing, key 4 continues from the results only after 5 s in state 4. lastSel 0
		// leads to mode 6, 1 to the title menu and 2 to mode 4.
		if ( state != 1 && TitleMenuMode.checkKey(4) )
		{
			if ( state == 4 && (millis - stateStartMillis) > 5000L )
			{
				GameCanvas.playSound(0, 1);

				switch (TitleMenuMode.lastSel)
				{
				case 0:
					// give the remaining places to the first free slots
					int l=0;
					// Places from finishedCount onwards go to the first slots still holding no points,
					// in order.
					for (int k=finishedCount;k<6;k++)
					{
						while (l<6 && GameSettings.tempScores[l]!=-1) ++l;

						// For example, finishedCount 3 with slots 0, 2 and 5 already scored gives
						// places 3, 4 and 5 to slots 1, 3 and 4, each adding its place points to
						// that slot's total.
						GameSettings.rankOrder[k]=l;
						GameSettings.tempScores[l]=GameSettings.placePoints[k];
						GameSettings.scores[l]+=GameSettings.tempScores[l];
					}

					Modo.requestDelayedState(6);
					nextMode = 6;
					break;

				case 1:
					Modo.requestDelayedState(6);
					nextMode =-1;
					break;

				case 2:
					Modo.requestDelayedState(6);
					nextMode = 4;
					break;

				default:
					return;
				}
			}
		}
	}

	public final void keyReleased()
	{
		// Clears each direction flag whose game action is no longer held.
		if (!GameCanvas.isGameActionDown(GameCanvas.LEFT, false))
		{
			leftPressed = false;
		}
		if (!GameCanvas.isGameActionDown(GameCanvas.RIGHT, false))
		{
			rightPressed = false;
		}
		if (!GameCanvas.isGameActionDown(GameCanvas.DOWN, false))
		{
			downPressed = false;
		}
		if (!GameCanvas.isGameActionDown(GameCanvas.UP, false))
		{
			upPressed = false;
		}
	}
}
