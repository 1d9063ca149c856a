import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class GameTest {
    @Before
    public void fresh() throws Exception {
        Emu.rms.deleteStores();
    }

    static void waitFor(String field, Object value) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!value.equals(Emu.get("AppTHQLoot", field)) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(field, value, Emu.get("AppTHQLoot", field));
    }

    @Test
    public void splashAndLoadingReachTheMainMenu() throws Exception {
        Emu.start("AppTHQLoot");
        waitFor("currentScreen", 1);
        assertEquals("en", Emu.get("AppTHQLoot", "appName"));
    }
}
