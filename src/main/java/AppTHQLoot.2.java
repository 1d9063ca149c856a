import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQLoot extends MIDlet implements Runnable {

	private static int timer = 60;
	private static GameCanvas canvas;
	private static AppTHQLoot instance;
	private static Object lock = new Object();
	private static byte[] buffer;
	private static Graphics graphics;
	private static int screenWidth;
	private static int screenHeight;
	private static int[] sizes = new int[72];
	private static int lastKey;
	private static final int[] keyStates = new int[16];
	private static int counter;
	protected static final Object[] objects = new Object[34];
	private static Sprite2[] album = new Sprite2[34];
	private static SoundChannel[] frames = new SoundChannel[1];
	private static boolean[] options = { false, true, false };
	private static boolean enabled;
	private static int[] slots = { -1, -1, -1 };
	private static String[] texts = new String[177];
	private static final int[] textOffsets = new int[177];
	private static String report;
	private static int[] sineTable = new int[129];
	private static int loadState;
	private static int[] loadProgress;
	private static byte[] resourceData;
	private static DataInputStream resourceStream;
	private static byte[] currentMask;
	private static byte[] savedMask;
	private static byte[] maskCopy;
	private static int entryIndex;
	private static int streamPos;
	private static int[] forcedIds;
	private static int pendingCount;
	private static boolean loadingActive;
	private static boolean textsLoaded;
	private static boolean imagesLoaded;
	private static boolean resourcesLoaded;
	private static boolean secondPassDone;
	private static boolean firstPassDone;
	private static long loadStartTime;
	private static byte[][] imageLists;
	private static Image[] images;
	private static byte[] imageNeeded;
	private static int imageCount;
	private static boolean loadingStarted;
	private static byte[][] fontData;
	private static String languageSuffix;
	private static int nextState;
	private static int[] values;
	private static int tick;
	private static boolean pendingReset;

	private static void openLootStream() {
		if (resourceStream == null) {
			resourceStream = new DataInputStream(instance.getClass().getResourceAsStream("/loot" + languageSuffix));
			streamPos = 0;
			entryIndex = -1;
			seekNextEntry();
		}
	}

    private static boolean readNextEntry() {
        int j = 0;

        while (entryIndex < texts.length && j == 0) {
            try {
                // Skips forward from the current stream position to the entry's offset; this
                // relies on entries being visited in increasing offset order, since a stream
                // cannot seek backwards.
                resourceStream.skipBytes(textOffsets[entryIndex] - streamPos);
                int length = resourceStream.readUnsignedShort();
                if (texts[entryIndex] == null) {
                    texts[entryIndex] = resourceStream.readUTF();
                    loadProgress[1]++;
                    j = 1;
                } else {
                    resourceStream.skipBytes(length);
                }
                // Each entry is a two-byte length followed by that many bytes, so the position
                // after it is offset + 2 + length whether it was read or skipped.
                streamPos = textOffsets[entryIndex] + 2 + length;
                seekNextEntry();
            } catch (Exception _ex) {
            }
        }

        // Only when every entry has been visited is the stream closed and cleared, so the next
        // call to openLootStream starts again from the first entry.
        if (entryIndex == texts.length) {
            try {
                resourceStream.close();
            } catch (Exception exception1) {
            }
            resourceStream = null;
            return true;
        } else {
            return false;
        }
    }

	private static void buildReport() {

		// Calling this while a report exists clears it instead of building a new one, so calls
		// alternate between showing and hiding.
		if (report != null) {
			report = null;
			setDirty(true);
			return;
		}

        // The mask is widened while the report is built and restored afterwards, and the texts are
        // reloaded under each mask so the cached strings match the mask in force.
        savedMask = currentMask;
        currentMask = readFiveBytes(39);

        countLoadedStrings();
        openLootStream();
        while (!readNextEntry())
            ;

        StringBuffer buf = new StringBuffer();
        StringBuffer buf2 = new StringBuffer();

        try {
            DataInputStream s = new DataInputStream(
            		instance.getClass().getResourceAsStream(toAbsolutePath("/$check")));

            // Records run until an id of -1; each names a string id followed by a count of zone
            // checks for that string.
            for (int j = s.readShort(); j != -1; j = s.readShort()) {
                byte count = s.readByte();
                buf2.setLength(0);

                for (int i = 0; i < count; i++) {

                    byte type = s.readByte();
                    int zone = s.readUnsignedByte();
                    byte font = s.readByte();
                    byte altFont = font;

                    // Only wrapped zones (type 1 or 2) carry a second font, used for text marked
                    // with "{h}".
                    if (type != 0)
                        altFont = s.readByte();

                    String text = getString(j);

                    if (text != null) {

                        final boolean multiline = type == 2;

                        // size limits of the zone, packed as two 16-bit values
                        long limits;
                        switch (zone) {
                        case 5:
                            limits = 16607508961755152L;
                            break;
                        case 42:
                            limits = 8519810L;
                            break;
                        case 44:
                            limits = 281479280066570L;
                            break;
                        case 64:
                            limits = 5911090480807961L;
                            break;
                        case 74:
                            limits = 3096465269063690L;
                            break;
                        case 75:
                            limits = 5911215034859530L;
                            break;
                        case 76:
                            limits = 3096465269063700L;
                            break;
                        case 82:
                            limits = 5066635486298132L;
                            break;
                        case 87:
                            limits = 5066691320873030L;
                            break;
                        case 89:
                            limits = 5066798695055405L;
                            break;
                        case 90:
                            limits = 5066631191330826L;
                            break;
                        case 91:
                            limits = 5066678435971092L;
                            break;
                        case 98:
                            limits = 4503749957648444L;
                            break;
                        case 100:
                            limits = 3096452384161802L;
                            break;
                        case 128:
                            limits = 3096345009979465L;
                            break;
                        case 157:
                            limits = 64433029137L;
                            break;
                        default:
                            limits = -1L;
                            break;
                        }

                        // The low 16 bits give the height limit and the next 16 the width limit; a
                        // limit of 0 disables that check, and the default of -1 makes both 65535.
                        final int maxHeight = (int) limits & 0xFFFF;
                        final int maxWidth = (int) (limits >> 16) & 0xFFFF;

                        // 2: missing glyphs, 3: bad line break, 4: too wide, 5: too tall, 6: too many lines
                        int r;
                        if (type != 0) {

                            // wrapped zone:
                            if (!multiline) {

                                if (wrappedHeight(maxWidth, maxHeight, text, altFont, font) > maxHeight)
                                    r = 5;
                                else
                                    r = checkLayout(text, maxWidth, altFont, font, multiline);

                            } else {

                                // multiline text:
                                if (fontHeight(text.indexOf("{h}") >= 0 ? altFont : font) > maxHeight
                                    && maxHeight > 0)
                                    r = 5;
                                else
                                    r = checkLayout(text, maxWidth, altFont, font, multiline);
                            }

                        } else {
                            if (fontData[font][0] == 1
                                && hasMissingGlyphs(text, 0, text.length(), font))
                                r = 2;
                            else if (textWidth(font, text) > maxWidth
                                && maxWidth > 0)
                                r = 4;
                            else if (fontHeight(font) > maxHeight && maxHeight > 0)
                                r = 5;
                            else
                                r = 0;
                        }

                        // Failures are listed as index:code pairs, e.g. "3:4,5:2", and each string
                        // with failures is added as "id=pairs" separated by "; ".
                        if (r != 0) {
                            if (buf2.length() != 0)
                               buf2.append(",");

                             buf2.append(i);
                             buf2.append(":");
                             buf2.append(r);
                         }
                    }
                }

                if (buf2.length() != 0) {
                    if (buf.length() != 0)
                        buf.append("; ");

                    buf.append(j);
                    buf.append("=");
                    buf.append(buf2);

                }
            }

            s.close();
            System.gc();

            try {
                Thread.sleep(50);
            } catch (Exception _ex) {
            }
        } catch (Exception _ex) {
        }

        currentMask = savedMask;
        countLoadedStrings();
        openLootStream();
        while (!readNextEntry())
            ;

        report = buf.toString();
	}

	/**
	 * Advances to the next entry whose mask overlaps the current mask and that has a nonzero
	 * offset; entries with offset 0 are never read.
	 */
	private static void seekNextEntry() {
        for (entryIndex++; entryIndex < texts.length && !(intersectsMask(readPackedValue(5, entryIndex, 0), currentMask)
			&& (textOffsets[entryIndex] != 0)); entryIndex++)
			;
	}

	private static final int checkLayout(final String s, final int maxWidth, final int altFont, final int baseFont,
            boolean multiline) {

        final int length = s.length();
        int offset = 0;
        int font = -1;
        int lines = 0;
        int lineLength;

        // Lays the text out line by line; a zero-length line stops the loop before the whole text
        // is used.
        while (offset < length
                && (lineLength = measureLine(font = fontAt(font, s, offset, altFont, baseFont), maxWidth, s, offset)) != 0) {
            lines++;

            if (fontData[font][0] == 1
                    && hasMissingGlyphs(s, offset, lineLength, font))
                return 2;

            if ((offset += lineLength) >= length)
                break;

            // A line that breaks anywhere other than after a space, hyphen, soft hyphen,
            // zero-width space or '|' is reported as a bad break (3).
            char c = s.charAt(offset - 1);
            if (c != ' '
                    && c != '-'
                    && c != '\u00AD' // <== soft hyphen
                    && c != '\u200B' // <== zero-width space
                    && c != '|')
                return 3;

        }

        // Multiline text may use up to 128 lines, other wrapped text up to 20.
        if (multiline && lines > 128 || !multiline && lines > 20)
            return 6;
        else
            return 0;
    }

	private static int abs(int x) {
        return x < 0 ? -x : x;
    }

	static final int max(int x, int y) {
		return x > y ? x : y;
	}

	private static int min(int x, int y) {
		return x < y ? x : y;
	}

	static final int clamp(int x, int min, int max) {
		return x < min ? min : x > max ? max : x;
	}

	/**
	 * A quarter turn is 128 steps, so cosine is sine shifted by 128.
	 */
	private static int cos(int angle, int width) {
		return sin(angle + 128, width);
	}

	/**
	 * Angle is in 512 steps per turn; the table holds one quarter (0..128) and the other quadrants
	 * mirror or negate it. The table value times width is shifted down 16, so entries are 16.16
	 * fixed point, e.g. a full entry of 65536 with width 100 gives 100.
	 */
	private static int sin(int angle, int width) {
        angle &= 511;
        long r = 0;
        switch (angle >> 7) {
        case 0: r = sineTable[angle]; break;
        case 1: r = sineTable[256 - angle]; break;
        case 2: r = -sineTable[angle - 256]; break;
        case 3: r = -sineTable[512 - angle]; break;
        }
        return (int)(r * width >> 16);
    }

	/**
	 * Writes the low digits of value into dst right-aligned, padding with zeros. The return value
	 * is the number of significant digits, at least 1, e.g. 42 into a 4-char buffer gives "0042"
	 * and returns 2.
	 */
	private static int writeDigits(char[] dst, int value) {
		int max = 0;

		for (int i = dst.length-1; i >= 0; i--) {
			if (value > 0)
				max++;
			dst[i] = (char) ('0' + value % 10);
			value /= 10;
		}

		return max(1, max);
	}

	/**
	 * Replaces every "{n}" placeholder whose number equals arg, with n at most three digits; the
	 * index moves past the inserted text so it is never scanned again.
	 */
	private static void replaceArgument(StringBuffer s, int arg, String size) {
		for (int i = 0; i < s.length(); i++)
			if (s.charAt(i) == '{') {
				int number = 0;
				for (int j = i + 1; j < i + 4 && j < s.length(); j++) {
					final int c = s.charAt(j) - '0';
					if (c >= 0 && c < 10)
						number = number * 10 + c;
					else {
						if (c == '}' - '0' && number == arg) {
							j++;
							s.delete(i, j);
							s.insert(i, size);
							i += size.length() - 1;
						}
						break;
					}
				}
			}
	}

    /**
     * The delim argument is ignored and fields are always split on ','. Returns null when index is
     * past the last field.
     */
    private static String fieldAt(String text, int index, char delim) {

        final int textLength = text.length();
        int i = 0;
        int delimiterIndex;

        while (i <= textLength - 1) {
            if ((delimiterIndex = text.indexOf(',', i)) == -1)
                delimiterIndex = textLength;

            if (index == 0)
                return text.substring(i, delimiterIndex);

            index--;
            i = delimiterIndex + 1;
        }

        return null;
    }

	/**
	 * Directions are single bits: 1 up, 2 right, 4 down, 8 left. Any other value, including
	 * combined bits, maps to -1.
	 */
	private static int dirToIndex(int dir) {
		switch (dir) {
		case 1:
			return 0;
		case 2:
			return 1;
		case 4:
			return 2;
		case 8:
			return 3;
		default:
			return -1;
		}
	}

	private static int dirDx(int dir) {
		return ((dir & 2) >> 1) - ((dir & 8) >> 3); // 1, 0 or -1
	}

	private static int dirDy(int dir) {
		return ((dir & 4) >> 2) - (dir & 1); // 1, 0 or -1
	}

	private static int oppositeDir(int dir) {
		switch (dir) {
		case 1:
			return 4; // up --> down
		case 2:
			return 8; // right --> left
		case 4:
			return 1; // down --> up
		case 8:
			return 2; // left --> right
		default:
			return 0;
		}
	}

    /**
     * A state machine that is called once per frame: 0 sets up, 1 starts timing and counts pending
     * steps, 2 works out what is needed and frees the rest, 3 loads in time slices. Returns true
     * only once, when loading has finished.
     */
    private static boolean updateLoading(byte[] bytes, int[] ids) {

        if (loadState == 0) {
        	prepareLoading(1000);
			loadProgress[0] = 1;
			loadProgress[1] = 0;
			loadState = 1;
		}

        // A copy is kept before the call below, which may change the bytes.
        maskCopy = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            maskCopy[i] = bytes[i];

        intersectsMask(3, bytes);

        boolean busy = false;
        for (int i = 0; i < 1; i++) {
            if (frames[i] != null && frames[i].isBusy(true)) {
                busy = true;
                break;
            }
        }

        boolean done = false;

        // No loading is done while a sound channel is busy.
        if (!busy) {
            long now = Clock.currentTime();

            if (loadState == 1) {
                loadStartTime = now;

                loadAssets(bytes);

                for (int j = 0; j < 13; j++) {
                    switch (j) {
                    case 9:
						if (pendingReset)
							pendingReset = false;
                    	break;
                    }
                	if (intersectsMask(readPackedValue(9, j, 0), maskCopy))
                        pendingCount++;
            	}

                firstPassDone = secondPassDone = (pendingCount == 0);
                if (!secondPassDone)
                    loadProgress[0] = pendingCount;

                loadState = 2;

            } else if (loadState == 2) {
                currentMask = bytes;

                if (ids != null) {
                    if (forcedIds == null || forcedIds.length != ids.length)
                        forcedIds = new int[ids.length];
                    System.arraycopy(ids, 0, forcedIds, 0, ids.length);
                } else
                    forcedIds = null;

                if (secondPassDone)
                    loadProgress[0] = 0;

                int missingImages = 0;
                for (int i = 0; i < imageCount; i++)
                    imageNeeded[i] = 0;

                // An outfit's frames are needed if its mask overlaps the current mask or its index
                // is in forcedIds.
                for (int i = 0; i < 32; i++) {

                    boolean used;

                    if (imageLists[i] != null) {
                    	if (intersectsMask(readPackedValue(6, i, 0), currentMask)) {
                    		used = true;
                    	} else {
                    		used = false;
                    		if (forcedIds != null) {
                            	for (int k = forcedIds.length - 1; k >= 0; k--) {
                            		if (forcedIds[k] == i) {
                            			used = true;
                            			break;
                            		}
                            	}
                            }
                    	}
                    } else used = false;

                    if (used) {
                		int l = getOutfitFrameCount(i);
                		byte[] bs = imageLists[i];

                        for (int j1 = 0; j1 < l; j1++) {
                            int k1 = getOutfitFrameId(bs, j1);
                            imageNeeded[k1] = 1;
                        }
                    }
                }

                // Images that are not needed are dropped here, and only the missing needed ones
                // are counted toward progress.
                for (int i = 0; i < imageCount; i++) {
                    if (imageNeeded[i] == 0)
                        images[i] = null;
                    else if (images[i] == null)
                        missingImages++;
                }

                entryIndex = 0;
                loadingStarted = true;
                imagesLoaded = missingImages == 0;

                int neededResources = 0;

                for (int j = 0; j < 34; j++) {

                    final boolean needed = isResourceNeeded(j);
                    if (needed) {
                        neededResources++;
                    }

                    if (!needed) {
                        objects[j] = null;

                        for (int k1 = 0; k1 < 1; k1++) {
							if (frames[k1] != null && frames[k1].getResource() != null
									&& frames[k1].getResource().getIndex() == j) {
								frames[k1].stop();
								frames[k1].data = null;
							}
                        }
                    }

                }

                resourcesLoaded = neededResources == 0;

                int missingTexts = countLoadedStrings();
                textsLoaded = missingTexts == 0;

                loadProgress[0] += missingImages + neededResources + missingTexts;
                // A total of 0 is replaced by 100 so the progress bar still has a range to fill.
                if (loadProgress[0] == 0)
                    loadProgress[0] = 100;

                loadState = 3;

            } else if (!textsLoaded || !imagesLoaded || !resourcesLoaded || !secondPassDone) {
                int takeTime = timer;
                boolean repeat;

                // Loads in a fixed order (first pass, images, audio, texts, second pass) and keeps
                // going until the time budget for this call runs out.
                do {
                    if (!firstPassDone) {
                        firstPassDone = advanceSteps(true);
						if (pendingCount == 0)
							secondPassDone = true;
						repeat = true;
					} else if (!imagesLoaded) {
                        imagesLoaded = loadAllImages();
                        repeat = true;
                    } else if (!resourcesLoaded) {
                        if (resourceStream == null) {
                            resourceStream = new DataInputStream(instance.getClass()
                                    .getResourceAsStream(toAbsolutePath("/audio")));
                        	streamPos = 0;
                            entryIndex = 0;
                        }
                        resourcesLoaded = loadNextResource();
                        repeat = true;
                    } else if (!textsLoaded) {
						openLootStream();
                    	textsLoaded = readNextEntry();
                    	repeat = true;
                    } else if (!secondPassDone) {
                        secondPassDone = advanceSteps(false);
                        repeat = true;
                    } else {
                        repeat = false;
					}
				} while (repeat && (Clock.currentTime() - now) < takeTime);
			} else if (loadProgress[1] < loadProgress[0])
				loadProgress[1] += (now - loadStartTime) / 10;
			else if (now - loadStartTime >= 1000)
				done = true;
        }

        if (done) {
            loadState = 0;
            nextState = 67;
            loadingActive = false;
            return true;
        }

        return false;
    }

	/**
	 * A single read may fill resourceData only partly; the returned count is what was read, or 0
	 * on failure.
	 */
	private static int readResource(String filename) {
		int length;

		length = 0;
		try {
			DataInputStream data = new DataInputStream(instance.getClass()
					.getResourceAsStream(filename));
			length = data.read(resourceData);
			data.close();
		} catch (Exception _ex) {

		}

		return length;
	}

	/**
	 * Records are length-prefixed and the list ends at a length of 0. Returns the record's size,
	 * or 0 when index is past the end or the read fails.
	 */
	private static int readRecord(String filename, int index, boolean flag) {
		int size = 0;
		try {
			DataInputStream data = new DataInputStream(instance.getClass().getResourceAsStream(filename));
			size = data.readUnsignedShort();

			for (int i = 0; size > 0; i++) {
				if (i == index) {
					data.readFully(resourceData, 0, size);
					break;
				}

                data.skipBytes(size);
				size = data.readUnsignedShort();
			}

			data.close();
		} catch (Exception _ex) {
		}
        return size;
	}

	private static int readBytes(DataInputStream data, byte[] dest, int offset, int length) throws IOException {
		data.readFully(dest, offset, length);
		return length;
	}

	/**
	 * The result of readFiveBytes is ANDed in place with bytes; true as soon as any of the five
	 * bytes overlap. A null mask never matches.
	 */
	private static boolean intersectsMask(int o, byte[] bytes) {
		if (bytes == null)
			return false;

		byte[] bs = readFiveBytes(o);
		for (int i = 0; i < 5; i++) {
			if ((bs[i] &= bytes[i]) != 0)
				return true;
		}
		return false;
	}

	/**
	 * ORs the stored mask into bytes0 in place and returns the same array.
	 */
	private static byte[] unionMask(byte[] bytes0, int i) {
		byte[] bs = readFiveBytes(i);
		final byte[] bytes = bytes0;
		for (int j = 0; j < 5; j++)
			bytes[j] |= bs[j];
		return bytes;
	}

}
