/*
 * Builds the floor and room list on top of the data provider held by MainActivity: one
 * FloorsAndRoomsAdapter is wrapped in turn by the expandable, drag-and-drop and swipe managers,
 * and the managers are attached to the RecyclerView in a fixed order that sets their touch
 * priority. A tap is turned from a flat adapter position into a packed group and child position
 * before MainActivity hears of it. Deletion is a round trip: the adapter asks, the fragment
 * forwards the request to MainActivity, and MainActivity later calls onGroupItemRemove or
 * onChildItemRemove to change the provider and animate the row away. The view, managers and
 * adapters exist from onViewCreated to onDestroyView, and the public methods that use them need to
 * run in that span.
 */
package com.pelvotec.easyknx.fragment;

import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.pelvotec.easyknx.R;
import com.pelvotec.easyknx.activity.MainActivity;
import com.pelvotec.easyknx.adapter.FloorsAndRoomsAdapter;
import com.pelvotec.easyknx.helpers.Logger;
import com.pelvotec.easyknx.models.AbstractFloorsAndRoomsDataProvider;

/**
 * Shows the floors, always expanded, with their rooms. In edit mode rows can be dragged by their
 * handle and deleted; the data comes from the hosting MainActivity, and taps and delete requests
 * go back to it.
 */
public class FragmentFloorsAndRooms extends Fragment {

    private static final String TAG = "FragmentFloorsAndRooms";

    private RecyclerView mRecyclerView;
    /**
     * The inner FloorsAndRoomsAdapter is kept apart from the wrapper chain so that reloadData can
     * notify it directly.
     */
    private RecyclerView.Adapter mAdapter;
    /**
     * Outermost adapter of the chain (expandable, then drag, then swipe). The RecyclerView holds
     * it, and onDestroyView releases the whole chain through it.
     */
    private RecyclerView.Adapter mWrappedAdapter;
    /**
     * Maps flat adapter positions to packed group and child positions, and carries the change and
     * removal notifications of the public methods below.
     */
    private RecyclerViewExpandableItemManager mRecyclerViewExpandableItemManager;
    private RecyclerViewDragDropManager mRecyclerViewDragDropManager;
    private RecyclerViewSwipeManager mRecyclerViewSwipeManager;
    private RecyclerViewTouchActionGuardManager mRecyclerViewTouchActionGuardManager;
    private RecyclerView.LayoutManager mLayoutManager;

