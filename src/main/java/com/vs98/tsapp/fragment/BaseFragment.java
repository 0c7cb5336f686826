/*
 * Gives subclasses an inflate-then-load lifecycle: onCreateView inflates the subclass layout and
 * calls loadAsync with the first-loading tag. That call runs a pre step on the main thread, the
 * load on a background thread and a finish step back on the main thread. The first-loading tag is
 * routed to the three abstract hooks; any other tag goes to the overridable tag hooks, which do
 * nothing unless overridden.
 */
package com.vs98.tsapp.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment基类
 */

public abstract class BaseFragment extends Fragment {


    protected abstract int getLayoutId();


    /**
     * Each call builds and starts a new AsyncTask. The tag is compared with equals on the literal,
     * so a null tag does not throw and is routed to the tag hooks.
     */
    protected void loadAsync(final String tag) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                if ("tag_first_loading".equals(tag))
                    onPreLoad();
                else
                    onPreLoadTag(tag);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                if ("tag_first_loading".equals(tag))
                    loadInBackground();
                else
                    loadInBackgroundTag(tag);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if ("tag_first_loading".equals(tag))
                    onLoadFinished();
                else
                    onLoadFinishedTag(tag);
            }
        }.execute();
    }

    protected abstract void onPreLoad();

    protected void onPreLoadTag(String tag) {

    }

    protected abstract void loadInBackground();

    protected void loadInBackgroundTag(String tag) {

    }

    protected abstract void onLoadFinished();

    protected void onLoadFinishedTag(String tag) {

    }

    protected View rootView;
    protected Activity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored once here so subclasses can use activity in their hooks without calling
        // getActivity() each time.
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The load starts only after rootView is assigned, so onPreLoad and later hooks can look
        // up views in it.
        rootView = inflater.inflate(getLayoutId(), null);
        loadAsync("tag_first_loading");
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
