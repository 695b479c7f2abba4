/*
 * Reads and writes 16-, 32- and 64-bit little-endian values, lowest byte first, at an offset in a
 * byte array; callers must leave room, since an index past the end throws
 * ArrayIndexOutOfBoundsException.
 */
package unnamed;

/**
 * Little-endian byte helpers of the file-transfer protocol (its names are UTF-16LE as well).
 */
public class ByteUtil {

    /**
     * The masks keep a negative byte from spreading sign bits, so bytes 0xFF,0xFF give 0xFFFF,
     * which the cast turns into -1.
     */
    public static short readShort(byte[] b, int off) {
        return (short) ((b[off] & 0xff) | (b[off + 1] & 0xff) << 8);
    }

    public static int readInt(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
    }

    /**
     * Builds from the highest byte down, shifting left each step; bytes 01 00 00 00 00 00 00 00
     * give 1, returned boxed.
     */
    public static Long readLong(byte[] b, int off) {
        long v = 0;
        for (int i = 7; i >= 0; i--) {
            v = v << 8 | (b[off + i] & 0xff);
        }
        return Long.valueOf(v);
    }

    public static void writeShort(short v, byte[] b, int off) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
    }

    public static void writeInt(int v, byte[] b, int off) {
        for (int i = 0; i < 4; i++) {
            b[off + i] = (byte) (v >> (8 * i));
        }
    }

    public static void writeLong(long v, byte[] b, int off) {
        for (int i = 0; i < 8; i++) {
            b[off + i] = (byte) (v >> (8 * i));
        }
    }

    /**
     * Same as writeLong, with the value passed last.
     */
    public static void putLong(byte[] b, int off, long v) {
        writeLong(v, b, off);
    }
}
