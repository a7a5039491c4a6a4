package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the translation API; no package translates text. GET get?q=TEXT&langpair=en|xx
 * answers, on one line, the JSON whose responseData.translatedText holds TEXT translated word by
 * word from glossary.txt in the data folder ({@code xx|english word|translation}); words it lacks
 * stay as they are. The app sends the "|" unencoded, which the JDK's HTTP server refuses, so this
 * one reads the request line itself.
 */
public class TranslationServer implements Runnable {
    private final File data;
    private final ServerSocket socket;

    public TranslationServer(File data) throws IOException {
        this.data = data;
        socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this, "translation stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    String base() {
        return "http://127.0.0.1:" + socket.getLocalPort() + "/";
    }

    @Override
    public void run() {
        while (true) {
            try (Socket client = socket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
                String target = in.readLine().split(" ")[1];
                for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                }
                byte[] body = translate(StubServers.params(target.substring(target.indexOf('?') + 1)))
                        .getBytes(StandardCharsets.UTF_8);
                OutputStream out = client.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: "
                        + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(body);
            } catch (Exception e) {
                if (socket.isClosed())
                    return;
            }
        }
    }

    private String translate(Map<String, String> params) throws IOException {
        String text = params.getOrDefault("q", "");
        String language = params.getOrDefault("langpair", "").replaceFirst("^en\\|", "");

        Map<String, String> glossary = new HashMap<>();
        for (String[] row : StubServers.rows(data, "glossary.txt"))
            if (row[0].equals(language))
                glossary.put(row[1].toLowerCase(), row[2]);

        StringBuffer translated = new StringBuffer();
        Matcher word = Pattern.compile("[\\p{L}']+").matcher(text);
        while (word.find())
            word.appendReplacement(translated,
                    Matcher.quoteReplacement(glossary.getOrDefault(word.group().toLowerCase(), word.group())));
        word.appendTail(translated);

        String json = translated.toString().replace("\\", "\\\\").replace("\"", "\\\"");
        return "{\"responseData\":{\"translatedText\":\"" + json + "\",\"match\":1},\"responseStatus\":200}\n";
    }
}
