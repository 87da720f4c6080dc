/*
 * Drives MainActivity through Robolectric lifecycles to check several behaviours: its status text
 * and set-wallpaper button before and after MainService becomes the wallpaper, and the banner's
 * load, pause, resume and destroy as recorded on the AdView fields. It also checks the live
 * wallpaper chooser intent and its failure toast, the settings menu item, and when a splash is
 * started for result. Tests that are not about the splash first store a current
 * last_interstitial_shown through interstitialShownAt, so no splash starts on resume.
 */
package com.ellefen.sleepyclockfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The Robolectric application whose strings, permissions and started-activity queue the tests
     * read.
     */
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
        // request and paused are plain fields on this AdView, so this checks that setup called
        // loadAd and left the banner running.
        assertTrue(adView.request != null && !adView.paused);

        // setWallpaperComponent requires SET_WALLPAPER_COMPONENT, so it is granted before
        // MainService is made the current wallpaper.
        shadowOf(app).grantPermissions(Manifest.permission.SET_WALLPAPER_COMPONENT);
        WallpaperManager.getInstance(app).setWallpaperComponent(new ComponentName(app, MainService.class));
        // The new status is checked only after a pause and resume, which is when the activity is
        // expected to read the wallpaper state again.
        controller.pause();
        assertTrue(adView.paused);
        controller.resume();
        assertEquals(app.getString(R.string.wallpaper_is_set_currently), status(activity));
        assertEquals(View.GONE, button.getVisibility());
        assertFalse(adView.paused);
        // Tearing the activity all the way down must pass destroy on to the banner.
        controller.pause().stop().destroy();
        assertTrue(adView.destroyed);
    }

    /**
     * Writes last_interstitial_shown into the prefs file that MainActivity and SplashActivity read
     * to decide whether a splash is due. commit writes synchronously, so the value is in place
     * before the next activity is built. The current time keeps the splash away, while 0 makes it
     * due.
     */
    static void interstitialShownAt(long time) {
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putLong("last_interstitial_shown", time).commit();
    }

    @Test
    public void buttonOpensThisWallpapersPreviewOrToastsWhenNoneCanTakeIt() {
        interstitialShownAt(System.currentTimeMillis());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.set_live_wallpaper_button).performClick();
        // The first click must start the live wallpaper chooser aimed at MainService through the
        // component extra.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
        assertEquals(new ComponentName(app, MainService.class),
                intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));

        // checkActivities(true) makes Robolectric throw ActivityNotFoundException for intents that
        // no activity resolves, so the second click takes the path where the chooser cannot start
        // and a toast names the app.
        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.set_live_wallpaper_button).performClick();
        assertEquals(app.getString(R.string.failed_to_start_live_wallpaper_chooser, app.getString(R.string.app_name)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsMenuItemOpensSettings() {
        interstitialShownAt(System.currentTimeMillis());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Returns the request code of the splash started on the last resume, or -1. */
    static int splashRequest(Activity activity) {
        // Pops the next intent started for result, so each call sees only what was started since
        // the previous call; a started activity other than the splash fails the class check.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started == null)
            return -1;
        assertEquals(SplashActivity.class.getName(), started.intent.getComponent().getClassName());
        return started.requestCode;
    }

    @Test
    public void splashStartsOnResumeWhenNoneWasShownInTheLast15Minutes() {
        long now = System.currentTimeMillis();
        // Three cases: never shown (0), shown 1000 ms beyond the minimum interval ago, and shown
        // 60000 ms ago. The first two expect SPLASH_REQUEST and the last -1, so that last case
        // relies on the interval being longer than one minute.
        long[] shownAt = {0, now - SplashActivity.MIN_INTERSTITIAL_AD_INTERVAL - 1000, now - 60000};
        int[] expected = {SplashActivity.SPLASH_REQUEST, SplashActivity.SPLASH_REQUEST, -1};
        for (int i = 0; i < shownAt.length; i++) {
            interstitialShownAt(shownAt[i]);
            // Each case builds a fresh activity, because the splash decision is made on the resume
            // that setup performs.
            assertEquals(expected[i], splashRequest(Robolectric.buildActivity(MainActivity.class).setup().get()));
        }
    }

    @Test
    public void splashResultSkipsOneRelaunchAndCancelFinishes() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // peek leaves the intent in the queue so splashRequest can still pop and check it; the
        // same intent is later handed back as the source of each result.
        Intent splash = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(SplashActivity.SPLASH_REQUEST, splashRequest(activity));
        // RESULT_OK makes only the next resume skip the splash; the second pause and resume start
        // it again.
        shadowOf(activity).receiveResult(splash, Activity.RESULT_OK, null);
        controller.pause().resume();
        assertEquals(-1, splashRequest(activity));
        assertFalse(activity.isFinishing());
        controller.pause().resume();
        assertEquals(SplashActivity.SPLASH_REQUEST, splashRequest(activity));
        // A cancelled splash finishes MainActivity itself.
        shadowOf(activity).receiveResult(splash, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }
}
