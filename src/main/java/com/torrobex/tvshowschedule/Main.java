/*
 * Runs the main screen of a TV show schedule app: three side-by-side panels list past, today's and
 * upcoming episodes read from private files, and the user taps or swipes between them. A left
 * drawer menu records the item picked and acts on it only once the drawer has finished closing. On
 * each resume the activity decides whether the data are stale; if so it runs two background
 * stages, DataUpdater then ShowsUpdater, which refill the panels and recompute the user level from
 * the returned points. It also merges .shw subscription files, received through view intents or a
 * file chooser, into the "UserSubscriptions" file, and shares that file on export. Static flags
 * and the "lastTimeFailed" preference carry the need for a refresh from one call, or one launch,
 * to the next.
 */
package com.torrobex.tvshowschedule;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.OpenableColumns;
import android.text.Html;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.AdView;
import com.pkmmte.view.CircularImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;

/**
 * Main activity; it also serves as the Callback that ForcedUpdater reports back to when a manual
 * database update ends.
 */
public class Main extends AppCompatActivity implements View.OnClickListener, com.torrobex.tvshowschedule.Callback {
    /**
     * Name of the private SharedPreferences file that every settings read and write in this class
     * uses.
     */
    public static final String PREFS_NAME = "TVShowSchedule";
    /**
     * Key of the drawer item last picked; leftMenuItemSelected reads it once the drawer has
     * closed.
     */
    private static String leftMenuItemOperation;
    /**
     * False means the panels must be refreshed on the next onResume. The import paths and failed
     * checks clear it, and only ShowsUpdater sets it back to true.
     */
    public static boolean isUpdated = true;
    /**
     * Forces a refresh on the next resume even when the calendar reports itself current. It is set
     * after an app update and cleared once ShowsUpdater finishes.
     */
    public static boolean locChanged = false;

    /**
     * Request code passed with the storage permission request on first launch.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Both storage permissions are requested together, although only the write permission is
     * checked.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Record whether each show file had any lines, so switchToShowsView can choose between the
     * list and its "no shows" layout. invalidateResume makes the next onResume finish the
     * activity.
     */
    private static boolean pastShowsExists = false, todayShowsExists = false,
            futureShowsExists = false, invalidateResume = false;

    /**
     * Request code for the .shw file chooser; onActivityResult acts on it.
     */
    public static final int FILE_CHOOSER_ACTIVITY_ID = 1;
    public static final int SETTINGS_CHOOSER_ACTIVITY_ID = 2;

    /**
     * X coordinate of the last ACTION_DOWN, kept so the matching ACTION_UP can measure the swipe
     * distance.
     */
    private float downXValue;
    /**
     * state is -1 while the past panel is expanded, 0 for today and 1 for future. viewsMargins
     * holds 5dp in pixels.
     */
    private int state = 0, viewsMargins = 0;
    private AdView adView = null;
    private ActionBarDrawerToggle mainDrawerToggle;
    /**
     * Static so the static leftMenuItemClicked can close it. It is assigned in onCreate, so menu
     * clicks must come after that.
     */
    private static DrawerLayout mainDrawer;
    /**
     * Set by leftMenuItemClicked and cleared by leftMenuItemSelected, so closing the drawer by
     * other means triggers no action.
     */
    private static boolean leftMenuItemSelected;

    /**
     * User whose nickname, level and picture fill the drawer header; export also uses the nickname
     * in the file name.
     */
    public static User currentUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any intent that is not a view of a non-.shw content file falls through to the normal
        // start-up below. A view of a content file with another extension is passed on instead.
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // False only when a content URI without the .shw ending was handed to another app. The
        // activity then opens the default web app and returns; invalidateResume makes the coming
        // onResume finish it.
        if (!checkFileImportCall(intent)) {
            invalidateResume = true;

            // Launch the app that handles web links
            PackageManager packageManager = getPackageManager();
            // The view intent only serves to find which activity resolves web links; that activity
            // is then started with ACTION_MAIN.
            Intent testIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com"));
            ActivityInfo defaultApp = testIntent.resolveActivityInfo(packageManager, 0);
            Intent launchIntent = new Intent(Intent.ACTION_MAIN);
            launchIntent.setClassName(defaultApp.packageName, defaultApp.name);
            startActivity(launchIntent);

            return;
        }

