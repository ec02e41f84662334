/*
 * Shows a list of Icon items either as text labels or as images found by drawable name, with a
 * border background marking the selected item. A flag fixed at construction picks the layout, the
 * view the holder looks up, and the binding path. Every item view sends its click to the adapter,
 * which passes the view on to one listener set by the caller. setIconSelected moves the selected
 * mark and rebinds all items.
 */
package com.pelvotec.easyknx.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvotec.easyknx.R;
import com.pelvotec.easyknx.models.Icon;

import java.util.LinkedList;

public class RecyclerViewIconsAdapter extends RecyclerView.Adapter<RecyclerViewIconsAdapter.IconsViewHolder>
                                      implements View.OnClickListener {

    /**
     * True shows each Icon's name as text; false shows the drawable with that name.
     */
    private final boolean isLanguage;
    private View.OnClickListener iconTouchListener;
    /**
     * Used without copying, so setIconSelected changes the Icon objects the caller holds.
     */
    private final LinkedList<Icon> icons;

    public RecyclerViewIconsAdapter(LinkedList<Icon> icons, boolean isLanguage) {
        this.icons = icons;
        this.isLanguage = isLanguage;
    }

    @Override
    public @NonNull IconsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (isLanguage) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.language_item, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.icon_item, parent, false);
        }

        // The adapter is attached once per created view. Clicks then reach whichever listener is
        // set at the time, so the listener can be set or replaced after views exist.
        view.setOnClickListener(this);
        return new IconsViewHolder(view, isLanguage);
    }

    @Override
    public void onBindViewHolder(@NonNull IconsViewHolder holder, int position) {
        holder.bindIcon(icons.get(position));
    }

    @Override
    public int getItemCount() {
        return icons.size();
    }

    public void setIconOnClickListener(View.OnClickListener iconTouchListener) {
        this.iconTouchListener = iconTouchListener;
    }

    @Override
    public void onClick(View view) {
        // Clicks are dropped while no listener has been set.
        if (iconTouchListener != null) {
            iconTouchListener.onClick(view);
        }
    }

    public void setIconSelected(int position) {
        for (int i = 0; i < icons.size(); i++) {
            // Exactly the item at position is marked selected. A position outside the list, such
            // as -1, clears every mark.
            icons.get(i).setSelected(i == position);
        }
        // Rebinding every item redraws the borders to match the new flags.
        notifyDataSetChanged();
    }

    static class IconsViewHolder extends RecyclerView.ViewHolder {

        /**
         * Only one of these two views is looked up, depending on isLanguage; the other stays null.
         */
        private ImageView mRoomIcon;
        private TextView mLanguage;
        private final boolean isLanguage;

        IconsViewHolder(View itemView, boolean isLanguage) {
            super(itemView);
            this.isLanguage = isLanguage;
            if (isLanguage) {
                mLanguage = itemView.findViewById(R.id.language_item);
            } else {
                mRoomIcon = itemView.findViewById(R.id.icon_item);
            }
        }

        void bindIcon(Icon icon) {
            if (isLanguage) {
                mLanguage.setText(icon.getName());
                // Padding is saved before the background is replaced and restored afterwards,
                // because setting a background drawable can change the view's padding to the
                // drawable's own.
                int paddingBottom = mLanguage.getPaddingBottom();
                int paddingTop = mLanguage.getPaddingTop();
                int paddingRight = mLanguage.getPaddingRight();
                int paddingLeft = mLanguage.getPaddingLeft();
                if (icon.isSelected()) {
                    mLanguage.setBackgroundResource(R.drawable.language_border);
                } else {
                    mLanguage.setBackgroundResource(R.drawable.language_no_border);
                }
                mLanguage.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            } else {
                Context context = mRoomIcon.getContext();
                // getIdentifier returns 0 when no drawable has this name.
                int resourceId = context.getResources().getIdentifier(icon.getName(), "drawable", context.getPackageName());
                mRoomIcon.setImageResource(resourceId);
                int paddingBottom = mRoomIcon.getPaddingBottom();
                int paddingTop = mRoomIcon.getPaddingTop();
                int paddingRight = mRoomIcon.getPaddingRight();
                int paddingLeft = mRoomIcon.getPaddingLeft();
                if (icon.isSelected()) {
                    mRoomIcon.setBackgroundResource(R.drawable.icons_border);
                } else {
                    mRoomIcon.setBackgroundResource(R.drawable.icons_no_border);
                }
                mRoomIcon.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            }
        }
    }
}
