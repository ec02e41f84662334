package com.pelvotec.easyknx.helpers;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Adapter for the pick-only dropdowns. Its filter never narrows the list, so the whole list is
 * still offered after setText puts a value in the field.
 */
public class AutoCompleteAdapter<T> extends ArrayAdapter<T> {

    private final List<T> items;

    private final Filter noFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            results.values = items;
            results.count = items.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            notifyDataSetChanged();
        }
    };

    public AutoCompleteAdapter(@NonNull Context context, int resource, @NonNull List<T> items) {
        super(context, resource, items);
        this.items = items;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return noFilter;
    }
}
