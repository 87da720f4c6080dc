/*
 * Builds MainService under Robolectric and plays the system's part for its engines by reflection
 * on WallpaperService internals, then checks what the service sends to Unity. Those messages are
 * logged under UnityPlayer.LOG_TAG, and unity() reads them back and clears them. engine() must
 * come before any other callback on an engine, since it attaches the wrapper and calls onCreate;
 * runningWallpaper then adds the surface. The tests cover which engine each request gets, the
 * preview notice's layout and redraw timing, visibility, offsets, settings, touch forwarding,
 * double taps and simulated flings.
 */
package com.ellefen.sleepyclockfree;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService.Engine;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.mirage.livewallpaper.glLibrary.GLES20Unity;
import com.mirage.livewallpaper.glLibrary.GLWallpaperService;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Does the system's part for each engine: attaches it as a preview or not, then calls it back. */
@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
    /**
     * Every test gets a fresh service that is already created, so the first log read in a test
     * also holds what onCreate sent.
     */
    private final ServiceController<MainService> controller = Robolectric.buildService(MainService.class).create();
    private final MainService service = controller.get();

    private Engine engine(boolean preview) throws Exception {
        Engine engine = service.onCreateEngine();
        // Picks the hidden IWallpaperEngineWrapper constructor by its parameter count of 12; the
        // arguments on the next line must follow that constructor's parameter order.
        Constructor<?> wrap = Arrays.stream(Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper")
                .getDeclaredConstructors()).filter(c -> c.getParameterCount() == 12).findFirst().get();
        wrap.setAccessible(true);
        // Only the preview flag differs between the engines built here; it is what the engine's
        // isPreview later reports through the wrapper.
        Object wrapper = wrap.newInstance(service, service, null, null, 0, preview, 480, 800, new Rect(), 0, 1, null);
        // The wrapper queues the system's attach, which needs a real connection: drop it.
        ((Handler) ReflectionHelpers.getField(ReflectionHelpers.getField(wrapper, "mCaller"), "mH")).removeCallbacksAndMessages(null);
        // Setting mIWallpaperEngine by hand links the engine to its wrapper as attach would, so
        // that framework reads through it, such as isPreview, work.
        ReflectionHelpers.setField(engine, "mIWallpaperEngine", wrapper);
        // onCreate is called directly in place of the attach that was dropped.
        engine.onCreate(engine.getSurfaceHolder());
        return engine;
    }

    private Engine runningWallpaper() throws Exception {
        Engine wallpaper = engine(false);
        // With this surface created, preview requests get a NoPreviewEngine until this engine is
        // destroyed, as the first test checks.
        wallpaper.onSurfaceCreated(wallpaper.getSurfaceHolder());
        return wallpaper;
    }

    private static void visible(Engine engine, boolean visible) {
        // mReportedVisible is set first because Engine.isVisible() returns it, so isVisible agrees
        // with the value passed to onVisibilityChanged.
        ReflectionHelpers.setField(engine, "mReportedVisible", visible);
        engine.onVisibilityChanged(visible);
    }

    /** The system hands an engine touches only once it has turned them on. */
    private static void touch(Engine engine, long time, int action, float x) {
        // Fails at once if the engine never turned touch events on, since the framework would then
        // not deliver them.
        int flags = ReflectionHelpers.getField(engine, "mWindowFlags");
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // Down time is fixed at 1000 and event time is 1000 plus time, so the times passed in are
        // milliseconds into one gesture; y is always 400.
        engine.onTouchEvent(MotionEvent.obtain(1000, 1000 + time, action, x, 400, 0));
    }

    private static void doubleTap(Engine engine) {
        // Sends down at 0, up at 50, up at 150 and down at 200 ms at x 200; the second down is the
        // one GestureDetector can report as a double tap.
        for (int time : new int[] {0, 50, 150, 200})
            touch(engine, time, time % 100 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 200);
    }

    private static void fling(Engine engine, float fromX, float toX) {
        touch(engine, 0, MotionEvent.ACTION_DOWN, fromX);
        for (int step = 1; step <= 4; step++)
            touch(engine, step * 10, step < 4 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, fromX + (toX - fromX) * step / 4);
    }

    /** What the app told the Unity player, starting with the prefix, since the last call. */
    private static List<String> unity(String prefix) {
        // Keeps the messages that start with prefix and then clears the whole log, so messages
        // that don't match are dropped too; unity("") therefore discards everything logged so far.
        List<String> calls = ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG).stream()
                .map(item -> item.msg).filter(msg -> msg.startsWith(prefix)).collect(Collectors.toList());
        ShadowLog.clear();
        return calls;
    }

    private void setPreference(String key, Object value) {
        // Writes to the prefs file the activities use, committing at once; only Boolean and String
        // values are handled, and any other type fails the cast.
        android.content.SharedPreferences.Editor editor = service.getSharedPreferences(MainActivity.SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit();
        (value instanceof Boolean ? editor.putBoolean(key, (Boolean) value) : editor.putString(key, (String) value)).commit();
    }

    private static Intent startedActivity() {
        // Pops the next intent from the application's started-activity queue; null means nothing
        // was started since the last pop.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void serviceGivesOneGlEngineThenNoticesUntilItIsDestroyed() throws Exception {
        assertEquals(asList("create"), unity(""));
        // renderer is a private field read by reflection; it keeps the GLES version it was built
        // with, expected to be 2.
        GLES20Unity renderer = ReflectionHelpers.getField(service, "renderer");
        assertEquals(2, renderer.unityGlesVersion);
        Engine preview = engine(true);
        // The first preview, with no wallpaper running, gets a GL engine bound to the service's
        // single renderer.
        assertEquals(renderer, ((GLWallpaperService.GLEngine) preview).glRenderer);
        preview.onSurfaceCreated(preview.getSurfaceHolder());
        preview.onDestroy();
        Engine wallpaper = runningWallpaper();
        assertTrue(wallpaper instanceof MainService.WallpaperEngine);
        // While a wallpaper runs, a preview gets the notice engine instead of a second GL engine.
        assertTrue(engine(true) instanceof MainService.NoPreviewEngine);
        wallpaper.onDestroy();
        // Once the running wallpaper is destroyed, previews get the GL engine again.
        assertTrue(engine(true) instanceof MainService.WallpaperEngine);
        controller.destroy();
        // contains rather than equals, since other messages may be logged with quit.
        assertTrue(unity("").contains("quit"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void noticeIsFittedCentredAndRedrawnWhileVisible() throws Exception {
        runningWallpaper();
        MainService.NoPreviewEngine notice = (MainService.NoPreviewEngine) engine(true);
        RectF bounds = new RectF();
        for (int[] size : new int[][] {{800, 480}, {480, 800}}) {
            notice.onSurfaceChanged(notice.getSurfaceHolder(), 0, size[0], size[1]);
            notice.stringPath.computeBounds(bounds, true);
            // Landscape 800x480 needs a text width between 240 and 480 px; portrait 480x800 needs
            // between 144 and 432 px.
            assertTrue(bounds.toString(), bounds.width() > size[0] * 0.3f && bounds.width() < size[0] * (size[0] > size[1] ? 0.6f : 0.9f));
            // The centre must lie within 2% of the width and 5% of the height, for example 240 ±
            // 9.6 and 400 ± 40 in portrait.
            assertEquals(size[0] / 2f, bounds.centerX(), size[0] * 0.02f);
            assertEquals(size[1] / 2f, bounds.centerY(), size[1] * 0.05f);
        }
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        notice.drawNoPreviewText(new Canvas(bitmap));
        int[] pixels = new int[480 * 800];
        bitmap.getPixels(pixels, 0, 480, 0, 0, 480, 800);
        // At least one pure white pixel shows the text was drawn in white.
        assertTrue(Arrays.stream(pixels).anyMatch(pixel -> pixel == Color.WHITE));
        RectF kept = new RectF();
        // A zero width must leave the last layout alone, so the path keeps the bounds of the
        // 480x800 pass.
        notice.onSurfaceChanged(notice.getSurfaceHolder(), 0, 0, 800);
        notice.stringPath.computeBounds(kept, true);
        assertEquals(bounds, kept);

        Looper looper = Looper.getMainLooper();
        visible(notice, true);
        // After 40 ms of idling while visible, a redraw is still due 40 ms ahead, so the notice
        // keeps redrawing every 40 ms while it is visible.
        shadowOf(looper).idleFor(Duration.ofMillis(40));
        assertEquals(SystemClock.uptimeMillis() + 40, shadowOf(looper).getNextScheduledTaskTime().toMillis());
        visible(notice, false);
        // Duration.ZERO means nothing is left on the main looper, so hiding the notice drops the
        // pending redraw.
        assertEquals(Duration.ZERO, shadowOf(looper).getNextScheduledTaskTime());
    }

    @Test
    public void engineFollowsVisibilityOffsetsSettingsAndTouches() throws Exception {
        Engine wallpaper = runningWallpaper();
        // Discards what creating the engine and its surface sent.
        unity("");
        visible(wallpaper, true);
        visible(wallpaper, false);
        // Each visibility change maps to one Unity message, resume and then pause.
        assertEquals(asList("resume", "pause"), unity(""));
        for (float xOffset : new float[] {0.5f, 0.5f, 0.75f, 0.75f})
            wallpaper.onOffsetsChanged(xOffset, 0, 0.25f, 0, 0, 0);
        assertEquals(asList("Main Camera.SetCamOffset(0.75)", "Main Camera.SetCamOffset(0.75)"), unity(""));
        Engine preview = engine(true);
        for (float xOffset : new float[] {0.5f, 0.75f, 1f})
            preview.onOffsetsChanged(xOffset, 0, 0.25f, 0, 0, 0);
        // A preview engine sends no camera offsets at all.
        assertEquals(asList(), unity("Main Camera.SetCam"));
        setPreference("performance_fps_level", "3");
        // Changing performance_fps_level reaches Unity as SetFPSLevel with the stored string.
        assertTrue(unity("").contains("Main Camera.SetFPSLevel(3)"));
        touch(wallpaper, 0, MotionEvent.ACTION_DOWN, 200);
        // Touches are passed on with their action code; ACTION_DOWN is 0, so the message reads
        // "touch 0".
        assertEquals(asList("touch " + MotionEvent.ACTION_DOWN), unity(""));
    }

    @Test
    public void doubleTapOpensHomeOnlyFromTheRunningWallpaperWhileEnabled() throws Exception {
        // Double taps on a preview engine open nothing.
        doubleTap(engine(true));
        assertNull(startedActivity());
        Engine wallpaper = runningWallpaper();
        doubleTap(wallpaper);
        Intent home = startedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // NEW_TASK is needed to start an activity from a service's context; with CLEAR_TASK the
        // home screen starts in a fresh task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
        // The change reaches the running engine without recreating it.
        setPreference("general_double_tap_to_open", false);
        doubleTap(wallpaper);
        assertNull(startedActivity());
    }

    @Test
    public void flingsMoveTheSimulatedOffsetUntilTheLauncherScrolls() throws Exception {
        Engine wallpaper = engine(false);
        // From 0.5, three left flings give 0.75, 1.0 and 1.0 again (clamped but still sent), and a
        // right fling gives 0.75. The short 200 to 220 fling is expected to send nothing.
        float[][] flings = {{400, 100}, {400, 100}, {400, 100}, {100, 400}, {200, 220}};
        for (float[] fromTo : flings)
            fling(wallpaper, fromTo[0], fromTo[1]);
        // The regex keeps only the text inside the parentheses, so "Main
        // Camera.SetCamOffset(0.75)" becomes "0.75".
        assertEquals(asList("0.75", "1.0", "1.0", "0.75"), unity("Main Camera.SetCamOffset").stream()
                .map(call -> call.replaceAll(".*\\((.*)\\)", "$1")).collect(Collectors.toList()));
        // Two differing launcher offsets show that the launcher scrolls the wallpaper itself;
        // after that, a fling must send nothing to the camera.
        wallpaper.onOffsetsChanged(0.25f, 0, 0.25f, 0, 0, 0);
        wallpaper.onOffsetsChanged(0.5f, 0, 0.25f, 0, 0, 0);
        unity("");
        fling(wallpaper, 400, 100);
        assertEquals(asList(), unity("Main Camera"));
    }
}
