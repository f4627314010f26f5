package TalroZo;

import com.nokia.mid.sound.Sound;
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
 * Full-screen canvas that owns the menus, text screens and main loop. TalroZo_2.state selects
 * both the key handling and the paint branch: 1 menu, 2 level select, 3 play, 5 story between
 * levels, 6 name entry, 7 results, 8 prologue, 9 credits, 10 options, 11 help, 12 new record, 13
 * upload choice, 14 and 18 connecting, 15 and 16 scrolling text, 17 hall of fame, 19 login, 20
 * password. State 666 ends run().
 */
class MainCanvas extends FullCanvas implements Runnable, CommandListener {
    /**
     * Set only around the blocking repaint in showHelp. There the state is -1, no screen branch
     * matches, and paint falls through to the "Loading ..." overlay at its end.
     */
    static boolean loading = false;
    /**
     * Background network job. startDownload, startAccountUpload and startGuestUpload start a new
     * one; the left soft key on a connecting screen cancels it and drops the reference.
     */
    static NetworkThread worker;
    /**
     * Filled from the login box, or set to "guest" by startGuestUpload, before a worker is
     * started.
     */
    static String username;
    static String password;
    static int localRank;
    static String motd;
    static String loadUrl = "http://game.example/scorehub/talrozo/load_record.php";
    static String addUrl = "http://game.example/scorehub/talrozo/add_record.php";
    /**
     * One Sound per tone resource, in the order of the list in the constructor.
     */
    static Sound[] songs = new Sound[11];
    static InputStream[] songFiles = new InputStream[11];
    /**
     * Each buffer is allocated at 100 bytes, and the constructor reads at most that many bytes of
     * its tone into it.
     */
    static byte songsData[][] = new byte[11][];

    /**
     * Canvas size and its centre, halved with a right shift: a width of 128 gives XC 64.
     */
    static int W, H, XC, YC;
    /**
     * Rolling decimal record of the digit keys pressed, kept below 100000000 by checkCheatCode.
     */
    static int cheatDigits;
    /**
     * run() uses frameStart and frameTime to pace each frame to about 50 ms.
     */
    static long frameStart;
    static long frameTime;
    /**
     * Incremented once per paint. Its parity and small remainders set the blink phase of
     * highlights, cursors and page pulses.
     */
    static int mainLoopCount;

    static Image helpImg;
    static Image earthImg;
    static Image titleImg = null;
    static Image menuImg;
    static Image nextImg;
    static Image actionImg;
    static Image cancelImg;
    static Image backImg;
    static Image logoImg;

    /**
     * Medal sheet loaded by showNewRecord and released by showNameEntry. awardFrame cycles 0..3,
     * and awardLoop counts the frames since the last frame change.
     */
    static Image awardsImg;
    static int awardFrame;
    static int awardLoop;

    /**
     * Loaded by showLevelSelect only while still null, then kept for later visits.
     */
    static Image levelImg;
    static Image levelMapImg;
    static Image cursorImg;

    /**
     * Highlighted main-menu row, 0..5, wrapped with (sel + 6) % 6.
     */
    static int sel;
    /**
     * Level shown on the level select, held in 0..7 by setSelectedLevel.
     */
    static int currentLevel;

    /**
     * Highest unlocked level index. Levels above it show "Level Locked" and cannot be started.
     * Finishing the story of the level at lastLevel raises it by one, and the level-select digit
     * sequence sets it to 7.
     */
    static int lastLevel = 0;
    /**
     * Both are null until the first paint stores the canvas Graphics. wrapText, drawTextList and
     * fillQuad dereference them, so a paint must have run before any of them is called.
     */
    static DirectGraphics dgRast = null;
    static Graphics g = null;

    static TextBox textBox;
    /**
     * Shared by every TextBox built here; commandAction tells them apart by identity.
     */
    static Command cmdOK = new Command("OK", Command.OK, 1);
    static Command cmdBack = new Command("Back", Command.BACK, 1);
    /**
     * 0 for local scores, 1 for internet scores. It chooses between "Rank" and "Net Rank", and
     * whether prepareLevel loads local records or starts a download.
     */
    static int resultMode;
    /**
     * Reused by several screens and reset when each is entered. It is the first visible line on
     * text screens, the selected row on menus and the results screen, and the scroll offset in
     * pixels on the credits.
     */
    static int cursor;
    /**
     * Set by drawTextList to one past the last line it drew.
     */
    static int visibleEnd;
    /**
     * State that showHelp was called from. Leaving help goes back to the menu when it was 1, and
     * to play otherwise.
     */
    static int previousState;
    /**
     * 0 shows the help picture, 1 the wrapped help text.
     */
    static int helpPage;
    /**
     * Credits fade counter. It starts at 255 and drops by one per frame once the text has scrolled
     * past 91 pixels. Keys leave the credits only after it reaches 0.
     */
    static int fade;
    static String sChainCheatText;
    static int xOffset;
    /**
     * blinkCount and timer are frame counters reset when a screen or selection changes. Marquees
     * wait for them before scrolling: 5 and 8 frames on the upload choice, 15 and 7 on the results
     * screen.
     */
    static int blinkCount;
    static int timer;
    /**
     * scrollText and nameText are marquee strings that paint rotates by one character. Their
     * trailing separators keep the wrap-around readable.
     */
    static String scrollText;
    static String nameText;
    /**
     * Level whose records the results screen shows. The right soft key steps it with (resultLevel
     * + 1) % 8, so 7 wraps to 0.
     */
    static int resultLevel;
    /**
     * Corner buffers reused by every fillQuad call.
     */
    static int[] xPoints = new int[4];
    static int[] yPoints = new int[4];

    static Font smallBFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static Font mediumBFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    static Font largeBFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    static Font boldBFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /**
     * temp is a scratch value reused as a loop counter and as row height. width and menuHeight
     * size the main-menu box.
     */
    static int temp;
    static int width;
    static int menuHeight;

    /**
     * Map position of each of the 8 levels as x,y pairs relative to the map origin (9, 27). Level
     * n uses entries 2n and 2n+1, so level 1 sits at (49, -2).
     */
    static final int levelPlace[] = {4, 10, 49, -2, 119, 1, 64, 53, 0, 92, 44, 128, 80, 95, 125, 117};

    /**
     * Each frame it moves halfway toward W when the current level's map x reaches W, and otherwise
     * halves toward 0.
     */
    static int decalageCarte;
    /**
     * One name per level. The eight entries set the 0..7 range that setSelectedLevel enforces.
     */
    static final String levelText[] = {"Escape From Earth", "Roll On The Moon", "Martian River", "Asteroid Belt", "Jupiter & Beyond", "Ride The Comet", "The HyperSpace", "Great Attractor"};
    /**
     * Nine entries, one more than there are levels. showStory wraps entry 0 for the prologue.
     */
    static final String levelStory[] = {
            "While walking in the Champs de Mars, you receive a silver ball on the head and you fell asleep. The Ball appears in your dream and asks your help to find its way home through the universe ...",
            "You discovered a secret ramp on the northern side of the Eiffel Tower, which propels you directly on the moon !",
            "As you were rolling on the tranquility sea, you noticed a weird alignement of the moon with the Earth, Jupiter and the Sun. What could reside at the other side of this line ? The next step of your odyssey may be on Mars.",
            "You have awaken The Olympus Mons Volcano ! The erruption propelled you in the Asteroid Belt.\nGood Luck !",
            "You did pretty well. Jupiter is just in front of you. It's the last step of the line ... What could be after that ?",
            "You see a  black monolith with an old inscription on it : \"Comet Station - Terminus : The Great Attractor\"",
            "This crazy Comet left you at the entrance of a giant vortex. It should have been opened by the alignement of the heaven bodies. Don" + '\'' + "t feel afraid and get inside before it" + '\'' + "s too late",
            "Finally you found your way through the Hyperspace. Your quest touch to its end. Now you must drill the mistery of The Great Attractor !",
            "You have been swallowed by The Great Attractor ! Is that all ? A strange explosion is enlightening the heart of the Ball. The Attractor has rejected you in a Black and Empty space. Suddenly the Ball exploded into a lot of Galaxies, expanding life in a brand new universe ! Your quest has ended. You wake up in Paris with a strange feeling and some memories of a marvellous dream which inspire you a deep respect for life ... "
    };

