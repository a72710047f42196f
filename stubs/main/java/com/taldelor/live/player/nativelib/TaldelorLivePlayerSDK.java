/*
 * Stand-in for the native player, a renderer that can't be had here. It plays the stand-in live
 * service's media relay and renders nothing: setDataSource opens the play URL's host and port on
 * a background thread and sends "PLAY <path>" (the URL's path, without its query), reads the
 * stream's size line "<width>x<height>" and counts the bytes that follow. The source is loaded
 * when the size line comes; a connection that fails, or ends before it, is a load error. Its
 * figures come from the bytes of the last two seconds, its buffer: when the stream ends, that
 * window plays out after the last bytes came before it reports the interruption, unless it was
 * stopped or given another source meanwhile. Listener calls come on that background thread.
 */
package com.taldelor.live.player.nativelib;

import android.content.Context;
import android.view.Surface;

import com.taldelor.live.player.nativelib.listener.TaldelorLivePlayerListener;
import com.taldelor.live.player.nativelib.listener.TaldelorLoadError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

public class TaldelorLivePlayerSDK {
    private static final long WINDOW_MS = 2000;
    private volatile TaldelorLivePlayerListener listener;
    /** The connection of the current source; a read thread whose socket is no longer it is done. */
    private volatile Socket socket;
    private volatile boolean loaded;
    /** Arrival time and length of each read in the last window. */
    private final Deque<long[]> received = new ArrayDeque<long[]>();
    private volatile long lastReceived;

    public TaldelorLivePlayerSDK(Context context) {
    }

    public void TaldelorLiveInit() {
    }

    public void setListener(TaldelorLivePlayerListener listener) {
        this.listener = listener;
    }

    public void setDataSource(String url) {
        stop();
        final URI uri = URI.create(url);
        final Socket socket = new Socket();
        this.socket = socket;
        Thread thread = new Thread(() -> read(uri, socket), "taldelor-player");
        thread.setDaemon(true);
        thread.start();
    }

    public void play() {
        TaldelorLivePlayerListener listener = this.listener;
        if (listener != null) {
            listener.onTaldelorLivePlay(loaded ? null : new TaldelorNotLivePlayingException("no source loaded"));
        }
    }

    public void stop() {
        Socket socket = this.socket;
        this.socket = null;
        loaded = false;
        synchronized (received) {
            received.clear();
        }
        lastReceived = 0;
        if (socket != null) {
            close(socket);
            TaldelorLivePlayerListener listener = this.listener;
            if (listener != null) {
                listener.onTaldelorLiveStop();
            }
        }
    }

    // Nothing is heard or drawn here, so muting and the surface calls have nothing to do.
    public void mute() {
    }

    public void unmute() {
    }

    public void destroy() {
        listener = null;
        stop();
    }

    /** Bits per second over the last window. */
    public long GetStreamBitrate() {
        long bytes = 0;
        synchronized (received) {
            trim(System.currentTimeMillis());
            for (long[] read : received) {
                bytes += read[1];
            }
        }
        return bytes * 8 * 1000 / WINDOW_MS;
    }

    /** The relay's stream is one track, so both buffers hold the reads of the last window. */
    public long GetVideoBufferCount() {
        synchronized (received) {
            trim(System.currentTimeMillis());
            return received.size();
        }
    }

    public long GetAudioBufferCount() {
        return GetVideoBufferCount();
    }

    /** Milliseconds since the last bytes came, or 0 before any. */
    public long GetStreamDelayTime() {
        long last = lastReceived;
        return last == 0 ? 0 : System.currentTimeMillis() - last;
    }

    public void attachTaldelorLiveSurface(Surface surface) {
    }

    public void stopTaldelorLiveRenderFrame() {
    }

    private void read(URI uri, Socket socket) {
        InputStream in;
        String[] size;
        try {
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), 10000);
            socket.getOutputStream().write(("PLAY " + uri.getPath() + "\n").getBytes(StandardCharsets.UTF_8));
            in = socket.getInputStream();
            size = readLine(in).trim().split("x");
        } catch (IOException e) {
            close(socket);
            report(socket, new TaldelorLoadError("cannot open " + uri, e));
            return;
        }
        if (this.socket == socket) {
            loaded = true;
        }
        report(socket, null);
        try {
            TaldelorLivePlayerListener listener = this.listener;
            if (this.socket == socket && listener != null) {
                listener.onGetVideoSize(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
            }
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0 && this.socket == socket; ) {
                long now = System.currentTimeMillis();
                synchronized (received) {
                    received.add(new long[] {now, n});
                    trim(now);
                }
                lastReceived = now;
            }
        } catch (IOException | RuntimeException e) {
            // A closed connection or a bad size line ends the stream as its end does.
        }
        close(socket);
        try {
            // What was received plays out over the window after the last bytes came.
            Thread.sleep(Math.max(0, lastReceived + WINDOW_MS - System.currentTimeMillis()));
        } catch (InterruptedException ignored) {
        }
        if (this.socket == socket) {
            TaldelorLivePlayerListener listener = this.listener;
            this.socket = null;
            loaded = false;
            if (listener != null) {
                listener.onTaldelorLiveInterruptDone();
            }
        }
    }

    private void report(Socket socket, TaldelorLoadError error) {
        TaldelorLivePlayerListener listener = this.listener;
        if (this.socket == socket && listener != null) {
            listener.onTaldelorLiveDataSourceLoaded(error);
        }
    }

    private void trim(long now) {
        while (!received.isEmpty() && received.peekFirst()[0] <= now - WINDOW_MS) {
            received.pollFirst();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b == -1) {
                throw new IOException("stream ended before its size line");
            }
            line.write(b);
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
