package main;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The music, /music.mid looped through MMAPI, and the gunshot of the shooting scene. volume runs
 * from 0 to 10 and is set on the player as volume * 10.
 */
public final class SoundPlayer {

	static int volume = 5;
	static VolumeControl volumeControl;
	static Player player;

	public SoundPlayer(GameCanvas canvas) {
		try {
			player = Manager.createPlayer(canvas.getClass().getResourceAsStream("/music.mid"), "audio/midi");
			// A loop count of -1 repeats the music without end.
			player.setLoopCount(-1);
			player.realize();
			// The player is realized first, so its VolumeControl can be fetched here.
			volumeControl = (VolumeControl) player.getControl("VolumeControl");
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (MediaException ex) {
			ex.printStackTrace();
		}
	}

	static void play() throws MediaException {
		// The MMAPI level runs from 0 to 100, so volume 5 sets 50.
		volumeControl.setLevel(volume * 10);
		player.start();
		GameCanvas.soundPlaying = true;
	}

	static void stop() {
		try {
			player.stop();
		} catch (MediaException ex) {
			ex.printStackTrace();
		}
	}

	static void close() {
		player.close();
	}

	static void playShot() {
		try {
			// MIDI note 40 for 150 ms, as loud as the music is set.
			Manager.playTone(40, 150, volume * 10);
		} catch (MediaException ex) {
			ex.printStackTrace();
		}
	}
}
