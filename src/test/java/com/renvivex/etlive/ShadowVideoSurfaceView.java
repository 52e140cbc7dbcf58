package com.renvivex.etlive;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part of a SurfaceView (robolectric.properties registers it for every test): its holder
 * hands out a Surface, on a SurfaceTexture, and a 640x360 frame, as on a device, so that the player
 * renders the test stream's frames.
 */
@Implements(SurfaceView.class)
public class ShadowVideoSurfaceView extends ShadowSurfaceView {

    /**
     * One holder per shadow, so every getHolder() call on a view returns the same holder.
     */
    private final SurfaceHolder holder = new FakeSurfaceHolder() {
        private Surface surface;

        @Override
        public Surface getSurface() {
            // The Surface is created once and reused, so the player sees the same Surface on every
            // call.
            if (surface == null) {
                surface = new Surface(new SurfaceTexture(0));
            }
            return surface;
        }

        @Override
        public Rect getSurfaceFrame() {
            // A new Rect on each call, so a caller that changes it does not alter later frames.
            return new Rect(0, 0, 640, 360);
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }
}
