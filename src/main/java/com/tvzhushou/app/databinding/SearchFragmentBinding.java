/*
 * View binding of layout old_search_fragment, in the generated form.
 */
package com.tvzhushou.app.databinding;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

public final class SearchFragmentBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final RecyclerView keyboardRecyclerView;
    public final TextView resultHintTextView;
    public final RecyclerView resultRecyclerView;
    public final TextView searchInputTextView;

    public SearchFragmentBinding(LinearLayout rootView, RecyclerView keyboardRecyclerView, TextView resultHintTextView,
                                 RecyclerView resultRecyclerView, TextView searchInputTextView) {
        this.rootView = rootView;
        this.keyboardRecyclerView = keyboardRecyclerView;
        this.resultHintTextView = resultHintTextView;
        this.resultRecyclerView = resultRecyclerView;
        this.searchInputTextView = searchInputTextView;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }
}
