package org.net;

/** The outcome of one request: code 0 when the server answered, -1 when it could not be reached. */
public class NetworkResponse<T> {
    public int code;
    public T result;
    public Exception error;

    public NetworkResponse(int code, T result, Exception error) {
        this.code = code;
        this.result = result;
        this.error = error;
    }
}
