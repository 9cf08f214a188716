/*
 * Records analytics for the privacy exit dialog and does nothing else. It logs the dialog being
 * shown under the same event id the views use for page shows, and logs the right and left choices
 * as wanna_use and exit under the click event id. Dismissing the dialog or finishing the activity
 * is left to ExitDialog itself.
 */
package org.lanvavik.com.preview.ui;

import android.os.Bundle;

import org.alex.analytics.AnalyticsClient;

public final class PrivacyExitListener implements ExitDialog.Listener {
    final PrivacyView privacyView;

    public PrivacyExitListener(PrivacyView privacyView) {
        super();
        this.privacyView = privacyView;
    }

    @Override
    public final void onShown() {
        Bundle bundle = new Bundle();
        bundle.putString("name_s", "privacy_exit_page");
        AnalyticsClient.getInstance().logEvent(67240565, bundle);
    }

    @Override
    public final void onRightClick() {
        Bundle bundle = new Bundle();
        bundle.putString("name_s", "privacy_exit_page");
        bundle.putString("type_s", "wanna_use");
        AnalyticsClient.getInstance().logEvent(67262581, bundle);
    }

    @Override
    public final void onLeftClick() {
        Bundle bundle = new Bundle();
        bundle.putString("name_s", "privacy_exit_page");
        bundle.putString("type_s", "exit");
        AnalyticsClient.getInstance().logEvent(67262581, bundle);
    }
}
