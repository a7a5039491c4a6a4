/*
 * Checks Main's first launch and the title bar of each screen. A first launch starts Settings on
 * top of Main and fills the drawer with three section headers and seven operation entries in a
 * fixed order. The second test walks from Main to Settings, the profile screen, the two
 * subscription screens and the file chooser. Each screen is built from the intent the previous one
 * started.
 */
package com.torrobex.tvshowschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void firstRunOpensSettingsOverMainAndFillsTheDrawerMenu() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A current show list, so the first update reads it instead of downloading one.
        context.getSharedPreferences(Main.PREFS_NAME, 0).edit().putInt("installedVersion", 281).commit();
        // ShowsDB's first line holds the current month as a count of months: the year times twelve
        // plus Calendar's zero-based month.
        FileOutputStream db = context.openFileOutput("ShowsDB", Context.MODE_PRIVATE);
        db.write((Calendar.getInstance().get(Calendar.YEAR) * 12 + Calendar.getInstance().get(Calendar.MONTH) + "\n").getBytes());
        db.close();

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(context, Main.class);
        // The activity is built directly and no guide servers are started, so the test relies on
        // the saved show list written above.
        Main main = Robolectric.buildActivity(Main.class, launch).setup().get();

        // On a first run the first activity Main starts is Settings.
        assertEquals(Settings.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        ListAdapter menu = ((ListView) main.findViewById(R.id.leftMenuList)).getAdapter();
        List<String> titles = new ArrayList<>(), operations = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) {
            LeftMenuItem item = (LeftMenuItem) menu.getItem(i);
            // Entries with a title are section headers. Entries without one are actions,
            // identified by their operation string.
            if (item.getTitle() != null)
                titles.add(item.getTitle());
            else
                operations.add(item.getOperation());
        }
        assertEquals(List.of("Subscriptions", "Settings", "Share"), titles);
        // Each operation string is what AppHost.tapMenu matches on, so renaming one breaks every
        // test that taps it.
        assertEquals(List.of("add_show", "remove_show", "update_db", "settings", "export", "import",
                "shareApp"), operations);
    }

    private static CharSequence barTitle(AppCompatActivity screen) {
        // The screens are read through their Toolbar with id R.id.toolbar, not through the
        // activity title.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle();
    }

    private static <T extends AppCompatActivity> T open(Class<T> screen, Intent intent) {
        // This builds the given activity from an intent another screen started and runs it through
        // setup.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void everyScreenShowsItsNameInItsBar() throws Exception {
        Main.isUpdated = true;
        Main.locChanged = false;
        File data = folder.newFolder();
        AppHost.write(new File(data, "episodes.txt"), "Lost Signal|LostSignal|1-01|0|Pilot|");
        // The guide servers and subscribed show let Main launch and finish an update, which
        // AppHost.launch waits for.
        AppHost.startStubs(data);
        Main main = AppHost.launch(AppHost.launcherIntent()).get();
        assertEquals("TV Show Schedule", barTitle(main));

        // This first run's first started activity is Settings, built here from that recorded
        // intent.
        Settings settings = open(Settings.class, shadowOf(main).getNextStartedActivity());
        assertEquals("Settings", barTitle(settings));
        // Tapping the user row in Settings starts the profile screen.
        settings.findViewById(R.id.userLayout).performClick();
        assertEquals("Profile", barTitle(open(CreateUser.class, shadowOf(settings).getNextStartedActivity())));
        AppHost.tapMenu(main, "add_show");
        assertEquals("Add shows", barTitle(open(AddSubscription.class, shadowOf(main).getNextStartedActivity())));
        AppHost.tapMenu(main, "remove_show");
        assertEquals("Your shows", barTitle(open(YourShows.class, shadowOf(main).getNextStartedActivity())));

        AppHost.tapMenu(main, "import");
        // Import starts the chooser for a result, so its intent comes from the for-result record.
        FileChooserActivity files = open(FileChooserActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent);
        assertTrue(files.getSupportActionBar().isShowing());
        // The chooser starts in the external storage folder and titles its action bar with that
        // folder's name.
        assertEquals("Folder: " + Environment.getExternalStorageDirectory().getName(),
                files.getSupportActionBar().getTitle());
    }
}
