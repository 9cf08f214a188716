/*
 * Handles the choices in the install guide's return dialog, and each callback logs a return_page
 * event. The right action also opens a web page through the guide view's context, trying one
 * address first and a second one if no activity opened the first. The left action only logs;
 * ExitDialog then finishes the activity.
 */
package org.lanvavik.com.preview.ui;

import android.content.Context;
import android.os.Bundle;

import org.alex.analytics.AnalyticsClient;
import org.lanvavik.com.preview.util.StoreUtils;

public final class ReturnPageListener implements ExitDialog.Listener {
    final InstallGuideView installGuideView;

    public ReturnPageListener(InstallGuideView installGuideView) {
        super();
        this.installGuideView = installGuideView;
    }

    @Override
    public final void onShown() {
        Bundle bundle = new Bundle();
        bundle.putString("name_s", "return_page");
        AnalyticsClient.getInstance().logEvent(67240565, bundle);
    }

    @Override
    public final void onRightClick() {
        Context context = this.installGuideView.context;
        // StoreUtils.openUrl returns false when no activity could be started, which triggers the
        // fallback address.
        if (!StoreUtils.openUrl(context, "http://themes.vendor.example/", null)) {
            StoreUtils.openUrl(context, "http://www.vendor.example/", null);
        }
        Bundle bundle = new Bundle();
        bundle.putString("name_s", "return_page");
        bundle.putString("type_s", "getmore");
        AnalyticsClient.getInstance().logEvent(67262581, bundle);
    }

    @Override
    public final void onLeftClick() {
        Bundle bundle = new Bundle();
        bundle.putString("name_s", "return_page");
        bundle.putString("type_s", "quit");
        AnalyticsClient.getInstance().logEvent(67262581, bundle);
    }
}
