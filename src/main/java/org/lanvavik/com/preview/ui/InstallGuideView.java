/*
 * Shows a screen that prompts the user to install the launcher app: it fades its content in, logs
 * a show event, and on its button sends the user to the launcher's store page or a website. While
 * it exists it listens for package-added broadcasts. When the launcher package arrives and a
 * presenter is set, it records that package on the presenter and opens the live wallpaper chooser
 * with request code 1001. The receiver is registered in the constructor, so the owner calls
 * unregisterBroadcast once when done with the view. showExitDialog offers an ExitDialog whose
 * callbacks go to ReturnPageListener.
 */
package org.lanvavik.com.preview.ui;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.alex.analytics.AnalyticsClient;
import org.lanvavik.com.preview.R;
import org.lanvavik.com.preview.contract.presenter.LauncherFinder;
import org.lanvavik.com.preview.util.StoreUtils;
import org.lanvavik.com.preview.util.WallpaperHelper;
import org.common.identity.utils.BrowserCheck;
import org.common.identity.utils.MarketCheck;

public final class InstallGuideView extends LinearLayout implements View.OnClickListener {
    /**
     * Public so ReturnPageListener can open pages with it; the receiver is registered and
     * unregistered on this same context.
     */
    public Context context;
    public PackageReceiver receiver;
    private LauncherFinder mainPresenter;

    public InstallGuideView(Context context) {
        super(context, null, 0);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.install_guide_fragment, this);
        Button install = this.findViewById(R.id.install_guide_btn);
        View mainView = this.findViewById(R.id.install_guide_layout);
        mainView.setAlpha(0.0F);
        // Fades from 0 to 1 over 500 ms after a 500 ms delay, so the content is fully visible one
        // second after construction.
        ObjectAnimator animator = ObjectAnimator.ofFloat(mainView, View.ALPHA, 1.0F);
        animator.setDuration(500L);
        animator.setStartDelay(500L);
        animator.start();
        install.setOnClickListener(this);
        this.receiver = new PackageReceiver();
        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction("android.intent.action.PACKAGE_ADDED");
        packageFilter.addDataScheme("package");
        // The package scheme is needed because PACKAGE_ADDED intents carry a package: data uri,
        // and a filter without a data scheme does not match intents that have data.
        this.context.registerReceiver(this.receiver, packageFilter);
        Bundle bundle = new Bundle();
        bundle.putString("name_s", "main_page");
        bundle.putString("flag_s", "install");
        AnalyticsClient.getInstance().logEvent(67240565, bundle);
    }

    @Override
    public final void onClick(View v) {
        if (v.getId() == R.id.install_guide_btn) {
            boolean market = true;
            boolean opened = false;
            String url = null;
            try {
                // UTF-8 is a charset every Java platform supports, so the empty catch is not
                // expected to run.
                String referrer = URLEncoder.encode(StoreUtils.buildReferrer(context), "UTF-8");
                // The referrer is itself a query string, so encoding turns its & and = into %26
                // and %3D, keeping it inside the single referrer parameter of the store link.
                url = String.format(Locale.US, "https://play.google.com/store/apps/details?id=%s&referrer=%s",
                        URLEncoder.encode("com.lanvavik.launcher", "UTF-8"), referrer);
            } catch (UnsupportedEncodingException ignore) {
            }
            // Target order: an app installed from the Play Store opens the store link, in the
            // store app when a market is available; otherwise the website when BrowserCheck allows
            // it; otherwise the store link when a market exists. If none of these applies, opened
            // stays false.
            if (StoreUtils.isInstalledFromPlayStore(context)) {
                market = MarketCheck.isAvailable(context);
                opened = StoreUtils.openUrl(context, url, market);
            } else if (BrowserCheck.shouldOpenWebsite(context)) {
                opened = StoreUtils.openUrl(context, "http://www.vendor.example/", null);
            } else if (MarketCheck.isAvailable(context)) {
                // market is still true at this point, so the store app is tried first, then any
                // handler.
                opened = StoreUtils.openUrl(context, url, market);
            }
            if (!opened) {
                // Last resort for every failed or skipped branch, including a website that could
                // not be opened: any app that handles the store link, with the result ignored.
                StoreUtils.openUrl(context, url, null);
            }
            Bundle bundle = new Bundle();
            bundle.putString("name_s", "main_page");
            bundle.putString("type_s", "install");
            AnalyticsClient.getInstance().logEvent(67262581, bundle);
        }
    }

    public final void showExitDialog() {
        ExitDialog.show(context, "return_page_card", R.string.return_summary, R.string.return_left,
                R.string.return_right, new ReturnPageListener(this));
    }

    public final void unregisterBroadcast() {
        // Call only once, since the constructor registers the receiver once; a second unregister
        // throws IllegalArgumentException.
        context.unregisterReceiver(receiver);
    }

    public final void setMainPresenter(LauncherFinder presenter) {
        this.mainPresenter = presenter;
    }

    public final class PackageReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if(TextUtils.equals(intent.getAction(), "android.intent.action.PACKAGE_ADDED")) {
                // The data string has the form package:<name>, and since "package:" is 8
                // characters long, the substring below keeps only the bare name.
                String dataString = intent.getDataString();
                if(!TextUtils.isEmpty(dataString)) {
                    // Drop the "package:" scheme prefix.
                    String packageName = dataString.substring(8);
                    // Installs reported before setMainPresenter is called are ignored.
                    if(mainPresenter != null) {
                        if(TextUtils.equals(packageName, "com.lanvavik.launcher")) {
                            mainPresenter.packageName = "com.lanvavik.launcher";
                            // Uses the same request code, 1001, that PrivacyView passes when it
                            // opens the chooser.
                            WallpaperHelper.openWallpaperChooser(mainPresenter.context, 1001);
                        }
                    }
                }
            }
        }
    }

}
