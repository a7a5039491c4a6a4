package stubs;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for showRSS. showrss.txt in the data folder holds its shows ({@code show|id|name}) and
 * its accounts ({@code account|user|password|id,id,...}); the accounts' shows are read at start and
 * then kept in memory. All calls go to "/" and differ by the cs parameter: a login form post sets
 * a session cookie; the shows page holds "Logout" and the user's shows only for a logged-in
 * session; the search form answers {"status":200,"show":ID} or {"status":404}; the ajax call adds
 * or deletes a show for the session's user; logout ends the session.
 */
public class ShowRssServer implements StubServers.Handler {
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, Set<Integer>> accountShows = new HashMap<>();
    private final Map<Integer, String> shows = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();

    public ShowRssServer(File data) throws IOException {
        for (String[] row : StubServers.rows(data, "showrss.txt")) {
            if (row[0].equals("show")) {
                shows.put(Integer.parseInt(row[1]), row[2]);
            } else if (row[0].equals("account")) {
                passwords.put(row[1], row[2]);
                Set<Integer> ids = new LinkedHashSet<>();
                for (String id : row[3].split(","))
                    if (!id.isEmpty())
                        ids.add(Integer.parseInt(id));
                accountShows.put(row[1], ids);
            }
        }
    }

    @Override
    public synchronized StubServers.Response handle(StubServers.Request request) {
        String cookie = request.headers.get("cookie");
        String user = null;
        if (cookie != null)
            for (String part : cookie.split(";\\s*"))
                if (part.startsWith("session="))
                    user = sessions.get(part.substring(8));

        switch (request.query.getOrDefault("cs", "")) {
            case "login":
                if (request.query.containsKey("logout")) {
                    sessions.values().remove(user);
                    return new StubServers.Response(200, "<html><body>Logged out</body></html>");
                }
                Map<String, String> form = StubServers.params(request.body);
                StubServers.Response response = StubServers.Response.redirect("/?cs=shows");
                String name = form.get("username");
                if (name != null && form.get("password") != null && form.get("password").equals(passwords.get(name))) {
                    String session = UUID.randomUUID().toString();
                    sessions.put(session, name);
                    response.headers.add("Set-Cookie: session=" + session + "; Path=/");
                }
                return response;
            case "shows":
                StringBuilder page = new StringBuilder("<html><body>\n");
                if (user == null) {
                    page.append("<form method='post' action='/?cs=login'>Login</form>\n");
                } else {
                    page.append("<a href='/?cs=login&logout=1'>Logout</a>\n<ul>\n");
                    for (int id : accountShows.get(user))
                        page.append("<li>").append(shows.get(id)).append("</li>\n");
                    page.append("</ul>\n");
                }
                return new StubServers.Response(200, page.append("</body></html>\n").toString());
            case "api":
                String wanted = StubServers.params(request.body).getOrDefault("show", "");
                for (Map.Entry<Integer, String> show : shows.entrySet())
                    if (show.getValue().equalsIgnoreCase(wanted))
                        return new StubServers.Response(200, "{\"status\":200,\"show\":" + show.getKey() + "}");
                return new StubServers.Response(200, "{\"status\":404}");
            case "ajax":
                if (user == null)
                    return new StubServers.Response(403, "{\"status\":403}");
                int id = Integer.parseInt(request.query.get("show"));
                if (request.query.get("func").equals("add") && shows.containsKey(id))
                    accountShows.get(user).add(id);
                else if (request.query.get("func").equals("delete"))
                    accountShows.get(user).remove(id);
                return new StubServers.Response(200, "{\"status\":200}");
            default:
                return new StubServers.Response(404, "Not found");
        }
    }
}
