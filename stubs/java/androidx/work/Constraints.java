/*
 * Stand-in for androidx.work's Constraints (see Worker.java in this folder): the network a run
 * needs.
 */
package androidx.work;

import androidx.annotation.NonNull;

public final class Constraints {
    final NetworkType requiredNetworkType;

    private Constraints(NetworkType requiredNetworkType) {
        this.requiredNetworkType = requiredNetworkType;
    }

    public static final class Builder {
        private NetworkType requiredNetworkType;

        @NonNull
        public Builder setRequiredNetworkType(@NonNull NetworkType networkType) {
            requiredNetworkType = networkType;
            return this;
        }

        @NonNull
        public Constraints build() {
            return new Constraints(requiredNetworkType);
        }
    }
}
