/*
 * Base for parsers of server answers. parse records the request that produced the body and then
 * calls parseBody, so subclasses can call getRequest while parsing.
 */
package org.welmero.request;

import android.content.Context;

import java.nio.ByteBuffer;

import org.net.upload.Request;

/** Reads the server's answer to a request into a result. */
public abstract class BaseTarget<T> {
    private final Context context;
    /**
     * Null until parse is first called.
     */
    private Request request;

    public BaseTarget(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public Request getRequest() {
        return request;
    }

    public T parse(Request request, ByteBuffer body) {
        this.request = request;
        return parseBody(body);
    }

    protected abstract T parseBody(ByteBuffer body);
}
