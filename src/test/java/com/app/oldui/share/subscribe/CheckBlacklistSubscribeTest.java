/*
 * Tests the blacklist step of the share chain by running CheckBlacklistSubscribe inside
 * Observable.create against a MockWebServer. setUp starts the server, points HawkConfig.CONFIG.www
 * at it and builds a ShareResponseData with a labelled ApplicationInfo. A 200 reply must pass the
 * same data object through and send the label as the name field. A 403 reply must end in a
 * RuntimeException carrying the server's msg, with no value emitted.
 */
package com.app.oldui.share.subscribe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;

import org.robolectric.RuntimeEnvironment;

import com.app.oldui.share.bean.ShareResponseData;
import com.app.util.HawkConfig;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.observers.TestObserver;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The share chain's blacklist step, over the OkGo stand-in, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class CheckBlacklistSubscribeTest {
    private final MockWebServer server = new MockWebServer();
    private ShareResponseData data;

    @Before
    public void setUp() throws Exception {
        server.start();
        // The trailing slash is cut so the request path comes out as /api.php?act=..., which the
        // assertion below expects.
        HawkConfig.CONFIG.www = server.url("").toString().replaceAll("/$", "");
        data = new ShareResponseData();
        data.context = RuntimeEnvironment.getApplication();
        data.app = new ApplicationInfo();
        data.app.packageName = "com.example.game";
        // The label sent to the server comes from this field, as the name=Game body shows.
        data.app.nonLocalizedLabel = "Game";
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void allowedAppPassesOnAndSendsItsLabel() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"code\":200,\"msg\":\"ok\"}"));
        TestObserver<ShareResponseData> observer = Observable.create(new CheckBlacklistSubscribe(data)).test();
        // Asserted right after test(), so the value must already have arrived by then.
        observer.assertValue(data);
        RecordedRequest request = server.takeRequest();
        assertEquals("/api.php?act=application_share_blacklist", request.getPath());
        assertEquals("name=Game", request.getBody().readUtf8());
    }

    @Test
    public void blacklistedAppStopsWithTheServersMessage() {
        server.enqueue(new MockResponse().setBody("{\"code\":403,\"msg\":\"该应用禁止分享\"}"));
        TestObserver<ShareResponseData> observer = Observable.create(new CheckBlacklistSubscribe(data)).test();
        // The server's msg text becomes the exception message as it is.
        observer.assertError(e -> e instanceof RuntimeException && "该应用禁止分享".equals(e.getMessage()));
        assertTrue(observer.values().isEmpty());
    }
}
