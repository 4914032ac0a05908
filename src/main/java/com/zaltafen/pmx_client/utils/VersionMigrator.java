/*
 * Runs one-time data migrations in a background task, keyed by a stored migration number.
 * migrateInBackground wraps the work in an AutomaticInvokerTask and hands it to
 * Utils.executeBackgroundTask. The task compares the stored number against each step's threshold,
 * runs the steps that apply, and then records CURRENT_MIGRATION_NUMBER.
 */
package com.zaltafen.pmx_client.utils;

import android.Manifest;
import android.content.Context;
import android.util.Log;

import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.io.FileHelper;

public class VersionMigrator {
    private static final String LOG_TAG = VersionMigrator.class.getSimpleName();
    /**
     * Written back after every run; a step in migrate runs only while the stored number is below
     * its threshold, so adding a step means raising this value.
     */
    public static final int CURRENT_MIGRATION_NUMBER = 2;

    public static void migrateInBackground(final Context context, final AutomaticInvokerTaskListener<Void> listener) {
        final AutomaticInvokerTask<Void> automaticInvokerTask = new AutomaticInvokerTask<Void>(listener) {

            @Override
            protected Void doInBackground() throws Exception {
                tryMigrateAndIncreaseMigrationNumber(context);

                return null;
            }
        };
        Utils.executeBackgroundTask(automaticInvokerTask);
    }

    private static void tryMigrateAndIncreaseMigrationNumber(Context context) {
        try {
            migrate(context);
        } catch (Exception e) {
            Log.e(LOG_TAG, " :: tryMigrateAndIncreaseMigrationNumber :: ", e);
        } finally {
            // This is in finally, so the number advances even when a step throws; the failed step
            // is logged and not attempted on a later run.
            PreferencesHelper.setMigrationNumber(CURRENT_MIGRATION_NUMBER);
        }
    }

    private static void migrate(Context context) {
        long oldMigrationNumber = PreferencesHelper.getMigrationNumber();

        // Example: a stored 0 runs both steps, a stored 1 runs only the cover copy, and a stored 2
        // runs neither.
        if (oldMigrationNumber < 1) {
            FileHelper.deleteFile(FileHelper.getFilesFolderPath());
        }

        // Without the storage write permission this step is skipped, and because the number still
        // advances, it is not attempted again.
        if (oldMigrationNumber < 2 && PermissionHelper.isPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            FileHelper.tryCopyCoversToNewCoversFolder();
        }
    }
}
