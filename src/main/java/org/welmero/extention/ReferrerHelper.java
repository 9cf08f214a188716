/*
 * Keeps up to five distinct referrer strings in preferences as one comma-joined value and uploads
 * them when they change. saveReferrer updates the list and its last-update time;
 * scheduleReferrerUpload posts a delayed main-looper message whose handler calls uploadReferrer,
 * which fetches only when the stored update and upload times differ.
 */
package org.welmero.extention;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

/**
 * Referrer相关的工具方法。
 * <p/>
 */
public class ReferrerHelper {
    /**
     * Handles messages on the main thread; UPLOAD carries the Context in obj and uploads with no
     * install share.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPLOAD: {
                    Context context = (Context) msg.obj;
                    uploadReferrer(context, null);
                }
                break;
            }
        }
    };

    private static final int UPLOAD = 1;

    /**
     * 保存Referrer到本地。
     * <b>相同的数据只存储一次。</b>
     * 已有5条以上时，只保留第一条和最近的3条，再加上新数据。
     *
     * @param context  android.content.Context
     * @param referrer 数据
     */
    public static void saveReferrer(Context context, String referrer) {
        if (TextUtils.isEmpty(referrer)) {
            return;
        }
        if (null == context) {
            return;
        }

        String referrerListString = PrefHelper.getString(context,
                "sp_key_referrer_list", null);

        String newReferrerList = referrer;

        if (!TextUtils.isEmpty(referrerListString)) {
            String[] referrerListArray = referrerListString.split(",");
            //校验，相同的数据只会存储一次
            for (String item : referrerListArray) {
                // An exact match leaves both the list and the update time untouched, so no new
                // upload is triggered.
                if (TextUtils.equals(referrer, item)) {
                    return;
                }
            }

            // Index length - 3 starts the copy of the last three items; e.g. a,b,c,d,e plus f
            // gives a,c,d,e,f, and six stored items a to f plus g give a,d,e,f,g, so at most five
            // are kept.
            if (referrerListArray.length >= 5) {
                String[] referrerList = new String[5];
                referrerList[0] = referrerListArray[0];
                referrerList[4] = referrer;
                System.arraycopy(referrerListArray,
                        referrerListArray.length - 5 + 2,
                        referrerList, 1, 3);

                //重新生成referrerList
                StringBuilder referrerListBuilder = new StringBuilder();
                for (String item : referrerList) {
                    if (referrerListBuilder.length() > 0) {
                        referrerListBuilder.append(",");
                    }
                    referrerListBuilder.append(item);
                }

                newReferrerList = referrerListBuilder.toString();
            } else {
                // Below five items the new one is appended, so the list grows to five.
                newReferrerList = referrerListString + "," + referrer;
            }
        }

        // List and time go into one bundle so they are saved in a single PrefHelper call.
        Bundle bundle = new Bundle();
        bundle.putString("sp_key_referrer_list", newReferrerList);
        bundle.putLong("sp_key_referrer_last_update_time",
                System.currentTimeMillis());
        //保存到本地
        PrefHelper.saveBundle(context, bundle);
    }

    /**
     * 从本地获取Referrer数据
     *
     * @param context 上下文
     * @return 本地保存的Referrer数组，无数据时为null
     */
    public static String[] getReferrerList(Context context) {
        if (null == context) {
            return null;
        }
        String referrerListString = PrefHelper.getString(context,
                "sp_key_referrer_list", null);
        if (TextUtils.isEmpty(referrerListString)) {
            return null;
        }
        return referrerListString.split(",");
    }


    /**
     * 调度一个Referrer数据上报。
     *
     * @param context 上下文
     */
    static void scheduleReferrerUpload(final Context context) {
        // Removing first keeps one pending upload; each call restarts the five-second delay, and
        // the message holds the Context until it fires.
        mainHandler.removeMessages(UPLOAD);
        mainHandler.sendMessageDelayed(mainHandler.obtainMessage(UPLOAD, context),
                5000L);
    }

    /**
     * 上报Referrer数据
     *
     * @param context android.content.Context
     */
    public static void uploadReferrer(Context context, String installShare) {
        final PlanetNeptune extension = PlanetNeptune.getInstance();
        if (!extension.checkLicense(context)) {
            return;
        }
        // A direct call also cancels any scheduled upload, since this call covers it; unlicensed
        // calls return before this and leave it pending.
        mainHandler.removeMessages(UPLOAD);
        if (PrefHelper.areLongsEqual(context,
                "sp_key_referrer_last_update_time",
                "sp_key_referrer_last_upload_time")) {
            return;
        }

        PlanetNeptune.getInstance().fetchReferrer("referrer", installShare,null);
    }
}
