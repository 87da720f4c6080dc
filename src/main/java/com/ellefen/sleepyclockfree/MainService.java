/*
 * Live wallpaper service that renders a Unity scene through OpenGL, with one UnityPlayer and one
 * renderer per service that its engines share. onCreateEngine picks the engine type from the
 * shared runningAsLiveWallpaper flag. A WallpaperEngine sets that flag when its surface is created
 * outside preview and clears it when destroyed. Engines requested while the wallpaper is already
 * active therefore get a NoPreviewEngine that only draws a text notice. WallpaperEngine forwards
 * touches, home-screen offsets and settings from the shared "Preferences" file to Unity, and
 * pauses or resumes the player as its visibility changes.
 */
package com.ellefen.sleepyclockfree;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.mirage.livewallpaper.glLibrary.ConfigChooser;
import com.mirage.livewallpaper.glLibrary.ContextFactory;
import com.mirage.livewallpaper.glLibrary.GLES20Unity;
import com.mirage.livewallpaper.glLibrary.GLWallpaperService;
import com.unity3d.player.UnityPlayer;

public class MainService extends GLWallpaperService {
    
    @Override
    public void onCreate() {
        super.onCreate();
	    // Created once here and reused by each engine; onDestroy quits it and sets it to null,
	    // after which the engine's null-guarded callbacks do nothing.
	    player = new UnityPlayer(this);
	    // GLES version read from the player's settings, defaulting to 2; it is also passed to each
	    // engine's context factory.
	    glesVersion = player.getSettings().getInt("gles_mode", 2);
        renderer = new GLES20Unity(player, glesVersion);
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
	    if (player != null) {
	    	player.quit();
	    	player = null;
	    }
    }
    
    private UnityPlayer player;
    private GLES20Unity renderer;
    private int glesVersion = 2;
    private boolean runningAsLiveWallpaper = false;

    @Override
    public Engine onCreateEngine() {
    	// A second engine requested while the wallpaper is already active, such as the picker's
    	// preview, gets a static text screen instead of another view of the single Unity player.
    	if (runningAsLiveWallpaper)
    		return new NoPreviewEngine();
    	else
    		return new WallpaperEngine(this);
    }
    
    /**
     * Launches only while a non-preview engine is running. FLAG_ACTIVITY_NEW_TASK is required to
     * start an activity from a service context, and FLAG_ACTIVITY_CLEAR_TASK, available from API
     * 11, replaces the app's existing task with a fresh MainActivity.
     */
    @TargetApi(11)
	public void startMainActivity() {
    	if (runningAsLiveWallpaper) {
	        Intent intent = new Intent(getBaseContext(), MainActivity.class);
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
	        getApplication().startActivity(intent);
    	}
    }

    /**
     * Canvas engine that draws a centred, shadowed text message. refitText rebuilds the text path
     * on each surface size change, and drawFrame repaints it every 40 ms while visible.
     */
    class NoPreviewEngine extends Engine {
    	private final Handler handler = new Handler();
    	private boolean visible;
    	private Paint paint = new Paint();
    	Path stringPath = new Path();
    	Path tempPath = new Path();
    	Rect tempRect = new Rect();
    	String noPreviewText;
    	/**
    	 * Stroke width unit, one twentieth of the fitted text size; refitText sets it and
    	 * drawNoPreviewText uses it.
    	 */
    	float strokeUnit;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) { 
        	super.onCreate(surfaceHolder);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
        	// FILL_AND_STROKE lets the stroke widths set per layer in drawNoPreviewText widen the
        	// glyphs into halos.
        	paint.setStyle(Paint.Style.FILL_AND_STROKE);
           	noPreviewText = MainService.this.getString(R.string.already_set_as_live_wallpaper);
        }
    	
