package org.net.upload;

import com.flat.builder.FlatBuilder;

import http.Headers;
import stream.BodyWriter;

/** One request to the server: its address, headers, plain fields and FlatBuffers table. */
public abstract class Request {
    public abstract String getPath();

    /** Builds the request's table into builder; false when there is nothing to send. */
    public abstract boolean buildRequest(FlatBuilder builder);

    public void addHeaders(Headers.Builder builder) {
    }

    public void writeBody(BodyWriter writer) {
    }

    public byte getType() {
        return 0;
    }

    public byte getCompressionType() {
        return 0;
    }

    /** When true the request is not sent and counts as skipped. */
    protected boolean shouldSkip() {
        return false;
    }

    public final boolean isSkipped() {
        return shouldSkip();
    }
}
