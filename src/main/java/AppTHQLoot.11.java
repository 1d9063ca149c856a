import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQLoot extends MIDlet implements Runnable
{
	private static int frameDelay = 60;
	private static GameCanvas canvas;
	private static Object lock = new Object();
	private static int tickCount;
	private static Graphics graphics;
	private static int screenWidth;
	private static int screenHeight;
	private static int keyState;
	private static int keyLatch;
	private static int[] workBuffer = new int[72];
	private static final int[] savedStats = new int[16];
	private static int loadStep;
	private static Resource[] resources = new Resource[34];
	private static boolean[] settingFlags = {false, true, false};
	private static boolean paused;
	private static boolean running;
	private static byte[][] levelData;
	private static int levelDataCount;
	private static boolean dataLoaded;
	private static byte[] saveBuffer;
	private static int saveLength;
	private static int loadPhase;
	private static boolean soundEnabled;
	private static byte[][][] spriteFrames;
	private static byte[][][] spriteAnimations;
	private static byte[][] spriteSizes;
	private static byte[][][] spriteModules;
	private static Font[] fonts;
	private static String statusText;
	private static int scrollX;
	private static int scrollY;
	private static int scrollLimit;
	private static byte[] tileGraphics;
	private static byte[] tileFlags;
	private static byte[] tileColors;
	private static int tileCount;
	private static int currentLevel;
	private static int currentStage;
	private static int mapWidth;
	private static int mapHeight;
	private static int[] mapTiles;
	private static byte[] blockedTiles;
	private static int[] unlockedObjects;
	private static int[] entityX;
	private static int[] entityY;
	private static int[] recordedValues;
	private static StringBuffer textBuffer;
	private static int[] unlockedLevels;
	private static int[] completedLevels;
	private static int[] bestResults;
	private static int previousBest;
	private static int progressCount;
	private static int[] collectedItems;
	private static byte[] messageFlags;
	private static int[] messageIds;
	private static byte messageHead;
	private static byte messageCount;
	private static int selectedIndex;
	private static int[] chestAmounts;
	private static int levelTime;
	private static int recordValue;
	private static int levelState;
	private static int activeTarget;
	private static boolean levelEnded;
	private static int finalTime;
	private static int[] directions;
	private static boolean targetReached;
	private static int pickupFlag;
	private static int recordIndex;
	private static int[] doorPositions;
	private static int doorCount;
	private static String pickupLabel;
	private static String progressText;
	private static int pickupLabelTimer;
	private static int cameraX;
	private static int cameraY;
	private static int screenMode;
	private static int targetType;
	private static int targetAmount;
	private static int collectedAmount;
	private static int penalty;
	private static boolean levelAborted;
	private static int[] categoryStart;
	private static int[] categoryLength;
	private static boolean screenDirty;

	private static void unlockNextLevel()
	{
		int index;
		// Only indices 0..7 unlock a successor, so index 8 (stage 2, level 2 of world 0) is the
		// last level and unlocks nothing; completedLevels counts bits 0..8.
		if ((index = levelIndex(0, currentStage, currentLevel)) < 8)
		{
			setBit(unlockedLevels, index + 1);
		}
	}

	private static void setBit(int[] bits, int bit)
	{
		// Bit b lives in word b / 32 at position b % 32; bit 37 sets bit 5 of bits[1]. The array
		// must hold at least bit / 32 + 1 words.
		bits[bit >> 5] |= 1 << (bit & 0x1f);
	}

	private static boolean isBitSet(int[] bits, int bit)
	{
		if ((bits[bit >> 5] & 1 << (bit & 0x1f)) != 0)
		{
			return true;
		}
		return false;
	}

	private static void resetBestResults()
	{
		int index = bestResults.length;
		while (--index >= 0)
		{
			// 5000 is the "no result yet" value: recordResult keeps only results below the stored
			// one, so any first result under 5000 is recorded.
			bestResults[index] = 5000;
		}
	}

	private static int countCompletedLevels()
	{
		int count = 0;
		for (int level = 0; level < 9; level++)
		{
			if (isBitSet(completedLevels, level))
			{
				count++;
			}
		}
		return count;
	}

	private static int getBestResult(int world, int stage, int level)
	{
		return bestResults[levelIndex(world, stage, level)];
	}

	// marks the level completed and keeps the result if it is lower than the stored one
	private static boolean recordResult(int world, int stage, int level, int result)
	{
		int index = levelIndex(world, stage, level);
		// The level counts as completed even when the result is not an improvement.
		setBit(completedLevels, index);
		int best = getBestResult(world, stage, level);
		boolean improved;
		// A lower result is better. previousBest holds the replaced value, or -1 when nothing
		// improved, for later display.
		if (improved = result < best)
		{
			bestResults[levelIndex(world, stage, level)] = result;
			previousBest = best;
		}
		else
		{
			previousBest = -1;
		}
		return improved;
	}

	private static void resetProgress()
	{
		// This loop and resetBestResults both write 5000, so the array ends the same either way.
		for (int index = 0; index < bestResults.length; index++)
		{
			bestResults[index] = 5000;
		}
		progressCount = 0;
		resetUnlocks();
		resetBestResults();
	}

	private static int getTargetAmount(int level)
	{
		int amount = getTableValue(10, level, 0);
		int type = getTableValue(10, level, 1);
		// Adding 104 maps the table's type onto the case values 106 and 115; type 2 gives 106 and
		// triples the amount, type 11 gives 115 and multiplies it by 35, e.g. 4 becomes 140.
		type += 104;
		switch (type)
		{
			case 106:
				amount *= 3;
				break;
			case 115:
				amount *= 35;
				break;
			default:
				break;
		}
		return amount;
	}

	private static void startLevel()
	{
		levelState = 1;
		selectedIndex = -1;
		activeTarget = -1;
		int index = levelIndex(0, currentStage, currentLevel);
		targetType = getTableValue(10, index, 1);
		targetAmount = getTargetAmount(index);
		collectedAmount = 0;
		penalty = 0;
		levelAborted = false;
		levelEnded = false;
		// Clears all 16 words, i.e. 512 item bits, so items taken in an earlier attempt can be
		// picked up again.
		for (int word = 0; word < 16; word++)
		{
			collectedItems[word] = 0;
		}
	}

	private static void endLevel()
	{
		levelEnded = true;
		if (isLevelWon())
		{
			pushMessage((byte) 1, 83);
		}
		else
		{
			pushMessage((byte) 1, 85);
		}
		finishLevel();
	}

	private static boolean isLevelWon()
	{
		// An aborted level is lost even if the target had been reached.
		if (!levelAborted && collectedAmount >= targetAmount)
		{
			return true;
		}
		return false;
	}

	private static void finishLevel()
	{
		// The time is frozen before the screen is redrawn so the end screen shows a fixed value.
		finalTime = levelTime;
		screenDirty = true;
		repaint();
		refreshScreen();
	}

	private static void abortLevel()
	{
		pushMessage((byte) 1, 82);
		levelAborted = true;
		activeTarget = -1;
		finishLevel();
	}

	// levels are stored as a 3 x 3 x 3 grid
	private static int levelIndex(int world, int stage, int level)
	{
		// world 1, stage 2, level 1 gives 9 + 6 + 1 = 16.
		return world * 3 * 3 + stage * 3 + level;
	}

	// finds the openings next to the map's door tiles and stores the edge shape of every tile in its top bits
	private static void prepareMap()
	{
		doorCount = 0;
		int index = 0;
		for (int row = 0; row < mapHeight; row++)
		{
			int column = 0;
			while (column < mapWidth)
			{
				int tile = mapTiles[index];
				// Tiles with low bits 3 are door tiles; bits 2..5 hold the kind, offset by 32 so
				// that 34 is a door opening up or down and 32 one opening left or right.
				if ((tile & 3) == 3)
				{
					int kind = (tile >> 2 & 0xf) + 32;
					int side = 0;
					boolean open = false;
					if (kind == 34)
					{
						// On the top or bottom row the door always opens outward; otherwise the
						// empty neighbour decides, and when both are empty the later check (below,
						// side 4) wins.
						if (row != 0 && row != mapHeight - 1)
						{
							if (mapTiles[index - mapWidth] == 0)
							{
								open = true;
								side = 1;
							}
							if (mapTiles[index + mapWidth] == 0)
							{
								open = true;
								side = 4;
							}
						}
						else
						{
							open = true;
							side = row == 0 ? 1 : 4;
						}
					}
					else if (kind == 32)
					{
						if (column != 0 && column != mapWidth - 1)
						{
							if (mapTiles[index - 1] == 0)
							{
								open = true;
								side = 8;
							}
							if (mapTiles[index + 1] == 0)
							{
								open = true;
								side = 2;
							}
						}
						else
						{
							open = true;
							side = column == 0 ? 8 : 2;
						}
					}
					if (open)
					{
						// Door positions are packed as column in the high 16 bits and row in the
						// low 16 bits, so both must stay below 65536.
						doorPositions[doorCount++] = (column << 16) + row;
						int spawnX = 0;
						int spawnY = 0;
						switch (side)
						{
							case 1:
								// Spawn points are 16.16 fixed point; 32768 is half a tile, so the
								// object appears just outside the opening, e.g. side 8 places it
								// half a tile left of the door's column.
								spawnX = (column + 1) << 16;
								spawnY = (row << 16) - 1;
								break;
							case 2:
								spawnX = ((column + 1) << 16) + 32768;
								spawnY = (row + 1) << 16;
								break;
							case 4:
								spawnX = (column + 1) << 16;
								spawnY = ((row + 2) << 16) + 32768;
								break;
							case 8:
								spawnX = (column << 16) - 32768;
								spawnY = (row + 1) << 16;
								break;
							default:
								break;
						}
						spawnObject((byte) 9, spawnX, spawnY, 0, 0, 0, 0);
					}
				}
				// Edge codes: 3 means nothing below (or the bottom row), 4 and 5 an outer corner
				// below-left or below-right, 1 and 2 open left or right, 6 and 7 open left or
				// right with nothing below.
				int edge = 0;
				edgeCheck:
				{
					if (row == mapHeight - 1)
					{
						edge = 3;
					}
					else if (row > 0)
					{
						if (mapTiles[index + mapWidth] == 0)
						{
							edge = 3;
						}
						else
						{
							if (column > 0 && mapTiles[index - 1] != 0)
							{
								if (mapTiles[index + mapWidth - 1] == 0)
								{
									edge = 4;
									break edgeCheck;
								}
							}
							if (column < mapWidth - 1 && mapTiles[index + 1] != 0)
							{
								if (mapTiles[index + mapWidth + 1] == 0)
								{
									edge = 5;
								}
							}
						}
					}
				}
				// The map border counts as open, so first and last columns always get a side edge.
				if (column == 0)
				{
					edge = edge == 3 ? 6 : 1;
				}
				else if (column == mapWidth - 1)
				{
					edge = edge == 3 ? 7 : 2;
				}
				else
				{
					if (mapTiles[index - 1] == 0)
					{
						edge = edge == 3 ? 6 : 1;
					}
					if (mapTiles[index + 1] == 0)
					{
						edge = edge == 3 ? 7 : 2;
					}
				}
				int current;
				// Only non-empty positive tiles get the edge stored; empty tiles must stay 0
				// because neighbours are tested against 0. Bits 29..31 are reserved for this code,
				// leaving 29 bits for tile data.
				if ((current = mapTiles[index]) > 0)
				{
					mapTiles[index] = (current & 0x1fffffff) | ((edge & 7) << 29);
				}
				column++;
				index++;
			}
		}
	}

	private static void popMessage()
	{
		// The head only advances while another message remains; with the last message removed the
		// head stays, so the next push reuses that slot.
		if (messageCount > 1)
		{
			messageHead = (byte) (++messageHead % 4);
		}
		messageCount--;
	}

	// queues a message in the ring of four slots
	private static void pushMessage(byte type, int messageId)
	{
		// The queue holds four messages; a fifth push without a pop overwrites the oldest slot and
		// lets the count exceed four.
		int slot = (messageHead + messageCount) % 4;
		messageFlags[slot] = 1;
		messageIds[slot] = messageId;
		messageCount++;
	}

	private static void setScreenMode(int screenMode)
	{
		AppTHQLoot.screenMode = screenMode;
		screenDirty = true;
		repaint();
	}

	// moves the camera towards the target by factor / 256 of the distance
	private static void moveCamera(int targetX, int targetY, int factor)
	{
		// With factor 64 the camera covers a quarter of the remaining distance per call; 256 jumps
		// straight to the target.
		cameraX -= (cameraX - targetX) * factor >> 8;
		cameraY -= (cameraY - targetY) * factor >> 8;
	}

	private static boolean isIdle()
	{
		if (pickupFlag == 0 && !targetReached)
		{
			return true;
		}
		return false;
	}

	private static int oppositeDirection(int direction)
	{
		switch (direction)
		{
			case 1:
				return 4;
			case 2:
				return 8;
			case 4:
				return 1;
			default:
				return 2;
		}
	}

	private static int nextDirection(int direction)
	{
		switch (direction)
		{
			case 1:
				return 2;
			case 2:
				return 4;
			case 4:
				return 8;
			default:
				return 1;
		}
	}

	private static void collectAround(int x, int y)
	{
		collectAt(x, y, true);
		// 32769 is just over half a tile, so the sides test the neighbouring tiles; up and down
		// reach about three quarters of a tile.
		collectAt(x - 32769, y, true);
		collectAt(x + 32769, y, true);
		collectAt(x, y - 32769 - 16384, true);
		// The tile below may be collected from but never opened.
		collectAt(x, y + 32769 + 16384, false);
	}

	private static boolean isTargetComplete()
	{
		if (collectedAmount == targetAmount)
		{
			return true;
		}
		return false;
	}

	// counts a picked up item towards the level's target, or adds a penalty if it is of another category
	private static void addPickup(int itemId, int category, int amount)
	{
		pickupFlag = 1;
		int start = categoryStart[targetType];
		int length = categoryLength[targetType];
		// The target type selects a range of categories; anything outside it, including -1 from an
		// unknown item, costs 3 penalty points.
		if (category >= start && category < start + length)
		{
			// The amount is capped at the target so the equality test below fires exactly once.
			collectedAmount = min(collectedAmount + amount, targetAmount);
			pickupLabel = getText(104 + targetType);
			pickupLabelTimer = 15;
			textBuffer.setLength(0);
			textBuffer.append(collectedAmount);
			textBuffer.append('/');
			textBuffer.append(targetAmount);
			progressText = textBuffer.toString();
			if (collectedAmount == targetAmount)
			{
				pushMessage((byte) 1, 84);
				targetReached = true;
				recordedValues[recordIndex] = recordValue;
			}
		}
		else
		{
			penalty += 3;
		}
		if (itemId >= 0)
		{
			setBit(collectedItems, itemId);
		}
	}

	private static void collectItem(int itemId, int itemType)
	{
		int category;
		switch (itemType)
		{
			case 73:
			case 74:
			case 75:
			case 76:
			case 77:
			case 78:
				category = 118;
				break;
			case 79:
			case 80:
			case 81:
			case 82:
			case 83:
			case 84:
				category = 119;
				break;
			case 85:
				category = 120;
				break;
			case 86:
			case 87:
			case 88:
			case 89:
				category = 121;
				break;
			case 90:
			case 91:
			case 92:
			case 93:
				category = 122;
				break;
			case 94:
				category = 123;
				break;
			case 95:
				category = 124;
				break;
			case 96:
				category = 125;
				break;
			case 97:
				category = 126;
				break;
			case 98:
				category = 127;
				break;
			case 99:
				category = 128;
				break;
			case 100:
				category = 129;
				break;
			case 101:
				category = 130;
				break;
			case 102:
				category = 131;
				break;
			case 103:
				category = 132;
				break;
			case 104:
				category = 133;
				break;
			case 105:
				category = 134;
				break;
			case 106:
				category = 135;
				break;
			case 107:
				category = 136;
				break;
			case 108:
				category = 137;
				break;
			case 109:
				category = 138;
				break;
			case 110:
				category = 139;
				break;
			case 111:
				category = 140;
				break;
			case 112:
				category = 141;
				break;
			case 113:
				category = 142;
				break;
			default:
				category = -1;
				break;
		}
		int amount = 1;
		// These two types count as three items each.
		if (itemType == 103 || itemType == 104)
		{
			amount = 3;
		}
		addPickup(itemId, category, amount);
	}

	// x and y are 16.16 fixed point map coordinates
	private static void collectAt(int x, int y, boolean canOpen)
	{
		if (x >= 0 && y >= 0)
		{
			int tileX = toTile(x);
			int tileY = toTile(y);
			if (tileX < mapWidth && tileY < mapHeight)
			{
				int index = tileY * mapWidth + tileX;
				int tile;
				int slope;
				if ((slope = getTileSlope(tile = mapTiles[index])) == 2)
				{
					// Sloped tiles have a corner where nothing can be reached: the right eighth
					// for slope 2, the left eighth for slope 3, the lower third for slope 1.
					if (x % 65536 > 57344)
					{
						return;
					}
				}
				else if (slope == 3)
				{
					if (x % 65536 < 8192)
					{
						return;
					}
				}
				else if (slope == 1 && y % 65536 > 43690)
				{
					return;
				}
				int objectId;
				if ((objectId = getTileObject(tile)) > 0)
				{
					switch (tile & 3)
					{
						case 0:
							if (canOpen)
							{
								// Only tiles with no second content in bits 11..15 can give up the
								// item in bits 6..10.
								if ((tile >> 11 & 0x1f) == 0)
								{
									int item;
									if ((item = tile >> 6 & 0x1f) > 0)
									{
										mapTiles[index] = setTileContent(setTileFlag(tile, 0), 0);
										redrawTile(tileX, tileY, true, true);
										collectItem(objectId, item - 1 + 110);
									}
									return;
								}
							}
							break;
						case 2:
						{
							int kind;
							if ((kind = (tile >> 6 & 0x1f) + 36) != 60 && kind != 61)
							{
								if (kind != 59 && kind != 62)
								{
									int updated = setTileFlag(tile, 0);
									collectItem(objectId, (updated >> 11 & 0x1f) - 1 + 94);
									mapTiles[index] = setTileKind(updated, 0);
									redrawTile(tileX, tileY, true, true);
									break;
								}
								return;
							}
							if (canOpen)
							{
								// a chest: the position inside the tile picks which of its slots is taken
								int firstItem = objectId;
								int offset = getSubTile(x) % 16;
								// Three passes probe the touch point shifted 2 left, then 2 right
								// twice, so a touch near a slot border can still take its
								// neighbour.
								for (int pass = 3; pass > 0; pass--)
								{
									int position = 0;
									switch (pass)
									{
										case 1:
										case 2:
											position = min(15, offset + 2);
											break;
										case 3:
											position = max(0, offset - 2);
											break;
										default:
											break;
									}
									int slots;
									if (kind == 60)
									{
										slots = 4;
									}
									else
									{
										slots = 3;
									}
									int slot;
									// A chest of kind 60 has four slots across two tiles, others
									// three; three slot chests read chestAmounts 4..6.
									if ((slot = slots * position / 16) >= 0 && slot < slots)
									{
										int item = firstItem + slot;
										// Each slot's item id is firstItem + slot, and the bit
										// keeps a slot from paying twice.
										if (!isBitSet(collectedItems, item))
										{
											int amountIndex = slot;
											if (slots == 3)
											{
												amountIndex += 4;
											}
											addPickup(item, 144, chestAmounts[amountIndex]);
											redrawTile(tileX, tileY, true, true);
											if (slots == 4)
											{
												redrawTile(tileX + 1, tileY, true, true);
											}
										}
									}
								}
								return;
							}
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	// removes the directions in which a locked object lies within five tiles
	private static int filterDirections(int count, int entity)
	{
		int startX = toTile(entityX[entity]);
		int startY = toTile(entityY[entity]);
		int current = 0;
		while (current < count)
		{
			int direction = directions[current];
			int tileX = startX;
			int tileY = startY;
			int stepX = directionDx(direction);
			int stepY = directionDy(direction);
			boolean keep = true;
			// Each direction is scanned up to five tiles, stopping at the map edge or a blocked
			// tile; the first locked door removes the direction.
			for (int steps = 5; keep && steps > 0; steps--)
			{
				tileX += stepX;
				tileY += stepY;
				if (!isInsideMap(tileX, tileY))
				{
					break;
				}
				int index = tileY * mapWidth + tileX;
				if (blockedTiles[index] != 0)
				{
					break;
				}
				int tile = mapTiles[index];
				if ((tile & 3) == 3)
				{
					int objectId = getTileObject(tile);
					if (!isBitSet(unlockedObjects, objectId))
					{
						keep = false;
						// The removed direction is replaced by the last one and current is not
						// advanced, so the swapped-in entry is checked next; order is not kept.
						if (current < --count)
						{
							directions[current] = directions[count];
						}
					}
				}
			}
			if (keep)
			{
				current++;
			}
		}
		return count;
	}
}
