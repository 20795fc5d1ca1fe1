/*
 * Lists the apps behind a combination code (extra combinationCode) from application_accept, and
 * opens an app's detail screen, which reads it back from AppListCache under the code.
 */
package com.app.oldui.accept;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.base.activity.BaseActivity;
import com.app.bean.App;
import com.app.bean.Msg;
import com.app.oldui.detail.AppDetailActivity;
import com.app.util.SimpleToast;
import com.app.util.ToolUtils;
import com.app.util.cache.AppListCache;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.util.List;

public class CombinationAppListActivity extends BaseActivity {

    private final CombinationAppAdapter adapter = new CombinationAppAdapter();
    private String code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        code = getIntent().getStringExtra("combinationCode");
        RecyclerView listView = new RecyclerView(this);
        // Cells are laid out five to a row. The adapter was built without a listener, so the click
        // handler below is set here.
        listView.setLayoutManager(new GridLayoutManager(this, 5));
        listView.setAdapter(adapter);
        setContentView(listView);
        // A chosen cell passes the app's id, with the code as cache_key, so the detail screen can
        // find the app in the list cached under that code.
        adapter.setOnItemClickListener((a, view, position) -> {
            Intent intent = new Intent(this, AppDetailActivity.class);
            intent.putExtra("id", adapter.getItem(position).id);
            intent.putExtra("cache_key", code);
            startActivity(intent);
        });
        // A list already cached under this code is shown as is, and no request is made. Only a
        // fetched non-empty list gets cached, below.
        List<App> cached = AppListCache.getAppList(code);
        if (cached != null) {
            adapter.setNewData(cached);
            return;
        }
        // The same code goes out under both password and zuhema, with is_download set to false.
        OkGo.<String>post(ToolUtils.setApi("application_accept")).tag(this)
                .params("password", code)
                .params("zuhema", code)
                .params("is_download", false)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        // A parse error is swallowed and leaves msg null. That case ends in the
                        // invalid-code toast, just as a missing or empty list does.
                        Msg<List<App>> msg = null;
                        try {
                            msg = new Gson().fromJson(response.body(), new TypeToken<Msg<List<App>>>() {
                            }.getType());
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                        // An empty list counts as an invalid or expired code, not as a valid code
                        // with no apps, and it is not cached.
                        if (msg != null && msg.msg != null && !msg.msg.isEmpty()) {
                            AppListCache.cacheAppList(code, msg.msg);
                            adapter.setNewData(msg.msg);
                        } else {
                            SimpleToast.get().show("分享码或组合码无效或已过期");
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        // A transport failure gets the network toast instead of the invalid-code
                        // one.
                        SimpleToast.get().show("网络异常");
                    }
                });
    }
}
