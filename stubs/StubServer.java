/*
 * Stand-in for YouTube and the app's own media server, which can't be had here.
 * Run: java stubs/StubServer.java PORT FOLDER
 *   GET /youtube_downloader?id=ID  a JSON map, one entry per file in FOLDER/ID:
 *                                  {"720p.mp4": {"format": "MP4 720p", "url": ...}}
 *   GET /streams?id=ID             for the extractor stand-in: the files of FOLDER/ID whose names
 *                                  read as a stream (720p60.mp4, 1080p.webm, 128kbps.m4a), with
 *                                  height, fps or bitrate from the name; 404 where there are none
 *   GET /PATH                      the file FOLDER/PATH
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The id query names a subfolder whose files, sorted by name, feed both JSON answers, and each url
 * is built from the request's Host header so links point back at the address the client used. A
 * missing subfolder, or an empty one on /youtube_downloader, falls through to the plain file
 * lookup, which answers 404 when no such file exists; each exchange is closed in a finally block
 * even when handling throws.
 */
public class StubServer {
    private static final Pattern VIDEO = Pattern.compile("(\\d+)p(\\d*)\\.(\\w+)");
    private static final Pattern AUDIO = Pattern.compile("(\\d+)kbps\\.(\\w+)");

    public static void main(String[] args) throws IOException {
        File folder = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try {
                handle(folder, exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("Serving " + folder + " on port " + args[0]);
    }

    private static void handle(File folder, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String id = query != null && query.startsWith("id=") ? query.substring(3) : "";
        File[] files = new File(folder, id).listFiles(File::isFile);
        if (files != null) {
            Arrays.sort(files);
        }
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + id + "/";
        StringBuilder json = new StringBuilder();
        if (path.equals("/youtube_downloader") && files != null && files.length > 0) {
            for (File file : files) {
                String name = file.getName();
                int dot = name.lastIndexOf('.');
                String format = name.substring(dot + 1).toUpperCase() + " " + name.substring(0, Math.max(dot, 0));
                json.append(json.length() == 0 ? "{" : ",").append(quote(name)).append(":{\"format\":")
                        .append(quote(format)).append(",\"url\":").append(quote(base + name)).append('}');
            }
            send(exchange, 200, json.append('}').toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/streams") && files != null) {
            for (File file : files) {
                Matcher video = VIDEO.matcher(file.getName());
                Matcher audio = AUDIO.matcher(file.getName());
                String format;
                if (video.matches()) {
                    format = "{\"ext\":" + quote(video.group(3)) + ",\"height\":" + video.group(1) + ",\"fps\":"
                            + (video.group(2).isEmpty() ? "30" : video.group(2)) + ",\"audioBitrate\":-1}";
                } else if (audio.matches()) {
                    format = "{\"ext\":" + quote(audio.group(2)) + ",\"height\":-1,\"fps\":0,\"audioBitrate\":"
                            + audio.group(1) + "}";
                } else {
                    continue;
                }
                json.append(json.length() == 0 ? "" : ",").append("{\"url\":").append(quote(base + file.getName()))
                        .append(",\"format\":").append(format).append('}');
            }
            if (json.length() == 0) {
                send(exchange, 404, new byte[0]);
            } else {
                send(exchange, 200, ("{\"title\":" + quote(id) + ",\"streams\":[" + json + "]}")
                        .getBytes(StandardCharsets.UTF_8));
            }
        } else if (new File(folder, path).isFile()) {
            send(exchange, 200, Files.readAllBytes(new File(folder, path).toPath()));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
