// A small working stand-in for the stories backend (the real one cannot be had here); see the class comment.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the stories backend, on 127.0.0.1. It reads its data file on every request, so a
 * changed file is served at once. Data file lines (tab-separated, '#' starts a comment):
 *   widget  widgetId  apiKey  accountId  {widget JSON, with "style" and "ads"}
 *   story   widgetId  tags    {story JSON}
 *   ad      widgetId  -       {ad item JSON}
 * GET /api/widgets/{id}/stories?api_key=&account_id=&type=&tags=&filter=
 *   401 unless api_key and account_id are the widget's; 404 for an unknown widget. Stories are those of the widget
 *   whose tags meet the request: at least one of "tags" (a comma list), plus "filter" and, unless
 *   it is "all", "type".
 * GET /api/widgets/{id}/ads?api_key=&account_id=&config=  the widget's ad items (the same 401 and 404).
 * GET /img/...  the thumbnail placeholder (thumbnail.png beside the data file).
 * "{base}" in the data stands for this server's own address, so nothing points at another host.
 * Run: java stubs/stories-server/StoriesServer.java [port] [data file]
 */
public final class StoriesServer {
    public static final AtomicInteger requests = new AtomicInteger();

    private StoriesServer() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/stories-server/stories.tsv");
        HttpServer server = start(port, data);
        System.out.println("Stories stand-in on http://127.0.0.1:" + server.getAddress().getPort()
                + "/ (start the SDK with -Dstories.baseUrl=http://127.0.0.1:" + server.getAddress().getPort() + "/)");
    }

    public static HttpServer start(int port, Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/widgets/", exchange -> {
            requests.incrementAndGet();
            try {
                handle(exchange, data);
            } catch (RuntimeException e) {
                reply(exchange, 500, "{\"error\":\"" + e + "\"}");
            }
        });
        server.createContext("/img/", exchange -> {
            byte[] image = Files.readAllBytes(data.resolveSibling("thumbnail.png"));
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, image.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(image);
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, Path data) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (path.length != 5) {
            reply(exchange, 404, "{}");
            return;
        }
        String widgetId = path[3];
        List<String[]> rows = rows(data);
        String[] widget = rows.stream().filter(r -> r[0].equals("widget") && r[1].equals(widgetId)).findFirst().orElse(null);
        if (widget == null) {
            reply(exchange, 404, "{}");
        } else if (!widget[2].equals(query.get("api_key")) || !widget[3].equals(query.get("account_id"))) {
            reply(exchange, 401, "{}");
        } else if (path[4].equals("stories")) {
            List<String> wanted = new ArrayList<>();
            if (query.containsKey("filter")) wanted.add(query.get("filter"));
            String type = query.getOrDefault("type", "all");
            if (!type.equals("all")) wanted.add(type);
            List<String> anyOf = query.containsKey("tags") ? Arrays.asList(query.get("tags").split(",")) : List.of();
            List<String> stories = new ArrayList<>();
            for (String[] row : rows) {
                List<String> tags = Arrays.asList(row[2].split(","));
                if (row[0].equals("story") && row[1].equals(widgetId) && tags.containsAll(wanted)
                        && (anyOf.isEmpty() || anyOf.stream().anyMatch(tags::contains))) {
                    stories.add(row[row.length - 1]);
                }
            }
            reply(exchange, 200, "{\"widget\":" + widget[4] + ",\"stories\":[" + String.join(",", stories) + "]}");
        } else if (path[4].equals("ads")) {
            List<String> ads = new ArrayList<>();
            for (String[] row : rows) {
                if (row[0].equals("ad") && row[1].equals(widgetId)) ads.add(row[row.length - 1]);
            }
            reply(exchange, 200, "{\"ads\":[" + String.join(",", ads) + "]}");
        } else {
            reply(exchange, 404, "{}");
        }
    }

    private static List<String[]> rows(Path data) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(data)) {
            if (!line.isBlank() && !line.startsWith("#")) rows.add(line.split("\t"));
        }
        return rows;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        String base = "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/";
        byte[] bytes = body.replace("{base}", base).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
