package com.taldelor.live.publisher;

/**
 * The encoder's settings: the bitrate in bits per second, the frame rate and the video size.
 */
public class VideoPreset {

    /**
     * One preset shared by everyone; each caller overwrites its values before handing it to
     * setVideoPreset.
     */
    public static final VideoPreset VideoPresetCustom = new VideoPreset();

    /**
     * Defaults: 800000 bits per second (800 kbps), 15 fps, 360 wide by 640 high.
     */
    private int bps = 800000;
    private int fps = 15;
    private int videoWidth = 360;
    private int videoHeight = 640;

    public int getBps() {
        return bps;
    }

    public void setBps(int bps) {
        this.bps = bps;
    }

    public int getFps() {
        return fps;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }
}
