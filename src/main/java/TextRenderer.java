/*
 * Loads images and fonts and draws sprites, bitmap text and depth-sorted sprite queues, all
 * through static state. loadAssets runs first: it builds the per-font glyph table and records each
 * resource's pixel count from its PNG IHDR header, reading either one file per resource or the
 * packed /gfx.png. It also reads the offset table of /pal.png. markUsed, then setFrameIndices if
 * needed, then refreshImages make up one load cycle: they free images that are no longer wanted
 * and load the requested ones, largest first. Palette variants are built by splicing a palette
 * from /pal.png into the PLTE chunk of the original file. Drawing uses the Graphics set by
 * setGraphics.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TextRenderer
{
    /**
     * Bit sets with one bit per resource index (word index >> 5, bit index & 0x1f), so four ints
     * cover indices 0 to 127. resourcePixels holds width times height from each PNG header and is
     * used only to order loading.
     */
    public static int[] loadedFlags, requestedFlags, resourcePixels;
    /**
     * Count of distinct indices from the last markUsed call; refreshImages sizes its work arrays
     * with it, so markUsed must run before each refreshImages.
     */
    public static int uniqueCount;
    /**
     * Holds a whole resource file for loadPalette. It is only replaced when a larger file is
     * needed and is dropped at the end of refreshImages.
     */
    public static byte[] buffer = null;
    
    public static final byte[] paletteChunkType = { 'P', 'L', 'T', 'E' };
    public static final byte[] headerChunkType = { 'I', 'H', 'D', 'R' };
    /**
     * Six-byte ring used by findChunk. After a match, loadPalette reads the chunk length from it,
     * so nothing may call findChunk between those two steps.
     */
    public static byte[] window = new byte[6];
    /**
     * Set by loadPalette: the buffer offset where PLTE data starts, and the low 16 bits of that
     * chunk's declared length.
     */
    public static int markerOffset, paletteLength;
    
    /**
     * Resource whose bytes buffer holds now. refreshImages sets it to 0xffff before loading, so
     * the first loadPalette call always reads the file.
     */
    public static int currentIndex;
    /**
     * Frame array that loadFrames is building. It is static because loadPalette stores its result
     * straight into a slot of it.
     */
    public static Object[] tempFrames;
    /**
     * Width of the most recently created image or frame for each resource; drawSprite uses it to
     * mirror source rectangles.
     */
    public static short[][] frameWidths;
    
    /**
     * Per resource: slot 0 is the frame list the loaded frames were built from, and slot 1 is the
     * list requested for the next refreshImages. An entry of -1 means the image as stored, and any
     * other value is a palette index into /pal.png.
     */
    public static byte[][][] frameIndexLists;
    
    /**
     * File path for each resource index, used when singleSheetMode is false. A null entry leaves
     * that resource with zero size and zero pixels.
     */
    public static final String[] resourcePaths =
    {
        "/Craig_circuitselection.png",//0
        "/BigFnt.png",//1
        "/Craig_car.png",//2
        "/Craig_car_rival.png",//3
        "/Craig_cloudysky.png",//4
        "/Craig_sunshinesky.png",//5
        "/Craig_Perth.png",//6
        "/Craig_genericCity.png",//7
        "/Craig_Brisbane.png",//8
        "/Craig_landscape.png",//9
        "/Craig_Bathurst.png",//10
        "/Craig_VMelbourne.png",//11
        "/Craig_elements.png",//12
        "/SmallFnt.png",//13
        "/Craig_menubackground.png",//14
        "/Craig_banner.png",//15
        "/Trama.png",//16
        "/GUI_Elems.png",//17
        null,//18
        null,//19
        null,//20
        null,//21
        "/Craig_scoreboards.png",//22
        "/Craig_Titlescreen.png",//23
        "/Craig_stone.png",//24
        "/Craig_arbusto_marron.png",//25
        null,//26
        "/Craig_bluesky.png",//27
        "/LogoVodafone.png",//28
        "/Craig_candado.png",//29
        "/LogoPlayerX.png",//30
        "/LogoTyphon.png",//31
        "/Craig_arbustopeq.png",//32
        "/Craig_tree.png",//33
        "/Craig_V8a.png",//34
        "/Craig_V8b.png",//35
        "/Craig_winscreen.png",//36
        "/Craig_semaforo.png",//37
        "/Craig_arbusto_verde.png",//38
        "/Craig_track1.png", //39
        "/Craig_track2.png",//40
        "/Craig_track3.png",//41
        "/Craig_track4.png",//42
        "/Craig_track5.png",//43
        "/Craig_track6.png",//44
        "/Craig_track7.png",//45
        "/Craig_track8.png",//46
        "/Craig_track9.png",//47
        "/Craig_track10.png",//48
        "/Craig_track11.png",//49
        "/Craig_track12.png",//50
        "/Craig_track13.png",//51
        "/Craig_track14.png",//52
        "/Craig_flechascurvas.png",//53
        "/Craig_roadtexture.png",//54
        "/Craig_title.png",//55
    };
    
    /**
     * When true, every image comes from /gfx.png at sheetOffsets instead of from resourcePaths.
     */
    public static boolean singleSheetMode = false;

    // Bit 0 set: the resource is loaded as a Sprite instead of a plain Image
    public static final byte[] spriteFlags =
    {
        0,//0
        0,//1
        1,//2
        1,//3
        0,//4
        0,//5
        0,//6
        0,//7
        0,//8
        0,//9
        0,//10
        0,//11
        0,//12
        0,//13
        0,//14
        0,//15
        0,//16
        0,//17
        0,//18
        0,//19
        0,//20
        0,//21
        0,//22
        0,//23
        0,//24
        0,//25
        0,//26
        0,//27
        0,//28
        0,//29
        0,//30
        0,//31
        0,//32
        0,//33
        0,//34
        0,//35
        0,//36
        0,//37
        0,//38
        0,//39
        0,//40
        0,//41
        0,//42
        0,//43
        0,//44
        0,//45
        0,//46
        0,//47
        0,//48
        0,//49
        0,//50
        0,//51
        0,//52
        1,//53
        0,//54
        0//55
    };

    /**
     * Exact byte length of each resource file. loadImage reads this many bytes in sheet mode, and
     * loadPalette reads this many bytes before decoding, so any resource that is recoloured or
     * loaded from the sheet needs a correct, nonzero value here.
     */
    public static final int[] resourceSizes = 
    {
        0,      //0
        1213,    //1                
        2026,   //2  
        6683,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        982,
        1447,
        2269,
        323,
        356,//17
        0,//18
        1656,//19
        0,//20
        1260,
        0,
        0,
        151,//24
        0,
        388,//26
        1395,//27
        4400,
        267,//29
        1510,
        1420,
        197,//32
        2765,
        409,
        387,//35
        0,
        393,
        708,//38
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,//52
        296,
        0,
        0//55
    };
    
    
    /**
     * Drawable entries indexed by sprite index, with element 0 being the resource. A one-element
     * entry draws the whole image at x, y. A five-element entry adds source x, y, width and
     * height; the region's top-left lands at x, y. A seven-element entry adds an anchor inside the
     * region that lands at x, y. Entries of any other length, and null entries, are not drawn.
     */
    public static final short[][] spriteLayouts =
    {
        { 3,    0,  0,  59, 44, 29, 36 },
        { 3,    60, 0,  50, 43, 26, 36 },
        { 3,    0,  44, 56, 42, 28, 34 },
        { 3,    57, 44, 48, 41, 25, 34 },
        { 3,    0,  86, 53, 40, 26, 33 },
        { 3,    54, 86, 46, 39, 24, 32 },
        { 3,    0,  126,48, 36, 24, 29 },
        { 3,    49, 126,41, 35, 21, 29 },
        { 3,    91, 126,44, 32, 22, 26 },
        { 3,    136,126,37, 31, 19, 26 },
        { 3,    101,98, 37, 28, 19, 23 },
        { 3,    139,98, 33, 27, 18, 23 },
        { 3,    106,74, 32, 24, 17, 20 },
        { 3,    139,74, 28, 23, 15, 20 },
        { 3,    106,53, 27, 21, 14, 17 },
        { 3,    134,53, 24, 20, 13, 17 },
        { 3,    111,37, 20, 16, 11, 14 },
        { 3,    132,41, 16, 12, 9,  11 },
        { 3,    111,28, 12,  9, 7,  8 },
        { 3,    124,30, 10, 7, 6, 6 },
        { 3,    116,13, 12,  12,  12, 9 },
        { 3,    116,0,  12,  12, 12, 9 },

        { 2,    0,      0,      59, 43, 31, 34},
        { 2,    0,      0,      59, 43, 31, 34},
        { 2,    59,     0,      51, 43, 26, 34},
        { 2,    111,    0,      50, 43,  25, 34},

        { 34, 0, 0, 39,  13,  35,  11 },
        { 35, 0, 0, 39,  12,  35,  10 },

        { 36 },
        { 28, 0, 0, 140,  96,  70, 48 },
        { 1 },
        { 13 },
        { 14 },
        { 30, 0, 0, 120, 96, 60, 48 },
        { 31, 0, 0, 125, 107, 62, 53 },
        { 29, 0, 0, 24, 25, 12, 12 },
        { 27 },
        { 0, 0, 0, 208, 72 },
        { 53, 0, 0, 35, 35, 17, 0 },
        { 37, 0, 0, 25, 25, 0, -10 },
        { 21, 0, 125, 84, 21 },

        { 21, 0, 146, 84, 21, 83, 0 },

        { 39, 0, 0, 43, 40, 21, 20 },
        { 40, 0, 0, 55, 39, 27, 19 },
        { 41, 0, 0, 60, 37, 30, 18 },
        { 42, 0, 0, 54, 43, 27, 21 },
        { 43, 0, 0, 44, 48, 21, 24 },
        { 44, 0, 0, 45, 56, 22, 28 },
        { 45, 0, 0, 58, 40, 28, 18 },
        { 46, 0, 0, 62, 44, 31, 22 },
        { 47, 0, 0, 57, 49, 28, 24 },
        { 48, 0, 0, 39, 57, 19, 28 },
        { 49, 0, 0, 55, 52, 27, 26 },
        { 50, 0, 0, 38, 54, 19, 27 },
        { 51, 0, 0, 50, 37, 25, 18 },
        { 52, 0, 0, 59, 53, 29, 26 },
        { 15, 0, 0, 208, 29 },
        { 6,          0,  46, 176,  24, 0, 23 },
        { 6,          0,  0,  176,  46, 0, 64 },
        { 7,          0,  41, 176,  21, 0, 20 },
        { 7,          0,  0,  176,  41, 0, 61 },
        { 8,          0,  74, 176,  27, 0, 26 },
        { 8,          0,  0,  176,  74, 0, 82},
        { 9,          0,  27, 176,  27, 0, 26 },
        { 9,          0,  0,  176,  29, 0, 46 },
        { 10,         0,  21, 176,  37, 0, 36 },
        { 10,         0,  0,  176,  21, 0, 41 },
        { 11,         0,  40, 176,  24, 0, 23 },
        { 11,         0,  0,  176,  40, 0, 58 },
        { 33, 0, 0, 39,  74,  16,  66 },
        { 33, 39, 0, 31,  58,  13,  52 },
        { 33, 70, 0, 25,  46,  11,  41 },
        { 33, 95, 0, 19,  35,  8,  32 },
        { 33, 99, 35, 15,  27,  6,  25 },
        { 33, 88, 46, 11,  21,  4,  19 },
        { 33, 79, 46, 9,  17,  3,  16 },

        null,
        null,
        null,
        null,
        null,


        { 25, 0, 0, 28, 21, 15, 18 },
        { 25, 28, 0, 22,  17,  12, 15 },
        { 25, 50, 0, 18,  13,  10, 11 },
        { 25, 68, 0, 14,  11,  8, 9 },
        { 25, 72, 11, 10,  9,  6, 8 },
        { 25, 64, 13, 8,  7,  5, 6 },
        { 25, 58, 13, 6,  5,  4, 4 },
        null,
        null,
        null,
        null,
        null,
        null,
        null,

        { 12, 88, 0, 18,  28,  10,  26 },
        { 12, 88, 28, 14,  22,  8,  21 },
        { 12, 88, 50, 10,  18,  6,  17},
        { 12, 88, 50, 8,  14,  5, 13 },
        { 12, 88, 39, 6,  10,  4, 10 },
        { 12, 102, 28, 4,  8,  3, 8 },
        { 12, 102, 37, 4,  6,  3, 6 },
        null,
        null,
        null,
        null,
        null,


        { 12, 0, 0, 32, 81, 17, 80 },
        { 12, 32, 0, 24,  63,  13, 62 },
        { 12, 56, 0, 18,  49,  10, 48 },
        { 12, 74, 0, 14,  39,  8, 38},
        { 12, 56, 49, 10,  30,  6, 29 },
        { 12, 66, 49, 8,  24,  5, 24 },
        { 12, 74, 40, 6,  18,  4, 18 },
        null,
        null,
        null,
        null,
        null,
        null,
        null,


        null,
        null,
        null,
        null,
        null,

        { 24, 0, 0, 8, 4, 4, 3 },
        { 24, 8, 0, 6, 3, 3, 3 },
        { 24, 14, 0, 4, 2, 2, 2 },
        { 24, 14, 2, 2, 1, 1, 1 },

        null,
        null,
        null,
        null,
        null,

        null,
        null,
        null,

        { 17, 23, 0, 10, 12, 0, 13 },
        { 17, 33, 0, 11, 12,  12,  13 },
        { 17, 44, 0, 12, 8,  13, 9 },

        { 17, 56, 0, 12, 11, 0, 12},   

        { 17,   0, 9, 5,  9, 3,  0 },
        { 17,   6, 9, 5,  9,  1, 0 },

        { 16, 0, 0, 32, 32 },
        { 55, 0, 0, 161, 51 },

        null,
        null,
        null,
        null,

        { 22, 0, 102,   57, 24 },
        { 21, 47, 107,   25, 18 },
        { 21, 0, 88,   72, 19 },
        { 21, 0, 18,   71, 70 },
        { 21, 0, 0,   84, 18 },
        { 21, 0, 107,   47, 18 },
        { 22, 0, 79,   57, 23 },
        { 22, 5, 0,   67, 25 },
        { 22, 5, 25,   67, 54 },
        { 23 },
        { 4 },
        { 5 },


        { 54, 0, 0,   286, 140 },

        { 38, 0, 0, 28, 21, 15, 18 },
        { 38, 28, 0, 22,  17,  12, 15 },
        { 38, 50, 0, 18,  13,  10, 11 },
        { 38, 68, 0, 14,  11,  8, 9 },
        { 38, 72, 11, 10,  9,  6, 8 },
        { 38, 64, 13, 8,  7,  5, 6 },
        { 38, 58, 13, 6,  5,  4, 4 },
        null,
        null,
        null,
        null,
        null,

        { 32, 0, 0, 12, 7, 7, 6 },
        { 32, 12, 0, 8, 6, 5, 6 },
        { 32, 20, 0, 6, 4, 4, 4 },
        { 32, 20, 4, 4, 2, 3, 2 },
        null,
        null,
        null,
        null,

        null,
        null,
        null,
        null
    };
    
    /**
     * spriteLayouts indices of the font images: 30 is {1} and 31 is {13}. Both are one-element
     * entries, so drawSprite leaves in place the per-glyph clip that drawText sets.
     */
    public static final byte[] fontIds =
    {
        30, 31
    };
    
    /**
     * One pair per glyph row of each font sheet. The first value is the row's pixel height and the
     * second is the row's depth. For font 0, row 5 {15, 13} gives a vertical offset of 10 - 13 =
     * -3, so that row is drawn 3 pixels higher than row 0.
     */
    public static final byte[][][] rowMetrics =
    {
        { { 10, 10 }, { 10, 10 }, { 12, 10 }, { 12, 10 }, { 12, 10 }, { 15, 13 }, { 15, 12 }, { 17, 15 } },
        { { 8, 8 }, { 8, 8 }, { 8, 8 }, { 10, 8 }, { 10, 8 }, { 13, 11 }, { 11, 9 }, { 12, 11 }, { 10, 9 } },
    };
    
    /**
     * Per font and per accent group (accentGroup from mapCharacter), the dx, dy shift applied before
     * the accent glyph is drawn over the base letter.
     */
    public static final short[][][] accentOffsets =
    {
        { { 2, 0 }, { 1, 0 }, { -3, 0 }, { 2, 0 }, { 1, 0 }, { 0, 3 }, { 0, 3 }, { -3, 3 }, { 0, 3 }, { 0, 3 }, { 2, 0 }, { 0, 3 }, { 1, 0 }, { 0, 3 }, { 0, 0 }, { -1, 3 }, { 2, 0 }, { 0, 3 }, { 1, 0 }, { 0, 3 }, { 1, 0 }, { -1, 3 } },
        { { 3, -2 }, { 2, -2 }, { -1, -2 }, { 2, -2 }, { 1, -2 }, { 1, 0 }, { 1, 0 }, { -1, 0 }, { 1, 0 }, { 1, 0 }, { 2, -2 }, { 1, 0 }, { 1, -2 }, { 0, 0 }, { 1, -2 }, { 0, 0 }, { 1, -2 }, { 0, 0 }, { 1, -2 }, { 0, 0 }, { 1, -2 }, { 0, 0 } },
    };
    
    /**
     * Left-edge x positions of the glyphs in each sheet row. n + 1 values describe n glyphs, each
     * glyph's width is the difference of neighbouring values, and glyph indices run on from one
     * row to the next.
     */
    public static final short[][][] glyphOffsets =
    {
        { { 0, 8, 14, 20, 27, 33, 39, 45, 52, 54, 59, 66, 72 }, { 0, 8, 15, 22, 28, 36, 42, 47, 54, 61, 69 }, { 0, 10, 17, 25, 33, 39, 44, 49, 54, 59, 64, 69 }, { 0, 6, 8, 11, 17, 20, 29, 35, 41, 46, 51, 55, 59, 64, 70 }, { 0, 6, 16, 22, 29, 34, 41, 45, 51, 58, 65, 71 }, { 0, 6, 12, 18, 24, 31, 37, 43, 48, 54, 56, 60, 64, 68, 70 }, { 0, 2, 9, 11, 13, 18, 26, 28, 34, 44, 46, 52, 58, 64, 70 }, { 0, 7, 12, 14, 20, 25, 33, 41, 48, 54, 61, 67 } },
        { { 0, 8, 13, 19, 24, 29, 34, 39, 45, 47, 51, 57, 62 }, { 0, 8, 14, 20, 25, 32, 37, 42, 48, 54, 60 }, { 0, 8, 14, 21, 28, 33, 38, 44, 49, 54, 59 }, { 0, 5, 10, 12, 15, 20, 23, 31, 36, 41, 46, 51, 54, 58 }, { 0, 4, 9, 15, 25, 29, 35, 40, 46, 50, 55, 60 }, { 0, 7, 13, 18, 24, 29, 34, 40, 45, 51, 57, 62 }, { 0, 2, 6, 10, 14, 16, 18, 24, 26, 28, 32, 39, 41, 46, 53, 55, 61 }, { 0, 6, 12, 19, 24, 30, 32, 38, 44, 52, 59, 65 }, { 0, 6, 12, 18 } }
    };
    
    public static final byte fontCount = (byte)rowMetrics.length;
    
    /**
     * Filled by loadAssets as [font][glyph] = {sheet x, width, row y, row height, vertical draw
     * offset}. Glyph slots that mapCharacter never yields stay zero.
     */
    public static short[][][] glyphTable;
    /**
     * Derived in the static block from rowMetrics: ascent and baseline are row 0's pair, and the
     * two max arrays hold the largest first and second values over all rows.
     */
    public static byte[] fontAscent, fontBaseline, fontMaxRowHeight, fontMaxBaseline;
    
    /**
     * Loaded frames for each resource, as Image or Sprite objects. A null entry means the resource
     * is not loaded, and drawSprite then draws nothing.
     */
    public static Object[][] loadedImages;
    /**
     * Sheet-mode layout of /gfx.png: sheetOffsets has one more entry than there are resources, and
     * each length is the difference between neighbouring offsets.
     */
    public static int[] resourceLengths, sheetOffsets;
    public static byte resourceCount;
    
    /**
     * Layout of /pal.png, built the same way as the sheet offsets: a count byte followed by count
     * + 1 big-endian offsets.
     */
    public static byte paletteCount;
    public static int[] paletteOffsets, paletteLengths;
    
    /**
     * Set by refreshImages before each repaint it forces, so painting code can show load progress;
     * refreshImages clears progressEnabled when it finishes.
     */
    public static int progressTotal, progressIndex;
    public static boolean progressEnabled;
    /** Cleared by Main before the canvas runs loadAssets; nothing reads it. */
    public static boolean initialized;
    
    /**
     * Target of drawSprite and flushQueues. drawText swaps in its own Graphics and restores this
     * one when it returns.
     */
    public static Graphics graphics = null;
    /**
     * windowPos is the next write slot in window. accentGroup is set by mapCharacter only for
     * accented letters and is then read by drawText for the accent pass.
     */
    public static int windowPos, accentGroup;
    
    /**
     * Output of wrapText: up to 16 lines, each with the colour byte of the string it came from;
     * unused slots are null.
     */
    public static String[] wrappedLines = new String[16];
    public static byte[] lineColors = new byte[16];
    public static byte lineCount;
    
    /**
     * Two y-sorted queues of up to 50 draws each. Every entry is {sprite index, x, y, frame,
     * transform}, stored as shorts.
     */
    public static byte maxQueueSize = 50, queueSlots = 2;
    public static short[][][] drawQueues = new short[queueSlots][maxQueueSize][5];
    public static short[] queueLengths = new short[queueSlots];
    
    /**
     * Runs once on class load, so font metrics exist before loadAssets or any draw call.
     */
    static
    {
        loadedFlags = new int[4];
        requestedFlags = new int[4];
        
        int fontIndex, row;
        
        fontAscent = new byte[fontCount];
        fontBaseline = new byte[fontCount];
        fontMaxRowHeight = new byte[fontCount];
        fontMaxBaseline = new byte[fontCount];
        
        for(fontIndex = 0; fontIndex < fontCount; ++fontIndex)
        {
            fontAscent[fontIndex] = rowMetrics[fontIndex][0][0];
            fontBaseline[fontIndex] = rowMetrics[fontIndex][0][1];
            fontMaxRowHeight[fontIndex] = 0;
            fontMaxBaseline[fontIndex] = 0;
            
            // Font 0 yields ascent 10, baseline 10, max first value 17 and max second value 15.
            for(row = 0; row < rowMetrics[fontIndex].length; ++row)
            {
                if(rowMetrics[fontIndex][row][0] > fontMaxRowHeight[fontIndex])
                    fontMaxRowHeight[fontIndex] = rowMetrics[fontIndex][row][0];
                
                if(rowMetrics[fontIndex][row][1] > fontMaxBaseline[fontIndex])
                    fontMaxBaseline[fontIndex] = rowMetrics[fontIndex][row][1];
            }
        }
    }
    
    /**
     * Must run before any other loading or drawing, because it allocates glyphTable, frameWidths,
     * loadedImages and frameIndexLists. It opens resources through GameCanvas.instance. Every
     * failure is caught and ignored, leaving whatever was filled so far.
     */
    public static void loadAssets()
    {
        int i, j, group, index, rowY, row;
        InputStream in;
        byte[] headerBuffer = new byte[100];
        final int headerLength = headerBuffer.length;
        
        
        try
        {
            // 255 slots per font; glyph indices from mapCharacter run from 0 to 96 for both fonts.
            glyphTable = new short[rowMetrics.length][255][5];
            
            for(i = 0; i < fontCount; ++i)
            {
                try
                {
                    for(j = 0; j < 255; ++j)
                    {
                        // Only the low byte is used, so an accented character fills the entry of
                        // its base letter, and slots that no character maps to are never filled.
                        index = mapCharacter(j) & 0xff;
                        group = 0;
                        rowY = 0;
                        
                        // Find the glyph row holding this index and the vertical offset of that row
                        for(row = 0; row < glyphOffsets[i].length - 1 && index >= group + glyphOffsets[i][row].length - 1; ++row)
                        {
                            group += glyphOffsets[i][row].length - 1;
                            rowY += rowMetrics[i][row][0];
                        }
                        
                        // Example for '0' in font 0: key 52 passes rows holding 12, 10, 11 and 14
                        // glyphs (group 47, row y 10+10+12+12 = 44) and lands in row 4 at position
                        // 5. That gives x 34, width 41-34 = 7, row y 44, height 12 and offset
                        // 10-10 = 0.
                        glyphTable[i][index][0] = glyphOffsets[i][row][index - group];
                        glyphTable[i][index][1] = (short)(glyphOffsets[i][row][index - group + 1] - glyphOffsets[i][row][index - group]);
                        glyphTable[i][index][2] = (short)rowY;
                        glyphTable[i][index][3] = rowMetrics[i][row][0];
                        glyphTable[i][index][4] = (short)(fontBaseline[i] - rowMetrics[i][row][1]);
                    }
                }
                catch(Exception e)
                {

                }
            }
        }
        catch(Exception e)
        {

        }
        
        // Sheet layout: one count byte, then count + 1 big-endian 4-byte offsets, then the images
        // back to back. loadImage and loadPalette skip to an offset from a freshly opened stream,
        // so offsets count from the file's first byte.
        if(singleSheetMode)
        {
            try
            {
                in = GameCanvas.instance.getClass().getResourceAsStream("/gfx.png");
                
                resourceCount = (byte)in.read();
                
                sheetOffsets = new int[resourceCount + 1];
                resourceLengths = new int[resourceCount];
                
                // Four reads build one big-endian int. Lengths come from neighbouring offsets, so
                // the extra final offset marks the end of the last image.
                for(index = 0; index < resourceCount + 1; ++index)
                {
                    i = in.read() << 24;
                    i += in.read() << 16;
                    i += in.read() << 8;
                    i += in.read();
                    
                    sheetOffsets[index] = i;
                    
                    if(index > 0)
                        resourceLengths[index - 1] = sheetOffsets[index] - sheetOffsets[index - 1];
                }
                
                resourcePixels = new int[resourceCount];
                
                for(index = 0; index < resourceCount; ++index)
                {
                    // Entries of length 0 or 1 are skipped and record no pixels.
                    if(resourceLengths[index] > 1)
                    {
                        // The first 100 bytes are enough to reach the IHDR data, which holds width
                        // and then height as 4-byte big-endian values.
                        in.read(headerBuffer, 0, headerLength);

                        i = findChunk(headerBuffer, headerChunkType, 0, headerLength);

                        int width = ((headerBuffer[i]&0xff) << 24) + ((headerBuffer[i+1]&0xff) << 16) + ((headerBuffer[i+2]&0xff) << 8) + (headerBuffer[i+3]&0xff);
                        int height = ((headerBuffer[i+4]&0xff) << 24) + ((headerBuffer[i+5]&0xff) << 16) + ((headerBuffer[i+6]&0xff) << 8) + (headerBuffer[i+7]&0xff);

                        resourcePixels[index] = width * height;
                        
                        // The 100 header bytes are already consumed, so only the rest of the entry
                        // is skipped to reach the next image.
                        in.skip(resourceLengths[index] - headerLength);
                    }
                    else
                    {
                        resourcePixels[index] = 0;
                        i = 0;
                        in.skip(resourceLengths[index]);

                    }
                    
                    if(i == -1)
                        return;
                }
                
                in.close();
            }
            catch(Exception e)
            {

            }
        }
        else
        {
            try
            {
                // In path mode the resource count is the length of resourcePaths. A missing path
                // or stream leaves that resource's pixel count at 0.
                resourceCount = (byte)resourcePaths.length;
                resourcePixels = new int[resourceCount];
                resourceLengths = new int[resourceCount];
                
                for(index = 0; index < resourceCount; ++index)
                {
                    int width = 0, height = 0;

                    if(resourcePaths[index] != null)
                    {
                        in = GameCanvas.instance.getClass().getResourceAsStream(resourcePaths[index]);

                        if(in != null)
                        {
                            // In path mode, resourceLengths simply mirrors resourceSizes.
                            resourceLengths[index] = resourceSizes[index];

                            in.read(headerBuffer, 0, headerLength);
                            in.close();

                            i = findChunk(headerBuffer, headerChunkType, 0, headerLength);

                            width = ((headerBuffer[i]&0xff) << 24) + ((headerBuffer[i+1]&0xff) << 16) + ((headerBuffer[i+2]&0xff) << 8) + (headerBuffer[i+3]&0xff);
                            height = ((headerBuffer[i+4]&0xff) << 24) + ((headerBuffer[i+5]&0xff) << 16) + ((headerBuffer[i+6]&0xff) << 8) + (headerBuffer[i+7]&0xff);
                        }

                        resourcePixels[index] = width * height;
                    }
                }
            }
            catch(Exception e)
            {

            }
        }
        
        // Sized by resourceCount, so they stay empty if the sheet header could not be read.
        frameWidths = new short[resourceCount][1];
        loadedImages = new Object[resourceCount][];
        frameIndexLists = new byte[resourceCount][2][];
        
        try
        {
            in = GameCanvas.instance.getClass().getResourceAsStream("/pal.png");
            
            // Same layout as the sheet header: a count byte and count + 1 offsets. Each palette
            // entry's length is the gap to the next offset.
            paletteCount = (byte)in.read();
            
            paletteOffsets = new int[paletteCount + 1];
            paletteLengths = new int[paletteCount];
            
            for(index = 0; index < paletteCount + 1; ++index)
            {
                i = in.read() << 24;
                i += in.read() << 16;
                i += in.read() << 8;
                i += in.read();
                
                paletteOffsets[index] = i;
                
                if(index > 0)
                    paletteLengths[index - 1] = paletteOffsets[index] - paletteOffsets[index - 1];
            }
            
            in.close();
        }
        catch(Exception e)
        {

        }
    }
    
    /**
     * Sets the target used by drawSprite and flushQueues; it must be set before either is called.
     */
    public static void setGraphics(final Graphics graphics)
    {
        TextRenderer.graphics = graphics;
    }
    
    /**
     * Starts a load cycle: it replaces the requested set with exactly these resource indices.
     * Every index must be below 128.
     */
    public static void markUsed(final short[] indices)
    {
        int i;
        
        for(i = 0; i < requestedFlags.length; ++i)
            requestedFlags[i] = 0;
        
        countDistinct(indices);
    }
    
    /**
     * Sets one bit per index and subtracts each repeat. For {2, 5, 2} the count starts at 3, and
     * the second 2 finds its bit already set, leaving 2.
     */
    private static void countDistinct(final short[] indices)
    {
        int i;
        
        uniqueCount = indices.length;
        
        for(i = 0; i < indices.length; ++i) 
        {
            if((requestedFlags[indices[i] >> 5] & (1 << (indices[i] & 0x1f))) != 0) 
                --uniqueCount;

            requestedFlags[indices[i] >> 5] |= 1 << (indices[i] & 0x1f);
        }
    }
    
    /**
     * Queues a frame list for the next refreshImages. The list is stored by reference and becomes
     * slot 0 once loading finishes.
     */
    public static void setFrameIndices(final int index, final byte[] indices)
    {
        frameIndexLists[index][1] = indices;
    }
    
    /**
     * Second step of a load cycle, after markUsed. Pass one frees what is no longer needed. Pass
     * two loads the requested resources in descending pixel count, reusing frames that are already
     * loaded. Finally the requested bits and frame lists become the current ones.
     */
    public static void refreshImages()
    {
        int i, j, k, key, mask;
        
        byte index = 0;
        byte col = 0;
        
        for(i = 0; i < resourceCount; ++i ) 
        {
            mask = 1 << col;
            
            // Not requested but loaded: all its frames are released.
            if((requestedFlags[index] & mask) == 0) 
            {
                if((loadedFlags[index] & mask) != 0) 
                {
                    if(frameIndexLists[i][0] != null) 
                    {
                        for(k = 0; k < loadedImages[i].length; ++k) 
                            loadedImages[i][k] = null;
                    }

                    loadedImages[i] = null;
                }
            }
            else if((loadedFlags[index] & mask) != 0) 
            {
                if(frameIndexLists[i][0] != null) 
                {
                    // Loaded and still requested, with no new list: every frame is released except
                    // the first -1 entry, which loadFrames then reuses as the single plain image.
                    if(frameIndexLists[i][1] == null)
                    {
                        boolean keptPlain = false;

                        for(k = 0; k < frameIndexLists[i][0].length; ++k)
                        {
                            if(frameIndexLists[i][0][k] == -1 && keptPlain == false)
                                keptPlain = true;
                            else
                                loadedImages[i][k] = null;
                        }
                    }
                    else
                    {
                        // A frame is released unless its palette index also appears in the new
                        // list; loadFrames later picks up the survivors by matching positions in
                        // slot 0.
                        for(k = 0; k < frameIndexLists[i][0].length; ++k) 
                        {
                            for(j = 0; j < frameIndexLists[i][1].length; ++j)
                            {
                                if(frameIndexLists[i][0][k] == frameIndexLists[i][1][j])
                                    break;
                            }

                            if(j >= frameIndexLists[i][1].length)
                                loadedImages[i][k] = null;
                        }
                    }
                }
            }
            
            ++col;
            
            if(col >= 32)
            {
                col = 0;
                ++index;
            }
        }
        
        // Memory is reclaimed before any new image is decoded.
        System.gc();
        
        int[] indices = new int[uniqueCount];
        int[] pixelCounts = new int[uniqueCount];
        
        // Collects each requested index with its pixel count. Because key counts set bits,
        // uniqueCount must match the bits that markUsed set.
        for(i = 0, key = 0, index = 0, col = 0, buffer = null, currentIndex = 0xffff; i < resourceCount; ++i)
        {
            if((requestedFlags[index] & (1 << col)) != 0)
            {
                indices[key] = i;
                pixelCounts[key] = resourcePixels[i];
                ++key;
            }
            
            ++col;
            
            if(col >= 32)
            {
                col = 0;
                ++index;
            }
        }
        
        // Load the largest resources first
        for(i = 0; i < uniqueCount - 1; ++i) 
        {
            // Bubble sort in descending order that swaps indices along with their counts. Pixel
            // counts {100, 400, 250} end up as {400, 250, 100}.
            for(j = uniqueCount - 2; j >= i; --j) 
            {
                if(pixelCounts[j] < pixelCounts[j + 1]) 
                {
                    k = pixelCounts[j];
                    pixelCounts[j] = pixelCounts[j + 1];
                    pixelCounts[j + 1] = k;
                    k = indices[j];
                    indices[j] = indices[j + 1];
                    indices[j + 1] = k;
                }
            }
        }
        
        progressIndex = 0;
        
        for(i = 0; i < uniqueCount; ++i)
        {
            // Resource i lives in word i / 32 at bit i % 32; for 37 that is word 1, bit 5.
            mask = 1 << (indices[i] % 32);
            col = (byte)(indices[i] / 32);
            
            if((requestedFlags[col] & mask) != 0)
            {
                if((loadedFlags[col] & mask) == 0)
                {
                    // Without a frame list, a one-element Sprite or Image array is made and the
                    // stored image is loaded into it.
                    if(frameIndexLists[indices[i]][1] == null)
                    {
                        if(spriteFlags != null && (spriteFlags[indices[i]] & 1) != 0)
                            loadedImages[indices[i]] = new Sprite[1];
                        else
                            loadedImages[indices[i]] = new Image[1];
                        
                        loadedImages[indices[i]][0] = loadImage(indices[i]);
                    }
                    else
                    {
                        loadFrames(indices[i]);
                    }
                }
                else if(frameIndexLists[indices[i]][0] != null || frameIndexLists[indices[i]][1] != null)
                {   
                    // Already loaded but with a frame list old or new: the frames are rebuilt,
                    // keeping the ones that match.
                    loadFrames(indices[i]);
                }
            }
            
            // serviceRepaints waits for the requested paint, so the progress values are drawn
            // before the next load starts.
            if(progressEnabled)
            {
                progressIndex = i;
                progressTotal = uniqueCount;

                GameCanvas.instance.repaint();
                GameCanvas.instance.serviceRepaints();
            }
        }
        
        progressEnabled = false;
        
        // The requested set becomes the loaded set and is cleared, so a new cycle needs markUsed
        // again.
        for (i = 0; i < loadedFlags.length; ++i) 
        {
            loadedFlags[i] = requestedFlags[i];
            requestedFlags[i] = 0;
        }
        
        // Requested lists become current, so the next cycle can compare against them.
        for(i = 0; i < resourceCount; ++i)
        {
            frameIndexLists[i][0] = frameIndexLists[i][1]; 
            frameIndexLists[i][1] = null;
        }
        
        buffer = null;
    }
    
    /**
     * Returns the stored image of one resource as a Sprite when bit 0 of spriteFlags is set and as
     * an Image otherwise, recording its width. It returns null if every attempt fails.
     */
    public static Object loadImage(final int index)
    {
        Object image = null;
        InputStream in = null;
        
        byte[] imageBuffer = null;
        
        boolean imageLoaded = false;
        int offset = 0;
        
        try 
        {
            if(singleSheetMode)
            {
                in = GameCanvas.instance.getClass().getResourceAsStream("/gfx.png");
                in.skip(sheetOffsets[index]);
                
                imageBuffer = new byte[resourceLengths[index]];
                
                // read may return fewer bytes than asked, so the loop repeats until
                // resourceLengths[index] bytes are in.
                for(offset = 0; offset < resourceLengths[index]; ) 
                {
                    offset += in.read(imageBuffer, offset, resourceLengths[index] - offset);
                }
           
                image = Image.createImage(imageBuffer, 0, imageBuffer.length);
            }
            else
            {
                in = GameCanvas.instance.getClass().getResourceAsStream(resourcePaths[index]);
            }
        
            // The Sprite path keeps retrying, with garbage collection between attempts, until
            // creation succeeds.
            if(spriteFlags != null && (spriteFlags[index] & 1) != 0) 
            {
                for(imageLoaded = false, offset = 0; !imageLoaded; ) 
                {
                    try 
                    {
                        image = new Sprite(singleSheetMode ? Image.createImage(imageBuffer, 0, imageBuffer.length) : Image.createImage(resourcePaths[index]));
                    }
                    catch(Exception e) {}
     
                    if(image != null)
                        imageLoaded = true;
                    else
                    {
                        System.gc();
                        Runtime.getRuntime().gc();
                    }
                }
                
                frameWidths[index][0] = (short)((Sprite)image).getWidth();
            }
            else 
            {
                // The Image path gives up after 3 attempts, reusing offset as the attempt counter.
                for(imageLoaded = false, offset = 0; !imageLoaded && offset < 3; ) 
                {
                    try 
                    {
                        image = singleSheetMode ? Image.createImage(imageBuffer, 0, imageBuffer.length) : Image.createImage(resourcePaths[index]);
                    }
                    catch(Exception e) {}

                    if(image != null) 
                        imageLoaded = true;
                    else 
                    {
                        System.gc();
                        Runtime.getRuntime().gc();
                        ++offset;
                    }
                }
                
                frameWidths[index][0] = (short)((Image)image).getWidth();
            }
            
            // The path-mode stream is never read, since images there are created from the path
            // itself, but it is closed all the same.
            in.close();
        }
        catch(Exception e) 
        {
            try 
            {
                in.close();
            }
            catch(Exception e2) {} 
        }
        
        return image;
    }
    
    /**
     * Builds loadedImages[index] from the requested frame list in slot 1, reusing frames from the
     * list in slot 0 where entries match. Only the first -1 entry is kept when there is no new
     * list.
     */
    private static void loadFrames(final int index)
    {
        byte[] lastIndices = frameIndexLists[index][0];
        byte[] newIndices = frameIndexLists[index][1];
        int i, j;
        
        if(newIndices != null)
        {
            if(spriteFlags != null && (spriteFlags[index] & 1) != 0)
                tempFrames = new Sprite[newIndices.length];
            else
                tempFrames = new Image[newIndices.length];
        }
        else
        {
            if(spriteFlags != null && (spriteFlags[index] & 1) != 0)
                tempFrames = new Sprite[1];
            else
                tempFrames = new Image[1];
        }
        
        // No new list: the single frame is the old -1 image if there was one, and otherwise it is
        // loaded fresh.
        if(lastIndices != null && newIndices == null)
        {
            for(i = 0; i < lastIndices.length; ++i)
            {
                if(lastIndices[i] == -1)
                    break;
            }
            
            if(i < lastIndices.length)
                tempFrames[0] = loadedImages[index][i];
            else
                tempFrames[0] = loadImage(index);
        }
        else
        {
            // Each new entry is resolved in order: first a frame at a matching old position, then
            // an earlier identical new entry, and only then a fresh load or palette swap.
            for(i = 0; i < newIndices.length; ++i)
            {
                boolean needsLoad = false;
                
                if(lastIndices == null)
                {
                    // Without an old list, a -1 entry shares slot 0 of the current array, which is
                    // created and loaded on demand.
                    if(newIndices[i] == -1)
                    {
                        if(loadedImages[index] == null)
                            loadedImages[index] = new Object[1];
                        
                        if(loadedImages[index][0] == null)
                            loadedImages[index][0] = loadImage(index);

                        tempFrames[i] = loadedImages[index][0];
                    }
                    else
                        needsLoad = true;
                }
                else
                {
                    for(j = 0; j < lastIndices.length; ++j)
                    {
                        if(newIndices[i] == lastIndices[j])
                            break;
                    }

                    if(j < lastIndices.length) 
                        tempFrames[i] = loadedImages[index][j];
                    else
                    {
                        for(j = 0; j < i; ++j)
                        {
                            if(newIndices[j] == newIndices[i])
                                break;
                        }
                        
                        if(j < i)
                            tempFrames[i] = tempFrames[j]; 
                        else
                            needsLoad = true;
                    }
                }
                
                // -1 loads the stored image. Any other value recolours it with that palette from
                // /pal.png, and loadPalette writes the result into tempFrames[i].
                if(needsLoad)
                {
                    if(newIndices[i] == -1)
                        tempFrames[i] = loadImage(index);
                    else
                        loadPalette(index, newIndices[i], i); 
                }
            }
        }
        
        // Replaces the whole frame array; any old frame not copied into tempFrames becomes
        // unreachable.
        loadedImages[index] = tempFrames;
    }
    
    /**
     * Returns the offset just past the first match of chunkType within length bytes starting at
     * offset, which is the start of the chunk data, or -1 if there is no match. On a match,
     * window[windowPos] and the next slot hold the low two bytes of the chunk length.
     */
    private static int findChunk(final byte[] dataBuffer, final byte[] chunkType, int offset, final int length)
    {
        int chunkOffset = -1;
            
        for(int i = 0; i < window.length; ++i)
            window[i] = 0;

        windowPos = 0;

        // Slide a 6-byte ring over the data; the 4 bytes after the chunk length must match the chunk type
        for(int i = offset, index; chunkOffset == -1 && i < offset + length; ++i)
        {
            window[windowPos] = dataBuffer[i];
            windowPos = (byte)((windowPos + 1) % window.length);

            for(index = 0; index < chunkType.length && window[(windowPos + index + 2) % window.length] == chunkType[index]; ++index) {}

            // The loop stops at the first match, so the ring keeps the bytes that loadPalette
            // reads next.
            if(index == chunkType.length)
                chunkOffset = i + 1;
        }
        
        return chunkOffset;
    } 
    
    /**
     * Builds one palette variant of resourceIndex into tempFrames[index]. It splices palette
     * paletteIndex from /pal.png over the PLTE data of a full copy of the file. Repeated calls for
     * the same resource reuse the buffer and offsets already found.
     */
    private static void loadPalette(final int resourceIndex, final int paletteIndex, final int index)
    {
        InputStream in = null;
        
        if((buffer == null) || (buffer.length < resourceSizes[resourceIndex]))
            buffer = new byte[resourceSizes[resourceIndex]];
        
        // The file is read again only for a different resource. Any previously spliced palette
        // gets overwritten by the next splice at the same offset.
        if(resourceIndex != currentIndex)
        {   
            try 
            {
                if(singleSheetMode)
                {
                    in = GameCanvas.instance.getClass().getResourceAsStream("/gfx.png");
                    in.skip(sheetOffsets[resourceIndex]);
                }
                else
                {
                    in = GameCanvas.instance.getClass().getResourceAsStream(resourcePaths[resourceIndex]);
                }
                
                int offset = 0;

                for(offset = 0; offset < resourceSizes[resourceIndex]; ) 
                {
                    offset += in.read(buffer, offset, resourceSizes[resourceIndex] - offset);
                }
                
                in.close();
                
                markerOffset = findChunk(buffer, paletteChunkType, 0, resourceSizes[resourceIndex]);
                
                if(markerOffset == -1)
                    return;
                
                // Only the low 16 bits of the 4-byte PLTE length are kept; the ring still holds
                // them from findChunk.
                paletteLength = ((window[windowPos]&0xff) << 8) + (window[(windowPos + 1) % window.length]&0xff);
            }
            catch(Exception e)
            {
                return;
            }
        }
        
        // A pal.png entry must be the palette data plus 4 bytes, which land on the chunk's CRC. A
        // 16-colour palette (48 bytes) needs a 52-byte entry, and any other size leaves the slot
        // unset.
        if(paletteLengths[paletteIndex] - 0x4 != paletteLength)
            return;
        
        try 
        {
            in = GameCanvas.instance.getClass().getResourceAsStream("/pal.png");
            in.skip(paletteOffsets[paletteIndex]);
            
            // Overwrites the palette data and the following CRC in place. The image size is
            // unchanged, so the same resourceSizes length is decoded.
            in.read(buffer, markerOffset, paletteLengths[paletteIndex]);
            in.close();
            
            if(spriteFlags == null || (spriteFlags[resourceIndex] & 1) == 0)
            {
                try
                {
                    tempFrames[index] = Image.createImage(buffer, 0, resourceSizes[resourceIndex]);
                    frameWidths[resourceIndex][0] = (short)((Image)tempFrames[index]).getWidth();
                }
                catch(Exception e) 
                {

                }
            }
            else
            {
                tempFrames[index] = new Sprite(Image.createImage(buffer, 0, resourceSizes[resourceIndex]));
                frameWidths[resourceIndex][0] = (short)((Sprite)tempFrames[index]).getWidth();
            }
            
        }
        catch (Exception e)  
        {
            try 
            {
                in.close();
            }
            catch (Exception e2) {}
        }
    
        // Reached even when decoding fails, so the next call for this resource skips rereading the
        // file. The early returns above skip this line.
        currentIndex = resourceIndex;
    }
    
    /**
     * Draws entry index of spriteLayouts using frame frame of its resource, clipped to the entry's
     * region. transformFlags goes to Sprite.setTransform, and bit 0x2 (Sprite.TRANS_MIRROR) also
     * flips the source rectangle. Nothing is drawn if the resource is not loaded, and index or
     * frame errors are swallowed.
     */
    public static void drawSprite(final int index, final int x, final int y, final int frame, final int transformFlags)
    {
        int spriteX = 0, spriteY = 0, clipX = 0, clipY = 0; 
        final short[] spriteEntry = spriteLayouts[index];
        
        if(loadedImages[spriteEntry[0]] == null)
            return;
        
        try 
        {
            switch(spriteEntry.length)
            {
                case 1:
                    spriteX = x;
                    spriteY = y;
                    break;

                case 5:
                    spriteX = x - spriteEntry[1];
                    spriteY = y - spriteEntry[2];
                    clipX = x;
                    clipY = y;
                    break;

                // Example {33, 39, 0, 31, 58, 13, 52} at (100, 150): the clip is at (87, 98), size
                // 31 by 58, and the image is at (100-39-13, 150-0-52) = (48, 98), so sheet x 39
                // lands at 87.
                case 7:
                    clipX = x - spriteEntry[5];
                    clipY = y - spriteEntry[6];
                    spriteX = x - spriteEntry[1] - spriteEntry[5];
                    spriteY = y - spriteEntry[2] - spriteEntry[6];
                    break;

                default:
                    return;
            }
            
            // Mirrored, the region starts at imageWidth - srcX - w and the anchor is measured from
            // the right. With the entry above, a 120-pixel-wide image and x 100, the clip is at
            // 82, the image at 100-50-18 = 32, and 32+50 = 82.
            if(spriteEntry.length == 7)
            {
                if((transformFlags & 0x2) != 0)
                { 
                    clipX = x - (spriteEntry[3] - spriteEntry[5]);
                    spriteX = x - (frameWidths[spriteEntry[0]][0] - spriteEntry[1] - spriteEntry[3]) - (spriteEntry[3] - spriteEntry[5]);
                }
            }
            else if(spriteEntry.length != 1)
            {
                if((transformFlags & 0x2) != 0)
                    spriteX = x - (frameWidths[spriteEntry[0]][0] - spriteEntry[1] - spriteEntry[3]);
            }
            
            // One-element entries leave the caller's clip in place; drawText depends on this to
            // clip each glyph.
            if(spriteEntry.length != 1)
            {
                graphics.setClip(clipX, clipY, spriteEntry[3], spriteEntry[4]);   
                graphics.clipRect(clipX, clipY, spriteEntry[3], spriteEntry[4]);
            }
            
            if(spriteFlags != null && (spriteFlags[spriteEntry[0]] & 1) != 0)
            {
                Sprite sprite = ((Sprite)loadedImages[spriteEntry[0]][frame]);
                sprite.setTransform(transformFlags);
                sprite.setPosition(spriteX, spriteY);
                sprite.paint(graphics);
            }
            else 
                graphics.drawImage((Image)loadedImages[spriteEntry[0]][frame], spriteX, spriteY, Graphics.TOP | Graphics.LEFT);
            
            // Each draw ends with the clip reset to the 208 by 208 area, so clips never carry from
            // one draw to the next.
            graphics.setClip(0, 0, 208, 208);
            graphics.clipRect(0, 0, 208, 208);
        }
        catch(ArrayIndexOutOfBoundsException ex)
        {

        }
        catch(Exception ex)
        {

        }
    }
    
    /**
     * Sum of base glyph widths in pixels; accents add nothing. In font 0, "B0" measures 6 + 7 =
     * 13.
     */
    public static int measureText(final int fontIndex, final String text)
    {
        int textLength, i, length = 0;
        
        for(i = 0, textLength = text.length(); i < textLength; ++i) 
        {
            // Low byte only, so an accented letter is as wide as its base letter.
            length += glyphTable[fontIndex][mapCharacter(text.charAt(i)) & 0xff][1];
        }
        
        return length;   
    }
    
    /**
     * Draws text at x, y. Bit 1 centres on x, bit 2 right-aligns on x, and bits 8 and 16 lift
     * glyphs by the full or half ascent. Bits 8 and up pick the frame, that is the palette
     * variant, of the font image.
     */
    public static void drawText(final Graphics graphics, final int fontIndex, final String text, int x, int y, final int flags)
    {
        int begin, length, glyph = 0, accentPass, code = 0, offset, saveX, saveY;
        int startX = x, frame = flags >> 8;
        // The caller's Graphics is installed for drawSprite and restored at the end.
        Graphics previousGraphics = TextRenderer.graphics;
        
        TextRenderer.graphics = graphics;
        
        begin = 0;
        accentPass = 0;
        saveX = 0;
        saveY = 0;

        if((flags & 1) != 0)
            x = startX - (measureText(fontIndex, text) / 2);
        else if((flags & 2) != 0)
            x = startX - measureText(fontIndex, text);
        
        for(length = text.length(); begin < length; ) 
        {
            if(accentPass == 0)
                code = mapCharacter(text.charAt(begin));
            
            // Second pass of an accented character: the accent is drawn shifted over the base glyph
            if(accentPass != 0)
            {
                x += accentOffsets[fontIndex][accentGroup][0];
                y += accentOffsets[fontIndex][accentGroup][1];
            }
            
            // Glyphs starting at x 208 or more are skipped but still advance x.
            if(x < 208)
            {
                glyph = code & 0xff;
                
                offset = ((flags & 8) != 0) ? ((glyphTable[fontIndex][glyph][4] - fontAscent[fontIndex])) : 
                ((flags & 16) != 0) ? ((glyphTable[fontIndex][glyph][4] - (fontAscent[fontIndex] >> 1))) : glyphTable[fontIndex][glyph][4];
                
                // Limits drawing to this glyph's cell: its width, its row height, and the current
                // offset.
                graphics.setClip(x, y + offset, glyphTable[fontIndex][glyph][1], glyphTable[fontIndex][glyph][3]);
                
                // Shifts the sheet so the glyph's cell lands at the clip. For '0' in font 0 at
                // (20, 30), the sheet goes to (20-34, 30-44).
                drawSprite(fontIds[fontIndex], x - glyphTable[fontIndex][glyph][0], y - glyphTable[fontIndex][glyph][2] + offset, frame, 0);
            }
            
            // An accented code first draws its base letter. It then saves the position after that
            // letter, keeps x, and loops again with the accent glyph, which accentOffsets shifts.
            if(code > 0xff)
            {
                accentPass = 1;
                saveX = x + glyphTable[fontIndex][glyph][1];
                saveY = y;
                code = (code >> 8);
            }
            else
            {
                // After the accent, position jumps to the saved point, so the accent never moves
                // the pen.
                if(accentPass != 0)
                {
                    accentPass = 0;
                    x = saveX;
                    y = saveY;
                }
                else
                    x += glyphTable[fontIndex][glyph][1];
                
                ++begin;
            }
        }
        
        // Only the clip is restored here; drawSprite has already reset it after each glyph.
        graphics.setClip(0, 0, 208, 208);
        TextRenderer.graphics = previousGraphics;
    }
    
    // Returns the glyph index; accented characters carry the accent glyph in the second byte
    private static int mapCharacter(int character)
    {
        // Letters map to 0-51 and digits to 52-61. Symbols have fixed slots, and anything
        // unlisted, space included, maps to 96. Accented letters return the accent glyph (83-87,
        // the same slots as ` ´ ^ ~ ¨) shifted left 8 bits, plus the base letter, and set
        // accentGroup. For example 'é' gives (84 << 8) + 30 with accentGroup 6.
        int key = -1;
        
        if(character >= 65 && character <= 90)
            key = character - 65;
        else if(character >= 97 && character <= 122)
            key = character - 97 + 26;
        else if(character >= 48 && character <= 57)
            key = character - 48 + 52;
        else if(character >= 192 && character <= 196)            // À-Ä
        {
            // The low byte stays 0, which is 'A', so Ä becomes 87 << 8 with accentGroup 0.
            key = 83 + (character - 192);
            accentGroup = 0;
            key <<= 8;
        }
        else if(character >= 200 && character <= 202)            // È-Ê
        {
            key = 83 + (character - 200);
            accentGroup = 1;
            key <<= 8;
            key += 0x4;
        }
        else if(character == 203)                               // Ë
        {
            accentGroup = 1;
            return (87 << 8) + 0x4;
        }
        else if(character >= 204 && character <= 206)           // Ì-Î
        {
            key = 83 + (character - 204);
            accentGroup = 2;
            key <<= 8;
            key += 8;
        }
        else if(character == 207)                               // Ï
        {
            accentGroup = 2;
            return (87 << 8) + 8;
        }
        else if(character >= 210 && character <= 214)            // Ò-Ö
        {
            key = 83 + (character - 210);
            accentGroup = 3;
            key <<= 8;
            key += 0xe;
        }
        else if(character >= 217 && character <= 219)           // Ù-Û
        {
            key = 83 + (character - 217);
            accentGroup = 4;
            key <<= 8;
            key += 0x14;
        }
        else if(character == 220)                               // Ü
        {
            accentGroup = 4;
            return (87 << 8) + 0x14;
        }
        else if(character >= 224 && character <= 228)           // à-ä
        {
            key = 83 + (character - 224);
            accentGroup = 5;
            key <<= 8;
            key += 0x1a;
        }
        else if(character >= 232 && character <= 234)            // è-ê
        {
            key = 83 + (character - 232);
            accentGroup = 6;
            key <<= 8;
            key += 0x1e;
        }
        else if(character == 235)                               // ë
        {
            accentGroup = 6;
            return (87 << 8) + 0x1e;
        }
        else if(character >= 236 && character <= 238)           // ì-î
        {
            key = 83 + (character - 236);
            accentGroup = 7;
            key <<= 8;
            // ì to î take glyph 81 as their base rather than 'i' (34); only these characters
            // produce 81.
            key += 0x51;
        }
        else if(character == 239)                               // ï
        {
            accentGroup = 7;
            return (87 << 8) + 0x51;
        }
        else if(character >= 242 && character <= 246)            // ò-ö
        {
            key = 83 + (character - 242);
            accentGroup = 8;
            key <<= 8;
            key += 0x28;
        }
        else if(character >= 249 && character <= 251)           // ù-û
        {
            key = 83 + (character - 249);
            accentGroup = 9;
            key <<= 8;
            key += 0x2e;
        }
        else if(character == 252)                               // ü
        {
            accentGroup = 9;
            return (87 << 8) + 0x2e;
        }
        else if(character == 209)                               // Ñ
            key = 62;
        else if(character == 241)                               // ñ
            key = 63;
        else if(character == 199)                               // Ç
            key = 64;
        else if(character == 231)                               // ç
            key = 65;
        else if(character == 223)                               // ß
            key = 66;
        else if(character == 33)                                // !
            key = 67;
        else if(character == 34)                                // "
            key = 68;
        else if(character == 40)                                // (
            key = 69;
        else if(character == 41)                                // )
            key = 70;
        else if(character == 46)                                // .
            key = 71;
        else if(character == 44)                                // ,
            key = 72;
        else if(character == 47)                                // /
            key = 73;
        else if(character == 58)                                // :
            key = 74;
        else if(character == 59)                                // ;
            key = 75;
        else if(character == 63)                                // ?
            key = 76;
        else if(character == 95)                                // _
            key = 77;
        else if(character == 161)                               // ¡
            key = 78;
        else if(character == 191)                               // ¿
            key = 79;
        else if(character == 45)                                // -
            key = 80;
        else if(character == 43)                                // +
            key = 82;
        else if(character == 39)                                // '
            key = 88;
        else if(character == 96)                                // `
            key = 83;
        else if(character == 180)                               // ´
            key = 84;
        else if(character == 94)                                // ^
            key = 85;
        else if(character == 126)                               // ~
            key = 86;
        else if(character == 168)                               // ¨
            key = 87;
        else if(character == 185)                               // ¹
            key = 89;
        else if(character == 176)                               // °
            key = 90;
        else if(character == 42)                                // *
            key = 91;
        else if(character == 35)                                // #
            key = 92;
        else if(character == 36)                                // $
            key = 94;
        else
            key = 96;
        
        // Callers use & 0xff for the base glyph and >> 8 for the accent, which is 0 when there is
        // none.
        return key;
    }
    
    /**
     * Wraps the listed strings to width and draws one line every lineSpacing pixels. Each line's
     * colour byte becomes the font frame through flags bits 8 and up.
     */
    public static void drawParagraph(final Graphics graphics, final int[] strings, final byte[] stringColors, final int x, final int y, final int width, final int fontIndex, final int lineSpacing, final int flags)
    {
        int key, resolvedY = y;
        
        wrapText(strings, stringColors, width, fontIndex);
        
        if(wrappedLines == null)
            return;
        
        for(key = 0; key < wrappedLines.length; ++key)
        {
            if(wrappedLines[key] == null)
                break;
            
            // Lines come from the shared wrappedLines array, so they stay valid only until the
            // next wrap.
            drawText(graphics, fontIndex, wrappedLines[key], x, resolvedY, flags | (lineColors[key] << 8));
            resolvedY += lineSpacing;
        }
    }
    
    /**
     * Breaks each string of Main.texts at spaces into lines no wider than width where possible,
     * and starts a new line for every string. A word longer than width stays whole on its own
     * line. With font 0 and width 20, "AB CD" becomes "AB " and "CD".
     */
    private static void wrapText(int[] strings, byte[] stringColors, int width, int fontIndex)
    {
        int i, j, key, glyph, lastSpace = 0, currentLineLength = 0, lineStart = 0;
        byte line = 0;
        String string;
        
        for(i = 0; i < wrappedLines.length; ++i) 
            wrappedLines[i] = null;
        
        for(i = 0; i < strings.length; ++i) 
        {
            for(j = 0, string = Main.texts[strings[i]]; j < string.length(); ) 
            {
                // A space, or the last character, becomes the break point only while the line is
                // still under width, or when the line's first word is already wider.
                if(string.charAt(j) == ' ' || j + 1 == string.length()) 
                {
                    if(currentLineLength < width || lastSpace == lineStart) 
                        lastSpace = j + 1;
                }

                // The line is cut at the last break point once a space arrives at or past width,
                // or when the string ends.
                if(string.charAt(j) == ' ' && currentLineLength >= width || j + 1 == string.length()) 
                {
                    wrappedLines[line] = string.substring(lineStart, lastSpace);
                    lineColors[line] = stringColors[i];
                    currentLineLength = 0;
                    
                    // The new line starts with the text already passed after the break, so its
                    // width is measured again from those characters.
                    for(key = lastSpace; key < j; ++key) 
                    {
                        glyph = mapCharacter(string.charAt(key)) & 0xff;
                        currentLineLength += glyphTable[fontIndex][glyph][1];
                    }
                    
                    ++line;
                    lineStart = lastSpace;
                    lastSpace = j + 1;
                }
                
                if(j < string.length()) 
                {
                    glyph = mapCharacter(string.charAt(j)) & 0xff;
                    currentLineLength += glyphTable[fontIndex][glyph][1];
                }
                
                ++j;
               
                // Whatever follows the last cut becomes the final line of this string.
                if(j >= string.length() && lineStart < j) 
                {
                    wrappedLines[line] = string.substring(lineStart, j);
                    lineColors[line] = stringColors[i];

                    ++line;
                }
            }
            
            // Resets the counters so the next string starts on a fresh line.
            lineStart = 0;
            lastSpace = 0;
            currentLineLength = 0;
        }
        
        lineCount = line;
    }
    
    /**
     * Empties both queues; flushQueues never does this, so it must be called before each frame's
     * queueDraw calls.
     */
    public static void clearQueues()
    {
        int queue;
        
        for(queue = 0; queue < queueSlots; ++queue)
            queueLengths[queue] = 0;
    }
    
    // Inserts the draw into the queue kept sorted by y
    public static void queueDraw(final int spriteIndex, final int queue, final int x, final int y, final int frame, final int transformFlags)
    {
        int i, j, key = 0;
        short[][] entries = drawQueues[queue];
        
        // A full queue silently drops the draw.
        if(queueLengths[queue] == maxQueueSize)
            return;
        
        // Stops after every entry with the same or smaller y, so equal y values keep their
        // insertion order. With ys [10, 30], a new 30 goes to slot 2 and a 20 goes to slot 1.
        while(key < queueLengths[queue] && y >= entries[key][2])
            ++key;
        
        // Shifts the tail one slot toward the end. Because the queue is not full, the last write
        // stays within the 50 slots.
        for(i = queueLengths[queue] - 1; i >= key; --i)
        {
            for(j = 0; j < 5; ++j)
                entries[i + 1][j] = entries[i][j];
        }
        
        entries[key][0] = (short)spriteIndex;
        entries[key][1] = (short)x;
        entries[key][2] = (short)y;
        entries[key][3] = (short)frame;
        entries[key][4] = (short)transformFlags;
        
        ++queueLengths[queue];
    }
    
    /**
     * Draws queue 0 and then queue 1, each in ascending y, so later entries cover earlier ones.
     * The queues are left intact.
     */
    public static void flushQueues()
    {
        int queue, i;
        short[][] entries;

        graphics.setColor(0xffffff);
        
        for(queue = 0; queue < queueSlots; ++queue)
        {
            for(i = 0; i < queueLengths[queue]; ++i)
            {
                entries = drawQueues[queue];
                
                drawSprite(entries[i][0], entries[i][1], entries[i][2], entries[i][3], entries[i][4]);
            }
        }
    }
}
