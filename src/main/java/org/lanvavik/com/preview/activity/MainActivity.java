/*
 * Entry screen that picks one of three flows in onCreate. If the stored consent flag is 0 it shows
 * a privacy consent page. If consent exists but LauncherFinder finds no package, it shows an
 * install guide. Otherwise it opens the wallpaper chooser for a result, and when that returns,
 * onActivityResult launches the found package, broadcasts the result code and finishes. Both pages
 * are drawn over an optional preview view that is created by class name through reflection and
 * shown or hidden with the activity's lifecycle.
 */
package org.lanvavik.com.preview.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.lanvavik.com.preview.R;
import org.lanvavik.com.preview.contract.PreviewContract;
import org.lanvavik.com.preview.contract.presenter.LauncherFinder;
import org.lanvavik.com.preview.ui.InstallGuideView;
import org.lanvavik.com.preview.ui.PrivacyView;
import org.lanvavik.com.preview.util.WallpaperHelper;
import org.common.identity.prefs.PrefWriter;
import org.welmero.NeptuneInitializer;

public class MainActivity extends Activity implements PreviewContract.Callback {

    /**
     * Rootlayout
     */
    private FrameLayout rootLayout;

    /**
     * Hold a reference to corePreview view instance and its methods.
     */
    private View corePreview;
    /**
     * Stays null if the reflective lookup failed, in which case visibility changes are skipped.
     */
    private Method onVisibilityChangedMethod;

    /**
     * Presenter holding the launcher lookup state.
     */
    private LauncherFinder launcherFinder;

    /**
     * 隐私授权页面.
     */
    private PrivacyView privacyPage;

    /**
     * 引导安装页面.
     */
    private InstallGuideView installGuidePage;

    private void setPreviewVisible(final boolean visible) {
        // Does nothing when the preview or its method could not be loaded, so lifecycle calls work
        // without it. Exceptions from the call are swallowed.
        if (corePreview != null && onVisibilityChangedMethod != null) {
            try {
                onVisibilityChangedMethod.invoke(corePreview, visible);
            } catch (Exception e) {
                // Ignore.
            }
        }
    }

    private void initCorePreview() {
        try {
            // If the class is not on the classpath, the exception is caught and the page shows
            // with no preview. If construction succeeds but the method lookup fails, the view is
            // still added but never toggled.
            Class corePreviewCls = Class.forName("com.lanvavik.livewallpaper.core.CorePreview");
            Constructor constructor = corePreviewCls.getConstructor(new Class[]{Context.class});
            corePreview = (View) constructor.newInstance(this);
            onVisibilityChangedMethod = corePreviewCls.getDeclaredMethod(
                    "onVisibilityChanged",
                    new Class[]{boolean.class});
        } catch (Exception e) {
            // Ignore.
        }

        if (corePreview != null) {
            // Index 0 keeps the preview under every other child. The pages are then added at index
            // 1 so they sit above it.
            rootLayout.addView(corePreview, 0);
        }
    }

    @Override
    public final void showCertificate() {
        initCorePreview();
        // The page gets the same LauncherFinder, so its actions share this activity's presenter
        // state.
        privacyPage = new PrivacyView(this);
        privacyPage.setMainPresenter(launcherFinder);
        rootLayout.addView(privacyPage, 1);
    }

    @Override
    public final void showGuide() {
        initCorePreview();
        showInstallGuide();
    }

    @Override
    public final void showInstallGuide() {
        installGuidePage = new InstallGuideView(this);
        installGuidePage.setMainPresenter(launcherFinder);
        rootLayout.addView(installGuidePage, 1);

        // The settings button is made visible only in the install-guide flow, and tapping it opens
        // SettingActivity.
        final ImageView settingBtn = findViewById(R.id.certificate_setting);
        settingBtn.setVisibility(View.VISIBLE);
        settingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent(MainActivity.this, SettingActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public final void hideCertificate() {
        if (privacyPage == null) {
            return;
        }

        // Removing the page and clearing the field sends later back presses to the next case. The
        // null check makes repeated calls harmless.
        rootLayout.removeView(privacyPage);
        privacyPage = null;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // start preview launcher
        // After the picker returns, the chosen launcher is opened if one was found.
        if (!TextUtils.isEmpty(launcherFinder.packageName)) {
            // packageName is set by findLauncherPackage when it finds a package. While it is
            // empty, this launch is skipped.
            final Context context = launcherFinder.context;
            final String packageName = launcherFinder.packageName;
            final PackageManager packageManager = context.getPackageManager();
            try {
                final Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
                // NEW_TASK is needed only for a non-activity context. Any exception from the
                // lookup or the launch is swallowed, so finish still runs.
                if (launchIntent != null && !(context instanceof Activity)) {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(launchIntent);
            } catch (Exception e) {
                // Ignore.
            }
        }

        // Only the chooser result, started in onCreate with this request code, is broadcast,
        // carrying the result code and this app's package name.
        if (requestCode == 1001) {
            final Intent intent = new Intent();
            intent.putExtra("resultCode", resultCode);
            intent.putExtra("packageName", this.getPackageName());
            intent.setAction("com.lanvavik.livewallpaper.broadcast.action");
            this.getApplicationContext().sendBroadcast(intent);
        }

        // 结束本activity
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back goes to the consent page's exit dialog first, then the guide's exit dialog, and
        // only when neither page exists does the screen close.
        if (privacyPage != null) {
            privacyPage.showDolphinExitDialog();
        } else if (null != installGuidePage) {
            installGuidePage.showExitDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A translucent status bar is requested only on API 19 and above.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.activity_main);
        rootLayout = findViewById(R.id.root_view);
        launcherFinder = new LauncherFinder(this, this);
        // A stored value of 0, which is also the default when nothing is stored, means consent has
        // not been given.
        if (PrefWriter.getInt("theme_share_pre", launcherFinder.context, "certificated", 0) == 0) {
            // 未授权，进入隐私授权页
            if (launcherFinder.callback != null) {
                launcherFinder.callback.showCertificate();
            }
        } else if (!launcherFinder.findLauncherPackage()) {
            // 已经授权但没有可用桌面，进入提示安装页面
            if (launcherFinder.callback != null) {
                launcherFinder.callback.showGuide();
            }
        } else {
            // The request code here is the one onActivityResult checks before sending its
            // broadcast.
            WallpaperHelper.openWallpaperChooser(launcherFinder.context, 1001);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering happens only if the guide page was created in this session.
        if (null != installGuidePage) {
            installGuidePage.unregisterBroadcast();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The preview is shown on resume but hidden only in onStop, so it stays visible while the
        // activity is merely paused.
        setPreviewVisible(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        //initialize neptune kit
        NeptuneInitializer.initPlanet();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Hides the preview whenever the activity is no longer visible.
        setPreviewVisible(false);
    }
}
