import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's one screen, made by startApp. It runs in full screen mode, as the game draws its own
 * soft key labels at the bottom of its 130x130 area, and hands painting, keys and visibility to
 * AppTHQLoot.
 */
class GameCanvas extends Canvas {
  GameCanvas() {
    setFullScreenMode(true);
  }

  protected void paint(Graphics g) {
    // The game draws only its 130x130 area: the rest of the screen is black.
    g.setColor(0);
    // The right strip is full height and the bottom one only 130 wide, so they do not overlap. On
    // a screen no wider or taller than 130 the size is 0 or less and nothing is filled.
    g.fillRect(130, 0, getWidth() - 130, getHeight());
    g.fillRect(0, 130, 130, getHeight() - 130);
    AppTHQLoot.paintFrame(g);
  }

  protected void keyPressed(int keyCode) {
    AppTHQLoot.keyPressed(toGameKey(keyCode));
  }

  protected void keyReleased(int keyCode) {
    AppTHQLoot.keyReleased(toGameKey(keyCode));
  }

  protected void hideNotify() {
    AppTHQLoot.suspendGame();
  }

  protected void showNotify() {
    AppTHQLoot.markDirty(true);
  }

  // The game takes -4 for the left soft key and -1 for the right one (AppTHQLoot.keyPressed), and
  // its keys as the phone's keypad: 2, 4, 6, 8 and 5 steer and fire. MicroEmulator's default
  // device sends -6 and -7 for the soft keys and -1 to -5 for the arrows and FIRE, so those come
  // in as the soft keys and as the keypad keys of their game action.
  private int toGameKey(int keyCode) {
    switch (keyCode) {
      case -6:
        return -4;
      case -7:
        return -1;
      default:
        // Only negative codes are looked up; keypad digits and other positive codes go on as they
        // are.
        switch (keyCode < 0 ? super.getGameAction(keyCode) : 0) {
          case UP:
            return KEY_NUM2;
          case DOWN:
            return KEY_NUM8;
          case LEFT:
            return KEY_NUM4;
          case RIGHT:
            return KEY_NUM6;
          case FIRE:
            return KEY_NUM5;
          default:
            return keyCode;
        }
    }
  }

  /**
   * The keypad digits the game takes report the game action they steer by, whatever the device
   * maps them to.
   */
  public int getGameAction(int keyCode) {
    switch (keyCode) {
      case KEY_NUM2:
        return UP;
      case KEY_NUM8:
        return DOWN;
      case KEY_NUM4:
        return LEFT;
      case KEY_NUM6:
        return RIGHT;
      case KEY_NUM5:
        return FIRE;
      default:
        return super.getGameAction(keyCode);
    }
  }
}
