/*
 * Shows the controls of one room, or of the favorites list, and sends a user's value changes to
 * the KNX connection. The room id arrives in the launching intent; the room is loaded from the
 * database, and a headless data-provider fragment plus a list fragment are attached. The activity
 * listens to the Connection singleton for status, errors and refresh requests, and redraws a
 * toolbar status badge and the list to match. Edit mode is a single flag shared by the menu, the
 * list fragment and the delete flow, and adding or editing controls requires a password dialog
 * first. Value sends are converted to hex per control type, saved, then handed to the connection.
 */
package com.pelvotec.easyknx.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.pelvotec.easyknx.R;
import com.pelvotec.easyknx.connections.config.KnxValues;
import com.pelvotec.easyknx.connections.connection.Connection;
import com.pelvotec.easyknx.connections.interfaces.ConnectionListener;
import com.pelvotec.easyknx.connections.model.KnxData;
import com.pelvotec.easyknx.connections.support.Convert;
import com.pelvotec.easyknx.connections.support.UISupport;
import com.pelvotec.easyknx.database.DataBaseHelper;
import com.pelvotec.easyknx.fragment.DetailDataProviderFragment;
import com.pelvotec.easyknx.fragment.DetailFragment;
import com.pelvotec.easyknx.helpers.AnalyticsHelper;
import com.pelvotec.easyknx.helpers.Logger;
import com.pelvotec.easyknx.helpers.Utils;
import com.pelvotec.easyknx.models.AbstractDetailDataProvider;
import com.pelvotec.easyknx.models.KNXControl;
import com.pelvotec.easyknx.models.Room;

import java.io.File;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Registered as the connection listener on every resume; the list fragment calls back into the
 * public methods below (onSendData, onItemRemoved, onEditItemClicked and others) as the user works
 * with controls.
 */
public class DetailActivity extends BaseActivity implements ConnectionListener {

    /* ********** SIMPLE LOGGER ********* */
    private static final String TAG = "DetailActivity";
    /**
     * Passed as the first argument of every regularPrint call in this class; errorPrint calls do
     * not take it.
     */
    private static final boolean logEnable = false;
    private static final String FIREBASE_NAVIGATE_TO_DETAIL = "navigate_to_detail";
    private static final String FIREBASE_NAVIGATE_TO_FAVORITES = "navigate_to_favorites";
    /**
     * Compared with the result code returned by the launched control editor, not used as a request
     * code; only a result equal to 600 reloads the list.
     */
    public static final int REQUEST_CODE_KNX_ITEM = 600;

    /* ********** FRAGMENTS ********* */
    private Fragment currentFragment;
    /**
     * Tag under which the headless provider fragment is added and later found by getDataProvider.
     */
    private static final String FRAGMENT_TAG_DATA_PROVIDER = "FRAGMENT_TAG_DATA_PROVIDER";
    private static final String FRAGMENT_LIST_VIEW = "FRAGMENT_LIST_VIEW";

    /* ********** VARS ********* */
    private Room currentRoom;
    /**
     * Filled by setupForceFeedbackValues with 2..60 and indexed by a control's force-feedback
     * delay, so index 0 gives 2 and index 58 gives 60.
     */
    private List<Integer> FORCE_FEEDBACK_REQUEST_VALUES;
    /**
     * When true the list shows edit affordances, the status badge is hidden, the menu shows Done,
     * and list reloads from connection refreshes are skipped.
     */
    private boolean isInEditMode = false;
    /**
     * Chooses between the enter and exit transition in onResume; cleared when the editor returns
     * result 600 and set back to true once the exit transition plays.
     */
    private boolean sendFromMain = true;
    /**
     * Starts true so the first resume plays a transition; onResume and the add-control path both
     * clear it.
     */
    private boolean mustShowAnimation = true;

