/*
 * Carries SDK events from the send methods to every registered NeptuneListener through broadcasts
 * that stay inside the app's own package. Each static send method packs an action name and a
 * payload into an intent. onReceive, running on the receiver that registerReceiver installed,
 * switches on that name and hands the payload to the listeners on the background executor. Both
 * the agree action and the fantasy-DAU name fall through to handleActivation, which rechecks the
 * app version and reports activation. registerReceiver has to run before anything is sent; until
 * it does, nothing handles these broadcasts.
 */
package org.welmero.extention;

import bolts.Task;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.b.identity.store.BasePropertyStore;
import org.base.identity.utils.PackageUtils;
import org.fates.af.AppsFlyerMain;
import org.welmero.NeptuneConfig;
import org.welmero.NeptuneInitializer;
import org.welmero.model.ReferrerResult;
import org.welmero.model.RemoteConfig;
import org.welmero.module.NeptuneListener;

public class CloudActionReceiver extends BroadcastReceiver {

    /**
     * Every send method builds its intent with this action, and onReceive checks for it before
     * anything else.
     */
    static final String ACTION_CLOUD = "org.welmero.action.cloud";

    /**
     * The action name selects the branch in onReceive, and the data holds its payload.
     * sendActivation writes the type, but onReceive never reads it.
     */
    private static final String EXTRA_ACTION_NAME = "extra_action_name";
    private static final String EXTRA_ACTION_DATA = "extra_action_data";
    private static final String EXTRA_ACTION_TYPE = "extra_action_type";

    /**
     * onReceive compares these values with equals, so any other name returns without doing
     * anything.
     */
    private static final String ACTION_REMOTE_CONFIG = "remote_config";
    private static final String ACTION_ACTIVATION = "activation";
    private static final String ACTION_REMOTE_FILE = "remote_file";
    private static final String ACTION_REMOTE_GLOBAL_CONFIG = "remote_global_config";
    private static final String ACTION_FANTASY_DAU = "uncoupled_f_agree";

    /**
     * Instances are only created inside registerReceiver.
     */
    private CloudActionReceiver() {
    }

    /**
     * Registers a new receiver for both the cloud action and the agree action. Any exception is
     * swallowed, so a failed registration leaves the SDK with no callbacks and gives no signal.
     */
    static void registerReceiver(Context context, NeptuneConfig config) {
        try {
            IntentFilter filter = new IntentFilter(ACTION_CLOUD);
            filter.addAction("action.fantasy.agree");
            // From Android 13 the exported state must be given; RECEIVER_NOT_EXPORTED keeps other
            // apps from delivering these actions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(new CloudActionReceiver(), filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(new CloudActionReceiver(), filter);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Used for the agree action and the fantasy-DAU name. The version check and the activation
     * report happen only in the current process, but installShuMu runs in every process that
     * receives the broadcast.
     */
    private void handleActivation(final Context context) {
        // 只在当前主进程做上报
        if (PlanetNeptune.getInstance().getConfig().isCurrentProcess()) {
            // onReceive runs on the main thread, so the version check, which may lead to a network
            // fetch, is moved to the background.
            Task.callInBackground(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    ModuleManager.checkAppVersion(PlanetNeptune.getContext(), PackageUtils.getVersionCode(PlanetNeptune.getContext()));
                    return null;
                }
            });
            // 将激活过程带上参数发送给服务器
            AppsFlyerMain.reportActive(context, !PlanetNeptune.isLicenseDisabled());
        }
        // This sits outside the process check, so it runs in every process where the receiver is
        // registered.
        NeptuneInitializer.installShuMu(context);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        // 意图不为空的情况下才执行
        if (action != null) {
            if (ACTION_CLOUD.equals(action)) {
                String actionName = intent.getStringExtra(EXTRA_ACTION_NAME);
                // A missing or empty name ends handling before any branch is tried.
                if (TextUtils.isEmpty(actionName)) {
                    return;
                }
                // 远程配置回调
                if (actionName.equals(ACTION_REMOTE_CONFIG)) {
                    // The payload is read here on the receiving thread. The listeners are then
                    // called on the background executor, so listener code must not assume the main
                    // thread.
                    final RemoteConfig remoteConfig = intent.getParcelableExtra(EXTRA_ACTION_DATA);
                    Task.call(new Callable<Object>() {
                        @Override
                        public Object call() {
                            for (NeptuneListener l : PlanetNeptune.getListeners()) {
                                l.onRemoteConfig(remoteConfig);
                            }
                            return null;
                        }
                    }, Task.BACKGROUND_EXECUTOR);
                    // Each handled branch returns, so only the fantasy-DAU name and the agree
                    // action reach handleActivation at the end.
                    return;
                } else if (actionName.equals(ACTION_ACTIVATION)) {
                    // 激活回调
                    final ReferrerResult activation = intent.getParcelableExtra(EXTRA_ACTION_DATA);
                    Task.call(new Callable() {
                        @Override
                        public Object call() {
                            // 将这个激活信息传给各监听者
                            for (NeptuneListener l : PlanetNeptune.getListeners()) {
                                l.onActivation(activation);
                            }
                            return null;
                        }
                    }, Task.BACKGROUND_EXECUTOR);
                    return;
                } else if (actionName.equals(ACTION_REMOTE_FILE)) {
                    // The data here is a file path string, not a parcelable. For example,
                    // "/a/b/c.prop" gives the name "c.prop", which is used both as the store key
                    // and as the name passed to listeners.
                    final String filePath = intent.getStringExtra(EXTRA_ACTION_DATA);
                    // 获取文件名
                    final String fileName = new File(filePath).getName();
                    // 重新加载该文件对应的属性
                    BasePropertyStore.reloadStore(context, fileName);
                    // The store is reloaded first, so this second activation report uses the
                    // values just written to the AppsFlyer properties file. It is only sent from
                    // the current process.
                    if (fileName.equals(AppsFlyerMain.AF_PROP_FILE_NAME) &&
                            PlanetNeptune.getInstance().getConfig().isCurrentProcess()) {
                        // 再上报一次
                        AppsFlyerMain.reportActive(PlanetNeptune.getContext(), true);
                    }
                    Task.call(new Callable<Object>() {
                        @Override
                        public Object call() {
                            for (NeptuneListener l : PlanetNeptune.getListeners()) {
                                l.onRemoteFile(fileName, filePath);
                            }
                            return null;
                        }
                    }, Task.BACKGROUND_EXECUTOR);
                    return;
                } else if (actionName.equals(ACTION_REMOTE_GLOBAL_CONFIG)) {
                    // The module tags sent by sendGlobalConfig arrive as a string list and are
                    // passed to each listener unchanged.
                    final List<String> list = intent.getStringArrayListExtra(EXTRA_ACTION_DATA);
                    Task.call(new Callable<Object>() {
                        @Override
                        public Object call() {
                            for (NeptuneListener l : PlanetNeptune.getListeners()) {
                                l.onGlobalConfig(list);
                            }
                            return null;
                        }
                    }, Task.BACKGROUND_EXECUTOR);
                    return;
                } else if (actionName.equals(ACTION_FANTASY_DAU)) {
                    // 与 action.fantasy.agree 一样处理
                } else {
                    return;
                }
            } else if ("action.fantasy.agree".equals(action)) {
                // 在下方统一处理
            } else {
                return;
            }
            // Reached only by the agree action or the fantasy-DAU name; every other path has
            // already returned.
            handleActivation(context);
        }
    }

