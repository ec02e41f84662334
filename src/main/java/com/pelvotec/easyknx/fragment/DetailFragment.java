/*
 * Shows the hosting DetailActivity's controls in a RecyclerView with drag, swipe and
 * pull-to-refresh, and passes the list's events on to that activity. The data is reached through
 * getDataProvider, which asks the activity, so the fragment keeps none of its own. The public
 * mutators change the provider first and then notify the adapter. onViewCreated builds the adapter
 * chain and the three touch managers, onDestroyView releases them, and onDeviceRotated cycles the
 * view so they are built again. A pull to refresh queues status requests on the shared Connection
 * for out-of-date controls and then sends them.
 */
package com.pelvotec.easyknx.fragment;

import android.graphics.Color;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelvotec.easyknx.R;
import com.pelvotec.easyknx.activity.DetailActivity;
import com.pelvotec.easyknx.adapter.DetailAdapter;
import com.pelvotec.easyknx.connections.connection.Connection;
import com.pelvotec.easyknx.helpers.Logger;
import com.pelvotec.easyknx.helpers.RGB.ColorPicker;
import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.ItemShadowDecorator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.pelvotec.easyknx.models.AbstractDetailDataProvider;
import com.pelvotec.easyknx.models.KNXControl;

import java.util.Date;
import java.util.List;

public class DetailFragment extends Fragment {

    private SwipeRefreshLayout swipeRefreshLayout;

    private static final String TAG = "DetailFragment";
    /**
     * Passed as the enable flag to Logger.regularPrint, so the trace in
     * requestStatusFeedbackKNXItemsCurrentTableView is printed only when this is true.
     */
    private static final boolean logEnable = false;

    private RecyclerView mRecyclerView;
    /**
     * The unwrapped DetailAdapter; reloadData, removeItem and the favourite methods notify it
     * directly, while the RecyclerView holds the wrapped chain.
     */
    private RecyclerView.Adapter mAdapter;
    /**
     * Outermost adapter of the chain DetailAdapter, then drag wrapper, then swipe wrapper;
     * onDestroyView releases the whole chain through it.
     */
    private RecyclerView.Adapter mWrappedAdapter;
    private RecyclerViewDragDropManager mRecyclerViewDragDropManager;
    private RecyclerViewSwipeManager mRecyclerViewSwipeManager;
    private RecyclerViewTouchActionGuardManager mRecyclerViewTouchActionGuardManager;
    private RecyclerView.LayoutManager mLayoutManager;

    public DetailFragment(){
    }

