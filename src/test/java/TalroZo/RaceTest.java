/*
 * Each test enters Arcade level 1 past its story and waits for the race to run. It then steers and
 * accelerates with the keypad, or writes GameData fields directly, to force a fall, a jump, an
 * empty energy bar, a timeout and a bonus power.
 */
package TalroZo;

import static TalroZo.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The race's rules, in arcade races of level 1 (level1.bin: holes at row 12 beside the middle lane). */
public class RaceTest {
    static void go() {
        start();
        awaitState(1);
        press(SELECT);
        awaitState(2);
        press(SELECT);
        awaitState(8);
        readToEnd();
        awaitState(3);
        await(() -> getInt("GameData", "gameState") == 1);
    }

    static int row() {
        // A row is 512 units long, so scrollPos plus tileOffset equal to 6144 gives 6144 >> 9 =
        // 12, the hole row.
        return (getInt("GameData", "scrollPos") + getInt("GameData", "tileOffset")) >> 9;
    }

    /** Steers with 4 until the ball is at scrollX or further left, then holds 5. */
    static void steerLeftThenAccelerate(int scrollX) {
        hold('4');
        await(() -> getInt("GameData", "scrollX") <= scrollX);
        release('4');
        hold('5');
    }

    @Test
    public void aHoleMakesTheBallFallAndTheLevelStartsAgain() {
        go();
        steerLeftThenAccelerate(-80); // the leftmost lane
        await(() -> getInt("GameData", "gameState") == 5);
        release('5');
        await(() -> getInt("GameData", "gameState") == 0);
        // A fall restarts the level from its start, both along the track and across it.
        assertEquals(0, getInt("GameData", "scrollPos"));
        assertEquals(0, getInt("GameData", "scrollX"));
    }

    @Test
    public void aJumpCarriesTheBallOverAHole() {
        go();
        steerLeftThenAccelerate(-80); // the leftmost lane
        // A jump begun at row 10 lands past the holes at row 12.
        await(() -> row() >= 10);
        press('2');
        await(() -> getInt("GameData", "jumpHeight") > 0);
        await(() -> getInt("GameData", "jumpHeight") == 0);
        assertTrue(row() > 12);
        assertEquals(1, getInt("GameData", "gameState"));
    }

    @Test
    public void runningOutOfEnergyOnADrainTileEndsTheAttempt() {
        go();
        set("GameData", "energy", 2);
        steerLeftThenAccelerate(-40); // the second lane, onto its drain tiles
        await(() -> getInt("GameData", "gameState") == 3);
        release('5');
        // Energy set to 2 runs out on the drain tiles, and the retry refills it to 42.
        assertEquals(0, getInt("GameData", "energy"));
        await(() -> getInt("GameData", "gameState") == 0);
        assertEquals(42, getInt("GameData", "energy"));
    }

    @Test
    public void theTimeLimitEndsTheAttemptUnlessABonusRowAddsTime() {
        go();
        set("GameData", "countdown", 1);
        // A countdown of 1 runs out at once, and the retry restores the 30-second limit.
        await(() -> getInt("GameData", "gameState") == 4);
        await(() -> getInt("GameData", "gameState") == 0);
        assertEquals(30, getInt("GameData", "countdown"));
        await(() -> getInt("GameData", "gameState") == 1);
        hold('5');
        await(() -> row() > 25);
        // About 30 seconds, less the time taken to reach the bonus row, plus 15 gives 44, give or
        // take 2.
        assertEquals("the bonus row adds 15 seconds", 44, getInt("GameData", "countdown"), 2);
    }

    @Test
    public void theBonusTileDrawsAPowerThatKeyZeroStarts() {
        go();
        hold('5');
        // Reaching the bonus tile sets phase 1. Key 8 then draws a power numbered 1 to 5, and key
        // 0 starts it, moving phase on from 2.
        await(() -> getInt("GameData", "phase") == 1);
        release('5');
        press('8');
        await(() -> getInt("GameData", "phase") == 2);
        int power = getInt("GameData", "powerType");
        assertTrue(power >= 1 && power <= 5);
        press('0');
        assertNotEquals(2, getInt("GameData", "phase"));
    }
}
