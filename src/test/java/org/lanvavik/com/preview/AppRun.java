package org.lanvavik.com.preview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.bridevo.prefs.ChannelManager;
import org.common.identity.utils.PrefsFlags;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.AlexServer;
import stubs.NeptuneServer;

/**
 * The app's run command: starts the app as the system would (the application from the manifest,
 * the activity of its MAIN/LAUNCHER intent), taps the views whose ids -Dtap names (comma-separated,
 * "back" presses Back), prints what the screen shows and saves it as a PNG (-Dshot).
 * -Dlauncher=true installs the launcher first; -Deu=true sets the flag of users in the EU.
 * <pre>mvn test -Dtest=AppRun -Dtap=btn_welcome_done -Dshot=target/app-screen.png</pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
    static final String LAUNCHER = "com.lanvavik.launcher";
    static AlexServer alex;
    static NeptuneServer neptune;

    /** Starts the replacement servers of stubs/ on 127.0.0.1, before the app, and points the app at them. */
    @BeforeClass
    public static void servers() throws IOException {
        if (alex == null) {
            alex = new AlexServer(0);
            System.setProperty("alex.server", alex.url());
            neptune = new NeptuneServer(0);
            System.setProperty("neptune.server", neptune.url());
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        channel(app);
        // The flag (set for users in the EU) shows the analytics switch and data management.
        PrefsFlags.setFlag(app, "", Boolean.getBoolean("eu"));
        if (Boolean.getBoolean("launcher")) {
            installLauncher(app, LAUNCHER);
        }
        Activity activity = follow(start(app));
        for (String tap : System.getProperty("tap", "").split(",")) {
            if (tap.isEmpty()) {
                continue;
            }
            System.out.println("tap " + tap);
            if (tap.equals("back")) {
                activity.onBackPressed();
            } else {
                find(app, tap).performClick();
            }
            settle();
            activity = follow(activity);
        }
        System.out.println("screen of " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
        String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
        View top = activity.getWindow().getDecorView();
        boolean above = false;
        Bitmap bitmap = Bitmap.createBitmap(top.getWidth(), top.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        for (String name : names) {
            View root = WindowManagerGlobal.getInstance().getRootView(name);
            // Windows of the activities below the current one are covered by it.
            above |= root == top;
            if (!above || root.getVisibility() != View.VISIBLE) {
                continue;
            }
            print(app, root);
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            // Windows smaller than the screen (dialogs, popups) are drawn centred, dimmed behind.
            if (root.getWidth() < top.getWidth() || root.getHeight() < top.getHeight()) {
                canvas.drawColor(0x99000000);
                at[0] = (top.getWidth() - root.getWidth()) / 2;
                at[1] = (top.getHeight() - root.getHeight()) / 2;
            }
            canvas.save();
            canvas.translate(at[0], at[1]);
            root.draw(canvas);
            canvas.restore();
        }
        File shot = new File(System.getProperty("shot", "target/app-screen.png"));
        shot.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + shot.getAbsolutePath());
    }

    /**
     * Gives the app the channel that a package built for a store carries in its META-INF/np_
     * entry; analytics can't send events without one.
     */
    static void channel(Context context) {
        ChannelManager.setChannel(context, "run");
    }

    /** Starts the activity of the app's MAIN/LAUNCHER intent, as the system's launcher would. */
    static Activity start(Context context) throws Exception {
        Intent main = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(main.getComponent().getClassName())
                .asSubclass(Activity.class), main).setup().get();
        settle();
        return activity;
    }

    /** Lets posted work and animations run. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Makes a launcher package visible to the package manager, with a launchable activity. */
    static void installLauncher(Context context, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(packageName, packageName + ".Launcher");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    /** Prints what the activity started; one of this app's activities is started and returned. */
    private static Activity follow(Activity activity) throws Exception {
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null) {
            System.out.println("started " + next);
            ComponentName cn = next.getComponent();
            if (cn != null && cn.getPackageName().equals(activity.getPackageName())) {
                activity = Robolectric.buildActivity(Class.forName(cn.getClassName()).asSubclass(Activity.class), next)
                        .setup().get();
                settle();
            }
            next = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    /** Finds the view with the id of that name in the topmost window that holds it. */
    private static View find(Context context, String idName) {
        int id = context.getResources().getIdentifier(idName, "id", context.getPackageName());
        String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
        for (int i = names.length - 1; i >= 0; i--) {
            View view = WindowManagerGlobal.getInstance().getRootView(names[i]).findViewById(id);
            if (view != null) {
                return view;
            }
        }
        throw new IllegalArgumentException("no view " + idName + " on the screen");
    }

    private static void print(Context context, View view) {
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0) {
            return;
        }
        String id = "";
        try {
            id = view.getId() == View.NO_ID ? "" : context.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException noName) {
            // An id made at run time.
        }
        if (view instanceof TextView) {
            System.out.println("  " + view.getClass().getSimpleName() + " " + id + ": " + ((TextView) view).getText());
        } else if (view instanceof ImageView && !id.isEmpty()) {
            System.out.println("  image " + id);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(context, ((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
