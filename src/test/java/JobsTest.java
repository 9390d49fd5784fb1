/*
 * Plays the shipped game through the headless host, one feature per test: the splash, the menu
 * screens, verb categories and room scripts, inventory actions, walking, timers, sprite scripts,
 * sound, saving and continuing, the end dialog, the soft-key menu, settings, exit, host pause and
 * score entry. Each test boots its own game, steps it with key presses, list choices and commands,
 * and waits on gameState or the current Displayable. It reads the canvas's fields by reflection,
 * and the @After hook destroys the MIDlet. The gameState numbers are the ones the waits name, such
 * as 3 for the room and 28 for a message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;

/** One test a job, played through the shipped data in the headless host. */
public class JobsTest {
    HeadlessGame g;

    @After
    public void stopGame() throws Exception {
        if (g != null) g.stop();
    }

    /**
     * Reads the text of a Form's first item, which the screens checked here build as a StringItem;
     * any other first item fails the cast.
     */
    static String formText(Object form) {
        return ((StringItem) ((Form) form).get(0)).getText();
    }

    /**
     * Copies a List's entries in order so they compare directly with Arrays.asList.
     */
    static java.util.List<String> items(Object list) {
        java.util.List<String> items = new java.util.ArrayList<String>();
        for (int i = 0; i < ((List) list).size(); i++) items.add(((List) list).getString(i));
        return items;
    }

    Object canvas() {
        return g.canvas();
    }

    @Test
    public void startShowsSplashLoadingThenKeyOpensMenu() throws Exception {
        // Built directly instead of through loaded, so screenState 7 and the splash can be seen
        // before assets finish loading.
        g = new HeadlessGame();
        assertEquals(7, HeadlessGame.get(canvas(), "screenState"));
        g.waitFor("the splash", () -> HeadlessGame.get(canvas(), "backgroundImage") != null);
        // The splash image is 176 pixels wide and shows while assetsLoaded is still false.
        assertEquals(176, ((javax.microedition.lcdui.Image) HeadlessGame.get(canvas(), "backgroundImage")).getWidth());
        assertFalse("the splash shows before loading", Boolean.TRUE.equals(HeadlessGame.get(canvas(), "assetsLoaded")));
        g.waitFor("loading", () -> Boolean.TRUE.equals(HeadlessGame.get(canvas(), "assetsLoaded")));
        // Loading ends at 100 percent and leaves the press-a-key image in progressBar before FIRE
        // opens the menu.
        assertEquals(100, HeadlessGame.get(canvas(), "loadPercent"));
        assertNotNull("press a key image", HeadlessGame.get(canvas(), "progressBar"));
        g.key(HeadlessGame.FIRE);
        g.waitFor("the menu", () -> g.current() instanceof List);
        assertEquals("Adventure", ((List) g.current()).getTitle());
        assertEquals(Arrays.asList("New game", "Instructions", "Settings", "About", "Exit"), items(g.current()));
    }

    @Test
    public void mainMenuScreensShowTheirTextAndGoBack() throws Exception {
        g = HeadlessGame.loaded();
        g.key(HeadlessGame.FIRE);
        g.choose("Instructions");
        g.waitFor("instructions", () -> g.current() instanceof Form);
        assertEquals(g.text(200), formText(g.current()));
        g.command("OK");
        g.waitFor("the menu", () -> g.current() instanceof List);
        g.choose("About");
        g.waitFor("about", () -> g.current() instanceof Form);
        assertTrue(formText(g.current()), formText(g.current()).startsWith("Adventure, version 1.0.0"));
        g.command("OK");
        g.waitFor("the menu", () -> g.current() instanceof List);
        g.choose("Settings");
        g.waitFor("settings", () -> g.current() instanceof List && ((List) g.current()).getTitle().equals("Settings"));
        // Settings holds only the Music entry.
        assertEquals(Arrays.asList("Music"), items(g.current()));
    }