    /**
     * Nothing is broadcast when the license check fails. sendActivation is the one sender that
     * skips this check.
     */
    public static void sendRemoteConfig(Context context, RemoteConfig config) {
        if (!PlanetNeptune.getInstance().checkLicense(context)) {
            return;
        }
        Intent intent = new Intent(ACTION_CLOUD);
        // Setting the package limits delivery to this app, which matches the not-exported
        // registration.
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_ACTION_NAME, ACTION_REMOTE_CONFIG);
        // RemoteConfig is written as a parcelable, and onReceive reads it back with
        // getParcelableExtra.
        intent.putExtra(EXTRA_ACTION_DATA, config);
        context.sendBroadcast(intent);
    }

    public static void sendActivation(Context context, ReferrerResult activation) {
        Intent intent = new Intent(ACTION_CLOUD);
        intent.setPackage(context.getPackageName());
        // 激活行为
        intent.putExtra(EXTRA_ACTION_NAME, ACTION_ACTIVATION);
        intent.putExtra(EXTRA_ACTION_DATA, activation);
        // The activation's trigger goes into the type extra next to the full object.
        intent.putExtra(EXTRA_ACTION_TYPE, activation.trigger);
        context.sendBroadcast(intent);
    }

    public static void sendRemoteFile(Context context, String filePath) {
        if (!PlanetNeptune.getInstance().checkLicense(context)) {
            return;
        }
        Intent intent = new Intent(ACTION_CLOUD);
        intent.setPackage(context.getPackageName());
        // 远程文件
        intent.putExtra(EXTRA_ACTION_NAME, ACTION_REMOTE_FILE);
        intent.putExtra(EXTRA_ACTION_DATA, filePath);
        context.sendBroadcast(intent);
    }

    public static void sendGlobalConfig(Context context, ArrayList<String> moduleTags) {
        if (!PlanetNeptune.getInstance().checkLicense(context)) {
            return;
        }
        Intent intent = new Intent(ACTION_CLOUD);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_ACTION_NAME, ACTION_REMOTE_GLOBAL_CONFIG);
        // The list is sent as a string ArrayList so that onReceive can read it back with
        // getStringArrayListExtra.
        intent.putStringArrayListExtra(EXTRA_ACTION_DATA, moduleTags);
        context.sendBroadcast(intent);
   }
}
