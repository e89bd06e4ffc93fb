/*
 * Stand-in for androidx.work's Worker, which is served only as an AAR that this Maven build can't
 * put on a class path. It holds only what the app calls: the application context, doWork() and its
 * Result. WorkManager (this folder) creates it through its (Context, WorkerParameters) constructor.
 */
package androidx.work;

import android.content.Context;

import androidx.annotation.NonNull;

public abstract class Worker {
    private final Context context;

    public Worker(@NonNull Context context, @NonNull WorkerParameters params) {
        this.context = context;
    }

    @NonNull
    public final Context getApplicationContext() {
        return context.getApplicationContext();
    }

    /** Runs on WorkManager's background thread. */
    @NonNull
    public abstract Result doWork();

    /** The outcome of one run: success ends it until the next interval, retry runs it again after a backoff. */
    public static final class Result {
        private static final Result SUCCESS = new Result(false);
        private static final Result RETRY = new Result(true);
        final boolean retry;

        private Result(boolean retry) {
            this.retry = retry;
        }

        @NonNull
        public static Result success() {
            return SUCCESS;
        }

        @NonNull
        public static Result retry() {
            return RETRY;
        }
    }
}