    @Test
    public void newGameWelcomesThenEntersTheStartRoom() throws Exception {
        g = HeadlessGame.loaded();
        g.key(HeadlessGame.FIRE);
        g.choose("New game");
        g.waitFor("the welcome", () -> g.state() == 28);
        // showingWelcome marks this state-28 message as the welcome rather than a verb answer;
        // double spaces in the shown text are folded before comparing with string 546.
        assertTrue(Boolean.TRUE.equals(HeadlessGame.get(canvas(), "showingWelcome")));
        assertEquals(g.text(546), g.message().replace("  ", " "));
        g.key(HeadlessGame.FIRE);
        g.waitFor("the room", () -> g.state() == 3);
        assertEquals("hall", g.room());
        // One count per verb category in caption order: Look lists three names, Use three, Take
        // two, and Walk and Talk one each; the sixth is zero while nothing has been taken.
        assertEquals("[3, 3, 2, 1, 1, 0]", Arrays.toString((byte[]) HeadlessGame.get(canvas(), "verbCounts")));
    }

    @Test
    public void verbsAnswerFromTheRoomScriptOrByDefault() throws Exception {
        g = HeadlessGame.inRoom();
        // The empty inventory is skipped: right from Talk comes back to Look.
        String[] captions = new String[6];
        // Records the caption before each RIGHT, so six reads show the five categories and the
        // wrap back to the first.
        for (int i = 0; i < 6; i++) {
            captions[i] = (String) HeadlessGame.get(canvas(), "captionText");
            g.key(HeadlessGame.RIGHT);
        }
        assertEquals("[Look, Use, Take, Walk, Talk, Look]", Arrays.toString(captions));
        g.open("Look");
        assertEquals(Arrays.asList("clock", "door", "picture"), g.list());
        g.pick("door");
        // The door's text is longer than one page, which holds the game in state 10; each DOWN
        // pages on until the state changes and the last lines show.
        g.waitFor("the long message", () -> g.state() == 10);
        assertTrue(g.message().startsWith("A heavy oak door"));
        while (g.state() == 10) g.key(HeadlessGame.DOWN);
        assertTrue(g.message(), g.message().endsWith("mind the clock."));
        g.next();
        // Strings 547 and 548 are the answers Look and Use give for a name the room script has no
        // line for.
        assertEquals(g.text(547), g.verb("Look", "picture"));
        g.next();
        assertEquals(g.text(548), g.verb("Use", "door"));
    }

    @Test
    public void inventoryItemsAnswerTheFourActions() throws Exception {
        g = HeadlessGame.inRoom();
        assertEquals("You take the key.", g.verb("Take", "key"));
        g.next();
        g.verb("Take", "lamp");
        g.next();
        // Taking both key and lamp empties the Take category, index 2 of verbCounts.
        assertEquals(0, ((byte[]) HeadlessGame.get(canvas(), "verbCounts"))[2]);
        g.open("Inventory");
        assertEquals(Arrays.asList("key", "lamp"), g.list());
        g.pick("key");
        // Picking an inventory item opens the state-17 action menu instead of answering at once.
        g.waitFor("the action menu", () -> g.state() == 17);
        assertEquals(Arrays.asList("Look", "Talk to", "Use with", "Combine"), g.list());
        g.pick("Look");
        g.waitFor("an answer", () -> g.state() == 28);
        assertEquals("A small brass key.", g.message());
        g.next();
        assertEquals("The butler polishes it for you.", inventory("key", "Talk to", "butler"));
        assertEquals("The key turns, but the door stays shut.", inventory("key", "Use with", "door"));
        // The key has no Use-with line for the switch, so the default Use answer appears.
        assertEquals(g.text(548), inventory("key", "Use with", "switch"));
        // The pair answers from the key's script whichever item is picked first.
        assertEquals("You wind up the lamp with the key. It glows.", inventory("key", "Combine", "lamp"));
        assertEquals("You wind up the lamp with the key. It glows.", inventory("lamp", "Combine", "key"));
    }

    /**
     * Runs one inventory action end to end: item, action in state 17, second name in state 20 and
     * answer in state 28. It then dismisses the answer, so the next call starts from the room.
     */
    String inventory(String item, String action, String other) throws Exception {
        g.open("Inventory");
        g.pick(item);
        g.waitFor("the action menu", () -> g.state() == 17);
        g.pick(action);
        g.waitFor("the second list", () -> g.state() == 20);
        g.pick(other);
        g.waitFor("an answer", () -> g.state() == 28);
        String answer = g.message();
        g.next();
        return answer;
    }