    /**
     * Six entries matching sel 0..5. The menu box shows only three of them at a time.
     */
    static String menuListText[] = {"Arcade", "Time Trial", "Hall Of Fame", "Options", "Help", "Quit"};
    /**
     * Output of wrapText, one string per wrapped line. drawTextList reads it, and the text-screen
     * key handlers bound the cursor by its length.
     */
    static String lineAr[];
    /**
     * Static loop counter shared by urlEncode, drawTextList and paint, so none of these may run
     * inside another's loop.
     */
    static int i;
    /**
     * Marquee text for the level name on the level select, and the message on the connecting
     * screens.
     */
    static String bannerText;

    /**
     * Forces a paint and then sleeps 50 ms, so a state set just before a slow step (saving a
     * record, starting a network thread) is on screen first. The first serviceRepaints flushes any
     * paint that is already pending.
     */
    static void pauseFrame() {
        try {
            TalroZo_2.gameScreen.serviceRepaints();
            TalroZo_2.gameScreen.repaint();
            TalroZo_2.gameScreen.serviceRepaints();
            Thread.sleep(50);
        } catch (Exception e) {}
    }

    /**
     * Handles OK and Back from the TextBoxes. Each box sets its own state before it is shown, so
     * the state tells which box answered. OK on an empty box does nothing, except in the name box,
     * which fills in "no name ?" and waits for another try.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == cmdOK)
            switch (TalroZo_2.state) {
                case 6://enter name for score upload
                    if (textBox.getString().length() == 0)
                        textBox.setString("no name ?");
                    else {
                        //change the state to loading...
                        TalroZo_2.state = 14;
                        pauseFrame();
                        Display.getDisplay(TalroZo_2.midlet).setCurrent(this);
                        GameData.saveRecord(textBox.getString());
                        showUploadPrompt();
                    }
                    break;
                case 19://enter login for account update
                    if (textBox.getString().length() != 0) {
                        // The login is also kept in savedLogin so that showLoginBox pre-fills it
                        // when the box is reopened.
                        username = TalroZo_2.savedLogin = textBox.getString();
                        showPasswordBox();
                    }
                    break;

                case 20://enter password for account update
                    if (textBox.getString().length() != 0) {
                        // The password is also kept in savedPassword so that showPasswordBox pre-fills
                        // it. It is saved with the settings before the upload starts.
                        password = TalroZo_2.savedPassword = textBox.getString();
                        GameData.saveOptions();

                        // The canvas has to be current again before startAccountUpload paints the
                        // connecting screen on it.
                        Display.getDisplay(TalroZo_2.midlet).setCurrent(this);
                        startAccountUpload();
                    }
                    break;
            }
        if (c == cmdBack)
            switch (TalroZo_2.state) {
                // Back from the login box returns to the upload choice, and Back from the password
                // box reopens the login box.
                case 19:
                    Display.getDisplay(TalroZo_2.midlet).setCurrent(this);
                    showUploadPrompt();
                    break;
                case 20:
                    showLoginBox();
                    break;
            }
    }

    /**
     * Called when the canvas stops being shown. During play it calls GameData.openOptionsMenu
     * first. Sound is stopped in every state.
     */
    protected void hideNotify() {
        if (TalroZo_2.state == 3)
            GameData.openOptionsMenu();
        TalroZo_2.stopSound();
    }

    protected void showNotify() {}

    /**
     * Measures the screen and loads the images and tones. Loading failures are swallowed, so a
     * missing resource leaves its field null or its Sound unset instead of stopping start-up.
     */
    MainCanvas() {
        H = getHeight();
        W = getWidth();
        YC = H >> 1;
        XC = W >> 1;

        // One try covers all the images, so a failure leaves that image and every later one null.
        // The midlet's shortGcPause is called between loads.
        try {
            helpImg = Image.createImage("/TalroZo/res/help.png");
            titleImg = Image.createImage("/TalroZo/res/title.png");
            logoImg = Image.createImage("/TalroZo/res/mobigame.png");
            menuImg = Image.createImage("/TalroZo/res/bmenu.png");
            nextImg = Image.createImage("/TalroZo/res/bnext.png");
            TalroZo_2.midlet.shortGcPause();
            cancelImg = Image.createImage("/TalroZo/res/bcancel.png");
            actionImg = Image.createImage("/TalroZo/res/bselect.png");
            backImg = Image.createImage("/TalroZo/res/bback.png");
        } catch (Exception e) {}
        try {
            // The index in this list is the index into songs[]. The names are relative, so
            // getResourceAsStream resolves them inside this class's package.
            String song[] = {
                    "res/title.ott",//0
                    "res/go.ott",//1
                    "res/jump.ott",//2
                    "res/bonus.ott",//3
                    "res/bonux.ott",//4
                    "res/do.ott",//5
                    "res/extend.ott",//6
                    "res/loose.ott",//7
                    "res/endbonux.ott",//8
                    "res/loterie.ott",//9
                    "res/end.ott"//10
            };

            // For each tone: read up to 100 bytes, close the stream, build the Sound in tone
            // format, and register the midlet as its listener. One try covers the loop, so a
            // missing resource stops loading of that tone and every later one.
            for (temp = 0; temp < songsData.length; temp++) {
                songsData[temp] = new byte[100];
                songFiles[temp] = this.getClass().getResourceAsStream(song[temp]);
                songFiles[temp].read(songsData[temp], 0, songsData[temp].length);
                songFiles[temp].close();

                // The same bytes go to the constructor and again to init.
                songs[temp] = new Sound(songsData[temp], Sound.FORMAT_TONE);
                songs[temp].init(songsData[temp], Sound.FORMAT_TONE);
                songs[temp].setSoundListener(TalroZo_2.midlet);
            }

            TalroZo_2.midlet.shortGcPause();
        } catch (Exception e) {}
    }

    /**
     * Enters the main menu from scratch: reloads the title image if it was dropped, resets the
     * star background and highlights the first row.
     */
    static void showMainMenu() {

        TalroZo_2.midlet.shortGcPause();
        if (titleImg == null)
            try {
                titleImg = Image.createImage("/TalroZo/res/title.png");
            } catch (Exception e) {}
        GameData.initStars();
        TalroZo_2.midlet.shortGcPause();
        TalroZo_2.state = 1;
        sel = 0;

    }


    /**
     * Like showMainMenu, but keeps sel and the current stars, so the menu reopens on the row last
     * chosen.
     */
    static void returnToMenu() {
        TalroZo_2.midlet.shortGcPause();
        if (titleImg == null)
            try {
                titleImg = Image.createImage("/TalroZo/res/title.png");
            } catch (Exception e) {}
        TalroZo_2.state = 1;
    }

    /**
     * Opens a name TextBox of up to 30 characters for a new record and releases the medal sheet.
     * serviceRepaints first lets any pending canvas paint finish before the display changes.
     */
    static void showNameEntry() {
        TalroZo_2.gameScreen.serviceRepaints();
        TalroZo_2.state = 6;
        awardsImg = null;
        textBox = null;
        textBox = new TextBox("Enter Your Name :", null, 30, TextField.ANY);
        textBox.addCommand(cmdOK);
        textBox.setCommandListener(TalroZo_2.gameScreen);
        Display.getDisplay(TalroZo_2.midlet).setCurrent(textBox);
    }

    /**
     * Login box limited to 10 characters and pre-filled with the saved login. It has both OK and
     * Back.
     */
    static void showLoginBox() {
        TalroZo_2.gameScreen.serviceRepaints();
        TalroZo_2.state = 19;
        textBox = null;
        textBox = new TextBox("ScoreHub Login : ", null, 10, TextField.ANY);
        textBox.setString(TalroZo_2.savedLogin);
        textBox.addCommand(cmdOK);
        textBox.addCommand(cmdBack);
        textBox.setCommandListener(TalroZo_2.gameScreen);
        Display.getDisplay(TalroZo_2.midlet).setCurrent(textBox);
    }

