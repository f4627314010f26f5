/*
 * Uploads a time-trial record to the in-memory ScoreServer, which the game reaches as its HTTP
 * proxy. It then loads the Internet hall of fame for level 1 and checks that the record comes back
 * first with its time. With the game's version number set to 2, the server refuses the request and
 * its message is shown.
 */
package TalroZo;

import static TalroZo.Phone.*;
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import scores.ScoreServer;

public class HallOfFameTest {
    static ScoreServer scores;

    @BeforeClass
    public static void startScores() throws Exception {
        // Port 0 lets the system pick a free port, and proxy points the game at it before any test
        // runs.
        scores = new ScoreServer(0);
        proxy(scores.port());
    }

    @AfterClass
    public static void stopScores() {
        scores.stop();
    }

    @Test
    public void internetScoresShowTheUploadedRecordAndARefusalShowsTheMessage() {
        start();
        awaitState(1);
        newRecord(0, "Flo");
        int time = getInt("GameData", "elapsed");
        press(SOFT_RIGHT);
        awaitState(15);
        press(SOFT_LEFT);
        awaitState(2);
        press(SOFT_LEFT);
        awaitState(1);
        press(DOWN, DOWN, SELECT);
        awaitState(17);
        press(DOWN, SOFT_RIGHT);
        awaitState(7);
        assertEquals(1, getInt("MainCanvas", "resultMode"));
        assertEquals("Flo", ((String[]) get("GameData", "recordNames"))[0]);
        assertEquals(time, ((int[]) get("GameData", "recordTimes"))[0]);
        assertEquals("", ((String[]) get("GameData", "recordNames"))[1]);

        set("TalroZo_2", "versionNumber", 2);
        press(SOFT_RIGHT);
        awaitState(16);
        assertTrue(shownText(), shownText().contains("Please update it."));
        press(SOFT_LEFT);
        awaitState(1);
    }
}
