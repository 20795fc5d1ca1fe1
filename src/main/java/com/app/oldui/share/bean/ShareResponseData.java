/*
 * One mutable object handed along the share chain: GetApkSubscribe creates it with context, app
 * and zuhema, and later steps write progress and response into it.
 */
package com.app.oldui.share.bean;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * 内容：一次分享的整个过程中的数据，为了方便在rx间传输
 */
public class ShareResponseData {

    public Context context;
    /**
     * 获取的Application
     */
    public ApplicationInfo app;

    /**
     * 分享上传进度
     */
    public float progress;

    /**
     * 分享返回的结果
     */
    public ShareResponse response;

    /**
     * 文件组合码
     */
    public String zuhema;

}
