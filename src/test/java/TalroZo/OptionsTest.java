/*
 * Tests the options screen. The sound and vibra toggles change the game's flags and labels, and
 * both are read back after a quit and a restart. Resetting scores empties the stored records, so
 * the local hall of fame shows placeholders.
 */
package TalroZo;

import static TalroZo.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void soundAndVibraToggleAndComeBackAfterARestart() {
        start();
        awaitState(1);
        assertEquals(1, getInt("TalroZo_2", "soundOn"));
        assertEquals(0, getInt("TalroZo_2", "vibraOn"));
        // The fourth menu entry is Options.
        press(DOWN, DOWN, DOWN, SELECT);
        awaitState(10);
        press(SELECT);
        assertEquals(0, getInt("TalroZo_2", "soundOn"));
        assertEquals("Sound : Off", ((String[]) get("GameData", "menuLabels"))[2]);
        press(DOWN, SELECT);
        assertEquals(1, getInt("TalroZo_2", "vibraOn"));
        assertEquals("Vibra : On", ((String[]) get("GameData", "menuLabels"))[3]);
        press(SOFT_LEFT);
        awaitState(1);
        press(DOWN, DOWN, SELECT);
        awaitState(666);
        start();
        awaitState(1);
        assertEquals(0, getInt("TalroZo_2", "soundOn"));
        assertEquals(1, getInt("TalroZo_2", "vibraOn"));
    }

    @Test
    public void resetScoresRemovesTheStoredRecordsAndBackReturnsToTheMenu() {
        start();
        awaitState(1);
        newRecord(0, "Gus");
        // The third upload choice skips the upload and returns to level select.
        press(DOWN, DOWN, SOFT_RIGHT);
        awaitState(2);
        press(SOFT_LEFT);
        awaitState(1);
        press(DOWN, DOWN, DOWN, SELECT);
        awaitState(10);
        // The entry selected here sits at cursor 3 and resets the scores; the entry above it
        // returns to the main menu.
        press(UP, SELECT);
        assertEquals(3, getInt("MainCanvas", "cursor"));
        press(UP, SELECT);
        awaitState(1);
        assertEquals(0, getInt("MainCanvas", "sel"));
        press(DOWN, DOWN, SELECT);
        awaitState(17);
        press(SOFT_RIGHT);
        awaitState(7);
        // After the reset, the first slot holds the placeholder name and a zero time.
        assertEquals("---", ((String[]) get("GameData", "recordNames"))[0]);
        assertEquals(0, ((int[]) get("GameData", "recordTimes"))[0]);
    }
}
