// Stand-in for Play-services Tasks Task: a one-shot result whose listeners run on an executor.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class Task<TResult> {

    /** Runs work on the main thread by posting it to the main looper. */
    private static final Executor MAIN = new Executor() {
        @Override
        public void execute(Runnable r) {
            new Handler(Looper.getMainLooper()).post(r);
        }
    };

    private final List<Runnable> pending = new ArrayList<Runnable>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    public Task() {
    }

    /** Completes the task successfully; later calls are ignored. */
    public void setResult(TResult value) {
        finish(value, null);
    }

    /** Completes the task with a failure; later calls are ignored. */
    public void setException(Exception error) {
        finish(null, error);
    }

    /**
     * Tasks here cannot be cancelled, so this is false only while the task is pending or after it
     * failed.
     */
    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized TResult getResult() {
        if (!complete) throw new IllegalStateException("Task is not yet complete");
        // The library wraps the failure in RuntimeExecutionException; this stub throws a plain
        // RuntimeException.
        if (exception != null) throw new RuntimeException(exception);
        return result;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        return addOnCompleteListener(MAIN, listener);
    }

    public Task<TResult> addOnCompleteListener(Executor executor, final OnCompleteListener<TResult> listener) {
        enqueue(executor, new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    public Task<TResult> addOnSuccessListener(Executor executor, final OnSuccessListener<? super TResult> listener) {
        enqueue(executor, new Runnable() {
            @Override
            public void run() {
                if (isSuccessful()) listener.onSuccess(result);
            }
        });
        return this;
    }

    /** On success runs the continuation (main thread) and mirrors the task it returns; a failure passes through. */
    public <R> Task<R> onSuccessTask(final SuccessContinuation<TResult, R> continuation) {
        final Task<R> next = new Task<R>();
        enqueue(MAIN, new Runnable() {
            @Override
            public void run() {
                if (!isSuccessful()) {
                    next.setException(exception);
                    return;
                }
                Task<R> inner;
                try {
                    inner = continuation.then(result);
                } catch (Exception e) {
                    next.setException(e);
                    return;
                }
                if (inner == null) {
                    next.setException(new NullPointerException("Continuation returned null"));
                    return;
                }
                inner.addOnCompleteListener(MAIN, new OnCompleteListener<R>() {
                    @Override
                    public void onComplete(Task<R> done) {
                        if (done.isSuccessful()) next.setResult(done.result);
                        else next.setException(done.exception);
                    }
                });
            }
        });
        return next;
    }

    private void finish(TResult value, Exception error) {
        List<Runnable> toRun;
        synchronized (this) {
            if (complete) return;
            complete = true;
            result = value;
            exception = error;
            toRun = new ArrayList<Runnable>(pending);
            pending.clear();
        }
        for (Runnable r : toRun) r.run();
    }

    private void enqueue(final Executor executor, final Runnable action) {
        Runnable dispatch = new Runnable() {
            @Override
            public void run() {
                executor.execute(action);
            }
        };
        synchronized (this) {
            if (!complete) {
                pending.add(dispatch);
                return;
            }
        }
        dispatch.run();
    }
}
