/*
 * Drives the options screen the game starts on: row one flips sound, row two cycles difficulty,
 * and confirm leads to the title and then to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest extends GameTest {
    @Test
    public void rowsChangeSoundAndDifficultyAndConfirmGoesBack() throws Exception {
        int sound = Menu.toggle;
        press(RIGHT);
        // RIGHT from 0 gives 255, and from 255 it gives 0.
        assertEquals(sound == 0 ? 255 : 0, Menu.toggle);
        press(LEFT);
        assertEquals(sound, Menu.toggle);

        press(DOWN);
        // From difficulty 0, RIGHT walks 1, 2, then wraps to 0, and LEFT from 0 wraps back to 2.
        int[] cycle = { 1, 2, 0 };
        for (int value : cycle) {
            press(RIGHT);
            assertEquals(value, game.optionDifficulty);
        }
        press(LEFT);
        assertEquals(2, game.optionDifficulty);

        // At the first start, confirm leads to the title; from the main menu it returns there.
        press(LEFT_SOFT);
        waitFor(() -> game.stateId == 0, 5);
        press(FIRE);
        waitFor(() -> game.stateId == 1, 5);
        press(LEFT, LEFT, LEFT, LEFT);
        press(FIRE);
        waitFor(() -> game.stateId == 7, 5);
        press(FIRE);
        waitFor(() -> game.stateId == 1, 5);
    }
}
