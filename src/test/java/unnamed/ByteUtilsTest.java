/*
 * Pins down the byte handling the client depends on: one DES known answer through DesCipher with
 * RFB's reversed key-bit order, and the byte order of each ByteUtils and ByteUtil reader and
 * writer, checked on hand-built buffers.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteUtilsTest {

    /**
     * Two hex digits per byte; a trailing odd digit is dropped.
     */
    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /**
     * Published DES vector (key 133457799BBCDFF1, plain 0123456789ABCDEF, cipher 85E813540F0AB405).
     * DesCipher reverses the bits of each key byte as RFB does, so it gets the key bit-reversed.
     */
    @Test
    public void desKnownAnswerWithRfbKeyBitOrder() throws Exception {
        byte[] challenge = hex("00112233445566770123456789abcdef");
        // Key byte 13 (00010011) reversed is c8 (11001000), and 34 becomes 2c; only the 8 bytes
        // from offset 8 are encrypted in place, so the first half must come back unchanged.
        new DesCipher(hex("c82cea9ed93dfb8f")).process(challenge, 8, challenge, 8);
        assertArrayEquals(hex("0011223344556677" + "85e813540f0ab405"), challenge);
    }

    /** The orders the callers depend on. */
    @Test
    public void byteOrders() {
        // KmsClient host record: command and server number little-endian, port byte-swapped
        byte[] record = new byte[76];
        record[0] = 0x3d; record[1] = 1; // 317
        record[38] = 2; record[39] = 1; // 258
        assertEquals(317, ByteUtils.readUInt16(record, 0));
        assertEquals(258, ByteUtils.readInt32(record, 38));
        record[38] = 0x1f; record[39] = (byte) 0x90; // port 8080 in network order
        // Read little-endian, the bytes 1f 90 give 0x901f; swapping them gives 0x1f90 = 8080.
        assertEquals(8080, ByteUtils.swapInt16(ByteUtils.readInt16(record, 38)));
        // RfbClient's RFB-style fields and the zlib length: big-endian
        byte[] rect = hex("0102" + "fffe" + "00000001" + "fffffe18");
        assertEquals(0x0102, ByteUtils.readUnsignedShort(rect, 0));
        assertEquals(0xfffe, ByteUtils.readUnsignedShort(rect, 2));
        // 0xfffffe18 read as a signed int is -0x1e8 = -488.
        assertEquals(-488, ByteUtils.readInt(rect, 8));
        assertEquals(1, ByteUtils.toInt(hex("00000001")));
        // the PC's own messages (resolution list): little-endian
        assertEquals(1920, ByteUtils.getInt(hex("8007000038040000"), 0));
        assertEquals(1080, ByteUtils.getInt(hex("8007000038040000"), 4));
        // FileTransferManager: little-endian; sizes as unsigned 64 bits
        byte[] b = new byte[8];
        ByteUtil.putLong(b, 0, 0x0102030405060708L);
        assertArrayEquals(hex("0807060504030201"), b);
        assertEquals(0x0102030405060708L, ByteUtil.readLong(b, 0).longValue());
        ByteUtil.writeShort((short) 6, b, 1);
        assertEquals(6, ByteUtil.readShort(b, 1));
        assertEquals(6, b[1]);
    }
}
