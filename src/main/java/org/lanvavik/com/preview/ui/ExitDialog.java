/*
 * Builds a custom two-action dialog from the disagree_dialog layout, fills it from a DialogContent
 * and reports to a Listener. Callers use the static show(), which sets both fields, copies the
 * four strings into the arguments and adds the fragment through the activity's fragment manager.
 * onCreateDialog then binds the views and click actions, and onStart styles the window and reports
 * the dialog as shown. The close icon and the right action only dismiss, while the left action
 * finishes the whole hosting activity after notifying the listener. Content must be available,
 * from the field or from the arguments, before the dialog is created.
 */
package org.lanvavik.com.preview.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import org.lanvavik.com.preview.R;

/**
 * Two-button dialog whose image, text and callbacks are set through the public fields before it is
 * shown; show() also keeps the content in the arguments for when the system recreates it.
 */
public final class ExitDialog extends DialogFragment {
    /**
     * Set by show() before the fragment is added; onCreateDialog reads it without a null check
     * once the arguments fallback has run.
     */
    public DialogContent content;
    /**
     * Optional: every use checks it for null before calling.
     */
    public Listener listener;

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = this.getActivity().getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        View customView = inflater.inflate(R.layout.disagree_dialog, null);
        ImageView ivCard = customView.findViewById(R.id.iv_bg_card);
        ImageView ivClose = customView.findViewById(R.id.iv_exit_view);
        TextView tvSummary = customView.findViewById(R.id.tv_content_summary);
        TextView tvActionLeft = customView.findViewById(R.id.tv_disagree_left);
        TextView tvActionRight = customView.findViewById(R.id.tv_disagree_right);
        // A dialog the system recreates has no fields set, so its content comes back from the
        // arguments and it runs without a listener.
        if (content == null && getArguments() != null) {
            // The array order is image name, summary, left text, right text, matching what show()
            // stores.
            String[] saved = getArguments().getStringArray("content");
            content = new DialogContent();
            content.imageName = saved[0];
            content.summary = saved[1];
            content.leftText = saved[2];
            content.rightText = saved[3];
        }
        // The card image is found by name among this app's drawables at runtime, so the name must
        // match a drawable resource.
        ivCard.setImageResource(this.getResources().getIdentifier(content.imageName, "drawable", this.getActivity().getPackageName()));
        tvSummary.setText(content.summary);
        tvActionLeft.setText(content.leftText);
        tvActionRight.setText(content.rightText);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                ExitDialog.this.dismiss();
            }
        });
        tvActionLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (listener != null) listener.onLeftClick();
                // The listener is told first, then the hosting activity is finished instead of
                // only dismissing the dialog, so this is the choice that leaves the screen.
                ExitDialog.this.getActivity().finish();
            }
        });
        tvActionRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (listener != null) listener.onRightClick();
                ExitDialog.this.dismiss();
            }
        });
        builder.setView(customView);
        Dialog dialog = builder.create();
        Window window = dialog.getWindow();
        // The animation style is set on the window only when a window exists.
        if (window != null) window.setWindowAnimations(R.style.dialogAnim);
        return dialog;
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Background and gravity are applied when the dialog starts; the transparent background
        // removes the default dialog frame behind the custom layout.
        Window window = this.getDialog().getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setGravity(Gravity.CENTER);
        }

        // onStart runs each time the fragment starts, so onShown fires again if the activity
        // returns to the foreground with the dialog still open.
        if (listener != null) listener.onShown();
    }

    /**
     * Shows a dialog over the activity that the context is, with the named card image, the texts
     * of the given string ids and the listener.
     */
    public static void show(Context context, String imageName, int summaryId, int leftId, int rightId, Listener listener) {
        ExitDialog dialog = new ExitDialog();
        dialog.content = new DialogContent();
        dialog.content.imageName = imageName;
        dialog.content.summary = context.getString(summaryId);
        dialog.content.leftText = context.getString(leftId);
        dialog.content.rightText = context.getString(rightId);
        dialog.listener = listener;
        Bundle args = new Bundle();
        // The strings go into the arguments because the fields are lost when the system recreates
        // the fragment; this order must match the read in onCreateDialog.
        args.putStringArray("content", new String[]{imageName, dialog.content.summary, dialog.content.leftText,
                dialog.content.rightText});
        dialog.setArguments(args);
        // The context must be an Activity, or the cast throws ClassCastException.
        dialog.show(((Activity) context).getFragmentManager(), "exit_dialog");
    }

    public static final class DialogContent {
        public String imageName;
        public String summary;
        public String leftText;
        public String rightText;
    }

    /**
     * Left and right callbacks run before the dialog's own action: finishing the activity for
     * left, dismissing for right.
     */
    public interface Listener {
        void onShown();
        void onRightClick();
        void onLeftClick();
    }
}
