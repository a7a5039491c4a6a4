/*
 * Builds a default ad request and loads it into the given banner view.
 */
package com.torrobex.tvshowschedule;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AdManagement {

    public static void requestGoogleAd(AdView adView) {
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }
}
