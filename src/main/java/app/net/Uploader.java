/*
 * A single shared instance builds a JSON body from the events and the app's identity on the
 * calling thread. It then posts the body on a background thread, to the main host first and to the
 * backup host only after a not-reached result, and returns the result through deliver. The batch
 * path sets the volatile uploading flag and nothing in this class clears it, so further batch
 * calls get -11 until the caller calls setUploading(false).
 */
package app.net;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import analytics.tracker.AnalyticsSdk;
import analytics.tracker.AppIdentity;
import analytics.tracker.ReflectiveAnalytics;
import app.analytics.core.EventManager;
import app.analytics.core.ThreadPools;
import app.analytics.util.StatsStore;
import org.alex.analytics.biz.core.domain.AppEvent;
import org.alex.analytics.biz.core.domain.PendingBatch;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends events to the analytics server: one gzipped JSON POST to {server host}/alex/upload, tried
 * on the backup host when the first can't be reached. The server answers {"code":0} when it kept
 * the events. Results: 0 sent, -1 refused by the server, -2 not reached (kept for a later try),
 * -3 uploads off (opted out or not allowed by the config), -11 another upload in flight. The
 * result comes back on the thread that called upload when it has a looper.
 */
public class Uploader {
    private static final Uploader instance = new Uploader();
    /**
     * volatile, so a flag set on the upload path is seen by callers on other threads.
     */
    private volatile boolean uploading;

    public interface UploadCallback {
        void onResult(int result);
    }

    public static Uploader getInstance() {
        return instance;
    }

    public boolean isUploading() {
        return uploading;
    }

    public void setUploading(boolean uploading) {
        this.uploading = uploading;
    }

    /** Uploads a batch; the uploading flag stays set until the caller clears it. */
    public void upload(List<AppEvent> events, String appKey, PendingBatch batch, UploadCallback callback) {
        if (uploading) {
            deliver(Looper.myLooper(), callback, -11);
            return;
        }
        send(events, appKey, EventManager.getInstance().getAppInfo(), callback, true);
    }

    /** Uploads single events outside the batches, without the uploading flag. */
    public void upload(List<AppEvent> events, ReflectiveAnalytics appInfo, UploadCallback callback) {
        // Takes the app key from EventManager and passes false, so this path never sets the
        // uploading flag and can run while a batch is in flight.
        send(events, EventManager.getInstance().getAppKey(), appInfo, callback, false);
    }

    private void send(List<AppEvent> events, String appKey, ReflectiveAnalytics appInfo, final UploadCallback callback, boolean batch) {
        // The caller's looper is captured before work moves to the background, so the callback
        // later runs back on this thread.
        final Looper looper = Looper.myLooper();
        // This check runs before the flag is set, so a -3 result leaves uploading as it was.
        if (!EventManager.getInstance().canUpload() || appInfo == null || !appInfo.isUploadAllowed()) {
            deliver(looper, callback, -3);
            return;
        }
        // Only the batch path sets the flag; the other path leaves it unchanged.
        uploading |= batch;
        final byte[] body;
        try {
            // Any failure while building or encoding the body, such as an event value that isn't a
            // JSON object, is reported as -1 and nothing is sent.
            body = buildBody(events, appKey, appInfo).toString().getBytes("UTF-8");
        } catch (Exception e) {
            deliver(looper, callback, -1);
            return;
        }
        final String[] hosts = {appInfo.getServerHost(), appInfo.getBackupServerHost()};
        ThreadPools.backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                int result = -2;
                // Tries the next host only while the result is still -2. A 200 answer of
                // {"code":5} from the main host ends with -1 and skips the backup, while a timeout
                // there moves on to the backup. Empty hosts are skipped, and if both are empty the
                // result stays -2.
                for (int i = 0; i < hosts.length && result == -2; i++) {
                    if (!TextUtils.isEmpty(hosts[i])) {
                        result = post(hosts[i], body);
                    }
                }
                deliver(looper, callback, result);
            }
        });
    }

    private void deliver(Looper looper, final UploadCallback callback, final int result) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        };
        // Without a looper, for example on a pool thread, the callback runs on the background
        // executor instead.
        if (looper != null) {
            new Handler(looper).post(task);
        } else {
            ThreadPools.backgroundExecutor.execute(task);
        }
    }

    private JSONObject buildBody(List<AppEvent> events, String appKey, ReflectiveAnalytics appInfo) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("app_key", appKey);
        body.put("app_id", AppIdentity.getAppId(AnalyticsSdk.getAppContext()));
        body.put("source", AppIdentity.getSourceId(AnalyticsSdk.getAppContext()));
        body.put("region", AppIdentity.getRegionId(AnalyticsSdk.getAppContext()));
        body.put("product_id", appInfo.getProductId());
        body.put("client_id", appInfo.getClientId());
        body.put("channel", appInfo.getChannel());
        body.put("version_code", appInfo.getVersionCode());
        body.put("version_name", appInfo.getVersionName());
        JSONObject extras = new JSONObject();
        Bundle bundle = EventManager.getInstance().getCallbackBundle();
        for (String key : bundle.keySet()) {
            // Every extra is turned into a string with String.valueOf, so a null value is sent as
            // "null".
            extras.put(key, String.valueOf(bundle.get(key)));
        }
        body.put("extras", extras);
        JSONArray array = new JSONArray();
        for (AppEvent event : events) {
            JSONObject item = new JSONObject();
            item.put("id", event.getEventName());
            item.put("module", event.getModuleName());
            item.put("time", event.getTime());
            item.put("session", event.getSessionID());
            item.put("net", event.getNetworkType());
            item.put("strategy", event.getStrategyId());
            // A null value is sent as an empty object; any other value must parse as a JSON
            // object.
            item.put("params", new JSONObject(event.getEventValue() == null ? "{}" : event.getEventValue()));
            array.put(item);
        }
        body.put("events", array);
        return body;
    }

    private int post(String host, byte[] body) {
        HttpURLConnection connection = null;
        try {
            // The path is appended to the host string as it stands, so the host must not end with
            // a slash.
            connection = (HttpURLConnection) new URL(host + "/alex/upload").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Content-Encoding", "gzip");
            // The body is gzipped while the content type stays JSON; Content-Encoding tells the
            // server to unzip it.
            try (OutputStream out = new GZIPOutputStream(connection.getOutputStream())) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            if (StatsStore.isDebugEnabled()) {
                Log.d("Uploader", host + " answered " + status);
            }
            // Any status other than 200 counts as not reached, so the backup host is tried and the
            // events are kept.
            if (status != HttpURLConnection.HTTP_OK) {
                return -2;
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    answer.write(buffer, 0, n);
                }
            }
            // Only "code":0 counts as success; another code or a missing one gives -1. An answer
            // that isn't JSON throws and ends up as -2.
            return new JSONObject(answer.toString("UTF-8")).optInt("code", -1) == 0 ? 0 : -1;
        } catch (Exception e) {
            // Timeouts (15 s each), connection errors and bad answers all give -2, which leaves
            // the batch for a later try.
            return -2;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
