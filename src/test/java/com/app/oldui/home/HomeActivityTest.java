/*
 * Checks the home window right after launch against a fresh store server: the tab list and the
 * notice, the system-info screen with its re-optimize action, the tip shown when no server address
 * is set, and the update offer shown when the installed version differs from the server's. Each
 * test builds HomeActivity through start, which also waits for the startup requests. Whether a
 * dialog appears is read from ShadowAlertDialog.getLatestAlertDialog.
 */
package com.app.oldui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.app.StoreServer;
import com.app.oldui.home.view.TabListRecyclerView;
import com.app.oldui.system.SystemInfoActivity;
import com.app.oldui.update.AppUpdateActivity;
import com.app.util.HawkConfig;
import com.tvzhushou.app.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The home window: tabs, the notice from the server, the config tip and the update check. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * Sets HawkConfig.CONFIG.www to the new server before each test. The config-tip test then
     * overwrites it before calling start.
     */
    @Rule
    public final StoreServer.ForEachTest store = new StoreServer.ForEachTest();

    /**
     * The 1500 ms run lets the notice and version requests come back before any assertion.
     */
    private HomeActivity start() throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        StoreServer.runFor(1500);
        return activity;
    }

    @Test
    public void opensWithTheSixTabsInOrderAndTheServersNotice() throws Exception {
        HomeActivity activity = start();
        TabListRecyclerView tabs = activity.findViewById(R.id.tabListView);
        // The other tests' setCurrentItem indexes follow this order: 0 app management, 1 share
        // code, 2 search, 3 remote push, 5 contact.
        String[] names = {"应用管理", "口令安装", "应用搜索", "远程推送", "U盘安装", "联系客服"};
        assertEquals(names.length, tabs.getChildCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((TextView) tabs.getChildAt(i).findViewById(R.id.nameTextView)).getText().toString());
        }
        TextView notice = activity.findViewById(R.id.noticeTextView);
        assertTrue(notice.getText().toString().contains("输入口令即可安装应用"));
        // With the server up and the installed version unchanged, launch shows no dialog: neither
        // the config tip nor the update offer.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theSystemInfoButtonOpensTheSystemInfoScreen() throws Exception {
        HomeActivity activity = start();
        activity.findViewById(R.id.systemInfoButton).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SystemInfoActivity.class.getName(), next.getComponent().getClassName());
        // Builds the screen from the very intent the button started, so any extras it carries
        // reach the new activity.
        SystemInfoActivity info = Robolectric.buildActivity(SystemInfoActivity.class, next).setup().get();
        String storage = ((TextView) info.findViewById(R.id.storageTextView)).getText().toString();
        // The storage line should read 存储：已用 <used> / 共 <total>, checked by its fixed prefix and
        // separator only.
        assertTrue(storage.startsWith("存储：已用 ") && storage.contains(" / 共 "));
        StoreServer.runFor(300);
        TextView status = info.findViewById(R.id.tvStatus);
        assertTrue(status.getText().toString().contains("优化"));
        // Re-optimizing measures config.json's IPs against this machine's server, which answers as an HKG edge.
        info.findViewById(R.id.btnReOptimize).performClick();
        // 4000 ms gives the re-optimize measurements time to finish before the final status is
        // compared.
        StoreServer.runFor(4000);
        assertEquals("已优化完毕：127.0.0.1", status.getText().toString());
    }

    @Test
    public void withoutAServerAddressTheConfigTipShows() throws Exception {
        // An empty address is the case that brings up the 配置提示 dialog during startup.
        HawkConfig.CONFIG.www = "";
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("配置提示", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void aVersionOtherThanTheServersOffersTheUpdate() throws Exception {
        PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0);
        // Reinstalls the app's own package with version 0.9, which only needs to differ from the
        // version the server reports, so startup offers the update.
        info.versionName = "0.9";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        HomeActivity activity = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本！", shadowOf(dialog).getTitle().toString());
        // Confirming the dialog must start AppUpdateActivity; the 100 ms run lets the click's
        // posted work run first.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StoreServer.runFor(100);
        assertEquals(AppUpdateActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
