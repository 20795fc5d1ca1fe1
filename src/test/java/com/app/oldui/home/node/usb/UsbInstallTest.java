/*
 * Opens the home screen's USB tab and checks what it lists from the Download folder. openTab
 * builds a HomeActivity, switches its view pager to page 4, and calls StoreServer.runFor(1500)
 * before the list is read. One test fills Download with two APKs and a text file, checks the list,
 * then clicks the first row and reads the started intent. The other leaves Download empty and
 * looks for the visible empty-state text.
 */
package com.app.oldui.home.node.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.app.StoreServer;
import com.app.oldui.home.HomeActivity;
import com.tvzhushou.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** The USB tab: APK files in the Download folder are listed and one is handed to the installer. */
@RunWith(RobolectricTestRunner.class)
public class UsbInstallTest {

    private HomeActivity openTab() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewPager) home.findViewById(R.id.contentViewPager)).setCurrentItem(4);
        StoreServer.runFor(1500);
        return home;
    }

    @Test
    public void theApksInDownloadsAreListedAndOneIsInstalled() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        Files.copy(new File("stubs/server/files/app1.apk").toPath(), new File(downloads, "player.apk").toPath());
        Files.copy(new File("stubs/server/files/app2.apk").toPath(), new File(downloads, "weather.apk").toPath());
        // The text file must be left out, so the count of 2 shows that only the two APKs are
        // listed.
        try (FileOutputStream out = new FileOutputStream(new File(downloads, "readme.txt"))) {
            out.write("not an apk".getBytes("UTF-8"));
        }
        HomeActivity home = openTab();
        RecyclerView list = home.findViewById(R.id.apkListView);
        assertEquals(2, list.getAdapter().getItemCount());
        // Expects player.apk in the first row, so the test also fixes the list order.
        assertEquals("player.apk", ((TextView) list.getChildAt(0).findViewById(R.id.apk_file_name)).getText().toString());
        list.getChildAt(0).performClick();
        StoreServer.runFor(500);
        Intent installer = shadowOf(home).getNextStartedActivity();
        // The intent must have ACTION_VIEW and the APK MIME type, which is how the package
        // installer is reached.
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }

    @Test
    public void withNoApkTheEmptyStateShows() throws Exception {
        HomeActivity home = openTab();
        RecyclerView list = home.findViewById(R.id.apkListView);
        assertEquals(0, list.getAdapter().getItemCount());
        // The empty-state view is looked for among the siblings of listLayout, not inside the
        // RecyclerView.
        ViewGroup listParent = (ViewGroup) home.findViewById(R.id.listLayout).getParent();
        boolean empty = false;
        for (int i = 0; i < listParent.getChildCount(); i++) {
            View child = listParent.getChildAt(i);
            // The OR means a single visible TextView with that exact text is enough for the test
            // to pass.
            empty |= child instanceof TextView && child.getVisibility() == View.VISIBLE
                    && "暂无内容".contentEquals(((TextView) child).getText());
        }
        assertTrue(empty);
    }
}
