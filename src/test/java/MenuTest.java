import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.util.MIDletSystemProperties;

/** Language, menus, options, help, about and exit of the running game (main menu = screen 1). */
public class MenuTest {
    static final int HIGHLIGHT = 0x92C7DA;   // the selected row of a menu or list

    @Before
    public void fresh() throws Exception {
        Emu.reset();
    }

    @After
    public void deviceLocale() throws Exception {
        Emu.stop();
        MIDletSystemProperties.clearProperty("microedition.locale");
    }

    /** Starts the game with microedition.locale = locale (null: the JVM's, English) and waits for screen (1: after Yes to sound). */
    static void start(String locale, int screen, String... jad) throws Exception {
        if (locale != null) MIDletSystemProperties.setProperty("microedition.locale", locale);
        Emu.start("AppTHQLoot", jad);
        // Screen 1 needs the sound prompt answered first, with Yes.
        assertEquals(screen, screen == 1 ? Emu.answer(Emu.FIRE) : Emu.waitFor("currentScreen", screen));
    }

    static boolean sound() throws Exception {
        return ((boolean[]) Emu.get("channelEnabled"))[1];
    }

    /** Taps the keys, then waits for screen. */
    static void go(int screen, int... keys) throws Exception {
        for (int key : keys) Emu.tap(key);
        assertEquals(screen, Emu.waitFor("currentScreen", screen));
    }

    /** The selected row of the main menu (1) or options (4). */
    static int row(int screen) throws Exception {
        // activeRow holds a selected row for each screen, indexed by screen number.
        return ((int[]) Emu.get("activeRow"))[screen];
    }

    /** Moves on the main menu; fire is bound to the selected row by the next frame, so waits for it. */
    static void move(int... keys) throws Exception {
        for (int key : keys) {
            Emu.tap(key);
            long end = System.currentTimeMillis() + 5000;
            // Fire's binding, keyMap[5], must be the string id of the newly selected row before
            // the next key.
            while (((int[]) Emu.get("keyMap"))[5] != ((int[]) Emu.get("menuStringIds"))[row(1)]
                    && System.currentTimeMillis() < end) Thread.sleep(10);
        }
    }

    /** Whether the list's row is drawn selected (polls for the next frames). */
    static boolean highlighted(int row) throws Exception {
        long end = System.currentTimeMillis() + 3000;
        boolean on;
        // Rows are 13 pixels apart from y 38, so row 1 is tested at y 51.
        while (!(on = (Emu.screen().getRGB(14, 38 + 13 * row) & 0xFFFFFF) == HIGHLIGHT)
                && System.currentTimeMillis() < end) Thread.sleep(20);
        return on;
    }

    static byte[] record(String store) throws Exception {
        RecordStore r = Emu.rms.openRecordStore(store, false);
        // The first record of a store has id 1.
        try { return r.getRecord(1); } finally { r.closeRecordStore(); }
    }

