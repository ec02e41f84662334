/*
 * Drives an expandable RecyclerView list from the advrecyclerview library, whose groups and
 * children come from an AbstractKNXTypeDataProvider. Group rows show upper-cased text, and child
 * rows show text plus an icon looked up by resource name. The library calls the count, id, create
 * and bind methods, and binding hides the edit views and wires two shared click listeners that
 * forward to an optional EventListener. Drag and expand checks return false and swipe reactions
 * forbid swiping, but the swipe-result methods map a result onto six action classes that pin,
 * unpin or report removal of provider items.
 */
package com.pelvotec.easyknx.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvotec.easyknx.R;
import com.pelvotec.easyknx.connections.support.UISupport;
import com.pelvotec.easyknx.helpers.Logger;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableDraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableItemState;
import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableSwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionDefault;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionMoveToSwipedDirection;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionRemoveItem;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableSwipeableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.utils.RecyclerViewAdapterUtils;
import com.pelvotec.easyknx.models.AbstractKNXTypeDataProvider;
import com.pelvotec.easyknx.utils.DrawableUtils;

@SuppressWarnings("Convert2Lambda")
public class KNXTypeAdapter
        extends AbstractExpandableItemAdapter<KNXTypeAdapter.MyGroupViewHolder, KNXTypeAdapter.MyChildViewHolder>
        implements ExpandableDraggableItemAdapter<KNXTypeAdapter.MyGroupViewHolder, KNXTypeAdapter.MyChildViewHolder>,
        ExpandableSwipeableItemAdapter<KNXTypeAdapter.MyGroupViewHolder, KNXTypeAdapter.MyChildViewHolder> {
    /**
     * TAG and logEnable are passed, in that order, to the Logger.regularPrint calls in the two
     * swipe-result methods.
     */
    private static final String TAG = KNXTypeAdapter.class.getSimpleName();
    private static final boolean logEnable = false;
    /**
     * Both listeners are created once in the constructor and shared by every bound row, so binding
     * allocates no listener objects.
     */
    private final View.OnClickListener mItemViewOnClickListener;
    private final View.OnClickListener mSwipeableViewContainerOnClickListener;
    /**
     * Sole source of counts, ids, text, icons and pinned state; the result actions read and write
     * the pinned flag through it.
     */
    private final AbstractKNXTypeDataProvider mProvider;
    private final RecyclerViewExpandableItemManager mExpandableItemManager;
    /**
     * Optional: every use is behind a null check, so without a listener, clicks do nothing and
     * swipe results only change pinned flags.
     */
    private EventListener mEventListener;

    /**
     * Raised by row clicks and by the swipe result actions once their slide animation ends;
     * onItemViewClicked gets pinned=true for a click on the row view and false for a click on its
     * swipeable container.
     */
    public interface EventListener {
        void onGroupItemRemove(int groupPosition);

        void onChildItemRemove(int groupPosition, int childPosition);
        void onItemViewClicked(View v, boolean pinned);
    }

    /**
     * Private aliases so the library's swipe and drag constants read as Swipeable.X and
     * Draggable.X in this class.
     */
    private interface Swipeable extends SwipeableItemConstants {}

    private interface Draggable extends DraggableItemConstants {}

    /**
     * Base holder for both row kinds: looks up the container, drag handle, title and delete views
     * in the inflated layout, keeps the expand-state flags the library writes, and hands the
     * library mContainer as the view that slides during a swipe.
     */
    public abstract static class MyBaseViewHolder extends AbstractDraggableSwipeableItemViewHolder implements ExpandableItemViewHolder {
        FrameLayout mContainer;
        ImageView mDragHandle;
        TextView mTextView;
        ImageView mDeleteItem;
        /**
         * Written and read only through the two overrides below; no other code in this class uses
         * it.
         */
        private int mExpandStateFlags;

        MyBaseViewHolder(View v) {
            super(v);
            mContainer = v.findViewById(R.id.container_item);
            mDragHandle = v.findViewById(R.id.drag_handle);
            mTextView = v.findViewById(android.R.id.title);
            mDeleteItem = v.findViewById(R.id.delete_item);
        }

        @Override
        public int getExpandStateFlags() {
            return mExpandStateFlags;
        }

        @Override
        public void setExpandStateFlags(int flags) {
            mExpandStateFlags = flags;
        }

        @Override
        public View getSwipeableContainerView() {
            return mContainer;
        }
    }

    /**
     * Group row; adds the info image, which updateFloorItemEditState hides on each bind.
     */
    static class MyGroupViewHolder extends MyBaseViewHolder {
        ImageView mInfoImage;
        MyGroupViewHolder(View v) {
            super(v);
            mInfoImage = v.findViewById(R.id.info_image);
        }

        @Override
        public ExpandableItemState getExpandState() {
            return null;
        }
    }

    /**
     * Child row; adds the chevron, info image and room icon, set up by updateRoomItemEditState and
     * onBindChildViewHolder.
     */
    static class MyChildViewHolder extends MyBaseViewHolder {
        ImageView roomIcon;
        ImageView leftArrow;
        ImageView infoImage;
        MyChildViewHolder(View v) {
            super(v);
            leftArrow = v.findViewById(R.id.left_arrow);
            infoImage = v.findViewById(R.id.info_image);
            roomIcon = v.findViewById(R.id.room_icon);
        }

        @Override
        public ExpandableItemState getExpandState() {
            return null;
        }
    }

    /**
     * Stable ids are switched on here, so RecyclerView keys rows by getGroupId/getChildId; the
     * provider's ids must therefore be unique and stay with their item when positions change.
     */
    public KNXTypeAdapter(RecyclerViewExpandableItemManager expandableItemManager
            , AbstractKNXTypeDataProvider dataProvider) {
        mExpandableItemManager = expandableItemManager;
        mProvider = dataProvider;

        // ItemView OnClick
        mItemViewOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemViewClick(v);
            }
        };

        // SwipeableView OnClick
        mSwipeableViewContainerOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSwipeableViewContainerClick(v);
            }
        };

        // groups and children report stable ids
        setHasStableIds(true);
    }

    /**
     * Click on the whole row: the clicked view itself is passed on with pinned=true.
     */
    private void onItemViewClick(View v) {
        if (mEventListener != null) {
            mEventListener.onItemViewClicked(v, true);
        }
    }

    /**
     * Click on the swipeable container: RecyclerViewAdapterUtils walks up to the enclosing row's
     * itemView, so the listener gets the same kind of view as from onItemViewClick, but with
     * pinned=false.
     */
    private void onSwipeableViewContainerClick(View v) {
        if (mEventListener != null) {
            mEventListener.onItemViewClicked(RecyclerViewAdapterUtils.getParentViewHolderItemView(v), false);
        }
    }

    @Override
    public int getGroupCount() {
        return mProvider.getGroupCount();
    }

    @Override
    public int getChildCount(int groupPosition) {
        return mProvider.getChildCount(groupPosition);
    }

    /**
     * Ids come straight from the provider items, as stable ids require.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return mProvider.getGroupItem(groupPosition).getGroupId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return mProvider.getChildItem(groupPosition, childPosition).getChildId();
    }

    /**
     * Groups and children each have one view type, so the create methods inflate a single layout
     * whatever viewType they receive.
     */
    @Override
    public int getGroupItemViewType(int groupPosition) {
        return 0;
    }

    @Override
    public int getChildItemViewType(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public MyGroupViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        // Groups inflate list_group_item_draggable and children list_item_room; both must contain
        // the ids MyBaseViewHolder looks up.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_group_item_draggable, parent, false);
        return new MyGroupViewHolder(v);
    }

    @Override
    public MyChildViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_room, parent, false);
        return new MyChildViewHolder(v);
    }

    @Override
    public void onBindGroupViewHolder(MyGroupViewHolder holder, int groupPosition, int viewType) {
        // The title uses the default-locale upper case of the provider text, for example "first
        // floor" becomes "FIRST FLOOR".
        final AbstractKNXTypeDataProvider.GroupData item = mProvider.getGroupItem(groupPosition);

        // set text
        holder.mTextView.setText(item.getText().toUpperCase());

        // subpixel and anti-aliased text rendering
        holder.mTextView.setPaintFlags(holder.mTextView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

        // Views are reset on every bind because holders are recycled and could otherwise keep
        // another row's visibility or listeners.
        updateFloorItemEditState(holder);

        // set swiping properties (pinned items slide out of the window to the left)
        holder.setSwipeItemHorizontalSlideAmount(item.isPinned() ? Swipeable.OUTSIDE_OF_THE_WINDOW_LEFT : 0);
    }

    /**
     * Hides the drag handle, info image and delete button, routes row clicks to the shared item
     * listener and clears any delete listener.
     */
    private void updateFloorItemEditState(MyGroupViewHolder holder){
        holder.mDragHandle.setVisibility(View.GONE);
        holder.mInfoImage.setVisibility(View.GONE);
        holder.itemView.setOnClickListener(mItemViewOnClickListener);
        holder.mDeleteItem.setVisibility(View.GONE);
        holder.mDeleteItem.setOnClickListener(null);
    }

    @Override
    public void onBindChildViewHolder(MyChildViewHolder holder, int groupPosition, int childPosition, int viewType) {
        final AbstractKNXTypeDataProvider.ChildData item = mProvider.getChildItem(groupPosition, childPosition);

        // read drag and swipe state flags
        int dragState = holder.getDragStateFlags();
        // Both flag sets are kept on the holder by the library's drag and swipe managers.
        int swipeState = holder.getSwipeStateFlags();

        // set listeners
        holder.itemView.setOnClickListener(mItemViewOnClickListener);
        // The container sits inside itemView and has its own listener, so taps on it reach
        // onSwipeableViewContainerClick and taps elsewhere on the row reach onItemViewClick.
        holder.mContainer.setOnClickListener(mSwipeableViewContainerOnClickListener);

        holder.mTextView.setText(item.getText());

        // subpixel and anti-aliased text rendering
        holder.mTextView.setPaintFlags(holder.mTextView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

        // change background color of the item by state
        if ((dragState & Draggable.STATE_FLAG_IS_UPDATED) != 0 ||
                (swipeState & Swipeable.STATE_FLAG_IS_UPDATED) != 0) {
            int bgResId;

            if ((dragState & Draggable.STATE_FLAG_IS_ACTIVE) != 0) {
                // drag active
                bgResId = R.drawable.bg_item_dragging_active_state;

                // clear the foreground drawable state
                DrawableUtils.clearState(holder.mContainer.getForeground());
            } else if ((dragState & Draggable.STATE_FLAG_DRAGGING) != 0) {
                // dragging
                bgResId = R.drawable.bg_item_dragging_state;
            } else if ((swipeState & Swipeable.STATE_FLAG_IS_ACTIVE) != 0) {
                // swipe active
                bgResId = R.drawable.bg_item_swiping_active_state;
            } else if ((swipeState & Swipeable.STATE_FLAG_SWIPING) != 0) {
                // swiping
                bgResId = R.drawable.bg_item_swiping_state;
            } else {
                bgResId = R.drawable.bg_item_normal_state;
            }

            holder.mContainer.setBackgroundResource(bgResId);
        }

        // set swiping properties (pinned items slide out of the window to the left)
        holder.setSwipeItemHorizontalSlideAmount(item.isPinned() ? Swipeable.OUTSIDE_OF_THE_WINDOW_LEFT : 0);

        // Called after the slide amount is set; it only changes the edit views and chevron, not
        // swipe state.
        updateRoomItemEditState(holder);

        // The icon is found by name at run time: item.getIcon() must be a drawable resource name
        // in this app's package, and getIdentifier returns 0 if none matches.
        Context context = holder.roomIcon.getContext();
        int id = context.getResources().getIdentifier(item.getIcon(), "drawable", context.getPackageName());
        holder.roomIcon.setImageResource(id);
    }

    /**
     * Hides the drag handle, info image and delete button and shows the chevron, which points
     * right when UISupport reports a left-to-right language and left otherwise.
     */
    private void updateRoomItemEditState(MyChildViewHolder holder){
        holder.mDragHandle.setVisibility(View.GONE);
        holder.infoImage.setVisibility(View.GONE);
        holder.leftArrow.setVisibility(View.VISIBLE);
        holder.leftArrow.setImageResource(UISupport.getInstance().isLeftToRightLanguage() ? R.drawable.ic_chevron_right : R.drawable.ic_chevron_left);
        holder.mDeleteItem.setVisibility(View.GONE);
        holder.mDeleteItem.setOnClickListener(null);
    }

    /**
     * Returning false tells the library not to expand or collapse a group when its row is tapped.
     */
    @Override
    public boolean onCheckCanExpandOrCollapseGroup(MyGroupViewHolder holder, int groupPosition, int x, int y, boolean expand) {
        return false;
    }

    /**
     * All four drag checks return false, so the library starts no drag and accepts no drop; the
     * range methods below return null.
     */
    @Override
    public boolean onCheckGroupCanStartDrag(MyGroupViewHolder holder, int groupPosition, int x, int y) {
        return false;
    }

    @Override
    public boolean onCheckGroupCanDrop(int draggingGroupPosition, int dropGroupPosition) {
        return false;
    }

    @Override
    public boolean onCheckChildCanStartDrag(MyChildViewHolder holder, int groupPosition, int childPosition, int x, int y) {
        return false;
    }

    @Override
    public boolean onCheckChildCanDrop(int draggingGroupPosition, int draggingChildPosition, int dropGroupPosition, int dropChildPosition) {
        return false;
    }

    @Override
    public ItemDraggableRange onGetGroupItemDraggableRange(MyGroupViewHolder holder, int groupPosition) {
        return null;
    }

    @Override
    public ItemDraggableRange onGetChildItemDraggableRange(MyChildViewHolder holder, int groupPosition, int childPosition) {
        return null;
    }

    /**
     * The drag start and finish callbacks pass the positions they receive straight to
     * RecyclerView's notifyItemChanged and notifyItemMoved.
     */
    @Override
    public void onGroupDragStarted(int groupPosition) {
        notifyItemChanged(groupPosition);
    }

    @Override
    public void onChildDragStarted(int groupPosition, int childPosition) {
        notifyItemChanged(groupPosition);
        notifyItemChanged(childPosition);
    }

    @Override
    public void onGroupDragFinished(int fromGroupPosition, int toGroupPosition, boolean result) {
        notifyItemMoved(fromGroupPosition, toGroupPosition);
    }

    @Override
    public void onChildDragFinished(int fromGroupPosition, int fromChildPosition, int toGroupPosition, int toChildPosition, boolean result) {
        notifyItemMoved(fromGroupPosition, toGroupPosition);
        notifyItemMoved(fromChildPosition, toChildPosition);
    }

    /**
     * Both move callbacks leave the provider unchanged.
     */
    @Override
    public void onMoveGroupItem(int fromGroupPosition, int toGroupPosition) {
    }

    @Override
    public void onMoveChildItem(int fromGroupPosition, int fromChildPosition, int toGroupPosition, int toChildPosition) {
    }

    /**
     * Groups and children both report REACTION_CAN_NOT_SWIPE_ANY, so a touch does not begin a
     * swipe on any row.
     */
    @Override
    public int onGetGroupItemSwipeReactionType(MyGroupViewHolder holder, int groupPosition, int x, int y) {
        return Swipeable.REACTION_CAN_NOT_SWIPE_ANY;
    }

    @Override
    public int onGetChildItemSwipeReactionType(MyChildViewHolder holder, int groupPosition, int childPosition, int x, int y) {
        return Swipeable.REACTION_CAN_NOT_SWIPE_ANY;
    }

    /**
     * The swipe-start callbacks notify the positions they receive so the rows rebind with their
     * swipe state.
     */
    @Override
    public void onSwipeGroupItemStarted(MyGroupViewHolder holder, int groupPosition) {
        notifyItemChanged(groupPosition);
    }

    @Override
    public void onSwipeChildItemStarted(MyChildViewHolder holder, int groupPosition, int childPosition) {
        notifyItemChanged(groupPosition);
        notifyItemChanged(childPosition);
    }

    /**
     * Maps a swipe result to an action. A right swipe on a pinned group unpins it, and on an
     * unpinned group returns the remove action. A left swipe pins. Any other result unpins, unless
     * the position is NO_POSITION, when null means no action. For example, RESULT_SWIPED_RIGHT
     * with isPinned()==true returns GroupUnpinResultAction, which sets pinned to false.
     */
    @Override
    public SwipeResultAction onSwipeGroupItem(MyGroupViewHolder holder, int groupPosition, int result) {
        Logger.getInstance().regularPrint(logEnable,TAG,"SwipeResultAction","groupPosition:",String.valueOf(groupPosition),"result:",String.valueOf(result));
        switch (result) {
            // swipe right
            case Swipeable.RESULT_SWIPED_RIGHT:
                if (mProvider.getGroupItem(groupPosition).isPinned()) {
                    // pinned --- back to normal position
                    return new GroupUnpinResultAction(this, groupPosition);
                } else {
                    // not pinned --- remove
                    return new GroupSwipeRightResultAction(this, groupPosition);
                }
            // swipe left -- pin
            case Swipeable.RESULT_SWIPED_LEFT:
                return new GroupSwipeLeftResultAction(this, groupPosition);
            // other --- unpin
            default:
                // NO_POSITION is -1; without this check the unpin action would ask the provider
                // for group -1.
                if (groupPosition != RecyclerView.NO_POSITION) {
                    return new GroupUnpinResultAction(this, groupPosition);
                } else {
                    return null;
                }
        }
    }

    /**
     * Same mapping as onSwipeGroupItem, but for a child at (groupPosition, childPosition); only
     * groupPosition is tested against NO_POSITION.
     */
    @Override
    public SwipeResultAction onSwipeChildItem(MyChildViewHolder holder, int groupPosition, int childPosition, int result) {
        Logger.getInstance().regularPrint(logEnable,TAG,"onSwipeChildItem","groupPosition:",String.valueOf(groupPosition),"childPosition:",String.valueOf(childPosition),"result:",String.valueOf(result));
        switch (result) {
            // swipe right
            case Swipeable.RESULT_SWIPED_RIGHT:
                if (mProvider.getChildItem(groupPosition, childPosition).isPinned()) {
                    // pinned --- back to normal position
                    return new ChildUnpinResultAction(this, groupPosition, childPosition);
                } else {
                    // not pinned --- remove
                    return new ChildSwipeRightResultAction(this, groupPosition, childPosition);
                }
            // swipe left -- pin
            case Swipeable.RESULT_SWIPED_LEFT:
                return new ChildSwipeLeftResultAction(this, groupPosition, childPosition);
            // other --- unpin
            default:
                if (groupPosition != RecyclerView.NO_POSITION) {
                    return new ChildUnpinResultAction(this, groupPosition, childPosition);
                } else {
                    return null;
                }
        }
    }

    /**
     * Picks the background drawn behind the sliding container for the type the library passes; an
     * unlisted type leaves bgResId at 0, and setBackgroundResource(0) removes the background.
     */
    @Override
    public void onSetGroupItemSwipeBackground(MyGroupViewHolder holder, int groupPosition, int type) {
        int bgResId = 0;
        switch (type) {
            // neutral
            case Swipeable.DRAWABLE_SWIPE_NEUTRAL_BACKGROUND:
                bgResId = R.drawable.bg_swipe_item_neutral;
                break;
            // left
            case Swipeable.DRAWABLE_SWIPE_LEFT_BACKGROUND:
                bgResId = R.drawable.bg_swipe_group_item_left;
                break;
            // right
            case Swipeable.DRAWABLE_SWIPE_RIGHT_BACKGROUND:
                bgResId = R.drawable.bg_swipe_group_item_right;
                break;
        }

        holder.itemView.setBackgroundResource(bgResId);
    }

    /**
     * Same as the group version, but left and right swipes use the child drawables; the neutral
     * background is shared.
     */
    @Override
    public void onSetChildItemSwipeBackground(MyChildViewHolder holder, int groupPosition, int childPosition, int type) {
        int bgResId = 0;
        switch (type) {
            // neutral
            case Swipeable.DRAWABLE_SWIPE_NEUTRAL_BACKGROUND:
                bgResId = R.drawable.bg_swipe_item_neutral;
                break;
            // left
            case Swipeable.DRAWABLE_SWIPE_LEFT_BACKGROUND:
                bgResId = R.drawable.bg_swipe_item_left;
                break;
            // right
            case Swipeable.DRAWABLE_SWIPE_RIGHT_BACKGROUND:
                bgResId = R.drawable.bg_swipe_item_right;
                break;
        }

        holder.itemView.setBackgroundResource(bgResId);
    }

    /**
     * Left-swipe result for a group: the row slides off in the swipe direction. onPerformAction
     * pins the provider item if it was not pinned and asks the item manager to rebind it, so the
     * bind applies OUTSIDE_OF_THE_WINDOW_LEFT. After the slide, the listener's onGroupItemRemove
     * is called only if this action did the pinning.
     */
    private static class GroupSwipeLeftResultAction extends SwipeResultActionMoveToSwipedDirection {
        private KNXTypeAdapter mAdapter;
        private final int mGroupPosition;
        private boolean mSetPinned;

        GroupSwipeLeftResultAction(KNXTypeAdapter adapter, int groupPosition) {
            mAdapter = adapter;
            mGroupPosition = groupPosition;
        }

        @Override
        protected void onPerformAction() {
            super.onPerformAction();

            AbstractKNXTypeDataProvider.GroupData item = mAdapter.mProvider.getGroupItem(mGroupPosition);

            if (!item.isPinned()) {
                item.setPinned(true);
                mAdapter.mExpandableItemManager.notifyGroupItemChanged(mGroupPosition);
                // Records that this action changed the flag; an already-pinned group swiped left
                // again does not reach the listener.
                mSetPinned = true;
            }
        }

        @Override
        protected void onSlideAnimationEnd() {
            // Runs after onPerformAction; mGroupPosition is the position captured when the swipe
            // ended, and may differ from the group's position if the data changed during the
            // animation.
            super.onSlideAnimationEnd();

            if (mSetPinned && mAdapter.mEventListener != null) {
                mAdapter.mEventListener.onGroupItemRemove(mGroupPosition);
            }
        }

        @Override
        protected void onCleanUp() {
            // The action keeps no other reference to the adapter; clearing it in onCleanUp lets
            // the adapter be collected even if the action object is still referenced.
            super.onCleanUp();
            // clear the references
            mAdapter = null;
        }
    }

    /**
     * Child counterpart of GroupSwipeLeftResultAction: pins the child, notifies it with
     * notifyChildItemChanged, and after the slide calls onChildItemRemove with both positions if
     * it did the pinning.
     */
    private static class ChildSwipeLeftResultAction extends SwipeResultActionMoveToSwipedDirection {
        private KNXTypeAdapter mAdapter;
        private final int mGroupPosition;
        private final int mChildPosition;
        private boolean mSetPinned;

        ChildSwipeLeftResultAction(KNXTypeAdapter adapter, int groupPosition, int childPosition) {
            mAdapter = adapter;
            mGroupPosition = groupPosition;
            mChildPosition = childPosition;
        }

        @Override
        protected void onPerformAction() {
            super.onPerformAction();

            AbstractKNXTypeDataProvider.ChildData item = mAdapter.mProvider.getChildItem(mGroupPosition, mChildPosition);

            if (!item.isPinned()) {
                item.setPinned(true);
                mAdapter.mExpandableItemManager.notifyChildItemChanged(mGroupPosition, mChildPosition);
                mSetPinned = true;
            }
        }

        @Override
        protected void onSlideAnimationEnd() {
            super.onSlideAnimationEnd();

            if (mSetPinned && mAdapter.mEventListener != null) {
                mAdapter.mEventListener.onChildItemRemove(mGroupPosition, mChildPosition);
            }
        }

        @Override
        protected void onCleanUp() {
            super.onCleanUp();
            // clear the references
            mAdapter = null;
        }
    }

    /**
     * Default result for a group: the row returns to its normal place. If the item is pinned, the
     * flag is cleared and the group rebound so its slide amount goes back to 0; an unpinned group
     * is left as it is.
     */
    private static class GroupUnpinResultAction extends SwipeResultActionDefault {
        private KNXTypeAdapter mAdapter;
        private final int mGroupPosition;

        GroupUnpinResultAction(KNXTypeAdapter adapter, int groupPosition) {
            mAdapter = adapter;
            mGroupPosition = groupPosition;
        }

        @Override
        protected void onPerformAction() {
            super.onPerformAction();

            AbstractKNXTypeDataProvider.GroupData item = mAdapter.mProvider.getGroupItem(mGroupPosition);

            if (item.isPinned()) {
                item.setPinned(false);
                mAdapter.mExpandableItemManager.notifyGroupItemChanged(mGroupPosition);
            }
        }

        @Override
        protected void onCleanUp() {
            super.onCleanUp();
            // clear the references
            mAdapter = null;
        }
    }

    /**
     * Child counterpart of GroupUnpinResultAction, clearing the pinned flag and notifying through
     * notifyChildItemChanged.
     */
    private static class ChildUnpinResultAction extends SwipeResultActionDefault {
        private KNXTypeAdapter mAdapter;
        private final int mGroupPosition;
        private final int mChildPosition;

        ChildUnpinResultAction(KNXTypeAdapter adapter, int groupPosition, int childPosition) {
            mAdapter = adapter;
            mGroupPosition = groupPosition;
            mChildPosition = childPosition;
        }

        @Override
        protected void onPerformAction() {
            super.onPerformAction();

            AbstractKNXTypeDataProvider.ChildData item = mAdapter.mProvider.getChildItem(mGroupPosition, mChildPosition);

            if (item.isPinned()) {
                item.setPinned(false);
                mAdapter.mExpandableItemManager.notifyChildItemChanged(mGroupPosition, mChildPosition);
            }
        }

        @Override
        protected void onCleanUp() {
            super.onCleanUp();
            // clear the references
            mAdapter = null;
        }
    }

    /**
     * Remove result for a group: the library slides the row out. This action changes no provider
     * data itself; after the slide it passes the captured position to onGroupItemRemove, which is
     * where the group must be removed and the manager notified.
     */
    private static class GroupSwipeRightResultAction extends SwipeResultActionRemoveItem {
        private KNXTypeAdapter mAdapter;
        private final int mGroupPosition;

        GroupSwipeRightResultAction(KNXTypeAdapter adapter, int groupPosition) {
            mAdapter = adapter;
            mGroupPosition = groupPosition;
        }

        @Override
        protected void onPerformAction() {
            // Adds nothing to the superclass; the listener call is deferred to
            // onSlideAnimationEnd.
            super.onPerformAction();
        }

        @Override
        protected void onSlideAnimationEnd() {
            super.onSlideAnimationEnd();

            if (mAdapter.mEventListener != null) {
                mAdapter.mEventListener.onGroupItemRemove(mGroupPosition);
            }
        }

        @Override
        protected void onCleanUp() {
            super.onCleanUp();
            // clear the references
            mAdapter = null;
        }
    }

    /**
     * Child counterpart of GroupSwipeRightResultAction: slides the row out and then reports both
     * captured positions to onChildItemRemove.
     */
    private static class ChildSwipeRightResultAction extends SwipeResultActionRemoveItem {
        private KNXTypeAdapter mAdapter;
        private final int mGroupPosition;
        private final int mChildPosition;

        ChildSwipeRightResultAction(KNXTypeAdapter adapter, int groupPosition, int childPosition) {
            mAdapter = adapter;
            mGroupPosition = groupPosition;
            mChildPosition = childPosition;
        }

        @Override
        protected void onPerformAction() {
            super.onPerformAction();
        }

        @Override
        protected void onSlideAnimationEnd() {
            super.onSlideAnimationEnd();

            // Removing the child from the provider and notifying the manager is left to the
            // listener; with no listener set, the provider keeps the item.
            if (mAdapter.mEventListener != null) {
                mAdapter.mEventListener.onChildItemRemove(mGroupPosition, mChildPosition);
            }

        }

        @Override
        protected void onCleanUp() {
            super.onCleanUp();
            // clear the references
            mAdapter = null;
        }
    }

    /**
     * The listener is read at click time and at animation end, not during binding, so setting or
     * clearing it takes effect without rebinding any row.
     */
    public void setEventListener(EventListener eventListener) {
        mEventListener = eventListener;
    }
}