    @Test
    public void walkingEntersTheOtherRoomWithItsOwnScript() throws Exception {
        g = HeadlessGame.inRoom();
        g.verb("Walk", "garden");
        g.waitFor("the garden", () -> "garden".equals(g.room()));
        // The garden's own background resource replaces the hall's once the walk finishes.
        assertEquals(0xA1, HeadlessGame.get(canvas(), "roomImageId"));
        g.open("Use");
        // The Use list now holds the garden's names, which shows the new room's script was loaded.
        assertEquals(Arrays.asList("blue button", "red button"), g.list());
    }

    @Test
    public void timerRunsItsLabelAfterItsDelay() throws Exception {
        g = HeadlessGame.inRoom();
        // Talking to the butler gives two messages, and FIRE moves to the second; after it is
        // dismissed, a timer label shows its message more than 2.5 s later.
        assertEquals("Good day.", g.verb("Talk", "butler"));
        g.key(HeadlessGame.FIRE);
        g.waitFor("the second message", () -> g.message().startsWith("The garden"));
        g.next();
        long armed = System.currentTimeMillis();
        g.waitFor("the timer", () -> g.message().equals("Far away, a bell rings."));
        assertTrue(System.currentTimeMillis() - armed > 2500);
    }

    @Test
    public void scriptsAddStartStopAndWaitForTheSprite() throws Exception {
        g = HeadlessGame.inRoom();
        // Slot 0 of animations holds the hall's sprite, which the room script adds hidden and Use
        // on the clock shows.
        Object sprite = ((Object[]) HeadlessGame.get(canvas(), "animations"))[0];
        assertFalse("added hidden", (Boolean) HeadlessGame.call(sprite, "isVisible"));
        g.verb("Use", "clock");
        assertTrue("started", (Boolean) HeadlessGame.call(sprite, "isVisible"));
        g.next();
        g.verb("Look", "clock");
        // After Look on the clock, the running sprite stands on frame 3.
        assertEquals(3, HeadlessGame.get(sprite, "frameIdx"));
        g.next();
        assertEquals("The clock stops.", g.verb("Use", "clock"));
        assertFalse("stopped", (Boolean) HeadlessGame.call(sprite, "isVisible"));
        g.next();
        g.verb("Walk", "garden");
        g.waitFor("the garden", () -> "garden".equals(g.room()));
        g.verb("Look", "gnome");
        // Entering the garden puts that room's sprite in slot 0, so the reference is read again.
        Object gnome = ((Object[]) HeadlessGame.get(canvas(), "animations"))[0];
        assertEquals(0, HeadlessGame.get(gnome, "frameIdx"));
        g.next();
        g.open("Talk");
        g.pick("gnome");
        // The game stays in state 33 while the gnome's sequence is unfinished and is in the end
        // state 25 once it has finished.
        g.waitFor("the wait", () -> g.state() == 33);
        assertFalse((Boolean) HeadlessGame.call(gnome, "isFinished"));
        g.waitFor("the end", () -> g.state() == 25);
        assertTrue((Boolean) HeadlessGame.call(gnome, "isFinished"));
    }

