package com.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;

import com.app.oldui.my.node.login.division.CodeLogin;
import com.app.util.HawkConfig;
import com.tvzhushou.app.R;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;

/** Runs the stand-in store server (stubs/server/server.py) on a free port of this machine. */
public class StoreServer implements AutoCloseable {
    public final String url;
    private final Process process;

    public StoreServer() throws Exception {
        this(freePort());
    }

    public StoreServer(int port) throws Exception {
        url = "http://127.0.0.1:" + port;
        process = new ProcessBuilder("python3", "stubs/server/server.py", String.valueOf(port))
                .redirectOutput(new File("target/store-server.log"))
                .redirectErrorStream(true)
                .start();
        for (int i = 0; i < 100; i++) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url + "/").openConnection();
                if (c.getResponseCode() == 200) return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("store server did not start");
    }

    /** Posts a form to a path of the server and returns the reply's body. */
    public String post(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** Signs in through the app's CodeLogin, as the sign-in screen does; true when it succeeded. */
    public static boolean signIn(String account, String password) throws InterruptedException {
        final boolean[] signedIn = {false};
        CodeLogin login = new CodeLogin(RuntimeEnvironment.getApplication(), account, password);
        login.setOnListener(new CodeLogin.OnListener() {
            @Override
            public void onFail(String tips) {
            }

            @Override
            public void onSuccess() {
                signedIn[0] = true;
            }
        });
        login.login();
        runFor(1000);
        return signedIn[0];
    }

    /** Types a code on the share-code tab of the home window with its own keypad. */
    public static void typeShareCode(Activity home, String code) throws InterruptedException {
        View keyView = home.findViewById(R.id.keyView);
        home.findViewById(R.id.codeView).findViewById(R.id.textView1).performClick();
        for (char c : code.toCharArray()) {
            keyView.findViewById(home.getResources().getIdentifier("textView" + c, "id", home.getPackageName()))
                    .performClick();
        }
        runFor(1500);
    }

    /** Installs a package with a launcher activity on the host, its APK at sourceDir. */
    public static void install(String packageName, String label, String sourceDir) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = sourceDir;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = packageName;
        launcher.activityInfo.name = packageName + ".Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), launcher);
    }

    /** Lets the main looper and the app's worker threads run for about ms milliseconds. */
    public static void runFor(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Override
    public void close() {
        process.destroy();
    }

    /** A server for each test of a class, with the app's server address pointed at it. */
    public static class ForEachTest extends ExternalResource {
        public StoreServer server;

        @Override
        protected void before() throws Exception {
            server = new StoreServer();
            HawkConfig.CONFIG.www = server.url;
        }

        @Override
        protected void after() {
            server.close();
        }
    }
}
