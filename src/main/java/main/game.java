package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It makes the GameCanvas current and runs its loop on a thread of its own; the loop
 * goes on while main_game_running is set and calls exit() when it ends.
 */
public final class game extends MIDlet {

	// alpha levels of the display; /trans.png is used only above 2
	static int alphaLevels;
	// volatile, like the GameCanvas fields that its loop waits on: they are set on other threads
	static volatile boolean main_game_running;
	private GameCanvas canvas;

	protected void startApp() {
		// a resume after pauseApp keeps the canvas and its thread
		if (canvas != null) return;
		Display display = Display.getDisplay(this);
		// Read once here; later resumes keep this value.
		alphaLevels = display.numAlphaLevels();
		main_game_running = true;
		canvas = new GameCanvas(this);
		display.setCurrent(canvas);
		// The loop runs on its own thread so that startApp returns to the system at once.
		new Thread(canvas).start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	void exit() {
		// notifyDestroyed does not call destroyApp, so it is called here first.
		destroyApp(true);
		notifyDestroyed();
	}
}
