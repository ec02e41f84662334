/*
 * Lists the backup files kept in the app's private "backups" directory, newest first, and lets the
 * user import one back into the app or share it. A tapped row arrives through the IFileClicked
 * callback and opens a choice dialog. Import asks for a password through UISupport, then runs
 * ImportExportDataHelper.importData on a background thread and reports the outcome in a success or
 * error dialog posted back to the UI thread. Export shares the file as a FileProvider content URI.
 * All of these dialogs go through one shared dialog field, and a successful import hands
 * IMPORT_DATA_OK back to the calling activity.
 */
package com.pelvotec.easyknx.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvotec.easyknx.R;
import com.pelvotec.easyknx.adapter.BackupsAdapter;
import com.pelvotec.easyknx.connections.support.UISupport;
import com.pelvotec.easyknx.helpers.AnalyticsHelper;
import com.pelvotec.easyknx.helpers.IFileClicked;
import com.pelvotec.easyknx.helpers.ImportExportDataHelper;
import com.pelvotec.easyknx.models.BackupFile;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class BackupsActivity extends BaseActivity implements IFileClicked {
    /**
     * Analytics event name, logged once each time this screen is created.
     */
    private static final String FIREBASE_NAVIGATE_TO_EVENT = "navigate_to_backups";

    /**
     * Saved in onCreateOptionsMenu so updateMenuItems can change the items later; it stays null
     * until the menu exists.
     */
    private Menu menu;
    private FrameLayout progressLayout;
    /**
     * Holds whichever dialog is shown now (choice, success or error), so the next one can dismiss
     * it before replacing it.
     */
    private AlertDialog dialog;

    /**
     * Result code passed to setResult after a successful import. Its value differs from the
     * standard RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    public static int IMPORT_DATA_OK = 77;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsHelper.getInstance().logEvent(FIREBASE_NAVIGATE_TO_EVENT);
        setContentView(R.layout.activity_backups);
        // setupUI looks views up by id, so the layout must be set first.
        setupUI();
    }

    /**
     * The list is read once, on the UI thread, when the screen is created; nothing refreshes the
     * adapter afterwards.
     */
    private void setupUI() {
        setTitle(R.string.Backups);

        RecyclerView backupRecycler = findViewById(R.id.backups_recycler_view);
        // use a linear layout manager for the recycler
        backupRecycler.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        backupRecycler.setLayoutManager(layoutManager);
        backupRecycler.addItemDecoration(new DividerItemDecoration(backupRecycler.getContext(), layoutManager.getOrientation()));
        List<BackupFile> backups = loadBackupData();
        BackupsAdapter backupsAdapter = new BackupsAdapter(backups, this);
        backupRecycler.setAdapter(backupsAdapter);

        // The progress overlay starts hidden and is shown only while an import runs.
        progressLayout = findViewById(R.id.progressBarHolder);
        progressLayout.setVisibility(View.GONE);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        updateMenuItems();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.save_cancel_menu, menu);
        return true;
    }

    /**
     * Save is hidden because this screen only browses. The Cancel title is wrapped in a span that
     * colours its whole length, from index 0 to s.length(), white.
     */
    private void updateMenuItems() {
        if (this.menu != null) {
            this.menu.findItem(R.id.action_save).setVisible(false);
            SpannableString s = new SpannableString(getString(R.string.Cancel));
            s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.white)), 0, s.length(), 0);
            this.menu.findItem(R.id.action_cancel).setTitle(s);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Cancel closes the screen without calling setResult, so the caller gets the platform's
        // default canceled result.
        if (menuItem.getItemId() == R.id.action_cancel) {
            finish();
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Returns an empty list, never null, because listFiles yields null when the directory is
     * missing or can't be read.
     */
    private List<BackupFile> loadBackupData() {
        List<BackupFile> backupFiles = new LinkedList<>();

        File backupsDirectory = new File(getFilesDir(), "backups");
        File[] files = backupsDirectory.listFiles();

        // The comparator passes f2 before f1, so larger timestamps sort first: for times 100 and
        // 200, Long.compare(200, 100) is positive and the file at 200 comes first.
        if (files != null) {
            // newest first
            Arrays.sort(files, (f1, f2) -> Long.compare(f2.lastModified(), f1.lastModified()));

            for (File file : files) {
                BackupFile backupFile = new BackupFile();
                backupFile.setName(file.getName());
                // The timestamp is stored as display text in day-month-year hour:minute:second
                // form, in the device's default time zone.
                backupFile.setCreationDate(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date(file.lastModified())));
                // The absolute path is kept so import and export can rebuild the File later.
                backupFile.setPath(file.getAbsolutePath());
                backupFiles.add(backupFile);
            }
        }

        return backupFiles;
    }


    @Override
    public void onFileClicked(BackupFile backupFile) {
        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.Attention)
                .setMessage(R.string.WhatDoYouWantToDo)
                .setPositiveButton(R.string.ImportData, (dialog, whichButton) -> {
                    // The import runs only from the first callback given to showSecurityDialog.
                    // This screen passes null as the second callback, while ImportDataActivity
                    // closes itself there.
                    UISupport.getInstance().showSecurityDialog(this, getString(R.string.EnterPassword),
                            () -> {
                                // The choice dialog is dismissed before the overlay appears, so it
                                // does not stay above the progress indicator.
                                if (this.dialog != null && this.dialog.isShowing()) {
                                    this.dialog.dismiss();
                                }
                                progressLayout.setVisibility(View.VISIBLE);

                                // The import runs off the UI thread. Its outcome goes to
                                // showOkDialog or showErrorDialog, which switch back with
                                // runOnUiThread.
                                new Thread(() -> {
                                    File file = new File(backupFile.getPath());

                                    // The authority is the application id, so it must match this
                                    // app's declared FileProvider authority. The file must also
                                    // lie in a path that provider exposes, otherwise getUriForFile
                                    // throws.
                                    Uri uri = FileProvider.getUriForFile(this, com.pelvotec.easyknx.BuildConfig.APPLICATION_ID, file);
                                    // A null URI counts as a failed import.
                                    if (uri != null && ImportExportDataHelper.importData(this, uri)) {
                                        showOkDialog();
                                    } else {
                                        showErrorDialog();
                                    }
                                }).start();
                            },
                            null
                    );
                })
                .setNeutralButton(R.string.Cancel, (dialog, whichButton) -> dialog.cancel())
                .setNegativeButton(R.string.ExportData, (dialog, whichButton) -> {
                    // Export rebuilds the file from its stored path and shares it through a system
                    // chooser with the MIME type application/knx.
                    File file = new File(backupFile.getPath());

                    Uri uri = FileProvider.getUriForFile(this, com.pelvotec.easyknx.BuildConfig.APPLICATION_ID, file);

                    // createChooserIntent makes the user pick the receiving app each time instead
                    // of using a default.
                    startActivity(ShareCompat.IntentBuilder.from(this)
                            .setText(getString(R.string.KNXFile))
                            .setType("application/knx")
                            .addStream(uri)
                            .createChooserIntent());
                }).create();
        dialog.show();
    }

    /**
     * Called from the worker thread. After the error dialog's OK the screen closes without setting
     * a result.
     */
    private void showErrorDialog() {
        if (!isFinishing()) {
            runOnUiThread(() -> {
                progressLayout.setVisibility(View.GONE);

                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                // Replacing the field means later calls dismiss this dialog instead of the one
                // already dismissed.
                this.dialog = new AlertDialog.Builder(BackupsActivity.this)
                        .setTitle(R.string.Error)
                        .setMessage(R.string.ErrorImportingMessage)
                        .setPositiveButton(R.string.OK, (dialog, whichButton) -> finish())
                        .create();
                dialog.show();
            });
        }
    }

    /**
     * On success, both the OK button and cancelling the dialog (back or a tap outside) go through
     * navigateToPreviousActivity, so the result is set however the dialog is left.
     */
    private void showOkDialog() {
        if (!isFinishing()) {
            runOnUiThread(() -> {
                progressLayout.setVisibility(View.GONE);

                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                this.dialog = new AlertDialog.Builder(BackupsActivity.this)
                        .setTitle(R.string.Success)
                        .setMessage(R.string.SuccessImportingMessage)
                        .setPositiveButton(R.string.OK, (dialogInterface, i) -> navigateToPreviousActivity(dialogInterface))
                        .setOnCancelListener(this::navigateToPreviousActivity)
                        .create();
                dialog.show();
            });
        }
    }

    /**
     * The intent carries no extras; only the result code matters to the caller.
     */
    private void buildResultImportOkIntent() {
        Intent intent = new Intent();
        setResult(IMPORT_DATA_OK, intent);
    }

    /**
     * setResult runs before finish so the caller receives IMPORT_DATA_OK.
     */
    private void navigateToPreviousActivity(DialogInterface dialogInterface) {
        dialogInterface.dismiss();
        buildResultImportOkIntent();
        finish();
    }
}
