/*
 * Sends numbered analytics events through the backup profile in PlanetNeptune's config, optionally
 * gated by ReportLimiter with a limit read from remote config that defaults to 10. sendEvent tags
 * events with the "neptune" source, and any event is dropped when no backup profile is set.
 */
package org.welmero.event;

import android.os.Bundle;

import org.welmero.RemoteConfigAccess;
import org.welmero.extention.PlanetNeptune;
import org.shared.identity.core.ReportLimiter;

/**
 * 业务统计服务器埋点上报处理
 * <p/>
 */
public final class AnalyticsReporter {
    public static void sendEvent(int eventId, Bundle bundle, boolean limited) {
        sendEventWithSource(eventId, "neptune", bundle, limited);
    }

    public static void sendEventWithSource(int eventId, String id, Bundle bundle, boolean limited) {
        if (limited) {
            int limit = RemoteConfigAccess.getIntConfig("yGMhWU0", 10);
            if (!ReportLimiter.isAllowed(PlanetNeptune.getContext(), limit)) {
                return;
            }
        }
        PlanetNeptune extension = PlanetNeptune.getInstance();
        final BackupProfile backupProfile = extension.getConfig().getBackupProfile();
        if (null != backupProfile) {
            backupProfile.logEvent(eventId, id, bundle);
        }
    }

}
