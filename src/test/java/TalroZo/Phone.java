package TalroZo;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts TalroZo_2 in MicroEmulator's headless phone, as its launcher does, and presses its keys.
 * The phone loads the game's classes in a class loader of its own, so the game is seen through
 * the class loader of the running MIDlet.
 */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static MIDlet midlet;

    /** Starts the MIDlet, or starts it anew in a fresh class loader over the same record stores. */
    static void start() {
        MIDlet before = midlet;
        if (MIDletBridge.getMicroEmulator() == null)
            Headless.main(new String[] {"TalroZo.TalroZo_2"});
        else
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        await(() -> MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet() != before);
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    static Class<?> type(String name) {
        try {
            return Class.forName("TalroZo." + name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static Object get(String type, String field) {
        try {
            Field f = type(type).getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(String type, String field) {
        return ((Number) get(type, field)).intValue();
    }

    static void set(String type, String field, Object value) {
        try {
            Field f = type(type).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a static method of the game's own classes. */
    static Object invoke(String type, String name, Object... args) {
        for (Method m : type(type).getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length)
                try {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
        throw new AssertionError("no method " + name);
    }

    static int state() {
        return getInt("TalroZo_2", "state");
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses and releases each key in turn, then waits until the phone has handled them. */
    static void press(int... keys) {
        DisplayAccess phone = display();
        for (int key : keys) {
            phone.keyPressed(key);
            phone.keyReleased(key);
        }
        CountDownLatch handled = new CountDownLatch(1);
        phone.getDisplay().callSerially(handled::countDown);
        try {
            handled.await(5, TimeUnit.SECONDS); // a quitting MIDlet handles no more
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void hold(int key) {
        display().keyPressed(key);
    }

    static void release(int key) {
        display().keyReleased(key);
    }

    /** Types a number on the keypad, one digit key at a time. */
    static void dial(String digits) {
        for (char c : digits.toCharArray())
            press(c);
    }

    /** Starts the MIDlet and opens level 1 in Time Trial. */
    static void startTimeTrial() {
        start();
        awaitState(1);
        press(DOWN, SELECT);
        awaitState(2);
        press(SELECT);
        awaitState(3);
    }

    /** Scrolls a story to its last page and confirms it. */
    static void readToEnd() {
        while (getInt("MainCanvas", "cursor") + 5 <= ((String[]) get("MainCanvas", "lineAr")).length)
            press(DOWN);
        press(SELECT);
    }

    /** Waits for the race to start, then holds 5 (accelerate) until the race screen is left. */
    static void raceToFinish() {
        awaitState(3);
        await(() -> getInt("GameData", "gameState") == 1);
        hold('5');
        await(() -> state() != 3);
        release('5');
    }

    /**
     * From the main menu: races a time trial on a level opened by the level-select cheat, and
     * names the new record, which leads to the upload choice.
     */
    static void newRecord(int level, String name) {
        press(DOWN, SELECT);
        awaitState(2);
        pickLevel(level);
        raceToFinish();
        awaitState(12);
        press(SELECT);
        awaitState(6);
        answer(name);
        awaitState(13);
    }

    /** In level select: unlocks every level with the cheat code, then opens the given one. */
    static void pickLevel(int level) {
        dial("253742");
        for (int i = 0; i < 8; i++)
            press(LEFT);
        for (int i = 0; i < level; i++)
            press(RIGHT);
        press(SELECT);
    }

    /** Answers the open text box with the given text and its OK command. */
    static void answer(String text) {
        TextBox box = (TextBox) get("MainCanvas", "textBox");
        await(() -> display().getCurrent() == box);
        box.setString(text);
        display().commandAction((Command) get("MainCanvas", "cmdOK"), box);
    }

    static String shownText() {
        return String.join(" ", (String[]) get("MainCanvas", "lineAr"));
    }

    /** Points the game's HTTP proxy at a port on this machine. */
    static void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out in state " + (midlet == null ? "-" : String.valueOf(state())));
            pause(20);
        }
    }

    static void awaitState(int s) {
        await(() -> state() == s);
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
