/*
 * Form for a room's name, floor and icon, backed by DataBaseHelper. onCreate loads the room, if
 * any, before building the UI, because updateUI and buildIconsData branch on currentRoom and its
 * icon name. Floors are loaded first so the dropdown can be filled and a default floor picked;
 * with no floors the screen closes. Save checks the name is not empty, turns the chosen floor name
 * back into an id, and stores the room as new or as an update. It then returns
 * REQUEST_CODE_NEW_EDIT_ROOMS, while back and Cancel return RESULT_CANCELED.
 */
package com.pelvotec.easyknx.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.pelvotec.easyknx.R;
import com.pelvotec.easyknx.adapter.RecyclerViewIconsAdapter;
import com.pelvotec.easyknx.config.Constants;
import com.pelvotec.easyknx.database.DataBaseHelper;
import com.pelvotec.easyknx.helpers.AnalyticsHelper;
import com.pelvotec.easyknx.helpers.AutoCompleteAdapter;
import com.pelvotec.easyknx.helpers.ClearErrorTextHelper;
import com.pelvotec.easyknx.helpers.ItemOffsetDecoration;
import com.pelvotec.easyknx.helpers.TextInputLayoutClearButton;
import com.pelvotec.easyknx.helpers.Utils;
import com.pelvotec.easyknx.models.Floor;
import com.pelvotec.easyknx.models.Icon;
import com.pelvotec.easyknx.models.Room;

import java.util.LinkedList;
import java.util.List;

/**
 * Creates a room when no MainActivity.ROOM_ID extra is given, otherwise edits the stored room
 * with that id.
 */
public class RoomsActivity extends BaseActivity {

    /**
     * Used as the result code after a successful save, not only as the request code.
     */
    public static final int REQUEST_CODE_NEW_EDIT_ROOMS = 100;
    /**
     * Floor names in the same order as floors; the dropdown shows these, and getSelectedFloorId
     * maps a name back to an id.
     */
    private final List<String> floorsData = new LinkedList<>();
    /**
     * Null while creating a room; when editing, it holds the stored room whose id and order are
     * kept on save.
     */
    private Room currentRoom;
    private int currentIconSelectedPosition = 0;
    /**
     * The icon choice is tracked by name; it starts at the first room icon and is overwritten by
     * the stored icon when editing.
     */
    private String currentIconSelectedName = Constants.ROOM_ICONS[ currentIconSelectedPosition ];


