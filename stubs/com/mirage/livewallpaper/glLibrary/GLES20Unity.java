// Stand-in for the GL library's Unity renderer (not rebuilt): holds the player, the GLES version
// and the last media volume command; it renders nothing.
package com.mirage.livewallpaper.glLibrary;

import com.unity3d.player.UnityPlayer;

public class GLES20Unity {
    public final UnityPlayer unityPlayer;
    public final int unityGlesVersion;
    public String mediaVolumeCommand;

    public GLES20Unity(UnityPlayer unityPlayer, int unityGlesVersion) {
        this.unityPlayer = unityPlayer;
        this.unityGlesVersion = unityGlesVersion;
    }

    public void PauseMediaVolume(String command) {
        mediaVolumeCommand = command;
    }
}
