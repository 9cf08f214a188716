/*
 * Builds the config request from the device data, keyed by buildPublicKey, and the device header,
 * leaving the other root slots at 0. It sends the request to the config host plus the config path.
 */
package org.welmero.request;

import android.content.Context;

import com.flat.builder.FlatBuilder;
import app.model.LargeTableBuilder;
import org.welmero.config.PersistConfig;
import org.welmero.extention.PlanetNeptune;

/** Asks the config server for this app's settings. */
public class PersistConfigRequest extends BaseRequest {
    public PersistConfigRequest(Context context) {
        super(context, "config");
    }

    @Override
    public boolean buildRequest(FlatBuilder builder) {
        int plainData = buildDeviceData(builder, buildPublicKey());
        int deviceHeader = buildDeviceHeader(builder);
        builder.finish(LargeTableBuilder.buildLargeTable(builder, plainData, deviceHeader, 0, 0, 0L));
        return true;
    }

    @Override
    public String getPath() {
        PersistConfig persist = PlanetNeptune.getInstance().getConfig().getPersistConfig();
        // The two parts are joined as they are, so any separator between host and path has to come
        // from one of them.
        return persist.configHost + persist.configPath;
    }
}
