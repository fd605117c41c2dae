/*
 * Checks that the difficulty chosen on the options screen carries into a new story game and sets
 * how long the direction input runs.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DifficultyTest extends GameTest {
    @Test
    public void newStoryGameTakesTheDifficultyFromOptions() throws Exception {
        // The tests start on the options screen, so these two keys must leave the options
        // difficulty at 2.
        press(DOWN);
        press(LEFT);
        assertEquals(2, game.optionDifficulty);
        toMainMenu();
        press(FIRE);
        startStoryRound();
        transform();
        assertEquals(2, game.difficulty);

        // At difficulty 2 the direction input lasts 40 frames.
        press('0');
        waitFor(() -> game.stateId == 22, 5);
        // No direction is pressed, so the input runs out; 45 frames leave room past its length.
        waitFor(() -> game.stateId == 16, 45);
        assertEquals(40, getInt(game.board, "inputProgress"));
    }
}
