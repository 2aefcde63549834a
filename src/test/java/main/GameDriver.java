package main;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts main.game in MicroEmulator headless on the test's own classes, with settings of
 * config.txt replaced for that run, and drives its GameCanvas through keyPressed and
 * pointerPressed.
 */
final class GameDriver {

	/**
	 * Key codes passed straight to keyPressed.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;

	final GameCanvas canvas;
	/**
	 * Read when startWith builds the driver, after the canvas shows, so it is the MIDlet of this
	 * run that waitDestroyed waits on.
	 */
	private final MIDlet midlet = MIDletBridge.getCurrentMIDlet();
	/**
	 * Only one game runs at a time, since the emulator and the game's statics are shared.
	 */
	private static GameDriver running;
	/**
	 * Written next to the test classes, where the game's resource lookup reads it; deleted again
	 * when the run ends.
	 */
	private static final File override = new File(classesDir(), "config.txt");
	private static final File story = new File(classesDir(), "scenario.txt");

	private GameDriver(GameCanvas canvas) {
		this.canvas = canvas;
	}

	/** Starts the game; each setting is "name=value" and replaces that line of config.txt. */
	static GameDriver start(String... settings) throws Exception {
		return startWith(configWith(settings));
	}

	/** Starts the game with this scenario.txt, its entries. */
	static GameDriver startWithStory(String entries) throws Exception {
		if (running != null) running.stop();
		// configWith deletes scenario.txt, so it must run before the story is written.
		String config = configWith();
		FileOutputStream out = new FileOutputStream(story);
		out.write(entries.getBytes("UTF-8"));
		out.close();
		return startWith(config);
	}

