/*
 * Implements a TV-style search page. An on-screen grid of letter, digit and function keys builds a
 * keyword in a buffer, and each change reschedules a debounced POST to the application_search API
 * whose results fill a three-column app grid. Key presses flow through onKeyClick, which edits the
 * keyword, refreshes the input line and then either shows a hint or schedules doSearch. The
 * binding, the keyword buffer, the main-thread handler and requestKeyword are the shared state
 * that ties callbacks to the current input, and a reply whose keyword no longer matches is
 * dropped. Pausing the page resets all of this, and destruction cancels pending work.
 */
package com.app.ui.home.node.search;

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
import com.app.oldui.accept.CombinationAppAdapter;
import com.app.oldui.detail.AppDetailActivity;
import com.app.util.GridSpacingItemDecoration;
import com.app.util.ToolUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.tvzhushou.app.R;
import com.tvzhushou.app.databinding.SearchFragmentBinding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 搜索页:屏幕键盘逐字组词、防抖后请求 application_search,关键词长度有上限。
 */
public class SearchFragment extends DemandLoadViewPagerFragment {

    /**
     * Caps the keyword at 20 characters; a letter or digit key pressed at this length is ignored
     * and schedules no search.
     */
    private static final int MAX_KEYWORD_LENGTH = 20;

    /**
     * Built once when the class loads; its order fixes both the keyboard layout and the positions
     * KeyAdapter binds, 39 keys in all.
     */
    private static final List<String> KEYS = buildKeys();

    /**
     * Set only after every required child view is found in onDemandCreateView; each UI helper
     * returns early while it is null.
     */
    private SearchFragmentBinding binding;
    private CombinationAppAdapter appListAdapter;

    /**
     * Holds only characters from the keyboard keys, stored uppercase; doSearch lowercases a
     * trimmed copy before sending it.
     */
    private final StringBuilder keyword = new StringBuilder();
    /**
     * Main-looper handler, so the debounced search and the UI updates it causes run on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Created lazily and then reused, so removeCallbacks always targets the same instance that was
     * posted.
     */
    private Runnable searchRunnable;
    // 当前已发出请求的关键词,用于丢弃过期响应
    private String requestKeyword = "";

    @Override
    public View onDemandCreateView() {
        final View view = getLayoutInflater().inflate(R.layout.search_fragment, null, false);
        // Binds views by hand: each required child is looked up in turn and id tracks the one
        // being checked, so a failure can report its resource name.
        int id = R.id.keyboardRecyclerView;
        final RecyclerView keyboardRecyclerView = view.findViewById(id);
        if (keyboardRecyclerView != null) {
            id = R.id.resultHintTextView;
            final TextView resultHintTextView = view.findViewById(id);
            if (resultHintTextView != null) {
                id = R.id.resultRecyclerView;
                final RecyclerView resultRecyclerView = view.findViewById(id);
                if (resultRecyclerView != null) {
                    id = R.id.searchInputTextView;
                    final TextView searchInputTextView = view.findViewById(id);
                    if (searchInputTextView != null) {
                        // The root is cast to LinearLayout, so the layout's root view must be one.
                        this.binding = new SearchFragmentBinding((LinearLayout) view, keyboardRecyclerView, resultHintTextView, resultRecyclerView, searchInputTextView);
                        return view;
                    }
                }
            }
        }
        // Reached only when a lookup returned null; the message names the resource id of the first
        // missing view.
        final String format = "Missing required view with ID: ";
        final StringBuilder sb = new StringBuilder();
        sb.append(format);
        sb.append(view.getResources().getResourceName(id));
        throw new NullPointerException(sb.toString());
    }

    /**
     * Renders each entry of KEYS as a text key; the view holder wraps the inflated TextView
     * itself.
     */
    public class KeyAdapter extends RecyclerView.Adapter<KeyAdapter.KeyHolder> {
        public class KeyHolder extends RecyclerView.ViewHolder {
            public final TextView textView;

            public KeyHolder(final TextView textView) {
                super(textView);
                this.textView = textView;
            }
        }

        private KeyAdapter() {
        }

        @Override
        public int getItemCount() {
            return SearchFragment.KEYS.size();
        }