    /* ********** LAYOUT ********* */
    private AlertDialog dialog;
    /**
     * Stays null until onCreateOptionsMenu runs, so updateMenuItems does nothing before then.
     */
    private Menu knxItemsMenu;
    /**
     * Intent extra key carrying the id of an existing control to edit; absent when a new control
     * is added.
     */
    public static final String CONTROL_ID = "CONTROL_ID";
    /**
     * Registered in onCreate, since the Activity Result API requires registration before the
     * activity is started.
     */
    private ActivityResultLauncher<Intent> activityResultLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.getInstance().regularPrint(logEnable, TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Registration comes first so the launcher exists before any menu action can launch the
        // editor.
        registerActivityForResult();
        // The delay table must exist before any value is sent, because
        // updatesKNXItemInDBAndRefreshesView indexes into it.
        setupForceFeedbackValues();
        // currentRoom is read by initUI, isFavorite and navigateToKNXItem, so it must be loaded
        // before the UI is built.
        getRoomData();
        initUI();
    }

    @Override
    protected void onResume() {
        Logger.getInstance().regularPrint(logEnable, TAG, "onResume");
        super.onResume();
        // Binding on each resume routes status, error and refresh callbacks to this instance.
        Connection.getInstance().listenerBind(this);
        // Runs before the toolbar is set, so menu updates here only take effect if the menu
        // already exists; onPrepareOptionsMenu applies them again later.
        updateFabIcons();
        // The transition plays only while the flag is set; the entering direction is used unless a
        // return from the editor cleared sendFromMain.
        if (mustShowAnimation) {
            mustShowAnimation = false;
            if (sendFromMain) {
                overridePendingTransitionEnter();
            } else {
                overridePendingTransitionExit();
                sendFromMain = true;
            }
        }
		Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The badge is recomputed on resume because state changes while stopped are not shown.
        updateConnectionStatus();
        sendDataToServer();
    }

    @Override
    protected void onStop() {
        Logger.getInstance().regularPrint(logEnable, TAG, "onStop");
        super.onStop();
        // The dialog is dismissed when the activity stops, finishing or not, so it is not left
        // attached across a stop.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void notificationsStatusChanged() {
        Logger.getInstance().regularPrint(logEnable, TAG, "notificationsStatusChanged");
        // Only the toolbar badge changes; connection-state callbacks do not reload the list.
        updateConnectionStatus();
    }

    @Override
    public void notificationsConnectionErrorOccurred() {
        Logger.getInstance().regularPrint(logEnable, TAG, "notificationsConnectionErrorOccurred");
        // Every connection error opens the same gateway-not-responding dialog, which replaces any
        // dialog already showing.
        selectErrorMessage();
    }

    @Override
    public void visualRefreshKNXItemsCurrentTableView() {
        Logger.getInstance().regularPrint(logEnable, TAG, "updateKNXData");
        // Edit mode blocks reloads so items being edited or reordered are not replaced under the
        // user.
        if (!isInEditMode) {
            if (currentFragment instanceof DetailFragment) {
                ((DetailFragment) currentFragment).reloadData();
            }
        }
    }

    private void initUI() {
        Logger.getInstance().regularPrint(logEnable, TAG, "initUI");
        setContentView(R.layout.activity_detail);
        // Data fragment
        currentFragment = new DetailFragment();
        DetailDataProviderFragment detailDataProviderFragment = new DetailDataProviderFragment();
        // The provider fragment needs the room id before it is added, since it is what loads that
        // room's controls.
        detailDataProviderFragment.setRoomId(currentRoom.getId());
        // Fragments restored from a saved state are removed first, so the new ones are not added
        // beside them.
        for (Fragment restored : getSupportFragmentManager().getFragments()) {
            getSupportFragmentManager().beginTransaction().remove(restored).commit();
        }
        // Added with no container, so it holds data only; commits are asynchronous, so it is not
        // yet findable by tag when initUI returns.
        getSupportFragmentManager().beginTransaction().add(detailDataProviderFragment, FRAGMENT_TAG_DATA_PROVIDER).commit();
        getSupportFragmentManager().beginTransaction().add(R.id.container_item, currentFragment, FRAGMENT_LIST_VIEW).commit();
        // Set toolbar title.
        TextView titleTextView = findViewById(R.id.toolbar_app_name);
        // The same fixed id that isFavorite tests selects the favorites title and analytics event
        // instead of the room's name.
        if (currentRoom.getId().equals("00000000-0000-0000-0000-000000000000")) {
            titleTextView.setText(R.string.FavoriteRoomTitle);
            AnalyticsHelper.getInstance().logEvent(FIREBASE_NAVIGATE_TO_FAVORITES);
        } else {
            titleTextView.setText(currentRoom.getName());
            AnalyticsHelper.getInstance().logEvent(FIREBASE_NAVIGATE_TO_DETAIL);
        }
    }

