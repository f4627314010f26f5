/*
 * Checks that the six main-menu entries wrap in both directions and that Quit, the last one, ends
 * the MIDlet.
 */
package TalroZo;

import static TalroZo.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
    @Test
    public void upAndDownWrapOverTheSixEntriesAndQuitEndsTheMidlet() {
        start();
        awaitState(1);
        press(UP);
        assertEquals(5, getInt("MainCanvas", "sel"));
        press(DOWN);
        assertEquals(0, getInt("MainCanvas", "sel"));
        press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
        assertEquals(0, getInt("MainCanvas", "sel"));
        press(UP, SELECT);
        awaitState(666);
        // Once the MIDlet has ended, the emulator no longer reports it.
        await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
