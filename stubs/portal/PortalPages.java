/*
 * Pages of the portal stand-in (PortalServer) outside its API, which the app opens with plain
 * GETs: the help page, the component pages of index.php that it shows in its web views (open
 * homes, tenant applications), and the app's version file. Their content is the data file's
 * "pages" (by page name: title and text) and "android_version" (the version file as it stands).
 */
package portal;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Serves /help, /index.php?view=<page> and /images/android_version/version.json from the store.
 */
final class PortalPages {
    private PortalPages() {
    }

    /** Adds the pages' paths to the server. */
    static void register(PortalServer server) {
        server.httpServer().createContext("/help", exchange -> page(server, exchange,
                exchange.getRequestURI().getPath().equals("/help") ? "help" : ""));
        server.httpServer().createContext("/index.php", exchange -> page(server, exchange,
                queryParameter(exchange, "view")));
        server.httpServer().createContext("/images/android_version/version.json", exchange -> {
            try {
                JsonElement version;
                synchronized (server.store()) {
                    version = server.store().get("android_version");
                    version = version == null ? null : version.deepCopy();
                }
                if (version == null) {
                    send(exchange, 404, "text/plain", "No version file");
                } else {
                    PortalServer.answer(exchange, 200, version);
                }
            } finally {
                exchange.close();
            }
        });
    }

    /** The page of that name as a plain HTML page with its title, or a 404 page. */
    private static void page(PortalServer server, HttpExchange exchange, String name) throws IOException {
        try {
            JsonObject page;
            synchronized (server.store()) {
                JsonObject pages = server.store().getAsJsonObject("pages");
                page = pages == null || name.isEmpty() || !pages.has(name) ? null : pages.getAsJsonObject(name).deepCopy();
            }
            if (page == null) {
                send(exchange, 404, "text/html; charset=utf-8", html("Page not found", "There is no page " + name + "."));
            } else {
                send(exchange, 200, "text/html; charset=utf-8",
                        html(PortalServer.str(page, "title"), PortalServer.str(page, "text")));
            }
        } finally {
            exchange.close();
        }
    }

    private static String html(String title, String text) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>"
                + "<body><h1>" + title + "</h1><p>" + text + "</p></body></html>";
    }

    /** The decoded value of the query's parameter, or "". */
    private static String queryParameter(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : (query == null ? "" : query).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0 && URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8).equals(name)) {
                return URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        PortalServer.send(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
    }
}
