/*
 * Stand-in for androidx.work's NetworkType (see Worker.java in this folder), with the one value that
 * the app asks for.
 */
package androidx.work;

public enum NetworkType {
    /** Any connected network. */
    CONNECTED
}
