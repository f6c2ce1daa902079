/*
 * Stand-in for the app's own API server (api.UserUpdater): GET /api/config answers the config JSON
 * from dataDir/config.json, GET /remote_config the Firebase remote-config values (a JSON object of key to
 * value) from dataDir/remote_config.json; POST /api/user and /api/token store the registration (form params)
 * as lines in dataDir/users.txt and dataDir/tokens.txt. A bad request answers an error body
 * {"error_code": ..., "message": ...}.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public final class ApiHandler implements HttpHandler {
    private final File dataDir;

    public ApiHandler(File dataDir) {
        this.dataDir = dataDir;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        File config = new File(dataDir, path.equals("/remote_config") ? "remote_config.json" : "config.json");
        if ((path.equals("/api/config") || path.equals("/remote_config")) && method.equals("GET")) {
            if (config.isFile()) {
                send(exchange, 200, Files.readAllBytes(config.toPath()));
            } else {
                error(exchange, 404, "E404", "no config");
            }
        } else if ((path.equals("/api/user") || path.equals("/api/token")) && method.equals("POST")) {
            Map<String, String> params = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String id = params.get("user_id");
            boolean isToken = path.equals("/api/token");
            String value = isToken ? params.get("token") : params.get("app_version");
            if (id == null || id.isEmpty()) {
                error(exchange, 400, "E001", "user_id is missing");
            } else if (value == null || value.isEmpty()) {
                error(exchange, 400, "E002", (isToken ? "token" : "app_version") + " is missing");
            } else {
                String line = id + "\t" + value + "\n";
                Files.write(new File(dataDir, isToken ? "tokens.txt" : "users.txt").toPath(),
                        line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                send(exchange, 200, "{\"result\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
            }
        } else {
            error(exchange, 404, "E404", "unknown " + method + " " + path);
        }
    }

    private static Map<String, String> parse(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        String body = "{\"error_code\":\"" + code + "\",\"message\":\"" + message.replace("\"", "'") + "\"}";
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
