/*
 * Settings screen with privacy links and a switch for usage analytics. initViews builds the views
 * from a layout and ids resolved by name. It always wires the policy, agreement and back controls,
 * and it shows the data-management row and the analytics switch only when the PrefsFlags flag is
 * set. Turning analytics on takes effect at once, while turning it off goes through a confirmation
 * popup whose left button logs the change and then opts out. Several taps are reported as
 * analytics events with the page name and a type string, and the window is dimmed while the popup
 * is open.
 */
package org.lanvavik.com.preview.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.alex.analytics.AnalyticsClient;
import org.lanvavik.com.preview.R;
import org.lanvavik.com.preview.util.PrivacyUrls;
import org.lanvavik.com.preview.util.ResourceHelper;
import org.lanvavik.com.preview.util.WallpaperHelper;
import org.common.identity.utils.PrefsFlags;

public class SettingActivity extends Activity implements View.OnClickListener {
    /**
     * User app behavior switch.
     */
    private ImageView iv_user_switch;
    private ResourceHelper resourceHelper;

    private PopupWindow authorizationPopup;

    /**
     * 设置背景的透明度.
     *
     * @param bgAlpha 背景透明度值
     */
    private void setWindowAlpha(Float bgAlpha) {
        // Alpha below 1 makes the whole activity window translucent, for example 0.6 while the
        // popup shows and 1.0 afterwards. The dim flag is added on each call and is not cleared
        // here.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setAttributes(lp);
    }

    /**
     * 日志上报.
     *
     * @param transmitFlag 参见 PrefsFlags
     */
    private void logPageView(final boolean transmitFlag) {
        Bundle params = new Bundle();
        // Page name
        params.putString("name_s", "setting_page");
        // Flag
        params.putString("flag_s", transmitFlag ? "EU" : "not_EU");
        // The same flag that controls which rows initViews shows decides the region value sent
        // with this page-view event.
        AnalyticsClient.getInstance().logEvent(67240565, params);
    }

    /**
     * 界面初始化.
     */
    public void initViews() {
        // resourceHelper must already be set, because the layout and every view id here are
        // resolved through it.
        setContentView(resourceHelper.getLayout("theme_setting"));

        // 获取用户信息上报开关状态
        boolean userExperience = PrefsFlags.getFlag(this, "");

        // 获取用户隐私数据按钮
        LinearLayout ll_user_experience = findViewById(resourceHelper.getId("rl_user_experience"));
        // 获取用户隐私政策按钮
        LinearLayout ll_privacy_policy = findViewById(resourceHelper.getId("rl_privacy_policy"));
        // 获取用户协议按钮
        LinearLayout ll_user_agreement = findViewById(resourceHelper.getId("rl_user_agreement"));
        // 获取信息发送联系修改数据
        LinearLayout ll_manage_data = findViewById(resourceHelper.getId("rl_manage"));
        // 获取用户体验开关
        iv_user_switch = findViewById(resourceHelper.getId("iv_user_switch"));

        // 获取返回按钮
        LinearLayout ll_back = findViewById(resourceHelper.getId("ll_setting_back"));

        // 获取返回按钮
        ImageView ic_setting_back = findViewById(resourceHelper.getId("iv_setting_back"));
        // 获取隐私政策箭头按钮
        ImageView iv_policy_arrow = findViewById(resourceHelper.getId("iv_policy_arrow"));
        // 获取用户协议箭头按钮
        ImageView iv_agreement_arrow = findViewById(resourceHelper.getId("iv_agreement_arrow"));
        ImageView iv_manage_arrow = findViewById(resourceHelper.getId("iv_manage_arrow"));

        // In right-to-left layouts the back icon and arrows are turned 180 degrees to point the
        // other way. The manage arrow is turned below, only when its row is shown.
        if (WallpaperHelper.isRtl()) {
            ic_setting_back.setRotation(180);
            iv_policy_arrow.setRotation(180);
            iv_agreement_arrow.setRotation(180);
        }

        // Without the flag, these rows get no click listener, so their ids never reach onClick.
        if (userExperience) {
            ll_manage_data.setVisibility(View.VISIBLE);
            ll_user_experience.setVisibility(View.VISIBLE);
            ll_manage_data.setOnClickListener(this);
            ll_user_experience.setOnClickListener(this);
            iv_user_switch.setOnClickListener(this);
            // The icon is set from the current opt-in state when the screen is built.
            iv_user_switch.setBackgroundResource(AnalyticsClient.isOptedIn() ? R.drawable.user_open : R.drawable.user_close);
            if (WallpaperHelper.isRtl()) {
                iv_manage_arrow.setRotation(180);
            }
        }
        ll_privacy_policy.setOnClickListener(this);
        ll_user_agreement.setOnClickListener(this);
        ll_back.setOnClickListener(this);
        ic_setting_back.setOnClickListener(this);
        // A page view is logged each time the views are built, which means on every onCreate.
        logPageView(userExperience);
    }

