/* Stand-in for OkGo's Progress: how much of an upload has been sent. */
package com.lzy.okgo.model;

public class Progress {
    public float fraction;
    public long currentSize;
    public long totalSize;

    public Progress copy() {
        Progress copy = new Progress();
        copy.fraction = fraction;
        copy.currentSize = currentSize;
        copy.totalSize = totalSize;
        return copy;
    }
}
