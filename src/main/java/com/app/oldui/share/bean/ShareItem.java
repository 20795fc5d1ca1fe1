/*
 * Gson model for one entry of the share list; each field is filled from the JSON key named in its
 * annotation, and ShareListAdapter reads the name, icon, password and expiry.
 */
package com.app.oldui.share.bean;

import com.google.gson.annotations.SerializedName;

public class ShareItem {

    @SerializedName("id")
    public int id;

    @SerializedName("name")
    public String name;

    @SerializedName("icon")
    public String iconUrl;

    @SerializedName("size")
    public String size;

    @SerializedName("version")
    public String version;

    @SerializedName("password")
    public String password;

    @SerializedName("expired_time")
    public long expiredTime;//此处时间为秒，单位为毫秒时乘以一千即可


}