        // "isFirstTime" defaults to true and is cleared only by ShowsUpdater, once a location has
        // been saved.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings.getBoolean("isFirstTime", true)) {
            // On first start the permission prompt comes up and Settings opens on top, whatever
            // the user answers to the prompt.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(
                        this,
                        PERMISSIONS_STORAGE,
                        REQUEST_EXTERNAL_STORAGE
                );
            }

            startActivity(new Intent(this, Settings.class));
        }

        // GUI setup
        setContentView(R.layout.activity_main);

        // The notification channel is created before any notification can be scheduled in
        // onResume.
        createNotificationChannel();

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
        }

        // The toggle ties the toolbar home icon to the drawer; syncState makes the icon match the
        // drawer's current open or closed state.
        mainDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        mainDrawerToggle = new ActionBarDrawerToggle(this, mainDrawer, toolbar, R.string.drawer_open, R.string.drawer_close);
        mainDrawer.setDrawerListener(mainDrawerToggle);
        mainDrawer.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // Use this to display DrawerToggle
        mainDrawerToggle.syncState();

        // setDrawerListener replaces the toggle as the drawer's listener, so slide events are
        // passed on to it by hand to keep the toolbar icon animating.
        mainDrawer.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Running the action after the close animation keeps new screens and the export
                // chooser from opening over a half-closed drawer.
                if (leftMenuItemSelected)
                    leftMenuItemSelected();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                mainDrawerToggle.onDrawerSlide(drawerView, slideOffset);
            }
        });

        // Tapping the user header goes through the same drawer-close path as the "settings" menu
        // item.
        findViewById(R.id.userLabel).setOnClickListener(this);

        // Ads setup
        adView = (AdView) findViewById(R.id.adView);

        // The ad request is made once here; onResume, onPause and onDestroy resume, pause and
        // destroy the same view.
        adView.setAdListener(new GoogleAdListener(this, adView));
        AdManagement.requestGoogleAd(adView);

        // Converts 5dp to pixels with the display density; for example, a density of 2.0 gives 10
        // px. The value is used as the outer margin of an expanded edge panel.
        viewsMargins = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                getResources().getDisplayMetrics());

        findViewById(R.id.PastShowsLayout).setOnClickListener(this);
        findViewById(R.id.ShowsLayout).setOnClickListener(this);
        findViewById(R.id.FutureShowsLayout).setOnClickListener(this);

        // Check if app was updated
        try {
            // versionCode is compared with the stored "installedVersion". Its default of 0 makes a
            // fresh install count as an update too.
            int thisVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

            if (settings.getInt("installedVersion", 0) != thisVersion) {
                // With a null file name, only the existing subscriptions are normalised,
                // de-duplicated, rewritten and re-registered one by one.
                importShowsFiles(null);

                // Both flags force onResume to run the full refresh after an update.
                isUpdated = false;
                locChanged = true;

                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("installedVersion", thisVersion);
                editor.apply();

                // Deletes the "ShowsDB" file, so the refresh that follows starts without it. Any
                // failure in this block, such as a missing package entry, is ignored.
                getApplicationContext().deleteFile("ShowsDB");
            }
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onResume() {
        // onResume also runs after the chooser returns, and after onCreate has handed the view on
        // and started the web app.
        super.onResume();

        if (invalidateResume) {
            invalidateResume = false;
            finish();

            return;
        }

        // The drawer is rebuilt on each resume, so the nickname, level or picture edited in
        // Settings appear at once.
        updateLeftMenu();

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // The location defaults to "0" when none has been chosen; CalendarUpdater receives it in
        // that form.
        String location = settings.getString("location", "0");

        // A failure saved by checkInternetConnection or DataUpdater forces a retry now. The flag
        // is cleared first, so a further failure has to set it again.
        boolean lastTimeFailed = settings.getBoolean("lastTimeFailed", false);
        if (lastTimeFailed) {
            isUpdated = false;

            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("lastTimeFailed", false);
            editor.commit();
        }

        // Refresh ad
        adView.resume();

        // A refresh runs if any of three things holds: a flag asks for one, the calendar for this
        // location is out of date, or the location changed. Otherwise the panels are filled
        // straight from the files saved by the last update.
        if (!isUpdated || !(new CalendarUpdater(false, getBaseContext(), location).isUpdated()) || locChanged) {
            // A missing connection only shows a toast and saves a failure; the update below still
            // runs.
            checkInternetConnection();

            // DataUpdater runs the database step and then starts ShowsUpdater from its
            // onPostExecute, so the two stages always run in that order.
            new DataUpdater().execute(new DBUpdater(this, false));
        } else {
            // Fill views from last update to DB
            fillWithLastData(getBaseContext());

            switchToShowsView("showsView");
        }

        // Notifications are on by default. The next alarm is set again on each resume at the
        // stored "HH:MM" time, which defaults to "20:00".
        if (settings.getBoolean("notificationsActive", true)) {
            String notTime = settings.getString("notificationTime", "20:00");
            AlarmReceiver.setNextNotification(getBaseContext(), notTime);
        }
    }

    /**
     * Returns false only when a content URI whose display name does not end in ".shw" was passed
     * on with startNextMatchingActivity. Imports from content and file URIs return true, as do the
     * http and ftp schemes and every non-view action.
     */
    private boolean checkFileImportCall(Intent intent) {
        if (intent.getAction().compareTo(Intent.ACTION_VIEW) == 0) {
            String scheme = intent.getScheme();

            // For a content URI, the display name is read from the provider, and the data are
            // copied into the cache directory because FileReader needs a plain path.
            if (scheme.compareTo(ContentResolver.SCHEME_CONTENT) == 0) {
                Uri uri = intent.getData();
                String name = null;

                Cursor cursor = getContentResolver().query(uri, new String[]{
                        OpenableColumns.DISPLAY_NAME}, null, null, null);

                // The query asks for only the display-name column and reads the first row. A name
                // of null is kept when the column is missing.
                cursor.moveToFirst();
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIndex >= 0) {
                    name = cursor.getString(nameIndex);
                } else {
                    name = null;
                }
                cursor.close();

                // Only files ending in ".shw" are imported; any other content is offered to the
                // next app that can handle the intent.
                if (name.endsWith(".shw")) {
                    // Keep only the last path segment so the copy stays inside the cache dir
                    String path = getBaseContext().getCacheDir() + "/" + new File(name).getName();
                    try {
                        InputStream inputStream = getContentResolver().openInputStream(uri);
                        FileOutputStream outputStream = new FileOutputStream(path);

                        byte[] buffer = new byte[4096];
                        int length = -1;

                        // read returns -1 at the end of the stream, which ends the loop. Copy
                        // errors are swallowed, so the import below still runs on whatever was
                        // written.
                        while ((length = inputStream.read(buffer)) > 0)
                            outputStream.write(buffer, 0, length);

                        outputStream.close();
                        inputStream.close();
                    } catch (Exception ignored) {

                    }

                    // Clearing isUpdated makes the onResume that follows refresh the panels with
                    // the new subscriptions.
                    isUpdated = false;

                    importShowsFiles(path);
                } else {
                    startNextMatchingActivity(intent);

                    return false;
                }
            } else if (scheme.compareTo(ContentResolver.SCHEME_FILE) == 0) {
                // A file URI already carries a usable path, so it is imported in place without a
                // copy.
                String path = intent.getData().getPath();
                isUpdated = false;

                importShowsFiles(path);
            } else if (scheme.compareTo("http") == 0) {
                // nothing to import
            } else if (scheme.compareTo("ftp") == 0) {
                // nothing to import
            }
        }

        return true;
    }

    /**
     * Any one of three cases counts as offline: no active network, a network not connected, or one
     * not available. The failure is written with commit rather than apply, so it is on disk before
     * the update starts.
     */
    private void checkInternetConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork == null || !activeNetwork.isConnected() || !activeNetwork.isAvailable()) {
            isUpdated = false;

            SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("lastTimeFailed", true);
            editor.commit();

            Toast.makeText(this, getResources().getString(R.string.noInternet), Toast.LENGTH_SHORT).show();
        }
    }

    private void updateLeftMenu() {
        // currentUser is replaced on each call; export relies on it having been loaded by
        // onResume.
        currentUser = User.retrieveUser(getApplicationContext());

        ((TextView) findViewById(R.id.userNicknameLabel)).setText(currentUser.getNickname());
        ((TextView) findViewById(R.id.userLevelLabel)).setText(currentUser.getLevel());
        ((CircularImageView) findViewById(R.id.leftMenuProfilePicture)).setImageBitmap(
                currentUser.getProfilePicture());

        // The one-argument items are section headers. Each other item carries an operation key
        // that must match a case in leftMenuItemSelected, or a tap on it does nothing.
        List<LeftMenuItem> leftMenuItems = new ArrayList<>();

        leftMenuItems.add(new LeftMenuItem(getResources().getString(R.string.section_subscriptions)));
        leftMenuItems.add(new LeftMenuItem("add_show",
                BitmapFactory.decodeResource(getBaseContext().getResources(), R.drawable.ic_add),
                getResources().getString(R.string.leftItem_addShow), null));
        leftMenuItems.add(new LeftMenuItem("remove_show",
                BitmapFactory.decodeResource(getBaseContext().getResources(), R.drawable.ic_remove),
                getResources().getString(R.string.leftItem_removeShow), null));
        leftMenuItems.add(new LeftMenuItem("update_db",
                BitmapFactory.decodeResource(getBaseContext().getResources(), R.drawable.ic_action_find_game),
                getResources().getString(R.string.leftItem_updateShows), null));
        leftMenuItems.add(new LeftMenuItem(getResources().getString(R.string.section_settings)));
        leftMenuItems.add(new LeftMenuItem("settings",
                BitmapFactory.decodeResource(getBaseContext().getResources(), R.drawable.ic_settings),
                getResources().getString(R.string.leftItem_settings), null));

        leftMenuItems.add(new LeftMenuItem(getResources().getString(R.string.section_share)));
        leftMenuItems.add(new LeftMenuItem("export",
                BitmapFactory.decodeResource(getBaseContext().getResources(), R.drawable.ic_export),
                getResources().getString(R.string.leftItem_export), null));
        leftMenuItems.add(new LeftMenuItem("import",
                BitmapFactory.decodeResource(getBaseContext().getResources(), R.drawable.ic_import),
                getResources().getString(R.string.leftItem_import), null));
        leftMenuItems.add(new LeftMenuItem("shareApp",
                BitmapFactory.decodeResource(getBaseContext().getResources(), R.drawable.ic_share_app),
                getResources().getString(R.string.leftItem_shareApp), null));

        LeftMenuAdapter menuAdapter = new LeftMenuAdapter(getBaseContext(), R.layout.left_menu_item,
                leftMenuItems);
        ((ListView) findViewById(R.id.leftMenuList)).setAdapter(menuAdapter);
    }

    @Override
    protected void onPause() {
        // The null checks cover an activity finished during onCreate before the ad view was looked
        // up.
        if (adView != null) adView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (adView != null) adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Panel taps use the same view names as swipes. The user header sends its tap to the
        // drawer action path, so Settings opens only after the drawer closes.
        switch (v.getId()) {
            case R.id.ShowsLayout:
                switchToShowsView("showsView");

                return;
            case R.id.FutureShowsLayout:
                switchToShowsView("futureShowsView");

                return;
            case R.id.PastShowsLayout:
                switchToShowsView("pastShowsView");

                return;
            case R.id.userLabel:
                leftMenuItemClicked("settings");

                return;
        }
    }

    /**
     * Static so the menu adapter can call it without holding the activity. The action is stored
     * and the drawer closed; the real work happens in onDrawerClosed.
     */
    public static void leftMenuItemClicked(String operation) {
        leftMenuItemSelected = true;
        leftMenuItemOperation = operation;

        mainDrawer.closeDrawers();
    }

    /**
     * The flag is cleared first, so a later close with nothing picked does nothing. Unknown keys
     * fall through the switch.
     */
    private void leftMenuItemSelected() {
        leftMenuItemSelected = false;

        switch (leftMenuItemOperation) {
            case "add_show":
                Intent myIntent = new Intent(Main.this, AddSubscription.class);
                Main.this.startActivity(myIntent);

                return;
            case "remove_show":
                myIntent = new Intent(Main.this, YourShows.class);
                Main.this.startActivity(myIntent);

                return;
            case "update_db":
                // The list is hidden while ForcedUpdater works on its own thread. Its callback,
                // returnServiceResponse, posts to the handler, which restores the views on the
                // main thread.
                findViewById(R.id.updatingDB).setVisibility(View.VISIBLE);
                findViewById(R.id.MasterViewsLayout).setVisibility(View.GONE);

                Runnable run = new ForcedUpdater(this, this);
                new Thread(run).start();

                return;
            case "settings":
                myIntent = new Intent(Main.this, Settings.class);
                Main.this.startActivity(myIntent);

                return;
            case "export":
                // MEDIA_MOUNTED is the state that external storage must report for the export file
                // to be written.
                String root = Environment.MEDIA_MOUNTED;

                if (root.equals(Environment.getExternalStorageState())) {
                    // With no subscriptions (a missing or empty file: the first start writes an
                    // empty one) there is nothing to export, so only a toast is shown.
                    if (getBaseContext().getFileStreamPath("UserSubscriptions").length() == 0) {
                        Toast.makeText(getBaseContext(),
                                getString(R.string.NoSubscriptions), Toast.LENGTH_SHORT).show();

                        return;
                    }

                    // Month is zero-based in Calendar, hence the +1. No field is zero-padded, so
                    // the stamp reads day-month-year, as in 5-3-YYYY.
                    Calendar c = Calendar.getInstance();
                    String curDate = c.get(Calendar.DAY_OF_MONTH) + "-" +
                            (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.YEAR);

                    // Every character other than a letter, a digit, a dot or a hyphen in the
                    // nickname becomes "_". For example, "Ann B!" gives "Ann_B__TVShows
                    // (day-month-year).shw" in the app's external files directory.
                    File tempFile = new File(getExternalFilesDir(null),
                            currentUser.getNickname().replaceAll("[^a-zA-Z0-9.-]", "_")
                            + "_TVShows (" + curDate + ").shw");
                    try {
                        // copyFile swallows its own errors, so a failed copy still goes on to the
                        // share sheet.
                        copyFile(getBaseContext().getFileStreamPath("UserSubscriptions"), tempFile);
                    } catch (Exception e) {

                    }

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    // The authority string must match the provider declared for this app. The read
                    // grant lets the receiving app open the URI without storage permission.
                    intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.torrobex.tvshowschedule.provider", tempFile));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setType("application/zip");

                    startActivity(Intent.createChooser(intent, getString(R.string.leftItem_export)));
                } else
                    Toast.makeText(getBaseContext(), getString(R.string.noSD), Toast.LENGTH_SHORT).show();

                return;
            case "import":
                // The chooser shows only ".shw" files; its pick comes back through
                // onActivityResult under FILE_CHOOSER_ACTIVITY_ID.
                Intent fileExploreIntent = new Intent(this, FileChooserActivity.class);

                ArrayList<String> filter = new ArrayList<>();
                filter.add(".shw");

                fileExploreIntent.putStringArrayListExtra("filterFileExtension", filter);
                startActivityForResult(fileExploreIntent, FILE_CHOOSER_ACTIVITY_ID);

                return;
            case "shareApp":
                // Shares only a subject and body text from resources; no file is attached.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                        getResources().getString(R.string.shareApp_subject));
                shareIntent.putExtra(Intent.EXTRA_TEXT,
                        getResources().getString(R.string.shareApp_body));
                startActivity(Intent.createChooser(shareIntent,
                        getResources().getString(R.string.leftItem_shareApp)));

                return;
        }
    }

    // GUI regarding functions
    private void switchToShowsView(String viewSelect) {
        // The three layout params are changed in place, and requestLayout at the end applies them.
        LinearLayout.LayoutParams pastParams = (LinearLayout.LayoutParams) findViewById(R.id.PastShowsLayout).getLayoutParams();
        LinearLayout.LayoutParams todayParams = (LinearLayout.LayoutParams) findViewById(R.id.ShowsLayout).getLayoutParams();
        LinearLayout.LayoutParams futureParams = (LinearLayout.LayoutParams) findViewById(R.id.FutureShowsLayout).getLayoutParams();

        if (viewSelect.equals("pastShowsView")) {
            // With weights 8, 1 and 1, the chosen panel gets 8 of the 10 shares of space and the
            // other two get one each. The outer margin is added on the chosen edge panel.
            pastParams.weight = 8;
            todayParams.weight = 1;
            futureParams.weight = 1;

            pastParams.setMargins(viewsMargins, 0, 0, 0);

            if (!pastShowsExists)
                findViewById(R.id.noPastShowsLayout).setVisibility(View.VISIBLE);
            else {
                findViewById(R.id.noPastShowsLayout).setVisibility(View.GONE);
                findViewById(R.id.pastList).setVisibility(View.VISIBLE);
            }
            findViewById(R.id.noShowsLayout).setVisibility(View.GONE);
            findViewById(R.id.todayList).setVisibility(View.GONE);
            findViewById(R.id.noFutureShowsLayout).setVisibility(View.GONE);
            findViewById(R.id.futureList).setVisibility(View.GONE);

            // state is what dispatchTouchEvent uses to decide which panel a swipe moves to.
            state = -1;
        } else if (viewSelect.equals("showsView")) {
            pastParams.weight = 1;
            todayParams.weight = 8;
            futureParams.weight = 1;

            // Today is the middle panel, so both edge panels lose any margin they got while
            // expanded.
            pastParams.setMargins(0, 0, 0, 0);
            futureParams.setMargins(0, 0, 0, 0);

            findViewById(R.id.noPastShowsLayout).setVisibility(View.GONE);
            findViewById(R.id.pastList).setVisibility(View.GONE);
            if (!todayShowsExists)
                findViewById(R.id.noShowsLayout).setVisibility(View.VISIBLE);
            else {
                findViewById(R.id.noShowsLayout).setVisibility(View.GONE);
                findViewById(R.id.todayList).setVisibility(View.VISIBLE);
            }
            findViewById(R.id.noFutureShowsLayout).setVisibility(View.GONE);
            findViewById(R.id.futureList).setVisibility(View.GONE);

            state = 0;
        } else {
            pastParams.weight = 1;
            todayParams.weight = 1;
            futureParams.weight = 8;

            futureParams.setMargins(0, 0, viewsMargins, 0);

            findViewById(R.id.noPastShowsLayout).setVisibility(View.GONE);
            findViewById(R.id.pastList).setVisibility(View.GONE);
            findViewById(R.id.noShowsLayout).setVisibility(View.GONE);
            findViewById(R.id.todayList).setVisibility(View.GONE);
            if (!futureShowsExists)
                findViewById(R.id.noFutureShowsLayout).setVisibility(View.VISIBLE);
            else {
                findViewById(R.id.noFutureShowsLayout).setVisibility(View.GONE);
                findViewById(R.id.futureList).setVisibility(View.VISIBLE);
            }

            state = 1;
        }

        findViewById(R.id.MasterViewsLayout).requestLayout();
    }

    // Automatic updater interface functions
    private Handler handler = new Handler() {
        // Called on the main thread after ForcedUpdater ends. The list is shown again only if the
        // updatingShows indicator is hidden, so a running ShowsUpdater keeps its own view in
        // place.
        @Override
        public void handleMessage(Message msg) {
            findViewById(R.id.updatingDB).setVisibility(View.GONE);
            if (findViewById(R.id.updatingShows).getVisibility() != View.VISIBLE)
                findViewById(R.id.MasterViewsLayout).setVisibility(View.VISIBLE);
        }
    };

    @Override
    public void returnServiceResponse() {
        // May be called from ForcedUpdater's worker thread, so it only posts an empty message and
        // leaves view work to the handler.
        handler.sendEmptyMessage(0);
    }

    // Main functions of application
    public void fillWithLastData(Context applicationContext) {
        // Reads the three show files written by the last update, parses each line into a
        // ShowEntry, and sets one adapter per panel. Any exception, such as a missing file or a
        // short line, lands in the catch, which sets empty adapters.
        ArrayList<String> pastList = null, todayList = null;
        ArrayList<String> futureList = null;

        BufferedReader br;
        ArrayList<ShowEntry> futureShows = null, todayShows = null, pastShows = null;

        try {
            // The loop runs in three stages: stage 0 reads every file into string lists, stage 1
            // parses the future lines and stage 2 the today lines. The past lines are parsed after
            // the loop.
            for (int i = 0; i < 3; i++) {
                switch (i) {
                    case 0:
                        br = new BufferedReader(new InputStreamReader(
                                applicationContext.openFileInput("pastShows")));
                        String line = null;
                        pastList = new ArrayList<>();
                        while ((line = br.readLine()) != null)
                            pastList.add(line);
                        // The exists flags depend only on line counts, so a file with lines counts
                        // as having shows even if parsing fails later.
                        if (pastList.size() == 0)
                            pastShowsExists = false;
                        else
                            pastShowsExists = true;

                        br.close();

                        br = new BufferedReader(new InputStreamReader(
                                applicationContext.openFileInput("todayShows")));
                        todayList = new ArrayList<>();
                        // The first line of "todayShows" is read and dropped; only the lines after
                        // it become entries.
                        line = br.readLine();
                        while ((line = br.readLine()) != null)
                            todayList.add(line);
                        if (todayList.size() == 0)
                            todayShowsExists = false;
                        else
                            todayShowsExists = true;

                        br.close();

                        br = new BufferedReader(new InputStreamReader(
                                applicationContext.openFileInput("futureShows")));
                        futureList = new ArrayList<>();

                        while ((line = br.readLine()) != null)
                            futureList.add(line);
                        if (futureList.size() == 0)
                            futureShowsExists = false;
                        else
                            futureShowsExists = true;

                        br.close();

                        futureShows = new ArrayList<>();
                        todayShows = new ArrayList<>();
                        pastShows = new ArrayList<>();
                        break;
                    case 1:
                        for (int j = 0; j < futureList.size(); j++) {
                            // Each line holds five fields split on "_": the air time, which is
                            // skipped, then date, show name, episode number and episode name. A
                            // field that contains "_" shifts the rest. A line with fewer than five
                            // fields throws, and the catch below then shows all three lists empty.
                            Scanner s = new Scanner(futureList.get(j));

                            s.useDelimiter("_");
                            s.next(); // skip the air time
                            String showDate = s.next();
                            // Only the future list passes the show and episode names through
                            // Html.fromHtml, which turns HTML entities into plain characters; the
                            // today and past names are used as stored.
                            String showName = Html.fromHtml(s.next()).toString();
                            String showEpisodeNumber = s.next();
                            String episodeName = Html.fromHtml(s.next()).toString();

                            futureShows.add(new ShowEntry(showName, showDate, showEpisodeNumber, episodeName));
                        }

                        break;
                    case 2:
                        for (int j = 0; j < todayList.size(); j++) {
                            Scanner s = new Scanner(todayList.get(j));

                            s.useDelimiter("_");
                            s.next(); // skip the air time
                            String showDate = s.next();
                            // Same five-field layout as the future lines; a line shaped like
                            // "T_D_Name_3_Title" gives date "D", show "Name", episode "3" and
                            // title "Title".
                            String showName = s.next();
                            String showEpisodeNumber = s.next();
                            String episodeName = s.next();

                            todayShows.add(new ShowEntry(showName, showDate, showEpisodeNumber, episodeName));
                        }

                        break;
                }
            }

            // Past lines are parsed the same way, with no HTML decoding.
            for (int j = 0; j < pastList.size(); j++) {
                Scanner s = new Scanner(pastList.get(j));

                s.useDelimiter("_");
                s.next(); // skip the air time
                String showDate = s.next();
                String showName = s.next();
                String showEpisodeNumber = s.next();
                String episodeName = s.next();

                pastShows.add(new ShowEntry(showName, showDate, showEpisodeNumber, episodeName));
            }

            SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            // The adapters get per-panel synopsis flags along with the shared translation
            // settings, language and location. Each defaults to off or empty when unset.
            Boolean autoSinopsisPast = settings.getBoolean("autoSinopsisPast", false);
            Boolean autoSinopsisToday = settings.getBoolean("autoSinopsisToday", false);
            Boolean autoSinopsisFuture = settings.getBoolean("autoSinopsisFuture", false);
            Boolean translateEnabled = settings.getBoolean("translationActive", false);
            String language = settings.getString("language", "");
            String loc = settings.getString("location", "");

            ((ListView) findViewById(R.id.futureList)).setAdapter(new ShowAdapter(getBaseContext(), R.layout.row, futureShows, autoSinopsisFuture, translateEnabled, language, loc));
            ((ListView) findViewById(R.id.todayList)).setAdapter(new ShowAdapter(getBaseContext(), R.layout.row, todayShows, autoSinopsisToday, translateEnabled, language, loc));

            ListView v = ((ListView) findViewById(R.id.pastList));
            // reverse list, now recent past shows are first
            Collections.reverse(pastShows);
            v.setAdapter(new ShowAdapter(getBaseContext(), R.layout.row, pastShows, autoSinopsisPast, translateEnabled, language, loc));
            // Lets views inside the past rows take focus.
            v.setItemsCanFocus(true);
        } catch (Exception e) {
            // On failure, all three panels get empty adapters, so the UI never keeps stale rows.
            SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            Boolean autoSinopsisPast = settings.getBoolean("autoSinopsisPast", false);
            Boolean autoSinopsisToday = settings.getBoolean("autoSinopsisToday", false);
            Boolean autoSinopsisFuture = settings.getBoolean("autoSinopsisFuture", false);
            Boolean translateEnabled = settings.getBoolean("translationActive", false);
            String language = settings.getString("language", "");
            String loc = settings.getString("location", "");

            futureShows = new ArrayList<>();
            todayShows = new ArrayList<>();
            pastShows = new ArrayList<>();

            ((ListView) findViewById(R.id.futureList)).setAdapter(new ShowAdapter(getBaseContext(), R.layout.row, futureShows, autoSinopsisPast, translateEnabled, language, loc));
            ((ListView) findViewById(R.id.todayList)).setAdapter(new ShowAdapter(getBaseContext(), R.layout.row, futureShows, autoSinopsisToday, translateEnabled, language, loc));
            ((ListView) findViewById(R.id.pastList)).setAdapter(new ShowAdapter(getBaseContext(), R.layout.row, futureShows, autoSinopsisFuture, translateEnabled, language, loc));
        }
    }

    /**
     * First refresh stage. The network work runs on a background thread, while progress and
     * completion come back on the main thread.
     */
    public class DataUpdater extends AsyncTask<DBUpdater, Integer, Object[]> {
        @Override
        protected Object[] doInBackground(DBUpdater... params) {
            DBUpdater argument = params[0];

            // When the DBUpdater reports itself current, nothing is fetched and nothing is
            // published, so the loading view never shows.
            if (!(argument.isUpdated())) {
                publishProgress(0);

                argument.getDBData();
            }

            // updateFailed is boxed into the result array; onPostExecute unboxes it as a Boolean.
            return new Object[]{argument.updateFailed};
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Progress 0 means a fetch has begun. The drawer is locked shut and its icon hidden so
            // no menu action can start during the update.
            if (progress[0] == 0) {
                mainDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mainDrawerToggle.setDrawerIndicatorEnabled(false);
                findViewById(R.id.updatingDB).setVisibility(View.VISIBLE);
                findViewById(R.id.MasterViewsLayout).setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPostExecute(Object[] result) {
            findViewById(R.id.updatingDB).setVisibility(View.GONE);
            findViewById(R.id.MasterViewsLayout).setVisibility(View.VISIBLE);
            mainDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            mainDrawerToggle.setDrawerIndicatorEnabled(true);

            // A failure is only saved here. The next onResume reads it and forces another try.
            if ((Boolean) result[0] == true) {
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("lastTimeFailed", true);
                editor.commit();
            }

            // The calendar stage always follows, even after a failed fetch, so the panels are
            // rebuilt from whatever data exist.
            new ShowsUpdater().execute(getApplicationContext());
        }
    }

    /**
     * Second refresh stage. It rebuilds the show calendar for the stored location and gets back a
     * point count that sets the user level.
     */
    public class ShowsUpdater extends AsyncTask<Context, Integer, Object[]> {
        @Override
        protected void onPreExecute() {
            // Shows the show-update indicator. The handler then keeps the list hidden while it is
            // visible.
            mainDrawerToggle.setDrawerIndicatorEnabled(false);
            findViewById(R.id.MasterViewsLayout).setVisibility(View.GONE);
            findViewById(R.id.updatingShows).setVisibility(View.VISIBLE);
        }

        @Override
        protected Object[] doInBackground(Context... params) {
            Context argument = params[0];
            SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            String loc = settings.getString("location", "0");

            // update runs off the main thread; its integer result is passed to updateUserLevel.
            int points = (new CalendarUpdater(false, argument, loc)).update();
            // The context travels in the result so onPostExecute can refill from the same context
            // the update used.
            return new Object[]{argument, points};
        }

        @Override
        protected void onPostExecute(Object[] result) {
            findViewById(R.id.updatingShows).setVisibility(View.GONE);
            findViewById(R.id.MasterViewsLayout).setVisibility(View.VISIBLE);
            mainDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            mainDrawerToggle.setDrawerIndicatorEnabled(true);

            // The panels are refilled and the level recomputed before the flags are reset; then
            // the today panel is selected.
            fillWithLastData((Context) result[0]);
            updateUserLevel((Integer) result[1]);

            switchToShowsView("showsView");
            locChanged = false;
            isUpdated = true;

            SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            // On the first completed refresh with a location saved, the drawer opens once to show
            // the menu. isFirstTime is then cleared, which also stops Settings from opening on
            // later starts.
            if (settings.getBoolean("isFirstTime", true) && settings.contains("location")) {
                SharedPreferences.Editor editor = settings.edit();

                mainDrawer.openDrawer(GravityCompat.START);

                editor.putBoolean("isFirstTime", false);
                editor.apply();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downXValue = event.getX();

                return super.dispatchTouchEvent(event);
            case MotionEvent.ACTION_UP:
                float currentX = event.getX();
                // A right swipe, more than 200 px to the right, starting beyond x = 100, moves one
                // panel toward the past. For example, down at 150 and up at 400 gives -250, so
                // today goes to past and future goes to today. Touches near the left edge are left
                // to the drawer.
                if (downXValue - currentX < -200 && downXValue > 100) {
                    if (state == 0) {
                        switchToShowsView("pastShowsView");
                        return true;
                    } else if (state == 1) {
                        switchToShowsView("showsView");
                        return true;
                    }
                } else if (downXValue - currentX > 200 && !drawer.isDrawerOpen(GravityCompat.START)) {
                    if (state == -1) {
                        switchToShowsView("showsView");
                        return true;
                    } else if (state == 0) {
                        switchToShowsView("futureShowsView");
                        return true;
                    }
                }

                return super.dispatchTouchEvent(event);
            default:
                return super.dispatchTouchEvent(event);
        }
    }

    /**
     * Copies the whole source into the destination with a channel transfer from offset 0 to the
     * source size. Every exception is swallowed, so callers cannot tell whether the copy
     * succeeded.
     */
    public static void copyFile(File sourceFile, File destFile) {
        try {
            FileInputStream inputStream = new FileInputStream(sourceFile);
            FileOutputStream outputStream = new FileOutputStream(destFile);

            FileChannel inChannel = inputStream.getChannel();
            FileChannel outChannel = outputStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);

            if (inChannel != null) {
                inChannel.close();
                inputStream.close();
            }

            if (outChannel != null) {
                outChannel.close();
                outputStream.close();
            }
        } catch (Exception e) {

        }
    }

    //-----------------OPTIONS------------------------------------------------------------------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // onActivityResult runs before onResume, so clearing isUpdated here makes that resume
        // refresh with the imported shows.
        switch (requestCode) {
            case (FILE_CHOOSER_ACTIVITY_ID): {
                if (resultCode == RESULT_OK) {
                    // The chooser returns the chosen file's path in the "fileSelected" extra.
                    String selectedFilename = data.getStringExtra("fileSelected");
                    importShowsFiles(selectedFilename);

                    isUpdated = false;
                }
            }
        }
    }

    /**
     * Merges the stored subscriptions with those in fname, when it is not null, and rewrites
     * "UserSubscriptions". Each entry is then registered again on its own thread. Any exception
     * stops the merge where it is, and the file may be left partly written.
     */
    public void importShowsFiles(String fname) {
        ArrayList<String> toImportShows = new ArrayList<>();
        ArrayList<String> importedShows = new ArrayList<>();

        try {
            File favoritesFile = getBaseContext().getFileStreamPath("UserSubscriptions");
            if (favoritesFile.exists()) {
                BufferedReader br = new BufferedReader(new InputStreamReader(
                        getBaseContext().openFileInput("UserSubscriptions")));
                String line = null;

                while ((line = br.readLine()) != null) {
                    // Lines with ";" are taken as already in store format. Other lines go through
                    // ShowSubscription to be converted, so older files are upgraded as they are
                    // read.
                    if (line.contains(";"))
                        toImportShows.add(line);
                    else {
                        ShowSubscription tmp = new ShowSubscription(line, getBaseContext());
                        toImportShows.add(tmp.getInStoreFormat());
                    }
                }
                br.close();
            }

            if (fname != null) {
                BufferedReader br2 = new BufferedReader(new FileReader(fname));
                String line = null;

                while ((line = br2.readLine()) != null) {
                    if (line.contains(";"))
                        importedShows.add(line);
                    else {
                        ShowSubscription tmp = new ShowSubscription(line, getBaseContext());
                        importedShows.add(tmp.getInStoreFormat());
                    }
                }

                br2.close();
            }

            // The HashSet drops exact duplicates; two identical lines from the stored and imported
            // files leave one. The order of the entries after this is not kept.
            toImportShows.addAll(importedShows);
            HashSet<String> no_redundance = new HashSet<>();
            no_redundance.addAll(toImportShows);

            toImportShows.clear();
            toImportShows.addAll(no_redundance);

            // MODE_PRIVATE truncates the file, so it ends up holding only the merged set.
            FileOutputStream fos = getBaseContext().openFileOutput("UserSubscriptions", Context.MODE_PRIVATE);
            for (int i = 0; i < toImportShows.size(); i++) {
                fos.write((toImportShows.get(i) + '\n').getBytes());

                // One "add" thread is started for every entry, old or new, keyed by the show name
                // parsed from the store format.
                Runnable addRunnable = new ShowRssInterface(getBaseContext(), "add", (new ShowSubscription(toImportShows.get(i))).getShowName());
                new Thread(addRunnable).start();
            }

            fos.flush();
            fos.close();
        } catch (Exception e) {
            System.out.print(true);
        }
    }

    /**
     * Picks the level by thresholds on the points: below 1 gives index 0, 1 to 2 gives 1, 3 to 4
     * gives 2, 5 to 6 gives 3 and 7 or more gives 4. For example, 4 points gives index 2. The
     * userLevels array needs at least five entries.
     */
    private void updateUserLevel(int points) {
        User user = User.retrieveUser(getBaseContext());

        if (points < 1)
            user.setLevel(getResources().getStringArray(R.array.userLevels)[0]);
        else if (points < 3)
            user.setLevel(getResources().getStringArray(R.array.userLevels)[1]);
        else if (points < 5)
            user.setLevel(getResources().getStringArray(R.array.userLevels)[2]);
        else if (points < 7)
            user.setLevel(getResources().getStringArray(R.array.userLevels)[3]);
        else
            user.setLevel(getResources().getStringArray(R.array.userLevels)[4]);

        // The level is saved before the drawer is rebuilt, because updateLeftMenu reloads the user
        // from storage.
        user.updateUser();

        updateLeftMenu();
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            // Creating a channel whose id already exists does not duplicate it, so calling this on
            // every onCreate is harmless.
            NotificationChannel channel = new NotificationChannel("All", name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.setLightColor(Color.rgb(255, 140, 0));
            channel.enableVibration(true);
            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                            .build());

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
