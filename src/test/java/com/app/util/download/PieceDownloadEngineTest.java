/*
 * Tests that PieceDownloadEngine resumes a stopped download. The test uploads a random 3 MiB-plus
 * file to a StoreServer and takes its download URL. A first engine stops itself once 1 MiB has
 * been counted, and a second engine with the same folder and name picks up the rest. Counting
 * records what each engine reports through the callback. Its latch makes the test wait for
 * completion or error.
 */
package com.app.util.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.app.StoreServer;
import com.app.util.MD5;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/** A download stopped part-way resumes from its sidecar and counts each piece once. */
@RunWith(RobolectricTestRunner.class)
public class PieceDownloadEngineTest {

    /**
     * Posts to /api.php?act=... with OkHttp directly and returns the whole JSON reply; callers
     * read msg from it.
     */
    private static JSONObject post(StoreServer server, String act, RequestBody body) throws Exception {
        Request request = new Request.Builder().url(server.url + "/api.php?act=" + act).post(body).build();
        return new JSONObject(new OkHttpClient().newCall(request).execute().body().string());
    }

    private static class Counting implements PieceDownloadEngine.Callback {
        /**
         * Stays -1 until onPrepared runs, so an unset total is easy to tell apart from zero.
         */
        final AtomicLong total = new AtomicLong(-1);
        final AtomicLong resumed = new AtomicLong();
        final AtomicLong bytes = new AtomicLong();
        /**
         * Both onCompleted and onError count the latch down, so await returns on either end.
         */
        final CountDownLatch finished = new CountDownLatch(1);
        volatile String error;

        public void onPrepared(long totalBytes, long resumedBytes) {
            total.set(totalBytes);
            resumed.set(resumedBytes);
        }

        public void onFirstByte() {
        }

        public void onBytes(long delta) {
            bytes.addAndGet(delta);
        }

        public void onCompleted() {
            finished.countDown();
        }

        public void onError(String msg) {
            error = msg;
            finished.countDown();
        }
    }

    @Test
    public void aStoppedDownloadResumesAndCountsEachPieceOnce() throws Exception {
        File source = File.createTempFile("big", ".apk");
        // 3 × 1,048,576 + 12,345 = 3,158,073 bytes, so the last piece is not a whole MiB; seed 7
        // makes the bytes the same on every run.
        byte[] data = new byte[3 * 1024 * 1024 + 12345];
        new Random(7).nextBytes(data);
        Files.write(source.toPath(), data);
        File dir = Files.createTempDirectory("dl").toFile();
        try (StoreServer server = new StoreServer()) {
            String token = post(server, "user_logon", new FormBody.Builder()
                    .add("account", "demo").add("password", "123456").build()).getJSONObject("msg").getString("token");
            String url = post(server, "application_upload", new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("token", token)
                    .addFormDataPart("file", "big.apk", RequestBody.create(MediaType.parse("application/octet-stream"), source))
                    .build()).getJSONObject("msg").getString("download_url");

            // An array lets the anonymous callback reach the engine that is assigned after it is
            // built.
            final PieceDownloadEngine[] first = new PieceDownloadEngine[1];
            Counting stopped = new Counting() {
                @Override
                public void onBytes(long delta) {
                    super.onBytes(delta);
                    // May run more than once, since bytes can keep arriving after stop is called.
                    if (bytes.get() >= 1024 * 1024) first[0].stop();
                }
            };
            first[0] = new PieceDownloadEngine(url, dir.getPath(), "big.apk", 1, stopped);
            first[0].start();
            // Gives the first engine time to stop and leave its sidecar before the second one
            // starts.
            Thread.sleep(3000);

            Counting resumed = new Counting();
            // Same URL, folder and file name, so this engine finds what the first one left.
            new PieceDownloadEngine(url, dir.getPath(), "big.apk", 2, resumed).start();
            assertTrue(resumed.finished.await(30, TimeUnit.SECONDS));
            assertEquals(null, resumed.error);
            assertEquals(data.length, resumed.total.get());
            assertTrue(resumed.resumed.get() > 0);
            // Resumed bytes plus newly counted bytes must equal the file size; for example,
            // 1,048,576 resumed needs exactly 2,109,497 new, so no piece is counted twice.
            assertEquals(data.length, resumed.resumed.get() + resumed.bytes.get());
            // Matching MD5s show the joined file is byte-for-byte the uploaded one.
            assertEquals(MD5.getFileMd5(source), MD5.getFileMd5(new File(dir, "big.apk")));
        }
    }
}
