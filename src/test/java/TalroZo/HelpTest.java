/*
 * Walks the help pages from the main menu, where paging past the last one returns to the menu.
 * Also opens help from the pause menu, where backing out returns to the paused race that the left
 * soft key resumes.
 */
package TalroZo;

import static TalroZo.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class HelpTest {
    @Test
    public void helpPagesFromTheMenuReturnToTheMenu() {
        start();
        awaitState(1);
        press(DOWN, DOWN, DOWN, DOWN, SELECT);
        awaitState(11);
        assertEquals(0, getInt("MainCanvas", "helpPage"));
        assertTrue(shownText().startsWith("Help :"));
        // The cap of 30 presses ends the loop even if help never closes.
        for (int i = 0; i < 30 && state() == 11; i++)
            press(SOFT_RIGHT);
        assertEquals(1, state());
    }

    @Test
    public void helpFromThePauseMenuReturnsToTheRace() {
        startTimeTrial();
        await(() -> getInt("GameData", "gameState") == 1);
        press(SOFT_RIGHT);
        assertEquals(2, getInt("GameData", "gameState"));
        press(DOWN, DOWN, DOWN, DOWN, SELECT);
        awaitState(11);
        press(SOFT_RIGHT, SOFT_LEFT);
        awaitState(3);
        press(SOFT_LEFT);
        assertEquals(1, getInt("GameData", "gameState"));
    }
}