    public void onDeviceRotated(){
        // Detaching and re-attaching recreates the view, so onDestroyView releases the managers
        // and onViewCreated builds them again for the new orientation; the transaction stays off
        // the back stack, so Back still leaves the screen.
        getParentFragmentManager().beginTransaction().detach(this).attach(this).commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_detail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // SwipeRefreshLayout
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.white);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // request the status of the shown controls, then hide the spinner
            requestStatusFeedbackKNXItemsCurrentTableView();
            swipeRefreshLayout.setRefreshing(false);
        });

        mRecyclerView = getView().findViewById(R.id.recycler_view);
        mLayoutManager = new LinearLayoutManager(getContext());

        // touch guard manager
        mRecyclerViewTouchActionGuardManager = new RecyclerViewTouchActionGuardManager();
        // While item animations run, vertical scroll gestures are intercepted so the list cannot
        // be scrolled in the middle of an animation.
        mRecyclerViewTouchActionGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
        mRecyclerViewTouchActionGuardManager.setEnabled(true);

        // drag & drop manager
        mRecyclerViewDragDropManager = new RecyclerViewDragDropManager();
        // The drag shadow is only set when the fragment has a context to load the drawable from.
        if (getContext() != null)
            mRecyclerViewDragDropManager.setDraggingItemShadowDrawable((NinePatchDrawable) ContextCompat.getDrawable(getContext(), R.drawable.material_shadow_z3));

        // swipe manager
        mRecyclerViewSwipeManager = new RecyclerViewSwipeManager();
        // adapter
        DetailAdapter myItemAdapter = new DetailAdapter(getDataProvider());
        // The adapter gets whatever provider the activity returns; when the fragment is detached
        // getDataProvider returns null.
        myItemAdapter.setEventListener(new DetailAdapter.EventListener() {

            @Override
            public void onItemViewClicked(View v, boolean pinned) {
            }

            @Override
            public void onSendData(KNXControl knxControl, long value, String text, boolean isOnStep) {
                // This and the following forwarding callbacks cast the activity to DetailActivity,
                // and any exception, including a failed cast or an error inside the activity, is
                // logged instead of being thrown into the list's event handling.
                try {
                    if (getActivity() != null)
                        ((DetailActivity) getActivity()).onSendData(knxControl, value, text, isOnStep);
                } catch (Exception e) {
                    Logger.getInstance().errorPrint(TAG, "onSendData", e.getLocalizedMessage());
                }
            }

            @Override
            public void onRGBClicked(KNXControl knxControl) {
                // The long value is cut to an int, and the colour channels come from bits 16 to
                // 23, 8 to 15 and 0 to 7; for example, 0xFF8000 gives red 255, green 128 and blue
                // 0.
                int red = Color.red((int) knxControl.getValue());
                int green = Color.green((int) knxControl.getValue());
                int blue = Color.blue((int) knxControl.getValue());
                ColorPicker rgbpicker = new ColorPicker(getActivity(), red, green, blue);
                rgbpicker.show();
                rgbpicker.enableAutoClose();
                rgbpicker.setCallback(color -> {
                    // Masking drops the alpha byte, and formatting to six hex digits and parsing
                    // back gives the same 24-bit number; for example, color 0xFF00FF80 gives
                    // "00FF80" and then 65408.
                    String hexColor = String.format("%06X", (0xFFFFFF & color));
                    int colorDec = Integer.parseInt(hexColor, 16);
                    // The picked colour is sent without a text and not as a step.
                    onSendData(knxControl, colorDec, "", false);
                });
            }

            @Override
            public void onItemRemoved(int position) {
                try {
                    if (getActivity() != null)
                        ((DetailActivity) getActivity()).onItemRemoved(position);
                } catch (Exception e) {
                    Logger.getInstance().errorPrint(TAG, "onItemRemoved", e.getLocalizedMessage());
                }
            }

            @Override
            public void updateControlPulseKnxItem() {
                try {
                    if (getActivity() != null)
                        ((DetailActivity) getActivity()).updateControlPulseKNXItem();
                }catch (Exception e){
                    Logger.getInstance().errorPrint(TAG, "updateControlPulseKnxItem", e.getLocalizedMessage());
                }
            }

            @Override
            public void onEditItemClicked(int position) {
                try {
                    if (getActivity() != null)
                        ((DetailActivity) getActivity()).onEditItemClicked(position);
                }catch (Exception e){
                    Logger.getInstance().errorPrint(TAG, "onEditItemClicked", e.getLocalizedMessage());
                }
            }

            @Override
            public void onFavItemClicked(int position) {
                try {
                    if (getActivity() != null)
                        ((DetailActivity) getActivity()).onFavItemClicked(position);
                }catch (Exception e){
                    Logger.getInstance().errorPrint(TAG, "onFavItemClicked", e.getLocalizedMessage());
                }
            }

            @Override
            public void onHideKeyboard() {
                try {
                    if (getActivity() != null)
                        ((DetailActivity) getActivity()).onHideKeyboard();
                }catch (Exception e){
                    Logger.getInstance().errorPrint(TAG, "onHideKeyboard", e.getLocalizedMessage());
                }
            }
        });

        // The unwrapped adapter is kept so that row notifications can go straight to it.
        mAdapter = myItemAdapter;

        // The drag wrapper is built first and the swipe wrapper is built around it, so the
        // RecyclerView gets the swipe wrapper as its outermost adapter.
        mWrappedAdapter = mRecyclerViewDragDropManager.createWrappedAdapter(myItemAdapter);              // wrap for dragging
        mWrappedAdapter = mRecyclerViewSwipeManager.createWrappedAdapter(mWrappedAdapter);

        // animation, without change animations
        GeneralItemAnimator animator = new DraggableItemAnimator();
        // With change animations off, notifyItemChanged rebinds a row in place instead of
        // cross-fading between two views.
        animator.setSupportsChangeAnimations(false);

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mWrappedAdapter);  // requires *wrapped* adapter
        mRecyclerView.setItemAnimator(animator);

        // additional decorations
        //noinspection StatementWithEmptyBody
        if (supportsViewElevation()) {
            // Lollipop or later has native drop shadow feature. ItemShadowDecorator is not required.
        } else {
            // Only used below Lollipop, where rows have no native elevation shadow.
            NinePatchDrawable drawable = (NinePatchDrawable) ContextCompat.getDrawable(getContext(), R.drawable.material_shadow_z1);
            if (drawable != null)
                mRecyclerView.addItemDecoration(new ItemShadowDecorator(drawable));
        }

        // NOTE:
        // The initialization order is very important! This order determines the priority of touch event handling.
        //
        // priority: TouchActionGuard > Dragging > Swiping
        // ----------------------------------------------------------------------------------------------------
        mRecyclerViewTouchActionGuardManager.attachRecyclerView(mRecyclerView);
        mRecyclerViewSwipeManager.attachRecyclerView(mRecyclerView);
        mRecyclerViewDragDropManager.attachRecyclerView(mRecyclerView);
    }

    @Override
    public void onPause() {
        // Any drag still in progress is cancelled, so it does not stay half finished while the
        // fragment is paused.
        mRecyclerViewDragDropManager.cancelDrag();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Each manager is released and then set to null, so the next onViewCreated starts from new
        // instances and the old RecyclerView is no longer referenced.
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

        if (mRecyclerView != null) {
            // The animator and adapter are taken off the view before the wrapper chain is
            // released, so the view no longer calls into wrappers that are being torn down.
            mRecyclerView.setItemAnimator(null);
            mRecyclerView.setAdapter(null);
            mRecyclerView = null;
        }

        if (mWrappedAdapter != null) {
            // Releases every wrapper in the chain down to the DetailAdapter.
            WrapperAdapterUtils.releaseAll(mWrappedAdapter);
            mWrappedAdapter = null;
        }
        mAdapter = null;
        mLayoutManager = null;

        super.onDestroyView();
    }

    private boolean supportsViewElevation() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    /**
     * Returns null while the fragment is not attached to an activity. isInEditMode, removeItem,
     * removeFavoriteItem, isEmptyControls and updateFavoriteItem use the result without a check,
     * so they need an attached fragment. reloadData and the status request check for null.
     */
    public AbstractDetailDataProvider getDataProvider() {
        if (getActivity() != null)
            return ((DetailActivity) getActivity()).getDataProvider();
        return null;
    }

    // Sets the edit mode of the data provider and refreshes the list
    public void isInEditMode(boolean editMode){
        // Edit mode can change every row, so the whole list is refreshed through the outermost
        // wrapped adapter, and only once the view has been built.
        getDataProvider().isInEditMode(editMode);
        if(mWrappedAdapter != null)
            mWrappedAdapter.notifyDataSetChanged();
    }

    public void reloadData() {
        AbstractDetailDataProvider abstractDetailDataProvider = getDataProvider();
        // Reloads only when the provider allows it. mAdapter must already exist, which means
        // onViewCreated has run.
        if (abstractDetailDataProvider != null && abstractDetailDataProvider.canUpdate()) {
            abstractDetailDataProvider.reloadData();
            mAdapter.notifyDataSetChanged();
        }
    }

    public void removeItem(int position) {
        getDataProvider().removeItem(position);
        // The provider is changed before the notification so the adapter sees the new count;
        // position must be the same index in both.
        mAdapter.notifyItemRemoved(position);
    }

    public void removeFavoriteItem(int position){
        getDataProvider().removeFavoriteItem(position);
        // The row stays in place and is only rebound with its new favourite state.
        mAdapter.notifyItemChanged(position);
    }

    public boolean isEmptyControls(){
        return getDataProvider().isEmptyControls();
    }

    public void requestStatusFeedbackKNXItemsCurrentTableView() {

        Logger.getInstance().regularPrint(logEnable, TAG, "requestStatusFeedbackKNXItemsCurrentTableView");

        AbstractDetailDataProvider abstractDetailDataProvider = getDataProvider();
        if (abstractDetailDataProvider == null)
            return;

        List<KNXControl> controlList = abstractDetailDataProvider.getControls();
        if(controlList.isEmpty())
            return;

        // Without a last-connection time nothing is queued or sent.
        Date dateLastConnection = Connection.getInstance().getDateLastConnection();
        if(dateLastConnection != null) {
            for (KNXControl control : controlList) {
                // Shutter controls are skipped, and only controls with status forwarding turned on
                // are considered.
                if (control.getControl() != KNXControl.KNXControlType.ShutterControl.getType() && control.isStatusForwarding()) {
                    Date dateLastUpdated = control.getDateLastControlUpdate();
                    if (dateLastUpdated != null) {
                        // A control is requested only when its last update is strictly older than
                        // the last connection; updated one second before it means requested,
                        // updated at the same instant means treated as current.
                        if (dateLastUpdated.compareTo(dateLastConnection) < 0) {
                            Connection.getInstance().setRequestControlStatus(control);
                        }
                    } else {
                        // A control that has never been updated is always requested.
                        Connection.getInstance().setRequestControlStatus(control);
                    }
                }
            }
            // Sends the queued requests whenever a last-connection time exists, even if the loop
            // queued none.
            Connection.getInstance().requestControlsStatus();
        }
    }

    public void updateFavoriteItem(int position){
        // The provider's favourite entry is updated first, then that one row is rebound.
        getDataProvider().updateFavoriteItem(position);
        mAdapter.notifyItemChanged(position);
    }
}
