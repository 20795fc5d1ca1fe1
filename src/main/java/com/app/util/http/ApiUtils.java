/*
 * Blocking calls to the server: the app settings (ini) and the signed-in user (my). Callers run
 * them off the main thread.
 */
package com.app.util.http;

import com.app.bean.Ini;
import com.app.bean.Msg;
import com.app.bean.User;
import com.app.util.ToolUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.OkGo;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.Response;

public class ApiUtils {

    public static Ini ini() throws IOException {
        return call(OkGo.<String>post(ToolUtils.setApi("ini")).execute(),
                new TypeToken<Msg<Ini>>() {}.getType());
    }

    /** The user the token belongs to, or null when the server doesn't know it. */
    public static User my(String token) throws IOException {
        return call(OkGo.<String>post(ToolUtils.setApi("user_my")).params("token", token).execute(),
                new TypeToken<Msg<User>>() {}.getType());
    }

    private static <T> T call(Response response, Type type) throws IOException {
        try {
            Msg<T> msg = new Gson().fromJson(response.body().string(), type);
            return msg != null && msg.code == 200 ? msg.msg : null;
        } finally {
            response.close();
        }
    }
}