    /**
     * Password box built the same way as the login box, pre-filled with the saved password. Back
     * from it reopens the login box.
     */
    static void showPasswordBox() {
        TalroZo_2.gameScreen.serviceRepaints();
        TalroZo_2.state = 20;
        textBox = null;
        textBox = new TextBox("Password : ", null, 10, TextField.ANY);
        textBox.setString(TalroZo_2.savedPassword);
        textBox.addCommand(cmdOK);
        textBox.addCommand(cmdBack);
        textBox.setCommandListener(TalroZo_2.gameScreen);
        Display.getDisplay(TalroZo_2.midlet).setCurrent(textBox);
    }

    /**
     * Upload choice. It starts on row 0 with that row's marquee text and blinkCount at 0, so the
     * plain label shows for 5 frames before the text scrolls in.
     */
    static void showUploadPrompt() {
        textBox = null;
        cursor = 0;
        blinkCount = 0;
        scrollText = "Upload Score With Nickname : " + GameData.recordNames[GameData.recordSlot] + ". ";
        TalroZo_2.state = 13;
    }

    /**
     * Percent-encodes a string for a query. Letters and digits pass through, and the euro sign
     * becomes %80. Backslash and both quote marks get an encoded backslash in front, so ' becomes
     * %5c%27. Other characters up to 255 become % plus lowercase hex, so a space is %20. Newlines
     * and characters above 255 are dropped. For example, "a b" gives "a%20b".
     */
    static String urlEncode(String in) {
        StringBuffer strBuf = new StringBuffer();
        for (i = 0; i < in.length(); i++) {
            char c = in.charAt(i);
            if ((c >= '0' && c <= '9') ||
                    (c >= 'A' && c <= 'Z') ||
                    (c >= 'a' && c <= 'z'))
                strBuf.append(c);
            else if (c == '\u20ac') //euro sign doesn't belong to ISO 8859-1 encoding and therefore has the wrong hex code
                strBuf.append("%80");
            else if (c == '\\')
                strBuf.append('%' + Integer.toHexString(0x5c) + '%' + Integer.toHexString(0x5c));
            else if (c == '\'')
                strBuf.append('%' + Integer.toHexString(0x5c) + '%' + Integer.toHexString(0x27));
            else if (c == '"')
                strBuf.append('%' + Integer.toHexString(0x5c) + '%' + Integer.toHexString(0x22));
            else if (c != '\n' && c <= 255)    //for all other ISO 8859-1 characters the resulting hex code is equal to the ASCII value
                strBuf.append('%' + Integer.toHexString(c));
        }
        return strBuf.toString();
    }


    /**
     * Shows the connecting screen in state 18. pauseFrame paints it before a new NetworkThread is
     * started.
     */
    static void startDownload() {
        TalroZo_2.gameScreen.serviceRepaints();
        bannerText = "Connecting ...";
        TalroZo_2.state = 18;
        pauseFrame();
        worker = new NetworkThread();
        worker.start();
    }

    /**
     * Same as startDownload but in state 14, with username and password already set from the text
     * boxes.
     */
    static void startAccountUpload() {
        TalroZo_2.gameScreen.serviceRepaints();
        bannerText = "Connecting ...";
        TalroZo_2.state = 14;
        pauseFrame();
        worker = new NetworkThread();
        worker.start();
    }

    /**
     * Same as startAccountUpload, but sets both credentials to "guest" before the worker starts.
     */
    static void startGuestUpload() {
        TalroZo_2.gameScreen.serviceRepaints();
        bannerText = "Connecting ...";
        TalroZo_2.state = 14;
        pauseFrame();
        username = "guest";
        password = "guest";
        worker = new NetworkThread();
        worker.start();
    }


    /**
     * New-record screen. If the medal sheet fails to load, awardsImg stays null. The animation
     * counters restart at 0.
     */
    static void showNewRecord() {
        GameData.initStars();
        try {
            awardsImg = Image.createImage("/TalroZo/res/medals.png");
        } catch (Exception e) {}
        awardFrame = 0;
        awardLoop = 0;

        TalroZo_2.state = 12;
    }


    /**
     * Hall of fame: row 0 is local scores, row 1 internet scores.
     */
    static void showHallOfFame() {
        cursor = 0;
        TalroZo_2.state = 17;
    }

    /**
     * Mode 0 loads local records and enters results (state 7). Mode 1 leaves the state to
     * startDownload, which sets 18. cursor is reset first because prepareLevel reads
     * recordNames[cursor].
     */
    static void showResultScreen(int lvl, int mode) {

        resultMode = mode;
        GameData.initStars();
        cursor = 0;
        prepareLevel(lvl, mode);
        if (mode == 0)
            TalroZo_2.state = 7;
    }


    static void freeMemory() {
        TalroZo_2.midlet.shortGcPause();
    }


    /**
     * Loads the map images once, clamps the requested level through setSelectedLevel (which also
     * sets bannerText), and enters state 2.
     */
    static void showLevelSelect(int fromLevel) {
        TalroZo_2.midlet.shortGcPause();
        GameData.initStars();
        try {
            if (levelImg == null)
                levelImg = Image.createImage("/TalroZo/res/level_select.png");
            if (levelMapImg == null)
                levelMapImg = Image.createImage("/TalroZo/res/level_select1.png");
            if (cursorImg == null)
                cursorImg = Image.createImage("/TalroZo/res/selector.png");
        } catch (Exception e) {}
        setSelectedLevel(fromLevel);
        TalroZo_2.state = 2;
    }


    /**
     * Wraps the prologue into the text area below GameData.midY and enters state 8. wrapText needs
     * the Graphics captured by the first paint.
     */
    static void showStory() {
        wrapText(3, GameData.midY + 3, W - 6, GameData.bottomHeight - 6, levelStory[0], mediumBFont);
        TalroZo_2.state = 8;

    }


    /**
     * Starts the credits with scroll offset 0 and fade 255, spawns particle rain over the whole
     * screen, and loads the earth image.
     */
    static void showCredits() {
        TalroZo_2.gameScreen.serviceRepaints();
        TalroZo_2.state = 9;
        cursor = 0;
        fade = 0xff;
        TalroZo_2.particles.spawnRain(0, 0, W, H, 700, 20);
        try {
            earthImg = Image.createImage("/TalroZo/res/earth.png");
        } catch (Exception e) {}

    }

    static void showOptions() {
        GameData.initStars();
        cursor = 0;
        TalroZo_2.state = 10;
    }

    /**
     * Remembers the calling state, then switches to state -1 and paints once with loading set, so
     * only the "Loading ..." overlay shows while the help text is wrapped. The help picture page
     * comes first (helpPage 0).
     */
    static void showHelp() {
        previousState = TalroZo_2.state;
        TalroZo_2.state = -1;

        TalroZo_2.gameScreen.serviceRepaints();

        loading = true;
        TalroZo_2.gameScreen.repaint();
        TalroZo_2.gameScreen.serviceRepaints();
        loading = false;
        GameData.initStars();

        wrapText(1, 1, W - 2, H - 2, "Help :\n------\nStay on the magnetic road to keep your energy and finish the race in the given time\n\nControls :\n----------\n5 : Accelerate\n4 : Go Left\n6 : Go Right\n2 : Jump\n8 : Brake\n0 : Use Bonus\n1 : Jump Left\n3 : Jump Right\n7 : Jump Left\n9 : Jump Right\n\nBlue Bonus :\n------------\nEnergy : Reload your Energy\nDouble Jump : You can jump twice in the descending phase\nMirror : Reverse Lateral Commands\nTurbo : Double your speed\nMushroom : Catch mushrooms to recover your energy\n", boldBFont);
        cursor = 0;
        helpPage = 0;
        TalroZo_2.state = 11;

    }


    // keeps the last typed digits and matches their tail against the cheat codes
    boolean checkCheatCode(int keyCode) {
        // Digit keys only (codes 48..57, ASCII '0' to '9'). Each digit shifts the record one
        // decimal place and adds itself, so 1 then 2 gives 12; the modulo keeps the last eight
        // digits. The method returns true when the last six digits equal either six-digit value or
        // the last five equal the five-digit one. Other keys leave the record unchanged.
        if (keyCode >= 48 && keyCode <= 57) {
            cheatDigits = cheatDigits * 10 + (keyCode - 48);
            cheatDigits %= 100000000;
            if (cheatDigits % 1000000 == 253742 || cheatDigits % 100000 == 32843 || cheatDigits % 1000000 == 227653) {
                return true;
            }
        }
        return false;
    }

