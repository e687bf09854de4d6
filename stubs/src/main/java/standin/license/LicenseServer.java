// Stand-in for the licence service: a loopback HTTP server that refuses every claim code.
package standin.license;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers every request on 127.0.0.1 with 403 and a short reason: it redeems no code and
 * issues no key. Point config.yml's {@code license.service-url} at {@code http://127.0.0.1:<port>/claim}.
 */
public final class LicenseServer {

    static final String REFUSAL = "Refused: this stand-in licence service redeems no claim code.";

    private LicenseServer() {
    }

    /** Starts the service on loopback; port 0 picks a free port (see {@code getAddress()}). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", LicenseServer::refuse);
        server.start();
        return server;
    }

    private static void refuse(HttpExchange exchange) throws IOException {
        try (exchange; InputStream in = exchange.getRequestBody()) {
            in.readAllBytes();
            byte[] body = REFUSAL.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** {@code java -cp paper-standin-server.jar standin.license.LicenseServer [port]}, port 8765 by default. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = start(port);
        System.out.println("Stand-in licence service on http://127.0.0.1:" + server.getAddress().getPort()
                + "/claim (refuses every code)");
    }
}
