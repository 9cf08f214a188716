/*
 * Builds the referrer request from the device data, the device header, and a table of the trigger
 * type, the checksum and the referrers ReferrerHelper has stored. The request goes to the profile
 * host plus the referrer path.
 */
package org.welmero.request;

import android.content.Context;

import com.flat.builder.FlatBuilder;
import app.model.LargeTableBuilder;
import org.welmero.config.PersistConfig;
import org.welmero.extention.PlanetNeptune;
import org.welmero.extention.ReferrerHelper;

/** Sends the stored referrers and asks the server for this install's referrer and client id. */
public class ReferrerFetchRequest extends BaseRequest {
    private final String type;
    private final String checksum;

    public ReferrerFetchRequest(Context context, String type, String checksum) {
        super(context, "referrer");
        this.type = type;
        this.checksum = checksum;
    }

    /** Root slot 2: table of the trigger type, the install share checksum and the stored referrers. */
    @Override
    public boolean buildRequest(FlatBuilder builder) {
        int plainData = buildDeviceData(builder, buildPublicKey());
        int deviceHeader = buildDeviceHeader(builder);
        String[] referrers = ReferrerHelper.getReferrerList(getContext());
        // A null referrer list is sent as an empty vector.
        int[] offsets = new int[referrers == null ? 0 : referrers.length];
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = builder.createString(referrers[i]);
        }
        int referrerVector = builder.createVectorOfTables(offsets);
        int typeOffset = builder.createString(type);
        int checksumOffset = builder.createString(checksum);
        // Each addOffset names its slot, so adding the fields in reverse order does not change
        // which field gets which value.
        builder.startTable(3);
        builder.addOffset(2, referrerVector, 0);
        builder.addOffset(1, checksumOffset, 0);
        builder.addOffset(0, typeOffset, 0);
        int item = builder.endTable();
        // The item table goes into the root's third argument, where PersistConfigRequest passes 0.
        builder.finish(LargeTableBuilder.buildLargeTable(builder, plainData, deviceHeader, item, 0, 0L));
        return true;
    }

    @Override
    public String getPath() {
        PersistConfig persist = PlanetNeptune.getInstance().getConfig().getPersistConfig();
        // This uses host rather than configHost, unlike the config request.
        return persist.host + persist.referrerPath;
    }
}
