/*
 * Holds the shared state and helpers of a MIDlet game. It keeps pooled animated views drawn from
 * shape tables in /a.bin, and a tiled map scrolled through a wrapping back buffer. It also covers
 * level loading from /t.bin and /l.bin, bitmap fonts, list-menu state and HTTP calls to a score
 * and user service. The class serves as several record kinds, each built by its own constructor:
 * animated sprite, path node, event queue, list menu and font renderer, with the same int fields
 * meaning different things per kind. loadAnimations and initViewport must run before loadLevel,
 * whose sections 26 to 29 must run in order on one level because they share one static stream.
 * World and camera positions are fixed point with 8 fractional bits and 16-pixel tiles, so one
 * tile is 4096 units.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet-side network, resources, and scene utility functions.
 */
public class UiView implements CommandListener
{

    /**
     * Tile edge in pixels. In the 8-bit fixed-point world coordinates one tile is 16 << 8 = 4096
     * units, which is why 4096 appears as the tile step in scrollMap and loadLevel.
     */
    private static final int MAP_TILE_SIZE = 16;

    /**
     * Values of shapeType that select how drawShapes renders a shape; type 4 has no constant here
     * and draws an arc outline.
     */
    public static final byte SHAPE_RECTANGLE = 0;
    public static final byte SHAPE_FILLED_RECTANGLE = 1;
    private static final byte SHAPE_RRRECTANGLE = 2;
    private static final byte SHAPE_FILLED_RRECTANGLE = 3;
    private static final byte SHAPE_FILLED_ELLIPSE = 5;
    private static final byte SHAPE_LINE = 6;
    public static final byte SHAPE_IMAGE = 7;

    /**
     * Bit fields of a flagTable entry: bits 5 and 6 give the class read by getFlagClass, and bits
     * 0 to 4 the slot read by getFlagIndex, where all five bits set means no slot.
     */
    private static final int FLAG_SLOT_TYPE_MASK = 0x60;
    private static final int FLAG_SLOT_INDEX_MASK = 0x1F;

    /**
     * Signed ints decoded in the static block; decodeIntArray turns each char above 32767 into a
     * negative value.
     */
    public static final int[] lookup;
    /**
     * Level stream opened by loadLevel section 26 and read further by sections 27, 28 and 29;
     * section 29 closes it, so the sections must run in that order with no other reads in between.
     */
    private static DataInputStream input;
    /**
     * Font records built by loadFont and searched by the font-view constructor; created on the
     * first loadFont call, so it is null until then.
     */
    private static Vector fontList;
    /**
     * Ring buffer of viewTileCols by viewTileRows tiles; tileOffsetX and tileOffsetY name the
     * buffer cell that holds map tile (cameraCol, cameraRow), and drawMap unwraps it onto the
     * screen.
     */
    private static Image backBuffer;
    /**
     * Bound handed to ImageCache.moveToward when updateScroll decays scrollSpeed; setScrollLimit
     * stores both values shifted left by 8.
     */
    private static int scrollLimit;
    /**
     * Complements of blendAlpha and fadeAlpha out of 256, kept in step by setAlpha so each easing
     * step in updateScroll is a weighted average whose weights sum to 256.
     */
    private static int blendInverse;
    private static int scrollSpeed;
    private static int fadeInverse;
    private static int fadeAlpha;
    /**
     * Variant read from the level header and passed to spawnEntity for the player.
     */
    public static int playerVariant;
    /**
     * Colours read from /a.bin and indexed by shapeColor; entries the file runs out before stay 0.
     */
    public static int[] palette = new int[32];
    /**
     * Pool of views created once by loadAnimations. The first viewCount entries are live,
     * acquireView hands out views[viewCount], and destroyView swaps a freed view behind the live
     * ones.
     */
    public static UiView[] views = new UiView[400];
    /**
     * Language written into every request by openPost; set by setMidlet, and empty when no
     * property is given.
     */
    public static String language = "";
    /**
     * Per buffer column, set by scrollMap when that column must be refilled; all entries are
     * cleared at the start of every scrollMap call.
     */
    public static boolean[] columnDirty;
    public static Graphics backGraphics;
    public static MIDlet midlet;
    /**
     * animStart[a] is the first frame index of animation a in nodeStart; slot 46 is a sentinel set
     * to 1204, so animStart[a + 1] also bounds the last animation.
     */
    public static short[] animStart = new short[47];
    public static int viewCount;
    /**
     * Image id per animation, used by acquireView, where zero means no image; loadLevel rewrites
     * some entries according to the level's theme byte.
     */
    public static byte[] animType = new byte[47];
    public static boolean enabled;
    public static boolean[] rowDirty;
    public static short[] minX = new short[47]; // animation bounds
    /**
     * Per script entry: a non-negative value is the hold time in ticks loaded into delay, -1 jumps
     * back inside the frame and -2 ends the animation, as advanceAnim handles them.
     */
    public static byte[] frameTimes = new byte[4859];
    /**
     * Per tileset, the first index of its source images in tileIds; a sentinel after the last
     * tileset lets rowStart[t + 1] end every range.
     */
    public static int[] rowStart;
    /**
     * Tile sheet of the current level, built by loadLevel section 26 as tileCols by tileRows tiles
     * of 16 pixels.
     */
    public static Image tileImage;
    /**
     * Per link, the signed pixel offset of its shape from the view origin; loadAnimations adds the
     * animation's shift to each link it uses.
     */
    public static byte[] offsetX = new byte[5646];
    public static short[] minY = new short[47]; // top-left extents
    /**
     * Six ints per segment from readSegments: x1, y1, x2, y2 in fixed point, an extra byte in slot
     * 4, and the mark that scrollMap writes into slot 5.
     */
    public static int[] primarySegments;
    public static byte[] offsetY = new byte[5646];
    public static short[] maxX = new short[47]; // bottom-right extents
    public static Image flagImage;
    /**
     * Image ids of the source images of every tileset, read from /t.bin.
     */
    public static int[] tileIds;
    /**
     * Per shape, parallel with shapeColor, shapeArg1, shapeArg2, shapeWidths and shapeHeights;
     * loadAnimations fills 1397 entries of each.
     */
    public static byte[] shapeType = new byte[1397];
    public static short[] maxY = new short[47];
    /**
     * Flat pairs of tile x and tile y, two ints per pair, searched by containsCell.
     */
    public static int[] cellPairs;
    public static byte[] shapeColor = new byte[1397];
    public static short[] widths = new short[47]; // widths and heights (max-min)
    public static int[] secondarySegments;
    public static short[] heights = new short[47];
    /**
     * Per tileset, the tile count that loadLevel folds into tileCols and tileRows; a sentinel
     * follows the last entry.
     */
    public static int[] tileFlags;
    /**
     * nodeStart[f] is the first script entry of frame f; slot 1204 holds the sentinel 4859, so the
     * last frame has an end.
     */
    public static short[] nodeStart = new short[1205];
    public static int viewWidth;
    /**
     * Per script entry: for an entry with a non-negative time, the link group drawShapes renders;
     * for a -1 entry, the offset from the frame's first entry to jump to.
     */
    public static short[] nodeLinks = new short[4859];
    /**
     * Map column of the tile held at the ring buffer origin; set in loadLevel section 29 and
     * stepped by scrollMap.
     */
    public static int cameraCol;
    /**
     * linkStart[g] is the first link of group g in linkTarget, offsetX and offsetY; slot 3174 is
     * set to 5646 as the end sentinel.
     */
    public static short[] linkStart = new short[3175];
    public static int mapCols;
    /**
     * Per link, the index of the shape it draws.
     */
    public static short[] linkTarget = new short[5646];
    public static int viewTileCols;
    public static short[] shapeArg1 = new short[1397];
    public static int viewHeight;
    public static short[] shapeArg2 = new short[1397];
    public static int tileOffsetY;
    public static short[] shapeWidths = new short[1397];
    public static int viewLeft;
    public static short[] shapeHeights = new short[1397];
    public static int viewRight;
    /**
     * Per tileset, the first entry of its flag bytes in tileSeq, followed by an end sentinel.
     */
    public static short[] tileStart;
    public static int viewTileRows;
    /**
     * Base tile of each map cell, read as row + col * mapRows, so a map may hold at most 10000
     * cells.
     */
    public static short[] tileIndices = new short[10000];
    public static int tileOffsetX;
    /**
     * Per cell replacement tile, with -1 meaning use tileIndices; every cell is reset to -1 when a
     * level's map is read.
     */
    public static short[] tileOverrides = new short[10000];
    /**
     * Count of entities for which applyEntityFlags saw bit 0x40 (kind other than 6); reset in
     * loadLevel section 27.
     */
    public static int markedTotal;
    /**
     * Flag bytes of the current tileset copied from tileSeq, read through getFlagIndex and
     * getFlagClass.
     */
    public static short[] flagTable = new short[287];
    public static int itemsTotal;
    /**
     * Flag bytes of all tilesets, read as signed bytes, so stored values of 128 and up become
     * negative.
     */
    public static short[] tileSeq;
    public static int extrasTotal;
    public static int viewPixelWidth;
    /**
     * Width of tileImage in tiles; -1 until a level has been loaded.
     */
    public static int tileCols = -1;
    public static int primaryCount;
    public static int secondaryCount;
    public static int cellPairCount;
    public static int viewTop;
    public static int mapPixelHeight;
    public static int mapRows;
    public static int viewPixelHeight;
    public static int viewBottom;
    public static int mapPixelWidth;
    public static int cameraRow;
    public static int tileRows = -1;
    /**
     * Bit 2 is set by setScrollLimit and cleared by updateScroll once scrollSpeed reaches zero.
     */
    public static int scrollFlags;
    public static int maxScrollX;
    public static int minScrollY;
    public static int targetX; // the target view position
    /**
     * Weight out of 256 given to targetX in each easing step; fadeAlpha plays the same part for Y.
     */
    public static int blendAlpha = 80;
    public static int maxScrollY;
    public static int cameraX; // the position of the view
    public static int targetY;
    public static int minScrollX; // allowable view range
    public static int cameraY;

    /**
     * Pending events, each an Object[] whose slot 0 is an Integer type code. Only the
     * three-boolean constructor creates it, so the queue methods need a view built that way.
     */
    private Vector eventQueue;
    /**
     * Image read by SHAPE_IMAGE shapes, loaded by acquireView and released by destroyView;
     * flippedImage supplies the source columns past this image's width.
     */
    public Image image;
    /**
     * Score table filled by loadScores, parallel by entry index with ids, entryScores and
     * slotLabels.
     */
    public String[] entryNames;
    /**
     * Slots for the args-based kinds: the list-menu constructor puts an int[10] state in slot 0,
     * and the font constructor puts a font record there.
     */
    public Object[] args;
    /**
     * Linked path nodes, at most five; childCount counts them on path nodes but is a bit set on
     * animated views.
     */
    public UiView[] children;
    public String[] slotLabels;
    public Image flippedImage;
    /**
     * Animation index on pooled views. On score tables it holds the last entry count, which
     * decides whether loadScores must grow its arrays.
     */
    public int currentIndex;
    /**
     * Frame index into nodeStart on animated views, y coordinate on path nodes, and a header int
     * on score tables.
     */
    public int frameIndex;
    /**
     * Current script entry, an index shared by frameTimes and nodeLinks.
     */
    public int scriptPos;
    /**
     * Ticks left before advanceAnim moves to the next script entry.
     */
    public int delay;
    /**
     * On animated views: bit 1 hides the view, bit 2 draws it only on odd frame counts, bit 4
     * freezes advanceAnim and bit 8 marks a finished animation.
     */
    public int childCount;
    /**
     * Ticks advanced per advanceAnim call on animated views; x coordinate on path nodes.
     */
    public int speed;
    /**
     * Current frame within the animation, -1 before setFrame has run; node id on path nodes.
     */
    public int id;
    public int[] ids;
    public int[] entryScores;

    /**
     * Sets the default easing weights and decodes lookup before any method of the class runs.
     */
    static
    {
        fadeAlpha = 80;
        blendInverse = 256 - blendAlpha;
        fadeInverse = 256 - fadeAlpha;
        enabled = true;
        decodeIntArray(0, "\17\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\100\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\1\2\3\4\5\6\7\10\11\12\314\315\316\317\320\324\u8000\u8000\u8000\u8000\u8000\u8000\1\2\3\1\2\3\1\2\3\1\2\3");
        // Decoding starts at index 16, where this table's count char sits, and reads the values
        // that follow it.
        lookup = decodeIntArray(16, "\17\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\100\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\1\2\3\4\5\6\7\10\11\12\314\315\316\317\320\324\u8000\u8000\u8000\u8000\u8000\u8000\1\2\3\1\2\3\1\2\3\1\2\3");
    }

    /**
     * Reads a count from text at start, then that many following chars as ints. A char above 32767
     * becomes 32767 minus its value, so 40000 decodes as -7233. A text shorter than its count says
     * throws StringIndexOutOfBoundsException.
     */
    public static int[] decodeIntArray(int start, String text)
    {
        char count = text.charAt(start);
        int[] result = new int[count];
        start++;

        for (int i = 0; i < count; i++)
        {
            int ch = (int) text.charAt(start++);

            if (ch > 32767)
            {
                ch = 32767 - ch;
            }

            result[i] = ch;
        }

        return result;
    }

    /**
     * Sizes the map view and its ring buffer from the screen, then loads the tileset tables from
     * /t.bin; must run before loadLevel, which reads all of them.
     */
    public static void initViewport()
    {
        int screenWidth = GameScreen.screenWidth;
        // The top 20 pixels are kept out of the map area, matching the +20 translation in drawMap
        // and the clip in drawShapes.
        int screenHeight = GameScreen.screenHeight - 20;

        viewWidth = screenWidth;
        viewHeight = screenHeight;

        // One tile more than needed to cover the view, so a view offset inside a tile still has
        // whole tiles at both edges; a 176 by 188 view gives 12 by 13 tiles, a 192 by 208 buffer.
        viewTileCols = (screenWidth + MAP_TILE_SIZE - 1) / MAP_TILE_SIZE + 1;
        viewTileRows = (screenHeight + MAP_TILE_SIZE - 1) / MAP_TILE_SIZE + 1;
        viewPixelWidth = viewTileCols * MAP_TILE_SIZE;
        viewPixelHeight = viewTileRows * MAP_TILE_SIZE;

        columnDirty = new boolean[viewTileCols];
        rowDirty = new boolean[viewTileRows];
        backBuffer = Image.createImage(viewPixelWidth, viewPixelHeight);
        backGraphics = backBuffer.getGraphics();
        // Image for tile numbers of 256 and up, which drawTileColumn and scrollMap take from this
        // image's column (tile - 256).
        flagImage = ImageCache.getImage(40);

        DataInputStream tileInput = null;

        try
        {
            tileInput = openDataStream("/t.bin");
            // Four counts, then the tables in this order: tileset image ranges, tile counts, image
            // ids, flag ranges and flag bytes.
            int rowCount = tileInput.readUnsignedShort();
            int tileCount = tileInput.readUnsignedShort();
            int seqCount = tileInput.readUnsignedShort();
            int descCount = tileInput.readUnsignedShort();

            rowStart = new int[rowCount + 1];
            tileFlags = new int[rowCount + 1];
            tileIds = new int[tileCount];
            tileStart = new short[seqCount + 1];
            tileSeq = new short[descCount];

            for (int i = 0; i < rowCount; i++)
            {
                rowStart[i] = tileInput.readUnsignedShort();
            }

            // End sentinel so rowStart[t + 1] works for the last tileset; it needs rowCount of at
            // least 1.
            rowStart[rowCount] = rowStart[rowCount - 1] + 1;

            for (int i = 0; i < rowCount; i++)
            {
                tileFlags[i] = tileInput.readUnsignedShort();
            }

            // Same sentinel scheme as rowStart.
            tileFlags[rowCount] = tileFlags[rowCount - 1] + 1;

            for (int i = 0; i < tileCount; i++)
            {
                tileIds[i] = tileInput.readUnsignedShort();
            }

            for (int i = 0; i < seqCount; i++)
            {
                tileStart[i] = (short) tileInput.readShort();
            }

            // Sentinel closing the last tileset's flag range in tileSeq.
            tileStart[seqCount] = (short) (tileStart[seqCount - 1] + 1);

            for (int i = 0; i < descCount; i++)
            {
                // Widening the signed byte keeps its sign, which getFlagIndex relies on to spot
                // entries that name a slot.
                tileSeq[i] = (short) tileInput.readByte();
            }
        }
        catch (Exception e)
        {
            // A failed load is only logged; the tables keep whatever was read before the failure.
            e.printStackTrace();
        }
        finally
        {
            if (tileInput != null)
            {
                try
                {
                    tileInput.close();
                }
                catch (Exception e)
                {
                }
            }
        }

        GameScreen.syncPurchaseState();
    }

