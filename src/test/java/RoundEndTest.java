import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RoundEndTest extends GameTest {
    @Test
    public void opponentDownGivesResultsAndHeroDownEndsTheGame() throws Exception {
        toMainMenu();
        press(FIRE);
        startStoryRound();
        transform();
        ScriptRunner opponent = game.board.opponent;

        // At level 1 only the projectile of section 26 finishes the opponent; a punch leaves 1 HP.
        opponent.registers[3] = 1;
        strikeUntilHit('1');
        assertEquals(1, opponent.registers[3]);
        assertEquals(16, game.stateId);
        specialMove('2');
        waitFor(() -> game.stateId == 32, 40);
        assertEquals(0, opponent.registers[3]);
        waitFor(() -> game.stateId == 5, 130);

        // Results, save, continue: level 2. There the hero's gauge runs out.
        for (int i = 0; i < 5 && game.stateId == 5; i++) {
            press(FIRE);
        }
        waitFor(() -> game.stateId == 36, 5);
        press(FIRE);
        press(FIRE);
        startStoryRound();
        assertEquals(2, game.levelNo);
        transform();
        game.board.player.registers[9] = 1;
        waitFor(() -> game.stateId == 32, 10);
        assertEquals(0, game.board.player.registers[3]);
        waitFor(() -> game.stateId == 19, 130);
        // The score of the run leads the story table of the hall of fame.
        assertEquals(0, game.newRecordIndex);
        assertEquals(getInt(game, "totalScore"), game.records.readBits(116, 0));
    }
}
