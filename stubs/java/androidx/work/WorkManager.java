/*
 * Stand-in for androidx.work's WorkManager (see Worker.java in this folder), with the calls that the
 * app makes. It keeps unique periodic work by name for the life of the process: KEEP leaves a
 * scheduled one in place. Each interval the worker is created through its (Context,
 * WorkerParameters) constructor and doWork() runs on a background thread once the network
 * constraint holds; a retry, or a constraint that doesn't hold, tries again after a backoff that
 * doubles from 30 seconds up to 5 hours. The first run comes one interval after scheduling.
 */
package androidx.work;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class WorkManager {
    private static final long INITIAL_BACKOFF_MS = TimeUnit.SECONDS.toMillis(30);
    private static final long MAX_BACKOFF_MS = TimeUnit.HOURS.toMillis(5);
    private static WorkManager instance;

    private final Context context;
    private final Map<String, ScheduledFuture<?>> uniqueWork = new HashMap<>();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "WorkManager");
        thread.setDaemon(true);
        return thread;
    });

    private WorkManager(Context context) {
        this.context = context.getApplicationContext();
    }

    @NonNull
    public static synchronized WorkManager getInstance(@NonNull Context context) {
        if (instance == null) instance = new WorkManager(context);
        return instance;
    }

    public synchronized void enqueueUniquePeriodicWork(@NonNull String uniqueWorkName,
            @NonNull ExistingPeriodicWorkPolicy existingPeriodicWorkPolicy, @NonNull PeriodicWorkRequest request) {
        ScheduledFuture<?> existing = uniqueWork.get(uniqueWorkName);
        if (existing != null && !existing.isDone()) return;
        uniqueWork.put(uniqueWorkName, executor.scheduleAtFixedRate(() -> runInterval(request),
                request.intervalMillis, request.intervalMillis, TimeUnit.MILLISECONDS));
    }

    private void runInterval(PeriodicWorkRequest request) {
        long backoff = INITIAL_BACKOFF_MS;
        try {
            while (!constraintsMet(request.constraints) || runWorker(request).retry) {
                Thread.sleep(backoff);
                backoff = Math.min(backoff * 2, MAX_BACKOFF_MS);
            }
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
        } catch (Exception failed) {
            // A worker that throws has failed this interval; the next interval runs it again.
        }
    }

    private Worker.Result runWorker(PeriodicWorkRequest request) throws Exception {
        Worker worker = request.workerClass.getConstructor(Context.class, WorkerParameters.class)
                .newInstance(context, new WorkerParameters());
        return worker.doWork();
    }

    private boolean constraintsMet(Constraints constraints) {
        if (constraints.requiredNetworkType != NetworkType.CONNECTED) return true;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = manager == null ? null : manager.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
