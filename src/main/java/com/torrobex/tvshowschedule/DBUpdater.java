package com.torrobex.tvshowschedule;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Scanner;

/**
 * Builds the sorted, de-duplicated show name list. It reads the cached ShowsDB file, or downloads
 * and rebuilds it when the cache is stale or a refresh is forced.
 */
public class DBUpdater {
    public boolean updateFailed = false;
    Context context;
    private boolean forcedUpdate = false;
    ArrayList<String> showList = new ArrayList<String>();

    public DBUpdater(Context context, boolean forceUpdate){
        this.context = context;
        this.forcedUpdate = forceUpdate;
    }

    //Method to check if database is already updated, this action is done max 1 time a month (so when month value does not match)
    public boolean isUpdated(){
        boolean result = false;
        // Months are counted with their year, so the same month of another year does not match
        int currentMonth = Calendar.getInstance().get(Calendar.YEAR) * 12 + Calendar.getInstance().get(Calendar.MONTH);
        try {
            FileInputStream fis = context.openFileInput("ShowsDB");
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            //Get month info from database file
            String monthStr = reader.readLine();
            reader.close();
            //Compare actual month with db month
            if(currentMonth == Integer.parseInt(monthStr))
                result = true;
        }catch(Exception e){
            //DB File does not exist
            result = false;
        }
        return result;
    }

    public void update(){
        // forcedUpdate bypasses a valid cache and always downloads.
        if(isUpdated() && forcedUpdate == false){
            //Open archive ShowsDB and use it as data source for spinner
            try {
                FileInputStream fis = context.openFileInput("ShowsDB");
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                // ShowsDB layout: a month line, then pairs of lines holding the show name and show
                // code.
                String line = reader.readLine(); //Read month info
                while((line = reader.readLine()) != null ) {
                    //line is show name
                    showList.add(line);
                    line = reader.readLine(); //next line is show code, not used here

                }
                reader.close();
                //Remove duplicities
                HashSet hs = new HashSet(showList);
                ArrayList<String> a = new ArrayList<String>(hs);
                Collections.sort(a);
                showList = a;
            }catch (Exception e) {
            }
        }else{
            try{
                String line, showName, showCode;
                // Reused for every row. Only fields 0–6 are read.
                String[] splitArray = new String[7]; //Each row is read as 7 comma separated fields
                //Download fresh data, it is not possible if user is not connected to internet
                URL url = new URL(context.getSharedPreferences("TVShowSchedule", Context.MODE_PRIVATE).getString("guideServer", "https://epguides.com/") + "common/allshows.txt");

                HttpURLConnection connection = null;
                connection =(HttpURLConnection)url.openConnection();

                BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream(), "ISO-8859-1"));
                //Received data are stored in provisional file, then processed and copied to shows file
                FileOutputStream fos = context.openFileOutput("provDB", Context.MODE_PRIVATE);
                while ((line = br.readLine()) != null) {
                    fos.write((line + "\n").getBytes());
                }
                connection.disconnect();
                br.close();
                fos.close();

                //Open input and output buffers (reading provisional file) and output file (to write only valid mathches from received data)
                FileInputStream fis = context.openFileInput("provDB");
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                FileOutputStream fosres = context.openFileOutput("ShowsDB", Context.MODE_PRIVATE);
                //Add month to show file (last time database was generated)
                fosres.write((Calendar.getInstance().get(Calendar.YEAR) * 12 + Calendar.getInstance().get(Calendar.MONTH) + "\n").getBytes());
                //Process data
                while((line = reader.readLine()) != null ){
                    //Ignore empty lines
                    if(line.length() > 0){
                        //Split line by commas; a valid row has "_" in its 6th or 7th field
                        Scanner row = new Scanner(line);
                        row.useDelimiter(",");
                        if(row.hasNext()){
                            int i = 0;
                            for (i=0;i<splitArray.length;i++){  //Convert splits into array, then process string
                                // Missing fields of a short row are empty, so the row is skipped
                                splitArray[i] = row.hasNext() ? row.next() : "";
                            }
                            // "_" in field 5 means the quoted name had no comma. The code is then
                            // field 1.
                            if(splitArray[5].contains("_")) {
                                //Strip the surrounding quote chars from the name
                                showName = splitArray[0].substring(1, (splitArray[0].length() - 1));
                                showCode = splitArray[1];
                                showList.add(showName);
                                // Write result to file
                                fosres.write((showName + "\n" + showCode + "\n").getBytes());
                            }
                            else if(splitArray[6].contains("_")){
                                // The name held one comma, so it spans fields 0 and 1 and the code
                                // shifts to field 2. The comma is dropped: "Name, The" becomes
                                // "Name The".
                                showName = splitArray[0].substring(1) + splitArray[1].substring(0, splitArray[1].length() - 1);
                                showCode = splitArray[2];
                                showList.add(showName);
                                // Write result to file
                                fosres.write((showName + "\n" + showCode + "\n").getBytes());
                            }
                        }
                        row.close();
                    }
                }
                //Close files
                fosres.close();
                fis.close();
                reader.close();

                //Remove temporary file
                context.deleteFile("provDB");

                //Remove duplicities
                HashSet hs = new HashSet(showList);
                ArrayList<String> a = new ArrayList<String>(hs);
                Collections.sort(a);
                showList = a;
            }catch(Exception e){
                updateFailed = true;
                // The toast needs an Activity; the notification service's refresh has none. It is
                // posted to the UI thread because update() may run on a worker thread (see
                // ForcedUpdater).
                if (!(context instanceof Activity))
                    return;
                final Activity baseActivity = (Activity) context;
                baseActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(baseActivity, baseActivity.getResources().getString(R.string.noInternet), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Runs update() on every call, including network access when the cache is stale.
     */
    public ArrayList<String> getDBData(){
        update();
        return showList;
    }
}
