/*
 * Signs in with an account and password through user_logon. On success it stores the user id,
 * token and VIP expiry as DeviceLogin does and calls onSuccess; otherwise onFail gets the
 * server's message or a plain tip.
 */
package com.app.oldui.my.node.login.division;

import android.content.Context;
import android.text.TextUtils;

import com.app.bean.LoginUser;
import com.app.bean.Msg;
import com.app.util.HawkConfig;
import com.app.util.SharedPreferencesUtils;
import com.app.util.ToolUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

public class CodeLogin {

    private final Context context;
    private final String account;
    private final String password;
    private OnListener onListener;

    public CodeLogin(Context context, String account, String password) {
        // Keeps the application context, which outlives the screen that started the sign-in.
        this.context = context.getApplicationContext();
        this.account = account;
        this.password = password;
    }

    /**
     * Must be set before login, since both callbacks call the listener without a null check.
     */
    public void setOnListener(OnListener onListener) {
        this.onListener = onListener;
    }

    public void login() {
        // The account goes out under three keys: name, user and account.
        OkGo.<String>post(ToolUtils.setApi("user_logon"))
                .params("name", account)
                .params("user", account)
                .params("account", account)
                .params("password", password)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        Msg<Object> reply = null;
                        LoginUser loginUser = null;
                        try {
                            Gson gson = new Gson();
                            // Read first as a loose envelope, so the code and a plain-text error
                            // message can be seen whatever shape msg has.
                            reply = gson.fromJson(response.body(), new TypeToken<Msg<Object>>() {
                            }.getType());
                            // Only a code of 200 leads to a second parse with the user type.
                            if (reply != null && reply.code == 200) {
                                Msg<LoginUser> msg = gson.fromJson(response.body(), new TypeToken<Msg<LoginUser>>() {
                                }.getType());
                                loginUser = msg.msg;
                            }
                        } catch (Throwable ignore) {
                        }
                        // A parse error, a non-200 code, or a reply without user info or a token
                        // all end here.
                        if (loginUser == null || loginUser.info == null || TextUtils.isEmpty(loginUser.token)) {
                            // The server's msg is shown only when it is a string; any other
                            // payload, or no reply at all, gives the fixed tip.
                            onListener.onFail(reply != null && reply.msg instanceof String ? (String) reply.msg : "登录失败");
                            return;
                        }
                        // The id, token and VIP expiry are stored before onSuccess, so they are in
                        // place by the time the caller is told.
                        SharedPreferencesUtils data = new SharedPreferencesUtils(context);
                        data.put(HawkConfig.KEY_USER_ID, loginUser.info.id);
                        data.put(HawkConfig.KEY_TOKEN, loginUser.token);
                        ToolUtils.cacheVipExpire(context, loginUser.info.vip);
                        onListener.onSuccess();
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        // A network error gives a retry tip and never the server's text.
                        onListener.onFail("网络异常，请稍后重试");
                    }
                });
    }

    public interface OnListener {
        void onFail(String tips);

        void onSuccess();
    }
}
