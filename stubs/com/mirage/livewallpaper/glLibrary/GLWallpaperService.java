// Stand-in for the GL live wallpaper library, which is not rebuilt here: its engine holds the
// EGL factory, config chooser, renderer and render mode it is given and draws nothing.
package com.mirage.livewallpaper.glLibrary;

import android.service.wallpaper.WallpaperService;

public abstract class GLWallpaperService extends WallpaperService {

    public class GLEngine extends Engine {
        public final GLWallpaperService glService;
        public ContextFactory eglContextFactory;
        public ConfigChooser eglConfigChooser;
        public GLES20Unity glRenderer;
        public int glRenderMode;

        public GLEngine(GLWallpaperService glService) {
            this.glService = glService;
        }

        public void setEGLContextFactory(ContextFactory factory) {
            eglContextFactory = factory;
        }

        public void setEGLConfigChooser(ConfigChooser chooser) {
            eglConfigChooser = chooser;
        }

        public void setRenderer(GLES20Unity glRenderer) {
            this.glRenderer = glRenderer;
        }

        public void setRenderMode(int glRenderMode) {
            this.glRenderMode = glRenderMode;
        }
    }
}
