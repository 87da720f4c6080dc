/*
 * Preference screen for the wallpaper, shown with a banner ad and slide transitions; its values go
 * to the shared "Preferences" file that the wallpaper engine listens to. Resume and result
 * handling repeat MainActivity's. It starts SplashActivity once the 15-minute interstitial
 * interval has passed, skips that on the resume right after the splash returns, and finishes if
 * the splash was cancelled. Any action bar item leads back to MainActivity.
 */
package com.ellefen.sleepyclockfree;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class SettingsActivity extends SherlockPreferenceActivity {
	AdView adView;
	SharedPreferences sharedPreferences;
	
	boolean splashShown;
	
    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_left_in, R.anim.fade_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.settings);
        // Must come before addPreferencesFromResource so the inflated preferences read and write
        // the shared file instead of the default one.
        getPreferenceManager().setSharedPreferencesName(MainActivity.SHARED_PREFS_NAME);
        addPreferencesFromResource(R.xml.settings);
        sharedPreferences = getSharedPreferences(MainActivity.SHARED_PREFS_NAME, MODE_PRIVATE);
        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);        
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      switch(requestCode) {
      case SplashActivity.SPLASH_REQUEST:
          splashShown = true;
    	  if (resultCode != RESULT_OK)
    		  finish();
          break;
      }
    }

    @Override
    protected void onPause() {
		adView.pause();
        super.onPause();
        // Called after super.onPause so the slide-out animation replaces the default one as this
        // screen leaves.
        overridePendingTransition(R.anim.fade_in, R.anim.slide_right_out);
    }

    @Override
    public void onResume() {
    	super.onResume();
    	adView.resume();
		// On return from the splash, onActivityResult has already set splashShown, so the splash
		// is not relaunched straight away.
		if (!splashShown && checkLastInterstitialInterval()) 
			try {
				startActivityForResult(new Intent(this, SplashActivity.class), SplashActivity.SPLASH_REQUEST);
			} catch (Exception ignored) {
			}
		splashShown = false;
    }
    
    @Override
    public void onDestroy() {
    	adView.destroy();
    	super.onDestroy();
    }


    /**
     * Same rule as MainActivity: true if nothing is recorded or the last show was more than
     * 900,000 ms ago; false without preferences.
     */
    public boolean checkLastInterstitialInterval() {
    	boolean shouldShow = false;
		if (sharedPreferences != null) {
        	long lastShowTime = sharedPreferences.getLong("last_interstitial_shown", 0);
        	if (lastShowTime == 0 || (lastShowTime + SplashActivity.MIN_INTERSTITIAL_AD_INTERVAL) < System.currentTimeMillis())
        		shouldShow = true;
		}
		return shouldShow;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home/up button is enabled, so every item goes back. FLAG_ACTIVITY_CLEAR_TOP
        // finishes the activities above an existing MainActivity instead of stacking a new one.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            startActivity(intent);
        } catch (Exception ignored) {
        }
        return true;
    }
    
}
