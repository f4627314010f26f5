/*
 * Runs one pseudo-3D rolling-ball race. loadLevel reads a tile grid from a level resource, and
 * buildLevelGeometry turns the lower half of the screen into seven perspective bands of row
 * tables. update, called once per frame, moves the ball, reads the tile beneath it, applies that
 * tile's effect and draws the scene. handleKey and resetTilt only set flags and velocities that
 * the next update uses. Options, each level's three best times and the best run's split times are
 * kept in record stores through one shared pair of byte streams. The constructor must run before
 * loadLevel, loadLevel before update, and graphics must be set before anything is drawn.
 */
package TalroZo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Instances are created, but nearly every field is static, so all instances share one level, one
 * set of records and one game state; only stripeCount belongs to each instance.
 */
class GameData {

    /**
     * Track width in world units, ROW_HEIGHT_UNIT per column, so 5 columns give 250. update keeps
     * scrollX within -124..124 for that width and divides by the column width to find the ball's
     * column.
     */
    static int trackWidth;

    /**
     * Serves as the number of perspective bands the road is split into. It is also the levelIndex
     * (7) whose geometry fills the whole screen height, and deleteLevelStores runs from 0 up to
     * this value inclusive.
     */
    static final int LEVEL_COUNT = 7;
    static final int MAX_NAME_LEN = 9;

    /**
     * World width of one column, so trackWidth is 50 per column. buildLevelGeometry also uses
     * (ROW_HEIGHT_UNIT - 1) / ROW_HEIGHT_UNIT as the 49/50 shrink from one top-table line to the
     * next.
     */
    static final int ROW_HEIGHT_UNIT = 50;
    /**
     * Length of one tile row in scrollPos units. 512 is 1 << 9, which is why row indices are taken
     * with >> 9 throughout; rowShift spreads 0..511 across the screen lines of a band.
     */
    static final int FIXED_ONE = 256 << 1;

    /**
     * The intro state: resetGame sets it, update shows the ready and go images while in it, and
     * update switches to STATE_RUNNING once introTimer drops below zero.
     */
    static final int DEFAULT_STATE = 0;

    /**
     * Tile byte ranges: 0 is a hole. TILE_NORM_LIMIT..0x0F drains energy on contact.
     * TILE_ACTIVATOR..TILE_SUPER_START is floor, with actions on TILE_ITEM, TILE_FINISH and
     * TILE_SUPER_START. Above TILE_SUPER_START are sprite obstacles chosen by offset.
     */
    static final int TILE_EMPTY = 0x00;

    static final int TILE_NORM_LIMIT = 0x01;
    static final int TILE_ACTIVATOR = 0x10;

    /**
     * Also the power-up tile itself. activateTile turns it into TILE_ACTIVATOR and remembers its
     * index so resetGame can put it back, and loadLevel replaces it with floor outside HUD_NORMAL.
     * Obstacle kind is tileType - TILE_SUPER_START, which indexes spriteW, spriteH and
     * spriteImages, so values above TILE_SUPER_START + 5 have no sprite entry.
     */
    static final int TILE_SUPER_START = 0xE0;

    static final int TILE_ITEM = 0xDE;
    static final int TILE_FINISH = 0xDF;

    /**
     * Computed once when the class initializes, so MainCanvas.H must be set before
     * GameData is first used.
     */
    static final int midY = MainCanvas.H / 2;

    /**
     * Height of the lower half, where the road is drawn. With an odd H it is one line more than
     * midY: H 207 gives midY 103 and bottomHeight 104, so the two halves together cover every
     * line.
     */
    static final int bottomHeight = MainCanvas.H - midY;

    /**
     * Scratch copy of the rowsPerBand entry for the band drawWorldRows is walking.
     */
    static int rowsInBand;
    /**
     * Grid size read from the level resource. levelSize = levelRows * levelCols is the length of
     * tiles, and the grid is row-major, so tile (col, row) is tiles[col + row * levelCols].
     */
    static int levelRows;
    static int levelCols;
    static int levelSize;

    /**
     * Shared target of every draw method here. Nothing in this class assigns it, so it must hold
     * the frame's Graphics before update, drawPauseMenu or any draw helper runs.
     */
    static Graphics graphics;

    /**
     * Power-up cycle driven by update. The phase stays IDLE until activateTile, then RANDOMIZE for
     * 30 frames while the name cycles. It is LOCKED until the player presses 0 or the left soft
     * key, then ACTIVE for a power-specific number of frames, until resetPhase returns it to IDLE.
     */
    static final int PHASE_IDLE = 0;
    static final int PHASE_RANDOMIZE = 1;
    static final int PHASE_LOCKED = 2;
    static final int PHASE_ACTIVE = 3;

    /**
     * HUD_NORMAL plays with the countdown, power-ups and story screens. HUD_RECORDS is a time
     * trial that loads and saves each level's best times and shows split deltas at item gates.
     */
    static final int HUD_NORMAL = 0;
    static final int HUD_RECORDS = 1;

    static int hudMode;
    /**
     * Frames spent in STATE_RUNNING during this run; formatTime and formatDelta count 15 of them
     * as one second.
     */
    static int elapsed;
    /**
     * Current speed limit: tiltAngle stays within -maxTilt..maxTilt. The limit is NORMAL_TILT
     * normally and 700 during power 4.
     */
    static int maxTilt;
    /**
     * Steering increment that handleKey copies into tiltSpeed; power 3 makes it -4, so left and
     * right swap.
     */
    static int tiltStep;
    /**
     * Frames counted by the timeout, death and free-fall endings before resetGame restarts the
     * run; changeState zeroes it.
     */
    static int endTimer;
    /**
     * Frame of the die animation, 0 to 4, advanced only once the ball has stopped.
     */
    static int deathFrame;
    static int gameState;
    /**
     * State to return to when the pause menu closes. openOptionsMenu only writes it when not
     * already paused, so it never holds STATE_PAUSED.
     */
    static int savedState;

    static final int STATE_RUNNING = 1;
    static final int STATE_PAUSED = 2;
    static final int STATE_DEAD = 3;
    static final int STATE_TIMEOUT = 4;
    static final int STATE_AIRBORNE = 5;
    static final int STATE_FINISHED = 6;

    /**
     * Sideways offset of the ball from the track centre in world units, negative to the left. The
     * backgrounds and every road line subtract a scaled copy of it, so the world slides while the
     * ball stays centred.
     */
    static int scrollX;
    /**
     * Height of the ball above the road in pixels. ballY is 203 minus this value, and it only goes
     * below zero while falling in STATE_AIRBORNE.
     */
    static int jumpHeight;
    /**
     * Distance travelled along the track in 1/512 row units; (scrollPos + tileOffset) >> 9 is the
     * tile row under the ball.
     */
    static int scrollPos;
    static int tileOffset;
    /**
     * Size frame (0 far to 2 near) for an obstacle sprite, computed per band in drawWorldRows.
     */
    static int spriteLane;
    /**
     * Intro countdown. Values 3, 2 and 1 show the ready digits; 0 is the Go moment, when input
     * already works; -1 starts the race. update lowers it every 7 frames.
     */
    static int introTimer;
    /**
     * Go image frame (0 to 2) and how far the image has slid upward; drawReadyGo advances both.
     */
    static int introStep;
    static int introOffset;

    /**
     * Row numbers of the item gates already collected this run, so each gate row pays out only
     * once; resetGame clears it.
     */
    static Hashtable collectedBonuses = new Hashtable();

    /**
     * Frames of bonus feedback still to show; collectBonus sets it to 10 and update counts it
     * down.
     */
    static int hitFlash;
    /**
     * Steering velocity set on key press. update doubles it after each frame it is used, capped at
     * 14 per frame, until resetTilt or changeState clears it.
     */
    static int tiltSpeed;
    /**
     * Vertical velocity in pixels per frame. update adds it to jumpHeight and subtracts 6 of
     * gravity while the ball is above the road.
     */
    static int jumpVel;
    /**
     * Forward speed added to scrollPos each frame. Positive values move ahead and negative ones
     * move back, within -maxTilt..maxTilt, changing by 50 per frame under accelerate, brake or
     * coasting.
     */
    static int tiltAngle;
    /**
     * Energy from 0 to NORMAL_LIMIT, which is also the width in pixels of the energy bar; reaching
     * 0 from hazards or obstacles kills the ball.
     */
    static int energy;
    /**
     * Per-frame loss taken from a forward speed before it moves scrollPos: tiltBoost from steering
     * plus brakeBonus from contact.
     */
    static int friction;
    /**
     * Extra slowdown from ground contact: a quarter of the speed on hazard tiles, half on
     * obstacles. update zeroes it before testing the tile but computes friction earlier in the
     * frame, so each value slows the next frame's movement.
     */
    static int brakeBonus;

    /**
     * Full energy, which is also the full bar width in pixels.
     */
    static final int NORMAL_LIMIT = 42;
    /**
     * Normal top speed; resetPhase restores maxTilt to it and clamps tiltAngle back inside the
     * range.
     */
    static final int NORMAL_TILT = 350;
    static final int TILT_STEP = 4;
    /**
     * Half of NORMAL_LIMIT, the point where drawEnergyBar's colour ramp switches between its two
     * halves.
     */
    static final int IDLE_LIMIT = 21;

    /**
     * Speed lost to steering, |tiltSpeed| * 7 / 2. A doubled tiltSpeed of 28 costs 98 of a 350
     * speed per frame.
     */
    static int tiltBoost;
    /**
     * Held-key flags set by handleKey and cleared by resetTilt, changeState or resumeGame. update
     * tests accelerating first, so braking only acts when not accelerating or when already at
     * maxTilt.
     */
    static boolean accelerating;
    static boolean braking;
    /**
     * Set by changeState for the end states so update eases the speed to 0; resumeGame clears it.
     */
    static boolean coasting;
    static boolean onTile;
    /**
     * Rolling animation frame 0..5 of ballImage, stepped forward or backward by the sign of the
     * speed.
     */
    static int ballFrame;
    /**
     * Ball's screen position: ballX is always the screen centre, and ballY is 203 minus
     * jumpHeight.
     */
    static int ballX;
    static int ballY;
    /**
     * Speed gauge level 0..7 from |tiltAngle|, also used to set the rolling rate and scale the
     * particles.
     */
    static int speedLevel;
    /**
     * Level grid, one unsigned tile byte per cell widened to short, row-major with levelCols per
     * row; row 0 is where scrollPos 0 starts.
     */
    static short tiles[];

    /**
     * Row of the power 4 look-behind check and its index into tiles; the index is -1 when that
     * check is off.
     */
    static int shadowRow;
    static int shadowIndex;
    /**
     * Tile index and value under the ball; drawWorldRows reuses both as scratch while walking
     * rows.
     */
    static int tileIdx;
    static int tileType;
    /**
     * Slot 0..2 where the finished run's time goes, or -1. onLevelComplete sets it and saveRecord
     * uses it later.
     */
    static int recordSlot;
    /**
     * Scratch fields shared by many methods. band, col and rowIdx hold the ball's position in
     * update and are also loop variables in drawWorldRows; idx, tmp, work, prevVal and loopIdx are
     * reused by the record, geometry, drawing and menu code. A value therefore stays valid only
     * until the next method that writes it.
     */
    static int band;
    static int bandCol;
    static int col;
    static int slot;
    static int rowIdx;
    static int loopIdx;
    static int idx;
    static int scratchIdx;
    static int tmp;
    static int work;
    static int frame;
    static int parallax;
    static int stripeCounter;
    /**
     * Besides scratch use, drawWorldRows keeps the previous drawn line's tile row here, so the
     * first line of each new tile row can be recognised.
     */
    static int prevVal;
    /**
     * Index of the loaded level. It picks the resource, background, drawing style, geometry
     * variant and record stores.
     */
    static int levelIndex;

    /**
     * Parts of the time most recently formatted by formatTime or formatDelta.
     */
    static int hundredths;
    static int seconds;
    static int minutes;

    /**
     * Last string built by formatDelta; swapRecords also borrows it as a temporary.
     */
    static String timeText;
    static StringBuffer timeBuilder;

    /**
     * Seconds left in HUD_NORMAL. It starts at 30, drops every 15 running frames in drawCountdown,
     * and gains 15 per bonus up to 99, the most two digits can show.
     */
    static int countdown;

    /**
     * Screen lines in each band, with band 0 nearest the viewer at the bottom. Each band spans
     * exactly one tile row, so nearer tile rows get more lines.
     */
    static int rowsPerBand[];

    /**
     * Row tables indexed [band][line in band][column]: column left and right edges and total
     * width, as 16.16 fixed-point screen x. The bottom set narrows in step with rowScale and is
     * used normally; the top set shrinks by 49/50 per line and replaces it during power 5.
     */
    static int topLeft[][][];
    static int topWidth[][];
    static int topRight[][][];
    static int bottomLeft[][][];
    static int bottomWidth[][];
    static int bottomRight[][][];
    /**
     * Per line: rowShift is the 0..511 sub-row offset, rowY the screen y, and rowScale the 16.16
     * perspective factor that scales scrollX for parallax.
     */
    static int rowShift[][];
    static int rowY[][];
    static int rowScale[][];
    /**
     * Integer screen x of the left and right ends of the tile run being drawn.
     */
    static int tileLeft;
    static int tileRight;

    /**
     * Row tables that drawWorldRows reads: the bottom set normally and the top set during power 5.
     * resetGame and resetPhase switch back to the bottom set.
     */
    static int curLeft[][][];
    static int curRight[][][];
    static int curWidth[][];

    static Image ballImage;
    static Image shieldImage;
    static Image energyImage;
    static Image shadowImage;
    static Image speedImage;
    static Image bonusImage;
    static Image numberImage;
    static Image dieImage;
    static Image extendedImage;
    static Image readyImage;
    static Image goImage;

    static Image parisImage;
    static Image moonImage;
    static Image marsImage;
    static Image asteroidImage;
    static Image jupiter1Image;
    static Image jupiter2Image;
    static Image comet1Image;
    static Image comet2Image;

    /**
     * Obstacle strips spr0..spr5, indexed by tileType - TILE_SUPER_START; index 0 is the power-up
     * tile.
     */
    static Image spriteImages[];

    /**
     * Power number 1..5, matching powerNames[powerType - 1], or 0 with no power; drawHud also uses
     * it as the bonus icon frame.
     */
    static int powerType;
    static int phase;
    /**
     * Frames left in the current phase; in LOCKED it only times the name display.
     */
    static int phaseTimer;
    /**
     * The power that RANDOMIZE settles on for its last five frames, chosen in activateTile.
     */
    static int powerNext;
    /**
     * Set by a jump from the ground and cleared by the mid-air second jump, so power 2 allows only
     * one extra jump per leap.
     */
    static boolean jumpReady;

    /**
     * Indices of power-up tiles used this run. resetGame pops them back to TILE_SUPER_START, and
     * loadLevel empties the stack first because its indices belong to the previous grid.
     */
    static Stack pendingTiles;

