/*
 * Stand-in for the interstitial ad server that com.ad.interstitial calls (base URL: the setting
 * "goodad_server_url" = http://127.0.0.1:PORT/ad). Endpoints under /ad/iav1/, answers from the
 * request and the files in dataDir/ad/:
 *   settings     -> settings.txt (key=value lines, sent comma-joined); none: ads disabled
 *   fullscreen   -> fullscreen.html with ${name} replaced by the request's query values; none: NO_AD
 *   dialogue     -> dialogue.txt (tab-separated key=value); none: success=false
 *   cvurlscheme  -> "success" + ",package" for each line of cvurlscheme.txt
 *   click, cv    -> the query line appended to clicks.log / cv.log; answers "success"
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AdHandler implements HttpHandler {
    private final File dir;

    public AdHandler(File dataDir) {
        this.dir = new File(dataDir, "ad");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        String rawQuery = exchange.getRequestURI().getRawQuery();
        Map<String, String> query = parse(rawQuery);
        String body;
        if (!path.contains("/iav1/")) {
            body = null;
        } else if (name.equals("settings")) {
            List<String> lines = lines("settings.txt");
            body = lines == null || query.get("sak") == null
                    ? "success=true,enabled=false" : String.join(",", lines);
        } else if (name.equals("fullscreen")) {
            String html = text("fullscreen.html");
            if (html == null || html.isBlank()) {
                body = "<!-- NO_AD -->\n";
            } else {
                for (Map.Entry<String, String> e : query.entrySet()) {
                    html = html.replace("${" + e.getKey() + "}", e.getValue());
                }
                body = html;
            }
        } else if (name.equals("dialogue")) {
            String text = text("dialogue.txt");
            body = text == null ? "success=false" : text.trim();
        } else if (name.equals("cvurlscheme")) {
            List<String> lines = lines("cvurlscheme.txt");
            StringBuilder sb = new StringBuilder("success");
            if (lines != null) {
                for (String line : lines) {
                    if (!line.isBlank()) {
                        sb.append(',').append(line.trim());
                    }
                }
            }
            body = sb.toString();
        } else if (name.equals("click") || name.equals("cv")) {
            dir.mkdirs();
            Files.write(new File(dir, name.equals("click") ? "clicks.log" : "cv.log").toPath(),
                    ((rawQuery == null ? "" : rawQuery) + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            body = "success";
        } else {
            body = null;
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type",
                    (name.equals("fullscreen") ? "text/html" : "text/plain") + "; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private String text(String file) throws IOException {
        File f = new File(dir, file);
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
    }

    private List<String> lines(String file) throws IOException {
        File f = new File(dir, file);
        return f.isFile() ? Files.readAllLines(f.toPath(), StandardCharsets.UTF_8) : null;
    }

    private static Map<String, String> parse(String rawQuery) {
        Map<String, String> map = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String part : rawQuery.split("&")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    map.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }
}
