/*
 * Decodes and builds the byte arrays exchanged with the login server and the PC; every reader
 * masks each byte with 0xff before shifting, so negative bytes never leak sign bits into higher
 * positions.
 */
package unnamed;

/**
 * Byte helpers of the login and screen protocols. The login server's words (readUInt16, readInt16,
 * readInt32) are little-endian; the RFB-style fields that RfbClient reads (readUnsignedShort,
 * readInt) and the zlib length (toInt) are big-endian, as RfbClient writes its RFB-style messages;
 * the PC's own messages (getInt) are little-endian, as RfbClient writes its own commands.
 */
public class ByteUtils {

    /** big-endian */
    public static int readUnsignedShort(byte[] b, int off) {
        // Bytes 0x01,0x02 give 258; the result is always 0 to 65535.
        return (b[off] & 0xff) << 8 | (b[off + 1] & 0xff);
    }

    /** big-endian */
    public static int readInt(byte[] b, int off) {
        return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
    }

    /** big-endian, the first four bytes */
    public static int toInt(byte[] b) {
        return readInt(b, 0);
    }

    /** little-endian */
    public static int getInt(byte[] b, int off) {
        return readInt32(b, off);
    }

    /** little-endian */
    public static int readUInt16(byte[] b, int off) {
        // Bytes 0x01,0x02 give 513 here, the reverse order of readUnsignedShort.
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8;
    }

    /** little-endian */
    public static short readInt16(byte[] b, int off) {
        // The cast keeps the low 16 bits, so 0xFF,0xFF yields -1 rather than 65535.
        return (short) readUInt16(b, off);
    }

    /** little-endian */
    public static int readInt32(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
    }

    public static short swapInt16(short v) {
        // Exchanges the two bytes, 0x1234 becoming 0x3412; the mask after v >> 8 drops the sign
        // bits that the shift brings in for negative values.
        return (short) ((v & 0xff) << 8 | (v >> 8 & 0xff));
    }

    /** the string's bytes (default charset) at off, cut at the end of the buffer */
    public static void writeString(String s, byte[] b, int off) {
        byte[] bytes = s.getBytes();
        // A multi-byte character can be split at the cut, and bytes of b past the string are left
        // as they were, not zeroed.
        System.arraycopy(bytes, 0, b, off, Math.min(bytes.length, b.length - off));
    }

    /** fills dst from src at off and returns dst */
    public static byte[] copyBytes(byte[] src, byte[] dst, int off) {
        // Exactly dst.length bytes are taken, so src must hold off + dst.length bytes or arraycopy
        // throws.
        System.arraycopy(src, off, dst, 0, dst.length);
        return dst;
    }

    public static byte[] concat(byte[] a, byte[] b) {
        // a's bytes come first, then b's; two empty arrays give an empty one.
        byte[] all = new byte[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
