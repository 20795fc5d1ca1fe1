/*
 * Compares an app's required Android version (such as "Android 8.0+" or "5.1") with this device's.
 */
package com.app.util;

import android.os.Build;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AndroidCompatUtil {
    private static final Pattern VERSION = Pattern.compile("(\\d+)(?:\\.(\\d+))?");

    /** True when the requirement names a newer Android than this device runs. */
    public static boolean isUnsupported(String required) {
        if (TextUtils.isEmpty(required)) {
            return false;
        }
        int[] need = parse(required);
        int[] have = parse(Build.VERSION.RELEASE);
        if (need == null || have == null) {
            return false;
        }
        return need[0] > have[0] || (need[0] == have[0] && need[1] > have[1]);
    }

    private static int[] parse(String text) {
        Matcher m = VERSION.matcher(text);
        if (!m.find()) {
            return null;
        }
        return new int[]{Integer.parseInt(m.group(1)), m.group(2) == null ? 0 : Integer.parseInt(m.group(2))};
    }
}
