package com.app.oldui.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.app.StoreServer;
import com.app.bean.App;
import com.app.oldui.accept.CombinationAppAdapter;
import com.app.oldui.home.HomeActivity;
import com.app.oldui.my.MyActivity;
import com.app.oldui.my.node.renew.RenewVipActivity;
import com.app.util.MD5;
import com.app.util.download.AppDetailDownloadManager;
import com.tvzhushou.app.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Searching the store, the detail screen's install path and the download manager. */
@RunWith(RobolectricTestRunner.class)
public class SearchAndDetailTest {
    @Rule
    public final StoreServer.ForEachTest store = new StoreServer.ForEachTest();

    @Test
    public void typingAWordShowsOnlyTheAppsThatMatchIt() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewPager) home.findViewById(R.id.contentViewPager)).setCurrentItem(2);
        StoreServer.runFor(300);
        RecyclerView keys = home.findViewById(R.id.keyboardRecyclerView);
        for (String key : new String[]{"T", "Q"}) {
            for (int i = 0; i < keys.getChildCount(); i++) {
                if (((TextView) keys.getChildAt(i)).getText().toString().equals(key)) keys.getChildAt(i).performClick();
            }
        }
        StoreServer.runFor(1500);
        RecyclerView results = home.findViewById(R.id.resultRecyclerView);
        CombinationAppAdapter adapter = (CombinationAppAdapter) results.getAdapter();
        assertEquals(1, adapter.getItemCount());
        assertEquals("天气预报", adapter.getItem(0).name);
    }

    private AppDetailActivity openDetail(int id) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppDetailActivity.class).putExtra("id", id);
        AppDetailActivity activity = Robolectric.buildActivity(AppDetailActivity.class, intent).setup().get();
        StoreServer.runFor(1000);
        return activity;
    }

    @Test
    public void theDetailScreenShowsTheAppAndInstallAsksForSignIn() throws Exception {
        AppDetailActivity activity = openDetail(2);
        assertEquals("天气预报", ((TextView) activity.findViewById(R.id.nameTextView)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.detailTextView)).getText().toString().contains("天气"));
        activity.findViewById(R.id.installButton).performClick();
        StoreServer.runFor(1000);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("needLogin", false));
    }

    @Test
    public void aSignedInUserWithoutVipEndsAtTheRenewalScreen() throws Exception {
        assertTrue(StoreServer.signIn("demo", "123456"));
        AppDetailActivity activity = openDetail(1);
        activity.findViewById(R.id.installButton).performClick();
        StoreServer.runFor(1000);
        assertEquals(RenewVipActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aServedApkDownloadsAndPassesItsMd5Check() throws Exception {
        App app = new App();
        app.download = store.server.url + "/files/app3.apk";
        app.md5 = MD5.getFileMd5(new File("stubs/server/files/app3.apk"));
        final String[] result = new String[1];
        AppDetailDownloadManager manager = AppDetailDownloadManager.getInstance();
        manager.start(app.download, app.md5, new AppDetailDownloadManager.OnListener() {
            @Override
            public void onError(String message) {
                result[0] = "error: " + message;
            }

            @Override
            public void onProgressChange(int progress) {
            }

            @Override
            public void onSuccess(String md5) {
                result[0] = md5;
            }
        });
        StoreServer.runFor(2000);
        assertEquals(app.md5, result[0]);
        assertTrue(manager.isDownloaded(app.download));
        assertEquals(app.md5, MD5.getFileMd5(new File(manager.getApkFilePath(app.download))));
    }
}
