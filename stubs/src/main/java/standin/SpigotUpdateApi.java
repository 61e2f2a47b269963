// Stand-in of Spigot's update API (see README): given a port and resource=version pairs, it answers
// GET /legacy/update.php?resource=<id> with that version, and 404 for an id it was not given.
package standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

public class SpigotUpdateApi {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
    }

    // Port 0 takes any free port.
    public static HttpServer start(int port, String... versions) throws IOException {
        Map<String, String> versionById = new HashMap<>();
        for (String pair : versions) {
            versionById.put(pair.split("=")[0], pair.split("=")[1]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/legacy/update.php", exchange -> {
            String version = versionById.get(String.valueOf(exchange.getRequestURI().getQuery()).replace("resource=", ""));
            byte[] body = (version == null ? "Unknown resource" : version).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(version == null ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
