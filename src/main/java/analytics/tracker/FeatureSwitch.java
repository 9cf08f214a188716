/*
 * Reads an on/off flag once from a config entry parsed as an IntTable and caches it in one lazily
 * built instance. A missing entry or any non-zero value means enabled.
 */
package analytics.tracker;

import android.content.Context;

import java.nio.ByteBuffer;

import app.table.IntTable;
import org.bridevo.config.ConfigReader;
import org.shared.identity.util.Codec;

public class FeatureSwitch {
    private static final String configKey = Codec.decode(new byte[]{});
    private static FeatureSwitch instance;

    private int enabledFlag = 1;

    private FeatureSwitch(Context context) {
        ByteBuffer buffer = ConfigReader.read(context, configKey);
        enabledFlag = buffer != null ? IntTable.parse(buffer).getValue() : 1;
    }

    private static FeatureSwitch getInstance(Context context) {
        if (instance == null) {
            synchronized (FeatureSwitch.class) {
                if (instance == null) {
                    instance = new FeatureSwitch(context);
                }
            }
        }
        return instance;
    }
    public static boolean isEnabled() {
        // The first call builds the instance with AnalyticsSdk's current context, which is null
        // before AnalyticsSdk.init.
        return getInstance(AnalyticsSdk.getAppContext()).enabledFlag != 0;
    }
}
