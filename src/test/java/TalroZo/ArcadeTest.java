/*
 * Plays Arcade mode on the headless phone. Level 1 runs from its opening story through the race
 * and the closing story, and the test checks that level 2 is unlocked before and after a restart.
 * The last level (index 7) runs through to the credits and back to the main menu.
 */
package TalroZo;

import static TalroZo.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class ArcadeTest {
    @Test
    public void levelOneFromPrologueToNextStoryUnlocksLevelTwo() {
        start();
        awaitState(1);
        press(SELECT);
        awaitState(2);
        press(RIGHT);
        // Level 2 is not won yet, so level select shows this banner instead of opening it.
        assertEquals("Level Locked", get("MainCanvas", "bannerText"));
        press(LEFT);
        press(SELECT);
        awaitState(8);
        assertEquals(0, getInt("GameData", "levelIndex"));
        readToEnd();
        raceToFinish();
        awaitState(5);
        assertTrue("the bonus row adds time", getInt("GameData", "countdown") > 30);
        readToEnd();
        awaitState(2);
        assertEquals(1, getInt("MainCanvas", "lastLevel"));
        assertEquals(1, getInt("MainCanvas", "currentLevel"));
        press(SOFT_LEFT);
        awaitState(1);
        // UP from the first entry wraps to Quit.
        press(UP, SELECT);
        awaitState(666);
        // A restart reads the unlock back from the same record stores.
        start();
        awaitState(1);
        assertEquals(1, getInt("MainCanvas", "lastLevel"));
    }

    @Test
    public void finishingTheLastLevelShowsTheCreditsThenTheMenu() {
        start();
        awaitState(1);
        press(SELECT);
        awaitState(2);
        dial("227653"); // the level-select code opens level 8
        for (int i = 0; i < 8; i++)
            press(RIGHT);
        press(SELECT);
        raceToFinish();
        awaitState(5);
        assertEquals(7, getInt("GameData", "levelIndex"));
        readToEnd();
        awaitState(9);
        await(() -> getInt("MainCanvas", "fade") == 0);
        press(SELECT);
        awaitState(1);
    }
}
