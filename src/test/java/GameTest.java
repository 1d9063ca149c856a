import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Before;
import org.junit.Test;

public class GameTest {
    @Before
    public void fresh() throws Exception {
        Emu.reset();
    }

    /** Whether the last frame has text in font 1's colour between rows top and bottom of the game's area. */
    static boolean written(int top, int bottom) throws Exception {
        Thread.sleep(200);   // a frame or more
        BufferedImage s = Emu.screen();
        for (int y = top; y < bottom; y++)
            for (int x = 0; x < 130; x++)
                if ((s.getRGB(x, y) & 0xFFFFFF) == 0x006AA6) return true;
        return false;
    }

    @Test
    public void splashSoundPromptAndLoadingReachTheMainMenu() throws Exception {
        Emu.start("AppTHQLoot");
        assertEquals(5, Emu.waitFor("currentScreen", 5));
        assertTrue(written(50, 80));            // "Enable Sounds?"
        assertTrue(written(113, 129));          // Yes and No
        Emu.tap(Emu.FIRE);
        assertEquals(2, Emu.waitFor("currentScreen", 2));
        assertTrue(written(113, 130));          // "Loading"
        assertEquals(1, Emu.waitFor("currentScreen", 1));
        assertEquals("en", Emu.get("appName"));
        assertEquals(true, ((boolean[]) Emu.get("channelEnabled"))[1]);
    }
}
