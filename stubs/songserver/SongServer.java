/*
 * Stand-in for the song server, which can't be had here: a small working server on the JDK's own
 * HTTP server, listening on 127.0.0.1:8880. GET /api/appSong/v2?hymnalId=H&time=T answers a JSON
 * array of the songs of song book H changed after time T (milliseconds), each as
 * [id, number, title, data, tonality], read from its data file on every request.
 * Data file (songs.tsv): hymnalId, change time (ms), id, number, title, tonality, data; tab-separated.
 * Run alone: java stubs/songserver/SongServer.java stubs/songs.tsv
 */
package songserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class SongServer {
    public static final int PORT = 8880;
    final HttpServer server;

    public SongServer(Path data) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/api/appSong/v2", exchange -> {
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            String hymnal = query.get("hymnalId");
            long time = Long.parseLong(query.get("time"));
            StringBuilder json = new StringBuilder("[");
            for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
                String[] f = line.split("\t");
                if (line.startsWith("#") || f.length < 7 || !f[0].equals(hymnal) || Long.parseLong(f[1]) <= time)
                    continue;
                if (json.length() > 1) json.append(',');
                json.append('[').append(f[2]).append(',').append(f[3]).append(',').append(quote(f[4]))
                        .append(',').append(quote(f[6])).append(',').append(quote(f[5])).append(']');
            }
            byte[] body = json.append(']').toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new SongServer(Paths.get(args.length > 0 ? args[0] : "stubs/songs.tsv"));
        System.out.println("song server on 127.0.0.1:" + PORT);
    }
}
