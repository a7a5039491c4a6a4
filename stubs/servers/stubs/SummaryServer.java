package stubs;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the episode summary site. GET cat/Show-Name/Season-N/Episode-E answers a page whose
 * summary sits in one {@code <p class="sumtext">} line, taken from the last column of the matching
 * row of episodes.txt (see GuideServer); an episode with no summary there is a 404. Show names
 * match on their letters alone, so "Doctor-Who" finds "Doctor Who (2005)".
 */
public class SummaryServer implements StubServers.Handler {
    private final File data;

    public SummaryServer(File data) {
        this.data = data;
    }

    @Override
    public StubServers.Response handle(StubServers.Request request) throws IOException {
        String[] parts = request.path.split("/");
        if (parts.length == 5 && parts[1].equals("cat") && parts[3].startsWith("Season-")
                && parts[4].startsWith("Episode-")) {
            int season = Integer.parseInt(parts[3].substring(7));
            int episode = Integer.parseInt(parts[4].substring(8));
            for (String[] row : StubServers.rows(data, "episodes.txt")) {
                if (row.length < 6 || row[5].isEmpty()
                        || !StubServers.letters(row[0]).equals(StubServers.letters(parts[2])))
                    continue;
                String[] number = row[2].split("-");
                if (Integer.parseInt(number[0]) == season && Integer.parseInt(number[1]) == episode)
                    return new StubServers.Response(200, "<html><body><h1>" + row[0] + "</h1>\n"
                            + "<p class=\"sumtext\">" + row[5] + "</p>\n</body></html>\n");
            }
        }
        return new StubServers.Response(404, "<html><body>Not found</body></html>");
    }
}
