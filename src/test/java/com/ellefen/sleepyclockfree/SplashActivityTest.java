/*
 * Checks SplashActivity against the InterstitialAd class used here, whose load finishes
 * LOAD_TIME_MS after loadAd on the main looper and whose show() starts PlaceholderAdActivity. A
 * loaded ad is shown only while resumed, its time is stored as last_interstitial_shown, and the
 * splash returns RESULT_OK on the resume after the ad. A failed load returns OK without showing
 * anything, back returns CANCELED, and a recent interstitial returns OK at once without creating
 * an ad.
 */
package com.ellefen.sleepyclockfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.PlaceholderAdActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * 0 when no time was stored.
     */
    private static long lastShown() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
                .getLong("last_interstitial_shown", 0);
    }

    @Test
    public void loadedInterstitialIsShownStoredAndReturnsOkAfterIt() {
        // Taken before setup, so the time stored when the ad is shown cannot be earlier.
        long before = System.currentTimeMillis();
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        // Nothing is shown before the load delay has passed.
        assertNull(shadowOf(splash).getNextStartedActivity());
        // Idling exactly LOAD_TIME_MS runs the posted load result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(InterstitialAd.LOAD_TIME_MS));
        assertEquals(PlaceholderAdActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(lastShown() >= before);
        // The splash waits while the ad is up; the pause and resume caused by the ad make it
        // finish with RESULT_OK.
        assertFalse(splash.isFinishing());
        controller.pause().resume();
        assertTrue(splash.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(splash).getResultCode());
    }

    @Test
    public void interstitialLoadedWhilePausedIsShownAndStoredOnResume() {
        long before = System.currentTimeMillis();
        // Paused right after setup, so the load finishes while the splash is in the background.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup().pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(InterstitialAd.LOAD_TIME_MS));
        // An ad that loads while paused is not shown until resume.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        controller.resume();
        assertEquals(PlaceholderAdActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(lastShown() >= before);
    }

    @Test
    public void failedLoadAndBackEndTheWait() {
        SplashActivity failed = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ((InterstitialAd) ReflectionHelpers.getField(failed, "interstitial")).setAdUnitId(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(InterstitialAd.LOAD_TIME_MS));
        assertTrue(failed.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(failed).getResultCode());
        assertNull(shadowOf(failed).getNextStartedActivity());
        // A failed load stores no time.
        assertEquals(0, lastShown());

        SplashActivity backed = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Back while waiting cancels the splash.
        backed.onBackPressed();
        assertTrue(backed.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(backed).getResultCode());
    }

    @Test
    public void recentInterstitialReturnsAtOnce() {
        MainActivityTest.interstitialShownAt(System.currentTimeMillis());
        // create() alone is enough, because the choice to return at once is made in onCreate.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        assertTrue(splash.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(splash).getResultCode());
        // The interstitial field is never set when the splash returns at once.
        assertNull(ReflectionHelpers.getField(splash, "interstitial"));
    }
}
