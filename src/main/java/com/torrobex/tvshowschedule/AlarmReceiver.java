/*
 * Keeps a daily reminder alarm going. When the alarm fires it schedules the next one and starts
 * NotificationService; after a device boot it only re-arms the alarm. Both paths are skipped when
 * notifications are turned off in preferences. The alarm targets this same receiver, so each
 * firing chains the next day's.
 */
package com.torrobex.tvshowschedule;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.TimeZone;

public class AlarmReceiver extends BroadcastReceiver {
    final String PREFS_NAME = "TVShowSchedule";

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        boolean notificationsActive = sharedPreferences.getBoolean("notificationsActive", true);
        // Unsaved settings default to enabled at 20:00.
        String notificationTime = sharedPreferences.getString("notificationTime", "20:00");

        // The alarm intent built below carries no action, so getAction() is null and it takes the
        // else branch.
        if (intent.getAction() != null && intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            // Reset alarm after boot if notifications are active
            if (notificationsActive) setNextNotification(context, notificationTime);
        } else {
            //Start notification service if active
            if (notificationsActive) {
                // Reset next notification
                setNextNotification(context, notificationTime);

                Intent notificationService = new Intent(context, NotificationService.class);
                notificationService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startService(notificationService);
            }
        }
    }

    // Sets the next notification alarm for a given time
    public static void setNextNotification(Context context, String notificationTime) {
        //Setup alarm for next notification
        int notificationHour = Integer.parseInt(notificationTime.substring(0, 2));
        // Expects "HH:MM": "07:30" gives hour 7 from the first two characters and minute 30 from
        // index 3 on.
        int notificationMinute = Integer.parseInt(notificationTime.substring(3));

        Calendar now = Calendar.getInstance();
        Calendar calendar = (Calendar) now.clone();

        calendar.setTimeZone(TimeZone.getDefault());
        calendar.set(Calendar.HOUR_OF_DAY, notificationHour);
        calendar.set(Calendar.MINUTE, notificationMinute);
        calendar.set(Calendar.SECOND, 0);

        // A time not after now moves to tomorrow: at 21:15 with "20:00", the alarm lands on
        // tomorrow's 20:00.
        if (!calendar.after(now)) {
            calendar.add(Calendar.DATE, 1);
        }

        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        alarmIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);

        // Same request code and intent each time, so FLAG_CANCEL_CURRENT replaces any earlier
        // alarm instead of adding one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(pendingIntent);
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }
}
