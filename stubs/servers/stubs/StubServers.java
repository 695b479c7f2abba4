/*
 * Reads the settings, then starts the relay first, the login server with the relay's bound port,
 * and the server-info service with the login server's port, so each start must come before the
 * next.
 */
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Starts every stand-in on loopback from a settings file (default stubs/stubs.properties): the relay
 * and PC agent (RelayServer, with FileService over a real folder), the login server (LoginServer,
 * handing out that relay) and the server-info web service (ServerInfoServer, naming that login
 * server). They run until the process is stopped.
 */
public class StubServers {
    public static void main(String[] args) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/stubs.properties")) {
            p.load(in);
        }
        String host = p.getProperty("host", "127.0.0.1");
        File data = new File(p.getProperty("accounts"));
        File root = new File(p.getProperty("files.root"));
        root.mkdirs();

        RelayServer relay = new RelayServer(LoginServer.accessCodes(data), new FileService(root));
        int relayPort = relay.start(Integer.parseInt(p.getProperty("relay.port")));
        LoginServer login = new LoginServer(data, host, relayPort);
        int loginPort = login.start(Integer.parseInt(p.getProperty("login.port")));
        ServerInfoServer info = new ServerInfoServer(host, loginPort, host,
                Integer.parseInt(p.getProperty("version.code")), Boolean.parseBoolean(p.getProperty("force.update")));
        int infoPort = info.start(Integer.parseInt(p.getProperty("serverinfo.port")));

        System.out.println("server-info web service: http://" + host + ":" + infoPort + "/serverinfo");
        System.out.println("login server:            " + host + ":" + loginPort);
        System.out.println("relay and PC agent:      " + host + ":" + relayPort + " (PC files in " + root.getAbsolutePath() + ")");
    }
}
