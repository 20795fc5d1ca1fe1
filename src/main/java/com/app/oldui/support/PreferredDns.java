/*
 * Resolves hostnames for OkHttp through one lazily created shared instance. Every lookup first
 * asks CfIpOptimizer to refresh if needed. When the optimizer reports the network is not IPv6-only
 * and the host should be preferred, the lookup returns its selected IP strings converted to
 * addresses. An exception, an empty selection, or strings that all fail to convert fall through to
 * the system resolver.
 */
package com.app.oldui.support;

import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Dns;

/**
 * 优选DNS：对需要优选的域名返回选定的CF IP
 *
 * 核心思路：
 * 1. 每次lookup时先按需刷新colo
 * 2. 仅在非IPv6-only环境且域名需要优选时返回选定IP
 * 3. 任何异常情况自动fallback到系统DNS
 */
public class PreferredDns implements Dns {

    private static final String TAG = "PreferredDns";

    /**
     * Volatile so the double-checked locking in get never hands another thread a partly
     * constructed instance.
     */
    private static volatile PreferredDns instance;

    private PreferredDns() {}

    public static PreferredDns get() {
        if (instance == null) {
            synchronized (PreferredDns.class) {
                if (instance == null) {
                    instance = new PreferredDns();
                }
            }
        }
        return instance;
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        if (hostname == null) {
            throw new UnknownHostException("hostname == null");
        }

        try {
            CfIpOptimizer optimizer = CfIpOptimizer.get();

            // 1. 先按需刷新colo
            optimizer.maybeRefreshColo();

            // 2. 检查是否应该用CF IP替换；IPv6-only环境下跳过CF IP
            if (!optimizer.isIpv6Only() && optimizer.shouldPrefer(hostname)) {
                List<String> cfIps = optimizer.getSelectedIps();
                if (cfIps != null && !cfIps.isEmpty()) {
                    List<InetAddress> result = new ArrayList<>();
                    for (String ip : cfIps) {
                        // A bad entry is skipped on its own, so the remaining addresses still
                        // count.
                        try {
                            result.add(InetAddress.getByName(ip));
                        } catch (Throwable ignored) {}
                    }
                    // If every entry failed, the lookup drops to the system resolver instead of
                    // returning an empty list.
                    if (!result.isEmpty()) {
                        Log.d(TAG, "硬解析 " + hostname + " -> " + cfIps + "（目标colo HKG）");
                        return result;
                    }
                }
            }
        } catch (Throwable e) {
            Log.w(TAG, "lookup异常，回退系统DNS: " + e.getMessage());
        }

        // 3. Fallback到系统DNS
        return Dns.SYSTEM.lookup(hostname);
    }
}
