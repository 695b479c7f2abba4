/*
 * Serves the login protocol from accounts and PCs read from a text file. Each accepted socket runs
 * serve on a thread of its own, and a successful 312 sets the account that later 315 and 335 list
 * requests need. A 333 passes the socket to connectToHost, which looks the PC up by number across
 * all accounts. It answers with two 72-byte blocks that carry the PC address and the configured
 * relay host and port, the port big-endian at offsets 38 and 39.
 */
package stubs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the login server, the peer of unnamed.KmsClient: login (310/311, 312 with the id and
 * password, answered 313 normal, 337 expired, 353 business or 314 wrong), host list (315 -> 316 and
 * 76-byte 317 records), login complete (318), list refresh (335 -> the list and 336), keep-alive
 * (421) and connect-to-host on a connection of its own (333/334, 331 server number -> 332, 350 mobile
 * request -> 325, then the 330 block and the 343 block that names the relay). Accounts and their PCs
 * come from a data file (stubs/accounts.txt); the relay that it hands out is a setting.
 * Every connection starts with the client's RECVAESKEY exchange (BlastPeer).
 */
public class LoginServer implements Closeable {
    private static final Charset NAME_CHARSET = Charset.forName("EUC-KR");

    public static class Pc {
        String name;
        long number;
        String address;
        boolean on;
        String accessCode;
    }

    static class Account {
        String id;
        String password;
        String state;
        List<Pc> pcs = new ArrayList<Pc>();
    }

    private final Map<String, Account> accounts;
    private final String relayHost;
    private final int relayPort;
    private ServerSocket server;

    public LoginServer(File data, String relayHost, int relayPort) throws IOException {
        this.accounts = read(data);
        this.relayHost = relayHost;
        this.relayPort = relayPort;
    }

    /** Server number -> access code ("" for none) of every PC in the data file, for the relay. */
    public static Map<Long, String> accessCodes(File data) throws IOException {
        Map<Long, String> codes = new HashMap<Long, String>();
        for (Account account : read(data).values())
            for (Pc pc : account.pcs)
                codes.put(pc.number, pc.accessCode);
        return codes;
    }

    /**
     * Lines "account|id|password|normal, expired or business" and
     * "pc|account id|name|number|address|on or off|access code or none"; # starts a comment.
     */
    static Map<String, Account> read(File data) throws IOException {
        Map<String, Account> accounts = new LinkedHashMap<String, Account>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(data), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#"))
                    continue;
                String[] f = line.split("\\|", -1);
                if (f[0].equals("account") && f.length == 4) {
                    Account a = new Account();
                    a.id = f[1];
                    a.password = f[2];
                    a.state = f[3];
                    accounts.put(a.id, a);
                } else if (f[0].equals("pc") && f.length == 7 && accounts.containsKey(f[1])) {
                    Pc pc = new Pc();
                    pc.name = f[2];
                    pc.number = Long.parseLong(f[3]);
                    pc.address = f[4];
                    pc.on = f[5].equals("on");
                    pc.accessCode = f[6].equals("none") ? "" : f[6];
                    accounts.get(f[1]).pcs.add(pc);
                } else {
                    throw new IOException("bad line in " + data + ": " + line);
                }
            }
        }
        return accounts;
    }

    public int start() throws IOException {
        return start(0);
    }

    public int start(int port) throws IOException {
        server = BlastPeer.listen(port, "login", this::serve);
        return server.getLocalPort();
    }

    public void close() {
        try {
            if (server != null)
                server.close();
        } catch (IOException e) {
        }
    }

    private void serve(Socket s) {
        try (BlastPeer peer = new BlastPeer(s)) {
            peer.answerRecvAesKey();
            Account account = null;
            while (true) {
                int cmd = peer.readShortLE();
                switch (cmd) {
                case 310:
                    peer.writeShortLE(311);
                    break;
                case 312: {
                    byte[] rest = new byte[50];
                    peer.readFully(rest);
                    Account a = accounts.get(field(rest, 0, 13));
                    if (a == null || !a.password.equals(field(rest, 13, 37))) {
                        peer.writeShortLE(314);
                        break;
                    }
                    account = a;
                    peer.writeShortLE(a.state.equals("expired") ? 337 : a.state.equals("business") ? 353 : 313);
                    break;
                }
                case 315:
                    if (account == null)
                        return;
                    peer.write(hostList(account));
                    break;
                case 318:
                    break;
                case 335: {
                    peer.readFully(new byte[66]);
                    if (account == null)
                        return;
                    peer.write(hostList(account));
                    peer.writeShortLE(336);
                    break;
                }
                case 421:
                    peer.readFully(new byte[66]);
                    break;
                case 333:
                    peer.writeShortLE(334);
                    connectToHost(peer);
                    break;
                default:
                    return;
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private void connectToHost(BlastPeer peer) throws IOException {
        if (peer.readShortLE() != 331)
            return;
        long number = peer.readIntLE() & 0xffffffffL;
        peer.readFully(new byte[2]);
        Pc pc = findPc(number);
        if (pc == null || !pc.on) {
            peer.writeShortLE(322);
            return;
        }
        peer.writeShortLE(332);

        int request = peer.readShortLE();
        if (request == 350)
            peer.readFully(new byte[70]);
        else if (request != 324)
            return;
        peer.writeShortLE(325);

        byte[] n2n = new byte[72];
        putShortLE(n2n, 0, 330);
        putString(n2n, 2, 20, pc.address);
        putString(n2n, 22, 16, relayHost);
        n2n[38] = (byte) (relayPort >> 8);
        n2n[39] = (byte) relayPort;
        peer.write(n2n);

        byte[] relay = new byte[72];
        putShortLE(relay, 0, 343);
        putString(relay, 22, 16, relayHost);
        relay[38] = (byte) (relayPort >> 8);
        relay[39] = (byte) relayPort;
        peer.write(relay);
    }

    private Pc findPc(long number) {
        for (Account account : accounts.values())
            for (Pc pc : account.pcs)
                if (pc.number == number)
                    return pc;
        return null;
    }

    /** The 316 header (command, count) and a 76-byte 317 record for each PC. */
    private static byte[] hostList(Account account) {
        byte[] b = new byte[4 + 76 * account.pcs.size()];
        putShortLE(b, 0, 316);
        putShortLE(b, 2, account.pcs.size());
        int off = 4;
        for (Pc pc : account.pcs) {
            putShortLE(b, off, 317);
            byte[] name = pc.name.getBytes(NAME_CHARSET);
            System.arraycopy(name, 0, b, off + 2, Math.min(name.length, 20));
            putString(b, off + 22, 16, pc.address);
            b[off + 38] = (byte) pc.number;
            b[off + 39] = (byte) (pc.number >> 8);
            b[off + 40] = (byte) (pc.number >> 16);
            b[off + 41] = (byte) (pc.number >> 24);
            putString(b, off + 42, 16, pc.address);
            putString(b, off + 58, 16, pc.address);
            b[off + 74] = (byte) (pc.on ? '1' : '0');
            off += 76;
        }
        return b;
    }

    private static void putShortLE(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
    }

    private static void putString(byte[] b, int off, int len, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, b, off, Math.min(bytes.length, len));
    }

    /** A zero-padded text field. */
    private static String field(byte[] b, int off, int len) {
        int end = off;
        while (end < off + len && b[end] != 0)
            end++;
        return new String(b, off, end - off, StandardCharsets.UTF_8);
    }
}