    /** The text of the screen's text item, once it is want (polls up to 5 s). */
    static String text(String want) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        String now;
        while (!want.equals(now = (String) Emu.get("Cursor", "text")) && System.currentTimeMillis() < end) Thread.sleep(20);
        return now;
    }

    @Test
    public void unknownLocaleShowsTheLanguageListAndTheChoiceIsKept() throws Exception {
        // A locale the game has no language for brings up the language list, screen 19, before the
        // sound prompt.
        start("ja-JP", 19);
        assertTrue(highlighted(0));
        Emu.tap(Emu.DOWN);
        assertEquals(1, Emu.get("cursor"));
        assertTrue(highlighted(1));
        go(5, Emu.FIRE);                   // then the sound prompt
        go(1, Emu.FIRE);
        assertEquals("de", Emu.get("appName"));
        // The choice is saved as one byte, the row picked.
        assertArrayEquals(new byte[] {1}, record("lootla"));
        // The locale is still set, as deviceLocale clears it only after the test.
        start(null, 1);   // still "ja-JP": the saved language, no list
        assertEquals("de", Emu.get("appName"));
    }

    @Test
    public void menusMoveSelectAndGoBack() throws Exception {
        start(null, 1);
        assertTrue(highlighted(0));
        move(Emu.DOWN);
        assertEquals(1, row(1));
        assertTrue(highlighted(1));
        go(4, Emu.FIRE);                   // Options
        go(1, Emu.SOFT_RIGHT);             // Back
        assertEquals(1, row(1));
        move(Emu.DOWN);
        go(13, Emu.SOFT_LEFT);             // Help, by the left soft key
        go(1, Emu.SOFT_RIGHT);
    }

    @Test
    public void soundPromptSetsTheSoundTheOptionTogglesItAndTheSavedVolumeComesBack() throws Exception {
        // Saved before the start, with the volume in the third byte.
        Emu.rms.openRecordStore("lootgd", true).addRecord(new byte[] {0, 0, 5}, 0, 3);   // saved volume 5
        Emu.start("AppTHQLoot");
        Emu.answer(Emu.SOFT_RIGHT);        // No: the saved volume does not turn the sound on
        assertEquals(false, sound());
        move(Emu.DOWN);
        go(4, Emu.FIRE);
        Emu.tap(Emu.FIRE);                 // Sound: on, at the saved volume
        assertEquals(true, sound());
        assertEquals(5, ((int[]) Emu.get("channelVolume"))[1]);
        Emu.tap(Emu.FIRE);                 // and off again
        assertEquals(false, sound());
        Emu.stop();                        // saves its settings
        // The third byte, the volume, is 0 once the sound has been turned off.
        assertEquals(0, record("lootgd")[2]);
        Emu.start("AppTHQLoot");
        Emu.answer(Emu.SOFT_LEFT);         // Yes: the saved volume 0 does not turn the sound off
        assertEquals(true, sound());
    }

    @Test
    public void helpListOpensItsPages() throws Exception {
        start(null, 1);
        move(Emu.DOWN, Emu.DOWN);
        go(13, Emu.FIRE);
        Emu.tap(Emu.DOWN);
        go(15, Emu.FIRE);
        String controls = "Move with the arrows or 2, 4, 6, 8. Fire or 5 closes a message.";
        assertEquals(controls, text(controls));
        go(13, Emu.SOFT_RIGHT);
        go(1, Emu.SOFT_RIGHT);
    }

    @Test
    public void aboutShowsTheSuiteNameAndVersion() throws Exception {
        start(null, 1);
        move(Emu.DOWN, Emu.DOWN, Emu.DOWN);
        go(29, Emu.FIRE);
        go(30, Emu.FIRE);
        assertEquals("Loot|Version 1.0.0", text("Loot|Version 1.0.0"));
        Emu.tap(Emu.RIGHT);
        String credits = "Design, code and art by the Loot team.";
        assertEquals(credits, text(credits));
    }

    @Test
    public void exitOnTheMainMenuEndsTheMidletAndSaves() throws Exception {
        start(null, 1);
        // Removed so the check below sees only what the exit writes.
        Emu.rms.deleteRecordStore("lootgd");   // saved by the loading after the sound prompt
        move(Emu.UP);                      // from the first row to the last: Exit
        Emu.tap(Emu.FIRE);
        assertEquals(true, Emu.waitFor("exiting", true));
        // notifyDestroyed: MicroEmulator's launcher has replaced the game
        assertTrue(MIDletBridge.getCurrentMIDlet().getClass().getName().startsWith("org.microemu"));
        assertEquals(3, record("lootgd").length);   // written again on the way out
    }

    // ---- rules the jobs rest on

    @Test
    public void localeTagsPickTheirLanguageAndItsStrings() throws Exception {
        String[][] cases = {{"de-DE", "de", "de:Main menu"}, {"fr_FR", "fr", "fr:Main menu"}, {"it", "it", "it:Main menu"}};
        for (String[] c : cases) {
            start(c[0], 1);
            assertEquals(c[0], c[1], Emu.get("appName"));
            // The test strings put the language code before the English text.
            assertEquals(c[0], c[2], ((String[]) Emu.get("strings"))[164]);
        }
    }

    @Test
    public void menusAndListsWrapAround() throws Exception {
        start(null, 1);
        move(Emu.UP);
        // Up from row 0 gives 7, so the main menu has eight rows.
        assertEquals(7, row(1));
        move(Emu.DOWN);
        assertEquals(0, row(1));
        move(Emu.DOWN, Emu.DOWN);
        go(13, Emu.FIRE);
        Emu.tap(Emu.UP);
        // Up from the help list's first row gives 3, the last of four.
        assertEquals(3, Emu.waitFor("selectionMenu13", 3));
    }

    @Test
    public void aLineTakesTheBlanksAfterItButNotTheNextWord() throws Exception {
        start(null, 1);
        int a = (Integer) Emu.call("charWidth", 0, 'a');
        // "aaaa" fits and the first blank does not: the line is "aaaa  ", the next starts at "bb"
        assertEquals(6, Emu.call("lineBreakLength", 0, 4 * a + 1, "aaaa  bb", 0));
    }

    @Test
    public void aTextThatDoesNotFitPagesWithMore() throws Exception {
        // A name long enough that About needs more than one page.
        start(null, 1, "MIDlet-Name: The Great Loot Heist, the Deluxe Edition with a Name Far Too Long for One Page");
        move(Emu.DOWN, Emu.DOWN, Emu.DOWN);
        go(29, Emu.FIRE);
        go(30, Emu.FIRE);
        assertEquals(12, ((int[]) Emu.get("keyMap"))[5]);   // "More" on fire and the left soft key
        int pages = 0;
        do {
            Emu.tap(Emu.FIRE);
            pages++;
        } while ((Integer) Emu.get("Cursor", "top") != 0 && pages < 9);
        assertTrue("pages: " + pages, pages > 1 && pages < 9);   // on, and from the last back to the first
        assertEquals(30, Emu.get("currentScreen"));
    }
}
