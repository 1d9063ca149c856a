import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Stage and level select, winning a level, best times and unlocks kept across restarts, pause and suspend. */
public class ProgressTest {
    /**
     * A JAD attribute passed to the emulator at start.
     */
    static final String CHEATS = "Enable-Cheats: TRUE";

    @Before
    public void fresh() throws Exception {
        Emu.reset();
    }

    /** Taps keys a frame apart (a menu binds its selected item on the next frame). */
    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            Emu.tap(code);
            Thread.sleep(100);
        }
    }

    /** '*', the hex digits, '#': the game's cheat entry. */
    static void cheat(String code) {
        // 42 and 35 are the key codes of '*' and '#'. Digits are tapped as their character codes.
        Emu.tap(42);
        for (char c : code.toCharArray()) Emu.tap(c);
        Emu.tap(35);
    }

    /** A fresh start, then main menu -> Play -> stage 1: its level select. */
    static void toLevelSelect(String... jad) throws Exception {
        Emu.start("AppTHQLoot", jad);
        assertEquals(1, Emu.answer(Emu.FIRE));
        keys(Emu.FIRE, Emu.FIRE);
        assertEquals(23, Emu.get("currentScreen"));
    }

    static void toPlay(String... jad) throws Exception {
        toLevelSelect(jad);
        Emu.tap(Emu.FIRE);
        assertEquals(51, Emu.waitFor("currentScreen", 51));
        Emu.tap(Emu.SOFT_LEFT);
        assertEquals(37, Emu.get("currentScreen"));
    }

    /** Holds an arrow until the thief (unit 1) passes the position (in tiles) on its axis. */
    static void walk(int key, double to) throws Exception {
        boolean back = key == Emu.UP || key == Emu.LEFT;
        String axis = key == Emu.UP || key == Emu.DOWN ? "unitY" : "unitX";
        Emu.press(key);
        long end = System.currentTimeMillis() + 5000;
        // Stops early once play leaves screen 37, e.g. on reaching the exit.
        while (System.currentTimeMillis() < end && Emu.get("currentScreen").equals(37)) {
            int now = ((int[]) Emu.get(axis))[1];
            if (back ? now <= to * 65536 : now >= to * 65536) break;
            Thread.sleep(5);
        }
        Emu.release(key);
    }

    static int ints(String field, int i) throws Exception {
        return ((int[]) Emu.get(field))[i];
    }

    static String best(int time) {
        // A time unit is 6 hundredths of a second: 1234 gives 7404 hundredths, "Best: 01:14.04".
        int h = time * 6;
        return String.format("Best: %02d:%02d.%02d", h / 6000, h / 100 % 60, h % 100);
    }

    @Test
    public void onlyUnlockedStagesAndLevelsCanBeSelected() throws Exception {
        Emu.start("AppTHQLoot");
        Emu.answer(Emu.FIRE);
        keys(Emu.FIRE, Emu.DOWN, Emu.FIRE);            // stage 2 is locked
        assertEquals(22, Emu.get("currentScreen"));
        keys(Emu.UP, Emu.FIRE, Emu.DOWN, Emu.FIRE);    // stage 1, its level 2 is locked
        assertEquals(23, Emu.get("currentScreen"));
        keys(Emu.UP, Emu.FIRE);
        assertEquals(51, Emu.waitFor("currentScreen", 51));
        assertEquals("Goal: |{h}0/4 Loot type 0", Emu.get("Cursor", "text"));   // no best time yet
    }

    @Test
    public void winningKeepsTheBestTimeAndUnlocksTheNextLevelAfterARestart() throws Exception {
        toPlay(CHEATS);
        // Level 1-1: a guard walks a loop in the big room; go round him while he walks down and left.
        while ((Integer) Emu.get("powerCount") < 75) Thread.sleep(10);
        walk(Emu.RIGHT, 5.5);
        walk(Emu.UP, 1.6);
        walk(Emu.RIGHT, 16.4);
        walk(Emu.DOWN, 5.7);
        cheat("4688");                                 // the loot taken = the goal
        assertEquals(Emu.get("targetAmount"), Emu.get("collectedAmount"));
        walk(Emu.RIGHT, 18);                           // out by the exit door
        assertEquals(10, Emu.waitFor("currentScreen", 10));
        int time = ints("costs", 0);
        // 5000 is the value kept for a level with no time, as the losing exit shows.
        assertTrue(time > 75 && time < 5000);
        assertEquals(3, ints("flagsArray", 0));        // levels 1 and 2 unlocked
        Emu.tap(Emu.FIRE);
        assertEquals(23, Emu.get("currentScreen"));

        toLevelSelect();                               // restart: saved on destroy, loaded at start
        // The time written on destroy comes back after the restart.
        assertEquals(time, ints("costs", 0));
        keys(Emu.DOWN, Emu.FIRE);
        assertEquals(51, Emu.waitFor("currentScreen", 51));
        keys(Emu.SOFT_RIGHT, Emu.UP, Emu.FIRE);
        assertEquals(51, Emu.waitFor("currentScreen", 51));
        assertTrue(((String) Emu.get("Cursor", "text")).endsWith("|" + best(time)));
    }

    @Test
    public void inGameMenuPausesResumesAndQuits() throws Exception {
        toPlay();
        Emu.tap(Emu.SOFT_LEFT);
        assertEquals(8, Emu.get("currentScreen"));
        int time = (Integer) Emu.get("powerCount");
        Thread.sleep(300);
        // The time counter is frozen while the in-game menu is up.
        assertEquals(time, Emu.get("powerCount"));
        Emu.tap(Emu.FIRE);                             // Resume
        assertEquals(37, Emu.get("currentScreen"));
        Thread.sleep(300);
        assertTrue((Integer) Emu.get("powerCount") > time);
        keys(Emu.SOFT_LEFT, Emu.DOWN, Emu.FIRE);       // Quit
        assertEquals(23, Emu.get("currentScreen"));
    }

    @Test
    public void pauseAppSuspendsUntilTheLeftSoftKey() throws Exception {
        toPlay();
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(2, Emu.get("gameState"));
        int time = (Integer) Emu.get("powerCount");
        // While suspended these keys change nothing, and only the left soft key resumes.
        keys(Emu.FIRE, Emu.SOFT_RIGHT, Emu.RIGHT);     // eaten
        Thread.sleep(300);
        assertEquals(2, Emu.get("gameState"));
        assertEquals(time, Emu.get("powerCount"));
        Emu.tap(Emu.SOFT_LEFT);                        // Continue
        assertEquals(1, Emu.get("gameState"));
        assertEquals(37, Emu.get("currentScreen"));
        Thread.sleep(300);
        assertTrue((Integer) Emu.get("powerCount") > time);
    }

    // ---- rules: unlocks, best times, the "lootgf" layout (unlocked bits, done bits, cheat word, 9 times)

    @Test
    public void levelDoneUnlocksTheNextAndKeepsOnlyABetterTime() throws Exception {
        // saved progress: levels 1-1, 1-3, 3-1 and 3-3 unlocked; best times 50 (1-1) and 200 (3-3)
        ByteBuffer saved = ByteBuffer.allocate(48).putInt(0x145).putInt(0).putInt(0).putInt(50);
        while (saved.position() < 44) saved.putInt(5000);
        // 48 bytes = 12 ints: unlocked bits, done bits, cheat word, then nine times. Level bit =
        // (stage - 1) * 3 + level - 1, so 0x145 sets bits 0, 2, 6, 8.
        Emu.rms.openRecordStore("lootgf", true).addRecord(saved.putInt(200).array(), 0, 48);
        toLevelSelect(CHEATS);
        // cheat 2242 marks the selected level done in 100 (its three 2s move the row round to itself)
        cheat("2242");                                 // level 1-1: 50 stays
        keys(Emu.DOWN, Emu.DOWN);
        cheat("2242");                                 // 1-3 in 100: first time; unlocks stage 2
        keys(Emu.SOFT_RIGHT, Emu.DOWN, Emu.FIRE);
        assertEquals(23, Emu.get("currentScreen"));        // stage 2 is open now
        keys(Emu.SOFT_RIGHT, Emu.DOWN, Emu.FIRE);      // stage 3, still on its level 3
        assertEquals(2, Emu.get("cellLimit"));
        cheat("2242");                                 // 3-3, the last level, in 100: better than 200
        // Stopping destroys the app, which writes the record.
        Emu.stop();
        byte[] record = Emu.rms.openRecordStore("lootgf", false).getRecord(1);
        assertEquals(48, record.length);
        ByteBuffer in = ByteBuffer.wrap(record);
        // 0x14f: bit 1 (1-2) and bit 3 (2-1) are added; 3-3 is bit 8 and has no level after it.
        assertEquals(0x145 | 0x2 | 0x8, in.getInt());  // 1-2 and 2-1 unlocked, nothing after 3-3
        // Bits 0, 2 and 8 are 1-1, 1-3 and 3-3.
        assertEquals(0x105, in.getInt());              // done: 1-1, 1-3, 3-3
        // The cheat word is not checked.
        in.getInt();
        // 1-1 keeps 50, which beats 100. 1-3 gets its first time. 3-3 drops from 200 to 100.
        for (int t : new int[] {50, 5000, 100, 5000, 5000, 5000, 5000, 5000, 100}) assertEquals(t, in.getInt());
    }
}
