/*
 * Checks the remote-push tab, page 3 of the home pager. With a server running, the tab must show a
 * six-character session code. A push posted to that code must lead the app to download app 2,
 * report the task done to the server, and start the system package installer. With no server, the
 * tab must show the connection error. Each test sets HawkConfig.CONFIG.www itself, because there
 * is no per-test rule.
 */
package com.app.oldui.home.node.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.app.StoreServer;
import com.app.oldui.home.HomeActivity;
import com.app.util.HawkConfig;
import com.tvzhushou.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/** The remote-push tab: its session code from the server, and a task pushed to that code. */
@RunWith(RobolectricTestRunner.class)
public class RemotePushTest {

    /**
     * The 1500 ms run lets the tab fetch and show its session code, or fail to.
     */
    private HomeActivity openTab() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewPager) home.findViewById(R.id.contentViewPager)).setCurrentItem(3);
        StoreServer.runFor(1500);
        return home;
    }

    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void aTaskPushedToTheShownCodeIsDownloadedAndHandedToTheInstaller() throws Exception {
        try (StoreServer server = new StoreServer()) {
            HawkConfig.CONFIG.www = server.url;
            HomeActivity home = openTab();
            String code = text(home, R.id.pushCodeTextView);
            assertEquals(6, code.length());
            // Pushes app 2 straight to the server, just as a remote sender would, using the code
            // read from the screen.
            server.post("/wen/remote_push_api.php", "action=push&app_id=2&code=" + code);
            // 7000 ms leaves room for the tab to notice the task, download the APK and report back
            // before the status is read.
            StoreServer.runFor(7000);
            // A status of 2 in the server's reply is the state the test treats as pushed and
            // installed.
            assertTrue(server.post("/wen/remote_push_api.php", "action=status&code=" + code).contains("\"status\": 2"));
            assertTrue(text(home, R.id.statusTextView).contains("天气预报 已推送安装"));
            Intent installer = shadowOf(home).getNextStartedActivity();
            // The hand-off to the installer must be ACTION_VIEW with the APK MIME type.
            assertEquals(Intent.ACTION_VIEW, installer.getAction());
            assertEquals("application/vnd.android.package-archive", installer.getType());
        }
    }

    @Test
    public void withTheServerStoppedTheTabShowsTheError() throws Exception {
        // Port 9 on the local machine has no server, so the tab's first request fails and its
        // status must begin with 推送服务连接失败.
        HawkConfig.CONFIG.www = "http://127.0.0.1:9";
        HomeActivity home = openTab();
        assertTrue(text(home, R.id.statusTextView).startsWith("推送服务连接失败"));
    }
}
