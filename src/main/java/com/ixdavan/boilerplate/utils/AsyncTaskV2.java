package com.ixdavan.boilerplate.utils;

import android.os.AsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class AsyncTaskV2<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    public interface EXECUTORS {
        Executor PARALLEL = AsyncTask.THREAD_POOL_EXECUTOR;
        /* every task gets a thread of its own, so that long downloads never wait for each other */
        Executor SIMULTANEOUS = Executors.newCachedThreadPool();
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> executeOnPreferredExecutor(Params... params) {
        return executeOnExecutor(getPreferredExecutor(), params);
    }

    protected abstract Executor getPreferredExecutor();

    public abstract void cancelAsyncTask(boolean mayInterruptIfRunning);
}
