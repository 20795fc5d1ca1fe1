/*
 * One tab of the home screen: its name, its page and whether it is the selected one.
 */
package com.app.oldui.home.division.vp;

import androidx.fragment.app.Fragment;

public class Tab {
    public String name;
    public Fragment fragment;
    public boolean isSelect;

    public Tab(String name, Fragment fragment) {
        this.name = name;
        this.fragment = fragment;
    }
}
