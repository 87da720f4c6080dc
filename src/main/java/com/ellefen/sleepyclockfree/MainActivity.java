/*
 * Shows whether this app's live wallpaper is the active one and offers a button that opens the
 * system wallpaper picker, alongside a banner ad and a settings menu entry. On each resume it
 * checks the current wallpaper's package and updates the status text and button. It may also start
 * SplashActivity for a result when the time since the last interstitial, stored in the shared
 * "Preferences" file, exceeds SplashActivity's interval. onActivityResult runs before the next
 * onResume, so the splashShown flag it sets stops that onResume from launching the splash again; a
 * cancelled splash closes this activity too.
 */
package com.ellefen.sleepyclockfree;

import android.annotation.TargetApi;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class MainActivity extends SherlockActivity implements View.OnClickListener {
	TextView statusText;
	Button setLiveWallpaperButton;
	/**
	 * Name of the preferences file used by this activity, SettingsActivity, SplashActivity and the
	 * wallpaper engine, so the ad timestamp and settings written by one are read by the others.
	 */
	public static final String SHARED_PREFS_NAME = "Preferences";
    SharedPreferences sharedPreferences;
	AdView adView;
	
	/**
	 * Set only when the splash returns and cleared at the end of onResume, so it suppresses
	 * exactly one relaunch.
	 */
	boolean splashShown;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        statusText = (TextView)findViewById(R.id.status_text);
        setLiveWallpaperButton = (Button)findViewById(R.id.set_live_wallpaper_button);
        setLiveWallpaperButton.setOnClickListener(this);
        sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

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
    	  // A back press in the splash returns RESULT_CANCELED, which closes this screen as well.
    	  if (resultCode != RESULT_OK)
    		  finish();
          break;
      }
    }

    /**
     * True when no interstitial has been recorded (stored 0) or the last one is more than 900,000
     * ms old; for a show at time T it returns false at T+600,000 and true at T+900,001. Returns
     * false if the preferences were not loaded.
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
    public void onResume() {
    	super.onResume();
    	boolean isActive = false;
        WallpaperManager wpManager = WallpaperManager.getInstance(this);
        WallpaperInfo wallpaperInfo = wpManager.getWallpaperInfo();
        // getWallpaperInfo returns null when a static image rather than a live wallpaper is set,
        // which counts as inactive.
        if (wallpaperInfo != null) {
	    	String wallpaperPackageName = wallpaperInfo.getPackageName();
	    	if (wallpaperPackageName.equals(getApplicationContext().getPackageName()))
	    		isActive = true;
        }
    	if (isActive) {
    		statusText.setText(R.string.wallpaper_is_set_currently);
    		setLiveWallpaperButton.setVisibility(View.GONE);
    	} else {
			// From API 16 the button opens this wallpaper's preview directly, so the text only
			// asks for a press; older versions need the user to pick it by app name from the
			// chooser.
			if (Build.VERSION.SDK_INT > 15) 
    			statusText.setText(R.string.click_below_button_and_set);
			else 
				statusText.setText(String.format(getString(R.string.click_below_button_and_select), getString(R.string.app_name)));
    		setLiveWallpaperButton.setVisibility(View.VISIBLE);
    	}

		adView.resume();
		if (!splashShown && checkLastInterstitialInterval()) 
			try {
				startActivityForResult(new Intent(this, SplashActivity.class), SplashActivity.SPLASH_REQUEST);
			} catch (Exception ignored) {
			}
		// Reset so that later resumes, for example after returning from Settings, can show the
		// splash again once the interval has passed.
		splashShown = false;
    }
    
    @Override
    public void onPause() {
		adView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
    	adView.destroy();
    	super.onDestroy();
    }

  
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.settings:
            try {
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
            } catch (Exception ignored) {                
            }
            return true;
        }
        return false;
    }
    
    @TargetApi(16)
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.set_live_wallpaper_button:
            try {
                Intent intent = new Intent();
                // ACTION_CHANGE_LIVE_WALLPAPER with EXTRA_LIVE_WALLPAPER_COMPONENT exists from API
                // 16; naming MainService makes the picker open straight on this wallpaper.
                if (Build.VERSION.SDK_INT > 15) {
                        intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
    		    		String packageName = MainService.class.getPackage().getName();
    		    		String className = MainService.class.getCanonicalName();
    		        	intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(packageName, className));
				} else {                        
                	intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
			    	Toast.makeText(this, String.format(getString(R.string.please_select_current_wallpaper_format), getString(R.string.app_name)),
			    	Toast.LENGTH_LONG).show();
                }
		    	startActivity(intent);
		    } catch (Exception e) {
		    	// Reached when starting the picker throws, for example when no activity on the
		    	// device handles the intent.
		    	Toast.makeText(this, String.format(getString(R.string.failed_to_start_live_wallpaper_chooser), getString(R.string.app_name)),
		    	Toast.LENGTH_LONG).show();
		    }
		    break;
        }
    }
}
