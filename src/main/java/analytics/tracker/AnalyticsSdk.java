/*
 * Static entry point that links the app process to the analytics service. init registers a
 * provider that serves AnalyticsServiceStub binders and stores the application context. install,
 * which must follow init, checks the config class, records the context and runs installInternal,
 * retrying once after 2 seconds if the service was not reachable. Setting reads and queries call
 * the service on the caller's thread and fall back to the setting's default, or to true.
 * sendBundle and setSettingValue run on a shared executor instead.
 */
package analytics.tracker;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import app.analytics.core.ThreadPools;
import app.bootstrap.Bootstrap;
import core.error.InitException;
import bolts.Task;
import org.alex.analytics.AnalyticsClient;
import org.alex.analytics.AnalyticsConfig;
import org.alex.analytics.IAnalyticsService;
import org.alex.analytics.SdkSetting;
import org.bridevo.coreservice.CoreServiceManager;
import org.netstat.RequestListener;
import org.netstat.RequestMonitor;
import org.netstat.Snowflake;
import org.shared.identity.util.ProcessUtils;

public class AnalyticsSdk {
    /**
     * Set by init and replaced by the application context in install; null before init.
     */
    private static Context appContext;
    /**
     * Set once the provider is registered; install throws without it.
     */
    private static volatile boolean serviceRegistered;
    /**
     * Read and set under the class lock in install; once true, later install calls return early.
     */
    private static boolean initialized;
    private static Class<? extends AnalyticsConfig> configClass;
    /**
     * Callbacks added before the service was reachable; installInternal flushes them, and all
     * access locks the list itself.
     */
    private static List<AnalyticsClient.Callback> pendingCallbacks = new ArrayList<AnalyticsClient.Callback>();

