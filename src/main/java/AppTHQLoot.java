import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQLoot extends MIDlet implements Runnable {
  private static int frameRate = 60;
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
  private static boolean audioSuspended;
  private static int[] channelVolume = {0, 1, 0};
  private static int[] savedVolume = {0, 1, 0};
  private static boolean[] volumeChanged = new boolean[3];
  private static int[] channelSound = {-1, -1, -1};
  private static String[] strings = new String[177];
  private static final int[] stringOffsets = new int[177];
  private static String currentText;
  private static int[] lookupTable = new int[129];
  private static int loadStep;
  private static int[] counters;
  private static byte[] data;
  private static DataInputStream audioStream;
  private static byte[] requiredMask;
  private static byte[] loadedMask;
  private static byte[] pendingMask;
  private static int audioLoadIndex;
  private static int audioStreamPos;
  private static int[] loadQueue;
  private static int loadQueueSize;
  private static int loadProgress;
  private static boolean loading;
  private static boolean loadFailed;
  private static boolean paused;
  private static boolean hidden;
  private static boolean restarting;
  private static boolean exitRequested;
  private static long lastFrameTime;
  private static byte[][] imageData;
  private static byte[][] paletteData;
  private static byte[][] frameData;
  private static Image[] images;
  private static byte[] imageFlags;
  private static int imageCount;
  private static boolean imagesLoaded;
  private static byte[] spriteData;
  private static int spriteCount;
  private static int spriteOffset;
  private static boolean spritesLoaded;
  private static byte[][][] animationFrames;
  private static byte[][][] animationTimings;
  private static byte[][] colors;
  private static byte[][][] glyphData;
  private static Font[] fonts;
  private static String fontChars;
  private static int currentFont;
  private static int fontColor;
  private static int lastFont;
  private static long startTime;
  private static long pauseTime;
  private static long elapsedTime;
  private static byte[] flagBits;
  private static byte[] imageBytes2;
  private static byte[] imageBytes3;
  private static int keyState;
  private static int keyPressed;
  private static int keyReleased;
  private static int lastKey;
  private static byte[][] mapLayers;
  private static byte[][] mapCollision;
  private static short[] mapTiles;
  private static byte[] tileAttributes;
  private static byte[] rgbScratch;
  private static int rgbScratchLength;
  private static String languageSuffix;
  private static int cursor;
  private static String statusText;
  private static int menuIndex;
  private static int menuCount;
  private static int menuTop;
  private static int menuSelection;
  private static final Cursor[] entries;
  private static short[] lineLengths;
  private static char lastChar;
  private static int lineCount;
  private static int[] lineStarts;
  private static int textX;
  private static int textY;
  private static int textWidth;
  private static int textHeight;
  private static int scrollOffset;
  private static int scrollMax;
  private static int scrollSpeed;
  private static int textColor;
  private static Thread[] workers;
  private static String[] localizedStrings;
  private static int workerCount;
  private static int activeWorker;
  private static int workerState;
  private static boolean workersRunning;
  private static int loadingProgress;
  private static int loadingTotal;
  private static volatile int threadState;
  private static boolean threadStarted;
  private static volatile boolean running;
  private static byte[][] itemStats;
  private static int[] itemValues;
  private static final GameClock clock;
  private static int gameState;
  private static int nextGameState;
  private static int[] stateStack;
  private static int[] stateParams;
  private static int stateTimer;
  private static int stateFrame;
  private static int bestTime;
  private static int currentTimeScore;
  private static boolean gameOver;
  private static boolean levelComplete;
  private static boolean bonusActive;
  private static Cursor selectedEntry;
  private static int selectedItem;
  private static int itemCount;
  private static boolean inventoryOpen;
  private static boolean shopOpen;
  private static boolean mapOpen;
  private static boolean helpOpen;
  private static int lightLevel;
  private static int[] itemCounts;
  private static String messageText;
  private static boolean[] tileVisited;
  private static int[] tileStates;
  private static int mapWidth;
  private static int mapHeight;
  private static int mapX;
  private static int mapY;
  private static int viewX;
  private static int viewY;
  private static int viewWidth;
  private static int viewHeight;
  private static int tileSize;
  private static int[] mapCells;
  private static byte[] mapFlags;
  private static int[] playerPosition;
  private static byte[] inventory;
  private static boolean mapDirty;
  private static boolean viewDirty;
  private static int backgroundColor;
  private static Image backBuffer;
  private static Graphics backGraphics;
  private static int backBufferX;
  private static int backBufferY;
  private static int backBufferWidth;
  private static int backBufferHeight;
  private static byte[] enemyTypes;
  private static int[] enemyX;
  private static int[] enemyY;
  private static int[] enemyTargetX;
  private static int[] enemyTargetY;
  private static int[] enemyHealth;
  private static int[] enemyState;
  private static int[] enemyTimer;
  private static short[] enemyFlags;
  private static int enemyCount;
  private static int activeEnemy;
  private static int[] enemySpeedX;
  private static int[] enemySpeedY;
  private static int[] enemyFrame;
  private static int playerX;
  private static int playerY;
  private static int playerDirection;
  private static StringBuffer textBuffer;
  private static boolean soundOn;
  private static boolean vibrationOn;
  private static String titleText;
  private static String subtitleText;
  private static int messageTimer;
  private static boolean messageVisible;
  private static int[] scoreTable;
  private static int[] levelTable;
  private static byte difficulty;
  private static int[] playerStats;
  private static int playerHealth;
  private static int playerMaxHealth;
  private static int[] playerInventory;
  private static byte[] equipped;
  private static int[] equippedValues;
  private static byte playerClass;
  private static byte playerLevel;
  private static int experience;
  private static int[] levelSizes;
  private static int[] softKeyStrings;
  private static int gold;
  private static int keys;
  private static int potions;
  private static int bombs;
  private static boolean hasMap;
  private static int dungeonLevel;
  private static int roomIndex;
  private static int roomCount;
  private static boolean bossDefeated;
  private static int turnCount;
  private static int stepCount;
  private static int[] pathBuffer;
  private static int[] particleX;
  private static int[] particleY;
  private static int[] particleLife;
  private static byte[] particleType;
  private static int[] randomTable;
  private static short[] pathCosts;
  private static int pathStart;
  private static int pathEnd;
  private static int pathLength;
  private static int pathIndex;
  private static int[] projectileX;
  private static int[] projectileY;
  private static int[] doorStates;
  private static int doorCount;
  private static int[] enemyTargets;
  private static boolean combatActive;
  private static int combatTimer;
  private static int attackPower;
  private static int defensePower;
  private static int damageDealt;
  private static int damageTaken;
  private static int hitCount;
  private static boolean critical;
  private static int[] combatLog;
  private static int combatLogCount;
  private static String resultText;
  private static String rewardText;
  private static int lootX;
  private static int lootY;
  private static int lootType;
  private static int lootValue;
  private static int lootTimer;
  private static int chestCount;
  private static int openedChests;
  private static int trapCount;
  private static int trapDamage;
  private static int secretCount;
  private static int foundSecrets;
  private static int totalLoot;
  private static boolean lootCollected;
  private static int[] lootNameIds;
  private static int[] lootWeights;
  private static boolean autoSave;
  private static boolean saveExists;
  private static boolean saveDirty;
  private static int saveSlot;
  private static GameClock frameClock;
  private static GameClock animationClock;
  private static int animationFrame;
  private static int animationDelay;
  private static char[] digitChars;
  private static char[] numberChars;
  private static boolean inputActive;
  private static int inputPosition;
  private static int inputKey;
  private static int inputTimer;
  private static int inputChar;
  private static int inputLength;
  private static int inputMax;
  private static boolean inputDone;
  private static int highScore;
  private static int highScoreRank;
  private static int newHighScore;
  private static int scoreCount;
  private static int scoreOffset;
  private static String headerText;
  private static String footerText;
  private static String leftSoftKeyText;
  private static String rightSoftKeyText;
  private static String hintText;
  private static String promptText;
  private static int promptTimer;
  private static boolean promptVisible;
  private static boolean confirmRequested;
  private static String confirmText;
  private static String cancelText;
  private static boolean dialogOpen;
  private static int dialogResult;
  private static boolean dialogBlocking;
  private static String dialogTitle;
  private static String dialogBody;
  private static int dialogTimer;
  private static Image splashImage;
  private static int splashTimer;
  private static int splashState;
  private static boolean splashDone;
  private static String[][] menuLabels;
  private static int menuLabelCount;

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
      lookupTable[index + 1] = (int) (sine >> 8);
    }
    counters = new int[2];
    data = new byte[6402];
    colors = new byte[5][];
    fonts = new Font[5];
    currentFont = -1;
    fontColor = 0;
    lastFont = -1;
    flagBits = new byte[64];
    imageBytes2 = new byte[64];
    imageBytes3 = new byte[64];
    char[] keyChars = {'1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '0', '#'};
    int[] keyCodes = {49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 48, 35};
    rgbScratch = new byte[6291];
    entries = new Cursor[7];
    lineLengths = new short[20];
    workers = new Thread[5];
    localizedStrings = new String[17];
    threadState = 0;
    itemStats = new byte[69][8];
    itemValues = new int[69];
    clock = new GameClock(null);
    gameState = 0;
    nextGameState = -1;
    stateStack = new int[6];
    stateParams = new int[16];
    bestTime = Integer.MAX_VALUE;
    helpOpen = false;
    lightLevel = -128;
    itemCounts = new int[69];
    tileVisited = new boolean[80];
    tileStates = new int[80];
    mapCells = new int[1600];
    mapFlags = new byte[1600];
    playerPosition = new int[2];
    inventory = new byte[64];
    enemyTypes = new byte[24];
    enemyX = new int[24];
    enemyY = new int[24];
    enemyTargetX = new int[24];
    enemyTargetY = new int[24];
    enemyHealth = new int[24];
    enemyState = new int[24];
    enemyTimer = new int[24];
    enemyFlags = new short[24];
    enemySpeedX = new int[24];
    enemySpeedY = new int[24];
    enemyFrame = new int[24];
    textBuffer = new StringBuffer(1000);
    playerInventory = new int[16];
    equipped = new byte[4];
    equippedValues = new int[4];
    levelSizes = new int[]{3, 5, 4, 8, 7, 5, 6};
    softKeyStrings = new int[]{-1, -1, 172, 173, -1, -1};
    pathBuffer = new int[512];
    particleX = new int[8];
    particleY = new int[8];
    particleLife = new int[8];
    particleType = new byte[8];
    randomTable = new int[128];
    pathCosts = new short[1600];
    projectileX = new int[8];
    projectileY = new int[8];
    doorStates = new int[4];
    enemyTargets = new int[24];
    combatLog = new int[16];
    lootNameIds = new int[]{139, 134, 132, 142, 120, 123, 130, 136, 137, 118, 126, 144, 138};
    lootWeights = new int[]{3, 2, 2, 1, 3, 3, 2, 1, 1, 2, 4, 5, 1};
    int[] ditherPattern = {Integer.MAX_VALUE, Integer.MAX_VALUE, 17, 136, 21, 170, 255, 17};
    int[] fillPattern = {17, 85, 17, 170, 255, 170, 255, 17};
    saveDirty = false;
    frameClock = new GameClock(clock);
    int[] paletteColors = {12896593, 16769673, 16758132, 16737589, 11166152, 8113121, 16553215, 337456};
    digitChars = new char[2];
    numberChars = new char[3];
    inputActive = false;
    int[] fadeLevels = {128, 51, 26, 15, 8, 0};
    inputKey = -1;
    int[] seedValues = {37138, 9794, 12836, 18584, 55707, 28494, 30573, 28123};
    new Random();
    highScoreRank = 0;
    newHighScore = -1;
    splashState = 0;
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

  private static void repaint() {
    if (field > 0) {
      // The test text stays on screen only for 2500 ms after the time stored in field; after that,
      // field is cleared so the check stops.
      if (field >= clock.getTime() - 2500) {
        graphics.setColor(16777215);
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
      audioStream.skipBytes(info.getOffset() - audioStreamPos);
      int length;
      byte[] bytes = new byte[length = audioStream.readInt()];
      readFully(audioStream, bytes, 0, length);
      // The 4 covers the int length prefix just read.
      audioStreamPos = info.getOffset() + 4 + length;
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
        counters[1]++;
      }
      audioLoadIndex++;
    }
    // Once all 34 are done, the stream is closed and true is returned, and that happens on every
    // later call.
    if (audioLoadIndex == 34) {
      if (audioStream != null) {
        try {
          audioStream.close();
        } catch (Exception e) {}
        audioStream = null;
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
    if (soundInfos[index] != null && isBitSet(resourceBit(7, index, 0), requiredMask)) {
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
          .getResourceAsStream(new StringBuffer().append("/loot").append(languageSuffix).toString()))).readUnsignedByte();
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
      if (isBitSet(resourceBit(5, index, 0), requiredMask)) {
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
}
