/*
 * Shows one of a content area's states (loading, content, empty, error) and runs its load task.
 */
package com.app.util.load;

public interface ILoadController {
    void setLoadTask(Runnable task);

    void load();

    boolean isLoading();

    void showLoading();

    void showSuccess(String text);

    void showEmpty(String text);

    void showError(String text);
}
