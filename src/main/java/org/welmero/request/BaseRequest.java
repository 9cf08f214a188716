package org.welmero.request;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Random;

import com.flat.builder.FlatBuilder;
import core.backup.BackupConfig;
import core.plus.PlusConfig;
import org.bridevo.io.FileLoader;
import org.bridevo.prefs.ChannelManager;
import org.lausanne.Lausanne;
import org.net.upload.DeviceRequest;
import org.net.upload.SecretKey;
import org.welmero.NeptuneConfig;
import org.welmero.extention.PlanetNeptune;

public abstract class BaseRequest extends DeviceRequest {

    protected long lastRequestTime;

    public BaseRequest(Context context, String name) {
        super(context, name);
    }

    @Override
    public List<String> getAddresses(Context context) {
        return ChannelManager.getTags(context);
    }

    /**
     * Only stores the current time in whole seconds; the builder and string arguments are not
     * used.
     */
    protected void recordRequestTime(FlatBuilder builder, String str) {
        lastRequestTime = System.currentTimeMillis() / 1000;
    }

    @Override
    public byte[] getSignature() {
        return Lausanne.getInstance().getSignatureHash();
    }

    /**
     * Falls back to fallbackId() when the stored token is empty, which gives null here unless a
     * subclass overrides it.
     */
    @Override
    public String getImei(Context context) {
        String result = ChannelManager.getToken(context);
        if (TextUtils.isEmpty(result))
            result = fallbackId();
        return result;
    }

    @Override
    public String getDeviceId(Context context) {
        return ChannelManager.getChannelId(context);
    }

    @Override
    public String getOperator(Context context) {
        return ChannelManager.getClientId(context);
    }

    @Override
    public String getModel() {
        return PlanetNeptune.getInstance().getConfig().getDefaultTag();
    }

    @Override
    protected boolean shouldSkip() {
        return PlanetNeptune.getInstance().getConfig().shouldSkipInit();
    }

    @Override
    public String getVersion() {
        return PlanetNeptune.getInstance().getConfig().getPackageFilter();
    }

    @Override
    public byte getType() {
        return 5;
    }

    protected String fallbackId() {
        return null;
    }

    /**
     * Builds an id from the current time XOR-ed with a random byte, followed by
     * the hex count (at most 15) of its lowercase letters.
     */
    protected String generateRandomId() {
        // The random seed comes from the same millisecond as the XOR-ed digits, so equal times
        // give equal ids.
        long now = System.currentTimeMillis();
        byte[] datas = String.valueOf(now).getBytes();
        // The seed is below 128, so the XOR changes only the low seven bits and the appended seed
        // byte stays non-negative.
        int seed = new Random(now).nextInt(128);
        for (int i = 0; i < datas.length; i++) {
            datas[i] ^= seed;
        }

        byte[] buffers = new byte[datas.length + 1];
        System.arraycopy(datas, 0, buffers, 0, datas.length);
        buffers[buffers.length - 1] = (byte) seed;

        String result = Base64.encodeToString(buffers, Base64.NO_PADDING | Base64.NO_WRAP);
        int len = result.length();
        int counter = 0;
        for (int i = 0; i < len; i++) {
            char ch = result.charAt(i);
            // Counts the characters 'a' to 'z' (codes 97 to 122).
            if (ch > 96 && ch < 123) {
                counter++;
            }
        }

        // Capping at 15 keeps the suffix one hex digit; a count of 12 appends "c".
        if (counter > 15) {
            counter = 15;
        }
        result += String.format("%x", counter);
        return result;
    }

    protected PlusConfig loadPlusConfig() {
        ByteBuffer buffer = FileLoader.readFile(getContext(), "neptune_plus.p2");
        if (buffer != null) {
            return PlusConfig.getRootAs(buffer);
        }
        return null;
    }

    protected BackupConfig loadBackupConfig() {
        ByteBuffer buffer = FileLoader.readFile(getContext(), "neptune_backup.p2");
        if (buffer != null) {
            return BackupConfig.getRootAs(buffer);
        }
        return null;
    }

    /**
     * Prefers the public key from the plus config file and otherwise uses the built-in Base64 key.
     */
    protected SecretKey buildPublicKey() {
        String key;
        PlusConfig config = loadPlusConfig();
        if (config != null) {
            key = config.getPublicKey();
        } else {
            // without a plus config the built-in key is used
            NeptuneConfig neptuneConfig = PlanetNeptune.getInstance().getConfig();
            // The return value of this call is not used.
            neptuneConfig.getPersistConfig();
            key = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC0LRlZ4Mu509DYALAmq8raPuaO3968hrw9ydHrl1OIRUmGN/5Wihe/1F0j/l83YnUQNlBXOdyFTw4aJS7pO7npZ7K6uBh8SMpQWH4ZrVatSKMk2KcuqqfHXwEcdxVwp42Clvr9cSml+QR/MJSoey1wbHoEFEvhZWD8TI3hoXlsgQIDAQAB";
        }
        byte[] keys = Base64.decode(key, Base64.NO_WRAP);
        return new SecretKey((byte) 1, keys);
    }
}
