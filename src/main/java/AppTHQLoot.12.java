import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQLoot extends MIDlet implements Runnable {

    private static int frameDelay = 60;
    private static GameCanvas canvas;

    private static Object lock = new Object();

    private static Graphics graphics;
    private static int screenHeight, entryIndex, menuIndex2;
    private static int[] tileFlags = new int[72];
    private static final int[] keyStates = new int[16];
    private static int counter;
    private static Sprite2[] sprites = new Sprite2[34];
    private static Sprite[] layers = new Sprite[1];
    private static boolean paused, dirty4;
    private static int[] counters2 = new int[]{0, 1, 0};
    private static int[] cycle = new int[]{0, 1, 0};
    private static int[] lastIndices = new int[]{-1, -1, -1};
    private static int animIndex2;
    private static boolean dirty3;
    private static int selection, imageHeight;
    private static boolean gameOver;
    private static byte[][][] glyphsB;
    private static byte[][] colors;
    private static int toggleFlag, cursorIndex;
    private static long startTime2, lastTime;
    private static int coinCount;
    private static int assetCount;
    private static int animIndex;
    private static int mapWidth, mapHeight;
    private static int[] tileInfo;
    private static byte[] blockedCells;
    private static int[] counterStack;
    private static byte[] enabled;
    private static byte[] entityKinds;
    private static int[] unitX, unitY, entityStates, doorStates, entityParams;
    private static short[] entityIds;
    private static int defaultValue;
    private static int powerCount, warnings;
    private static boolean blocked;
    private static int lastTurnCell, repeatCount, countdown;
    private static boolean fastMode;
    private static int[] pathSteps, pathIndex;
    private static int[] cooldown2;
    private static byte[] alertLevel;
    private static short[] costMap;
    private static int[] lastShot, lastPos, candidates;
    private static boolean boostActive;
    private static int doorIndex, idleCount;
    private static boolean levelDone;
    private static int bonusA, bonusB;
    private static boolean aborted;
    private static boolean compactMode;
    private static int transitionLength, transitionTick;
    private static boolean transitionActive;

    private static boolean moveUnit(int unit, int dx, int dy) {
        if ((dx == 0) && (dy == 0)) {
            return false;
        }
        int unitX3 = unitX[unit], unitY3 = unitY[unit];
        // The position the actor wants to move to
        int newX = unitX3 + dx;
        int newY = unitY3 + dy;
        // Positions are 16.16 fixed point, so one cell is 65536 and 16384 is a quarter cell. The
        // actor's box reaches a quarter cell each way, which makes it half a cell wide.
        int newLeft = newX - 16384;
        int newTop = newY - 16384;
        int newRight = newX + 16384;
        int newBottom = newY + 16384;
        // Convert to map coordinates
        int cellRight = shiftRight16(newRight);
        int cellBottom = shiftRight16(newBottom);
        byte unitKind = entityKinds[unit];
        // Check if the actor stays inside the map
        if (newLeft >= 0 && newTop >= 0 && cellRight < mapWidth && cellBottom < mapHeight) {
            boolean blockedBool = false;
            int cellTop = shiftRight16(newTop);
            int cellLeft = shiftRight16(newLeft);
            for (int y = cellTop; y <= cellBottom; y++) {
                int mapIndex = y * mapWidth + cellLeft;
                int col = cellLeft;
                while (col <= cellRight) {
                    int tile = tileInfo[mapIndex];
                    // Collision detection
                    int tileKind;
                    // For kind 2, bits 16 to 18 of the tile give its shape. Shape 5 counts as a
                    // whole cell. Every other kind reads the shape through getTileKind.
                    if (unitKind == 2) {
                        tileKind = (tile >> 16) & 7;
                        if (tileKind == 5) {
                            tileKind = 4;
                        }
                    } else {
                        tileKind = getTileKind(tile);
                    }
                    int left = 0;
                    int top = 0;
                    int right = 0;
                    int bottom = 0;
                    switch (tileKind) {
                        case 1: // upper third of the cell
                            left = shiftLeft16(col);
                            top = shiftLeft16(y);
                            right = shiftLeft16(col + 1);
                            // 21845 is one third of 65536, so this box covers the top third of the
                            // cell.
                            bottom = shiftLeft16(y) + 21845;
                            break;
                        case 2: // left two thirds of the cell
                            left = shiftLeft16(col);
                            top = shiftLeft16(y);
                            // 43690 is two thirds of 65536.
                            right = shiftLeft16(col) + 43690;
                            bottom = shiftLeft16(y + 1);
                            break;
                        case 3: // right two thirds of the cell
                            left = shiftLeft16(col) + 21845;
                            top = shiftLeft16(y);
                            right = shiftLeft16(col + 1);
                            bottom = shiftLeft16(y + 1);
                            break;
                        case 4: // whole cell
                            left = shiftLeft16(col);
                            top = shiftLeft16(y);
                            right = shiftLeft16(col + 1);
                            bottom = shiftLeft16(y + 1);
                            break;
                        default:
                            break;
                    }
                    collision: {
                        // This tests whether the actor's box overlaps the tile's box. A tile of
                        // shape 0 leaves all four edges at zero and so never overlaps.
                        if ((newLeft < right) && (newRight > left) && (newTop < bottom) && (newBottom > top)) {
                            // The actor collided with the tile at (col|y)
                            switch (unitKind) {
                                case 0:
                                    // Only the first collision in a move can open, unlock or enter
                                    // a tile. Once blockedBool is set, any further overlap just
                                    // stops the actor.
                                    if (!blockedBool) {
                                        int result;
                                        switch (tile & 3) {
                                            case 1: {
                                                int keyId = getTileIndex(tile);
                                                if (keyId > 0 && !boostActive) {
                                                    int delay = 0;
                                                    // The 5-bit field at bit 6, moved up by 72, picks
                                                    // the tile variant. Variants 73 to 84 need three
                                                    // bumps before they give way.
                                                    int variant = (tile >> 6 & 0x1f) + 73 - 1;
                                                    if (variant >= 73 && variant <= 84) {
                                                        delay = 3;
                                                    }
                                                    // These tiles only give way after several bumps
                                                    if (lastTurnCell != mapIndex && delay > 0) {
                                                        lastTurnCell = mapIndex;
                                                        repeatCount = 0;
                                                        result = 1;
                                                        break;
                                                    }
                                                    // The tile opens only once the bump count reaches
                                                    // the delay and isIdle() holds. Until then the actor
                                                    // is blocked.
                                                    if (++repeatCount >= delay && isIdle()) {
                                                        int updated = setSlotIndex(tile, 0);
                                                        int cellX = mapIndex % mapWidth;
                                                        int cellY = mapIndex / mapWidth;
                                                        int spriteId = (updated >> 6 & 0x1f) - 2 + 73;
                                                        mapKeyToSprite(keyId, spriteId);
                                                        int cleared;
                                                        if (spriteId >= 73 && spriteId <= 84 || spriteId == 85) {
                                                            cleared = setSlotX(updated, 0);
                                                        } else {
                                                            cleared = setSlotX(updated, 0);
                                                        }
                                                        // Bits 16 to 18 are cleared so the cell no longer
                                                        // collides.
                                                        tileInfo[mapIndex] = cleared & ~0x70000;
                                                        floodReveal(cellX, cellY, true, true);
                                                        lastTurnCell = -1;
                                                        result = 0;
                                                        break;
                                                    }
                                                }
                                                result = 1;
                                                break;
                                            }
                                            case 2: {
                                                // Only the variant whose field plus 36 equals 59
                                                // reacts, and only while isIdle() holds. It is still
                                                // solid this time.
                                                if (isIdle() && (tile >> 6 & 0x1f) + 36 == 59) {
                                                    int cellX = mapIndex % mapWidth;
                                                    int cellY = mapIndex / mapWidth;
                                                    int keyId = getTileIndex(tile);
                                                    tileInfo[mapIndex] = setSlotX(tile, 26);
                                                    addProgress(keyId, 143, 2000);
                                                    floodReveal(cellX, cellY, true, true);
                                                }
                                                result = 1;
                                                break;
                                            }
                                            case 3: {
                                                int keyId = getTileIndex(tile);
                                                boolean keyEnabled = isEnabled(keyId);
                                                // A disabled key blocks the actor and stops it,
                                                // unless warnings is exactly 3. With warnings at 3
                                                // the cell is marked and the actor walks through.
                                                if (warnings != 3 && !keyEnabled) {
                                                    blocked = true;
                                                    entityStates[unit] = 0;
                                                    result = 1;
                                                    break;
                                                }
                                                if (keyEnabled) {
                                                    countdown = keyId;
                                                    clearKeyMap();
                                                    startTime2 = 0L;
                                                    // The transition lasts 16 frames for every level of
                                                    // enabled[countdown] plus one. For example, a level
                                                    // of 2 gives 48 frames.
                                                    transitionLength = (enabled[countdown] + 1) << 4;
                                                    transitionTick = 0;
                                                    startTime2 = 0L;
                                                    revalidateTiles();
                                                    transitionActive = true;
                                                    result = 1;
                                                    break;
                                                }
                                                queueMark(keyId);
                                                result = 0;
                                                break;
                                            }
                                            default:
                                                result = 1;
                                                break;
                                        }
                                        // The tile let the actor through
                                        if (result == 0) {
                                            break collision;
                                        }
                                    }
                                    entityStates[unit] = 0;
                                    idleCount = 0;
                                    break;
                                case 1:
                                    // Kind 1 moving into a door tile switches to state 3, with the
                                    // door index as its parameter. It is still blocked.
                                    if (!blockedBool && (tile & 3) == 3) {
                                        setUnitState(unit, 3, getTileIndex(tile));
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // Prevent actors from moving through obstacles
                            blockedBool = true;
                            // The actor is pushed back to touch the tile edge on the side it came
                            // from. Only one axis is corrected, chosen by dx before dy, so callers
                            // should move along one axis at a time.
                            if (dx > 0) {
                                newX = left - 16384;
                            } else if (dx < 0) {
                                newX = right + 16384;
                            } else if (dy > 0) {
                                newY = top - 16384;
                            } else {
                                newY = bottom + 16384;
                            }
                        }
                    }
                    col++;
                    mapIndex++;
                }
            }
            // Every tile in the swept cells has been handled before the position is written back.
            // The return value tells whether anything blocked the move.
            unitX[unit] = newX;
            unitY[unit] = newY;
            return blockedBool;
        }
        if (unitKind == 0) {
            unitX[unit] = newX;
            unitY[unit] = newY;
            return true;
        }
        return true;
    }

    // Picks a new heading for an actor from its ability bits
    // (directions: 1 up, 2 right, 4 down, 8 left)
    private static void think(int unit, int abilities) {
        if (abilities == 0) {
            return;
        }
        // Bits 5 to 7 select the behaviour, with 0, 1 and 2 checked below. Bits 0 to 4 select the
        // turn table. 117 is added so they match the case labels.
        int chargesLeft = (abilities >>> 5) & 7;
        int defaultAbilities = (abilities & 31) + 118 - 1;
        int numHeurCandidates = 0;
        int direction = getSlotKind(unit);
        // Tables 124 to 127 force a single heading. The tables above 127 list the allowed
        // headings, leaving out the one that would reverse the current direction. The candidates
        // array must hold at least four entries.
        switch (defaultAbilities) {
            case 124:
                candidates[numHeurCandidates++] = 1;
                break;

            case 125:
                candidates[numHeurCandidates++] = 2;
                break;

            case 126:
                candidates[numHeurCandidates++] = 4;
                break;

            case 127:
                candidates[numHeurCandidates++] = 8;
                break;

            case 128:
                if (direction != 1) {
                    candidates[numHeurCandidates++] = 4;
                }
                if (direction != 4) {
                    candidates[numHeurCandidates++] = 1;
                }
                break;

            case 129:
                if (direction != 8) {
                    candidates[numHeurCandidates++] = 2;
                }
                if (direction != 2) {
                    candidates[numHeurCandidates++] = 8;
                }
                break;

            case 130:
                if (direction != 4) {
                    candidates[numHeurCandidates++] = 1;
                }
                if (direction != 8) {
                    candidates[numHeurCandidates++] = 2;
                }
                break;

            case 131:
                if (direction != 4) {
                    candidates[numHeurCandidates++] = 1;
                }
                if (direction != 2) {
                    candidates[numHeurCandidates++] = 8;
                }
                break;

            case 132:
                if (direction != 1) {
                    candidates[numHeurCandidates++] = 4;
                }
                if (direction != 8) {
                    candidates[numHeurCandidates++] = 2;
                }
                break;

            case 133:
                if (direction != 1) {
                    candidates[numHeurCandidates++] = 4;
                }
                if (direction != 2) {
                    candidates[numHeurCandidates++] = 8;
                }
                break;

            case 134:
                if (direction != 4) {
                    candidates[numHeurCandidates++] = 1;
                }
                if (direction != 1) {
                    candidates[numHeurCandidates++] = 4;
                }
                if (direction != 8) {
                    candidates[numHeurCandidates++] = 2;
                }
                break;

            case 135:
                if (direction != 4) {
                    candidates[numHeurCandidates++] = 1;
                }
                if (direction != 1) {
                    candidates[numHeurCandidates++] = 4;
                }
                if (direction != 2) {
                    candidates[numHeurCandidates++] = 8;
                }
                break;

            case 136:
                if (direction != 4) {
                    candidates[numHeurCandidates++] = 1;
                }
                if (direction != 2) {
                    candidates[numHeurCandidates++] = 8;
                }
                if (direction != 8) {
                    candidates[numHeurCandidates++] = 2;
                }
                break;

            case 137:
                if (direction != 1) {
                    candidates[numHeurCandidates++] = 4;
                }
                if (direction != 2) {
                    candidates[numHeurCandidates++] = 8;
                }
                if (direction != 8) {
                    candidates[numHeurCandidates++] = 2;
                }
                break;

            case 138:
                if (direction != 4) {
                    candidates[numHeurCandidates++] = 1;
                }
                if (direction != 1) {
                    candidates[numHeurCandidates++] = 4;
                }
                if (direction != 2) {
                    candidates[numHeurCandidates++] = 8;
                }
                if (direction != 8) {
                    candidates[numHeurCandidates++] = 2;
                }
                break;

            default:
                break;
        }
        // Behaviour 2 prunes the candidates before the random pick.
        switch (chargesLeft + 139 - 1) {
            case 141:
                numHeurCandidates = pruneCandidates(numHeurCandidates, unit);
                break;
            default:
                break;
        }
        // If every heading is ruled out, the actor reverses.
        if (numHeurCandidates == 0) {
            // No way to go on, so turn around
            setSlotKind(unit, oppositeDir(direction));
            return;
        }
        // abs() is applied to the random int before the modulo so the index never goes negative.
        // numHeurCandidates is known to be non-zero here.
        int targetDirection = abs(Randomizer.nextInt()) % numHeurCandidates;
        switch (chargesLeft + 139 - 1) {
            case 139:
                // Behaviour 0 sends the actor into state 6. Behaviour 1 sends it into state 5, but
                // only while powerCount is positive, and otherwise it just turns.
                setUnitState(unit, 6, candidates[targetDirection]);
                return;
            case 140:
                if (powerCount > 0) {
                    setUnitState(unit, 5, candidates[targetDirection]);
                    return;
                }
                break;
            case 141:
                // Behaviour 2 prunes a second time, after the index was already drawn. The index
                // is not drawn again.
                numHeurCandidates = pruneCandidates(numHeurCandidates, unit);
                break;
            default:
                break;
        }
        if (numHeurCandidates == 0) {
            setSlotKind(unit, oppositeDir(direction));
            return;
        }
        setSlotKind(unit, candidates[targetDirection]);
    }

    // Keeps the direction that was pressed first while it stays held
    private static int nextPendingBit(int bits) {
        do {
            // bonusA keeps last call's bits, so newDeltaBits holds only the directions pressed
            // since then. When several are new at once, up wins, then down, right and left.
            int newDeltaBits = bits & ~bonusA;
            bonusA = bits;
            if (newDeltaBits != 0) {
                if ((newDeltaBits & 1) != 0) {
                    bonusB = 1;
                } else if ((newDeltaBits & 4) != 0) {
                    bonusB = 4;
                } else if ((newDeltaBits & 2) != 0) {
                    bonusB = 2;
                } else if ((newDeltaBits & 8) != 0) {
                    bonusB = 8;
                }
            }
            if ((bits & bonusB) != 0) {
                return bonusB;
            }
            // If the remembered direction is no longer held, the state is reset and the loop runs
            // again. The other held bits then count as new and one of them is chosen.
            bonusB = 0;
            bonusA = 0;
        } while (bits != 0);
        return 0;
    }

    // Checks whether the actor can see the unit at doorIndex
    private static boolean canAttackFrom(int unit) {
        if (compactMode) {
            return false;
        }
        boolean isAborted = aborted;
        if (!fastMode && !isAborted) {
            int unitX2 = unitX[unit], unitY2 = unitY[unit];
            int state = entityStates[unit];
            int unitDirection = getSlotKind(unit);
            short unitId = entityIds[unit];
            // Sight range in cells
            int range = !isFull() && state != 9 && state != 10 && state != 6 ? 6 : 14;
            boolean backtrack = (state == 9);
            int maxDistance = shiftLeft16(range);
            int targetX = unitX[doorIndex];
            int targetY = unitY[doorIndex];
            int dx = unitX2 - targetX;
            int dy = unitY2 - targetY;
            // The target has to be in front of the actor and, unless in state 9,
            // inside its view cone
            switch (unitDirection) {
                case 1:
                    if (dy < 0) {
                        return false;
                    }
                    if (!backtrack && abs(dx) > abs(dy)) {
                        return false;
                    }
                    break;
                case 2:
                    if (dx > 0) {
                        return false;
                    }
                    if (!backtrack && abs(dx) < abs(dy)) {
                        return false;
                    }
                    break;
                case 4:
                    if (dy > 0) {
                        return false;
                    }
                    if (!backtrack && abs(dx) > abs(dy)) {
                        return false;
                    }
                    break;
                case 8:
                    if (dx < 0) {
                        return false;
                    }
                    if (!backtrack && abs(dx) < abs(dy)) {
                        return false;
                    }
                    break;
                default:
                    break;
            }
            // This compares the squared distance without overflowing. Each delta is multiplied by
            // its cell part, so both sides are in 16.16 units. For example, a range of 6 allows
            // about 36 cells squared.
            if (dx * shiftRight16(dx) + dy * shiftRight16(dy) > maxDistance * range) {
                return false;
            }
            int addr = -1;
            // Walk along the line of sight and give up at the first cell that blocks it
            for (int step = 16; step > 0; step--) {
                int sampleX = unitX2 - (step * dx >> 4);
                int sampleY = unitY2 - (step * dy >> 4);
                int cellX = shiftRight16(sampleX);
                int cell = shiftRight16(sampleY) * mapWidth + cellX;
                if (cell != addr) {
                    addr = cell;
                    int tile = tileInfo[cell];
                    boolean opaque;
                    // An empty tile word blocks sight. Type 1 never blocks. Type 0 always blocks.
                    // Type 3 blocks while its counterStack bit is clear. Type 2 blocks only for
                    // variants 60 and 61.
                    if (tile == 0) {
                        opaque = true;
                    } else {
                        int type = tile & 3;
                        if (type == 1) {
                            opaque = false;
                        } else if (type == 0) {
                            opaque = true;
                        } else if (type == 3 && !isBitSet(counterStack, getTileIndex(tile))) {
                            opaque = true;
                        } else if (type == 2) {
                            int variant = (tile >> 6 & 0x1f) + 36;
                            opaque = variant >= 60 && variant <= 61;
                        } else {
                            opaque = false;
                        }
                    }
                    if (opaque) {
                        return false;
                    }
                }
            }
            // Seeing the target starts a cooldown of 16 and sets levelDone as a side effect.
            cooldown2[unitId] = 16;
            levelDone = true;
            return true;
        }
        return false;
    }

    // Updates a unit's state
    private static void setUnitState(int unit, int state, int param) {
        entityStates[unit] = state;
        // doorStates is reset to defaultValue on every state change.
        doorStates[unit] = defaultValue;
        entityParams[unit] = param;
    }

    // Moves an actor along its path or in its current direction
    private static void moveUnitStep(int unit, int dt) {
        int unitX2 = unitX[unit], unitY2 = unitY[unit];
        short entityId = entityIds[unit];
        int entityHeur = entityStates[unit];
        // Wait while an earlier actor in one of these states is less than a cell away
        for (int other = unit - 1; other >= 0; other--) {
            int otherState;
            if (entityKinds[other] == 1 && ((otherState = entityStates[other]) == 9
                    || otherState == 10 || otherState == 8 || otherState == 11)) {
                int otherX = unitX[other];
                int otherY = unitY[other];
                if (abs(unitX2 - otherX) < 65536 && abs(unitY2 - otherY) < 65536) {
                    alertLevel[entityId] = 0;
                    return;
                }
            }
        }

        // Are we aligned with an entire position?
        if ((unitX2 % 65536 == 0) && (unitY2 % 65536 == 0)) {
            // Each entity has 64 path slots. Slot 0 holds the target packed as x << 8 | y, so x
            // and y must stay below 256. The steps count down through pathIndex.
            int targetIndex = entityId << 6;
            int targetTile;
            // Recompute the path when the chased target has moved
            if (entityHeur == 9 && (targetTile = lastShot[entityId] & 0xffff) != pathSteps[targetIndex]) {
                computePath(unit, targetTile >> 8, targetTile & 0xff);
            }
            int step;
            // An exhausted path makes state 11 fall back to wandering, using the ability bits of
            // the cell it stands on. Any other state goes to 10.
            if ((step = pathIndex[entityId]) == -1) {
                if (entityHeur == 11) {
                    setUnitState(unit, 0, 0);
                    int cellX = shiftRight16(unitX2);
                    int cellY = shiftRight16(unitY2);
                    byte abilities;
                    if ((abilities = blockedCells[cellY * mapWidth + cellX]) > 0) {
                        think(unit, abilities);
                        lastPos[entityId] = cellX << 16 | cellY;
                    }
                    return;
                }
                setUnitState(unit, 10, 0);
                return;
            }
            int node = pathSteps[targetIndex + step];
            int nx = node >> 8; // x position
            int ny = node & 0xff; // y position
            int cellX = shiftRight16(unitX2);
            int cellY = shiftRight16(unitY2);
            // Advance to the next path node once this one is reached
            if (abs(cellX - nx) <= 1 && abs(cellY - ny) <= 1) {
                pathIndex[entityId] = step - 1;
            }
            int direction;
            if (nx < cellX) {
                direction = 8;
            } else if (nx > cellX) {
                direction = 2;
            } else if (ny > cellY) {
                direction = 4;
            } else {
                // If the actor is already on the node it does not move this frame.
                if (ny >= cellY) {
                    return;
                }
                direction = 1;
            }
            setSlotKind(unit, direction);
            int dx = dirDx(direction) * dt;
            int dy = dirDy(direction) * dt;
            unitX[unit] = dx + unitX2;
            unitY[unit] = dy + unitY2;
            return;
        }
        int direction = getSlotKind(unit);
        int stepX = dirDx(direction) * dt;
        int stepY = dirDy(direction) * dt;
        // Check if the cell ahead is a closed door
        int aheadX = shiftRight16(unitX2 + stepX * 3);
        int targetIndex = shiftRight16(unitY2 + stepY * 3) * mapWidth + aheadX;
        int tile = tileInfo[targetIndex];
        if ((tile & 3) == 3) {
            int doorId = getTileIndex(tile);
            if (!isBitSet(counterStack, doorId)) {
                // State 11 waits in state 16 at a closed door. Other states queue the door to be
                // opened and keep moving.
                if (entityHeur == 11) {
                    setUnitState(unit, 16, doorId);
                    return;
                }
                queueMark(doorId);
            }
        }

        if (entityHeur == 11) {
            // Check if we are moving away from a door behind us
            int behindX = shiftRight16(unitX2 - stepX * 3);
            int behindIndex = shiftRight16(unitY2 - stepY * 3) * mapWidth + behindX;
            int behindTile = tileInfo[behindIndex];
            if ((behindTile & 3) == 3) {
                int doorId = getTileIndex(behindTile);
                // Both coordinates are offset by stepY here, and the code is left as it stands.
                int nearX = shiftRight16(unitX2 - (stepY << 1));
                int nearIndex = shiftRight16(unitY2 - (stepY << 1)) * mapWidth + nearX;
                int nearTile = tileInfo[nearIndex];
                if ((nearTile & 3) != 3 && isBitSet(counterStack, doorId)) {
                    setUnitState(unit, 17, doorId);
                    return;
                }
            }
        }

        // Snap to the cell grid once the remaining offset is smaller than a step
        int nx = stepX + unitX2;
        int ny = stepY + unitY2;
        // The remainder is folded into the range -32768 to 32768 around the nearest cell line. For
        // example, 65536 * 3 - 200 gives -200, so the actor snaps when dt is over 200.
        int dw = nx % 65536;
        int dh = ny % 65536;
        if (dw > 32768) {
            dw -= 65536;
        }
        if (dh > 32768) {
            dh -= 65536;
        }
        if (abs(dw) < dt) {
            nx -= dw;
        }
        if (abs(dh) < dt) {
            ny -= dh;
        }
        unitX[unit] = nx;
        unitY[unit] = ny;
    }

    // Sets the actor on a path towards the unit at doorIndex
    private static void aimAtTarget(int unit) {
        short entityId = entityIds[unit];
        int unitX2 = unitX[doorIndex], unitY2 = unitY[doorIndex];
        // Round the target position to the nearest cell
        int dx = shiftRight16(unitX2 + 32768);
        int dy = shiftRight16(unitY2 + 32768);
        setUnitState(unit, 9, 0);
        computePath(unit, dx, dy);
        if (pathIndex[entityId] == -1) {
            setUnitState(unit, 10, 0);
        }
    }

    // Checks whether the path search may step from (x, y) in the given direction at cost m
    private static boolean isTileFree(int x, int y, int neighbor, int m) {
        int neighborX = x + dirDx(neighbor);
        int neighborY = y + dirDy(neighbor);
        // Cells on row 0 or column 0 are never entered. That keeps the lookups at idx - mapWidth -
        // 1 inside the array.
        if (neighborX > 0 && neighborX <= mapWidth - 1 && neighborY > 0 && neighborY <= mapHeight - 1) {
            int idx = neighborY * mapWidth + neighborX;
            int topLeft = tileInfo[idx - mapWidth - 1];
            int topRight = tileInfo[idx - mapWidth];
            int bottomLeft = tileInfo[idx - 1];
            int bottomRight = tileInfo[idx];
            // Steps next to open cells cost extra
            if ((topLeft & 3) == 0 || (topRight & 3) == 0 || (bottomLeft & 3) == 0
                    || (bottomRight & 3) == 0) {
                m += 10;
            }
            // The step is allowed only if it improves the best known cost for that cell.
            if (costMap[idx] <= m) {
                return false;
            }
            int here = y * mapWidth + x;
            int x_i_ = 0;
            int y_i_ = 0;
            // These pick the two cells on either side of the edge crossed in that direction.
            // Movement runs on cell corners, each touching four tiles.
            switch (neighbor) {
                case 1:
                    x_i_ = here - mapWidth - 1;
                    y_i_ = here - mapWidth;
                    break;
                case 2:
                    x_i_ = here;
                    y_i_ = here - mapWidth;
                    break;
                case 4:
                    x_i_ = here - 1;
                    y_i_ = here;
                    break;
                case 8:
                    x_i_ = here - 1;
                    y_i_ = here - mapWidth - 1;
                    break;
                default:
                    break;
            }
            int first = tileInfo[x_i_];
            int second = tileInfo[y_i_];
            // Both cells on the crossed edge are solid
            if (getTileType(first) != 0 && getTileType(second) != 0) {
                return false;
            }
            return true;
        }
        return false;
    }
}
