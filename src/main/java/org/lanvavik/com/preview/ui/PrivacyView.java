/*
 * Shows a first-run consent screen: a terms-and-privacy text whose bracketed parts become two
 * tappable links, faded in, with a show event logged. Pressing the done button fades the content
 * back out and, when the fade ends, asks the presenter's callback to hide it. The same press
 * either shows the install guide when findLauncherPackage returns false or opens the live
 * wallpaper chooser, then stores certificated = 1 in preferences. The presenter must be set
 * through setMainPresenter before the press, or those steps are skipped. showDolphinExitDialog
 * offers an ExitDialog that reports to PrivacyExitListener.
 */
package org.lanvavik.com.preview.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.alex.analytics.AnalyticsClient;
import org.lanvavik.com.preview.R;
import org.lanvavik.com.preview.core.ColorUrlSpan;
import org.lanvavik.com.preview.contract.presenter.LauncherFinder;
import org.lanvavik.com.preview.util.LinkParser;
import org.lanvavik.com.preview.util.PrivacyUrls;
import org.lanvavik.com.preview.util.WallpaperHelper;
import org.common.identity.prefs.PrefWriter;
import org.common.identity.utils.PrefsFlags;

public final class PrivacyView extends LinearLayout implements View.OnClickListener {
    LauncherFinder mainPresenter;
    public Context context;
    public boolean certificated;
    /**
     * Kept so onClick can reverse this same fade-in animator instead of building a new one.
     */
    private ObjectAnimator animator;

    public PrivacyView(Context context) {
        super(context, null, 0);
        this.certificated = true;
        this.context = context;
        this.certificated = PrefsFlags.isSet(context, "");
        LayoutInflater.from(context).inflate(R.layout.certificate_main, this);
        Button done = this.findViewById(R.id.btn_welcome_done);
        TextView tvPrivacyPrompt = this.findViewById(R.id.iv_privacy_prompt);
        View mainView = this.findViewById(R.id.certificate_main);
        this.setPrivacyDescription(tvPrivacyPrompt);
        mainView.setAlpha(0.0F);
        this.animator = ObjectAnimator.ofFloat(mainView, View.ALPHA, 1.0F);
        this.animator.setDuration(500L);
        this.animator.setStartDelay(500L);
        this.animator.start();
        done.setOnClickListener(this);
        Bundle bundle = new Bundle();
        bundle.putString("name_s", "start_page");
        AnalyticsClient.getInstance().logEvent(67240565, bundle);
    }

    private void setPrivacyDescription(TextView view) {
        // The first url is attached to the first bracketed part of the text and the second url to
        // the next.
        String eulaLinkUrl = PrivacyUrls.getPrivacyUrl(this.context, 9);
        String privacyLinkUrl = PrivacyUrls.getPrivacyUrl(this.context, 7);
        String resourceString = this.context.getResources().getString(R.string.user_terms_privacy_link);
        String[] urls = new String[]{eulaLinkUrl, privacyLinkUrl};

        // Each bracketed part of the text links to the next url; the brackets are then removed.
        String content = Html.fromHtml(resourceString).toString();
        // Ranges are positions in the text after the brackets are removed, and each earlier pair
        // removes 2 characters, hence offset. For "See [A] and [B]", the first pair at 4 and 6
        // gives range 4..5, which is A; the second pair at 12 and 14, minus offset 2, gives
        // 10..11, which is B in "See A and B" because the span end is exclusive.
        ArrayList<LinkParser.LinkRange> linkRanges = new ArrayList();
        int start = 0;
        int offset = 0;
        int end = 0;
        for (int i = 0; i < urls.length; ++i) {
            String linkUrl = urls[i];
            start = content.indexOf("[", end);
            end = content.indexOf("]", start);
            // The search for each "[" starts at the previous "]"; if the text has fewer bracket
            // pairs than urls, the remaining urls get no link.
            if (start < 0 || end <= start) {
                break;
            }

            LinkParser.LinkRange link = new LinkParser.LinkRange(start - offset, end - offset - 1, linkUrl);
            linkRanges.add(link);
            offset += 2;
        }

        // Removes every [ and ] character; the ranges above count only the matched pairs, so the
        // text should contain no other brackets.
        content = content.replaceAll("[\\]|\\[]", "");

        SpannableStringBuilder builder = new SpannableStringBuilder(content);
        for (LinkParser.LinkRange range : linkRanges) {
            if (range != null) {
                builder.setSpan(new ColorUrlSpan(context, range.url), range.start, range.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        view.setText(builder);
        // The movement method is what makes the url spans respond to taps.
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public final void onClick(View view) {
        if (view.getId() == R.id.btn_welcome_done) {
            // The fade-out is asked for once; a fade-in still running is reversed, and the view is
            // hidden when it ends.
            if (this.animator != null && this.animator.getListeners() == null) {
                // The start delay used for the fade-in is dropped, so the reversed fade starts at
                // once.
                this.animator.setStartDelay(0L);
                this.animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public final void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (mainPresenter != null) {
                            if (mainPresenter.callback != null) {
                                mainPresenter.callback.hideCertificate();
                            }
                        }
                    }

                });
                this.animator.reverse();
            }

            if (this.mainPresenter != null) {
                // The result of findLauncherPackage decides the next step: false shows the install
                // guide through the callback, true opens the live wallpaper chooser at once with
                // request code 1001.
                if (!mainPresenter.findLauncherPackage()) {
                    if (mainPresenter.callback != null) {
                        mainPresenter.callback.showInstallGuide();
                    }
                } else {
                    WallpaperHelper.openWallpaperChooser(mainPresenter.context, 1001);
                }
            }

            // The flag is written on every press of the button, whether or not a presenter is set.
            PrefWriter.putInt("theme_share_pre", this.context, "certificated", 1);
            Bundle bundle = new Bundle();
            bundle.putString("name_s", "start_page");
            bundle.putString("type_s", "continue");
            AnalyticsClient.getInstance().logEvent(67262581, bundle);
        }

    }

    public final void showDolphinExitDialog() {
        ExitDialog.show(context, "privacy_exit_card", R.string.privacy_exit_summary, R.string.privacy_exit_left,
                R.string.privacy_exit_right, new PrivacyExitListener(this));
    }

    public final void setMainPresenter(LauncherFinder presenter) {
        this.mainPresenter = presenter;
    }

}
