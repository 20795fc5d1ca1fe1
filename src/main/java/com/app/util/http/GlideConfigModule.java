/*
 * When the registration hook runs, builds an OkHttp client with its own timeouts, retry, TLS
 * setup, DNS and connection pool, and registers a factory wrapping it for loading GlideUrl
 * models as InputStream.
 */
package com.app.util.http;

import android.content.Context;

import com.app.oldui.support.PreferredDns;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

@GlideModule
public class GlideConfigModule  extends AppGlideModule {
    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true);
        Tls12Config.enableTls12(builder);
        // Host lookups go through PreferredDns.get() rather than OkHttp's default resolver.
        builder.dns(PreferredDns.get());
        // Keeps at most 8 idle connections, each for up to 5 minutes.
        builder.connectionPool(new ConnectionPool(8, 5, TimeUnit.MINUTES));

        OkHttpClient okHttpClient = builder.build();
        registry.replace(GlideUrl.class, InputStream.class,
                new OkHttpUrlLoader.Factory(okHttpClient));
    }
}
