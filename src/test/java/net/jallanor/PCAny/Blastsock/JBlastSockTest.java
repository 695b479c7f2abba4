/*
 * Tests JBlastSock against a peer thread on a loopback server socket. setUp binds an ephemeral
 * port with a backlog of one and makes a single-thread pool. Each test submits the peer's script
 * before the client connects, and the client's calls must match the peer's steps one for one.
 * tearDown stops the pool and closes the socket.
 */
package net.jallanor.PCAny.Blastsock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.BlastPeer;
import unnamed.ByteUtil;

public class JBlastSockTest {
    private ServerSocket server;
    private ExecutorService pool;

    @Before
    public void setUp() throws Exception {
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        pool = Executors.newSingleThreadExecutor();
    }

    @After
    public void tearDown() throws Exception {
        pool.shutdownNow();
        server.close();
    }

    /**
     * Repeatable test data: byte i is i*31 + seed cut to eight bits, so bytes(3, 9) is 9, 40, 71.
     */
    private static byte[] bytes(int len, int seed) {
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++)
            b[i] = (byte) (i * 31 + seed);
        return b;
    }

    /** Both exchanges, a re-key, odd lengths both ways and the little-endian words over loopback. */
    @Test
    public void exchangesAndEncryptedRoundTrip() throws Exception {
        Future<byte[]> peerSide = pool.submit(new Callable<byte[]>() {
            public byte[] call() throws Exception {
                // accept blocks until the client below connects, which is why the peer runs on the
                // pool thread.
                BlastPeer peer = new BlastPeer(server.accept());
                peer.answerRecvAesKey();
                byte[] request = new byte[52];
                peer.readFully(request);
                // FileTransferManager's 700 request as the relay reads it
                assertEquals(700, ByteUtil.readShort(request, 0));
                assertEquals(0x01020304, ByteUtil.readInt(request, 2));
                assertEquals(310, peer.readShortLE());
                // An odd length, sent back unchanged, checks that arbitrary lengths survive both
                // directions.
                byte[] odd = new byte[4097];
                peer.readFully(odd);
                peer.write(odd);
                // 40000 is above the signed 16-bit range; the client side expects it as (short)
                // 40000, which is -25536.
                peer.writeShortLE(40000);
                peer.writeIntLE(-620);
                // A new create exchange followed by a receive exchange switches keys in the middle
                // of the connection.
                peer.answerCreateAesKey();
                peer.answerRecvAesKey(); // re-key under the key of the exchange before
                byte[] tail = new byte[3];
                peer.readFully(tail);
                peer.write(bytes(13, 5));
                peer.close();
                // The three bytes the client sent last are returned, so the main thread can
                // compare them after the join.
                return tail;
            }
        });
        JBlastSock sock = new JBlastSock("127.0.0.1", (short) server.getLocalPort());
        assertTrue(sock.CryptInit(JBlastSock.CRYPTO_COMMAND.BLASTSOCK_CRYPT_RECVAESKEY));
        byte[] request = new byte[52];
        ByteUtil.writeShort((short) 700, request, 0);
        ByteUtil.writeInt(0x01020304, request, 2);
        sock.write(request);
        sock.writeShort((short) 310);
        // Sends the 4097 bytes from offset 1 of a 4099-byte array, so the echo must equal indexes
        // 1 through 4097 of that array.
        sock.writeKeyFully(bytes(4099, 1), 1, 4097);
        assertArrayEquals(Arrays.copyOfRange(bytes(4099, 1), 1, 4098), sock.read(new byte[4097]));
        assertEquals((short) 40000, sock.readUnsignedShort());
        assertEquals(-620, sock.readInt());
        assertTrue(sock.CryptInit(JBlastSock.CRYPTO_COMMAND.BLASTSOCK_CRYPT_CREATEAESKEY));
        assertTrue(sock.CryptInit(JBlastSock.CRYPTO_COMMAND.BLASTSOCK_CRYPT_RECVAESKEY));
        sock.writeEventFully(bytes(3, 9));
        byte[] last = new byte[13];
        sock.readFully(last);
        assertArrayEquals(bytes(13, 5), last);
        // A timeout fails the test instead of hanging if the peer stalls, and a failed assertion
        // inside the peer comes back wrapped in ExecutionException.
        assertArrayEquals(bytes(3, 9), peerSide.get(30, TimeUnit.SECONDS));
        sock.close();
    }

    /** After an exchange nothing on the wire is plain; an exchange the peer drops returns false. */
    @Test
    public void wireIsEncryptedAndFailedExchangeReturnsFalse() throws Exception {
        Future<byte[]> wire = pool.submit(new Callable<byte[]>() {
            public byte[] call() throws Exception {
                Socket s = server.accept();
                InputStream in = s.getInputStream();
                // The peer reads the client's first bytes unencrypted: a little-endian 2-byte
                // length, then that many bytes of public key.
                int len = in.read() | in.read() << 8;
                byte[] publicKey = new byte[len];
                new DataInputStream(in).readFully(publicKey);
                s.close(); // no key comes back
                return publicKey;
            }
        });
        JBlastSock sock = new JBlastSock("127.0.0.1", server.getLocalPort());
        // The peer closes without answering, so the receive exchange must report false rather than
        // throw.
        assertFalse(sock.CryptInit(JBlastSock.CRYPTO_COMMAND.BLASTSOCK_CRYPT_RECVAESKEY));
        // Only the key's characters are checked: it must be lowercase hexadecimal ASCII.
        assertTrue(new String(wire.get(30, TimeUnit.SECONDS), "US-ASCII").matches("[0-9a-f]+"));
        sock.close();

        Future<byte[]> raw = pool.submit(new Callable<byte[]>() {
            public byte[] call() throws Exception {
                Socket s = server.accept();
                BlastPeer peer = new BlastPeer(s);
                peer.answerCreateAesKey();
                peer.write(new byte[1]); // the client writes on after this, so nothing sits in the peer's buffer
                byte[] b = new byte[11];
                // Eleven bytes is the length of the ASCII text the client writes next.
                new DataInputStream(s.getInputStream()).readFully(b);
                peer.close();
                return b;
            }
        });
        sock = new JBlastSock("127.0.0.1", server.getLocalPort());
        assertTrue(sock.CryptInit(JBlastSock.CRYPTO_COMMAND.BLASTSOCK_CRYPT_CREATEAESKEY));
        // The client reads the peer's one byte before writing, so both sides are past the
        // exchange.
        sock.readFully(new byte[1]);
        sock.writeFully("NFP 3.7\n\n\n\n".getBytes("US-ASCII"));
        // Finding NFP among the raw bytes would mean the text went out unencrypted.
        assertFalse(new String(raw.get(30, TimeUnit.SECONDS), "US-ASCII").contains("NFP"));
        sock.close();
    }
}
