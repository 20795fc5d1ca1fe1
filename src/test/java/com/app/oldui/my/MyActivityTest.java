/*
 * Tests the account screen, which starts on a password page and moves to a user page after a good
 * sign-in. signIn types the account and password, presses Enter on the password field and waits
 * 1000 ms. page reads whichever fragment fills the content view, which shows which page is up. The
 * second test chains generating a code, uploading an app to it, and reading the counters. The
 * renewal test uses its own RenewVipActivity and taps its keypad views.
 */
package com.app.oldui.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.app.StoreServer;
import com.app.oldui.my.node.my.MyFragment;
import com.app.oldui.my.node.password.PasswordFragment;
import com.app.oldui.my.node.renew.RenewVipActivity;
import com.tvzhushou.app.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** The account screen: signing in, the user page with its combination codes, and renewal. */
@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {
    @Rule
    public final StoreServer.ForEachTest store = new StoreServer.ForEachTest();
    private MyActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(MyActivity.class).setup().get();
    }

    /**
     * Fragments are added to android.R.id.content, so the one found there is the current page.
     */
    private Fragment page() {
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private void signIn(String account, String password) throws Exception {
        ((EditText) activity.findViewById(R.id.accountEditText)).setText(account);
        EditText passwordEditText = activity.findViewById(R.id.passwordEditText);
        passwordEditText.setText(password);
        // Enter on the password field starts the sign-in; no button is clicked.
        passwordEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        StoreServer.runFor(1000);
    }

    @Test
    public void signInRefusesAnEmptyAndAWrongPassword() throws Exception {
        // A fresh activity opens on the password page.
        assertTrue(page() instanceof PasswordFragment);
        signIn("demo", "");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        signIn("demo", "wrong");
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
        // Neither refusal leaves the password page.
        assertTrue(page() instanceof PasswordFragment);
    }

    @Test
    public void signedInTheUserPageShowsAnExpiredVipAndListsAGeneratedCodeWithItsUploadedApp() throws Exception {
        signIn("demo", "123456");
        assertTrue(page() instanceof MyFragment);
        // An extra wait after sign-in, before the user info row is read.
        StoreServer.runFor(1000);
        TextView info = (TextView) ((ViewGroup) activity.findViewById(R.id.userInfoLayout)).getChildAt(0);
        assertTrue(info.getText().toString().contains("会员已过期"));
        activity.findViewById(R.id.generateCombinationBtn).performClick();
        // Generating the code goes through a confirm dialog; its positive button is clicked here.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StoreServer.runFor(1500);
        RecyclerView codes = activity.findViewById(R.id.combinationRecyclerView);
        assertEquals(1, codes.getAdapter().getItemCount());
        // After one generated code, the count text reads 1/10.
        assertEquals("1/10", ((TextView) activity.findViewById(R.id.statCombinationCount)).getText().toString());

        // An app uploaded to the selected code shows in its grid once the list reloads.
        StoreServer.install("com.example.player", "播放器", new File("stubs/server/files/app1.apk").getAbsolutePath());
        activity.findViewById(R.id.uploadAppBtn).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The picker's items are app labels, so the index of the installed app's label picks its
        // row.
        shadowOf(picker).clickOnItem(Arrays.asList(shadowOf(picker).getItems()).indexOf("播放器"));
        StoreServer.runFor(3000);
        int apps = ((RecyclerView) activity.findViewById(R.id.appRecyclerView)).getAdapter().getItemCount();
        assertTrue(apps > 0);
        // The hint must end with the same count, in brackets, that the app grid's adapter reports.
        assertTrue(((TextView) activity.findViewById(R.id.appManageHint)).getText().toString().endsWith("(" + apps + "个应用)"));
    }

    @Test
    public void aTypedRenewalCodeIsRefused() throws Exception {
        RenewVipActivity renew = Robolectric.buildActivity(RenewVipActivity.class).setup().get();
        for (String digit : new String[]{"1", "2", "3"}) {
            // Keypad views are looked up by resource name, textView1 to textView3, through
            // getIdentifier.
            renew.findViewById(renew.getResources().getIdentifier("textView" + digit, "id", renew.getPackageName()))
                    .performClick();
        }
        renew.findViewById(R.id.confirmButton).performClick();
        // The first child of the layout's root holds the status text that is checked.
        ViewGroup root = (ViewGroup) ((ViewGroup) renew.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(((TextView) root.getChildAt(0)).getText().toString().contains("未续费"));
    }
}
