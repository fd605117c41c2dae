/*
 * Checks special-move input in a story round: a locked key spends under 25 gauge, key 2 spends at
 * least 25 and throws a projectile partner, and low gauge blocks key 0. A second test hand-builds
 * a runner's instruction tables to check opcode 34.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.util.Arrays;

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
        // Register 0 holds the running section, here section 1.
        assertEquals(1, player.registers[0]);
        assertTrue(player.registers[9] > gauge - 25);

        // Key 2 starts section 25, which spends gauge and throws the projectile of section 26.
        specialMove('2');
        // The projectile appears as the player's partner, and its register 0 names its section.
        waitFor(() -> player.partner != null, 10);
        assertEquals(26, player.partner.registers[0]);
        assertTrue(player.registers[9] <= gauge - 25);

        // Below 25 gauge, key 0 opens no input.
        player.registers[9] = 20;
        frames(12);
        press('0');
        assertEquals(16, game.stateId);
    }

    @Test
    public void aChildWhoseParentIsHitRunsSection13FromItsFirstInstruction() throws Exception {
        // setAccessible lets the test call the declared no-argument constructor whatever its
        // access.
        Constructor<ScriptRunner> make = ScriptRunner.class.getDeclaredConstructor();
        make.setAccessible(true);
        ScriptRunner parent = make.newInstance(), child = make.newInstance();
        // Section 0 is opcode 34, sections 1-12 are empty, section 13 sets register 5 to 7 and
        // yields.
        short[] sections = new short[15];
        // Section k spans blockOffsets[k] up to blockOffsets[k+1]. So section 0 is instruction 0,
        // sections 1-12 have equal bounds of 1, and section 13 runs instructions 1 and 2, stopping
        // at 3.
        Arrays.fill(sections, 1, 14, (short) 1);
        sections[14] = 3;
        set(child, "blockOffsets", sections);
        set(child, "opcodes", new byte[] { 34, 17, 0 });
        set(child, "operandA", new byte[] { 0, 5, 0 });
        set(child, "operandB", new byte[] { 0, 7, 0 });
        child.partner = parent;
        parent.registers[0] = 5;
        child.startSection(0);
        child.execute();
        // Reaching section 13 and finding register 5 at 7 shows the child ran that section from
        // its first instruction.
        assertEquals(13, child.registers[0]);
        assertEquals(7, child.registers[5]);
    }
}
