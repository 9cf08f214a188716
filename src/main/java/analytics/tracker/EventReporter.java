/*
 * Sends diagnostic events through the EventLogger named in getService, which is created lazily and
 * then cached. Error-code reports go out only when the debug logger setting is 1 and
 * SamplingUtils.isAllowedBy20 agrees. Request and check-result reports rely on
 * SamplingUtils.isAllowedBy10. Each report fills a Bundle and logs it realtime under a fixed event
 * id.
 */
package analytics.tracker;

import android.os.Bundle;

import app.analytics.util.SamplingUtils;
import app.upload2.ErrorInfo;
import app.upload2.ErrorInfoFactory;
import org.alex.analytics.AnalyticsClient;
import org.alex.analytics.SdkSetting;
import org.alex.analytics.biz.event.log.EventLogger;

public class EventReporter {
    /**
     * Built once by getService; ActivityLifecycleTracker logs its lifecycle events through it as
     * well.
     */
    private static EventLogger service;

    public static EventLogger getService() {
        if (service == null) {
            synchronized (EventReporter.class) {
                if (service == null) {
                    service = AnalyticsClient.getLogger("xAlex");
                }
            }
        }
        return service;
    }

    public static void reportErrorCode(int errorCode) {
        // Read as a long, so only exactly 1 enables reporting, and 0 or any other value disables
        // it.
        long enable = AnalyticsSdk.getLongSetting(SdkSetting.ENABLE_DEBUG_LOGGER);

        if (enable == 1 && SamplingUtils.isAllowedBy20(AnalyticsSdk.getAppContext())) {
            Bundle bundle = new Bundle();
            bundle.putInt("error_code_l", errorCode);
            getService().newEvent().realtime().logEvent(67253109, bundle);
        }
    }

    public static void reportErrorCodeWithBundle(int errorCode, Bundle bundle) {
        long enable = AnalyticsSdk.getLongSetting(SdkSetting.ENABLE_DEBUG_LOGGER);

        if (enable == 1 && SamplingUtils.isAllowedBy20(AnalyticsSdk.getAppContext())) {
            // A null bundle is replaced; a passed bundle is changed in place when the error code
            // is added.
            if (bundle == null) {
                bundle = new Bundle();
            }

            bundle.putInt("error_code_l", errorCode);
            getService().newEvent().realtime().logEvent(67253109, bundle);
        }
    }

    public static void reportRequest(String category, String url, long requestSize, long responseSize, String logId,
                                     String resultCode, long requestWaitTime, long connectTime, long responseTime,
                                     long parseTime, long assembleTime, long totalTime, int requestNetworkType,
                                     long dnsTime, String exceptionInfo) {
        // A category equal to the literal here is always reported, and any other only when
        // sampling allows it.
        if ("".equals(category) || SamplingUtils.isAllowedBy10(AnalyticsSdk.getAppContext())) {
            // ErrorInfoFactory derives the error code and message stored below from the six timing
            // values.
            ErrorInfo errorInfo = ErrorInfoFactory.buildInfo(requestWaitTime, connectTime, responseTime, parseTime, assembleTime, totalTime);
            Bundle bundle = new Bundle();
            bundle.putString("category_s", category);
            bundle.putString("url_s", url);
            bundle.putLong("request_size_l", requestSize);
            bundle.putLong("response_size_l", responseSize);
            bundle.putString("log_id_s", logId);
            bundle.putString("result_code_s", resultCode);

            bundle.putLong("connect_time_l", connectTime);
            bundle.putLong("response_time_l", responseTime);
            bundle.putLong("total_time_l", totalTime);

            bundle.putLong("request_wait_time_l", requestWaitTime);
            bundle.putLong("parse_time_l", parseTime);
            bundle.putLong("assemble_time_l", assembleTime);
            bundle.putLong("error_code_l", errorInfo.getCode());
            bundle.putString("error_info_s", errorInfo.getMessage());
            bundle.putInt("request_network_type_l", requestNetworkType);
            bundle.putLong("dns_time_l", dnsTime);
            bundle.putString("exception_info_s", exceptionInfo);

            getService().newEvent().realtime().logEvent(67283317, bundle);
        }
    }

    public static void reportCheckResult(String eventId, String attrKey, String errorType, String errorInfo, String checkType) {

        // Sampled like reportRequest, but without the category bypass.
        if (SamplingUtils.isAllowedBy10(AnalyticsSdk.getAppContext())) {
            Bundle bundle = new Bundle();
            bundle.putString("event_id_s", eventId);
            bundle.putString("attr_key_s", attrKey);
            bundle.putString("error_type_s", errorType);
            bundle.putString("error_info_s", errorInfo);
            bundle.putString("check_type_s", checkType);

            getService().newEvent().realtime().logEvent(67276405, bundle);
        }
    }
}
