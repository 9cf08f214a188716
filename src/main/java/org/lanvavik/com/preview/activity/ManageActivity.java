/*
 * Data-management screen with two email contact rows and a back button. The layout and view ids
 * are looked up by name through ResourceHelper, but onClick compares against generated R.id
 * constants, so both must resolve to the same ids for taps to be routed. Each email row opens a
 * send-to intent with a slide transition.
 */
package org.lanvavik.com.preview.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.lanvavik.com.preview.R;
import org.lanvavik.com.preview.util.ResourceHelper;

public class ManageActivity extends Activity implements View.OnClickListener {
    private ResourceHelper resourceHelper;

    @Override
    public void finish() {
        super.finish();
        // Plays the reverse slide on every finish, including the one from the back button.
        overridePendingTransition(R.anim.window_left_enter, R.anim.window_right_exit);
    }

    @Override
    public void onClick(View v) {
        // Stays null for the back button, so only the email rows reach the launch block below.
        Intent intentContact = null;
        int resId = v.getId();
        if (resId == R.id.ll_manage_contact) {
            Uri uri = Uri.parse("mailto:themes_privacy@vendor.example");
            intentContact = new Intent(Intent.ACTION_SENDTO, uri);
        } else if (resId == R.id.ll_query_contact) {
            Uri uri = Uri.parse("mailto:dpo@vendor.example");
            intentContact = new Intent(Intent.ACTION_SENDTO, uri);
        } else if (resId == R.id.iv_manage_back) {
            finish();
        }

        if (intentContact != null) {
            try {
                startActivity(intentContact);
                // The transition is applied only after startActivity succeeds.
                overridePendingTransition(R.anim.window_right_enter, R.anim.window_left_exit);
            } catch (ActivityNotFoundException e) {
                // No app sends email here; the screen stays as it is.
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 获取系统中的资源
        resourceHelper = ResourceHelper.getInstance(getApplicationContext());
        setContentView(resourceHelper.getLayout("activity_manage"));

        LinearLayout llContact = findViewById(resourceHelper.getId("ll_manage_contact"));
        LinearLayout llQueryContact = findViewById(resourceHelper.getId("ll_query_contact"));
        ImageView ivBack = findViewById(resourceHelper.getId("iv_manage_back"));
        TextView tvTitle = findViewById(resourceHelper.getId("tv_manage_title"));

        // 注册点击监听
        llContact.setOnClickListener(this);
        llQueryContact.setOnClickListener(this);
        ivBack.setOnClickListener(this);

        // The title text comes from the app's own resources rather than the by-name helper.
        tvTitle.setText(getResources().getString(R.string.manage_data));
    }
}
