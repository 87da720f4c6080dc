/*
 * Drives SettingsActivity to check its enter and exit animations and its banner request. It also
 * checks that its preference list writes into the MainActivity prefs file the wallpaper service
 * reads, that Up returns to MainActivity with CLEAR_TOP, and that a cancelled splash finishes it
 * as it does MainActivity.
 */
package com.ellefen.sleepyclockfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @SuppressWarnings("deprecation")
    @Test
    public void settingsAreWrittenToTheFileTheWallpaperReadsAndUpReturnsHome() {
        // A fresh interstitial time keeps the splash from starting here.
        MainActivityTest.interstitialShownAt(System.currentTimeMillis());
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        assertEquals(R.anim.slide_left_in, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        assertTrue(((AdView) activity.findViewById(R.id.adView)).request != null);
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        ListView list = activity.getListView();
        // Item 0 is the double-tap checkbox, on by default; clicking it stores false.
        assertTrue(((CheckBoxPreference) list.getAdapter().getItem(0)).isChecked());
        list.performItemClick(null, 0, 0);
        assertFalse(prefs.getBoolean("general_double_tap_to_open", true));
        // Item 1 opens the FPS level choices as a dialog.
        list.performItemClick(null, 1, 1);

        AlertDialog levels = ShadowAlertDialog.getLatestAlertDialog();
        // Picking the third entry must store "3"; the "2" below is only the fallback used if
        // nothing was written.
        shadowOf(levels).clickOnItem(2);
        levels.dismiss(); // the dismiss that the list posts to the dialog's next frame
        // Idling runs the posted work, so the choice is saved before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3", prefs.getString("performance_fps_level", "2"));

        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP alone, without NEW_TASK, reuses a MainActivity already in the task and removes
        // the settings screen above it.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, up.getFlags());
        controller.pause();
        // Pausing sets the leaving transition: fade in for the screen below and slide right out
        // for settings.
        assertEquals(R.anim.fade_in, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.slide_right_out, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void splashStartsOnResumeAndCancelFinishesSettings() {
        // Time 0 makes the splash due on the first resume.
        MainActivityTest.interstitialShownAt(0);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Intent splash = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(SplashActivity.SPLASH_REQUEST, MainActivityTest.splashRequest(activity));
        shadowOf(activity).receiveResult(splash, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }
}
