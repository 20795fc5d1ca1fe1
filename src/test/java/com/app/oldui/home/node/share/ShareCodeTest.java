/*
 * Drives the home screen's share-code tab under Robolectric, with a fresh StoreServer rule per
 * test. setUp builds and starts a HomeActivity and calls StoreServer.runFor(500) before each test.
 * Most tests type a code with StoreServer.typeShareCode, click confirm, and read the next started
 * activity from the activity's shadow. One test seeds a combination code through the server's API
 * first. Another builds its own home screen to check the ad texts after it is destroyed.
 */
package com.app.oldui.home.node.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.app.StoreServer;
import com.app.oldui.accept.CombinationAppListActivity;
import com.app.oldui.detail.AppDetailActivity;
import com.app.oldui.home.HomeActivity;
import com.app.util.MD5;
import com.tvzhushou.app.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The share-code tab of the home window, typing on its own keypad, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ShareCodeTest {
    /**
     * The rule's server field is what post uses, so the API calls and the typed codes reach the
     * same server instance.
     */
    @Rule
    public final StoreServer.ForEachTest store = new StoreServer.ForEachTest();
    private HomeActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        StoreServer.runFor(500);
    }

    @Test
    public void theAdStripsStopWhenTheHomeScreenCloses() throws Exception {
        // Uses its own controller rather than the shared activity, because only a controller can
        // drive pause, stop and destroy.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        StoreServer.runFor(3000);
        TextView[] ads = {home.get().findViewById(R.id.middleAdContentText),
                home.get().findViewById(R.id.adContentText1), home.get().findViewById(R.id.adContentText2)};
        assertEquals("输入四位口令，一键安装应用", ads[0].getText().toString());
        home.pause().stop().destroy();
        // Blanking all three views means any write made after destroy would leave non-empty text
        // for the check below to catch.
        for (TextView ad : ads) ad.setText("");
        StoreServer.runFor(4500);
        for (TextView ad : ads) assertEquals("", ad.getText().toString());
    }

    @Test
    public void aKnownCodeShowsItsAppAndConfirmOpensTheDetailScreen() throws Exception {
        StoreServer.typeShareCode(activity, "1234");
        View appInfo = activity.findViewById(R.id.appInfoContainer);
        assertEquals(View.VISIBLE, appInfo.getVisibility());
        assertEquals("电视播放器", ((TextView) appInfo.findViewById(R.id.appName)).getText().toString());
        activity.findViewById(R.id.confirmButton).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), next.getComponent().getClassName());
        // getIntExtra falls back to 0, so reading 1 shows the id extra was actually set.
        assertEquals(1, next.getIntExtra("id", 0));
        assertEquals("1234", next.getStringExtra("cache_key"));
    }

    /**
     * Parses the server's JSON reply and returns its msg field as a string; callers parse that
     * string again when msg is an object, as for the token and the code below.
     */
    private String post(String act, String form) throws Exception {
        return new JSONObject(store.server.post("/api.php?act=" + act, form)).get("msg").toString();
    }

    @Test
    public void aCombinationCodeOfTwoAppsOpensTheListScreen() throws Exception {
        // Signs in as demo, asks for a new combination code, then shares both APKs under that code
        // by their file MD5, so the code holds two apps.
        String token = new JSONObject(post("user_logon", "account=demo&password=123456")).getString("token");
        String code = new JSONObject(post("application_generate_combination", "token=" + token)).getString("code");
        for (String apk : new String[]{"app1.apk", "app2.apk"}) {
            post("application_share", "token=" + token + "&zuhema=" + code
                    + "&md5=" + MD5.getFileMd5(new File("stubs/server/files/" + apk)));
        }
        StoreServer.typeShareCode(activity, code);
        activity.findViewById(R.id.confirmButton).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CombinationAppListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(code, next.getStringExtra("combinationCode"));
    }

    @Test
    public void anUnknownCodeShowsTheToastAndOpensNothing() throws Exception {
        StoreServer.typeShareCode(activity, "ZZZZ");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("无效"));
        activity.findViewById(R.id.confirmButton).performClick();
        StoreServer.runFor(1000);
        // Null means no start was recorded, even after the extra 1000 ms.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
