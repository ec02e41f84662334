/*
 * Builds the Android form that creates or edits one KNX control or indicator record and writes it
 * to the database. onCreate turns the argument ordinal into a KNXControl.KNXControlType, asks the
 * host for a title and, when a control id is given, loads the stored record into
 * currentKnxControl. onCreateView binds every widget and hides all optional cards, then configView
 * calls one config method for the type; that method reveals only the cards the type uses and
 * copies stored values into them. While the form is open, checked-change and click handlers toggle
 * dependent cards, and dropdown item clicks record positions in the last*SelectedIndex fields. The
 * host calls saveItem, which runs one saveOrUpdate method: it validates fields in order, stops at
 * the first error, builds the record through buildKnxControl, adds type-specific settings and
 * hands it to saveToDB. The group address style read in setupElements governs every parse, format
 * and validation of addresses.
 */
package com.pelvotec.easyknx.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.pelvotec.easyknx.R;
import com.pelvotec.easyknx.adapter.ModesAdapter;
import com.pelvotec.easyknx.adapter.RecyclerViewIconsAdapter;
import com.pelvotec.easyknx.config.Constants;
import com.pelvotec.easyknx.connections.model.GroupAddressStyle;
import com.pelvotec.easyknx.connections.support.Convert;
import com.pelvotec.easyknx.connections.support.IpUtils;
import com.pelvotec.easyknx.connections.support.KnxUtils;
import com.pelvotec.easyknx.connections.support.UISupport;
import com.pelvotec.easyknx.database.DataBaseHelper;
import com.pelvotec.easyknx.helpers.AnalyticsHelper;
import com.pelvotec.easyknx.helpers.AutoCompleteAdapter;
import com.pelvotec.easyknx.helpers.ClearErrorTextHelper;
import com.pelvotec.easyknx.helpers.ItemOffsetDecoration;
import com.pelvotec.easyknx.helpers.TextInputLayoutClearButton;
import com.pelvotec.easyknx.helpers.Utils;
import com.pelvotec.easyknx.models.Icon;
import com.pelvotec.easyknx.models.KNXControl;
import com.pelvotec.easyknx.models.KNXControl.ControlType;
import com.pelvotec.easyknx.models.KNXControl.EightBitsControlConfig;
import com.pelvotec.easyknx.models.KNXControl.EightBitsIndicatorConfig;
import com.pelvotec.easyknx.models.KNXControl.KNXType;
import com.pelvotec.easyknx.models.KNXControl.KNXUnit;
import com.pelvotec.easyknx.models.KNXControl.OneBitControlConfig;
import com.pelvotec.easyknx.models.KNXControl.OneBitIndicatorConfig;
import com.pelvotec.easyknx.models.KNXControl.PulseControlConfig;
import com.pelvotec.easyknx.models.KNXControl.SixTeenBitsControlConfig;
import com.pelvotec.easyknx.models.KNXControl.SixTeenBitsIndicatorConfig;
import com.pelvotec.easyknx.models.KNXControl.ThirtyTwoBitsControlConfig;
import com.pelvotec.easyknx.models.KNXControl.ThirtyTwoBitsIndicatorConfig;
import com.pelvotec.easyknx.models.ModeControl;
import com.pelvotec.easyknx.security.CustomDialogFragmentAction;

import io.realm.RealmList;

import java.util.LinkedList;
import java.util.List;

/**
 * This fragment creates or edits a KNX control/indicator.
 * Activities that contain this fragment must implement the
 * {@link FragmentKnxControl.OnKnxControlInteractionListener} interface
 * to handle interaction events.
 */
