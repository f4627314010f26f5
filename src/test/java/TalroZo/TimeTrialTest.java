/*
 * Covers time-trial records. A first finish on level 1 takes slot 0, an empty name is refused with
 * a prompt, and the named record is stored and shown in the local hall of fame. A time slower than
 * three stored records returns to level select and leaves them unchanged.
 */
package TalroZo;

import static TalroZo.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class TimeTrialTest {
    @Test
    public void newRecordIsNamedStoredAndShownInLocalHallOfFame() {
        startTimeTrial();
        assertEquals(1, getInt("GameData", "hudMode"));
        raceToFinish();
        awaitState(12);
        int time = getInt("GameData", "elapsed");
        assertEquals(0, getInt("GameData", "recordSlot"));
        press(SELECT);
        awaitState(6);
        TextBox box = (TextBox) get("MainCanvas", "textBox");
        await(() -> display().getCurrent() == box);
        Command ok = (Command) get("MainCanvas", "cmdOK");
        // OK with an empty box stays in state 6 and puts a prompt in the box instead.
        display().commandAction(ok, box);
        await(() -> "no name ?".equals(box.getString()));
        assertEquals(6, state());
        answer("Ann");
        awaitState(13);
        press(DOWN, DOWN, SOFT_RIGHT);
        awaitState(2);
        press(SOFT_LEFT);
        awaitState(1);
        press(DOWN, DOWN, SELECT);
        awaitState(17);
        press(SOFT_RIGHT);
        awaitState(7);
        assertEquals("Ann", ((String[]) get("GameData", "recordNames"))[0]);
        assertEquals(time, ((int[]) get("GameData", "recordTimes"))[0]);
        assertEquals("Ann ", get("MainCanvas", "nameText"));
        press(DOWN);
        assertEquals(1, getInt("MainCanvas", "cursor"));
        assertEquals("--- ", get("MainCanvas", "nameText"));
        // The right soft key moves on to level 2's records (resultLevel 1), whose first slot is
        // empty.
        press(SOFT_RIGHT);
        assertEquals(1, getInt("MainCanvas", "resultLevel"));
        assertEquals(0, ((int[]) get("GameData", "recordTimes"))[0]);
    }

    @Test
    public void aTimeSlowerThanTheTopThreeGoesBackToLevelSelect() {
        start();
        awaitState(1);
        set("GameData", "recordNames", new String[] {"A", "B", "C"});
        set("GameData", "recordTimes", new int[] {1, 2, 3});
        set("GameData", "recordIds", new int[] {-1, -1, -1});
        // These times of 1, 2 and 3 are stored for level index 3, so the race below ranks after
        // all three and gets recordSlot -1.
        invoke("GameData", "saveLevelRecords", 3);
        press(DOWN, SELECT);
        awaitState(2);
        pickLevel(3);
        awaitState(3);
        assertEquals(3, getInt("GameData", "levelIndex"));
        raceToFinish();
        assertEquals(2, state());
        assertEquals(-1, getInt("GameData", "recordSlot"));
        assertArrayEquals(new String[] {"A", "B", "C"}, (String[]) get("GameData", "recordNames"));
    }
}
