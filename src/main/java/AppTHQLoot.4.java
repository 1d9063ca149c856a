import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQLoot extends MIDlet implements Runnable
{

    private static int frameRate = 60;
    private static GameCanvas canvas;
    private static Object lock = new Object();
    /**
     * Toggled between null and 2048 bytes by the 2168 key code.
     */
    private static byte[] buffer2;
    private static int frameDelay;
    private static Graphics screenGraphics;
    private static int tickCount;
    private static int frameCount;
    private static Handler[] handlers = new Handler[1];
    private static boolean[] flags = {false, true, false};
    private static boolean ready;
    private static int[] counters2 = {0, 1, 0};
    private static int[] cycle = {0, 1, 0};
    private static boolean[] pressed = new boolean[3];
    private static int[] selections = {-1, -1, -1};
    /**
     * Both tables hold 177 entries, one for each text string.
     */
    private static String[] labels = new String[177];
    private static final int[] stringOffsets = new int[177];
    private static byte[] data;
    private static byte[] resourceBuffer;
    private static int loadStep;
    private static boolean redrawPending;
    private static boolean loadDone;
    private static boolean exitRequested;
    private static byte[] saveData;
    private static byte[][][] animFrames;
    private static byte[][][] glyphsB;
    private static byte[][] colors;
    private static byte[][][] glyphsC;
    private static Font[] fonts;
    private static String label2;
    private static int cursor;
    private static int fontStep;
    private static int cursorIndex;
    private static long startTime2;
    private static long lastTime;
    private static long elapsed;
    private static byte[] flagBits;
    private static byte[] imageBytes2;
    private static byte[] imageBytes3;
    private static int imageWidth;
    private static int coinCount;
    private static int glyphCount;
    private static String appName;
    private static int glyphSet;
    private static int cellLimit;
    private static int cellCount;
    private static int[] activeRow;
    private static final Clock clock;
    private static int currentScreen;
    private static int[] screenValues;
    private static int pendingCount;
    private static int scrollOffset;
    private static byte ref;
    private static int activeCount;
    private static int goalCount;
    private static int progress;
    private static boolean cheatsEnabled;
    private static boolean active;
    private static boolean compactMode;

    private static int drawText(int fontIndex, Graphics g, Object chars, int start, int len, int x, int y, int flags) {
        byte type = colors[fontIndex][0];
        if (type == 0) {
            if (len == 0) return 0;
            byte[] font = colors[fontIndex];
            int color = (font[2] & 0xFF) << 16 | (font[3] & 0xFF) << 8 | font[4] & 0xFF;
            g.setColor(color);
            Font systemFont = fonts[fontIndex];
            g.setFont(systemFont);
            // vertical centring is done by hand against the top edge
            if ((flags & 2) != 0) {
                // The system font has no vertical-centre anchor, so bit 2 is swapped for the top
                // anchor (0x10) and y is moved up by half the height.
                flags = flags ^ 2 | 0x10;
                y -= getFontHeight(fontIndex) / 2;
            }
            int drawY = y + font[6];
            boolean isString = chars instanceof String;
            byte spacing = font[5];
            if (spacing != 0) {
                int startX = x;
                for (; len > 0; len--) {
                    char ch = isString ? ((String) chars).charAt(start) : ((char[]) chars)[start];
                    g.drawChar(ch, x, drawY, flags);
                    x += systemFont.charWidth(ch) + spacing;
                    start++;
                }
                // The loop adds spacing after the last character too, so it is taken off once;
                // "ab" with widths 5,6 and spacing 1 gives 12.
                return x - startX - spacing;
            }
            if (isString) {
                String text = (String) chars;
                g.drawSubstring(text, start, len, x, drawY, flags);
                return systemFont.substringWidth(text, start, len);
            }
            char[] cs = (char[]) chars;
            g.drawChars(cs, start, len, x, drawY, flags);
            return systemFont.charsWidth(cs, start, len);
        } else if (type == 1) {
            if (len == 0) return 0;
            byte[] font = colors[fontIndex];
            int drawY = y + font[3];
            int image = getBaseline(font);
            int height = getFontSpan(fontIndex);
            byte overlayOffset = font[6];
            if ((flags & 8) > 0) {
                // Right (8) and horizontal-centre (1) anchors are turned into a left x by
                // measuring the run first, since glyph images are drawn from the left edge.
                x -= measureTextRange(fontIndex, chars, start, len);
            } else if ((flags & 1) > 0) {
                x -= measureTextRange(fontIndex, chars, start, len) >> 1;
            }
            // Bottom (0x20), vertical centre (2) and baseline (0x40) anchors are turned into a top
            // y the same way; the baseline case keeps the font[4] descent below y.
            if ((flags & 0x20) > 0) {
                drawY -= height;
            } else if ((flags & 2) > 0) {
                drawY -= height >> 1;
            } else if ((flags & 0x40) > 0) {
                drawY -= height - font[4];
            }
            int startX = x;
            byte group = font[13];
            boolean useMap = font[12] != 0;
            byte[][] glyphs = animFrames[group];
            byte[][] advanceMap = glyphsC[fontIndex];
            byte[][] overlays = glyphsB[group];
            boolean hasOverlay = font[9] != 0;
            int overlayImage;
            if (hasOverlay) {
                overlayImage = getSpacing(font);
            } else {
                overlayImage = 0;
            }
            byte kerning = font[14];
            boolean isString;
            String text;
            char[] cs;
            if (isString = chars instanceof String) {
                text = (String) chars;
                cs = null;
            } else {
                text = null;
                cs = (char[]) chars;
            }
            int end = len + start;
            int prevFrame = -1;
            // Characters are read by index so String and char[] share one loop; end is exclusive.
            for (; start < end; start++) {
                char ch = isString ? text.charAt(start) : cs[start];
                // soft hyphens are not drawn
                if (ch != '\u00AD') {
                    int advance = getCharAdvance(font, advanceMap, ch, useMap);
                    int frame = getGlyphIndex(glyphs, ch);
                    switch (frame) {
                        case -2:
                            // missing glyph: draw a red box instead
                            g.setColor(0xFF0000);
                            fillBox(g, x, drawY, getImageWidth(image), height);
                            break;
                        case -1:
                            // A blank (frame -1) gives back the kerning the previous glyph took
                            // off, but only when a glyph came before it.
                            if (prevFrame != -1) {
                                x += kerning;
                            }
                            break;
                        default:
                            drawImageFrame(g, image, x, drawY, frame);
                            if (hasOverlay) {
                                int row = ch >> 6;
                                // The overlay table is paged like the glyph table: row = ch / 64,
                                // column = ch % 64, with -1 for no overlay.
                                byte overlay = row < overlays.length && overlays[row] != null ? overlays[row][ch & 0x3F]
                                        : (byte) -1;
                                if (overlay != -1) {
                                    drawImageFrame(g, overlayImage, x, drawY + overlayOffset, overlay);
                                }
                            }
                            // Kerning pulls the next glyph closer, so it is skipped after the last
                            // character to keep the returned width exact.
                            if (start != end - 1) {
                                x -= kerning;
                            }
                            break;
                    }
                    // The padding is font[2] only for spaces and characters without a glyph page;
                    // mapped characters rely on their advance alone.
                    x = x + advance + getCharPadding(font, glyphs, ch);
                    prevFrame = frame;
                }
            }
            return x - startX;
        }
        return 0;
    }

    private static int charWidth2(int fontIndex, char c) {
        byte type = colors[fontIndex][0];
        if (type == 0) return fonts[fontIndex].charWidth(c);
        if (type == 1) return getCharAdvance(colors[fontIndex], glyphsC[fontIndex], c, colors[fontIndex][12] != 0);
        return 0;
    }

    private static int textWidth(int fontIndex, Object chars) {
        if (chars instanceof String) return measureText(fontIndex, chars, 0, ((String) chars).length());
        else return measureText(fontIndex, chars, 0, ((char[]) chars).length);
    }

    private static int measureText(int fontIndex, Object chars, int start, int len) {
        byte type = colors[fontIndex][0];
        if (type == 0) {
            if (len == 0) return 0;
            boolean isString = chars instanceof String;
            int end = start + len;
            char ch = isString ? ((String) chars).charAt(start) : ((char[]) chars)[start];
            // skip leading {...} tags
            boolean inTag = ch == '{';
            // Tags are skipped only while the text still starts with '{'; a tag that runs to the
            // end leaves start at end.
            while (start < end && inTag) {
                start++;
                ch = isString ? ((String) chars).charAt(start) : ((char[]) chars)[start];
                inTag = ch != '}';
                if (!inTag && ++start < end) {
                    ch = isString ? ((String) chars).charAt(start) : ((char[]) chars)[start];
                    inTag = ch == '{';
                }
            }
            int count = end - start;
            // A single trailing space is left out of the measured width; start + count - 1 is the
            // last char after the leading tags are skipped.
            ch = isString ? ((String) chars).charAt(start + count - 1) : ((char[]) chars)[start + count - 1];
            if (ch == ' ') count--;
            byte spacing = colors[fontIndex][5];
            int width;
            if (chars instanceof String) width = fonts[fontIndex].substringWidth((String) chars, start, count);
            else width = fonts[fontIndex].charsWidth((char[]) chars, start, count);
            // Spacing applies between characters only, hence count - 1 gaps.
            return width + spacing * (count - 1);
        } else if (type == 1) {
            return measureTextRange(fontIndex, chars, start, len);
        }
        return 0;
    }

    static final int getFontHeight(int fontIndex) {
        byte type = colors[fontIndex][0];
        if (type == 0) return fonts[fontIndex].getHeight();
        else if (type == 1) return getFontSpan(fontIndex);
        return 0;
    }

    private static boolean hasUnsupportedChar(String text, int start, int len, int fontIndex) {
        byte group = colors[fontIndex][13];
        byte[][] glyphs = animFrames[group];
        char c;

        for (int i = start; i < start + len; i++) {
            c = text.charAt(i);
            // Markup, the soft hyphen and the zero-width space are never drawn, so they are not
            // counted as missing glyphs.
            if (c != '{' && c != '}' && c != '|' && c != '\u00AD' && c != '\u200B') {
                int idx = getGlyphIndex(glyphs, c);
                if (idx == -2) return true;
            }
        }
        return false;
    }

    private static final int loadGlyphPages(int fontIndex, byte[][][] target, int index, int fillCode) {
        short count = readShort2(data, index);
        index = index + 2;
        if (count > 0) {
            target[fontIndex] = new byte[count][];
            for (int i = 0; i < count; i++) {
                int len = data[index++] & 0xFF;
                if (len != 0) {
                    int skip = data[index++] & 0xFF;
                    byte[] frame = new byte[64];
                    target[fontIndex][i] = frame;
                    for (int j = 0; j < 64; j++) frame[j] = (byte) fillCode;
                    // Each page row holds 64 chars; slots outside the stored run keep fillCode, so
                    // -2 marks a missing glyph and -1 marks no overlay.
                    System.arraycopy(data, index, frame, skip, len);
                    index += len;
                }
            }
        }
        return index;
    }

    private static void loadFontData() {
        readResource(toAbsolutePath("/fnt"));
        int index = 3 + 1;
        animFrames = new byte[data[3]][][];
        glyphsB = new byte[data[3]][][];
        for (int fontIndex = 0; fontIndex < data[3]; fontIndex++) {
            index += 2;
            index = loadGlyphPages(fontIndex, animFrames, index, -2);
            index = loadGlyphPages(fontIndex, glyphsB, index, -1);
            int glyphTotal = glyphCount;
            for (int g = 0; g < glyphTotal; g++) {
                byte fns = data[index];
                index++;
                for (int i = 0; i < fns; i++) {
                    // each entry is a 2-byte char followed by two glyph indices
                    if (g == glyphSet) {
                        // The char is stored high byte first; only the set matching glyphSet is
                        // applied, and the others are skipped by their fixed 4-byte size.
                        char ch = (char) (data[index] << 8 | data[index + 1] & 0xFF);
                        index += 2;
                        byte idxA = data[index];
                        index++;
                        byte idxB = data[index];
                        index++;
                        // Glyph pages default to -2 (missing) and overlay pages to -1 (no
                        // overlay), as in loadGlyphPages.
                        setGlyphEntry(ch, animFrames[fontIndex], idxA, -2);
                        setGlyphEntry(ch, glyphsB[fontIndex], idxB, -1);
                    } else {
                        index += 4;
                    }
                }
            }
        }
        glyphsC = new byte[data[index++]][][];
        for (int attempt = 0; attempt < glyphsC.length; attempt++) {
            index += 2;
            short length = readShort2(data, index);
            index += 2;
            colors[attempt] = new byte[length];
            System.arraycopy(data, index, colors[attempt], 0, length);
            index += length;
            // Only image fonts (type 1) with the advance-map flag carry a per-character advance
            // table; its default fill is the font's fixed advance in byte 1.
            if (colors[attempt][0] == 1 && colors[attempt][12] == 1)
                index = loadGlyphPages(attempt, glyphsC, index, colors[attempt][1]);
        }
        // Only the first five font slots are turned into system fonts; byte 1 packs face, style
        // and size bits for Font.getFont.
        for (int v = 0; v < 5; v++) {
            if (colors[v][0] == 0) {
                int typeByte = colors[v][1];
                fonts[v] = Font.getFont((typeByte & 0x60), (typeByte & 0x07), (typeByte & 0x18));
            }
        }
    }

    private static final void setGlyphEntry(char ch, byte[][] table, byte value, int fill) {
        // A 64-entry page is made on first use and filled with the default, so lookups on other
        // slots still return fill.
        if (table[(int) (ch >> 6)] == null) {
            table[(int) (ch >> 6)] = new byte[64];
            for (int i = 0; i < 64; i++) table[(int) (ch >> 6)][i] = (byte) fill;
        }
        table[(int) (ch >> 6)][(int) (ch & 63)] = value;
    }

    private static final int getSpacing(byte[] font) { return (int) (font[10] & 0xFF | (font[11] & 0xFF) << 8); }

    private static final int getBaseline(byte[] font) { return (int) (font[7] & 0xFF | (font[8] & 0xFF) << 8); }

    /**
     * A space is always -1 (blank); a char on a page that was never loaded is -2 (missing).
     */
    private static final int getGlyphIndex(byte[][] glyphs, char c) {
        if (c == ' ') return -1;
        else if (((int) (c >> 6)) < glyphs.length && glyphs[(int) (c >> 6)] != null) return (int) glyphs[(int) (c >> 6)][(int) (c & 63)];
        else return -2;
    }

    private static final int getCharAdvance(byte[] font, byte[][] map, char c, boolean useMap) {
        if (c == ' ') return 0;
        else if (useMap) {
            int row = (int) (c >> 6);
            if (row < map.length && map[row] != null) return (int) map[row][(int) (c & 63)];
            else return (int) font[1];
        } else return (int) font[1];
    }

    private static final int getCharPadding(byte[] font, byte[][] map, char c) {
        int row = (int) (c >> 6);
        if (c == ' ' || row >= map.length || map[row] == null) return (int) font[2];
        else return 0;
    }

    private static final int measureTextRange(int fontIndex, Object chars, int start, int len) {
        if (len == 0) return 0;
        char lastAdv = ' ';
        char ch;
        int width = 0;
        byte lw = colors[fontIndex][14];
        byte[] font = colors[fontIndex];
        byte glyphGroup = colors[fontIndex][13];
        boolean fontSwitch = colors[fontIndex][12] != 0;
        byte[][] advanceMap = glyphsC[fontIndex];
        byte[][] positionMap = animFrames[glyphGroup];
        boolean strEq = chars instanceof String;
        int i = 0;
        while (i < len) {
            if (strEq) ch = ((String) chars).charAt(start + i);
            else ch = ((char[]) chars)[start + i];
            // '|' adds no width; a '{' tag is skipped up to its '}' or up to len.
            if (ch == '|') {
            } else if (ch == '{') {
                do {
                    if (strEq) ch = ((String) chars).charAt(start + (++i));
                    else ch = ((char[]) chars)[start + (++i)];
                } while (ch != '}' && i < len);
            } else {
                // A soft hyphen or zero-width space also skips the character after it; it still
                // adds its own advance and padding.
                if (ch == '\u00AD' || ch == '\u200B') i++;
                width += getCharAdvance(font, advanceMap, ch, fontSwitch);
                width += getCharPadding(font, positionMap, ch);
                // Kerning is taken off after each non-space glyph except the last, and given back
                // once when a space follows a glyph.
                if (ch != ' ' && i < len - 1) width -= lw;
                else if (ch == ' ' && lastAdv != ' ') width += lw;
                lastAdv = ch;
            }
            i++;
        }
        return width;
    }

    private static final int getFontSpan(int fontIndex) {
        byte[] font = colors[fontIndex];
        // The line height is the glyph image height plus the top offset in byte 3 and the descent
        // in byte 4.
        return getImageHeight(getBaseline(font)) + font[3] + font[4];
    }

    private static void advanceFont() {
        byte[][] glyphs;
        StringBuffer sb;
        // move to the next image font whose images are available
        do {
            cursor++;
            fontStep = 0;
            if (cursor >= 5) {
                cursor = -1;
                label2 = null;
                markDirty(true);
                return;
            }
        } while (colors[cursor][0] != 1 || loadImage(getBaseline(colors[cursor]), 0) == null
                || loadImage(getSpacing(colors[cursor]), 0) == null);
        glyphs = animFrames[colors[cursor][13]];
        sb = new StringBuffer();
        // The preview string lists every character that has a real glyph frame, in code order.
        for (int r = 0; r < glyphs.length; r++) {
            if (glyphs[r] != null) {
                for (int c = 0; c < 64; c++) {
                    int ch = ((r << 6) + c);
                    int i = getGlyphIndex(glyphs, (char) ch);
                    if ((i != -1) && (i != -2)) {
                        sb.append((char) ch);
                    }
                }
            }
        }
        label2 = sb.toString();
    }

    private static boolean isKeyMapped(int keyCode) {
        // Only codes from -255 to 255 fit the 512-bit key map; others always read as unmapped.
        if (keyCode < -255 || keyCode > 255) return false;

        // Masking with 0x1FF maps -255..255 into 0..511, so negative key codes land in the upper
        // half of the 64-byte bitmap; 512 bits / 8 = 64 bytes, matching clearKeyMap.
        int byteIdx = (keyCode & 0x1FF) >> 3;
        int bitIdx = keyCode & 7;
        if ((flagBits[byteIdx] & 1 << bitIdx) == 0) return false;
        else return true;
    }

    /**
     * keyCode is used as a bit index into a long, so it must be 0..63.
     */
    private static boolean isKeyPressed2(int keyCode) { if ((startTime2 & (long) (1L << keyCode)) > 0L) return true; else return false; }

    private static void clearKeyPressed(int keyCode) {
        startTime2 = startTime2 & ~(1L << keyCode);
    }

    private static void clearKeyMapped(int keyCode) {
        if (keyCode < -255 || keyCode > 255) return;
        flagBits[(keyCode & 0x1FF) >> 3] = (byte) (flagBits[(keyCode & 0x1FF) >> 3] & ~(1 << (keyCode & 7)));
    }

    private static void clearKeyMap() { for (int i = 64; --i >= 0;) flagBits[i] = 0; }

    static final int nextPressTime(int keyCode, int opts) {
        int now = clock.now();
        int prevCode = imageWidth;
        int prevTime = coinCount;
        // A repeat of the same key counts as held when it was not yet released or came within 800
        // ms, and is then returned negated.
        if (keyCode == prevCode && ((prevCode < prevTime) || ((now - prevCode) < 800))) {
            return -prevCode;
        }
        return prevCode;
    }

    static final void keyPressed(int keyCode) {
        synchronized (lock) {
            // Key code 0 is ignored here, so the keyCode == 0 branch further down never runs from
            // this entry.
            if (keyCode == 0) return;
            imageWidth = clock.now();
            if (keyCode >= -255 && keyCode <= 255) {
                int byteIdx = (keyCode & 0x1FF) >> 3;
                int bitIdx = keyCode & 7;
                imageBytes2[byteIdx] |= 1 << bitIdx;
                flagBits[byteIdx] |= 1 << bitIdx;
                imageBytes3[byteIdx] &= ~(1 << bitIdx);
            }
            boolean handled;
            // While running, every key is swallowed here; -4 also resumes the game.
            if (isRunning()) {
                if (keyCode == -4) pause(false);
                handled = true;
            } else if (keyCode == -4) {
                handled = pressKey2(0) || pressKey2(5);
            } else if (keyCode == -1) {
                handled = pressKey2(1) || pressKey2(3);
            } else if (keyCode == 0) {
                handled = pressKey2(3);
            } else {
                handled = false;
            }
            if (handled) return;

            int gameAction = toGameAction(keyCode);
            // Action 8 is kept for keys mapped through keyMaskFor(1, ...), so a plain Canvas
            // action 8 is dropped first.
            if (gameAction == 8) gameAction = 0;
            if (keyMaskFor(1, keyCode) != 0) gameAction = 8;

            if (gameAction != 0) {
                // lastTime marks a press this tick, startTime2 the held state, and elapsed a
                // release still pending.
                lastTime |= (long)(1L << gameAction);
                startTime2 |= (long)(1L << gameAction);
                elapsed &= (long) ~(1L << gameAction);
            }

            // digits typed after '*' are collected as a hex code and applied on '#'
            if (keyCode == 42) {
                cursorIndex = 0;
            } else if (keyCode == 35) {
                // '#' with no digits typed since '*' just ends entry; any code ends entry after it
                // is applied.
                if (cursorIndex == 0) {
                    cursorIndex = -1;
                } else {
                    int code = cursorIndex;
                    if (cheatsEnabled) {
                        boolean matched = true;
                        int screen = currentScreen;
                        switch (code) {
                            case 8770:
                                if (screen == 23) {
                                    markSeen();
                                    relaxCost(0, cellCount, cellLimit, 100);
                                    break;
                                }
                                matched = false;
                                break;

                            case 9847:
                            case 10099:
                            case 10105:
                            case 13923:
                            case 34626:
                            case 34627:
                            case 34633:
                                break;

                            case 12918:
                                if (screen == 37) {
                                    abortRound();
                                    break;
                                }
                                matched = false;
                                break;

                            case 17223:
                                matched = false;
                                break;

                            case 17528:
                                compactMode = !compactMode;
                                break;

                            case 18056:
                                if (screen == 37) {
                                    progress = goalCount;
                                    refreshScreen();
                                    break;
                                }
                                matched = false;
                                break;

                            case 29555:
                                activeCount = 2000;
                                break;

                            case 34340:
                                if (ref == 0) ref = 1;
                                for (int i = 0; i < 4; i++) {
                                    for (int r = 0; r < 3; r++) {
                                        for (int c = 0; c < 3; c++) {
                                            markVisited(i, r, c);
                                        }
                                    }
                                }
                                break;

                            case 37750:
                                activeCount = 0;
                                break;

                            default:
                                matched = false;
                                break;
                        }

                        // The active flag stays set once any code has matched.
                        active |= matched;
                    }

                    if (cursorIndex == 2168) {
                        // This code toggles the 2048-byte buffer and restarts its timer.
                        if (buffer2 == null) buffer2 = new byte[2048];
                        else buffer2 = null;
                        frameDelay = clock.now();
                        markDirty(true);
                    } else if (cursorIndex == 1927) {
                        if (appName != null) buildReport();
                    } else if (cursorIndex == 872) {
                        advanceFont();
                    } else if (cursorIndex == 13954) {
                        fontStep++;
                    } else if (cursorIndex == 13960) {
                        fontStep--;
                    }
                    cursorIndex = -1;
                }
            } else if ((keyCode >= 48) && (keyCode <= 57)) {
                // Each digit is shifted in as a hex nibble, so typing 1,2,3 gives 0x123 = 291; the
                // case values below are read the same way.
                cursorIndex = cursorIndex << 4;
                cursorIndex |= (keyCode - 48);
            }

            if (processPendingKey()) return;

            boolean consumed = false;
            // On list screens 1, 4 and 8 an up/down move changes the selected row and ends key
            // handling for this press.
            if ((pendingCount != 0)) {
                int prevRow = activeRow[currentScreen];
                int currRow = prevRow;
                switch (currentScreen) {
                    case 1:
                    case 4:
                    case 8:
                        currRow = wrapIndex(activeRow[currentScreen], pendingCount, true);
                        break;
                }
                if (currRow != prevRow) {
                    queueKey(currRow);
                    consumed = true;
                }
            }
            if (consumed) return;

            if (gameAction != 0) {
                int actionCopy = gameAction;
                // actionCopy equals gameAction and is non-zero here, so the second test never
                // passes.
                if ((gameAction == 8) && tryPressKey(5))
                    consumed = true;
                else if ((actionCopy == 0) && tryPressKey(4))
                    consumed = true;
                else if (handleKey(-actionCopy))
                    consumed = true;
                if (consumed) return;
            }
            // 60 is passed when no other handler used the key.
            handleKey(60);
        }
    }

    static final void keyReleased(int keyCode) {
        synchronized (lock) {
            if (keyCode == 0) return;
            coinCount = clock.now();
            if (keyCode >= -255 && keyCode <= 255) {
                int byteIdx = (keyCode & 0x1FF) >> 3;
                int bitIdx = keyCode & 7;
                // A key pressed and released within one tick stays set in flagBits and is marked
                // released in imageBytes3, so the press is not lost before it is polled.
                if ((imageBytes2[byteIdx] & 1 << bitIdx) != 0) imageBytes3[byteIdx] |= 1 << bitIdx; else flagBits[byteIdx] &= ~(1 << bitIdx);
            }

            int gameAction = toGameAction(keyCode);
            if (gameAction == 8) gameAction = 0;
            if (keyMaskFor(1, keyCode) != 0) gameAction = 8;
            if (gameAction != 0) {
                // The same latch as above for game actions: a press recorded in lastTime is kept
                // in startTime2 and only flagged released in elapsed.
                if ((lastTime & ((long) (1L << gameAction))) != 0L) elapsed |= (1L << gameAction); else startTime2 &= (long) ~(1L << gameAction);
            }
        }
    }

    private static int wrapIndex(int index, int count, boolean wrapAround) {
        int delta = dirDy(keyMask(0));
        boolean wrap = true;
        int last = count;
        // Only a real move changes the row; the row wraps at both ends, and the held keys and key
        // map are cleared so one press moves one row.
        if (delta != 0) {
            index += delta;
            last--;
            if (index < 0) index = wrap ? last : 0;
            if (index > last) index = wrap ? 0 : last;
            startTime2 = 0L;
            clearKeyMap();
        }
        return index;
    }

    private static int toGameAction(int keyCode) {

        // Key code 0 maps to action 8, and -1 and -4 map to no action, before Canvas.getGameAction
        // is asked.
        if (keyCode == 0) return 8;
        if (keyCode == -1) return 0;
        if (keyCode == -4) return 0;
        return ((Canvas) canvas).getGameAction(keyCode);

    }

}
