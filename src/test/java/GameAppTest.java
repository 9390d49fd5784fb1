/*
 * Exercises GameApp's resource pack, localized strings, high-score table, settings and trial
 * record by calling its members by reflection on a freshly booted game. Several tests write
 * through RMS, restart the MIDlet in the same host, and check what the new instance reads back.
 * The @After hook ends each test's MIDlet so that its saves land in that test's own memory store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.util.MIDletSystemProperties;

/** The rules of GameApp that the jobs rest on, in the booted MIDlet. */
public class GameAppTest {
    HeadlessGame g;

    @After
    public void stopGame() throws Exception {
        if (g != null) g.stop();
    }

    Object app() {
        return g.app();
    }

    @Test
    public void resourcePackIsReadAliveFromTheCacheAndFromTheStream() throws Exception {
        g = HeadlessGame.loaded();
        Class<?> app = app().getClass();
        // Called on the Class, so loadResourceBytes runs as a static member; right after boot,
        // entry 48 comes from the cache.
        byte[] cached = (byte[]) HeadlessGame.call(app, "loadResourceBytes", 48);
        assertEquals("[0, 2, 2, 5]", java.util.Arrays.toString(java.util.Arrays.copyOf(cached, 4)));
        HeadlessGame.call(app, "loadResourceBytes", 0x31);
        assertEquals("a sound entry's type", 4, HeadlessGame.call(app(), "getResourceType"));
        // An id with no entry in the pack yields null rather than an exception.
        assertNull(HeadlessGame.call(app, "loadResourceBytes", 0x99));
        InputStream sprite = (InputStream) HeadlessGame.call(app, "findResourceStream", 0x20);
        assertEquals(0x21524110, new DataInputStream(sprite).readInt());

        // After the cache is emptied, the reads below go back to the pack stream and must give the
        // same bytes, type and stream as the cached pass.
        HeadlessGame.call(app, "clearResourceCache");
        assertArrayEquals(cached, (byte[]) HeadlessGame.call(app, "loadResourceBytes", 48));
        HeadlessGame.call(app, "loadResourceBytes", 0x20);
        HeadlessGame.call(app, "loadResourceBytes", 0x31);
        assertEquals(4, HeadlessGame.call(app(), "getResourceType"));
        assertNull(HeadlessGame.call(app, "loadResourceBytes", 0x99));
        sprite = (InputStream) HeadlessGame.call(app, "findResourceStream", 0x20);
        assertEquals(0x21524110, new DataInputStream(sprite).readInt());
    }

    @Test
    public void stringsFollowTheLocaleThenFallBackToTheDefaultFile() throws Exception {
        g = HeadlessGame.loaded();
        String locale = MIDletSystemProperties.getProperty("microedition.locale");
        // The locale is a process-wide property, so the finally block restores it for the tests
        // that follow.
        try {
            // /sr_de-at.ini is missing, /sr_de.ini holds "fr" and "de": the "de" table is taken.
            MIDletSystemProperties.setProperty("microedition.locale", "de-AT");
            HeadlessGame.call(app(), "loadStrings");
            assertEquals("Neues Spiel", g.text(31));
            assertEquals("strings the file lacks stay", "Settings", g.text(19));
            // /sr_fr.ini is missing too; /sr.ini has only "en", which serves every language.
            MIDletSystemProperties.setProperty("microedition.locale", "fr");
            HeadlessGame.call(app(), "loadStrings");
            assertEquals("New game", g.text(31));
            HeadlessGame.call(app(), "loadLocalized", "/sr_de.ini", "it");
            assertEquals("no language matches: the last table", "Neues Spiel", g.text(31));
        } finally {
            MIDletSystemProperties.setProperty("microedition.locale", locale);
        }
    }

