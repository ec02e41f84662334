/*
 * Binds floors as group rows and rooms as child rows of an expandable RecyclerView, reading
 * counts, stable ids, text, icon names, pinned flags and the edit-mode switch from one
 * AbstractFloorsAndRoomsDataProvider. Each bind re-applies the edit-mode visibility and the swipe
 * slide amount, so a change of edit mode or pinned state appears only after the rows are rebound.
 * Drag and swipe callbacks first check edit mode and whether the touch hits the drag handle. Drag
 * moves go straight to the provider, while swipe results become small result actions that pin or
 * unpin the item and notify the expandable item manager. Delete icons, left swipes and row taps
 * all end in the optional EventListener, which each call site checks for null before use.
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
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableSwipeableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.utils.RecyclerViewAdapterUtils;
import com.pelvotec.easyknx.R;
import com.pelvotec.easyknx.connections.support.UISupport;
import com.pelvotec.easyknx.helpers.Logger;
import com.pelvotec.easyknx.models.AbstractFloorsAndRoomsDataProvider;
import com.pelvotec.easyknx.utils.DrawableUtils;
import com.pelvotec.easyknx.utils.ViewUtils;

/**
 * Expandable adapter over an AbstractFloorsAndRoomsDataProvider: floors are the groups and rooms
 * their children. In edit mode each row shows its drag handle and delete icon, floors and rooms
 * can be dragged by the handle (a room also into another floor) and swiped left; delete taps and
 * swipes are reported through EventListener, which asks before anything is deleted.
 */
