import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Play (screen 37) on level 1-1, the first map of /levels; positions are 16.16 tiles. The thief is
 * unit doorIndex; the guard, unit 0, walks the corners (7,3) (14,3) (14,9) (7,9) and looks around
 * at (14,9). Door 0 at (4,3) opens to a push, door 2 at (4,8) has lock level 1, the exit is door 1
 * at (17,5); wall loot at (2,0) (14,0) (0,8) (0,9); the target is 4.
 */
public class PlayTest {
    /**
     * One tile in 16.16 fixed point, so tile centre x = 17 is 17 * T + T / 2 = 1146880.
     */
    static final int T = 65536;
    int thief;

    interface Check {
        boolean ok() throws Exception;
    }

    @Before
    public void fresh() throws Exception {
        Emu.reset();
    }

    @After
    public void stop() throws Exception {
        Emu.stop();
    }

    /** Sound prompt Yes, main menu Play, stage select, level select (loading), level intro Start. */
    void play() throws Exception {
        Emu.start("AppTHQLoot");
        for (int screen : new int[] {5, 1, 22, 23, 51}) {
            waitFor(screen);
            Emu.tap(screen == 51 ? Emu.SOFT_LEFT : Emu.FIRE);
        }
        waitFor(37);
        thief = (Integer) Emu.get("doorIndex");
    }

    static void waitFor(int screen) throws Exception {
        assertEquals(screen, Emu.waitFor("currentScreen", screen));
    }

    static void until(Check check) throws Exception {
        // Polls every 20 ms for up to 25 s and returns quietly on timeout, so the assertion that
        // follows is what fails.
        for (long end = System.currentTimeMillis() + 25000; !check.ok() && System.currentTimeMillis() < end; ) Thread.sleep(20);
    }

    static int[] ints(String field) throws Exception {
        return (int[]) Emu.get(field);
    }

    static int at(String field, int unit) throws Exception {
        return ints(field)[unit];
    }

