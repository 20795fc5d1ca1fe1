/* Stand-in for OkGo's Response: the converted body, the raw response and any failure. */
package com.lzy.okgo.model;

public class Response<T> {
    private T body;
    private Throwable exception;
    private okhttp3.Response rawResponse;

    public static <T> Response<T> success(okhttp3.Response raw, T body) {
        Response<T> response = new Response<>();
        response.rawResponse = raw;
        response.body = body;
        return response;
    }

    public static <T> Response<T> error(okhttp3.Response raw, Throwable exception) {
        return error(raw, null, exception);
    }

    public static <T> Response<T> error(okhttp3.Response raw, T body, Throwable exception) {
        Response<T> response = new Response<>();
        response.rawResponse = raw;
        response.body = body;
        response.exception = exception;
        return response;
    }

    public T body() {
        return body;
    }

    public int code() {
        return rawResponse == null ? -1 : rawResponse.code();
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public Throwable getException() {
        return exception;
    }
}