    /**
     * Parses a score table from stream, always closes it, and returns the entry count, or -1 if
     * reading fails. Arrays are reallocated only when the count exceeds the previous one, so a
     * shorter table reuses larger arrays and entries past the count keep their old contents.
     */
    public int loadScores(DataInputStream stream)
    {
        int result = -1;

        try
        {
            stream.readUTF();
            stream.readInt();
            this.frameIndex = stream.readInt();
            stream.readInt();
            // The entry count; when currentIndex is -1, as the path-node constructor leaves it,
            // even a count of 0 allocates arrays.
            result = stream.readInt();

            if (result > this.currentIndex)
            {
                this.ids = new int[result];
                this.entryNames = new String[result];
                this.entryScores = new int[result];
                this.slotLabels = new String[result];
            }

            // currentIndex takes the new count before the loop, so a read failure midway leaves it
            // there with some entries unread.
            this.currentIndex = result;

            for (int i = 0; i < this.currentIndex; i++)
            {
                this.ids[i] = stream.readInt();
                this.entryNames[i] = stream.readUTF();
                this.entryScores[i] = stream.readInt();
                this.slotLabels[i] = null;
                this.slotLabels[i] = stream.readUTF();
            }
        }
        catch (IOException e)
        {
            result = -1;
        }
        finally
        {
            try
            {
                stream.close();
            }
            catch (IOException e)
            {
            }
        }

        return result;
    }

    /**
     * Drains the event queue, calling the matching method of listener for each event in arrival
     * order until the queue is empty. type starts at -1, so the first pass through the switch
     * dispatches nothing and only fetches. The lock is held only while taking an event, so
     * listener code runs unlocked, and events added meanwhile are handled in the same call.
     */
    public void dispatchEvents(CommandListener listener)
    {
        Object[] event = null;
        int type = -1;

        do
        {
            switch (type)
            {
            case 0:
                // Every event's layout matches its enqueue method below: slot 0 is the code and
                // the remaining slots are the arguments in call order.
                listener.queueCodeText(((Integer) event[1]).intValue(), ((Integer) event[2]).intValue(), (String) event[3]);

                break;

            case 1:
                listener.queueIdText(((Integer) event[1]).intValue(), ((Integer) event[2]).intValue(), (String) event[3]);

                break;

            case 2:
                listener.queueToggle(((Integer) event[1]).intValue());

                break;

            case 3:
                listener.queueChild(((Integer) event[1]).intValue(), (UiView) event[2], (String) event[3],
                        ((Integer) event[4]).intValue());

                break;

            case 4:
                listener.queueFlush(((Integer) event[1]).intValue());

                break;

            case 5:
                listener.queueString(((Integer) event[1]).intValue(), (String) event[2]);

                break;

            case 6:
                listener.queueDimensions(((Integer) event[1]).intValue(), ((Integer) event[2]).intValue());

                break;

            case 7:
                listener.queuePosition(((Integer) event[1]).intValue(), ((Integer) event[2]).intValue());

                break;

            case 8:
                listener.queueDelete(((Integer) event[1]).intValue());

                break;

            case 9:
                listener.queueList(((Integer) event[1]).intValue(), (Vector) event[2]);

                break;

            case 10:
                listener.queueClear(((Integer) event[1]).intValue());

                break;

            case 11:
                listener.queueLabeledText(((Integer) event[1]).intValue(), (String) event[2], (String) event[3]);

                break;

            case 12:
                listener.queueLabeledValue(((Integer) event[1]).intValue(), (String) event[2],
                        ((Integer) event[3]).intValue());

                break;

            case 13:
                // Type 13 carries one value, which the listener stores as its args slot 7.
                listener.setDefault((String) event[1]);

                break;
            }

            type = -1;

            // take the next event off the queue.  if there are none then the type
            // will remain set to "-1" and this method will return, otherwise we
            // will process it
            synchronized (this.eventQueue)
            {
                if (this.eventQueue.size() > 0)
                {
                    event = (Object[]) this.eventQueue.elementAt(0);
                    this.eventQueue.removeElementAt(0);
                    type = ((Integer) event[0]).intValue();
                }
            }

        }
        while (type != -1);
    }

    /**
     * Appends under the queue's own lock, pairing with the locked removal in dispatchEvents.
     */
    private void enqueueEvent(Object event)
    {
        synchronized (this.eventQueue)
        {
            this.eventQueue.addElement(event);
        }
    }

    /**
     * Each queue method boxes its ints and enqueues one event whose code selects the matching case
     * in dispatchEvents.
     */
    public void queueCodeText(int status, int code, String text)
    {
        enqueueEvent(new Object[]{new Integer(0), new Integer(status), new Integer(code), text});
    }

    public void queueIdText(int status, int code, String text)
    {
        enqueueEvent(new Object[]{new Integer(1), new Integer(status), new Integer(code), text});
    }

    public void queueToggle(int id)
    {
        enqueueEvent(new Object[]{new Integer(2), new Integer(id)});
    }

    public void queueChild(int status, UiView table, String text, int code)
    {
        enqueueEvent(new Object[]{new Integer(3), new Integer(status), table, text, new Integer(code)});
    }

    public void queueFlush(int status)
    {
        enqueueEvent(new Object[]{new Integer(4), new Integer(status)});
    }

    public void queueString(int index, String text)
    {
        enqueueEvent(new Object[]{new Integer(5), new Integer(index), text});
    }

    public void queueDimensions(int width, int height)
    {
        enqueueEvent(new Object[]{new Integer(6), new Integer(width), new Integer(height)});
    }

    public void queuePosition(int posX, int posY)
    {
        enqueueEvent(new Object[]{new Integer(7), new Integer(posX), new Integer(posY)});
    }

    public void queueList(int status, Vector list)
    {
        enqueueEvent(new Object[]{new Integer(9), new Integer(status), list});
    }

    public void queueClear(int status)
    {
        enqueueEvent(new Object[]{new Integer(10), new Integer(status)});
    }

    public void queueLabeledText(int index, String label, String text)
    {
        enqueueEvent(new Object[]{new Integer(11), new Integer(index), label, text});
    }

    public void queueLabeledValue(int status, String message, int code)
    {
        enqueueEvent(new Object[]{new Integer(12), new Integer(status), message, new Integer(code)});
    }

    /**
     * Code 8 selects the case that calls queueDelete on the listener.
     */
    public void queueDelete(int index)
    {
        enqueueEvent(new Object[]{new Integer(8), new Integer(index)});
    }

    /**
     * Returns 256 plus the low five bits of a negative flagTable entry, or -1. A byte of -120 is
     * stored as 0xFF88, whose low bits are 8, giving 264. An entry of -1 has all five bits set and
     * gives -1, as does any non-negative entry. The 256 base matches the tile numbers the map
     * drawers take from flagImage.
     */
    public static int getFlagIndex(int flag)
    {
        short flagValue = flagTable[flag];

        if (flagValue < 0 && (flagValue & FLAG_SLOT_INDEX_MASK) != FLAG_SLOT_INDEX_MASK)
        {
            return 256 + (flagValue & FLAG_SLOT_INDEX_MASK);
        }

        return -1;
    }

    /**
     * Returns bits 5 and 6 of the entry, 0 to 3; an entry of 0x45 gives 2. When those bits are 0
     * and the entry names no slot, the result is random: ImageCache.randomBelow(10) returning 0 or
     * 1 yields 1 or 2, any other value yields 0.
     */
    public static int getFlagClass(int flag)
    {
        int slot = (flagTable[flag] & FLAG_SLOT_TYPE_MASK) >> 5;
        int offset = getFlagIndex(flag);

        if (slot == 0 && offset == -1)
        {
            int val = ImageCache.randomBelow(10);
            if (val < 2)
            {
                return val + 1;
            }
            return 0;
        }

        return slot;
    }

    public UiView()
    {
        // nothing to do
    }

    public UiView(boolean basic, boolean focus)
    {
    }

    /**
     * Args holder with maxStackLevels slots, the base of the list-menu and font kinds.
     */
    public UiView(int maxStackLevels)
    {
        this.args = new Object[maxStackLevels];
    }

    /**
     * Path node with no id or coordinates yet and room for five links.
     */
    public UiView(boolean basic)
    {
        this.id = this.speed = this.frameIndex = this.currentIndex = -1;
        this.children = new UiView[5];
    }

    /**
     * Event-queue kind; this is the only constructor that creates eventQueue.
     */
    public UiView(boolean basic, boolean focus, boolean hidden)
    {
        this.eventQueue = new Vector();
    }

    /**
     * List menu: eight args slots with an int[10] state in slot 0. initCells must run before the
     * cell methods, which read slots 1 to 3.
     */
    public UiView(boolean basic, boolean focus, boolean hidden, boolean list)
    {
        this(8);
        this.setArg(0, new int[10]);
    }

    /**
     * Font view: takes the first loaded font, in loadFont order, whose id list holds fontId, and
     * throws when none does, including when loadFont failed for that font. loadFont must have run
     * at least once, or fontList is still null.
     */
    public UiView(int fontId, boolean overloaded)
    {
        this(1);
        int size = fontList.size();

        for (int i = 0; i < size; i++)
        {
            Object[] font = (Object[]) fontList.elementAt(i);
            int[] values = (int[]) font[3];
            for (int j = 0; j < values.length; j++)
            {
                if (values[j] == fontId)
                {
                    // this view draws with the matching font
                    this.setArg(0, font);

                    return;
                }
            }
        }

        throw new IllegalArgumentException("No overloaded graphical font found with id = " + fontId);
    }

    public Object getArg(int index)
    {
        return this.args[index];
    }

    public void setArg(int index, Object value)
    {
        this.args[index] = value;
    }

    /**
     * Binds a command to the right soft key: the target goes into state slot 4 and the command
     * into args slot 5, which getTarget pairs back up by reference.
     */
    public void setRightSoftKey(Object command, int target)
    {
        ((int[]) getArg(0))[4] = target;
        setArg(5, command);
    }

    /**
     * Left soft key counterpart, using state slot 3 and args slot 4.
     */
    public void setLeftSoftKey(Object command, int target)
    {
        ((int[]) getArg(0))[3] = target;
        setArg(4, command);
    }

    /**
     * Row targets live in args slot 3, which initCells presets to -1.
     */
    public void setRowTarget(int index, int target)
    {
        ((int[]) getArg(3))[index] = target;
    }

    public void setLabels(char[][] array)
    {
        this.setArg(6, array);
    }

    public char[][] getLabels()
    {
        return (char[][]) getArg(6);
    }

    public void setDefault(Object defaultValue)
    {
        this.setArg(7, defaultValue);
    }

    /**
     * Returns the named packed resource positioned for entry id, or null. The header is a count
     * byte followed by one record per entry of an id byte and a size short. Sizes are summed as
     * the records are read, and on a match the stream skips forward by that running total,
     * including the matched entry's own size, counted from the end of that record. The caller then
     * owns the stream; a miss closes it, while an exception returns null without closing it.
     */
    public static final DataInputStream openPackedEntry(String resourceName, int id)
    {
        try
        {
            DataInputStream stream = openDataStream(resourceName);
            int count = stream.readUnsignedByte();
            int size = 0;

            // Counting down only makes the loop run count times; the records are still read front
            // to back.
            for (int i = count - 1; i >= 0; i--)
            {
                int currentId = stream.readUnsignedByte();
                size += stream.readUnsignedShort();

                if (id != currentId)
                {
                    continue;
                }

                stream.skip(size);

                return stream;
            }

            stream.close();
        }
        catch (Exception e)
        {
        }

        return null;
    }

    /**
     * Path nodes keep x in speed and y in frameIndex; assignSpecialNode and loadLevel read them
     * back from those fields.
     */
    public void setPosition(int id, int x, int y)
    {
        this.id = id;
        this.speed = x;
        this.frameIndex = y;
    }

    /**
     * List kind, in state slot 1; -3 switches stepForward, stepBack and setCurrentIndex from
     * per-cell to per-line movement.
     */
    public void setKind(int kind)
    {
        ((int[]) getArg(0))[1] = kind;
    }

    public int getKind()
    {
        return ((int[]) getArg(0))[1];
    }

    /**
     * Sums the line counts of the first count cells, which is the index of the first line of cell
     * count; with cells of 2, 3 and 1 lines, countLines(2) is 5.
     */
    private int countLines(int count)
    {
        int total = 0;
        char[][][] cells = getCells();

        for (int i = 0; i < count; i++)
        {
            total += cells[i].length;
        }

        return total;
    }

    /**
     * Allocates count empty cells, their values, and row targets preset to -1, in args slots 1, 2
     * and 3.
     */
    public void initCells(int count)
    {
        setArg(1, new char[count][0][0]);
        setArg(2, new int[count]);

        int[] buffer = new int[count];

        for (int i = 0; i < count; i++)
        {
            buffer[i] = -1;
        }

        setArg(3, buffer);
    }

    public char[][][] getCells()
    {
        return (char[][][]) getArg(1);
    }

    /**
     * Stores a cell's lines and its value under the same index, keeping slots 1 and 2 parallel.
     */
    public void setCells(int index, char[][] cells, int length)
    {
        ((char[][][]) getArg(1))[index] = cells;
        ((int[]) getArg(2))[index] = length;
    }

    public int getCellValue(int index)
    {
        return ((int[]) getArg(2))[index];
    }

    public int getLineCount()
    {
        return countLines(getCells().length);
    }

    /**
     * Resets both the current cell in slot 2 and the selected line in slot 7 to 0.
     */
    public void resetCursor()
    {
        ((int[]) getArg(0))[2] = 0;
        ((int[]) getArg(0))[7] = 0;
    }

    /**
     * Moves to cell index and, except in kind -3, selects that cell's first line; in kind -3, slot
     * 7 keeps its value.
     */
    public void setCurrentIndex(int index)
    {
        ((int[]) getArg(0))[2] = index;

        if (((int[]) getArg(0))[1] == -3)
        {
            return;
        }

        ((int[]) getArg(0))[7] = countLines(((int[]) getArg(0))[2]);
    }

    public void setTimeout(int timeout)
    {
        ((int[]) getArg(0))[6] = timeout;
    }

    public void stepForward()
    {
        char[][][] currentValues = getCells();
        int[] values = (int[]) getArg(0);
        int value;

        value = values[2];

        if (values[1] != -3)
        {
            if (value + 1 >= currentValues.length)
            {
                values[2] = 0;
            }
            else
            {
                values[2] = value + 1;
            }

            value = countLines(values[2]);
        }
        else
        {
            value = Math.min(getLineCount() - 1, value + 1);
        }

        values[7] = value;
    }

    /**
     * Mirror of stepForward: from cell 0 the index wraps to the last cell, whose first line is
     * selected; in kind -3 the line becomes slot 2 minus one, floored at 0.
     */
    public void stepBack()
    {
        char[][][] availableLevels = getCells();
        int[] values = (int[]) getArg(0);
        int value;
        value = values[2];

        if (values[1] != -3)
        {
            if (value - 1 < 0)
            {
                value = availableLevels.length;
            }

            values[2] = value - 1;
            value = countLines(values[2]);
        }
        else
        {
            value = Math.max(0, value - 1);
        }

        values[7] = value;
    }

    public void setTickInterval(int interval)
    {
        ((int[]) getArg(0))[5] = interval;
    }

    /**
     * Returns the target stored for whichever soft-key command is passed, matched by reference, or
     * -1 for any other command; if both keys hold the same command, the left one wins.
     */
    public int getTarget(Object command)
    {
        int[] state = (int[]) getArg(0);
        Object leftCommand = getArg(4);
        Object rightCommand = getArg(5);
        int slot;

        if (leftCommand == command)
        {
            slot = 3;
        }
        else if (rightCommand == command)
        {
            slot = 4;
        }
        else
        {
            return -1;
        }

        return state[slot];
    }

