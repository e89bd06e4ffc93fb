/*
 * Runs the app's background update check through AppUpdateManager as a WorkManager job, reporting
 * success when it returns and asking WorkManager to retry later when it throws any exception.
 */
package com.valmetec.sets;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class AppUpdateWorker extends Worker {
    public AppUpdateWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            AppUpdateManager.performBackgroundCheck(getApplicationContext());
            return Result.success();
        } catch (Exception error) {
            return Result.retry();
        }
    }
}
