/*
 * Checks the contact tab, page 5 of the home pager, in three cases: with the server's texts and QR
 * image, after its view is rebuilt, and with defaults when nothing answers. There is no per-test
 * rule; each test sets HawkConfig.CONFIG.www itself, either to a server it opens in
 * try-with-resources or to a port where nothing listens.
 */
package com.app.oldui.home.node.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.app.StoreServer;
import com.app.oldui.home.HomeActivity;
import com.app.util.HawkConfig;
import com.app.util.http.ContactServiceApi;
import com.tvzhushou.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The contact tab: the server's texts and QR image, or the defaults when the server is down. */
@RunWith(RobolectricTestRunner.class)
public class ContactServiceTest {

    /**
     * Clears ContactServiceApi's cache before building the activity, so what the tab shows comes
     * from the address this test set and not from an earlier test's reply.
     */
    private HomeActivity openTab() throws Exception {
        ContactServiceApi.invalidateCache();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewPager) home.findViewById(R.id.contentViewPager)).setCurrentItem(5);
        StoreServer.runFor(2000);
        return home;
    }

    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void theTabShowsTheServersTextsAndQrImage() throws Exception {
        try (StoreServer server = new StoreServer()) {
            HawkConfig.CONFIG.www = server.url;
            HomeActivity home = openTab();
            assertEquals("遇到问题请扫码联系我们", text(home, R.id.subtitleText));
            assertEquals("扫码添加客服", text(home, R.id.qrText));
            assertNotNull(((ImageView) home.findViewById(R.id.kefuQrCodeImageView)).getDrawable());
        }
    }

    @Test
    public void aRecreatedViewLoadsTheServersTextsAgain() throws Exception {
        try (StoreServer server = new StoreServer()) {
            HawkConfig.CONFIG.www = server.url;
            HomeActivity home = openTab();
            FragmentManager fragments = home.getSupportFragmentManager();
            for (Fragment fragment : fragments.getFragments()) {
                if (fragment instanceof ContactServiceFragment) {
                    // Detaching and then reattaching with commitNow tears down the fragment's view
                    // and builds it again at once. The fragment instance stays, so the test shows
                    // that a new view loads the texts again instead of keeping the defaults.
                    fragments.beginTransaction().detach(fragment).commitNow();
                    fragments.beginTransaction().attach(fragment).commitNow();
                }
            }
            StoreServer.runFor(2000);
            assertEquals("遇到问题请扫码联系我们", text(home, R.id.subtitleText));
        }
    }

    @Test
    public void withTheServerDownTheDefaultsStay() throws Exception {
        // Nothing is expected to answer on port 9, so the request fails and the tab must keep its
        // built-in subtitle and image.
        HawkConfig.CONFIG.www = "http://127.0.0.1:9";
        HomeActivity home = openTab();
        assertEquals("如有问题或建议，请通过以下方式联系我们，我们将尽快为您解决", text(home, R.id.subtitleText));
        assertNotNull(((ImageView) home.findViewById(R.id.kefuQrCodeImageView)).getDrawable());
    }
}
