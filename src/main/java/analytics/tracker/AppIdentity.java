/*
 * Lazily loads four identity strings for the app from a config entry, read through ConfigReader
 * and parsed as a StringTable, and caches them in one process-wide instance. Each string falls
 * back to its own default when the entry is missing or that field is empty. The context given to
 * the first getter builds the instance, and later contexts are ignored.
 */
package analytics.tracker;

import android.content.Context;
import android.text.TextUtils;

import java.nio.ByteBuffer;

import app.table.StringTable;
import org.bridevo.config.ConfigReader;
import org.shared.identity.util.Codec;

public class AppIdentity {
    private static final String configKey = Codec.decode(new byte[]{});

    private static final String defaultAppId = Codec.decode(new byte[]{});
    private static final String defaultChannelId = Codec.decode(new byte[]{});
    private static final String defaultSourceId = Codec.decode(new byte[]{});
    private static final String defaultRegionId = Codec.decode(new byte[]{});

    private static AppIdentity instance;

    private final String appId;
    private final String channelId;
    private final String sourceId;
    private final String regionId;

    private AppIdentity(Context context) {
        // A null buffer leaves all four values null, so each takes its default below.
        ByteBuffer buffer = ConfigReader.read(context, configKey);
        String appId, channelId, sourceId, regionId;
        if (buffer != null) {
            // The table's name, title, description and url fields supply the app, channel, source
            // and region ids in that order.
            StringTable table = StringTable.parse(buffer);
            appId = table.getName();
            channelId = table.getTitle();
            sourceId = table.getDescription();
            regionId = table.getUrl();
        } else {
            appId = null;
            channelId = null;
            sourceId = null;
            regionId = null;
        }
        this.appId = TextUtils.isEmpty(appId) ? defaultAppId : appId;
        this.channelId = TextUtils.isEmpty(channelId) ? defaultChannelId : channelId;
        this.sourceId = TextUtils.isEmpty(sourceId) ? defaultSourceId : sourceId;
        this.regionId = TextUtils.isEmpty(regionId) ? defaultRegionId : regionId;
    }
    /**
     * Double-checked creation under the class lock; the first caller's context builds the only
     * instance.
     */
    private static AppIdentity getInstance(Context context) {
        if (instance == null) {
            synchronized (AppIdentity.class) {
                if (instance == null) {
                    instance = new AppIdentity(context);
                }
            }
        }
        return instance;
    }
    public static String getAppId(Context context) {
        return getInstance(context).appId;
    }
    public static String getChannelId(Context context) {
        return getInstance(context).channelId;
    }
    public static String getSourceId(Context context) {
        return getInstance(context).sourceId;
    }
    public static String getRegionId(Context context) {
        return getInstance(context).regionId;
    }
}
