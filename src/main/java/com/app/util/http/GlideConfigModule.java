/*
 * When the registration hook runs, builds an OkHttp client with its own timeouts, retry, TLS
 * setup, DNS and connection pool, and registers a factory wrapping it for loading u3007o0u3007o0
 * models as InputStream.
 */
package com.app.util.http;

import android.content.Context;

import com.app.oldui.support.PreferredDns;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import u3007Ooo.u3007Ooo.O8u3007oO8u3007o8.OOu30078.Oo.u3007o0u3007o0;
import u3007Ooo.u3007Ooo.O8u3007oO8u3007o8.oo0u3007OOu3007O8.O8u3007oO8u3007o8_2;
import u3007Ooo.u3007Ooo.O8u3007oO8u3007o8.u3007Ooo_2;
import u3007Ooo.u3007Ooo.O8u3007oO8u3007o8.u3007oO;

public class GlideConfigModule  extends O8u3007oO8u3007o8_2 {
    @Override
    public void registerComponents(Context context, u3007Ooo_2 glide, u3007oO registry) {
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
        registry.Oo0(u3007o0u3007o0.class, InputStream.class,
                new u3007Ooo.u3007Ooo.O8u3007oO8u3007o8.u300700oOOo.O8u3007oO8u3007o8.u3007Ooo_2.O8u3007oO8u3007o8_2(okHttpClient));
    }
}
