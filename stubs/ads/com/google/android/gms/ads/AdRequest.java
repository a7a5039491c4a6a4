package com.google.android.gms.ads;

/**
 * Stand-in for the ad network's request, which no package registry serves: it carries nothing.
 */
public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
