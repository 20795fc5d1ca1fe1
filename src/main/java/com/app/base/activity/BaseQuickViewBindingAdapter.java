/*
 * A BaseQuickAdapter whose rows are made by the subclass as view bindings (getViewBinding)
 * instead of from one layout id.
 */
package com.app.base.activity;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseQuickAdapter;

public abstract class BaseQuickViewBindingAdapter<T, K extends BaseViewBindingHolder<?>> extends BaseQuickAdapter<T, K> {

    public abstract K getViewBinding(int viewType, LayoutInflater layoutInflater, ViewGroup parent);

    @Override
    protected K onCreateDefViewHolder(ViewGroup parent, int viewType) {
        return getViewBinding(viewType, mLayoutInflater, parent);
    }
}
