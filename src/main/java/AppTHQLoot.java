import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class AppTHQLoot extends MIDlet implements Runnable {
  private static int frameDelay = 60;
  private static GameCanvas canvas;
  private static Display display;
  private static AppTHQLoot instance;
  private static Object lock = new Object();
  private static byte[] buffer2;
  private static int field;
  private static Graphics graphics;
  private static int screenWidth;
  private static int screenHeight;
  private static int translationX;
  private static int translationY;
  private static int[] tileFlags = new int[72];
  private static int pending;
  private static final int[] soundCommands = new int[16];
  private static int soundCommandCount;
  protected static final Object[] soundData = new Object[34];
  private static SoundInfo[] soundInfos = new SoundInfo[34];
  private static SoundPlayer[] soundPlayers = new SoundPlayer[1];
  private static boolean[] channelEnabled = {false, true, false};
  private static boolean audioLoaded;
  private static boolean forceKeyCheck;
  private static int[] channelVolume = {0, 1, 0};
  private static int[] savedVolume = {0, 1, 0};
  private static boolean[] volumeChanged = new boolean[3];
  private static int[] channelSound = {-1, -1, -1};
  private static String[] strings = new String[177];
  private static final int[] stringOffsets = new int[177];
  private static String report;
  private static int[] sineTable = new int[129];
  private static int loadState;
  private static int[] loadProgress;
  private static byte[] data;
  private static DataInputStream imageStream;
  private static byte[] currentMask;
  private static byte[] savedMask;
  private static byte[] maskCopy;
  private static int audioLoadIndex;
  private static int streamPos;
  private static int[] forcedIds;
  private static int pendingCount;
  private static int loadStep;
  private static boolean paused;
  private static boolean textsLoaded;
  private static boolean imagesLoaded;
  private static boolean resourcesLoaded;
  private static boolean secondPassDone;
  private static boolean firstPassDone;
  private static long startTime;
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
  private static byte[][][] animFrames;
  private static byte[][][] glyphsB;
  private static byte[][] colors;
  private static byte[][][] glyphsC;
  private static Font[] fonts;
  private static String statusText;
  private static int selectedIndex;
  private static int fontStep;
  private static int cursorIndex;
  private static long heldActions;
  private static long pressedActions;
  private static long releasedActions;
  private static byte[] flagBits;
  private static byte[] imageBytes2;
  private static byte[] imageBytes3;
  private static int imageWidth;
  private static int coinCount;
  private static int assetCount;
  private static int animIndex;
  private static byte[][] animations;
  private static byte[][] assetSizes;
  private static short[] assetData;
  private static byte[] assetFlags;
  private static byte[] pngBuffer;
  private static int glyphCount;
  private static String appName;
  private static int cursor;
  private static String langList;
  private static int clipX;
  private static int clipY;
  private static int clipWidth;
  private static int clipHeight;
  private static final Cursor[] entries;
  private static short[] lineLengths;
  private static char alignTag;
  private static int maxLineWidth;
  private static int[] crcTable;
  private static int adlerInit;
  private static int adlerSum1;
  private static int adlerSum2;
  private static int selectionMenu13;
  private static int cellLimit;
  private static int cellCount;
  private static int aboutPage;
  private static Thread[] workerThreads;
  private static String[] localizedStrings;
  private static int phase;
  private static int splashTicks;
  private static boolean workersRunning;
  private static int loadingProgress;
  private static int loadingTotal;
  private static volatile int gameState;
  private static boolean exiting;
  private static volatile boolean gameStarted;
  private static byte[][] bitmaskTable;
  private static int[] activeRow;
  private static final GameClock clock;
  private static int currentScreen;
  private static int errorCode;
  private static int keyMap[];
  private static int[] menuStringIds;
  private static int menuItemCount;
  private static int screenStart;
  private static int budget;
  private static int currentTimeScore;
  private static boolean dirty;
  private static boolean dirty2;
  private static boolean loaded;
  private static Cursor currentItem;
  private static int itemCount;
  private static int itemIndex;
  private static boolean headerDrawn;
  private static boolean footerDrawn;
  private static boolean focusLost;
  private static boolean finished;
  private static int lightLevel;
  private static int[] links;
  private static String loadedUrl;
  private static boolean[] tileVisited;
  private static int[] dirtyTiles;
  private static int cameraPixelX;
  private static int cameraPixelY;
  private static int camMinX;
  private static int camMinY;
  private static int hash;
  private static int mapWidth;
  private static int mapHeight;
  private static int bufferTileX;
  private static int bufferTileY;
  private static int[] tileInfo;
  private static byte[] blockedCells;
  private static int[] counterStack;
  private static byte[] enabled;
  private static boolean dirtyFlag;
  private static boolean viewDirty;
  private static int backgroundColor;
  private static Image backBuffer;
  private static Graphics backGraphics;
  private static int camX;
  private static int viewCenterY;
  private static int worldWidth;
  private static int worldHeight;
  private static byte[] entityKinds;
  private static int[] entityStartTimes;
  private static int[] unitX;
  private static int[] unitY;
  private static int[] slotFlags;
  private static int[] entityStates;
  private static int[] doorStates;
  private static int[] entityParams;
  private static short[] entityIds;
  private static int freeHead;
  private static int activeCount;
  private static int[] activeList;
  private static int[] activeIndex;
  private static int[] nearbySlots;
  private static int firstVisible;
  private static int playerY;
  private static int dirtyTileCount;
  private static StringBuffer textBuffer;
  private static boolean hasEvent;
  private static boolean demoMode;
  private static String keyItemName;
  private static String menuTitle;
  private static int menuIndex;
  private static boolean menuOpen;
  private static int[] flagsArray;
  private static int[] menuItemsB;
  private static byte flagByte;
  private static int[] costs;
  private static int previousBest;
  private static int cheatFlags;
  private static int[] collectedItems;
  private static byte[] equipped;
  private static int[] queueArgs;
  private static byte messageHead;
  private static byte messageCount;
  private static int levelTime;
  private static int[] chestAmounts;
  private static int[] effectTable;
  private static int defaultValue;
  private static int displayWidth;
  private static int powerCount;
  private static int comboCount;
  private static boolean blockedFlag;
  private static int lastTurnCell;
  private static int repeatCount;
  private static int countdown;
  private static boolean fastMode;
  private static int cooldown;
  private static int enemyCount;
  private static int[] pathSteps;
  private static int[] pathLengths;
  private static int[] pathIndex;
  private static int[] cooldown2;
  private static byte[] alertLevel;
  private static int[] openQueue;
  private static short[] costMap;
  private static int queueHead2;
  private static int queueCount;
  private static int cursorX3;
  private static int cursorY3;
  private static int[] lastShot;
  private static int[] lastPos;
  private static int[] candidates;
  private static int objectiveCount;
  private static int[] objectiveEntities;
  private static boolean boostActive;
  private static int animTimer;
  private static int doorIndex;
  private static int idleCount;
  private static int distance;
  private static int stepCount;
  private static int stepSpeed;
  private static boolean levelDone;
  private static int[] markerPositions;
  private static int markerCount;
  private static String bannerTitle;
  private static String bannerText;
  private static int hintTimer;
  private static int cameraX;
  private static int cameraY;
  private static int baseSpeed;
  private static int bonusA;
  private static int bonusB;
  private static int panelTextId;
  private static int footerTextId;
  private static int targetType;
  private static int targetAmount;
  private static int collectedAmount;
  private static int delayCount;
  private static boolean aborted;
  private static int[] categoryStart;
  private static int[] categoryLength;
  private static boolean cheatsEnabled;
  private static boolean active2;
  private static boolean compactMode;
  private static int difficulty;
  private static GameClock clock2;
  private static GameClock demoResources;
  private static int progressTotal;
  private static int progressValue;
  private static char[] digitBuffer;
  private static char[] numberChars;
  private static boolean animDone;
  private static int lastSelection;
  private static int menuIndex2;
  private static int pendingX;
  private static int scrollTop;
  private static int visibleCount;
  private static int contentHeight;
  private static boolean scrollChanged;
  private static int highScore;
  private static int menuCount;
  private static int bestTimeIndex;
  private static int resultId;
  private static int state;
  private static String dialogText;
  private static String message;
  private static String hint;
  private static String label3;
  private static String authorName;
  private static String footer;
  private static int promptTimer;
  private static boolean pendingReset;
  private static boolean moreGamesEnabled;
  private static String bonusItemName;
  private static String dialogTitle;
  private static boolean moreGamesShown;
  private static int dialogResult;
  private static boolean freeContentEnabled;
  private static String freeContentMenuText;
  private static String freeContentUrl;
  private static int langCursor;
  private static Image splashImage;
  private static int animStep;
  private static int frameTicks;
  private static boolean splashDone;
  private static String[][] configTable;
  private static int configCount;
  private static final int EngineRunning = 1, EngineSuspended = 2;
  private static final int PAL_WHITE = 0xFFFFFF;
  static final int STATE_INIT = 0;
  static final int STATE_MEDIA = 2;
  private static int[] paletteColors;
  private static Random random;

  static {
    // quarter-wave sine table built by incremental rotation, 1.0 == 65536
    long sine = 0L;
    long cosine = 16777216L;
    long cosineStep = 1263L;
    long sineStep = 205882L;
    for (int index = 0; index < 128; index++) {
      // The old cosine must be kept because the sine update has to use the value from before this
      // step's rotation; using the updated cosine would skew the table.
      long previousCosine = cosine;
      // Fixed-point rotation with 24 fractional bits: each step rotates by a small angle, with
      // cosineStep as the second-order correction, so the shifts by 24 keep values scaled to
      // 16777216 == 1.0.
      cosine -= (cosineStep * cosine >> 24) + (sineStep * sine >> 24);
      sine += (sineStep * previousCosine >> 24) - (cosineStep * sine >> 24);
      // The shift by 8 turns the 24-bit fraction into the 16-bit scale of the table; entry 0 stays
      // 0, so the table holds 129 values, from sin(0) through the quarter wave.
      sineTable[index + 1] = (int) (sine >> 8);
    }
    loadProgress = new int[2];
    data = new byte[6402];
    colors = new byte[5][];
    fonts = new Font[5];
    selectedIndex = -1;
    fontStep = 0;
    cursorIndex = -1;
    flagBits = new byte[64];
    imageBytes2 = new byte[64];
    imageBytes3 = new byte[64];
    char[] keyChars = {'1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '0', '#'};
    int[] keyCodes = {49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 48, 35};
    pngBuffer = new byte[6291];
    entries = new Cursor[7];
    lineLengths = new short[20];
    workerThreads = new Thread[5];
    localizedStrings = new String[17];
    gameState = 0;
    bitmaskTable = new byte[69][8];
    activeRow = new int[69];
    clock = new GameClock(null);
    currentScreen = 0;
    errorCode = -1;
    keyMap = new int[6];
    menuStringIds = new int[16];
    budget = Integer.MAX_VALUE;
    finished = false;
    lightLevel = -128;
    links = new int[69];
    tileVisited = new boolean[80];
    dirtyTiles = new int[80];
    tileInfo = new int[1600];
    blockedCells = new byte[1600];
    counterStack = new int[2];
    enabled = new byte[64];
    entityKinds = new byte[24];
    entityStartTimes = new int[24];
    unitX = new int[24];
    unitY = new int[24];
    slotFlags = new int[24];
    entityStates = new int[24];
    doorStates = new int[24];
    entityParams = new int[24];
    entityIds = new short[24];
    activeList = new int[24];
    activeIndex = new int[24];
    nearbySlots = new int[24];
    textBuffer = new StringBuffer(1000);
    collectedItems = new int[16];
    equipped = new byte[4];
    queueArgs = new int[4];
    chestAmounts = new int[]{3, 5, 4, 8, 7, 5, 6};
    effectTable = new int[]{-1, -1, 172, 173, -1, -1};
    pathSteps = new int[512];
    pathLengths = new int[8];
    pathIndex = new int[8];
    cooldown2 = new int[8];
    alertLevel = new byte[8];
    openQueue = new int[128];
    costMap = new short[1600];
    lastShot = new int[8];
    lastPos = new int[8];
    candidates = new int[4];
    objectiveEntities = new int[24];
    markerPositions = new int[16];
    categoryStart = new int[]{139, 134, 132, 142, 120, 123, 130, 136, 137, 118, 126, 144, 138};
    categoryLength = new int[]{3, 2, 2, 1, 3, 3, 2, 1, 1, 2, 4, 5, 1};
    int[] ditherPattern = {Integer.MAX_VALUE, Integer.MAX_VALUE, 17, 136, 21, 170, 255, 17};
    int[] fillPattern = {17, 85, 17, 170, 255, 170, 255, 17};
    compactMode = false;
    clock2 = new GameClock(clock);
    paletteColors = new int[]{12896593, 16769673, 16758132, 16737589, 11166152, 8113121, 16553215, 337456};
    digitBuffer = new char[2];
    numberChars = new char[3];
    animDone = false;
    int[] fadeLevels = {128, 51, 26, 15, 8, 0};
    menuIndex2 = -1;
    int[] seedValues = {37138, 9794, 12836, 18584, 55707, 28494, 30573, 28123};
    random = new Random();
    menuCount = 0;
    bestTimeIndex = -1;
    frameTicks = 0;
    splashDone = false;
  }

  private static void handleCommand(final String cmd) {
    if(cmd.equals("la")) {
      cursor = -1;
    } else if(cmd.equals("gd")) {
      resetGame();
    } else if(cmd.equals("gf")) {
      resetSearch();
    }
  }

  private static void quit() {
    instance.destroyApp(true);
    instance.notifyDestroyed();
  }

  // rect is packed as x << 48 | y << 32 | width << 16 | height
  static final void pushRect(long rect, int offsetX, int offsetY) {
    int height = (int) rect & 0xffff;
    int width = (int) (rect >> 16) & 0xffff;
    // Subtracting the current translation makes the packed rectangle absolute: x and y are stored
    // in screen coordinates and become relative to the current frame here.
    int y = ((int) (rect >> 32) & 0xffff) - translationY;
    int x = ((int) (rect >> 48) & 0xffff) - translationX;
    pushTranslationAndClip(x + offsetX, y + offsetY, width, height, x, y);
  }

  private static void pushTranslation(final int x, final int y, final int width, final int height) {
    pushTranslationAndClip(x, y, width, height, x, y);
  }

  static final void restore() {
    // The stack has two extra slots above the six pushed by pushTranslationAndClip; stepping back
    // two first lands on the pushed offsets. The width and height are read, not popped, so they
    // stay as the current frame's size.
    pending -= 2;
    int offsetY = tileFlags[--pending];
    int offsetX = tileFlags[--pending];
    int originY = tileFlags[--pending];
    int originX = tileFlags[--pending];
    // These two slots belong to the frame below, so restoring the screen size needs no saved copy;
    // setGraphics seeds the bottom frame with 130x130 so the first restore always has them.
    int height = screenHeight = tileFlags[pending - 1];
    int width = screenWidth = tileFlags[pending - 2];
    // Undoing only the origin translation works because the frame pushed this same origin; the
    // offsets go back into translationX/translationY only, never into the Graphics.
    AppTHQLoot.graphics.translate(-originX, -originY);
    // setClip, not clipRect, because the parent's clip is the whole restored area, which clipRect
    // could not widen again.
    setClip(AppTHQLoot.graphics, 0, 0, width, height);
    translationX -= offsetX;
    translationY -= offsetY;
  }

  private static void clearScreen(int color) {
    graphics.setColor(color);
    fillRect(graphics, 0, 0, screenWidth, screenHeight);
  }

  // anchor bits: 8 right, 1 horizontal centre, 0x20 bottom, 2 vertical centre, 0x40 baseline
  private static int drawAlignedString(int font, String text, int anchor) {
    if (text == null) {
      return 0;
    }
    int x = 0;
    int y = 0;
    // The right anchor overrides centring; a left or top anchor keeps 0. For a baseline anchor the
    // offset depends on the font type: native, custom with metrics, or none.
    if ((anchor & 8) != 0) {
      x = 0 + screenWidth;
    } else if ((anchor & 1) != 0) {
      x = 0 + (screenWidth >> 1);
    }
    int baseY;
    int offset;
    if ((anchor & 0x20) != 0) {
      baseY = 0;
      offset = screenHeight;
      y = baseY + offset;
    } else if ((anchor & 2) != 0) {
      baseY = 0;
      offset = screenHeight >> 1;
      y = baseY + offset;
    } else if ((anchor & 0x40) != 0) {
      baseY = 0;
      byte fontType;
      if ((fontType = colors[font][0]) == 0) {
        offset = fonts[font].getBaselinePosition() + colors[font][6];
      } else if (fontType == 1) {
        byte[] fontInfo = colors[font];
        offset = scaleFontMetric(fontAscent(fontInfo)) + fontInfo[3] + colors[font][5];
      } else {
        offset = 0;
      }
      y = baseY + offset;
    }
    return drawString(font, text, x, y, anchor);
  }

  private static long packRect(int x, int y, int width, int height) {
    // Width and height are shifted as int, not long, so each must fit in 16 bits and width << 16
    // must not set the sign bit; for example packRect(10, 20, 30, 40) gives width bits 30 << 16
    // and height 40 in the low word.
    return (long) x << 48 | (long) y << 32 | width << 16 | height;
  }

  static final int rectWidth(long rect) {
    return (int) (rect >> 16) & 0xffff;
  }

  static final int rectHeight(long rect) {
    return (int) rect & 0xffff;
  }

  private static void setGraphics(final Graphics target) {
    AppTHQLoot.graphics = target;
    pending = 0;
    translationX = 0;
    translationY = 0;
    // The bottom frame holds only width and height, 130 each, which restore reads as the parent
    // size of the first pushed frame.
    tileFlags[pending++] = 130;
    screenWidth = 130;
    tileFlags[pending++] = 130;
    screenHeight = 130;
    setClip(AppTHQLoot.graphics, 0, 0, 130, 130);
  }

  private static void endPaint() {
    if (field > 0) {
      // The test text stays on screen only for 2500 ms after the time stored in field; after that,
      // field is cleared so the check stops.
      if (field >= clock.getTime() - 2500) {
        graphics.setColor(PAL_WHITE);
        graphics.fillRect(0, 0, 130, 130);
        graphics.setColor(0);
        graphics.drawString(new StringBuffer().append("TST ").append(buffer2 != null).toString(), 65, 65, 17);
        flushScreen(true);
      } else {
        field = 0;
      }
    }
    // Dropping the Graphics reference means drawing calls after this point need setGraphics again.
    graphics = null;
  }

  private static final void pushTranslationAndClip(final int x, final int y, final int width, final int height, final int offsetX, final int offsetY) {
    // The stack slot order is x, y, offsetX, offsetY, width, height, and restore pops in exactly
    // that reverse order; the stack holds 72 ints with no bounds check.
    tileFlags[pending++] = x;
    tileFlags[pending++] = y;
    tileFlags[pending++] = offsetX;
    tileFlags[pending++] = offsetY;
    tileFlags[pending++] = width;
    AppTHQLoot.screenWidth = width;
    tileFlags[pending++] = height;
    AppTHQLoot.screenHeight = height;
    AppTHQLoot.graphics.translate(x, y);
    // clipRect narrows the existing clip, so a nested area never draws outside its parent.
    clipRect(AppTHQLoot.graphics, 0, 0, width, height);
    translationX += offsetX;
    translationY += offsetY;
  }

  private static void fadeOutMusic(int sound) {
    queueSoundCommand(5, 63, 0, 1000);
  }

  private static void setMusicVolume(int volume) {
    if (channelVolume[1] != volume) {
      int current = channelVolume[1];
      // Going to or from 0 goes through setChannelEnabled so the player is paused or resumed; the
      // volume only marks volumeChanged for other changes.
      if (volume == 0 && current != 0) {
        setChannelEnabled(false, 1);
        channelVolume[1] = volume;
        return;
      }
      if (volume != 0 && current == 0) {
        // The new volume is stored as the saved volume, which setChannelEnabled restores as the
        // channel volume.
        savedVolume[1] = volume;
        setChannelEnabled(true, 1);
        return;
      }
      volumeChanged[1] = true;
      channelVolume[1] = volume;
    }
  }

  private static boolean isAnySoundEnabled() {
    if (!channelEnabled[1] && !channelEnabled[2] && !channelEnabled[0]) {
      return false;
    }
    return true;
  }

  static final boolean isMusicEnabled() {
    return channelEnabled[1];
  }

  private static final void queueSoundCommand(int type, int soundId, int position, int delay) {
    int command = packSoundCommand(type, soundId, position, delay);
    // At most 16 commands are queued; any more are dropped silently.
    if (soundCommandCount < 16) {
      soundCommands[soundCommandCount++] = command;
    }
  }

  // command layout: type in bits 28-31, sound id in bits 22-27, position from bit 15, delay in the low bits
  private static final int packSoundCommand(int type, int soundId, int position, int delay) {
    // The fields are not masked, so soundId must be at most 63 and position must stay below bit
    // 22, or they spill into the next field; 63 is used as the all-sounds id.
    return type << 28 | soundId << 22 | position << 15 | delay;
  }

  private static final void clearSoundCommands(int count, int type, int soundId) {
    for (int index = 0; index < count; index++) {
      // -1 works as a wildcard for either type or id; a matched slot is zeroed rather than
      // removed, so the count does not change.
      if ((type == -1 || (soundCommands[index] & 0xf0000000) >> 28 == type)
          && (soundId == -1 || (soundCommands[index] & 0xfc00000) >> 22 == soundId)) {
        soundCommands[index] = 0;
      }
    }
  }

  private static final void stopAllSounds() {
    // There is only one player, so the loop always inspects slot 0.
    for (int index = 0; index < 1; index++) {
      if (soundPlayers[0] != null && soundPlayers[0].isActive(true)) {
        soundPlayers[0].stop();
      }
    }
    channelSound[1] = -1;
  }

  private static final void executeStopCommand(int command) {
    int soundId = (command & 0xfc00000) >> 22;
    int type;
    // Stop commands use types 4 to 6, so subtracting 4 gives the channel; restartChannel builds
    // them as channel + 4.
    int channel = (type = (command & 0xf0000000) >> 28) - 4;
    for (int index = 0; index < 1; index++) {
      if (soundPlayers[0] != null && soundPlayers[0].isActive(true) && soundPlayers[0].getSound().getChannel() == channel
          && (soundId == 63 || soundPlayers[0].getSound().getId() == soundId)) {
        soundPlayers[0].stop();
      }
    }
    // Channel 0 keeps no current-sound record, so only channels 1 and 2 are cleared.
    if (channel != 0) {
      channelSound[channel] = -1;
    }
  }

  private static void loadAudio() {
    if (!audioLoaded) {
      try {
        InputStream input = instance.getClass().getResourceAsStream(getResourceName("/audio"));
        DataInputStream stream;
        (stream = new DataInputStream(input)).skipBytes(3);
        int count = stream.readUnsignedByte();
        int offset = 4;
        for (int index = 0; index < count; index++) {
          offset++;
          if (stream.readBoolean()) {
            boolean looping = stream.readBoolean();
            int channel = stream.readUnsignedByte();
            int priority = stream.readUnsignedByte();
            int volume = stream.readUnsignedByte();
            boolean preload = stream.readBoolean();
            byte sharedIndex = stream.readByte();
            offset += 6;
            // A sharedIndex other than -1 reuses an earlier entry's data and offset, so that entry
            // must come before this one and have been present.
            int dataIndex = sharedIndex;
            if (sharedIndex == -1) {
              dataIndex = index;
            }
            int dataOffset = offset;
            if (dataIndex != index) {
              dataOffset = soundInfos[dataIndex].getOffset();
            }
            soundInfos[index] = new SoundInfo(index, channel, priority, volume, looping,
                preload, dataIndex, dataOffset);
            // Only entries with their own data carry a length-prefixed block; shared entries have
            // none to skip.
            if (sharedIndex == -1) {
              int length = stream.readInt();
              stream.skipBytes(length);
              offset += length + 4;
            }
          }
        }
        stream.close();
        for (int index = 0; index < 1; index++) {
          soundPlayers[index] = new SoundPlayerImpl();
        }
      } catch (Exception e) {}
      audioLoaded = true;
    }
  }

  private static final byte[] readSoundData(SoundInfo info) {
    try {
      // The stream only moves forward: skipping by offset minus current position requires sounds
      // to be read in ascending offset order, which loadNextSound does by index.
      imageStream.skipBytes(info.getOffset() - streamPos);
      int length;
      byte[] bytes = new byte[length = imageStream.readInt()];
      readFully(imageStream, bytes, 0, length);
      // The 4 covers the int length prefix just read.
      streamPos = info.getOffset() + 4 + length;
      return bytes;
    } catch (Exception e) {
      // A read failure yields null data, and the caller stores it like any other result.
      return null;
    }
  }

  private static final boolean sharesSoundData(int dataIndex, int index) {
    if (soundData[index] == null && soundInfos[index] != null && soundInfos[index].getDataIndex() == dataIndex) {
      return true;
    }
    return false;
  }

  private static boolean loadNextSound() {
    if (audioLoadIndex < 34) {
      boolean required = isSoundRequired(audioLoadIndex);
      // Each call handles one index: its own data if required and missing, plus later entries that
      // share its data.
      boolean loadOwn = soundData[audioLoadIndex] == null && required;
      boolean loadShared = false;
      for (int index = audioLoadIndex + 1; index < 34; index++) {
        if (sharesSoundData(audioLoadIndex, index)) {
          loadShared = true;
          break;
        }
      }
      if (loadOwn || loadShared) {
        Object sound;
        // When only sharers need the data and it is already loaded, it is reused instead of read
        // again.
        if (!loadOwn && (!loadShared || soundData[audioLoadIndex] != null)) {
          sound = soundData[audioLoadIndex];
        } else {
          sound = readSoundData(soundInfos[audioLoadIndex]);
        }
        if (loadOwn) {
          soundData[audioLoadIndex] = sound;
        }
        if (loadShared) {
          for (int index = audioLoadIndex + 1; index < 34; index++) {
            if (sharesSoundData(audioLoadIndex, index)) {
              soundData[index] = sound;
            }
          }
        }
      }
      if (required) {
        // counters[1] counts processed required sounds, even ones whose data was already loaded.
        loadProgress[1]++;
      }
      audioLoadIndex++;
    }
    // Once all 34 are done, the stream is closed and true is returned, and that happens on every
    // later call.
    if (audioLoadIndex == 34) {
      if (imageStream != null) {
        try {
          imageStream.close();
        } catch (Exception e) {}
        imageStream = null;
      }
      return true;
    }
    return false;
  }

  static final void restartChannel(int channel) {
    if (channel != 1 && channel != 2) {
      return;
    }
    int soundId;
    if ((soundId = channelSound[channel]) == -1) {
      return;
    }
    SoundInfo info;
    if ((info = soundInfos[soundId]) == null) {
      return;
    }
    SoundPlayer player;
    if ((player = findPlayingPlayer(soundId)) == null) {
      return;
    }
    int position = player.getPosition();
    // The channel is stopped and the looping sound re-queued at the position it had reached, so a
    // loop resumes where it left off instead of from the start.
    queueSoundCommand(channel + 4, 63, 0, 0);
    if (info.isLooping()) {
      // Play commands use type channel + 1.
      queueSoundCommand(channel + 1, soundId, position, 0);
    }
  }

  private static boolean isSoundRequired(int index) {
    if (soundInfos[index] != null && isBitSet(resourceBit(7, index, 0), currentMask)) {
      return true;
    }
    return false;
  }

  private static final SoundPlayer findPlayingPlayer(int soundId) {
    for (int index = 0; index < 1; index++) {
      SoundPlayer player;
      if ((player = soundPlayers[0]) != null && player.getSound() != null && player.getSound().getId() == soundId && player.isActive(true)) {
        return player;
      }
    }
    return null;
  }

  private static final void setChannelEnabled(boolean enabled, int channel) {
    if (enabled != channelEnabled[channel]) {
      channelEnabled[channel] = enabled;
      if (enabled) {
        if (savedVolume[channel] != 0) {
          channelVolume[channel] = savedVolume[channel];
        } else {
          // With no saved volume, the channel comes back at 1 rather than staying silent while
          // enabled.
          channelVolume[channel] = 1;
        }
        if (channel != 0) {
          for (int index = 0; index < 1; index++) {
            if (soundPlayers[0] != null && soundPlayers[0].getSound() != null && soundPlayers[0].getSound().getChannel() == channel) {
              soundPlayers[0].resume();
              volumeChanged[channel] = true;
            }
          }
          return;
        }
      } else {
        // The volume is kept so that turning the channel back on restores it.
        savedVolume[channel] = channelVolume[channel];
        channelVolume[channel] = 0;
        if (channel == 0) {
          // Channel 0 sounds are stopped through the queue rather than paused, so they do not
          // resume.
          queueSoundCommand(4, 63, 0, 0);
          return;
        }
        for (int index = 0; index < 1; index++) {
          if (soundPlayers[0] != null && soundPlayers[0].getSound() != null && soundPlayers[0].getSound().getChannel() == channel) {
            soundPlayers[0].pause(false);
            volumeChanged[channel] = false;
          }
        }
      }
    }
  }

  private static String getString(int index) {
    if (index < 0) {
      return null;
    }
    return strings[index];
  }

  private static String getEntryText(int index) {
    if (index >= 48) {
      // Indices 48 and up map to dynamic strings starting at 3; lower ones are offset by 8 in the
      // string table.
      return getDynamicString(index + 3 - 48);
    }
    return strings[index + 8];
  }

  private static void indexStrings() {
    try {
      DataInputStream stream;
      (stream = new DataInputStream(instance.getClass()
          .getResourceAsStream(new StringBuffer().append("/loot").append(appName).toString()))).readUnsignedByte();
      stream.readUnsignedByte();
      stream.readUnsignedByte();
      int count = stream.readUnsignedShort();
      // Five header bytes have been read; each stored offset points at a string's length field, so
      // 0 means a string that is not present.
      int offset = 5;
      for (int index = 0; index < count; index++) {
        int stringId = stream.readUnsignedShort();
        offset += 2;
        stringOffsets[stringId] = offset;
        int length = stream.readUnsignedShort();
        stream.skipBytes(length);
        offset += length + 2;
      }
      stream.close();
      return;
    } catch (Exception e) {
      return;
    }
  }

  private static int countStringsToLoad() {
    int count = 0;
    for (int index = 0; index < 177; index++) {
      if (isBitSet(resourceBit(5, index, 0), currentMask)) {
        // Only strings that exist in the file and are not yet loaded count toward the load work.
        if (strings[index] == null && stringOffsets[index] != 0) {
          count++;
        }
      } else {
        // Strings not marked required are released so their memory can be reclaimed.
        strings[index] = null;
      }
    }
    return count;
  }

	private static void openLootStream() {
		if (imageStream == null) {
			imageStream = new DataInputStream(instance.getClass().getResourceAsStream("/loot" + appName));
			streamPos = 0;
			audioLoadIndex = -1;
			seekNextEntry();
		}
	}

    private static boolean readNextEntry() {
        int j = 0;

        while (audioLoadIndex < strings.length && j == 0) {
            try {
                // Skips forward from the current stream position to the entry's offset; this
                // relies on entries being visited in increasing offset order, since a stream
                // cannot seek backwards.
                imageStream.skipBytes(stringOffsets[audioLoadIndex] - streamPos);
                int length = imageStream.readUnsignedShort();
                if (strings[audioLoadIndex] == null) {
                    strings[audioLoadIndex] = imageStream.readUTF();
                    loadProgress[1]++;
                    j = 1;
                } else {
                    imageStream.skipBytes(length);
                }
                // Each entry is a two-byte length followed by that many bytes, so the position
                // after it is offset + 2 + length whether it was read or skipped.
                streamPos = stringOffsets[audioLoadIndex] + 2 + length;
                seekNextEntry();
            } catch (Exception _ex) {
            }
        }

        // Only when every entry has been visited is the stream closed and cleared, so the next
        // call to openLootStream starts again from the first entry.
        if (audioLoadIndex == strings.length) {
            try {
                imageStream.close();
            } catch (Exception exception1) {
            }
            imageStream = null;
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
                            if (colors[font][0] == 1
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
        for (audioLoadIndex++; audioLoadIndex < strings.length && !(intersectsMask(readPackedValue(5, audioLoadIndex, 0), currentMask)
			&& (stringOffsets[audioLoadIndex] != 0)); audioLoadIndex++)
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

            if (colors[font][0] == 1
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
            if (soundPlayers[i] != null && soundPlayers[i].isBusy(true)) {
                busy = true;
                break;
            }
        }

        boolean done = false;

        // No loading is done while a sound channel is busy.
        if (!busy) {
            long now = GameClock.currentTime();

            if (loadState == 1) {
                startTime = now;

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

                    if (outfits[i] != null) {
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
                		byte[] bs = outfits[i];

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

                audioLoadIndex = 0;
                groupPending = true;
                imagesLoaded = missingImages == 0;

                int neededResources = 0;

                for (int j = 0; j < 34; j++) {

                    final boolean needed = isResourceNeeded(j);
                    if (needed) {
                        neededResources++;
                    }

                    if (!needed) {
                        soundData[j] = null;

                        for (int k1 = 0; k1 < 1; k1++) {
							if (soundPlayers[k1] != null && soundPlayers[k1].getResource() != null
									&& soundPlayers[k1].getResource().getIndex() == j) {
								soundPlayers[k1].stop();
								soundPlayers[k1].data = null;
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
                int takeTime = frameDelay;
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
                        if (imageStream == null) {
                            imageStream = new DataInputStream(instance.getClass()
                                    .getResourceAsStream(toAbsolutePath("/audio")));
                        	streamPos = 0;
                            audioLoadIndex = 0;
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
				} while (repeat && (GameClock.currentTime() - now) < takeTime);
			} else if (loadProgress[1] < loadProgress[0])
				loadProgress[1] += (now - startTime) / 10;
			else if (now - startTime >= 1000)
				done = true;
        }

        if (done) {
            loadState = 0;
            errorCode = 67;
            paused = false;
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
			length = data.read(AppTHQLoot.data);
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
					data.readFully(AppTHQLoot.data, 0, size);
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

	// Runs the pending loading steps from the current one on; returns true once loading is finished.
	private static boolean runLoadSteps(boolean resumeOnly) {
		for (int step = loadStep; step < 13; step++) {
			loadStep = step;
			// A step runs only if its bit is set in loadStepFlags. Steps whose bit is clear are
			// passed over.
			if (isBitSet(getFlagIndex(9, step, 0), maskCopy)) {
				boolean done;
				// When resumeOnly is set, only step 6 does work; every other flagged step stalls
				// the loop.
				if (resumeOnly) {
					switch (step) {
						case 6:
							instance.changeState(cursor);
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
								readResource("/levels", 0 + levelIndex(0, cellCount, cellLimit), false);
								int pos = 0;
								byte[] data = AppTHQLoot.data;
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
									counterStack[k] = 0;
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
											int above = tileInfo[cell - mapWidth];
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
											int left = tileInfo[cell - 1];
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
													int linked = setTileDirection(setTileLink(tileInfo[cell - mapWidth], nextDoor), 1);
													tileInfo[cell - mapWidth] = linked;
													nextDoor++;
													break;
												}
											case 33:
												link = getTileLink(tileInfo[cell - mapWidth]);
												break;
											case 34:
												{
													link = nextDoor;
													// Wall 34 has no col guard, so it reads the previous
													// cell, which belongs to the row above when col is
													// 0.
													int linked = setTileDirection(setTileLink(tileInfo[cell - 1], nextDoor), 3);
													tileInfo[cell - 1] = linked;
													nextDoor++;
													break;
												}
											case 35:
												link = getTileLink(tileInfo[cell - 1]);
												break;
											default:
												break;
										}
										if (object >= 115 && object <= 117) {
											// link is a door number here, so doorLocks must hold
											// at least as many entries as there are doors. Objects
											// 115 to 117 give lock values 1 to 3, and anything
											// else clears the lock.
											enabled[link] = (byte) (object - 115 + 1);
										} else {
											enabled[link] = 0;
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
										tileInfo[cell] = kind + (variant << 2) + (objectType << 6) + (subType << 11) + (layer << 16)
												+ (link << 19) + (solid << 28);
									} else {
										tileInfo[cell] = 0;
									}
									blockedCells[cell] = 0;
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
													doorIndex = actor;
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
											blockedCells[cell] = trigger;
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
								dirtyFlag = true;
								backGraphics.setColor(0);
								fillRect(backGraphics, 0, 0, 160, 128);
								scrollTo(cameraPixelX, cameraPixelY);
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
							splashImage = loadImage("/splash-thq-outro.png");
							done = true;
							break;
						case 8:
							loadMenuData();
							done = true;
							break;
						case 9:
							pendingReset = true;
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
					pendingCount--;
					break;
				}
			}
		}
		boolean finished;
		// Loading counts as finished when no flagged steps remain. In resume mode it is also
		// finished once step 12 is reached. loadStep is reset so that the next load starts from
		// the beginning.
		if (finished = (resumeOnly && loadStep == 12) || pendingCount == 0) {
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
		for (boolean loaded = false; audioLoadIndex < imageCount && !loaded; loaded = loadNextImage()) {}
		// The stream is closed and cleared only after the last index, so loading can continue
		// across later calls.
		if (audioLoadIndex == imageCount) {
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
			int group = getImageGroup(audioLoadIndex);
			// Images in one group share a single pixel block in the stream. The block is read only
			// once, so moving to a new group must first get past the old block.
			if (audioLoadIndex != 0 && group != getImageGroup(audioLoadIndex - 1)) {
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
			boolean shared = groupHasLoadedImage(group, audioLoadIndex);
			if (imageNeeded[audioLoadIndex] == 1 && images[audioLoadIndex] == null) {
				groupPending = false;
				int index = audioLoadIndex;
				byte[] info = imageInfo[audioLoadIndex];
				int paletteIndex = (info[0] & 0xff) << 8 | info[1] & 0xff;
				int paletteParam = info[2] & 0xff;
				if (!shared) {
					groupWidth = imageStream.readUnsignedShort();
					groupHeight = imageStream.readUnsignedShort();
					groupPixelsLoaded = true;
					// Pixels are read into the shared resourceBuffer, which must hold groupWidth *
					// groupHeight bytes. A later group load overwrites them.
					groupPixels = data;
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
		audioLoadIndex++;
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
		colors[index] = style;
		fonts[index] = Font.getFont(0, 0, 0);
	}

	private static int drawString(int font, String text, int x, int y, int anchor) {
		Graphics graphics = AppTHQLoot.graphics;
		return drawSubstring(font, graphics, text, 0, text.length(), x, y, anchor);
	}

    /**
     * Toggled between null and 2048 bytes by the 2168 key code.
     */
    /**
     * Both tables hold 177 entries, one for each text string.
     */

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
                    if (g == cursor) {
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
            selectedIndex++;
            fontStep = 0;
            if (selectedIndex >= 5) {
                selectedIndex = -1;
                statusText = null;
                markDirty(true);
                return;
            }
        } while (colors[selectedIndex][0] != 1 || loadImage(getBaseline(colors[selectedIndex]), 0) == null
                || loadImage(getSpacing(colors[selectedIndex]), 0) == null);
        glyphs = animFrames[colors[selectedIndex][13]];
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
        statusText = sb.toString();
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
    private static boolean isKeyPressed2(int keyCode) { if ((heldActions & (1L << keyCode)) > 0L) return true; else return false; }

    private static void clearKeyPressed(int keyCode) {
        heldActions = heldActions & ~(1L << keyCode);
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
        // A key that is down counts as held when it was not yet released or was pressed within
        // 800 ms, and its press time is then returned negated.
        if (isKeyMapped(keyCode) && ((prevTime < prevCode) || ((now - prevCode) < 800))) {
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
            if (isSuspended()) {
                if (keyCode == -4) resume(false);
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
                // pressedActions marks a press this tick, heldActions the held state, and releasedActions a
                // release still pending.
                pressedActions |= (1L << gameAction);
                heldActions |= (1L << gameAction);
                releasedActions &= ~(1L << gameAction);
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
                                    collectedAmount = targetAmount;
                                    refreshScreen();
                                    break;
                                }
                                matched = false;
                                break;

                            case 29555:
                                powerCount = 2000;
                                break;

                            case 34340:
                                if (flagByte == 0) flagByte = 1;
                                for (int i = 0; i < 4; i++) {
                                    for (int r = 0; r < 3; r++) {
                                        for (int c = 0; c < 3; c++) {
                                            markVisited(i, r, c);
                                        }
                                    }
                                }
                                break;

                            case 37750:
                                powerCount = 0;
                                break;

                            default:
                                matched = false;
                                break;
                        }

                        // The active flag stays set once any code has matched.
                        active2 |= matched;
                    }

                    if (cursorIndex == 2168) {
                        // This code toggles the 2048-byte buffer and restarts its timer.
                        if (buffer2 == null) buffer2 = new byte[2048];
                        else buffer2 = null;
                        field = clock.now();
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
            if ((menuItemCount != 0)) {
                int prevRow = activeRow[currentScreen];
                int currRow = prevRow;
                switch (currentScreen) {
                    case 1:
                    case 4:
                    case 8:
                        currRow = wrapIndex(activeRow[currentScreen], menuItemCount, true);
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
                // The same latch as above for game actions: a press recorded in pressedActions is kept
                // in heldActions and only flagged released in releasedActions.
                if ((pressedActions & (1L << gameAction)) != 0L) releasedActions |= (1L << gameAction); else heldActions &= ~(1L << gameAction);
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
            heldActions = 0L;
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

    /**
     * Record stores are named "loot" plus the key. Only record 1 is used. A store that is missing,
     * empty or fails to read falls back to handleCommand(key).
     */
    private static void loadRecords(String key) {
        RecordStore r = null;
        String s;
        s = new StringBuffer().append("loot").append(key).toString();
        try {
            r = RecordStore.openRecordStore(s, false);
            if (r == null) {
                handleCommand(key);
                return;
            }
            if (r.getNumRecords() == 0) {
                r.closeRecordStore();
                handleCommand(key);
                return;
            }
            // The record is read into the shared data buffer, so that buffer must be large enough
            // for the longest layout.
            r.getRecord(1, data, 0);
            if (key.equals("la")) {
                cursor = data[0];
            } else if (key.equals("gd")) {
                int v;
                v = 0;
                active2 = data[v++] != 0;
                flagByte = data[v++];
                boolean channel;
                // The channel state is read before setMusicState and reapplied afterward, so
                // loading the music byte does not change it.
                channel = isChannelActive();
                byte b;
                b = data[v++];
                setMusicState(b);
                setChannelActive(channel, 1);
            } else if (key.equals("gf")) {
                int v;
                int n;
                v = 0;
                // The layout must match saveRecords: 8 bytes per flagsArray entry, then 4 for
                // cheatFlags, then 4 per cost.
                for (n = 0; n < flagsArray.length; n++) {
                    flagsArray[n] = readInt(data, v);
                    v += 4;
                    menuItemsB[n] = readInt(data, v);
                    v += 4;
                }
                cheatFlags = readInt(data, v);
                v += 4;
                for (n = 0; n < costs.length; n++) {
                    costs[n] = readInt(data, v);
                    v += 4;
                }
            }
            r.closeRecordStore();
        } catch (Exception e) {
            // a read that fails after the store was opened still closes it
            if (r != null) {
                try {
                    r.closeRecordStore();
                } catch (Exception e2) {}
            }
            handleCommand(key);
            return;
        }
    }

    /**
     * Writes the same layouts loadRecords reads: "la" is 1 byte, "gd" is 3 bytes, and "gf" is
     * 8*flagsArray.length + 4 + 4*costs.length bytes. Errors are ignored.
     */
    private static void saveRecords(String key) {
        RecordStore r;
        String s;
        int n;
        s = new StringBuffer().append("loot").append(key).toString();
        try {
            n = 0;
            if (key.equals("la")) {
                int v = 0 + 1;
                data[0] = (byte) cursor;
                n = v;
            } else if (key.equals("gd")) {
                int v = 0;
                v = writeByte(data, v, active2 ? 1 : 0);
                v = writeByte(data, v, flagByte);
                v = writeByte(data, v, (byte) channelVolume[1]);
                n = v;
                menuOpen = false;
            } else if (key.equals("gf")) {
                int v = 0;
                for (int i = 0; i < flagsArray.length; i++) {
                    v = writeInt(data, v, flagsArray[i]);
                    v = writeInt(data, v, menuItemsB[i]);
                }
                v = writeInt(data, v, cheatFlags);
                for (int i = 0; i < costs.length; i++) {
                    v = writeInt(data, v, costs[i]);
                }
                n = v;
            }
            r = RecordStore.openRecordStore(s, true);
            // The first save adds record 1; later saves overwrite it.
            if (r.getNumRecords() == 0) {
                r.addRecord(data, 0, n);
            } else {
                r.setRecord(1, data, 0, n);
            }
            r.closeRecordStore();
        } catch (Exception e) {}
    }

    /**
     * Big-endian. The top byte is left signed so the sign of the int is kept.
     */
    private static int readInt(byte[] d, int o) {
        return (d[o++] << 24) | ((d[o++] & 0xFF) << 16) | ((d[o++] & 0xFF) << 8) | (d[o++] & 0xFF);
    }

    /**
     * Big-endian, signed.
     */
    private static short readShort2(byte[] d, int o) {
        return (short) ((d[o] << 8) | (d[o + 1] & 0xFF));
    }

    /**
     * Big-endian, unsigned, from 0 to 65535.
     */
    private static int readUnsignedShort2(byte[] d, int o) {
        return ((d[o] & 0xFF) << 8) | (d[o + 1] & 0xFF);
    }

    private static int writeByte(byte[] d, int o, int v) {
        d[o] = (byte) v;
        return o + 1;
    }

    /**
     * Big-endian. Returns the offset just past the 4 bytes.
     */
    private static int writeInt(byte[] d, int o, int v) {
        d[o++] = (byte) (v >> 24);
        d[o++] = (byte) (v >> 16);
        d[o++] = (byte) (v >> 8);
        d[o++] = (byte) v;
        return o;
    }

    /**
     * Returns index times the sum of the first dim entries of assetSizes[slot]. With sizes
     * {2,1,...}, index 10 and dim 2, the result is 10*2 + 10*1 = 30.
     */
    private static final int computeAssetOffset(int slot, int index, int dim) {
        int off, i;
        off = 0;
        for (i = 0; i < dim; i++) {
            off += index * assetSizes[slot][i];
        }
        return off;
    }

    /**
     * Reads a big-endian value s bytes wide, where s = assetSizes[slot][dim]. Only the first byte
     * is sign-extended, so multi-byte fields come out signed. The field lies past the columns
     * before dim, each assetOffsets[slot] rows long.
     */
    private static int readPackedValue(int slot, int index, int dim) {
        byte[] a;
        int s, off, v;
        a = animations[slot];
        s = assetSizes[slot][dim];
        off = computeAssetOffset(slot, assetData[slot] & 0xFFFF, dim) + index * s;
        v = 0;
        for (int i = 0; i < s; i++) {
            v = (v << 8) | (i > 0 ? (a[off + i] & 0xFF) : a[off + i]);
        }
        return v;
    }

    private static byte[] readFiveBytes(int slot) {
        byte[] a;
        int off;
        byte[] r;
        a = animations[8];
        // Table 8 holds fixed 5-byte records; slot selects the record.
        off = computeAssetOffset(8, assetData[8] & 0xFFFF, 0) + slot * 5;
        r = new byte[5];
        for (int i = 0; i < 5; i++) {
            r[i] = a[off + i];
        }
        return r;
    }

    /**
     * The resource holds a 4-byte header and then entries, each a 2-byte unsigned length followed
     * by that many bytes. A null flags array loads the base set from "/db" into slots from 0.
     * Otherwise the game set from "/dbgame" is loaded into slots from assetCount.
     */
    private static void loadAssets(byte[] flags) {
        int count, baseDst, dataOff;
        String path;
        boolean opened;
        int i;
        if (flags == null) {
            count = assetCount;
            path = "/db";
            baseDst = 0;
        } else {
            count = animIndex;
            path = "/dbgame";
            baseDst = assetCount;
        }
        opened = false;
        dataOff = 4;
        for (i = 0; i < count; i++) {
            boolean need;
            // An asset flag of 0 means the entry is needed for every flag set.
            need = assetFlags[i] == 0 ? true : matchesAssetFlag(assetFlags[i], flags);
            // Entries already loaded are kept. The file is read only once an entry is actually
            // missing.
            if (animations[baseDst + i] == null && need) {
                if (!opened) {
                    readResource(toAbsolutePath(path));
                    opened = true;
                    // skip the entries before the first one needed
                    for (int j = 0; j < i; j++) {
                        dataOff += readUnsignedShort2(data, dataOff) + 2;
                    }
                }
                int n = dataOff;
                byte[] b;
                b = new byte[readUnsignedShort2(data, n)];
                System.arraycopy(data, n + 2, b, 0, b.length);
                animations[baseDst + i] = b;
            } else if (!need) {
                animations[baseDst + i] = null;
            }
            // Once the file is open, the offset must move past every entry, loaded or not, to stay
            // aligned with the next length prefix.
            if (opened) {
                dataOff += readUnsignedShort2(data, dataOff) + 2;
            }
        }
    }

    private static Image loadImage(String path) {
        try {
            Image img;
            img = Image.createImage(path);
            return img;
        } catch (Exception e) {
            return null;
        }
    }

    // Writes an 8-bit palette PNG of the pixel indices into out, turned and mirrored as hm says, and returns its length.
    private static final int writePng(byte[] out, byte[] pixels, int w, int h, byte[] pal, int hm) {
        int pos;
        boolean sw;
        int iw, ih;
        // Rotations 1 and 3 turn the image a quarter, so the output swaps width and height. For
        // example, w=4 and h=2 give iw=2 and ih=4.
        sw = ((hm & 3) == 1 || (hm & 3) == 3);
        iw = sw ? h : w;
        ih = sw ? w : h;
        pos = 0;
        // PNG signature, written as two big-endian words.
        pos = writeInt(out, pos, 0x89504e47);
        pos = writeInt(out, pos, 0x0d0a1a0a);
        // IHDR
        pos = writeInt(out, pos, 13);
        int chunk;
        chunk = pos;
        pos = writeInt(out, pos, 0x49484452);
        pos = writeInt(out, pos, iw);
        pos = writeInt(out, pos, ih);
        // IHDR fields: bit depth 8, colour type 3 (palette), then compression, filter and
        // interlace all 0.
        out[pos++] = 8;
        out[pos++] = 3;
        out[pos++] = 0;
        out[pos++] = 0;
        out[pos++] = 0;
        pos = writeInt(out, pos, (int) crc32(out, chunk, pos - chunk));
        // PLTE
        pos = writeInt(out, pos, pal.length);
        int chunk2;
        chunk2 = pos;
        pos = writeInt(out, pos, 0x504c5445);
        for (int i = 0; i < pal.length; i++) {
            out[pos++] = pal[i];
        }
        pos = writeInt(out, pos, (int) crc32(out, chunk2, pos - chunk2));
        // tRNS: palette entry 0 is transparent
        pos = writeInt(out, pos, 1);
        int chunk3;
        chunk3 = pos;
        pos = writeInt(out, pos, 0x74524e53);
        out[pos++] = 0;
        pos = writeInt(out, pos, (int) crc32(out, chunk3, pos - chunk3));
        byte[] dst;
        // With hm == 0 the caller's pixel array is encoded as is; any other value builds a new w*h
        // buffer, so the input is never changed.
        if (hm == 0) {
            dst = pixels;
        } else {
            int rot = hm & 3;
            dst = new byte[w * h];
            switch (rot) {
                case 1:
                    for (int y = 0; y < h; y++) {
                        for (int x = 0; x < w; x++) {
                            dst[(ih - x - 1) * iw + y] = pixels[y * w + x];
                        }
                    }
                    break;
                case 2:
                    for (int y = 0; y < h; y++) {
                        for (int x = 0; x < w; x++) {
                            dst[(h - y - 1) * w + (w - x - 1)] = pixels[y * w + x];
                        }
                    }
                    break;
                case 3:
                    for (int y = 0; y < h; y++) {
                        for (int x = 0; x < w; x++) {
                            dst[x * iw + (iw - y - 1)] = pixels[y * w + x];
                        }
                    }
                    break;
                default:
                    System.arraycopy(pixels, 0, dst, 0, w * h);
                    break;
            }
            // Bit 8 flips vertically and bit 4 flips horizontally. Both act on the already rotated
            // buffer, so they use iw and ih rather than w and h.
            if ((hm & 8) != 0) {
                int hh;
                hh = ih >> 1;
                for (int x = 0; x < iw; x++) {
                    for (int y = 0; y < hh; y++) {
                        int a, b;
                        byte t;
                        a = y * iw + x;
                        b = (ih - y - 1) * iw + x;
                        t = dst[a];
                        dst[a] = dst[b];
                        dst[b] = t;
                    }
                }
            }
            if ((hm & 4) != 0) {
                int hw;
                hw = iw >> 1;
                for (int y = 0; y < ih; y++) {
                    for (int x = 0; x < hw; x++) {
                        int a, b;
                        byte t;
                        a = y * iw + x;
                        b = y * iw + iw - x - 1;
                        t = dst[a];
                        dst[a] = dst[b];
                        dst[b] = t;
                    }
                }
            }
        }
        // IDAT: one stored zlib block, each row led by filter byte 0
        int len;
        // Each row gets one extra filter byte. A 16x16 image gives len = 256 + 16 = 272. The
        // stored block's length field is 16 bits, so len must stay at or below 65535 for a single
        // block to hold it.
        len = iw * ih + ih;
        // The 11 extra bytes are the 2-byte zlib header, the 5-byte stored-block header and the
        // 4-byte Adler-32 trailer.
        pos = writeInt(out, pos, len + 11);
        int chunk4;
        chunk4 = pos;
        pos = writeInt(out, pos, 0x49444154);
        out[pos++] = 0x78;
        out[pos++] = (byte) 0xda;
        // 0x01 marks a final stored (uncompressed) block. It is followed by the length in
        // little-endian order and then its one's complement.
        out[pos++] = 0x01;
        out[pos++] = (byte) len;
        out[pos++] = (byte) (len >>> 8);
        out[pos++] = (byte) ((len ^ 0xffff) & 0xff);
        out[pos++] = (byte) (((len >>> 8) ^ 0xffff) & 0xff);
        {
            int start;
            start = pos;
            for (int y = 0; y < ih; y++) {
                out[pos++] = 0;
                System.arraycopy(dst, y * iw, out, pos, iw);
                pos += iw;
            }
            // Adler-32 of the stored bytes
            int n, o2;
            n = pos - start;
            adlerInit = 1;
            adlerSum1 = adlerInit & 0xFFFF;
            adlerSum2 = adlerInit >>> 16;
            o2 = start;
            while (n > 0) {
                int cnt;
                // 5552 is the largest run that can be summed before the 32-bit sums could
                // overflow. The sums are reduced modulo 65521, the Adler-32 prime, after each run.
                cnt = n < 0x15b0 ? n : 0x15b0;
                n -= cnt;
                while (--cnt >= 0) {
                    adlerSum1 += out[o2++] & 0xFF;
                    adlerSum2 += adlerSum1;
                }
                adlerSum1 %= 0xfff1;
                adlerSum2 %= 0xfff1;
            }
        }
        // The Adler-32 trailer is sum2 in the high half and sum1 in the low half.
        pos = writeInt(out, pos, (int) ((((long) adlerSum2) << 16) | adlerSum1));
        // Each chunk's CRC covers its type and data but not its length field, so it starts at the
        // offset saved before the type was written.
        pos = writeInt(out, pos, (int) crc32(out, chunk4, pos - chunk4));
        // IEND
        pos = writeInt(out, pos, 0);
        int chunk5;
        chunk5 = pos;
        pos = writeInt(out, pos, 0x49454e44);
        pos = writeInt(out, pos, (int) crc32(out, chunk5, pos - chunk5));
        return pos;
    }

    /**
     * Logical keys 0–4 are game actions and also accept the raw key of the same number. Keys 5–16
     * are the phone keys 0–9, * and #.
     */
    private static boolean isKeyPressed(int k) {
        switch (k) {
            case 0:
                return isKeyPressed2(1) || isKeyMapped(1);
            case 1:
                return isKeyPressed2(6) || isKeyMapped(6);
            case 2:
                return isKeyPressed2(2) || isKeyMapped(2);
            case 3:
                return isKeyPressed2(5) || isKeyMapped(5);
            case 4:
                return isKeyPressed2(8) || isKeyMapped(8);
            case 5:
                return isKeyMapped('0');
            case 6:
                return isKeyMapped('1');
            case 7:
                return isKeyMapped('2');
            case 8:
                return isKeyMapped('3');
            case 9:
                return isKeyMapped('4');
            case 10:
                return isKeyMapped('5');
            case 11:
                return isKeyMapped('6');
            case 12:
                return isKeyMapped('7');
            case 13:
                return isKeyMapped('8');
            case 14:
                return isKeyMapped('9');
            case 15:
                return isKeyMapped('*');
            case 16:
                return isKeyMapped('#');
            default:
                break;
        }
        return false;
    }

    /**
     * The same key mapping as isKeyPressed, applied to a single key code. 48–57, 42 and 35 are the
     * character codes of '0'–'9', '*' and '#'.
     */
    private static boolean matchesKey(int k, int code) {
        switch (k) {
            case 0:
                return 1 == toGameAction(code) || 1 == code;
            case 1:
                return 6 == toGameAction(code) || 6 == code;
            case 2:
                return 2 == toGameAction(code) || 2 == code;
            case 3:
                return 5 == toGameAction(code) || 5 == code;
            case 4:
                return 8 == toGameAction(code) || 8 == code;
            case 5:
                return 48 == code;
            case 6:
                return 49 == code;
            case 7:
                return 50 == code;
            case 8:
                return 51 == code;
            case 9:
                return 52 == code;
            case 10:
                return 53 == code;
            case 11:
                return 54 == code;
            case 12:
                return 55 == code;
            case 13:
                return 56 == code;
            case 14:
                return 57 == code;
            case 15:
                return 42 == code;
            case 16:
                return 35 == code;
            default:
                break;
        }
        return false;
    }

    private static boolean pressKey(int k) {
        switch (k) {
            case 0:
                clearKeyPressed(1);
                clearKeyMapped(1);
                break;
            case 1:
                clearKeyPressed(6);
                clearKeyMapped(6);
                break;
            case 2:
                clearKeyPressed(2);
                clearKeyMapped(2);
                break;
            case 3:
                clearKeyPressed(5);
                clearKeyMapped(5);
                break;
            case 4:
                clearKeyPressed(8);
                clearKeyMapped(8);
                break;
            case 5:
                clearKeyMapped('0');
                break;
            case 6:
                clearKeyMapped('1');
                break;
            case 7:
                clearKeyMapped('2');
                break;
            case 8:
                clearKeyMapped('3');
                break;
            case 9:
                clearKeyMapped('4');
                break;
            case 10:
                clearKeyMapped('5');
                break;
            case 11:
                clearKeyMapped('6');
                break;
            case 12:
                clearKeyMapped('7');
                break;
            case 13:
                clearKeyMapped('8');
                break;
            case 14:
                clearKeyMapped('9');
                break;
            case 15:
                clearKeyMapped('*');
                break;
            case 16:
                clearKeyMapped('#');
                break;
            default:
                break;
        }
        return false;
    }

    // Combines the keys of one input group into a bit mask.
    static int keyMask(int group) {
        switch (group) {
            case 0:
                return (isKeyPressed(0) ? 1 : 0) | (isKeyPressed(7) ? 1 : 0) | (isKeyPressed(1) ? 1 << 2 : 0)
                        | (isKeyPressed(13) ? 1 << 2 : 0) | (isKeyPressed(2) ? 1 << 3 : 0) | (isKeyPressed(9) ? 1 << 3 : 0)
                        | (isKeyPressed(3) ? 1 << 1 : 0) | (isKeyPressed(11) ? 1 << 1 : 0);
            case 1:
                return (isKeyPressed(4) ? 1 : 0) | (isKeyPressed(10) ? 1 : 0);
            case 2:
                return (isKeyPressed(0) ? 1 : 0) | (isKeyPressed(3) ? 1 << 1 : 0) | (isKeyPressed(1) ? 1 << 2 : 0)
                        | (isKeyPressed(2) ? 1 << 3 : 0) | (isKeyPressed(7) ? 1 : 0) | (isKeyPressed(11) ? 1 << 1 : 0)
                        | (isKeyPressed(13) ? 1 << 2 : 0) | (isKeyPressed(9) ? 1 << 3 : 0);
            case 3:
                return (isKeyPressed(4) ? 1 : 0) | (isKeyPressed(10) ? 1 : 0);
            case 4:
                return (isKeyPressed(4) ? 1 : 0) | (isKeyPressed(10) ? 1 : 0);
            default:
                return 0;
        }
    }

    private static int keyMaskFor(int slot, int code) {
        return (matchesKey(4, code) ? 1 : 0) | (matchesKey(10, code) ? 1 : 0);
    }

    /**
     * Clears the same keys that keyMask reads for each group. The two lists must be kept in step.
     */
    private static void applyKeyMask(int group) {
        switch (group) {
            case 0:
                pressKey(0);
                pressKey(7);
                pressKey(1);
                pressKey(13);
                pressKey(2);
                pressKey(9);
                pressKey(3);
                pressKey(11);
                return;
            case 1:
                pressKey(4);
                pressKey(10);
                return;
            case 2:
                pressKey(0);
                pressKey(3);
                pressKey(1);
                pressKey(2);
                pressKey(7);
                pressKey(11);
                pressKey(13);
                pressKey(9);
                return;
            case 3:
                pressKey(4);
                pressKey(10);
                return;
            case 4:
                pressKey(4);
                pressKey(10);
                return;
            default:
                return;
        }
    }

    private static boolean isGameOver() {
        return currentScreen == 11;
    }

    /**
     * On the first call appName is still null, so fonts and strings are not reloaded yet. Later
     * calls reload them and drop every cached label.
     */
    private void changeLanguage(int index) {
        boolean first;
        first = appName == null;
        setLanguageIndex(index);
        saveRecords("la");
        if (!first) {
            loadFontData();
            loadStringTable();
            for (int i = 0; i < 177; i++) {
                strings[i] = null;
            }
            System.gc();
            textsLoaded = countLoadedStrings() == 0;
        }
    }

    private static String getLocalizedString(int id) {
        int idx;
        // Column order in localizedStrings follows "en,de,es,fr,it". Before any language is set,
        // column 0 is used.
        idx = (appName == null) ? 0 : indexOfToken("en,de,es,fr,it", appName);
        return fieldAt(localizedStrings[id], idx, ',');
    }

    private static String[] getLanguageNames() {
        String langs;
        String[] res;
        langs = "English,Deutsch,Español,Français,Italiano";
        res = new String[glyphCount];
        for (int i = 0; i < res.length; i++) {
            int idx;
            idx = indexOfToken("en,de,es,fr,it", fieldAt(langList, i, ','));
            res[i] = fieldAt(langs, idx, ',');
        }
        return res;
    }

    private static int indexOfToken(String list, String token) {
        int num;
        num = countTokens(list);
        for (int i = 0; i < num; i++) {
            String t;
            t = fieldAt(list, i, ',');
            if (t.equals(token)) {
                return i;
            }
        }
        return -1;
    }

    private static int countTokens(String s) {
        int idx, n;
        idx = -1;
        n = 0;
        do {
            idx = s.indexOf(",", idx + 1);
            if (idx != 0) {
                n++;
            }
        } while (idx != -1);
        return n;
    }

    private static void detectLanguage() {
        String lang;
        lang = getDeviceLocale();
        // With no supported locale, cursor is set to -1 so the language can be chosen later.
        if (lang != null) {
            for (int i = 0; i < glyphCount; i++) {
                String l;
                l = fieldAt(langList, i, ',');
                if (l.equals(lang)) {
                    setLanguageIndex(i);
                    return;
                }
            }
        }
        // no matching language
        cursor = -1;
    }

    private static String getDeviceLocale() {
        String lang;
        lang = null;
        try {
            lang = System.getProperty("microedition.locale");
        } catch (Exception e) {}
        if (lang != null && !lang.equals("")) {
            int idx;
            // Keeps only the language part of tags like "de-DE" or "fr_FR".
            idx = lang.indexOf('-');
            if (idx == -1) {
                idx = lang.indexOf('_');
            }
            if (idx != -1) {
                lang = lang.substring(0, idx);
            }
            if (!lang.equals("")) {
                if ("en,de,es,fr,it".indexOf(lang) != -1) {
                    if (lang.equals("ml")) {
                        lang = "en";
                    }
                    return lang;
                }
            }
        }
        return null;
    }

    /**
     * Out-of-range indices wrap: -1 becomes the last language and glyphCount becomes 0.
     */
    private static void setLanguageIndex(int idx) {
        if (idx < 0) {
            idx = glyphCount - 1;
        }
        if (idx >= glyphCount) {
            idx = 0;
        }
        cursor = idx;
        appName = fieldAt(langList, cursor, ',');
    }

    private static void saveClip(Graphics g) {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
    }

    private static void restoreClip(Graphics g) {
        setClip(g, clipX, clipY, clipWidth, clipHeight);
    }

    private static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    private static void clipRect(Graphics g, int x, int y, int w, int h) {
        // The clip is always taken from the origin, so x and y have no effect.
        g.clipRect(0, 0, w, h);
    }

    private static void fillRectIfVisible(Graphics g, int x, int y, int w, int h) {
        // Zero or negative sizes draw nothing.
        if (w > 0 && h > 0) {
            g.fillRect(x, y, w, h);
        }
    }

    private static void drawHLine(Graphics g, int x1, int y1, int x2) {
        g.drawLine(x1, y1, x2, y1);
    }

    private static void drawVLine(Graphics g, int x1, int y1, int y2) {
        g.drawLine(x1, y1, x1, y2);
    }

    /*
     Reads the current screen's cell from table 0: the low byte must be 1
     for an entry cell, and the next byte is the index into entries.
    */
    private static Cursor getCurrentEntry() {
        int cell, kind, idx;
        cell = readPackedValue(0, currentScreen, 2);
        kind = cell & 0xFF;
        if (kind != 1) {
            return null;
        }
        idx = (cell >> 8) & 0xFF;
        return entries[idx];
    }

    private static void setEntry(Cursor e, int idx, long value, int x, int y, int ignored) {
        e.setup(value, x, y, 12);
        entries[idx] = e;
    }

    // Draws the text from x = 0; the x argument is not used.
    private static void drawText(Graphics g, int x, int y, int w, int h, String txt, int lineH, int offset, int align) {
        drawWrappedText(g, 0, y, w, h, txt, lineH, offset, align, true);
    }

    // Clip rectangles, six ints per entry; clipDepth is the fill level.
    // Character count of each laid out line, -1 after the last one.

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
            updateAlignTag(text, offset + length - 2);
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
            if (font < 5 && colors[font][0] == 1) {
                letterSpacing = colors[font][14];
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
                if ((fontType = colors[font][0]) != 0 && fontType == 1) {
                    byte table = colors[font][13];
                    offset = glyphOffset(colors[font], animFrames[table], ch);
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
                            if (++pos < length) {
                                ch = text.charAt(pos);
                            }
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
                    rectWidth((depth = pending) < 6 ? packRect(0, 0, 130, 130)
                            : packRect(tileFlags[depth - 6], tileFlags[depth - 5], tileFlags[depth - 2],
                                    tileFlags[depth - 1])));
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

    private static Cursor createRequest() {
        Cursor request = new Cursor(0);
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
        switch (currentScreen) {
            case 13:
                return selectionMenu13;
            case 19:
                return cursor;
            case 22:
                return cellCount;
            case 23:
                return cellLimit;
            case 29:
                return aboutPage;
            default:
                return activeRow[currentScreen];
        }
    }

    private static void setMenuValue(int value) {
        int previous = getMenuValue();
        switch (currentScreen) {
            case 13:
                selectionMenu13 = value;
                break;
            case 19:
                cursor = value;
                break;
            case 22:
                cellCount = value;
                break;
            case 23:
                cellLimit = value;
                break;
            case 29:
                aboutPage = value;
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
        switch (currentScreen) {
            case 13:
                return 4;
            case 19:
                return glyphCount;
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
        switch (currentScreen) {
            case 22:
                if (checkItem(0, index, 0)) {
                    return 2;
                }
                return 1;
            case 23:
                if (checkItem(0, cellCount, index)) {
                    return 2;
                }
                return 1;
            default:
                if (getItemType(index) == 27) {
                    // The high bit flags a toggle item; the low bits hold its current value.
                    return 0x10000000 | channelVolume[1];
                }
                return 0;
        }
    }

    private static String getMenuItemText(int index) {
        switch (currentScreen) {
            case 13:
                return getString(index + 73);
            case 19:
                return getNameList()[index];
            case 22:
                return getString(index + 98);
            case 23:
                return formatItem(lookupItem(0, cellCount, index), -1);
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
                        gameStarted = true;
                        invalidate();
                        break;
                    }
                case 4:
                    // Render loop. It keeps running until slot 4 no longer holds this thread, and
                    // targets frameDuration ms per frame with at least 10 ms between frames.
                    while (!isStopped(4)) {
                        long frameStart = GameClock.currentTime();
                        canvas.repaint();
                        long paintEnd;
                        int elapsed = (int) ((paintEnd = GameClock.currentTime()) - frameStart);
                        int wait = maxInt(10, frameDelay - elapsed);
                        do {
                            Thread.yield();
                        } while (GameClock.currentTime() - paintEnd < wait);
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
        synchronized (lock) {
            clock.stop();
            clearWorker(4);
            // Until loading finishes there is no state to save, so shutdown stops after halting
            // the device and the render loop.
            if (!gameStarted) {
                return;
            }
            shutdownGame();
            saveState(7, 63, 0, 0);
            exiting = true;
            exitApp();
            return;
        }
    }

    @Override
    public void startApp() {
        // Setup runs under the shared lock, so waitLock and suspendGame block until startApp has
        // finished.
        synchronized(lock) {
            // Only the first start runs the setup; a later startApp after a pause sees STATE_MEDIA
            // and does nothing, so resources are not reloaded.
            if (gameState == STATE_INIT) {
                gameState = STATE_MEDIA;
                instance = this;
                display = Display.getDisplay(this);
                canvas = new GameCanvas();

                // Each entry lists one phrase per language, separated by commas, in the same
                // language order in every entry; a translation must not contain a comma itself.
                localizedStrings[0] = "Game suspended,Spiel unterbrochen,Partida suspendida,Jeu interrompu,Gioco sospeso";
                localizedStrings[1] = "Enable Sounds?,Ton an?,¿Activar sonido?,Activer le son ?,Abilitare il suono?";
                localizedStrings[2] = "Loading,Laden,Cargando,Chargement,Caricamento";
                localizedStrings[3] = "Select,Wählen,Selec.,Sélect.,Selez.";
                localizedStrings[4] = "Exit,Been.,Salir,Quit.,Esci";
                localizedStrings[5] = "Continue,Weiter,Continúa,Contin.,Continua";
                localizedStrings[6] = "Yes,Ja,Sí,Oui,Sì";
                localizedStrings[7] = "No,Nein,No,Non,No";
                localizedStrings[8] = "More,Mehr,Más,Plus,Altro";
                localizedStrings[9] = "Back,Zurück,Atrás,Retour,Ind.";
                localizedStrings[10] = "Accept,Akzept,Aceptar,Accepter,Accetta";
                localizedStrings[11] = "Start,Start,Com.,Lancer,Avvia";
                localizedStrings[12] = "The game is not playable in this mode. Please rotate your display.,In diesem Format ist das Spiel nicht spielbar. Bitte das Bildschirmformat wechseln.,No es posible jugar en este modo. Por favor cambia a vista normal.,Le jeu ne fonctionne pas dans ce mode. Basculer l'affichage S.V.P.,Non è possibile usare il gioco in questa modalità. Ruota lo schermo per continuare.";
                // Entries 13 to 16 hold ordinal suffixes, in the same language order as the
                // phrases above.
                localizedStrings[13] = "st,.,º,er,º";
                localizedStrings[14] = "nd,.,º,e,º";
                localizedStrings[15] = "rd,.,º,e,º";
                localizedStrings[16] = "th,.,º,e,º";

                initColorFont(1, 27302);
                initColorFont(2, PAL_WHITE);
                // Fills data with the metadata file parsed below, so it must come before the
                // parsing loop.
                readResource(toAbsolutePath("/dbmeta"));

                // Metadata layout: two counts, then per entry a length-prefixed
                // byte block and a big-endian short, then one flag byte per entry.
                int i = 3;
                // Metadata bytes are read unsigned (& 0xFF), so each count is 0..255 and index 3
                // is where the counts start; the earlier bytes are skipped.
                assetCount = data[i++] & 0xFF;
                animIndex = data[i++] & 0xFF;
                // Both groups share one table: entries 0..assetCount-1 come first, then animIndex
                // more, so total sizes every per-entry array below.
                int total = assetCount + animIndex;
                assetSizes = new byte[total][];
                assetData = new short[total];
                for (int n = 0; n < total; ++n) {
                    // The length byte is unsigned, so an entry holds 0..255 bytes; a zero length
                    // gives an empty array and the short follows at once.
                    byte[] entry = new byte[data[i++] & 0xFF];

                    for (int j = 0; j < entry.length; ++j) {
                        entry[j] = data[i++];
                    }
                    assetSizes[n] = entry;
                    // High byte first: bytes 0x01 0x2C give 300; a high byte of 0x80 or more comes
                    // out negative after the cast to short.
                    assetData[n] = (short) (((data[i++] & 0xFF) << 8) | (data[i++] & 0xFF));
                }

                // Flags follow all entries, one per entry in the same order, so reading them
                // depends on the loop above having consumed every block exactly.
                assetFlags = new byte[total];
                for (int n = 0; n < total; ++n) {
                    assetFlags[n] = data[i++];
                }
                // Only sized here; the slots stay null until filled later.
                animations = new byte[total][];

                // Runs after the metadata tables exist, with no source bytes passed in.
                loadAssets((byte[]) null);
                resume(true);
                display.setCurrent(canvas);
                // Clears before the table entries below are set, so only the listed bits remain
                // set afterwards.
                clearMarks();

                (bitmaskTable[1])[0] = 64;
                (bitmaskTable[1])[1] = 1;
                (bitmaskTable[1])[2] = 4;
                (bitmaskTable[1])[3] = 8;
                (bitmaskTable[1])[5] = 6;
                (bitmaskTable[2])[0] = 24;
                (bitmaskTable[3])[0] = 1;
                (bitmaskTable[4])[0] = 64;
                (bitmaskTable[4])[1] = 4;
                (bitmaskTable[4])[3] = -64;
                (bitmaskTable[4])[4] = -13;
                (bitmaskTable[4])[5] = 16;
                (bitmaskTable[8])[0] = 64;
                (bitmaskTable[8])[2] = 6;
                (bitmaskTable[8])[3] = 14;
                (bitmaskTable[8])[4] = 64;
                (bitmaskTable[8])[5] = 8;
                (bitmaskTable[10])[0] = 1;
                (bitmaskTable[10])[2] = 1;
                (bitmaskTable[11])[6] = 3;
                (bitmaskTable[13])[1] = 1;
                (bitmaskTable[13])[2] = 8;
                (bitmaskTable[15])[1] = 1;
                (bitmaskTable[16])[0] = 24;
                (bitmaskTable[17])[0] = 1;
                (bitmaskTable[18])[0] = 24;
                (bitmaskTable[19])[0] = 64;
                (bitmaskTable[19])[1] = 1;
                (bitmaskTable[22])[0] = 64;
                (bitmaskTable[22])[1] = 1;
                (bitmaskTable[23])[0] = 64;
                (bitmaskTable[23])[1] = 1;
                (bitmaskTable[24])[0] = 1;
                (bitmaskTable[25])[0] = 1;
                (bitmaskTable[27])[7] = 1;
                (bitmaskTable[30])[1] = 1;
                (bitmaskTable[31])[0] = 24;
                (bitmaskTable[37])[0] = 1;
                (bitmaskTable[37])[1] = 32;
                (bitmaskTable[37])[2] = 64;
                (bitmaskTable[38])[0] = 1;
                (bitmaskTable[39])[0] = 24;
                (bitmaskTable[41])[2] = 33;
                (bitmaskTable[44])[2] = 16 | 1;
                (bitmaskTable[47])[6] = 24;
                (bitmaskTable[50])[1] = 1;
                (bitmaskTable[51])[1] = 1;
                (bitmaskTable[52])[0] = 24;
                (bitmaskTable[59])[0] = 1;
                (bitmaskTable[61])[0] = 1;
                (bitmaskTable[62])[0] = 1;
                (bitmaskTable[64])[0] = 1;
                (bitmaskTable[67])[0] = 1;
                (bitmaskTable[68])[0] = 1;

                setScreen(12, false);
            }
        }
    }

    private static final void renderIntro() {
        if (isBusy()) {
            drawPackedSprite(8519810L, 0, 0);
            setDrawColor(16777215);
            restoreState();
        }
    }

    private static void showMessageDialog() {
        drawGoal(false, null, null, false, false);
    }

    /**
     * Draws the right and left softkey labels, either the given texts or the
     * current default ones.
     */
    private static boolean drawGoal(boolean useGiven, String rightText, String leftText, boolean highlighted, boolean fitToFont) {
        // The same slot-1 font measures and draws the labels, so widths match the drawn text.
        int font = toSlotIndex(true);
        String right;
        String left;
        if (useGiven) {
            right = rightText;
            left = leftText;
        } else {
            right = getRightSoftkeyText();
            left = getLeftSoftkeyText();
        }
        int height = 0;
        if (fitToFont) {
            // Two pixels of padding above the font height; boxes are never shorter than 16.
            height = getFontHeight(font) + 2;
        }
        if (left != null) {
            int width = getTextWidth(font, left) + 12;
            int boxHeight = max(height, 16);
            // With a box taller than 16 the top moves up so the bottom stays at 129: a 20 pixel
            // box starts at 109.
            drawLabel(highlighted, packCoords(2, min(0, 16 - boxHeight) + 113, width, boxHeight), left);
        }
        if (right != null) {
            int width = getTextWidth(font, right) + 12;
            int boxHeight = max(height, 16);
            // Right label is placed flush with x 128, so its left edge moves left as the text
            // grows.
            drawLabel(highlighted, packCoords(128 - width, min(0, 16 - boxHeight) + 113, width, boxHeight), right);
        }
        return false;
    }

    private static boolean drawLabel(boolean highlighted, long area, String text) {
        drawPackedSprite(area, 0, 0);
        drawFrame(false);
        drawText(toSlotIndex(true), text, 3);
        restoreState();
        return false;
    }

    private static final boolean drawWipeTransition(long l, long l1, int i, boolean z) {
        drawPackedSprite(l, 0, i);
        Graphics g1 = graphics;
        drawPackedSprite(l1, 0, 0);
        int k = screenWidth / 2;
        // z starts at the top row and grows downward; otherwise it starts at the bottom row and
        // grows upward.
        int l2 = z ? 0 : screenHeight - 1;
        // the low 16 bits of the packed area give the number of rows
        int rows = (int) l1 & 0xffff;
        for (int row = 0; row < rows; ++row) {
            // Row n spans 2n+1 pixels centred on the middle, so the drawn shape widens by one
            // pixel per side each row.
            int j1 = row << 1;
            int k1 = k - row;
            int dy = z ? row : -row;
            g1.setColor(2202329);
            drawHLine(g1, k1, l2 + dy, k1 + j1);

            // Row 0 is a single pixel, so no inner line fits inside it.
            if (row > 0) {
                g1.setColor(29106);
                drawHLine(g1, k1 + 1, l2 + dy, k1 + j1 - 1);
            }
        }

        // Two drawPackedSprite calls were made, so the state is restored twice to unwind both.
        restoreState();
        restoreState();
        return false;
    }

    private static final void drawFrame(boolean highlighted) {
        Graphics g = graphics;
        // Body colour depends on highlighting; corner pixels are left out of the top and bottom
        // lines to round them.
        g.setColor(highlighted ? 29106 : 10479103);

        drawHLine(g, 1, 0, screenWidth - 2);
        fillRectIfVisible(g, 0, 1, screenWidth, screenHeight - 2);
        drawHLine(g, 1, screenHeight - 1, screenWidth - 2);

        // Highlighted frames fill the four corners with a separate colour.
        if (highlighted) {
            g.setColor(6405867);
            drawHLine(g, 0, 0, 0);
            drawHLine(g, 0, screenHeight - 1, 0);
            drawHLine(g, screenWidth - 1, 0, screenWidth - 1);
            drawHLine(g, screenWidth - 1, screenHeight - 1, screenWidth - 1);
        }
    }

    private static int toSlotIndex(boolean active) {
        // true maps to slot 1 and false to slot 2, matching the two fonts set in startApp.
        return active ? 1 : 2;
    }

    private void loadSplash() {
        switch (phase) {
            case 0: splashImage = loadImage("/splash-thq.png"); break;
            default: break;
        }
        // Time is stored even when no image loads, so the splash timer starts for every phase.
        splashTicks = clock.getTime();
    }

    private void releaseSplash() {
        switch (phase) {
            case 0: splashImage = null; return;
            case 1: splashImage = null; break;
            default: break;
        }
    }

    @Override
    protected void pauseApp() {
        synchronized(lock) {
            suspend();
        }
    }

    /**
     * Empty block only waits until any holder of the lock, such as startApp, has finished.
     */
    static final void waitLock() {
        synchronized(lock) {
        }
    }

    static final void suspendGame() {
        synchronized(lock) {
            suspend();
        }
    }

    // Engine loop states
    
    
    // ---- Game Lifecycle & Pause/Resume ----
    
    /**
     * True while the engine is suspended.
     */
    private static boolean isSuspended() { return gameState == EngineSuspended; }
    
    /**
     * Resumes the suspended engine.
     */
    private static void resume(boolean hidden) {
		// The held actions and the key map are reset on every resume request, even when the engine
		// already runs.
		heldActions = 0;
		
		clearKeyMap();
		
		if (gameState == EngineSuspended) {
			gameState = EngineRunning;
			clock.start();
			// Worker 4 runs only while the engine runs. suspend clears it again.
			startWorker(4);
			forceKeyCheck = false;
			
			for (int i = 0; i < 1; i++) {
				if (soundPlayers[i] != null) soundPlayers[i].resume();
			}
			
			markDirty(true);
			canvas.repaint();
		}
		
	}
    
    /**
     * Suspends the running engine.
     */
    private static void suspend() {
		// Once exiting is set, the engine is never suspended again.
		if (exiting) return;
				
		if (gameState == EngineRunning) {
			gameState = EngineSuspended;
			
			heldActions = 0;
			
			clearKeyMap();
			
			// Makes the first loop pass after a resume re-read the keys.
			forceKeyCheck = true;
			for (int i = 0; i < 1; i++) {
				if (soundPlayers[i] != null) soundPlayers[i].pause(true);
			}
			markDirty(true);
			
			clock.pause();
			clearWorker(4);
			
			canvas.repaint();
		}
	}
    
    /**
     * Returns the clock's current time.
     */
    final static int getTime() {
		return clock.elapsed();
	}
    
    
    /**
     * Determines the time left of the current screen's budget.
     */
    private static int getRemaining() {
		// The result is capped by the whole budget length. It counts up from the start of the
		// screen rather than down.
		return min(clock.elapsed() - screenStart, budget - screenStart);
	}
    
    
    /**
     * Determines the display name of the current left command key.
     * @return The localized string name of the left command key, or null if not defined
     */
    private static String getLeftKeyName() {
		int commandIndex = keyMap[0];
		// keyMap slot 5 is the fallback for the left key, and -128 marks an unbound slot.
		if (commandIndex == -128) commandIndex = keyMap[5];
		if (commandIndex == -128) return null;
		return getLocalizedString2(commandIndex);
	}
    
    /**
     * Determines the display name of the current right command key.
     * @return The localized string name of the right command key, or null if not defined
     */
    private static String getRightKeyName() {
		int commandIndex = keyMap[1];
		// keyMap slot 3 is the fallback for the right key.
		if (commandIndex == -128) commandIndex = keyMap[3];
		if (commandIndex == -128) return null;
		return getLocalizedString2(commandIndex);
	}
    
    
    private static boolean pressKey2(int k) {
    	int keyCode = keyMap[k];
    	if (keyCode == -128) return false;
    	handleKey(keyCode);
    	return true;
    }
    
    
    private static void queueKey(int i) {
		activeRow[currentScreen] = i;
		markDirty(false);
	}
    
    private static int getMenuStringId(int keyCode) {
		// Indexes at or beyond pendingCount read as unbound (-128) rather than reading past the
		// end of the filled entries.
		if (menuItemCount <= keyCode) return -128;
		return menuStringIds[keyCode];
	}
    
    /**
     * Schedules a repaint.
     * @param cache also raises the secondary dirty flag
     */
    static final void markDirty(boolean cache) {
		dirty = true;
		// The secondary flag stays set until something else clears it. A later call with false
		// does not lower it.
		dirty2 = cache || dirty2;
	}
    
    private static boolean isBusy() {
		return loaded || isSuspended();
	}
    
    
    
    /**
     * Transitions the state machine to the requested screen.
     * @param nextScreen the destination screen constant
     * @param keepPrevious true to clear the back link of the current screen instead of recording one
     */
    private static final void setScreen(int nextScreen, boolean keepPrevious) {
		int prevScreen = currentScreen;
		
		// Update navigation screen stack
		if (!keepPrevious) {
			int m;
			// The target is already on the back-stack, so this is a return: the links from the
			// current screen back to the target are cleared, which prevents loops in the chain.
			if (links[nextScreen] != 0) {
				m = prevScreen;
				while (m != nextScreen && m != 0) {
					int n = links[m];
					links[m] = 0;
					m = n;
				}
			} else {
				// A new screen records where it came from, so that a later return can unwind to
				// this point.
				links[nextScreen] = prevScreen;
			}
		} else {
			// Forgetting the back link means that a return from the new screen cannot lead back to
			// the screen being left.
			links[prevScreen] = 0;
		}
		
		// Stays true while commands from the old and new screens run. It is cleared once the new
		// screen's budget is set.
		finished = true;
		
		// Leaving commands of the old screen
		int data = readPackedValue(0, currentScreen, 0);
		// The header command runs at most once per screen visit, even if it was not run while the
		// screen was shown.
		if (!headerDrawn) {
			handleCommand(data >>> 24);
			headerDrawn = true;
		}
		handleCommand((data >> 8) & 0xFF);
		if (currentItem != null) Cursor.reset();
		currentItem = null;
		itemCount = 0;
		itemIndex = 0;
		clearMarks();
		imageWidth = 0;
		coinCount = 0;
		
		// All per-screen state must be cleared before this switch, because the enter command below
		// already works on the new screen.
		currentScreen = nextScreen;
		headerDrawn = false;
		focusLost = false;
		footerDrawn = false;
		
		// Entering command of the new screen
		data = readPackedValue(0, currentScreen, 0);
		handleCommand((data >> 16) & 0xFF);
		int sceneType = readPackedValue(0, currentScreen, 2);
		sceneType = sceneType & 0xFF;
		// Scene type 1 is a single text item whose title comes from the flags byte or from a
		// per-screen case. Scene type 2 is a list backed by the register.
		if (sceneType == 1) {
			Cursor item = getCurrentEntry();
			currentItem = item;
			int flags = readPackedValue(0, currentScreen, 2) >> 16;
			flags = flags & 0xFF;
			String title;
			if (flags == 0) {
				switch (currentScreen) {
					case 10: {
						textBuffer.setLength(0);
						textBuffer.append(completedCount());
						textBuffer.append('/');
						textBuffer.append(9);
						String progress = textBuffer.toString();
						textBuffer.setLength(0);
						textBuffer.append(getString(155));
						fillPlaceholder(textBuffer, 0, progress);
						title = textBuffer.toString();
						break;
					}
					case 15:
						title = getString(77 + selectionMenu13);
						break;
					case 16:
						title = hint;
						break;
					case 17:
						title = isSuccess() ? message : label3;
						break;
					case 18:
						title = authorName;
						break;
					case 30:
						switch (aboutPage) {
							case 0: {
								String version = instance.getAppProperty("MIDlet-Version");
								if (version == null) {
									version = "Not available";
								}
								String name = instance.getAppProperty("MIDlet-Name");
								if (name == null) {
									name = "Not available";
								}
								StringBuffer buffer = new StringBuffer(getString(3));
								fillPlaceholder(buffer, 0, version);
								fillPlaceholder(buffer, 1, name);
								title = buffer.toString();
								break;
							}
							default:
								title = getString(3 + aboutPage);
								break;
						}
						break;
					case 38:
						title = null;
						break;
					case 39:
						title = getString(88);
						break;
					case 41:
						title = getString(61);
						break;
					case 44:
						title = getString(59);
						break;
					case 50: {
						textBuffer.setLength(0);
						textBuffer.append(getString(-1));
						fillPlaceholder(textBuffer, 0, getString(117 + 1));
						title = textBuffer.toString();
						break;
					}
					case 51: {
						String text = formatValue(lookupValue(0, cellCount, cellLimit), collectedAmount);
						textBuffer.setLength(0);
						textBuffer.append(getString(86));
						fillPlaceholder(textBuffer, 0, "|{h}");
						textBuffer.append(text);
						title = textBuffer.toString();
						break;
					}
					default:
						title = null;
						break;
				}
			} else {
				// A nonzero flags value selects a fixed string at offset 163. For example, flags 2
				// gives string 165.
				title = getString(flags + 163);
			}
			item.setText(title);
		} else if (sceneType == 2) {
			itemCount = registerSize();
			itemIndex = currentRegister();
			// Clamps a stale register position into the list range. An empty list (itemCount 0)
			// leaves the index at -1.
			if (itemIndex >= itemCount) {
				setCurrentRegister(itemIndex = itemCount - 1);
			}
		}
		updateTiles();
		
		// Start tick
		clock.reset();
		screenStart = clock.elapsed();
		
		int budgetFlag = lookupSlot(59);
		budgetFlag = budgetFlag & 0xFF;
		if (checkCondition(budgetFlag)) {
			int budgetTotal = readPackedValue(0, currentScreen, 1);
			// The duration is in the top 16 bits, so it can only be 0..65535. A value of 0 means
			// there is no limit, and 0x7FFFFFFF is used as a budget that never runs out.
			int durationMs = budgetTotal >>> 16;
			if (durationMs > 0) {
				budget = screenStart + durationMs;
			} else {
				budget = 0x7FFFFFFF;
			}
		}
		
		finished = false;
		// The secondary dirty flag is raised only on a real screen change, not when the same
		// screen is re-entered.
		markDirty(prevScreen != nextScreen);
	}
    
    private static boolean tryPressKey(int k) {
    	if (keyMap[k] != -128) {
			pressKey2(k);
			clearKeyMap();
			return true;
		} else {
			return false;
		}
	}
    
    /**
     * Processes a pending keypress.
     * @return true if the key was handled
     */
    private static boolean processPendingKey() {
		if (errorCode != -1) {
			return handleKey(errorCode);
		}
		return false;
	}
    
    /**
     * Applies screen state action to simulate a key press or select an element.
     * @param keyCode The key command ID or element ID
     * @return true if the key was handled
     */
    private static boolean handleKey(int keyCode) {
		// The stored key is consumed before it is handled, so processPendingKey cannot replay it.
		errorCode = -1;
		if (itemCount > 0) {
			int selection = itemIndex;
			switch (currentScreen) {
			case 13:
			case 19:
			case 22:
			case 23:
			case 29:
				// On these list screens the selection wraps around the item count before the key
				// is looked up.
				itemIndex = wrapIndex(itemIndex, itemCount, true);
				break;
			default:
				break;
			}

			if (itemIndex != selection) {
				markDirty(false);
				setCurrentRegister(itemIndex);
			}
		}

		// A key bound to the active text item takes priority over the screen's key table.
		if (currentItem != null && currentItem.getKeyCode() == keyCode) {
			currentItem.activate();
			onItemActivated();
			return true;
		}
		
		int prevScreen = currentScreen;
		// Low byte: condition, next byte: command, upper bits: opcode
		int opcode2 = lookupSlot(keyCode);
		
		// The condition byte gates both the command and the opcode. If it fails, the key is
		// reported as not handled.
		if (!checkCondition(opcode2 & 0xFF)) {
			return false;
		}
		handleCommand((opcode2 >> 8) & 0xFF);
		// The opcode only runs if the command did not change the screen, so it never acts on a
		// screen it was not meant for.
		if (prevScreen == currentScreen) {
			return runOpcode(opcode2 >> 16);
		}

		return false;
	}

    /**
     * Dispatches one numeric command to its handler. Most cases return at once. The cases that
     * break instead also end the method, because nothing follows the switch. Values with no case
     * are ignored.
     */
    private static final void handleCommand(int command) {
        switch (command) {
            case 1:
                langCursor = initSession(9, freeContentUrl, null, getString(6), getString(67), getString(66));
                return;
            case 2:
                langCursor = -1;
                return;
            case 3:
                {
                    AppTHQLoot app = AppTHQLoot.instance;
                    int menuCode;
                    if ((menuCode = getMenuCode(activeRow[currentScreen])) == 28) {
                        menuOpen = true;
                        boolean flag;
                        // The toggle uses the negation of flags[1]. The check below reads flags[1]
                        // after the call, so the music state is applied according to whatever that
                        // call leaves there.
                        setChannelActive(flag = !channelEnabled[1], 1);
                        if (channelEnabled[1]) {
                            setMusicState(channelVolume[1]);
                        }
                        markDirty(false);
                        break;
                    }
                    if (menuCode == 27) {
                        beginPlay();
                        break;
                    }
                    if (menuCode == 29) {
                        menuOpen = true;
                        markDirty(false);
                    }
                    return;
                }
            case 4:
                {
                    AppTHQLoot app;
                    (app = AppTHQLoot.instance).changeLanguage(cursor);
                    return;
                }
            case 5:
                {
                    AppTHQLoot app = AppTHQLoot.instance;
                    int dirY;
                    if ((dirY = dirDy(keyMask(0))) != 0) {
                        setLanguageIndex(cursor + dirY);
                        clearKeyMap();
                        heldActions = 0L;
                        markDirty(true);
                    }
                    return;
                }
            case 6:
                beginPlay();
                return;
            case 7:
                {
                    boolean flag = true;
                    exiting = true;
                    return;
                }
            case 8:
                {
                    boolean flag = false;
                    exiting = false;
                    return;
                }
            case 9:
                startWith(dialogText);
                return;
            case 10:
                startWith(dialogText);
                return;
            case 11:
                {
                    AppTHQLoot app = AppTHQLoot.instance;
                    setCurrentRegister(cursor);
                    return;
                }
            case 12:
                loadMoreGamesConfig();
                loadFreeContentConfig();
                loadDemoConfig();
                initMenu();
                return;
            case 13:
                {
                    camMinX = 0;
                    int halfSpan = 52;
                    // The camera works in units of 1/4096 pixel (<< 12). Tiles are 16 pixels (<<
                    // 4). Example: mapWidth 20 gives 320 px, so worldWidth = 1310720. camMinY allows
                    // a 52-pixel margin above the map (-212992).
                    camMinY = -(52 << 12);
                    int tileSpanX;
                    worldWidth = (tileSpanX = mapWidth << 4) << 12;
                    int tileSpanY;
                    worldHeight = (tileSpanY = mapHeight << 4) << 12;
                    camX = clamp(camX, 0, worldWidth);
                    // Vertical clamping starts at the negative margin, so the view can sit above
                    // row 0.
                    viewCenterY = clamp(viewCenterY, camMinY, worldHeight);
                    // The back buffer is reused only at exactly 160 x 128. Any other size is
                    // dropped and recreated.
                    if (backBuffer != null && (backBuffer.getWidth() != 160 || backBuffer.getHeight() != 128)) {
                        backBuffer = null;
                    }
                    if (backBuffer == null) {
                        backGraphics = (backBuffer = Image.createImage(160, 128)).getGraphics();
                    }
                    dirtyFlag = true;
                    String appProperty;
                    // Cheats are enabled only when the property is present and reads exactly
                    // "TRUE" after trimming. The comparison is case-sensitive.
                    cheatsEnabled = (appProperty = ((MIDlet) AppTHQLoot.instance).getAppProperty("Enable-Cheats")) != null
                            && "TRUE".equals(appProperty.trim());
                    loadDemoConfig();
                    loadFreeContentConfig();
                    flagsArray = new int[1];
                    menuItemsB = new int[1];
                    costs = new int[9];
                    resetCosts();
                    resetSlots();
                    return;
                }
            case 14:
                resetTurn();
                return;
            case 15:
                startWorker(2);
                return;
            case 16:
                // Posts code 64 only after the game has started and at least 200 remain.
                if (gameStarted && getRemaining() >= 200) {
                    int code = 64;
                    errorCode = 64;
                }
                return;
            case 17:
                AppTHQLoot.instance.loadSplash();
                return;
            case 18:
                AppTHQLoot.instance.releaseSplash();
                return;
            case 19:
                {
                    AppTHQLoot app = AppTHQLoot.instance;
                    int dirX;
                    if ((dirX = dirDx(keyMask(0))) != 0) {
                        // Adding 3 keeps the result non-negative when dirX is -1. Example: (0 - 1
                        // + 3) % 3 = 2.
                        aboutPage = (aboutPage + dirX + 3) % 3;
                        clearKeyMap();
                        heldActions = 0L;
                        int code = 65;
                        errorCode = 65;
                    }
                    return;
                }
            case 20:
                if (configTable != null) {
                    // Assumes configTable has at least 64 rows, each with two entries.
                    for (int idx = 0; idx < 64; idx++) {
                        configTable[idx][0] = null;
                        configTable[idx][1] = null;
                    }
                    configTable = null;
                }
                System.gc();
                return;
            case 21:
                // Play start resets all per-round state. difficulty is 1 while running, 2 when
                // paused and 0 when stopped (see commands 22 to 24).
                clock2.start();
                if (demoMode) {
                    demoResources.start();
                }
                difficulty = 1;
                AppTHQLoot.messageHead = 0;
                messageCount = 0;
                levelTime = -1;
                AppTHQLoot.defaultValue = 0;
                AppTHQLoot.displayWidth = 0;
                comboCount = 0;
                blockedFlag = false;
                fastMode = false;
                cooldown = -1;
                lastTurnCell = -1;
                repeatCount = 0;
                boostActive = false;
                animTimer = 0;
                idleCount = 0;
                distance = 0;
                AppTHQLoot.countdown = -1;
                hintTimer = 0;
                bonusA = 0;
                bonusB = 0;
                setLevel(-1);
                footerTextId = -1;
                menuCount = -1;
                bestTimeIndex = -1;
                hasEvent = false;
                baseSpeed = 18350;
                clearKeyMap();
                heldActions = 0L;
                animDone = true;
                return;
            case 22:
                clock2.pause();
                if (demoMode) {
                    demoResources.pause();
                }
                difficulty = 2;
                return;
            case 23:
                clearKeyMap();
                heldActions = 0L;
                clock2.start();
                if (demoMode) {
                    demoResources.start();
                }
                difficulty = 1;
                animDone = true;
                return;
            case 24:
                clock2.stop();
                if (demoMode) {
                    demoResources.stop();
                }
                difficulty = 0;
                return;
            case 25:
                // Per-frame update: move the units, then run the pending event queue
                if (panelTextId == -1) {
                    if (demoMode) {
                        demoResources.tick();
                    }
                    clock2.tick();
                    levelDone = false;
                    // displayWidth is bumped once per tick and copied into defaultValue. The copy
                    // is the frame stamp that doorStates and cooldown are compared against, so
                    // ages are measured in ticks.
                    AppTHQLoot.defaultValue = ++AppTHQLoot.displayWidth;
                    // Timeout for an armed cooldown: once more than 64 ticks (fast mode) or 90
                    // ticks have passed since it was stamped, it is re-stamped and the whole unit
                    // pass is skipped for this tick. Example: cooldown stamped at tick 100 with
                    // fastMode off fires on tick 191.
                    if (cooldown != -1 && AppTHQLoot.defaultValue - cooldown > (fastMode ? 64 : 90)) {
                        cooldown = AppTHQLoot.defaultValue;
                        if (isGoalReached()) {
                            markSeen();
                            relaxCost(0, cellCount, cellLimit, powerCount);
                        }
                        int code = 66;
                        errorCode = 66;
                        break;
                    }
                    boolean aborted = AppTHQLoot.aborted;
                    // powerCount only counts up in normal play: not compact, not fast, not
                    // aborted. delayCount must drain to 0 first.
                    if (!compactMode && powerCount > 0 && !fastMode && !aborted) {
                        if (delayCount > 0) {
                            delayCount--;
                        } else {
                            powerCount++;
                        }
                    }
                    // Every 16th value of powerCount sets animDone.
                    if (powerCount % 16 == 0) {
                        animDone = true;
                    }
                    if (hintTimer >= 0) {
                        hintTimer--;
                    }
                    int moved = 0;
                    objectiveCount = 0;
                    for (int i = 0; i < 24; i++) {
                        byte kind;
                        if ((kind = entityKinds[i]) != -1 && !isExtended(kind)) {
                            moved++;
                            int savedY = unitY[i];
                            typeSwitch: switch (kind) {
                                case 0:
                                    {
                                        int unitIdx = i;
                                        if (!fastMode && cooldown < 0) {
                                            boolean abortedNow;
                                            int move;
                                            if (abortedNow = AppTHQLoot.aborted) {
                                                move = 0;
                                                idleCount = 0;
                                            } else {
                                                move = nextPendingBit(keyMask(2));
                                            }
                                            int frameId = 32;
                                            int ux = unitX[unitIdx];
                                            int uy = unitY[unitIdx];
                                            if (animTimer > 0) {
                                                animTimer--;
                                            }
                                            int step = 0;
                                            int dirX = dirDx(move);
                                            int dirY = dirDy(move);
                                            if (move != 0) {
                                                AppTHQLoot.countdown = -1;
                                                if (isSlotEmpty(unitIdx)) {
                                                    int stamp = AppTHQLoot.displayWidth;
                                                    doorStates[unitIdx] = stamp;
                                                    distance = 0;
                                                } else {
                                                    frameId = 64;
                                                }
                                                setSlotKind(unitIdx, move);
                                                entityStates[unitIdx] = 1;
                                                if (isIdle()) {
                                                    markBlockedAround(ux, uy);
                                                }
                                                // Step per tick in 16.16 fixed point. 19660 is 0.3
                                                // of a cell per tick while boosted, and baseSpeed
                                                // (18350, set when play starts) is about 0.28.
                                                // idleCount keeps this value so the glide can decay
                                                // from it.
                                                idleCount = step = boostActive ? 19660 : baseSpeed;
                                                stepSpeed = move;
                                                stepCount = 0;
                                            } else if (idleCount == 0) {
                                                if (!isSlotEmpty(unitIdx)) {
                                                    int stamp = AppTHQLoot.displayWidth;
                                                    doorStates[unitIdx] = stamp;
                                                }
                                                entityStates[unitIdx] = 0;
                                                easeCameraTo(0, 0, 48);
                                            } else {
                                                easeCameraTo(0, 0, 64);
                                                frameId = 64;
                                                // Deceleration after the input is released: each
                                                // tick subtracts stepCount * 2048 (stepCount << 16
                                                // then / 32), with stepCount growing by one per
                                                // tick. Starting from 18350 the speed goes 18350,
                                                // 16302, 12206, 6062 and then clamps at 0.
                                                if ((idleCount -= (stepCount++ << 16) / 32) < 0) {
                                                    idleCount = 0;
                                                }
                                                // Below 1884 (about 0.03 of a cell per tick) the
                                                // unit already counts as stopped, even though the
                                                // last bit of the glide is still applied.
                                                if (idleCount < 1884) {
                                                    entityStates[unitIdx] = 0;
                                                }
                                                step = idleCount;
                                                setSlotKind(unitIdx, stepSpeed);
                                                if (isIdle()) {
                                                    markBlockedAround(ux, uy);
                                                }
                                            }
                                            // A pending countdown slot is cleared and queued after
                                            // progressTotal ticks.
                                            if (AppTHQLoot.countdown >= 0 && ++progressValue >= progressTotal) {
                                                queueMark(AppTHQLoot.countdown);
                                                int slot = AppTHQLoot.countdown;
                                                enabled[slot] = 0;
                                                AppTHQLoot.countdown = -1;
                                                progressValue = 0;
                                            }
                                            distance += step;
                                            int mx = dirX * step;
                                            int my = dirY * step;
                                            boolean blocked;
                                            if (blocked = slideUnit(unitIdx, mx, my)) {
                                                // While sliding against a wall the camera is eased
                                                // two cells toward the push direction (dir << 16 <<
                                                // 1).
                                                easeCameraTo(dirX << 16 << 1, dirY << 16 << 1, 48);
                                                int ry = my;
                                                int rx = mx;
                                                int ui = unitIdx;
                                                int ex = unitX[ui];
                                                int ey = unitY[ui];
                                                int tx = 0;
                                                int ty = 0;
                                                int dir = 3;
                                                int result;
                                                // Check each corner of the unit to find a direction to slide along
                                                scan: while (true) {
                                                    if (dir < 0) {
                                                        result = 0;
                                                        break;
                                                    }
                                                    switch (dir) {
                                                        case 0:
                                                            tx = ex - 32767;
                                                            ty = ey - 32767;
                                                            break;
                                                        case 1:
                                                            tx = ex + 32767;
                                                            ty = ey - 32767;
                                                            break;
                                                        case 2:
                                                            tx = ex + 32767;
                                                            ty = ey + 32767;
                                                            break;
                                                        case 3:
                                                            tx = ex - 32767;
                                                            ty = ey + 32767;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    int cellX = shiftRight16(tx);
                                                    int cellY = shiftRight16(ty);
                                                    if (cellX < 0 || cellY < 0 || cellX >= mapWidth || cellY >= mapHeight) {
                                                        result = 0;
                                                        break;
                                                    }
                                                    int idx = cellY * mapWidth + cellX;
                                                    int tileVal;
                                                    int tileKind = getTileKind(tileVal = tileInfo[idx]);
                                                    int flagged = 0;
                                                    // While idle, a kind-4 tile whose low two bits are 1
                                                    // keeps the zero box. Its corner then counts as
                                                    // free, unless the probe point is exactly 0,0.
                                                    if (isIdle() && tileKind == 4) {
                                                        int bits = tileVal;
                                                        int low;
                                                        if ((low = tileVal & 3) == 1) {
                                                            flagged = 1;
                                                        }
                                                    }
                                                    int minX = 0;
                                                    int minY = 0;
                                                    int maxX = 0;
                                                    int maxY = 0;
                                                    if (flagged == 0) {
                                                        // Solid box per tile kind, in 16.16 units where
                                                        // 65536 is one cell. 21845 is about a third of a
                                                        // cell and 43690 about two thirds. Kind 1 is a strip
                                                        // a third of a cell high at the cell top. Kind 2
                                                        // spans the left two thirds. Kind 3 spans the right
                                                        // two thirds. Kind 4 fills the cell. Any other kind
                                                        // keeps a zero box.
                                                        switch (tileKind) {
                                                            case 1:
                                                                minX = shiftLeft16(cellX);
                                                                minY = shiftLeft16(cellY);
                                                                maxX = shiftLeft16(cellX + 1);
                                                                maxY = shiftLeft16(cellY) + 21845;
                                                                break;
                                                            case 2:
                                                                minX = shiftLeft16(cellX);
                                                                minY = shiftLeft16(cellY);
                                                                maxX = shiftLeft16(cellX) + 43690;
                                                                maxY = shiftLeft16(cellY + 1);
                                                                break;
                                                            case 3:
                                                                minX = shiftLeft16(cellX) + 21845;
                                                                minY = shiftLeft16(cellY);
                                                                maxX = shiftLeft16(cellX + 1);
                                                                maxY = shiftLeft16(cellY + 1);
                                                                break;
                                                            case 4:
                                                                minX = shiftLeft16(cellX);
                                                                minY = shiftLeft16(cellY);
                                                                maxX = shiftLeft16(cellX + 1);
                                                                maxY = shiftLeft16(cellY + 1);
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                    // A corner outside the box is free. It only yields a
                                                    // result if the blocked motion (rx, ry) points
                                                    // toward that corner. Otherwise the scan moves on to
                                                    // the next corner.
                                                    if (tx < minX || ty < minY || tx > maxX || ty > maxY) {
                                                        switch (dir) {
                                                            case 0:
                                                                if (rx < 0) {
                                                                    result = 1;
                                                                    break scan;
                                                                }
                                                                if (ry < 0) {
                                                                    result = 8;
                                                                    break scan;
                                                                }
                                                                break;
                                                            case 1:
                                                                if (rx > 0) {
                                                                    result = 1;
                                                                    break scan;
                                                                }
                                                                if (ry < 0) {
                                                                    result = 2;
                                                                    break scan;
                                                                }
                                                                break;
                                                            case 2:
                                                                if (rx > 0) {
                                                                    result = 4;
                                                                    break scan;
                                                                }
                                                                if (ry > 0) {
                                                                    result = 2;
                                                                    break scan;
                                                                }
                                                                break;
                                                            case 3:
                                                                if (rx < 0) {
                                                                    result = 4;
                                                                    break scan;
                                                                }
                                                                if (ry > 0) {
                                                                    result = 8;
                                                                    break scan;
                                                                }
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                    dir--;
                                                }
                                                int found = result;
                                                // The slide is applied only when lastTurnCell is -1.
                                                // It uses the same step length as the blocked move,
                                                // so sliding is never faster than walking.
                                                if (result > 0 && lastTurnCell == -1) {
                                                    int newDir = found;
                                                    setSlotKind(ui, newDir);
                                                    entityStates[ui] = 1;
                                                    slideUnit(ui, dirDx(newDir) * step, dirDy(newDir) * step);
                                                }
                                            } else {
                                                lastTurnCell = -1;
                                                easeCameraTo(0, 0, 48);
                                            }
                                            int nx = unitX[unitIdx];
                                            int ny = unitY[unitIdx];
                                            // A position off the map, or on a cell whose tile
                                            // value is 0, ends the round. The bounds check must
                                            // come first, because the index would be out of range
                                            // otherwise.
                                            if (nx >= 0 && ny >= 0 && shiftRight16(nx) < mapWidth && shiftRight16(ny) < mapHeight) {
                                                int cellX2 = shiftRight16(nx);
                                                int cell2 = shiftRight16(ny) * mapWidth + cellX2;
                                                int tileZ;
                                                if ((tileZ = tileInfo[cell2]) == 0) {
                                                    finishRound();
                                                }
                                            } else {
                                                finishRound();
                                            }
                                            if (step == 0) {
                                                int ui = unitIdx;
                                                int ex = unitX[ui];
                                                int ey = unitY[ui];
                                                // The unit's footprint is 16384 (a quarter cell)
                                                // each side of its centre. The +1 and -1 keep an
                                                // edge lying exactly on a cell boundary from
                                                // counting the next cell.
                                                int cellX3 = shiftRight16(ex - 16384 + 1);
                                                int cellY3 = shiftRight16(ey - 16384 + 1);
                                                int cellX4 = shiftRight16(ex + 16384 - 1);
                                                int cellY4 = shiftRight16(ey + 16384 - 1);
                                                int found2;
                                                // When the unit did not move, it is pushed out of
                                                // any full (kind 4) tile it overlaps onto the first
                                                // kind-0 neighbour found. The new position is that
                                                // cell's centre, cell << 16 + 32768, on the changed
                                                // axis only.
                                                search: {
                                                    if (cellX3 >= 0 && cellX4 < mapWidth && cellY3 >= 0 && cellY4 < mapHeight) {
                                                        for (int cx = cellX3; cx <= cellX4; cx++) {
                                                            for (int cy = cellY3; cy <= cellY4; cy++) {
                                                                int idx2;
                                                                int idx3 = idx2 = cy * mapWidth + cx;
                                                                int tileV;
                                                                int tileKind2;
                                                                if ((tileKind2 = getTileKind(tileV = tileInfo[idx3])) == 4) {
                                                                    int nxc = 0;
                                                                    int nyc = 0;
                                                                    for (int k2 = 0; k2 < 4; k2++) {
                                                                        switch (k2) {
                                                                            case 0:
                                                                                nxc = cx;
                                                                                nyc = cy - 1;
                                                                                break;
                                                                            case 1:
                                                                                nxc = cx + 1;
                                                                                nyc = cy;
                                                                                break;
                                                                            case 2:
                                                                                nxc = cx;
                                                                                nyc = cy + 1;
                                                                                break;
                                                                            case 3:
                                                                                nxc = cx - 1;
                                                                                nyc = cy;
                                                                                break;
                                                                            default:
                                                                                break;
                                                                        }
                                                                        int idx4;
                                                                        int idx5 = idx4 = nyc * mapWidth + nxc;
                                                                        int tileV2;
                                                                        int tileKind3;
                                                                        if ((tileKind3 = getTileKind(tileV2 = tileInfo[idx5])) == 0) {
                                                                            if (nxc != cx) {
                                                                                unitX[unitIdx] = shiftLeft16(nxc) + 32768;
                                                                            }
                                                                            if (nyc != cy) {
                                                                                unitY[unitIdx] = shiftLeft16(nyc) + 32768;
                                                                            }
                                                                            found2 = 1;
                                                                            break search;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        found2 = 0;
                                                    } else {
                                                        found2 = 0;
                                                    }
                                                }
                                                if (found2 != 0) {
                                                    // A successful push-out leaves the unit-type switch.
                                                    // Combo counting, collision handling and the camera
                                                    // update are skipped for this tick.
                                                    break;
                                                }
                                            }
                                            if (blockedFlag) {
                                                comboCount++;
                                                blockedFlag = false;
                                            } else {
                                                comboCount = 0;
                                            }
                                            if (!abortedNow) {
                                                int range = compactMode ? 208 : 478;
                                                int ei = unitIdx;
                                                int near;
                                                // Collision search radius: 208 in compact mode, else
                                                // 478. Hits are walked from the last one found back
                                                // to the first.
                                                if ((near = countNearby(unitIdx, range, slotWidth(entityKinds[ei]), slotHeight(entityKinds[ei]), false)) > 0) {
                                                    for (int n2 = near - 1; n2 >= 0; n2--) {
                                                        int other = nearbySlots[n2];
                                                        switch (entityKinds[other]) {
                                                            case 1:
                                                                {
                                                                    // Touching a kind-1 slot undoes this tick's move,
                                                                    // stops both units and aborts the round before the
                                                                    // push-apart is applied.
                                                                    unitX[unitIdx] = ux;
                                                                    unitY[unitIdx] = uy;
                                                                    entityStates[unitIdx] = 0;
                                                                    abortRound();
                                                                    entityStates[other] = 0;
                                                                    int ox = unitX[other];
                                                                    int oy = unitY[other];
                                                                    int opp;
                                                                    // Chooses the push axis by comparing the gap along x
                                                                    // with the gap along y, each less the slot extents.
                                                                    // The unit is shoved along the axis with the larger
                                                                    // gap. The other slot gets the reverse direction.
                                                                    if (abs(ox - ux) - slotWidth(other) - slotWidth(unitIdx)
                                                                            > abs(oy - uy) - slotHeight(other) - slotHeight(unitIdx)) {
                                                                        if (ux < ox) {
                                                                            opp = 2;
                                                                        } else {
                                                                            opp = 8;
                                                                        }
                                                                    } else if (uy < oy) {
                                                                        opp = 4;
                                                                    } else {
                                                                        opp = 1;
                                                                    }
                                                                    setSlotKind(unitIdx, opp);
                                                                    int rev = oppositeDir(opp);
                                                                    setSlotKind(other, rev);
                                                                    // The push is a tenth of a cell: 65536 / 10 = 6553
                                                                    // units in the reversed direction.
                                                                    int dxOpp = (dirDx(rev) << 16) / 10;
                                                                    int dyOpp = (dirDy(rev) << 16) / 10;
                                                                    unitX[unitIdx] += dxOpp;
                                                                    unitY[unitIdx] += dyOpp;
                                                                    break;
                                                                }
                                                            case 4:
                                                            case 7:
                                                                {
                                                                    int oth = other;
                                                                    // A kind-4 or kind-7 slot is removed once its count
                                                                    // in doorStates reaches 0. Otherwise the count drops
                                                                    // by one per touching tick. The progress call runs
                                                                    // in both cases.
                                                                    int cnt = doorStates[other];
                                                                    addProgress(-1, 143, 100);
                                                                    if (cnt == 0) {
                                                                        removeSlot(oth);
                                                                        break;
                                                                    }
                                                                    doorStates[oth] = cnt - 1;
                                                                    break;
                                                                }
                                                            case 6:
                                                                break;
                                                            default:
                                                                // Any other kind, except 6, simply blocks: the unit
                                                                // returns to where it stood at the start of this
                                                                // tick.
                                                                unitX[unitIdx] = ux;
                                                                unitY[unitIdx] = uy;
                                                                break;
                                                        }
                                                    }
                                                }
                                            }
                                            int facing = getSlotKind(unitIdx);
                                            // The camera leads one cell ahead in the facing
                                            // direction and sits one cell (65536) above the unit,
                                            // offset by the camera target.
                                            easeCamera(unitX[unitIdx] + cameraX + (dirDx(facing) << 16), unitY[unitIdx] + cameraY + (dirDy(facing) << 16) - 65536, frameId);
                                        }
                                        break;
                                    }
                                case 1:
                                    {
                                        objectiveEntities[objectiveCount] = i;
                                        objectiveCount++;
                                        int unitIdx = i;
                                        short slot = entityIds[i];
                                        int state = entityStates[unitIdx];
                                        int age = AppTHQLoot.defaultValue - doorStates[unitIdx];
                                        boolean abortedNow;
                                        if (abortedNow = AppTHQLoot.aborted) {
                                            state = 0;
                                            entityStates[unitIdx] = 0;
                                        }
                                        alertLevel[slot] = 1;
                                        switch (state) {
                                            case 0:
                                                if (!abortedNow) {
                                                    entityStates[unitIdx] = 1;
                                                    int stamp = AppTHQLoot.defaultValue;
                                                    doorStates[unitIdx] = stamp;
                                                }
                                                break typeSwitch;
                                            case 13:
                                                setSlotKind(unitIdx, 1);
                                            case 1:
                                            case 2:
                                                {
                                                    int ux = unitX[unitIdx];
                                                    int uy = unitY[unitIdx];
                                                    int facing = getSlotKind(unitIdx);
                                                    int speedAlt;
                                                    // Patrol speeds per tick: 9175 (about 0.14 cell)
                                                    // when isFull holds, else 5898 (about 0.09). State
                                                    // 13 uses 10485 (0.16).
                                                    int speed = isFull() ? 9175 : (speedAlt = 5898);
                                                    if (state == 13) {
                                                        speed = 10485;
                                                    }
                                                    int stepX = dirDx(facing) * speed;
                                                    int stepY = dirDy(facing) * speed;
                                                    // Looks at the cell three steps behind. If its low
                                                    // two bits are 3 and the cell two steps behind is
                                                    // not, the unit has just left such a cell, and it
                                                    // switches to state 4 with that tile's index.
                                                    int cellX = shiftRight16(ux - stepX * 3);
                                                    int cellIdx = shiftRight16(uy - stepY * 3) * mapWidth + cellX;
                                                    int tileA = tileInfo[cellIdx];
                                                    int tileB = tileA;
                                                    int tileC = tileA;
                                                    if ((tileA & 3) == 3) {
                                                        int tileIdx = getTileIndex(tileB);
                                                        int cellX2 = shiftRight16(ux - (stepX << 1));
                                                        int cell2 = shiftRight16(uy - (stepY << 1)) * mapWidth + cellX2;
                                                        int tileD = tileInfo[cell2];
                                                        int tileE = tileD;
                                                        int tileF = tileD;
                                                        if ((tileD & 3) != 3) {
                                                            setUnitState(unitIdx, 4, tileIdx);
                                                        }
                                                    }
                                                    slideUnit(unitIdx, stepX, stepY);
                                                    int near;
                                                    // Any contact within the small probe puts the unit
                                                    // back one step before resolving. go drops to 0 once
                                                    // it turns around, which stops further contacts from
                                                    // being handled.
                                                    if ((near = countNearby(unitIdx, 6, 65536, 65536, false)) > 0) {
                                                        unitX[unitIdx] = ux - stepX;
                                                        unitY[unitIdx] = uy - stepY;
                                                        int go = 1;
                                                        for (int n2 = near - 1; go != 0 && n2 >= 0; n2--) {
                                                            int other = nearbySlots[n2];
                                                            switch (entityKinds[other]) {
                                                                case 1:
                                                                    {
                                                                        int stateO = entityStates[other];
                                                                        int ox = unitX[other];
                                                                        int oy;
                                                                        int dirA;
                                                                        if ((oy = unitY[other]) < uy) {
                                                                            dirA = 1;
                                                                        } else if (oy > uy) {
                                                                            dirA = 4;
                                                                        } else if (ox < ux) {
                                                                            dirA = 8;
                                                                        } else {
                                                                            dirA = 2;
                                                                        }
                                                                        int facing1;
                                                                        // Two kind-1 units meeting head-on, while the other
                                                                        // is in state 1 or 6, both get a timed state and
                                                                        // face each other. Otherwise this unit just
                                                                        // reverses.
                                                                        if ((facing1 = getSlotKind(other)) != dirA
                                                                                && (stateO == 1 || stateO == 6)) {
                                                                            if (stateO != 5 && stateO != 6) {
                                                                                setUnitState(other, 7, reverseDirection(facing1));
                                                                            } else {
                                                                                setUnitState(other, 7, entityParams[other]);
                                                                            }
                                                                            setUnitState(unitIdx, 12, reverseDirection(facing));
                                                                            facing = dirA;
                                                                            int rev2 = reverseDirection(dirA);
                                                                            setSlotKind(unitIdx, facing);
                                                                            setSlotKind(other, rev2);
                                                                            break;
                                                                        }
                                                                        setSlotKind(unitIdx, reverseDirection(facing));
                                                                        go = 0;
                                                                        break;
                                                                    }
                                                                case 2:
                                                                    if (state == 1) {
                                                                        int ox = unitX[other];
                                                                        int oy = unitY[other];
                                                                        setUnitState(unitIdx, 15, getSlotKind(unitIdx));
                                                                        int ux2 = unitX[unitIdx];
                                                                        int uy2 = unitY[unitIdx];
                                                                        if (abs(ux2 - ox) - slotWidth(unitIdx) - slotWidth(other)
                                                                                > abs(uy2 - oy) - slotHeight(unitIdx) - slotHeight(other)) {
                                                                            if (ox < ux2) {
                                                                                facing = 2;
                                                                            } else {
                                                                                facing = 8;
                                                                            }
                                                                        } else if (oy < uy2) {
                                                                            facing = 4;
                                                                        } else {
                                                                            facing = 1;
                                                                        }
                                                                        int rr = oppositeDir(facing);
                                                                        setSlotKind(other, facing);
                                                                        setSlotKind(unitIdx, rr);
                                                                        int dpx = (dirDx(rr) << 16) / 10;
                                                                        int dpy = (dirDy(rr) << 16) / 10;
                                                                        unitX[other] += dpx;
                                                                        unitY[other] += dpy;
                                                                        setUnitState(other, 0, 0);
                                                                    }
                                                                    break;
                                                                default:
                                                                    break;
                                                            }
                                                        }
                                                    }
                                                    // Snap to the cell grid when close enough
                                                    int fx = unitX[unitIdx];
                                                    int fy = unitY[unitIdx];
                                                    // Snap to the grid: the remainder is folded into the
                                                    // range -32767..32768. It is removed when smaller
                                                    // than one step. Example: fx = 3*65536 + 3000 with
                                                    // speed 5898 snaps to 196608.
                                                    int modX = fx % 65536;
                                                    int modY = fy % 65536;
                                                    if (modX > 32768) {
                                                        modX -= 65536;
                                                    }
                                                    if (modY > 32768) {
                                                        modY -= 65536;
                                                    }
                                                    if (abs(modX) < speed) {
                                                        fx -= modX;
                                                    }
                                                    if (abs(modY) < speed) {
                                                        fy -= modY;
                                                    }
                                                    // Route choices are made only on exact cell centres.
                                                    // A positive blockedCells entry there picks the next
                                                    // move, and the cell is recorded as x << 16 | y.
                                                    if (state != 13 && fx % 65536 == 0 && fy % 65536 == 0) {
                                                        int cellX5 = shiftRight16(fx);
                                                        int cellY5 = shiftRight16(fy);
                                                        byte b2;
                                                        if ((b2 = blockedCells[cellY5 * mapWidth + cellX5]) > 0) {
                                                            chooseMove(unitIdx, b2);
                                                            lastPos[slot] = cellX5 << 16 | cellY5;
                                                        }
                                                    }
                                                    unitX[unitIdx] = fx;
                                                    unitY[unitIdx] = fy;
                                                    break;
                                                }
                                            case 3:
                                            case 16:
                                                // States 3 and 16 hold for 5 ticks, then return to
                                                // state 0 (or 11 for state 16) and queue the stored
                                                // parameter.
                                                if (age >= 5) {
                                                    if (state == 16) {
                                                        entityStates[unitIdx] = 11;
                                                    } else {
                                                        entityStates[unitIdx] = 0;
                                                    }
                                                    queueMark(entityParams[unitIdx]);
                                                }
                                                break;
                                            case 4:
                                            case 17:
                                                {
                                                    int facing = getSlotKind(unitIdx);
                                                    // Timed sequence: the unit turns around at age 2,
                                                    // clears its bit at age 6 and turns back at age 8.
                                                    if (age == 2) {
                                                        setSlotKind(unitIdx, reverseDirection(facing));
                                                        break;
                                                    }
                                                    if (age == 6) {
                                                        int bit = entityParams[unitIdx];
                                                        int[] stack = AppTHQLoot.counterStack;
                                                        int bitIdx = bit;
                                                        int[] stackRef = stack;
                                                        // counterStack is a bit set packed 32 bits per int.
                                                        // Example: bit 37 clears bit 5 of word 1. dirtyFlag
                                                        // forces a redraw of the changed cells.
                                                        stack[bitIdx >> 5] &= ~(1 << (bitIdx & 0x1f));
                                                        dirtyFlag = true;
                                                        break;
                                                    }
                                                    if (age == 8) {
                                                        setSlotKind(unitIdx, reverseDirection(facing));
                                                        if (state == 17) {
                                                            entityStates[unitIdx] = 11;
                                                            break;
                                                        }
                                                        setUnitState(unitIdx, 0, 0);
                                                    }
                                                    break;
                                                }
                                            case 5:
                                                // State 5 waits 75 ticks, then restores the saved
                                                // facing and returns to state 0.
                                                if (age >= 75) {
                                                    setSlotKind(unitIdx, entityParams[unitIdx]);
                                                    setUnitState(unitIdx, 0, 0);
                                                }
                                                break typeSwitch;
                                            case 6:
                                                {
                                                    int facing = getSlotKind(unitIdx);
                                                    // State 6 turns every 20 ticks and restores the
                                                    // saved facing at age 80.
                                                    if (age % 20 == 0) {
                                                        setSlotKind(unitIdx, rotateDirection(facing));
                                                    }
                                                    if (age == 80) {
                                                        setSlotKind(unitIdx, entityParams[unitIdx]);
                                                        setUnitState(unitIdx, 0, 0);
                                                    }
                                                    break;
                                                }
                                            case 7:
                                            case 12:
                                                if (age == 130) {
                                                    // Only the low 16 bits of the parameter hold the
                                                    // facing to restore after 130 ticks.
                                                    setSlotKind(unitIdx, entityParams[unitIdx] & 0xffff);
                                                    setUnitState(unitIdx, 0, 0);
                                                }
                                                break;
                                            case 8:
                                                {
                                                    int three = 3;
                                                    // Bit 8 of cheatFlags makes the level change on
                                                    // first entering state 8 happen once per play.
                                                    if ((8 & cheatFlags) == 0) {
                                                        cheatFlags |= 8;
                                                        setLevel(effectTable[2]);
                                                    }
                                                    int ux = unitX[unitIdx];
                                                    int uy = unitY[unitIdx];
                                                    // At a cell centre the unit re-aims, but only after
                                                    // 10 ticks in this state. Between centres it steps
                                                    // at 5898 and snaps as above.
                                                    if (ux % 65536 == 0 && uy % 65536 == 0) {
                                                        if (age >= 10) {
                                                            aimAtTarget(unitIdx);
                                                        }
                                                        break;
                                                    }
                                                    int facing = getSlotKind(unitIdx);
                                                    int unusedSpeed = 5898;
                                                    int stepSpd = 5898;
                                                    int stepX = dirDx(facing) * stepSpd;
                                                    int stepY = dirDy(facing) * stepSpd;
                                                    int nX = stepX + ux;
                                                    int nY = stepY + uy;
                                                    int modX = nX % 65536;
                                                    int modY = nY % 65536;
                                                    if (modX > 32768) {
                                                        modX -= 65536;
                                                    }
                                                    if (modY > 32768) {
                                                        modY -= 65536;
                                                    }
                                                    if (abs(modX) < stepSpd) {
                                                        nX -= modX;
                                                    }
                                                    if (abs(modY) < stepSpd) {
                                                        nY -= modY;
                                                    }
                                                    unitX[unitIdx] = nX;
                                                    unitY[unitIdx] = nY;
                                                    break;
                                                }
                                            case 9:
                                                {
                                                    if (abortedNow) {
                                                        setUnitState(unitIdx, 0, 0);
                                                    }
                                                    boolean attacking;
                                                    // While the target is visible, or shortly after
                                                    // (cooldown2 above 0), the last known target
                                                    // position keeps being refreshed.
                                                    if ((attacking = canAttackFrom(unitIdx)) || cooldown2[slot] > 0) {
                                                        cooldown2[slot]--;
                                                        // Adding 32768 before the shift rounds each
                                                        // coordinate to the nearest cell rather than
                                                        // truncating.
                                                        int dX = unitX[doorIndex];
                                                        int dY = unitY[doorIndex];
                                                        // Packed as facing << 16 | cell x << 8 | cell y
                                                        int packed = getSlotKind(doorIndex) << 16 | shiftRight16(dX + 32768) << 8 | shiftRight16(dY + 32768);
                                                        lastShot[slot] = packed;
                                                    }
                                                    int moveSpeed = 10485;
                                                    moveUnitStep(unitIdx, 10485);
                                                    break typeSwitch;
                                                }
                                            case 10:
                                                // For the first 9 ticks the unit faces the direction
                                                // stored with the last sighting. After that it turns
                                                // every 10 ticks, except in fast mode. At 50 ticks
                                                // it heads back to the recorded route cell.
                                                if (age < 9) {
                                                    setSlotKind(unitIdx, lastShot[slot] >> 16);
                                                } else if (age % 10 == 9 && !fastMode) {
                                                    setSlotKind(unitIdx, rotateDirection(getSlotKind(unitIdx)));
                                                }
                                                if (age >= 50) {
                                                    setUnitState(unitIdx, 11, 0);
                                                    int lastPosV;
                                                    // lastPos holds x << 16 | y. Only the low 8 bits are
                                                    // taken for y.
                                                    computePath(unitIdx, (lastPosV = lastPos[slot]) >> 16, lastPosV & 0xff);
                                                    break typeSwitch;
                                                }
                                                break;
                                            case 11:
                                                {
                                                    moveUnitStep(unitIdx, 5898);
                                                    break;
                                                }
                                            case 14:
                                            case 15:
                                                if (age > 50) {
                                                    int keep = entityParams[unitIdx];
                                                    setUnitState(unitIdx, 1, 0);
                                                    setSlotKind(unitIdx, reverseDirection(keep));
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        boolean attackingNow;
                                        // Sighting the target overrides the state handled above.
                                        // It always starts state 8, unless already in state 8 or
                                        // 9. State 10 re-aims at once.
                                        if (attackingNow = canAttackFrom(unitIdx)) {
                                            int dX = unitX[doorIndex];
                                            int dY = unitY[doorIndex];
                                            int facing2 = getSlotKind(doorIndex);
                                            int cellX = shiftRight16(dX + 32768);
                                            int cellY = shiftRight16(dY + 32768);
                                            lastShot[slot] = facing2 << 16 | cellX << 8 | cellY;
                                            if (state == 10) {
                                                aimAtTarget(unitIdx);
                                                break;
                                            }
                                            if (state != 8 && state != 9) {
                                                setUnitState(unitIdx, 8, 0);
                                            }
                                        }
                                        break;
                                    }
                                default:
                                    break;
                            }
                            // Slots are kept ordered by Y, so any vertical change re-sorts this
                            // one. The kind is re-checked because the slot may have been removed
                            // this tick.
                            if (entityKinds[i] != -1 && savedY != unitY[i]) {
                                sortSlot(i);
                            }
                            // Stops scanning once every active slot has been visited. Empty slots
                            // count toward neither total.
                            if (moved >= activeCount) {
                                break;
                            }
                        }
                    }
                    // Handles at most one queue entry per tick. Kind 0 posts its argument as
                    // errorCode and is consumed at once. Kind 1 starts a timed step and stays at
                    // the head until bestTimeIndex returns to -1.
                    if (messageCount != 0) {
                        byte head = AppTHQLoot.messageHead;
                        byte kind2;
                        switch (kind2 = equipped[head]) {
                            case 0:
                                {
                                    int code2;
                                    // This return ends the tick here, so later steps for this tick
                                    // do not run after a kind-0 entry.
                                    errorCode = code2 = queueArgs[head];
                                    advanceQueue();
                                    return;
                                }
                            case 1:
                                if (levelTime == -1) {
                                    int code3 = 33;
                                    menuCount = 33;
                                    bestTimeIndex = 0;
                                    levelTime = queueArgs[head];
                                    return;
                                }
                                if (bestTimeIndex == -1) {
                                    levelTime = -1;
                                    advanceQueue();
                                }
                                return;
                            default:
                                return;
                        }
                    }
                    return;
                }
                return;
            case 26:
                setLevel(-1);
                applyKeyMask(3);
                applyKeyMask(4);
                return;
            case 27:
                cellLimit = 0;
                contentHeight = 0;
                cellCount = 0;
                resetTurn();
                return;
            case 28:
                return;
            case 29:
                menuIndex = initSession(8, menuTitle, null, getString(6), getString(63), getString(64));
                return;
            case 30:
                menuIndex = -1;
                return;
            case 31:
                {
                    boolean flag = true;
                    setChannelActive(true, 1);
                    return;
                }
            case 32:
                {
                    boolean flag = false;
                    setChannelActive(false, 1);
                    return;
                }
            case 33:
                dialogResult = initSession(7, dialogTitle, getString(70), getString(6), getString(71), getString(72));
                return;
            case 34:
                dialogResult = -1;
                return;
            case 35:
                stopDemo();
                return;
            case 36:
                return;
            case 37:
                initMenu();
                return;
            case 38:
                aboutPage = 0;
                return;
            case 39:
                return;
            case 40:
                // Tiles are revalidated only on screens 1 and 8, and only when hasChanged reports
                // a change.
                if ((currentScreen == 1 || currentScreen == 8) && hasChanged()) {
                    revalidateTiles();
                }
                return;
            case 41:
                // flagsArray has a single int, so bit 10 lives in word 0.
                setBit(flagsArray, 10);
                break;
            default:
                break;
        }
    }

    /**
     * Draws one map cell whose packed info word holds the layer in bits 0-1 and layer-specific
     * fields above. pixX and pixY are the cell's screen position, and several parts draw up to 16
     * pixels above it, so the caller's clip decides how much actually shows.
     */
    private static void drawCell(Graphics graphics, int info, int tileX, int tileY, int pixX, int pixY) {

        // draws one map cell; the low two bits select the layer

        int layer;

        switch (layer = info & 3) {
            case 0: {
                int shape = (info >> 2) & 15; // bits 2-5: floor pattern
                int sprite = (info >> 6) & 0x1f; // bits 6-10: overlay frame
                int extra = (info >> 11) & 0x1f; // bits 11-15: switchable object
                int flip = (info >> 29) & 7; // bits 29-31: black mask

                switch (shape) {
                    case 0:
                    {
                        graphics.setColor(0);
                        fillRectIfVisible(graphics, pixX, pixY, 16, 16);
                        return;
                    }

                    case 1:
                    {
                        drawOutfitFrame(graphics, 8, pixX, pixY, 1 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 2 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 3 - 1);
                        break;
                    }
                    case 2:
                    {
                        drawOutfitFrame(graphics, 8, pixX, pixY, 4 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 5 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 6 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 7 - 1);
                        break;
                    }

                    case 3:
                    {
                        drawOutfitFrame(graphics, 8, pixX, pixY, 13 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 15 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 17 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 20 - 1);
                        break;
                    }
                    case 4:
                    {
                        drawOutfitFrame(graphics, 8, pixX, pixY, 4 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 6 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 9 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 11 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 12 - 1);
                        break;
                    }
                    case 5:
                    {
                        drawOutfitFrame(graphics, 8, pixX, pixY, 5 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 7 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 8 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 10 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 12 - 1);
                        break;
                    }
                    case 6:
                    {
                        drawOutfitFrame(graphics, 8, pixX, pixY, 14 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 16 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 18 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 19 - 1);
                        break;
                    }
                    case 7:
                    {
                        drawOutfitFrame(graphics, 8, pixX, pixY, 13 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 15 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 17 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 2 - 1);
                        break;
                    }
                    case 8:
                    {
                        drawOutfitFrame(graphics, 8, pixX, pixY, 4 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 5 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 6 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 7 - 1);
                        break;
                    }
                    case 9:
                    {
                        drawOutfitFrame(graphics, 8, pixX, pixY, 14 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 16 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 18 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 1 - 1);
                        break;
                    }
                    case 10:
                    {
                        drawOutfitFrame(graphics, 8, pixX, pixY, 13 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 14 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 15 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 16 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 17 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 18 - 1);
                        break;
                    }
                    case 11:
                    {
                        drawOutfitFrame(graphics, 8, pixX, pixY, 13 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 14 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 15 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 16 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 17 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 18 - 1);
                        break;
                    }
                    case 12:
                    {
                        drawOutfitFrame(graphics, 8, pixX, pixY, 8 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 9 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 10 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 11 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 12 - 1);
                        break;
                    }
                    case 13:
                    {
                        drawOutfitFrame(graphics, 8, pixX, pixY, 23 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 25 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 27 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 4 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 6 - 1);
                        break;
                    }
                    case 14:
                    {
                        drawOutfitFrame(graphics, 8, pixX, pixY, 22 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 24 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 26 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 5 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 7 - 1);
                        break;
                    }
                    case 15:
                    {
                        drawOutfitFrame(graphics, 8, pixX, pixY, 19 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 20 - 1);
                        drawOutfitFrame(graphics, 8, pixX, pixY, 21 - 1);
                        break;
                    }


                }
                // The black masks cover the left half, right half or lower part of the cell
                // together with the row above it. Cases 6 and 7 combine a half mask with the lower
                // mask.
                if (flip != 0) {
                    graphics.setColor(0);
                    switch (flip) {
                        case 1:
                            fillRectIfVisible(graphics, pixX, pixY - 16, 8, 32);
                            break;
                        case 2:
                            fillRectIfVisible(graphics, pixX + 8, pixY - 16, 8, 32);
                            break;
                        case 3:
                            fillRectIfVisible(graphics, pixX, pixY - 8, 16, 24);
                            break;
                        case 4:
                            fillRectIfVisible(graphics, pixX, pixY - 8, 8, 24);
                            break;
                        case 5:
                            fillRectIfVisible(graphics, pixX + 8, pixY - 8, 8, 24);
                            break;
                        case 6:
                            fillRectIfVisible(graphics, pixX, pixY - 16, 8, 32);
                            fillRectIfVisible(graphics, pixX, pixY - 8, 16, 24);
                            break;
                        case 7:
                            fillRectIfVisible(graphics, pixX + 8, pixY - 16, 8, 32);
                            fillRectIfVisible(graphics, pixX, pixY - 8, 16, 24);
                            break;
                    }
                }
                if (sprite > 0) {
                    // Zero means no overlay, so the stored value is the frame number plus one.
                    sprite -= 1;
                    if (getTileIndex(info) > 0) {
                        // This is the same as sprite == 3, that is, an overlay field of 4. That
                        // value takes frame 0 of set 31 in place of frame 3 of set 27.
                        if (sprite + 110 == 113) {
                            drawOutfitFrame(graphics, 31, pixX, pixY, 0);
                        } else {
                            drawOutfitFrame(graphics, 27, pixX, pixY, sprite);
                        }
                    } else {
                        drawOutfitFrame(graphics, -1, pixX, pixY, sprite);
                    }
                }
                if (extra > 0) {
                    // As with the overlay, zero means no object, so the object number is stored
                    // plus one.
                    extra -= 1;
                    int slotIndex = getTileIndex(info);
                    // The object's on/off state is a bit in counterStack, keyed by the cell's tile
                    // index.
                    boolean activated = isBitSet(counterStack, slotIndex);
                    switch (extra + 32) {
                        case 32: {
                            if (activated) {
                                drawOutfitFrame(graphics, 13, pixX, pixY, 1);
                                drawOutfitFrame(graphics, 13, pixX, pixY, 2);
                            } else {
                                drawOutfitFrame(graphics, 12, pixX, pixY, 1);
                                drawOutfitFrame(graphics, 12, pixX, pixY, 2);
                            }
                            break;
                        }
                        case 33: {
                            if (activated) {
                                drawOutfitFrame(graphics, 13, pixX, pixY, 5);
                                drawOutfitFrame(graphics, 13, pixX, pixY, 6);
                            }
                            break;
                        }
                        case 34: {
                            if (activated) {
                                drawOutfitFrame(graphics, 11, pixX, pixY, 1);
                            } else {
                                drawOutfitFrame(graphics, 10, pixX, pixY, 1);
                            }
                            break;
                        }
                        case 35: {
                            if (activated) {
                                drawOutfitFrame(graphics, 11, pixX, pixY, 3);
                            } else {
                                drawOutfitFrame(graphics, 10, pixX, pixY, 4);
                            }
                            break;
                        }
                    }
                }
                break;
            }

            case 1: {
                int shape = (info >> 2) & 15;
                int sprite = (info >> 6) & 0x1f;
                drawTileAt(graphics, pixX, pixY, shape, tileX, tileY);
                if (sprite > 0) {
                    // Field values 1 and up map to frames 0 and up. Values of 14 or more make y2
                    // reach 85 and switch to set 30; for example a field of 14 gives y2 85 and
                    // frame 0 of set 30. Lower values use set 29 at frame sprite + 1, which equals
                    // the field minus 1.
                    sprite -= 2;
                    int y2 = sprite + 73;
                    if (y2 >= 85) {
                        drawOutfitFrame(graphics, 30, pixX, pixY, (y2 - 85));
                    } else {
                        drawOutfitFrame(graphics, 29, pixX, pixY, sprite + 1);
                    }
                }
                break;
            }

            case 2: {
                int shape = (info >> 2) & 15;
                int sprite = (info >> 6) & 0x1f;
                int extra = (info >> 11) & 0x1f;
                drawTileAt(graphics, pixX, pixY, shape, tileX, tileY);
                drawOutfitFrame(graphics, 14, pixX, pixY, sprite);
                if (extra > 0) {
                    // Frames 23 and 26 never get the set-28 extra drawn over them.
                    if (sprite == 23 || sprite == 26) {
                        break;
                    }
                    int deltaX = 0, deltaY = 0;
                    // Small per-kind nudges line the extra frame up with the tile beneath it.
                    switch (getTileKind(info)) {
                        case 1: {
                            deltaY -= 6;
                            break;
                        }
                        case 2: {
                            deltaX -= 1;
                            break;
                        }
                        case 3: {
                            deltaX += 2;
                            break;
                        }
                    }

                    drawOutfitFrame(graphics, 28, pixX + deltaX, pixY + deltaY, extra - 1);
                } else {
                    if (sprite == 24) {
                        // Each of the four pieces is drawn only while its claimed bit, starting at
                        // the tile index, is still clear.
                        int baseKey = getTileIndex(info);
                        for (int i5 = 0; i5 < 4; i5++) {
                            if (!isBitSet(collectedItems, baseKey + i5)) {
                                drawOutfitFrame(graphics, 15, pixX, pixY, i5);
                            }
                        }
                        break;
                    }

                    if (sprite == 25) {
                        int baseKey = getTileIndex(info);
                        for (int i5 = 4; i5 < 8; i5++) {
                            if (!isBitSet(collectedItems, baseKey + (i5 - 4))) {
                                drawOutfitFrame(graphics, 15, pixX, pixY, i5);
                            }
                        }
                        break;
                    }
                }
                break;
            }

            case 3: {
                int shape = (info >> 2) & 15;
                int slotIndex = getTileIndex(info);
                boolean activated = isBitSet(counterStack, slotIndex);
                boolean highlighted = isEnabled(slotIndex);
                // Layer 3 holds switchable objects whose state is a bit in counterStack. When an
                // object is still off and isEnabled reports its slot, a highlight from set 20 is
                // drawn over it.
                switch (shape + 32) {
                    case 32: {
                        if (activated) {
                            // Some frames are drawn one tile left and half a tile down from the
                            // cell.
                            drawOutfitFrame(graphics, 13, pixX - 16, pixY + 8, 0);
                            drawOutfitFrame(graphics, 13, pixX, pixY, 3);
                            drawOutfitFrame(graphics, 13, pixX, pixY, 4);
                        } else {
                            drawOutfitFrame(graphics, 12, pixX - 16, pixY + 8, 0);
                            if (highlighted) {
                                drawOutfitFrame(graphics, 20, pixX + 8, pixY, 0);
                            }
                        }
                        break;
                    }

                    case 33: {
                        if (activated) {
                            drawOutfitFrame(graphics, 13, pixX - 16, pixY + 8, 0);
                        } else {
                            drawOutfitFrame(graphics, 12, pixX - 16, pixY + 8, 0);
                            drawOutfitFrame(graphics, 12, pixX, pixY, 3);
                            drawOutfitFrame(graphics, 12, pixX, pixY, 4);
                            if (highlighted) {
                                drawOutfitFrame(graphics, 20, pixX + 8, pixY - 16, 0);
                            }
                        }
                        break;
                    }
                
                    case 34: {
                        if (activated) {
                            drawOutfitFrame(graphics, 10, pixX, pixY, 0);
                            drawOutfitFrame(graphics, 11, pixX, pixY, 2);
                        } else {
                            drawOutfitFrame(graphics, 10, pixX, pixY, 0);
                            drawOutfitFrame(graphics, 10, pixX, pixY, 2);
                            if (highlighted) {
                                drawOutfitFrame(graphics, 20, pixX + 16, pixY, 0);
                            }
                        }
                        break;
                    }

                    case 35: {
                        if (activated) {
                            drawOutfitFrame(graphics, 11, pixX, pixY, 0);
                            drawOutfitFrame(graphics, 11, pixX, pixY, 4);
                        } else {
                            drawOutfitFrame(graphics, 10, pixX, pixY, 0);
                            drawOutfitFrame(graphics, 10, pixX, pixY, 3);
                            if (highlighted) {
                                drawOutfitFrame(graphics, 20, pixX, pixY, 0);
                            }
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    private static boolean isFree(int x2, int y2)  
    {
        // The window spans x in bufferTileX..bufferTileX+9 and y in bufferTileY..bufferTileY+7, so it
        // is 10 by 8 tiles. Any point inside the window counts as not free.
        if (y2 >= bufferTileY && x2 >= bufferTileX && y2 < bufferTileY + 8 && x2 < bufferTileX + 10) {
            return false;
        }
        return true;
    }

    private static boolean inBounds(int x, int y) {

        // Map coordinates are in tiles and valid from 0 up to mapWidth-1 and mapHeight-1.
        if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) {
                return false;
        }
        return true;
    }

    /**
     * Frees all 24 slots by marking their kind -1. freeHead and activeCount reset with them, so
     * every array index is available again.
     */
    private static void initRoomSlots() {
        for (int i = 0; i < 24; i++) {
            entityKinds[i] = -1;
         
        }
        freeHead = 0;
        activeCount = 0;
    }

    // positions are 16.16 fixed point; kind 0 is centred in its tile
    private static int addSlot(byte entityKind, int x, int y) {
        int slotIndex;
        if (entityKind == 0) {
            slotIndex = addSlotAt(entityKind, (x << 16) + 32768, (y << 16) + 32768, 0, 0, 0, 0);
        } else {
            slotIndex = addSlotAt(entityKind, shiftLeft16(x), shiftLeft16(y + 1), 0, 0, 0, 0);
            // No free slot: nothing is added, and -1 is returned as addSlotAt returns it.
            if (slotIndex == -1) return -1;
            if (entityKind == 0x01) {
                // Each kind-1 entity gets the next number from enemyCount, truncated to a byte.
                entityIds[slotIndex] = (byte) (enemyCount++);
            } else {
                if (entityKind == 0x02) {
                    setSlotKind(slotIndex, 4);
                }
            }
        }
        // The state is set to 0 after addSlotAt has run, which isSlotEmpty treats as empty.
        entityStates[slotIndex] = 0;
        return slotIndex;
    }

    private static int addSlotAt(byte entityKind, int x, int y, int slotFlagsValue, int state, int doorState, int entityParam) {
        // freeHead is the lowest index that may be free, so the scan starts there and never
        // revisits lower slots. The method returns -1 without changing anything when none of the
        // 24 slots is free.
        int slotIndex = -1;
        for (int i = freeHead; i < 24; i++) {
            if (entityKinds[i] == -1) {
                freeHead = (slotIndex = i) + 1;
                break;
            }
        }
        if (slotIndex == -1) {
            return -1;
        }
        entityKinds[slotIndex] = entityKind;
        unitX[slotIndex] = x;
        unitY[slotIndex] = y;
        slotFlags[slotIndex] = slotFlagsValue;
        entityStates[slotIndex] = state;
        doorStates[slotIndex] = doorState;
        entityParams[slotIndex] = entityParam;
        // Kinds 16 and up get a timer started at the current game clock time. A kind with no cost
        // gets -1 instead, and kinds below 16 get defaultValue.
        if (isExtended(entityKind)) {
            entityStartTimes[slotIndex] = slotCost(slotIndex) == -1 ? -1 : clock2.getTime();
        } else {
            entityStartTimes[slotIndex] = defaultValue;
        }
        // The new slot is appended to the end of activeList and then moved by sortSlot into its
        // place by y.
        activeList[activeCount] = slotIndex;
        activeIndex[slotIndex] = activeCount;
        activeCount++;
        sortSlot(slotIndex);
        return slotIndex;
    }

    private static void removeSlot(int slotIndex) {
        // Lowering freeHead keeps the invariant that no free slot lies below it.
        if (slotIndex < freeHead) {
            freeHead = slotIndex;
        }
        entityKinds[slotIndex] = -1;
        activeCount--;
        int index;
        // Entries after the removed one shift left by one so that activeList stays packed and in y
        // order. activeIndex is rewritten for each entry that moves.
        for (index = activeIndex[slotIndex]; index < activeCount; index++) {
            activeList[index] = activeList[index + 1];
            activeIndex[activeList[index]] = index;
        }
        activeList[index] = -1;
    }

    private static int slotCost(int slotIndex) {
        if (isExtended(entityKinds[slotIndex])) {
            switch (entityKinds[slotIndex]) {
                // Only kinds 0x10, 0x11 and 0x12 have a cost. Every other kind returns -1.
                case 0x10: {
                    return 700;
                }

                case 0x11: {
                    return 400;
                }

                case 0x12: {
                    return 2500;
                }
            }
        }
        return -1;
    }

    private static boolean isExtended(int entityKind) {
        if (entityKind >= 16) {
            return true;
        } else {
            return false;
        }
    }

    // moves one slot up or down so that activeList stays ordered by y
    private static void sortSlot(int slotIndex) {
        int sorted = activeIndex[slotIndex];
        int y2 = unitY[activeList[sorted]];
        int id = activeList[sorted];
        int j;
        // First it tries moving up past entries with larger y. Only if the slot did not move up
        // does it try moving down, stopping at equal y so that ties keep their order.
        for (j = sorted; j > 0; j--) {
            if (y2 >= unitY[activeList[j - 1]]) {
                break;
            }
            activeList[j] = activeList[j - 1];
            activeIndex[activeList[j]] = j;
        }

        if (j != sorted) {
            activeList[j] = id;
            activeIndex[id] = j;
        } else {
            for (j = sorted; j < activeCount - 1; j++) {
                if (y2 <= unitY[activeList[j + 1]]) {
                    break;
                }
                activeList[j] = activeList[j + 1];
                activeIndex[activeList[j]] = j;
            }

            if (j != sorted) {
                activeList[j] = id;
                activeIndex[id] = j;
            }
        }
    }

    // collects slots of the kinds in targetMask that overlap this one into nearbySlots
    private static int countNearby(int slotIndex, int targetMask, int pad, int pad2, boolean closestOnly) {
        int resCount = 0;
        int y2 = unitX[slotIndex];
        int x2 = unitY[slotIndex];
        int nearby = activeIndex[slotIndex];
        boolean pickClosest = closestOnly;
        for (int pos = nearby; --pos >= 0;) {
            int targetId = activeList[pos];
            // The mask selects kinds by bit; for example, a mask of 6 matches kinds 1 and 2. The
            // shift uses the kind value directly, so a freed slot's kind of -1 is never a valid
            // key.
            if (targetId == slotIndex || (targetMask & 1 << entityKinds[targetId]) == 0) {
                continue;
            }
            int dy1 = x2 - unitY[targetId];
            if (dy1 >= 0x10000) {
                break;
            }
            int dx1 = abs(unitX[targetId] - y2);
            if (dx1 < 0x10000) {
                int width = pad + slotWidth(entityKinds[targetId]);
                int haight = pad2 + slotHeight(entityKinds[targetId]);
                if (dx1 < width && dy1 < haight) {
                    nearbySlots[resCount++] = targetId;
                }
            }
        }

        for (int pos = nearby; pos < activeCount; pos++) {
            int targetId = activeList[pos];
            if (targetId == slotIndex || (targetMask & 1 << entityKinds[targetId]) == 0) {
                continue;
            }
            int dy1 = unitY[targetId] - x2;
            if (dy1 >= 0x10000) {
                break;
            }
            int dx1 = abs(unitX[targetId] - y2);
            if (dx1 < 0x10000) {
                int width = pad + slotWidth(entityKinds[targetId]);
                int haight = pad2 + slotHeight(entityKinds[targetId]);
                if (dx1 < width && dy1 < haight) {
                    nearbySlots[resCount++] = targetId;
                }
            }
        }

        if (!pickClosest || resCount <= 0) {
            return resCount;
        }
        int closestD = 0x7fffffff;
        for (int i = resCount; --i >= 0;) {
            int index = nearbySlots[i];
            int dx1 = unitX[slotIndex] - unitX[index];
            int dy1 = unitY[slotIndex] - unitY[index];
            // A squared 16.16 distance overflows int once the gap exceeds about half a tile, so
            // this comparison is only meaningful for close pairs.
            int dist = dx1 * dx1 + dy1 * dy1;
            if (dist < closestD) {
                closestD = dist;
                nearbySlots[0] = index;
            }
        }

        return 1;
    }

    private static void flushPending() {
        Graphics graphics = AppTHQLoot.graphics;
        saveClip(graphics);
        // Queued cells are drawn from last to first. drawnCount is reset afterwards, so each
        // queued cell is drawn only once.
        for (int i = dirtyTileCount - 1; i >= 0; i--) {
            int cellIndex = dirtyTiles[i];
            int n = tileInfo[cellIndex];
            int tileX = cellIndex % mapWidth;
            int tileY = cellIndex / mapWidth;
            int pixX = (tileX << 4) - cameraPixelX;
            int pixY = (tileY << 4) - cameraPixelY;
            int drawX = pixX;
            // Each cell is drawn with a 16 by 16 clip that begins one tile above its base row.
            int drawY = pixY - 16;
            int height = 16;

            // clip to the visible play area above y = 105
            int clipY = max(drawY, 0);
            // For example, drawY = -10 gives clipY = 0 and a height of min(16, 6) = 6. drawY = 100
            // gives a height of 5. Cells that lie wholly below row 105 get a negative height and
            // are skipped.
            height = min(height, min(drawY + height, 105) - clipY);
            drawY = clipY;
            if (height < 0) {
                continue;
            }
            setClip(graphics, drawX, drawY, 16, height);
            drawCell(graphics, n, tileX, tileY, pixX, pixY);
        }

        dirtyTileCount = 0;
        restoreClip(graphics);
    }

    private static int slotWidth(int n) {
        // The sizes are 16.16 fractions of a tile. 32768 is half a tile, 16384 is a quarter, and
        // 25942 is about 0.396.
        int flag = 1 << 15;
        int n2 = 25942;
        switch (n) {
            case 1: {
                n2 = flag;
                break;
            }

            case 2: {
                n2 = flag >> 1;
                break;
            }
        }
        return n2;
    }

    private static int slotHeight(int n) {
        int flag = 1 << 15;
        int n2 = 16384;
        switch (n) {
            case 1: {
                n2 = flag;
                break;
            }

            case 2: {
                n2 = flag >> 1;
                break;
            }

            case 4: {
                n2 = flag >> 2;
                break;
            }
        }
        return n2;
    }

    private static int getSlotKind(int slotIndex) {
        // The low four bits hold the slot kind, and the remaining bits of slotFlags are left as
        // they are.
        return slotFlags[slotIndex] & 15;
    }

    private static void setSlotKind(int slotIndex, int n) {
        // Masking with -16 clears bits 0-3 only, so n must be in the range 0-15 or it will spill
        // into the other flags.
        slotFlags[slotIndex] &= -16;

        slotFlags[slotIndex] |= n;
    }

    private static boolean isSlotEmpty(int slotIndex) {
        if (entityStates[slotIndex] == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * This reuses the single shared textBuffer, so the returned buffer is overwritten by the next
     * call. Callers must take toString() before calling it again.
     */
    private static StringBuffer resetText(String s) {
        textBuffer.setLength(0);
        if (s != null) {
            textBuffer.append(s);
        }
        return textBuffer;
    }  

    private static void appendChars(StringBuffer sb, char[] c) {
        for (int i = 0; i < c.length; i++) {
            sb.append(c[i]);
        }
    }

    private static void initMenu() {
        int first = 0;
        // An event is queued only when slot 0 exists and reports status 1. hasEvent is set either
        // way.
        if (soundInfos[first] != null && soundInfos[first].getStatus() == 1) {
            enqueueEvent(2, first, 100, 1000);
        }
        hasEvent = true;
    }

    private static void stopDemo() {
        hasEvent = false;
        setTimer(1000);
    }

    private static void loadDemoConfig() {
        boolean b = loadConfigFile("/demo-mode.txt");
        if (!b) {
            // When the config file does not load, only errorCode is set, and demoMode and
            // demoResources are left as they were.
            errorCode = 62;
            return;
        }
        demoMode = "TRUE".equals(getConfigValue("DemoModeEnabled"));
        if (demoMode) {
            String appName = AppTHQLoot.appName;

            // The keys are built per app, for example "MenuItem-" followed by appName.
            resetText("MenuItem-").append(appName);
            keyItemName = getConfigValue(textBuffer.toString());
            resetText("Url-").append(appName);
            menuTitle = getConfigValue(textBuffer.toString());
        }
        demoResources = new GameClock(clock);
    }
    
    private static void beginPlay() {
        menuOpen = true;
        setChannelActive(!isMusicEnabled(), 1);
        markDirty(false);
    }

    private static void resetGame() {
        active2 = false;
        clearVisited();
        resetCosts();
    }

    private static void clearVisited() {
        // Both arrays are walked using flagsArray's length, so menuItemsB must be at least as
        // long.
        for (int i = flagsArray.length - 1; i >= 0; i--) {
            flagsArray[i] = 0;
            menuItemsB[i] = 0;
        }
        // The clear ends with the origin marked visited.
        markVisited(0, 0, 0);
        flagByte = 0;
    }

    private static boolean isVisited(int x, int y, int id) {
        int i = cellIndex(x, y, id);
        return isBitSet(flagsArray, i);
    }
    
    private static void markVisited(int x, int y, int id) {    
        int i = (cellIndex(x, y, id));
        // Only cell indices below 9 are ever recorded, and larger indices are ignored.
        if (i < 9) {
            setBit(flagsArray, i);
        }
    }

	private static void unlockNextLevel()
	{
		int index;
		// Only indices 0..7 unlock a successor, so index 8 (stage 2, level 2 of world 0) is the
		// last level and unlocks nothing; completedLevels counts bits 0..8.
		if ((index = levelIndex(0, cellCount, cellLimit)) < 8)
		{
			setBit(flagsArray, index + 1);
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
		int index = costs.length;
		while (--index >= 0)
		{
			// 5000 is the "no result yet" value: recordResult keeps only results below the stored
			// one, so any first result under 5000 is recorded.
			costs[index] = 5000;
		}
	}

	private static int countCompletedLevels()
	{
		int count = 0;
		for (int level = 0; level < 9; level++)
		{
			if (isBitSet(menuItemsB, level))
			{
				count++;
			}
		}
		return count;
	}

	private static int getBestResult(int world, int stage, int level)
	{
		return costs[levelIndex(world, stage, level)];
	}

	// marks the level completed and keeps the result if it is lower than the stored one
	private static boolean recordResult(int world, int stage, int level, int result)
	{
		int index = levelIndex(world, stage, level);
		// The level counts as completed even when the result is not an improvement.
		setBit(menuItemsB, index);
		int best = getBestResult(world, stage, level);
		boolean improved;
		// A lower result is better. previousBest holds the replaced value, or -1 when nothing
		// improved, for later display.
		if (improved = result < best)
		{
			costs[levelIndex(world, stage, level)] = result;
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
		for (int index = 0; index < costs.length; index++)
		{
			costs[index] = 5000;
		}
		cheatFlags = 0;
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
		powerCount = 1;
		levelTime = -1;
		countdown = -1;
		int index = levelIndex(0, cellCount, cellLimit);
		targetType = getTableValue(10, index, 1);
		targetAmount = getTargetAmount(index);
		collectedAmount = 0;
		delayCount = 0;
		aborted = false;
		fastMode = false;
		// Clears all 16 words, i.e. 512 item bits, so items taken in an earlier attempt can be
		// picked up again.
		for (int word = 0; word < 16; word++)
		{
			collectedItems[word] = 0;
		}
	}

	private static void endLevel()
	{
		fastMode = true;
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
		if (!aborted && collectedAmount >= targetAmount)
		{
			return true;
		}
		return false;
	}

	private static void finishLevel()
	{
		// The time is frozen before the screen is redrawn so the end screen shows a fixed value.
		cooldown = defaultValue;
		animDone = true;
		repaint();
		refreshScreen();
	}

	private static void abortLevel()
	{
		pushMessage((byte) 1, 82);
		aborted = true;
		countdown = -1;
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
		markerCount = 0;
		int index = 0;
		for (int row = 0; row < mapHeight; row++)
		{
			int column = 0;
			while (column < mapWidth)
			{
				int tile = tileInfo[index];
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
							if (tileInfo[index - mapWidth] == 0)
							{
								open = true;
								side = 1;
							}
							if (tileInfo[index + mapWidth] == 0)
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
							if (tileInfo[index - 1] == 0)
							{
								open = true;
								side = 8;
							}
							if (tileInfo[index + 1] == 0)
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
						markerPositions[markerCount++] = (column << 16) + row;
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
					else
					{
						if (tileInfo[index + mapWidth] == 0)
						{
							edge = 3;
						}
						else
						{
							if (column > 0 && tileInfo[index - 1] != 0)
							{
								if (tileInfo[index + mapWidth - 1] == 0)
								{
									edge = 4;
									break edgeCheck;
								}
							}
							if (column < mapWidth - 1 && tileInfo[index + 1] != 0)
							{
								if (tileInfo[index + mapWidth + 1] == 0)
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
					if (tileInfo[index - 1] == 0)
					{
						edge = edge == 3 ? 6 : 1;
					}
					if (tileInfo[index + 1] == 0)
					{
						edge = edge == 3 ? 7 : 2;
					}
				}
				int current;
				// Only non-empty positive tiles get the edge stored; empty tiles must stay 0
				// because neighbours are tested against 0. Bits 29..31 are reserved for this code,
				// leaving 29 bits for tile data.
				if ((current = tileInfo[index]) > 0)
				{
					tileInfo[index] = (current & 0x1fffffff) | ((edge & 7) << 29);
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
		equipped[slot] = 1;
		queueArgs[slot] = messageId;
		messageCount++;
	}

	private static void setScreenMode(int screenMode)
	{
		AppTHQLoot.panelTextId = screenMode;
		animDone = true;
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
		if (animTimer == 0 && !boostActive)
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
		animTimer = 1;
		int start = categoryStart[targetType];
		int length = categoryLength[targetType];
		// The target type selects a range of categories; anything outside it, including -1 from an
		// unknown item, costs 3 penalty points.
		if (category >= start && category < start + length)
		{
			// The amount is capped at the target so the equality test below fires exactly once.
			collectedAmount = min(collectedAmount + amount, targetAmount);
			bannerTitle = getText(104 + targetType);
			hintTimer = 15;
			textBuffer.setLength(0);
			textBuffer.append(collectedAmount);
			textBuffer.append('/');
			textBuffer.append(targetAmount);
			bannerText = textBuffer.toString();
			if (collectedAmount == targetAmount)
			{
				pushMessage((byte) 1, 84);
				boostActive = true;
				doorStates[doorIndex] = displayWidth;
			}
		}
		else
		{
			delayCount += 3;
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
				if ((slope = getTileSlope(tile = tileInfo[index])) == 2)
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
										tileInfo[index] = setTileContent(setTileFlag(tile, 0), 0);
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
									tileInfo[index] = setTileKind(updated, 0);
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
		int startX = toTile(unitX[entity]);
		int startY = toTile(unitY[entity]);
		int current = 0;
		while (current < count)
		{
			int direction = candidates[current];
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
				if (blockedCells[index] != 0)
				{
					break;
				}
				int tile = tileInfo[index];
				if ((tile & 3) == 3)
				{
					int objectId = getTileObject(tile);
					if (!isBitSet(counterStack, objectId))
					{
						keep = false;
						// The removed direction is replaced by the last one and current is not
						// advanced, so the swapped-in entry is checked next; order is not kept.
						if (current < --count)
						{
							candidates[current] = candidates[count];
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
                                                if (comboCount != 3 && !keyEnabled) {
                                                    blockedFlag = true;
                                                    entityStates[unit] = 0;
                                                    result = 1;
                                                    break;
                                                }
                                                if (keyEnabled) {
                                                    countdown = keyId;
                                                    clearKeyMap();
                                                    heldActions = 0L;
                                                    // The transition lasts 16 frames for every level of
                                                    // enabled[countdown] plus one. For example, a level
                                                    // of 2 gives 48 frames.
                                                    progressTotal = (enabled[countdown] + 1) << 4;
                                                    progressValue = 0;
                                                    heldActions = 0L;
                                                    revalidateTiles();
                                                    animDone = true;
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
        int targetDirection = abs(random.nextInt()) % numHeurCandidates;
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
                    // A full queue ends at its last entry, which is dropped.
                    if (slot == (queueHead2 + min(queueCount, 127)) % 128) {
                        break;
                    }
                    carried = neighbour;
                    slot = (slot + 1) % 128;
                    neighbour = openQueue[slot];
                }
                queueCount = min(queueCount + 1, 128);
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

    private static void drawGameplay() {
        pushArea(0, 12, screenWidth, 105);
        int camX = cameraPixelX;
        int camY = cameraPixelY;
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
        g.drawImage(backBuffer, -wrapX, -wrapY, 20);
        // When the buffer's bottom edge falls inside the view, the top rows of the buffer are
        // drawn again below it.
        if (splitY < 105) {
            setClip(g, 0, splitY, clipW, 105 - splitY);
            clipRect(g, 0, 0, 130, 105);
            g.drawImage(backBuffer, -wrapX, splitY, 20);
        }
        if (splitX < 130) {
            setClip(g, splitX, 0, 130 - splitX, clipH);
            clipRect(g, 0, 0, 130, 105);
            g.drawImage(backBuffer, splitX, -wrapY, 20);
        }
        // The corner piece is only needed when the view wraps on both axes at once.
        if (splitX < 130 && splitY < 105) {
            setClip(g, splitX, splitY, 130 - splitX, 105 - splitY);
            clipRect(g, 0, 0, 130, 105);
            g.drawImage(backBuffer, splitX, splitY, 20);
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
        for (; first > 0 && unitY[activeList[first - 1]] > topY; first--) {}
        // Only scan forward when the backward walk moved nothing, so one frame never moves the
        // index both ways.
        if (first == firstVisible) {
            // Stops at entityCount - 1, so firstVisible always stays a valid index into
            // sortedEntities when any entity exists.
            for (; first < activeCount - 1 && unitY[activeList[first + 1]] < topY; first++) {}
        }
        firstVisible = first;
        int visible = 0;
        int limitY = viewCenterY + (viewH >> 1) + 262144;
        for (int index = first; index < activeCount; index++) {
            int entity = activeList[index];
            int distY;
            // sortedEntities is ordered by y, so the first entity past limitY ends the scan; later
            // ones can only be farther down.
            if ((distY = abs(unitY[entity] - viewCenterY)) > limitY) {
                break;
            }
            // Keeps an entity whose x is within half of the view width plus 16 pixels of the
            // centre (65536 is 16 pixels in 20.12), and whose y distance is under the view height
            // plus 32 pixels.
            if (abs(unitX[entity] - AppTHQLoot.camX) < viewW + 65536 >> 1 && distY < viewH + 131072) {
                nearbySlots[visible++] = entity;
            }
        }
        playerY = visible;
        int layerMask = 7;
        int originX = cameraPixelX;
        int originY = cameraPixelY;
        dirtyTileCount = 0;
        for (int index = 0; index < playerY; index++) {
            int entity = nearbySlots[index];
            byte type;
            // The mask 7 always has both bit 2 and bit 4 set, so every visible entity passes this
            // test, whatever its type.
            if ((7 & (!isTimedType(type = entityKinds[entity]) && type != 4 ? 2 : 4)) != 0) {
                int posY = unitY[entity];
                int offsetY;
                if (entityKinds[entity] == 0) {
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
                int posX = unitX[entity];
                // queue the foreground tiles of the row below the entity for redrawing
                if (row < mapHeight - 1) {
                    // Covers the columns within half a tile (32768 in 20.12) plus one unit on each
                    // side of the entity's x. The column range check below discards columns off
                    // the map edges.
                    nextColumn: for (int column = toTile(max(0, posX - 32768 - 1)); column <= toTile(posX + 32768 + 1); column++) {
                        if (column >= 0 && column < mapWidth) {
                            int tile;
                            int tileIndex = tile = (row + 1) * mapWidth + column;
                            int tileValue;
                            if (isForegroundTile(tileValue = tileInfo[tileIndex])) {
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
                if (isTimedType(kind = entityKinds[entity])) {
                    int duration;
                    int progress;
                    // Progress runs on a 0 to 1024 scale. A duration of -1 means no progress, and
                    // values past 1024 are clamped, so finishEffect is called once the time is
                    // over.
                    if ((progress = (duration = getDuration(entity)) == -1 ? 0 : (clock2.getTime() - entityStartTimes[entity] << 10) / duration) > 1024) {
                        progress = 1024;
                    }
                    if (progress == 1024) {
                        finishEffect(entity);
                    }
                } else {
                    // Non-timed entities restart their time stamp on every drawn frame.
                    entityStartTimes[entity] = defaultValue;
                    int drawY = screenY;
                    int drawX = screenX;
                    int current = entity;
                    Graphics spriteG;
                    int sprite;
                    int spriteX;
                    int spriteY;
                    int frame;
                    switch (entityKinds[current]) {
                        case 0:
                            {
                                int playerY = drawY;
                                int playerX = drawX;
                                int player = current;
                                if (!fastMode) {
                                    Graphics playerG;
                                    Graphics target = playerG = graphics;
                                    int frameBase = 0;
                                    int frameExtra = 0;
                                    int walking = !isStanding(player) ? 1 : 0;
                                    int shiftX = 0;
                                    int shiftY = 0;
                                    int step;
                                    if (walking != 0) {
                                        step = toTile(2 * distance);
                                    } else {
                                        int tick = displayWidth;
                                        int playerSlot = doorIndex;
                                        step = tick - doorStates[playerSlot] >> 1;
                                    }
                                    int animStep = step;
                                    int walkingCopy = walking;
                                    int frameCount = walking != 0 ? 6 : 10;
                                    int walkingFlag = walking;
                                    int variant = 0;
                                    drawFrame(target, 25, playerX, playerY,
                                            (0 != 0 ? walkingFlag != 0 ? 8 : 0 : walkingFlag != 0 ? 40 : 0) + directionIndex(getFacing(doorIndex)) * frameCount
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
                                int stateTime = doorStates[item];
                                int age = defaultValue - stateTime;
                                short target = entityIds[item];
                                // An item whose target is in state 0 is drawn in its idle state,
                                // whatever its own state is.
                                if (alertLevel[target] == 0) {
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
                                                drawFrame(itemG, 17, itemX, itemY - 28, unitX[item] + unitY[item] + stateTime);
                                            }
                                        }
                                        continue;
                                    case 8:
                                    case 15:
                                        drawFrame(itemG, 21, itemX, itemY - 24, defaultValue >> 1);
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
                                int stateTime = doorStates[current];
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
        if (countdown >= 0) {
            Graphics barG = graphics;
            int barX = (screenWidth >> 1) - 32;
            int barY = screenHeight / 3 - 4;
            // The bar fill is scaled to 64 pixels. progressTotal must be nonzero here, since
            // countdown >= 0 implies it is set.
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
        if (hintTimer > 0) {
            pushArea(0, -2, 130, 34);
            drawText(0, bannerTitle, 33);
            popLayout();
            pushLayout(64433029137L, 0, 17);
            drawText(0, bannerText, 17);
            popLayout();
        }
        if (difficulty == 1) {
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
                    drawMarker(toPixel(unitX[objective]), toPixel(unitY[objective]), 18, markerFrame);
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
                if ((clock2.getTime() >> 4 & 1) == 1) {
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
            if (bestTimeIndex >= 0 && hintTimer <= 0) {
                long style = 64433029137L;
                pushLayout(64433029137L, 0, 0);
                int textId = levelTime;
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
            if (clock2.getTime() < 5000) {
                int record = lookupRecord(0, cellCount, cellLimit);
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
        if (getStateId() != lastSelection) {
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
        Cursor menu = getCurrentMenu();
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
        if (showText && !Cursor.canScrollDown() && !Cursor.canScrollUp()) {
            long style;
            pushLayout(style = menu.style, 0, 0);
            drawTextBox(graphics, 0, 0, screenWidth, screenHeight, Cursor.getText(), 0, 3, 3, true);
            popLayout();
            drawMenu = 0;
        }
        if (drawMenu != 0) {
            menu.paint(graphics, 0, 0);
        }
        if (Cursor.canScrollDown()) {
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
        if (Cursor.canScrollUp()) {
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
            return freeContentMenuText;
        }
        int itemCopy2 = item;
        if ((getItemType(item) == 36 ? 1 : 0) != 0) {
            return bonusItemName;
        }
        int itemCopy3 = item;
        if ((getItemType(item) == 30 ? 1 : 0) != 0) {
            return keyItemName;
        }
        if (currentScreen == 23) {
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
        if (menuIndex2 != currentScreen) {
            scrollTop = 0;
            menuIndex2 = currentScreen;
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
        if (++bestTimeIndex >= menuCount) {
            bestTimeIndex = -1;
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
        if (isBusy() || animDone || panelTextId >= 0) {
            animDone = false;
            pushClip(0, 0, screenWidth, 12);
            setDrawColor(0);
            restoreState();
            if (panelTextId == -1) {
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
        drawProgressBar(label, loadProgress[1], loadProgress[0]);
    }

    private static void drawFrameText(int id, String title, String value) {
        if (isBusy()) {
            drawScreenHeader(2);
        }
        drawProgressBar(value, loadProgress[1], loadProgress[0]);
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
        promptTimer = 2;
    }

    private static final boolean isLoaded() {
        if (promptTimer == 1) {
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
            bonusItemName = getConfigValue(textBuffer.toString());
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
        g.setColor(paletteColors[colorIndex]);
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
            if (stream == null) return false;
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
                    stringBuffer.append(String.valueOf((char) Integer.parseInt(str.substring(escapePos + 2, escapePos + 6).trim(), 16)));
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
            configCount = i;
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

    // Loader thread, first step: the languages shipped with strings, then the audio index.
    private static void prepareStartup() {
        langList = "en,de,es,fr,it";
        glyphCount = countTokens(langList);
        loadAudio();
    }

    // The saved language, else the device's; then outfits and fonts for the text items.
    private static void prepareScreen() {
        loadRecords("la");
        if (cursor == -1) {
            detectLanguage();
            // none: the language list (condition 1) opens on its first row
            cursor = max(cursor, 0);
        } else {
            setLanguageIndex(cursor);
        }
        loadOutfits();
        loadFontData();
    }

    private static void prepareResources() {
        indexStrings();
    }

    // A later run of the loader (a new level) keeps the progress made since the start: the load
    // steps read the saved settings and progress back.
    private static void prepareMenus() {
        if (gameStarted) {
            saveRecords("gd");
            saveRecords("gf");
        }
    }

    private static void shutdownGame() {
        clock2.stop();
        saveRecords("gd");
        saveRecords("gf");
    }

    // Last step of destroyApp: silence the player and open the link chosen before quitting.
    private static void exitApp() {
        stopAllSounds();
        if (loadedUrl != null) {
            try {
                instance.platformRequest(loadedUrl);
            } catch (Exception e) {}
        }
    }

    private static void invalidate() {
        markDirty(false);
    }

    private static void refreshScreen() {
        markDirty(true);
        repaint();
    }

    private static void repaint() {
        canvas.repaint();
    }

    private static void revalidateTiles() {
        updateTiles();
    }

    // Input latches: pressed, held and released bits of game actions and key codes.
    private static void clearMarks() {
        pressedActions = heldActions = releasedActions = 0L;
        for (int i = 0; i < 64; i++) {
            flagBits[i] = imageBytes2[i] = imageBytes3[i] = 0;
        }
    }

    // Runs the queued sound commands: types 1-3 play on channel type - 1, 4-6 stop one, 7 stops all.
    private static void playSounds() {
        for (int i = 0; i < soundCommandCount; i++) {
            int command = soundCommands[i];
            int type = command >>> 28;
            int soundId = (command & 0xfc00000) >> 22;
            if (type == 7) {
                stopAllSounds();
            } else if (type >= 4) {
                executeStopCommand(command);
            } else if (type >= 1 && channelEnabled[type - 1] && soundPlayers[0] != null && soundInfos[soundId] != null) {
                soundPlayers[0].play(soundInfos[soundId], (command >> 15) & 0x7f, channelVolume[type - 1]);
                channelSound[type - 1] = soundId;
            }
        }
        soundCommandCount = 0;
    }

    // ---- Screen flow: the frame routine and the /db screen-event table ----
    //
    // /db table 1 ("screen events"), one row per entry, read with readPackedValue:
    //   col 0 (1 byte)  screen id
    //   col 1 (1 byte)  event id (signed: -8..-1 key actions, 0..56 soft-key/menu labels,
    //                   59..67 posted events)
    //   col 2 (4 bytes) the entry: opcode << 16 | command << 8 | condition
    //   col 3 (1 byte)  binding: -1 none, 0..5 keyMap slot, 6 menu item (menuStringIds)
    // An opcode is mode << 8 | target screen. Modes: 1 go to target, 2 back through links,
    // 3 stay (rebind the soft keys and menu, full redraw), 4 quit; 0 does nothing.

    /**
     * The frame, run by GameCanvas.paint for every repaint (thread 4 asks for one every
     * 60 ms). It handles the pending event, the screen's timeout (event 59), the screen's
     * one-shot and per-frame commands, and draws the current screen.
     */
    static final void paintFrame(Graphics g) {
        synchronized (lock) {
            setGraphics(g);
            if (isSuspended()) {
                // Suspended: every key is eaten except the left soft key, which continues.
                renderIntro();
                drawAlignedString(toSlotIndex(true), getLocalizedString(0), 3);
                drawGoal(true, null, getLocalizedString(5), false, false);
            } else {
                processPendingKey();
                if (getTime() >= budget) {
                    // The timeout fires once; the next screen arms a new one.
                    budget = 0x7FFFFFFF;
                    handleKey(59);
                }
                int commands = readPackedValue(0, currentScreen, 0);
                if (!headerDrawn) {
                    handleCommand(commands >>> 24);
                    headerDrawn = true;
                }
                handleCommand(commands & 0xFF);
                // This frame has seen the presses since the last one: keys let go meanwhile are up now.
                heldActions &= ~releasedActions;
                pressedActions = releasedActions = 0L;
                for (int i = 0; i < 64; i++) {
                    flagBits[i] &= ~imageBytes3[i];
                    imageBytes2[i] = imageBytes3[i] = 0;
                }
                playSounds();

                // A full redraw asked for since the last frame is done in this one (isBusy).
                loaded = dirty2;
                dirty2 = false;
                dirty = false;
                int header = readPackedValue(0, currentScreen, 2) >>> 24;
                String title = header == 0 ? null : getString(header);
                switch (currentScreen) {
                    case 2:
                    case 3:
                        drawSplashScreen(currentScreen, getRemaining());
                        drawAlignedString(toSlotIndex(true), getLocalizedString(2), 0x21);
                        break;
                    case 5:
                        // "Enable Sounds?", drawn as the suspended screen is: it comes before
                        // /loot<language> is loaded.
                        renderIntro();
                        drawAlignedString(toSlotIndex(true), getLocalizedString(1), 3);
                        showMessageDialog();
                        break;
                    case 12:
                        drawSplashScreen(currentScreen, getRemaining());
                        break;
                    case 37:
                        drawStatusPanel();
                        break;
                    case 8:
                        // The menu is drawn over the paused game view (background style 3).
                        showDialog(title, 3);
                        break;
                    case 16:
                    case 17:
                    case 18:
                        // Link screens: the style is the session state 7, 8 or 9.
                        renderPanel(state, title);
                        break;
                    case 30:
                        showListItem(title, getString(aboutPage), aboutPage, 3, 0);
                        break;
                    default:
                        if (itemCount > 0 || menuItemCount > 0) {
                            showDialog(title, 1);
                        } else {
                            showPanel(title, 1);
                        }
                        break;
                }
                if (report != null) {
                    // The /$check report (debug code *787#) covers the screen until the code is typed again.
                    graphics.setColor(PAL_WHITE);
                    graphics.fillRect(0, 0, 130, 130);
                    drawWrappedText(graphics, 0, 0, screenWidth, screenHeight, report, 3, 3, 3, true);
                }
                if (selectedIndex != -1) {
                    // The font viewer (debug code *368#) shows the image font's characters from
                    // character fontStep on (*3682# and *3688# move it).
                    graphics.setColor(PAL_WHITE);
                    graphics.fillRect(0, 0, 130, 130);
                    String shown = statusText.substring(min(max(fontStep, 0), statusText.length()));
                    drawWrappedText(graphics, 0, 0, screenWidth, screenHeight, shown, selectedIndex, selectedIndex, 3, true);
                }
                loaded = false;
            }
            endPaint();
        }
    }

    /**
     * Finds the current screen's entry for an event: condition | command << 8 | opcode << 16.
     * Of several rows for the same event, the first whose condition holds wins; if none holds,
     * the last one is returned (its condition fails in handleKey). No row gives 0.
     */
    private static int lookupSlot(int event) {
        int found = 0;
        int rows = assetData[1] & 0xFFFF;
        for (int row = 0; row < rows; row++) {
            if (readPackedValue(1, row, 0) == currentScreen && readPackedValue(1, row, 1) == event) {
                found = readPackedValue(1, row, 2);
                if (checkCondition(found & 0xFF)) {
                    return found;
                }
            }
        }
        return found;
    }

    /**
     * Evaluates a condition id of table 1. 0 always holds; unknown ids never do.
     */
    private static boolean checkCondition(int condition) {
        switch (condition) {
            case 0:
                return true;
            case 1:
                // no language chosen or detected yet
                return appName == null;
            case 2:
                return moreGamesEnabled;
            case 3:
                return freeContentEnabled;
            case 4:
                return demoMode;
            case 5:
                return isLevelWon();
            case 6:
                // the first level of the selected stage is unlocked
                return isVisited(0, cellCount, 0);
            case 7:
                return isVisited(0, cellCount, cellLimit);
            case 8:
                // a message overlay is shown over the play view
                return panelTextId != -1;
            case 9:
                // the screen's text item does not fit, so it takes its paging key (event 12)
                return currentItem != null && currentItem.getKeyCode() != -128;
            default:
                return false;
        }
    }

    /**
     * Runs the opcode of an entry: mode << 8 | target screen. Returns true when it did
     * something, false for opcode 0 (so handleKey reports the key as not handled).
     */
    private static boolean runOpcode(int opcode) {
        int target = opcode & 0xFF;
        switch (opcode >> 8) {
            case 1:
                setScreen(target, false);
                // Re-entering the same screen (a new page) needs the full redraw that setScreen
                // only asks for on a real change.
                markDirty(true);
                return true;
            case 2:
                if (links[currentScreen] == 0) {
                    return false;
                }
                setScreen(links[currentScreen], false);
                return true;
            case 3:
                updateTiles();
                markDirty(true);
                return true;
            case 4:
                quit();
                return true;
            default:
                return false;
        }
    }

    /**
     * Binds the current screen's soft keys (keyMap) and menu items (menuStringIds) from table 1,
     * keeping the rows whose condition holds. On a menu screen without its own slot-5 row, the
     * selected item's code is bound to slot 5 (fire and left soft key); command 40 calls this
     * again (revalidateTiles) when the selection moves on screens 1 and 8.
     */
    private static void updateTiles() {
        for (int i = 0; i < 6; i++) {
            keyMap[i] = -128;
        }
        menuItemCount = 0;
        int rows = assetData[1] & 0xFFFF;
        for (int row = 0; row < rows; row++) {
            if (readPackedValue(1, row, 0) == currentScreen && checkCondition(readPackedValue(1, row, 2) & 0xFF)) {
                int event = readPackedValue(1, row, 1);
                int slot = readPackedValue(1, row, 3);
                if (slot == 6) {
                    menuStringIds[menuItemCount++] = event;
                } else if (slot >= 0) {
                    keyMap[slot] = event;
                }
            }
        }
        if (menuItemCount > 0) {
            if (activeRow[currentScreen] >= menuItemCount) {
                activeRow[currentScreen] = menuItemCount - 1;
            }
            if (keyMap[5] == -128) {
                keyMap[5] = menuStringIds[activeRow[currentScreen]];
            }
        }
    }

    /**
     * Runs after the screen's text item used a key (for example turned its page): its soft keys
     * may change, and it must be drawn again.
     */
    private static void onItemActivated() {
        updateTiles();
        markDirty(true);
    }

    // ---------------------------------------------------------------------------------------------
    // Tile word (tileInfo[], packed by runLoadSteps step 4):
    //   bits 0-1 kind (0 wall, 1 floor, 2 floor + object, 3 door part), 2-5 variant,
    //   6-10 object field, 11-15 extra field (door-frame code / loot lying on an object),
    //   16-18 collision shape (0 none, 1 top third, 2 left 2/3, 3 right 2/3, 4 full, 5 door),
    //   19-27 link (item id or door id), 28 solid (blocks guard paths), 29-31 edge code (prepareMap).
    // Positions are 16.16 fixed point in tiles: one tile is 65536, one pixel is 4096.
    // ---------------------------------------------------------------------------------------------

    // tile -> 16.16 position of its top-left corner
    private static int shiftLeft16(int x) {
        return x << 16;
    }

    // 16.16 position -> tile (rounds towards minus infinity)
    private static int shiftRight16(int x) {
        return x >> 16;
    }

    // 16.16 position -> pixel
    private static int toPixel(int x) {
        return x >> 12;
    }

    // bits 19-27: the link, i.e. the item id of loot or furniture, or the door id of door parts and
    // of the wall tiles that frame a door
    private static int getTileIndex(int t) {
        return t >> 19 & 0x1ff;
    }

    // The collision shape (bits 16-18). A door (shape 5) is a full block while its bit in
    // counterStack is clear and empty once it is open.
    private static int getTileKind(int t) {
        int shape = t >> 16 & 7;
        if (shape == 5) {
            return isBitSet(counterStack, getTileIndex(t)) ? 0 : 4;
        }
        return shape;
    }

    // Path-finding block test: non-zero for a solid tile (bit 28). Door parts are solid but never
    // block a path, open or not; guards open closed doors on their way.
    private static int getTileType(int t) {
        return (t & 3) == 3 ? 0 : t >> 28 & 1;
    }

    // replaces the link (bits 19-27)
    private static int setTileLink(int t, int v) {
        return t & ~(0x1ff << 19) | v << 19;
    }

    // replaces the extra field (bits 11-15): the door-frame code of a wall tile, or the loot lying
    // on an object
    private static int setTileDirection(int t, int v) {
        return t & ~(0x1f << 11) | v << 11;
    }

    // replaces the object field (bits 6-10)
    private static int setTileContent(int t, int v) {
        return t & ~(0x1f << 6) | v << 6;
    }

    // Level wall/object code -> solid tile. Walls (17-31) and the furniture objects (36-58) are
    // solid; door parts, chests, searchable furniture and wall loot are marked solid by the loader.
    private static boolean isBlocking(int code) {
        return code >= 17 && code <= 31 || code >= 36 && code <= 58;
    }

    // door id is locked (lock level 1..3 in enabled[])
    private static boolean isEnabled(int id) {
        return enabled[id] != 0;
    }

    // the tile has a shape, and its drawing reaches into the row above it, over the sprites there
    private static boolean isForegroundTile(int t) {
        return (t >> 16 & 7) != 0;
    }

    // Floor tile: the floor code 1..16 of the level is pattern 0..15, frame `pattern` of outfit 9.
    private static void drawTileAt(Graphics graphics, int x, int y, int pattern, int tileX, int tileY) {
        drawOutfitFrame(graphics, 9, x, y, pattern);
    }

    // Brings the 160x128 wrap-around back buffer up to date for the pixel camera (x, y), the top-left
    // corner of the play area. The buffer holds the 10x8 tiles from tile (bufferTileX, bufferTileY) on;
    // tile (tx, ty) lives at buffer pixel ((tx mod 10) * 16, (ty mod 8) * 16), so world pixel p is
    // buffer pixel p mod 160 (p mod 128 down), as drawGameplay blits it. Only the tiles that have
    // just come into the window are drawn, or all of them while dirtyFlag is set.
    private static void scrollTo(int x, int y) {
        cameraPixelX = x;
        cameraPixelY = y;
        int oldX = bufferTileX;
        int oldY = bufferTileY;
        bufferTileX = x >> 4;
        bufferTileY = y >> 4;
        for (int ty = bufferTileY; ty < bufferTileY + 8; ty++) {
            for (int tx = bufferTileX; tx < bufferTileX + 10; tx++) {
                if (dirtyFlag || tx < oldX || ty < oldY || tx >= oldX + 10 || ty >= oldY + 8) {
                    redrawTile(tx, ty, false, false);
                }
            }
        }
        dirtyFlag = false;
    }

    // Redraws the back-buffer cell of tile (x, y) when the tile lies in the buffered window. The cell
    // is clipped and painted with the 3x3 tiles around it, top row first, so what neighbours draw into
    // it (wall tops and masks from below, door leaves and lock icons from the side) is kept. Tiles
    // off the map are empty. up/down also redraw the cells above and below, which a changed tile
    // draws into.
    private static void redrawTile(int x, int y, boolean up, boolean down) {
        if (up) {
            redrawTile(x, y - 1, false, false);
        }
        if (down) {
            redrawTile(x, y + 1, false, false);
        }
        if (!isFree(x, y)) {
            Graphics g = backGraphics;
            int cellX = (x % 10 + 10) % 10 << 4;
            int cellY = (y % 8 + 8) % 8 << 4;
            setClip(g, cellX, cellY, 16, 16);
            for (int ty = y - 1; ty <= y + 1; ty++) {
                for (int tx = x - 1; tx <= x + 1; tx++) {
                    drawCell(g, inBounds(tx, ty) ? tileInfo[ty * mapWidth + tx] : 0, tx, ty,
                            cellX + (tx - x << 4), cellY + (ty - y << 4));
                }
            }
            setClip(g, 0, 0, 160, 128);
        }
    }

    // Moves the camera centre (camX, viewCenterY; 16.16 tiles, i.e. pixels << 12) by factor/256 of
    // the way to (x, y), 256 jumping there, and clamps it to [camMinX, worldWidth] x [camMinY,
    // worldHeight] as handleCommand(13) does. The pixel camera cameraPixelX/Y is the top-left corner
    // of the 130x105 play area around that centre.
    private static void setStartPosition(int x, int y, int factor) {
        camX = clamp(camX - ((camX - x) * factor >> 8), camMinX, worldWidth);
        viewCenterY = clamp(viewCenterY - ((viewCenterY - y) * factor >> 8), camMinY, worldHeight);
        cameraPixelX = (camX >> 12) - 65;
        cameraPixelY = (viewCenterY >> 12) - 52;
    }

    // Opens door id: sets its bit in counterStack (units pass, the door is drawn open), has the back
    // buffer redrawn (its door parts and frame walls; a guard closing a door does the same) and
    // plays the door sound, /audio id 1, on channel 0 (type 1 = play on channel 0, 100 as initMenu).
    private static void queueMark(int id) {
        setBit(counterStack, id);
        dirtyFlag = true;
        queueSoundCommand(1, 1, 100, 0);
    }

    // Clears the per-level state before load step 4 parses a map: frees the 24 entity slots that
    // spawnActor fills (they start as kind 0, not free), restarts the visible-entity scan and drops
    // the camera lead.
    private static void resetLevel() {
        resetActors();
        firstVisible = 0;
        cameraX = 0;
        cameraY = 0;
    }

    // At game end (load step 5, after resetActors): no map, no exits, and a full back-buffer redraw
    // when a level is drawn next.
    private static void resetWorld() {
        mapWidth = 0;
        mapHeight = 0;
        markerCount = 0;
        dirtyFlag = true;
    }

    // exits and their off-screen markers blink: 8 ticks on, 8 off
    private static boolean isBlinkPhase() {
        return (defaultValue & 8) != 0;
    }

    // Top bar while a message panel holds the game: the play time, steady.
    private static void drawResultTime() {
        drawPackedSprite(4303486987L, 0, 0);
        drawText(0, formatTime(powerCount, true), 3);
        restoreState();
    }

    // A level's goal (level select rows, level intro) and, once it has one, its best time below.
    private static String formatGoal(int index, int attempt) {
        String goal = formatStatusLine(index, attempt);
        if (costs[index] == 5000) {
            return goal;
        }
        String time = formatTime(costs[index], false);
        textBuffer.setLength(0);
        textBuffer.append(goal).append('|').append(getString(87));
        replaceArgument(textBuffer, 0, time);
        return textBuffer.toString();
    }

    private static int nextRandom() {
        return hash = hash + 0x21E35 ^ 0x36728AE2;
    }

  private static int toTile(int a) { return shiftRight16(a); }
  private static int getSubTile(int a) { return toPixel(a); }
  private static int getTileLink(int a) { return getTileIndex(a); }
  private static int getTileObject(int a) { return getTileIndex(a); }
  private static int getTileSlope(int a) { return getTileKind(a); }
  private static int setTileFlag(int a, int b) { return setTileLink(a, b); }
  private static int setSlotIndex(int a, int b) { return setTileLink(a, b); }
  private static int setTileKind(int a, int b) { return setTileDirection(a, b); }
  private static int setSlotX(int a, int b) { return setTileContent(a, b); }
  private static void prepareBackground(int a, int b) { scrollTo(a, b); }
  private static void floodReveal(int a, int b, boolean c, boolean d) { redrawTile(a, b, c, d); }
  private static void easeCamera(int a, int b, int c) { setStartPosition(a, b, c); }
  private static void finishEffect(int a) { removeSlot(a); }
  private static void drawString(String a, int b, int c, boolean d) { addScrollEntry(a, b, c, d); }

  private static void fillRect(Graphics a, int b, int c, int d, int e) { fillRectIfVisible(a, b, c, d, e); }
  private static void flushScreen(boolean a) { markDirty(a); }
  private static int fontAscent(byte[] a) { return getBaseline(a); }
  private static String getDynamicString(int a) { return getLocalizedString(a); }
  private static String getResourceName(String a) { return toAbsolutePath(a); }
  private static boolean isBitSet(int a, byte[] b) { return intersectsMask(a, b); }
  private static int readFully(DataInputStream a, byte[] b, int c, int d) throws IOException { return readBytes(a, b, c, d); }
  private static void resetSearch() { resetProgress(); }
  private static int resourceBit(int a, int b, int c) { return readPackedValue(a, b, c); }
  private static int scaleFontMetric(int a) { return getOutfitHeight(a); }
  private static boolean advanceSteps(boolean a) { return runLoadSteps(a); }
  private static int countLoadedStrings() { return countStringsToLoad(); }
  private static int fontAt(int a, String b, int c, int d, int e) { return selectFont(a, b, c, d, e); }
  private static int fontHeight(int a) { return getFontHeight(a); }
  private static int getOutfitFrameId(byte[] a, int b) { return getFrameImageIndex(a, b); }
  private static boolean hasMissingGlyphs(String a, int b, int c, int d) { return hasUnsupportedChar(a, b, c, d); }
  private static boolean isResourceNeeded(int a) { return isSoundRequired(a); }
  private static boolean loadAllImages() { return loadImages(); }
  private static boolean loadNextResource() { return loadNextSound(); }
  private static int measureLine(int a, int b, String c, int d) { return lineBreakLength(a, b, c, d); }
  private static void prepareLoading(int a) { fadeOutMusic(a); }
  private static void setDirty(boolean a) { markDirty(a); }
  private static int wrappedHeight(int a, int b, String c, int d, int e) { return layoutLines(a, b, c, d, e); }
  private static int buildImageData(byte[] a, byte[] b, int c, int d, byte[] e, int f) { return writePng(a, b, c, d, e, f); }
  private void changeState(int a) { changeLanguage(a); }
  private static int drawSubstring(int a, Graphics b, Object c, int d, int e, int f, int g, int h) { return drawText(a, b, c, d, e, f, g, h); }
  private static void finishLevelLoad() { prepareMap(); }
  private static int getFlagIndex(int a, int b, int c) { return readPackedValue(a, b, c); }
  private static void loadMenuData() { loadFontData(); }
  private static void loadResource(String a) { loadRecords(a); }
  private static void loadSoundData() { loadAudio(); }
  private static void loadTextData() { indexStrings(); }
  private static void prepareResource(String a) { saveRecords(a); }
  private static int readResource(String a, int b, boolean c) { return readRecord(a, b, c); }
  private static void resetActors() { initRoomSlots(); }
  private static void setActorState(int a, int b) { setSlotKind(a, b); }
  private static int spawnActor(byte a, int b, int c) { return addSlot(a, b, c); }
  private static void abortRound() { abortLevel(); }
  private static void drawImageFrame(Graphics a, int b, int c, int d, int e) { drawOutfit(a, b, c, d, e); }
  private static void fillBox(Graphics a, int b, int c, int d, int e) { fillRectIfVisible(a, b, c, d, e); }
  private static int getImageHeight(int a) { return getOutfitHeight(a); }
  private static int getImageWidth(int a) { return getOutfitWidth(a); }
  private static Image loadImage(int a, int b) { return getOutfitImage(a, b); }
  private static void markSeen() { unlockNextLevel(); }
  private static boolean relaxCost(int a, int b, int c, int d) { return recordResult(a, b, c, d); }
  private static boolean isChannelActive() { return isMusicEnabled(); }
  private static void loadStringTable() { indexStrings(); }
  private static boolean matchesAssetFlag(int a, byte[] b) { return intersectsMask(a, b); }
  private static void setChannelActive(boolean a, int b) { setChannelEnabled(a, b); }
  private static void setMusicState(int a) { setMusicVolume(a); }
  private static boolean applyRecord(byte[] a, int[] b) { return updateLoading(a, b); }
  private static int charWidth(int a, char b) { return charWidth2(a, b); }
  private static boolean checkItem(int a, int b, int c) { return isVisited(a, b, c); }
  private static int drawChars(int a, Graphics b, Object c, int d, int e, int f, int g, int h) { return drawText(a, b, c, d, e, f, g, h); }
  private static String formatItem(int a, int b) { return formatGoal(a, b); }
  private static int getItemType(int a) { return getMenuStringId(a); }
  private static String getMenuString(int a) { return getEntryText(a); }
  private static String[] getNameList() { return getLanguageNames(); }
  private static int glyphOffset(byte[] a, byte[][] b, char c) { return getCharPadding(a, b, c); }
  private static byte[] loadRecord(int a) { return readFiveBytes(a); }
  private static void loadResource(Cursor a, int b, long c, int d, int e, int f) { setEntry(a, b, c, d, e, f); }
  private static int lookupItem(int a, int b, int c) { return levelIndex(a, b, c); }
  private static int maxInt(int a, int b) { return max(a, b); }
  private static void saveState(int a, int b, int c, int d) { queueSoundCommand(a, b, c, d); }
  private static void storeMenuValue(int a) { queueKey(a); }
  private static int textWidth(int a, Object b, int c, int d) { return measureText(a, b, c, d); }
  private static void drawPackedSprite(long a, int b, int c) { pushRect(a, b, c); }
  private static int drawText(int a, String b, int c) { return drawAlignedString(a, b, c); }
  private static String getLeftSoftkeyText() { return getLeftKeyName(); }
  private static String getRightSoftkeyText() { return getRightKeyName(); }
  private static int getTextWidth(int a, Object b) { return textWidth(a, b); }
  private static void initColorFont(int a, int b) { initFontStyle(a, b); }
  private static long packCoords(int a, int b, int c, int d) { return packRect(a, b, c, d); }
  private static void restoreState() { restore(); }
  private static void setDrawColor(int a) { clearScreen(a); }
  private static int completedCount() { return countCompletedLevels(); }
  private static int currentRegister() { return getMenuValue(); }
  private static void fillPlaceholder(StringBuffer a, int b, String c) { replaceArgument(a, b, c); }
  private static String formatValue(int a, int b) { return formatGoal(a, b); }
  private static String getLocalizedString2(int a) { return getEntryText(a); }
  private static boolean isSuccess() { return isLoaded(); }
  private static int lookupValue(int a, int b, int c) { return levelIndex(a, b, c); }
  private static int registerSize() { return getMenuItemCount(); }
  private static void setCurrentRegister(int a) { setMenuValue(a); }
  private static void addProgress(int a, int b, int c) { addPickup(a, b, c); }
  private static void advanceQueue() { popMessage(); }
  private static void chooseMove(int a, int b) { think(a, b); }
  private static void easeCameraTo(int a, int b, int c) { moveCamera(a, b, c); }
  private static void finishRound() { endLevel(); }
  private static int getMenuCode(int a) { return getMenuStringId(a); }
  private static boolean hasChanged() { return hasStateChanged(); }
  private static boolean isFull() { return isTargetComplete(); }
  private static boolean isGoalReached() { return isLevelWon(); }
  private static void markBlockedAround(int a, int b) { collectAround(a, b); }
  private static void resetCosts() { resetBestResults(); }
  private static void resetSlots() { clearVisited(); }
  private static void resetTurn() { startLevel(); }
  private static int reverseDirection(int a) { return oppositeDirection(a); }
  private static int rotateDirection(int a) { return nextDirection(a); }
  private static void setLevel(int a) { setScreenMode(a); }
  private static boolean slideUnit(int a, int b, int c) { return moveUnit(a, b, c); }
  private static int cellIndex(int a, int b, int c) { return levelIndex(a, b, c); }
  private static void drawOutfitFrame(Graphics a, int b, int c, int d, int e) { drawOutfit(a, b, c, d, e); }
  private static void enqueueEvent(int a, int b, int c, int d) { queueSoundCommand(a, b, c, d); }
  private static void setTimer(int a) { fadeOutMusic(a); }
  private static int directionDx(int a) { return dirDx(a); }
  private static int directionDy(int a) { return dirDy(a); }
  private static int getTableValue(int a, int b, int c) { return readPackedValue(a, b, c); }
  private static String getText(int a) { return getString(a); }
  private static boolean isInsideMap(int a, int b) { return inBounds(a, b); }
  private static void resetUnlocks() { clearVisited(); }
  private static int spawnObject(byte a, int b, int c, int d, int e, int f, int g) { return addSlotAt(a, b, c, d, e, f, g); }
  private static void mapKeyToSprite(int a, int b) { collectItem(a, b); }
  private static int pruneCandidates(int a, int b) { return filterDirections(a, b); }
  private static int directionIndex(int a) { return dirToIndex(a); }
  private static void drawBox(long a) { drawLabel(a); }
  private static int drawFontString(int a, String b, int c, int d, int e) { return drawString(a, b, c, d, e); }
  private static void drawForegroundTiles() { flushPending(); }
  private static void drawFrame(Graphics a, int b, int c, int d, int e) { drawOutfit(a, b, c, d, e); }
  private static void drawMarker(int a, int b, int c, int d) { drawOffscreenMarker(a, b, c, d); }
  private static void drawTextArea(Graphics a, int b, int c, int d, int e, String f, int g, int h, int i) { drawText(a, b, c, d, e, f, g, h, i); }
  private static void drawTextBox(Graphics a, int b, int c, int d, int e, String f, int g, int h, int i, boolean j) { drawWrappedText(a, b, c, d, e, f, g, h, i, j); }
  private static String formatRecord(int a, int b) { return formatStatusLine(a, b); }
  private static int formatTwoDigits(char[] a, int b) { return writeDigits(a, b); }
  private static Cursor getCurrentMenu() { return getCurrentEntry(); }
  private static int getDuration(int a) { return slotCost(a); }
  private static int getFacing(int a) { return getSlotKind(a); }
  private static int getFrameWidth(int a) { return getOutfitWidth(a); }
  private static int getItemFlags(int a) { return getMenuItemState(a); }
  private static String getItemName(int a) { return getMenuItemText(a); }
  private static String getLeftSoftKey() { return getLeftKeyName(); }
  private static String getRightSoftKey() { return getRightKeyName(); }
  private static int getStateId() { return getMenuValue(); }
  private static boolean isStanding(int a) { return isSlotEmpty(a); }
  private static boolean isTimedType(int a) { return isExtended(a); }
  private static int lookupRecord(int a, int b, int c) { return levelIndex(a, b, c); }
  private static int measureText(int a, int b, String c, int d, int e) { return measureTextBlock(a, b, c, d, e); }
  private static void popLayout() { restore(); }
  private static void pushArea(int a, int b, int c, int d) { pushTranslation(a, b, c, d); }
  private static void pushLayout(long a, int b, int c) { pushRect(a, b, c); }
  private static void replaceParam(StringBuffer a, int b, String c) { replaceArgument(a, b, c); }
  private static int selectFont(boolean a) { return toSlotIndex(a); }
  private static int stringWidth(int a, Object b) { return textWidth(a, b); }
  private static String buildStatusText(int a) { return getItemLabel(a); }
  private static int cosScaled(int a, int b) { return cos(a, b); }
  private static void drawFooter2(int a) { drawStateSoftKeys(a); }
  private static void drawFrameBorder() { drawFramedMenu(); }
  private static void drawPanel(long a, long b, long c, int d, int e, boolean f, boolean g) { drawMenuScreen(a, b, c, d, e, f, g); }
  private static int drawTextAt(int a, String b, int c, int d, int e) { return drawString(a, b, c, d, e); }
  private static void drawTransition(int a, int b) { drawFramedBackground(a, b); }
  private static void drawWipe(int a) { drawArrow(a); }
  private static int fitLineBreaks(int a, int b, String c, int d, int e) { return layoutLines(a, b, c, d, e); }
  private static long getCodeA(int a, boolean b) { return getButtonLayout(a, b); }
  private static long getCodeB(int a, boolean b) { return getOptionLayout(a, b); }
  private static int getTileWeight(int a) { return getTargetAmount(a); }
  private static boolean isAnyActive() { return hasStateChanged(); }
  private static void pushClip(int a, int b, int c, int d) { pushTranslation(a, b, c, d); }
  private static int queryRegisterFlag(int a) { return getMenuItemState(a); }
  private static void renderFrame() { drawGameplay(); }
  private static void setDrawColor2(boolean a) { drawSoftKeys(a); }
  private static void setUnitState(int a) { drawTiledBar(a); }
  private static void showTitleScreen() { drawPlainMenu(); }
  private static int sinScaled(int a, int b) { return sin(a, b); }
  private static int wrapLine(int a, int b, String c, int d, int e) { return measureTextBlock(a, b, c, d, e); }
}
