/*
 * Downloads a list of HTML ad strings on a background thread and then cycles them through one
 * TextView on the main thread. The constructor starts the fetch at once, so no separate start call
 * is needed. When the server reports success, the shared list is refilled and startAdRotation is
 * posted to the main-looper handler. That method then reschedules itself every AD_INTERVAL
 * milliseconds and advances currentAdIndex through the list, while the TextView is on a window.
 */
package com.app.oldui.home.node.share.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.app.util.HawkConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MiddleAdManager {
    private TextView adTextView;
    private List<String> adContents = new ArrayList<>();
    private Handler adHandler = new Handler(Looper.getMainLooper());
    /**
     * Delay in milliseconds between ads; it is also the wait before the first ad appears after
     * rotation starts.
     */
    private static final long AD_INTERVAL = 2000;
    /**
     * Index of the next ad to show; it wraps modulo the list size, so with 3 ads it runs 0, 1, 2,
     * 0.
     */
    private int currentAdIndex = 0;
    private Context context;
    
    public MiddleAdManager(Context context, TextView adTextView) {
        this.context = context;
        this.adTextView = adTextView;
        // The rotation keeps only while its text is on a window: it stops when the text leaves one
        // and starts again when the text is back.
        adTextView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (!adContents.isEmpty()) {
                    adHandler.removeCallbacksAndMessages(null);
                    startAdRotation();
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                adHandler.removeCallbacksAndMessages(null);
            }
        });
        fetchAppMiddleAds();
    }
    
    private void fetchAppMiddleAds() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    String serverUrl = getServerUrlFromConfig();
                    // A null config value falls back to a fixed loopback base URL, and the ad path
                    // is appended to it below.
                    if (serverUrl == null) {
                        serverUrl = "http://127.0.0.1/server";
                    }
                    
                    String apiUrl = serverUrl + "/wen/get_app_middle_ads.php";
                    
                    URL url = new URL(apiUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    
                    int responseCode = conn.getResponseCode();
                    // Any non-200 response leaves the list and the TextView untouched, and
                    // rotation is never started.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        StringBuilder response = new StringBuilder();
                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                            String line;
                            while ((line = reader.readLine()) != null) {
                                response.append(line);
                            }
                        }
                        
                        JSONObject json = new JSONObject(response.toString());
                        // Only a true "success" flag replaces the list; a missing key throws
                        // JSONException, which the catch below only prints.
                        if (json.getBoolean("success")) {
                            JSONArray data = json.getJSONArray("data");
                            adContents.clear();
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject item = data.getJSONObject(i);
                                String content = item.getString("content");
                                adContents.add(content);
                            }
                            
                            // The TextView must be touched on the UI thread, so rotation is
                            // started through the main-looper handler rather than from this
                            // worker.
                            adHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    startAdRotation();
                                }
                            });
                        }
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }
    
    private String getServerUrlFromConfig() {
        return HawkConfig.CONFIG.www;
    }
    
    private void startAdRotation() {
        // An empty result blanks the text and posts nothing further, which ends the rotation.
        if (adContents.isEmpty()) {
            adTextView.setText("");
            return;
        }
        
        adHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!adContents.isEmpty()) {
                    int currentIndex = currentAdIndex;
                    adTextView.setText(android.text.Html.fromHtml(adContents.get(currentIndex)));
                    
                    // Advances the index and reschedules; with 2 ads, after showing index 1 the
                    // next is (1 + 1) % 2 = 0.
                    currentAdIndex = (currentAdIndex + 1) % adContents.size();
                    startAdRotation();
                }
            }
        }, AD_INTERVAL);
    }
}
