package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's sounds through MMAPI, one at a time: 0 the title music, 1 the toggle click, 2
 * the level music, read from /snd/id.wav. Media errors are swallowed here, since no caller can
 * do anything about them.
 */
public final class SoundPlayer {

	private Player player;
	private byte loaded = -1;

	public final void load(byte id) {
		release();
		try {
			InputStream in = getClass().getResourceAsStream("/snd/" + id + ".wav");
			player = Manager.createPlayer(in, "audio/x-wav");
			player.prefetch();
			loaded = id;
		} catch (Exception e) {
			player = null;
		}
	}

	public final void play(byte id) {
		play(id, 1);
	}

	/**
	 * loops -1 plays until stopped.
	 */
	public final void play(byte id, int loops) {
		if (player == null || loaded != id) {
			load(id);
		}
		try {
			player.stop();
			player.setLoopCount(loops);
			player.start();
		} catch (Exception e) {
		}
	}

	public final boolean isPlaying() {
		return player != null && player.getState() == Player.STARTED;
	}

	public final void stop() {
		try {
			player.stop();
		} catch (Exception e) {
		}
	}

	/**
	 * Stops without going back, so resume goes on from there.
	 */
	public final void pause() {
		stop();
	}

	public final void resume() {
		try {
			player.start();
		} catch (Exception e) {
		}
	}

	/**
	 * Goes back to the start of the loaded sound.
	 */
	public final void reset() {
		try {
			player.setMediaTime(0);
		} catch (Exception e) {
		}
	}

	public final void release() {
		if (player != null) {
			player.close();
			player = null;
			loaded = -1;
		}
	}
}
