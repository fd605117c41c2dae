import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpecialMoveTest extends GameTest {
    @Test
    public void directionsThenAnUnlockedKeyThrowsTheSpecial() throws Exception {
        toMainMenu();
        press(FIRE);
        startStoryRound();
        transform();
        ScriptRunner player = game.board.player;

        // Level 1 locks key 1: the input ends and nothing starts.
        int gauge = player.registers[9];
        specialMove('1');
        waitFor(() -> game.stateId == 16, 5);
        assertEquals(1, player.registers[0]);
        assertTrue(player.registers[9] > gauge - 25);

        // Key 2 starts section 25, which spends gauge and throws the projectile of section 26.
        specialMove('2');
        waitFor(() -> player.callerScript != null, 10);
        assertEquals(26, player.callerScript.registers[0]);
        assertTrue(player.registers[9] <= gauge - 25);

        // Below 25 gauge, key 0 opens no input.
        player.registers[9] = 20;
        frames(12);
        press('0');
        assertEquals(16, game.stateId);
    }
}
