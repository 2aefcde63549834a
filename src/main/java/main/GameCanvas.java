/*
 * Runs a picture-and-dialogue game on a full-screen MIDP Canvas. A thread running run() steps a
 * state machine kept in the volatile state field, paint draws whatever the current state and its
 * fields describe, and keyPressed and pointerPressed turn input into flag and counter changes that
 * run and paint then read. Start-up in states 0 and 1 reads config.txt, the images, fonts,
 * language texts and scenario tables. Menus are panels that open from the screen centre as
 * loadProgress grows and act on the selected item once closing drives it below zero. In state 8
 * each scenario entry is split into fields and its dialogue box opens step by step through
 * animStep; options are picked with left, right and fire, the scene photo pans when the speaker
 * changes, and 'A' entries run a shooting sweep instead.
 */
package main;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;

public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * Receives exit() once the loop in run ends.
	 */
	private game owner;
	// device key layout selected in the configuration
	static String phoneModel = "nk";
	/**
	 * Selects the lang_<code>.txt and scenario_<code>.txt files; "eu" at start-up opens the
	 * language wheel, which replaces it with one of five codes before loading.
	 */
	private static String languageCode = "pl";
	/**
	 * Defaults are replaced by config values 2 and 3, and every layout below is computed from
	 * these two rather than from the canvas size.
	 */
	private int screenWidth = 240;
	private int screenHeight = 320;
	/**
	 * Milliseconds slept between animation frames; text pages use half of it while opening and
	 * twice it while bobbing, and choice arrows pulse at twice it.
	 */
	private int frameDelay = 50;
	/**
	 * Milliseconds between steps of the shooting sweep; speedFactor multiplies the 7-pixel step,
	 * so a factor of 2 moves 14 pixels per step.
	 */
	private int shotDelay = 30;
	private int speedFactor = 1;
	/**
	 * Colours from config values 7 to 12, each parsed as hexadecimal, so "FF0000" gives 0xFF0000.
	 * accentColor fills every arrow wedge.
	 */
	private int accentColor;
	private int backgroundColor;
	/**
	 * Dialogue frame and name-tag colours for a speaker whose speakerSides character is '1'
	 * (highlightColor) or anything else (normalColor).
	 */
	private int highlightColor;
	private int normalColor;
	/**
	 * Set by the first shot press; while set, paint fills the screen white and run clears it after
	 * 100 ms.
	 */
	private volatile boolean flashActive = false;
	/**
	 * frameColor fills dialogue boxes; gridColor draws the shooting sight.
	 */
	private int frameColor;
	private int gridColor;
	/**
	 * From config: 0 sends loading straight to the main menu and disables the sound settings rows,
	 * 2 also plays the shot sound; above 0, run releases the player on exit.
	 */
	public static int soundMode = 1;
	/**
	 * 1 draws trans.png as the panel background instead of a backgroundColor fill; loadImages sets
	 * it to 0 when game.alphaLevels is 2 or less or the image fails to load.
	 */
	private int useTransImage = 0;
	/**
	 * 1 puts photo.png into titleImage during a game and draws titleImage behind scenes; leaving
	 * to the main menu loads title.png back.
	 */
	private int photoMode = 0;
	// 1 selects the alternative hint texts and enables the back button
	private int touchScreen = 0;
	/**
	 * One character per speaker letter, 'A' first: '1' puts the face and name on the left with
	 * highlightColor, any other character puts them on the right with normalColor.
	 */
	private String speakerSides;
	/**
	 * Number appended to menuText[5][4] in the top bar; reset to 1 by a new game and taken from
	 * field 9 of single-stage 'D' entries.
	 */
	private int hintIndex = 1;
	private static String[] menuLabels;
	private boolean showDebug = false;
	/**
	 * Largest bob offset of menu arrows; loadConfig lowers it to 5 on screens narrower than 170
	 * pixels.
	 */
	private int bobLimit = 10;
	/**
	 * Drives CountdownTask once per second during a timed choice; any earlier timer is cancelled
	 * before a new one starts.
	 */
	private Timer timer;
	private static String[] speakerNames = new String[10];
	/**
	 * Consumed by paint in state 8, which turns it into revealing so run starts opening the box.
	 */
	private boolean introPending = true;
	/**
	 * Box animation step from 0 (closed) to 7 (fully open); run counts it up while revealing and
	 * down while fading.
	 */
	private int animStep = 6;
	/**
	 * Lines shown so far of the kept first text and of the current text; paint draws only that
	 * many, and run raises them one at a time while animStep is 6. firstTextLines is the kept
	 * text's total.
	 */
	private int firstTextReveal = 1;
	private int firstTextLines = 1;
	private int reveal = 1;
	/**
	 * Box opening and closing phases run by the loop; keyPressed ignores game input while either
	 * is set.
	 */
	private volatile boolean revealing = false;
	private volatile boolean fading = false;
	/**
	 * Milliseconds per box animation step; line reveals take twice this.
	 */
	private int sleepShort = 50;
	/**
	 * Photo pan between speakers in progress; paint draws only the background meanwhile.
	 */
	private boolean shifting = false;
	/**
	 * Pan position in pixels from 0 to scrollMax; scrollLeft pans toward scrollMax and scrollRight
	 * back toward 0, scrollMax/10 per frame.
	 */
	private int scrollOffset = 0;
	private int scrollMax = 0;
	private boolean scrollLeft = false;
	private boolean scrollRight = false;
	/**
	 * Dialogue id of the kept first text drawn above multi-stage 'D' options.
	 */
	private int firstTextId = 0;
	/**
	 * Interface texts by row from the language file: row 0 loading, 1 menu labels, 2 sound texts,
	 * 3 text pages, 4 key hints, 5 touch hints, speaker names and the top label.
	 */
	private static String[][] menuText = new String[6][];
	private String debugMessage = "";
	/**
	 * Wrapped lines of each dialogue by id, sized by parseScenario to maxId + 1 and filled by
	 * loadScenario; a first line equal to "(-) " marks a dialogue the game skips by jumping
	 * instead.
	 */
	private static String[][] scenarioLines;
	/**
	 * Raw entries from scenario.txt, from index 1 up; index 0 keeps the entry count as text.
	 */
	private static String[] scenarioEntries;
	/**
	 * Per-entry counts: 1 after the first visit, plus the chosen slot once an option is picked;
	 * 'V' entries count visits up to 3, and 'R' entries read another entry's count.
	 */
	private static int[] choiceCounts;
	/**
	 * Wrapped hint screens 1 to 3, prepared in state 1 with the touch or key wording.
	 */
	private static String[][] hintTexts = new String[3][];
	private static Image iconsImage;
	private static Image facesImage;
	private Image transImage = null;
	private static Image titleImage;
	private static Image photoImage;
	private Image shotImage = null;
	private Image topBarImage = null;
	private Image backImage;
	/**
	 * Stream shared by readTextFile and readChars; each readTextFile call replaces it and closes
	 * it at the end.
	 */
	private InputStream resourceStream = null;
	/**
	 * Height of faces.png; faces are squares of this size side by side, one per speaker letter.
	 */
	private int faceSize = 0;
	/**
	 * Set when the reply's speaker differs from the prompt's; after fading, run pans the photo and
	 * then opens the reply instead of loading a new entry.
	 */
	private boolean pendingShift = false;
	/**
	 * Set before entering a text page so run rewraps its text, cleared once wrapped; in state 1 it
	 * also gates the hint text.
	 */
	private boolean needsReload = true;
	/**
	 * Shows the up arrow on text pages; set when scrolling down and cleared at the top or on fire.
	 */
	private boolean showHints = true;
	/**
	 * Loading counter in state 1 (20, then 51, 60 and 80); everywhere else the half height in
	 * pixels of the open panel, where a value below 0 after closing is the signal run acts on.
	 */
	private static int loadProgress = 20;
	/**
	 * Selected row of the sound settings: 0 the closing row, 1 sound on or off, 2 volume.
	 */
	private static int menuCursor = 0;
	/**
	 * Page height in pixels and how far it has been scrolled, in whole text lines.
	 */
	private int listLength = 0;
	private int listScroll = 0;
	/**
	 * Player's sound choice, toggled on the sound question and in the sound settings.
	 */
	private static boolean soundOn = false;
	/**
	 * Each hint screen appears once per canvas: 1 before the first dialogue, 2 before the first
	 * multi-stage entry, 3 before the first shooting scene.
	 */
	private boolean introHint1 = true;
	private boolean introHint2 = true;
	private boolean introHint3 = true;
	/**
	 * Index into scenarioEntries of the entry to load; reset to 1 for a new game, and a jump
	 * target of 0 when leaving a reply ends the story.
	 */
	private static int scenarioIndex = 1;
	/**
	 * Index of the last entry that is not type 'V'; a '%' jump field resolves to it.
	 */
	private static int lastChoice = 0;
	/**
	 * The scene photo is /obr<photoLetter>.png and is reloaded only when an entry's letter differs
	 * from prevPhotoLetter; '%' keeps the current photo.
	 */
	private static char photoLetter = 'B';
	private static char prevPhotoLetter = 'D';
	/**
	 * Entry type from field 2: 'A' runs the shooting scene, multi-stage 'D' shows options under a
	 * kept text with a 30-second countdown, 'C' and 'G' show options without starting it, 'V'
	 * advances one option per visit, 'R' takes its option from an earlier entry's count, 'F' ends
	 * the story with its reply.
	 */
	private static char choiceType = 'D';
	/**
	 * Field 3 of an entry; for 'R' entries the index of the earlier entry whose count selects the
	 * option.
	 */
	private static int extraParam;
	/**
	 * Number of options, each a prompt and reply pair, from field 4; above 1 enables left and
	 * right.
	 */
	private static int stageCount = 1;
	/**
	 * Speaker letter per dialogue slot, 'A' being face column 0; '@' means no speaker, drawn with
	 * a grey frame and no name tag.
	 */
	private static char[] letterCodes = new char[10];
	private char lastLetter;
	/**
	 * jumpTargets holds the entry to load after each option; dialogueIds holds scenarioLines ids,
	 * prompt then reply for each option.
	 */
	private static int[] jumpTargets = new int[5];
	private static int[] dialogueIds = new int[10];
	/**
	 * Half the height of icons_main.png, which holds two rows of square icons.
	 */
	private int iconSize = 0;
	private volatile boolean needsScenario = true;
	/**
	 * Shared buffer: the fields of the current entry in state 8, and the wrapped page lines in
	 * states 5 and 6.
	 */
	private static String[] scenarioFields = new String[40];
	/**
	 * Option currently on screen; left and right change it on multi-stage prompts.
	 */
	private int choiceSlot = 0;
	private int replyPart = 0;
	/**
	 * Pixel heights computed in paint: the text of the current box, and the kept first text shown
	 * above multi-stage 'D' options.
	 */
	private int textHeight = 0;
	private int firstTextHeight = 0;
	/**
	 * Signed pixel offset of the shooting sweep, swinging about ±shotRange; outside that scene,
	 * the 0 to 5 pulse of the choice arrows and tint. Reset when an entry loads.
	 */
	private int shotOffset = 0;
	/**
	 * Shooting progress: 0 idle, 1 sweeping, above 1 showing dialogueIds[shotStage], 6 finished,
	 * which run turns into a jump. keyPressed and run both change it.
	 */
	private static volatile int shotStage = 0;
	/**
	 * Shot results; both true when the shot at stage 1 lands within 14 pixels of centre, which
	 * makes run take jumpTargets[0].
	 */
	private boolean hitFlag = false;
	private boolean hitFlag2 = false;
	/**
	 * Set while a panel opens or closes; keyPressed ignores every key while it is true.
	 */
	private boolean busy = false;
	public static boolean soundPlaying = false;
	/**
	 * Half of the photo's width beyond the screen, the sweep's turning point.
	 */
	private int shotRange = 0;
	/**
	 * True from a new game until the return to the main menu; pages and sound settings then return
	 * to the in-game menu and draw the photo behind.
	 */
	private boolean photoScreen = false;
	/**
	 * Direction and offset of the bobbing arrows, 0 to bobLimit (5 on text pages); the shooting
	 * sweep and the choice pulse reuse bobRising as their direction.
	 */
	private boolean bobRising = true;
	private int bobOffset = 0;
	/**
	 * Panel direction: true opens or keeps it open, false closes it; fire flips it, and run acts
	 * on the selected item when the closing panel passes below 0, then sets it true again.
	 */
	private boolean slideIn = true;
	/**
	 * A wheel turn in progress and its direction; a new turn can start only after slideX returns
	 * to 0.
	 */
	private boolean animating = false;
	private boolean slideLeft = false;
	private boolean slideRight = false;
	/**
	 * Icon codes of the main wheel; slot 2 is the centre and selected item. Codes: 0 new game, 1
	 * exit, 2 and 3 text pages, 4 sound settings.
	 */
	private int[] mainMenuOrder = { 3, 1, 0, 4, 2 };
	/**
	 * In-game wheel codes: 5 back to the main menu, 6 resume, 2 and 3 text pages, 4 sound
	 * settings.
	 */
	private int[] gameMenuOrder = { 3, 5, 6, 4, 2 };
	/**
	 * Language wheel codes 9 to 13 select en, es, fr, it and de.
	 */
	private int[] languageMenuOrder = { 12, 13, 9, 10, 11 };
	/**
	 * Scratch copy used while rotating a wheel order.
	 */
	private int[] tempOrder = { 0, 1, 2, 3, 4 };
	/**
	 * Gap between wheel icons; replaced by (screenWidth - 3*iconSize)/3 in states 2 and 9.
	 */
	private int spacing = (screenWidth << 1) / 5;
	/**
	 * Pixel shift of all wheel icons during a turn, up to one slot (spacing + iconSize) either
	 * way.
	 */
	private int slideX = 0;
	private int loopIndex = 0;
	/**
	 * Half height of a text page panel, computed on entry while 0 and reset to 0 on close.
	 */
	private int listTop = 0;
	/**
	 * Half height of the open menu panel, recomputed in paint.
	 */
	private int menuTop = 0;
	/**
	 * Screen in use: 0 logo, 1 loading, 2 main wheel, 3 in-game wheel, 4 sound question, 5 and 6
	 * text pages, 7 sound settings, 8 game, 9 language wheel, 10 final text.
	 */
	private volatile int state = 0;

	/**
	 * Prepares only the logo and the configuration; images, fonts and texts load later in run's
	 * states 0 and 1.
	 */
	public GameCanvas(game owner) {
		this.owner = owner;
		// These statics can hold values from an earlier canvas, so they are reset before the logo
		// shows.
		loadProgress = 20;
		menuCursor = 0;
		soundOn = false;
		setFullScreenMode(true);
		try {
			titleImage = Image.createImage("/logo.png");
			debugMessage = "zaladowano logo";
		} catch (IOException ex) {
			ex.printStackTrace();
			debugMessage = "nie zaladowano logo";
		}

		// The debug message set here is overwritten without a repaint.
		loadConfig();
		debugMessage = "zaladowano konfiguracje";
	}

	/**
	 * Reads config.txt into 26 fixed positions and converts them into the fields above.
	 */
	private void loadConfig(){
		String text = "";
		String line = "";
		String[] values = new String[26];
		int index = 0;
		try
		{
			text = readTextFile("/config.txt");
		}
		catch (IOException ex)
		{ex.printStackTrace();}
		for (int i=0 ; i < text.length(); i++)
		{
			if (text.charAt(i) == '\n')
			{
				// Lines of four or fewer characters, such as blank ones, take no slot, so they do
				// not shift the positions; every longer line takes the next slot.
				if (line.length() > 4)
				{
					// Keeps everything after the first '=', so "width=240" stores "240"; a line
					// without '=' is stored whole because indexOf gives -1. A value is stored only
					// when its '\n' is read, so the last setting needs a line break too.
					values[index] = line.substring(line.indexOf("=")+1);
					System.out.println(line);
					index++;
				}
				line = "";
			} else
			{if (text.charAt(i) != '\r') line += text.charAt(i);}
		}
		// Positions are fixed: fewer than 26 stored lines leave nulls that make parseInt throw
		// NumberFormatException, and a 27th line overflows values.
		phoneModel = values[0];
		languageCode = values[1];
		screenWidth = Integer.parseInt(values[2]);
		screenHeight = Integer.parseInt(values[3]);
		frameDelay  = Integer.parseInt(values[4]);
		shotDelay = Integer.parseInt(values[5]);
		speedFactor = Integer.parseInt(values[6]);
		accentColor = Integer.parseInt(values[7],16);
		backgroundColor = Integer.parseInt(values[8],16);
		highlightColor =  Integer.parseInt(values[9],16);
		normalColor = Integer.parseInt(values[10],16);
		frameColor = Integer.parseInt(values[11],16);
		gridColor = Integer.parseInt(values[12],16);
		Integer.parseInt(values[13],16);
		Integer.parseInt(values[14]);
		soundMode = Integer.parseInt(values[15]);
		useTransImage  = Integer.parseInt(values[16]);
		speakerSides = values[17];
		photoMode = Integer.parseInt(values[18]);
		touchScreen = Integer.parseInt(values[19]);
		menuLabels = new String[5];
		menuLabels[0] = values[20];
		menuLabels[1] = values[21];
		menuLabels[2] = values[22];
		menuLabels[3] = values[23];
		menuLabels[4] = values[24];
		// Only the exact value "1" enables the debug text.
		if (values[25].compareTo("1")==0) {
			showDebug = true;
		} else {
			showDebug = false;
		}
		if (screenWidth < 170) bobLimit = 5;

		System.gc();
	}

	/**
	 * Draws a filled triangle from one-pixel strips in the given colour and restores the previous
	 * colour. size counts the strips; 0 or less, or a direction outside 1 to 4, draws nothing.
	 */
	private static void drawWedge(Graphics g, int color, int size,
			int x, int y, int direction) {
		int previousColor = g.getColor();
		g.setColor(color);
		switch (direction) {
			case 1: // pointing left
				// Columns grow 1, 3, 5 pixels tall around y, so size 3 puts the tip at (x, y) and
				// the wide edge at x+2.
				for (int i = 0; i < size; ++i) {
					g.fillRect(x + i, y - i, 1, 1 + (i << 1));
				}
				break;
			case 2: // pointing right
				// Columns shrink from 2*size-1 to 1, so size 3 gives heights 5, 3, 1 with the tip
				// at (x+2, y).
				for (int i = 0; i < size; ++i) {
					g.fillRect(x + i, y - size + i + 1, 1, 2 * (size - i) - 1);
				}
				break;
			case 3: // pointing down
				// Rows from y downward lose a pixel on each side, so size 3 gives widths 5, 3, 1
				// starting at x, x+1, x+2 and a tip at (x+2, y+2).
				for (int i = 0; i < size; ++i) {
					g.fillRect(x + i, y + i, 2 * (size - i) - 1, 1);
				}
				break;
			case 4: // pointing up
				// Rows from y downward grow 1, 3, 5 wide, starting at x+size and moving left, so
				// the tip sits at (x+size, y).
				for (int i = 0; i < size; ++i) {
					g.fillRect(x + size - i, y + i, i * 2 + 1, 1);
				}
				break;
		}
		g.setColor(previousColor);
	}
	/**
	 * Draws the screen for the current state and returns. Panel states clip to a band
	 * 2*loadProgress tall around the centre, so as run grows loadProgress the panel opens from the
	 * middle, and at 0 or below nothing of it shows.
	 */
	protected final void paint(Graphics g)
	{
		switch (state) {
			// Logo on white while state 0 loads images and fonts.
			case 0:
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setColor(0, 0, 0);
				g.drawImage(titleImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				return;
			case 1: // language loading
				if (titleImage != null) {
					g.drawImage(titleImage, 0, 0, 0);
				}
				g.setColor(255, 255, 255);
				if (showDebug) g.drawString(debugMessage, 5, 5, 0);

				// run sets loadProgress to 51 and 60 during loading and 80 at the end, so the bar
				// shows only mid-load. The track is 80 pixels wide and the filled part
				// loadProgress pixels, so 60 fills three quarters.
				if (loadProgress > 50 && loadProgress < 80) {
					TextRenderer.drawText(g, menuText[0][0], TextRenderer.hintFont, TextRenderer.hintFontImage, screenWidth / 2, screenHeight / 2,
							0, false, true);

					g.drawRect(screenWidth / 2 - 42, screenHeight / 2 + TextRenderer.textLineHeight + 2, 82, 6);
					g.setColor(0, 0, 0);
					g.drawRect(screenWidth / 2 - 41, screenHeight / 2 + TextRenderer.textLineHeight + 3, 80, 4);
					g.setColor(255, 255, 255);
					g.fillRect(screenWidth / 2 - 40, screenHeight / 2 + TextRenderer.textLineHeight + 4, loadProgress, 3);
				}
				// After loading, the hint waits for a key; touchScreen 1 picks the touch wording
				// menuText[0][2], otherwise menuText[0][1].
				if (loadProgress > 75 && needsReload) {
					if (touchScreen==1){
						TextRenderer.drawWrappedText(g, TextRenderer.hintFont, TextRenderer.hintLineHeight, TextRenderer.hintFontImage,
								menuText[0][2], screenWidth / 2, screenHeight / 2, 0,
								screenWidth - 40, false, true);
					} else {
						TextRenderer.drawWrappedText(g, TextRenderer.hintFont, TextRenderer.hintLineHeight, TextRenderer.hintFontImage,
								menuText[0][1], screenWidth / 2, screenHeight / 2, 0,
								screenWidth - 40, false, true);
					}
				}
				return;
			case 2: // main menu wheel
				g.drawImage(titleImage, 0, 0, 0);
				if (loadProgress > 0) {

					g.setColor(255, 255, 255);
					// Half of icon, label line and 10 pixels, the same target run opens
					// loadProgress to, so the icons sit 3 pixels below the panel's top edge.
					menuTop = (iconSize + TextRenderer.menuLineHeight + 10) / 2;
					g.setClip(0, screenHeight / 2 - loadProgress, screenWidth, 2 * loadProgress);
					// trans.png is drawn at 0,0 and cut by the clip; without it the band is filled
					// with backgroundColor.
					if (useTransImage == 1) {
						g.drawImage(transImage, 0, 0, 0);
					} else {
						g.setColor(backgroundColor);
						g.fillRect(0, screenHeight / 2 - loadProgress, screenWidth, 2 * loadProgress);
					}
					g.setColor(0, 0, 0);
					g.drawRect(0, screenHeight / 2 - loadProgress, screenWidth - 1, 2 * loadProgress - 1);

					// Slot i is drawn from the strip's second row at centre + (i - 2)*(spacing +
					// iconSize) + slideX. With a 240-wide screen and 40-pixel icons spacing is 40,
					// giving x = -60, 20, 100, 180, 260, so slots 1 to 3 are on screen.
					for (loopIndex = 0; loopIndex < 5; loopIndex++) {
						g.drawRegion(iconsImage, mainMenuOrder[loopIndex] * iconSize, iconSize, iconSize, iconSize, 0,
								screenWidth / 2 - iconSize / 2 - 2 * iconSize - 2 * spacing + loopIndex * spacing + loopIndex * iconSize + slideX, screenHeight / 2 - menuTop + 3, 0);

					}
					// The centre slot is drawn again from the strip's first row, so the selected
					// icon uses a different picture; it moves with slideX like the rest.
					g.drawRegion(iconsImage, mainMenuOrder[2] * iconSize, 0, iconSize,
							iconSize, 0, screenWidth / 2 - iconSize / 2 + slideX, screenHeight / 2 - menuTop + 3, 0);

					// Arrows at label height on both sides; bobOffset moves them inward and back.
					drawWedge(g, accentColor, TextRenderer.menuLineHeight / 2 - 2, 2 + bobOffset, screenHeight / 2 - menuTop + 5 + iconSize
							+ (TextRenderer.menuLineHeight / 2), 1);
					drawWedge(g, accentColor, TextRenderer.menuLineHeight / 2 - 2, screenWidth - (TextRenderer.menuLineHeight / 2) - 2 - bobOffset, screenHeight / 2 - menuTop + 5 + iconSize
							+ (TextRenderer.menuLineHeight / 2), 2);
					// The label follows the centre icon code: codes 0, 1, 3, 2, 4 use menuText[1]
					// entries 0, 1, 2, 3, 4.
					if (mainMenuOrder[2] == 0) {
						TextRenderer.drawText(g, menuText[1][0], TextRenderer.menuFont, TextRenderer.menuFontImage,
								screenWidth / 2, screenHeight / 2 - menuTop + 5 + iconSize, 1, true, true);

					} else if (mainMenuOrder[2] == 4) {
						TextRenderer.drawText(g, menuText[1][4], TextRenderer.menuFont, TextRenderer.menuFontImage,
								screenWidth / 2, screenHeight / 2 - menuTop + 5 + iconSize, 1, true, true);
					} else if (mainMenuOrder[2] == 2) {
						TextRenderer.drawText(g, menuText[1][3], TextRenderer.menuFont, TextRenderer.menuFontImage,
								screenWidth / 2, screenHeight / 2 - menuTop + 5 + iconSize, 1, true, true);
					} else if (mainMenuOrder[2] == 3) {
						TextRenderer.drawText(g, menuText[1][2], TextRenderer.menuFont, TextRenderer.menuFontImage,
								screenWidth / 2, screenHeight / 2 - menuTop + 5 + iconSize, 1, true, true);
					} else if (mainMenuOrder[2] == 1) {
						TextRenderer.drawText(g, menuText[1][1], TextRenderer.menuFont, TextRenderer.menuFontImage,
								screenWidth / 2, screenHeight / 2 - menuTop + 5 + iconSize, 1, true, true);
					}
				}
				return;
			case 3: // in-game menu wheel
				// In-game wheel over the current scene; with photoMode 1, titleImage holds
				// photo.png here.
				if (titleImage != null && photoMode == 1) {
					g.drawImage(titleImage, 0, 0, 0);
				}
				if (photoImage != null)
				g.drawImage(photoImage, screenWidth / 2, screenHeight / 2,
						 Graphics.HCENTER | Graphics.VCENTER);
				if (loadProgress > 0) {
					menuTop = (iconSize + 10 + TextRenderer.menuLineHeight) / 2;
					g.setClip(0, screenHeight / 2 - loadProgress, screenWidth, 2 * loadProgress);
					if (useTransImage==1) {
						g.drawImage(transImage, 0, 0, 0);
					} else {
						g.setColor(backgroundColor);
						g.fillRect(0, screenHeight / 2 - loadProgress, screenWidth, 2 * loadProgress);
					}
					g.setColor(0, 0, 0);
					g.drawRect(0, screenHeight / 2 - loadProgress, screenWidth - 1, 2 * loadProgress - 1);

					for (loopIndex = 0; loopIndex < 5; loopIndex++) {
						g.drawRegion(iconsImage, gameMenuOrder[loopIndex] * iconSize, iconSize, iconSize, iconSize, 0,
								screenWidth / 2 - iconSize / 2 - 2 * iconSize - 2 * spacing + loopIndex * spacing + loopIndex * iconSize + slideX, screenHeight / 2 - menuTop + 3, 0);

					}

					g.drawRegion(iconsImage, gameMenuOrder[2] * iconSize, 0, iconSize,
							iconSize, 0, screenWidth / 2 - iconSize / 2 + slideX, screenHeight / 2 - menuTop + 3, 0);

					drawWedge(g, accentColor, TextRenderer.menuLineHeight / 2 - 2, 2 + bobOffset, screenHeight / 2 - menuTop + 5 + iconSize
							+ (TextRenderer.menuLineHeight / 2), 1);
					drawWedge(g, accentColor, TextRenderer.menuLineHeight / 2 - 2, screenWidth - (TextRenderer.menuLineHeight / 2) - 2 - bobOffset, screenHeight / 2 - menuTop + 5 + iconSize
							+ (TextRenderer.menuLineHeight / 2), 2);

					// Codes 5, 4, 2, 3, 6 use menuText[1] entries 6, 4, 3, 2, 5.
					if (gameMenuOrder[2] == 5) {
						TextRenderer.drawText(g, menuText[1][6], TextRenderer.menuFont, TextRenderer.menuFontImage,
								screenWidth / 2, screenHeight / 2 - menuTop + 5 + iconSize, 1, true, true);

					}
					else
					if (gameMenuOrder[2] == 4) {
						TextRenderer.drawText(g, menuText[1][4], TextRenderer.menuFont, TextRenderer.menuFontImage,
								screenWidth / 2, screenHeight / 2 - menuTop + 5 + iconSize, 1, true, true);
					} else if (gameMenuOrder[2] == 2) {
						TextRenderer.drawText(g, menuText[1][3], TextRenderer.menuFont, TextRenderer.menuFontImage,
								screenWidth / 2, screenHeight / 2 - menuTop + 5 + iconSize, 1, true, true);
					} else if (gameMenuOrder[2] == 3) {
						TextRenderer.drawText(g, menuText[1][2], TextRenderer.menuFont, TextRenderer.menuFontImage,
								screenWidth / 2, screenHeight / 2 - menuTop + 5 + iconSize, 1, true, true);
					} else if (gameMenuOrder[2] == 6) {
						TextRenderer.drawText(g, menuText[1][5], TextRenderer.menuFont, TextRenderer.menuFontImage,
								screenWidth / 2, screenHeight / 2 - menuTop + 5 + iconSize, 1, true, true);
					}

				}
				return;
			case 4: // sound question
				g.drawImage(titleImage, 0, 0, 0);
				menuTop = (iconSize + TextRenderer.menuLineHeight + 10) / 2;
				if (loadProgress > 0) {
					g.setClip(0, screenHeight / 2 - loadProgress, screenWidth, 2 * loadProgress);
					if (useTransImage==1) {
						g.drawImage(transImage, 0, 0, 0);
					} else {
						g.setColor(backgroundColor);
						g.fillRect(0, screenHeight / 2 - loadProgress, screenWidth, 2 * loadProgress);
					}
					g.setColor(0, 0, 0);
					if (showDebug) g.drawString(debugMessage, 5, 5, 0);
					g.drawRect(0, screenHeight / 2 - loadProgress, screenWidth - 1, 2 * loadProgress - 1);
					// Icon column 7 with menuText[2][2] when sound is on, column 8 with
					// menuText[2][3] when off; left and right in keyPressed toggle between them.
					if (soundOn) {
						g.drawRegion(iconsImage, 7 * iconSize, 0, iconSize, iconSize, 0, screenWidth / 2 - iconSize / 2, screenHeight / 2
								- menuTop + 3, 0);
						TextRenderer.drawText(g, menuText[2][2], TextRenderer.menuFont, TextRenderer.menuFontImage,
								screenWidth / 2, screenHeight / 2 - menuTop + 5 + iconSize, 1, true, true);
					} else {
						g.drawRegion(iconsImage, 8 * iconSize, 0, iconSize, iconSize, 0, screenWidth / 2 - iconSize / 2, screenHeight / 2
								- menuTop + 3, 0);
						TextRenderer.drawText(g, menuText[2][3], TextRenderer.menuFont, TextRenderer.menuFontImage,
								screenWidth / 2, screenHeight / 2 - menuTop + 5 + iconSize, 1, true, true);

					}
					g.setColor(0, 0, 0);
					drawWedge(g, accentColor, TextRenderer.menuLineHeight / 2 - 2, 2 + bobOffset, screenHeight / 2 - menuTop + 5 + iconSize
							+ (TextRenderer.menuLineHeight / 2), 1);
					drawWedge(g, accentColor, TextRenderer.menuLineHeight / 2 - 2, screenWidth - (TextRenderer.menuLineHeight / 2) - 2 - bobOffset, screenHeight / 2 - menuTop + 5 + iconSize
							+ (TextRenderer.menuLineHeight / 2), 2);
				}
				return;
			case 5: // first scrolling text page
				if (photoScreen) {
					if (titleImage != null && photoMode == 1) {
						g.drawImage(titleImage, 0, 0, 0);
					}
					if (photoImage != null)
					g.drawImage(photoImage, screenWidth / 2, screenHeight / 2 ,
							 Graphics.HCENTER | Graphics.VCENTER);
				} else {
					g.drawImage(titleImage, 0, 0, 0);
				}
				if (loadProgress > 0) {
					g.setClip(0, screenHeight / 2 - loadProgress, screenWidth, 2 * loadProgress);
					if (useTransImage==1) {
						g.drawImage(transImage, 0, 0, 0);
					} else {
						g.setColor(backgroundColor);
						g.fillRect(0, screenHeight / 2 - loadProgress, screenWidth, 2 * loadProgress);
					}
					// Page height in pixels, used by keyPressed to stop scrolling.
					listLength = scenarioFields.length * TextRenderer.textLineHeight;
					// Text starts 3 pixels below the panel top and moves up by listScroll; the
					// clip hides lines outside the band.
					TextRenderer.drawLines(g, scenarioFields, scenarioFields.length, TextRenderer.textFont, TextRenderer.textLineHeight,
							TextRenderer.textFontImage, screenWidth / 2, screenHeight / 2 - listTop +3 - listScroll, 1, true, false);
					g.setColor(0, 0, 0);
					g.drawRect(0, screenHeight / 2 - loadProgress, screenWidth - 1, 2 * loadProgress - 1);
					// Down arrow while text remains below the 2*(screenHeight/3) window: with
					// height 320 the window is 212, so a 360-pixel page shows it until listScroll
					// reaches 148.
					if (listLength > (screenHeight/3 << 1) && listScroll < listLength - (screenHeight/3 << 1)){drawWedge(g, accentColor, TextRenderer.textLineHeight/2 -2, screenWidth-TextRenderer.textLineHeight, screenHeight/2+screenHeight/3-bobOffset - TextRenderer.textLineHeight/2 - 2, 3);}
					if (showHints){drawWedge(g, accentColor, TextRenderer.textLineHeight/2 -2, screenWidth-TextRenderer.textLineHeight, screenHeight/2-screenHeight/3+bobOffset+3, 4);}

				}
				return;
			// Same drawing as state 5; the pages differ only in which menuText[3] entry run wraps
			// into scenarioFields.
			case 6: // second scrolling text page
				if (photoScreen) {
					if (titleImage != null && photoMode == 1) {
						g.drawImage(titleImage, 0, 0, 0);
					}
					if (photoImage != null)
					g.drawImage(photoImage, screenWidth / 2, screenHeight / 2 ,
							 Graphics.HCENTER | Graphics.VCENTER);
				} else {
					g.drawImage(titleImage, 0, 0, 0);
				}
				if (loadProgress > 0) {
					g.setClip(0, screenHeight / 2 - loadProgress, screenWidth, 2 * loadProgress);
					if (useTransImage == 1) {
						g.drawImage(transImage, 0, 0, 0);
					} else {
						g.setColor(backgroundColor);
						g.fillRect(0, screenHeight / 2 - loadProgress, screenWidth, 2 * loadProgress);
					}
					listLength = scenarioFields.length * TextRenderer.textLineHeight;
					TextRenderer.drawLines(g, scenarioFields, scenarioFields.length, TextRenderer.textFont, TextRenderer.textLineHeight,
							TextRenderer.textFontImage, screenWidth / 2, screenHeight / 2 - listTop +3 - listScroll, 1, true, false);
					g.setColor(0, 0, 0);
					g.drawRect(0, screenHeight / 2 - loadProgress, screenWidth - 1, 2 * loadProgress - 1);
					if (listLength > (screenHeight/3 << 1) && listScroll < listLength - (screenHeight/3 << 1)){drawWedge(g, accentColor, TextRenderer.textLineHeight/2 -2, screenWidth-TextRenderer.textLineHeight, screenHeight/2+screenHeight/3-bobOffset - TextRenderer.textLineHeight/2 - 2, 3);}
					if (showHints){drawWedge(g, accentColor, TextRenderer.textLineHeight/2 -2, screenWidth-TextRenderer.textLineHeight, screenHeight/2-screenHeight/3+bobOffset+3, 4);}

				}
				return;
			case 7: // sound settings
				if (photoScreen) {
					if (titleImage != null && photoMode == 1) {
						g.drawImage(titleImage, 0, 0, 0);
					}
					if (photoImage != null)
					g.drawImage(photoImage, screenWidth / 2, screenHeight / 2,
							 Graphics.HCENTER | Graphics.VCENTER);
				} else {
					g.drawImage(titleImage, 0, 0, 0);
				}
				if (loadProgress > 0) {

					// Panel half height of 2.5 menu lines. Row 0 (menuText[2][1]) is at
					// screenHeight/2 + menuLineHeight, row 1 (sound on or off) and row 2 (volume)
					// follow upward, 1.5 lines apart.
					menuTop = (5 * TextRenderer.menuLineHeight) / 2;
					g.setClip(0, screenHeight / 2 - loadProgress, screenWidth, 2 * loadProgress);
					if (useTransImage == 1) {
						g.drawImage(transImage, 0, 0, 0);
					} else {
						g.setColor(backgroundColor);
						g.fillRect(0, screenHeight / 2 - loadProgress, screenWidth, 2 * loadProgress);
					}
					g.setColor(0,0,0);
					g.drawRect(0, 0, screenWidth, screenHeight);
					g.drawRect(0, screenHeight / 2 - loadProgress, screenWidth - 1, 2 * loadProgress - 1);
					TextRenderer.drawText(g, menuText[2][0] + " " + Integer.toString(SoundPlayer.volume),
							TextRenderer.menuFont, TextRenderer.menuFontImage, screenWidth / 2, screenHeight
							/ 2 - 2 * TextRenderer.menuLineHeight, 1, true, true);
					TextRenderer.drawText(g, menuText[2][1], TextRenderer.menuFont, TextRenderer.menuFontImage, screenWidth / 2,
							screenHeight / 2 + TextRenderer.menuLineHeight, 1, true, true);
					if (soundOn){
						TextRenderer.drawText(g, menuText[2][2], TextRenderer.menuFont, TextRenderer.menuFontImage, screenWidth / 2,
								screenHeight / 2 - (TextRenderer.menuLineHeight / 2), 1, true, true);
					} else {
						TextRenderer.drawText(g, menuText[2][3], TextRenderer.menuFont, TextRenderer.menuFontImage, screenWidth / 2,
								screenHeight / 2 - (TextRenderer.menuLineHeight / 2), 1, true, true);

					}
					// Cursor frame grey follows bobOffset at 20 per step, so with bobLimit 10 it
					// pulses from black to 200.
					g.setColor(20 * bobOffset, 20 * bobOffset, 20 * bobOffset);
					// Frame y rises 1.5 lines per cursor step, matching the rows; a second
					// rectangle one pixel out thickens it.
					g.drawRect(5, screenHeight / 2 + TextRenderer.menuLineHeight - 2 - menuCursor
							* (TextRenderer.menuLineHeight + (TextRenderer.menuLineHeight / 2)), screenWidth - 10, TextRenderer.menuLineHeight + 4);
					g.drawRect(4, screenHeight / 2 + TextRenderer.menuLineHeight - 1 - menuCursor
							* (TextRenderer.menuLineHeight + (TextRenderer.menuLineHeight / 2)), screenWidth - 8, TextRenderer.menuLineHeight + 4);

					// Side arrows only on rows 1 and 2, which react to left and right; row 0 only
					// reacts to fire.
					if (menuCursor > 0) {
						drawWedge(g, accentColor, TextRenderer.menuLineHeight / 2 - 2, 5 + bobOffset,
								screenHeight / 2 + TextRenderer.menuLineHeight + (TextRenderer.menuLineHeight / 2) - menuCursor
								* (TextRenderer.menuLineHeight + (TextRenderer.menuLineHeight / 2)), 1);
						drawWedge(g, accentColor, TextRenderer.menuLineHeight / 2 - 2, screenWidth - bobOffset - 15,
								screenHeight / 2 + TextRenderer.menuLineHeight + (TextRenderer.menuLineHeight / 2) - menuCursor
								* (TextRenderer.menuLineHeight + (TextRenderer.menuLineHeight / 2)), 2);
					}
				}
				return;
			case 8: // the game
				// White flash after a shot; nothing else is drawn while it lasts.
				if (flashActive) {
					int previousColor = g.getColor();
					g.setColor(255, 255, 255);
					g.fillRect(0, 0, screenWidth, screenHeight);
					g.setColor(previousColor);
					return;
				} else if (introPending && !revealing) {

					// paint, not run, turns introPending into revealing; this frame draws nothing
					// more, and run's revealing branch then opens the box from the current
					// animStep.
					introPending = false;
					revealing = true;

					return;
				}
				// Nothing is drawn while run is still loading an entry.
				if (!needsScenario) {
					if (choiceType != 'A') {
						g.setClip(0, 0, screenWidth, screenHeight);
						if (titleImage != null && photoMode == 1) {
							g.drawImage(titleImage, 0, 0, 0);
						}
						if (photoImage != null)
						g.drawImage(photoImage, 0 - scrollOffset, 0, 0);
						if (showDebug) g.drawString(debugMessage, 5, 5, 0);
						g.setColor(255, 255, 255);
						// White strips half a hint line tall hold the bar graphics: the lower half
						// of topBarImage is centred at the top and its upper half sits at the
						// bottom right.
						g.fillRect(0, 0, screenWidth, TextRenderer.hintLineHeight/2+1);
						g.fillRect(0, screenHeight-TextRenderer.hintLineHeight/2, screenWidth, TextRenderer.hintLineHeight/2);
						g.drawRegion(topBarImage, 0, topBarImage.getHeight()/2, topBarImage.getWidth(), topBarImage.getHeight()/2,0,
								screenWidth / 2 - topBarImage.getWidth()/2, TextRenderer.hintLineHeight/2, 0);
						g.drawRegion(topBarImage, 0, 0, topBarImage.getWidth(), topBarImage.getHeight()/2,0,
								screenWidth - topBarImage.getWidth()/2, screenHeight - topBarImage.getHeight()/2-TextRenderer.hintLineHeight/2+1, 0);
						TextRenderer.colorRow = 0;
						// Top label: menuText[5][4] followed by hintIndex.
						TextRenderer.drawText(g,menuText[5][4]+hintIndex, TextRenderer.hintFont, TextRenderer.hintFontImage,
								screenWidth/2, 1, 0, false, true);
						g.setColor(0,0,0);
						g.drawLine(0, TextRenderer.hintLineHeight/2-1, screenWidth/2-topBarImage.getWidth()/2 +2, TextRenderer.hintLineHeight/2-1);
						g.drawLine(screenWidth/2+topBarImage.getWidth()/2 -3, TextRenderer.hintLineHeight/2-1, screenWidth, TextRenderer.hintLineHeight/2-1);
						g.drawLine(0, screenHeight - TextRenderer.hintLineHeight/2+1, screenWidth-topBarImage.getWidth()/2+2, screenHeight - TextRenderer.hintLineHeight/2+1);
						// Back button at the bottom right; pointerPressed opens the menu from this
						// area only when touchScreen is 1.
						g.drawImage(backImage, screenWidth - backImage.getWidth(), screenHeight - backImage.getHeight(), 0);
						// hint screens

						if (introHint1) {
							TextRenderer.drawLines(g, hintTexts[0], hintTexts[0].length,
									TextRenderer.hintFont, TextRenderer.hintLineHeight, TextRenderer.hintFontImage, screenWidth / 2, screenHeight / 2,
									0, true, true);
						} else if (introHint2 && stageCount > 1) {
							TextRenderer.drawLines(g, hintTexts[1], hintTexts[1].length,
									TextRenderer.hintFont, TextRenderer.hintLineHeight, TextRenderer.hintFontImage, screenWidth / 2, screenHeight / 2,
									0, true, true);
						} else {
							// While the photo pans, or once fading reaches animStep 0, only the
							// background shows.
							if (shifting || animStep == 0) {
								return;
							} else {
								// The dialogue id comes from slot 2*choiceSlot + replyPart: replyPart 0
								// is the prompt and 1 the reply.
								textHeight = (scenarioLines[dialogueIds[2 * choiceSlot + replyPart]].length) * TextRenderer.textLineHeight ;
								// boxHeight keeps the height of the current text alone, used for
								// the tinted box behind an option, while textHeight may grow
								// below.
								int boxHeight = textHeight;
								// Each single-stage entry records its text as the kept first text,
								// which a following multi-stage 'D' prompt draws above its
								// options.
								if (stageCount == 1){firstTextHeight = textHeight;
								firstTextLines = scenarioLines[dialogueIds[2 * choiceSlot + replyPart]].length;
								firstTextId = dialogueIds[2 * choiceSlot + replyPart];}
								// Example: a 3-line kept text and a 2-line option at 12 pixels
								// give textHeight 24 + 36 + 12 = 72, the extra line leaving room
								// for the divider.
								if (stageCount > 1 && replyPart == 0 && choiceType == 'D') {
									textHeight += firstTextHeight + TextRenderer.textLineHeight ;
								}
								g.setColor(frameColor);
								// Steps: 1 a small box, 2 a half box, 3 the full box, 4 its frame,
								// 5 name tag and face, 6 text, 7 arrows and timer. Each step
								// returns early, so as run counts animStep up or down the box
								// opens or closes.
								if (animStep == 1) {
									g.fillRoundRect(screenWidth/2 - 20, screenHeight / 2 - textHeight / 4, 40, textHeight / 2, 5, 5);
									return;
								} else if (animStep == 2) {
									g.fillRoundRect(screenWidth / 4, screenHeight / 2 - textHeight / 4 - facesImage.getHeight()/4, screenWidth / 2, textHeight / 2 + facesImage.getHeight()/2, 10, 10);
									return;
								} else if (animStep >= 3) {
									g.fillRoundRect(5, screenHeight / 2 - textHeight / 2 - facesImage.getHeight()/4, screenWidth - 11, textHeight + facesImage.getHeight()/2, 10, 10);
									if (animStep == 3) return;
								}
								// Frame colour by speaker side; '@' slots get grey.
								if (letterCodes[2 * choiceSlot + replyPart] != '@') {
									// The speaker letter minus 65 turns 'A' into index 0 for
									// speakerSides, speakerNames and the face column.
									if (speakerSides.charAt(letterCodes[2 * choiceSlot + replyPart] - 65) == '1') {
										g.setColor(highlightColor);
									} else {
										g.setColor(normalColor);
									}
								} else {
									g.setColor(100, 100, 100);
								}

								if (animStep >= 4) {
									g.drawRoundRect(5, screenHeight / 2 - textHeight / 2 - facesImage.getHeight()/4, screenWidth - 12, textHeight + facesImage.getHeight()/2 - 1, 10, 10);
									g.drawRoundRect(6, screenHeight / 2 - textHeight / 2 - facesImage.getHeight()/4 + 1, screenWidth - 14, textHeight + facesImage.getHeight()/2 - 3, 10, 10);
									g.drawRoundRect(7, screenHeight / 2 - textHeight / 2 - facesImage.getHeight()/4 + 2, screenWidth - 16, textHeight + facesImage.getHeight()/2 - 5, 10, 10);
									if (animStep == 4) return;
								}
								// Row 0 of the font image draws the name tag text.
								TextRenderer.colorRow = 0;
								// speaker's name tag and face
								if (animStep >= 5) {
									if (letterCodes[2 * choiceSlot + replyPart] != '@') {
										if (speakerSides.charAt(letterCodes[2 * choiceSlot + replyPart] - 65) == '1') {
											// Left speakers get the tag from faceSize/2 and the
											// face at x 0; right speakers mirror this at the right
											// edge. The face is the column at (letter -
											// 'A')*faceSize, so 'C' with 32-pixel faces starts at
											// x 64.
											g.fillRect(faceSize / 2, screenHeight / 2 - textHeight / 2 - faceSize / 4 - TextRenderer.hintLineHeight, faceSize / 2 + TextRenderer.textWidth(speakerNames[letterCodes[2 * choiceSlot + replyPart] - 65], TextRenderer.hintFont, 0, false)+5, TextRenderer.hintLineHeight);
											g.drawRegion(facesImage, (letterCodes[2 * choiceSlot + replyPart] - 65) * faceSize, 0, faceSize, faceSize, 0,
													0, screenHeight / 2 - (textHeight / 2 + 4) - 1 - faceSize, 0);
											TextRenderer.drawText(g, speakerNames[letterCodes[2 * choiceSlot + replyPart] - 65],
													TextRenderer.hintFont, TextRenderer.hintFontImage, faceSize, screenHeight / 2 - textHeight / 2 - faceSize / 4 - TextRenderer.hintLineHeight ,
													0, false, false);
										} else {
											g.fillRect(screenWidth - (faceSize + TextRenderer.textWidth(speakerNames[letterCodes[2 * choiceSlot + replyPart] - 65], TextRenderer.hintFont, 0, false)+5), screenHeight / 2 - textHeight / 2 - faceSize / 4 - TextRenderer.hintLineHeight, faceSize / 2+TextRenderer.textWidth(speakerNames[letterCodes[2 * choiceSlot + replyPart] - 65], TextRenderer.hintFont, 0, false)+5,TextRenderer.hintLineHeight);
											g.drawRegion(facesImage, (letterCodes[2 * choiceSlot + replyPart] - 65) * faceSize, 0, faceSize, faceSize, 0,
													screenWidth - facesImage.getHeight(), screenHeight / 2 - (textHeight / 2 + 4) - 1 - faceSize, 0);
											TextRenderer.drawText(g, speakerNames[letterCodes[2 * choiceSlot + replyPart] - 65],
													TextRenderer.hintFont, TextRenderer.hintFontImage, screenWidth - (faceSize+TextRenderer.textWidth(speakerNames[letterCodes[2 * choiceSlot + replyPart] - 65], TextRenderer.hintFont, 0, false)), screenHeight / 2 - textHeight / 2 - faceSize / 4 - TextRenderer.hintLineHeight,
													0, false, false);
										}
									}
									if (animStep == 5) return;
								}
								// font colour row depends on the speaker
								if (letterCodes[2 * choiceSlot + replyPart] != '@') {
									if (speakerSides.charAt(letterCodes[2 * choiceSlot + replyPart]-65)=='1') {
										// The font image stacks three colour bands: 0 for no
										// speaker, the middle third for side '1', the last third
										// otherwise. A 36-pixel image gives offsets 0, 12 and 24.
										TextRenderer.colorRow = TextRenderer.textFontImage.getHeight()/3;} else {
										TextRenderer.colorRow = 2*(TextRenderer.textFontImage.getHeight()/3);
									}
								} else{TextRenderer.colorRow = 0;}

								if (animStep >= 6) {
									// Two-part view: kept text, a divider line, then the current
									// option on a tinted box whose colour changes by 5 per step of
									// the 0 to 5 pulse in shotOffset.
									if (choiceType == 'D' && stageCount > 1 && replyPart == 0) {
										g.drawLine(6,screenHeight / 2 - textHeight / 2 - 2 + firstTextHeight + TextRenderer.textLineHeight - 5, screenWidth-6, screenHeight / 2 - textHeight/2 - 2 + firstTextHeight + TextRenderer.textLineHeight - 5);
										if (speakerSides.charAt(letterCodes[2 * choiceSlot + replyPart]-65)=='1') {
											g.setColor(200 + 5 * shotOffset, 200 + 5 * shotOffset, 255); // light blue
										} else {g.setColor(255,200+5*shotOffset,255);}
										// box behind the current choice
										g.fillRoundRect(10 + TextRenderer.textLineHeight/2, screenHeight / 2 - textHeight / 2 - 2 + firstTextHeight + TextRenderer.textLineHeight , screenWidth - ( 20 + TextRenderer.textLineHeight), boxHeight, 10, 10);
										TextRenderer.drawLines(g, scenarioLines[firstTextId], firstTextReveal,
												TextRenderer.textFont, TextRenderer.textLineHeight, TextRenderer.textFontImage, screenWidth / 2, screenHeight / 2 - textHeight / 2 - 2,
												1, true, false);
										TextRenderer.drawLines(g, scenarioLines[dialogueIds[2 * choiceSlot + replyPart]], reveal,
												TextRenderer.textFont, TextRenderer.textLineHeight, TextRenderer.textFontImage, screenWidth / 2, screenHeight / 2 - textHeight / 2 - 2 +firstTextHeight + TextRenderer.textLineHeight ,
												1, true, false);
									} else {
										TextRenderer.drawLines(g, scenarioLines[dialogueIds[2 * choiceSlot + replyPart]], reveal,
												TextRenderer.textFont, TextRenderer.textLineHeight, TextRenderer.textFontImage, screenWidth / 2, screenHeight / 2 - textHeight / 2 - 2,
												1, true, false);
									}
								}
								if (animStep == 6) return;
								// Arrows and timer dial appear only on multi-stage prompts of type
								// D, C or G; the arrows shrink as shotOffset grows.
								if (animStep >= 7 && stageCount > 1 && replyPart == 0
										&& (choiceType == 'D' || choiceType == 'C'
										|| choiceType == 'G')) {
									drawWedge(g, g.getColor(), TextRenderer.textLineHeight / 2
											- shotOffset, 8, screenHeight / 2 - textHeight / 2 - 2 + firstTextHeight + TextRenderer.textLineHeight + boxHeight / 2, 1);
									drawWedge(g, g.getColor(), TextRenderer.textLineHeight / 2
											- shotOffset, screenWidth - TextRenderer.textLineHeight / 2
											+ shotOffset - 9, screenHeight / 2 - textHeight / 2 - 2 + firstTextHeight + TextRenderer.textLineHeight + boxHeight / 2, 2);
									g.setColor(g.getColor());
									// Dial: an outer disc in the current colour, a white ring,
									// then an inner disc in the speaker colour, red once fewer
									// than 6 seconds remain.
									g.fillArc(screenWidth / 2 - TextRenderer.textLineHeight, screenHeight / 2 + textHeight / 2 + facesImage.getHeight()/4 - TextRenderer.textLineHeight - 1, 2 * TextRenderer.textLineHeight, 2 * TextRenderer.textLineHeight, 0, 360);
									g.setColor(255, 255, 255);
									g.fillArc(screenWidth / 2 - TextRenderer.textLineHeight + 1, screenHeight / 2 + textHeight / 2 + facesImage.getHeight()/4 - TextRenderer.textLineHeight, 2 * TextRenderer.textLineHeight - 2, 2 * TextRenderer.textLineHeight - 2, 0, 360);
									if (letterCodes[2 * choiceSlot + replyPart] != '@') {
										if (speakerSides.charAt(letterCodes[2 * choiceSlot + replyPart] - 65) == '1') {
											g.setColor(highlightColor);
										} else {
											g.setColor(normalColor);
										}
									}
									g.setColor(g.getColor());
									if (CountdownTask.secondsLeft < 6) g.setColor(255,0,0);
									g.fillArc(screenWidth / 2 - TextRenderer.textLineHeight + 3, screenHeight / 2 + textHeight / 2 + facesImage.getHeight()/4 - TextRenderer.textLineHeight + 2,2 * TextRenderer.textLineHeight - 6, 2 * TextRenderer.textLineHeight - 6, 0, 360);
									g.setColor(200,200,200);
									// Grey sector from 90 degrees sweeping clockwise 12 degrees
									// per elapsed second of 30, so 20 seconds left gives -120
									// degrees and 0 left a full circle.
									g.fillArc(screenWidth / 2 - TextRenderer.textLineHeight + 3, screenHeight / 2 + textHeight / 2 + facesImage.getHeight()/4 - TextRenderer.textLineHeight + 2,2 * TextRenderer.textLineHeight - 6, 2 * TextRenderer.textLineHeight - 6, 90, -12 * (30-CountdownTask.secondsLeft));
								}
								return;

							}
						}
					} else {

						// Shooting scene: its first screen is hint 3 until a key dismisses it.
						if (introHint3) {
							g.setClip(0, 0, screenWidth, screenHeight);
							if (titleImage != null && photoMode == 1) {
								g.drawImage(titleImage, 0, 0, 0);
							}
							if (photoImage != null)
							g.drawImage(photoImage, screenWidth / 2, screenHeight / 2 ,
									 Graphics.HCENTER | Graphics.VCENTER);
							TextRenderer.drawLines(g, hintTexts[2], hintTexts[2].length,
									TextRenderer.hintFont, TextRenderer.hintLineHeight, TextRenderer.hintFontImage, screenWidth / 2, screenHeight / 2,
									0, true, true);
						} else if (shotStage < 6) {

							// The photo moves with shotOffset, so the scene sweeps under the fixed
							// sight.
							g.setClip(0, 0, screenWidth, screenHeight);
							if (titleImage != null && photoMode == 1) {
								g.drawImage(titleImage, 0, 0, 0);
							}
							if (photoImage != null)
							g.drawImage(photoImage, screenWidth / 2 + shotOffset, screenHeight / 2 ,
									 Graphics.HCENTER | Graphics.VCENTER);
							// Sight: a rectangle half the screen each way, ticks every 7 pixels
							// along the bottom, and brackets 14 pixels either side of centre;
							// keyPressed counts a hit when the offset is within those 14 pixels.
							if (shotStage <= 1) {
								g.setColor(gridColor);
								g.drawRect(screenWidth / 2 -(screenWidth/4), screenHeight / 2 - (screenHeight/4), screenWidth / 2, screenHeight / 2);
								for (int i = 0; i < screenWidth / 2; i=i+7) {
									g.fillRect(screenWidth / 2 -(screenWidth/4) + i, screenHeight - TextRenderer.textLineHeight, 3, TextRenderer.textLineHeight / 2);
								}
								g.drawLine(screenWidth / 2 + (screenWidth/4) + 10, screenHeight / 2 - 14, screenWidth / 2 + (screenWidth/4), screenHeight / 2 - 14);
								g.drawLine(screenWidth / 2 + (screenWidth/4) + 10, screenHeight / 2 + 14, screenWidth / 2 + (screenWidth/4), screenHeight / 2 + 14);
								g.drawLine(screenWidth / 2 - (screenWidth/4) - 10, screenHeight / 2 - 14, screenWidth / 2 - (screenWidth/4), screenHeight / 2 - 14);
								g.drawLine(screenWidth / 2 - (screenWidth/4) - 10, screenHeight / 2 + 14, screenWidth / 2 - (screenWidth/4), screenHeight / 2 + 14);
								g.drawLine(screenWidth / 2 - 14, screenHeight / 2 + (screenHeight/4), screenWidth / 2 - 14, screenHeight / 2 + (screenHeight/4) + 10);
								g.drawLine(screenWidth / 2 + 14, screenHeight / 2 + (screenHeight/4), screenWidth / 2 + 14, screenHeight / 2 + (screenHeight/4) + 10);
								g.drawLine(screenWidth / 2 - 14, screenHeight / 2 - (screenHeight/4), screenWidth / 2 - 14, screenHeight / 2 - (screenHeight/4) - 10);
								g.drawLine(screenWidth / 2 + 14, screenHeight / 2 - (screenHeight/4), screenWidth / 2 + 14, screenHeight / 2 - (screenHeight/4) - 10);
								g.setColor(255, 0, 0);

								// Red markers at centre minus and plus shotOffset mirror the sweep
								// along the bottom ruler.
								if (shotStage == 1) {
									g.fillRect(screenWidth / 2 - shotOffset, screenHeight - TextRenderer.textLineHeight, 3, TextRenderer.textLineHeight / 2);
								}
								drawWedge(g, g.getColor(), 5, screenWidth / 2 - shotOffset
										- 4, screenHeight - TextRenderer.textLineHeight - 6, 4);
								g.fillRect(screenWidth / 2 + shotOffset, screenHeight - TextRenderer.textLineHeight, 3, TextRenderer.textLineHeight / 2);
								drawWedge(g, g.getColor(), 5, screenWidth / 2 + shotOffset
										- 4, screenHeight - TextRenderer.textLineHeight - 6, 4);
							}
							if (shotStage > 1) {
								// Later stages show dialogueIds[shotStage] over shotImage, so
								// stage 4 shows dialogueIds[4] and stage 5 dialogueIds[5].
								textHeight = (scenarioLines[dialogueIds[shotStage]].length) * TextRenderer.textLineHeight ;
								g.drawImage(shotImage, 0, 0, 0);
								g.setColor(frameColor);
								g.fillRoundRect(5, screenHeight / 2 - textHeight / 2 - facesImage.getHeight()/4, screenWidth - 11, textHeight + facesImage.getHeight()/2, 10, 10);
								if (letterCodes[shotStage] != '@') {
									if (speakerSides.charAt(letterCodes[shotStage] - 65) == '1') {
										g.setColor(highlightColor);
									} else {
										g.setColor(normalColor);
									}
								} else {
									g.setColor(100, 100, 100);
								}
								g.drawRoundRect(6, screenHeight / 2 - textHeight / 2 - facesImage.getHeight()/4 + 1, screenWidth - 14, textHeight + facesImage.getHeight()/2 - 3, 10, 10);
								g.drawRoundRect(7, screenHeight / 2 - textHeight / 2 - facesImage.getHeight()/4 + 2, screenWidth - 16, textHeight + facesImage.getHeight()/2 - 5, 10, 10);
								TextRenderer.drawLines(g, scenarioLines[dialogueIds[shotStage]],
										scenarioLines[dialogueIds[shotStage]].length, TextRenderer.textFont,
										TextRenderer.textLineHeight, TextRenderer.textFontImage, screenWidth / 2, screenHeight / 2 - textHeight / 2 - 2,
										1, true, false);
								if (letterCodes[shotStage] != '@') {
									if (speakerSides.charAt(letterCodes[shotStage] - 65) == '1') {
										g.drawRegion(facesImage, (letterCodes[shotStage] - 65) * faceSize, 0,
												faceSize, faceSize, 0, 0,
												screenHeight / 2 - (textHeight / 2 + 4) - 1 - faceSize, 0);
									} else {
										g.drawRegion(facesImage, (letterCodes[shotStage] - 65) * faceSize, 0,
												faceSize, faceSize, 0, screenWidth - facesImage.getHeight(),
												screenHeight / 2 - (textHeight / 2 + 4) - 1 - faceSize, 0);
									}
								}
							}
						}
					}

				}
				return;
			case 9: // languages screen
				// Language wheel: codes 9 to 13 are labelled with menuLabels[0] to [4] from
				// config.
				g.drawImage(titleImage, 0, 0, 0);
				if (loadProgress > 0) {
					g.setColor(255, 255, 255);
					menuTop = (iconSize + TextRenderer.menuLineHeight + 10) / 2;
					g.setClip(0, screenHeight / 2 - loadProgress, screenWidth, 2 * loadProgress);
					if (useTransImage==1) {
						g.drawImage(transImage, 0, 0, 0);
					} else {
						g.setColor(backgroundColor);
						g.fillRect(0, screenHeight / 2 - loadProgress, screenWidth, 2 * loadProgress);
					}
					g.setColor(0, 0, 0);
					if (showDebug) g.drawString(debugMessage, 5, 5, 0);
					g.drawRect(0, screenHeight / 2 - loadProgress, screenWidth - 1, 2 * loadProgress - 1);

					for (loopIndex = 0; loopIndex < 5; loopIndex++) {
						g.drawRegion(iconsImage, languageMenuOrder[loopIndex] * iconSize, iconSize, iconSize, iconSize, 0,
								screenWidth / 2 - iconSize / 2 - 2 * iconSize - 2 * spacing + loopIndex * spacing + loopIndex * iconSize + slideX, screenHeight / 2 - menuTop + 3, 0);
					}

					g.drawRegion(iconsImage, languageMenuOrder[2] * iconSize, 0, iconSize,
							iconSize, 0, screenWidth / 2 - iconSize / 2 + slideX, screenHeight / 2 - menuTop + 3, 0);

					drawWedge(g, accentColor, TextRenderer.menuLineHeight / 2 - 2, 2 + bobOffset, screenHeight / 2 - menuTop + 5 + iconSize
							+ (TextRenderer.menuLineHeight / 2), 1);
					drawWedge(g, accentColor, TextRenderer.menuLineHeight / 2 - 2, screenWidth - (TextRenderer.menuLineHeight / 2) - 2 - bobOffset, screenHeight / 2 - menuTop + 5 + iconSize
							+ (TextRenderer.menuLineHeight / 2), 2);

					if (languageMenuOrder[2] == 9) {
						TextRenderer.drawText(g, menuLabels[0],
								TextRenderer.menuFont, TextRenderer.menuFontImage, screenWidth / 2, screenHeight
								/ 2 - menuTop + 5 + iconSize, 1, true, true);
					}
					else
					if (languageMenuOrder[2] == 10) {
						TextRenderer.drawText(g, menuLabels[1],
								TextRenderer.menuFont, TextRenderer.menuFontImage, screenWidth / 2, screenHeight
								/ 2 - menuTop + 5 + iconSize, 1, true, true);
					} else if (languageMenuOrder[2] == 11) {
						TextRenderer.drawText(g, menuLabels[2],
								TextRenderer.menuFont, TextRenderer.menuFontImage, screenWidth / 2, screenHeight
								/ 2 - menuTop + 5 + iconSize, 1, true, true);
					} else if (languageMenuOrder[2] == 12) {
						TextRenderer.drawText(g, menuLabels[3], TextRenderer.menuFont,
								TextRenderer.menuFontImage, screenWidth / 2, screenHeight
								/ 2 - menuTop + 5 + iconSize, 1, true, true);
					} else if (languageMenuOrder[2] == 13) {
						TextRenderer.drawText(g, menuLabels[4], TextRenderer.menuFont,
								TextRenderer.menuFontImage, screenWidth / 2, screenHeight
								/ 2 - menuTop + 5 + iconSize, 1, true, true);
					}

				}
				return;
			case 10: // final text of the story
				// Final text: the dialogue at slot 2*choiceSlot + replyPart, inside a band run
				// opens to one text line on each side of centre.
				if (titleImage != null && photoMode == 1) {
					g.drawImage(titleImage, 0, 0, 0);
				}
				if (photoImage != null)
				g.drawImage(photoImage, screenWidth / 2, screenHeight / 2 ,
						 Graphics.HCENTER | Graphics.VCENTER);
				if (loadProgress > 0) {
					g.setClip(0, screenHeight / 2 - loadProgress, screenWidth, 2 * loadProgress);
					if (useTransImage==1) {
						g.drawImage(transImage, 0, 0, 0);
					} else {
						g.setColor(backgroundColor);
						g.fillRect(0, screenHeight / 2 - loadProgress, screenWidth, 2 * loadProgress);
					}
					g.setColor(0, 0, 0);
					g.drawRect(0, screenHeight / 2 - loadProgress, screenWidth - 1, 2 * loadProgress - 1);
					TextRenderer.drawLines(g, scenarioLines[dialogueIds[2 * choiceSlot + replyPart]],
							scenarioLines[dialogueIds[2 * choiceSlot + replyPart]].length, TextRenderer.textFont,
							TextRenderer.textLineHeight, TextRenderer.textFontImage, screenWidth / 2, screenHeight / 2 - TextRenderer.textLineHeight / 2,
							1, true, false);
				}
				return;
		}
	}

	/**
	 * Each line longer than four characters has the form "R C text": row digit at 0, column digit
	 * at 2, text from 4, so "1 3 Sound" sets menuText[1][3]. Only one-digit indexes fit.
	 */
	private void loadLanguage() { // loading texts from the language file
		// Row sizes fix how many texts each row takes; an index beyond them throws out of loading.
		menuText[0] = new String[3];
		menuText[1] = new String[8];
		menuText[2] = new String[4];
		menuText[3] = new String[3];
		menuText[4] = new String[3];
		menuText[5] = new String[5];

		String text = "";
		String line = "";
		try
		{
			text = readTextFile("/lang_" + languageCode + ".txt");
		}
		catch (IOException ex)
		{ex.printStackTrace();}
		for (int i=0 ; i < text.length(); i++)
		{
			if (text.charAt(i) == '\n')
			{
				if (line.length() > 4)
				{
					// A final line without '\n' is not stored, like in loadConfig; '\r' is dropped
					// from every line.
					menuText[Integer.parseInt(line.substring(0,1))]
					[Integer.parseInt(line.substring(2,3))]
									= line.substring(4);
					System.out.println(line);
				}
				line = "";
			} else
			{if (text.charAt(i) != '\r') line += text.charAt(i);}
		}

		// menuText[5][3] holds the underscore-separated speaker names that go into speakerNames, one
		// per letter 'A', 'B', and so on.
		try
		{splitSpeakerNames(menuText[5][3]);}
		catch (Exception ex)
		{ex.printStackTrace();}
		System.gc();


	}

	/**
	 * scenario.txt holds the entry list for parseScenario; scenario_<languageCode>.txt holds one
	 * dialogue per line, line n becoming scenarioLines[n] wrapped to screenWidth - 60.
	 */
	private void loadScenario()// loading the game text
	{

		String text = "";
		String scenarioText = "";
		int lineNo = 0;

		try
		{
			scenarioText = readTextFile("/scenario.txt");
			text = readTextFile("/scenario_" + languageCode + ".txt");
		}
		catch (final IOException ex)
		{
			ex.printStackTrace();
		}
		// Any exception from parsing is caught and dropped, leaving whatever arrays it had built.
		try {parseScenario(scenarioText);} catch (final Exception ex2){}
		String lineBuf = "";
		for (int i = 0; i < text.length(); i++)
		{
			if (text.charAt(i) == '\n')
			{
				System.out.println(lineNo + ": " + lineBuf);
				// Ids count every '\n' from 0, so a blank line still takes an id; a last line
				// without '\n' is not stored, and more lines than maxId + 1 overflow
				// scenarioLines.
				scenarioLines[lineNo] = TextRenderer.wrapText(TextRenderer.textFont, lineBuf, screenWidth - 60, 1);
				lineNo++;
				lineBuf = "";
			} else
			{
				lineBuf += text.charAt(i);
			}
		}
		System.gc();
	}

	/**
	 * Splits the text on '#'. The first field is the number of scenario entries, the second is the
	 * highest dialogue line id, and every later field is one entry stored from scenarioEntries[1]
	 * upward. scenarioEntries[0] keeps the entry count as a string, which the new-game reset parses
	 * back. For example, "#3#40#a#b#c" gives 3 entries and scenarioLines sized 41.
	 */
	private static void parseScenario(String text) // creating arrays based on data from the scenario file
	{
		int fieldNo = 1;
		int pos = 0;
		int headerFields = 0;
		int entryCount = 0;
		// Each pass takes the text between this '#' and the next one, or the end; text before the
		// first '#' is ignored.
		while (pos > -1)
		{
			pos = text.indexOf("#", pos);
			if (pos >= 0)
			{
				int next = text.indexOf("#", pos + 1);
				if (next < 0) next = text.length();
				// The checks run from the highest count down, so each field is consumed by exactly
				// one branch before headerFields moves on.
				if (headerFields > 1) {
					// More entry fields than the count in the first field overflow
					// scenarioEntries.
					scenarioEntries[fieldNo] = text.substring(pos + 1, next);
					System.out.println(text.substring(pos + 1, next));
					fieldNo++;
				}
				if (headerFields == 1) {
					int maxId = Integer.parseInt(text.substring(pos + 1, next));
					scenarioEntries = new String[entryCount + 1];
					scenarioEntries[0] = Integer.toString(entryCount);
					choiceCounts = new int[entryCount + 1];
					scenarioLines = new String[maxId + 1][];
					headerFields++;
				}
				if (headerFields == 0) {
					entryCount = Integer.parseInt(text.substring(pos + 1, next));
					headerFields++;
				}

				// Moving past the current '#' lets the next indexOf find the following one; once
				// none is left it returns -1 and the loop ends.
				if (pos > -1) ++pos;

			}
		}
	}

	/**
	 * iconSize and faceSize are read from the image heights straight after loading, so
	 * icons_main.png and faces.png must load: their errors are only printed and the next getHeight
	 * then throws NullPointerException.
	 */
	private void loadImages() // loading graphics into memory
	{
		// trans.png is tried only when game.alphaLevels is above 2; otherwise, or when it fails,
		// panels use the backgroundColor fill.
		if ((game.alphaLevels > 2) && (useTransImage==1)) {
			try{
				transImage = Image.createImage("/trans.png");
				if (showDebug) {
					debugMessage = "zaladowano transp";
					repaint();
				}
			}
			catch (IOException ex){
				ex.printStackTrace();
				useTransImage = 0;
			}
		} else {
			useTransImage = 0;
		}
		try
		{
			// title.png replaces the logo as the menu background.
			titleImage = Image.createImage("/title.png");
		}
		catch (IOException ex)
		{ex.printStackTrace();}
		if (showDebug) {
			debugMessage = "title";
			repaint();
		}
		try
		{
			iconsImage = Image.createImage("/icons_main.png");
		}
		catch (IOException ex)
		{ex.printStackTrace();}
		// The strip holds two rows of square icons, so half its height is both icon width and
		// height.
		iconSize = iconsImage.getHeight() / 2;
		if (showDebug){
			debugMessage = "iconsmenu";
			repaint();
		}
		try
		{facesImage = Image.createImage("/faces.png");}
		catch (IOException ex){ex.printStackTrace();}
		faceSize= facesImage.getHeight();
		if (showDebug) {
			debugMessage = "fasec img";
			repaint();}
		try
		{
			backImage = Image.createImage("/back.png");
			if (showDebug) {
				debugMessage = "back img";
				repaint();
			}

		}
		catch (IOException ex){
			ex.printStackTrace();
			// Without back.png the touch layout is turned off, so taps never open the menu from
			// the back area and the key hints are used.
			touchScreen = 0;
		}
		try
		{topBarImage = Image.createImage("/tloday.png");}
		catch (IOException ex)
		{ex.printStackTrace();}
	}

	/**
	 * Splits text on '_' into speakerNames starting at index 0. The leading '_' that is prepended
	 * makes the first name a field like the rest. More than 10 names overflow speakerNames.
	 */
	private static void splitSpeakerNames(String text){ // splits the underscore-separated speaker names
		int itemNo = 0;
		int pos = 0;
		text = "_" + text;
		while (pos > -1)
		{
			pos = text.indexOf("_", pos);
			if (pos >= 0)
			{
				int next = text.indexOf("_", pos + 1);
				if (next < 0) next = text.length();
				speakerNames[itemNo] = text.substring(pos + 1, next);
				itemNo++;
				if (pos > -1) ++pos;
			}
		}
	}

	/**
	 * Splits an entry on '_' into scenarioFields from index 0 and returns that same array. It
	 * writes into whatever array the field holds, so run first allocates a fresh 40-slot one.
	 * Example: "3_B_D_0_1_AB_7_12_13" gives "3", "B", "D", "0", "1", "AB", "7", "12", "13".
	 */
	private static String[] splitScenarioFields(String text){
		int itemNo = 0;
		int pos = 0;
		// The prepended '_' makes the first field follow a separator like the rest.
		text = "_" + text;
		while (pos > -1)
		{
			pos = text.indexOf("_", pos);
			if (pos >= 0)
			{
				int next = text.indexOf("_", pos + 1);
				if (next < 0) next = text.length();
				scenarioFields[itemNo] = text.substring(pos + 1, next);
				itemNo++;
				if (pos > -1) ++pos;
			}
		}
		return scenarioFields;
	}

	/**
	 * Reads a whole resource as text through readChars, 2000 characters at a time; a short chunk
	 * ends the loop, so 4500 characters arrive as 2000, 2000 and 500. An exception while reading
	 * ends it and keeps the text read so far.
	 */
	private String readTextFile(String path) throws IOException // reading file
	{
		resourceStream = this.getClass().getResourceAsStream(path);
		String s = new String();
		final char[] c = new char[2000];
		int l = 0;
		try
		{
			// A chunk of exactly 2000 reads again, so 4000 characters end with an empty third
			// chunk.
			while ((l = readChars(c, 0, 2000)) == 2000)

			{s = s.concat(new String(c, 0, l));}
			s = s.concat(new String(c, 0, l));
		}
		catch (Exception e) {}
		// Cut BOM from UTF-8 file if it is present
		if (s.indexOf("\u00ef\u00bb\u00bf") == 0 || s.indexOf(0x00EFBBBF) == 0)
         {s = s.substring(3, s.length());}
		if (s.indexOf(0xFEFF) == 0) s = s.substring(1, s.length());
		resourceStream.close();
		return s;
	}

	/**
	 * Decodes up to number UTF-8 characters into b from off and returns the count; fewer than
	 * number means the stream ended. Lead bytes below 0x80 are one byte, below 0xE0 two, anything
	 * else three.
	 */
	private int readChars(char[] b, int off, int number) throws IOException // reading UTF-8 characters
	{
		int i = 0, p = 0;
		while (number > 0 && ((p = resourceStream.read()) >= 0))
		{
			if (p < 0x80)
			{
				b[off] = (char) p;
			}
			else if (p < 0xe0)
			{
				// Two-byte form: 5 bits from the lead byte and 6 from the next, so C3 A9 gives (3
				// << 6) | 0x29 = 0xE9.
				b[off] = (char) (((p & 0x1f) << 6) | (resourceStream.read() & 0x3f));
			}
			else
			{
				// Three-byte form: 4 + 6 + 6 bits, covering characters up to 0xFFFF.
				b[off] = (char) (((p & 0x0f) << 12) | ((resourceStream.read() & 0x3f) << 6) | (resourceStream.read() & 0x3f));
			}
			++i;
			++off;
			--number;
		}
		return i;
	}

	/**
	 * Each pass does one step of the current state and usually sleeps, until
	 * game.main_game_running turns false. Most states share a panel pattern: while slideIn,
	 * loadProgress grows by 3 per frame to a target half height; after fire clears slideIn it
	 * shrinks by 3, and once below 0 the selected item takes effect.
	 */
	public final void run()
	{
		while (game.main_game_running)
		{
			switch (state)
			{
				// Logo for a second, then images, another second, then fonts.
				case 0:
					repaint();
					try{Thread.sleep(1000);}
					catch (InterruptedException ex){ex.printStackTrace();}
					if (showDebug) {
						debugMessage = "before image load";
						repaint();
					}

					loadImages();

					if (showDebug) {
						debugMessage = "after image load";
						repaint();
					}
					repaint();
					// keep the logo visible for a second
					try{Thread.sleep(1000);}
					catch (InterruptedException ex){ex.printStackTrace();}
					// font resources loading
					try
					{
						// Constructing TextRenderer prepares the fonts used from here on; an
						// IOException is only logged and start-up goes on.
						new TextRenderer();
						if (showDebug) {
							debugMessage = "fonts loaded";
							repaint();}
					}
					catch (IOException ex)
					{ex.printStackTrace();
					System.out.println("fonts resur false");}

					// "eu" lets the player pick a language on the wheel first; any other code
					// loads at once.
					if (languageCode.compareTo("eu")==0){
						state = 9;
					}
					else
					{
						state = 1;
					}

					break;

				case 1:
					// Loads once: the pass ends at 80, after which passes only sleep while the
					// hint waits for a key. The language wheel arrives with loadProgress still
					// negative, which also starts loading.
					if (loadProgress < 75){
						if (showDebug) {
							debugMessage = "before lang loaded";
							repaint();
						}
						repaint();
						showHints = false;
						loadLanguage();
						if (showDebug) {
							debugMessage = "lang loaded";
							repaint();
						}
						loadProgress = 51;
						repaint();
						loadScenario(); // loading of all dialog texts
						if (showDebug) {
							debugMessage = "scen loaded";
							repaint();
						}
						loadProgress = 60;
						repaint();
						// splitting text for each page
						if (touchScreen==1){
							// Hints are wrapped to screenWidth - 20: touch wording from
							// menuText[5], key wording from menuText[4].
							hintTexts[0] = TextRenderer.wrapText(TextRenderer.hintFont, menuText[5][0], screenWidth - 20, 1);
							hintTexts[1] = TextRenderer.wrapText(TextRenderer.hintFont, menuText[5][1], screenWidth - 20, 1);
							hintTexts[2] = TextRenderer.wrapText(TextRenderer.hintFont, menuText[5][2], screenWidth - 20, 1);
						}
						else{
							hintTexts[0] = TextRenderer.wrapText(TextRenderer.hintFont, menuText[4][0], screenWidth - 20, 1);
							hintTexts[1] = TextRenderer.wrapText(TextRenderer.hintFont, menuText[4][1], screenWidth - 20, 1);
							hintTexts[2] = TextRenderer.wrapText(TextRenderer.hintFont, menuText[4][2], screenWidth - 20, 1);
						}
						if (showDebug) {
							debugMessage = "hints prepared";
							repaint();
						}
						// SoundPlayer is created with this canvas once the texts are ready.
						new SoundPlayer(this); // loading our music

						loadProgress = 80;
						repaint();
					}
					else
					{
						// the hint screen waits for a key; keyPressed moves on
						try{Thread.sleep(frameDelay);}
						catch (InterruptedException ex){ex.printStackTrace();}
					}
					break;
				case 4:
					// Target is half of icon, menu line and 10 pixels: 40-pixel icons and 14-pixel
					// lines give 32, reached in 11 frames as 3, 6, ..., 30, then clamped to 32.
					// busy stays true until the target is reached.
					if (slideIn && loadProgress <= (iconSize + TextRenderer.menuLineHeight + 10) / 2) {
						if (loadProgress + 3 > (iconSize + TextRenderer.menuLineHeight + 10) / 2) {
							loadProgress = (iconSize + TextRenderer.menuLineHeight + 10) / 2;
						} else {
							loadProgress += 3;
						}
						if (loadProgress > (iconSize + TextRenderer.menuLineHeight + 10) / 2) {
							loadProgress = (iconSize + TextRenderer.menuLineHeight + 10) / 2;
						}
						if (loadProgress < (iconSize + TextRenderer.menuLineHeight + 10) / 2) {

							try
							{

								Thread.sleep(frameDelay);
								repaint();
								busy = true;
							}
							catch (InterruptedException ex2){ex2.printStackTrace();}

						} else {
							busy = false;
						}
					} else if (!slideIn && loadProgress >= 0) {
						// Closing always leads to the main menu; keyPressed already started the
						// music if sound was chosen.
						loadProgress -= 3;

						try
						{Thread.sleep(frameDelay);
						repaint();
						busy = true;
						}
						catch (InterruptedException ex2){ex2.printStackTrace();}
						if (loadProgress < 0) {
							slideIn = true;
							busy = false;
							loadProgress = 0;
							state = 2;
						}
					}
					if (animating) {
						try
						{Thread.sleep(frameDelay);
						repaint();
						}
						catch (InterruptedException ex2){ex2.printStackTrace();}
					}
					// bobOffset climbs to bobLimit and falls back to 0, a pixel per pass; the
					// extra sleep runs only when the panel is open and still, so each pass sleeps
					// about once.
					if (bobRising) {
						bobOffset++;
						if (!animating && loadProgress >= (iconSize + TextRenderer.menuLineHeight + 10) / 2) {
							try
							{Thread.sleep(frameDelay);
							repaint();}
							catch (InterruptedException ex2){ex2.printStackTrace();}
						}
					}
					if (bobOffset >= bobLimit) {
						bobRising = false;
					}
					if (!bobRising) {
						bobOffset--;
						if (!animating && loadProgress >= (iconSize + TextRenderer.menuLineHeight + 10) / 2) {
							try
							{Thread.sleep(frameDelay);
							repaint();}
							catch (InterruptedException ex2){ex2.printStackTrace();}
						}
					}
					if (bobOffset <= 0) {
						bobRising = true;
					}
					break;
				case 9: // language menu
					// A third of the width left after three icons, so three icons and their gaps
					// fill the screen.
					spacing = (screenWidth - 3 * iconSize) / 3;
					if (slideIn && loadProgress <= (iconSize + TextRenderer.menuLineHeight + 10) / 2) {
						if (loadProgress + 3 > (iconSize + TextRenderer.menuLineHeight + 10) / 2) {
							loadProgress = (iconSize + TextRenderer.menuLineHeight + 10) / 2;
						} else {
							loadProgress += 3;
						}
						if (loadProgress > (iconSize + TextRenderer.menuLineHeight + 10) / 2) {
							loadProgress = (iconSize + TextRenderer.menuLineHeight + 10) / 2;
						}
						if (loadProgress < (iconSize + TextRenderer.menuLineHeight + 10) / 2) {
							try
							{Thread.sleep(frameDelay);
							repaint();
							busy = true;}
							catch (InterruptedException ex2){ex2.printStackTrace();}
						} else {
							busy = false;
						}
					} else if (!slideIn && loadProgress >= 0) {
						loadProgress -= 3;
						try
						{Thread.sleep(frameDelay);
						repaint();
						busy = true;}
						catch (InterruptedException ex2){ex2.printStackTrace();}
						// Once closed, the centre code picks the language and state 1 loads it;
						// continue skips the wheel steps for this pass.
						if (loadProgress < 0 && languageMenuOrder[2] == 9) {
							languageCode = "en";
							state = 1; // language loading
							busy = false;
							continue;
						}
						else if (loadProgress < 0 && languageMenuOrder[2] == 10){
							languageCode = "es";
							busy = false;
							state = 1;
							continue;
						}
						else 
						if (loadProgress < 0 && languageMenuOrder[2] == 11){
							languageCode = "fr";
							busy = false;
							state = 1;
							continue;
						}
						else if (loadProgress < 0 && languageMenuOrder[2] == 12){
							languageCode = "it";
							busy = false;
							state = 1;
							continue;
						}
						else if (loadProgress < 0 && languageMenuOrder[2] == 13){
							languageCode = "de";
							state = 1;
							busy = false;
							continue;
						}
					}
					// Icons slide right 6 pixels a frame until they have moved one slot (spacing +
					// iconSize), then the order rotates right and slideX returns to 0, so the
					// picture stays put while the left neighbour is centred. Example: {12, 13, 9,
					// 10, 11} becomes {11, 12, 13, 9, 10}.
					if (slideLeft) {
						if (slideX < spacing + iconSize) {
							if (slideX + 3 + 3 > spacing + iconSize) {
								slideX = spacing + iconSize;
							} else {
								slideX += 6;
							}
						} else {
							slideLeft = false;
							for (loopIndex = 1; loopIndex < 5; loopIndex++) {
								tempOrder[loopIndex] = languageMenuOrder[loopIndex - 1];
							}
							tempOrder[0] = languageMenuOrder[4];
							for (loopIndex = 0; loopIndex <= 4; loopIndex++) {
								languageMenuOrder[loopIndex] = tempOrder[loopIndex];
							}
							slideX = 0;
							animating = false;
						}
					}
					// Mirror case: after one slot left the order rotates left, so {12, 13, 9, 10,
					// 11} becomes {13, 9, 10, 11, 12} and 10 is centred.
					if (slideRight) {
						if (slideX > -spacing - iconSize) {
							if (slideX - 3 - 3 < -spacing - iconSize) {
								slideX = -spacing - iconSize;
							} else {
								slideX -= 6;
							}
						} else {

							slideRight = false;
							for (loopIndex = 1; loopIndex < 5; loopIndex++) {
								tempOrder[loopIndex - 1] = languageMenuOrder[loopIndex];
							}
							tempOrder[4] = languageMenuOrder[0];
							for (loopIndex = 0; loopIndex <= 4; loopIndex++) {
								languageMenuOrder[loopIndex] = tempOrder[loopIndex];
							}
							slideX = 0;
							animating = false;
						}


					}

					if (animating) {
						try
						{Thread.sleep(frameDelay);
						repaint();}
						catch (InterruptedException ex2){ex2.printStackTrace();}
					}
					if (bobRising) {
						bobOffset++;
						if (!animating && loadProgress >= (iconSize + TextRenderer.menuLineHeight + 10) / 2) {
							try
							{Thread.sleep(frameDelay);
							repaint();}
							catch (InterruptedException ex2){ex2.printStackTrace();}
						}
					}
					if (bobOffset >= bobLimit) {
						bobRising = false;
					}
					if (!bobRising) {
						bobOffset--;
						if (!animating && loadProgress >= (iconSize + TextRenderer.menuLineHeight + 10) / 2) {
							try
							{Thread.sleep(frameDelay);
							repaint();}
							catch (InterruptedException ex2){ex2.printStackTrace();}
						}
					}
					if (bobOffset <= 0) {
						bobRising = true;
					}
					break;
				case 3: // in-game menu wheel
					// spacing is not recomputed here; it keeps the value last set in state 2 or 9.
					if (slideIn && loadProgress <= (iconSize + 10 + TextRenderer.menuLineHeight) / 2) {
						if (loadProgress + 3 > (iconSize + 10 + TextRenderer.menuLineHeight) / 2) {
							loadProgress = (iconSize + 10 + TextRenderer.menuLineHeight) / 2;
						} else {
							loadProgress += 3;
						}
						if (loadProgress > (iconSize + 10 + TextRenderer.menuLineHeight) / 2) {
							loadProgress = (iconSize + 10 + TextRenderer.menuLineHeight) / 2;
						}
						if (loadProgress < (iconSize + 10 + TextRenderer.menuLineHeight) / 2) {

							try
							{Thread.sleep(frameDelay);
							repaint();
							busy = true;}
							catch (InterruptedException ex2){ex2.printStackTrace();}
						} else {
							busy = false;
						}
					} else if (!slideIn && loadProgress >= 0) {
						loadProgress -= 3;

						try
						{Thread.sleep(frameDelay);
						repaint();}
						catch (InterruptedException ex2){ex2.printStackTrace();}
						// busy stays set through the close; each finished action below clears it.
						busy = true;
						// Back to the main menu: photoMode 1 restores title.png, and scenarioIndex
						// 1 with needsScenario makes the next game start from entry 1.
						if (loadProgress < 0 && gameMenuOrder[2] == 5) {
							if (photoMode == 1){
								try
								{
									titleImage = null;
									titleImage = Image.createImage("/title.png");
								}
								catch (IOException ex)
								{ex.printStackTrace();}
							}
							state = 2;
							loadProgress = 0;
							scenarioIndex = 1;
							busy = false;
							needsScenario = true;
							photoScreen = false;
							slideIn = true;
						}
						// Resume: animStep 7 brings the box back complete without reopening, and
						// the countdown continues from where the star key paused it.
						if (loadProgress < 0 && gameMenuOrder[2] == 6) {
							state = 8;
							loadProgress = 0;
							animStep = 7;
							CountdownTask.paused = false;
							busy = false;
							repaint();
							continue;
						}
						// photoScreen stays true, so closing a page returns to this menu.
						if (loadProgress < 0 && gameMenuOrder[2] == 2) {
							state = 5;
							needsReload = true;
							loadProgress = 0;
							listScroll = 0;
							busy = false;
							slideIn = true;
						}
						if (loadProgress < 0 && gameMenuOrder[2] == 3) {
							state = 6;
							needsReload = true;
							loadProgress = 0;
							listScroll = 0;
							busy = false;
							slideIn = true;
						}
						if (loadProgress < 0 && gameMenuOrder[2] == 4) {
							menuCursor = 0;
							state = 7; // sound settings
							loadProgress = 0;
							busy = false;
							slideIn = true;
						}
					}
					if (slideLeft) {
						if (slideX < spacing + iconSize) {
							if (slideX + 3 + 3 > spacing + iconSize) {
								slideX = spacing + iconSize;
							} else {
								slideX += 6;
							}
						} else {
							slideLeft = false;
							for (loopIndex = 1; loopIndex < 5; loopIndex++) { // rotate left
								tempOrder[loopIndex] = gameMenuOrder[loopIndex - 1];
							}
							tempOrder[0] = gameMenuOrder[4];
							for (loopIndex = 0; loopIndex <= 4; loopIndex++) {
								gameMenuOrder[loopIndex] = tempOrder[loopIndex];
							}
							slideX = 0;
							animating = false;
						}
					}
					if (slideRight) {
						if (slideX > -spacing - iconSize) {
							if (slideX - 3 - 3 < -spacing - iconSize) {
								slideX = -spacing - iconSize;
							} else {
								slideX -= 6;
							}
						} else {

							slideRight = false;
							for (loopIndex = 1; loopIndex < 5; loopIndex++) { 
								tempOrder[loopIndex - 1] = gameMenuOrder[loopIndex];
							}
							tempOrder[4] = gameMenuOrder[0];
							for (loopIndex = 0; loopIndex <= 4; loopIndex++) {
								gameMenuOrder[loopIndex] = tempOrder[loopIndex];
							}
							slideX = 0;
							animating = false;
						}


					}

					if (animating) {
						try
						{Thread.sleep(frameDelay);
						repaint();}
						catch (InterruptedException ex2){ex2.printStackTrace();}
					}
					if (bobRising) {
						bobOffset++;
						if (!animating && loadProgress >= (iconSize + 10 + TextRenderer.menuLineHeight) / 2) {
							try
							{Thread.sleep(frameDelay);
							repaint();}
							catch (InterruptedException ex2){ex2.printStackTrace();}
						}
					}
					if (bobOffset >= bobLimit) {
						bobRising = false;
					}
					if (!bobRising) {
						bobOffset--;
						if (!animating && loadProgress >= (iconSize + 10 + TextRenderer.menuLineHeight) / 2) {
							try
							{Thread.sleep(frameDelay);
							repaint();}
							catch (InterruptedException ex2){ex2.printStackTrace();}
						}
					}
					if (bobOffset <= 0) {
						bobRising = true;
					}
					break;
				case 2: // main menu


					// Same gap formula as the language wheel, recomputed every pass.
					spacing = (screenWidth - 3 * iconSize) / 3;
					if (slideIn && loadProgress <= (iconSize + TextRenderer.menuLineHeight + 10) / 2) {
						if (loadProgress + 3 > (iconSize + TextRenderer.menuLineHeight + 10) / 2) {
							loadProgress = (iconSize + TextRenderer.menuLineHeight + 10) / 2;
						} else {
							loadProgress += 3;
						}
						if (loadProgress > (iconSize + TextRenderer.menuLineHeight + 10) / 2) {
							loadProgress = (iconSize + TextRenderer.menuLineHeight + 10) / 2;
						}
						if (loadProgress < (iconSize + TextRenderer.menuLineHeight + 10) / 2) {

							try
							{											
								Thread.sleep(frameDelay);
								repaint();
								busy = true;
							}
							catch (InterruptedException ex2){ex2.printStackTrace();}

						} else {
							busy = false;
						}
					} else if (!slideIn && loadProgress >= 0) {
						loadProgress -= 3;

						try
						{Thread.sleep(frameDelay);
						repaint();
						busy = true;}
						catch (InterruptedException ex2){ex2.printStackTrace();}
						// Exit ends run's loop, which then releases sound and calls owner.exit().
						if (loadProgress < 0 && mainMenuOrder[2] == 1) {
							game.main_game_running = false;
							busy = false;
							continue;
						}
						if (loadProgress < 0 && mainMenuOrder[2] == 0) {
							// new game: reset the in-game menu order
							gameMenuOrder[0]=3;
							gameMenuOrder[1]=5;
							gameMenuOrder[2]=6;
							gameMenuOrder[3]=4;
							gameMenuOrder[4]=2; 
							hintIndex = 1;
							introPending = true;
							animStep = 1;
							firstTextReveal = 0;
							reveal = 0;
							// Clears counts 0 to the entry count kept as text in
							// scenarioEntries[0], so every entry is unvisited again.
							for (int i = 0; i <= Integer.parseInt(scenarioEntries[0]); i++)
							{choiceCounts[i] = 0;}
							// With photoMode 1, photo.png becomes the background for the whole
							// game.
							if (photoMode == 1){
								try
								{
									titleImage = null;
									titleImage = Image.createImage("/photo.png");
								}
								catch (IOException ex)
								{ex.printStackTrace();}
							}
							// The letters differ, so the first entry's photo is loaded unless its
							// letter is 'D'.
							photoLetter = 'B';
							prevPhotoLetter = 'D';

							loadProgress = 0;
							// photoScreen routes later pages and settings back to the in-game
							// menu.
							photoScreen = true;
							needsScenario = true;
							scenarioIndex = 1;
							busy = false;
							state = 8;
							repaint();
						}
						if (loadProgress < 0 && mainMenuOrder[2] == 2) {
							loadProgress = 0;
							state = 5;
							needsReload = true;
							listScroll = 0;
							busy = false;
							slideIn = true;
						}
						if (loadProgress < 0 && mainMenuOrder[2] == 3) { 
							loadProgress = 0;
							needsReload = true;
							state = 6;
							listScroll = 0;
							busy = false;
							slideIn = true;

						}
						if (loadProgress < 0 && mainMenuOrder[2] == 4) {
							loadProgress = 0;
							menuCursor = 0;
							busy = false;
							state = 7; 
							slideIn = true;
						}

					}
					if (slideLeft) {
						if (slideX < spacing + iconSize) { 
							if (slideX + 3 + 3 > spacing + iconSize) {
								slideX = spacing + iconSize;
							} else {
								slideX += 6;
							}
						} else {

							slideLeft = false;
							for (loopIndex = 1; loopIndex < 5; loopIndex++) {
								tempOrder[loopIndex] = mainMenuOrder[loopIndex - 1];
							}

							tempOrder[0] = mainMenuOrder[4];

							for (loopIndex = 0; loopIndex <= 4; loopIndex++) {
								mainMenuOrder[loopIndex] = tempOrder[loopIndex];
							}

							slideX = 0;
							animating = false;
						}
					}
					if (slideRight) {
						if (slideX > -spacing - iconSize) {
							if (slideX - 3 - 3 < -spacing - iconSize) {
								slideX = -spacing - iconSize;
							} else {
								slideX -= 6;
							}
						} else {

							slideRight = false;
							for (loopIndex = 1; loopIndex < 5; loopIndex++) {
								tempOrder[loopIndex - 1] = mainMenuOrder[loopIndex];
							}

							tempOrder[4] = mainMenuOrder[0];

							for (loopIndex = 0; loopIndex <= 4; loopIndex++) {
								mainMenuOrder[loopIndex] = tempOrder[loopIndex];
							}

							slideX = 0;
							animating = false;
						}


					}

					if (animating) {

						try
						{Thread.sleep(frameDelay);
						repaint();}
						catch (InterruptedException ex2){ex2.printStackTrace();}
					}
					if (bobRising) {
						bobOffset++;
						if (!animating && loadProgress >= (iconSize + TextRenderer.menuLineHeight + 10) / 2) {
							try
							{Thread.sleep(frameDelay);
							repaint();}
							catch (InterruptedException ex2){ex2.printStackTrace();}
						}
					}
					if (bobOffset >= bobLimit) {
						bobRising = false;
					}
					if (!bobRising) {
						bobOffset--;
						if (!animating && loadProgress >= (iconSize + TextRenderer.menuLineHeight + 10) / 2) {
							try
							{Thread.sleep(frameDelay);
							repaint();}
							catch (InterruptedException ex2){ex2.printStackTrace();}
						}
					}
					if (bobOffset <= 0) {
						bobRising = true;
					}
					break;
				case 5: // first scrolling text page
					// Wraps the page text to screenWidth - 40; touchScreen 1 uses menuText[3][2]
					// instead of [3][0].
					if (needsReload) {
						scenarioFields = null;
						if (touchScreen==1){
							scenarioFields = TextRenderer.wrapText(TextRenderer.textFont, menuText[3][2], screenWidth - 40, 1);
						} else{
							scenarioFields = TextRenderer.wrapText(TextRenderer.textFont, menuText[3][0], screenWidth - 40, 1);
						}
						needsReload = false;
					}
					// Half height is screenHeight/3, or half the text height when smaller: 8 lines
					// of 12 pixels give 48, below 106 on a 320-high screen, so the panel opens to
					// 48.
					if (listTop == 0) {
						listTop = screenHeight / 3;
						if (scenarioFields.length*TextRenderer.textLineHeight/2 < screenHeight/3) listTop = scenarioFields.length*TextRenderer.textLineHeight/2;
					}
					// Opens at half frameDelay per step; continue skips the bobbing until fully
					// open.
					if (slideIn && loadProgress < listTop) {
						if (loadProgress + 3 > listTop) {
							loadProgress = listTop;
						} else {
							loadProgress += 3;
						}
						if (loadProgress > listTop) {
							loadProgress = listTop;
						}
						try
						{repaint();
						Thread.sleep(frameDelay/2);
						}
						catch (InterruptedException ex2){ex2.printStackTrace();}
						busy = true;
						continue;
					} else if (!slideIn && loadProgress >= 0) {
						// While still positive the close goes on next pass; below 0 it resets and
						// returns to the in-game menu during a game, else to the main menu.
						loadProgress -= 3;
						try
						{repaint();
						Thread.sleep(frameDelay/2);
						}
						catch (InterruptedException ex2){ex2.printStackTrace();}
						if (loadProgress > 0) {
							busy = true;
							continue;
						}
						else if (loadProgress < 0) {
							slideIn = true;
							loadProgress = 0;
							listTop = 0;
							if (photoScreen) {
								state = 3;
							} else {
								state = 2;
							}
						}
					}


					busy = false;
					// Page arrows bob to 5 at twice frameDelay.
					if (bobRising) {
						bobOffset++;
						try
						{repaint();
						Thread.sleep(2 * frameDelay);}
						catch (InterruptedException ex2){ex2.printStackTrace();}
					}
					if (bobOffset >= 5) {
						bobRising = false;
					}
					if (!bobRising) {
						bobOffset--;
						try
						{repaint();
						Thread.sleep(2 * frameDelay);}
						catch (InterruptedException ex2){ex2.printStackTrace();}
					}
					if (bobOffset <= 0) {
						bobRising = true;
					}
					break;
				case 6: // second scrolling text page
					// Page two uses menuText[3][1] for both layouts.
					if (needsReload) {
						scenarioFields = null;
						scenarioFields = TextRenderer.wrapText(TextRenderer.textFont, menuText[3][1], screenWidth - 40, 1);
						needsReload = false;
					}
					if (listTop == 0) {
						listTop = screenHeight / 3;
						if (scenarioFields.length*TextRenderer.textLineHeight/2 < screenHeight/3) listTop = scenarioFields.length*TextRenderer.textLineHeight/2;
					}
					if (slideIn && loadProgress < listTop) {
						if (loadProgress + 3 > listTop) {
							loadProgress = listTop;
						} else {
							loadProgress += 3;
						}
						if (loadProgress > listTop) {
							loadProgress = listTop;
						}
						try
						{Thread.sleep(frameDelay/2);
						repaint();
						}catch (InterruptedException ex2){ex2.printStackTrace();}
						busy = true;
						continue;
					} else if (!slideIn && loadProgress >= 0) {
						loadProgress -= 3;
						try
						{Thread.sleep(frameDelay/2);
						repaint();
						}catch (InterruptedException ex2){ex2.printStackTrace();}
						if (loadProgress > 0) {
							busy = true;
							continue;
						}
						else if (loadProgress < 0) {
							loadProgress = 0;
							slideIn = true;
							listTop = 0;
							if (photoScreen) {
								state = 3;
							} else {
								state = 2;
							}
							busy = false;
							continue;
						}
					}
					busy = false;
					if (bobRising) {
						bobOffset++;
						try
						{Thread.sleep(2 * frameDelay);
						repaint();
						}catch (InterruptedException ex2){ex2.printStackTrace();}
					}
					if (bobOffset >= 5) {
						bobRising = false;
					}
					if (!bobRising) {
						bobOffset--;
						try
						{Thread.sleep(2 * frameDelay);
						repaint();
						}catch (InterruptedException ex2){ex2.printStackTrace();}
					}
					if (bobOffset <= 0) {
						bobRising = true;
					}
					break;
				case 7: // sound settings
					// Target is 2.5 menu lines; closing returns to the in-game menu during a game,
					// else to the main menu.
					if (slideIn && loadProgress <= (5 * TextRenderer.menuLineHeight) / 2) {
						if (loadProgress + 3 > (5 * TextRenderer.menuLineHeight) / 2) {
							loadProgress = (5 * TextRenderer.menuLineHeight) / 2;
						} else {
							loadProgress += 3;
						}
						if (loadProgress > (5 * TextRenderer.menuLineHeight) / 2) {
							loadProgress = (5 * TextRenderer.menuLineHeight) / 2;
						}
						if (loadProgress < (5 * TextRenderer.menuLineHeight) / 2) {

							try
							{
								Thread.sleep(frameDelay);
								repaint();
								busy = true;
							}
							catch (InterruptedException ex2){ex2.printStackTrace();}
						} else {
							busy = false;
						}
					} else if (!slideIn && loadProgress >= 0) {
						loadProgress -= 3;

						try
						{Thread.sleep(frameDelay);
						repaint();
						busy = true;}
						catch (InterruptedException ex2){ex2.printStackTrace();}
						if (loadProgress < 0) {
							slideIn = true;
							loadProgress = 0;
							busy = false;
							if (photoScreen){
								state = 3;
							} else
							{state = 2;}

						}
					}
					if (animating) {
						try
						{Thread.sleep(frameDelay);
						repaint();}
						catch (InterruptedException ex2){ex2.printStackTrace();}
					}
					if (bobRising) {
						bobOffset++;
						if (!animating && loadProgress >= (5 * TextRenderer.menuLineHeight) / 2) {
							try
							{Thread.sleep(frameDelay);
							repaint();}
							catch (InterruptedException ex2){ex2.printStackTrace();}
						}
					}
					if (bobOffset >= bobLimit) {
						bobRising = false;
					}
					if (!bobRising) {
						bobOffset--;
						if (!animating && loadProgress >= (5 * TextRenderer.menuLineHeight) / 2) {
							try
							{Thread.sleep(frameDelay);
							repaint();}
							catch (InterruptedException ex2){ex2.printStackTrace();}
						}
					}
					if (bobOffset <= 0) {
						bobRising = true;
					}
					break;
				case 8: // game on

					// Checked in priority order: closing box, flash, photo pan, opening box, then
					// idle work such as loading an entry and the shot and choice animations.
					if (fading) {
						if (animStep >= 1) {
							repaint();
							try
							{Thread.sleep(sleepShort);}
							catch (InterruptedException ex){ex.printStackTrace();}
							// One step per sleepShort, so paint shows the box closing through the
							// same steps it opened.
							animStep--;
						} else if (animStep < 1) {
							// Box gone: introPending and needsScenario make the idle branch load
							// the next entry and paint start its reveal.
							animStep = 0;
							repaint();
							fading = false;
							introPending = true;
							needsScenario = true;
							// pendingShift means the speaker changes. Loading is skipped, and the
							// photo pan runs with replyPart 1 so the reply is shown after it.
							if (pendingShift) {
								shifting = true;
								needsScenario = false;
								replyPart = 1;
							}
						}
					} else if (flashActive) {
						// Flash lasts 100 ms; the shot sound plays only with soundMode 2 and music
						// on.
						repaint();
						if (soundPlaying && soundOn && soundMode == 2) {
							SoundPlayer.playShot();
						}
						try
						{Thread.sleep(100);}
						catch (InterruptedException ex2){ex2.printStackTrace();}
						flashActive = false;
						repaint();
					} else if (shifting) {
						if (scrollRight) {
							if (scrollOffset>0) {
								// Each frame moves scrollMax/10, so a 160-pixel range takes 10
								// frames; passing either end is clamped on the next pass.
								scrollOffset=scrollOffset-(scrollMax/10);
								repaint();
							} else{
								scrollOffset=0;scrollRight=false;
								repaint();
							}
						}
						if (scrollLeft) {if (scrollOffset<scrollMax) {
							scrollOffset=scrollOffset+(scrollMax/10);
							repaint();
						} else{scrollOffset=scrollMax;scrollLeft=false;
						repaint();}
						}
						// Pan done: the box opens from animStep 1 directly, bypassing paint's
						// introPending step.
						if (!scrollRight && !scrollLeft) {
							shifting = false;
							animStep = 1;
							introPending = false;
							revealing = true;
						} else {
							try
							{Thread.sleep(frameDelay);}
							catch (InterruptedException ex2){ex2.printStackTrace();}
						}
					} else if (revealing) {
						// Opening the box advances animStep from 1 to 7. At step 6 it holds until
						// every line is revealed. For the two-part 'D' view, the prompt lines
						// (firstTextReveal) are revealed first, then the choice lines (reveal).
						if (animStep < 7) {

							// Steps 1 to 5 take one frame each.
							if (animStep != 6) {
								repaint();
								try
								{Thread.sleep(sleepShort);}
								catch (InterruptedException ex2){ex2.printStackTrace();}
							} else if (animStep == 6) {
								// reveal the text line by line

								if (choiceType == 'D' && stageCount > 1
										&& replyPart == 0) {
									if (firstTextReveal < firstTextLines) {
										firstTextReveal++;
										repaint();
										try
										{Thread.sleep(sleepShort*2);}
										catch (InterruptedException ex2){ex2.printStackTrace();}
										continue;
									} else if (reveal < (scenarioLines[dialogueIds[2 * choiceSlot + replyPart]].length)) {
										reveal++;
										repaint();
										try
										{Thread.sleep(sleepShort*2);}
										catch (InterruptedException ex49){ex49.printStackTrace();}
										continue;
									}
								} else {
									if (reveal < (scenarioLines[dialogueIds[2 * choiceSlot
											+ replyPart]].length)) {reveal++;repaint();
											try{Thread.sleep(sleepShort*2); }
											catch (InterruptedException e){e.printStackTrace();}
											continue;}
								}

							}
							// Reached at step 6 only when every line is shown, so the text is
							// complete before the arrows appear.
							animStep++;

						} else {
							// Fully open. A multi-stage 'D' prompt starts a fresh 30-second
							// countdown: CountdownTask is scheduled every 1000 ms from now,
							// replacing any earlier timer.
							revealing = false;
							if (stageCount > 1 && choiceType == 'D' && replyPart == 0){
								if (timer != null) timer.cancel();
								timer = new Timer();
								timer.schedule(new CountdownTask(), 0, 1000);
								CountdownTask.paused = false;
								CountdownTask.running = true;
								CountdownTask.secondsLeft = 30;}
						}
					} else if (!revealing && !fading && !shifting) {
						// Loads the entry at scenarioIndex and sets up its option tables; continue
						// restarts the loop when an entry is passed through.
						if (needsScenario && !revealing && !fading) {

							// A fresh array is needed because text pages replace scenarioFields
							// with wrapped lines of other lengths.
							scenarioFields = new String[40];
							shotOffset = 0;

							try
							{System.out.println(scenarioEntries[scenarioIndex]);
							splitScenarioFields(scenarioEntries[scenarioIndex]);}
							catch (Exception p){p.printStackTrace();}
							replyPart = 0;
							choiceSlot = 0;
							reveal = 0;
							firstTextReveal = 0;
							// Fields: 0 scenarioIndex, 1 photo letter, 2 type, 3 extraParam, 4
							// stageCount, 5 speaker letters two per option, then stageCount jump
							// targets and 2*stageCount dialogue ids.
							choiceType = scenarioFields[2].charAt(0);
							scenarioIndex = Integer.parseInt(scenarioFields[0]);
							photoLetter = scenarioFields[1].charAt(0);
							extraParam = Integer
							.parseInt(scenarioFields[3]);
							stageCount = Integer
							.parseInt(scenarioFields[4]);
							// '%' targets of later entries return here, so 'V' lists are not
							// remembered.
							if (choiceType != 'V')
							{
								lastChoice = scenarioIndex;
							}
							System.out.println("before " + lastChoice);
							// 'D', 'C' and 'R' entries load /obr<letter>.png only when the letter
							// changed and is not '%'.
							if ((choiceType == 'D'
								|| choiceType == 'C' || choiceType == 'R')
									&& photoLetter != prevPhotoLetter && choiceType != 'F' && photoLetter != '%')
							{
								photoImage = null;
								System.gc();

								try
								{
									photoImage = Image
									.createImage("/obr"
											+ photoLetter + ".png");
									// Example: a 400-pixel photo on a 240 screen gives 80.
									shotRange = (photoImage
											.getWidth() - screenWidth) / 2;
								}
								catch (IOException ex)
								{ex.printStackTrace();}
								prevPhotoLetter = photoLetter;
							}
							// A hint number is taken from field 9 only on single-stage 'D' entries
							// and only when it has two or more characters.
							if (choiceType == 'D' && stageCount == 1 && (scenarioFields[9].length() > 1))
							{
								hintIndex = Integer.parseInt(scenarioFields[9]);
							}
							for (int i = 0; i < stageCount; i++)
							{
								// letterCodes[2*i] is the speaker of stage i's prompt and
								// letterCodes[2*i+1] the speaker of its reply. This matches
								// dialogueIds[2*i] and [2*i+1]. stageCount above 5 overflows
								// jumpTargets.
								letterCodes[i * 2] = scenarioFields[5]
								.charAt(i * 2);
								letterCodes[i * 2 + 1] = scenarioFields[5]
								                                        .charAt(i * 2 + 1);
								if (scenarioFields[i + 6].compareTo("%") == 0) {jumpTargets[i] = lastChoice;} else {
									jumpTargets[i] = Integer.parseInt(scenarioFields[i + 6]);}
								dialogueIds[i * 2] = Integer
								.parseInt(scenarioFields[6
								                         + stageCount + i * 2]);
								dialogueIds[i * 2 + 1] = Integer
								.parseInt(scenarioFields[6
								                         + stageCount + i * 2 + 1]);
							}
							// Prints the first line of each referenced dialogue to the console.
							for (int i = 0; i < 2 * stageCount; i++)
							{
								System.out.println(scenarioLines[dialogueIds[i]][0] + " " + scenarioLines[dialogueIds[i]][0].length());

							}
							// A 'D' entry whose first prompt is "(-) " is passed through: marked
							// visited, then the loop continues at its first jump target without
							// drawing.
							if ((choiceType == 'D')
									&& (scenarioLines[dialogueIds[0]][0]
									                                  .compareTo("(-) ") == 0))
							{
								if (choiceCounts[scenarioIndex] == 0) choiceCounts[scenarioIndex]++; 
								scenarioIndex = jumpTargets[0];
								needsScenario = true;
								continue;
							}
							// The photo and photo.png load only when the letter changed; shotStage
							// 1 starts the sweep below.
							if (choiceType == 'A') // shot
							{
								if (photoLetter != prevPhotoLetter)
								{
									if (photoLetter != '%')
									{
										photoImage = null;
										try
										{
											photoImage = Image
											.createImage("/obr"
													+ photoLetter + ".png");
											shotRange = (photoImage
													.getWidth() - screenWidth) / 2;
										}
										catch (IOException ex)
										{ex.printStackTrace();}
										prevPhotoLetter = photoLetter;
									}
									// shotImage loads once and is kept for later shooting scenes.
									if (shotImage == null){
										try
										{
											shotImage = Image
											.createImage("/photo.png");
										}
										catch (IOException ex)
										{ex.printStackTrace();}
									}
								}
								shotStage = 0;
								hitFlag = false;
								hitFlag2 = false;
								shotStage = 1;
							}
							// 'R' shows the option chosen by an earlier entry's count; a "(-) "
							// option jumps on without drawing.
							if (choiceType == 'R')
							{
								if (choiceCounts[scenarioIndex] == 0) choiceCounts[scenarioIndex]++; 
								// A visit sets a count to 1 and picking option k adds k, so an
								// earlier pick of option 1 gives count 2 and shows slot 2; an
								// unvisited entry gives slot 0.
								choiceSlot = choiceCounts[extraParam];

								if (scenarioLines[dialogueIds[2
								                              * choiceSlot + replyPart]][0]
								                                                     .compareTo("(-) ") == 0)
								{
									scenarioIndex = jumpTargets[choiceCounts[extraParam]];
									System.out.println("Sprawdzam klatke: " + scenarioEntries[extraParam]);
									System.out.println("W klatce wynik: " + choiceCounts[extraParam]);
									continue;
								}
							}
							// Marks the first visit, so a later pick adds to 1.
							if (choiceCounts[scenarioIndex] == 0) choiceCounts[scenarioIndex]++;
							// Visits walk through slots 0, 1, 2: the first visit shows slot 0 and
							// raises the count to 2, the second slot 1 and 3, and the count then
							// stays 3 so later visits repeat slot 2.
							if (choiceType == 'V') // question list
							{
								lastChoice = scenarioIndex;
								choiceSlot = choiceCounts[scenarioIndex]-1;
								System.out.println("aktualny wybor: " + choiceSlot);
								if (choiceCounts[scenarioIndex] < 3)choiceCounts[scenarioIndex]++;

								if (scenarioLines[dialogueIds[2 * choiceSlot + replyPart]][0].compareTo("(-) ") == 0)
								{
									scenarioIndex = jumpTargets[choiceSlot];
									needsScenario = true;
									continue;
								}
							}

							// Computed only while 0, so it keeps the width of the first photo
							// shown.
							if (scrollMax == 0) {scrollMax = (photoImage.getWidth()-screenWidth);}
							needsScenario = false;
							System.gc();
							replyPart = 0;

							// A prompt speaker different from the last one pans the photo first,
							// right if it is panned, else left, except for entry 1.
							if  (lastLetter != letterCodes[2 * choiceSlot + replyPart]) {

								if (scrollOffset > 0) {scrollRight = true;} else {scrollLeft = true;}
								if (scenarioIndex != 1) {
									replyPart = 0;
									pendingShift = false;
									shifting = true;
									continue;
								}
							}
							repaint();
						}
						// At one second left the current option is chosen by calling keyPressed on
						// this thread, as if fire were pressed.
						if (CountdownTask.secondsLeft == 1) {CountdownTask.finish();                   keyPressed(KEY_NUM5);}
						// Finished shot: a hit on both flags goes to jumpTargets[0], anything else
						// to jumpTargets[1], with the box reset to open again.
						if (choiceType == 'A' && shotStage >= 6)
						{
							if (hitFlag && hitFlag2)
							{
								scenarioIndex = jumpTargets[0];
								needsScenario = true;
								state = 8;
								animStep = 0;
								reveal = 0;
								firstTextReveal = 0;
								introPending = true;
								shotStage = 0;

							} else
							{
								scenarioIndex = jumpTargets[1];
								needsScenario = true;
								state = 8; //game
								shotStage = 0;
								animStep = 0;
								reveal = 0;
								firstTextReveal = 0;
								introPending = true;
							}
							continue;
						}
						// Sweep: shotOffset moves 7*speedFactor per shotDelay and turns at
						// ±shotRange, so with range 80 it runs 0, 7, ..., 84, then down to -84.
						if ((choiceType == 'A') && shotStage > 0 && shotStage < 3)
						{
							if (bobRising)
							{
								shotOffset = shotOffset + (7*speedFactor);
								try
								{
									Thread.sleep(shotDelay);
									repaint();
								}
								catch (InterruptedException ex2)
								{ex2.printStackTrace();}

							}
							// bobRising serves as the sweep direction here.
							if (shotOffset >= shotRange)
							{
								bobRising = false;
							}
							if (!bobRising)
							{
								shotOffset = shotOffset - (7*speedFactor);
								try
								{
									Thread.sleep(shotDelay);
									repaint();
								}
								catch (InterruptedException ex2)
								{ex2.printStackTrace();}
							}
							if (shotOffset <= -shotRange)
							{
								bobRising = true;
							}
						}
						// Choice pulse: shotOffset runs 0 to 5 and back at twice frameDelay,
						// driving arrow size and tint.
						if ((stageCount > 1)
								&& (choiceType == 'D' || choiceType == 'C' || choiceType == 'G')
								&& replyPart == 0)
						{

							if (bobRising)
							{
								shotOffset++; 
								try
								{
									Thread.sleep(frameDelay << 1);
									repaint();
								}
								catch (InterruptedException ex2)
								{ex2.printStackTrace();}
							}

							if (shotOffset >= 5)
							{
								bobRising = false;
							}
							if (!bobRising)
							{
								shotOffset--;
								try
								{
									Thread.sleep(frameDelay << 1);
									repaint();
								}
								catch (InterruptedException ex2)
								{ex2.printStackTrace();}
							}
							if (shotOffset <= 0)
							{
								bobRising = true;
							}
						}
					}
					break;
				case 10: // final text of the story
					// Fixed at one text line, so the panel opens to two lines in total.
					listTop = TextRenderer.textLineHeight;
					if (slideIn && loadProgress < listTop) {
						if (loadProgress + 3 > listTop) {
							loadProgress = listTop;
						} else {
							loadProgress += 3;
						}
						if (loadProgress > listTop) {
							loadProgress = listTop;
						}
						try
						{repaint();
						Thread.sleep(frameDelay/2);}
						catch (InterruptedException ex2){ex2.printStackTrace();}
						busy = true;
						continue;
					} else if (!slideIn && loadProgress >= 0) {

						loadProgress -= 3;

						try
						{
							repaint();
							Thread.sleep(frameDelay/2);}
						catch (InterruptedException ex2){ex2.printStackTrace();}
						if (loadProgress > 0) {
							busy = true;
							continue;
						}
						else if (loadProgress < 0) {

							// Closing returns to the main menu with the same resets as leaving
							// from the in-game menu.
							if (photoMode == 1){
								try
								{
									titleImage = null;
									titleImage = Image.createImage("/title.png");
								}
								catch (IOException ex)
								{ex.printStackTrace();}
							}
							state = 2;
							loadProgress = 0;
							listTop = 0;
							scenarioIndex = 1;
							busy = false;
							needsScenario = true;
							photoScreen = false;
							slideIn = true;
							state = 2;
						}
					}


					busy = false;
					if (bobRising) {
						bobOffset++;
						try
						{
							repaint();
							Thread.sleep(2 * frameDelay);}
						catch (InterruptedException ex2){ex2.printStackTrace();}
					}
					if (bobOffset >= 5) {
						bobRising = false;
					}
					if (!bobRising) {
						bobOffset--;
						try
						{ repaint();
						Thread.sleep(2 * frameDelay);}
						catch (InterruptedException ex2){ex2.printStackTrace();}
					}
					if (bobOffset <= 0) {
						bobRising = true;
					}
					break;
			}
		}
		// The player is released only when sound was configured.
		if (soundMode > 0) {
			soundPlaying = false;
			SoundPlayer.close();
		}
		// The timer is cancelled only while the countdown is marked running.
		if (CountdownTask.running) timer.cancel();
		owner.exit();
	}

	/**
	 * Does nothing while busy. Device codes are first remapped per phoneModel; the switch then
	 * treats -5 as fire, -4 right, -3 left, -2 down, -1 up and -7 star alongside the number keys,
	 * and accepts the Canvas LEFT, RIGHT, UP, DOWN and FIRE constants that pointerPressed passes
	 * in.
	 */
	public final void keyPressed(int keyCode) {		
		TextRenderer.colorRow = 0;
		if (!busy) { 
			// map device-specific soft and navigation keys to number keys
			if ((phoneModel.compareTo("sim")==0) && (keyCode== -4)) keyCode = KEY_STAR;
			if ((phoneModel.compareTo("sh")==0) && (keyCode==-22 || keyCode == -21)) keyCode = KEY_STAR;
			// On "mot", -5 becomes right, -1 up, -6 down, -2 left and -20 fire.
			if ((phoneModel.compareTo("mot")==0))
			{
				if (keyCode==-22 || keyCode == -21) keyCode = KEY_STAR;
				if (keyCode == -5) keyCode = KEY_NUM6;
				if (keyCode == -1) keyCode = KEY_NUM2;
				if (keyCode == -6) keyCode = KEY_NUM8;
				if (keyCode == -2) keyCode = KEY_NUM4;
				if (keyCode == -20) keyCode = KEY_NUM5;
			}

			if ((phoneModel.compareTo("sam")==0))
			{
				if (keyCode == -5) keyCode = KEY_NUM5;
				if (keyCode == -1) keyCode = KEY_NUM2;
				if (keyCode == -2) keyCode = KEY_NUM8;
				if (keyCode == -3) keyCode = KEY_NUM4;
				if (keyCode == -4) keyCode = KEY_NUM6;
			}		           
			switch (state)
			{
				// Any key after loading leaves the hint; loadProgress 0 starts the next panel
				// closed.
				case 1:
					if (loadProgress >= 75)
					{
						// set before state, which the run loop reads first
						slideIn = true;
						busy = false;
						needsReload = true;
						if (soundMode >= 1) { 
							state = 4;
						} else
						{

							state = 2;
						}
						loadProgress = 0;
						repaint();
						return;
					}
					break;
				// Fire starts the music at volume 5 when sound was chosen, and closes the panel.
				case 4:
					switch (keyCode)
					{
						case -5:
						case KEY_NUM5:
							if (soundOn) {

								try
								{
									SoundPlayer.volume = 5;
									SoundPlayer.play();
								}
								catch (MediaException ex)
								{ex.printStackTrace();}
							}
							if (!animating) slideIn = !slideIn;
							break;
						case -4:
						case RIGHT:
						case KEY_NUM6:
							// Left and right both toggle the choice, once the panel is fully open.
							if (loadProgress >= (iconSize + 10 + TextRenderer.menuLineHeight) / 2) {
								soundOn = !soundOn;
							}
							repaint();
							break;

						case -3:
						case LEFT:
						case KEY_NUM4:
							if (loadProgress >= (iconSize + 10 + TextRenderer.menuLineHeight) / 2) {
								soundOn = !soundOn;
							}
							repaint();
							break;

					}
					return;
				// Fire closes the wheel so run acts on the centre item; ignored while a turn runs.
				case 3:
					switch (keyCode)
					{
						case -5:
						case KEY_NUM5:
							System.gc();
							if (!animating) {
								slideIn = !slideIn;
							}
							break;
						case -4:
						case RIGHT:
						case KEY_NUM6:
							// RIGHT brings the right neighbour to the centre; a new turn starts
							// only after the last one ends.
							if (loadProgress >= (iconSize + 10 + TextRenderer.menuLineHeight) / 2 && !animating) {
								slideRight = true;
								animating = true;
							}
							break;
						case -3:
						case LEFT:
						case KEY_NUM4:
							if (loadProgress >= (iconSize + 10 + TextRenderer.menuLineHeight) / 2 && !animating) {
								slideLeft = true;
								animating = true;
							}
							break;
					}
					return;
				case 2:
					switch (keyCode)
					{
						case -5:
						case KEY_NUM5:
							System.gc();
							if (!animating) slideIn = !slideIn;
							break;
						case -4:
						case RIGHT:
						case KEY_NUM6:
							if (loadProgress >= (iconSize + TextRenderer.menuLineHeight + 10) / 2 && !animating) {
								slideRight = true;
								animating = true;
							}
							break;
						case -3:
						case LEFT:
						case KEY_NUM4:
							if (loadProgress >= (iconSize + TextRenderer.menuLineHeight + 10) / 2 && !animating) {
								slideLeft = true;
								animating = true;
							}
							break;
					}
					return;
				case 9:
					switch (keyCode)
					{
						case -5:
						case KEY_NUM5:
							System.gc();
							if (!animating) {
								slideIn = !slideIn;
							}
							break;
						case -4:
						case RIGHT:
						case KEY_NUM6:
							if (loadProgress >= (iconSize + TextRenderer.menuLineHeight + 10) / 2 && !animating) {
								slideRight = true;
								animating = true;
							}
							break;
						case -3:
						case LEFT:
						case KEY_NUM4:
							if (loadProgress >= (iconSize + TextRenderer.menuLineHeight + 10) / 2 && !animating) {
								slideLeft = true;
								animating = true;
							}
							break;
					}
					return;
				// Fire closes the page and hides the up arrow.
				case 5:
				case 6:
					switch (keyCode)
					{
						case -5:
						case KEY_NUM5:
							System.gc();
							if (!animating) {
								slideIn = !slideIn;
							}
							showHints = false;
							break;
						case -2:
						case DOWN:
						case KEY_NUM8:
							// Scrolls a line at a time while text remains below the window.
							if (listScroll < listLength - (screenHeight/3 << 1)) {
								listScroll += TextRenderer.textLineHeight;
								repaint();
								showHints = true;
							} break;
						case -1:
						case UP:
						case KEY_NUM2:
							// The condition reduces to listScroll > 0, so up only scrolls back
							// toward the start.
							if (screenHeight/2-screenHeight/3-listScroll < screenHeight/2-screenHeight/3) {
								listScroll -= TextRenderer.textLineHeight;
								if (listScroll==0) showHints = false;
								repaint();
							} break;
					}
					return;
				case 7:
					switch (keyCode)
					{
						case -5:
						case KEY_NUM5:
							// Fire closes the panel only on row 0.
							if (menuCursor == 0) {
								System.gc();
								if (!animating) {
									slideIn = !slideIn;
								}
							}
							break;
						case -4:
						case RIGHT:
						case KEY_NUM6:
							// Row 1 toggles the music: starting plays at volume 5, stopping sets
							// volume 0.
							if (menuCursor == 1 && soundMode >= 1) {

								if (!soundPlaying) {
									soundOn = !soundOn;
									try
									{
										SoundPlayer.volume = 5;
										SoundPlayer.play();
										soundPlaying = true;
										soundOn = true;
									}
									catch (MediaException ex)
									{ex.printStackTrace();}

								} else {

									soundOn = false;
									soundPlaying = false;
									SoundPlayer.stop();
									SoundPlayer.volume = 0;

								}
							}

							// Row 2 raises the volume to at most 10 and sets the player level to
							// volume*10, so 7 gives 70.
							if (menuCursor == 2 && soundMode >= 1 && soundPlaying) {
								if (SoundPlayer.volume < 10) {
									SoundPlayer.volume++;
								}
								SoundPlayer.volumeControl.setLevel(SoundPlayer.volume * 10);
							}
							// Row 2 while silent starts the music at volume 1.
							if (menuCursor == 2 && soundMode >= 1 && !soundPlaying) {
								soundOn = true;
								soundPlaying = true;
								SoundPlayer.volume = 1;
								try
								{SoundPlayer.play();}
								catch (MediaException ex)
								{ex.printStackTrace();}
								if (soundMode == 2) {SoundPlayer.volume = 1;}
							}
							break;
						case -3:
						case LEFT:
						case KEY_NUM4:
							if (menuCursor == 1 && soundMode >= 1) {

								if (!soundPlaying) {

									soundOn = !soundOn;
									try
									{
										SoundPlayer.volume = 5;
										SoundPlayer.play();
										soundPlaying = true;
										soundOn = true;
									}
									catch (MediaException ex)
									{ex.printStackTrace();}

								} else {

									soundOn = false;
									soundPlaying = false;
									SoundPlayer.stop();
									SoundPlayer.volume = 0;

								}
							}
							// Lowering to 0 stops the music and turns sound off.
							if (menuCursor == 2 && soundMode >= 1 && soundPlaying) {

								if (SoundPlayer.volume > 0) {
									SoundPlayer.volume--;
								}
								SoundPlayer.volumeControl.setLevel(SoundPlayer.volume * 10);
								if (SoundPlayer.volume == 0) {

									soundOn = false;
									soundPlaying = false;
									SoundPlayer.stop();
									SoundPlayer.volume = 0;
								}
							}
							break;

						// Down lowers menuCursor because row 0 is drawn lowest; up raises it to at
						// most 2.
						case -2:
						case DOWN:
						case KEY_NUM8:
							if (menuCursor > 0) {
								menuCursor--;
							}
							break;
						case -1:
						case UP:
						case KEY_NUM2:
							if (menuCursor < 2) {
								menuCursor++;
							}
							break;
					}
					repaint();
					return;
				case 8: // reading key presses in the game
					// Input counts only when the scene is idle: no entry to load, no pan, and no
					// box opening or closing.
					if (!needsScenario && !shifting && !revealing && !fading) {
						if (choiceType == 'A') {
							if (!introHint3) {
								switch (keyCode) {
									case -5:
									case KEY_NUM5:

										System.out.println("Strzal: " + shotStage);

										// The flash always shows. An offset within 14 pixels of
										// centre is a hit, setting both flags and jumping to stage
										// 4; otherwise stage 6 ends the scene.
										if (shotStage == 1) {
											flashActive = true;
											if (screenWidth / 2 + shotOffset >= screenWidth / 2 - 14
													&& screenWidth / 2 + shotOffset <= screenWidth / 2 + 14) {
												shotStage = 4;
												hitFlag = true;
												hitFlag2 = true;
												return;
											}
											shotStage = 6;
											return;
										}
										// A second-stage shot also counts when the sweep is within
										// one text line of centre and the first shot hit.
										if (shotStage == 2 && screenHeight / 2 - shotRange + shotOffset >= screenHeight / 2
												- TextRenderer.textLineHeight
												&& screenHeight / 2 - shotRange + shotOffset <= screenHeight / 2
												+ TextRenderer.textLineHeight
												&& hitFlag) {
											hitFlag2 = true;
										}
										if (hitFlag && hitFlag2 && shotStage == 2) {
											shotStage = 4;
											repaint();
											return;
										}

										// Each press advances one stage with the offset reset; at
										// stages 3 and 5 a "(-) " dialogue skips to 6. After a
										// hit: 4, then 5, then 6, where run takes jumpTargets[0].
										shotStage++;
										System.out.println("strzal " + shotStage);
										shotOffset = 0;
										if (shotStage != 5 && shotStage != 3) {
											break;
										}
										if (scenarioLines[dialogueIds[shotStage]][0]
												.compareTo("(-) ") == 0) {
											shotStage = 6;
											return;
										}
										if (shotStage < 6)
											repaint();
										break;
									default:
										break;
								}
								return;
							}
							// The key that dismisses hint 3 does nothing else.
							introHint3 = false;
							System.gc();
						} else if (introHint1) {
							// These keys only dismiss the hint; hint 2 appears only on multi-stage
							// entries.
							introHint1 = false;
						} else if (introHint2 && stageCount > 1) {
							introHint2 = false;
						} else {
							switch (keyCode) {
								case -7:
								case KEY_STAR:
									// Star pauses the countdown and opens the in-game menu, which
									// can resume at animStep 7.
									CountdownTask.paused = true;
									slideIn = true;
									state = 3;
									break;
								case -5:
								case KEY_NUM5:
									// Speaker of the text being left, compared later to decide on
									// a pan.
									if (choiceType != 'A') {lastLetter = letterCodes[2 * choiceSlot + replyPart];}
									// A timed choice is made, so the countdown stops.
									if (stageCount > 1 && choiceType != 'V' && choiceType != 'A') {
										CountdownTask.running = false;
										if (timer != null) timer.cancel();
									}
									// Second press, on the reply: 'R' jumps by the stored count,
									// others by the chosen option's target. Target 0 ends the
									// story in state 10; otherwise fading closes the box and run
									// loads the next entry.
									if (replyPart == 1) {
										if (choiceType == 'R') {
											scenarioIndex = jumpTargets[choiceCounts[extraParam]];
											fading = true;
											pendingShift = false;
											break;
										}
										scenarioIndex = jumpTargets[choiceSlot];
										pendingShift = false;
										fading = true;
										if (scenarioIndex == 0) {
											slideIn = true;
											photoScreen = false;
											state = 10;
											break;
										}
										state = 8;
										return;
									}
									// First press switches to the reply; animStep 5 keeps the box,
									// so only name, face and text are redrawn and revealed.
									replyPart = 1;
									animStep = 5;
									reveal = 0;
									firstTextReveal = 0;
									repaint();
									revealing = true;
									// 'F' shows this reply as the final text.
									if (choiceType == 'F') // end of the story
									{
										slideIn = true;
										photoScreen = false;
										state = 10;
										break;
									}
									// Adds the chosen slot to this entry's count, which 'R'
									// entries read later.
									if (choiceType != 'V'){choiceCounts[scenarioIndex] += choiceSlot;}
									// A "(-) " reply is skipped: the box closes from step 7 and
									// the jump follows at once.
									if (scenarioLines[dialogueIds[2 * choiceSlot + replyPart]][0].compareTo("(-) ") == 0) {
										if (choiceType == 'R') {
											scenarioIndex = jumpTargets[choiceCounts[extraParam]];
										} else {scenarioIndex = jumpTargets[choiceSlot];}
										pendingShift = false;
										animStep = 7; fading = true; return;
									}
									// A different reply speaker first closes the prompt box
									// (replyPart 0 during the fade), then run pans and opens the
									// reply through pendingShift.
									if (lastLetter != letterCodes[2 * choiceSlot + replyPart]) {
										if (scrollOffset > 0) {scrollRight = true;} else {scrollLeft = true;}
										replyPart = 0;
										animStep = 7;
										fading = true;
										pendingShift = true;
										return;
									}
									break;
								case -4:
								case RIGHT:
								case KEY_NUM6:

									// Left and right cycle options with wrap-around, so with 3
									// options right from 2 goes to 0 and left from 0 to 2;
									// single-option entries stay at 0.
									if (replyPart == 0 && (choiceType == 'D' || choiceType == 'C' || choiceType == 'G')) {
										if (stageCount > 1 && choiceSlot < stageCount - 1) {
											choiceSlot++;
										} else {
											choiceSlot = 0;
										}
									}

									// A "(-) " option jumps straight to its target.
									if (scenarioLines[dialogueIds[2 * choiceSlot + replyPart]][0].compareTo("(-) ") == 0) {
										scenarioIndex = jumpTargets[choiceSlot];
										needsScenario = true;
										return;
									}
									// A newly chosen option is shown whole, without the line
									// reveal.
									reveal = (scenarioLines[dialogueIds[2 * choiceSlot + replyPart]].length);
									animStep = 7;
									break;
								case -3:
								case LEFT:
								case KEY_NUM4:

									if (replyPart == 0 && (choiceType == 'D' || choiceType == 'C' || choiceType == 'G')) {
										if (stageCount > 1 && choiceSlot > 0) {
											choiceSlot--;
										} else {
											choiceSlot = stageCount - 1;
										}
									}

									if (scenarioLines[dialogueIds[2 * choiceSlot + replyPart]][0].compareTo("(-) ") == 0) {
										scenarioIndex = jumpTargets[choiceSlot];
										needsScenario = true;
										return;
									}
									reveal = (scenarioLines[dialogueIds[2 * choiceSlot + replyPart]].length);
									animStep = 7;
									break;
								// Other keys return without a repaint.
								default:
									return;
							}
						}
						repaint();
					}
					break;
				case 10:
					switch (keyCode)
					{
						case -5:
						case KEY_NUM5:
							System.gc();
							if (!animating)
							{
								slideIn = !slideIn;
							}
							break;
					}
					return;
			}
		}
	}

	/**
	 * Turns taps into keyPressed codes, so the busy check there applies to taps as well.
	 */
	protected final void pointerPressed(int x, int y) {
		// Any tap after loading leaves the hint.
		if (state == 1) {

			if (loadProgress >= 75)
			{
				keyPressed(FIRE);
			}
		} else {
			if (state == 4) {

				if (loadProgress >= (iconSize + TextRenderer.menuLineHeight + 10) / 2) {

					// The centre icon column closes the question; anywhere else toggles, once the
					// panel is open.
					if (x < screenWidth / 2 + iconSize / 2 && x > screenWidth / 2 - iconSize / 2) {

						keyPressed(KEY_NUM5);
					} else {
						keyPressed(LEFT);
					}
				}
				return;
			}
			// Centre column, iconSize wide, is fire; left or right of it turns the wheel.
			if (state == 2) {

				if (x < screenWidth / 2 + iconSize / 2 && x > screenWidth / 2 - iconSize / 2) {

					keyPressed(KEY_NUM5);
				} else if (x < screenWidth / 2 - iconSize / 2) {
					keyPressed(LEFT);
				} else if (x > screenWidth / 2 + iconSize / 2) {
					keyPressed(RIGHT);
				}
			} else if (state == 3) {

				if (x < screenWidth / 2 + iconSize / 2 && x > screenWidth / 2 - iconSize / 2) {

					keyPressed(KEY_NUM5);
				} else if (x < screenWidth / 2 - iconSize / 2) {
					keyPressed(LEFT);
				} else if (x > screenWidth / 2 + iconSize / 2) {
					keyPressed(RIGHT);
				}
			} else if (state == 9) {

				if (x < screenWidth / 2 + iconSize / 2 && x > screenWidth / 2 - iconSize / 2) {

					keyPressed(KEY_NUM5);
				} else if (x < screenWidth / 2 - iconSize / 2) {
					keyPressed(LEFT);
				} else if (x > screenWidth / 2 + iconSize / 2) {
					keyPressed(RIGHT);
				}

			} else if (state == 5) {
				// The left three quarters close the page; the right quarter scrolls up above
				// centre and down below.
				if (x < screenWidth - screenWidth/4) {

					keyPressed(KEY_NUM5);
				}
				else if (x > screenWidth - screenWidth/4 && y < screenHeight/2){keyPressed(UP);}
				else if (x > screenWidth - screenWidth/4 && y > screenHeight/2){keyPressed(DOWN);}
			} else if (state == 6) {
				if (x < screenWidth - screenWidth/4) {

					keyPressed(KEY_NUM5);
				}
				else if (x > screenWidth - screenWidth/4 && y < screenHeight/2){keyPressed(UP);}
				else if (x > screenWidth - screenWidth/4 && y > screenHeight/2){keyPressed(DOWN);}
			} else if (state == 7) {
					// A tap in the band just below centre, where row 0 sits, closes with the
					// cursor on row 0; the middle half above or below centre moves the cursor;
					// side quarters act as left and right on rows 1 and 2.
					if (y > screenHeight/2 + TextRenderer.menuLineHeight && y < screenHeight/2 + 2*TextRenderer.menuLineHeight && menuCursor == 0) {
						keyPressed(KEY_NUM5);
					} else
						if ((x < screenWidth - screenWidth/4) && (x > screenWidth/4) && (y > screenHeight/2)) {
							keyPressed(DOWN);
						} else
							if ((x < screenWidth - screenWidth/4) && (x > screenWidth/4) && (y < screenHeight/2)) {
								keyPressed(UP);

							} else
								if (x > screenWidth - screenWidth/4 && menuCursor > 0) {
									keyPressed(RIGHT);
								} else
									if (x < screenWidth/4 && menuCursor > 0) {
										keyPressed(LEFT);
									}
			} else
			{

				// Any tap closes the final text.
				if (state == 10) keyPressed(KEY_NUM5);
				else if (state == 8) {
					// In the shooting scene any tap fires.
					if (choiceType != 'A') {
						// The back button area opens the in-game menu only when touchScreen is 1,
						// the setting that shows that button.
						if (y > screenHeight-backImage.getHeight() && x > screenWidth - backImage.getWidth() && touchScreen == 1) {
							keyPressed(KEY_STAR);
						}
						else
						{
						// The middle half picks or continues; side quarters change the option on
						// multi-stage entries.
						if ((x > screenWidth/4) && (x < screenWidth - screenWidth/4)) keyPressed(KEY_NUM5); //middle of hint screen
						if (stageCount > 1) {
						if (x < screenWidth/4) keyPressed(LEFT);
						else if (x > screenWidth - screenWidth/4) keyPressed(RIGHT);
						}
						}
					}
					else
					keyPressed(KEY_NUM5);
			}
			}}
	}


}