    /** Holds key until the thief's x (axis 0) or y (axis 1) passes `to` tiles, or he is stopped. */
    void walk(int key, int axis, int sign, double to) throws Exception {
        Emu.press(key);
        long last = 0, still = 0;
        // Ends after 8 s, or after 8 unchanged samples in a row (about 240 ms at 30 ms each),
        // which counts as stopped.
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end && still < 8; Thread.sleep(30)) {
            int x = at("unitX", thief), y = at("unitY", thief);
            // Multiplying both sides by sign makes one test serve both directions: with sign -1
            // and to 0 it breaks once -y >= 0, i.e. y <= 0.
            if ((axis == 0 ? x : y) * sign >= to * T * sign) break;
            // The long multiply keeps x * 99999 from overflowing int, since x reaches over a
            // million at 18 tiles.
            still = x * 99999L + y == last ? still + 1 : 0;
            last = x * 99999L + y;
        }
        Emu.release(key);
        Thread.sleep(200);
    }

    /** Puts the thief on tile (x, y)'s centre, a guard on corner (x, y). */
    void put(int unit, int x, int y) throws Exception {
        // Thieves stand on tile centres and guards on tile corners, so only the thief gets the
        // half-tile offset.
        int half = unit == thief ? T / 2 : 0;
        ints("unitX")[unit] = x * T + half;
        ints("unitY")[unit] = y * T + half;
    }

    /** Puts the thief on tile (x, y) and walks towards key until stopped. */
    void take(int x, int y, int key) throws Exception {
        put(thief, x, y);
        // No map reaches x = 99 tiles, so this walk ends only when the thief is stopped or after 8
        // s, whatever the key.
        walk(key, 0, 1, 99);
    }

    boolean open(int door) throws Exception {
        // Door n is open when bit n of counterStack[0] is set; door 2 tests mask 4.
        return (at("counterStack", 0) & 1 << door) != 0;
    }

    /** Wall loot (2,0) (0,8) (0,9), then (14,0) once the guard walks down x = 14, away from it. */
    void takeTheLoot() throws Exception {
        walk(Emu.UP, 1, -1, 0);
        take(1, 8, Emu.LEFT);
        take(1, 9, Emu.LEFT);
        // A guard y beyond 3.25 tiles means it has left the top row (y = 3) of its route.
        until(() -> at("unitY", 0) > 3 * T + T / 4);
        take(14, 1, Emu.UP);
        // The four wall loot pieces meet the level target of 4.
        assertEquals(4, Emu.get("collectedAmount"));
    }

    /** The in-game menu (screen 8) holds the play: the rule tests ask the game's own methods. */
    void pause() throws Exception {
        Emu.tap(Emu.SOFT_LEFT);
        waitFor(8);
    }

    /** Guard 0 on corner (gx, gy) facing (1 up, 2 right, 4 down, 8 left), the thief on (tx, ty). */
    boolean sees(int gx, int gy, int facing, int tx, int ty) throws Exception {
        put(0, gx, gy);
        ints("slotFlags")[0] = facing;
        put(thief, tx, ty);
        // The game is paused first, so no frame moves the units between these writes and the call.
        return (Boolean) Emu.call("canAttackFrom", 0);
    }

    @Test
    public void thiefWalksIntoWallsOpensADoorPicksALockAndTakesLoot() throws Exception {
        play();
        int x = at("unitX", thief), y = at("unitY", thief);
        put(thief, 17, 2);                      // inside the east wall: pushed out to its only free side, the left
        until(() -> at("unitX", thief) != 17 * T + T / 2);
        assertEquals(16 * T + T / 2, at("unitX", thief));
        ints("unitX")[thief] = x;
        ints("unitY")[thief] = y;
        walk(Emu.UP, 1, -1, 0);                 // into the top wall, under the wall loot at (2,0)
        // 1.25 tiles (81920), where the top wall stops him.
        assertEquals(T + T / 4, at("unitY", thief));
        assertEquals(1, Emu.get("collectedAmount"));
        walk(Emu.DOWN, 1, 1, 3.3);
        walk(Emu.RIGHT, 0, 1, 6);               // door 0 gives way to pushing
        assertTrue(open(0));
        walk(Emu.DOWN, 1, 1, 8.3);
        walk(Emu.LEFT, 0, -1, 0);               // locked door 2 stops him: he starts picking it
        assertEquals(5 * T + T / 4, at("unitX", thief));
        assertEquals(2, Emu.get("countdown"));
        // One lock level gives 16 * 1 + 16 = 32.
        assertEquals(32, Emu.get("progressTotal"));   // 16 frames per lock level, plus 16
        walk(Emu.RIGHT, 0, 1, 5.5);             // moving drops the pick
        // -1 marks no pick in progress.
        assertEquals(-1, Emu.get("countdown"));
        walk(Emu.LEFT, 0, -1, 0);               // standing still finishes it
        until(() -> open(2));
        assertEquals(0, ((byte[]) Emu.get("enabled"))[2]);
        walk(Emu.LEFT, 0, -1, 0);               // through it, to the wall loot at (0,8)
        assertEquals(T + T / 4, at("unitX", thief));
        assertEquals(2, Emu.get("collectedAmount"));
    }

    @Test
    public void guardSeesAndCatchesTheThiefAndTheLevelIsLostThoughTheTargetWasMet() throws Exception {
        play();
        takeTheLoot();
        put(thief, 14, 6);                      // in front of the guard
        assertEquals(172, Emu.waitFor("panelTextId", 172));   // "You were seen!" holds the play
        assertEquals(8, at("entityStates", 0));
        Emu.tap(Emu.FIRE);
        waitFor(41);
        assertEquals(true, Emu.get("aborted"));
        assertEquals(1, at("flagsArray", 0));   // level 1-2 stays locked
    }

    @Test
    public void reachingTheExitWithTheTargetMetWins() throws Exception {
        play();
        takeTheLoot();
        take(16, 5, Emu.RIGHT);                 // through door 1, off the map
        waitFor(10);
        assertEquals(3, at("flagsArray", 0));   // level 1-2 unlocked
        assertTrue(at("costs", 0) < 5000);      // a time recorded
    }

    @Test
    public void reachingTheExitWithoutTheTargetLoses() throws Exception {
        play();
        take(16, 5, Emu.RIGHT);
        waitFor(41);
        assertEquals(false, Emu.get("aborted"));
        assertEquals(1, at("flagsArray", 0));
        assertEquals(5000, at("costs", 0));
    }

    @Test
    public void guardWalksItsRouteAndLooksAroundWhereTheLevelSays() throws Exception {
        play();
        until(() -> at("entityStates", 0) == 6);
        // Guards stand on corners, so the exact 14 * T, with no half tile.
        assertEquals(14 * T, at("unitX", 0));   // its third corner, the one marked "look"
        assertEquals(9 * T, at("unitY", 0));
    }

    @Test
    public void guardsSeeAheadWithinSixTilesButNotThroughWallsOrClosedDoors() throws Exception {
        play();
        pause();
        assertTrue(sees(7, 4, 8, 5, 3));
        assertFalse(sees(7, 4, 2, 5, 3));       // behind it
        assertFalse(sees(14, 4, 8, 6, 3));      // 7.5 tiles away
        assertFalse(sees(7, 8, 8, 2, 7));       // wall (4,7) between
        assertFalse(sees(7, 4, 8, 3, 3));       // door 0 between, closed
        // Setting bit 0 opens door 0, as open() reads it.
        ints("counterStack")[0] |= 1;
        assertTrue(sees(7, 4, 8, 3, 3));        // and open
    }

    @Test
    public void guardsFindTheirWayThroughADoorAroundTheWalls() throws Exception {
        play();
        pause();
        put(0, 10, 5);
        Emu.call("computePath", 0, 2, 2);           // to corner (2,2) in the start room
        int[] steps = ints("pathSteps"), tiles = ints("tileInfo");
        int w = (Integer) Emu.get("mapWidth"), px = 10, py = 5;
        // Steps pack x << 8 | y, so corner (2,2) is 514; both coordinates must stay under 256.
        assertEquals(2 << 8 | 2, steps[0]);     // stored from the goal back to the guard
        // Walks from the last entry, next to the guard, towards the goal; every step must move to
        // a 4-neighbour corner.
        for (int i = at("pathLengths", 0) - 1; i >= 0; i--) {
            int x = steps[i] >> 8, y = steps[i] & 0xff, ex = Math.min(x, px), ey = Math.min(y, py);
            assertEquals(1, Math.abs(x - px) + Math.abs(y - py));
            // a step runs between two tiles: never two walls
            int a = tiles[x != px ? (ey - 1) * w + ex : ey * w + ex - 1], b = tiles[ey * w + ex];
            assertFalse((a & 3) == 0 && (b & 3) == 0);
            px = x;
            py = y;
        }
        int[] open = ints("openQueue");         // a full open list drops its worst node for a better one
        // 128 entries 100..227 fill the list, so the enqueue has to drop one to fit.
        for (int i = 0; i < 128; i++) open[i] = 100 + i;
        Emu.set("queueHead2", 0);
        Emu.set("queueCount", 128);
        Emu.call("enqueueNode", 2, 2, 0);
        assertEquals(128, Emu.get("queueCount"));
        // The new node ranks below every old one, so it goes to the front; the rest shift up one
        // and 227, the worst, drops off.
        assertTrue((open[0] & 0xffff) < 100);
        assertEquals(100, open[1]);
        assertEquals(226, open[127]);
    }
}
