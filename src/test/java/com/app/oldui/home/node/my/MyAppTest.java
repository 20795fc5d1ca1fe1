/*
 * Installs two fake apps on the host, checks that the app-management tab lists them, and shares
 * one through the upload chain. It then enters the returned share code on the share-code tab and
 * expects it to open the detail screen of the new entry. The per-test server holds the uploaded
 * share, so the code is only valid within that test.
 */
package com.app.oldui.home.node.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.app.StoreServer;
import com.app.bean.AppInfo;
import com.app.oldui.detail.AppDetailActivity;
import com.app.oldui.home.HomeActivity;
import com.tvzhushou.app.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** The app-management tab: the host's installed apps, and sharing one through the upload chain. */
@RunWith(RobolectricTestRunner.class)
public class MyAppTest {
    @Rule
    public final StoreServer.ForEachTest store = new StoreServer.ForEachTest();

    /**
     * clock.apk is app3.apk with a timestamp appended, so its bytes, and so its MD5, differ on
     * every run. radio.apk's path is only recorded; no file is written for it.
     */
    @Before
    public void setUp() throws Exception {
        File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clock.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(Files.readAllBytes(new File("stubs/server/files/app3.apk").toPath()));
            out.write(("built " + System.nanoTime()).getBytes("UTF-8"));
        }
        StoreServer.install("com.example.clock", "时钟", apk.getPath());
        StoreServer.install("com.example.radio", "收音机", "/data/app/radio.apk");
    }

    /**
     * The test needs a signed-in user before sharing, so it signs in first.
     */
    @Test
    public void theTabListsTheInstalledAppsAndASharedOneIsAcceptedByItsCode() throws Exception {
        StoreServer.signIn("demo", "123456");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewPager) home.findViewById(R.id.contentViewPager)).setCurrentItem(0);
        StoreServer.runFor(1500);
        RecyclerView list = home.findViewById(R.id.appListView);
        MyAppAdapter adapter = (MyAppAdapter) list.getAdapter();
        assertEquals(2, adapter.getItemCount());
        // The adapter's order is not fixed, so the test finds which row is 时钟 and takes the other
        // row as 收音机.
        int clock = "时钟".equals(adapter.getItem(0).getName()) ? 0 : 1;
        AppInfo other = adapter.getItem(1 - clock);
        assertEquals("收音机", other.getName());

        list.getChildAt(clock).performClick();
        // Picks the third item of the row's action dialog, then confirms the dialog that follows.
        // The 3000 ms run covers the upload and the server's reply.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        StoreServer.runFor(100);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StoreServer.runFor(3000);
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("分享成功", shadowOf(result).getTitle().toString());
        // The result message is 分享码为： followed by the code. Stripping the prefix must leave
        // exactly four characters.
        String code = shadowOf(result).getMessage().toString().replace("分享码为：", "");
        assertEquals(4, code.length());

        ((ViewPager) home.findViewById(R.id.contentViewPager)).setCurrentItem(1);
        StoreServer.runFor(300);
        // Types the code with the tab's own keypad. Each character is clicked through its
        // "textView" plus character id.
        StoreServer.typeShareCode(home, code);
        home.findViewById(R.id.confirmButton).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), next.getComponent().getClassName());
        // The id extra must be above 3, meaning the confirmed code opened a newly added entry.
        assertTrue(next.getIntExtra("id", 0) > 3);
    }
}
