/*
 * Stand-in for the native encoder and stream pusher, which can't be had here. It encodes nothing:
 * on a thread of its own it connects over plain TCP to the upload URL's host and port (the
 * stand-in service's media relay), sends "PUBLISH <path>", the size line "<width>x<height>" and
 * then filler frames paced at the set frame rate and bitrate until it is stopped. It measures the
 * bitrate that it sends and counts the bytes that are due but not yet sent. Mute and beautify are
 * kept as its settings only.
 */
package com.taldelor.live.publisher.nativelib;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

public class TaldelorLivePublisherSDK {

    public interface Listener {
        /** The relay has taken the stream. */
        void onConnected();

        /** The connection failed or was lost; not called once stop() has been called. */
        void onLost();
    }

    private final Listener listener;
    private int width;
    private int height;
    private int fps;
    private int bitrate;
    private volatile boolean mute;
    private volatile boolean beautify;
    private volatile double beautifyValue;
    private volatile long measuredBitrate;
    private volatile long unsentBytes;
    private Sender sender;

    public TaldelorLivePublisherSDK(Listener listener) {
        this.listener = listener;
    }

    /** Takes effect on the next start. */
    public synchronized void setVideo(int width, int height, int fps, int bitrate) {
        this.width = width;
        this.height = height;
        this.fps = Math.max(fps, 1);
        this.bitrate = Math.max(bitrate, 0);
    }

    public synchronized void start(String url) {
        stop();
        sender = new Sender(url);
        new Thread(sender, "publisher-sender").start();
    }

    public synchronized void stop() {
        if (sender != null) {
            sender.stopped = true;
            close(sender.socket);
            sender = null;
        }
        measuredBitrate = 0;
        unsentBytes = 0;
    }

    /** The bitrate sent over the last second, in bits per second. */
    public long getBitrate() {
        return measuredBitrate;
    }

    public long getUnsentBytes() {
        return unsentBytes;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public boolean isMute() {
        return mute;
    }

    public void setBeautify(boolean beautify) {
        this.beautify = beautify;
    }

    public boolean isBeautify() {
        return beautify;
    }

    public void setBeautifyValue(double beautifyValue) {
        this.beautifyValue = beautifyValue;
    }

    public double getBeautifyValue() {
        return beautifyValue;
    }

    private final class Sender implements Runnable {
        private final String url;
        private final String sizeLine = width + "x" + height + "\n";
        private final long bytesPerSecond = bitrate / 8;
        private final byte[] frame = new byte[(int) Math.max(1, bitrate / 8 / fps)];
        private final Socket socket = new Socket();
        private volatile boolean stopped;

        Sender(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            try {
                URI uri = new URI(url);
                socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() == -1 ? 1935 : uri.getPort()), 5000);
                OutputStream out = socket.getOutputStream();
                out.write(("PUBLISH " + uri.getRawPath() + "\n" + sizeLine).getBytes(StandardCharsets.UTF_8));
                out.flush();
                if (!stopped) {
                    listener.onConnected();
                }
                long start = System.nanoTime();
                long sent = 0;
                long windowStart = start;
                long windowSent = 0;
                while (!stopped) {
                    long now = System.nanoTime();
                    // The bytes due by now, at the bitrate since the start.
                    long due = (now - start) / 1000 * bytesPerSecond / 1000000;
                    unsentBytes = due - sent;
                    if (now - windowStart >= 1000000000L) {
                        measuredBitrate = windowSent * 8 * 1000000000L / (now - windowStart);
                        windowStart = now;
                        windowSent = 0;
                    }
                    if (due - sent < frame.length) {
                        Thread.sleep(10);
                        continue;
                    }
                    out.write(frame);
                    out.flush();
                    sent += frame.length;
                    windowSent += frame.length;
                }
            } catch (Exception e) {
                if (!stopped) {
                    listener.onLost();
                }
            } finally {
                close(socket);
            }
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
