/*
 * Makes an RSA key pair, stored only as hex strings, and encrypts or decrypts short ASCII strings
 * with hex keys passed in, so it can encrypt with a peer's key as well as its own. initRSAKey must
 * run before getPubkey or getPrikey return anything but null. Each call parses its key again from
 * hex through KeyFactory. A bad key, a text that is too long or wrong ciphertext comes out as an
 * IllegalArgumentException that wraps the security error.
 */
package net.jallanor.PCAny.Blastsock;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * RSA-2048 with OAEP (SHA-256, MGF1 SHA-256), done in Java since no native library ships. Keys
 * travel as hex strings: the public key X.509-encoded, the private key PKCS#8-encoded. Ciphertext
 * is hex as well.
 */
public class JniRSA {
    private static final Charset ASCII = Charset.forName("US-ASCII");
    /**
     * Immutable and shared by both directions; both sides must use the same digest settings, or
     * decryption fails.
     */
    private static final OAEPParameterSpec OAEP = new OAEPParameterSpec("SHA-256", "MGF1",
            MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT);

    private String pubkey;
    private String prikey;

    public void initRSAKey() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            pubkey = AESCrypto.toHex(pair.getPublic().getEncoded());
            prikey = AESCrypto.toHex(pair.getPrivate().getEncoded());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getPubkey() {
        return pubkey;
    }

    public String getPrikey() {
        return prikey;
    }

    public String RSAEncrypt(String source, String pubkey) {
        try {
            Key key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(AESCrypto.fromHex(pubkey)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, OAEP);
            // With a 2048-bit key and SHA-256 OAEP, at most 256 - 2*32 - 2 = 190 bytes fit, and
            // the output is always 256 bytes, i.e. 512 hex digits.
            return AESCrypto.toHex(cipher.doFinal(source.getBytes(ASCII)));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String RSADecrypt(String source, String prikey) {
        try {
            Key key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(AESCrypto.fromHex(prikey)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, OAEP);
            // The bytes are decoded as ASCII, the same charset RSAEncrypt encodes with.
            return new String(cipher.doFinal(AESCrypto.fromHex(source)), ASCII);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
