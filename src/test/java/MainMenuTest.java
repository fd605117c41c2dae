/*
 * Checks that main-menu entries wrap round both ways and that combat and survival stay shut until
 * byte 1 of the save data is set.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest extends GameTest {
    @Test
    public void entriesCycleAndCombatAndSurvivalWaitForTheFlag() throws Exception {
        toMainMenu();
        for (int i = 0; i < 7; i++) {
            press(RIGHT);
        }
        assertEquals(0, getInt(game, "cursor"));
        press(LEFT);
        assertEquals(6, getInt(game, "cursor"));

        // Combat and survival are locked on a new save.
        press(RIGHT, RIGHT);
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        frames(2);
        assertEquals(1, game.stateId);

        game.records.setByte((byte) 1, 1);
        // Back on entry 1, combat now opens its grid in state 2.
        press(LEFT);
        press(FIRE);
        waitFor(() -> game.stateId == 2, 5);
    }
}
