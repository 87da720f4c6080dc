package com.ellefen.sleepyclockfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperInfo;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.mirage.livewallpaper.glLibrary.GLES20Unity;
import com.mirage.livewallpaper.glLibrary.GLWallpaperService;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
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
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Does the system's part for each engine: attaches it as a preview or not, then calls it back. */
@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
    private final ServiceController<MainService> controller = Robolectric.buildService(MainService.class).create();
    private final MainService service = controller.get();

    private WallpaperService.Engine engine(boolean preview) throws Exception {
        WallpaperService.Engine engine = service.onCreateEngine();
        Object wrapper = ReflectionHelpers.callConstructor(
                Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper"),
                ClassParameter.from(WallpaperService.class, service), ClassParameter.from(WallpaperService.class, service),
                ClassParameter.from(Class.forName("android.service.wallpaper.IWallpaperConnection"), null),
                ClassParameter.from(IBinder.class, null), ClassParameter.from(int.class, 0),
                ClassParameter.from(boolean.class, preview), ClassParameter.from(int.class, 480),
                ClassParameter.from(int.class, 800), ClassParameter.from(Rect.class, new Rect()),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 1),
                ClassParameter.from(WallpaperInfo.class, null));
        // The wrapper queues the system's attach, which needs a real connection: drop it.
        ((Handler) ReflectionHelpers.getField(ReflectionHelpers.getField(wrapper, "mCaller"), "mH")).removeCallbacksAndMessages(null);
        ReflectionHelpers.setField(engine, "mIWallpaperEngine", wrapper);
        engine.onCreate(engine.getSurfaceHolder());
        return engine;
    }

    private static void visible(WallpaperService.Engine engine, boolean visible) {
        ReflectionHelpers.setField(engine, "mReportedVisible", visible);
        engine.onVisibilityChanged(visible);
    }

    /** The system hands an engine touches only once it has turned them on. */
    private static void touch(WallpaperService.Engine engine, long time, int action, float x) {
        int flags = ReflectionHelpers.getField(engine, "mWindowFlags");
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        engine.onTouchEvent(MotionEvent.obtain(1000, 1000 + time, action, x, 400, 0));
    }

    private static void doubleTap(WallpaperService.Engine engine) {
        for (int time : new int[] {0, 50, 150, 200})
            touch(engine, time, time % 100 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 200);
    }

    private static void fling(WallpaperService.Engine engine, float fromX, float toX) {
        touch(engine, 0, MotionEvent.ACTION_DOWN, fromX);
        for (int step = 1; step <= 4; step++)
            touch(engine, step * 10, step < 4 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, fromX + (toX - fromX) * step / 4);
    }

    /** What the app told the Unity player since the last call. */
    private static List<String> unity() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG))
            calls.add(item.msg);
        ShadowLog.clear();
        return calls;
    }

    private Intent startedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void serviceGivesOneGlEngineThenNoticesUntilItIsDestroyed() throws Exception {
        assertEquals(Arrays.asList("create"), unity());
        GLES20Unity renderer = ReflectionHelpers.getField(service, "renderer");
        assertEquals(2, renderer.unityGlesVersion);
        WallpaperService.Engine preview = engine(true);
        assertEquals(renderer, ((GLWallpaperService.GLEngine) preview).glRenderer);
        preview.onSurfaceCreated(preview.getSurfaceHolder());
        preview.onDestroy();
        WallpaperService.Engine wallpaper = engine(false);
        assertTrue(wallpaper instanceof MainService.WallpaperEngine);
        wallpaper.onSurfaceCreated(wallpaper.getSurfaceHolder());
        assertTrue(engine(true) instanceof MainService.NoPreviewEngine);
        wallpaper.onDestroy();
        assertTrue(engine(true) instanceof MainService.WallpaperEngine);
        controller.destroy();
        assertTrue(unity().contains("quit"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void noticeIsFittedCentredAndRedrawnWhileVisible() throws Exception {
        engine(false).onSurfaceCreated(null);
        MainService.NoPreviewEngine notice = (MainService.NoPreviewEngine) engine(true);
        for (int[] size : new int[][] {{480, 800}, {800, 480}}) {
            notice.onSurfaceChanged(notice.getSurfaceHolder(), 0, size[0], size[1]);
            RectF bounds = new RectF();
            notice.stringPath.computeBounds(bounds, true);
            assertTrue(bounds.toString(), bounds.width() > size[0] * 0.3f && bounds.width() < size[0] * (size[0] > size[1] ? 0.6f : 0.9f));
            assertEquals(size[0] / 2f, bounds.centerX(), size[0] * 0.02f);
            assertEquals(size[1] / 2f, bounds.centerY(), size[1] * 0.05f);
            Bitmap bitmap = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
            notice.drawNoPreviewText(new Canvas(bitmap));
            int[] pixels = new int[size[0] * size[1]];
            bitmap.getPixels(pixels, 0, size[0], 0, 0, size[0], size[1]);
            assertTrue(Arrays.stream(pixels).anyMatch(pixel -> pixel == Color.WHITE));
        }
        RectF fitted = new RectF(), kept = new RectF();
        notice.stringPath.computeBounds(fitted, true);
        notice.onSurfaceChanged(notice.getSurfaceHolder(), 0, 0, 800);
        notice.stringPath.computeBounds(kept, true);
        assertEquals(fitted, kept);

        Looper looper = Looper.getMainLooper();
        visible(notice, true);
        assertEquals(SystemClock.uptimeMillis() + 40, shadowOf(looper).getNextScheduledTaskTime().toMillis());
        shadowOf(looper).idleFor(Duration.ofMillis(40));
        assertEquals(SystemClock.uptimeMillis() + 40, shadowOf(looper).getNextScheduledTaskTime().toMillis());
        visible(notice, false);
        assertEquals(Duration.ZERO, shadowOf(looper).getNextScheduledTaskTime());
    }

    @Test
    public void engineFollowsVisibilityOffsetsSettingsAndTouches() throws Exception {
        WallpaperService.Engine wallpaper = engine(false);
        wallpaper.onSurfaceCreated(wallpaper.getSurfaceHolder());
        unity();
        visible(wallpaper, true);
        visible(wallpaper, false);
        assertEquals(Arrays.asList("resume", "pause"), unity());
        for (float xOffset : new float[] {0.5f, 0.5f, 0.75f, 0.75f})
            wallpaper.onOffsetsChanged(xOffset, 0, 0.25f, 0, 0, 0);
        assertEquals(Arrays.asList("Main Camera.SetCamOffset(0.75)", "Main Camera.SetCamOffset(0.75)"), unity());
        WallpaperService.Engine preview = engine(true);
        unity();
        for (float xOffset : new float[] {0.5f, 0.75f, 1f})
            preview.onOffsetsChanged(xOffset, 0, 0.25f, 0, 0, 0);
        assertEquals(Arrays.asList(), unity());

        service.getSharedPreferences(MainActivity.SHARED_PREFS_NAME, 0).edit()
                .putString("performance_fps_level", "3").putBoolean("general_double_tap_to_open", false).commit();
        assertTrue(unity().contains("Main Camera.SetFPSLevel(3)"));
        touch(wallpaper, 0, MotionEvent.ACTION_DOWN, 200);
        assertEquals(Arrays.asList("touch " + MotionEvent.ACTION_DOWN), unity());
    }

    @Test
    public void doubleTapOpensHomeOnlyFromTheRunningWallpaperWhileEnabled() throws Exception {
        WallpaperService.Engine preview = engine(true);
        doubleTap(preview);
        assertNull(startedActivity());
        WallpaperService.Engine wallpaper = engine(false);
        wallpaper.onSurfaceCreated(wallpaper.getSurfaceHolder());
        doubleTap(wallpaper);
        Intent home = startedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
        service.getSharedPreferences(MainActivity.SHARED_PREFS_NAME, 0).edit()
                .putBoolean("general_double_tap_to_open", false).commit();
        doubleTap(wallpaper);
        assertNull(startedActivity());
    }

    @Test
    public void flingsMoveTheSimulatedOffsetUntilTheLauncherScrolls() throws Exception {
        WallpaperService.Engine wallpaper = engine(false);
        unity();
        fling(wallpaper, 400, 100);
        fling(wallpaper, 400, 100);
        fling(wallpaper, 400, 100);
        fling(wallpaper, 100, 400);
        fling(wallpaper, 200, 220);
        assertEquals(Arrays.asList("Main Camera.SetCamOffset(0.75)", "Main Camera.SetCamOffset(1.0)",
                "Main Camera.SetCamOffset(1.0)", "Main Camera.SetCamOffset(0.75)"), unity().stream()
                .filter(call -> call.startsWith("Main")).collect(Collectors.toList()));
        wallpaper.onOffsetsChanged(0.25f, 0, 0.25f, 0, 0, 0);
        wallpaper.onOffsetsChanged(0.5f, 0, 0.25f, 0, 0, 0);
        unity();
        fling(wallpaper, 400, 100);
        assertTrue(unity().stream().noneMatch(call -> call.startsWith("Main")));
    }
}
