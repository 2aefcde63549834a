package main;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap fonts. A font sheet holds one glyph per character of CHARS, side by side, in three
 * colour rows stacked: row 0 neutral, rows 1 and 2 the two speaker sides. Glyphs are of fixed
 * width, so a font is its glyph width, the sheet width divided by the length of CHARS, and its
 * line height is a third of the sheet height.
 */
public final class TextRenderer {

	// printable ASCII, then the letters of Polish, Spanish, French, Italian and German
	static final String CHARS = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~"
			+ "\u0105\u0107\u0119\u0142\u0144\u00F3\u015B\u017A\u017C\u0104\u0106\u0118\u0141\u0143\u00D3\u015A\u0179\u017B"
			+ "\u00E1\u00E9\u00ED\u00F1\u00FA\u00FC\u00C1\u00C9\u00CD\u00D1\u00DA\u00DC\u00BF\u00A1"
			+ "\u00E0\u00E2\u00E6\u00E7\u00E8\u00EA\u00EB\u00EE\u00EF\u00F4\u0153\u00F9\u00FB\u00FF"
			+ "\u00C0\u00C2\u00C6\u00C7\u00C8\u00CA\u00CB\u00CE\u00CF\u00D4\u0152\u00D9\u00DB\u0178"
			+ "\u00EC\u00F2\u00CC\u00D2\u00E4\u00F6\u00DF\u00C4\u00D6";

	static int hintFont;
	static int textFont;
	static int menuFont;
	static Image hintFontImage;
	static Image textFontImage;
	static Image menuFontImage;
	static int hintLineHeight;
	static int textLineHeight;
	static int menuLineHeight;
	// pixel offset of the colour row that glyphs are drawn from when useColorRow is set
	static int colorRow = 0;

	public TextRenderer() throws IOException {
		hintFontImage = Image.createImage("/font_hint.png");
		textFontImage = Image.createImage("/font_text.png");
		menuFontImage = Image.createImage("/font_menu.png");
		// Glyph width by integer division over the 164 characters of CHARS. For example, a
		// 984-pixel sheet gives 6-pixel glyphs, and any spare pixels at the right are ignored.
		hintFont = hintFontImage.getWidth() / CHARS.length();
		textFont = textFontImage.getWidth() / CHARS.length();
		menuFont = menuFontImage.getWidth() / CHARS.length();
		// For example, a 36-pixel-high sheet gives 12-pixel lines, with the colour rows starting
		// at offsets 0, 12 and 24.
		hintLineHeight = hintFontImage.getHeight() / 3;
		textLineHeight = textFontImage.getHeight() / 3;
		menuLineHeight = menuFontImage.getHeight() / 3;
	}

	/** Draws one line with its top at y; x is its centre when centred, else its left edge. */
	static void drawText(Graphics g, String text, int font, Image fontImage, int x, int y,
			int spacing, boolean useColorRow, boolean centred) {
		if (centred) x -= textWidth(text, font, spacing, useColorRow) / 2;
		for (int i = 0; i < text.length(); i++) {
			// a character that is not in CHARS advances like a space
			int glyph = CHARS.indexOf(text.charAt(i));
			if (glyph >= 0) {
				// colorRow is a pixel offset, not a row index, so it must fit the line height of
				// the sheet drawn from. Only a third of the sheet's height is copied, so one
				// colour row is drawn.
				g.drawRegion(fontImage, glyph * font, useColorRow ? colorRow : 0, font, fontImage.getHeight() / 3, 0, x, y, 0);
			}
			// Every character, drawn or not, moves x by the same step that textWidth counts.
			x += font + spacing;
		}
	}

	static int textWidth(String text, int font, int spacing, boolean useColorRow) {
		// Counts spacing after every character, the last one too. "Hi" in a 6-pixel font with
		// spacing 1 is 14 wide.
		return text.length() * (font + spacing);
	}

	/**
	 * Breaks text at spaces into lines no wider than width; a word longer than a line is cut. A
	 * text that fits comes back unchanged as the only line.
	 */
	static String[] wrapText(int font, String text, int width, int spacing) {
		Vector lines = new Vector();
		// Characters per line, at least 1, so every pass of the loop shortens text. Width 100,
		// font 6 and spacing 1 give 14.
		int fit = Math.max(1, width / (font + spacing));
		while (textWidth(text, font, spacing, false) > width) {
			// The search goes back from index fit, so a space just after the fit characters still
			// counts. A cut at 0 or no space at all falls back to a hard cut.
			int cut = text.lastIndexOf(' ', fit);
			if (cut <= 0) {
				lines.addElement(text.substring(0, fit));
				text = text.substring(fit);
			} else {
				lines.addElement(text.substring(0, cut));
				// The space at the cut starts neither line.
				text = text.substring(cut + 1);
			}
		}
		// The rest is always added, so an empty text gives one empty line.
		lines.addElement(text);
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Draws the first count lines, each centred on x and lineHeight apart: the first one's top at
	 * y or, when middle, the block of count lines centred on y.
	 */
	static void drawLines(Graphics g, String[] lines, int count, int font, int lineHeight,
			Image fontImage, int x, int y, int spacing, boolean useColorRow, boolean middle) {
		// For example, 3 lines of 12 pixels move the first top up by 18.
		if (middle) y -= count * lineHeight / 2;
		for (int i = 0; i < count && i < lines.length; i++) {
			drawText(g, lines[i], font, fontImage, x, y + i * lineHeight, spacing, useColorRow, true);
		}
	}

	static void drawWrappedText(Graphics g, int font, int lineHeight, Image fontImage, String text,
			int x, int y, int spacing, int width, boolean useColorRow, boolean middle) {
		String[] lines = wrapText(font, text, width, spacing);
		drawLines(g, lines, lines.length, font, lineHeight, fontImage, x, y, spacing, useColorRow, middle);
	}
}
