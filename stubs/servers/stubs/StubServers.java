package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the stand-ins for the app's five outside servers on 127.0.0.1, each on a port of its own,
 * all serving from one data folder, which is read again on every request (showRSS reads its
 * accounts once, at start). Run as {@code java -cp target/stubs stubs.StubServers stubs/data}; it
 * prints the preference key that points the app at each server, with the server's address.
 *
 * They speak plain HTTP/1.1 over a socket of their own: the JDK's HTTP server refuses the
 * unencoded "|" that the app sends to the translation API, and rewrites the case of header names,
 * while the app looks up "Set-Cookie" as written.
 */
public class StubServers {

    public static void main(String[] args) throws Exception {
        start(new File(args.length > 0 ? args[0] : "stubs/data"))
                .forEach((key, base) -> System.out.println(key + " " + base));
        Thread.currentThread().join();
    }

    /** Starts the five servers; returns each one's preference key and base address. */
    public static Map<String, String> start(File data) throws IOException {
        Map<String, String> bases = new LinkedHashMap<>();
        bases.put("guideServer", serve(new GuideServer(data)));
        bases.put("sinopsisServer", serve(new SummaryServer(data)));
        bases.put("translationServer", serve(new TranslationServer(data)));
        bases.put("showRSSServer", serve(new ShowRssServer(data)));
        bases.put("searchServer", serve(new SearchServer(data)));
        return bases;
    }

    static class Request {
        String path;
        /** The query's name and value pairs. */
        Map<String, String> query;
        /** Header names in lower case. */
        Map<String, String> headers = new HashMap<>();
        String body = "";
    }

    static class Response {
        int code;
        List<String> headers = new ArrayList<>();
        String body;
        Charset charset = StandardCharsets.UTF_8;

        Response(int code, String body) {
            this.code = code;
            this.body = body;
        }

        static Response redirect(String location) {
            Response response = new Response(302, "");
            response.headers.add("Location: " + location);
            return response;
        }
    }

    interface Handler {
        Response handle(Request request) throws IOException;
    }

    private static String serve(Handler handler) throws IOException {
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket client = socket.accept()) {
                    answer(handler, client);
                } catch (IOException e) {
                    // that client is gone; the next one is served
                }
            }
        }, handler.getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
        return "http://127.0.0.1:" + socket.getLocalPort() + "/";
    }

    private static void answer(Handler handler, Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        String[] line = in.readLine().split(" ");
        Request request = new Request();
        int mark = line[1].indexOf('?');
        request.path = mark < 0 ? line[1] : line[1].substring(0, mark);
        request.query = params(mark < 0 ? null : line[1].substring(mark + 1));
        for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine())
            request.headers.put(header.substring(0, header.indexOf(':')).toLowerCase(),
                    header.substring(header.indexOf(':') + 1).trim());
        char[] body = new char[Integer.parseInt(request.headers.getOrDefault("content-length", "0"))];
        for (int read = 0; read < body.length; )
            read += in.read(body, read, body.length - read);
        request.body = new String(body);

        Response response;
        try {
            response = handler.handle(request);
        } catch (RuntimeException e) {
            response = new Response(500, e.toString());
        }
        byte[] bytes = response.body.getBytes(response.charset);
        StringBuilder head = new StringBuilder("HTTP/1.1 " + response.code + " Stand-in\r\n");
        for (String header : response.headers)
            head.append(header).append("\r\n");
        head.append("Content-Length: ").append(bytes.length).append("\r\nConnection: close\r\n\r\n");
        OutputStream out = client.getOutputStream();
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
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
        if (encoded != null && !encoded.isEmpty())
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return params;
    }

    /** Letters only, in lower case: "Doctor-Who" and "Doctor Who (2005)" both give "doctorwho". */
    static String letters(String name) {
        return name.replaceAll("[^\\p{L}]", "").toLowerCase();
    }
}
