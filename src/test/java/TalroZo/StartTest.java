/*
 * Checks start-up: the loading bar fills, and the main menu appears as the game's own canvas with
 * its six entries. Its frame counter keeps rising, which shows that the main loop runs.
 */
package TalroZo;

import static TalroZo.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void loadingScreenFillsThenMainMenuShows() {
        start();
        await(() -> getInt("LoadingCanvas", "progress") == getInt("LoadingCanvas", "maxProgress"));
        awaitState(1);
        assertSame(get("TalroZo_2", "gameScreen"), display().getCurrent());
        assertEquals("MainCanvas", display().getCurrent().getClass().getSimpleName());
        assertArrayEquals(new String[] {"Arcade", "Time Trial", "Hall Of Fame", "Options", "Help", "Quit"},
                (String[]) get("MainCanvas", "menuListText"));
        int frames = getInt("MainCanvas", "mainLoopCount");
        await(() -> getInt("MainCanvas", "mainLoopCount") > frames + 5);
    }
}
