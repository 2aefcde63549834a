/*
 * Drives the menus through GameDriver: the sound question, the rotating main menu, the text pages,
 * the sound settings and the exit, and then the same flows by tap, by the key codes of other phone
 * models and with transparency on. Each test starts its own game, walks it by keys or taps, waits
 * after each step that animates, checks fields of GameCanvas and SoundPlayer, and stops the game
 * so that the next test can start another.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class MenuTest {

	@Test
	public void soundQuestionSwitchesTheMusicAndConfirmsOntoTheMainMenu() throws Exception {
		GameDriver driver = GameDriver.start();
		driver.toSoundQuestion();
		// RIGHT turns the switch on, LEFT off and a second LEFT on again, so the FIRE that follows
		// starts the music at the default volume of 5.
		driver.key(GameDriver.RIGHT);
		assertTrue(driver.getFlag("soundOn"));
		driver.key(GameDriver.LEFT);
		assertFalse(driver.getFlag("soundOn"));
		driver.key(GameDriver.LEFT);
		driver.key(GameDriver.FIRE);
		assertEquals(Player.STARTED, SoundPlayer.player.getState());
		assertEquals(5, SoundPlayer.volume);
		assertTrue(GameCanvas.soundPlaying);
		driver.waitOpen(2);
		driver.stop();
	}

	@Test
	public void mainMenuRotatesBothWaysAndOpensTheCentredItem() throws Exception {
		GameDriver driver = GameDriver.start();
		driver.toMainMenu();
		// The menu opens with id 0 in the centre, index 2 of the order; RIGHT shifts the array
		// left by one so that 4 moves in, and LEFT shifts it back.
		assertArrayEquals(new int[] { 3, 1, 0, 4, 2 }, (int[]) driver.getObject("mainMenuOrder"));
		driver.key(GameDriver.RIGHT);
		driver.waitCentre("mainMenuOrder", 4);
		assertArrayEquals(new int[] { 1, 0, 4, 2, 3 }, (int[]) driver.getObject("mainMenuOrder"));
		driver.key(GameDriver.LEFT);
		driver.waitCentre("mainMenuOrder", 0);
		driver.key(GameDriver.LEFT);
		driver.waitCentre("mainMenuOrder", 1);
		driver.key(GameDriver.RIGHT);
		driver.waitCentre("mainMenuOrder", 0);
		driver.key(GameDriver.FIRE);
		driver.waitState(8);
		driver.stop();
	}

	@Test
	public void exitEndsTheLoopClosesTheMusicAndDestroysTheMidlet() throws Exception {
		GameDriver driver = GameDriver.start();
		driver.toSoundQuestion();
		// The music is turned on so that the exit can be seen to close a started player.
		driver.key(GameDriver.RIGHT);
		driver.key(GameDriver.FIRE);
		driver.waitOpen(2);
		// LEFT from 0 centres id 1, whose FIRE ends the loop itself, so waitDestroyed is used
		// instead of stop().
		driver.key(GameDriver.LEFT);
		driver.waitCentre("mainMenuOrder", 1);
		driver.key(GameDriver.FIRE);
		driver.waitDestroyed();
		assertFalse(game.main_game_running);
		assertEquals(Player.CLOSED, SoundPlayer.player.getState());
		assertFalse(GameCanvas.soundPlaying);
	}

	@Test
	public void textPagesScrollALineAtATimeWithinTheTextAndCloseOntoTheirMenu() throws Exception {
		GameDriver driver = GameDriver.start();
		driver.toMainMenu();
		driver.key(GameDriver.RIGHT);
		driver.waitCentre("mainMenuOrder", 4);
		driver.key(GameDriver.RIGHT);
		driver.waitCentre("mainMenuOrder", 2);
		driver.key(GameDriver.FIRE);
		driver.waitOpen(5);
		assertEquals(driver.menuText(3, 0), driver.pageText());
		driver.key(GameDriver.DOWN);
		driver.key(GameDriver.DOWN);
		// Each DOWN scrolls 12 pixels, so two give 24; three UPs then stop at 0 and never go below
		// it.
		assertEquals(24, driver.get("listScroll"));
		driver.key(GameDriver.UP);
		driver.key(GameDriver.UP);
		driver.key(GameDriver.UP);
		assertEquals(0, driver.get("listScroll"));
		for (int i = 0; i < 60; i++) driver.key(GameDriver.DOWN);
		// it stops at the first line from which the rest fits two thirds of the screen
		int window = 320 / 3 * 2, rest = driver.get("listLength") - driver.get("listScroll");
		// Worked: window is 320 / 3 * 2 = 106 * 2 = 212 in integer maths, so after 60 DOWNs the
		// rest must be at most 212 but more than 200, one 12-pixel step short.
		assertTrue(rest <= window && rest + 12 > window);
		driver.key(GameDriver.FIRE);
		driver.waitOpen(2);
		// Id 3, right of 2, opens state 6 with the second page text; one DOWN there also gives 12.
		driver.key(GameDriver.RIGHT);
		driver.waitCentre("mainMenuOrder", 3);
		driver.key(GameDriver.FIRE);
		driver.waitOpen(6);
		assertEquals(driver.menuText(3, 1), driver.pageText());
		driver.key(GameDriver.DOWN);
		assertEquals(12, driver.get("listScroll"));
		driver.key(GameDriver.FIRE);
		driver.waitOpen(2);
		driver.stop();
	}

	@Test
	public void touchScreenShowsTheOtherFirstPage() throws Exception {
		// LEFT three times walks 1, 3 and 2 through the wrap of the ring; with touchScreen=1 page
		// 5 then shows menuText(3, 2) in place of menuText(3, 0).
		GameDriver driver = GameDriver.start("touchScreen=1");
		driver.toMainMenu();
		driver.key(GameDriver.LEFT);
		driver.waitCentre("mainMenuOrder", 1);
		driver.key(GameDriver.LEFT);
		driver.waitCentre("mainMenuOrder", 3);
		driver.key(GameDriver.LEFT);
		driver.waitCentre("mainMenuOrder", 2);
		driver.key(GameDriver.FIRE);
		driver.waitOpen(5);
		assertEquals(driver.menuText(3, 2), driver.pageText());
		driver.stop();
	}

	@Test
	public void soundSettingsMoveTheFrameSwitchTheMusicAndSetTheVolume() throws Exception {
		GameDriver driver = GameDriver.start();
		driver.toMainMenu();
		driver.key(GameDriver.RIGHT);
		driver.waitCentre("mainMenuOrder", 4);
		driver.key(GameDriver.FIRE);
		// Id 4 opens state 7, the sound settings.
		driver.waitOpen(7);
		driver.key(GameDriver.UP);
		// UP moves menuCursor from 0 to 1, the row whose side keys switch the music; FIRE there
		// keeps the panel open, and RIGHT starts the player at the volume of 5.
		assertEquals(1, driver.get("menuCursor"));
		driver.key(GameDriver.FIRE);
		assertEquals(7, driver.get("state"));
		driver.key(GameDriver.RIGHT);
		assertEquals(Player.STARTED, SoundPlayer.player.getState());
		assertEquals(5, SoundPlayer.volume);
		driver.key(GameDriver.UP);
		driver.key(GameDriver.UP);
		assertEquals(2, driver.get("menuCursor"));
		// Seven RIGHTs from 5 would reach 12, but the volume stops at 10; nine LEFTs then take it
		// to 1 with the music still playing.
		for (int i = 0; i < 7; i++) driver.key(GameDriver.RIGHT);
		assertEquals(10, SoundPlayer.volume);
		for (int i = 0; i < 9; i++) driver.key(GameDriver.LEFT);
		assertEquals(1, SoundPlayer.volume);
		assertTrue(GameCanvas.soundPlaying);
		// Volume 0 stops the music and leaves the player PREFETCHED, not closed, so one RIGHT to 1
		// starts it again.
		driver.key(GameDriver.LEFT);
		assertEquals(0, SoundPlayer.volume);
		assertFalse(GameCanvas.soundPlaying);
		assertEquals(Player.PREFETCHED, SoundPlayer.player.getState());
		driver.key(GameDriver.RIGHT);
		assertEquals(1, SoundPlayer.volume);
		assertEquals(Player.STARTED, SoundPlayer.player.getState());
		// DOWN returns to row 1, where LEFT switches the music off; two more DOWNs leave the
		// cursor on 0, whose FIRE goes back to the main menu.
		driver.key(GameDriver.DOWN);
		driver.key(GameDriver.LEFT);
		assertFalse(GameCanvas.soundPlaying);
		assertEquals(Player.PREFETCHED, SoundPlayer.player.getState());
		driver.key(GameDriver.DOWN);
		driver.key(GameDriver.DOWN);
		assertEquals(0, driver.get("menuCursor"));
		driver.key(GameDriver.FIRE);
		driver.waitOpen(2);
		driver.stop();
	}

	@Test
	public void aTapDoesWhatItsKeyDoes() throws Exception {
		GameDriver driver = GameDriver.start();
		driver.waitLoaded();
		// A tap at the centre of the 240x320 screen acts as FIRE and one near the left or right
		// edge as LEFT or RIGHT, taking the same steps as the key tests above.
		driver.tap(120, 160);
		driver.waitOpen(4);
		driver.tap(20, 160);
		assertTrue(driver.getFlag("soundOn"));
		driver.tap(120, 160);
		driver.waitOpen(2);
		assertTrue(GameCanvas.soundPlaying);
		driver.tap(230, 160);
		driver.waitCentre("mainMenuOrder", 4);
		driver.tap(10, 160);
		driver.waitCentre("mainMenuOrder", 0);
		driver.tap(230, 160);
		driver.waitCentre("mainMenuOrder", 4);
		driver.tap(120, 160);
		driver.waitOpen(7);
		// In the sound settings the test expects y 100 to pick row 1, y 200 row 0 and y 184 to
		// confirm onto the main menu.
		driver.tap(120, 100);
		assertEquals(1, driver.get("menuCursor"));
		driver.tap(220, 160);
		assertFalse(GameCanvas.soundPlaying);
		driver.tap(20, 160);
		assertTrue(GameCanvas.soundPlaying);
		driver.tap(120, 200);
		assertEquals(0, driver.get("menuCursor"));
		driver.tap(120, 184);
		driver.waitOpen(2);
		driver.tap(230, 160);
		driver.waitCentre("mainMenuOrder", 2);
		driver.tap(120, 160);
		driver.waitOpen(5);
		// On a text page a tap on the right at y 250 scrolls down one 12-pixel step, one at y 100
		// back up, and one at x 60 closes the page.
		driver.tap(220, 250);
		assertEquals(12, driver.get("listScroll"));
		driver.tap(220, 100);
		assertEquals(0, driver.get("listScroll"));
		driver.tap(60, 160);
		driver.waitOpen(2);
		driver.stop();
	}

	@Test
	public void eachPhoneModelsKeysActAsTheNokiaKeysDo() throws Exception {
		// Under phoneModel=mot the test expects -5 to act as RIGHT, -2 as LEFT, -20 as FIRE, -1 as
		// UP and -6 as DOWN.
		GameDriver driver = GameDriver.start("phoneModel=mot");
		driver.toSoundQuestion();
		driver.key(-5);
		assertTrue(driver.getFlag("soundOn"));
		driver.key(-2);
		assertFalse(driver.getFlag("soundOn"));
		driver.key(-20);
		driver.waitOpen(2);
		driver.key(-5);
		driver.waitCentre("mainMenuOrder", 4);
		driver.key(-20);
		driver.waitOpen(7);
		driver.key(-1);
		assertEquals(1, driver.get("menuCursor"));
		driver.key(-6);
		assertEquals(0, driver.get("menuCursor"));
		driver.key(-20);
		driver.waitOpen(2);
		// phoneModel is static, so setting it mid-game changes the key map from the next key:
		// under sam -3 acts as LEFT and -5 as FIRE, and under sim -4 and under sh -21 open the
		// in-game menu, state 3, as RIGHT_SOFT does.
		GameCanvas.phoneModel = "sam";
		driver.key(-3);
		driver.waitCentre("mainMenuOrder", 0);
		driver.newGame();
		driver.key(-5);
		assertFalse(driver.getFlag("introHint1"));
		GameCanvas.phoneModel = "sim";
		driver.key(-4);
		driver.waitOpen(3);
		driver.key(GameDriver.FIRE);
		driver.waitBox();
		GameCanvas.phoneModel = "sh";
		driver.key(-21);
		driver.waitOpen(3);
		driver.stop();
	}

	@Test
	public void transparencyDrawsThePanelsFromTransPngAndDebugShowsTheLoadingMessages() throws Exception {
		GameDriver driver = GameDriver.start("transparency=1", "debug=1");
		driver.toSoundQuestion();
		// trans.png, white at half alpha over title.png's (60, 70, 90), not the plain panel colour
		int pixel = driver.screen()[160 * 240 + 20];
		// Worked: white at half alpha over (60, 70, 90) gives (60 + 255) / 2 = 157.5, (70 + 255) /
		// 2 = 162.5 and (90 + 255) / 2 = 172.5, so 158, 163 and 173 with a tolerance of 2 for
		// rounding; the pixel is (20, 160) of the row-major 240-wide array.
		assertEquals(158, pixel >> 16 & 0xFF, 2);
		assertEquals(163, pixel >> 8 & 0xFF, 2);
		assertEquals(173, pixel & 0xFF, 2);
		driver.key(GameDriver.FIRE);
		driver.waitOpen(2);
		driver.newGame();
		int[] screen = driver.screen();
		int dark = 0;
		// Counts the black pixels in the 60 by 10 box from (5, 8); more than 20 of its 600 must be
		// black.
		for (int y = 8; y < 18; y++) for (int x = 5; x < 65; x++) if ((screen[y * 240 + x] & 0xFFFFFF) == 0) dark++;
		// the last loading message, in the device font at the top left of the story
		assertTrue(dark > 20);
		driver.stop();
	}
}
