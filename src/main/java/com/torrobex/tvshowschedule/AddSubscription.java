package com.torrobex.tvshowschedule;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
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

/**
 * Screen for picking shows to subscribe to; Callback signals are answered through the handler h.
 */
public class AddSubscription extends AppCompatActivity implements Callback {
    /**
     * shows is the full list minus subscribed shows; displayShows is the filtered copy the list
     * view shows.
     */
    public static ArrayList<String> shows, displayShows;
    private AdView adView = null;

    /**
     * A Handler made here posts to the thread that created the activity, so returnServiceResponse
     * may be called from any thread.
     */
    private Handler h = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // setText fires the TextWatcher, which refilters and redraws once; the subscription
            // filter and redraw after it must come last so subscribed shows end up hidden.
            EditText filterShows = (EditText) findViewById(R.id.filterShows);
            filterShows.setText("");
            filterSubscribedShows();
            updateShowList();

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_subscription);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.actionbar_back);
        }

        // Banner ads
        // Kept in a field so the lifecycle methods can resume, pause and destroy the banner.
        this.adView = findViewById(R.id.adView);
        adView.setAdListener(new GoogleAdListener(this, adView));
        AdManagement.requestGoogleAd(this.adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Populate Available Shows List
        new CreateShowList(this).execute(this);

        // Focus the filter field and hide the keyboard when editing is done
        final EditText filterShows = (EditText) findViewById(R.id.filterShows);
        filterShows.requestFocus();
        // Returning true consumes the editor action, so only the keyboard is hidden.
        filterShows.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                in.hideSoftInputFromWindow(v.getWindowToken(), 0);

                return true;
            }
        });

        // Add TextWatcher for show filtering
        filterShows.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke against the full shows list, then rebuilds the adapter.
                filterShows();
                updateShowList();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.adView.resume();
    }

    @Override
    protected void onPause() {
        // Mirrors onResume: the banner is paused before the superclass call and resumed after it.
        this.adView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        this.adView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Goes to the parent activity declared for this screen.
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Updates the show list ListView
    public void updateShowList() {
        ListView lvUpcomingShows = (ListView) findViewById(R.id.availableShows); // Use display Shows
        // A new adapter over displayShows is set on every call instead of notifying the existing
        // one.
        lvUpcomingShows.setAdapter(new ShowListAdapter("add", getBaseContext(), R.layout.list_item, displayShows, this));
    }

    // Method to filter show array when text is entered into EditText
    public void filterShows() {
        EditText filterShows = (EditText) findViewById(R.id.filterShows);
        String filter = filterShows.getText().toString();

        // Cleared in place, so the adapter already set sees an empty list until updateShowList
        // replaces it.
        displayShows.clear(); // clear displayShows array

        // Iterate through full Show list for items which contain filter string & add to displayShows
        for (int i = 0; i < shows.size(); i++) {
            // Case-insensitive substring match using the default locale; an empty filter keeps
            // every show.
            if (shows.get(i).toLowerCase().contains(filter.toLowerCase())) {
                displayShows.add(shows.get(i));
            }
        }
    }

    // Method to filter out subscribed shows
    public void filterSubscribedShows() {
        // If the file is missing or a line fails to parse, the shows read so far are still
        // removed; with no file nothing is removed.
        ArrayList<String> subscribedShows = new ArrayList<String>();

        try { // Try to read file
            FileInputStream fis = openFileInput("UserSubscriptions");
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            String line;

            while ((line = br.readLine()) != null) { // Loop through items in file
                ShowSubscription sub = new ShowSubscription(line); // Make new ShowSubscription object from row
                subscribedShows.add(sub.getShowName()); // Add subscribed show line to subscribedShows list
            }
            br.close();
        } catch (Exception e) {
        }

        // removeAll changes shows itself, so subscribed shows drop out of the full list as well.
        shows.removeAll(subscribedShows); // Remove items in subscribedShows from shows
        // A separate shallow copy, so filterShows can clear displayShows without emptying shows.
        displayShows = (ArrayList<String>) shows.clone();
    }

    @Override
    public void returnServiceResponse() {
        // Only signals the handler; the message carries no data.
        h.sendEmptyMessage(0);
    }

    /**
     * Loads the full show list in the background; onPreExecute and onPostExecute touch views on
     * the main thread.
     */
    public class CreateShowList extends AsyncTask<Context, Void, ArrayList<String>> {
        private Context mContext;

        public CreateShowList(Context context) {
            mContext = context;
        }

        protected void onPreExecute() { // Show the updating layout while the database is not up to date
            // The updating layout shows only while the data is not current; onPostExecute restores
            // the default layout either way.
            if (!new DBUpdater(mContext, false).isUpdated()) {
                findViewById(R.id.updatingDBLayout).setVisibility(View.VISIBLE);
                findViewById(R.id.addShowLayout).setVisibility(View.GONE);
                findViewById(R.id.filterLayout).setVisibility(View.GONE);
            }
        }

        protected ArrayList<String> doInBackground(Context... contexts) {
            // Runs off the main thread with the context passed to execute, here the activity.
            return new DBUpdater(contexts[0], false).getDBData();
        }

        protected void onPostExecute(ArrayList<String> data) {
            // Return to default view layout
            findViewById(R.id.updatingDBLayout).setVisibility(View.GONE);
            findViewById(R.id.addShowLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.filterLayout).setVisibility(View.VISIBLE);

            // Update list with subscribed contents filtered out
            AddSubscription.shows = data;
            filterSubscribedShows();
            updateShowList();
        }
    }
}
