/*
 * A sign-in answer: the session token and the user it belongs to.
 */
package com.app.bean;

public class LoginUser {
    public String token;
    public User info;
}
