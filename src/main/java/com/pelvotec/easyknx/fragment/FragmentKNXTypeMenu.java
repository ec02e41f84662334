/*
 * Builds a read-only expandable list of control types. onViewCreated loads the menu into the
 * provider owned by KNXTypeMenuActivity, hands it to a KNXTypeAdapter wrapped only by the
 * expandable manager, and attaches that manager to the RecyclerView. There is no drag, swipe or
 * touch guard manager, and the adapter's remove callbacks do nothing. For a tapped row, the flat
 * position is converted to a group and child position, and the child's control type is looked up
 * in the provider and passed to the activity. The manager and the wrapped adapter exist from
 * onViewCreated to onDestroyView.
 */
package com.pelvotec.easyknx.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.pelvotec.easyknx.R;
import com.pelvotec.easyknx.activity.KNXTypeMenuActivity;
import com.pelvotec.easyknx.adapter.KNXTypeAdapter;
import com.pelvotec.easyknx.helpers.Logger;
import com.pelvotec.easyknx.models.AbstractKNXTypeDataProvider;

/**
 * Lists the control types in their groups, all expanded; a tapped type is passed to the hosting
 * KNXTypeMenuActivity, which also holds the data provider.
 */
public class FragmentKNXTypeMenu extends Fragment {

    private static final String TAG = "FragmentKNXTypeMenu";

    private RecyclerView mRecyclerView;
    /**
     * The RecyclerView holds this wrapper, not the KNXTypeAdapter itself, and onDestroyView
     * releases it.
     */
    private RecyclerView.Adapter mWrappedAdapter;
    private RecyclerViewExpandableItemManager mRecyclerViewExpandableItemManager;

    public FragmentKNXTypeMenu(){
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_knx_type_menu, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = view.findViewById(R.id.recycler_view);

        // expandable manager: every group is expanded
        mRecyclerViewExpandableItemManager = new RecyclerViewExpandableItemManager(null);
        // A null saved state is passed above, so this default opens every group each time the view
        // is built.
        mRecyclerViewExpandableItemManager.setDefaultGroupsExpandedState(true);

        // the provider starts empty, so the menu is loaded before the adapter reads it
        getDataProvider().loadMenuData();

        // adapter
        KNXTypeAdapter myItemAdapter = new KNXTypeAdapter(mRecyclerViewExpandableItemManager, getDataProvider());
        myItemAdapter.setEventListener(new KNXTypeAdapter.EventListener() {
            // Left empty because nothing in this fragment removes items.
            @Override
            public void onGroupItemRemove(int groupPosition) {
            }

            @Override
            public void onChildItemRemove(int groupPosition, int childPosition) {
            }

            @Override
            public void onItemViewClicked(View v, boolean pinned) {
                onItemViewClick(v);
            }
        });

        mWrappedAdapter = mRecyclerViewExpandableItemManager.createWrappedAdapter(myItemAdapter);   // wrap for expanding

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(mWrappedAdapter);  // requires *wrapped* adapter

        mRecyclerViewExpandableItemManager.attachRecyclerView(mRecyclerView);
    }

    @Override
    public void onDestroyView() {
        if (mRecyclerViewExpandableItemManager != null) {
            mRecyclerViewExpandableItemManager.release();
            mRecyclerViewExpandableItemManager = null;
        }

        if (mRecyclerView != null) {
            // The RecyclerView lets go of the adapter before the wrapper chain is released.
            mRecyclerView.setAdapter(null);
            mRecyclerView = null;
        }

        if (mWrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(mWrappedAdapter);
            mWrappedAdapter = null;
        }

        super.onDestroyView();
    }

    /**
     * Only a tap on a type (a child row) is passed on; group rows are headings.
     */
    private void onItemViewClick(View v) {
        try {
            final int flatPosition = mRecyclerView.getChildAdapterPosition(v);
            // Taps on rows that are being removed or waiting for a layout have no position and are
            // ignored.
            if (flatPosition == RecyclerView.NO_POSITION) {
                return;
            }

            // Example with group 0 holding two types: flat 0 is its heading (child -1, ignored),
            // flats 1 and 2 are children 0 and 1, and flat 3 is group 1's heading.
            final long expandablePosition = mRecyclerViewExpandableItemManager.getExpandablePosition(flatPosition);
            final int groupPosition = RecyclerViewExpandableItemManager.getPackedPositionGroup(expandablePosition);
            final int childPosition = RecyclerViewExpandableItemManager.getPackedPositionChild(expandablePosition);

            // The provider lookup and the cast both run inside the try, so a failure in either is
            // logged rather than thrown.
            if (childPosition != RecyclerView.NO_POSITION && getActivity() != null) {
                ((KNXTypeMenuActivity) getActivity()).onChildItemClicked(getDataProvider().getChildItem(groupPosition, childPosition).getKnxControlType());
            }
        } catch (Exception e) {
            Logger.getInstance().errorPrint(TAG, "onItemViewClick", e.getLocalizedMessage());
        }
    }

    /**
     * Returns null when no activity is attached. onViewCreated and onItemViewClick call methods on
     * the result, so they need the fragment to be attached.
     */
    public AbstractKNXTypeDataProvider getDataProvider() {
        if (getActivity() != null)
            return ((KNXTypeMenuActivity) getActivity()).getDataProvider();
        return null;
    }
}
