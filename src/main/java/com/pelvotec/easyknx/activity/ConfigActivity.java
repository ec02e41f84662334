/*
 * Shows the settings screen and saves what the user enters back into the single stored User
 * record. onCreate registers the result launcher, binds every widget in initUI, attaches click
 * listeners and fills the fields from the database in updateUI. Most actions first pass
 * UISupport's password dialog: save, security, language, erase and non-forced import. Saving
 * validates the gateway address before anything is written. With remote connection on, saving
 * waits for an asynchronous ping and closes the screen from its callback. The shared `dialog`
 * field, the progress overlay and UISupport's importing flag coordinate the dialogs and the
 * asynchronous paths.
 */
package com.pelvotec.easyknx.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.pelvotec.easyknx.R;
import com.pelvotec.easyknx.config.Constants;
import com.pelvotec.easyknx.connections.config.KnxValues;
import com.pelvotec.easyknx.connections.connection.ICompletionResult;
import com.pelvotec.easyknx.connections.model.GroupAddressStyle;
import com.pelvotec.easyknx.connections.support.IpUtils;
import com.pelvotec.easyknx.connections.support.UISupport;
import com.pelvotec.easyknx.database.DataBaseHelper;
import com.pelvotec.easyknx.helpers.AnalyticsHelper;
import com.pelvotec.easyknx.helpers.AutoCompleteAdapter;
import com.pelvotec.easyknx.helpers.ClearErrorTextHelper;
import com.pelvotec.easyknx.helpers.ImportExportDataHelper;
import com.pelvotec.easyknx.helpers.Logger;
import com.pelvotec.easyknx.helpers.TextInputLayoutClearButton;
import com.pelvotec.easyknx.helpers.Utils;
import com.pelvotec.easyknx.models.User;
import com.pelvotec.easyknx.security.CustomDialogFragmentAction;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Handles its own widget clicks and switch changes through the two implemented listener
 * interfaces, dispatching on the view id.
 */
