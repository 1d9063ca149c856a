import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQLoot extends MIDlet implements Runnable {
    private static AppTHQLoot instance;
    private static Object lock = new Object();
    private static byte[] buffer2;
    private static int frameCounter;
    private static int screenWidth;
    private static int screenHeight;
    private static int entryIndex;
    private static int menuIndex2;
    private static int[] tileFlags = new int[72];
    private static final int[] keyStates = new int[16];
    private static int counter;
    private static Sprite2[] sprites = new Sprite2[34];
    private static Sprite[] layers = new Sprite[1];
    private static boolean[] flags = {false, true, false};
    private static int[] counters2 = {0, 1, 0};
    private static int[] cycle = {0, 1, 0};
    private static int[] lastIndices = {-1, -1, -1};
    private static int[] counters;
    private static byte[] data;
    private static byte[] cache1;
    private static byte[] tileData;
    private static int cursorY;
    private static int actionCount;
    private static boolean isPaused;
    private static boolean fullscreen;
    private static long startTime;
    private static byte[][] outfitHeaders;
    private static byte[][] messages;
    private static Image[] images;
    private static byte[] buffer;
    private static int animIndex2;
    private static boolean dirty3;
    private static byte[] bitmapBytes;
    private static int selection;
    private static boolean gameOver;
    private static byte[][][] animFrames;
    private static byte[][][] glyphsB;
    private static byte[][] colors;
    private static Font[] fonts;
    private static int flashTimer;
    private static int fontStep;
    private static int cursorIndex;
    private static long startTime2;
    private static long lastTime;
    private static long elapsed;
    private static byte[] imageBytes2;
    private static byte[] imageBytes3;
    private static int imageWidth;
    private static int coinCount;
    private static int assetCount;
    private static int animIndex;
    private static byte[][] animations;
    private static byte[][] assetSizes;
    private static int cursor;
    private static int cellLimit;
    private static int cellCount;
    private static int pageIndex;
    private static boolean exiting;
    private static volatile boolean gameStarted;
    private static int[] activeRow;
    private static int currentScreen;
    private static int errorCode;
    private static int viewX;
    private static int offsetX;
    private static int mapWidth;
    private static int mapHeight;
    private static int[] tileInfo;
    private static byte[] blockedCells;
    private static int[] counterStack;
    private static byte[] enabled;
    private static boolean dirtyFlag;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static int camX;
    private static int camY;
    private static int camMinX;
    private static int camMinY;
    private static byte[] entityKinds;
    private static int[] unitX;
    private static int[] unitY;
    private static int[] entityStates;
    private static int[] doorStates;
    private static int[] entityParams;
    private static short[] entityIds;
    private static int activeCount;
    private static int[] nearbySlots;
    private static boolean hasEvent;
    private static boolean demoMode;
    private static String menuTitle;
    private static int menuIndex;
    private static boolean menuOpen;
    private static int[] flagsArray;
    private static int[] menuItemsB;
    private static int[] costs;
    private static int cheatFlags;
    private static byte[] queueKinds;
    private static int[] queueArgs;
    private static byte queueHead;
    private static byte queueSize;
    private static int levelTime;
    private static int[] effectTable;
    private static int defaultValue;
    private static int displayWidth;
    private static int powerCount;
    private static int comboCount;
    private static boolean blockedFlag;
    private static int lastTurnCell;
    private static int repeatCount;
    private static int countdown;
    private static boolean fastMode;
    private static int cooldown;
    private static int[] cooldown2;
    private static byte[] alertLevel;
    private static int[] lastShot;
    private static int[] lastPos;
    private static int pickupCount;
    private static int[] pickupIndices;
    private static boolean boostActive;
    private static int animTimer;
    private static int doorIndex;
    private static int idleCount;
    private static int distance;
    private static int stepCount;
    private static int stepSpeed;
    private static boolean levelDone;
    private static int hintTimer;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int baseSpeed;
    private static int bonusA;
    private static int bonusB;
    private static int level;
    private static int lastChoice;
    private static int delayCount;
    private static boolean aborted;
    private static boolean cheatsEnabled;
    private static boolean compactMode;
    private static int difficulty;
    private static Clock clock2;
    private static Clock demoResources;
    private static int animFrames2;
    private static int animStep2;
    private static boolean animDone;
    private static int menuState;
    private static int menuCount;
    private static int bestTimeIndex;
    private static String dialogText;
    private static String dialogTitle;
    private static int dialogResult;
    private static String freeContentUrl;
    private static int langCursor;
    private static String[][] configTable;

    /**
     * Dispatches one numeric command to its handler. Most cases return at once. The cases that
     * break instead also end the method, because nothing follows the switch. Values with no case
     * are ignored.
     */
    private static final void handleCommand(int command) {
        switch (command) {
            case 1:
                langCursor = initSession(9, freeContentUrl, null, getString(6), getString(67), getString(66));
                return;
            case 2:
                langCursor = -1;
                return;
            case 3:
                {
                    AppTHQLoot app = AppTHQLoot.instance;
                    int menuCode;
                    if ((menuCode = getMenuCode(activeRow[currentScreen])) == 28) {
                        menuOpen = true;
                        boolean flag;
                        // The toggle uses the negation of flags[1]. The check below reads flags[1]
                        // after the call, so the music state is applied according to whatever that
                        // call leaves there.
                        setChannelActive(flag = !flags[1], 1);
                        if (flags[1]) {
                            setMusicState(counters2[1]);
                        }
                        markDirty(false);
                        break;
                    }
                    if (menuCode == 27) {
                        beginPlay();
                        break;
                    }
                    if (menuCode == 29) {
                        menuOpen = true;
                        markDirty(false);
                    }
                    return;
                }
            case 4:
                {
                    AppTHQLoot app;
                    (app = AppTHQLoot.instance).changeLanguage(cursor);
                    return;
                }
            case 5:
                {
                    AppTHQLoot app = AppTHQLoot.instance;
                    int dirY;
                    if ((dirY = dirDy(keyMask(0))) != 0) {
                        setLanguageIndex(cursor + dirY);
                        clearKeyMap();
                        startTime2 = 0L;
                        markDirty(true);
                    }
                    return;
                }
            case 6:
                beginPlay();
                return;
            case 7:
                {
                    boolean flag = true;
                    exiting = true;
                    return;
                }
            case 8:
                {
                    boolean flag = false;
                    exiting = false;
                    return;
                }
            case 9:
                startWith(dialogText);
                return;
            case 10:
                startWith(dialogText);
                return;
            case 11:
                {
                    AppTHQLoot app = AppTHQLoot.instance;
                    setCurrentRegister(cursor);
                    return;
                }
            case 12:
                loadMoreGamesConfig();
                loadFreeContentConfig();
                loadDemoConfig();
                initMenu();
                return;
            case 13:
                {
                    viewX = 0;
                    int halfSpan = 52;
                    // The camera works in units of 1/4096 pixel (<< 12). Tiles are 16 pixels (<<
                    // 4). Example: mapWidth 20 gives 320 px, so camMinX = 1310720. offsetX allows
                    // a 52-pixel margin above the map (-212992).
                    offsetX = -(52 << 12);
                    int tileSpanX;
                    camMinX = (tileSpanX = mapWidth << 4) << 12;
                    int tileSpanY;
                    camMinY = (tileSpanY = mapHeight << 4) << 12;
                    camX = clamp(camX, 0, camMinX);
                    // Vertical clamping starts at the negative margin, so the view can sit above
                    // row 0.
                    camY = clamp(camY, offsetX, camMinY);
                    // The back buffer is reused only at exactly 160 x 128. Any other size is
                    // dropped and recreated.
                    if (backBuffer != null && (backBuffer.getWidth() != 160 || backBuffer.getHeight() != 128)) {
                        backBuffer = null;
                    }
                    if (backBuffer == null) {
                        backGraphics = (backBuffer = Image.createImage(160, 128)).getGraphics();
                    }
                    dirtyFlag = true;
                    String appProperty;
                    // Cheats are enabled only when the property is present and reads exactly
                    // "TRUE" after trimming. The comparison is case-sensitive.
                    cheatsEnabled = (appProperty = ((MIDlet) AppTHQLoot.instance).getAppProperty("Enable-Cheats")) != null
                            && "TRUE".equals(appProperty.trim());
                    loadDemoConfig();
                    loadFreeContentConfig();
                    flagsArray = new int[1];
                    menuItemsB = new int[1];
                    costs = new int[9];
                    resetCosts();
                    resetSlots();
                    return;
                }
            case 14:
                resetTurn();
                return;
            case 15:
                startWorker(2);
                return;
            case 16:
                // Posts code 64 only after the game has started and at least 200 remain.
                if (gameStarted && getRemaining() >= 200) {
                    int code = 64;
                    errorCode = 64;
                }
                return;
            case 17:
                AppTHQLoot.instance.loadSplash();
                return;
            case 18:
                AppTHQLoot.instance.releaseSplash();
                return;
            case 19:
                {
                    AppTHQLoot app = AppTHQLoot.instance;
                    int dirX;
                    if ((dirX = dirDx(keyMask(0))) != 0) {
                        // Adding 3 keeps the result non-negative when dirX is -1. Example: (0 - 1
                        // + 3) % 3 = 2.
                        pageIndex = (pageIndex + dirX + 3) % 3;
                        clearKeyMap();
                        startTime2 = 0L;
                        int code = 65;
                        errorCode = 65;
                    }
                    return;
                }
            case 20:
                if (configTable != null) {
                    // Assumes configTable has at least 64 rows, each with two entries.
                    for (int idx = 0; idx < 64; idx++) {
                        configTable[idx][0] = null;
                        configTable[idx][1] = null;
                    }
                    configTable = null;
                }
                System.gc();
                return;
            case 21:
                // Play start resets all per-round state. difficulty is 1 while running, 2 when
                // paused and 0 when stopped (see commands 22 to 24).
                clock2.start();
                if (demoMode) {
                    demoResources.start();
                }
                difficulty = 1;
                AppTHQLoot.queueHead = 0;
                queueSize = 0;
                levelTime = -1;
                AppTHQLoot.defaultValue = 0;
                AppTHQLoot.displayWidth = 0;
                comboCount = 0;
                blockedFlag = false;
                fastMode = false;
                cooldown = -1;
                lastTurnCell = -1;
                repeatCount = 0;
                boostActive = false;
                animTimer = 0;
                idleCount = 0;
                distance = 0;
                AppTHQLoot.countdown = -1;
                hintTimer = 0;
                bonusA = 0;
                bonusB = 0;
                setLevel(-1);
                lastChoice = -1;
                menuCount = -1;
                bestTimeIndex = -1;
                hasEvent = false;
                baseSpeed = 18350;
                clearKeyMap();
                startTime2 = 0L;
                animDone = true;
                return;
            case 22:
                clock2.pause();
                if (demoMode) {
                    demoResources.pause();
                }
                difficulty = 2;
                return;
            case 23:
                clearKeyMap();
                startTime2 = 0L;
                clock2.start();
                if (demoMode) {
                    demoResources.start();
                }
                difficulty = 1;
                animDone = true;
                return;
            case 24:
                clock2.stop();
                if (demoMode) {
                    demoResources.stop();
                }
                difficulty = 0;
                return;
            case 25:
                // Per-frame update: move the units, then run the pending event queue
                if (level == -1) {
                    if (demoMode) {
                        demoResources.tick();
                    }
                    clock2.tick();
                    levelDone = false;
                    // displayWidth is bumped once per tick and copied into defaultValue. The copy
                    // is the frame stamp that doorStates and cooldown are compared against, so
                    // ages are measured in ticks.
                    AppTHQLoot.defaultValue = ++AppTHQLoot.displayWidth;
                    // Timeout for an armed cooldown: once more than 64 ticks (fast mode) or 90
                    // ticks have passed since it was stamped, it is re-stamped and the whole unit
                    // pass is skipped for this tick. Example: cooldown stamped at tick 100 with
                    // fastMode off fires on tick 191.
                    if (cooldown != -1 && AppTHQLoot.defaultValue - cooldown > (fastMode ? 64 : 90)) {
                        cooldown = AppTHQLoot.defaultValue;
                        if (isGoalReached()) {
                            markSeen();
                            relaxCost(0, cellCount, cellLimit, powerCount);
                        }
                        int code = 66;
                        errorCode = 66;
                        break;
                    }
                    boolean aborted = AppTHQLoot.aborted;
                    // powerCount only counts up in normal play: not compact, not fast, not
                    // aborted. delayCount must drain to 0 first.
                    if (!compactMode && powerCount > 0 && !fastMode && !aborted) {
                        if (delayCount > 0) {
                            delayCount--;
                        } else {
                            powerCount++;
                        }
                    }
                    // Every 16th value of powerCount sets animDone.
                    if (powerCount % 16 == 0) {
                        animDone = true;
                    }
                    if (hintTimer >= 0) {
                        hintTimer--;
                    }
                    int moved = 0;
                    pickupCount = 0;
                    for (int i = 0; i < 24; i++) {
                        byte kind;
                        if ((kind = entityKinds[i]) != -1 && !isExtended(kind)) {
                            moved++;
                            int savedY = unitY[i];
                            typeSwitch: switch (kind) {
                                case 0:
                                    {
                                        int unitIdx = i;
                                        if (!fastMode && cooldown < 0) {
                                            boolean abortedNow;
                                            int move;
                                            if (abortedNow = AppTHQLoot.aborted) {
                                                move = 0;
                                                idleCount = 0;
                                            } else {
                                                move = nextPendingBit(keyMask(2));
                                            }
                                            int frameId = 32;
                                            int ux = unitX[unitIdx];
                                            int uy = unitY[unitIdx];
                                            if (animTimer > 0) {
                                                animTimer--;
                                            }
                                            int step = 0;
                                            int dirX = dirDx(move);
                                            int dirY = dirDy(move);
                                            if (move != 0) {
                                                AppTHQLoot.countdown = -1;
                                                if (isSlotEmpty(unitIdx)) {
                                                    int stamp = AppTHQLoot.displayWidth;
                                                    doorStates[unitIdx] = stamp;
                                                    distance = 0;
                                                } else {
                                                    frameId = 64;
                                                }
                                                setSlotKind(unitIdx, move);
                                                entityStates[unitIdx] = 1;
                                                if (isIdle()) {
                                                    markBlockedAround(ux, uy);
                                                }
                                                // Step per tick in 16.16 fixed point. 19660 is 0.3
                                                // of a cell per tick while boosted, and baseSpeed
                                                // (18350, set when play starts) is about 0.28.
                                                // idleCount keeps this value so the glide can decay
                                                // from it.
                                                idleCount = step = boostActive ? 19660 : baseSpeed;
                                                stepSpeed = move;
                                                stepCount = 0;
                                            } else if (idleCount == 0) {
                                                if (!isSlotEmpty(unitIdx)) {
                                                    int stamp = AppTHQLoot.displayWidth;
                                                    doorStates[unitIdx] = stamp;
                                                }
                                                entityStates[unitIdx] = 0;
                                                easeCameraTo(0, 0, 48);
                                            } else {
                                                easeCameraTo(0, 0, 64);
                                                frameId = 64;
                                                // Deceleration after the input is released: each
                                                // tick subtracts stepCount * 2048 (stepCount << 16
                                                // then / 32), with stepCount growing by one per
                                                // tick. Starting from 18350 the speed goes 18350,
                                                // 16302, 12206, 6062 and then clamps at 0.
                                                if ((idleCount -= (stepCount++ << 16) / 32) < 0) {
                                                    idleCount = 0;
                                                }
                                                // Below 1884 (about 0.03 of a cell per tick) the
                                                // unit already counts as stopped, even though the
                                                // last bit of the glide is still applied.
                                                if (idleCount < 1884) {
                                                    entityStates[unitIdx] = 0;
                                                }
                                                step = idleCount;
                                                setSlotKind(unitIdx, stepSpeed);
                                                if (isIdle()) {
                                                    markBlockedAround(ux, uy);
                                                }
                                            }
                                            // A pending countdown slot is cleared and queued after
                                            // animFrames2 ticks.
                                            if (AppTHQLoot.countdown >= 0 && ++animStep2 >= animFrames2) {
                                                queueMark(AppTHQLoot.countdown);
                                                int slot = AppTHQLoot.countdown;
                                                enabled[slot] = 0;
                                                AppTHQLoot.countdown = -1;
                                                animStep2 = 0;
                                            }
                                            distance += step;
                                            int mx = dirX * step;
                                            int my = dirY * step;
                                            boolean blocked;
                                            if (blocked = slideUnit(unitIdx, mx, my)) {
                                                // While sliding against a wall the camera is eased
                                                // two cells toward the push direction (dir << 16 <<
                                                // 1).
                                                easeCameraTo(dirX << 16 << 1, dirY << 16 << 1, 48);
                                                int ry = my;
                                                int rx = mx;
                                                int ui = unitIdx;
                                                int ex = unitX[ui];
                                                int ey = unitY[ui];
                                                int tx = 0;
                                                int ty = 0;
                                                int dir = 3;
                                                int result;
                                                // Check each corner of the unit to find a direction to slide along
                                                scan: while (true) {
                                                    if (dir < 0) {
                                                        result = 0;
                                                        break;
                                                    }
                                                    switch (dir) {
                                                        case 0:
                                                            tx = ex - 32767;
                                                            ty = ey - 32767;
                                                            break;
                                                        case 1:
                                                            tx = ex + 32767;
                                                            ty = ey - 32767;
                                                            break;
                                                        case 2:
                                                            tx = ex + 32767;
                                                            ty = ey + 32767;
                                                            break;
                                                        case 3:
                                                            tx = ex - 32767;
                                                            ty = ey + 32767;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    int cellX = shiftRight16(tx);
                                                    int cellY = shiftRight16(ty);
                                                    if (cellX < 0 || cellY < 0 || cellX >= mapWidth || cellY >= mapHeight) {
                                                        result = 0;
                                                        break;
                                                    }
                                                    int idx = cellY * mapWidth + cellX;
                                                    int tileVal;
                                                    int tileKind = getTileKind(tileVal = tileInfo[idx]);
                                                    int flagged = 0;
                                                    // While idle, a kind-4 tile whose low two bits are 1
                                                    // keeps the zero box. Its corner then counts as
                                                    // free, unless the probe point is exactly 0,0.
                                                    if (isIdle() && tileKind == 4) {
                                                        int bits = tileVal;
                                                        int low;
                                                        if ((low = tileVal & 3) == 1) {
                                                            flagged = 1;
                                                        }
                                                    }
                                                    int minX = 0;
                                                    int minY = 0;
                                                    int maxX = 0;
                                                    int maxY = 0;
                                                    if (flagged == 0) {
                                                        // Solid box per tile kind, in 16.16 units where
                                                        // 65536 is one cell. 21845 is about a third of a
                                                        // cell and 43690 about two thirds. Kind 1 is a strip
                                                        // a third of a cell high at the cell top. Kind 2
                                                        // spans the left two thirds. Kind 3 spans the right
                                                        // two thirds. Kind 4 fills the cell. Any other kind
                                                        // keeps a zero box.
                                                        switch (tileKind) {
                                                            case 1:
                                                                minX = shiftLeft16(cellX);
                                                                minY = shiftLeft16(cellY);
                                                                maxX = shiftLeft16(cellX + 1);
                                                                maxY = shiftLeft16(cellY) + 21845;
                                                                break;
                                                            case 2:
                                                                minX = shiftLeft16(cellX);
                                                                minY = shiftLeft16(cellY);
                                                                maxX = shiftLeft16(cellX) + 43690;
                                                                maxY = shiftLeft16(cellY + 1);
                                                                break;
                                                            case 3:
                                                                minX = shiftLeft16(cellX) + 21845;
                                                                minY = shiftLeft16(cellY);
                                                                maxX = shiftLeft16(cellX + 1);
                                                                maxY = shiftLeft16(cellY + 1);
                                                                break;
                                                            case 4:
                                                                minX = shiftLeft16(cellX);
                                                                minY = shiftLeft16(cellY);
                                                                maxX = shiftLeft16(cellX + 1);
                                                                maxY = shiftLeft16(cellY + 1);
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                    // A corner outside the box is free. It only yields a
                                                    // result if the blocked motion (rx, ry) points
                                                    // toward that corner. Otherwise the scan moves on to
                                                    // the next corner.
                                                    if (tx < minX || ty < minY || tx > maxX || ty > maxY) {
                                                        switch (dir) {
                                                            case 0:
                                                                if (rx < 0) {
                                                                    result = 1;
                                                                    break scan;
                                                                }
                                                                if (ry < 0) {
                                                                    result = 8;
                                                                    break scan;
                                                                }
                                                                break;
                                                            case 1:
                                                                if (rx > 0) {
                                                                    result = 1;
                                                                    break scan;
                                                                }
                                                                if (ry < 0) {
                                                                    result = 2;
                                                                    break scan;
                                                                }
                                                                break;
                                                            case 2:
                                                                if (rx > 0) {
                                                                    result = 4;
                                                                    break scan;
                                                                }
                                                                if (ry > 0) {
                                                                    result = 2;
                                                                    break scan;
                                                                }
                                                                break;
                                                            case 3:
                                                                if (rx < 0) {
                                                                    result = 4;
                                                                    break scan;
                                                                }
                                                                if (ry > 0) {
                                                                    result = 8;
                                                                    break scan;
                                                                }
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                    dir--;
                                                }
                                                int found = result;
                                                // The slide is applied only when lastTurnCell is -1.
                                                // It uses the same step length as the blocked move,
                                                // so sliding is never faster than walking.
                                                if (result > 0 && lastTurnCell == -1) {
                                                    int newDir = found;
                                                    setSlotKind(ui, newDir);
                                                    entityStates[ui] = 1;
                                                    slideUnit(ui, dirDx(newDir) * step, dirDy(newDir) * step);
                                                }
                                            } else {
                                                lastTurnCell = -1;
                                                easeCameraTo(0, 0, 48);
                                            }
                                            int nx = unitX[unitIdx];
                                            int ny = unitY[unitIdx];
                                            // A position off the map, or on a cell whose tile
                                            // value is 0, ends the round. The bounds check must
                                            // come first, because the index would be out of range
                                            // otherwise.
                                            if (nx >= 0 && ny >= 0 && shiftRight16(nx) < mapWidth && shiftRight16(ny) < mapHeight) {
                                                int cellX2 = shiftRight16(nx);
                                                int cell2 = shiftRight16(ny) * mapWidth + cellX2;
                                                int tileZ;
                                                if ((tileZ = tileInfo[cell2]) == 0) {
                                                    finishRound();
                                                }
                                            } else {
                                                finishRound();
                                            }
                                            if (step == 0) {
                                                int ui = unitIdx;
                                                int ex = unitX[ui];
                                                int ey = unitY[ui];
                                                // The unit's footprint is 16384 (a quarter cell)
                                                // each side of its centre. The +1 and -1 keep an
                                                // edge lying exactly on a cell boundary from
                                                // counting the next cell.
                                                int cellX3 = shiftRight16(ex - 16384 + 1);
                                                int cellY3 = shiftRight16(ey - 16384 + 1);
                                                int cellX4 = shiftRight16(ex + 16384 - 1);
                                                int cellY4 = shiftRight16(ey + 16384 - 1);
                                                int found2;
                                                // When the unit did not move, it is pushed out of
                                                // any full (kind 4) tile it overlaps onto the first
                                                // kind-0 neighbour found. The new position is that
                                                // cell's centre, cell << 16 + 32768, on the changed
                                                // axis only.
                                                search: {
                                                    if (cellX3 >= 0 && cellX4 < mapWidth && cellY3 >= 0 && cellY4 < mapHeight) {
                                                        for (int cx = cellX3; cx <= cellX4; cx++) {
                                                            for (int cy = cellY3; cy <= cellY4; cy++) {
                                                                int idx2;
                                                                int idx3 = idx2 = cy * mapWidth + cx;
                                                                int tileV;
                                                                int tileKind2;
                                                                if ((tileKind2 = getTileKind(tileV = tileInfo[idx3])) == 4) {
                                                                    int nxc = 0;
                                                                    int nyc = 0;
                                                                    for (int k2 = 0; k2 < 3; k2++) {
                                                                        switch (k2) {
                                                                            case 0:
                                                                                nxc = cx;
                                                                                nyc = cy - 1;
                                                                                break;
                                                                            case 1:
                                                                                nxc = cx + 1;
                                                                                nyc = cy;
                                                                                break;
                                                                            case 2:
                                                                                nxc = cx;
                                                                                nyc = cy + 1;
                                                                                break;
                                                                            case 3:
                                                                                nxc = cx - 1;
                                                                                nyc = cy;
                                                                                break;
                                                                            default:
                                                                                break;
                                                                        }
                                                                        int idx4;
                                                                        int idx5 = idx4 = nyc * mapWidth + nxc;
                                                                        int tileV2;
                                                                        int tileKind3;
                                                                        if ((tileKind3 = getTileKind(tileV2 = tileInfo[idx5])) == 0) {
                                                                            if (nxc != cx) {
                                                                                unitX[unitIdx] = shiftLeft16(nxc) + 32768;
                                                                            }
                                                                            if (nyc != cy) {
                                                                                unitY[unitIdx] = shiftLeft16(nyc) + 32768;
                                                                            }
                                                                            found2 = 1;
                                                                            break search;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        found2 = 0;
                                                    } else {
                                                        found2 = 0;
                                                    }
                                                }
                                                if (found2 != 0) {
                                                    // A successful push-out leaves the unit-type switch.
                                                    // Combo counting, collision handling and the camera
                                                    // update are skipped for this tick.
                                                    break;
                                                }
                                            }
                                            if (blockedFlag) {
                                                comboCount++;
                                                blockedFlag = false;
                                            } else {
                                                comboCount = 0;
                                            }
                                            if (!abortedNow) {
                                                int range = compactMode ? 208 : 478;
                                                int ei = unitIdx;
                                                int near;
                                                // Collision search radius: 208 in compact mode, else
                                                // 478. Hits are walked from the last one found back
                                                // to the first.
                                                if ((near = countNearby(unitIdx, range, slotWidth(entityKinds[ei]), slotHeight(entityKinds[ei]), false)) > 0) {
                                                    for (int n2 = near - 1; n2 >= 0; n2--) {
                                                        int other = nearbySlots[n2];
                                                        switch (entityKinds[other]) {
                                                            case 1:
                                                                {
                                                                    // Touching a kind-1 slot undoes this tick's move,
                                                                    // stops both units and aborts the round before the
                                                                    // push-apart is applied.
                                                                    unitX[unitIdx] = ux;
                                                                    unitY[unitIdx] = uy;
                                                                    entityStates[unitIdx] = 0;
                                                                    abortRound();
                                                                    entityStates[other] = 0;
                                                                    int ox = unitX[other];
                                                                    int oy = unitY[other];
                                                                    int opp;
                                                                    // Chooses the push axis by comparing the gap along x
                                                                    // with the gap along y, each less the slot extents.
                                                                    // The unit is shoved along the axis with the larger
                                                                    // gap. The other slot gets the reverse direction.
                                                                    if (abs(ox - ux) - slotWidth(other) - slotWidth(unitIdx)
                                                                            > abs(oy - uy) - slotHeight(other) - slotWidth(unitIdx)) {
                                                                        if (ux < ox) {
                                                                            opp = 2;
                                                                        } else {
                                                                            opp = 8;
                                                                        }
                                                                    } else if (uy < oy) {
                                                                        opp = 4;
                                                                    } else {
                                                                        opp = 1;
                                                                    }
                                                                    setSlotKind(unitIdx, opp);
                                                                    int rev = oppositeDir(opp);
                                                                    setSlotKind(other, rev);
                                                                    // The push is a tenth of a cell: 65536 / 10 = 6553
                                                                    // units in the reversed direction.
                                                                    int dxOpp = (dirDx(rev) << 16) / 10;
                                                                    int dyOpp = (dirDy(rev) << 16) / 10;
                                                                    unitX[unitIdx] += dxOpp;
                                                                    unitY[unitIdx] += dyOpp;
                                                                    break;
                                                                }
                                                            case 4:
                                                            case 7:
                                                                {
                                                                    int oth = other;
                                                                    // A kind-4 or kind-7 slot is removed once its count
                                                                    // in doorStates reaches 0. Otherwise the count drops
                                                                    // by one per touching tick. The progress call runs
                                                                    // in both cases.
                                                                    int cnt = doorStates[other];
                                                                    addProgress(-1, 143, 100);
                                                                    if (cnt == 0) {
                                                                        removeSlot(oth);
                                                                        break;
                                                                    }
                                                                    doorStates[oth] = cnt - 1;
                                                                    break;
                                                                }
                                                            case 6:
                                                                break;
                                                            default:
                                                                // Any other kind, except 6, simply blocks: the unit
                                                                // returns to where it stood at the start of this
                                                                // tick.
                                                                unitX[unitIdx] = ux;
                                                                unitY[unitIdx] = uy;
                                                                break;
                                                        }
                                                    }
                                                }
                                            }
                                            int facing = getSlotKind(unitIdx);
                                            // The camera leads one cell ahead in the facing
                                            // direction and sits one cell (65536) above the unit,
                                            // offset by the camera target.
                                            easeCamera(unitX[unitIdx] + cameraTargetX + (dirDx(facing) << 16), unitY[unitIdx] + cameraTargetY + (dirDy(facing) << 16) - 65536, frameId);
                                        }
                                        break;
                                    }
                                case 1:
                                    {
                                        pickupIndices[pickupCount] = i;
                                        pickupCount++;
                                        int unitIdx = i;
                                        short slot = entityIds[i];
                                        int state = entityStates[unitIdx];
                                        int age = AppTHQLoot.defaultValue - doorStates[unitIdx];
                                        boolean abortedNow;
                                        if (abortedNow = AppTHQLoot.aborted) {
                                            state = 0;
                                            entityStates[unitIdx] = 0;
                                        }
                                        alertLevel[slot] = 1;
                                        switch (state) {
                                            case 0:
                                                if (!abortedNow) {
                                                    entityStates[unitIdx] = 1;
                                                    int stamp = AppTHQLoot.defaultValue;
                                                    doorStates[unitIdx] = stamp;
                                                }
                                                break typeSwitch;
                                            case 13:
                                                setSlotKind(unitIdx, 1);
                                            case 1:
                                            case 2:
                                                {
                                                    int ux = unitX[unitIdx];
                                                    int uy = unitY[unitIdx];
                                                    int facing = getSlotKind(unitIdx);
                                                    int speedAlt;
                                                    // Patrol speeds per tick: 9175 (about 0.14 cell)
                                                    // when isFull holds, else 5898 (about 0.09). State
                                                    // 13 uses 10485 (0.16).
                                                    int speed = isFull() ? 9175 : (speedAlt = 5898);
                                                    if (state == 13) {
                                                        speed = 10485;
                                                    }
                                                    int stepX = dirDx(facing) * speed;
                                                    int stepY = dirDy(facing) * speed;
                                                    // Looks at the cell three steps behind. If its low
                                                    // two bits are 3 and the cell two steps behind is
                                                    // not, the unit has just left such a cell, and it
                                                    // switches to state 4 with that tile's index.
                                                    int cellX = shiftRight16(ux - stepX * 3);
                                                    int cellIdx = shiftRight16(uy - stepY * 3) * mapWidth + cellX;
                                                    int tileA = tileInfo[cellIdx];
                                                    int tileB = tileA;
                                                    int tileC = tileA;
                                                    if ((tileA & 3) == 3) {
                                                        int tileIdx = getTileIndex(tileB);
                                                        int cellX2 = shiftRight16(ux - (stepX << 1));
                                                        int cell2 = shiftRight16(uy - (stepY << 1)) * mapWidth + cellX2;
                                                        int tileD = tileInfo[cell2];
                                                        int tileE = tileD;
                                                        int tileF = tileD;
                                                        if ((tileD & 3) != 3) {
                                                            setUnitState(unitIdx, 4, tileIdx);
                                                        }
                                                    }
                                                    slideUnit(unitIdx, stepX, stepY);
                                                    int near;
                                                    // Any contact within the small probe puts the unit
                                                    // back one step before resolving. go drops to 0 once
                                                    // it turns around, which stops further contacts from
                                                    // being handled.
                                                    if ((near = countNearby(unitIdx, 6, 65536, 65536, false)) > 0) {
                                                        unitX[unitIdx] = ux - stepX;
                                                        unitY[unitIdx] = uy - stepY;
                                                        int go = 1;
                                                        for (int n2 = near - 1; go != 0 && n2 >= 0; n2--) {
                                                            int other = nearbySlots[n2];
                                                            switch (entityKinds[other]) {
                                                                case 1:
                                                                    {
                                                                        int stateO = entityStates[other];
                                                                        int ox = unitX[other];
                                                                        int oy;
                                                                        int dirA;
                                                                        if ((oy = unitY[other]) < uy) {
                                                                            dirA = 1;
                                                                        } else if (oy > uy) {
                                                                            dirA = 4;
                                                                        } else if (ox < ux) {
                                                                            dirA = 8;
                                                                        } else {
                                                                            dirA = 2;
                                                                        }
                                                                        int facing1;
                                                                        // Two kind-1 units meeting head-on, while the other
                                                                        // is in state 1 or 6, both get a timed state and
                                                                        // face each other. Otherwise this unit just
                                                                        // reverses.
                                                                        if ((facing1 = getSlotKind(other)) != dirA
                                                                                && (stateO == 1 || stateO == 6)) {
                                                                            if (stateO != 5 && stateO != 6) {
                                                                                setUnitState(other, 7, reverseDirection(facing1));
                                                                            } else {
                                                                                setUnitState(other, 7, entityParams[other]);
                                                                            }
                                                                            setUnitState(unitIdx, 12, reverseDirection(facing));
                                                                            facing = dirA;
                                                                            int rev2 = reverseDirection(dirA);
                                                                            setSlotKind(unitIdx, facing);
                                                                            setSlotKind(other, rev2);
                                                                            break;
                                                                        }
                                                                        setSlotKind(unitIdx, reverseDirection(facing));
                                                                        go = 0;
                                                                        break;
                                                                    }
                                                                case 2:
                                                                    if (state == 1) {
                                                                        int ox = unitX[other];
                                                                        int oy = unitY[other];
                                                                        setUnitState(unitIdx, 15, getSlotKind(unitIdx));
                                                                        int ux2 = unitX[unitIdx];
                                                                        int uy2 = unitY[unitIdx];
                                                                        if (abs(ux2 - ox) - slotWidth(unitIdx) - slotWidth(other)
                                                                                > abs(uy2 - oy) - slotHeight(unitIdx) - slotHeight(other)) {
                                                                            if (ox < ux2) {
                                                                                facing = 2;
                                                                            } else {
                                                                                facing = 8;
                                                                            }
                                                                        } else if (oy < uy2) {
                                                                            facing = 4;
                                                                        } else {
                                                                            facing = 1;
                                                                        }
                                                                        int rr = oppositeDir(facing);
                                                                        setSlotKind(other, facing);
                                                                        setSlotKind(unitIdx, rr);
                                                                        int dpx = (dirDx(rr) << 16) / 10;
                                                                        int dpy = (dirDy(rr) << 16) / 10;
                                                                        unitX[other] += dpx;
                                                                        unitY[other] += dpy;
                                                                        setUnitState(other, 0, 0);
                                                                    }
                                                                    break;
                                                                default:
                                                                    break;
                                                            }
                                                        }
                                                    }
                                                    // Snap to the cell grid when close enough
                                                    int fx = unitX[unitIdx];
                                                    int fy = unitY[unitIdx];
                                                    // Snap to the grid: the remainder is folded into the
                                                    // range -32767..32768. It is removed when smaller
                                                    // than one step. Example: fx = 3*65536 + 3000 with
                                                    // speed 5898 snaps to 196608.
                                                    int modX = fx % 65536;
                                                    int modY = fy % 65536;
                                                    if (modX > 32768) {
                                                        modX -= 65536;
                                                    }
                                                    if (modY > 32768) {
                                                        modY -= 65536;
                                                    }
                                                    if (abs(modX) < speed) {
                                                        fx -= modX;
                                                    }
                                                    if (abs(modY) < speed) {
                                                        fy -= modY;
                                                    }
                                                    // Route choices are made only on exact cell centres.
                                                    // A positive blockedCells entry there picks the next
                                                    // move, and the cell is recorded as x << 16 | y.
                                                    if (state != 13 && fx % 65536 == 0 && fy % 65536 == 0) {
                                                        int cellX5 = shiftRight16(fx);
                                                        int cellY5 = shiftRight16(fy);
                                                        byte b2;
                                                        if ((b2 = blockedCells[cellY5 * mapWidth + cellX5]) > 0) {
                                                            chooseMove(unitIdx, b2);
                                                            lastPos[slot] = cellX5 << 16 | cellY5;
                                                        }
                                                    }
                                                    unitX[unitIdx] = fx;
                                                    unitY[unitIdx] = fy;
                                                    break;
                                                }
                                            case 3:
                                            case 16:
                                                // States 3 and 16 hold for 5 ticks, then return to
                                                // state 0 (or 11 for state 16) and queue the stored
                                                // parameter.
                                                if (age >= 5) {
                                                    if (state == 16) {
                                                        entityStates[unitIdx] = 11;
                                                    } else {
                                                        entityStates[unitIdx] = 0;
                                                    }
                                                    queueMark(entityParams[unitIdx]);
                                                }
                                                break;
                                            case 4:
                                            case 17:
                                                {
                                                    int facing = getSlotKind(unitIdx);
                                                    // Timed sequence: the unit turns around at age 2,
                                                    // clears its bit at age 6 and turns back at age 8.
                                                    if (age == 2) {
                                                        setSlotKind(unitIdx, reverseDirection(facing));
                                                        break;
                                                    }
                                                    if (age == 6) {
                                                        int bit = entityParams[unitIdx];
                                                        int[] stack = AppTHQLoot.counterStack;
                                                        int bitIdx = bit;
                                                        int[] stackRef = stack;
                                                        // counterStack is a bit set packed 32 bits per int.
                                                        // Example: bit 37 clears bit 5 of word 1. dirtyFlag
                                                        // forces a redraw of the changed cells.
                                                        stack[bitIdx >> 5] &= ~(1 << (bitIdx & 0x1f));
                                                        dirtyFlag = true;
                                                        break;
                                                    }
                                                    if (age == 8) {
                                                        setSlotKind(unitIdx, reverseDirection(facing));
                                                        if (state == 17) {
                                                            entityStates[unitIdx] = 11;
                                                            break;
                                                        }
                                                        setUnitState(unitIdx, 0, 0);
                                                    }
                                                    break;
                                                }
                                            case 5:
                                                // State 5 waits 75 ticks, then restores the saved
                                                // facing and returns to state 0.
                                                if (age >= 75) {
                                                    setSlotKind(unitIdx, entityParams[unitIdx]);
                                                    setUnitState(unitIdx, 0, 0);
                                                }
                                                break typeSwitch;
                                            case 6:
                                                {
                                                    int facing = getSlotKind(unitIdx);
                                                    // State 6 turns every 20 ticks and restores the
                                                    // saved facing at age 80.
                                                    if (age % 20 == 0) {
                                                        setSlotKind(unitIdx, rotateDirection(facing));
                                                    }
                                                    if (age == 80) {
                                                        setSlotKind(unitIdx, entityParams[unitIdx]);
                                                        setUnitState(unitIdx, 0, 0);
                                                    }
                                                    break;
                                                }
                                            case 7:
                                            case 12:
                                                if (age == 130) {
                                                    // Only the low 16 bits of the parameter hold the
                                                    // facing to restore after 130 ticks.
                                                    setSlotKind(unitIdx, entityParams[unitIdx] & 0xffff);
                                                    setUnitState(unitIdx, 0, 0);
                                                }
                                                break;
                                            case 8:
                                                {
                                                    int three = 3;
                                                    // Bit 8 of cheatFlags makes the level change on
                                                    // first entering state 8 happen once per play.
                                                    if ((8 & cheatFlags) == 0) {
                                                        cheatFlags |= 8;
                                                        setLevel(effectTable[2]);
                                                    }
                                                    int ux = unitX[unitIdx];
                                                    int uy = unitY[unitIdx];
                                                    // At a cell centre the unit re-aims, but only after
                                                    // 10 ticks in this state. Between centres it steps
                                                    // at 5898 and snaps as above.
                                                    if (ux % 65536 == 0 && uy % 65536 == 0) {
                                                        if (age >= 10) {
                                                            aimAtTarget(unitIdx);
                                                        }
                                                        break;
                                                    }
                                                    int facing = getSlotKind(unitIdx);
                                                    int unusedSpeed = 5898;
                                                    int stepSpd = 5898;
                                                    int stepX = dirDx(facing) * stepSpd;
                                                    int stepY = dirDy(facing) * stepSpd;
                                                    int nX = stepX + ux;
                                                    int nY = stepY + uy;
                                                    int modX = nX % 65536;
                                                    int modY = nY % 65536;
                                                    if (modX > 32768) {
                                                        modX -= 65536;
                                                    }
                                                    if (modY > 32768) {
                                                        modY -= 65536;
                                                    }
                                                    if (abs(modX) < stepSpd) {
                                                        nX -= modX;
                                                    }
                                                    if (abs(modY) < stepSpd) {
                                                        nY -= modY;
                                                    }
                                                    unitX[unitIdx] = nX;
                                                    unitY[unitIdx] = nY;
                                                    break;
                                                }
                                            case 9:
                                                {
                                                    if (abortedNow) {
                                                        setUnitState(unitIdx, 0, 0);
                                                    }
                                                    boolean attacking;
                                                    // While the target is visible, or shortly after
                                                    // (cooldown2 above 0), the last known target
                                                    // position keeps being refreshed.
                                                    if ((attacking = canAttackFrom(unitIdx)) || cooldown2[slot] > 0) {
                                                        cooldown2[slot]--;
                                                        // Adding 32768 before the shift rounds each
                                                        // coordinate to the nearest cell rather than
                                                        // truncating.
                                                        int dX = unitX[doorIndex];
                                                        int dY = unitY[doorIndex];
                                                        // Packed as facing << 16 | cell x << 8 | cell y
                                                        int packed = getSlotKind(doorIndex) << 16 | shiftRight16(dX + 32768) << 8 | shiftRight16(dY + 32768);
                                                        lastShot[slot] = packed;
                                                    }
                                                    int moveSpeed = 10485;
                                                    moveUnitStep(unitIdx, 10485);
                                                    break typeSwitch;
                                                }
                                            case 10:
                                                // For the first 9 ticks the unit faces the direction
                                                // stored with the last sighting. After that it turns
                                                // every 10 ticks, except in fast mode. At 50 ticks
                                                // it heads back to the recorded route cell.
                                                if (age < 9) {
                                                    setSlotKind(unitIdx, lastShot[slot] >> 16);
                                                } else if (age % 10 == 9 && !fastMode) {
                                                    setSlotKind(unitIdx, rotateDirection(getSlotKind(unitIdx)));
                                                }
                                                if (age >= 50) {
                                                    setUnitState(unitIdx, 11, 0);
                                                    int lastPosV;
                                                    // lastPos holds x << 16 | y. Only the low 8 bits are
                                                    // taken for y.
                                                    computePath(unitIdx, (lastPosV = lastPos[slot]) >> 16, lastPosV & 0xff);
                                                    break typeSwitch;
                                                }
                                                break;
                                            case 11:
                                                {
                                                    moveUnitStep(unitIdx, 5898);
                                                    break;
                                                }
                                            case 14:
                                            case 15:
                                                if (age > 50) {
                                                    int keep = entityParams[unitIdx];
                                                    setUnitState(unitIdx, 1, 0);
                                                    setSlotKind(unitIdx, reverseDirection(keep));
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        boolean attackingNow;
                                        // Sighting the target overrides the state handled above.
                                        // It always starts state 8, unless already in state 8 or
                                        // 9. State 10 re-aims at once.
                                        if (attackingNow = canAttackFrom(unitIdx)) {
                                            int dX = unitX[doorIndex];
                                            int dY = unitY[doorIndex];
                                            int facing2 = getSlotKind(doorIndex);
                                            int cellX = shiftRight16(dX + 32768);
                                            int cellY = shiftRight16(dY + 32768);
                                            lastShot[slot] = facing2 << 16 | cellX << 8 | cellY;
                                            if (state == 10) {
                                                aimAtTarget(unitIdx);
                                                break;
                                            }
                                            if (state != 8 && state != 9) {
                                                setUnitState(unitIdx, 8, 0);
                                            }
                                        }
                                        break;
                                    }
                                default:
                                    break;
                            }
                            // Slots are kept ordered by Y, so any vertical change re-sorts this
                            // one. The kind is re-checked because the slot may have been removed
                            // this tick.
                            if (entityKinds[i] != -1 && savedY != unitY[i]) {
                                sortSlot(i);
                            }
                            // Stops scanning once every active slot has been visited. Empty slots
                            // count toward neither total.
                            if (moved >= activeCount) {
                                break;
                            }
                        }
                    }
                    // Handles at most one queue entry per tick. Kind 0 posts its argument as
                    // errorCode and is consumed at once. Kind 1 starts a timed step and stays at
                    // the head until bestTimeIndex returns to -1.
                    if (queueSize != 0) {
                        byte head = AppTHQLoot.queueHead;
                        byte kind2;
                        switch (kind2 = queueKinds[head]) {
                            case 0:
                                {
                                    int code2;
                                    // This return ends the tick here, so later steps for this tick
                                    // do not run after a kind-0 entry.
                                    errorCode = code2 = queueArgs[head];
                                    advanceQueue();
                                    return;
                                }
                            case 1:
                                if (levelTime == -1) {
                                    int code3 = 33;
                                    menuCount = 33;
                                    bestTimeIndex = 0;
                                    levelTime = queueArgs[head];
                                    return;
                                }
                                if (bestTimeIndex == -1) {
                                    levelTime = -1;
                                    advanceQueue();
                                }
                                return;
                            default:
                                return;
                        }
                    }
                    return;
                }
                return;
            case 26:
                setLevel(-1);
                applyKeyMask(3);
                applyKeyMask(4);
                return;
            case 27:
                cellLimit = 0;
                menuState = 0;
                cellCount = 0;
                resetTurn();
                return;
            case 28:
                return;
            case 29:
                menuIndex = initSession(8, menuTitle, null, getString(6), getString(63), getString(64));
                return;
            case 30:
                menuIndex = -1;
                return;
            case 31:
                {
                    boolean flag = true;
                    setChannelActive(true, 1);
                    return;
                }
            case 32:
                {
                    boolean flag = false;
                    setChannelActive(false, 1);
                    return;
                }
            case 33:
                dialogResult = initSession(7, dialogTitle, getString(70), getString(6), getString(71), getString(72));
                return;
            case 34:
                dialogResult = -1;
                return;
            case 35:
                stopDemo();
                return;
            case 36:
                return;
            case 37:
                initMenu();
                return;
            case 38:
                pageIndex = 0;
                return;
            case 39:
                return;
            case 40:
                // Tiles are revalidated only on screens 1 and 8, and only when hasChanged reports
                // a change.
                if ((currentScreen == 1 || currentScreen == 8) && hasChanged()) {
                    revalidateTiles();
                }
                return;
            case 41:
                // flagsArray has a single int, so bit 10 lives in word 0.
                setBit(flagsArray, 10);
                break;
            default:
                break;
        }
    }
}
