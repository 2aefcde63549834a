package main;

import java.util.TimerTask;

/**
 * The 30-second countdown of a multi-choice prompt, run once a second by GameCanvas's timer.
 * GameCanvas.run() takes the highlighted choice when it reads 1 second left.
 */
public final class CountdownTask extends TimerTask {

	static volatile int secondsLeft = 30;
	// the in-game menu holds the count
	static boolean paused = false;
	static boolean running = false;

	/**
	 * Runs on the timer's own thread about once a second; the count moves only while running is
	 * set and paused is clear.
	 */
	public void run() {
		if (running && !paused) secondsLeft--;
	}

	/** Ends the count and moves secondsLeft off 1, so the choice is taken once. */
	static void finish() {
		running = false;
		secondsLeft = 0;
	}
}
