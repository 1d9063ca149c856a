import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** Menu links from the config files, cheat and debug codes, and the config file rules. */
public class LinkTest {
    @Before
    public void fresh() throws Exception {
        Emu.reset();
    }

    /** Keys one by one, as typed: the menu takes one move per frame. */
    static void keys(String keys) throws Exception {
        for (char c : keys.toCharArray()) {
            // Other characters go as their own codes: '0' to '9', '*' and '#' are Canvas's
            // KEY_NUM0 to KEY_NUM9, KEY_STAR and KEY_POUND, which toGameKey leaves as they are.
            Emu.tap(c == 'v' ? Emu.DOWN : c == 'f' ? Emu.FIRE : c);
            Thread.sleep(120);
        }
    }

    static boolean white() throws Exception {   // the top left corner, as last painted
        Thread.sleep(300);   // a frame or more
        BufferedImage s = Emu.screen();
        // Only the pixel at (2, 2) is read; the overlays tested here paint it white.
        return (s.getRGB(2, 2) & 0xFFFFFF) == 0xFFFFFF;
    }

    static int glyphs() throws Exception {   // the font viewer's 8x8 placeholder glyphs, as last painted
        // Each glyph fills 8 x 8 = 64 pixels, and the division rounds down, so 130 pixels count as
        // two.
        return Emu.count(0xFF00FF, 0, 130) / 64;
    }

    @Test
    public void linkItemsComeFromTheConfigFilesAndYesOpensTheUrlAndExits() throws Exception {
        Emu.start("AppTHQLoot");
        assertEquals(1, Emu.answer(Emu.FIRE));
        assertEquals(Arrays.asList("More Games", "Free Content", "Full Game"),
                Arrays.asList(Emu.get("bonusItemName"), Emu.get("freeContentMenuText"), Emu.get("keyItemName")));
        keys("vvvvvf");   // Play, Options, Help, About, More Games, Free Content
        assertEquals(17, Emu.waitFor("currentScreen", 17));
        Emu.tap(Emu.SOFT_LEFT);   // Yes
        // The link item's URL comes from the config file and ends in the language code.
        assertEquals(Arrays.asList("http://localhost/loot/free-content/en"), Emu.platformRequests);
        assertEquals(true, Emu.get("exiting"));
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);   // the game is gone
    }

    @Test
    public void cheatCodesWorkOnlyWithEnableCheats() throws Exception {
        Emu.start("AppTHQLoot");
        Emu.answer(Emu.FIRE);
        keys("*8624#");   // 0x8624: unlock every level
        // Without Enable-Cheats the code changes nothing, and the first value stays 1.
        assertEquals(1, ((int[]) Emu.get("flagsArray"))[0]);
        // A restart keeps the saves (Emu.rms), so only the descriptor line differs.
        Emu.start("AppTHQLoot", "Enable-Cheats: TRUE");
        Emu.answer(Emu.FIRE);
        keys("*8624#");
        // 511 has the nine low bits set.
        assertEquals(511, ((int[]) Emu.get("flagsArray"))[0]);
        assertEquals(true, Emu.get("active2"));   // saved: the player has cheated
    }

    @Test
    public void debugCodesShowTheCheckReportTheTstOverlayAndTheFontViewer() throws Exception {
        Emu.start("AppTHQLoot");
        Emu.answer(Emu.FIRE);
        assertFalse(white());
        keys("*787#");   // the /$check report covers the screen
        assertNotNull(Emu.get("report"));
        assertTrue(white());
        keys("*787#");
        assertNull(Emu.get("report"));
        assertFalse(white());
        keys("*368#");   // the font viewer on image font 4: its characters over the screen (2, 4, 6, 8 also move the menu)
        assertEquals(4, Emu.get("selectedIndex"));
        String chars = (String) Emu.get("statusText");
        assertTrue(chars, chars.startsWith("!\"#") && chars.endsWith("xyz"));
        // One glyph is drawn per character of the font.
        assertEquals(chars.length(), glyphs());
        keys("*3682#");  // from the next character on
        assertEquals(chars.length() - 1, glyphs());
        keys("*368#");   // no image font after it: closed
        assertEquals(-1, Emu.get("selectedIndex"));
        assertEquals(0, glyphs());
        assertEquals(1, Emu.get("currentScreen"));
        keys("*878#");   // "TST true" for 2.5 s
        assertNotNull(Emu.get("buffer2"));
        assertTrue(white());
    }

    @Test
    public void configFileRules() throws Exception {
        System.setProperty("microedition.locale", "de-DE");   // not set outside the emulator's class loader
        Emu.startSystem("AppTHQLoot");   // sees the test resources
        Emu.answer(Emu.FIRE);
        // Cleared again so later tests get the default language.
        System.clearProperty("microedition.locale");
        // the texts and URLs are the keys with the language's suffix
        assertEquals("de:More Games", Emu.get("bonusItemName"));
        assertEquals("http://localhost/loot/full-game/de", Emu.get("menuTitle"));
        assertEquals(true, Emu.call("loadConfigFile", "/demo-mode.txt"));   // 11 pairs
        assertEquals(true, Emu.call("loadConfigFile", "/link-test.txt"));   // 4 pairs: no pair of the file before stays
        assertNull(Emu.call("getConfigValue", "Url-de"));
        assertNull(Emu.call("getConfigValue", "! Comment"));
        assertEquals("value a = b", Emu.call("getConfigValue", "Key A"));
        assertEquals("\u00e9t\u00e9", Emu.call("getConfigValue", "Esc"));
        assertEquals("\uc548\ub155", Emu.call("getConfigValue", "Wide"));
        assertEquals("end", Emu.call("getConfigValue", "Last"));
        // A file that cannot be opened gives false.
        assertEquals(false, Emu.call("loadConfigFile", "/no-such-file.txt"));
    }
}
