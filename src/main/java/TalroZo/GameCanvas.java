/*
 * Runs the game's menus, story screens, score screens and frame loop on one full-screen canvas.
 * The run loop repaints about every 25 ms. On each pass, paint draws the screen chosen by the
 * shared integer TalroZo_2.state, and keyPressed uses the same value to move a selection or call a
 * show or start method. Those methods set static fields and then switch state, so paint and
 * keyPressed only read fields that are already prepared. Long texts are split by wrapText into the
 * static lines array, and drawTextLines draws a window of it starting at scrollOffset. Name, login
 * and password entry use a TextBox whose OK and Back commands come back through commandAction,
 * while score download and upload run on a SyncThread.
 */
package TalroZo;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Serves as the display for every non-game screen, the frame-pacing thread and the command
 * listener of each TextBox it opens.
 */
class GameCanvas extends FullCanvas
    implements Runnable, CommandListener {
  /**
   * When true, paint draws a "Loading ..." banner over the current screen; showHelp raises it for
   * one forced repaint only.
   */
  static boolean loading = false;
  /**
   * Network thread of the current connect or upload; the left soft key in states 14 and 18 cancels
   * it and drops the reference.
   */
  static SyncThread loader;
  /**
   * Tone sounds built in the constructor, in the order of its file list, so an index here matches
   * a position in that list.
   */
  static Sound[] sounds;
  /**
   * Credentials set from the login and password boxes, or both set to "guest" by
   * startUploadAsGuest.
   */
  static String userName;
  static String password;
  static int pendingRank;
  static String pendingName;
  static String addRecordUrl =
      "http://www.scores.example/arena/talrozo/add_record.php";
  static String loadRecordUrl =
      "http://www.scores.example/arena/talrozo/load_record.php";
  /**
   * Screen size and its halves, measured once in the constructor and used for every layout below.
   */
  static int screenWidth;
  static int screenHeight;
  static int centerX;
  static int centerY;
  /**
   * Rolling decimal number of the last digit keys pressed, capped at eight digits by
   * checkCheatCode.
   */
  static int codeDigits;
  static long frameStart;
  static long frameTime;
  /**
   * Incremented once per paint; modulos of it drive every blink, pulse and marquee step.
   */
  static int frameCounter;
  static Image earthImage;
  static Image titleImage = null;
  static Image menuIcon;
  static Image nextIcon;
  static Image selectIcon;
  static Image cancelIcon;
  static Image backIcon;
  static Image logoImage;
  static Image levelBgImage;
  static Image levelFrame;
  static Image selectorImage;
  static Image medalsImage;
  /**
   * Medal animation in state 12: the frame cycles 0 to 3 and the timer counts paints since the
   * last frame change.
   */
  static int medalFrame;
  static int medalTimer;
  /**
   * The single open TextBox; commandAction reads its text according to the current state and then
   * drops the reference.
   */
  static TextBox nameBox;
  static Command okCommand = new Command("OK", Command.OK, 1);
  static Command backCommand = new Command("Back", Command.BACK, 1);
  /**
   * 0 for local records, 1 for internet records; it picks the "Rank" or "Net Rank" label in state
   * 7.
   */
  static int netMode;
  static int menuIndex;
  /**
   * Level highlighted on the map, kept within 0 to 7 by setLevelIndex.
   */
  static int levelIndex;
  /**
   * Highest unlocked level index; the map shows "Level Locked" for higher levels and will not
   * start them.
   */
  static int maxLevel = 0;
  static DirectGraphics directGraphics = null;
  /**
   * Captured on the first paint and reused by the static helpers and by LevelScreen, so wrapText
   * and drawTextLines only work after the canvas has painted once.
   */
  static Graphics graphics = null;
  /**
   * Serves several screens: first visible line in text views, selected row in lists (hall of fame,
   * options, upload choice, rank view) and scroll distance in pixels on the credits screen.
   */
  static int scrollOffset;
  /**
   * One past the last line drawn by drawTextLines; keyReleased in state 5 resets it to 0.
   */
  static int visibleEnd;
  /**
   * State that was active when help opened; leaving help goes back to the menu if it was 1,
   * otherwise back to play (state 3).
   */
  static int previousState;
  /**
   * Credits countdown from 255; keys are ignored on the credits screen until it reaches 0.
   */
  static int fadeAlpha;
  static String inputBuffer;
  static int inputDigitCount;
  /**
   * Paints since the marquee text was last reset; marquees start rotating only after this passes a
   * small threshold.
   */
  static int messageTimer;
  static int nameScrollTimer;
  /**
   * Marquee text that paint rotates by moving its first character to the end.
   */
  static String scrollText;
  /**
   * Best-time name followed by a space, rotated like scrollText when it is wider than its space in
   * the rank view.
   */
  static String nameText;
  static int selectedLevel;
  static int[] spareX = new int[4];
  static int[] spareY = new int[4];
  static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  static Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
  /**
   * Scratch value reused as a row height, as a loop counter in the constructor and as an x offset
   * in state 7, so it holds nothing between screens.
   */
  static int lineHeight;
  static int boxHeight;
  static int boxWidth;
  /**
   * One x,y pair per level: level i uses entries 2i and 2i+1, giving the offset of its 16x16 map
   * marker from the map origin (11, 21).
   */
  static final int[] levelCoords =
      {3,6, 23,-2, 77,-2, 44,36, 0,55, 26,73, 55,59, 90,69};
  /**
   * Eased in state 2 by halving its distance to either screenWidth or 0 on each paint.
   */
  static int selectorX;
  static final String[] levelNames =
      {"Escape From Earth",
       "Roll On The Moon",
       "Martian River",
       "Asteroid Belt",
       "Jupiter & Beyond",
       "Ride The Comet",
       "The HyperSpace",
       "Great Attractor"
      };
  /**
   * Nine story texts; entry 0 is the intro wrapped by showIntroStory.
   */
  static final String[] storyTexts =
      {"While walking in the Champs de Mars, you receive a silver ball on the head and you fell asleep. The Ball appears in your dream and asks your help to find its way home through the universe ...",
       "You discovered a secret ramp on the northern side of the Eiffel Tower, which propels you directly on the moon !",
       "As you were rolling on the tranquility sea, you noticed a weird alignement of the moon with the Earth, Jupiter and the Sun. What could reside at the other side of this line ? The next step of your odyssey may be on Mars.",
       "You have awaken The Olympus Mons Volcano ! The erruption propelled you in the Asteroid Belt.\nGood Luck !",
       "You did pretty well. Jupiter is just in front of you. It's the last step of the line ... What could be after that ?",
       "You see a  black monolith with an old inscription on it : \"Comet Station - Terminus : The Great Attractor\"",
       "This crazy Comet left you at the entrance of a giant vortex. It should have been opened by the alignement of the heaven bodies. Don't feel afraid and get inside before it's too late",
       "Finally you found your way through the Hyperspace. Your quest touch to its end. Now you must drill the mistery of The Great Attractor !",
       "You have been swallowed by The Great Attractor ! Is that all ? A strange explosion is enlightening the heart of the Ball. The Attractor has rejected you in a Black and Empty space. Suddenly the Ball exploded into a lot of Galaxies, expanding life in a brand new universe ! Your quest has ended. You wake up in Paris with a strange feeling and some memories of a marvellous dream which inspire you a deep respect for life ... "
      };
  /**
   * Six entries, matching menuIndex cases 0 to 5 in keyPressed and the wrap modulo 6.
   */
  static String[] menuItems =
      {"Arcade", "Time Trial", "Hall Of Fame", "Options", "Help", "Quit"};
  /**
   * Output of wrapText, one string per displayed line.
   */
  static String[] lines;
  /**
   * Shared static loop counter used by urlEncode, wrapText, drawTextLines and paint, so none of
   * these may run inside another's loop.
   */
  static int loopIndex;
  /**
   * Holds different things by state: the connecting message, the name just entered, or the
   * rotating level-name marquee on the map.
   */
  static String statusText;

  /**
   * Forces a synchronous redraw: the first serviceRepaints flushes pending paints, and repaint
   * followed by serviceRepaints draws the current state right away. Callers use it after a state
   * change so the new screen shows before slow work such as image loading or starting a thread.
   */
  static void refreshScreen() {
    try {
        TalroZo_2.gameScreen.serviceRepaints();
        TalroZo_2.gameScreen.repaint();
        TalroZo_2.gameScreen.serviceRepaints();
        Thread.sleep(25L);
      } catch(Exception ignored) {
      }
  }

  /**
   * Handles OK and Back from whichever TextBox is open, deciding by TalroZo_2.state, which each
   * show method sets before displaying the box.
   */
  public void commandAction(Command command, Displayable displayable) {
    if (command == okCommand)
      switch(TalroZo_2.state) {
        case 6:
            // An empty name is not accepted; the placeholder text is put into the box, which stays
            // open until OK is pressed again.
            if (nameBox.getString().length() == 0) {
                nameBox.setString("no name ?");
            } else {
                // State 14 is set and painted before the best time is recorded, so the canvas
                // shows that screen while recordBestTime runs; showUploadChoice then moves on to
                // state 13.
                TalroZo_2.state = 14;
                refreshScreen();
                Display.getDisplay(TalroZo_2.midlet).setCurrent(this);
                statusText = nameBox.getString();
                nameBox = null;
                // Uses statusText because nameBox is already dropped at this point.
                LevelScreen.recordBestTime(statusText);
                showUploadChoice();
            }
            break;
        case 19:
            if (nameBox.getString().length() != 0) {
                // The login is kept both for this upload and in TalroZo_2.savedLogin, which
                // prefills the next login box.
                userName = TalroZo_2.savedLogin = nameBox.getString();
                nameBox = null;
                showPasswordEntry();
            }
            break;
        case 20:
            if (nameBox.getString().length() != 0) {
                // Saving options after the password stores the credentials before the upload
                // thread starts.
                password = TalroZo_2.savedPassword = nameBox.getString();
                LevelScreen.saveOptions();
                Display.getDisplay(TalroZo_2.midlet).setCurrent(this);
                nameBox = null;
                startUploadAsUser();
            }
            break;
      }
    // Back from the password box goes back to the login box; Back from the login box returns to
    // the upload choice on the canvas.
    if (command == backCommand)
      switch (TalroZo_2.state) {
        case 20:
            showLoginEntry();
        break;
        case 19:
            Display.getDisplay(TalroZo_2.midlet).setCurrent(this);
        showUploadChoice();
        break;
      }
  }

  /**
   * Called when another display covers the canvas; during play (state 3) the pause menu opens so
   * the game does not run unseen, and sound stops in every state.
   */
  protected void hideNotify() {
    if (TalroZo_2.state == 3) {
        LevelScreen.openPauseMenu();
    }
    TalroZo_2.stopSound();
  }

  protected void showNotify() {}

  /**
   * Measures the screen, then loads the soft-key icons and tunes. Each group is in its own try, so
   * a failure leaves that image or later ones null, and the sound loop stops at the first bad
   * file.
   */
  GameCanvas() {
    screenHeight = getHeight();
    screenWidth = getWidth();
    centerY = screenHeight >> 1;
    centerX = screenWidth >> 1;

    TalroZo_2.midlet.longGcPause();
    try {
      // Images after a failing one in this block stay null, and paint would then draw a null
      // image.
      logoImage = Image.createImage("/TalroZo/res/mobigame.png");
      menuIcon = Image.createImage("/TalroZo/res/bmenu.png");
      nextIcon = Image.createImage("/TalroZo/res/bnext.png");
      TalroZo_2.midlet.shortGcPause();
      cancelIcon = Image.createImage("/TalroZo/res/bcancel.png");
      selectIcon = Image.createImage("/TalroZo/res/bselect.png");
      backIcon = Image.createImage("/TalroZo/res/bback.png");
    } catch (Exception ignored) {
    }
    TalroZo_2.midlet.longGcPause();
    try
        {
          // Eleven names follow, one for each slot in sounds.
          int soundCount = 11;
          String[] soundFiles = { "res/title.ott", "res/go.ott", "res/jump.ott", "res/bonus.ott", "res/bonux.ott", "res/do.ott", "res/extend.ott", "res/loose.ott", "res/endbonux.ott", "res/loterie.ott", "res/end.ott" };
          sounds = new Sound[soundCount];
          InputStream[] streams = new InputStream[soundCount];
          byte[][] soundData = new byte[soundCount][];

         // each tune is read from the first 100 bytes of its resource
         for (lineHeight = 0; lineHeight < soundCount; lineHeight++){
              // A single read fills at most 100 bytes, so a longer file is cut, and a short read
              // leaves the rest zero.
              soundData[lineHeight] = new byte[100];
              streams[lineHeight] = getClass().getResourceAsStream(soundFiles[lineHeight]);
              streams[lineHeight].read(soundData[lineHeight], 0, soundData[lineHeight].length);
              streams[lineHeight].close();
              // The same bytes are passed to both the constructor and init, and the midlet becomes
              // the listener for every tune.
              sounds[lineHeight] = new Sound(soundData[lineHeight], Sound.FORMAT_TONE);
              sounds[lineHeight].init(soundData[lineHeight], Sound.FORMAT_TONE);
              sounds[lineHeight].setSoundListener(TalroZo_2.midlet);
            }

         soundFiles = null;
          TalroZo_2.midlet.longGcPause();
        }
      catch (Exception ignored)
        {
        }
  }

  /**
   * Sets state -1, which paint draws with no screen content, so a blank frame shows while the
   * title image is reloaded. The image is reloaded only if a menu selection freed it. Unlike
   * returnToMenu, it re-scatters the stars and puts the cursor back on the first entry.
   */
  static void showMainMenu() {
    TalroZo_2.state = -1;
    refreshScreen();
    TalroZo_2.midlet.shortGcPause();
    if (titleImage == null) {
        try {
            titleImage = Image.createImage("/TalroZo/res/title.png");
        } catch (Exception ignored) {
        }
    }
    LevelScreen.scatterStars();
    TalroZo_2.midlet.shortGcPause();
    TalroZo_2.state = 1;
    menuIndex = 0;
  }

  /**
   * Same as showMainMenu except that menuIndex keeps its value and the starfield is not
   * re-scattered.
   */
  static void returnToMenu() {
    TalroZo_2.state = -1;
    refreshScreen();
    TalroZo_2.midlet.shortGcPause();
    if (titleImage == null) {
      try {
        titleImage = Image.createImage("/TalroZo/res/title.png");
      } catch (Exception ignored) {
      }
    }
    TalroZo_2.state = 1;
  }

  /**
   * State 6 must be set before the box is shown because commandAction decides by it. The medals
   * image is freed here since the new-record screen is over.
   */
  static void showNameEntry() {
    TalroZo_2.gameScreen.serviceRepaints();
    TalroZo_2.state = 6;
    medalsImage = null;
    nameBox = null;
    TalroZo_2.midlet.shortGcPause();
    // Names are limited to 30 characters; there is no Back command, so a name has to be entered.
    nameBox = new TextBox("Enter Your Name :", null, 30, TextField.ANY);
    nameBox.addCommand(okCommand);
    nameBox.setCommandListener(TalroZo_2.gameScreen);
    Display.getDisplay(TalroZo_2.midlet).setCurrent(nameBox);
  }

  /**
   * Opens the login box, at most 10 characters, prefilled with the saved login and offering both
   * OK and Back.
   */
  static void showLoginEntry() {
    TalroZo_2.gameScreen.serviceRepaints();
    TalroZo_2.state = 19;
    nameBox = null;
    nameBox = new TextBox("MobiArena Login : ", null, 10, TextField.ANY);
    nameBox.setString(TalroZo_2.savedLogin);
    nameBox.addCommand(okCommand);
    nameBox.addCommand(backCommand);
    nameBox.setCommandListener(TalroZo_2.gameScreen);
    Display.getDisplay(TalroZo_2.midlet).setCurrent(nameBox);
  }

  static void showPasswordEntry() {
    TalroZo_2.gameScreen.serviceRepaints();
    TalroZo_2.state = 20;
    nameBox = null;
    nameBox = new TextBox("Password : ", null, 10, TextField.ANY);
    nameBox.setString(TalroZo_2.savedPassword);
    nameBox.addCommand(okCommand);
    nameBox.addCommand(backCommand);
    nameBox.setCommandListener(TalroZo_2.gameScreen);
    Display.getDisplay(TalroZo_2.midlet).setCurrent(nameBox);
  }

  /**
   * Starts the three-row upload menu (state 13) on row 0, with the marquee timer reset and the
   * marquee naming the nickname stored at LevelScreen.rankSlot.
   */
  static void showUploadChoice() {
    nameBox = null;
    scrollOffset = 0;
    messageTimer = 0;
    scrollText = "Upload Score With Nickname : " + LevelScreen.bestNames[LevelScreen.rankSlot] + ". ";
    TalroZo_2.state = 13;
  }

  // Percent-encodes a string for a URL; quotes and backslashes are also escaped with a backslash
  static String urlEncode(String inputStr) {
    // Builds the result character by character; for example "a b" becomes "a%20b".
    StringBuffer sb = new StringBuffer();
    // Uses the shared static counter, so it must not be called from inside another loop that uses
    // loopIndex.
    loopIndex = 0;
    char c;
    while (loopIndex < inputStr.length()) {
        c = inputStr.charAt(loopIndex);
        // ASCII letters and digits are copied unchanged.
        if ((((c >= '0') && (c <= '9')) || ((c >= 'A') && (c <= 'Z'))) || ((c >= 'a') && (c <= 'z'))) {
            sb.append(c);
        } else if (c == '\u20ac') {
            // The euro sign becomes the single byte %80.
            sb.append("%80");
        } else if (c == '\\') {
            // A backslash becomes %5c%5c, so the receiver sees it escaped by a second backslash.
            sb.append("%" + Integer.toHexString(92) + "%" + Integer.toHexString(92));
        } else if (c == '\'') {
            // A single quote becomes %5c%27 and a double quote becomes %5c%22, each preceded by an
            // encoded backslash.
            sb.append("%" + Integer.toHexString(92) + "%" + Integer.toHexString(39));
        } else if (c == '"') {
            sb.append("%" + Integer.toHexString(92) + "%" + Integer.toHexString(34));
        } else if ((c != '\n') && (inputStr.charAt(loopIndex) <= '\u00ff')) {
            // Any other character up to 255 becomes % plus its lowercase hex code; newlines and
            // characters above 255 are dropped.
            sb.append("%" + Integer.toHexString(inputStr.charAt(loopIndex)));
        }
        loopIndex += 1;
      }
    return sb.toString();
    }

  /**
   * Shows "Connecting ..." in state 18 and starts a SyncThread to fetch internet scores; the left
   * soft key cancels it.
   */
  static void startConnectingScores() {
    TalroZo_2.gameScreen.serviceRepaints();
    statusText = "Connecting ...";
    TalroZo_2.state = 18;
    refreshScreen();
    loader = new SyncThread();
    loader.start();
  }

  /**
   * Same as startConnectingScores, but in state 14 with the credentials typed in the login and
   * password boxes.
   */
  static void startUploadAsUser() {
    TalroZo_2.gameScreen.serviceRepaints();
    statusText = "Connecting ...";
    TalroZo_2.state = 14;
    refreshScreen();
    loader = new SyncThread();
    loader.start();
  }

  /**
   * Uploads in state 14 with both credentials set to "guest".
   */
  static void startUploadAsGuest() {
    TalroZo_2.gameScreen.serviceRepaints();
    statusText = "Connecting ...";
    TalroZo_2.state = 14;
    refreshScreen();
    userName = "guest";
    password = "guest";
    loader = new SyncThread();
    loader.start();
  }

  /**
   * Shows the new-record screen (state 12) with the medal animation starting at frame 0; a failed
   * medal image load leaves medalsImage null.
   */
  static void showNewRecord() {
    LevelScreen.scatterStars();
    try {
        medalsImage =
        Image.createImage("/TalroZo/res/medals.png");
    } catch (Exception ignored) {
    }
    medalFrame = 0;
    medalTimer = 0;
    TalroZo_2.state = 12;
  }

  /**
   * Opens the two-row hall-of-fame menu (state 17) with the local row selected.
   */
  static void showHallOfFame() {
    scrollOffset = 0;
    TalroZo_2.state = 17;
  }

  /**
   * scrollOffset is cleared before selectLevel because selectLevel reads bestNames[scrollOffset]
   * for the name marquee.
   */
  static void showResult(int level, int mode) {
    netMode = mode;
    LevelScreen.scatterStars();
    scrollOffset = 0;
    selectLevel(level, mode);
    // Only local mode enters the rank view directly; mode 1 has already switched to state 18
    // through startConnectingScores.
    if (mode == 0) {
        TalroZo_2.state = 7;
    }
  }

  /**
   * Drops the three level-map images before play so their memory can be reclaimed.
   */
  static void freeLevelImages() {
    levelBgImage = null;
    levelFrame = null;
    selectorImage = null;
    TalroZo_2.midlet.shortGcPause();
  }

  /**
   * Paints a blank frame (state -1), loads the map images, then shows the map in state 2 with the
   * given level clamped and highlighted.
   */
  static void showLevelSelect(int level) {
    TalroZo_2.state = -1;
    TalroZo_2.gameScreen.serviceRepaints();
    TalroZo_2.midlet.longGcPause();
    LevelScreen.scatterStars();
    try {
      levelBgImage =
          Image.createImage("/TalroZo/res/level_select.png");
      levelFrame =
          Image.createImage("/TalroZo/res/level_select1.png");
      selectorImage =
          Image.createImage("/TalroZo/res/selector.png");
    } catch (Exception ignored) {
    }
    // Clamps, for example, a next level of 8 to 7, and builds the marquee text for the chosen
    // level.
    setLevelIndex(level);
    TalroZo_2.state = 2;
  }

  /**
   * Wraps the intro into the text panel below y 70 and shows it four lines at a time in state 8;
   * graphics must already be set, since wrapText measures with it.
   */
  static void showIntroStory() {
    wrapText(3, 73, screenWidth - 6, LevelScreen.PLAY_HEIGHT - 6, storyTexts[0], boldFont);
    TalroZo_2.state = 8;
  }

  /**
   * Credits start unscrolled with fadeAlpha at 255, while rain particles cover the whole screen.
   */
  static void showCredits() {
    scrollOffset = 0;
    fadeAlpha = 255;
    TalroZo_2.particles.spawnRain(0, 0, screenWidth, screenHeight, 700, 20);
    try {
      earthImage =
          Image.createImage("/TalroZo/res/earth.png");
    } catch (Exception ignored) {
    }
    TalroZo_2.state = 9;
  }

  /**
   * Opens the four-row options list (state 10) with the first row selected.
   */
  static void showOptions() {
    LevelScreen.scatterStars();
    scrollOffset = 0;
    TalroZo_2.state = 10;
  }

  /**
   * Paints one frame with the loading banner, which stays on screen while the long help text is
   * wrapped, then shows it in state 11.
   */
  static void showHelp() {
    TalroZo_2.gameScreen.serviceRepaints();
    loading = true;
    TalroZo_2.gameScreen.repaint();
    TalroZo_2.gameScreen.serviceRepaints();
    loading = false;
    LevelScreen.scatterStars();
    wrapText(1, 1, screenWidth - 2, screenHeight - 2,"Help :\n------\nStay on the magnetic road to keep your energy and finish the race in the given time\n\nControls :\n----------\n5 : Accelerate\n4 : Go Left\n6 : Go Right\n2 : Jump\n8 : Brake\n0 : Use Bonus\n1 : Jump Left\n3 : Jump Right\n7 : Jump Left\n9 : Jump Right\n\nBlue Bonus :\n------------\nEnergy : Reload your Energy\nDouble Jump : You can jump twice in the descending phase\nMirror : Reverse Lateral Commands\nTurbo : Double your speed\nMushroom : Catch mushrooms to recover your energy\n",boldFont);
    // Saves the state help was opened from, so leaving help returns to it.
    previousState = TalroZo_2.state;
    scrollOffset = 0;
    TalroZo_2.state = 11;
  }

  // Collects typed digits and reports when they end with one of the cheat codes
  boolean checkCheatCode(int keyCode) {
    // Key codes 48 to 57 are the character codes of the digits 0 to 9; any other key leaves
    // codeDigits unchanged.
    if ((keyCode >= 48) && (keyCode <= 57)) {
        codeDigits = codeDigits * 10 + (keyCode - 48);
        // Keeping eight digits bounds the next value at 999,999,999, which still fits in an int.
        codeDigits %= 100000000;
        // Compares only the last six or five digits typed, so a code is recognized whatever was
        // typed before it.
        if ((codeDigits % 1000000 == 253742) ||
            (codeDigits % 100000 == 32843) ||
            (codeDigits % 1000000 == 227653)) {
            return true;
        }
    }
    return false;
  }

  /**
   * Dispatches on TalroZo_2.state. Key code -6 is the left soft key and -7 the right soft key,
   * matching the icons paint draws in the bottom-left and bottom-right corners.
   */
  protected void keyPressed(int keyCode) {
    switch(TalroZo_2.state) {
      // Two rows wrap around: UP from row 0 gives (-1 + 2) % 2 = 1. The right soft key opens the
      // results with the row as the mode, 0 for local and 1 for internet.
      case 17:
        if (getGameAction(keyCode) == Canvas.UP) {
            scrollOffset -= 1;
        }
        if (getGameAction(keyCode) == Canvas.DOWN) {
            scrollOffset += 1;
        }
        scrollOffset = ((scrollOffset + 2) % 2);
        if (keyCode == -6) {
            returnToMenu();
        }
        if (keyCode == -7) {
            showResult(0, scrollOffset);
        }
        break;
      case 16:
        // Text viewer: the left soft key exits, and the right soft key pages down by four lines,
        // exiting only when the last line is already at the top.
        if ((keyCode == -6) || ((keyCode == -7) && (scrollOffset == lines.length - 1))) {
            returnToMenu();
        } else if (keyCode == -7) {
            scrollOffset += 4;
            if (scrollOffset >= lines.length) {
                scrollOffset = (lines.length - 1);
            }
        }
        if (getGameAction(keyCode) == Canvas.UP) {
            scrollOffset -= 1;
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
        }
        if (getGameAction(keyCode) == Canvas.DOWN) {
            scrollOffset += 1;
            if (scrollOffset >= lines.length) {
                scrollOffset = (lines.length - 1);
            }
        }
        break;
      // Same viewer as state 16, but exiting returns to the level map instead of the menu.
      case 15:
        if ((keyCode == -6) || ((keyCode == -7) && (scrollOffset == lines.length - 1))) {
            showLevelSelect(levelIndex);
        } else if (keyCode == -7) {
            scrollOffset += 4;
            if (scrollOffset >= lines.length) {
                scrollOffset = (lines.length - 1);
            }
        }
        if (getGameAction(keyCode) == Canvas.UP) {
            scrollOffset -= 1;
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
        }
        if (getGameAction(keyCode) == Canvas.DOWN) {
            scrollOffset += 1;
            if (scrollOffset >= lines.length) {
                scrollOffset = (lines.length - 1);
            }
        }
        break;
      // While connecting or uploading, only the left soft key works; it cancels the thread and
      // returns to the menu.
      case 18:
      case 14:
        if (keyCode == -6) {
            loader.cancel();
            loader = null;
            returnToMenu();
        }
        break;
      case 13:
        if (getGameAction(keyCode) == Canvas.UP) {
            scrollOffset -= 1;
        }
        if (getGameAction(keyCode) == Canvas.DOWN) {
            scrollOffset += 1;
        }
        // Three rows wrap around; changing the row resets the marquee, and row 2 (Continue) has no
        // marquee text.
        scrollOffset = ((scrollOffset + 3) % 3);
        messageTimer = 0;
        if (scrollOffset == 0) {
            scrollText = "Upload Score With Nickname : " + LevelScreen.bestNames[LevelScreen.rankSlot] + ". ";
        } else if (scrollOffset == 1) {
            scrollText = "Upload Score to Your Personnal MobiArena's Account With The Associated Nickname. ";
        }
        if (keyCode == -7) {
            if (scrollOffset == 0) {
                startUploadAsGuest();
            } else if (scrollOffset == 1) {
                showLoginEntry();
            } else if (scrollOffset == 2) {
                showLevelSelect(levelIndex);
            }
        }
        break;
      // Any key leaves the new-record screen for name entry.
      case 12:
        showNameEntry();
        break;
      case 11:
        if ((keyCode == -6) || ((keyCode == -7) && (scrollOffset == lines.length - 1))) {
            // Help returns to the menu if it was opened from there; from any other state it
            // resumes play.
            if (previousState == 1) {
                returnToMenu();
            } else {
                TalroZo_2.state = 3;
            }
        } else if (keyCode == -7) {
            scrollOffset += 4;
            if (scrollOffset >= lines.length) {
                scrollOffset = (lines.length - 1);
            }
        }
        if (getGameAction(keyCode) == Canvas.UP) {
            scrollOffset -= 1;
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
        }
        if (getGameAction(keyCode) == Canvas.DOWN) {
            scrollOffset += 1;
            if (scrollOffset >= lines.length) {
                scrollOffset = (lines.length - 1);
            }
        }
        break;
      case 10:
        if (getGameAction(keyCode) == Canvas.UP) {
            scrollOffset -= 1;
        }
        if (getGameAction(keyCode) == Canvas.DOWN) {
            scrollOffset += 1;
        }
        // Four rows wrap around; the sound and vibration toggles are saved at once, and row 3
        // deletes all saves.
        scrollOffset = ((scrollOffset + 4) % 4);
        if (keyCode == -6) {
            returnToMenu();
        }
        if (keyCode == -7) {
            if (scrollOffset == 0) {
                TalroZo_2.toggleSound();
                LevelScreen.saveOptions();
            } else if (scrollOffset == 1) {
                TalroZo_2.toggleVibra();
                LevelScreen.saveOptions();
            } else if (scrollOffset == 2) {
                showMainMenu();
            } else if (scrollOffset == 3) {
                LevelScreen.deleteAllSaves();
            }
        }
        break;
      // Keys are ignored until the credits fade has counted down to 0.
      case 9:
        if (fadeAlpha <= 0) {
            earthImage = null;
            showMainMenu();
        }
        break;
      case 8:
        // Play starts only when the last page is visible: with 10 lines, 4 shown per page,
        // scrollOffset must be at least 7, since 7 + 4 > 10.
        if ((scrollOffset + 4 > lines.length) && (keyCode == -7)) {
            TalroZo_2.state = 3;
        }
        if (getGameAction(keyCode) == Canvas.UP) {
            if (scrollOffset > 0) {
                scrollOffset -= 1;
            }
        }
        if (getGameAction(keyCode) == Canvas.DOWN) {
            // Scrolling down stops at two lines before the end.
            if (scrollOffset < lines.length - 2) {
                scrollOffset += 1;
            }
        }
        break;
      case 7:
        if (getGameAction(keyCode) == Canvas.UP) {
            scrollOffset -= 1;
        }
        if (getGameAction(keyCode) == Canvas.DOWN) {
            scrollOffset += 1;
        }
        // Rank view: rows 0 to 2 wrap around, and each change restarts the name marquee for the
        // selected rank.
        scrollOffset = ((scrollOffset + 3) % 3);
        nameScrollTimer = 0;
        if (LevelScreen.bestNames[scrollOffset] != null) {
            nameText = LevelScreen.bestNames[scrollOffset] + " ";
        } else {
            nameText = " ";
        }
        if (keyCode == -6) {
            returnToMenu();
        }
        // The right soft key moves to the next level's records, wrapping from level 7 back to 0.
        if (keyCode == -7) {
            selectLevel((selectedLevel + 1) % 8, netMode);
        }
        break;
      case 5:
        switch(LevelScreen.viewMode) {
          case 0:
            // Same last-page rule as the intro. Finishing the highest unlocked level unlocks one
            // more, up to 7, and saves it.
            if ((scrollOffset + 4 > lines.length) && (keyCode == -7)) {
                if ((LevelScreen.levelIndex == maxLevel) &&
                    (maxLevel < 7)) {
                    maxLevel += 1;
                    LevelScreen.saveOptions();
                }
                // After the last level the credits play; otherwise the map opens on the next
                // level, which setLevelIndex clamps to 7.
                if (LevelScreen.levelIndex == 7) {
                    showCredits();
                } else {
                    showLevelSelect(levelIndex + 1);
                }
            }
            if (getGameAction(keyCode) == Canvas.UP) {
                if (scrollOffset > 0) {
                    scrollOffset -= 1;
                }
            }
            if (getGameAction(keyCode) == Canvas.DOWN) {
                if (scrollOffset < lines.length - 2) {
                    scrollOffset += 1;
                }
            }
          break;
          case 1:
          case 2:
          default:
            return;
        }
        break;
      case 3:
        // Digit codes count only in view mode 0, and every key is still passed to the game.
        if ((LevelScreen.viewMode == 0) &&
            (checkCheatCode(keyCode))) {
            TalroZo_2.playSound(4, 1);
            TalroZo_2.gameData.changeState(6);
        }
        TalroZo_2.gameData.handleKey(keyCode, getGameAction(keyCode));
        break;
      case 2:
        // UP moves to the next level and DOWN to the previous; setLevelIndex then clamps the
        // result to 0 to 7.
        if (getGameAction(keyCode) == Canvas.UP) {
            levelIndex += 1;
        }
        if (getGameAction(keyCode) == Canvas.DOWN) {
            levelIndex -= 1;
        }
        setLevelIndex(levelIndex);
        if (keyCode == -6) {
            freeLevelImages();
            showMainMenu();
        }
        if (keyCode == -7) {
            // Level 0 in view mode 0 opens with the intro story instead of starting directly.
            if (LevelScreen.viewMode == 0) {
                if (levelIndex == 0) {
                    freeLevelImages();
                    TalroZo_2.gameData.loadLevel(0);
                    showIntroStory();
                    return;
                }
            }
            // Locked levels (above maxLevel) ignore the right soft key.
            if (levelIndex <= maxLevel) {
                freeLevelImages();
                TalroZo_2.gameData.startLevel(levelIndex);
            }
        }
        // A recognized code unlocks all eight levels in memory; nothing is saved here.
        if (checkCheatCode(keyCode)) {
            TalroZo_2.playSound(4, 1);
            maxLevel = 7;
        }
        break;
      case 1:
        if (getGameAction(keyCode) == Canvas.UP) {
            menuIndex -= 1;
        }
        if (getGameAction(keyCode) == Canvas.DOWN) {
            menuIndex += 1;
        }
        // Six entries wrap around. Selecting one frees the title image, which showMainMenu and
        // returnToMenu reload.
        menuIndex = ((menuIndex + 6) % 6);
        if (keyCode == -7) {
            titleImage = null;
            TalroZo_2.midlet.shortGcPause();
            // Arcade sets view mode 0 and Time Trial view mode 1 before the same level map opens.
            switch(menuIndex) {
              case 0:
                setPanel(0);
                showLevelSelect(levelIndex);
                break;
              case 1:
                setPanel(1);
                showLevelSelect(levelIndex);
                break;
              case 2:
                showHallOfFame();
                break;
              case 3:
                showOptions();
                break;
              case 4:
                showHelp();
                break;
              case 5:
                TalroZo_2.midlet.quit();
                break;
              case 666:
                setPanel(2);
            }
        }
        break;
    }
  }

  /**
   * During play, releases go to the game so it can end the key's effect; in state 5 a release
   * resets visibleEnd.
   */
  protected void keyReleased(int keyCode) {
    switch(TalroZo_2.state) {
      case 3:
        TalroZo_2.gameData.resetTilt(keyCode, getGameAction(keyCode));
        break;
      case 5:
        visibleEnd = 0;
    }
  }

  /**
   * Splits text into lines that fit in width pixels, stores them in lines and resets scrollOffset;
   * height is not used. For example, with 5-pixel characters, x 0 and width 20, "ab cd" gives "ab"
   * and "cd".
   */
  static void wrapText(int x, int y, int width, int height, String text, Font font) {
    graphics.setFont(font);
    scrollOffset = 0;
    int lineWidth = x;
    int lineStart = 0;
    int wordStart = 0;
    loopIndex = 0;
    Vector lineList = new Vector();
    while (loopIndex < text.length()) {
        // A break point is a space, a newline, or the position where the current word alone has
        // become too wide, which splits long words.
        if ((text.charAt(loopIndex) == ' ') || (text.charAt(loopIndex) == '\n') || (graphics.getFont().substringWidth(text, wordStart, loopIndex + 1 - wordStart) >= width)) {
            wordStart = loopIndex;
        }
        // lineWidth starts at x, so the test below compares it with x + width.
        lineWidth += graphics.getFont().substringWidth(text, loopIndex, 1);
        // When the line is full or a newline is reached, the text up to the last break point
        // becomes a line.
        if ((lineWidth >= x + width) || (text.charAt(loopIndex) == '\n')) {
            lineList.addElement(text.substring(lineStart, wordStart));
            // Scanning resumes just after the break point, so the space or newline there is
            // dropped and the cut characters are measured again on the next line.
            loopIndex = wordStart;
            lineStart = (wordStart + 1);
            lineWidth = x;
        }
        loopIndex += 1;
      }
    // Adds the remaining text; nothing is added if the text ended exactly at a line break.
    if (lineWidth != x) {
        lineList.addElement(text.substring(lineStart, loopIndex));
    }
    lines = new String[lineList.size()];
    for (loopIndex = 0; loopIndex < lineList.size(); loopIndex += 1) {
        lines[loopIndex] = (String)lineList.elementAt(loopIndex);
    }
    lineList.removeAllElements();
    Object cleared = null;
  }

  /**
   * Draws lines from scrollOffset up to maxLines of them, each font height + 2 pixels apart, and
   * sets visibleEnd. It also draws a pulsing square that signals whether more text follows.
   */
  static void drawTextLines(int x, int y, int width, int height, Font font, int maxLines) {
    graphics.setFont(font);
    // When the rest fits, a green square pulses in the bottom-right corner to mark the end;
    // otherwise an orange one pulses at the bottom center.
    if (scrollOffset + maxLines > lines.length) {
        graphics.setColor(0, 255, 0);
        visibleEnd = lines.length;
        graphics.fillRect(screenWidth - 6 - frameCounter % 5 / 2, screenHeight - 6 - frameCounter % 5 / 2, 1 + frameCounter % 5, 1 + frameCounter % 5);
    } else {
        graphics.setColor(255, 187, 55);
        visibleEnd = scrollOffset + maxLines;
        graphics.fillRect(screenWidth / 2 - frameCounter % 3 / 2, screenHeight - 4 - frameCounter % 3 / 2, 1 + frameCounter % 3, 1 + frameCounter % 3);
      }
    int lineY = y;
    graphics.setColor(255, 255, 0);
    // Anchor 20 is top-left.
    for (loopIndex = scrollOffset; loopIndex < visibleEnd; loopIndex += 1) {
        graphics.drawString(lines[loopIndex], x, lineY, 20);
        lineY += graphics.getFont().getHeight() + 2;
      }
  }

  /**
   * setColor(int) ignores the top byte of color, so only its low 24 bits choose the color.
   */
  static void fillColorRect(int x, int y, int width, int height, int color) {
    graphics.setColor(color);
    graphics.fillRect(x, y, width, height);
  }

  /**
   * Keeps the first Graphics for the static helpers, advances the frame counters, draws the screen
   * for the current state, and then draws the loading banner on top if it is set.
   */
  protected void paint(Graphics g) {
    Graphics screen = g;
    if(graphics == null) {
         LevelScreen.screenGraphics = graphics = screen;
         directGraphics = DirectUtils.getDirectGraphics(graphics);
      }

    // These counters advance on every paint, whatever the state, so the timers in screens that are
    // not showing keep counting.
    frameCounter += 1;
    messageTimer += 1;
    nameScrollTimer += 1;
    switch(TalroZo_2.state) {
      // Connecting screen: the text switches between yellow and green every 10 frames. Anchor 17
      // is top and horizontal center, 36 is bottom-left and 40 is bottom-right.
      case 18:
      case 14:
        graphics.setFont(plainFont);
        LevelScreen.drawSkyGradient();
        graphics.setColor(255, 255, 0);
        if (frameCounter / 10 % 2 == 0) {
            graphics.setColor(255, 255, 0);
        } else {
            graphics.setColor(0, 255, 0);
        }
        graphics.drawString(statusText, screenWidth / 2, centerY - graphics.getFont().getHeight() / 2, 17);
        graphics.drawImage(cancelIcon, 0, screenHeight - 1, 36);
        break;
      case 17:
        LevelScreen.drawSkyGradient();
        graphics.setColor(100, 255, 100);
        graphics.setFont(boldFont);
        graphics.drawString("Hall Of Fame", centerX, 5, 17);
        graphics.setColor(255, 255, 0);
        graphics.setFont(plainFont);
        lineHeight = (graphics.getFont().getHeight() + 5);
        // The highlight bar alternates between two colors on each frame, so it flickers under the
        // selected row.
        fillColorRect(0, 29 + scrollOffset * lineHeight, screenWidth - 1, graphics.getFont().getHeight() + 2, frameCounter % 2 == 0 ? -1996554240 : 1441660928);
        graphics.setColor(255, 255, 0);
        graphics.drawString("Local Scores", centerX, 30, 17);
        graphics.drawString("Internet Scores", centerX, 30 + lineHeight, 17);
        graphics.drawImage(selectIcon, screenWidth - 1, screenHeight - 1, 40);
        graphics.drawImage(menuIcon, 0, screenHeight - 1, 36);
        break;
      // Text viewer with 10 lines per page; the next icon is hidden when the last line is at the
      // top.
      case 16:
        LevelScreen.drawSkyGradient();
        drawTextLines(2, 2, screenWidth - 4, screenHeight - 4, boldFont, 10);
        graphics.drawImage(menuIcon, 0, screenHeight - 1, 36);
        if (scrollOffset != lines.length - 1) {
            graphics.drawImage(nextIcon, screenWidth - 1, screenHeight - 1, 40);
        }
        break;
      case 15:
        LevelScreen.drawSkyGradient();
        drawTextLines(2, 2, screenWidth - 4, screenHeight - 4, boldFont, 10);
        if (scrollOffset != lines.length - 1) {
            graphics.drawImage(nextIcon, screenWidth - 1, screenHeight - 1, 40);
        }
        break;
      case 13:
        LevelScreen.drawSkyGradient();
        graphics.setColor(255, 255, 0);
        graphics.setFont(plainFont);
        lineHeight = (graphics.getFont().getHeight() + 10);
        fillColorRect(0, 9 + scrollOffset * lineHeight, screenWidth - 1, graphics.getFont().getHeight() + 2, frameCounter % 2 == 0 ? -1996549888 : 1442775040);
        graphics.setColor(255, 255, 0);
        // After 8 paints the marquee rotates one character per frame. The clip limits it to the
        // width of the row's label, and for the first 5 paints the plain label shows instead.
        if ((messageTimer % 1 == 0) && (messageTimer >= 8)) {
            scrollText = scrollText.substring(1, scrollText.length()) + scrollText.substring(0, 1);
        }
        graphics.setClip(centerX - graphics.getFont().stringWidth("Upload Score") / 2, 10, graphics.getFont().stringWidth("Upload Score"), graphics.getFont().getHeight());
        if ((scrollOffset == 0) && (messageTimer >= 5)) {
            graphics.setFont(boldFont);
            graphics.drawString(scrollText, centerX - plainFont.stringWidth("Upload Score") / 2, 14, 20);
        } else {
            graphics.drawString("Upload Score", centerX - graphics.getFont().stringWidth("Upload Score") / 2, 10, 20);
        }
        graphics.setFont(plainFont);
        graphics.setClip(centerX - graphics.getFont().stringWidth("Update Account") / 2, 10 + lineHeight, graphics.getFont().stringWidth("Update Account"), graphics.getFont().getHeight());
        if ((scrollOffset == 1) && (messageTimer >= 5)) {
            graphics.setFont(boldFont);
            graphics.drawString(scrollText, centerX - plainFont.stringWidth("Update Account") / 2, 14 + lineHeight, 20);
        } else {
            graphics.drawString("Update Account", centerX - graphics.getFont().stringWidth("Update Account") / 2, 10 + lineHeight, 20);
        }
        graphics.setFont(plainFont);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawString("Continue", centerX, 10 + lineHeight * 2, 17);
        graphics.drawImage(selectIcon, screenWidth - 1, screenHeight - 1, 40);
        break;
      // "New Record" alternates between green on even frames, (0, 255, 0), and red on odd frames,
      // (255, 0, 0).
      case 12:
        LevelScreen.drawSkyGradient();
        graphics.setFont(plainFont);
        graphics.setColor(255 * (frameCounter % 2), 255 * ((frameCounter + 1) % 2), 0);
        graphics.drawString("New Record", centerX, 5, 17);
        graphics.setColor(0, 255, 0);
        graphics.drawString("Time : ", centerX, 64, 17);
        graphics.setColor(255, 255, 0);
        graphics.setFont(plainFont);
        graphics.drawString(LevelScreen.formatTime(LevelScreen.elapsedTicks), centerX, 87, 17);
        graphics.drawImage(nextIcon, screenWidth - 1, screenHeight - 1, 40);
        LevelScreen.drawImageWave(medalsImage, centerX - 11, 52, 22, 22, medalFrame, LevelScreen.rankSlot);
        graphics.setColor(255, 255, 255);
        medalTimer += 1;
        // Medal frame 0 holds for 10 paints and frames 1 to 3 for 3 paints each; the timer then
        // restarts.
        if (((medalFrame == 0) && (medalTimer % 10 == 0)) || ((medalFrame != 0) && (medalTimer % 3 == 0))) {
            medalFrame = ((medalFrame + 1) % 4);
            medalTimer = 0;
        }
        break;
      case 11:
        LevelScreen.drawStarfieldScene();
        drawTextLines(1, 1, screenWidth - 2, screenHeight - 2, boldFont, 10);
        graphics.drawImage(backIcon, 0, screenHeight - 1, 36);
        if (scrollOffset != lines.length - 1) {
            graphics.drawImage(nextIcon, screenWidth - 1, screenHeight - 1, 40);
        }
        break;
      // Options: the flags read 1 for On; each row is the current font height + 13 pixels below
      // the previous one.
      case 10:
        LevelScreen.drawStarfieldScene();
        lineHeight = (graphics.getFont().getHeight() + 13);
        fillColorRect(0, 4 + scrollOffset * lineHeight, screenWidth - 1, graphics.getFont().getHeight() + 2, frameCounter % 2 == 0 ? -1996554240 : 1442775040);
        graphics.setColor(255, 255, 0);
        graphics.setFont(plainFont);
        graphics.drawString("Sound : " + (TalroZo_2.soundOn == 1 ? "On" : "Off"), centerX, 5, 17);
        graphics.drawString("Vibra : " + (TalroZo_2.vibraOn == 1 ? "On" : "Off"), centerX, 5 + lineHeight, 17);
        graphics.drawString("Back To Title", centerX, 5 + lineHeight * 2, 17);
        graphics.drawString("Reset Score", centerX, 5 + lineHeight * 3, 17);
        graphics.drawImage(selectIcon, screenWidth - 1, screenHeight - 1, 40);
        graphics.drawImage(menuIcon, 0, screenHeight - 1, 36);
        break;
      // Credits: all text and the earth image move up by scrollOffset, and each text is drawn
      // twice, 1 pixel apart in a darker color, to give a shadow.
      case 9:
        LevelScreen.drawStarfieldScene();
        TalroZo_2.particles.updateAndDrawFalling(-fadeAlpha);
        // Anchor 33 is bottom and horizontal center; anchor 65 below is baseline and horizontal
        // center.
        graphics.drawImage(earthImage, centerX, 305 - scrollOffset - 1, 33);
        graphics.setColor(0, 90, 255);
        graphics.setFont(smallFont);
        graphics.drawString("Producer", centerX, 80 - scrollOffset, 65);
        graphics.drawString("Lead Artist", centerX, 140 - scrollOffset, 65);
        graphics.setFont(boldFont);
        graphics.setColor(255, 255, 0);
        graphics.drawString("Paul Mercer", centerX, 92 - scrollOffset, 65);
        graphics.drawString("Leo Varden", centerX, 152 - scrollOffset, 65);
        graphics.setColor(0, 50, 150);
        graphics.drawString("Orbit Games 2003", centerX + 1, 335 - scrollOffset + 1, 65);
        graphics.setColor(100, 155, 255);
        graphics.drawString("Orbit Games 2003", centerX, 335 - scrollOffset, 65);
        // Scrolls 1 pixel on even frames up to 230; odd frames and later frames count fadeAlpha
        // down. The fade is therefore at about 25 when scrolling stops and reaches 0 about 25
        // frames later.
        if ((frameCounter % 2 == 0) && (scrollOffset < 230)) {
            scrollOffset += 1;
        } else if (fadeAlpha > 0) {
            // The closing tune plays once, on the step from 1 to 0.
            if (fadeAlpha == 1) {
                TalroZo_2.playSound(10, 1);
            }
            fadeAlpha -= 1;
        }
        break;
      // Intro story: a backdrop strip above y 70, a black panel below it, and four text lines.
      case 8:
        LevelScreen.drawColorBar(LevelScreen.parisBackground, 3386111);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 70, screenWidth, LevelScreen.PLAY_HEIGHT);
        drawTextLines(3, 73, screenWidth - 6, LevelScreen.PLAY_HEIGHT - 6, boldFont, 4);
        break;
      case 7:
        LevelScreen.drawSkyGradient();
        graphics.setFont(boldFont);
        graphics.setColor(255, 0, 0);
        graphics.drawString("Lvl " + (selectedLevel + 1) + ": ", 2, 12, 68);
        // Reused as the x where the level-name marquee starts, 2 pixels after the "Lvl n: " label.
        lineHeight = (2 + graphics.getFont().stringWidth("Lvl " + (selectedLevel + 1) + ": "));
        graphics.setFont(smallFont);
        // The level name rotates every 3 paints, after 15, only if it is wider than the space left
        // on the line.
        if ((graphics.getFont().stringWidth(scrollText) >= screenWidth - lineHeight) && (messageTimer % 3 == 0) && (messageTimer >= 15)) {
            scrollText = scrollText.substring(1, scrollText.length()) + scrollText.substring(0, 1);
        }
        graphics.setColor(255, 255, 0);
        graphics.drawString(scrollText, lineHeight, 12, 68);
        graphics.drawImage(nextIcon, screenWidth, screenHeight - 1, 40);
        graphics.drawImage(menuIcon, 0, screenHeight - 1, 36);
        graphics.setFont(plainFont);
        graphics.setColor(0, 255, 50);
        if (netMode == 0) {
            graphics.drawString("Rank : ", 3, 50, 68);
        } else {
            graphics.drawString("Net Rank : ", 3, 50, 68);
        }
        // The rank digit and the pulse marker use a different color for each of the three ranks.
        if (scrollOffset == 0) {
            graphics.setColor(255, 255, 50);
        } else if (scrollOffset == 1) {
            graphics.setColor(200, 200, 200);
        } else {
            graphics.setColor(220, 180, 0);
        }
        graphics.fillRect(screenWidth / 2 - frameCounter % 3 / 2, screenHeight - 4 - frameCounter % 3 / 2, 1 + frameCounter % 3, 1 + frameCounter % 3);
        graphics.drawString("" + (scrollOffset + 1), screenWidth - 4, 50, 72);
        // A best time of 0 or less means no record, so "No Record Yet" is shown instead.
        if (LevelScreen.bestTimes[scrollOffset] > 0) {
            graphics.setColor(0, 255, 100);
            graphics.drawString("Name : ", 3, 70, 68);
            graphics.setColor(255, 255, 100);
            lineHeight = (screenWidth - 7 - graphics.getFont().stringWidth("Name : "));
            // A name too wide for the space right of "Name : " rotates every 2 paints after 7,
            // clipped to that space; a shorter name is right-aligned (anchor 72).
            if (graphics.getFont().stringWidth(LevelScreen.bestNames[scrollOffset]) > lineHeight) {
                if ((nameScrollTimer % 2 == 0) && (nameScrollTimer >= 7)) {
                    nameText = nameText.substring(1, nameText.length()) + nameText.substring(0, 1);
                }
                graphics.setClip(screenWidth - 4 - lineHeight, 0, lineHeight, screenHeight);
                graphics.drawString(nameText, screenWidth - 4 - lineHeight, 70, 68);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            } else {
                graphics.drawString(LevelScreen.bestNames[scrollOffset], screenWidth - 4, 70, 72);
            }
            graphics.setColor(50, 255, 150);
            graphics.drawString("Time : ", 3, 90, 68);
            graphics.setColor(255, 255, 150);
            graphics.drawString(LevelScreen.formatTime(LevelScreen.bestTimes[scrollOffset]), screenWidth - 4, 90, 72);
        } else {
            graphics.drawString("No Record Yet", 3, 70, 68);
        }
        break;
      // End-of-level story: the backdrop depends on LevelScreen.levelIndex, and the text panel
      // below y 70 shows four lines.
      case 5:
        switch(LevelScreen.viewMode) {
          case 0:
            // Levels 6 and 7 draw particle effects instead of a backdrop image.
            switch(LevelScreen.levelIndex) {
              case 0:
                LevelScreen.drawColorBar(LevelScreen.parisBackground, 3386111);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 70, screenWidth, LevelScreen.PLAY_HEIGHT);
                break;
              case 1:
                LevelScreen.drawColorBar(LevelScreen.moonBackground, 0);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 70, screenWidth, LevelScreen.PLAY_HEIGHT);
                break;
              case 2:
                LevelScreen.drawColorBar(LevelScreen.marsBackground, 11176072);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 70, screenWidth, LevelScreen.PLAY_HEIGHT);
                break;
              case 3:
                LevelScreen.drawBlackStarfield();
                graphics.drawImage(LevelScreen.asteroidBackground, 0, 60, 36);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 70, screenWidth, LevelScreen.PLAY_HEIGHT);
                break;
              case 4:
                LevelScreen.drawBlackStarfield();
                graphics.drawImage(LevelScreen.jupiterBackground1, 5, 10, 20);
                graphics.drawImage(LevelScreen.jupiterBackground2, 80, 15, 20);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 70, screenWidth, LevelScreen.PLAY_HEIGHT);
                break;
              case 5:
                LevelScreen.drawBlackStarfield();
                graphics.drawImage(frameCounter % 2 == 0 ? LevelScreen.cometBackground1 : LevelScreen.cometBackground2, screenWidth / 2, 35, 3);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 70, screenWidth, LevelScreen.PLAY_HEIGHT);
                break;
              case 6:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, screenWidth, 70);
                TalroZo_2.particles.spawnLevelBounds(screenWidth / 2, 35, 30);
                TalroZo_2.particles.updateAndDrawAttracted(6);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 70, screenWidth, LevelScreen.PLAY_HEIGHT);
                break;
              case 7:
                TalroZo_2.particles.spawnExplosion(0, 0, screenWidth, 70, -1000, 10);
                LevelScreen.drawStarfieldScene();
                TalroZo_2.particles.updateAndDraw();
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 70, screenWidth, LevelScreen.PLAY_HEIGHT);
                break;
            }
            drawTextLines(3, 73, screenWidth - 6, LevelScreen.PLAY_HEIGHT - 6, boldFont, 4);
            break;
          case 1:
          case 2:
          default:
            break;
        }
        break;
      // Game logic advances once per paint, so game speed follows the frame rate set by run.
      case 3:
        TalroZo_2.gameData.update();
        break;
      // Level map: yellow and dim lines frame it at the top and bottom.
      case 2:
        LevelScreen.drawStarfieldScene();
        graphics.setColor(255, 255, 0);
        graphics.drawLine(0, 12, screenWidth - 1, 12);
        graphics.setColor(150, 150, 0);
        graphics.drawLine(1, 13, screenWidth - 2, 13);
        graphics.setColor(150, 150, 0);
        graphics.drawLine(1, screenHeight - 18, screenWidth - 2, screenHeight - 18);
        graphics.setColor(255, 255, 0);
        graphics.drawLine(0, screenHeight - 17, screenWidth - 1, screenHeight - 17);
        graphics.setFont(boldFont);
        // A level name too wide for the screen is drawn from statusText and rotated every 3
        // frames; otherwise it is centered, or replaced by "Level Locked".
        if (graphics.getFont().stringWidth(levelNames[levelIndex]) >= screenWidth) {
            if (frameCounter % 3 == 0) {
                statusText = statusText.substring(1, statusText.length()) + statusText.substring(0, 1);
            }
            graphics.drawString(statusText, 0, 8, 68);
        } else {
            graphics.drawString(levelIndex <= maxLevel ? levelNames[levelIndex] : "Level Locked", screenWidth / 2, 8, 65);
        }
        graphics.drawImage(selectIcon, screenWidth - 1, screenHeight - 1, 40);
        if (levelBgImage != null) {
            graphics.drawImage(levelBgImage, screenWidth / 2, screenHeight - 11, 17);
        }
        graphics.drawImage(cancelIcon, 0, screenHeight - 1, 36);
        // Reads the highlighted level's x offset to decide which way selectorX moves.
        if (levelCoords[(levelIndex * 2)] >= screenWidth) {
            selectorX = ((selectorX + screenWidth) / 2);
        } else {
            selectorX /= 2;
        }
        if (frameCounter % 2 == 0) {
            // On even frames, path lines join the centers of each unlocked level's marker to the
            // next (offset + 8 is half of 16); with maxLevel 2 there are two lines, 0-1 and 1-2.
            for (loopIndex = 0; loopIndex < maxLevel; loopIndex += 1) {
                graphics.drawLine(11 + levelCoords[(loopIndex * 2)] + 8, 21 + levelCoords[(loopIndex * 2 + 1)] + 8, 11 + levelCoords[((loopIndex + 1) * 2)] + 8, 21 + levelCoords[((loopIndex + 1) * 2 + 1)] + 8);
            }
        }
        if (levelFrame != null) {
            graphics.drawImage(levelFrame, 11, 21, 20);
        }
        // Clipping to the highlighted 16x16 marker shows only part of the selector image.
        graphics.setClip(11 + levelCoords[levelIndex * 2], 21 + levelCoords[(levelIndex * 2 + 1)], 16, 16);
        if (selectorImage != null) {
            // Out of every 8 frames, frames 0 and 1 show the image's top 16 rows and frames 4 and
            // 5 its next 16 rows; the selector is hidden on the other frames.
            if (frameCounter % 8 <= 1) {
                graphics.drawImage(selectorImage, 11 + levelCoords[(levelIndex * 2)], 21 + levelCoords[(levelIndex * 2 + 1)], 20);
            } else if ((frameCounter % 8 >= 4) && (frameCounter % 8 <= 5)) {
                graphics.drawImage(selectorImage, 11 + levelCoords[(levelIndex * 2)], 21 + levelCoords[(levelIndex * 2 + 1)] - 16, 20);
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        break;
      // Main menu: a framed box three rows high, with the logo in the bottom-left corner and the
      // title on top.
      case 1:
        LevelScreen.drawStarfieldScene();
        graphics.drawImage(logoImage, 0, screenHeight - 1, 36);
        graphics.setFont(boldFont);
        lineHeight = (graphics.getFont().getHeight() + 1);
        boxHeight = (3 * lineHeight);
        // Rounds the box height up to an even number.
        boxHeight += (boxHeight % 2);
        boxWidth = 80;
        graphics.setColor(255, 255, 0);
        graphics.drawRect(centerX - boxWidth / 2 - 3, 67, boxWidth + 6, boxHeight + 9);
        graphics.setColor(50, 150, 255);
        graphics.fillRect(centerX - boxWidth / 2 - 2, 68, boxWidth + 4, boxHeight + 8);
        graphics.setColor(0, 20, 70);
        graphics.fillRect(centerX - boxWidth / 2, 71, boxWidth, boxHeight + 2);
        graphics.setColor(0, 0, 0);
        graphics.drawRect(centerX - boxWidth / 2, 71, boxWidth, boxHeight + 1);
        if (frameCounter % 2 == 0) {
            // The highlight stays on the row of the selection, but never lower than the third row.
            fillColorRect(centerX - boxWidth / 2, 72 + lineHeight * (menuIndex < 3 ? menuIndex : 2), boxWidth + 1, lineHeight + 1, -1426128896);
        } else {
            fillColorRect(centerX - boxWidth / 2, 72 + lineHeight * (menuIndex < 3 ? menuIndex : 2), boxWidth + 1, lineHeight + 1, 872349696);
        }
        // The clip shows three rows; past index 2 the list shifts up. For example, menuIndex 4
        // shifts by 2, so items 2 to 4 are visible.
        graphics.setClip(centerX - boxWidth / 2, 72, boxWidth, 3 * lineHeight + 1);
        for (loopIndex = 0; loopIndex < menuItems.length; loopIndex += 1) {
            if (loopIndex == menuIndex) {
                graphics.setColor(255, 255, 0);
            } else {
                graphics.setColor(220, 220, 220);
            }
            graphics.drawString(menuItems[loopIndex], centerX, 72 + (lineHeight * (loopIndex - (menuIndex < 3 ? 0 : menuIndex - 2)) + 1), 17);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(selectIcon, screenWidth - 1, screenHeight - 1, 40);
        if (titleImage != null) {
            graphics.drawImage(titleImage, centerX, 0, 17);
        }
        break;
      default:
        break;
    }
    // Drawn last so the banner covers any screen.
    if (loading) {
        graphics.setFont(plainFont);
        fillColorRect(0, centerY / 2 - graphics.getFont().getHeight() / 2 - 10, screenWidth, graphics.getFont().getHeight() + 20, -1440603614);
        graphics.setColor(255, 255, 0);
        graphics.drawString("Loading ...", screenWidth / 2, centerY / 2 - graphics.getFont().getHeight() / 2, 17);
    }
  }

  /**
   * Frame thread: opens the menu, then repaints until state 666, aiming for one frame every 25 ms;
   * any exception ends the loop silently.
   */
  public void run() {
    try
        {
          showMainMenu();

          mainLoop: 
            while(true) {
                     if (TalroZo_2.state == 666) {
                         break mainLoop;
                     }
                     frameStart = System.currentTimeMillis();
                     if (isShown()) {
                         // Turning the backlight on each frame keeps it lit while the canvas is
                         // shown.
                         DeviceControl.setLights(0, 100);
                         repaint();
                         serviceRepaints();
                       }
                     frameTime = System.currentTimeMillis() - frameStart;
                     // A frame that took longer than 25 ms still sleeps 1 ms, leaving time for
                     // other threads; otherwise the thread sleeps for the rest of the 25 ms.
                     if (frameTime > 25L)
                       Thread.sleep(1L);
                     else {
                         Thread.sleep(25L - frameTime);
                       }
                   }
          
        }
      catch (Exception ignored)
        {
        }
  }

  /**
   * Stores the play mode in LevelScreen.viewMode; the menu uses 0 for Arcade and 1 for Time Trial.
   */
  static void setPanel(int mode) {
    LevelScreen.viewMode = mode;
  }

  /**
   * The trailing space separates the end of the name from its start when the marquee rotates it; a
   * missing name becomes a single space.
   */
  static void setNameText(String name) {
    if (name != null) {
        nameText = name + " ";
    } else {
        nameText = " ";
    }
  }

  /**
   * Sets up the rank view for a level: the marquee text with a " - " separator, reset timers and
   * either local records or an internet fetch.
   */
  static void selectLevel(int level, int mode) {
    selectedLevel = level;
    // Locked levels show an unlock hint instead of their name.
    if (level <= maxLevel) {
        scrollText = levelNames[level] + " - ";
    } else {
        scrollText = "Unlock Level In Arcade Mode - ";
    }
    messageTimer = 0;
    nameScrollTimer = 0;
    // Mode 0 loads this level's local records and the name for the selected rank; mode 1 starts
    // the network fetch in state 18.
    if (mode == 0) {
        LevelScreen.loadLevelRecords(level);
        setNameText(LevelScreen.bestNames[scrollOffset]);
    } else if (mode == 1) {
        startConnectingScores();
      }
  }

  /**
   * Clamps the level to 0 to 7 (9 gives 7, -1 gives 0) and sets the map marquee text, with a
   * trailing separator for rotation.
   */
  static void setLevelIndex(int level) {
    if (level >= 8) {
        levelIndex = 7;
    } else if (level < 0) {
        levelIndex = 0;
    } else {
        levelIndex = level;
      }
    if (levelIndex > maxLevel) {
        statusText = "Level Locked";
    } else {
        statusText = levelNames[levelIndex] + " -  ";
      }
  }
}
