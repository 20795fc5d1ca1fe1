package com.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;

/** Runs the stand-in store server (stubs/server/server.py) on a free port of this machine. */
public class StoreServer implements AutoCloseable {
    public final String url;
    private final Process process;

    public StoreServer() throws Exception {
        this(freePort());
    }

    public StoreServer(int port) throws Exception {
        url = "http://127.0.0.1:" + port;
        process = new ProcessBuilder("python3", "stubs/server/server.py", String.valueOf(port))
                .redirectOutput(new File("target/store-server.log"))
                .redirectErrorStream(true)
                .start();
        for (int i = 0; i < 100; i++) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url + "/").openConnection();
                if (c.getResponseCode() == 200) return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("store server did not start");
    }

    /** Lets the main looper and the app's worker threads run for about ms milliseconds. */
    public static void runFor(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Override
    public void close() {
        process.destroy();
    }
}
