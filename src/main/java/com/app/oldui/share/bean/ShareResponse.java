/*
 * Gson model of a share result's payload. CheckMd5Subscribe fills it from the server's JSON, while
 * UploadApkSubscribe builds one by hand with only password set, leaving the other fields null or
 * zero.
 */
package com.app.oldui.share.bean;

import com.google.gson.annotations.SerializedName;

public class ShareResponse {

    /**
     * app名字
     */
    @SerializedName("app_name")
    public String appName;

    /**
     * app版本
     */
    @SerializedName("app_version")
    public String appVersion;

    /**
     * app icon
     */
    @SerializedName("icon_url")
    public String iconUrl;

    /**
     * app大小
     */
    @SerializedName("app_size")
    public String appSize;

    /**
     * 过期时间 时间戳
     */
    @SerializedName("expired_time")
    public long expiredTime;

    /**
     * 分享密码
     */
    @SerializedName("password")
    public String password;


}