    /* ********** FAB BUTTONS ********* */

    private void updateFabIcons() {
        Logger.getInstance().regularPrint(logEnable, TAG, "updateFabIcons");
        if (currentFragment instanceof DetailFragment) {
            // An empty control list forces edit mode off, so a room that has lost all controls
            // never stays stuck in edit mode.
            if (((DetailFragment) currentFragment).getDataProvider().getControls().isEmpty()) {
                isInEditMode = false;
            }
            // The status badge is shown only outside edit mode.
            updateConnectedView(!isInEditMode);
            updateEditMode();
            updateMenuItems();
        }
    }

    protected void overridePendingTransitionExit() {
        Logger.getInstance().regularPrint(logEnable, TAG, "overridePendingTransitionExit");
        // Exit slides the opposite way from the enter transition, mirrored for right-to-left
        // languages.
        if (UISupport.getInstance().isLeftToRightLanguage()) {
            overridePendingTransition(R.animator.slide_from_left, R.animator.slide_to_right);
        } else {
            overridePendingTransition(R.animator.slide_from_right, R.animator.slide_to_left);
        }
    }

    /* ********** BUILD ITEM MENU ********* */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.getInstance().regularPrint(logEnable, TAG, "onCreateOptionsMenu");
        knxItemsMenu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.detail_menu, knxItemsMenu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Logger.getInstance().regularPrint(logEnable, TAG, "onPrepareOptionsMenu");
        // Every menu redraw reapplies the visibility rules, so any state change followed by an
        // invalidate is reflected.
        updateMenuItems();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.getInstance().regularPrint(logEnable, TAG, "onOptionsItemSelected");

        int id = item.getItemId();

