package org.welmero.request;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import http.Headers;

import java.io.IOException;
import java.util.List;
import java.util.zip.CRC32;

import com.flat.builder.FlatBuilder;
import core.backup.BackupConfig;
import core.plus.PlusConfig;
import app.model.IntVectorBuilder;
import app.model.LargeTableBuilder;
import app.model.SmallTableBuilder;
import org.base.identity.utils.PackageUtils;
import org.bridevo.prefs.RemotePrefs;
import org.welmero.DebugConfig;
import org.welmero.NeptuneConfig;
import org.welmero.extention.PlanetNeptune;
import org.welmero.model.PreRequest;
import org.welmero.config.PersistConfig;
import org.welmero.referrer.RandomHelper;
import stream.BodyWriter;

@SuppressLint("LongLogTag")
public class ProfileUpdateRequest extends BaseRequest {

    private List<PreRequest> items;

    public ProfileUpdateRequest(Context context, List<PreRequest> items) {
        super(context, "core");
        this.items = items;
    }

    private static String stripHttp(String host) {
        if (TextUtils.isEmpty(host)) {
            return "";
        }
        return host.replace("http://", "");
    }

    /**
     * The host header is added only while the network settings report enabled.
     */
    @Override
    public void addHeaders(Headers.Builder builder) {
        PlanetNeptune instance = PlanetNeptune.getInstance();
        PersistConfig persistConfig;
        if (instance.getSettings().isEnabled()) {
            persistConfig = instance.getConfig().getPersistConfig();
            builder.add("host", stripHttp(persistConfig.host));
        }
    }

    @Override
    public boolean buildRequest(FlatBuilder builder) {
        if (DebugConfig.debug) {
            Log.i("UPM", "start request update profile");
        }

        // The device data and header are built before the strings and vectors that the root table
        // refers to.
        int plainData = buildDeviceData(builder, buildPublicKey());
        int deviceHeader = buildDeviceHeader(builder);

        String auth = RemotePrefs.getString(getContext(), "neptune", "rc_token", null);

        int[] itemArr = new int[items.size()];
        for (int i = 0; i < itemArr.length; i++) {
            PreRequest item = items.get(i);
            itemArr[i] = SmallTableBuilder.buildSmallTable(builder, builder.createString(item.tag), item.last);
        }

        // An empty item list is written as offset 0, meaning the vector is absent.
        int itemList = itemArr.length > 0 ? IntVectorBuilder.createIntVector(builder, itemArr) : 0;
        int dataItem = IntVectorBuilder.buildTable(builder, builder.createString(auth), itemList);
        int root = LargeTableBuilder.buildLargeTable(builder, plainData, deviceHeader, 0, dataItem, 0L);

        builder.finish(root);

        recordRequestTime(builder, items.toString());

        return true;
    }

    /**
     * With a plus config, the enabled setting picks a random backup segment; otherwise the prefix
     * is used, randomized when the repeat count exceeds 1. Without a plus config the persisted
     * host and suffix are used.
     */
    @Override
    public String getPath() {
        PlusConfig plusConfig = loadPlusConfig();

        if (plusConfig != null) {
            String path = plusConfig.getPrefix();
            int repeat = plusConfig.getRepeatCount();
            if (PlanetNeptune.getInstance().getSettings().isEnabled()) {
                // This path assumes the backup file exists, as a null backup config is not
                // checked.
                BackupConfig backupConfig = loadBackupConfig();
                return backupConfig.getSegment(RandomHelper.nextRandom(3, 0)) + plusConfig.getSuffix();
            }
            String suffix = plusConfig.getSuffix();
            if (repeat > 1) {
                path = RandomHelper.formatRandom(path, repeat);
            }
            return path + suffix;
        }

        NeptuneConfig config = PlanetNeptune.getInstance().getConfig();
        PersistConfig persist = config.getPersistConfig();
        String host = RandomHelper.formatRandom(persist.host, 1);
        String suffix = persist.suffix;
        return host + suffix;
    }

    @Override
    public void writeBody(BodyWriter writer) {
        try {
            CRC32 checksum = new CRC32();
            checksum.update(getContext().getPackageName().getBytes());
            // The CRC32 of the package name is written as a signed int, so values of 2^31 or more
            // come out negative.
            writer.writeInt((int) checksum.getValue());
            writer.writeInt(PackageUtils.getVersionCode(getContext()));
        } catch (IOException ignored) {
        }
    }

    @Override
    public byte getType() {
        return 6;
    }

    @Override
    public byte getCompressionType() {
        return 91;
    }

    @Override
    protected String fallbackId() {
        return generateRandomId();
    }
}
