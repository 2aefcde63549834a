package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void startsInTheEmulatorAndReachesTheSoundQuestion() throws Exception {
		GameDriver game = GameDriver.start();
		game.waitOpen(4);
		game.stop();
	}

	@Test
	public void configReaderDropsCarriageReturnsAndSkipsShortLines() throws Exception {
		String config = GameDriver.configWith("screenWidth=200", "accentColor=00FF80", "debug=1")
				.replace("soundMode=", "\n#\nsoundMode=").replace("\n", "\r\n");
		GameDriver game = GameDriver.startWith(config);
		game.waitOpen(4);
		assertEquals(200, game.get("screenWidth"));
		assertEquals(0x00FF80, game.get("accentColor"));
		assertEquals(1, GameCanvas.soundMode);
		assertTrue(game.getFlag("showDebug"));
		game.stop();
	}
}
