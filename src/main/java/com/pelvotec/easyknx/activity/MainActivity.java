/*
 * MainActivity is the home screen, showing the list of floors and their rooms and routing the user
 * to room, detail, favorites, settings and help screens. onCreate migrates stored data, registers
 * one result launcher, builds the toolbar and adds the list fragment with a headless data-provider
 * fragment; onResume rebinds as connection listener and refreshes edit mode, menu and connection
 * badge. The isInEditMode flag decides menu visibility, the fragment's mode and what item clicks
 * do. The single dialog field keeps at most one dialog open, since every new dialog dismisses the
 * previous one. Child screens return through the launcher, whose result code triggers a list
 * reload or a reconnect.
 */
package com.pelvotec.easyknx.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.pelvotec.easyknx.R;
import com.pelvotec.easyknx.connections.config.KnxValues;
import com.pelvotec.easyknx.connections.connection.Connection;
import com.pelvotec.easyknx.connections.interfaces.ConnectionListener;
import com.pelvotec.easyknx.connections.support.UISupport;
import com.pelvotec.easyknx.database.DataBaseHelper;
import com.pelvotec.easyknx.database.ScreenshotsHelper;
import com.pelvotec.easyknx.fragment.FloorsAndRoomsDataProviderFragment;
import com.pelvotec.easyknx.fragment.FragmentFloorsAndRooms;
import com.pelvotec.easyknx.helpers.AnalyticsHelper;
import com.pelvotec.easyknx.helpers.ExpandableItemPinnedMessageDialogFragment;
import com.pelvotec.easyknx.helpers.Logger;
import com.pelvotec.easyknx.models.AbstractFloorsAndRoomsDataProvider;
import com.pelvotec.easyknx.models.Floor;
import com.vorlonsoft.android.rate.AppRate;
import com.vorlonsoft.android.rate.StoreType;

import java.io.File;
import java.util.Locale;

/**
 * Pantalla principal de la app.
 * De esta pantalla se obtiene un listado con todos los pisos y habitaciones existentes.
 */