    public FragmentFloorsAndRooms(){
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_floors_and_rooms, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mLayoutManager = new LinearLayoutManager(getContext());

        // expandable manager: every group is expanded whenever the list is built
        mRecyclerViewExpandableItemManager = new RecyclerViewExpandableItemManager(null);
        // A null saved state is passed above, so no earlier expansion state is restored and this
        // default decides for every floor.
        mRecyclerViewExpandableItemManager.setDefaultGroupsExpandedState(true);

        // touch guard manager
        mRecyclerViewTouchActionGuardManager = new RecyclerViewTouchActionGuardManager();
        // Vertical scrolling is blocked while item animations run, such as a row settling after a
        // drop or being removed.
        mRecyclerViewTouchActionGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
        mRecyclerViewTouchActionGuardManager.setEnabled(true);

        // drag & drop manager
        mRecyclerViewDragDropManager = new RecyclerViewDragDropManager();
        // Without a context no drag shadow is set. The cast requires the drawable to be a
        // nine-patch.
        if (getContext() != null)
            mRecyclerViewDragDropManager.setDraggingItemShadowDrawable((NinePatchDrawable) ContextCompat.getDrawable(getContext(), R.drawable.material_shadow_z3));

        // swipe manager
        mRecyclerViewSwipeManager = new RecyclerViewSwipeManager();

        // adapter
        FloorsAndRoomsAdapter myItemAdapter = new FloorsAndRoomsAdapter(mRecyclerViewExpandableItemManager, getDataProvider());
        // The adapter only asks for deletions; MainActivity confirms them and then calls
        // onGroupItemRemove or onChildItemRemove of this fragment.
        myItemAdapter.setEventListener(new FloorsAndRoomsAdapter.EventListener() {
            @Override
            public void onGroupItemRemove(int groupPosition) {
                try {
                    // The cast assumes the host is MainActivity. Any exception from the cast or
                    // from the activity is only logged, and nothing is removed here, so a failed
                    // request leaves the row in place.
                    if (getActivity() != null)
                        ((MainActivity) getActivity()).onGroupItemRemoved(groupPosition);
                } catch (Exception e) {
                    Logger.getInstance().errorPrint(TAG, "onGroupItemRemove", e.getLocalizedMessage());
                }
            }

            @Override
            public void onChildItemRemove(int groupPosition, int childPosition) {
                try {
                    if (getActivity() != null)
                        ((MainActivity) getActivity()).onChildItemRemoved(groupPosition, childPosition);
                } catch (Exception e) {
                    Logger.getInstance().errorPrint(TAG, "onChildItemRemove", e.getLocalizedMessage());
                }
            }

            @Override
            public void onItemViewClicked(View v, boolean pinned) {
                // The pinned flag is ignored, and every tap goes through the same position lookup.
                onItemViewClick(v);
            }
        });

        mAdapter = myItemAdapter;

        // Each manager wraps the adapter produced by the previous step, and only the last wrapper,
        // from the swipe manager, is given to the RecyclerView.
        mWrappedAdapter = mRecyclerViewExpandableItemManager.createWrappedAdapter(myItemAdapter);   // wrap for expanding
        mWrappedAdapter = mRecyclerViewDragDropManager.createWrappedAdapter(mWrappedAdapter);       // wrap for dragging
        mWrappedAdapter = mRecyclerViewSwipeManager.createWrappedAdapter(mWrappedAdapter);          // wrap for swiping

        // animation, without change animations
        GeneralItemAnimator animator = new DraggableItemAnimator();
        // With change animations off, notifyGroupItemChanged and notifyChildItemChanged rebind
        // rows in place instead of cross-fading them.
        animator.setSupportsChangeAnimations(false);

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mWrappedAdapter);  // requires *wrapped* adapter
        mRecyclerView.setItemAnimator(animator);

