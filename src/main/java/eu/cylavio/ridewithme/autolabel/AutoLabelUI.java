/*
 * Lays out TextView labels left to right in rows that wrap at the available width, with a 4 dp gap
 * between labels and between rows. addLabel builds each Label from the background and text colour
 * staged beforehand and from the current AutoLabelUISettings, and refuses once maxLabels children
 * exist. onMeasure and onLayout run the same wrapping walk over the children, so the size measured
 * fits the positions laid out when both get the same width.
 */
package eu.cylavio.ridewithme.autolabel;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

/**
 * A view of labels laid out in rows that wrap. setBackground and setTextColor style the label
 * that the next addLabel adds; a click on a clickable label reaches the OnLabelClickListener.
 */
public class AutoLabelUI extends ViewGroup {

    public interface OnLabelClickListener {
        void onClickLabel(Label label);
    }

    /**
     * The defaults allow any number of labels, make none clickable and set no text size or padding
     * resource.
     */
    private AutoLabelUISettings mSettings = new AutoLabelUISettings.Builder().build();
    private OnLabelClickListener mListener;
    private Drawable mNextBackground;
    /**
     * 0 leaves a label's own text colour. Both staged values stay in force for every later label
     * until set again.
     */
    private int mNextTextColorRes;

    public AutoLabelUI(Context context) {
        super(context);
    }

    public AutoLabelUI(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSettings(AutoLabelUISettings settings) {
        mSettings = settings;
    }

    public void setOnLabelClickListener(OnLabelClickListener listener) {
        mListener = listener;
    }

    /** The background of the next label added. */
    @Override
    public void setBackground(Drawable background) {
        mNextBackground = background;
    }

    /** The colour resource of the next label's text. */
    public void setTextColor(int colorRes) {
        mNextTextColorRes = colorRes;
    }

    public boolean addLabel(String text, boolean selected) {
        // Returns false when full, e.g. with maxLabels 5 and five labels shown.
        if (getChildCount() >= mSettings.maxLabels)
            return false;
        final Label label = new Label(getContext(), text, selected);
        // Each label gets its own mutated copy made from the constant state, so a change to one
        // label's drawable does not reach the others. Without a constant state the same drawable
        // is shared.
        if (mNextBackground != null)
            label.setBackground(mNextBackground.getConstantState() != null
                    ? mNextBackground.getConstantState().newDrawable().mutate() : mNextBackground);
        if (mNextTextColorRes != 0)
            label.setTextColor(ContextCompat.getColor(getContext(), mNextTextColorRes));
        if (mSettings.textSizeRes != 0)
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(mSettings.textSizeRes));
        // With no padding resource 8 raw pixels are used. Sides get twice the top and bottom, e.g.
        // 16, 8, 16, 8.
        int padding = mSettings.labelPaddingRes != 0
                ? getResources().getDimensionPixelSize(mSettings.labelPaddingRes) : 8;
        label.setPadding(padding * 2, padding, padding * 2, padding);
        if (mSettings.labelsClickables) {
            label.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null)
                        mListener.onClickLabel(label);
                }
            });
        }
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return true;
    }

    public void clear() {
        removeAllViews();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width limit nothing wraps and all labels share one row.
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
        int gap = labelGap();
        int x = 0, y = 0, rowHeight = 0, width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            // The x > 0 test lets a label wider than the row start a row of its own instead of
            // wrapping before every label.
            if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
                x = 0;
                y += rowHeight + gap;
                rowHeight = 0;
            }
            x += child.getMeasuredWidth() + gap;
            // The trailing gap is left out of the width. With maxWidth 100, gap 4 and widths 40,
            // 40, 30: x is 44 then 88, and 30 wraps to a second row, so the width is 84.
            width = Math.max(width, x - gap);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        // The height is every row above plus the last row's height. resolveSize fits both values
        // to the parent's spec.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(y + rowHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The width actually given is used, so rows wrap here even if it differs from the width
        // measured.
        int maxWidth = r - l;
        int gap = labelGap();
        int x = 0, y = 0, rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
                x = 0;
                y += rowHeight + gap;
                rowHeight = 0;
            }
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + gap;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
    }

    private int labelGap() {
        // 4 dp in pixels, truncated, e.g. density 2.75 gives 11.
        return (int) (4 * getResources().getDisplayMetrics().density);
    }
}
