/*
 * Copies the client id and token from a referrer answer into ChannelManager. A null answer does
 * nothing, and an empty field leaves the stored value untouched.
 */
package app.config;

import android.content.Context;
import android.text.TextUtils;

import org.bridevo.prefs.ChannelManager;
import org.welmero.model.ReferrerResult;

/** Keeps the client id and token that a referrer answer gives. */
public class ConfigApplier {
    public static void applyConfig(Context context, ReferrerResult result) {
        if (result == null) {
            return;
        }
        if (!TextUtils.isEmpty(result.clientId)) {
            ChannelManager.setClientId(context, result.clientId);
        }
        if (!TextUtils.isEmpty(result.token)) {
            ChannelManager.setToken(context, result.token);
        }
    }
}
