package com.pelvotec.easyknx.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A row of toggles of equal width, separated by dividers drawn in dividerColor. At most one
 * toggle is selected: tapping an enabled toggle selects it and reports it to the listener. The
 * toggle views are the children of the layout, in the order they were added, and use the
 * selected state of View.
 */
public class ToggleButtonLayout extends LinearLayout {

    private static final int COLOR_SELECTED = Color.parseColor("#1565C0");
    private static final int COLOR_UNSELECTED = Color.parseColor("#ECEFF1");
    private static final int COLOR_TEXT_SELECTED = Color.WHITE;
    private static final int COLOR_TEXT_UNSELECTED = Color.parseColor("#212121");

    public interface OnToggleSelectedListener {
        void onToggleSelected(Toggle toggle, boolean selected);
    }

    /**
     * Colour of the dividers between the toggles, read on every draw.
     */
    public int dividerColor = Color.parseColor("#BDBDBD");

    /**
     * An RGB colour swatch: a toggle keeps the colour given to setBackgroundColor whether it is
     * selected or not.
     */
    public boolean isRGControl = false;

    private final List<Toggle> toggles = new LinkedList<>();
    private final List<View> toggleViews = new LinkedList<>();
    private final Map<Integer, Integer> backgroundColors = new HashMap<>();
    private OnToggleSelectedListener listener;
    private final Paint dividerPaint = new Paint();
    private final float density;

    public ToggleButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        density = getResources().getDisplayMetrics().density;
    }

    public void addToggle(Toggle toggle) {
        LinearLayout view = new LinearLayout(getContext());
        view.setOrientation(HORIZONTAL);
        view.setGravity(Gravity.CENTER);
        int padding = (int) (8 * density);
        view.setPadding(padding, padding, padding, padding);
        view.setMinimumHeight((int) (40 * density));
        view.setTag(toggle);

        if (toggle.getIcon() != null) {
            ImageView icon = new ImageView(getContext());
            icon.setImageDrawable(toggle.getIcon());
            int size = (int) (24 * density);
            view.addView(icon, new LayoutParams(size, size));
        }
        if (!TextUtils.isEmpty(toggle.getTitle())) {
            TextView title = new TextView(getContext());
            title.setText(toggle.getTitle());
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            title.setGravity(Gravity.CENTER);
            title.setMaxLines(1);
            title.setEllipsize(TextUtils.TruncateAt.END);
            view.addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        view.setOnClickListener(v -> {
            if (!v.isEnabled()) return;
            setToggled(toggle.getId(), true);
            if (listener != null) listener.onToggleSelected(toggle, true);
        });

        toggles.add(toggle);
        toggleViews.add(view);
        addView(view, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        updateToggleView(toggle, view);
    }

    /**
     * Removes every toggle with its selection, enabled state and background colour.
     */
    public void resetToggles() {
        removeAllViews();
        toggles.clear();
        toggleViews.clear();
        backgroundColors.clear();
    }

    /**
     * Clears the selection.
     */
    public void reset() {
        for (View view : toggleViews) {
            view.setSelected(false);
        }
        updateToggleViews();
    }

    /**
     * Selects or clears the toggle with the given id. Selecting a toggle clears the others.
     */
    public void setToggled(int id, boolean toggled) {
        for (int i = 0; i < toggles.size(); i++) {
            if (toggles.get(i).getId() == id) {
                toggleViews.get(i).setSelected(toggled);
            } else if (toggled) {
                toggleViews.get(i).setSelected(false);
            }
        }
        updateToggleViews();
    }

    public void enableToggles(boolean enabled) {
        for (View view : toggleViews) {
            view.setEnabled(enabled);
            view.setAlpha(enabled ? 1f : 0.5f);
        }
    }

    public void setOnToggleSelectedListener(OnToggleSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Gives the toggle with the given id its own background colour. It replaces the selected
     * colour, or both colours when isRGControl is set.
     */
    public void setBackgroundColor(int id, int color) {
        backgroundColors.put(id, color);
        updateToggleViews();
    }

    private void updateToggleViews() {
        for (int i = 0; i < toggles.size(); i++) {
            updateToggleView(toggles.get(i), toggleViews.get(i));
        }
    }

    private void updateToggleView(Toggle toggle, View view) {
        boolean selected = view.isSelected();
        int background = selected ? COLOR_SELECTED : COLOR_UNSELECTED;
        Integer ownColor = backgroundColors.get(toggle.getId());
        if (ownColor != null && (selected || isRGControl)) background = ownColor;
        view.setBackgroundColor(background);

        LinearLayout layout = (LinearLayout) view;
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof TextView) {
                ((TextView) layout.getChildAt(i)).setTextColor(selected ? COLOR_TEXT_SELECTED : COLOR_TEXT_UNSELECTED);
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        dividerPaint.setColor(dividerColor);
        float width = Math.max(1, density);
        // a divider on the left edge of every toggle but the leftmost, in either layout direction
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getLeft() > getPaddingLeft()) {
                canvas.drawRect(child.getLeft() - width / 2, child.getTop(), child.getLeft() + width / 2,
                        child.getBottom(), dividerPaint);
            }
        }
    }
}
