/*
 * Uploads new records to the in-memory ScoreServer, which the game reaches as its HTTP proxy, and
 * checks the shown result in four cases. These are a guest upload, a login and password kept
 * across a restart, a port with nothing listening, and a cancel while the request hangs.
 */
package TalroZo;

import static TalroZo.Phone.*;
import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import scores.ScoreServer;

public class UploadTest {
    static ScoreServer scores;

    @BeforeClass
    public static void startScores() throws Exception {
        scores = new ScoreServer(0);
    }

    @AfterClass
    public static void stopScores() {
        scores.stop();
    }

    @Test
    public void guestUploadShowsTheServersMessage() {
        // Each test sets the proxy itself, because two tests point it at other ports.
        proxy(scores.port());
        start();
        awaitState(1);
        newRecord(1, "Bea");
        press(SOFT_RIGHT);
        awaitState(15);
        assertTrue(shownText(), shownText().contains("Record of Bea saved for guest"));
        press(SOFT_LEFT);
        awaitState(2);
    }

    @Test
    public void accountUploadKeepsLoginAndPasswordInTheOptions() {
        proxy(scores.port());
        start();
        awaitState(1);
        newRecord(2, "Cy");
        // The second upload choice asks for a login, then a password.
        press(DOWN, SOFT_RIGHT);
        awaitState(19);
        answer("cyrus");
        awaitState(20);
        answer("secret");
        awaitState(15);
        assertTrue(shownText(), shownText().contains("Record of Cy saved for cyrus"));
        press(SOFT_LEFT);
        awaitState(2);
        press(SOFT_LEFT, UP, SELECT);
        awaitState(666);
        start();
        awaitState(1);
        assertEquals("cyrus", get("TalroZo_2", "savedLogin"));
        assertEquals("secret", get("TalroZo_2", "savedPassword"));
    }

    @Test
    public void unreachableServerGivesTheErrorText() throws Exception {
        int closed;
        // A port freed by closing this socket has nothing listening, so the connection fails.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        proxy(closed);
        start();
        awaitState(1);
        newRecord(3, "Di");
        press(SOFT_RIGHT);
        awaitState(15);
        assertTrue(shownText(), shownText().contains("A error occured"));
        assertEquals("Error !", get("MainCanvas", "bannerText"));
    }

    @Test
    public void leftSoftKeyCancelsARunningUpload() throws Exception {
        // This socket accepts the request but never answers, which keeps the upload waiting until
        // it is cancelled.
        try (ServerSocket silent = new ServerSocket(0)) {
            proxy(silent.getLocalPort());
            start();
            awaitState(1);
            newRecord(4, "Ed");
            press(SOFT_RIGHT);
            awaitState(14);
            try (Socket request = silent.accept()) {
                press(SOFT_LEFT);
                awaitState(1);
                // The cancel clears the worker, and half a second later no late answer has moved
                // the game off the menu.
                assertNull(get("MainCanvas", "worker"));
                pause(500);
                assertEquals(1, state());
            }
        }
    }
}