    /**
     * Checker cells across the finish gate's crossbar; the bonus gate uses BONUS_GATE_STEPS
     * instead.
     */
    static final int FINISH_GATE_STEPS = 12;

    static final int BONUS_GATE_STEPS = 2;

    /**
     * Row of the last collected bonus and the elapsed frame count when it was taken; the delta
     * banner compares them with bestTimes.
     */
    static int bonusId;
    static int bonusTime;

    /**
     * Frame width and height of each obstacle strip by kind 0..5, where kind 0 is the power-up
     * tile sprite.
     */
    static final int spriteW[] = {22, 60, 60, 36, 38, 30};
    static final int spriteH[] = {22, 18, 18, 20, 24, 30};

    /**
     * Pause menu entries. Their order must match the menuSel cases in handleKey, and
     * openOptionsMenu rebuilds entries 2 and 3 with the current On/Off state.
     */
    static String menuLabels[] = {"Resume", "Restart", "Sound : ", "Vibra : ", "Help !", "Back To Title", "Exit Game"};

    /**
     * Indexed by powerType - 1 when drawHud shows the power's name.
     */
    static String powerNames[] = {"Energy", "Double Jump", "Mirror", "Turbo", "Mushroom"};

    /**
     * Colour cycle for level 5's stripes, picked by a value that changes with the line, the frame
     * and scrollPos.
     */
    static int rainbowColors[] = {0xFFFF2F, 0xFFF82F, 0xFFCE2F, 0xFFA632, 0xFF863C, 0xFF7155, 0xFE6C7D, 0xFB73AE, 0xC180E0,
    0x7C89E4, 0x4B86CB, 0x7C89E4, 0xC180E0, 0xFB73AE, 0xFE6C7D, 0xFF7155, 0xFF863C, 0xFFA632, 0xFFCE2F, 0xFFF82F};

    /**
     * Colour cycle for levels 6 and 7: level 6 steps through it every 45 frames, and level 7 picks
     * an entry by tile row.
     */
    static int flashColors[] = {0xFF0000, 0xFF7F00, 0xFFFF00, 0x80FF00, 0x00FF00, 0x00FF80, 0x00FFFF, 0x0080FF, 0x0000FF, 0x8000FF,
    0xFF00FF, 0xFF007F};

    /**
     * Star coordinates as x, y pairs. initStars and the star loops only use the first 60 entries,
     * which gives 30 stars.
     */
    static int starPos[] = new int[120];

    /**
     * Record-store state shared by every load and save method. inData always reads from the start
     * of readBuf, so each getRecord must be followed by inBuf.reset(). outBuf collects one record
     * and is reset after each addRecord so records do not run together.
     */
    static RecordStore store;
    static RecordEnumeration records;
    static ByteArrayOutputStream outBuf = new ByteArrayOutputStream();
    static DataOutputStream outData = new DataOutputStream(outBuf);
    /**
     * A stored record longer than 200 bytes does not fit: getRecord then throws, and the caller's
     * catch ends that load.
     */
    static byte readBuf[] = new byte[200];
    static ByteArrayInputStream inBuf = new ByteArrayInputStream(readBuf);
    static DataInputStream inData = new DataInputStream(inBuf);
    static byte[] writeBytes = null;

    /**
     * The three best times of the loaded level, slot 0 fastest. A time of 0 marks an empty slot
     * and an id of -1 a slot not yet in the store; the three arrays are always swapped together.
     */
    static int recordIds[] = new int[3];
    static int recordTimes[] = new int[3];
    static String recordNames[] = new String[3];
    /**
     * Maps a bonus row number to the elapsed frames at which the best run took that bonus.
     * pendingTimes collects the same for the current run and replaces bestTimes when saveRecord
     * stores a new best.
     */
    static Hashtable bestTimes = new Hashtable();
    static Hashtable pendingTimes = new Hashtable();
    static Enumeration keyEnum;
    static Object tmpObj;
    /**
     * Selected pause-menu entry, from 0 to menuLabels.length - 1, wrapped around by handleKey.
     */
    static int menuSel;
    static boolean recordsEnabled = true;
    /**
     * recordTimes[0], formatted once per reset for the record HUD.
     */
    static String bestText;

    /**
     * Cell count for the gate currently being drawn.
     */
    int stripeCount;

    /**
     * Places 30 stars at random positions. Math.abs of nextInt() % W always lies in 0..W-1,
     * because the remainder keeps the sign of nextInt and is smaller than W in magnitude.
     */
    static void initStars()
    {
        for (int pos = 0; pos < 60; pos += 2) {
            starPos[pos] = Math.abs(TalroZo_2.random.nextInt() % MainCanvas.W);
            starPos[pos + 1] = Math.abs(TalroZo_2.random.nextInt() % MainCanvas.H);
        }
    }

