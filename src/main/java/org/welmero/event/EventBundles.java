/*
 * Builds Android Bundles for analytics events, one static factory per scenario, each returning a
 * fresh Bundle and sharing no state. Key suffixes follow a type rule: "_s" keys hold strings and
 * "_l" keys hold numbers put as long or int, so codes and ids that are wanted as text are
 * converted to strings first. Several builders set action_s to "start" or "end", so paired events
 * use the same keys.
 */
package org.welmero.event;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.welmero.model.PreRequest;

/**
 * 创建各场景下需要上传的Bundle
 * <p/>
 */
public class EventBundles {
    public static Bundle buildReferrerResult(final int resultCode, final String referString,
                                              final long clickTime, final long beginTime) {
        Bundle bundle = new Bundle();
        // Concatenating with an empty string turns the int code into text, as String.valueOf does
        // in the other builders; 0 becomes "0".
        bundle.putString("result_code_s", "" + resultCode);
        bundle.putString("referrer_data_s", referString);
        bundle.putLong("referrer_click_ts_l", clickTime);
        bundle.putLong("install_begin_ts_l", beginTime);
        return bundle;
    }


    /**
     * Uses the same action_s, type_s, from_source_s, id_s and ref_url_s keys as buildInstallStart,
     * with "end" instead of "start" and a result code added; the long install id is sent as text.
     */
    public static Bundle buildInstallEnd(final long installId, final String type,
                                         final String fromSource, final String refUrl,
                                         final int resultCode) {
        Bundle bundle = new Bundle();
        bundle.putString("action_s", "end");
        bundle.putString("type_s", type);
        bundle.putString("from_source_s", fromSource);
        bundle.putString("id_s", String.valueOf(installId));
        bundle.putString("ref_url_s", refUrl);
        bundle.putString("result_code_s", String.valueOf(resultCode));
        return bundle;
    }

    /**
     * 构造名称的Bundle
     *
     * @param name 名称
     * @return 构造好的Bundle
     */
    public static Bundle buildName(String name) {
        Bundle bundle = new Bundle();
        bundle.putString("name_s", name);
        return bundle;
    }

    /**
     * Install id and version code are stored as strings, so a version code of 42 becomes "42"
     * rather than a numeric value.
     */
    public static Bundle buildInstallStart(final long installId, final String type,
                                           final String fromSource, final String downloadLocation,
                                           final int versionCode, final String packageName, final String refUrl) {
        Bundle bundle = new Bundle();
        bundle.putString("action_s", "start");
        bundle.putString("type_s", type);
        bundle.putString("from_source_s", fromSource);
        bundle.putString("id_s", String.valueOf(installId));
        bundle.putString("ref_url_s", refUrl);
        bundle.putString("download_location_s", downloadLocation);
        bundle.putString("version_code_s", String.valueOf(versionCode));
        bundle.putString("package_name_s", packageName);
        return bundle;
    }

    public static Bundle buildStart(String type) {
        Bundle eventBundle = new Bundle();
        eventBundle.putString("action_s", "start");
        eventBundle.putString("type_s", type);
        return eventBundle;
    }

    /**
     * Counts are put with putInt even though their keys end in _l, so getInt, not getLong, reads
     * them back; the boolean becomes 1 or 0 in can_updated_l, and duration stays a long.
     */
    public static Bundle buildEnd(String type, int resultCode, long duration, int okApkCount, boolean updated, int okFileCount) {
        Bundle eventBundle = new Bundle();
        eventBundle.putString("action_s", "end");
        eventBundle.putString("type_s", type);
        eventBundle.putString("result_code_s", String.valueOf(resultCode));
        eventBundle.putLong("take_l", duration);
        eventBundle.putInt("apk_count_l", okApkCount);
        eventBundle.putInt("file_count_l", okFileCount);
        eventBundle.putInt("can_updated_l", updated ? 1 : 0);
        return eventBundle;
    }

    /**
     * Only one updated key and value are carried, alongside the count of updated keys; nothing
     * here checks that the two agree.
     */
    public static Bundle buildConfigEnd(String fromSource, long take, int result, int moduleCount, String moduleVersions, int updateKeyCount,
                                        String updatedKey, String updateValue) {
        Bundle bundle = new Bundle();
        bundle.putString("action_s", "end");
        bundle.putString("from_source_s", fromSource);
        bundle.putLong("take_l", take);
        bundle.putString("result_code_s", String.valueOf(result));
        bundle.putInt("module_count_l", moduleCount);
        bundle.putString("module_versions_s", moduleVersions);
        bundle.putInt("key_count_l", updateKeyCount);
        bundle.putString("config_key_s", updatedKey);
        bundle.putString("config_value_s", updateValue);

        return bundle;
    }


    /**
     * 创建referrer类事件的Bundle
     *
     * @param referrer       字段
     * @param channel        渠道
     * @param subChannel     子渠道
     * @param permissionCode 权限码
     * @return 当前的Bundle
     */
    public static Bundle buildReferrer(String referrer, String channel,
                                       String subChannel, int permissionCode) {
        Bundle referrerBundle = new Bundle();
        referrerBundle.putString("referrer_channel_s", channel);
        referrerBundle.putString("referrer_sub_channel_s", subChannel);
        referrerBundle.putString("referrer_data_s", referrer);
        // The int permission code is widened to long for this _l key.
        referrerBundle.putLong("permission_code_l", permissionCode);

        return referrerBundle;
    }

    /**
     * action_s holds the caller's install type instead of a fixed start or end, and the int
     * current version is widened to long to match the previous version.
     */
    public static Bundle buildUpdate(String installType, String currentChannel, String installSource, long previousVersion, int currentVersion, String packageName) {
        Bundle updateBundle = new Bundle();
        updateBundle.putString("action_s", installType);
        updateBundle.putString("default_apk_channel_s", currentChannel);
        updateBundle.putString("install_source_s", installSource);
        updateBundle.putLong("last_version_code_l", previousVersion);
        updateBundle.putLong("cur_version_code_l", currentVersion);
        updateBundle.putString("package_name_s", packageName);
        return updateBundle;
    }

    /**
     * Joins module tags with '|' after sorting a copy by String.compareTo, so the caller's list
     * keeps its order; e.g. tags b, a, c give "a|b|c" with module_count_l 3. The list and every
     * tag must be non-null, or size or the sort throws.
     */
    public static Bundle buildModulesStart(String fromSource, List<PreRequest> modules) {
        Bundle modulesStartData = new Bundle();
        modulesStartData.putString("action_s", "start");
        modulesStartData.putString("from_source_s", fromSource);
        modulesStartData.putInt("module_count_l", modules.size());
        StringBuilder moduleNames = new StringBuilder();
        List<PreRequest> orderedModules = new ArrayList<>(modules);
        Collections.sort(orderedModules, new Comparator<PreRequest>() {
            @Override
            public int compare(PreRequest lhs, PreRequest rhs) {
                return lhs.tag.compareTo(rhs.tag);
            }
        });
        for (PreRequest module : orderedModules) {
            moduleNames.append(module.tag)
                    .append('|');
        }
        // Strips the trailing '|' the loop leaves; an empty list skips this, since deleteCharAt on
        // an empty builder throws, and module_names_s is then an empty string.
        if (modules.size() > 0) {
            moduleNames.deleteCharAt(moduleNames.length() - 1);
        }
        modulesStartData.putString("module_names_s", moduleNames.toString());

        return modulesStartData;
    }
}
