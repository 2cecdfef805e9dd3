package com.milero.audiobadle.rangeseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that mark a window. Thumb positions are kept in percent (0 to 100) of the
 * bar; x = percent * width / 100, where width is getWidth1() when set, else the laid-out width.
 */
public class WindowedSeekBar extends View {

    public interface SeekBarChangeListener {
        void SeekBarValueChanged(int leftThumb, int leftThumbIndex, int rightThumb, int rightThumbIndex,
                                 int thumbSelection, int touchAction);

        void SeekBarStop(int seekbarId);
    }

    private SeekBarChangeListener listener;
    private int viewWidth = 0;
    private double leftPercent = 0, rightPercent = 100;
    private float leftX = 0, rightX = 0;
    // 1 = left thumb, 2 = right thumb, 0 = none yet
    private int thumbSelection = 0;
    private float thumbRadius, trackHeight;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint windowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WindowedSeekBar(Context context) {
        super(context);
        init();
    }

    public WindowedSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WindowedSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 10 * density;
        trackHeight = 4 * density;
        trackPaint.setColor(Color.GRAY);
        windowPaint.setColor(Color.parseColor("#3F51B5"));
        thumbPaint.setColor(Color.parseColor("#FF4081"));
    }

    public void setSeekBarChangeListener(SeekBarChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the width the bar lays itself out in; 0 or less falls back to the laid-out width.
     */
    public void setViewWidth(int width) {
        this.viewWidth = width;
        requestLayout();
    }

    public int getWidth1() {
        return viewWidth;
    }

    /**
     * Recomputes the thumbs' pixel positions from their percents for the current width.
     */
    public void temp() {
        float w = barWidth();
        leftX = (float) (leftPercent * w / 100);
        rightX = (float) (rightPercent * w / 100);
        invalidate();
    }

    /**
     * Places the left thumb; it is clamped to 0..100 and never past the right thumb.
     */
    public void setLeftThumb(double percent) {
        leftPercent = Math.max(0, Math.min(percent, rightPercent));
        temp();
    }

    /**
     * Places the right thumb; it is clamped to 0..100 and never before the left thumb.
     */
    public void setRightThumb(double percent) {
        rightPercent = Math.min(100, Math.max(percent, leftPercent));
        temp();
    }

    private float barWidth() {
        return viewWidth > 0 ? viewWidth : getWidth();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = viewWidth > 0 ? viewWidth : getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize((int) (thumbRadius * 2 + getPaddingTop() + getPaddingBottom()), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        temp();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float w = barWidth();
        float x = Math.max(0, Math.min(event.getX(), w));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb is picked; on a tie (thumbs together) the side of the touch
                // decides, and at the right end the left thumb is taken so it can move back.
                float dl = Math.abs(x - leftX), dr = Math.abs(x - rightX);
                if (dl < dr)
                    thumbSelection = 1;
                else if (dr < dl)
                    thumbSelection = 2;
                else
                    thumbSelection = (x < leftX || leftX >= w) ? 1 : 2;
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (w > 0 && thumbSelection == 1) {
                    leftX = Math.min(x, rightX);
                    leftPercent = leftX * 100.0 / w;
                } else if (w > 0 && thumbSelection == 2) {
                    rightX = Math.max(x, leftX);
                    rightPercent = rightX * 100.0 / w;
                }
                invalidate();
                break;
        }
        if (listener != null) {
            listener.SeekBarValueChanged((int) Math.round(leftPercent), (int) leftX,
                    (int) Math.round(rightPercent), (int) rightX, thumbSelection, event.getAction());
            if (event.getAction() == MotionEvent.ACTION_UP)
                listener.SeekBarStop(getId());
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), cy = getHeight() / 2f;
        // Thumbs are drawn inside the view so they are never cut off at the ends.
        float l = Math.max(thumbRadius, Math.min(leftX, w - thumbRadius));
        float r = Math.max(thumbRadius, Math.min(rightX, w - thumbRadius));
        canvas.drawRect(thumbRadius, cy - trackHeight / 2, w - thumbRadius, cy + trackHeight / 2, trackPaint);
        canvas.drawRect(l, cy - trackHeight, r, cy + trackHeight, windowPaint);
        canvas.drawCircle(l, cy, thumbRadius, thumbPaint);
        canvas.drawCircle(r, cy, thumbRadius, thumbPaint);
    }
}
