// Stand-in for MPAndroidChart's LineChart: a plain View that keeps its data, axes, legend,
// description, marker and listeners, and draws each data set as a simple polyline
// (y range from the left axis's minimum and maximum when set, else from the data) with the x axis's
// formatted labels under it. A single tap highlights the nearest entry of the first data set and
// shows the marker there; a drag is only reported to the gesture listener. No zoom or animation.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener.ChartGesture;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public class LineChart extends View {
    private LineData data;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private MarkerView marker;
    private OnChartGestureListener gestureListener;
    private OnChartValueSelectedListener valueSelectedListener;
    private boolean drawGridBackground = true;
    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    private boolean pinchZoom;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Highlight highlighted;
    private float downX, downY;
    private ChartGesture gesture = ChartGesture.NONE;
    // Where values are drawn: set by frame() from the data, the axis and the view's size.
    private float xMin, xSpan, yMin, ySpan, plotWidth, plotHeight;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(LineData data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public LineData getData() {
        return data;
    }

    /** Removes the data and the highlight; the chart draws nothing until setData. */
    public void clear() {
        data = null;
        highlighted = null;
        invalidate();
    }

    public void notifyDataSetChanged() {
        if (data != null) data.notifyDataChanged();
        invalidate();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public YAxis getAxis(YAxis.AxisDependency dependency) {
        return dependency == YAxis.AxisDependency.LEFT ? axisLeft : axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    public MarkerView getMarker() {
        return marker;
    }

    /** The highlighted values, or null when none is. */
    public Highlight[] getHighlighted() {
        return highlighted == null ? null : new Highlight[]{highlighted};
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        this.gestureListener = listener;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.valueSelectedListener = listener;
    }

    /** Highlights the first of highs (null or empty: none, and the marker goes). Listeners are not called. */
    public void highlightValues(Highlight[] highs) {
        highlighted = highs == null || highs.length == 0 ? null : highs[0];
        invalidate();
    }

    public void setDrawGridBackground(boolean enabled) {
        this.drawGridBackground = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        this.dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        this.scaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        this.pinchZoom = enabled;
    }

    /** Resets zoom; the stand-in never zooms. */
    public void fitScreen() {
        invalidate();
    }

    /** No animation here: the chart is simply redrawn. */
    public void animateX(int durationMillis) {
        invalidate();
    }

    /** Sets the value ranges and the plot area; false when there is nothing to draw. */
    private boolean frame() {
        if (data == null || data.getEntryCount() == 0) return false;
        xMin = data.getXMin();
        float xMax = data.getXMax();
        yMin = axisLeft.isAxisMinCustom() ? axisLeft.getAxisMinimum() : data.getYMin();
        float yMax = axisLeft.isAxisMaxCustom() ? axisLeft.getAxisMaximum() : data.getYMax();
        xSpan = xMax > xMin ? xMax - xMin : 1f;
        ySpan = yMax > yMin ? yMax - yMin : 1f;
        paint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
        plotWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        // The x axis's labels take a line under the plot.
        plotHeight = getHeight() - getPaddingTop() - getPaddingBottom() - paint.getFontSpacing();
        return true;
    }

    private float pixelX(float x) {
        return getPaddingLeft() + (x - xMin) / xSpan * plotWidth;
    }

    private float pixelY(float y) {
        return getPaddingTop() + plotHeight - (y - yMin) / ySpan * plotHeight;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                gesture = ChartGesture.NONE;
                if (gestureListener != null) gestureListener.onChartGestureStart(event, gesture);
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.hypot(event.getX() - downX, event.getY() - downY) > slop) gesture = ChartGesture.DRAG;
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE) return true;
                if (gesture == ChartGesture.NONE) {
                    gesture = ChartGesture.SINGLE_TAP;
                    tap(event.getX());
                }
                if (gestureListener != null) gestureListener.onChartGestureEnd(event, gesture);
                return true;
            default:
                return true;
        }
    }

    /** Highlights the entry of the first data set nearest the touched x and shows the marker there. */
    private void tap(float touchX) {
        if (!frame()) return;
        ILineDataSet set = data.getDataSetByIndex(0);
        Entry nearest = null;
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            if (nearest == null || Math.abs(pixelX(e.getX()) - touchX) < Math.abs(pixelX(nearest.getX()) - touchX)) nearest = e;
        }
        if (nearest == null) return;
        highlighted = new Highlight(nearest.getX(), nearest.getY());
        if (marker != null) marker.refreshContent(nearest, highlighted);
        if (valueSelectedListener != null) valueSelectedListener.onValueSelected(nearest, highlighted);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!frame()) return;
        paint.setStyle(Paint.Style.STROKE);
        for (ILineDataSet set : data.getDataSets()) {
            Path path = new Path();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float px = pixelX(e.getX());
                float py = pixelY(e.getY());
                if (i == 0) path.moveTo(px, py);
                else path.lineTo(px, py);
            }
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth() * getResources().getDisplayMetrics().density);
            canvas.drawPath(path, paint);
        }
        if (xAxis.getValueFormatter() != null) {
            // Whole x values, spaced so that no more than the axis's label count are written.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            paint.setTextAlign(Paint.Align.CENTER);
            float step = Math.max(1, (float) Math.ceil(xSpan / Math.max(1, xAxis.getLabelCount() - 1)));
            float baseline = getPaddingTop() + plotHeight - paint.ascent();
            for (float x = (float) Math.ceil(xMin); x <= data.getXMax(); x += step) {
                canvas.drawText(xAxis.getValueFormatter().getFormattedValue(x, xAxis), pixelX(x), baseline, paint);
            }
        }
        if (highlighted != null && marker != null) {
            marker.draw(canvas, pixelX(highlighted.getX()), pixelY(highlighted.getY()));
        }
    }
}
