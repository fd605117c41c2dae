import org.junit.Test;

public class ExitTest extends GameTest {
    @Test
    public void exitEntryEndsTheMidlet() throws Exception {
        Gamelet midlet = Gamelet.instance;
        toMainMenu();
        press(LEFT);
        view.keyPressed(FIRE);
        // The game loop ends and the MIDlet tells the host it is done; the host destroys it.
        waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != midlet, 20);
    }
}
