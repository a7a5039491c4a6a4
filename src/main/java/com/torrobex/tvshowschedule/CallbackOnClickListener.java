/*
 * No-op click and service-callback handler; subclasses, such as the left menu's row listener,
 * override onClick.
 */
package com.torrobex.tvshowschedule;

import android.view.View;

public class CallbackOnClickListener implements View.OnClickListener, Callback {
    SinopsisDownloader downloader;
    View vInner;

    @Override
    public void onClick(View view) {
    }

    @Override
    public void returnServiceResponse() {
    }
}
