package org.lausanne;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

/** The SHA-256 hash of the app's signing certificate, sent with every request. */
public class Lausanne {
    private static final Lausanne instance = new Lausanne();
    private byte[] signatureHash = new byte[0];
    private boolean initialized;

    public static Lausanne getInstance() {
        return instance;
    }

    /** Computes the hash once; the app and the library both call this at start. */
    @SuppressWarnings("deprecation")
    public static synchronized void init(Context context) {
        if (instance.initialized) {
            return;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (Signature signature : info.signatures) {
                digest.update(signature.toByteArray());
            }
            instance.signatureHash = digest.digest();
            instance.initialized = true;
        } catch (Exception ignored) {
        }
    }

    public byte[] getSignatureHash() {
        return signatureHash;
    }
}
