import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The base MIDlet of the game.
 */
public class GameApp
        extends MIDlet
        implements CommandListener {

    static {
        // Runs once, when the class is loaded, and records startTime.
        System.gc();
        startTime = System.currentTimeMillis();
    }

    public String appName = null;
    /**
     * The player name.
     */
    public String playerName;
    /**
     * The number of scores.
     */
    public int scoreCount;
    /**
     * The high score list (names).
     */
    public String[] names;
    /**
     * The high score list (scores).
     */
    public int[] scores;
    /**
     * The score record name.
     */
    private String scoresRecord;
    /**
     * The settings record name.
     */
    private String settingsRecord;
    /**
     * The display.
     */
    protected Display display;
    /**
     * The save operation failure flag.
     */
    boolean saveFailed = false;
    /**
     * The exit command.
     */
    protected Command exitCommand;
    /**
     * The storage (hashtable) of the application settings.
     */
    private Hashtable settings = new Hashtable();
    /**
     * The array of all localized strings on properties file.
     */
    protected String strings[] = new String[0];
    public boolean resumeAvailable;
    public boolean muted;
    public boolean extraFlag;
    public boolean scoresAvailable;
    public boolean musicOn;
    public boolean sfxOn;
    public boolean vibrateOn;
    public boolean flashOn;

    /**
     * Resets all the scores, leaving no high scores whatsoever.
     */
    public void resetScores() {
        // Clear the player name.
        playerName = "";
        // Clear the names.
        names = new String[5];
        // Clear the scores.
        scores = new int[5];
        // Clear the score count.
        scoreCount = 0;
    }

    /**
     * Searches for a free slot for score to be inserted in and returns the index.
     *
     * @param score the score value to insert
     * @return the index of an unused slot on which number 5 means no slots are unused
     */
    int findSlot(int score) {
        int j = 0;
        // Find free slot for insertion.
        while (j < scoreCount && score <= scores[j])
            j++;
        return j;
    }

    /**
     * Inserts a new score in the high score table, asking for the player name if the score fits.
     *
     * @param score the score value to insert
     * @return always 3
     * @see #showInputBox(Alert)
     */
    public int submitScore(int score) {
        // The player is prompted only when the score fits. The return value is 3 either way.
        if (findSlot(score) < 5)
            promptAndInsert(score);
        return 3;
    }

    public boolean promptAndInsert(int score) {
        // Blocks until the name box is answered. Scores are stored only when the name is accepted.
        if (showInputBox(null)) {
            insertEntry(score, playerName);
            saveScores(serializeScores());
            return true;
        }
        return false;
    }

    public void onCommand(Command c, Displayable s) {
    }

    public String truncateName(String ns) {
        // 12 characters, matching the name box's maximum size.
        if (ns.length() > 12) {
            ns = ns.substring(0, 12);
        }
        return ns;
    }

    public boolean insertEntry(int score, String name) {
        // Try inserting at this index.
        int j = findSlot(score);
        if (j == 5)
            return false;
        // When the table is full, the shift overwrites index 4, so the lowest entry is dropped.
        // Inserting at j=1 moves 3 to 4, 2 to 3 and 1 to 2.
        if (scoreCount < 5) {
            // Increase score count.
            scoreCount++;
        }
        // Insert the value, shifting displaced items.
        for (int k = scoreCount - 1; k > j; k--) {
            names[k] = names[k - 1];
            scores[k] = scores[k - 1];
        }
        scores[j] = score;
        // Set the name.
        names[j] = name;
        return true;
    }

    public void readScores(DataInputStream dis) {
        try {
            if (dis != null) {
                // The arrays hold 5 entries, so a stored count above 5, or a truncated record,
                // throws and resets everything. A null stream leaves the current state as it is.
                scoreCount = dis.readInt();
                for (int i = 0; i < scoreCount; i++) {
                    names[i] = dis.readUTF();
                    scores[i] = dis.readInt();
                }
                playerName = dis.readUTF();
            }
        } catch (Exception e) {
            resetScores();
        }
    }

    public byte[] serializeScores() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // Write the scores.
            dos.writeInt(scoreCount);
            for (int i = 0; i < scoreCount; i++) {
                dos.writeUTF(names[i]);
                dos.writeInt(scores[i]);
            }
            // Write the player name.
            dos.writeUTF(playerName != null ? playerName : "");
            // Return result.
            return bos.toByteArray();
        } catch (Exception unused) {
            // A null result makes writeRecord fail on data.length and set saveFailed.
            return null;
        }
    }

    public void loadLocalized(String path, String lang) throws IOException {
        // Locate the external properties file.
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(path));
        int resCount = dis.readInt();
        int i = 0;
        String ln;
        // size counts header bytes read: 4 for the count, then 4 + 2 + name length per entry. This
        // equals the byte count only for ASCII names. With "en" and "de", size = 4 + 8 + 8 = 20.
        int len, size = 4;
        // Find the entry for the language; the last entry is used if none matches.
        do {
            ln = dis.readUTF();
            len = dis.readInt();
            size += 4 + ln.length() + 2;
        } while (++i < resCount && !lang.startsWith(ln));
        // Skip to the string table.
        dis.skip(len - size);
        // Load the string file for the current locale.
        int strCount = dis.readInt();
        int strLen = dis.readInt();
        // strLen is the highest id expected. The array grows to strLen + 1, keeping earlier
        // strings, and never shrinks.
        if (strLen > strings.length - 1) {
            String[] oldStrings = this.strings;
            strings = new String[strLen + 1];
            System.arraycopy(oldStrings, 0, strings, 0, oldStrings.length);
        }
        for (int i1 = 0; i1 < strCount; i1++) {
            int id = dis.readInt();
            // An id outside the array throws and aborts the rest of this load.
            strings[id] = dis.readUTF();
        }
        dis.close();
    }

    void loadStrings() {
        // The locale "en-US" tries /sr_en-us.ini, then /sr_en.ini, then /sr.ini. The full locale
        // is always passed as lang.
        String ln = System.getProperty("microedition.locale");
        if (ln == null)
            ln = "";
        ln = ln.toLowerCase();
        try {
            loadLocalized("/sr_" + ln + ".ini", ln);
            return;
        } catch (Exception e) {
            if (ln.length() > 2)
                try {
                    loadLocalized("/sr_" + ln.substring(0, 2) + ".ini", ln);
                    return;
                } catch (Exception e1) {
                    // Ignore.
                }
        }
        try {
            loadLocalized("/sr.ini", ln);
        } catch (Exception e) {
            // Ignore.
        }
    }

    public String getString(int id) {
        // If every load fails, the array stays empty and any id throws.
        if (strings.length == 0) loadStrings();
        return strings[id];
    }

    public void loadResources() {
        // Strings must load before loadGame, because createInputBox reads them.
        loadStrings();
        scoresRecord = "RSHS7";
        settingsRecord = "RSAD8";
        setResourceFile("/res.raw");
        // Initialize the game data.
        if (names == null)
            loadGame();
    }

    public void storeSetting(String name, String value, boolean save) {
        // A null value removes the key, so saveSettings never writes a null value.
        if (value == null)
            settings.remove(name);
        else
            settings.put(name, value);
        if (save)
            saveSettings();
    }

    public String readSetting(String name) {
        return (String) settings.get(name);
    }

    public byte[] readRecord(String recordName) {
        // Truncate the name to 32 characters.
        if (recordName.length() > 32) {
            recordName = recordName.substring(0, 32);
        }
        try {
            byte[] data = null;
            // With false, a missing store is not created. The exception that follows yields null.
            RecordStore rs = RecordStore.openRecordStore(recordName, false);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            // Only the first record is read. writeRecord keeps a single record per store.
            if (re.hasNextElement()) {
                // Get the first record as a byte array.
                data = re.nextRecord();
                rs.closeRecordStore();
                return data;
            } else {
                rs.closeRecordStore();
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    public DataInputStream openRecordStream(String recordName) {
        byte[] data = readRecord(recordName);
        if (data != null) {
            return new DataInputStream(new ByteArrayInputStream(data));
        }
        return null;
    }

    protected void loadGame() {
        createInputBox();
        readScores(openRecordStream(scoresRecord));
        try {
            DataInputStream dis = openRecordStream(settingsRecord);
            if (dis != null) {
                int count = dis.readInt();
                for (int i = 0; i < count; i++) {
                    settings.put(dis.readUTF(), dis.readUTF());
                }
            }
        } catch (Exception e) {
            // Ignore all.
        }
    }

    public void saveScores(byte[] data) {
        writeRecord(scoresRecord, data);
    }

    public void writeRecord(String recordName, byte[] data) {
        // Truncate the name to 32 characters.
        if (recordName.length() > 32) {
            recordName = recordName.substring(0, 32);
        }
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(recordName, true);
            // Write everything into it.
            int idOld = -1;
            if (rs.getNumRecords() > 0) {
                RecordEnumeration re = rs.enumerateRecords(null, null, false);
                idOld = re.nextRecordId();
                re.destroy();
            }
            // The new record is added before the old one is deleted, so a failed add leaves the
            // previous data in place.
            rs.addRecord(data, 0, data.length);
            // Delete the old data.
            if (idOld != -1) rs.deleteRecord(idOld);
            // Close the record store.
            rs.closeRecordStore();
            // Reflects only the last write. canStart shows an error message while it is set.
            saveFailed = false;
        } catch (Exception e) {
            saveFailed = true;
            try {
                if (rs != null) rs.closeRecordStore();
            } catch (RecordStoreException ignored) {
                // Ignore.
            }
        }
    }

    public void saveSettings() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // Layout: int count, then alternating UTF key and UTF value. loadGame reads them back
            // in the same order.
            dos.writeInt(settings.size());
            if (!settings.isEmpty()) {
                Enumeration keys = settings.keys();
                Enumeration values = settings.elements();
                while (keys.hasMoreElements()) {
                    dos.writeUTF((String) keys.nextElement());
                    dos.writeUTF((String) values.nextElement());
                }
            }
            writeRecord(settingsRecord, bos.toByteArray());
        } catch (Exception e) {
            // Ignore the exception.
        }
    }

    protected boolean isTrialExpired() {
        // String 98 holds the trial length in days. With no such string there is no trial, and a
        // non-numeric value counts as expired.
        String trialDays = getString(98);
        if (trialDays == null) return false;
        int days;
        try {
            days = Integer.parseInt(trialDays);
        } catch (NumberFormatException ub) {
            return true;
        }
        String settingName = "TS";
        // The TS record holds the last check time and the accumulated use time.
        long t = System.currentTimeMillis(), installTime = t, totalTime = 0L;
        DataInputStream in = openRecordStream(settingName);
        try {
            if (in != null) {
                installTime = in.readLong();
                totalTime = in.readLong();
            }
        } catch (Exception e) {
            // An unreadable record is treated like a first run.
            installTime = t;
        }
        // Each check adds the time since the previous one. This is clamped at 0 when the clock has
        // gone back.
        totalTime += Math.max(0L, t - installTime);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try {
            DataOutputStream dos = new DataOutputStream(data);
            dos.writeLong(t);
            dos.writeLong(totalTime);
        } catch (Exception e) {
            // Ignore the exception.
        }
        writeRecord(settingName, data.toByteArray());
        // A stored time later than now also counts as expired. With 7 days the limit is
        // 604,800,000 ms.
        return installTime > t || totalTime > 1000L * 60 * 60 * 24 * days;
    }

    /**
     * Checks that the application can be started.
     *
     * @return false if the application cannot be started
     */
    protected boolean canStart() {
        Displayable form;
        // display must be set here before showMainMenu uses it.
        display = Display.getDisplay(this);
        // Check for trial info.
        String errMsg = null;
        if (isTrialExpired())
            errMsg = getString(99);
        else if (saveFailed)
            errMsg = getString(26);
        exitCommand = new Command(getString(9), Command.CANCEL, 10);
        if (errMsg != null) {
            form = display.getCurrent();
            // If a Form is already shown, no second error form is pushed.
            if (!(form instanceof Form)) {
                form = new Form(getString(14));
                ((Form) form).append(errMsg);
                ((Form) form).setCommandListener(this);
                ((Form) form).addCommand(exitCommand);
                display.setCurrent((Displayable) form);
            }
            // Returning false stops startApp, and the error form stays on screen.
            return false;
        }
        return true;
    }

    /**
     * Reads a resource fully into memory and returns the data.
     *
     * @param fileName the resource file name to read in
     * @return the data from the resource, or null if an I/O error occured
     */
    public static byte[] loadFileBytes(String fileName) {
        try {
            // fileName.getClass() is String.class, so the path must be absolute. The file is
            // copied one byte at a time.
            DataInputStream dis = new DataInputStream(fileName.getClass().getResourceAsStream(fileName));
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Read the entire file in.
            int b;
            while ((b = dis.read()) != -1) {
                bos.write(b);
            }
            // Return the result.
            dis.close();
            return bos.toByteArray();
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * The first 4 bytes give the big-endian length, and exactly that many bytes follow. A short
     * file makes readFully throw, and null is returned.
     */
    public static byte[] readLengthPrefixed(Object context, String fileName) {
        try {
            DataInputStream dis = new DataInputStream(context.getClass().getResourceAsStream(fileName));
            // Read the length of the resource.
            int size = dis.readInt();
            // Read the remaining data in one operation.
            System.gc();
            byte[] resourceData = new byte[size];
            dis.readFully(resourceData);
            dis.close();
            return resourceData;
        } catch (Throwable th) {
            return null;
        }
    }

    static String resourcePath;
    static int resourceSize;
    static int resourceType;
    static byte[] resourceData;
    static long startTime;

    public int getResourceType() {
        return resourceType;
    }

    public static void setResourceFile(String fileName) {
        clearResourceCache();
        // Set the new resource file name.
        resourcePath = fileName;
        // The name is passed as the context so the path resolves through String.class. The cached
        // bytes exclude the length prefix.
        resourceData = readLengthPrefixed(fileName, fileName);
    }

    public static void clearResourceCache() {
        resourceData = null;
        System.gc();
    }

    /**
     * Index layout: a count byte, then 10-byte entries holding an id byte, a type byte, an int
     * offset and an int length. Offsets are relative to the end of the index.
     */
    public static InputStream findResourceStream(int id) {
        try {
            // Open a data input stream.
            DataInputStream dis;
            if (resourceData != null)
                dis = new DataInputStream(new ByteArrayInputStream(resourceData));
            else {
                // Without the cache, the 4-byte length prefix is still in the stream and must be
                // skipped.
                dis = new DataInputStream(resourcePath.getClass().getResourceAsStream(resourcePath));
                // Skip the length prefix.
                dis.skip(4);
            }
            // Query the number of resources.
            int count = dis.read() & 0xff;
            int entryId, ofs = 0, length, type = 0, i = 0;
            // Read items.
            do {
                entryId = dis.readByte() & 0xff;
                type = dis.readByte() & 0xff;
                ofs = dis.readInt();
                length = dis.readInt();
                i++;
            } while (i < count && id != entryId);
            if (id != entryId) return null;
            // Skip to the specified location.
            dis.skip(ofs + (count - i) * 10);
            // Save resource size and type.
            resourceSize = length;
            resourceType = type;
            // Return data.
            return dis;
        } catch (Exception e) {
            return null;
        }
    }

    public static synchronized byte[] loadResourceBytes(int id) {
        try {
            if (resourceData != null) {
                // Query the number of resources.
                int count = resourceData[0] & 0xff;
                int entryId, ofs = 0, length, type = 0, i = 0, si = 1;
                // Read items.
                do {
                    entryId = resourceData[si] & 0xff;
                    type = resourceData[si + 1] & 0xff;
                    // Big-endian, like DataInputStream.readInt in the stream path.
                    ofs = (resourceData[si + 2] & 0xff) << 24;
                    ofs |= (resourceData[si + 3] & 0xff) << 16;
                    ofs |= (resourceData[si + 4] & 0xff) << 8;
                    ofs |= (resourceData[si + 5] & 0xff);
                    length = (resourceData[si + 6] & 0xff) << 24;
                    length |= (resourceData[si + 7] & 0xff) << 16;
                    length |= (resourceData[si + 8] & 0xff) << 8;
                    length |= (resourceData[si + 9] & 0xff);
                    i++;
                    si += 10;
                } while (i < count && id != entryId);
                if (id != entryId) return null;
                // Set the resource type.
                resourceType = type;
                // Copy the resource.
                byte[] bytes = new byte[length];
                // The data starts at 1 + count*10 + ofs. With count 3 that is offset 31 + ofs.
                System.arraycopy(resourceData, si + ((count - i) * 10 + ofs), bytes, 0, length);
                return bytes;
            }
            // Acquire the entry.
            DataInputStream dis = (DataInputStream) findResourceStream(id);
            // Depends on findResourceStream having set resourceSize. A null stream throws, and
            // null is returned.
            byte[] bytes = new byte[resourceSize];
            dis.readFully(bytes);
            dis.close();
            return bytes;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The OK command.
     */
    public Command okCommand;
    /**
     * The cancel command.
     */
    public Command cancelCommand;
    /**
     * The back command.
     */
    public Command backCommand;
    /**
     * The player name input box.
     */
    TextBox nameBox;
    /**
     * The result of the input box: 0 while waiting, 1 or 2 when accepted, 3 when cancelled.
     */
    private volatile int inputResult;

    protected void createInputBox() {
        // Create a text box.
        nameBox = new TextBox(getString(18), playerName, 12, TextField.ANY);
        // Add the OK and back commands.
        okCommand = new Command(getString(21), Command.OK, 0);
        nameBox.addCommand(okCommand);
        backCommand = new Command(getString(22), Command.BACK, 0);
        nameBox.addCommand(backCommand);
        nameBox.setCommandListener(this);
        // Reset the scores.
        resetScores();
    }

    public boolean showInputBox(Alert alert) {
        inputResult = 0;
        // Put the player name into the name box.
        nameBox.setString(playerName != null ? playerName : "");
        // Set the name box at display.
        Display display = Display.getDisplay(this);
        if (alert != null) {
            display.setCurrent(alert, nameBox);
        } else {
            showScreen(nameBox);
        }
        // Wait for a result.
        try {
            // Polls every 250 ms until handleAction sets a result. Called on the thread that
            // delivers commands, this would never return.
            while (inputResult == 0) {
                Thread.sleep(250);
            }
        } catch (Exception e) {
            return false;
        }
        // 1 or 2 means accepted and 3 means back.
        return inputResult < 3;
    }

    public void handleAction(Command c, Displayable d) {
        if (c == cancelCommand || c == okCommand) {
            playerName = truncateName(nameBox.getString());
            // Names under 3 characters bring up an alert. inputResult stays 0, so the wait goes
            // on.
            if (playerName.length() < 3) {
                showScreen(new Alert(getString(1), getString(23), null, null));
            } else if (c == okCommand) {
                inputResult = 2;
            } else {
                inputResult = 1;
            }
        } else if (c == backCommand) {
            inputResult = 3;
        } else if (c == exitCommand) {
            try {
                destroyApp(true);
                notifyDestroyed();
            } catch (Exception ignored) {
                // Ignore.
            }
        } else
            onCommand(c, d);
    }

    AdventureCanvas screen;
    boolean firstStart;
    private List menuList;
    private boolean menuHidden = true;

    public void startApp() {
        // A later startApp, after a pause, only resumes the existing screen.
        if (screen != null) {
            screen.showNotify();
            return;
        }
        loadResources();
        firstStart = true;
        try {
            screen = createScreen();
        } catch (Exception iex) {
            return;
        }
        if (!canStart()) return;
        // Initialize the options.
        screen.loadOptions();
        // Show the current menu.
        if (firstStart) {
            showMainMenu();
        } else {
            screen.restartState();
        }
    }

    private void showMainMenu() {
        // The menu is shown only when there are scores or a game to resume. Otherwise play starts
        // directly.
        if (!(scoresAvailable || resumeAvailable)) {
            screen.restartState();
            return;
        }
        menuList = new List(getString(3), List.IMPLICIT, new String[]{getString(7), getString(8)}, null);
        menuList.setCommandListener(this);
        menuHidden = false;
        display.setCurrent(menuList);
    }

    public void commandAction(Command c, Displayable d) {
        handleAction(c, d);
        // Any command closes the menu. Item 0 loads. Otherwise option 0 is cleared before
        // restarting.
        if (!menuHidden) {
            menuHidden = true;
            boolean load = menuList.isSelected(0);
            menuList = null;
            boolean[] values;
            if (!load) {
                values = screen.getOptionValues();
                values[0] = false;
                screen.applyOptions(values);
            }
            screen.restartState();
        }
    }

    public void pauseApp() {
        if (screen != null) screen.hideNotify();
        notifyPaused();
    }

    public void destroyApp(boolean arg) {
        if (screen != null) {
            screen.stopThread();
            screen.saveOptions();
        }
        notifyDestroyed();
    }

    public void showScreen(Displayable next) {
        if (screen != null) screen.showDisplayable(next);
    }

    public AdventureCanvas createScreen() throws IOException {
        return new AdventureCanvas(this);
    }
}
