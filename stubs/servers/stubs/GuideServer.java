package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the online episode guide. It serves the show list, common/allshows.txt, one CSV row
 * a show, and one guide page a show directory, with an episode table per season. Both come from
 * episodes.txt in the data folder, one row an episode:
 * {@code show title|directory|season-episode|air date|episode title|summary}. The air date is
 * "d Mon yy", or a number of days from today. A row with only a title and a directory is a show
 * without episodes.
 */
public class GuideServer implements StubServers.Handler {
    private final File data;

    public GuideServer(File data) {
        this.data = data;
    }

    @Override
    public StubServers.Response handle(StubServers.Request request) throws IOException {
        String path = request.path;
        List<String[]> rows = StubServers.rows(data, "episodes.txt");
        if (path.equals("/common/allshows.txt")) {
            Map<String, String> shows = new LinkedHashMap<>();
            for (String[] row : rows)
                shows.put(row[0], row[1]);
            StringBuilder list = new StringBuilder(
                    "title,directory,tvrage,TVmaze,start date,end date,number of episodes,run time,network,country\n");
            for (Map.Entry<String, String> show : shows.entrySet())
                list.append('"').append(show.getKey()).append("\",").append(show.getValue())
                        .append(",0,0,Jan 2000,on_air,0,30 min,TV,US\n");
            StubServers.Response response = new StubServers.Response(200, list.toString());
            response.charset = StandardCharsets.ISO_8859_1;
            return response;
        }

        String dir = path.replace("/", "");
        // Season number -> its episode rows, in the order of the data.
        Map<Integer, StringBuilder> seasons = new TreeMap<>();
        String title = null;
        int number = 0;
        for (String[] row : rows) {
            if (!row[1].equals(dir))
                continue;
            title = row[0];
            if (row.length < 5)
                continue;
            int season = Integer.parseInt(row[2].split("-")[0]);
            seasons.computeIfAbsent(season, s -> new StringBuilder())
                    .append("<tr><td class='epinfo left'>").append(++number).append(".</td>")
                    .append("<td class='epinfo left pad'>").append(row[2]).append("</td>")
                    .append("<td class='epinfo right pad'>").append(airDate(row[3])).append("</td>")
                    .append("<td class='eptitle'><a href='#'>").append(row[4]).append("</a></td></tr>\n");
        }
        if (title == null)
            return new StubServers.Response(404, "No such show");

        StringBuilder page = new StringBuilder("<html><head><title>").append(title)
                .append("</title></head><body>\n<table>\n")
                .append("<tr><td class='epinfo right'>#</td><td>Episode</td><td>Air date</td><td>Title</td></tr>\n")
                .append("<tr><td colspan='4'><hr></td></tr>\n");
        for (Map.Entry<Integer, StringBuilder> season : seasons.entrySet())
            page.append("<tr><td colspan='5' class='bold'>Season ").append(season.getKey()).append("</td></tr>\n")
                    .append("<tr><td colspan='4'></td></tr>\n")
                    .append(season.getValue())
                    .append("<tr><td colspan='5'>&nbsp;</td></tr>\n");
        page.append("</table>\n</body></html>\n");
        return new StubServers.Response(200, page.toString());
    }

    /** "d Mon yy" as given, or today moved by the given number of days. */
    private static String airDate(String date) {
        if (!date.matches("-?\\d+"))
            return date;
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, Integer.parseInt(date));
        return new SimpleDateFormat("d MMM yy", Locale.ENGLISH).format(day.getTime());
    }
}
