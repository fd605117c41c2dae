/*
 * Checks sound gating through Menu.toggle. At 0, neither the looping music nor the one-shot
 * feedback sound reaches STARTED. At 255, both do, and Menu.stopAll then stops both.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.media.Player;

import org.junit.Test;

public class MenuTest extends GameTest {
    /**
     * Reads each sound's player field by reflection to see its media state.
     */
    static int state(Menu menu) throws Exception {
        return ((Player) get(menu, "player")).getState();
    }

    @Test
    public void soundOffPlaysNothingAndStopAllStopsWhatPlays() throws Exception {
        Menu.toggle = 0;
        game.music.playLoop();
        game.feedbackSound.playOnce();
        // Only not-STARTED is required, so any other player state passes.
        assertNotEquals(Player.STARTED, state(game.music));
        assertNotEquals(Player.STARTED, state(game.feedbackSound));

        Menu.toggle = 255;
        game.music.playLoop();
        game.feedbackSound.playOnce();
        assertEquals(Player.STARTED, state(game.music));
        assertEquals(Player.STARTED, state(game.feedbackSound));
        Menu.stopAll();
        assertNotEquals(Player.STARTED, state(game.music));
        assertNotEquals(Player.STARTED, state(game.feedbackSound));
    }
}
