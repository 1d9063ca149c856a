import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class AppTHQLoot extends MIDlet implements Runnable {
    private static int frameDelay = 60;
    private static GameCanvas canvas;
    private static Object lock = new Object();
    private static byte[] buffer2;
    private static int frameCounter;
    private static Graphics graphics;
    private static int screenWidth;
    private static int screenHeight;
    private static int menuIndex2;
    private static int[] tileFlags = new int[72];
    private static boolean dirty4;
    private static int[] counters2 = {0, 1, 0};
    private static int[] cycle = {0, 1, 0};
    private static boolean[] pressed = new boolean[3];
    private static int[] lastIndices = {-1, -1, -1};
    private static String[] labels = new String[177];
    private static final int[] stringOffsets = new int[177];
    private static String label;
    private static int[] lookupTable = new int[129];
    private static int state;
    private static int[] counters;
    private static byte[] data;
    private static DataInputStream dataStream;
    private static byte[] cache1;
    private static boolean reloadNeeded;
    private static int assetCount;
    private static int animIndex;
    private static byte[][] animations;
    private static byte[][] assetSizes;
    private static short[] assetOffsets;
    private static byte[] assetFlags;
    private static int glyphCount;
    private static String appName;
    private static int cursor;
    private static String langList;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static final Cursor[] entries;
    private static int adlerInit;
    private static int adlerSum1;
    private static int adlerSum2;
    private static String[] localizedStrings;
    private static int currentScreen;
    private static int[] colorTable2;
    private static boolean menuOpen;
    private static int[] flagsArray;
    private static int[] menuItemsB;
    private static byte flagByte;
    private static int[] costs;
    private static int cheatFlags;
    private static boolean active2;

    /**
     * Record stores are named "loot" plus the key. Only record 1 is used. A store that is missing,
     * empty or fails to read falls back to handleCommand(key).
     */
    private static void loadRecords(String key) {
        RecordStore r;
        String s;
        s = new StringBuffer().append("loot").append(key).toString();
        try {
            r = RecordStore.openRecordStore(s, false);
            if (r == null) {
                handleCommand(key);
                return;
            }
            if (r.getNumRecords() == 0) {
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
                v = writeByte(data, v, (byte) counters2[1]);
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
        off = computeAssetOffset(slot, assetOffsets[slot] & 0xFFFF, dim) + index * s;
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
        off = computeAssetOffset(8, assetOffsets[8] & 0xFFFF, 0) + slot * 5;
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
                labels[i] = null;
            }
            System.gc();
            reloadNeeded = countLoadedStrings() == 0;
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
}
