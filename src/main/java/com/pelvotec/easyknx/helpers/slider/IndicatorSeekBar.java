package com.pelvotec.easyknx.helpers.slider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal seek bar that shows its progress in a small indicator above the thumb. The text
 * of the indicator comes from a format in which ${PROGRESS} is replaced by the rounded progress.
 * A touch moves the thumb to the touched position in whole steps between min and max, from the
 * right edge when the bar is right-to-left. The indicator text is also the content description.
 */
public class IndicatorSeekBar extends View {

    private static final String PROGRESS_PLACEHOLDER = "${PROGRESS}";

    private static final int COLOR_TRACK = Color.parseColor("#BDBDBD");
    private static final int COLOR_PROGRESS = Color.parseColor("#1565C0");
    private static final int COLOR_DISABLED = Color.parseColor("#757575");
    private static final int COLOR_INDICATOR_TEXT = Color.WHITE;

    private float min = 0;
    private float max = 100;
    private float progress = 0;
    private boolean r2l = false;
    private String indicatorTextFormat = PROGRESS_PLACEHOLDER;
    private OnSeekChangeListener listener;

    private final float thumbRadius;
    private final float trackHeight;
    private final float indicatorPaddingHorizontal;
    private final float indicatorPaddingVertical;
    private final float indicatorGap;
    private final float indicatorCorner;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 10 * density;
        trackHeight = 4 * density;
        indicatorPaddingHorizontal = 6 * density;
        indicatorPaddingVertical = 3 * density;
        indicatorGap = 4 * density;
        indicatorCorner = 4 * density;
        textPaint.setColor(COLOR_INDICATOR_TEXT);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        updateIndicator();
    }

    public void setR2L(boolean r2l) {
        this.r2l = r2l;
        invalidate();
    }

    public void setMin(float min) {
        this.min = min;
        progress = clamp(progress);
        updateIndicator();
    }

    public void setMax(float max) {
        this.max = max;
        progress = clamp(progress);
        updateIndicator();
    }

    /**
     * Moves the thumb, kept within min and max. A change is reported to onSeeking.
     */
    public void setProgress(float progress) {
        changeProgress(progress);
    }

    /**
     * The progress rounded to a whole number, as shown in the indicator.
     */
    public int getProgress() {
        return Math.round(progress);
    }

    public void setIndicatorTextFormat(String format) {
        this.indicatorTextFormat = format;
        updateIndicator();
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        this.listener = listener;
    }

    private void changeProgress(float value) {
        value = clamp(value);
        if (value == progress) return;
        progress = value;
        updateIndicator();
        if (listener != null) listener.onSeeking(new SeekParams());
    }

    private float clamp(float value) {
        return Math.max(min, Math.min(max, value));
    }

    private String getIndicatorText() {
        return indicatorTextFormat.replace(PROGRESS_PLACEHOLDER, String.valueOf(getProgress()));
    }

    private void updateIndicator() {
        setContentDescription(getIndicatorText());
        invalidate();
    }

    private float getIndicatorHeight() {
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        return metrics.descent - metrics.ascent + 2 * indicatorPaddingVertical;
    }

    private float getTrackLeft() {
        return getPaddingLeft() + thumbRadius;
    }

    private float getTrackRight() {
        return getWidth() - getPaddingRight() - thumbRadius;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) Math.ceil(getPaddingTop() + getIndicatorHeight() + indicatorGap
                + 2 * thumbRadius + getPaddingBottom());
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float range = max - min;
        float fraction = range == 0 ? 0 : (progress - min) / range;
        float trackLeft = getTrackLeft();
        float trackRight = getTrackRight();
        float thumbX = r2l ? trackRight - fraction * (trackRight - trackLeft)
                : trackLeft + fraction * (trackRight - trackLeft);
        float indicatorHeight = getIndicatorHeight();
        float centerY = getPaddingTop() + indicatorHeight + indicatorGap + thumbRadius;
        int mainColor = isEnabled() ? COLOR_PROGRESS : COLOR_DISABLED;

        // track, then the part between the start side and the thumb
        paint.setColor(COLOR_TRACK);
        rect.set(trackLeft, centerY - trackHeight / 2, trackRight, centerY + trackHeight / 2);
        canvas.drawRect(rect, paint);
        paint.setColor(mainColor);
        if (r2l) rect.set(thumbX, centerY - trackHeight / 2, trackRight, centerY + trackHeight / 2);
        else rect.set(trackLeft, centerY - trackHeight / 2, thumbX, centerY + trackHeight / 2);
        canvas.drawRect(rect, paint);

        // thumb
        canvas.drawCircle(thumbX, centerY, thumbRadius, paint);

        // indicator above the thumb, kept inside the view
        String text = getIndicatorText();
        float indicatorWidth = textPaint.measureText(text) + 2 * indicatorPaddingHorizontal;
        float left = Math.max(getPaddingLeft(), Math.min(getWidth() - getPaddingRight() - indicatorWidth,
                thumbX - indicatorWidth / 2));
        float top = getPaddingTop();
        rect.set(left, top, left + indicatorWidth, top + indicatorHeight);
        canvas.drawRoundRect(rect, indicatorCorner, indicatorCorner, paint);
        canvas.drawText(text, left + indicatorPaddingHorizontal,
                top + indicatorPaddingVertical - textPaint.getFontMetrics().ascent, textPaint);
    }

    /**
     * A touch reports onStartTrackingTouch, then every progress change to onSeeking, and
     * onStopTrackingTouch when the finger is lifted or the touch is cancelled. A
     * disabled bar takes no touches.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) listener.onStartTrackingTouch(this);
                changeProgress(getProgressForX(event.getX()));
                return true;
            case MotionEvent.ACTION_MOVE:
                changeProgress(getProgressForX(event.getX()));
                return true;
            case MotionEvent.ACTION_UP:
                changeProgress(getProgressForX(event.getX()));
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                if (listener != null) listener.onStopTrackingTouch(this);
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                if (listener != null) listener.onStopTrackingTouch(this);
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Maps an x position to a whole-number progress: the track start (left, or right when
     * right-to-left) is min and its end is max.
     */
    private float getProgressForX(float x) {
        float trackLeft = getTrackLeft();
        float trackWidth = Math.max(1, getTrackRight() - trackLeft);
        float fraction = (x - trackLeft) / trackWidth;
        if (r2l) fraction = 1 - fraction;
        fraction = Math.max(0, Math.min(1, fraction));
        return Math.round(min + fraction * (max - min));
    }
}
