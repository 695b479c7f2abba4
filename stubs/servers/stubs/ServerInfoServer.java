/*
 * Serves one fixed JSON body, built from the constructor values on each request, over loopback
 * HTTP; start binds and launches the server and returns its bound port, and close stops it at
 * once.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the server-info web service that unnamed.ServerInfo.load reads (HTTP GET on
 * Jallanor_Protocol.SERVER_URL or SERVER_BIZ_URL): a JSON object with the login server's host and
 * port, the business login server's host, the newest version code and whether an update is
 * forced. It answers every path on loopback; the values are its settings (stubs/stubs.properties).
 */
public class ServerInfoServer implements Closeable {
    private final String loginHost;
    private final int loginPort;
    private final String bizLoginHost;
    private final int versionCode;
    private final boolean forceUpdate;
    private HttpServer server;

    public ServerInfoServer(String loginHost, int loginPort, String bizLoginHost, int versionCode, boolean forceUpdate) {
        this.loginHost = loginHost;
        this.loginPort = loginPort;
        this.bizLoginHost = bizLoginHost;
        this.versionCode = versionCode;
        this.forceUpdate = forceUpdate;
    }

    public int start() throws IOException {
        return start(0);
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = String.format(
                        "{\"login_host\":\"%s\",\"login_port\":%d,\"biz_login_host\":\"%s\",\"version_code\":%d,\"force_update\":%b}",
                        loginHost, loginPort, bizLoginHost, versionCode, forceUpdate).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void close() {
        if (server != null)
            server.stop(0);
    }
}
