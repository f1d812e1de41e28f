/*
 * Reads the catalogue once at start, keying each line that has at least four tab-separated fields
 * by its first, so later lines with the same title replace earlier ones. Every answer is sent
 * whole with its exact length.
 */
package songserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A stand-in for the songs' web server, for trying the app and for its tests. It serves the
 * placeholder files of stubs/songs under /songs/ and answers /trackinfo?title=... from the
 * tab-separated catalogue stubs/catalogue.tsv (title, artist, album, year) as JSON; an unknown
 * title gets 404 with an html body. Run from the project's folder:
 * java stubs/songserver/SongServer.java [port], 8765 by default as in track_info_url.
 */
public final class SongServer {
    private static final Path SONGS = Paths.get("stubs", "songs");
    private static final Path CATALOGUE = Paths.get("stubs", "catalogue.tsv");

    private SongServer() {
    }

    public static HttpServer start(int port) throws IOException {
        Map<String, String[]> catalogue = new HashMap<>();
        for (String line : Files.readAllLines(CATALOGUE, StandardCharsets.UTF_8)) {
            String[] fields = line.split("\t");
            if (fields.length >= 4) {
                catalogue.put(fields[0], fields);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/songs/", exchange -> {
            Path name = Paths.get(exchange.getRequestURI().getPath()).getFileName();
            Path file = name == null ? null : SONGS.resolve(name.toString());
            if (file == null || !Files.isRegularFile(file)) {
                notFound(exchange);
                return;
            }
            String type = URLConnection.guessContentTypeFromName(file.toString());
            send(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file));
        });
        server.createContext("/trackinfo", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String[] fields = query != null && query.startsWith("title=") ? catalogue.get(query.substring(6)) : null;
            if (fields == null) {
                notFound(exchange);
                return;
            }
            String json = "{\"title\":" + quote(fields[0]) + ",\"artist\":" + quote(fields[1])
                + ",\"album\":" + quote(fields[2]) + ",\"year\":" + quote(fields[3]) + "}";
            send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        return server;
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, "text/html; charset=utf-8",
            "<html><body><h1>Not found</h1></body></html>".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("Song server on http://localhost:" + port + "/");
    }
}