public class ConfigActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Sent back as the result code every time the screen finishes, whether the user saved or
	 * cancelled.
	 */
	public static final int REQUEST_CODE_CONFIG = 200;
	private static final String TAG = ConfigActivity.class.getSimpleName();
	private static final boolean logEnable = false;
	private static final String FIREBASE_NAVIGATE_TO_EVENT = "navigate_to_settings";

	/**
	 * Timeout choices offered in the scanning-time dropdown; the saved value is looked up here by
	 * lastScanningTimeValueSelectedIndex.
	 */
	private final List<Integer> scanningTimeData = Constants.TIMEOUT_VALUES;

	private SwitchCompat autoDiscoveryMode;

	private TextInputLayout gatewayIpLabel;
	private TextInputLayout remoteIpUrlLabel;
	private TextInputLayout remotePortLabel;

	private TextInputEditText gatewayIpValue;
	private TextInputEditText remoteIpUrlValue;
	private TextInputEditText remotePortValue;
	private AutoCompleteTextView scanningTimeValue;
	/**
	 * Receives focus in onResume so no text field holds it and the keyboard stays hidden.
	 */
	private AutoCompleteTextView fakeFocus;

	private SwitchCompat switchNATMode;
	private RadioButton typeFree;
	private RadioButton typeTwoLevels;
	private RadioButton typeThreeLevels;

	private RadioButton appearanceLightValue;
	private RadioButton appearanceDarkValue;
	private RadioGroup appearanceValues;

	private SwitchCompat autoAppearanceValue;

	private SwitchCompat hapticFeedbackEnabled;
	private SwitchCompat offLineModeEnabled;

	private SwitchCompat remoteConnectionMode;

	private TextView autoDiscoveryModeText;
	private TextView securityValue;
	private TextView currentLanguage;

	private Button defaultGatewayIpButton;
	private Button openSecurity;

	private ScrollView scrollView;

	private FrameLayout progressLayout;
	/**
	 * Only one AlertDialog is tracked at a time; each method that builds a new one first dismisses
	 * this one if it is still showing.
	 */
	private AlertDialog dialog;

	/**
	 * Index into scanningTimeData, not a timeout value; initUI sets it to 1, and it changes on a
	 * dropdown pick or when getScanningTimeText finds the stored timeout.
	 */
	private int lastScanningTimeValueSelectedIndex;
	private final Handler handler = new Handler();
	private Runnable openBackupsActivity;
	private int backupMenuTouchCount = 0;
	/**
	 * The single launcher used for SecurityActivity, LanguageActivity and the document picker; the
	 * one callback tells their results apart by result code and by whether a data Uri came back.
	 */
	private ActivityResultLauncher<Intent> activityResultLauncher;
	/**
	 * Folder and file name passed to ImportExportDataHelper.exportDataBase when exporting.
	 */
	private static final String SHARED_FOLDER = "shared";


	private static final String FILE_NAME = "easyknx_data.knx";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// registerForActivityResult must run before the activity reaches STARTED, so it is done
		// first in onCreate.
		registerActivityForResult();
		AnalyticsHelper.getInstance().logEvent(FIREBASE_NAVIGATE_TO_EVENT);
		setContentView(R.layout.activity_config);

		initUI();
		createListeners();
		// updateUI runs after initUI because it writes into the widgets initUI looks up, and it
		// fires the check listeners attached there.
		updateUI();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshed on every resume so the labels show changes made in SecurityActivity or
		// LanguageActivity after they close.
		updateSecurityValue();
		updateCurrentLanguage();
		// The clear-field end icon is hidden and focus moved to the dummy field so no field shows
		// as being edited when the screen reappears.
		gatewayIpLabel.setEndIconVisible(false);
		fakeFocus.requestFocus();
		Utils.hideKeyboard(this);
	}

	@Override
	public void onBackPressed()
	{
		// Back is ignored while the progress overlay shows, that is during the remote ping or a
		// file import.
		if (progressLayout != null && progressLayout.getVisibility() == View.VISIBLE) {
			return;
		}
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.save_cancel_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu actions are ignored while the overlay is visible, so a second save cannot start
		// while a ping is pending.
		if (progressLayout != null && progressLayout.getVisibility() == View.VISIBLE) {
			return super.onOptionsItemSelected(item);
		}

		int itemId = item.getItemId();
		if (itemId == R.id.action_save)
		{
 			// Saving needs the password first. finish() runs only when saveUserConfig returns
 			// true; in remote mode it returns false and the screen is closed later by saveIpOrUrl.
 			UISupport.getInstance().showSecurityDialog(this, getString(R.string.EnterPassword), () -> {
 				if(saveUserConfig())
				{
					finish();
				}
			}, () -> {
 				// dialog dismissed
			});
 			return super.onOptionsItemSelected(item);
		}

		if (itemId == R.id.action_cancel)
		{
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void finish() {
		// Detaches listeners and, 2000 ms later, clears the importing flag that importOK and erase
		// set just before calling finish.
		destroyListeners();
		new Handler().postDelayed(() -> UISupport.getInstance().updateIsImporting(false), 2000);
		buildFinishResultIntent();
		super.finish();
	}

	private void buildFinishResultIntent() {
	    // The result intent carries no extras; the caller only sees the fixed code 200.
	    Intent resultIntent = new Intent();
        setResult(REQUEST_CODE_CONFIG, resultIntent);
	}

	private void initUI() {

		setTitle(R.string.Settings);

		// Scanning items
		scanningTimeValue = findViewById(R.id.scanning_time_value);
		fakeFocus = findViewById(R.id.fake_focus); // to fake focus and hide keyboard

		// Auto-discovery items
		autoDiscoveryMode = findViewById(R.id.auto_discovery_mode);
		autoDiscoveryMode.setOnCheckedChangeListener(this);

		gatewayIpLabel = findViewById(R.id.gateway_ip_label);
		gatewayIpValue = findViewById(R.id.gateway_ip_value);
		gatewayIpValue.addTextChangedListener(new ClearErrorTextHelper(gatewayIpLabel));
		gatewayIpValue.setOnFocusChangeListener(new TextInputLayoutClearButton(gatewayIpLabel));

		// NAT mode
		switchNATMode = findViewById(R.id.switchNATMode);

		defaultGatewayIpButton = findViewById(R.id.default_gateway_ip);
		autoDiscoveryModeText = findViewById(R.id.auto_discovery_mode_text);

		remoteConnectionMode = findViewById(R.id.remote_connection_mode);
		remoteConnectionMode.setOnCheckedChangeListener(this);
		remoteIpUrlLabel = findViewById(R.id.remote_ip_label);
		remoteIpUrlValue = findViewById(R.id.remote_ip_url);
		remoteIpUrlValue.addTextChangedListener(new ClearErrorTextHelper(remoteIpUrlLabel));
		remoteIpUrlValue.setOnFocusChangeListener(new TextInputLayoutClearButton(remoteIpUrlLabel));

		remotePortLabel = findViewById(R.id.remote_port_label);
		remotePortValue = findViewById(R.id.remote_port);
		remotePortValue.addTextChangedListener(new ClearErrorTextHelper(remotePortLabel));
		remotePortValue.setOnFocusChangeListener(new TextInputLayoutClearButton(remotePortLabel));


		// Group address display style
		typeFree = findViewById(R.id.type_free);
		typeTwoLevels = findViewById(R.id.type_two_levels);
		typeThreeLevels = findViewById(R.id.type_three_levels);

		// EXPORT / IMPORT items
		Button exportData = findViewById(R.id.export_data);
		Button importData = findViewById(R.id.import_data);

		// The dropdown starts on index 1 until updateUI replaces the text with the stored timeout.
		scanningTimeValue.setAdapter(new AutoCompleteAdapter<>(this, R.layout.list_item, scanningTimeData));
		lastScanningTimeValueSelectedIndex = 1;
		// Records the picked position; saveUserConfig later turns it into a value through
		// scanningTimeData.
		scanningTimeValue.setOnItemClickListener((adapterView, view, position, id) -> lastScanningTimeValueSelectedIndex = position);
		// With no input type and no key listener the field accepts no typing, so it works as a
		// pick-only list; focusing it clears focus from the text fields and hides the keyboard.
		scanningTimeValue.setInputType(InputType.TYPE_NULL);
		scanningTimeValue.setKeyListener(null);
		scanningTimeValue.setOnFocusChangeListener((view, hasFocus) -> {
			if (hasFocus)
			{
				clearEditTextFocus();
			}
		});
		scanningTimeValue.setText(String.valueOf(scanningTimeData.get(lastScanningTimeValueSelectedIndex)));

		progressLayout = findViewById(R.id.progressBarHolder);
		progressLayout.setVisibility(View.GONE);

		exportData.setOnClickListener(this);

		// The import button is shown disabled and greyed out.
		importData.setEnabled(false);
		importData.setBackgroundColor(getResources().getColor(R.color.light_gray_seek));

		// Appearance
		initAutoAppearanceUI();

		// Info items
		initInfoView();

		openSecurity = findViewById(R.id.open_security);
		securityValue = findViewById(R.id.security_value);

		initOffLineView();
		initHapticFeedbackView();


		Button eraseAllData = findViewById(R.id.erase_all_data);
		eraseAllData.setOnClickListener(this);
		Button sendLogToTheSupport = findViewById(R.id.send_log_to_the_support);
		sendLogToTheSupport.setOnClickListener(ConfigActivity.this);

		currentLanguage = findViewById(R.id.current_language);
		Button changeLanguage = findViewById(R.id.change_language);
		changeLanguage.setOnClickListener(this);

		scrollView = findViewById(R.id.scroll_view);

	}

	private void initOffLineView() {
		offLineModeEnabled = findViewById(R.id.offLine_mode_enabled);
		boolean enableOffLineMode = DataBaseHelper.getInstance().isOffLineModeEnabled(this);
		offLineModeEnabled.setChecked(enableOffLineMode);
	}

	private void initHapticFeedbackView() {
		RelativeLayout hapticFeedbackLayout = findViewById(R.id.haptic_feeback_layout);
		hapticFeedbackEnabled = findViewById(R.id.haptic_feedback_enabled);
		// The haptic row starts hidden and unchecked; it is shown only on devices with feedback
		// support. Otherwise the switch stays false, and saveUserConfig stores false.
		hapticFeedbackLayout.setVisibility(View.GONE);
		hapticFeedbackEnabled.setChecked(false);
		if (UISupport.getInstance().hasFeedbackSupport(this))
		{
			hapticFeedbackLayout.setVisibility(View.VISIBLE);
			boolean enableHapticFeedback = DataBaseHelper.getInstance().isHapticFeedback();
			hapticFeedbackEnabled.setChecked(enableHapticFeedback);
		}
	}

	private void initAutoAppearanceUI() {
		autoAppearanceValue = findViewById(R.id.auto_appearance_value);
		appearanceValues = findViewById(R.id.appearance_values);
		appearanceLightValue = findViewById(R.id.appearance_light_value);
		appearanceDarkValue = findViewById(R.id.appearance_dark_value);
		// The switch state is set before the listeners on the next lines are attached, so this
		// initial setChecked does not reach onCheckedChanged.
		updateAutoAppearanceUI(UISupport.getInstance().isAutomaticAppearance());
		autoAppearanceValue.setOnCheckedChangeListener(this);
		appearanceLightValue.setOnCheckedChangeListener(this);
	}

	private void updateAutoAppearanceUI(boolean enable) {
		// When automatic, the manual light/dark radios are hidden and set from the system night
		// mode, and that choice is also stored through updateLightModeAppearance.
		autoAppearanceValue.setChecked(enable);
		if (enable)
		{
			appearanceValues.setVisibility(View.GONE);
			// Masks uiMode with UI_MODE_NIGHT_MASK; the result equals UI_MODE_NIGHT_YES only while
			// the system is in dark mode.
			boolean isDarkTheme = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

			if (isDarkTheme)
			{
				appearanceLightValue.setChecked(false);
				appearanceDarkValue.setChecked(true);
				UISupport.getInstance().updateLightModeAppearance( false);
			} else
			{
				appearanceLightValue.setChecked(true);
				appearanceDarkValue.setChecked(false);
				UISupport.getInstance().updateLightModeAppearance( true);
			}
		}else {
			appearanceValues.setVisibility(View.VISIBLE);
			// In manual mode only the dark case is set here; a stored light choice relies on the
			// radios' layout state.
			if (!UISupport.getInstance().isAutomaticAppearanceLight())
			{
				appearanceLightValue.setChecked(false);
				appearanceDarkValue.setChecked(true);
			}
		}
	}

	private void updateAutoAppearanceValue(boolean checked) {
		// Switch changes are ignored while the importing flag is set, so restoring imported data
		// does not overwrite the appearance settings.
		if (UISupport.getInstance().isImporting()) return;
		autoAppearanceValue.setChecked(checked);
		if (checked)
		{
			appearanceValues.setVisibility(View.GONE);
			UISupport.getInstance().updateAutoAppearance(true);
			// Turning automatic on previews with -1. Turning it off restores the radios from the
			// stored light/dark flag without changing the preview.
			UISupport.getInstance().previewAppTheme(-1);
		} else {
			appearanceValues.setVisibility(View.VISIBLE);

			UISupport.getInstance().updateAutoAppearance(false);
			if (UISupport.getInstance().isAutomaticAppearanceLight()) {
				appearanceLightValue.setChecked(true);
				appearanceDarkValue.setChecked(false);
			}else {
				appearanceLightValue.setChecked(false);
				appearanceDarkValue.setChecked(true);
			}
		}
	}

	private void updateLigthAppearanceValue() {
		if (UISupport.getInstance().isImporting()) return;
		// Only the light radio has a listener; unchecking it means dark is selected, so one
		// callback covers both choices: 1 previews light and 2 previews dark.
		if (UISupport.getInstance().isAutomaticAppearance()) return;
		if (appearanceLightValue.isChecked())
		{
			UISupport.getInstance().updateLightModeAppearance( true);
			UISupport.getInstance().previewAppTheme(1);
		}else {
			UISupport.getInstance().updateLightModeAppearance( false);
			UISupport.getInstance().previewAppTheme(2);
		}
	}

	private void initInfoView() {
		TextView infoText = findViewById(R.id.info_text);
		infoText.setText(R.string.Copyright);

		TextView version = findViewById(R.id.version);
		List<String> appData = UISupport.getInstance().getAppData();
		StringBuilder sb = new StringBuilder();

		// Formats the version resource with the first two entries of getAppData and strips
		// newlines so it fits on one line.
		sb.append(getString(R.string.AndroidAppVersion, appData.get(0), appData.get(1)).replace("\n", ""));

		version.setText(sb.toString());

		// A tap on the version text is routed through onClick to navigateToAutoBackup.
		version.setOnClickListener(this);
	}

	/**
	 * Loads user settings in screen
	 */
	private void updateUI() {

		// Get user settings from app context and updated UI
		User user = DataBaseHelper.getInstance().getUser();

		// Auto Discovery Mode
		if (user.isAutoDiscovery())
		{
			// setChecked fires onCheckedChanged only when the state changes. The explicit handler
			// call ensures the hint and button match even when it does not.
			autoDiscoveryMode.setChecked(true);
			handleAutoDiscoveryModeOn();
			// The address is set after the mode handler because both handlers clear
			// gatewayIpValue; the reverse order would leave the field empty.
			gatewayIpValue.setText(user.getMulticastIp());
		} else {
			autoDiscoveryMode.setChecked(false);
			handleAutoDiscoveryModeOff();
			gatewayIpValue.setText(user.getUnicastIp());
		}

		// NAT mode
		switchNATMode.setChecked(user.isEnableNATMode());

		// Drops any focus left by the handlers so the screen opens without an active field or
		// keyboard.
		clearEditTextFocus();

		// Remote connection
		if (user.isRemoteConnection()) {
			// handleRemoteConnectionModeChanged empties both remote fields, so the stored URL and
			// port are written only after it.
			remoteConnectionMode.setChecked(true);
			handleRemoteConnectionModeChanged(true);
			remoteIpUrlValue.setText(user.getRemoteUrl());
			int port = user.getRemotePort();
			// A stored port of 0 is treated as unset and leaves the port field empty.
			if (port != 0)
			{
				remotePortValue.setText(String.valueOf(port));
			}
			clearEditTextFocus();
		}  else
		{
			remoteConnectionMode.setChecked(false);
			handleRemoteConnectionModeChanged(false);
		}

		// UserGroupAddressStyle
		updateUserGroupAddressStyle(user);

		// Scanning Time
		scanningTimeValue.setText(getScanningTimeText());
	}

	private String getScanningTimeText() {
		// Searches scanningTimeData for the stored timeout. For example, if it matches the entry
		// at index 3, that index is remembered for saving and the entry's value is returned as
		// text.
		int cTimeout = UISupport.getInstance().getConnectionTimeout();
		for (int i = 0; i < scanningTimeData.size(); ++i)
		{
			if (scanningTimeData.get(i) == cTimeout)
			{
				lastScanningTimeValueSelectedIndex = i;
				return String.valueOf(scanningTimeData.get(i));
			}
		}
		// With no match the text becomes "2". The index keeps its earlier value (1 from initUI),
		// and that entry is what saving stores.
		return "2";
	}

	// Auto-Discovery methods //////////////////////////////////////////////////////////////////////////////

	private void handleAutoDiscoveryModeOn() {
		gatewayIpValue.setText(null);
		// Wraps the placeholder in Unicode LEFT-TO-RIGHT EMBEDDING and POP DIRECTIONAL FORMATTING
		// marks so the address reads left to right even in right-to-left languages.
		String hintText = "\u202a" + getString(R.string.PlaceholderMulticastIP) + "\u202c";
		gatewayIpLabel.setHelperText(hintText);
		gatewayIpLabel.setHint(getResources().getString(R.string.GatewayMulticastIP));
		clearEditTextFocus();
		defaultGatewayIpButton.setVisibility(View.VISIBLE);
		autoDiscoveryModeText.setText(getResources().getString(R.string.AutoDiscoveryModeOn));
	}

	private void handleAutoDiscoveryModeOff() {
		gatewayIpValue.setText(null);
		String hintText = "\u202a" + getString(R.string.PlaceholderUnicastIP) + "\u202c";
		gatewayIpLabel.setHelperText(hintText);
		gatewayIpLabel.setHint(getResources().getString(R.string.GatewayUnicastIP));
		clearEditTextFocus();
		defaultGatewayIpButton.setVisibility(View.GONE);
		autoDiscoveryModeText.setText(getResources().getString(R.string.AutoDiscoveryModeOff));
	}

	private void updateUserGroupAddressStyle(User user) {
		// Compares the stored int with enum ordinals; a value matching none of the three leaves
		// every radio as the layout set it.
		if (GroupAddressStyle.FREE.ordinal() == user.getGroupAddressDisplayStyle())
		{
			typeFree.setChecked(true);
		}
		else if (GroupAddressStyle.TWO_LEVELS.ordinal() == user.getGroupAddressDisplayStyle())
		{
			typeTwoLevels.setChecked(true);
		}
		else if (GroupAddressStyle.THREE_LEVELS.ordinal() == user.getGroupAddressDisplayStyle())
		{
			typeThreeLevels.setChecked(true);
		}
	}

	// Save user values ///////////////////////////////////

	private boolean saveUserConfig() {
		// Get user from app context and update UI data
		User user = DataBaseHelper.getInstance().getUser();

		// Group address style
		user.setGroupAddressDisplayStyle(getCurrentUserGroupAddressStyle());

		// Gateway IP
		if (gatewayIpValue.getText().toString().isEmpty())
		{
			// Errors are checked in order: empty, malformed, then multicast or unicast, matching
			// the auto-discovery switch. The first failure sets the field error, focuses it and
			// returns false before the database is written.
			if (autoDiscoveryMode.isChecked())
			{
				gatewayIpLabel.setError(getString(R.string.MulticastIpEmpty));
			}
			else
			{
				gatewayIpLabel.setError(getString(R.string.UnicastIpEmpty));
			}
			gatewayIpValue.requestFocus();
			return false;
		}
		else if (isInValidIp(gatewayIpValue.getText().toString()))
		{
			gatewayIpLabel.setError(getString(R.string.TheIPNumberEnteredIsNotAValidIPNumber));
			gatewayIpValue.requestFocusFromTouch();
			return false;
		}

		// Auto-discovery stores the address as the multicast IP; otherwise it is stored as the
		// unicast IP, so the two values are kept separately.
		if (autoDiscoveryMode.isChecked())
		{
			if (isInvalidMulticastIp(gatewayIpValue.getText().toString())) {
				gatewayIpLabel.setError(getString(R.string.TheNumberOfIPEnteredIsNotAMulticastIP));
				gatewayIpValue.requestFocus();
				return false;
			}
			user.setAutoDiscovery(true);
			user.setMulticastIp(gatewayIpValue.getText().toString());
		} else {
			if (isInvalidUnicastIp(gatewayIpValue.getText().toString())) {
				gatewayIpLabel.setError(getString(R.string.UnicastIPNumberNotAllowed));
				gatewayIpValue.requestFocus();
				return false;
			}

			user.setAutoDiscovery(false);
			user.setUnicastIp(gatewayIpValue.getText().toString());
		}

		// NAT mode
		user.setNATMode(switchNATMode.isChecked());

		// Search Time
		user.setConnectionTimeout(scanningTimeData.get(lastScanningTimeValueSelectedIndex));

		// Appearance
		user.setAutomaticAppearance(autoAppearanceValue.isChecked());
		// The light flag is saved even when automatic appearance is on; in that case
		// updateAutoAppearanceUI has already set the radios from the system mode.
		user.setAutomaticAppearanceLight(appearanceLightValue.isChecked());

		// The user record is written before the remote checks below, so local settings are stored
		// even if remote validation then fails.
		user.setHapticFeedback(hapticFeedbackEnabled.isChecked());

		// Update user in DB
		DataBaseHelper.getInstance().updateUser(user);

		// Offline mode is saved through its own call, separate from the User record.
		DataBaseHelper.getInstance().updateOffLineMode(offLineModeEnabled.isChecked(), this);

		// Remote connection
		if (remoteConnectionMode.isChecked())
		{
			// Checks run in order: URL empty, port empty, then port validity. Each failure marks
			// the field and returns false, so the screen stays open.
			if ((remoteIpUrlValue.getText() != null && remotePortValue.getText() != null))
			{
				if (remoteIpUrlValue.getText().toString().isEmpty()) {
					remoteIpUrlLabel.setError(getString(R.string.RemoteIpUrlEmpty));
					remoteIpUrlValue.requestFocusFromTouch();
					return false;
				}

				if (remotePortValue.getText().toString().isEmpty())
				{
					remotePortLabel.setError(getString(R.string.RemotePortEmpty));
					remotePortValue.requestFocusFromTouch();
					return false;
				}

				if (!IpUtils.getInstance().isValidPort(remotePortValue.getText().toString()))
				{
					remotePortLabel.setError(getString(R.string.RemotePortInvalid));
					remotePortValue.requestFocusFromTouch();
					return false;
				}

				// The overlay blocks back and menu input until the ping callback hides it.
				progressLayout.setVisibility(View.VISIBLE);
				String ipOrUrl = remoteIpUrlValue.getText().toString();
				// The screen is closed by saveIpOrUrl() once the remote host answers
				ICompletionResult completionResult = result -> {
					progressLayout.setVisibility(View.GONE);
					if (result)
					{
						saveIpOrUrl();
					} else
					{
						showNotRespondDialog(R.string.Attention, R.string.RemoteIpUrlNotRespond);
					}
				};
				// Passes the current thread's looper along with the callback.
				IpUtils.getInstance().pingTo(ipOrUrl, completionResult, Looper.myLooper());
				DataBaseHelper.getInstance().updateUser(user);
			}
			// In remote mode this always returns false, so the menu handler never calls finish
			// here; closing is left to saveIpOrUrl.
			return false;
		} else {
			user.setRemoteConnection(false);
			DataBaseHelper.getInstance().updateUser(user);
		}

		return true;
	}

	/**
	 * These three helpers invert IpUtils checks so the validation chain above reads as error
	 * conditions.
	 */
	private boolean isInValidIp(String gatewayIp)
	{
		return !IpUtils.getInstance().isValidIP(gatewayIp);
	}

	private boolean isInvalidMulticastIp(String gatewayIp)
	{
		return !IpUtils.getInstance().isMulticastIP(gatewayIp);
	}

	private boolean isInvalidUnicastIp(String gatewayIp)
	{
		return !IpUtils.getInstance().isUnicastIP(gatewayIp);
	}

	private void saveIpOrUrl()
	{
		// Re-reads the user from the database, so settings written in saveUserConfig are kept and
		// only the remote fields are added.
		User user = DataBaseHelper.getInstance().getUser();
		user.setRemoteConnection(true);
		user.setRemoteUrl(remoteIpUrlValue.getText().toString());
		// The port text already passed isValidPort in saveUserConfig before the ping, so parsing
		// turns text such as "3671" into the int 3671.
		user.setRemotePort(Integer.parseInt(remotePortValue.getText().toString()));
		DataBaseHelper.getInstance().updateUser(user);
		finish();
	}

	/**
	 * Positive-button listener for the no-response dialog. It holds the activity through a
	 * WeakReference, so the dialog does not keep the activity alive.
	 */
	private static class ErrorNotRespondIpOrURLSaveListener implements DialogInterface.OnClickListener {

		private final WeakReference<ConfigActivity> configActivity;

		ErrorNotRespondIpOrURLSaveListener(ConfigActivity c)
		{
			configActivity = new WeakReference<>(c);
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Choosing OK stores the remote settings and closes the screen even though the host
			// did not answer.
			configActivity.get().saveIpOrUrl();
		}
	}

	private void showNotRespondDialog(int title, int message)
	{
		// A dialog is not built once the activity is finishing; the work is posted to the UI
		// thread because the ping result callback builds it.
		if (!isFinishing())
		{
			ErrorNotRespondIpOrURLSaveListener listener = new ErrorNotRespondIpOrURLSaveListener(this);
			this.runOnUiThread(() -> {
				// Any dialog still showing is dismissed before the new one replaces it in the
				// shared field.
				if (dialog != null && dialog.isShowing())
				{
					dialog.dismiss();
				}
				dialog = new AlertDialog.Builder(this)
						.setTitle(title)
						.setMessage(message)
						.setPositiveButton(R.string.OK, listener)
						.setNegativeButton(R.string.Cancel, null)
						.create();
				dialog.show();
			});
		}
	}

	private int getCurrentUserGroupAddressStyle() {
		// The checks run in order, and the last case is the default: if neither free nor two-level
		// is checked, three-level is returned.
		if(typeFree.isChecked()) {
			return GroupAddressStyle.FREE.ordinal();
		} else if(typeTwoLevels.isChecked()) {
			return GroupAddressStyle.TWO_LEVELS.ordinal();
		} else {
			return GroupAddressStyle.THREE_LEVELS.ordinal();
		}
	}

	// OnClick
	private void createListeners() {
		// Only these two buttons get listeners here; the other buttons are wired in initUI.
		// destroyListeners removes exactly these two in finish.
		defaultGatewayIpButton.setOnClickListener(this);
		openSecurity.setOnClickListener(this);
	}

	private void destroyListeners() {
		defaultGatewayIpButton.setOnClickListener(null);
		openSecurity.setOnClickListener(null);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.default_gateway_ip)
		{
			// Set default Gateway's IP to multicast group
			gatewayIpValue.setText(KnxValues.DEFAULT_GATEWAY_IP_MULTICAST);
			clearEditTextFocus();
		}
		else if (v.getId() == R.id.export_data)
		{
			handleExportData();
		}
		else if (v.getId() == R.id.import_data)
		{
			handleImportData();
		}
		else if (v.getId() == R.id.open_security)
		{
			handleOpenSecurity();
		}
		else if (v.getId() == R.id.erase_all_data)
		{
			handleEraseAllData();
		}
		else if (v.getId() == R.id.version)
		{
			navigateToAutoBackup();
		}
		else if (v.getId() == R.id.send_log_to_the_support)
		{
			sendLogToTheSupport();
		} else if (v.getId() == R.id.change_language)
		{
			navigateToLanguages();
		}
	}

	/**
	 * Opening security settings needs the password. On cancel the keyboard is hidden after 100 ms,
	 * giving the password dialog time to close first.
	 */
	private void handleOpenSecurity() {

		UISupport.getInstance().showSecurityDialog(this, getString(R.string.EnterPassword), () -> {
			Intent intent = new Intent(this, SecurityActivity.class);
			activityResultLauncher.launch(intent);
		}, () -> {
			new Handler().postDelayed(() -> Utils.hideKeyboard(ConfigActivity.this), 100);
		});

	}

	private void handleExportData() {
		UISupport.getInstance().showDialog(this,
				R.string.Attention,
				getString(R.string.ExportDataConfirmMessage),
				new CustomDialogFragmentAction(){
					@Override
					public void onClick(DialogInterface d, int which){
						// Exports the database to easyknx_data.knx in the shared folder. A null
						// result means export failed, and nothing is shared.
						File target = ImportExportDataHelper.exportDataBase(ConfigActivity.this, SHARED_FOLDER, FILE_NAME);
						if (target != null)
						{
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							// The file is exposed through FileProvider under the app's authority
							// and offered through a share chooser with the application/knx type.
							Uri data = FileProvider.getUriForFile(ConfigActivity.this, "com.pelvotec.easyknx.lite", target);

							intent = ShareCompat.IntentBuilder.from(ConfigActivity.this)
									.setText(getString(R.string.KNXFile))
									.setType("application/knx")
									.addStream(data)
									.createChooserIntent();
							startActivity(intent);
						}

					}
				},
				new CustomDialogFragmentAction(){
					@Override
					public void onClick(DialogInterface d, int which){
					}
				});
	}

	private void handleImportData() {

			// Opens the system document picker for any openable file. The chosen Uri comes back in
			// the launcher callback, where isKnxFile and the import dialogs take over.
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");

			activityResultLauncher.launch(intent);

		new Handler().postDelayed(() -> Utils.hideKeyboard(ConfigActivity.this), 100);

	}

	private void handleEraseAllData() {

		// Erasing requires the password and then a second confirmation.
		UISupport.getInstance().showSecurityDialog(this, getString(R.string.EnterPassword), () -> {
			if (dialog != null && dialog.isShowing())
			{
				dialog.dismiss();
			}
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.Attention)
					.setMessage(R.string.DeleteAllDataDialogMessage)
					.setPositiveButton(R.string.Delete, (dialog, which) -> {
						// After the data is rebuilt, the importing flag is set before finish, so
						// appearance listeners ignore changes until finish's delayed reset clears
						// the flag.
						DataBaseHelper.getInstance().rebuildAllData(ConfigActivity.this);
						UISupport.getInstance().updateIsImporting(true);
						finish();
					})
					.setNegativeButton(R.string.Cancel, (dialogInterface, i) -> dialogInterface.dismiss())
					.create();
			dialog.show();
			// The positive button is recolored after show(), because AlertDialog.getButton returns
			// the button only once the dialog is shown.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.delete_color));
		}, () -> {
			new Handler().postDelayed(() -> Utils.hideKeyboard(ConfigActivity.this), 100);
		});
	}

	private void registerActivityForResult()
	{
			// The checks below are independent ifs, so one result can trigger more than one of
			// them.
			activityResultLauncher = registerForActivityResult(
					new ActivityResultContracts.StartActivityForResult(),
					result -> {
						Logger.getInstance().regularPrint(logEnable, TAG, "onActivityResult");
						new Handler().postDelayed(() -> Utils.hideKeyboard(ConfigActivity.this), 250);
						// BackupsActivity.IMPORT_DATA_OK closes this screen through importOK.
						// SecurityActivity.OPEN_SECURITY refreshes the security label, and
						// LanguageActivity.OPEN_LANGUAGE recreates the activity to redraw every view.
						if(result.getResultCode() == BackupsActivity.IMPORT_DATA_OK)
						{
							importOK();
						}
						if (result.getResultCode() == SecurityActivity.OPEN_SECURITY)
						{
							updateSecurityValue();
						}
						if (result.getResultCode() == LanguageActivity.OPEN_LANGUAGE)
						{
							recreate();
						}
						// Any result carrying a data Uri is treated as a picked import file.
						if (result.getData() != null && isKnxFile(result.getData())) {
							Uri uri = result.getData().getData();
							if (uri != null)
							{
								// A forced import skips the password dialog; otherwise the
								// password must be entered before the import confirmation appears.
								if (ImportExportDataHelper.isForcedImport(this, uri))
								{
									handleImportData(result);
								} else
								{
									UISupport.getInstance().showSecurityDialog(this, getString(R.string.EnterPassword), () -> {
										handleImportData(result);
									}, () -> {
										new Handler().postDelayed(() -> Utils.hideKeyboard(this), 100);
									});
								}
							}
						}
					});
	}

	/**
	 * Returns true whenever the intent and its data Uri are non-null; the file's name and content
	 * are not examined here.
	 */
	private boolean isKnxFile(Intent data) {
		boolean result = false;
		if (data != null && data.getData() != null)
		{
			result = true;
		}
		return result;
	}

	/**
	 * The confirmation dialog captures the whole ActivityResult and checks the Uri again when OK
	 * is pressed.
	 */
	private void handleImportData(ActivityResult result) {
		if (dialog != null && dialog.isShowing())
		{
			dialog.dismiss();
		}
		dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.Attention)
				.setMessage(R.string.ImportDataMessage)
				.setPositiveButton(R.string.OK, (dialogInterface, which) -> {
					if (isKnxFile(result.getData()))
					{
						Uri uri = result.getData().getData();
						if (uri != null)
						{
							importFile(uri);
						}
					} else {
						showErrorDialog();
					}
				})
				.setNegativeButton(R.string.Cancel, (dialogInterface, which) -> dialogInterface.dismiss())
				.create();
		dialog.show();
	}

	private void importFile(Uri uri)
	{
		// The overlay is shown first. runOnUiThread runs the block at once when called on the main
		// thread, and importData's result picks the success or error dialog.
		progressLayout.setVisibility(View.VISIBLE);
		runOnUiThread(() -> {
			boolean res = ImportExportDataHelper.importData(ConfigActivity.this, uri);
			if (res)
			{
				showOkDialog();
			}else  {
				showErrorDialog();
			}
		});
	}

	// Dialogs ////////////////////////////////////////////////////////////////
	private void showOkDialog() {
		// Hides the overlay and replaces any open dialog. Pressing OK ends the screen through
		// importOK.
		if (!isFinishing()) {
			this.runOnUiThread(() -> {
				progressLayout.setVisibility(View.GONE);
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				dialog = new AlertDialog.Builder(ConfigActivity.this)
						.setTitle(R.string.Success)
						.setMessage(R.string.SuccessImportingMessage)
						.setPositiveButton(R.string.OK, (dialogInterface, which) -> {
							importOK();
						})
						.create();
				dialog.show();
			});
		}
	}

	private void importOK() {
		// Sets the importing flag before finish; finish schedules its reset 2000 ms later.
		UISupport.getInstance().updateIsImporting(true);
		finish();
	}

	private void showErrorDialog() {
		if (!isFinishing()) {
			this.runOnUiThread(() -> {
				progressLayout.setVisibility(View.GONE);
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				dialog = new AlertDialog.Builder(ConfigActivity.this)
						.setTitle(R.string.Error)
						.setMessage(R.string.ErrorImportingMessage)
						.setPositiveButton(R.string.OK, null)
						.create();
				dialog.show();
			});
		}
	}

	// On Change ///////////////////////////////////////////////////////////////

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Dispatches on the view id; only these four switches or radios register this listener.
		if (buttonView.getId() == R.id.auto_discovery_mode)
		{
			handleAutoDiscoveryModeChanged(isChecked);
		}
		else if (buttonView.getId() == R.id.remote_connection_mode)
		{
			handleRemoteConnectionModeChanged(isChecked);
		}
		else if (buttonView.getId() == R.id.auto_appearance_value)
		{
			updateAutoAppearanceValue(isChecked);
		}
		else if (buttonView.getId() == R.id.appearance_light_value)
		{
			updateLigthAppearanceValue();
		}
	}

	private void handleAutoDiscoveryModeChanged(boolean isChecked) {
		// Switching modes empties the address because a multicast address is not valid for
		// unicast, or the reverse, and then focuses the field for new input.
		gatewayIpValue.setText("");
		if (isChecked)
		{
			handleAutoDiscoveryModeOn();
		} else
		{
			handleAutoDiscoveryModeOff();
		}
		gatewayIpValue.requestFocus();
	}

	private void handleRemoteConnectionModeChanged(boolean isChecked) {
		// Both remote fields are emptied on every toggle, on or off, and are hidden when remote
		// mode is off.
		remoteIpUrlValue.setText("");
		remotePortValue.setText("");
		clearEditTextFocus();
		if (isChecked)
		{
			remoteIpUrlLabel.setVisibility(View.VISIBLE);
			remotePortLabel.setVisibility(View.VISIBLE);
		} else
		{
			remoteIpUrlLabel.setVisibility(View.GONE);
			remotePortLabel.setVisibility(View.GONE);
		}
	}

	private void updateSecurityValue() {
		// Reads the security flag straight from the database, so the label follows changes made
		// elsewhere.
		securityValue.setText(DataBaseHelper.getInstance().isSecurityEnabled() ? R.string.ON : R.string.OFF);
	}

	// helpers /////////////////////////////////////////////////////
	private void clearEditTextFocus()
	{
		// Clears focus from all three text fields, hides their clear icons and then hides the
		// keyboard.
		gatewayIpValue.clearFocus();
		remoteIpUrlValue.clearFocus();
		remotePortValue.clearFocus();

		// The end icons are the clear buttons that TextInputLayoutClearButton shows while a field
		// has focus.
		if (gatewayIpLabel.isEndIconVisible())
		{
			gatewayIpLabel.setEndIconVisible(false);
		}
		if (remoteIpUrlLabel.isEndIconVisible())
		{
			remoteIpUrlLabel.setEndIconVisible(false);
		}
		if (remotePortLabel.isEndIconVisible())
		{
			remotePortLabel.setEndIconVisible(false);
		}
		Utils.hideKeyboard(this);
	}

	private void resetBackupMenuTouchCount()
	{
		backupMenuTouchCount = 0;
	}

	private void sendLogToTheSupport() {
		// The overlay is shown and hidden within this same synchronous call around the log export.
		progressLayout.setVisibility(View.VISIBLE);
		File target = Logger.getInstance().exportLogToFile();
		progressLayout.setVisibility(View.GONE);
		if (target != null)
		{
			Uri data = FileProvider.getUriForFile(this, "com.pelvotec.easyknx.lite", target);

			if (data != null)
			{
				// The log file is shared through a chooser with the application/txt type; the share
				// intent grants read access to the chosen app alone.
				Intent intent = ShareCompat.IntentBuilder.from(this)
						.setText(getString(R.string.KNXFile))
						.setType("application/txt")
						.addStream(data)
						.createChooserIntent();
				startActivity(intent);
			}
		}
	}

	private void updateCurrentLanguage() {
		// getCurrentLanguageName returns a string resource id, which is passed straight to
		// setText.
		int language = UISupport.getCurrentLanguageName();
		currentLanguage.setText(language);
	}

	private void navigateToLanguages() {
		UISupport.getInstance().showSecurityDialog(this, getString(R.string.EnterPassword), () -> {
			Intent intent = new Intent(this, LanguageActivity.class);
			activityResultLauncher.launch(intent);
			// Scrolls back to the top after 1000 ms on the main looper, while LanguageActivity is
			// launched.
			new Handler(Looper.getMainLooper()).postDelayed(() -> {
				scrollView.fullScroll(ScrollView.FOCUS_UP);
			}, 1000);
		}, () -> {
			new Handler().postDelayed(() -> Utils.hideKeyboard(this), 100);
		});
	}

	private void navigateToAutoBackup() {
		// Five taps in a row on the version, each within a second of the last, open the backups;
		// a longer pause runs the pending runnable, which then only resets the count.
		handler.removeCallbacks(openBackupsActivity);
		openBackupsActivity = () -> {
			if (backupMenuTouchCount >= 5)
			{
				activityResultLauncher.launch(new Intent(this, BackupsActivity.class));
			}
			resetBackupMenuTouchCount();
		};
		backupMenuTouchCount++;
		handler.postDelayed(openBackupsActivity, backupMenuTouchCount >= 5 ? 0 : 1000);
	}

}
