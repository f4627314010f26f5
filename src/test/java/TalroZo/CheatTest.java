/*
 * Checks two keypad codes: one dialled in level select opens all eight levels, and the other,
 * dialled during a running race, moves on to the state a finished race reaches.
 */
package TalroZo;

import static TalroZo.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class CheatTest {
    @Test
    public void levelSelectCodeUnlocksEveryLevelAndRaceCodeFinishesTheLevel() {
        start();
        awaitState(1);
        press(SELECT);
        awaitState(2);
        dial("253742");
        assertEquals(7, getInt("MainCanvas", "lastLevel"));
        for (int i = 0; i < 8; i++)
            press(RIGHT);
        assertEquals(7, getInt("MainCanvas", "currentLevel"));
        assertNotEquals("Level Locked", get("MainCanvas", "bannerText"));
        // Three LEFTs from index 7 select index 4, level 5.
        press(LEFT, LEFT, LEFT, SELECT);
        awaitState(3);
        assertEquals(4, getInt("GameData", "levelIndex"));
        await(() -> getInt("GameData", "gameState") == 1);
        dial("32843");
        awaitState(5);
        assertEquals(4, getInt("GameData", "levelIndex"));
    }
}
