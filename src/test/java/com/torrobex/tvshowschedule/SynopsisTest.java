/*
 * Robolectric tests check how Main's rows open and close an episode's synopsis and how the show
 * rows open search results. Setup gives one subscribed show five episodes spread over the past,
 * today and upcoming lists, a glossary for translation and canned search results. Each test starts
 * Main from that guide and watches the synopsis views of a row: a tap opens them, an automatic
 * list opens them on binding, and a recycled row must drop a synopsis meant for its old episode.
 * The WebView's last loaded data is read as the shown text once the progress bar is gone.
 */
package com.torrobex.tvshowschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class SynopsisTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File data;

    @Before
    public void guide() throws Exception {
        // Main's static flags are shared across tests, so they are reset.
        Main.isUpdated = true;
        Main.locChanged = false;
        data = folder.newFolder();
        // 2-04 and 2-06 have an empty last field, the cases where no summary exists.
        AppHost.write(new File(data, "episodes.txt"),
                "Lost Signal (2020)|LostSignal|2-03|-2|Dust|Old dust settles.",
                "Lost Signal (2020)|LostSignal|2-04|-1|Echo|",
                "Lost Signal (2020)|LostSignal|2-05|0|Static|The doctor steps on a landmine.",
                "Lost Signal (2020)|LostSignal|2-06|1|Noise|",
                "Lost Signal (2020)|LostSignal|2-07|2|Quiet|Silence falls.");
        // Word pairs under "fr" turn the 2-05 summary into the French sentence the first test
        // expects.
        AppHost.write(new File(data, "glossary.txt"), "fr|the|le", "fr|doctor|docteur", "fr|steps|marche",
                "fr|on|sur", "fr|a|une", "fr|landmine|mine");
        // The search stub returns full page addresses here; the last test rewrites them as bare
        // paths.
        AppHost.write(new File(data, "pages.txt"),
                "Lost Signal (TV series) - Wikipedia|https://en.wikipedia.org/wiki/Lost_Signal",
                "Lost Signal (TV Series 2020) - IMDb|https://www.imdb.com/title/tt0000001/");
        AppHost.startStubs(data);
        // Written after the stubs start, into the app's own files, so Main loads this one show.
        AppHost.write(AppHost.context().getFileStreamPath("UserSubscriptions"), "Lost Signal (2020);LostSignal");
    }

    /** The first row of a list of Main, as the list shows it. */
    private static View row(Main main, int listId) {
        // Row 0 is built fresh with no view to reuse.
        ListView list = main.findViewById(listId);
        return list.getAdapter().getView(0, null, list);
    }

    private static String shown(View row) {
        // The text is read only once the progress bar has gone, when the fetch has finished.
        AppHost.waitFor(() -> row.findViewById(R.id.sinopsisProgressBar).getVisibility() == View.GONE);
        return shadowOf((WebView) row.findViewById(R.id.sinopsisText)).getLastLoadData().data;
    }

    @Test
    public void tappingAShowShowsItsSynopsisTranslatedAndASecondTapClosesIt() {
        // Translation is on with language "1", so the shown summary is expected in the glossary's
        // words.
        AppHost.settings().edit().putBoolean("translationActive", true).putString("language", "1").commit();
        Main main = AppHost.launch(AppHost.launcherIntent()).get();
        View row = row(main, R.id.todayList);
        // The synopsis area stays closed until the row is tapped.
        assertEquals(View.GONE, row.findViewById(R.id.sinopsisProgress).getVisibility());

        row.performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.sinopsisProgress).getVisibility());
        // The shown text doubles as the failure message; the second call returns at once because
        // the bar has already gone.
        assertTrue(shown(row), shown(row).contains("le docteur marche sur une mine."));
        assertEquals(View.VISIBLE, row.findViewById(R.id.sinopsisCaption).getVisibility());

        row.performClick();
        // A second tap closes the synopsis again.
        assertEquals(View.GONE, row.findViewById(R.id.sinopsisProgress).getVisibility());
    }

    @Test
    public void anAutomaticListOpensItsRowsAndAMissingSummaryIsSaidToBeNotYetAvailable() throws Exception {
        // Only the upcoming list opens its rows automatically, so today's row stays closed.
        AppHost.settings().edit().putBoolean("autoSinopsisFuture", true).commit();
        Main main = AppHost.launch(AppHost.launcherIntent()).get();

        View row = row(main, R.id.futureList);
        assertEquals(View.VISIBLE, row.findViewById(R.id.sinopsisProgress).getVisibility());
        // The first upcoming episode, 2-06, has no summary, so the not-yet-available message is
        // shown.
        assertTrue(shown(row).contains("The sinopsis is not yet available"));
        assertEquals(View.GONE, row(main, R.id.todayList).findViewById(R.id.sinopsisProgress).getVisibility());

        // Scrolled, the row is bound to the next episode, whose synopsis opens in it.
        ListView future = main.findViewById(R.id.futureList);
        // Reusing the row for position 1 binds it to 2-07, whose summary opens without a tap.
        future.getAdapter().getView(1, row, future);
        assertEquals(View.VISIBLE, row.findViewById(R.id.sinopsisProgress).getVisibility());
        assertTrue(shown(row).contains("Silence falls."));

        // With the summary site out of reach the row says there is no synopsis.
        ServerSocket closed = new ServerSocket(0);
        // A port freed by a just-closed socket has nothing listening, so the request fails.
        closed.close();
        AppHost.settings().edit().putString("sinopsisServer", "http://127.0.0.1:" + closed.getLocalPort() + "/").commit();
        View today = row(main, R.id.todayList);
        today.performClick();
        AppHost.waitFor(() -> today.findViewById(R.id.sinopsisProgressBar).getVisibility() == View.GONE);
        // The failed fetch shows the no-synopsis text instead of an empty synopsis.
        assertEquals(View.VISIBLE, today.findViewById(R.id.noSinopsisText).getVisibility());
    }

    @Test
    public void aRecycledRowShowsItsNewEpisodeClosedAndNotTheOldSynopsis() throws Exception {
        Main main = AppHost.launch(AppHost.launcherIntent()).get();
        ListView past = main.findViewById(R.id.pastList);
        // Position 1 of the past list holds 2-03.
        View row = past.getAdapter().getView(1, null, past);
        assertEquals("2x03", ((TextView) row.findViewById(R.id.cap)).getText().toString());
        row.performClick();
        // The synopsis of 2x03 arrives once the row has been bound to 2x04.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Polls for up to 30 seconds until the fetched synopsis is queued on the main looper,
        // without running it.
        for (long end = System.currentTimeMillis() + 30000; looper.isIdle() && System.currentTimeMillis() < end; )
            Thread.sleep(20);
        assertFalse(looper.isIdle());
        // The row is rebound to 2-04 before the queued result for 2-03 runs.
        past.getAdapter().getView(0, row, past);
        looper.idle();
        // After the result runs the row stays closed and nothing was loaded, so the stale synopsis
        // was dropped.
        assertEquals(View.GONE, row.findViewById(R.id.sinopsisProgress).getVisibility());
        assertNull(shadowOf((WebView) row.findViewById(R.id.sinopsisText)).getLastLoadData());
    }

    @Test
    public void theWikipediaAndImdbIconsOpenThePagesFound() throws Exception {
        Main main = AppHost.launch(AppHost.launcherIntent()).get();
        // The list of the user's shows carries the Wikipedia and IMDb icons.
        AppHost.tapMenu(main, "remove_show");
        YourShows yours = Robolectric.buildActivity(YourShows.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = yours.findViewById(R.id.availableShows);
        View row = list.getAdapter().getView(0, null, list);
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // Earlier starts are cleared so the next started activity is the icon's.
        application.clearNextStartedActivities();

        row.findViewById(R.id.wikipediaLayout).performClick();
        // The search runs in the background, so the test waits for the view intent.
        AppHost.waitFor(() -> application.peekNextStartedActivity() != null);
        Intent wikipedia = application.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, wikipedia.getAction());
        assertEquals("https://en.wikipedia.org/wiki/Lost_Signal", wikipedia.getDataString());

        row.findViewById(R.id.imdb_layout).performClick();
        AppHost.waitFor(() -> application.peekNextStartedActivity() != null);
        assertEquals("https://www.imdb.com/title/tt0000001/", application.getNextStartedActivity().getDataString());

        // A search that goes straight to the page found: that page opens.
        AppHost.write(new File(data, "pages.txt"), "Lost Signal (TV series) - Wikipedia|/wiki/Lost_Signal",
                "Lost Signal (TV Series 2020) - IMDb|/title/tt0000001/");
        // A bare path from the search is resolved against the search server's base address.
        String search = AppHost.settings().getString("searchServer", null);
        row.findViewById(R.id.wikipediaLayout).performClick();
        AppHost.waitFor(() -> application.peekNextStartedActivity() != null);
        assertEquals(search + "wiki/Lost_Signal", application.getNextStartedActivity().getDataString());
        row.findViewById(R.id.imdb_layout).performClick();
        AppHost.waitFor(() -> application.peekNextStartedActivity() != null);
        assertEquals(search + "title/tt0000001/", application.getNextStartedActivity().getDataString());
    }
}
