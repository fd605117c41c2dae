import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends GameTest {
    @Test
    public void splashEndsOnTheOptionsScreen() throws Exception {
        // startMidlet waited for state 7; the splash loaded every pack on its way there.
        assertEquals(7, game.stateId);
        assertEquals(-1, game.prevState);
        assertEquals(18, view.itemCount);
    }
}
