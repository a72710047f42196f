/*
 * Part of the stand-in live service: the media relay, plain TCP on a loopback port of its own.
 * A client opens with one line, "PUBLISH <path>" or "PLAY <path>" (the stream URL's path, without
 * its query). A publisher then sends its size line, "<width>x<height>", and its stream bytes; the
 * relay passes the size line and then every byte to each player of that path, and a player that
 * joins late gets the size line first. When the publisher goes, the relay ends its players.
 */
package com.taldelor.live.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaRelay {
    private static class Stream {
        final List<Socket> players = new CopyOnWriteArrayList<>();
        volatile Socket publisher;
        volatile byte[] sizeLine;
    }

    private final Map<String, Stream> streams = new ConcurrentHashMap<>();
    private ServerSocket server;

    void start() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getByName(LiveService.HOST));
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    new Thread(() -> serve(client), "relay-client").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "relay");
        thread.setDaemon(true);
        thread.start();
    }

    void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Stream stream : streams.values()) {
            close(stream.publisher);
            stream.players.forEach(MediaRelay::close);
        }
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Whether a publisher is sending on this path. */
    public boolean isPublishing(String path) {
        Stream stream = streams.get(path);
        return stream != null && stream.publisher != null;
    }

    /** Drops the publisher of this path, as a lost connection would. */
    public void dropPublisher(String path) {
        Stream stream = streams.get(path);
        if (stream != null) {
            close(stream.publisher);
        }
    }

    private void serve(Socket client) {
        try {
            InputStream in = client.getInputStream();
            String[] hello = new String(readLine(in), StandardCharsets.UTF_8).trim().split(" ", 2);
            Stream stream = streams.computeIfAbsent(hello[1], path -> new Stream());
            if (hello[0].equals("PLAY")) {
                synchronized (stream) {
                    if (stream.sizeLine != null) {
                        client.getOutputStream().write(stream.sizeLine);
                    }
                    stream.players.add(client);
                }
            } else if (hello[0].equals("PUBLISH")) {
                publish(stream, client, in);
            } else {
                close(client);
            }
        } catch (IOException e) {
            close(client);
        }
    }

    private void publish(Stream stream, Socket client, InputStream in) throws IOException {
        close(stream.publisher);
        stream.publisher = client;
        try {
            byte[] sizeLine = readLine(in);
            synchronized (stream) {
                stream.sizeLine = sizeLine;
                send(stream, sizeLine, sizeLine.length);
            }
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                send(stream, buffer, n);
            }
        } finally {
            synchronized (stream) {
                if (stream.publisher == client) {
                    stream.publisher = null;
                    stream.sizeLine = null;
                    stream.players.forEach(MediaRelay::close);
                    stream.players.clear();
                }
            }
            close(client);
        }
    }

    private static void send(Stream stream, byte[] bytes, int length) {
        for (Socket player : stream.players) {
            try {
                OutputStream out = player.getOutputStream();
                out.write(bytes, 0, length);
                out.flush();
            } catch (IOException e) {
                stream.players.remove(player);
                close(player);
            }
        }
    }

    /** Reads up to and including a newline. */
    static byte[] readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            line.write(b);
            if (b == '\n') {
                return line.toByteArray();
            }
        }
        throw new IOException("stream ended before a line");
    }

    private static void close(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