    /**
     * Linear scan of the first cellPairCount pairs for an exact x and y match.
     */
    public static boolean containsCell(int x, int y)
    {
        for (int i = 0; i < cellPairCount; i++)
        {
            if ((cellPairs[i << 1] != x) || (cellPairs[(i << 1) + 1] != y))
            {
                continue;
            }

            return true;
        }

        return false;
    }

    /**
     * Looks up both path nodes by index in BaseCanvas.pathNodes and returns the node ids from
     * start to end, or null when either index is -1 or no route is found.
     */
    public static int[] findRoute(int from, int to)
    {
        if (from != -1 && to != -1)
        {
            return BaseCanvas.pathNodes[from].searchRoute(BaseCanvas.pathNodes[to].id, 1, -1);
        }

        return null;
    }

    // depth-first search over linked nodes; returns the ids along the path
    private int[] searchRoute(int targetId, int depth, int fromId)
    {
        // depth is this node's 1-based place on the path, so the array is sized once the target is
        // reached and each caller fills its own slot while unwinding. For nodes 1 to 2 to 3, node
        // 3 creates an array of three and sets slot 2, then node 2 sets slot 1 and node 1 slot 0.
        // Only the node just arrived from is skipped.
        if (this.id != targetId)
        {
            for (int i = 0; i < this.childCount; i++)
            {
                if (this.children[i].id != fromId)
                {
                    int[] route = this.children[i].searchRoute(targetId, depth + 1, this.id);

                    if (route != null)
                    {
                        route[depth - 1] = this.id;

                        return route;
                    }
                }
            }

            return null;
        }

        int[] route = new int[depth];
        route[depth - 1] = this.id;

        return route;
    }

    /**
     * Adds a link when there is room and no child already has the same id. With linkBack, the
     * reverse link is added first, even when this side then turns out to be a duplicate. A node
     * that already has five links takes no new link and adds no back-link.
     */
    public void addChild(UiView child, boolean linkBack)
    {
        if (this.childCount < 5)
        {
            if (linkBack)
            {
                child.addChild(this, false);
            }

            boolean found = false;

            for (int i = 0; i < this.childCount; i++)
            {
                if (this.children[i].id == child.id)
                {
                    found = true;

                    break;
                }
            }

            if (!found)
            {
                this.children[this.childCount++] = child;
            }
        }
    }

    static final DataInputStream openDataStream(String name)
    {
        return new DataInputStream(openResource(name));
    }

    /**
     * Loads through the class of AppHost's instance, so a path starting with a slash is taken from
     * the root of the resources. A missing resource gives null, which openDataStream wraps without
     * a check.
     */
    public static final InputStream openResource(String path)
    {
        return AppHost.getInstance().getClass().getResourceAsStream(path);
    }

    /**
     * Draws the current frame at x, y with each shape's own size, kept out of the top 20 pixels.
     */
    public void draw(int x, int y, Graphics g)
    {
        drawShapes(x, y, -1, -1, g, false);
    }

    /**
     * isForegroundPass true lets the shapes also draw over the top 20 pixels.
     */
    public void draw(int x, int y, Graphics g, boolean isForegroundPass)
    {
        drawShapes(x, y, -1, -1, g, isForegroundPass);
    }

    /**
     * Renders every link of the group named by the current script entry; arg1 and arg2 override
     * each shape's width and height unless they are -1.
     */
    private void drawShapes(int x, int y, int arg1, int arg2, Graphics g, boolean isForegroundPass)
    {
        // Hidden views (bit 1) and views whose frame was never set draw nothing.
        if (((this.childCount & 1) != 0) || (this.id == -1))
        {
            return;
        }

        // Bit 2 makes the view draw on odd frame counts only, so it blinks.
        if (((this.childCount & 2) != 0) && ((GameScreen.frameCount & 1) == 0))
        {
            return;
        }

        int frameNodeIndex = nodeLinks[this.scriptPos];
        int nodeStart = linkStart[frameNodeIndex];
        // Walks links from last to first, so the group's first link is painted last and ends up on
        // top.
        for (int i = linkStart[frameNodeIndex + 1] - 1; i >= nodeStart; i--)
        {
            int shapeIndex = linkTarget[i];
            int left = x + offsetX[i];
            int top = y + offsetY[i];
            int width = arg1 == -1 ? shapeWidths[shapeIndex] : arg1;
            int height = arg2 == -1 ? shapeHeights[shapeIndex] : arg2;

            // Skips shapes lying wholly off screen before the clip is touched.
            if (left >= GameScreen.screenWidth || top >= GameScreen.screenHeight || left + width <= 0
                || top + height <= 0)
            {
                continue;
            }

            // The clip is narrowed to the shape's box and then to the screen area, so no shape can
            // paint outside its own rectangle.
            g.setClip(left, top, width, height);
            g.clipRect(0, isForegroundPass ? 0 : 20, GameScreen.screenWidth - 1,
                       GameScreen.screenHeight - 1);

            if (shapeType[shapeIndex] != SHAPE_IMAGE)
            {
                g.setColor(palette[shapeColor[shapeIndex]]);
            }

            switch (shapeType[shapeIndex])
            {
            case SHAPE_RECTANGLE:
                g.drawRect(left, top, width - 1, height - 1);

                break;

            case SHAPE_FILLED_RECTANGLE:
                g.fillRect(left, top, width, height);

                break;

            case SHAPE_RRRECTANGLE:
                g.drawRoundRect(left, top, width - 1, height - 1, shapeArg1[shapeIndex], shapeArg2[shapeIndex]);

                break;

            case SHAPE_FILLED_RRECTANGLE:
                g.fillRoundRect(left, top, width, height, shapeArg1[shapeIndex], shapeArg2[shapeIndex]);

                break;

            case SHAPE_FILLED_ELLIPSE:
                g.fillArc(left, top, width, height, shapeArg1[shapeIndex], shapeArg2[shapeIndex]);

                break;

            case 4:
                g.drawArc(left, top, width, height, shapeArg1[shapeIndex], shapeArg2[shapeIndex]);

                break;

            case SHAPE_LINE:
                g.drawLine(left, top, left + width, top + height);

                break;

            case SHAPE_IMAGE:
                if (image != null)
                {
                    Image activeImage = image;
                    // shapeArg1 and shapeArg2 give the shape's source position in the image;
                    // drawing the whole image shifted by that amount puts that spot at left, top,
                    // and the clip crops the rest.
                    int sourceX = shapeArg1[shapeIndex];
                    int imageIndex = ImageCache.indexOf(image);
                    short imageWidth = ImageCache.imageWidths[imageIndex];

                    // source columns past the base image come from the flippedImage
                    if (shapeArg1[shapeIndex] >= imageWidth)
                    {
                        sourceX -= imageWidth;
                        activeImage = flippedImage;

                        if (activeImage == null)
                        {
                            break;
                        }
                    }

                    g.drawImage(activeImage, left - sourceX, top - shapeArg2[shapeIndex], 0);
                }

                break;
            }
        }
    }