    /**
     * Reads the options record: five UTF strings holding sound, vibration, last level, login and
     * password, in the order saveOptions writes them. A missing store is created empty, so on
     * first launch the current values stay. Any read or parse failure silently skips the rest.
     * sortRecords runs last on whatever the record arrays hold.
     */
    static void loadOptions()
    {
        try {
            store = RecordStore.openRecordStore("options", true);

            // With a null filter and comparator and no tracking, the enumeration visits every
            // record once in no set order. saveOptions keeps a single record, so the loop normally
            // runs once.
            records = store.enumerateRecords(null, null, false);

            while (records.hasNextElement()) {
                tmp = records.nextRecordId();
                store.getRecord(tmp, readBuf, 0);
                TalroZo_2.soundOn = Integer.parseInt(inData.readUTF());
                TalroZo_2.vibraOn = Integer.parseInt(inData.readUTF());
                MainCanvas.lastLevel = Integer.parseInt(inData.readUTF());
                TalroZo_2.savedLogin = inData.readUTF();
                TalroZo_2.savedPassword = inData.readUTF();
                // Rewinds inData to the start of readBuf for the next record.
                inBuf.reset();
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        sortRecords();
    }

    /**
     * Rewrites the options as one record by deleting the whole store and creating it again. The
     * delete needs the store to exist, which loadOptions ensures by opening it with create set; if
     * the delete throws, the catch skips the write.
     */
    static void saveOptions()
    {
        try {
            RecordStore.deleteRecordStore("options");

            store = RecordStore.openRecordStore("options", true);

            outData.writeUTF(Integer.toString(TalroZo_2.soundOn));
            outData.writeUTF(Integer.toString(TalroZo_2.vibraOn));
            outData.writeUTF(Integer.toString(MainCanvas.lastLevel));
            outData.writeUTF(TalroZo_2.savedLogin);
            outData.writeUTF(TalroZo_2.savedPassword);

            outData.flush();
            outBuf.flush();
            // toByteArray takes everything written since the last reset, which is exactly this
            // record.
            writeBytes = outBuf.toByteArray();

            store.addRecord(writeBytes, 0, writeBytes.length);
            writeBytes = null;
            outBuf.reset();

            store.closeRecordStore();

        } catch (Exception e) {
            // Drops any half-written record so it does not prefix the next one.
            outBuf.reset();
        }
    }

    /**
     * Opens the pause menu at its first entry and refreshes the Sound and Vibra labels so they
     * show the current settings.
     */
    static void openOptionsMenu()
    {
        TalroZo_2.playSound(5, 1);
        menuLabels[3] = "Vibra : " + (TalroZo_2.vibraOn == 1 ? "On" : "Off");
        menuLabels[2] = "Sound : " + (TalroZo_2.soundOn == 1 ? "On" : "Off");
        menuSel = 0;

        // Keeps savedState from becoming STATE_PAUSED, so restoreState always leaves the menu.
        if (gameState != STATE_PAUSED)
            savedState = gameState;

        gameState = STATE_PAUSED;
    }

    /**
     * Closes the pause menu by returning to the state stored by openOptionsMenu.
     */
    static void restoreState()
    {
        TalroZo_2.playSound(5, 1);
        gameState = savedState;
    }

    /**
     * Exchanges two entries across all three record arrays, so time, store id and name stay
     * together. scratchIdx and timeText serve as temporaries and are overwritten.
     */
    static void swapRecords(int first, int second)
    {

        scratchIdx = recordTimes[second];
        recordTimes[second] = recordTimes[first];
        recordTimes[first] = scratchIdx;

        scratchIdx = recordIds[second];
        recordIds[second] = recordIds[first];
        recordIds[first] = scratchIdx;

        timeText = recordNames[second];
        recordNames[second] = recordNames[first];
        recordNames[first] = timeText;
    }

    /**
     * Orders the three records fastest first, with empty slots last, restarting from the beginning
     * after every swap. For example, {0, 90, 60} becomes {90, 0, 60}, then {90, 60, 0}, then {60,
     * 90, 0}.
     */
    static void sortRecords()
    {
        idx = 0;

        // empty slots (time 0) go to the end
        while (idx < 2) {
            // Swap when the next time is a real time and faster, or when this slot is empty and
            // the next one is not.
            if ((recordTimes[idx + 1] != 0 && recordTimes[idx] > recordTimes[idx + 1]) || (recordTimes[idx] == 0
            && recordTimes[idx + 1] != 0)) {
                swapRecords(idx, idx + 1);
                idx = 0;
            } else
                ++idx;
        }
    }

    /**
     * Returns the first slot the time beats or ties, or the first empty slot, so a finished run
     * ranks ahead of equal times. With {60, 90, 0}, 75 gives 1 and 100 gives 2; with {60, 90,
     * 120}, 130 gives -1. A time of 0 never ranks.
     */
    static int findRecordSlot(int time)
    {
        if (time == 0)
            return -1;

        idx = 0;

        while (idx < 3) {
            if (time <= recordTimes[idx] || (recordTimes[idx] == 0 && time > 0)) {
                return idx;
            }
            ++idx;
        }

        return -1;
    }

    /**
     * Shifts the entries from slotIndex down by one, dropping the third, then writes the new name
     * and time. The dropped entry's store id rotates into slotIndex: for slot 0, ids {a, b, c}
     * become {c, a, b}. saveLevelRecords therefore deletes that stored record when it rewrites the
     * slot. slotIndex must be 0..2.
     */
    static void insertRecord(int slotIndex, String name, int time)
    {
        if (slotIndex == 0) {
            swapRecords(1, 2);
            swapRecords(0, 1);
        } else if (slotIndex == 1)
            swapRecords(1, 2);

        recordNames[slotIndex] = name;
        recordTimes[slotIndex] = time;
    }

    /**
     * Deletes the split and record stores of levels 0 through LEVEL_COUNT. Each pair shares one
     * try, so when the first deletion throws, as it does for a store that does not exist, the
     * second is not attempted for that index.
     */
    static void deleteLevelStores()
    {
        int max_level = LEVEL_COUNT + 1;
        idx = 0;
        while (idx < max_level) {
            try {
                RecordStore.deleteRecordStore("xlevel" + idx);
                RecordStore.deleteRecordStore("level" + idx);

            } catch (Exception e) {
            }
            ++idx;
        }
    }

    /**
     * Loads the best run's split times for a level. Each record is two UTF strings, bonus row and
     * elapsed frames, put into bestTimes. On any failure, bestTimes keeps what was read so far.
     */
    static void loadLevelBests(int levelNo)
    {
        bestTimes.clear();
        try {
            store = RecordStore.openRecordStore("xlevel" + levelNo, true);

            records = store.enumerateRecords(null, null, false);

            while (records.hasNextElement()) {
                scratchIdx = records.nextRecordId();
                store.getRecord(scratchIdx, readBuf, 0);
                bestTimes.put(new Integer(Integer.parseInt(inData.readUTF())), new Integer(Integer.parseInt(inData.readUTF())));
                inBuf.reset();
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Rewrites bestTimes as one record per entry by deleting and recreating the store. The store
     * exists by then because loadLevelBests opened it with create set.
     */
    static void saveLevelBests(int levelNo)
    {
        try {
            RecordStore.deleteRecordStore("xlevel" + levelNo);

            store = RecordStore.openRecordStore("xlevel" + levelNo, true);

            keyEnum = bestTimes.keys();

            while (keyEnum.hasMoreElements()) {

                tmpObj = keyEnum.nextElement();

                // Writes the key, then the value, as decimal strings, in the order loadLevelBests
                // reads them back.
                outData.writeUTF(tmpObj.toString());
                outData.writeUTF(bestTimes.get(tmpObj).toString());

                outData.flush();
                outBuf.flush();
                writeBytes = outBuf.toByteArray();

                store.addRecord(writeBytes, 0, writeBytes.length);
                writeBytes = null;
                outBuf.reset();
            }
            store.closeRecordStore();
        } catch (Exception e) {
            outBuf.reset();
        }
    }

    /**
     * Resets the three slots to empty ('---', time 0, id -1), then reads up to three records of
     * name and time in store order and sorts them. A fourth record would index past the arrays and
     * end the load in the catch, keeping the first three read.
     */
    static void loadLevelRecords(int levelNo)
    {
        idx = 0;

        while (idx < 3) {
            recordIds[idx] = -1;
            recordTimes[idx] = 0;
            recordNames[idx] = "---";
            ++idx;
        }

        scratchIdx = 0;
        try {
            store = RecordStore.openRecordStore("level" + levelNo, true);

            records = store.enumerateRecords(null, null, false);

            while (records.hasNextElement()) {
                recordIds[scratchIdx] = records.nextRecordId();
                store.getRecord(recordIds[scratchIdx], readBuf, 0);
                recordNames[scratchIdx] = inData.readUTF();
                recordTimes[scratchIdx] = Integer.parseInt(inData.readUTF());
                inBuf.reset();
                ++scratchIdx;
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        sortRecords();
    }

    /**
     * Writes all three slots, empty ones included, each as name then time. A slot with a stored id
     * is deleted and re-added, and the new id is kept so the next save can delete it. When the ids
     * came from loadLevelRecords, the store holds exactly three records afterward.
     */
    static void saveLevelRecords(int levelNo)
    {
        try {
            store = RecordStore.openRecordStore("level" + levelNo, true);

            idx = 0;
            while (idx < 3) {
                if (recordIds[idx] != -1)
                    store.deleteRecord(recordIds[idx]);

                outData.writeUTF(recordNames[idx]);

                outData.writeUTF(Integer.toString(recordTimes[idx]));

                outData.flush();
                outBuf.flush();
                writeBytes = outBuf.toByteArray();

                recordIds[idx] = store.addRecord(writeBytes, 0, writeBytes.length);
                writeBytes = null;
                outBuf.reset();
                ++idx;
            }
            store.closeRecordStore();
        } catch (Exception e) {
            outBuf.reset();
        }
    }

    // builds the perspective row tables (16.16 fixed point) for the current level
    void buildLevelGeometry()
    {
        // All tables are reallocated for each level, because their sizes depend on levelCols and
        // on rowsPerBand, which in turn depends on levelIndex.
        rowsPerBand = new int[LEVEL_COUNT];

        topLeft = new int[LEVEL_COUNT][][];
        topRight = new int[LEVEL_COUNT][][];
        topWidth = new int[LEVEL_COUNT][];

        rowShift = new int[LEVEL_COUNT][];

        bottomLeft = new int[LEVEL_COUNT][][];
        bottomWidth = new int[LEVEL_COUNT][];
        bottomRight = new int[LEVEL_COUNT][][];
        rowY = new int[LEVEL_COUNT][];
        rowScale = new int[LEVEL_COUNT][];

        trackWidth = ROW_HEIGHT_UNIT * levelCols;
        // 0xC0 / 256 is 3/4, the same ratio later applied between band heights with * 3 / 4.
        work = 0xC0;
        prevVal = 0xC0;

        tmp = 256;
        loopIdx = 1;

        // Sums the band ratios 1, 3/4, 9/16 and so on for seven bands in 8.8 fixed point: 256 +
        // 192 + 144 + 108 + 81 + 60 + 45 = 886, about 3.46.
        while (loopIdx < LEVEL_COUNT) {
            tmp += work;
            work = (work * prevVal) >> 8;
            ++loopIdx;
        }

        // Divides the available height by that sum to get band 0's height in 8.8 fixed point. With
        // bottomHeight 104, work is 7692 and band 0 gets 30 lines.
        if (levelIndex == LEVEL_COUNT)
            work = (MainCanvas.H << 16) / tmp;
        else
            work = (bottomHeight << 16) / tmp;

        rowsPerBand[0] = work >> 8;

        tmp = 0;

        loopIdx = 0;

        // Each farther band gets 3/4 of the previous band's height. With bottomHeight 104 the
        // bands get 30, 22, 16, 12, 9, 7 and 5 lines, which sum to 101.
        while (loopIdx < LEVEL_COUNT) {
            if (loopIdx > 0) {
                work = (work * 3) / 4;
                rowsPerBand[loopIdx] = work >> 8;
            }

            tmp += rowsPerBand[loopIdx];
            ++loopIdx;
        }

        // tmp becomes the number of lines still uncovered, 3 in that example. They go one each to
        // bands 6, 5 and 4, so the bands fill the height exactly.
        if (levelIndex == LEVEL_COUNT)
            tmp = MainCanvas.H - tmp;
        else
            tmp = bottomHeight - tmp;
        loopIdx = LEVEL_COUNT - 1;

        // spread the leftover lines over the far bands
        while (loopIdx >= 0) {
            if (tmp <= 0)
                break;
            rowsPerBand[loopIdx]++;
            --tmp;
            --loopIdx;
        }

        tileOffset = (MainCanvas.H - 203) * FIXED_ONE / rowsPerBand[0];

        tmp = 0;
        prevVal = 0;
        loopIdx = 0;

        while (loopIdx < LEVEL_COUNT) {
            topLeft[loopIdx] = new int[rowsPerBand[loopIdx]][levelCols];
            topWidth[loopIdx] = new int[rowsPerBand[loopIdx]];
            topRight[loopIdx] = new int[rowsPerBand[loopIdx]][levelCols];
            bottomLeft[loopIdx] = new int[rowsPerBand[loopIdx]][levelCols];
            bottomWidth[loopIdx] = new int[rowsPerBand[loopIdx]];
            bottomRight[loopIdx] = new int[rowsPerBand[loopIdx]][levelCols];

            rowShift[loopIdx] = new int[rowsPerBand[loopIdx]];

            rowY[loopIdx] = new int[rowsPerBand[loopIdx]];

            rowScale[loopIdx] = new int[rowsPerBand[loopIdx]];

            rowIdx = 0;

            while (rowIdx < rowsPerBand[loopIdx]) {
                rowY[loopIdx][rowIdx] = MainCanvas.H - tmp++ - 1;

                rowShift[loopIdx][rowIdx] = (FIXED_ONE * rowIdx) / rowsPerBand[loopIdx];

                rowScale[loopIdx][rowIdx] = ((rowY[loopIdx][rowIdx] - midY + 25) << 16) / (bottomHeight + 25);

                // Whole track width on this line in 16.16 pixels: 50 pixels per column, scaled by
                // the perspective factor.
                bottomWidth[loopIdx][rowIdx] = ROW_HEIGHT_UNIT * levelCols * rowScale[loopIdx][rowIdx];

                // The top set starts equal to the bottom set on the first line, then shrinks to
                // 49/50 of the previous line, carried across bands through prevVal.
                if (prevVal == 0)
                    topWidth[loopIdx][rowIdx] = ROW_HEIGHT_UNIT * levelCols * rowScale[loopIdx][rowIdx];
                else
                    topWidth[loopIdx][rowIdx] = (prevVal * (ROW_HEIGHT_UNIT - 1)) / ROW_HEIGHT_UNIT;

                prevVal = topWidth[loopIdx][rowIdx];

                // For the full-screen level, the bottom width is a straight ramp of 300 pixels
                // times (H - 2 * lines placed) / H. It reaches zero at mid-screen and goes
                // negative above it, where the left and right edges swap; level 7's drawing
                // handles that case.
                if (levelIndex == LEVEL_COUNT) {
                    bottomWidth[loopIdx][rowIdx] = (300) * (((MainCanvas.H - tmp * 2) << 16) / MainCanvas.H);
                    if (prevVal == 0)
                        topWidth[loopIdx][rowIdx] = bottomWidth[loopIdx][rowIdx];
                    else
                        topWidth[loopIdx][rowIdx] = (prevVal * (ROW_HEIGHT_UNIT - 1)) / ROW_HEIGHT_UNIT;
                }

                // Centres the track: in 16.16, the left edge is half the screen width minus half
                // the track width.
                col = ((MainCanvas.W << 16) / 2) - bottomWidth[loopIdx][rowIdx] / 2;

                slot = 0;

                while (slot < levelCols) {

                    // Column edges come from the same left edge and are shared by neighbours, so
                    // one column's right edge equals the next column's left edge and strips meet
                    // without gaps. At this scale the product (slot + 1) * width stays inside int
                    // range for up to 25 columns.
                    bottomLeft[loopIdx][rowIdx][slot] = col + (slot) * bottomWidth[loopIdx][rowIdx] / levelCols;
                    bottomRight[loopIdx][rowIdx][slot] = col + (slot + 1) * bottomWidth[loopIdx][rowIdx] / levelCols;
                    ++slot;
                }

                col = ((MainCanvas.W << 16) / 2) - topWidth[loopIdx][rowIdx] / 2;

                slot = 0;

                while (slot < levelCols) {

                    topLeft[loopIdx][rowIdx][slot] = col + (slot) * topWidth[loopIdx][rowIdx] / levelCols;
                    topRight[loopIdx][rowIdx][slot] = col + (slot + 1) * topWidth[loopIdx][rowIdx] / levelCols;
                    ++slot;
                }
                ++rowIdx;
            }
            ++loopIdx;
        }
    }

    /**
     * Drops the previous level's backgrounds before loading this level's, so only one set is held
     * at a time. Levels 1, 3, 4, 5 and 7 also scatter stars, and levels 3, 4, 5 and 7 seed
     * particles around the horizon or the screen centre. A missing image leaves its field null,
     * and the catch skips the rest of that case.
     */
    void loadLevelImages()
    {
        parisImage = null;
        moonImage = null;
        marsImage = null;
        asteroidImage = null;
        jupiter1Image = null;
        jupiter2Image = null;
        comet1Image = null;
        comet2Image = null;

        TalroZo_2.midlet.shortGcPause();

        try {
            switch (levelIndex) {
                case 0:
                    parisImage = Image.createImage("/TalroZo/res/level_paris.png");
                    break;
                case 1:
                    initStars();
                    moonImage = Image.createImage("/TalroZo/res/level_moon.png");
                    break;
                case 2:
                    marsImage = Image.createImage("/TalroZo/res/level_mars.png");
                    break;
                case 3:
                    initStars();
                    TalroZo_2.particles.spawnFullScreen(MainCanvas.W / 2, midY, 20);
                    asteroidImage = Image.createImage("/TalroZo/res/level_asteroid.png");
                    break;
                case 4:
                    initStars();
                    TalroZo_2.particles.spawnFullScreen(MainCanvas.W / 2, midY, 10);
                    jupiter1Image = Image.createImage("/TalroZo/res/level_jupiter_1.png");
                    jupiter2Image = Image.createImage("/TalroZo/res/level_jupiter_2.png");
                    break;
                case 5:
                    initStars();
                    TalroZo_2.particles.spawnFullScreen(MainCanvas.W / 2, midY, 20);
                    comet1Image = Image.createImage("/TalroZo/res/level_comet_1.png");
                    comet2Image = Image.createImage("/TalroZo/res/level_comet_2.png");
                    break;
                case 7:
                    initStars();
                    TalroZo_2.particles.spawnFullScreen(MainCanvas.W / 2, MainCanvas.H / 2, 50);
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Loads level levelNo from resource level<levelNo + 1>.bin. The first two values read are the
     * column and row counts, then one unsigned byte per tile, row by row. In record mode, the
     * level's records and best splits load before resetGame, which formats the best time. Then
     * come images, geometry (which needs levelCols and levelIndex) and the reset, in that order.
     */
    void loadLevel(int levelNo)
    {

        System.gc();

        levelIndex = levelNo;

        TalroZo_2.openResource("level" + (levelIndex + 1) + ".bin");

        levelCols = TalroZo_2.readShort();
        levelRows = TalroZo_2.readShort();

        levelSize = levelRows * levelCols;

        tiles = new short[levelSize];
        rowIdx = 0;

        while (rowIdx < levelRows) {
            loopIdx = 0;
            while (loopIdx < levelCols) {
                tiles[loopIdx + rowIdx * levelCols] = (short) TalroZo_2.readUnsignedByte();

                // no bonus tiles outside the normal mode
                if (hudMode != HUD_NORMAL && tiles[loopIdx + rowIdx * levelCols] == TILE_SUPER_START)
                    tiles[loopIdx + rowIdx * levelCols] = TILE_ACTIVATOR;
                ++loopIdx;
            }
            ++rowIdx;
        }

        TalroZo_2.closeResource();

        if (hudMode != HUD_NORMAL) {

            loadLevelRecords(levelIndex);
            loadLevelBests(levelIndex);
        }

        loadLevelImages();

        buildLevelGeometry();

        // Old indices refer to the previous grid, so they are dropped before resetGame would write
        // them into the new tiles array.
        pendingTiles.removeAllElements();
        resetGame();
    }

    /**
     * Loads the options, creates pendingTiles (which loadLevel needs) and loads the fixed images,
     * reporting progress from 35 to 85. An image that fails to load stops the remaining loads in
     * the try and leaves those fields null.
     */
    GameData()
    {
        TalroZo_2.midlet.shortGcPause();

        TalroZo_2.canvas.setProgress(35);

        loadOptions();

        TalroZo_2.canvas.setProgress(40);

        pendingTiles = new Stack();

        spriteImages = new Image[6];

        TalroZo_2.canvas.setProgress(45);
        try {
            TalroZo_2.canvas.setProgress(50);
            extendedImage = Image.createImage("/TalroZo/res/extended.png");
            readyImage = Image.createImage("/TalroZo/res/321.png");
            goImage = Image.createImage("/TalroZo/res/go.png");

            TalroZo_2.canvas.setProgress(60);
            dieImage = Image.createImage("/TalroZo/res/die.png");
            energyImage = Image.createImage("/TalroZo/res/energy.png");
            shieldImage = Image.createImage("/TalroZo/res/shield.png");
            shadowImage = Image.createImage("/TalroZo/res/shadow.png");

            TalroZo_2.canvas.setProgress(70);
            ballImage = Image.createImage("/TalroZo/res/ball.png");
            speedImage = Image.createImage("/TalroZo/res/speed.png");
            bonusImage = Image.createImage("/TalroZo/res/bonux.png");
            numberImage = Image.createImage("/TalroZo/res/big_number.png");

            TalroZo_2.canvas.setProgress(80);
            loopIdx = 0;
            while (loopIdx < 6) {
                spriteImages[loopIdx] = Image.createImage("/TalroZo/res/spr" + loopIdx + ".png");
                ++loopIdx;
            }
        } catch (Exception ex) {
        }
        TalroZo_2.canvas.setProgress(85);
    }

    /**
     * loadLevel ends with resetGame, so play begins in the intro countdown.
     */
    void startLevel(int levelNo)
    {
        loadLevel(levelNo);
        TalroZo_2.state = 3;
    }

    /**
     * Restarts the current level without reloading it. Used power-up tiles return, the run's
     * bonuses and split times are cleared, physics and power state go back to their start values,
     * the countdown returns to 30 and the intro restarts at 3. The pause menu uses it, as do the
     * timeout, death and free-fall endings.
     */
    void resetGame()
    {
        TalroZo_2.midlet.shortGcPause();

        // put back the bonus tiles taken during the last run
        while (!pendingTiles.empty()) {
            tiles[((Integer) pendingTiles.pop()).intValue()] = TILE_SUPER_START;
        }

        collectedBonuses.clear();
        pendingTimes.clear();

        hitFlash = 0;
        scrollX = 0;
        jumpHeight = 0;
        scrollPos = 0;
        tiltSpeed = 0;
        jumpVel = 0;
        tiltAngle = 0;
        accelerating = false;
        braking = false;
        coasting = false;
        ballFrame = 0;
        energy = NORMAL_LIMIT;
        powerType = 0;
        phase = 0;
        maxTilt = NORMAL_TILT;
        tiltStep = TILT_STEP;
        curLeft = bottomLeft;
        curRight = bottomRight;
        curWidth = bottomWidth;
        jumpReady = false;
        countdown = 30;
        gameState = DEFAULT_STATE;
        introTimer = 3;

        introStep = 0;
        introOffset = 0;

        frame = 0;

        elapsed = 0;

        // Formats slot 0 of the records; an empty slot (time 0) shows 00' 00" 00.
        bestText = formatTime(recordTimes[0]);
        TalroZo_2.playSound(5, 1);
    }

    /**
     * Every state change ends a running power through resetPhase. Except for free fall, input is
     * dropped and coasting is set, so update slows the ball to a stop, which the timeout, death
     * and finish handling wait for; a falling ball keeps its speed. endTimer and deathFrame
     * restart for the end sequence.
     */
    void changeState(int newState)
    {
        if (newState != STATE_FINISHED)
            TalroZo_2.playSound(7, 1);
        else
            TalroZo_2.playSound(6, 1);
        gameState = newState;
        resetPhase();

        if (newState != STATE_AIRBORNE) {
            accelerating = false;
            braking = false;
            coasting = true;

            tiltSpeed = 0;
        }

        endTimer = 0;
        deathFrame = 0;
    }

    /**
     * Called from update on every frame while the finished ball stands still. Normal mode passes
     * the next level's story text to MainCanvas.wrapText with a box in the lower half and sets
     * TalroZo_2.state to 5. Record mode ranks the time, then opens name entry for a new record or
     * the level select otherwise, leaving recordSlot for saveRecord.
     */
    void onLevelComplete()
    {
        switch (hudMode) {
            case HUD_NORMAL:
                MainCanvas.wrapText(3, 3 + midY, MainCanvas.W - 6, bottomHeight - 6, MainCanvas.levelStory[levelIndex + 1],
                MainCanvas.mediumBFont);

                TalroZo_2.state = 5;
                break;

            case HUD_RECORDS:
                recordSlot = findRecordSlot(elapsed);

                if (recordSlot != -1)
                    MainCanvas.showNewRecord();
                else
                    MainCanvas.showLevelSelect(MainCanvas.currentLevel);
                break;
        }
    }

    /**
     * Stores the finished run under name at recordSlot, which onLevelComplete must have set to
     * 0..2, and saves all three slots. A new best (slot 0) also makes this run's split times the
     * reference: bestTimes is replaced by pendingTimes and saved.
     */
    static void saveRecord(String name)
    {
        insertRecord(recordSlot, name, elapsed);
        saveLevelRecords(levelIndex);

        if (recordSlot == 0) {

            bestTimes.clear();

            keyEnum = pendingTimes.keys();

            while (keyEnum.hasMoreElements()) {
                tmpObj = keyEnum.nextElement();
                bestTimes.put(tmpObj, pendingTimes.get(tmpObj));
            }
            saveLevelBests(levelIndex);
        }
    }

    /**
     * On the ground, starts a jump with the given upward speed. jump(30) rises 30, 24, 18, 12 and
     * 6 pixels per frame to a peak of 90, holds it for two frames, and is back on the road on the
     * 11th frame. In the air, only power 2 allows one more jump, and only after the ball has
     * started to fall.
     */
    void jump(int velocity)
    {
        if (jumpHeight == 0) {
            TalroZo_2.playSound(2, 1);
            jumpVel = velocity;
            jumpReady = true;
        } else if (phase == PHASE_ACTIVE && powerType == 2)
            if (jumpVel < 0 && jumpReady) {
                TalroZo_2.playSound(2, 1);
                jumpVel = velocity;
                jumpReady = false;
            }
    }

    /**
     * Routes a key press. While paused, up and down move the selection, and select or the right
     * soft key (-7) runs the chosen entry; in play, -7 opens the menu. In play, # / 5 / up
     * accelerate, * / 8 / down brake, and 4 / 6 / left / right steer. 2 and select jump, 1 / 7 and
     * 3 / 9 jump while steering, and 0 or the left soft key (-6) trigger the power.
     */
    void handleKey(int code, int gameAction)
    {
        // -6 and -7 are the soft keys, -5 the select key
        if (code == -6 && gameState == STATE_PAUSED) {
            restoreState();
            return;
        }

        if (code == -7 || (code == -5 && gameState == STATE_PAUSED)) {
            if (gameState != STATE_PAUSED)
                openOptionsMenu();
            else
                switch (menuSel) {
                    case 0:
                        restoreState();
                        break;

                    case 1:
                        resetGame();
                        break;

                    case 2:
                        TalroZo_2.toggleSound();

                        saveOptions();
                        break;

                    case 3:
                        TalroZo_2.toggleVibra();

                        saveOptions();
                        break;

                    case 4:
                        MainCanvas.showHelp();
                        break;

                    case 5:
                        MainCanvas.showMainMenu();
                        break;

                    case 6:
                        TalroZo_2.midlet.quit();
                        break;
                }
            return;
        } else if (gameState == STATE_PAUSED) {
            if (gameAction == Canvas.UP)
                menuSel--;
            if (gameAction == Canvas.DOWN)
                menuSel++;

            // Adding the length before % turns -1 into the last entry and 7 into 0.
            menuSel = (menuSel + menuLabels.length) % menuLabels.length;
            return;
        } else if (gameState != STATE_RUNNING && (gameState != DEFAULT_STATE || introTimer != 0))
            return;

        // Reached while running, or at the intro's Go moment (DEFAULT_STATE with introTimer 0).
        switch (code) {
            case Canvas.KEY_POUND:
                accelerating = true;
                break;
            case Canvas.KEY_STAR:
                braking = true;
                break;
            case Canvas.KEY_NUM0:
                // 0 fires a locked power. During randomizing it jumps straight to the last five
                // frames, where powerType shows powerNext.
                if (phase == PHASE_LOCKED)
                    startPower();
                else if (phase == PHASE_RANDOMIZE && phaseTimer > 5)
                    phaseTimer = 5;
                break;
            case Canvas.KEY_NUM1:
                jump(30);
                // Set once per press; update doubles it on each following frame.
                tiltSpeed = -tiltStep;
                break;
            case Canvas.KEY_NUM2:
                jump(30);
                break;
            case Canvas.KEY_NUM3:
                jump(30);
                tiltSpeed = tiltStep;
                break;
            case Canvas.KEY_NUM4:
                tiltSpeed = -tiltStep;
                break;
            case Canvas.KEY_NUM5:
                accelerating = true;
                break;
            case Canvas.KEY_NUM6:
                tiltSpeed = tiltStep;
                break;
            case Canvas.KEY_NUM7:
                jump(30);
                tiltSpeed = -tiltStep;
                break;
            case Canvas.KEY_NUM8:
                braking = true;
                break;
            case Canvas.KEY_NUM9:
                jump(30);
                tiltSpeed = tiltStep;
                break;

            default:
                switch (gameAction) {
                    case Canvas.UP:
                        accelerating = true;
                        break;
                    case Canvas.LEFT:
                        tiltSpeed = -tiltStep;
                        break;
                    case Canvas.RIGHT:
                        tiltSpeed = tiltStep;
                        break;
                    case Canvas.DOWN:
                        braking = true;
                        break;
                    default:
                        if (code == -5)
                            jump(30);
                        if (code == -6) {
                            if (phase == PHASE_LOCKED)
                                startPower();
                            else if (phase == PHASE_RANDOMIZE && phaseTimer > 5)
                                phaseTimer = 5;
                        }
                        break;
                }
        }
    }

    /**
     * Key release: in the same states where handleKey acts, stops accelerating, braking and
     * steering together, whichever key was released.
     */
    void resetTilt(int key, int action)
    {
        if (gameState == STATE_RUNNING || (gameState == DEFAULT_STATE && introTimer == 0)) {
            accelerating = false;
            braking = false;
            tiltSpeed = 0;
        }
    }

    /**
     * Draws the power icon, its name and the remaining active time. tmp is the icon frame: 0 on
     * alternate frames of the last five randomizing frames and on 7 of every 10 frames while
     * active, and powerType otherwise, which is also 0 when idle.
     */
    void drawHud()
    {
        if (((phase == PHASE_RANDOMIZE && phaseTimer <= 5) && frame % 2 == 0) || (phase == PHASE_ACTIVE && frame % 10 < 7))
            tmp = 0;
        else
            tmp = powerType;

        if ((phase == PHASE_RANDOMIZE && phaseTimer <= 5) || (phase == PHASE_LOCKED && phaseTimer > 0)) {
            graphics.setFont(MainCanvas.boldBFont);
            // The name alternates between red and blue with the icon's blink while randomizing,
            // and stays blue while locked.
            if (tmp == 0)
                graphics.setColor(0xFF0000);
            else
                graphics.setColor(0x005AFF);
            // powerType is at least 1 in both phases handled here, so the index stays in range.
            graphics.drawString(powerNames[powerType - 1], 88, 32, Graphics.HCENTER | Graphics.TOP);

            if (phase == PHASE_RANDOMIZE && 4 == phaseTimer)
                TalroZo_2.playSound(9, 1);
        }

        drawSprite(bonusImage, 72, 28, 32, 26, tmp);

        if (phase == PHASE_ACTIVE && frame % 10 < 7) {
            graphics.setFont(MainCanvas.boldBFont);
            graphics.setColor(0xFF0000);
            // Seconds left at 15 frames each (75 frames show 5), drawn on the same 7 of 10 frames
            // that show icon frame 0.
            graphics.drawString("" + phaseTimer / 15, 88, 22, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /**
     * Returns to running with no held input; clearing coasting stops the easing to zero that
     * changeState started.
     */
    void resumeGame()
    {
        accelerating = false;
        braking = false;
        coasting = false;

        gameState = STATE_RUNNING;
    }

    /**
     * Pays out the item gate of row bonus once per run. It records the time for the split
     * comparison, starts 10 frames of feedback and adds 15 seconds to the countdown, capped at 99.
     * It also revives a run that is in its timeout.
     */
    void collectBonus(int bonus)
    {
        if (collectedBonuses.containsKey(new Integer(bonus)))
            return;

        TalroZo_2.playSound(6, 1);
        hitFlash = 10;
        bonusId = bonus;
        bonusTime = elapsed;
        collectedBonuses.put(new Integer(bonus), new Boolean(true));
        pendingTimes.put(new Integer(bonus), new Integer(elapsed));
        countdown += 15;
        if (countdown > 99)
            countdown = 99;
        if (gameState == STATE_TIMEOUT)
            resumeGame();
    }

    /**
     * Both ticks and draws the countdown, so it only runs while drawStatus is called in
     * HUD_NORMAL. One second passes every 15 running frames. At zero a running game switches to
     * STATE_TIMEOUT, and the value never goes below 0.
     */
    void drawCountdown()
    {
        if (gameState == STATE_RUNNING && frame % 15 == 0) {
            countdown--;
            if (countdown <= 3)
                TalroZo_2.playSound(5, 1);
        }

        if (countdown <= 0) {
            if (gameState == STATE_RUNNING)
                changeState(STATE_TIMEOUT);
            countdown = 0;
        }

        // blink during the last seconds
        if (countdown > 3 || countdown <= 0 || frame % 2 != 0) {
            // Two digit frames of numberImage, tens then units; 27 draws frames 2 and 7.
            drawSprite(numberImage, 3, 27, 24, 24, countdown % 100 / 10);
            drawSprite(numberImage, 27, 27, 24, 24, countdown % 100 % 10);
        }
    }

    /**
     * Colour 0 marks a space level, where the whole upper half is black with stars. Otherwise the
     * colour fills the sky only down to 49 lines above the horizon, where the level image starts.
     */
    static void drawBackground(Image image, int color)
    {
        if (color == 0x000000) {
            graphics.setColor(color);
            graphics.fillRect(0, 0, MainCanvas.W, midY);
            drawStars();
        } else {
            graphics.setColor(color);
            graphics.fillRect(0, 0, MainCanvas.W, midY - 49);
        }

        // scrollX >> 3 moves the image by an eighth of the steering offset.
        graphics.drawImage(image, MainCanvas.XC - (scrollX >> 3), midY - 49, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Blue bands run from both screen edges toward the middle in eight steps. Each is YC / 8 tall
     * plus one line, so integer division leaves no gaps, and blue rises from 0x87 at the edges to
     * 0xF0 in the middle.
     */
    static void drawSkyGradient()
    {
        int steps = 8;
        for (int step = 0; step < steps; ++step) {
            graphics.setColor(0, 0, 0x78 + (step + 1) * 0x78 / steps);
            graphics.fillRect(0, step * MainCanvas.YC / steps, MainCanvas.W, MainCanvas.YC / steps + 1);
            graphics.fillRect(0, MainCanvas.H - (step + 1) * MainCanvas.YC / steps - 1, MainCanvas.W,
            MainCanvas.YC / steps + 1);
        }
    }

    /**
     * Draws the gradient first, then the stars on top.
     */
    static void drawSpaceBackground()
    {
        drawSkyGradient();

        graphics.setColor(0xFFFFFF);
        for (int pos = 0; pos < starPos.length / 2; pos += 2)
            graphics.fillRect(starPos[pos], starPos[pos + 1], 1, 1);
    }

    static void drawStars()
    {
        graphics.setColor(0xFFFFFF);
        for (int pos = 0; pos < starPos.length / 2; pos += 2)
            graphics.fillRect(starPos[pos], starPos[pos + 1], 1, 1);
    }

    /**
     * Black full screen plus stars; the base for levels 3 to 5.
     */
    static void drawNightSky()
    {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, MainCanvas.W, MainCanvas.H);

        graphics.setColor(0xFFFFFF);
        for (int pos = 0; pos < starPos.length / 2; pos += 2)
            graphics.fillRect(starPos[pos], starPos[pos + 1], 1, 1);
    }

    /**
     * Draws the current level's background behind the road. Levels 3 to 5 also advance the
     * particles, scaled by speedLevel / 3 (0 to 2). Level 6 is plain black, and level 7's
     * particles are drawn in drawWorldRows.
     */
    void drawWorld()
    {
        switch (levelIndex) {
            case 0:
                drawBackground(parisImage, 0x32A2FF);
                break;
            case 1:
                drawBackground(moonImage, 0x000000);
                break;
            case 2:
                drawBackground(marsImage, 0x9D808D);
                break;
            case 3:
                drawNightSky();

                TalroZo_2.particles.updateAndDrawScaled(speedLevel / 3);
                graphics.drawImage(asteroidImage, MainCanvas.XC - (scrollX >> 3), midY + 8, Graphics.HCENTER | Graphics.BOTTOM);

                break;
            case 4:
                drawNightSky();

                TalroZo_2.particles.updateAndDrawScaled(speedLevel / 3);
                // The two layers move at 1/16 and 1/8 of the steering offset.
                graphics.drawImage(jupiter1Image, 10 - (scrollX >> 4), MainCanvas.YC - 10, Graphics.LEFT | Graphics.VCENTER);
                graphics.drawImage(jupiter2Image, 130 - (scrollX >> 3), MainCanvas.YC - 30, Graphics.LEFT | Graphics.TOP);

                break;

            case 5:
                drawNightSky();

                // The comet and the particle centre move at a quarter of the steering offset.
                Particles.setCenter(MainCanvas.W / 2 - (scrollX >> 2), midY);
                TalroZo_2.particles.updateAndDrawScaled(speedLevel / 3);

                // Alternates between the two comet images every frame.
                graphics.drawImage((frame % 2 == 0 ? comet1Image : comet2Image), (MainCanvas.W / 2 - (scrollX >> 2)), midY, Graphics.HCENTER | Graphics.VCENTER);

                break;

            case 6:
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, MainCanvas.W, MainCanvas.H);
                break;

            case 7:
                drawSpaceBackground();
                break;
        }
    }

    /**
     * size is stripeCounter, which grows toward the viewer, so gates get taller as they come
     * closer. At 20 the height is 30 and the posts are 3 pixels wide. The stripes alternately rise
     * by h / 6.
     */
    void drawBonusGate(int size, int x1, int x2, int y)
    {
        int h = size * 3 / 2;

        graphics.setColor(0x001e7d);

        // The posts stand outside the run, each h / 10 wide: the left one ends at x1 and the right
        // one starts at x2.
        graphics.fillRect(x1 - h / 10, y - h, h / 10, h);

        graphics.fillRect(x2, y - h, h / 10, h);

        graphics.setColor(0x005aff);

        // Crossbar h / 3 tall, reaching one pixel further left and up.
        graphics.fillRect(x1 - 1, y - h - 1, x2 - x1 + 1, h / 3 + 1);

        graphics.setColor(0xffff00);

        stripeCount = BONUS_GATE_STEPS;
        loopIdx = 0;
        while (loopIdx < stripeCount) {
            // Cells h / 6 tall alternate between the top and second sixth of the crossbar, forming
            // a two-row checker.
            graphics.fillRect(x1 + loopIdx * (x2 - x1) / stripeCount, y - h + (h / 6) * (loopIdx % 2), (x2 - x1) / stripeCount, h / 6);
            ++loopIdx;
        }

        graphics.setColor(0xFFFFFF);
        // White edge lines are h / 30 wide, so they only appear once size reaches 20, on the
        // nearest gates.
        graphics.fillRect(x1 - 2, y - h, h / 30, h);
        graphics.fillRect(x2 + 1, y - h, h / 30, h);
    }

    /**
     * Same layout and sizing as drawBonusGate, in black with FINISH_GATE_STEPS (12) white checker
     * cells.
     */
    void drawFinishGate(int size, int x1, int x2, int y)
    {
        int h = size * 3 / 2;

        graphics.setColor(0x000000);

        graphics.fillRect(x1 - h / 10, y - h, h / 10, h);

        graphics.fillRect(x2, y - h, h / 10, h);

        graphics.fillRect(x1 - 1, y - h - 1, x2 - x1 + 1, h / 3 + 1);

        graphics.setColor(0xffffff);

        stripeCount = FINISH_GATE_STEPS;
        loopIdx = 0;
        while (loopIdx < stripeCount) {
            graphics.fillRect(x1 + loopIdx * (x2 - x1) / stripeCount, y - h + (h / 6) * (loopIdx % 2), (x2 - x1) / stripeCount, h / 6);
            ++loopIdx;
        }

        graphics.setColor(0xFFFFFF);
        graphics.fillRect(x1 - 2, y - h, h / 30, h);
        graphics.fillRect(x2 + 1, y - h, h / 30, h);
    }

    /**
     * Shows one 18x6 frame of shadowImage, chosen by lane from a horizontal strip, with its bottom
     * at y, then restores the full-screen clip.
     */
    void drawShadow(int x, int y, int lane)
    {
        graphics.setClip(x, y - 6, 18, 6);
        graphics.drawImage(shadowImage, x - lane * 18, y, Graphics.LEFT | Graphics.BOTTOM);
        graphics.setClip(0, 0, MainCanvas.W, MainCanvas.H);
    }

    /**
     * Works like drawSprite but on the given Graphics, and does not restore the clip, so the
     * caller must reset it.
     */
    static void drawClipped(Graphics g, Image image, int x, int y, int w, int h, int offset)
    {
        g.setClip(x, y - h, w, h);
        g.drawImage(image, x - offset * w, y, Graphics.LEFT | Graphics.BOTTOM);
    }

    /**
     * Draws frame offset of a horizontal strip. Clipping to w x h at (x, y - h) and moving the
     * image left by offset * w shows only that frame; ballFrame 3 of 22-pixel frames shifts it by
     * 66. The clip is reset to the full screen afterward.
     */
    static void drawSprite(Image image, int x, int y, int w, int h, int offset)
    {
        graphics.setClip(x, y - h, w, h);
        graphics.drawImage(image, x - offset * w, y, Graphics.LEFT | Graphics.BOTTOM);
        graphics.setClip(0, 0, MainCanvas.W, MainCanvas.H);
    }

    /**
     * Vertical strip: moving the image down by offset * h puts frame 0 at the bottom of the image,
     * with higher frames above it.
     */
    static void drawFrameStrip(Image image, int x, int y, int w, int h, int offset)
    {
        graphics.setClip(x, y - h, w, h);
        graphics.drawImage(image, x, y + offset * h, Graphics.LEFT | Graphics.BOTTOM);
        graphics.setClip(0, 0, MainCanvas.W, MainCanvas.H);
    }

    /**
     * Grid of frames: column offsetX from the left, row offsetY from the bottom. The speed gauge
     * passes speedLevel / 4 and speedLevel % 4, so level 6 shows column 1, row 2.
     */
    static void drawFrame(Image image, int x, int y, int w, int h, int offsetX, int offsetY)
    {
        graphics.setClip(x, y - h, w, h);
        graphics.drawImage(image, x - offsetX * w, y + offsetY * h, Graphics.LEFT | Graphics.BOTTOM);
        graphics.setClip(0, 0, MainCanvas.W, MainCanvas.H);
    }

    /**
     * Draws obstacle kind lane at size frame count (0 far to 2 near), with x as its left edge and
     * y as its base line. Kind 0, the power-up, floats above a shadow, 4 to 12 pixels up and
     * higher when nearer, and spins through 6 columns while the size picks the row. Kinds 1 and 2
     * pick the size by row, the others by column.
     */
    void drawLaneSprite(int lane, int count, int x, int y)
    {
        if (lane == 0) {
            drawShadow(x + spriteW[lane] / 2 - 9, y, 2 - count);
            y -= (count + 1) * 4;
        }

        graphics.setClip(x, y - spriteH[lane], spriteW[lane], spriteH[lane]);

        if (lane == 0) {
            y += count * spriteH[lane];
            x -= (frame % 6) * spriteW[lane];
        } else {
            if (lane == 2 || lane == 1)
                y += count * spriteH[lane];
            else
                x -= count * spriteW[lane];
        }

        graphics.drawImage(spriteImages[lane], x, y, Graphics.LEFT | Graphics.BOTTOM);
        graphics.setClip(0, 0, MainCanvas.W, MainCanvas.H);
    }

    /**
     * Formats a split difference in frames as a sign, optional minutes, seconds and hundredths,
     * without zero padding; zero counts as +. -47 frames gives - 3" 13, since 47 / 15 is 3 seconds
     * and 4700 / 15 = 313 leaves 13 hundredths.
     */
    String formatDelta(int value)
    {
        if (value < 0)
            timeText = "- ";
        else
            timeText = "+ ";

        int abs = Math.abs(value);

        minutes = (abs / 15 / 60) % 60;
        seconds = (abs / 15) % 60;
        hundredths = (abs * 100 / 15) % 100;

        if (minutes > 0)
            timeText += minutes + "' ";

        timeText += seconds + "\" " + hundredths;

        return timeText;
    }

    /**
     * Formats frames as zero-padded minutes, seconds and hundredths at 15 frames per second;
     * minutes wrap at 60. 1000 frames give 01' 06" 66, since 1000 / 15 = 66 seconds and 100000 /
     * 15 = 6666 leaves 66 hundredths.
     */
    static String formatTime(int value)
    {
        timeBuilder = new StringBuffer();

        minutes = (value / 15 / 60) % 60;
        seconds = (value / 15) % 60;
        hundredths = (value * 100 / 15) % 100;

        if (minutes < 10)
            timeBuilder.append('0').append(minutes).append('\'').append(' ');
        else
            timeBuilder.append(minutes).append('\'').append(' ');
        if (seconds < 10)
            timeBuilder.append('0').append(seconds).append('"').append(' ');
        else
            timeBuilder.append(seconds).append('"').append(' ');

        if (hundredths < 10)
            timeBuilder.append('0').append(hundredths);
        else
            timeBuilder.append(hundredths);

        return timeBuilder.toString();
    }

    /**
     * Normal mode shows the power HUD and ticks the countdown. Record mode prints the best time
     * and the running time, each drawn twice with a one-pixel offset so the lower copy acts as a
     * shadow. The speed gauge and energy bar follow in both modes.
     */
    void drawStatus()
    {
        if (hudMode == HUD_NORMAL) {
            drawHud();
            drawCountdown();
        } else {
            graphics.setFont(MainCanvas.boldBFont);

            graphics.setColor(0x00ff00);
            graphics.drawString("Best : ", 3, 3, Graphics.LEFT | Graphics.TOP);
            graphics.setColor(0x00ff00);
            graphics.drawString(bestText, 43, 4, Graphics.LEFT | Graphics.TOP);

            graphics.setColor(0xFFFFFF);
            graphics.drawString(bestText, 42, 3, Graphics.LEFT | Graphics.TOP);

            graphics.setColor(0xffff00);
            graphics.drawString("Time : ", 3, 3 + graphics.getFont().getHeight(), Graphics.LEFT | Graphics.TOP);
            graphics.setColor(0x000000);
            graphics.drawString(formatTime(elapsed), 43, 3 + graphics.getFont().getHeight() + 1, Graphics.LEFT | Graphics.TOP);
            graphics.setColor(0xFFFFFF);
            graphics.drawString(formatTime(elapsed), 42, 3 + graphics.getFont().getHeight(), Graphics.LEFT | Graphics.TOP);
        }

        drawEnergyBar();
    }

    /**
     * Draws the speed gauge frame at the top right, then the energy icon and a bar that starts at
     * W - 44 and grows right by one pixel per energy point. With 31 energy, red is 255 - 255 * 10
     * / 21 = 134 with full green.
     */
    void drawEnergyBar()
    {
        drawFrame(speedImage, MainCanvas.W - 46, 33, 46, 20, speedLevel / 4, speedLevel % 4);

        graphics.drawImage(energyImage, MainCanvas.W, 2, Graphics.RIGHT | Graphics.TOP);

        // green when full, through yellow to red when empty
        if (energy >= IDLE_LIMIT)
            graphics.setColor(0xFF - ((0xFF * (energy - IDLE_LIMIT)) / IDLE_LIMIT), 0xFF, 0);
        else
            graphics.setColor(0xFF, (0xFF * energy) / IDLE_LIMIT, 0);

        // energy is the bar width in pixels, 0 to NORMAL_LIMIT (42). At 21 the colour is pure
        // yellow.
        graphics.fillRect(MainCanvas.W - NORMAL_LIMIT - 2, 4, energy, 6);
    }

    /**
     * Starts a power cycle from the power-up tile at tileIndex, but only when no cycle is running;
     * otherwise the tile stays and can trigger on a later pass. The tile turns into floor and is
     * remembered for resetGame, and both the first power shown and the final one are picked at
     * random.
     */
    void activateTile(int tileIndex)
    {
        if (phase != PHASE_IDLE)
            return;

        TalroZo_2.playSound(3, 1);

        pendingTiles.push(new Integer(tileIndex));
        tiles[tileIndex] = TILE_ACTIVATOR;

        phase = PHASE_RANDOMIZE;
        phaseTimer = 30;
        // Math.abs of a remainder by 5 is 0..4, so adding 1 gives a valid power number.
        powerType = Math.abs((TalroZo_2.random.nextInt() % 5)) + 1;
        powerNext = Math.abs((TalroZo_2.random.nextInt() % 5)) + 1;
    }

    /**
     * Applies the locked power. Power 1 refills energy and, with phaseTimer 0, ends on the next
     * update. Power 2 allows a second jump for 75 frames, and power 3 reverses steering for 45.
     * Power 4 raises the top speed to 700 and sets the speed straight to it for 45. Power 5 swaps
     * to the top row tables and turns obstacles into energy for 75.
     */
    void startPower()
    {
        TalroZo_2.playSound(4, 1);
        phase = PHASE_ACTIVE;
        switch (powerType) {
            case 1:
                energy = NORMAL_LIMIT;
                phaseTimer = 0;
                break;

            case 2:
                phaseTimer = 75;
                break;
            case 3:
                tiltStep = -4;
                phaseTimer = 45;
                break;
            case 4:
                TalroZo_2.vibrate(10, 100);
                maxTilt = 700;
                tiltAngle = maxTilt;
                phaseTimer = 45;
                break;
            case 5:
                curLeft = topLeft;
                curRight = topRight;
                curWidth = topWidth;
                phaseTimer = 75;
                break;
        }
    }

    /**
     * Ends any power. A closing sound plays unless powerType is 1 or the game is not running. Then
     * top speed, steering and row tables go back to normal, and clamping tiltAngle brings a power
     * 4 speed of 700 back to 350.
     */
    void resetPhase()
    {
        if (powerType != 1 && gameState == STATE_RUNNING)
            TalroZo_2.playSound(8, 1);

        powerType = 0;
        phase = PHASE_IDLE;

        maxTilt = NORMAL_TILT;

        if (tiltAngle > maxTilt)
            tiltAngle = maxTilt;
        else if (tiltAngle < -maxTilt)
            tiltAngle = -maxTilt;

        tiltStep = TILT_STEP;
        curLeft = bottomLeft;
        curRight = bottomRight;
        curWidth = bottomWidth;
    }

    /**
     * Draws centred text on a translucent band across the middle of the screen.
     */
    void drawBanner(String text)
    {
        graphics.setFont(MainCanvas.largeBFont);

        MainCanvas.fillQuad(0, MainCanvas.YC - graphics.getFont().getHeight() / 2 - 1, MainCanvas.W,
        graphics.getFont().getHeight() + 2, 0xAA005AFF);

        graphics.setColor(0xFFFF00);
        graphics.drawString(text, MainCanvas.W / 2, MainCanvas.YC - graphics.getFont().getHeight() / 2,
        Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * While introTimer is 3, 2 or 1, shows ready-image frame 2, 1 or 0. At 0, Go plays frames 0 to
     * 2 with one vibration and sound, then slides up by an offset growing 4, 20, 84, 340, so it
     * leaves quickly before the intro ends at -1.
     */
    void drawReadyGo()
    {
        if (introTimer > 0) {

            drawSprite(readyImage, MainCanvas.W / 2 - 19, MainCanvas.H / 2 + 17, 38, 34,
            introTimer - 1);
        } else {

            if (introStep == 0) {
                TalroZo_2.vibrate(80, 100);
                TalroZo_2.playSound(1, 1);
            }

            drawFrameStrip(goImage, MainCanvas.W / 2 - 51, MainCanvas.H / 2 + 17 - introOffset,
            102, 34, introStep);

            if (introStep < 2)
                ++introStep;
            else
                introOffset = introOffset * 4 + 4;
        }
    }

    /**
     * Redraws the frozen scene and ball, then the 120-pixel-wide menu box. Its height is one line
     * per entry plus a title line, rounded up to an even number so it centres on YC. The highlight
     * on the selected line switches strength every frame, and labels are clipped to the list area.
     */
    void drawPauseMenu()
    {
        // drawStatus runs drawCountdown in HUD_NORMAL, but drawCountdown only ticks while running,
        // so the countdown holds during the pause.
        drawWorld();
        drawWorldRows();
        drawStatus();

        drawSprite(ballImage, ballX - 11, ballY, 22, 22, ballFrame);

        graphics.setFont(MainCanvas.mediumBFont);

        tmp = graphics.getFont().getHeight();
        prevVal = ((menuLabels.length + 1) * tmp);
        prevVal += (prevVal % 2);
        work = 120;

        graphics.setColor(0x000000);
        graphics.drawRect(MainCanvas.XC - work / 2 - 3, MainCanvas.YC - prevVal / 2 - 3, work + 5, prevVal + 5);
        MainCanvas.fillQuad(MainCanvas.XC - work / 2 - 2, MainCanvas.YC - prevVal / 2 - 2, work + 4, prevVal + 4,
        0x77005AFF);

        MainCanvas.fillQuad(MainCanvas.XC - work / 2, MainCanvas.YC - prevVal / 2 + tmp, work, menuLabels.length * tmp + 1,
        0x33000000);
        graphics.setColor(0xffff00);
        graphics.drawString("Pause", MainCanvas.XC, MainCanvas.YC - prevVal / 2, Graphics.HCENTER | Graphics.TOP);

        if (frame % 2 == 0)
            MainCanvas.fillQuad(MainCanvas.XC - work / 2, MainCanvas.YC - prevVal / 2 + tmp * (menuSel + 1), work,
            tmp + 1, 0xAAFF0000);
        else
            MainCanvas.fillQuad(MainCanvas.XC - work / 2, MainCanvas.YC - prevVal / 2 + tmp * (menuSel + 1), work,
            tmp + 1, 0x33FF0000);

        graphics.setClip(MainCanvas.XC - work / 2, MainCanvas.YC - prevVal / 2 + tmp, work, menuLabels.length * tmp);
        graphics.setColor(0xFFFFFF);
        loopIdx = 0;
        while (loopIdx < menuLabels.length) {
            graphics.drawString(menuLabels[loopIdx], MainCanvas.XC, MainCanvas.YC - prevVal / 2 + (tmp * (loopIdx + 1) + 1),
            Graphics.HCENTER | Graphics.TOP);
            ++loopIdx;
        }
        graphics.setClip(0, 0, MainCanvas.W, MainCanvas.H);
    }

    /**
     * One frame of play and drawing, in order: counters, the pause short-cut, background, power
     * timers, steering, speed, forward movement, jump, ball animation, tile lookup, then the
     * per-state handling that applies the tile effect and draws the ball. Paused frames only
     * redraw the menu, so nothing moves and elapsed stops.
     */
    void update()
    {
        ++frame;

        // Only running frames count toward the recorded time; the intro and end states do not.
        if (gameState == STATE_RUNNING)
            ++elapsed;
        else if (gameState == STATE_PAUSED) {
            drawPauseMenu();
            return;
        }

        drawWorld();

        switch (phase) {
            // While more than 7 frames remain, the power shown steps every other frame. It holds
            // at 7 and 6, shows the final pick for the last 5 frames, then locks with a 10-frame
            // name display.
            case PHASE_RANDOMIZE:
                phaseTimer--;
                if (phaseTimer == 0) {
                    phase = PHASE_LOCKED;
                    phaseTimer = 10;
                } else if (phaseTimer > 7 && frame % 2 == 0)
                    powerType = (powerType % 5) + 1;
                else if (phaseTimer <= 5)
                    powerType = powerNext;
                break;

            // A locked power waits for the player with no time limit; the timer only ends the name
            // display.
            case PHASE_LOCKED:
                if (phaseTimer > 0)
                    phaseTimer--;
                break;

            case PHASE_ACTIVE:
                phaseTimer--;
                if (phaseTimer <= 0) {
                    resetPhase();
                }
                break;
        }

        // Steering: tiltSpeed doubles after each use, so a press with step 4 moves the ball 4, 8,
        // then 14 per frame until release, always inside the track edges.
        if (tiltSpeed != 0) {
            if (tiltSpeed > 14)
                tiltSpeed = 14;
            else if (tiltSpeed < -14)
                tiltSpeed = -14;

            scrollX += tiltSpeed;

            if (scrollX >= trackWidth / 2)
                scrollX = trackWidth / 2 - 1;
            else if (scrollX <= -trackWidth / 2)
                scrollX = -trackWidth / 2 + 1;

            tiltSpeed = tiltSpeed * 2;
        }

        tiltBoost = ((Math.abs(tiltSpeed) * 7) / 2);

        // From standstill, 7 frames of accelerating reach 350.
        if (accelerating && tiltAngle < maxTilt) {
            tiltAngle += 50;
            if (tiltAngle > maxTilt)
                tiltAngle = maxTilt;
        } else if (braking && tiltAngle > -maxTilt) {
            tiltAngle -= 50;
            if (tiltAngle < -maxTilt)
                tiltAngle = -maxTilt;
        } else if (coasting) {
            // coasting, set by changeState, eases the speed to 0. The end states wait for
            // tiltAngle == 0 before they go on.
            if (tiltAngle > 0) {
                tiltAngle -= 50;
                if (tiltAngle < 0)
                    tiltAngle = 0;
            } else if (tiltAngle < 0) {
                tiltAngle += 50;
                if (tiltAngle > 0)
                    tiltAngle = 0;
            }
        }

        // Only the part of a forward speed above friction moves the ball, so a speed between 0 and
        // friction does not move it; reverse speed ignores friction. At speed 350 while steering
        // at full rate (tiltBoost 98), the ball advances 252 of the 512 units in a row.
        friction = (tiltBoost + brakeBonus);
        if (tiltAngle > friction)
            scrollPos = scrollPos + (tiltAngle - friction);
        else if (tiltAngle < 0)
            scrollPos += tiltAngle;

        // Backing up stops at the start line and cancels the reverse speed.
        if (scrollPos < 0) {
            scrollPos = 0;
            tiltAngle = 0;
        }

        // On the ground, gravity only acts while the ball is above zero, and the ball is clamped
        // on landing. In free fall, gravity continues until 50 below the road, and the rows are
        // drawn later, over the ball.
        jumpHeight += jumpVel;
        if (gameState != STATE_AIRBORNE) {
            if (jumpHeight > 0)
                jumpVel -= 6;

            if (jumpHeight < 0) {
                jumpHeight = 0;
                jumpVel = 0;
            }

            drawWorldRows();
            drawStatus();
        } else if (jumpHeight > -50)
            jumpVel -= 6;

        // Speed level -7..7 relative to the current limit. Any non-zero speed gives at least 1,
        // and the sign picks the roll direction before it is dropped. The frame advances every 8 -
        // level frames: every frame at 7, every 7th at 1.
        speedLevel = (tiltAngle * 7) / maxTilt;

        if (tiltAngle == 0)
            ballFrame = 0;
        else {
            if (tiltAngle > 0 && speedLevel == 0)
                speedLevel = 1;
            else if (tiltAngle < 0 && speedLevel == 0)
                speedLevel = -1;

            if (speedLevel > 0) {
                if (frame % (8 - speedLevel) == 0)
                    ballFrame = (ballFrame + 1) % 6;
            } else {
                speedLevel = -speedLevel;
                if (frame % (8 - speedLevel) == 0)
                    ballFrame = (ballFrame + 6 - 1) % 6;
            }
        }

        // Column under the ball: with trackWidth 250 and scrollX -30, (-30 + 125) / 50 gives
        // column 1.
        col = (scrollX + trackWidth / 2) / (trackWidth / levelCols);
        band = (scrollPos + tileOffset) >> 9;

        tileIdx = col + band * levelCols;

        // turbo also checks the row half a step behind
        if (phase == PHASE_ACTIVE && powerType == 4) {
            // At power 4 speeds a frame can advance more than one 512-unit row, so the row half
            // this frame's speed behind is tested as well, for item gates only.
            shadowRow = (scrollPos - tiltAngle / 2 + tileOffset) >> 9;
            shadowIndex = col + shadowRow * levelCols;
        } else
            shadowIndex = -1;

        // Off the grid the value -1 matches none of the tile cases below, so the position has no
        // tile effect.
        if (tileIdx >= 0 && tileIdx < levelSize)
            tileType = tiles[tileIdx];
        else
            tileType = -1;

        ballX = MainCanvas.XC;
        // 203 is the ground line that the geometry's tileOffset was built for.
        ballY = 203 - jumpHeight;
        brakeBonus = 0;

        switch (gameState) {
            case DEFAULT_STATE:
                drawSprite(ballImage, ballX - 11, ballY, 22, 22, ballFrame);

                drawReadyGo();

                // The intro counts down one step per 7 frames: it beeps on reaching 2 and 1, then
                // passes 0 (Go, input accepted) and -1.
                if (frame % 7 == 0) {
                    introTimer--;
                    if (introTimer > 0)
                        TalroZo_2.playSound(5, 1);
                }

                if (introTimer < 0)
                    gameState = STATE_RUNNING;
                break;

            case STATE_RUNNING:
            case STATE_TIMEOUT:

                // Time is up: once the coasting ball has stopped, the run restarts on the 17th
                // frame after that.
                if (gameState == STATE_TIMEOUT) {
                    drawBanner("Time is Up !");
                    if (tiltAngle == 0 && (endTimer++ > 15))
                        resetGame();
                }

                // Normal mode shows the extend image for the first 6 of the 10 frames. Record mode
                // shows this run's time minus the best run's time at the same gate row, negative
                // when ahead, if the best run has one.
                if (hitFlash > 0) {
                    if (hudMode == HUD_NORMAL) {
                        if (hitFlash > 4)
                            graphics.drawImage(extendedImage, MainCanvas.XC, midY, Graphics.HCENTER | Graphics.VCENTER);
                    } else if (hudMode == HUD_RECORDS) {
                        tmpObj = bestTimes.get(new Integer(bonusId));

                        if (tmpObj != null) {
                            drawBanner(formatDelta(bonusTime - ((Integer) tmpObj).intValue()));
                        }
                    }
                    hitFlash--;
                }

                // TILE_ACTIVATOR through TILE_SUPER_START is floor the ball rolls on; TILE_ITEM
                // and TILE_FINISH lie in this range. The shadow frame is jumpHeight * 2 / 90: 0 on
                // the ground, 2 at the peak of a normal jump.
                if (tileType >= TILE_ACTIVATOR && tileType <= TILE_SUPER_START) {
                    drawShadow(ballX - 9, 206, jumpHeight * 2 / 90);
                    drawSprite(ballImage, ballX - 11, ballY, 22, 22, ballFrame);
                    onTile = false;

                    // The look-behind row only collects item gates; other tiles there have no
                    // effect.
                    if (shadowIndex != -1 && tiles[shadowIndex] == TILE_ITEM)
                        collectBonus(shadowRow);

                    // TILE_SUPER_START grants a power once, since activateTile turns it into
                    // TILE_ACTIVATOR. TILE_ITEM collects the bonus of its row. TILE_FINISH ends
                    // the level as finished.
                    if (tileType != TILE_ACTIVATOR) {
                        if (tileType == TILE_SUPER_START)
                            activateTile(tileIdx);
                        else if (tileType == TILE_ITEM)
                            collectBonus(band);
                        else if (tileType == TILE_FINISH) {
                            changeState(STATE_FINISHED);
                        }
                    }
                    break;
                } else if (tileType >= TILE_NORM_LIMIT && tileType < TILE_ACTIVATOR) {
                    drawSprite(ballImage, ballX - 11, ballY, 22, 22, ballFrame);
                    onTile = true;

                    // Hazard tiles act only on the ground, so a jump clears them. Each frame in
                    // contact costs 1 energy and slows the ball by a quarter of its speed.
                    if (jumpHeight == 0) {
                        brakeBonus = Math.abs(tiltAngle) / 4;
                        TalroZo_2.vibrate(100, 50);
                        drawSprite(shieldImage, ballX - 19, ballY, 38, 32, frame % 2);

                        energy--;
                        if (energy <= 0)
                            changeState(STATE_DEAD);
                    }
                    break;
                } else if (tileType == TILE_EMPTY) {
                    drawSprite(ballImage, ballX - 11, ballY, 22, 22, ballFrame);
                    onTile = true;

                    // The ball falls through a hole unless it is in the air and will still be
                    // above the road next frame.
                    if (!(jumpHeight > 0 && jumpHeight + jumpVel > 0))
                        changeState(STATE_AIRBORNE);
                    break;
                } else if (tileType > TILE_SUPER_START) {
                    drawSprite(ballImage, ballX - 11, ballY, 22, 22, ballFrame);
                    onTile = true;

                    // Obstacles also act only on the ground, every frame in contact, and all slow
                    // the ball by half its speed. Kind 5, or any kind during power 5, restores 10
                    // energy up to the maximum. Kind 3 bounces the ball with an upward speed
                    // proportional to its speed (30 at top speed) and costs 1. Kind 4 costs 5 with
                    // a long vibration; the others cost 2.
                    if (jumpHeight == 0) {
                        TalroZo_2.vibrate(20, 500);
                        brakeBonus = Math.abs(tiltAngle) / 2;
                        drawSprite(shieldImage, ballX - 19, ballY, 38, 32, frame % 2);

                        if ((phase == PHASE_ACTIVE && powerType == 5) || tileType - TILE_SUPER_START == 5) {
                            energy += 10;
                            if (energy > NORMAL_LIMIT)
                                energy = NORMAL_LIMIT;
                        } else {
                            if (tileType - TILE_SUPER_START == 3) {
                                jump((tiltAngle * 30) / maxTilt);

                                energy--;
                            } else if (tileType - TILE_SUPER_START == 4) {
                                TalroZo_2.vibrate(100, 500);

                                energy -= 5;
                            } else
                                energy -= 2;
                        }

                        // Energy is clamped at 0 so the bar never gets a negative width.
                        if (energy <= 0) {
                            energy = 0;
                            changeState(STATE_DEAD);
                        }
                    }
                }

                break;
            case STATE_PAUSED:
                drawSprite(ballImage, ballX - 11, ballY, 22, 22, ballFrame);
                break;
            case STATE_DEAD:
                drawBanner("No More Energy !");
                // The reset test comes before the count, so the die animation and 16 waiting
                // frames finish first.
                if (endTimer > 15)
                    resetGame();

                // The die animation waits for the coasting ball to stop; its 5 frames then play
                // once, and after that endTimer counts.
                if (tiltAngle == 0) {
                    drawFrameStrip(dieImage, ballX - 19, ballY, 38, 22, deathFrame);
                    if (deathFrame < 4)
                        ++deathFrame;
                    else
                        ++endTimer;
                } else
                    drawSprite(ballImage, ballX - 11, ballY, 22, 22, ballFrame);
                break;
            case STATE_AIRBORNE:
                drawSprite(ballImage, ballX - 11, ballY, 22, 22, ballFrame);
                // Rows are drawn after the ball here, so the road covers it as it drops through
                // the hole.
                drawWorldRows();
                drawStatus();
                drawBanner("Free Fall !");
                // Once the ball is well below the screen, the run restarts on the 17th frame.
                if (ballY > MainCanvas.H + 22) {
                    if (endTimer++ > 15)
                        resetGame();
                }
                break;
            case STATE_FINISHED:
                drawBanner("Well Done !!");
                drawSprite(ballImage, ballX - 11, ballY, 22, 22, ballFrame);
                // The finish waits for the coasting ball to stop; onLevelComplete then runs on
                // every following frame.
                if (tiltAngle == 0)
                    onLevelComplete();
                break;
        }
    }

    /**
     * Draws the road of the current level from the farthest band to the nearest, and within a band
     * from its top line down, so nearer strips paint over farther ones. Each screen line shows
     * tile row ((scrollPos + rowShift) >> 9) + band. Only every third (levels 0 to 2) or second
     * line is drawn, with strips thick enough to cover the skipped ones. Sprites and gates appear
     * once per tile row, on its first drawn line.
     */
    void drawWorldRows()
    {

        switch (levelIndex) {
            case 0:

                // stripeCounter counts every line walked, drawn or not, from far to near; gate
                // sizes use it, so nearer gates are taller.
                stripeCounter = 0;

                band = (LEVEL_COUNT - 1);
                while (band >= 0) {
                    rowsInBand = rowsPerBand[band];

                    bandCol = rowsInBand - 1;
                    while (bandCol >= 0) {

                        if (stripeCounter++ % 3 == 0) {
                            // Tile row for this line: each band covers one tile row shifted by
                            // rowShift, and band b shows the row b ahead of band 0.
                            rowIdx = (scrollPos + rowShift[band][bandCol]) >> 9;
                            rowIdx += band;

                            // Alternating shades by tile row show the motion; the blue part rises
                            // with band, from 0 nearest to 60 farthest, as 70 * band / 7.
                            if (rowIdx % 2 == 0)
                                graphics.setColor(0, 120, 70 * band / 7);
                            else
                                graphics.setColor(0, 100, 70 * band / 7);

                            // Paints the whole line, so holes and the sides of the track show this
                            // shade; tiles paint over it.
                            graphics.fillRect(0, rowY[band][bandCol], MainCanvas.W, 3);

                            // Steering offset scaled by this line's perspective, in 16.16: scrollX
                            // 40 shifts the nearest line by about 40 pixels and the horizon line
                            // by about 8.
                            parallax = scrollX * rowScale[band][bandCol];

                            // Past the last tile row, the rest of this band is skipped and the
                            // outer loop moves on to the next nearer band.
                            if (rowIdx >= levelRows)
                                break;

                            work = rowIdx * levelCols;
                            col = 0;

                            while (col < levelCols) {
                                tileIdx = col + work;
                                tileType = tiles[tileIdx];

                                // Holes and hazard tiles keep the line's base shade; floor tiles
                                // get a strip and obstacles only a sprite.
                                if (tileType >= TILE_ACTIVATOR) {
                                    tileLeft = (curLeft[band][bandCol][col] - parallax) >> 16;

                                    // merge runs of equal tiles
                                    while (col + 1 < levelCols) {
                                        if (tileType == tiles[col + 1 + work])
                                            ++col;
                                        else
                                            break;
                                    }

                                    // The right edge comes from the last column of the run,
                                    // because the loop above advanced col across it.
                                    tileRight = (curRight[band][bandCol][col] - parallax) >> 16;

                                    if (tileType <= TILE_SUPER_START) {
                                        // The first drawn line of a tile row gets a light top edge
                                        // and a darker bottom edge; later lines of the same row
                                        // get one flat shade.
                                        if (prevVal != rowIdx) {
                                            graphics.setColor(0xB4B4B4);
                                            graphics.fillRect(tileLeft, rowY[band][bandCol], tileRight - tileLeft, 2);

                                            graphics.setColor(0x969696);
                                            graphics.fillRect(tileLeft, rowY[band][bandCol] + 2, tileRight - tileLeft, 1);

                                        } else {
                                            graphics.setColor(0xC8C8C8);
                                            graphics.fillRect(tileLeft, rowY[band][bandCol], tileRight - tileLeft, 3);
                                        }
                                    }

                                    // Items are drawn once per tile row, on its first line:
                                    // obstacles as sprites, finish and item tiles as gates
                                    // spanning the run.
                                    if (prevVal != rowIdx && tileType > TILE_ACTIVATOR) {
                                        if (tileType >= TILE_SUPER_START) {
                                            // Sprite size by distance: bands 0 to 2 use frame 2,
                                            // bands 3 and 4 frame 1, and bands 5 and 6 frame 0.
                                            spriteLane = 2 - 3 * band / 7;
                                            // During power 5, every obstacle except the power-up
                                            // is drawn as kind 5, matching update's rule that all
                                            // of them restore energy. The x passed is the column
                                            // centre, computed in 16.16 before the shift, minus
                                            // half the sprite width.
                                            if (phase == PHASE_ACTIVE && powerType == 5 && tileType != TILE_SUPER_START)
                                                drawLaneSprite(5, spriteLane, (curLeft[band][bandCol][col] - parallax
                                                + curWidth[band][bandCol] / (levelCols * 2) >> 16) - spriteW[5] / 2, rowY[band][bandCol]);
                                            else
                                                drawLaneSprite(tileType - TILE_SUPER_START, spriteLane, (curLeft[band][bandCol][col]
                                                - parallax + curWidth[band][bandCol] / (levelCols * 2) >> 16)
                                                - spriteW[tileType - TILE_SUPER_START] / 2, rowY[band][bandCol]);
                                        } else if (tileType == TILE_FINISH)
                                            drawFinishGate(stripeCounter, tileLeft, tileRight, rowY[band][bandCol]);
                                        else if (tileType == TILE_ITEM)
                                            drawBonusGate(stripeCounter, tileLeft, tileRight, rowY[band][bandCol]);
                                    }
                                }
                                ++col;
                            }
                            // Remembers this line's tile row so the next line knows whether it
                            // starts a new one.
                            prevVal = rowIdx;
                        }
                        --bandCol;
                    }
                    --band;
                }

                break;

            // Same walk as level 0, with grey ground shades and bluish tile strips.
            case 1:

                stripeCounter = 0;

                band = (LEVEL_COUNT - 1);
                while (band >= 0) {

                    rowsInBand = rowsPerBand[band];

                    bandCol = rowsInBand - 1;
                    while (bandCol >= 0) {
                        if (stripeCounter++ % 3 == 0) {

                            rowIdx = (scrollPos + rowShift[band][bandCol]) >> 9;
                            rowIdx += band;

                            if (rowIdx % 2 == 0)
                                graphics.setColor(0x969BA5);
                            else
                                graphics.setColor(0x8C8C9B);

                            graphics.fillRect(0, rowY[band][bandCol], MainCanvas.W, 3);

                            parallax = scrollX * rowScale[band][bandCol];

                            if (rowIdx >= levelRows)
                                break;

                            work = rowIdx * levelCols;
                            col = 0;

                            while (col < levelCols) {
                                tileIdx = col + work;
                                tileType = tiles[tileIdx];

                                if (tileType >= TILE_ACTIVATOR) {
                                    tileLeft = (curLeft[band][bandCol][col] - parallax) >> 16;

                                    while (col + 1 < levelCols) {
                                        if (tileType == tiles[col + 1 + work])
                                            ++col;
                                        else
                                            break;
                                    }

                                    tileRight = (curRight[band][bandCol][col] - parallax) >> 16;

                                    if (tileType <= TILE_SUPER_START) {
                                        tmp = tileRight - tileLeft;
                                        if (prevVal == rowIdx) {
                                            graphics.setColor(0xB4BEE6);
                                            graphics.fillRect(tileLeft, rowY[band][bandCol], tmp, 3);

                                        } else {
                                            graphics.setColor(0xDCDCFF);
                                            graphics.fillRect(tileLeft, rowY[band][bandCol], tileRight - tileLeft, 2);

                                            graphics.setColor(0x646464);
                                            graphics.fillRect(tileLeft, rowY[band][bandCol] + 2, tileRight - tileLeft, 1);

                                        }
                                    }

                                    if (prevVal != rowIdx && tileType > TILE_ACTIVATOR) {
                                        if (tileType >= TILE_SUPER_START) {
                                            spriteLane = 2 - 3 * band / 7;
                                            if (phase == PHASE_ACTIVE && powerType == 5 && tileType != TILE_SUPER_START)
                                                drawLaneSprite(5, spriteLane, (curLeft[band][bandCol][col] - parallax
                                                + curWidth[band][bandCol] / (levelCols * 2) >> 16) - spriteW[5] / 2, rowY[band][bandCol]);
                                            else
                                                drawLaneSprite(tileType - TILE_SUPER_START, spriteLane, (curLeft[band][bandCol][col]
                                                - parallax + curWidth[band][bandCol] / (levelCols * 2) >> 16)
                                                - spriteW[tileType - TILE_SUPER_START] / 2, rowY[band][bandCol]);
                                        } else if (tileType == TILE_FINISH)
                                            drawFinishGate(stripeCounter, tileLeft, tileRight, rowY[band][bandCol]);
                                        else if (tileType == TILE_ITEM)
                                            drawBonusGate(stripeCounter, tileLeft, tileRight, rowY[band][bandCol]);
                                    }
                                }
                                ++col;
                            }
                            prevVal = rowIdx;
                        }
                        --bandCol;
                    }
                    --band;
                }
                break;

            // Same walk with warm colours; the flat tile shade changes slightly with band.
            case 2:

                stripeCounter = 0;

                band = (LEVEL_COUNT - 1);
                while (band >= 0) {
                    rowsInBand = rowsPerBand[band];

                    bandCol = rowsInBand - 1;
                    while (bandCol >= 0) {

                        if (stripeCounter++ % 3 == 0) {
                            rowIdx = (scrollPos + rowShift[band][bandCol]) >> 9;
                            rowIdx += band;

                            if (rowIdx % 2 == 0)
                                graphics.setColor(0xDC9664);
                            else
                                graphics.setColor(0xC88250);

                            graphics.fillRect(0, rowY[band][bandCol], MainCanvas.W, 3);

                            parallax = scrollX * rowScale[band][bandCol];

                            if (rowIdx >= levelRows)
                                break;

                            work = rowIdx * levelCols;
                            col = 0;

                            while (col < levelCols) {
                                tileIdx = col + work;
                                tileType = tiles[tileIdx];

                                if (tileType >= TILE_ACTIVATOR) {
                                    tileLeft = (curLeft[band][bandCol][col] - parallax) >> 16;

                                    while (col + 1 < levelCols) {
                                        if (tileType == tiles[col + 1 + work])
                                            ++col;
                                        else
                                            break;
                                    }

                                    tileRight = (curRight[band][bandCol][col] - parallax) >> 16;

                                    if (tileType <= TILE_SUPER_START) {
                                        if (prevVal == rowIdx) {
                                            graphics.setColor(0xFF, 0x7D + 0x1E * band / 7, 0x4B + 0xF * band / 7);

                                            graphics.fillRect(tileLeft, rowY[band][bandCol], tileRight - tileLeft, 3);
                                        } else {
                                            graphics.setColor(0xFFAA78);
                                            graphics.fillRect(tileLeft, rowY[band][bandCol], tileRight - tileLeft, 2);

                                            graphics.setColor(0x966446);
                                            graphics.fillRect(tileLeft, rowY[band][bandCol] + 2, tileRight - tileLeft, 1);
                                        }
                                    }

                                    if (prevVal != rowIdx && tileType > TILE_ACTIVATOR) {
                                        if (tileType >= TILE_SUPER_START) {
                                            spriteLane = 2 - 3 * band / 7;
                                            if (phase == PHASE_ACTIVE && powerType == 5 && tileType != TILE_SUPER_START)
                                                drawLaneSprite(5, spriteLane, (curLeft[band][bandCol][col] - parallax
                                                + curWidth[band][bandCol] / (levelCols * 2) >> 16) - spriteW[5] / 2, rowY[band][bandCol]);
                                            else
                                                drawLaneSprite(tileType - TILE_SUPER_START, spriteLane, (curLeft[band][bandCol][col]
                                                - parallax + curWidth[band][bandCol] / (levelCols * 2) >> 16)
                                                - spriteW[tileType - TILE_SUPER_START] / 2, rowY[band][bandCol]);
                                        } else if (tileType == TILE_FINISH)
                                            drawFinishGate(stripeCounter, tileLeft, tileRight, rowY[band][bandCol]);
                                        else if (tileType == TILE_ITEM)
                                            drawBonusGate(stripeCounter, tileLeft, tileRight, rowY[band][bandCol]);
                                    }
                                }
                                ++col;
                            }
                            prevVal = rowIdx;
                        }
                        --bandCol;
                    }
                    --band;
                }
                break;

            // Draws every second line with 2-pixel strips. The skip branch must lower bandCol
            // itself, because continue bypasses the decrement at the end of the loop.
            case 3:

                stripeCounter = 0;

                band = (LEVEL_COUNT - 1);
                while (band >= 0) {
                    rowsInBand = rowsPerBand[band];

                    bandCol = rowsInBand - 1;
                    while (bandCol >= 0) {

                        if (stripeCounter++ % 2 == 1) {
                            --bandCol;
                            continue;
                        }

                        rowIdx = (scrollPos + rowShift[band][bandCol]) >> 9;
                        rowIdx += band;

                        parallax = scrollX * rowScale[band][bandCol];

                        if (rowIdx >= levelRows)
                            break;

                        work = rowIdx * levelCols;
                        col = 0;

                        while (col < levelCols) {
                            tileIdx = col + work;
                            tileType = tiles[tileIdx];

                            if (tileType >= TILE_ACTIVATOR) {
                                tileLeft = (curLeft[band][bandCol][col] - parallax) >> 16;
                                while (col + 1 < levelCols) {
                                    if (tileType == tiles[col + 1 + work])
                                        ++col;
                                    else
                                        break;
                                }

                                tileRight = (curRight[band][bandCol][col] - parallax) >> 16;

                                if (tileType <= TILE_SUPER_START) {
                                    tmp = tileRight - tileLeft;
                                    if (prevVal == rowIdx) {
                                        if (rowIdx % 2 == 1)
                                            graphics.setColor(0xB4B4AA);
                                        else
                                            graphics.setColor(0xC3C3B9);
                                        graphics.fillRect(tileLeft, rowY[band][bandCol], tmp, 2);

                                    } else {
                                        graphics.setColor(0x646400);
                                        graphics.fillRect(tileLeft, rowY[band][bandCol], tmp, 1);

                                        graphics.setColor(0xC8C864);
                                        graphics.fillRect(tileLeft, rowY[band][bandCol] + 1, tmp, 1);
                                    }
                                }

                                if (prevVal != rowIdx && tileType > TILE_ACTIVATOR) {
                                    if (tileType >= TILE_SUPER_START) {
                                        spriteLane = 2 - 3 * band / 7;
                                        if (phase == PHASE_ACTIVE && powerType == 5 && tileType != TILE_SUPER_START)
                                            drawLaneSprite(5, spriteLane, (curLeft[band][bandCol][col] - parallax
                                            + curWidth[band][bandCol] / (levelCols * 2) >> 16) - spriteW[5] / 2, rowY[band][bandCol]);
                                        else
                                            drawLaneSprite(tileType - TILE_SUPER_START, spriteLane, (curLeft[band][bandCol][col]
                                            - parallax + curWidth[band][bandCol] / (levelCols * 2) >> 16)
                                            - spriteW[tileType - TILE_SUPER_START] / 2, rowY[band][bandCol]);
                                    } else if (tileType == TILE_FINISH)
                                        drawFinishGate(stripeCounter, tileLeft, tileRight, rowY[band][bandCol]);
                                    else if (tileType == TILE_ITEM)
                                        drawBonusGate(stripeCounter, tileLeft, tileRight, rowY[band][bandCol]);
                                }
                            }
                            ++col;
                        }
                        prevVal = rowIdx;
                        --bandCol;
                    }
                    --band;
                }
                break;

            // Draws the lines where the pre-incremented counter is even.
            case 4:

                stripeCounter = 0;

                band = (LEVEL_COUNT - 1);
                while (band >= 0) {
                    rowsInBand = rowsPerBand[band];

                    bandCol = rowsInBand - 1;
                    while (bandCol >= 0) {

                        if (++stripeCounter % 2 == 0) {

                            rowIdx = (scrollPos + rowShift[band][bandCol]) >> 9;
                            rowIdx += band;

                            parallax = scrollX * rowScale[band][bandCol];

                            if (rowIdx >= levelRows)
                                break;

                            work = rowIdx * levelCols;
                            col = 0;

                            while (col < levelCols) {
                                tileIdx = col + work;
                                tileType = tiles[tileIdx];

                                if (tileType >= TILE_ACTIVATOR) {
                                    tileLeft = (curLeft[band][bandCol][col] - parallax) >> 16;

                                    while (col + 1 < levelCols) {
                                        if (tileType == tiles[col + 1 + work])
                                            ++col;
                                        else
                                            break;
                                    }

                                    tileRight = (curRight[band][bandCol][col] - parallax) >> 16;

                                    if (tileType <= TILE_SUPER_START) {
                                        tmp = tileRight - tileLeft;
                                        if (rowIdx % 2 == 0)
                                            graphics.setColor(0x963200);
                                        else
                                            graphics.setColor(0xBE3200);
                                        // A base strip extends 3 pixels beyond both ends of the
                                        // run, with its shade alternating by tile row.
                                        graphics.fillRect(tileLeft - 3, rowY[band][bandCol], tmp + 6, 2);
                                        if (prevVal != rowIdx) {
                                            graphics.setColor(0xC86464);
                                            graphics.fillRect(tileLeft, rowY[band][bandCol] + 1, tmp, 1);

                                        } else {
                                            graphics.setColor(0xC86432);
                                            graphics.fillRect(tileLeft, rowY[band][bandCol], tmp, 2);
                                        }
                                    }

                                    if (prevVal != rowIdx && tileType > TILE_ACTIVATOR) {
                                        if (tileType >= TILE_SUPER_START) {
                                            spriteLane = 2 - 3 * band / 7;
                                            if (phase == PHASE_ACTIVE && powerType == 5 && tileType != TILE_SUPER_START)
                                                drawLaneSprite(5, spriteLane, (curLeft[band][bandCol][col] - parallax
                                                + curWidth[band][bandCol] / (levelCols * 2) >> 16) - spriteW[5] / 2, rowY[band][bandCol]);
                                            else
                                                drawLaneSprite(tileType - TILE_SUPER_START, spriteLane, (curLeft[band][bandCol][col]
                                                - parallax + curWidth[band][bandCol] / (levelCols * 2) >> 16)
                                                - spriteW[tileType - TILE_SUPER_START] / 2, rowY[band][bandCol]);
                                        } else if (tileType == TILE_FINISH)
                                            drawFinishGate(stripeCounter, tileLeft, tileRight, rowY[band][bandCol]);
                                        else if (tileType == TILE_ITEM)
                                            drawBonusGate(stripeCounter, tileLeft, tileRight, rowY[band][bandCol]);
                                    }
                                }
                                ++col;
                            }
                            prevVal = rowIdx;
                        }
                        --bandCol;
                    }
                    --band;
                }
                break;

            // Draws every second line, widening each strip by a random 2 to 9 pixels, centred and
            // chosen anew every frame, so the edges shimmer.
            case 5:

                stripeCounter = 0;

                band = (LEVEL_COUNT - 1);
                while (band >= 0) {
                    rowsInBand = rowsPerBand[band];

                    bandCol = rowsInBand - 1;
                    while (bandCol >= 0) {

                        if (stripeCounter++ % 2 == 1) {
                            --bandCol;
                            continue;
                        }

                        rowIdx = (scrollPos + rowShift[band][bandCol]) >> 9;
                        rowIdx += band;

                        parallax = scrollX * rowScale[band][bandCol];

                        if (rowIdx >= levelRows)
                            break;

                        work = rowIdx * levelCols;
                        col = 0;

                        while (col < levelCols) {
                            tileIdx = col + work;
                            tileType = tiles[tileIdx];

                            if (tileType >= TILE_ACTIVATOR) {
                                tileLeft = (curLeft[band][bandCol][col] - parallax) >> 16;

                                while (col + 1 < levelCols) {
                                    if (tileType == tiles[col + 1 + work])
                                        ++col;
                                    else
                                        break;
                                }

                                tileRight = (curRight[band][bandCol][col] - parallax) >> 16;

                                if (tileType <= TILE_SUPER_START) {
                                    // Math.abs of a remainder by 8 is 0..7, so tmp is 2..9.
                                    tmp = Math.abs(TalroZo_2.random.nextInt() % 8) + 2;

                                    // The colour index changes with the line, the frame and
                                    // scrollPos (two steps per tile row), so colours flow along
                                    // the road.
                                    graphics.setColor(rainbowColors[Math.abs(stripeCounter / 2 - frame - (scrollPos * 2 >> 9))
                                    % rainbowColors.length]);

                                    graphics.fillRect(tileLeft - (tmp >> 1), rowY[band][bandCol], tileRight - tileLeft + tmp, 2);
                                }

                                if (prevVal != rowIdx && tileType > TILE_ACTIVATOR) {
                                    if (tileType >= TILE_SUPER_START) {
                                        spriteLane = 2 - 3 * band / 7;
                                        if (phase == PHASE_ACTIVE && powerType == 5 && tileType != TILE_SUPER_START)
                                            drawLaneSprite(5, spriteLane, (curLeft[band][bandCol][col] - parallax
                                            + curWidth[band][bandCol] / (levelCols * 2) >> 16) - spriteW[5] / 2, rowY[band][bandCol]);
                                        else
                                            drawLaneSprite(tileType - TILE_SUPER_START, spriteLane, (curLeft[band][bandCol][col]
                                            - parallax + curWidth[band][bandCol] / (levelCols * 2) >> 16)
                                            - spriteW[tileType - TILE_SUPER_START] / 2, rowY[band][bandCol]);
                                    } else if (tileType == TILE_FINISH)
                                        drawFinishGate(stripeCounter, tileLeft, tileRight, rowY[band][bandCol]);
                                    else if (tileType == TILE_ITEM)
                                        drawBonusGate(stripeCounter, tileLeft, tileRight, rowY[band][bandCol]);
                                }
                            }
                            ++col;
                        }
                        prevVal = rowIdx;
                        --bandCol;
                    }
                    --band;
                }
                break;

            // Draws only tile edges, in one of 12 colours that changes every 45 frames, plus a
            // half-height reflection in the upper half and edge lines where floor lies just beyond
            // a non-floor tile.
            case 6:

                stripeCounter = 0;

                band = (LEVEL_COUNT - 1);
                while (band >= 0) {
                    rowsInBand = rowsPerBand[band];

                    bandCol = rowsInBand - 1;
                    while (bandCol >= 0) {

                        if (stripeCounter++ % 2 == 0) {
                            --bandCol;
                            continue;
                        }
                        rowIdx = (scrollPos + rowShift[band][bandCol]) >> 9;
                        rowIdx += band;

                        parallax = scrollX * rowScale[band][bandCol];

                        if (rowIdx >= levelRows)
                            break;

                        work = rowIdx * levelCols;
                        col = 0;

                        while (col < levelCols) {
                            tileIdx = col + work;
                            tileType = tiles[tileIdx];

                            if (tileType >= TILE_ACTIVATOR) {
                                tileLeft = (curLeft[band][bandCol][col] - parallax) >> 16;

                                while (col + 1 < levelCols) {
                                    if (tiles[col + 1 + work] == tileType)
                                        ++col;
                                    else
                                        break;
                                }

                                tileRight = (curRight[band][bandCol][col] - parallax) >> 16;

                                if (tileType <= TILE_SUPER_START) {
                                    // A tile row's first drawn line gets end dots, a full edge
                                    // line and a reflected line; its later lines get 2x2 end dots
                                    // and single reflected points.
                                    if (prevVal != rowIdx) {
                                        graphics.setColor(flashColors[frame / 45 % flashColors.length]);
                                        graphics.fillRect(tileLeft, rowY[band][bandCol] + 1, 2, 1);
                                        graphics.fillRect(tileRight - 1, rowY[band][bandCol] + 1, 2, 1);
                                        graphics.fillRect(tileLeft, rowY[band][bandCol], tileRight - tileLeft, 1);
                                        // mirrored outline in the upper half
                                        graphics.fillRect(tileLeft, bottomHeight / 2 - (rowY[band][bandCol] - midY) / 2, tileRight - tileLeft, 1);

                                    } else {
                                        graphics.setColor(flashColors[frame / 45 % flashColors.length]);
                                        graphics.fillRect(tileLeft, rowY[band][bandCol], 2, 2);
                                        graphics.fillRect(tileRight - 1, rowY[band][bandCol], 2, 2);

                                        if (stripeCounter % 2 == 0) {
                                            // The reflection maps a line at rowY to bottomHeight /
                                            // 2 - (rowY - midY) / 2, so the horizon lands at
                                            // bottomHeight / 2 and nearer lines climb toward the
                                            // top; with H 208 the bottom line maps to y 1.
                                            graphics.fillRect(tileLeft, bottomHeight / 2 - (rowY[band][bandCol] - midY) / 2, 1, 1);

                                            graphics.fillRect((tileRight), bottomHeight / 2 - (rowY[band][bandCol] - midY) / 2, 1, 1);
                                        }
                                    }
                                }

                                if (prevVal != rowIdx && tileType > TILE_ACTIVATOR) {
                                    if (tileType >= TILE_SUPER_START) {
                                        spriteLane = 2 - 3 * band / 7;
                                        if (phase == PHASE_ACTIVE && powerType == 5 && tileType != TILE_SUPER_START)
                                            drawLaneSprite(5, spriteLane, (curLeft[band][bandCol][col] - parallax
                                            + curWidth[band][bandCol] / (levelCols * 2) >> 16) - spriteW[5] / 2, rowY[band][bandCol]);
                                        else
                                            drawLaneSprite(tileType - TILE_SUPER_START, spriteLane, (curLeft[band][bandCol][col]
                                            - parallax + curWidth[band][bandCol] / (levelCols * 2) >> 16)
                                            - spriteW[tileType - TILE_SUPER_START] / 2, rowY[band][bandCol]);
                                    } else if (tileType == TILE_FINISH)
                                        drawFinishGate(stripeCounter, tileLeft, tileRight, rowY[band][bandCol]);
                                    else if (tileType == TILE_ITEM)
                                        drawBonusGate(stripeCounter, tileLeft, tileRight, rowY[band][bandCol]);
                                }
                            } else if (rowIdx + 1 < levelRows && tiles[tileIdx + levelCols] >= TILE_ACTIVATOR && tiles[tileIdx + levelCols] <=
                            TILE_SUPER_START && rowIdx != prevVal) {
                                // outline the edge in front of a hole
                                tileLeft = (curLeft[band][bandCol][col] - parallax) >> 16;
                                // Only this single column is outlined; tileIdx + levelCols in the
                                // test above is the same column one row farther, kept inside the
                                // grid by the rowIdx + 1 check.
                                tileRight = (curRight[band][bandCol][col] - parallax) >> 16;
                                graphics.setColor(flashColors[frame / 45 % flashColors.length]);
                                graphics.fillRect(tileLeft, rowY[band][bandCol], tileRight - tileLeft, 1);
                            }
                            ++col;
                        }
                        prevVal = rowIdx;
                        --bandCol;
                    }
                    --band;
                }
                break;

            // Full-screen level: particles are drawn first, pulled toward a centre that moves at
            // half the steering offset. Then every second line is drawn, with one colour per tile
            // row.
            case 7:

                Particles.setCenter(MainCanvas.W / 2 - (scrollX >> 1), MainCanvas.H / 2);
                TalroZo_2.particles.updateAndDrawAttracted(speedLevel);

                stripeCounter = 0;

                band = (LEVEL_COUNT - 1);
                while (band >= 0) {
                    rowsInBand = rowsPerBand[band];

                    bandCol = rowsInBand - 1;
                    while (bandCol >= 0) {

                        if (stripeCounter++ % 2 == 0) {
                            --bandCol;
                            continue;
                        }
                        rowIdx = (scrollPos + rowShift[band][bandCol]) >> 9;
                        rowIdx += band;

                        parallax = scrollX * rowScale[band][bandCol];

                        if (rowIdx >= levelRows)
                            break;

                        work = rowIdx * levelCols;
                        col = 0;

                        while (col < levelCols) {
                            tileIdx = col + work;
                            tileType = tiles[tileIdx];

                            if (tileType >= TILE_ACTIVATOR) {
                                tileLeft = (curLeft[band][bandCol][col] - parallax) >> 16;

                                while (col + 1 < levelCols) {
                                    if (tileType == tiles[col + 1 + work])
                                        ++col;
                                    else
                                        break;
                                }

                                tileRight = (curRight[band][bandCol][col] - parallax) >> 16;

                                if (tileType <= TILE_SUPER_START) {
                                    graphics.setColor(flashColors[rowIdx % flashColors.length]);
                                    // Above mid-screen this level's widths are negative, so left
                                    // and right swap; the fill starts from the smaller edge either
                                    // way.
                                    if (tileRight > tileLeft)
                                        graphics.fillRect(tileLeft, rowY[band][bandCol], tileRight - tileLeft, 2);
                                    else
                                        graphics.fillRect(tileRight, rowY[band][bandCol], -tileRight + tileLeft, 2);
                                }

                                if (prevVal != rowIdx && tileType > TILE_ACTIVATOR) {
                                    if (tileType >= TILE_SUPER_START) {
                                        spriteLane = 2 - 3 * band / 7;
                                        if (phase == PHASE_ACTIVE && powerType == 5 && tileType != TILE_SUPER_START)
                                            drawLaneSprite(5, spriteLane, (curLeft[band][bandCol][col] - parallax
                                            + curWidth[band][bandCol] / (levelCols * 2) >> 16) - spriteW[5] / 2, rowY[band][bandCol]);
                                        else
                                            drawLaneSprite(tileType - TILE_SUPER_START, spriteLane, (curLeft[band][bandCol][col]
                                            - parallax + curWidth[band][bandCol] / (levelCols * 2) >> 16)
                                            - spriteW[tileType - TILE_SUPER_START] / 2, rowY[band][bandCol]);
                                    } else if (tileType == TILE_FINISH)
                                        drawFinishGate(stripeCounter, tileLeft, tileRight, rowY[band][bandCol]);
                                    else if (tileType == TILE_ITEM)
                                        drawBonusGate(stripeCounter, tileLeft, tileRight, rowY[band][bandCol]);
                                }
                            }

                            ++col;
                        }
                        prevVal = rowIdx;
                        --bandCol;
                    }
                    --band;
                }
                break;
        }
    }
}
