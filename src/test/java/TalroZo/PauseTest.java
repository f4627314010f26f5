/*
 * Runs a time trial and works through the pause menu that the right soft key opens. It covers
 * resume, a pause forced by another screen, restart, the sound and vibra toggles, leaving for the
 * main menu and quitting. It also checks that keys used in the menu never reach the ball.
 */
package TalroZo;

import static TalroZo.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest {
    /**
     * Opens the pause menu and selects the entry that many DOWN presses below the top.
     */
    static void pauseAt(int entry) {
        press(SOFT_RIGHT);
        assertEquals(2, getInt("GameData", "gameState"));
        for (int i = 0; i < entry; i++)
            press(DOWN);
        press(SELECT);
    }

    @Test
    public void everyPauseMenuEntryDoesWhatItsLabelSays() {
        startTimeTrial();
        await(() -> getInt("GameData", "gameState") == 1);
        // Moving the ball past scrollPos 2000 lets the resume and restart checks below see both
        // movement and a reset.
        hold('5');
        await(() -> getInt("GameData", "scrollPos") > 2000);
        release('5');

        pauseAt(0);
        assertEquals("resume", 1, getInt("GameData", "gameState"));
        int pos = getInt("GameData", "scrollPos");
        await(() -> getInt("GameData", "scrollPos") > pos);

        Displayable game = display().getCurrent();
        // Showing another screen, as an incoming call would, pauses the race by itself.
        display().setCurrent(new Form("Incoming call"));
        await(() -> getInt("GameData", "gameState") == 2);
        display().setCurrent(game);
        press(SOFT_LEFT);
        assertEquals(1, getInt("GameData", "gameState"));

        pauseAt(1);
        assertEquals("restart", 0, getInt("GameData", "gameState"));
        assertEquals(0, getInt("GameData", "scrollPos"));

        pauseAt(2);
        assertEquals(0, getInt("TalroZo_2", "soundOn"));
        assertEquals("Sound : Off", ((String[]) get("GameData", "menuLabels"))[2]);
        press(DOWN, SELECT);
        assertEquals(1, getInt("TalroZo_2", "vibraOn"));
        assertEquals("Vibra : On", ((String[]) get("GameData", "menuLabels"))[3]);
        // Two DOWNs from vibra at entry 3 reach entry 5, which leaves for the main menu.
        press(DOWN, DOWN, SELECT);
        awaitState(1);

        press(DOWN, SELECT);
        awaitState(2);
        press(SELECT);
        awaitState(3);
        assertEquals(0, getInt("GameData", "gameState"));
        pauseAt(6);
        awaitState(666);
    }

    @Test
    public void keysThatWorkThePauseMenuDoNotMakeTheBallJump() {
        startTimeTrial();
        await(() -> getInt("GameData", "gameState") == 1);
        // In a race, '2' makes the ball jump (see RaceTest), but here each key goes to the open
        // pause menu, so jumpVel is still 0 after the resume.
        press(SOFT_RIGHT, '8', '2', SELECT);
        assertEquals(1, getInt("GameData", "gameState"));
        assertEquals(0, getInt("GameData", "jumpVel"));
    }
}
