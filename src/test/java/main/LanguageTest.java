/*
 * Checks the language files through the running game and as plain resources: picking a language in
 * the language menu must load both its menu texts and its story, and each translation must match
 * the Polish files cell by cell and line by line.
 */
package main;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LanguageTest {

	@Test
	public void languageMenuLoadsTheChosenLanguageAndItsStory() throws Exception {
		// With language=eu the game opens the language menu, state 9, before loading; after the
		// pick, toSoundQuestion waits for the loading screen as usual.
		GameDriver driver = GameDriver.start("language=eu");
		driver.waitOpen(9);
		// One LEFT and two taps near the right edge step the wheel through 13 and 9 to 10, which
		// FIRE picks; the test then expects the Spanish texts.
		driver.key(GameDriver.LEFT);
		driver.waitCentre("languageMenuOrder", 13);
		driver.tap(230, 160);
		driver.waitCentre("languageMenuOrder", 9);
		driver.tap(230, 160);
		driver.waitCentre("languageMenuOrder", 10);
		driver.key(GameDriver.FIRE);
		driver.toSoundQuestion();
		assertEquals("Nueva partida", driver.menuText(1, 0));
		driver.key(GameDriver.FIRE);
		driver.waitOpen(2);
		driver.newGame();
		driver.key(GameDriver.FIRE);
		assertEquals("Marek, tenemos un aviso.", ((String[][]) driver.getObject("scenarioLines"))[driver.line()][0]);
		assertEquals("Capítulo ", driver.menuText(5, 4));
		driver.stop();
	}

	/** Each language holds the Polish cells and as many story lines, with "(-) " at the same ids. */
	@Test
	public void eachLanguageHasThePolishCellsAndLineIds() throws Exception {
		List<String> cells = cells("pl"), lines = lines("scenario_pl");
		for (String language : new String[] { "en", "es", "fr", "it", "de" }) {
			assertEquals(language, cells, cells(language));
			List<String> translated = lines("scenario_" + language);
			assertEquals(language, lines.size(), translated.size());
			for (int i = 0; i < lines.size(); i++) {
				// Only whether a line is exactly "(-) " is compared, so every translation keeps
				// the empty lines of the Polish story at the same ids.
				assertEquals(language + " line " + i, lines.get(i).equals("(-) "), translated.get(i).equals("(-) "));
			}
		}
	}

	private static List<String> cells(String language) throws Exception {
		List<String> cells = new ArrayList<String>();
		// A cell is the first four characters of a line, so a shorter line throws here; the lists
		// are compared in order.
		for (String line : lines("lang_" + language)) cells.add(line.substring(0, 4));
		return cells;
	}

	private static List<String> lines(String name) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(LanguageTest.class.getResourceAsStream("/" + name + ".txt"), "UTF-8"));
		List<String> lines = new ArrayList<String>();
		for (String line = in.readLine(); line != null; line = in.readLine()) lines.add(line);
		in.close();
		return lines;
	}
}
