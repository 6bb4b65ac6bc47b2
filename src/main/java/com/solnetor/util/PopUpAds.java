package com.solnetor.util;

import android.content.Context;

/**
 * The step before an item opens, where the app would show an interstitial ad. Ad services are not
 * part of this project, so no ad shows: the tap goes straight on to the listener.
 */
public class PopUpAds {

    public static void showInterstitialAds(Context context, int position, RvOnClickListener listener) {
        if (listener != null) {
            listener.onItemClick(position);
        }
    }
}
