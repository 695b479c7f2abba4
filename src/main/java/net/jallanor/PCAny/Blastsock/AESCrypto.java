/*
 * Holds one AES key and IV and two running CTR ciphers built from them, one per direction. Either
 * initAESKey makes a fresh key and IV, or setAesKeyTotal loads them from the peer's hex string.
 * One of the two must run before encrypt or decrypt, since both ciphers stay null until
 * startCiphers. getHexAesKey and getHexIV give the hex that the other side's setAesKeyTotal takes,
 * key first and IV last. JniRSA also uses toHex and fromHex for its keys and ciphertext.
 */
package net.jallanor.PCAny.Blastsock;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 in CTR mode, a stream mode: encrypt and decrypt carry their state from call to call, so
 * chunks of any length can be handed in. The side that made the key (initAESKey) encrypts with the
 * IV and decrypts with the IV's top bit flipped; the side that was given the key (setAesKeyTotal)
 * does the opposite, so the two directions never share a key stream.
 */
public class AESCrypto {
    private byte[] key;
    private byte[] iv;
    private Cipher encryptCipher;
    private Cipher decryptCipher;

    public void initAESKey() throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        // A 256-bit key encodes to 32 bytes, so getHexAesKey gives 64 hex digits.
        generator.init(256);
        key = generator.generateKey().getEncoded();
        iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        startCiphers(iv, flipped(iv));
    }

    /** hex key followed by the 32 hex digits of the 16-byte IV */
    public void setAesKeyTotal(String hexKeyAndIv) {
        // The IV is always the last 32 digits; e.g. a 96-digit string gives a 64-digit, 32-byte
        // key. A string shorter than 32 makes split negative, and substring then throws.
        int split = hexKeyAndIv.length() - 32;
        key = fromHex(hexKeyAndIv.substring(0, split));
        iv = fromHex(hexKeyAndIv.substring(split));
        try {
            startCiphers(flipped(iv), iv);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getHexAesKey() {
        return toHex(key);
    }

    public String getHexIV() {
        return toHex(iv);
    }

    public byte[] encrypt(byte[] source) {
        byte[] out = encryptCipher.update(source);
        // Cipher.update returns null when it has no output, e.g. for an empty source; callers get
        // an empty array instead.
        return out == null ? new byte[0] : out;
    }

    public byte[] decrypt(byte[] source) {
        byte[] out = decryptCipher.update(source);
        return out == null ? new byte[0] : out;
    }

    private void startCiphers(byte[] encryptIv, byte[] decryptIv) throws GeneralSecurityException {
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        encryptCipher = Cipher.getInstance("AES/CTR/NoPadding");
        encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(encryptIv));
        decryptCipher = Cipher.getInstance("AES/CTR/NoPadding");
        decryptCipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(decryptIv));
    }

    private static byte[] flipped(byte[] iv) {
        // Works on a clone, so the stored iv that getHexIV reports keeps its top bit.
        byte[] other = iv.clone();
        other[0] ^= (byte) 0x80;
        return other;
    }

    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Lowercase digits, high nibble first: byte -1 gives "ff".
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    static byte[] fromHex(String hex) {
        // An odd-length string drops its last digit, and a non-hex pair throws
        // NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
