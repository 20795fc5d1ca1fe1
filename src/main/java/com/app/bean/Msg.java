/*
 * The server's answer envelope: code 200 means success, and msg holds the payload (or the error
 * text).
 */
package com.app.bean;

public class Msg<T> {
    public int code;
    public T msg;

    @Override
    public String toString() {
        return String.valueOf(msg);
    }
}
