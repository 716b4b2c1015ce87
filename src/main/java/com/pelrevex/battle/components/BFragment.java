/*
 * Base fragment that registers itself with BFragmentNavigation under its container id in onStart
 * and unregisters in onStop. On each resume, it acts only if the navigation helper reports it
 * visible. It then does a full refresh when mustRefresh says so, or only redraws through
 * updateDisplay. The base refresh just records a start time, and subclasses override it to load
 * data.
 */
package com.pelrevex.battle.components;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrevex.battle.BGameActivity;
import com.pelrevex.battle.R;
import com.pelrevex.battle.helpers.BFragmentNavigation;

public class BFragment extends Fragment {
    protected ViewGroup container;
    protected long startTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for getContainerId; the base returns no view, so subclasses call super and then
        // inflate their own layout.
        this.container = container;
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (BFragmentNavigation.isVisible(this)) {
            // The base mustRefresh always returns true, so without an override every visible
            // resume reloads.
            if (mustRefresh()) {
                refresh();
            } else {
                updateDisplay();
            }
        }
    }

    protected void updateDisplay() {

    }

    @Override
    public void onStop() {
        super.onStop();
        BFragmentNavigation.popFragment(getContainerId(), this);
    }

    @Override
    public void onStart() {
        super.onStart();
        getFragmentManager();
        BFragmentNavigation.pushFragment(getContainerId(), this);
    }

    public int getContainerId() {
        // Falls back to the main container when onCreateView has not run or had no parent.
        return container == null ? R.id.fragment_container : container.getId();
    }

    public boolean mustRefresh() {
        return true;
    }

    public void refresh() {
        // Nanosecond mark that subclasses subtract from getTime to time a load.
        startTime = System.nanoTime();
    }

    protected long getTime() {
        return System.nanoTime();
    }

    protected String getScreenName() {
        return null;
    }

    protected void switchTo(Fragment f) {
        Activity activity = getActivity();
        if (activity instanceof BGameActivity) {
            ((BGameActivity) activity).switchTo(f);
        }
    }
}