    /**
     * Dispatches each key on the current state. -6, -7 and -5 are the FullCanvas left, right and
     * centre soft keys, and game actions give the direction keys.
     */
    protected void keyPressed(int keyCode) {
        switch (TalroZo_2.state) {
            case 1:


                // Up and down move the row, and the wrap turns up from row 0 into row 5.
                if (getGameAction(keyCode) == Canvas.UP)
                    sel--;
                if (getGameAction(keyCode) == Canvas.DOWN)
                    sel++;

                sel = (sel + 6) % 6;

                // The right soft key or centre key activates the row. Arcade sets game mode 0 and
                // Time Trial mode 1 before opening the level select.
                switch (keyCode) {
                    case -7:
                    case -5:
                        switch (sel) {
                            case 0:
                                setGameMode(0);

                                showLevelSelect(currentLevel);
                                break;
                            case 1:
                                setGameMode(1);
                                showLevelSelect(currentLevel);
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
                                setGameMode(2);
                                break;

                        }
                }

                break;

            case 2:

                // Up or right moves to the next level, and down or left to the previous one.
                // setSelectedLevel then clamps the result to 0..7 and refreshes the banner.
                if (((getGameAction(keyCode) == Canvas.UP)) || getGameAction(keyCode) == Canvas.RIGHT) {
                    currentLevel++;
                }
                if (((getGameAction(keyCode) == Canvas.DOWN)) || getGameAction(keyCode) == Canvas.LEFT) {
                    currentLevel--;
                }
                setSelectedLevel(currentLevel);
                if (keyCode == -6) {
                    freeMemory();
                    showMainMenu();
                }
                if (keyCode == -7 || keyCode == -5) {
                    // In arcade mode level 0 loads first and shows the prologue, and the
                    // prologue's select key then goes straight to play. Any other level starts
                    // only if it is unlocked.
                    if ((GameData.hudMode == 0) && (currentLevel == 0)) {
                        freeMemory();
                        TalroZo_2.gameData.loadLevel(0);
                        showStory();
                    } else if (currentLevel <= lastLevel) {
                        freeMemory();
                        TalroZo_2.gameData.startLevel(currentLevel);
                    }
                }
                // Digits are also fed to checkCheatCode here. A match unlocks all eight levels and
                // plays tone 4.
                if (checkCheatCode(keyCode)) {

                    TalroZo_2.playSound(4, 1);
                    lastLevel = 7;

                }


                break;

            case 3:
                // The digit check runs only in arcade mode and calls changeState(6) on a match.
                // Every key is then passed to handleKey with its game action.
                if (GameData.hudMode == 0)
                    if (checkCheatCode(keyCode))
                        TalroZo_2.gameData.changeState(6);

                TalroZo_2.gameData.handleKey(keyCode, getGameAction(keyCode));

                break;
            case 5://story
                switch (GameData.hudMode) {
                    case 0:
                        // The select key acts only once the last page is visible, that is when
                        // fewer than five lines remain below cursor.
                        if ((cursor + 5 > lineAr.length) && ((keyCode == -7) || (keyCode == -5))) {
                            // Only finishing the highest unlocked level raises lastLevel, capped
                            // at 7, and the new value is saved.
                            if (GameData.levelIndex == lastLevel && lastLevel < 7) {
                                lastLevel++;
                                GameData.saveOptions();
                            }
                            // Level 7 is the last, so its story leads to the credits. Otherwise
                            // the level select opens on the next level.
                            if (GameData.levelIndex == 7)
                                showCredits();
                            else
                                showLevelSelect(currentLevel + 1);
                        }

                        if (((getGameAction(keyCode) == Canvas.UP)) && (cursor > 0)) {
                            cursor--;
                        }
                        // Scrolling down stops while two lines still remain on screen.
                        if (((getGameAction(keyCode) == Canvas.DOWN)) && (cursor < lineAr.length - 2)) {
                            cursor++;
                        }
                        break;


                }
                break;

            case 7:

                if (((getGameAction(keyCode) == Canvas.UP))) {
                    cursor--;
                }
                if (((getGameAction(keyCode) == Canvas.DOWN))) {
                    cursor++;
                }

                // Ranks 0..2 wrap. The name marquee restarts for the newly selected rank.
                cursor = (cursor + 3) % 3;
                timer = 0;
                if (GameData.recordNames[cursor] != null)
                    nameText = GameData.recordNames[cursor] + " ";
                else
                    nameText = " ";

                if (keyCode == -6)
                    returnToMenu();
                // Shows the next level's records, wrapping 7 to 0. In internet mode this starts
                // another download.
                if (keyCode == -7) {
                    prepareLevel((resultLevel + 1) % 8, resultMode);

                }

                break;


            case 8:
                // The prologue ends on the select key once the last page is visible, going
                // straight into play.
                if ((cursor + 5 > lineAr.length) && ((keyCode == -7) || (keyCode == -5)))
                    TalroZo_2.state = 3;
                if (((getGameAction(keyCode) == Canvas.UP)) && (cursor > 0)) {
                    cursor--;
                }
                if (((getGameAction(keyCode) == Canvas.DOWN)) && (cursor < lineAr.length - 2)) {
                    cursor++;
                }
                break;
            case 9://credits

                // Keys are ignored until the fade has run out. The earth image is then released
                // and the menu rebuilt.
                if (fade <= 0) {

                    earthImg = null;
                    showMainMenu();
                }
                break;
            case 10://options
                if (((getGameAction(keyCode) == Canvas.UP))) {
                    cursor--;
                }
                if (((getGameAction(keyCode) == Canvas.DOWN))) {
                    cursor++;
                }
                // Four rows: sound, vibration, back to title, reset scores. Both toggles save the
                // options at once.
                cursor = (cursor + 4) % 4;
                if (keyCode == -6)
                    returnToMenu();

                if (keyCode == -7 || keyCode == -5) {
                    if (cursor == 0) {
                        TalroZo_2.toggleSound();
                        GameData.saveOptions();
                    } else if (cursor == 1) {
                        TalroZo_2.toggleVibra();
                        GameData.saveOptions();
                    } else if (cursor == 2) {
                        showMainMenu();
                    } else if (cursor == 3) {
                        GameData.deleteLevelStores();
                    }

                }
                break;
            case 11://help
                // Help exits on the left soft key, or on the right soft key when the text page is
                // already at its last line.
                if (((keyCode == -6)) || ((helpPage == 1) && (keyCode == -7) && (cursor == lineAr.length - 1))) {
                    if (previousState == 1)
                        returnToMenu();
                    else
                        TalroZo_2.state = 3;
                } else if ((keyCode == -7)) {
                    if (helpPage == 0)
                        helpPage = 1;
                    else {
                        // The right soft key pages forward four lines, clamped to the last line.
                        // With 10 lines and cursor at 8, 12 clamps to 9.
                        cursor += 4;
                        if (cursor >= lineAr.length)
                            cursor = lineAr.length - 1;
                    }
                }

                if ((helpPage == 1) && (getGameAction(keyCode) == Canvas.UP)) {
                    cursor--;
                    if (cursor < 0)
                        cursor = 0;
                }
                if ((helpPage == 1) && (getGameAction(keyCode) == Canvas.DOWN)) {
                    cursor++;
                    if (cursor >= lineAr.length) cursor = lineAr.length - 1;

                }
                break;
            case 12:

                // Any key leaves the new-record screen for name entry.
                showNameEntry();
                break;

            case 13:
                if (getGameAction(keyCode) == Canvas.UP) {
                    cursor--;
                }
                if (getGameAction(keyCode) == Canvas.DOWN) {
                    cursor++;
                }
                blinkCount = 0;
                // Three rows: guest upload, account upload, continue. Resetting blinkCount makes
                // the plain label show again before its marquee restarts.
                cursor = (cursor + 3) % 3;
                if (cursor == 0) {
                    scrollText = "Upload Score With Nickname : " + GameData.recordNames[GameData.recordSlot] + ". ";
                } else if (cursor == 1) {
                    scrollText = "Upload Score to Your Personnal ScoreHub's Account With The Associated Nickname. ";
                }

                if (keyCode == -7) {
                    if (cursor == 0)
                        startGuestUpload();
                    else if (cursor == 1)
                        showLoginBox();
                    else if (cursor == 2)
                        showLevelSelect(currentLevel);
                }
                break;

            case 14:
            case 18:
                // Only the left soft key works while connecting. It cancels the worker and returns
                // to the menu.
                if (keyCode == -6) {
                    worker.cancel();
                    worker = null;
                    returnToMenu();
                }
                break;

            case 15://text scrolling, back to level select
                // Same paging as the help text page, but leaving goes back to the level select.
                if (((keyCode == -6)) || ((keyCode == -7) && (cursor == lineAr.length - 1))) {
                    showLevelSelect(currentLevel);
                } else if ((keyCode == -7)) {
                    cursor += 4;
                    if (cursor >= lineAr.length)
                        cursor = lineAr.length - 1;
                }

                if ((getGameAction(keyCode) == Canvas.UP)) {
                    cursor--;
                    if (cursor < 0) cursor = 0;

                }
                if ((getGameAction(keyCode) == Canvas.DOWN)) {
                    cursor++;
                    if (cursor >= lineAr.length)
                        cursor = lineAr.length - 1;

                }
                break;

            case 16://text scrolling, back to menu
                // Same paging as state 15, but leaving goes back to the main menu.
                if (((keyCode == -6)) || ((keyCode == -7) && (cursor == lineAr.length - 1))) {
                    returnToMenu();
                } else if ((keyCode == -7)) {
                    cursor += 4;
                    if (cursor >= lineAr.length)
                        cursor = lineAr.length - 1;
                }

                if ((getGameAction(keyCode) == Canvas.UP)) {
                    cursor--;
                    if (cursor < 0) cursor = 0;

                }
                if ((getGameAction(keyCode) == Canvas.DOWN)) {
                    cursor++;
                    if (cursor >= lineAr.length)
                        cursor = lineAr.length - 1;

                }
                break;

            case 17://hall of fame
                if (getGameAction(keyCode) == Canvas.UP) {
                    cursor--;
                }
                if (getGameAction(keyCode) == Canvas.DOWN) {
                    cursor++;
                }
                // Two rows. Row 0 opens local results and row 1 internet results, both starting at
                // level 0.
                cursor = (cursor + 2) % 2;
                if (keyCode == -6)
                    returnToMenu();
                if (keyCode == -7) {
                    showResultScreen(0, cursor);
                }
                break;

        }
    }

