package com.pelvotec.easyknx.helpers;

import com.pelvotec.easyknx.models.BackupFile;

/**
 * Receives the backup file of a tapped row.
 */
public interface IFileClicked {
    void onFileClicked(BackupFile backupFile);
}
