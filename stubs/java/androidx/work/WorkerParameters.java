/*
 * Stand-in for androidx.work's WorkerParameters (see Worker.java in this folder): WorkManager hands
 * one to each worker it creates. The app reads none of its members.
 */
package androidx.work;

public final class WorkerParameters {
    public WorkerParameters() {
    }
}
