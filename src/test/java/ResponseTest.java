/*
 * Fights opponent sheet 4 and checks that a key 3 hit leaves its HP register at 256 while a key 1
 * hit lowers it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResponseTest extends GameTest {
    @Test
    public void opponentFourShrugsOffKicksButNotPunches() throws Exception {
        startCombat(3);
        ScriptRunner opponent = game.board.opponent;
        assertEquals(4, opponent.sheetId);

        strikeUntilHit('3');
        assertEquals(256, opponent.registers[3]);
        strikeUntilHit('1');
        frames(2);
        assertTrue(opponent.registers[3] < 256);
    }
}
