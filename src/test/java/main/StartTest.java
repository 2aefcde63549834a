/*
 * Checks start-up: the loading screen stays until a key, the sound question follows unless
 * soundMode=0, and config.txt is still read with CR LF line ends and an inserted short line.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void startsInTheEmulatorAndItsLoadingScreenWaitsForAKeyThenAsksForSoundIfConfigured() throws Exception {
		GameDriver driver = GameDriver.start();
		driver.waitLoaded();
		// Half a second later the state must still be 1, so loading never moves on without a key.
		Thread.sleep(500);
		assertEquals(1, driver.get("state"));
		driver.toSoundQuestion();
		driver.stop();
		// With soundMode=0, FIRE on the loading screen goes straight to the main menu, state 2.
		driver = GameDriver.start("soundMode=0");
		driver.waitLoaded();
		driver.key(GameDriver.FIRE);
		driver.waitOpen(2);
		driver.stop();
	}

	@Test
	public void configReaderDropsCarriageReturnsAndSkipsShortLines() throws Exception {
		// Inserts a "#" line before soundMode and turns every line end, the new ones too, into CR
		// LF; each value must still be read, accentColor as hex.
		String config = GameDriver.configWith("screenWidth=200", "accentColor=00FF80", "debug=1")
				.replace("soundMode=", "\n#\nsoundMode=").replace("\n", "\r\n");
		GameDriver driver = GameDriver.startWith(config);
		driver.toSoundQuestion();
		assertEquals(200, driver.get("screenWidth"));
		assertEquals(0x00FF80, driver.get("accentColor"));
		assertEquals(1, GameCanvas.soundMode);
		assertTrue(driver.getFlag("showDebug"));
		driver.stop();
	}
}
