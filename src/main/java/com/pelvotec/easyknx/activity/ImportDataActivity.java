/*
 * Imports app data from the URI in the launching intent. While the screen is open, automatic
 * connection is turned off and the connection is dropped; the finish override undoes this on every
 * exit, marks the import status in UISupport and starts MainActivity. The import button either
 * goes straight on for a forced import or asks for a password first. A confirmation dialog then
 * runs the import on a background thread and reports the outcome in a success or error dialog on
 * the UI thread.
 */
package com.pelvotec.easyknx.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import com.pelvotec.easyknx.R;
import com.pelvotec.easyknx.connections.connection.Connection;
import com.pelvotec.easyknx.connections.support.UISupport;
import com.pelvotec.easyknx.helpers.AnalyticsHelper;
import com.pelvotec.easyknx.helpers.ImportExportDataHelper;

public class ImportDataActivity extends BaseActivity {
    private static final String FIREBASE_NAVIGATE_TO_EVENT = "navigate_to_import_data";

    private FrameLayout progressLayout;
    /**
     * The current dialog, shared by the confirmation, success and error dialogs so each new one
     * can dismiss the last.
     */
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AnalyticsHelper.getInstance().logEvent(FIREBASE_NAVIGATE_TO_EVENT);

        // disconnect
        Connection.getInstance().autoConnectSet(false);
        // Auto-connect is cleared before disconnecting; finish sets both back in reverse order.
        Connection.getInstance().stateDisconnect();

        setContentView(R.layout.activity_import_data);

        progressLayout = findViewById(R.id.progressBarHolder);
        progressLayout.setVisibility(View.GONE);

        Button importData = findViewById(R.id.import_data);
        Button cancel = findViewById(R.id.cancel);
        Intent intent = getIntent();
        // The URI comes from the intent data; if there is none, the import button does nothing.
        final Uri uri = intent.getData();

        importData.setOnClickListener((v) -> {
            if (uri == null) {
                return;
            }

            // isForcedImport decides whether to skip the password prompt. If the password step
            // does not succeed, its second callback closes the screen through
            // cancelAndCloseActivity.
            if (ImportExportDataHelper.isForcedImport(this, uri)) {
                handleImportData(uri);
            } else {
                UISupport.getInstance().showSecurityDialog(this, getString(R.string.EnterPassword),
                        () -> handleImportData(uri),
                        this::cancelAndCloseActivity
                );
            }
        });

        cancel.setOnClickListener((v) -> cancelAndCloseActivity());
    }

    /**
     * Shows a final confirmation. OK starts the import on a new thread with the overlay visible,
     * and Cancel closes the screen.
     */
    private void handleImportData(Uri uri) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.Attention)
                .setMessage(R.string.ImportDataMessage)
                .setPositiveButton(R.string.OK, (dialog, whichButton) -> {
                    progressLayout.setVisibility(View.VISIBLE);

                    new Thread(() -> {
                        if (ImportExportDataHelper.importData(this, uri)) {
                            showOkDialog();
                        } else {
                            showErrorDialog();
                        }
                    }).start();
                })
                .setNegativeButton(R.string.Cancel, (dialog, whichButton) -> cancelAndCloseActivity())
                .create();
        dialog.show();
    }

    /**
     * Leaves through finish, which also restores the connection and updates the import status.
     */
    private void cancelAndCloseActivity() {
        finish();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // We don't want to show the back button
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.ImportData);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    public void finish() {
        UISupport.getInstance().updateImportStatus(true);

        startActivity(new Intent(ImportDataActivity.this, MainActivity.class));
        // re-setup connection
        Connection.getInstance().autoConnectSet(true);
        Connection.getInstance().stateConnect();
        super.finish();
    }

    /**
     * Called from the worker thread, so the dialog is built inside runOnUiThread. Its OK button
     * calls finish.
     */
    private void showErrorDialog() {
        if (!isFinishing()) {
            runOnUiThread(() -> {
                progressLayout.setVisibility(View.GONE);

                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                this.dialog = new AlertDialog.Builder(ImportDataActivity.this)
                        .setTitle(R.string.Error)
                        .setMessage(R.string.ErrorImportingMessage)
                        .setPositiveButton(R.string.OK, (dialog, whichButton) -> finish())
                        .create();
                dialog.show();
            });
        }
    }

    /**
     * Both OK and cancelling the success dialog lead to finish through navigateToMainActivity.
     */
    private void showOkDialog() {
        if (!isFinishing()) {
            runOnUiThread(() -> {
                progressLayout.setVisibility(View.GONE);

                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                this.dialog = new AlertDialog.Builder(ImportDataActivity.this)
                        .setTitle(R.string.Success)
                        .setMessage(R.string.SuccessImportingMessage)
                        .setPositiveButton(R.string.OK, (dialogInterface, i) -> navigateToMainActivity(dialogInterface))
                        .setOnCancelListener(this::navigateToMainActivity)
                        .create();
                dialog.show();
            });
        }
    }

    private void navigateToMainActivity(DialogInterface dialogInterface) {
        dialogInterface.dismiss();
        finish();
    }
}
