package com.taldelor.live.publisher;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.taldelor.live.core.utils.TaldelorLog;
import com.taldelor.live.publisher.nativelib.TaldelorLivePublisherSDK;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Previews a camera into a GLVideoView and publishes to an upload URL through the native pusher.
 * GLRoomPublisher takes the URL from its room; any other publisher is given it.
 */
public class GLPublisher {

    static final String TAG = GLPublisher.class.getName();

    private final static int MESSAGE_RECONNECT_PUBLISHER = 16;
    private final static int MESSAGE_ERROR = 17;

    public interface Listener {
        void onPublisherConnected(GLPublisher publisher);
        void onPublisherDisconnected(GLPublisher publisher);
        void onPublisherReconnecting(GLPublisher publisher);
        void onPublisherError(GLPublisher publisher, int errorCode);
        void onPublisherStatusUpdate(GLPublisher publisher);
    }

    public interface PreviewCallback {
        void onCameraOpen(boolean suc, boolean isFront);
    }

    final class MessageHandler extends Handler {

        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case MESSAGE_RECONNECT_PUBLISHER:
                    doReconnect();
                    break;

                case MESSAGE_ERROR:
                    if (getListener() != null) {
                        getListener().onPublisherError(GLPublisher.this, message.arg1);
                    }
                    break;
            }
        }
    }

    /**
     * Runs once a second and posts the status callback to the main thread while connected.
     */
    final class StatusTimerTask extends TimerTask {

        @Override
        public final void run() {
            // Read on the Timer's own thread, which is why connected is volatile.
            if (connected) {
                handler.post(new Runnable() {
                    public final void run() {
                        if (getListener() != null) {
                            getListener().onPublisherStatusUpdate(GLPublisher.this);
                        }
                    }
                });
            }
        }
    }

    /**
     * The pusher reports from its own thread; its reports are handled on the main thread, and
     * only while publishing is wanted.
     */
    private final TaldelorLivePublisherSDK.Listener pusherListener = new TaldelorLivePublisherSDK.Listener() {
        @Override
        public void onConnected() {
            handler.post(new Runnable() {
                public final void run() {
                    onPusherConnected();
                }
            });
        }

        @Override
        public void onLost() {
            handler.post(new Runnable() {
                public final void run() {
                    onPusherLost();
                }
            });
        }
    };

    /**
     * Every pusher report, error and reconnect runs on the main thread through this handler.
     */
    private final Handler handler = new MessageHandler(Looper.getMainLooper());
    private final TaldelorLivePublisherSDK pusher = new TaldelorLivePublisherSDK(pusherListener);
    private Listener publisherListener;
    private String publishUrl;
    private VideoPreset videoPreset = new VideoPreset();
    private volatile boolean publishing;
    private volatile boolean connected;
    private long connectStartTime;
    private long connectionTime;
    private Timer mStatusTimer;

    private Camera camera;
    private GLVideoView videoView;
    private boolean isFront;
    private PreviewCallback previewCallback;

    public GLPublisher(String url) {
        // The field is set directly: GLRoomPublisher's setUrl throws.
        publishUrl = url;
    }

    public void setUrl(String url) {
        publishUrl = url;
    }

    public void setListener(Listener listener) {
        this.publisherListener = listener;
    }

    protected Listener getListener() {
        return this.publisherListener;
    }

    /**
     * Opens the front or back camera into the view and answers whether it opened. An open camera
     * is let go first.
     */
    public void startPreview(GLVideoView view, boolean isFront, PreviewCallback callback) {
        // Runs before videoView is replaced, because closeCamera clears the camera from the view
        // that held it.
        closeCamera();
        this.videoView = view;
        this.isFront = isFront;
        this.previewCallback = callback;
        boolean suc = openCamera();
        if (callback != null) {
            callback.onCameraOpen(suc, isFront);
        }
    }

    /**
     * Reopens the preview on the other camera, answering the preview's callback again.
     */
    public void switchCamera() {
        if (videoView != null) {
            startPreview(videoView, !isFront, previewCallback);
        }
    }

    public void enableTorch(boolean on) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        try {
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            // A camera without a flash refuses the mode.
            TaldelorLog.e(TAG, "torch failed: " + e);
        }
    }

    public boolean isTorchOn() {
        return camera != null && Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
    }

    public void setMute(boolean isMute) {
        pusher.setMute(isMute);
    }

    public boolean isMute() {
        return pusher.isMute();
    }

    /**
     * Takes effect on the next publish.
     */
    public void setVideoPreset(VideoPreset preset) {
        // The preset is kept by reference, so later changes to it also reach the next publish.
        videoPreset = preset;
    }

    public VideoPreset getVideoPreset() {
        return videoPreset;
    }

    public void enableBeautify(boolean on) {
        pusher.setBeautify(on);
    }

    public boolean isBeautifyOn() {
        return pusher.isBeautify();
    }

    public void setBeautifyValue(double value) {
        pusher.setBeautifyValue(value);
    }

    public double getBeautifyValue() {
        return pusher.getBeautifyValue();
    }

    /**
     * The milliseconds that the last connection took to open.
     */
    public int getConnectionTime() {
        return (int) connectionTime;
    }

    /**
     * The bitrate sent, in kbps as GLPlayer's getBps.
     */
    public int getBps() {
        // E.g. 800000 bits per second reads as 800.
        return (int) (pusher.getBitrate() / 1000);
    }

    /**
     * The bytes encoded but not yet sent.
     */
    public int getBufferingSize() {
        return (int) pusher.getUnsentBytes();
    }

    public void publish() {
        // A second publish while one is going is answered with -106 through the listener, on the
        // main thread, not thrown.
        if (!isClientIdle()) {
            postError(-106);
            return;
        }
        // The preset is read only here, so reconnects keep the size and rates of the publish they
        // retry.
        initPublisher();
        doPublish(false);
    }

    public void unpublish() {
        // Cleared first, so pusher reports that arrive afterwards are dropped by the guards in
        // onPusherConnected and onPusherLost.
        publishing = false;
        stopReconnect();
        stopStatusTimer();
        pusher.stop();
        // Disconnected is reported only if connected was, so a failed start stays silent.
        if (connected) {
            connected = false;
            postDisconnected();
        }
    }

    /**
     * Ends publishing and the preview, and lets the camera go.
     */
    public void stop() {
        unpublish();
        closeCamera();
        videoView = null;
        previewCallback = null;
    }

    public void release() {
        stop();
        setListener(null);
        // Drops queued errors, reconnects and posted callbacks, so nothing is heard after release.
        handler.removeCallbacksAndMessages(null);
    }

    /*internal methods*/

    protected boolean isClientIdle() {
        return !publishing;
    }

    protected void postError(int errorCode) {
        Message message = Message.obtain();
        message.what = MESSAGE_ERROR;
        message.arg1 = errorCode;
        handler.sendMessage(message);
    }

    /**
     * Sets the pusher up with the preset.
     */
    protected void initPublisher() {
        pusher.setVideo(videoPreset.getVideoWidth(), videoPreset.getVideoHeight(), videoPreset.getFps(), videoPreset.getBps());
    }

    /**
     * Starts the pusher on the URL; reconnect tells a retry of a publish that is already going.
     */
    protected void doPublish(boolean reconnect) {
        TaldelorLog.d(TAG, (reconnect ? "republishing to " : "publishing to ") + publishUrl);
        // Set before the pusher starts, so that a quick connected report is not dropped.
        publishing = true;
        connectStartTime = System.currentTimeMillis();
        pusher.start(publishUrl);
    }

    protected void doReconnect() {
        if (getListener() != null) {
            getListener().onPublisherReconnecting(this);
        }
        doPublish(true);
    }

    /**
     * At most one reconnect is pending: after a lost connection at once, after a failed one in
     * 5000 ms.
     */
    protected void tryReconnect(boolean immediately) {
        // The guard keeps repeated losses from stacking reconnects.
        if (!handler.hasMessages(MESSAGE_RECONNECT_PUBLISHER)) {
            handler.sendEmptyMessageDelayed(MESSAGE_RECONNECT_PUBLISHER, immediately ? 0L : 5000L);
        }
    }

    protected void stopReconnect() {
        handler.removeMessages(MESSAGE_RECONNECT_PUBLISHER);
    }

    private void onPusherConnected() {
        if (!publishing) {
            return;
        }
        connected = true;
        // Timed from the last doPublish, so after a reconnect this is the reconnect's time.
        connectionTime = System.currentTimeMillis() - connectStartTime;
        startStatusTimer();
        if (getListener() != null) {
            getListener().onPublisherConnected(this);
        }
    }

    private void onPusherLost() {
        if (!publishing) {
            return;
        }
        stopStatusTimer();
        // A lost live connection retries at once; a start that never connected waits 5000 ms, so a
        // refused URL isn't hammered.
        boolean wasConnected = connected;
        if (connected) {
            connected = false;
            postDisconnected();
        }
        // Posted on every loss, so a URL that keeps failing yields -102 about every 5000 ms.
        postError(-102);
        tryReconnect(wasConnected);
    }

    private void postDisconnected() {
        handler.post(new Runnable() {
            public final void run() {
                if (getListener() != null) {
                    getListener().onPublisherDisconnected(GLPublisher.this);
                }
            }
        });
    }

    private void startStatusTimer() {
        // Only one timer runs; the first status comes 1000 ms after connecting.
        if (mStatusTimer == null) {
            mStatusTimer = new Timer();
            mStatusTimer.schedule(new StatusTimerTask(), 1000, 1000);
        }
    }

    private void stopStatusTimer() {
        if (mStatusTimer != null) {
            mStatusTimer.cancel();
            // A cancelled Timer can't be scheduled again, so the next connect makes a new one.
            mStatusTimer = null;
        }
    }

    private boolean openCamera() {
        int facing = isFront ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The first camera facing the asked way is used; if none does, the answer is false.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing != facing) {
                continue;
            }
            try {
                camera = Camera.open(i);
                // Given to the view before the preview starts, so a surface created later still
                // reaches this camera.
                videoView.setCamera(camera);
                camera.setPreviewDisplay(videoView.getHolder());
                camera.startPreview();
                return true;
            } catch (Exception e) {
                // The camera is in use or can't show into the view.
                TaldelorLog.e(TAG, "open camera failed: " + e);
                // Releases a camera that opened but failed to preview, so it isn't left held.
                closeCamera();
                return false;
            }
        }
        return false;
    }

    private void closeCamera() {
        if (camera != null) {
            videoView.setCamera(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
