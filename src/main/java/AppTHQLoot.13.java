import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQLoot extends MIDlet implements Runnable {

    private static Object lock = new Object();
    private static byte[] doubleBuffer;
    private static int screenSize;
    private static Graphics graphics;
    private static int screenWidth;
    private static int screenHeight;
    private static int[] tileFlags = new int[72];
    private static int pending;
    private static int imageHeight;
    private static int cameraPixelX;
    private static int cameraPixelY;
    private static int mapWidth;
    private static int mapHeight;
    private static int[] tileInfo;
    private static int[] unitX;
    private static int[] unitY;
    private static short[] entityIds;
    private static int[] pathSteps;
    private static int[] pathLengths;
    private static int[] pathIndex;
    private static int[] openQueue;
    private static short[] costMap;
    private static int queueHead2;
    private static int queueCount;
    private static int cursorX3;
    private static int cursorY3;
    private static int[] lastShot;

    private static void computePath(int unit, int targetX, int targetY)
    {
        int entity = entityIds[unit];
        int goalX = clamp(targetX, 0, mapWidth - 1);
        int goalY = clamp(targetY, 0, mapHeight - 1);
        cursorX3 = goalX;
        cursorY3 = goalY;
        queueHead2 = 0;
        queueCount = 0;
        int closestNode = -1;
        int closestY = -1;
        int currentX = shiftRight16(unitX[unit]);
        int currentY = shiftRight16(unitY[unit]);
        short currentCost = 0;
        // Resets 0x640 (1600) cost cells, so mapWidth times mapHeight must not exceed 1600, or
        // costMap is only partly cleared.
        int index = 0x63F;
        while (index >= 0) {
            costMap[index] = 0x7FFF;
            index--;
        }
        // The start tile costs 0; every other tile starts at 0x7FFF, which marks it as unvisited
        // for the walk back.
        costMap[currentY * mapWidth + currentX] = 0;

        while (true) {
            int cCost = currentCost + 1;

            if (isTileFree(currentX, currentY, 2, cCost)) {
                // Right
                enqueueNode(currentX + 1, currentY, cCost);
            }

            if (isTileFree(currentX, currentY, 8, cCost)) {
                // Left
                enqueueNode(currentX - 1, currentY, cCost);
            }

            if (isTileFree(currentX, currentY, 1, cCost)) {
                // Top
                enqueueNode(currentX, currentY - 1, cCost);
            }

            if (isTileFree(currentX, currentY, 4, cCost)) {
                // Bottom
                enqueueNode(currentX, currentY + 1, cCost);
            }
            // An empty queue means the search has run out of nodes. With no diagonal fallback the
            // unit gets an empty path and pathIndex -1.
            if (queueCount == 0) {
                if (closestY < 0) {
                    pathLengths[entity] = 0;
                    pathIndex[entity] = -1;
                    return;
                }
                cursorX3 = closestNode;
                cursorY3 = closestY;
                // The high 16 bits of lastShot are kept; the low bits take the reached tile as x
                // in bits 8 to 15 and y in bits 0 to 7.
                int wayI = lastShot[entity] >> 16;
                lastShot[entity] = (wayI << 16) | (closestNode << 8) | (closestY);
                break;
            }
            // Pull the first element from the top of the queue.
            // This will always be the lowest cost.
            int node = openQueue[queueHead2];
            // openQueue is a 128-entry ring; head and insert positions wrap modulo 128.
            queueHead2 = (queueHead2 + 1) % 128;
            queueCount--;
            // Nodes pack x in the top 8 bits, y in the next 8 and priority in the low 16, so both
            // coordinates must stay below 256.
            currentX = node >>> 24;
            currentY = node >> 16 & 0xFF;
            int nodeX = abs(currentX - goalX);
            int nodeY = abs(currentY - goalY);
            // A tile diagonal to the goal is kept as a fallback target, used when the goal itself
            // is never reached.
            if ((nodeX == 1) && (nodeY == 1)) {
                closestNode = currentX;
                closestY = currentY;
            }
            if ((nodeX != 0) || (nodeY != 0)) {
                currentCost = costMap[currentY * mapWidth + currentX];
                continue;
            }
            cursorX3 = currentX;
            cursorY3 = currentY;
            int wayI = lastShot[entity] >> 16;
            lastShot[entity] = (wayI << 16) | (currentX << 8) | (currentY);
            break;
        }

        // Walk back from the reached tile along falling costs, storing up to 64 steps.
        int startX = shiftRight16(unitX[unit]);
        int startY = shiftRight16(unitY[unit]);
        int nextX = cursorX3;
        int nextY = cursorY3;
        // Each entity owns 64 consecutive slots in pathSteps, so entity 3 writes from index 192.
        int step = entity << 6;
        int length = 0;
        while (true) {
            if (length == 64) {
                pathLengths[entity] = length;
                break;
            }
            // Steps are stored from the reached tile back toward the start, so pathIndex begins at
            // the last entry and counts down.
            pathSteps[step++] = nextX << 8 | nextY;
            length++;
            int TNode = cursorY3 * mapWidth + cursorX3;
            short c = costMap[TNode];
            short l;
            // Each later direction needs a cost strictly below the best found so far, so on a tie
            // the earlier of left, up, right, down wins.
            if (cursorX3 > 0 && (l = costMap[TNode - 1]) < c
                    && canStep(cursorX3, cursorY3, cursorX3 - 1, cursorY3)) {
                nextX = cursorX3 - 1;
                nextY = cursorY3;
                c = l;
            }
            short u;
            if (cursorY3 > 0 && (u = costMap[TNode - mapWidth]) < c
                    && canStep(cursorX3, cursorY3, cursorX3, cursorY3 - 1)) {
                nextX = cursorX3;
                nextY = cursorY3 - 1;
                c = u;
            }
            short r;
            if (cursorX3 < (mapWidth - 1) && (r = costMap[TNode + 1]) < c
                    && canStep(cursorX3, cursorY3, cursorX3 + 1, cursorY3)) {
                nextX = cursorX3 + 1;
                nextY = cursorY3;
                c = r;
            }
            short d;
            if (cursorY3 < (mapHeight - 1) && (d = costMap[TNode + mapWidth]) < c
                    && canStep(cursorX3, cursorY3, cursorX3, cursorY3 + 1)) {
                nextX = cursorX3;
                nextY = cursorY3 + 1;
            }
            // Stop on reaching the start, or when no neighbour has a lower cost, which ends the
            // walk instead of looping on one tile.
            if ((nextX == startX && nextY == startY) || (nextX == cursorX3 && nextY == cursorY3)) {
                pathLengths[entity] = length;
                break;
            }
            cursorX3 = nextX;
            cursorY3 = nextY;
        }
        // An empty path gives pathIndex -1, the same value used when no path is found.
        pathIndex[entity] = pathLengths[entity] - 1;
    }

    private static boolean canStep(int fromX, int fromY, int toX, int toY)
    {
        if ((fromX == toX) && (fromY == toY)) {
            return true;
        }
        // Movement is checked against tile edges indexed from the departing tile; a move is
        // allowed when either of the two tiles along the edge has type 0.
        int depart = fromY * mapWidth + fromX;

        int dx = toX - fromX;
        int dy = toY - fromY;
        int edgeA;
        int edgeB;
        if (dx != 0) {
            if (dx < 0) {
                edgeA = depart - 1;
                edgeB = edgeA - mapWidth;
            } else {
                edgeA = depart;
                edgeB = depart - mapWidth;
            }
        } else if (dy < 0) {
            edgeA = depart - mapWidth;
            edgeB = edgeA - 1;
        } else {
            edgeA = depart;
            edgeB = depart - 1;
        }
        return (getTileType(tileInfo[edgeA]) == 0x00) || (getTileType(tileInfo[edgeB]) == 0x00);
    }

    private static void enqueueNode(int x, int y, int cost) {
        int currentNode = y * mapWidth + x;

        // This reads the rows above and the column to the left, so x and y must be at least 1 to
        // stay inside tileInfo.
        int topLeft = tileInfo[currentNode - mapWidth - 1];
        int top = tileInfo[currentNode - mapWidth];
        int left = tileInfo[currentNode - 1];
        int here = tileInfo[currentNode];
        // A node touching any tile whose low two bits are zero costs 10 more, which steers paths
        // away from those tiles.
        if ((topLeft & 0x3) == 0 || (top & 0x3) == 0 || (left & 0x3) == 0 || (here & 0x3) == 0) {
            cost += 10;
        }
        // Capped at 32766, one below the 0x7FFF unvisited marker, so the cost stays inside a
        // short.
        if (cost > 32766) {
            cost = 32766;
        }
        costMap[currentNode] = (short) cost;
        // Priority is the cost plus twice the Manhattan distance to the goal. For example, cost 5
        // at distance 3 gives 11.
        int priority = cost + ((abs(cursorY3 - y) + abs(cursorX3 - x)) << 1);
        int bottom = (queueHead2 + queueCount) % 128;

        int l = queueHead2;
        // The priority is masked to 16 bits, so values of 65536 or more would wrap and sort too
        // early.
        int key = x << 24 | y << 16 | priority & 0xFFFF;
        if (queueCount == 0) {
            queueCount++;
            openQueue[bottom] = key;
            return;
        }
        // Keep the queue sorted by the priority in the low 16 bits.
        do {
            int neighbour;
            // The new key goes before the first entry with a larger priority, and later entries
            // shift one slot toward the tail. Equal priorities keep their insertion order.
            if (priority < ((neighbour = openQueue[l]) & 0xFFFF)) {
                int carried = key;
                int slot = l;
                while (true) {
                    openQueue[slot] = carried;
                    if (slot == bottom) {
                        break;
                    }
                    carried = neighbour;
                    slot = (slot + 1) % 128;
                    neighbour = openQueue[slot];
                }
                queueCount++;
                return;
            }
        } while ((l = (l + 1) % 128) != bottom);
        // When the queue is full and the new key sorts last, it is dropped.
        if (queueCount == 128) {
            return;
        }
        openQueue[bottom] = key;
        queueCount++;
    }

    private static void drawOffscreenMarker(int x, int y, int type, int colorBase)
    {
        int offscreenX = x - cameraPixelX;
        int offscreenY = y - cameraPixelY - 16;
        // A marker is drawn only when the point lies outside the screen; the y offset of 16 is
        // applied first.
        if ((offscreenX < 0) || (offscreenX > screenWidth) || (offscreenY < 0) || (offscreenY > screenHeight)) {
            int l;
            if (offscreenX < 0) {
                l = -offscreenX;
            } else if (offscreenX > screenWidth) {
                l = offscreenX - screenWidth;
            } else {
                l = 0;
            }
            int i1;
            if (offscreenY < 0) {
                i1 = -offscreenY;
            } else if (offscreenY > screenHeight) {
                i1 = offscreenY - screenHeight;
            } else {
                i1 = 0;
            }
            // The overshoot beyond the screen is measured in 16-pixel tiles; type 19 stays visible
            // at any range, other types vanish from 10 tiles out.
            int distance = (l + i1) / 16;
            int offset = 0;
            if (type == 19) {
                if (distance < 3) {
                    offset = 4;
                } else if (distance < 6) {
                    offset = 3;
                } else if (distance < 9) {
                    offset = 2;
                } else if (distance < 12) {
                    offset = 1;
                } else {
                    offset = 0;
                }
            } else if (distance < 2) {
                offset = 4;
            } else if (distance < 4) {
                offset = 3;
            } else if (distance < 6) {
                offset = 2;
            } else if (distance < 8) {
                offset = 1;
            } else if (distance < 10) {
                offset = 0;
            } else {
                return;
            }
            int tileX;
            int tileY;
            int direction;
            // Markers are placed within the fixed box 6..124 by 6..100. Directions 0 to 3 are the
            // edges and 4 to 7 the corners, where +2 selects the right side.
            if ((offscreenX >= 6) && (offscreenX <= 124)) {
                tileX = offscreenX;
                if (offscreenY < 6) {
                    tileY = 6;
                    direction = 0;
                } else {
                    tileY = 100;
                    direction = 2;
                }
            } else if ((offscreenY >= 6) && (offscreenY <= 100)) {
                tileY = offscreenY;
                if (offscreenX < 6) {
                    tileX = 6;
                    direction = 1;
                } else {
                    tileX = 124;
                    direction = 3;
                }
            } else {
                if (offscreenY < 6) {
                    tileY = 6;
                    direction = 4;
                } else {
                    tileY = 100;
                    direction = 5;
                }
                if (offscreenX < 6) {
                    tileX = 6;
                } else {
                    tileX = 124;
                    direction += 2;
                }
            }
            switch (colorBase) {
                case 0: {
                    // Each direction has 5 frames, with closer targets using higher offsets.
                    // Direction 2 at distance 1 gives frame 14.
                    drawOutfitFrame(graphics, type, tileX, tileY, direction * 5 + offset);
                    break;
                }
                case 1: {
                    drawOutfitFrame(graphics, 21, tileX, tileY + 7, 0);
                    break;
                }
            }
        }
    }

}
