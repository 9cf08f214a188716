package org.welmero.extention;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.support.annotation.Keep;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import app.config.ConfigApplier;
import core.config.ConfigManager;
import core.error.InitException;
import org.base.app.util.IdentityChecker;
import org.base.app.util.LicenseUtils;
import org.fates.af.AppsFlyerMain;
import org.fates.af.StatisticsListener;
import org.bridevo.prefs.RemotePrefs;
import org.cloud.CloudRequestCallback;
import org.lausanne.Lausanne;
import org.net.NetworkResponse;
import org.net.RequestSender;
import org.net.ResponseCallback;
import org.net.upload.DeviceRequest;
import org.welmero.NeptuneConfig;
import org.welmero.NeptuneInitializer;
import org.welmero.model.PreRequest;
import org.welmero.model.ReferrerResult;
import org.welmero.module.NeptuneModule;
import org.welmero.request.BaseTarget;
import org.welmero.request.ConfigRequest;
import org.welmero.request.PersistConfigRequest;
import org.welmero.request.ProfileCheckRequest;
import org.welmero.request.ProfileUpdateRequest;
import org.welmero.request.ReferrerFetchRequest;
import org.welmero.request.ReferrerRequest;
import org.welmero.event.AnalyticsReporter;
import org.welmero.event.EventBundles;
import org.welmero.tracking.ActivationTracker;
import org.welmero.update.AppUpdateManager;
import org.welmero.update.UpdateQueue;
import tasks.TaskExecutor;

public class PlanetNeptune {

    private static PlanetNeptune instance;
    /**
     * Nothing here sets this flag, so it stays false and license checks stay active.
     */
    private static boolean licenseDisabled;
    private static volatile boolean initialized;
    private static Context appContext;
    private static boolean installed;
    private static List<NeptuneModule> listeners;

    private CloudRequestCallback settings;
    private NeptuneConfig config;

    @Keep
    public static String appLang;

    static {
        instance = new PlanetNeptune();
        listeners = new ArrayList<>();
    }

    private PlanetNeptune() {
        settings = new RetryScheduler();
        config = null;
    }

    public static long getLastLastUpdateVersion(Context context) {
        return RemotePrefs.getLong(context, "neptuneplus_pref", "sp_last_last_update_ins_vc", 0L);
    }

    private static String localeToString(Locale locale) {
        String language = locale.getLanguage();
        String country = locale.getCountry();
        return TextUtils.join("_", new String[]{language, country});
    }

    /**
     * Each request gets the config secret and a language id before it is sent synchronously with
     * the shared settings.
     */
    private <T> NetworkResponse<T> sendRequest(DeviceRequest request, BaseTarget<T> baseTarget, boolean ensureSuccess) {
        request.setSecret(config.getSecret());
        request.languageId = resolveLanguage(getContext());
        RequestSender<T> sender = new RequestSender<>(getContext(), request, baseTarget, ensureSuccess);
        sender.setConfig(settings);
        return sender.execute();
    }

    public static PlanetNeptune getInstance() {
        return instance;
    }

    /**
     * Must run before install(); a second call has no effect.
     */
    public static void initialize(Application context) {
        if (!initialized) {
            appContext = context;
            RemotePrefs.init(context);
            NeptuneBinderImpl.register();
            ConfigManager.register();
            initialized = true;
        }
    }

    public static void install(Application application, NeptuneConfig config) {
        Context context = application;

        if (!initialized) {
            throw new InitException("fail,Please first in the Application.attachBaseContext call Neptune.install() method");
        }

        // A null Resources object stops the process here rather than continuing setup.
        if (application.getResources() == null) {
            System.exit(0);

            return;
        }

        // The lock together with the installed flag makes setup run only once, even when install
        // is called concurrently.
        synchronized (PlanetNeptune.class) {
            if (installed) {
                return;
            }

            Context applicationContext = application.getApplicationContext();
            if (applicationContext != null)
                context = applicationContext;

            // The config is checked before services start, so a bad config fails install before
            // anything is set up.
            config.checkConfig(context);

            appContext = context;
            setupServices(context, config);

            installed = true;
        }
    }

    private static void setupServices(Context context, NeptuneConfig config) {
        PlanetNeptune sdk = PlanetNeptune.getInstance();
        sdk.config = config;

        TaskExecutor.submit(new Callable<Object>() {
            @Override
            public Object call() {
                IdentityChecker checker = new IdentityChecker(appContext);
                checker.check();
                return null;
            }
        });

        Lausanne.init(context);

        CloudActionReceiver.registerReceiver(context, config);

        // Attribution, activation tracking and modules start only in the process the config names
        // as current.
        if (config.isCurrentProcess()) {
            AppsFlyerMain.setStatisticsListener(new StatisticsListener() {
            });

            AppsFlyerMain.enableJudgeLicenseFunction(!licenseDisabled);
            AppsFlyerMain.init(context);
            AppsFlyerMain.reportActive(context, false);
            ActivationTracker.track(context);

            ModuleManager.initialize(context);
        }

        // The module is loaded by class name; a null result means it is not present and is
        // skipped.
        NeptuneModule module = (NeptuneModule) NeptuneInitializer.newInstanceOf("org.anticheater.AntiCheater");
        if (module != null) {
            addListener(module);
        }

        if (sdk.checkLicense(context)) {
            NeptuneInitializer.startLicensedServices(context);
        }
    }


