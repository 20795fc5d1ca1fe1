/*
 * Hosts the old home screen. It inflates the binding, applies an immersive window, wires a
 * system-info button, then registers divisions built on the tab list, pager and text views, plus
 * config and update divisions, as distributed lifecycle observers. Back goes through two stages:
 * dispatchKeyEvent first lets the share page's accept division consume it, otherwise onKeyDown
 * asks for two presses within two seconds to exit. The current pager page is saved across
 * recreation, and on resume focus moves to the tab at that page's position.
 */
package com.app.oldui.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.base.activity.BaseActivity;
import com.app.base.activity.lifecycle.DistributeLifecycleEventObserver;
import com.app.oldui.home.division.ConfigDivision;
import com.app.oldui.home.division.MyDivision;
import com.app.oldui.home.division.UpdateDivision;
import com.app.oldui.home.division.notice.NoticeDivision;
import com.app.oldui.home.division.time.TimeDivision;
import com.app.oldui.home.division.vp.ViewPagerDivision;
import com.app.oldui.home.view.MyTextView;
import com.app.oldui.system.SystemInfoActivity;
import com.app.util.SimpleToast;
import com.app.util.immersive.ImmersiveWindow;
import com.app.util.watchdog.WatchdogService;
import com.tvzhushou.app.R;
import com.tvzhushou.app.databinding.OldHomeActivityBinding;

import com.app.util.AppUtils;

public class HomeActivity extends BaseActivity {

    /**
     * Bundle key under which the current pager page is saved and read back on recreation.
     */
    private static final String KEY_TAB_INDEX = "home_tab_index";

    private OldHomeActivityBinding binding;
    private ViewPagerDivision viewPagerDivision;
    /**
     * Stays 1 unless a saved state supplies another value, and is exposed through
     * getRestoredTabIndex.
     */
    private int restoredTabIndex = 1; // 默认值为1

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Restored before the binding and divisions are built below.
        if (savedInstanceState != null) {
            restoredTabIndex = savedInstanceState.getInt(KEY_TAB_INDEX, 1);
        }
        
        this.binding = OldHomeActivityBinding.inflate(getLayoutInflater());
        setContentView(this.binding.getRoot());
        initView();
        // Divisions come after setContentView because they take views from the binding.
        initDistributeLifecycles();
    }

    /**
     * The first press sets isExit and shows a prompt, and a second press before the 2000 ms reset
     * marks the user exit, finishes and ends the process. Example: presses at 0 and 1500 ms exit.
     * Presses at 0 and 2500 ms only prompt twice, because the flag was cleared at 2000 ms.
     */
    private void exitBy2Click() {
        if (!isExit) {
            isExit = true;
            SimpleToast.get().show("再按一次退出应用");
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isExit = false;
                }
            }, 2000);
        } else {
            WatchdogService.markUserExit(this);
            finish();
            System.exit(0);
        }
    }
    
    /**
     * Returns true only when the share fragment's accept division consumes Back. It first tries
     * the tag FragmentPagerAdapter gives page 1 of this pager.
     */
    private boolean handleShareCodeBackPress() {
        Fragment shareFragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + binding.contentViewPager.getId() + ":1");
        if (shareFragment instanceof com.app.oldui.home.node.share.ShareFragment) {
            com.app.oldui.home.node.share.ShareFragment fragment = (com.app.oldui.home.node.share.ShareFragment) shareFragment;
            if (fragment.acceptDivision != null) {
                return fragment.acceptDivision.handleBackPress();
            }
        }
        
        // Fallback scan: only the first share fragment found is consulted, and a null division
        // ends the search with false.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof com.app.oldui.home.node.share.ShareFragment) {
                com.app.oldui.home.node.share.ShareFragment shareFragmentInstance = (com.app.oldui.home.node.share.ShareFragment) fragment;
                if (shareFragmentInstance.acceptDivision != null) {
                    return shareFragmentInstance.acceptDivision.handleBackPress();
                }
                break;
            }
        }
        
        return false;
    }

    private boolean isExit = false;
    /**
     * Main-looper handler, so the isExit reset posted by exitBy2Click runs on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every Back press that reaches here is consumed, so the default finish never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitBy2Click();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void immersiveWindow() {
        AppUtils.applyWindow(new ImmersiveWindow(getWindow()),
                false, false);
    }

    private void initView() {
        immersiveWindow();
        initSystemInfoButton();
    }

    private void initDistributeLifecycles() {
        // The ViewPagerDivision is also kept in a field as it is created inside the array.
        for (DistributeLifecycleEventObserver observer : new DistributeLifecycleEventObserver[]{
                viewPagerDivision = new ViewPagerDivision(binding.tabListView, binding.contentViewPager),
                new NoticeDivision(binding.noticeTextView),
                new TimeDivision(binding.timeTextView),
                new MyDivision(binding.myTextView),
                new ConfigDivision(),
                new UpdateDivision()
        }) {
            getDistributeLifecycle().addObserver(observer);
        }
    }

    // 初始化系统信息按钮
    private void initSystemInfoButton() {
        // 找到系统信息按钮
        MyTextView systemInfoButton = findViewById(R.id.systemInfoButton);
        
        // 设置点击事件，点击后打开系统信息Activity
        systemInfoButton.setOnClickListener(v -> {
            startActivity(new Intent(this, SystemInfoActivity.class));
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Checked only on ACTION_DOWN, before the event reaches onKeyDown. If the share page does
        // not consume Back, it falls through to the exit handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (handleShareCodeBackPress()) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    public int getRestoredTabIndex() {
        return restoredTabIndex;
    }

    @Override
    public void onResume() {
        super.onResume();
        // After 200 ms, focuses the name view of the tab whose adapter position equals the current
        // pager page, so tab and page indices are taken to match.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (binding.tabListView != null && binding.tabListView.getLayoutManager() instanceof GridLayoutManager) {
                    RecyclerView.ViewHolder viewHolder = binding.tabListView.findViewHolderForAdapterPosition(binding.contentViewPager.getCurrentItem());
                    if (viewHolder != null) {
                        View nameTextView = viewHolder.itemView.findViewById(R.id.nameTextView);
                        if (nameTextView != null) {
                            nameTextView.requestFocus();
                        }
                    } else {
                        // A tab without a view holder yet is scrolled into view, and one retry
                        // follows 100 ms later. A second miss leaves focus unchanged.
                        binding.tabListView.scrollToPosition(binding.contentViewPager.getCurrentItem());
                        
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                RecyclerView.ViewHolder vh = binding.tabListView.findViewHolderForAdapterPosition(binding.contentViewPager.getCurrentItem());
                                if (vh != null) {
                                    View nameTextView = vh.itemView.findViewById(R.id.nameTextView);
                                    if (nameTextView != null) {
                                        nameTextView.requestFocus();
                                    }
                                }
                            }
                        }, 100);
                    }
                }
            }
        }, 200);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved page becomes restoredTabIndex on the next onCreate, and nothing is written if
        // the binding is not set.
        if (binding != null && binding.contentViewPager != null) {
            outState.putInt(KEY_TAB_INDEX, binding.contentViewPager.getCurrentItem());
        }
    }

    /**
     * Page 1 is the page whose fragment handleShareCodeBackPress looks up by tag.
     */
    public void switchToShareCodeTab() {
        if (binding != null && binding.contentViewPager != null) {
            binding.contentViewPager.setCurrentItem(1);
        }
    }
}
