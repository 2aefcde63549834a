/*
 * Checks how TextRenderer.wrapText splits text into lines within a pixel width.
 */
package main;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class TextRendererTest {

	// 6 px glyphs with 1 px spacing: 7 px a character
	@Test
	public void aTextThatFitsComesBackUnchanged() {
		assertArrayEquals(new String[] { "(-) " }, TextRenderer.wrapText(6, "(-) ", 180, 1));
		// Seven characters take exactly 49 px, so the width limit is inclusive.
		assertArrayEquals(new String[] { "one two" }, TextRenderer.wrapText(6, "one two", 49, 1));
	}

	@Test
	public void breaksAtTheLastSpaceThatFits() {
		assertArrayEquals(new String[] { "one two", "three", "four" },
				TextRenderer.wrapText(6, "one two three four", 49, 1));
	}

	@Test
	public void cutsAWordLongerThanALine() {
		// 28 px holds four characters, so the word is cut every four.
		assertArrayEquals(new String[] { "abcd", "efgh", "ij" }, TextRenderer.wrapText(6, "abcdefghij", 28, 1));
	}
}
