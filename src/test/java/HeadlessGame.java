import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Boots the suite in MicroEmulator's headless host, the way Headless.main does, with memory RMS.
 * The MIDlet's classes come from MicroEmulator's own class loader, so they are reached by name.
 */
public class HeadlessGame {
    final Common host;

    HeadlessGame() throws Exception {
        // Headless keeps its host in a private field, so the field is read by reflection instead
        // of going through Headless.main.
        host = (Common) get(new Headless(), "emulator");
        // Both class folders go on the MIDlet's class path, and the manifest supplies the suite's
        // properties. Memory RMS lets restarts within this host share records.
        host.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclasspath", "target/classes", "--appclasspath", "target/test-classes",
                        "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "GameApp")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        start();
    }

    /** Starts a new MIDlet of the suite in the same host, so that RMS carries over. */
    void start() {
        // Starting a MIDlet also ends the one that is running.
        host.initMIDlet(true);
    }

    /** Ends the MIDlet as the host does and starts it again in the same host, keeping RMS. */
    void restart() throws Exception {
        stop();
        start();
    }

    void restartLoaded() throws Exception {
        restart();
        // canvas() is null until the new MIDlet has set its screen, so that is checked first.
        waitFor("the game data", () -> canvas() != null && Boolean.TRUE.equals(get(canvas(), "assetsLoaded")));
    }

    MIDlet app() {
        return MIDletBridge.getCurrentMIDlet();
    }

    Object canvas() {
        return get(app(), "screen");
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(app()).getDisplayAccess();
    }

    Displayable current() {
        return display().getCurrent();
    }

    /** Presses and releases a key the way the host delivers it, then lets the game loop run. */
    void key(int code) throws InterruptedException {
        // The pauses let the game loop see the key held and then released; keys sent back to back
        // may be missed.
        display().keyPressed(code);
        Thread.sleep(80);
        display().keyReleased(code);
        Thread.sleep(120);
    }

    /** Picks an item of the current List by its text, as the host's select key does. */
    void choose(String item) {
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(item)) {
                // The item must be selected before SELECT_COMMAND, because the MIDlet reads the
                // selection from the list.
                list.setSelectedIndex(i, true);
                display().commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError(item + " not in the list");
    }

    /** Runs the command of the current screen that carries this label. */
    void command(String label) {
        Displayable d = current();
        // getCommands is not public, so it is reached through call.
        for (Object c : (java.util.Vector<?>) call(d, "getCommands")) {
            if (((Command) c).getLabel().equals(label)) {
                display().commandAction((Command) c, d);
                return;
            }
        }
        throw new AssertionError(label + " is no command of " + d);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    void waitFor(String what, Check check) throws Exception {
        // The check polls every 20 ms for up to 10 s. A failure reports the current screen and,
        // when there is a canvas, its gameState.
        long end = System.currentTimeMillis() + 10000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + " on " + current() + (canvas() == null ? "" : " in state " + get(canvas(), "gameState")));
            Thread.sleep(20);
        }
    }

    /** Boots the suite and waits for the "press a key" screen. */
    static HeadlessGame loaded() throws Exception {
        final HeadlessGame g = new HeadlessGame();
        // Boolean.TRUE.equals also covers a null field before loading has started.
        g.waitFor("the game data", () -> Boolean.TRUE.equals(get(g.canvas(), "assetsLoaded")));
        return g;
    }

    /** Boots the suite, opens the main menu, starts a new game and enters the start room. */
    static HeadlessGame inRoom() throws Exception {
        HeadlessGame g = loaded();
        // FIRE leaves the "press a key" screen for the main menu.
        g.key(FIRE);
        g.newGame();
        return g;
    }

    void newGame() throws Exception {
        waitFor("the main menu", () -> current() instanceof javax.microedition.lcdui.List);
        // String 31 is the "New game" entry of the main menu.
        choose(text(31));
        waitFor("the welcome screen", () -> state() == 28);
        key(FIRE);
        waitFor("the start room", () -> state() == 3);
    }

    /**
     * Key codes as the host delivers them: the arrow keys, the select key and the right soft key.
     */
    static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, MENU = -7;

    int state() {
        return (Integer) get(canvas(), "gameState");
    }

    String text(int id) {
        return (String) call(app(), "getString", id);
    }

    /** The message lines shown in the lower panel. */
    String message() {
        StringBuilder sb = new StringBuilder();
        // The page lines are joined without separators and trimmed, so the spacing inside a
        // message depends on how the lines were split.
        for (Object line : (Object[]) get(canvas(), "pageLines")) sb.append(line);
        return sb.toString().trim();
    }

    /** The open popup list. */
    java.util.List<String> list() {
        java.util.List<String> items = new ArrayList<String>();
        Object[] all = (Object[]) get(canvas(), "listItems");
        // Only the first listSize entries are live; the array may hold stale items after them.
        for (int i = 0; i < (Integer) get(canvas(), "listSize"); i++) items.add(all[i].toString());
        return items;
    }

    String room() {
        return ((String[]) get(canvas(), "roomNames"))[(Integer) get(canvas(), "currentRoom")];
    }

    /** Moves to the verb category with this caption and opens its list. */
    void open(String caption) throws Exception {
        // At most six presses, which covers every category once, then the caption is checked.
        for (int i = 0; i < 6 && !caption.equals(get(canvas(), "captionText")); i++) key(RIGHT);
        if (!caption.equals(get(canvas(), "captionText"))) throw new AssertionError("no category " + caption);
        key(FIRE);
        waitFor("the list", () -> !list().isEmpty());
    }

    /** Moves down the open list to this name and picks it. */
    void pick(String name) throws Exception {
        // The cursor moves by DOWN presses until the game's selected index matches.
        int at = list().indexOf(name);
        if (at < 0) throw new AssertionError(name + " is not in " + list());
        while ((Integer) get(canvas(), "selected") != at) key(DOWN);
        key(FIRE);
    }

    /** Opens a category, picks a name and waits for the answer, which it returns. */
    String verb(String caption, String name) throws Exception {
        open(caption);
        pick(name);
        // An answer ends on the message screen (28), back in the room (3) or on the end dialog
        // (25).
        waitFor("an answer", () -> state() == 28 || state() == 3 || state() == 25);
        return message();
    }

    /** Dismisses the message shown. */
    void next() throws Exception {
        key(FIRE);
        waitFor("the room", () -> state() != 28);
    }

    /**
     * Ends the game as the host does. The host ends the current MIDlet when it starts the next
     * one, and the game then saves into whichever RMS is current, so each test ends its own.
     */
    void stop() throws Exception {
        // Only a running GameApp is destroyed, because after an exit the current MIDlet may be
        // null or some other MIDlet.
        if (app() != null && app().getClass().getName().equals("GameApp")) MIDletBridge.getMIDletAccess(app()).destroyApp(true);
    }

    static Object get(Object o, String name) {
        try {
            // When the target is a Class, its static field is reached.
            Field f = field(o instanceof Class ? (Class<?>) o : o.getClass(), name);
            return f.get(o instanceof Class ? null : o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object o, String name, Object value) {
        try {
            Field f = field(o instanceof Class ? (Class<?>) o : o.getClass(), name);
            f.set(o instanceof Class ? null : o, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        // The search walks superclasses because getDeclaredField does not see inherited fields.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // Look in the superclass.
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object call(Object o, String name, Object... args) {
        Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Only the name and the number of arguments are matched, so the first such
                // overload found is the one invoked.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(o instanceof Class ? null : o, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        // The invoked method's own exception becomes the cause, which lets callers
                        // test its type.
                        throw new RuntimeException(e.getCause());
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(name);
    }
}
