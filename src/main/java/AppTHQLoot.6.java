import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQLoot extends MIDlet implements Runnable {
    private static int frameDuration = 60;
    private static MainCanvas canvas;
    private static AppTHQLoot instance;
    private static Object lifecycleLock = new Object();
    private static int auxCount;
    private static int auxIndex;
    private static int auxOffset;
    private static int auxLimit;
    // Clip rectangles, six ints per entry; clipDepth is the fill level.
    private static int[] clipStack = new int[72];
    private static int clipDepth;
    private static Asset[] assetSlots = new Asset[1];
    private static boolean auxFlag;
    private static int[] toggleValues = {0, 1, 0};
    private static int[] resetIndices = {-1, -1, -1};
    private static String auxText;
    private static int[] auxTable = new int[129];
    private static int auxValue;
    private static int[] auxValues;
    private static byte[] auxBytes;
    private static byte[] auxData;
    private static int auxStart;
    private static int auxEnd;
    private static int[] auxList;
    private static int auxMode;
    private static boolean auxEnabled;
    private static boolean auxReady;
    private static boolean auxPending;
    private static byte[][][] fontTables;
    private static byte[][] fontData;
    private static int stringListCount;
    // Character count of each laid out line, -1 after the last one.
    private static short[] lineLengths;
    private static char alignTag;
    private static int maxLineWidth;
    private static int[] crcTable;
    private static int selectionMenu13;
    private static int selectionMenu19;
    private static int selectionMenu23;
    private static int selectionMenu22;
    private static int selectionMenu29;
    private static Thread[] workerThreads;
    private static boolean exiting;
    private static volatile boolean loaded;
    private static int[] menuValues;
    private static final Device device;
    private static int menuId;
    private static int[] menuStringIds;
    private static int menuItemCount;

    private static void drawWrappedText(Graphics g, int x, int y, int width, int height, String text, int headerFont,
            int bodyFont, int anchor, boolean option) {
        boolean softBreaks = hasSoftBreaks(text);
        int textHeight = layoutLines(width, height, text, headerFont, bodyFont);
        int offset = 0;
        int font = -1;
        short length;
        // At most 20 lines are drawn; layoutLines marks the end of the laid out lines with -1.
        for (int line = 0; line < 20 && (length = lineLengths[line]) >= 0; line++) {
            int lineHeight = fontHeight(font = selectFont(font, text, offset, headerFont, bodyFont));
            // Vertical centring or bottom alignment is worked out once, from the total height of
            // the block, then turned into top alignment (0x10) so later lines just stack downward.
            if (line == 0) {
                if ((anchor & 2) != 0) {
                    // Centres the block: with height 100 and textHeight 40, y moves down by 30.
                    y += (height - textHeight) >> 1;
                    anchor = (anchor & ~2) | 0x10;
                } else if ((anchor & 0x20) != 0) {
                    y = y + height - textHeight;
                    anchor = (anchor & ~0x20) | 0x10;
                }
            }
            drawSegment(g, font, text, offset, length, -1, x, y, anchor, softBreaks, width);
            y += lineHeight;
            offset += length;
        }
    }

    private static int layoutLines(int width, int maxHeight, String text, int headerFont, int bodyFont) {
        int totalHeight = 0;
        int offset = 0;
        int line = 0;
        int font = -1;
        int length = text.length();
        // Stops at 20 lines, at the end of the text, or once the height reaches maxHeight; the
        // line that crosses maxHeight is still counted.
        while (line < 20 && offset < length && totalHeight < maxHeight) {
            int lineHeight = fontHeight(font = selectFont(font, text, offset, headerFont, bodyFont));
            lineLengths[line] = (short) lineBreakLength(font, width, text, offset);
            totalHeight += lineHeight;
            offset += lineLengths[line];
            line++;
        }
        // Reaching 20 lines is reported as taller than maxHeight, so callers treat the text as not
        // fitting. The -1 end marker is not written in this case.
        if (line >= 20) {
            return maxHeight + 1;
        }
        // Marks every unused entry with -1 so drawWrappedText stops at the last laid out line.
        for (; line < 20; line++) {
            lineLengths[line] = -1;
        }
        return totalHeight;
    }

    // Widest line in the high 16 bits, total height in the low ones.
    private static int measureTextBlock(int width, int maxHeight, String text, int headerFont, int bodyFont) {
        // Reset here because lineBreakLength only ever raises maxLineWidth.
        maxLineWidth = 0;
        int height = layoutLines(width, maxHeight, text, headerFont, bodyFont);
        return maxLineWidth << 16 | height;
    }

    /**
     * Returns how many characters from start fit on one line of maxWidth pixels, counting trailing
     * blanks and a closing '|'. Returns 0 for empty text or a start at or past the end. It also
     * raises maxLineWidth at every possible break point.
     */
    static final int lineBreakLength(int font, int maxWidth, String text, int start) {
        int length;
        if ((length = text.length()) >= 1 && start < length) {
            int breakIndex = -1;
            int forcedBreak = 0;
            int pos = start;
            int kerning = 0;
            byte spacing = 0;
            byte letterSpacing = 0;
            if (font < 5 && fontData[font][0] == 1) {
                letterSpacing = fontData[font][14];
            }
            // Starts the search two characters back so that a tag closing just before start still
            // sets the alignment. An {i} tag indents the line by one 13 pixel tab stop.
            updateAlignTag(text, start - 2);
            int lineWidth = 'i' == alignTag ? 13 : 0;
            while (forcedBreak == 0 && lineWidth < maxWidth && pos < length) {
                char ch;
                // Tags in braces take no width; only {t} adds width, by moving to the next
                // multiple of 13 (for example, 20 becomes 26).
                if ((ch = text.charAt(pos)) == '{') {
                    spacing = 0;
                    pos++;
                    for (; ch != '}' && pos < length; pos++) {
                        if ((ch = text.charAt(pos)) == 't') {
                            lineWidth = (lineWidth / 13 + 1) * 13;
                        }
                    }
                    continue;
                }
                int x = lineWidth + kerning;
                byte fontType;
                int offset;
                // Only fonts of type 1 have kerning. The offset found for this glyph is added
                // before the next one.
                if ((fontType = fontData[font][0]) != 0 && fontType == 1) {
                    byte table = fontData[font][13];
                    offset = glyphOffset(fontData[font], fontTables[table], ch);
                } else {
                    offset = 0;
                }
                kerning = offset;
                lineWidth = x + charWidth(font, ch);
                if (ch != ' ' && ch != '\t') {
                    // A hyphen that still fits, and is not right after a blank or a tag, is a
                    // break point that stays on the current line.
                    if (pos > 0 && ch == '-' && lineWidth < maxWidth) {
                        spacing = 0;
                        char prev;
                        if ((prev = text.charAt(pos - 1)) != ' ' && prev != '}') {
                            breakIndex = pos;
                            if (lineWidth > maxLineWidth) {
                                maxLineWidth = lineWidth;
                            }
                        }
                        pos++;
                        continue;
                    }
                    // Soft hyphens and zero-width spaces that still fit are break points of no
                    // width; the width added for them is taken back below.
                    if (ch != '\u00ad' && ch != '\u200b' || lineWidth >= maxWidth) {
                        // '|' forces a line break and is consumed with the line.
                        if (ch == '|') {
                            spacing = 0;
                            forcedBreak = 1;
                            pos++;
                            continue;
                        }
                        // The previous letter spacing is taken off and the current one is held
                        // back, so the last character of a line gets no trailing spacing. pos only
                        // advances while the line still fits, so the character that overflows
                        // starts the next line.
                        if (lineWidth > 0 && lineWidth < maxWidth) {
                            lineWidth -= spacing;
                            spacing = letterSpacing;
                            pos++;
                        }
                        continue;
                    }
                    spacing = 0;
                    breakIndex = pos;
                    if (lineWidth > maxLineWidth) {
                        maxLineWidth = lineWidth;
                    }
                    pos++;
                    lineWidth -= charWidth(font, ch) + kerning;
                    continue;
                }
                spacing = 0;
                // A blank before a digit is a break point only if the character before the blank
                // is not a digit, which keeps a run of digits split by blanks on one line. A blank
                // is never a break point before ':', '?' or '!'.
                if (pos < length - 1) {
                    char next;
                    if ((next = text.charAt(pos + 1)) >= '0' && next <= '9') {
                        char prev;
                        if (pos > 0 && ((prev = text.charAt(pos - 1)) < '0' || prev > '9')) {
                            breakIndex = pos;
                            if (lineWidth > maxLineWidth) {
                                maxLineWidth = lineWidth;
                            }
                        }
                    } else if (next != ':' && next != '?' && next != '!') {
                        breakIndex = pos;
                        if (lineWidth > maxLineWidth) {
                            maxLineWidth = lineWidth;
                        }
                    }
                } else {
                    breakIndex = pos;
                    if (lineWidth > maxLineWidth) {
                        maxLineWidth = lineWidth;
                    }
                }
                pos++;
            }
            trailing: {
                // When the line ended early, blanks that follow are taken into the line. Otherwise
                // the line is cut back to just after the last break point, if there is one.
                if (forcedBreak == 0 && pos < length) {
                    char ch;
                    if ((ch = text.charAt(pos)) == ' ' || ch == '\t') {
                        while (true) {
                            if (ch != ' ' && ch != '\t' || pos >= length) {
                                break trailing;
                            }
                            ch = text.charAt(pos);
                            pos++;
                        }
                    }
                    if (breakIndex > -1) {
                        pos = breakIndex + 1;
                    }
                }
            }
            // Covers a line that ends at the end of the text with no break point in it.
            if (lineWidth < maxWidth && lineWidth > maxLineWidth) {
                maxLineWidth = lineWidth;
            }
            return pos - start;
        }
        return 0;
    }

    static final void drawLines(Graphics g, int left, int y, String text, int start, short[] lengths, int total,
            int first, int count, int headerFont, int bodyFont, int anchor, boolean softBreaks) {
        int offset = start;
        int font = -1;
        for (int line = 0; line < count; line++) {
            // lengths must hold at least first + count entries. Each line takes its width from the
            // innermost clip rectangle, or from 130 when the clip stack is empty.
            short length = lengths[first + line];
            updateAlignTag(text, offset + length - 2);
            font = selectFont(font, text, offset, headerFont, bodyFont);
            int depth;
            drawSegment(g, font, text, offset, length, -1, 0, y, anchor, softBreaks,
                    rectWidth((depth = clipDepth) < 6 ? packRect(0, 0, 130, 130)
                            : packRect(clipStack[depth - 6], clipStack[depth - 5], clipStack[depth - 2],
                                    clipStack[depth - 1])));
            y += fontHeight(font);
            offset += length;
        }
    }

    // A line starting with the {h} tag uses the header font.
    static final int selectFont(int font, String text, int offset, int headerFont, int bodyFont) {
        int length = text.length();
        if (font < 0) {
            if (length - offset > 2) {
                char next = text.charAt(offset + 1);
                char afterNext = text.charAt(offset + 2);
                for (int pos = offset; pos >= 0; pos--) {
                    char ch;
                    if ((ch = text.charAt(pos)) == '{' && next == 'h' && afterNext == '}'
                            && (pos == 0 || text.charAt(pos - 1) == '|')) {
                        return headerFont;
                    }
                    if (ch == '|') {
                        return bodyFont;
                    }
                    afterNext = next;
                    next = ch;
                }
            }
            return bodyFont;
        }
        if (offset > 0 && text.charAt(offset - 1) != '|') {
            return font;
        }
        if (length - offset > 2 && text.charAt(offset) == '{' && text.charAt(offset + 1) == 'h'
                && text.charAt(offset + 2) == '}') {
            return headerFont;
        }
        return bodyFont;
    }

    /**
     * Returns the index of the first complete "{tag}" that starts at or after start and ends
     * before end, or -1 if there is none.
     */
    static final int findTag(String text, char tag, int start, int end) {
        // 123 is '{'.
        for (int index = text.indexOf(123, start); index >= start && index < end - 2; index = text.indexOf(123, index + 3)) {
            if (text.charAt(index + 1) == tag && text.charAt(index + 2) == '}') {
                return index;
            }
        }
        return -1;
    }

    static final boolean hasSoftBreaks(String text) {
        // 173 and 8203 are the soft hyphen and the zero-width space.
        if (text.indexOf(173) < 0 && text.indexOf(8203) < 0) {
            return false;
        }
        return true;
    }

    private static final void drawSegment(Graphics g, int font, String text, int start, int length, int drawLength,
            int x, int y, int anchor, boolean softBreaks, int width) {
        int measureLength;
        char ch;
        // measureLength leaves out trailing blanks and '|', so centring does not count them.
        for (measureLength = length; measureLength > 0
                && ((ch = text.charAt(start + measureLength - 1)) == ' ' || ch == '\t' || ch == '|'); measureLength--) {}
        // A drawLength of 0 or more limits how many characters are drawn, while centring still
        // uses the full measured width.
        if (drawLength >= 0) {
            length = drawLength;
        }
        char last;
        for (; length > 0 && ((last = text.charAt(start + length - 1)) == ' ' || last == '\t' || last == '|'); length--) {}
        if (softBreaks) {
            // Soft hyphens and zero-width spaces only show at the end of the line.
            StringBuffer buffer = new StringBuffer();
            for (int index = 0; index < length; index++) {
                char c;
                if ((c = text.charAt(start + index)) != '\u00ad' && c != '\u200b') {
                    buffer.append(c);
                } else if (index == length - 1) {
                    if (c == '\u00ad') {
                        buffer.append('-');
                    } else {
                        buffer.append(' ');
                    }
                }
            }
            text = buffer.toString();
            start = 0;
            measureLength = length = text.length();
        }
        int end = start + length;
        int rightTag;
        // Text after an {r} tag is drawn by the recursive call below, anchored to the right edge.
        if ((rightTag = findTag(text, 'r', start, end)) >= start) {
            end = rightTag + 3;
        }
        if (alignTag != '\0') {
            if (alignTag == 'c') {
                anchor = (anchor | 1) & ~0xc;
            } else {
                anchor = (anchor | 4) & ~9;
                if (alignTag == 'i') {
                    int indexOf = text.indexOf("{i}", start);
                    // An {i} tag that is not at the start of the segment and does not follow
                    // another tag is an inline tag, so there is no indent.
                    int inlineTag = start < indexOf && indexOf < start + length
                            ? (text.charAt(indexOf - 1) != '}' ? 1 : 0) : 0;
                    if (inlineTag == 0) {
                        x += 13;
                    }
                }
            }
        }
        if ((anchor & 1) != 0) {
            // Centring is resolved to a left anchor (4) at the computed x.
            x += (width - textWidth(font, text, start, measureLength)) >> 1;
            anchor = (anchor & ~1) | 4;
        } else if ((anchor & 8) != 0) {
            x += width;
        }
        int pos = start;
        // 123 is '{' and 125 is '}'. Tags are skipped without being drawn; {t} moves x to the next
        // 13 pixel tab stop.
        for (int tagStart = text.indexOf(123, pos); tagStart >= 0 && tagStart < end; tagStart = text.indexOf(123, pos)) {
            x += drawChars(font, g, text, pos, tagStart - pos, x, y, anchor);
            if ((pos = text.indexOf(125, pos)) < 0 || pos >= end) {
                pos = end;
                break;
            }
            if (text.charAt(pos - 1) == 't') {
                x = (x / 13 + 1) * 13;
            }
            pos++;
        }
        drawChars(font, g, text, pos, end - pos, x, y, anchor);
        if (end < start + length) {
            // The right-aligned part is drawn with no alignment tag so it is not indented or
            // centred again; the tag is restored afterwards.
            char savedAlign = alignTag;
            alignTag = '\0';
            drawSegment(g, font, text, end, length + start - end, drawLength, 0, y, 24, softBreaks, width);
            alignTag = savedAlign;
        }
    }

    // Finds the last {l}, {c} or {i} tag before the given position within the current paragraph.
    private static final void updateAlignTag(String text, int from) {
        for (int pos = from; pos >= 0; pos--) {
            char ch;
            if ((ch = text.charAt(pos)) == '|') {
                alignTag = '\0';
                return;
            }
            char tag;
            // pos > 1 keeps pos - 2 in range.
            if (ch == '}' && pos > 1 && text.charAt(pos - 2) == '{'
                    && ((tag = text.charAt(pos - 1)) == 'l' || tag == 'c' || tag == 'i')) {
                alignTag = tag;
                return;
            }
        }
        alignTag = '\0';
    }

    private static ResourceRequest createRequest() {
        ResourceRequest request = new ResourceRequest(0);
        request.deferred = true;
        return request;
    }

    private static long crc32(byte[] data, int offset, int length) {
        int crc = -1;
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int value = n;
                for (int bit = 7; bit >= 0; bit--) {
                    if ((value & 1) != 0) {
                        value = 0xedb88320 ^ value >>> 1;
                    } else {
                        value >>>= 1;
                    }
                }
                crcTable[n] = value;
            }
        }
        while (--length >= 0) {
            crc = crcTable[(crc ^ data[offset++]) & 0xff] ^ crc >>> 8;
        }
        // Standard reflected CRC-32 with the 0xEDB88320 polynomial. The mask returns the result as
        // an unsigned 32 bit value in a long.
        return ~crc & 0xffffffffL;
    }

    private static int getMenuValue() {
        switch (menuId) {
            case 13:
                return selectionMenu13;
            case 19:
                return selectionMenu19;
            case 22:
                return selectionMenu22;
            case 23:
                return selectionMenu23;
            case 29:
                return selectionMenu29;
            default:
                return menuValues[menuId];
        }
    }

    private static void setMenuValue(int value) {
        int previous = getMenuValue();
        switch (menuId) {
            case 13:
                selectionMenu13 = value;
                break;
            case 19:
                selectionMenu19 = value;
                break;
            case 22:
                selectionMenu22 = value;
                break;
            case 23:
                selectionMenu23 = value;
                break;
            case 29:
                selectionMenu29 = value;
                break;
            default:
                storeMenuValue(value);
                break;
        }
        // Only a real change marks the screen for redraw.
        if (value != previous) {
            invalidate();
        }
    }

    private static int getMenuItemCount() {
        switch (menuId) {
            case 13:
                return 4;
            case 19:
                return stringListCount;
            case 22:
                return 3;
            case 23:
                return 3;
            case 29:
                return 3;
            default:
                return menuItemCount;
        }
    }

    private static int getMenuItemState(int index) {
        switch (menuId) {
            case 22:
                if (checkItem(0, index, 0)) {
                    return 2;
                }
                return 1;
            case 23:
                if (checkItem(0, selectionMenu22, index)) {
                    return 2;
                }
                return 1;
            default:
                if (getItemType(index) == 27) {
                    // The high bit flags a toggle item; the low bits hold its current value.
                    return 0x10000000 | toggleValues[1];
                }
                return 0;
        }
    }

    private static String getMenuItemText(int index) {
        switch (menuId) {
            case 13:
                return getString(index + 73);
            case 19:
                return getNameList()[index];
            case 22:
                return getString(index + 98);
            case 23:
                return formatItem(lookupItem(0, selectionMenu22, index), -1);
            case 29:
                return getString(index);
            default:
                return getMenuString(menuStringIds[index]);
        }
    }

    /**
     * Every worker shares this Runnable. Each thread finds its own job from its slot in
     * workerThreads, and a thread that is not registered there exits straight away.
     */
    public final void run() {
        if (workerThreads == null) {
            return;
        }
        int worker;
        synchronized (workerThreads) {
            Thread thread = Thread.currentThread();
            int slot = 0;
            int found;
            while (true) {
                if (slot >= 5) {
                    found = -1;
                    break;
                }
                if (workerThreads[slot] == thread) {
                    found = slot;
                    break;
                }
                slot++;
            }
            worker = found;
            if (found == -1) {
                return;
            }
        }
        try {
            switch (worker) {
                case 2:
                    {
                        try {
                            Thread.sleep(500L);
                        } catch (Exception e1) {}
                        prepareStartup();
                        prepareScreen();
                        loadResource(createRequest(), 0, 5066691320873030L, 3, 0, 12);
                        loadResource(createRequest(), 1, 5066798695055405L, 3, 0, 12);
                        loadResource(createRequest(), 2, 5066635486298132L, 3, 0, 12);
                        loadResource(createRequest(), 3, 4503749957648444L, 3, 0, 12);
                        loadResource(createRequest(), 4, 4503629698629662L, 3, 0, 12);
                        loadResource(createRequest(), 5, 4503629698629662L, 4, 0, 12);
                        loadResource(createRequest(), 6, 4503749957648444L, 1, 1, 12);
                        prepareResources();
                        prepareMenus();
                        // Retries every 10 ms until the record loads and applies. loaded is only
                        // set after that, so destroyApp does not save a partial state.
                        while (true) {
                            if (applyRecord(loadRecord(2), null)) {
                                break;
                            }
                            try {
                                Thread.sleep(10L);
                            } catch (Exception e1) {}
                        }
                        loaded = true;
                        invalidate();
                        break;
                    }
                case 4:
                    // Render loop. It keeps running until slot 4 no longer holds this thread, and
                    // targets frameDuration ms per frame with at least 10 ms between frames.
                    while (!isStopped(4)) {
                        long frameStart = Device.currentTime();
                        canvas.repaint();
                        long paintEnd;
                        int elapsed = (int) ((paintEnd = Device.currentTime()) - frameStart);
                        int wait = maxInt(10, frameDuration - elapsed);
                        do {
                            Thread.yield();
                        } while (Device.currentTime() - paintEnd < wait);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e1) {}
        if (workerThreads == null) {
            return;
        }
        synchronized (workerThreads) {
            // The slot is only cleared if it still belongs to this thread, so a replacement thread
            // started in the same slot is left alone.
            if (!isStopped(worker)) {
                clearWorker(worker);
            }
        }
    }

    private static boolean isStopped(int slot) {
        if (workerThreads == null) {
            return true;
        }
        boolean stopped;
        synchronized (workerThreads) {
            // A worker is stopped when its slot is cleared or taken by another thread; the worker
            // then ends on its own.
            stopped = workerThreads[slot] != Thread.currentThread();
        }
        return stopped;
    }

    private static void clearWorker(int slot) {
        synchronized (workerThreads) {
            workerThreads[slot] = null;
        }
    }

    private static void startWorker(int slot) {
        Thread thread = new Thread(instance);
        thread.setPriority(1);
        // The slot is filled before start() so the new thread finds itself in run().
        synchronized (workerThreads) {
            workerThreads[slot] = thread;
        }
        thread.start();
    }

    public void destroyApp(boolean unconditional) {
        synchronized (lifecycleLock) {
            device.stop();
            clearWorker(4);
            // Until loading finishes there is no state to save, so shutdown stops after halting
            // the device and the render loop.
            if (!loaded) {
                return;
            }
            shutdownGame();
            saveState(7, 63, 0, 0);
            exiting = true;
            exitApp();
            return;
        }
    }
}
