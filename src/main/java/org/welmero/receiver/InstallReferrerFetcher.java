/*
 * Queries the Play install referrer service once per connection and reports the response code and
 * referrer details as an analytics event. fetchIfNeeded gates each attempt on a persisted counter,
 * on the referrer library being present and on the bind permission. It then connects, and the
 * setup callback reads the details, closes the connection and hands the results to reportResult.
 * The last successful details are cached statically for getReferrerDetails.
 */
package org.welmero.receiver;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import org.base.identity.util.PermissionUtils;
import org.welmero.event.AnalyticsReporter;
import org.welmero.event.EventBundles;
import org.welmero.extention.PrefHelper;

public class InstallReferrerFetcher implements InstallReferrerStateListener {
    /**
     * Null until a successful result has been reported.
     */
    private static ReferrerDetails referrerDetails;
    private InstallReferrerClient referrerClient;

    /**
     * With null details the event carries an empty referrer and zero timestamps.
     */
    private void reportResult(int responseCode, ReferrerDetails details) {
        String referrer = "";
        long clickTime = 0;
        long installTime = 0;
        if (null != details) {
            referrer = details.getInstallReferrer();
            clickTime = details.getReferrerClickTimestampSeconds();
            installTime = details.getInstallBeginTimestampSeconds();
            referrerDetails = details;
        }
        AnalyticsReporter.sendEvent(67285621, EventBundles.buildReferrerResult(responseCode, referrer, clickTime, installTime), false);
    }


    public static ReferrerDetails getReferrerDetails() {
        return referrerDetails;
    }

    public static void fetchIfNeeded(Context context) {
        if (shouldFetch(context)) {
            new InstallReferrerFetcher().connect(context);
        }
    }

    /**
     * The counter is incremented before the check: stored 0 or 1 becomes 1 or 2 and may fetch,
     * stored 2 becomes 3 and is refused, and from then on it stays at 3, so at most two calls
     * pass.
     */
    private static boolean shouldFetch(Context context) {
        boolean shouldFetch = false;
        long count = PrefHelper.getLong(context, "sp_key_intall_referrer_count", 0L);
        if (count <= 2) {
            PrefHelper.putLong(context, "sp_key_intall_referrer_count", ++count);
        }
        if (count > 2L) {
            return shouldFetch;
        }
        try {
            // Throws if the install referrer library is not on the classpath; the Throwable catch
            // turns that into false.
            Class.forName("com.android.installreferrer.api.InstallReferrerClient");
            boolean permissionGranted = PermissionUtils.checkPermission(context, "com.google.android.finsky.permission.BIND_GET_INSTALL_REFERRER_SERVICE") == PackageManager.PERMISSION_GRANTED;
            if (permissionGranted) {
                shouldFetch = true;
            }
        } catch (Throwable e) {
        }
        return shouldFetch;
    }

    protected void connect(Context context) {
        referrerClient = InstallReferrerClient.newBuilder(context).build();
        try {
            referrerClient.startConnection(this);
        } catch (Exception e) {
        }
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        // Details are fetched only for an OK response; other codes and a RemoteException report
        // with null details.
        ReferrerDetails details = null;
        switch (responseCode) {
            case InstallReferrerClient.InstallReferrerResponse.OK:
                try {
                    details = referrerClient.getInstallReferrer();
                } catch (RemoteException e) {
                }
                break;
            default:
                break;
        }
        // The connection is closed before reporting, so each instance serves a single query.
        referrerClient.endConnection();
        reportResult(responseCode, details);
    }
}
