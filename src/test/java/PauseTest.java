/*
 * Pausing on the options screen leaves state 7. Pausing a story round enters state 6, and the left
 * soft key returns to round state 23.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest extends GameTest {
    @Test
    public void pausingARoundShowsThePauseScreen() throws Exception {
        Gamelet.instance.pauseApp();
        frames(2);
        assertEquals(7, game.stateId);

        toMainMenu();
        press(FIRE);
        startStoryRound();
        Gamelet.instance.pauseApp();
        waitFor(() -> game.stateId == 6, 3);
        press(LEFT_SOFT);
        waitFor(() -> game.stateId == 23, 3);
    }
}
