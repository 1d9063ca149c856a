import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class GameTest {
    @Before
    public void fresh() throws Exception {
        Emu.reset();
    }

    @Test
    public void splashAndLoadingReachTheMainMenu() throws Exception {
        Emu.start("AppTHQLoot");
        assertEquals(1, Emu.waitFor("currentScreen", 1));
        assertEquals("en", Emu.get("AppTHQLoot", "appName"));
    }
}
