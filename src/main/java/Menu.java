import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's sound: one MIDP 2.0 Player for the sound resource "/" + id + ".mid". A device
 * without sound leaves it silent.
 */
public final class Menu {
	/** Sound on when non-zero; the options screen flips it between 0 and 255. */
	public static int toggle = 255;
	/** Every Menu made, so stopAll can stop them all. */
	private static Vector made = new Vector();
	private Player player;

	public Menu(int id) {
		try {
			player = Manager.createPlayer("".getClass().getResourceAsStream("/" + id + ".mid"), "audio/midi");
			player.realize();
		} catch (Exception e) {}
		made.addElement(this);
	}

	/** Plays the music from its start, looping. */
	public final void playLoop() {
		play(-1);
	}

	/** Plays the short sound once. */
	public final void playOnce() {
		play(1);
	}

	private void play(int loopCount) {
		if (toggle == 0 || player == null) return;
		try {
			// The loop count can only be set while the player is stopped.
			player.stop();
			player.setMediaTime(0);
			player.setLoopCount(loopCount);
			player.start();
		} catch (Exception e) {}
	}

	public static void stopAll() {
		for (int i = 0; i < made.size(); i++) {
			try {
				((Menu) made.elementAt(i)).player.stop();
			} catch (Exception e) {}
		}
	}
}
