/*
 * Constant keys that the SDK's own events put in their parameter bundles. The suffix is part of
 * each key, so callers must use these constants exactly as written.
 */
package app.analytics.params;

/** Parameter keys of the SDK's own events. */
public class EventParamKeys {
    public static final String EVENT_PARAM_ERROR_CODE = "error_code_l";
    public static final String EVENT_PARAM_NAME = "name_s";
    public static final String EVENT_PARAM_DURATION = "duration_l";
    public static final String EVENT_PARAM_EVENT_NAME = "event_name_s";
    public static final String EVENT_PARAM_EVENT_COUNT = "event_count_l";
}
