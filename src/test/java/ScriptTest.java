/*
 * Runs the script interpreter of one booted game through reflection, starting from its menu. The
 * entry method encodes a code entry as bytes. The run methods load that entry into a canvas and
 * execute it from its start. Each test then reads canvas fields to check messages, variables, verb
 * lists, save state, dialog paging or timers. Every test except the timer test shares one game and
 * canvas, so interpreter state left by one test is still there for the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The script interpreter's rules, run on small code entries in the booted game, from the menu. */
public class ScriptTest {
    /**
     * The game booted once for the whole class. All tests except the timer test run on it.
     */
    static HeadlessGame g;
    static Object c;

    @BeforeClass
    public static void boot() throws Exception {
        // FIRE is pressed after loading, and the tests wait until the current display is a List
        // before any of them runs.
        g = HeadlessGame.loaded();
        g.key(HeadlessGame.FIRE);
        g.waitFor("the menu", () -> g.current() instanceof javax.microedition.lcdui.List);
        c = g.canvas();
    }

    @AfterClass
    public static void stop() throws Exception {
        // Shuts down the shared game after the last test.
        g.stop();
    }

    static final int MESSAGE = 214, GET_OBJECT = 219, LOOK_ADD = 223, LOOK_REMOVE = 224, TIMER = 210;

