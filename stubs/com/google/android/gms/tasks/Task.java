// Stand-in for the task that Firebase's calls return (no registry reachable here serves it). The
// work runs later on the main thread, as a server's answer arrives a moment after the request, and
// never inside the call that starts it; so do the listeners.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

public final class Task<T> {
    private static final long ANSWER_MILLIS = 250;

    private final List<Runnable> listeners = new ArrayList<>();
    private boolean complete;
    private T result;
    private Exception exception;

    private Task() {
    }

    // Starts a task whose result is what the work returns, or which fails with what it throws.
    public static <T> Task<T> call(Callable<T> work) {
        Task<T> task = new Task<>();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                task.result = work.call();
            } catch (Exception e) {
                task.exception = e;
            }
            task.complete = true;
            task.listeners.forEach(Runnable::run);
            task.listeners.clear();
        }, ANSWER_MILLIS);
        return task;
    }

    private Task<T> listen(Runnable listener) {
        if (complete) {
            new Handler(Looper.getMainLooper()).post(listener);
        } else {
            listeners.add(listener);
        }
        return this;
    }

    // On success, the listener gets the result.
    public Task<T> f(Consumer<? super T> listener) {
        return listen(() -> {
            if (exception == null) listener.accept(result);
        });
    }

    // On failure, the listener gets the exception.
    public Task<T> d(Consumer<Exception> listener) {
        return listen(() -> {
            if (exception != null) listener.accept(exception);
        });
    }

    // On completion, the listener gets the task.
    public Task<T> b(Consumer<Task<T>> listener) {
        return listen(() -> listener.accept(this));
    }
}
