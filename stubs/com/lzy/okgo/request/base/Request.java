/*
 * Stand-in for OkGo's base Request: collects the address, tag and parameters, then runs the call
 * over OkHttp, either blocking (execute()) or with a callback delivered on the main thread.
 */
package com.lzy.okgo.request.base;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;

@SuppressWarnings("unchecked")
public abstract class Request<T, R extends Request> {

    protected final String url;
    protected Object tag;
    protected int retryCount = 3;
    protected final Map<String, String> urlParams = new LinkedHashMap<>();
    protected final Map<String, File> fileParams = new LinkedHashMap<>();
    private AbsCallback<T> callback;

    protected Request(String url) {
        this.url = url;
    }

    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    public R retryCount(int retryCount) {
        this.retryCount = retryCount;
        return (R) this;
    }

    /**
     * isReplace is ignored in this stub, so a key keeps only its latest value. In OkGo, passing
     * isReplace as false adds the value alongside the earlier ones for that key.
     */
    public R params(String key, String value, boolean... isReplace) {
        if (key != null && value != null) {
            urlParams.put(key, value);
        }
        return (R) this;
    }

    public R params(String key, int value, boolean... isReplace) {
        return params(key, String.valueOf(value));
    }

    public R params(String key, long value, boolean... isReplace) {
        return params(key, String.valueOf(value));
    }

    public R params(String key, float value, boolean... isReplace) {
        return params(key, String.valueOf(value));
    }

    public R params(String key, boolean value, boolean... isReplace) {
        return params(key, String.valueOf(value));
    }

    public R params(String key, File file) {
        if (key != null && file != null) {
            fileParams.put(key, file);
        }
        return (R) this;
    }

    protected abstract okhttp3.Request.Builder generateRequest();

    private Call newCall() {
        return OkGo.getInstance().getOkHttpClient().newCall(generateRequest().tag(tag).build());
    }

    /** Runs the request on the calling thread. */
    public okhttp3.Response execute() throws IOException {
        return newCall().execute();
    }

    /** Runs the request in the background; the callback hears of it on the main thread. */
    public void execute(final AbsCallback<T> callback) {
        this.callback = callback;
        final OkGo okGo = OkGo.getInstance();
        okGo.getDelivery().post(callback::onStart);
        enqueue(callback, retryCount);
    }

    private void enqueue(final AbsCallback<T> callback, final int retriesLeft) {
        final OkGo okGo = OkGo.getInstance();
        newCall().enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (retriesLeft > 0 && !call.isCanceled()) {
                    enqueue(callback, retriesLeft - 1);
                    return;
                }
                Response<T> error = Response.error(null, e);
                deliver(call, () -> callback.onError(error));
            }

            @Override
            public void onResponse(Call call, okhttp3.Response raw) {
                Response<T> result;
                try {
                    T body = callback.convertResponse(raw);
                    result = raw.isSuccessful() ? Response.success(raw, body)
                            : Response.error(raw, body, new IOException("HTTP " + raw.code()));
                } catch (Throwable t) {
                    result = Response.error(raw, t);
                } finally {
                    raw.close();
                }
                final Response<T> response = result;
                deliver(call, () -> {
                    if (response.getException() == null) {
                        callback.onSuccess(response);
                    } else {
                        callback.onError(response);
                    }
                });
            }

            private void deliver(Call call, Runnable runnable) {
                if (call.isCanceled()) {
                    return;
                }
                okGo.getDelivery().post(() -> {
                    runnable.run();
                    callback.onFinish();
                });
            }
        });
    }

    protected void onUploadProgress(Progress progress) {
        final AbsCallback<T> target = callback;
        if (target != null) {
            final Progress copy = progress.copy();
            OkGo.getInstance().getDelivery().post(() -> target.uploadProgress(copy));
        }
    }
}
