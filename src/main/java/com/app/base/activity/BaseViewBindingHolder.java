/*
 * A list row holder that keeps the row's view binding.
 */
package com.app.base.activity;

import androidx.viewbinding.ViewBinding;

import com.chad.library.adapter.base.BaseViewHolder;

public class BaseViewBindingHolder<B extends ViewBinding> extends BaseViewHolder {

    public final B binding;

    public BaseViewBindingHolder(B binding) {
        super(binding.getRoot());
        this.binding = binding;
    }
}