public class FragmentKnxControl extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Bundle keys shared by newInstance and onCreate. Both sides must use the same constants, or
     * onCreate reads back the defaults: null strings and ordinal 0.
     */
    private static final String ROOM_ID = "ROOM_ID";
    private static final String CONTROL_ID = "CONTROL_ID";
    private static final String KNX_CONTROL_TYPE = "KNX_CONTROL_TYPE";
    /**
     * Room id from the arguments. It is only passed to the KNXControl constructor when a new
     * record is built, so editing never moves a control to another room.
     */
    private String roomId;
    /**
     * Host activity, set in onAttach and cleared in onDetach. onSaveNewControl and onUpdateTitle
     * check it for null, so calls made while detached do nothing.
     */
    private OnKnxControlInteractionListener mListener;

    private ExtendedFloatingActionButton addNewMode;

    private TextView controlText;
    private TextInputLayout controlNameLabel;
    private TextInputEditText controlNameValue;
    private TextInputLayout groupAddressLabel;
    private TextInputEditText groupAddressValue;

    /**
     * Its checked state decides in configControlStatusForwardingAndForceFeedback whether status
     * forwarding is saved. Its listener shows or hides the feedback address field and the force
     * feedback row.
     */
    private SwitchCompat valueFeedbackSwitch;
    private MaterialCardView valueFeedbackCard;
    private TextInputLayout groupAddressFeedbackLabel;
    private TextInputEditText groupAddressFeedbackValue;

    private MaterialCardView temperatureCard;
    private TextView temperatureText;
    private RadioButton celcius;
    private RadioButton fahrenheit;
    private RadioButton kelvin;

    private TextInputLayout shiftValueLabel;
    /**
     * Picker for the shift value list of the current type. The chosen position lives in
     * lastShiftValueSelectedIndex, not in the text.
     */
    private AutoCompleteTextView shiftValueValue;
    private TextView shiftValueText;
    private MaterialCardView shiftValueCard;

    private TextInputLayout pulseLengthLabel;
    /**
     * Picker over Constants.PULSE_LENGTH_VALUES. It stays disabled while a pulse control is in
     * value mode and is enabled for flank and pulse modes.
     */
    private AutoCompleteTextView pulseLengthValue;
    private TextView pulseLengthMessage;
    private MaterialCardView pulseLengthCard;

    private TextView dataTypeText;
    private TextView dataTypeTextExplanation;
    /**
     * One card serves two uses. For numeric types its three radio buttons mean unsigned, signed
     * and float, saved as codes 0, 1 and 2. For pulse controls the same buttons are relabelled
     * Value, Flank and Pulse and keep the same codes.
     */
    private MaterialCardView unsignedSignedFloatCard;
    private RadioButton typeUnsigned;
    private RadioButton typeSigned;
    private RadioButton typeFloat;

    private MaterialCardView controlTextCard;
    private TextInputLayout firstTextLabel;
    private TextInputEditText firstTextValue;
    private TextInputLayout secondTextLabel;
    private TextInputEditText secondTextValue;
    private TextView controlTextMessage;

    private TextView controlTypeText;
    private MaterialCardView controlTypeCard;
    private RadioButton typeSlider;
    private RadioButton typeNumeric;

    private MaterialCardView dimmerCard;
    private TextView dimmerText;
    private AutoCompleteTextView dimmerValue;

    /**
     * Force feedback row. It is shown only while value feedback is on, and its picker holds a
     * delay in seconds from 2 to 60.
     */
    private RelativeLayout forcefeedbackLayout;
    private SwitchCompat forceFeedbackSwitch;
    private TextView forceFeedbackText;
    private TextInputLayout forcefeedbackValueLabel;
    private AutoCompleteTextView forceFeedbackValue;

    private MaterialCardView sceneNumberCard;
    /**
     * Scene picker whose positions 0 to 63 hold the texts "1" to "64".
     */
    private AutoCompleteTextView sceneValue;

    private MaterialCardView learnCard;
    private TextView learnText;
    /**
     * The scene learn switch. Its state is stored in the record's inverted flag.
     */
    private SwitchCompat learnValue;

    private TextView favoriteText;
    private SwitchCompat favoriteValue;
    private TextView favoriteMessage;

    private MaterialCardView invertValueCard;
    /**
     * Switch stored as the record's inverted flag. The shutter form relabels it as invert sense
     * and the text forms relabel it as an encoding switch.
     */
    private SwitchCompat invertValueValue;
    private TextView invertValueText;
    private TextView invertMessage;

    private MaterialCardView representationCard;
    /**
     * When this switch is on, the representation text must not be empty (see
     * isInvalidRepresentationValue). When it is off, an empty string is saved.
     */
    private SwitchCompat representationEnabled;
    private TextInputLayout representationLabel;
    private TextInputEditText representationValue;

    private TextInputLayout digitValueLabel;
    /**
     * Digit picker over Constants.MAX_DIGITS. Its position lives in lastDigitSelectedIndex, which
     * defaults to 2.
     */
    private AutoCompleteTextView digitValue;
    private TextView digitTextExplanation;

    /**
     * Second address card, shown only for shutters. It holds the stop and step address, which is
     * saved as the status forwarding address.
     */
    private MaterialCardView secondGroupAddressLayout;
    private TextInputLayout secondGroupAddressLabel;
    private TextInputEditText secondGroupAddressValue;

    /**
     * Shutter orientation. The saved config is "0" when upDown is checked and "1" otherwise.
     */
    private RadioButton upDown;
    private RadioButton leftRight;
    private MaterialCardView upDownLeftRightCard;

    /**
     * HVAC mode switches. They map by position to HVACModes: automatic to 0, comfort to 1, standby
     * to 2, economy to 3 and protection to 4.
     */
    private SwitchCompat protectionValue;
    private SwitchCompat economyValue;
    private SwitchCompat comfortValue;
    private SwitchCompat automaticValue;
    private SwitchCompat standbyValue;
    private MaterialCardView hvacCard;
    private RecyclerView modesRecyclerView;
    private MaterialCardView modesCard;
    private TextView modesList;

    // Icons data
    private String currentIconSelectedName = "";
    /**
     * Five ModeControl entries in the fixed order automatic, comfort, standby, economy,
     * protection. buildHVACModels creates them, and setupHVACControlCard replaces them with the
     * stored list when editing. Setup and save code index them 0 to 4, so any list placed here
     * must hold at least five entries in that order.
     */
    private List<ModeControl> HVACModes;
    /**
     * Created only in setupModesCard, which runs only for the generic mode types. addItem and the
     * mode-list checks dereference it, and they are reached only from those types.
     */
    private ModesAdapter modesAdapter;
    /**
     * Index of the selected icon in Constants.CONTROLS_ICONS. buildIconsData sets it and
     * setupIconsRecylerView uses it for the first scroll.
     */
    private int currentIconSelectedPosition = 0;
    private RecyclerView iconsRecyclerView;
    private RecyclerViewIconsAdapter recyclerViewIconsAdapter;

    /**
     * Record loaded in onCreate when a control id was given; null means the form creates a new
     * record. Every config and save method branches on this null check, and buildKnxControl
     * updates this same object when editing.
     */
    private KNXControl currentKnxControl;
    /**
     * Type taken from the argument ordinal. It is null only when the fragment has no arguments,
     * and then configView and saveItem skip their switches, so the form stays empty and nothing is
     * saved.
     */
    private KNXControl.KNXControlType knxControlType;

    // Data
    private final LinkedList<String> SCENE_NUMBER_VALUES = new LinkedList<>();
    /**
     * The pickers report only positions, through their item click listeners, so each position is
     * kept here and saved as an index. The dimmer starts at 3 to match the default in
     * configureDimmerRepresentationValues.
     */
    private int lastDimmerValueSelectedIndex =3;
    private int lastShiftValueSelectedIndex =0;
    private int lastSceneControlSelectedIndex = 0;
    private int lastDigitSelectedIndex = 0;
    private int lastPulseLengthSelectedIndex = 0;

    /**
     * Ordinal of GroupAddressStyle. It is read in setupElements before configView runs, because
     * configView formats stored addresses through getGroupAddressFromInt, which branches on it.
     */
    private int userGroupAddressStyle;

    /**
     * The framework re-creates fragments through this no-argument constructor, so all input must
     * travel in the Bundle built by newInstance.
     */
    public FragmentKnxControl() {
    }

    /**
     * Pass a null controlId to create a record and a stored id to edit one. knxControlType must be
     * an ordinal of KNXControl.KNXControlType, because onCreate indexes values() with it.
     */
    public static FragmentKnxControl newInstance(String roomId, String controlId, int knxControlType) {
        FragmentKnxControl fragmentKnxControl = new FragmentKnxControl();
        Bundle args = new Bundle();
        args.putString(ROOM_ID, roomId);
        args.putString(CONTROL_ID, controlId);
        args.putInt(KNX_CONTROL_TYPE, knxControlType);
        fragmentKnxControl.setArguments(args);
        return fragmentKnxControl;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, roomId, knxControlType and currentKnxControl all stay null.
        if (getArguments() != null) {
            roomId = getArguments().getString(ROOM_ID);
            String controlId = getArguments().getString(CONTROL_ID);
            // A missing key reads as 0, the first enum constant. An ordinal outside the values()
            // range throws ArrayIndexOutOfBoundsException.
            int knxControlTypeOrdinal = getArguments().getInt(KNX_CONTROL_TYPE, 0);
            knxControlType = KNXControl.KNXControlType.values()[knxControlTypeOrdinal];

            // The fifteen listed types get the new-control title and every other type gets the
            // new-indicator title. onAttach has already run at this point, so mListener is set and
            // the title reaches the host.
            switch (knxControlType) {
                case OneBitControl:
                case EightBitsControl:
                case SixteenBitsControl:
                case ThirtyTwoBitsControl:
                case TemperatureControl:
                case PercentControl:
                case AngleControl:
                case ShutterControl:
                case RGBControl:
                case DimmingControl:
                case SceneControl:
                case PulseControl:
                case GenericModeControl:
                case HVACModeControl:
                case TextControl:
                    onUpdateTitle(R.string.NewControl);
                    break;
                default:
                    onUpdateTitle(R.string.NewIndicator);
                    break;
            }

            // Means we are editing an existing control
            if (controlId != null) {
                // When editing, the edit titles replace the titles chosen above. The same split of
                // fifteen control types against indicators applies.
                switch (knxControlType) {
                    case OneBitControl:
                    case EightBitsControl:
                    case SixteenBitsControl:
                    case ThirtyTwoBitsControl:
                    case TemperatureControl:
                    case PercentControl:
                    case AngleControl:
                    case ShutterControl:
                    case RGBControl:
                    case DimmingControl:
                    case SceneControl:
                    case PulseControl:
                    case GenericModeControl:
                    case HVACModeControl:
                    case TextControl:
                        onUpdateTitle(R.string.EditControl);
                        break;
                    default:
                        onUpdateTitle(R.string.EditIndicator);
                        break;
                }
                // All config methods read the record from here. If the lookup yields null, every
                // null check treats the form as a new record.
                currentKnxControl = DataBaseHelper.getInstance().getKnxControlById(controlId);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the framework attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_knx_control, container, false);
        // setupUI runs before the view is returned, so every widget field is bound before onResume
        // or any listener can use it.
        setupUI(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs each time the fragment returns to the foreground. It clears focus from all text
        // fields and hides the keyboard, so no field opens with the soft keyboard up.
        clearEditTextFocus();
    }

    /**
     * Called only from saveToDB, after the record has been written and favorites sorted.
     */
    private void onSaveNewControl() {
        if (mListener != null) {
            mListener.onSaveNewControl();
        }
    }

    /**
     * Forwards a string resource id to the host. It is used only from onCreate.
     */
    private void onUpdateTitle(int title) {
        if (mListener != null) {
            mListener.onUpdateTitle(title);
        }
    }

    /**
     * The host must implement OnKnxControlInteractionListener; any other context fails with a
     * RuntimeException at attach time.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof OnKnxControlInteractionListener) {
            mListener = (OnKnxControlInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnKnxControlInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, the null checks in onSaveNewControl and onUpdateTitle turn host callbacks
        // into no-ops.
        mListener = null;
    }

    /**
     * Shared listener for the switches and radio buttons registered in setupElements and the
     * config methods. Radio buttons fire on both check and uncheck, so their branches act only
     * when isChecked is true and run once per selection; switches pass their state through.
     * Programmatic setChecked calls that change state also land here, and the config methods rely
     * on that to reveal dependent cards.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();
        if (id == R.id.value_feedback) {
            showValueFeedback(isChecked);
        } else if (id == R.id.type_unsigned) {
            if (isChecked) {
                showValueUnsignedSignedFloat(0);
            }
        } else if (id == R.id.type_signed) {
            if (isChecked) {
                showValueUnsignedSignedFloat(1);
            }
        } else if (id == R.id.type_float) {
            if (isChecked) {
                showValueUnsignedSignedFloat(2);
            }
        } else if (id == R.id.celcius) {
            if (isChecked) {
                showTempValues(0);
            }
        } else if (id == R.id.fahrenheit) {
            if (isChecked) {
                showTempValues(1);
            }
        } else if (id == R.id.kelvin) {
            if (isChecked) {
                showTempValues(2);
            }
        } else if (id == R.id.force_feedback) {
            // The force feedback value picker follows the switch directly in both directions.
            showForcefeedback(isChecked);
        } else if (id == R.id.representation_enabled) {
            showIndicatorRepresentation(isChecked);
        } else if (id == R.id.up_down) {
            updateUpDown();
        } else if (id == R.id.left_right) {
            updateLeftRight();
        }
    }

    /**
     * Slider and numeric are handled as clicks, so each branch unchecks the other button itself.
     * Slider hides the shift values and the representation card, which also clears any
     * representation; numeric shows both. Programmatic setChecked on these buttons does not reach
     * this method.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.type_slider) {
            showShiftValues(false);
            showRepresentationCard(false);
            typeNumeric.setChecked(false);
        } else if (id == R.id.type_numeric) {
            showShiftValues(true);
            showRepresentationCard(true);
            typeSlider.setChecked(false);
        } else if (id == R.id.add_new_mode) {
            // Appends a mode row. The cap of 30 is checked in addItem.
            addItem();
        }
    }

    /*
     * Set Controller Up
     */
    private void setupUI(View view) {
        // The order matters. setupElements binds widgets and reads the address style. configView
        // fills fields and may set currentIconSelectedName. updateGroupAddressStyle sets the
        // helper texts. The icon list comes last because buildIconsData needs the final icon name.
        setupElements(view);
        configView();
        updateGroupAddressStyle();
        setupIconsRecylerView(view);
    }

    /**
     * Binds every widget and hides every optional card, so each config method only has to reveal
     * what its type uses. Listeners attached here are already active when configView runs, so
     * setChecked calls there trigger the matching card toggles.
     */
    private void setupElements(@NonNull View view) {
        controlText = view.findViewById(R.id.control_text);

        controlNameLabel = view.findViewById(R.id.control_name_label);
        controlNameValue = view.findViewById(R.id.control_name_value);
        configureEditText(controlNameLabel, controlNameValue);

        groupAddressLabel = view.findViewById(R.id.group_address_label);
        groupAddressValue = view.findViewById(R.id.group_address_value);
        configureEditText(groupAddressLabel, groupAddressValue);
        // Read once per view creation. A style change made elsewhere while the form is open is not
        // picked up until the view is built again.
        userGroupAddressStyle = UISupport.getInstance().getGroupAddressStyle();

        secondGroupAddressLayout = view.findViewById(R.id.second_group_address_layout);
        // Shown again only by configShutterControl.
        secondGroupAddressLayout.setVisibility(View.GONE);
        secondGroupAddressLabel = view.findViewById(R.id.second_group_address_label);
        secondGroupAddressValue = view.findViewById(R.id.second_group_address_value);
        configureEditText(secondGroupAddressLabel, secondGroupAddressValue);

        temperatureCard = view.findViewById(R.id.temperature_card);
        temperatureCard.setVisibility(View.GONE);
        temperatureText = view.findViewById(R.id.temperature_text);
        temperatureText.setVisibility(View.GONE);
        celcius = view.findViewById(R.id.celcius);
        fahrenheit = view.findViewById(R.id.fahrenheit);
        kelvin = view.findViewById(R.id.kelvin);

        valueFeedbackCard = view.findViewById(R.id.value_feedback_card);
        valueFeedbackCard.setVisibility(View.GONE);
        valueFeedbackSwitch = view.findViewById(R.id.value_feedback);
        valueFeedbackSwitch.setOnCheckedChangeListener(this);
        groupAddressFeedbackLabel = view.findViewById(R.id.group_address_feedback_label);
        groupAddressFeedbackValue = view.findViewById(R.id.group_address_feedback_value);
        configureEditText(groupAddressFeedbackLabel, groupAddressFeedbackValue);
        // The feedback address field stays hidden until value feedback is switched on.
        groupAddressFeedbackLabel.setVisibility(View.GONE);

        shiftValueCard = view.findViewById(R.id.shift_value_card);
        shiftValueCard.setVisibility(View.GONE);
        shiftValueLabel = view.findViewById(R.id.shift_value_label);
        shiftValueLabel.setVisibility(View.GONE);
        shiftValueValue = view.findViewById(R.id.shift_value_value);
        // TYPE_NULL together with a null key listener turns the field into a list-only picker.
        // Nothing can be typed, so its text is always an adapter entry or a default set by code.
        shiftValueValue.setInputType(InputType.TYPE_NULL);
        shiftValueValue.setKeyListener(null);
        // Focusing a picker clears focus from every text field and hides the keyboard, so the
        // keyboard does not stay up behind the dropdown.
        shiftValueValue.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                clearEditTextFocus();
            }
        });
        shiftValueText = view.findViewById(R.id.shift_value_text);
        shiftValueText.setVisibility(View.GONE);

        dataTypeText = view.findViewById(R.id.data_type_text);
        dataTypeText.setVisibility(View.GONE);
        dataTypeTextExplanation = view.findViewById(R.id.data_type_text_explanation);
        dataTypeTextExplanation.setVisibility(View.GONE);

        unsignedSignedFloatCard = view.findViewById(R.id.unsigned_signed_float_card);
        unsignedSignedFloatCard.setVisibility(View.GONE);
        typeUnsigned = view.findViewById(R.id.type_unsigned);
        typeUnsigned.setOnCheckedChangeListener(this);
        typeSigned = view.findViewById(R.id.type_signed);
        typeSigned.setOnCheckedChangeListener(this);
        typeFloat = view.findViewById(R.id.type_float);
        typeFloat.setOnCheckedChangeListener(this);

        controlTextCard = view.findViewById(R.id.control_text_card);
        controlTextCard.setVisibility(View.GONE);
        firstTextLabel = view.findViewById(R.id.first_text_label);
        firstTextValue = view.findViewById(R.id.first_text_value);
        configureEditText(firstTextLabel, firstTextValue);
        secondTextLabel = view.findViewById(R.id.second_text_label);
        secondTextValue = view.findViewById(R.id.second_text_value);
        configureEditText(secondTextLabel, secondTextValue);
        controlTextMessage = view.findViewById(R.id.control_text_message);

        invertValueCard = view.findViewById(R.id.invert_value_card);
        invertValueCard.setVisibility(View.GONE);
        invertValueValue = view.findViewById(R.id.invert_value_value);
        invertValueText = view.findViewById(R.id.invert_value_text);
        invertMessage = view.findViewById(R.id.invert_message);

        controlTypeText = view.findViewById(R.id.control_type_text);
        controlTypeText.setVisibility(View.GONE);
        controlTypeCard = view.findViewById(R.id.control_type_card);
        controlTypeCard.setVisibility(View.GONE);
        typeSlider = view.findViewById(R.id.type_slider);
        typeSlider.setOnClickListener(this);
        typeNumeric = view.findViewById(R.id.type_numeric);
        typeNumeric.setOnClickListener(this);

        dimmerCard = view.findViewById(R.id.dimmer_card);
        dimmerCard.setVisibility(View.GONE);
        dimmerValue = view.findViewById(R.id.dimmer_values);
        dimmerValue.setInputType(InputType.TYPE_NULL);
        dimmerValue.setKeyListener(null);
        dimmerValue.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                clearEditTextFocus();
            }
        });
        dimmerText = view.findViewById(R.id.dimmer_text);
        dimmerText.setVisibility(View.GONE);

        forcefeedbackLayout = view.findViewById(R.id.force_feedback_layout);
        forcefeedbackLayout.setVisibility(View.GONE);
        forceFeedbackSwitch = view.findViewById(R.id.force_feedback);
        forceFeedbackSwitch.setOnCheckedChangeListener(this);
        forcefeedbackValueLabel = view.findViewById(R.id.force_feedback_label);
        forcefeedbackValueLabel.setVisibility(View.GONE);
        forceFeedbackText = view.findViewById(R.id.force_feedback_text);
        forceFeedbackValue = view.findViewById(R.id.force_feedback_value);
        // Fills the force feedback list and its default text before the field becomes a picker.
        // This does nothing when no activity is attached.
        setupForceFeedbackLabel();
        forceFeedbackValue.setInputType(InputType.TYPE_NULL);
        forceFeedbackValue.setKeyListener(null);
        forceFeedbackValue.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                clearEditTextFocus();
            }
        });

        sceneNumberCard = view.findViewById(R.id.scene_number_card);
        sceneNumberCard.setVisibility(View.GONE);
        sceneValue = view.findViewById(R.id.scene_value);
        sceneValue.setInputType(InputType.TYPE_NULL);
        sceneValue.setKeyListener(null);
        sceneValue.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                clearEditTextFocus();
            }
        });

        learnCard = view.findViewById(R.id.learn_card);
        learnValue = view.findViewById(R.id.learn_value);
        learnCard.setVisibility(View.GONE);
        learnText = view.findViewById(R.id.learn_text);
        learnText.setVisibility(View.GONE);

        favoriteText = view.findViewById(R.id.favorite_text);
        favoriteValue = view.findViewById(R.id.favorite_value);
        favoriteMessage = view.findViewById(R.id.favorite_message);

        representationCard = view.findViewById(R.id.representation_card);
        representationCard.setVisibility(View.GONE);
        representationEnabled = view.findViewById(R.id.representation_enabled);
        representationEnabled.setOnCheckedChangeListener(this);
        representationLabel = view.findViewById(R.id.representation_label);
        representationValue = view.findViewById(R.id.representation_value);
        configureEditText(representationLabel, representationValue);
        representationLabel.setVisibility(View.GONE);

        digitValueLabel = view.findViewById(R.id.digit_value_label);
        digitValue = view.findViewById(R.id.digit_value_value);
        digitValue.setInputType(InputType.TYPE_NULL);
        digitValue.setKeyListener(null);
        digitValue.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                clearEditTextFocus();
            }
        });
        digitTextExplanation = view.findViewById(R.id.digit_text_explanation);
        // Hides the digit picker and resets lastDigitSelectedIndex to 2 and its text.
        // setupDigitsLabel may later load a stored index.
        showDigits(false);

        pulseLengthCard = view.findViewById(R.id.pulse_length_card);
        pulseLengthValue = view.findViewById(R.id.pulse_length_value);
        pulseLengthMessage = view.findViewById(R.id.pulse_length_message);
        pulseLengthLabel = view.findViewById(R.id.pulse_length_label);
        pulseLengthValue.setInputType(InputType.TYPE_NULL);
        pulseLengthValue.setKeyListener(null);
        pulseLengthValue.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                clearEditTextFocus();
            }
        });
        // Shown only by configPulseControl.
        pulseLengthCard.setVisibility(View.GONE);

        modesCard = view.findViewById(R.id.modes_card);
        modesCard.setVisibility(View.GONE);
        modesRecyclerView = view.findViewById(R.id.modes_recycler_view);
        addNewMode = view.findViewById(R.id.add_new_mode);
        modesList = view.findViewById(R.id.modes_list);
        // The list heading is shown by setupModesCard and setupHVACControlCard.
        modesList.setVisibility(View.GONE);

        hvacCard = view.findViewById(R.id.hvac_card);
        hvacCard.setVisibility(View.GONE);
        automaticValue = view.findViewById(R.id.automatic_value);
        comfortValue = view.findViewById(R.id.comfort_value);
        standbyValue = view.findViewById(R.id.standby_value);
        economyValue = view.findViewById(R.id.economy_value);
        protectionValue = view.findViewById(R.id.protection_value);

        upDownLeftRightCard = view.findViewById(R.id.up_down_left_right_card);
        upDownLeftRightCard.setVisibility(View.GONE);
        upDown = view.findViewById(R.id.up_down);
        leftRight = view.findViewById(R.id.left_right);
    }

    /**
     * Attaches a ClearErrorTextHelper as text watcher and a TextInputLayoutClearButton as focus
     * listener, both built around the layout. setOnFocusChangeListener replaces any earlier focus
     * listener, which is why this helper is used only on text inputs and never on the pickers.
     */
    private void configureEditText(TextInputLayout textInputLayout, TextInputEditText textInputEditText) {
        textInputEditText.addTextChangedListener(new ClearErrorTextHelper(textInputLayout));
        textInputEditText.setOnFocusChangeListener(new TextInputLayoutClearButton(textInputLayout));
    }

    /**
     * Covers the seven text inputs and leaves the pickers alone. It is called from onResume, from
     * picker focus, from showValueFeedback and from showDigits, and hides the keyboard only while
     * an activity is attached.
     */
    private void clearEditTextFocus() {
        clearEditTextFocus(controlNameLabel, controlNameValue);
        clearEditTextFocus(groupAddressLabel, groupAddressValue);
        clearEditTextFocus(secondGroupAddressLabel, secondGroupAddressValue);
        clearEditTextFocus(groupAddressFeedbackLabel, groupAddressFeedbackValue);
        clearEditTextFocus(representationLabel, representationValue);
        clearEditTextFocus(firstTextLabel, firstTextValue);
        clearEditTextFocus(secondTextLabel, secondTextValue);
        if (getActivity() != null) {
            Utils.hideKeyboard(getActivity());
        }
    }

    /**
     * Focus is cleared first, and the end icon is hidden only when it is currently visible.
     */
    private void clearEditTextFocus(TextInputLayout textInputLayout, TextInputEditText textInputEditText) {
        textInputEditText.clearFocus();
        if (textInputLayout.isEndIconVisible()) {
            textInputLayout.setEndIconVisible(false);
        }
    }

    /**
     * Dispatches on the type. A null type or any type not listed leaves every optional card hidden
     * from setupElements.
     */
    private void configView() {
        // config the layout on base the knx control type
        if (knxControlType != null) {
            switch (knxControlType) {
                case OneBitControl:
                    configOneBitGenericControl();
                    break;
                case EightBitsControl:
                    configEightBitsGenericControl();
                    break;
                case SixteenBitsControl:
                    configSixTeenBitsGenericControl();
                    break;
                case ThirtyTwoBitsControl:
                    configThirtyTwoBitsControl();
                    break;
                case TemperatureControl:
                    configTemperatureControl();
                    break;
                case PercentControl:
                    configPercentControl();
                    break;
                case AngleControl:
                    configAngleControl();
                    break;
                case ShutterControl:
                    configShutterControl();
                    break;
                case RGBControl:
                    configRGBControl();
                    break;
                case DimmingControl:
                    configDimmingControl();
                    break;
                case SceneControl:
                    configSceneControl();
                    break;
                case PulseControl:
                    configPulseControl();
                    break;
                case GenericModeControl:
                    configGenericModeControl();
                    break;
                case HVACModeControl:
                    configHVACModeControl();
                    break;
                case TextControl:
                    configTextControl();
                    break;
                case OneBitIndicator:
                    configOneBitGenericIndicator();
                    break;
                case EightBitsIndicator:
                    configEightBitsGenericIndicator();
                    break;
                case SixteenBitsIndicator:
                    configSixTeenBitsGenericIndicator();
                    break;
                case ThirtyTwoBitsIndicator:
                    configThirtyTwoBitsGenericIndicator();
                    break;
                case TemperatureIndicator:
                    configTemperatureIndicator();
                    break;
                case PercentIndicator:
                    configPercentIndicator();
                    break;
                case AngleIndicator:
                    configAngleIndicator();
                    break;
                case GenericModeIndicator:
                    configGenericModeIndicator();
                    break;
                case HVACModeIndicator:
                    configHVACModeIndicator();
                    break;
                case RGBIndicator:
                    configRGBIndicator();
                    break;
                case TextIndicator:
                    configTextIndicator();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows the feedback, text and invert cards, with value feedback collapsed by default. When
     * editing, it copies the name, address, feedback settings, button texts, icon, invert and
     * favorite flags from the stored record.
     */
    private void configOneBitGenericControl() {
        controlText.setText(R.string.OneBitGenericControl);
        controlNameLabel.setHelperText(getString(R.string.PlaceholderEGMainLightName));

        valueFeedbackCard.setVisibility(View.VISIBLE);

        controlTextCard.setVisibility(View.VISIBLE);

        invertValueCard.setVisibility(View.VISIBLE);

        // Collapses the feedback address and force feedback for a new record. A stored record
        // re-opens them below through the switch listener.
        showValueFeedback(false);
        controlTextCard.setVisibility(View.VISIBLE);

        firstTextLabel.setHint(getString(R.string.LeftButtonRepresentation));
        firstTextLabel.setHelperText(getString(R.string.PlaceholderLeftButtonName));

        secondTextLabel.setHint(getString(R.string.RightButtonRepresentation));
        secondTextLabel.setHelperText(getString(R.string.PlaceholderRightButtonName));

        controlTextMessage.setText(R.string.ControlRepresentationMessage);

        if (currentKnxControl != null) {
            controlNameValue.setText(currentKnxControl.getName());
            // The address is formatted in the user's current style, which setupElements has
            // already read.
            groupAddressValue.setText(getGroupAddressFromInt(currentKnxControl.getGroupAddress()));
            if (currentKnxControl.isStatusForwarding()) {
                // The switch changes from off to on, so onCheckedChanged calls
                // showValueFeedback(true) and the address field appears without a direct call.
                valueFeedbackSwitch.setChecked(true);
                groupAddressFeedbackValue.setText(getGroupAddressFromInt(currentKnxControl.getStatusForwardingGroupAddress()));
            }
            if (currentKnxControl.isForceFeedbackRequest()) {
                // The listener reveals the delay picker. Its text is the stored delay plus 2; for
                // example, a stored delay of 8 shows "10".
                forceFeedbackSwitch.setChecked(true);
                forceFeedbackValue.setText(String.valueOf(currentKnxControl.getForceFeedbackRequestDelay() + 2));
            }
            // The left and right button texts come from the stored one-bit config.
            OneBitControlConfig config = currentKnxControl.getOneBitControlConfig();
            firstTextValue.setText(config.getLeftButtonRepresentation());
            secondTextValue.setText(config.getRightButtonRepresentation());
            currentIconSelectedName = currentKnxControl.getIcon();
            invertValueValue.setChecked(currentKnxControl.isInverted());
            favoriteValue.setChecked(currentKnxControl.isFavorite());
            setupFavorite();
        }

        setupFavorite();

        // The analytics event name tells a new record apart from an edit.
        if (currentKnxControl == null) {
            AnalyticsHelper.getInstance().logEvent("navigate_to_new_1_bit_control");
        } else {
            AnalyticsHelper.getInstance().logEvent("navigate_to_edit_1_bit_control");
        }
    }

    /**
     * Built from the shared helpers. setupControlType defaults to slider for new records, and
     * configShiftValues starts at index 0, keeping the shift values hidden until numeric is
     * chosen.
     */
    private void configEightBitsGenericControl() {
        controlText.setText(R.string.EightBitsGenericControl);
        controlNameLabel.setHelperText(getString(R.string.PlaceholderEightBitsName));
        setupName();
        setupGroupAddress();
        setupFeedBackGroupAddress();
        // The eight-bit form hides the float option (see setupDataTypeCard), so only unsigned and
        // signed can be chosen.
        setupDataTypeCard();
        setupControlType();
        setupRepresentationCard();
        configShiftValues(Constants.GENERIC_EIGHT_BITS_SHIFT_VALUES, 0);
        setupFavorite();
        setupIcon();

        if (currentKnxControl == null) {
            AnalyticsHelper.getInstance().logEvent("navigate_to_new_8_bits_control");
        } else {
            AnalyticsHelper.getInstance().logEvent("navigate_to_edit_8_bits_control");
        }
    }

    /**
     * setupDataTypeCard runs before setupDigitsLabel. Checking a data type radio can call
     * showDigits(false), which resets the digit index to 2, and the later call then loads the
     * stored index.
     */
    private void configSixTeenBitsGenericControl() {
        controlText.setText(R.string.SixTeenBitsGenericControl);
        controlNameLabel.setHelperText(getString(R.string.PlaceholderSixteenBitsName));
        setupName();
        setupGroupAddress();
        setupFeedBackGroupAddress();
        setupDataTypeCard();
        setupDigitsLabel();
        setupRepresentationCard();
        // The sixteen-bit type is not one of the slider types in configShiftValues, so its shift
        // values are shown from the start.
        configShiftValues(Constants.GENERIC_SIXTEEN_BITS_SHIFT_VALUES, 0);
        setupFavorite();
        setupIcon();

        if (currentKnxControl == null) {
            AnalyticsHelper.getInstance().logEvent("navigate_to_new_16_bits_control");
        } else {
            AnalyticsHelper.getInstance().logEvent("navigate_to_edit_16_bits_control");
        }
    }

    /**
     * Same pattern as the sixteen-bit form. For thirty-two-bit types the digit picker shows with
     * every data type (see showValueUnsignedSignedFloat).
     */
    private void configThirtyTwoBitsControl() {
        controlText.setText(R.string.ThirtyTwoBitsGenericControl);
        controlNameLabel.setHelperText(getString(R.string.PlaceholderThirtyTwoBitsName));
        setupName();
        setupGroupAddress();
        setupFeedBackGroupAddress();
        setupDataTypeCard();
        setupDigitsLabel();
        setupRepresentationCard();
        configShiftValues(Constants.GENERIC_THIRTY_TWO_BITS_SHIFT_VALUES, 0);
        setupFavorite();
        setupIcon();

        if (currentKnxControl == null) {
            AnalyticsHelper.getInstance().logEvent("navigate_to_new_32_bits_control");
        } else {
            AnalyticsHelper.getInstance().logEvent("navigate_to_edit_32_bits_control");
        }
    }

    /**
     * The add button listener is registered only here and in configGenericModeIndicator, so only
     * the mode forms can add rows.
     */
    private void configGenericModeControl() {
        addNewMode.setOnClickListener(this);
        controlText.setText(getResources().getString(R.string.ModeGenericControl) + " (" + getResources().getString(R.string.EightBits) + ")");
        controlNameLabel.setHelperText(getString(R.string.PlaceholderModeName));

        setupName();
        setupGroupAddress();
        setupFeedBackGroupAddress();
        setupModesCard();
        setupFavorite();
        setupIcon();

        // Drop the focus from the name field shortly after setup and hide the keyboard
        if (currentKnxControl != null) {
            // A no-argument Handler binds to the calling thread's looper, here the main thread, so
            // the delayed block runs on the UI thread 100 ms later, and only when editing.
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                controlNameValue.requestFocus();
                clearEditTextFocus(controlNameLabel, controlNameValue);
                if (getActivity() != null) {
                    Utils.hideKeyboard(getActivity());
                }
            }, 100);
        }

        if (currentKnxControl == null) {
            AnalyticsHelper.getInstance().logEvent("navigate_to_new_mode_control");
        } else {
            AnalyticsHelper.getInstance().logEvent("navigate_to_edit_mode_control");
        }
    }

    /**
     * Indicator variant of the one-bit form. The value feedback card stays hidden, and the two
     * texts describe how the values 0 and 1 are shown.
     */
    private void configOneBitGenericIndicator() {
        controlText.setText(R.string.OneBitGenericIndicator);
        controlNameLabel.setHelperText(getString(R.string.PlaceholderEGMainLightName));

        valueFeedbackCard.setVisibility(View.GONE);

        controlTextCard.setVisibility(View.VISIBLE);

        invertValueCard.setVisibility(View.VISIBLE);
        controlTextCard.setVisibility(View.VISIBLE);

        // 0
        firstTextLabel.setHint(getString(R.string.IndicatorRepresentationZero));
        firstTextLabel.setHelperText(getString(R.string.PlaceholderZeroCaseName));
        // Both fields are limited to max_chars_input_text_indicator characters. The counter shows
        // the limit, and the LengthFilter stops longer input from being entered.
        firstTextLabel.setCounterMaxLength(getResources().getInteger(R.integer.max_chars_input_text_indicator));
        firstTextValue.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.max_chars_input_text_indicator))});
        // 1
        secondTextLabel.setVisibility(View.VISIBLE);
        secondTextLabel.setHint(getString(R.string.IndicatorRepresentationOne));
        secondTextLabel.setHelperText(getString(R.string.PlaceholderOneCaseName));
        secondTextLabel.setCounterMaxLength(getResources().getInteger(R.integer.max_chars_input_text_indicator));
        secondTextValue.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.max_chars_input_text_indicator))});

        controlTextMessage.setText(R.string.IndicatorRepresentationMessage);

        if (currentKnxControl != null) {
            controlNameValue.setText(currentKnxControl.getName());
            groupAddressValue.setText(getGroupAddressFromInt(currentKnxControl.getGroupAddress()));
            OneBitIndicatorConfig config = currentKnxControl.getOneBitIndicatorConfig();
            firstTextValue.setText(config.getIndicatorRepresentationZeroValue());
            secondTextValue.setText(config.getIndicatorRepresentationOneValue());
            currentIconSelectedName = currentKnxControl.getIcon();
            invertValueValue.setChecked(currentKnxControl.isInverted());
            favoriteValue.setChecked(currentKnxControl.isFavorite());
        }

        // The favorite texts switch to indicator wording. setupFavorite is not called here, so the
        // stored favorite flag is applied in the block above.
        setFavoriteIndicatorTexts();

        if (currentKnxControl == null) {
            AnalyticsHelper.getInstance().logEvent("navigate_to_new_1_bit_indicator");
        } else {
            AnalyticsHelper.getInstance().logEvent("navigate_to_edit_1_bit_indicator");
        }
    }

    /**
     * No feedback card and no control type card; indicators get only data type, representation,
     * favorite and icon setup.
     */
    private void configEightBitsGenericIndicator() {
        controlText.setText(R.string.EightBitsGenericIndicator);
        controlNameLabel.setHelperText(getString(R.string.PlaceholderEightBitsName));

        setupName();
        setupGroupAddress();
        setupDataTypeCard();
        setupRepresentationCard();
        setupFavorite();
        setupIcon();

        if (currentKnxControl == null) {
            AnalyticsHelper.getInstance().logEvent("navigate_to_new_8_bits_indicator");
        } else {
            AnalyticsHelper.getInstance().logEvent("navigate_to_edit_8_bits_indicator");
        }
    }

    private void configSixTeenBitsGenericIndicator() {
        controlText.setText(R.string.SixTeenBitsGenericIndicator);
        controlNameLabel.setHelperText(getString(R.string.PlaceholderSixteenBitsName));

        setupName();
        setupGroupAddress();
        setupDataTypeCard();
        setupDigitsLabel();
        setupRepresentationCard();
        setupFavorite();
        setupIcon();

        if (currentKnxControl == null) {
            AnalyticsHelper.getInstance().logEvent("navigate_to_new_16_bits_indicator");
        } else {
            AnalyticsHelper.getInstance().logEvent("navigate_to_edit_16_bits_indicator");
        }
    }

    /**
     * Same helper sequence as the sixteen-bit indicator, with the thirty-two-bit digit rules.
     */
    private void configThirtyTwoBitsGenericIndicator() {
        controlText.setText(R.string.ThirtyTwoBitsGenericIndicator);
        controlNameLabel.setHelperText(getString(R.string.PlaceholderThirtyTwoBitsName));

        setupName();
        setupGroupAddress();

        setupDataTypeCard();
        setupDigitsLabel();
        setupRepresentationCard();
        setupFavorite();
        setupIcon();

        if (currentKnxControl == null) {
            AnalyticsHelper.getInstance().logEvent("navigate_to_new_32_bits_indicator");
        } else {
            AnalyticsHelper.getInstance().logEvent("navigate_to_edit_32_bits_indicator");
        }
    }

    /**
     * The modes card is shared with the generic mode control, but there is no feedback address
     * setup here.
     */
    private void configGenericModeIndicator() {
        addNewMode.setOnClickListener(this);
        controlText.setText(getResources().getString(R.string.ModeGenericIndicator) + " (" + getResources().getString(R.string.EightBits) + ")");
        controlNameLabel.setHelperText(getString(R.string.PlaceholderModeName));
        setupName();
        setupGroupAddress();
        setupModesCard();
        setupFavorite();
        setupIcon();

        // Drop the focus from the name field shortly after setup and hide the keyboard
        if (currentKnxControl != null) {
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                controlNameValue.requestFocus();
                clearEditTextFocus(controlNameLabel, controlNameValue);
                if (getActivity() != null) {
                    Utils.hideKeyboard(getActivity());
                }
            }, 100);
        }

        if (currentKnxControl == null) {
            AnalyticsHelper.getInstance().logEvent("navigate_to_new_mode_indicator");
        } else {
            AnalyticsHelper.getInstance().logEvent("navigate_to_edit_mode_indicator");
        }
    }

    /**
     * The listeners are set before each setChecked, so even the first call passes through
     * onCheckedChanged and showTempValues keeps the three buttons exclusive.
     */
    private void configTemperatureControl() {
        controlText.setText(getResources().getString(R.string.TemperatureControl) + " (" + getResources().getString(R.string.SixteenBits) + ")");
        controlNameLabel.setHelperText(getString(R.string.PlaceholderTemperatureName));

        celcius.setOnCheckedChangeListener(this);
        celcius.setChecked(true);
        fahrenheit.setOnCheckedChangeListener(this);
        fahrenheit.setChecked(false);
        kelvin.setOnCheckedChangeListener(this);
        kelvin.setChecked(false);
        temperatureCard.setVisibility(View.VISIBLE);
        temperatureText.setVisibility(View.VISIBLE);

        valueFeedbackCard.setVisibility(View.VISIBLE);
        shiftValueLabel.setVisibility(View.VISIBLE);
        // Shows the shift values. configShiftValues keeps them visible for this type because it is
        // not one of the slider types.
        showShiftValues(true);
        // New temperature controls start at shift index 2.
        configShiftValues(Constants.TEMPERATURE_SHIFT_VALUES, 2);

        if (currentKnxControl != null) {
            controlNameValue.setText(currentKnxControl.getName());
            groupAddressValue.setText(getGroupAddressFromInt(currentKnxControl.getGroupAddress()));
            if (currentKnxControl.isStatusForwarding()) {
                valueFeedbackSwitch.setChecked(true);
                groupAddressFeedbackValue.setText(getGroupAddressFromInt(currentKnxControl.getStatusForwardingGroupAddress()));
                showValueFeedback(true);
            }
            if (currentKnxControl.isForceFeedbackRequest()) {
                forceFeedbackSwitch.setChecked(true);
                // Shows the stored delay plus 2 seconds, the inverse of getForceFeedbackIndex.
                forceFeedbackValue.setText(String.valueOf(currentKnxControl.getForceFeedbackRequestDelay() + 2));
                showShiftValues(true);
            }
            // A unit other than 0, 1 or 2 leaves Celsius checked from above.
            if (currentKnxControl.getUnit() == 0) {
                celcius.setChecked(true);
                fahrenheit.setChecked(false);
                kelvin.setChecked(false);
            } else if (1 == currentKnxControl.getUnit()) {
                celcius.setChecked(false);
                fahrenheit.setChecked(true);
                kelvin.setChecked(false);
            } else if (2 == currentKnxControl.getUnit()) {
                celcius.setChecked(false);
                fahrenheit.setChecked(false);
                kelvin.setChecked(true);
            }
            // The config must hold a decimal index into TEMPERATURE_SHIFT_VALUES; Integer.parseInt
            // throws NumberFormatException on any other text.
            shiftValueValue.setText(Constants.TEMPERATURE_SHIFT_VALUES.get(Integer.parseInt(currentKnxControl.getConfig())));
            currentIconSelectedName = currentKnxControl.getIcon();
            favoriteValue.setChecked(currentKnxControl.isFavorite());
        }

        setupFavorite();

        if (currentKnxControl == null) {
            AnalyticsHelper.getInstance().logEvent("navigate_to_new_temperature_control");
        } else {
            AnalyticsHelper.getInstance().logEvent("navigate_to_edit_temperature_control");
        }
    }

    /**
     * buildHVACModels must run before setupHVACControlCard, which reads HVACModes by index and
     * uses this default list for new records.
     */
    private void configHVACModeControl() {
        controlText.setText(getResources().getString(R.string.HVACModeControl) + " (" + getResources().getString(R.string.EightBits) + ")");
        controlNameLabel.setHelperText(getString(R.string.PlaceholderHVACName));

        setupName();
        setupGroupAddress();
        setupFeedBackGroupAddress();
        buildHVACModels();
        setupHVACControlCard();
        setupFavorite();
        setupIcon();

        if (currentKnxControl == null) {
            AnalyticsHelper.getInstance().logEvent("navigate_to_new_hvac_control");
        } else {
            AnalyticsHelper.getInstance().logEvent("navigate_to_edit_hvac_control");
        }
    }

    /**
     * configShiftValues hides the shift card for new angle controls, which start as sliders. A
     * stored numeric control shows it again.
     */
    private void configAngleControl() {
        controlText.setText(getResources().getString(R.string.AngleControl) + " (" + getResources().getString(R.string.EightBits) + ")");
        controlNameLabel.setHelperText(getString(R.string.PlaceholderAngleName));

        setupName();
        setupGroupAddress();
        setupFeedBackGroupAddress();
        setupControlType();
        setupRepresentationCard();
        configShiftValues(Constants.ANGLE_SHIFT_VALUES, 0);
        setupFavorite();
        setupIcon();

        // The label is made visible only while an activity is attached. The card around it still
        // follows configShiftValues.
        if (getActivity() != null) {
            shiftValueLabel.setVisibility(View.VISIBLE);
        }
        setupFavorite();

        if (currentKnxControl == null) {
            AnalyticsHelper.getInstance().logEvent("navigate_to_new_angle_control");
        } else {
            AnalyticsHelper.getInstance().logEvent("navigate_to_edit_angle_control");
        }
    }

    /**
     * Same layout as the angle form, using Constants.PERCENT_SHIFT_VALUES.
     */
    private void configPercentControl() {
        controlText.setText(getResources().getString(R.string.PercentControl) + " (" + getResources().getString(R.string.EightBits) + ")");
        controlNameLabel.setHelperText(getString(R.string.PlaceholderPercentName));

        setupName();
        setupGroupAddress();
        setupFeedBackGroupAddress();
        setupControlType();
        setupRepresentationCard();
        configShiftValues(Constants.PERCENT_SHIFT_VALUES, 0);
        setupFavorite();
        setupIcon();

        if (getActivity() != null) {
            shiftValueLabel.setVisibility(View.VISIBLE);
        }

        if (currentKnxControl == null) {
            AnalyticsHelper.getInstance().logEvent("navigate_to_new_percent_control");
        } else {
            AnalyticsHelper.getInstance().logEvent("navigate_to_edit_percent_control");
        }
    }

    /**
     * The data type card is reused as a mode selector: Value, Flank and Pulse map to codes 0, 1
     * and 2. The pulse length picker and a single text field for the button label are shown with
     * it.
     */
    private void configPulseControl() {
        controlText.setText(getResources().getString(R.string.PulseControl) + " (" + getResources().getString(R.string.OneBit) + ")");
        controlNameLabel.setHelperText(getString(R.string.PlaceholderPulseName));

        unsignedSignedFloatCard.setVisibility(View.VISIBLE);
        dataTypeText.setVisibility(View.VISIBLE);
        dataTypeText.setText(R.string.ControlType);
        dataTypeTextExplanation.setVisibility(View.VISIBLE);
        // Checking this button runs showValueUnsignedSignedFloat(0) and then
        // updateControlTypeText(0), which sets up the pulse length picker in value mode: disabled,
        // at index 0, with its message hidden.
        typeUnsigned.setChecked(true);
        typeUnsigned.setText(R.string.Value);
        typeSigned.setChecked(false);
        typeSigned.setText(R.string.Flank);
        typeFloat.setChecked(false);
        typeFloat.setText(R.string.Pulse);
        invertValueCard.setVisibility(View.VISIBLE);
        controlTextCard.setVisibility(View.VISIBLE);
        pulseLengthCard.setVisibility(View.VISIBLE);
        // Sets up the pulse length list and keeps the picker disabled, since value mode is
        // preselected.
        setupPulseLengthLabel();
        controlTextCard.setVisibility(View.VISIBLE);

        firstTextLabel.setHint(getString(R.string.PulseRepresentation));
        firstTextLabel.setHelperText(getString(R.string.PlaceholderPulseButtonName));
        firstTextLabel.setCounterMaxLength(getResources().getInteger(R.integer.max_chars_input_text_indicator));
        firstTextValue.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.max_chars_input_text_indicator))});

        // Only one representation text is used for pulse controls.
        secondTextLabel.setVisibility(View.GONE);

        controlTextMessage.setText(R.string.PulseRepresentationMessage);

        if (currentKnxControl != null) {
            controlNameValue.setText(currentKnxControl.getName());
            groupAddressValue.setText(getGroupAddressFromInt(currentKnxControl.getGroupAddress()));
            currentIconSelectedName = currentKnxControl.getIcon();
            PulseControlConfig config = currentKnxControl.getPulseControlConfig();
            // Each radio change re-runs setupPulseLengthLabel and resets the pulse length index to
            // 0. That is why the stored index is read after this switch.
            switch (config.getDataType()) {
                case 0:
                    typeUnsigned.setChecked(true);
                    typeSigned.setChecked(false);
                    typeFloat.setChecked(false);
                    break;
                case 1:
                    typeUnsigned.setChecked(false);
                    typeSigned.setChecked(true);
                    typeFloat.setChecked(false);
                    break;
                case 2:
                    typeUnsigned.setChecked(false);
                    typeSigned.setChecked(false);
                    typeFloat.setChecked(true);
                    break;
            }
            firstTextValue.setText(config.getRepresentation());
            invertValueValue.setChecked(currentKnxControl.isInverted());
            // For example, a stored valueIndex of 2 shows PULSE_LENGTH_VALUES entry 2, and saving
            // without a new pick keeps index 2.
            lastPulseLengthSelectedIndex = config.getValueIndex();
            pulseLengthValue.setText(String.valueOf(Constants.PULSE_LENGTH_VALUES.get(lastPulseLengthSelectedIndex)));
            favoriteValue.setChecked(currentKnxControl.isFavorite());
        }

        setupFavorite();

        if (currentKnxControl == null) {
            AnalyticsHelper.getInstance().logEvent("navigate_to_new_pulse_control");
        } else {
            AnalyticsHelper.getInstance().logEvent("navigate_to_edit_pulse_control");
        }
    }

    /**
     * The main address becomes the up and down address, and the second card carries the stop and
     * step address.
     */
    private void configShutterControl() {
        controlText.setText(getResources().getString(R.string.ShutterControl) + " (" + getResources().getString(R.string.OneBit) + ")");
        controlNameLabel.setHelperText(getString(R.string.PlaceholderShutterName));

        groupAddressLabel.setHint(getString(R.string.GroupAddressUpDown));
        secondGroupAddressLayout.setVisibility(View.VISIBLE);
        secondGroupAddressLabel.setHint(getString(R.string.GroupAddressStopStep));

        upDownLeftRightCard.setVisibility(View.VISIBLE);
        // The shutter form is the only one that registers these two buttons.
        upDown.setOnCheckedChangeListener(this);
        leftRight.setOnCheckedChangeListener(this);

        invertValueCard.setVisibility(View.VISIBLE);
        invertValueText.setText(R.string.InvertSense);
        // Invert sense starts off for new records and follows the stored flag when editing.
        invertValueValue.setChecked(false);
        invertMessage.setVisibility(View.VISIBLE);
        invertMessage.setText(R.string.InvertSenseMessage);


        if (currentKnxControl != null) {
            controlNameValue.setText(currentKnxControl.getName());
            groupAddressValue.setText(getGroupAddressFromInt(currentKnxControl.getGroupAddress()));
            // The stop and step address comes from the status forwarding field, where
            // saveOrUpdateShutterControl stores it.
            secondGroupAddressValue.setText(getGroupAddressFromInt(currentKnxControl.getStatusForwardingGroupAddress()));
            currentIconSelectedName = currentKnxControl.getIcon();
            favoriteValue.setChecked(currentKnxControl.isFavorite());
            invertValueValue.setChecked(currentKnxControl.isInverted());
            // Config "0" selects up and down, and any other non-empty config selects left and
            // right. An empty config leaves both buttons as they are.
            if (!currentKnxControl.getConfig().isEmpty()) {
                if (currentKnxControl.getConfig().equals("0")) {
                    upDown.setChecked(true);
                } else {
                    leftRight.setChecked(true);
                }
            }
        }

        setupFavorite();

        if (currentKnxControl == null) {
            AnalyticsHelper.getInstance().logEvent("navigate_to_new_shutter_control");
        } else {
            AnalyticsHelper.getInstance().logEvent("navigate_to_edit_shutter_control");
        }
    }

    /**
     * A stored record re-opens the feedback rows through the switch listeners, as in the one-bit
     * form.
     */
    private void configRGBControl() {
        controlText.setText(getResources().getString(R.string.RGBControl) + " (" + getResources().getString(R.string.TwentyFourBits) + ")");
        controlNameLabel.setHelperText(getString(R.string.PlaceholderEGMainLightName));

        valueFeedbackCard.setVisibility(View.VISIBLE);

        showValueFeedback(false);

        if (currentKnxControl != null) {
            controlNameValue.setText(currentKnxControl.getName());
            groupAddressValue.setText(getGroupAddressFromInt(currentKnxControl.getGroupAddress()));
            if (currentKnxControl.isStatusForwarding()) {
                valueFeedbackSwitch.setChecked(true);
                groupAddressFeedbackValue.setText(getGroupAddressFromInt(currentKnxControl.getStatusForwardingGroupAddress()));
            }
            if (currentKnxControl.isForceFeedbackRequest()) {
                forceFeedbackSwitch.setChecked(true);
                forceFeedbackValue.setText(String.valueOf(currentKnxControl.getForceFeedbackRequestDelay() + 2));
            }
            currentIconSelectedName = currentKnxControl.getIcon();
            favoriteValue.setChecked(currentKnxControl.isFavorite());
        }

        setupFavorite();

        if (currentKnxControl == null) {
            AnalyticsHelper.getInstance().logEvent("navigate_to_new_rgb_control");
        } else {
            AnalyticsHelper.getInstance().logEvent("navigate_to_edit_rgb_control");
        }
    }

    /**
     * Shows only the dimmer picker. The value feedback card stays hidden, and
     * saveOrUpdateDimmingControl turns status forwarding off.
     */
    private void configDimmingControl() {
        controlText.setText(getResources().getString(R.string.DimmerControl) + " (" + getResources().getString(R.string.FourBits) + ")");
        controlNameLabel.setHelperText(getString(R.string.PlaceholderEGMainLightName));
        dimmerCard.setVisibility(View.VISIBLE);
        dimmerText.setVisibility(View.VISIBLE);
        valueFeedbackCard.setVisibility(View.GONE);
        configureDimmerRepresentationValues();

        if (currentKnxControl != null) {
            controlNameValue.setText(currentKnxControl.getName());
            groupAddressValue.setText(getGroupAddressFromInt(currentKnxControl.getGroupAddress()));
            currentIconSelectedName = currentKnxControl.getIcon();
            // The config holds the dimmer index as decimal text; for example, "1" shows
            // DIMMER_USER_VALUES entry 1. Any other text throws NumberFormatException.
            lastDimmerValueSelectedIndex = Integer.parseInt(currentKnxControl.getConfig());
            dimmerValue.setText(Constants.DIMMER_USER_VALUES.get(lastDimmerValueSelectedIndex));
            favoriteValue.setChecked(currentKnxControl.isFavorite());
        }

        setupFavorite();

        if (currentKnxControl == null) {
            AnalyticsHelper.getInstance().logEvent("navigate_to_new_dimmer_control");
        } else {
            AnalyticsHelper.getInstance().logEvent("navigate_to_edit_dimmer_control");
        }
    }

    /**
     * The scene list is rebuilt on every view creation, and a new record starts at the first
     * entry, "1".
     */
    private void configSceneControl() {
        controlText.setText(getResources().getString(R.string.SceneControl) + " (" + getResources().getString(R.string.EightBits) + ")");
        controlNameLabel.setHelperText(getString(R.string.PlaceholderSceneName));
        valueFeedbackCard.setVisibility(View.GONE);
        sceneNumberCard.setVisibility(View.VISIBLE);
        learnCard.setVisibility(View.VISIBLE);
        learnText.setVisibility(View.VISIBLE);
        buildSceneNumberValues();
        if (getActivity() != null) {
            // The picker is set up only while an activity is attached. Item clicks store the
            // position, which saveOrUpdateSceneControl turns back into the scene number.
            sceneValue.setAdapter(new AutoCompleteAdapter<>(getActivity(), R.layout.list_item, SCENE_NUMBER_VALUES));
            sceneValue.setText(SCENE_NUMBER_VALUES.get(0));
            lastSceneControlSelectedIndex = 0;
            sceneValue.setOnItemClickListener((parent, view, position, id) -> lastSceneControlSelectedIndex = position);
        }

        if (currentKnxControl != null) {
            controlNameValue.setText(currentKnxControl.getName());
            groupAddressValue.setText(getGroupAddressFromInt(currentKnxControl.getGroupAddress()));
            currentIconSelectedName = currentKnxControl.getIcon();
            // The stored value is the scene number 1 to 64, so subtracting 1 gives the list index;
            // for example, value 5 gives index 4, whose text is "5".
            int sceneNumber = (int) currentKnxControl.getValue() - 1;
            if (sceneNumber >= 0 && sceneNumber <= 63) {
                sceneValue.setText(SCENE_NUMBER_VALUES.get(sceneNumber));
            } else {
                sceneValue.setText(SCENE_NUMBER_VALUES.get(0));
                // The index follows the field's text, so an out-of-range value saves as scene "1".
                sceneNumber = 0;
            }
            lastSceneControlSelectedIndex = sceneNumber;
            // The learn switch shares the record's inverted flag.
            learnValue.setChecked(currentKnxControl.isInverted());
            favoriteValue.setChecked(currentKnxControl.isFavorite());
        }

        setupFavorite();

        if (currentKnxControl == null) {
            AnalyticsHelper.getInstance().logEvent("navigate_to_new_scene_control");
        } else {
            AnalyticsHelper.getInstance().logEvent("navigate_to_edit_scene_control");
        }
    }

    /**
     * Only the unit card is added to the name and address fields, and the feedback card stays
     * hidden.
     */
    private void configTemperatureIndicator() {
        controlText.setText(getResources().getString(R.string.TemperatureIndicator) + " (" + getResources().getString(R.string.SixteenBits) + ")");
        controlNameLabel.setHelperText(getString(R.string.PlaceholderTemperatureName));

        celcius.setOnCheckedChangeListener(this);
        celcius.setChecked(true);
        fahrenheit.setOnCheckedChangeListener(this);
        fahrenheit.setChecked(false);
        kelvin.setOnCheckedChangeListener(this);
        kelvin.setChecked(false);
        temperatureCard.setVisibility(View.VISIBLE);
        temperatureText.setVisibility(View.VISIBLE);

        if (currentKnxControl != null) {
            controlNameValue.setText(currentKnxControl.getName());
            groupAddressValue.setText(getGroupAddressFromInt(currentKnxControl.getGroupAddress()));
            groupAddressFeedbackValue.setText(getGroupAddressFromInt(currentKnxControl.getStatusForwardingGroupAddress()));
            if (currentKnxControl.getUnit() == 0) {
                celcius.setChecked(true);
                fahrenheit.setChecked(false);
                kelvin.setChecked(false);
            } else if (1 == currentKnxControl.getUnit()) {
                celcius.setChecked(false);
                fahrenheit.setChecked(true);
                kelvin.setChecked(false);
            } else if (2 == currentKnxControl.getUnit()) {
                celcius.setChecked(false);
                fahrenheit.setChecked(false);
                kelvin.setChecked(true);
            }
            currentIconSelectedName = currentKnxControl.getIcon();
            favoriteValue.setChecked(currentKnxControl.isFavorite());
        }

        setFavoriteIndicatorTexts();

        if (currentKnxControl == null) {
            AnalyticsHelper.getInstance().logEvent("navigate_to_new_temperature_indicator");
        } else {
            AnalyticsHelper.getInstance().logEvent("navigate_to_edit_temperature_indicator");
        }
    }

    /**
     * Builds the default five-mode list but shows no HVAC card. saveOrUpdateHVACModeIndicator
     * marks all five modes active.
     */
    private void configHVACModeIndicator() {
        controlText.setText(getResources().getString(R.string.HVACModeIndicator) + " (" + getResources().getString(R.string.EightBits) + ")");
        controlNameLabel.setHelperText(getString(R.string.PlaceholderHVACName));

        setupName();
        setupGroupAddress();
        buildHVACModels();
        setupFavorite();
        setupIcon();

        if (currentKnxControl == null) {
            AnalyticsHelper.getInstance().logEvent("navigate_to_new_hvac_indicator");
        } else {
            AnalyticsHelper.getInstance().logEvent("navigate_to_edit_hvac_indicator");
        }
    }

    /**
     * Only name, address, icon and favorite are filled. The icon name must be set before
     * setupIconsRecylerView runs.
     */
    private void configAngleIndicator() {
        controlText.setText(getResources().getString(R.string.AngleIndicator) + " (" + getResources().getString(R.string.EightBits) + ")");
        controlNameLabel.setHelperText(getString(R.string.PlaceholderAngleName));

        if (currentKnxControl != null) {
            controlNameValue.setText(currentKnxControl.getName());
            groupAddressValue.setText(getGroupAddressFromInt(currentKnxControl.getGroupAddress()));
            groupAddressFeedbackValue.setText(getGroupAddressFromInt(currentKnxControl.getStatusForwardingGroupAddress()));
            currentIconSelectedName = currentKnxControl.getIcon();
            favoriteValue.setChecked(currentKnxControl.isFavorite());
        }

        setFavoriteIndicatorTexts();

        if (currentKnxControl == null) {
            AnalyticsHelper.getInstance().logEvent("navigate_to_new_angle_indicator");
        } else {
            AnalyticsHelper.getInstance().logEvent("navigate_to_edit_angle_indicator");
        }
    }

    /**
     * Same minimal setup as the angle indicator.
     */
    private void configPercentIndicator() {
        controlText.setText(getResources().getString(R.string.PercentIndicator) + " (" + getResources().getString(R.string.EightBits) + ")");
        controlNameLabel.setHelperText(getString(R.string.PlaceholderPercentName));

        if (currentKnxControl != null) {
            controlNameValue.setText(currentKnxControl.getName());
            groupAddressValue.setText(getGroupAddressFromInt(currentKnxControl.getGroupAddress()));
            groupAddressFeedbackValue.setText(getGroupAddressFromInt(currentKnxControl.getStatusForwardingGroupAddress()));
            currentIconSelectedName = currentKnxControl.getIcon();
            favoriteValue.setChecked(currentKnxControl.isFavorite());
        }

        setFavoriteIndicatorTexts();

        if (currentKnxControl == null) {
            AnalyticsHelper.getInstance().logEvent("navigate_to_new_percent_indicator");
        } else {
            AnalyticsHelper.getInstance().logEvent("navigate_to_edit_percent_indicator");
        }
    }

    /**
     * Uses the shared helpers only; there is no feedback or type-specific card.
     */
    private void configRGBIndicator() {
        controlText.setText(getResources().getString(R.string.RGBIndicator) + " (" + getResources().getString(R.string.TwentyFourBits) + ")");
        controlNameLabel.setHelperText(getString(R.string.PlaceholderEGMainLightName));

        setupName();
        setupGroupAddress();
        setupFavorite();
        setupIcon();

        if (currentKnxControl == null) {
            AnalyticsHelper.getInstance().logEvent("navigate_to_new_rgb_indicator");
        } else {
            AnalyticsHelper.getInstance().logEvent("navigate_to_edit_rgb_indicator");
        }
    }

    /**
     * The invert switch is relabelled as an encoding switch, starts off, and its state is saved as
     * the inverted flag.
     */
    private void configTextControl() {
        controlText.setText(getResources().getString(R.string.TextControl) + " (" + getResources().getString(R.string.OneHundredTwelveBits) + ")");
        controlNameLabel.setHelperText(getString(R.string.PlaceholderTextControlName));

        valueFeedbackCard.setVisibility(View.VISIBLE);

        invertValueCard.setVisibility(View.VISIBLE);

        invertValueText.setText(R.string.EncodingSwitch);
        invertMessage.setVisibility(View.VISIBLE);
        invertMessage.setText(R.string.TextControlEncodingMessage);
        invertValueValue.setChecked(false);

        showValueFeedback(false);

        if (currentKnxControl != null) {
            controlNameValue.setText(currentKnxControl.getName());
            groupAddressValue.setText(getGroupAddressFromInt(currentKnxControl.getGroupAddress()));
            if (currentKnxControl.isStatusForwarding()) {
                valueFeedbackSwitch.setChecked(true);
                groupAddressFeedbackValue.setText(getGroupAddressFromInt(currentKnxControl.getStatusForwardingGroupAddress()));
            }
            if (currentKnxControl.isForceFeedbackRequest()) {
                forceFeedbackSwitch.setChecked(true);
                forceFeedbackValue.setText(String.valueOf(currentKnxControl.getForceFeedbackRequestDelay() + 2));
            }
            currentIconSelectedName = currentKnxControl.getIcon();
            favoriteValue.setChecked(currentKnxControl.isFavorite());
            invertValueValue.setChecked(currentKnxControl.isInverted());
        }

        setupFavorite();

        if (currentKnxControl == null) {
            AnalyticsHelper.getInstance().logEvent("navigate_to_new_text_control");
        } else {
            AnalyticsHelper.getInstance().logEvent("navigate_to_edit_text_control");
        }
    }

    /**
     * The encoding row is hidden and preset to checked. saveOrUpdateTextIndicator always stores
     * inverted as true, and an edit shows the stored flag in the hidden switch.
     */
    private void configTextIndicator() {
        controlText.setText(getResources().getString(R.string.TextIndicator) + " (" + getResources().getString(R.string.OneHundredTwelveBits) + ")");
        controlNameLabel.setHelperText(getString(R.string.PlaceholderTextControlName));
        invertValueCard.setVisibility(View.VISIBLE);
        invertValueText.setVisibility(View.GONE);
        invertValueValue.setVisibility(View.GONE);
        invertValueText.setText(R.string.EncodingSwitch);
        invertMessage.setVisibility(View.VISIBLE);
        invertMessage.setText(R.string.TextIndicatorEncodingMessage);
        invertValueValue.setChecked(true);

        setupName();
        setupGroupAddress();
        setupFavorite();
        setupIcon();

        if (currentKnxControl == null) {
            AnalyticsHelper.getInstance().logEvent("navigate_to_new_text_indicator");
        } else {
            invertValueValue.setChecked(currentKnxControl.isInverted());
            AnalyticsHelper.getInstance().logEvent("navigate_to_edit_text_indicator");
        }
    }

    /**
     * The card is visible by default for every type except the eight-bit control, which starts as
     * a slider. For a stored eight-bit control it follows the numeric control type. Each stored
     * numeric type supplies its own switch state and text.
     */
    private void setupRepresentationCard() {
        String representationValueText = "";
        boolean isRepresentationValueEnabled = false;
        boolean showValues = false;
        if(knxControlType != KNXControl.KNXControlType.EightBitsControl) { showValues = true; }

        if (currentKnxControl != null) {
            if (currentKnxControl.getControl() == KNXControl.KNXControlType.EightBitsControl.getType()) {
                EightBitsControlConfig eightBitsControlConfig = currentKnxControl.getEightBitsControlConfig();
                isRepresentationValueEnabled = eightBitsControlConfig.isRepresentationEnabled();
                representationValueText = eightBitsControlConfig.getRepresentationValue();
                if (currentKnxControl.getControlType() == KNXControl.ControlType.Numeric.getType()) {
                    showValues = true;
                } else {
                    showValues = false;
                }
            } else if (currentKnxControl.getControl() == KNXControl.KNXControlType.SixteenBitsControl.getType()) {
                SixTeenBitsControlConfig sixteenBitsControlConfig = currentKnxControl.getSixteenBitsControlConfig();
                isRepresentationValueEnabled = sixteenBitsControlConfig.isRepresentationEnabled();
                representationValueText = sixteenBitsControlConfig.getRepresentationValue();
            } else if (currentKnxControl.getControl() == KNXControl.KNXControlType.ThirtyTwoBitsControl.getType()) {
                ThirtyTwoBitsControlConfig thirtyTwoBitsControlConfig = currentKnxControl.getThirtyTwoBitsControlConfig();
                isRepresentationValueEnabled = thirtyTwoBitsControlConfig.isRepresentationEnabled();
                representationValueText = thirtyTwoBitsControlConfig.getRepresentationValue();
            } else if (currentKnxControl.getControl() == KNXControl.KNXControlType.EightBitsIndicator.getType()) {
                EightBitsIndicatorConfig eightBitsIndicatorConfig = currentKnxControl.getEightBitsIndicatorConfig();
                isRepresentationValueEnabled = eightBitsIndicatorConfig.isRepresentationEnabled();
                representationValueText = eightBitsIndicatorConfig.getRepresentationValue();
            } else if (currentKnxControl.getControl() == KNXControl.KNXControlType.SixteenBitsIndicator.getType()) {
                SixTeenBitsIndicatorConfig sixteenBitsIndicatorConfig = currentKnxControl.getSixteenBitsIndicatorConfig();
                isRepresentationValueEnabled = sixteenBitsIndicatorConfig.isRepresentationEnabled();
                representationValueText = sixteenBitsIndicatorConfig.getRepresentationValue();
            } else if (currentKnxControl.getControl() == KNXControl.KNXControlType.ThirtyTwoBitsIndicator.getType()) {
                ThirtyTwoBitsIndicatorConfig thirtyTwoBitsIndicatorConfig = currentKnxControl.getThirtyTwoBitsIndicatorConfig();
                isRepresentationValueEnabled = thirtyTwoBitsIndicatorConfig.isRepresentationEnabled();
                representationValueText = thirtyTwoBitsIndicatorConfig.getRepresentationValue();
            }
        }
        // Setting the switch first shows or hides the text field through the listener. The text is
        // filled next, and showRepresentationCard(false) may then hide the card and clear both
        // again.
        representationEnabled.setChecked(isRepresentationValueEnabled);
        representationValue.setText(representationValueText);
        showRepresentationCard(showValues);
    }

    /**
     * Builds the 59 delays from 2 to 60 seconds. Position and stored delay are both seconds minus
     * 2, so 2 maps to 0 and 60 maps to 58. The field shows "2" until a pick or a stored value
     * replaces it.
     */
    private void setupForceFeedbackLabel() {
        if (getActivity() != null) {
            List<Integer> forceFeedbackValues = new LinkedList<>();
            for (int seconds = 2; seconds <= 60; seconds++) {
                forceFeedbackValues.add(seconds);
            }
            forceFeedbackValue.setAdapter(new AutoCompleteAdapter<>(
                    getActivity(), R.layout.list_item, forceFeedbackValues));
            forceFeedbackValue.setText(String.valueOf(forceFeedbackValues.get(0)));
        }
    }

    /**
     * New records start at digit index 2, and item clicks update the index.
     */
    private void setupDigitsLabel() {
        if (getActivity() != null) {
            digitValue.setAdapter(new AutoCompleteAdapter<>(getActivity(), R.layout.list_item,
                    Constants.MAX_DIGITS));
            lastDigitSelectedIndex = 2;
            digitValue.setOnItemClickListener((parent, view, position, id) -> {lastDigitSelectedIndex = position;});
            if (currentKnxControl != null) {
                ThirtyTwoBitsIndicatorConfig thirtyTwoBitsIndicatorConfig = currentKnxControl.getThirtyTwoBitsIndicatorConfig();
                lastDigitSelectedIndex = thirtyTwoBitsIndicatorConfig.getDigitsIndex();
            }
            // The field shows the MAX_DIGITS entry at the chosen index, as text.
            digitValue.setText(String.valueOf(Constants.MAX_DIGITS.get(lastDigitSelectedIndex)));
        }
    }

    /**
     * Resets the pulse length index to 0 and disables the picker. updateControlTypeText re-enables
     * it for flank and pulse modes.
     */
    private void setupPulseLengthLabel() {
        if (getActivity() != null) {
            pulseLengthValue.setAdapter(new AutoCompleteAdapter<>(getActivity(), R.layout.list_item, Constants.PULSE_LENGTH_VALUES));
            lastPulseLengthSelectedIndex = 0;
            pulseLengthValue.setEnabled(false);
            pulseLengthLabel.setEnabled(false);
            pulseLengthValue.setText(String.valueOf(Constants.PULSE_LENGTH_VALUES.get(lastPulseLengthSelectedIndex)));
            pulseLengthValue.setOnItemClickListener((parent, view, position, id) -> lastPulseLengthSelectedIndex = position);
        }
    }

    private void setupName() {
        if (currentKnxControl != null) {
            controlNameValue.setText(currentKnxControl.getName());
        }
    }

    private void setupGroupAddress() {
        if (currentKnxControl != null) {
            groupAddressValue.setText(getGroupAddressFromInt(currentKnxControl.getGroupAddress()));
        }
    }

    /**
     * Shows the card. For a stored record with forwarding, it restores the switch and the address;
     * with a force feedback request, it also restores the delay, shown as stored delay plus 2.
     */
    private void setupFeedBackGroupAddress() {
        valueFeedbackCard.setVisibility(View.VISIBLE);

        valueFeedbackCard.setVisibility(View.VISIBLE);

        if (currentKnxControl == null) {
            return;
        }
        if (currentKnxControl.isStatusForwarding()) {
            valueFeedbackSwitch.setChecked(true);
            groupAddressFeedbackValue.setText(getGroupAddressFromInt(currentKnxControl.getStatusForwardingGroupAddress()));
            showValueFeedback(true);
        }
        if (currentKnxControl.isForceFeedbackRequest()) {
            forceFeedbackSwitch.setChecked(true);
            forceFeedbackValue.setText(String.valueOf(currentKnxControl.getForceFeedbackRequestDelay() + 2));
        }
    }

    /**
     * Defaults to slider. These setChecked calls do not reach onClick, so shift value and
     * representation visibility are set by configShiftValues and setupRepresentationCard instead.
     */
    private void setupControlType() {
        controlTypeText.setVisibility(View.VISIBLE);
        controlTypeCard.setVisibility(View.VISIBLE);
        typeSlider.setChecked(true);
        typeNumeric.setChecked(false);
        if (currentKnxControl == null) {
            return;
        }
        if (currentKnxControl.getControlType() == KNXControl.ControlType.Numeric.getType()) {
            typeSlider.setChecked(false);
            typeNumeric.setChecked(true);
        }
    }

    /**
     * Sets the list for the current type and starts at defaultIndex. The eight-bit, sixteen-bit
     * and thirty-two-bit controls read their stored index from their own config, while percent,
     * angle and temperature controls parse the plain config string. The list must hold the stored
     * index, or get throws IndexOutOfBoundsException.
     */
    private void configShiftValues(final LinkedList<String> shiftValues, final int defaultIndex) {
        if (getActivity() != null) {
            shiftValueValue.setAdapter(new AutoCompleteAdapter<>(getActivity(), R.layout.list_item,
                    shiftValues));
            lastShiftValueSelectedIndex = defaultIndex;
            shiftValueValue.setOnItemClickListener((parent, view, position, id) -> lastShiftValueSelectedIndex = position);
            shiftValueValue.setText(shiftValues.get(lastShiftValueSelectedIndex));
            // The shift values start hidden only for the three types that start as sliders. For a
            // stored record of those types, they follow its control type.
            boolean shiftValuesVisible = knxControlType != KNXControl.KNXControlType.EightBitsControl
                    && knxControlType != KNXControl.KNXControlType.PercentControl
                    && knxControlType != KNXControl.KNXControlType.AngleControl;
            if (currentKnxControl != null) {
                if (currentKnxControl.getControl() == KNXControl.KNXControlType.EightBitsControl.getType()) {
                    EightBitsControlConfig eightBitsControlConfig = currentKnxControl.getEightBitsControlConfig();
                    lastShiftValueSelectedIndex = eightBitsControlConfig.getShiftValue();
                    shiftValuesVisible = currentKnxControl.getControlType() == KNXControl.ControlType.Numeric.getType();
                } else if (currentKnxControl.getControl() == KNXControl.KNXControlType.SixteenBitsControl.getType()) {
                    SixTeenBitsControlConfig sixteenBitsControlConfig = currentKnxControl.getSixteenBitsControlConfig();
                    lastShiftValueSelectedIndex = sixteenBitsControlConfig.getShiftValue();
                } else if (currentKnxControl.getControl() == KNXControl.KNXControlType.ThirtyTwoBitsControl.getType()) {
                    ThirtyTwoBitsControlConfig thirtyTwoBitsControlConfig = currentKnxControl.getThirtyTwoBitsControlConfig();
                    lastShiftValueSelectedIndex = thirtyTwoBitsControlConfig.getShiftValue();
                } else if (currentKnxControl.getControl() == KNXControl.KNXControlType.PercentControl.getType()) {
                    lastShiftValueSelectedIndex = Integer.parseInt(currentKnxControl.getConfig());
                    shiftValuesVisible = currentKnxControl.getControlType() == KNXControl.ControlType.Numeric.getType();
                } else if (currentKnxControl.getControl() == KNXControl.KNXControlType.AngleControl.getType()) {
                    lastShiftValueSelectedIndex = Integer.parseInt(currentKnxControl.getConfig());
                    shiftValuesVisible = currentKnxControl.getControlType() == KNXControl.ControlType.Numeric.getType();
                } else if (currentKnxControl.getControl() == KNXControl.KNXControlType.TemperatureControl.getType()) {
                    lastShiftValueSelectedIndex = Integer.parseInt(currentKnxControl.getConfig());
                }
            }
            // For example, a stored angle control with config "3" and numeric control type shows
            // ANGLE_SHIFT_VALUES entry 3, and the shift card is visible.
            shiftValueValue.setText(shiftValues.get(lastShiftValueSelectedIndex));
            showShiftValues(shiftValuesVisible);
        }
    }

    /**
     * The name set here is matched against Constants.CONTROLS_ICONS by buildIconsData.
     */
    private void setupIcon() {
        if (currentKnxControl == null) {
            return;
        }
        currentIconSelectedName = currentKnxControl.getIcon();
    }

    /**
     * Shows the data type card with unsigned preselected for new records. Eight-bit types hide the
     * float button, so their saves map the state to 0 or 1 only.
     */
    private void setupDataTypeCard() {
        unsignedSignedFloatCard.setVisibility(View.VISIBLE);
        dataTypeText.setVisibility(View.VISIBLE);

        if (knxControlType == KNXControl.KNXControlType.EightBitsControl || knxControlType == KNXControl.KNXControlType.EightBitsIndicator) {
            typeFloat.setVisibility(View.GONE);
        }
        boolean unsigned = true;
        boolean signed = false;
        boolean floatType = false;

        if (currentKnxControl != null) {
            if (currentKnxControl.getControl() == KNXControl.KNXControlType.EightBitsControl.getType()) {
                EightBitsControlConfig eightBitsControlConfig = currentKnxControl.getEightBitsControlConfig();
                unsigned = eightBitsControlConfig.getDataType() == 0;
                signed = eightBitsControlConfig.getDataType() == 1;
            } else if (currentKnxControl.getControl() == KNXControl.KNXControlType.SixteenBitsControl.getType()) {
                SixTeenBitsControlConfig sixteenBitsControlConfig = currentKnxControl.getSixteenBitsControlConfig();
                unsigned = sixteenBitsControlConfig.getDataType() == 0;
                signed = sixteenBitsControlConfig.getDataType() == 1;
                floatType = sixteenBitsControlConfig.getDataType() == 2;
            } else if (currentKnxControl.getControl() == KNXControl.KNXControlType.ThirtyTwoBitsControl.getType()) {
                ThirtyTwoBitsControlConfig thirtyTwoBitsControlConfig = currentKnxControl.getThirtyTwoBitsControlConfig();
                unsigned = thirtyTwoBitsControlConfig.getDataType() == 0;
                signed = thirtyTwoBitsControlConfig.getDataType() == 1;
                floatType = thirtyTwoBitsControlConfig.getDataType() == 2;
            } else if (currentKnxControl.getControl() == KNXControl.KNXControlType.EightBitsIndicator.getType()) {
                EightBitsIndicatorConfig eightBitsIndicatorConfig = currentKnxControl.getEightBitsIndicatorConfig();
                unsigned = eightBitsIndicatorConfig.getDataType() == 0;
                signed = eightBitsIndicatorConfig.getDataType() == 1;
                floatType = eightBitsIndicatorConfig.getDataType() == 2;
            } else if (currentKnxControl.getControl() == KNXControl.KNXControlType.SixteenBitsIndicator.getType()) {
                SixTeenBitsIndicatorConfig sixteenBitsIndicatorConfig = currentKnxControl.getSixteenBitsIndicatorConfig();
                unsigned = sixteenBitsIndicatorConfig.getDataType() == 0;
                signed = sixteenBitsIndicatorConfig.getDataType() == 1;
                floatType = sixteenBitsIndicatorConfig.getDataType() == 2;
            } else if (currentKnxControl.getControl() == KNXControl.KNXControlType.ThirtyTwoBitsIndicator.getType()) {
                ThirtyTwoBitsIndicatorConfig thirtyTwoBitsIndicatorConfig = currentKnxControl.getThirtyTwoBitsIndicatorConfig();
                unsigned = thirtyTwoBitsIndicatorConfig.getDataType() == 0;
                signed = thirtyTwoBitsIndicatorConfig.getDataType() == 1;
                floatType = thirtyTwoBitsIndicatorConfig.getDataType() == 2;
            }
        }
        // These calls pass through onCheckedChanged. Only the button that becomes checked runs
        // showValueUnsignedSignedFloat, which also sets digit visibility.
        typeUnsigned.setChecked(unsigned);
        typeSigned.setChecked(signed);
        typeFloat.setChecked(floatType);
    }

    /**
     * Sets the control wording for the favorite row. For a stored record it also applies the saved
     * favorite flag.
     */
    private void setupFavorite() {
        favoriteText.setText(R.string.FavoriteControlSwitch);
        favoriteMessage.setText(R.string.FavoriteControlDescription);
        if (currentKnxControl == null) {
            return;
        }
        favoriteValue.setChecked(currentKnxControl.isFavorite());
    }

    /**
     * Indicator wording only. It does not touch the switch state.
     */
    private void setFavoriteIndicatorTexts() {
        favoriteText.setText(R.string.FavoriteIndicatorSwitch);
        favoriteMessage.setText(R.string.FavoriteIndicatorDescription);
    }

    /**
     * Shows the icons in a two-row horizontal grid and scrolls to currentIconSelectedPosition.
     * Nothing is set up while no activity is attached.
     */
    private void setupIconsRecylerView(View view) {
        LinkedList<Icon> iconsData = buildIconsData();
        if (getActivity() != null) {
            iconsRecyclerView = view.findViewById(R.id.kxn_control_icons_recycler_view);
            ItemOffsetDecoration itemDecoration = new ItemOffsetDecoration(getActivity(), R.dimen.icon_item_offset);
            iconsRecyclerView.addItemDecoration(itemDecoration);
            iconsRecyclerView.setHasFixedSize(true);
            recyclerViewIconsAdapter = new RecyclerViewIconsAdapter(iconsData, false);
            iconsRecyclerView.setAdapter(recyclerViewIconsAdapter);
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2, RecyclerView.HORIZONTAL, false);
            iconsRecyclerView.setLayoutManager(gridLayoutManager);
            recyclerViewIconsAdapter.setIconOnClickListener(new IconOnClickListener());
            gridLayoutManager.scrollToPosition(currentIconSelectedPosition);
        }
    }

    /**
     * A new record starts with an empty list, and saving then requires at least one mode. A stored
     * record passes its own mode list to ModesAdapter.
     */
    private void setupModesCard() {
        modesCard.setVisibility(View.VISIBLE);
        modesList.setVisibility(View.VISIBLE);
        modesRecyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        modesRecyclerView.setLayoutManager(linearLayoutManager);
        modesRecyclerView.setHasFixedSize(false);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(modesRecyclerView.getContext(),
                linearLayoutManager.getOrientation());
        modesRecyclerView.addItemDecoration(dividerItemDecoration);
        List<ModeControl> modes = getModes();
        modesAdapter = new ModesAdapter(modes);
        modesRecyclerView.setAdapter(modesAdapter);
    }

    /**
     * The switches copy the active flags of HVACModes entries 0 to 4. When editing, the stored
     * mode list replaces the default list first.
     */
    private void setupHVACControlCard() {
        modesList.setVisibility(View.VISIBLE);
        hvacCard.setVisibility(View.VISIBLE);
        if (currentKnxControl != null) {
            HVACModes = currentKnxControl.getModeControls();
        }
        automaticValue.setChecked(HVACModes.get(0).isActive());
        comfortValue.setChecked(HVACModes.get(1).isActive());
        standbyValue.setChecked(HVACModes.get(2).isActive());
        economyValue.setChecked(HVACModes.get(3).isActive());
        protectionValue.setChecked(HVACModes.get(4).isActive());
    }

    private List<ModeControl> getModes() {
        List<ModeControl> modes = new LinkedList<>();
        if (currentKnxControl != null) {
            modes = currentKnxControl.getModeControls();
        }
        return modes;
    }

    /**
     * Caps the list at 30 rows. For example, with 30 rows present an error dialog appears, shown
     * only while a context exists, and no row is added.
     */
    private void addItem() {
        if (modesAdapter.getItemCount() == 30) {
            if (getContext() != null)
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.Error)
                        .setMessage(R.string.MaximumModeQuantityErrorMessage)
                        .setPositiveButton(R.string.OK, null).create().show();
            return;
        }
        modesAdapter.addItem();
    }

    /**
     * Turns an icon tap into the selected icon name, which buildKnxControl saves.
     */
    private class IconOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Get the position
            int selectedPosition = iconsRecyclerView.getChildAdapterPosition(v);
            // NO_POSITION means the tapped view is not bound to an adapter item, so the tap is
            // ignored.
            if (selectedPosition == RecyclerView.NO_POSITION) {
                return;
            }
            recyclerViewIconsAdapter.setIconSelected(selectedPosition);
            // Adapter positions match CONTROLS_ICONS indices because buildIconsData builds the
            // list in array order.
            currentIconSelectedName = Constants.CONTROLS_ICONS[selectedPosition];
        }
    }

    /**
     * Marks one icon as selected. With no name set, the first icon is taken and its name stored,
     * so later icons no longer match. With a stored name matching entry 5, entry 5 is selected and
     * position 5 is kept for the scroll.
     */
    private LinkedList<Icon> buildIconsData() {
        LinkedList<Icon> iconsDatasetTemp = new LinkedList<>();
        for (int i = 0; i < Constants.CONTROLS_ICONS.length; i++) {
            Icon icon = new Icon(Constants.CONTROLS_ICONS[i]);
            if (currentIconSelectedName.isEmpty() || currentIconSelectedName.equals(icon.getName())) {
                currentIconSelectedName = icon.getName();
                currentIconSelectedPosition = i;
                icon.setSelected(true);
            }
            iconsDatasetTemp.add(icon);
        }
        return iconsDatasetTemp;
    }

    /**
     * Hiding also unchecks the force feedback switch. Its listener hides the delay picker, and the
     * next save stores no force feedback request.
     */
    private void showValueFeedback(boolean show) {
        if (show) {
            groupAddressFeedbackLabel.setVisibility(View.VISIBLE);
            forcefeedbackLayout.setVisibility(View.VISIBLE);
            forceFeedbackText.setVisibility(View.VISIBLE);
        } else {
            groupAddressFeedbackLabel.setVisibility(View.GONE);
            forcefeedbackValueLabel.setVisibility(View.GONE);
            forcefeedbackLayout.setVisibility(View.GONE);
            forceFeedbackText.setVisibility(View.GONE);
            forceFeedbackSwitch.setChecked(false);
        }
        clearEditTextFocus();
    }

    /**
     * Hiding resets the digit index to 2 and its text. Switching the data type away from a
     * digit-showing choice loses any digit picked before.
     */
    private void showDigits(final boolean show) {
        if (show) {
            digitValueLabel.setVisibility(View.VISIBLE);
            digitTextExplanation.setVisibility(View.VISIBLE);
        } else {
            digitValueLabel.setVisibility(View.GONE);
            digitTextExplanation.setVisibility(View.GONE);
            lastDigitSelectedIndex = 2;
            digitValue.setText(String.valueOf(Constants.MAX_DIGITS.get(lastDigitSelectedIndex)));
        }
        clearEditTextFocus();
    }

    private void showForcefeedback(boolean show) {
        if (show) {
            forcefeedbackValueLabel.setVisibility(View.VISIBLE);
        } else {
            forcefeedbackValueLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Showing requests touch focus on the field, so it is ready for input. Hiding also hides the
     * keyboard while an activity is attached.
     */
    private void showIndicatorRepresentation(boolean show) {
        if (show) {
            representationLabel.setVisibility(View.VISIBLE);
            representationValue.setVisibility(View.VISIBLE);
            representationValue.requestFocusFromTouch();
        } else {
            representationLabel.setVisibility(View.GONE);
            representationValue.setVisibility(View.GONE);
            if (getActivity() != null) {
                Utils.hideKeyboard(getActivity());
            }
        }
    }

    /**
     * New dimmer controls start at index 3 of Constants.DIMMER_USER_VALUES, and item clicks update
     * the index.
     */
    private void configureDimmerRepresentationValues() {
        if (getActivity() != null) {
            dimmerValue.setAdapter(new AutoCompleteAdapter<>(getActivity(), R.layout.list_item,
                    Constants.DIMMER_USER_VALUES));
            lastDimmerValueSelectedIndex = 3;
            dimmerValue.setOnItemClickListener((parent, view, position, id) -> lastDimmerValueSelectedIndex = position);
            dimmerValue.setText(Constants.DIMMER_USER_VALUES.get(lastDimmerValueSelectedIndex));
        }
    }

    /**
     * The digit picker shows for thirty-two-bit types with any data type, and for sixteen-bit
     * types only with float. For example, a sixteen-bit control switched to signed hides the
     * picker and resets the digit index to 2.
     */
    private void showValueUnsignedSignedFloat(int dataType) {
        if (dataType == 0) {
            typeUnsigned.setChecked(true);
            typeSigned.setChecked(false);
            typeFloat.setChecked(false);
            if (knxControlType == KNXControl.KNXControlType.ThirtyTwoBitsControl || knxControlType == KNXControl.KNXControlType.ThirtyTwoBitsIndicator) {
                showDigits(true);
            } else {
                showDigits(false);
            }
        } else if (dataType == 1) {
            typeUnsigned.setChecked(false);
            typeSigned.setChecked(true);
            typeFloat.setChecked(false);
            if (knxControlType == KNXControl.KNXControlType.ThirtyTwoBitsControl || knxControlType == KNXControl.KNXControlType.ThirtyTwoBitsIndicator) {
                showDigits(true);
            } else {
                showDigits(false);
            }
        } else if (dataType == 2) {
            typeUnsigned.setChecked(false);
            typeSigned.setChecked(false);
            typeFloat.setChecked(true);
            if (knxControlType == KNXControl.KNXControlType.SixteenBitsControl || knxControlType == KNXControl.KNXControlType.SixteenBitsIndicator
                    || knxControlType == KNXControl.KNXControlType.ThirtyTwoBitsControl || knxControlType == KNXControl.KNXControlType.ThirtyTwoBitsIndicator) {
                showDigits(true);
            } else {
                showDigits(false);
            }
        }
        // Has an effect only on pulse controls, whose explanatory texts depend on the mode.
        updateControlTypeText(dataType);
    }

    /**
     * For pulse controls it rebuilds the length picker at index 0 and enables it. Value mode
     * disables it again and hides the message, while flank and pulse modes keep it enabled and set
     * their own message and invert label.
     */
    private void updateControlTypeText(int dataType) {
        if (knxControlType == KNXControl.KNXControlType.PulseControl) {
            pulseLengthMessage.setVisibility(View.VISIBLE);
            setupPulseLengthLabel();
            pulseLengthValue.setEnabled(true);
            pulseLengthLabel.setEnabled(true);
            if (dataType == 0) {
                dataTypeTextExplanation.setText(R.string.ValueModeMessage);
                invertValueText.setText(R.string.InverseValue);
                pulseLengthValue.setEnabled(false);
                pulseLengthLabel.setEnabled(false);
                pulseLengthMessage.setText("");
                pulseLengthMessage.setVisibility(View.GONE);
            } else if (dataType == 1) {
                dataTypeTextExplanation.setText(R.string.FlankModeMessage);
                invertValueText.setText(R.string.InverseFlank);
                pulseLengthMessage.setText(R.string.FlankLengthSectionMessage);
            } else if (dataType == 2) {
                dataTypeTextExplanation.setText(R.string.PulseModeMessage);
                invertValueText.setText(R.string.InversePulse);
                pulseLengthMessage.setText(R.string.PulseLengthSectionMessage);
            }
            // Closes any dropdown the rebuild might have left open.
            pulseLengthValue.dismissDropDown();
        }
    }

    /**
     * Sets all three buttons explicitly. The buttons being unchecked fire the listener with false,
     * which onCheckedChanged ignores.
     */
    private void showTempValues(int type) {
        if (type == 0) {
            celcius.setChecked(true);
            fahrenheit.setChecked(false);
            kelvin.setChecked(false);
        } else if (type == 1) {
            celcius.setChecked(false);
            fahrenheit.setChecked(true);
            kelvin.setChecked(false);
        } else if (type == 2) {
            celcius.setChecked(false);
            fahrenheit.setChecked(false);
            kelvin.setChecked(true);
        }
    }

    /**
     * Shows the address format of the user's style as helper text on all three address fields. A
     * style ordinal matching none of the three leaves the layout's helper texts.
     */
    private void updateGroupAddressStyle() {
        if (GroupAddressStyle.FREE.ordinal() == userGroupAddressStyle) {
            groupAddressLabel.setHelperText(getString(R.string.PlaceholderFreeGroupAddress));
            groupAddressFeedbackLabel.setHelperText(getString(R.string.PlaceholderFreeGroupAddress));
            secondGroupAddressLabel.setHelperText(getString(R.string.PlaceholderFreeGroupAddress));
        } else if (GroupAddressStyle.TWO_LEVELS.ordinal() == userGroupAddressStyle) {
            groupAddressLabel.setHelperText(getString(R.string.PlaceholderTwoLevelGroupAddress));
            groupAddressFeedbackLabel.setHelperText(getString(R.string.PlaceholderTwoLevelGroupAddress));
            secondGroupAddressLabel.setHelperText(getString(R.string.PlaceholderTwoLevelGroupAddress));
        } else if (GroupAddressStyle.THREE_LEVELS.ordinal() == userGroupAddressStyle) {
            groupAddressLabel.setHelperText(getString(R.string.PlaceholderThreeLevelGroupAddress));
            groupAddressFeedbackLabel.setHelperText(getString(R.string.PlaceholderThreeLevelGroupAddress));
            secondGroupAddressLabel.setHelperText(getString(R.string.PlaceholderThreeLevelGroupAddress));
        }
    }

    /*
     * End setup views
     */

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnKnxControlInteractionListener {
        /**
         * Receives a string resource id, either a new or an edit title for a control or an
         * indicator.
         */
        void onUpdateTitle(int title);
        /**
         * Called after the record has been written and favorites sorted.
         */
        void onSaveNewControl();
    }

    /*
     * Save or update
     */
    public void saveItem() {
        // Does nothing when the type is null. A branch that fails validation returns after
        // flagging a field, so the host learns of a successful save only through onSaveNewControl.
        if (knxControlType != null) {
            switch (knxControlType) {
                case OneBitControl:
                    saveOrUpdateOneBitGenericControl();
                    break;
                case EightBitsControl:
                    saveOrUpdateEightBitsGenericControl();
                    break;
                case SixteenBitsControl:
                    saveOrUpdateSixTeenBitsGenericControl();
                    break;
                case ThirtyTwoBitsControl:
                    saveOrUpdateThirtyTwoBitsGenericControl();
                    break;
                case TemperatureControl:
                    saveOrUpdateTemperatureControl();
                    break;
                case PercentControl:
                    saveOrUpdatePercentControl();
                    break;
                case AngleControl:
                    saveOrUpdateAngleControl();
                    break;
                case ShutterControl:
                    saveOrUpdateShutterControl();
                    break;
                case RGBControl:
                    saveOrUpdateRGBControl();
                    break;
                case DimmingControl:
                    saveOrUpdateDimmingControl();
                    break;
                case SceneControl:
                    saveOrUpdateSceneControl();
                    break;
                case PulseControl:
                    saveOrUpdatePulseControl();
                    break;
                case GenericModeControl:
                    saveOrUpdateGenericModeControl();
                    break;
                case HVACModeControl:
                    saveOrUpdateHVACModeControl();
                    break;
                case TextControl:
                    saveOrUpdateTextControl();
                    break;
                case OneBitIndicator:
                    saveOrUpdateOneBitGenericIndicator();
                    break;
                case EightBitsIndicator:
                    saveOrUpdateEightBitsGenericIndicator();
                    break;
                case SixteenBitsIndicator:
                    saveOrUpdateSixTeenBitsGenericIndicator();
                    break;
                case ThirtyTwoBitsIndicator:
                    saveOrUpdateThirtyTwoBitsGenericIndicator();
                    break;
                case TemperatureIndicator:
                    saveOrUpdateTemperatureIndicator();
                    break;
                case PercentIndicator:
                    saveOrUpdatePercentIndicator();
                    break;
                case AngleIndicator:
                    saveOrUpdateAngleIndicator();
                    break;
                case GenericModeIndicator:
                    saveOrUpdateGenericModeIndicator();
                    break;
                case HVACModeIndicator:
                    saveOrUpdateHVACModeIndicator();
                    break;
                case RGBIndicator:
                    saveOrUpdateRGBIndicator();
                    break;
                case TextIndicator:
                    saveOrUpdateTextIndicator();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * True when the text is null or empty. A name made only of spaces passes.
     */
    private boolean isInvalidValidName() {
        return controlNameValue.getText() == null || controlNameValue.getText().toString().isEmpty();
    }

    /**
     * Returns true for invalid. An empty string is invalid, and a style ordinal matching none of
     * the three styles leaves isValid false, so every address is then invalid.
     */
    private boolean isInvalidValidGroupAddress(String groupAddressString) {
        boolean isValid = false;
        if (!groupAddressString.isEmpty()) {
            if (GroupAddressStyle.FREE.ordinal() == userGroupAddressStyle) {
                isValid = IpUtils.getInstance().isValidFreeAddressGroup(groupAddressString);
            } else if (GroupAddressStyle.TWO_LEVELS.ordinal() == userGroupAddressStyle) {
                isValid = IpUtils.getInstance().isValidTwoLevelAddressGroup(groupAddressString);
            } else if (GroupAddressStyle.THREE_LEVELS.ordinal() == userGroupAddressStyle) {
                isValid = IpUtils.getInstance().isValidThreeLevelAddressGroup(groupAddressString);
            }
        }
        return !isValid;
    }

    /**
     * The else branch covers three-level style and any other stored value. The input is expected
     * to have passed validation in the same style.
     */
    private int getGroupAddressFromString(String groupAddressString) {
        if (GroupAddressStyle.FREE.ordinal() == userGroupAddressStyle) {
            return KnxUtils.getInstance().freeAddressGroupToHex(groupAddressString);
        } else if (GroupAddressStyle.TWO_LEVELS.ordinal() == userGroupAddressStyle) {
            return KnxUtils.getInstance().twoLevelAddressGroupToHex(groupAddressString);
        } else {
            return KnxUtils.getInstance().threeLevelAddressGroupToHex(groupAddressString);
        }
    }

    /**
     * Inverse of getGroupAddressFromString. It formats a stored int address in the user's current
     * style, with three-level style as the fallback.
     */
    private String getGroupAddressFromInt(int groupAddressInt) {
        if (GroupAddressStyle.FREE.ordinal() == userGroupAddressStyle) {
            return KnxUtils.getInstance().intAddressGroupToFree(groupAddressInt);
        } else if (GroupAddressStyle.TWO_LEVELS.ordinal() == userGroupAddressStyle) {
            return KnxUtils.getInstance().intAddressGroupToTwoLevel(groupAddressInt);
        } else {
            return KnxUtils.getInstance().intAddressGroupToThreeLevel(groupAddressInt);
        }
    }

    /**
     * Requires that validation has passed, since the address text is parsed directly. When
     * editing, currentKnxControl itself is updated, so fields not set here or by the caller keep
     * their stored values. The favorite position becomes 0 for new records and for every favorite,
     * and saveToDB then calls sortFavoritesKNXItems.
     */
    private KNXControl buildKnxControl() {
        String controlName = controlNameValue.getText().toString();
        String controlIcon = this.currentIconSelectedName;
        int controlGroupAddress = getGroupAddressFromString(groupAddressValue.getText().toString());

        KNXControl knxControl;
        if (currentKnxControl == null) {
            knxControl = new KNXControl(roomId, controlName, controlIcon, controlGroupAddress);
            knxControl.setFavoritePosition(0);
        } else {
            knxControl = currentKnxControl;
            knxControl.setName(controlName);
            knxControl.setIcon(controlIcon);
            knxControl.setGroupAddress(controlGroupAddress);
        }
        // The last update date is cleared on every save.
        knxControl.setDateLastControlUpdate(null);
        knxControl.setFavorite(favoriteValue.isChecked());
        if (knxControl.isFavorite()) {
            knxControl.setFavoritePosition(0);
        }
        return knxControl;
    }

    /**
     * Creation or update is decided by whether a record was loaded in onCreate. Favorites are
     * re-sorted after each write, then the host is notified.
     */
    private void saveToDB(KNXControl knxControl) {
        boolean isNewItem = currentKnxControl == null;
        DataBaseHelper.getInstance().createOrUpdateKNXControl(knxControl, isNewItem);
        DataBaseHelper.getInstance().sortFavoritesKNXItems();
        onSaveNewControl();
    }

    /**
     * Card, label and explanation always share one visibility.
     */
    private void showShiftValues(boolean show) {
        shiftValueCard.setVisibility(show ? View.VISIBLE : View.GONE);
        shiftValueLabel.setVisibility(show ? View.VISIBLE : View.GONE);
        shiftValueText.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Percent and angle types never change this card. Hiding it also unchecks the switch and
     * empties the text, so a hidden representation is neither validated nor saved.
     */
    private void showRepresentationCard(boolean show) {
        if (knxControlType != KNXControl.KNXControlType.PercentControl && knxControlType != KNXControl.KNXControlType.AngleControl) {
            if (show) {
                representationCard.setVisibility(View.VISIBLE);
            } else {
                representationCard.setVisibility(View.GONE);
                representationEnabled.setChecked(false);
                representationValue.setText("");
            }
        }
    }

    /**
     * Validation runs in this order: name, main address, feedback address when feedback is on,
     * then the two button texts. The first failure flags its field and ends the save.
     */
    private void saveOrUpdateOneBitGenericControl() {
        if (isInvalidName(R.string.PleaseEnterANameForTheKNXControl)) {
            return;
        }
        if (isInvalidValidGroupAddress()) {
            return;
        }
        if (isInvalidValidFeedbackGroupAddress()) {
            return;
        }
        if (isInvalidText(firstTextLabel, firstTextValue)) {
            return;
        }
        if (isInvalidText(secondTextLabel, secondTextValue)) {
            return;
        }
        KNXControl knxControl = buildKnxControl();
        // Status forwarding and force feedback come from the feedback widgets.
        configControlStatusForwardingAndForceFeedback(knxControl);
        knxControl.setControl(KNXControl.KNXControlType.OneBitControl.getType());
        knxControl.setType(KNXType.OneBit.getType());
        knxControl.setInverted(invertValueValue.isChecked());
        // Config with the text values
        OneBitControlConfig config = new OneBitControlConfig(firstTextValue.getText().toString(),
                secondTextValue.getText().toString());
        // Gson serialises the button texts into the record's custom config.
        knxControl.setCustomConfig(new Gson().toJson(config));

        saveToDB(knxControl);
    }

    /**
     * Adds representation checks to the name and address checks. The control type comes from the
     * slider and numeric buttons, and the data type is 0 or 1 since float is hidden for eight
     * bits.
     */
    private void saveOrUpdateEightBitsGenericControl() {
        if (isInvalidName(R.string.PleaseEnterANameForTheKNXControl)) {
            return;
        }
        if (isInvalidValidGroupAddress()) {
            return;
        }
        if (isInvalidValidFeedbackGroupAddress()) {
            return;
        }
        if (isInvalidRepresentationValue()) {
            return;
        }
        KNXControl knxControl = buildKnxControl();
        configControlStatusForwardingAndForceFeedback(knxControl);
        knxControl.setControl(KNXControl.KNXControlType.EightBitsControl.getType());
        knxControl.setType(KNXType.EightBits.getType());
        ControlType controlType = typeSlider.isChecked() ? KNXControl.ControlType.Slider : KNXControl.ControlType.Numeric;
        knxControl.setControlType(controlType.getType());

        boolean isRepresentationValueEnabled = representationEnabled.isChecked();
        // The text is kept only when representation is enabled; otherwise an empty string is
        // stored.
        String representationValueText = representationValue.getText() == null || !isRepresentationValueEnabled ? "" : representationValue.getText().toString();

        int dataType = typeUnsigned.isChecked() ? 0 : 1;
        EightBitsControlConfig config = new EightBitsControlConfig(isRepresentationValueEnabled, representationValueText,
                dataType, lastShiftValueSelectedIndex);
        knxControl.setCustomConfig(new Gson().toJson(config));

        saveToDB(knxControl);
    }

    /**
     * Same checks as the eight-bit control. The control type is always numeric, and the digit
     * index is stored with the shift index.
     */
    private void saveOrUpdateSixTeenBitsGenericControl() {
        if (isInvalidName(R.string.PleaseEnterANameForTheKNXControl)) {
            return;
        }
        if (isInvalidValidGroupAddress()) {
            return;
        }
        if (isInvalidValidFeedbackGroupAddress()) {
            return;
        }
        if (isInvalidRepresentationValue()) {
            return;
        }
        KNXControl knxControl = buildKnxControl();
        configControlStatusForwardingAndForceFeedback(knxControl);
        knxControl.setControl(KNXControl.KNXControlType.SixteenBitsControl.getType());
        knxControl.setType(KNXType.SixTeenBits.getType());
        knxControl.setControlType(KNXControl.ControlType.Numeric.getType());

        boolean isRepresentationValueEnabled = representationEnabled.isChecked();
        String representationValueText = representationValue.getText() == null || !isRepresentationValueEnabled ? "" : representationValue.getText().toString();

        // Signed gives 1 and float gives 2; anything else, unsigned included, gives 0.
        int dataType;
        if (typeSigned.isChecked()) {
            dataType = 1;
        } else if (typeFloat.isChecked()) {
            dataType = 2;
        } else {
            dataType = 0;
        }

        SixTeenBitsControlConfig config = new SixTeenBitsControlConfig(isRepresentationValueEnabled, representationValueText,
                dataType, lastDigitSelectedIndex, lastShiftValueSelectedIndex);
        knxControl.setCustomConfig(new Gson().toJson(config));
        saveToDB(knxControl);
    }

    /**
     * Mirrors the sixteen-bit save with the thirty-two-bit type and config class.
     */
    private void saveOrUpdateThirtyTwoBitsGenericControl() {
        if (isInvalidName(R.string.PleaseEnterANameForTheKNXControl)) {
            return;
        }
        if (isInvalidValidGroupAddress()) {
            return;
        }
        if (isInvalidValidFeedbackGroupAddress()) {
            return;
        }
        if (isInvalidRepresentationValue()) {
            return;
        }
        KNXControl knxControl = buildKnxControl();
        configControlStatusForwardingAndForceFeedback(knxControl);
        knxControl.setControl(KNXControl.KNXControlType.ThirtyTwoBitsControl.getType());
        knxControl.setType(KNXType.ThirtyTwoBits.getType());
        knxControl.setControlType(KNXControl.ControlType.Numeric.getType());

        boolean isRepresentationValueEnabled = representationEnabled.isChecked();
        String representationValueText = representationValue.getText() == null || !isRepresentationValueEnabled ? "" : representationValue.getText().toString();

        int dataType;
        if (typeSigned.isChecked()) {
            dataType = 1;
        } else if (typeFloat.isChecked()) {
            dataType = 2;
        } else {
            dataType = 0;
        }

        ThirtyTwoBitsControlConfig config = new ThirtyTwoBitsControlConfig(isRepresentationValueEnabled, representationValueText,
                dataType, lastDigitSelectedIndex, lastShiftValueSelectedIndex);
        knxControl.setCustomConfig(new Gson().toJson(config));
        saveToDB(knxControl);
    }

    /**
     * There is no feedback check for indicators. Both texts for values 0 and 1 are required.
     */
    private void saveOrUpdateOneBitGenericIndicator() {
        if (isInvalidName(R.string.PleaseEnterANameForTheKNXIndicator)) {
            return;
        }
        if (isInvalidValidGroupAddress()) {
            return;
        }
        if (isInvalidText(firstTextLabel, firstTextValue)) {
            return;
        }
        if (isInvalidText(secondTextLabel, secondTextValue)) {
            return;
        }
        KNXControl knxControl = buildKnxControl();
        // Indicators forward status on their own main address, so both addresses in the record
        // hold the same value.
        configIndicatorStatusForwarding(knxControl, groupAddressValue);
        knxControl.setControl(KNXControl.KNXControlType.OneBitIndicator.getType());
        knxControl.setType(KNXType.OneBit.getType());
        knxControl.setInverted(invertValueValue.isChecked());
        // Config with the text values
        OneBitIndicatorConfig config = new OneBitIndicatorConfig(firstTextValue.getText().toString(),
                secondTextValue.getText().toString());

        knxControl.setCustomConfig(new Gson().toJson(config));

        saveToDB(knxControl);
    }

    /**
     * The data type is 0 or 1 since float is hidden for eight bits, and no shift or digit index is
     * stored.
     */
    private void saveOrUpdateEightBitsGenericIndicator() {
        if (isInvalidName(R.string.PleaseEnterANameForTheKNXIndicator)) {
            return;
        }
        if (isInvalidValidGroupAddress()) {
            return;
        }
        if (isInvalidRepresentationValue()) {
            return;
        }
        KNXControl knxControl = buildKnxControl();
        configIndicatorStatusForwarding(knxControl, groupAddressValue);
        knxControl.setControl(KNXControl.KNXControlType.EightBitsIndicator.getType());
        knxControl.setType(KNXType.EightBits.getType());
        boolean isRepresentationValueEnabled = representationEnabled.isChecked();
        String representationValueText = representationValue.getText() == null || !isRepresentationValueEnabled ? "" : representationValue.getText().toString();

        int dataType = typeUnsigned.isChecked() ? 0 : 1;
        EightBitsIndicatorConfig config = new EightBitsIndicatorConfig(isRepresentationValueEnabled, representationValueText, dataType);
        knxControl.setCustomConfig(new Gson().toJson(config));
        saveToDB(knxControl);
    }

    /**
     * Stores the representation, the data type code and the digit index.
     */
    private void saveOrUpdateSixTeenBitsGenericIndicator() {
        if (isInvalidName(R.string.PleaseEnterANameForTheKNXIndicator)) {
            return;
        }
        if (isInvalidValidGroupAddress()) {
            return;
        }
        if (isInvalidRepresentationValue()) {
            return;
        }
        KNXControl knxControl = buildKnxControl();
        configIndicatorStatusForwarding(knxControl, groupAddressValue);
        knxControl.setControl(KNXControl.KNXControlType.SixteenBitsIndicator.getType());
        knxControl.setType(KNXType.SixTeenBits.getType());
        boolean isRepresentationValueEnabled = representationEnabled.isChecked();
        String representationValueText = representationValue.getText() == null || !isRepresentationValueEnabled ? "" : representationValue.getText().toString();

        int dataType;
        if (typeSigned.isChecked()) {
            dataType = 1;
        } else if (typeFloat.isChecked()) {
            dataType = 2;
        } else {
            dataType = 0;
        }
        SixTeenBitsIndicatorConfig config = new SixTeenBitsIndicatorConfig(isRepresentationValueEnabled,
                representationValueText, dataType, lastDigitSelectedIndex);
        knxControl.setCustomConfig(new Gson().toJson(config));
        saveToDB(knxControl);
    }

    /**
     * Same as the sixteen-bit indicator with the thirty-two-bit type and config.
     */
    private void saveOrUpdateThirtyTwoBitsGenericIndicator() {
        if (isInvalidName(R.string.PleaseEnterANameForTheKNXIndicator)) {
            return;
        }
        if (isInvalidValidGroupAddress()) {
            return;
        }
        if (isInvalidRepresentationValue()) {
            return;
        }
        KNXControl knxControl = buildKnxControl();
        configIndicatorStatusForwarding(knxControl, groupAddressValue);
        knxControl.setControl(KNXControl.KNXControlType.ThirtyTwoBitsIndicator.getType());
        knxControl.setType(KNXType.ThirtyTwoBits.getType());
        boolean isRepresentationValueEnabled = representationEnabled.isChecked();
        String representationValueText = representationValue.getText() == null || !isRepresentationValueEnabled ? "" : representationValue.getText().toString();

        int dataType;
        if (typeSigned.isChecked()) {
            dataType = 1;
        } else if (typeFloat.isChecked()) {
            dataType = 2;
        } else {
            dataType = 0;
        }
        ThirtyTwoBitsIndicatorConfig config = new ThirtyTwoBitsIndicatorConfig(isRepresentationValueEnabled,
                representationValueText, dataType, lastDigitSelectedIndex);
        knxControl.setCustomConfig(new Gson().toJson(config));
        saveToDB(knxControl);
    }

    /**
     * Stores the unit code and the shift index as decimal text in the plain config. For example,
     * index 2 saves "2", which configTemperatureControl parses back.
     */
    private void saveOrUpdateTemperatureControl() {
        if (isInvalidName(R.string.PleaseEnterANameForTheKNXControl)) {
            return;
        }
        if (isInvalidValidGroupAddress()) {
            return;
        }
        if (isInvalidValidFeedbackGroupAddress()) {
            return;
        }
        KNXControl knxControl = buildKnxControl();
        configControlStatusForwardingAndForceFeedback(knxControl);
        knxControl.setControl(KNXControl.KNXControlType.TemperatureControl.getType());
        knxControl.setType(KNXType.SixTeenBits.getType());
        knxControl.setControlType(KNXControl.ControlType.Numeric.getType());
        if (celcius.isChecked()) {
            knxControl.setUnit(KNXUnit.Celcius.getType());
        } else if (fahrenheit.isChecked()) {
            knxControl.setUnit(KNXUnit.Fahrenheit.getType());
        } else if (kelvin.isChecked()) {
            knxControl.setUnit(KNXUnit.Kelvin.getType());
        }
        knxControl.setConfig(String.valueOf(lastShiftValueSelectedIndex));
        saveToDB(knxControl);
    }

    /**
     * The control type comes from the slider and numeric buttons, and the shift index is stored as
     * decimal text.
     */
    private void saveOrUpdatePercentControl() {
        if (isInvalidName(R.string.PleaseEnterANameForTheKNXControl)) {
            return;
        }
        if (isInvalidValidGroupAddress()) {
            return;
        }
        if (isInvalidValidFeedbackGroupAddress()) {
            return;
        }
        KNXControl knxControl = buildKnxControl();
        configControlStatusForwardingAndForceFeedback(knxControl);
        knxControl.setControl(KNXControl.KNXControlType.PercentControl.getType());
        knxControl.setType(KNXType.EightBits.getType());
        ControlType controlType = typeSlider.isChecked() ? KNXControl.ControlType.Slider : KNXControl.ControlType.Numeric;
        knxControl.setControlType(controlType.getType());
        knxControl.setConfig(String.valueOf(lastShiftValueSelectedIndex));
        saveToDB(knxControl);
    }

    /**
     * Same as the percent save with the angle type.
     */
    private void saveOrUpdateAngleControl() {
        if (isInvalidName(R.string.PleaseEnterANameForTheKNXControl)) {
            return;
        }
        if (isInvalidValidGroupAddress()) {
            return;
        }
        if (isInvalidValidFeedbackGroupAddress()) {
            return;
        }
        KNXControl knxControl = buildKnxControl();
        configControlStatusForwardingAndForceFeedback(knxControl);
        knxControl.setControl(KNXControl.KNXControlType.AngleControl.getType());
        knxControl.setType(KNXType.EightBits.getType());
        ControlType controlType = typeSlider.isChecked() ? KNXControl.ControlType.Slider : KNXControl.ControlType.Numeric;
        knxControl.setControlType(controlType.getType());
        knxControl.setConfig(String.valueOf(lastShiftValueSelectedIndex));
        saveToDB(knxControl);
    }

    /**
     * Checks the up and down address first, then the stop and step address, each with its own
     * error message.
     */
    private void saveOrUpdateShutterControl() {
        if (isInvalidName(R.string.PleaseEnterANameForTheKNXControl)) {
            return;
        }
        if (isInvalidValidUpDownGroupAddress()) {
            return;
        }
        if (isInvalidValidStopStepGroupAddress()) {
            return;
        }
        KNXControl knxControl = buildKnxControl();
        // The stop and step address is stored as the status forwarding address, where
        // configShutterControl reads it back.
        configIndicatorStatusForwarding(knxControl, secondGroupAddressValue);
        knxControl.setControl(KNXControl.KNXControlType.ShutterControl.getType());
        knxControl.setType(KNXType.OneBit.getType());
        String config = upDown.isChecked() ? "0" : "1";
        knxControl.setConfig(config);
        knxControl.setInverted(invertValueValue.isChecked());
        saveToDB(knxControl);
    }

    /**
     * New records start with the fixed value 0xAD34, while edits keep the stored value.
     */
    private void saveOrUpdateRGBControl() {
        if (isInvalidName(R.string.PleaseEnterANameForTheKNXControl)) {
            return;
        }
        if (isInvalidValidGroupAddress()) {
            return;
        }
        if (isInvalidValidFeedbackGroupAddress()) {
            return;
        }
        KNXControl knxControl = buildKnxControl();
        configControlStatusForwardingAndForceFeedback(knxControl);
        if (currentKnxControl == null) {
            knxControl.setValue(0xAD34);
        }
        knxControl.setControl(KNXControl.KNXControlType.RGBControl.getType());
        knxControl.setType(KNXType.TwentyFourBits.getType());
        saveToDB(knxControl);
    }

    /**
     * New records get a fixed starting text value converted with Convert.stringToHexString, while
     * edits keep the stored value. The encoding switch is saved as the inverted flag.
     */
    private void saveOrUpdateTextControl() {
        if (isInvalidName(R.string.PleaseEnterANameForTheKNXControl)) {
            return;
        }
        if (isInvalidValidGroupAddress()) {
            return;
        }
        if (isInvalidValidFeedbackGroupAddress()) {
            return;
        }
        KNXControl knxControl = buildKnxControl();
        knxControl.setInverted(invertValueValue.isChecked());
        if (currentKnxControl == null) {
            knxControl.setStringValue(Convert.getInstance().stringToHexString("Easy KNX Lite"));
        }
        configControlStatusForwardingAndForceFeedback(knxControl);
        knxControl.setControl(KNXControl.KNXControlType.TextControl.getType());
        knxControl.setType(KNXType.OneHundredTwelveBits.getType());
        saveToDB(knxControl);
    }

    /**
     * The name check reuses the control message. inverted is always stored as true, whatever the
     * hidden switch shows.
     */
    private void saveOrUpdateTextIndicator() {
        if (isInvalidName(R.string.PleaseEnterANameForTheKNXControl)) {
            return;
        }
        if (isInvalidValidGroupAddress()) {
            return;
        }
        KNXControl knxControl = buildKnxControl();
        knxControl.setInverted(true);
        if (currentKnxControl == null) {
            knxControl.setStringValue(Convert.getInstance().stringToHexString("Easy KNX Lite"));
        }
        configIndicatorStatusForwarding(knxControl, groupAddressValue);
        knxControl.setControl(KNXControl.KNXControlType.TextIndicator.getType());
        knxControl.setType(KNXType.OneHundredTwelveBits.getType());
        saveToDB(knxControl);
    }

    /**
     * Checked only while value feedback is on. For example, feedback on with an empty address
     * field sets the feedback error and returns true.
     */
    private boolean isInvalidValidFeedbackGroupAddress() {
        if (valueFeedbackSwitch.isChecked() && isInvalidValidGroupAddress(groupAddressFeedbackValue.getText().toString())) {
            groupAddressFeedbackLabel.setError(buildInvalidGroupAddressMessage(true));
            groupAddressFeedbackValue.requestFocusFromTouch();
            return true;
        }
        return false;
    }

    /**
     * A null text counts as valid. Only an empty string sets the error and requests focus.
     */
    private boolean isInvalidText(TextInputLayout textInputLayout, TextInputEditText textInputEditText) {
        if ((textInputEditText.getText() != null && textInputEditText.getText().toString().isEmpty())) {
            textInputLayout.setError(getString(R.string.RepresentationTextEmptyError));
            textInputEditText.requestFocusFromTouch();
            return true;
        }
        return false;
    }

    /**
     * Returns true, after showing an error dialog, when all five HVAC switches are off.
     */
    private boolean isNotSelectedOneHVACMode() {
        boolean valid = false;

        // At least one mode must be enabled
        if (automaticValue.isChecked() || comfortValue.isChecked() || standbyValue.isChecked()
                || economyValue.isChecked() || protectionValue.isChecked()) {
            valid = true;
        }
        if (!valid) {
            showNotHVACModeSelectedErrorDialog();
            return true;
        }
        return false;
    }

    /**
     * Forces status forwarding off with address 0 and stores the dimmer index as decimal text.
     */
    private void saveOrUpdateDimmingControl() {
        if (isInvalidName(R.string.PleaseEnterANameForTheKNXControl)) {
            return;
        }
        if (isInvalidValidGroupAddress()) {
            return;
        }
        KNXControl knxControl = buildKnxControl();
        knxControl.setStatusForwarding(false);
        knxControl.setStatusForwardingGroupAddress(0);
        knxControl.setControl(KNXControl.KNXControlType.DimmingControl.getType());
        knxControl.setType(KNXType.FourBits.getType());
        knxControl.setConfig(String.valueOf(lastDimmerValueSelectedIndex));
        saveToDB(knxControl);
    }

    /**
     * Stores only the unit; there is no shift value for the indicator.
     */
    private void saveOrUpdateTemperatureIndicator() {
        if (isInvalidName(R.string.PleaseEnterANameForTheKNXControl)) {
            return;
        }
        if (isInvalidValidGroupAddress()) {
            return;
        }
        KNXControl knxControl = buildKnxControl();
        configIndicatorStatusForwarding(knxControl, groupAddressValue);
        knxControl.setControl(KNXControl.KNXControlType.TemperatureIndicator.getType());
        knxControl.setType(KNXType.SixTeenBits.getType());
        if (celcius.isChecked()) {
            knxControl.setUnit(KNXUnit.Celcius.getType());
        } else if (fahrenheit.isChecked()) {
            knxControl.setUnit(KNXUnit.Fahrenheit.getType());
        } else if (kelvin.isChecked()) {
            knxControl.setUnit(KNXUnit.Kelvin.getType());
        }
        saveToDB(knxControl);
    }

    /**
     * Stores no type-specific settings beyond control and value type.
     */
    private void saveOrUpdatePercentIndicator() {
        if (isInvalidName(R.string.PleaseEnterANameForTheKNXControl)) {
            return;
        }
        if (isInvalidValidGroupAddress()) {
            return;
        }
        KNXControl knxControl = buildKnxControl();
        configIndicatorStatusForwarding(knxControl, groupAddressValue);
        knxControl.setControl(KNXControl.KNXControlType.PercentIndicator.getType());
        knxControl.setType(KNXType.EightBits.getType());
        saveToDB(knxControl);
    }

    private void saveOrUpdateAngleIndicator() {
        if (isInvalidName(R.string.PleaseEnterANameForTheKNXControl)) {
            return;
        }
        if (isInvalidValidGroupAddress()) {
            return;
        }
        KNXControl knxControl = buildKnxControl();
        configIndicatorStatusForwarding(knxControl, groupAddressValue);
        knxControl.setControl(KNXControl.KNXControlType.AngleIndicator.getType());
        knxControl.setType(KNXType.EightBits.getType());
        saveToDB(knxControl);
    }

    /**
     * Like the RGB control, new records start with the fixed value 0xAD34.
     */
    private void saveOrUpdateRGBIndicator() {
        if (isInvalidName(R.string.PleaseEnterANameForTheKNXControl)) {
            return;
        }
        if (isInvalidValidGroupAddress()) {
            return;
        }
        KNXControl knxControl = buildKnxControl();
        configIndicatorStatusForwarding(knxControl, groupAddressValue);
        if (currentKnxControl == null) {
            knxControl.setValue(0xAD34);
        }
        knxControl.setControl(KNXControl.KNXControlType.RGBIndicator.getType());
        knxControl.setType(KNXType.TwentyFourBits.getType());
        saveToDB(knxControl);
    }

    /**
     * The saved value is the text at the chosen index parsed as int. For example, index 4 holds
     * "5", so the value is 5, the inverse of configSceneControl.
     */
    private void saveOrUpdateSceneControl() {
        if (isInvalidName(R.string.PleaseEnterANameForTheKNXIndicator)) {
            return;
        }
        if (isInvalidValidGroupAddress()) {
            return;
        }
        KNXControl knxControl = buildKnxControl();
        knxControl.setStatusForwarding(false);
        knxControl.setControl(KNXControl.KNXControlType.SceneControl.getType());
        knxControl.setType(KNXType.EightBits.getType());
        knxControl.setValue(Integer.parseInt(SCENE_NUMBER_VALUES.get(lastSceneControlSelectedIndex)));
        knxControl.setInverted(learnValue.isChecked());
        saveToDB(knxControl);
    }

    /**
     * Requires the pulse label text. The mode code, the pulse length index and the label are
     * stored together as JSON.
     */
    private void saveOrUpdatePulseControl() {
        if (isInvalidName(R.string.PleaseEnterANameForTheKNXControl)) {
            return;
        }
        if (isInvalidValidGroupAddress()) {
            return;
        }
        if (isInvalidText(firstTextLabel, firstTextValue)) {
            return;
        }
        KNXControl knxControl = buildKnxControl();
        knxControl.setStatusForwarding(false);
        knxControl.setControl(KNXControl.KNXControlType.PulseControl.getType());
        knxControl.setType(KNXType.OneBit.getType());
        int dataType;
        if (typeSigned.isChecked()) {//Flank
            dataType = 1;
        } else if (typeFloat.isChecked()) {//Pulse
            dataType = 2;
        } else {//Value
            dataType = 0;
        }
        knxControl.setInverted(invertValueValue.isChecked());
        knxControl.setCustomConfig(new Gson().toJson(new PulseControlConfig(lastPulseLengthSelectedIndex, dataType, firstTextValue.getText().toString())));
        saveToDB(knxControl);
    }

    /**
     * After the address checks, it runs the three mode list checks in order: empty, invalid and
     * duplicates. The first failure ends the save.
     */
    private void saveOrUpdateGenericModeControl() {
        if (isInvalidName(R.string.PleaseEnterANameForTheKNXControl)) {
            return;
        }
        if (isInvalidValidGroupAddress()) {
            return;
        }
        if (isInvalidValidFeedbackGroupAddress()) {
            return;
        }
        if (isModesListEmpty()) {
            return;
        }
        if (isModesListInvalidValid()) {
            return;
        }
        if (isModesListDuplicates()) {
            return;
        }
        KNXControl knxControl = buildKnxControl();
        configControlStatusForwardingAndForceFeedback(knxControl);
        knxControl.setControl(KNXControl.KNXControlType.GenericModeControl.getType());
        knxControl.setType(KNXType.EightBits.getType());
        // The adapter's modes are copied into a new RealmList for the record.
        RealmList<ModeControl> modeControls = new RealmList<>();
        modeControls.addAll(modesAdapter.getModes());
        knxControl.setModeControls(modeControls);
        if (currentKnxControl == null) {
            // A new record starts with the first mode's value text parsed as int; text that is not
            // a number throws NumberFormatException.
            knxControl.setValue(Integer.parseInt(knxControl.getModeControls().first().getValue()));
        }
        saveToDB(knxControl);
    }

    /**
     * Requires at least one active mode. The switch states are written into HVACModes before the
     * list is copied.
     */
    private void saveOrUpdateHVACModeControl() {
        if (isInvalidName(R.string.PleaseEnterANameForTheKNXControl)) {
            return;
        }
        if (isInvalidValidGroupAddress()) {
            return;
        }
        if (isInvalidValidFeedbackGroupAddress()) {
            return;
        }
        if (isNotSelectedOneHVACMode()) {
            return;
        }
        KNXControl knxControl = buildKnxControl();
        configControlStatusForwardingAndForceFeedback(knxControl);
        knxControl.setControl(KNXControl.KNXControlType.HVACModeControl.getType());
        knxControl.setType(KNXType.EightBits.getType());
        getHVACActiveModels();
        RealmList<ModeControl> modeControls = new RealmList<>();
        modeControls.addAll(HVACModes);
        knxControl.setModeControls(modeControls);
        // For a new record the first entry is automatic with value "0", so the starting value is
        // 0.
        if (currentKnxControl == null) {
            knxControl.setValue(Integer.parseInt(knxControl.getModeControls().first().getValue()));
        }
        saveToDB(knxControl);
    }

    /**
     * Like the mode control without the feedback check. Status forwarding uses the main address.
     */
    private void saveOrUpdateGenericModeIndicator() {
        if (isInvalidName(R.string.PleaseEnterANameForTheKNXIndicator)) {
            return;
        }
        if (isInvalidValidGroupAddress()) {
            return;
        }
        if (isModesListEmpty()) {
            return;
        }
        if (isModesListInvalidValid()) {
            return;
        }
        if (isModesListDuplicates()) {
            return;
        }
        KNXControl knxControl = buildKnxControl();
        configIndicatorStatusForwarding(knxControl, groupAddressValue);
        knxControl.setControl(KNXControl.KNXControlType.GenericModeIndicator.getType());
        knxControl.setType(KNXType.EightBits.getType());
        RealmList<ModeControl> modeControls = new RealmList<>();
        modeControls.addAll(modesAdapter.getModes());
        knxControl.setModeControls(modeControls);
        if (currentKnxControl == null) {
            knxControl.setValue(Integer.parseInt(knxControl.getModeControls().first().getValue()));
        }
        saveToDB(knxControl);
    }

    /**
     * All five modes are marked active and the value is set to -1 on every save.
     */
    private void saveOrUpdateHVACModeIndicator() {
        if (isInvalidName(R.string.PleaseEnterANameForTheKNXControl)) {
            return;
        }
        if (isInvalidValidGroupAddress()) {
            return;
        }
        KNXControl knxControl = buildKnxControl();
        configIndicatorStatusForwarding(knxControl, groupAddressValue);
        knxControl.setControl(KNXControl.KNXControlType.HVACModeIndicator.getType());
        knxControl.setType(KNXType.EightBits.getType());
        HVACModes.get(0).setActive(true);
        HVACModes.get(1).setActive(true);
        HVACModes.get(2).setActive(true);
        HVACModes.get(3).setActive(true);
        HVACModes.get(4).setActive(true);
        RealmList<ModeControl> modeControls = new RealmList<>();
        modeControls.addAll(HVACModes);
        knxControl.setModeControls(modeControls);
        knxControl.setValue(-1);
        saveToDB(knxControl);
    }

    /**
     * Sets forwarding on with the given field's address. Indicators pass the main address, and the
     * shutter passes its stop and step address.
     */
    private void configIndicatorStatusForwarding(KNXControl knxControl, TextInputEditText groupAddress) {
        int statusForwardingGroupAddress = getGroupAddressFromString(groupAddress.getText().toString());
        knxControl.setStatusForwarding(true);
        knxControl.setStatusForwardingGroupAddress(statusForwardingGroupAddress);
    }

    /**
     * Returns true at once when the list is empty. The dialog's positive action adds a row flagged
     * with the empty-list error, and the save stops either way.
     */
    private boolean isModesListEmpty() {
        // If the list is empty, warn the user and add an item flagged with the empty list error
        if (modesAdapter.isModesListEmpty()) {
            if (getActivity() != null) {
                UISupport.getInstance().showDialog(getActivity(), R.string.Attention,
                        getString(R.string.ModeListEmptyErrorMessage),
                        new CustomDialogFragmentAction() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                modesAdapter.addItemAndSetEmptyListError();

                            }
                        }, null);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * The validity rules are held by ModesAdapter.
     */
    private boolean isModesListInvalidValid() {
        return modesAdapter.isModesListInvalidValid();
    }

    /**
     * Duplicate detection is also held by ModesAdapter.
     */
    private boolean isModesListDuplicates() {
        return modesAdapter.isModesListDuplicates();
    }

    /**
     * Returns true when the name is missing, after flagging the field. Callers stop saving on
     * true.
     */
    private boolean isInvalidName(int message) {
        if (isInvalidValidName()) {
            controlNameLabel.setError(getString(message));
            controlNameValue.requestFocusFromTouch();
            return true;
        } else {
            return false;
        }
    }

    /**
     * A null text counts as valid. Otherwise the style-specific check runs, and failure sets an
     * error that includes the expected format.
     */
    private boolean isInvalidValidGroupAddress() {
        if (groupAddressValue.getText() != null && isInvalidValidGroupAddress(groupAddressValue.getText().toString())) {
            groupAddressLabel.setError(buildInvalidGroupAddressMessage(false));
            groupAddressValue.requestFocusFromTouch();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same test as the main address, but the error names up and down or left and right, following
     * the orientation buttons.
     */
    private boolean isInvalidValidUpDownGroupAddress() {
        if (groupAddressValue.getText() != null && isInvalidValidGroupAddress(groupAddressValue.getText().toString())) {
            groupAddressLabel.setError(buildInvalidUpDownGroupAddressMessage());
            groupAddressValue.requestFocusFromTouch();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks the shutter's second address field.
     */
    private boolean isInvalidValidStopStepGroupAddress() {
        if (secondGroupAddressValue.getText() != null && isInvalidValidGroupAddress(secondGroupAddressValue.getText().toString())) {
            secondGroupAddressLabel.setError(buildInvalidStopStepGroupAddressMessage());
            secondGroupAddressValue.requestFocusFromTouch();
            return true;
        } else {
            return false;
        }
    }

    /**
     * A disabled representation always passes. An empty text sets an error but, unlike the other
     * checks, does not request focus.
     */
    private boolean isInvalidRepresentationValue() {
        if (!representationEnabled.isChecked()) {
            return false;
        }
        if ((representationValue.getText() != null && representationValue.getText().toString().isEmpty())) {
            representationLabel.setError(getString(R.string.SymbolEmptyError));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Appends the expected format of the current style to the base message; three-level format is
     * the fallback. An empty string is returned while no activity is attached.
     */
    private String buildInvalidGroupAddressMessage(boolean feedback) {
        String invalidGroupAddressMessage = "";
        if (getActivity() != null && getActivity().getResources() != null) {
            invalidGroupAddressMessage = getActivity().getResources().getString(
                    feedback ? R.string.InvalidFeedbackGroupAddressMessage : R.string.InvalidGroupAddressMessage);
            if (userGroupAddressStyle == GroupAddressStyle.FREE.ordinal()) {
                invalidGroupAddressMessage += getActivity().getResources().getString(R.string.PlaceholderFreeGroupAddress);
            } else if (userGroupAddressStyle == GroupAddressStyle.TWO_LEVELS.ordinal()) {
                invalidGroupAddressMessage += getActivity().getResources().getString(R.string.PlaceholderTwoLevelGroupAddress);
            } else {
                invalidGroupAddressMessage += getActivity().getResources().getString(R.string.PlaceholderThreeLevelGroupAddress);
            }
        }
        return invalidGroupAddressMessage;
    }

    /**
     * Same construction as buildInvalidGroupAddressMessage, with the base message chosen by the
     * orientation buttons.
     */
    private String buildInvalidUpDownGroupAddressMessage() {
        String invalidGroupAddressMessage = "";
        if (getActivity() != null && getActivity().getResources() != null) {
            invalidGroupAddressMessage = getActivity().getResources().getString(
                    (upDown.isChecked() ? R.string.InvalidUpDownGroupAddressMessage : R.string.InvalidLeftRightGroupAddressMessage));
            if (userGroupAddressStyle == GroupAddressStyle.FREE.ordinal()) {
                invalidGroupAddressMessage += getActivity().getResources().getString(R.string.PlaceholderFreeGroupAddress);
            } else if (userGroupAddressStyle == GroupAddressStyle.TWO_LEVELS.ordinal()) {
                invalidGroupAddressMessage += getActivity().getResources().getString(R.string.PlaceholderTwoLevelGroupAddress);
            } else {
                invalidGroupAddressMessage += getActivity().getResources().getString(R.string.PlaceholderThreeLevelGroupAddress);
            }
        }
        return invalidGroupAddressMessage;
    }

    /**
     * Same construction with the stop and step message.
     */
    private String buildInvalidStopStepGroupAddressMessage() {
        String invalidGroupAddressMessage = "";
        if (getActivity() != null && getActivity().getResources() != null) {
            invalidGroupAddressMessage = getActivity().getResources().getString(R.string.InvalidStopStepGroupAddressMessage);
            if (userGroupAddressStyle == GroupAddressStyle.FREE.ordinal()) {
                invalidGroupAddressMessage += getActivity().getResources().getString(R.string.PlaceholderFreeGroupAddress);
            } else if (userGroupAddressStyle == GroupAddressStyle.TWO_LEVELS.ordinal()) {
                invalidGroupAddressMessage += getActivity().getResources().getString(R.string.PlaceholderTwoLevelGroupAddress);
            } else {
                invalidGroupAddressMessage += getActivity().getResources().getString(R.string.PlaceholderThreeLevelGroupAddress);
            }
        }
        return invalidGroupAddressMessage;
    }

    private void buildSceneNumberValues() {
        // Fills the list with "1".."64", so list index i always holds the text of i + 1. It is
        // cleared first, as the form's view may be built again.
        SCENE_NUMBER_VALUES.clear();
        for (int i = 1; i <= 64; i++) {
            SCENE_NUMBER_VALUES.add(String.valueOf(i));
        }
    }

    /**
     * With feedback off, the forwarding address is 0. With force feedback on, the delay is the
     * picked seconds minus 2; for example, "15" stores 13. Otherwise the stored delay is 0.
     */
    private void configControlStatusForwardingAndForceFeedback(KNXControl knxControl) {
        boolean statusForwarding = valueFeedbackSwitch.isChecked();
        boolean forceFeedbackRequest;
        int statusForwardingGroupAddress;
        if (statusForwarding) {
            statusForwardingGroupAddress = getGroupAddressFromString(groupAddressFeedbackValue.getText().toString());
        } else
            statusForwardingGroupAddress = 0;
        int forceFeedbackRequestDelay = 0;

        if (forceFeedbackSwitch.isChecked()) {
            forceFeedbackRequest = true;
            forceFeedbackRequestDelay = getForceFeedbackIndex();
        } else {
            forceFeedbackRequest = false;
        }
        knxControl.setForceFeedbackRequest(forceFeedbackRequest);
        knxControl.setForceFeedbackRequestDelay(forceFeedbackRequestDelay);
        knxControl.setStatusForwarding(statusForwarding);
        knxControl.setStatusForwardingGroupAddress(statusForwardingGroupAddress);
    }

    /**
     * The picker text is always an entry from 2 to 60, so the result lies between 0 and 58.
     */
    private int getForceFeedbackIndex() {
        return Integer.parseInt(forceFeedbackValue.getText().toString()) - 2;
    }

    /**
     * Creates a fresh list on every call. The mode values are "0" to "4" in index order, and only
     * comfort, standby and economy start active.
     */
    private void buildHVACModels() {
        HVACModes = new LinkedList<>();
        ModeControl autoModeControl = new ModeControl();
        autoModeControl.setName("");
        autoModeControl.setValue("0");
        autoModeControl.setActive(false);
        HVACModes.add(autoModeControl);

        ModeControl comfortModeControl = new ModeControl();
        comfortModeControl.setName("");
        comfortModeControl.setValue("1");
        comfortModeControl.setActive(true);
        HVACModes.add(comfortModeControl);

        ModeControl standbyModeControl = new ModeControl();
        standbyModeControl.setName("");
        standbyModeControl.setValue("2");
        standbyModeControl.setActive(true);
        HVACModes.add(standbyModeControl);

        ModeControl economyModeControl = new ModeControl();
        economyModeControl.setName("");
        economyModeControl.setValue("3");
        economyModeControl.setActive(true);
        HVACModes.add(economyModeControl);

        ModeControl protectionModeControl = new ModeControl();
        protectionModeControl.setName("");
        protectionModeControl.setValue("4");
        protectionModeControl.setActive(false);
        HVACModes.add(protectionModeControl);
    }

    /**
     * Copies the five switch states into HVACModes by index, just before the list is saved.
     */
    private void getHVACActiveModels() {
        HVACModes.get(0).setActive(automaticValue.isChecked());
        HVACModes.get(1).setActive(comfortValue.isChecked());
        HVACModes.get(2).setActive(standbyValue.isChecked());
        HVACModes.get(3).setActive(economyValue.isChecked());
        HVACModes.get(4).setActive(protectionValue.isChecked());
    }

    /**
     * Shown only while a context exists. The save stops either way.
     */
    private void showNotHVACModeSelectedErrorDialog() {
        if (getContext() != null) {
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.Error)
                    .setMessage(R.string.HVACModeListEmptyErrorMessage)
                    .setPositiveButton(R.string.OK, null).create().show();
        }
    }

    private void updateUpDown() {
        groupAddressLabel.setHint(getString(R.string.GroupAddressLeftRight));
    }

    private void updateLeftRight() {
        groupAddressLabel.setHint(getString(R.string.GroupAddressUpDown));
    }
}
