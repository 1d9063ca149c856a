import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class GameTest {
    @Before
    public void fresh() throws Exception {
        // Each test starts with no saves and no recorded link requests.
        Emu.reset();
    }

    /** Whether text in font 1's colour is drawn between rows top and bottom of the game's area (polls up to 3 s). */
    static boolean written(int top, int bottom) throws Exception {
        long end = System.currentTimeMillis() + 3000;
        boolean on;
        while (!(on = Emu.count(0x006AA6, top, bottom) > 0) && System.currentTimeMillis() < end);
        return on;
    }

    @Test
    public void splashSoundPromptAndLoadingReachTheMainMenu() throws Exception {
        Emu.start("AppTHQLoot");
        assertEquals(5, Emu.waitFor("currentScreen", 5));
        assertTrue(written(50, 80));            // "Enable Sounds?"
        assertTrue(written(113, 129));          // Yes and No
        // FIRE answers Yes, so channel 1, the music, is on at the end.
        Emu.tap(Emu.FIRE);
        assertEquals(2, Emu.waitFor("currentScreen", 2));
        assertTrue(written(113, 130));          // "Loading"
        assertEquals(1, Emu.waitFor("currentScreen", 1));
        assertEquals("en", Emu.get("appName"));
        assertEquals(true, ((boolean[]) Emu.get("channelEnabled"))[1]);
    }
}
