package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the stand-ins for the app's five outside servers on 127.0.0.1, each on a port of its own,
 * all serving from one data folder, which is read again on every request (showRSS reads its
 * accounts once, at start). Run as
 * {@code java -cp target/stubs stubs.StubServers stubs/data}; it prints the preference key that
 * points the app at each server, with the server's address.
 */
public class StubServers {

    public static void main(String[] args) throws IOException {
        start(new File(args.length > 0 ? args[0] : "stubs/data"))
                .forEach((key, base) -> System.out.println(key + " " + base));
    }

    /** Starts the five servers; returns each one's preference key and base address. */
    public static Map<String, String> start(File data) throws IOException {
        Map<String, String> bases = new LinkedHashMap<>();
        bases.put("guideServer", serve(new GuideServer(data)));
        bases.put("sinopsisServer", serve(new SummaryServer(data)));
        bases.put("translationServer", new TranslationServer(data).base());
        bases.put("showRSSServer", serve(new ShowRssServer(data)));
        bases.put("searchServer", serve(new SearchServer(data)));
        return bases;
    }

    private static String serve(HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                handler.handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, e.toString());
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The rows of a data file, split on "|"; lines that are blank or start with "#" are left out. */
    static List<String[]> rows(File data, String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        File file = new File(data, name);
        if (!file.exists())
            return rows;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
            if (!line.isBlank() && !line.startsWith("#"))
                rows.add(line.split("\\|", -1));
        return rows;
    }

    /** Name and value pairs of a query string or a form body. */
    static Map<String, String> params(String encoded) {
        Map<String, String> params = new LinkedHashMap<>();
        if (encoded != null)
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return params;
    }

    static Map<String, String> form(HttpExchange exchange) throws IOException {
        return params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int code, String body) throws IOException {
        send(exchange, code, body, StandardCharsets.UTF_8);
    }

    static void send(HttpExchange exchange, int code, String body, Charset charset) throws IOException {
        byte[] bytes = body.getBytes(charset);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().add("Location", location);
        send(exchange, 302, "");
    }

    /** Letters only, in lower case: "Doctor-Who" and "Doctor Who (2005)" both give "doctorwho". */
    static String letters(String name) {
        return name.replaceAll("[^\\p{L}]", "").toLowerCase();
    }
}