    /**
     * Releasing a key during play clears tilt through resetTilt. In the story it resets
     * visibleEnd.
     */
    protected void keyReleased(int keyCode) {
        switch (TalroZo_2.state) {
            case 3:

                TalroZo_2.gameData.resetTilt(keyCode, getGameAction(keyCode));
                break;
            case 5:
                visibleEnd = 0;
                break;
        }
    }

    // splits the text into lines fitting the given width, stored in lineAr
    static void wrapText(int x, int y, int w, int h, String s, Font f) {
        // Sets the font on the shared Graphics so that its width measurements match what
        // drawTextList will draw. cursor is reset so the new text starts at its first line.
        g.setFont(f);
        cursor = 0;
        int lastX = x;
        int lineStart = 0;
        int lastSpace = 0;
        int pos = 0;
        Vector tab = new Vector();
        for (; pos < s.length(); pos++) {
            // lastSpace marks where the current line may break: at a space or newline, or wherever
            // the text since the last break already reaches w, so a word wider than w is split.
            if (s.charAt(pos) == ' ' || s.charAt(pos) == '\n' || g.getFont().substringWidth(s, lastSpace, pos - lastSpace + 1) >= w)
                lastSpace = pos;
            lastX += g.getFont().substringWidth(s, pos, 1);
            // The line ends at lastSpace when the next character passes x + w or is a newline. pos
            // rewinds to the break so the overflowing character is measured again on the next
            // line. With 5-pixel characters, x 0 and w 20, "ab cd ef" yields "ab", "cd" and "ef".
            if (lastX >= x + w || s.charAt(pos) == '\n') {
                tab.addElement(s.substring(lineStart, lastSpace));
                pos = lastSpace;
                lineStart = lastSpace + 1;
                lastX = x;
            }
        }


        // Adds the unfinished last line. An empty string adds nothing and leaves lineAr empty.
        if (lastX != x)
            tab.addElement(s.substring(lineStart, pos));
        lineAr = new String[tab.size()];
        for (int line = 0; line < tab.size(); line++) {
            lineAr[line] = (String) (tab.elementAt(line));
        }
        tab.removeAllElements();
    }

    /**
     * Draws linesPerScreen lines from cursor and sets visibleEnd to the first line not shown. A
     * green pulse at the bottom right marks the last page, and an orange one at the bottom centre
     * means more text follows.
     */
    static void drawTextList(int x, int y, int w, int h, Font font, int linesPerScreen) {
        g.setFont(font);
        if (cursor + linesPerScreen > lineAr.length) {
            g.setColor(0, 255, 0);
            visibleEnd = lineAr.length;
            // The pulse is a square 1 to 5 pixels wide, pulled back by half its size so it grows
            // around a fixed point.
            g.fillRect(W - 6 - (mainLoopCount % 5) / 2, H - 6 - (mainLoopCount % 5) / 2, 1 + mainLoopCount % 5, 1 + mainLoopCount % 5);
        } else {
            g.setColor(0xff, 0xbb, 0x37);
            visibleEnd = cursor + linesPerScreen;
            g.fillRect(W / 2 - (mainLoopCount % 3) / 2, H - 4 - (mainLoopCount % 3) / 2, 1 + mainLoopCount % 3, 1 + mainLoopCount % 3);
        }

        int currentY = y;
        g.setColor(0xff, 0xff, 0);

        for (i = cursor; i < visibleEnd; i++) {
            g.drawString(lineAr[i], x, currentY, Graphics.TOP | Graphics.LEFT);
            // Lines are spaced by the font height plus 2 pixels.
            currentY += g.getFont().getHeight() + 2;
        }
    }


    /**
     * Fills a rectangle through DirectGraphics with an ARGB colour, so the top byte is alpha and
     * 0x88ff0000 draws half-transparent red over what is already there. The corners run from (x, y
     * - 1) to (x + w, y + h - 2).
     */
    static void fillQuad(int x, int y, int w, int h, int color) {
        y -= 1;
        h -= 1;
        xPoints[0] = x;
        yPoints[0] = y;
        xPoints[1] = x;
        yPoints[1] = y + h;
        xPoints[2] = x + w;
        yPoints[2] = y + h;
        xPoints[3] = x + w;
        yPoints[3] = y;

        dgRast.fillPolygon(xPoints, 0, yPoints, 0, 4, color);
    }