    /**
     * Reads a long setting by enum ordinal from the service, returning the enum's default when
     * there is no service or the call fails.
     */
    public static long getLongSetting(SdkSetting setting) {
        try {
            final IAnalyticsService service = getRemoteService(getAppContext());
            if (service != null) {
                return service.getLongSetting(setting.ordinal());
            }
        } catch (RemoteException ignore) {
        }
        return setting.getDefaultLong();
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Looks the binder up through CoreServiceManager under the same name the provider in init
     * answers to, then wraps it with the AIDL stub; callers treat null as unavailable.
     */
    public static IAnalyticsService getRemoteService(Context context) {
        return (IAnalyticsService) CoreServiceManager.getService(context, "xAlex", new CoreServiceManager.BinderConverter() {
            @Override
            public IInterface asInterface(IBinder target) {
                return IAnalyticsService.Stub.asInterface(target);
            }
        });
    }

    /**
     * Puts one int in a bundle and hands it to sendBundle, so it is sent asynchronously.
     */
    static void sendInt(int flag) {
        Bundle b = new Bundle();
        b.putInt("", flag);
        sendBundle(b);
    }

    /**
     * The provider is registered once per process, but appContext is updated on every call. For
     * each lookup of the matching name the provider returns a new stub, and for any other name
     * null.
     */
    public static void init(Application application) {
        if (!serviceRegistered) {
            CoreServiceManager.registerProvider(new CoreServiceManager.BinderProvider() {
                @Override
                public IBinder getBinder(Context context, String serviceName) {
                    if ("xAlex".equals(serviceName)) {
                        return new AnalyticsServiceStub();
                    }
                    return null;
                }
            });
            serviceRegistered = true;
        }
        appContext = application;
    }

    /**
     * Runs on the default executor, so the change reaches the service after this returns and any
     * failure is dropped.
     */
    public static void setSettingValue(SdkSetting setting, int value) {
        ThreadPools.defaultExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final IAnalyticsService service = getRemoteService(getAppContext());
                    if (service != null) {
                        service.setSetting(setting.ordinal(), value);
                    }
                } catch (RemoteException ignore) {
                }
            }
        });
    }

    /**
     * Synchronous; does nothing when there is no service.
     */
    public static void setDebugEnabled(boolean enabled) {
        try {
            final IAnalyticsService service = getRemoteService(getAppContext());
            if (service != null) {
                service.setDebugEnabled(enabled);
            }
        } catch (RemoteException ignore) {
        }
    }

    /**
     * Answers true when the service is missing or fails.
     */
    public static boolean isTrackingEnabled() {
        try {
            final IAnalyticsService service = getRemoteService(getAppContext());
            if (service != null) {
                return service.canUpload();
            }
        } catch (RemoteException ignore) {
        }
        return true;
    }

    /**
     * Boolean counterpart of getLongSetting; ActivityLifecycleTracker calls it in its callbacks,
     * each call doing a fresh service lookup.
     */
    public static boolean getBooleanSetting(SdkSetting setting) {
        try {
            final IAnalyticsService service = getRemoteService(getAppContext());
            if (service != null) {
                return service.getBooleanSetting(setting.ordinal());
            }
        } catch (RemoteException ignore) {
        }
        return setting.getDefaultBoolean();
    }

    /**
     * Like isTrackingEnabled, it answers true when the service is missing or fails.
     */
    public static boolean isPersonalDataAllowed() {
        try {
            final IAnalyticsService service = getRemoteService(getAppContext());
            if (service != null) {
                return service.isPersonalDataAllowed();
            }
        } catch (RemoteException ignore) {
        }
        return true;
    }


    /**
     * Throws InitException if init has not run. Under the class lock, a repeated call returns
     * early. A non-null config class must be instantiable with a public no-arg constructor, or a
     * RuntimeException is thrown; the instance made for that check is discarded.
     */
    public static void install(Application app, Class<? extends AnalyticsConfig> config) {
        if (!serviceRegistered) {
            throw new InitException("fail,Please first in the Application.attachBaseContext call Alex.install() method");
        }
        synchronized (AnalyticsSdk.class) {
            if (initialized) {
                return;
            }
            if (config != null) {
                try {
                    Class.forName(config.getName()).newInstance();
                } catch (Exception e) {
                    throw new RuntimeException("Must be a public static class。");
                }
            }
            // The application context replaces the one stored by init when it is available.
            Context context = app.getApplicationContext();
            if (context != null) {
                appContext = context;
            }
            initialized = true;
        }
        // Runs outside the lock, once per process, because only the first pass gets past the
        // initialized check.
        Bootstrap.init(app);
        configClass = config;
        // If the service is not reachable yet, one retry runs on the default executor after 2000
        // ms. Its result is ignored, so a second failure leaves the lifecycle tracker
        // unregistered.
        if (!installInternal(app, config)) {
            Task.delay(2000L).continueWith(task -> {
                installInternal(app, config);
                return null;
            }, ThreadPools.defaultExecutor);
        }
    }

    /**
     * Sets the request listener on every attempt. Only when the service is found does it flush
     * pending callbacks, pass the config class name, send the install bundle and register
     * ActivityLifecycleTracker. A RemoteException leaves installed false, which makes install
     * retry.
     */
    private static boolean installInternal(Application app, Class<? extends AnalyticsConfig> config) {
        RequestMonitor.setListener(new RequestListener() {
            @Override
            public void onRequestFinished(Snowflake record) {
                EventReporter.reportRequest(record.getCategory(), record.getUrl(), record.getRequestSize(), record.getResponseSize(), record.getLogId(),
                        record.getResultCode(), record.getRequestWaitTime(), record.getConnectTime(),
                        record.getResponseTime(), record.getParseTime(), record.getAssembleTime(), record.getTotalTime(), record.getNetworkType(), record.getDnsTime(), record.getException() + "");
            }
        });
        boolean installed = false;
        final IAnalyticsService service = getRemoteService(app);
        if (service != null) {
            // Queued callbacks go through addCallback, which now finds the service and forwards
            // each one directly.
            synchronized (pendingCallbacks) {
                for (AnalyticsClient.Callback callback : pendingCallbacks) {
                    addCallback(callback);
                }
                pendingCallbacks.clear();
            }
            try {
                if (config != null) {
                    service.init(config.getName());
                }
                sendInstallEvent();
                installed = true;
            } catch (RemoteException e) {
            }
            if (installed) {
                ActivityLifecycleTracker.register(app);
            }
        }
        return installed;
    }

    /**
     * Sends a bundle holding the int 4 and this process's name.
     */
    private static void sendInstallEvent() {
        Bundle b = new Bundle();
        b.putInt("", 4);
        b.putString("", ProcessUtils.getProcessName());
        sendBundle(b);
    }

    /**
     * Every inner-event bundle goes through here. The send runs later on the default executor and
     * RemoteExceptions are dropped, so callers should not change the bundle after this call.
     */
    static void sendBundle(Bundle b) {
        ThreadPools.defaultExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final IAnalyticsService service = getRemoteService(getAppContext());
                    if (service != null) {
                        service.sendInnerEvent(b);
                    }
                } catch (RemoteException ignore) {
                }
            }
        });
    }

    /**
     * With a service the callback is forwarded directly, and failures are dropped rather than
     * queued. Without one it is queued once, compared by equals, until installInternal flushes the
     * queue.
     */
    public static void addCallback(AnalyticsClient.Callback callback) {
        final IAnalyticsService service = getRemoteService(getAppContext());
        if (service != null) {
            try {
                service.addCallback(callback);
            } catch (RemoteException ignore) {
            }
        } else {
            synchronized (pendingCallbacks) {
                if (!pendingCallbacks.contains(callback)) {
                    pendingCallbacks.add(callback);
                }
            }
        }
    }
}
