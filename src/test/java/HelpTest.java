import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest extends GameTest {
    @Test
    public void helpPagesForwardAndBackAndReturns() throws Exception {
        toMainMenu();
        press(RIGHT, RIGHT, RIGHT, RIGHT);
        press(FIRE);
        waitFor(() -> game.stateId == 4, 5);
        assertEquals(2, view.scrollMax);
        press(RIGHT);
        assertEquals(1, view.scrollPos);
        press(RIGHT);
        assertEquals(1, view.scrollPos);
        press(LEFT);
        assertEquals(0, view.scrollPos);
        press(RIGHT_SOFT);
        waitFor(() -> game.stateId == 1, 5);
    }
}
