package org.welmero.receiver;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import d.a.a_2;
import d.a.c_2;
import d.a.d_2;

import org.base.identity.util.PermissionUtils;
import org.welmero.event.AnalyticsReporter;
import org.welmero.event.EventBundles;
import org.welmero.extention.PrefHelper;

public class InstallReferrerFetcher implements c_2 {
    private static d_2 referrerDetails;
    private a_2 referrerClient;

    private void reportResult(int responseCode, d_2 details) {
        String referrer = "";
        long clickTime = 0;
        long installTime = 0;
        if (null != details) {
            referrer = details.a();
            clickTime = details.b();
            installTime = details.c();
            referrerDetails = details;
        }
        AnalyticsReporter.sendEvent(67285621, EventBundles.buildReferrerResult(responseCode, referrer, clickTime, installTime), false);
    }


    public static d_2 getReferrerDetails() {
        return referrerDetails;
    }

    public static void fetchIfNeeded(Context context) {
        if (shouldFetch(context)) {
            new InstallReferrerFetcher().connect(context);
        }
    }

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
            Class.forName("d.a.a_2");
            boolean permissionGranted = PermissionUtils.checkPermission(context, "com.google.android.finsky.permission.BIND_GET_INSTALL_REFERRER_SERVICE") == PackageManager.PERMISSION_GRANTED;
            if (permissionGranted) {
                shouldFetch = true;
            }
        } catch (Throwable e) {
        }
        return shouldFetch;
    }

    protected void connect(Context context) {
        referrerClient = a_2.a(context).a();
        try {
            referrerClient.a(this);
        } catch (Exception e) {
        }
    }

    @Override
    public void a() {
    }

    @Override
    public void a(int responseCode) {
        d_2 details = null;
        switch (responseCode) {
            case 0:
                try {
                    details = referrerClient.b();
                } catch (RemoteException e) {
                }
                break;
            default:
                break;
        }
        referrerClient.a();
        reportResult(responseCode, details);
    }
}