	/** Starts the game with this config.txt. */
	static GameDriver startWith(String config) throws Exception {
		// a test that failed left its game running
		if (running != null) running.stop();
		FileOutputStream out = new FileOutputStream(override);
		out.write(config.getBytes("UTF-8"));
		out.close();
		// The system class loader lets the test read and set the same statics the game uses.
		Headless.main(new String[] { "--appclassloader", "system", "main.game" });
		long end = System.currentTimeMillis() + 5000;
		while (!(Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas)) {
			assertTrue("the game's canvas is shown", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		running = new GameDriver((GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent());
		return running;
	}

	static String configWith(String... settings) throws Exception {
		// Stale overrides go first, so /config.txt below is the packaged file.
		override.delete();
		story.delete();
		InputStream in = GameDriver.class.getResourceAsStream("/config.txt");
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		for (int b = in.read(); b >= 0; b = in.read()) bytes.write(b);
		in.close();
		String config = new String(bytes.toByteArray(), "UTF-8");
		for (String setting : settings) {
			String name = setting.substring(0, setting.indexOf('=') + 1);
			// The setting is a regex replacement, so "$" or "\" in its value is read as a group
			// reference. The name ends with "=", so only a line starting with exactly that name is
			// replaced, and only the first. A name not found changes nothing.
			config = config.replaceFirst("(?m)^" + name + ".*$", setting);
		}
		return config;
	}

	/** Ends the run loop, as the main menu's Exit does, and waits for the MIDlet to go. */
	void stop() throws Exception {
		game.main_game_running = false;
		waitDestroyed();
	}

	void waitDestroyed() throws Exception {
		waitFor("the MIDlet is destroyed", () -> MIDletBridge.getMIDletContext(midlet) == null);
		// Removed once the game is gone, so the next run reads the packaged files.
		override.delete();
		story.delete();
		running = null;
	}

	static File classesDir() {
		try {
			return new File(GameDriver.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Condition condition) throws Exception {
		// Polls every 10 ms; after 15 s the assert fails the test.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.holds()) {
			assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	void waitState(int state) throws Exception {
		// busy must be clear as well, so a state still in its transition does not count.
		waitFor("state " + state, () -> get("state") == state && !getFlag("busy"));
	}

	/** Waits for the menu panel of the current state to stand open. */
	void waitOpen(int state) throws Exception {
		// loadProgress must be above 0 and unchanged over 120 ms, so the panel has stopped moving.
		waitFor("the panel of state " + state + " is open", () -> get("state") == state && !getFlag("busy")
				&& get("loadProgress") > 0 && get("loadProgress") == settle("loadProgress"));
	}

	private int settle(String name) throws Exception {
		Thread.sleep(120);
		return get(name);
	}

	/** Waits until the wheel of this order array has the icon id in its centre and stands still. */
	void waitCentre(String order, int id) throws Exception {
		// Index 2 is the centre of a five-item wheel.
		waitFor(order + " centres " + id, () -> ((int[]) getObject(order))[2] == id && !getFlag("animating"));
	}

	/** Waits until loading is done and its screen waits for a key. */
	void waitLoaded() throws Exception {
		waitFor("the loading screen waits for a key", () -> get("state") == 1 && get("loadProgress") >= 75);
	}

	/** From the loading screen, a key, to the open sound question. */
	void toSoundQuestion() throws Exception {
		waitLoaded();
		key(FIRE);
		waitOpen(4);
	}

	/** Goes from the loading screen to the sound question, then, music off, to the open main menu. */
	void toMainMenu() throws Exception {
		toSoundQuestion();
		key(FIRE);
		waitOpen(2);
	}

	String menuText(int row, int column) throws Exception {
		return ((String[][]) getObject("menuText"))[row][column];
	}

	/** The lines of the open text page, joined again. */
	String pageText() throws Exception {
		String text = "";
		// Joined with single spaces, the reverse of wrapText's cuts at spaces.
		for (String line : (String[]) getObject("scenarioFields")) text += (text.isEmpty() ? "" : " ") + line;
		return text;
	}

	/** From the open main menu with New game in its centre, starts the story. */
	void newGame() throws Exception {
		key(FIRE);
		waitState(8);
		waitBox();
	}

	/** Waits until a dialogue box, or the shooting scene, stands open and waits for a key. */
	void waitBox() throws Exception {
		waitFor("a box stands open", () -> get("state") == 8 && !getFlag("busy") && !getFlag("needsScenario") && !getFlag("revealing")
				&& !getFlag("fading") && !getFlag("shifting") && get("animStep") == 7);
	}

	/** Waits for the box of the next entry, of this type. */
	void waitEntry(char type) throws Exception {
		waitFor("an entry of type " + type, () -> getObject("choiceType").equals(type));
		waitBox();
	}

	/** Fire, then wait for the next box. */
	void fire() throws Exception {
		key(FIRE);
		waitBox();
	}

	/** The id of the scenario line in the open box. */
	int line() throws Exception {
		// Two ids per choice slot; replyPart picks the prompt line or its reply.
		return ((int[]) getObject("dialogueIds"))[2 * get("choiceSlot") + get("replyPart")];
	}

	/** From the loading screen to the first choice of the story, its hint still shown. */
	void toFirstChoice() throws Exception {
		toMainMenu();
		newGame();
		for (int i = 0; i < 5; i++) fire();
	}

	/** From the loading screen along the warehouse path to the shooting scene, its hint shown. */
	void toShooting() throws Exception {
		toFirstChoice();
		fire();
		key(LEFT);
		// LEFT picks the warehouse path at the first choice.
		for (int i = 0; i < 10; i++) fire();
	}

	void key(int keyCode) {
		canvas.keyPressed(keyCode);
	}

	void tap(int x, int y) {
		canvas.pointerPressed(x, y);
	}

	int get(String name) throws Exception {
		return ((Number) field(name).get(canvas)).intValue();
	}

	boolean getFlag(String name) throws Exception {
		return ((Boolean) field(name).get(canvas)).booleanValue();
	}

	Object getObject(String name) throws Exception {
		return field(name).get(canvas);
	}

	private static Field field(String name) throws Exception {
		Field field = GameCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** What the canvas draws now, at the configured 240x320. */
	int[] screen() {
		// Painted onto an image of its own at the configured size, so the pixels do not depend on
		// the emulator's display.
		Image image = Image.createImage(240, 320);
		Graphics g = image.getGraphics();
		canvas.paint(g);
		int[] rgb = new int[240 * 320];
		image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		return rgb;
	}
}
