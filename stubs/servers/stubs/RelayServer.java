/*
 * Reads a 52-byte request after the first key exchange and routes each relay socket by its command
 * word. 700 goes to FileService, 620 becomes a Session's command socket parked in pending under
 * its server number, and 621 waits up to ten seconds to claim that session as its view socket. The
 * command and view handlers share one Desktop per server number and lock on it: they change its
 * state and call render, which widens the changed box. sendUpdates waits on the same desktop until
 * an update request can be answered, then writes a size change or one pixel rectangle.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the relay (rendezvous) server and the PC agent behind it, the peer of
 * unnamed.RfbClient and VncCanvas (620 command and 621 view sockets) and the entry of
 * unnamed.FileTransferManager's 700 sockets, which go to FileService.
 * Each PC (server number) has a desktop that the agent draws and keeps: two monitors, a
 * background (a gradient when the background is shared, flat otherwise), a taskbar with the
 * language key (blue EN, red KO) and the lock option (yellow), a 7x7 red mark at each click and a
 * block for each typed key (BackSpace takes one away). RFB-style fields are big-endian, the PC's
 * own fields little-endian, as RfbClient writes them.
 */
public class RelayServer {
    /** the modes every monitor offers, the first two the monitors' start modes */
    public static final int[][] MODES = { { 800, 600 }, { 640, 480 }, { 1024, 768 } };

    private final Map<Long, String> accessCodes;
    private final FileService files;
    private final Map<Long, Desktop> desktops = new HashMap<>();
    private final Map<Long, Session> pending = new HashMap<>();
    private final Set<BlastPeer> peers = ConcurrentHashMap.newKeySet();
    private ServerSocket server;

    /** accessCodes: server number -> access code ("" or null = none) */
    public RelayServer(Map<Long, String> accessCodes, FileService files) {
        this.accessCodes = accessCodes;
        this.files = files;
    }

    public int start() throws IOException {
        return start(0);
    }

    public int start(int port) throws IOException {
        server = BlastPeer.listen(port, "relay", this::handle);
        return server.getLocalPort();
    }

    public void close() {
        try {
            server.close();
        } catch (Exception e) {
        }
        for (BlastPeer p : peers)
            p.close();
    }

    /** the PC's desktop and what it has received, for tests */
    public synchronized Desktop desktop(long serverNum) {
        return desktops.computeIfAbsent(serverNum, n -> new Desktop());
    }

    private void handle(Socket s) {
        BlastPeer peer = null;
        boolean handedOver = false;
        try {
            peer = new BlastPeer(s);
            peers.add(peer);
            peer.answerRecvAesKey();
            byte[] req = new byte[52];
            peer.readFully(req);
            int cmd = le16(req, 0);
            long num = le32(req, 2) & 0xffffffffL;
            if (cmd == 700) { // the file service owns the socket from here
                handedOver = true;
                files.accept(peer, num);
                return;
            }
            peer.answerRecvAesKey(); // RfbClient.negotiateVersion runs the exchange again
            if (cmd == 620) {
                Session session = new Session(num, peer, desktop(num));
                synchronized (pending) {
                    pending.put(num, session);
                    pending.notifyAll();
                }
                session.runCommand();
            } else if (cmd == 621) {
                Session session;
                synchronized (pending) {
                    long end = System.currentTimeMillis() + 10000;
                    while ((session = pending.remove(num)) == null && System.currentTimeMillis() < end)
                        pending.wait(500);
                }
                if (session != null)
                    session.runView(peer);
            }
        } catch (Exception e) {
            // the connection ended
        } finally {
            if (peer != null && !handedOver) {
                peer.close();
                peers.remove(peer);
            }
        }
    }

    /** One PC's screen: its state, the pixels drawn from it, and what the PC has received. */
    public static class Desktop {
        /** {x, y, buttonMask} of each pointer event */
        public final BlockingQueue<int[]> pointer = new LinkedBlockingQueue<>();
        /** {keysym, 1 down / 0 up} of each key event */
        public final BlockingQueue<int[]> keys = new LinkedBlockingQueue<>();
        /** the PC's commands: "monitor I", "resolution I W H", "options LOCK SHARE", "language K", "exit" */
        public final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        public volatile int width, height;

        int monitor;
        final int[][] mode = { MODES[0].clone(), MODES[1].clone() };
        boolean locked, share = true, korean;
        int lastMask;
        final List<int[]> marks = new ArrayList<>();
        final List<Integer> typed = new ArrayList<>();
        int[] px = new int[0];
        int x0, y0, x1, y1; // the changed box not yet sent, empty when x0 >= x1

        Desktop() {
            render();
        }

