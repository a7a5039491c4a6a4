/*
 * Hides the given ad banner as soon as the listener is built and shows it only once an ad has
 * loaded, so an empty banner takes no space.
 */
package com.torrobex.tvshowschedule;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

public class GoogleAdListener extends AdListener{
    private Context _context;
    private AdView _adView;

    public GoogleAdListener(Context context, AdView adView){
        _context = context;
        _adView = adView;
        adView.setVisibility(View.GONE);
    }

    @Override
    public void onAdLoaded(){
        //Show view
        _adView.setVisibility(View.VISIBLE);
    }
}
