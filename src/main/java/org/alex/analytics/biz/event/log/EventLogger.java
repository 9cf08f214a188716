/*
 * Sends one module's events to the analytics service over binder. Each log call goes through an
 * EventBuilder. The builder copies the caller's bundle, adds its session markers and the logger's
 * current session, then calls trackUrgentEvent or trackEvent with the current time and the
 * service's upload type. If the service is missing or a remote call fails, the event is dropped
 * silently.
 */
package org.alex.analytics.biz.event.log;

import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import analytics.tracker.AnalyticsSdk;
import analytics.tracker.EventReporter;
import org.alex.analytics.IAnalyticsService;
import org.alex.analytics.biz.core.domain.AppEvent;

/** Logs the events of one module (its name) to the analytics service. */
public class EventLogger {
    private final String name;
    /**
     * This is volatile because updateSession and logging may run on different threads; the empty
     * default means no session_s is added.
     */
    private volatile String session = "";

    public EventLogger(String name) {
        this.name = name;
    }

    public EventBuilder newEvent() {
        return new EventBuilder();
    }

    /**
     * A null bundle becomes an empty one in the builder.
     */
    public void logEvent(int eventId) {
        logEvent(eventId, null);
    }

    public void logEvent(int eventId, Bundle params) {
        newEvent().logEvent(eventId, params);
    }

    public void reportErrorCode(int eventId) {
        logEvent(eventId);
    }

    public void reportErrorCodeWithBundle(int eventId, Bundle params) {
        logEvent(eventId, params);
    }

    /** Counts the event by name instead of logging it; the counts are reported later. */
    public void countEvent(String eventName) {
        try {
            // If the service is not available, the count is dropped without an error.
            final IAnalyticsService service = AnalyticsSdk.getRemoteService(AnalyticsSdk.getAppContext());
            if (service != null) {
                service.countEvent(eventName);
            }
        } catch (RemoteException ignore) {
        }
    }

    /** Names the session that later events of this logger carry as "session_s"; empty for none. */
    public void updateSession(String session) {
        this.session = session;
    }

    /** The SDK's own logger. */
    public EventLogger getInnerReporter() {
        // This returns the SDK's shared logger, not this instance.
        return EventReporter.getService();
    }

    public EventLogger getLogger() {
        return this;
    }

    public EventLogger getBridge() {
        return this;
    }

    public EventLogger getService() {
        return this;
    }

    /**
     * This is an inner class, so it reads the logger's name and its session at log time, not at
     * build time.
     */
    public class EventBuilder {
        private boolean realtime;
        private int flags;
        /**
         * Flags and extras belong to the builder and persist, so reusing a builder for a second
         * event sends the same markers again.
         */
        private final Bundle extras = new Bundle();

        /** Uploaded at once, outside the normal upload rule. */
        public EventBuilder realtime() {
            realtime = true;
            return this;
        }

        /** Uploaded after the upload delay. */
        public EventBuilder delayed() {
            flags |= AppEvent.FLAG_DELAYED;
            return this;
        }

        public EventBuilder startSession(String id) {
            extras.putString("session_start_s", id);
            return this;
        }

        public EventBuilder endSession(String id) {
            extras.putString("session_end_s", id);
            return this;
        }

        public void logEvent(int eventId, Bundle params) {
            // The copy leaves the caller's bundle unchanged.
            Bundle bundle = params == null ? new Bundle() : new Bundle(params);
            // Extras are applied after the params, and the session last. So if params has
            // session_s "a" and the logger's session is "b", the event carries "b".
            bundle.putAll(extras);
            if (!TextUtils.isEmpty(session)) {
                bundle.putString("session_s", session);
            }
            try {
                final IAnalyticsService service = AnalyticsSdk.getRemoteService(AnalyticsSdk.getAppContext());
                if (service == null) {
                    return;
                }
                // The timestamp is taken in the caller's process before the remote calls.
                long now = System.currentTimeMillis();
                if (realtime) {
                    // The upload type is fetched from the service for every event rather than
                    // cached.
                    service.trackUrgentEvent(name, eventId, bundle, flags, service.getUploadType(), now, false, true);
                } else {
                    service.trackEvent(name, eventId, bundle, flags, service.getUploadType(), now, false, true);
                }
            } catch (RemoteException ignore) {
            }
        }
    }
}
