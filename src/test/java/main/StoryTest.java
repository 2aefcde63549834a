/*
 * Plays the story through GameDriver and checks what GameCanvas holds after each step: the speaker
 * sides and panning, the choice prompts and their countdown, the question list, the shooting scene
 * with its hit and miss endings, the in-game menu and photo mode. Lines are checked by
 * GameDriver.line(), the scenario id of the open box, and the screen through 240-wide pixel arrays
 * read with the rgb helpers. One test runs on a story of its own, written by startWithStory.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StoryTest {

	/**
	 * Colours compared without alpha: the dialogue frame and the faces of the two speakers.
	 */
	private static final int FRAME = 0xF4F0E4, FACE_A = 0xE6BE96, FACE_B = 0x96BEE6;

	@Test
	public void dialogueShowsTheHintThenEachSpeakerOnHisSideAndPansOnAChangeOfSpeaker() throws Exception {
		GameDriver driver = GameDriver.start();
		driver.toMainMenu();
		driver.newGame();
		assertTrue(driver.getFlag("introHint1"));
		// While the first hint is shown, pixel (10, 160) is not the frame colour; one FIRE closes
		// the hint and uncovers the frame.
		assertTrue(rgb(driver.screen(), 10, 160) != FRAME);
		driver.key(GameDriver.FIRE);
		int[] screen = driver.screen();
		assertEquals(FRAME, rgb(screen, 10, 160));
		assertEquals(1, driver.line());
		assertEquals(1, driver.get("hintIndex"));
		// With the first speaker colorRow is 12, and his face shows only in the left 48 columns
		// while the other face shows nowhere.
		assertEquals(12, TextRenderer.colorRow);
		assertTrue(shows(screen, FACE_A, 0, 48) && !shows(screen, FACE_B, 0, 240));
		assertEquals(0, driver.get("scrollOffset"));
		driver.fire();
		screen = driver.screen();
		assertEquals(2, driver.line());
		// After the change of speaker the view pans by 80, colorRow moves to 24 and only the
		// second face shows, in columns 192 to 239.
		assertEquals(80, driver.get("scrollOffset"));
		assertEquals(24, TextRenderer.colorRow);
		assertTrue(shows(screen, FACE_B, 192, 240) && !shows(screen, FACE_A, 0, 240));
		driver.stop();
	}

	@Test
	public void choicesCycleAndTheCountdownTakesTheHighlightedOneButNotOnCAndG() throws Exception {
		GameDriver driver = GameDriver.start();
		driver.toFirstChoice();
		assertTrue(driver.getFlag("introHint2"));
		driver.key(GameDriver.FIRE);
		assertEquals(4, driver.get("firstTextId"));
		assertEquals(5, driver.line());
		driver.key(GameDriver.RIGHT);
		assertEquals(7, driver.line());
		driver.key(GameDriver.RIGHT);
		driver.key(GameDriver.RIGHT);
		assertEquals(5, driver.line());
		driver.key(GameDriver.LEFT);
		driver.key(GameDriver.LEFT);
		assertEquals(7, driver.line());
		GameDriver.waitFor("the countdown runs", () -> CountdownTask.running);
		assertTrue(CountdownTask.secondsLeft > 20);
		CountdownTask.secondsLeft = 3;
		driver.waitBox();
		GameDriver.waitFor("the countdown takes the choice", () -> driver.get("replyPart") == 1);
		driver.waitBox();
		assertEquals(8, driver.line());
		assertFalse(CountdownTask.running);
		driver.fire();
		// the branch recorded for the port
		assertEquals(17, driver.line());
		driver.fire();
		driver.fire();
		assertEquals(19, driver.line());
		assertEquals(2, driver.get("hintIndex"));
		driver.fire();
		driver.fire();
		assertEquals('C', driver.getObject("choiceType"));
		assertEquals(21, driver.line());
		driver.key(GameDriver.RIGHT);
		assertEquals(23, driver.line());
		assertFalse(CountdownTask.running);
		// On the 'C' prompt no countdown runs, so run() leaves a secondsLeft of 5 alone for 1.5 s
		// and replyPart stays 0 until a key; the 'G' prompt below behaves alike.
		CountdownTask.secondsLeft = 5;
		Thread.sleep(1500);
		assertEquals(5, CountdownTask.secondsLeft);
		assertEquals(0, driver.get("replyPart"));
		driver.fire();
		driver.fire();
		assertEquals('G', driver.getObject("choiceType"));
		driver.key(GameDriver.LEFT);
		assertEquals(27, driver.line());
		assertFalse(CountdownTask.running);
		driver.fire();
		assertEquals(28, driver.line());
		driver.stop();
	}

	@Test
	public void aCChoiceConfirmedBeforeAnyCountdownHasRunTakesItsReply() throws Exception {
		// the story opens on the two-stage 'C' prompt of entry 8
		GameDriver driver = GameDriver.startWithStory("#1#36#1_B_C_0_2_BABA_0_0_21_22_23_24_\n");
		driver.toMainMenu();
		driver.newGame();
		// The first FIRE closes the opening hint and the second confirms the highlighted choice
		// 21; the next box shows its reply 22.
		driver.key(GameDriver.FIRE);
		driver.key(GameDriver.FIRE);
		assertEquals(21, driver.line());
		driver.fire();
		assertEquals(22, driver.line());
		driver.stop();
	}

	@Test
	public void questionListShowsItsNextQuestionEachVisitAndABranchCanPassOver() throws Exception {
		GameDriver driver = GameDriver.start();
		driver.toFirstChoice();
		driver.key(GameDriver.FIRE);
		// Each visit to the 'V' entry shows the next question of its list, 11, 13, then 15, which
		// stays once the list is used up; between visits the prompt returns with 5 highlighted.
		int[] questions = { 11, 13, 15, 15 };
		for (int question : questions) {
			assertEquals(5, driver.line());
			driver.fire();
			driver.fire();
			assertEquals('V', driver.getObject("choiceType"));
			assertEquals(question, driver.line());
			driver.fire();
			driver.fire();
		}
		// LEFT from 5 wraps to 9, the warehouse choice, whose reply is 10.
		driver.key(GameDriver.LEFT);
		assertEquals(9, driver.line());
		driver.fire();
		assertEquals(10, driver.line());
		// the warehouse branch of the 'R' entry is "(-) ", so the story goes straight on
		driver.fire();
		assertEquals(19, driver.line());
		driver.stop();
	}

	@Test
	public void aHitShowsTheHitTextAndLeadsToTheEndingAndANewGameStartsAgain() throws Exception {
		GameDriver driver = GameDriver.start();
		driver.toShooting();
		assertEquals('A', driver.getObject("choiceType"));
		assertTrue(driver.getFlag("introHint3"));
		driver.key(GameDriver.FIRE);
		int offset = driver.get("shotOffset");
		GameDriver.waitFor("the sight swings", () -> driver.get("shotOffset") != offset);
		GameDriver.waitFor("the sight is near the centre", () -> Math.abs(driver.get("shotOffset")) <= 7);
		driver.key(GameDriver.FIRE);
		assertTrue(driver.getFlag("flashActive"));
		assertEquals(4, driver.get("shotStage"));
		driver.key(GameDriver.FIRE);
		assertEquals(5, driver.get("shotStage"));
		driver.key(GameDriver.FIRE);
		driver.waitEntry('F');
		assertEquals('F', driver.getObject("choiceType"));
		assertEquals(33, driver.line());
		driver.key(GameDriver.FIRE);
		driver.waitOpen(10);
		assertEquals(34, driver.line());
		driver.key(GameDriver.FIRE);
		driver.waitOpen(2);
		driver.newGame();
		assertEquals(1, driver.line());
		driver.stop();
	}

	@Test
	public void aMissLeadsToItsOwnEntryAndAJumpToZeroShowsTheFinalText() throws Exception {
		GameDriver driver = GameDriver.start();
		driver.toShooting();
		driver.key(GameDriver.FIRE);
		GameDriver.waitFor("the sight is far from the centre", () -> Math.abs(driver.get("shotOffset")) >= 35);
		driver.key(GameDriver.FIRE);
		assertEquals(6, driver.get("shotStage"));
		driver.waitEntry('D');
		assertEquals(35, driver.line());
		driver.fire();
		driver.key(GameDriver.FIRE);
		driver.waitOpen(10);
		assertEquals(36, driver.line());
		driver.key(GameDriver.FIRE);
		driver.waitOpen(2);
		driver.stop();
	}

	@Test
	public void inGameMenuHoldsTheCountdownAndItsPagesReturnToIt() throws Exception {
		GameDriver driver = GameDriver.start();
		driver.toFirstChoice();
		driver.key(GameDriver.FIRE);
		driver.key(GameDriver.RIGHT_SOFT);
		driver.waitOpen(3);
		// While the menu is open paused holds and run() skips the decrement, so secondsLeft is the
		// same 1.5 s later.
		assertTrue(CountdownTask.paused);
		int seconds = CountdownTask.secondsLeft;
		Thread.sleep(1500);
		assertEquals(seconds, CountdownTask.secondsLeft);
		driver.key(GameDriver.RIGHT);
		driver.waitCentre("gameMenuOrder", 4);
		driver.key(GameDriver.FIRE);
		driver.waitOpen(7);
		driver.key(GameDriver.FIRE);
		driver.waitOpen(3);
		driver.key(GameDriver.RIGHT);
		driver.waitCentre("gameMenuOrder", 2);
		driver.key(GameDriver.FIRE);
		driver.waitOpen(5);
		driver.key(GameDriver.FIRE);
		driver.waitOpen(3);
		driver.key(GameDriver.LEFT);
		driver.waitCentre("gameMenuOrder", 4);
		driver.key(GameDriver.LEFT);
		driver.waitCentre("gameMenuOrder", 6);
		driver.key(GameDriver.FIRE);
		driver.waitBox();
		assertEquals(5, driver.line());
		GameDriver.waitFor("the countdown goes on", () -> CountdownTask.secondsLeft < seconds);
		// The '*' key opens the menu as well; id 5 leaves for the main menu with the photo screen
		// off.
		driver.key('*');
		driver.waitOpen(3);
		driver.key(GameDriver.LEFT);
		driver.waitCentre("gameMenuOrder", 5);
		driver.key(GameDriver.FIRE);
		driver.waitOpen(2);
		assertFalse(driver.getFlag("photoScreen"));
		// a new game counts its choice once a second, though the left one was held
		driver.newGame();
		for (int i = 0; i < 4; i++) driver.fire();
		// At least 27 after 2.5 s: the new count falls by no more than about one a second, and the
		// pause held by the left game no longer stops it.
		GameDriver.waitFor("the new countdown runs", () -> !CountdownTask.paused);
		Thread.sleep(2500);
		assertTrue(CountdownTask.secondsLeft >= 27);
		driver.stop();
	}

	@Test
	public void photoModeShowsPhotoPngDuringTheStoryAndTheBackButtonOpensTheMenu() throws Exception {
		GameDriver driver = GameDriver.start("photoMode=1", "touchScreen=1");
		driver.toMainMenu();
		driver.newGame();
		// With photoMode=1 titleImage has a top-left pixel of 0x5A5046 during the story; back on
		// the main menu it is 0x3C465A, the (60, 70, 90) of title.png.
		assertEquals(0x5A5046, rgb((Image) driver.getObject("titleImage")));
		driver.tap(120, 160);
		assertFalse(driver.getFlag("introHint1"));
		// With touchScreen=1 a tap at the bottom right, (230, 315), opens the in-game menu.
		driver.tap(230, 315);
		driver.waitOpen(3);
		driver.key(GameDriver.LEFT);
		driver.waitCentre("gameMenuOrder", 5);
		driver.key(GameDriver.FIRE);
		driver.waitOpen(2);
		assertEquals(0x3C465A, rgb((Image) driver.getObject("titleImage")));
		driver.stop();
	}

	/**
	 * Masks off alpha; the array is row-major and 240 wide.
	 */
	private static int rgb(int[] screen, int x, int y) {
		return screen[y * 240 + x] & 0xFFFFFF;
	}

	private static int rgb(Image image) {
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
		return pixel[0] & 0xFFFFFF;
	}

	/** Whether the colour stands anywhere in the columns from x0 to x1. */
	private static boolean shows(int[] screen, int color, int x0, int x1) {
		// Scans all 320 rows over columns x0 up to but not including x1, and returns at the first
		// match.
		for (int y = 0; y < 320; y++) for (int x = x0; x < x1; x++) if (rgb(screen, x, y) == color) return true;
		return false;
	}
}
