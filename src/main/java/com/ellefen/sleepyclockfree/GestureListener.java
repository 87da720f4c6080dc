/*
 * Turns double taps and horizontal flings on the wallpaper into app actions. SetService must be
 * called before any enabled double tap, since that tap calls the service to open the home screen.
 * Each accepted fling shifts a remembered offset by a quarter, starting from the centre 0.5, and
 * sends it to the Unity camera.
 */
package com.ellefen.sleepyclockfree;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.unity3d.player.UnityPlayer;

/**
 * Gestures on the wallpaper. A double tap opens MainActivity through the service. Until the
 * launcher is seen to scroll the wallpaper itself, a horizontal fling moves a simulated offset one
 * page and sends it to Unity, as WallpaperEngine does with the launcher's offsets.
 */
public class GestureListener extends GestureDetector.SimpleOnGestureListener {
	/**
	 * Offset step of one page, as a launcher with five pages reports it.
	 */
	static final float SIMULATED_PAGE_STEP = 0.25f;
	/**
	 * Must be set through SetService before a double tap arrives while doubleTapToOpenEnable is
	 * true.
	 */
	private MainService service;
	private boolean simulateSwipeEnable = true;
	private boolean doubleTapToOpenEnable = true;
	private float simulatedXOffset = 0.5f;

	public void SetService(MainService service) {
		this.service = service;
	}

	public void setSimulateSwipeEnable(boolean enable) {
		simulateSwipeEnable = enable;
	}

	public void setDoubleTapToOpenEnable(boolean enable) {
		doubleTapToOpenEnable = enable;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		if (doubleTapToOpenEnable)
			service.startMainActivity();
		// Returns true even when the setting is off, so the gesture counts as handled either way.
		return true;
	}

	/**
	 * A finger moving left (negative velocityX) goes to the next page, as on a launcher. The
	 * offset stays within 0 and 1.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Flings that are more vertical than horizontal, or exactly diagonal, are returned
		// unhandled and leave the offset alone.
		if (!simulateSwipeEnable || Math.abs(velocityX) <= Math.abs(velocityY))
			return false;
		float step = velocityX < 0 ? SIMULATED_PAGE_STEP : -SIMULATED_PAGE_STEP;
		// Example: from 0.75 a left fling gives min(1, 1.0) = 1.0, a second left fling stays at
		// 1.0 and is still sent, and a right fling then gives 0.75.
		simulatedXOffset = Math.max(0.0f, Math.min(1.0f, simulatedXOffset + step));
		UnityPlayer.UnitySendMessage("Main Camera", "SetCamOffset", String.valueOf(simulatedXOffset));
		return true;
	}
}
