package com.taldelor.live.publisher;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.taldelor.live.core.utils.TaldelorLog;

import java.io.IOException;

/**
 * The view that the publisher's camera previews into.
 */
public class GLVideoView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = GLVideoView.class.getName();

    private Camera camera;

    public GLVideoView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    /**
     * 2 fills the view with the preview, the one mode that is set: the view keeps the size that its
     * layout gives it, and the camera's preview fills its surface, so there is nothing to change.
     */
    public void setDisplayMode(int mode) {
    }

    /**
     * The camera that previews here, or null. If the camera starts its preview before the surface
     * exists, surfaceCreated hands the surface to it, as Camera allows once after startPreview.
     */
    void setCamera(Camera camera) {
        this.camera = camera;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera != null) {
            try {
                // On failure the camera stays open with no display; the error is only logged.
                camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                TaldelorLog.e(TAG, "preview display failed: " + e);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * The camera is not stopped here; the publisher stops and releases it in closeCamera.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
