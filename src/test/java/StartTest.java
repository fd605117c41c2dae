import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StartTest extends GameTest {
    @Test
    public void splashEndsOnTheOptionsScreen() throws Exception {
        // startMidlet waited for state 7; the splash loaded every pack on its way there.
        assertEquals(7, game.stateId);
        assertEquals(-1, game.prevState);
        assertEquals(18, view.itemCount);
    }

    @Test
    public void aSheetThatBuffersNoFramesStillTakesImageRequests() throws Exception {
        SpriteSheet sheet = new SpriteSheet('s', 0, 10);
        sheet.getImage(5);
        assertNull(sheet.currentImage);
    }
}
