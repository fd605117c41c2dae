import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest extends GameTest {
    @Test
    public void savedProgressIsOfferedAndResumed() throws Exception {
        // What the save prompt stores after level 2: score, difficulty and the next level.
        game.records.writeBits(1234, 52, 0);
        game.records.writeBits(1, 33, 0);
        game.records.writeBits(3, 17, 0);
        game.records.save();
        game.records = new SaveData();

        toMainMenu();
        press(FIRE);
        waitFor(() -> game.stateId == 37, 5);
        assertEquals(3, game.levelNo);
        assertEquals(1, game.difficulty);
        assertEquals(1234, getInt(game, "totalScore"));
        press(LEFT_SOFT);
        waitFor(() -> game.stateId == 48, 5);
        assertEquals(3, game.levelNo);

        // Starting over begins level 1 with the options difficulty and no score.
        game.nextState = 37;
        waitFor(() -> game.stateId == 37, 5);
        press(RIGHT_SOFT);
        waitFor(() -> game.stateId == 48, 5);
        assertEquals(1, game.levelNo);
        assertEquals(0, game.difficulty);
        assertEquals(0, getInt(game, "totalScore"));
    }
}