@SuppressWarnings("Convert2Lambda")
public class FloorsAndRoomsAdapter
        extends AbstractExpandableItemAdapter<FloorsAndRoomsAdapter.MyGroupViewHolder, FloorsAndRoomsAdapter.MyChildViewHolder>
        implements ExpandableDraggableItemAdapter<FloorsAndRoomsAdapter.MyGroupViewHolder, FloorsAndRoomsAdapter.MyChildViewHolder>,
        ExpandableSwipeableItemAdapter<FloorsAndRoomsAdapter.MyGroupViewHolder, FloorsAndRoomsAdapter.MyChildViewHolder> {
    private static final String TAG = FloorsAndRoomsAdapter.class.getSimpleName();
    /**
     * Passed as the first argument of every Logger.regularPrint call in this adapter.
     */
    private static final boolean logEnable = false;
    /**
     * Created once in the constructor and shared by every holder, so binding allocates no new
     * click listener; it reports the tapped item view with pinned set to true.
     */
    private final View.OnClickListener mItemViewOnClickListener;
    /**
     * Also shared by every child holder; it is set on the swipeable container and reports the
     * row's item view with pinned set to false.
     */
    private final View.OnClickListener mSwipeableViewContainerOnClickListener;
    /**
     * Source of every count, id, item and the edit-mode flag; the swipe result actions also change
     * the pinned flags of its items.
     */
    private final AbstractFloorsAndRoomsDataProvider mProvider;
    /**
     * Used only by the swipe result actions, to rebind the single group or child whose pinned flag
     * they changed.
     */
    private final RecyclerViewExpandableItemManager mExpandableItemManager;
    /**
     * Stays null until setEventListener is called; every use checks for null, so taps and swipes
     * are dropped silently while no listener is set.
     */
    private EventListener mEventListener;

    /**
     * onGroupItemRemove and onChildItemRemove only ask for a deletion; the listener decides.
     */
    public interface EventListener {
        /**
         * groupPosition is the position the row had when its delete icon was bound or its swipe
         * finished.
         */
        void onGroupItemRemove(int groupPosition);

        /**
         * Both positions are taken when the room's delete icon is bound or its swipe finishes; a
         * room moved to another floor reports its new floor only after it is rebound.
         */
        void onChildItemRemove(int groupPosition, int childPosition);

        /**
         * pinned is true when the whole item view was tapped and false when the tap landed on a
         * child row's swipeable container.
         */
        void onItemViewClicked(View v, boolean pinned);
    }

    /**
     * Private alias so the library's swipe constants can be written as Swipeable.X in this file.
     */
    private interface Swipeable extends SwipeableItemConstants {}

    /**
     * Private alias so the library's drag constants can be written as Draggable.X, keeping them
     * apart from the swipe constants that share names such as STATE_FLAG_IS_UPDATED.
     */
    private interface Draggable extends DraggableItemConstants {}

    /**
     * Looks up the views that the floor and room layouts share; mContainer is the part that slides
     * during a swipe and the reference frame used by hitDragHandle.
     */
    public abstract static class MyBaseViewHolder extends AbstractDraggableSwipeableItemViewHolder implements ExpandableItemViewHolder {
        FrameLayout mContainer;
        ImageView mDragHandle;
        TextView mTextView;
        ImageView mDeleteItem;
        /**
         * Holds whatever the expandable item manager writes through setExpandStateFlags; the
         * adapter itself never reads it.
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
     * The floor row adds an info image, which updateFloorItemEditState hides on every bind.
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
     * The room row adds a room icon, a chevron shown outside edit mode and an info image that is
     * always hidden.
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
     * Neither argument is checked for null; both are used on the first count or bind, and the
     * event listener is set separately through setEventListener.
     */
    public FloorsAndRoomsAdapter(RecyclerViewExpandableItemManager expandableItemManager
            , AbstractFloorsAndRoomsDataProvider dataProvider) {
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
     * Fired for both floor and room item views; the view passed on is the tapped view itself.
     */
    private void onItemViewClick(View v) {
        if (mEventListener != null) {
            mEventListener.onItemViewClicked(v, true);
        }
    }

    /**
     * RecyclerViewAdapterUtils.getParentViewHolderItemView walks up from the tapped container to
     * the item view of its holder, so the listener gets the whole row rather than the container.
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

    @Override
    public long getGroupId(int groupPosition) {
        // With stable ids turned on, each floor's id must stay the same when floors are reordered,
        // or RecyclerView would treat a moved row as a new one.
        return mProvider.getGroupItem(groupPosition).getGroupId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Room ids come from the provider in the same way and have to stay fixed when a room is
        // moved, including a move into another floor.
        return mProvider.getChildItem(groupPosition, childPosition).getChildId();
    }

    @Override
    public int getGroupItemViewType(int groupPosition) {
        // A single floor layout is used, so every group reports view type 0 and
        // onCreateGroupViewHolder ignores viewType.
        return 0;
    }

    @Override
    public int getChildItemViewType(int groupPosition, int childPosition) {
        // A single room layout is used for every child, so the view type is always 0.
        return 0;
    }

    @Override
    public MyGroupViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed so the layout params of the root element apply, and attachToRoot is
        // false because RecyclerView attaches the view itself.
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
        // Floor names are upper-cased for display only; the provider's text stays unchanged.
        final AbstractFloorsAndRoomsDataProvider.GroupData item = mProvider.getGroupItem(groupPosition);

        // set text
        holder.mTextView.setText(item.getText().toUpperCase());

        // subpixel and anti-aliased text rendering
        holder.mTextView.setPaintFlags(holder.mTextView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

        // Run on every bind because holders are recycled across modes; a stale handle or delete
        // icon would otherwise stay visible after edit mode is turned off.
        updateFloorItemEditState(holder, groupPosition);

        // set swiping properties (pinned items slide out of the window to the left)
        holder.setSwipeItemHorizontalSlideAmount(item.isPinned() ? Swipeable.OUTSIDE_OF_THE_WINDOW_LEFT : 0);
    }

    /**
     * In edit mode the floor shows its drag handle and delete icon; otherwise both are hidden.
     */
    private void updateFloorItemEditState(MyGroupViewHolder holder, int groupPosition){
        // The info image is hidden in both modes, and the click listener is re-set on every bind
        // whatever the mode.
        holder.mInfoImage.setVisibility(View.GONE);
        holder.itemView.setOnClickListener(mItemViewOnClickListener);
        if (mProvider.isInEditMode()) {
            holder.mDragHandle.setVisibility(View.VISIBLE);
            holder.mDeleteItem.setVisibility(View.VISIBLE);
            // A new listener is made on each bind and captures the position at that moment; after
            // a move, that position holds only once the row is rebound, which the drag callbacks
            // below trigger.
            holder.mDeleteItem.setOnClickListener(new DeleteFloorClickListener(this, groupPosition));
        } else {
            holder.mDragHandle.setVisibility(View.GONE);
            holder.mDeleteItem.setVisibility(View.GONE);
            // Cleared outside edit mode so a hidden icon keeps no listener that refers to an old
            // position.
            holder.mDeleteItem.setOnClickListener(null);
        }
    }

    @Override
    public void onBindChildViewHolder(MyChildViewHolder holder, int groupPosition, int childPosition, int viewType) {
        final AbstractFloorsAndRoomsDataProvider.ChildData item = mProvider.getChildItem(groupPosition, childPosition);

        // read drag and swipe state flags
        int dragState = holder.getDragStateFlags();
        // These flags describe the holder's current drag and swipe state as tracked by the
        // library; the background below is chosen only from them.
        int swipeState = holder.getSwipeStateFlags();

        // set listeners
        holder.itemView.setOnClickListener(mItemViewOnClickListener);
        // The container gets its own listener so a tap on it reports pinned false, while a tap
        // elsewhere on the row goes through the item view listener.
        holder.mContainer.setOnClickListener(mSwipeableViewContainerOnClickListener);

        // Room names are shown as stored, unlike floor names, which are upper-cased.
        holder.mTextView.setText(item.getText());

        // subpixel and anti-aliased text rendering
        holder.mTextView.setPaintFlags(holder.mTextView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

        // change background color of the item by state
        if ((dragState & Draggable.STATE_FLAG_IS_UPDATED) != 0 ||
                (swipeState & Swipeable.STATE_FLAG_IS_UPDATED) != 0) {
            // The background is replaced only when the drag or swipe state changed since the last
            // bind; otherwise the container keeps the background it already has.
            int bgResId;

            // Checks run in priority order: active drag, then dragging, then active swipe, then
            // swiping. For example, flags holding both DRAGGING and IS_ACTIVE give the active-drag
            // background.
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
                // Reached when a state changed but neither drag nor swipe is running, for example
                // right after a drop, so the row returns to the normal background.
                bgResId = R.drawable.bg_item_normal_state;
            }

            // Drag and swipe state backgrounds go on the container, unlike the swipe direction
            // backgrounds, which go on itemView.
            holder.mContainer.setBackgroundResource(bgResId);
        }

        // set swiping properties (pinned items slide out of the window to the left)
        holder.setSwipeItemHorizontalSlideAmount(item.isPinned() ? Swipeable.OUTSIDE_OF_THE_WINDOW_LEFT : 0);

        // Applied after the swipe properties, so the chevron, handle and delete icon always match
        // the current edit mode.
        updateRoomItemEditState(holder, groupPosition, childPosition);

        Context context = holder.roomIcon.getContext();
        // The icon is stored as a drawable resource name and resolved at bind time; getIdentifier
        // returns 0 when no drawable of that name exists in the package, and that 0 is passed on
        // as it is.
        int id = context.getResources().getIdentifier(item.getIcon(), "drawable", context.getPackageName());
        holder.roomIcon.setImageResource(id);
    }

    /**
     * In edit mode the room shows its drag handle and delete icon; otherwise the chevron.
     */
    private void updateRoomItemEditState(MyChildViewHolder holder, int groupPosition, int childPosition){
        // The info image is hidden in both modes; only the handle, chevron and delete icon change.
        holder.infoImage.setVisibility(View.GONE);
        if (mProvider.isInEditMode()) {
            holder.mDragHandle.setVisibility(View.VISIBLE);
            // In edit mode the chevron gives way to the drag handle and the delete icon.
            holder.leftArrow.setVisibility(View.GONE);
            holder.mDeleteItem.setVisibility(View.VISIBLE);
            // Like the floor listener, it captures the floor and room positions of this bind, so
            // it depends on the rebind that follows every drag.
            holder.mDeleteItem.setOnClickListener(new DeleteRoomClickListener(this, groupPosition, childPosition));
        } else {
            holder.mDragHandle.setVisibility(View.GONE);
            holder.leftArrow.setVisibility(View.VISIBLE);
            // The chevron follows the reading direction reported by UISupport: pointing right for
            // left-to-right languages and left otherwise.
            holder.leftArrow.setImageResource(UISupport.getInstance().isLeftToRightLanguage() ? R.drawable.ic_chevron_right : R.drawable.ic_chevron_left);
            holder.mDeleteItem.setVisibility(View.GONE);
            holder.mDeleteItem.setOnClickListener(null);
        }
    }

    /**
     * Groups are always expanded, so taps never expand or collapse them.
     */
    @Override
    public boolean onCheckCanExpandOrCollapseGroup(MyGroupViewHolder holder, int groupPosition, int x, int y, boolean expand) {
        return false;
    }

    /**
     * A drag starts only in edit mode and only from the drag handle; x and y are relative to the
     * item view, so they are moved into the container's coordinates first.
     */
    @Override
    public boolean onCheckGroupCanStartDrag(MyGroupViewHolder holder, int groupPosition, int x, int y) {
        return mProvider.isInEditMode() && hitDragHandle(holder, x, y);
    }

    @Override
    public boolean onCheckGroupCanDrop(int draggingGroupPosition, int dropGroupPosition) {
        // Every floor position is accepted as a drop target.
        return true;
    }

    @Override
    public boolean onCheckChildCanStartDrag(MyChildViewHolder holder, int groupPosition, int childPosition, int x, int y) {
        // Same test as for floors: edit mode must be on and the touch must land on the room's drag
        // handle.
        return mProvider.isInEditMode() && hitDragHandle(holder, x, y);
    }

    /**
     * Any drop place is accepted, so a room may be moved to another floor.
     */
    @Override
    public boolean onCheckChildCanDrop(int draggingGroupPosition, int draggingChildPosition, int dropGroupPosition, int dropChildPosition) {
        return true;
    }

    /**
     * Converts the touch point from item-view coordinates into the container's frame, including
     * its current swipe translation, and passes it with the handle view to ViewUtils.hitTest.
     */
    private boolean hitDragHandle(MyBaseViewHolder holder, int x, int y) {
        View containerView = holder.mContainer;
        View dragHandleView = holder.mDragHandle;
        // Adding 0.5 before the int cast rounds a positive translation to the nearest pixel. For
        // example, with left 16 and translationX 10.6 the offset is 16 + 11 = 27, so a touch at x
        // 40 becomes 13 inside the container.
        final int offsetX = containerView.getLeft() + (int) (containerView.getTranslationX() + 0.5f);
        final int offsetY = containerView.getTop() + (int) (containerView.getTranslationY() + 0.5f);

        return ViewUtils.hitTest(dragHandleView, x - offsetX, y - offsetY);
    }

    @Override
    public ItemDraggableRange onGetGroupItemDraggableRange(MyGroupViewHolder holder, int groupPosition) {
        // Returning null sets no draggable range for floors.
        return null;
    }

    @Override
    public ItemDraggableRange onGetChildItemDraggableRange(MyChildViewHolder holder, int groupPosition, int childPosition) {
        // Returning null sets no draggable range for rooms either, which lets onCheckChildCanDrop
        // accept a drop into any floor.
        return null;
    }

    /**
     * Every row is rebound when a drag starts or ends, so the drag backgrounds and the positions the
     * delete icons hold follow the new order.
     */
    @Override
    public void onGroupDragStarted(int groupPosition) {
        notifyDataSetChanged();
    }

    @Override
    public void onChildDragStarted(int groupPosition, int childPosition) {
        // Same as for floors: the rebind lets the drag state flags change the backgrounds.
        notifyDataSetChanged();
    }

    @Override
    public void onGroupDragFinished(int fromGroupPosition, int toGroupPosition, boolean result) {
        // The rebind happens whether the drop was accepted or not, so delete listeners pick up the
        // final positions either way.
        notifyDataSetChanged();
    }

    @Override
    public void onChildDragFinished(int fromGroupPosition, int fromChildPosition, int toGroupPosition, int toChildPosition, boolean result) {
        // Rebinding after a room move refreshes both positions captured by every
        // DeleteRoomClickListener, including those of rooms in the floor the room left.
        notifyDataSetChanged();
    }

    /**
     * The provider moves the floor and saves the new order.
     */
    @Override
    public void onMoveGroupItem(int fromGroupPosition, int toGroupPosition) {
        Logger.getInstance().regularPrint(logEnable, TAG, "onMoveGroupItem", "fromGroupPosition:", String.valueOf(fromGroupPosition), "toGroupPosition:", String.valueOf(toGroupPosition));
        // Both positions come from the library's drag tracking; the provider must apply the move
        // before the rows are rebound.
        mProvider.moveGroupItem(fromGroupPosition, toGroupPosition);
    }

    /**
     * The provider moves the room, possibly to another floor, and saves the new order.
     */
    @Override
    public void onMoveChildItem(int fromGroupPosition, int fromChildPosition, int toGroupPosition, int toChildPosition) {
        Logger.getInstance().regularPrint(logEnable, TAG, "onMoveChildItem", "fromGroupPosition:", String.valueOf(fromGroupPosition), "fromChildPosition:", String.valueOf(fromChildPosition), "toGroupPosition:", String.valueOf(toGroupPosition), "toChildPosition:", String.valueOf(toChildPosition));
        // toGroupPosition may differ from fromGroupPosition because onCheckChildCanDrop accepts
        // every target.
        mProvider.moveChildItem(fromGroupPosition, fromChildPosition, toGroupPosition, toChildPosition);
    }

    /**
     * In edit mode, a touch outside the drag handle may swipe the row to the left; otherwise rows
     * do not swipe.
     */
    @Override
    public int onGetGroupItemSwipeReactionType(MyGroupViewHolder holder, int groupPosition, int x, int y) {
        // Reuses the drag test, so a touch on the handle in edit mode starts a drag and never a
        // swipe; only left swipes are allowed.
        if (mProvider.isInEditMode() && !onCheckGroupCanStartDrag(holder, groupPosition, x, y))
            return Swipeable.REACTION_CAN_SWIPE_LEFT;
        else return Swipeable.REACTION_CAN_NOT_SWIPE_ANY;
    }

    @Override
    public int onGetChildItemSwipeReactionType(MyChildViewHolder holder, int groupPosition, int childPosition, int x, int y) {
        // Same rule for rooms: a touch on the handle drags, any other touch in edit mode may swipe
        // left, and outside edit mode nothing swipes.
        if (mProvider.isInEditMode() && !onCheckChildCanStartDrag(holder, groupPosition, childPosition, x, y))
            return Swipeable.REACTION_CAN_SWIPE_LEFT;
        else return Swipeable.REACTION_CAN_NOT_SWIPE_ANY;
    }

    @Override
    public void onSwipeGroupItemStarted(MyGroupViewHolder holder, int groupPosition) {
        // Rebinds every row when a swipe starts, so the swiping backgrounds chosen in
        // onBind*ViewHolder appear.
        notifyDataSetChanged();
    }

    @Override
    public void onSwipeChildItemStarted(MyChildViewHolder holder, int groupPosition, int childPosition) {
        // Same rebind as for a floor swipe, so the swiping backgrounds appear on room rows too.
        notifyDataSetChanged();
    }

    @Override
    public SwipeResultAction onSwipeGroupItem(MyGroupViewHolder holder, int groupPosition, int result) {
        Logger.getInstance().regularPrint(logEnable,TAG,"onSwipeGroupItem","groupPosition:",String.valueOf(groupPosition),"result:",String.valueOf(result));
        // A left swipe returns the pin action; any other result, such as a cancelled swipe,
        // returns the unpin action.
        switch (result) {
            // swipe left -- pin
            case Swipeable.RESULT_SWIPED_LEFT:
                return new GroupSwipeLeftResultAction(this, groupPosition);
            // other --- unpin
            default:
                // When the swiped floor no longer has a valid position, no result action is
                // returned.
                if (groupPosition != RecyclerView.NO_POSITION) {
                    return new GroupUnpinResultAction(this, groupPosition);
                } else {
                    return null;
                }
        }
    }

    @Override
    public SwipeResultAction onSwipeChildItem(MyChildViewHolder holder, int groupPosition, int childPosition, int result) {
        Logger.getInstance().regularPrint(logEnable,TAG,"onSwipeChildItem","groupPosition:",String.valueOf(groupPosition),"childPosition:",String.valueOf(childPosition),"result:",String.valueOf(result));
        switch (result) {
            // swipe left -- pin
            case Swipeable.RESULT_SWIPED_LEFT:
                // The pin action keeps both positions; it asks for the room's deletion only after
                // the slide animation ends.
                return new ChildSwipeLeftResultAction(this, groupPosition, childPosition);
            // other --- unpin
            default:
                // Only the group position is compared with RecyclerView.NO_POSITION here before
                // the unpin action is built.
                if (groupPosition != RecyclerView.NO_POSITION) {
                    return new ChildUnpinResultAction(this, groupPosition, childPosition);
                } else {
                    return null;
                }
        }
    }

    @Override
    public void onSetGroupItemSwipeBackground(MyGroupViewHolder holder, int groupPosition, int type) {
        // Left at 0 for any other type; setBackgroundResource(0) removes the background. Floors
        // use group-specific left and right drawables, rooms use shared ones.
        int bgResId = 0;
        switch (type) {
            case Swipeable.DRAWABLE_SWIPE_NEUTRAL_BACKGROUND:
                bgResId = R.drawable.bg_swipe_item_neutral;
                break;
            case Swipeable.DRAWABLE_SWIPE_LEFT_BACKGROUND:
                bgResId = R.drawable.bg_swipe_group_item_left;
                break;
            case Swipeable.DRAWABLE_SWIPE_RIGHT_BACKGROUND:
                bgResId = R.drawable.bg_swipe_group_item_right;
                break;
        }

        // Set on the item view so it shows behind the container as the container slides.
        holder.itemView.setBackgroundResource(bgResId);
    }

    @Override
    public void onSetChildItemSwipeBackground(MyChildViewHolder holder, int groupPosition, int childPosition, int type) {
        // Same mapping as for floors, with the shared left and right drawables; an unknown type
        // removes the background.
        int bgResId = 0;
        switch (type) {
            case Swipeable.DRAWABLE_SWIPE_NEUTRAL_BACKGROUND:
                bgResId = R.drawable.bg_swipe_item_neutral;
                break;
            case Swipeable.DRAWABLE_SWIPE_LEFT_BACKGROUND:
                bgResId = R.drawable.bg_swipe_item_left;
                break;
            case Swipeable.DRAWABLE_SWIPE_RIGHT_BACKGROUND:
                bgResId = R.drawable.bg_swipe_item_right;
                break;
        }

        holder.itemView.setBackgroundResource(bgResId);
    }

    /**
     * The positions are the ones of the last bind; every change of order rebinds the rows.
     */
    private static class DeleteFloorClickListener implements View.OnClickListener {
        /**
         * Kept as a reference to reach the adapter's current listener on each tap, so a listener
         * set after binding is still used.
         */
        private final FloorsAndRoomsAdapter mAdapter;
        private final int groupPosition;

        DeleteFloorClickListener(FloorsAndRoomsAdapter adapter, int groupPosition) {
            mAdapter = adapter;
            this.groupPosition = groupPosition;
        }

        @Override
        public void onClick(View v) {
            // Without a listener the tap does nothing and the floor stays.
            if (mAdapter.mEventListener != null) {
                mAdapter.mEventListener.onGroupItemRemove(groupPosition);
            }
        }
    }

    /**
     * Same position rule as DeleteFloorClickListener: the floor and room positions are those of
     * the last bind.
     */
    private static class DeleteRoomClickListener implements View.OnClickListener {
        private final FloorsAndRoomsAdapter mAdapter;
        private final int groupPosition;
        private final int childPosition;

        DeleteRoomClickListener(FloorsAndRoomsAdapter adapter, int groupPosition, int childPosition) {
            mAdapter = adapter;
            this.groupPosition = groupPosition;
            this.childPosition = childPosition;
        }

        @Override
        public void onClick(View v) {
            if (mAdapter.mEventListener != null) {
                // Only a deletion request is sent; the row stays until the listener acts.
                mAdapter.mEventListener.onChildItemRemove(groupPosition, childPosition);
            }
        }
    }

    /**
     * Left swipe pins the floor, then asks for its deletion after the slide; the confirm dialog
     * unpins it when it closes.
     */
    private static class GroupSwipeLeftResultAction extends SwipeResultActionMoveToSwipedDirection {
        /**
         * Not final because onCleanUp clears it.
         */
        private FloorsAndRoomsAdapter mAdapter;
        private final int mGroupPosition;
        /**
         * True only when this action did the pinning, so swiping an already pinned floor does not
         * ask for its deletion again.
         */
        private boolean mSetPinned;

        GroupSwipeLeftResultAction(FloorsAndRoomsAdapter adapter, int groupPosition) {
            mAdapter = adapter;
            mGroupPosition = groupPosition;
        }

        @Override
        protected void onPerformAction() {
            // The superclass runs first to keep its slide-out behaviour.
            super.onPerformAction();

            AbstractFloorsAndRoomsDataProvider.GroupData item = mAdapter.mProvider.getGroupItem(mGroupPosition);

            if (!item.isPinned()) {
                item.setPinned(true);
                // Rebinding this one floor makes onBindGroupViewHolder set the slide amount to
                // OUTSIDE_OF_THE_WINDOW_LEFT, so the row stays slid out while the deletion is
                // asked for.
                mAdapter.mExpandableItemManager.notifyGroupItemChanged(mGroupPosition);
                mSetPinned = true;
            }
        }

        @Override
        protected void onSlideAnimationEnd() {
            super.onSlideAnimationEnd();

            // Asks only when this action pinned the floor, and only if a listener is set.
            if (mSetPinned && mAdapter.mEventListener != null) {
                mAdapter.mEventListener.onGroupItemRemove(mGroupPosition);
            }
        }

        @Override
        protected void onCleanUp() {
            // After cleanup the action no longer refers to the adapter.
            super.onCleanUp();
            // clear the references
            mAdapter = null;
        }
    }

    /**
     * Room counterpart of GroupSwipeLeftResultAction: pins the room, rebinds it, then asks for its
     * deletion after the slide.
     */
    private static class ChildSwipeLeftResultAction extends SwipeResultActionMoveToSwipedDirection {
        private FloorsAndRoomsAdapter mAdapter;
        private final int mGroupPosition;
        private final int mChildPosition;
        private boolean mSetPinned;

        ChildSwipeLeftResultAction(FloorsAndRoomsAdapter adapter, int groupPosition, int childPosition) {
            mAdapter = adapter;
            mGroupPosition = groupPosition;
            mChildPosition = childPosition;
        }

        @Override
        protected void onPerformAction() {
            super.onPerformAction();

            AbstractFloorsAndRoomsDataProvider.ChildData item = mAdapter.mProvider.getChildItem(mGroupPosition, mChildPosition);

            if (!item.isPinned()) {
                item.setPinned(true);
                // Rebinds only this room, so its slide amount becomes OUTSIDE_OF_THE_WINDOW_LEFT
                // and it stays slid out.
                mAdapter.mExpandableItemManager.notifyChildItemChanged(mGroupPosition, mChildPosition);
                mSetPinned = true;
            }
        }

        @Override
        protected void onSlideAnimationEnd() {
            super.onSlideAnimationEnd();

            if (mSetPinned && mAdapter.mEventListener != null) {
                // The listener gets the same floor and room positions the swipe was reported with.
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
     * Used for any result other than a left swipe: the row slides back, and the action clears the
     * floor's pinned flag if it was set.
     */
    private static class GroupUnpinResultAction extends SwipeResultActionDefault {
        private FloorsAndRoomsAdapter mAdapter;
        private final int mGroupPosition;

        GroupUnpinResultAction(FloorsAndRoomsAdapter adapter, int groupPosition) {
            mAdapter = adapter;
            mGroupPosition = groupPosition;
        }

        @Override
        protected void onPerformAction() {
            super.onPerformAction();

            AbstractFloorsAndRoomsDataProvider.GroupData item = mAdapter.mProvider.getGroupItem(mGroupPosition);

            // Only a pinned floor is changed and rebound, so cancelling a swipe on an unpinned
            // floor rebinds nothing.
            if (item.isPinned()) {
                item.setPinned(false);
                // The rebind sets the slide amount back to 0, moving the floor back into view.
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
     * Room counterpart: clears the pinned flag and rebinds the room so its slide amount returns to
     * 0.
     */
    private static class ChildUnpinResultAction extends SwipeResultActionDefault {
        private FloorsAndRoomsAdapter mAdapter;
        private final int mGroupPosition;
        private final int mChildPosition;

        ChildUnpinResultAction(FloorsAndRoomsAdapter adapter, int groupPosition, int childPosition) {
            mAdapter = adapter;
            mGroupPosition = groupPosition;
            mChildPosition = childPosition;
        }

        @Override
        protected void onPerformAction() {
            super.onPerformAction();

            AbstractFloorsAndRoomsDataProvider.ChildData item = mAdapter.mProvider.getChildItem(mGroupPosition, mChildPosition);

            // Only a pinned room is changed and rebound, so a cancelled swipe on an unpinned room
            // triggers no rebind.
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
     * Replaces any earlier listener; passing null turns the callbacks off. Every click or swipe
     * reads the field when it fires, so the listener can be set or changed after binding.
     */
    public void setEventListener(EventListener eventListener) {
        mEventListener = eventListener;
    }
}
