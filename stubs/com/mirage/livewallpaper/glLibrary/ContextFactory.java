// Stand-in for the GL library's EGL context factory (not rebuilt): holds the GLES version.
package com.mirage.livewallpaper.glLibrary;

public class ContextFactory {
    public final int eglContextClientVersion;

    public ContextFactory(int eglContextClientVersion) {
        this.eglContextClientVersion = eglContextClientVersion;
    }
}
