/*
 * Pairs the ini config with the user, which may be null.
 */
package com.app.oldui.detail;

import com.app.bean.Ini;
import com.app.bean.User;

public class VerifyData {
    public Ini ini;
    public User user;
}