    @Test
    public void highScoresStaySortedDropTheLowestAndSurviveRms() throws Exception {
        g = HeadlessGame.loaded();
        HeadlessGame.call(app(), "resetScores");
        // The two 30s end as p1 before p3, so an equal score goes after those already in the
        // table; these five inserts fill it.
        int[] inserted = {10, 30, 20, 30, 5};
        for (int i = 0; i < inserted.length; i++) {
            assertTrue((Boolean) HeadlessGame.call(app(), "insertEntry", inserted[i], "p" + i));
        }
        assertEquals("[p1, p3, p2, p0, p4]", java.util.Arrays.toString((String[]) HeadlessGame.get(app(), "names")));
        assertFalse("the full table takes no lower score", (Boolean) HeadlessGame.call(app(), "insertEntry", 5, "low"));
        // 25 lands third and pushes out the lowest entry, p4 with 5.
        assertTrue((Boolean) HeadlessGame.call(app(), "insertEntry", 25, "mid"));
        assertEquals("[30, 30, 25, 20, 10]", java.util.Arrays.toString((int[]) HeadlessGame.get(app(), "scores")));

        HeadlessGame.call(app(), "saveScores", HeadlessGame.call(app(), "serializeScores"));
        // The new MIDlet starts in the same host, so the table below is read from the record just
        // saved.
        g.restartLoaded();
        assertEquals(5, HeadlessGame.get(app(), "scoreCount"));
        assertEquals("[p1, p3, mid, p2, p0]", java.util.Arrays.toString((String[]) HeadlessGame.get(app(), "names")));

        // A record that claims more entries than the table holds resets it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Six is one more than the five entries the table held above.
        new DataOutputStream(bytes).writeInt(6);
        HeadlessGame.call(app(), "readScores", new DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(0, HeadlessGame.get(app(), "scoreCount"));
    }

    @Test
    public void settingsSurviveARestart() throws Exception {
        g = HeadlessGame.loaded();
        HeadlessGame.call(app(), "storeSetting", "a", "first", false);
        HeadlessGame.call(app(), "storeSetting", "b", "second", true);
        // Storing null for a key already present makes readSetting return null for it after the
        // restart, while b keeps its value.
        HeadlessGame.call(app(), "storeSetting", "a", null, true);
        g.restartLoaded();
        assertNull(HeadlessGame.call(app(), "readSetting", "a"));
        assertEquals("second", HeadlessGame.call(app(), "readSetting", "b"));
    }

    @Test
    public void trialPassesAFreshInstallAndExpiresAnOverlongOrFutureRecord() throws Exception {
        g = HeadlessGame.loaded();
        // A fresh install writes the TS record, whose first long is the install time, checked to
        // within a minute of now.
        DataInputStream ts = (DataInputStream) HeadlessGame.call(app(), "openRecordStream", "TS");
        assertTrue("install time recorded", Math.abs(ts.readLong() - System.currentTimeMillis()) < 60000);

        long day = 24L * 60 * 60 * 1000;
        // Each case replaces TS with one record of two longs, last check then time used: first
        // eight days used, then a last check one day in the future.
        writeTrial(System.currentTimeMillis(), 8 * day);
        expectExpired();
        writeTrial(System.currentTimeMillis() + day, 0);
        expectExpired();
    }

    void writeTrial(long lastCheck, long used) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(lastCheck);
        out.writeLong(used);
        // The store is deleted first so the new record is its only one; it exists here because the
        // fresh boot created it.
        RecordStore.deleteRecordStore("TS");
        RecordStore store = RecordStore.openRecordStore("TS", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
    }

    void expectExpired() throws Exception {
        // Uses restart, not restartLoaded, since an expired trial shows the error Form instead of
        // loading the game; the command labelled with string 9 leaves it before the next case.
        g.restart();
        g.waitFor("the error form", () -> g.current() instanceof Form);
        assertEquals(g.text(14), ((Form) g.current()).getTitle());
        assertEquals(g.text(99), JobsTest.formText(g.current()));
        g.command(g.text(9));
    }
}
