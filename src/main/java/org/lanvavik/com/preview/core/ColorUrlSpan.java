/*
 * A link span that draws its text underlined in one fixed resource color, read once in the
 * constructor; clicks keep URLSpan's handling of the URL.
 */
package org.lanvavik.com.preview.core;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.URLSpan;

import org.lanvavik.com.preview.R;

public final class ColorUrlSpan extends URLSpan {

    private final int linkColor;

    public ColorUrlSpan(final Context context, String url) {
        super(url);

        linkColor = context.getResources().getColor(R.color.color_ff7330BF);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(linkColor);
        ds.setUnderlineText(true);
    }
}
