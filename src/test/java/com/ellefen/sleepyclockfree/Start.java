/*
 * Prints what a user would first meet: it builds MainActivity from a launcher intent through full
 * setup and reports the status text and whether the set-wallpaper button shows. It then creates
 * MainService and prints the class of the engine its first onCreateEngine returns. It asserts
 * nothing, so it passes whenever none of these steps throws.
 */
package com.ellefen.sleepyclockfree;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as a phone would: the launcher opens the home screen, then the
 * system creates the wallpaper service and asks it for an engine. It prints what it sees.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity home = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        System.out.println("Home screen: " + ((TextView) home.findViewById(R.id.status_text)).getText());
        boolean shown = home.findViewById(R.id.set_live_wallpaper_button).getVisibility() == View.VISIBLE;
        System.out.println("Set live wallpaper button: " + (shown ? "shown" : "gone"));
        MainService service = Robolectric.buildService(MainService.class).create().get();
        // With no engine created before, this is the engine class a first request gets.
        System.out.println("Wallpaper engine: " + service.onCreateEngine().getClass().getSimpleName());
    }
}
