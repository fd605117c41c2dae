/*
 * Pages through the help screen and back to the menu, and reads a StringTable from a stream that
 * yields one byte per read, expecting the same strings as a whole read.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class HelpTest extends GameTest {
    @Test
    public void helpPagesForwardAndBackAndReturns() throws Exception {
        toMainMenu();
        // Four steps right from entry 0 reach the help entry.
        press(RIGHT, RIGHT, RIGHT, RIGHT);
        press(FIRE);
        waitFor(() -> game.stateId == 4, 5);
        assertEquals(2, view.scrollMax);
        press(RIGHT);
        assertEquals(1, view.scrollPos);
        press(RIGHT);
        // On the last page, right does not move the position past scrollMax - 1.
        assertEquals(1, view.scrollPos);
        press(LEFT);
        assertEquals(0, view.scrollPos);
        press(RIGHT_SOFT);
        waitFor(() -> game.stateId == 1, 5);
    }

    @Test
    public void textHandedOverInPiecesComesOutWhole() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The layout StringTable reads: count 2, character offsets 0, 2 and 4, byte length 4, then
        // the text, so entry 0 is characters 0-1 and entry 1 is characters 2-3.
        out.writeShort(2);
        out.writeShort(0);
        out.writeShort(2);
        out.writeShort(4);
        out.writeInt(4);
        out.writeBytes("abcd");
        // A stream may hand over fewer bytes than asked for; this one hands over one at a time.
        InputStream slow = new FilterInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        // The asserts pass only if the constructor keeps reading until it has all four text bytes,
        // not just the first one handed over.
        StringTable table = new StringTable(new DataInputStream(slow));
        assertEquals("ab", table.getString(0));
        assertEquals("cd", table.getString(1));
    }
}
