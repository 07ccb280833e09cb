/*
 * Loads images by index into a cache, keeps palette-swapped variants as extra frames, and draws
 * sprite layouts, bitmap-font text, wrapped text and y-sorted draw queues. loadResources runs
 * first to build the glyph metrics, the image areas and the pal.png index. Then each screen calls
 * markNeeded and setPendingData, and refreshCache frees what is no longer wanted and loads the
 * rest through loadImage, buildFrames and loadPaletteFrame. Drawing goes through drawSprite on the
 * graphics set by setGraphics; drawText borrows that target and restores it, and flushDrawQueue
 * uses it for queued calls. All state is static and shared, including the scratch buffers and
 * glyphPage, which charToGlyph sets for drawText to read straight after.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Renderer
{
	/**
	 * Bit sets over image indices: bit i lives in word i>>5 at position i&31, so four words cover
	 * indices 0 to 127. loadedBits is what the last refreshCache left in memory, and neededBits is
	 * what the next one must provide.
	 */
	public static int[]  loadedBits = new int[ 4 ];
	public static int[]  neededBits = new int[ 4 ];
	/**
	 * Number of distinct indices set in neededBits; refreshCache sizes its work arrays with it.
	 */
	public static int    neededCount;
	/**
	 * Reusable buffer that holds one whole resource for palette swapping; loadPaletteFrame grows
	 * it on demand, and refreshCache drops it at its start and end.
	 */
	public static byte[] scratch    = null;
	/**
	 * Six-byte ring used by indexOfTag; after a match it still holds the two bytes in front of the
	 * tag, which loadPaletteFrame reads.
	 */
	public static byte[] searchWindow = new byte[ 6 ];
	/**
	 * Together with pltePayloadSize and lastLoadedIndex, remembers where the tag ended and the
	 * two-byte size before it for the resource now in scratch, so further palettes of that
	 * resource skip re-reading it.
	 */
	public static int    pltePos;
	public static int    pltePayloadSize;
	public static int    lastLoadedIndex;
	/**
	 * Tags searched with indexOfTag: pltTag marks where palette bytes are patched in, and ihdrTag
	 * is followed by two big-endian 32-bit values read as width and height.
	 */
	public static final byte[] pltTag  = { 80, 76, 84, 69 };
	public static final byte[] ihdrTag = { 73, 72, 68, 82 };
	
	/**
	 * Width of the image last created for each resource index; drawSprite needs it to mirror
	 * source offsets.
	 */
	public static short[][] imageWidths;
	/**
	 * Per resource, [0] is the list of palette indices of the frames now cached and [1] the list
	 * wanted at the next refreshCache. An entry of -1 means the unpatched image, and a null list
	 * means a single unpatched frame.
	 */
	public static byte[][][] imageRefs;
	/**
	 * Resource path per image index; a null marks an index with no file, which is never opened and
	 * whose area stays 0.
	 */
	public static final String[] resourcePaths = { "/Craig_circuitselection.png", "/BigFnt.png", "/Craig_car.png", "/Craig_car_rival.png", "/Craig_cloudysky.png", "/Craig_sunshinesky.png", "/Craig_Perth.png", "/Craig_genericCity.png", "/Craig_Brisbane.png", "/Craig_landscape.png", "/Craig_Bathurst.png", "/Craig_VMelbourne.png", "/Craig_elements.png", "/SmallFnt.png", "/Craig_menubackground.png", "/Craig_banner.png", "/Trama.png", "/GUI_Elems.png", null, null, null, null, "/Craig_scoreboards.png", "/Craig_Titlescreen.png", "/Craig_stone.png", "/Craig_arbusto_marron.png", null, "/Craig_bluesky.png", "/LogoVodafone.png", "/Craig_candado.png", "/LogoPlayerX.png", "/LogoTyphon.png", "/Craig_arbustopeq.png", "/Craig_tree.png", "/Craig_V8a.png", "/Craig_V8b.png", "/Craig_winscreen.png", "/Craig_semaforo.png", "/Craig_arbusto_verde.png", "/Craig_track1.png", "/Craig_track2.png", "/Craig_track3.png", "/Craig_track4.png", "/Craig_track5.png", "/Craig_track6.png", "/Craig_track7.png", "/Craig_track8.png", "/Craig_track9.png", "/Craig_track10.png", "/Craig_track11.png", "/Craig_track12.png", "/Craig_track13.png", "/Craig_track14.png", "/Craig_flechascurvas.png", "/Craig_roadtexture.png", "/Craig_title.png" };
	/**
	 * When true, every image is read from the single gfx.png stream at its table offset instead of
	 * from its own path.
	 */
	public static boolean useAtlas = false;
	/**
	 * Bit 0 set means the index is loaded as a Sprite, so drawSprite can apply transforms;
	 * otherwise it is a plain Image.
	 */
	public static final byte[] spriteFlags = { 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0 };
	/**
	 * Byte length of each resource that is read whole (atlas entries and palette-swapped images);
	 * 0 elsewhere.
	 */
	public static final int[] resourceSizes;
	/**
	 * Layout per sprite id, where [0] is the image index. A 1-entry layout draws the whole image
	 * at the point. Five entries add a source rectangle (x, y, w, h) drawn with its corner at the
	 * point. Seven entries add an anchor (ax, ay) inside that rectangle that lands on the point.
	 * Ids holding null have no layout.
	 */
	public static final short[][] drawLayouts;
	/**
	 * Sprite ids of the two fonts' layouts; both are 1-entry layouts, so each glyph is cut out
	 * only by the clip that drawText sets.
	 */
	public final static byte[] fontSpriteIds = { (byte)30, (byte)31 };
	/**
	 * Per font and glyph row: [0] is the row's height in the font image, and [1] is compared with
	 * row 0's [1] to give the row's vertical draw offset.
	 */
	public static final byte[][][] rowSizes = { {
	{ 8, 8 }, { 8, 8 }, { 8, 8 }, { 10, 8 }, { 10, 8 }, { 13, 11 }, { 11, 9 }, { 12, 11 }, { 10, 9 } }
											   , {
	{ 7, 7 }, { 7, 7 }, { 9, 7 }, { 9, 7 }, { 9, 7 }, { 12, 10 }, { 10, 9 }, { 12, 11 }, { 9, 9 } } };
	/**
	 * Offset (dx, dy) per font and glyphPage, added to the base glyph's position before an accent
	 * glyph is drawn over it.
	 */
	public static final short[][][] accentOffsets = { {
	{ 3, -2 }, { 2, -2 }, { -1, -2 }, { 2, -2 }, { 1, -2 }, { 1, 0 }, { 1, 0 }, { -1, 0 }, { 1, 0 }, { 1, 0 }, { 2, -2 }, { 1, 0 }, { 1, -2 }, { 0, 0 }, { 1, -2 }, { 0, 0 }, { 1, -2 }, { 0, 0 }, { 1, -2 }, { 0, 0 }, { 1, -2 }, { 0, 0 } }
											   , {
	{ 2, 0 }, { 1, 0 }, { -3, 0 }, { 2, 0 }, { 1, 0 }, { 0, 3 }, { 0, 3 }, { -3, 3 }, { 0, 3 }, { 0, 3 }, { 2, 0 }, { 0, 3 }, { 1, 0 }, { 0, 3 }, { 0, 0 }, { -1, 3 }, { 2, 0 }, { 0, 3 }, { 1, 0 }, { 0, 3 }, { 1, 0 }, { -1, 3 } } };
	/**
	 * Per font and row, the x positions of glyph edges in the font image. Glyph k of a row spans
	 * bounds[k] to bounds[k+1], so a row with n+1 entries holds n glyphs, numbered on from the
	 * previous rows.
	 */
	public static final short[][][] glyphBounds = { {
	{ 0, 8, 13, 19, 24, 29, 34, 39, 45, 47, 51, 57, 62 }, { 0, 8, 14, 20, 25, 32, 37, 42, 48, 54, 60 }, { 0, 8, 14, 21, 28, 33, 38, 44, 49, 54, 59 }, { 0, 5, 10, 12, 15, 20, 23, 31, 36, 41, 46, 51, 54, 58 }, { 0, 4, 9, 15, 25, 29, 35, 40, 46, 50, 55, 60 }, { 0, 7, 13, 18, 24, 29, 34, 40, 45, 51, 57, 62 }, { 0, 2, 6, 10, 14, 16, 18, 24, 26, 28, 32, 39, 41, 46, 53, 55, 61 }, { 0, 6, 12, 19, 24, 30, 32, 38, 44, 52, 59, 65 }, { 0, 6, 12, 18 } }
											  , {
	{ 0, 6, 11, 16, 21, 25, 29, 34, 39, 41, 44, 49, 53 }, { 0, 7, 12, 18, 23, 30, 35, 40, 44, 49, 55 }, { 0, 8, 13, 19, 25, 29, 33, 38, 42, 46, 50, 54 }, { 0, 4, 6, 9, 13, 16, 22, 26, 30, 34, 38, 41, 44, 48, 52 }, { 0, 6, 12, 16, 21, 26, 31, 35, 39, 44, 50, 55 }, { 0, 5, 10, 15, 20, 25, 29, 34, 39, 44, 46, 50, 53 }, { 0, 3, 5, 7, 12, 14, 16, 20, 26, 28, 32, 38, 40, 46, 48 }, { 0, 6, 12, 18, 24, 26, 32, 38, 42, 48, 53 }, { 0, 6, 12, 15 } } };
	/**
	 * One group per font, so two.
	 */
	public static final byte fontCount = (byte)rowSizes.length;
	/**
	 * Filled by loadResources, per font and glyph number: {source x, width, source y of its row,
	 * row height, vertical offset}.
	 */
	public static short[][][] glyphMetrics;
	/**
	 * lineHeights and baselines take row 0's two rowSizes values, and maxRowHeights and maxBaselines
	 * the largest of each over all rows; the static block computes them again.
	 */
	public static byte[] lineHeights   = new byte[ fontCount ];
	public static byte[] baselines     = new byte[ fontCount ];
	public static byte[] maxRowHeights = new byte[ fontCount ];
	public static byte[] maxBaselines  = new byte[ fontCount ];
	/**
	 * Loaded frames per image index, parallel to imageRefs[i][0]; null when the index is not
	 * loaded.
	 */
	public static Object[][] cachedImages;
	/**
	 * Start of each entry within gfx.png; one extra closing offset gives the length of the last
	 * entry.
	 */
	public static int[] atlasOffsets;
	/**
	 * Width times height from each image header; refreshCache orders its loading by this value.
	 */
	public static int[] resourceAreas;
	public static int[] resourceLengths;
	public static byte imageCount;
	/**
	 * Index of pal.png: the entry count, then start offsets with one closing offset, and the
	 * lengths derived from them.
	 */
	public static byte palCount;
	public static int[] palOffsets;
	public static int[] palLengths;
	/**
	 * Derives the per-font base and largest row sizes; font 0 gets a base of 8 by 8 and a largest
	 * of 13 by 11.
	 */
	static
	{
		drawLayouts = new short[][]{ { 3, 31, 0, 35, 27, 18, 21 }, { 3, 0, 0, 31, 27, 16, 20 }, { 3, 31, 0, 35, 27, 18, 21 }, { 3, 0, 0, 31, 27, 16, 20 }, { 3, 24, 27, 27, 21, 14, 16 }, { 3, 0, 27, 24, 21, 12, 16 }, { 3, 19, 48, 22, 17, 12, 13 }, { 3, 0, 48, 19, 17, 10, 13 }, { 3, 57, 48, 17, 13, 10, 10 }, { 3, 41, 48, 16, 13, 9, 10 }, { 3, 52, 27, 10, 9, 6, 7 }, { 3, 63, 27, 8, 7, 5, 5 },
			null, null, null, null, null, null, null, null, { 3, 66, 5, 7, 5, 7, 3 }, { 3, 66, 0, 7, 5, 7, 3 },
			{ 2, 61, 0, 35, 27, 17, 20 }, { 2, 61, 0, 35, 27, 17, 20 }, { 2, 30, 0, 31, 27, 15, 20 }, { 2, 0, 0, 30, 26, 16, 20 }, { 34, 0, 0, 23, 7, 20, 6 }, { 35, 0, 0, 23, 7, 20, 6 }, { 36 },
			{ 28, 0, 0, 92, 61, 46, 30 }, { 1 }, { 13 }, { 14 }, { 30, 0, 0, 92, 73, 46, 36 }, { 31, 0, 0, 100, 81, 50, 40 },
			{ 29, 0, 0, 18, 18, 9, 9 }, { 27 }, { 0, 0, 0, 128, 54 }, { 53, 0, 0, 26, 26, 13, 0 }, { 37, 0, 0, 23, 23, 0, -10 },
			{ 21, 0, 125, 84, 21 }, { 21, 0, 146, 84, 21, 83, 0 }, { 39, 0, 0, 28, 25, 14, 12 }, { 40, 0, 0, 35, 24, 18, 12 },
			{ 41, 0, 0, 40, 26, 20, 13 }, { 42, 0, 0, 35, 27, 17, 13 }, { 43, 0, 0, 33, 37, 16, 18 },
			{ 44, 0, 0, 29, 37, 15, 18 }, { 45, 0, 0, 38, 26, 19, 13 }, { 46, 0, 0, 40, 28, 20, 14 },
			{ 47, 0, 0, 36, 31, 18, 15 }, { 48, 0, 0, 25, 38, 12, 19 }, { 49, 0, 0, 35, 32, 18, 16 },
			{ 50, 0, 0, 24, 35, 12, 17 }, { 51, 0, 0, 33, 24, 16, 12 }, { 52, 0, 0, 36, 34, 18, 17 }, { 15, 0, 0, 128, 18 },
			{ 6, 0, 37, 128, 20, 0, 19 }, { 6, 0, 0, 128, 31, 0, 50 }, { 7, 0, 36, 128, 16, 0, 15 },
			{ 7, 0, 0, 128, 36, 0, 51 }, { 8, 0, 55, 128, 20, 0, 19 }, { 8, 0, 0, 128, 55, 0, 62 },
			{ 9, 0, 23, 128, 17, 0, 16 }, { 9, 0, 0, 128, 23, 0, 36 }, { 10, 0, 15, 128, 27, 0, 26 },
			{ 10, 0, 0, 128, 15, 0, 31 }, { 11, 0, 31, 128, 18, 0, 17 }, { 11, 0, 0, 128, 31, 0, 42 },
			{ 33, 0, 0, 29, 55, 12, 49 }, { 33, 29, 0, 24, 42, 10, 39 }, { 33, 53, 0, 19, 35, 8, 31 },
			{ 33, 72, 0, 15, 27, 6, 24 }, { 33, 75, 27, 12, 20, 5, 19 }, { 33, 66, 35, 9, 16, 4, 15 },
			{ 33, 59, 35, 7, 13, 3, 12 }, null, null, null, null, null, { 25, 0, 0, 21, 16, 11, 13 },
			{ 25, 21, 0, 17, 13, 9, 11 }, { 25, 38, 0, 14, 10, 8, 9 }, { 25, 52, 0, 11, 9, 6, 8 }, { 25, 55, 9, 8, 6, 5, 6 },
			{ 25, 48, 10, 7, 6, 4, 5 }, { 25, 43, 10, 5, 5, 3, 5 }, null, null, null, null, null, null, null,
			{ 12, 68, 0, 14, 21, 8, 19 }, { 12, 68, 22, 11, 17, 6, 16 }, { 12, 63, 39, 8, 14, 5, 13 },
			{ 12, 72, 39, 7, 11, 4, 10 }, { 12, 58, 53, 5, 8, 3, 8 }, { 12, 64, 54, 3, 6, 2, 6 }, { 12, 68, 54, 3, 5, 2, 5 },
			null, null, null, null, null, { 12, 0, 0, 24, 61, 13, 60 }, { 12, 24, 0, 19, 49, 10, 48 },
			{ 12, 43, 0, 14, 38, 8, 37 }, { 12, 57, 0, 11, 30, 6, 29 }, { 12, 43, 38, 8, 23, 5, 22 },
			{ 12, 51, 38, 7, 19, 4, 19 }, { 12, 58, 36, 5, 15, 3, 15 }, null, null, null, null, null, null, null, null,
			null, null, null, null, { 24, 0, 0, 8, 4, 4, 3 }, { 24, 8, 0, 6, 3, 3, 3 }, { 24, 14, 0, 4, 2, 2, 2 },
			{ 24, 14, 2, 2, 1, 1, 1 }, null, null, null, null, null, null, null, null, { 17, 21, 0, 7, 9, 0, 10 },
			{ 17, 28, 0, 10, 10, 11, 11 }, { 17, 38, 1, 8, 5, 9, 6 }, { 17, 46, 1, 9, 7, 0, 8 }, { 17, 0, 8, 6, 10, 3, 2 },
			{ 17, 6, 8, 6, 10, 1, 2 }, { 16, 0, 0, 24, 24 }, { 55, 0, 0, 105, 34 }, null, null, null, null,
			{ 22, 0, 76, 47, 15 }, { 21, 47, 107, 25, 18 }, { 21, 0, 88, 72, 19 }, { 21, 0, 0, 128, 53 }, { 21, 0, 0, 84, 18 },
			{ 21, 0, 107, 47, 18 }, { 22, 0, 58, 47, 18 }, { 22, 5, 0, 47, 20 }, { 22, 5, 20, 47, 38 }, { 23 }, { 4 }, { 5 },
			{ 54, 0, 0, 208, 102 }, { 38, 0, 0, 21, 16, 11, 13 }, { 38, 21, 0, 17, 13, 9, 11 }, { 38, 38, 0, 14, 10, 8, 9 },
			{ 38, 52, 0, 11, 9, 6, 8 }, { 38, 55, 9, 8, 6, 5, 6 }, { 38, 48, 10, 7, 6, 4, 5 }, { 38, 43, 10, 5, 5, 3, 5 }, null,
			null, null, null, null, { 32, 0, 0, 12, 7, 7, 6 }, { 32, 12, 0, 8, 6, 5, 6 }, { 32, 20, 0, 6, 4, 4, 4 },
			{ 32, 20, 4, 4, 2, 3, 2 }, null, null, null, null, null, null, null, null };
		resourceSizes =  new int[]{ 0, 982, 814, 1801, 0, 0, 0, 0, 0, 0, 0, 0, 0, 858, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 184, 250, 0, 316, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 257, 0, 0 };
		lineHeights = new byte[ fontCount ];
		baselines = new byte[ fontCount ];
		maxRowHeights = new byte[ fontCount ];
		maxBaselines = new byte[ fontCount ];
		for( int i = 0; i < fontCount; ++i )
		{
			lineHeights[ i ] = rowSizes[ i ][ 0 ][ 0 ];
			baselines[ i ] = rowSizes[ i ][ 0 ][ 1 ];
			maxRowHeights[ i ] = 0;
			maxBaselines[ i ] = 0;
			for( int j = 0; j < rowSizes[ i ].length; ++j )
			{
				if( rowSizes[ i ][ j ][ 0 ] > maxRowHeights[ i ] ) { maxRowHeights[ i ] = rowSizes[ i ][ j ][ 0 ]; }
				if( rowSizes[ i ][ j ][ 1 ] > maxBaselines[ i ] ) { maxBaselines[ i ] = rowSizes[ i ][ j ][ 1 ]; }
			}
		}
	}
	
	// Builds the glyph tables, reads image sizes from the PNG headers and loads the palette index
	public static void loadResources()
	{
		// Only the first 100 bytes of each image are read, and they must reach past the ihdrTag
		// and the eight size bytes after it.
		byte[] header = new byte[ 100 ];
		try
		{
			// Slots are indexed by glyph number, not by character, so characters that share a
			// glyph rewrite the same values.
			glyphMetrics = new short[ rowSizes.length ][ 255 ][ 5 ];
			for( int font = 0; font < fontCount; ++font )
			{
				// The inner try sits inside the font loop, so an out-of-range index ends only the
				// remaining characters of that one font.
				try
				{
					for( int ch = 0; ch < 255; ++ch )
					{
						// Only the low byte is kept, so accented characters are measured as their
						// base letter.
						int glyph = charToGlyph( ch ) & 0xFF;
						int rowY = 0;
						int rowStart = 0;
						int row;
						// Walks the rows, adding each row's glyph count to rowStart and its height
						// to rowY, until the glyph falls inside a row; the last row takes anything
						// beyond. Font 0, glyph 13: row 0 holds 12 glyphs, so the glyph is in row
						// 1 with rowStart 12 and rowY 8, giving x 8, width 6, y 8, height 8 and
						// offset 0.
						for( row = 0; row < glyphBounds[ font ].length - 1 && glyph >= rowStart + glyphBounds[ font ][ row ].length - 1; ++row )
						{
							rowStart += glyphBounds[ font ][ row ].length - 1;
							rowY += rowSizes[ font ][ row ][ 0 ];
						}
						glyphMetrics[ font ][ glyph ][ 0 ] = glyphBounds[ font ][ row ][ glyph - rowStart ];
						glyphMetrics[ font ][ glyph ][ 1 ] = (short)(glyphBounds[ font ][ row ][ glyph - rowStart + 1 ] - glyphBounds[ font ][ row ][ glyph - rowStart ]);
						glyphMetrics[ font ][ glyph ][ 2 ] = (short)rowY;
						glyphMetrics[ font ][ glyph ][ 3 ] = rowSizes[ font ][ row ][ 0 ];
						// The offset is row 0's second value minus this row's, so taller rows
						// shift up; font 0 row 5 gives 8 - 11 = -3.
						glyphMetrics[ font ][ glyph ][ 4 ] = (short)(baselines[ font ] - rowSizes[ font ][ row ][ 1 ]);
					}
				}
				catch( Exception e ) { }
			}
		}
		catch( Exception e ) { }
		if( useAtlas )
		{
			try
			{
				InputStream is = GameCanvas.instance.getClass().getResourceAsStream( "/gfx.png" );
				// Atlas layout: one count byte, then count+1 big-endian 32-bit offsets. Lengths
				// are differences of neighbours, so entry i spans offset i to offset i+1.
				imageCount = (byte)is.read();
				atlasOffsets = new int[ imageCount + 1 ];
				resourceLengths = new int[ imageCount ];
				for( int i = 0; i < imageCount + 1; ++i )
				{
					// read() returns 0..255 for each byte, so no masking is needed before
					// shifting.
					atlasOffsets[ i ] = (is.read() << 24) + (is.read() << 16) + (is.read() << 8) + is.read();
					if( i > 0 ) { resourceLengths[ i - 1 ] = atlasOffsets[ i ] - atlasOffsets[ i - 1 ]; }
				}
				resourceAreas = new int[ imageCount ];
				for( int i = 0; i < imageCount; ++i )
				{
					int pos;
					// Entries of length 0 or 1 are treated as having no image and get area 0.
					if( resourceLengths[ i ] > 1 )
					{
						// The stream is sequential: after the 100 header bytes are read, the rest
						// of the entry is skipped so the next read starts at the next entry.
						is.read( header, 0, header.length );
						pos = indexOfTag( header, ihdrTag, 0, 100 );
						// Width and height are the two big-endian 32-bit values starting right
						// after the tag; each byte is masked to stop sign extension.
						int width = ((header[ pos ] & 0xFF) << 24) + ((header[ pos + 1 ] & 0xFF) << 16) + ((header[ pos + 2 ] & 0xFF) << 8) + (header[ pos + 3 ] & 0xFF);
						int height = ((header[ pos + 4 ] & 0xFF) << 24) + ((header[ pos + 5 ] & 0xFF) << 16) + ((header[ pos + 6 ] & 0xFF) << 8) + (header[ pos + 7 ] & 0xFF);
						resourceAreas[ i ] = width * height;
						is.skip( resourceLengths[ i ] - header.length );
					}
					else
					{
						resourceAreas[ i ] = 0;
						pos = 0;
						is.skip( resourceLengths[ i ] );
					}
					if( pos == -1 ) { return; }
				}
				is.close();
			}
			catch( Exception e ) { }
		}
		else
		{
			try
			{
				// Without the atlas every index is listed, and lengths come from resourceSizes
				// rather than from the file.
				imageCount = (byte)resourcePaths.length;
				resourceAreas = new int[ imageCount ];
				resourceLengths = new int[ imageCount ];
				for( int i = 0; i < imageCount; ++i )
				{
					int height = 0;
					int width = 0;
					if( resourcePaths[ i ] != null )
					{
						InputStream is = GameCanvas.instance.getClass().getResourceAsStream( resourcePaths[ i ] );
						// A missing resource leaves width and height at 0, so its area is 0 and it
						// sorts last in refreshCache.
						if( is != null )
						{
							resourceLengths[ i ] = resourceSizes[ i ];
							is.read( header, 0, header.length );
							is.close();
							int pos = indexOfTag( header, ihdrTag, 0, 100 );
							width = ((header[ pos ] & 0xFF) << 24) + ((header[ pos + 1 ] & 0xFF) << 16) + ((header[ pos + 2 ] & 0xFF) << 8) + (header[ pos + 3 ] & 0xFF);
							height = ((header[ pos + 4 ] & 0xFF) << 24) + ((header[ pos + 5 ] & 0xFF) << 16) + ((header[ pos + 6 ] & 0xFF) << 8) + (header[ pos + 7 ] & 0xFF);
						}
						resourceAreas[ i ] = width * height;
					}
				}
			}
			catch( Exception e ) { }
		}
		// Sized by imageCount, so these arrays exist only once one of the branches above has set
		// it; refreshCache and drawSprite need them.
		imageWidths = new short[ imageCount ][ 1 ];
		cachedImages = new Object[ imageCount ][];
		imageRefs = new byte[ imageCount ][ 2 ][];
		try
		{
			// pal.png uses the same count-plus-offsets layout as the atlas; loadPaletteFrame
			// copies each entry whole.
			InputStream is = GameCanvas.instance.getClass().getResourceAsStream( "/pal.png" );
			palCount = (byte)is.read();
			palOffsets = new int[ palCount + 1 ];
			palLengths = new int[ palCount ];
			for( int i = 0; i < palCount + 1; ++i )
			{
				palOffsets[ i ] = (is.read() << 24) + (is.read() << 16) + (is.read() << 8) + is.read();
				if( i > 0 ) { palLengths[ i - 1 ] = palOffsets[ i ] - palOffsets[ i - 1 ]; }
			}
			is.close();
		}
		catch( Exception e ) { }
	}
	
	/**
	 * Target of drawSprite and flushDrawQueue; drawText swaps it while it draws.
	 */
	public static Graphics gfx = null;
	public static void setGraphics( Graphics g )
	{
		gfx = g;
	}
	
	/**
	 * Starts a new request: clears the needed set, then marks the ids, which must be below 128.
	 * Call this before refreshCache, which frees everything that is not marked.
	 */
	public static void markNeeded( short[] ids )
	{
		for( int i = 0; i < neededBits.length; ++i ) { neededBits[ i ] = 0; }
		countNeeded( ids );
	}
	
	private static void countNeeded( short[] ids )
	{
		neededCount = ids.length;
		for( int i = 0; i < ids.length; ++i )
		{
			// Counts each id once, since a bit already set means a duplicate. For {3, 3, 40} it
			// sets word 0 bit 3 and word 1 bit 8, and neededCount ends at 2.
			if( (neededBits[ ids[ i ] >> 5 ] & 1 << (ids[ i ] & 0x1F)) != 0 ) { --neededCount; }
			neededBits[ ids[ i ] >> 5 ] |= 1 << (ids[ i ] & 0x1F);
		}
	}
	
	/**
	 * Records the palette indices wanted for an image after the next refreshCache (-1 for the
	 * unpatched image). It must come before that call, which moves the list into
	 * imageRefs[index][0].
	 */
	public static void setPendingData( int index, byte[] data )
	{
		imageRefs[ index ][ 1 ] = data;
	}
	
	/**
	 * Brings the cache in line with the marked set in four steps: free unneeded images and frames,
	 * collect the needed indices, load them largest first, then commit the request as the loaded
	 * state.
	 */
	public static void refreshCache()
	{
		byte wordIndex = 0;
		byte bitIndex = 0;
		for( int i = 0; i < imageCount; ++i )
		{
			// Freeing pass. Unneeded loaded images lose all their frames. A needed loaded image
			// with no pending list keeps only its first -1 frame, which buildFrames then reuses.
			// With a pending list, frames whose palette is absent from it are dropped, and the
			// rest stay in place for buildFrames.
			if( (neededBits[ wordIndex ] & 1 << bitIndex) == 0 ) { if( (loadedBits[ wordIndex ] & 1 << bitIndex) != 0 ) { if( imageRefs[ i ][ 0 ] != null ) { for( int j = 0; j < cachedImages[ i ].length; ++j ) { cachedImages[ i ][ j ] = null; } } cachedImages[ i ] = null; } }
			else { if( (loadedBits[ wordIndex ] & 1 << bitIndex) != 0 ) { if( imageRefs[ i ][ 0 ] != null ) { if( imageRefs[ i ][ 1 ] == null ) { boolean keptOne = false; for( int j = 0; j < imageRefs[ i ][ 0 ].length; ++j ) { if( imageRefs[ i ][ 0 ][ j ] != -1 || keptOne ) { cachedImages[ i ][ j ] = null; } else { keptOne = true; } } } else { for( int j = 0; j < imageRefs[ i ][ 0 ].length; ++j ) { int k; for( k = 0; k < imageRefs[ i ][ 1 ].length; ++k ) { if( imageRefs[ i ][ 0 ][ j ] == imageRefs[ i ][ 1 ][ k ] ) { break; } } if( k >= imageRefs[ i ][ 1 ].length ) { cachedImages[ i ][ j ] = null; } } } } } }
			// Advances word and bit together with i, so the bit tested is always that of index i.
			if( ++bitIndex >= 32 ) { bitIndex = 0; ++wordIndex; }
		}
		// Runs after the freeing pass so the space is reclaimed before the large loads.
		System.gc();
		int[] ids = new int[ neededCount ], areas = new int[ neededCount ]; int count = 0;
		wordIndex = 0;
		bitIndex = 0;
		scratch = null;
		// No image index reaches 65535, so the next loadPaletteFrame reads its resource afresh
		// instead of trusting scratch.
		lastLoadedIndex = 65535;
		for( int i = 0; i < imageCount; ++i )
		{
			if( (neededBits[ wordIndex ] & 1 << bitIndex) != 0 )
			{
				ids[ count ] = i;
				areas[ count ] = resourceAreas[ i ];
				++count;
			}
			if( ++bitIndex >= 32 ) { bitIndex = 0; ++wordIndex; }
		}
		// largest images are loaded first
		for( int i = 0; i < neededCount - 1; ++i )
		{
			// Bubble pass that sorts areas in descending order and swaps ids in step, so each id
			// keeps its own area.
			for( int j = neededCount - 2; j >= i; --j ) { if( areas[ j ] < areas[ j + 1 ] ) { int tmp = areas[ j ]; areas[ j ] = areas[ j + 1 ]; areas[ j + 1 ] = tmp; tmp = ids[ j ]; ids[ j ] = ids[ j + 1 ]; ids[ j + 1 ] = tmp; } }
		}
		drawDone = 0;
		for( int i = 0; i < neededCount; ++i )
		{
			int mask = 1 << ids[ i ] % 32;
			byte word = (byte)(ids[ i ] / 32);
			// Images not yet loaded and with no pending palettes get one fresh frame; those with
			// pending palettes go to buildFrames. A loaded image is rebuilt only when it had or
			// will have palette frames, so a loaded plain image is left as it is.
			if( (neededBits[ word ] & mask) != 0 ) { if( (loadedBits[ word ] & mask) == 0 ) { if( imageRefs[ ids[ i ] ][ 1 ] == null ) { cachedImages[ ids[ i ] ] = spriteFlags != null && ((spriteFlags[ ids[ i ] ] & 1) != 0) ? (Object[])new Sprite[ 1 ] : (Object[])new Image[ 1 ]; cachedImages[ ids[ i ] ][ 0 ] = loadImage( ids[ i ] ); } else { buildFrames( ids[ i ] ); } } else if( imageRefs[ ids[ i ] ][ 0 ] != null || imageRefs[ ids[ i ] ][ 1 ] != null ) { buildFrames( ids[ i ] ); } }
			// When progress was requested, publishes i of neededCount and forces a synchronous
			// repaint, so the canvas can show it during loading.
			if( progressRequested )
			{
				drawDone = i;
				drawTotal = neededCount;
				GameCanvas.instance.repaint();
				GameCanvas.instance.serviceRepaints();
			}
		}
		progressRequested = false;
		// Commits: the needed set becomes the loaded set and is then emptied, so a later
		// refreshCache without markNeeded frees everything.
		for( int i = 0; i < loadedBits.length; ++i )
		{
			loadedBits[ i ] = neededBits[ i ];
			neededBits[ i ] = 0;
		}
		for( int i = 0; i < imageCount; ++i ) { imageRefs[ i ][ 0 ] = imageRefs[ i ][ 1 ]; imageRefs[ i ][ 1 ] = null; }
		scratch = null;
	}
	
	/**
	 * Returns the whole unpatched image for index, as a Sprite or an Image according to
	 * spriteFlags, and records its width; returns null if creation fails.
	 */
	public static Object loadImage( int index )
	{
		boolean loaded = false;
		Object result = null;
		InputStream is = null;
		byte[] data = null;
		try
		{
			if( useAtlas )
			{
				is = GameCanvas.instance.getClass().getResourceAsStream( "/gfx.png" );
				is.skip( atlasOffsets[ index ] );
				data = new byte[ resourceLengths[ index ] ];
				int read = 0;
				// Loops because read may return fewer bytes than asked for.
				while( read < resourceLengths[ index ] ) { read += is.read( data, read, resourceLengths[ index ] - read ); }
				result = Image.createImage( data, 0, data.length );
			}
			else is = GameCanvas.instance.getClass().getResourceAsStream( resourcePaths[ index ] );
			if( spriteFlags != null && ((spriteFlags[ index ] & 1) != 0)  )
			{
				// Sprite creation retries without limit and forces garbage collection between
				// tries.
				while( !loaded ) { try { result = new Sprite( useAtlas ? Image.createImage( data, 0, data.length ) : Image.createImage( resourcePaths[ index ] ) ); } catch( Exception e ) { } if( result != null ) { loaded = true; } else { System.gc(); Runtime.getRuntime().gc(); } }
				imageWidths[ index ][ 0 ] = (short)((Sprite)result).getWidth();
			}
			else
			{
				int tries = 0;
				// Plain images get three tries. If all fail, result stays null, getWidth throws,
				// and the catch returns null.
				while( !loaded && tries < 3 ) { try { result = useAtlas ? Image.createImage( data, 0, data.length ) : Image.createImage( resourcePaths[ index ] ); } catch( Exception e ) { } if( result != null ) { loaded = true; } else { System.gc(); Runtime.getRuntime().gc(); ++tries; } }
				imageWidths[ index ][ 0 ] = (short)((Image)result).getWidth();
			}
			is.close();
		}
		catch( Exception e ) { try { is.close(); } catch( Exception ignore ) { } }
		return result;
	}
	
	/**
	 * Frame array that buildFrames is building; loadPaletteFrame writes its result into one slot
	 * of it.
	 */
	public static Object[] loadScratch;
	/**
	 * Builds a new frame array for index from imageRefs[index][1], matching it against the cached
	 * frames listed in imageRefs[index][0], reusing what it can, and installs the array in
	 * cachedImages.
	 */
	private static void buildFrames( int index )
	{
		boolean needsLoad = false;
		byte[] oldRefs = imageRefs[ index ][ 0 ];
		byte[] newRefs = imageRefs[ index ][ 1 ];
		Object[] frames = null;
		// One slot per pending palette entry, or a single unpatched frame when there is no pending
		// list.
		if( newRefs != null ) { frames = spriteFlags != null && (spriteFlags[ index ] & 1) != 0 ? (Object[])new Sprite[ newRefs.length ] : (Object[])new Image[ newRefs.length ]; }
		else { frames = spriteFlags != null && ((spriteFlags[ index ] & 1) != 0) ? (Object[])new Sprite[ 1 ] : (Object[])new Image[ 1 ]; }
		loadScratch = frames;
		// Going back to the plain image: reuses the first cached -1 frame, which the freeing pass
		// in refreshCache kept, or loads the image.
		if( oldRefs != null && newRefs == null )
		{
			int i = 0;
			while( i < oldRefs.length && oldRefs[ i ] != -1 ) { i++; }
			if( i < oldRefs.length ) { loadScratch[ 0 ] = cachedImages[ index ][ i ]; }
			else { loadScratch[ 0 ] = loadImage( index ); }
		}
		else
		{
			for( int i = 0; i < newRefs.length; ++i )
			{
				// Nothing is cached under a list yet: -1 entries share one unpatched image,
				// created once in cachedImages[index][0], and every other entry is loaded.
				if( oldRefs == null ) { if( newRefs[ i ] == -1 ) { if( cachedImages[ index ] == null ) { cachedImages[ index ] = new Object[ 1 ]; } if( cachedImages[ index ][ 0 ] == null ) { cachedImages[ index ][ 0 ] = loadImage( index ); } loadScratch[ i ] = cachedImages[ index ][ 0 ]; } else { needsLoad = true; } }
				else
				{
					int j = 0;
					// Reuse order is a frame cached for the same palette, then an earlier slot of
					// the new list with the same palette, then a fresh load. With old {-1, 2} and
					// new {2, 5, 5}, slot 0 reuses cached frame 1, slot 1 loads palette 5, and
					// slot 2 shares slot 1.
					for( j = 0; j < oldRefs.length && newRefs[ i ] != oldRefs[ j ]; ++j ) { }
					if( j < oldRefs.length ) { loadScratch[ i ] = cachedImages[ index ][ j ]; }
					else
					{
						for( j = 0; j < i && newRefs[ j ] != newRefs[ i ]; ++j ) { }
						if( j < i ) { loadScratch[ i ] = loadScratch[ j ]; } else needsLoad = true;
					}
				}
				// -1 loads the plain image; any other value patches palette newRefs[i] into slot
				// i.
				if( needsLoad ) { if( newRefs[ i ] == -1 ) loadScratch[ i ] = loadImage( index ); else loadPaletteFrame( index, newRefs[ i ], i ); }
				needsLoad = false;
			}
		}
		// Replaces the whole array, so old frames that were not copied into it are released.
		cachedImages[ index ] = loadScratch;
	}
	
	/**
	 * Progress of refreshCache, set only while progressRequested is true; refreshCache clears the
	 * request when it finishes.
	 */
	public static int    drawTotal;
	public static int    drawDone;
	public static boolean progressRequested;
	/**
	 * Next write position in searchWindow; after indexOfTag it points at the oldest byte.
	 */
	public static int windowPos;
	/**
	 * Scans buf from offset for length bytes through the six-byte ring and returns the index just
	 * after the first full tag, or -1. After a match, the ring's two oldest bytes at windowPos and
	 * windowPos+1 are the two bytes before the tag. Bytes a, b, t0..t3 at positions 10..15 return
	 * 16, with a and b at those two ring positions.
	 */
	private static int indexOfTag( byte[] buf, byte[] tag, int offset, int length )
	{
		int found = -1;
		// Cleared so that bytes left from an earlier search cannot form a match within the first
		// bytes.
		for( int i = 0; i < 6; ++i ) { searchWindow[ i ] = 0; }
		windowPos = 0;
		for( int i = offset; found == -1 && i < offset + length; ++i )
		{
			searchWindow[ windowPos ] = buf[ i ];
			windowPos = (byte)((windowPos + 1) % 6);
			int j = 0;
			// The last four bytes written sit at windowPos+2 to windowPos+5 modulo 6, oldest
			// first, and are compared with the tag in that order.
			while( j < 4 && searchWindow[ (windowPos + 2 + j) % 6 ] == tag[ j ] ) { j++; }
			if( j == 4 ) { found = i + 1; }
		}
		return found;
	}
	
	/**
	 * Creates slot of loadScratch from resource resIndex with palette block palIndex copied over
	 * its palette bytes. The slot stays null when the tag is missing or the sizes differ.
	 */
	private static void loadPaletteFrame( int resIndex, int palIndex, int slot )
	{
		InputStream is = null;
		// The buffer only grows, so one buffer serves resources of different sizes during a
		// refresh.
		if( scratch == null || scratch.length < resourceSizes[ resIndex ] ) { scratch = new byte[ resourceSizes[ resIndex ] ]; }
		// For the same resource as the last call, scratch still holds its bytes with only the
		// palette area overwritten, so the cached position and size remain valid.
		if( resIndex != lastLoadedIndex )
		{
			try
			{
				if( useAtlas )
				{
					is = GameCanvas.instance.getClass().getResourceAsStream( "/gfx.png" );
					is.skip( atlasOffsets[ resIndex ] );
				}
				else is = GameCanvas.instance.getClass().getResourceAsStream( resourcePaths[ resIndex ] );
				int read = 0;
				while( read < resourceSizes[ resIndex ] ) { read += is.read( scratch, read, resourceSizes[ resIndex ] - read ); }
				is.close();
				pltePos = indexOfTag( scratch, pltTag, 0, resourceSizes[ resIndex ] );
				// The size is the two bytes before the tag, read big-endian from the ring that
				// indexOfTag left behind.
				if( pltePos != -1 ) pltePayloadSize = ((searchWindow[ windowPos ] & 0xFF) << 8) + (searchWindow[ (windowPos + 1) % 6 ] & 0xFF);
				else return;
			}
			catch( Exception e ) { return; }
		}
		// A palette block must be four bytes longer than the payload it replaces, so the copy
		// covers the payload and the four bytes after it; a block of any other length is skipped.
		if( palLengths[ palIndex ] - 4 != pltePayloadSize ) return;
		try
		{
			is = GameCanvas.instance.getClass().getResourceAsStream( "/pal.png" );
			is.skip( palOffsets[ palIndex ] );
			// Overwrites scratch in place at pltePos, and the next palette for this resource
			// overwrites the same bytes.
			is.read( scratch, pltePos, palLengths[ palIndex ] );
			is.close();
			if( spriteFlags != null && (spriteFlags[ resIndex ] & 1) != 0 ) { loadScratch[ slot ] = new Sprite( Image.createImage( scratch, 0, resourceSizes[ resIndex ] ) ); imageWidths[ resIndex ][ 0 ] = (short)((Sprite)loadScratch[ slot ]).getWidth(); }
			else
			{
				try { loadScratch[ slot ] = Image.createImage( scratch, 0, resourceSizes[ resIndex ] ); imageWidths[ resIndex ][ 0 ] = (short)((Image)loadScratch[ slot ]).getWidth(); } catch( Exception e ) { }
			}
		}
		catch( Exception e ) { try { is.close(); } catch( Exception ignore ) { } }
		lastLoadedIndex = resIndex;
	}
	
	/**
	 * Draws layout spriteId at (x, y), with frame as the index into its image's cached frames;
	 * nothing is drawn when the image is not loaded. Bit 0x02 of flags marks a mirrored draw, and
	 * Sprite images also receive flags as their transform.
	 */
	public static void drawSprite( int spriteId, int x, int y, int frame, int flags )
	{
		short[] data = drawLayouts[ spriteId ];
		if( cachedImages[ data[ 0 ] ] != null )
		{
			try
			{
				int imageX = 0; int imageY = 0;
				int clipX = 0; int clipY = 0;
				switch( data.length )
				{
					// Whole-image layouts set no clip, so a clip set by the caller, such as
					// drawText's glyph clip, stays in force while drawing.
					case 1: { imageX = x; imageY = y; clipX = clipY = 0; } break;
					// Shifts the image so the source rectangle's corner lands on the point, and
					// clips to show only that rectangle; when mirrored, the source x is measured
					// from the image's right edge.
					case 5: { imageX = x - data[ 1 ]; imageY = y - data[ 2 ]; clipX = x; clipY = y; if( (flags & 0x02) != 0 ) imageX = x - (imageWidths[ data[ 0 ] ][ 0 ] - data[ 1 ] - data[ 3 ]); } break;
					// With layout 0 {3, 31, 0, 35, 27, 18, 21}, the image goes to (x-49, y-21) and
					// the 35 by 27 clip to (x-18, y-21). Mirrored, the anchor counts from the
					// right: the clip starts at x-17, and for an image 70 wide the image starts at
					// x-(70-66)-17 = x-21.
					case 7: { imageX = x - data[ 1 ] - data[ 5 ]; imageY = y - data[ 2 ] - data[ 6 ]; clipX = x - data[ 5 ]; clipY = y - data[ 6 ]; if( (flags & 0x02) != 0 ) { imageX = x - (imageWidths[ data[ 0 ] ][ 0 ] - data[ 1 ] - data[ 3 ]) - (data[ 3 ] - data[ 5 ]); clipX = x - (data[ 3 ] - data[ 5 ]); } } break;
					default: return;
				}
				if( data.length != 1 )
				{
					gfx.setClip( clipX, clipY, data[ 3 ], data[ 4 ] );
					gfx.clipRect( clipX, clipY, data[ 3 ], data[ 4 ] );
				}
				// spriteFlags decides whether the stored object is cast to Image or to Sprite,
				// matching how loadImage and buildFrames created it.
				if( spriteFlags == null || (spriteFlags[ data[ 0 ] ] & 1) == 0 )
				{
					gfx.drawImage( (Image)cachedImages[ data[ 0 ] ][ frame ], imageX, imageY, Graphics.LEFT | Graphics.TOP );
				}
				else
				{
					Sprite s = (Sprite)cachedImages[ data[ 0 ] ][ frame ];
					s.setTransform( flags );
					s.setPosition( imageX, imageY );
					s.paint( gfx );
				}
				// Resets the clip to the full 128 by 160 area after every draw, even for callers
				// that set their own clip.
				gfx.setClip( 0, 0, 128, 160 );
				gfx.clipRect( 0, 0, 128, 160 );
			}
			catch( ArrayIndexOutOfBoundsException noData ) { }
			catch( Exception crash ) { }
		}
	}
	
	/**
	 * Set by charToGlyph for accented characters and read by drawText to offset the accent; it is
	 * valid only right after that call.
	 */
	public static int glyphPage;
	/**
	 * Sums the base-glyph widths of the characters; accents add nothing because only the low byte
	 * is used.
	 */
	public static int textWidth( int font, String text )
	{
		int width = 0;
		for( int i = 0, n = text.length(); i < n; ++i ) { width += glyphMetrics[ font ][ charToGlyph( text.charAt( i ) ) & 0xFF ][ 1 ]; }
		return width;
	}
	
	/**
	 * Draws text one glyph at a time by clipping the whole font image to the glyph's cell. Bits 8
	 * and up of flags select the font frame, that is, its palette variant. Bit 0x01 centres the
	 * text on x, 0x02 right-aligns it, and 0x08 or 0x10 raise the glyphs by row 0's height or by
	 * half of it.
	 */
	public static void drawText( Graphics target, int font, String text, int x, int y, int flags )
	{
		int index = 0;
		int tx = x;
		int ox = 0, oy = 0;
		int ty = y;
		int len = text.length();
		boolean sub = false;
		int code = 0;
		int id = 0;
		int frame = flags >> 8;
		// drawSprite draws on gfx, so target is installed there and the previous graphics are
		// restored at the end.
		Graphics previousGfx = gfx;
		gfx = target;
		if( (flags & 0x01) != 0 ) { tx -= textWidth( font, text ) / 2; }
		else if( (flags & 0x02) != 0 ) { tx -= textWidth( font, text ); }
		while( index < len )
		{
			// Reading a new character also sets glyphPage for that character.
			if( !sub ) { code = charToGlyph( text.charAt( index ) ); }
			if( sub ) { tx += accentOffsets[ font ][ glyphPage ][ 0 ]; ty += accentOffsets[ font ][ glyphPage ][ 1 ]; }
			// Glyphs starting at x 128 or beyond are not drawn.
			if( tx < 128 )
			{
				id = code & 0xFF;
				int extraY = 0;
				if( (flags & 0x08) != 0 ) extraY = glyphMetrics[ font ][ id ][ 4 ] - lineHeights[ font ];
				else if( (flags & 0x10) != 0 ) extraY = glyphMetrics[ font ][ id ][ 4 ] - (lineHeights[ font ] >> 1);
				else extraY = glyphMetrics[ font ][ id ][ 4 ];
				// Clips to the glyph's cell; the font's whole-image layout keeps this clip, and
				// shifting the image by the glyph's source x and y puts the cell at (tx,
				// ty+extraY).
				target.setClip( tx, ty + extraY, glyphMetrics[ font ][ id ][ 1 ], glyphMetrics[ font ][ id ][ 3 ] );
				drawSprite( fontSpriteIds[ font ], tx - glyphMetrics[ font ][ id ][ 0 ], ty - glyphMetrics[ font ][ id ][ 2 ] + extraY, frame, 0 );
			}
			// A code above 0xFF carries an accent in its high byte; the base glyph has just been
			// drawn without advancing the pen.
			if( code <= 0xFF )
			{
				if( sub )
				{
					sub = false; tx = ox; ty = oy;
				}
				else tx += glyphMetrics[ font ][ id ][ 1 ];
				++index;
			}
			else
			{
				// accented character: draw the accent glyph from the high byte, then resume after the base glyph
				ox = tx + glyphMetrics[ font ][ id ][ 1 ]; oy = ty; sub = true;
				code >>= 8;
			}
		}
		target.setClip( 0, 0, 128, 160 );
		gfx = previousGfx;
	}

	/**
	 * Maps a character code to a glyph number: A to Z give 0 to 25, a to z give 26 to 51, digits
	 * give 52 to 61, the listed symbols give 26 plus a fixed offset, and anything else gives 96.
	 * Accented codes return the base letter in the low byte and an accent glyph from 83 to 87 in
	 * the high byte, and set glyphPage.
	 */
	private static int charToGlyph( int c )
	{
		// Code 201 returns (84 << 8) | 4: base glyph 4, accent glyph 84, with glyphPage set to 1.
		if( c >= 65 && c <= 90 ) c -= 65; else if( c >= 97 && c <= 122 ) c += 26 - 97; else if( c >= 48 && c <= 57 ) c += 52 - 48;
		else if( c >= 192 && c <= 196 ) { glyphPage = 0; c = ((c - 192 + 83) << 8) | 0x00; }
		else if( c >= 200 && c <= 202 ) { glyphPage = 1; c = ((c - 200 + 83) << 8) | 0x04; }
		else if( c == 203 ) { c = ((83 + 4) << 8) | 0x04; glyphPage = 1; }
		else if( c >= 204 && c <= 206 ) { glyphPage = 2; c = ((c - 204 + 83) << 8) | 0x08; }
		else if( c == 207 ) { c = ((83 + 4) << 8) | 0x08; glyphPage = 2; }
		else if( c >= 210 && c <= 214 ) { glyphPage = 3; c = ((c - 210 + 83) << 8) | 0x0E; }
		else if( c >= 217 && c <= 219 ) { glyphPage = 4; c = ((c - 217 + 83) << 8) | 0x14; }
		else if( c == 220 ) { c = ((83 + 4) << 8) | 0x14; glyphPage = 4; }
		else if( c >= 224 && c <= 228 ) { glyphPage = 5; c = ((c - 224 + 83) << 8) | 0x1A; }
		else if( c >= 232 && c <= 234 ) { glyphPage = 6; c = ((c - 232 + 83) << 8) | 0x1E; }
		else if( c == 235 ) { c = ((83 + 4) << 8) | 0x1E; glyphPage = 6; }
		else if( c >= 236 && c <= 238 ) { glyphPage = 7; c = ((c - 236 + 83) << 8) | 0x51; }
		else if( c == 239 ) { c = ((83 + 4) << 8) | 0x51; glyphPage = 7; }
		else if( c >= 242 && c <= 246 ) { glyphPage = 8; c = ((c - 242 + 83) << 8) | 0x28; }
		else if( c >= 249 && c <= 251 ) { glyphPage = 9; c = ((c - 249 + 83) << 8) | 0x2E; }
		else if( c == 252 ) { c = ((83 + 4) << 8) | 0x2E; glyphPage = 9; }
		else if( c == 209 ) c = 26 + 36;
		else if( c == 241 ) c = 26 + 37;
		else if( c == 199 ) c = 26 + 38;
		else if( c == 231 ) c = 26 + 39;
		else if( c == 223 ) c = 26 + 40;
		else if( c == 33 ) c = 26 + 41;
		else if( c == 34 ) c = 26 + 42;
		else if( c == 40 ) c = 26 + 43;
		else if( c == 41 ) c = 26 + 44;
		else if( c == 46 ) c = 26 + 45;
		else if( c == 44 ) c = 26 + 46;
		else if( c == 47 ) c = 26 + 47;
		else if( c == 58 ) c = 26 + 48;
		else if( c == 59 ) c = 26 + 49;
		else if( c == 63 ) c = 26 + 50;
		else if( c == 95 ) c = 26 + 51;
		else if( c == 161 ) c = 26 + 52;
		else if( c == 191 ) c = 26 + 53;
		else if( c == 45 ) c = 26 + 54;
		else if( c == 43 ) c = 26 + 56;
		else if( c == 39 ) c = 26 + 62;
		else if( c == 96 ) c = 26 + 57;
		else if( c == 180 ) c = 26 + 58;
		else if( c == 94 ) c = 26 + 59;
		else if( c == 126 ) c = 26 + 60;
		else if( c == 168 ) c = 26 + 61;
		else if( c == 185 ) c = 26 + 63;
		else if( c == 176 ) c = 26 + 64;
		else if( c == 42 ) c = 26 + 65;
		else if( c == 35 ) c = 26 + 66;
		else if( c == 36 ) c = 26 + 68;
		else c = 26 + 70;
		return c;
	}
	/**
	 * Output of wrapText: up to 16 lines with null after the last, each with the colour of the
	 * string it came from in lineColors.
	 */
	public static String[] wrappedLines = new String[ 16 ];
	public static byte[] lineColors = new byte[ 16 ];
	public static byte lineCount;
	/**
	 * Wraps the strings, then draws the lines spacing pixels apart, passing each line's colour as
	 * the frame selector in bits 8 and up.
	 */
	public static void drawWrapped( Graphics target, int[] stringIds, byte[] colors, int x, int y, int width, int font, int spacing, int attrs )
	{
		int ty = y;
		wrapText( stringIds, colors, width, font );
		if( wrappedLines == null ) { return; }
		// Stops at the first null, which comes right after the lines this call produced.
		for( int i = 0; i < wrappedLines.length; ++i ) { if( wrappedLines[ i ] == null ) { return; } drawText( target, font, wrappedLines[ i ], x, ty, attrs | (lineColors[ i ] << 8) ); ty += spacing; }
	}
	
	/**
	 * Breaks each string of Main.strings named by stringIds into lines no wider than width where
	 * possible, and starts each string on a new line. It breaks only at spaces, so a single word
	 * wider than width stays whole. With every glyph 5 wide and width 20, "ab cd ef" becomes "ab
	 * ", "cd " and "ef".
	 */
	private static void wrapText( int[] stringIds, byte[] colors, int width, int font )
	{
		int pos = 0;
		int lineStart = 0;
		int lastBreak = 0;
		int strIndex = 0;
		byte lineIndex = 0;
		int lineWidth = 0;
		// Clears the previous result so that drawWrapped's stop at null is correct.
		for( int line = 0; line < wrappedLines.length; ++line ) { wrappedLines[ line ] = null; }
		while( strIndex < stringIds.length )
		{
			for( String s = Main.texts[ stringIds[ strIndex ] ]; pos < s.length(); )
			{
				// lastBreak follows the last space, or the end of the string, reached while the
				// line still fits, or the first one of a line whose first word is already too wide.
				if( (s.charAt( pos ) == ' ' || pos + 1 == s.length()) && (lineWidth < width || lastBreak == lineStart) ) { lastBreak = pos + 1; }
				// Emits a line at the first space after the width is reached, or at the last
				// character. The line ends at lastBreak, and the characters between lastBreak and
				// pos are measured again as the start of the next line.
				if( (s.charAt( pos ) == ' ' && lineWidth >= width) || pos + 1 == s.length() )
				{
					wrappedLines[ lineIndex ] = s.substring( lineStart, lastBreak );
					lineColors[ lineIndex ] = colors[ strIndex ];
					lineWidth = 0;
					for( int i = lastBreak; i < pos; ++i ) { lineWidth += glyphMetrics[ font ][ charToGlyph( s.charAt( i ) ) & 0xFF ][ 1 ]; }
					lineIndex++; lineStart = lastBreak; lastBreak = pos + 1;
				}
				if( pos < s.length() ) { lineWidth += glyphMetrics[ font ][ charToGlyph( s.charAt( pos ) ) & 0xFF ][ 1 ]; }
				++pos;
				// After the last character, any text from lineStart onward becomes a final line;
				// this is how an overflowing last word gets its own line.
				if( pos >= s.length() && lineStart < pos ) { wrappedLines[ lineIndex ] = s.substring( lineStart, pos ); lineColors[ lineIndex ] = colors[ strIndex ]; lineIndex++; }
			}
			++strIndex; pos = 0; lineStart = 0; lastBreak = 0; lineWidth = 0;
		}
		lineCount = lineIndex;
	}
	
	/**
	 * The queue arrays below are sized from these values when the class loads, so changing them
	 * later does not resize the queues.
	 */
	public static byte queueCapacity = 50;
	public static byte layerCount = 2;
	/**
	 * Per layer, entries of {sprite id, x, y, frame, flags} stored as short, so each value is cut
	 * to 16 bits.
	 */
	public static short[][][] drawQueue = new short[ layerCount ][ queueCapacity ][ 5 ];
	public static short[] queueSizes = new short[ layerCount ];
	/**
	 * Empties every layer by resetting its size only; this is needed before each frame because
	 * flushDrawQueue does not clear.
	 */
	public static void clearDrawQueue()
	{
		for( int i = 0; i < layerCount; ++i ) { queueSizes[ i ] = 0; }
	}
	
	// inserts the draw call into the layer's queue, kept sorted by y
	public static void enqueueDraw( int spriteId, int layer, int x, int y, int frame, int flags )
	{
		short[][] q = drawQueue[ layer ];
		// A full layer drops the new draw.
		if( queueSizes[ layer ] == queueCapacity ) return;
		int insertAt = 0;
		while( insertAt < queueSizes[ layer ] && y >= q[ insertAt ][ 2 ] ) ++insertAt;
		// Shifts from the end backward so that no entry is overwritten before it has moved.
		for( int i = queueSizes[ layer ] - 1; i >= insertAt; --i ) { for( int j = 0; j < 5; ++j ) { q[ i + 1 ][ j ] = q[ i ][ j ]; } }
		q[ insertAt ][ 0 ] = (short)spriteId;
		q[ insertAt ][ 1 ] = (short)x;
		q[ insertAt ][ 2 ] = (short)y;
		q[ insertAt ][ 3 ] = (short)frame;
		q[ insertAt ][ 4 ] = (short)flags;
		queueSizes[ layer ]++;
	}
	
	/**
	 * Draws all of layer 0, then layer 1, each in ascending y, so later layers and entries further
	 * down paint over earlier ones. Entries stay queued until clearDrawQueue.
	 */
	public static void flushDrawQueue()
	{
		gfx.setColor( 0x00FFFFFF );
		for( int layer = 0; layer < layerCount; ++layer )
		{
			for( int i = 0; i < queueSizes[ layer ]; ++i )
			{
				drawSprite( drawQueue[ layer ][ i ][ 0 ], drawQueue[ layer ][ i ][ 1 ], drawQueue[ layer ][ i ][ 2 ], drawQueue[ layer ][ i ][ 3 ], drawQueue[ layer ][ i ][ 4 ] );
			}
		}
	}
}
