/*
 * Binds each row of a RecyclerView list of KNX controls and indicators from an
 * AbstractDetailDataProvider, and turns taps, dialogs and slider releases into raw values passed
 * to an EventListener through onSendData. The view type of a row is its control-kind index, which
 * picks both the layout inflated in onCreateViewHolder and the config method called in
 * buildKNXControlCell. Typed and stepped numbers go through sendData, which checks them with
 * isValueValid and encodes them with the Convert singleton, or opens an error alert instead. The
 * provider's edit-mode flag switches rows to delete, favourite, edit and drag controls, and the
 * Advanced RecyclerView drag and swipe callbacks reorder the provider. Two adapter fields carry
 * state from one bind to the next: the ids of pulse controls still sending and the id of the
 * slider just released.
 */
package com.pelvotec.easyknx.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.pelvotec.easyknx.R;
import com.pelvotec.easyknx.config.Constants;
import com.pelvotec.easyknx.config.EasyKnxApplication;
import com.pelvotec.easyknx.connections.connection.Connection;
import com.pelvotec.easyknx.connections.support.Convert;
import com.pelvotec.easyknx.connections.support.UISupport;
import com.pelvotec.easyknx.helpers.AutoCompleteAdapter;
import com.pelvotec.easyknx.helpers.Logger;
import com.pelvotec.easyknx.helpers.Toggle;
import com.pelvotec.easyknx.helpers.ToggleButtonLayout;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionDefault;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableSwipeableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.utils.RecyclerViewAdapterUtils;
import com.pelvotec.easyknx.helpers.slider.IndicatorSeekBar;
import com.pelvotec.easyknx.helpers.slider.OnSeekChangeListener;
import com.pelvotec.easyknx.helpers.slider.SeekParams;
import com.pelvotec.easyknx.models.AbstractDetailDataProvider;
import com.pelvotec.easyknx.models.KNXControl;
import com.pelvotec.easyknx.models.ModeControl;
import com.pelvotec.easyknx.utils.ViewUtils;

import static com.pelvotec.easyknx.connections.config.Constants.DOWN;
import static com.pelvotec.easyknx.connections.config.Constants.UP;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Serves as the plain RecyclerView adapter and as the drag and swipe adapter of the Advanced
 * RecyclerView library, so the library's callbacks near the end of the class work on the same
 * provider and holders as the binding code.
 */
