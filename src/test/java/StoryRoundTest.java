import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryRoundTest extends GameTest {
    @Test
    public void humanFormWalksCatchesTransformsAndFights() throws Exception {
        toMainMenu();
        press(FIRE);
        waitFor(() -> game.stateId == 48, 5);
        // The story of level 1 takes two pages, then the objective page starts the round.
        press(FIRE);
        assertEquals(0, game.frame);
        press(FIRE);
        assertEquals(1, game.frame);
        press(FIRE);
        leaveIntro(23);

        ScriptRunner human = game.board.player;
        assertEquals(-1, human.sheetId);
        int x = human.registers[1];
        hold('6', 8);
        assertTrue(human.registers[1] > x);
        assertEquals(1, human.registers[0]);

        // An item falling onto the human form is caught in the striking pose.
        byte[] states = (byte[]) get(game.board, "slotStates");
        short[] xs = (short[]) get(game.board, "offsetsX");
        short[] ys = (short[]) get(game.board, "offsetsY");
        byte[] speeds = (byte[]) get(game.board, "slotSpeeds");
        for (int i = 0; i < 5 && game.levelScore == 0; i++) {
            xs[15] = (short) human.registers[1];
            ys[15] = 34;
            speeds[15] = 1;
            states[15] = 0;
            press('3');
            frames(3);
        }
        assertEquals(100, game.levelScore);
        assertEquals(1, game.board.effectCounts[1]);

        // Key 0 does nothing above a quarter HP.
        human.registers[3] = 100;
        press('0');
        assertEquals(23, game.stateId);
        transform();
        assertEquals(0, game.board.player.sheetId);
        assertEquals(256, game.board.player.registers[3]);
        frames(3);
        assertEquals(16, game.stateId);

        // Calling MAT support (#) costs 500 points and is refused below that.
        game.levelScore = 400;
        press('#');
        assertEquals(400, game.levelScore);
        int throwsBefore = game.board.dropCount;
        game.levelScore = 600;
        press('#');
        assertEquals(100, game.levelScore);
        assertEquals(throwsBefore + 1, game.board.dropCount);
    }
}