        // NOTE:
        // The initialization order is very important! This order determines the priority of touch event handling.
        //
        // priority: TouchActionGuard > Swipe > DragAndDrop > ExpandableItem
        // ----------------------------------------------------------------------------------------------------
        mRecyclerViewTouchActionGuardManager.attachRecyclerView(mRecyclerView);
        mRecyclerViewSwipeManager.attachRecyclerView(mRecyclerView);
        mRecyclerViewDragDropManager.attachRecyclerView(mRecyclerView);
        mRecyclerViewExpandableItemManager.attachRecyclerView(mRecyclerView);
    }

    @Override
    public void onPause() {
        // Ends any drag still in progress before the fragment leaves the foreground.
        mRecyclerViewDragDropManager.cancelDrag();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The managers are released first, then the RecyclerView drops its animator and adapter,
        // then the wrapper chain is released. Nulling the fields makes the null-checked notify
        // steps in expandAllGroups, isInEditMode and reloadData do nothing afterwards.
        if (mRecyclerViewDragDropManager != null) {
            mRecyclerViewDragDropManager.release();
            mRecyclerViewDragDropManager = null;
        }
        if (mRecyclerViewSwipeManager != null) {
            mRecyclerViewSwipeManager.release();
            mRecyclerViewSwipeManager = null;
        }
        if (mRecyclerViewTouchActionGuardManager != null) {
            mRecyclerViewTouchActionGuardManager.release();
            mRecyclerViewTouchActionGuardManager = null;
        }
        if (mRecyclerViewExpandableItemManager != null) {
            mRecyclerViewExpandableItemManager.release();
            mRecyclerViewExpandableItemManager = null;
        }

        if (mRecyclerView != null) {
            mRecyclerView.setItemAnimator(null);
            mRecyclerView.setAdapter(null);
            mRecyclerView = null;
        }

        if (mWrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(mWrappedAdapter);
            mWrappedAdapter = null;
        }
        mAdapter = null;
        mLayoutManager = null;

        super.onDestroyView();
    }

    /**
     * Turns the tapped row into a floor or a room position and passes it to MainActivity.
     */
    private void onItemViewClick(View v) {
        try {
            // The position is taken from the outermost adapter, which lists floors and their rooms
            // as one flat sequence.
            final int flatPosition = mRecyclerView.getChildAdapterPosition(v);
            // NO_POSITION comes back for a row that is being removed or while a layout is pending,
            // so such taps are dropped.
            if (flatPosition == RecyclerView.NO_POSITION) {
                return;
            }

            // Example with every floor expanded and floor 0 holding two rooms: flat 0 is floor 0,
            // flats 1 and 2 are its rooms 0 and 1, and flat 3 unpacks to group 1 with child -1.
            final long expandablePosition = mRecyclerViewExpandableItemManager.getExpandablePosition(flatPosition);
            final int groupPosition = RecyclerViewExpandableItemManager.getPackedPositionGroup(expandablePosition);
            final int childPosition = RecyclerViewExpandableItemManager.getPackedPositionChild(expandablePosition);

            if (getActivity() != null) {
                // A floor row unpacks to child -1, which equals NO_POSITION, so it is reported as
                // a floor tap.
                if (childPosition == RecyclerView.NO_POSITION) {
                    ((MainActivity) getActivity()).onGroupItemClicked(groupPosition);
                } else {
                    ((MainActivity) getActivity()).onChildItemClicked(groupPosition, childPosition);
                }
            }
        } catch (Exception e) {
            Logger.getInstance().errorPrint(TAG, "onItemViewClick", e.getLocalizedMessage());
        }
    }

    /**
     * Returns null when no activity is attached. Callers that use the result, such as
     * onViewCreated and the edit and remove methods, therefore depend on the fragment being
     * attached.
     */
    public AbstractFloorsAndRoomsDataProvider getDataProvider() {
        if (getActivity() != null)
            return ((MainActivity) getActivity()).getDataProvider();
        return null;
    }

    /**
     * Reopens every floor. It does nothing before onViewCreated or after onDestroyView.
     */
    public void expandAllGroups() {
        if (mRecyclerViewExpandableItemManager != null)
            mRecyclerViewExpandableItemManager.expandAll();
    }

    // Sets the edit mode of the data provider and refreshes the list
    public void isInEditMode(boolean editMode){
        // The outermost adapter is notified so that every row is rebound for the new mode.
        getDataProvider().isInEditMode(editMode);
        if(mWrappedAdapter != null)
            mWrappedAdapter.notifyDataSetChanged();
    }

    public void reloadData() {
        getDataProvider().reloadData();
        // Unlike isInEditMode, this notifies the inner adapter rather than the outermost wrapper.
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    public void notifyGroupItemChanged(int groupPosition) {
        // Takes group and child positions, not flat ones, and the manager converts them to the
        // matching row.
        mRecyclerViewExpandableItemManager.notifyGroupItemChanged(groupPosition);
    }

    public void notifyChildItemChanged(int groupPosition, int childPosition) {
        mRecyclerViewExpandableItemManager.notifyChildItemChanged(groupPosition, childPosition);
    }

    /**
     * Deletes the floor, with its rooms, once MainActivity's dialog has been confirmed.
     */
    public void onGroupItemRemove(int groupPosition) {
        // The provider is changed before the manager is notified, so the list counts already
        // reflect the removal when the animation runs.
        getDataProvider().removeGroupItem(groupPosition);
        mRecyclerViewExpandableItemManager.notifyGroupItemRemoved(groupPosition);
    }

    /**
     * Deletes the room once MainActivity's dialog has been confirmed.
     */
    public void onChildItemRemove(int groupPosition, int childPosition) {
        getDataProvider().removeChildItem(groupPosition, childPosition);
        // After this call the later rooms of the same floor each move up by one child position,
        // for example child 2 becomes child 1.
        mRecyclerViewExpandableItemManager.notifyChildItemRemoved(groupPosition, childPosition);
    }
}
