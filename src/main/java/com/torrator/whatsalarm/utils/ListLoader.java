package com.torrator.whatsalarm.utils;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.List;

/**
 * A loader whose list comes from getData, run off the main thread each time the loader starts.
 */
public abstract class ListLoader<T> extends AsyncTaskLoader<List<T>> {

    public ListLoader(Context context) {
        super(context);
    }

    protected abstract List<T> getData();

    @Override
    public List<T> loadInBackground() {
        return getData();
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }
}
