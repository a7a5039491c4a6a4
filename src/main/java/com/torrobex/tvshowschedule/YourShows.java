/*
 * Activity that lists the user's subscribed shows, lets a text field narrow the list, and shows a
 * banner ad. updateShowList reads the UserSubscriptions file into userSubscriptions and displays a
 * copy. filterShows rebuilds that displayed copy from the full list as the filter text changes.
 * Rows use ShowListAdapter in remove mode with this activity as the Callback.
 * returnServiceResponse posts to a handler, so the reload and filter reset run on the main thread
 * that created it.
 */
package com.torrobex.tvshowschedule;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

public class YourShows extends AppCompatActivity implements Callback {
    /**
     * Full list of show names read from the file; filterShows reads it but never changes it.
     */
    public ArrayList<String> userSubscriptions = new ArrayList<>();
    /**
     * Names currently shown; a subset of userSubscriptions.
     */
    private ArrayList<String> displayUserSubscriptions = new ArrayList<>();
    private AdView adView = null;
    /**
     * Created while the activity is constructed, so it is bound to the main looper and handles its
     * messages there. Each message reloads the list from the file and empties the filter.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateShowList();
            ((EditText) findViewById(R.id.filterShows_remove)).setText("");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_your_shows);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            //noinspection ConstantConditions
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.actionbar_back);
        }

        // The same ad view is resumed, paused and destroyed along with the activity below.
        adView = findViewById(R.id.adView);
        adView.setAdListener(new GoogleAdListener(this, adView));
        AdManagement.requestGoogleAd(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Fills the list before the filter listeners are attached.
        updateShowList();

        // filter text field handling
        EditText filterFindShows = findViewById(R.id.filterShows_remove);
        filterFindShows.requestFocus();
        // Any editor action just hides the keyboard and is consumed; filtering already happens as
        // the text changes.
        filterFindShows.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int keyCode, KeyEvent keyEvent) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return true;
            }
        });
        filterFindShows.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                String text = ((EditText) findViewById(R.id.filterShows_remove)).getText().toString();
                if (text != "") {
                    filterShows();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        adView.resume();
    }

    @Override
    protected void onPause() {
        // The ad is paused before the activity pauses, and destroyed before teardown in onDestroy.
        adView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        adView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's back arrow navigates to the parent activity.
        if (id == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reloads userSubscriptions from the file, one ShowSubscription line per entry, then shows all
     * of them in a new adapter. A missing file gives an empty list. A line without a dir part ends
     * reading and keeps what was read so far.
     */
    public void updateShowList() {
        userSubscriptions.clear();

        try {
            FileInputStream fis = openFileInput("UserSubscriptions");
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));

            String s;
            while ((s = br.readLine()) != null) {
                ShowSubscription show = new ShowSubscription(s);
                userSubscriptions.add(show.getShowName());
            }
            br.close();

        } catch (Exception ignored) {

        }

        // A fresh copy, so filterShows can clear the displayed list without losing entries.
        displayUserSubscriptions = new ArrayList<>(userSubscriptions);
        ShowListAdapter listAdapter = new ShowListAdapter("remove", getBaseContext(), R.layout.list_item, displayUserSubscriptions, this);
        ListView listView = findViewById(R.id.availableShows);
        listView.setAdapter(listAdapter);
    }

    /**
     * Keeps each name that contains the field text, ignoring case, and replaces the adapter. An
     * empty field matches every name. For example, the filter "ow" keeps "My Show".
     */
    public void filterShows() {
        EditText filterEditText = findViewById(R.id.filterShows_remove);

        displayUserSubscriptions.clear();

        for (int ii = 0; ii < userSubscriptions.size(); ii++) {
            if (userSubscriptions.get(ii).toLowerCase(Locale.getDefault()).contains(filterEditText.getText().toString().toLowerCase())) {
                displayUserSubscriptions.add(userSubscriptions.get(ii));
            }
        }
        ShowListAdapter listAdapter = new ShowListAdapter("remove", getBaseContext(), R.layout.list_item, displayUserSubscriptions, this);
        ListView listView = findViewById(R.id.availableShows);
        listView.setAdapter(listAdapter);
    }

    /**
     * Posts an empty message instead of touching views directly, so the update runs on the
     * handler's main thread.
     */
    @Override
    public void returnServiceResponse() {
        handler.sendEmptyMessage(0);
    }
}
