/*
 * Robolectric tests drive the settings screen and the profile editor the way a user reaches them
 * from Main. They check that saved settings come back on a fresh screen, that the notification
 * time accepts only digits that form a valid 24-hour time, and that a cropped profile picture and
 * nickname reach the drawer. Main.isUpdated, Main.locChanged and Settings.timeDigit are static
 * state shared by every test, so the setup method resets them before each one. It also starts the
 * stub servers in a fresh temporary folder and stores a returning user with location "0".
 */
package com.torrobex.tvshowschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void returningUser() throws Exception {
        // Both flags are static and survive from one test to the next; the first test relies on
        // them starting as true and false to detect that a save changed the location.
        Main.isUpdated = true;
        Main.locChanged = false;
        // Static digit state of the time entry is put back to a fixed start so digits typed in an
        // earlier test cannot shift where the next digit lands.
        Settings.timeDigit = 1;
        AppHost.startStubs(folder.newFolder());
        // With isFirstTime false Main does not start Settings on launch, so the next started
        // activity openSettings reads is the one its tap sent; commit() stores the values before
        // Main is launched.
        AppHost.settings().edit().putBoolean("isFirstTime", false).putString("location", "0").commit();
    }

    /** Main's Settings, opened by a tap on the user label in the drawer. */
    private static ActivityController<Settings> openSettings(Main main) {
        // The drawer opens without animation so the user label can be clicked at once.
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        main.findViewById(R.id.userLabel).performClick();
        AppHost.slide(drawer);
        // The intent Main started for the tap is built into a live Settings and taken through
        // create, start and resume by setup().
        return Robolectric.buildActivity(Settings.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /**
     * Each digit replaces the whole text of the time box, so the screen handles one change per
     * digit as if typed; "0730" becomes four separate setText calls.
     */
    private static void type(Settings settings, String digits) {
        for (char digit : digits.toCharArray())
            ((EditText) settings.findViewById(R.id.timeEdit)).setText(String.valueOf(digit));
    }

    /**
     * EditText extends TextView, so this also reads the contents of input boxes.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Every setting is changed, saved through the menu, then read back by a second Settings built
     * without an intent, which can only show what the save stored.
     */
    @Test
    public void settingsAreStoredOnSaveAndShownAgain() throws Exception {
        Main main = AppHost.launch(AppHost.launcherIntent()).get();
        Settings settings = openSettings(main).get();
        // Nothing has changed yet, so Main still counts as up to date.
        assertTrue(Main.isUpdated);

        ((Spinner) settings.findViewById(R.id.locationSelector)).setSelection(1);
        ((CheckBox) settings.findViewById(R.id.translationActive)).setChecked(true);
        ((Spinner) settings.findViewById(R.id.languageSelector)).setSelection(2);
        ((CheckBox) settings.findViewById(R.id.todayAutomaticSinopsis)).setChecked(true);
        ((CheckBox) settings.findViewById(R.id.notificationsActive)).setChecked(true);
        // Four digits fill the time completely: 0, 7, 3, 0 give 07:30, checked again at the end.
        type(settings, "0730");
        ((CheckBox) settings.findViewById(R.id.showRSSActive)).setChecked(true);
        ((EditText) settings.findViewById(R.id.showRSSUser)).setText("viewer");
        ((EditText) settings.findViewById(R.id.showRSSPass)).setText("secret");
        // Saving runs through the options menu item, the same path as the toolbar button.
        shadowOf(settings).clickMenuItem(R.id.save);

        // A toast confirms the save and the screen closes itself.
        assertEquals(settings.getString(R.string.setting_stored), ShadowToast.getTextOfLatestToast());
        assertTrue(settings.isFinishing());
        // The location changed, so Main refreshes on its return.
        assertFalse(Main.isUpdated);
        // The location moved from "0" to the second entry of the selector.
        assertTrue(Main.locChanged);

        // A fresh screen with no extras, so every value below comes from storage.
        Settings again = Robolectric.buildActivity(Settings.class).setup().get();
        assertEquals(1, ((Spinner) again.findViewById(R.id.locationSelector)).getSelectedItemPosition());
        assertTrue(((CheckBox) again.findViewById(R.id.translationActive)).isChecked());
        assertEquals(2, ((Spinner) again.findViewById(R.id.languageSelector)).getSelectedItemPosition());
        // This box was never ticked, so it must stay off; it catches one box's value being stored
        // under another's key.
        assertFalse(((CheckBox) again.findViewById(R.id.pastAutomaticSinopsis)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.todayAutomaticSinopsis)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.notificationsActive)).isChecked());
        assertEquals("07:30", text(again, R.id.timeView));
        assertTrue(((CheckBox) again.findViewById(R.id.showRSSActive)).isChecked());
        assertEquals("viewer", text(again, R.id.showRSSUser));
        assertEquals("secret", text(again, R.id.showRSSPass));
    }

    /**
     * Traces digits one by one: a digit that cannot continue a valid 24-hour time is dropped and
     * the time stays as it was.
     */
    @Test
    public void theNotificationTimeTakesOnlyDigitsThatMakeATime() {
        // Built directly rather than through Main, since only the time entry is exercised.
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();

        // No hour starts with 3, so the digit is dropped and the view keeps 12:00.
        type(settings, "3");
        assertEquals("12:00", text(settings, R.id.timeView));
        type(settings, "2");
        assertEquals("20:00", text(settings, R.id.timeView));
        // 24 is no hour, so the 4 is rejected and the box is emptied, as the next line checks.
        type(settings, "4");
        assertEquals("20:00", text(settings, R.id.timeView));
        assertEquals("", text(settings, R.id.timeEdit));
        type(settings, "3");
        // Minutes cannot start with 6, so the 6 is dropped and 23:00 stays.
        type(settings, "6");
        assertEquals("23:00", text(settings, R.id.timeView));
        type(settings, "59");
        assertEquals("23:59", text(settings, R.id.timeView));
        // The 12-hour form is kept beside the 24-hour one: 23:59 maps to 11:59 pm.
        assertEquals("(11:59 pm.)", text(settings, R.id.timeText12h));

        // After a full four-digit time the next digit starts a new one: 0 then 9 give 09:00.
        type(settings, "09");
        assertEquals("09:00", text(settings, R.id.timeView));
        // The 12-hour form drops the hour's leading zero.
        assertEquals("(9:00 am.)", text(settings, R.id.timeText12h));

        // A tap on the box halfway starts the time again.
        settings.findViewById(R.id.timeEdit).performClick();
        // After the reset the view shows 00:00, not the 12:00 seen before any digit.
        assertEquals("00:00", text(settings, R.id.timeView));
        type(settings, "19");
        assertEquals("19:00", text(settings, R.id.timeView));
    }

    /**
     * Native graphics make Bitmaps hold real pixels, which the colour check on the drawer picture
     * needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSavedProfileShowsInTheDrawer() throws Exception {
        ActivityController<Main> mainController = AppHost.launch(AppHost.launcherIntent());
        Main main = mainController.get();
        Settings settings = openSettings(main).get();
        // A tap on the user area of Settings starts the profile editor, built below from that
        // intent.
        settings.findViewById(R.id.userLayout).performClick();
        ActivityController<CreateUser> createUserController = Robolectric.buildActivity(CreateUser.class,
                shadowOf(settings).getNextStartedActivity()).setup();
        CreateUser createUser = createUserController.get();

        ((EditText) createUser.findViewById(R.id.nickname)).setText("Ana");
        // Tapping the picture asks for a result from a content picker.
        createUser.findViewById(R.id.editPicture).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(createUser).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());

        // A 64x64 red PNG in the temporary folder plays the picked picture; red tells it apart
        // from the blue crop result later.
        Bitmap picked = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.RED);
        File file = folder.newFile("picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // On a device the Pictures folder lies in the external storage, as FileProvider expects.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // mkdirs creates the folder, and the external storage root is then set to its parent so
        // the path falls under the root the provider serves.
        pictures.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
        // The picker's reply carries a file Uri, which the editor then loads and saves.
        shadowOf(createUser).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Wait for the crop, which ImageLoader starts once the picture is loaded and saved.
        AppHost.waitFor(() -> {
            // peek leaves the request queued, so getNextStartedActivityForResult below still takes
            // it.
            ShadowActivity.IntentForResult next = shadowOf(createUser).peekNextStartedActivityForResult();
            return next != null && "com.android.camera.action.CROP".equals(next.intent.getAction());
        });

        ShadowActivity.IntentForResult crop = shadowOf(createUser).getNextStartedActivityForResult();
        // The crop app gets a content Uri rather than the raw file path.
        assertEquals("content", crop.intent.getData().getScheme());
        // The screen turns while the crop app is open.
        CreateUser turned = createUserController.recreate().get();
        // A 32x32 blue bitmap in the "data" extra plays the crop result, delivered to the
        // recreated instance so the result must survive the rotation.
        Bitmap cropped = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(Color.BLUE);
        shadowOf(turned).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        // Until the profile is saved no picture file of that name exists in Pictures.
        assertFalse(new File(pictures, "TVShows_profilePicture.jpg").exists());
        shadowOf(turned).clickMenuItem(R.id.action_saveProfile);
        assertTrue(turned.isFinishing());

        // Pausing and resuming Main makes it reload the profile for the drawer.
        mainController.pause().resume();
        AppHost.waitForUpdate();
        assertEquals("Ana", text(main, R.id.userNicknameLabel));
        Bitmap shown = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.leftMenuProfilePicture)).getDrawable()).getBitmap();
        // A blue centre pixel proves the drawer shows the cropped picture and not the red
        // original.
        assertEquals(Color.BLUE, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        assertEquals("Ana", User.retrieveUser(main).getNickname());

        // An empty nickname falls back to the default name and isDefaultName reports it.
        User user = User.retrieveUser(main);
        user.setNickname("");
        assertEquals("John Doe", user.getNickname());
        assertTrue(user.isDefaultName());
    }
}