    @Test
    public void soundsPlayOnlyWithMusicOn() throws Exception {
        g = HeadlessGame.inRoom();
        // Option 0 switches music; with it off, resource 49 (0x31, the sound entry) never reaches
        // the player slots.
        HeadlessGame.call(canvas(), "setOption", 0, false);
        g.verb("Use", "switch");
        assertFalse(Arrays.toString((short[]) HeadlessGame.get(canvas(), "playerResourceIds")).contains("49"));
        g.next();
        HeadlessGame.call(canvas(), "setOption", 0, true);
        g.open("Use");
        while ((Integer) HeadlessGame.get(canvas(), "selected") != g.list().indexOf("switch")) g.key(HeadlessGame.DOWN);
        // FIRE is pressed by hand, without the settle time key adds, so the poll below starts
        // while the short clip may still be playing.
        g.display().keyPressed(HeadlessGame.FIRE);
        Thread.sleep(80);
        g.display().keyReleased(HeadlessGame.FIRE);
        // The silent clip plays 50 ms and loops once, so its start is watched closely.
        for (long end = System.currentTimeMillis() + 10000; !(Boolean) HeadlessGame.get(canvas(), "soundPlaying"); Thread.yield()) {
            assertTrue("the sound never started", System.currentTimeMillis() < end);
        }
        short[] ids = (short[]) HeadlessGame.get(canvas(), "playerResourceIds");
        // Only the first five player slots are searched for the clip's resource id.
        int slot = Arrays.asList(ids[0], ids[1], ids[2], ids[3], ids[4]).indexOf((short) 0x31);
        assertTrue(Arrays.toString(ids), slot >= 0);
        // Mime index 1 follows the type stored with entry 0x31 in the resource pack.
        assertEquals("wav, from the pack's type", 1, ((int[]) HeadlessGame.get(canvas(), "playerMimeIndex"))[slot]);
        assertEquals(1, ((short[]) HeadlessGame.get(canvas(), "playerPlayCounts"))[slot]);
        g.waitFor("the end of the sound", () -> !(Boolean) HeadlessGame.get(canvas(), "soundPlaying"));
    }

    @Test
    public void continueRestoresTheSavedGameAndNewAsksFirst() throws Exception {
        g = HeadlessGame.inRoom();
        // Taking the key and walking to the garden give a state to save; ending the MIDlet saves
        // it, and a new one boots in the same host.
        g.verb("Take", "key");
        g.next();
        g.verb("Walk", "garden");
        g.waitFor("the garden", () -> "garden".equals(g.room()));
        g.restartLoaded();
        g.key(HeadlessGame.FIRE);
        g.choose("New game");
        // With a save present, New game offers Continue or New in state 23, and FIRE takes the
        // first entry.
        g.waitFor("continue or new", () -> g.state() == 23);
        assertEquals(Arrays.asList("Continue", "New"), g.list());
        g.key(HeadlessGame.FIRE);
        g.waitFor("the saved room", () -> g.state() == 3);
        assertEquals("garden", g.room());
        // The first script variable comes back as 1, and the inventory holds the key.
        assertEquals(1, ((byte[]) HeadlessGame.get(canvas(), "varValues"))[0]);
        g.open("Inventory");
        assertEquals(Arrays.asList("key"), g.list());
        g.restartLoaded();
        g.key(HeadlessGame.FIRE);
        g.choose("New game");
        g.waitFor("continue or new", () -> g.state() == 23);
        // DOWN selects New, which first asks No or Yes in state 29; answering Yes starts over in
        // the hall with an empty inventory.
        g.key(HeadlessGame.DOWN);
        g.key(HeadlessGame.FIRE);
        g.waitFor("the question", () -> g.state() == 29);
        assertEquals(Arrays.asList("No", "Yes"), g.list());
        g.key(HeadlessGame.DOWN);
        g.key(HeadlessGame.FIRE);
        g.waitFor("the welcome", () -> g.state() == 28);
        g.key(HeadlessGame.FIRE);
        g.waitFor("the start room", () -> g.state() == 3);
        assertEquals("hall", g.room());
        assertEquals(0, ((byte[]) HeadlessGame.get(canvas(), "invCounts"))[0]);
    }

    @Test
    public void gameOverShowsTheEndDialog() throws Exception {
        g = HeadlessGame.inRoom();
        g.verb("Walk", "garden");
        g.waitFor("the garden", () -> "garden".equals(g.room()));
        g.open("Talk");
        g.pick("gnome");
        // Talking to the gnome ends the game in state 25, and the end dialog shows strings 549 and
        // 550 as caption and message.
        g.waitFor("the end", () -> g.state() == 25);
        assertEquals(g.text(549), ((String[]) HeadlessGame.get(canvas(), "captionLines"))[0]);
        assertEquals(g.text(550), g.message());
    }

