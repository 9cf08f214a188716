package org.welmero.extention;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import org.bridevo.prefs.ChannelManager;
import org.welmero.event.AnalyticsReporter;
import org.welmero.event.EventBundles;

public class VersionTracker {
    static boolean hasChanged;

    /**
     * Runs once; the flag written at the end keeps later calls from running it again.
     */
    public static void migrateChannel(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("neptuneplus_pref", Context.MODE_PRIVATE);

        boolean migrated = prefs.getBoolean("key_m_d_r_chl_f_gu", false);
        if (migrated) {
            return;
        }

        SharedPreferences interlaken = context.getSharedPreferences("interlaken", Context.MODE_PRIVATE);
        if (TextUtils.isEmpty(ChannelManager.getGroupId(context))) {
            String url = interlaken.getString("gp_url", "");
            if (!TextUtils.isEmpty(url)) {
                ChannelManager.setGroupId(context, url);
            }
        }

        String curChl = ChannelManager.parseChannel(context);
        String oldChl = interlaken.getString("m_s_p", "");

        String chl = ChannelManager.getChannelId(context);
        if (!TextUtils.isEmpty(oldChl) && !TextUtils.isEmpty(chl)) {
            // Puts back the old stored channel only when the current id equals the parsed channel
            // and the old value differs from it.
            if (chl.equals(curChl) && !oldChl.equals(curChl)) {
                ChannelManager.setChannel(context, oldChl);
            }
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("key_m_d_r_chl_f_gu", true);
        editor.commit();
    }

    public static void recordVersion(Context context, int vc) {
        SharedPreferences pref = context.getSharedPreferences("neptuneplus_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // Without a stored version, the backup prefs or an existing client id are used to rebuild
        // the history before the checks below.
        if (pref.getLong("sp_last_update_ins_vc", 0) == 0) {
            boolean restored = restoreLastVersion(context, pref, vc);
            // an existing client id without stored versions means an update from an untracked version
            if (vc > 1 && !restored && !TextUtils.isEmpty(ChannelManager.getStoredClientId(context))) {
                long installTime = System.currentTimeMillis();
                try {
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    installTime = packageInfo.firstInstallTime;
                } catch (Exception e) {
                }

                // An untracked earlier install is taken to be one version back: vc 42 stores 41 as
                // the first and last versions.
                long previousVc = vc - 1;
                SharedPreferences.Editor editor2 = pref.edit();
                editor2.putLong("sp_last_update_ins_vc", previousVc);
                editor2.putLong("sp_last_last_update_ins_vc", previousVc);
                editor2.putLong("key_first_use_a_l_time", installTime);
                editor2.putLong("sp_first_ins_vc", previousVc);
                editor2.commit();
            }
        }

        long lastInsVc = pref.getLong("sp_last_update_ins_vc", 0);
        // Still 0 means a fresh install, so every field starts at vc.
        if (lastInsVc == 0) {
            hasChanged = true;
            editor.putLong("sp_first_ins_vc", vc);
            editor.putLong("sp_last_update_ins_vc", vc);
            editor.putLong("sp_last_last_update_ins_vc", vc);
            editor.putLong("key_first_use_a_l_time", System.currentTimeMillis());
            editor.putLong("key_u_first_use_a_l_time", System.currentTimeMillis());
            editor.commit();
        } else if (lastInsVc != vc) {
            hasChanged = true;
            editor.putLong("sp_last_update_ins_vc", vc);
            editor.putLong("sp_last_last_update_ins_vc", lastInsVc);
            editor.putLong("key_u_first_use_a_l_time", System.currentTimeMillis());
            editor.putLong("key_u_first_use_a_l_time", System.currentTimeMillis());

            editor.putLong(PeriodicTask.keyWithTaskId("pref_pre_last_run_time", 1001), -1);
            editor.putLong(PeriodicTask.keyWithTaskId("pref_pre_last_run_time", 1002), -1);
            editor.putLong(PeriodicTask.keyWithTaskId("pref_pre_last_success_time", 1001), -1);
            editor.putLong(PeriodicTask.keyWithTaskId("pref_pre_last_success_time", 1002), -1);
            editor.commit();

            String channel = ChannelManager.parseChannel(context);
            // The installer package name may be null.
            String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            AnalyticsReporter.sendEvent(67285109, EventBundles.buildUpdate("upgrade", channel, installer, lastInsVc, vc, context.getPackageName()), false);
        }
    }

    private static boolean restoreLastVersion(Context context, SharedPreferences currentPrefs, int currentVersion) {
        SharedPreferences backupPrefs = context.getSharedPreferences("interlaken", Context.MODE_PRIVATE);
        long lastLastUpdateVc = backupPrefs.getLong("sp_last_last_update_ins_vc", 0);

        if (lastLastUpdateVc == 0) {
            return false;
        }

        // A backup version equal to the current one counts as nothing to restore.
        if (lastLastUpdateVc == currentVersion) {
            return false;
        }

        SharedPreferences.Editor editor = currentPrefs.edit();
        editor.putLong("sp_last_update_ins_vc", lastLastUpdateVc);
        editor.putLong("sp_last_last_update_ins_vc", lastLastUpdateVc);
        editor.putLong("key_first_use_a_l_time", System.currentTimeMillis());
        editor.putLong("sp_first_ins_vc", lastLastUpdateVc);
        editor.commit();
        return true;
    }
}
