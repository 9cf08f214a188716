package org.alex.analytics;

/** Parameter keys of the events an app logs. */
public class BaseTarget {
    public static final String EVENT_PARAM_NAME = "name_s";
    public static final String EVENT_PARAM_TYPE = "type_s";
    public static final String EVENT_PARAM_FLAG = "flag_s";
    public static final String EVENT_PARAM_PACKAGE = "package_s";
}