    @Test
    public void rightSoftKeyOpensTheMenuAndResumeComesBack() throws Exception {
        g = HeadlessGame.inRoom();
        g.verb("Take", "key");
        g.next();
        // MENU is the right soft key; it leaves the canvas for a List headed by Resume, and Resume
        // returns to the same canvas with the inventory intact.
        g.key(HeadlessGame.MENU);
        g.waitFor("the menu", () -> g.current() instanceof List);
        assertEquals("Resume", ((List) g.current()).getString(0));
        g.choose("Resume");
        g.waitFor("the game", () -> g.current() == canvas());
        g.open("Inventory");
        assertEquals(Arrays.asList("key"), g.list());
    }

    @Test
    public void musicSettingTogglesAndIsKeptAcrossARestart() throws Exception {
        g = HeadlessGame.loaded();
        g.key(HeadlessGame.FIRE);
        g.choose("Settings");
        g.waitFor("settings", () -> g.current() instanceof List && ((List) g.current()).getTitle().equals("Settings"));
        // Music starts on, and choosing the entry toggles musicOn at once; after the restart it
        // reads back as "0" under the cfg setting.
        assertTrue((Boolean) HeadlessGame.get(g.app(), "musicOn"));
        g.choose("Music");
        assertFalse((Boolean) HeadlessGame.get(g.app(), "musicOn"));
        g.restartLoaded();
        assertEquals("0", HeadlessGame.call(g.app(), "readSetting", "cfg"));
        assertFalse((Boolean) HeadlessGame.get(g.app(), "musicOn"));
    }

    @Test
    public void exitShowsGoodbyeThenEndsTheMidlet() throws Exception {
        g = HeadlessGame.loaded();
        g.key(HeadlessGame.FIRE);
        final Object app = g.app();
        // Exit shows the goodbye screen, screenState 9 with its own background, before the host
        // replaces the MIDlet; the old instance still reads cfg as "1" because music was left on.
        g.choose("Exit");
        g.waitFor("the goodbye screen", () -> Integer.valueOf(9).equals(HeadlessGame.get(canvas(), "screenState")));
        assertNotNull(HeadlessGame.get(canvas(), "backgroundImage"));
        g.waitFor("the end", () -> g.app() != app);
        assertEquals("1", HeadlessGame.call(app, "readSetting", "cfg"));
    }

    @Test
    public void pauseAndResumeByTheHostReturnToTheMenu() throws Exception {
        g = HeadlessGame.inRoom();
        org.microemu.MIDletAccess access = org.microemu.MIDletBridge.getMIDletAccess(g.app());
        // A host pause followed by a start brings back the menu headed by Resume rather than the
        // room.
        access.pauseApp();
        access.startApp();
        g.waitFor("the menu", () -> g.current() instanceof List);
        assertEquals("Resume", ((List) g.current()).getString(0));
    }

    @Test
    public void scoreEntryAsksANameAndKeepsTheTable() throws Exception {
        g = HeadlessGame.inRoom();
        // stopRequested is static on the canvas class; setting it ends the running game, which
        // then asks for a name in a TextBox.
        HeadlessGame.set(canvas().getClass(), "stopRequested", true);
        g.waitFor("the name box", () -> g.current() instanceof TextBox);
        ((TextBox) g.current()).setString("Al");
        g.command("OK");
        g.waitFor("the alert", () -> g.current() instanceof Alert);
        // The name Al is refused with an alert carrying string 23, and dismissing the alert
        // returns to the name box.
        assertEquals(g.text(23), ((Alert) g.current()).getString());
        g.display().commandAction(Alert.DISMISS_COMMAND, g.current());
        g.waitFor("the name box again", () -> g.current() instanceof TextBox);
        ((TextBox) g.current()).setString("Alice");
        g.command("OK");
        g.waitFor("the high scores", () -> g.current() instanceof Form);
        assertEquals("High scores", ((Form) g.current()).getTitle());
        // The entry is shown as rank, name and score, here 0, ending with a newline.
        assertEquals("1. Alice 0\n", formText(g.current()));
        g.command("OK");
        g.waitFor("the menu", () -> g.current() instanceof List);
        g.restartLoaded();
        // The accepted name survives a restart as the first of GameApp's names.
        assertEquals("Alice", ((String[]) HeadlessGame.get(g.app(), "names"))[0]);
    }
}
