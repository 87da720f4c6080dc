// Stand-in for the GL library's EGL config chooser (not rebuilt): holds the sizes it is given.
package com.mirage.livewallpaper.glLibrary;

public class ConfigChooser {
    public final int redSize, greenSize, blueSize, alphaSize, depthSize, stencilSize;

    public ConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize) {
        this.redSize = redSize;
        this.greenSize = greenSize;
        this.blueSize = blueSize;
        this.alphaSize = alphaSize;
        this.depthSize = depthSize;
        this.stencilSize = stencilSize;
    }
}