        /** the colour 0xRRGGBB the PC shows at (x, y) */
        public synchronized int rgb(int x, int y) {
            return px[y * width + x];
        }

        synchronized void render() {
            int w = mode[monitor][0], h = mode[monitor][1];
            int[] n = new int[w * h];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    n[y * w + x] = share ? (x * 255 / w) << 16 | (y * 255 / h) << 8 | (monitor == 0 ? 0xa0 : 0x40)
                            : (monitor == 0 ? 0x204080 : 0x406020);
            fill(n, w, h, 0, h - 24, w, 24, 0x303030);
            fill(n, w, h, w - 30, h - 20, 24, 16, korean ? 0xd02020 : 0x2040d0);
            if (locked)
                fill(n, w, h, w - 60, h - 20, 24, 16, 0xe0c000);
            int perRow = Math.max(1, (w - 8) / 12);
            for (int i = 0; i < typed.size(); i++)
                fill(n, w, h, 4 + i % perRow * 12, 4 + i / perRow * 18, 10, 16, typed.get(i) * 0x9e3779 & 0xffffff);
            for (int[] m : marks)
                fill(n, w, h, m[0] - 3, m[1] - 3, 7, 7, 0xff0000);
            if (w != width || h != height) {
                width = w;
                height = h;
                x0 = y0 = 0;
                x1 = w;
                y1 = h;
            } else {
                for (int i = 0; i < n.length; i++)
                    if (n[i] != px[i]) {
                        int x = i % w, y = i / w;
                        if (x0 >= x1) {
                            x0 = x1 = x;
                            y0 = y1 = y;
                        }
                        x0 = Math.min(x0, x);
                        y0 = Math.min(y0, y);
                        x1 = Math.max(x1, x + 1);
                        y1 = Math.max(y1, y + 1);
                    }
            }
            px = n;
            notifyAll();
        }

        private static void fill(int[] n, int w, int h, int x, int y, int fw, int fh, int c) {
            for (int j = Math.max(0, y); j < Math.min(h, y + fh); j++)
                for (int i = Math.max(0, x); i < Math.min(w, x + fw); i++)
                    n[j * w + i] = c;
        }
    }

    /** One screen session: the command socket, and the view socket once it arrives. */
    private class Session {
        final long num;
        final BlastPeer cmd;
        final Desktop d;
        volatile BlastPeer view;
        volatile boolean open = true;
        // pixel format asked for by the client (SetPixelFormat), at first the server init's
        int bpp = 32, rMax = 255, gMax = 255, bMax = 255, rShift = 16, gShift = 8, bShift = 0;
        boolean bigEndian;
        int encoding = 0;
        int[] request; // {incremental, x, y, w, h} of the update request waiting for an answer
        int sentW, sentH;
        final Deflater deflater = new Deflater();

        Session(long num, BlastPeer cmd, Desktop d) {
            this.num = num;
            this.cmd = cmd;
            this.d = d;
        }

        void runCommand() throws Exception {
            try {
                cmd.write("NFP 3.9\n\n\n\n\n".getBytes("US-ASCII"));
                cmd.readFully(new byte[12]);
                String code = accessCodes.get(num);
                if (code == null || code.isEmpty()) {
                    cmd.write(be32(1));
                } else {
                    cmd.write(be32(2));
                    while (true) {
                        byte[] challenge = new byte[16], response = new byte[16];
                        new SecureRandom().nextBytes(challenge);
                        cmd.write(challenge);
                        cmd.readFully(response);
                        if (Arrays.equals(response, des(code, challenge)))
                            break;
                        cmd.write(be32(1));
                    }
                    cmd.write(be32(0));
                }
                cmd.readFully(new byte[1]); // ClientInit (shared)
                String name = "PC " + num;
                ByteBuffer si = ByteBuffer.allocate(30);
                synchronized (d) {
                    sentW = d.width;
                    sentH = d.height;
                    si.putShort((short) sentW).putShort((short) sentH).put(new byte[] { 32, 24, 0, 1 });
                    si.putShort((short) 255).putShort((short) 255).putShort((short) 255).put(new byte[] { 16, 8, 0, 0, 0, 0 });
                    si.putInt(name.length()).put(new byte[] { 0, (byte) (d.locked ? 1 : 0), 0, 10, 1, 0 });
                    d.x0 = d.y0 = 0;
                    d.x1 = sentW;
                    d.y1 = sentH;
                }
                cmd.write(si.array());
                cmd.write(name.getBytes("US-ASCII"));
                while (open)
                    command();
            } finally {
                end();
            }
        }

