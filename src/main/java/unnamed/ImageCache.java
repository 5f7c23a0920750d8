package unnamed;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * ImageCache -- sprite and PNG cache, plus numeric & geometry helpers.
 *
 * <p>Sprites are loaded on demand; flagged sprites get a horizontally flipped
 * copy and/or a replaced palette by patching the PNG bytes before decoding.
 */
public final class ImageCache extends UiView {

    // -----------------------------------------------------------------------
    //  Static state
    // -----------------------------------------------------------------------

    public static final Random random = new Random(System.currentTimeMillis());

    // Small primes.
    public static final int[] primes = { 2, 3, 5, 7, 11, 13 };

    // Per-image metadata (one byte/short per sprite slot)
    public static final short[] imageWidths   = new short[114];
    public static final byte[]  paletteIds    = new byte[57];
    public static final byte[]  flipFlags     = new byte[57];
    public static final byte[]  imageNames    = new byte[57];
    public static final byte[]  refCounts     = new byte[57];

    // Images: 0..56 normal, 57..113 flipped copies
    public static final Image[] images = new Image[114];
    // Cached sin table
    public static final short[] sineTable;
    static {
        // First char is the entry count, each following char is one entry.
        char count = "\u005b\u0000\u0047\u008f\u00d6\u011e\u0165\u01ac\u01f3\u023a\u0281\u02c7\u030e\u0354\u0399\u03df\u0424\u0469\u04ae\u04f2\u0536\u0579\u05bc\u05fe\u0640\u0682\u06c3\u0704\u0744\u0783\u07c2\u0800\u083e\u087b\u08b7\u08f2\u092d\u0968\u09a1\u09da\u0a12\u0a49\u0a7f\u0ab5\u0ae9\u0b1d\u0b50\u0b82\u0bb4\u0be4\u0c13\u0c42\u0c6f\u0c9c\u0cc7\u0cf2\u0d1b\u0d44\u0d6b\u0d92\u0db7\u0ddb\u0dfe\u0e21\u0e42\u0e61\u0e80\u0e9e\u0eba\u0ed6\u0ef0\u0f09\u0f21\u0f38\u0f4d\u0f61\u0f74\u0f86\u0f97\u0fa6\u0fb5\u0fc2\u0fce\u0fd8\u0fe1\u0fea\u0ff0\u0ff6\u0ffa\u0ffe\u0fff\u1000"
                .charAt(0);
        short[] vals = new short[count];
        int ci = 0 + 1;
        for (int i = 0; i < count; i++) {
            vals[i] = (short) "\u005b\u0000\u0047\u008f\u00d6\u011e\u0165\u01ac\u01f3\u023a\u0281\u02c7\u030e\u0354\u0399\u03df\u0424\u0469\u04ae\u04f2\u0536\u0579\u05bc\u05fe\u0640\u0682\u06c3\u0704\u0744\u0783\u07c2\u0800\u083e\u087b\u08b7\u08f2\u092d\u0968\u09a1\u09da\u0a12\u0a49\u0a7f\u0ab5\u0ae9\u0b1d\u0b50\u0b82\u0bb4\u0be4\u0c13\u0c42\u0c6f\u0c9c\u0cc7\u0cf2\u0d1b\u0d44\u0d6b\u0d92\u0db7\u0ddb\u0dfe\u0e21\u0e42\u0e61\u0e80\u0e9e\u0eba\u0ed6\u0ef0\u0f09\u0f21\u0f38\u0f4d\u0f61\u0f74\u0f86\u0f97\u0fa6\u0fb5\u0fc2\u0fce\u0fd8\u0fe1\u0fea\u0ff0\u0ff6\u0ffa\u0ffe\u0fff\u1000"
                    .charAt(ci);
            ci++;
        }
        sineTable = vals;
    }

    // -----------------------------------------------------------------------
    //  Public helpers
    // -----------------------------------------------------------------------

    /**
     * Random value between value (inclusive) and bound (exclusive): value + randomBelow(bound - value).
     */
    public static final int randomBetween(int value, int bound) {
        return randomBelow(bound - value) + value;
    }

