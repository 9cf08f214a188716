/*
 * Decides which lowercase tags the SDK polls the server for and schedules that background work.
 * initialize registers two periodic tasks with ActivationManager: a tag request that checks every
 * 30 minutes, and an auto-config request whose interval comes from remote prefs. It then records
 * the version, runs start-up housekeeping after one second, and runs a version check after two
 * seconds if the license passes. preloadClasses instantiates module classes on a background
 * thread, adding their tags to enabledTags and mapping each tag to its module. The binder edits
 * the tag set through addTags and removeTag. Each collection is guarded by its own monitor because
 * the tasks read them from other threads.
 */
package org.welmero.extention;

import bolts.Continuation;
import bolts.Task;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import com.sdk.SdkInitializer;
import org.base.identity.utils.PackageUtils;
import org.base.identity.utils.RandomDelay;
import org.bridevo.prefs.ChannelManager;
import org.bridevo.prefs.RemotePrefs;
import org.net.NetworkResponse;
import org.net.ResponseCallback;
import org.welmero.download.Downloader;
import org.welmero.event.AnalyticsReporter;
import org.welmero.event.EventBundles;
import org.welmero.model.ReferrerResult;
import org.welmero.model.PreRequest;
import org.welmero.module.NeptuneModule;
import org.welmero.receiver.InstallReferrerFetcher;
import org.welmero.update.UpdateRecordStore;
import plugin.core.ModuleRegistry;
import plugin.core.TagPrefs;

class ModuleManager {

    /**
     * Lazily created singleton; creation locks on PlanetNeptune.class.
     */
    private static ModuleManager instance;

    /**
     * Starts with four fixed tags. Every tag added or removed is lowercased with Locale.US, and
     * readers take a copy through getTags.
     */
    private final Set<String> enabledTags = new HashSet<>(10);
    /**
     * Each flag is set by the first execution of its task in this process. That first run may skip
     * the random delay when VersionTracker.hasChanged is set.
     */
    private static boolean firstRunDone;
    private static boolean pollStarted;

    /**
     * Maps each lowercase tag to the module that declared it. A later module declaring the same
     * tag replaces the earlier entry.
     */
    private final Map<String, NeptuneModule> loadedModules = new ArrayMap<>(10);

    private ModuleManager() {
        enabledTags.add("core");
        enabledTags.add("main");
        enabledTags.add("ads");
        enabledTags.add("x_neptune");
    }

    public static ModuleManager getInstance() {
        if (instance == null) {
            synchronized (PlanetNeptune.class) {
                if (instance == null) {
                    instance = new ModuleManager();
                }
            }
        }
        return instance;
    }

    /**
     * The tasks are registered and dispatched before the version is recorded. The one-second and
     * two-second delays then move the rest off the caller's path.
     */
    static void initialize(final Context context) {
        registerTasks(context);
        ActivationManager.instance.registerScreenReceiver(context);
 
        final int version = PackageUtils.getVersionCode(context);
        // 检测渠道和版本号变化
        VersionTracker.recordVersion(context, version);
        // Runs on the background executor: channel migration comes first, then the upgrade report,
        // SDK init, download cleanup and referrer fetch.
        Task
                // 延时执行
                .delay(1000L)
                .continueWith(new Continuation<Void, Void>() {
                    @Override
                    public Void then(Task<Void> task) {
                        // 如果渠道号变化了 则修改渠道号
                        VersionTracker.migrateChannel(context);

                        reportUpgrade(context, version);

                        SdkInitializer.init(context);

                        // 清理过期下载文件
                        clearExpiredFiles(context);

                        // 获取referrer信息
                        InstallReferrerFetcher.fetchIfNeeded(context);
                        return null;
                    }
                }, Task.BACKGROUND_EXECUTOR);

        // The version check runs only when the license passes. The same check also runs from the
        // activation broadcast.
        if (PlanetNeptune.getInstance().checkLicense(context)) {
            Task.delay(2000L)
                    .continueWith(new Continuation<Void, Void>() {
                        @Override
                        public Void then(Task<Void> task) {
                            checkAppVersion(context, version);
                            return null;
                        }
                    });
        }
    }

