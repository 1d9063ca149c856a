import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQLoot extends MIDlet implements Runnable {

    private static int frameTime = 60;
    private static GameCanvas canvas;
    private static Object lock = new Object();
    private static byte[] dataBuffer;
    private static Graphics graphics;
    private static int gameState;
    private static int[] settings = new int[72];
    private static int tickCount;
    private static Sprite2[] slots = new Sprite2[34];
    private static Sprite[] layers = new Sprite[1];
    private static long lastTime;
    private static byte[][] resourceTables;
    private static byte[][] levelTables;
    private static byte[][] textTables;
    private static Image[] images;
    private static byte[] buffer;
    private static int loadStep;
    private static boolean paused;
    private static int flashStep;
    private static boolean needsRedraw;
    private static byte[][] chunkData;
    private static Font[] fonts;
    private static String label;
    private static int titleIndex;
    private static int titleTarget;
    private static int textIndex;
    private static long startTime;
    private static long pauseTime;
    private static long frameStart;
    private static String appName;
    private static final Clock clock;
    private static int errorCode;
    private static int[] drawOrder;
    private static int cameraPixelX;
    private static int cameraPixelY;
    private static int mapWidth;
    private static int mapHeight;
    private static int cursorY2;
    private static int cursorX2;
    private static int[] tileInfo;
    private static int[] counterStack;
    private static byte[] entityKinds;
    private static int[] objectTimers;
    private static int[] unitX;
    private static int[] unitY;
    private static int[] slotFlags;
    private static int[] entityStates;
    private static int[] doorStates;
    private static int[] entityParams;
    private static short[] entityIds;
    private static int freeHead;
    private static int activeCount;
    private static int[] activeList;
    private static int[] activeIndex;
    private static int[] nearbySlots;
    private static int drawnCount;
    private static StringBuffer textBuffer;
    private static boolean hasEvent;
    private static boolean demoMode;
    private static String menuItem;
    private static String menuTitle;
    private static boolean menuOpen;
    private static int[] flagsArray;
    private static int[] menuItemsB;
    private static byte counterB;
    private static int[] claimedBits;
    private static int defaultValue;
    private static int enemyCount;
    private static boolean active2;
    private static Clock gameClock;
    private static Clock demoResources;


    /**
     * Draws one map cell whose packed info word holds the layer in bits 0-1 and layer-specific
     * fields above. pixX and pixY are the cell's screen position, and several parts draw up to 16
     * pixels above it, so the caller's clip decides how much actually shows.
     */
    private static void drawCell(Graphics graphics, int info, int tileX, int tileY, int pixX, int pixY) {

        // draws one map cell; the low two bits select the layer

        int layer;

        switch (layer = info & 3) {
            case 0: {
                int shape = (info >> 2) & 15; // bits 2-5: floor pattern
                int sprite = (info >> 6) & 0x1f; // bits 6-10: overlay frame
                int extra = (info >> 11) & 0x1f; // bits 11-15: switchable object
                int flip = (info >> 29) & 7; // bits 29-31: black mask

                switch (shape) {
                    case 0:
                    {
                        graphics.setColor(0);
                        fillRectIfVisible(graphics, pixX, pixY, 16, 16);
                        return;
                    }

                    case 1:
                    {
                        drawOutfitFrame(graphics, 8, pixX, pixY, 1 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 2 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 3 - 1);
                        break;
                    }
                    case 2:
                    {
                        drawOutfitFrame(graphics, 8, pixX, pixY, 4 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 5 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 6 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 7 - 1);
                        break;
                    }

                    case 3:
                    {
                        drawOutfitFrame(graphics, 8, pixX, pixY, 13 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 15 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 17 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 20 - 1);
                        break;
                    }
                    case 4:
                    {
                        drawOutfitFrame(graphics, 8, pixX, pixY, 4 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 6 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 9 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 11 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 12 - 1);
                        break;
                    }
                    case 5:
                    {
                        drawOutfitFrame(graphics, 8, pixX, pixY, 5 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 7 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 8 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 10 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 12 - 1);
                        break;
                    }
                    case 6:
                    {
                        drawOutfitFrame(graphics, 8, pixX, pixY, 14 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 16 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 18 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 19 - 1);
                        break;
                    }
                    case 7:
                    {
                        drawOutfitFrame(graphics, 8, pixX, pixY, 13 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 15 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 17 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 2 - 1);
                        break;
                    }
                    case 8:
                    {
                        drawOutfitFrame(graphics, 8, pixX, pixY, 4 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 5 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 6 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 7 - 1);
                        break;
                    }
                    case 9:
                    {
                        drawOutfitFrame(graphics, 8, pixX, pixY, 14 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 16 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 18 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 1 - 1);
                        break;
                    }
                    case 10:
                    {
                        drawOutfitFrame(graphics, 8, pixX, pixY, 13 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 14 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 15 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 16 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 17 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 18 - 1);
                        break;
                    }
                    case 11:
                    {
                        drawOutfitFrame(graphics, 8, pixX, pixY, 13 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 14 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 15 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 16 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 17 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 18 - 1);
                        break;
                    }
                    case 12:
                    {
                        drawOutfitFrame(graphics, 8, pixX, pixY, 8 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 9 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 10 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 11 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 12 - 1);
                        break;
                    }
                    case 13:
                    {
                        drawOutfitFrame(graphics, 8, pixX, pixY, 23 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 25 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 27 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 4 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 6 - 1);
                        break;
                    }
                    case 14:
                    {
                        drawOutfitFrame(graphics, 8, pixX, pixY, 22 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 24 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 26 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 5 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 7 - 1);
                        break;
                    }
                    case 15:
                    {
                        drawOutfitFrame(graphics, 8, pixX, pixY, 19 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 20 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 21 - 1);
                        break;
                    }


                }
                // The black masks cover the left half, right half or lower part of the cell
                // together with the row above it. Cases 6 and 7 combine a half mask with the lower
                // mask.
                if (flip != 0) {
                    graphics.setColor(0);
                    switch (flip) {
                        case 1:
                            fillRectIfVisible(graphics, pixX, pixY - 16, 8, 32);
                            break;
                        case 2:
                            fillRectIfVisible(graphics, pixX + 8, pixY - 16, 8, 32);
                            break;
                        case 3:
                            fillRectIfVisible(graphics, pixX, pixY - 8, 16, 24);
                            break;
                        case 4:
                            fillRectIfVisible(graphics, pixX, pixY - 8, 8, 24);
                            break;
                        case 5:
                            fillRectIfVisible(graphics, pixX + 8, pixY - 8, 8, 24);
                            break;
                        case 6:
                            fillRectIfVisible(graphics, pixX, pixY - 16, 8, 32);
                            fillRectIfVisible(graphics, pixX, pixY - 8, 16, 24);
                            break;
                        case 7:
                            fillRectIfVisible(graphics, pixX + 8, pixY - 16, 8, 32);
                            fillRectIfVisible(graphics, pixX, pixY - 8, 16, 24);
                            break;
                    }
                }
                if (sprite > 0) {
                    // Zero means no overlay, so the stored value is the frame number plus one.
                    sprite -= 1;
                    if (getTileIndex(info) > 0) {
                        // This is the same as sprite == 3, that is, an overlay field of 4. That
                        // value takes frame 0 of set 31 in place of frame 3 of set 27.
                        if (sprite + 110 == 113) {
                            drawOutfitFrame(graphics, 31, pixX, pixY, 0);
                        } else {
                            drawOutfitFrame(graphics, 27, pixX, pixY, sprite);
                        }
                    } else {
                        drawOutfitFrame(graphics, -1, pixX, pixY, sprite);
                    }
                }
                if (extra > 0) {
                    // As with the overlay, zero means no object, so the object number is stored
                    // plus one.
                    extra -= 1;
                    int slotIndex = getTileIndex(info);
                    // The object's on/off state is a bit in counterStack, keyed by the cell's tile
                    // index.
                    boolean activated = isBitSet(counterStack, slotIndex);
                    switch (extra + 32) {
                        case 32: {
                            if (activated) {
                                drawOutfitFrame(graphics, 13, pixX, pixY, 1);
                                drawOutfitFrame(graphics, 13, pixX, pixY, 2);
                            } else {
                                drawOutfitFrame(graphics, 12, pixX, pixY, 1);
                                drawOutfitFrame(graphics, 12, pixX, pixY, 2);
                            }
                            break;
                        }
                        case 33: {
                            if (activated) {
                                drawOutfitFrame(graphics, 13, pixX, pixY, 5);
                                drawOutfitFrame(graphics, 13, pixX, pixY, 6);
                            }
                            break;
                        }
                        case 34: {
                            if (activated) {
                                drawOutfitFrame(graphics, 11, pixX, pixY, 1);
                            } else {
                                drawOutfitFrame(graphics, 10, pixX, pixY, 1);
                            }
                            break;
                        }
                        case 35: {
                            if (activated) {
                                drawOutfitFrame(graphics, 11, pixX, pixY, 3);
                            } else {
                                drawOutfitFrame(graphics, 10, pixX, pixY, 4);
                            }
                            break;
                        }
                    }
                }
                break;
            }

            case 1: {
                int shape = (info >> 2) & 15;
                int sprite = (info >> 6) & 0x1f;
                drawTileAt(graphics, pixX, pixY, shape, tileX, tileY);
                if (sprite > 0) {
                    // Field values 1 and up map to frames 0 and up. Values of 14 or more make y2
                    // reach 85 and switch to set 30; for example a field of 14 gives y2 85 and
                    // frame 0 of set 30. Lower values use set 29 at frame sprite + 1, which equals
                    // the field minus 1.
                    sprite -= 2;
                    int y2 = sprite + 73;
                    if (y2 >= 85) {
                        drawOutfitFrame(graphics, 30, pixX, pixY, (y2 - 85));
                    } else {
                        drawOutfitFrame(graphics, 29, pixX, pixY, sprite + 1);
                    }
                }
                break;
            }

            case 2: {
                int shape = (info >> 2) & 15;
                int sprite = (info >> 6) & 0x1f;
                int extra = (info >> 11) & 0x1f;
                drawTileAt(graphics, pixX, pixY, shape, tileX, tileY);
                drawOutfitFrame(graphics, 14, pixX, pixY, sprite);
                if (extra > 0) {
                    // Frames 23 and 26 never get the set-28 extra drawn over them.
                    if (sprite == 23 || sprite == 26) {
                        break;
                    }
                    int deltaX = 0, deltaY = 0;
                    // Small per-kind nudges line the extra frame up with the tile beneath it.
                    switch (getTileKind(info)) {
                        case 1: {
                            deltaY -= 6;
                            break;
                        }
                        case 2: {
                            deltaX -= 1;
                            break;
                        }
                        case 3: {
                            deltaX += 2;
                            break;
                        }
                    }

                    drawOutfitFrame(graphics, 28, pixX + deltaX, pixY + deltaY, extra - 1);
                } else {
                    if (sprite == 24) {
                        // Each of the four pieces is drawn only while its claimed bit, starting at
                        // the tile index, is still clear.
                        int baseKey = getTileIndex(info);
                        for (int i5 = 0; i5 < 4; i5++) {
                            if (!isBitSet(claimedBits, baseKey + i5)) {
                                drawOutfitFrame(graphics, 15, pixX, pixY, i5);
                            }
                        }
                        break;
                    }

                    if (sprite == 25) {
                        int baseKey = getTileIndex(info);
                        for (int i5 = 4; i5 < 8; i5++) {
                            if (!isBitSet(claimedBits, baseKey + (i5 - 5))) {
                                drawOutfitFrame(graphics, 15, pixX, pixY, i5);
                            }
                        }
                        break;
                    }
                }
                break;
            }

            case 3: {
                int shape = (info >> 2) & 15;
                int slotIndex = getTileIndex(info);
                boolean activated = isBitSet(counterStack, slotIndex);
                boolean highlighted = isEnabled(slotIndex);
                // Layer 3 holds switchable objects whose state is a bit in counterStack. When an
                // object is still off and isEnabled reports its slot, a highlight from set 20 is
                // drawn over it.
                switch (shape + 32) {
                    case 32: {
                        if (activated) {
                            // Some frames are drawn one tile left and half a tile down from the
                            // cell.
                            drawOutfitFrame(graphics, 13, pixX - 16, pixY + 8, 0);
                            drawOutfitFrame(graphics, 13, pixX, pixY, 3);
                            drawOutfitFrame(graphics, 13, pixX, pixY, 4);
                        } else {
                            drawOutfitFrame(graphics, 12, pixX - 16, pixY + 8, 0);
                            if (highlighted) {
                                drawOutfitFrame(graphics, 20, pixX + 8, pixY, 0);
                            }
                        }
                        break;
                    }

                    case 33: {
                        if (activated) {
                            drawOutfitFrame(graphics, 13, pixX - 16, pixY + 8, 0);
                        } else {
                            drawOutfitFrame(graphics, 12, pixX - 16, pixY + 8, 0);
                            drawOutfitFrame(graphics, 12, pixX, pixY, 3);
                            drawOutfitFrame(graphics, 12, pixX, pixY, 4);
                            if (highlighted) {
                                drawOutfitFrame(graphics, 20, pixX + 8, pixY - 16, 0);
                            }
                        }
                        break;
                    }
                
                    case 34: {
                        if (activated) {
                            drawOutfitFrame(graphics, 10, pixX, pixY, 0);
                            drawOutfitFrame(graphics, 11, pixX, pixY, 2);
                        } else {
                            drawOutfitFrame(graphics, 10, pixX, pixY, 0);
                            drawOutfitFrame(graphics, 10, pixX, pixY, 2);
                            if (highlighted) {
                                drawOutfitFrame(graphics, 20, pixX + 16, pixY, 0);
                            }
                        }
                        break;
                    }

                    case 35: {
                        if (activated) {
                            drawOutfitFrame(graphics, 11, pixX, pixY, 0);
                            drawOutfitFrame(graphics, 11, pixX, pixY, 4);
                        } else {
                            drawOutfitFrame(graphics, 10, pixX, pixY, 0);
                            drawOutfitFrame(graphics, 10, pixX, pixY, 3);
                            if (highlighted) {
                                drawOutfitFrame(graphics, 20, pixX, pixY, 0);
                            }
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    private static boolean isFree(int x2, int y2)  
    {
        // The window spans x in cursorY2..cursorY2+9 and y in cursorX2..cursorX2+7, so it is 10 by
        // 8 tiles. The parameter names cross over the field names, so x2 is tested against
        // cursorY2. Any point inside the window counts as not free.
        if (y2 >= cursorX2 && x2 >= cursorY2 && y2 < cursorX2 + 8 && x2 < cursorY2 + 10) {
            return false;
        }
        return true;
    }

    private static boolean inBounds(int x, int y) {

        // Map coordinates are in tiles and valid from 0 up to mapWidth-1 and mapHeight-1.
        if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) {
                return false;
        }
        return true;
    }

    /**
     * Frees all 24 slots by marking their kind -1. freeHead and activeCount reset with them, so
     * every array index is available again.
     */
    private static void initRoomSlots() {
        for (int i = 0; i < 24; i++) {
            entityKinds[i] = -1;
         
        }
        freeHead = 0;
        activeCount = 0;
    }

    // positions are 16.16 fixed point; kind 0 is centred in its tile
    private static int addSlot(byte entityKind, int x, int y) {
        int slotIndex;
        if (entityKind == 0) {
            slotIndex = addSlotAt(entityKind, (x << 16) + 32768, (y << 16) + 32768, 0, 0, 0, 0);
        } else {
            slotIndex = addSlotAt(entityKind, shiftLeft16(x), shiftLeft16(y + 1), 0, 0, 0, 0);
            if (entityKind == 0x01) {
                // Each kind-1 entity gets the next number from enemyCount, truncated to a byte.
                entityIds[slotIndex] = (byte) (enemyCount++);
            } else {
                if (entityKind == 0x02) {
                    setSlotKind(slotIndex, 4);
                }
            }
        }
        // The state is set to 0 after addSlotAt has run, which isSlotEmpty treats as empty.
        entityStates[slotIndex] = 0;
        return slotIndex;
    }

    private static int addSlotAt(byte entityKind, int x, int y, int slotFlagsValue, int state, int doorState, int entityParam) {
        // freeHead is the lowest index that may be free, so the scan starts there and never
        // revisits lower slots. The method returns -1 without changing anything when none of the
        // 24 slots is free.
        int slotIndex = -1;
        for (int i = freeHead; i < 24; i++) {
            if (entityKinds[i] == -1) {
                freeHead = (slotIndex = i) + 1;
                break;
            }
        }
        if (slotIndex == -1) {
            return -1;
        }
        entityKinds[slotIndex] = entityKind;
        unitX[slotIndex] = x;
        unitY[slotIndex] = y;
        slotFlags[slotIndex] = slotFlagsValue;
        entityStates[slotIndex] = state;
        doorStates[slotIndex] = doorState;
        entityParams[slotIndex] = entityParam;
        // Kinds 16 and up get a timer started at the current game clock time. A kind with no cost
        // gets -1 instead, and kinds below 16 get defaultValue.
        if (isExtended(entityKind)) {
            objectTimers[slotIndex] = slotCost(slotIndex) == -1 ? -1 : gameClock.getTime();
        } else {
            objectTimers[slotIndex] = defaultValue;
        }
        // The new slot is appended to the end of activeList and then moved by sortSlot into its
        // place by y.
        activeList[activeCount] = slotIndex;
        activeIndex[slotIndex] = activeCount;
        activeCount++;
        sortSlot(slotIndex);
        return slotIndex;
    }

    private static void removeSlot(int slotIndex) {
        // Lowering freeHead keeps the invariant that no free slot lies below it.
        if (slotIndex < freeHead) {
            freeHead = slotIndex;
        }
        entityKinds[slotIndex] = -1;
        activeCount--;
        int index;
        // Entries after the removed one shift left by one so that activeList stays packed and in y
        // order. activeIndex is rewritten for each entry that moves.
        for (index = activeIndex[slotIndex]; index < activeCount; index++) {
            activeList[index] = activeList[index + 1];
            activeIndex[activeList[index]] = index;
        }
        activeList[index] = -1;
    }

    private static int slotCost(int slotIndex) {
        if (isExtended(entityKinds[slotIndex])) {
            switch (entityKinds[slotIndex]) {
                // Only kinds 0x10, 0x11 and 0x12 have a cost. Every other kind returns -1.
                case 0x10: {
                    return 700;
                }

                case 0x11: {
                    return 400;
                }

                case 0x12: {
                    return 2500;
                }
            }
        }
        return -1;
    }

    private static boolean isExtended(int entityKind) {
        if (entityKind >= 16) {
            return true;
        } else {
            return false;
        }
    }

    // moves one slot up or down so that activeList stays ordered by y
    private static void sortSlot(int slotIndex) {
        int sorted = activeIndex[slotIndex];
        int y2 = unitY[activeList[sorted]];
        int id = activeList[sorted];
        int j;
        // First it tries moving up past entries with larger y. Only if the slot did not move up
        // does it try moving down, stopping at equal y so that ties keep their order.
        for (j = sorted; j > 0; j--) {
            if (y2 >= unitY[activeList[j - 1]]) {
                break;
            }
            activeList[j] = activeList[j - 1];
            activeIndex[activeList[j]] = j;
        }

        if (j != sorted) {
            activeList[j] = id;
            activeIndex[id] = j;
        } else {
            for (j = sorted; j < activeCount - 1; j++) {
                if (y2 <= unitY[activeList[j + 1]]) {
                    break;
                }
                activeList[j] = activeList[j + 1];
                activeIndex[activeList[j]] = j;
            }

            if (j != sorted) {
                activeList[j] = id;
                activeIndex[id] = j;
            }
        }
    }

    // collects slots of the kinds in targetMask that overlap this one into nearbySlots
    private static int countNearby(int slotIndex, int targetMask, int pad, int pad2, boolean closestOnly) {
        int resCount = 0;
        int y2 = unitX[slotIndex];
        int x2 = unitY[slotIndex];
        int nearby = activeIndex[slotIndex];
        boolean pickClosest = false;
        for (int pos = nearby; --pos >= 0;) {
            int targetId = activeList[pos];
            // The mask selects kinds by bit; for example, a mask of 6 matches kinds 1 and 2. The
            // shift uses the kind value directly, so a freed slot's kind of -1 is never a valid
            // key.
            if (targetId == slotIndex || (targetMask & 1 << entityKinds[targetId]) == 0) {
                continue;
            }
            int dy1 = x2 - unitY[targetId];
            if (dy1 >= 0x10000) {
                break;
            }
            int dx1 = abs(unitX[targetId] - y2);
            if (dx1 < 0x10000) {
                int width = pad + slotWidth(entityKinds[targetId]);
                int haight = pad2 + slotHeight(entityKinds[targetId]);
                if (dx1 < width && dy1 < haight) {
                    nearbySlots[resCount++] = targetId;
                }
            }
        }

        for (int pos = nearby; pos < activeCount; pos++) {
            int targetId = activeList[pos];
            if (targetId == slotIndex || (targetMask & 1 << entityKinds[targetId]) == 0) {
                continue;
            }
            int dy1 = unitY[targetId] - x2;
            if (dy1 >= 0x10000) {
                break;
            }
            int dx1 = abs(unitX[targetId] - y2);
            if (dx1 < 0x10000) {
                int width = pad + slotWidth(entityKinds[targetId]);
                int haight = pad2 + slotHeight(entityKinds[targetId]);
                if (dx1 < width && dy1 < haight) {
                    nearbySlots[resCount++] = targetId;
                }
            }
        }

        if (!pickClosest || resCount <= 0) {
            return resCount;
        }
        int closestD = 0x7fffffff;
        for (int i = resCount; --i >= 0;) {
            int index = nearbySlots[i];
            int dx1 = unitX[slotIndex] - unitX[index];
            int dy1 = unitY[slotIndex] - unitY[index];
            // A squared 16.16 distance overflows int once the gap exceeds about half a tile, so
            // this comparison is only meaningful for close pairs.
            int dist = dx1 * dx1 + dy1 * dy1;
            if (dist < closestD) {
                closestD = dist;
                nearbySlots[0] = index;
            }
        }

        return 1;
    }

    private static void flushPending() {
        Graphics graphics = AppTHQLoot.graphics;
        saveClip(graphics);
        // Queued cells are drawn from last to first. drawnCount is reset afterwards, so each
        // queued cell is drawn only once.
        for (int i = drawnCount - 1; i >= 0; i--) {
            int cellIndex = drawOrder[i];
            int n = tileInfo[cellIndex];
            int tileX = cellIndex % mapWidth;
            int tileY = cellIndex / mapWidth;
            int pixX = (tileX << 4) - cameraPixelX;
            int pixY = (tileY << 4) - cameraPixelY;
            int drawX = pixX;
            // Each cell is drawn with a 16 by 16 clip that begins one tile above its base row.
            int drawY = pixY - 16;
            int height = 16;

            // clip to the visible play area above y = 105
            int clipY = max(drawY, 0);
            // For example, drawY = -10 gives clipY = 0 and a height of min(16, 6) = 6. drawY = 100
            // gives a height of 5. Cells that lie wholly below row 105 get a negative height and
            // are skipped.
            height = min(height, min(drawY + height, 105) - clipY);
            drawY = clipY;
            if (height < 0) {
                continue;
            }
            setClip(graphics, drawX, drawY, 16, height);
            drawCell(graphics, n, tileX, tileY, pixX, pixY);
        }

        drawnCount = 0;
        restoreClip(graphics);
    }

    private static int slotWidth(int n) {
        // The sizes are 16.16 fractions of a tile. 32768 is half a tile, 16384 is a quarter, and
        // 25942 is about 0.396.
        int flag = 1 << 15;
        int n2 = 25942;
        switch (n) {
            case 1: {
                n2 = flag;
                break;
            }

            case 2: {
                n2 = flag >> 1;
                break;
            }
        }
        return n2;
    }

    private static int slotHeight(int n) {
        int flag = 1 << 15;
        int n2 = 16384;
        switch (n) {
            case 1: {
                n2 = flag;
                break;
            }

            case 2: {
                n2 = flag >> 1;
                break;
            }

            case 4: {
                n2 = flag >> 2;
                break;
            }
        }
        return n2;
    }

    private static int getSlotKind(int slotIndex) {
        // The low four bits hold the slot kind, and the remaining bits of slotFlags are left as
        // they are.
        return slotFlags[slotIndex] & 15;
    }

    private static void setSlotKind(int slotIndex, int n) {
        // Masking with -16 clears bits 0-3 only, so n must be in the range 0-15 or it will spill
        // into the other flags.
        slotFlags[slotIndex] &= -16;

        slotFlags[slotIndex] |= n;
    }

    private static boolean isSlotEmpty(int slotIndex) {
        if (entityStates[slotIndex] == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * This reuses the single shared textBuffer, so the returned buffer is overwritten by the next
     * call. Callers must take toString() before calling it again.
     */
    private static StringBuffer resetText(String s) {
        textBuffer.setLength(0);
        if (s != null) {
            textBuffer.append(s);
        }
        return textBuffer;
    }  

    private static void appendChars(StringBuffer sb, char[] c) {
        for (int i = 0; i < c.length; i++) {
            sb.append(c[i]);
        }
    }

    private static void initMenu() {
        int first = 0;
        // An event is queued only when slot 0 exists and reports status 1. hasEvent is set either
        // way.
        if (slots[first] != null && slots[first].getStatus() == 1) {
            enqueueEvent(2, first, 100, 1000);
        }
        hasEvent = true;
    }

    private static void stopDemo() {
        hasEvent = false;
        setTimer(1000);
    }

    private static void loadDemoConfig() {
        boolean b = loadConfigFile("/demo-mode.txt");
        if (!b) {
            // When the config file does not load, only errorCode is set, and demoMode and
            // demoResources are left as they were.
            errorCode = 62;
            return;
        }
        demoMode = "TRUE".equals(getConfigValue("DemoModeEnabled"));
        if (demoMode) {
            String appName = AppTHQLoot.appName;

            // The keys are built per app, for example "MenuItem-" followed by appName.
            resetText("MenuItem-").append(appName);
            menuItem = getConfigValue(textBuffer.toString());
            resetText("Url-").append(appName);
            menuTitle = getConfigValue(textBuffer.toString());
        }
        demoResources = new Clock(clock);
    }
    
    private static void beginPlay() {
        menuOpen = true;
        setChannelActive(!isAnyActive(), 1);
        markDirty(false);
    }

    private static void resetGame() {
        active2 = false;
        clearVisited();
        resetCosts();
    }

    private static void clearVisited() {
        // Both arrays are walked using flagsArray's length, so menuItemsB must be at least as
        // long.
        for (int i = flagsArray.length - 1; i >= 0; i--) {
            flagsArray[i] = 0;
            menuItemsB[i] = 0;
        }
        // The clear ends with the origin marked visited.
        markVisited(0, 0, 0);
        counterB = 0;
    }

    private static boolean isVisited(int x, int y, int id) {
        int i = cellIndex(x, y, id);
        return isBitSet(flagsArray, i);
    }
    
    private static void markVisited(int x, int y, int id) {    
        int i = (cellIndex(x, y, id));
        // Only cell indices below 9 are ever recorded, and larger indices are ignored.
        if (i < 9) {
            setBit(flagsArray, i);
        }
    }
}
