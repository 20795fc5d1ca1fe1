/*
 * The server configuration: www is the base address of the app's server, directBase the direct
 * download base the speed-up gate falls back to.
 */
package com.app.bean;

public class Config {
    public String www;
    public String directBase;
}