    /** A code entry: label count, (label index, offset) pairs, then the code; a String is a literal. */
    static byte[] entry(int[][] labels, Object... code) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The label count is written as a single byte, so at most 255 labels can be encoded.
        out.write(labels.length);
        for (int[] label : labels) {
            out.write(label[0]);
            // Offsets are written low byte first. For example, the label {1, 24} writes 1, 24, 0,
            // so offsets can only run from 0 to 65535.
            out.write(label[1] & 255);
            out.write(label[1] >> 8);
        }
        for (Object part : code) {
            if (part instanceof String) {
                byte[] text = ((String) part).getBytes();
                // A literal is written as 37 plus its length's high byte, then its low byte, then
                // the text. For example, a 300-byte literal starts with 38, 44.
                out.write(37 + (text.length >> 8));
                out.write(text.length & 255);
                out.write(text, 0, text.length);
            } else {
                // Only the low 8 bits of a number are written, so each number must fit in one
                // byte.
                out.write((Integer) part);
            }
        }
        return out.toByteArray();
    }

    /** Loads the entry as the current one, the way selectEntry does, and runs it from the start. */
    static void run(byte[] entry) {
        run(c, entry);
    }

    static void run(Object canvas, byte[] entry) {
        HeadlessGame.set(canvas, "codeBytes", entry);
        HeadlessGame.set(canvas, "currentFlags", 0);
        HeadlessGame.call(canvas, "loadEntryCode");
        ((int[]) HeadlessGame.get(canvas, "entryPoints"))[0] = (Integer) HeadlessGame.get(canvas, "codeOffset");
        HeadlessGame.set(canvas, "lastCategory", 0);
        HeadlessGame.call(canvas, "runScript", "");
    }

    static String message() {
        return HeadlessGame.get(c, "messageBuffer").toString();
    }

    static byte[] vars() {
        return (byte[]) HeadlessGame.get(c, "varValues");
    }

    @Test
    public void literalsNumbersAndVariablesPopAsText() {
        run(entry(new int[0][], "hello", MESSAGE, 21));
        assertEquals("hello", message());
        StringBuilder longText = new StringBuilder();
        while (longText.length() < 300) longText.append("word ");
        // Appending "word " until the length reaches 300 stops at exactly 60 words, which forces
        // the two-byte length prefix (38, 44).
        run(entry(new int[0][], longText.toString(), MESSAGE, 21));
        assertEquals("a literal over 255 bytes", longText.toString(), message());
        run(entry(new int[0][], 35, 42, MESSAGE, 21));
        assertEquals("42", message());
        run(entry(new int[0][], "kept", 10, 9, MESSAGE, 21));
        assertEquals("a literal popped into the temp value and pushed back", "kept", message());
    }

    @Test
    public void equalityComparesByTheFirstOperandAndJumpsWhenFalse() {
        // 0: object, 1: "door", 7: equals, 8: jump if false to 18, 11: "yes" message end, 18: "no".
        byte[] objectFirst = entry(new int[0][], GET_OBJECT, "door", 24, 20, 18, 0, "yes", MESSAGE, 21, "no", MESSAGE, 21);
        // Changing args[2] between runs is expected to change what GET_OBJECT pushes, so that one
        // entry takes both branches.
        String[] args = (String[]) HeadlessGame.get(c, "actionArgs");
        args[2] = "door";
        run(objectFirst);
        assertEquals("yes", message());
        args[2] = "tree";
        run(objectFirst);
        assertEquals("no", message());
        // A literal pushed first compares as text too.
        args[2] = "door";
        run(entry(new int[0][], "door", GET_OBJECT, 24, 20, 18, 0, "yes", MESSAGE, 21, "no", MESSAGE, 21));
        assertEquals("yes", message());
    }

    @Test
    public void assignmentWritesOnlyVariablesAndIncrementCounts() {
        run(entry(new int[0][], 36, 3, 32, 7, 4, 17, 3, 32, 1, 32, 9, 4, 2, 3, MESSAGE, 21));
        // The encoded steps are expected to leave variable 3 at 8 and variable 1 untouched. The
        // message shows that same value as text.
        assertEquals(8, vars()[3]);
        assertEquals("no variable is the target of a number", 0, vars()[1]);
        assertEquals("8", message());
        run(entry(new int[0][], 36, 4, 32, 5, 11, 4, 21));
        // Variable 4 is expected to get type 4 and have its boolean flag set.
        assertEquals(4, ((byte[]) HeadlessGame.get(c, "varTypes"))[4]);
        assertTrue(((boolean[]) HeadlessGame.get(c, "varBools"))[4]);
    }

    @Test
    public void verbListsStaySortedWithoutDuplicates() {
        run(entry(new int[0][], "b", LOOK_ADD, "a", LOOK_ADD, "c", LOOK_ADD, "b", LOOK_ADD,
                "b", LOOK_REMOVE, "zz", LOOK_REMOVE, 21));
        Object[] names = (Object[]) HeadlessGame.get(c, "lookNames");
        // Of the four adds, the second "b" is a duplicate and is not added, and removing it leaves
        // "a" and "c". Removing "zz", which is not in the list, changes nothing.
        assertEquals(2, ((byte[]) HeadlessGame.get(c, "verbCounts"))[0]);
        assertEquals("a", names[0].toString());
        assertEquals("c", names[1].toString());
        // Thirteen more fill all 15 slots; the last goes in when 14 are there.
        run(entry(new int[0][], "d", LOOK_ADD, "e", LOOK_ADD, "f", LOOK_ADD, "g", LOOK_ADD, "h", LOOK_ADD, "i", LOOK_ADD,
                "j", LOOK_ADD, "k", LOOK_ADD, "l", LOOK_ADD, "m", LOOK_ADD, "n", LOOK_ADD, "o", LOOK_ADD, "p", LOOK_ADD, 21));
        // This run relies on the "a" and "c" left by the first run, so the 13 new names bring the
        // count to 15. The names array fetched before this run is read again afterwards.
        assertEquals(15, ((byte[]) HeadlessGame.get(c, "verbCounts"))[0]);
        assertEquals("p", names[14].toString());
    }

    @Test
    public void saveStringRestoresVariablesRoomAndBothInventories() {
        Object[][] inventories = (Object[][]) HeadlessGame.get(c, "invNames");
        byte[] totals = (byte[]) HeadlessGame.get(c, "invCounts");
        String[][] items = {{"key", "lamp"}, {"rope"}};
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < items[i].length; j++) {
                ((StringBuffer) inventories[i][j]).setLength(0);
                ((StringBuffer) inventories[i][j]).append(items[i][j]);
            }
            // Character 0 holds "key" and "lamp" and character 1 holds "rope", so the counts are 2
            // and 1.
            totals[i] = (byte) items[i].length;
        }
        vars()[2] = 3;
        HeadlessGame.set(c, "currentRoom", 1);
        HeadlessGame.set(c, "character", (byte) 1);
        HeadlessGame.call(c, "saveGameState");

        // State is cleared between save and restore, so the values that follow can only come from
        // the saved string.
        totals[0] = 0;
        totals[1] = 0;
        vars()[2] = 0;
        HeadlessGame.set(c, "character", (byte) 0);
        HeadlessGame.call(c, "loadSaveState");
        HeadlessGame.call(c, "restoreGameState");
        assertEquals(3, vars()[2]);
        // Room 1 is expected to restore under the name "garden".
        assertEquals("garden", HeadlessGame.get(c, "roomName").toString());
        assertEquals((byte) 1, HeadlessGame.get(c, "character"));
        assertEquals("[2, 1]", java.util.Arrays.toString(totals));
        assertEquals("lamp", inventories[0][1].toString());
        assertEquals("rope", inventories[1][0].toString());
        ((StringBuffer) HeadlessGame.get(c, "roomName")).setLength(0);

        // Only the second character holds something: the first gets no empty item back.
        totals[0] = 0;
        // The save is taken with character 0's count at 0. Clearing character 1's count afterwards
        // must not hide "rope", because restore reads it from the save.
        HeadlessGame.call(c, "saveGameState");
        totals[1] = 0;
        HeadlessGame.call(c, "loadSaveState");
        HeadlessGame.call(c, "restoreGameState");
        assertEquals("[0, 1]", java.util.Arrays.toString(totals));
        assertEquals("rope", inventories[1][0].toString());
        ((StringBuffer) HeadlessGame.get(c, "roomName")).setLength(0);
    }

    @Test
    public void longMessagesWrapToTheWidthAndPageLineByLine() {
        String text = "A long message that does not fit on one page of the panel, so that the player "
                + "pages through it with the up and down keys until its very last line shows.";
        HeadlessGame.call(c, "showDialog", text);
        Vector<?> lines = (Vector<?>) HeadlessGame.get(c, "dialogLines");
        assertTrue(lines.size() > 4);
        StringBuilder joined = new StringBuilder();
        for (Object line : lines) {
            // Every wrapped line must measure at most 171 wide.
            assertTrue(line + " fits", (Integer) HeadlessGame.call(c, "measureText", line.toString()) <= 171);
            joined.append(line);
        }
        // Joining the lines with no separator must give back the text, so wrapping drops no
        // characters except at the ends.
        assertEquals(text, joined.toString().trim());
        assertFalse("more to read", (Boolean) HeadlessGame.get(c, "lastPageShown"));
        Object[] shown = (Object[]) HeadlessGame.get(c, "pageLines");
        assertEquals(lines.get(0), shown[0].toString());
        HeadlessGame.call(c, "scrollDown");
        assertEquals(lines.get(1), shown[0].toString());
        while (!(Boolean) HeadlessGame.get(c, "lastPageShown")) HeadlessGame.call(c, "scrollDown");
        // Four lines show per page, so on the last page the final line is in slot 3.
        assertEquals(lines.get(lines.size() - 1), shown[3].toString());
    }

    @Test
    public void twoTimersStartedTogetherBothRunTheirLabels() throws Exception {
        // This test uses its own game already in a room, so its thread and timers stay apart from
        // the shared canvas.
        HeadlessGame room = HeadlessGame.inRoom();
        try {
            Object canvas = room.canvas();
            // The entry is loaded while the thread is stopped, and timing starts only at
            // startThread.
            HeadlessGame.call(canvas, "stopThread");
            Thread.sleep(100);
            // 0: 1 s then "on_look"; 12: 2 s then "on_use"; 24: on_look sets var 10; 30: on_use sets var 11.
            byte[] code = entry(new int[][] {{1, 24}, {2, 30}}, 32, 1, "on_look", TIMER, 32, 2, "on_use", TIMER, 21,
                    36, 10, 32, 1, 4, 21, 36, 11, 32, 1, 4, 21);
            run(canvas, code);
            long started = System.currentTimeMillis();
            HeadlessGame.call(canvas, "startThread");
            final byte[] vars = (byte[]) HeadlessGame.get(canvas, "varValues");
            room.waitFor("the first timer", () -> vars[10] == 1);
            long first = System.currentTimeMillis() - started;
            // When the 1 s timer has fired, the 2 s timer must not have run its label yet.
            assertEquals("the second waits for its own delay", 0, vars[11]);
            room.waitFor("the second timer", () -> vars[11] == 1);
            long second = System.currentTimeMillis() - started;
            // Both delays are checked only as lower bounds, measured from startThread.
            assertTrue(first + " ms", first >= 1000);
            assertTrue(second + " ms", second >= 2000);
        } finally {
            // Stops the second game even when an assertion fails.
            room.stop();
        }
    }
}
