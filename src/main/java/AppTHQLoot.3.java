import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQLoot extends MIDlet implements Runnable {
	private static int frameRate = 60;
	private static GameCanvas canvas;
	private static AppTHQLoot instance;
	private static Object lock = new Object();
	private static byte[] dataBuffer;
	private static int dataLength;
	private static Graphics screenGraphics;
	private static int state;
	private static int[] stateValues = new int[72];
	private static int frameCounter;
	private static Channel[] channels = new Channel[1];
	private static boolean[] settings = {false, true, false};
	private static boolean paused;
	private static boolean running;
	private static int[] selections = {-1, -1, -1};
	private static int[] loadProgress;
	private static byte[] resourceBuffer;
	private static DataInputStream imageStream;
	private static byte[] loadStepFlags;
	private static int imageLoadIndex;
	private static int stepsLeft;
	private static int loadStep;
	private static long lastTime;
	private static byte[][] outfits;
	private static byte[][] imageInfo;
	private static byte[][] palettes;
	private static Image[] images;
	private static byte[] imageNeeded;
	private static int imageCount;
	private static boolean groupPending;
	private static byte[] groupPixels;
	private static int groupWidth;
	private static int groupHeight;
	private static boolean groupPixelsLoaded;
	private static byte[][] fontStyles;
	private static byte[][][] textBlocks;
	private static Font[] fonts;
	private static String message;
	private static byte[][] labels;
	private static byte[][] descriptions;
	private static byte[] pngBuffer;
	private static int pendingState;
	private static int levelIndex;
	private static int[] values;
	private static int cameraX;
	private static int cameraY;
	private static int mapWidth;
	private static int mapHeight;
	private static int[] tileMap;
	private static byte[] tileTriggers;
	private static int[] levelCounters;
	private static byte[] doorLocks;
	private static boolean levelLoaded;
	private static Graphics bufferGraphics;
	private static int worldWidth;
	private static int worldHeight;
	private static int enemyCount;
	private static int playerActor;
	private static boolean gameReady;
	private static Image outroImage;

	// Runs the pending loading steps from the current one on; returns true once loading is finished.
	private static boolean runLoadSteps(boolean resumeOnly) {
		for (int step = loadStep; step < 13; step++) {
			loadStep = step;
			// A step runs only if its bit is set in loadStepFlags. Steps whose bit is clear are
			// passed over.
			if (isBitSet(getFlagIndex(9, step, 0), loadStepFlags)) {
				boolean done;
				// When resumeOnly is set, only step 6 does work; every other flagged step stalls
				// the loop.
				if (resumeOnly) {
					switch (step) {
						case 6:
							instance.changeState(pendingState);
							done = true;
							break;
						default:
							done = false;
							break;
					}
				} else {
					switch (step) {
						case 0:
							prepareResource("gd");
							done = true;
							break;
						case 1:
							loadResource("gd");
							done = true;
							break;
						case 2:
							prepareResource("gf");
							prepareResource("gd");
							done = true;
							break;
						case 3:
							loadResource("gf");
							done = true;
							break;
						case 4:
							{
								readResource("/levels", 0 + levelIndex, false);
								int pos = 0;
								byte[] data = resourceBuffer;
								mapWidth = data[pos++] & 0xff;
								mapHeight = data[pos++] & 0xff;
								// Converts tiles to world units: 16 pixels per tile, then 12
								// fixed-point fraction bits. For example, a 20-tile-wide map gives
								// 20 << 4 = 320 pixels, and 320 << 12 = 1310720.
								worldWidth = (mapWidth << 4) << 12;
								worldHeight = (mapHeight << 4) << 12;
								resetLevel();
								int tileCount = mapWidth * mapHeight;
								for (int k = 0; k < 2; k++) {
									levelCounters[k] = 0;
								}
								enemyCount = 0;
								int row = 0;
								int col = 0;
								int cell = 0;
								int nextLink = 1;
								int nextDoor = 0;
								// Each cell is stored as four bytes: wall, object, extra and
								// trigger. Tiles run row by row, and col/row wrap at mapWidth.
								while (cell < tileCount) {
									int wall = data[pos++] & 0xff;
									int object = data[pos++] & 0xff;
									int extra = data[pos++] & 0xff;
									byte trigger = data[pos++];
									int kind = 0;
									int variant = 0;
									int objectType = 0;
									int subType = 0;
									int solid = 0;
									int layer = 0;
									int link = 0;
									if (wall >= 17 && wall <= 31) {
										kind = 0;
										variant = wall - 17 + 1;
										layer = 4;
										if (object > 0 && (object < 66 || object > 69) && (object < 70 || object > 72)) {
											objectType = object - 110 + 1;
											link = nextLink;
											solid = 1;
											nextLink++;
										}
										if (row > 0) {
											// Reading the tile above only works because earlier
											// rows are already packed. The row > 0 guard keeps
											// cell - mapWidth from going negative.
											int above = tileMap[cell - mapWidth];
											if ((above & 3) == 3) {
												// Bits 0-1 hold the kind and bits 2-5 hold the
												// variant. Kind 3 with variant 1 is the tile written
												// from wall 33. Variant + 32 gives back the wall
												// code it came from.
												if ((above >> 2 & 0xf) + 32 == 33) {
													link = getTileLink(above);
													subType = (above >> 2 & 0xf) + 1;
												}
											}
										}
										if (col > 0) {
											int left = tileMap[cell - 1];
											if ((left & 3) == 3) {
												// This is the same check against the left neighbour
												// for wall 35. The col > 0 guard keeps the index
												// inside the current row.
												if ((left >> 2 & 0xf) + 32 == 35) {
													link = getTileLink(left);
													subType = (left >> 2 & 0xf) + 1;
												}
											}
										}
									} else if (wall >= 1 && wall <= 16) {
										variant = wall - 1;
										kind = 1;
										if (extra != 114) {
											if (object >= 36 && object <= 58) {
												kind = 2;
												objectType = object - 36;
												if (object >= 45 && object <= 47) {
													layer = 1;
												} else if (object >= 48 && object <= 50) {
													layer = 2;
												} else if (object >= 51 && object <= 53) {
													layer = 3;
												} else {
													layer = 4;
												}
												if (extra > 0) {
													subType = extra - 94 + 1;
													link = nextLink;
													nextLink++;
												}
											} else if (object >= 60 && object <= 61) {
												kind = 2;
												objectType = object - 36;
												layer = 4;
												solid = 1;
												link = nextLink;
												// Object 60 takes four consecutive link numbers and
												// object 61 takes three. The next linked tile starts
												// after the whole block.
												if (object == 60) {
													nextLink += 4;
												} else {
													nextLink += 3;
												}
											} else if (object != 59) {
												if (object >= 73) {
													link = nextLink;
													layer = 4;
													objectType = object - 73 + 2;
													solid = 1;
													nextLink++;
												}
												kind = 1;
											}
										}
									} else if (wall >= 32 && wall <= 35) {
										kind = 3;
										variant = wall - 32;
										layer = 5;
										solid = 1;
										switch (wall) {
											case 32:
												{
													link = nextDoor;
													// Wall 32 has no row guard, so this index goes
													// negative if wall 32 appears in the first row. The
													// tile above is rewritten to carry the new door link
													// and direction 1.
													int linked = setTileDirection(setTileLink(tileMap[cell - mapWidth], nextDoor), 1);
													tileMap[cell - mapWidth] = linked;
													nextDoor++;
													break;
												}
											case 33:
												link = getTileLink(tileMap[cell - mapWidth]);
												break;
											case 34:
												{
													link = nextDoor;
													// Wall 34 has no col guard, so it reads the previous
													// cell, which belongs to the row above when col is
													// 0.
													int linked = setTileDirection(setTileLink(tileMap[cell - 1], nextDoor), 3);
													tileMap[cell - 1] = linked;
													nextDoor++;
													break;
												}
											case 35:
												link = getTileLink(tileMap[cell - 1]);
												break;
											default:
												break;
										}
										if (object >= 115 && object <= 117) {
											// link is a door number here, so doorLocks must hold
											// at least as many entries as there are doors. Objects
											// 115 to 117 give lock values 1 to 3, and anything
											// else clears the lock.
											doorLocks[link] = (byte) (object - 115 + 1);
										} else {
											doorLocks[link] = 0;
										}
									} else {
										new StringBuffer().append("Invalid tile on Wall/Floor layer:").append(wall)
												.toString();
									}
									if (isBlocking(wall) || isBlocking(object)) {
										solid = 1;
									}
									if (wall > 0) {
										// Packed tile: kind, variant, object type, sub type, layer, link and solid flag
										tileMap[cell] = kind + (variant << 2) + (objectType << 6) + (subType << 11) + (layer << 16)
												+ (link << 19) + (solid << 28);
									} else {
										tileMap[cell] = 0;
									}
									tileTriggers[cell] = 0;
									if (trigger > 0) {
										// The low 5 bits of the trigger are mapped onto codes
										// starting at 118. For example, trigger 1 becomes 118, the
										// player start, and trigger 3 becomes 120.
										int triggerType = (trigger & 0x1f) + 118 - 1;
										switch (triggerType) {
											case 118:
												{
													setStartPosition((col << 4) << 12, (row << 4) << 12, 256);
													int actor = spawnActor((byte) 0, col, row);
													setActorState(actor, 2);
													playerActor = actor;
													break;
												}
											case 120:
											case 121:
											case 122:
											case 123:
												// Only codes 120 and 121 pass the 1 >= triggerType -
												// 120 test. Codes 122 and 123 spawn nothing.
												if (1 >= triggerType - 120 && enemyCount < 8) {
													spawnActor((byte) 1, col, row);
												}
												break;
											default:
												break;
										}
										// Only codes 124 and above keep their raw byte for later.
										// Start and enemy triggers are used up here.
										if (triggerType >= 124) {
											tileTriggers[cell] = trigger;
										}
									}
									cell++;
									col++;
									if (col == mapWidth) {
										col = 0;
										row++;
									}
								}
								finishLevelLoad();
								levelLoaded = true;
								bufferGraphics.setColor(0);
								fillRect(bufferGraphics, 0, 0, 160, 128);
								scrollTo(cameraX, cameraY);
								done = true;
								break;
							}
						case 5:
							resetActors();
							resetWorld();
							prepareResource("gf");
							prepareResource("gd");
							done = true;
							break;
						case 7:
							outroImage = loadImage("/splash-thq-outro.png");
							done = true;
							break;
						case 8:
							loadMenuData();
							done = true;
							break;
						case 9:
							gameReady = true;
							done = true;
							break;
						case 10:
							loadTextData();
							done = true;
							break;
						case 11:
							loadSoundData();
							done = true;
							break;
						case 12:
							done = true;
							break;
						default:
							done = false;
							break;
					}
				}
				// At most one step finishes per call, so loading is spread across frames. loadStep
				// then moves past the step that finished.
				if (done) {
					loadProgress[1]++;
					loadStep++;
					stepsLeft--;
					break;
				}
			}
		}
		boolean finished;
		// Loading counts as finished when no flagged steps remain. In resume mode it is also
		// finished once step 12 is reached. loadStep is reset so that the next load starts from
		// the beginning.
		if (finished = (resumeOnly && loadStep == 12) || stepsLeft == 0) {
			loadStep = 0;
		}
		return finished;
	}

	private static String toAbsolutePath(String path) {
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		// The result has exactly one leading slash, so "a" and "/a" both become "/a".
		return new StringBuffer().append("/").append(path).toString();
	}

	private static int getOutfitWidth(int outfit) {
		return outfits[outfit][6] & 0xff;
	}

	private static int getOutfitHeight(int outfit) {
		return outfits[outfit][7] & 0xff;
	}

	private static Image getOutfitImage(int outfit, int frame) {
		// The frame argument is ignored, and the image of entry 0 is always returned.
		int index = getFrameImageIndex(outfits[outfit], 0);
		return images[index];
	}

	private static void loadOutfits() {
		try {
			outfits = new byte[32][];
			DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(toAbsolutePath("/outfits")));
			stream.skipBytes(3);
			// Each info record has 5 bytes. The 3 bytes read from the stream go into slots 2-4,
			// which hold a palette parameter and a 16-bit group. Slots 0-1 are filled from the
			// outfit header below with the palette index.
			imageInfo = new byte[imageCount = stream.readUnsignedShort()][];
			imageNeeded = new byte[imageCount];
			images = new Image[imageCount];
			for (int i = 0; i < imageCount; i++) {
				byte[] info = new byte[5];
				readBytes(stream, info, 2, 3);
				imageInfo[i] = info;
			}
			int outfitCount = stream.readUnsignedShort();
			stream.readByte();
			for (int i = 0; i < outfitCount; i++) {
				byte[] header = new byte[8];
				readBytes(stream, header, 0, 8);
				int frameCount = stream.readByte() & 0xff;
				byte[] frames = new byte[frameCount * 4];
				readBytes(stream, frames, 0, frameCount * 4);
				int imageRefCount = stream.readUnsignedShort();
				byte[] imageRefs = new byte[imageRefCount << 1];
				readBytes(stream, imageRefs, 0, imageRefCount << 1);
				// Layout: 8-byte header, frame count, 4 bytes per frame, image count, 2 bytes per image
				byte[] outfit = new byte[9 + frameCount * 4 + 2 + (imageRefCount << 1)];
				outfits[i] = outfit;
				System.arraycopy(header, 0, outfit, 0, 8);
				outfit[8] = (byte) frameCount;
				System.arraycopy(frames, 0, outfit, 9, frameCount * 4);
				outfit[9 + frameCount * 4] = (byte) (imageRefCount >> 8);
				outfit[9 + frameCount * 4 + 1] = (byte) imageRefCount;
				System.arraycopy(imageRefs, 0, outfit, 9 + frameCount * 4 + 2, imageRefCount << 1);
				// Every image an outfit references gets that outfit's palette, so an image shared
				// by several outfits keeps the palette of the last one.
				int imageTotal = getOutfitFrameCount(i);
				for (int k = 0; k < imageTotal; k++) {
					int imageIndex = getFrameImageIndex(outfit, k);
					imageInfo[imageIndex][0] = header[0];
					imageInfo[imageIndex][1] = header[1];
				}
			}
			int paletteCount = stream.readUnsignedShort();
			palettes = new byte[paletteCount][];
			for (int i = 0; i < paletteCount; i++) {
				int length;
				// Each palette entry is 3 bytes, one per colour channel.
				byte[] palette = new byte[length = stream.readUnsignedShort() * 3];
				readBytes(stream, palette, 0, length);
				palettes[i] = palette;
			}
			stream.close();
			return;
		} catch (Exception e) {
			return;
		}
	}

	private static boolean loadImages() {
		// This loads at most one image per call and passes over entries that are not needed or are
		// already present.
		for (boolean loaded = false; imageLoadIndex < imageCount && !loaded; loaded = loadNextImage()) {}
		// The stream is closed and cleared only after the last index, so loading can continue
		// across later calls.
		if (imageLoadIndex == imageCount) {
			try {
				imageStream.close();
			} catch (Exception e) {}
			imageStream = null;
			return true;
		}
		return false;
	}

	private static boolean loadNextImage() {
		boolean loaded = false;
		try {
			if (imageStream == null) {
				imageStream = new DataInputStream(instance.getClass().getResourceAsStream(toAbsolutePath("/images")));
				imageStream.skipBytes(5);
			}
			int group = getImageGroup(imageLoadIndex);
			// Images in one group share a single pixel block in the stream. The block is read only
			// once, so moving to a new group must first get past the old block.
			if (imageLoadIndex != 0 && group != getImageGroup(imageLoadIndex - 1)) {
				groupPixelsLoaded = false;
				// Skip the pixel block of the previous group if it was never read
				if (groupPending) {
					groupWidth = imageStream.readUnsignedShort();
					groupHeight = imageStream.readUnsignedShort();
					int size = groupWidth * groupHeight;
					imageStream.skipBytes(size);
				}
				groupPending = true;
			}
			boolean shared = groupHasLoadedImage(group, imageLoadIndex);
			if (imageNeeded[imageLoadIndex] == 1 && images[imageLoadIndex] == null) {
				groupPending = false;
				int index = imageLoadIndex;
				byte[] info = imageInfo[imageLoadIndex];
				int paletteIndex = (info[0] & 0xff) << 8 | info[1] & 0xff;
				int paletteParam = info[2] & 0xff;
				if (!shared) {
					groupWidth = imageStream.readUnsignedShort();
					groupHeight = imageStream.readUnsignedShort();
					groupPixelsLoaded = true;
					// Pixels are read into the shared resourceBuffer, which must hold groupWidth *
					// groupHeight bytes. A later group load overwrites them.
					groupPixels = resourceBuffer;
					readBytes(imageStream, groupPixels, 0, groupWidth * groupHeight);
				}
				byte[] palette = palettes[paletteIndex];
				int length = buildImageData(pngBuffer, groupPixels, groupWidth, groupHeight, palette, paletteParam);
				Image image = Image.createImage(pngBuffer, 0, length);
				loadProgress[1]++;
				images[index] = image;
				loaded = true;
			}
		} catch (Exception e) {}
		imageLoadIndex++;
		return loaded;
	}

	// True if an earlier image of the same group is already loaded, so the group's pixels are in memory.
	private static boolean groupHasLoadedImage(int group, int index) {
		// The scan walks back only while the index stays in the same group and the group's pixels
		// are marked loaded.
		for (; groupPixelsLoaded && index > 0 && group == getImageGroup(index - 1); index--) {
			if (images[index - 1] != null) {
				return true;
			}
		}
		return false;
	}

	private static int getImageGroup(int index) {
		byte[] info = imageInfo[index];
		return (info[3] & 0xff) << 8 | info[4] & 0xff;
	}

	private static int getOutfitFrameCount(int outfit) {
		byte[] data = outfits[outfit];
		int offset = 9 + ((outfits[outfit][8] & 0xff) << 2);
		return (data[offset] & 0xff) << 8 | data[offset + 1] & 0xff;
	}

	private static int getFrameImageIndex(byte[] outfit, int frame) {
		int offset = 9 + ((outfit[8] & 0xff) << 2);
		// The frame wraps modulo the image count. For example, with 3 images, frame 4 uses entry
		// 1. A count of zero throws ArithmeticException.
		int entry = offset + 2 + (frame % ((outfit[offset] & 0xff) << 8 | outfit[offset + 1] & 0xff) << 1);
		return (outfit[entry] & 0xff) << 8 | outfit[entry + 1] & 0xff;
	}

	private static void drawOutfit(Graphics graphics, int outfit, int x, int y, int frame) {
		byte[] data = outfits[outfit];
		int drawX = x + data[4];
		int drawY = y + data[5];
		int cellWidth = data[6] & 0xff;
		int cellHeight = data[7] & 0xff;
		byte anchor = data[2];
		int frameCount = data[8] & 0xff;
		byte rate = data[3];
		// If the high bit of the rate is set, the low 7 bits are multiplied by 10. For example,
		// 0x83 gives 30 and 0x03 gives 3. A rate of 0 makes the division below throw.
		int frameTime = (rate & 0x80) != 0 ? (rate & 0x7f) * 10 : rate & 0x7f;
		int imageFrame = frame;
		byte hidden = 0;
		if (frameCount > 0) {
			// Time is divided by frameTime to select the animation entry, and the result wraps
			// over frameCount. Each entry is 4 bytes: image frame, hidden flag, x offset and y
			// offset.
			int entry = 9 + (frame / frameTime % frameCount << 2);
			hidden = data[entry + 1];
			drawX += data[entry + 2];
			drawY += data[entry + 3];
			imageFrame = data[entry + 0] & 0xff;
		}
		// A single image larger than one cell is drawn as a sprite sheet through a clip
		boolean isSheet = true;
		Image image = null;
		// data.length is at most (frameCount << 2) + 14 only when the outfit references a single
		// image.
		if (data.length <= (frameCount << 2) + 14) {
			image = images[getFrameImageIndex(data, 0)];
			int width = image.getWidth();
			int height = image.getHeight();
			// An image that fits one cell, either way round, is drawn whole and not clipped from a
			// sheet.
			if (cellWidth == 0 || cellHeight == 0 || width <= cellWidth && height <= cellHeight
					|| height <= cellWidth && width <= cellHeight) {
				isSheet = false;
			}
		} else {
			isSheet = false;
		}
		if (isSheet) {
			// The anchor bits are the MIDP Graphics anchors: 8 is RIGHT, 1 is HCENTER, 0x20 is
			// BOTTOM and 2 is VCENTER.
			if ((anchor & 8) > 0) {
				drawX -= cellWidth;
			} else if ((anchor & 1) > 0) {
				drawX -= cellWidth >> 1;
			}
			if ((anchor & 0x20) > 0) {
				drawY -= cellHeight;
			} else if ((anchor & 2) > 0) {
				drawY -= cellHeight >> 1;
			}
			int clipX = graphics.getClipX();
			int clipY = graphics.getClipY();
			int clipWidth = graphics.getClipWidth();
			int clipHeight = graphics.getClipHeight();
			int width = image.getWidth();
			int height = image.getHeight();
			int columns = width / cellWidth;
			int srcX = imageFrame % columns * cellWidth;
			// The frame index runs left to right and then wraps to the next row. The y position
			// wraps with the image height.
			int srcY = imageFrame / columns * cellHeight % height;
			int left = max(drawX, clipX);
			int top = max(drawY, clipY);
			setClip(graphics, left, top, min(drawX + cellWidth, clipX + clipWidth) - left,
					min(drawY + cellHeight, clipY + clipHeight) - top);
			graphics.drawImage(image, drawX - srcX, drawY - srcY, 20);
			// The caller's clip is restored, so the narrowed clip used for this sheet does not
			// affect later drawing.
			setClip(graphics, clipX, clipY, clipWidth, clipHeight);
			return;
		}
		Image frameImage = images[getFrameImageIndex(data, imageFrame)];
		if (hidden == 0) {
			graphics.drawImage(frameImage, drawX, drawY, anchor);
		}
	}

	private static void initFontStyle(int index, int color) {
		byte[] style = new byte[7];
		style[0] = 0;
		style[1] = 0;
		style[2] = (byte) (color >> 16);
		style[3] = (byte) (color >> 8);
		style[4] = (byte) color;
		style[5] = 0;
		style[6] = 0;
		fontStyles[index] = style;
		fonts[index] = Font.getFont(0, 0, 0);
	}

	private static int drawString(int font, String text, int x, int y, int anchor) {
		Graphics graphics = AppTHQLoot.screenGraphics;
		return drawSubstring(font, graphics, text, 0, text.length(), x, y, anchor);
	}
}
