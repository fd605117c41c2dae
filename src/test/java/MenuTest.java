import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.media.Player;

import org.junit.Test;

public class MenuTest extends GameTest {
    static int state(Menu menu) throws Exception {
        return ((Player) get(menu, "player")).getState();
    }

    @Test
    public void soundOffPlaysNothingAndResetAllStopsWhatPlays() throws Exception {
        Menu.toggle = 0;
        game.menu.reset();
        game.optionMenu.playFeedback();
        assertNotEquals(Player.STARTED, state(game.menu));
        assertNotEquals(Player.STARTED, state(game.optionMenu));

        Menu.toggle = 255;
        game.menu.reset();
        game.optionMenu.refresh();
        assertEquals(Player.STARTED, state(game.menu));
        assertEquals(Player.STARTED, state(game.optionMenu));
        Menu.resetAll();
        assertNotEquals(Player.STARTED, state(game.menu));
        assertNotEquals(Player.STARTED, state(game.optionMenu));
    }
}
