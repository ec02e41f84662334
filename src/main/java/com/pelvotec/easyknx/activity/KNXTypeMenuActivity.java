/*
 * Hosts the creation or editing of a KNX control in a single content frame. When launched with
 * CONTROL_ID, it loads that control from the database and opens its FragmentKnxControl directly.
 * Otherwise it shows FragmentKNXTypeMenu with a view-less KNXTypeDataProviderFragment, and a
 * tapped type pushes a FragmentKnxControl onto the back stack. The save item is shown only while a
 * control fragment is up, and saving is delegated to that fragment. The activity ends with result
 * code DetailActivity.REQUEST_CODE_KNX_ITEM after a save or RESULT_CANCELED on cancel.
 */
package com.pelvotec.easyknx.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelvotec.easyknx.R;
import com.pelvotec.easyknx.database.DataBaseHelper;
import com.pelvotec.easyknx.fragment.FragmentKNXTypeMenu;
import com.pelvotec.easyknx.fragment.FragmentKnxControl;
import com.pelvotec.easyknx.fragment.KNXTypeDataProviderFragment;
import com.pelvotec.easyknx.helpers.AnalyticsHelper;
import com.pelvotec.easyknx.helpers.ExpandableItemPinnedMessageDialogFragment;
import com.pelvotec.easyknx.helpers.Logger;
import com.pelvotec.easyknx.helpers.Utils;
import com.pelvotec.easyknx.models.AbstractKNXTypeDataProvider;
import com.pelvotec.easyknx.models.KNXControl;

public class KNXTypeMenuActivity extends BaseActivity implements ExpandableItemPinnedMessageDialogFragment.EventListener, FragmentKnxControl.OnKnxControlInteractionListener {
    private static final String FIREBASE_NAVIGATE_TO_EVENT = "navigate_to_new_item";

