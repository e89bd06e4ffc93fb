/*
 * Stand-in for androidx.work's ExistingPeriodicWorkPolicy (see Worker.java in this folder), with the
 * one policy that the app uses.
 */
package androidx.work;

public enum ExistingPeriodicWorkPolicy {
    /** A unique work already scheduled under the name stays as it is. */
    KEEP
}
