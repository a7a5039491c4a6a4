/*
 * Robolectric tests cover subscribing and unsubscribing from the drawer, a forced reload of the
 * show list and the showRSS switch being off. Each test checks the UserSubscriptions file, the
 * toast, the lists on screen and, where relevant, the stub showRSS account page. Setup writes a
 * small guide into a fresh data folder and starts the stub servers on it, so every test begins
 * with three shows on offer and a showRSS account for viewer/secret. Helpers read a list's
 * strings, the subscription file lines, and the account's shows page through a real login.
 */
package com.torrobex.tvshowschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File data;

    @Before
    public void guide() throws Exception {
        // Main's static flags are shared across tests, so they are put back to their starting
        // values.
        Main.isUpdated = true;
        Main.locChanged = false;
        data = folder.newFolder();
        // Lost Signal and Other Show each get one episode line, while Third Show carries only its
        // name and key.
        AppHost.write(new File(data, "episodes.txt"),
                "Lost Signal|LostSignal|1-01|0|Pilot|",
                "Other Show (2020)|OtherShow|1-01|0|Opening|",
                "Third Show|ThirdShow");
        // The stub showRSS knows both shows and one account whose credentials match those
        // showRssOn stores.
        AppHost.write(new File(data, "showrss.txt"),
                "show|7|Lost Signal", "show|8|Other Show", "account|viewer|secret|7");
        AppHost.startStubs(data);
    }

    /**
     * A list with no adapter yet yields an empty list instead of failing.
     */
    private static List<String> items(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            items.add((String) adapter.getItem(i));
        return items;
    }

    /**
     * Each line of the subscription file is one "name;key" pair.
     */
    private static List<String> subscriptions() throws Exception {
        return Files.readAllLines(AppHost.context().getFileStreamPath("UserSubscriptions").toPath());
    }

    /** The showRSS shows page of the account, as its user sees it after logging in. */
    private static String showRssPage() {
        try {
            String base = AppHost.settings().getString("showRSSServer", null);
            // Redirects are off so the Set-Cookie header of the login response itself is read
            // instead of a followed page's.
            HttpURLConnection login = (HttpURLConnection) new URL(base + "?cs=login").openConnection();
            login.setInstanceFollowRedirects(false);
            login.setDoOutput(true);
            try (OutputStream out = login.getOutputStream()) {
                out.write("username=viewer&password=secret".getBytes(StandardCharsets.UTF_8));
            }
            // Only the name=value part before the first ';' is sent back as the session cookie.
            String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
            HttpURLConnection shows = (HttpURLConnection) new URL(base + "?cs=shows").openConnection();
            shows.setRequestProperty("Cookie", cookie);
            return new String(shows.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // I/O failures become an assertion error, so the helper declares no checked exception
            // and a failed request fails the test.
            throw new AssertionError(e);
        }
    }

    private void showRssOn() {
        AppHost.settings().edit().putBoolean("showRSSActive", true).putString("showRSSUser", "viewer")
                .putString("showRSSPass", "secret").commit();
    }

    @Test
    public void subscribingFromTheDrawerAddsTheShowToTheScheduleAndToShowRss() throws Exception {
        // Lost Signal starts subscribed, so it must be left out of the shows offered.
        AppHost.write(AppHost.context().getFileStreamPath("UserSubscriptions"), "Lost Signal;LostSignal");
        showRssOn();
        ActivityController<Main> controller = AppHost.launch(AppHost.launcherIntent());
        Main main = controller.get();
        // No isFirstTime is stored here, so Main opens Settings first; taking that intent out
        // leaves the menu's intent as the next one.
        shadowOf(main).getNextStartedActivity(); // Settings, on a first run

        AppHost.tapMenu(main, "add_show");
        AddSubscription add = Robolectric.buildActivity(AddSubscription.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = add.findViewById(R.id.availableShows);
        // The list of available shows fills in asynchronously.
        AppHost.waitFor(() -> list.getAdapter() != null);
        assertEquals(List.of("Other Show (2020)", "Third Show"), items(list));

        ((EditText) add.findViewById(R.id.filterShows)).setText("oTHer");
        // The filter matches regardless of case: "oTHer" still finds Other Show (2020).
        assertEquals(List.of("Other Show (2020)"), items(list));

        list.getAdapter().getView(0, null, list).performClick();
        // A condition that is already true lets queued work run before the checks.
        AppHost.waitFor(() -> true);
        // The new show is appended as a "name;key" line after the existing one.
        assertEquals(List.of("Lost Signal;LostSignal", "Other Show (2020);OtherShow"), subscriptions());
        assertEquals("The show Other Show (2020) was added", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Third Show"), items(list));
        // The showRSS update runs in the background, so the account page is polled until it lists
        // the show.
        AppHost.waitFor(() -> showRssPage().contains("Other Show"));

        // A pause and resume makes Main rebuild its lists; both subscribed shows then have a row
        // in today's list.
        controller.pause().resume();
        AppHost.waitForUpdate();
        assertEquals(2, ((ListView) main.findViewById(R.id.todayList)).getAdapter().getCount());
    }

    @Test
    public void unsubscribingFromTheDrawerRemovesTheShowAndFromShowRss() throws Exception {
        AppHost.write(AppHost.context().getFileStreamPath("UserSubscriptions"),
                "Lost Signal;LostSignal", "Other Show (2020);OtherShow");
        showRssOn();
        Main main = AppHost.launch(AppHost.launcherIntent()).get();
        shadowOf(main).getNextStartedActivity();

        AppHost.tapMenu(main, "remove_show");
        YourShows yours = Robolectric.buildActivity(YourShows.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = yours.findViewById(R.id.availableShows);
        // Compared as a set because the order of the rows is not checked.
        assertEquals(Set.of("Lost Signal", "Other Show (2020)"), Set.copyOf(items(list)));
        EditText filter = yours.findViewById(R.id.filterShows_remove);
        filter.setText("SIGNAL");
        assertEquals(List.of("Lost Signal"), items(list));
        // An empty filter brings back both shows.
        filter.setText("");
        assertEquals(2, items(list).size());

        // Filtering first makes row 0 Lost Signal, the show removed by the click.
        filter.setText("signal");
        list.getAdapter().getView(0, null, list).performClick();
        AppHost.waitFor(() -> true);
        // Removal rewrites the file without the show's line.
        assertEquals(List.of("Other Show (2020);OtherShow"), subscriptions());
        assertEquals("The show Lost Signal was removed", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Other Show (2020)"), items(list));
        // Polled, as the removal on showRSS happens in the background.
        AppHost.waitFor(() -> !showRssPage().contains("Lost Signal"));
    }

    @Test
    public void showRssOffSendsNothing() throws Exception {
        // showRssOn is not called, so running the request directly must leave the account page
        // without the show.
        new ShowRssInterface(AppHost.context(), "add", "Other Show (2020)").run();
        assertFalse(showRssPage().contains("Other Show"));
    }

    @Test
    public void forcedUpdateDownloadsTheShowListAgain() throws Exception {
        Main main = AppHost.launch(AppHost.launcherIntent()).get();
        // The show appears in the guide only after Main has loaded it, so finding it later proves
        // a fresh download.
        Files.write(new File(data, "episodes.txt").toPath(), List.of("New Show|NewShow"),
                java.nio.file.StandardOpenOption.APPEND);

        AppHost.tapMenu(main, "update_db");
        // The updating view disappears when the forced update ends, and the main lists return.
        AppHost.waitFor(() -> main.findViewById(R.id.updatingDB).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.MasterViewsLayout).getVisibility());
        assertTrue(new DBUpdater(main, false).getDBData().contains("New Show"));
    }
}