        if (id == R.id.action_add_control) {
            // The dialog callbacks run after the user answers, so the updateFabIcons call at the
            // end of this method runs before the password is confirmed.
            UISupport.getInstance().showSecurityDialog(this, getString(R.string.EnterPassword),
                    () -> {
                // Prevents a transition from playing on the resume after the editor closes.
                mustShowAnimation = false;
                navigateToKNXItem(null);
            }, () -> {
                //CANCEL
            });
        } else if (id == R.id.action_edit_control) {
            UISupport.getInstance().showSecurityDialog(this, getString(R.string.EnterPassword),
                    () -> {
                        isInEditMode = true;
                        // Needed because the shared updateFabIcons call below has already run
                        // before the password was accepted.
                        updateFabIcons();
                    }, () -> {
                        //CANCEL
                    });
        } else if (id == R.id.action_done_control) {
            // The flag is cleared before the refresh because visualRefreshKNXItemsCurrentTableView
            // skips reloading while in edit mode.
            isInEditMode = false;
            visualRefreshKNXItemsCurrentTableView();
        } else if (id == android.R.id.home) {
            // Home returns RESULT_CANCELED to the caller and finishes, returning early so the
            // shared refresh below is skipped.
            buildResultCanceledIntent();
            finish();
            return true;
        }
        updateFabIcons();
        return super.onOptionsItemSelected(item);
    }

    private void updateMenuItems() {
        Logger.getInstance().regularPrint(logEnable, TAG, "updateMenuItems");

        if (knxItemsMenu != null) {
            SpannableString spanString;
            // Each call first resets every item to its default state, so the branches below only
            // need to override it: add hidden for favorites, edit enabled, done hidden.
            knxItemsMenu.findItem(R.id.action_add_control).setVisible(!isFavorite());

            spanString = new SpannableString(getString(R.string.Edit));

            knxItemsMenu.findItem(R.id.action_edit_control).setTitle(spanString).setEnabled(true).setVisible(true)
                    .setShowAsAction(isFavorite() ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
            knxItemsMenu.findItem(R.id.action_done_control).setVisible(false);

            // A room with no stored controls gets a grey, disabled Edit item; favorites never take
            // this branch.
            if (!DataBaseHelper.getInstance().thereIsKNXItemsForRoomId(currentRoom.getId()) && !isFavorite()) {
                spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.gray_knx)),
                        0, spanString.length(), 0);
                knxItemsMenu.findItem(R.id.action_edit_control).setTitle(spanString).setEnabled(false);
            } else {
                // In edit mode add and edit are swapped for Done, which is the only way back out
                // of edit mode from the menu.
                if (isInEditMode) {
                    knxItemsMenu.findItem(R.id.action_add_control).setVisible(false);
                    knxItemsMenu.findItem(R.id.action_edit_control).setVisible(false);
                    knxItemsMenu.findItem(R.id.action_done_control).setVisible(true);
                }
            }
        }
    }

    /* ********** FOR RESULT ********* */

    private void registerActivityForResult() {
        activityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    Logger.getInstance().regularPrint(logEnable, TAG, "onActivityResult");
                    // Any other result code, including a cancel, leaves the list as it is but
                    // still refreshes the menu.
                    if (result.getResultCode() == REQUEST_CODE_KNX_ITEM) {
                        // Makes the next transition that onResume plays the exit animation.
                        sendFromMain = false;
                        if (currentFragment instanceof DetailFragment) {
                            ((DetailFragment) currentFragment).reloadData();
                        }
                    }
                    updateMenuItems();
                });
    }

    /* ********** TOAST ********* */

    private void updateConnectionStatus() {
        Logger.getInstance().regularPrint(logEnable, TAG, "updateConnectionStatus");

        // Offline mode takes priority over whatever state the connection reports.
        if (DataBaseHelper.getInstance().isOffLineModeEnabled(this)) {
            showOfflineModeToast();
        } else {
            switch (Connection.getInstance().getCurrentState()) {
                case KnxValues.CONNECTED_STATE:
                    showConnectedToast();
                    break;
                // This state leaves the badge as it was; any state other than connected or this
                // one shows Connecting.
                case KnxValues.CONNECTION_STATE_STATE:
                    //NOOPS
                    break;
                default:
                    showConnectingToast();
                    break;
            }
        }
    }

    private void showOfflineModeToast() {
        Logger.getInstance().regularPrint(logEnable, TAG, "showOfflineModeToast");
        // Failures such as the status views being absent are logged and leave the badge unchanged.
        try {
            View bgResource = findViewById(R.id.toolbar_connection_status);
            TextView textView = findViewById(R.id.toolbar_connection_status_text);
            bgResource.setBackground(ContextCompat.getDrawable(textView.getContext(),
                    R.drawable.red_round_view_toolbar));
            textView.setText(R.string.OfflineMode);
        } catch (Exception e) {
            Logger.getInstance().errorPrint(TAG, "showOfflineModeToast", e.getLocalizedMessage());
        }
    }

    private void showConnectingToast() {
        Logger.getInstance().regularPrint(logEnable, TAG, "showConnectingToast");
        try {
            View bgResource = findViewById(R.id.toolbar_connection_status);
            TextView textView = findViewById(R.id.toolbar_connection_status_text);
            bgResource.setBackground(ContextCompat.getDrawable(textView.getContext(),
                    R.drawable.orange_round_view));
            textView.setText(R.string.Connecting);
        } catch (Exception e) {
            Logger.getInstance().errorPrint(TAG, "showConnectingToast", e.getLocalizedMessage());
        }
    }

    private void showConnectedToast() {
        Logger.getInstance().regularPrint(logEnable, TAG, "showConnectedToast");
        try {
            View bgResource = findViewById(R.id.toolbar_connection_status);
            TextView textView = findViewById(R.id.toolbar_connection_status_text);
            bgResource.setBackground(ContextCompat.getDrawable(textView.getContext(),
                    R.drawable.green_round_view_toolbar));
            textView.setText(R.string.Connected);
        } catch (Exception e) {
            Logger.getInstance().errorPrint(TAG, "showConnectedToast", e.getLocalizedMessage());
        }

        // Runs outside the try, so status feedback is requested on connect even if the badge could
        // not be drawn.
        if (currentFragment instanceof DetailFragment) {
            ((DetailFragment) currentFragment).requestStatusFeedbackKNXItemsCurrentTableView();
        }
    }

    /* ********** DIALOG ********* */

    private void selectErrorMessage() {
        Logger.getInstance().regularPrint(logEnable, TAG, "selectErrorMessage");
        showMessageDialog(R.string.ConnectionProblemTitle, R.string.GatewayDoesNotRespondMessage);
    }

    private void showMessageDialog(int title, int message) {
        Logger.getInstance().regularPrint(logEnable, TAG, "showMessageDialog");
        // A finishing activity can no longer show a dialog, so nothing is shown then.
        if (!isFinishing()) {
            // Posted to the UI thread so connection callbacks can call this from any thread; the
            // field holds one dialog at a time, so an open one is dismissed first.
            runOnUiThread(() -> {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog = new AlertDialog.Builder(DetailActivity.this).setTitle(title).setMessage(message)
                        .setNegativeButton(R.string.OK, null)
                        .setPositiveButton(R.string.Send, (dialogInterface, i) -> sendLogToTheSupport()).create();
                dialog.show();
            });
        }
    }

    private void sendLogToTheSupport() {
        // A null export skips sharing without any message to the user.
        File log = Logger.getInstance().exportLogToFile();
        if (log != null) {
            // The authority must match a FileProvider configured for the app, otherwise
            // getUriForFile throws IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(this, "com.pelvotec.easyknx.lite", log);
            // The share intent grants read access to the log URI to the chosen app alone.
            if (uri != null) {
                startActivity(ShareCompat.IntentBuilder.from(this).setText(getString(R.string.KNXFile)).setType("application/txt").addStream(uri).createChooserIntent());
            }
        }
    }

    /* ********** LOGIC ********* */

    public void updateEditMode() {
        Logger.getInstance().regularPrint(logEnable, TAG, "updateEditMode");
        if (currentFragment instanceof DetailFragment) {
            ((DetailFragment) currentFragment).isInEditMode(isInEditMode);
        }
    }

    /* Preset FORCE_FEEDBACK_REQUEST waiting time */
    private void setupForceFeedbackValues() {
        Logger.getInstance().regularPrint(logEnable, TAG, "setupForceFeedbackValues");
        FORCE_FEEDBACK_REQUEST_VALUES = new LinkedList<>();
        // Produces 59 entries; the value at index i is i + 2.
        for (int i = 2; i <= 60; i++) {
            FORCE_FEEDBACK_REQUEST_VALUES.add(i);
        }
    }

    private void getRoomData() {
        Logger.getInstance().regularPrint(logEnable, TAG, "getRoomData");
        String roomId = getIntent().getStringExtra(MainActivity.ROOM_ID);
        // The room id comes from the MainActivity.ROOM_ID extra, which callers must supply.
        currentRoom = DataBaseHelper.getInstance().getRoomById(roomId);
    }

    /* ********** LAYOUT ********* */

    private void updateConnectedView(boolean visible) {
        Logger.getInstance().regularPrint(logEnable, TAG, "updateConnectedView");

        // Posted to the UI thread since updateFabIcons can be reached from dialog and result
        // callbacks; GONE removes the badge from layout rather than leaving a blank space.
        runOnUiThread(() -> {
            try {
                View bgResource = findViewById(R.id.toolbar_connection_status);
                TextView textView = findViewById(R.id.toolbar_connection_status_text);
                int visibility = visible ? View.VISIBLE : View.GONE;
                textView.setVisibility(visibility);
                bgResource.setVisibility(visibility);
            } catch (Exception e) {
                Logger.getInstance().errorPrint(TAG, "updateConnectedView", e.getLocalizedMessage());
            }
        });
    }

    /* ********** DETAIL FRAGMENT LISTENER ********* */

    public void onItemRemoved(int position) {
        Logger.getInstance().regularPrint(logEnable, TAG, "onItemRemoved");
        // Removal waits for confirmation; the position is captured now and used only if Delete is
        // pressed.
        showKNXItemDeleteDialog(new DeleteKNXItemPositiveDialogInterface(position));
    }

    /**
     * Converts the value, stores it unless the control type is momentary, then sends it and gives
     * haptic feedback; an early return skips all three.
     */
    public void onSendData(KNXControl knxControl, long value, String text, boolean isOnStep) {
        Logger.getInstance().regularPrint(logEnable, TAG, "onSendData");

        String hexValue;
        // The stored control number is used as an ordinal into KNXControlType, so its order must
        // match the stored values.
        switch (KNXControl.KNXControlType.values()[knxControl.getControl()]) {
            case OneBitControl:
            case ShutterControl:
            case PulseControl:
            case DimmingControl:
                // Switch, shutter, pulse and dimming types share one helper; the eight-bit family,
                // the sixteen-bit pair, RGB and 32-bit each use their own, and text is converted
                // from the string rather than the number.
                hexValue = Convert.getInstance().longValueToHexStringOneDigit(value);
                break;
            case EightBitsControl:
            case AngleControl:
            case PercentControl:
            case SceneControl:
            case HVACModeControl:
            case GenericModeControl:
                hexValue = Convert.getInstance().longValueToHexStringTwoDigit(value);
                break;
            case SixteenBitsControl:
            case TemperatureControl:
                hexValue = Convert.getInstance().longValueToHexStringFourDigit(value);
                break;
            case RGBControl:
                hexValue = Convert.getInstance().longValueToHexStringSixDigit(value);
                break;
            case ThirtyTwoBitsControl:
                hexValue = Convert.getInstance().longValueToHexStringEightDigit(value);
                break;
            case TextControl:
                hexValue = Convert.getInstance().stringToHexString(text);
                break;
            default: {
                // A type with no case aborts before anything is saved or sent.
                throw new RuntimeException("controlType not defined");
            }
        }

        // Skip an unchanged value that was already set after the last connection
        if (knxControl.getControl() != KNXControl.KNXControlType.ShutterControl.getType() && knxControl.isStatusForwarding()) {
            Date lastConnection = Connection.getInstance().getDateLastConnection();
            Date dateLastControlUpdate = knxControl.getDateLastControlUpdate();
            if (dateLastControlUpdate != null && lastConnection != null && dateLastControlUpdate.compareTo(lastConnection) > 0) {
                if (knxControl.getControl() == KNXControl.KNXControlType.TextControl.getType()) {
                    // Text controls compare the new hex string with the stored string, which
                    // updatesKNXItemInDBAndRefreshesView fills with the hex value; numeric
                    // controls compare the long value.
                    if (hexValue.equals(knxControl.getStringValue())) {
                        return;
                    }
                } else {
                    if (value == knxControl.getValue()) {
                        return;
                    }
                }
            }
        }

        // Save control
        updatesKNXItemInDBAndRefreshesView(knxControl, value, hexValue);

        KnxData data = new KnxData(knxControl, hexValue);
        // isOnStep is passed through unchanged to the connection state machine.
        Connection.getInstance().stateSendData(data, isOnStep);
        UISupport.getInstance().makeHapticFeedback(this);
    }

    private void updatesKNXItemInDBAndRefreshesView(KNXControl knxControl, long value, String hexValue) {
        Logger.getInstance().regularPrint(logEnable, TAG, "updateKNXItem");

        // Scene, pulse, shutter and dimming values are momentary commands, so they are not stored
        // and the list is not refreshed for them.
        if (knxControl.getControl() != KNXControl.KNXControlType.SceneControl.getType()
                && knxControl.getControl() != KNXControl.KNXControlType.PulseControl.getType()
                && knxControl.getControl() != KNXControl.KNXControlType.ShutterControl.getType()
                && knxControl.getControl() != KNXControl.KNXControlType.DimmingControl.getType()) {
            knxControl.setValue(value);
            knxControl.setStringValue(hexValue);
            // The stamp is the connection date, not the current time, which the unchanged-value
            // check in onSendData compares against.
            knxControl.setDateLastControlUpdate(Connection.getInstance().getDateLastConnection());
            DataBaseHelper.getInstance().createOrUpdateKNXControl(knxControl, false);
            // Looked up before the flag check, so the delay index must be within 0..58 for every
            // stored control, e.g. index 3 gives a delay value of 5.
            int forcedFeedbackValue = FORCE_FEEDBACK_REQUEST_VALUES.get(knxControl.getForceFeedbackRequestDelay());
            if (knxControl.isForceFeedbackRequest()) {
                // Schedules a forced status read for this control id after the looked-up delay.
                Connection.getInstance().addForcedFeedbackRunnable(knxControl.getId(), forcedFeedbackValue);
            }
            visualRefreshKNXItemsCurrentTableView();
        }
    }

    public void updateControlPulseKNXItem() {
        Logger.getInstance().regularPrint(logEnable, TAG, "updateControlPulseKNXItem");
        // Pulse controls are not redrawn by the store path, so the fragment asks for an explicit
        // refresh here.
        visualRefreshKNXItemsCurrentTableView();
    }

    public void onEditItemClicked(int position) {
        Logger.getInstance().regularPrint(logEnable, TAG, "onEditItemClicked");
        if (isInEditMode) {
            Logger.getInstance().regularPrint(logEnable, TAG, "onEditItemClicked", String.valueOf(position));
            // Outside edit mode taps on a row's edit area are ignored; inside it, the provider's
            // id for that position opens the editor.
            navigateToKNXItem(getDataProvider().getItemId(position));
        }
    }

    public void onFavItemClicked(int position) {
        Logger.getInstance().regularPrint(logEnable, TAG, "onFavItemClicked");
        if (isInEditMode) {
            Logger.getInstance().regularPrint(logEnable, TAG, "onFavItemClicked", String.valueOf(position));
            if (currentFragment instanceof DetailFragment) {
                ((DetailFragment) currentFragment).updateFavoriteItem(position);
            }
        }
    }

    public void onHideKeyboard() {
        Logger.getInstance().regularPrint(logEnable, TAG, "onHideKeyboard");
        Utils.hideKeyboard(this);
    }

    public AbstractDetailDataProvider getDataProvider() {
        Logger.getInstance().regularPrint(logEnable, TAG, "getDataProvider");
        // Finds the headless fragment added in initUI; null until that asynchronous add has been
        // executed.
        Fragment dataFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_DATA_PROVIDER);
        if (dataFragment != null) {
            return ((DetailDataProviderFragment) dataFragment).getDataProvider();
        }
        return null;
    }

    @Override
    public void startActivity(Intent intent) {
        Logger.getInstance().regularPrint(logEnable, TAG, "startActivity");
        // Every start from this activity, including the share chooser and store pages, plays the
        // enter transition.
        super.startActivity(intent);
        overridePendingTransitionEnter();
    }

    @Override
    public void finish() {
        Logger.getInstance().regularPrint(logEnable, TAG, "finish");
        super.finish();
        // The exit transition follows every finish, including the one after deleting the last
        // favorite.
        overridePendingTransitionExit();
    }

    protected void overridePendingTransitionEnter() {
        Logger.getInstance().regularPrint(logEnable, TAG, "overridePendingTransitionEnter");
        // Entering slides in from the right for left-to-right languages and from the left
        // otherwise.
        if (UISupport.getInstance().isLeftToRightLanguage()) {
            overridePendingTransition(R.animator.slide_from_right, R.animator.slide_to_left);
        } else {
            overridePendingTransition(R.animator.slide_from_left, R.animator.slide_to_right);
        }
    }

    private void buildResultCanceledIntent() {
        Logger.getInstance().regularPrint(logEnable, TAG, "buildResultCanceledIntent");
        Utils.hideKeyboard(this);
        Intent result = new Intent();
        // An empty result intent is set so the caller sees a cancel with no extras.
        setResult(Activity.RESULT_CANCELED, result);
    }

    /* ********** NAVIGATION ********* */

    private void navigateToKNXItem(String itemId) {
        Logger.getInstance().regularPrint(logEnable, TAG, "navigateToKNXItem");
        // The room id is always passed; CONTROL_ID only when editing, which is how the editor
        // tells add from edit.
        Intent intent = new Intent(this, KNXTypeMenuActivity.class);
        intent.putExtra(MainActivity.ROOM_ID, currentRoom.getId());
        if (itemId != null) {
            intent.putExtra(CONTROL_ID, itemId);
        }

        // The item limit applies only to adding; editing an existing control is never blocked.
        if (!DataBaseHelper.getInstance().canAddItems() && itemId == null) {
            showMaxControlsAlert();
        } else {
            activityResultLauncher.launch(intent);
        }
    }

    private boolean isFavorite() {
        Logger.getInstance().regularPrint(logEnable, TAG, "isFavorite");
        // The fixed id identifies the favorites list, which hides add and deletes favorites
        // instead of controls.
        return currentRoom.getId().equals("00000000-0000-0000-0000-000000000000");
    }

    /* ********** DIALOGS ********* */

    private class OnShowListenerDeleteButton implements DialogInterface.OnShowListener {
        @Override
        public void onShow(DialogInterface dialogInterface) {
            Logger.getInstance().regularPrint(logEnable, TAG, "OnShowListenerDeleteButton", "onShow");
            // The positive button exists only once the dialog is shown, so its colour is set in
            // this show listener, through the dialog field that holds the delete dialog.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                    getResources().getColor(R.color.delete_color));
        }
    }

    private void showKNXItemDeleteDialog(DeleteKNXItemPositiveDialogInterface positiveDialogListener) {
        Logger.getInstance().regularPrint(logEnable, TAG, "showKNXItemDeleteDialog");
        if (!isFinishing()) {
            dialog = new AlertDialog.Builder(DetailActivity.this)
                    .setTitle(R.string.Attention)
                    .setMessage(isFavorite() ? R.string.DeleteFavoriteMessage : R.string.DeleteKNXControlMessage)
                    .setPositiveButton(R.string.Delete, positiveDialogListener)
                    .setNegativeButton(R.string.Cancel, null).create();
            // Attached before show so the Delete button is tinted when it first appears.
            dialog.setOnShowListener(new OnShowListenerDeleteButton());
            dialog.show();
        }
    }

    private void showMaxControlsAlert() {
        Logger.getInstance().regularPrint(logEnable, TAG, "showMaxControlsAlert");

        if (!isFinishing()) {
            // Uses the same single dialog field, dismissing any open dialog before showing the
            // limit alert.
            runOnUiThread(() -> {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog = new AlertDialog.Builder(DetailActivity.this)
                        .setTitle(R.string.Attention)
                        .setMessage(R.string.MaxKNXItemMessageAndroid)
                        .setPositiveButton(R.string.Buy, (dialogInterface, i) -> {
                            try {
                                // Opens the store app first; if no app handles that link, the web
                                // store page is opened instead.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.pelvotec.easyknx")));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.pelvotec.easyknx")));
                            }
                        }).setNegativeButton(R.string.Cancel, null)
                        .create();
                dialog.show();
            });
        }
    }

    private class DeleteKNXItemPositiveDialogInterface implements DialogInterface.OnClickListener {

        /**
         * Row position captured when the dialog was built; it is not rechecked against the current
         * list.
         */
        private final int mPosition;

        DeleteKNXItemPositiveDialogInterface(int position) {
            mPosition = position;
        }

        public void onClick(DialogInterface dialogInterface, int which) {
            Logger.getInstance().regularPrint(logEnable, TAG, "DeleteKNXItemPositiveDialogInterface", "onClick");
            if (currentFragment instanceof DetailFragment) {
                // Favorites only lose their favorite mark; in a room the control itself is
                // removed.
                if (isFavorite()) {
                    ((DetailFragment) currentFragment).removeFavoriteItem(mPosition);
                } else {
                    ((DetailFragment) currentFragment).removeItem(mPosition);
                }
                // Emptying the favorites list closes the screen; emptying a room only leaves edit
                // mode.
                if (((DetailFragment) currentFragment).isEmptyControls()) {
                    if (isFavorite()) {
                        finish();
                    } else {
                        isInEditMode = false;
                    }
                }
                // Still runs after finish, redrawing the menu and badge for the new state.
                updateFabIcons();
            }
        }
    }

    /* ********** LANDSCAPE PORTRAIT ********* */

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (currentFragment instanceof DetailFragment) {
            ((DetailFragment) currentFragment).onDeviceRotated();
        }
    }

    private void sendDataToServer() {
        Logger.getInstance().regularPrint(logEnable, TAG, "sendDataToServer");
    }
}
