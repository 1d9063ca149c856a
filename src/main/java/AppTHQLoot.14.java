import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQLoot extends MIDlet implements Runnable {
    private static int updateRate = 60;
    private static MainCanvas canvas;
    private static Object lock = new Object();
    private static int loopState;
    private static Graphics graphics;
    private static int screenWidth;
    private static int screenHeight;
    private static int keyStates;
    private static int[] valueTable = new int[72];
    private static int gameMode;
    private static Resource[] resources = new Resource[1];
    private static boolean[] flags = new boolean[3];
    private static int[] selections = {-1, -1, -1};
    private static String titleText;
    private static int stateValue;
    private static byte[] dataBuffer;
    private static int loadProgress;
    private static int[] colorTable;
    private static int scrollOffset;
    private static boolean paused;
    private static byte[][] chunkData;
    private static int tickCounter;
    private static byte[] byteBuffer;
    private static byte[][][] spriteData;
    private static Font[] fonts;
    private static String statusText;
    private static int selectedIndex;
    private static int itemCount;
    private static long lastFrameTime;
    private static long startTime;
    private static long pauseTime;
    private static byte[] saveData;
    private static byte[] recordData;
    private static byte[][] levelData;
    private static byte[][] tileSetData;
    private static short[] tileIndices;
    private static byte[] collisionData;
    private static byte[] layerData;
    private static int levelIndex;
    private static int worldIndex;
    private static int screenId;
    private static int[] dirtyTiles;
    private static int cameraX;
    private static int cameraY;
    private static int mapColumns;
    private static int mapRows;
    private static int[] mapTiles;
    private static Image backgroundBuffer;
    private static int viewCenterX;
    private static int viewCenterY;
    private static byte[] entityTypes;
    private static int[] entityStartTimes;
    private static int[] entityX;
    private static int[] entityY;
    private static int[] entityStates;
    private static int[] entityStateTimes;
    private static short[] entityTargets;
    private static int entityCount;
    private static int[] sortedEntities;
    private static int[] visibleEntities;
    private static int firstVisible;
    private static int visibleCount;
    private static int dirtyTileCount;
    private static StringBuffer textBuffer;
    private static String keyItemName;
    private static int headerTextId;
    private static int frameTick;
    private static int playerTick;
    private static int progressTask;
    private static boolean playerHidden;
    private static byte[] targetStates;
    private static int objectiveCount;
    private static int[] objectiveEntities;
    private static int playerIndex;
    private static int playerDistance;
    private static int[] markerPositions;
    private static int markerCount;
    private static String bannerTitle;
    private static String bannerText;
    private static int bannerTimer;
    private static int panelTextId;
    private static int footerTextId;
    private static int hudMode;
    private static GameTimer timer;
    private static int progressTotal;
    private static int progressValue;
    private static char[] digitBuffer;
    private static int lastStateId;
    private static int headerState;
    private static String bonusItemName;
    private static String secretItemName;

    private static void drawGameplay() {
        pushArea(0, 12, screenWidth, 105);
        int camX = cameraX;
        int camY = cameraY;
        prepareBackground(camX, camY);
        // the background buffer wraps around, so it is drawn in up to four pieces
        int wrapX = (camX + 160) % 160;
        int wrapY = (camY + 128) % 128;
        int splitX = 160 - wrapX;
        int splitY = 128 - wrapY;
        Graphics g;
        saveClip(g = graphics);
        // Each piece is limited to the 130 by 105 play area as well as to the split, so the
        // wrapped parts never spill outside it.
        int clipW = 130 < splitX ? 130 : splitX;
        int clipH = 105 < splitY ? 105 : splitY;
        setClip(g, 0, 0, clipW, clipH);
        clipRect(g, 0, 0, 130, 105);
        g.drawImage(backgroundBuffer, -wrapX, -wrapY, 20);
        // When the buffer's bottom edge falls inside the view, the top rows of the buffer are
        // drawn again below it.
        if (splitY < 105) {
            setClip(g, 0, splitY, clipW, 105 - splitY);
            clipRect(g, 0, 0, 130, 105);
            g.drawImage(backgroundBuffer, -wrapX, splitY, 20);
        }
        if (splitX < 130) {
            setClip(g, splitX, 0, 130 - splitX, clipH);
            clipRect(g, 0, 0, 130, 105);
            g.drawImage(backgroundBuffer, splitX, -wrapY, 20);
        }
        // The corner piece is only needed when the view wraps on both axes at once.
        if (splitX < 130 && splitY < 105) {
            setClip(g, splitX, splitY, 130 - splitX, 105 - splitY);
            clipRect(g, 0, 0, 130, 105);
            g.drawImage(backgroundBuffer, splitX, splitY, 20);
        }
        restoreClip(g);
        int first = firstVisible;
        int width;
        int viewW = (width = screenWidth) << 12;
        int height;
        int viewH = (height = screenHeight) << 12;
        // The top edge sits half a view plus 64 pixels (262144 in 20.12 fixed point) above the
        // view centre, so sprites taller than their anchor are still picked up.
        int topY = viewCenterY - (viewH + 262144 >> 1);
        // entities are sorted by y; move the start index to the top of the view
        for (; first > 0 && entityY[sortedEntities[first - 1]] > topY; first--) {}
        // Only scan forward when the backward walk moved nothing, so one frame never moves the
        // index both ways.
        if (first == firstVisible) {
            // Stops at entityCount - 1, so firstVisible always stays a valid index into
            // sortedEntities when any entity exists.
            for (; first < entityCount - 1 && entityY[sortedEntities[first + 1]] < topY; first++) {}
        }
        firstVisible = first;
        int visible = 0;
        int limitY = viewCenterY + (viewH >> 1) + 262144;
        for (int index = first; index < entityCount; index++) {
            int entity = sortedEntities[index];
            int distY;
            // sortedEntities is ordered by y, so the first entity past limitY ends the scan; later
            // ones can only be farther down.
            if ((distY = abs(entityY[entity] - viewCenterY)) > limitY) {
                break;
            }
            // Keeps an entity whose x is within half of the view width plus 16 pixels of the
            // centre (65536 is 16 pixels in 20.12), and whose y distance is under the view height
            // plus 32 pixels.
            if (abs(entityX[entity] - viewCenterX) < viewW + 65536 >> 1 && distY < viewH + 131072) {
                visibleEntities[visible++] = entity;
            }
        }
        visibleCount = visible;
        int layerMask = 7;
        int originX = cameraX;
        int originY = cameraY;
        dirtyTileCount = 0;
        for (int index = 0; index < visibleCount; index++) {
            int entity = visibleEntities[index];
            byte type;
            // The mask 7 always has both bit 2 and bit 4 set, so every visible entity passes this
            // test, whatever its type.
            if ((7 & (!isTimedType(type = entityTypes[entity]) && type != 4 ? 2 : 4)) != 0) {
                int posY = entityY[entity];
                int offsetY;
                if (entityTypes[entity] == 0) {
                    int zero = 0;
                    offsetY = 0 << 12;
                } else {
                    offsetY = 0;
                }
                int row;
                // A foreground flush is made whenever the entity's tile row is not the first row.
                // The y value is clamped at 0 so an entity at the top edge still maps to row 0.
                if ((row = toTile(max(0, posY + offsetY - 1))) != 0) {
                    drawForegroundTiles();
                }
                int posX = entityX[entity];
                // queue the foreground tiles of the row below the entity for redrawing
                if (row < mapRows - 1) {
                    // Covers the columns within half a tile (32768 in 20.12) plus one unit on each
                    // side of the entity's x. The column range check below discards columns off
                    // the map edges.
                    nextColumn: for (int column = toTile(max(0, posX - 32768 - 1)); column <= toTile(posX + 32768 + 1); column++) {
                        if (column >= 0 && column < mapColumns) {
                            int tile;
                            int tileIndex = tile = (row + 1) * mapColumns + column;
                            int tileValue;
                            if (isForegroundTile(tileValue = mapTiles[tileIndex])) {
                                int queued = tile;
                                // Linear duplicate check, so each tile is queued at most once per
                                // frame. dirtyTiles must have room for every distinct tile that
                                // can be queued.
                                for (int queuedIndex = dirtyTileCount - 1; queuedIndex >= 0; queuedIndex--) {
                                    if (dirtyTiles[queuedIndex] == queued) {
                                        continue nextColumn;
                                    }
                                }
                                dirtyTiles[dirtyTileCount++] = queued;
                            }
                        }
                    }
                }
                int screenX = toPixel(posX) - originX;
                int screenY = toPixel(posY) - originY;
                byte kind;
                if (isTimedType(kind = entityTypes[entity])) {
                    int duration;
                    int progress;
                    // Progress runs on a 0 to 1024 scale. A duration of -1 means no progress, and
                    // values past 1024 are clamped, so finishEffect is called once the time is
                    // over.
                    if ((progress = (duration = getDuration(entity)) == -1 ? 0 : (timer.getTime() - entityStartTimes[entity] << 10) / duration) > 1024) {
                        progress = 1024;
                    }
                    if (progress == 1024) {
                        finishEffect(entity);
                    }
                } else {
                    // Non-timed entities restart their time stamp on every drawn frame.
                    entityStartTimes[entity] = frameTick;
                    int drawY = screenY;
                    int drawX = screenX;
                    int current = entity;
                    Graphics spriteG;
                    int sprite;
                    int spriteX;
                    int spriteY;
                    int frame;
                    switch (entityTypes[current]) {
                        case 0:
                            {
                                int playerY = drawY;
                                int playerX = drawX;
                                int player = current;
                                if (!playerHidden) {
                                    Graphics playerG;
                                    Graphics target = playerG = graphics;
                                    int frameBase = 0;
                                    int frameExtra = 0;
                                    int walking = !isStanding(player) ? 1 : 0;
                                    int shiftX = 0;
                                    int shiftY = 0;
                                    int step;
                                    if (walking != 0) {
                                        step = toTile(2 * playerDistance);
                                    } else {
                                        int tick = playerTick;
                                        int playerSlot = playerIndex;
                                        step = tick - entityStateTimes[playerSlot] >> 1;
                                    }
                                    int animStep = step;
                                    int walkingCopy = walking;
                                    int frameCount = walking != 0 ? 6 : 10;
                                    int walkingFlag = walking;
                                    int variant = 0;
                                    drawFrame(target, 25, playerX, playerY,
                                            (0 != 0 ? walkingFlag != 0 ? 8 : 0 : walkingFlag != 0 ? 40 : 0) + directionIndex(getFacing(playerIndex)) * frameCount
                                            + animStep % frameCount);
                                }
                                continue;
                            }
                        case 1:
                            {
                                int itemY = drawY;
                                int itemX = drawX;
                                int item = current;
                                Graphics itemG = graphics;
                                int large = 0;
                                int state = entityStates[item];
                                int stateTime = entityStateTimes[item];
                                int age = frameTick - stateTime;
                                short target = entityTargets[item];
                                // An item whose target is in state 0 is drawn in its idle state,
                                // whatever its own state is.
                                if (targetStates[target] == 0) {
                                    state = 0;
                                }
                                switch (state) {
                                    case 1:
                                    case 2:
                                    case 9:
                                    case 11:
                                    case 13:
                                        large = 1;
                                        break;
                                    default:
                                        break;
                                }
                                int frameBase = 0;
                                int frameCount = 1;
                                if (large != 0) {
                                    frameBase = 4;
                                    frameCount = 8;
                                }
                                int facing;
                                // The expression facing & -facing >> 31 gives facing for any
                                // positive value and 0 for zero or less, so only positive
                                // directions pick a row of frames.
                                drawFrame(itemG, 26, itemX, itemY, frameBase + ((facing = directionIndex(getFacing(item))) & -facing >> 31) * frameCount + (age >> 1) % frameCount);
                                switch (state) {
                                    case 5:
                                        age -= 5;
                                        if (age >= 0) {
                                            // The first 5 ticks of state 5 show nothing. After
                                            // that the overlay steps through frames 0 to 2 every 3
                                            // ticks, then stays on frame 2.
                                            drawFrame(itemG, 16, itemX, itemY - 28, min(age / 3, 2));
                                            if (age > 9) {
                                                // The frame is seeded from position and state time,
                                                // so different items get different but stable
                                                // frames.
                                                drawFrame(itemG, 17, itemX, itemY - 28, entityX[item] + entityY[item] + stateTime);
                                            }
                                        }
                                        continue;
                                    case 8:
                                    case 15:
                                        drawFrame(itemG, 21, itemX, itemY - 24, frameTick >> 1);
                                        continue;
                                    default:
                                        continue;
                                }
                            }
                        case 5:
                            if (entityStates[current] != 1) {}
                            continue;
                        case 7:
                            {
                                int markY = drawY;
                                int markX = drawX;
                                int markIndex = current;
                                int stateTime = entityStateTimes[current];
                                spriteG = graphics;
                                sprite = -1;
                                spriteX = markX;
                                spriteY = markY + 2;
                                frame = stateTime;
                                break;
                            }
                        case 9:
                            {
                                int flagY = drawY;
                                int flagX = drawX;
                                spriteG = graphics;
                                sprite = 23;
                                spriteX = flagX;
                                spriteY = flagY - 16;
                                frame = isBlinkPhase() ? 1 : 0;
                                break;
                            }
                        default:
                            continue;
                    }
                    drawFrame(spriteG, sprite, spriteX, spriteY, frame);
                }
            }
        }
        drawForegroundTiles();
        popLayout();
        if (progressTask >= 0) {
            Graphics barG = graphics;
            int barX = (screenWidth >> 1) - 32;
            int barY = screenHeight / 3 - 4;
            // The bar fill is scaled to 64 pixels. progressTotal must be nonzero here, since
            // progressTask >= 0 implies it is set.
            int barW = (progressValue << 6) / progressTotal;
            int borderColor = 12053759;
            Graphics borderG = barG;
            barG.setColor(borderColor);
            // The bar is drawn as layers: a 68 by 8 border, a 66 by 6 back, then a one-pixel shade
            // line above a 3-pixel fill.
            fillRect(barG, barX - 2, barY - 2, 68, 8);
            int backColor = 0;
            Graphics backG = barG;
            barG.setColor(backColor);
            fillRect(barG, barX - 1, barY - 1, 66, 6);
            int shadeColor = 6040576;
            Graphics shadeG = barG;
            barG.setColor(shadeColor);
            fillRect(barG, barX, barY, barW, 1);
            int fillColor = 16767061;
            Graphics fillG = barG;
            barG.setColor(fillColor);
            fillRect(barG, barX, barY + 1, barW, 3);
        }
        if (bannerTimer > 0) {
            pushArea(0, -2, 130, 34);
            drawText(0, bannerTitle, 33);
            popLayout();
            pushLayout(64433029137L, 0, 17);
            drawText(0, bannerText, 17);
            popLayout();
        }
        if (hudMode == 1) {
            pushArea(0, 12, screenWidth, 105);
            int primary = 0;
            int secondary = 0;
            if (objectiveCount != 0) {
                for (int index = 0; index < objectiveCount; index++) {
                    int objective;
                    int slot = objective = objectiveEntities[index];
                    int state = entityStates[slot];
                    int markerFrame = 0;
                    if (state == 8) {
                        markerFrame = 1;
                        primary++;
                    } else if (state == 10) {
                        markerFrame = 2;
                        secondary++;
                    } else if (state == 9) {
                        primary++;
                    }
                    drawMarker(toPixel(entityX[objective]), toPixel(entityY[objective]), 18, markerFrame);
                }
            }
            if (primary + secondary > 0) {
                int spacing = 1;
                int total;
                // Each icon is 15 pixels wide including the gap. Past 126 pixels the spacing turns
                // negative, so the icons overlap to fit. For example, 10 icons give (126 - 150) /
                // 10 = -2.
                if ((total = 15 * (primary + secondary)) > 126) {
                    spacing = (126 - total) / (primary + secondary);
                }
                // Centres the row of icons; with n icons the row spans (spacing + 14) times (n -
                // 1) pixels.
                int iconX = (screenWidth >> 1) - ((spacing + 14) * (primary + secondary - 1) >> 1);
                int shown = primary;
                // secondary icons blink
                if ((timer.getTime() >> 4 & 1) == 1) {
                    shown += secondary;
                }
                for (int icon = 0; icon < shown; icon++) {
                    Graphics iconG = graphics;
                    int iconY = 100;
                    int x = iconX;
                    int sprite = 22;
                    Graphics alias = iconG;
                    drawFrame(iconG, 22, x, 100, 0);
                    iconX += spacing + 14;
                }
            }
            if (isBlinkPhase()) {
                for (int index = 0; index < markerCount; index++) {
                    int marker;
                    // A marker packs its tile x in the high 16 bits and its tile y in the low 16
                    // bits. Each is turned into the pixel centre of a 16-pixel tile.
                    drawMarker(((marker = markerPositions[index]) >> 16 << 4) + 8, ((marker & 0xffff) << 4) + 8, 19, 0);
                }
            }
            popLayout();
            if (headerState >= 0 && bannerTimer <= 0) {
                long style = 64433029137L;
                pushLayout(64433029137L, 0, 0);
                int textId = headerTextId;
                Graphics headerG = graphics;
                int centerX = screenWidth >> 1;
                int top = 0;
                int textX = centerX;
                int id = textId;
                Graphics alias = headerG;
                String text = getString(id);
                int textY = 0;
                int stringX = textX;
                String label = text;
                Graphics aliasCopy = headerG;
                drawString(label, stringX, textY, true);
                popLayout();
            }
            // The level record is shown only during the first 5000 time units of play.
            if (timer.getTime() < 5000) {
                int record = lookupRecord(0, worldIndex, levelIndex);
                int recordCopy = record;
                int recordValue = record;
                String time = formatRecord(record, -1);
                textBuffer.setLength(0);
                textBuffer.append(getString(86));
                replaceParam(textBuffer, 0, time);
                int bottom = screenHeight;
                bottom -= 13;
                drawTextBox(graphics, 0, 0, screenWidth, bottom, textBuffer.toString(), 0, 0, 33, true);
            }
            if (panelTextId >= 0) {
                drawMessagePanel();
            }
            if (footerTextId >= 0) {
                Graphics footerG;
                drawTextBox(footerG = graphics, 0, 0, screenWidth, screenHeight - 13, getString(footerTextId), 0, 0, 33, true);
            }
        }
    }

    private static void drawMessagePanel() {
        String text = getString(panelTextId);
        int size;
        int textHeight;
        // The low 16 bits of the measured size hold the text height. Text under 30 pixels tall
        // uses the fixed box; taller text gets a box grown to fit it.
        if ((textHeight = (size = measureText(113, screenHeight, text, 3, 3)) & 0xffff) < 30) {
            drawBox(1125921389674536L);
            long style = 2533317747474462L;
            pushLayout(2533317747474462L, 0, 0);
            drawTextArea(graphics, 0, 0, screenWidth, screenHeight, getString(panelTextId), 3, 3, 3);
            popLayout();
            return;
        }
        long box;
        // The box height is textHeight + 10, so it wraps the text area that begins 5 pixels lower
        // with 1 extra pixel.
        drawBox(box = packRect(4, 5, 122, textHeight + 40 - 30));
        pushArea(9, 10, 113, textHeight + 1);
        drawTextArea(graphics, 0, 0, screenWidth, screenHeight, getString(panelTextId), 3, 3, 3);
        popLayout();
    }

    private static String formatTime(int time, boolean wholeSeconds) {
        // A time of exactly 5000 is shown as a blank time instead of digits.
        if (time == 5000) {
            return "--:--.--";
        }
        int hundredths;
        int seconds;
        // The time is turned into hundredths by time * 6. For example, time 1000 gives 6000
        // hundredths, which is 60 seconds, so it reads 01:00.00.
        int minutes = (seconds = (hundredths = time * 60 / 10) / 100) / 60;
        textBuffer.setLength(0);
        formatTwoDigits(digitBuffer, minutes);
        appendChars(textBuffer, digitBuffer);
        textBuffer.append(':');
        formatTwoDigits(digitBuffer, seconds % 60);
        appendChars(textBuffer, digitBuffer);
        if (!wholeSeconds) {
            textBuffer.append('.');
            formatTwoDigits(digitBuffer, hundredths % 100);
            appendChars(textBuffer, digitBuffer);
        }
        return textBuffer.toString();
    }

    private static void drawStateSoftKeys(int state) {
        switch (state) {
            case 7:
            case 8:
            case 9:
                drawSoftKeys(false);
                break;
            default:
                break;
        }
    }

    private static void fillScreenRounded(int color) {
        Graphics g = graphics;
        Graphics target = g;
        int fill = color;
        Graphics alias = g;
        g.setColor(fill);
        // Two overlapping rectangles leave each corner pixel unfilled, which gives a rounded look.
        fillRect(target, 0, 1, screenWidth, screenHeight - 2);
        fillRect(target, 1, 0, screenWidth - 2, screenHeight);
    }

    private static void drawArrow(int direction) {
        Graphics g = graphics;
        Graphics target = g;
        int color = 39372;
        Graphics alias = g;
        g.setColor(color);
        switch (direction) {
            case 1:
                for (int line = screenHeight - 1; line >= 0; line--) {
                    drawArrowLine(line, false, false);
                }
                return;
            case 2:
                for (int line = screenWidth - 1; line >= 0; line--) {
                    drawArrowLine(line, true, true);
                }
                return;
            case 4:
                for (int line = screenHeight - 1; line >= 0; line--) {
                    drawArrowLine(line, false, true);
                }
                return;
            case 8:
                for (int line = screenWidth - 1; line >= 0; line--) {
                    drawArrowLine(line, true, false);
                }
                break;
            default:
                break;
        }
    }

    private static void drawArrowLine(int line, boolean vertical, boolean reversed) {
        Graphics g = graphics;
        int length = vertical ? screenWidth : screenHeight;
        int position = reversed ? length - line - 1 : line;
        int color = 39372;
        Graphics alias = g;
        g.setColor(color);
        if (vertical) {
            int center;
            // Only lines up to the half-width of the cross-axis are drawn, so the triangle ends at
            // the screen centre.
            if ((center = screenHeight >> 1) >= line) {
                drawVLine(g, position, center - line, center + line);
                drawVLine(g, position, center - line, center - line);
                drawVLine(g, position, center + line, center + line);
            }
            return;
        }
        int center;
        if ((center = screenWidth >> 1) >= line) {
            drawHLine(g, center - line, position, center + line);
            drawHLine(g, center - line, position, center - line);
            drawHLine(g, center + line, position, center + line);
        }
    }

    private static void drawFramedBackground(int innerColor, int outerColor) {
        fillScreenRounded(outerColor);
        pushArea(1, 1, screenWidth - 2, screenHeight - 2);
        fillScreenRounded(innerColor);
        popLayout();
    }

    private static boolean hasStateChanged() {
        if (getStateId() != lastStateId) {
            return true;
        }
        return false;
    }

    private static void drawSoftKeys(boolean highlighted) {
        int index = 0;
        Object first = null;
        Object second = null;
        int offset = 0;
        String right = getRightSoftKey();
        String left = getLeftSoftKey();
        String rightCopy = right;
        String leftLabel = left;
        String rightLabel = rightCopy;
        // Either soft key may be absent; a null label skips that key.
        if (leftLabel != null) {
            drawSoftKey(false, packRect(2, 117, stringWidth(0, (Object) leftLabel) + 12, 12), leftLabel);
        }
        if (rightLabel != null) {
            int keyWidth = stringWidth(0, (Object) rightLabel) + 12;
            // The right key is placed so its right edge sits at x 128.
            drawSoftKey(false, packRect(128 - keyWidth, 117, keyWidth, 12), rightLabel);
        }
    }

    private static void drawTiledBar(int sprite) {
        Graphics g = graphics;
        int partWidth = getFrameWidth(sprite);
        int middleWidth = screenWidth - (partWidth << 1);
        drawFrame(g, sprite, 0, 0, 0);
        pushArea(partWidth, 0, middleWidth, screenHeight);
        int frame = 1;
        int tileSprite = sprite;
        Graphics tileG = graphics;
        int tileWidth = getFrameWidth(tileSprite);
        // The loop starts at 0 inside the pushed area and runs to the full screen width, so the
        // clip set by pushArea cuts off the extra tiles.
        for (int x = 0; x < screenWidth; x += tileWidth) {
            drawFrame(tileG, tileSprite, x, 0, 1);
        }
        popLayout();
        drawFrame(g, sprite, screenWidth - partWidth, 0, 2);
    }

    private static boolean drawSoftKey(boolean highlighted, long layout, String label) {
        int font = highlighted ? selectFont(true) : 3;
        long layoutCopy = layout;
        pushLayout(layout, 0, 0);
        int offset = 0;
        drawTiledBar(1);
        drawText(font, label, 3);
        popLayout();
        // Always returns false.
        return false;
    }

    private static void drawMenuScreen(long background, long upLayout, long downLayout, int offsetX, int offsetY, boolean highlight, boolean showText) {
        MenuScreen menu = getCurrentMenu();
        if (background != 0L) {
            pushLayout(background, 0, 0);
            drawFramedBackground(9619418, 6457226);
            popLayout();
        }
        if (menu == null) {
            return;
        }
        int drawMenu = 1;
        // When the menu has no scrolling, its text is drawn in a text box in place of the menu
        // itself.
        if (showText && !MenuScreen.canScrollDown() && !MenuScreen.canScrollUp()) {
            long style;
            pushLayout(style = menu.style, 0, 0);
            drawTextBox(graphics, 0, 0, screenWidth, screenHeight, MenuScreen.getText(), 0, 3, 3, true);
            popLayout();
            drawMenu = 0;
        }
        if (drawMenu != 0) {
            menu.paint(graphics, 0, 0);
        }
        if (MenuScreen.canScrollDown()) {
            if (downLayout == 0L) {
                long dots = 1970333434511401L;
                pushLayout(1970333434511401L, 0, 0);
                int margin = getFontHeight(3) >> 1;
                drawFontString(3, "...", screenWidth - margin, screenHeight - margin, 40);
                popLayout();
            } else {
                pushLayout(downLayout, 0, 0);
                int zero = 0;
                int down = 4;
                drawArrow(4);
                popLayout();
            }
        }
        if (MenuScreen.canScrollUp()) {
            if (upLayout == 0L) {
                long dots = 1970333434511401L;
                pushLayout(1970333434511401L, 0, 0);
                int margin = getFontHeight(3) >> 1;
                drawFontString(3, "...", margin, margin, 20);
                popLayout();
                return;
            }
            pushLayout(upLayout, 0, 0);
            int zero = 0;
            int up = 1;
            drawArrow(1);
            popLayout();
        }
    }

    private static void drawFramedMenu() {
        long upLayout = 16888618862444550L;
        long downLayout = 16888910920220678L;
        long frame = 2533382171918416L;
        long frameCopy = 2533382171918416L;
        pushLayout(2533382171918416L, 0, 0);
        drawFramedBackground(16742806, 11487574);
        popLayout();
        drawMenuScreen(0L, upLayout, downLayout, 0, 0, false, true);
    }

    private static void drawPlainMenu() {
        drawMenuScreen(3096327830110295L, 16888605977542662L, 16888945279959046L, 0, 0, false, false);
    }

    private static String getItemLabel(int item) {
        int itemCopy = item;
        // Special item types (37, 36 and 30) take fixed names before any flag-based formatting.
        if ((getItemType(item) == 37 ? 1 : 0) != 0) {
            return secretItemName;
        }
        int itemCopy2 = item;
        if ((getItemType(item) == 36 ? 1 : 0) != 0) {
            return bonusItemName;
        }
        int itemCopy3 = item;
        if ((getItemType(item) == 30 ? 1 : 0) != 0) {
            return keyItemName;
        }
        if (screenId == 23) {
            return getItemName(item);
        }
        int itemFlags = getItemFlags(item);
        String name = getItemName(item);
        // The top nibble 2 means a level value is held in the low 12 bits; level 0 uses string
        // 159, otherwise string 160 + level * 2.
        if ((itemFlags & 0xf0000000) == 536870912) {
            int level;
            String suffix;
            if ((level = itemFlags & 0xfff) == 0) {
                suffix = getString(159);
            } else {
                suffix = getString(level * 4 / 2 + 160);
            }
            textBuffer.setLength(0);
            textBuffer.append(getString(157));
            replaceParam(textBuffer, 0, name);
            replaceParam(textBuffer, 1, suffix);
            return textBuffer.toString();
        }
        // The top nibble 1 means a toggle kept in bit 0, which picks string 158 when on and 159
        // when off.
        if ((itemFlags & 0xf0000000) == 268435456) {
            int enabled = itemFlags & 1;
            textBuffer.setLength(0);
            textBuffer.append(getString(157));
            String suffix = enabled == 0 ? getString(159) : getString(158);
            replaceParam(textBuffer, 0, name);
            replaceParam(textBuffer, 1, suffix);
            return textBuffer.toString();
        }
        return name;
    }

    private static long getButtonLayout(int index, boolean selected) {
        long layout = 0L;
        // Any index other than 0 to 3 returns 0L.
        if (selected) {
            switch (index) {
                case 0:
                    layout = 279181393938L;
                    break;
                case 1:
                    layout = 3096340715012147L;
                    break;
                case 2:
                    layout = 3096340715012121L;
                    break;
                case 3:
                    layout = 3096465269063700L;
                    break;
                default:
                    break;
            }
        } else {
            switch (index) {
                case 0:
                    layout = 279181393929L;
                    break;
                case 1:
                    layout = 3096340715012131L;
                    break;
                case 2:
                    layout = 3096340715012109L;
                    break;
                case 3:
                    layout = 3096465269063690L;
                    break;
                default:
                    break;
            }
        }
        return layout;
    }

    private static long getOptionLayout(int index, boolean selected) {
        long layout = 0L;
        if (selected) {
            switch (index) {
                case 0:
                    layout = 279181393938L;
                    break;
                case 1:
                    layout = 7599948930220080L;
                    break;
                case 2:
                    layout = 5911090480807961L;
                    break;
                case 3:
                    layout = 5911215034859540L;
                    break;
                default:
                    break;
            }
        } else {
            switch (index) {
                case 0:
                    layout = 279181393929L;
                    break;
                case 1:
                    layout = 7599948930220064L;
                    break;
                case 2:
                    layout = 5911090480807949L;
                    break;
                case 3:
                    layout = 5911215034859530L;
                    break;
                default:
                    break;
            }
        }
        return layout;
    }
}