        private void command() throws Exception {
            byte[] t = new byte[1];
            cmd.readFully(t);
            int type = t[0] & 0xff;
            switch (type) {
            case 0: { // SetPixelFormat
                ByteBuffer b = ByteBuffer.wrap(read(19));
                synchronized (d) {
                    bpp = b.get(3);
                    bigEndian = b.get(5) != 0;
                    rMax = b.getShort(7);
                    gMax = b.getShort(9);
                    bMax = b.getShort(11);
                    rShift = b.get(13);
                    gShift = b.get(14);
                    bShift = b.get(15);
                }
                break;
            }
            case 2: { // SetEncodings: the first of RAW and ZLIB in the client's order
                int n = ByteBuffer.wrap(read(3)).getShort(1) & 0xffff;
                ByteBuffer b = ByteBuffer.wrap(read(4 * n));
                int e = 0;
                for (int i = n - 1; i >= 0; i--)
                    if (b.getInt(4 * i) == 0 || b.getInt(4 * i) == 6)
                        e = b.getInt(4 * i);
                synchronized (d) {
                    encoding = e;
                }
                break;
            }
            case 3: { // FramebufferUpdateRequest
                ByteBuffer b = ByteBuffer.wrap(read(9));
                synchronized (d) {
                    request = new int[] { b.get(0), b.getShort(1) & 0xffff, b.getShort(3) & 0xffff,
                            b.getShort(5) & 0xffff, b.getShort(7) & 0xffff };
                    d.notifyAll();
                }
                break;
            }
            case 9: { // options
                byte[] b = read(7);
                synchronized (d) {
                    d.locked = b[1] != 0;
                    d.share = b[5] != 0;
                    d.render();
                }
                d.commands.add("options " + b[1] + " " + b[5]);
                break;
            }
            case 12: { // desktop size: the monitor to show
                int m = le16(read(9), 1);
                synchronized (d) {
                    if (m < d.mode.length) {
                        d.monitor = m;
                        d.render();
                    }
                }
                d.commands.add("monitor " + m);
                break;
            }
            case 40: // monitor info: count, primary, padding
                cmd.write(new byte[] { 40, (byte) d.mode.length, 0, 0 });
                break;
            case 42: // keep-alive
                break;
            case 43: { // client command: resolution change of monitor id to w x h
                byte[] b = read(7);
                int m = le16(b, 0), w = le16(b, 2), h = le16(b, 4);
                synchronized (d) {
                    if (m < d.mode.length && w > 0 && h > 0) {
                        d.mode[m] = new int[] { w, h };
                        d.render();
                    }
                }
                d.commands.add("resolution " + m + " " + w + " " + h);
                break;
            }
            case 44: { // resolution info of a monitor: 45, count, then width and height (LE ints)
                read(2);
                ByteBuffer b = ByteBuffer.allocate(2 + 8 * MODES.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
                b.put((byte) 45).put((byte) MODES.length);
                for (int[] m : MODES)
                    b.putInt(m[0]).putInt(m[1]);
                cmd.write(b.array());
                break;
            }
            case 46: // language key
                synchronized (d) {
                    d.korean = !d.korean;
                    d.render();
                }
                d.commands.add("language " + (d.korean ? "KO" : "EN"));
                break;
            case 47: // exit
                d.commands.add("exit");
                open = false;
                break;
            case 48: // server info: the language in use
                cmd.write(new byte[] { 49, (byte) (d.korean ? 1 : 0) });
                break;
            case 200: // file transfer: mobile extension 3 (agreement), length 1 (LE), agreed when a file service runs
                read(7);
                cmd.write(new byte[] { (byte) 200, 3, 0, 0, 1, 0, 0, 0, (byte) (files != null ? 1 : 0) });
                break;
            default:
                throw new IOException("unknown message " + type);
            }
        }

        void runView(BlastPeer v) throws Exception {
            view = v;
            Thread sender = new Thread(this::sendUpdates, "relay-updates");
            sender.start();
            try {
                while (open) {
                    byte[] t = new byte[1];
                    v.readFully(t);
                    if (t[0] == 4) { // key event
                        ByteBuffer b = ByteBuffer.wrap(take(v, 7));
                        int keysym = b.getInt(3), down = b.get(0);
                        d.keys.add(new int[] { keysym, down });
                        synchronized (d) {
                            if (down != 0 && keysym == 0xff08 && !d.typed.isEmpty())
                                d.typed.remove(d.typed.size() - 1);
                            else if (down != 0 && keysym > 0 && keysym < 0xff00)
                                d.typed.add(keysym);
                            d.render();
                        }
                    } else if (t[0] == 5) { // pointer event
                        ByteBuffer b = ByteBuffer.wrap(take(v, 5));
                        int mask = b.get(0) & 0xff, x = b.getShort(1) & 0xffff, y = b.getShort(3) & 0xffff;
                        d.pointer.add(new int[] { x, y, mask });
                        synchronized (d) {
                            if ((mask & 1) != 0 && (d.lastMask & 1) == 0) {
                                d.marks.add(new int[] { x, y });
                                d.render();
                            }
                            d.lastMask = mask;
                        }
                    } else {
                        throw new IOException("unknown event " + t[0]);
                    }
                }
            } finally {
                end();
            }
        }

        /** answers each update request once there is something to send */
        private void sendUpdates() {
            try {
                while (open) {
                    byte[] msg;
                    synchronized (d) {
                        while (open && (request == null || request[0] != 0 && d.x0 >= d.x1
                                && d.width == sentW && d.height == sentH))
                            d.wait(1000);
                        if (!open)
                            return;
                        if (d.width != sentW || d.height != sentH) { // new framebuffer size
                            sentW = d.width;
                            sentH = d.height;
                            msg = header(0, 0, sentW, sentH, -223).array();
                            d.x0 = d.y0 = 0;
                            d.x1 = sentW;
                            d.y1 = sentH;
                        } else {
                            int[] r = request;
                            int x0 = Math.max(r[1], r[0] != 0 ? d.x0 : 0), y0 = Math.max(r[2], r[0] != 0 ? d.y0 : 0);
                            int x1 = Math.min(Math.min(r[1] + r[3], d.width), r[0] != 0 ? d.x1 : d.width);
                            int y1 = Math.min(Math.min(r[2] + r[4], d.height), r[0] != 0 ? d.y1 : d.height);
                            d.x0 = d.x1 = 0;
                            if (x0 >= x1 || y0 >= y1) {
                                if (r[0] == 0)
                                    request = null;
                                continue;
                            }
                            msg = rect(x0, y0, x1 - x0, y1 - y0);
                        }
                        request = null;
                    }
                    view.write(msg);
                }
            } catch (Exception e) {
                end();
            }
        }

        private ByteBuffer header(int x, int y, int w, int h, int enc) {
            ByteBuffer b = ByteBuffer.allocate(16);
            b.put((byte) 0).put((byte) 0).putShort((short) 1);
            return b.putShort((short) x).putShort((short) y).putShort((short) w).putShort((short) h).putInt(enc);
        }

        /** one rectangle in the client's pixel format and encoding */
        private byte[] rect(int x, int y, int w, int h) throws IOException {
            int bytes = bpp / 8;
            byte[] p = new byte[w * h * bytes];
            int o = 0;
            for (int j = y; j < y + h; j++)
                for (int i = x; i < x + w; i++) {
                    int c = d.px[j * d.width + i];
                    int v = ((c >> 16 & 255) * rMax + 127) / 255 << rShift | ((c >> 8 & 255) * gMax + 127) / 255 << gShift
                            | ((c & 255) * bMax + 127) / 255 << bShift;
                    for (int k = 0; k < bytes; k++)
                        p[o++] = (byte) (v >> 8 * (bigEndian ? bytes - 1 - k : k));
                }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(header(x, y, w, h, encoding).array());
            if (encoding == 6) { // ZLIB: big-endian length, then one zlib stream for the session
                deflater.setInput(p);
                ByteArrayOutputStream z = new ByteArrayOutputStream();
                byte[] buf = new byte[65536];
                int n;
                do {
                    n = deflater.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH);
                    z.write(buf, 0, n);
                } while (n == buf.length);
                out.write(be32(z.size()));
                z.writeTo(out);
            } else {
                out.write(p);
            }
            return out.toByteArray();
        }

        private byte[] read(int n) throws IOException {
            return take(cmd, n);
        }

        void end() {
            open = false;
            cmd.close();
            if (view != null)
                view.close();
            synchronized (d) {
                d.notifyAll();
            }
        }
    }

    private static byte[] take(BlastPeer p, int n) throws IOException {
        byte[] b = new byte[n];
        p.readFully(b);
        return b;
    }

    /** the challenge encrypted with the code, DES keyed the RFB way (each key byte's bits reversed) */
    private static byte[] des(String code, byte[] challenge) throws Exception {
        byte[] key = new byte[8], pw = code.getBytes();
        for (int i = 0; i < Math.min(8, pw.length); i++)
            key[i] = (byte) (Integer.reverse(pw[i] & 0xff) >>> 24);
        Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
        return c.doFinal(challenge);
    }

    private static byte[] be32(int v) {
        return ByteBuffer.allocate(4).putInt(v).array();
    }

    private static int le16(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8;
    }

    private static int le32(byte[] b, int off) {
        return le16(b, off) | le16(b, off + 2) << 16;
    }
}