    /**
     * Tag of the view-less fragment that owns the data provider; getDataProvider finds it by this
     * tag.
     */
    private static final String KNX_TYPE_FRAGMENT_TAG_DATA_PROVIDER = "KNX_TYPE_FRAGMENT_TAG_DATA_PROVIDER";
    private static final String KNX_TYPE_FRAGMENT_TAG = "KNX_TYPE_FRAGMENT_TAG";
    private static final String KNX_CONTROL_FRAGMENT_TAG = "KNX_CONTROL_FRAGMENT_TAG";
    private static final String TAG = "Convert";
    /**
     * Always false, so the Logger call in onSaveNewControl is passed false.
     */
    private static final boolean logEnable = false;
    /**
     * Set only when an existing control is edited. Null means a new control is being created,
     * which changes how cancel and back behave.
     */
    private KNXControl currentKnxControl;
    private Fragment currentFragment;
    /**
     * Becomes null when the intent has no ROOM_ID extra, because getStringExtra returns null for a
     * missing key and replaces the "" default.
     */
    private String roomId = "";
    private Menu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsHelper.getInstance().logEvent(FIREBASE_NAVIGATE_TO_EVENT);
        setContentView(R.layout.activity_knxtype_menu);
        getBundleData();
    }

    /**
     * With a control id, the stored control is fetched and its type picks the control screen to
     * open; without one, the type list is shown.
     */
    private void getBundleData() {
        Intent intent = getIntent();
        // check if we are into a Room
        roomId = intent.getStringExtra(MainActivity.ROOM_ID);
        String controlId = intent.getStringExtra(DetailActivity.CONTROL_ID);
        if (controlId != null) {
            // need to open control
            currentKnxControl = DataBaseHelper.getInstance().getKnxControlById(controlId);
            navigateToKnxControl(currentKnxControl.getKNXControlType());
        } else {
            // no control to be open
            navigateToControlList();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.save_cancel_menu, this.menu);
        if (menu != null) {
            menu.findItem(R.id.action_save).setVisible(false);
            // In edit mode the control fragment is committed from onCreate, before the menu
            // exists, so navigateToKnxControl found menu null and save must be shown here.
            if (currentKnxControl != null) {
                menu.findItem(R.id.action_save).setVisible(true);
            }
        }
        return true;
    }

    /**
     * Returns null until navigateToControlList has added the data-provider fragment; in edit mode
     * it is never added.
     */
    public AbstractKNXTypeDataProvider getDataProvider() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(KNX_TYPE_FRAGMENT_TAG_DATA_PROVIDER);
        if (fragment != null) {
            return ((KNXTypeDataProviderFragment) fragment).getDataProvider();
        } else {
            return null;
        }
    }

    /**
     * Callback from the type list. currentKnxControl stays null on this path, so a new control of
     * the tapped type is opened.
     */
    public void onChildItemClicked(KNXControl.KNXControlType currentKnxControlType) {
        navigateToKnxControl(currentKnxControlType);
    }

    private void navigateToControlList() {
        onUpdateTitle(R.string.New);
        if (this.menu != null) {
            this.menu.findItem(R.id.action_save).setVisible(false);
        }
        // Create and adding the Fragment which will hold the data provider
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        KNXTypeDataProviderFragment knxTypeDataProviderFragment = new KNXTypeDataProviderFragment();

        currentFragment = new FragmentKNXTypeMenu();
        // The data provider is added by tag only, with no container, and the type menu replaces
        // the content frame. Neither goes on the back stack, so this is the base state that back
        // returns to.
        fragmentTransaction.add(knxTypeDataProviderFragment, KNX_TYPE_FRAGMENT_TAG_DATA_PROVIDER);
        fragmentTransaction.replace(R.id.content_frame, currentFragment, KNX_TYPE_FRAGMENT_TAG);

        fragmentTransaction.commit();
    }

    private void navigateToKnxControl(KNXControl.KNXControlType currentKnxControlType) {

        if (menu != null) {
            menu.findItem(R.id.action_save).setVisible(true);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Stays null for a new control, so the fragment gets only the room id and the type number.
        String controlId = null;
        if (currentKnxControl != null) {
            controlId = currentKnxControl.getId();
        }
        currentFragment = FragmentKnxControl.newInstance(roomId, controlId, currentKnxControlType.getType());

        // Add transition animation
        fragmentTransaction.setCustomAnimations(
                R.animator.fade_in, R.animator.fade_out,
                R.animator.fade_in, R.animator.fade_out
        );

        fragmentTransaction.replace(R.id.content_frame, currentFragment, KNX_CONTROL_FRAGMENT_TAG);
        // Put on the back stack so back or cancel pops to the type list.
        fragmentTransaction.addToBackStack(KNX_CONTROL_FRAGMENT_TAG);
        fragmentTransaction.commit();

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        int id = menuItem.getItemId();

        // Only a control fragment can save; on the type list, save does nothing.
        if (id == R.id.action_save) {
            if (currentFragment instanceof FragmentKnxControl) {
                ((FragmentKnxControl) currentFragment).saveItem();
            }
        } else if (id == R.id.action_cancel) {
            // The keyboard is hidden before any fragment change or finish, so it does not stay
            // open over the next screen.
            Utils.hideKeyboard(this);
            // if we are in control create/edit mode
            if (currentFragment instanceof FragmentKnxControl) {
                // if it is a real control in edit, cancel is back
                if (currentKnxControl != null) {
                    onBackPressed();
                } else
                { // it is a new Control: back to title "new control" and hide save button
                    if (menu != null) {
                        menu.findItem(R.id.action_save).setVisible(false);
                    }
                    onUpdateTitle(R.string.NewControl);
                    onBackPressed();
                }
            } else {
                // From the type list, cancel closes the activity with RESULT_CANCELED.
                buildResultCanceledIntent();
                finish();
            }
            // Returning true marks cancel as handled without passing it on to super.
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onBackPressed() {
        if (currentKnxControl == null) {
            onUpdateTitle(R.string.New);
            if (menu != null) {
                menu.findItem(R.id.action_save).setVisible(false);
            }
        } else {
            if (!isControlValid()) {
                return;
            }

            finish();
            buildResultCanceledIntent();
        }
        super.onBackPressed();
    }

    /**
     * Only scene controls are checked. The value is read as a scene number from 1 to 64 and
     * shifted to 0..63: 64 becomes 63 and passes, while 0 becomes -1 and 65 becomes 64, and both
     * fail.
     */
    private boolean isControlValid() {
        if (currentKnxControl != null) {
            // For scene control the value must be a scene number from 1 to 64
            if (currentKnxControl.getControl() == KNXControl.KNXControlType.SceneControl.getType()) {
                int sceneNumber = (int) currentKnxControl.getValue();
                int newValue = sceneNumber - 1;
                if (newValue < 0 || newValue > 63) {

                    showSceneControlErrorDialog();

                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Built on the UI thread; OK only closes the dialog, leaving the user on the control.
     */
    private void showSceneControlErrorDialog() {
        if (!isFinishing()) {
            runOnUiThread(() -> new AlertDialog.Builder(this)
                    .setTitle(R.string.Error)
                    .setMessage(R.string.SceneControlValueError)
                    .setPositiveButton(R.string.OK, null)
                    .create()
                    .show());
        }
    }

    @Override
    public void onSaveNewControl() {
        Logger.getInstance().regularPrint(logEnable, TAG, "onSaveNewControl");
        buildResultOkIntent();
        finish();
    }

    @Override
    public void onUpdateTitle(int title) {
        setTitle(title);
    }

    @Override
    public void onNotifyExpandableItemPinnedDialogDismissed(int result, final int currentExpandedGroupPosition, final boolean expandedGroupExpanded) {

    }

    private void buildResultCanceledIntent() {
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
    }

    /**
     * DetailActivity.REQUEST_CODE_KNX_ITEM is a custom result code, different from RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    private void buildResultOkIntent() {
        Intent intent = new Intent();
        setResult(DetailActivity.REQUEST_CODE_KNX_ITEM, intent);
    }
}
