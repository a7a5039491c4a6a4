/*
 * Tests the daily notification chain. AlarmReceiver, fired by hand, starts NotificationService,
 * which posts today's subscribed shows on the "All" channel and arms the next alarm. Other tests
 * cover two overlapping runs with a failed guide refresh, which must still stop the service and
 * release every wake lock, and the trigger time for a given time of day and after boot. The last
 * test shows that no show today means no notification, and notifications off means no service and
 * no alarm. guide() sets up the guide servers and two subscriptions, and fireAlarm() runs the
 * receiver and its service to the end.
 */
package com.torrobex.tvshowschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.PowerManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.net.ServerSocket;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * These shadows expose the scheduled alarms and the services the receiver starts.
     */
    private ShadowAlarmManager alarms;
    private ShadowApplication application;

    @Before
    public void device() {
        // These are the static flags AppHost.waitForUpdate polls, set to their finished state
        // before any launch.
        Main.isUpdated = true;
        Main.locChanged = false;
        Context context = AppHost.context();
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        application = shadowOf(RuntimeEnvironment.getApplication());
    }

    private void guide(String... episodes) throws Exception {
        File data = folder.newFolder();
        // Each guide line is name|id|episode|days from today|title|, and both shows are
        // subscribed.
        AppHost.write(new File(data, "episodes.txt"), episodes);
        AppHost.startStubs(data);
        AppHost.write(AppHost.context().getFileStreamPath("UserSubscriptions"),
                "Lost Signal;LostSignal", "Other Show;OtherShow");
    }

    /** The alarm fires: the receiver's work, then the service it starts, run to its end. */
    private ServiceController<NotificationService> fireAlarm() {
        // The explicit receiver intent is the alarm case, as opposed to the boot broadcast used
        // later.
        new AlarmReceiver().onReceive(AppHost.context(), new Intent(AppHost.context(), AlarmReceiver.class));
        Intent started = application.getNextStartedService();
        // No started service means the receiver did nothing further, which is the
        // notifications-off case.
        if (started == null)
            return null;
        // This gives one start command with startId 1, then waits until the service stops itself
        // so its posting and re-arming are done.
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class, started)
                .create().startCommand(0, 1);
        AppHost.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        return service;
    }

    private static NotificationManager notifications() {
        return (NotificationManager) AppHost.context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void theDailyAlarmPostsTodaysShows() throws Exception {
        // Two episodes air today and one tomorrow. Only today's two belong in the notification.
        guide("Lost Signal|LostSignal|1-01|0|Pilot|", "Other Show|OtherShow|1-01|0|Opening|",
                "Other Show|OtherShow|1-02|1|Next|");
        AppHost.settings().edit().putBoolean("notificationsActive", true).putString("notificationTime", "21:15").commit();
        AppHost.launch(AppHost.launcherIntent());
        // Launching with notifications on arms exactly one wake-up alarm and creates the "All"
        // channel.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.getNextScheduledAlarm().getType());
        assertTrue(notifications().getNotificationChannel("All") != null);

        // A new day: the files of the last update are out of date.
        AppHost.context().deleteFile("todayShows");
        fireAlarm();
        // After the run there is still exactly one alarm, so re-arming replaces the old alarm
        // instead of adding one.
        assertEquals(1, alarms.getScheduledAlarms().size());
        Notification notification = shadowOf(notifications()).getNotification(0);
        assertEquals("All", notification.getChannelId());
        assertEquals(AppHost.context().getString(R.string.newShowNotification),
                notification.extras.getString(Notification.EXTRA_TITLE));
        // The text has one line per show airing today, and tomorrow's episode is left out.
        assertEquals(2, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().split("\n").length);
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("\t- Lost Signal"));
        // The info text counts the shows in the notification.
        assertEquals("2 shows", notification.extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());
        // Tapping the notification opens Main.
        assertEquals(Main.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aSecondStartAndAFailedRefreshStillEndTheRunAndReleaseEveryWakeLock() throws Exception {
        guide("Lost Signal|LostSignal|1-01|0|Pilot|");
        AppHost.launch(AppHost.launcherIntent());
        // A new month, and the guide is out of reach.
        AppHost.context().deleteFile("ShowsDB");
        // Binding port 0 picks a free port, and closing it at once leaves nothing listening there,
        // so the guide request fails.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        AppHost.settings().edit().putString("guideServer", "http://127.0.0.1:" + closed.getLocalPort() + "/").commit();

        new AlarmReceiver().onReceive(AppHost.context(), new Intent(AppHost.context(), AlarmReceiver.class));
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class,
                application.getNextStartedService()).create().startCommand(0, 1);
        // This captures the wake lock taken by the first start before the second start can replace
        // the latest one.
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        // A second start arrives while the first run may still be working.
        service.startCommand(0, 2);
        CountDownLatch bothRuns = new CountDownLatch(1);
        // The latch task is queued on AsyncTask's serial executor behind anything queued there
        // before it. The wait ends only after it has run and the service has stopped itself.
        AsyncTask.SERIAL_EXECUTOR.execute(bothRuns::countDown);
        AppHost.waitFor(() -> bothRuns.getCount() == 0 && shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // Both the first run's wake lock and the latest one are released once the service is
        // destroyed.
        assertFalse(first.isHeld());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // A notification is still posted even though the guide refresh failed.
        assertTrue(shadowOf(notifications()).getNotification(0) != null);
    }

    @Test
    public void theAlarmIsSetForTheNextTimeOfDayAndAgainAfterBoot() {
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 5);
        // The time is five minutes ahead in zero-padded HH:mm, so 9:05 becomes "09:05".
        String time = String.format("%02d:%02d", soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE));
        AlarmReceiver.setNextNotification(AppHost.context(), time);
        // The alarm is set at second 0 of that minute. Dividing by 1000 drops the milliseconds
        // that Calendar.getInstance left on the expected value.
        soon.set(Calendar.SECOND, 0);
        assertEquals(soon.getTimeInMillis() / 1000, alarms.getNextScheduledAlarm().getTriggerAtMs() / 1000);

        // Midnight has passed today, so it is tomorrow's; the boot re-arms it, in place of the other.
        AppHost.settings().edit().putString("notificationTime", "00:00").commit();
        // The boot broadcast re-arms the alarm from the saved "notificationTime".
        new AlarmReceiver().onReceive(AppHost.context(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        // 00:00 today has already passed, so the expected trigger is midnight at the start of
        // tomorrow.
        Calendar midnight = Calendar.getInstance();
        midnight.add(Calendar.DATE, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        // Only one alarm remains, so the boot alarm took the place of the one set above.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(midnight.getTimeInMillis() / 1000, alarms.getNextScheduledAlarm().getTriggerAtMs() / 1000);
        // Boot only schedules the alarm and starts no service.
        assertNull(application.getNextStartedService());
    }

    @Test
    public void noShowTodayPostsNothingAndNotificationsOffArmNothing() throws Exception {
        // The episodes air yesterday (-1) and in two days (2), so nothing airs today.
        guide("Lost Signal|LostSignal|1-01|-1|Pilot|", "Lost Signal|LostSignal|1-02|2|Next|");
        AppHost.settings().edit().putBoolean("notificationsActive", false).commit();
        // With notifications off, the alarm starts no service and schedules nothing further.
        assertNull(fireAlarm());
        assertNull(alarms.getNextScheduledAlarm());

        AppHost.settings().edit().putBoolean("notificationsActive", true).commit();
        fireAlarm();
        assertTrue(alarms.getNextScheduledAlarm() != null);
        // With notifications on, the service still arms the next alarm but posts nothing, because
        // no subscribed show airs today.
        assertNull(shadowOf(notifications()).getNotification(0));
    }
}
