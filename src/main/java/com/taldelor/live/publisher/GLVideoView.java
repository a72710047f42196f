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

    /** The preview is stretched over the whole view. */
    private static final int MODE_STRETCH = 0;
    /** The whole preview shows, its shape kept; the view shrinks on one side. */
    private static final int MODE_FIT = 1;

    private Camera camera;
    private int displayMode;
    private int previewWidth;
    private int previewHeight;

    public GLVideoView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    /**
     * 0 stretches the preview over the view, 1 fits it inside, and 2 fills the view with it, its
     * shape kept: the view then grows on one side beyond its bounds, which its parent clips.
     */
    public void setDisplayMode(int mode) {
        displayMode = mode;
        requestLayout();
    }

    /**
     * The camera that previews here, or null, and the preview's size that the view measures
     * against. If the camera starts its preview before the surface exists, surfaceCreated hands
     * the surface to it, as Camera allows once after startPreview.
     */
    void setCamera(Camera camera) {
        this.camera = camera;
        if (camera != null) {
            Camera.Size size = camera.getParameters().getPreviewSize();
            previewWidth = size.width;
            previewHeight = size.height;
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        if (displayMode != MODE_STRETCH && previewWidth > 0 && previewHeight > 0) {
            // Fitting shrinks the side that is too long for the preview's shape; filling grows
            // the other one.
            boolean wider = (long) width * previewHeight > (long) height * previewWidth;
            if (wider == (displayMode == MODE_FIT)) {
                width = height * previewWidth / previewHeight;
            } else {
                height = width * previewHeight / previewWidth;
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera != null) {
            try {
                camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                TaldelorLog.e(TAG, "preview display failed: " + e);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