    /**
     * Compares the current version code with "v" in the neptune remote prefs. The default is 0, so
     * a first run with a positive version always differs. On a change it fetches the referrer with
     * the trigger "start" and stores the version only when the response code is 0, so a failed
     * fetch is retried on the next call. When the versions match it schedules a referrer upload
     * instead.
     */
    static void checkAppVersion(final Context context, final int version) {
        int prevVersion = RemotePrefs.getInt(context, "neptune", "v", 0);
        if (version != prevVersion) {
            PlanetNeptune.getInstance().fetchReferrer("start", null, new ResponseCallback<ReferrerResult>() {

                @Override
                public void onFailure(Exception e) {

                }

                @Override
                public void onResponse(NetworkResponse<ReferrerResult> result) {
                    if (result.code == 0) {
                        RemotePrefs.putInt(context, "neptune", "v", version);
                    }
                }
            });
        } else {
            ReferrerHelper.scheduleReferrerUpload(context);
        }
    }

    /**
     * Each class needs an accessible no-argument constructor. Null classes and classes that fail
     * to instantiate are skipped without notice.
     */
    private void loadModules(final Context context, final Set<Class<NeptuneModule>> classes) {

        // 根据模块类实例化和加载
        for (Class<NeptuneModule> clazz : classes) {
            if (clazz == null) {
                continue;
            }
            NeptuneModule module = null;
            try {
                module = clazz.newInstance();
            } catch (InstantiationException e) {

            } catch (IllegalAccessException e) {

            }

            if (module == null) {
                continue;
            }

            // The module is registered before its tags become visible to the periodic tasks.
            ModuleRegistry.getInstance().register(context, module);

            // 加入到已加载的tags
            String[] moduleTags = module.getTags();
            synchronized (enabledTags) {
                for (String tag : moduleTags) {
                    if (!TextUtils.isEmpty(tag)) {
                        enabledTags.add(tag.toLowerCase(Locale.US));
                    }
                }
            }
            // 加入到已加载的modules
            synchronized (loadedModules) {
                for (String moduleTag : moduleTags) {
                    if (!TextUtils.isEmpty(moduleTag)) {
                        loadedModules.put(moduleTag.toLowerCase(Locale.US), module);
                    }
                }
            }
        }
    }

    /**
     * Callers must pass a lowercase tag, because keys are stored lowercased.
     */
    private NeptuneModule getModule(String tag) {
        synchronized (loadedModules) {
            return loadedModules.get(tag);
        }
    }

    /**
     * Both 0 and -4 count as success, so either one makes the tasks record success times.
     */
    private static boolean isSuccess(NetworkResponse result) {
        return result.code == -4 || result.code == 0;
    }

    /**
     * Runs at most once a day. The timestamp is written only when a downloader exists, so without
     * one the check repeats on every start. A missing timestamp reads as 0, so the first run
     * always qualifies.
     */
    private static void clearExpiredFiles(Context context) {
        long last = PrefHelper.getLong(context,
                "pref_file_expired_time", 0);

        long now = System.currentTimeMillis();
        if ((now - last) > TimeUnit.DAYS.toMillis(1)) {
            Downloader downloader = PlanetNeptune.getInstance().getConfig().getDownloader();
            if (downloader != null) {
                downloader.clearUnUsedFiles(context);
                PrefHelper.putLong(context, "pref_file_expired_time",
                        System.currentTimeMillis());
            }
        }
    }

