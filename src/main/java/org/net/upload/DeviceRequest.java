/*
 * Base for requests that describe this device and app to the server. Each piece is written into a
 * FlatBuilder as a table, and the table's offset is returned for the caller to place in its root
 * table. buildDeviceData pulls its values from overridable getters, most of which return null or
 * an empty list here, so subclasses decide what gets filled in. buildDeviceHeader writes the
 * request name, its type, the package, the secret from setSecret and the app version code.
 */
package org.net.upload;

import android.content.Context;
import android.os.Build;

import java.util.Collections;
import java.util.List;

import com.flat.builder.FlatBuilder;
import org.base.identity.utils.PackageUtils;

/** A request that carries this device's data and a header naming the request and the app. */
public abstract class DeviceRequest extends Request {
    private final Context context;
    private final String name;
    /**
     * Not final, and null until setSecret is called; buildDeviceHeader writes whatever it holds
     * when the header is built.
     */
    private String secret;
    /** The language id sent with the device data. */
    public String languageId;

    public DeviceRequest(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    public Context getContext() {
        return context;
    }

    public String getName() {
        return name;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public List<String> getAddresses(Context context) {
        return Collections.emptyList();
    }

    /** The app's signature bytes sent with the device data. */
    public byte[] getSignature() {
        return null;
    }

    public String getImei(Context context) {
        return null;
    }

    public String getDeviceId(Context context) {
        return null;
    }

    public String getOperator(Context context) {
        return null;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getVersion() {
        return null;
    }

    /** Table: imei, device id, operator, model, version, language, addresses, signature, key type. */
    protected int buildDeviceData(FlatBuilder builder, SecretKey key) {
        // Every string and vector is created before startTable, so the table stores only offsets
        // of objects already in the builder.
        List<String> addresses = getAddresses(context);
        int[] addressOffsets = new int[addresses.size()];
        for (int i = 0; i < addressOffsets.length; i++) {
            addressOffsets[i] = builder.createString(addresses.get(i));
        }
        int addressVector = builder.createVectorOfTables(addressOffsets);
        byte[] signature = getSignature();
        // A missing signature leaves offset 0, which is the same value addOffset gets as its
        // default for slot 7.
        int signatureVector = signature == null ? 0 : builder.createByteVector(signature);
        int imei = builder.createString(getImei(context));
        int deviceId = builder.createString(getDeviceId(context));
        int operator = builder.createString(getOperator(context));
        int model = builder.createString(getModel());
        int version = builder.createString(getVersion());
        int language = builder.createString(languageId);
        builder.startTable(9);
        builder.addOffset(0, imei, 0);
        builder.addOffset(1, deviceId, 0);
        builder.addOffset(2, operator, 0);
        builder.addOffset(3, model, 0);
        builder.addOffset(4, version, 0);
        builder.addOffset(5, language, 0);
        builder.addOffset(6, addressVector, 0);
        builder.addOffset(7, signatureVector, 0);
        // Only the key's type byte is written, 0 when there is no key; the key bytes are not part
        // of this table.
        builder.addByte(8, key == null ? 0 : key.type, 0);
        return builder.endTable();
    }

    /** Table: request name, request type, package name, secret, version code. */
    protected int buildDeviceHeader(FlatBuilder builder) {
        int requestName = builder.createString(name);
        int packageName = builder.createString(context.getPackageName());
        int secretValue = builder.createString(secret);
        builder.startTable(5);
        builder.addOffset(0, requestName, 0);
        // This is 0 unless the subclass overrides Request.getType.
        builder.addByte(1, getType(), 0);
        builder.addOffset(2, packageName, 0);
        builder.addOffset(3, secretValue, 0);
        builder.addInt(4, PackageUtils.getVersionCode(context), 0);
        return builder.endTable();
    }
}
