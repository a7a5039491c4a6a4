package com.torrobex.tvshowschedule;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Scanner;

/**
 * Writes pastShows, todayShows and futureShows from the subscribed shows; todayShows starts with
 * the day of month it was built for.
 */
public class CalendarUpdater {
    private boolean forcedUpdate;
    private Context context;
    private String location;

    public CalendarUpdater(boolean forcedUpdate, Context context, String location) {
        this.forcedUpdate = forcedUpdate;
        this.context = context;
        this.location = location;
    }

    // Checks if shows need to be updated for the current day or not
    public boolean isUpdated() {
        boolean isOutDated = true;

        try {
            FileInputStream fis = context.openFileInput("todayShows");
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));

            // Only the day of month is compared, so a file from the same day number in another
            // month counts as current.
            int dayOfMonth = Integer.parseInt(br.readLine());
            isOutDated = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) != dayOfMonth;

            br.close();
            fis.close();
        } catch (Exception e) {
            // A missing or malformed file counts as outdated.
            isOutDated = true;
        }

        return !isOutDated;
    }

    // Updates the files containing schedule data
    public int update() {
        // Rebuilds when the file is stale, Main.isUpdated is false, or the update is forced;
        // otherwise existing files stay.
        if (!isUpdated() || !Main.isUpdated || this.forcedUpdate) { // Update schedule if data does not exist or is for wrong day
            // Delete old files
            try {
                context.deleteFile("todayShows");
                context.deleteFile("pastShows");
                context.deleteFile("futureShows");
            } catch (Exception ignored) {
            }

            ArrayList<ShowSubscription> subscriptions = getSubscriptions();
            ArrayList<String> data = new ArrayList();

            // Iterate through shows adding shows from each to total array
            for (int i = 0; i < subscriptions.size(); i++) {
                ShowData showData = new ShowData(subscriptions.get(i), context, location);
                showData.getData();
                data.addAll(showData.data);
            }

            //Sort data and get indexes to split by
            Collections.sort(data, new StringComparator());
            int[] currentIndexes = getTimeIndex(data); // [0] holds the starting index for the current day, [1] the end index + 1
            // Stays at the end of the list when fewer than 20 entries follow the current range.
            int tomorrowIndex = data.size();
            int yesterdayIndex;

            //Shift indexes by 20 to include past and future preview shows
            if (currentIndexes[0] >= 20)
                yesterdayIndex = currentIndexes[0] - 20;
            else
                yesterdayIndex = 0;
            // Up to 20 entries either side: range 25..40 in 100 entries gives past 5..25 and
            // future 40..60; with 50 entries future runs 40..50.
            if (currentIndexes[1] <= data.size() - 20)
                tomorrowIndex = currentIndexes[1] + 20;

            //Create data sets
            String[] todayShows = new String[currentIndexes[1] - currentIndexes[0]];
            // Any of the three copies may be empty.
            System.arraycopy(data.toArray(new String[data.size()]), currentIndexes[0],
                    todayShows, 0, currentIndexes[1] - currentIndexes[0]);

            String[] tomorrowShows = new String[tomorrowIndex - currentIndexes[1]];
            System.arraycopy(data.toArray(new String[data.size()]), currentIndexes[1],
                    tomorrowShows, 0, tomorrowIndex - currentIndexes[1]);

            String[] yesterdayShows = new String[currentIndexes[0] - yesterdayIndex];
            System.arraycopy(data.toArray(new String[data.size()]), yesterdayIndex,
                    yesterdayShows, 0, currentIndexes[0] - yesterdayIndex);

            // Old files were deleted above, so a failure before todayShows is written leaves
            // isUpdated false next time.
            try { // Write yesterday shows to file
                FileOutputStream fos = context.openFileOutput("pastShows", Context.MODE_PRIVATE);
                for (int i = 0; i < yesterdayShows.length; i++) {
                    fos.write((yesterdayShows[i] + "\n").getBytes());
                }
                fos.close();

                //Write today's shows to file (with date)
                fos = context.openFileOutput("todayShows", Context.MODE_PRIVATE);
                // Written first because isUpdated reads this line back as the date.
                fos.write(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + "\n").getBytes());
                for (int i = 0; i < todayShows.length; i++) {
                    fos.write((todayShows[i] + "\n").getBytes());
                }
                fos.close();

                //Write tomorrow's shows to file
                fos = context.openFileOutput("futureShows", Context.MODE_PRIVATE);
                for (int i = 0; i < tomorrowShows.length; i++) {
                    fos.write((tomorrowShows[i] + "\n").getBytes());
                }
                fos.close();
            } catch (Exception e) {
            }
        }

        // Recounted from the file, returned whether or not a rebuild happened.
        return getSubscriptions().size(); // Returns total number of subscriptions
    }

    /**
     * One ShowSubscription per line; a missing file gives an empty list, and a bad line stops
     * reading but keeps earlier ones.
     */
    public ArrayList<ShowSubscription> getSubscriptions() {
        ArrayList<ShowSubscription> subscriptions = new ArrayList<ShowSubscription>();

        try { // Try to read file
            FileInputStream fis = context.openFileInput("UserSubscriptions");
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            String line;

            while ((line = br.readLine()) != null) { // Loop through items in file
                subscriptions.add(new ShowSubscription(line)); // Add subscription to Array List
            }
            br.close();
        } catch (Exception e) {
        }

        return subscriptions;
    }

    // Method to get the indexes for the first and last +1 airing on the current day
    public int[] getTimeIndex(List<String> data) {
        Calendar c = Calendar.getInstance();
        GregorianCalendar g = new GregorianCalendar(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        Date currentDate = new Date(g.getTimeInMillis());
        int[] indexes = {0, 0}; // First and last + 1 indexes for a given day

        //Loop through airings and determine index when they happen on the current date
        for (int i = 0; i < data.size(); i++) {
            Scanner sc = new Scanner(data.get(i));
            sc.useDelimiter("_");
            // Each entry must begin with a millisecond timestamp followed by "_", or nextLong
            // throws.
            Long milliseconds = sc.nextLong();
            Date showDate = new Date(milliseconds);

            // For shows before specified date
            if (showDate.before(currentDate)) {
                // Both advance together so the end index never falls below the start.
                indexes[0]++;
                indexes[1]++;
            }
            // For shows after specified date
            else if (showDate.after(currentDate)) {
                indexes[1] = i;
                sc.close();
                return indexes; // Exit method when current date changes
            }
            // For shows on specified date
            else {
                indexes[1] = i + 1;
            }

            sc.close();
        }

        return indexes;
    }
}
