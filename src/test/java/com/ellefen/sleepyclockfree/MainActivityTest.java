package com.ellefen.sleepyclockfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.view.View;
import android.widget.TextView;


import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.status_text)).getText().toString();
    }

    @Test
    public void homeScreenShowsWhetherThisWallpaperIsSet() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        View button = activity.findViewById(R.id.set_live_wallpaper_button);
        assertEquals(app.getString(R.string.click_below_button_and_set), status(activity));
        assertEquals(View.VISIBLE, button.getVisibility());
        AdView adView = (AdView) activity.findViewById(R.id.adView);
        assertTrue(adView.request != null && !adView.paused);

        shadowOf(app).grantPermissions(Manifest.permission.SET_WALLPAPER_COMPONENT);
        WallpaperManager.getInstance(app).setWallpaperComponent(new ComponentName(app, MainService.class));
        controller.pause();
        assertTrue(adView.paused);
        controller.resume();
        assertEquals(app.getString(R.string.wallpaper_is_set_currently), status(activity));
        assertEquals(View.GONE, button.getVisibility());
        assertFalse(adView.paused);
        controller.pause().stop().destroy();
        assertTrue(adView.destroyed);
    }
}
