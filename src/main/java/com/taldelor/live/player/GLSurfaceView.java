package com.taldelor.live.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The view that a player renders into. It hands its surface to the player while the surface
 * exists and measures itself to the video's aspect within the bounds that it is given.
 */
public class GLSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private GLPlayer player;
    /**
     * Written on the player's thread and read in onMeasure on the view's thread, hence volatile.
     */
    private volatile int videoWidth;
    private volatile int videoHeight;

    public GLSurfaceView(Context context) {
        this(context, null);
    }

    public GLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setLivePlayer(GLPlayer player) {
        this.player = player;
        // A surface that already exists goes to the new player at once.
        Surface surface = getHolder().getSurface();
        if (player != null && surface != null && surface.isValid()) {
            player.attachSurface(surface);
        }
    }

    /**
     * May be called from the player's thread, so the layout is asked for on the view's own.
     */
    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        post(new Runnable() {
            public final void run() {
                requestLayout();
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an UNSPECIFIED spec the video's own size is taken; AT_MOST and EXACTLY give the
        // spec's size.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            // The side that would overflow is cut to the video's aspect.
            if ((long) videoWidth * height > (long) width * videoHeight) {
                height = (int) ((long) width * videoHeight / videoWidth);
            } else {
                width = (int) ((long) height * videoWidth / videoHeight);
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (player != null) {
            player.attachSurface(holder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The player lets the surface go here, before the surface is torn down.
        if (player != null) {
            player.detachSurface();
        }
    }
}
