/*
 * Runs a forced show-list download through DBUpdater, skipping the monthly check, then calls the
 * callback whether or not the download failed.
 */
package com.torrobex.tvshowschedule;

import android.content.Context;

public class ForcedUpdater implements Runnable {
    Context context;
    Callback callback;

    public ForcedUpdater(Context context, Callback callback){
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run(){
        DBUpdater dbUpdater = new DBUpdater(context, true);
        dbUpdater.update();
        callback.returnServiceResponse();
    }
}
