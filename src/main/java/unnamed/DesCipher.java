/*
 * Encrypts single 8-byte blocks with DES in ECB mode without padding: the constructor turns the
 * first eight key bytes into a bit-reversed DES key once, and process is then called once per
 * block.
 */
package unnamed;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES on one 8-byte block, keyed the RFB way: the bits of each key byte are taken in reverse
 * order (the caller passes the password bytes as they are).
 */
public class DesCipher {
    private final Cipher cipher;

    public DesCipher(byte[] key) throws GeneralSecurityException {
        byte[] reversed = new byte[8];
        for (int i = 0; i < 8; i++) {
            // Integer.reverse mirrors all 32 bits, putting the byte in the top eight, and >>> 24
            // brings it back down; 0x01 becomes 0x80. The key needs at least eight bytes.
            reversed[i] = (byte) (Integer.reverse(key[i] & 0xff) >>> 24);
        }
        cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(reversed, "DES"));
    }

    public void process(byte[] in, int inOffset, byte[] out, int outOffset) throws GeneralSecurityException {
        // Copying first lets in and out be the same array; each side needs eight bytes from its
        // offset.
        byte[] block = new byte[8];
        System.arraycopy(in, inOffset, block, 0, 8);
        cipher.doFinal(block, 0, 8, out, outOffset);
    }
}
