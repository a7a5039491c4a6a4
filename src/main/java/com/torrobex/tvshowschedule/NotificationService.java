package com.torrobex.tvshowschedule;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Scanner;

/**
 * Started service that refreshes the show data and calendar, then notifies about the entries in
 * "todayShows". PollTask does the work, and the service stops itself from onPostExecute.
 */
public class NotificationService extends IntentService {
    private PowerManager.WakeLock mWakeLock;
    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public NotificationService() {
        super("TVShowsUpdater");
    }

    /**
     * Acquires a wake lock and starts the background update and notification task.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        //keep the CPU awake while the update runs
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU running with the screen off. It is held until
        // onDestroy, which follows the stopSelf calls in PollTask; a start while one is held
        // releases that one, as the new lock takes its place.
        if (mWakeLock != null)
            mWakeLock.release();
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TVShowSchedule:lockApp");
        mWakeLock.acquire();
        //the wake lock is released in onDestroy
        new PollTask().execute(getBaseContext());
    }

    @Override
    public void onStart(Intent intent, int startId) {
        onHandleIntent(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // super is not called, so each start goes straight to onHandleIntent instead of through
        // the IntentService queue.
        onHandleIntent(intent);
        // If the process is killed mid-run, the system does not restart the service.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mWakeLock.release();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private class PollTask extends AsyncTask<Context, Void, Context> {
        public static final String PREFS_NAME = "TVShowSchedule";

        @Override
        protected Context doInBackground(Context... context) {
            ConnectivityManager cm =  (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // Without a usable network the refresh is skipped, but the notification is still built
            // from the existing "todayShows" file.
            if (activeNetwork != null && activeNetwork.isAvailable()) {
                //now, yeah we need the updated db first!!
                DBUpdater updater = new DBUpdater(getBaseContext(), false);
                updater.getDBData();
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                // The location is stored as a spinner position in string form. "0" is used when
                // none has been saved.
                String location = settings.getString("location", "0");
                //update calendar
                CalendarUpdater calUp = new CalendarUpdater(
                        false,
                        context[0],
                        location);
                calUp.update();
            }
            //the context is passed on so todayShows can be read for the notification
            return context[0];
        }

        @Override
        protected void onPostExecute(Context context) {
            try {
                //for the notification!!!
                BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput("todayShows")));
                String lineTMP;
                String contentText = "";
                int number = 0;
                // The first line of "todayShows" is not a show entry.
                in.readLine(); //avoid first line
                while ((lineTMP = in.readLine()) != null) {
                    // Fields are underscore-separated: air time, date, then title. A line with
                    // fewer than three fields throws, which ends the service in the catch below
                    // without notifying.
                    Scanner strScan = new Scanner(lineTMP);
                    strScan.useDelimiter("_");
                    strScan.next(); //avoid air time
                    strScan.next(); //avoid date
                    String showTitle = strScan.next(); //show title
                    // Example: titles "A" and "B" give "\t- A\n\t- B".
                    if(contentText.length()==0){
                        contentText = "\t- "+showTitle;
                    }else{
                        contentText += "\n\t- "+showTitle;
                    }
                    number++;
                }

                in.close();
                /*
                 * Show notification!
                 */
                if (number > 0) {
                    // Reached only when at least one show line was read.
                    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    Intent callToApp = new Intent(context, Main.class);
                    callToApp.setAction(Intent.ACTION_MAIN);
                    callToApp.addCategory(Intent.CATEGORY_LAUNCHER);
                    PendingIntent intent = PendingIntent.getActivity(
                            context,
                            0,
                            callToApp,
                            0);

                    Notification noti = new NotificationCompat.Builder(context, "All")
                            .setSmallIcon(R.drawable.ic_notification_small)
                            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                                    R.drawable.ic_notification_large))
                            .setContentTitle(getString(R.string.newShowNotification))
                            .setContentText(contentText)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                            .setLights(context.getResources().getColor(R.color.colorPrimary), 1000, 1500)
                            .setColor(context.getResources().getColor(R.color.colorPrimary))
                            .setContentInfo(number + " " + context.getResources().getString(R.string.numberLabel))
                            .setContentIntent(intent)
                            .build();

                    // Auto-cancel removes the notification when it is tapped.
                    noti.flags |= Notification.FLAG_AUTO_CANCEL;
                    noti.flags |= Notification.FLAG_SHOW_LIGHTS;
                    // The fixed id 0 means each run replaces the previous notification.
                    manager.notify(0, noti);
                }

                //finally stop the service
                stopSelf();
            } catch (Exception e) {
                //end the service
                stopSelf();
            }
        }
    }
}
