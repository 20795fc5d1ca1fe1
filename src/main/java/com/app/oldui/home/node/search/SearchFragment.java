/*
 * An on-screen search keyboard, shown as a lazily built pager page, edits a keyword buffer and
 * fills a 3-column grid of apps from a network search. Letter and digit keys change the buffer and
 * schedule a debounced search on a main-thread Handler, while the search key runs one at once.
 * Each request carries this fragment as its tag, so a new search, a pause or destruction cancels
 * the one in flight, and requestKeyword lets callbacks for an older keyword be dropped. Helpers
 * that touch binding return early until onDemandCreateView has built the views. Pausing the page
 * clears the keyword and the results.
 */
package com.app.oldui.home.node.search;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.base.DemandLoadViewPagerFragment;
import com.app.bean.App;
import com.app.bean.Msg;
import com.app.oldui.detail.AppDetailActivity;
import com.app.oldui.accept.CombinationAppAdapter;
import com.app.util.GridSpacingItemDecoration;
import com.app.util.ToolUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.tvzhushou.app.R;
import com.tvzhushou.app.databinding.SearchFragmentBinding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchFragment extends DemandLoadViewPagerFragment {

    /**
     * Created on first use and reused, so removeCallbacks can always cancel the pending debounced
     * search.
     */
    private Runnable searchRunnable;
    /**
     * Caps the keyword at 20 characters; further letter or digit keys are ignored, while the
     * command keys still work.
     */
    private static final int MAX_KEYWORD_LENGTH = 20;
    /**
     * Alpha 0x99 (153 of 255, about 60% opacity) white, used for the placeholder text.
     */
    private static final int COLOR_DIM = 0x99FFFFFF & 0xFFFFFFFF;
    private static final int COLOR_TEXT = 0xFFFFFFFF;

    private SearchFragmentBinding binding;
    /**
     * The keyword being typed, always uppercase since keys are appended uppercased, and lowercased
     * only when a request is sent.
     */
    private final StringBuilder keyword = new StringBuilder();
    /**
     * Bound to the main looper, so the debounced search runs on the UI thread and may touch views
     * directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * 26 letters, then 10 digits, then 3 command keys: 39 keys, laid out five per row by
     * initKeyboard.
     */
    private final static List<String> KEYS = buildKeys();
    /**
     * The keyword of the latest request; a callback whose own keyword differs is stale and
     * ignored.
     */
    private String requestKeyword = "";
    private CombinationAppAdapter appListAdapter;

    private static List<String> buildKeys() {
        List<String> keys = new ArrayList<>();
        for (char letter = 'A'; letter <= 'Z'; letter++) {
            keys.add(String.valueOf(letter));
        }
        for (char number = '0'; number <= '9'; number++) {
            keys.add(String.valueOf(number));
        }
        // These labels are matched by onKeyClick, so changing one here means changing it there as
        // well.
        keys.addAll(Arrays.asList("清空", "删除", "搜索"));
        return keys;
    }

    /**
     * Inner (non-static) so bound keys can call onKeyClick on the enclosing fragment.
     */
    public class KeyAdapter extends RecyclerView.Adapter<KeyAdapter.KeyHolder> {
        private KeyAdapter() {
        }

        @Override
        public int getItemCount() {
            return KEYS.size();
        }

        @Override
        public void onBindViewHolder(KeyHolder holder, int position) {
            String key = KEYS.get(position);
            holder.textView.setText(key);
            holder.textView.setTextColor(COLOR_TEXT);
            // Captures this key's label, so one click handler serves all keys and branches on the
            // label.
            holder.textView.setOnClickListener(v -> onKeyClick(key));
        }

        @Override
        public KeyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.old_item_search_key, parent, false);
            return new KeyHolder((TextView) view);
        }

        public class KeyHolder extends RecyclerView.ViewHolder {
            public final TextView textView;

            public KeyHolder(TextView textView) {
                super(textView);
                this.textView = textView;
            }
        }
    }

    @Override
    public View onDemandCreateView() {
        View view = getLayoutInflater().inflate(R.layout.old_search_fragment, null, false);
        // missingId tracks the view being looked up, so the exception below names the first one
        // not found.
        int missingId = R.id.keyboardRecyclerView;
        RecyclerView keyboardRecyclerView = view.findViewById(R.id.keyboardRecyclerView);
        if (keyboardRecyclerView != null) {
            missingId = R.id.resultHintTextView;
            TextView resultHintTextView = view.findViewById(R.id.resultHintTextView);
            if (resultHintTextView != null) {
                missingId = R.id.resultRecyclerView;
                RecyclerView resultRecyclerView = view.findViewById(R.id.resultRecyclerView);
                if (resultRecyclerView != null) {
                    missingId = R.id.searchInputTextView;
                    TextView searchInputTextView = view.findViewById(R.id.searchInputTextView);
                    if (searchInputTextView != null) {
                        // The cast assumes the layout root is a LinearLayout and fails with
                        // ClassCastException otherwise.
                        LinearLayout root = (LinearLayout) view;
                        binding = new SearchFragmentBinding(root, keyboardRecyclerView,
                                resultHintTextView, resultRecyclerView, searchInputTextView);
                        return root;
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: "
                .concat(view.getResources().getResourceName(missingId)));
    }

    @Override
    public void onDemandViewCreated() {
        super.onDemandViewCreated();
        // Order matters: the adapters must exist before updateInputText and showHint use the
        // views.
        initKeyboard();
        initResultList();
        updateInputText();
        focusFirstKey();
    }

    @Override
    public void onViewPagerFragmentPause() {
        super.onViewPagerFragmentPause();
        // Leaving the page drops the typed keyword, the pending search and any request in flight.
        resetSearch();
    }

    @Override
    public void onViewPagerFragmentResume() {
        super.onViewPagerFragmentResume();
        // Restores focus to the first key only when nothing in the activity holds focus, so a
        // focused view is not taken over.
        if (binding != null
                && getActivity() != null
                && getActivity().getCurrentFocus() == null) {
            focusFirstKey();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the pending search so it cannot run after destruction; the in-flight request is
        // cancelled by its tag.
        if (searchRunnable != null) handler.removeCallbacks(searchRunnable);
        OkGo.getInstance().cancelTag(this);
    }

    private void initKeyboard() {
        binding.keyboardRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 5));
        binding.keyboardRecyclerView.setAdapter(new KeyAdapter());
        // No item animator: key items are bound once and never change.
        binding.keyboardRecyclerView.setItemAnimator(null);
    }

    private void initResultList() {
        appListAdapter = new CombinationAppAdapter();
        appListAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                App app = appListAdapter.getItem(position);
                // Guards against a stale position or a detached fragment before starting the
                // detail screen.
                if (app == null || getActivity() == null) return;
                Intent intent = new Intent(getActivity(), AppDetailActivity.class);
                intent.putExtra("id", app.id);
                startActivity(intent);
            }
        });
        binding.resultRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        binding.resultRecyclerView.addItemDecoration(new GridSpacingItemDecoration(3,
                (int) getResources().getDimension(R.dimen.old_grid_gap), false));
        binding.resultRecyclerView.setAdapter(appListAdapter);
    }

    private void focusFirstKey() {
        if (binding == null) return;
        // Posted so it runs after layout; before that findViewByPosition(0) returns null and
        // nothing would get focus.
        binding.keyboardRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                // Checked again because binding may be cleared between posting and running.
                if (binding == null) return;
                RecyclerView.LayoutManager manager = binding.keyboardRecyclerView.getLayoutManager();
                if (manager instanceof GridLayoutManager) {
                    View first = ((GridLayoutManager) manager).findViewByPosition(0);
                    if (first != null) {
                        first.requestFocus();
                    }
                }
            }
        });
    }

    private void onKeyClick(String key) {
        // Clear key: empties the keyword, drops the pending search and any request in flight, and
        // shows the prompt hint.
        if ("清空".equals(key)) {
            resetSearch();
            return;
        }

        if ("删除".equals(key)) {
            // Delete on an empty keyword is a no-op that still refreshes the prompt.
            if (keyword.length() > 0) {
                keyword.deleteCharAt(keyword.length() - 1);
            }
            updateInputText();
            // Deleting the last character drops the pending search and any request in flight and
            // shows the prompt instead of searching for an empty keyword.
            if (keyword.length() == 0) {
                resetSearch();
            } else {
                scheduleSearch();
            }
            return;
        }

        if ("搜索".equals(key)) {
            // Cancels the debounced search so pressing search does not send the same request
            // twice.
            if (searchRunnable != null) handler.removeCallbacks(searchRunnable);
            doSearch();
            return;
        }

        if (keyword.length() >= MAX_KEYWORD_LENGTH) {
            return;
        }

        // Keys are already uppercase; toUpperCase keeps the buffer uppercase if KEYS changes.
        keyword.append(key.toUpperCase());
        updateInputText();
        scheduleSearch();
    }

    /**
     * 触发防抖后的自动搜索。
     */
    private void scheduleSearch() {
        if (searchRunnable == null) searchRunnable = new Runnable() {
            @Override
            public void run() {
                doSearch();
            }
        };
        // Remove, then re-post: each key press within 400 ms pushes the search back, so typing
        // "ABC" quickly sends one request for "abc".
        handler.removeCallbacks(searchRunnable);
        handler.postDelayed(searchRunnable, 400);
    }

    private void doSearch() {
        // 关键词转小写后以 16 进制提交
        String kw = keyword.toString().trim().toLowerCase();
        // Only reachable from the search key with an empty keyword, since the other paths never
        // schedule on empty.
        if (TextUtils.isEmpty(kw)) {
            showHint("输入拼音开始搜索");
            return;
        }
        // Set before sending, so any earlier callback still arriving fails the
        // kw.equals(requestKeyword) test.
        requestKeyword = kw;
        showHint("搜索中...");
        // Cancels the previous request carrying this fragment's tag, so only the latest search
        // stays in flight.
        OkGo.getInstance().cancelTag(this);
        OkGo.<String>post(ToolUtils.setApi("application_search"))
                .tag(this)
                .params("kw_hex", toHex(kw))
                .params("limit", 60)
                .execute(new StringCallback() {
                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        // Skips the error hint when the view is gone or a newer search has
                        // replaced this one.
                        if (binding == null ||  !kw.equals(requestKeyword)) {
                            return;
                        }
                        showHint("搜索失败，请检查网络后重试");
                    }

                    @Override
                    public void onSuccess(Response<String> response) {
                        if (binding == null || !kw.equals(requestKeyword)) {
                            return;
                        }
                        Msg<List<App>> msg;
                        try {
                            msg = new Gson().fromJson(response.body(),
                                    new TypeToken<Msg<List<App>>>() {
                                    }.getType());
                        } catch (JsonParseException e) {
                            // A body that is not a result list, such as an error page, is a
                            // failed search.
                            showHint("搜索失败，请检查网络后重试");
                            return;
                        }
                        // A null body or null msg field is treated as no results, which shows the
                        // not-found hint.
                        List<App> items = msg == null || msg.msg == null ? new ArrayList<>() : msg.msg;
                        appListAdapter.setNewData(items);
                        if (items.isEmpty()) {
                            showHint("未找到相关应用，换个关键词试试");
                        } else {
                            // Results are shown only when non-empty; showHint handles the empty
                            // case and clears the grid.
                            binding.resultHintTextView.setVisibility(View.GONE);
                            binding.resultRecyclerView.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    private void resetSearch() {
        // Clears the state even without views, so an early pause still leaves nothing pending.
        if (searchRunnable != null) handler.removeCallbacks(searchRunnable);
        OkGo.getInstance().cancelTag(this);
        requestKeyword = "";
        keyword.setLength(0);
        if (binding == null) return;
        updateInputText();
        showHint("输入拼音开始搜索");
    }

    private void updateInputText() {
        if (binding == null) return;

        // An empty keyword shows the dimmed placeholder instead of an empty field.
        if (keyword.length() == 0) {
            binding.searchInputTextView.setText("请输入搜索项");
            binding.searchInputTextView.setTextColor(COLOR_DIM);
        } else {
            binding.searchInputTextView.setText(keyword.toString());
            binding.searchInputTextView.setTextColor(COLOR_TEXT);
        }
    }

    private void showHint(String hint) {
        if (binding == null) return;
        // Clears the old results so they cannot reappear when the result grid is made visible
        // again.
        appListAdapter.setNewData(new ArrayList<>());
        binding.resultRecyclerView.setVisibility(View.GONE);
        binding.resultHintTextView.setVisibility(View.VISIBLE);
        binding.resultHintTextView.setText(hint);
    }

    private static String toHex(String value) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            // Each UTF-16 char becomes at least two lowercase hex digits, e.g. "ab1" gives 61, 62,
            // 31, so "616231".
            builder.append(String.format("%02x", (int) value.charAt(i)));
        }
        return builder.toString();
    }

}
