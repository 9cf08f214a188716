/*
 * execute runs send once and reports to the optional callback: a result with an error goes to
 * onFailure, and anything else goes to onResponse, including the error-free codes -4 and -2. send
 * fills the builder and the headers once and reuses them on every attempt. Only an IOException
 * inside the try leads to another attempt. post requires HTTP 200, copies the answer into memory
 * and reports the server date to the config before returning.
 */
package org.net;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Map;

import com.flat.builder.FlatBuilder;
import http.Headers;
import org.cloud.CloudRequestCallback;
import org.net.upload.Request;
import org.welmero.request.BaseTarget;
import stream.BodyWriter;

/**
 * Sends a request as one POST (type byte, compression byte, length and plain fields, then the
 * FlatBuffers table) and hands the answer's bytes to the target. The system property
 * "neptune.server" replaces the scheme and host of every address, for runs against a local server.
 */
public class RequestSender<T> {
    /**
     * Number of attempts when ensureSuccess is set; otherwise only one attempt is made.
     */
    private static final int ATTEMPTS = 3;

    private final Request request;
    private final BaseTarget<T> target;
    private final boolean ensureSuccess;
    private CloudRequestCallback config;
    private ResponseCallback<T> callback;

    public RequestSender(Context context, Request request, BaseTarget<T> target, boolean ensureSuccess) {
        this.request = request;
        this.target = target;
        this.ensureSuccess = ensureSuccess;
    }

    public void setConfig(CloudRequestCallback config) {
        this.config = config;
    }

    public void setCallback(ResponseCallback<T> callback) {
        this.callback = callback;
    }

    /** Sends the request, retrying up to three times when success is to be ensured, and tells the callback. */
    public NetworkResponse<T> execute() {
        NetworkResponse<T> response = send();
        if (callback != null) {
            if (response.error != null) {
                callback.onFailure(response.error);
            } else {
                callback.onResponse(response);
            }
        }
        return response;
    }

    private NetworkResponse<T> send() {
        if (request.isSkipped()) {
            // -4 marks a request that declined to be sent, so no network call happens.
            return new NetworkResponse<>(-4, null, null);
        }
        FlatBuilder builder = new FlatBuilder();
        if (!request.buildRequest(builder)) {
            // -2 marks a table that the request could not build.
            return new NetworkResponse<>(-2, null, null);
        }
        Headers.Builder headers = new Headers.Builder();
        request.addHeaders(headers);
        IOException failure = null;
        // Each failure calls config.onRetry, the last one included, so onRetry runs once for every
        // failed attempt.
        for (int attempt = 0; attempt < (ensureSuccess ? ATTEMPTS : 1); attempt++) {
            try {
                byte[] answer = post(resolve(request.getPath()), headers.build(), frame(builder.sizedByteArray()));
                return new NetworkResponse<>(0, target.parse(request, ByteBuffer.wrap(answer)), null);
            } catch (IOException e) {
                failure = e;
                if (config != null) {
                    config.onRetry();
                }
            }
        }
        // Only the last IOException is kept in the response.
        return new NetworkResponse<>(-1, null, failure);
    }

    /**
     * Body layout: one type byte, one compression byte, a big-endian four-byte length of the plain
     * fields, those fields, then the table bytes with no length of their own.
     */
    private byte[] frame(byte[] table) throws IOException {
        BodyWriter fields = new BodyWriter();
        request.writeBody(fields);
        byte[] plain = fields.toByteArray();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(request.getType());
        out.writeByte(request.getCompressionType());
        out.writeInt(plain.length);
        out.write(plain);
        out.write(table);
        return bytes.toByteArray();
    }

    static String resolve(String path) {
        String server = System.getProperty("neptune.server");
        if (server == null || server.isEmpty()) {
            return path;
        }
        return path.replaceFirst("^https?://[^/]*", server);
    }

    private byte[] post(String address, Headers headers, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            for (Map.Entry<String, String> header : headers.values.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // Any status other than 200, 204 included, becomes an IOException, so send may try
            // again.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + address);
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    answer.write(buffer, 0, n);
                }
            }
            if (config != null) {
                // getDate gives the Date response header in milliseconds, or 0 when the server
                // sent none.
                config.onCloudUpdated(address, connection.getDate());
            }
            return answer.toByteArray();
        } finally {
            // Runs after success and after every failure, releasing the connection once per
            // attempt.
            connection.disconnect();
        }
    }
}
