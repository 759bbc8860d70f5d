// Stand-in for the gms Task of a TaskCompletionSource: completed once, with a result or an
// exception; listeners run on the main thread, as the library's default executor does.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Completes only once, through complete, and runs each listener on the main thread. getResult here
 * returns null before completion or after a failure, where the gms Task throws
 * IllegalStateException or RuntimeExecutionException; addOnCompleteListener returns nothing, not
 * the task.
 */
public final class Task {
    public interface OnCompleteListener {
        void onComplete(Task task);
    }

    private final List<OnCompleteListener> listeners = new ArrayList<>();
    private boolean complete;
    private Object result;
    private Exception exception;

    synchronized void complete(Object result, Exception exception) {
        if (complete) {
            throw new IllegalStateException("Task is already complete");
        }
        this.complete = true;
        this.result = result;
        this.exception = exception;
        notifyAll();
        for (OnCompleteListener listener : listeners) {
            post(listener);
        }
        listeners.clear();
    }

    public void addOnCompleteListener(OnCompleteListener listener) {
        synchronized (this) {
            if (!complete) {
                listeners.add(listener);
                return;
            }
        }
        post(listener);
    }

    private void post(OnCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    /** Blocks until complete. */
    public synchronized void await() throws InterruptedException {
        while (!complete) {
            wait();
        }
    }

    public synchronized Object getResult() {
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }
}
