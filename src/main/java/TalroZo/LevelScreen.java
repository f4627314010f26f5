/*
 * Runs one level of a forward-scrolling ball game and keeps all of its state in static fields that
 * every method shares. loadLevel reads a tile grid from a resource, loads the backdrop images,
 * precomputes 16.16 fixed-point perspective edges for eight screen bands and then calls
 * resetLevel. updateFrame is called once per frame: it advances the bonus timers, steering, speed
 * and jump, reads the tile under the ball, reacts to it, and draws the background, road and HUD
 * through screenGraphics, which must be set first. handleKey and clearTiltState only set input
 * flags that the next updateFrame consumes. Options, each level's top three times and the per-row
 * split times of the best run go to record stores through one shared pair of byte streams. Scratch
 * fields such as loopIndex, tmpIndex, tmpValue and lastRow are reused by many methods, so a caller
 * must not rely on their values across a call.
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

class LevelScreen {
    /**
     * Number of perspective bands; buildLevelGeometry and drawWorld size and walk the band arrays
     * with the literal 8, so those places must change together with this value.
     */
    static final int BAND_COUNT = 8;
    static final int MENU_ITEM_COUNT = 9;
    /**
     * Width in world pixels of one map column; updateFrame's column lookup gets it back as
     * WORLD_WIDTH / columnCount.
     */
    static final int CELL_SIZE = 25;
    /**
     * Equals 1 << 9, which is one map row in the units of scrollDistance, bandHeight and
     * bandRowOffsets; the code turns those units into rows with >> 9.
     */
    static final int FIXED_ONE = 512;
    static final int ORIGIN = 0;
    /**
     * Set by buildLevelGeometry to CELL_SIZE * columnCount; updateFrame keeps scrollOffset within
     * half of it on either side.
     */
    static int WORLD_WIDTH;
    static final int TOP_MARGIN = 70;
    /**
     * Computed once, when the class is initialised, so GameCanvas.screenHeight must already hold
     * the real height by then; it is the height below the 70-pixel top area.
     */
    static final int PLAY_HEIGHT = GameCanvas.screenHeight - 70;
    static int currentBandSize;
    /**
     * Map size read from the level file; cellTotal is the length of tileMap and the bound used for
     * the cell lookup under the ball.
     */
    static int rowTotal;
    static int columnCount;
    static int cellTotal;
    /**
     * Target of every draw helper except drawImageClipped and drawTime, which take their own
     * Graphics; it must be set before updateFrame or drawPauseMenu runs.
     */
    static Graphics screenGraphics;
    // 0 = enchaînement des niveaux (temps restant, texte du niveau suivant)
    // 1 = contre-la-montre (chrono, top 3 des temps par niveau)
    static int viewMode;
    // Temps écoulé du niveau courant en frames (15 par seconde)
    static int elapsedTicks;
    /**
     * Cap on the magnitude of tiltAngle: 350 normally, 700 during bonus 4.
     */
    static int tiltLimit;
    /**
     * Steering step that handleKey puts into tiltInput; it is 2 normally and -2 during bonus 3,
     * which swaps left and right.
     */
    static int nudgeStep;
    /**
     * Frames counted in the time-up, no-energy and road-end states before resetLevel runs;
     * setState sets it back to zero.
     */
    static int idleCounter;
    /**
     * Frame of the die animation, from 0 to 4.
     */
    static int blinkFrame;
    static int gameState;
    /**
     * State to return to when the pause menu closes.
     */
    static int savedState;
    /**
     * Sideways world position in pixels; steering moves it, it picks the map column under the
     * ball, and it shifts the road and backdrops.
     */
    static int scrollOffset;
    static int jumpHeight;
    /**
     * Forward distance at 512 units per map row; it grows only by speed above resistance, and
     * updateFrame clamps it at 0.
     */
    static int scrollDistance;
    /**
     * updateFrame's state switch and setState test these values as the literals 0 to 6, so
     * renumbering them would break those checks.
     */
    static final int StateRunning = 1;
    static final int StatePaused = 2;
    static final int StateCountdown = 0;
    static final int StateEnergyEmpty = 3;
    static final int StateRoadEnd = 5;
    static final int StateTimeUp = 4;
    static final int StateGoalReached = 6;
    /**
     * Distance in row units (512 each) from the bottom of the screen to the ball's base line, set
     * by buildLevelGeometry.
     */
    static int bandHeight;
    /**
     * Sprite frame that drawWorld chooses for each band.
     */
    static int spriteYOffset;
    /**
     * Counts 3, 2, 1, then 0 for GO, then -1, at which play starts.
     */
    static int countdownValue;
    static int countdownStep;
    /**
     * Upward shift of the GO image once its three frames have played.
     */
    static int goYOffset;
    /**
     * Rows already credited by collectBonus in this attempt, keyed by row number.
     */
    static Hashtable collectedCells = new Hashtable();
    /**
     * Frames left for the bonus-row banner; each credit sets it to 10.
     */
    static int messageTimer;
    /**
     * Horizontal steering for the current frame; updateFrame caps it at ±7, applies it, then
     * doubles it.
     */
    static int tiltInput;
    /**
     * Vertical speed of the ball in pixels per frame; positive values rise, and gravity takes 2
     * from it on each airborne frame.
     */
    static int pushVelocity;
    /**
     * Signed forward speed in scrollDistance units per frame, kept within ±tiltLimit; a negative
     * value moves the ball back.
     */
    static int tiltAngle;
    /**
     * Ranges from 0 to 27; it is drawn as the bar width in pixels, and reaching 0 ends the
     * attempt.
     */
    static int energy;
    /**
     * Speed lost to steering (tiltEffort) plus obstacles (extraFriction); only the speed above
     * this total moves the ball forward.
     */
    static int totalResistance;
    static int extraFriction;
    static int tiltEffort;
    /**
     * Held-input flags: accelerating and braking change the speed by 50 per frame, and coasting
     * decays it toward 0. Acceleration wins over braking, and braking wins over coasting.
     */
    static boolean accelerating;
    static boolean braking;
    static boolean coasting;
    static boolean onSurface;
    /**
     * Ball animation frame, 0 to 5 in ballImage, advanced at a rate set by tiltLevel.
     */
    static int ballFrame;
    static int ballX;
    static int ballY;
    /**
     * Speed expressed as 0 to 7 after updateFrame; it drives the speed icon, the particle rate and
     * the ball animation.
     */
    static int tiltLevel;
    /**
     * Level grid with one value per cell at column + row * columnCount. The values are 0 for a
     * fall, 1 to 0x0F for ground hazards, and 0x10 to 0xE0 for road, with 0xDE crediting a row,
     * 0xDF ending the level and 0xE0 starting a bonus roll. Values above 0xE0 are sprite hazards.
     */
    static short[] tileMap;
    /**
     * Row half a frame's travel behind the ball, and its cell, checked only during bonus 4;
     * targetCell is -1 otherwise.
     */
    static int tempRow;
    static int targetCell;
    /**
     * Cell under the ball and its tile value, recomputed near the end of each updateFrame step; a
     * tile value of -1 means outside the map.
     */
    static int cellIndex;
    static int tileType;
    static Image titleImage;
    static Image hudBackground;
    static Image ballImage;
    static Image shieldImage;
    static Image energyIcon;
    static Image shadowImage;
    static Image speedIcon;
    static Image bonusImage;
    static Image bonusTextImage;
    static Image bigNumberImage;
    static Image numberImage;
    static Image dieImage;
    static Image goImage;
    static Image countdownImage;
    static Image extendedImage;
    static Image parisBackground;
    static Image moonBackground;
    static Image marsBackground;
    static Image asteroidBackground;
    static Image jupiterBackground1;
    static Image jupiterBackground2;
    static Image cometBackground1;
    static Image cometBackground2;
    /**
     * Sprites spr0 to spr5, picked in drawWorld by tileType - 0xE0 and sized by spriteWidths and
     * spriteHeights.
     */
    static Image[] spriteImages;
    /**
     * Bonus being rolled or active, from 1 to 5; 0 when there is none.
     */
    static int bonusType;
    /**
     * Result the roll settles on, drawn when the bonus tile is taken.
     */
    static int nextBonusType;
    /**
     * 0 means no bonus, 1 rolling, 2 ready for key 0, and 3 active.
     */
    static int bonusPhase;
    /**
     * Frame countdown for the current bonus phase.
     */
    static int bonusTimer;
    /**
     * Set by a ground jump and cleared by the single mid-air jump that bonus 2 allows.
     */
    static boolean canLaunch;
    /**
     * Indexes of 0xE0 cells turned into road during this attempt, so that resetLevel can put them
     * back.
     */
    static Stack pendingTiles;
    /**
     * Seconds left in viewMode 0, shown as two digits and counted down by drawTimer.
     */
    static int timeLeft;
    /**
     * Screen lines per band, with band 0 at the bottom.
     */
    static int[] bandCounts;
    /**
     * 16.16 left edge for each band, line and column, used for drawing; it points at baseLeft, or
     * at bonusLeftEdges during bonus 5.
     */
    static int[][][] leftEdges;
    /**
     * Road width per band and line in 16.16, paired with leftEdges to centre sprites on a cell.
     */
    static int[][] shadowOffsets;
    static int[][][] rightEdges;
    /**
     * Bonus-5 versions of the edges and width, which narrow by 29/30 per line.
     */
    static int[][][] bonusLeftEdges;
    static int[][] bandSpans;
    static int[][][] bonusRightEdges;
    /**
     * Perspective edges and width used outside bonus 5.
     */
    static int[][][] baseLeft;
    static int[][] baseSpan;
    static int[][][] baseRight;
    /**
     * Screen y of each band line.
     */
    static int[][] bandY;
    /**
     * Position of each line inside its band as a fraction of one row, from 0 to 511.
     */
    static int[][] bandRowOffsets;
    /**
     * 16.16 perspective scale of each line, applied to scrollOffset for parallax.
     */
    static int[][] bandScale;
    /**
     * Lines visited so far in drawWorld; it selects which lines get drawn and sets tower heights.
     */
    static int drawCounter;
    static int drawRight;
    /**
     * 16.16 sideways shift of the line being drawn.
     */
    static int bandShift;
    static int drawLeft;
    static int bandIndex;
    static int rowIndex;
    /**
     * Line index within the band in drawWorld, not a map column.
     */
    static int columnIndex;
    /**
     * Map column: the one under the ball in updateFrame, and the current cell in drawWorld.
     */
    static int columnPos;
    static int subIndex;
    static int loopIndex;
    static int levelIndex;
    static int tmpIndex;
    static int tmpValue;
    /**
     * Row of the previous processed line in drawWorld, used to spot a row's first line; other
     * methods reuse it as scratch.
     */
    static int lastRow;
    static String tmpString;
    static StringBuffer textBuffer;
    static int minutes;
    static int seconds;
    static int hundredths;
    static int frameCounter;
    static boolean firstRun = true;
    /**
     * Slot found by handleLevelFinish for the finished time and consumed by recordBestTime.
     */
    static int rankSlot;
    /**
     * Record id in the level<N> store for each top-three slot, or -1 when the slot has no record.
     */
    static int[] recordIds = new int[3];
    /**
     * Split times of the run holding first place, mapping a row number to elapsedTicks when that
     * row was credited; read from the xlevel<N> store.
     */
    static Hashtable levelScores = new Hashtable();
    /**
     * Split times of the current attempt, copied into levelScores if the attempt takes first
     * place.
     */
    static Hashtable pendingScores = new Hashtable();
    static Enumeration keyEnumeration;
    /**
     * Row and time of the latest credit, used for the viewMode 1 delta banner.
     */
    static int lastCollectedCell;
    static int lastCollectedTime;
    /**
     * Top three times in frames, ascending, with 0 for an empty slot; bestNames and recordIds stay
     * aligned with it by slot.
     */
    static int[] bestTimes = new int[3];
    static String[] bestNames = new String[3];
    static Object tmpObject;
    /**
     * Cell size of each sprite strip in spriteImages, by sprite index.
     */
    static final int[] spriteWidths = new int[]{11, 38, 38, 18, 19, 15};
    static final int[] spriteHeights = new int[]{11, 6, 6, 10, 12, 15};
    static int menuSelection;
    /**
     * Seven items; handleKey's case numbers follow this order, and openPauseMenu rewrites entries
     * 2 and 3.
     */
    static String[] menuLabels = new String[]{"Resume", "Restart", "Sound : ", "Vibra : ", "Help !", "Back To Title", "Exit Game"};
    /**
     * Packed 0xRRGGBB colours cycled along the road in level 5.
     */
    static int[] starColors = new int[]{16777007, 16775215, 16764463, 16754226, 16746044, 16740693, 16673917, 16479150, 12681440, 8161764, 4949707, 8161764, 12681440, 16479150, 16673917, 16740693, 16746044, 16754226, 16764463, 16775215};
    /**
     * Packed colours, chosen by row in level 7 and changing every 45 frames in level 6.
     */
    static int[] trailColors = new int[]{16711680, 16744192, 16776960, 8453888, 65280, 65408, 65535, 33023, 255, 8388863, 16711935, 16711807};
    /**
     * Fifteen x, y pairs stored in the first 30 entries.
     */
    static int[] starPositions = new int[60];
    static RecordStore recordStore;
    static RecordEnumeration recordEnumerator;
    /**
     * Shared write path for every save: strings go through recordWriter into writeBuffer, whose
     * bytes are copied into a record before the buffer is reset.
     */
    static ByteArrayOutputStream writeBuffer = new ByteArrayOutputStream();
    static DataOutputStream recordWriter = new DataOutputStream(writeBuffer);
    /**
     * Shared read path: getRecord fills readBuffer, recordReader parses it through readStream, and
     * readStream.reset() rewinds for the next record. Each record must fit in 200 bytes.
     */
    static byte[] readBuffer = new byte[200];
    static ByteArrayInputStream readStream = new ByteArrayInputStream(readBuffer);
    static DataInputStream recordReader = new DataInputStream(readStream);
    static byte[] pendingBytes = null;
    /**
     * Instance field that both tower methods set to their stripe count.
     */
    int stripeCount;

    // ------------------------------------------------------------------
    // Étoiles (scatterStars)
    // Place 15 étoiles au hasard sur l'écran.
    // ------------------------------------------------------------------
    static void scatterStars() {
        // Each pass fills one x, y pair, so 15 pairs fill entries 0 to 29; the draw loops stop at
        // starPositions.length / 2, which covers exactly these 30 entries.
        for (loopIndex = 0; loopIndex < 30; loopIndex += 2) {
            // The remainder of nextInt() % width has a magnitude below width, so Math.abs puts
            // each coordinate in 0 .. width-1 even when the random draw is negative.
            starPositions[loopIndex] = Math.abs(TalroZo_2.random.nextInt() % GameCanvas.screenWidth);
            starPositions[loopIndex + 1] = Math.abs(TalroZo_2.random.nextInt() % GameCanvas.screenHeight);
        }
    }

    // ------------------------------------------------------------------
    // Chargement / sauvegarde des options (loadOptions / saveOptions)
    // Lit/écrit les options dans le RecordStore "options".
    // ------------------------------------------------------------------
    static void loadOptions() {
        // Each record holds five UTF strings in the order saveOptions writes them: sound, vibra,
        // maximum level, login and password. Every record is read in turn, so if the store held
        // several, the last one's values win.
        try {
            recordStore = RecordStore.openRecordStore("options", true);
            recordEnumerator = recordStore.enumerateRecords(null, null, false);
            while (recordEnumerator.hasNextElement()) {
                tmpIndex = recordEnumerator.nextRecordId();
                // getRecord copies the bytes into the fixed readBuffer that recordReader parses.
                // If a record is longer than the buffer, getRecord throws, and the catch leaves
                // the remaining options at their current values.
                recordStore.getRecord(tmpIndex, readBuffer, 0);
                TalroZo_2.soundOn = Integer.parseInt(recordReader.readUTF());
                TalroZo_2.vibraOn = Integer.parseInt(recordReader.readUTF());
                GameCanvas.maxLevel = Integer.parseInt(recordReader.readUTF());
                TalroZo_2.savedLogin = recordReader.readUTF();
                TalroZo_2.savedPassword = recordReader.readUTF();
                // Rewinds readStream to offset 0 so the next record is parsed from the start of
                // readBuffer, not from where this record ended.
                readStream.reset();
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
        sortRanks();
    }

    static void saveOptions() {
        try {
            // Deleting and recreating the store leaves it with exactly one record for loadOptions
            // to read back.
            RecordStore.deleteRecordStore("options");
            recordStore = RecordStore.openRecordStore("options", true);
            recordWriter.writeUTF(Integer.toString(TalroZo_2.soundOn));
            recordWriter.writeUTF(Integer.toString(TalroZo_2.vibraOn));
            recordWriter.writeUTF(Integer.toString(GameCanvas.maxLevel));
            recordWriter.writeUTF(TalroZo_2.savedLogin);
            recordWriter.writeUTF(TalroZo_2.savedPassword);
            // Flushing the DataOutputStream pushes the encoded strings into writeBuffer before
            // toByteArray copies them out.
            recordWriter.flush();
            writeBuffer.flush();
            pendingBytes = writeBuffer.toByteArray();
            recordStore.addRecord(pendingBytes, 0, pendingBytes.length);
            pendingBytes = null;
            // writeBuffer is shared by every save method, so it is emptied after each record; the
            // catch also empties it so a failed save does not leave stale bytes at the front of
            // the next one.
            writeBuffer.reset();
            recordStore.closeRecordStore();
        } catch (Exception e) {
            writeBuffer.reset();
        }
    }

    // ------------------------------------------------------------------
    // Menu pause - ouverture / fermeture (openPauseMenu / closePauseMenu)
    // ------------------------------------------------------------------
    static void openPauseMenu() {
        TalroZo_2.playSound(5, 1);
        // Rebuilds the two toggle labels from the current settings when the menu opens.
        menuLabels[3] = "Vibra : " + (TalroZo_2.vibraOn == 1 ? "On" : "Off");
        menuLabels[2] = "Sound : " + (TalroZo_2.soundOn == 1 ? "On" : "Off");
        menuSelection = 0;
        // Only a non-paused state is remembered, so opening the menu twice still lets
        // closePauseMenu return to the state that was active before the first opening.
        if (gameState != StatePaused) {
            savedState = gameState;
        }
        gameState = StatePaused;
    }

    static void closePauseMenu() {
        TalroZo_2.playSound(5, 1);
        // Restores the state saved by openPauseMenu. Physics resume exactly where they stopped
        // because updateFrame returned early while paused.
        gameState = savedState;
    }

    // ------------------------------------------------------------------
    // Tri du top 3 des temps (swapRanks / sortRanks)
    // Tri à bulle de bestTimes/recordIds/bestNames, les temps nuls en dernier.
    // ------------------------------------------------------------------

    static void swapRanks(int first, int second) {
        // Swaps a slot's time, record id and name together, so the three parallel arrays keep
        // describing the same entry; tmpIndex and tmpString are shared scratch fields.
        tmpIndex = bestTimes[second];
        bestTimes[second] = bestTimes[first];
        bestTimes[first] = tmpIndex;
        tmpIndex = recordIds[second];
        recordIds[second] = recordIds[first];
        recordIds[first] = tmpIndex;
        tmpString = bestNames[second];
        bestNames[second] = bestNames[first];
        bestNames[first] = tmpString;
    }

    static void sortRanks() {
        loopIndex = 0;
        // A bubble sort that restarts from slot 0 after every swap and ends when both adjacent
        // pairs are in order. Times are ascending, with 0 (an empty slot) moved to the end: {0,
        // 50, 30} becomes {50, 0, 30}, then {50, 30, 0}, then {30, 50, 0}.
        while (loopIndex < 2) {
            // A pair swaps when the later time is set and smaller, or when the earlier slot is
            // empty and the later one is set. Two empty slots do not swap, which lets the loop
            // finish.
            if (bestTimes[loopIndex + 1] != 0 && bestTimes[loopIndex] > bestTimes[loopIndex + 1]
                    || bestTimes[loopIndex] == 0 && bestTimes[loopIndex + 1] != 0) {
                swapRanks(loopIndex, loopIndex + 1);
                loopIndex = 0;
            } else {
                loopIndex++;
            }
        }
    }

    // ------------------------------------------------------------------
    // Rang d'un temps et insertion dans le top 3 (findRankSlot / insertRank)
    // Insère nom + temps à la position indiquée en décalant les suivants
    // vers le bas.
    // ------------------------------------------------------------------

    static int findRankSlot(int score) {
        // A time of zero means no time was recorded, so it cannot rank.
        if (score == 0) return -1;
        loopIndex = 0;
        while (loopIndex < 3) {
            // Returns the first slot whose stored time is equal or slower, or else the first empty
            // slot, so a tie ranks ahead of the existing entry. With bestTimes {300, 450, 0}, a
            // score of 400 gives slot 1 and a score of 500 gives slot 2.
            if (score <= bestTimes[loopIndex] || bestTimes[loopIndex] == 0 && score > 0) {
                return loopIndex;
            }
            loopIndex++;
        }
        return -1;
    }

    static void insertRank(int rank, String name, int time) {
        // Shifts the lower entries down by swapping before the write. For rank 0, {a, b, c}
        // becomes {a, c, b} and then {c, a, b}, so the dropped entry c lands in slot 0 and is
        // overwritten. Its record id travels with it, which lets saveLevelRecords delete c's old
        // record when it rewrites that slot.
        if (rank == 0) {
            swapRanks(1, 2);
            swapRanks(0, 1);
        } else if (rank == 1) {
            swapRanks(1, 2);
        }
        // Rank 2 needs no shift, so the old third entry is simply overwritten; recordIds[rank]
        // keeps the id of whichever entry last occupied the slot.
        bestNames[rank] = name;
        bestTimes[rank] = time;
    }

    // ------------------------------------------------------------------
    // Suppression des sauvegardes (deleteAllSaves)
    // Supprime les RecordStore level<N> et xlevel<N>.
    // ------------------------------------------------------------------
    static void deleteAllSaves() {
        // For each of the eight level indexes, tries to remove the split-time store and then the
        // top-three store; any exception is swallowed.
        loopIndex = 0;
        while (loopIndex < 8) {
            try {
                RecordStore.deleteRecordStore("xlevel" + loopIndex);
                RecordStore.deleteRecordStore("level" + loopIndex);
            } catch (Exception e) {
            }
            loopIndex++;
        }
    }

    // ------------------------------------------------------------------
    // Chargement / sauvegarde des temps par niveau
    // ------------------------------------------------------------------
    static void loadLevelScores(int level) {
        // Clearing first means a level with no stored splits leaves the table empty, and then
        // viewMode 1 shows no deltas. Each record holds two UTF numbers: a row number and the
        // frame count at which the first-place run credited that row.
        levelScores.clear();
        try {
            recordStore = RecordStore.openRecordStore("xlevel" + level, true);
            recordEnumerator = recordStore.enumerateRecords(null, null, false);
            while (recordEnumerator.hasNextElement()) {
                tmpIndex = recordEnumerator.nextRecordId();
                recordStore.getRecord(tmpIndex, readBuffer, 0);
                levelScores.put(new Integer(Integer.parseInt(recordReader.readUTF())),
                        new Integer(Integer.parseInt(recordReader.readUTF())));
                readStream.reset();
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    static void saveLevelScores(int level) {
        try {
            // Rebuilds the store from scratch with one record per table entry, in Hashtable key
            // order. Deleting first drops rows that are no longer in levelScores.
            RecordStore.deleteRecordStore("xlevel" + level);
            recordStore = RecordStore.openRecordStore("xlevel" + level, true);
            keyEnumeration = levelScores.keys();
            while (keyEnumeration.hasMoreElements()) {
                tmpObject = keyEnumeration.nextElement();
                recordWriter.writeUTF(tmpObject.toString());
                recordWriter.writeUTF(levelScores.get(tmpObject).toString());
                recordWriter.flush();
                writeBuffer.flush();
                pendingBytes = writeBuffer.toByteArray();
                recordStore.addRecord(pendingBytes, 0, pendingBytes.length);
                pendingBytes = null;
                writeBuffer.reset();
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            writeBuffer.reset();
        }
    }

    static void loadLevelRecords(int level) {
        // Réinitialise le top 3 avant lecture.
        loopIndex = 0;
        while (loopIndex < 3) {
            // A record id of -1 marks a slot with no stored record, which saveLevelRecords checks
            // before deleting. A time of 0 marks the slot as empty for sortRanks and findRankSlot.
            recordIds[loopIndex] = -1;
            bestTimes[loopIndex] = 0;
            bestNames[loopIndex] = "---";
            loopIndex++;
        }
        // tmpIndex is the slot being filled, in enumeration order; saveLevelRecords writes three
        // records, one per slot, for this loop to read back.
        tmpIndex = 0;
        try {
            recordStore = RecordStore.openRecordStore("level" + level, true);
            recordEnumerator = recordStore.enumerateRecords(null, null, false);
            while (recordEnumerator.hasNextElement()) {
                recordIds[tmpIndex] = recordEnumerator.nextRecordId();
                recordStore.getRecord(recordIds[tmpIndex], readBuffer, 0);
                bestNames[tmpIndex] = recordReader.readUTF();
                bestTimes[tmpIndex] = Integer.parseInt(recordReader.readUTF());
                readStream.reset();
                tmpIndex++;
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
        // Enumeration order is not rank order, so the slots are sorted afterwards; the sort moves
        // recordIds along with the times and names.
        sortRanks();
    }

    // ------------------------------------------------------------------
    // Sauvegarde du top 3 du niveau (saveLevelRecords)
    // ------------------------------------------------------------------
    static void saveLevelRecords(int level) {
        try {
            // The store is kept, and each slot's previous record is deleted by id and then
            // re-added; the new id is stored back so the next save deletes this record. All three
            // slots are written, including empty ones with name "---" and time 0, which
            // loadLevelRecords reads back as empty.
            recordStore = RecordStore.openRecordStore("level" + level, true);
            loopIndex = 0;
            while (loopIndex < 3) {
                if (recordIds[loopIndex] != -1) {
                    recordStore.deleteRecord(recordIds[loopIndex]);
                }
                recordWriter.writeUTF(bestNames[loopIndex]);
                recordWriter.writeUTF(Integer.toString(bestTimes[loopIndex]));
                recordWriter.flush();
                writeBuffer.flush();
                pendingBytes = writeBuffer.toByteArray();
                recordIds[loopIndex] = recordStore.addRecord(pendingBytes, 0, pendingBytes.length);
                pendingBytes = null;
                writeBuffer.reset();
                loopIndex++;
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            writeBuffer.reset();
        }
    }

    // ------------------------------------------------------------------
    // Libération des données de niveau (releaseLevelData)
    // ------------------------------------------------------------------
    void releaseLevelData() {
        // updateFrame, drawWorld and drawPauseMenu index these arrays, so none of them may run
        // between this call and the next buildLevelGeometry.
        bandCounts = null;
        bonusLeftEdges = null;
        bandSpans = null;
        bonusRightEdges = null;
        baseLeft = null;
        baseSpan = null;
        baseRight = null;
        bandY = null;
        bandRowOffsets = null;
        bandScale = null;
        tileMap = null;
        TalroZo_2.midlet.longGcPause();
    }

    // ------------------------------------------------------------------
    // Construction de la géométrie perspective des bandes (buildLevelGeometry)
    // Calcule les hauteurs de bandes, les bords gauche/droite de chaque rangée
    // et l'échelle de perspective pour tout le niveau.
    // ------------------------------------------------------------------
    void buildLevelGeometry() {
        // Allocates the outer per-band arrays; the inner per-line arrays are sized further down
        // from bandCounts.
        bandCounts = new int[8];
        bonusLeftEdges = new int[8][][];
        bandSpans = new int[8][];
        bonusRightEdges = new int[8][][];
        baseLeft = new int[8][][];
        baseSpan = new int[8][];
        baseRight = new int[8][][];
        bandY = new int[8][];
        bandRowOffsets = new int[8][];
        bandScale = new int[8][];

        // updateFrame keeps scrollOffset strictly inside half of this width on each side.
        WORLD_WIDTH = CELL_SIZE * columnCount;
        // Somme des hauteurs relatives des 8 bandes (chaque bande fait 3/4 de
        // la précédente, en virgule fixe 8.8).
        tmpValue = 192;
        lastRow = 192;

        // tmpIndex starts at 256 (band 0 counts as 1.0 in 8.8) and adds 192, 144, 108, 81, 60, 45
        // and 33. The total of 919, about 3.59, is the height of all eight bands in units of band
        // 0.
        tmpIndex = 256;
        loopIndex = 1;
        while (loopIndex < 8) {
            tmpIndex += tmpValue;
            tmpValue = (tmpValue * lastRow) >> 8;
            loopIndex++;
        }
        // Level 7 spreads the bands over the whole screen height instead of only the area below
        // the 70-pixel top.
        if (levelIndex == 7) {
            tmpValue = (GameCanvas.screenHeight << 16) / tmpIndex;
        } else {
            // Dividing height << 16 by the 8.8 total gives band 0's height in 8.8. On a 208-pixel
            // screen PLAY_HEIGHT is 138, and (138 << 16) / 919 = 9841, so band 0 gets 9841 >> 8 =
            // 38 lines.
            tmpValue = (PLAY_HEIGHT << 16) / tmpIndex;
        }
        bandCounts[0] = tmpValue >> 8;

        tmpIndex = 0;
        loopIndex = 0;
        while (loopIndex < 8) {
            if (loopIndex > 0) {
                // Each further band is 3/4 of the previous in 8.8 before truncating to whole
                // lines. In the 208-pixel example this gives 38, 28, 21, 16, 12, 9, 6 and 5 lines,
                // 135 in all.
                tmpValue = tmpValue * 3 / 4;
                bandCounts[loopIndex] = tmpValue >> 8;
            }
            tmpIndex += bandCounts[loopIndex];
            loopIndex++;

        }
        if (levelIndex == 7) {
            tmpIndex = GameCanvas.screenHeight - tmpIndex;
        } else {
            // Truncation leaves some lines unassigned, and they are handed out one per band
            // starting from band 7. With 138 - 135 = 3 left over, bands 7, 6 and 5 grow to 6, 7
            // and 10 lines, so the bands fill the height exactly.
            tmpIndex = PLAY_HEIGHT - tmpIndex;
        }
        loopIndex = 7;
        while (loopIndex >= 0 && tmpIndex > 0) {
            bandCounts[loopIndex]++;
            tmpIndex--;
            loopIndex--;
        }

        // Converts the gap between the screen bottom and the ball's base line at y 123 into row
        // units at band 0's density. With a 208-pixel screen, (85 << 9) / 38 = 1145, about 2.24
        // rows; updateFrame adds this to scrollDistance to find the row under the ball.
        bandHeight = ((GameCanvas.screenHeight - 123) << 9) / bandCounts[0];

        // From here on, tmpIndex counts screen lines up from the bottom and lastRow holds the
        // previous line's narrowed width, both as scratch reuses.
        tmpIndex = 0;
        lastRow = 0;
        loopIndex = 0;
        while (loopIndex < 8) {
            bonusLeftEdges[loopIndex] = new int[bandCounts[loopIndex]][columnCount];
            bandSpans[loopIndex] = new int[bandCounts[loopIndex]];
            bonusRightEdges[loopIndex] = new int[bandCounts[loopIndex]][columnCount];
            baseLeft[loopIndex] = new int[bandCounts[loopIndex]][columnCount];
            baseSpan[loopIndex] = new int[bandCounts[loopIndex]];
            baseRight[loopIndex] = new int[bandCounts[loopIndex]][columnCount];
            bandRowOffsets[loopIndex] = new int[bandCounts[loopIndex]];
            bandY[loopIndex] = new int[bandCounts[loopIndex]];
            bandScale[loopIndex] = new int[bandCounts[loopIndex]];
            rowIndex = 0;
            while (rowIndex < bandCounts[loopIndex]) {
                // Lines are laid out from the bottom edge upward, so band 0 is nearest the bottom,
                // and within a band a higher line index sits higher on screen.
                bandY[loopIndex][rowIndex] = GameCanvas.screenHeight - tmpIndex - 1;
                tmpIndex++;
                // Fraction of one map row, from 0 to 511, at which this line sits inside its band.
                // drawWorld adds it to scrollDistance so each band scrolls smoothly through
                // exactly one row.
                bandRowOffsets[loopIndex][rowIndex] = (rowIndex << 9) / bandCounts[loopIndex];

                // Perspective scale in 16.16, linear in the line's height above y 70. On a
                // 208-pixel screen the bottom line gives (137 + 25 << 16) / 163, close to 1.0, and
                // the line at y 70 gives 25 / 163, about 0.15.
                bandScale[loopIndex][rowIndex] = ((bandY[loopIndex][rowIndex] - 70 + CELL_SIZE) << 16) / (PLAY_HEIGHT + CELL_SIZE);

                // Road width on this line in 16.16 pixels: the full world width scaled by
                // perspective.
                baseSpan[loopIndex][rowIndex] = CELL_SIZE * columnCount * bandScale[loopIndex][rowIndex];

                // The bonus-5 width starts equal to the perspective width on the first line and
                // then shrinks to 29/30 of the previous line each time. After 30 lines it is about
                // 0.36 of the start, far narrower than perspective alone.
                if (lastRow == 0) {
                    bandSpans[loopIndex][rowIndex] = CELL_SIZE * columnCount * bandScale[loopIndex][rowIndex];
                } else {
                    bandSpans[loopIndex][rowIndex] = (lastRow * 29) / 30;
                }
                lastRow = bandSpans[loopIndex][rowIndex];

                // Level 7 replaces the perspective width with 150 pixels at the bottom, shrinking
                // linearly to zero at mid-screen and turning negative above it. For that reason
                // drawWorld's level-7 branch swaps the edges when the right one lies left of the
                // left one.
                if (levelIndex == 7) {
                    baseSpan[loopIndex][rowIndex] = ((150 * (GameCanvas.screenHeight - (tmpIndex * 2)) << 16) / GameCanvas.screenHeight);
                    if (lastRow == 0) {
                        bandSpans[loopIndex][rowIndex] = baseSpan[loopIndex][rowIndex];
                    } else {
                        bandSpans[loopIndex][rowIndex] = ((lastRow * 29) / 30);
                    }
                }
                // Centres the row on screen. Column i's left edge is the start plus i /
                // columnCount of the width, and its right edge equals column i + 1's left edge, so
                // runs of merged cells join without gaps.
                columnPos = (GameCanvas.screenWidth << 16) / 2 - baseSpan[loopIndex][rowIndex] / 2;
                subIndex = 0;
                while (subIndex < columnCount) {
                    baseLeft[loopIndex][rowIndex][subIndex] = columnPos + subIndex * baseSpan[loopIndex][rowIndex] / columnCount;
                    baseRight[loopIndex][rowIndex][subIndex] = columnPos + (subIndex + 1) * baseSpan[loopIndex][rowIndex] / columnCount;
                    subIndex++;
                }

                // Same column split, applied to the narrowed bonus-5 width.
                columnPos = (GameCanvas.screenWidth << 16) / 2 - bandSpans[loopIndex][rowIndex] / 2;
                subIndex = 0;
                while (subIndex < columnCount) {
                    bonusLeftEdges[loopIndex][rowIndex][subIndex] = columnPos + subIndex * bandSpans[loopIndex][rowIndex] / columnCount;
                    bonusRightEdges[loopIndex][rowIndex][subIndex] = columnPos + (subIndex + 1) * bandSpans[loopIndex][rowIndex] / columnCount;
                    subIndex++;
                }
                rowIndex++;
            }
            loopIndex++;
        }

    }

    // ------------------------------------------------------------------
    // Libération des images de décor (releaseImages)
    // Libère les images de décor du niveau précédent.
    // ------------------------------------------------------------------
    void releaseImages() {
        // Drops every backdrop so the previous level's images are no longer referenced before the
        // new ones are decoded.
        parisBackground = null;
        moonBackground = null;
        marsBackground = null;
        asteroidBackground = null;
        jupiterBackground1 = null;
        jupiterBackground2 = null;
        cometBackground1 = null;
        cometBackground2 = null;
        TalroZo_2.midlet.shortGcPause();
    }

    // ------------------------------------------------------------------
    // Chargement des images de décor selon le niveau (loadLevelImages)
    // ------------------------------------------------------------------
    void loadLevelImages() {
        // Libère les images de décor du niveau précédent.
        releaseImages();
        try {
            // Levels 3, 4, 5 and 7 scatter stars, and levels 3, 5 and 7 also seed the particle
            // system; level 6 loads no image. A failed image load is swallowed and leaves that
            // field null.
            switch (levelIndex) {
                case 0:
                    parisBackground = Image.createImage("/TalroZo/res/level_paris.png");
                    break;

                case 1:
                    moonBackground = Image.createImage("/TalroZo/res/level_moon.png");
                    break;

                case 2:
                    marsBackground = Image.createImage("/TalroZo/res/level_mars.png");
                    break;

                case 3:
                    scatterStars();
                    TalroZo_2.particles.spawnFullScreen(GameCanvas.screenWidth / 2, TOP_MARGIN, 4);
                    asteroidBackground = Image.createImage("/TalroZo/res/level_asteroid.png");
                    break;

                case 4:
                    scatterStars();
                    jupiterBackground1 = Image.createImage("/TalroZo/res/level_jupiter_1.png");
                    jupiterBackground2 = Image.createImage("/TalroZo/res/level_jupiter_2.png");
                    break;

                case 5:
                    scatterStars();
                    TalroZo_2.particles.spawnFullScreen(GameCanvas.screenWidth / 2, TOP_MARGIN, 6);
                    cometBackground1 = Image.createImage("/TalroZo/res/level_comet_1.png");
                    cometBackground2 = Image.createImage("/TalroZo/res/level_comet_2.png");
                    break;

                case 6:
                    break;

                case 7:
                    scatterStars();
                    TalroZo_2.particles.spawnFullScreen(GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 6);
                    break;
            }
        } catch (Exception e) {
        }
    }

    // ------------------------------------------------------------------
    // Chargement d'un niveau (loadLevel)
    // ------------------------------------------------------------------
    void loadLevel(int level) {
        TalroZo_2.midlet.longGcPause();

        // Resource level<N+1>.bin holds two shorts (columns, then rows), followed by one unsigned
        // byte per cell in row-major order.
        levelIndex = level;
        TalroZo_2.openResource("level" + (levelIndex + 1) + ".bin");
        columnCount = TalroZo_2.readShort();
        rowTotal = TalroZo_2.readShort();
        cellTotal = rowTotal * columnCount;
        // The old arrays are dropped after the new size is known and before tileMap is
        // reallocated, so the old map is no longer referenced when the new one is created.
        releaseLevelData();
        tileMap = new short[cellTotal];
        rowIndex = 0;
        while (rowIndex < rowTotal) {
            loopIndex = 0;
            while (loopIndex < columnCount) {
                // Cell (column, row) is stored at column + row * columnCount, the same index that
                // updateFrame and drawWorld use.
                tileMap[loopIndex + rowIndex * columnCount] = (short) TalroZo_2.readUnsignedByte();
                // In viewMode 1, every 0xE0 cell becomes plain 0x10 road, so no bonus roll can
                // start during a time trial.
                if (viewMode != 0) {
                    if (tileMap[loopIndex + rowIndex * columnCount] == 0xE0) {
                        tileMap[loopIndex + rowIndex * columnCount] = 0x10;
                    }
                }
                loopIndex++;
            }
            rowIndex++;
        }
        TalroZo_2.closeResource();

        // Time-trial records must be loaded before resetLevel, which draws bestTimes[0] into
        // hudBackground.
        if (viewMode != 0) {
            loadLevelRecords(levelIndex);
            loadLevelScores(levelIndex);
        }

        loadLevelImages();
        // Geometry is built before resetLevel because resetLevel points leftEdges, rightEdges and
        // shadowOffsets at the base arrays created here.
        buildLevelGeometry();

        // Oublie les cases bonus ramassées au niveau précédent.
        pendingTiles.removeAllElements();

        // resetLevel writes 0xE0 back at every stacked index, so indexes left over from the
        // previous level would land in the wrong cells or outside the new map; emptying the stack
        // first prevents that.
        resetLevel();
    }

    // ------------------------------------------------------------------
    // Constructeur : charge les options et les images communes en
    // faisant avancer l'écran de chargement.
    // ------------------------------------------------------------------
    LevelScreen() {
        TalroZo_2.midlet.longGcPause();
        // Progress values from 35 to 85 are reported around each loading step. loadOptions runs
        // first, so the sound and vibration settings are known before anything plays.
        TalroZo_2.canvas.setProgress(35);
        loadOptions();
        TalroZo_2.canvas.setProgress(40);
        // pendingTiles must exist before loadLevel runs, because loadLevel empties it.
        pendingTiles = new Stack();
        spriteImages = new Image[6];
        TalroZo_2.canvas.setProgress(45);

        // A single try covers all image loads, so one failure skips the remaining loads and leaves
        // those images null.
        try {
            TalroZo_2.canvas.setProgress(50);

            extendedImage = Image.createImage("/TalroZo/res/extended.png");
            titleImage = Image.createImage("/TalroZo/res/tt.png");
            countdownImage = Image.createImage("/TalroZo/res/321.png");
            goImage = Image.createImage("/TalroZo/res/go.png");

            TalroZo_2.canvas.setProgress(60);

            dieImage = Image.createImage("/TalroZo/res/die.png");
            energyIcon = Image.createImage("/TalroZo/res/energy.png");
            numberImage = Image.createImage("/TalroZo/res/number.png");
            shieldImage = Image.createImage("/TalroZo/res/shield.png");
            shadowImage = Image.createImage("/TalroZo/res/shadow.png");

            TalroZo_2.canvas.setProgress(70);

            ballImage = Image.createImage("/TalroZo/res/ball.png");
            speedIcon = Image.createImage("/TalroZo/res/speed.png");
            bonusImage = Image.createImage("/TalroZo/res/bonux.png");
            bonusTextImage = Image.createImage("/TalroZo/res/bonux_txt.png");
            bigNumberImage = Image.createImage("/TalroZo/res/big_number.png");

            TalroZo_2.canvas.setProgress(80);

            loopIndex = 0;
            while (loopIndex < 6) {
                // Files spr0 to spr5 match spriteWidths and spriteHeights by index; drawWorld
                // picks sprite tileType - 0xE0.
                spriteImages[loopIndex] = Image.createImage("/TalroZo/res/spr" + loopIndex + ".png");
                loopIndex++;
            }
        } catch (Exception e) {
        }

        TalroZo_2.canvas.setProgress(85);
    }

    // ------------------------------------------------------------------
    // Démarrage du niveau (startLevel / resetLevel)
    // Initialise toutes les variables de jeu et lance le compte à rebours.
    // ------------------------------------------------------------------
    void startLevel(int level) {
        // The whole load, including resetLevel's countdown setup, finishes before the global state
        // is switched.
        loadLevel(level);
        TalroZo_2.state = 3;
    }

    void resetLevel() {
        TalroZo_2.midlet.shortGcPause();

        // Undoes collectTile: each bonus tile taken during the attempt was turned into 0x10 and
        // its index stacked, so restoring 0xE0 lets a restart roll bonuses again.
        while (!pendingTiles.empty()) {
            tileMap[((Integer) pendingTiles.pop()).intValue()] = 0xE0;
        }
        // Clearing both tables lets every row be credited again and starts a fresh set of split
        // times.
        collectedCells.clear();
        pendingScores.clear();

        messageTimer = 0;
        scrollOffset = 0;
        jumpHeight = 0;
        scrollDistance = 0;
        tiltInput = 0;
        pushVelocity = 0;
        tiltAngle = 0;
        accelerating = false;
        braking = false;
        coasting = false;
        ballFrame = 0;

        // 27 is a full bar, because drawEnergyBar uses energy directly as the bar width in pixels
        // and the refill bonuses cap it at 27.
        energy = 27;

        bonusType = 0;
        bonusPhase = 0;
        // Restores the normal speed cap and steering step, undoing bonuses 4 and 3 if the restart
        // came in the middle of a bonus.
        tiltLimit = 350;
        nudgeStep = 2;

        // The road edges go back to the perspective set, undoing bonus 5.
        leftEdges = baseLeft;
        rightEdges = baseRight;
        shadowOffsets = baseSpan;

        canLaunch = false;

        // Thirty seconds at the 15-frames-per-second rate that drawTimer counts down with.
        timeLeft = 30;
        gameState = StateCountdown;

        // drawCountdown shows 3, 2, 1 and then GO while updateFrame lowers countdownValue every 7
        // frames; the state turns to StateRunning once the value goes below 0.
        countdownValue = 3;
        countdownStep = 0;
        goYOffset = 0;
        frameCounter = 0;

        // Remise à zéro du chrono du niveau
        elapsedTicks = 0;

        // A 31x7 black strip holding the best time is rebuilt on every reset, and drawFrame blits
        // it in viewMode 1 so those digits are not redrawn each frame. The y of 7 is the bottom
        // edge, because drawImageClipped anchors at the bottom.
        hudBackground = Image.createImage(0x1f, 7);
        hudBackground.getGraphics().setColor(0);
        hudBackground.getGraphics().fillRect(0, 0, 0x1f, 7);
        // Meilleur temps enregistré, dessiné une fois sur fond noir
        drawTime(hudBackground.getGraphics(), 0, 7, bestTimes[0]);

        TalroZo_2.playSound(5, 1);
    }

    // ------------------------------------------------------------------
    // Gestion d'état / fin de niveau (setState(), handleLevelFinish())
    // setState() applique l'état + joue le son approprié.
    // handleLevelFinish() affiche le texte du niveau suivant (viewMode 0)
    // ou gère le top 3 des temps (viewMode 1).
    // ------------------------------------------------------------------
    void setState(int newState) {
        // Sound 6 plays for reaching the goal and sound 7 for every other transition.
        if (newState != 6) {
            TalroZo_2.playSound(7, 1);
        } else {
            TalroZo_2.playSound(6, 1);
        }
        gameState = newState;
        // gameState is assigned first, so endBonusPhase, which plays its end sound only in
        // StateRunning, stays silent for these end states.
        endBonusPhase();
        // Except when falling off the road, input is cut and coasting is set, so tiltAngle decays
        // by 50 per frame to 0; the time-up, no-energy and goal screens wait for it to reach 0. In
        // StateRoadEnd the current speed is kept while the ball falls.
        if (newState != 5) {
            accelerating = false;
            braking = false;
            coasting = true;
            tiltInput = 0;
        }
        // idleCounter and blinkFrame drive the end-state delays and the die animation in
        // updateFrame.
        idleCounter = 0;
        blinkFrame = 0;
    }

    void handleLevelFinish() {
        TalroZo_2.state = -1;
        GameCanvas.refreshScreen();
        // After this release, nothing may call updateFrame or drawWorld until loadLevel rebuilds
        // the arrays.
        releaseLevelData();

        switch (viewMode) {
            case 0:
                // Wraps the next level's story text inside the play area with a 3-pixel margin;
                // storyTexts needs an entry at levelIndex + 1.
                GameCanvas.wrapText(0 + 3, 70 + 3, GameCanvas.screenWidth - 2 * 3, PLAY_HEIGHT - 2 * 3, GameCanvas.storyTexts[levelIndex+1], GameCanvas.boldFont);
                TalroZo_2.state = 5;
                break;

            case 1:

                releaseImages();

                // rankSlot is kept for recordBestTime. A value of -1 means the run's time did not
                // reach the top three, and the level list is shown instead.
                if ((rankSlot = findRankSlot(elapsedTicks)) != -1) {
                    GameCanvas.showNewRecord();
                } else {
                    GameCanvas.showLevelSelect(GameCanvas.levelIndex);
                }
                break;
        }
    }

    static void recordBestTime(String name) {

        // Relies on the rankSlot and elapsedTicks left by handleLevelFinish, so it must run before
        // another attempt resets elapsedTicks.
        insertRank(rankSlot, name, elapsedTicks);

        saveLevelRecords(levelIndex);

        // Only a new first place replaces the stored split times, so viewMode 1 deltas compare
        // against the run that holds first place.
        if (rankSlot == 0) {

            // Copies entry by entry into levelScores instead of sharing the table, because
            // resetLevel clears pendingScores at the next attempt.
            levelScores.clear();
            keyEnumeration = pendingScores.keys();
            while (keyEnumeration.hasMoreElements()) {
                tmpObject = keyEnumeration.nextElement();
                levelScores.put(tmpObject, pendingScores.get(tmpObject));
            }
            saveLevelScores(levelIndex);

        }

    }

    // ------------------------------------------------------------------
    // Saut de la boule (tryLaunch)
    // Un second saut en l'air est possible pendant le bonus 2.
    // ------------------------------------------------------------------
    void tryLaunch(int push) {
        // On the ground a jump always starts and arms canLaunch. In the air, a second jump needs
        // active bonus 2, a falling ball and an armed canLaunch, so each ground jump allows at
        // most one extra jump.
        if (jumpHeight == 0) {
            TalroZo_2.playSound(2, 1);
            pushVelocity = push;
            canLaunch = true;
        } else if (bonusPhase == 3 && bonusType == 2 && pushVelocity < 0 && canLaunch) {
            TalroZo_2.playSound(2, 1);
            pushVelocity = push;
            canLaunch = false;
        }
    }

    // ------------------------------------------------------------------
    // Entrées clavier (handleKey / clearTiltState)
    // 1/2/3/7/9 = saut, 1/4/7 = gauche, 3/6/9 = droite, #/5 = accélérer,
    // * /8 = freiner, 0 = bonus. Touches écran : menu pause.
    // ------------------------------------------------------------------
    void handleKey(int keyCode, int gameAction) {
        // Key code -6 closes the pause menu; -7 opens it, or activates the highlighted item when
        // the menu is open.
        if (keyCode == -6 && gameState == StatePaused) {
            closePauseMenu();
        }
        if (keyCode == -7) {
            if (gameState != StatePaused) {
                openPauseMenu();
            } else {
                // Case numbers follow the menuLabels order: resume, restart, sound, vibra, help,
                // title and exit.
                switch (menuSelection) {
                    case 0:
                        closePauseMenu();
                        break;
                    case 1:
                        // resetLevel sets StateCountdown, which also leaves the pause menu.
                        resetLevel();
                        break;
                    case 2:
                        TalroZo_2.stopSound();
                        saveOptions();
                        break;
                    case 3:
                        TalroZo_2.toggleVibra();
                        saveOptions();
                        break;
                    case 4:
                        GameCanvas.showHelp();
                        break;
                    case 5:
                        GameCanvas.showMainMenu();
                        break;
                    case 6:
                        TalroZo_2.midlet.quit();
                        break;
                }
            }
        } else if (gameState == StatePaused) {
            if (gameAction == Canvas.UP) {
                menuSelection--;
            }
            if (gameAction == Canvas.DOWN) {
                menuSelection++;
            }
            // Adding the length before the modulo wraps -1 round to 6, because Java's % keeps the
            // sign of the dividend.
            menuSelection = (menuSelection + menuLabels.length) % menuLabels.length;
            return;
        } else {
            // Play keys are ignored except while running or at the GO moment (countdownValue 0),
            // so input pressed at GO is already in place when StateRunning begins.
            if (gameState != StateRunning && !(gameState == StateCountdown && countdownValue == 0)) {
                return;
            }
        }
        switch (keyCode) {
            case Canvas.KEY_POUND:
                accelerating = true;
                break;
            case Canvas.KEY_STAR:
                braking = true;
                break;
            // Key 0 activates a ready bonus (phase 2). During the roll it instead cuts the
            // remaining roll to 5 frames, where updateFrame settles on nextBonusType.
            case Canvas.KEY_NUM0:
                if (bonusPhase == 2) {
                    startBonusPhase();
                } else if (bonusPhase == 1 && bonusTimer > 5) {
                    bonusTimer = 5;
                }
                break;
            // Keys 1, 3, 7 and 9 jump and steer together. Steering uses nudgeStep, whose sign
            // flips during bonus 3 so that left and right swap.
            case Canvas.KEY_NUM1:
                tryLaunch(10);
                tiltInput = -nudgeStep;
                break;
            case Canvas.KEY_NUM2:
                tryLaunch(10);
                break;
            case Canvas.KEY_NUM3:
                tryLaunch(10);
                tiltInput = nudgeStep;
                break;
            case Canvas.KEY_NUM4:
                tiltInput = -nudgeStep;
                break;
            case Canvas.KEY_NUM5:
                accelerating = true;
                break;
            case Canvas.KEY_NUM6:
                tiltInput = nudgeStep;
                break;
            case Canvas.KEY_NUM7:
                tryLaunch(10);
                tiltInput = -nudgeStep;
                break;
            case Canvas.KEY_NUM8:
                braking = true;
                break;
            case Canvas.KEY_NUM9:
                tryLaunch(10);
                tiltInput = nudgeStep;
                break;
        }
    }

    void clearTiltState(int keyCode, int gameAction) {
        // Drops acceleration, braking and steering in the same states in which handleKey accepts
        // them; in other states setState or resetLevel clear the flags.
        if (gameState == StateRunning
                || gameState == StateCountdown && countdownValue == 0) {
            accelerating = false;
            braking = false;
            tiltInput = 0;
        }
    }

    // ------------------------------------------------------------------
    // Rendu HUD (drawHud / drawTimer / drawEnergyBar)
    // Bonus en cours, temps restant, vitesse et barre d'énergie.
    // ------------------------------------------------------------------
    void drawHud() {
        // Frame 0 of bonusImage replaces the bonus icon to make it blink: on even frames once the
        // roll has settled (bonusTimer <= 5), and on 7 of every 10 frames while a bonus is active.
        if (bonusPhase == 1 && bonusTimer <= 5 && frameCounter % 2 == 0
                || bonusPhase == 3 && frameCounter % 10 < 7) {
            tmpIndex = 0;
        } else {
            tmpIndex = bonusType;
        }
        // The bonus name from bonusTextImage appears once the roll settles and stays for the 10
        // frames that bonusTimer counts down in phase 2.
        if (bonusPhase == 1 && bonusTimer <= 5
                || bonusPhase == 2 && bonusTimer > 0) {
            drawImageAt(bonusTextImage, 0x2b, 0x1b, 0x2c, 6, bonusType - 1);
            // Sound 9 plays once, on the roll frame where bonusTimer equals 4.
            if (bonusPhase == 1 && 4 == bonusTimer) {
                TalroZo_2.playSound(9, 1);
            }
        }
        drawClippedImage(bonusImage, 0x37, 0x13, 0x15, 0x11, tmpIndex);
        if (bonusPhase == 3 && frameCounter % 10 < 7) {
            // Shows the remaining active time in seconds: bonusTimer / 15 + 1 shows 06 at 75
            // frames and 01 at 1 frame.
            drawClippedImage(numberImage, 0x3c, 0xf, 5, 7, (bonusTimer / 15 + 1) / 10);
            drawClippedImage(numberImage, 0x42, 0xf, 5, 7, (bonusTimer / 15 + 1) % 10);
        }

    }

    /**
     * Returns to running with no held input and coasting off, so the speed keeps its current value
     * instead of decaying.
     */
    void resumePlay() {
        accelerating = false;
        braking = false;
        coasting = false;
        gameState = StateRunning;
    }

    void collectBonus(int cell) {
        // The argument is a row number, not a cell index, because updateFrame passes bandIndex or
        // tempRow; each row is credited once per attempt.
        if (collectedCells.containsKey(new Integer(cell))) {
            return;
        }
        TalroZo_2.playSound(6, 1);
        messageTimer = 10;
        lastCollectedCell = cell;
        lastCollectedTime = elapsedTicks;
        collectedCells.put(new Integer(cell), new Boolean(true));
        // Temps de passage pour cette rangée ; recordBestTime() recopie cette
        // table dans levelScores si le temps devient le meilleur.
        pendingScores.put(new Integer(cell), new Integer(elapsedTicks));
        // Adds 15 seconds, capped at 99, the most that drawTimer's two digits can show.
        timeLeft += 15;
        if (timeLeft > 99) {
            timeLeft = 99;
        }
        // Crediting a row while the time-up screen is showing restarts play.
        if (gameState == StateTimeUp) {
            resumePlay();
        }
    }

    void drawTimer() {

        // Time runs out here as well as being drawn: one second is taken every 15 frames while
        // running, with a beep from 3 downward.
        if (gameState == StateRunning && frameCounter % 15 == 0) {
            timeLeft--;
            if (timeLeft <= 3) {
                TalroZo_2.playSound(5, 1);
            }
        }

        // setState fires once, on the first frame at 0, because later frames are no longer in
        // StateRunning; timeLeft is clamped so the digits do not show a negative value.
        if (timeLeft <= 0) {
            if (gameState == StateRunning) {
                setState(StateTimeUp);
            }
            timeLeft = 0;
        }
        // From 3 down to 1 the digits are hidden on odd frames, which makes them blink.
        if (timeLeft > 3 || timeLeft <= 0 || frameCounter % 2 != 0) {
            drawClippedImage(bigNumberImage, 0x3, 0x13, 0x10, 0x10, timeLeft % 100 / 10);
            drawClippedImage(bigNumberImage, 0x13, 0x13, 0x10, 0x10, timeLeft % 100 % 10);
        }

    }

    // ------------------------------------------------------------------
    // Fond du jeu par niveau (drawBackground)
    // 0=Paris, 1=Lune, 2=Mars, 3=Astéroïde, 4=Jupiter, 5=Comète, 6=noir,
    // 7=dégradé étoilé.
    // ------------------------------------------------------------------
    static void drawColorBar(Image image, int color) {
        // Fills the top 36 rows with a flat colour and hangs the backdrop just below, anchored by
        // its top centre (17 = HCENTER | TOP) and shifted by scrollOffset / 8 for parallax.
        screenGraphics.setColor(color);
        screenGraphics.fillRect(0, 0, GameCanvas.screenWidth, 36);
        screenGraphics.drawImage(image, GameCanvas.centerX - (scrollOffset >> 3), 36, 17);
    }

    static void drawSkyGradient() {
        // Eight stripes grow from the top toward the middle and eight mirrored stripes grow from
        // the bottom toward it, with blue rising from 135 to 240 toward the middle. The +1 height
        // covers rounding gaps between stripes.
        int bands = 8;
        tmpIndex = 0;
        while (tmpIndex < bands) {
            screenGraphics.setColor(0, 0, 120 + 120 * (tmpIndex + 1) / bands);
            screenGraphics.fillRect(0, tmpIndex * GameCanvas.centerY / bands, GameCanvas.screenWidth, GameCanvas.centerY / bands + 1);
            screenGraphics.fillRect(0, (GameCanvas.screenHeight) - (tmpIndex + 1) * GameCanvas.centerY / bands - 1, GameCanvas.screenWidth, GameCanvas.centerY / bands + 1);
            tmpIndex++;
        }
    }

    static void drawStarfieldScene() {
        drawSkyGradient();
        screenGraphics.setColor(0xff, 0xff, 0xff);
        loopIndex = 0;
        // Reads the 15 pairs written by scatterStars and plots one white pixel for each.
        while (loopIndex < starPositions.length / 2) {
            screenGraphics.fillRect(starPositions[loopIndex], starPositions[loopIndex + 1], 1, 1);
            loopIndex += 2;
        }
    }

    static void drawBlackStarfield() {
        screenGraphics.setColor(0, 0, 0);
        screenGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        screenGraphics.setColor(0xff, 0xff, 0xff);
        loopIndex = 0;
        while (loopIndex < starPositions.length / 2) {
            screenGraphics.fillRect(starPositions[loopIndex], starPositions[loopIndex + 1], 1, 1);
            loopIndex += 2;
        }
    }

    void drawBackground() {
        // Parallax rates differ by layer: scrollOffset >> 3 for the single backdrops, >> 4 and >>
        // 2 for the two level-4 layers, and >> 2 for the comet, whose two images alternate every
        // frame.
        switch (levelIndex) {
            case 0:
                drawColorBar(parisBackground, 0x33aaff);
                break;
            case 1:
                drawColorBar(moonBackground, 0);
                break;
            case 2:
                drawColorBar(marsBackground, 0xaa8888);
                break;
            case 3:
                drawBlackStarfield();
                // Anchor 36 is BOTTOM | LEFT, so y 78 is the image's bottom edge.
                screenGraphics.drawImage(asteroidBackground, -(scrollOffset >> 3), 78, 36);
                break;
            case 4:
                drawBlackStarfield();
                screenGraphics.drawImage(jupiterBackground1, 10 - (scrollOffset >> 4), GameCanvas.centerY, 6);
                screenGraphics.drawImage(jupiterBackground2, 90 - (scrollOffset >> 2), GameCanvas.centerY, 20);
                break;
            case 5:
                drawBlackStarfield();
                screenGraphics.drawImage(frameCounter % 2 == 0
                                ? cometBackground1
                                : cometBackground2,
                        GameCanvas.screenWidth / 2 - (scrollOffset >> 2), TOP_MARGIN, 3);
                break;
            case 6:
                screenGraphics.setColor(0, 0, 0);
                screenGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                break;
            case 7:
                drawStarfieldScene();
                break;
        }
    }

    void drawBlueTower(int height, int left, int right, int baseY) {
        // height is drawWorld's running line counter, so towers drawn later, nearer the bottom,
        // are taller; a counter of 60 gives 90 pixels. Posts one tenth as wide stand outside each
        // edge, and a bar one third as high spans the top.
        int towerHeight = height * 3 / 2;
        screenGraphics.setColor(0, 30, 125);
        screenGraphics.fillRect(left - towerHeight / 10, baseY - towerHeight, towerHeight / 10, towerHeight);
        screenGraphics.fillRect(right, baseY - towerHeight, towerHeight / 10, towerHeight);
        screenGraphics.setColor(0, 90, 0xff);
        screenGraphics.fillRect(left - 1, baseY - towerHeight - 1, right - left + 1, towerHeight / 3 + 1);
        screenGraphics.setColor(0xff, 0xff, 0);
        stripeCount = 2;

        loopIndex = 0;
        while (loopIndex < stripeCount) {
            // Odd stripes drop by towerHeight / 6, so the blocks alternate up and down in a
            // checker pattern.
            screenGraphics.fillRect(left + loopIndex * (right - left) / stripeCount, baseY - towerHeight + towerHeight / 6 * (loopIndex % 2), (right - left) / stripeCount, towerHeight / 6);
            loopIndex++;
        }
        screenGraphics.setColor(0xff, 0xff, 0xff);
        screenGraphics.fillRect(left - 2, baseY - towerHeight, towerHeight / 30, towerHeight);
        screenGraphics.fillRect(right + 1, baseY - towerHeight, towerHeight / 30, towerHeight);

    }

    void drawWhiteTower(int height, int left, int right, int baseY) {
        // Same layout as drawBlueTower, drawn in black with twelve white checker blocks.
        int towerHeight = height * 3 / 2;
        screenGraphics.setColor(0, 0, 0);
        screenGraphics.fillRect(left - towerHeight / 10, baseY - towerHeight, towerHeight / 10, towerHeight);
        screenGraphics.fillRect(right, baseY - towerHeight, towerHeight / 10, towerHeight);
        screenGraphics.fillRect(left - 1, baseY - towerHeight - 1, right - left + 1, towerHeight / 3 + 1);
        screenGraphics.setColor(0xff, 0xff, 0xff);
        stripeCount = 12;

        loopIndex = 0;
        while (loopIndex < stripeCount) {
            screenGraphics.fillRect(left + loopIndex * (right - left) / stripeCount, baseY - towerHeight + towerHeight / 6 * (loopIndex % 2), (right - left) / stripeCount, towerHeight / 6);
            loopIndex++;
        }
        screenGraphics.setColor(0xff, 0xff, 0xff);
        screenGraphics.fillRect(left - 2, baseY - towerHeight, towerHeight / 30, towerHeight);
        screenGraphics.fillRect(right + 1, baseY - towerHeight, towerHeight / 30, towerHeight);

    }

    // ------------------------------------------------------------------
    // Sprites et formatage de temps (drawShadow etc.)
    // ------------------------------------------------------------------
    void drawShadow(int x, int y, int frame) {
        // Shows a 9x3 window of shadowImage, whose frames sit side by side 9 pixels apart; frame
        // picks the column.
        screenGraphics.setClip(x, y - 3, 9, 3);
        screenGraphics.drawImage(shadowImage, x - frame * 9, y - 1, 36);
        screenGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    static void drawImageClipped(Graphics graphics, Image image, int x, int y, int width, int height, int frame) {
        // Same cut as drawClippedImage, but on any Graphics and without resetting the clip;
        // resetLevel uses it to draw into hudBackground's own Graphics.
        graphics.setClip(x, y - height, width, height);
        graphics.drawImage(image, x - frame * width, y - 1, 36);
    }

    static void drawClippedImage(Image image, int x, int y, int width, int height, int frame) {
        // Frames sit side by side in one strip. Shifting the image left by frame * width puts the
        // chosen frame inside the width x height clip whose bottom edge is y; anchor 36 is BOTTOM
        // | LEFT.
        screenGraphics.setClip(x, y - height, width, height);
        screenGraphics.drawImage(image, x - frame * width, y - 1, 36);
        // Resets the clip to the full screen so later drawing is not cut.
        screenGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    static void drawImageAt(Image image, int x, int y, int width, int height, int frame) {
        // Frames are stacked vertically. Moving the bottom-anchored image down by frame * height
        // shows frame 0 as the bottom cell, frame 1 as the one above it, and so on.
        screenGraphics.setClip(x, y - height, width, height);
        screenGraphics.drawImage(image, x, y + frame * height - 1, 36);
        screenGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    static void drawImageWave(Image image, int x, int y, int width, int height, int frame, int phase) {
        // Combines both layouts: frame picks the column and phase picks the cell counted up from
        // the bottom. drawEnergyBar passes tiltLevel / 4 and tiltLevel % 4, so level 5 shows
        // column 1, cell 1.
        screenGraphics.setClip(x, y - height, width, height);
        screenGraphics.drawImage(image, x - frame * width, y + phase * height - 1, 36);
        screenGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    void drawSprite(int index, int frame, int x, int y) {
        // Sprite 0 gets a shadow, is lifted by (frame + 1) * 2 pixels, uses frame as its row and
        // takes a six-step animation column from frameCounter. Sprites 1 and 2 use frame as a row,
        // and the others use it as a column.
        if (index == 0) {
            drawShadow(x + 1, y, 2 - frame);
            y -= (frame + 1) * 2;
        }
        screenGraphics.setClip(x, y - spriteHeights[index], spriteWidths[index], spriteHeights[index]);
        if (index == 0) {
            y += frame * spriteHeights[index];
            x -= frameCounter % 6 * spriteWidths[index];
        } else if (index == 2 || index == 1) {
            y += frame * spriteHeights[index];
        } else {
            x -= frame * spriteWidths[index];
        }
        screenGraphics.drawImage(spriteImages[index], x, y - 1, 36);
        screenGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Works at 15 frames per second: minutes = /900, seconds = /15, hundredths = *100/15. A delta
     * of -37 gives - 2" 46, since 37 / 15 = 2 and 3700 / 15 = 246. Minutes appear only when
     * non-zero, and hundredths are not zero-padded.
     */
    String formatDelta(int delta) {
        textBuffer = new StringBuffer();
        if (delta < 0) {
            textBuffer.append('-');
            textBuffer.append(' ');

        } else {
            textBuffer.append('+');
            textBuffer.append(' ');

        }
        int abs = Math.abs(delta);

        minutes = abs / 900 % 60;
        seconds = abs / 15 % 60;
        hundredths = abs * 100 / 15 % 100;

        if (minutes > 0) {
            textBuffer.append(minutes);
            textBuffer.append('\'');
            textBuffer.append(' ');
        }
        textBuffer.append(seconds);
        textBuffer.append('"');
        textBuffer.append(' ');
        textBuffer.append(hundredths);
        return textBuffer.toString();
    }

    /**
     * Pads every field to two digits: 1000 frames gives 01' 06" 66, from 1000 / 900 = 1, 1000 / 15
     * % 60 = 6 and 100000 / 15 % 100 = 66.
     */
    static String formatTime(int time) {
        textBuffer = new StringBuffer();

        minutes = time / 900 % 60;
        seconds = time / 15 % 60;
        hundredths = time * 100 / 15 % 100;

        if (minutes < 10) {
            textBuffer.append('0');
            textBuffer.append(minutes);
            textBuffer.append('\'');
            textBuffer.append(' ');
        } else {
            textBuffer.append(minutes);
            textBuffer.append('\'');
            textBuffer.append(' ');
        }
        if (seconds < 10) {
            textBuffer.append('0');
            textBuffer.append(seconds);
            textBuffer.append('"');
            textBuffer.append(' ');
        } else {
            textBuffer.append(seconds);
            textBuffer.append('"');
            textBuffer.append(' ');
        }
        if (hundredths < 10) {
            textBuffer.append('0');
            textBuffer.append(hundredths);

        } else {
            textBuffer.append(hundredths);
        }
        return textBuffer.toString();
    }

    // Dessine un temps (minutes, secondes, centièmes) avec les chiffres de numberImage.
    void drawTime(Graphics graphics, int x, int y, int time) {
        // Draws six 5x7 digits at x offsets 0, 4, 10, 14, 22 and 26, leaving wider gaps between
        // the minute, second and hundredth pairs; the minutes, seconds and hundredths fields are
        // shared with the formatters.
        minutes = time / 900 % 60;
        seconds = time / 15 % 60;
        hundredths = time * 100 / 15 % 100;
        // minutes
        drawImageClipped(graphics, numberImage, x, y, 5, 7, minutes / 10);
        drawImageClipped(graphics, numberImage, x + 1 * 4, y, 5, 7, minutes % 10);
        // secondes
        drawImageClipped(graphics, numberImage, x + 1 * 2 + 1 * 8, y, 5, 7, seconds / 10);
        drawImageClipped(graphics, numberImage, x + 1 * 2 + 2 * 8 - 4, y, 5, 7, seconds % 10);
        // centièmes
        drawImageClipped(graphics, numberImage, x + 1 * 6 + 4 * 4, y, 5, 7, hundredths / 10);
        drawImageClipped(graphics, numberImage, x + 1 * 6 + 5 * 4, y, 5, 7, hundredths % 10);
    }

    void drawFrame() {
        // viewMode 0 : bonus et temps restant
        if (viewMode == 0) {
            drawHud();
            drawTimer();
        } else {
            // Sinon : meilleur temps et chrono du niveau.
            screenGraphics.drawImage(hudBackground, 0x14, 9, 0x14);
            screenGraphics.drawImage(titleImage, 2, 2, 0x14);
            // The live chrono's digits end at y 8, just above hudBackground, which is anchored by
            // its top-left corner at y 9.
            drawTime(screenGraphics, 0x14, 8, elapsedTicks);
        }
        drawEnergyBar();
    }

    void drawEnergyBar() {
        drawImageWave(speedIcon, GameCanvas.screenWidth - 0x1f, 0x19, 0x1f, 0x10, tiltLevel / 4, tiltLevel % 4);
        screenGraphics.drawImage(energyIcon, GameCanvas.screenWidth - 1, 0, 24);
        // The bar fades from green at 27, through yellow at 13, to red at 0. At 20 the red part is
        // 255 - 255 * 7 / 14 = 128; at 6 the green part is 255 * 6 / 13 = 117.
        if (energy >= 13) {
            screenGraphics.setColor(0xff - 0xff * (energy - 13) / 14, 0xff, 0);
        } else {
            screenGraphics.setColor(0xff, 0xff * energy / 13, 0);
        }
        // The bar starts 29 pixels from the right edge and is energy pixels wide, so full energy
        // fills 27 of them.
        screenGraphics.fillRect(GameCanvas.screenWidth - 27 - 2, 2, energy, 4);
    }

    void collectTile(int cell) {
        // Ignored while a bonus is rolling, ready or active, so the tile stays in place to be
        // taken later.
        if (bonusPhase != 0) {
            return;
        }
        TalroZo_2.playSound(3, 1);
        pendingTiles.push(new Integer(cell));
        // Turning the cell into 0x10 road stops the next frames from restarting the roll; the
        // index goes onto pendingTiles so resetLevel can restore the tile.
        tileMap[cell] = 0x10;
        bonusPhase = 1;
        // Starts a 30-frame roll. The shown type cycles while bonusTimer is above 7, and from 5
        // down it shows nextBonusType, the bonus actually given; each is 1 to 5 from abs(nextInt()
        // % 5) + 1.
        bonusTimer = 30;
        bonusType = Math.abs(TalroZo_2.random.nextInt() % 5) + 1;
        nextBonusType = Math.abs(TalroZo_2.random.nextInt() % 5) + 1;
    }

    void startBonusPhase() {
        TalroZo_2.playSound(4, 1);
        // Phase 3 is the active bonus, and bonusTimer holds its length in frames at 15 per second.
        bonusPhase = 3;
        switch (bonusType) {
            case 1:
                // Bonus 1 refills energy at once. With bonusTimer at 0, updateFrame ends it on the
                // next frame, and endBonusPhase skips its end sound for type 1.
                energy = 27;
                bonusTimer = 0;
                break;
            case 2:
                // 75 frames, five seconds, during which tryLaunch allows one jump in mid-air.
                bonusTimer = 0x4b;
                break;
            case 3:
                // A negative nudgeStep reverses the steering keys for 45 frames, three seconds.
                nudgeStep = -2;
                bonusTimer = 0x2d;
                break;
            case 4:
                TalroZo_2.vibrate(10, 100);
                // Doubles the speed cap and jumps straight to it; updateFrame also checks the row
                // half a frame's travel behind the ball so bonus rows are not skipped at this
                // speed.
                tiltLimit = 700;
                tiltAngle = tiltLimit;
                bonusTimer = 0x2d;
                break;
            case 5:
                // Switches drawing to the narrowed road from buildLevelGeometry; updateFrame also
                // makes every sprite hazard restore energy while this bonus is active.
                leftEdges = bonusLeftEdges;
                rightEdges = bonusRightEdges;
                shadowOffsets = bandSpans;
                bonusTimer = 0x4b;
                break;
        }
    }

    void endBonusPhase() {
        // Undoes every bonus effect, whichever bonus was active.
        if (bonusType != 1 && gameState == StateRunning) {
            TalroZo_2.playSound(8, 1);
        }
        bonusType = 0;
        bonusPhase = 0;
        tiltLimit = 350;
        // Pulls the speed back inside the normal cap after bonus 4 raised it to 700.
        if (tiltAngle > tiltLimit) {
            tiltAngle = tiltLimit;
        } else if (tiltAngle < -tiltLimit) {
            tiltAngle = -tiltLimit;
        }
        nudgeStep = 2;
        leftEdges = baseLeft;
        rightEdges = baseRight;
        shadowOffsets = baseSpan;
    }

    void drawMessage(String text) {
        // Draws a band one font height plus 2 pixels tall across the screen centre, with yellow
        // text centred on it.
        screenGraphics.setFont(GameCanvas.boldFont);
        GameCanvas.fillColorRect(0, GameCanvas.centerY - screenGraphics.getFont().getHeight() / 2 - 1, GameCanvas.screenWidth, screenGraphics.getFont().getHeight() + 2, 0xaa005aff);
        screenGraphics.setColor(0xff, 0xff, 0);
        screenGraphics.drawString(text, GameCanvas.screenWidth / 2, GameCanvas.centerY - screenGraphics.getFont().getHeight() / 2, 17);
    }

    void drawCountdown() {
        if (countdownValue > 0) {
            // countdownValue 3, 2 and 1 pick frames 2, 1 and 0 of a 19x17 strip.
            drawClippedImage(countdownImage, GameCanvas.screenWidth / 2 - 9, GameCanvas.screenHeight / 2 + 8, 19, 0x11, countdownValue - 1);
        } else {
            // The vibration and start sound play only on the first GO draw, while countdownStep is
            // 0.
            if (countdownStep == 0) {
                TalroZo_2.vibrate(80, 100);
                TalroZo_2.playSound(1, 1);
            }
            drawImageAt(goImage, GameCanvas.screenWidth / 2 - 25, GameCanvas.screenHeight / 2 + 8 - goYOffset, 0x33, 0x11, countdownStep);
            // The GO image steps through three stacked frames, then rises off screen as goYOffset
            // goes 2, 6, 14, 30, 62, doubling plus 2 each frame.
            if (countdownStep < 2) {
                countdownStep++;
            } else {
                goYOffset = 2 * goYOffset + 2;
            }
        }

    }

    void drawPauseMenu() {
        // Redraws the frozen scene each frame without advancing physics, then draws the menu over
        // it.
        drawBackground();
        drawWorld();
        drawFrame();
        drawClippedImage(ballImage, ballX - 5, ballY, 11, 11, ballFrame);
        tmpIndex = screenGraphics.getFont().getHeight();
        // The height is one title line plus one line per item, rounded up to an even number so
        // halving it centres the box exactly.
        lastRow = (1 + menuLabels.length) * tmpIndex;
        lastRow += lastRow % 2;
        tmpValue = 80;
        screenGraphics.setColor(0, 0, 0);
        screenGraphics.drawRect(GameCanvas.centerX - tmpValue / 2 - 3, GameCanvas.centerY - lastRow / 2 - 3, tmpValue + 5, lastRow + 5);
        GameCanvas.fillColorRect(GameCanvas.centerX - tmpValue / 2 - 2, GameCanvas.centerY - lastRow / 2 - 2, tmpValue + 4, lastRow + 4, 0x77005aff);
        GameCanvas.fillColorRect(GameCanvas.centerX - tmpValue / 2, GameCanvas.centerY - lastRow / 2 + tmpIndex, tmpValue, (menuLabels.length) * tmpIndex + 1, 0x33000000);
        screenGraphics.setColor(0xff, 0xff, 0);
        screenGraphics.drawString("Pause", GameCanvas.centerX, GameCanvas.centerY - lastRow / 2, 17);
        // The highlight alternates between two fill strengths on even and odd frames so it blinks.
        if (frameCounter % 2 == 0) {
            GameCanvas.fillColorRect(GameCanvas.centerX - tmpValue / 2, GameCanvas.centerY - lastRow / 2 + tmpIndex * (menuSelection + 1), tmpValue, tmpIndex + 1, 0xaaff0000);
        } else {
            GameCanvas.fillColorRect(GameCanvas.centerX - tmpValue / 2, GameCanvas.centerY - lastRow / 2 + tmpIndex * (menuSelection + 1), tmpValue, tmpIndex + 1, 0x33ff0000);
        }
        // Clipping to the item area keeps the text inside the box.
        screenGraphics.setClip(GameCanvas.centerX - tmpValue / 2, GameCanvas.centerY - lastRow / 2 + tmpIndex, tmpValue, (menuLabels.length) * tmpIndex);
        screenGraphics.setColor(0xff, 0xff, 0xff);
        loopIndex = 0;
        while (loopIndex < menuLabels.length) {
            screenGraphics.drawString(menuLabels[loopIndex], GameCanvas.centerX, GameCanvas.centerY - lastRow / 2 + (tmpIndex * (loopIndex + 1) + 1), 17);
            loopIndex++;
        }
        screenGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    // ------------------------------------------------------------------
    // Boucle de jeu (updateFrame)
    // Bonus, déplacement, collision avec la case sous la boule et dessin
    // selon l'état de jeu. En pause, seul le menu pause est dessiné.
    // ------------------------------------------------------------------
    void updateFrame() {
        // frameCounter advances in every state and paces all blinking and animation. elapsedTicks,
        // the chrono, counts only while running, so the countdown, the pause and the end screens
        // add nothing to the time.
        frameCounter++;
        if (gameState == StateRunning) {
            elapsedTicks++;
        } else if (gameState == StatePaused) {
            // A paused frame only redraws and returns before any timer or physics step, which
            // freezes the game state.
            drawPauseMenu();
            return;
        }
        drawBackground();
        // In phase 1, bonusTimer counts from 30 to 0, and then phase 2 starts with a 10-frame
        // window for the label. Phase 3 ends when its timer runs out.
        switch (bonusPhase) {
            case 1:
                bonusTimer--;
                if (bonusTimer == 0) {
                    bonusPhase = 2;
                    bonusTimer = 10;
                } else if (bonusTimer > 7 && frameCounter % 2 == 0) {
                    bonusType = bonusType % 5 + 1;
                } else if (bonusTimer <= 5) {
                    bonusType = nextBonusType;
                }
                break;
            case 2:
                if (bonusTimer > 0) {
                    bonusTimer--;
                }
                break;
            case 3:
                bonusTimer--;
                if (bonusTimer <= 0) {
                    endBonusPhase();
                }
                break;
        }
        // Steering adds tiltInput to scrollOffset and doubles it each frame while the key is held,
        // capped at 7. From a key press of 2, the shifts are 2, 4, 7, 7 and so on.
        if (tiltInput != 0) {
            if (tiltInput > 7) {
                tiltInput = 7;
            } else if (tiltInput < -7) {
                tiltInput = -7;
            }
            scrollOffset += tiltInput;
            // scrollOffset stays strictly inside half the world width on each side, so the column
            // computed below stays between 0 and columnCount - 1.
            if (scrollOffset >= WORLD_WIDTH / 2) {
                scrollOffset = WORLD_WIDTH / 2 - 1;
            } else if (scrollOffset <= -WORLD_WIDTH / 2) {
                scrollOffset = -WORLD_WIDTH / 2 + 1;
            }
            tiltInput *= 2;
        }
        // Steering costs speed: after the doubling, the magnitude of tiltInput can be 14, so
        // tiltEffort can reach 98.
        tiltEffort = Math.abs(tiltInput) * 7;
        // Each branch changes the speed by 50 per frame within ±tiltLimit, so reaching full speed
        // 350 from rest takes 7 frames.
        if (accelerating && tiltAngle < tiltLimit) {
            tiltAngle += 50;
            if (tiltAngle > tiltLimit) {
                tiltAngle = tiltLimit;
            }
        } else if (braking && tiltAngle > -tiltLimit) {
            tiltAngle -= 50;
            if (tiltAngle < -tiltLimit) {
                tiltAngle = -tiltLimit;
            }
        } else if (coasting) {
            if (tiltAngle > 0) {
                tiltAngle -= 50;
                if (tiltAngle < 0) {
                    tiltAngle = 0;
                }
            } else if (tiltAngle < 0) {
                tiltAngle += 50;
                if (tiltAngle > 0) {
                    tiltAngle = 0;
                }
            }
        }
        // Forward motion counts only the speed above the steering and obstacle resistance; reverse
        // speed is applied in full. With speed 350 and tiltEffort 49 the ball advances 301 units,
        // about 0.59 of a 512-unit row.
        totalResistance = tiltEffort + extraFriction;
        if (tiltAngle > totalResistance) {
            scrollDistance = scrollDistance + tiltAngle - totalResistance;
        } else if (tiltAngle < 0) {
            scrollDistance += tiltAngle;
        }
        // Backing up to the start stops the ball as well as clamping its position.
        if (scrollDistance < 0) {
            scrollDistance = 0;
            tiltAngle = 0;
        }
        // jumpHeight is the ball's height above the road in pixels (ballY = 123 − jumpHeight), and
        // pushVelocity its vertical speed. A jump of 10 loses 2 per frame: the heights are 10, 18,
        // 24, 28, 30, 30, 28, 24, 18, 10, 0, about 11 frames in the air.
        jumpHeight += pushVelocity;
        // Off the road the landing clamp is skipped, and the downward speed grows until jumpHeight
        // passes -50; after that the ball keeps falling at a constant rate. The world is drawn
        // later, in the StateRoadEnd case.
        if (gameState != StateRoadEnd) {
            if (jumpHeight > 0) {
                pushVelocity -= 2;
            }
            if (jumpHeight < 0) {
                jumpHeight = 0;
                pushVelocity = 0;
            }
            // The world is drawn before the ball so that the ball appears on top of the road.
            drawWorld();
            drawFrame();
        } else if (jumpHeight > -50) {
            pushVelocity -= 2;
        }
        // Maps speed to -7..7, and any non-zero speed gives at least 1; the sign only picks the
        // roll direction and is then dropped.
        tiltLevel = tiltAngle * 7 / tiltLimit;
        if (tiltAngle == 0) {
            ballFrame = 0;
        } else {
            if (tiltAngle > 0 && tiltLevel == 0) {
                tiltLevel = 1;
            } else if (tiltAngle < 0 && tiltLevel == 0) {
                tiltLevel = -1;
            }
            if (tiltLevel > 0) {
                // At level 7 the ball frame advances every frame and at level 1 every seventh
                // frame; reverse speed steps through the six frames backward.
                if (frameCounter % (8 - tiltLevel) == 0) {
                    ballFrame = (ballFrame + 1) % 6;
                }
            } else {
                tiltLevel = -tiltLevel;
                if (frameCounter % (8 - tiltLevel) == 0) {
                    ballFrame = (ballFrame + 6 - 1) % 6;
                }
            }
        }
        // Column under the ball, since WORLD_WIDTH / columnCount is CELL_SIZE. With 9 columns and
        // scrollOffset 0 this is 112 / 25 = 4, the centre column.
        columnPos = (scrollOffset + WORLD_WIDTH / 2) / (WORLD_WIDTH / columnCount);
        // bandIndex, cellIndex, tileType and columnPos are loop variables in drawWorld, so they
        // are reused for the ball only after drawWorld has run; this order must stay. With
        // scrollDistance 2048 and bandHeight 1145, the row is (2048 + 1145) >> 9 = 6.
        bandIndex = scrollDistance + bandHeight >> 9;
        cellIndex = columnPos + bandIndex * columnCount;
        // At bonus-4 speed of 700 per frame the ball can pass a whole 512-unit row in one frame,
        // so the row half a frame back is also checked for bonus rows.
        if (bonusPhase == 3 && bonusType == 4) {
            tempRow = scrollDistance - tiltAngle / 2 + bandHeight >> 9;
            targetCell = columnPos + tempRow * columnCount;
        } else {
            targetCell = -1;
        }
        // Beyond the map tileType is -1, which matches none of the tile branches below.
        if (cellIndex < 0 || cellIndex >= cellTotal) {
            tileType = -1;
        } else {
            tileType = tileMap[cellIndex];
        }
        ballX = GameCanvas.centerX;
        // 123 is the ball's base line on screen, and jumping lifts the ball above it.
        ballY = 123 - jumpHeight;
        // extraFriction is reset here and set again only by ground contact below, so it slows the
        // next frame's forward step.
        extraFriction = 0;
        switch (gameState) {
            case 0:
                drawClippedImage(ballImage, ballX - 5, ballY, 11, 11, ballFrame);
                drawCountdown();
                // The countdown steps down every 7 frames, beeping on 2 and 1; at -1 play starts.
                if (frameCounter % 7 == 0) {
                    countdownValue--;
                    if (countdownValue > 0) {
                        TalroZo_2.playSound(5, 1);
                    }
                }
                if (countdownValue < 0) {
                    gameState = StateRunning;
                }
                break;
            // Running and time-up share tile handling, so a ball still coasting after time-up can
            // reach a bonus row and revive play.
            case 1:
            case 4:
                if (gameState == StateTimeUp) {
                    drawMessage("Time is Up !");
                    // Because of the short-circuit, idleCounter grows only once the ball has
                    // stopped, so the level restarts about 16 frames after the ball comes to rest.
                    if (tiltAngle == 0 && idleCounter++ > 15) {
                        resetLevel();
                    }
                }
                if (messageTimer > 0) {
                    if (viewMode == 0) {
                        // In viewMode 0 the extended-time image shows during the first 6 of the 10
                        // message frames.
                        if (messageTimer > 4) {
                            screenGraphics.drawImage(extendedImage, GameCanvas.centerX, GameCanvas.centerY, 3);
                        }
                    } else if (viewMode == 1) {
                        // Écart entre le temps de passage actuel et celui
                        // enregistré pour cette rangée.
                        tmpObject = levelScores.get(new Integer(lastCollectedCell));
                        // No delta is shown for rows that the first-place run never credited. A
                        // negative delta means this run reached the row sooner.
                        if (tmpObject != null) {
                            drawMessage(formatDelta(lastCollectedTime - ((Integer) tmpObject).intValue()));
                        }
                    }
                    messageTimer--;

                }
                // Road tiles from 0x10 to 0xE0 are checked even in mid-air, so bonus rows, the
                // goal and bonus tiles are taken while jumping.
                if (tileType >= 0x10 && tileType <= 0xe0) {
                    drawShadow(ballX - 4, 126, jumpHeight * 2 / 30);
                    drawClippedImage(ballImage, ballX - 5, ballY, 11, 11, ballFrame);
                    onSurface = false;
                    // The bonus-4 look-behind credits a skipped 0xDE row by its row number.
                    if (targetCell != -1 && tileMap[targetCell] == 0xde) {
                        collectBonus(tempRow);
                    }
                    if (tileType != 0x10) {
                        if (tileType == 0xe0) {
                            collectTile(cellIndex);
                            break;
                        } else if (tileType == 0xde) {
                            collectBonus(bandIndex);
                            break;
                        } else if (tileType == 0xdf) {
                            setState(StateGoalReached);
                            break;
                        }
                        break;
                    } else {
                        break;
                    }
                } else if (tileType >= 1 && tileType < 0x10) {
                    drawClippedImage(ballImage, ballX - 5, ballY, 11, 11, ballFrame);
                    onSurface = true;
                    if (jumpHeight == 0) {
                        extraFriction = Math.abs(tiltAngle) / 4;
                        TalroZo_2.vibrate(100, 50);
                        drawClippedImage(shieldImage, ballX - 9, ballY, 0x13, 0x10, frameCounter % 2);
                        energy--;
                        if (energy <= 0) {
                            setState(StateEnergyEmpty);
                            break;
                        }
                    }
                    break;
                } else if (tileType == 0) {
                    drawClippedImage(ballImage, ballX - 5, ballY, 11, 11, ballFrame);
                    onSurface = true;
                    if ((jumpHeight > 0 && jumpHeight + pushVelocity > 0)) {
                        break;
                    } else {
                        setState(StateRoadEnd);
                        break;
                    }
                } else if (tileType > 0xe0) {
                    drawClippedImage(ballImage, ballX - 5, ballY, 11, 11, ballFrame);
                    onSurface = true;
                    if (jumpHeight == 0) {
                        TalroZo_2.vibrate(20, 500);
                        extraFriction = Math.abs(tiltAngle) / 2;
                        drawClippedImage(shieldImage, ballX - 9, ballY, 0x13, 0x10, frameCounter % 2);
                        // Sprite 5, or any sprite hazard during bonus 5, gives 10 energy up to the
                        // maximum of 27 instead of taking energy.
                        if ((bonusPhase == 3 && bonusType == 5) || tileType - 0xe0 == 5) {
                            energy += 10;
                            if (energy > 27) {
                                energy = 27;
                            }
                        } else if (tileType - 0xe0 == 3) {
                            // The launch strength is 10 at full speed and 0 at rest. A negative
                            // value from reversing is undone next frame by the jumpHeight clamp.
                            tryLaunch(tiltAngle * 10 / tiltLimit);
                            energy--;
                        } else if (tileType - 0xe0 == 4) {
                            // Sprite 4 costs 5 energy with a longer vibration, and any other
                            // sprite hazard costs 2.
                            TalroZo_2.vibrate(100, 500);
                            energy -= 5;
                        } else {
                            energy -= 2;
                        }
                        // Energy is clamped at 0 so the bar is drawn empty rather than with a
                        // negative width.
                        if (energy <= 0) {
                            energy = 0;
                            setState(StateEnergyEmpty);
                        }
                    }
                }

                break;
            case 2:
                drawClippedImage(ballImage, ballX - 5, ballY, 11, 11, ballFrame);
                break;
            case 3:
                // Once the ball stops, the die animation plays frames 0 to 4; then idleCounter
                // counts up, and the level restarts when it passes 15.
                drawMessage("No More Energy !");
                if (idleCounter > 15) {
                    resetLevel();
                }
                if (tiltAngle == 0) {
                    drawImageAt(dieImage, ballX - 9, ballY, 0x13, 0xb, blinkFrame);

                    if (blinkFrame < 4) {
                        blinkFrame++;
                    } else {
                        idleCounter++;
                    }
                } else {
                    drawClippedImage(ballImage, ballX - 5, ballY, 11, 11, ballFrame);
                }
                break;
            case 5:
                // The ball is drawn before the world so the road covers it as it drops below the
                // edge. The level restarts once the ball is 11 pixels past the bottom and about 16
                // more frames have passed.
                drawClippedImage(ballImage, ballX - 5, ballY, 11, 11, ballFrame);
                drawWorld();
                drawFrame();
                drawMessage("Free Fall !");
                if (ballY > GameCanvas.screenHeight + 11 && idleCounter++ > 15) {
                    resetLevel();
                }
                break;
            case 6:
                drawMessage("Well Done !!");
                drawClippedImage(ballImage, ballX - 5, ballY, 11, 11, ballFrame);
                // The level ends only after coasting has brought the speed to 0.
                if (tiltAngle == 0) {
                    handleLevelFinish();
                }
                break;
        }
    }

    // ------------------------------------------------------------------
    // Rendu du monde bande par bande (drawWorld)
    // Parcourt les 8 bandes de la plus lointaine à la plus proche, regroupe
    // les cases identiques consécutives d'une rangée et dessine décor,
    // sprites et portes selon le niveau.
    // ------------------------------------------------------------------
    void drawWorld() {
        // Every level branch walks the bands from 7 (top, farthest) to 0 (bottom, nearest), and
        // the lines inside a band from the top one down, so nearer rows paint over farther ones.
        // Each line shows map row ((scrollDistance + bandRowOffsets) >> 9) + bandIndex, so band b
        // shows the row b ahead of band 0. Here columnIndex counts lines within a band, and
        // columnPos is the map column.
        switch (levelIndex) {
            case 0:
                screenGraphics.setColor(0, 0xaa, 20);
                // The ground colour fills the play area first; cells below 0x10 are left unpainted
                // and show it.
                screenGraphics.fillRect(0, TOP_MARGIN, GameCanvas.screenWidth, PLAY_HEIGHT);
                drawCounter = 0;
                bandIndex = 7;
                while (bandIndex >= 0) {
                    currentBandSize = bandCounts[bandIndex];
                    columnIndex = currentBandSize - 1;
                    while (columnIndex >= 0) {
                        // Only every third line is processed, and each one paints 3 pixels tall,
                        // covering the two skipped lines below it.
                        if (drawCounter++ % 3 == 0) {
                            rowIndex = (scrollDistance + bandRowOffsets[bandIndex][columnIndex] >> 9) + bandIndex;
                            // Odd rows get a darker full-width stripe, so the ground colour
                            // alternates row by row.
                            if (rowIndex % 2 != 0) {
                                screenGraphics.setColor(0, 0x96, 20);
                                screenGraphics.fillRect(0, bandY[bandIndex][columnIndex], GameCanvas.screenWidth, 3);
                            }
                            // Sideways shift in 16.16, scaled by depth: with a scale of 0.5
                            // (32768) and scrollOffset 20, the road shifts 10 pixels on that line,
                            // against about 20 near the bottom.
                            bandShift = scrollOffset * bandScale[bandIndex][columnIndex];
                            // Rows past the end of the map stop only this band's line loop; nearer
                            // bands show smaller row numbers and are still drawn.
                            if (rowIndex >= rowTotal) {
                                break;
                            }
                            tmpValue = rowIndex * columnCount;
                            columnPos = 0;
                            while (columnPos < columnCount) {
                                cellIndex = columnPos + tmpValue;
                                tileType = tileMap[cellIndex];
                                // Runs of equal tile values in a row are merged into one
                                // rectangle, from the left edge of the first cell to the right
                                // edge of the last, and columnPos ends on the run's last cell.
                                if (tileType >= 0x10) {
                                    drawLeft = leftEdges[bandIndex][columnIndex][columnPos] - bandShift >> 16;
                                    while (columnPos + 1 < columnCount && tileType == tileMap[columnPos + 1 + tmpValue]) {
                                        columnPos++;
                                    }
                                    drawRight = rightEdges[bandIndex][columnIndex][columnPos] - bandShift >> 16;
                                    // Cells above 0xE0 get no road surface, only their sprite.
                                    if (tileType <= 0xe0) {
                                        // A change of rowIndex marks the first, farthest line of a
                                        // new row, which gets a light top and a darker bottom
                                        // edge; the row's other lines are filled evenly.
                                        if (lastRow != rowIndex) {
                                            screenGraphics.setColor(0xb4, 0xb4, 0xb4);
                                            screenGraphics.fillRect(drawLeft, bandY[bandIndex][columnIndex], drawRight - drawLeft, 2);
                                            screenGraphics.setColor(0x96, 0x96, 0x96);
                                            screenGraphics.fillRect(drawLeft, bandY[bandIndex][columnIndex] + 2, drawRight - drawLeft, 1);
                                        } else {
                                            screenGraphics.setColor(200, 200, 200);
                                            screenGraphics.fillRect(drawLeft, bandY[bandIndex][columnIndex], drawRight - drawLeft, 3);

                                        }
                                    }

                                    // Sprites and towers are drawn once per row, on the row's
                                    // first line.
                                    if (lastRow != rowIndex && tileType > 0x10) {
                                        if (tileType >= 0xe0) {
                                            // Nearer bands use higher frames: bands 0 to 2 give 2,
                                            // bands 3 to 5 give 1, and bands 6 and 7 give 0.
                                            spriteYOffset = 2 - (3 * bandIndex) / 8;
                                            if (bonusPhase == 3 && bonusType == 5 && tileType != 0xe0) {
                                                // x is the left edge of the run's last cell plus
                                                // half a cell (shadowOffsets holds the line width),
                                                // minus half the sprite width. During bonus 5 every
                                                // sprite hazard is drawn as sprite 5, matching its
                                                // energy effect in updateFrame.
                                                drawSprite(5, spriteYOffset, (leftEdges[bandIndex][columnIndex][columnPos] - bandShift + shadowOffsets[bandIndex][columnIndex] / (columnCount * 2) >> 16) - spriteWidths[5] / 2, bandY[bandIndex][columnIndex]);
                                            } else {
                                                drawSprite(tileType - 0xe0, spriteYOffset, (leftEdges[bandIndex][columnIndex][columnPos] - bandShift + shadowOffsets[bandIndex][columnIndex] / (columnCount * 2) >> 16) - spriteWidths[tileType - 0xe0] / 2, bandY[bandIndex][columnIndex]);
                                            }
                                        } else if (tileType == 0xdf) {
                                            // Tower height comes from drawCounter, so nearer rows
                                            // get taller towers.
                                            drawWhiteTower(drawCounter, drawLeft, drawRight, bandY[bandIndex][columnIndex]);
                                        } else if (tileType == 0xde) {
                                            drawBlueTower(drawCounter, drawLeft, drawRight, bandY[bandIndex][columnIndex]);
                                        }
                                    }
                                }
                                columnPos++;
                            }
                            // Remembered so the next processed line can tell whether it starts a
                            // new row.
                            lastRow = rowIndex;
                        }
                        columnIndex--;
                    }
                    bandIndex--;
                }
                break;
            case 1:
                // Same walk and 3-line step as level 0, in grey colours.
                screenGraphics.setColor(0x9b, 0x9b, 0xa5);
                screenGraphics.fillRect(0, TOP_MARGIN, GameCanvas.screenWidth, PLAY_HEIGHT);
                drawCounter = 0;
                bandIndex = 7;
                while (bandIndex >= 0) {
                    currentBandSize = bandCounts[bandIndex];
                    columnIndex = currentBandSize - 1;
                    while (columnIndex >= 0) {
                        if (drawCounter++ % 3 == 0) {
                            rowIndex = (scrollDistance + bandRowOffsets[bandIndex][columnIndex] >> 9) + bandIndex;
                            if (rowIndex % 2 != 0) {
                                screenGraphics.setColor(0x96, 0x96, 0x96);
                                screenGraphics.fillRect(0, bandY[bandIndex][columnIndex], GameCanvas.screenWidth, 3);
                            }
                            bandShift = scrollOffset * bandScale[bandIndex][columnIndex];
                            if (rowIndex >= rowTotal) {
                                break;
                            }
                            tmpValue = rowIndex * columnCount;
                            columnPos = 0;
                            while (columnPos < columnCount) {
                                cellIndex = columnPos + tmpValue;
                                tileType = tileMap[cellIndex];
                                if (tileType >= 0x10) {
                                    drawLeft = leftEdges[bandIndex][columnIndex][columnPos] - bandShift >> 16;
                                    while (columnPos + 1 < columnCount && tileType == tileMap[columnPos + 1 + tmpValue]) {
                                        columnPos++;
                                    }
                                    drawRight = rightEdges[bandIndex][columnIndex][columnPos] - bandShift >> 16;
                                    if (tileType <= 0xe0) {
                                        tmpIndex = drawRight - drawLeft;
                                        if (lastRow == rowIndex) {
                                            screenGraphics.setColor(180, 190, 0xe6);
                                            screenGraphics.fillRect(drawLeft, bandY[bandIndex][columnIndex], tmpIndex, 3);
                                        } else {
                                            screenGraphics.setColor(0xdc, 0xdc, 0xff);
                                            screenGraphics.fillRect(drawLeft, bandY[bandIndex][columnIndex], drawRight - drawLeft, 2);
                                            screenGraphics.setColor(0x64, 0x64, 0x64);
                                            screenGraphics.fillRect(drawLeft, bandY[bandIndex][columnIndex] + 2, drawRight - drawLeft, 1);
                                        }
                                    }

                                    if (lastRow != rowIndex && tileType > 0x10) {
                                        if (tileType >= 0xe0) {
                                            spriteYOffset = 2 - (3 * bandIndex) / 8;
                                            if (bonusPhase == 3 && bonusType == 5 && tileType != 0xe0) {
                                                drawSprite(5, spriteYOffset, (leftEdges[bandIndex][columnIndex][columnPos] - bandShift + shadowOffsets[bandIndex][columnIndex] / (columnCount * 2) >> 16) - spriteWidths[5] / 2, bandY[bandIndex][columnIndex]);
                                            } else {
                                                drawSprite(tileType - 0xe0, spriteYOffset, (leftEdges[bandIndex][columnIndex][columnPos] - bandShift + shadowOffsets[bandIndex][columnIndex] / (columnCount * 2) >> 16) - spriteWidths[tileType - 0xe0] / 2, bandY[bandIndex][columnIndex]);
                                            }
                                        } else if (tileType == 0xdf) {
                                            drawWhiteTower(drawCounter, drawLeft, drawRight, bandY[bandIndex][columnIndex]);
                                        } else if (tileType == 0xde) {
                                            drawBlueTower(drawCounter, drawLeft, drawRight, bandY[bandIndex][columnIndex]);
                                        }
                                    }
                                }
                                columnPos++;
                            }
                            lastRow = rowIndex;
                        }
                        columnIndex--;
                    }
                    bandIndex--;
                }
                break;
            case 2:
                // Same walk and 3-line step as level 0, in reddish colours.
                screenGraphics.setColor(0xdc, 0x96, 100);
                screenGraphics.fillRect(0, TOP_MARGIN, GameCanvas.screenWidth, PLAY_HEIGHT);
                drawCounter = 0;
                bandIndex = 7;
                while (bandIndex >= 0) {
                    currentBandSize = bandCounts[bandIndex];
                    columnIndex = currentBandSize - 1;
                    while (columnIndex >= 0) {
                        if (drawCounter++ % 3 == 0) {
                            rowIndex = (scrollDistance + bandRowOffsets[bandIndex][columnIndex] >> 9) + bandIndex;
                            if (rowIndex % 2 != 0) {
                                screenGraphics.setColor(0xc8, 130, 80);
                                screenGraphics.fillRect(0, bandY[bandIndex][columnIndex], GameCanvas.screenWidth, 3);
                            }
                            bandShift = scrollOffset * bandScale[bandIndex][columnIndex];
                            if (rowIndex >= rowTotal) {
                                break;
                            }
                            tmpValue = rowIndex * columnCount;
                            columnPos = 0;
                            while (columnPos < columnCount) {
                                cellIndex = columnPos + tmpValue;
                                tileType = tileMap[cellIndex];
                                if (tileType >= 0x10) {
                                    drawLeft = leftEdges[bandIndex][columnIndex][columnPos] - bandShift >> 16;
                                    while (columnPos + 1 < columnCount && tileType == tileMap[columnPos + 1 + tmpValue]) {
                                        columnPos++;
                                    }
                                    drawRight = rightEdges[bandIndex][columnIndex][columnPos] - bandShift >> 16;
                                    if (tileType <= 0xe0) {
                                        if (lastRow == rowIndex) {
                                            screenGraphics.setColor(0xff, 0x96, 100);
                                            screenGraphics.fillRect(drawLeft, bandY[bandIndex][columnIndex], drawRight - drawLeft, 3);
                                        } else {
                                            screenGraphics.setColor(0xff, 170, 120);
                                            screenGraphics.fillRect(drawLeft, bandY[bandIndex][columnIndex], drawRight - drawLeft, 2);
                                            screenGraphics.setColor(0x96, 100, 70);
                                            screenGraphics.fillRect(drawLeft, bandY[bandIndex][columnIndex] + 2, drawRight - drawLeft, 1);

                                        }
                                    }

                                    if (lastRow != rowIndex && tileType > 0x10) {
                                        if (tileType >= 0xe0) {
                                            spriteYOffset = 2 - (3 * bandIndex) / 8;
                                            if (bonusPhase == 3 && bonusType == 5 && tileType != 0xe0) {
                                                drawSprite(5, spriteYOffset, (leftEdges[bandIndex][columnIndex][columnPos] - bandShift + shadowOffsets[bandIndex][columnIndex] / (columnCount * 2) >> 16) - spriteWidths[5] / 2, bandY[bandIndex][columnIndex]);
                                            } else {
                                                drawSprite(tileType - 0xe0, spriteYOffset, (leftEdges[bandIndex][columnIndex][columnPos] - bandShift + shadowOffsets[bandIndex][columnIndex] / (columnCount * 2) >> 16) - spriteWidths[tileType - 0xe0] / 2, bandY[bandIndex][columnIndex]);
                                            }
                                        } else if (tileType == 0xdf) {
                                            drawWhiteTower(drawCounter, drawLeft, drawRight, bandY[bandIndex][columnIndex]);
                                        } else if (tileType == 0xde) {
                                            drawBlueTower(drawCounter, drawLeft, drawRight, bandY[bandIndex][columnIndex]);
                                        }
                                    }
                                }
                                columnPos++;
                            }
                            lastRow = rowIndex;
                        }
                        columnIndex--;
                    }
                    bandIndex--;
                }
                break;
            case 3:
                // Particles are updated and drawn first, at a rate set by tiltLevel, and the road
                // is drawn over them. This branch processes every other line and paints 2-pixel
                // lines to match.
                TalroZo_2.particles.updateAndDrawScaled(tiltLevel);
                drawCounter = 0;
                bandIndex = 7;
                while (bandIndex >= 0) {
                    currentBandSize = bandCounts[bandIndex];
                    columnIndex = currentBandSize - 1;
                    while (columnIndex >= 0) {
                        if (drawCounter++ % 2 != 1) {
                            rowIndex = (scrollDistance + bandRowOffsets[bandIndex][columnIndex] >> 9) + bandIndex;
                            bandShift = scrollOffset * bandScale[bandIndex][columnIndex];
                            if (rowIndex >= rowTotal) {
                                break;
                            }
                            tmpValue = rowIndex * columnCount;
                            columnPos = 0;
                            while (columnPos < columnCount) {
                                cellIndex = columnPos + tmpValue;
                                tileType = tileMap[cellIndex];
                                if (tileType >= 0x10) {
                                    drawLeft = leftEdges[bandIndex][columnIndex][columnPos] - bandShift >> 16;
                                    while (columnPos + 1 < columnCount && tileType == tileMap[columnPos + 1 + tmpValue]) {
                                        columnPos++;
                                    }
                                    drawRight = rightEdges[bandIndex][columnIndex][columnPos] - bandShift >> 16;
                                    if (tileType <= 0xe0) {
                                        tmpIndex = drawRight - drawLeft;
                                        if (lastRow == rowIndex) {


                                            // Inside a row the fill alternates between two greys
                                            // by row parity; the row's first line gets a dark
                                            // 1-pixel edge over a light one.
                                            if ((rowIndex % 2) == 1)
                                                screenGraphics.setColor(180, 180, 170);
                                            else
                                                screenGraphics.setColor(195, 195, 185);

                                            screenGraphics.fillRect(drawLeft, bandY[bandIndex][columnIndex], tmpIndex, 2);
                                        } else {
                                            screenGraphics.setColor(100, 100, 0);
                                            screenGraphics.fillRect(drawLeft, bandY[bandIndex][columnIndex], tmpIndex, 1);
                                            screenGraphics.setColor(200, 200, 100);
                                            screenGraphics.fillRect(drawLeft, bandY[bandIndex][columnIndex] + 1, tmpIndex, 1);
                                        }
                                    }


                                    if (lastRow != rowIndex && tileType > 0x10) {
                                        if (tileType >= 0xe0) {
                                            spriteYOffset = 2 - (3 * bandIndex) / 8;
                                            if (bonusPhase == 3 && bonusType == 5 && tileType != 0xe0) {
                                                drawSprite(5, spriteYOffset, (leftEdges[bandIndex][columnIndex][columnPos] - bandShift + shadowOffsets[bandIndex][columnIndex] / (columnCount * 2) >> 16) - spriteWidths[5] / 2, bandY[bandIndex][columnIndex]);
                                            } else {
                                                drawSprite(tileType - 0xe0, spriteYOffset, (leftEdges[bandIndex][columnIndex][columnPos] - bandShift + shadowOffsets[bandIndex][columnIndex] / (columnCount * 2) >> 16) - spriteWidths[tileType - 0xe0] / 2, bandY[bandIndex][columnIndex]);
                                            }
                                        } else if (tileType == 0xdf) {
                                            drawWhiteTower(drawCounter, drawLeft, drawRight, bandY[bandIndex][columnIndex]);
                                        } else if (tileType == 0xde) {
                                            drawBlueTower(drawCounter, drawLeft, drawRight, bandY[bandIndex][columnIndex]);
                                        }
                                    }
                                }
                                columnPos++;
                            }
                            lastRow = rowIndex;
                        }
                        columnIndex--;
                    }
                    bandIndex--;
                }
                break;
            case 4:
                drawCounter = 0;
                bandIndex = 7;
                while (bandIndex >= 0) {
                    currentBandSize = bandCounts[bandIndex];
                    columnIndex = currentBandSize - 1;
                    while (columnIndex >= 0) {
                        // Also every other line, but starting with the second, because the counter
                        // is incremented before the test.
                        if (++drawCounter % 2 == 0) {
                            rowIndex = (scrollDistance + bandRowOffsets[bandIndex][columnIndex] >> 9) + bandIndex;
                            bandShift = scrollOffset * bandScale[bandIndex][columnIndex];
                            if (rowIndex >= rowTotal) {
                                break;
                            }
                            tmpValue = rowIndex * columnCount;
                            columnPos = 0;
                            while (columnPos < columnCount) {
                                cellIndex = columnPos + tmpValue;
                                tileType = tileMap[cellIndex];
                                if (tileType >= 0x10) {
                                    drawLeft = leftEdges[bandIndex][columnIndex][columnPos] - bandShift >> 16;
                                    while (columnPos + 1 < columnCount && tileType == tileMap[columnPos + 1 + tmpValue]) {
                                        columnPos++;
                                    }
                                    drawRight = rightEdges[bandIndex][columnIndex][columnPos] - bandShift >> 16;
                                    if (tileType <= 0xe0) {
                                        tmpIndex = drawRight - drawLeft;

                                        // Odd rows add a 2-pixel stripe, and the inner lines of
                                        // odd rows are inset 3 pixels on each side.
                                        if ((rowIndex % 2) == 1) {
                                            screenGraphics.setColor(150, 50, 0);
                                            screenGraphics.fillRect(drawLeft, bandY[bandIndex][columnIndex], tmpIndex, 2);
                                        }
                                        if (lastRow != rowIndex) {
                                            screenGraphics.setColor(0x96, 100, 0x96);
                                            screenGraphics.fillRect(drawLeft, bandY[bandIndex][columnIndex] + 1, tmpIndex, 1);
                                            screenGraphics.setColor(0x96, 50, 0);
                                            screenGraphics.fillRect(drawLeft, bandY[bandIndex][columnIndex], tmpIndex, 1);
                                        } else {
                                            screenGraphics.setColor(200, 100, 50);
                                            screenGraphics.fillRect(drawLeft + 3 * (rowIndex % 2), bandY[bandIndex][columnIndex], tmpIndex - 6 * (rowIndex % 2), 2);
                                        }
                                    }

                                    if (lastRow != rowIndex && tileType > 0x10) {
                                        if (tileType >= 0xe0) {
                                            spriteYOffset = 2 - (3 * bandIndex) / 8;
                                            if (bonusPhase == 3 && bonusType == 5 && tileType != 0xe0) {
                                                drawSprite(5, spriteYOffset, (leftEdges[bandIndex][columnIndex][columnPos] - bandShift + shadowOffsets[bandIndex][columnIndex] / (columnCount * 2) >> 16) - spriteWidths[5] / 2, bandY[bandIndex][columnIndex]);
                                            } else {
                                                drawSprite(tileType - 0xe0, spriteYOffset, (leftEdges[bandIndex][columnIndex][columnPos] - bandShift + shadowOffsets[bandIndex][columnIndex] / (columnCount * 2) >> 16) - spriteWidths[tileType - 0xe0] / 2, bandY[bandIndex][columnIndex]);
                                            }
                                        } else if (tileType == 0xdf) {
                                            drawWhiteTower(drawCounter, drawLeft, drawRight, bandY[bandIndex][columnIndex]);
                                        } else if (tileType == 0xde) {
                                            drawBlueTower(drawCounter, drawLeft, drawRight, bandY[bandIndex][columnIndex]);
                                        }
                                    }
                                }
                                columnPos++;
                            }
                            lastRow = rowIndex;
                        }
                        columnIndex--;
                    }
                    bandIndex--;
                }
                break;
            case 5:
                // The particle centre follows scrollOffset at a quarter rate, like the comet image
                // in drawBackground.
                ParticleSystem.setCenter(GameCanvas.screenWidth / 2 - (scrollOffset >> 2), TOP_MARGIN);
                TalroZo_2.particles.updateAndDrawScaled(tiltLevel);
                drawCounter = 0;
                bandIndex = 7;
                while (bandIndex >= 0) {
                    currentBandSize = bandCounts[bandIndex];
                    columnIndex = currentBandSize - 1;
                    while (columnIndex >= 0) {
                        if (drawCounter++ % 2 != 1) {
                            rowIndex = (scrollDistance + bandRowOffsets[bandIndex][columnIndex] >> 9) + bandIndex;
                            bandShift = scrollOffset * bandScale[bandIndex][columnIndex];
                            if (rowIndex >= rowTotal) {
                                break;
                            }
                            tmpValue = rowIndex * columnCount;
                            columnPos = 0;
                            while (columnPos < columnCount) {
                                cellIndex = columnPos + tmpValue;
                                tileType = tileMap[cellIndex];
                                if (tileType >= 0x10) {
                                    drawLeft = leftEdges[bandIndex][columnIndex][columnPos] - bandShift >> 16;
                                    while (columnPos + 1 < columnCount && tileType == tileMap[columnPos + 1 + tmpValue]) {
                                        columnPos++;
                                    }
                                    drawRight = rightEdges[bandIndex][columnIndex][columnPos] - bandShift >> 16;
                                    if (tileType <= 0xe0) {
                                        // Each processed line is widened by a random 2 to 9 pixels
                                        // about its centre every frame. Its colour index moves
                                        // with the line count, frameCounter and the distance
                                        // travelled, so colours ripple along the road.
                                        tmpIndex = Math.abs(TalroZo_2.random.nextInt() % 8) + 2;
                                        screenGraphics.setColor(starColors[Math.abs(drawCounter / 2 - frameCounter - (scrollDistance * 2 >> 9)) % starColors.length]);
                                        screenGraphics.fillRect(drawLeft - (tmpIndex >> 1), bandY[bandIndex][columnIndex], drawRight - drawLeft + tmpIndex, 2);
                                    }

                                    if (lastRow != rowIndex && tileType > 0x10) {
                                        if (tileType >= 0xe0) {
                                            spriteYOffset = 2 - (3 * bandIndex) / 8;
                                            if (bonusPhase == 3 && bonusType == 5 && tileType != 0xe0) {
                                                drawSprite(5, spriteYOffset, (leftEdges[bandIndex][columnIndex][columnPos] - bandShift + shadowOffsets[bandIndex][columnIndex] / (columnCount * 2) >> 16) - spriteWidths[5] / 2, bandY[bandIndex][columnIndex]);
                                            } else {
                                                drawSprite(tileType - 0xe0, spriteYOffset, (leftEdges[bandIndex][columnIndex][columnPos] - bandShift + shadowOffsets[bandIndex][columnIndex] / (columnCount * 2) >> 16) - spriteWidths[tileType - 0xe0] / 2, bandY[bandIndex][columnIndex]);
                                            }
                                        } else if (tileType == 0xdf) {
                                            drawWhiteTower(drawCounter, drawLeft, drawRight, bandY[bandIndex][columnIndex]);
                                        } else if (tileType == 0xde) {
                                            drawBlueTower(drawCounter, drawLeft, drawRight, bandY[bandIndex][columnIndex]);
                                        }
                                    }
                                }
                                columnPos++;
                            }
                            lastRow = rowIndex;
                        }
                        columnIndex--;
                    }
                    bandIndex--;
                }
                break;
            case 6:
                drawCounter = 0;
                bandIndex = 7;
                while (bandIndex >= 0) {
                    currentBandSize = bandCounts[bandIndex];
                    columnIndex = currentBandSize - 1;
                    while (columnIndex >= 0) {
                        // Outline style that paints only edges. The colour from trailColors
                        // changes every 45 frames, three seconds at 15 per second.
                        if (drawCounter++ % 2 != 0) {
                            rowIndex = (scrollDistance + bandRowOffsets[bandIndex][columnIndex] >> 9) + bandIndex;
                            bandShift = scrollOffset * bandScale[bandIndex][columnIndex];
                            if (rowIndex >= rowTotal) {
                                break;
                            }
                            tmpValue = rowIndex * columnCount;
                            columnPos = 0;
                            while (columnPos < columnCount) {
                                cellIndex = columnPos + tmpValue;
                                tileType = tileMap[cellIndex];
                                if (tileType >= 0x10) {
                                    drawLeft = leftEdges[bandIndex][columnIndex][columnPos] - bandShift >> 16;
                                    while (columnPos + 1 < columnCount && tileMap[columnPos + 1 + tmpValue] == tileType) {
                                        columnPos++;
                                    }
                                    drawRight = rightEdges[bandIndex][columnIndex][columnPos] - bandShift >> 16;
                                    if (tileType <= 0xe0) {
                                        if (lastRow != rowIndex) {
                                            screenGraphics.setColor(trailColors[(frameCounter / 45) % trailColors.length]);
                                            screenGraphics.fillRect(drawLeft, bandY[bandIndex][columnIndex] + 1, 2, 1);
                                            screenGraphics.fillRect(drawRight - 1, bandY[bandIndex][columnIndex] + 1, 2, 1);
                                            screenGraphics.fillRect(drawLeft, bandY[bandIndex][columnIndex], drawRight - drawLeft, 1);
                                            // A second copy is drawn at half scale higher up: y 70
                                            // maps to PLAY_HEIGHT / 2 and the bottom of the play
                                            // area maps near 0, so the road appears mirrored
                                            // upward. With PLAY_HEIGHT 138, y 207 lands at 1.
                                            screenGraphics.fillRect(drawLeft, (PLAY_HEIGHT) / 2 - (bandY[bandIndex][columnIndex] - TOP_MARGIN) / 2, drawRight - drawLeft, 1);
                                        } else {
                                            screenGraphics.setColor(trailColors[(frameCounter / 45) % trailColors.length]);
                                            screenGraphics.fillRect(drawLeft, bandY[bandIndex][columnIndex], 2, 2);
                                            screenGraphics.fillRect(drawRight - 1, bandY[bandIndex][columnIndex], 2, 2);
                                            if (drawCounter % 2 == 0) {
                                                screenGraphics.fillRect(drawLeft, (PLAY_HEIGHT) / 2 - (bandY[bandIndex][columnIndex] - TOP_MARGIN) / 2, 1, 1);
                                                screenGraphics.fillRect(drawRight, (PLAY_HEIGHT) / 2 - (bandY[bandIndex][columnIndex] - TOP_MARGIN) / 2, 1, 1);
                                            }
                                        }
                                    }
                                    if (lastRow != rowIndex && tileType > 0x10) {
                                        if (tileType >= 0xe0) {
                                            spriteYOffset = 2 - (3 * bandIndex) / 8;
                                            if (bonusPhase == 3 && bonusType == 5 && tileType != 0xe0) {
                                                drawSprite(5, spriteYOffset, (leftEdges[bandIndex][columnIndex][columnPos] - bandShift + shadowOffsets[bandIndex][columnIndex] / (columnCount * 2) >> 16) - spriteWidths[5] / 2, bandY[bandIndex][columnIndex]);
                                            } else {
                                                drawSprite(tileType - 0xe0, spriteYOffset, (leftEdges[bandIndex][columnIndex][columnPos] - bandShift + shadowOffsets[bandIndex][columnIndex] / (columnCount * 2) >> 16) - spriteWidths[tileType - 0xe0] / 2, bandY[bandIndex][columnIndex]);
                                            }
                                        } else if (tileType == 0xdf) {
                                            drawWhiteTower(drawCounter, drawLeft, drawRight, bandY[bandIndex][columnIndex]);
                                        } else if (tileType == 0xde) {
                                            drawBlueTower(drawCounter, drawLeft, drawRight, bandY[bandIndex][columnIndex]);
                                        }
                                    }
                                } else if (rowIndex + 1 < rowTotal && (tileMap[cellIndex + columnCount] >= 0x10 && tileMap[cellIndex + columnCount] <= 0xe0) && rowIndex != lastRow) {
                                    drawLeft = leftEdges[bandIndex][columnIndex][columnPos] - bandShift >> 16;
                                    drawRight = rightEdges[bandIndex][columnIndex][columnPos] - bandShift >> 16;
                                    screenGraphics.setColor(trailColors[(frameCounter / 45) % trailColors.length]);
                                    screenGraphics.fillRect(drawLeft, bandY[bandIndex][columnIndex], drawRight - drawLeft, 1);
                                }
                                columnPos++;
                            }
                            lastRow = rowIndex;
                        }
                        columnIndex--;
                    }
                    bandIndex--;
                }
                break;
            case 7:
                // The particle centre follows scrollOffset at half rate around mid-screen, and the
                // particles are drawn attracted rather than scaled.
                ParticleSystem.setCenter(GameCanvas.screenWidth / 2 - (scrollOffset >> 1), GameCanvas.screenHeight / 2);
                TalroZo_2.particles.updateAndDrawAttracted(tiltLevel);
                drawCounter = 0;
                bandIndex = 7;
                while (bandIndex >= 0) {
                    currentBandSize = bandCounts[bandIndex];
                    columnIndex = currentBandSize - 1;
                    while (columnIndex >= 0) {
                        if (drawCounter++ % 2 != 0) {
                            rowIndex = (scrollDistance + bandRowOffsets[bandIndex][columnIndex] >> 9) + bandIndex;
                            bandShift = scrollOffset * bandScale[bandIndex][columnIndex];
                            if (rowIndex >= rowTotal) {
                                break;
                            }
                            tmpValue = rowIndex * columnCount;
                            columnPos = 0;
                            while (columnPos < columnCount) {
                                cellIndex = columnPos + tmpValue;
                                tileType = tileMap[cellIndex];
                                if (tileType >= 0x10) {
                                    drawLeft = leftEdges[bandIndex][columnIndex][columnPos] - bandShift >> 16;
                                    while (columnPos + 1 < columnCount && tileType == tileMap[columnPos + 1 + tmpValue]) {
                                        columnPos++;
                                    }
                                    drawRight = rightEdges[bandIndex][columnIndex][columnPos] - bandShift >> 16;
                                    if (tileType <= 0xe0) {

                                        // Each row takes its colour from trailColors by row
                                        // number.
                                        screenGraphics.setColor(trailColors[rowIndex % trailColors.length]);
                                        // Above mid-screen, level 7's widths from
                                        // buildLevelGeometry are negative and the edges swap, so
                                        // the rectangle starts from whichever edge is on the left.
                                        if (drawRight > drawLeft) {
                                            screenGraphics.fillRect(drawLeft, bandY[bandIndex][columnIndex], drawRight - drawLeft, 2);
                                        } else {
                                            screenGraphics.fillRect(drawRight, bandY[bandIndex][columnIndex], -drawRight + drawLeft, 2);
                                        }
                                    }
                                    if (lastRow != rowIndex && tileType > 0x10) {
                                        if (tileType >= 0xe0) {
                                            spriteYOffset = 2 - (3 * bandIndex) / 8;
                                            if (bonusPhase == 3 && bonusType == 5 && tileType != 0xe0) {
                                                drawSprite(5, spriteYOffset, (leftEdges[bandIndex][columnIndex][columnPos] - bandShift + shadowOffsets[bandIndex][columnIndex] / (columnCount * 2) >> 16) - spriteWidths[5] / 2, bandY[bandIndex][columnIndex]);
                                            } else {
                                                drawSprite(tileType - 0xe0, spriteYOffset, (leftEdges[bandIndex][columnIndex][columnPos] - bandShift + shadowOffsets[bandIndex][columnIndex] / (columnCount * 2) >> 16) - spriteWidths[tileType - 0xe0] / 2, bandY[bandIndex][columnIndex]);
                                            }
                                        } else if (tileType == 0xdf) {
                                            drawWhiteTower(drawCounter, drawLeft, drawRight, bandY[bandIndex][columnIndex]);
                                        } else if (tileType == 0xde) {
                                            drawBlueTower(drawCounter, drawLeft, drawRight, bandY[bandIndex][columnIndex]);
                                        }
                                    }
                                }
                                columnPos++;
                            }
                            lastRow = rowIndex;
                        }
                        columnIndex--;
                    }
                    bandIndex--;
                }
                break;
        }
    }
}
