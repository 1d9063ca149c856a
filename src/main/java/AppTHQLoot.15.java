import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQLoot extends MIDlet implements Runnable {
    private static int frameDelay = 60;
    private static MainCanvas canvas;
    private static AppTHQLoot instance;
    private static Object lock = new Object();
    private static byte bytesCache[];
    private static Graphics graphics;
    private static int screenWidth;
    private static int screenHeight;
    private static int viewX;
    private static int viewY;
    private static SpriteData sprites[] = new SpriteData[1];
    private static boolean pressed[] = new boolean[3];
    private static int lastIndices[] = {-1, -1, -1};
    private static String labels[] = new String[177];
    private static final int stringOffsets[] = new int[177];
    private static int entryIndex;
    private static int counters[];
    private static byte data[];
    private static byte flagBits[];
    private static int menuIndex;
    private static int cursor;
    private static boolean loaded;
    private static long lastTime;
    private static long elapsed;
    private static long startTime;
    private static byte buffer2[];
    private static byte imageBytes[];
    private static byte assetFlags[];
    private static int assetCount;
    private static int coinCount;
    private static int glyphCount;
    private static int imageWidth;
    private static byte animations[][];
    private static byte assetSizes[][];
    private static short assetOffsets[];
    private static byte byteTable[];
    private static byte textBytes[];
    private static int currentScreen;
    private static String appName;
    private static int menuLevel;
    private static final Clock clock;
    private static int menuDepth;
    private static int errorCode;
    private static int keyMap[];
    private static String loadedUrl;
    private static int hash;
    private static StringBuffer textBuffer;
    private static int defaultValue;
    private static int powerCount;
    private static int level;
    private static int difficulty;
    private static boolean animDone;
    private static int lastSelection;
    private static int menuIndex2;
    private static int pendingX;
    private static int scrollTop;
    private static int visibleCount;
    private static int contentHeight;
    private static boolean scrollChanged;
    private static int menuCount;
    private static int entryCursor;
    private static int resultId;
    private static int state;
    private static String dialogText;
    private static String message;
    private static String hint;
    private static String label3;
    private static String authorName;
    private static String footer;
    private static int loadState;
    private static boolean moreGamesEnabled;
    private static String labelA;
    private static String dialogTitle;
    private static boolean moreGamesShown;
    private static boolean freeContentEnabled;
    private static String freeContentMenuText;
    private static String freeContentUrl;
    private static Image splashImage;
    private static int animStep;
    private static int frameTicks;
    private static String configTable[][];
    private static int configCount;

    /**
     * Builds "attempt/weight name", where the name is string 104 plus the tier. Passing -1 as the
     * attempt drops the "attempt/" prefix. For example, attempt 2, weight 5 and tier 1 give "2/5 "
     * followed by string 105.
     */
    private static String formatStatusLine(int index, int attempt) {
        int tier = readPackedValue(10, index, 1);
        int difficulty = getTileWeight(index);
        textBuffer.setLength(0);
        if (attempt != -1) {
            textBuffer.append(attempt).append("/");
        }
        textBuffer.append(difficulty);
        textBuffer.append(' ');
        textBuffer.append(getString(104 + tier));
        return textBuffer.toString();
    }

    /**
     * The width is taken from the high 16 bits of the tall-form text code. The result is true when
     * fitLineBreaks reports more than one font height, and callers then switch to the tall row
     * form.
     */
    private static boolean canFitText(int id, String text) {
        long packed = getCodeB(id, false);
        int height = getFontHeight(0);
        int charWidth = (int) ((packed >> 16) & 65535L);
        int i = fitLineBreaks(charWidth, 130, text, 0, 0);
        if (i > height) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the row height for the text, using the tall variant when the text needs it.
     */
    private static int measureText(int id, String text) {
        if (canFitText(id, text)) {
            return extractWidth(id, true);
        } else {
            return extractWidth(id, false);
        }
    }

    /**
     * Only the low 16 bits of the code are used.
     */
    private static int extractWidth(int id, boolean flag) {
        long code = getCodeA(id, flag);
        int width = (int) (code & 65535L);
        return width;
    }

    private static void layoutMenuItems(int id, int y) {
        int y2, count;
        long packed;
        int space1, space2, space3, width;
        // Leaving a menu level or entering a new one starts its list at the top again. Staying on
        // the same depth keeps the previous scroll position.
        if (menuIndex2 != menuDepth) {
            scrollTop = 0;
            menuIndex2 = menuDepth;
        }
        y2 = currentRegister();
        // A moved selection forces the scroll window to be refitted so the selected entry stays
        // visible.
        if (y2 != lastSelection) {
            scrollChanged = true;
        }
        lastSelection = y2;

        space1 = id;
        switch (id) {
            case 0: {
                packed = 279181393965L;
                break;
            }
            case 1: {
                packed = 3096340715012172L;
                break;
            }
            case 2: {
                packed = 3096340715012172L;
                break;
            }
            case 3: {
                packed = 3096465269063726L;
                break;
            }
            default: {
                packed = 0L;
            }
        }
        // The low 16 bits of the layout code give the height available for entries.
        space2 = (int) (packed & 65535L);
        y2 = currentRegister();
        count = registerSize();

        // If the selection moved above the window, the window starts at the selection.
        if (scrollChanged && scrollTop > y2) {
            scrollTop = y2;
        }

        // fit as many entries as the available height allows, starting at the top of the scroll window
        space3 = 0;
        visibleCount = 0;
        for (int i2 = scrollTop; i2 < count; i2++) {
            width = measureText(space1, buildStatusText(i2));
            // Entries are normally added until the next one would overflow. After a selection
            // change, entries up to the selection are always added, even if they overflow, so the
            // selection ends up inside the window.
            if (space3 + width > space2 && (!scrollChanged || i2 > y2)) {
                break;
            }
            space3 += width;
            visibleCount++;
        }

        // If forcing the selection in made the list too tall, entries are dropped from the top.
        // This keeps the selection as the last visible row.
        while (space3 > space2) {
            space3 -= measureText(space1, buildStatusText(scrollTop));
            scrollTop++;
            visibleCount--;
        }

        // Any leftover height is filled by adding entries above and below in turn. This stops when
        // neither neighbour fits or there is none.
        for (boolean extra = true; space3 < space2 && extra; ) {
            extra = false;
            if (scrollTop > 0) {
                width = measureText(space1, buildStatusText(scrollTop - 1));
                if (space3 + width <= space2) {
                    space3 += width;
                    scrollTop--;
                    visibleCount++;
                    extra = true;
                }
            }
            if (scrollTop + visibleCount < count) {
                width = measureText(space1, buildStatusText(scrollTop + visibleCount));
                if (space3 + width <= space2) {
                    space3 += width;
                    visibleCount++;
                    extra = true;
                }
            }
        }

        contentHeight = space3;
        // The unused height is split evenly above and below the list. For example, 100 available
        // and 70 used gives 30 spare and a top offset of 15.
        int spare = space2 - space3;
        int topY = spare / 2;
        switch (space1) {
            case 0: {
                packed = 253411590201L;
                break;
            }
            case 1: {
                packed = 3096284880437350L;
                break;
            }
            case 2: {
                packed = 844485067800678L;
                break;
            }
            case 3: {
                packed = 844609621852232L;
                break;
            }
            default: {
                packed = 0L;
            }
        }

        drawPackedSprite(packed, 0, topY);
        // Layouts 2 and 3 also get a backdrop clipped to the list height plus 18. Each of the two
        // pushes is undone by one restoreState.
        if (space1 > 1) {
            switch (space1) {
                case 2: {
                    packed = 3096306355273820L;
                    break;
                }
                case 3: {
                    packed = 3096426614358080L;
                    break;
                }
                default: {
                    packed = 0L;
                }
            }
            drawPackedSprite(packed, 0, 0);
            pushClip(0, 0, screenWidth, contentHeight + 18);
            drawTransition(0x826D9A, 0x624D6A);
            restoreState();
            restoreState();
        }
        // An up marker appears only when entries are hidden above the window.
        if (scrollTop > 0) {
            switch (space1) {
                case 0: {
                    packed = 17733176936169478L;
                    break;
                }
                case 1: {
                    packed = 15199708873424924L;
                    break;
                }
                case 2: {
                    packed = 16607083756322828L;
                    break;
                }
                case 3: {
                    packed = 16607208310374412L;
                    break;
                }
                default: {
                    packed = 0L;
                }
            }
            drawPackedSprite(packed, 0, 0);
            drawWipe(1);
            restoreState();
        }
        // A down marker appears only when entries are hidden below the window. It is placed on the
        // opposite side of the spare space from the list.
        if (scrollTop + visibleCount < registerSize()) {
            switch (space1) {
                case 0: {
                    packed = 17733395979501574L;
                    break;
                }
                case 1: {
                    packed = 15200026701004828L;
                    break;
                }
                case 2: {
                    packed = 16607470303379468L;
                    break;
                }
                case 3: {
                    packed = 16607466008412172L;
                    break;
                }
                default: {
                    packed = 0L;
                }
            }
            drawPackedSprite(packed, 0, -spare);
            drawWipe(4);
            restoreState();
        }
        int currentY = contentHeight;
        // Rows are laid out bottom-up, each subtracting its own height from the running y. Rows
        // can differ in height depending on whether their text needs the tall form.
        for (int k = scrollTop + visibleCount - 1; k >= scrollTop; k--) {
            currentY -= measureText(space1, buildStatusText(k));
            y = currentY;
            width = k;
            count = currentRegister() == k ? 1 : 0;
            String text = buildStatusText(width);
            id = queryRegisterFlag(width);
            boolean fitsIn;
            // The same fit test picks both the row background and the text box, so they always
            // match in height.
            if (fitsIn = canFitText(space1, text)) {
                packed = getCodeA(space1, true);
            } else {
                packed = getCodeA(space1, false);
            }
            drawPackedSprite(packed, 0, y);
            if (space1 <= 1) {
                if (count != 0) {
                    pushClip(0, 4, screenWidth, 3);
                    setDrawColor(0x92C7DA);
                    restoreState();
                }
            } else if (count != 0) {
                setDrawColor(0x92C7DA);
            }
            packed = getCodeB(space1, fitsIn);
            drawPackedSprite(packed, 0, 0);
            int lineWidth;
            if (fitsIn) {
                lineWidth = wrapLine(screenWidth, screenHeight, text, 0, 0) >> 16;
            } else {
                lineWidth = textWidth(0, text);
            }
            drawWrappedText(graphics, 0, 0, screenWidth, screenHeight, text, 0, 0, 3, true);
            restoreState();
            // Rows whose flag is 1 get a frame on each side of their text, 6 pixels clear of the
            // measured line width.
            if (id == 1) {
                int l = (screenWidth - lineWidth) / 2;
                drawOutfitFrame(graphics, 0, (l - 3) - 3, screenHeight / 2, 0);
                drawOutfitFrame(graphics, 0, ((lineWidth + screenWidth) >> 1) + 3 + 3, screenHeight / 2, 0);
            }
            // This closes the row's drawPackedSprite. Every drawPackedSprite or pushClip in this
            // file is paired with one restoreState, and the pairs nest.
            restoreState();
        }

        restoreState();
    }

    private static void drawScreenHeader(int id) {
        switch (id) {
            case 0:
            case 4:
                setDrawColor(0x142229);
                break;
            case 1:
            case 2:
                drawBottomBar();
                break;
            case 3:
                // Setting this flag makes drawStatusPanel redraw even when isBusy is false.
                animDone = true;
                drawStatusPanel();
                break;
            case 5:
            case 6:
                drawBottomBarSecondary();
                break;
        }
    }

    private static void drawLabel(long packed) {
        drawPackedSprite(packed, 0, 0);
        setDrawColor(0xFFFFFF);
        restoreState();
    }

    private static void drawBottomBar() {
        setDrawColor(0x142229);
        drawGradientBackground();
        graphics.setColor(0);
        fillRectIfVisible(graphics, 0, screenHeight - 26, screenWidth, 26);
    }

    private static void drawGradientBackground() {
        int top = screenHeight - 61 - 53;
        int bottomColor = 0x282E5A;
        int topColor = 0x142229;
        // This always evaluates to 3, so the 61-pixel gradient band is drawn as 4 strips, each 61
        // / 3 + 1 = 21 pixels high. The strips overlap, leaving no gaps.
        int steps = max(1, min(3, 16));
        int stepHeight = 61 / steps + 1;
        // blend the red/blue and green channels separately from the top colour to the bottom colour
        for (int step = 0; step <= steps; step++) {
            int stepY = top + step * 61 / (steps + 1);
            int remaining = steps - step;
            // The blend weight runs from 0 at the first strip to 256 at the last. For example,
            // step 1 of 3 gives 256 / 3 = 85.
            int ratio = (step << 8) / (remaining + step);
            // Red and blue are blended together under the 0xFF00FF mask, and green under 0xFF00.
            // Masking after the shift removes any borrow that spills into a neighbouring channel.
            int color = (topColor & 0xFF00FF) + (((bottomColor & 0xFF00FF) - (topColor & 0xFF00FF)) * ratio >> 8) & 0xFF00FF
                    | (topColor & 0xFF00) + (((bottomColor & 0xFF00) - (topColor & 0xFF00)) * ratio >> 8) & 0xFF00;
            graphics.setColor(color);
            fillRectIfVisible(graphics, 0, stepY, screenWidth, stepHeight);
        }
        graphics.setColor(topColor);
        fillRectIfVisible(graphics, 0, 0, screenWidth, top);
        graphics.setColor(bottomColor);
        fillRectIfVisible(graphics, 0, top + 61, screenWidth, screenHeight - (top + 61));
        graphics.setColor(0x282E5A);
        fillRectIfVisible(graphics, 0, screenHeight - 53, screenWidth, 53);
    }


    private static void drawCenteredText(String text) {
        if (text == null) {
            return;
        }
        long packed;
        packed = 281479280066570L;
        drawPackedSprite(packed, 0, 0);
        drawWrappedText(graphics, 0, 0, screenWidth, screenHeight, text, 0, 0, 3, true);
        restoreState();
    }

    private static void drawProgressBar(String label, int progress, int maximum) {
        // A zero maximum is treated as complete, so the bar never divides by zero. Progress above
        // the maximum is clamped to a full bar.
        if (maximum == 0) {
            progress = 1;
            maximum = 1;
        }
        if (maximum < progress) {
            maximum = progress;
        }

        if (label != null) {
            drawPackedSprite(2814951637647370L, 0, 0);
            drawText(0, label, 3);
            restoreState();
        }
        // The bar always shows at least one eighth of the screen width. Its growth is capped by a
        // per-mille value from getRemaining, so the bar cannot run ahead of it.
        int width = (screenWidth >> 3) + getRemaining() * (screenWidth - (screenWidth >> 3)) / 1000;
        drawPackedSprite(2815003177254921L, 0, 0);

        // For example, with a width of 128 and progress 1 of 2, the bar is 16 + 1 * 112 / 2 = 72
        // pixels wide, unless the cap is smaller.
        int barWidth = min(width, (screenWidth >> 3) + progress * (screenWidth - (screenWidth >> 3)) / maximum);
        setUnitState(3);
        pushClip(0, 0, barWidth, screenHeight);
        setUnitState(2);
        restoreState();
        restoreState();
    }

    private static void drawFooter(int id) {
        switch (id) {
            case 7: {
                showTitleScreen();
                break;
            }
            default: {
                showTitleScreen();
                break;
            }
        }
    }

    private static void addScrollEntry(String text, int x, int y, boolean small) {
        int font = small ? 17 : 24;
        drawTextAt(0, text, x, y, font);
        // After the last entry the cursor becomes -1 rather than wrapping to 0.
        if (++entryCursor >= menuCount) {
            entryCursor = -1;
        }
    }

    private static void drawHeaderFor(int id, String subtitle) {
        switch (id) {
            case 0:
            case 1:
                setDrawColor(0x142229);
                break;
            case 2: {
                renderFrame();
                break;
            }
            case 3:
            case 4: {
                drawPackedSprite(8519810L, 0, 0);
                setDrawColor(0xFFFFFF);
                restoreState();
                break;
            }
            case 7: {
                drawBottomBar();
                break;
            }
            case 8:
            case 9: {
                drawScreenHeader(2);
                break;
            }
            case 10: {
                setDrawColor(0x142229);
                break;
            }
        }
        if (subtitle != null) {
            drawPackedSprite(281479280066570L, 0, 0);
            drawWrappedText(graphics, 0, 0, screenWidth, screenHeight, subtitle, pendingX, pendingX, 3, true);
            pendingX = 0;
            restoreState();
        }
    }

    private static void renderPanel(int screenId, String footer) {
        if (isBusy()) {
            drawHeaderFor(screenId, footer);
            drawFooter(screenId);
            drawFooter2(screenId);
        }
    }

    private static void showDialog(String text, int id) {
        if (isBusy() || isAnyActive()) {
            drawScreenHeader(id);
            layoutMenuItems(2, 0);
            drawCenteredText(text);
            setDrawColor2(false);
        }
    }

    private static void showPanel(String text, int id) {
        if (isBusy()) {
            drawScreenHeader(id);
            drawFrameBorder();
            drawCenteredText(text);
            setDrawColor2(false);
        }
    }

    private static void showListItem(String text, String value, int id, int total, int y) {
        if (isBusy()) {
            drawScreenHeader(2);
            drawPanel(3096327830110295L, 16888717646692358L, 16888945279959046L, 0, 0, false, false);
            textBuffer.setLength(0);
            textBuffer.append(getString(150));
            // String 150 takes argument 0 as the 1-based position and argument 1 as the total.
            replaceArgument(textBuffer, 0, "" + (id + 1));
            replaceArgument(textBuffer, 1, "" + total);
            drawPackedSprite(5066631191330826L, 0, 2);
            drawText(3, textBuffer.toString(), 3);
            restoreState();
            drawPackedSprite(5066678435971092L, 0, 0);
            drawWrappedText(graphics, 0, 0, screenWidth, screenHeight, value, 0, 0, 3, true);
            restoreState();
            // Previous and next markers appear only when there is an item in that direction.
            if (id > 0) {
                drawPackedSprite(1126045936517132L, 0, 0);
                drawWipe(8);
                restoreState();
            }
            if (id < total - 1) {
                drawPackedSprite(32088293374689292L, 0, 0);
                drawWipe(2);
                restoreState();
            }
            drawCenteredText(text);
            setDrawColor2(false);
        }
    }

    private static void showSection(String text, int id, boolean flag) {
        if (isBusy()) {
            drawScreenHeader(id);
            drawCenteredText(text);
            showTitleScreen();
            setDrawColor2(flag);
        }
    }

    private static void drawStatusPanel() {
        renderFrame();
        if (isBusy() || animDone || level >= 0) {
            animDone = false;
            pushClip(0, 0, screenWidth, 12);
            setDrawColor(0);
            restoreState();
            if (level == -1) {
                // With no level, the timer shows only at difficulty 1, and only when powerCount is
                // non-zero or bit 8 of defaultValue is set.
                if (difficulty == 1 && (powerCount != 0 || (defaultValue & 8) != 0)) {
                    long packed;
                    packed = 4303486987L;
                    drawPackedSprite(packed, 0, 0);
                    drawText(0, formatTime(powerCount, true), 3);
                    restoreState();
                }
            } else {
                drawResultTime();
            }
            drawPackedSprite(502519693325L, 0, 0);
            setDrawColor(0);
            restoreState();
            setDrawColor2(false);
        }
    }

    private static void drawLabelPair(String subtitle, String label, int id) {
        if (isBusy()) {
            drawScreenHeader(id);
            if (subtitle != null) {
                drawCenteredText(subtitle);
            }
        }
        // The progress bar is redrawn on every call, even when the header is not. Its progress is
        // counters[1] out of counters[0].
        drawProgressBar(label, counters[1], counters[0]);
    }

    private static void drawFrameText(int id, String title, String value) {
        if (isBusy()) {
            drawScreenHeader(2);
        }
        drawProgressBar(value, counters[1], counters[0]);
    }

    private static void drawBottomBarSecondary() {
        setDrawColor(0x142229);
        drawGradientBackground();
        graphics.setColor(0);
        fillRectIfVisible(graphics, 0, screenHeight - 26, screenWidth, 26);
    }

    private static int initSession(
            int state,
            String label1,
            String label2,
            String label3,
            String subtitle,
            String version) {
        // Each session gets a fresh id from the clock. isResult matches only the most recent one.
        resultId = clock.next();
        AppTHQLoot.state = state;
        dialogText = label1;
        message = label2;
        hint = label3;
        AppTHQLoot.label3 = getString(7);
        authorName = subtitle;
        footer = version;
        return resultId;
    }

    private static boolean isResult(int id) {
        if (resultId == id) {
            return true;
        } else {
            return false;
        }
    }


    private static final void startWith(String url) {
        loadedUrl = url;
        quit();
        // The state is set to 2 after quit is called. isLoaded reports true only for state 1.
        loadState = 2;
    }

    private static final boolean isLoaded() {
        if (loadState == 1) {
            return true;
        } else {
            return false;
        }
    }

    private static void loadMoreGamesConfig() {
        boolean ok;
        // On failure the error code becomes 62, and the enabled flag and texts keep their previous
        // values.
        if (!(ok = loadConfigFile("/get-more-games-simple.txt"))) {
            String error = "Get More Games Simple initialization failed!";
            errorCode = 62;
            return;
        }
        if (moreGamesEnabled = "TRUE".equals(getConfigValue("GetMoreGamesSimpleEnabled"))) {
            // Per-application keys are the prefix followed by appName.
            resetText("MenuItem-").append(appName);
            labelA = getConfigValue(textBuffer.toString());
            resetText("Url-").append(appName);
            dialogTitle = getConfigValue(textBuffer.toString());
            moreGamesShown = false;
        }
    }

    private static void loadFreeContentConfig() {
        boolean ok;
        if (!(ok = loadConfigFile("/free-content.txt"))) {
            String error = "Free Content initialization failed!";
            errorCode = 62;
            return;
        }
        if (freeContentEnabled = "TRUE".equals(getConfigValue("FreeContentEnabled"))) {
            resetText("MenuItem-").append(appName);
            freeContentMenuText = getConfigValue(textBuffer.toString());
            resetText("Url-").append(appName);
            freeContentUrl = getConfigValue(textBuffer.toString());
        }
    }

    private static void drawFadingSprite(Graphics g, int centerX, int centerY, int size, int colorIndex, int alpha) {
        // The white flash shrinks as alpha rises. Alpha 0 gives a radius of 1 + 32 = 33, and alpha
        // 255 gives a radius of 1. From 256 up, no flash is drawn.
        if (alpha < 256) {
            int radius = 1 + ((256 - alpha) << 5) / 256;
            g.setColor(0xFFFFFF);
            g.fillArc(centerX - (radius >> 1), centerY - (radius >> 1), radius, radius, 0, 360);
        }

        int particleRadius;
        int particleScale;
        g.setColor(Palette.colors[colorIndex]);
        for (int j = 7; j >= 0; j--) {
            // Particles outside 0..767 are skipped, but they still change hash, so the following
            // particles get different random values.
            if ((particleRadius = alpha + (nextRandom() & 0x7F)) <= 0 || particleRadius >= 768) {
                hash = hash + 0x21E35 ^ 0x36728AE2;
                continue;
            }
            int rand = nextRandom() >> 4;
            // The spread angle is capped at 128, so the particle radius stops growing past that
            // point.
            particleScale = sinScaled(min((particleRadius << 7) / 768, 128), 32);
            int dx = sinScaled(rand, particleScale);
            int dy = cosScaled(rand, particleScale);
            fillRectIfVisible(g, dx + centerX, dy + centerY + ((alpha << 4) / 768), 2, 2);
        }
    }

    private static boolean drawSplashScreen(int id, int total) {
        // This counts every call, including frames drawn while busy.
        frameTicks++;
        drawPackedSprite(8519810L, 0, 0);
        if (isBusy()) {
            drawScreenHeader(0);
        }
        if (splashImage == null) {
            String splash;
            if ((splash = getString(149)) != null) {
                drawTextAt(0, splash, screenWidth >> 1, screenHeight >> 1, 3);
            }
        } else {
            graphics.drawImage(splashImage, screenWidth / 2, screenHeight / 2, 3);
        }
        if (isBusy()) {
            animStep = -1;
        }
        // A key code of -128 means this slot is empty, so the second mapping at index 5 is used
        // instead.
        int keyCode = keyMap[0];
        if (keyCode == -128) {
            keyCode = keyMap[5];
        }
        if (keyCode != 56 && total > 2060) {
            // a ring of dots with one highlighted dot that moves over time
            int activeDot = (getRemaining() >> 9) % 8;
            // The ring is redrawn only when the highlighted dot changes, about every 512 units of
            // getRemaining.
            if (activeDot != animStep) {
                animStep = activeDot;
                // This is 130 >> 4 = 8, which places the ring centre at x 61 and y 117 - 8 - 4 =
                // 105.
                int radiusIncrement = min(130, 130) >> 4;
                int cx = (130 - radiusIncrement) >> 1;
                int cy = 117 - radiusIncrement - (radiusIncrement >> 1);
                for (int i = 8; i >= 0; i--) {
                    int x = cx + cosScaled(i << 6, radiusIncrement);
                    int y = cy + sinScaled(i << 6, radiusIncrement);
                    if (activeDot == i) {
                        graphics.setColor(0x92C7DA);
                    } else {
                        graphics.setColor(0x62878A);
                    }
                    fillRectIfVisible(graphics, x - 1, y - 1, 3, 3);
                }
            }
        } else if (total > 2000 && animStep != -1) {
            markDirty(true);
        }

        setDrawColor2(false);
        restoreState();
        // The splash counts as finished once total reaches 2000.
        if (total >= 2000) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean loadConfigFile(String filename) {
        if (configTable == null) {
            configTable = new String[64][2];
        }
        configCount = 0;
        InputStream stream = null;
        String str;
        try {
            stream = instance.getClass().getResourceAsStream(toAbsolutePath(filename));
            // A single read fills data, so a file longer than data is cut off at its length.
            int count = stream.read(data);
            stream.close();
            int i = 0;
            str = new String(data, 0, count);				// byte stream decoding
            StringBuffer stringBuffer = new StringBuffer();
            String nextStr = "\\u";

            // replace \\uXXXX escapes with the characters they stand for
            if (str != null) {
                int escapePos = str.indexOf(nextStr);
                int lastEscape = -2;
                int totalLength = str.length();
                for (; escapePos < totalLength && escapePos >= 0; escapePos = str.indexOf(nextStr, escapePos + 1)) {
                    if (escapePos > 0) {
                        int i2 = 0;
                        if (lastEscape >= 0)
                            i2 = lastEscape + 6;
                        stringBuffer.append(str.substring(i2, escapePos));
                    }
                    stringBuffer.append(String.valueOf((char) Short.parseShort(str.substring(escapePos + 2, escapePos + 6).trim(), 16)));
                    lastEscape = escapePos;
                }

                if (lastEscape > 0)
                    stringBuffer.append(str.substring(lastEscape + 6));
                else if (lastEscape == -2)
                    stringBuffer.append(str);
            }

            str = stringBuffer.toString();

            int strLength = str.length();

            int strStartPos = 0;
            int strLineStartPos = 0;
            boolean toBreak = false;
            do {
                // Lines are split at '\n'. The last line needs no trailing newline.
                strLineStartPos = str.indexOf(10, strStartPos);
                toBreak = false;
                if (strLineStartPos == -1) {
                    strLineStartPos = strLength;
                    toBreak = true;
                }
                String strSub = str.substring(strStartPos, min(strLineStartPos, strLength));
                int subLength = 0;
                if (strSub != null) {
                    subLength = strSub.length();
                    // Empty lines and lines starting with '!' are skipped. Other lines are split
                    // at the first '=', and both the key and the value are trimmed.
                    if (!strSub.equals("") && strSub.charAt(0) != 33) {
                        int equalsPos = strSub.indexOf(61);
                        if (equalsPos != -1) {
                            String lvalue = strSub.substring(0, equalsPos).trim(); //key
                            String rvalue = strSub.substring(equalsPos + 1, subLength).trim(); //value
                            // The table holds 64 pairs.
                            configTable[i][0] = lvalue;
                            configTable[i][1] = rvalue;
                            i++;
                        }
                    }
                } else
                    toBreak = true;
                strStartPos += subLength + 1;
            } while (strStartPos < strLength && !toBreak);
            configCount = i + 1;
            return true;
        } catch (IOException ioe) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) { // ignore
                }
            }
        }
        return false;
    }

    /**
     * A null key gives null. With duplicate keys, the first one in the file wins. A missing key
     * gives null.
     */
    private static String getConfigValue(String key) {
        if (key == null) {
            return null;
        }
        for (int i = 0; i < configCount; i++) {
            if (key.equals(configTable[i][0])) {
                return configTable[i][1];
            }
        }
        return null;
    }

}
