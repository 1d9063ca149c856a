import java.io.DataInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point holding the game's lifecycle, resource metadata loading
 * and drawing helpers.
 */
public class AppTHQLoot extends MIDlet implements Runnable {
    private static final int PAL_WHITE = 0xFFFFFF;

    static final int STATE_INIT = 0;
    static final int STATE_MEDIA = 2;

    private static int frameDelay = 60;
    private static GameCanvas canvas;
    private static Display display;
    private static AppTHQLoot instance;
    private static Object lock = new Object();
    private static byte[] workBuffer;
    private static Graphics graphics;
    private static int screenWidth;
    private static int screenHeight;
    private static Sprite[] sprites = new Sprite[1];
    private static byte[] data;
    private static DataInputStream ioStream;
    private static byte[] resourceBytes;
    private static byte[] packedBytes;
    private static int dataSize;
    private static int[] offsets;
    private static int readPos;
    private static int readEnd;
    private static boolean loaded;
    private static int assetCount;
    private static int animIndex;
    private static byte[][] animations;
    private static byte[][] sizeData;
    private static short[] assetData;
    private static byte[] assetFlags;
    private static String[] localizedStrings;
    private static int phase;
    private static int splashTicks;
    private static volatile int gameState;
    private static byte[][] bitmaskTable;
    private static final Clock clock;
    private static int[] intValues;
    private static Image splashImage;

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
                sizeData = new byte[total][];
                assetData = new short[total];
                for (int n = 0; n < total; ++n) {
                    // The length byte is unsigned, so an entry holds 0..255 bytes; a zero length
                    // gives an empty array and the short follows at once.
                    byte[] entry = new byte[data[i++] & 0xFF];

                    for (int j = 0; j < entry.length; ++j) {
                        entry[j] = data[i++];
                    }
                    sizeData[n] = entry;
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
                pause(true);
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
            resume();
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
            resume();
        }
    }
}
