/*
 * Client for a remote push service. Each static method sends one form POST to the same endpoint
 * under HawkConfig.CONFIG.www, with an action parameter choosing the operation. It reads the whole
 * body as a string and passes it, with the matching result class below, to fromJson on a new Gson.
 * Failures never reach the caller as exceptions: any exception yields a result with code -1 and a
 * fixed message. The response is closed in finally on either path.
 */
package com.app.oldui.support;

import com.app.util.HawkConfig;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.PostRequest;

import java.util.List;

import okhttp3.Response;

public class RemotePushApi {

    // 创建推送会话
    public static PushSession createSession(String deviceId, String deviceName, String deviceModel) {
        // Kept outside the try so finally can close it; it stays null when the request fails
        // before a response exists.
        Response response = null;
        try {
            PostRequest request = OkGo.post(HawkConfig.CONFIG.www + "/wen/remote_push_api.php")
                .params("action", "create", new boolean[0])
                .params("device_id", deviceId, new boolean[0])
                .params("device_name", deviceName, new boolean[0])
                .params("device_model", deviceModel, new boolean[0]);

            // execute runs the request synchronously and blocks until a response arrives, so
            // callers on Android must not run this on the main thread.
            response = request.execute();
            // string() consumes the whole body; a null body or read error throws and lands in the
            // catch as a network failure.
            String json = response.body().string();
            return new Gson().fromJson(json, PushSession.class);
        } catch (Exception e) {
            e.printStackTrace();
            // The failure result sets only code and msg, so data stays null; callers must check
            // code before reading data.
            PushSession error = new PushSession();
            error.code = -1;
            error.msg = "网络请求失败";
            return error;
        } finally {
            if (response != null) {
                // Close errors are swallowed so they cannot replace the value already being
                // returned.
                try { response.close(); } catch (Exception ignored) {}
            }
        }
    }

    // 心跳检测
    public static HeartbeatResult heartbeat(String code) {
        Response response = null;
        try {
            PostRequest request = OkGo.post(HawkConfig.CONFIG.www + "/wen/remote_push_api.php")
                .params("action", "heartbeat", new boolean[0])
                .params("code", code, new boolean[0]);

            response = request.execute();
            String json = response.body().string();
            // heartbeat reuses the same endpoint and only differs by action and the code string it
            // sends.
            return new Gson().fromJson(json, HeartbeatResult.class);
        } catch (Exception e) {
            e.printStackTrace();
            HeartbeatResult error = new HeartbeatResult();
            error.code = -1;
            error.msg = "网络请求失败";
            return error;
        } finally {
            if (response != null) {
                try { response.close(); } catch (Exception ignored) {}
            }
        }
    }

    // 关闭会话
    public static TaskUpdateResult closeSession(String code) {
        Response response = null;
        try {
            PostRequest request = OkGo.post(HawkConfig.CONFIG.www + "/wen/remote_push_api.php")
                .params("action", "close", new boolean[0])
                .params("code", code, new boolean[0]);

            response = request.execute();
            String json = response.body().string();
            return new Gson().fromJson(json, TaskUpdateResult.class);
        } catch (Exception e) {
            e.printStackTrace();
            TaskUpdateResult error = new TaskUpdateResult();
            error.code = -1;
            error.msg = "网络请求失败";
            return error;
        } finally {
            if (response != null) {
                try { response.close(); } catch (Exception ignored) {}
            }
        }
    }

    // 更新任务状态
    public static TaskUpdateResult updateTaskStatus(int taskId, int status, int progress, String errorMsg) {
        Response response = null;
        try {
            // taskId, status and progress go out as form values; errorMsg is sent as given.
            PostRequest request = OkGo.post(HawkConfig.CONFIG.www + "/wen/remote_push_api.php")
                .params("action", "task_update", new boolean[0])
                .params("task_id", taskId, new boolean[0])
                .params("status", status, new boolean[0])
                .params("progress", progress, new boolean[0])
                .params("error_msg", errorMsg, new boolean[0]);

            response = request.execute();
            String json = response.body().string();
            return new Gson().fromJson(json, TaskUpdateResult.class);
        } catch (Exception e) {
            e.printStackTrace();
            TaskUpdateResult error = new TaskUpdateResult();
            error.code = -1;
            error.msg = "网络请求失败";
            return error;
        } finally {
            if (response != null) {
                try { response.close(); } catch (Exception ignored) {}
            }
        }
    }

    // ========== 数据类 ==========

    public static class PushSession {
        /**
         * Callers use -1 to tell a local failure from a server reply, since every catch path sets
         * it.
         */
        public int code;
        public String msg;
        public PushSession.Data data;

        public static class Data {
            public int session_id;
            public String push_code;
            public String push_url;
            public String expired_time;
            /**
             * Expiry arrives twice, as text in expired_time and as a number in expired_at.
             */
            public long expired_at;
            public DialogConfig dialog_config;
        }
    }

    public static class DialogConfig {
        public String title;
        public String subtitle;
        public String image_url;
        /**
         * An int rather than boolean, so it holds whatever integer the reply carries.
         */
        public int image_enabled;
    }

    public static class HeartbeatResult {
        public int code;
        public String msg;
        public HeartbeatResult.Data data;

        public static class Data {
            /**
             * Null after a failed heartbeat because the error result leaves data unset.
             */
            public List<PushTask> pending_tasks;
            public int session_status;
        }
    }

    public static class PushTask {
        public int id;
        public String app_name;
        public String app_icon;
        public String app_version;
        public String app_size;
        public String download_url;
        public String package_name;
        public String md5;
        public int status;
        public int progress;
        public String error_msg;
        public long created_at;
    }

    /**
     * Shared by closeSession and updateTaskStatus, which both return only code and msg.
     */
    public static class TaskUpdateResult {
        public int code;
        public String msg;
    }
}
