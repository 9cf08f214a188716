/*
 * Classifies the current connection as a one-byte code: -1 for no network, 9 for Wi-Fi, 8 for
 * Wi-Fi on one of two fixed IPv4 prefixes, and 2, 3, 4 or 0 from the cellular radio type.
 * getAddressType and getConnectionType share isWifiConnected and getMobileType. Only
 * getConnectionType first checks for an active network, and only getAddressType checks the address
 * prefix.
 */
package org.b.identity.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.net.Inet4Address;
import java.net.InetAddress;

import org.toolkit.identity.util.ServiceUtils;

public class NetworkTypeUtil {

    /**
     * Without Wi-Fi the address is ignored and the result falls through to the radio type, so this
     * can return 0 but never -1.
     */
    public static byte getAddressType(Context context, InetAddress address) {
        if (isWifiConnected(context)) {
            if (isHotspotAddress(context, address)) {
                return 8;
            }

            return 9;
        }

        return getMobileType(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager manager =
                    (ConnectivityManager) ServiceUtils.getSystemService(context, Context.CONNECTIVITY_SERVICE);
            // Any active network counts as available; exceptions, including the one a null manager
            // raises here, yield false.
            return manager.getActiveNetworkInfo() != null;
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectionManager =
                (ConnectivityManager) ServiceUtils.getSystemService(context, Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        // A null manager or a failing lookup leaves networkInfo null, so the method returns false
        // rather than throwing.
        try {
            networkInfo = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        } catch (Exception ignored) {

        }
        return networkInfo != null && networkInfo.isConnected();
    }

    private static boolean isHotspotAddress(Context context, InetAddress address) {
        if (address instanceof Inet4Address) {
            String addr = ((Inet4Address) address).getHostAddress();
            return addr.startsWith("192.168.43.") || addr.startsWith("172.20.10.");
        }

        return false;
    }

    public static byte getConnectionType(Context context) {
        if (!isNetworkAvailable(context)) {
            // -1 keeps the no-network case apart from an unlisted radio type, which is 0.
            return -1;
        }

        if (isWifiConnected(context)) {
            return 9;
        }

        return getMobileType(context);
    }

    private static byte getMobileType(Context context) {
        // Stays 0 when the telephony service is missing or the radio type is any value not listed
        // below.
        byte result = 0;
        TelephonyManager telephonyManager =
                (TelephonyManager) ServiceUtils.getSystemService(context,
                        Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            switch (telephonyManager.getNetworkType()) {

                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GSM: // GSM
                case TelephonyManager.NETWORK_TYPE_IDEN: // iDen
                    result = 2;
                    break;
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                    result = 3;
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    result = 4;
                    break;
                default:
                    break;
            }
        }
        return result;
    }

}
