package stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.Consumer;
import java.nio.charset.Charset;

import net.jallanor.PCAny.Blastsock.JallanorCrypto;

/**
 * Stand-in for the servers' side of net.jallanor.PCAny.Blastsock.JBlastSock, built on
 * JallanorCrypto. Bytes go plain until a key exchange; after one every byte both ways is
 * AES-encrypted (CTR, any length). Exchange messages are an unsigned little-endian short length
 * and that many ASCII bytes, sent through the stream as it stands (a second exchange travels
 * under the old key, then re-keys):
 *   client RECVAESKEY:   client -> hex RSA public key; peer -> RSA(hex AES key + hex IV)
 *   client CREATEAESKEY: peer -> hex RSA public key; client -> RSA(hex AES key + hex IV)
 */
public class BlastPeer implements Closeable {
    private static final Charset ASCII = Charset.forName("US-ASCII");

    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    private final Object readLock = new Object();
    private final Object writeLock = new Object();
    private volatile JallanorCrypto crypto;

    /**
     * Binds a loopback listener on port (0: a free one) and hands each connection to handler on a
     * thread of its own, until the listener is closed.
     */
    public static ServerSocket listen(int port, String name, Consumer<Socket> handler) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> handler.accept(s), name + "-conn").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, name + "-accept");
        t.setDaemon(true);
        t.start();
        return server;
    }

    public BlastPeer(Socket socket) throws IOException {
        this.socket = socket;
        socket.setTcpNoDelay(true);
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = new BufferedOutputStream(socket.getOutputStream());
    }

    /** the peer of the client's CryptInit(BLASTSOCK_CRYPT_RECVAESKEY) */
    public void answerRecvAesKey() throws IOException {
        synchronized (writeLock) {
            synchronized (readLock) {
                String clientPublicKey = readKeyString();
                try {
                    JallanorCrypto fresh = new JallanorCrypto();
                    fresh.AES_Init();
                    writeKeyString(fresh.RsaEncrypt(fresh.getAesKey(), clientPublicKey));
                    crypto = fresh;
                } catch (IOException e) {
                    throw e;
                } catch (Exception e) {
                    throw new IOException("key exchange failed", e);
                }
            }
        }
    }

    /** the peer of the client's CryptInit(BLASTSOCK_CRYPT_CREATEAESKEY) */
    public void answerCreateAesKey() throws IOException {
        synchronized (writeLock) {
            synchronized (readLock) {
                JallanorCrypto fresh;
                try {
                    fresh = new JallanorCrypto();
                    fresh.RSA_Init();
                } catch (Exception e) {
                    throw new IOException("key exchange failed", e);
                }
                writeKeyString(fresh.GetRSAPublicKey());
                String sealed = readKeyString();
                try {
                    fresh.setAesKey(fresh.RsaDecrypt(sealed, fresh.GetRSAPrivateKey()));
                } catch (RuntimeException e) {
                    throw new IOException("key exchange failed", e);
                }
                crypto = fresh;
            }
        }
    }

    private void writeKeyString(String s) throws IOException {
        byte[] b = s.getBytes(ASCII);
        writeShortLE(b.length);
        write(b);
    }

    private String readKeyString() throws IOException {
        byte[] b = new byte[readShortLE()];
        readFully(b);
        return new String(b, ASCII);
    }

    /** decrypted bytes */
    public void readFully(byte[] b) throws IOException {
        synchronized (readLock) {
            in.readFully(b);
            JallanorCrypto c = crypto;
            if (c != null) {
                System.arraycopy(c.AesDecrypt(b), 0, b, 0, b.length);
            }
        }
    }

    /** encrypted, flushed */
    public void write(byte[] b) throws IOException {
        synchronized (writeLock) {
            JallanorCrypto c = crypto;
            out.write(c == null ? b : c.AesEncrypt(b));
            out.flush();
        }
    }

    /** little-endian unsigned short */
    public int readShortLE() throws IOException {
        byte[] b = new byte[2];
        readFully(b);
        return (b[0] & 0xff) | (b[1] & 0xff) << 8;
    }

    public int readIntLE() throws IOException {
        byte[] b = new byte[4];
        readFully(b);
        return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
    }

    public void writeShortLE(int v) throws IOException {
        write(new byte[] { (byte) v, (byte) (v >> 8) });
    }

    public void writeIntLE(int v) throws IOException {
        write(new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) });
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
        }
    }
}
