// Stand-in for the ad service's interstitial (the ad service is not rebuilt). A request loads
// when an ad unit id is set and fails without one; the listener hears of it on the main thread
// LOAD_TIME_MS later, never inside loadAd. show() opens PlaceholderAdActivity once per load.
package com.google.android.gms.ads;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class InterstitialAd {
    public static final long LOAD_TIME_MS = 500;
    private static final int ERROR_NO_AD_UNIT_ID = 1;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reads the ad unit id only when the delayed load runs and then fails through the
                // listener; the real InterstitialAd throws IllegalStateException from loadAd when
                // no id is set.
                loaded = !TextUtils.isEmpty(adUnitId);
                if (adListener == null)
                    return;
                if (loaded)
                    adListener.onAdLoaded();
                else
                    adListener.onAdFailedToLoad(ERROR_NO_AD_UNIT_ID);
            }
        }, LOAD_TIME_MS);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded)
            return;
        loaded = false;
        context.startActivity(new Intent(context, PlaceholderAdActivity.class));
    }
}
