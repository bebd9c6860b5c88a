// Stand-in for Google Play services Task (com.google.android.gms.tasks.Task): an already finished task
// whose listeners run on the main thread, as the real one does by default.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() { return exception == null; }

    public Exception getException() { return exception; }

    public TResult getResult() {
        if (exception != null) throw new RuntimeException(exception);
        return result;
    }

    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (exceptionType.isInstance(exception)) throw exceptionType.cast(exception);
        return getResult();
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }

    /**
     * Drops the call only if the activity is destroyed; the real task removes the listener when
     * the activity stops.
     */
    public Task<TResult> addOnCompleteListener(Activity activity, final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!activity.isDestroyed()) listener.onComplete(this);
        });
        return this;
    }
}
