// Draws the game's two bitmap fonts (/k800-font, /k800-large: a .png glyph sheet and the .font metrics that UiView.loadFont reads) from DejaVu Sans; run `java tools/MakeFonts.java` from the repo root.

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import javax.imageio.ImageIO;

public class MakeFonts {
	static final String TTF_DIR = "/usr/share/fonts/truetype/dejavu/";
	static final String OUT_DIR = "src/main/resources/";
	static final int SHEET_WIDTH = 256;

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		new File(OUT_DIR).mkdirs();
		make("DejaVuSans.ttf", 10f, "k800-font");
		make("DejaVuSans-Bold.ttf", 14f, "k800-large");
	}

	static Graphics2D setup(BufferedImage image, Font font) {
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
		g.setFont(font);
		return g;
	}

	static void make(String ttf, float size, String name) throws Exception {
		Font font = Font.createFont(Font.TRUETYPE_FONT, new File(TTF_DIR + ttf)).deriveFont(size);
		Graphics2D g = setup(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), font);
		FontMetrics fm = g.getFontMetrics();
		FontRenderContext frc = g.getFontRenderContext();
		int ascent = fm.getAscent(), descent = fm.getDescent();

		// glyph cells: each as wide as its advance, widened to hold any ink that overhangs it
		StringBuilder order = new StringBuilder();
		int[] left = new int[256], width = new int[256], cellX = new int[256], cellRow = new int[256];
		int x = 0, row = 0, n = 0;
		for (char c = 0x20; c <= 0xFF; c++) {
			if ((c > 0x7E && c < 0xA0) || !font.canDisplay(c)) {
				continue;					// not in the sheet: UiView draws it as a space
			}
			Rectangle ink = font.createGlyphVector(frc, String.valueOf(c)).getPixelBounds(frc, 0, 0);
			if (!ink.isEmpty()) {			// the cell is tall enough for accents on capitals and for descenders
				ascent = Math.max(ascent, -ink.y);
				descent = Math.max(descent, ink.y + ink.height);
			}
			int lo = ink.isEmpty() ? 0 : Math.min(0, ink.x);
			int hi = ink.isEmpty() ? fm.charWidth(c) : Math.max(fm.charWidth(c), ink.x + ink.width);
			if (hi - lo > 255) {
				throw new IllegalStateException("glyph too wide for the .font format");
			}
			if (hi - lo <= 0) {
				continue;					// a zero width would read as "missing" (and can upset the row-break code)
			}
			if (x + hi - lo > SHEET_WIDTH) {	// loadFont moves a glyph that crosses the edge to the next row
				x = 0;
				row++;
			}
			order.append(c);
			left[n] = -lo;
			width[n] = hi - lo;
			cellX[n] = x;
			cellRow[n] = row;
			x += width[n];
			n++;
		}
		int rows = row + 1, lineHeight = ascent + descent;
		// limits of the format: widths are bytes, offsets (row padding included) are shorts
		if (rows * SHEET_WIDTH > Short.MAX_VALUE || lineHeight > 255) {
			throw new IllegalStateException("font too large for the .font format");
		}

		BufferedImage sheet = new BufferedImage(SHEET_WIDTH, rows * lineHeight, BufferedImage.TYPE_INT_ARGB);
		g = setup(sheet, font);
		g.setColor(java.awt.Color.WHITE);
		for (int i = 0; i < n; i++) {
			g.setClip(cellX[i], cellRow[i] * lineHeight, width[i], lineHeight);
			g.drawString(String.valueOf(order.charAt(i)), cellX[i] + left[i], cellRow[i] * lineHeight + ascent);
		}
		ImageIO.write(sheet, "png", new File(OUT_DIR + name + ".png"));

		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT_DIR + name + ".font"))) {
			out.writeByte(0);					// unused by loadFont
			out.writeByte(lineHeight);
			out.writeByte(ascent);				// baseline offset, for Graphics.BASELINE
			out.writeByte(fm.charWidth(' '));	// advance of characters not in the sheet
			out.writeByte(0);					// extra spacing between characters (signed)
			out.writeUTF(order.toString());		// the characters, in sheet order
			for (int i = 0; i < n; i++) {
				out.writeByte(width[i]);		// cell width = advance
			}
		}
		System.out.println(name + ": " + n + " glyphs, line height " + lineHeight + ", ascent " + ascent
				+ ", sheet " + SHEET_WIDTH + "x" + rows * lineHeight);
	}
}
