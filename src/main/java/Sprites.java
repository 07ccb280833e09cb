import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Sprites {

    // Bit sets over resource indices: what was loaded last time and what is wanted next.
    public static int[] lastMask = new int[4];

    public static int[] pendingMask = new int[4];

    public static int pendingCount = 0;

    public static byte[] scratchBuffer = null;

    public static byte[] searchWindow = new byte[6];

    public static int paletteStart;

    public static int paletteLength;

    public static int lastLoadedIndex;

    public static Object[] tempObjects;

    public static final byte[] paletteChunkTag = {80, 76, 84, 69};

    public static final byte[] headerChunkTag = {73, 72, 68, 82};

    public static short[][] imageWidths;

    public static byte[][][] imageKeys;

    public static final String[] resourcePaths = {
        "/Craig_circuitselection.png", "/BigFnt.png", "/Craig_car.png",
        "/Craig_car_rival.png", "/Craig_cloudysky.png", "/Craig_sunshinesky.png",
        "/Craig_Perth.png", "/Craig_genericCity.png", "/Craig_Brisbane.png",
        "/Craig_landscape.png", "/Craig_Bathurst.png", "/Craig_VMelbourne.png",
        "/Craig_elements.png", "/SmallFnt.png", "/Craig_menubackground.png",
        "/Craig_banner.png", "/Trama.png", "/GUI_Elems.png",
        null, null, null, null,
        "/Craig_scoreboards.png", "/Craig_Titlescreen.png", "/Craig_stone.png",
        "/Craig_arbusto_marron.png", null, "/Craig_bluesky.png",
        "/LogoVodafone.png", "/Craig_candado.png", "/LogoPlayerX.png",
        "/LogoTyphon.png", "/Craig_arbustopeq.png", "/Craig_tree.png",
        "/Craig_V8a.png", "/Craig_V8b.png", "/Craig_winscreen.png",
        "/Craig_semaforo.png", "/Craig_arbusto_verde.png", "/Craig_track1.png",
        "/Craig_track2.png", "/Craig_track3.png", "/Craig_track4.png",
        "/Craig_track5.png", "/Craig_track6.png", "/Craig_track7.png",
        "/Craig_track8.png", "/Craig_track9.png", "/Craig_track10.png",
        "/Craig_track11.png", "/Craig_track12.png", "/Craig_track13.png",
        "/Craig_track14.png", "/Craig_flechascurvas.png", "/Craig_roadtexture.png",
        "/Craig_title.png"
    };

    public static boolean usePackedAtlas = false;

    // Bit 0 set: the resource is held as a Sprite instead of an Image.
    public static final byte[] spriteFlags = {
        0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 1, 0, 0
    };

    public static final int[] resourceSizes = {
        0, 2784, 3176, 10262, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 1213, 0, 0, 0, 331, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 473, 419,
        0, 428, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 349, 0, 0
    };

    public static final short[][] spriteDefs = {
        {3, 71, 0, 83, 60, 40, 48}, {3, 0, 0, 70, 58, 36, 47},
        {3, 67, 60, 79, 57, 38, 45}, {3, 0, 60, 67, 55, 34, 44},
        {3, 60, 118, 71, 51, 34, 40}, {3, 0, 118, 60, 49, 30, 39},
        {3, 55, 169, 64, 45, 31, 36}, {3, 0, 169, 54, 44, 27, 35},
        {3, 131, 184, 55, 38, 27, 31}, {3, 132, 146, 46, 37, 23, 30},
        {3, 146, 115, 44, 31, 22, 25}, {3, 146, 85, 38, 30, 19, 24},
        {3, 177, 61, 35, 25, 17, 20}, {3, 146, 61, 31, 24, 16, 19},
        {3, 154, 30, 29, 20, 14, 16}, {3, 174, 11, 26, 19, 13, 15},
        {3, 154, 11, 20, 15, 10, 12}, {3, 174, 0, 16, 11, 8, 9},
        {3, 154, 0, 12, 7, 6, 6}, {3, 166, 0, 8, 5, 4, 4},
        {3, 183, 41, 18, 11, 18, 10}, {3, 183, 30, 18, 11, 18, 10},
        {2, 144, 0, 81, 60, 39, 48}, {2, 144, 0, 81, 60, 39, 48},
        {2, 71, 0, 73, 60, 34, 48}, {2, 0, 0, 71, 58, 36, 47},
        {34, 0, 0, 54, 17, 48, 15}, {35, 0, 0, 54, 17, 48, 15},
        {36}, {28, 0, 0, 168, 115, 84, 57},
        {1}, {13}, {14}, {30, 0, 0, 120, 96, 60, 48},
        {31, 0, 0, 168, 143, 84, 71}, {29, 0, 0, 32, 34, 16, 17},
        {27}, {0, 0, 0, 240, 97}, {53, 0, 0, 46, 46, 23, 0},
        {37, 0, 0, 32, 34, 0, -10}, {21, 0, 125, 84, 21},
        {21, 0, 146, 84, 21, 83, 0}, {39, 0, 0, 70, 66, 35, 33},
        {40, 0, 0, 91, 64, 45, 32}, {41, 0, 0, 101, 66, 50, 33},
        {42, 0, 0, 88, 70, 44, 35}, {43, 0, 0, 66, 72, 33, 36},
        {44, 0, 0, 68, 86, 34, 43}, {45, 0, 0, 80, 54, 40, 27},
        {46, 0, 0, 86, 60, 43, 30}, {47, 0, 0, 91, 80, 45, 38},
        {48, 0, 0, 58, 87, 29, 43}, {49, 0, 0, 69, 65, 34, 32},
        {50, 0, 0, 54, 82, 25, 39}, {51, 0, 0, 83, 60, 41, 28},
        {52, 0, 0, 75, 66, 37, 32}, {15, 0, 0, 240, 41},
        {6, 0, 68, 240, 37, 0, 36}, {6, 0, 0, 240, 68, 0, 104},
        {7, 0, 69, 240, 29, 0, 27}, {7, 0, 0, 240, 68, 0, 95},
        {8, 0, 102, 240, 35, 0, 34}, {8, 0, 0, 240, 102, 0, 110},
        {9, 0, 44, 240, 30, 0, 29}, {9, 0, 0, 240, 44, 0, 66},
        {10, 0, 28, 240, 50, 0, 49}, {10, 0, 0, 240, 28, 0, 51},
        {11, 0, 59, 240, 33, 0, 32}, {11, 0, 0, 240, 58, 0, 84},
        {33, 0, 0, 58, 106, 27, 90}, {33, 59, 0, 52, 96, 24, 81},
        {33, 111, 0, 46, 86, 21, 73}, {33, 157, 0, 42, 78, 19, 66},
        {33, 199, 0, 41, 70, 17, 59}, {33, 207, 70, 33, 63, 15, 53},
        {33, 179, 78, 28, 53, 12, 45}, {33, 155, 86, 24, 45, 10, 38},
        {33, 135, 87, 20, 36, 9, 30}, {33, 119, 86, 16, 28, 7, 24},
        {33, 106, 96, 12, 21, 6, 17}, {33, 98, 97, 9, 15, 4, 13},
        {25, 0, 0, 39, 29, 20, 22}, {25, 39, 0, 31, 23, 16, 17},
        {25, 70, 0, 25, 19, 13, 14}, {25, 95, 0, 20, 15, 10, 12},
        {25, 99, 15, 16, 12, 8, 8}, {25, 86, 19, 12, 10, 6, 7},
        {25, 75, 19, 10, 8, 5, 6}, {25, 66, 23, 8, 6, 4, 5},
        {25, 59, 23, 6, 4, 3, 3}, {25, 54, 23, 4, 3, 2, 3},
        {25, 50, 23, 3, 2, 2, 2}, {25, 47, 23, 2, 1, 1, 1},
        null, null,
        {12, 119, 95, 26, 40, 14, 35}, {12, 95, 95, 24, 36, 13, 32},
        {12, 73, 105, 22, 32, 12, 29}, {12, 53, 105, 20, 28, 11, 25},
        {12, 220, 0, 18, 26, 10, 24}, {12, 220, 26, 16, 24, 9, 22},
        {12, 220, 50, 14, 20, 8, 18}, {12, 220, 70, 12, 17, 7, 15},
        {12, 220, 87, 10, 13, 6, 12}, {12, 220, 100, 8, 11, 5, 10},
        {12, 220, 111, 6, 9, 4, 8}, {12, 220, 120, 4, 7, 3, 7},
        {12, 0, 0, 47, 117, 24, 115}, {12, 47, 0, 43, 105, 22, 103},
        {12, 90, 0, 39, 95, 20, 93}, {12, 129, 0, 35, 85, 18, 83},
        {12, 164, 0, 29, 77, 15, 75}, {12, 193, 0, 27, 70, 14, 69},
        {12, 197, 70, 23, 58, 12, 57}, {12, 179, 78, 19, 50, 10, 49},
        {12, 165, 77, 14, 39, 8, 38}, {12, 153, 85, 12, 34, 7, 33},
        {12, 145, 85, 8, 26, 5, 26}, {12, 147, 111, 6, 19, 4, 19},
        {32, 0, 0, 12, 7, 7, 6}, {32, 12, 0, 8, 6, 5, 6},
        {32, 20, 0, 6, 4, 4, 4}, {32, 20, 4, 4, 2, 3, 2},
        null, null, null, {24, 0, 0, 8, 4, 4, 3},
        {24, 8, 0, 6, 3, 3, 3}, {24, 14, 0, 4, 2, 2, 2},
        {24, 14, 2, 2, 1, 1, 1}, {24, 14, 2, 2, 1, 1, 1},
        {24, 14, 2, 2, 1, 1, 1}, {24, 14, 2, 2, 1, 1, 1},
        {24, 14, 2, 2, 1, 1, 1}, {24, 14, 2, 2, 1, 1, 1},
        {24, 14, 2, 2, 1, 1, 1}, {24, 14, 2, 2, 1, 1, 1},
        {24, 14, 2, 2, 1, 1, 1},
        {17, 27, 0, 13, 15, 0, 16}, {17, 40, 0, 12, 15, 13, 16},
        {17, 52, 0, 16, 11, 15, 12}, {17, 68, 0, 13, 15, 0, 16},
        {17, 0, 9, 6, 9, 4, 0}, {17, 6, 9, 6, 9, 1, 0},
        {16, 0, 0, 36, 36}, {55, 0, 0, 220, 69}, null, null,
        null, null, {22, 0, 136, 75, 31}, {21, 47, 107, 25, 18},
        {21, 0, 88, 72, 19}, {21, 0, 23, 96, 95}, {21, 0, 0, 84, 18},
        {21, 0, 107, 47, 18}, {22, 0, 106, 75, 30}, {22, 10, 0, 92, 33},
        {22, 10, 33, 92, 73}, {23}, {4}, {5},
        {54, 0, 0, 390, 191}, {38, 0, 0, 39, 29, 20, 22},
        {38, 39, 0, 31, 23, 16, 17}, {38, 70, 0, 25, 19, 13, 14},
        {38, 95, 0, 20, 15, 10, 12}, {38, 99, 15, 16, 12, 8, 8},
        {38, 86, 19, 12, 10, 6, 7}, {38, 75, 19, 10, 8, 5, 6},
        {38, 66, 23, 8, 6, 4, 5}, {38, 59, 23, 6, 4, 3, 3},
        {38, 54, 23, 4, 3, 2, 3}, {38, 50, 23, 3, 2, 2, 2},
        {38, 47, 23, 2, 1, 1, 1}, {32, 0, 0, 17, 11, 8, 10},
        {32, 17, 0, 13, 10, 6, 10}, {32, 30, 0, 11, 7, 5, 7},
        {32, 41, 0, 9, 5, 3, 5}, {32, 43, 5, 7, 4, 2, 4},
        {32, 38, 7, 5, 4, 2, 4}, {32, 34, 8, 4, 2, 1, 2},
        {32, 34, 8, 4, 2, 1, 2}, {32, 31, 9, 3, 2, 1, 2},
        {32, 31, 9, 3, 2, 1, 2}, {32, 28, 9, 3, 1, 1, 1},
        {32, 28, 9, 2, 1, 1, 1}
    };

    public static final byte[] fontIndices = {30, 31};

    public static final byte[][][] rowMetrics = {
        {
            {17, 17}, {17, 17}, {22, 17}, {22, 17}, {22, 17}, {25, 21},
            {24, 19}, {32, 27}
        },
        {
            {10, 10}, {10, 10}, {12, 10}, {12, 10}, {12, 10}, {15, 13},
            {15, 12}, {17, 15}
        }
    };

    public static final short[][][] kerningTable = {
        {
            {3, -5}, {2, -5}, {-4, -5}, {2, -5}, {1, -5}, {1, -1},
            {-1, -1}, {-4, -1}, {1, -1}, {-1, -1}, {2, -5}, {-1, -1},
            {1, -5}, {0, -2}, {0, -5}, {-2, -2}, {1, -5}, {-1, -2},
            {1, -5}, {0, -2}, {1, -5}, {-1, -2}
        },
        {
            {1, -3}, {0, -3}, {-2, -3}, {0, -3}, {0, -3}, {-1, -1},
            {-1, -1}, {-3, -1}, {-1, -1}, {-1, -1}, {0, -3}, {-1, -1},
            {0, -3}, {-1, -1}, {0, -3}, {-1, -1}, {0, -3}, {-1, -1},
            {0, -3}, {-1, -1}, {0, -3}, {-1, -1}
        }
    };

    public static final short[][][] glyphOffsets = {
        {
            {0, 14, 24, 36, 48, 59, 69, 82, 94, 97, 104, 115, 125},
            {0, 16, 28, 42, 52, 68, 79, 90, 103, 115, 128},
            {0, 18, 31, 44, 55, 64, 74, 84, 94, 105, 112, 122},
            {0, 9, 12, 17, 27, 34, 50, 59, 70, 80, 90, 96, 104, 112, 121},
            {0, 12, 28, 38, 50, 59, 70, 77, 87, 97, 108, 117},
            {0, 10, 22, 33, 44, 56, 65, 77, 87, 97, 100, 107, 114, 120},
            {0, 4, 7, 19, 22, 26, 34, 47, 50, 59, 72, 75, 88, 100, 105},
            {0, 12, 24, 35, 38, 50, 62, 72, 86, 97, 109, 126, 132}
        },
        {
            {0, 8, 14, 20, 27, 33, 39, 45, 52, 54, 59, 66, 72},
            {0, 8, 15, 22, 28, 36, 42, 47, 54, 61, 69},
            {0, 10, 17, 25, 33, 39, 44, 49, 54, 59, 64, 69},
            {0, 6, 8, 11, 17, 20, 29, 35, 41, 46, 51, 55, 59, 64, 70},
            {0, 6, 16, 22, 29, 34, 41, 45, 51, 58, 65, 71},
            {0, 6, 12, 18, 24, 31, 37, 43, 48, 54, 56, 60, 64, 68, 70},
            {0, 2, 9, 11, 13, 18, 26, 28, 34, 44, 46, 52, 58, 64, 70},
            {0, 7, 12, 14, 20, 25, 33, 41, 48, 54, 61, 67}
        }
    };

    public static final byte fontCount = (byte) rowMetrics.length;

    public static short[][][] glyphMetrics;

    public static byte[] fontSpacing = new byte[fontCount];

    public static byte[] fontHeight = new byte[fontCount];

    public static byte[] fontMaxAdvance = new byte[fontCount];

    public static byte[] fontMaxHeight = new byte[fontCount];

    public static Object[][] loadedResources;

    public static int[] atlasOffsets;

    public static int[] resourceBytes;

    public static int[] atlasLengths;

    public static byte resourceCount;

    public static byte paletteCount;

    public static int[] paletteOffsets;

    public static int[] paletteLengths;

    public static int progressTotal;

    public static int progressIndex;

    public static boolean repaintRequested;

    public static Graphics currentGraphics;

    public static int searchPos;

    public static int kerningRow;

    public static String[] wrappedLines;

    public static byte[] lineFlags;

    public static byte lineCount;

    public static byte queueCapacity;

    public static byte layerCount;

    public static short[][][] drawQueue;

    public static short[] layerEntryCounts;

    public static void loadAssets() {
        byte[] header = new byte[100];
        int i = 0;
        int font = 0;

        try {
            glyphMetrics = new short[rowMetrics.length][255][5];

            for (font = 0; font < fontCount; ++font) {

                try {
                    for (i = 0; i < 255; ++i) {
                        int glyph = charToGlyph(i) & 255;
                        int rowY = 0;
                        int rowStart = 0;

                        int row;
                        for (row = 0;
                                row < glyphOffsets[font].length - 1
                                && glyph
                                >= rowStart + glyphOffsets[font][row].length - 1;
                                ++row) {
                            rowStart += glyphOffsets[font][row].length - 1;
                            rowY += rowMetrics[font][row][0];
                        }

                        glyphMetrics[font][glyph][0] =
                                glyphOffsets[font][row][(glyph & 255) - rowStart];
                        glyphMetrics[font][glyph][1] =
                                (short)
                                (glyphOffsets[font][row][(glyph & 255) - rowStart + 1]
                                - glyphOffsets[font][row][(glyph & 255) - rowStart]);
                        glyphMetrics[font][glyph][2] = (short) rowY;
                        glyphMetrics[font][glyph][3] =
                                rowMetrics[font][row][0];
                        glyphMetrics[font][glyph][4] =
                                (short) (fontHeight[font] - rowMetrics[font][row][1]);
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }

        if (usePackedAtlas) {
            try {
                InputStream atlas;
                resourceCount =
                        (byte)
                        (atlas = GameCanvas.instance.getClass().getResourceAsStream("/gfx.png"))
                        .read();
                atlasOffsets = new int[resourceCount + 1];
                atlasLengths = new int[resourceCount];

                for (i = 0; i < resourceCount + 1; ++i) {
                    atlasOffsets[i] =
                            (atlas.read() << 24) + (atlas.read() << 16)
                            + (atlas.read() << 8) + atlas.read();
                    if (i > 0) {
                        atlasLengths[i - 1] = atlasOffsets[i] - atlasOffsets[i - 1];
                    }
                }

                resourceBytes = new int[resourceCount];

                for (i = 0; i < resourceCount; ++i) {
                    int chunk;
                    if (atlasLengths[i] > 1) {
                        atlas.read(header, 0, header.length);
                        chunk = findChunk(header, headerChunkTag, 0, 100);
                        int width =
                                (header[chunk] & 255) << 24 | (header[chunk + 1] & 255)
                                << 16 | (header[chunk + 2] & 255) << 8
                                | header[chunk + 3] & 255;
                        int height =
                                (header[chunk + 4] & 255) << 24 | (header[chunk + 5] & 255)
                                << 16 | (header[chunk + 6] & 255) << 8
                                | header[chunk + 7] & 255;
                        resourceBytes[i] = width * height;
                        atlas.skip(atlasLengths[i] - header.length);
                    } else {
                        resourceBytes[i] = 0;
                        chunk = 0;
                        atlas.skip(atlasLengths[i]);
                    }

                    if (chunk == -1) {
                        return;
                    }
                }

                atlas.close();
            } catch (Exception ignored) {
            }
        } else {
            try {
                resourceCount = (byte) resourcePaths.length;
                resourceBytes = new int[resourceCount];
                atlasLengths = new int[resourceCount];

                for (i = 0; i < resourceCount; ++i) {
                    int width = 0;
                    int height = 0;
                    if (resourcePaths[i] != null) {
                        InputStream stream;
                        if ((stream = GameCanvas.instance.getClass().getResourceAsStream(resourcePaths[i])) != null) {
                            atlasLengths[i] = resourceSizes[i];
                            stream.read(header, 0, header.length);
                            stream.close();
                            int chunk = findChunk(header, headerChunkTag, 0, 100);
                            width =
                                    (header[chunk] & 255) << 24 | (header[chunk + 1] & 255)
                                    << 16 | (header[chunk + 2] & 255) << 8
                                    | header[chunk + 3] & 255;
                            height =
                                    (header[chunk + 4] & 255) << 24 | (header[chunk + 5] & 255)
                                    << 16 | (header[chunk + 6] & 255) << 8
                                    | header[chunk + 7] & 255;
                        }

                        resourceBytes[i] = width * height;
                    }
                }
            } catch (Exception ignored) {
            }
        }

        imageWidths = new short[resourceCount][1];
        loadedResources = new Object[resourceCount][];
        imageKeys = new byte[resourceCount][2][];

        try {
            InputStream palettes;
            paletteCount =
                    (byte)
                    (palettes = GameCanvas.instance.getClass().getResourceAsStream("/pal.png"))
                    .read();
            paletteOffsets = new int[paletteCount + 1];
            paletteLengths = new int[paletteCount];

            for (i = 0; i < paletteCount + 1; ++i) {
                paletteOffsets[i] =
                        (palettes.read() << 24) + (palettes.read() << 16)
                        + (palettes.read() << 8) + palettes.read();
                if (i > 0) {
                    paletteLengths[i - 1] = paletteOffsets[i] - paletteOffsets[i
                            - 1];
                }
            }

            palettes.close();
        } catch (Exception ignored) {
        }
    }

    public static void setGraphics(Graphics graphics) {
        currentGraphics = graphics;
    }

    public static void setPendingIds(short[] ids) {
        for (int i = 0; i < pendingMask.length; ++i) {
            pendingMask[i] = 0;
        }

        countPendingIds(ids);
    }

    // Marks each id in the pending bit set, counting duplicates only once.
    private static void countPendingIds(short[] ids) {
        pendingCount = ids.length;

        for (int i = 0; i < ids.length; ++i) {
            if ((pendingMask[ids[i] >> 5] & 1 << (ids[i] & 31)) != 0) {
                --pendingCount;
            }

            pendingMask[ids[i] >> 5] |=
                    1 << (ids[i] & 31);
        }
    }

    public static void setImageKeys(int index, byte[] keys) {
        imageKeys[index][1] = keys;
    }

    public static void refreshResources() {
        byte word = 0;
        byte bit = 0;

        int mask;
        int j;
        int k;
        for (int res = 0; res < resourceCount; ++res) {
            mask = 1 << bit;
            if ((pendingMask[word] & mask) == 0) {
                if ((lastMask[word] & mask) != 0) {
                    if (imageKeys[res][0] != null) {
                        for (j = 0; j < loadedResources[res].length; ++j) {
                            loadedResources[res][j] = null;
                        }
                    }

                    loadedResources[res] = null;
                }
            } else if ((lastMask[word] & mask) != 0 && imageKeys[res][0] != null) {
                if (imageKeys[res][1] == null) {
                    // keep the first unpaletted copy, drop every other variant
                    int keptDefault = 0;

                    for (k = 0; k < imageKeys[res][0].length; ++k) {
                        if (imageKeys[res][0][k] == -1 && keptDefault == 0) {
                            keptDefault = 1;
                        } else {
                            loadedResources[res][k] = null;
                        }
                    }
                } else {
                    for (j = 0; j < imageKeys[res][0].length; ++j) {
                        for (k = 0;
                                k < imageKeys[res][1].length
                                && imageKeys[res][0][j] != imageKeys[res][1][k];
                                ++k) {
                        }

                        if (k >= imageKeys[res][1].length) {
                            loadedResources[res][j] = null;
                        }
                    }
                }
            }

            ++bit;
            if (bit >= 32) {
                bit = 0;
                ++word;
            }
        }

        System.gc();
        int[] order = new int[pendingCount];
        int[] sizes = new int[pendingCount];
        int count = 0;
        byte orderWord = 0;
        byte orderBit = 0;
        scratchBuffer = null;
        lastLoadedIndex = 65535;

        int n;
        for (int res = 0; res < resourceCount; ++res) {
            if ((pendingMask[orderWord] & 1 << orderBit) != 0) {
                order[count] = res;
                sizes[count] = resourceBytes[res];
                ++count;
            }

            ++orderBit;
            if (orderBit >= 32) {
                orderBit = 0;
                ++orderWord;
            }
        }

        // load the largest images first
        for (n = 0; n < pendingCount - 1; ++n) {
            for (int m = pendingCount - 2; m >= n; --m) {
                if (sizes[m] < sizes[m + 1]) {
                    int size = sizes[m];
                    sizes[m] = sizes[m + 1];
                    sizes[m + 1] = size;
                    int res = order[m];
                    order[m] = order[m + 1];
                    order[m + 1] = res;
                }
            }
        }

        progressIndex = 0;

        for (n = 0; n < pendingCount; ++n) {
            int resMask = 1 << order[n] % 32;
            byte resWord = (byte) (order[n] / 32);
            if ((pendingMask[resWord] & resMask) != 0) {
                if ((lastMask[resWord] & resMask) == 0) {
                    if (imageKeys[order[n]][1] == null) {
                        if (spriteFlags != null
                                && (spriteFlags[order[n]] & 1) != 0) {
                            loadedResources[order[n]] = new Sprite[1];
                        } else {
                            loadedResources[order[n]] = new Image[1];
                        }

                        loadedResources[order[n]][0] = loadImage(order[n]);
                    } else {
                        loadImageParts(order[n]);
                    }
                } else if (imageKeys[order[n]][0] != null || imageKeys[order[n]][1] != null) {
                    loadImageParts(order[n]);
                }
            }

            if (repaintRequested) {
                progressIndex = n;
                progressTotal = pendingCount;
                GameCanvas.instance.repaint();
                GameCanvas.instance.serviceRepaints();
            }
        }

        repaintRequested = false;

        for (n = 0; n < lastMask.length; ++n) {
            lastMask[n] = pendingMask[n];
            pendingMask[n] = 0;
        }

        for (n = 0; n < resourceCount; ++n) {
            imageKeys[n][0] = imageKeys[n][1];
            imageKeys[n][1] = null;
        }

        scratchBuffer = null;
    }

    public static Object loadImage(int resource) {
        Object result = null;
        InputStream stream = null;
        byte[] data = null;
        boolean loaded = false;

        try {
            if (usePackedAtlas) {
                (stream = GameCanvas.instance.getClass().getResourceAsStream("/gfx.png")).skip(atlasOffsets[resource]);
                data = new byte[atlasLengths[resource]];

                for (int offset = 0; offset < atlasLengths[resource];
                        offset += stream.read(data, offset, atlasLengths[resource] - offset)) {
                }

                result = Image.createImage(data, 0, data.length);
            } else {
                stream = GameCanvas.instance.getClass().getResourceAsStream(resourcePaths[resource]);
            }

            if (spriteFlags != null && (spriteFlags[resource] & 1) != 0) {
                // retries until memory allows the sprite to be created
                for (int counter = 0; !loaded;) {
                    try {
                        result = new Sprite(
                                usePackedAtlas
                                ? Image.createImage(data, 0, data.length)
                                : Image.createImage(resourcePaths[resource]));
                    } catch (Exception ignored) {
                    }

                    if (result != null) {
                        loaded = true;
                    } else {
                        System.gc();
                        Runtime.getRuntime().gc();
                    }
                }

                imageWidths[resource][0] = (short) ((Sprite) result).getWidth();
            } else {
                for (int counter = 0; !loaded && counter < 3;) {
                    try {
                        result = usePackedAtlas
                                ? Image.createImage(data, 0, data.length)
                                : Image.createImage(resourcePaths[resource]);
                    } catch (Exception ignored) {
                    }

                    if (result != null) {
                        loaded = true;
                    } else {
                        System.gc();
                        Runtime.getRuntime().gc();
                        ++counter;
                    }
                }

                imageWidths[resource][0] = (short) ((Image) result).getWidth();
            }

            stream.close();
        } catch (Exception e) {
            try {
                stream.close();
            } catch (Exception ignored) {
            }
        }

        return result;
    }

    // Builds the images for the requested palette keys, reusing already loaded variants.
    private static void loadImageParts(int index) {
        byte[] oldKeys = imageKeys[index][0];
        byte[] newKeys;
        if ((newKeys = imageKeys[index][1]) != null) {
            if (spriteFlags != null && (spriteFlags[index] & 1) != 0) {
                tempObjects = new Sprite[newKeys.length];
            } else {
                tempObjects = new Image[newKeys.length];
            }
        } else if (spriteFlags != null && (spriteFlags[index] & 1) != 0) {
            tempObjects = new Sprite[1];
        } else {
            tempObjects = new Image[1];
        }

        boolean needsLoad;
        int i;
        if (oldKeys != null && newKeys == null) {
            for (i = 0;
                    i < oldKeys.length && oldKeys[i] != -1;
                    ++i) {
            }

            if (i < oldKeys.length) {
                tempObjects[0] = loadedResources[index][i];
            } else {
                tempObjects[0] = loadImage(index);
            }
        } else {
            for (i = 0; i < newKeys.length; ++i) {
                needsLoad = false;
                int j;
                if (oldKeys == null) {
                    if (newKeys[i] == -1) {
                        if (loadedResources[index] == null) {
                            loadedResources[index] = new Object[1];
                        }

                        if (loadedResources[index][0] == null) {
                            loadedResources[index][0] = loadImage(index);
                        }

                        tempObjects[i] = loadedResources[index][0];
                    } else {
                        needsLoad = true;
                    }
                } else {
                    for (j = 0;
                            j < oldKeys.length && newKeys[i] != oldKeys[j];
                            ++j) {
                    }

                    if (j < oldKeys.length) {
                        tempObjects[i] = loadedResources[index][j];
                    } else {
                        for (j = 0;
                                j < i && newKeys[j] != newKeys[i];
                                ++j) {
                        }

                        if (j < i) {
                            tempObjects[i] = tempObjects[j];
                        } else {
                            needsLoad = true;
                        }
                    }
                }

                if (needsLoad) {
                    if (newKeys[i] == -1) {
                        tempObjects[i] = loadImage(index);
                    } else {
                        loadPaletteImage(index, newKeys[i], i);
                    }
                }
            }
        }

        loadedResources[index] = tempObjects;
    }

    // Returns the position right after the 4-byte chunk tag, or -1 if it is not found.
    private static int findChunk(byte[] data, byte[] pattern, int start, int length) {
        int found = -1;

        int pos;
        for (pos = 0; pos < 6; ++pos) {
            searchWindow[pos] = 0;
        }

        searchPos = 0;

        for (pos = start;
                found == -1 && pos < start + length;
                ++pos) {
            searchWindow[searchPos] = data[pos];
            searchPos = (byte) ((searchPos + 1) % 6);

            int matched;
            for (matched = 0;
                    matched < 4
                    && searchWindow[(searchPos + 2 + matched) % 6]
                    == pattern[matched];
                    ++matched) {
            }

            if (matched == 4) {
                found = pos + 1;
            }
        }

        return found;
    }

    // Creates a recoloured copy of a PNG by replacing its PLTE chunk with a palette from /pal.png.
    private static void loadPaletteImage(int resource, int palette, int slot) {
        InputStream paletteStream = null;
        if (scratchBuffer == null || scratchBuffer.length < resourceSizes[resource]) {
            scratchBuffer = new byte[resourceSizes[resource]];
        }

        if (resource != lastLoadedIndex) {
            try {
                InputStream source;
                if (usePackedAtlas) {
                    (source = GameCanvas.instance.getClass().getResourceAsStream("/gfx.png")).skip(atlasOffsets[resource]);
                } else {
                    source = GameCanvas.instance.getClass().getResourceAsStream(resourcePaths[resource]);
                }

                for (int offset = 0; offset < resourceSizes[resource];
                        offset += source.read(scratchBuffer, offset, resourceSizes[resource] - offset)) {
                }

                source.close();
                paletteStart = findChunk(scratchBuffer, paletteChunkTag, 0, resourceSizes[resource]);
                if (paletteStart == -1) {
                    return;
                }

                paletteLength =
                        (searchWindow[searchPos] & 255) << 8 | searchWindow[(searchPos + 1)
                        % 6] & 255;
            } catch (Exception e) {
                return;
            }
        }

        if (paletteLengths[palette] - 4 != paletteLength) {
            return;
        }

        try {
            (paletteStream = GameCanvas.instance.getClass().getResourceAsStream("/pal.png")).skip(paletteOffsets[palette]);
            paletteStream.read(scratchBuffer, paletteStart, paletteLengths[palette]);
            paletteStream.close();
            if (spriteFlags != null && (spriteFlags[resource] & 1) != 0) {
                tempObjects[slot] =
                        new Sprite(Image.createImage(scratchBuffer, 0, resourceSizes[resource]));
                imageWidths[resource][0] = (short) ((Sprite) tempObjects[slot]).getWidth();
            } else {
                try {
                    tempObjects[slot] = Image.createImage(scratchBuffer, 0, resourceSizes[resource]);
                    imageWidths[resource][0] = (short) ((Image) tempObjects[slot]).getWidth();
                } catch (Exception ignored) {
                }
            }
        } catch (Exception e) {
            try {
                paletteStream.close();
            } catch (Exception ignored) {
            }
        }

        lastLoadedIndex = resource;
    }

    public static void drawSprite(int spriteId, int x, int y, int frame, int flags) {
        short[] def = spriteDefs[spriteId];
        if (loadedResources[def[0]] == null) {
            return;
        }

        try {
            int drawX;
            int drawY;
            int clipY;
            int clipX;
            switch (def.length) {
                case 1:
                    drawX = x;
                    drawY = y;
                    clipY = 0;
                    clipX = 0;
                    break;
                case 5:
                    clipY = y;
                    clipX = x;
                    drawX = x - def[1];
                    drawY = y - def[2];
                    if ((flags & 2) != 0) {
                        drawX = x - (imageWidths[def[0]][0] - def[1] - def[3]);
                    }
                    break;
                case 7:
                    clipY = y - def[6];
                    clipX = x - def[5];
                    drawX = x - def[1] - def[5];
                    drawY = y - def[2] - def[6];
                    if ((flags & 2) != 0) {
                        drawX = x - (imageWidths[def[0]][0] - def[1] - def[3]) - (def[3] - def[5]);
                        clipX = x - (def[3] - def[5]);
                    }
                    break;
                default:
                    return;
            }

            if (def.length != 1) {
                currentGraphics.setClip(clipX, clipY, def[3], def[4]);
                currentGraphics.clipRect(clipX, clipY, def[3], def[4]);
            }

            if (spriteFlags != null && (spriteFlags[def[0]] & 1) != 0) {
                Sprite sprite;
                (sprite = (Sprite) loadedResources[def[0]][frame])
                        .setTransform(flags);
                sprite.setPosition(drawX, drawY);
                sprite.paint(currentGraphics);
            } else {
                currentGraphics.drawImage(
                        (Image) loadedResources[def[0]][frame], drawX, drawY, Graphics.TOP | Graphics.LEFT);
            }

            currentGraphics.setClip(0, 0, 240, 320);
            currentGraphics.clipRect(0, 0, 240, 320);
        } catch (ArrayIndexOutOfBoundsException ignored) {
        } catch (Exception ignored) {
        }
    }

    public static int stringWidth(int font, String text) {
        int width = 0;
        int length = text.length();

        for (int i = 0; i < length; ++i) {
            width += glyphMetrics[font][charToGlyph(text.charAt(i)) & 255][1];
        }

        return width;
    }

    public static void drawString(Graphics graphics, int font, String text, int x, int y, int flags) {
        int index = 0;
        int penX = x;
        int resumeX = 0;
        int resumeY = 0;
        int penY = y;
        int length = text.length();
        boolean accent = false;
        int glyph = 0;
        int cell = 0;
        int frame = flags >> 8;
        Graphics previous = currentGraphics;
        currentGraphics = graphics;
        if ((flags & 1) != 0) {
            penX -= stringWidth(font, text) / 2;
        } else if ((flags & 2) != 0) {
            penX -= stringWidth(font, text);
        }

        while (index < length) {
            if (!accent) {
                glyph = text.charAt(index);
                glyph = charToGlyph(glyph);
            }

            if (accent) {
                penX += kerningTable[font][kerningRow][0];
                penY += kerningTable[font][kerningRow][1];
            }

            if (penX < 240) {
                cell = glyph & 255;
                int offsetY = 0;
                if ((flags & 8) != 0) {
                    offsetY = glyphMetrics[font][cell][4] - fontSpacing[font];
                } else if ((flags & 16) != 0) {
                    offsetY = glyphMetrics[font][cell][4] - (fontSpacing[font] >> 1);
                } else {
                    offsetY = glyphMetrics[font][cell][4];
                }

                graphics.setClip(penX, penY + offsetY, glyphMetrics[font][cell][1], glyphMetrics[font][cell][3]);
                drawSprite(fontIndices[font], penX - glyphMetrics[font][cell][0], penY - glyphMetrics[font][cell][2] + offsetY, frame, 0);
            }

            if (glyph > 255) {
                // base letter drawn; the accent in the high byte is drawn next over it
                accent = true;
                resumeX = penX + glyphMetrics[font][cell][1];
                resumeY = penY;
                glyph >>= 8;
            } else {
                if (accent) {
                    accent = false;
                    penX = resumeX;
                    penY = resumeY;
                } else {
                    penX += glyphMetrics[font][cell][1];
                }

                ++index;
            }
        }

        graphics.setClip(0, 0, 240, 320);
        currentGraphics = previous;
    }

    // Maps a character code to its glyph; accented letters carry the base glyph in the
    // low byte and the accent glyph in the high byte, and set kerningRow for the accent.
    private static int charToGlyph(int code) {
        int out = 0;
        if (code >= 65 && code <= 90) {
            out = out | code - 65;
        } else if (code >= 97 && code <= 122) {
            out = out | code - 97 + 26;
        } else if (code >= 48 && code <= 57) {
            out = out | code - 48 + 52;
        } else if (code >= 192 && code <= 196) {
            kerningRow = 0;
            out = out | code - 192 + 83 << 8;
        } else if (code >= 200 && code <= 202) {
            kerningRow = 1;
            out = out | code - 200 + 83 << 8;
            out |= '\u0004';
        } else if (code == 203) {
            kerningRow = 1;
            out = out | 'W' << 8;
            out |= '\u0004';
        } else if (code >= 204 && code <= 206) {
            kerningRow = 2;
            out = out | code - 204 + 83 << 8;
            out |= '\b';
        } else if (code == 207) {
            kerningRow = 2;
            out = out | 'W' << 8;
            out |= '\b';
        } else if (code >= 210 && code <= 214) {
            kerningRow = 3;
            out = out | code - 210 + 83 << 8;
            out |= '\u000e';
        } else if (code >= 217 && code <= 219) {
            kerningRow = 4;
            out = out | code - 217 + 83 << 8;
            out |= '\u0014';
        } else if (code == 220) {
            kerningRow = 4;
            out = out | 'W' << 8;
            out |= '\u0014';
        } else if (code >= 224 && code <= 228) {
            kerningRow = 5;
            out = out | code - 224 + 83 << 8;
            out |= '\u001a';
        } else if (code >= 232 && code <= 234) {
            kerningRow = 6;
            out = out | code - 232 + 83 << 8;
            out |= '\u001e';
        } else if (code == 235) {
            kerningRow = 6;
            out = out | 'W' << 8;
            out |= '\u001e';
        } else if (code >= 236 && code <= 238) {
            kerningRow = 7;
            out = out | code - 236 + 83 << 8;
            out |= 'Q';
        } else if (code == 239) {
            kerningRow = 7;
            out = out | 'W' << 8;
            out |= 'Q';
        } else if (code >= 242 && code <= 246) {
            kerningRow = 8;
            out = out | code - 242 + 83 << 8;
            out |= '\u0028';
        } else if (code >= 249 && code <= 251) {
            kerningRow = 9;
            out = out | code - 249 + 83 << 8;
            out |= '.';
        } else if (code == 252) {
            kerningRow = 9;
            out = out | 'W' << 8;
            out |= '.';
        } else if (code == 209) {
            out = out | '>';
        } else if (code == 241) {
            out = out | '?';
        } else if (code == 199) {
            out = out | '@';
        } else if (code == 231) {
            out = out | 'A';
        } else if (code == 223) {
            out = out | 'B';
        } else if (code == 33) {
            out = out | 'C';
        } else if (code == 34) {
            out = out | 'D';
        } else if (code == 40) {
            out = out | 'E';
        } else if (code == 41) {
            out = out | 'F';
        } else if (code == 46) {
            out = out | 'G';
        } else if (code == 44) {
            out = out | 'H';
        } else if (code == 47) {
            out = out | 'I';
        } else if (code == 58) {
            out = out | 'J';
        } else if (code == 59) {
            out = out | 'K';
        } else if (code == 63) {
            out = out | 'L';
        } else if (code == 95) {
            out = out | 'M';
        } else if (code == 161) {
            out = out | 'N';
        } else if (code == 191) {
            out = out | 'O';
        } else if (code == 45) {
            out = out | 'P';
        } else if (code == 43) {
            out = out | 'R';
        } else if (code == 39) {
            out = out | 'X';
        } else if (code == 96) {
            out = out | 'S';
        } else if (code == 180) {
            out = out | 'T';
        } else if (code == 94) {
            out = out | 'U';
        } else if (code == 126) {
            out = out | 'V';
        } else if (code == 168) {
            out = out | 'W';
        } else if (code == 185) {
            out = out | 'Y';
        } else if (code == 176) {
            out = out | 'Z';
        } else if (code == 42) {
            out = out | '[';
        } else if (code == 35) {
            out = out | '\\';
        } else if (code == 36) {
            out = out | '^';
        } else {
            out = out | '`';
        }

        return out;
    }

    public static void drawWrappedText(Graphics graphics, int[] textIds, byte[] flags, int x, int y, int maxWidth, int font, int lineHeight, int align) {
        int lineY = y;
        wrapText(textIds, flags, maxWidth, font);
        if (wrappedLines == null) {
            return;
        }

        for (int line = 0; line < wrappedLines.length; ++line) {
            if (wrappedLines[line] == null) {
                return;
            }

            drawString(graphics, font, wrappedLines[line], x, lineY, align | lineFlags[line] << 8);
            lineY += lineHeight;
        }
    }

    // Splits the given texts into lines of at most maxWidth pixels, breaking at spaces.
    private static void wrapText(int[] textIds, byte[] flags, int maxWidth, int font) {
        int pos = 0;
        int lineStart = 0;
        int breakPos = 0;
        int textIndex = 0;
        byte line = 0;
        int width = 0;
        String text = null;

        int i;
        for (i = 0; i < wrappedLines.length; ++i) {
            wrappedLines[i] = null;
        }

        for (; textIndex < textIds.length; ++textIndex) {
            text = Main.texts[textIds[textIndex]];

            for (; pos < text.length(); ++pos) {
                if ((text.charAt(pos) == ' '
                        || pos + 1 == text.length())
                        && (width < maxWidth || breakPos == lineStart)) {
                    breakPos = pos + 1;
                }

                if (text.charAt(pos) == ' '
                        && width >= maxWidth
                        || pos + 1 == text.length()) {
                    wrappedLines[line] = text.substring(lineStart, breakPos);
                    lineFlags[line] = flags[textIndex];
                    width = 0;

                    for (i = breakPos; i < pos; ++i) {
                        int cell = charToGlyph(text.charAt(i)) & 255;
                        width += glyphMetrics[font][cell][1];
                    }

                    ++line;
                    lineStart = breakPos;
                    breakPos = pos + 1;
                }

                if (pos < text.length()) {
                    int cell = charToGlyph(text.charAt(pos)) & 255;
                    width += glyphMetrics[font][cell][1];
                }

                if (pos + 1 >= text.length()
                        && lineStart < pos + 1) {
                    wrappedLines[line] = text.substring(lineStart, pos + 1);
                    lineFlags[line] = flags[textIndex];
                    ++line;
                }
            }

            pos = 0;
            lineStart = 0;
            breakPos = 0;
            width = 0;
        }

        lineCount = line;
    }

    public static void clearLayers() {
        for (int layer = 0; layer < layerCount; ++layer) {
            layerEntryCounts[layer] = 0;
        }
    }

    // Inserts a draw request into the layer's queue, kept sorted by y.
    public static void enqueueDraw(int spriteId, int layer, int x, int y, int frame, int flags) {
        int slot = 0;
        short[][] queue = drawQueue[layer];
        if (layerEntryCounts[layer] == queueCapacity) {
            return;
        }

        for (;
                slot < layerEntryCounts[layer]
                && y >= queue[slot][2];
                ++slot) {
        }

        for (int i = layerEntryCounts[layer] - 1;
                i >= slot; --i) {
            for (int field = 0; field < 5; ++field) {
                queue[i + 1][field] = queue[i][field];
            }
        }

        queue[slot][0] = (short) spriteId;
        queue[slot][1] = (short) x;
        queue[slot][2] = (short) y;
        queue[slot][3] = (short) frame;
        queue[slot][4] = (short) flags;
        ++layerEntryCounts[layer];
    }

    public static void flushDraws() {
        currentGraphics.setColor(16777215);

        for (int layer = 0; layer < layerCount; ++layer) {
            for (int entry = 0; entry < layerEntryCounts[layer]; ++entry) {
                short[][] queue;
                drawSprite(
                        (queue = drawQueue[layer])[entry][0], queue[entry][1], queue[entry][2], queue[entry][3], queue[entry][4]);
            }
        }
    }

    static {
        for (int font = 0; font < fontCount; ++font) {
            fontSpacing[font] = rowMetrics[font][0][0];
            fontHeight[font] = rowMetrics[font][0][1];
            fontMaxAdvance[font] = 0;
            fontMaxHeight[font] = 0;

            for (int row = 0; row < rowMetrics[font].length; ++row) {
                if (rowMetrics[font][row][0] > fontMaxAdvance[font]) {
                    fontMaxAdvance[font] = rowMetrics[font][row][0];
                }

                if (rowMetrics[font][row][1] > fontMaxHeight[font]) {
                    fontMaxHeight[font] = rowMetrics[font][row][1];
                }
            }
        }

        currentGraphics = null;
        wrappedLines = new String[16];
        lineFlags = new byte[16];
        queueCapacity = 50;
        layerCount = 2;
        drawQueue = new short[layerCount][queueCapacity][5];
        layerEntryCounts = new short[layerCount];
    }
}