        @Override
        public void onDestroy() {
        	super.onDestroy();
            handler.removeCallbacks(drawFrameRunnable);
        }
        
        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            if (visible)
            	drawFrame();
            else 
                handler.removeCallbacks(drawFrameRunnable);
        }
        
        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        	super.onSurfaceChanged(holder, format, width, height);
            // The path is refitted before drawing because it depends on the surface size; a
            // rotation swaps width and height, which changes the ratios refitText picks.
            refitText(noPreviewText, width, height);
            drawFrame();
        }

    	@Override
        public void onSurfaceCreated(SurfaceHolder holder) {
    		super.onSurfaceCreated(holder);
    	}
    	
    	@Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
    		super.onSurfaceDestroyed(holder);
            // Cleared so that drawFrame stops reposting itself once the surface is gone.
            visible = false;
            handler.removeCallbacks(drawFrameRunnable);
    	}
        
        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, 
        		                     float yOffsetStep, int xPixelOffset, int yPixelOffset) {
        	drawFrame();
        }
        
        private final Runnable drawFrameRunnable = new Runnable() {
            @Override
            public void run() {
            	drawFrame();
            }
        };

        /**
         * Locks the canvas, draws and posts it, swallowing failures so a lost surface does not
         * crash the service. The runnable is removed before being reposted, so calls from several
         * callbacks leave at most one pending redraw. While visible, redraws repeat every 40 ms,
         * about 25 frames a second.
         */
        void drawFrame() {
            final SurfaceHolder holder = getSurfaceHolder();
            Canvas c = null;
            try {
            	c = holder.lockCanvas();
                if (c != null)
                	drawNoPreviewText(c);
            } catch (Exception ignored) {
            } finally {
                try {
                	if (c != null) 
                		holder.unlockCanvasAndPost(c);
                } catch (Exception ignored) {
                }
            }
        	handler.removeCallbacks(drawFrameRunnable);
            if (visible)
                handler.postDelayed(drawFrameRunnable, 40);
        }

        
        /**
         * Paints the same path five times: black strokes of 2, 3 and 4 units at alpha 128, 64 and
         * 32, then a half-transparent white 1-unit outline, then an opaque white fill with stroke
         * 0. At text size 100, strokeUnit is 5, giving strokes of 10, 15, 20 and 5 pixels.
         */
        void drawNoPreviewText(Canvas c) {
            paint.setAntiAlias(true);
            paint.setARGB(128,0,0,0);
            paint.setStrokeWidth(strokeUnit * 2);
            c.drawPath(stringPath, paint);
            paint.setARGB(64,0,0,0);
            paint.setStrokeWidth(strokeUnit * 3);
            c.drawPath(stringPath, paint);
            paint.setARGB(32,0,0,0);
            paint.setStrokeWidth(strokeUnit * 4);
            c.drawPath(stringPath, paint);
            paint.setARGB(128,255,255,255);
            paint.setStrokeWidth(strokeUnit * 1);
            c.drawPath(stringPath, paint);
            paint.setARGB(255,255,255,255);
            paint.setStrokeWidth(0);
            c.drawPath(stringPath, paint);
        }
        
        /**
         * Finds the largest text size that fits and turns every line into one path centred on the
         * surface. A surface of zero or negative width leaves the previous path unchanged.
         */
        private void refitText(String originalTextString, int width, int height) {
            if (width <= 0)
            	return;
            String textString = originalTextString;
            float maxWidthRatio = 0.9f;
            float maxHeightRatio = 0.5f;
            
            // In landscape the text is limited to 60% of the width instead of 90%.
            if (width > height) {
	        	maxWidthRatio = 0.6f;
            }

            int maxTextLength = -1;
            int lineCount = 0;
            String maxLine = null;
            // Only the longest line is measured, since that line sets the width the whole block
            // needs.
            String[] lines = textString.split("\n");
            for (String s : lines) {
                lineCount++;
            	if (maxTextLength < s.length()) {
            		maxLine = s;
            		maxTextLength = s.length();
            	}
            }
            // With more than one line, the measured line gets only 14% of the surface height,
            // leaving room to stack the rest; a single line keeps the 50% limit.
            if (maxLine != null && maxLine.length() != textString.length()) {
                textString = maxLine;
            	maxHeightRatio = 0.14f;
            }
            
            // Example: a 1080x1920 portrait surface with one line gives 972 by 960 pixels
            // available.
            int availableWidth = (int) (width * maxWidthRatio);
            int availableHeight = (int) (height * maxHeightRatio);
            float textSizeHigh, textSizeLow, textSizeTest;
        
            // Binary search between 2 and 500 that keeps textSizeLow at a size whose bounds lie
            // strictly inside both limits. Halving the 498-point range until it is at most 0.5
            // takes 10 steps.
            textSizeHigh = 500;
            textSizeLow = 2;
            float precision = 0.5f;
            while (textSizeHigh - textSizeLow > precision) {
                textSizeTest = (textSizeHigh + textSizeLow) / 2.0f;
                paint.setTextSize(textSizeTest);
                paint.getTextBounds(textString, 0, textString.length(), tempRect);
                if ((Math.abs(tempRect.width()) < availableWidth) && 
                        (Math.abs(tempRect.height()) < availableHeight))
                    textSizeLow = textSizeTest;
                else
                    textSizeHigh = textSizeTest;
            }
            paint.setTextSize(textSizeLow);
        	// tempRect still holds the bounds measured in the search's last step, and line spacing
        	// is 1.6 times that height.
        	float lineHeight = 1.6f * tempRect.height();
        	float verticalOffset = -0.5f;           
        	// Centres the block vertically: lineCount × −0.5 + 1 is 0.5 for one line and 0 for
        	// two. With two lines, the first baseline sits 0.1 line heights above the middle and
        	// the second 0.9 line heights below it.
        	float startingYPos = height / 2 + (lineCount * verticalOffset + 1.0f) * lineHeight - lineHeight * 0.1f;
            float startingXPos = width / 2;
            strokeUnit = textSizeLow / 20;
        	paint.setTextAlign(Paint.Align.CENTER);
            paint.setAntiAlias(false);
            paint.setTextSize(textSizeLow);

            stringPath.reset();
            tempPath.reset();
        	int lineOffset = 0;
            // Splits the original text again, so every line, not only the measured longest one, is
            // added to the path, centred on startingXPos.
            for (String textLine : originalTextString.split("\n")) {
            	paint.getTextPath(textLine, 0, textLine.length(), startingXPos, lineOffset * lineHeight + startingYPos, tempPath);
            	tempPath.close();
            	stringPath.addPath(tempPath);
            	lineOffset++;
            }
        	stringPath.close();
        }
    }
    
    
    /**
     * GL engine that drives the shared Unity player. It resumes and pauses the player with
     * visibility, passes touches to both the player and a gesture detector, and sends home-screen
     * offsets to Unity once real scrolling is detected. It also reapplies settings whenever the
     * shared preferences change.
     */
    class WallpaperEngine extends GLWallpaperService.GLEngine 
    	  implements SharedPreferences.OnSharedPreferenceChangeListener {
    	
    	/**
    	 * Number of distinct xOffset changes needed before the launcher's own scrolling is used
    	 * instead of simulated swipes.
    	 */
    	final int XOFFSET_TESTING_NUM = 2;
		private GestureListener gestureListener;
		private GestureDetector gestureDetector;
		private SharedPreferences sharedPreferences;
		
		private boolean simulateSwipe = true;
		private float lastXOffsetValue = 0.0f;
		private int xOffsetChangeCount = 0;

		public WallpaperEngine(GLWallpaperService glWallpaperService) {
			super(glWallpaperService);
			setEGLContextFactory(new ContextFactory(glesVersion));
			setEGLConfigChooser( new ConfigChooser(5,6,5,0, 16, 0));
			setRenderer(renderer);
			setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
			// The system hands a wallpaper engine no touches until it asks for them.
			setTouchEventsEnabled(true);
			gestureListener = new GestureListener();
			gestureListener.SetService(MainService.this);
			gestureDetector = new GestureDetector(glWallpaperService, gestureListener);
			// Same file SettingsActivity edits, so changes made there reach
			// onSharedPreferenceChanged while the engine lives; the listener is unregistered in
			// onDestroy.
			sharedPreferences = getSharedPreferences(MainActivity.SHARED_PREFS_NAME, MODE_PRIVATE);
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);
			refreshSettingValues();
		}
		
		@Override
		public void onVisibilityChanged(boolean visible) {
			// Passes the change on only if the engine already reports visible or the new state is
			// hidden.
			if (isVisible() || !visible) {
				super.onVisibilityChanged(visible);
				if (player == null)
					return;
				if (visible) {
					player.resume();
					renderer.PauseMediaVolume("401");
				} else
					player.pause();
			}
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			// Only the real wallpaper, not a preview, marks the service as active, which turns
			// later engines into NoPreviewEngine.
			if (!isPreview())
				runningAsLiveWallpaper = true;
			// Brings the shared player in line with this engine's visibility before the GL surface
			// is set up.
			if (isVisible())
				player.resume();
			else
				player.pause();
			super.onSurfaceCreated(holder);
		}
		
		@Override
		public void onDestroy() {
		    super.onDestroy();
		    if (sharedPreferences != null) {
		        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
			    sharedPreferences = null;
		    }
			if (!isPreview())
				runningAsLiveWallpaper = false;
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset){
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
			// Simulation stays on until xOffset has changed twice. Starting from the initial 0,
			// reports of 0.25 then 0.5 count as two changes and turn it off, while a repeated
			// value is not counted. Launchers that never vary the offset keep simulation on.
			if (simulateSwipe) {
				if (lastXOffsetValue != xOffset) {
					lastXOffsetValue = xOffset;
					xOffsetChangeCount ++;
					if (xOffsetChangeCount >= XOFFSET_TESTING_NUM) {
						simulateSwipe = false;
						gestureListener.setSimulateSwipeEnable(simulateSwipe);
					}
				}
			} 
			
			// Offsets reach Unity only from the real wallpaper and only after simulation is off,
			// sent as the float's string form.
			if (player == null || isPreview() || simulateSwipe)
				return;
			UnityPlayer.UnitySendMessage("Main Camera", "SetCamOffset", String.valueOf(xOffset));
		}
		
		@Override
		public void onTouchEvent(MotionEvent event) {
			if (player != null) {
				player.onTouchEvent(event);
    			gestureDetector.onTouchEvent(event);
			}
		}

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        	refreshSettingValues();
        }
        
        /**
         * Runs on construction and on every preference change, whatever the key. Defaults are
         * double-tap enabled and FPS level "2". Does nothing once the player is gone.
         */
        private void refreshSettingValues() {
    		if (player != null) {
            	gestureListener.setDoubleTapToOpenEnable(sharedPreferences.getBoolean("general_double_tap_to_open", true));
            	UnityPlayer.UnitySendMessage("Main Camera", "SetFPSLevel", sharedPreferences.getString("performance_fps_level", "2"));
    		}
        }
	}
}