    /**
     * 升级安装上报
     */
    private static void reportUpgrade(Context context, int version) {
        // Reports the upgrade only when a stored upgrade record exists and the app was installed
        // within the last hour. The record is cleared in both cases once the version test passes.
        String packageName = context.getPackageName();
        // 读取单个int的用户升级提示标记
        int flags = UpdateRecordStore.getFlags(context, packageName);
        if (flags == -1) {
            // 如果值为用户未执行过升级操作，则不上报
            return;
        }
        // 读取用户安装前的版本信息
        int prevVersion = UpdateRecordStore.getVersionCode(context, packageName);
        // For example, a previous version of 5 with a current version of 6 proceeds. With a
        // current version of 4, or a previous version of 0, nothing is reported and the record is
        // kept.
        if (prevVersion > 0 && version >= prevVersion) {
            // 获取渠道号
            String channel = ChannelManager.parseChannel(context);
            // 获取下载渠道信息
            String installer = context.getPackageManager().getInstallerPackageName(packageName);
            // 获得应用当前安装的时间
            long time = PackageUtils.getInstallTime(context, packageName);
            // 如果距离安装时间超过一个小时 则删除记录
            if (System.currentTimeMillis() - time > TimeUnit.HOURS.toMillis(1)) {
                // A record older than one hour is dropped without a report, so a stale upgrade is
                // never sent late.
                UpdateRecordStore.clearInfo(context, packageName);
                return;
            }
            // 上报升级信息
            AnalyticsReporter.sendEvent(67285109,
                    EventBundles.buildUpdate("user_upgrade",
                            channel, installer,
                            PlanetNeptune.getLastLastUpdateVersion(context),
                            version, packageName), false);
            // Clearing the record after the event makes the report fire only once for this
            // upgrade.
            UpdateRecordStore.clearInfo(context, packageName);
        }
    }

    /**
     * Returns a copy so the caller can iterate without holding the lock while other threads add or
     * remove tags.
     */
    private List<String> getTags() {
        List<String> checks;
        synchronized (enabledTags) {
            checks = new ArrayList<>(enabledTags);
        }
        return checks;
    }

