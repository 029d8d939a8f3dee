/*
 * Stand-in for the video platform's HTTP API, not the real service: it serves media configs
 * from data files (DATA_DIR/{mediaId}.json) and refuses every access token.
 *
 *   java stubs/api-server/IxrilioApiStandIn.java PORT DATA_DIR
 *
 * GET  /v1/media/{mediaId}?player_id={playerId} -> 200 with the data file, 404 if unknown
 * POST /v1/token/validate                       -> 200 {"valid": false}, always
 * anything else                                 -> 404
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IxrilioApiStandIn {

    private static final Pattern MEDIA_PATH = Pattern.compile("/v1/media/([A-Za-z0-9_-]+)");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path dataDir = Path.of(args[1]);
        // Listens on loopback only, so only processes on the same machine can reach it, unlike the
        // hosted API that AccessTokenApi calls by default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> handle(exchange, dataDir));
        server.start();
        System.out.println("listening on http://127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange, Path dataDir) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        // Reads the request body and throws it away, so a validation request's key id never
        // changes the answer.
        exchange.getRequestBody().readAllBytes();
        Matcher media = MEDIA_PATH.matcher(path);
        int status;
        if (method.equals("GET") && media.matches()
                && Files.isRegularFile(dataDir.resolve(media.group(1) + ".json"))) {
            status = send(exchange, 200, Files.readAllBytes(dataDir.resolve(media.group(1) + ".json")));
        } else if (method.equals("POST") && path.equals("/v1/token/validate")) {
            status = send(exchange, 200, "{\"valid\": false}".getBytes(StandardCharsets.UTF_8));
        } else {
            status = send(exchange, 404, "{\"error\": \"not found\"}".getBytes(StandardCharsets.UTF_8));
        }
        System.out.println(method + " " + exchange.getRequestURI() + " -> " + status);
    }

    private static int send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        return status;
    }
}
