/*
 * An installed app: its label, package and scaled icon.
 */
package com.app.bean;

import android.graphics.drawable.Drawable;

import java.text.Collator;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class AppInfo {
    private final String name;
    private final String pack;
    private final Drawable icon;

    public AppInfo(String name, String pack, Drawable icon) {
        this.name = name;
        this.pack = pack;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public String getPack() {
        return pack;
    }

    public Drawable getIcon() {
        return icon;
    }

    /** Orders apps by label, as the system's collator for Chinese orders them. */
    public static class Sorter {
        public static void sort(List<AppInfo> apps) {
            Collator collator = Collator.getInstance(Locale.CHINA);
            Collections.sort(apps, (a, b) -> collator.compare(a.name, b.name));
        }
    }
}