        @Override
        public void onBindViewHolder(final KeyHolder keyHolder, final int recyclerViewPosition) {
            final String text = SearchFragment.KEYS.get(recyclerViewPosition);
            keyHolder.textView.setText(text);
            // The search key gets the primary button style, and every other key, including clear
            // and delete, gets the plain key style. Both branches set background and color because
            // holders are recycled.
            if ("搜索".equals(text)) {
                keyHolder.textView.setBackgroundResource(R.drawable.tv_btn_primary_selector);
                keyHolder.textView.setTextColor(SearchFragment.this.getResources().getColor(R.color.tv_btn_text_dark));
            }
            else {
                keyHolder.textView.setBackgroundResource(R.drawable.tv_key_selector);
                keyHolder.textView.setTextColor(SearchFragment.this.getResources().getColor(R.color.tv_text));
            }
            // The listener captures this position's text, so rebinding a recycled holder replaces
            // it with the new key.
            keyHolder.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    SearchFragment.this.onKeyClick(text);
                }
            });
        }

        @Override
        public KeyHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
            // The item layout's root must be a TextView for this cast to hold.
            return new KeyHolder((TextView) LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_search_key, viewGroup, false));
        }
    }

    // 键盘按键:A-Z、0-9,最后是 清空/删除/搜索 三个功能键
    private static List<String> buildKeys() {
        // Yields 26 letters, then 10 digits, then the three function keys: 39 entries filling
        // eight rows of the five-column grid, with four keys on the last row.
        final ArrayList<String> list = new ArrayList<>();
        for (char c = 'A'; c <= 'Z'; ++c) {
            list.add(String.valueOf(c));
        }
        for (char c2 = '0'; c2 <= '9'; ++c2) {
            list.add(String.valueOf(c2));
        }
        list.addAll(Arrays.asList("\u6e05\u7a7a", "\u5220\u9664", "\u641c\u7d22"));
        return list;
    }

    private void doSearch() {
        // Keys append uppercase text, so the keyword is lowercased here; for example a buffer of
        // AB becomes ab.
        final String trim = this.keyword.toString().trim().toLowerCase();
        // An empty keyword sends nothing and shows the same hint used after clearing.
        if (TextUtils.isEmpty(trim)) {
            this.showHint("\u8f93\u5165\u62fc\u97f3\u5f00\u59cb\u641c\u7d22");
        }
        else {
            // Recording the keyword before sending lets the callbacks discard a reply that belongs
            // to an older keyword.
            this.requestKeyword = trim;
            this.showHint("\u641c\u7d22\u4e2d...");
            // Cancels any request still tagged with this fragment, so an older search is dropped
            // before the new one starts.
            OkGo.getInstance().cancelTag(this);
            ((PostRequest)((PostRequest)((PostRequest)OkGo.post(ToolUtils.setApi("application_search")).tag(this)).params("kw_hex", toHex(trim), new boolean[0])).params("limit", 60, new boolean[0])).execute(new StringCallback() {
                @Override
                public void onError(final Response<String> response) {
                    super.onError(response);
                    // An error shows the failure hint only if the view still exists and this
                    // request is still the current one.
                    if (SearchFragment.this.binding != null && trim.equals(SearchFragment.this.requestKeyword)) {
                        SearchFragment.this.showHint("\u641c\u7d22\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5");
                    }
                }

                @Override
                public void onSuccess(final Response<String> response) {
                    // A reply for a keyword that was replaced or reset, or one arriving while
                    // binding is null, is ignored.
                    if (SearchFragment.this.binding == null || !trim.equals(SearchFragment.this.requestKeyword)) {
                        return;
                    }
                    final Msg msg;
                    try {
                        msg = new Gson().fromJson(response.body(), new TypeToken<Msg<List<App>>>() {}.getType());
                    } catch (JsonParseException e) {
                        // A body that is not a result list, such as an error page, is a failed
                        // search.
                        SearchFragment.this.showHint("\u641c\u7d22\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5");
                        return;
                    }
                    List<App> list;
                    // A null body or a null payload is treated as an empty result list.
                    if (msg != null && msg.msg != null) {
                        list = (List<App>)msg.msg;
                    }
                    else {
                        list = new ArrayList<App>();
                    }
                    SearchFragment.this.appListAdapter.setNewData(list);
                    // Empty results go through showHint, which also clears the adapter; otherwise
                    // 8 (View.GONE) hides the hint and 0 (View.VISIBLE) shows the grid.
                    if (list.isEmpty()) {
                        SearchFragment.this.showHint("\u672a\u627e\u5230\u76f8\u5173\u5e94\u7528\uff0c\u6362\u4e2a\u5173\u952e\u8bcd\u8bd5\u8bd5");
                    }
                    else {
                        SearchFragment.this.binding.resultHintTextView.setVisibility(8);
                        SearchFragment.this.binding.resultRecyclerView.setVisibility(0);
                    }
                }
            });
        }
    }

    private void focusFirstKey() {
        if (this.binding == null) {
            return;
        }
        // Posting defers the lookup until the grid has laid out its children; if position 0 still
        // has no view, no focus is requested.
        this.binding.keyboardRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (SearchFragment.this.binding == null) {
                    return;
                }
                final RecyclerView.LayoutManager layoutManager = SearchFragment.this.binding.keyboardRecyclerView.getLayoutManager();
                if (layoutManager instanceof GridLayoutManager) {
                    final View viewByPosition = ((GridLayoutManager)layoutManager).findViewByPosition(0);
                    if (viewByPosition != null) {
                        viewByPosition.requestFocus();
                    }
                }
            }
        });
    }

    private void initKeyboard() {
        // Five columns give the grid described in buildKeys; a null item animator turns off item
        // animations on the keys.
        this.binding.keyboardRecyclerView.setLayoutManager(new GridLayoutManager(this.getContext(), 5));
        this.binding.keyboardRecyclerView.setAdapter(new KeyAdapter());
        this.binding.keyboardRecyclerView.setItemAnimator(null);
    }

    private void initResultList() {
        // Both the action button and the card open the same detail screen.
        this.appListAdapter = new CombinationAppAdapter(new CombinationAppAdapter.OnAppActionListener() {
            @Override
            public void onActionClick(final App app) {
                SearchFragment.this.openDetail(app);
            }

            @Override
            public void onCardClick(final App app) {
                SearchFragment.this.openDetail(app);
            }
        });
        this.binding.resultRecyclerView.setLayoutManager(new GridLayoutManager(this.getContext(), 3));
        // Spacing is 14dp rounded to pixels: at density 2.0 that is 14 × 2 + 0.5 = 28.5, truncated
        // to 28 px.
        this.binding.resultRecyclerView.addItemDecoration(new GridSpacingItemDecoration(3, (int)(this.getResources().getDisplayMetrics().density * 14.0f + 0.5f), false));
        this.binding.resultRecyclerView.setAdapter(this.appListAdapter);
    }

    private void onKeyClick(final String s) {
        // Clear empties the buffer and cancels the pending debounced search and any request in
        // flight, then shows the prompt hint.
        if ("清空".equals(s)) {
            this.resetSearch();
        } else if ("删除".equals(s)) {
            // Delete on an empty buffer only refreshes the input line. After a deletion, an
            // emptied buffer is reset like clear; otherwise the shorter keyword is searched after
            // the debounce.
            if (this.keyword.length() > 0) {
                this.keyword.deleteCharAt(this.keyword.length() - 1);
            }
            this.updateInputText();
            if (this.keyword.length() == 0) {
                this.resetSearch();
            } else {
                this.scheduleSearch();
            }
        } else if ("搜索".equals(s)) {
            // Search runs at once and removes any pending debounced run, so the same keyword is
            // not requested twice.
            if (this.searchRunnable != null) {
                this.handler.removeCallbacks(this.searchRunnable);
            }
            this.doSearch();
        } else {
            // At the limit the key press is ignored entirely: with 20 characters typed, a 21st key
            // changes nothing.
            if (this.keyword.length() >= MAX_KEYWORD_LENGTH) {
                return;
            }
            this.keyword.append(s.toUpperCase());
            this.updateInputText();
            this.scheduleSearch();
        }
    }

    private void openDetail(final App app) {
        // Only the app id is passed to the detail activity, and nothing opens without both an app
        // and an activity.
        if (app != null && this.getActivity() != null) {
            final Intent intent = new Intent(this.getActivity(), AppDetailActivity.class);
            intent.putExtra("id", app.id);
            this.startActivity(intent);
        }
    }

    /**
     * Cancels the debounce and the request, then clears requestKeyword. Any reply still in flight
     * then fails its keyword check, since a sent keyword is never empty.
     */
    private void resetSearch() {
        if (this.searchRunnable != null) {
            this.handler.removeCallbacks(this.searchRunnable);
        }
        OkGo.getInstance().cancelTag(this);
        this.requestKeyword = "";
        this.keyword.setLength(0);
        // The state reset above happens even without a view; only the UI refresh needs binding.
        if (this.binding == null) {
            return;
        }
        this.updateInputText();
        this.showHint("\u8f93\u5165\u62fc\u97f3\u5f00\u59cb\u641c\u7d22");
    }

    private void scheduleSearch() {
        if (this.searchRunnable == null) {
            this.searchRunnable = new Runnable() {
                @Override
                public void run() {
                    SearchFragment.this.doSearch();
                }
            };
        }
        // Removing before reposting makes this a debounce: typing A then B within 400 ms runs one
        // search, 400 ms after B.
        this.handler.removeCallbacks(this.searchRunnable);
        this.handler.postDelayed(this.searchRunnable, 400L);
    }

    private void showHint(final String s) {
        if (this.binding == null) {
            return;
        }
        // Showing any hint also empties the results and hides the grid, so a hint never sits
        // beside stale results.
        this.appListAdapter.setNewData(new ArrayList<App>());
        this.binding.resultRecyclerView.setVisibility(8);
        this.binding.resultHintTextView.setVisibility(0);
        this.binding.resultHintTextView.setText(s);
    }

    // 每个字符按两位小写十六进制拼接
    private static String toHex(final String s) {
        // Each char is written as at least two lowercase hex digits of its code. The keys only
        // produce A–Z and 0–9, so after lowercasing each char gives exactly two; for example q1
        // becomes 7131.
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); ++i) {
            sb.append(String.format("%02x", new Object[] { (int)s.charAt(i) }));
        }
        return sb.toString();
    }

    private void updateInputText() {
        if (this.binding == null) {
            return;
        }
        // An empty buffer shows a dim placeholder; otherwise the keyword is shown in the strong
        // text color.
        if (this.keyword.length() == 0) {
            this.binding.searchInputTextView.setText("\u8bf7\u8f93\u5165\u641c\u7d22\u9879");
            this.binding.searchInputTextView.setTextColor(this.getResources().getColor(R.color.tv_dim));
        } else {
            this.binding.searchInputTextView.setText(this.keyword.toString());
            this.binding.searchInputTextView.setTextColor(this.getResources().getColor(R.color.tv_text_strong));
        }
    }

    @Override
    public void onDemandViewCreated() {
        super.onDemandViewCreated();
        // Order matters: the keyboard needs its adapter before focusFirstKey looks for its first
        // child, and appListAdapter must exist before any showHint call.
        this.initKeyboard();
        this.initResultList();
        this.updateInputText();
        this.focusFirstKey();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the pending debounced search and cancels tagged requests, so no search starts
        // after destruction.
        if (this.searchRunnable != null) {
            this.handler.removeCallbacks(this.searchRunnable);
        }
        OkGo.getInstance().cancelTag(this);
    }

    @Override
    public void onViewPagerFragmentPause() {
        super.onViewPagerFragmentPause();
        // Leaving the page clears the keyword and results, so each visit starts empty.
        this.resetSearch();
    }

    @Override
    public void onViewPagerFragmentResume() {
        super.onViewPagerFragmentResume();
        // Focus moves to the first key only when nothing in the activity holds focus, so returning
        // to the page does not take focus from another view.
        if (this.binding != null && this.getActivity() != null && this.getActivity().getCurrentFocus() == null) {
            this.focusFirstKey();
        }
    }
}
