/*
 * Robolectric tests that walk the app's screens as a user would and check what each tap shows,
 * starts, stores or broadcasts. They reuse AppRun to start the replacement servers once per class,
 * to give the app a channel before each test, to start the launcher activity and to let posted
 * work settle after every tap. Started activities aren't launched for real: a test reads the next
 * started intent from the shadow and builds the target activity itself when it must go on.
 * Analytics is checked through logged, which polls the local event store and the replacement
 * server until the event shows up.
 */
package org.lanvavik.com.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.livewallpaper.remote.aidl.IApplyWallpaper;

import java.util.List;

import app.store.EventStore;
import org.alex.analytics.AnalyticsClient;
import org.alex.analytics.biz.core.domain.AppEvent;
import org.common.identity.utils.PrefsFlags;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lanvavik.com.preview.activity.MainActivity;
import org.lanvavik.com.preview.activity.ManageActivity;
import org.lanvavik.com.preview.activity.SettingActivity;
import org.lanvavik.com.preview.exported.ApplyWallpaperActivity;
import org.lanvavik.com.preview.exported.ExportedService;
import org.lanvavik.com.preview.receiver.ActivateRegisterReceiver;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.json.JSONObject;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Action of the intent the app starts for a result so the user can pick its live wallpaper.
     */
    private static final String CHOOSER = "android.service.wallpaper.CHANGE_LIVE_WALLPAPER";
    /**
     * Action of the broadcast that reports the chooser's result code and this app's package name.
     */
    private static final String RESULT_ACTION = "com.lanvavik.livewallpaper.broadcast.action";
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void servers() throws Exception {
        AppRun.servers();
    }

    @Before
    public void channel() {
        AppRun.channel(app);
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Without settling, the work the click posts hasn't run and the next check would see the
        // old screen.
        AppRun.settle();
    }

    private static void tapDialog(int id) {
        // Reads the most recently shown dialog, so it must be called while the wanted dialog is
        // the latest one.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        AppRun.settle();
    }

    private static Uri viewed(Activity activity) {
        // Consumes the next started intent, which must be an ACTION_VIEW, and returns its data.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getData();
    }

    /** Checks that the chooser for this app's wallpaper was asked for with the request code. */
    private static ShadowActivity.IntentForResult chooser(Activity activity, int requestCode) {
        // Consumes the next start-for-result. Its extra must name the app's wallpaper service.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CHOOSER, started.intent.getAction());
        assertEquals(requestCode, started.requestCode);
        ComponentName wallpaper = started.intent.getParcelableExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT");
        assertEquals("com.lanvavik.livewallpaper.core.CoreWallpaperService", wallpaper.getClassName());
        return started;
    }

    @Test
    public void privacyPageLinksThenContinueStoresConsentAndShowsGuide() throws Exception {
        Activity main = AppRun.start(app);
        // Before consent the privacy page is shown and the install guide isn't in the layout.
        assertNull(main.findViewById(R.id.install_guide_btn));
        TextView prompt = main.findViewById(R.id.iv_privacy_prompt);
        Spanned text = (Spanned) prompt.getText();
        // The prompt must hold exactly two links, User Agreement and then Privacy Policy. Each
        // opens a privacy page whose URL ends with its own type parameter (9 and 7).
        URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
        assertEquals(2, links.length);
        String[] names = {"User Agreement", "Privacy Policy"};
        String[] types = {"type=9", "type=7"};
        for (int i = 0; i < 2; i++) {
            assertEquals(names[i], text.subSequence(text.getSpanStart(links[i]), text.getSpanEnd(links[i])).toString());
            // Clicking a URLSpan starts an ACTION_VIEW for its URL, and viewed then reads that
            // intent.
            links[i].onClick(prompt);
            Uri uri = viewed(main);
            assertEquals("privacy-api.vendor.example", uri.getHost());
            assertTrue(uri.toString().endsWith(types[i]));
        }

        tap(main, R.id.btn_welcome_done);
        // With no launcher present, Continue replaces the privacy page with the install guide and
        // starts no activity.
        assertNull(main.findViewById(R.id.btn_welcome_done));
        assertNotNull(main.findViewById(R.id.install_guide_btn));
        assertNull(shadowOf(main).getNextStartedActivity());

        // The consent is kept: the next start goes straight to the install guide.
        Activity again = AppRun.start(app);
        assertNull(again.findViewById(R.id.btn_welcome_done));
        assertNotNull(again.findViewById(R.id.install_guide_btn));
    }

    @Test
    public void continueWithLauncherOpensChooser() throws Exception {
        // Any app that answers the theme identify broadcast counts as a launcher.
        ResolveInfo theme = new ResolveInfo();
        theme.activityInfo = new ActivityInfo();
        theme.activityInfo.packageName = "com.other.launcher";
        Intent identify = new Intent("com.lanvavik.theme.unity.IDENTIFY", Uri.parse("apustheme://"));
        // A registered intent is matched by its action, data and category, so the category is
        // added before it is registered.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(identify.addCategory("com.lanvavik.theme.unity.DEFAULT"), theme);
        Activity main = AppRun.start(app);
        tap(main, R.id.btn_welcome_done);
        // With a launcher present, Continue starts the chooser with request code 1001 instead of
        // showing the guide.
        chooser(main, 1001);
        assertNull(main.findViewById(R.id.install_guide_btn));
    }

    @Test
    public void backOpensExitDialogWhoseButtonsStayOrLeave() throws Exception {
        Activity main = AppRun.start(app);
        // Back on each page, first the privacy page and then the install guide, opens a dialog.
        // Its right button only closes the dialog, and the activity stays open.
        for (int page = 0; page < 2; page++) {
            main.onBackPressed();
            AppRun.settle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            tapDialog(R.id.tv_disagree_right);
            assertFalse(dialog.isShowing());
            assertFalse(main.isFinishing());
            if (page == 0) {
                // After the first round, Continue moves to the install guide for the second.
                tap(main, R.id.btn_welcome_done);
            }
        }
        // The install guide's dialog offers more themes on its right button.
        assertEquals("themes.vendor.example", viewed(main).getHost());

        main.onBackPressed();
        AppRun.settle();
        // The left button of the exit dialog finishes the activity.
        tapDialog(R.id.tv_disagree_left);
        assertTrue(main.isFinishing());
    }

    @Test
    public void exitDialogKeepsItsTextsWhenRecreated() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().onBackPressed();
        AppRun.settle();
        // recreate destroys and rebuilds the activity. The dialog shown again must still carry the
        // exit summary text.
        controller.recreate();
        AppRun.settle();
        TextView summary = ShadowDialog.getLatestDialog().findViewById(R.id.tv_content_summary);
        assertEquals(app.getString(R.string.privacy_exit_summary), summary.getText().toString());
    }

    @Test
    public void installButtonOpensStoreLink() throws Exception {
        Activity main = AppRun.start(app);
        tap(main, R.id.btn_welcome_done);
        // With no launcher installed, the install button opens a store page for the launcher
        // package with a fixed referrer.
        tap(main, R.id.install_guide_btn);
        Uri uri = viewed(main);
        assertEquals("play.google.com", uri.getHost());
        assertEquals("com.lanvavik.launcher", uri.getQueryParameter("id"));
        assertEquals("utm_source=Livewallpaper&utm_campaign=preview", uri.getQueryParameter("referrer"));
    }

    @Test
    public void installedLauncherOpensChooser() throws Exception {
        Activity main = AppRun.start(app);
        tap(main, R.id.btn_welcome_done);
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.lanvavik.launcher.pro"));
        // A package-added broadcast for the .pro package, with nothing installed, must not open
        // the chooser.
        app.sendBroadcast(added);
        AppRun.settle();
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        // Once the launcher package is installed and its addition broadcast, the chooser opens.
        AppRun.installLauncher(app, "com.lanvavik.launcher");
        app.sendBroadcast(added.setData(Uri.parse("package:com.lanvavik.launcher")));
        AppRun.settle();
        chooser(main, 1001);
    }

    @Test
    public void chooserResultIsBroadcastAndLauncherOpened() throws Exception {
        // Both launcher packages are installed. After an OK result, the plain launcher package
        // must be the one started.
        AppRun.installLauncher(app, "com.lanvavik.launcher.pro");
        AppRun.installLauncher(app, "com.lanvavik.launcher");
        Activity main = AppRun.start(app);
        tap(main, R.id.btn_welcome_done);
        // The chooser's own intent is fed back as an OK result, as the system would return it.
        shadowOf(main).receiveResult(chooser(main, 1001).intent, Activity.RESULT_OK, null);

        assertEquals("com.lanvavik.launcher", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast sent carries the result. RESULT_OK is -1, so the default 0 can't pass
        // the check by accident.
        Intent result = sent.get(sent.size() - 1);
        assertEquals(RESULT_ACTION, result.getAction());
        assertEquals(Activity.RESULT_OK, result.getIntExtra("resultCode", 0));
        assertEquals(app.getPackageName(), result.getStringExtra("packageName"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void settingsOpenLinksSwitchAnalyticsAndManageData() throws Exception {
        // The flag shows the analytics switch and data management.
        PrefsFlags.setFlag(app, "", true);
        Activity main = AppRun.start(app);
        tap(main, R.id.btn_welcome_done);
        tap(main, R.id.certificate_setting);
        Intent open = shadowOf(main).getNextStartedActivity();
        // The settings activity is built by hand from the intent the main screen started.
        Activity settings = Robolectric.buildActivity(SettingActivity.class, open).setup().get();

        tap(settings, R.id.rl_privacy_policy);
        assertTrue(viewed(settings).toString().endsWith("type=7"));
        tap(settings, R.id.rl_user_agreement);
        assertTrue(viewed(settings).toString().endsWith("type=9"));

        // Switching off asks first; Cancel keeps it on.
        assertTrue(AnalyticsClient.isOptedIn());
        // The switch opens a popup, and its right button keeps analytics opted in.
        tap(settings, R.id.iv_user_switch);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_btn_right).performClick();
        assertTrue(AnalyticsClient.isOptedIn());
        // The user experience row opens the same popup, and its left button opts out.
        tap(settings, R.id.rl_user_experience);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_btn_left).performClick();
        assertFalse(AnalyticsClient.isOptedIn());
        // Switching back on takes effect at once, with no popup.
        tap(settings, R.id.iv_user_switch);
        assertTrue(AnalyticsClient.isOptedIn());

        tap(settings, R.id.rl_manage);
        Intent manage = shadowOf(settings).getNextStartedActivity();
        assertEquals(ManageActivity.class.getName(), manage.getComponent().getClassName());
        Activity rows = Robolectric.buildActivity(ManageActivity.class, manage).setup().get();
        tap(rows, R.id.ll_manage_contact);
        // Both contact rows start mailto intents, the second one with ACTION_SENDTO.
        assertEquals("mailto:themes_privacy@vendor.example", shadowOf(rows).getNextStartedActivity().getDataString());
        tap(rows, R.id.ll_query_contact);
        Intent mail = shadowOf(rows).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:dpo@vendor.example", mail.getDataString());
        // With no app that sends email, a tap keeps the screen open.
        shadowOf(app).checkActivities(true);
        tap(rows, R.id.ll_manage_contact);
        assertFalse(rows.isFinishing());
    }

    @Test
    public void exportedServiceAppliesWallpaperThroughActivity() throws Exception {
        ExportedService service = Robolectric.setupService(ExportedService.class);
        // The binder is wrapped as the AIDL interface, as a client would do. applyWallpaper must
        // start ApplyWallpaperActivity from the app context.
        IApplyWallpaper.Stub.asInterface(service.onBind(new Intent())).applyWallpaper();
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(ApplyWallpaperActivity.class.getName(), start.getComponent().getClassName());

        Activity apply = Robolectric.buildActivity(ApplyWallpaperActivity.class, start).setup().get();
        // That activity asks for the chooser with request code 1002. A cancelled result is still
        // broadcast, and the activity finishes.
        shadowOf(apply).receiveResult(chooser(apply, 1002).intent, Activity.RESULT_CANCELED, null);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent result = sent.get(sent.size() - 1);
        assertEquals(RESULT_ACTION, result.getAction());
        // The default 1 differs from RESULT_CANCELED, which is 0, so the check fails if the extra
        // is missing.
        assertEquals(Activity.RESULT_CANCELED, result.getIntExtra("resultCode", 1));
        assertTrue(apply.isFinishing());
    }

    /** The first event of that id that analytics stored or sent to its server, as the server shows it. */
    private static JSONObject logged(int id) throws Exception {
        // Checks every 100 ms for up to 20 seconds. Each round settles the looper, then searches
        // the stored events and then those the replacement server received, so the event is found
        // whether it is still queued or already sent.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            AppRun.settle();
            for (AppEvent event : EventStore.getInstance().queryAllEvents(false)) {
                if (event.getEventName() == id) {
                    // A stored event is reshaped to the server's form: its module name plus its
                    // value parsed as a JSON params object.
                    return new JSONObject().put("module", event.getModuleName()).put("params", new JSONObject(event.getEventValue()));
                }
            }
            for (JSONObject event : AppRun.alex.events()) {
                if (event.optInt("id") == id) {
                    return event;
                }
            }
        }
        throw new AssertionError("event " + id + " not logged");
    }

    @Test
    public void activationIsLoggedWithItsTypeOnceConsentIsGiven() throws Exception {
        Activity main = AppRun.start(app);
        Intent activate = new Intent().setComponent(new ComponentName(app, ActivateRegisterReceiver.class));
        // The first activation, for the .pro package, arrives while the privacy page is still
        // showing.
        app.sendBroadcast(activate.putExtra("packagename", "com.lanvavik.launcher.pro"));
        AppRun.settle();
        tap(main, R.id.btn_welcome_done);
        // After consent, the same receiver gets the activation of the plain launcher package.
        app.sendBroadcast(activate.putExtra("packagename", "com.lanvavik.launcher"));
        AppRun.settle();
        // Finds the event by its numeric id, then checks its module and params.
        JSONObject logged = logged(67244405);
        assertEquals("fantasy", logged.getString("module"));
        JSONObject params = logged.getJSONObject("params");
        assertEquals("launcher_activate", params.getString("name_s"));
        assertEquals(app.getPackageName(), params.getString("package_s"));
        // Before the consent nothing is logged, so the first one carries the launcher's type.
        assertEquals("apus", params.getString("type_s"));
    }
}
