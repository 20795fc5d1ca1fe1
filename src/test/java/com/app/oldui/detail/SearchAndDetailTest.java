/*
 * Drives the search tab, the app detail screen, the download progress dialog and the download
 * manager against a store server started fresh for each test. Most tests build the activity, act
 * on its views, then call StoreServer.runFor so the main looper and the worker threads can finish
 * the network work before anything is asserted. One test swaps the server address for a
 * MockWebServer mid-test to check how a reply that is not a list is handled. App ids 1 and 2 and
 * the file app3.apk are the server entries these tests rely on.
 */
package com.app.oldui.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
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
import com.app.util.HawkConfig;
import com.app.util.MD5;
import com.app.util.download.AppDetailDownloadManager;
import com.app.util.download.DownloadProgressDialog;
import com.tvzhushou.app.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Searching the store, the detail screen's install path and the download manager. */
@RunWith(RobolectricTestRunner.class)
public class SearchAndDetailTest {
    /**
     * Starts a new server before each test and points HawkConfig.CONFIG.www at it, so no state
     * carries over from one test to the next.
     */
    @Rule
    public final StoreServer.ForEachTest store = new StoreServer.ForEachTest();

    /**
     * Page 2 of the home pager is the search tab. The 300 ms run lets the page and its keyboard
     * lay out before press looks for keys.
     */
    private static HomeActivity openSearch() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewPager) home.findViewById(R.id.contentViewPager)).setCurrentItem(2);
        StoreServer.runFor(300);
        return home;
    }

    /**
     * Matches a key by its label and searches only the keyboard children that are currently laid
     * out. A key that is scrolled out of view is skipped with no error, and a label that appears
     * on two children clicks both.
     */
    private static void press(HomeActivity home, String... keys) {
        RecyclerView keyboard = home.findViewById(R.id.keyboardRecyclerView);
        for (String key : keys) {
            for (int i = 0; i < keyboard.getChildCount(); i++) {
                if (((TextView) keyboard.getChildAt(i)).getText().toString().equals(key)) keyboard.getChildAt(i).performClick();
            }
        }
    }

    /**
     * Typing T then Q should leave exactly one result, 天气预报 (tiān qì). The 1500 ms run covers the
     * request and the adapter update.
     */
    @Test
    public void typingAWordShowsOnlyTheAppsThatMatchIt() throws Exception {
        HomeActivity home = openSearch();
        press(home, "T", "Q");
        StoreServer.runFor(1500);
        RecyclerView results = home.findViewById(R.id.resultRecyclerView);
        CombinationAppAdapter adapter = (CombinationAppAdapter) results.getAdapter();
        assertEquals(1, adapter.getItemCount());
        assertEquals("天气预报", adapter.getItem(0).name);
    }

    /**
     * First checks that clearing while a search is under way leaves an empty list and the starting
     * hint rather than late results. Then checks that a non-list reply turns into the failure
     * hint.
     */
    @Test
    public void clearingDropsTheSearchInFlightAndAReplyThatIsNoListFailsTheSearch() throws Exception {
        HomeActivity home = openSearch();
        TextView hint = home.findViewById(R.id.resultHintTextView);
        RecyclerView keyboard = home.findViewById(R.id.keyboardRecyclerView);
        // The clear key sits near the end of the keyboard list, so scrolling there is needed
        // before press can find 清空.
        keyboard.scrollToPosition(keyboard.getAdapter().getItemCount() - 1);
        StoreServer.runFor(100);
        press(home, "T");
        // Moves the main looper's clock 450 ms in one step, then waits 500 ms of real time so the
        // search's worker can start its request before the clear key is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
        Thread.sleep(500);
        press(home, "清空");
        StoreServer.runFor(1000);
        assertEquals(0, ((RecyclerView) home.findViewById(R.id.resultRecyclerView)).getAdapter().getItemCount());
        assertEquals("输入拼音开始搜索", hint.getText().toString());

        try (MockWebServer errorPage = new MockWebServer()) {
            errorPage.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    // Every path gets the same HTML body with status 200, so the search fails
                    // because the reply cannot be read as a list, not because of the network.
                    return new MockResponse().setBody("<html>error</html>");
                }
            });
            HawkConfig.CONFIG.www = errorPage.url("/site").toString();
            press(home, "T");
            StoreServer.runFor(1000);
            assertEquals("搜索失败，请检查网络后重试", hint.getText().toString());
        }
    }

    /**
     * The detail screen reads the app from the int extra "id". The 1000 ms run lets that load
     * finish before the caller reads any views.
     */
    private AppDetailActivity openDetail(int id) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppDetailActivity.class).putExtra("id", id);
        AppDetailActivity activity = Robolectric.buildActivity(AppDetailActivity.class, intent).setup().get();
        StoreServer.runFor(1000);
        return activity;
    }

    /**
     * Without a signed-in user, install must send the user to MyActivity with needLogin set to
     * true.
     */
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

    /**
     * Signing in as demo first gets past the login check. Since that account has no VIP, install
     * then starts RenewVipActivity.
     */
    @Test
    public void aSignedInUserWithoutVipEndsAtTheRenewalScreen() throws Exception {
        assertTrue(StoreServer.signIn("demo", "123456"));
        AppDetailActivity activity = openDetail(1);
        activity.findViewById(R.id.installButton).performClick();
        StoreServer.runFor(1000);
        assertEquals(RenewVipActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Shows the same dialog twice with different callbacks and then cancels it. ran[0] ends up
     * "latest" only if the second show's callback is the last one to run on cancel.
     */
    @Test
    public void cancellingTheProgressDialogRunsTheLatestShowsCallback() throws Exception {
        App app = new App();
        app.download = store.server.url + "/files/app1.apk";
        DownloadProgressDialog dialog = new DownloadProgressDialog(openDetail(1));
        final String[] ran = new String[1];
        dialog.show(app, () -> ran[0] = "first");
        dialog.show(app, () -> ran[0] = "latest");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogCancelButton).performClick();
        assertEquals("latest", ran[0]);
    }

    @Test
    public void aServedApkDownloadsAndPassesItsMd5Check() throws Exception {
        App app = new App();
        app.download = store.server.url + "/files/app3.apk";
        // The expected MD5 is worked out from the same file the server serves, so a match shows
        // that the download arrived byte for byte.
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
        // The download and its MD5 check run off the main thread. 2000 ms gives them time to call
        // back before the three checks: the callback's MD5, isDownloaded, and the MD5 of the file
        // at getApkFilePath.
        StoreServer.runFor(2000);
        assertEquals(app.md5, result[0]);
        assertTrue(manager.isDownloaded(app.download));
        assertEquals(app.md5, MD5.getFileMd5(new File(manager.getApkFilePath(app.download))));
    }
}
