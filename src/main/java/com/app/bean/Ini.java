/*
 * The server's app settings: appBb is the current app version, appNshow the update text, appUrl
 * the new APK's address and notice the home notice line.
 */
package com.app.bean;

public class Ini {
    public String appBb;
    public String appNshow;
    public String appUrl;
    public String notice;
}
