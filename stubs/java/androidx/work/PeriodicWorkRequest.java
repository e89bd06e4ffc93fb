/*
 * Stand-in for androidx.work's PeriodicWorkRequest (see Worker.java in this folder): a worker class
 * to run once each interval, under its constraints.
 */
package androidx.work;

import androidx.annotation.NonNull;

import java.util.concurrent.TimeUnit;

public final class PeriodicWorkRequest {
    final Class<? extends Worker> workerClass;
    final long intervalMillis;
    final Constraints constraints;

    private PeriodicWorkRequest(Builder builder) {
        workerClass = builder.workerClass;
        intervalMillis = builder.intervalMillis;
        constraints = builder.constraints;
    }

    public static final class Builder {
        private final Class<? extends Worker> workerClass;
        private final long intervalMillis;
        private Constraints constraints = new Constraints.Builder().build();

        public Builder(@NonNull Class<? extends Worker> workerClass, long repeatInterval, @NonNull TimeUnit repeatIntervalTimeUnit) {
            this.workerClass = workerClass;
            // The interval is kept as given; androidx.work raises any periodic interval under 15
            // minutes to 15 minutes.
            this.intervalMillis = repeatIntervalTimeUnit.toMillis(repeatInterval);
        }

        @NonNull
        public Builder setConstraints(@NonNull Constraints constraints) {
            this.constraints = constraints;
            return this;
        }

        @NonNull
        public PeriodicWorkRequest build() {
            return new PeriodicWorkRequest(this);
        }
    }
}