    /**
     * Registers the two periodic tasks with ids 1001 and 1002, then asks ActivationManager to
     * dispatch them.
     */
    private static void registerTasks(final Context context) {
        // pre-load
        ActivationManager.registerListener(1001, new PeriodicTask(1001) {
            @Override
            public boolean execute() {
                ModuleManager mgr = ModuleManager.getInstance();
                List<String> tags = mgr.getTags();
                // “请求列表”需要用的数据
                List<PreRequest> pres = new ArrayList<>();
                for (String tag : tags) {
                    // 根据tag获取对应的模块
                    NeptuneModule module = mgr.getModule(tag);

                    // A tag with no loaded module uses a one-hour interval and a timeout of 0.
                    int hitInterval = 3600; //one hour
                    int timeout = 0;
                    if (module != null) {
                        hitInterval = module.getInterval(tag);
                        timeout = module.getTimeout(tag);
                    }
                    // The interval stored for the tag in TagPrefs is read, with the module's value
                    // as the default.
                    int preInterval = TagPrefs.getInterval(context, tag, hitInterval);
                    // On the first run of the day the module's timeout is used as it is; otherwise
                    // the stored value is read.
                    long last = ActivationManager.firstOfDay ? timeout :
                            TagPrefs.getTimeout(context, tag, timeout);
                    // A last success of 0 on the first run or the first of the day forces the tag
                    // into the batch. Otherwise a tag is due when its last success lies in the
                    // future or is older than its interval. For example, with an interval of 3600
                    // s and a success two hours ago, 7,200,000 ms is more than 3,600,000 ms, so
                    // the tag is added.
                    long lastSuccess;
                    if (!firstRunDone || ActivationManager.firstOfDay) {
                        lastSuccess = 0;
                    } else {
                        // 获取上次成功的请求时间
                        lastSuccess = TagPrefs.getLastSuccessTime(context, tag);
                    }
                    // 判断此tag是否需要请求
                    if (System.currentTimeMillis() < lastSuccess || System.currentTimeMillis()
                            - lastSuccess > preInterval * 1000) {
                        // 当前tag需要加入到“请求列表”中
                        pres.add(new PreRequest(tag, last, preInterval));
                    }
                }

                // 至此“请求列表”已经准备完毕
                if (pres.isEmpty()) {
                    // When no tag is due, nothing is sent and no times are written.
                    return false;
                }
 
                // The first run skips the random sleep only when the version has changed. Every
                // later run sleeps.
                if (!firstRunDone) {
                    if (!VersionTracker.hasChanged) {
                        // 第一次执行前随机延时
                        RandomDelay.sleepRandomly();
                    }
                    firstRunDone = true;
                } else {
                    RandomDelay.sleepRandomly();
                }

                // 开始访问并判断是否成功
                boolean success = ModuleManager.isSuccess
                        (PlanetNeptune.getInstance().sendAutoRequest(pres));

                // 成功的话保存本次请求的时间到本地
                if (success) {
                    // Every tag in the batch gets the same timestamp, written through one editor.
                    long now = System.currentTimeMillis();
                    SharedPreferences.Editor editor = TagPrefs.getPrefs(context).edit();
                    for (PreRequest pre : pres) {
                        TagPrefs.putLastSuccessTime(editor, pre.tag, now);
                    }
                    // 使用apply()异步提交
                    editor.apply();
                    // firstOfDay is cleared only after a successful request, so a failed one keeps
                    // forcing every tag on the next run.
                    ActivationManager.firstOfDay = false;
                }
                return success;
            }

            @Override
            public boolean isEnabled() {
                // Needs backup enabled, a client id, and a registry that is not suspended.
                return PlanetNeptune.getInstance().getConfig().isBackupEnabled()
                        && !TextUtils.isEmpty(ChannelManager.getClientId(context))
                        && !ModuleRegistry.getInstance().isSuspended();
            }

            @Override
            public long getIntervalSeconds() {
                // The task checks every 30 minutes; whether each tag is due is decided per tag
                // inside execute.
                return 30 * 60;
            }
        });
        // auto config
        ActivationManager.registerListener(1002, new PeriodicTask(1002) {
            @Override
            public boolean execute() {
                // Always waits at least one second. The random delay is added except on the first
                // poll after a version change.
                long sleepTime = 1000;
                if (!pollStarted) {
                    if (!VersionTracker.hasChanged) {
                        sleepTime += RandomDelay.nextDelay();
                    }
                    pollStarted = true;
                } else {
                    sleepTime += RandomDelay.nextDelay();
                }
                // An interrupted sleep is ignored and the request still goes out.
                try {
                    // 等待一段时间
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {

                }
                // 执行网络请求并返回执行状态
                return isSuccess(
                        PlanetNeptune.getInstance().requestConfig("auto"));
            }

            @Override
            public boolean isEnabled() {
                return !TextUtils.isEmpty(ChannelManager.getClientId(context));
            }

            @Override
            public long getIntervalSeconds() {
                // Reads "up_intv" with a default of 3600 s. Values above one day fall back to
                // 3600; for example, 172,800 becomes 3600.
                long intervalSeconds = RemotePrefs.getInt(context,
                        "neptune", "up_intv", 1 * 60 * 60);
                if (intervalSeconds > TimeUnit.DAYS.toSeconds(1)) {
                    // 默认1 * 60 * 60
                    intervalSeconds = 1 * 60 * 60;
                }
                return intervalSeconds;
            }
        });
        // Dispatch happens only after both tasks are registered, so both are included.
        ActivationManager.dispatchToListeners(context);
    }

    /**
     * The tag is lowercased to match the stored form. Callers must not pass null.
     */
    void removeTag(String tag) {
        tag = tag.toLowerCase(Locale.US);
        synchronized (enabledTags) {
            enabledTags.remove(tag);
        }
    }

    /**
     * Empty entries are dropped and the others are lowercased outside the lock, so the lock is
     * held only for addAll.
     */
    void addTags(List<String> tags) {
        List<String> ts = new ArrayList<>();
        for (String tag : tags) {
            if (!TextUtils.isEmpty(tag)) {
                ts.add(tag.toLowerCase(Locale.US));
            }
        }
        synchronized (enabledTags) {
            enabledTags.addAll(ts);
        }
    }

    /**
     * Class names are resolved on the calling thread. Unknown classes and classes that are not
     * NeptuneModule are dropped, and instantiation then runs on the background executor.
     */
    void preloadClasses(final List<String> clazzs) {
        if (clazzs == null) {
            return;
        }
        // 根据传递的module类名集合执行加载
        final Set<Class<NeptuneModule>> set = new HashSet<>(4);
        for (String name : clazzs) {
            if (TextUtils.isEmpty(name)) {
                continue;
            }
            try {
                Class<?> clazz = Class.forName(name);
                if (NeptuneModule.class.isAssignableFrom(clazz)) {
                    set.add((Class<NeptuneModule>) clazz);
                }
            } catch (ClassNotFoundException e) {
            }
        }
        Task.BACKGROUND_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                loadModules(PlanetNeptune.getContext(), set);
                // The set belongs only to this runnable and is emptied once loading ends.
                set.clear();
             }
        });
    }
}
