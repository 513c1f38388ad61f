package de.dorvavan.zechenradio;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in radio station for tests, since real stations can't be reached here: an HTTP server on
 * 127.0.0.1 that streams silent MP3 frames (MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, mono) in real
 * time, with ICY metadata carrying the caller's StreamTitle when the client asks for it, under the
 * caller's content type; the path /weiter redirects to the stream. It writes its headers itself,
 * since media3 reads "icy-metaint" only in lower case.
 */
public final class StandInStation implements Closeable {
    static final int METAINT = 8192;
    private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    private final String title;
    public volatile String contentType = "audio/mpeg";

    public StandInStation(String title) throws IOException {
        this.title = title;
        Thread thread = new Thread(this::accept, "stand-in station");
        thread.setDaemon(true);
        thread.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getLocalPort() + "/stream.mp3";
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread client = new Thread(() -> serve(socket), "stand-in listener");
                client.setDaemon(true);
                client.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            boolean icy = false;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                icy |= line.toLowerCase().matches("icy-metadata:\\s*1");
            }
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            if (request != null && request.startsWith("GET /weiter ")) {
                out.write("HTTP/1.0 302 Found\r\nLocation: /stream.mp3\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                return;
            }
            // Every request other than GET /weiter gets this stream with a body, whatever its
            // method or path, unlike an HTTP server, which sends no body in answer to HEAD.
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + contentType + "\r\n" + (icy ? "icy-metaint: " + METAINT + "\r\n" : "")
                    + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            byte[] frame = new byte[417];
            frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = (byte) 0x90; frame[3] = (byte) 0xC4;
            byte[] meta = metadata();
            for (long sent = 0; !server.isClosed(); Thread.sleep(26)) {
                // One frame every 26 ms, about its play time; metadata goes after every METAINT audio bytes
                for (byte value : frame) {
                    out.write(value);
                    if (icy && ++sent % METAINT == 0) out.write(meta);
                }
                out.flush();
            }
        } catch (IOException | InterruptedException gone) {
            // The listener left or the station closed
        }
    }

    private byte[] metadata() {
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        int blocks = (text.length + 15) / 16;
        byte[] meta = new byte[1 + blocks * 16];
        meta[0] = (byte) blocks;
        System.arraycopy(text, 0, meta, 1, text.length);
        return meta;
    }
}