public class MainActivity extends BaseActivity implements
    ExpandableItemPinnedMessageDialogFragment.EventListener, ConnectionListener {

  private static final String TAG = MainActivity.class.getSimpleName();
  /**
   * Passed as the enable flag to every regularPrint call in this class except
   * createDataForScreenshots, which passes true.
   */
  private static final boolean logEnable = false;

  /**
   * Tag of the list fragment placed in content_frame by navigateToMain.
   */
  public static final String MAIN_FRAGMENT_TAG = "MAIN_FRAGMENT_TAG";
  /**
   * Intent extra key for the room id sent to RoomsActivity and DetailActivity.
   */
  public static final String ROOM_ID = "ROOM_ID";
  /**
   * Joins the edit-floor prompt and the old floor name in createOrUpdateFloor.
   */
  public static final String SPACE = " ";
  /**
   * Package whose custom tabs service showWebInfo binds to before opening the help page.
   */
  public static final String CUSTOM_TAB_PACKAGE_NAME = "com.android.chrome";
  /**
   * Page opened by showWebInfo, reached from the help menu item and the welcome dialog's more-info
   * button.
   */
  public static final String URL_WEB_INFO = "https://www.vendor.example/primera-pantalla-easy-knx-android/";
  /**
   * getDataProvider finds the headless provider fragment by this tag, so it must match the tag
   * used when navigateToMain adds it.
   */
  private static final String MAIN_FRAGMENT_TAG_DATA_PROVIDER = "MAIN_FRAGMENT_TAG_DATA_PROVIDER";

  // Elementos de menú.
  private Menu floorsAndRoomsMenu;
  /**
   * Created in onCreate, because activity result registration has to happen before the activity is
   * started; it launches every child screen, so all their results go to one callback.
   */
  private ActivityResultLauncher<Intent> activityResultLauncher;

  // Controla el modo edición en pantalla.
  private boolean isInEditMode = false;
  /**
   * Set only in navigateToMain and null before that, which is why calls on it are guarded by an
   * instanceof check.
   */
  private Fragment currentFragment;
  /**
   * Set when leaving for the room or detail screen and consumed once by the next onResume.
   */
  private boolean mustShowAnimation;
  /**
   * Replaced on every createOrUpdateFloor call; the save listener reads this field, so it always
   * sees the most recently built dialog's text.
   */
  private EditText newOrEditFloorEditText;
  /**
   * Overlay shown during log export and during the short wait after an import.
   */
  private FrameLayout progressLayout;
  /**
   * Single slot for the visible dialog: showers dismiss whatever it holds before storing their
   * own, and onStop dismisses it.
   */
  private AlertDialog dialog;

  /**
   * Migration runs before the UI and fragments are created, so the list is built only after stored
   * data has been migrated.
   */
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    Logger.getInstance().regularPrint(logEnable, TAG, "onCreate");
    super.onCreate(savedInstanceState);
    makeCustomMigration();
    registerActivityForResult();
    initUI();
    // Must follow initUI, because the fragment transaction targets content_frame from the layout
    // that initUI inflates.
    navigateToMain();
  }

  protected void onResume() {
    Logger.getInstance().regularPrint(logEnable, TAG, "onResume");
    super.onResume();
    // Rebinds on every resume, so connection callbacks reach this activity again after returning
    // from another screen.
    Connection.getInstance().listenerBind(this);
    // Also clears edit mode when every floor has been deleted while away.
    updateFabIcons();
    // overridePendingTransitionExit has an empty body here, so consuming the flag only resets it.
    if (mustShowAnimation) {
      overridePendingTransitionExit();
      mustShowAnimation = false;
    }
    updateConnectionStatus();
    // The overlay is hidden first; it is shown again only when an import flag is pending, and the
    // flag is cleared at once so the 1.5 second wait runs one time per import.
    progressLayout.setVisibility(View.GONE);
    if (UISupport.getInstance().getImportStatus()) {
      UISupport.getInstance().updateImportStatus(false);
      progressLayout.setVisibility(View.VISIBLE);
      // After 1500 ms the app theme is applied and the overlay is hidden again.
      new Handler().postDelayed(() -> {
        UISupport.getInstance().updateAppTheme();
        progressLayout.setVisibility(View.GONE);
      }, 1500);
    }
    // The tour and rating checks run on every resume; each one decides for itself whether to show
    // anything.
    mustShowTour();
    showRateDialog();
  }

  /**
   * When the activity is stopped but not finishing, for example because a child screen covers it,
   * the open dialog is dismissed.
   */
  protected void onStop() {
    Logger.getInstance().regularPrint(logEnable, TAG, "onStop");
    super.onStop();
    if (!isFinishing()) {
      if (dialog != null && dialog.isShowing()) {
        dialog.dismiss();
      }
    }
  }

  /**
   * Connection state changes only repaint the toolbar badge.
   */
  public void notificationsStatusChanged() {
    Logger.getInstance().regularPrint(logEnable, TAG, "notificationsStatusChanged");
    updateConnectionStatus();
  }

  /**
   * Every connection error shows the same gateway dialog, which offers to send the log.
   */
  @Override public void notificationsConnectionErrorOccurred() {
    Logger.getInstance().regularPrint(logEnable, TAG, "notificationsConnectionErrorOccurred");
    selectErrorMessage();
  }

  /**
   * Nothing on this screen shows live values, so the refresh only logs.
   */
  @Override public void visualRefreshKNXItemsCurrentTableView() {
    Logger.getInstance().regularPrint(logEnable, TAG, "updateKNXData");
  }

  /**
   * Inicia la UI de la actividad.
   */
  private void initUI() {
    // Takes the toolbar title from the first element of the app data list; the star navigation
    // icon reports as android.R.id.home, which onOptionsItemSelected turns into favorites.
    Logger.getInstance().regularPrint(logEnable, TAG, "initUI");
    setContentView(R.layout.activity_main);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    progressLayout = findViewById(R.id.progressBarHolder);
    progressLayout.setVisibility(View.GONE);
    TextView textview = findViewById(R.id.toolbar_app_name);
    textview.setText(UISupport.getInstance().getAppData().get(0));
    toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_star));
    // Called a second time, after the navigation icon has been set on the toolbar.
    setSupportActionBar(toolbar);
  }

  /**
   * Actualiza el modo edición y los elementos del menú.
   */
  private void updateFabIcons() {
    // Despite its name, updates edit mode and menu items: with no floors edit mode is forced off,
    // then the flag goes to the fragment, all groups are expanded and the menu is rebuilt.
    Logger.getInstance().regularPrint(logEnable, TAG, "updateFabIcons");
    if (!DataBaseHelper.getInstance().thereIsFloors()) {
      isInEditMode = false;
    }
    updateEditMode();
    if (currentFragment instanceof FragmentFloorsAndRooms) {
      ((FragmentFloorsAndRooms) currentFragment).expandAllGroups();
      updateMenuItems();
    }
  }

  /**
   * Keeps the menu so updateMenuItems can change it later outside the prepare callback.
   */
  @Override public boolean onCreateOptionsMenu(Menu menu) {
    Logger.getInstance().regularPrint(logEnable, TAG, "onCreateOptionsMenu");
    floorsAndRoomsMenu = menu;
    getMenuInflater().inflate(R.menu.main_menu, floorsAndRoomsMenu);
    return true;
  }

  /**
   * The menu is rebuilt each time it is prepared, so it follows the current edit mode and floor
   * count.
   */
  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    Logger.getInstance().regularPrint(logEnable, TAG, "onPrepareOptionsMenu");
    updateMenuItems();
    return true;
  }

  /**
   * Add floor, add room and edit run only from the password dialog's success callback; the failure
   * callback does nothing, and settings and help need no password.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    Logger.getInstance().regularPrint(logEnable, TAG, "onOptionsItemSelected");
    if (item.getItemId() == R.id.action_add_floors) {
      UISupport.getInstance().showSecurityDialog(this, getString(R.string.EnterPassword), () -> {
        createOrUpdateFloor(null, null);
      }, () -> {
      });
    } else if (item.getItemId() == R.id.action_add_rooms) {
      UISupport.getInstance().showSecurityDialog(this, getString(R.string.EnterPassword), () -> {
        mustShowAnimation = true;
        navigateToRoom(null);
      }, () -> {
      });
    } else if (item.getItemId() == R.id.action_edit) {
      UISupport.getInstance().showSecurityDialog(this, getString(R.string.EnterPassword), () -> {
        isInEditMode = true;
        updateFabIcons();
      }, () -> {
      });
    } else if (item.getItemId() == R.id.action_save) {
      // Leaving edit mode needs no password; the updateFabIcons call below pushes the change to
      // the list and menu.
      isInEditMode = false;
    } else if (item.getItemId() == R.id.action_settings) {
      // Settings leaves without setting the animation flag, unlike the room and detail screens.
      mustShowAnimation = false;
      navigateToConfig();
    } else if (item.getItemId() == R.id.action_help_main) {
      showWebInfo();
    } else if (item.getItemId() == android.R.id.home) {
      navigateToFavorites();
    }
    // Runs right away for every item, before any password dialog is answered; password-gated
    // changes call updateFabIcons again from their own callbacks.
    updateFabIcons();
    return super.onOptionsItemSelected(item);
  }

  /**
   * Se encarga de actualizar los items del menu.
   */
  private void updateMenuItems() {
    // Does nothing until onCreateOptionsMenu has stored the menu.
    Logger.getInstance().regularPrint(logEnable, TAG, "updateMenuItems");
    if (floorsAndRoomsMenu != null) {
      // Edit mode shows only the save item.
      if (isInEditMode) {
        floorsAndRoomsMenu.findItem(R.id.action_add_floors).setVisible(false);
        floorsAndRoomsMenu.findItem(R.id.action_add_rooms).setVisible(false);
        floorsAndRoomsMenu.findItem(R.id.action_edit).setVisible(false);
        floorsAndRoomsMenu.findItem(R.id.action_settings).setVisible(false);
        floorsAndRoomsMenu.findItem(R.id.action_help_main).setVisible(false);
        floorsAndRoomsMenu.findItem(R.id.action_save).setVisible(true);
      } else {
        // Add floor is always available outside edit mode.
        floorsAndRoomsMenu.findItem(R.id.action_add_floors).setVisible(true);
        floorsAndRoomsMenu.findItem(R.id.action_add_rooms).setVisible(true);
        // Add room and edit need at least one floor. With none they are disabled and tinted
        // gray_knx; with one or more they are enabled and tinted text_color.
        if (DataBaseHelper.getInstance().thereIsFloors()) {
          SpannableString spanStringRoom = new SpannableString(getString(R.string.NewRoom));
          spanStringRoom.setSpan(
              new ForegroundColorSpan(ContextCompat.getColor(this, R.color.text_color)), 0,
              spanStringRoom.length(), 0);
          floorsAndRoomsMenu.findItem(R.id.action_add_rooms).setTitle(spanStringRoom);
          floorsAndRoomsMenu.findItem(R.id.action_add_rooms).setEnabled(true);
          SpannableString spanStringEdit =
              new SpannableString(getString(R.string.EditFloorsOrRooms));
          spanStringEdit.setSpan(
              new ForegroundColorSpan(ContextCompat.getColor(this, R.color.text_color)), 0,
              spanStringEdit.length(), 0);
          floorsAndRoomsMenu.findItem(R.id.action_edit).setTitle(spanStringEdit);
          floorsAndRoomsMenu.findItem(R.id.action_edit).setEnabled(true);
        } else {
          SpannableString spanStringRoom = new SpannableString(getString(R.string.NewRoom));
          spanStringRoom.setSpan(
              new ForegroundColorSpan(ContextCompat.getColor(this, R.color.gray_knx)), 0,
              spanStringRoom.length(), 0);
          floorsAndRoomsMenu.findItem(R.id.action_add_rooms).setTitle(spanStringRoom);
          floorsAndRoomsMenu.findItem(R.id.action_add_rooms).setEnabled(false);
          SpannableString spanStringEdit =
              new SpannableString(getString(R.string.EditFloorsOrRooms));
          spanStringEdit.setSpan(
              new ForegroundColorSpan(ContextCompat.getColor(this, R.color.gray_knx)), 0,
              spanStringEdit.length(), 0);
          floorsAndRoomsMenu.findItem(R.id.action_edit).setTitle(spanStringEdit);
          floorsAndRoomsMenu.findItem(R.id.action_edit).setEnabled(false);
        }
        // Edit stays visible even when disabled, so the user sees it greyed out rather than
        // missing.
        floorsAndRoomsMenu.findItem(R.id.action_edit).setVisible(true);
        floorsAndRoomsMenu.findItem(R.id.action_settings).setVisible(true);
        floorsAndRoomsMenu.findItem(R.id.action_help_main).setVisible(true);
        floorsAndRoomsMenu.findItem(R.id.action_save).setVisible(false);
      }
    }
  }

  /**
   * Registra la actividad a la escucha de los resultados.
   */
  private void registerActivityForResult() {
    // Shared callback for every screen started through the launcher; it acts on the two result
    // codes below and ignores all others.
    activityResultLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(), result -> {
          Logger.getInstance().regularPrint(logEnable, TAG, "onActivityResult");
          // RoomsActivity.REQUEST_CODE_NEW_EDIT_ROOMS reloads the list so edits made in the child
          // screen appear.
          if (result.getResultCode() == RoomsActivity.REQUEST_CODE_NEW_EDIT_ROOMS) {
            if (currentFragment instanceof FragmentFloorsAndRooms) {
              ((FragmentFloorsAndRooms) currentFragment).reloadData();
            }
          } else if (result.getResultCode() == ConfigActivity.REQUEST_CODE_CONFIG) {
            // ConfigActivity.REQUEST_CODE_CONFIG turns auto-connect back on, starts a connection
            // and recreates the activity, undoing the disconnect done by navigateToConfig.
            Connection.getInstance().autoConnectSet(true);
            Connection.getInstance().stateConnect();
            recreate();
          }
        });
  }

  // Actualiza el estado de conexión en pantalla.
  private void updateConnectionStatus() {
    // Offline mode takes priority over the connection state. CONNECTED_STATE shows connected,
    // CONNECTION_STATE_STATE leaves the badge as it is, and any other state shows connecting.
    Logger.getInstance().regularPrint(logEnable, TAG, "updateConnectionStatus");
    // Comprueba si el modo offline está activo o no.
    if (DataBaseHelper.getInstance().isOffLineModeEnabled(this)) {
      showOfflineModeToast();
    } else {
      switch (Connection.getInstance().getCurrentState()) {
        case KnxValues.CONNECTED_STATE:
          showConnectedToast();
          break;
        case KnxValues.CONNECTION_STATE_STATE:
          break;
        default:
          showConnectingToast();
          break;
      }
    }
  }

  // Muestra un texto 'conectando' con un fondo naranja.
  private void showConnectingToast() {
    // Updates the toolbar status badge rather than showing a toast; any exception from the lookup
    // or update is logged instead of propagating.
    Logger.getInstance().regularPrint(logEnable, TAG, "showConnectingToast");
    try {
      View view = findViewById(R.id.toolbar_connection_status);
      TextView textView = findViewById(R.id.toolbar_connection_status_text);
      view.setBackground(
          ContextCompat.getDrawable(textView.getContext(), R.drawable.orange_round_view));
      textView.setText(R.string.Connecting);
    } catch (Exception e) {
      Logger.getInstance().errorPrint(TAG, "showConnectingToast", e.getLocalizedMessage());
    }
  }

  // Muestra un texto 'offline mode' con un fondo rojo.
  private void showOfflineModeToast() {
    // Same badge update as the other status methods, with the offline text and red background.
    try {
      View view = findViewById(R.id.toolbar_connection_status);
      TextView textView = findViewById(R.id.toolbar_connection_status_text);
      view.setBackground(ContextCompat.getDrawable(textView.getContext(), R.drawable.red_round_view_toolbar));
      textView.setText(R.string.OfflineMode);
    } catch (Exception e) {
      Logger.getInstance().errorPrint(TAG, "showOfflineModeToast", e.getLocalizedMessage());
    }
  }

  // Muestra un texto 'connected' con un fondo verde.
  private void showConnectedToast() {
    Logger.getInstance().regularPrint(logEnable, TAG, "showConnectedToast");
    try {
      // Same badge update, with the connected text and green background.
      View view = findViewById(R.id.toolbar_connection_status);
      TextView textView = findViewById(R.id.toolbar_connection_status_text);
      view.setBackground(ContextCompat.getDrawable(textView.getContext(), R.drawable.green_round_view_toolbar));
      textView.setText(R.string.Connected);
    } catch (Exception e) {
      Logger.getInstance().errorPrint(TAG, "showConnectedToast", e.getLocalizedMessage());
    }
  }

  /**
   * Muestra el mensaje de error de conexión con el gateway.
   */
  private void selectErrorMessage() {
    // Always shows the same title, message and close text, with the send-log option on.
    Logger.getInstance().regularPrint(logEnable, TAG, "selectErrorMessage");
    int title = R.string.ConnectionProblemTitle;
    int action = R.string.Close;
    int message = R.string.GatewayDoesNotRespondMessage;
    boolean isAvailableSendEmail = true;
    showMessageDialog(title, action, message, isAvailableSendEmail);
  }

  /**
   * Prepara e lanza el mensaje con el error correspondiente.
   * @param title El título del mensaje.
   * @param action El texto del botón.
   * @param message El mensaje a mostrar.
   * @param isAvailableSendEmail Para incluir el botón de enviar el mensaje.
   */
  private void showMessageDialog(int title, int action, int message,
      boolean isAvailableSendEmail) {
    // Posted with runOnUiThread so it can be called from any thread. With isAvailableSendEmail the
    // positive button becomes Send, which exports the log, and the action label moves to the
    // negative button; without it there is one button that only closes the dialog.
    Logger.getInstance().regularPrint(logEnable, TAG, "showMessageDialog");
    if (!isFinishing()) {
      runOnUiThread(() -> {
        if (dialog != null && dialog.isShowing()) {
          dialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(action, null);
        if (isAvailableSendEmail) {
          builder.setNegativeButton(action, null);
          builder.setPositiveButton(R.string.Send, (dialog, which) -> sendLogToTheSupport());
        }
        dialog = builder.create();
        dialog.show();
      });
    }
  }

  /**
   * Genera un log y lo comparte como adjunto.
   */
  private void sendLogToTheSupport() {
    // The overlay is shown and hidden around a call on the same thread; when export returns null
    // nothing else happens.
    progressLayout.setVisibility(View.VISIBLE);
    File logFile = Logger.getInstance().exportLogToFile();
    progressLayout.setVisibility(View.GONE);
    if (logFile != null) {
      // The authority passed here has to match the app's FileProvider declaration, or
      // getUriForFile fails.
      Uri uri = FileProvider.getUriForFile(this, "com.pelvotec.easyknx.lite", logFile);
      if (uri != null) {
        // The chooser shares the log as a stream attachment together with a text line; the share
        // intent grants read access to the chosen app alone.
        Intent intent = ShareCompat.IntentBuilder.from(this)
            .setText(getString(R.string.KNXFile))
            .setType("application/txt")
            .addStream(uri)
            .createChooserIntent();
        startActivity(intent);
      }
    }
  }

  /**
   * Prepara y lanza el mensaje de error para el nombre de un piso.
   * @param floorId Identificador del piso.
   * @param oldName Nombre anterior del piso.
   */
  private void showFloorErrorMessageDialog(String floorId, String oldName) {
    // Pressing OK reopens the create or edit dialog with the same id and old name, so the user
    // returns to the input until a non-empty name is entered or the dialog is cancelled.
    Logger.getInstance().regularPrint(logEnable, TAG, "showFloorErrorMessageDialog");
    if (!isFinishing()) {
      runOnUiThread(() -> {
        if (dialog != null && dialog.isShowing()) {
          dialog.dismiss();
        }
        dialog = new AlertDialog.Builder(this).setTitle(R.string.Error)
            .setMessage(R.string.YouMustEnterANameForTheFloor)
            .setPositiveButton(R.string.OK,
                (dialog, which) -> createOrUpdateFloor(floorId, oldName))
            .create();
        dialog.show();
      });
    }
  }

  /**
   * Se actualiza la vista en base al valor indicado.
   */
  public void updateEditMode() {
    // Only pushes the current flag to the list fragment; updateFabIcons is the caller that also
    // clears it and refreshes the menu.
    Logger.getInstance().regularPrint(logEnable, TAG, "updateEditMode");
    if (currentFragment instanceof FragmentFloorsAndRooms) {
      ((FragmentFloorsAndRooms) currentFragment).isInEditMode(isInEditMode);
    }
  }

  /**
   * Actualiza los datos persistidos a la nueva versión, si procede.
   */
  private void makeCustomMigration() {
    // Delegates to the database helper, which decides whether any migration applies.
    Logger.getInstance().regularPrint(logEnable, TAG, "makeCustomMigration");
    DataBaseHelper.getInstance().makeCustomMigration(this);
  }

  /**
   * Lanza la pantalla principal.
   */
  private void navigateToMain() {
    // Runs only while currentFragment is null. One transaction adds both the headless provider
    // fragment, which getDataProvider later finds by tag, and the list fragment inside
    // content_frame.
    Logger.getInstance().regularPrint(logEnable, TAG, "navigateToMain");
    if (currentFragment == null) {
      FragmentManager fm = getSupportFragmentManager();
      currentFragment = new FragmentFloorsAndRooms();
      fm.beginTransaction()
          .add(new FloorsAndRoomsDataProviderFragment(), MAIN_FRAGMENT_TAG_DATA_PROVIDER)
          .replace(R.id.content_frame, currentFragment, MAIN_FRAGMENT_TAG)
          .commit();
    }
  }

  /**
   * Muestra el dialogo de bienvenida, si es que debe mostrarse.
   */
  private void mustShowTour() {
    // UISupport holds the flag that decides whether the welcome dialog is due.
    Logger.getInstance().regularPrint(logEnable, TAG, "mustShowTour");
    if (UISupport.getInstance().mustShowMainTour()) {
      showWelcomeDialog();
    }
  }

  /**
   * Muestra el cuadro de diálogo de bienvenida.
   */
  private void showWelcomeDialog() {
    // The tour flag is updated before the dialog is built, so it does not depend on which button
    // the user presses.
    Logger.getInstance().regularPrint(logEnable, TAG, "showWelcomeDialog");
    if (!isFinishing()) {
      runOnUiThread(() -> {
        if (dialog != null && dialog.isShowing()) {
          dialog.dismiss();
        }
        UISupport.getInstance().updateShowMainTour();
        dialog = new AlertDialog.Builder(this).setTitle(R.string.Welcome).setMessage(R.string.MoreInfoMessage)
            .setPositiveButton(R.string.MoreInfo, (dialog, which) -> showWebInfo())
            .setNegativeButton(R.string.Cancel, null).create();
        dialog.show();
      });
    }
  }

  /**
   * Muestra el dialog de valoración de la app.
   */
  private void showRateDialog() {
    // Configures the rating library and calls monitor on every resume; the thresholds are 10
    // install days, 10 launches and a 5 remind interval, with a later button.
    Logger.getInstance().regularPrint(logEnable, TAG, "showRateDialog");
    AppRate.with(this).
        setStoreType(StoreType.GOOGLEPLAY).
        setInstallDays((byte)10).
        setLaunchTimes((byte)10).
        setRemindInterval((byte)5).
        setShowLaterButton(true).
        setDebug(false).
        setOnClickButtonListener(which -> Logger.getInstance().regularPrint(logEnable, TAG, "showRateDialog", Byte.toString(which))).
        monitor();
    // Compares against the store type set just above; in that case the prompt is shown only if
    // Google Play services are not reported missing, and any other store type shows it directly.
    if (AppRate.with(this).getStoreType() == StoreType.GOOGLEPLAY) {
      if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) != ConnectionResult.SERVICE_MISSING) {
        AppRate.showRateDialogIfMeetsConditions(this);
      }
    } else {
      AppRate.showRateDialogIfMeetsConditions(this);
    }
  }

  /**
   * Navega hacia la pantalla de favoritos.
   */
  private void navigateToFavorites() {
    // With at least one favorite control, DetailActivity opens with the fixed id below; with none,
    // an information dialog is shown without the send-log button.
    Logger.getInstance().regularPrint(logEnable, TAG, "navigateToFavorites");
    if (DataBaseHelper.getInstance().existFavoriteControls()) {
      navigateToDetail("00000000-0000-0000-0000-000000000000");
    } else {
      int title = R.string.Attention;
      int action = R.string.OK;
      int message = R.string.FavoriteEmptyMessage;
      boolean isAvailableSendEmail = false;
      showMessageDialog(title, action, message, isAvailableSendEmail);
    }
  }

  /**
   * Muestra la ayuda de la app.
   */
  private void showWebInfo() {
    // The one-element arrays let the anonymous connection callbacks store the client and session.
    // On connect the client is warmed up and a new session is opened.
    Logger.getInstance().regularPrint(logEnable, TAG, "showWebInfo");
    final CustomTabsClient[] mCustomTabsClient = new CustomTabsClient[1];
    final CustomTabsSession[] mCustomTabsSession = new CustomTabsSession[1];
    CustomTabsServiceConnection mCustomTabsServiceConnection = new CustomTabsServiceConnection() {
      @Override public void onCustomTabsServiceConnected(ComponentName name,
          CustomTabsClient client) {
        mCustomTabsClient[0] = client;
        mCustomTabsClient[0].warmup(0);
        mCustomTabsSession[0] = mCustomTabsClient[0].newSession(null);
      }

      @Override public void onServiceDisconnected(ComponentName name) {
        mCustomTabsClient[0] = null;
      }
    };
    CustomTabsClient.bindCustomTabsService(this, CUSTOM_TAB_PACKAGE_NAME, mCustomTabsServiceConnection);
    // The builder takes whatever session is in the slot at this moment, right after the bind
    // request.
    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(mCustomTabsSession[0]);
    builder.setShowTitle(true);
    CustomTabsIntent customTabsIntent = builder.build();
    // Opens the help page in a custom tab with the page title shown.
    customTabsIntent.launchUrl(this, Uri.parse(URL_WEB_INFO));
  }

  /**
   * Se muestra un cuadro de diálogo para confirmar la acción de borrado de piso.
   * @param groupPosition La posición a la que pertenece el piso.
   */
  public void onGroupItemRemoved(int groupPosition) {
    // The confirm listener deletes the floor; the dismiss listener runs on every dismissal,
    // including after a delete, and unpins the swiped floor.
    Logger.getInstance().regularPrint(logEnable, TAG, "onGroupItemRemoved");
    showFloorDeleteDialog(new DeleteFloorPositiveDialogInterface(groupPosition), new DeleteFloorNegativeDialogInterface(groupPosition));
  }

  /**
   * Colors the delete button with delete_color; this runs on show because dialog buttons exist
   * only after the dialog is shown, and it reads the dialog field, which holds this dialog at that
   * point.
   */
  private class OnShowListenerDeleteButton implements DialogInterface.OnShowListener {
    @Override public void onShow(DialogInterface dialog) {
      Logger.getInstance().regularPrint(logEnable, TAG, "OnShowListenerDeleteButton", "onShow");
      Button positive = MainActivity.this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
      positive.setTextColor(getResources().getColor(R.color.delete_color));
    }
  }

  /**
   * Acción ejecutada cuando se confirma el borrado de un piso.
   */
  private class DeleteFloorPositiveDialogInterface implements DialogInterface.OnClickListener {
    /**
     * Position captured when the dialog was built and used when the user confirms.
     */
    private final int groupPosition;

    DeleteFloorPositiveDialogInterface(int groupPosition) {
      this.groupPosition = groupPosition;
    }

    /**
     * updateFabIcons after the delete may turn edit mode off: deleting the last floor leaves none,
     * so the flag is cleared and add room and edit become disabled.
     */
    @Override public void onClick(DialogInterface dialog, int which) {
      Logger.getInstance().regularPrint(logEnable, TAG, "DeleteFloorPositiveDialogInterface", "onClick");
      if (currentFragment instanceof FragmentFloorsAndRooms) {
        ((FragmentFloorsAndRooms) currentFragment).onGroupItemRemove(groupPosition);
        updateFabIcons();
      }
    }
  }

  /**
   * Acción ejecutada cuando se cancela el borrado de un piso.
   */
  private class DeleteFloorNegativeDialogInterface implements DialogInterface.OnDismissListener {
    /**
     * Position captured when the dialog was built, so the floor can be unpinned when the dialog
     * closes.
     */
    private final int groupPosition;

    DeleteFloorNegativeDialogInterface(int groupPosition) {
      this.groupPosition = groupPosition;
    }

    /**
     * Cancel has a null listener, so unpinning happens here on any dismissal, including back and
     * outside taps.
     */
    @Override public void onDismiss(DialogInterface dialog) {
      Logger.getInstance().regularPrint(logEnable, TAG, "DeleteFloorNegativeDialogInterface", "onDismiss");
      unpinGroupItem(groupPosition);
    }
  }

  /**
   * Se muestra un cuadro de diálogo para confirmar la acción de borrado de una habitación.
   * @param groupPosition La posición a la que pertenece el piso.
   * @param childPosition La posición a la que pertenece la habitación.
   */
  public void onChildItemRemoved(int groupPosition, int childPosition) {
    // Same confirm and dismiss pairing as floors, keyed by floor and room position.
    Logger.getInstance().regularPrint(logEnable, TAG, "onChildItemRemoved");
    showRoomDeleteDialog(new DeleteRoomPositiveDialogInterface(groupPosition, childPosition), new DeleteRoomNegativeDialogInterface(groupPosition, childPosition));
  }

  /**
   * Acción ejecutada cuando se confirma la acción de borrado de una habitación.
   */
  private class DeleteRoomPositiveDialogInterface implements DialogInterface.OnClickListener {
    private final int groupPosition;
    private final int childPosition;

    DeleteRoomPositiveDialogInterface(int groupPosition, int childPosition) {
      this.groupPosition = groupPosition;
      this.childPosition = childPosition;
    }

    /**
     * Deletes the room through the fragment, then refreshes edit mode and menu.
     */
    @Override public void onClick(DialogInterface dialog, int which) {
      Logger.getInstance().regularPrint(logEnable, TAG, "DeleteRoomPositiveDialogInterface", "onClick");
      if (currentFragment instanceof FragmentFloorsAndRooms) {
        ((FragmentFloorsAndRooms) currentFragment).onChildItemRemove(groupPosition, childPosition);
        updateFabIcons();
      }
    }
  }

  /**
   * Acción ejecutada cuando se cancela la acción de borrado de una habitación.
   */
  private class DeleteRoomNegativeDialogInterface implements DialogInterface.OnDismissListener {
    private final int groupPosition;
    private final int childPosition;

    DeleteRoomNegativeDialogInterface(int groupPosition, int childPosition) {
      this.groupPosition = groupPosition;
      this.childPosition = childPosition;
    }

    /**
     * Unpins the swiped room whenever the dialog closes.
     */
    @Override public void onDismiss(DialogInterface dialog) {
      Logger.getInstance().regularPrint(logEnable, TAG, "DeleteRoomNegativeDialogInterface", "onDismiss");
      updateChildItemPinnedState(groupPosition, childPosition);
    }
  }

  /**
   * Acción ejecutada cuando se pulsa sobre un piso.
   * @param groupPosition La posición a la que pertenece el piso.
   */
  public void onGroupItemClicked(int groupPosition) {
    // A tap always unpins a pinned floor first; only in edit mode, and only when the provider
    // returns floor data, does it also open the rename dialog with that floor's database id and
    // current name.
    Logger.getInstance().regularPrint(logEnable, TAG, "onGroupItemClicked");
    if (currentFragment instanceof FragmentFloorsAndRooms) {
      AbstractFloorsAndRoomsDataProvider.GroupData groupItem =
          getDataProvider().getGroupItem(groupPosition);
      if (groupItem.isPinned()) {
        // Desancla el elemento
        groupItem.setPinned(false);
        ((FragmentFloorsAndRooms) currentFragment).notifyGroupItemChanged(groupPosition);
      }
      AbstractFloorsAndRoomsDataProvider.GroupData floorsData =
          getDataProvider().getFloorData(groupPosition);
      if (floorsData != null && isInEditMode) {
        createOrUpdateFloor(floorsData.getDbId(), floorsData.getText());
      }
    }
  }

  /**
   * Acción ejecutada sobre un piso para desanclarlo.
   * @param groupPosition La posición a la que pertenece el piso.
   */
  public void unpinGroupItem(int groupPosition) {
    // Any exception from the lookup or the notify is logged and swallowed.
    Logger.getInstance().regularPrint(logEnable, TAG, "unpinGroupItem");
    try {
      if (currentFragment instanceof FragmentFloorsAndRooms) {
        AbstractFloorsAndRoomsDataProvider.GroupData groupItem = getDataProvider().getGroupItem(groupPosition);
        if (groupItem.isPinned()) {
          // Desancla el elemento
          groupItem.setPinned(false);
          ((FragmentFloorsAndRooms) currentFragment).notifyGroupItemChanged(groupPosition);
        }
      }
    } catch (Exception e) {
      Logger.getInstance().errorPrint(TAG, "unpinGroupItem", e.getLocalizedMessage());
    }
  }

  /**
   * Acción ejecutada cuando se pulsa sobre una habitación.
   * @param groupPosition La posición a la que pertenece el piso.
   * @param childPosition La posición a la que pertenece la habitación.
   */
  public void onChildItemClicked(int groupPosition, int childPosition) {
    // In edit mode a room with an id opens RoomsActivity to edit it; otherwise, including when the
    // id is null, DetailActivity opens with that id.
    Logger.getInstance().regularPrint(logEnable, TAG, "onChildItemClicked");
    if (currentFragment instanceof FragmentFloorsAndRooms) {
      try {
        String roomId = getDataProvider().getChildId(groupPosition, childPosition);
        if (roomId != null && isInEditMode) {
          navigateToRoom(roomId);
        } else {
          navigateToDetail(roomId);
        }
      } catch (Exception e) {
        Logger.getInstance().errorPrint(TAG, "onChildItemClicked", e.getLocalizedMessage());
      }
    }
  }

  /**
   * Acción ejecutada sobre una habitación para desanclarse.
   * @param groupPosition La posición a la que pertenece el piso.
   * @param childPosition La posición a la que pertenece la habitación.
   */
  private void updateChildItemPinnedState(int groupPosition, int childPosition) {
    // Unpins the room and notifies the fragment; any exception on the way is logged and swallowed.
    Logger.getInstance().regularPrint(logEnable, TAG, "updateChildItemPinnedState");
    try {
      AbstractFloorsAndRoomsDataProvider.ChildData childItem = getDataProvider().getChildItem(groupPosition, childPosition);
      if (childItem.isPinned()) {
        // Desancla el elemento
        childItem.setPinned(false);
        ((FragmentFloorsAndRooms) currentFragment).notifyChildItemChanged(groupPosition, childPosition);
      }
    } catch (Exception e) {
      Logger.getInstance().errorPrint(TAG, "updateChildItemPinnedState", e.getLocalizedMessage());
    }
  }

  /**
   * Método utilizado para actualizar el estado de anclado de un elemento.
   * @param groupPosition La posición a la que pertenece el piso.
   * @param childPosition La posición a la que pertenece la habitación, -1 si es un piso.
   * @param pinned El estado para indicar.
   */
  @Override public void onNotifyExpandableItemPinnedDialogDismissed(int groupPosition,
      int childPosition, boolean pinned) {
    // A childPosition of -1 marks a floor, any other value a room; the item gets the given pinned
    // state and the fragment redraws just that row.
    Logger.getInstance().regularPrint(logEnable, TAG, "onNotifyExpandableItemPinnedDialogDismissed");
    if (currentFragment instanceof FragmentFloorsAndRooms) {
      try {
        if (childPosition == -1) {
          final AbstractFloorsAndRoomsDataProvider.GroupData item = getDataProvider().getGroupItem(groupPosition);
          item.setPinned(pinned);
          ((FragmentFloorsAndRooms) currentFragment).notifyGroupItemChanged(groupPosition);
        } else {
          final AbstractFloorsAndRoomsDataProvider.ChildData item = getDataProvider().getChildItem(groupPosition, childPosition);
          item.setPinned(pinned);
          ((FragmentFloorsAndRooms) currentFragment).notifyChildItemChanged(groupPosition, childPosition);
        }
      } catch (Exception e) {
        Logger.getInstance().errorPrint(TAG, "onNotifyExpandableItemPinnedDialogDismissed", e.getLocalizedMessage());
      }
    }
  }

  /**
   * Se ejecuta cuando se ha de obtener la información del listado de pisos y habitaciones.
   */
  public AbstractFloorsAndRoomsDataProvider getDataProvider() {
    // Relies on the headless fragment added by navigateToMain under
    // MAIN_FRAGMENT_TAG_DATA_PROVIDER; the result of the tag lookup is cast and used directly.
    Logger.getInstance().regularPrint(logEnable, TAG, "AbstractFloorsAndRoomsDataProvider");
    FragmentManager fm = getSupportFragmentManager();
    FloorsAndRoomsDataProviderFragment dataProviderFragment =
        (FloorsAndRoomsDataProviderFragment) fm.findFragmentByTag(
            MAIN_FRAGMENT_TAG_DATA_PROVIDER);
    return dataProviderFragment.getDataProvider();
  }

  /**
   * Se muestra un cuadro de diálogo para la creación o edición de un piso.
   * @param floorId El identificador del piso, no se recibe cuando se crea uno nuevo.
   * @param oldName El nombre del piso, no se recibe cuando se crea uno nuevo.
   */
  private void createOrUpdateFloor(@Nullable String floorId, @Nullable String oldName) {
    // A new floor has a null id, so sort is true only when creating; edits keep their position.
    Logger.getInstance().regularPrint(logEnable, TAG, "createOrUpdateFloor");
    newOrEditFloorEditText = new EditText(this);
    boolean sort = floorId == null;
    dialog = new AlertDialog.Builder(this).setPositiveButton(R.string.Save,
        new NewOrEditFloorDialogInterface(floorId, oldName, sort))
        .setNegativeButton(R.string.Cancel, null).create();
    newOrEditFloorEditText.setHint(R.string.PlaceholderFloorName);
    newOrEditFloorEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    newOrEditFloorEditText.setSingleLine();
    // Names are limited to the max_chars_input_names_floors resource length.
    newOrEditFloorEditText.setFilters(new InputFilter[] {
        new InputFilter.LengthFilter(getResources().getInteger(R.integer.max_chars_input_names_floors))});
    // For a new floor the dialog asks for a name; for an edit it shows the old name after the
    // prompt and prefills the field with it.
    if (floorId == null) {
      dialog.setTitle(R.string.NewFloor);
      dialog.setMessage(
          getResources().getString(R.string.EnterNameForTheFloor));
      AnalyticsHelper.getInstance().logEvent("navigate_to_new_floor");
    } else {
      dialog.setTitle(R.string.EditFloor);
      dialog.setMessage(getResources().getString(R.string.EnterNewNameForTheFloor) + SPACE + oldName);
      newOrEditFloorEditText.setText(oldName);
      AnalyticsHelper.getInstance().logEvent("navigate_to_edit_floor");
    }
    // The input is added with 40 pixels of padding on each side.
    dialog.setView(newOrEditFloorEditText, 40, 0, 40, 0);
    dialog.show();
    // After show, the focus-blocking window flags are cleared and the keyboard is forced visible
    // so typing can start at once.
    if (dialog.getWindow() != null) {
      dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
          WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
      dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
      newOrEditFloorEditText.requestFocus();
    }
  }

  /**
   * Acción ejecutada cuando se procesa la creación o edición de un piso.
   */
  private class NewOrEditFloorDialogInterface implements DialogInterface.OnClickListener {
    /**
     * Null when creating a new floor.
     */
    private final String floorId;
    /**
     * Null when creating a new floor; passed back to the error dialog so an edit keeps its prompt.
     */
    private final String oldName;
    /**
     * Passed to the database helper with the floor; true only for new floors.
     */
    private final boolean sort;

    /**
     * Se inicia un nuevo objeto en base al identificador y nombre recibidos.
     * @param floorId El identificador, no se recibe cuando se crea uno nuevo.
     * @param oldName El nombre, no se recibe cuando se crea uno nuevo.
     * @param sort true si se ha de ordenar una vez creado/modificado.
     */
    NewOrEditFloorDialogInterface(@Nullable String floorId, @Nullable String oldName, boolean sort) {
      this.floorId = floorId;
      this.oldName = oldName;
      this.sort = sort;
    }

    /**
     * Only a zero-length name is rejected, so a name of only spaces is saved as it is.
     */
    @Override public void onClick(DialogInterface dialog, int which) {
      Logger.getInstance().regularPrint(logEnable, TAG, "NewOrEditFloorDialogInterface", "onClick");
      String newName = newOrEditFloorEditText.getText().toString();
      if (newName.isEmpty()) {
        showFloorErrorMessageDialog(floorId, oldName);
      } else {
        Floor floor = new Floor(newOrEditFloorEditText.getText().toString());
        // For an edit, the stored order is copied and the id is kept so the save updates that
        // floor. Example: editing floor f1 stored with order 3 saves a Floor with id f1, order 3
        // and sort false.
        if (floorId != null) {
          // Comprueba si el objeto ya existía
          Floor floorFromId = DataBaseHelper.getInstance().getFloorById(floorId);
          // En el caso de ser edición se han de añadir los datos ya existentes
          if (floorFromId != null) {
            floor.setOrder(floorFromId.getOrder());
          }
          floor.setId(floorId);
        }
        // Saves the floor, then reloads the list and refreshes the menu, which enables add room
        // once the first floor exists.
        DataBaseHelper.getInstance().createOrUpdateFloor(floor, sort);
        if (currentFragment instanceof FragmentFloorsAndRooms) {
          ((FragmentFloorsAndRooms) currentFragment).reloadData();
          updateFabIcons();
        }
      }
    }
  }

  /**
   * Crea o edita un lugar.
   * @param roomId El identificador de la habitación a gestionar.
   */
  private void navigateToRoom(@Nullable String roomId) {
    // Without an id the room screen opens to create a room, since no extra is added.
    Logger.getInstance().regularPrint(logEnable, TAG, "navigateToRoom");
    final Intent intent = new Intent(this, RoomsActivity.class);
    if (roomId != null) {
      intent.putExtra(ROOM_ID, roomId);
    }
    activityResultLauncher.launch(intent);
  }

  /**
   * Lanza la pantalla de configuración y desconecta del gateway.
   */
  private void navigateToConfig() {
    // The connection is dropped right after the settings screen is launched; result code 200 from
    // that screen reconnects.
    Logger.getInstance().regularPrint(logEnable, TAG, "navigateToConfig");
    final Intent intent = new Intent(this, ConfigActivity.class);
    activityResultLauncher.launch(intent);
    Connection.getInstance().autoConnectSet(false);
    Connection.getInstance().stateDisconnect();
  }

  /**
   * Lanza la pantalla del listado de dispositivos del lugar indicado.
   * @param roomId El identificador del lugar.
   */
  private void navigateToDetail(@Nullable String roomId) {
    // The extra is always put, even when roomId is null.
    Logger.getInstance().regularPrint(logEnable, TAG, "navigateToDetail");
    Intent intent = new Intent(this, DetailActivity.class);
    intent.putExtra(ROOM_ID, roomId);
    mustShowAnimation = true;
    activityResultLauncher.launch(intent);
  }

  /**
   * Método para eliminar un piso.
   * @param deleteFloorPositiveListener El listener del evento aceptar.
   * @param deleteFloorNegativeListener El listener del evento cancelar.
   */
  private void showFloorDeleteDialog(
      DeleteFloorPositiveDialogInterface deleteFloorPositiveListener,
      DeleteFloorNegativeDialogInterface deleteFloorNegativeListener) {
    // Dismissing the previous dialog runs its own dismiss listener before the new one is stored.
    Logger.getInstance().regularPrint(logEnable, TAG, "showFloorDeleteDialog");
    if (!isFinishing()) {
      if (dialog != null && dialog.isShowing()) {
        dialog.dismiss();
      }
      // Cancel has no click listener; the dismiss listener handles cancel and confirm alike.
      dialog = new AlertDialog.Builder(this).setTitle(R.string.Attention)
          .setMessage(R.string.DeleteFloorMessage).setPositiveButton(R.string.Delete, deleteFloorPositiveListener)
          .setNegativeButton(R.string.Cancel, null).setOnDismissListener(deleteFloorNegativeListener).create();
      dialog.setOnShowListener(new MainActivity.OnShowListenerDeleteButton());
      dialog.show();
    }
  }

  /**
   * Método para eliminar una habitación.
   * @param deleteRoomPositiveListener El listener del evento aceptar.
   * @param deleteRoomNegativeListener El listener del evento cancelar.
   */
  private void showRoomDeleteDialog(DeleteRoomPositiveDialogInterface deleteRoomPositiveListener,
      DeleteRoomNegativeDialogInterface deleteRoomNegativeListener) {
    // Same flow as the floor dialog, with the room message and listeners.
    Logger.getInstance().regularPrint(logEnable, TAG, "showRoomDeleteDialog");
    if (!isFinishing()) {
      if (dialog != null && dialog.isShowing()) {
        dialog.dismiss();
      }
      dialog = new AlertDialog.Builder(this).setTitle(R.string.Attention)
          .setMessage(R.string.DeleteRoomMessage).setPositiveButton(R.string.Delete, deleteRoomPositiveListener)
          .setNegativeButton(R.string.Cancel, null).setOnDismissListener(deleteRoomNegativeListener).create();
      dialog.setOnShowListener(new MainActivity.OnShowListenerDeleteButton());
      dialog.show();
    }
  }

  /**
   * Se crean datos para las capturas de pantalla.
   * @param activity El contexto de la app.
   */
  public void createDataForScreenshots(Activity activity) {
    // The language is the default locale's toString form, such as es_ES, passed to the screenshot
    // import.
    String language = Locale.getDefault().toString();
    Logger.getInstance().regularPrint(true, TAG, "createDataForScreenshots", "LANGUAGE:", language);
    // runOnUiThread runs at once when already on the UI thread, so in that case the import
    // finishes before recreate is called.
    activity.runOnUiThread(() -> {
      ScreenshotsHelper.getInstance().importScreenshotsData(this, language);
    });
    runOnUiThread(this::recreate);
  }

  /**
   * Empty here, so the onResume branch that calls it only resets mustShowAnimation.
   */
  protected void overridePendingTransitionExit() {
  }
}
