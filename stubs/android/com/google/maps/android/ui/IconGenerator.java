// Stand-in for android-maps-utils' IconGenerator: lays out a content view (by default a TextView)
// on a background and draws it into a Bitmap for a marker icon, with android.graphics.
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class IconGenerator {
    private final FrameLayout container;
    private TextView textView;
    private int textAppearance;

    public IconGenerator(Context context) {
        container = new FrameLayout(context);
        // The default background here is a white rounded rectangle with a grey border; the
        // library's default is a speech-bubble drawable with a pointer under it.
        GradientDrawable bubble = new GradientDrawable();
        bubble.setColor(Color.WHITE);
        bubble.setStroke(2, 0xff9e9e9e);
        bubble.setCornerRadius(8f);
        container.setBackground(bubble);
        TextView text = new TextView(context);
        int pad = Math.round(6 * context.getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad / 2, pad, pad / 2);
        setContentView(text);
    }

    /** The icon with the text put into the content's text view (if the content has one). */
    public Bitmap makeIcon(CharSequence text) {
        if (textView != null) {
            textView.setText(text);
        }
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        container.measure(unspecified, unspecified);
        int width = Math.max(1, container.getMeasuredWidth());
        int height = Math.max(1, container.getMeasuredHeight());
        container.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        container.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Replaces the content; makeIcon's text goes into the first TextView found in it. */
    public void setContentView(View contentView) {
        container.removeAllViews();
        if (contentView.getParent() instanceof ViewGroup) {
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        }
        container.addView(contentView);
        // The library takes the view with its own text id (amu_text) as the text target, while
        // this stub takes the first TextView in a depth-first walk of the content.
        textView = findTextView(contentView);
        if (textView != null && textAppearance != 0) {
            textView.setTextAppearance(textAppearance);
        }
    }

    public void setTextAppearance(int resId) {
        textAppearance = resId;
        if (textView != null) {
            textView.setTextAppearance(resId);
        }
    }

    public void setBackground(Drawable background) {
        container.setBackground(background);
    }

    private static TextView findTextView(View view) {
        if (view instanceof TextView) return (TextView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findTextView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
