/*
 * One app record from the server: its id, name, icon, download address, package (only), version,
 * MD5, size, rating (xing), category (biaoqian), required Android version, details and screenshots.
 */
package com.app.bean;

import java.util.List;

public class App {
    public int id;
    public String name;
    public String icon;
    public String download;
    public String md5;
    public String only;
    public String version;
    public String size;
    public int xing;
    public String biaoqian;
    public String android;
    public String details;
    public List<String> pics;
}