    private TextInputLayout roomNameLabel;
    private TextInputEditText roomNameValue;
    private RecyclerViewIconsAdapter recyclerViewIconsAdapter;
    private AutoCompleteTextView floorsValue;
    private RecyclerView iconsRecyclerView;
    private List<Floor> floors;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rooms);
        // Must precede setupUI, since updateUI and logNavigateEvent both test currentRoom.
        getRoomData();
        setupUI();
        logNavigateEvent();
    }

    private void logNavigateEvent() {
        if (currentRoom == null) {
            AnalyticsHelper.getInstance().logEvent("navigate_to_new_room");

        } else {
            AnalyticsHelper.getInstance().logEvent("navigate_to_edit_room");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the keyboard and the name field's end icon each time the screen returns to the
        // front.
        clearEditTextFocus();
    }

    private void getRoomData() {
        String roomId = getIntent().getStringExtra(MainActivity.ROOM_ID);
        if (roomId != null) {
            this.currentRoom = DataBaseHelper.getInstance().getRoomById(roomId);
        }
    }

    private void setupUI() {
        setupEditText();
        setupFloorValue();
        // setupFloorValue calls finish when the floor list is null; stopping here keeps updateUI
        // from reading that null list.
        if (isFinishing()) {
            return;
        }
        // updateUI must run before setupIconsRecyclerView so an edited room's stored icon name is
        // in place when buildIconsData picks the selected icon.
        updateUI();
        setupIconsRecyclerView();
    }


    private void setupIconsRecyclerView() {

        //Data
        LinkedList<Icon> iconList = buildIconsData();

        //Recycler View
        iconsRecyclerView = findViewById(R.id.icons_recycler_view);

        ItemOffsetDecoration itemOffsetDecoration = new ItemOffsetDecoration(this, R.dimen.icon_item_offset);
        // Added without a count check because this setup runs only once, from onCreate.
        iconsRecyclerView.addItemDecoration(itemOffsetDecoration);
        iconsRecyclerView.setHasFixedSize(true);

        //Adapter
        boolean hasTitleImageText = false;
        recyclerViewIconsAdapter = new RecyclerViewIconsAdapter(iconList, hasTitleImageText);
        iconsRecyclerView.setAdapter(recyclerViewIconsAdapter);

        //Layout Manager
        GridLayoutManager linearLayoutManager = new GridLayoutManager(this, 2, GridLayoutManager.HORIZONTAL, false);
        iconsRecyclerView.setLayoutManager(linearLayoutManager);

        //Listeners
        recyclerViewIconsAdapter.setIconOnClickListener(new IconOnClickListener());

        //Go to selected position
        linearLayoutManager.scrollToPosition(currentIconSelectedPosition);
    }

    private void updateUI() {
        if (currentRoom == null) {
            setTitle(R.string.NewRoom);
            // A new room defaults to the first floor in the list.
            floorsValue.setText(getNameForNewRoomId());
        } else {
            roomNameValue.setText(currentRoom.getName());
            setTitle(R.string.EditRoom);
            floorsValue.setText(getNameForFloorId(currentRoom.getFloorId()));
            currentIconSelectedName = currentRoom.getIcon();
            clearEditTextFocus();
        }
    }

    private String getNameForNewRoomId() {
        if (floors.isEmpty()) {
            // An empty floor list closes the screen, but setupUI has already passed its
            // isFinishing check, so the icon grid is still built before the activity ends.
            finish();
            return "";
        } else {
            return floors.get(0).getName();
        }
    }

    /**
     * Linear search by id; returns "" when no floor matches, which leaves the dropdown blank and
     * makes getSelectedFloorId return "" on save.
     */
    private String getNameForFloorId(String floorId) {
        for (int i = 0; i < floors.size(); i++) {
            if (floorId.equals(floors.get(i).getId())) {
                return floors.get(i).getName();
            }
        }
        return "";
    }


    private void setupEditText() {
        roomNameLabel = findViewById(R.id.room_name_label);
        roomNameValue = findViewById(R.id.room_name_value);
        // Typing clears any error set by showErrorDialog.
        roomNameValue.addTextChangedListener(new ClearErrorTextHelper(roomNameLabel));
        roomNameValue.setOnFocusChangeListener(new TextInputLayoutClearButton(roomNameLabel));
    }

    private void clearEditTextFocus() {
        roomNameValue.clearFocus();
        // The end icon is hidden here along with dropping focus, so it does not stay visible after
        // the field loses focus.
        if (roomNameLabel.isEndIconVisible()) {
            roomNameLabel.setEndIconVisible(false);
        }
        Utils.hideKeyboard(this);
    }


    private void setupFloorValue() {
        floorsValue = findViewById(R.id.floors_value);
        floors = DataBaseHelper.getInstance().getFloors();
        // A null floor list closes the screen, and setupUI stops there.
        if (floors != null) {
            for (Floor f : floors) {
                floorsData.add(f.getName());
            }
        } else {
           finish();
        }

        // Built even when floors is null, so the field is valid but empty while the activity
        // finishes.
        AutoCompleteAdapter<String> adapter = new AutoCompleteAdapter<>(this, R.layout.list_item, floorsData);
        floorsValue.setAdapter(adapter);
        // TYPE_NULL plus a null key listener make the field non-typeable, so its text only changes
        // through dropdown picks or setText.
        floorsValue.setInputType(InputType.TYPE_NULL);
        floorsValue.setKeyListener(null);

        // Focusing the floor picker takes focus from the name field and hides the keyboard.
        floorsValue.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                clearEditTextFocus();
            }
        });
    }

    /**
     * Maps the shown name back to an id by the first floor with that name, so floors with
     * duplicate names resolve to the earliest one; returns "" when nothing matches.
     */
    private String getSelectedFloorId() {
        String name = floorsValue.getText().toString();
        if (floors != null) {
            for (Floor f : floors) {
                if (name.equals(f.getName())) {
                    return f.getId();
                }
            }
        }
        return "";
    }


    private void saveRoom() {
        if (isValidRoom() && (roomNameValue.getText() != null)) {

            //Create or update room object
            Room roomObject = new Room(roomNameValue.getText().toString(), currentIconSelectedName, getSelectedFloorId());

            if (currentRoom != null) {
                // The room is read again from the database so the saved order is the current
                // stored one, not the one loaded when the screen opened.
                Room currentDBRoom = DataBaseHelper.getInstance().getRoomById(currentRoom.getId());

                roomObject.setId(currentRoom.getId());
                roomObject.setOrder(currentDBRoom.getOrder());
            }

            // The second argument is true only for a new room, choosing create over update.
            DataBaseHelper.getInstance().createOrUpdateRoom(roomObject, currentRoom == null);
            Intent intent = new Intent();
            setResult(REQUEST_CODE_NEW_EDIT_ROOMS, intent);
            finish();
        } else {
            showErrorDialog();
        }
    }

    private void showErrorDialog() {
        // The error stays on the label until the name text changes.
        roomNameLabel.setError(getString(R.string.YouMustEnterANameForTheRoom));
    }

    private boolean isValidRoom() {
        if (roomNameValue.getText() == null) {
            return false;
        } else {
            return !roomNameValue.getText().toString().isEmpty();
        }
    }

    @Override
    public void onBackPressed() {
        // Sets RESULT_CANCELED before the default back handling closes the screen.
        buildResultCanceledIntent();
        super.onBackPressed();
    }

    private void buildResultCanceledIntent() {
        Intent intent = new Intent();
        setResult(Activity.RESULT_CANCELED, intent);
    }

    /**
     * Marks the icon whose name equals currentIconSelectedName and records its index; if no name
     * matches, no icon is marked and the index keeps its previous value.
     */
    private LinkedList<Icon> buildIconsData() {
        LinkedList<Icon> iconList = new LinkedList<>();
        for (int i = 0; i < Constants.ROOM_ICONS.length; i++) {
            Icon iconObject = new Icon(Constants.ROOM_ICONS[ i ]);

            if (currentIconSelectedName.equals(iconObject.getName())) {
                currentIconSelectedPosition = i;
                iconObject.setSelected(true);
            }

            iconList.add(iconObject);
        }
        return iconList;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save_cancel_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_save) {
            saveRoom();
        } else if (id == R.id.action_cancel) {
            // Cancel sets the same canceled result as the back press.
            buildResultCanceledIntent();
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returns true so the menu is always shown as inflated.
        return true;
    }

    private class IconOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            int itemPosition = iconsRecyclerView.getChildAdapterPosition(view);
            if (itemPosition == RecyclerView.NO_POSITION) {
                return;
            }
            recyclerViewIconsAdapter.setIconSelected(itemPosition);
            // The adapter rows follow Constants.ROOM_ICONS order, so the tapped position gives the
            // icon name directly; currentIconSelectedPosition is left unchanged because it is only
            // used for the first scroll.
            currentIconSelectedName = Constants.ROOM_ICONS[ itemPosition ];
        }
    }
}
