/*
 * Runs the settings screen: it restores saved preferences into the widgets, lets the user edit
 * them, and on the save menu item writes them all back to the TVShowSchedule shared preferences
 * and finishes. The notification hour is typed one digit at a time; onTextChanged checks each
 * digit against its position, keeps the digits in the static time array and the timeDigit counter,
 * and setClocks redraws the 24-hour and 12-hour labels with the next digit highlighted. Focus,
 * click and Enter events reset that entry. Back is blocked until the stored isFirstTime is false,
 * and a location change on save flags Main through its static fields.
 */
package com.torrobex.tvshowschedule;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pkmmte.view.CircularImageView;

public class Settings extends AppCompatActivity implements
        AdapterView.OnItemSelectedListener, TextWatcher, View.OnFocusChangeListener, View.OnKeyListener, View.OnClickListener {

    /**
     * Location spinner position right after setSavedState; save compares against it to decide
     * whether Main must be flagged.
     */
    private int oldLocationIndex;
    /**
     * Position, 1 to 4, of the next hour digit onTextChanged expects; it is static, so every
     * instance of this screen shares it.
     */
    static Integer timeDigit = 1;
    /**
     * Digits H, H, M, M being typed, stored as one-character strings; setSavedState uses its own
     * local array and never touches this one.
     */
    static String[] time = {"0", "0", "0", "0"};
    /**
     * Read in onCreate and again in onBackPressed; at save a true value flags Main just as a
     * location change does.
     */
    private boolean isFirstTime;
    private AdView adView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Retrieve persistent variable isFirstTime
        SharedPreferences pref = getSharedPreferences("TVShowSchedule", MODE_PRIVATE);
        isFirstTime = pref.getBoolean("isFirstTime", true);

        // Make the action button easier to press
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar is optional in the layout; its navigation arrow goes through onBackPressed,
        // so the first-run back block applies to it too.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.actionbar_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        // Show cookies message if isFirstTime
        SharedPreferences settings = getSharedPreferences("TVShowSchedule", MODE_PRIVATE);
        // On a first run the cookie-consent text is shown with clickable links, and if a listed
        // package is installed the system uninstall screen is opened for it.
        if (settings.getBoolean("isFirstTime", true)){
            TextView cookieText = findViewById(R.id.cookie_text);
            cookieText.setMovementMethod(LinkMovementMethod.getInstance());
            cookieText.setText(Html.fromHtml(getResources().getString(R.string.cookiesConsent)));
            findViewById(R.id.cookies_consent).setVisibility(View.VISIBLE);

            // Check whether the listed app is already installed or not,
            // If yes, then uninstall it
            try {
                // getPackageInfo throws NameNotFoundException when the package is absent, which
                // lands in the empty catch and skips the uninstall intent.
                getPackageManager().getPackageInfo("oldpublisher.torrobex",
                        PackageManager.GET_META_DATA);
                Uri packageUri = Uri.parse("package:oldpublisher.torrobex");
                Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
                startActivity(uninstallIntent);
            } catch (Exception e) {
                // It is OK if the app triggers an exception here
            }
        }

        // Ads
        final AdView adBanner = (AdView) findViewById(R.id.adView);
        adBanner.setAdListener(new GoogleAdListener(this, adBanner));
        AdManagement.requestGoogleAd(adBanner);
        AdRequest adRequest = new AdRequest.Builder().build();
        adBanner.loadAd(adRequest);
        // adView must be set here, because onResume, onPause and onDestroy forward the activity
        // lifecycle to it with no null check.
        adView = adBanner;

        // Take focus out of editboxes
        View locationLabel = findViewById(R.id.locationLabel);
        // Moves initial focus onto a label so that no edit box, timeEdit included, starts focused.
        locationLabel.setFocusableInTouchMode(true);
        locationLabel.requestFocus();

        // Raise the scrollview to the top
        ScrollView scroll = ((ScrollView)findViewById(R.id.scrollView1));
        scroll.smoothScrollTo(0, 0);

        // Set-up location selector and translation language spinners as listeners
        Spinner locSpinner = (Spinner) findViewById(R.id.locationSelector);
        Spinner transSpinner = (Spinner) findViewById(R.id.languageSelector);
        // Both spinners share onItemSelected, which only restyles the shown item; their values are
        // read at save time.
        locSpinner.setOnItemSelectedListener(this);
        transSpinner.setOnItemSelectedListener(this);

        // Declaration and configuration of input used to set notification hour
        EditText timeEdit =(EditText) findViewById(R.id.timeEdit);
        // timeEdit is only an input source: each digit typed into it is consumed by onTextChanged
        // and the box is emptied, while the time itself is shown in timeView.
        timeEdit.addTextChangedListener(this);
        timeEdit.setOnFocusChangeListener(this);
        timeEdit.setOnKeyListener(this);
        timeEdit.setOnClickListener(this);

        // User layout button management
        ((RelativeLayout)findViewById(R.id.userLayout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), CreateUser.class);
                startActivity(intent);
            }
        });
        ((ImageView)findViewById(R.id.editShowRSSUSer_image)).setOnClickListener(new View.OnClickListener() {
            // The pencil icons move focus to the matching account box and ask for the soft
            // keyboard.
            @Override
            public void onClick(View v) {
                findViewById(R.id.showRSSUser).requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(findViewById(R.id.showRSSUser), InputMethodManager.SHOW_IMPLICIT);
            }
        });
        ((ImageView)findViewById(R.id.editShowRSSPass_image)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.showRSSPass).requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(findViewById(R.id.showRSSPass), InputMethodManager.SHOW_IMPLICIT);
            }
        });

        // Set the RSS label
        TextView showRSSLabel = findViewById(R.id.showRSSLabel);
        // LinkMovementMethod makes the links in the HTML label string clickable.
        showRSSLabel.setMovementMethod(LinkMovementMethod.getInstance());
        showRSSLabel.setText(Html.fromHtml(getResources().getString(R.string.showRSSMainLabel)));

        // User interface data retrieval
        setSavedState();
    }

    /**
     * Runs on every return to the foreground, including back from the screen that userLayout
     * opens, so nickname, level and picture are reread through User.retrieveUser each time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        adView.resume();

        User user = User.retrieveUser(getApplicationContext());

        // Update user data
        ((TextView) findViewById(R.id.userNicknameLabel)).setText(user.getNickname());
        ((TextView) findViewById(R.id.userLevelLabel)).setText(user.getLevel());
        ((CircularImageView) findViewById(R.id.leftMenuProfilePicture)).setImageBitmap(user.getProfilePicture());
    }

    @Override
    protected void onPause() {
        adView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        adView.destroy();
        super.onDestroy();
    }

    /*=== USER INTERFACE STATE RESTORATION ===*/
    private void setSavedState(){
        // Each widget reads the same key that the save item writes; spinner positions are stored
        // as strings and parsed back with Integer.parseInt.
        SharedPreferences settings = getSharedPreferences("TVShowSchedule", MODE_PRIVATE);
        Spinner location = (Spinner) findViewById(R.id.locationSelector);
        // The position set here is kept as oldLocationIndex so save can tell whether the user
        // changed it.
        location.setSelection(Integer.parseInt(settings.getString("location", "0")), true);
        oldLocationIndex = location.getSelectedItemPosition();

        CheckBox translationCB = (CheckBox) findViewById(R.id.translationActive);
        translationCB.setChecked(settings.getBoolean("translationActive", false));

        Spinner language = (Spinner) findViewById(R.id.languageSelector);
        language.setSelection(Integer.parseInt(settings.getString("language", "0")), true);

        CheckBox autoPast = (CheckBox) findViewById(R.id.pastAutomaticSinopsis);
        autoPast.setChecked(settings.getBoolean("autoSinopsisPast", false));
        CheckBox autoToday = (CheckBox) findViewById(R.id.todayAutomaticSinopsis);
        autoToday.setChecked(settings.getBoolean("autoSinopsisToday", false));
        CheckBox autoFuture = (CheckBox) findViewById(R.id.futureAutomaticSinopsis);
        autoFuture.setChecked(settings.getBoolean("autoSinopsisFuture", false));

        CheckBox notifActive = (CheckBox) findViewById(R.id.notificationsActive);
        notifActive.setChecked(settings.getBoolean("notificationsActive", false));

        String usrSelection = settings.getString("notificationTime", "12:00");
        // The saved time is timeView's text in HH:MM form; anything shorter than five characters
        // falls back to 12:00.
        if (usrSelection==null || usrSelection.length()<5){
            usrSelection = "12:00";
        }
        String time[];
        time = new String[4];
        // Characters 0, 1, 3 and 4 are the four digits, skipping the colon; 07:30 gives 0, 7, 3,
        // 0.
        time[0] = usrSelection.substring(0,1);
        time[1] = usrSelection.substring(1,2);
        time[2] = usrSelection.substring(3,4);
        time[3] = usrSelection.substring(4,5);
        // Active 5 draws both clocks with no digit highlighted.
        setClocks(time, 5);

        CheckBox showRSSActive = findViewById(R.id.showRSSActive);
        showRSSActive.setChecked(settings.getBoolean("showRSSActive", false));
        EditText showRSSUser = ((EditText) findViewById(R.id.showRSSUser));
        showRSSUser.setText(settings.getString("showRSSUser", ""));
        EditText showRSSPass = ((EditText) findViewById(R.id.showRSSPass));
        showRSSPass.setText(settings.getString("showRSSPass", ""));
    }

    /**
     * Leaving is allowed only once the stored isFirstTime is false; until then the
     * setting_fistSave toast is shown and the screen stays open.
     */
    @Override
    public void onBackPressed() {
        // Reload the isFirstTime status
        SharedPreferences pref = getSharedPreferences("TVShowSchedule", MODE_PRIVATE);
        isFirstTime = pref.getBoolean("isFirstTime", true);
        if (!isFirstTime){
            super.onBackPressed();
        }
        else{
            Toast.makeText(getBaseContext(), getResources().getString(R.string.setting_fistSave), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                // This ID represents the Home or Up button. In the case of this
                // activity, the Up button is shown. Use NavUtils to allow users
                // to navigate up one level in the application structure.
                NavUtils.navigateUpFromSameTask(this);
                return true;
            // Save reads every widget and writes each value under the key setSavedState restores
            // it from, then finishes.
            case R.id.save:
                // Retrieve info in the UI
                Spinner location = (Spinner) findViewById(R.id.locationSelector);
                CheckBox translationCB = (CheckBox) findViewById(R.id.translationActive);
                Spinner language = (Spinner) findViewById(R.id.languageSelector);
                CheckBox autoPast = (CheckBox) findViewById(R.id.pastAutomaticSinopsis);
                CheckBox autoToday = (CheckBox) findViewById(R.id.todayAutomaticSinopsis);
                CheckBox autoFuture = (CheckBox) findViewById(R.id.futureAutomaticSinopsis);
                CheckBox notifActive = (CheckBox) findViewById(R.id.notificationsActive);
                TextView notifTime = (TextView) findViewById(R.id.timeView);
                CheckBox showRSSActive = findViewById(R.id.showRSSActive);
                EditText showRSSUser = ((EditText) findViewById(R.id.showRSSUser));
                EditText showRSSPass = ((EditText) findViewById(R.id.showRSSPass));
                // Store the user settings
                SharedPreferences.Editor settingsEditor = getSharedPreferences("TVShowSchedule", MODE_PRIVATE).edit();
                settingsEditor.putString("location", String.valueOf(location.getSelectedItemPosition()));
                settingsEditor.putBoolean("translationActive", translationCB.isChecked());
                settingsEditor.putString("language", String.valueOf(language.getSelectedItemPosition()));
                settingsEditor.putBoolean("autoSinopsisPast", autoPast.isChecked());
                settingsEditor.putBoolean("autoSinopsisToday", autoToday.isChecked());
                settingsEditor.putBoolean("autoSinopsisFuture", autoFuture.isChecked());
                settingsEditor.putBoolean("notificationsActive", notifActive.isChecked());
                // timeView's shown text is what gets stored, so a partly typed time is saved with
                // the zeros setClocks filled in: typing only 1 stores 10:00.
                settingsEditor.putString("notificationTime", notifTime.getText().toString());
                settingsEditor.putBoolean("showRSSActive", showRSSActive.isChecked());
                settingsEditor.putString("showRSSUser", showRSSUser.getText().toString());
                settingsEditor.putString("showRSSPass", showRSSPass.getText().toString());

                // Commit to memory
                settingsEditor.commit();
                Toast.makeText(getBaseContext(), getString(R.string.setting_stored),Toast.LENGTH_SHORT).show();

                // Set static variables to update if needed
                if(location.getSelectedItemPosition() != oldLocationIndex || isFirstTime){
                    // Main is flagged when the location moved away from the value loaded at start,
                    // or on a first run even if the location is unchanged.
                    Main.isUpdated = false;
                    Main.locChanged = true;
                }

                // Close the activity
                finish();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * adapterView is whichever spinner changed; child 0 is its shown item view, recolored and
     * enlarged after each selection.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Modify spinner aspect
        ((TextView)adapterView.getChildAt(0)).setTextColor(getResources().getColor(R.color.abc_primary_text_material_light));
        ((TextView)adapterView.getChildAt(0)).setTextSize(20f);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        // nothing indeed
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) { }

    /**
     * Each typed digit advances a small state machine on timeDigit. A digit is accepted only if it
     * keeps the time valid for its position: first digit 0 to 2, second 0 to 3 when the first is
     * 2, third 0 to 5, fourth any. Typing 2, 7, 3, 4, 5 gives 23:45, with the 7 dropped because 27
     * is no hour.
     */
    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        EditText editText = (EditText) findViewById(R.id.timeEdit);
        // Clearing the box at the end re-enters this callback with empty text, which this check
        // skips.
        if (!editText.getText().toString().isEmpty()){
            try {
                String val = editText.getText().toString();
                switch (timeDigit) {
                    case 1:
                        // An accepted first digit zeroes the other three, so a new entry never
                        // keeps the minutes of the last one; typing 1 shows 10:00.
                        if (Integer.parseInt(val) <= 2) {
                            time[0] = val;
                            timeDigit++;
                            time[1] = "0";
                            time[2] = "0";
                            time[3] = "0";
                            setClocks(time, timeDigit);
                        }
                        break;
                    case 2:
                        // With a first digit of 0 or 1, any second digit is valid, as in 19.
                        if (time[0].equals("2")) {
                            if (Integer.parseInt(val) <= 3) {
                                time[1] = val;
                                timeDigit++;
                                setClocks(time, timeDigit);
                            }
                        } else {
                            time[1] = val;
                            timeDigit++;
                            setClocks(time, timeDigit);
                        }
                        break;
                    case 3:
                        if (Integer.parseInt(val) <= 5) {
                            time[2] = val;
                            timeDigit++;
                            setClocks(time, timeDigit);
                        }
                        break;
                    case 4:
                        // The last digit completes the time: the counter wraps to 1, the keyboard
                        // is hidden and the clocks are drawn with no highlight.
                        time[3] = val;
                        timeDigit = 1;
                        InputMethodManager in = (InputMethodManager) this.getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        in.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        setClocks(time, 5);
                        break;
                }
                // The box is cleared after every digit, accepted or rejected, so the next
                // keystroke arrives alone in an empty box.
                editText.setText("");
            }catch (NumberFormatException e){
                // Text that is not a number, such as a minus sign, is dropped and the position
                // stays the same.
                editText.setText("");
            }
        }
    }

    @Override
    public void afterTextChanged(Editable editable) { }

    /**
     * Draws the four digits as HH:MM in timeView and as a 12-hour value in timeText12h, then
     * highlights digit number active (1 to 4) in red at 1.2x size; active 5 highlights nothing.
     */
    private void setClocks(String[] time, int active){
        TextView tv = (TextView) findViewById(R.id.timeView);
        TextView tv12h = (TextView) findViewById(R.id.timeText12h);
        String minutes = time[2] + time[3];
        String timeVal = time[0]+time[1];
        String shortTimeVal;
        String shortTimeType;
        // The hour is parsed from its two digits, so 07 becomes 7 and is shown unpadded in the
        // 12-hour text, as (7:30 am.).
        Integer i = Integer.parseInt(timeVal);
        // Get the 12 format
        timeVal = String.valueOf(i);
        // Hours 12 to 23 are pm and 0 to 11 are am.
        if (Integer.parseInt(timeVal)>=12 && Integer.parseInt(timeVal)!=0){
            shortTimeType = "pm.";
        }
        else{
            shortTimeType = "am.";
        }
        // Afternoon hours lose 12 and are zero-padded: 13 becomes 01 and 23 becomes 11, giving
        // (11:45 pm.) for 23:45.
        if (i>12){
            i-=12;
            timeVal = String.valueOf(i);
            if (i<10){
                timeVal = "0"+i;
            }
        }
        // The midnight hour is 12 am.
        if (i==0){
            timeVal = "12";
        }
        // Set the text
        tv.setText(time[0]+time[1]+":"+time[2]+time[3]);
        tv12h.setText("("+timeVal+":"+minutes+" "+shortTimeType+")");
        // Set color & size
        if(active < 5){
            Spannable WordtoSpan = (Spannable) tv.getText();
            // Digit number active maps to one character: 1 and 2 to indexes 0 and 1, 3 and 4 to
            // indexes 3 and 4.
            int i1 = active-1, i2 = active;
            // Skip the colon after the hour digits
            if (i1>1){
                i1++;
                i2++;
            }
            // The text was just replaced above, so earlier highlights are gone and only the new
            // digit is marked.
            WordtoSpan.setSpan(new ForegroundColorSpan(Color.RED),
                    i1, i2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            WordtoSpan.setSpan(new RelativeSizeSpan(1.2f),
                    i1, i2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        // The focus flag is ignored, so both gaining and losing focus reset the display to "00:00"
        // with the first digit highlighted, and typing starts again at the first digit.
        timeDigit = 1;
        // setClocks with 5 draws no highlight, so the first-digit spans are added here by hand;
        // the static time array is not cleared, as the first accepted digit zeroes the rest.
        setClocks(new String[]{"0", "0", "0", "0"}, 5);
        Spannable WordtoSpan = (Spannable) ((TextView) findViewById(R.id.timeView)).getText();
        WordtoSpan.setSpan(new ForegroundColorSpan(Color.RED),
                0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        WordtoSpan.setSpan(new RelativeSizeSpan(1.2f),
                0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    public boolean onKey(View view, int i, KeyEvent keyEvent) {
        // Enter ends the entry early: the counter returns to 1 and the keyboard is hidden, and
        // returning true keeps the key from reaching the edit box.
        if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (i == KeyEvent.KEYCODE_ENTER)){
            timeDigit = 1;
            TextView tv = (TextView) findViewById(R.id.timeView);
            // Setting the text to its own plain string drops the highlight spans while keeping the
            // digits shown.
            tv.setText(tv.getText().toString());
            ( (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE ) ).hideSoftInputFromWindow(view.getWindowToken(), 0);
            return true;
        }
        return false;
    }

    /**
     * Tapping an already focused box fires no focus change, so this handler repeats the reset; it
     * also switches the box to numeric input.
     */
    @Override
    public void onClick(View view) {
        //SOMETHING LIKE onFocusChange
        timeDigit = 1;
        setClocks(new String[]{"0", "0", "0", "0"}, 5);
        Spannable WordtoSpan = (Spannable) ((TextView) findViewById(R.id.timeView)).getText();
        WordtoSpan.setSpan(new ForegroundColorSpan(Color.RED),
                0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        WordtoSpan.setSpan(new RelativeSizeSpan(1.2f),
                0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        //set numeric input type on click
        ((EditText)view).setInputType(InputType.TYPE_CLASS_NUMBER);
    }
}
