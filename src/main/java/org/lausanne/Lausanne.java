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

    public static Lausanne getInstance() {
        return instance;
    }

    @SuppressWarnings("deprecation")
    public static void init(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (Signature signature : info.signatures) {
                digest.update(signature.toByteArray());
            }
            instance.signatureHash = digest.digest();
        } catch (Exception ignored) {
        }
    }

    public byte[] getSignatureHash() {
        return signatureHash;
    }
}
