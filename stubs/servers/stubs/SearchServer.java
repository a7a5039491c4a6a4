package stubs;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the web search's "first result" look-up. GET search?q=QUERY&btnI redirects to
 * url?q=ADDRESS, where ADDRESS is the page of pages.txt in the data folder ({@code title|address})
 * whose title shares the most words with QUERY, or straight to ADDRESS when it is a path on this
 * server (it starts with "/"), as a search can go straight to its first result. Any other page
 * answers 200. With no word in common the search is a 404.
 */
public class SearchServer implements StubServers.Handler {
    private final File data;

    public SearchServer(File data) {
        this.data = data;
    }

    @Override
    public StubServers.Response handle(StubServers.Request request) throws IOException {
        if (!request.path.equals("/search"))
            return new StubServers.Response(200, "<html><body>" + request.path + "</body></html>");
        Set<String> query = words(request.query.getOrDefault("q", ""));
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
        if (best != null)
            return StubServers.Response.redirect(best.startsWith("/") ? best : "/url?q=" + best);
        return new StubServers.Response(404, "<html><body>No results</body></html>");
    }

    private static Set<String> words(String text) {
        Set<String> words = new HashSet<>(Arrays.asList(text.toLowerCase().split("[^\\p{L}\\p{N}]+")));
        words.remove("");
        return words;
    }
}
