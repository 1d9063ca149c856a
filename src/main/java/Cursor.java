import javax.microedition.lcdui.Graphics;

/**
 * The scrolling text item of a text screen. The loader sets up seven of them
 * (AppTHQLoot.entries), each with its rectangle, fonts and key, and setScreen gives the screen's
 * item its text. Only one item shows at a time, so the text, its layout and the scroll position
 * belong to the class: setText makes an item the current one, and reset clears it.
 */
class Cursor {
  private static Cursor current;
  private static String text;
  // per line: its number of characters and its height in pixels
  private static short[] lengths;
  private static byte[] heights;
  // the number of lines, -1 while the layout waits for its first use
  private static int lineCount;
  // the first line shown, and where it starts in the text
  private static int top;
  private static int topOffset;

  // when set, setText leaves the layout to the first paint or question
  boolean deferred;
  // the item's rectangle, packed as x << 48 | y << 32 | width << 16 | height
  long style;
  // how many lines a press scrolls, 0 for a page
  private final int step;
  private int bodyFont;
  private int headerFont;
  private int keyCode;

  Cursor(int step) {
    this.step = step;
  }

  // keyCode is the event id (AppTHQLoot.handleKey) that scrolls the text.
  void setup(long rect, int bodyFont, int headerFont, int keyCode) {
    style = rect;
    this.bodyFont = bodyFont;
    this.headerFont = headerFont;
    this.keyCode = keyCode;
  }

  void setText(String newText) {
    current = this;
    text = newText;
    top = 0;
    topOffset = 0;
    // -1 makes the next lines() lay the text out again, at this item's width.
    lineCount = -1;
    if (!deferred) {
      lines();
    }
  }

  static void reset() {
    current = null;
    text = null;
    lengths = null;
    heights = null;
    lineCount = 0;
    top = 0;
    topOffset = 0;
  }

  static String getText() {
    return text;
  }

  static boolean canScrollUp() {
    return top > 0;
  }

  static boolean canScrollDown() {
    int shown = visible();
    return top + shown < lineCount;
  }

  // The item takes its key only while its text does not fit; no event is -128.
  int getKeyCode() {
    return canScrollUp() || canScrollDown() ? keyCode : -128;
  }

  // Scrolls on by a page (or by step lines), and from the last page back to the first.
  void activate() {
    int shown = visible();
    top += step > 0 ? step : shown;
    // With 10 lines and four to a page, step 0, top goes 0, 4, 8, then 8 + 2 = 10, which wraps to
    // 0.
    if (top >= lineCount) {
      top = 0;
    }
    topOffset = 0;
    for (int line = 0; line < top; line++) {
      topOffset += lengths[line];
    }
  }

  void paint(Graphics g, int x, int y) {
    AppTHQLoot.pushRect(style, x, y);
    int shown = visible();
    if (shown > 0) {
      // 17 is TOP | HCENTER: lines are centred unless an {l} or {i} tag says otherwise.
      AppTHQLoot.drawLines(g, 0, 0, text, topOffset, lengths, lineCount, top, shown, headerFont, bodyFont, 17,
          AppTHQLoot.hasSoftBreaks(text));
    }
    AppTHQLoot.restore();
  }

  // Lays the current text out in lines as wide as the current item's rectangle, if not done yet.
  private static int lines() {
    if (lineCount < 0) {
      // reset leaves lineCount at 0, not -1, so after it nothing here reads current, which reset
      // set to null.
      int width = AppTHQLoot.rectWidth(current.style);
      int length = text == null ? 0 : text.length();
      // A line holds at least one character.
      lengths = new short[length];
      heights = new byte[length];
      lineCount = 0;
      int font = -1;
      // The update reads the just-measured line's length before counting it, so offset moves past
      // that line.
      for (int offset = 0; offset < length; offset += lengths[lineCount++]) {
        // The font carries on from one line to the next, and is -1 before the first.
        font = AppTHQLoot.selectFont(font, text, offset, current.headerFont, current.bodyFont);
        heights[lineCount] = (byte) AppTHQLoot.getFontHeight(font);
        lengths[lineCount] = (short) AppTHQLoot.lineBreakLength(font, width, text, offset);
      }
    }
    return lineCount;
  }

  // The number of lines from top that fit in the current item's rectangle.
  private static int visible() {
    int count = 0;
    if (lines() > 0) {
      int room = AppTHQLoot.rectHeight(current.style);
      while (top + count < lineCount && (room -= heights[top + count]) >= 0) {
        count++;
      }
    }
    return count;
  }
}
