/*
 * The app: loads the server configuration into HawkConfig.CONFIG, starts error reporting (RxJava's
 * undeliverable errors aside), fetches the speed-up configuration, starts the watchdog from the
 * main process, and holds the shared download client.
 */
package com.app.base;

import android.app.Application;

import com.app.oldui.support.PreferredDns;
import com.app.util.HawkConfig;
import com.app.util.download.DirectThrottleInterceptor;
import com.app.util.log.ErrorReporter;
import com.app.util.tisu.TisuManager;
import com.app.util.watchdog.WatchdogService;

import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.exceptions.UndeliverableException;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MyApplication extends Application {
    private static MyApplication instance;
    private static volatile OkHttpClient downloadHttpClient;

    public static MyApplication get() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        HawkConfig.load(this);
        ErrorReporter.init(this);
        // A request that fails after its screen disposed the Rx chain has no one left to tell, so
        // RxJava's undeliverable errors end here; anything else still goes to the crash handler.
        RxJavaPlugins.setErrorHandler(e -> {
            if (!(e instanceof UndeliverableException)) {
                Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
            }
        });
        TisuManager.prefetch(this);
        // The watchdog runs in its own process; only the main process starts it, clearing an
        // earlier exit marker so the new run is watched again.
        if (WatchdogService.isMainProcess(this)) {
            WatchdogService.clearUserExit(this);
            WatchdogService.startWatchdog(this);
        }
    }

    /** The client for downloads: preferred IPs for host lookups, and client-side throttling. */
    public static OkHttpClient getDownloadHttpClient() {
        if (downloadHttpClient == null) {
            synchronized (MyApplication.class) {
                if (downloadHttpClient == null) {
                    downloadHttpClient = new OkHttpClient.Builder()
                            .dns(PreferredDns.get())
                            .addInterceptor(new DirectThrottleInterceptor())
                            .connectTimeout(15, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.SECONDS)
                            .build();
                }
            }
        }
        return downloadHttpClient;
    }

    /** Opens a connection to the server in the background, so that a download starts warm. */
    public static void prewarmDownloadConnection() {
        final String www = HawkConfig.CONFIG.www;
        if (www == null || www.trim().isEmpty()) {
            return;
        }
        new Thread(() -> {
            try (Response ignored = getDownloadHttpClient().newCall(new Request.Builder().url(www).head().build()).execute()) {
            } catch (Exception ignored) {
            }
        }).start();
    }
}
