// Generates the game's placeholder data (images, tile sets, animations, levels, MIDI) into src/main/resources; run from the repo root.
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

public class MakeData {
	static final File OUT = new File("src/main/resources");
	static final Set<Integer> usedColors = new HashSet<Integer>();

	public static void main(String[] args) throws Exception {
		OUT.mkdirs();
		images();
		tiles();
		animations();
		levels();
		music();
	}

	static DataOutputStream open(String name) throws IOException {
		return new DataOutputStream(new FileOutputStream(new File(OUT, name)));
	}

	// a plain one-colour PNG; every image gets its own colour
	static void png(String name, int w, int h, int rgb) throws IOException {
		if (!usedColors.add(rgb)) {
			throw new IllegalStateException("colour used twice: " + name);
		}
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				img.setRGB(x, y, rgb);
			}
		}
		ImageIO.write(img, "png", new File(OUT, name));
	}

	// ---------------------------------------------------------------- images (/image.bin, /N.png)

	// Image slot k loads "/k.png". Tile sets 0..2 use slots {1..5}, {22..25,29}, {30..34}, one 16x16
	// image per tile in the order sky, top, ground, wall, platform. Slots 6..21 and 26..28 are the
	// level-theme images (section 26 puts them into animType), slot 40 is flagImage (8 tiles).
	// All other slots are unused: name 0, and there is no /0.png.
	static final int[][] TILE_SLOTS = {{1, 2, 3, 4, 5}, {22, 23, 24, 25, 29}, {30, 31, 32, 33, 34}};
	static final int[][] TILE_RGB = {
		{0x80c8ff, 0x30a030, 0x8b5a2b, 0x606070, 0xc08040},
		{0xf0a070, 0x607020, 0x704030, 0x504060, 0xb0b040},
		{0x202838, 0x508080, 0x403020, 0x303040, 0x9090a0}};
	static final int[] THEME_SLOTS = {6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 26, 27, 28};

	static void images() throws IOException {
		byte[] names = new byte[57];
		short[] widths = new short[57];
		for (int s = 0; s < 3; s++) {
			for (int t = 0; t < 5; t++) {
				int slot = TILE_SLOTS[s][t];
				names[slot] = (byte) slot;
				widths[slot] = 16;
				png(slot + ".png", 16, 16, TILE_RGB[s][t]);
			}
		}
		for (int i = 0; i < THEME_SLOTS.length; i++) {
			int slot = THEME_SLOTS[i];
			names[slot] = (byte) slot;
			widths[slot] = 16;
			png(slot + ".png", 16, 16, Color.HSBtoRGB(i / 19f, 0.45f, 0.75f) & 0xffffff);
		}
		names[40] = 40;
		widths[40] = 128;
		png("40.png", 128, 16, 0xa0a0a0);
		DataOutputStream o = open("image.bin");
		o.write(names);
		for (int i = 0; i < 57; i++) {
			o.writeByte(-1); // no palette
		}
		o.write(new byte[57]); // no flipped copies
		for (int i = 0; i < 57; i++) {
			o.writeShort(widths[i]);
		}
		o.close();
		png("iplay.png", 100, 60, 0xe04040);
		png("splash.png", 240, 120, 0x4060c0);
		png("developer.png", 200, 100, 0x40a060);
		png("licensor.png", 200, 100, 0x806040);
	}

	// ---------------------------------------------------------------- tile sets (/t.bin)

	// Three sets of five tiles plus a dummy fourth set: the loader makes up the end of the last set,
	// so that set may hold only one image and one attribute byte.
	static void tiles() throws IOException {
		DataOutputStream o = open("t.bin");
		o.writeShort(4); // sets
		o.writeShort(16); // tile image ids
		o.writeShort(4); // attribute ranges
		o.writeShort(16); // attribute bytes
		for (int s = 0; s < 4; s++) {
			o.writeShort(s * 5); // first image of the set
		}
		for (int s = 0; s < 4; s++) {
			o.writeShort(s < 3 ? 5 : 1); // tiles in the set
		}
		for (int s = 0; s < 3; s++) {
			for (int t = 0; t < 5; t++) {
				o.writeShort(TILE_SLOTS[s][t]);
			}
		}
		o.writeShort(TILE_SLOTS[0][0]);
		for (int s = 0; s < 4; s++) {
			o.writeShort(s * 5); // first attribute byte of the set
		}
		o.write(new byte[16]); // plain tiles
		o.close();
	}

	// ---------------------------------------------------------------- animations (/a.bin)

	static final int[] PALETTE = {
		0x000000, 0xffffff, 0x3060e0, 0x102060, 0xf0c090, 0xa04020, 0x602010, 0xffd800,
		0xff00ff, 0xe01010, 0x805020, 0xc08040, 0x20c040, 0x20d0d0, 0xff8000, 0x8040c0,
		0x808080, 0xc0c0c0, 0xc8a040, 0x705020, 0x5a82aa, 0xff80a0, 0xa0ff40, 0x203080,
		0x008080, 0x808000, 0x800000, 0x80c0ff, 0x404040, 0xffb000, 0x906060, 0xe0e0f0};
	static int[] animStart = new int[47], shift = new int[92];
	static int[] nodeStart = new int[1204], nodeLink = new int[4859], frameTime = new int[4859];
	static int[] linkStart = new int[3174], linkShape = new int[5646], linkX = new int[5646], linkY = new int[5646];
	static int[] shapeColor = new int[1397], shapeW = new int[1397], shapeH = new int[1397];
	static int anims, seqs, nodes, gfxs, links, shapes, origin;

	// a graphic: filled rectangles (colour, x, y, w, h), the first one on top; returns its index
	static int gfx(int... r) {
		linkStart[gfxs] = links;
		for (int i = 0; i < r.length; i += 5) {
			shapeColor[shapes] = r[i];
			shapeW[shapes] = r[i + 3];
			shapeH[shapes] = r[i + 4];
			linkShape[links] = shapes++;
			linkX[links] = r[i + 1] - origin;
			linkY[links++] = r[i + 2] - origin;
		}
		return gfxs++;
	}

	// a sequence: (graphic, delay) pairs, then -1 (loop to the first frame) or -2 (hold the last)
	static void seq(int end, int... frames) {
		nodeStart[seqs++] = nodes;
		for (int i = 0; i < frames.length; i += 2) {
			nodeLink[nodes] = frames[i];
			frameTime[nodes++] = frames[i + 1];
		}
		frameTime[nodes++] = end;
	}

	// starts anim a; the anims skipped on the way get one sequence showing the empty graphic 0
	static void anim(int a) {
		while (anims < a) {
			animStart[anims++] = seqs;
			seq(-2, 0, 0);
		}
		animStart[anims++] = seqs;
	}

	static void box(int color, int x, int y, int w, int h) {
		seq(-2, gfx(color, x, y, w, h), 0);
	}

	static void animations() throws IOException {
		gfx(); // graphic 0: empty
		anim(0); // player, 12x20, feet at y 0
		int head = 4, body = 2, legs = 3;
		seq(-1, gfx(head, -4, -20, 8, 6, legs, -5, -5, 4, 5, legs, 1, -5, 4, 5, body, -6, -14, 12, 9), 5);
		seq(-1, gfx(head, -4, -20, 8, 6, legs, -6, -5, 4, 5, legs, 2, -5, 4, 5, body, -6, -14, 12, 9), 3,
				gfx(head, -4, -20, 8, 6, legs, -4, -5, 8, 5, body, -6, -14, 12, 9), 3);
		seq(-2, gfx(head, -4, -20, 8, 6, legs, -6, -6, 4, 4, legs, 2, -6, 4, 4, body, -6, -14, 12, 9), 0);
		seq(-2, gfx(30, -6, -6, 12, 6), 0);
		anim(1); // enemies, 14x14
		seq(-1, gfx(1, -5, -12, 3, 3, 1, 2, -12, 3, 3, 6, -7, -3, 5, 3, 6, 2, -3, 5, 3, 5, -7, -14, 14, 11), 3,
				gfx(1, -5, -12, 3, 3, 1, 2, -12, 3, 3, 6, -5, -3, 4, 3, 6, 1, -3, 4, 3, 5, -7, -14, 14, 11), 3);
		box(6, -7, -4, 14, 4);
		anim(2); // menu frame: 10x10 tiles, corners 0/2/4/6, edges 1/5, sides 3/7 (all one colour), fill 8
		for (int f = 0; f < 9; f++) {
			box(f == 8 ? 20 : 19, 0, 0, 10, 10);
		}
		anim(3); // pickups (category 7), one sequence per subtype: 0 coin, 14 the extra
		int[] pick = {7, 14, 13, 22, 12, 24, 15, 21, 31, 25, 26, 23, 17, 29};
		seq(-1, gfx(29, -1, -8, 2, 6, 7, -4, -10, 8, 10), 0); // coin
		for (int s = 1; s < 14; s++) {
			box(pick[s], -5, -10, 10, 10);
		}
		seq(-1, gfx(1, -2, -8, 4, 4, 8, -6, -12, 12, 12), 4, gfx(8, -6, -12, 12, 12), 4); // extra
		anim(4); // category-6 objects and hazards; drawn +16,+16 by the anim shift (see below)
		origin = 16;
		for (int s = 0; s < 34; s++) {
			if (s == 0 || s == 1) {
				box(9, 0, 0, 16, 8 + s); // spike strip 16x8 / 16x9
			} else if (s == 4 || s == 5) {
				box(9, 0, 0, 4 + s, 16); // spike strip 8x16 / 9x16
			} else if (s == 31 || s == 32) {
				seq(-1, gfx(1, -7, -7, 4, 4, s == 31 ? 13 : 29, -10, -10, 10, 10), 0);
			} else if (s == 3 || (s >= 7 && s <= 11)) {
				box(16 + s % 2, -16, -16, 16, 16); // editor rectangle, position = bottom-right corner
			} else {
				box(10 + s % 16, -12, -12, 12, 12);
			}
		}
		origin = 0;
		// The shift is added to the offsets after the anim's bounds are taken, so the bounds of anim 4
		// end at 0,0 (spawn bounds {maxX, maxY} = {0, 0}) and a hazard's box from section 29 lands
		// exactly on its drawn strip: (tx*16, (ty+1)*16+4) + 16x8, 16x9, 8x16 or 9x16. The other
		// subtypes are drawn up and left of their position, inside their 32x32 spawn box.
		shift[8] = 16;
		shift[9] = 16;
		anim(5); // category-2 objects
		for (int s = 0; s < 4; s++) {
			box(12 + s, -8, -16, 16, 16);
		}
		anim(6); // exit door 16x24
		seq(-2, gfx(1, 3, -13, 2, 2, 11, -6, -22, 12, 22, 10, -8, -24, 16, 24), 0);
		anim(8); // menu cursor and icons: 2 = item tile size, 6/9/10 shop icons, 13 row bullet
		int[] icon = {1, 17, 31, 16, 7, 7, 8, 12, 13, 17, 29, 24, 25, 7};
		for (int f = 0; f < 14; f++) {
			int size = f == 0 || f == 1 || f == 4 || f == 5 || f == 13 ? 8 : 16;
			box(icon[f], 0, f == 13 ? -4 : 0, size, size);
		}
		anim(9); // group entity: empty
		seq(-2, 0, 0);
		anim(46);
		for (int i = seqs; i < 1204; i++) {
			nodeStart[i] = nodes;
		}
		for (int i = gfxs; i < 3174; i++) {
			linkStart[i] = links;
		}
		DataOutputStream o = open("a.bin");
		shorts(o, animStart, 46);
		o.write(new byte[46]); // animType: no image shapes
		shorts(o, nodeStart, 1204);
		shorts(o, nodeLink, 4859);
		bytes(o, frameTime, 4859);
		shorts(o, linkStart, 3174);
		shorts(o, linkShape, 5646);
		bytes(o, linkX, 5646);
		bytes(o, linkY, 5646);
		for (int i = 0; i < 1397; i++) {
			o.writeByte(i < shapes ? 1 : 0); // fillRect
		}
		bytes(o, shapeColor, 1397);
		o.write(new byte[1397 * 4]); // arc / round-rect arguments
		shorts(o, shapeW, 1397);
		shorts(o, shapeH, 1397);
		for (int i = 0; i < 32; i++) {
			o.writeInt(PALETTE[i]);
		}
		bytes(o, shift, 92);
		o.close();
	}

	static void shorts(DataOutputStream o, int[] a, int n) throws IOException {
		for (int i = 0; i < n; i++) {
			o.writeShort(a[i]);
		}
	}

	static void bytes(DataOutputStream o, int[] a, int n) throws IOException {
		for (int i = 0; i < n; i++) {
			o.writeByte(a[i]);
		}
	}

	// ---------------------------------------------------------------- levels (/l.bin)

	// Coordinates. Tile (c, r) covers pixels [16c, 16c+16) x [16r, 16r+16); maps are 20 rows high and
	// the map bytes are column-major (row + col*20). Segments are in tiles and the loader puts each one
	// 4 px below its tile top, so the floor (top row F = 17) has its surface at y 276.
	// - walls: tile columns 0 and cols-1, vertical segments at x = 1 and x = cols-1; gap edges are
	//   vertical segments from the floor down; floor runs and platforms are horizontal segments.
	// - start: (c*16+8, (F-1)*16) with c = 2; the loader adds 20 px, so the feet are on the surface.
	// - objects stand on the surface of row r (F for the floor, the platform row otherwise):
	//   x = c*16+8 (centre of column c); pickups y = r*16-8 (the loader adds 4: they hover 8 px above
	//   the surface), enemies y = (r-1)*16 (the loader adds 4+16), path nodes y = r*16 (at the surface):
	//   start node 100 under the player, exit node 110 at column cols-3.
	// - hazards (section 29) at (c, r-2): the loader puts their strip's top-left at
	//   (c*16, (r-1)*16+4), i.e. 16 px above the surface.
	static final int F = 17, ROWS = 20;

	static void levels() throws IOException {
		byte[][] lv = new byte[12][];
		// cols, tile set, theme, gaps {col, width}, platforms {col, row, len}, pickups {type, col, row},
		// extra {col, row}, enemies {type, col, row}, hazards {kind, col, row}
		lv[0] = level(20, 0, 1, new int[] {}, new int[] {8, 14, 3},
				new int[] {25, 5, F, 25, 6, F, 25, 7, F}, new int[] {9, 14},
				new int[] {9, 12, F}, new int[] {4, 15, F});
		lv[1] = level(24, 0, 1, new int[] {}, new int[] {6, 14, 3, 12, 14, 4},
				new int[] {25, 4, F, 25, 7, 14, 25, 13, 14, 25, 14, 14, 26, 16, F}, new int[] {14, 11},
				new int[] {9, 9, F}, new int[] {5, 19, F});
		lv[2] = level(30, 0, 1, new int[] {14, 2}, new int[] {8, 14, 3, 20, 14, 3},
				new int[] {25, 5, F, 25, 9, 14, 25, 10, 14, 27, 21, 14, 25, 25, F}, new int[] {15, 15},
				new int[] {9, 11, F, 10, 24, F}, new int[] {4, 18, F});
		lv[3] = level(40, 0, 2, new int[] {12, 2, 26, 3}, new int[] {6, 14, 4, 17, 14, 3, 21, 11, 3, 31, 14, 4},
				new int[] {25, 7, 14, 25, 8, 14, 25, 18, 14, 28, 22, 11, 25, 32, 14, 25, 33, 14}, new int[] {27, 15},
				new int[] {9, 10, F, 10, 20, F}, new int[] {0, 9, F, 4, 35, F});
		lv[4] = level(44, 1, 2, new int[] {10, 2, 22, 3, 33, 2}, new int[] {5, 14, 3, 15, 14, 4, 27, 14, 3, 28, 11, 2},
				new int[] {25, 6, 14, 29, 16, 14, 25, 17, 14, 25, 28, 14, 26, 29, 11, 25, 38, F}, new int[] {23, 15},
				new int[] {11, 29, F, 9, 18, F}, new int[] {5, 15, F, 4, 40, F});
		lv[5] = level(48, 1, 2, new int[] {9, 3, 24, 2, 36, 3}, new int[] {4, 14, 3, 13, 14, 3, 16, 11, 3, 29, 14, 4, 40, 14, 3},
				new int[] {25, 5, 14, 25, 14, 14, 27, 17, 11, 25, 30, 14, 25, 31, 14, 25, 41, 14}, new int[] {18, 8},
				new int[] {10, 15, F, 12, 30, F}, new int[] {4, 20, F, 1, 43, F});
		lv[6] = level(52, 1, 3, new int[] {8, 2, 20, 3, 34, 3, 44, 2}, new int[] {11, 14, 4, 14, 11, 3, 25, 14, 3, 38, 14, 4},
				new int[] {25, 4, F, 25, 12, 14, 28, 15, 11, 25, 26, 14, 25, 39, 14, 29, 40, 14, 25, 48, F}, new int[] {21, 14},
				new int[] {9, 16, F, 13, 29, F}, new int[] {4, 12, F, 0, 40, F});
		lv[7] = level(56, 1, 3, new int[] {12, 3, 23, 2, 31, 3, 45, 3}, new int[] {6, 14, 3, 16, 14, 4, 19, 11, 3, 35, 14, 4, 49, 14, 3},
				new int[] {25, 7, 14, 25, 17, 14, 26, 20, 11, 25, 29, F, 25, 36, 14, 27, 37, 14, 25, 50, 14}, new int[] {32, 15},
				new int[] {10, 18, F, 11, 39, F}, new int[] {4, 27, F, 5, 42, F});
		lv[8] = level(60, 2, 3, new int[] {9, 3, 21, 2, 30, 3, 42, 2, 51, 3}, new int[] {4, 14, 4, 14, 14, 3, 24, 14, 4, 35, 14, 3, 38, 11, 3, 46, 14, 3},
				new int[] {25, 5, 14, 25, 15, 14, 29, 25, 14, 25, 26, 14, 28, 39, 11, 25, 47, 14, 25, 56, F}, new int[] {43, 15},
				new int[] {12, 17, F, 10, 47, F}, new int[] {0, 14, F, 4, 38, F});
		lv[9] = level(66, 2, 0, new int[] {8, 2, 19, 3, 29, 2, 40, 3, 53, 3}, new int[] {5, 14, 3, 13, 14, 4, 22, 14, 3, 25, 11, 3, 34, 14, 4, 45, 14, 3, 48, 11, 3},
				new int[] {25, 6, 14, 25, 14, 14, 27, 26, 11, 25, 35, 14, 26, 36, 14, 25, 46, 14, 29, 49, 11, 25, 57, F}, new int[] {20, 14},
				new int[] {13, 15, F, 14, 58, F}, new int[] {1, 25, F, 4, 46, F, 5, 61, F});
		lv[10] = level(72, 2, 0, new int[] {10, 3, 20, 2, 31, 3, 43, 2, 52, 3, 62, 3}, new int[] {6, 14, 3, 14, 14, 4, 17, 11, 3, 25, 14, 4, 36, 14, 3, 46, 14, 4, 49, 11, 2, 57, 14, 3},
				new int[] {25, 7, 14, 25, 15, 14, 28, 18, 11, 25, 26, 14, 25, 27, 14, 29, 37, 14, 25, 47, 14, 27, 50, 11, 25, 58, 14}, new int[] {63, 15},
				new int[] {12, 28, F, 11, 39, F}, new int[] {4, 24, F, 0, 48, F, 5, 68, F});
		lv[11] = level(80, 2, 3, new int[] {9, 3, 18, 2, 27, 3, 37, 3, 47, 2, 56, 3, 67, 3}, new int[] {5, 14, 3, 13, 14, 4, 22, 14, 4, 24, 11, 3, 32, 14, 4, 42, 14, 4, 51, 14, 4, 53, 11, 2, 61, 14, 4, 72, 14, 3},
				new int[] {25, 6, 14, 25, 14, 14, 26, 25, 11, 25, 33, 14, 27, 43, 14, 25, 44, 14, 28, 54, 11, 29, 62, 14, 25, 73, 14, 25, 76, F}, new int[] {38, 15},
				new int[] {14, 31, F, 10, 59, F}, new int[] {4, 22, F, 1, 44, F, 5, 64, F, 4, 74, F});
		// Pack index as openPackedEntry reads it: each entry's value is the offset of its data from
		// the end of its own index line, counted from the previous entry's offset.
		DataOutputStream o = open("l.bin");
		o.writeByte(12);
		for (int k = 0; k < 12; k++) {
			o.writeByte(k);
			o.writeShort(k == 0 ? 3 * 11 : lv[k - 1].length - 3);
		}
		for (int k = 0; k < 12; k++) {
			o.write(lv[k]);
		}
		o.close();
	}

	static byte[] level(int cols, int set, int theme, int[] gaps, int[] plats, int[] picks, int[] extra, int[] foes,
			int[] hazards) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bytes);
		boolean[] gap = new boolean[cols];
		for (int i = 0; i < gaps.length; i += 2) {
			for (int c = gaps[i]; c < gaps[i] + gaps[i + 1]; c++) {
				gap[c] = true;
			}
		}
		// section 26: _, tile set, player variant, _, flags, theme
		o.write(new byte[] {0, (byte) set, 0, 0, 0, (byte) theme});
		// section 27: start, map, segments
		o.writeShort(2 * 16 + 8);
		o.writeShort((F - 1) * 16);
		o.writeShort(cols);
		o.writeShort(ROWS);
		byte[] map = new byte[cols * ROWS];
		for (int c = 0; c < cols; c++) {
			for (int r = 0; r < ROWS; r++) {
				map[r + c * ROWS] = (byte) (c == 0 || c == cols - 1 ? 3 : gap[c] || r < F ? 0 : r == F ? 1 : 2);
			}
		}
		for (int i = 0; i < plats.length; i += 3) {
			for (int c = plats[i]; c < plats[i] + plats[i + 2]; c++) {
				map[plats[i + 1] + c * ROWS] = 4;
			}
		}
		o.write(map);
		ByteArrayOutputStream segBytes = new ByteArrayOutputStream();
		DataOutputStream s = new DataOutputStream(segBytes);
		int count = 2;
		segment(s, 1, 0, 3, ROWS);
		segment(s, cols - 1, 0, 3, ROWS);
		for (int c = 1; c < cols - 1; c++) {
			if (!gap[c] && (c == 1 || gap[c - 1])) {
				int end = c;
				while (end < cols - 1 && !gap[end]) {
					end++;
				}
				segment(s, c, F, 1, end - c);
				count++;
			}
		}
		for (int i = 0; i < gaps.length; i += 2) {
			segment(s, gaps[i], F, 3, ROWS - F);
			segment(s, gaps[i] + gaps[i + 1], F, 3, ROWS - F);
			count += 2;
		}
		for (int i = 0; i < plats.length; i += 3) {
			segment(s, plats[i], plats[i + 1], 1, plats[i + 2]);
			count++;
		}
		o.writeShort(count);
		o.writeByte(0); // format 0: x and y are bytes
		o.write(segBytes.toByteArray());
		o.writeShort(0); // cell pairs
		o.writeShort(0); // secondary segments
		o.writeByte(0); // groups
		// section 28: objects
		o.writeShort(3 + picks.length / 3 + foes.length / 3);
		int id = 1;
		node(o, 100, 2, F);
		for (int i = 0; i < picks.length; i += 3) {
			object(o, picks[i], picks[i + 1] * 16 + 8, picks[i + 2] * 16 - 8, id++);
		}
		object(o, 55, extra[0] * 16 + 8, extra[1] * 16 - 8, id++);
		for (int i = 0; i < foes.length; i += 3) {
			object(o, foes[i], foes[i + 1] * 16 + 8, (foes[i + 2] - 1) * 16, id++);
		}
		node(o, 110, cols - 3, F);
		// section 29: hazards
		o.writeByte(hazards.length / 3);
		for (int i = 0; i < hazards.length; i += 3) {
			o.writeByte(hazards[i + 1]);
			o.writeByte(hazards[i + 2] - 2);
			o.writeByte(hazards[i]);
		}
		return bytes.toByteArray();
	}

	static void segment(DataOutputStream s, int x, int y, int kind, int len) throws IOException {
		s.write(new byte[] {(byte) x, (byte) y, (byte) kind, 0, (byte) len});
	}

	static void object(DataOutputStream o, int type, int x, int y, int param) throws IOException {
		o.writeByte(type);
		o.writeShort(x);
		o.writeShort(y);
		o.writeShort(param);
		o.write(new byte[14]); // arg0..arg3, width, height, flags
	}

	static void node(DataOutputStream o, int id, int col, int row) throws IOException {
		o.writeByte(24);
		o.writeShort(col * 16 + 8);
		o.writeShort(row * 16);
		o.writeShort(id);
		o.write(new byte[14]); // no links
	}

	// ---------------------------------------------------------------- music (/*.mid)

	static void music() throws Exception {
		midi("title.mid", 60, 2, 64, 2, 67, 2, 72, 4, 67, 2, 72, 6);
		midi("level1.mid", 60, 1, 62, 1, 64, 1, 60, 1, 67, 2, 64, 2);
		midi("level2.mid", 57, 1, 60, 1, 64, 1, 60, 1, 62, 2, 59, 2);
		midi("level3.mid", 55, 1, 58, 1, 62, 1, 58, 1, 60, 2, 55, 2);
		midi("win.mid", 60, 1, 64, 1, 67, 1, 72, 4);
		midi("lose.mid", 67, 2, 63, 2, 60, 2, 55, 4);
		midi("ScoreSumm.mid", 72, 1, 76, 1, 79, 2);
		midi("Beep.mid", 84, 1);
	}

	// a type-0 file of (pitch, length in sixteenths) notes at 120 bpm
	static void midi(String name, int... notes) throws Exception {
		Sequence seq = new Sequence(Sequence.PPQ, 4);
		Track t = seq.createTrack();
		long tick = 0;
		for (int i = 0; i < notes.length; i += 2) {
			t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 96), tick));
			tick += notes[i + 1];
			t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), tick));
		}
		MidiSystem.write(seq, 0, new File(OUT, name));
	}
}
