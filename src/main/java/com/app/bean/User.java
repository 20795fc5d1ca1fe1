/*
 * The signed-in user: id, name and vip, the VIP expiry in epoch seconds (0 when none).
 */
package com.app.bean;

public class User {
    public int id;
    public String name;
    public long vip;
}
