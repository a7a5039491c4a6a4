package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the web search's "first result" look-up. GET search?q=QUERY&btnI redirects to
 * url?q=ADDRESS, where ADDRESS is the page of pages.txt in the data folder ({@code title|address})
 * whose title shares the most words with QUERY; url?q=... answers 200. With no word in common it
 * is a 404.
 */
public class SearchServer implements HttpHandler {
    private final File data;

    public SearchServer(File data) {
        this.data = data;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/url")) {
            StubServers.send(exchange, 200, "<html><body>Redirecting</body></html>");
            return;
        }
        Set<String> query = words(StubServers.params(exchange.getRequestURI().getRawQuery()).getOrDefault("q", ""));
        String best = null;
        int bestShared = 0;
        for (String[] page : StubServers.rows(data, "pages.txt")) {
            Set<String> shared = words(page[0]);
            shared.retainAll(query);
            if (shared.size() > bestShared) {
                bestShared = shared.size();
                best = page[1];
            }
        }
        if (path.equals("/search") && best != null)
            StubServers.redirect(exchange, "/url?q=" + best);
        else
            StubServers.send(exchange, 404, "<html><body>No results</body></html>");
    }

    private static Set<String> words(String text) {
        Set<String> words = new HashSet<>(Arrays.asList(text.toLowerCase().split("[^\\p{L}\\p{N}]+")));
        words.remove("");
        return words;
    }
}
