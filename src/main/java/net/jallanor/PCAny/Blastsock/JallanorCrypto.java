/*
 * Gives one object for both AES and RSA work by holding an AESCrypto and a JniRSA, both built in
 * the constructor. Each method forwards its call to one of the two without changing arguments or
 * results. The AES key and IV can be exported together through getAesKey and set from one string
 * through setAesKey.
 */
package net.jallanor.PCAny.Blastsock;

import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public class JallanorCrypto {
    public AESCrypto aesCrypto;
    public JniRSA rsaCrypto;

    public JallanorCrypto() throws Exception {
        aesCrypto = new AESCrypto();
        rsaCrypto = new JniRSA();
    }

    public void AES_Init() throws Exception {
        aesCrypto.initAESKey();
    }

    public byte[] AesDecrypt(byte[] source) {
        return aesCrypto.decrypt(source);
    }

    public byte[] AesEncrypt(byte[] source) {
        return aesCrypto.encrypt(source);
    }

    public String GetRSAPrivateKey() {
        return rsaCrypto.getPrikey();
    }

    public String GetRSAPublicKey() {
        return rsaCrypto.getPubkey();
    }

    public void RSA_Init() {
        rsaCrypto.initRSAKey();
    }

    public String RsaDecrypt(String source, String pubkey) {
        return rsaCrypto.RSADecrypt(source, pubkey);
    }

    public String RsaEncrypt(String source, String pubkey) {
        return rsaCrypto.RSAEncrypt(source, pubkey);
    }

    /**
     * Concatenates getHexAesKey and getHexIV with no separator, key part first, so the result is
     * one string.
     */
    public String getAesKey() throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        return aesCrypto.getHexAesKey() + aesCrypto.getHexIV();
    }

    public void setAesKey(String serAesKey) {
        aesCrypto.setAesKeyTotal(serAesKey);
    }
}
