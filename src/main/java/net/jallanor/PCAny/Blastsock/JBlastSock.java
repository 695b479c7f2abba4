/*
 * Wraps one TCP connection in a buffered input and output. After a successful CryptInit it
 * AES-encrypts every write and decrypts every read through the shared crypto object. All writes
 * funnel into writeKeyFully under writeLock and all reads into readFully under readLock, so two
 * callers never interleave their bytes within one call; the short and int helpers build on these.
 * CryptInit holds both locks for the whole exchange, so no other data crosses the socket while
 * keys change. It publishes the new crypto only when every step succeeded.
 */
package net.jallanor.PCAny.Blastsock;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;

/**
 * TCP socket whose bytes are AES-encrypted once CryptInit has run. The key exchange messages are
 * an unsigned little-endian short length followed by that many ASCII bytes (a hex key string, see
 * JallanorCrypto); they go through the stream as it stands, so a second exchange on the same
 * socket travels under the old key and then re-keys. Short and int words are little-endian.
 */
public class JBlastSock {
    public enum CRYPTO_COMMAND {
        /** fresh RSA pair here; the peer answers with the AES key and IV encrypted with it */
        BLASTSOCK_CRYPT_RECVAESKEY,
        /** the peer sends its RSA public key; a fresh AES key and IV go back encrypted with it */
        BLASTSOCK_CRYPT_CREATEAESKEY
    }

    private static final Charset ASCII = Charset.forName("US-ASCII");

    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    private final Object readLock = new Object();
    private final Object writeLock = new Object();
    /**
     * Volatile, so a key set by CryptInit is seen by reader and writer threads; null means bytes
     * go through as they are.
     */
    private volatile JallanorCrypto crypto;

    /** port is taken as an unsigned 16-bit value, as the callers hold it in a short */
    public JBlastSock(String host, int port) throws IOException {
        // A short of -1 sign-extends to int -1, and the mask turns it into port 65535.
        socket = new Socket(host, port & 0xFFFF);
        // Turns off Nagle's algorithm, so small writes go out at once.
        socket.setTcpNoDelay(true);
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = new BufferedOutputStream(socket.getOutputStream());
    }

    /** Returns false when the exchange fails; the socket then keeps its old key. */
    public boolean CryptInit(CRYPTO_COMMAND command) {
        // Takes the write lock, then the read lock; writeKeyFully and readFully re-enter these
        // monitors on this same thread.
        synchronized (writeLock) {
            synchronized (readLock) {
                try {
                    JallanorCrypto fresh = new JallanorCrypto();
                    if (command == CRYPTO_COMMAND.BLASTSOCK_CRYPT_RECVAESKEY) {
                        // RECVAESKEY sends our public key first, then blocks for the peer's reply
                        // and decrypts it with our private key.
                        fresh.RSA_Init();
                        writeKeyString(fresh.GetRSAPublicKey());
                        fresh.setAesKey(fresh.RsaDecrypt(readKeyString(), fresh.GetRSAPrivateKey()));
                    } else {
                        // CREATEAESKEY waits for the peer's public key first, so the two sides
                        // must be given opposite commands.
                        String peerPublicKey = readKeyString();
                        fresh.AES_Init();
                        writeKeyString(fresh.RsaEncrypt(fresh.getAesKey(), peerPublicKey));
                    }
                    // Reached only when every step succeeded; any exception leaves the previous
                    // crypto in place.
                    crypto = fresh;
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
        }
    }

    private void writeKeyString(String s) throws IOException {
        byte[] b = s.getBytes(ASCII);
        byte[] msg = new byte[2 + b.length];
        // The length goes out as two little-endian bytes: 300 gives 0x2C, 0x01.
        msg[0] = (byte) (b.length & 0xff);
        msg[1] = (byte) (b.length >> 8 & 0xff);
        System.arraycopy(b, 0, msg, 2, b.length);
        writeFully(msg);
    }

    private String readKeyString() throws IOException {
        // The mask turns the signed short back into 0..65535, so lengths over 32767 are not read
        // as negative.
        byte[] b = new byte[readUnsignedShort() & 0xFFFF];
        readFully(b);
        return new String(b, ASCII);
    }

    public void write(byte[] b) throws IOException {
        writeKeyFully(b, 0, b.length);
    }

    public void writeFully(byte[] b) throws IOException {
        writeKeyFully(b, 0, b.length);
    }

    public void writeEventFully(byte[] b) throws IOException {
        writeKeyFully(b, 0, b.length);
    }

    public void writeShort(short v) throws IOException {
        writeKeyFully(new byte[] { (byte) (v & 0xff), (byte) (v >> 8 & 0xff) }, 0, 2);
    }

    public void writeKeyFully(byte[] b, int off, int len) throws IOException {
        synchronized (writeLock) {
            // Copies the range, so encryption never touches the caller's array.
            byte[] chunk = new byte[len];
            System.arraycopy(b, off, chunk, 0, len);
            JallanorCrypto c = crypto;
            out.write(c == null ? chunk : c.AesEncrypt(chunk));
            // Flushes on every call; otherwise the buffered stream could hold the bytes back.
            out.flush();
        }
    }

    public void readFully(byte[] b) throws IOException {
        synchronized (readLock) {
            // Blocks until b is full or throws EOFException at end of stream, then decrypts in
            // place.
            in.readFully(b);
            JallanorCrypto c = crypto;
            if (c != null) {
                byte[] plain = c.AesDecrypt(b);
                System.arraycopy(plain, 0, b, 0, b.length);
            }
        }
    }

    public byte[] read(byte[] b) throws IOException {
        readFully(b);
        return b;
    }

    /** little-endian; values above 32767 come back negative, as the callers expect a short */
    public short readUnsignedShort() throws IOException {
        byte[] b = new byte[2];
        readFully(b);
        // The low byte comes first: 0x01, 0x80 gives 0x8001, which is -32767 as a short.
        return (short) ((b[0] & 0xff) | (b[1] & 0xff) << 8);
    }

    public int readInt() throws IOException {
        byte[] b = new byte[4];
        readFully(b);
        // Little-endian: bytes 0x01, 0, 0, 0 give 1.
        return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
    }

    public void close() {
        try {
            // Closing the socket also makes a read blocked on it throw; errors from close are
            // dropped.
            socket.close();
        } catch (IOException e) {
        }
    }
}
