/*
 * Tests the round trip of a subscriptions file and the screens around it. The test exports the
 * subscriptions through a share chooser and content URI, then imports the file back through
 * FileChooserActivity. Other tests open a .shw file from a file URI or another app's content URI,
 * show what happens when there is nothing to export, and share the app as text. device() starts
 * the guide servers with two shows and points external storage at a temporary sdcard folder. The
 * helpers read back the stored "name;id" subscription lines and drive the chooser fragment by
 * entry name and the back key.
 */
package com.torrobex.tvshowschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File sdcard;

    @Before
    public void device() throws Exception {
        // These are the static flags AppHost.waitForUpdate polls. Each test sets them to their
        // finished state before it launches anything.
        Main.isUpdated = true;
        Main.locChanged = false;
        File data = folder.newFolder();
        // Both shows air today (fourth field 0). Each test decides which of them are subscribed by
        // writing UserSubscriptions itself.
        AppHost.write(new File(data, "episodes.txt"),
                "Lost Signal|LostSignal|1-01|0|Pilot|", "Other Show|OtherShow|1-01|0|Opening|");
        AppHost.startStubs(data);
        // A mounted external storage rooted at the test's own sdcard folder is where the chooser
        // starts. Files placed there by a test show up at the chooser's top level.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        sdcard = folder.newFolder("sdcard");
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
    }

    private static Set<String> subscriptions() throws Exception {
        // This reads the subscriptions as a set, so the assertions ignore the order in which an
        // import writes its lines.
        return Set.copyOf(Files.readAllLines(AppHost.context().getFileStreamPath("UserSubscriptions").toPath()));
    }

    private static List<String> names(FileChooser chooser) {
        // The names come back in adapter order, which is the order the chooser lists them, so
        // tests can assert the sorting.
        ListAdapter adapter = chooser.getListAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            names.add(((Option) adapter.getItem(i)).getName());
        return names;
    }

    private static void click(FileChooser chooser, String name) {
        // This clicks the row at the position of the given name in the current listing, so the
        // name must be in the folder being shown.
        chooser.onListItemClick(chooser.getListView(), null, names(chooser).indexOf(name), 0);
    }

    private static void back(FileChooserActivity activity) {
        // The key goes through the activity's onKeyDown, which hands KEYCODE_BACK to the fragment
        // rather than closing at once.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void exportedSubscriptionsImportIntoAFreshApp() throws Exception {
        AppHost.write(AppHost.context().getFileStreamPath("UserSubscriptions"), "Lost Signal;LostSignal");
        ActivityController<Main> controller = AppHost.launch(AppHost.launcherIntent());
        Main main = controller.get();
        // This drops the activities started during launch, such as Settings on a first run, so the
        // next started activity is the one the menu tap starts.
        shadowOf(main).clearNextStartedActivities();

        AppHost.tapMenu(main, "export");
        // Export starts a chooser, and the actual ACTION_SEND intent rides inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The expected name takes today's day, month and year without zero padding. Calendar
        // months count from 0, hence the +1: day 5 of month index 2 gives "(5-3-" followed by the
        // year.
        Calendar c = Calendar.getInstance();
        File exported = new File(main.getExternalFilesDir(null), "John_Doe_TVShows (" + c.get(Calendar.DAY_OF_MONTH)
                + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.YEAR) + ").shw");
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file leaves as a content URI with a read grant, not as a file path. The resolver
        // query below must report the exported file's own name.
        assertEquals("content", stream.getScheme());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (Cursor shared = main.getContentResolver().query(stream, null, null, null, null)) {
            shared.moveToFirst();
            assertEquals(exported.getName(), shared.getString(shared.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        }
        // The exported file holds exactly the one subscription line that was stored.
        assertEquals(List.of("Lost Signal;LostSignal"), Files.readAllLines(exported.toPath()));

        // On another phone, which follows only Other Show: the file is picked from the chooser.
        Files.copy(exported.toPath(), new File(sdcard, "mine.shw").toPath());
        // Overwriting the stored subscriptions makes this the second phone, with only Other Show
        // followed.
        AppHost.write(AppHost.context().getFileStreamPath("UserSubscriptions"), "Other Show;OtherShow");
        AppHost.tapMenu(main, "import");
        // Import starts FileChooserActivity for a result. Its recorded intent, with its extension
        // filter, is used to build the chooser for real.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        FileChooserActivity files = Robolectric.buildActivity(FileChooserActivity.class, pick.intent).setup().get();
        // The chooser fragment is the only fragment FileChooserActivity adds, so it is at index 0.
        FileChooser fileChooser = (FileChooser) files.getSupportFragmentManager().getFragments().get(0);
        // mine.shw sits in the sdcard folder, which is the chooser's starting folder, so it is
        // listed without any navigation.
        click(fileChooser, "mine.shw");
        assertEquals(Activity.RESULT_OK, shadowOf(files).getResultCode());

        // The chooser's result intent is passed to Main with the request code Main used when it
        // started the chooser.
        main.onActivityResult(pick.requestCode, Activity.RESULT_OK, shadowOf(files).getResultIntent());
        // Import merges rather than replaces: the imported Lost Signal line joins the existing
        // Other Show line.
        assertEquals(Set.of("Lost Signal;LostSignal", "Other Show;OtherShow"), subscriptions());
        // The condition is already true, so this only idles the main looper once.
        AppHost.waitFor(() -> true);
        // The resume makes Main refresh. Both subscribed shows air today in the guide, so today's
        // list then holds two rows.
        controller.pause().resume();
        AppHost.waitForUpdate();
        assertEquals(2, ((ListView) main.findViewById(R.id.todayList)).getAdapter().getCount());
    }

    @Test
    public void theChooserListsFoldersThenShowFilesAndGoesUpOnBack() throws Exception {
        // notes.txt fails the .shw filter, and Music holds only an .mp3. The expected listing
        // shows the filter drops files but keeps every folder.
        AppHost.write(new File(sdcard, "b.shw"), "Lost Signal");
        AppHost.write(new File(sdcard, "A.shw"), "Lost Signal");
        AppHost.write(new File(sdcard, "notes.txt"), "x");
        AppHost.write(new File(sdcard, "Shows/old.shw"), "Lost Signal");
        AppHost.write(new File(sdcard, "Music/song.mp3"), "x");
        // "filterFileExtension" is the list of extensions the chooser keeps.
        Intent pick = new Intent(AppHost.context(), FileChooserActivity.class)
                .putStringArrayListExtra("filterFileExtension", new ArrayList<>(List.of(".shw")));
        FileChooserActivity files = Robolectric.buildActivity(FileChooserActivity.class, pick).setup().get();
        FileChooser chooser = (FileChooser) files.getSupportFragmentManager().getFragments().get(0);

        // Folders come first and files after, each group sorted by name. The starting folder has
        // no ".." entry.
        assertEquals(List.of("Music", "Shows", "A.shw", "b.shw"), names(chooser));
        click(chooser, "Shows");
        // Inside a subfolder, ".." is listed first and leads back up.
        assertEquals(List.of("..", "old.shw"), names(chooser));
        assertEquals("Folder: Shows", files.getTitle().toString());
        // The first back moves up from Shows to the starting folder and leaves the activity open.
        // The second, with nowhere left to go up, finishes it.
        back(files);
        assertEquals(List.of("Music", "Shows", "A.shw", "b.shw"), names(chooser));
        assertFalse(files.isFinishing());
        back(files);
        assertTrue(files.isFinishing());
    }

    @Test
    public void aShwFileOpenedWithTheAppIsImported() throws Exception {
        AppHost.write(AppHost.context().getFileStreamPath("UserSubscriptions"), "Other Show;OtherShow");
        AppHost.launch(AppHost.launcherIntent());
        File file = new File(sdcard, "friend.shw");
        // The file lists Lost Signal by name only and repeats the subscription already held.
        AppHost.write(file, "Lost Signal", "Other Show;OtherShow");

        // The file URI arrives as an ACTION_VIEW launch of Main, as when the file is opened with
        // the app.
        AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)).setClass(AppHost.context(), Main.class));
        // The bare name ends up stored as "Lost Signal;LostSignal", alongside the existing line.
        assertEquals(Set.of("Lost Signal;LostSignal", "Other Show;OtherShow"), subscriptions());
    }

    /** A provider of another app that shares one file of the sdcard folder by its name. */
    public static class SharedFiles extends ContentProvider {
        /**
         * This is static because the provider is created by the framework, so the test sets the
         * folder before registering it.
         */
        static File dir;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has one row and one column, DISPLAY_NAME, taken from the URI's last
            // segment. The projection and selection are ignored.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The URI's last segment names a file directly under dir. The provider opens it
            // read-only, whatever mode is asked.
            return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded. The remaining overrides store nothing
            // and change nothing.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aSharedShwFileIsImportedAndAnyOtherSharedFileHandedOn() throws Exception {
        AppHost.write(AppHost.context().getFileStreamPath("UserSubscriptions"), "Other Show;OtherShow");
        AppHost.launch(AppHost.launcherIntent());
        SharedFiles.dir = sdcard;
        Robolectric.setupContentProvider(SharedFiles.class, "other.files");
        AppHost.write(new File(sdcard, "friend.shw"), "Lost Signal");

        // A .shw file reached only through another app's content URI is imported like a local one.
        AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("content://other.files/friend.shw"))
                .setClass(AppHost.context(), Main.class));
        assertEquals(Set.of("Lost Signal;LostSignal", "Other Show;OtherShow"), subscriptions());

        // This makes a browser-type activity resolvable for http VIEW intents before Main receives
        // a URI it does not import.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "other.browser";
        browser.activityInfo.name = "other.browser.Browser";
        shadowOf(AppHost.context().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com")), browser);
        // The activity is built without AppHost.launch, so no update wait follows. Main must
        // finish on its own for the photo URI.
        Main main = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("content://other.files/photo.jpg")).setClass(AppHost.context(), Main.class)).setup().get();
        assertTrue(main.isFinishing());
        // The non-.shw file leaves the subscriptions exactly as the earlier import left them.
        assertEquals(Set.of("Lost Signal;LostSignal", "Other Show;OtherShow"), subscriptions());
    }

    @Test
    public void withoutSubscriptionsThereIsNothingToExport() {
        // No UserSubscriptions file is written in this test before launch.
        Main main = AppHost.launch(AppHost.launcherIntent()).get();
        shadowOf(main).clearNextStartedActivities();

        AppHost.tapMenu(main, "export");
        // Export shows the NoSubscriptions toast and starts no share chooser.
        assertEquals(main.getString(R.string.NoSubscriptions), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void theAppIsSharedAsText() {
        Main main = AppHost.launch(AppHost.launcherIntent()).get();
        shadowOf(main).clearNextStartedActivities();

        AppHost.tapMenu(main, "shareApp");
        // Sharing the app also goes through a chooser wrapping the send intent, which carries
        // plain text with a subject and body from the string resources.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals(main.getString(R.string.shareApp_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(main.getString(R.string.shareApp_body), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