    public static void broadcastMainActivityStart(String payload) {
        Context context = getContext();
        Intent intent = new Intent("org.welmero.act.mainactivity.start");
        intent.putExtra("on_main_activity_start_window_name", payload);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Sends the request in the background and hands the response to the listener.
     */
    private <T> void sendRequestWithCallback(DeviceRequest request, ResponseCallback<T> listener, BaseTarget<T> target, boolean ensure) {
        request.setSecret(config.getSecret());
        request.languageId = resolveLanguage(getContext());
        final RequestSender<T> sender = new RequestSender<>(getContext(), request, target, ensure);

        sender.setConfig(settings);
        sender.setCallback(listener);
        TaskExecutor.submit(new Callable<NetworkResponse<T>>() {
            @Override
            public NetworkResponse<T> call() {
                return sender.execute();
            }
        });
    }

    /**
     * The config is applied even when the result is null; the activation is sent only for a
     * non-empty referrer.
     */
    private void storeResult(NetworkResponse<ReferrerResult> response) {
        ReferrerResult result = response.result;

        ConfigApplier.applyConfig(getContext(), result);
        if (result != null && !TextUtils.isEmpty(result.referrer)) {
            CloudActionReceiver.sendActivation(getContext(), result);
        }
    }

    public static boolean addListener(NeptuneModule listener) {
        synchronized (listeners) {
            return listeners.add(listener);
        }
    }

    public static Context getContext() {
        return appContext;
    }

    private static String resolveLanguage(Context context) {
        if (!TextUtils.isEmpty(appLang)) {
            return appLang;
        }
        return localeOf(context);
    }

    public static void startMainActivity() {
        broadcastMainActivityStart(null);
    }

    /**
     * Uses the first configured locale on API 24 and above; any failure falls back to "en_US".
     */
    private static String localeOf(Context context) {
        Locale locale;
        String country;
        try {
            Configuration config = context.getResources().getConfiguration();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = config.getLocales().get(0);
            } else {
                locale = config.locale;
            }
            country = localeToString(locale);
        } catch (Exception e) {
            return "en_US";
        }

        return country;
    }

    /**
     * Returns a read-only view over the live list, so later additions show up in it.
     */
    public static Collection<NeptuneModule> getListeners() {
        synchronized (listeners) {
            return Collections.unmodifiableCollection(listeners);
        }
    }

    static boolean isLicenseDisabled() {
        return licenseDisabled;
    }

    NetworkResponse sendAutoRequest(List<PreRequest> items) {
        AnalyticsReporter.sendEvent(67280501, EventBundles.buildModulesStart("auto", items), true);
        long start = System.currentTimeMillis();
        NetworkResponse response = send(new ProfileUpdateRequest(getContext(), items), new ProfileCheckRequest(getContext(), "auto"));
        long duration = System.currentTimeMillis() - start;
        // A code of -1 gets its own end event here, since the check target did not report one.
        if (response.code == -1) {
            AnalyticsReporter.sendEvent(67280501, EventBundles.buildConfigEnd("auto", duration, response.code, -1, "NULL", -1, "NULL", "NULL"), true);
        }
        return response;
    }

    public <T> NetworkResponse<T> send(DeviceRequest request, BaseTarget<T> baseTarget) {
        return sendRequest(request, baseTarget, false);
    }

    public void fetchReferrer(String type, String checksum, final ResponseCallback<ReferrerResult> callback) {
        // Does nothing before install() has finished.
        if (!installed) {
            return;
        }

        sendRequestWithCallback(new ReferrerFetchRequest(getContext(), type, checksum), new ResponseCallback<ReferrerResult>() {

            @Override
            public void onFailure(Exception exception) {
                if (callback != null) {
                    callback.onFailure(exception);
                }
            }

            @Override
            public void onResponse(NetworkResponse<ReferrerResult> response) {
                storeResult(response);
                if (callback != null) {
                    callback.onResponse(response);
                }
            }
        }, new ReferrerRequest(getContext(), type), true);
    }

    NetworkResponse<ReferrerResult> fetchByKey(String key) {
        NetworkResponse<ReferrerResult> response = sendRequest(new ReferrerFetchRequest(getContext(), key, null), new ReferrerRequest(getContext(), key), true);

        storeResult(response);
        return response;
    }

    boolean checkLicense(Context context) {
        if (!licenseDisabled) {
            return LicenseUtils.isLicensed(context);
        }

        return true;
    }

    public NetworkResponse requestConfig(String type) {
        AnalyticsReporter.sendEvent(67297653, EventBundles.buildStart(type), true);
        long start = System.currentTimeMillis();
        NetworkResponse response = send(new PersistConfigRequest(getContext()), new ConfigRequest(getContext(), type));
        long duration = System.currentTimeMillis() - start;
        if (response.code == -1) {
            AnalyticsReporter.sendEvent(67297653, EventBundles.buildEnd(type, response.code, duration, 0, false, 0), true);
        }
        return response;
    }

    public NeptuneConfig getConfig() {
        return config;
    }

    public CloudRequestCallback getSettings() {
        return settings;
    }

    public void refreshPending() {
        TaskExecutor.submit(new Callable<Object>() {
            @Override
            public Object call() {
                Context context = getContext();
                UpdateQueue.cleanupQueue(context);

                AppUpdateManager appUpdate = AppUpdateManager.getInstance(context);
                appUpdate.startPendingDownloads(false, "pending");
                return null;
            }
        });
    }
}
