/*
 * Drives Main against the guide servers and checks its schedule screen. Episodes are split into
 * past, today and future panels, with one panel visible at a time; taps and horizontal swipes
 * switch panels, and an empty panel shows its own layout. A later start with the guide unreachable
 * shows the saved schedule quietly, while a failed first update warns and is retried on resume. A
 * first run keeps Settings open until saved, then opens the drawer. ShowData's date helpers move
 * an air date one day later for non-"AMERICA" locations. guide() and the helpers build guide data
 * and read list rows back in their displayed form.
 */
package com.torrobex.tvshowschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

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
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void resetFlags() {
        // These are the static flags AppHost.waitForUpdate polls, set to their finished state
        // before any launch.
        Main.isUpdated = true;
        Main.locChanged = false;
    }

    /** Guide data for one subscribed show, with episodes on the given days from today. */
    private File guide(String... episodes) throws Exception {
        File data = folder.newFolder();
        AppHost.write(new File(data, "episodes.txt"), episodes);
        AppHost.startStubs(data);
        // Only Lost Signal is subscribed, so guide lines for other shows must not reach any list.
        AppHost.write(AppHost.context().getFileStreamPath("UserSubscriptions"), "Lost Signal;LostSignal");
        return data;
    }

    private static String day(int offset) {
        Calendar day = Calendar.getInstance();
        // This formats today plus the offset in days as dd/MM/yyyy, the form the date column
        // shows. An offset of -2 gives the day before yesterday.
        day.add(Calendar.DATE, offset);
        return new SimpleDateFormat("dd/MM/yyyy").format(day.getTime());
    }

    /** Each row as the list shows it: name|date|episode|title. */
    private static List<String> rows(Main main, int listId) {
        ListView list = main.findViewById(listId);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built through the adapter's getView, so the texts are the formatted ones
            // the list displays.
            View row = adapter.getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.ppal)).getText() + "|" + ((TextView) row.findViewById(R.id.date)).getText()
                    + "|" + ((TextView) row.findViewById(R.id.cap)).getText() + "|" + ((TextView) row.findViewById(R.id.cap_name)).getText());
        }
        return rows;
    }

    private static int closedPort() throws Exception {
        // The try-with-resources closes the socket on return, so nothing listens on the returned
        // port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void mainShowsPastTodayAndFutureEpisodesAndALaterStartReadsThemFromItsFiles() throws Exception {
        // Each line is name|id|season-episode|days from today|title|. The Other Show line is not
        // subscribed.
        guide("Lost Signal|LostSignal|1-09|-2|Pilot|",
                "Lost Signal|LostSignal|2-01|0|Return|",
                "Lost Signal|LostSignal|2-02|3|Storm|",
                "Other Show|OtherShow|1-01|0|Not subscribed|");
        Main main = AppHost.launch(AppHost.launcherIntent()).get();

        // "1-09" is displayed as "1x09", and each episode lands in the panel that matches its day
        // offset.
        assertEquals(List.of("Lost Signal|" + day(-2) + "|1x09|Pilot"), rows(main, R.id.pastList));
        assertEquals(List.of("Lost Signal|" + day(0) + "|2x01|Return"), rows(main, R.id.todayList));
        assertEquals(List.of("Lost Signal|" + day(3) + "|2x02|Storm"), rows(main, R.id.futureList));
        // After launch the today panel is the visible one.
        assertEquals(View.VISIBLE, main.findViewById(R.id.todayList).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.pastList).getVisibility());
        // One subscription is the second level.
        assertEquals("Viewer", ((TextView) main.findViewById(R.id.userLevelLabel)).getText().toString());

        // A later start, the guide gone: the current calendar comes from the files.
        AppHost.settings().edit().putString("guideServer", "http://127.0.0.1:" + closedPort() + "/").commit();
        // This clears earlier toasts so the count below covers only the later start.
        ShadowToast.reset();
        Main later = AppHost.launch(AppHost.launcherIntent()).get();
        assertEquals(List.of("Lost Signal|" + day(0) + "|2x01|Return"), rows(later, R.id.todayList));
        // Reading the schedule from the saved files raises no toast, even though the guide cannot
        // be reached.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void tapsAndSwipesSwitchPanelsAndAnEmptyPanelSaysSo() throws Exception {
        // The guide has one episode yesterday, one today and none in the future.
        guide("Lost Signal|LostSignal|1-01|-1|Pilot|", "Lost Signal|LostSignal|1-02|0|Return|");
        Main main = AppHost.launch(AppHost.launcherIntent()).get();

        // Tapping the past header shows the past list in place of today's.
        main.findViewById(R.id.PastShowsLayout).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.pastList).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.todayList).getVisibility());

        // A leftward swipe (x from 400 to 150) moves one panel to the right, from past to today.
        swipe(main, 400, 150);
        assertEquals(View.VISIBLE, main.findViewById(R.id.todayList).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.pastList).getVisibility());

        // Past the today panel comes the future panel. Because it is empty, its "no shows" layout
        // shows instead of the list.
        swipe(main, 400, 150);
        assertEquals(View.VISIBLE, main.findViewById(R.id.noFutureShowsLayout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.futureList).getVisibility());

        // A rightward swipe moves back one panel, from future to today.
        swipe(main, 150, 400);
        assertEquals(View.VISIBLE, main.findViewById(R.id.todayList).getVisibility());
    }

    private static void swipe(Main main, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same y, 100 ms apart with no move events between, is the gesture
        // Main treats as a swipe.
        main.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    @Test
    public void firstRunKeepsSettingsOpenUntilSavedThenOpensTheDrawerOnce() throws Exception {
        guide("Lost Signal|LostSignal|1-01|0|Pilot|");
        ActivityController<Main> controller = AppHost.launch(AppHost.launcherIntent());
        Main main = controller.get();

        // On a first run, the first activity Main starts is Settings.
        Settings settings = Robolectric.buildActivity(Settings.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The cookies consent block is shown on this first run.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.cookies_consent).getVisibility());
        // Back is refused until the settings are saved, with a toast asking for a first save.
        settings.onBackPressed();
        assertFalse(settings.isFinishing());
        assertEquals(settings.getString(R.string.setting_fistSave), ShadowToast.getTextOfLatestToast());

        // Saving finishes Settings but leaves "isFirstTime" set. Main clears it on its next
        // resume.
        shadowOf(settings).clickMenuItem(R.id.save);
        assertTrue(settings.isFinishing());
        assertTrue(AppHost.settings().getBoolean("isFirstTime", true));

        // That resume opens the drawer and clears "isFirstTime", so later resumes do not open it
        // again.
        controller.pause().resume();
        AppHost.waitForUpdate();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        AppHost.slide(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(AppHost.settings().getBoolean("isFirstTime", true));
    }

    @Test
    public void aFailedUpdateWarnsAndIsRetriedOnTheNextResume() throws Exception {
        File data = guide("Lost Signal|LostSignal|1-01|0|Pilot|");
        // This keeps the working guide address so the retry below can restore it.
        String guideServer = AppHost.settings().getString("guideServer", null);
        AppHost.settings().edit().putString("guideServer", "http://127.0.0.1:" + closedPort() + "/").commit();
        ActivityController<Main> controller = AppHost.launch(AppHost.launcherIntent());
        Main main = controller.get();

        // A failed update shows the noInternet toast, sets "lastTimeFailed" and shows the empty
        // layout.
        assertEquals(main.getString(R.string.noInternet), ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.settings().getBoolean("lastTimeFailed", false));
        assertEquals(View.VISIBLE, main.findViewById(R.id.noShowsLayout).getVisibility());

        AppHost.settings().edit().putString("guideServer", guideServer).commit();
        // With the address restored, the resume retries the update. Success fills today's list and
        // clears "lastTimeFailed".
        controller.pause().resume();
        AppHost.waitForUpdate();
        assertEquals(List.of("Lost Signal|" + day(0) + "|1x01|Pilot"), rows(main, R.id.todayList));
        assertFalse(AppHost.settings().getBoolean("lastTimeFailed", false));
    }

    @Test
    public void outsideAmericaAnEpisodeAirsADayLaterAcrossAMonthEnd() {
        ShowData show = new ShowData(new ShowSubscription("Lost Signal", "LostSignal"), AppHost.context(), "1");

        // "14 Mar 13" is read with a two-digit year as 2013. "AMERICA" keeps the same day in
        // milliseconds, while "OTHERS" moves it one day later.
        assertEquals(String.valueOf(new GregorianCalendar(2013, Calendar.MARCH, 14).getTimeInMillis()),
                show.getDateMilis("14 Mar 13", "AMERICA"));
        assertEquals(String.valueOf(new GregorianCalendar(2013, Calendar.MARCH, 15).getTimeInMillis()),
                show.getDateMilis("14 Mar 13", "OTHERS"));
        // The one-day shift rolls over the month end: 31 March becomes 1 April.
        assertEquals(String.valueOf(new GregorianCalendar(2013, Calendar.APRIL, 1).getTimeInMillis()),
                show.getDateMilis("31 Mar 13", "OTHERS"));
        // updateWithLoc takes stringMonthToIntMonth's output and returns dd/MM/yyyy, shifted a day
        // only for "OTHERS".
        assertEquals("01/04/2013", show.updateWithLoc(show.stringMonthToIntMonth("31 Mar 13"), "OTHERS"));
        assertEquals("31/03/2013", show.updateWithLoc(show.stringMonthToIntMonth("31 Mar 13"), "AMERICA"));
    }
}
