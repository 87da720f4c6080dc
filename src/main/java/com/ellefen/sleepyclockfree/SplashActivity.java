/*
 * Shows an interstitial ad at most once per 15 minutes, then returns a result to the screen that
 * started it. onCreate either finishes at once or loads the ad and starts a 12-second timer. A
 * loaded ad is shown and its time stored under "last_interstitial_shown"; a timeout or load
 * failure finishes with RESULT_OK. interstitialCanceled, set by the timer and by onPause, stops a
 * late-loading ad from showing on its own; onResume then shows it or finishes.
 */
package com.ellefen.sleepyclockfree;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity {
	private InterstitialAd interstitial;
    private Timer waitTimer;
    public static final int SPLASH_REQUEST = 1;
    private boolean interstitialCanceled = false;
    SharedPreferences sharedPreferences;
    /**
     * 15 minutes in milliseconds: 1000 × 60 × 15 = 900,000.
     */
    public static final int MIN_INTERSTITIAL_AD_INTERVAL = 1000 * 60 * 15;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.splash);
	
	// Prepare to load ad if needed.
	sharedPreferences = getSharedPreferences(MainActivity.SHARED_PREFS_NAME, MODE_PRIVATE);
	// When the interval has not passed, the screen closes at once with RESULT_OK, so the caller
	// carries on normally.
	if (checkLastInterstitialInterval()) {
		interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getString(R.string.admob_interstitial_id));
        interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				// Ignored after a timeout or pause. Otherwise the timer is cancelled so it does
				// not close the screen under the ad, and the show time is committed so the other
				// screens wait out the interval.
				if (!interstitialCanceled) {
					waitTimer.cancel();
				    interstitial.show();
				    SharedPreferences.Editor e = sharedPreferences.edit();
				    e.putLong("last_interstitial_shown", System.currentTimeMillis());
				    e.commit();
				}
			}

			@Override
			public void onAdFailedToLoad(int error) {
					finishSplash();
			}			
        });
        
        
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);

		// Activity will do nothing more than wait for the ad to load for a certain amount 
		// of time before returning.
		waitTimer = new Timer();
        // Timer tasks run on a background thread, so finishing the activity is handed to the UI
        // thread.
        waitTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				interstitialCanceled = true;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						finishSplash();
					}
				});
			}                
        }, 12000);
	} else {
		finishSplash();
	}
    }
    
    public boolean checkLastInterstitialInterval() {
    	boolean shouldShow = false;
		if (sharedPreferences != null) {
        	long lastShowTime = sharedPreferences.getLong("last_interstitial_shown", 0);
        	if (lastShowTime == 0 || (lastShowTime + MIN_INTERSTITIAL_AD_INTERVAL) < System.currentTimeMillis())
        		shouldShow = true;
		}
		return shouldShow;
    }

    @Override
    public void onPause() { 
        // Leaving the screen ends the wait; the next onResume decides from whether the ad has
        // loaded.
        if (waitTimer != null)
        	waitTimer.cancel();
        interstitialCanceled = true;
    	super.onPause();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
        // An ad that loaded while the screen was paused is shown now; otherwise a cancelled wait
        // finishes the screen.
        if (interstitial != null && interstitial.isLoaded()) {
        	interstitial.show();
        	sharedPreferences.edit().putLong("last_interstitial_shown", System.currentTimeMillis()).commit();
        } else if (interstitialCanceled) {
    		finishSplash();
    	}
    }
    
    private void finishSplash() {
	    setResult(RESULT_OK);
        finish();
    }
    
    @Override
    public void onBackPressed() {
        // RESULT_CANCELED makes the calling activity finish as well.
        setResult(RESULT_CANCELED);
        finish();
    }
}
