// Stand-in for the Unity engine's player, which is not rebuilt here: it holds no scene and
// renders nothing. Each call is written to android.util.Log under the tag "UnityPlayer", so a
// run can read what the app asked of the engine and what it sent to it.
package com.unity3d.player;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

/**
 * Methods only log; UnitySendMessage reaches no GameObject, whereas Unity calls the named method
 * on the named scene object.
 */
public class UnityPlayer {
    public static final String LOG_TAG = "UnityPlayer";

    private final Bundle unitySettings = new Bundle();

    public UnityPlayer(Context context) {
        Log.i(LOG_TAG, "create");
    }

    public static void UnitySendMessage(String gameObject, String method, String argument) {
        Log.i(LOG_TAG, gameObject + "." + method + "(" + argument + ")");
    }

    public Bundle getSettings() {
        return unitySettings;
    }

    public void quit() {
        Log.i(LOG_TAG, "quit");
    }

    public void pause() {
        Log.i(LOG_TAG, "pause");
    }

    public void resume() {
        Log.i(LOG_TAG, "resume");
    }

    public boolean onTouchEvent(MotionEvent event) {
        Log.i(LOG_TAG, "touch " + event.getActionMasked());
        return true;
    }
}
