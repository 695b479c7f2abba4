package stubs;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the PC agent's file service: the 700 connections of unnamed.FileTransferManager,
 * which the relay (RelayServer) hands over after their request. It serves one real folder as the
 * PC's only drive, "C:" ("Local Disk (C:)"); paths name it as "C:/..." or relative to the command
 * socket's current folder, and none reaches outside it.
 *
 * Every connection first answers the client's CREATEAESKEY. A connection that arrives after a
 * command socket of the same server number asked for a data socket (opcode 14) is that data
 * socket; any other is a command socket. Words are little-endian, names UTF-16LE with a length in
 * bytes before them.
 * Command socket: 7 change folder, 11 list the current folder, 23 list a folder, 12 drives,
 * 3 new folder, 4 rename, 5 remove a folder, 6 remove a file (each of these answers 0 done or
 * 1 failed, listings answer entries of type 0 and an end of type 2), 14 open a data socket.
 * Data socket: 17 download (0, then the client's flag: 0 or 20 whole file, 19 and an offset,
 * 21 skip; or 1 when the file can't be had), 16 upload check (0 new, 18 and the length held
 * here, or 1; then for 18 the client's flag 20, 19 or 21), 3 new folder.
 */
public class FileService {

    private final File root;
    /** per server number: command sockets open, data sockets asked for and not yet arrived */
    private final Map<Long, int[]> state = new HashMap<>();

    public FileService(File root) {
        this.root = root;
    }

    public void accept(BlastPeer peer, long serverNum) {
        try {
            peer.answerCreateAesKey();
            if (claimDataSocket(serverNum)) {
                serveData(peer);
            } else {
                serveCommands(peer, serverNum);
            }
        } catch (IOException e) {
            // the connection ended
        } finally {
            peer.close();
        }
    }

    private synchronized int[] state(long serverNum) {
        return state.computeIfAbsent(serverNum, n -> new int[2]);
    }

    /**
     * The client sends 14 before its data socket's key exchange, so a data socket finds the request
     * at once; a socket that finds none while a command socket is open waits a little for it.
     */
    private synchronized boolean claimDataSocket(long serverNum) {
        int[] s = state(serverNum);
        long end = System.currentTimeMillis() + (s[0] > 0 ? 3000 : 0);
        while (s[1] == 0 && System.currentTimeMillis() < end) {
            try {
                wait(Math.max(1, end - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                return false;
            }
        }
        if (s[1] == 0)
            return false;
        s[1]--;
        return true;
    }

    private void serveCommands(BlastPeer peer, long serverNum) throws IOException {
        int[] s = state(serverNum);
        synchronized (this) {
            s[0]++;
        }
        List<String> cwd = new ArrayList<>();
        try {
            while (true) {
                int op = readByte(peer);
                if (op == 14) {
                    synchronized (this) {
                        s[1]++;
                        notifyAll();
                    }
                } else if (op == 7) {
                    List<String> to = resolve(cwd, readPath(peer));
                    boolean ok = to != null && file(to).isDirectory();
                    if (ok)
                        cwd = to;
                    peer.write(new byte[] { (byte) (ok ? 0 : 1) });
                } else if (op == 11) {
                    sendList(peer, file(cwd));
                } else if (op == 23) {
                    List<String> dir = resolve(cwd, readPath(peer));
                    sendList(peer, dir == null ? null : file(dir));
                } else if (op == 12) {
                    sendDrives(peer);
                } else if (op == 3) {
                    reply(peer, createFolder(resolve(cwd, readPath(peer))));
                } else if (op == 4) {
                    int oldLength = peer.readShortLE();
                    int newLength = peer.readShortLE();
                    List<String> from = resolve(cwd, readName(peer, oldLength));
                    List<String> to = resolve(cwd, readName(peer, newLength));
                    reply(peer, from != null && to != null && !from.isEmpty() && file(from).exists()
                            && !file(to).exists() && file(from).renameTo(file(to)));
                } else if (op == 5 || op == 6) {
                    List<String> target = resolve(cwd, readPath(peer));
                    boolean ok = target != null && !target.isEmpty()
                            && (op == 5 ? file(target).isDirectory() : file(target).isFile());
                    reply(peer, ok && remove(file(target)));
                } else {
                    return; // not a command of this service
                }
            }
        } finally {
            synchronized (this) {
                s[0]--;
            }
        }
    }

    private void serveData(BlastPeer peer) throws IOException {
        while (true) {
            int op = readByte(peer);
            if (op == 17) {
                List<String> path = resolve(new ArrayList<>(), readPath(peer));
                File f = path == null ? null : file(path);
                if (f == null || !f.isFile() || !f.canRead()) {
                    reply(peer, false);
                    continue;
                }
                reply(peer, true);
                int flag = readByte(peer);
                if (flag == 0 || flag == 20) {
                    sendFile(peer, f, 0);
                } else if (flag == 19) {
                    sendFile(peer, f, readLong(peer));
                } else if (flag != 21 && flag != 1) {
                    return;
                }
            } else if (op == 16) {
                List<String> path = resolve(new ArrayList<>(), readPath(peer));
                long size = readLong(peer);
                File f = path == null || path.isEmpty() ? null : file(path);
                if (f == null || !f.getParentFile().isDirectory() || f.isDirectory()) {
                    reply(peer, false);
                } else if (!f.exists()) {
                    reply(peer, true);
                    receiveFile(peer, f, false, size);
                } else {
                    long held = f.length();
                    peer.write(ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN)
                            .put((byte) 18).putLong(held).array());
                    int flag = readByte(peer);
                    if (flag == 20) {
                        receiveFile(peer, f, false, size);
                    } else if (flag == 19) {
                        receiveFile(peer, f, true, Math.max(0, size - held));
                    } else if (flag != 21) {
                        return;
                    }
                }
            } else if (op == 3) {
                reply(peer, createFolder(resolve(new ArrayList<>(), readPath(peer))));
            } else {
                return;
            }
        }
    }

    /**
     * "C:/a/b" from the root, anything else from cwd; "." and empty parts are skipped, ".." goes
     * up. Null for another drive or a path above the root.
     */
    private List<String> resolve(List<String> cwd, String path) {
        path = path.replace('\\', '/');
        List<String> parts = new ArrayList<>(cwd);
        if (path.length() >= 2 && path.charAt(1) == ':') {
            if (Character.toUpperCase(path.charAt(0)) != 'C')
                return null;
            parts.clear();
            path = path.substring(2);
        }
        for (String part : path.split("/")) {
            if (part.isEmpty() || part.equals("."))
                continue;
            if (part.equals("..")) {
                if (parts.isEmpty())
                    return null;
                parts.remove(parts.size() - 1);
            } else {
                parts.add(part);
            }
        }
        return parts;
    }

    private File file(List<String> parts) {
        File f = root;
        for (String part : parts)
            f = new File(f, part);
        return f;
    }

    private boolean createFolder(List<String> path) {
        return path != null && !path.isEmpty() && file(path).mkdir();
    }

    private boolean remove(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (File child : children)
                remove(child);
        return f.delete();
    }

    /** Entries: type 0, attribute (16 folder, 32 file), size, FILETIME, name; then type 2. */
    private void sendList(BlastPeer peer, File dir) throws IOException {
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                byte[] name = f.getName().getBytes(StandardCharsets.UTF_16LE);
                ByteBuffer b = ByteBuffer.allocate(23 + name.length).order(ByteOrder.LITTLE_ENDIAN);
                b.put((byte) 0).putInt(f.isDirectory() ? 16 : 32).putLong(f.isDirectory() ? 0 : f.length());
                b.putLong((f.lastModified() + 11644473600000L) * 10000).putShort((short) name.length).put(name);
                peer.write(b.array());
            }
        }
        byte[] end = new byte[23];
        end[0] = 2;
        peer.write(end);
    }

    /** One fixed drive (type 3), then type 2. */
    private void sendDrives(BlastPeer peer) throws IOException {
        byte[] name = "Local Disk (C:)".getBytes(StandardCharsets.UTF_16LE);
        ByteBuffer b = ByteBuffer.allocate(7 + name.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 0).putInt(3).putShort((short) name.length).put(name);
        peer.write(b.array());
        byte[] end = new byte[7];
        end[0] = 2;
        peer.write(end);
    }

    private void sendFile(BlastPeer peer, File f, long offset) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            raf.seek(Math.min(offset, raf.length()));
            byte[] buffer = new byte[4096];
            int n;
            while ((n = raf.read(buffer)) > 0)
                peer.write(n == buffer.length ? buffer : Arrays.copyOf(buffer, n));
        }
    }

    private void receiveFile(BlastPeer peer, File f, boolean append, long length) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            if (append) {
                raf.seek(raf.length());
            } else {
                raf.setLength(0);
            }
            byte[] buffer = new byte[4096];
            while (length > 0) {
                byte[] chunk = length >= buffer.length ? buffer : new byte[(int) length];
                peer.readFully(chunk);
                raf.write(chunk);
                length -= chunk.length;
            }
        }
    }

    private static void reply(BlastPeer peer, boolean ok) throws IOException {
        peer.write(new byte[] { (byte) (ok ? 0 : 1) });
    }

    private static int readByte(BlastPeer peer) throws IOException {
        byte[] b = new byte[1];
        peer.readFully(b);
        return b[0] & 0xff;
    }

    private static long readLong(BlastPeer peer) throws IOException {
        byte[] b = new byte[8];
        peer.readFully(b);
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getLong();
    }

    private static String readPath(BlastPeer peer) throws IOException {
        return readName(peer, peer.readShortLE());
    }

    private static String readName(BlastPeer peer, int length) throws IOException {
        byte[] b = new byte[length];
        peer.readFully(b);
        return new String(b, StandardCharsets.UTF_16LE).split("\0", -1)[0];
    }
}