    /**
     * 用户行为统计开启和关闭提示.
     */
    public void showAuthorizationDialog() {
        View popView = LayoutInflater.from(this).inflate(R.layout.custom_dialog, null);

        // The popup is created on the first call and kept in the field. Outside touch and focus
        // let a tap outside the popup or a back press dismiss it.
        if (authorizationPopup == null) {
            authorizationPopup = new PopupWindow(popView, RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            authorizationPopup.setOutsideTouchable(true);
            authorizationPopup.setFocusable(true);
        }
        // Dims the window while the popup is up. Every dismissal sets the alpha back to 1.
        setWindowAlpha(0.6f);

        TextView lock_dialog_title = popView.findViewById(R.id.lock_dialog_title);
        TextView lock_dialog_message = popView.findViewById(R.id.lock_dialog_message);

        TextView tv_btn_left = popView.findViewById(R.id.tv_btn_left);
        TextView tv_btn_right = popView.findViewById(R.id.tv_btn_right);

        lock_dialog_title.setText(getResources().getString(R.string.
                whether_authorization));

        lock_dialog_message.setText(getResources().getString(R.string.authorization_explain));

        tv_btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The left button confirms: the popup closes first, then analytics is toggled.
                if (authorizationPopup != null) {
                    authorizationPopup.dismiss();
                    setWindowAlpha(1.f);
                }

                // 上传用户行为
                if (AnalyticsClient.isOptedIn()) {
                    // When analytics is on, the icon switches to closed and the opt-out tap is
                    // logged before optOut is called. When it is off, this button turns it back
                    // on.
                    iv_user_switch.setBackgroundResource(R.drawable.user_close);
                    Bundle params = new Bundle();
                    params.putString("name_s", "setting_page");
                    params.putString("type_s", "user_plan");
                    AnalyticsClient.getInstance().logEvent(67262581, params);
                    AnalyticsClient.optOut();
                } else {
                    iv_user_switch.setBackgroundResource(R.drawable.user_open);
                    AnalyticsClient.optIn();
                }
            }
        });
        // The right button only closes the popup and leaves the setting unchanged.
        tv_btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (authorizationPopup != null) {
                    authorizationPopup.dismiss();
                    setWindowAlpha(1.f);
                }
            }
        });
        // Runs on every dismissal, including taps outside the popup, so full alpha is restored
        // even when no button was pressed.
        authorizationPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1.f);
            }
        });
        // Centered over the activity's decor view.
        authorizationPopup.showAtLocation(getWindow().getDecorView(),
                Gravity.CENTER, 0, 0);
    }

    @Override
    public void finish() {
        super.finish();
        // Fade transition on every finish. onStart applies the same pair.
        overridePendingTransition(R.anim.window_fade_enter, R.anim.window_fade_exit);
    }

    @Override
    public void onClick(View v) {
        int resId = v.getId();

        if (resId == R.id.rl_privacy_policy) {
            Bundle params = new Bundle();
            params.putString("name_s", "setting_page");
            params.putString("type_s", "privacy_policy");
            AnalyticsClient.getInstance().logEvent(67262581, params);
            // 获取隐私政策URL
            Uri uri = Uri.parse(PrivacyUrls.getPrivacyUrl(this, 7));
            Intent intentPrivacyPolicy = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intentPrivacyPolicy);
        }
        if (resId == R.id.rl_user_agreement) {
            Bundle params = new Bundle();
            params.putString("name_s", "setting_page");
            params.putString("type_s", "user_agreement");
            AnalyticsClient.getInstance().logEvent(67262581, params);
            // 获取用户服务协议URL
            Uri uri = Uri.parse(PrivacyUrls.getPrivacyUrl(this, 9));
            Intent intentUserAgreement = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intentUserAgreement);
        }
        // Either the switch icon or its row toggles the setting. Turning it off needs
        // confirmation, while turning it on is immediate.
        if (resId == R.id.iv_user_switch || resId ==
                R.id.rl_user_experience) {
            // 上传用户行为
            if (AnalyticsClient.isOptedIn()) {
                showAuthorizationDialog();
            } else {
                iv_user_switch.setBackgroundResource(R.drawable.user_open);
                AnalyticsClient.optIn();
            }
        }
        // Both the back row and the back icon close the screen.
        if (resId == R.id.ll_setting_back ||
                resId == R.id.iv_setting_back) {
            finish();
        }
        if (resId == R.id.rl_manage) {
            // The manage screen opens with a slide transition and then the tap is logged.
            Intent manageActivity = new Intent(this, ManageActivity.class);
            startActivity(manageActivity);
            overridePendingTransition(R.anim.window_right_enter, R.anim.window_left_exit);
            Bundle params = new Bundle();
            params.putString("name_s", "setting_page");
            params.putString("type_s", "email");
            AnalyticsClient.getInstance().logEvent(67262581, params);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 获取系统中的资源
        resourceHelper = ResourceHelper.getInstance(getApplicationContext());
        // resourceHelper must be assigned before initViews runs.
        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The fade transition is also applied each time the activity starts.
        overridePendingTransition(R.anim.window_fade_enter, R.anim.window_fade_exit);
    }
}
