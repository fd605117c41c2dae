import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Plays the phone: starts the MIDlet in-process as MicroEmulator does, waits for the options
 * screen that ends the splash, and drives GameView with key presses. Each test class runs in a
 * JVM of its own, so each starts a fresh game with an empty record store.
 */
public abstract class GameTest {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static GameView view;
    static GameScreen game;

    @BeforeClass
    public static void startMidlet() throws Exception {
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Gamelet" });
        for (int i = 0; i < 500 && (Gamelet.instance == null || Gamelet.instance.view == null); i++) {
            Thread.sleep(10);
        }
        view = Gamelet.instance.view;
        game = (GameScreen) get(view, "screen");
        waitFor(() -> game.stateId == 7, 100);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to the given number of frames for the condition; fails when it never holds. */
    static void waitFor(Condition condition, int frames) throws Exception {
        for (int i = 0; i < frames * 10; i++) {
            if (condition.holds()) {
                return;
            }
            Thread.sleep(10);
        }
        assertTrue("condition not reached in " + frames + " frames", condition.holds());
    }

    /** Waits until the game has painted n more frames. */
    static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            view.idleTicks = -1000;
            waitFor(() -> view.idleTicks > -1000, 10);
        }
    }

    /** Presses and releases a key, each seen by the game in a frame of its own. */
    static void press(int key) throws Exception {
        hold(key, 1);
    }

    static void press(int... keys) throws Exception {
        for (int key : keys) {
            press(key);
        }
    }

    /** Holds a key down for n frames. */
    static void hold(int key, int n) throws Exception {
        view.keyPressed(key);
        frames(n + 1);
        view.keyReleased(key);
        frames(2);
    }

    /** From the options screen of a new start, through the title, to the main menu. */
    static void toMainMenu() throws Exception {
        press(FIRE);
        waitFor(() -> game.stateId == 0, 5);
        press(FIRE);
        waitFor(() -> game.stateId == 1, 5);
    }

    /** Unlocks combat, opens it and fights the opponent of the grid cell that many steps right. */
    static void startCombat(int cell) throws Exception {
        toMainMenu();
        game.records.setByte((byte) 1, 1);
        press(RIGHT);
        press(FIRE);
        waitFor(() -> game.stateId == 2, 5);
        for (int i = 0; i < cell; i++) {
            press(RIGHT);
        }
        press(FIRE);
        leaveIntro(16);
    }

    /** From the story text, skips to the round and waits for the human form to take keys. */
    static void startStoryRound() throws Exception {
        waitFor(() -> game.stateId == 48, 5);
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        leaveIntro(23);
    }

    /** The opponent slides in; a key then starts the round. */
    static void leaveIntro(int round) throws Exception {
        waitFor(() -> game.stateId == 17 && game.frame == 1, 20);
        press(FIRE);
        waitFor(() -> game.stateId == round, 20);
    }

    /** Below a quarter HP, key 0 transforms the human form; the flash leads to the hero battle. */
    static void transform() throws Exception {
        game.board.player.registers[3] = 60;
        press('0');
        waitFor(() -> game.stateId == 35, 5);
        waitFor(() -> game.stateId == 16, 30);
        // The opponent's table is emptied, so that it stands still while a test acts.
        game.board.opponent.symbolCount = 0;
    }

    /** Key 0, the five directions the game asks for, then the move key. */
    static void specialMove(int key) throws Exception {
        waitFor(() -> game.board.player.registers[0] == 1, 20);
        press('0');
        waitFor(() -> game.stateId == 22, 5);
        int pattern = getInt(game.board, "pattern");
        for (int i = 0; i < 5; i++) {
            press('2' + 2 * (pattern >> i * 2 & 3));
        }
        press(key);
    }

    /** Walks the hero up to the opponent and strikes with the key until a strike lands. */
    static void strikeUntilHit(int key) throws Exception {
        ScriptRunner player = game.board.player, opponent = game.board.opponent;
        for (int i = 0; i < 30; i++) {
            // A landing hit sets the defender's hitX to the hit's centre.
            opponent.hitX = -1000;
            if (opponent.registers[1] - player.registers[1] > 40) {
                hold('6', 6);
            }
            press(key);
            frames(4);
            if (opponent.hitX != -1000) {
                return;
            }
        }
        throw new AssertionError("no strike landed");
    }

    static Object get(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    static int getInt(Object owner, String name) throws Exception {
        return (Integer) get(owner, name);
    }
}
