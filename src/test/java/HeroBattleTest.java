/*
 * Fights the first combat opponent as the hero and checks that a punch lowers the opponent's
 * register 3, that key 7 guards, and that the opponent acts by itself while register 9 drains.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HeroBattleTest extends GameTest {
    @Test
    public void punchGuardOpponentAndGauge() throws Exception {
        startCombat(0);
        ScriptRunner player = game.board.player, opponent = game.board.opponent;
        assertEquals(0, player.sheetId);

        strikeUntilHit('1');
        frames(2);
        assertTrue(opponent.registers[3] < 256);

        // The hero takes the key only once it is back in idle section 1.
        waitFor(() -> player.registers[0] == 1, 20);
        view.keyPressed('7');
        frames(3);
        // Register 0 holds the running section, and section 4 is the guard pose.
        assertEquals(4, player.registers[0]);
        view.keyReleased('7');
        frames(3);
        assertNotEquals(4, player.registers[0]);

        // Left alone, the opponent leaves its idle section by itself, and the gauge drains.
        boolean acted = false;
        for (int i = 0; i < 70; i++) {
            frames(1);
            acted |= opponent.registers[0] != 1;
        }
        assertTrue(acted);
        assertTrue(player.registers[9] < 128);
    }
}