public class DetailAdapter extends RecyclerView.Adapter<DetailAdapter.KNXItemViewHolder>
        implements DraggableItemAdapter<DetailAdapter.KNXItemViewHolder>,
        SwipeableItemAdapter<DetailAdapter.KNXItemViewHolder> {
    /**
     * Log tag passed with every Logger call in this class.
     */
    private static final String TAG = "DetailAdapter";
    /**
     * Passed as the enable flag of each Logger call here, so those calls are switched by this one
     * constant.
     */
    private static final boolean logEnable = false;

    /**
     * Id of the non-feedback slider control released last, or empty when there is none.
     * configSliderControlCell compares it with the id of the control it is binding, skips the
     * reset to the middle for that one bind and clears it back to empty.
     */
    private String sliderUpdateId = "";
    /**
     * Ids of pulse controls whose telegram sequence has not finished.
     * handlePulseControlValueChanged adds the id before the first send and removes it after the
     * last, and configPulseControlCell reads it to show the toggle pressed and disabled meanwhile.
     * remove(Object) takes out only the first match, so each add needs exactly one remove.
     */
    private final List<String> isSendingIdPulse = new ArrayList<>();

    /**
     * Supplies items, count, the edit-mode and favourites flags, and takes moves, reloads and the
     * can-update flag.
     */
    private final AbstractDetailDataProvider mProvider;

    /**
     * Empty sub-interface that only brings the library's swipe reaction constants into scope under
     * a short name.
     */
    private interface Swipeable extends SwipeableItemConstants {
    }

    /**
     * Callbacks to the owner of the list; the adapter never talks to the bus itself. Only the two
     * item-view click handlers check mEventListener for null, while every other handler calls it
     * directly, so a listener has to be set before rows can be tapped.
     */
    public interface EventListener {
        /**
         * Receives the adapter position captured when the row was bound; the adapter does not
         * remove anything itself.
         */
        void onItemRemoved(int position);

        void onItemViewClicked(View v, boolean pinned);

        /**
         * Asked for a rebind whenever the sending state of a pulse control changes, so its toggle
         * is redrawn pressed or free.
         */
        void updateControlPulseKnxItem();

        /**
         * value is the encoded raw value for the bus, text is used by text controls only, and
         * isOnStep is true for the shutter step buttons and for every dimming button.
         */
        void onSendData(KNXControl knxControl, long value, String text, boolean isOnStep);

        void onEditItemClicked(int position);

        void onFavItemClicked(int position);

        /**
         * Called when the read-only mode picker gains focus.
         */
        void onHideKeyboard();

        /**
         * Called from the colour row instead of onSendData; the adapter sends no value for it.
         */
        void onRGBClicked(KNXControl knxControl);
    }

    /**
     * Built once in the constructor and reused for every row in edit mode, so rebinding does not
     * create new objects for these two.
     */
    private final View.OnClickListener mItemViewOnClickListener;
    private final View.OnClickListener mSwipeableViewContainerOnClickListener;
    private EventListener mEventListener;

    /**
     * The provider is kept, not copied. Stable ids make RecyclerView tell rows apart by getItemId
     * instead of position, so each provider id must be unique and must not change while its row is
     * shown.
     */
    public DetailAdapter(AbstractDetailDataProvider dataProvider) {
        mProvider = dataProvider;
        // Method references to the two handlers below; which one fires depends on whether the
        // whole row or only its swipeable container was clicked.
        mItemViewOnClickListener = this::onItemViewClick;
        mSwipeableViewContainerOnClickListener = this::onSwipeableViewContainerClick;
        setHasStableIds(true);
    }

    private void onItemViewClick(View v) {
        if (mEventListener != null) {
            mEventListener.onItemViewClicked(v, true); // true --- pinned
        }
    }

    private void onSwipeableViewContainerClick(View v) {
        if (mEventListener != null) {
            // getParentViewHolderItemView maps the clicked container back to the row's root view,
            // so the listener gets an item view in both cases and only the flag tells them apart.
            mEventListener.onItemViewClicked(RecyclerViewAdapterUtils.getParentViewHolderItemView(v), false); // false --- not pinned
        }
    }

    @Override
    public long getItemId(int position) {
        // The provider's item id doubles as the RecyclerView stable id.
        return mProvider.getItem(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        // getControl() is used as an index into KNXControlType.values() here and in each config
        // method, so it must be a valid ordinal of that enum. The same number keys RecyclerView's
        // view pool, so only rows of one kind reuse each other's holders.
        return mProvider.getItem(position).getKnxControl().getControl();
    }

    @NonNull
    @Override
    public KNXItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = null;
        // Reverses getItemViewType; a number outside the enum throws
        // ArrayIndexOutOfBoundsException here.
        KNXControl.KNXControlType controlType = KNXControl.KNXControlType.values()[viewType];
        switch (controlType) {
            case OneBitControl: // OneBitControl
                v = inflater.inflate(R.layout.list_control, parent, false);
                break;
            case EightBitsControl: // EightBitsControl
            case SixteenBitsControl: // SixteenBitsControl
            case ThirtyTwoBitsControl: // ThirtyTwoBitsControl
            case AngleControl: // AngleControl
            case PercentControl: // PercentControl
            case TemperatureControl: // TemperatureControl
                // One layout carries both the slider form and the minus/value/plus form;
                // configSliderControlCell and configNumericControlCell each hide the views of the
                // other form.
                v = inflater.inflate(R.layout.list_slider_control, parent, false);
                break;
            case OneBitIndicator: // OneBitIndicator
            case EightBitsIndicator: // EightBitsIndicator
            case SixteenBitsIndicator: // SixteenBitsIndicator
            case ThirtyTwoBitsIndicator: // ThirtyTwoBitsIndicator
            case AngleIndicator: // AngleIndicator
            case PercentIndicator: // PercentIndicator
            case TemperatureIndicator: // TemperatureIndicator
            case GenericModeIndicator: // GenericModeIndicator
            case HVACModeIndicator: // HVACModeIndicator
            case RGBIndicator: // RGBIndicator
            case TextIndicator: // TextIndicator
                // All indicator kinds share one read-only layout; configIndicatorCell decides
                // whether text, an icon or a colour card is visible.
                v = inflater.inflate(R.layout.list_indicator_item, parent, false);
                break;
            case PulseControl: // PulseControl
            case GenericModeControl: // GenericModeControl
            case TextControl: // TextControl
                v = inflater.inflate(R.layout.list_pulse_control_item, parent, false);
                break;
            case ShutterControl: // ShutterControl
            case SceneControl: // SceneControl
            case DimmingControl: // DimmingControl
            case HVACModeControl: // HVACModeControl
                v = inflater.inflate(R.layout.list_shutter_item, parent, false);
                break;
            case RGBControl: // RGBControl
                v = inflater.inflate(R.layout.list_rgb_item, parent, false);
                break;
        }
        // The holder looks up every view by id, and ids that this layout does not contain leave
        // null fields.
        return new KNXItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final KNXItemViewHolder holder, final int position) {
        // All binding goes through buildKNXControlCell, so a rebind after notifyItemChanged
        // rebuilds the row completely from the model.
        buildKNXControlCell(holder, position);
    }

    private void buildKNXControlCell(KNXItemViewHolder holder, final int position) {
        AbstractDetailDataProvider.Data item = mProvider.getItem(position);

        // The kind selects one config method. Each toggle-based method clears the toggles it uses
        // before adding new ones, because the holder may have served another row of the same kind.
        KNXControl.KNXControlType controlType = KNXControl.KNXControlType.values()[item.getKnxControl().getControl()];

        final KNXControl knxControl = mProvider.getItem(position).getKnxControl();

        switch (controlType) {
            case OneBitControl:
                configOneBitControlCell(holder, knxControl);
                break;
            case EightBitsControl: // EightBitsControl
            case SixteenBitsControl: // SixteenBitsControl
            case ThirtyTwoBitsControl: // ThirtyTwoBitsControl
            case AngleControl: // AngleControl
            case PercentControl: // PercentControl
            case TemperatureControl: // TemperatureControl
                // For these kinds the control's type setting chooses the form: the Slider type
                // gets the drag bar, any other value the minus/value/plus form.
                if (knxControl.getControlType() == KNXControl.ControlType.Slider.getType())
                    configSliderControlCell(holder, position, knxControl);
                else configNumericControlCell(holder, knxControl);
                break;
            case OneBitIndicator: // OneBitIndicator
            case EightBitsIndicator: // EightBitsIndicator
            case SixteenBitsIndicator: // SixteenBitsIndicator
            case ThirtyTwoBitsIndicator: // ThirtyTwoBitsIndicator
            case AngleIndicator: // AngleIndicator
            case PercentIndicator: // PercentIndicator
            case TemperatureIndicator: // TemperatureIndicator
            case HVACModeIndicator: // HVACModeIndicator
            case RGBIndicator: // RGBIndicator
            case TextIndicator: // TextIndicator
                // GenericModeIndicator is handled on its own below because its text comes from the
                // mode list, not from getIndicatorTextValue.
                configIndicatorCell(holder, knxControl);
                break;
            case GenericModeIndicator: // GenericModeIndicator
                configGenericModeIndicatorCell(holder, knxControl);
                break;
            case PulseControl: // PulseControl
                configPulseControlCell(holder, knxControl);
                break;
            case GenericModeControl: // GenericModeControl
                configGenericModeControlCell(holder, knxControl);
                break;
            case TextControl: // TextControl
                configTextControlCell(holder, knxControl);
                break;
            case ShutterControl: // ShutterControl
                configShutterControlCell(holder, knxControl);
                break;
            case SceneControl: // SceneControl
                configSceneControlCell(holder, knxControl);
                break;
            case DimmingControl: // DimmingControl
                configDimmingControlCell(holder, knxControl);
                break;
            case HVACModeControl: // HVACModeControl
                configHVACModeControlCell(holder, knxControl);
                break;
            case RGBControl: // RGB
                configRGBControlCell(holder, knxControl);
                break;
        }

        // Icon Favorites
        holder.mFavImage.setImageResource(knxControl.isFavorite() ? R.drawable.ic_star_fill_in : R.drawable.ic_star_empty);

        // Title is set on every bind, since the holder may be reused for another item of the same
        // kind.
        holder.mTitle.setText(item.getKnxControl().getName());

        //Title text rendering flags
        holder.mTitle.setPaintFlags(holder.mTitle.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

        // Runs after the kind-specific setup, so in edit mode it can hide the whole control area
        // that the setup just filled.
        updateEditModeStatus(holder, position);

        // Set the icon image
        Context context = holder.mKnxIcon.getContext();
        // The stored icon name is resolved to a drawable id by name at bind time, in this app's
        // package.
        int iconResource = context.getResources().getIdentifier(item.getKnxControl().getIcon(),
                "drawable", context.getPackageName());
        holder.mKnxIcon.setImageResource(iconResource);

        // set swiping properties
        holder.setSwipeItemHorizontalSlideAmount(0.0f);
    }

    /**
     * One toggle labelled with the configured representation. Its state depends only on
     * isSendingIdPulse: pressed and disabled while a pulse for this control is running, otherwise
     * free and unpressed. The status dot is hidden for pulse rows.
     */
    private void configPulseControlCell(KNXItemViewHolder holder, final KNXControl knxControl) {
        holder.mControlValueDisable.setVisibility(View.GONE);
        holder.mToggle.resetToggles();

        // Toggle id 1 is the only one; the handler does not look at the id.
        Toggle toggleButton = new Toggle(1, null, knxControl.getPulseControlConfig().getRepresentation());
        holder.mToggle.addToggle(toggleButton);

        holder.mToggle.reset();
        // The id check must come after reset so the pressed state reflects the running pulse, not
        // the holder's previous row.
        if (isSendingIdPulse.contains(knxControl.getId())) {
            holder.mToggle.enableToggles(false);
            holder.mToggle.setToggled(1, true);
        } else {
            holder.mToggle.enableToggles(true);
            holder.mToggle.setToggled(1, false);
        }

        holder.mStatusView.setVisibility(View.INVISIBLE);

        // The pulse starts 100 ms after the toggle event on the current thread's looper and the
        // toggle is cleared afterwards; the pulse code then asks for a rebind through
        // updateControlPulseKnxItem, which applies the disabled state.
        holder.mToggle.setOnToggleSelectedListener((toggle, isToggled) -> new Handler().postDelayed(() -> {
            handlePulseControlValueChanged(knxControl);
            holder.mToggle.reset();
        }, 100));
    }

    /**
     * Two toggles, id 1 with the left representation and id 2 with the right. Without status
     * forwarding they act as momentary buttons: the value is sent and the selection cleared. With
     * forwarding the dot starts red, turns gray with the disabled overlay and locked buttons when
     * the last update time equals the last connection time, and green when the update is newer;
     * only gray and green show the current value as a selected button.
     */
    private void configOneBitControlCell(KNXItemViewHolder holder, final KNXControl knxControl) {
        boolean statusEnabled = false;
        boolean togglesEnabled = true;

        Context context = holder.mKnxIcon.getContext();

        holder.mControlValueDisable.setVisibility(View.GONE);
        holder.mToggle.resetToggles();

        if (knxControl.isStatusForwarding()) {
            holder.mStatusView.setBackground(ContextCompat.getDrawable(context, R.drawable.red_round_view));
            holder.mStatusView.setVisibility(View.VISIBLE);

            // Either date being null leaves the red dot, no selection and enabled buttons; an
            // update older than the connection does the same.
            Date dateLastConnection = Connection.getInstance().getDateLastConnection();
            Date dateLastControlUpdate = knxControl.getDateLastControlUpdate();

            if (dateLastConnection != null && dateLastControlUpdate != null) {

                if (dateLastControlUpdate.compareTo(dateLastConnection) == 0) {
                    statusEnabled = true;
                    togglesEnabled = false;
                    holder.mStatusView.setBackground(ContextCompat.getDrawable(context, R.drawable.gray_round_view));
                    holder.mControlValueDisable.setVisibility(View.VISIBLE);
                } else if (dateLastControlUpdate.compareTo(dateLastConnection) > 0) {
                    statusEnabled = true;
                    holder.mStatusView.setBackground(ContextCompat.getDrawable(context, R.drawable.green_round_view));
                    holder.mControlValueDisable.setVisibility(View.GONE);
                }

            }


        } else {
            holder.mStatusView.setVisibility(View.INVISIBLE);
        }

        // The divider is made transparent only when a value is shown as selected.
        if (statusEnabled && knxControl.isStatusForwarding()) {
            holder.mToggle.dividerColor = context.getResources().getColor(R.color.transparent);
        } else {
            holder.mToggle.dividerColor = context.getResources().getColor(R.color.switch_button_divider);
        }

        Toggle leftToggleButton = new Toggle(1, null, knxControl.getOneBitControlConfig().getLeftButtonRepresentation());
        holder.mToggle.addToggle(leftToggleButton);
        Toggle rightToggleButton = new Toggle(2, null, knxControl.getOneBitControlConfig().getRightButtonRepresentation());
        holder.mToggle.addToggle(rightToggleButton);

        if (statusEnabled && knxControl.isStatusForwarding()) {
            // Example: not inverted, value 0 selects toggle 1 and any other value toggle 2;
            // inverted, any non-zero value selects toggle 1 and 0 selects toggle 2. This mirrors
            // what the tap handler below sends for each toggle.
            int selectedToggle;
            if (knxControl.isInverted())
                selectedToggle = knxControl.getValue() != 0 ? 1 : 2;
            else selectedToggle = knxControl.getValue() == 0 ? 1 : 2;

            holder.mToggle.setToggled(selectedToggle, true);
            holder.mToggle.dividerColor = context.getResources().getColor(R.color.transparent);
        } else {
            holder.mToggle.reset();
        }

        // Only the gray case locks the buttons; red and green rows stay tappable.
        holder.mToggle.enableToggles(togglesEnabled);

        // Toggle 1 sends 0 and toggle 2 sends 1, swapped when inverted. With forwarding the tapped
        // toggle is left selected; without it the selection is cleared after sending.
        holder.mToggle.setOnToggleSelectedListener((toggle, isToggled) -> new Handler().postDelayed(() -> {
            if (toggle.getId() == 1) {
                int value = knxControl.isInverted() ? 1 : 0;
                if (knxControl.isStatusForwarding())
                    holder.mToggle.setToggled(1, true);
                mEventListener.onSendData(knxControl, value, "", false);
            } else {
                int value = knxControl.isInverted() ? 0 : 1;
                if (knxControl.isStatusForwarding())
                    holder.mToggle.setToggled(2, true);
                mEventListener.onSendData(knxControl, value, "", false);

            }

            if (!knxControl.isStatusForwarding()) {
                holder.mToggle.reset();
            }

        }, 100));
    }

    /**
     * Two bars share the row. mSliderControlStatus, for forwarding controls, shows the reported
     * value and can be dragged to set a new one; mSliderControl, for other controls, rests in the
     * middle of its range and is put back there after each release. Both get their range from
     * setupMinMaxValues.
     */
    private void configSliderControlCell(KNXItemViewHolder holder, final int position, final KNXControl knxControl) {
        Context context = holder.mKnxIcon.getContext();

        holder.mSliderControl.setVisibility(View.VISIBLE);
        // Both bars run right to left when the app language is not left to right.
        holder.mSliderControl.setR2L(!UISupport.getInstance().isLeftToRightLanguage());
        holder.mSliderControlStatus.setVisibility(View.VISIBLE);
        holder.mSliderControlStatus.setR2L(!UISupport.getInstance().isLeftToRightLanguage());
        holder.mControlValueLayoutNumeric.setVisibility(View.GONE);
        holder.mIndicatorLeft.setVisibility(View.GONE);
        holder.mIndicatorText.setVisibility(View.GONE);
        holder.mIndicatorRight.setVisibility(View.GONE);
        holder.mControlValueDisable.setVisibility(View.GONE);

        holder.mSliderControlStatus.setEnabled(true);

        // The range is applied to both bars even though only one stays visible, so either is ready
        // whichever branch runs.
        setupMinMaxValues(knxControl, holder.mSliderControl);
        setupMinMaxValues(knxControl, holder.mSliderControlStatus);

        KNXControl.KNXControlType controlType = KNXControl.KNXControlType.values()[knxControl.getControl()];
        // Forwarding decides which bar stays; the other one is hidden below.
        if (knxControl.isStatusForwarding()) {
            holder.mSliderControl.setVisibility(View.GONE);
            double value = 0;
            switch (controlType) {
                case EightBitsControl: // EightBitsControl
                    // The raw bus value is decoded per kind into the bar's scale, and the
                    // indicator text template gets the matching unit symbol.
                    value = Convert.getInstance().longEightBitsValueToDouble(knxControl.getValue(), knxControl.getEightBitsIndicatorConfig().getDataType());
                    holder.mSliderControlStatus.setIndicatorTextFormat("${PROGRESS}");
                    break;
                case AngleControl: // AngleControl
                    value = Convert.getInstance().longAngleValueToDouble(knxControl.getValue());
                    holder.mSliderControlStatus.setIndicatorTextFormat("${PROGRESS} \u02da");
                    break;
                case PercentControl: // PercentControl
                    value = Convert.getInstance().longPercentValueToDouble(knxControl.getValue());
                    holder.mSliderControlStatus.setIndicatorTextFormat("${PROGRESS} %");
                    break;
            }

            // Kinds outside the three cases keep progress 0.
            holder.mSliderControlStatus.setProgress((float) value);

            holder.mStatusView.setVisibility(View.VISIBLE);
            holder.mStatusView.setBackground(ContextCompat.getDrawable(context, R.drawable.red_round_view));

            Date dateLastConnection = Connection.getInstance().getDateLastConnection();
            Date dateLastControlUpdate = knxControl.getDateLastControlUpdate();

            if (dateLastConnection != null && dateLastControlUpdate != null) {

                // Equal times disable the bar and show the overlay; a newer update enables it
                // again; an older update or a missing date leaves it enabled with the red dot.
                if (dateLastControlUpdate.compareTo(dateLastConnection) == 0) {
                    holder.mStatusView.setBackground(ContextCompat.getDrawable(context, R.drawable.gray_round_view));
                    holder.mSliderControlStatus.setEnabled(false);
                    holder.mControlValueDisable.setVisibility(View.VISIBLE);
                } else if (dateLastControlUpdate.compareTo(dateLastConnection) > 0) {
                    holder.mStatusView.setBackground(ContextCompat.getDrawable(context, R.drawable.green_round_view));
                    holder.mSliderControlStatus.setEnabled(true);
                    holder.mControlValueDisable.setVisibility(View.GONE);
                }

            }

            // A new listener per bind holds the position of this bind; it reads the control again
            // from the provider on release.
            holder.mSliderControlStatus.setOnSeekChangeListener(new IndicatorSeekBarListener(this, position));
        } else {
            // Non-feedback branch: the status bar is hidden and the dot is hidden too.
            holder.mSliderControlStatus.setVisibility(View.GONE);
            switch (controlType) {
                case EightBitsControl: // EightBitsControl
                    holder.mSliderControl.setIndicatorTextFormat("${PROGRESS}");
                    break;
                case AngleControl: // AngleControl
                    holder.mSliderControl.setIndicatorTextFormat("${PROGRESS} \u02da");
                    break;
                case PercentControl: // PercentControl
                    holder.mSliderControl.setIndicatorTextFormat("${PROGRESS} %");
                    break;
            }
            holder.mStatusView.setVisibility(View.INVISIBLE);

            // Only the bind that directly follows a release of this control keeps the bar where
            // the finger left it; that bind also clears the marker, so any later bind puts the bar
            // back at getMidValue.
            if (!sliderUpdateId.equals(knxControl.getId())) {
                holder.mSliderControl.setProgress(getMidValue(knxControl));
            } else {
                sliderUpdateId = "";
            }

            // The listener is replaced on every bind so it always refers to the current position.
            holder.mSliderControl.setOnSeekChangeListener(new IndicatorSeekBarListener(this, position));
        }


    }

    /**
     * Minus, value and plus are three separate toggle layouts. Minus and plus change the value by
     * the configured step through handleChangeValueUpDownCommands, and tapping the value opens the
     * input dialog of the kind. Forwarding rows lock all three parts while the last update time
     * equals the last connection time.
     */
    private void configNumericControlCell(KNXItemViewHolder holder, final KNXControl knxControl) {
        Context context = holder.mKnxIcon.getContext();

        holder.mSliderControl.setVisibility(View.GONE);
        holder.mSliderControlStatus.setVisibility(View.GONE);
        holder.mControlValueLayoutNumeric.setVisibility(View.VISIBLE);
        holder.mIndicatorLeft.setVisibility(View.VISIBLE);
        holder.mIndicatorText.setVisibility(View.VISIBLE);
        holder.mIndicatorRight.setVisibility(View.VISIBLE);
        holder.mControlValueDisable.setVisibility(View.GONE);

        holder.mIndicatorLeft.resetToggles();
        holder.mIndicatorText.resetToggles();
        holder.mIndicatorRight.resetToggles();

        // Middle text built from the current raw value with unit and direction marks.
        String text = getNumericControlText(knxControl);

        Drawable leftImage;
        Drawable rightImage;
        // The minus and plus arrow images are swapped in right-to-left languages. The left toggle
        // is still minus (DOWN) and the right one is plus (UP) in either case.
        if (UISupport.getInstance().isLeftToRightLanguage()) {
            leftImage = ContextCompat.getDrawable(context, R.drawable.ic_left);
            rightImage = ContextCompat.getDrawable(context, R.drawable.ic_right);
        } else {
            leftImage = ContextCompat.getDrawable(context, R.drawable.ic_right);
            rightImage = ContextCompat.getDrawable(context, R.drawable.ic_left);
        }

        // Toggle ids 1, 2 and 3 are set but the three handlers below are bound to their own
        // layouts, so the ids are not read.
        Toggle leftToggle = new Toggle(1, leftImage, "");
        holder.mIndicatorLeft.addToggle(leftToggle);
        Toggle textToggle = new Toggle(2, null, text);
        holder.mIndicatorText.addToggle(textToggle);
        // The value text keeps left-to-right order so a sign and digits stay in place in
        // right-to-left languages.
        holder.mIndicatorText.setTextDirection(View.TEXT_DIRECTION_LTR);
        Toggle rightToggle = new Toggle(3, rightImage, "");
        holder.mIndicatorRight.addToggle(rightToggle);

        // Same red, gray and green rule as the other feedback rows; gray also disables all three
        // parts.
        if (knxControl.isStatusForwarding()) {
            holder.mStatusView.setVisibility(View.VISIBLE);
            holder.mStatusView.setBackground(ContextCompat.getDrawable(context, R.drawable.red_round_view));

            Date dateLastConnection = Connection.getInstance().getDateLastConnection();
            Date dateLastControlUpdate = knxControl.getDateLastControlUpdate();

            if (dateLastConnection != null && dateLastControlUpdate != null) {

                if (dateLastControlUpdate.compareTo(dateLastConnection) == 0) {
                    holder.mStatusView.setBackground(ContextCompat.getDrawable(context, R.drawable.gray_round_view));
                    holder.mIndicatorLeft.enableToggles(false);
                    holder.mIndicatorText.enableToggles(false);
                    holder.mIndicatorRight.enableToggles(false);
                    holder.mControlValueDisable.setVisibility(View.VISIBLE);
                } else if (dateLastControlUpdate.compareTo(dateLastConnection) > 0) {
                    holder.mStatusView.setBackground(ContextCompat.getDrawable(context, R.drawable.green_round_view));
                    holder.mIndicatorLeft.enableToggles(true);
                    holder.mIndicatorText.enableToggles(true);
                    holder.mIndicatorRight.enableToggles(true);
                    holder.mControlValueDisable.setVisibility(View.GONE);
                }

            }
        } else {
            holder.mStatusView.setVisibility(View.INVISIBLE);
        }

        // Each part clears its pressed state first and then acts, after the same 100 ms delay used
        // by the other rows.
        holder.mIndicatorLeft.setOnToggleSelectedListener((toggle, isToggled) -> new Handler().postDelayed(() -> {
            holder.mIndicatorLeft.reset();
            handleChangeValueUpDownCommands(knxControl, DOWN, context);

        }, 100));

        // The row's context is passed on so the dialog opens in the activity that shows the list.
        holder.mIndicatorText.setOnToggleSelectedListener((toggle, isToggled) -> new Handler().postDelayed(() -> {
            holder.mIndicatorText.reset();
            handleTextInputControlValueChanged(knxControl, context);
        }, 100));

        holder.mIndicatorRight.setOnToggleSelectedListener((toggle, isToggled) -> new Handler().postDelayed(() -> {
            holder.mIndicatorRight.reset();
            handleChangeValueUpDownCommands(knxControl, UP, context);
        }, 100));
    }

    /**
     * The single toggle shows the name of the mode whose value equals the control value. Tapping
     * opens a dialog with a read-only drop-down of every mode name, preset to the current mode,
     * and Select sends that mode's value. Each mode value must parse as an integer, because the
     * label lookup and the send both use Integer.parseInt.
     */
    private void configGenericModeControlCell(KNXItemViewHolder holder, final KNXControl knxControl) {
        Context context = holder.mKnxIcon.getContext();

        holder.mControlValueDisable.setVisibility(View.GONE);
        holder.mToggle.resetToggles();


        // Index of the mode shown when the dialog opens; it stays 0, the first mode, when no mode
        // matches the value.
        int optionPosition = 0;

        // Fallback label: the not-added text formatted with the raw value, or an empty string when
        // the value is -1. Example: value 7 with no mode of value 7 shows that text with 7, its
        // digits passed through convertNumbersToEnglish.
        String notAdded = "";
        if (knxControl.getValue() != -1) {
            notAdded = context.getString(R.string.ModeNotAdded, knxControl.getValue());
        }
        String text = notAdded;

        text = UISupport.getInstance().convertNumbersToEnglish(text);
        for (int i = 0; i < knxControl.getModeControls().size(); i++) {
            // The first mode with an equal value wins; later duplicates are never shown.
            if (Integer.parseInt(knxControl.getModeControls().get(i).getValue()) == knxControl.getValue()) {
                text = knxControl.getModeControls().get(i).getName();
                optionPosition = i;
                break;
            }
        }

        Toggle textToggle = new Toggle(1, null, text);
        holder.mToggle.addToggle(textToggle);


        // Same dot rule as the other rows; gray locks the toggle and shows the overlay.
        if (knxControl.isStatusForwarding()) {
            holder.mStatusView.setVisibility(View.VISIBLE);
            holder.mStatusView.setBackground(ContextCompat.getDrawable(context, R.drawable.red_round_view));

            Date dateLastConnection = Connection.getInstance().getDateLastConnection();
            Date dateLastControlUpdate = knxControl.getDateLastControlUpdate();

            if (dateLastConnection != null && dateLastControlUpdate != null) {

                if (dateLastControlUpdate.compareTo(dateLastConnection) == 0) {
                    holder.mStatusView.setBackground(ContextCompat.getDrawable(context, R.drawable.gray_round_view));
                    holder.mToggle.enableToggles(false);
                    holder.mControlValueDisable.setVisibility(View.VISIBLE);
                } else if (dateLastControlUpdate.compareTo(dateLastConnection) > 0) {
                    holder.mStatusView.setBackground(ContextCompat.getDrawable(context, R.drawable.green_round_view));
                    holder.mToggle.enableToggles(true);
                    holder.mControlValueDisable.setVisibility(View.GONE);
                }

            }
        } else {
            holder.mToggle.enableToggles(true);
            holder.mStatusView.setVisibility(View.INVISIBLE);
        }
        // One-element array so the item-click lambda can change the chosen index that the Select
        // button reads later.
        final int[] selectedValue = {optionPosition};

        holder.mToggle.setOnToggleSelectedListener((toggle, isToggled) -> new Handler().postDelayed(() -> {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The dialog view is built on each tap, so the list always reflects the current modes.
            View alertLayout = inflater.inflate(R.layout.select_mode_custom_dialog, null);

            AutoCompleteTextView selectValue = alertLayout.findViewById(R.id.select_mode_value);
            // TYPE_NULL and a null key listener make the field pick-only; both are applied again
            // after setText below.
            selectValue.setInputType(InputType.TYPE_NULL);
            selectValue.setKeyListener(null);

            List<String> namesValues = new LinkedList<>();
            for (ModeControl control : knxControl.getModeControls()) {
                namesValues.add(control.getName());
            }
            // Names are listed in the order of getModeControls, so a drop-down position is also an
            // index into that list.
            AutoCompleteAdapter<String> itemsAdapterModeCode = new AutoCompleteAdapter<>(context, R.layout.list_item, namesValues);
            selectValue.setAdapter(itemsAdapterModeCode);
            // A control with no modes yet leaves the field empty.
            if (!namesValues.isEmpty())
                selectValue.setText(namesValues.get(selectedValue[0])); // show the current mode in the autocomplete.
            // Applied again after setText, keeping the field pick-only once text is present.
            selectValue.setInputType(InputType.TYPE_NULL);
            selectValue.setKeyListener(null);

            // Focus on the field hides the soft keyboard through the listener, as the field takes
            // no typing.
            selectValue.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    mEventListener.onHideKeyboard();
                }
            });

            // position here is the drop-down position, not the adapter position of the row.
            selectValue.setOnItemClickListener((parent, v, position, id) -> selectedValue[0] = position);

            // Cancel just closes the dialog; only Select sends.
            AlertDialog alertDialog = new AlertDialog.Builder(context)
                    .setPositiveButton(R.string.Select, (dialog, which) -> {
                        if (!namesValues.isEmpty())
                            mEventListener.onSendData(knxControl, Integer.parseInt(knxControl.getModeControls().get(selectedValue[0]).getValue()), "", false);
                    })
                    .setNegativeButton(R.string.Cancel, null).create();
            alertDialog.setTitle(R.string.ModeGenericControl);
            alertDialog.setMessage(context.getResources().getString(R.string.SelectMode));
            alertDialog.setView(alertLayout);
            alertDialog.show();
            // Closes any suggestion list that setText opened by filtering, so the dialog appears
            // with the list collapsed.
            selectValue.dismissDropDown();
            holder.mToggle.reset();
        }, 100));

    }

    /**
     * Read-only version of the mode row: the same label rule written into mTextValue, plus the
     * feedback dot.
     */
    private void configGenericModeIndicatorCell(KNXItemViewHolder holder, final KNXControl knxControl) {
        Context context = holder.mKnxIcon.getContext();

        String notAdded = "";
        if (knxControl.getValue() != -1) {
            notAdded = context.getString(R.string.ModeNotAdded, knxControl.getValue());
        }
        String text = notAdded;

        text = UISupport.getInstance().convertNumbersToEnglish(text);
        for (int i = 0; i < knxControl.getModeControls().size(); i++) {
            if (Integer.parseInt(knxControl.getModeControls().get(i).getValue()) == knxControl.getValue()) {
                text = knxControl.getModeControls().get(i).getName();
                break;
            }
        }

        // The text is written directly; getIndicatorTextValue is not used for this kind.
        holder.mTextValue.setText(text);

        if (knxControl.isStatusForwarding()) {

            holder.mStatusView.setBackground(ContextCompat.getDrawable(context, R.drawable.red_round_view));
            holder.mStatusView.setVisibility(View.VISIBLE);

            Date dateLastConnection = Connection.getInstance().getDateLastConnection();
            Date dateLastControlUpdate = knxControl.getDateLastControlUpdate();

            if (dateLastConnection != null && dateLastControlUpdate != null) {

                if (dateLastControlUpdate.compareTo(dateLastConnection) == 0) {
                    holder.mStatusView.setBackground(ContextCompat.getDrawable(context, R.drawable.gray_round_view));
                    holder.mControlValueDisable.setVisibility(View.VISIBLE);
                } else if (dateLastControlUpdate.compareTo(dateLastConnection) > 0) {
                    holder.mStatusView.setBackground(ContextCompat.getDrawable(context, R.drawable.green_round_view));
                    holder.mControlValueDisable.setVisibility(View.GONE);
                }

            }
        } else {
            holder.mStatusView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Single exit for typed and stepped numbers: validate, encode and send, or show the kind's
     * error alert. The double is encoded with the same data-type setting that isValueValid
     * checked.
     */
    private void sendData(KNXControl knxControl, double value, String text, Context context) {

        if (isValueValid(knxControl, value, text)) {

            // Each kind has its own encoder; a text control sends raw value 0 and carries its
            // content in text.
            KNXControl.KNXControlType controlType = KNXControl.KNXControlType.values()[knxControl.getControl()];
            long valueLong = 0;
            switch (controlType) {
                case EightBitsControl: // EightBitsControl
                    valueLong = Convert.getInstance().doubleEightBitsValueToLong(value, knxControl.getEightBitsControlConfig().getDataType());
                    break;
                case SixteenBitsControl: // SixteenBitsControl
                    valueLong = Convert.getInstance().doubleSixteenBitsValueToLong(value, knxControl.getSixteenBitsControlConfig().getDataType());
                    break;
                case ThirtyTwoBitsControl: // ThirtyTwoBitsControl
                    valueLong = Convert.getInstance().doubleThirtyTwoBitsValueToLong(value, knxControl.getThirtyTwoBitsControlConfig().getDataType());
                    break;
                case TemperatureControl: // TemperatureControl
                    valueLong = Convert.getInstance().doubleTemperatureValueToLong(value);
                    break;
                case AngleControl: // AngleControl
                    valueLong = Convert.getInstance().doubleAngleValueToLong(value);
                    break;
                case PercentControl: // PercentControl
                    valueLong = Convert.getInstance().doublePercentValueToLong(value);
                    break;
                // Text controls leave valueLong at 0; the listener gets the text argument.
                case TextControl: // TextControl
                    break;
                // Kinds without an encoder return without sending.
                default:
                    return;
            }

            mEventListener.onSendData(knxControl, valueLong, text, false);
        } else
            showErrorAlert(knxControl, text, context);

    }

    /**
     * Picks the error string by kind and setting. For 8 bits data type 0 picks the unsigned string
     * and any other the signed one; for 16 and 32 bits, 0, 1 and any other value pick the
     * unsigned, signed and float strings. Temperature picks by unit 0, 1 or 2. Text controls get
     * their own alert with the typed text.
     */
    private void showErrorAlert(KNXControl knxControl, String text, Context context) {

        KNXControl.KNXControlType controlType = KNXControl.KNXControlType.values()[knxControl.getControl()];
        int message;
        switch (controlType) {
            case EightBitsControl: // EightBitsControl
                int typeEightBit = knxControl.getEightBitsControlConfig().getDataType();
                message = typeEightBit == 0
                        ? R.string.EightBitsUnsignedInvalid : R.string.EightBitsSignedInvalid;
                break;
            case SixteenBitsControl: // SixteenBitsControl
                int typeSixteenBit = knxControl.getSixteenBitsControlConfig().getDataType();
                message = typeSixteenBit == 0
                        ? R.string.SixteenBitsUnsignedInvalid
                        : typeSixteenBit == 1 ? R.string.SixteenBitsSignedInvalid : R.string.SixteenBitsFloatInvalid;
                break;
            case ThirtyTwoBitsControl: // ThirtyTwoBitsControl
                int typeThirtyTwoBit = knxControl.getThirtyTwoBitsControlConfig().getDataType();
                message = typeThirtyTwoBit == 0
                        ? R.string.ThirtyTwoBitsUnsignedInvalid
                        : typeThirtyTwoBit == 1 ? R.string.ThirtyTwoBitsSignedInvalid : R.string.ThirtyTwoBitsFloatInvalid;
                break;
            case TemperatureControl: // TemperatureControl
                // Temperature uses the unit setting rather than a data type, the same setting
                // isTemperatureValueValid checks.
                int unitTemperature = knxControl.getUnit();
                if (unitTemperature == 0)
                    message = R.string.TemperatureControlCelsiusInvalid;
                else if (unitTemperature == 1)
                    message = R.string.TemperatureControlFahrenheitInvalid;
                else if (unitTemperature == 2)
                    message = R.string.TemperatureControlKelvinInvalid;
                else
                    message = 0;
                break;
            case AngleControl: // AngleControl
                message = R.string.AngleControlInvalid;
                break;
            case PercentControl: // PercentControl
                message = R.string.PercentControlInvalid;
                break;
            case TextControl: // TextControl
                // Returns here because the text alert builds its own dialog with the typed text.
                buildErrorAlertTextControl(knxControl, text, context);
                return;
            default:
                message = 0;
                break;
        }
        buildErrorAlert(message, context);
    }

    /**
     * Asks for confirmation before recording a scene. OK sends 128 + value - 1. Example: scene
     * value 5 sends 132, while the play button sends 4 for the same scene.
     */
    private void showRecSceneAlert(KNXControl knxControl, Context context) {

        String message;
        // The value is read again when OK is pressed, so it reflects the control at that moment.
        AlertDialog dialog = new AlertDialog.Builder(context).setPositiveButton(R.string.OK, (dialog1, which) -> mEventListener.onSendData(knxControl, 128 + knxControl.getValue() - 1, "", false)).
                setNegativeButton(R.string.Cancel, null).create();
        dialog.setTitle(context.getResources().getString(R.string.Attention));
        message = context.getResources().getString(R.string.LearnSceneMessage, knxControl.getValue());
        // The scene number formatted into the message has its digits passed through
        // convertNumbersToEnglish.
        message = UISupport.getInstance().convertNumbersToEnglish(message);

        dialog.setMessage(message);
        dialog.show();
        // Clearing FLAG_NOT_FOCUSABLE and FLAG_ALT_FOCUSABLE_IM after show lets the dialog window
        // take focus and input; the window is checked for null first.
        if (dialog.getWindow() != null)
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);


    }

    /**
     * message is a string resource id; the alert has a title, that text and a single OK button.
     */
    private void buildErrorAlert(int message, Context context) {

        String text;

        AlertDialog dialog = new AlertDialog.Builder(context).setPositiveButton(R.string.OK, null).create();
        dialog.setTitle(context.getResources().getString(R.string.Attention));
        text = context.getResources().getString(message);
        dialog.setMessage(text);
        dialog.show();
        if (dialog.getWindow() != null)
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    /**
     * isInverted chooses between the two encoding messages, and the same flag goes to
     * replaceUncodableCharacters, so the message shows the typed text and what it becomes in that
     * encoding.
     */
    private void buildErrorAlertTextControl(KNXControl knxControl, String text, Context context) {

        AlertDialog dialog = new AlertDialog.Builder(context).setPositiveButton(R.string.OK, null).create();
        String errorMessage = knxControl.isInverted() ? context.getResources().getString(R.string.AndroidTextControlISOInvalid, text, Convert.getInstance().replaceUncodableCharacters(text, knxControl.isInverted())) : context.getResources().getString(R.string.AndroidTextControlASCIIInvalid, text, Convert.getInstance().replaceUncodableCharacters(text, knxControl.isInverted()));

        dialog.setTitle(context.getResources().getString(R.string.Attention));

        dialog.setMessage(errorMessage);
        dialog.show();
        if (dialog.getWindow() != null)
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    /**
     * Each kind is checked by its own Convert test with the same data-type or unit setting that
     * sendData encodes with; any kind not listed is invalid.
     */
    private boolean isValueValid(KNXControl knxControl, double value, String text) {

        KNXControl.KNXControlType controlType = KNXControl.KNXControlType.values()[knxControl.getControl()];
        switch (controlType) {
            case EightBitsControl: // EightBitsControl
                return Convert.getInstance().isEightBitsValueValid(value, knxControl.getEightBitsControlConfig().getDataType());
            case SixteenBitsControl: // SixteenBitsControl
                return Convert.getInstance().isSixTeenBitsValueValid(value, knxControl.getSixteenBitsControlConfig().getDataType());
            case ThirtyTwoBitsControl: // ThirtyTwoBitsControl
                return Convert.getInstance().isThirtyTwoBitsValueValid(value, knxControl.getThirtyTwoBitsControlConfig().getDataType());
            case TemperatureControl: // TemperatureControl
                return Convert.getInstance().isTemperatureValueValid(value, knxControl.getUnit());
            case AngleControl: // AngleControl
                return Convert.getInstance().isAngleValueValid(value);
            case PercentControl: // PercentControl
                return Convert.getInstance().isPercentValueValid(value);
            case TextControl: // TextControl
                return Convert.getInstance().isTextValueValid(text, knxControl.isInverted());
            default:
                return false;
        }

    }

    /**
     * A new EditText is made for every tap and handed to the kind's handler, which prefills it and
     * wraps it in the dialog.
     */
    private void handleTextInputControlValueChanged(KNXControl knxControl, Context context) {

        KNXControl.KNXControlType controlType = KNXControl.KNXControlType.values()[knxControl.getControl()];
        // called when the Button is clicked
        final EditText inputValue = new EditText(context);

        // Kinds outside the list do nothing, so no dialog opens.
        switch (controlType) {
            case EightBitsControl: // EightBitsControl
                handleEightBitsInputValue(knxControl, inputValue, context);
                break;
            case SixteenBitsControl: // SixteenBitsControl
                handleSixteenBitsInputValue(knxControl, inputValue, context);
                break;
            case ThirtyTwoBitsControl: // ThirtyTwoBitsControl
                handleThirtyTwoBitsInputValue(knxControl, inputValue, context);
                break;
            case TemperatureControl: // TemperatureControl
                handleTemperatureInputValue(knxControl, inputValue, context);
                break;
            case AngleControl: // AngleControl
                handleAngleInputValue(knxControl, inputValue, context);
                break;
            case PercentControl: // PercentControl
                handlePercentInputValue(knxControl, inputValue, context);
                break;
            case TextControl: // TextControl
                handleTextControlInputValue(knxControl, inputValue, context);
                break;
        }
    }

    /**
     * Prefills the field with the current value as text and shows, as the dialog message, the same
     * string the error alert uses for this data type.
     */
    private void handleEightBitsInputValue(KNXControl knxControl, final EditText inputValue, Context context) {
        int lengthAllowed;
        int typeEightBit = knxControl.getEightBitsControlConfig().getDataType();
        String value = Convert.getInstance().longEightBitsValueToString(knxControl.getValue(), typeEightBit);
        int message = typeEightBit == 0
                ? R.string.EightBitsUnsignedInvalid : R.string.EightBitsSignedInvalid;

        int titleType = R.string.EightBits;
        // lengthAllowed holds an integer resource id, not a length; showInputDialog reads the
        // actual number from resources.
        lengthAllowed = R.integer.max_chars_input_text_controls;

        inputValue.setText(value);

        // The listener keeps the field and the control, and is the Send button of the dialog.
        final EightBitsInputValueDialogInterface listener = new EightBitsInputValueDialogInterface(inputValue, value, knxControl);
        showInputDialog(titleType, message, context, listener, true, lengthAllowed);
    }

    /**
     * Same pattern as the 8-bit handler; the float data type shows a format message instead of the
     * invalid text.
     */
    private void handleSixteenBitsInputValue(KNXControl knxControl, final EditText inputValue, Context context) {
        int lengthAllowed;
        int typeSixteenBit = knxControl.getSixteenBitsControlConfig().getDataType();
        String value = Convert.getInstance().longSixteenBitsValueToString(knxControl.getValue(), typeSixteenBit, 10, true);
        // Data type 0 and 1 show the unsigned and signed invalid texts, any other the float
        // message.
        int message = typeSixteenBit == 0
                ? R.string.SixteenBitsUnsignedInvalid
                : typeSixteenBit == 1 ? R.string.SixteenBitsSignedInvalid : R.string.SixteenBitsFloatMessage;


        int titleType = R.string.SixteenBits;
        lengthAllowed = R.integer.max_chars_input_text_controls;

        inputValue.setText(value);

        final SixTeenBitsInputValueDialogInterface listener = new SixTeenBitsInputValueDialogInterface(inputValue, value, knxControl);
        showInputDialog(titleType, message, context, listener, true, lengthAllowed);

    }

    /**
     * Same pattern for 32 bits, prefilled through longThirtyTwoBitsValueToString with its own
     * arguments.
     */
    private void handleThirtyTwoBitsInputValue(KNXControl knxControl, final EditText inputValue, Context context) {
        int lengthAllowed;
        int typeThirtyTwoBit = knxControl.getThirtyTwoBitsControlConfig().getDataType();
        String value = Convert.getInstance().longThirtyTwoBitsValueToString(knxControl.getValue(), typeThirtyTwoBit, 0, false);
        int message = typeThirtyTwoBit == 0
                ? R.string.ThirtyTwoBitsUnsignedInvalid
                : typeThirtyTwoBit == 1 ? R.string.ThirtyTwoBitsSignedInvalid : R.string.ThirtyTwoBitsFloatMessage;

        int titleType = R.string.ThirtyTwoBits;
        lengthAllowed = R.integer.max_chars_input_text_controls;

        inputValue.setText(value);

        final ThirtyTwoBitsInputValueDialogInterface listener = new ThirtyTwoBitsInputValueDialogInterface(inputValue, value, knxControl);
        // Only data type 2 opens without the numeric keyboard and digit filter, so any characters
        // can be typed and Double.parseDouble decides later.
        showInputDialog(titleType, message, context, listener, typeThirtyTwoBit != 2, lengthAllowed);

    }

    /**
     * Angle input: prefilled from the raw value, with the angle message and the shared length
     * limit.
     */
    private void handleAngleInputValue(KNXControl knxControl, final EditText inputValue, Context context) {
        int lengthAllowed;
        String value = Convert.getInstance().longAngleValueToString(knxControl.getValue());
        int message = R.string.AngleControlMessage;

        int titleType;
        titleType = R.string.Angle;
        lengthAllowed = R.integer.max_chars_input_text_controls;

        inputValue.setText(value);

        final AngleInputValueDialogInterface listener = new AngleInputValueDialogInterface(inputValue, value, knxControl);
        showInputDialog(titleType, message, context, listener, true, lengthAllowed);
    }

    /**
     * Percent input shows the invalid text as its message, like the 8-bit dialog.
     */
    private void handlePercentInputValue(KNXControl knxControl, final EditText inputValue, Context context) {
        int lengthAllowed;
        String value = Convert.getInstance().longPercentValueToString(knxControl.getValue());
        int message = R.string.PercentControlInvalid;

        int titleType;
        titleType = R.string.Percent;
        lengthAllowed = R.integer.max_chars_input_text_controls;

        inputValue.setText(value);

        final PercentInputValueDialogInterface listener = new PercentInputValueDialogInterface(inputValue, value, knxControl);
        showInputDialog(titleType, message, context, listener, true, lengthAllowed);

    }

    /**
     * Temperature input prefilled through longTemperatureValueToString with false as second
     * argument.
     */
    private void handleTemperatureInputValue(KNXControl knxControl, final EditText inputValue, Context context) {
        int lengthAllowed;
        String value = Convert.getInstance().longTemperatureValueToString(knxControl.getValue(), false);

        // getUnit must be a valid ordinal of KNXUnit here; Celsius, Fahrenheit and Kelvin each
        // have their own message.
        KNXControl.KNXUnit knxUnit = KNXControl.KNXUnit.values()[knxControl.getUnit()];
        int message = knxUnit == KNXControl.KNXUnit.Celcius ? R.string.TemperatureControlCelsiusMessage :
                knxUnit == KNXControl.KNXUnit.Fahrenheit ? R.string.TemperatureControlFahrenheitMessage :
                        knxUnit == KNXControl.KNXUnit.Kelvin ? R.string.TemperatureControlKelvinMessage : 0;

        int titleType;
        titleType = R.string.Temperature;
        lengthAllowed = R.integer.max_chars_input_text_controls;

        inputValue.setText(value);

        final TemperatureInputValueDialogInterface listener = new TemperatureInputValueDialogInterface(inputValue, value, knxControl);
        showInputDialog(titleType, message, context, listener, true, lengthAllowed);
    }

    /**
     * Text input: the current text is decoded from the stored hex string, and the message depends
     * on the same encoding flag as validation.
     */
    private void handleTextControlInputValue(KNXControl knxControl, final EditText inputValue, Context context) {
        int lengthAllowed;
        String value = Convert.getInstance().hexStringToString(knxControl.getStringValue());
        int message = knxControl.isInverted() ? R.string.TextControlISOMessage : R.string.TextControlASCIIMessage;


        int titleType;
        titleType = R.string.TextControl;
        // Text controls use their own, separate length resource.
        lengthAllowed = R.integer.max_chars_input_text_control_text;

        inputValue.setText(value);

        final TextControlInputValueDialogInterface listener = new TextControlInputValueDialogInterface(inputValue, value, knxControl);
        // numeric false keeps the ordinary text keyboard.
        showInputDialog(titleType, message, context, listener, false, lengthAllowed);

    }

    /**
     * The listener owns the EditText and handles the Send button, so the value is read only when
     * Send is pressed. Numeric dialogs accept only digits, '.', ',' and '-'; every dialog is one
     * line, laid out left to right, and limited in length by the given integer resource. After
     * show the focus flags are cleared, the soft keyboard is forced visible and the field takes
     * focus.
     */
    private void showInputDialog(int title, int message, Context context, InputValueDialogInterface listener, boolean numeric, int lengthAllowed) {

        // The field comes from the listener so the dialog and the Send handler use the same
        // instance.
        EditText inputValue = listener.getInputValue();
        AlertDialog dialog = new AlertDialog.Builder(context).setPositiveButton(R.string.Send, listener).
                setNegativeButton(R.string.Cancel, null).create();

        // The input type has to be set before the key listener, which then restricts accepted
        // characters to the given set.
        if (numeric) {
            inputValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // A comma is accepted because every Send handler replaces it with a dot before
            // parsing.
            inputValue.setKeyListener(DigitsKeyListener.getInstance("0123456789.,-"));
        }

        inputValue.setSingleLine();
        inputValue.setTextDirection(View.TEXT_DIRECTION_LTR);

        // In right-to-left languages the text stays left to right but is aligned to the end of the
        // field.
        if (!UISupport.getInstance().isLeftToRightLanguage()) {
            inputValue.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        }

        // The resource id is resolved to a number here; the filter drops characters past that
        // count.
        inputValue.setFilters(new InputFilter[]{new InputFilter.LengthFilter(context.getResources().getInteger(lengthAllowed))});
        dialog.setTitle(title);
        dialog.setMessage(context.getResources().getString(message));
        // The field gets 40 pixels of space on the left and right inside the dialog.
        dialog.setView(inputValue, 40, 0, 40, 0);
        dialog.show();
        if (dialog.getWindow() != null) {
            // Keyboard setup needs the window, which exists only after show.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            inputValue.requestFocus();
        }
    }

    /**
     * Base of the Send-button handlers: holds the field, the text it was prefilled with and the
     * target control.
     */
    private abstract static class InputValueDialogInterface implements DialogInterface.OnClickListener {
        EditText inputValue;
        String value;
        KNXControl knxControl;

        EditText getInputValue() {
            return inputValue;
        }

        InputValueDialogInterface(EditText inputValue, String value, KNXControl knxControl) {
            this.inputValue = inputValue;
            this.value = value;
            this.knxControl = knxControl;
        }
    }

    /**
     * On Send, empty input and text that Double.parseDouble rejects both give the only-numeric
     * alert. Every comma becomes a dot first, so '12,5' parses as 12.5, while '1,2,3' becomes
     * '1.2.3' and fails.
     */
    private class EightBitsInputValueDialogInterface extends InputValueDialogInterface {

        EightBitsInputValueDialogInterface(EditText inputValue, String value, KNXControl knxControl) {
            super(inputValue, value, knxControl);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Checked before parsing so an empty field gets the same alert as bad text.
            if (inputValue.getText().toString().isEmpty()) {
                buildErrorAlert(R.string.OnlyNumericValues, inputValue.getContext());
            } else {
                String valueString = inputValue.getText().toString();
                try {
                    // Range checks are not done here; sendData validates the parsed number and
                    // shows the kind's alert when it is out of range.
                    double valueDouble = Double.parseDouble(valueString.replace(",", "."));
                    sendData(knxControl, valueDouble, "", inputValue.getContext());
                } catch (Exception ignore) {
                    buildErrorAlert(R.string.OnlyNumericValues, inputValue.getContext());
                    // Not double
                }
            }
        }
    }

    /**
     * Same parsing as the 8-bit handler; the 16-bit range and format are checked afterwards in
     * sendData.
     */
    private class SixTeenBitsInputValueDialogInterface extends InputValueDialogInterface {

        SixTeenBitsInputValueDialogInterface(EditText inputValue, String value, KNXControl knxControl) {
            super(inputValue, value, knxControl);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (inputValue.getText().toString().isEmpty()) {
                buildErrorAlert(R.string.OnlyNumericValues, inputValue.getContext());
            } else {
                String valueString = inputValue.getText().toString();
                try {
                    double valueDouble = Double.parseDouble(valueString.replace(",", "."));
                    sendData(knxControl, valueDouble, "", inputValue.getContext());
                } catch (Exception ignore) {
                    buildErrorAlert(R.string.OnlyNumericValues, inputValue.getContext());
                    // Not double
                }
            }
        }
    }

    /**
     * Same parsing; for the float type the field takes any characters, and Double.parseDouble also
     * accepts forms such as '1e3', which gives 1000.0.
     */
    private class ThirtyTwoBitsInputValueDialogInterface extends InputValueDialogInterface {

        ThirtyTwoBitsInputValueDialogInterface(EditText inputValue, String value, KNXControl knxControl) {
            super(inputValue, value, knxControl);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (inputValue.getText().toString().isEmpty()) {
                buildErrorAlert(R.string.OnlyNumericValues, inputValue.getContext());
            } else {
                String valueString = inputValue.getText().toString();
                try {
                    double valueDouble = Double.parseDouble(valueString.replace(",", "."));
                    sendData(knxControl, valueDouble, "", inputValue.getContext());
                } catch (Exception ignore) {
                    buildErrorAlert(R.string.OnlyNumericValues, inputValue.getContext());
                    // Not double
                }
            }
        }
    }

    /**
     * Same parsing; a number such as '-5' parses here and isAngleValueValid decides in sendData.
     */
    private class AngleInputValueDialogInterface extends InputValueDialogInterface {

        AngleInputValueDialogInterface(EditText inputValue, String value, KNXControl knxControl) {
            super(inputValue, value, knxControl);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (inputValue.getText().toString().isEmpty()) {
                buildErrorAlert(R.string.OnlyNumericValues, inputValue.getContext());
            } else {
                String valueString = inputValue.getText().toString();
                try {
                    double valueDouble = Double.parseDouble(valueString.replace(",", "."));
                    sendData(knxControl, valueDouble, "", inputValue.getContext());
                } catch (Exception ignore) {
                    buildErrorAlert(R.string.OnlyNumericValues, inputValue.getContext());
                    // Not double
                }
            }
        }
    }

    /**
     * Same parsing; '120' parses here and isPercentValueValid rejects or accepts it in sendData.
     */
    private class PercentInputValueDialogInterface extends InputValueDialogInterface {

        PercentInputValueDialogInterface(EditText inputValue, String value, KNXControl knxControl) {
            super(inputValue, value, knxControl);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (inputValue.getText().toString().isEmpty()) {
                buildErrorAlert(R.string.OnlyNumericValues, inputValue.getContext());
            } else {
                String valueString = inputValue.getText().toString();
                try {
                    double valueDouble = Double.parseDouble(valueString.replace(",", "."));
                    sendData(knxControl, valueDouble, "", inputValue.getContext());
                } catch (Exception ignore) {
                    buildErrorAlert(R.string.OnlyNumericValues, inputValue.getContext());
                    // Not double
                }
            }
        }
    }

    /**
     * Same parsing; '21,5' becomes 21.5, which sendData checks against the control's unit and
     * encodes with doubleTemperatureValueToLong.
     */
    private class TemperatureInputValueDialogInterface extends InputValueDialogInterface {

        TemperatureInputValueDialogInterface(EditText inputValue, String value, KNXControl knxControl) {
            super(inputValue, value, knxControl);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (inputValue.getText().toString().isEmpty()) {
                buildErrorAlert(R.string.OnlyNumericValues, inputValue.getContext());
            } else {
                String valueString = inputValue.getText().toString();
                try {
                    double valueDouble = Double.parseDouble(valueString.replace(",", "."));
                    sendData(knxControl, valueDouble, "", inputValue.getContext());
                } catch (Exception ignore) {
                    buildErrorAlert(R.string.OnlyNumericValues, inputValue.getContext());
                    // Not double
                }
            }
        }
    }

    /**
     * Text controls skip parsing: the raw text goes to sendData with value 0 and isTextValueValid
     * decides, so an empty text is not rejected here.
     */
    private class TextControlInputValueDialogInterface extends InputValueDialogInterface {

        TextControlInputValueDialogInterface(EditText inputValue, String value, KNXControl knxControl) {
            super(inputValue, value, knxControl);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The context comes from the field, which is the dialog's context.
            sendData(knxControl, 0, inputValue.getText().toString(), inputValue.getContext());
        }
    }

    /**
     * DOWN subtracts one step and UP adds one. The step comes from the control's
     * shift-value index into the matching Constants table. The result goes through sendData, so a
     * step out of range shows the error alert instead of sending.
     */
    private void handleChangeValueUpDownCommands(KNXControl knxControl, int direction, Context context) {

        // Extract value
        KNXControl.KNXControlType controlType = KNXControl.KNXControlType.values()[knxControl.getControl()];
        double currentValue = 0.0;
        switch (controlType) {
            case EightBitsControl: // EightBitsControl
                int typeEightBit = knxControl.getEightBitsControlConfig().getDataType();
                int shiftValueEightBit = knxControl.getEightBitsControlConfig().getShiftValue();
                // The stored shift setting is an index into the kind's table of step strings, and
                // the chosen entry must parse as a double. Example: an entry '0.5' makes each
                // press move the value by 0.5.
                double shiftNumberEightBit = Double.parseDouble(Constants.GENERIC_EIGHT_BITS_SHIFT_VALUES.get(shiftValueEightBit));
                currentValue = Convert.getInstance().longEightBitsValueToDouble(knxControl.getValue(), typeEightBit);
                if (direction == UP) currentValue = currentValue + shiftNumberEightBit; // add one
                else if (direction == DOWN) currentValue = currentValue - shiftNumberEightBit; // subtract one
                break;
            case SixteenBitsControl: // SixteenBitsControl
                int typeSixteenBit = knxControl.getSixteenBitsControlConfig().getDataType();
                int shiftValueSixteenBit = knxControl.getSixteenBitsControlConfig().getShiftValue();
                double shiftNumberSixteenBit = Double.parseDouble(Constants.GENERIC_SIXTEEN_BITS_SHIFT_VALUES.get(shiftValueSixteenBit));
                currentValue = Convert.getInstance().longSixteenBitsValueToDouble(knxControl.getValue(), typeSixteenBit);
                // Data types 0 and 1 move by the configured step. Data type 2 uses the larger of
                // the configured step and float16KNXNextUP of the raw value. Example: a step of
                // 0.1 and a returned 0.32 move by 0.32; a returned 0.01 moves by 0.1.
                if (typeSixteenBit == 0 || typeSixteenBit == 1) {
                    if (direction == UP) currentValue = currentValue + shiftNumberSixteenBit; // add one
                    else if (direction == DOWN)
                        currentValue = currentValue - shiftNumberSixteenBit; // subtract one
                } else if (typeSixteenBit == 2) {
                    // The comparison value is computed from the raw stored value, not the decoded
                    // one.
                    double shiftValueFloat16 = Convert.getInstance().float16KNXNextUP(knxControl.getValue());
                    if (shiftValueFloat16 > shiftNumberSixteenBit) {
                        if (direction == UP)
                            currentValue = currentValue + shiftValueFloat16; // add one
                        else if (direction == DOWN)
                            currentValue = currentValue - shiftValueFloat16; // subtract one

                    } else {
                        if (direction == UP)
                            currentValue = currentValue + shiftNumberSixteenBit; // add one
                        else if (direction == DOWN)
                            currentValue = currentValue - shiftNumberSixteenBit; // subtract one
                    }
                }
                break;
            case ThirtyTwoBitsControl: // ThirtyTwoBitsControl
                int typeThirtyTwoBit = knxControl.getThirtyTwoBitsControlConfig().getDataType();
                int shiftValueThirtyTwoBit = knxControl.getThirtyTwoBitsControlConfig().getShiftValue();
                double shiftNumberThirtyTwoBit = Double.parseDouble(Constants.GENERIC_THIRTY_TWO_BITS_SHIFT_VALUES.get(shiftValueThirtyTwoBit));
                currentValue = Convert.getInstance().longThirtyTwoBitsValueToDouble(knxControl.getValue(), typeThirtyTwoBit);
                if (typeThirtyTwoBit == 0 || typeThirtyTwoBit == 1) {
                    if (direction == UP) currentValue = currentValue + shiftNumberThirtyTwoBit; // add one
                    else if (direction == DOWN)
                        currentValue = currentValue - shiftNumberThirtyTwoBit; // subtract one
                } else if (typeThirtyTwoBit == 2) {
                    // Cast to float so the checks below work on the 32-bit float value.
                    float value = (float) currentValue;
                    // At positive infinity only DOWN changes the value, through Convert.nextDown;
                    // at negative infinity only UP, through Convert.nextUp. The other direction
                    // leaves the infinity unchanged and it is passed to sendData as is.
                    if ((!((value < Float.POSITIVE_INFINITY) && (value > Float.NEGATIVE_INFINITY)))) {
                        if ((value == Float.POSITIVE_INFINITY)) {
                            if (direction == DOWN) currentValue = Convert.getInstance().nextDown(value); // subtract one
                        } else if ((value == Float.NEGATIVE_INFINITY)) {
                            if (direction == UP) currentValue = Convert.getInstance().nextUp(value); // add one
                        }
                    } else {
                        // The gap to the neighbouring float is compared with the configured step:
                        // when the gap is larger, the value moves to that neighbour, otherwise by
                        // the step. This keeps a press from moving less than one float gap.
                        // Example: gap 8 and step 1 move to the neighbour; gap 0.5 and step 1 add
                        // 1.
                        if (direction == UP) {
                            float shiftValueFloat32;
                            double nextFloat32 = Convert.getInstance().nextUp(value);
                            shiftValueFloat32 = (float) (nextFloat32 - value);
                            if (shiftValueFloat32 > shiftNumberThirtyTwoBit)
                                currentValue = Convert.getInstance().nextUp(value); // add one
                            else currentValue = currentValue + shiftNumberThirtyTwoBit; // add one
                        } else if (direction == DOWN) {
                            float shiftValueFloat32;
                            double nextFloat32 = Convert.getInstance().nextDown(value);
                            // The gap toward the lower neighbour is negative, so it is flipped to
                            // compare with the positive step.
                            shiftValueFloat32 = (float) ((nextFloat32 - value) * -1);
                            if (shiftValueFloat32 > shiftNumberThirtyTwoBit)
                                currentValue = Convert.getInstance().nextDown(value); // subtract one
                            else currentValue = currentValue - shiftNumberThirtyTwoBit; // subtract one
                        }
                    }
                }
                break;
            case TemperatureControl: // TemperatureControl
                // Temperature, angle and percent keep their step index as a string in getConfig;
                // Integer.parseInt throws if it is not a number.
                int shiftValueTemperature = Integer.parseInt(knxControl.getConfig());
                double shiftNumberTemperature = Double.parseDouble(Constants.TEMPERATURE_SHIFT_VALUES.get(shiftValueTemperature));
                currentValue = Convert.getInstance().longTemperatureValueToDouble(knxControl.getValue());
                double temperatureShiftValue = Convert.getInstance().float16KNXNextUP(knxControl.getValue());
                // Same larger-step rule as the 16-bit float type, using float16KNXNextUP of the
                // raw value.
                if (temperatureShiftValue > shiftNumberTemperature) {
                    if (direction == UP) currentValue = currentValue + temperatureShiftValue; // add one
                    else if (direction == DOWN)
                        currentValue = currentValue - temperatureShiftValue; // subtract one
                } else {
                    if (direction == UP) currentValue = currentValue + shiftNumberTemperature; // add one
                    else if (direction == DOWN)
                        currentValue = currentValue - shiftNumberTemperature; // subtract one
                }
                break;
            case AngleControl: // AngleControl
                int shiftValueAngle = Integer.parseInt(knxControl.getConfig());
                double shiftNumberAngle = Double.parseDouble(Constants.ANGLE_SHIFT_VALUES.get(shiftValueAngle));
                currentValue = Convert.getInstance().longAngleValueToDouble(knxControl.getValue());
                if (direction == UP) currentValue = currentValue + shiftNumberAngle; // add one
                else if (direction == DOWN) currentValue = currentValue - shiftNumberAngle; // subtract one
                break;
            case PercentControl: // PercentControl
                int shiftValuePercent = Integer.parseInt(knxControl.getConfig());
                double shiftNumberPercent = Double.parseDouble(Constants.PERCENT_SHIFT_VALUES.get(shiftValuePercent));
                currentValue = Convert.getInstance().longPercentValueToDouble(knxControl.getValue());
                if (direction == UP) currentValue = currentValue + shiftNumberPercent; // add one
                else if (direction == DOWN) currentValue = currentValue - shiftNumberPercent; // subtract one
                break;
        }

        // Stepped values go through the same validation as typed ones, so a step past the range
        // shows the alert instead of sending.
        sendData(knxControl, currentValue, "", context);
    }

    /**
     * Builds the middle text of the numeric form from the raw value. 16 and 32-bit kinds take
     * their decimal count from MAX_DIGITS at the configured digits index, and an enabled
     * representation supplies the unit. Percent skips the direction marks and appends a space and
     * the percent symbol. Kinds not in the switch give an empty string.
     */
    private String getNumericControlText(KNXControl knxControl) {
        int typeEightBit;
        int typeSixteenBit;
        int typeThirtyTwoBit;
        String valueText = null;
        int decimals;
        int digitsConfig;
        String unit;
        KNXControl.KNXControlType controlType = KNXControl.KNXControlType.values()[knxControl.getControl()];
        String text = "";
        switch (controlType) {
            case EightBitsControl: // EightBitsControl
                typeEightBit = knxControl.getEightBitsControlConfig().getDataType();
                valueText = Convert.getInstance().longEightBitsValueToString(knxControl.getValue(), typeEightBit);
                unit = "";
                if (knxControl.getEightBitsControlConfig().isRepresentationEnabled())
                    unit = knxControl.getEightBitsControlConfig().getRepresentationValue();

                text = unitPositionBasedWithLinguisticDetection(valueText, unit, true);
                break;
            case SixteenBitsControl: // SixteenBitsControl
                typeSixteenBit = knxControl.getSixteenBitsControlConfig().getDataType();
                digitsConfig = knxControl.getSixteenBitsControlConfig().getDigitsIndex();
                // The stored setting is an index into MAX_DIGITS, not a decimal count.
                decimals = Constants.MAX_DIGITS.get(digitsConfig);
                valueText = Convert.getInstance().longSixteenBitsValueToString(knxControl.getValue(), typeSixteenBit, decimals, true);
                unit = "";
                if (knxControl.getSixteenBitsControlConfig().isRepresentationEnabled())
                    unit = knxControl.getSixteenBitsControlConfig().getRepresentationValue();

                text = unitPositionBasedWithLinguisticDetection(valueText, unit, true);
                break;
            case ThirtyTwoBitsControl: // ThirtyTwoBitsControl
                typeThirtyTwoBit = knxControl.getThirtyTwoBitsControlConfig().getDataType();
                digitsConfig = knxControl.getThirtyTwoBitsControlConfig().getDigitsIndex();
                decimals = Constants.MAX_DIGITS.get(digitsConfig);
                valueText = Convert.getInstance().longThirtyTwoBitsValueToString(knxControl.getValue(), typeThirtyTwoBit, decimals, true);
                unit = "";
                if (knxControl.getThirtyTwoBitsControlConfig().isRepresentationEnabled())
                    unit = knxControl.getThirtyTwoBitsControlConfig().getRepresentationValue();
                text = unitPositionBasedWithLinguisticDetection(valueText, unit, true);
                break;
            case TemperatureControl: // TemperatureControl
                valueText = Convert.getInstance().longTemperatureValueToString(knxControl.getValue(), true);
                int unitTemperature = knxControl.getUnit();
                // Unit 0 gives the Celsius symbol, 1 Fahrenheit, and any other value Kelvin.
                unit = unitTemperature == 0 ? EasyKnxApplication.getAppContext().getString(R.string.CelsiusSymbol) : unitTemperature == 1 ? EasyKnxApplication.getAppContext().getString(R.string.FahrenheitSymbol) : EasyKnxApplication.getAppContext().getString(R.string.KelvinSymbol);
                text = unitPositionBasedWithLinguisticDetection(valueText, unit, true);
                break;
            case AngleControl: // AngleControl
                valueText = Convert.getInstance().longAngleValueToString(knxControl.getValue());
                unit = EasyKnxApplication.getAppContext().getString(R.string.AngleSymbol);
                // false: the angle symbol follows the number with no space.
                text = unitPositionBasedWithLinguisticDetection(valueText, unit, false);
                break;
            case PercentControl: // PercentControl
                valueText = Convert.getInstance().longPercentValueToString(knxControl.getValue());
                // Example: raw value decoded to '40' gives '40' followed by a space and the
                // percent symbol, with no direction marks.
                valueText = valueText + " " + EasyKnxApplication.getAppContext().getString(R.string.PercentSymbol);
                text = valueText;
                break;
        }
        return text;
    }

    /**
     * text is the unit. Value and unit are each wrapped in U+202A (left-to-right embedding) and
     * U+202C (pop directional formatting), so each piece keeps its inner order; the app language
     * decides which piece comes first. Example with '21.5', '°C' and space true: left to right
     * gives LRE 21.5 PDF, a space, LRE °C PDF; right to left puts the unit piece first.
     */
    private String unitPositionBasedWithLinguisticDetection(String valueText, String text, boolean space) {
        char LRE = '\u202a';
        char PDF = '\u202c';
        // An empty unit yields just the wrapped value with no separator.
        if (!text.isEmpty()) {
            String separator = "";
            if (space)
                separator = " ";

            if (UISupport.getInstance().isLeftToRightLanguage()) {
                text = LRE + valueText + PDF + separator + LRE + text + PDF;
            } else {
                text = LRE + text + PDF + separator + LRE + valueText + PDF;
            }
        } else {
            text = LRE + valueText + PDF;
        }
        return text;
    }

    /**
     * Ranges: 8-bit data type 0 gets 0..255 and any other 8-bit type -128..127; angle 0..360;
     * percent 0..100; every other kind 0..0. The data type is read from the 8-bit indicator
     * config, the same one getMidValue and the slider listener use.
     */
    private void setupMinMaxValues(KNXControl knxControl, IndicatorSeekBar mSliderControl) {
        float minimum = 0;
        float maximum = 0;

        KNXControl.KNXControlType controlType = KNXControl.KNXControlType.values()[knxControl.getControl()];
        switch (controlType) {
            case EightBitsControl: // EightBitsControl
                int typeEightBit = knxControl.getEightBitsIndicatorConfig().getDataType();
                minimum = typeEightBit == 0 ? 0 : -128;
                maximum = typeEightBit == 0 ? 255 : 127;
                break;
            case AngleControl: // AngleControl
                minimum = 0;
                maximum = 360;
                break;
            case PercentControl: // PercentControl
                minimum = 0;
                maximum = 100;
                break;
        }

        mSliderControl.setMin(minimum);
        mSliderControl.setMax(maximum);
    }

    /**
     * Resting point of a non-feedback bar: 127.5 for 8-bit data type 0, 0 for other 8-bit types,
     * 180 for angle, 50 for percent and 0 for any other kind.
     */
    private float getMidValue(KNXControl knxControl) {
        float value = 0;

        KNXControl.KNXControlType controlType = KNXControl.KNXControlType.values()[knxControl.getControl()];
        switch (controlType) {
            case EightBitsControl: // EightBitsControl
                int typeEightBit = knxControl.getEightBitsIndicatorConfig().getDataType();
                value = typeEightBit == 0 ? 127.5f : 0;
                break;
            case AngleControl: // AngleControl
                value = 180;
                break;
            case PercentControl: // PercentControl
                value = 50;
                break;
        }

        return value;
    }

    /**
     * Read-only row. The text view shows getIndicatorTextValue; HVAC mode indicators swap it for
     * the icon of the matching active mode, or a transparent icon when none matches, and RGB
     * indicators swap it for a colour card. Forwarding rows get the red, gray or green dot, but no
     * overlay and no locking.
     */
    private void configIndicatorCell(KNXItemViewHolder holder, final KNXControl knxControl) {
        Context context = holder.mKnxIcon.getContext();

        holder.mTextValue.setText(getIndicatorTextValue(knxControl));

        KNXControl.KNXControlType controlType = KNXControl.KNXControlType.values()[knxControl.getControl()];

        holder.mStatusView.setVisibility(View.INVISIBLE);
        holder.mControlValueDisable.setVisibility(View.GONE);
        holder.mTextValue.setTextColor(ContextCompat.getColor(context, R.color.primary_text));
        holder.mTextValue.setPaintFlags(holder.mTextValue.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        holder.mTextValue.setVisibility(View.VISIBLE);
        holder.mImageValue.setVisibility(View.INVISIBLE);
        holder.mImageColor.setVisibility(View.INVISIBLE);

        // Text, icon and colour card were all reset above, so only the kind's own view is visible
        // afterwards.
        if (controlType == KNXControl.KNXControlType.HVACModeIndicator) {
            Drawable icon = AppCompatResources.getDrawable(context, R.drawable.ic_transparent);
            List<ModeControl> activeModes = getHVACActiveModes(knxControl);
            for (int i = 0; i < activeModes.size(); i++) {
                ModeControl modeEnabled = activeModes.get(i);
                // Mode values are strings compared with the decimal text of the raw value; only
                // active modes are searched.
                if (modeEnabled.getValue().equals(String.valueOf(knxControl.getValue()))) {
                    // found status
                    icon = getHVACActiveModeIcon(modeEnabled, context);
                    break;
                }
            }
            holder.mTextValue.setVisibility(View.INVISIBLE);
            holder.mImageValue.setVisibility(View.VISIBLE);
            holder.mImageValue.setImageDrawable(icon);
        } else if (controlType == KNXControl.KNXControlType.RGBIndicator) {
            holder.mTextValue.setVisibility(View.INVISIBLE);
            holder.mImageColor.setVisibility(View.VISIBLE);
            // Only the low 24 bits of the value form the colour, and '%06X' pads to six hex
            // digits. Example: 0x12FF8800 gives '#FF8800' and 0xFF gives '#0000FF'.
            String rgbColorWithoutTransparency = String.format("#%06X", (0xFFFFFFL & knxControl.getValue()));
            holder.mImageColor.setCardBackgroundColor(Color.parseColor(rgbColorWithoutTransparency));
        }

        // The dot rule matches the control rows, but equal times only change the dot colour here.
        if (knxControl.isStatusForwarding()) {
            holder.mStatusView.setVisibility(View.VISIBLE);
            holder.mStatusView.setBackground(ContextCompat.getDrawable(context, R.drawable.red_round_view));

            Date dateLastConnection = Connection.getInstance().getDateLastConnection();
            Date dateLastControlUpdate = knxControl.getDateLastControlUpdate();

            if (dateLastConnection != null && dateLastControlUpdate != null) {

                if (dateLastControlUpdate.compareTo(dateLastConnection) == 0) {
                    holder.mStatusView.setBackground(ContextCompat.getDrawable(context, R.drawable.gray_round_view));
                } else if (dateLastControlUpdate.compareTo(dateLastConnection) > 0) {
                    holder.mStatusView.setBackground(ContextCompat.getDrawable(context, R.drawable.green_round_view));
                }

            }
        } else {
            holder.mStatusView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Four toggles: full down, step down, step up, full up. An empty config or '0' shows up and
     * down arrows, any other config left and right arrows. Toggles 1 and 2 send 1 and toggles 3
     * and 4 send 0, swapped when inverted; only the two middle toggles pass isOnStep true. No
     * status dot.
     */
    private void configShutterControlCell(KNXItemViewHolder holder, final KNXControl knxControl) {

        Context context = holder.mKnxIcon.getContext();

        holder.mToggle.resetToggles();
        boolean isHorizontalCell = true;
        // An empty config keeps the default true, so only a non-empty value other than '0'
        // switches the arrows.
        if (!knxControl.getConfig().isEmpty()) isHorizontalCell = knxControl.getConfig().equals("0");
        Drawable imageDown = isHorizontalCell ? ContextCompat.getDrawable(context, R.drawable.ic_down) : ContextCompat.getDrawable(context, R.drawable.ic_left);
        Drawable imageStepDown = isHorizontalCell ? ContextCompat.getDrawable(context, R.drawable.ic_down_step) : ContextCompat.getDrawable(context, R.drawable.ic_left_step);
        Drawable imageUp = isHorizontalCell ? ContextCompat.getDrawable(context, R.drawable.ic_up) : ContextCompat.getDrawable(context, R.drawable.ic_right);
        Drawable imageStepUp = isHorizontalCell ? ContextCompat.getDrawable(context, R.drawable.ic_up_step) : ContextCompat.getDrawable(context, R.drawable.ic_right_step);

        // The ids 1 to 4 decide what the handler sends; the images only change how they look.
        Toggle leftToggle = new Toggle(1, imageDown, null);
        holder.mToggle.addToggle(leftToggle);
        Toggle textShortLeft = new Toggle(2, imageStepDown, null);
        holder.mToggle.addToggle(textShortLeft);
        Toggle textShortRight = new Toggle(3, imageStepUp, null);
        holder.mToggle.addToggle(textShortRight);
        Toggle rightToggle = new Toggle(4, imageUp, null);
        holder.mToggle.addToggle(rightToggle);

        holder.mStatusView.setVisibility(View.INVISIBLE);

        // Every tap sends one value and then clears the selection; there is no feedback state for
        // shutters.
        holder.mToggle.setOnToggleSelectedListener((toggle, isToggled) -> new Handler().postDelayed(() -> {

            if (toggle.getId() == 1) {
                mEventListener.onSendData(knxControl, knxControl.isInverted() ? 0 : 1, "", false);
            } else if (toggle.getId() == 2) {
                mEventListener.onSendData(knxControl, knxControl.isInverted() ? 0 : 1, "", true);
            } else if (toggle.getId() == 3) {
                mEventListener.onSendData(knxControl, knxControl.isInverted() ? 1 : 0, "", true);
            } else {
                mEventListener.onSendData(knxControl, knxControl.isInverted() ? 1 : 0, "", false);
            }
            holder.mToggle.reset();
        }, 100));
    }

    /**
     * A single toggle, always shown selected and painted with the control's colour; a tap keeps it
     * selected and hands the control to onRGBClicked. Unlike most rows there is no 100 ms delay.
     * Forwarding rows follow the same dot and lock rule as the others.
     */
    private void configRGBControlCell(KNXItemViewHolder holder, final KNXControl knxControl) {
        Context context = holder.mKnxIcon.getContext();

        holder.mToggle.resetToggles();
        holder.mToggle.isRGControl = true;
        Toggle leftToggle = new Toggle(1, null, null);
        holder.mToggle.addToggle(leftToggle);
        holder.mToggle.setToggled(1, true);
        // Same 24-bit colour formatting as the RGB indicator; the alpha byte is never used.
        String rgbColorWithoutTransparency = String.format("#%06X", (0xFFFFFFL & knxControl.getValue()));
        holder.mToggle.setBackgroundColor(1, Color.parseColor(rgbColorWithoutTransparency));

        holder.mStatusView.setVisibility(View.INVISIBLE);
        holder.mControlValueDisable.setVisibility(View.GONE);

        if (knxControl.isStatusForwarding()) {
            holder.mStatusView.setVisibility(View.VISIBLE);
            holder.mStatusView.setBackground(ContextCompat.getDrawable(context, R.drawable.red_round_view));

            Date dateLastConnection = Connection.getInstance().getDateLastConnection();
            Date dateLastControlUpdate = knxControl.getDateLastControlUpdate();

            if (dateLastConnection != null && dateLastControlUpdate != null) {

                if (dateLastControlUpdate.compareTo(dateLastConnection) == 0) {
                    holder.mStatusView.setBackground(ContextCompat.getDrawable(context, R.drawable.gray_round_view));
                    holder.mControlValueDisable.setVisibility(View.VISIBLE);
                    holder.mToggle.enableToggles(false);
                } else if (dateLastControlUpdate.compareTo(dateLastConnection) > 0) {
                    holder.mStatusView.setBackground(ContextCompat.getDrawable(context, R.drawable.green_round_view));
                    holder.mControlValueDisable.setVisibility(View.GONE);
                    holder.mToggle.enableToggles(true);
                }

            }
        } else {
            holder.mStatusView.setVisibility(View.INVISIBLE);
        }

        // Reselects the toggle so a tap never leaves it unselected.
        holder.mToggle.setOnToggleSelectedListener((toggle, isToggled) -> {
            holder.mToggle.setToggled(1, true);
            mEventListener.onRGBClicked(knxControl);
        });
    }

    /**
     * Three toggles, less, break and more; each sends a value stored on the control as a hex
     * string and converted by hexStringToInt, always with isOnStep true. No status dot.
     */
    private void configDimmingControlCell(KNXItemViewHolder holder, final KNXControl knxControl) {

        Context context = holder.mKnxIcon.getContext();

        holder.mToggle.resetToggles();

        Drawable imageLess = ContextCompat.getDrawable(context, R.drawable.ic_left);
        Drawable imagePause = ContextCompat.getDrawable(context, R.drawable.ic_pause);
        Drawable imageMore = ContextCompat.getDrawable(context, R.drawable.ic_right);

        Toggle textLeft = new Toggle(1, imageLess, null);
        holder.mToggle.addToggle(textLeft);
        Toggle textPause = new Toggle(2, imagePause, null);
        holder.mToggle.addToggle(textPause);
        Toggle textMore = new Toggle(3, imageMore, null);
        holder.mToggle.addToggle(textMore);


        holder.mStatusView.setVisibility(View.INVISIBLE);

        holder.mToggle.setOnToggleSelectedListener((toggle, isToggled) -> new Handler().postDelayed(() -> {

            if (toggle.getId() == 1) {
                // The hex string is converted on each tap, so edits to the stored value apply
                // without a rebind.
                int lessValue = Convert.getInstance().hexStringToInt(knxControl.getDimmerStepLessValue());
                mEventListener.onSendData(knxControl, lessValue, "", true);
            } else if (toggle.getId() == 2) {
                int pauseValue = Convert.getInstance().hexStringToInt(knxControl.getDimmerBreakValue());
                mEventListener.onSendData(knxControl, pauseValue, "", true);
            } else if (toggle.getId() == 3) {
                int moreValue = Convert.getInstance().hexStringToInt(knxControl.getDimmerStepMoreValue());
                mEventListener.onSendData(knxControl, moreValue, "", true);
            }
            holder.mToggle.reset();
        }, 100));
    }

    /**
     * Play is always shown and sends value - 1; record appears only when isInverted() is true and
     * asks for confirmation before sending. Example: scene value 1 plays with 0.
     */
    private void configSceneControlCell(KNXItemViewHolder holder, final KNXControl knxControl) {
        Context context = holder.mKnxIcon.getContext();

        holder.mToggle.resetToggles();

        Drawable imageRec = ContextCompat.getDrawable(context, R.drawable.ic_rec);
        Drawable imagePlay = ContextCompat.getDrawable(context, R.drawable.ic_play);

        // Toggle id 1 exists only in this case, so without it a tap can only be the play toggle.
        if (knxControl.isInverted()) {
            Toggle leftToggle = new Toggle(1, imageRec, null);
            holder.mToggle.addToggle(leftToggle);
        }
        Toggle rightToggle = new Toggle(2, imagePlay, null);
        holder.mToggle.addToggle(rightToggle);

        holder.mStatusView.setVisibility(View.INVISIBLE);

        holder.mToggle.setOnToggleSelectedListener((toggle, isToggled) -> new Handler().postDelayed(() -> {
            if (toggle.getId() == 1) {
                showRecSceneAlert(knxControl, context);
            } else if (toggle.getId() == 2) {
                // The stored scene number is one higher than what is sent.
                long value = knxControl.getValue() - 1;
                mEventListener.onSendData(knxControl, value, "", false);
            }
            holder.mToggle.reset();
        }, 100));
    }

    /**
     * One toggle per active mode, with ids 1 to n in the order of getHVACActiveModes. The current
     * mode is shown selected only for forwarding rows whose two dates are both present and not
     * older on the update side.
     */
    private void configHVACModeControlCell(KNXItemViewHolder holder, final KNXControl knxControl) {
        Context context = holder.mKnxIcon.getContext();

        holder.mControlValueDisable.setVisibility(View.GONE);
        holder.mToggle.resetToggles();
        // -1 means no active mode matched the value, and nothing is selected.
        int optionPosition = -1;

        List<ModeControl> activeModes = getHVACActiveModes(knxControl);
        for (int i = 0; i < activeModes.size(); i++) {
            ModeControl modeEnabled = activeModes.get(i);
            Drawable image = getHVACActiveModeIcon(modeEnabled, context);

            Toggle toggle = new Toggle(i + 1, image, null);
            holder.mToggle.addToggle(toggle);
            // A later mode with the same value would overwrite the earlier match.
            if (modeEnabled.getValue().equals(String.valueOf(knxControl.getValue()))) {
                optionPosition = i + 1;
            }
        }

        // Same dot rule as the other rows; gray also locks the toggles.
        if (knxControl.isStatusForwarding()) {
            holder.mStatusView.setVisibility(View.VISIBLE);
            holder.mStatusView.setBackground(ContextCompat.getDrawable(context, R.drawable.red_round_view));

            Date dateLastConnection = Connection.getInstance().getDateLastConnection();
            Date dateLastControlUpdate = knxControl.getDateLastControlUpdate();

            if (dateLastConnection != null && dateLastControlUpdate != null) {

                if (dateLastControlUpdate.compareTo(dateLastConnection) == 0) {
                    holder.mStatusView.setBackground(ContextCompat.getDrawable(context, R.drawable.gray_round_view));
                    holder.mToggle.enableToggles(false);
                    holder.mControlValueDisable.setVisibility(View.VISIBLE);
                    if (optionPosition != -1)
                        holder.mToggle.setToggled(optionPosition, true);
                } else if (dateLastControlUpdate.compareTo(dateLastConnection) > 0) {
                    holder.mStatusView.setBackground(ContextCompat.getDrawable(context, R.drawable.green_round_view));
                    holder.mToggle.enableToggles(true);
                    holder.mControlValueDisable.setVisibility(View.GONE);
                    if (optionPosition != -1)
                        holder.mToggle.setToggled(optionPosition, true);
                }
            } else {
                // When either date is missing, the control's value is overwritten with -1, so no
                // mode matches on later binds until a new value is set.
                knxControl.setValue(-1); // set Not Added
            }
        } else {
            holder.mToggle.enableToggles(true);
            holder.mStatusView.setVisibility(View.INVISIBLE);
        }

        holder.mToggle.setOnToggleSelectedListener((toggle, isToggled) -> new Handler().postDelayed(() -> {

            // Get the selected ModeControl
            int modePosition = toggle.getId() - 1;
            // Toggle ids start at 1, so id - 1 indexes the activeModes list captured at bind time.
            String modeNumberString = activeModes.get(modePosition).getValue();
            int modeNumber = Integer.parseInt(modeNumberString);

            // A forwarding control already in that mode is only reselected; nothing is sent.
            if (knxControl.isStatusForwarding() && knxControl.getValue() == modeNumber) {
                holder.mToggle.setToggled(toggle.getId(), true);
                return;
            }

            // Without forwarding the selection is cleared after sending; with forwarding the
            // tapped toggle stays selected.
            mEventListener.onSendData(knxControl, modeNumber, "", false);

            if (!knxControl.isStatusForwarding()) {
                holder.mToggle.reset();
            }

        }, 100));
    }

    /**
     * Maps a mode value string to its icon; any value other than the five listed keeps the
     * protection icon set first.
     */
    private Drawable getHVACActiveModeIcon(ModeControl modeEnabled, Context context) {
        Drawable image = AppCompatResources.getDrawable(context, R.drawable.ic_hvac_protection_android);
        switch (modeEnabled.getValue()) {
            case "0": // AUTO
                image = AppCompatResources.getDrawable(context, R.drawable.ic_hvac_automatic_android);
                break;
            case "1": // COMFORT
                image = AppCompatResources.getDrawable(context, R.drawable.ic_hvac_comfort_android);
                break;
            case "2": // STANDBY
                image = AppCompatResources.getDrawable(context, R.drawable.ic_hvac_standby_android);
                break;
            case "3": // ECONOMY
                image = AppCompatResources.getDrawable(context, R.drawable.ic_hvac_economy_android);
                break;
            case "254": // PROTECTION
                image = AppCompatResources.getDrawable(context, R.drawable.ic_hvac_protection_android);
                break;
        }
        return image;
    }

    /**
     * The toggle shows the stored text decoded from hex; a tap opens the text input dialog.
     * Forwarding rows get the usual dot, overlay and lock rule.
     */
    private void configTextControlCell(KNXItemViewHolder holder, final KNXControl knxControl) {

        Context context = holder.mKnxIcon.getContext();

        //reset the toggle
        holder.mToggle.resetToggles();

        //get current device value as text
        String text = Convert.getInstance().hexStringToString(knxControl.getStringValue());

        // The decoded text is the toggle label, so an empty stored value shows an empty toggle.
        Toggle toggleButton = new Toggle(1, null, text);
        holder.mToggle.addToggle(toggleButton);

        holder.mStatusView.setVisibility(View.INVISIBLE);
        holder.mControlValueDisable.setVisibility(View.GONE);

        if (knxControl.isStatusForwarding()) {
            holder.mStatusView.setVisibility(View.VISIBLE);
            holder.mStatusView.setBackground(ContextCompat.getDrawable(context, R.drawable.red_round_view));

            Date dateLastConnection = Connection.getInstance().getDateLastConnection();
            Date dateLastControlUpdate = knxControl.getDateLastControlUpdate();

            if (dateLastConnection != null && dateLastControlUpdate != null) {

                if (dateLastControlUpdate.compareTo(dateLastConnection) == 0) {
                    holder.mStatusView.setBackground(ContextCompat.getDrawable(context, R.drawable.gray_round_view));
                    holder.mControlValueDisable.setVisibility(View.VISIBLE);
                    holder.mToggle.enableToggles(false);
                } else if (dateLastControlUpdate.compareTo(dateLastConnection) > 0) {
                    holder.mStatusView.setBackground(ContextCompat.getDrawable(context, R.drawable.green_round_view));
                    holder.mControlValueDisable.setVisibility(View.GONE);
                    holder.mToggle.enableToggles(true);
                }

            }
        } else {
            holder.mStatusView.setVisibility(View.INVISIBLE);
        }


        // The dialog is opened before the toggle is cleared, both after the 100 ms delay.
        holder.mToggle.setOnToggleSelectedListener((toggle, isToggled) -> new Handler().postDelayed(() -> {
            handleTextInputControlValueChanged(knxControl, context);
            holder.mToggle.reset();
        }, 100));

    }

    /**
     * One holder class for every layout. Each field is looked up by id and stays null when the
     * inflated layout has no such view, so a config method may only touch fields its layout
     * provides. The container is the view the swipe library moves.
     */
    public static class KNXItemViewHolder extends AbstractDraggableSwipeableItemViewHolder {

        MaterialCardView mContainer;
        ImageView mKnxIcon;
        TextView mTitle;
        ImageView mDeleteImage;
        ToggleButtonLayout mToggle;
        View mStatusView;
        View mDragHandle;
        IndicatorSeekBar mSliderControl;
        IndicatorSeekBar mSliderControlStatus;
        RelativeLayout mControlValueLayout;
        CardView mControlValueDisable;
        CardView mControlValueLayoutNumeric;
        ToggleButtonLayout mIndicatorLeft;
        ToggleButtonLayout mIndicatorText;
        ToggleButtonLayout mIndicatorRight;
        ImageView mFavImage;
        ImageView mInfoImage;
        View mSeparatorOne;
        View mSeparatorTwo;
        TextView mTextValue;
        ImageView mImageValue;
        MaterialCardView mImageColor;

        /**
         * All lookups run once per holder, when the layout is inflated.
         */
        KNXItemViewHolder(View v) {
            super(v);
            mInfoImage = v.findViewById(R.id.info_image);
            mContainer = v.findViewById(R.id.container_item);
            mDragHandle = v.findViewById(R.id.drag_handle);
            mTitle = v.findViewById(R.id.title);
            mSliderControl = v.findViewById(R.id.sliderControl);
            mSliderControlStatus = v.findViewById(R.id.sliderControlStatus);
            mKnxIcon = v.findViewById(R.id.knx_icon);
            mDeleteImage = v.findViewById(R.id.knx_delete);
            mControlValueLayout = v.findViewById(R.id.control_value_layout);
            mStatusView = v.findViewById(R.id.status_view);
            mToggle = v.findViewById(R.id.togle);
            mControlValueLayoutNumeric = v.findViewById(R.id.control_value_layout_numeric);
            mControlValueDisable = v.findViewById(R.id.control_value_disable);
            mIndicatorLeft = v.findViewById(R.id.togle_left);
            mIndicatorText = v.findViewById(R.id.togle_text);
            mIndicatorRight = v.findViewById(R.id.togle_rigth);
            mFavImage = v.findViewById(R.id.fav_image);
            mSeparatorOne = v.findViewById(R.id.separator_one);
            mSeparatorTwo = v.findViewById(R.id.separator_two);
            mTextValue = v.findViewById(R.id.text_value);
            mImageValue = v.findViewById(R.id.image_value);
            mImageColor = v.findViewById(R.id.image_color);

            // configure overriding layout once
            if(mTitle != null) {
                mTitle.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            }
            if(mTextValue != null) {
                mTextValue.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            }
        }

        /**
         * The swipe library slides this view, not the whole row.
         */
        @Override
        public View getSwipeableContainerView() {
            return mContainer;
        }
    }

    @Override
    public int getItemCount() {
        // Count comes straight from the provider; positions used everywhere here are provider
        // positions.
        return mProvider.getCount();
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        Logger.getInstance().regularPrint(logEnable, TAG, "onMoveItem", "fromPosition:", String.valueOf(fromPosition), "toPosition", String.valueOf(toPosition));
        // Called by the drag library while an item is dragged; the provider reorders its data.
        mProvider.moveItem(fromPosition, toPosition);
    }

    @Override
    public void onItemDragStarted(int position) {
    }

    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
    }

    /**
     * x and y are relative to the row. The container's left and top plus its current translation
     * convert them to container coordinates before hit-testing the drag handle, and a drag starts
     * only in edit mode.
     */
    @Override
    public boolean onCheckCanStartDrag(KNXItemViewHolder holder, int position, int x, int y) {

        // calculate the position (in the raw position in the parent RecyclerView) of the drag target view
        View containerView = holder.mContainer;
        View dragHandleView = holder.mDragHandle;
        // Adding 0.5 before the int cast rounds the translation. Example: left 16 and translationX
        // 3.6 give 16 + 4 = 20.
        final int offsetX = containerView.getLeft() + (int) (containerView.getTranslationX() + 0.5f);
        final int offsetY = containerView.getTop() + (int) (containerView.getTranslationY() + 0.5f);

        // The edit-mode check comes first, so outside edit mode no hit test runs.
        return mProvider.isInEditMode() && ViewUtils.hitTest(dragHandleView, x - offsetX, y - offsetY);
    }

    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        // Any drop position is accepted.
        return true;
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(KNXItemViewHolder holder, int position) {
        return null;
    }

    /**
     * Reuses onCheckCanStartDrag, so the drag handle and swiping never compete for the same touch.
     */
    @Override
    public int onGetSwipeReactionType(KNXItemViewHolder holder, int position, int x, int y) {
        // In edit mode, a touch outside the drag handle may swipe left and other touches may not
        // swipe.
        if (mProvider.isInEditMode() && !onCheckCanStartDrag(holder, position, x, y))
            return Swipeable.REACTION_CAN_SWIPE_LEFT;
        else return Swipeable.REACTION_CAN_NOT_SWIPE_ANY;
    }

    @Override
    public void onSetSwipeBackground(KNXItemViewHolder holder, int position, int type) {
        // The same neutral background is used for every swipe type.
        holder.itemView.setBackgroundResource(R.drawable.bg_swipe_item_neutral);
    }

    @Override
    public SwipeResultAction onSwipeItem(KNXItemViewHolder holder, final int position, int result) {
        // Every swipe result uses the same action, which rebinds the swiped row and does nothing
        // else.
        return new UnpinResultAction(this, position);
    }

    @Override
    public void onSwipeItemStarted(KNXItemViewHolder holder, int position) {
    }

    /**
     * Action run after a swipe; it rebinds the row at the swiped position.
     */
    private static class UnpinResultAction extends SwipeResultActionDefault {
        private DetailAdapter mAdapter;
        private final int mPosition;

        UnpinResultAction(DetailAdapter adapter, int position) {
            mAdapter = adapter;
            mPosition = position;
        }

        /**
         * The rebind happens after the library's default action.
         */
        @Override
        protected void onPerformAction() {
            super.onPerformAction();
            mAdapter.notifyItemChanged(mPosition);
        }

        @Override
        protected void onCleanUp() {
            // The adapter reference is dropped so the finished action no longer keeps the adapter
            // alive.
            super.onCleanUp();
            mAdapter = null;
        }
    }

    /**
     * Replaces any earlier listener. Handlers on rows already bound use the new one too, since
     * they read the field when they fire.
     */
    public void setEventListener(EventListener eventListener) {
        mEventListener = eventListener;
    }


    /**
     * Text for indicator rows. Numeric kinds format like getNumericControlText but from the
     * indicator configs, text indicators decode the stored hex string, and other kinds, such as
     * HVAC and RGB, give an empty string.
     */
    private String getIndicatorTextValue(KNXControl knxControl) {
        KNXControl.KNXControlType controlType = KNXControl.KNXControlType.values()[knxControl.getControl()];
        String text = "";
        switch (controlType) {
            case OneBitIndicator: // OneBitIndicator
                // Not inverted, value 0 shows the zero text and any other value the one text;
                // inverted, value 1 shows the zero text and any other value the one text.
                if (knxControl.isInverted())
                    text = knxControl.getValue() == 0x01 ? knxControl.getOneBitIndicatorConfig().getIndicatorRepresentationZeroValue() : knxControl.getOneBitIndicatorConfig().getIndicatorRepresentationOneValue();
                else
                    text = knxControl.getValue() == 0x00 ? knxControl.getOneBitIndicatorConfig().getIndicatorRepresentationZeroValue() : knxControl.getOneBitIndicatorConfig().getIndicatorRepresentationOneValue();
                break;
            case EightBitsIndicator: // EightBitsIndicator
                int typeEightBit = knxControl.getEightBitsIndicatorConfig().getDataType();
                String valueText = Convert.getInstance().longEightBitsValueToString(knxControl.getValue(), typeEightBit);
                String unit = "";
                if (knxControl.getEightBitsIndicatorConfig().isRepresentationEnabled())
                    unit = knxControl.getEightBitsIndicatorConfig().getRepresentationValue();

                // The unit is added only when the representation is enabled; otherwise the value
                // is shown alone, wrapped in direction marks.
                text = unitPositionBasedWithLinguisticDetection(valueText, unit, true);
                break;
            case SixteenBitsIndicator: // SixteenBitsIndicator
                int typeSixteenBit = knxControl.getSixteenBitsIndicatorConfig().getDataType();
                int digitsConfig = knxControl.getSixteenBitsIndicatorConfig().getDigitsIndex();
                int decimals = Constants.MAX_DIGITS.get(digitsConfig);
                valueText = Convert.getInstance().longSixteenBitsValueToString(knxControl.getValue(), typeSixteenBit, decimals, true);
                unit = "";
                if (knxControl.getSixteenBitsIndicatorConfig().isRepresentationEnabled())
                    unit = knxControl.getSixteenBitsIndicatorConfig().getRepresentationValue();

                text = unitPositionBasedWithLinguisticDetection(valueText, unit, true);
                break;
            case ThirtyTwoBitsIndicator: // ThirtyTwoBitsIndicator
                int typeThirtyTwoBit = knxControl.getThirtyTwoBitsIndicatorConfig().getDataType();
                digitsConfig = knxControl.getThirtyTwoBitsIndicatorConfig().getDigitsIndex();
                decimals = Constants.MAX_DIGITS.get(digitsConfig);
                valueText = Convert.getInstance().longThirtyTwoBitsValueToString(knxControl.getValue(), typeThirtyTwoBit, decimals, true);
                unit = "";
                if (knxControl.getThirtyTwoBitsIndicatorConfig().isRepresentationEnabled())
                    unit = knxControl.getThirtyTwoBitsIndicatorConfig().getRepresentationValue();

                text = unitPositionBasedWithLinguisticDetection(valueText, unit, true);
                break;
            case TemperatureIndicator: // TemperatureIndicator
                valueText = Convert.getInstance().longTemperatureValueToString(knxControl.getValue(), true);
                int unitTemperature = knxControl.getUnit();
                unit = unitTemperature == 0 ? EasyKnxApplication.getAppContext().getString(R.string.CelsiusSymbol) : unitTemperature == 1 ? EasyKnxApplication.getAppContext().getString(R.string.FahrenheitSymbol) : EasyKnxApplication.getAppContext().getString(R.string.KelvinSymbol);
                text = unitPositionBasedWithLinguisticDetection(valueText, unit, true);
                break;
            case AngleIndicator: // AngleIndicator
                valueText = Convert.getInstance().longAngleValueToString(knxControl.getValue());
                unit = EasyKnxApplication.getAppContext().getString(R.string.AngleSymbol);
                text = unitPositionBasedWithLinguisticDetection(valueText, unit, false);
                break;
            case PercentIndicator: // PercentIndicator
                valueText = Convert.getInstance().longPercentValueToString(knxControl.getValue());
                valueText = valueText + " " + EasyKnxApplication.getAppContext().getString(R.string.PercentSymbol);
                text = valueText;
                break;
            case TextIndicator:
                // Text indicators skip unit handling and direction marks.
                text = Convert.getInstance().hexStringToString(knxControl.getStringValue());
                break;
        }
        return text;
    }

    /**
     * Runs one pulse for the control. The pulse length comes in seconds from PULSE_LENGTH_VALUES
     * at the configured index and is turned into milliseconds. The id stays in isSendingIdPulse
     * until the last value is sent, and updateControlPulseKnxItem is called after each change of
     * that list so the row is redrawn.
     */
    private void handlePulseControlValueChanged(final KNXControl knxControl) {
        // The configured index must point into PULSE_LENGTH_VALUES.
        double pulseTime = Constants.PULSE_LENGTH_VALUES.get(knxControl.getPulseControlConfig().getValueIndex());

        // multiply the given time by 1000 to convert it to milliseconds
        long pulseTimeToMillis = (long) (pulseTime * 1000);

        // add the current control id to the list, to keep track of all controls that are currently being sent
        isSendingIdPulse.add(knxControl.getId());

        // Example for data type 2, not inverted, 0.5 s: 0 is sent at once, 1 at 500 ms and 0 again
        // at 1000 ms.
        switch (knxControl.getPulseControlConfig().getDataType()) {
            // Type 0 sends a single value; the id is removed at once, so the row never stays
            // disabled.
            case 0:

                // send a single value
                mEventListener.onSendData(knxControl, knxControl.isInverted() ? 0 : 1, "", false);

                // remove current id from the list, to hide the progress-part of the pulse control
                isSendingIdPulse.remove(knxControl.getId());

                // refresh the pulse control item
                mEventListener.updateControlPulseKnxItem();
                break;

            // Type 1 sends the opposite value first and the other one after one pulse length; the
            // row stays disabled until then.
            case 1:

                // send the first value of the pulse
                mEventListener.onSendData(knxControl, knxControl.isInverted() ? 1 : 0, "", false);

                // disable the toggle layout for the period of the delay
                mEventListener.updateControlPulseKnxItem();

                // Handler that runs after selected time
                new Handler().postDelayed(() -> {
                    // send the second value of the pulse
                    mEventListener.onSendData(knxControl, knxControl.isInverted() ? 0 : 1, "", false);

                    // enable the toggle layout again
                    isSendingIdPulse.remove(knxControl.getId());
                    mEventListener.updateControlPulseKnxItem();
                }, pulseTimeToMillis);
                break;

            // Type 2 sends first value, second value and first value again, each one pulse length
            // apart.
            case 2:

                // send the first value of the pulse
                mEventListener.onSendData(knxControl, knxControl.isInverted() ? 1 : 0, "", false);

                // disable the toggle layout for the period of the delay
                mEventListener.updateControlPulseKnxItem();

                // One handler posts both delayed sends; both delays are counted from now, so the
                // third value goes out at twice the pulse length.
                final Handler handler = new Handler();

                // second value after the selected time
                handler.postDelayed(() -> {
                    mEventListener.onSendData(knxControl, knxControl.isInverted() ? 0 : 1, "", false);
                }, pulseTimeToMillis);

                // back to the first value after twice the selected time
                handler.postDelayed(() -> {
                    mEventListener.onSendData(knxControl, knxControl.isInverted() ? 1 : 0, "", false);

                    // enable the toggle layout again
                    isSendingIdPulse.remove(knxControl.getId());
                    mEventListener.updateControlPulseKnxItem();
                }, pulseTimeToMillis * 2);
                break;
        }
    }

    /**
     * Returns a new list of the modes marked active, in stored order; toggle ids and icon lookups
     * depend on this order.
     */
    private List<ModeControl> getHVACActiveModes(KNXControl knxControl) {
        List<ModeControl> activeModeControls = new LinkedList<>();
        List<ModeControl> allModeControls = knxControl.getModeControls();

        for (ModeControl modeControl : allModeControls) {
            if (modeControl.isActive())
                activeModeControls.add(modeControl);
        }

        return activeModeControls;
    }

    /**
     * Edit mode hides the value controls and shows delete, edit and the drag handle; the favourite
     * star and the first separator show only when the provider is not the favourites list. All
     * five click listeners are set or cleared in both branches, so a recycled holder never keeps
     * one from the other mode.
     */
    private void updateEditModeStatus(KNXItemViewHolder holder, int position) {
        if (mProvider.isInEditMode()) {

            holder.mControlValueLayout.setVisibility(View.GONE);

            // Delete item
            holder.mDeleteImage.setVisibility(View.VISIBLE);
            // A new listener per bind holds the position of this bind.
            holder.mDeleteImage.setOnClickListener(new DeleteKnxItemClickListener(this, position));

            //set the visibility for the first separator
            holder.mSeparatorOne.setVisibility(mProvider.isFavorite() ? View.GONE : View.VISIBLE);

            //set the visibility for the second separator
            holder.mSeparatorTwo.setVisibility(View.VISIBLE);

            //set the visibility for the add/remove favorites
            holder.mFavImage.setVisibility(mProvider.isFavorite() ? View.GONE : View.VISIBLE);
            // In the favourites list the star is hidden and its listener cleared.
            holder.mFavImage.setOnClickListener(mProvider.isFavorite() ? null : new FavKnxItemClickListener(this, position));

            // Edit item
            holder.mInfoImage.setVisibility(View.VISIBLE);
            holder.mInfoImage.setOnClickListener(new EditKnxItemClickListener(this, position));

            // Drag and drop
            holder.mDragHandle.setVisibility(View.VISIBLE);

            // Expanding item
            holder.itemView.setOnClickListener(mItemViewOnClickListener);

            // Swipe
            holder.mContainer.setOnClickListener(mSwipeableViewContainerOnClickListener);
        } else {

            holder.mControlValueLayout.setVisibility(View.VISIBLE);

            // Delete item
            holder.mDeleteImage.setVisibility(View.GONE);
            holder.mDeleteImage.setOnClickListener(null);

            //set the visibility for the first separator
            holder.mSeparatorOne.setVisibility(View.GONE);

            //set the visibility for the second separator
            holder.mSeparatorTwo.setVisibility(View.GONE);

            //set the visibility for the add/remove favorites
            holder.mFavImage.setVisibility(View.GONE);
            holder.mFavImage.setOnClickListener(null);

            // View item
            holder.mInfoImage.setVisibility(View.GONE);
            holder.mInfoImage.setOnClickListener(null);

            // Drag and drop
            holder.mDragHandle.setVisibility(View.GONE);

            // Expanding item
            holder.itemView.setOnClickListener(null);

            // Swipe
            holder.mContainer.setOnClickListener(null);
        }
    }

    /**
     * Forwards the bound position to onItemRemoved; removal itself is left to the listener.
     */
    private static class DeleteKnxItemClickListener implements View.OnClickListener {
        private final DetailAdapter mAdapter;
        private final int position;

        DeleteKnxItemClickListener(DetailAdapter adapter, int position) {
            mAdapter = adapter;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            Logger.getInstance().regularPrint(logEnable, TAG, "DeleteKnxItemClickListener", "onClick", String.valueOf(this.position));
            // Reads the listener through the adapter when clicked, so the current listener is
            // used.
            mAdapter.mEventListener.onItemRemoved(this.position);
        }
    }

    /**
     * Forwards the bound position to onFavItemClicked.
     */
    private static class FavKnxItemClickListener implements View.OnClickListener {
        private final int position;
        private final DetailAdapter mAdapter;

        FavKnxItemClickListener(DetailAdapter adapter, int position) {
            this.position = position;
            this.mAdapter = adapter;
        }


        @Override
        public void onClick(View v) {
            mAdapter.mEventListener.onFavItemClicked(this.position);
        }
    }

    /**
     * Forwards the bound position to onEditItemClicked.
     */
    private static class EditKnxItemClickListener implements View.OnClickListener {
        private final int position;
        private final DetailAdapter mAdapter;

        EditKnxItemClickListener(DetailAdapter adapter, int position) {
            this.position = position;
            this.mAdapter = adapter;
        }

        @Override
        public void onClick(View v) {
            mAdapter.mEventListener.onEditItemClicked(this.position);

        }
    }

    /**
     * Handles touches on both slider bars: it blocks provider updates while the finger is down,
     * then sends the encoded position on release.
     */
    private static class IndicatorSeekBarListener implements OnSeekChangeListener {

        private final int position;
        private final DetailAdapter mAdapter;

        IndicatorSeekBarListener(DetailAdapter adapter, int position) {
            this.position = position;
            this.mAdapter = adapter;
        }

        @Override
        public void onSeeking(SeekParams seekParams) {

        }

        @Override
        public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
            // The can-update flag stays false until release: it is set back at once for forwarding
            // controls and after 750 ms for others.
            this.mAdapter.mProvider.setCanUpdate(false);
        }

        @Override
        public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
            // The control is fetched again by the position of the last bind.
            final KNXControl knxControl = mAdapter.mProvider.getItem(this.position).getKnxControl();
            double value = seekBar.getProgress();
            // A forwarding bar keeps the released position; no reset follows.
            if (knxControl.isStatusForwarding()) {
                this.mAdapter.mProvider.setCanUpdate(true);
            } else {
                // Marks the control so the bind right after release keeps the bar where the finger
                // left it. After 750 ms the flag is restored, the provider reloads, the bar is put
                // back at the middle and the row is rebound.
                mAdapter.sliderUpdateId = knxControl.getId();

                // slide is kept provisionally on the release point to have visual feedback meanwhile telegram is being sent
                new Handler().postDelayed(() -> {
                    // reloadData only in case the control is not a feedback one
                    this.mAdapter.mProvider.setCanUpdate(true);
                    this.mAdapter.mProvider.reloadData();

                    // set the slider back to its mid value
                    seekBar.setProgress(mAdapter.getMidValue(knxControl));

                    // set control back to center position
                    this.mAdapter.notifyItemChanged(position);
                }, 750);
            }

            // Kinds not listed send 0.
            long valueLong = 0;
            KNXControl.KNXControlType controlType = KNXControl.KNXControlType.values()[knxControl.getControl()];
            switch (controlType) {
                case EightBitsControl: // Eight bit indicator
                    int type = knxControl.getEightBitsIndicatorConfig().getDataType();
                    valueLong = Convert.getInstance().doubleEightBitsValueToLong(value, type);
                    break;
                case PercentControl: // PercentControl
                    valueLong = Convert.getInstance().doublePercentValueToLong(value);
                    break;
                case AngleControl: // AngleControl
                    valueLong = Convert.getInstance().doubleAngleValueToLong(value);
                    break;
            }

            // The value is sent on every release, with or without forwarding, right away and
            // before the delayed reset.
            mAdapter.mEventListener.onSendData(knxControl, valueLong, "", false);
        }
    }
}