    /**
     * Absolute value.
     */
    public static final int abs(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    /**
     * Approximate length of the vector (a, b) using shift-add arithmetic.
     */
    public static final int distance(int a, int b) {
        if (a < 0) a = -a;
        if (b < 0) b = -b;
        int lo = (a < b) ? a : b;
        int hi = (a >= b) ? a : b;
        return (((hi << 8) + (hi << 3) - (hi << 4) - (hi << 1) + (lo << 7) - (lo << 5) + (lo << 3) - (lo << 1)) >> 8);
    }

    /**
     * Axis-aligned rect overlap test (inclusive-touch).
     */
    public static final boolean rectsOverlap(int ax, int ay, int aw, int ah,
                                             int bx, int by, int bw, int bh) {
        return ax + aw >= bx && ax <= bx + bw
            && ay + ah >= by && ay <= by + bh;
    }

    /**
     * 2D line segment intersection. Returns int[2] hit point in same coordinate space
     * as the input, or null if segments don't cross. Uses 8.8 fixed-point cross
     * products internally (multiply products >> 8).
     *
     * args: (p1x, p1y, p2x, p2y, q1x, q1y, q2x, q2y)
     */
    public static final int[] lineIntersection(int px, int py, int qx, int qy,
                                                int rx, int ry, int sx, int sy) {
        int ox = 0, oy = 0;
        int[] hit = new int[] { ox, oy };
        long dx1 = qx - px;
        long dy1 = qy - py;
        long dx2 = sx - rx;
        long dy2 = sy - ry;
        long wx = rx - px;
        long wy = ry - py;
        long cross = (wy * dx1 >> 8) - (dy1 * wx >> 8);
        long u = (dx2 * wy >> 8) - (dy2 * wx >> 8);
        long v = (dx2 * dy1 >> 8) - (dx1 * dy2 >> 8);
        if (v < 0L) {
            v = -v;
            u = -u;
            cross = -cross;
        } else if (v == 0L) {
            // parallel: only collinear segments with overlapping bounds go on
            if (u == 0L && cross == 0L) {
                int minX1 = dx1 >= 0L ? px : qx;
                int maxX1 = dx1 >= 0L ? qx : px;
                int minY1 = dy1 >= 0L ? py : qy;
                int maxY1 = dy1 >= 0L ? qy : py;
                int minX2 = dx2 < 0L ? sx : rx;
                int maxX2 = dx2 < 0L ? rx : sx;
                int minY2 = dy2 < 0L ? sy : ry;
                int maxY2 = dy2 < 0L ? ry : sy;
                if ((maxX1 < minX2 || maxX2 < minX1) && (maxY1 < minY2 || maxY2 < minY1)) {
                    return null;
                }
            } else {
                return null;
            }
        }
        if (u <= 0L || u >= v || cross <= 0L || cross >= v) {
            return null;
        }
        hit[0] = px + (int) (dx1 * u / v);
        hit[1] = py + (int) (dy1 * u / v);
        return hit;
    }

    /**
     * Clamp 'value' into [lo, inclusiveHi].
     */
    public static final int clamp(int value, int inclusiveLo, int inclusiveHi) {
        if (value < inclusiveLo) return inclusiveLo;
        return value > inclusiveHi ? inclusiveHi : value;
    }

    /**
     * Move 'from' by 'step' toward 'to', or return 'to' when it is closer than 'step'.
     */
    public static final int moveToward(int from, int to, int step) {
        if (abs(to - from) < step) return to;
        if (to < from) return from - step;
        return from + step;
    }

    /**
     * Random value strictly between -|bound| and |bound|, with the sign of bound; 0 for bound 0.
     */
    public static final int randomBelow(int bound) {
        if (bound == 0) return bound;
        int r = abs(random.nextInt()) % bound;
        if (bound >= 0) {
            return bound == 0 ? 0 : r;
        }
        return -r;
    }

    /**
     * Approximate arctangent in degrees of an 8.8 fixed-point ratio.
     */
    private static final int atanDegrees(int angleUnits) {
        int m = (angleUnits >> 8) > 0 ? angleUnits : -angleUnits;
        if (m > 1) {
            return (23040 - (angleUnits * 14668) / ((angleUnits * angleUnits >> 8) + 72)) >> 8;
        }
        return ((angleUnits * 14668) >> 8) / (256 + ((72 * ((angleUnits * angleUnits) >> 8)) >> 8));
    }

    /**
     * Direction of (y, x) in degrees (0..359), using atanDegrees per quadrant.
     */
    public static final int atan2Degrees(int y, int x) {
        if (y != 0 || x != 0) {
            if (y != 0) {
                if (x == 0) {
                    if (y > 0) return 90;
                    return 270;
                }
                if (y < 0 && x < 0) return 180 + atanDegrees(((-y) << 8) / -x);
                if (y > 0 && x < 0) return 180 - atanDegrees((y << 8) / -x);
                if (y < 0 && x > 0) return 360 - atanDegrees(((-y) << 8) / x);
                return atanDegrees((y << 8) / x);
            } else if (x > 0) {
                return 0;
            }
            return 180;
        }
        return 0;
    }

    /**
     * Direction of (y, x) in 256 units per turn, with its own arctangent approximation.
     */
    public static final int atan2Units(int y, int x) {
        if (y != 0 || x != 0) {
            if (y != 0) {
                if (x != 0) {
                    int q = abs((y << 8) / x);
                    int sq = (q * q) >> 8;
                    int cells;
                    if (abs(q) > 256) {
                        cells = 16383 - q * 10433 / (sq + 72);
                    } else {
                        cells = q * 10433 / (256 + ((72 * sq) >> 8));
                    }
                    int v = cells >> 8;
                    if (y > 0 && x > 0) return 192 + (64 - v);
                    if (y > 0 && x < 0) return 128 + v;
                    if (y < 0 && x < 0) return 64 + (64 - v);
                    return v;
                }
                if (y > 0) return 192;
                return 64;
            } else if (x > 0) {
                return 0;
            }
            return 128;
        }
        return 0;
    }

    // -----------------------------------------------------------------------
    //  Sprite loading and PNG patching
    // -----------------------------------------------------------------------

    // Transient buffers used only when patching a PNG for flip / palette:
    public static byte[] buffer = null;
    public static int bufferLength = 0;
    public static int imageWidth = 0;
    public static int imageHeight = 0;
    // CRC table and chunk offsets used while patching a PNG.
    public static int[] crcTable = null;
    public static int pngIdatOffset = -1;
    public static int pngPlteOffset = -1;

    /**
     * Return the image for slot `slot` (0..56), loading it if needed and counting a reference.
     * Flagged slots also get a horizontally flipped copy stored at slot + 57.
     */
    public static final Image getImage(int slot) {
        if (images[slot] == null) {
            boolean flipAtLoad = flipFlags[slot] != 0;
            if (flipAtLoad || paletteIds[slot] != -1) {
                buffer = new byte[65536];
                crcTable = new int[256];
                for (int i = 0; i < 256; i++) {
                    int c = i;
                    for (int k = 0; k < 8; k++) {
                        c = (c & 1) == 0 ? (c >>> 1) : (0xEDB88320 ^ (c >>> 1));
                    }
                    crcTable[i] = c;
                }
                createImageFromPNG(slot, flipAtLoad, paletteIds[slot]);
                if (flipAtLoad) {
                    if (paletteIds[slot] != -1) {
                        createImageFromPNG(slot, false, paletteIds[slot]);
                    } else {
                        loadPlainImage(slot);
                    }
                }
                buffer = null;
                crcTable = null;
            } else {
                loadPlainImage(slot);
            }
        }
        refCounts[slot]++;
        GameScreen.syncPurchaseState();
        return images[slot];
    }

    /**
     * Return the flipped view without consuming a refcount.
     */
    public static final Image getFlippedImage(int slot) {
        return images[slot + 57];
    }

    /**
     * Free entries whose refcount is zero or less (slots in both views).
     */
    public static final void compact() {
        for (int i = 0; i < 57; i++) {
            if (refCounts[i] <= 0) {
                images[i] = null;
                images[i + 57] = null;
            }
        }
        GameScreen.syncPurchaseState();
    }

    /**
     * Find the integer index of sprite `img`, returning -1 if absent.
     * Compares against both the unflipped (slot) and flipped (slot+57) views.
     */
    public static final int indexOf(Image img) {
        for (int i = 0; i < 57; i++) {
            if (images[i] == img || images[i + 57] == img) return i;
        }
        return -1;
    }

    /**
     * Release a reference by sprite pointer; decrements refcount. Returns null, safe for null.
     */
    public static final Image release(Image img) {
        if (img != null) {
            for (int i = 0; i < 57; i++) {
                if (images[i] == img) {
                    refCounts[i]--;
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Read the static 'image.bin': imageNames[], paletteIds[], flipFlags[] (57 bytes each),
     * then 57 shorts into imageWidths[].
     */
    public static final void loadImageTable() {
        try {
            DataInputStream d = UiView.openDataStream("/image.bin");
            d.readFully(imageNames, 0, 57);
            d.readFully(paletteIds, 0, 57);
            d.readFully(flipFlags, 0, 57);
            UiView.readShorts(imageWidths, 0, 57, 1, d);
            d.close();
        } catch (Exception e) {
            // missing or short data leaves the tables partly filled
        }
        GameScreen.syncPurchaseState();
    }

    // -----------------------------------------------------------------------
    //  PNG plain-load path
    // -----------------------------------------------------------------------

    /**
     * Plain path: load "/<name>.png" and record its width.
     */
    private static void loadPlainImage(int slot) {
        try {
            images[slot] = UiView.loadImage("/" + imageNames[slot] + ".png");
            imageWidths[slot] = (short) images[slot].getWidth();
        } catch (Exception e) {
            // image stays as it was
        }
    }

    // -----------------------------------------------------------------------
    //  PNG byte-manipulation path: read the PNG into `buffer` and find the
    //  IHDR/IDAT/PLTE chunks. A flip mirrors every scanline inside the stored
    //  zlib blocks and rewrites the Adler-32 and IDAT CRC (stored at slot + 57);
    //  a palette replaces the PLTE data from a packed entry and rewrites its CRC.
    // -----------------------------------------------------------------------

    private static void createImageFromPNG(int slot, boolean flip, int paletteSlot) {
        try {
            DataInputStream png = UiView.openDataStream("/" + imageNames[slot] + ".png");
            try {
                int total = 0;
                byte[] sig = new byte[8];
                byte[] fourcc = new byte[4];
                pngIdatOffset = -1;
                pngPlteOffset = -1;

                // Read entire PNG into `buffer` until EOF.
                while (true) {
                    bufferLength = total;
                    int inch = png.read(buffer, bufferLength, buffer.length - bufferLength);
                    if (inch <= 0) {
                        break;
                    }
                    total = bufferLength + inch;
                }
                png.close();

                // Parse PNG chunks, remembering offsets to IHDR/IDAT/PLTE
                System.arraycopy(buffer, 0, sig, 0, sig.length);
                int srcOffset = sig.length;
                while (true) {
                    int chunkLength = readInt(buffer, srcOffset);
                    srcOffset += 8;
                    System.arraycopy(buffer, srcOffset - 4, fourcc, 0, 4);
                    if (fourcc[0] == 73 && fourcc[1] == 72) {
                        imageWidth = readInt(buffer, srcOffset);
                        imageHeight = readInt(buffer, srcOffset + 4);
                    } else if (fourcc[0] == 73 && fourcc[1] == 68 && fourcc[2] == 65 && fourcc[3] == 84) {
                        if (pngIdatOffset == -1) pngIdatOffset = srcOffset - 8;
                    } else if (fourcc[0] == 80 && fourcc[1] == 76 && fourcc[2] == 84 && fourcc[3] == 69) {
                        if (pngPlteOffset == -1) pngPlteOffset = srcOffset - 8;
                    }
                    srcOffset += chunkLength + 4;

                    if (fourcc[0] != 73 || fourcc[1] != 69) {
                        continue;
                    }
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Optional horizontal flip: swap pixels inside the stored zlib blocks
            // (5-byte block headers are skipped) while recomputing Adler-32.
            if (flip) {
                int adlerB = 0;
                int row = 0;
                int blockStart = 0;
                int blockPos = pngIdatOffset + 10;
                int blockLength = 0;
                int adlerA = 1;
                int rowStart = 1;
                while (row < imageHeight) {
                    if (rowStart >= blockStart + blockLength) {
                        blockPos += blockLength + 5;
                        blockStart += blockLength;
                        blockLength = ((buffer[blockPos - 3] & 0xff) << 8) | (buffer[blockPos - 4] & 0xff);
                    }
                    int rowB = adlerB + adlerA;
                    int right = rowStart + (imageWidth - 1);
                    int left = rowStart + 0;
                    while (left < right) {
                        int leftBase = blockPos + (left - blockStart);
                        int leftSkip;
                        if (left >= blockLength + blockStart) {
                            leftSkip = 5;
                        } else {
                            leftSkip = 0;
                        }
                        int rightBase = blockPos + (right - blockStart);
                        int leftIndex = leftBase + leftSkip;
                        int rightSkip;
                        if (right < blockLength + blockStart) {
                            rightSkip = 0;
                        } else {
                            rightSkip = 5;
                        }
                        byte swap = buffer[leftIndex];
                        int rightIndex = rightBase + rightSkip;
                        buffer[leftIndex] = buffer[rightIndex];
                        buffer[rightIndex] = swap;
                        adlerA += buffer[leftIndex] & 0xff;
                        right--;
                        left++;
                        rowB += adlerA;
                    }
                    for (int column = imageWidth / 2; column < imageWidth; column++) {
                        int base = blockPos + (rowStart + column - blockStart);
                        int skip;
                        if (rowStart + column >= blockLength + blockStart) {
                            skip = 5;
                        } else {
                            skip = 0;
                        }
                        adlerA += buffer[base + skip] & 0xff;
                        rowB += adlerA;
                    }
                    adlerB = (rowB & 0xffff) + (rowB >>> 16) * 15;
                    adlerA = (adlerA & 0xffff) + (adlerA >>> 16) * 15;
                    row++;
                    rowStart += imageWidth + 1;
                }

                int idatOffset = pngIdatOffset;
                int idatLength = readInt(buffer, idatOffset);
                int idatData = idatOffset + 8;
                if (adlerA >= 65521) {
                    adlerA -= 65521;
                }
                int finalB = (adlerB & 0xffff) + (adlerB >>> 16) * 15;
                if (finalB >= 65521) finalB -= 65521;
                writeInt(finalB << 16 | adlerA, buffer, idatData + idatLength - 4);
                writeInt(crc32(buffer, idatData - 4, idatLength + 4), buffer, idatData + idatLength);
                slot += 57;
            }
            if (paletteSlot != -1) {
                DataInputStream palette = UiView.openPackedEntry("/p.bin", paletteSlot);
                try {
                    int plteData = pngPlteOffset + 8;
                    int plteLength = readInt(buffer, pngPlteOffset);
                    palette.readFully(buffer, plteData, plteLength);
                    palette.close();
                    writeInt(crc32(buffer, plteData - 4, plteLength + 4), buffer, plteData + plteLength);
                } catch (Exception e) {
                }
            }
            try {
                images[slot] = Image.createImage(buffer, 0, bufferLength);
            } catch (Exception e3) {
                new StringBuffer().append("Trouble creating flipped/paletted image: ").append(slot).append(" ")
                        .append(imageNames[slot]).append(" -- ").append(e3.toString()).toString();
            }
            imageWidths[slot] = (short) images[slot].getWidth();
        } catch (Exception e) {
            // outer catch: silently abort on any failure
        }
    }

    // -----------------------------------------------------------------------
    //  Table sine lookups (degrees)
    // -----------------------------------------------------------------------

    /**
     * Table sine of (degrees - 90).
     */
    public static final int sineMinus90(int degrees) {
        degrees -= 90;
        for (; degrees < 0; degrees += 360) {}
        int angle = degrees % 360;
        if (angle >= 0 && angle < 90) {
            return sineTable[angle];
        }
        if (angle >= 90 && angle < 180) {
            return sineTable[-angle + 180];
        }
        if (angle >= 180 && angle < 270) {
            return -sineTable[angle - 180];
        }
        return -sineTable[-angle + 360];
    }

    /**
     * Table sine of degrees, mirrored from the first quadrant.
     */
    public static final int sine(int degrees) {
        for (; degrees < 0; degrees += 360) {}
        int angle = degrees % 360;
        if (angle >= 0 && angle < 90) {
            return sineTable[angle];
        }
        if (angle >= 90 && angle < 180) {
            return sineTable[-angle + 180];
        }
        if (angle >= 180 && angle < 270) {
            return -sineTable[angle - 180];
        }
        return -sineTable[-angle + 360];
    }

    // -----------------------------------------------------------------------
    //  PNG struct helpers: 4-byte big-endian read/write and standard CRC-32
    //  (table built on the fly in getImage).
    // -----------------------------------------------------------------------

    private static int readInt(byte[] src, int index) {
        return ((((src[index] << 8) | (src[index + 1] & 0xFF)) << 8)
                | (src[index + 2] & 0xFF)) << 8
                | (src[index + 3] & 0xFF);
    }

    private static void writeInt(int value, byte[] dst, int index) {
        dst[index] = (byte) ((value & 0xFF000000) >>> 24);
        dst[index + 1] = (byte) ((value & 0x00FF0000) >>> 16);
        dst[index + 2] = (byte) ((value & 0x0000FF00) >>> 8);
        dst[index + 3] = (byte) ((value & 0x000000FF) >>> 0);
    }

    private static int crc32(byte[] data, int dataStart, int dataLen) {
        int crc = 0xFFFFFFFF;
        for (int i = dataStart; i < dataStart + dataLen; i++) {
            crc = crcTable[(crc ^ data[i]) & 0xFF] ^ (crc >>> 8);
        }
        return crc ^ 0xFFFFFFFF;
    }
}
