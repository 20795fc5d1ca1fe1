/*
 * Wires a pager and a tab strip to the same fixed list of Tab entries when the owner is created.
 * The pager gets a FragmentAdapter over that list. The tab strip gets a TabAdapter whose
 * child-click listener moves the pager to the clicked position. Both share the same Tab objects,
 * so a tab's isSelect flag set here is what the adapter draws. Last, the tab index restored by the
 * activity is applied to focus, pager page, the adapter's selected position and the item flag.
 */
package com.app.oldui.home.division.vp;

import androidx.viewpager.widget.ViewPager;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Lifecycle;

import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;

import com.app.base.activity.lifecycle.DistributeLifecycleEventObserver;
import com.app.oldui.home.HomeActivity;
import com.app.oldui.home.node.contact.ContactServiceFragment;
import com.app.oldui.home.node.my.MyAppFragment;
import com.app.oldui.home.node.remote.RemotePushFragment;
import com.app.oldui.home.node.search.SearchFragment;
import com.app.oldui.home.node.share.ShareFragment;
import com.app.oldui.home.node.usb.UsbInstallFragment;
import com.app.oldui.home.view.TabListRecyclerView;

import java.util.Arrays;
import java.util.List;

import com.chad.library.adapter.base.BaseQuickAdapter;

/**
 * 主页面下面的viewPager分管类
 */
public class ViewPagerDivision extends DistributeLifecycleEventObserver {

    private ViewPager viewPager;
    private HomeActivity activity;
    private TabListRecyclerView tabListView;
    private TabAdapter tabAdapter;
    /**
     * Arrays.asList gives a fixed-size list; each Tab holds its own fragment instance, and list
     * order is both tab order and page order.
     */
    private List<Tab> lists = Arrays.asList(
        new Tab("应用管理", new MyAppFragment()),
        new Tab("口令安装", new ShareFragment()),
        new Tab("应用搜索", new SearchFragment()),
        new Tab("远程推送", new RemotePushFragment()),
        new Tab("U盘安装", new UsbInstallFragment()),
        new Tab("联系客服", new ContactServiceFragment())
    );

    public ViewPagerDivision(TabListRecyclerView tabListView, ViewPager viewPager) {
        this.tabListView = tabListView;
        this.viewPager = viewPager;
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        switch (event) {
            case ON_CREATE:
                activity = (HomeActivity) source;
                initView();
                break;
        }
    }

    public void initView() {
        initViewPager();
        initTab();
    }

    private void initViewPager() {
        // A limit equal to the page count keeps every other page within range, so pages are not
        // torn down when switching tabs.
        viewPager.setOffscreenPageLimit(lists.size());
        viewPager.setAdapter(new FragmentAdapter(activity.getSupportFragmentManager(), lists));
    }

    private void initTab() {
        tabAdapter = new TabAdapter();
        tabAdapter.setNewData(lists);
        tabAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                viewPager.setCurrentItem(position);
            }
        });
        // With no item animator, the notifyItemChanged calls made on each selection redraw rows
        // without change animations.
        tabListView.setItemAnimator(null);

        // The span count equals the item count, six here, so in the default vertical orientation
        // all tabs sit in one row.
        tabListView.setLayoutManager(new GridLayoutManager(activity, tabAdapter.getItemCount()));
        tabListView.setAdapter(tabAdapter);

        setDefaultIndex();
    }

    private void setDefaultIndex() {
        // The index is passed straight to lists.get below, so it must lie between 0 and the list
        // size minus one.
        int index = activity.getRestoredTabIndex();
        tabListView.setLastFocusedViewIndex(index);
        if (tabAdapter.getOnItemChildClickListener() != null) {
            // Reuses the listener set in initTab to move the pager to the restored page.
            tabAdapter.getOnItemChildClickListener().onItemChildClick(tabAdapter, null, index);
        }
        // Seeding the position lets the first click on another tab clear this tab's flag and
        // redraw it.
        tabAdapter.setSelectPosition(index);
        lists.get(index).isSelect = true;
    }

}
