/*
 * Tests two network paths against a StoreServer started inside each test. The crash test lets a
 * thread die while www points at a closed port, then starts the server and checks its log file to
 * see that ErrorReporter.init sends the report afterwards. The speed-up test signs in, caches a
 * paid expiry, opens the detail screen for app 1 and clicks install. It then expects a showing
 * dialog while TisuManager reports no acceleration.
 */
package com.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.app.StoreServer;
import com.app.oldui.detail.AppDetailActivity;
import com.app.util.log.ErrorReporter;
import com.app.util.tisu.TisuManager;
import com.tvzhushou.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/** Crash reports reaching the server, and the speed-up gate in front of a paid user's download. */
@RunWith(RobolectricTestRunner.class)
public class NetworkSupportTest {

    /**
     * The server writes every request to target/store-server.log, so the tests check delivery by
     * searching this text.
     */
    private static String serverLog() throws Exception {
        return new String(Files.readAllBytes(new File("target/store-server.log").toPath()), "UTF-8");
    }

    @Test
    public void aCrashWhileTheServerIsDownIsReportedAtTheNextStart() throws Exception {
        // Port 9 on the loopback address, so the report cannot reach any server when the crash
        // happens.
        HawkConfig.CONFIG.www = "http://127.0.0.1:9";
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crashing.start();
        // join waits until the thread has died, so the crash is over before the server starts.
        crashing.join();
        try (StoreServer server = new StoreServer()) {
            HawkConfig.CONFIG.www = server.url;
            // Checked before init, to show the report was not sent before the server came up.
            assertFalse(serverLog().contains("application_error_report"));
            ErrorReporter.init(RuntimeEnvironment.getApplication());
            StoreServer.runFor(1500);
            assertTrue(serverLog().contains("POST /api.php?act=application_error_report"));
        }
    }

    @Test
    public void aPaidUserWithoutSpeedUpMeetsTheSpeedUpDialog() throws Exception {
        try (StoreServer server = new StoreServer()) {
            HawkConfig.CONFIG.www = server.url;
            // The speed-up check reads its hosts from domains, so it is pointed at the same
            // server.
            HawkConfig.CONFIG.domains = Collections.singletonList(server.url);
            TisuManager.prefetch(RuntimeEnvironment.getApplication());
            StoreServer.signIn("demo", "123456");
            // The test alone makes the user paid; the stand-in server never does.
            ToolUtils.cacheVipExpire(RuntimeEnvironment.getApplication(), System.currentTimeMillis() / 1000L + 3600);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppDetailActivity.class).putExtra("id", 1);
            AppDetailActivity activity = Robolectric.buildActivity(AppDetailActivity.class, intent).setup().get();
            StoreServer.runFor(1000);
            activity.findViewById(R.id.installButton).performClick();
            StoreServer.runFor(1000);
            assertNotNull(ShadowDialog.getLatestDialog());
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(false, TisuManager.isAccelerated());
        }
    }
}