    protected void paint(Graphics gra) {
        // The first paint captures the Graphics, shares it with GameData and wraps it for
        // DirectGraphics. The static draw helpers use these from then on.
        if (g == null) {
            GameData.graphics = gra;
            g = gra;
            dgRast = DirectUtils.getDirectGraphics(g);
        }
        // Counters that advance once per frame for every screen, including play.
        mainLoopCount++;
        blinkCount++;
        timer++;
        //SETTINGS MENU
        if (TalroZo_2.state == 10) {
            GameData.drawSpaceBackground();
            g.setColor(0xff, 0xff, 0);
            g.setFont(mediumBFont);
            // Rows are spaced by the font height plus 26. The highlight alternates between two
            // alpha levels each frame to blink.
            temp = g.getFont().getHeight() + 26;
            fillQuad(0, 34 + cursor * temp, W - 1, g.getFont().getHeight() + 2, (mainLoopCount % 2) == 0 ? 0x88ff0000 : 0x55ff0000);
            g.drawString("Sound : " + ((TalroZo_2.soundOn == 1) ? "On" : "Off"), XC, 35, Graphics.TOP | Graphics.HCENTER);
            g.drawString("Vibra : " + ((TalroZo_2.vibraOn == 1) ? "On" : "Off"), XC, 35 + temp, Graphics.TOP | Graphics.HCENTER);
            g.drawString("Back To Title", XC, 35 + temp * 2, Graphics.TOP | Graphics.HCENTER);
            g.drawString("Reset Score", XC, 35 + temp * 3, Graphics.TOP | Graphics.HCENTER);

            g.drawImage(actionImg, W - 1, H, Graphics.BOTTOM | Graphics.RIGHT);
            g.drawImage(menuImg, 0, H, Graphics.BOTTOM | Graphics.LEFT);

            return;
        }
        //HELP
        if (TalroZo_2.state == 11) {

            GameData.drawSpaceBackground();
            if (helpPage == 0)
                g.drawImage(helpImg, XC, YC, Graphics.VCENTER | Graphics.HCENTER);
            else
                drawTextList(1, 1, W - 2, H - 2, boldBFont, H / boldBFont.getHeight());

            g.drawImage(backImg, 0, H, Graphics.BOTTOM | Graphics.LEFT);

            // The next-page icon is hidden once the text page reaches its last line.
            if ((helpPage == 0) || (cursor != lineAr.length - 1))
                g.drawImage(nextImg, W - 1, H, Graphics.BOTTOM | Graphics.RIGHT);
            return;
        }
        //GAME
        if (TalroZo_2.state == 3) {
            // During play the whole frame is handed to gameData.update.
            TalroZo_2.gameData.update();
            return;
        }

        //AWARDS
        if (TalroZo_2.state == 12) {
            GameData.drawSkyGradient();
            g.setFont(mediumBFont);
            g.setColor(0xff * (mainLoopCount % 2), 0xff * ((mainLoopCount + 1) % 2), 0);
            g.drawString("New Record", XC, 5, Graphics.TOP | Graphics.HCENTER);

            GameData.drawFrame(awardsImg, XC - 11, 80, 22, 22, awardFrame, GameData.recordSlot);
            g.setColor(0, 0xff, 0);
            g.setFont(mediumBFont);
            g.drawString("Time : ", XC, 120, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xff, 0xff, 0);
            g.setFont(largeBFont);
            g.drawString(GameData.formatTime(GameData.elapsed), XC, 150, Graphics.TOP | Graphics.HCENTER);

            g.drawImage(nextImg, W, H - 1, Graphics.BOTTOM | Graphics.RIGHT);
            awardLoop++;
            // Frame 0 is held for 10 frames and frames 1..3 for 3 each, so a full medal cycle
            // lasts 19 frames.
            if ((awardFrame == 0 && awardLoop % 10 == 0) || (awardFrame != 0 && awardLoop % 3 == 0)) {
                awardFrame = (awardFrame + 1) % 4;
                awardLoop = 0;
            }
            return;
        }

        //LEVEL SELECT
        if (TalroZo_2.state == 2) {
            GameData.drawSpaceBackground();
            g.setColor(255, 255, 0);
            g.drawLine(0, 22, W - 1, 22);
            g.setColor(150, 150, 0);
            g.drawLine(1, 23, W - 2, 23);

            g.setColor(150, 150, 0);
            g.drawLine(1, H - 18, W - 2, H - 18);
            g.setColor(255, 255, 0);
            g.drawLine(0, H - 17, W - 1, H - 17);
            g.setFont(mediumBFont);
            // A level name too wide for the screen is drawn as a marquee, rotated one character
            // every third frame.
            if (g.getFont().stringWidth(levelText[currentLevel]) >= W) {
                if (mainLoopCount % 3 == 0) {
                    bannerText = bannerText.substring(1, bannerText.length()) + bannerText.substring(0, 1);
                }
                g.drawString(bannerText, 0, 18, Graphics.BASELINE | Graphics.LEFT);

            } else
                g.drawString(currentLevel <= lastLevel ? levelText[currentLevel] : "Level Locked", W / 2, 18, Graphics.BASELINE | Graphics.HCENTER);


            g.drawImage(actionImg, W - 1, H, Graphics.BOTTOM | Graphics.RIGHT);
            g.drawImage(levelImg, W / 2, H - 3, Graphics.BOTTOM | Graphics.HCENTER);
            g.drawImage(cancelImg, 0, H, Graphics.BOTTOM | Graphics.LEFT);

            // Eases decalageCarte toward W or toward 0 by halving the gap each frame.
            if (levelPlace[currentLevel * 2] >= W)
                decalageCarte = (decalageCarte + W) / 2;
            else
                decalageCarte /= 2;

            // path between the unlocked levels, blinking
            if ((mainLoopCount % 2) == 0) {
                // Line i joins level i to level i + 1 through their centres (16 pixels into each
                // 32-pixel cell), so lastLevel lines link levels 0..lastLevel.
                for (i = 0; i < lastLevel; i++) {
                    g.drawLine(9 + levelPlace[i * 2] + 16, 27 + levelPlace[i * 2 + 1] + 16,
                            9 + levelPlace[(i + 1) * 2] + 16, 27 + levelPlace[(i + 1) * 2 + 1] + 16);
                }
            }
            g.drawImage(levelMapImg, 9, 27, Graphics.TOP | Graphics.LEFT);
            // The selector is clipped to the current level's 32x32 cell. On frames 0-1 of every 8
            // it shows the image's top 32 rows, and on frames 4-5 it is drawn 32 pixels higher so
            // its next 32 rows show. Other frames draw nothing, which makes it blink.
            g.setClip(9 + levelPlace[currentLevel * 2], 27 + levelPlace[currentLevel * 2 + 1], 32, 32);
            if (mainLoopCount % 8 <= 1)
                g.drawImage(cursorImg, 9 + levelPlace[currentLevel * 2], 27 + levelPlace[currentLevel * 2 + 1], Graphics.TOP | Graphics.LEFT);
            else if (mainLoopCount % 8 >= 4 && mainLoopCount % 8 <= 5)
                g.drawImage(cursorImg, 9 + levelPlace[currentLevel * 2], 27 + levelPlace[currentLevel * 2 + 1] - 32, Graphics.TOP | Graphics.LEFT);

            // The clip is restored so that later drawing is not cut off.
            g.setClip(0, 0, W, H);
            return;
        }
        //MAIN MENU
        if (TalroZo_2.state == 1) {
            if (titleImg != null)
                g.drawImage(titleImg, XC, 0, Graphics.TOP | Graphics.HCENTER);
            gra.drawImage(logoImg, 0, H, Graphics.BOTTOM | Graphics.LEFT);

            g.setFont(boldBFont);

            // Row height is the font height plus 1. The box holds three rows, rounded up to an
            // even height.
            temp = g.getFont().getHeight() + 1;
            menuHeight = 3 * temp;
            menuHeight += menuHeight % 2;
            width = 100;

            g.setColor(255, 255, 0);
            g.drawRect(XC - width / 2 - 3, 130, width + 6, menuHeight + 9);
            fillQuad(XC - width / 2 - 2, 132, width + 4, menuHeight + 8, 0x77005aff);
            // While sel < 3 the highlight sits on row sel. After that it stays on the third row
            // and the list scrolls instead.
            if ((mainLoopCount % 2) == 0)
                fillQuad(XC - width / 2, 135 + temp * (sel < 3 ? sel : 2), width, temp + 1, 0xaaff0000);
            else
                fillQuad(XC - width / 2, 135 + temp * (sel < 3 ? sel : 2), width, temp + 1, 0x33ff0000);

            // Clipped to the three visible rows, so items pushed out of the window are cut.
            g.setClip(XC - width / 2, 135, width, 3 * temp + 1);
            for (i = 0; i < menuListText.length; i++) {
                if (i == sel) {
                    g.setColor(0xff, 0xff, 0x00);
                } else {
                    g.setColor(0xdd, 0xdd, 0xdd);
                }

                // Items shift up by sel - 2 once sel passes 2. With sel 4, items 2, 3 and 4 fill
                // the three rows.
                g.drawString(menuListText[i], XC, 136 + (temp * (i - (sel < 3 ? 0 : sel - 2)) + 1), Graphics.TOP | Graphics.HCENTER);
            }
            g.setClip(0, 0, W, H);
            g.drawImage(actionImg, W - 1, H, Graphics.BOTTOM | Graphics.RIGHT);
            return;
        }

        //CREDITS
        if (TalroZo_2.state == 9) {
            GameData.drawSpaceBackground();
            TalroZo_2.particles.updateAndDrawFalling(-fade);

            if (earthImg != null)
                g.drawImage(earthImg, XC, 450 - cursor - 1, Graphics.VCENTER | Graphics.HCENTER);

            g.setColor(0, 0x5a, 0xff);
            g.setFont(smallBFont);
            g.drawString("Producer", XC, 210 - cursor, Graphics.BASELINE | Graphics.HCENTER);
            g.drawString("Lead Artist", XC, 280 - cursor, Graphics.BASELINE | Graphics.HCENTER);
            g.setFont(mediumBFont);
            g.setColor(0xff, 0xff, 0);
            g.drawString("Jordan Blake", XC, 230 - cursor, Graphics.BASELINE | Graphics.HCENTER);
            g.setFont(largeBFont);
            g.drawString("Sam Carter", XC, 305 - cursor, Graphics.BASELINE | Graphics.HCENTER);
            g.setColor(0, 0x32, 0x96);
            g.drawString("Orbit Works 2003", XC + 1, 545 - cursor + 1, Graphics.BASELINE | Graphics.HCENTER);
            g.setColor(0x64, 0x9b, 0xff);
            g.drawString("Orbit Works 2003", XC, 545 - cursor, Graphics.BASELINE | Graphics.HCENTER);
            if (cursor < 346)
                cursor = cursor + 1;

            // The fade starts once the text has scrolled past 91 pixels and takes 255 frames,
            // about 13 seconds at the 50 ms pace. The final tone plays when it reaches 50.
            if (cursor > 91 && fade > 0) {
                if (fade == 50)
                    TalroZo_2.playSound(10, 1);
                fade = fade - 1;
            }
            return;
        }

        //UPLOAD CHOICE
        if (TalroZo_2.state == 13) {
            GameData.drawSkyGradient();
            g.setColor(255, 255, 0);
            g.setFont(largeBFont);
            temp = g.getFont().getHeight() + 10;
            fillQuad(0, 9 + cursor * temp, W - 1, g.getFont().getHeight() + 2, (mainLoopCount % 2) == 0 ? 0x88ff1100 : 0x55ff0000);
            g.setColor(255, 255, 0);
            // After 8 frames the marquee rotates one character every frame.
            if (blinkCount >= 8)
                scrollText = scrollText.substring(1, scrollText.length()) + scrollText.substring(0, 1);
            // Each row is clipped to the width of its large-font label, so a selected row's
            // smaller marquee text shows only inside that box after 5 frames.
            g.setClip(XC - g.getFont().stringWidth("Upload Score") / 2, 10, g.getFont().stringWidth("Upload Score"), g.getFont().getHeight());
            if (cursor == 0 && blinkCount >= 5) {
                g.setFont(mediumBFont);
                g.drawString(scrollText, XC - mediumBFont.stringWidth("Upload Score") / 2, 14, Graphics.LEFT | Graphics.TOP);
            } else
                g.drawString("Upload Score", XC - g.getFont().stringWidth("Upload Score") / 2, 10, Graphics.LEFT | Graphics.TOP);
            g.setFont(largeBFont);
            g.setClip(XC - g.getFont().stringWidth("Update Account") / 2, 10 + temp, g.getFont().stringWidth("Update Account"), g.getFont().getHeight());
            if (cursor == 1 && blinkCount >= 5) {
                g.setFont(mediumBFont);
                g.drawString(scrollText, XC - mediumBFont.stringWidth("Update Account") / 2, 14 + temp, Graphics.LEFT | Graphics.TOP);
            } else
                g.drawString("Update Account", XC - g.getFont().stringWidth("Update Account") / 2, 10 + temp, Graphics.LEFT | Graphics.TOP);
            g.setFont(largeBFont);
            g.setClip(0, 0, W, H);

            g.drawString("Continue", XC, 10 + temp * 2, Graphics.TOP | Graphics.HCENTER);
            g.drawImage(actionImg, W - 1, H - 1, Graphics.BOTTOM | Graphics.RIGHT);
            return;
        }

        //RESULTS
        if (TalroZo_2.state == 7) {
            GameData.drawSkyGradient();
            g.setFont(mediumBFont);
            g.setColor(255, 0, 0);
            g.drawString("Lvl " + (resultLevel + 1) + ": ", 2, 20, Graphics.BASELINE | Graphics.LEFT);

            temp = g.getFont().stringWidth("Lvl " + (resultLevel + 1) + ": ") + 2;
            // The level name scrolls only when it is wider than the space after the "Lvl n:"
            // label, once every third frame after 15 frames.
            if (g.getFont().stringWidth(scrollText) >= W - temp && blinkCount % 3 == 0 && blinkCount >= 15)
                scrollText = scrollText.substring(1, scrollText.length()) + scrollText.substring(0, 1);
            g.setColor(255, 255, 0);
            g.drawString(scrollText, temp, 20, Graphics.BASELINE | Graphics.LEFT);

            g.drawImage(nextImg, W, H - 1, Graphics.BOTTOM | Graphics.RIGHT);
            g.drawImage(menuImg, 0, H - 1, Graphics.BOTTOM | Graphics.LEFT);

            g.setFont(largeBFont);
            g.setColor(0, 255, 50);
            if (resultMode == 0)
                g.drawString("Rank : ", 3, 60, Graphics.BASELINE | Graphics.LEFT);
            else
                g.drawString("Net Rank : ", 3, 60, Graphics.BASELINE | Graphics.LEFT);
            // Ranks 1 to 3 each get their own colour for the number and the pulse.
            if (cursor == 0)
                g.setColor(255, 255, 50);
            else if (cursor == 1)
                g.setColor(200, 200, 200);
            else
                g.setColor(220, 180, 0);
            g.fillRect(W / 2 - (mainLoopCount % 3) / 2, H - 4 - (mainLoopCount % 3) / 2, 1 + mainLoopCount % 3, 1 + mainLoopCount % 3);
            g.drawString("" + (cursor + 1), W - 4, 60, Graphics.BASELINE | Graphics.RIGHT);

            // A time above 0 means the rank has an entry; otherwise "No Record Yet" is shown.
            if (GameData.recordTimes[cursor] > 0) {
                g.setColor(0, 255, 100);
                g.drawString("Name : ", 3, 85, Graphics.BASELINE | Graphics.LEFT);

                g.setColor(255, 255, 100);
                temp = W - 7 - g.getFont().stringWidth("Name : ");
                // Names wider than their field scroll inside a clip every second frame, after 7
                // frames.
                if (g.getFont().stringWidth(GameData.recordNames[cursor]) > temp) {
                    if (timer % 2 == 0 && timer >= 7)
                        nameText = nameText.substring(1, nameText.length()) + nameText.substring(0, 1);
                    g.setClip(W - 4 - temp, 0, temp, H);
                    g.drawString(nameText, W - 4 - temp, 85, Graphics.BASELINE | Graphics.LEFT);
                    g.setClip(0, 0, W, H);
                } else
                    g.drawString(GameData.recordNames[cursor], W - 4, 85, Graphics.BASELINE | Graphics.RIGHT);

                g.setColor(50, 255, 150);
                g.drawString("Time : ", 3, 110, Graphics.BASELINE | Graphics.LEFT);
                g.setColor(255, 255, 150);
                g.drawString(GameData.formatTime(GameData.recordTimes[cursor]), W - 4, 110, Graphics.BASELINE | Graphics.RIGHT);
            } else {
                g.drawString("No Record Yet", 3, 85, Graphics.BASELINE | Graphics.LEFT);
            }
            return;
        }
        //STORY BETWEEN LEVELS
        if (TalroZo_2.state == 5) {
            // Only hudMode 0 has a story screen. In other modes this state draws nothing.
            switch (GameData.hudMode) {
                case 0:
                    // Backdrop depends on the level just finished. The text area below midY is
                    // cleared to black before the lines are drawn.
                    switch (GameData.levelIndex) {
                        case 0:
                            GameData.drawBackground(GameData.parisImage, 3318527);
                            g.setColor(0, 0, 0);
                            g.fillRect(0, GameData.midY, W, GameData.bottomHeight);
                            break;
                        case 1:
                            GameData.drawBackground(GameData.moonImage, 0);
                            g.setColor(0, 0, 0);
                            g.fillRect(0, GameData.midY, W, GameData.bottomHeight);
                            break;
                        case 2:
                            GameData.drawBackground(GameData.marsImage, 10322061);
                            g.setColor(0, 0, 0);
                            g.fillRect(0, GameData.midY, W, GameData.bottomHeight);
                            break;
                        case 3:
                            GameData.drawNightSky();
                            g.drawImage(GameData.asteroidImage, XC, GameData.midY - 10, Graphics.BOTTOM | Graphics.HCENTER);
                            g.setColor(0, 0, 0);
                            g.fillRect(0, GameData.midY, W, GameData.bottomHeight);
                            break;
                        case 4:
                            GameData.drawNightSky();
                            g.drawImage(GameData.jupiter1Image, 5, 10, Graphics.TOP | Graphics.LEFT);
                            g.drawImage(GameData.jupiter2Image, 130, 35, Graphics.TOP | Graphics.LEFT);
                            g.setColor(0, 0, 0);
                            g.fillRect(0, GameData.midY, W, GameData.bottomHeight);
                            break;
                        case 5:
                            GameData.drawNightSky();
                            g.drawImage(mainLoopCount % 2 == 0 ? GameData.comet1Image : GameData.comet2Image, W / 2, GameData.midY / 2, Graphics.VCENTER | Graphics.HCENTER);
                            g.setColor(0, 0, 0);
                            g.fillRect(0, GameData.midY, W, GameData.bottomHeight);
                            break;
                        case 6:
                            g.setColor(0, 0, 0);
                            g.fillRect(0, 0, W, GameData.midY);
                            TalroZo_2.particles.spawnLevelBounds(W / 2, GameData.midY / 2, 30);
                            TalroZo_2.particles.updateAndDrawAttracted(6);
                            g.setColor(0, 0, 0);
                            g.fillRect(0, GameData.midY, W, GameData.bottomHeight);
                            break;
                        case 7:
                            TalroZo_2.particles.spawnExplosion(0, 0, W, GameData.midY, -1000, 10);
                            GameData.drawSpaceBackground();
                            TalroZo_2.particles.updateAndDraw();
                            g.setColor(0, 0, 0);
                            g.fillRect(0, GameData.midY, W, GameData.bottomHeight);
                            break;
                    }
                    // The story text is shown five lines per page, matching the five-line test in
                    // the story key handler.
                    drawTextList(3, GameData.midY + 3, W - 6, GameData.bottomHeight - 6, mediumBFont, 5);
                    break;
            }
            return;
        }
        //PROLOGUE
        if (TalroZo_2.state == 8) {
            // The prologue uses the level 0 backdrop and the same five-line text area as the
            // story.
            GameData.drawBackground(GameData.parisImage, 3318527);
            g.setColor(0, 0, 0);
            g.fillRect(0, GameData.midY, W, GameData.bottomHeight);
            drawTextList(3, GameData.midY + 3, W - 6, GameData.bottomHeight - 6, mediumBFont, 5);
            return;
        }
        //CONNECTING
        if (TalroZo_2.state == 14 || TalroZo_2.state == 18) {
            GameData.drawSkyGradient();
            g.setColor(255, 255, 0);
            // The message switches between yellow and green every 10 frames.
            if (mainLoopCount / 10 % 2 == 0)
                g.setColor(255, 255, 0);
            else
                g.setColor(0, 255, 0);
            g.setFont(mediumBFont);
            g.drawString(bannerText, W / 2, YC - g.getFont().getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
            g.drawImage(cancelImg, 0, H - 1, Graphics.BOTTOM | Graphics.LEFT);
            return;
        }
        //TEXT SCROLLING
        if (TalroZo_2.state == 15) {
            GameData.drawSkyGradient();
            // Both text-scroll states fit as many lines as the screen height allows. 16 also shows
            // the menu icon for its left-soft-key exit.
            drawTextList(2, 2, W - 4, H - 4, boldBFont, H / boldBFont.getHeight());
            if (cursor != lineAr.length - 1)
                g.drawImage(nextImg, W - 1, H - 1, Graphics.BOTTOM | Graphics.RIGHT);
            return;
        }
        if (TalroZo_2.state == 16) {
            GameData.drawSkyGradient();
            drawTextList(2, 2, W - 4, H - 4, boldBFont, H / boldBFont.getHeight());
            g.drawImage(menuImg, 0, H - 1, Graphics.BOTTOM | Graphics.LEFT);
            if (cursor != lineAr.length - 1)
                g.drawImage(nextImg, W - 1, H - 1, Graphics.BOTTOM | Graphics.RIGHT);
            return;
        }
        //HALL OF FAME
        if (TalroZo_2.state == 17) {
            GameData.drawSkyGradient();
            g.setColor(100, 255, 100);
            g.setFont(mediumBFont);
            g.drawString("Hall Of Fame", XC, 5, Graphics.TOP | Graphics.HCENTER);
            g.setFont(largeBFont);
            g.setColor(255, 255, 0);
            temp = g.getFont().getHeight() + 10;
            // Row height is the font height plus 10, matching the two rows that the state 17 key
            // handler wraps over.
            fillQuad(0, 49 + cursor * temp, W - 1, g.getFont().getHeight() + 2, (mainLoopCount % 2) == 0 ? 0x88ff0000 : 0x55ff0000);
            g.drawString("Local Scores", XC, 50, Graphics.TOP | Graphics.HCENTER);
            g.drawString("Internet Scores", XC, 50 + temp, Graphics.TOP | Graphics.HCENTER);
            g.drawImage(actionImg, W - 1, H - 1, Graphics.BOTTOM | Graphics.RIGHT);
            g.drawImage(menuImg, 0, H - 1, Graphics.BOTTOM | Graphics.LEFT);
            return;
        }
        // Reached only when no screen branch returned, as during showHelp's state -1.
        if (loading) {
            g.setFont(largeBFont);
            fillQuad(0, YC - g.getFont().getHeight() / 2 - 10, W, g.getFont().getHeight() + 20, 0xaa000000);
            g.setColor(255, 255, 0);
            g.drawString("Loading ...", W / 2, YC - g.getFont().getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Opens the main menu, then paints one frame per pass until the state becomes 666. Any
     * exception ends the loop silently.
     */
    public void run() {
        try {
            showMainMenu();
            while (TalroZo_2.state != 666) {
                frameStart = System.currentTimeMillis();
                repaint();
                serviceRepaints();
                frameTime = System.currentTimeMillis() - frameStart;
                // A 20 ms frame sleeps 30 ms, keeping the 50 ms pace. A frame longer than 50 ms
                // still sleeps 25 ms before the next one.
                if (frameTime > 50) {
                    Thread.sleep(25);
                    continue;
                }
                Thread.sleep(50 - frameTime);
            }
        } catch (Exception e) {}
    }

    static void setGameMode(int mode) {
        GameData.hudMode = mode;
    }

    /**
     * Sets up a results page for a level. A locked level shows the unlock hint instead of its
     * name. Mode 0 loads local records and starts the name marquee for the rank at cursor; mode 1
     * starts a download.
     */
    static void prepareLevel(int level, int mode) {
        resultLevel = level;
        if (level <= lastLevel)
            scrollText = levelText[level] + " - ";
        else
            scrollText = "Unlock Level In Arcade Mode - ";
        blinkCount = 0;
        timer = 0;
        if (mode == 0) {
            GameData.loadLevelRecords(level);
            setNameText(GameData.recordNames[cursor]);
        } else if (mode == 1) {
            startDownload();
        }
    }

    /**
     * A null name becomes a single space, so the marquee never holds null.
     */
    static void setNameText(String name) {
        if (name != null)
            nameText = name + " ";
        else
            nameText = " ";
    }

    /**
     * Clamps a level to 0..7, so 9 becomes 7 and -1 becomes 0, and sets the banner: "Level Locked"
     * above lastLevel, otherwise the name with a separator so the marquee loops.
     */
    static void setSelectedLevel(int level) {
        if (level >= 8)
            currentLevel = 7;
        else if (level < 0)
            currentLevel = 0;
        else
            currentLevel = level;
        if (currentLevel > lastLevel)
            bannerText = "Level Locked";
        else
            bannerText = levelText[currentLevel] + " -  ";
    }
}
