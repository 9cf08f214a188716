/*
 * Callback for an asynchronous request: it receives either a failure exception or a typed
 * response.
 */
package org.net;

public interface ResponseCallback<T> {
    void onFailure(Exception exception);

    void onResponse(NetworkResponse<T> response);
}
