/*
 * Opens the hall of fame from the main menu, switches its table cursor both ways and returns with
 * the right soft key.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HallOfFameTest extends GameTest {
    @Test
    public void tablesSwitchAndBackReturns() throws Exception {
        toMainMenu();
        // Two steps left from entry 0 wrap round to entry 5.
        press(LEFT, LEFT);
        press(FIRE);
        waitFor(() -> game.stateId == 9, 5);
        assertEquals(0, getInt(game, "cursor"));
        press(RIGHT);
        assertEquals(1, getInt(game, "cursor"));
        press(LEFT);
        assertEquals(0, getInt(game, "cursor"));
        press(RIGHT_SOFT);
        waitFor(() -> game.stateId == 1, 5);
    }
}