    /**
     * Returns null instead of throwing when the image is missing or cannot be decoded.
     */
    public static Image loadImage(String path)
    {
        try
        {
            return Image.createImage(path);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Reads a whole resource into one byte array in 1024-byte chunks, or returns null if it cannot
     * be opened or read. Each pass first counts the previous read, moves a full chunk into the
     * Vector, then reads into what is left of the current chunk. For 2500 bytes it ends with two
     * stored chunks and 452 bytes in the last one, copied into one array of 2500.
     */
    public static byte[] readResource(String path)
    {
        DataInputStream stream;

        try
        {
            stream = openStream(path);
        }
        catch (Exception e)
        {
            return null;
        }

        byte[] result = null;

        try
        {
            int read = 0;
            Vector chunks = new Vector();
            byte[] chunk = new byte[1024];
            int filled = 0;

            do
            {
                filled += read;

                if (filled == 1024)
                {
                    chunks.addElement(chunk);
                    filled = 0;
                    chunk = new byte[1024];
                }

                read = stream.read(chunk, filled, 1024 - filled);
            }
            while (read > 0);

            int count = chunks.size();
            byte[] bytes = new byte[count * 1024 + filled];

            for (int i = 0; i < count; i++)
            {
                System.arraycopy((byte[]) chunks.elementAt(i), 0, bytes, i * 1024, 1024);
            }

            if (filled > 0)
            {
                System.arraycopy(chunk, 0, bytes, count * 1024, filled);
            }

            result = bytes;
        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
                stream.close();
            }
            catch (Exception e)
            {
            }
        }

        return result;
    }

    /**
     * Loads the glyph sheet fontName.png and the metrics fontName.font, and registers the font
     * under every id in fontIds; on any failure the font is logged and not registered.
     */
    public static void loadFont(int[] fontIds, String fontName)
    {
        if (fontList == null)
        {
            fontList = new Vector();
        }

        String fontFile = fontName + ".font";
        Object[] font = null;
        Image fontImage = loadImage(fontName + ".png");

        try
        {
            DataInputStream stream = openStream(fontFile);
            int lineHeight;
            int ascent;
            int spaceWidth;
            int spacing;
            String glyphOrder;
            short[] glyphOffsets;
            short[] rowBreaks;

            try
            {
                // The leading byte is read and not used.
                stream.readUnsignedByte();
                lineHeight = stream.readUnsignedByte();
                ascent = stream.readUnsignedByte();
                spaceWidth = stream.readUnsignedByte();
                spacing = stream.readByte();
                glyphOrder = stream.readUTF();              // list of active characters

                // glyphOffsets[i] is where glyph i starts in a strip formed by laying the sheet's
                // rows end to end; the extra slot holds the end of the last glyph.
                glyphOffsets = new short[glyphOrder.length() + 1]; // offset within spritesheet
                // One break width per sheet row of lineHeight pixels.
                rowBreaks = new short[fontImage.getHeight() / lineHeight];

                int nextRowBoundary = fontImage.getWidth();

                for (int i = 1; i < glyphOffsets.length; i++)
                {
                    // Offsets accumulate glyph widths. On a 100-pixel sheet, a glyph starting at
                    // 95 with width 8 would end at 103. The break of 5 is stored for row 0 and
                    // both offsets move by 5, to 100 and 108, so the glyph starts the second row.
                    // drawGlyphs later takes the 5 back off the glyph that now ends at 100.
                    glyphOffsets[i] = (short) (stream.readUnsignedByte() + glyphOffsets[i - 1]);

                    // a glyph crossing the sheet edge moves to the next row
                    if (glyphOffsets[i] > nextRowBoundary)
                    {
                        short breakWidth = (short) (nextRowBoundary - glyphOffsets[i - 1]);

                        // (nextRowBoundary - 1) / width is the index of the row just filled.
                        rowBreaks[(nextRowBoundary - 1) / fontImage.getWidth()] = breakWidth;
                        nextRowBoundary += fontImage.getWidth();
                        glyphOffsets[i] += breakWidth;
                        glyphOffsets[i - 1] += breakWidth;
                    }
                }
            }
            finally
            {
                stream.close();
            }

            // Record layout used by font views: 0 holds {lineHeight, ascent, spacing, spaceWidth},
            // 1 the glyph order, 2 the offsets, 3 the ids, 4 the sheet and 5 the row breaks.
            font = new Object[6];
            font[5] = rowBreaks;
            font[0] = new int[]{lineHeight, ascent, spacing, spaceWidth};
            font[1] = glyphOrder;
            font[2] = glyphOffsets;
            font[4] = fontImage;
        }
        catch (Exception e)
        {
            System.out.println("Failed loading Font");
            e.printStackTrace();

            return;
        }

        font[3] = fontIds;
        fontList.addElement(font);
    }

    /**
     * Fills array[offset, offset + length) with values read in the given style: 0 signed byte, 1
     * short, 2 int, 3 unsigned byte, anything else unsigned short. Each value is cast to short, so
     * unsigned shorts above 32767 and ints outside the short range wrap around. A read error ends
     * the loop quietly and leaves the rest unfilled.
     */
    public static final void readShorts(short[] array, int offset, int length, int style, DataInputStream source)
    {
        int value;

        try
        {
            int max = offset + length;

            for (value = offset; value < max; value++)
            {
                int flags;

                switch (style)
                {
                case 0:
                    flags = source.readByte();

                    break;

                case 1:
                    flags = source.readShort();

                    break;

                case 2:
                    flags = source.readInt();

                    break;

                case 3:
                    flags = source.readUnsignedByte();

                    break;

                default:
                    flags = source.readUnsignedShort();

                    break;
                }
                array[value] = (short) (flags + 0);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Multiplies two fixed-point numbers with 12 fractional bits through a long product: 8192
     * (2.0) times 6144 (1.5) gives 12288 (3.0).
     */
    public static int mulFixed(int a, int b)
    {
        return (int) ((long) a * (long) b >> 12);
    }

    /**
     * Divides with 12 fractional bits: shifting left by 24 and back by 12 leaves a net scale of 12
     * bits, so 12288 (3.0) over 8192 (2.0) gives 6144 (1.5). A b of 0 throws ArithmeticException.
     */
    public static int divFixed(int a, int b)
    {
        return (int) (((long) a << 24) / (long) b >> 12);
    }

    /**
     * Restarts animation currentIndex at frame newFrame, loading the frame's first script entry
     * and its hold time and clearing the finished bit. Asking for the frame already shown does
     * nothing, which is why acquireView sets id to -1 first.
     */
    public void setFrame(int newFrame)
    {
        if (newFrame != this.id)
        {
            this.id = newFrame;
            this.frameIndex = animStart[this.currentIndex] + newFrame;
            this.scriptPos = nodeStart[this.frameIndex];
            this.delay = frameTimes[this.scriptPos];
            this.childCount &= -9;
        }
    }

    /**
     * Size of the shape of the current group's first link; any other links in the group are not
     * considered.
     */
    public int getFrameWidth()
    {
        return shapeWidths[linkTarget[linkStart[nodeLinks[this.scriptPos]]]];
    }

    public int getFrameHeight()
    {
        return shapeHeights[linkTarget[linkStart[nodeLinks[this.scriptPos]]]];
    }

    /**
     * Offset of the current group's first link, after the shift loadAnimations applied.
     */
    public int getFrameOffsetX()
    {
        return offsetX[linkStart[nodeLinks[this.scriptPos]]];
    }

    public int getFrameOffsetY()
    {
        return offsetY[linkStart[nodeLinks[this.scriptPos]]];
    }

    /**
     * Value of the cell at the current index; needs initCells to have run.
     */
    public int getCurrentValue()
    {
        return ((int[]) getArg(2))[getCurrentIndex()];
    }

    public int getCurrentIndex()
    {
        return ((int[]) getArg(0))[2];
    }

    /**
     * Advances speed ticks unless bit 4 freezes the view. Each tick takes one from delay, and when
     * it drops below 0 the next script entry and its time are loaded. With delay 2 and speed 1,
     * the entry changes on the third call.
     */
    public void advanceAnim()
    {
        if ((this.childCount & 4) != 0)
        {
            return;
        }

        for (int i = 0; i < this.speed; i++)
        {
            if (--this.delay < 0)
            {
                this.scriptPos++;

                switch (frameTimes[this.scriptPos])
                {
                // -2 ends the animation: bit 8 is set and the position steps back, so the last
                // entry stays on show with its time reloaded.
                case -2:
                    this.childCount |= 8;
                    this.scriptPos--;

                    break;

                case -1:
                    // -1 loops: the nodeLinks value of the -1 entry is the offset, from the
                    // frame's first entry, of the entry to jump to.
                    this.scriptPos = nodeStart[this.frameIndex] + nodeLinks[this.scriptPos];

                    break;
                }

                this.delay = frameTimes[this.scriptPos];
            }
        }
    }

    /**
     * Each of the four pause helpers only yields the current thread; none of them sleeps.
     */
    public static void pause()
    {
        Thread.yield();
    }

    public static void pauseBrief()
    {
        Thread.yield();
    }

    public static void pauseLong()
    {
        Thread.yield();
    }

    public static void pauseShort()
    {
        Thread.yield();
    }

    public static void buildTables()
    {
    }

    public static void buildPalette()
    {
    }

    public static void buildGlyphs()
    {
    }

    public static void buildCache()
    {
    }

    /**
     * Clears the links and returns a path node to the state the path-node constructor leaves,
     * except that currentIndex becomes 0 rather than -1.
     */
    public void reset()
    {
        for (int i = 0; i < this.childCount; i++)
        {
            this.children[i] = null;
        }

        this.id = -1;
        this.currentIndex = 0;
        this.speed = -1;
        this.frameIndex = -1;
        this.childCount = 0;
    }

    /**
     * Releases the view's image and moves the view behind the live range by swapping it with the
     * last live view, so the view that was at viewCount - 1 takes over this index. Always returns
     * null; an index out of range changes nothing.
     */
    public static UiView destroyView(int index)
    {
        if (index >= 0 && index < viewCount)
        {
            if (views[index].image != null)
            {
                views[index].image = ImageCache.release(views[index].image);
                views[index].flippedImage = null;
            }

            viewCount--;
            UiView view = views[index];
            views[index] = views[viewCount];
            views[viewCount] = view;

            return null;
        }

        new StringBuffer().append("[destroyView()] Given index out of range '").append(index).append("'.").toString();

        return null;
    }

    /**
     * Finds view by reference among the live views; a caller looping over views must expect a
     * different view at the freed index afterwards.
     */
    public static UiView removeView(UiView view)
    {
        for (int i = 0; i < viewCount; i++)
        {
            if (view == views[i])
            {
                return destroyView(i);
            }
        }

        return null;
    }

    /**
     * Moves camera and target together after clamping them to the scroll range, so updateScroll
     * has nothing left to ease.
     */
    public static void setCameraCenter(int newX, int newY)
    {
        newX = ImageCache.clamp(newX, minScrollX, maxScrollX);
        newY = ImageCache.clamp(newY, minScrollY, maxScrollY);

        cameraX = targetX = newX;
        cameraY = targetY = newY;
    }

    /**
     * Converts a fixed-point world x to a screen pixel: the offset from the view's left edge,
     * shifted right by 8 to drop the fraction.
     */
    public static int toScreenX(int worldX)
    {
        return ((worldX - cameraX + GameScreen.fixedHalfWidth) * MAP_TILE_SIZE) / MAP_TILE_SIZE >> 8;
    }

    public static int toScreenY(int worldY)
    {
        return ((worldY - cameraY + GameScreen.fixedHalfHeight) * MAP_TILE_SIZE) / MAP_TILE_SIZE >> 8;
    }

    /**
     * Sets a new easing target clamped to the scroll range; the camera then reaches it through
     * updateScroll.
     */
    public static void setCameraTarget(int x, int y)
    {
        if ((x != targetX) || (y != targetY))
        {
            x = ImageCache.clamp(x, minScrollX, maxScrollX);
            y = ImageCache.clamp(y, minScrollY, maxScrollY);

            targetX = x;
            targetY = y;
        }
    }

    /**
     * Sets how much of the remaining gap the camera covers per update on both axes: 80 moves it
     * 80/256 of the way.
     */
    public static void setAlpha(int newAlpha)
    {
        blendAlpha = newAlpha;
        fadeAlpha = newAlpha;

        blendInverse = 256 - blendAlpha;
        fadeInverse = 256 - fadeAlpha;
    }

    /**
     * Sets the world rectangle the camera may show. A range narrower than the screen is widened
     * equally on both sides: 40960 wide against a screen of 45056 gains 2048 per side, giving
     * -2048 to 43008. The scroll limits are the rectangle shrunk by half a screen per side, so
     * they bound the camera centre.
     */
    public static void setViewport(int x1, int y1, int x2, int y2)
    {
        int extra;

        if ((x2 - x1) < GameScreen.fixedWidth)
        {
            extra = (GameScreen.fixedWidth - (x2 - x1)) >> 1;
            x1 -= extra;
            x2 += extra;
        }

        if ((y2 - y1) < GameScreen.fixedHeight)
        {
            extra = (GameScreen.fixedHeight - (y2 - y1)) >> 1;
            y1 -= extra;
            y2 += extra;
        }

        viewLeft = x1;
        viewRight = x2;
        viewTop = y1;
        viewBottom = y2;

        minScrollX = viewLeft + GameScreen.fixedHalfWidth;
        minScrollY = viewTop + GameScreen.fixedHalfHeight;
        maxScrollX = viewRight - GameScreen.fixedHalfWidth;
        maxScrollY = viewBottom - GameScreen.fixedHalfHeight;
    }

    public static boolean isMoving()
    {
        return !((targetX == cameraX) && (targetY == cameraY));
    }

    /**
     * Applies the vertical scroll impulse, then eases the camera toward its target.
     */
    public static void updateScroll()
    {
        if ((scrollFlags & 2) != 0)
        {
            // The impulse moves cameraY within the vertical scroll range; the speed is then
            // replaced by the negated result of ImageCache.moveToward, so the direction flips each
            // update, and bit 2 clears once the speed reaches 0.
            cameraY += scrollSpeed;

            if (cameraY < minScrollY)
            {
                cameraY = minScrollY;
            }
            else if (cameraY > maxScrollY)
            {
                cameraY = maxScrollY;
            }

            scrollSpeed = -ImageCache.moveToward(scrollSpeed, 0, scrollLimit);

            if (scrollSpeed == 0)
            {
                scrollFlags &= -3;
            }
        }

        if (isMoving())
        {
            // A weighted average out of 256: with alpha 80, camera 0 and target 25600, the new
            // value is 25600 * 80 >> 8 = 8000.
            cameraX = (cameraX * blendInverse + targetX * blendAlpha) >> 8;
            cameraY = (cameraY * fadeInverse + targetY * fadeAlpha) >> 8;

            // Once ImageCache.distance of the remaining gap is under 256, one pixel in fixed
            // point, the camera snaps to the target so isMoving turns false.
            if (ImageCache.distance(targetX - cameraX, targetY - cameraY) < 256)
            {
                cameraX = targetX;
                cameraY = targetY;
            }
        }
    }

    /**
     * Starts an impulse of speed pixels bounded by maxSpeed, both turned into fixed point.
     */
    public static void setScrollLimit(int speed, int maxSpeed)
    {
        scrollSpeed = speed << 8;
        scrollLimit = maxSpeed << 8;
        scrollFlags |= 2;
    }

    /**
     * Blits the ring buffer to the screen below the top 20 pixels.
     */
    public static void drawMap(Graphics graphics)
    {
        int left = cameraX - GameScreen.fixedHalfWidth;
        int top = cameraY - GameScreen.fixedHalfHeight;
        // Pixel offset of the view's top-left inside the tile at cameraCol, cameraRow; the * 16 /
        // 16 leaves the fixed value to be shifted down by 8.
        int scrollX = (left - (cameraCol * 16 << 8)) * 16 / 16 >> 8;
        int scrollY = (top - (cameraRow * 16 << 8)) * 16 / 16 >> 8;
        // Pixel position, in the buffer, of the tile the view starts in.
        int bufferX = tileOffsetX * 16;
        int bufferY = tileOffsetY * 16;

        graphics.setClip(0, 20, viewWidth, viewHeight);
        graphics.translate(-scrollX, -scrollY + 20);
        // the back buffer is a ring buffer, so it is drawn as four wrapped quarters
        graphics.drawImage(backBuffer, 0 - bufferX, 0 - bufferY, 0);
        graphics.drawImage(backBuffer, 0 - bufferX, viewPixelHeight - bufferY, 0);
        graphics.drawImage(backBuffer, viewPixelWidth - bufferX, 0 - bufferY, 0);
        graphics.drawImage(backBuffer, viewPixelWidth - bufferX, viewPixelHeight - bufferY, 0);
        // Undoes the translation so later drawing is not shifted.
        graphics.translate(scrollX, scrollY - 20);
    }

    /**
     * Keeps the MIDlet for property lookups and reads the language property, trimmed, or an empty
     * string when it is absent.
     */
    public static void setMidlet(MIDlet instance)
    {
        midlet = instance;
        language = midlet.getAppProperty("UNITYLANGUAGE");

        if (language != null)
        {
            language = language.trim();

            return;
        }

        language = "";
    }

    /**
     * Takes lang as given, without trimming or a null check.
     */
    public static void setMidlet(MIDlet instance, String lang)
    {
        midlet = instance;
        language = lang;
    }

    /**
     * Opens an HTTP connection to the URL held in the entry-point application property; that
     * property must be present, since its value is trimmed without a check.
     */
    public static HttpConnection openConnection() throws IOException
    {
        String url = midlet.getAppProperty("UNITYENTRYPOINT").trim();
        return (HttpConnection) Connector.open(url);
    }

    public static DataOutputStream openPost(HttpConnection connection, int apiVersion) throws IOException
    {
        connection.setRequestMethod("POST");
        String contentType = midlet.getAppProperty("UNITYCONTENTTYPE");

        if (contentType != null)
        {
            contentType = contentType.trim();

            if ("NONE".equals(contentType))
            {
                contentType = null;
            }
        }
        else
        {
            contentType = "*/*";
        }

        if (contentType != null)
        {
            connection.setRequestProperty("content-type", contentType);
        }
        connection.setRequestProperty("accept", "*/*");

        DataOutputStream stream = new DataOutputStream(connection.openOutputStream());
        String userTag;

        // The user-tag property names which property holds the user id, with a default key when it
        // is absent; the property it names must exist.
        if (midlet.getAppProperty("UNITYUSERTAG") != null)
        {
            userTag = midlet.getAppProperty("UNITYUSERTAG").trim();
        }
        else
        {
            userTag = "UNITYUSERID";
        }

        // Preamble order: a fixed int, the user id, the device id, the game id or -1, the
        // language, a zero int, then apiVersion.
        stream.writeInt(90001);
        stream.writeUTF(midlet.getAppProperty(userTag).trim());
        // A missing or non-numeric device id throws here, which the callers' catch blocks turn
        // into their failure values.
        stream.writeInt(Integer.parseInt(midlet.getAppProperty("UNITYDEVICEID").trim()));
        // Unlike the device id, a missing or non-numeric game id sends -1 instead of failing.
        int gameId = -1;

        try
        {
            String gameIdString = midlet.getAppProperty("UNITYGAMEID");

            if (gameIdString != null)
            {
                gameId = Integer.parseInt(gameIdString.trim());
            }
        }
        catch (Exception e)
        {
            gameId = -1;
        }

        stream.writeInt(gameId);
        stream.writeUTF(language);
        stream.writeInt(0);
        stream.writeInt(apiVersion);

        return stream;
    }

    /**
     * Returns the response body positioned past its fixed header, or null when the status is not
     * 200.
     */
    public static DataInputStream readResponse(HttpConnection connection) throws IOException
    {
        int statusCode;

        try
        {
            statusCode = connection.getResponseCode();
        }
        catch (IOException e)
        {
            statusCode = 0;
        }

        // A status that cannot be read counts as 0, so it also leads to null.
        if (statusCode != HttpConnection.HTTP_OK)
        {
            return null;
        }

        DataInputStream input = connection.openDataInputStream();

        // skip the response header
        input.readLong();
        input.readInt();
        input.readUTF();
        input.readInt();

        // The caller owns the returned stream.
        return input;
    }

    /**
     * Sends a rating, plus the comment when it is not null, and returns the server's int reply, or
     * 0 on any failure, including a null from readResponse, whose readInt then throws.
     */
    public static int rateGame(int rating, String comment)
    {
        DataOutputStream stream = null;
        HttpConnection connection = null;
        DataInputStream input = null;

        try
        {
            connection = openConnection();
            stream = openPost(connection, 1);
            stream.writeUTF("RATEGAME");
            stream.writeInt(rating);

            if (comment != null)
            {
                stream.writeUTF(comment);
            }

            input = readResponse(connection);

            return input.readInt();
        }
        catch (Exception e)
        {
            return 0;
        }
        finally
        {
            closeAll(input, stream, connection);
        }
    }

    /**
     * Requests one page of scores and, on success, returns the open response stream for the caller
     * to read and close. The connection then stays open too, since the finally block closes it
     * only when input is null. A negative status int or any error gives null with everything
     * closed.
     */
    public static DataInputStream fetchHighScores(int scoreType, int page, String userId)
    {
        DataOutputStream stream = null;
        HttpConnection connection = null;
        DataInputStream input = null;

        try
        {
            connection = openConnection();
            stream = openPost(connection, 1);
            stream.writeUTF("getHighScore");
            stream.writeInt(scoreType);
            stream.writeInt(page);

            if (userId == null)
            {
                userId = "";
            }

            stream.writeUTF(userId);
            input = readResponse(connection);

            if (input.readInt() < 0)
            {
                input.close();
                input = null;
            }
        }
        catch (Exception e)
        {
            closeAll(input, null, null);
            input = null;
        }
        finally
        {
            closeAll(null, stream, input == null ? connection : null);
        }

        return input;
    }

    /**
     * Submits a score, returns the status int and appends the server message to messageBuffer. A
     * failure before the status is read returns -1; if the status is read but the message is not,
     * that status is still returned.
     */
    public static int addHighScore(int scoreType, String userId, String scoreValue, StringBuffer messageBuffer)
    {
        DataOutputStream stream = null;
        HttpConnection connection = null;
        DataInputStream input = null;
        int result = -1;

        try
        {
            connection = openConnection();
            stream = openPost(connection, 1);
            stream.writeUTF("addHighScore");
            stream.writeInt(scoreType);

            if (userId == null)
            {
                userId = "";
            }

            stream.writeUTF(userId);

            if (scoreValue == null)
            {
                scoreValue = "";
            }

            stream.writeUTF(scoreValue);
            input = readResponse(connection);
            result = input.readInt();
            messageBuffer.append(input.readUTF());

            return result;
        }
        catch (Exception e)
        {
        }
        finally
        {
            closeAll(input, stream, connection);
        }

        return result;
    }

    /**
     * Asks for the named user property, returns the reply int and appends the message, or returns
     * 0 when the request fails. total is set before the message is read, so a failure at that
     * point still returns the int.
     */
    public static int lookupUserProp(String propName, StringBuffer messageBuffer)
    {
        DataOutputStream stream = null;
        HttpConnection connection = null;
        DataInputStream input = null;
        int total = 0;

        try
        {
            connection = openConnection();
            stream = openPost(connection, 1);
            stream.writeUTF("LookupUserProp");
            stream.writeUTF(propName);
            input = readResponse(connection);

            int responseCount = input.readInt();
            total = responseCount;
            messageBuffer.append(input.readUTF());

            return responseCount;
        }
        catch (Exception e)
        {
        }
        finally
        {
            closeAll(input, stream, connection);
        }

        return total;
    }

    /**
     * Registers a user in the same pattern as lookupUserProp; the password is written only when it
     * is not null.
     */
    public static int registerUser(String username, String password, StringBuffer messageBuffer)
    {
        DataOutputStream stream = null;
        HttpConnection connection = null;
        DataInputStream input = null;
        int total = 0;

        try
        {
            connection = openConnection();
            stream = openPost(connection, 1);
            stream.writeUTF("REGISTERUSER");
            stream.writeUTF(username);

            if (password != null)
            {
                stream.writeUTF(password);
            }

            input = readResponse(connection);

            int responseCount = input.readInt();
            total = responseCount;
            messageBuffer.append(input.readUTF());

            return responseCount;
        }
        catch (Exception e)
        {
        }
        finally
        {
            closeAll(input, stream, connection);
        }

        return total;
    }

    /**
     * Closes output, then input, then the connection, skipping nulls and ignoring close errors, so
     * it works with any mix of opened parts.
     */
    public static void closeAll(DataInputStream input, DataOutputStream output, HttpConnection connection)
    {
        if (output != null)
        {
            try
            {
                output.close();
            }
            catch (IOException e)
            {
            }
        }

        if (input != null)
        {
            try
            {
                input.close();
            }
            catch (IOException e)
            {
            }
        }

        if (connection != null)
        {
            try
            {
                connection.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    /**
     * Resolves path through the String class's resource lookup; a missing resource leaves the
     * DataInputStream wrapping null.
     */
    public static DataInputStream openStream(String path)
    {
        InputStream stream = path.getClass().getResourceAsStream(path);

        return new DataInputStream(stream);
    }

    /**
     * Hands out the next pooled view as a fresh instance of animation initType and counts it as
     * live. Needs loadAnimations to have filled the pool and viewCount below 400. id is set to -1
     * so setFrame(0) is not skipped as a repeat.
     */
    public static UiView acquireView(int initType)
    {
        UiView view = views[viewCount];

        view.currentIndex = initType;
        view.childCount = 0;
        view.speed = 1;
        view.frameIndex = 0;
        view.scriptPos = 0;
        view.delay = 0;
        view.id = -1;

        if (animType[view.currentIndex] != 0)
        {
            // A nonzero image id loads the image and its flipped counterpart; with id 0 the image
            // fields are left as they were.
            view.image = ImageCache.getImage(animType[view.currentIndex]);
            view.flippedImage = ImageCache.getFlippedImage(animType[view.currentIndex]);
        }
        view.setFrame(0);

        viewCount++;

        return view;
    }

    public int getAnimHeight()
    {
        return heights[currentIndex];
    }

    public int getSelectedLine()
    {
        return ((int[]) getArg(0))[7];
    }

    public int getAnimWidth()
    {
        return widths[currentIndex];
    }

    /**
     * Only valid on font views, where args slot 0 is a font record.
     */
    public int getLineHeight()
    {
        Object[] font = (Object[]) args[0];
        int[] metrics = (int[]) font[0];

        return metrics[0];
    }

    /**
     * Measures text[offset, offset + length) and, when graphics is not null, draws it; returns the
     * width in pixels either way. anchor holds the usual Graphics anchor bits plus 0x80 for an
     * underline and 0x100 for a shadow under that underline.
     */
    public int drawGlyphs(Graphics graphics, char[] text, int offset, int length, int x, int y, int anchor)
    {
        int underline = ((anchor & 0x80) != 0) ? 1 : 0;
        int shadow = ((anchor & 0x100) != 0) ? 1 : 0;

        int lineHeight = 0;
        Object[] font = (Object[]) args[0];
        int[] fontMetrics = (int[]) font[0];
        int characterSpacing = fontMetrics[2];
        int characterSpaceWidth = fontMetrics[3];
        String glyphSeq = (String) font[1];
        short[] glyphOffsets = (short[]) font[2];
        int y0 = 0;
        Image fontImage = (Image) font[4];
        int x0 = 0;
        int totalWidth = 0;
        int h0 = 0;
        int spritesheetWidth = fontImage.getWidth();
        int w0 = 0;
        int alignment = anchor & ~0x180;

        // A null graphics skips alignment and drawing, which lets stringWidth pass anchor 0.
        if (graphics != null)
        {
            x0 = graphics.getClipX();
            y0 = graphics.getClipY();
            w0 = graphics.getClipWidth();
            h0 = graphics.getClipHeight();
            lineHeight = fontMetrics[0];

            // Vertical anchor: TOP draws at y, BOTTOM lifts the text by one line and BASELINE by
            // the ascent; a draw call with none of these throws.
            switch (alignment & 0x70)
            {
            case Graphics.TOP:
                break;

            case Graphics.BOTTOM:
                y -= lineHeight;

                break;

            case Graphics.BASELINE:
                y -= ((int[]) ((Object[]) args[0])[0])[1];

                break;

            default:
                throw new IllegalArgumentException("Illegal Alignment value");
            }

            int factor = 2;

            // Horizontal anchor, using a measuring call with null graphics: HCENTER moves x back
            // by half the width and RIGHT by the whole width (2 * width / 2); a draw call with
            // none of the three throws.
            switch (alignment & 0xd)
            {
            case Graphics.HCENTER:
                factor = 1;
                x -= factor * drawGlyphs(null, text, offset, length, x, y, alignment) / 2;

                break;

            case Graphics.LEFT:
                break;

            case Graphics.RIGHT:
                x -= factor * drawGlyphs(null, text, offset, length, x, y, alignment) / 2;

                break;

            default:
                throw new IllegalArgumentException("Illegal Alignment value");
            }
        }

        int end = offset + length;

        for (int i = offset; i < end; i++)
        {
            int advance;

            // Characters absent from the font advance by the space width and are not drawn.
            int glyphIndex = glyphSeq.indexOf(text[i], 0);

            if (glyphIndex >= 0)
            {
                int next = glyphOffsets[glyphIndex + 1];

                // a glyph ending on the sheet edge loses the padding of its row
                if ((next % spritesheetWidth) == 0)
                {
                    next -= ((short[]) font[5])[(next - 1) / spritesheetWidth];
                }
                advance = (next - glyphOffsets[glyphIndex]) & 0xFFFF;
            }
            else
            {
                advance = characterSpaceWidth;
            }

            if (advance != 0)
            {
                if ((graphics != null) && (glyphIndex >= 0))
                {
                    // Restores the caller's clip before narrowing it to this glyph's cell, since
                    // clipRect can only shrink the current clip.
                    graphics.setClip(x0, y0, w0, h0);

                    int glyphX = x + totalWidth;

                    graphics.clipRect(glyphX, y, advance, lineHeight);
                    // Shifting the whole sheet puts the glyph's column (offset mod sheet width)
                    // and row (offset div sheet width, times lineHeight) at glyphX, y; the clip
                    // keeps only the glyph. Anchor 20 is TOP | LEFT.
                    graphics.drawImage(fontImage, glyphX - (glyphOffsets[glyphIndex] % spritesheetWidth),
                                       y - ((glyphOffsets[glyphIndex] / spritesheetWidth) * lineHeight), 20);
                }
            }
            else
            {
                advance = characterSpaceWidth;
            }

            totalWidth += advance + characterSpacing;
        }

        // The spacing after the last character is removed: widths 5 and 6 with spacing 1 give 5 +
        // 1 + 6 + 1 - 1 = 12.
        if (length > 0)
        {
            totalWidth -= characterSpacing;
        }

        if (graphics != null)
        {
            // The caller's clip is restored before returning.
            graphics.setClip(x0, y0, w0, h0);

            if (underline != 0)
            {
                int color = graphics.getColor();

                // The shadow line is drawn first, in the inverted colour, one pixel right of and
                // below the underline.
                if (shadow != 0)
                {
                    graphics.setColor(color ^ 0xFFFFFF);
                    graphics.fillRect(x + 1, y + lineHeight + 1, totalWidth, 1);
                    graphics.setColor(color);
                }

                graphics.fillRect(x, y + lineHeight, totalWidth, 1);
            }
        }

        return totalWidth;
    }

    /**
     * Width only: with null graphics drawGlyphs skips both alignment and drawing.
     */
    public int stringWidth(char[] string, int offset, int length)
    {
        return drawGlyphs(null, string, offset, length, 0, 0, 0);
    }

    public void drawChars(Graphics graphics, char[] string, int offset, int length, int x, int y, int anchor)
    {
        drawGlyphs(graphics, string, offset, length, x, y, anchor);
    }

    /**
     * Plays an effect chosen by block, from one table when rep is true and another when it is
     * false; a and b are passed on unchanged, and a block missing from the table plays nothing.
     */
    public static void playEffect(int block, int a, int b, boolean rep)
    {
        if (rep)
        {
            switch (block)
            {
            case 1:
                Effects.play(63, 1, a, b);

                break;

            case 2:
                Effects.play(70, 1, a, b);

                break;

            case 3:
                Effects.play(75, 1, a, b);

                break;
            }
        }
        else
        {
            switch (block)
            {
            case 0:
                Effects.play(100, 1, a, b);

                break;

            case 1:
                Effects.play(71, 1, a, b);

                break;

            case 2:
                Effects.play(71, 1, a, b);

                break;

            case 3:
                Effects.play(71, 1, a, b);

                break;

            case 4:
                Effects.play(71, 1, a, b);

                break;

            case 256:
                Effects.play(71, 1, a, b);

                break;
            }
        }
    }

    /**
     * Stores path nodes whose file id is one of the four marker values 100, 110, 500 and 501 as
     * the start, exit, camera or target node; nodeIndex is 1-based. For the camera marker with
     * panToStart set, easing drops to 20 and the camera jumps to the node's coordinates at that
     * moment, which are 0, 0 when the node was first created as a link target.
     */
    private static void assignSpecialNode(int type, int nodeIndex)
    {
        switch (type)
        {
        case 100:
            BaseCanvas.startNode = BaseCanvas.pathNodes[nodeIndex - 1];

            break;

        case 110:
            BaseCanvas.exitNode = BaseCanvas.pathNodes[nodeIndex - 1];

            break;

        case 500:
            BaseCanvas.cameraNode = BaseCanvas.pathNodes[nodeIndex - 1];

            if (BaseCanvas.panToStart)
            {
                setAlpha(20);
                setCameraCenter(BaseCanvas.cameraNode.speed, BaseCanvas.cameraNode.frameIndex);
            }

            break;

        case 501:
            BaseCanvas.targetNode = BaseCanvas.pathNodes[nodeIndex - 1];

            break;
        }
    }

    /**
     * Redraws every buffer column: buffer column (tileOffsetX + i) mod viewTileCols receives map
     * column cameraCol + i.
     */
    public static void redrawMap()
    {
        int column = tileOffsetX;

        for (int i = 0; i < viewTileCols; i++, column++)
        {
            if (column >= viewTileCols)
            {
                column -= viewTileCols;
            }

            drawTileColumn(cameraCol + i, cameraRow, column, tileOffsetY);
        }
    }

    /**
     * Turns the low eight bits of a level object's flags into entity flags on the most recently
     * spawned entity, so it must follow a successful spawnEntity. The same bit maps to different
     * entity flags depending on kind, as the branches show, with kinds 2, 3, 6 and 9 treated
     * specially.
     */
    private static void applyEntityFlags(int flags, int kind)
    {
        Entity entity = BaseCanvas.entities[BaseCanvas.entityCount - 1];

        if (kind != 2)
        {
            if (kind == 3)
            {
                if ((flags & 1) != 0)
                {
                    entity.setFlag(262144);
                }
            }
            else if ((flags & 1) != 0)
            {
                entity.setFlag(16);
            }
        }
        else if ((flags & 1) != 0)
        {
            entity.setFlag(131072);
        }

        if (kind == 3)
        {
            if ((flags & 2) != 0)
            {
                entity.setFlag(33554432);
            }
        }
        else if ((flags & 2) != 0)
        {
            entity.setFlag(32);
        }

        if (kind != 3)
        {
            if ((flags & 4) != 0)
            {
                entity.setFlag(64);
            }
        }
        else if ((flags & 4) != 0)
        {
            entity.setFlag(67108864);
        }

        if ((flags & 8) != 0)
        {
            entity.setFlag(128);
        }

        if (kind != 9)
        {
            if (kind == 6)
            {
                // For kind 6, bit 0x10 set leaves the entity inactive; for kinds other than 1, 6
                // and 9, a clear bit 0x10 sets a flag instead.
                entity.active = (flags & 0x10) == 0;
            }
            else if (kind != 1 && (flags & 0x10) == 0)
            {
                entity.setFlag(524288);
            }
        }
        else if ((flags & 0x10) != 0)
        {
            entity.setFlag(16384);
            // Kind 9 with bit 0x10 also takes one off counters[1].
            BaseCanvas.counters[1]--;
        }

        if (kind != 6)
        {
            if (kind != 3 && kind != 5)
            {
                // For kinds other than 3, 5 and 6, bit 0x20 set makes the entity inactive.
                entity.active = (flags & 0x20) == 0;
            }
        }
        else if ((flags & 0x20) != 0)
        {
            entity.setFlag(32768);
        }

        if (kind != 6)
        {
            if ((flags & 0x40) != 0)
            {
                entity.setFlag(65536);
                // For every kind but 6, bit 0x40 also adds one to markedTotal.
                markedTotal++;
            }
        }
        else if ((flags & 0x40) != 0)
        {
            entity.setFlag(16384);
        }

        if ((flags & 0x80) != 0)
        {
            entity.setFlag(8388608);
        }
    }

    // reads line segments as x1, y1, x2, y2 (plus an extra value when the stride allows)
    private static int[] readSegments(DataInputStream stream, int format, int count, int stride)
    {
        // Each record is x, y, kind, an extra byte when stride is at least 6, and length. Bit 0 of
        // format widens x to a short, and a format above 1 widens y. Tile units become fixed point
        // through * 16 << 8, and y moves down by 1024, four pixels.
        try
        {
            int[] result = new int[count * stride];

            for (int i = 0; i < count; i++)
            {
                int x;
                if (format % 2 != 0)
                {
                    x = stream.readUnsignedShort();
                }
                else
                {
                    x = stream.readUnsignedByte();
                }

                int y;
                if (format > 1)
                {
                    y = stream.readUnsignedShort();
                }
                else
                {
                    y = stream.readUnsignedByte();
                }

                int kind = stream.readUnsignedByte();
                int extra = 0;

                if (stride >= 6)
                {
                    extra = stream.readUnsignedByte();
                }

                int length = stream.readUnsignedByte();

                switch (kind)
                {
                case 1:
                case 2:
                case 10:
                case 11:
                    // Horizontal: x = 3, y = 2, length 4 gives x from 12288 to 28672 at y 9216.
                    result[i * stride + 0] = x * 16 << 8;
                    result[i * stride + 2] = (x + length) * 16 << 8;
                    result[i * stride + 1] = (y * 16 << 8) + 1024;
                    result[i * stride + 3] = (y * 16 << 8) + 1024;

                    break;

                case 3:
                case 4:
                case 12:
                case 13:
                {
                    // Vertical: x stays put and y runs down by length tiles.
                    int left = x * 16 << 8;
                    result[i * stride + 0] = left;
                    result[i * stride + 2] = left;
                    result[i * stride + 1] = (y * 16 << 8) + 1024;
                    y += length;
                    result[i * stride + 3] = (y * 16 << 8) + 1024;

                    break;
                }

                case 5:
                case 6:
                    // Slope running down one tile per tile across.
                    result[i * stride + 0] = x * 16 << 8;
                    result[i * stride + 2] = (x + length) * 16 << 8;
                    result[i * stride + 1] = (y * 16 << 8) + 1024;
                    y += length;
                    result[i * stride + 3] = (y * 16 << 8) + 1024;

                    break;

                case 7:
                case 8:
                    // Slope running up one tile per tile across.
                    result[i * stride + 0] = x * 16 << 8;
                    result[i * stride + 2] = (x + length) * 16 << 8;
                    result[i * stride + 1] = (y * 16 << 8) + 1024;
                    y -= length;
                    result[i * stride + 3] = (y * 16 << 8) + 1024;

                    break;

                // Any other kind leaves all four coordinates at 0.
                default:
                    break;
                }

                if (stride >= 6)
                {
                    // Slot 5 is left for the mark scrollMap writes.
                    result[i * stride + 4] = extra;
                }
            }

            return result;
        }
        catch (Exception e)
        {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Loads one section of level level. Section 26 opens the stream and builds the tile sheet; 27
     * reads the map, player, segments and groups; 28 spawns objects and path nodes; 29 spawns
     * blocks and draws the map. ignoreSaved makes section 28 spawn objects even when their id is
     * in BaseCanvas.savedIds. Any exception ends the section quietly, keeping what was already
     * loaded.
     */
    public static void loadLevel(int section, int level, boolean ignoreSaved)
    {
        try
        {
            switch (section)
            {
            case 26:
            {
                itemsTotal = 0;
                extrasTotal = 0;
                // openPackedEntry returns null for an unknown level, and the next read then throws
                // into the catch.
                input = openPackedEntry("/l.bin", level);
                input.read();
                // Selects the tileset whose ranges in rowStart, tileFlags and tileStart are used
                // below.
                int tileset = input.read();
                playerVariant = input.readUnsignedByte();
                input.readUnsignedByte();
                int levelFlags = input.readUnsignedByte();
                int themeImage;

                // select the image set of the level's themed animations
                switch (input.readUnsignedByte())
                {
                case 1:
                    animType[7] = 10;
                    animType[41] = 12;
                    animType[43] = 11;
                    animType[14] = 13;
                    themeImage = 26;

                    break;

                case 2:
                    animType[7] = 14;
                    animType[41] = 16;
                    animType[43] = 15;
                    animType[14] = 17;
                    themeImage = 27;

                    break;

                case 3:
                    animType[7] = 6;
                    animType[41] = 8;
                    animType[43] = 7;
                    animType[14] = (byte) 9;
                    themeImage = 28;

                    break;

                default:
                    animType[7] = 18;
                    animType[41] = 20;
                    animType[43] = 19;
                    animType[14] = (byte) 21;
                    themeImage = 28;

                    break;
                }

                animType[23] = (byte) themeImage;
                // Bit 0 of the header flags sets BaseCanvas.panToStart, checked by
                // assignSpecialNode; bit 1 sets markEntities, which gives the player and type 30
                // objects flag 4096.
                BaseCanvas.panToStart = (levelFlags & 1) != 0;
                BaseCanvas.markEntities = (levelFlags & 2) != 0;
                int first = rowStart[tileset];
                int last = rowStart[tileset + 1];
                tileRows = 1;
                // Starts as one row holding every tile of the set.
                tileCols = tileFlags[tileset];
                int bestDivisor = -1;
                int bestRemainder = -1;

                // fold the tile strip into a sheet at most 64 tiles wide
                while (tileCols > 64)
                {
                    // Picks the prime that leaves the smallest remainder, the later one on ties,
                    // and divides by it, rounding the column count up when there is a remainder.
                    // 150 divided by 5 gives 30 columns and 5 rows; 131 divided by 2 gives 66
                    // columns and 2 rows.
                    for (int k = 0; k < ImageCache.primes.length; k++)
                    {
                        int remainder = tileCols % ImageCache.primes[k];

                        if (bestRemainder == -1 || remainder <= bestRemainder)
                        {
                            bestDivisor = k;
                            bestRemainder = remainder;
                        }
                    }

                    tileRows *= ImageCache.primes[bestDivisor];
                    tileCols /= ImageCache.primes[bestDivisor];

                    if (bestRemainder != 0)
                    {
                        tileCols++;
                    }
                }

                int destX = 0;
                int flagCount = 0;
                // tileCols * tileRows can exceed the tile count, leaving unused cells at the end
                // of the sheet.
                tileImage = Image.createImage(tileCols * 16, tileRows * 16);
                Graphics graphics = tileImage.getGraphics();
                int freeCols = tileCols;
                int destY = 0;

                // Copies this tileset's range of tileSeq into flagTable, starting at index 0.
                for (int seq = tileStart[tileset]; seq < tileStart[tileset + 1]; seq++)
                {
                    flagTable[flagCount++] = tileSeq[seq];
                }

                // Appends the tiles of each source image of the tileset, in order, to the sheet.
                while (first < last)
                {
                    int imageId = tileIds[first];
                    Image baseImage = ImageCache.getImage(imageId);
                    Image extraImage = ImageCache.getFlippedImage(imageId);
                    int width = baseImage.getWidth();
                    boolean hasExtra = extraImage != null;

                    // A flipped copy is placed to the right of the base image, so each source row
                    // yields twice as many tiles.
                    if (hasExtra)
                    {
                        width <<= 1;
                    }

                    Image sheet = Image.createImage(width, baseImage.getHeight());
                    sheet.getGraphics().setClip(0, 0, width, sheet.getHeight());
                    sheet.getGraphics().drawImage(baseImage, 0, 0, 0);

                    if (hasExtra)
                    {
                        sheet.getGraphics().drawImage(extraImage, width >> 1, 0, 0);
                    }

                    int srcX = 0;
                    int srcY = 0;
                    // rowTiles is the tiles left in the current source row and remaining the tiles
                    // left in the image; freeCols is the space left in the current sheet row,
                    // carried over between source images.
                    int rowTiles = width / 16;
                    int remaining = sheet.getHeight() / 16 * rowTiles;
                    int nextFree = freeCols;

                    // copy the source tiles row by row into the tile sheet
                    while (true)
                    {
                        freeCols = nextFree;

                        if (remaining <= 0)
                        {
                            break;
                        }

                        // Copies the shorter of the two runs. With a 10-wide sheet and a 6-wide
                        // source, the first row fills 6 cells and leaves 4; the second source row
                        // copies 4, wraps to the next sheet row, then copies its last 2.
                        if (freeCols >= rowTiles)
                        {
                            nextFree = freeCols - rowTiles;
                            freeCols = rowTiles;
                            rowTiles = 0;
                        }
                        else
                        {
                            nextFree = 0;
                            rowTiles -= freeCols;
                        }

                        // The clip covers the run, and the whole temporary sheet is drawn offset
                        // so that source (srcX, srcY) lands at (destX, destY).
                        graphics.setClip(destX, destY, freeCols * 16, 16);
                        graphics.drawImage(sheet, destX - srcX, destY - srcY, 20);
                        remaining -= freeCols;

                        if (nextFree == 0)
                        {
                            destX = 0;
                            destY += 16;
                            nextFree = tileCols;
                        }
                        else
                        {
                            destX += freeCols * 16;
                        }

                        srcX += freeCols * 16;

                        if (srcX >= width)
                        {
                            srcY += 16;
                            srcX = 0;
                            rowTiles = width / 16;
                        }
                    }

                    first++;
                    // The temporary sheet is released after each source image is copied.
                    ImageCache.release(sheet);
                    ImageCache.compact();
                }

                break;
            }

            case 27:
            {
                // Start position in pixels turned into fixed point; y gets a further 5120.
                int startX = input.readShort() << 8;
                int startY = (input.readShort() << 8) + 5120;
                mapCols = input.readShort();
                mapRows = input.readShort();
                // These sizes are in fixed point, 4096 per tile.
                mapPixelWidth = mapCols * 4096;
                mapPixelHeight = mapRows * 4096;
                markedTotal = 0;
                int cellTotal = mapCols * mapRows;
                byte[] cells = new byte[cellTotal];
                // Cells are stored in file order under the same index, which the drawers read as
                // row + col * mapRows.
                input.readFully(cells);

                for (int c = 0; c < cellTotal; c++)
                {
                    tileIndices[c] = (short) (cells[c] & 0xff);
                    tileOverrides[c] = -1;
                }

                setAlpha(80);
                // The whole map becomes the camera's range.
                setViewport(0, 0, mapPixelWidth, mapPixelHeight);
                BaseCanvas.spawnEntity(0, 0, 0, startX, startY, 0, 0, 0, 0, 0, 0, 6, playerVariant, 2);
                BaseCanvas.player = BaseCanvas.entities[BaseCanvas.entityCount - 1];
                BaseCanvas.player.active = true;

                if (BaseCanvas.markEntities)
                {
                    BaseCanvas.player.setFlag(4096);
                }

                // Centres the camera on the player plus the BaseCanvas offsets before the rest of
                // the level is read.
                setCameraCenter(BaseCanvas.player.posX + BaseCanvas.getCameraOffset(0),
                                BaseCanvas.player.posY + BaseCanvas.getCameraOffset(1));
                primaryCount = input.readShort();
                int format = input.readUnsignedByte();
                primarySegments = null;
                GameScreen.syncPurchaseState();
                // Primary segments take six ints each, so scrollMap can mark slot 5.
                primarySegments = readSegments(input, format, primaryCount, 6);
                cellPairCount = input.readShort();
                // Cell pairs use the same field widths as segment coordinates, chosen by format.
                cellPairs = new int[cellPairCount << 1];

                for (int c = 0; c < cellPairCount; c++)
                {
                    int cellX;
                    if (format % 2 != 0)
                    {
                        cellX = input.readUnsignedShort();
                    }
                    else
                    {
                        cellX = input.readUnsignedByte();
                    }

                    int cellY;
                    if (format > 1)
                    {
                        cellY = input.readUnsignedShort();
                    }
                    else
                    {
                        cellY = input.readUnsignedByte();
                    }

                    cellPairs[c << 1] = cellX;
                    cellPairs[(c << 1) + 1] = cellY;
                }

                secondaryCount = input.readShort();
                secondarySegments = readSegments(input, format, secondaryCount, 6);
                int groupCount = input.readUnsignedByte();

                // Each group's origin is stored in tiles; a negative x clears facingRight, a
                // negative y sets flipY, and the magnitude is kept.
                for (int group = groupCount - 1; group >= 0; group--)
                {
                    int flipY = 0;
                    int facingRight = 1;
                    short rawX;

                    if (format % 2 == 0)
                    {
                        rawX = (short) input.readByte();
                    }
                    else
                    {
                        rawX = input.readShort();
                    }

                    // << 12 turns tiles into fixed point, 4096 per tile.
                    int originX = rawX << 12;

                    if (originX < 0)
                    {
                        facingRight = 0;
                        originX *= -1;
                    }

                    short rawY;

                    if (format <= 1)
                    {
                        rawY = (short) input.readByte();
                    }
                    else
                    {
                        rawY = input.readShort();
                    }

                    int originY = rawY << 12;

                    if (originY < 0)
                    {
                        flipY = 1;
                        originY *= -1;
                    }

                    int segmentCount = input.readUnsignedByte();
                    int pointCount = input.readUnsignedShort();
                    int extentX = 16;
                    // Group segments use stride 4: coordinates only, with no extra byte or mark.
                    int[] segments = readSegments(input, format, segmentCount, 4);
                    int extentY = 16;
                    int[] points = new int[pointCount * 3];

                    // Each point is x, y and a byte, kept in tile units; the extents track the
                    // farthest point from the origin in fixed point, starting from 16.
                    for (int p = 0; p < pointCount; p++)
                    {
                        int pointX;
                        if (format % 2 != 0)
                        {
                            pointX = input.readUnsignedShort();
                        }
                        else
                        {
                            pointX = input.readUnsignedByte();
                        }

                        points[p * 3 + 0] = pointX;

                        if ((pointX << 12) - originX > extentX)
                        {
                            extentX = (pointX << 12) - originX;
                        }

                        int pointY;
                        if (format <= 1)
                        {
                            pointY = input.readUnsignedByte();
                        }
                        else
                        {
                            pointY = input.readUnsignedShort();
                        }

                        if ((pointY << 12) - originY > extentY)
                        {
                            extentY = (pointY << 12) - originY;
                        }

                        points[p * 3 + 1] = pointY;
                        points[p * 3 + 2] = input.readUnsignedByte();
                    }

                    // The group entity's box reaches one tile past the farthest point.
                    BaseCanvas.spawnEntity(4, 0, 0, originX, originY + 5120);
                    BaseCanvas.entities[BaseCanvas.entityCount - 1].bounds[0] = 0;
                    BaseCanvas.entities[BaseCanvas.entityCount - 1].bounds[1] = 0;
                    BaseCanvas.entities[BaseCanvas.entityCount - 1].bounds[2] = extentX + 4096;
                    BaseCanvas.entities[BaseCanvas.entityCount - 1].bounds[3] = extentY + 4096;
                    // The entity's first four params stay in front of the group's segments.
                    int[] merged = new int[BaseCanvas.entities[BaseCanvas.entityCount - 1].params.length + segments.length];
                    System.arraycopy(BaseCanvas.entities[BaseCanvas.entityCount - 1].params, 0, merged, 0, 4);
                    System.arraycopy(segments, 0, merged, 4, segments.length);
                    BaseCanvas.entities[BaseCanvas.entityCount - 1].params = merged;
                    BaseCanvas.entities[BaseCanvas.entityCount - 1].points = points;

                    if (facingRight != 0)
                    {
                        BaseCanvas.entities[BaseCanvas.entityCount - 1].setFlag(8192);
                    }

                    if (flipY != 0)
                    {
                        BaseCanvas.entities[BaseCanvas.entityCount - 1].setFlag(16777216);
                    }

                    BaseCanvas.entities[BaseCanvas.entityCount - 1].active = true;
                }

                // counters[3] holds the number of groups read.
                BaseCanvas.counters[3] = groupCount;

                break;
            }

            case 28:
            {
                // objectCount records follow, each a type byte, a position, a param and one of
                // three field layouts.
                int objectCount = input.readUnsignedShort();
                int nextNode = 1;
                int[] nodeIds = new int[150];

                for (int o = 0; o < objectCount; o++)
                {
                    int type = input.readUnsignedByte();
                    int x = input.readUnsignedShort() << 8;
                    // Positions are pixels turned into fixed point, with y moved down 1024.
                    int y = (input.readUnsignedShort() << 8) + 1024;
                    int param;

                    // Only type 1 reads its param as signed.
                    if (type == 1)
                    {
                        param = input.readShort();
                    }
                    else
                    {
                        param = input.readUnsignedShort();
                    }

                    int arg0 = 0;
                    int height = 0;
                    int flags = 0;
                    int[] links = new int[7];
                    int arg1 = 0;
                    int arg2 = 0;
                    int width = 0;
                    int arg3 = 0;

                    // Most types carry seven shorts: arg0 to arg3, width, height and flags.
                    if (type != 24 && type != 3 && type != 5)
                    {
                        arg0 = input.readUnsignedShort();
                        arg1 = input.readUnsignedShort();
                        arg2 = input.readUnsignedShort();
                        arg3 = input.readUnsignedShort();
                        width = input.readUnsignedShort();
                        height = input.readUnsignedShort();
                        flags = input.readUnsignedShort();
                    }
                    else if (type != 3 && type != 5)
                    {
                        for (int k = 0; k < 7; k++)
                        {
                            links[k] = input.readUnsignedShort();
                        }
                    }
                    else
                    {
                        // Types 3 and 5 use param as their first link, then read three more links
                        // followed by arg3, width, height and flags.
                        links[0] = param;

                        for (int k = 0; k < 3; k++)
                        {
                            links[k + 1] = input.readUnsignedShort();
                        }

                        arg3 = input.readUnsignedShort();
                        width = input.readUnsignedShort();
                        height = input.readUnsignedShort();
                        flags = input.readUnsignedShort();
                    }

                    // skip objects that were already taken in a saved game
                    boolean saved = false;

                    // An object whose param matches one of the first six saved ids is skipped
                    // unless ignoreSaved is set.
                    for (int k = 0; k < BaseCanvas.savedCount && k < 6 && !ignoreSaved; k++)
                    {
                        if (BaseCanvas.savedIds[k] != -1 && BaseCanvas.savedIds[k] == param)
                        {
                            saved = true;

                            break;
                        }
                    }

                    if (!saved)
                    {
                        // Cases that break out of this switch reach the line after it, which makes
                        // the entity active; cases that continue skip that line and set active
                        // themselves, if at all. A failed spawnEntity always continues.
                        switch (type)
                        {
                        case 1:
                            if (BaseCanvas.spawnEntity(6, 3, param, x, y))
                            {
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].params[5] = arg0;
                                // The position moves by the object's size in pixels and the box
                                // spans that size, both in fixed point.
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].posX += width << 8;
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].posY += height << 8;
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].bounds[0] = 0;
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].bounds[1] = 0;
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].bounds[2] = width << 8;
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].bounds[3] = height << 8;
                                applyEntityFlags(flags, 1);
                                BaseCanvas.registerEntity(2097152, BaseCanvas.entities[BaseCanvas.entityCount - 1]);
                            }

                            continue;

                        case 2:
                            if (BaseCanvas.spawnEntity(6, 7, 0, x, y))
                            {
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].posX += width << 8;
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].posY += height << 8;
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].bounds[0] = 0;
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].bounds[1] = 0;
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].bounds[2] = width << 8;
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].bounds[3] = height << 8;
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].params[6] = arg2;
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].params[0] = arg3 * 15;
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].params[1] = arg1 * 15;
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].values[0] = param << 8;
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].values[1] = arg0 << 8;
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].values[2] = 4096;
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].values[3] = 4096;
                                applyEntityFlags(flags, 2);
                                BaseCanvas.registerEntity(2097152, BaseCanvas.entities[BaseCanvas.entityCount - 1]);
                            }

                            continue;

                        case 3:
                            if (BaseCanvas.spawnEntity(6, 8, arg3, x, y))
                            {
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].posX += width << 8;
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].posY += height << 8;
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].bounds[0] = 0;
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].bounds[1] = 0;
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].bounds[2] = width << 8;
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].bounds[3] = height << 8;
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].points = links;
                                applyEntityFlags(flags, 3);
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].active = true;
                                BaseCanvas.registerEntity(2097152, BaseCanvas.entities[BaseCanvas.entityCount - 1]);
                            }

                            continue;

                        case 4:
                            if (BaseCanvas.spawnEntity(6, 9, param, x, y))
                            {
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].params[5] = arg0;
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].posX += width << 8;
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].posY += height << 8;
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].bounds[0] = 0;
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].bounds[1] = 0;
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].bounds[2] = width << 8;
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].bounds[3] = height << 8;
                            }

                            continue;

                        case 5:
                            if (BaseCanvas.spawnEntity(6, 10, 0, x, y))
                            {
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].posX += width << 8;
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].posY += height << 8;
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].bounds[0] = 0;
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].bounds[1] = 0;
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].bounds[2] = width << 8;
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].bounds[3] = height << 8;
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].points = links;
                                applyEntityFlags(flags, 5);
                            }

                            continue;

                        case 6:
                            if (BaseCanvas.spawnEntity(6, 6, param, x, y + 2048, 1, arg1, 2 + arg2, arg0, 1, 0, -1, 3, 2))
                            {
                                applyEntityFlags(flags, 6);
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].params[0] = 3 + arg3;
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].params[1] = width;
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].params[3] = height;
                            }

                            continue;

                        case 7:
                            if (BaseCanvas.spawnEntity(6, 6, param, x, y + 2048, 1, 1, 0, arg0, 0, 0, -1, 3, 2))
                            {
                                applyEntityFlags(flags, 6);
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].params[0] = 9 + arg3;
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].params[1] = width;
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].params[3] = height;
                            }

                            continue;

                        case 8:
                            if (BaseCanvas.spawnEntity(6, 6, param, x, y + 2048, 1, 0, 1, arg0, 1, 0, -1, 3, 2))
                            {
                                applyEntityFlags(flags, 6);
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].params[0] = 15;
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].params[1] = width;
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].params[3] = height;
                            }

                            continue;

                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                            // Types 9 to 14 map to spawn variants 3 to 8, in order.
                            if (BaseCanvas.spawnEntity(0, 3 + type - 9, param, x, y + 4096, 0, arg1, 2 + arg2, arg0, 1,
                                                       0, 6, 3, 2))
                            {
                                applyEntityFlags(flags, 9);
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].params[32] = arg3;
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].params[33] = width;
                            }

                            continue;

                        case 15:
                        case 16:
                        case 17:
                        case 20:
                            // Types 15, 16 and 17 map to variants 9, 10 and 11, and type 20 to 14.
                            if (BaseCanvas.spawnEntity(0, 9 + type - 15, param, x, y + 4096, 1, 1, 0, arg0, 0, 0, 6,
                                                       3, 2))
                            {
                                applyEntityFlags(flags, 9);
                            }

                            continue;

                        case 21:
                            if (BaseCanvas.spawnEntity(0, 15, param, x, y + 4096, 1, 0, 1, arg0, 1, 0, 6, 3, 2))
                            {
                                applyEntityFlags(flags, 9);
                            }

                            continue;

                        case 22:
                            if (BaseCanvas.spawnEntity(0, 1, param, x, y, 0, 0, 0, 3, 0, 0, 6, 3, 2))
                            {
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].active = true;
                                applyEntityFlags(flags, 9);
                            }

                            continue;

                        case 23:
                            if (BaseCanvas.spawnEntity(0, 2, param, x, y, 0, 0, 0, 3, 0, 0, 6, 3, 2))
                            {
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].active = true;
                                applyEntityFlags(flags, 9);

                                if (arg3 != 0 && width != 0)
                                {
                                    BaseCanvas.entities[BaseCanvas.entityCount - 1].params[32] = arg3;
                                    BaseCanvas.entities[BaseCanvas.entityCount - 1].params[33] = width;
                                    BaseCanvas.entities[BaseCanvas.entityCount - 1].params[13] = 2;
                                    BaseCanvas.entities[BaseCanvas.entityCount - 1].params[12] = 1;
                                }
                            }

                            continue;

                        case 24:
                        {
                            // path node: reuse a node created by an earlier link or create it now
                            int k = 0;
                            int nodeIndex;

                            // Looks for param among the ids seen so far; nodeIndex is its 1-based
                            // position, or nextNode when it is new.
                            while (true)
                            {
                                if (k >= nextNode - 1)
                                {
                                    nodeIndex = nextNode;

                                    break;
                                }

                                if (nodeIds[k] == param)
                                {
                                    nodeIndex = k + 1;

                                    break;
                                }

                                k++;
                            }

                            // A node first created as a link target now gets its real coordinates.
                            if (nodeIndex != nextNode)
                            {
                                BaseCanvas.pathNodes[nodeIndex - 1].speed = x;
                                BaseCanvas.pathNodes[nodeIndex - 1].frameIndex = y;
                            }
                            else
                            {
                                nodeIds[nextNode - 1] = param;
                                BaseCanvas.createNode(nodeIndex, x, y);
                                nextNode++;
                                assignSpecialNode(param, nodeIndex);
                            }

                            // Each link id is negated to mark it unresolved, then swapped for the
                            // index of a known node, and both nodes are linked. If node 7 links to
                            // 9 and 9 has not been seen yet, 9 is created as the next index at 0,
                            // 0 and the two are linked. A link of 0 becomes -1 unless some node
                            // has id 0.
                            for (int l = 0; l < links.length; l++)
                            {
                                int m = 0;
                                links[l] *= -1;

                                for (; m < nextNode - 1; m++)
                                {
                                    if (nodeIds[m] == -links[l])
                                    {
                                        links[l] = m + 1;
                                        BaseCanvas.pathNodes[nodeIndex - 1].addChild(BaseCanvas.pathNodes[m], true);

                                        break;
                                    }
                                }

                                if (links[l] < 0)
                                {
                                    nodeIds[nextNode - 1] = -links[l];
                                    links[l] = nextNode;
                                    // The placeholder may itself carry a marker id, so
                                    // assignSpecialNode runs for it too.
                                    BaseCanvas.createNode(nextNode, 0, 0);
                                    assignSpecialNode(nodeIds[nextNode - 1], nextNode);
                                    BaseCanvas.pathNodes[nodeIndex - 1].addChild(BaseCanvas.pathNodes[nextNode - 1], true);
                                    nextNode++;
                                }
                                else if (links[l] == 0)
                                {
                                    links[l] = -1;
                                }
                            }

                            continue;
                        }

                        case 25:
                            if (BaseCanvas.spawnEntity(7, 0, param, x, y))
                            {
                                BaseCanvas.registerEntity(2097152, BaseCanvas.entities[BaseCanvas.entityCount - 1]);

                                break;
                            }

                            continue;

                        case 26:
                            if (BaseCanvas.spawnEntity(7, 8, param, x, y))
                            {
                                BaseCanvas.registerEntity(2097152, BaseCanvas.entities[BaseCanvas.entityCount - 1]);

                                break;
                            }

                            continue;

                        case 27:
                            if (BaseCanvas.spawnEntity(7, 4, param, x, y))
                            {
                                BaseCanvas.registerEntity(2097152, BaseCanvas.entities[BaseCanvas.entityCount - 1]);

                                break;
                            }

                            continue;

                        case 28:
                            if (BaseCanvas.spawnEntity(7, 10, param, x, y))
                            {
                                BaseCanvas.registerEntity(2097152, BaseCanvas.entities[BaseCanvas.entityCount - 1]);

                                break;
                            }

                            continue;

                        case 29:
                            if (BaseCanvas.spawnEntity(7, 6, param, x, y))
                            {
                                BaseCanvas.registerEntity(2097152, BaseCanvas.entities[BaseCanvas.entityCount - 1]);

                                break;
                            }

                            continue;

                        case 30:
                            if (BaseCanvas.spawnEntity(7, 12, param, x, y))
                            {
                                // Type 30 registers only when flag bit 0x20 is set, and is always
                                // made active.
                                if ((flags & 0x20) != 0)
                                {
                                    BaseCanvas.registerEntity(2097152, BaseCanvas.entities[BaseCanvas.entityCount - 1]);
                                }

                                BaseCanvas.entities[BaseCanvas.entityCount - 1].active = true;

                                if (BaseCanvas.markEntities)
                                {
                                    BaseCanvas.entities[BaseCanvas.entityCount - 1].setFlag(4096);
                                }

                                if (arg0 != 0)
                                {
                                    BaseCanvas.entities[BaseCanvas.entityCount - 1].params[3] = arg0;
                                }
                            }

                            continue;

                        case 31:
                            if (BaseCanvas.spawnEntity(7, 2, param, x, y))
                            {
                                BaseCanvas.registerEntity(2097152, BaseCanvas.entities[BaseCanvas.entityCount - 1]);

                                break;
                            }

                            continue;

                        case 32:
                            if (BaseCanvas.spawnEntity(7, 13, param, x, y))
                            {
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].active = true;

                                if (arg0 != 0)
                                {
                                    BaseCanvas.entities[BaseCanvas.entityCount - 1].params[3] = arg0;
                                }

                                BaseCanvas.registerEntity(2097152, BaseCanvas.entities[BaseCanvas.entityCount - 1]);
                            }

                            continue;

                        case 33:
                        {
                            // arg0 of 4 or 6 picks variant 2 or 3; any other value keeps variant
                            // 0.
                            int variant = 0;

                            switch (arg0)
                            {
                            case 4:
                                variant = 2;

                                break;

                            case 6:
                                variant = 3;

                                break;

                            default:
                                break;
                            }

                            if (BaseCanvas.spawnEntity(2, variant, -1, x, y))
                            {
                                break;
                            }

                            continue;
                        }

                        case 34:
                        case 35:
                        case 36:
                        case 37:
                        case 38:
                        case 39:
                        case 40:
                        case 41:
                        case 42:
                        case 43:
                        case 44:
                        case 45:
                        case 46:
                            // Types 34 to 46 map to variants 13 to 25 and pass the index of the
                            // entity spawned just before as their param.
                            if (BaseCanvas.spawnEntity(6, 13 + type - 34, BaseCanvas.entityCount - 1, x, y))
                            {
                                break;
                            }

                            continue;

                        // Types 47 to 50 and 52 go through applyEntityFlags with kind 47, which
                        // takes only its general branches.
                        case 47:
                            if (BaseCanvas.spawnEntity(6, 26, param, x, y))
                            {
                                applyEntityFlags(flags, 47);

                                break;
                            }

                            continue;

                        case 48:
                            if (BaseCanvas.spawnEntity(6, 28, param, x, y))
                            {
                                applyEntityFlags(flags, 47);

                                break;
                            }

                            continue;

                        case 49:
                            if (BaseCanvas.spawnEntity(6, 29, param, x, y))
                            {
                                applyEntityFlags(flags, 47);

                                break;
                            }

                            continue;

                        case 50:
                            if (BaseCanvas.spawnEntity(6, 30, param, x, y))
                            {
                                applyEntityFlags(flags, 47);

                                break;
                            }

                            continue;

                        case 51:
                            if (BaseCanvas.spawnEntity(6, 11, param, x, y))
                            {
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].params[5] = arg0;
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].posX += width << 8;
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].posY += height << 8;
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].bounds[0] = 0;
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].bounds[1] = 0;
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].bounds[2] = width << 8;
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].bounds[3] = height << 8;
                                // These flag bits become values of +1 or -1 instead of entity
                                // flags.
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].values[0] = (flags & 1) == 0 ? -1 : 1;
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].values[2] = (flags & 2) != 0 ? 1 : -1;
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].values[1] = (flags & 8) != 0 ? 1 : -1;
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].values[3] = (flags & 0x80) != 0 ? 1 : -1;

                                break;
                            }

                            continue;

                        case 52:
                            if (BaseCanvas.spawnEntity(6, 27, param, x, y))
                            {
                                applyEntityFlags(flags, 47);
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].active = (flags & 0x20) == 0;
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].params[15] = arg0;
                            }

                            continue;

                        case 53:
                            if (BaseCanvas.spawnEntity(6, 32, param, x, y))
                            {
                                // itemsTotal and extrasTotal count objects of these types and are
                                // reset in section 26.
                                itemsTotal++;

                                break;
                            }

                            continue;

                        case 54:
                            if (BaseCanvas.spawnEntity(6, 31, param, x, y))
                            {
                                itemsTotal++;

                                break;
                            }

                            continue;

                        case 55:
                            if (BaseCanvas.spawnEntity(7, 14, param, x, y))
                            {
                                extrasTotal++;
                                BaseCanvas.entities[BaseCanvas.entityCount - 1].active = true;
                                BaseCanvas.registerEntity(2097152, BaseCanvas.entities[BaseCanvas.entityCount - 1]);
                            }

                            continue;

                        case 56:
                            if (BaseCanvas.spawnEntity(6, 33, param, x, y))
                            {
                                break;
                            }

                            continue;

                        default:
                            continue;
                        }

                        BaseCanvas.entities[BaseCanvas.entityCount - 1].active = true;
                    }
                }

                break;
            }

            case 29:
            {
                // Block records: x and y in tiles and a type byte; y moves one tile down plus
                // 1024.
                for (int b = input.readUnsignedByte() - 1; b >= 0; b--)
                {
                    int bx = input.readUnsignedByte() << 12;
                    int by = (input.readUnsignedByte() + 1 << 12) + 1024;

                    switch (input.readUnsignedByte())
                    {
                    case 0:
                        if (BaseCanvas.spawnEntity(6, 0, 0, bx, by))
                        {
                            // Types 0 and 1 get a box one tile wide and about half a tile tall;
                            // types 4 and 5 get the same shape turned on its side.
                            BaseCanvas.entities[BaseCanvas.entityCount - 1].bounds[2] = 4096;
                            BaseCanvas.entities[BaseCanvas.entityCount - 1].bounds[3] = 2048;
                            BaseCanvas.entities[BaseCanvas.entityCount - 1].bounds[1] += 2048;
                            BaseCanvas.entities[BaseCanvas.entityCount - 1].bounds[0] += 4096;

                            break;
                        }

                        continue;

                    case 1:
                        if (BaseCanvas.spawnEntity(6, 1, 0, bx, by))
                        {
                            BaseCanvas.entities[BaseCanvas.entityCount - 1].bounds[2] = 4096;
                            BaseCanvas.entities[BaseCanvas.entityCount - 1].bounds[3] = 2304;
                            BaseCanvas.entities[BaseCanvas.entityCount - 1].bounds[1] += 2048;
                            BaseCanvas.entities[BaseCanvas.entityCount - 1].bounds[0] += 4096;

                            break;
                        }

                        continue;

                    case 4:
                        if (BaseCanvas.spawnEntity(6, 4, 0, bx, by))
                        {
                            BaseCanvas.entities[BaseCanvas.entityCount - 1].bounds[2] = 2048;
                            BaseCanvas.entities[BaseCanvas.entityCount - 1].bounds[3] = 4096;
                            BaseCanvas.entities[BaseCanvas.entityCount - 1].bounds[0] += 2048;
                            BaseCanvas.entities[BaseCanvas.entityCount - 1].bounds[1] += 4096;

                            break;
                        }

                        continue;

                    case 5:
                        if (BaseCanvas.spawnEntity(6, 5, 0, bx, by))
                        {
                            BaseCanvas.entities[BaseCanvas.entityCount - 1].bounds[2] = 2304;
                            BaseCanvas.entities[BaseCanvas.entityCount - 1].bounds[3] = 4096;
                            BaseCanvas.entities[BaseCanvas.entityCount - 1].bounds[0] += 2048;
                            BaseCanvas.entities[BaseCanvas.entityCount - 1].bounds[1] += 4096;

                            break;
                        }

                        continue;

                    default:
                        continue;
                    }

                    BaseCanvas.entities[BaseCanvas.entityCount - 1].active = true;
                    BaseCanvas.registerEntity(2097152, BaseCanvas.entities[BaseCanvas.entityCount - 1]);
                }

                // The ring buffer restarts with its origin at cell 0, 0, which will hold the tile
                // under the view's top-left corner.
                tileOffsetX = 0;
                tileOffsetY = 0;
                cameraCol = (cameraX - GameScreen.fixedHalfWidth >> 8) / 16;
                cameraRow = (cameraY - GameScreen.fixedHalfHeight >> 8) / 16;
                BaseCanvas.notifyLevel(4);
                BaseCanvas.notifyLevel(4194304);
                // Clears the buffer to black before redrawMap, so cells past the map edge, which
                // the drawers skip, stay black.
                backGraphics.setColor(0);
                backGraphics.setClip(0, 0, viewPixelWidth, viewPixelHeight);
                backGraphics.fillRect(0, 0, viewPixelWidth, viewPixelHeight);
                redrawMap();
                GameScreen.syncPurchaseState();
                input.close();

                return;
            }

            default:
                break;
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Fills the view pool, reads every animation table from /a.bin in the order the file stores
     * them, then works out each animation's bounds and applies its offset shift.
     */
    public static void loadAnimations()
    {
        for (int i = 0; i < 400; i++)
        {
            views[i] = new UiView();
        }

        try
        {
            DataInputStream stream = openDataStream("/a.bin");
            // Counts are fixed: 46 animations, 1204 frames, 4859 script entries, 3174 link groups,
            // 5646 links and 1397 shapes; style 4 reads unsigned shorts.
            readShorts(animStart, 0, 46, 4, stream);
            stream.readFully(animType, 0, 46);
            readShorts(nodeStart, 0, 1204, 4, stream);
            readShorts(nodeLinks, 0, 4859, 4, stream);
            stream.readFully(frameTimes, 0, 4859);
            readShorts(linkStart, 0, 3174, 4, stream);
            readShorts(linkTarget, 0, 5646, 4, stream);
            stream.readFully(offsetX, 0, 5646);
            stream.readFully(offsetY, 0, 5646);
            stream.readFully(shapeType, 0, 1397);
            stream.readFully(shapeColor, 0, 1397);
            readShorts(shapeArg1, 0, 1397, 4, stream);
            readShorts(shapeArg2, 0, 1397, 4, stream);
            readShorts(shapeWidths, 0, 1397, 4, stream);
            readShorts(shapeHeights, 0, 1397, 4, stream);

            // A failure while reading the palette is swallowed, and reading goes on with the shift
            // bytes.
            try
            {
                for (int i = 0; i < 32; i++)
                {
                    palette[i] = stream.readInt();
                }
            }
            catch (Exception e)
            {
            }

            // End sentinels, so the [i, i + 1) ranges also work for the last animation, frame and
            // group.
            animStart[46] = 1204;
            nodeStart[1204] = 4859;
            linkStart[3174] = 5646;

            for (int anim = 0; anim < 46; anim++)
            {
                // Each animation has a shift, added to all its link offsets once the bounds are
                // taken.
                byte shiftX = stream.readByte();
                byte shiftY = stream.readByte();
                // Bounds start at plus and minus 1024, so the first link sets them.
                minX[anim] = 1024;
                short lastLink = -1;
                int firstLink = 5646;
                minY[anim] = 1024;
                maxX[anim] = -1024;
                maxY[anim] = -1024;

                // find the range of shape links used by the animation's frames
                for (int frame = animStart[anim]; frame < animStart[anim + 1]; frame++)
                {
                    for (int node = nodeStart[frame]; node < nodeStart[frame + 1]; node++)
                    {
                        // Only entries with a non-negative time name a link group; -1 and -2
                        // entries hold control values.
                        if (frameTimes[node] >= 0)
                        {
                            short link = nodeLinks[node];
                            short start = linkStart[link];

                            if (start < firstLink)
                            {
                                firstLink = start;
                            }

                            short end = linkStart[link + 1];

                            if (end > lastLink)
                            {
                                lastLink = end;
                            }
                        }
                    }
                }

                // An animation with no drawable entries keeps its starting bounds and its widths
                // and heights stay 0.
                if (lastLink != -1)
                {
                    // Covers every link from the lowest to the highest used group, including
                    // groups in between that the animation does not use.
                    for (; firstLink < lastLink; firstLink++)
                    {
                        byte dx = offsetX[firstLink];
                        byte dy = offsetY[firstLink];
                        short shape = linkTarget[firstLink];
                        int right = shapeWidths[shape] + dx;
                        int bottom = dy + shapeHeights[shape];

                        if (dx < minX[anim])
                        {
                            minX[anim] = (short) dx;
                        }

                        if (dy < minY[anim])
                        {
                            minY[anim] = (short) dy;
                        }

                        if (right > maxX[anim])
                        {
                            maxX[anim] = (short) right;
                        }

                        if (bottom > maxY[anim])
                        {
                            maxY[anim] = (short) bottom;
                        }

                        // The bounds are taken before the shift is applied, so minX to maxY and
                        // the sizes describe unshifted offsets.
                        widths[anim] = (short) (maxX[anim] - minX[anim]);
                        heights[anim] = (short) (maxY[anim] - minY[anim]);
                        offsetX[firstLink] += shiftX;
                        offsetY[firstLink] += shiftY;
                    }
                }
            }

            stream.close();
        }
        catch (Exception e)
        {
        }

        GameScreen.syncPurchaseState();
    }

    /**
     * Draws up to viewTileRows tiles of map column col, from map row row downward, into buffer
     * column bufferCol, starting at buffer row bufferRow and wrapping to 0. The loop stops at the
     * first cell outside the map, leaving those buffer cells as they were.
     */
    private static void drawTileColumn(int col, int row, int bufferCol, int bufferRow)
    {
        for (int k = viewTileRows - 1; k >= 0 && col >= 0 && col < mapCols && row >= 0 && row < mapRows; k--)
        {
            short baseTile = tileIndices[row + col * mapRows];
            int tile = tileOverrides[row + col * mapRows];

            if (tile == -1)
            {
                tile = baseTile;
            }

            backGraphics.setClip(bufferCol * 16, bufferRow * 16, 16, 16);
            int drawX;
            Image source;
            int drawRow;

            if (tile < 256)
            {
                int sheetRow = 0;

                // Finds the tile's sheet row and column: with tileCols 30, tile 65 is row 2,
                // column 5, so the sheet is drawn at ((bufferCol - 5) * 16, (bufferRow - 2) * 16)
                // and the clip shows only that tile.
                while (tile >= tileCols)
                {
                    tile -= tileCols;
                    sheetRow++;
                }

                drawX = (bufferCol - tile) * 16;
                source = tileImage;
                drawRow = bufferRow - sheetRow;
            }
            else
            {
                // Tiles of 256 and up come from flagImage's single row, at column tile - 256.
                drawRow = bufferRow;
                drawX = (bufferCol - (tile - 256)) * 16;
                source = flagImage;
            }

            bufferRow++;
            backGraphics.drawImage(source, drawX, drawRow * 16, 0);
            row++;

            if (bufferRow >= viewTileRows)
            {
                bufferRow = 0;
            }
        }
    }

    /**
     * Steps the ring buffer's origin to follow the camera and redraws only the columns and rows
     * that came into view, then marks every primary and secondary segment in slot 5.
     */
    public static void scrollMap()
    {
        for (int i = 0; i < columnDirty.length; i++)
        {
            columnDirty[i] = false;
        }

        for (int i = 0; i < rowDirty.length; i++)
        {
            rowDirty[i] = false;
        }

        int left = cameraX - GameScreen.fixedHalfWidth;
        int top = cameraY - GameScreen.fixedHalfHeight;
        // dx and dy are the fixed-point offset of the view's top-left from the top-left of tile
        // cameraCol, cameraRow; the loops below bring each back into one tile.
        int dx = left - (cameraCol * 16 << 8);
        int dy = top - (cameraRow * 16 << 8);

        // Moving left: each step brings a new map column in at the left and writes it into the
        // buffer column that held the rightmost one.
        while (dx <= 0)
        {
            cameraCol--;
            tileOffsetX--;

            if (tileOffsetX < 0)
            {
                tileOffsetX = viewTileCols - 1;
            }

            dx += 4096;
            columnDirty[tileOffsetX] = true;
        }

        // Moving right: the origin advances, and the old origin slot, which now holds the new
        // rightmost column, is marked; mark handles the wrap, so index viewTileCols - 1 is used
        // when the origin returns to 0.
        for (; dx >= 4096; dx -= 4096)
        {
            cameraCol++;
            tileOffsetX++;
            int mark;

            if (tileOffsetX >= viewTileCols)
            {
                tileOffsetX = 0;
                mark = viewTileCols;
            }
            else
            {
                mark = tileOffsetX;
            }

            columnDirty[mark - 1] = true;
        }

        // Redraws each marked buffer column with its map column cameraCol + i.
        int column = tileOffsetX;

        for (int i = 0; i < viewTileCols; i++)
        {
            if (column >= viewTileCols)
            {
                column -= viewTileCols;
            }

            if (columnDirty[column])
            {
                drawTileColumn(cameraCol + i, cameraRow, column, tileOffsetY);
            }

            column++;
        }

        // Rows follow the same scheme as columns.
        for (; dy < 0; dy += 4096)
        {
            cameraRow--;
            tileOffsetY--;

            if (tileOffsetY < 0)
            {
                tileOffsetY = viewTileRows - 1;
            }

            rowDirty[tileOffsetY] = true;
        }

        for (; dy >= 4096; dy -= 4096)
        {
            cameraRow++;
            tileOffsetY++;
            int mark;

            if (tileOffsetY < viewTileRows)
            {
                mark = tileOffsetY;
            }
            else
            {
                tileOffsetY = 0;
                mark = viewTileRows;
            }

            rowDirty[mark - 1] = true;
        }

        int bufferRow = tileOffsetY;

        for (int i = 0; i < viewTileRows; i++)
        {
            if (bufferRow >= viewTileRows)
            {
                bufferRow -= viewTileRows;
            }

            if (rowDirty[bufferRow])
            {
                // A marked row is drawn across from cameraCol, wrapping buffer columns; the loop
                // stops at the first cell outside the map.
                int col = cameraCol;
                int row = cameraRow + i;
                int bufferCol = tileOffsetX;

                for (int k = viewTileCols - 1; k >= 0 && col >= 0 && col < mapCols && row >= 0 && row < mapRows; k--)
                {
                    int tile = tileIndices[row + col * mapRows];
                    short override = tileOverrides[row + col * mapRows];

                    if (override != -1)
                    {
                        tile = override;
                    }

                    backGraphics.setClip(bufferCol * 16, bufferRow * 16, 16, 16);
                    int drawX;
                    int drawRow;
                    Image source;

                    if (tile < 256)
                    {
                        int sheetRow = 0;

                        for (; tile >= tileCols; tile -= tileCols)
                        {
                            sheetRow++;
                        }

                        drawX = (bufferCol - tile) * 16;
                        drawRow = bufferRow - sheetRow;
                        source = tileImage;
                    }
                    else
                    {
                        source = flagImage;
                        drawX = (bufferCol - (tile - 256)) * 16;
                        drawRow = bufferRow;
                    }

                    col++;
                    bufferCol++;
                    backGraphics.drawImage(source, drawX, drawRow * 16, 0);

                    if (bufferCol >= viewTileCols)
                    {
                        bufferCol = 0;
                    }
                }
            }

            bufferRow++;
        }

        // mark which segments are near the camera (1) or away from it (-1)
        for (int s = primaryCount - 1; s >= 0; s--)
        {
            // For each primary segment, slot 5 becomes 1 or -1. A vertical segment gets 1 when
            // camera x is within fixedHeight of it, and a horizontal one when camera y is. A
            // sloped segment gets 1 when either end is at least fixedHeight away by
            // ImageCache.distance; otherwise a chain of abs comparisons on offsets shifted by
            // fixedHeight and fixedHalfHeight decides.
            int base = s * 6;
            int x1 = primarySegments[base + 0];
            int y1 = primarySegments[base + 1];
            int x2 = primarySegments[base + 2];
            int y2 = primarySegments[base + 3];
            int visible;

            if (x2 - x1 != 0)
            {
                if (y2 - y1 != 0)
                {
                    if (ImageCache.distance(cameraX - x1, cameraY - y1) >= GameScreen.fixedHeight
                        || ImageCache.distance(cameraX - x2, cameraY - y2) >= GameScreen.fixedHeight)
                    {
                        visible = 1;
                    }
                    else
                    {
                        int ax = cameraX + GameScreen.fixedHeight - x1;
                        int ay = cameraY + GameScreen.fixedHeight - y1;
                        int side;

                        // side is 2 when the x offset is no larger than the y offset, else 0; the
                        // later tests compare with < for side 2 and with > for side 0.
                        if (ImageCache.abs(ax) <= ImageCache.abs(ay))
                        {
                            side = 1 + 1;
                        }
                        else
                        {
                            side = 1 - 1;
                        }

                        int bx = ax - (GameScreen.fixedHalfHeight << 1);

                        if (side < 1 && ImageCache.abs(bx) > ImageCache.abs(ay)
                            || side > 1 && ImageCache.abs(bx) < ImageCache.abs(ay))
                        {
                            visible = 1;
                        }
                        else
                        {
                            int by = ay - (GameScreen.fixedHalfHeight << 1);

                            if (side < 1 && ImageCache.abs(bx) > ImageCache.abs(by)
                                || side > 1 && ImageCache.abs(bx) < ImageCache.abs(by))
                            {
                                visible = 1;
                            }
                            else
                            {
                                int cx = bx + (GameScreen.fixedHalfHeight << 1);

                                if (side < 1 && ImageCache.abs(cx) > ImageCache.abs(by)
                                    || side > 1 && ImageCache.abs(cx) < ImageCache.abs(by))
                                {
                                    visible = 1;
                                }
                                else
                                {
                                    visible = -1;
                                }
                            }
                        }
                    }
                }
                else if (ImageCache.abs(cameraY - y1) < GameScreen.fixedHeight)
                {
                    visible = 1;
                }
                else
                {
                    visible = -1;
                }
            }
            else if (ImageCache.abs(cameraX - x1) < GameScreen.fixedHeight)
            {
                visible = 1;
            }
            else
            {
                visible = -1;
            }

            primarySegments[base + 5] = visible;
        }

        for (int s = secondaryCount - 1; s >= 0; s--)
        {
            // Secondary segments go through the same test; the side choice is written the other
            // way round but yields the same values.
            int base = s * 6;
            int x1 = secondarySegments[base + 0];
            int y1 = secondarySegments[base + 1];
            int x2 = secondarySegments[base + 2];
            int y2 = secondarySegments[base + 3];
            int visible;

            if (x2 - x1 != 0)
            {
                if (y2 - y1 != 0)
                {
                    if (ImageCache.distance(cameraX - x1, cameraY - y1) >= GameScreen.fixedHeight
                        || ImageCache.distance(cameraX - x2, cameraY - y2) >= GameScreen.fixedHeight)
                    {
                        visible = 1;
                    }
                    else
                    {
                        int ax = cameraX + GameScreen.fixedHeight - x1;
                        int ay = cameraY + GameScreen.fixedHeight - y1;
                        int side;

                        if (ImageCache.abs(ax) > ImageCache.abs(ay))
                        {
                            side = 1 - 1;
                        }
                        else
                        {
                            side = 1 + 1;
                        }

                        int bx = ax - (GameScreen.fixedHalfHeight << 1);

                        if (side < 1 && ImageCache.abs(bx) > ImageCache.abs(ay)
                            || side > 1 && ImageCache.abs(bx) < ImageCache.abs(ay))
                        {
                            visible = 1;
                        }
                        else
                        {
                            int by = ay - (GameScreen.fixedHalfHeight << 1);

                            if (side < 1 && ImageCache.abs(bx) > ImageCache.abs(by)
                                || side > 1 && ImageCache.abs(bx) < ImageCache.abs(by))
                            {
                                visible = 1;
                            }
                            else
                            {
                                int cx = bx + (GameScreen.fixedHalfHeight << 1);

                                if (side < 1 && ImageCache.abs(cx) > ImageCache.abs(by)
                                    || side > 1 && ImageCache.abs(cx) < ImageCache.abs(by))
                                {
                                    visible = 1;
                                }
                                else
                                {
                                    visible = -1;
                                }
                            }
                        }
                    }
                }
                else if (ImageCache.abs(cameraY - y1) < GameScreen.fixedHeight)
                {
                    visible = 1;
                }
                else
                {
                    visible = -1;
                }
            }
            else if (ImageCache.abs(cameraX - x1) < GameScreen.fixedHeight)
            {
                visible = 1;
            }
            else
            {
                visible = -1;
            }

            secondarySegments[base + 5] = visible;
        }
    }
}
