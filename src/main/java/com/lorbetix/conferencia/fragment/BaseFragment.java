package com.lorbetix.conferencia.fragment;

import android.app.Fragment;

/**
 * Base of the screens shown in MainActivity and LoginActivity. Each getter gives the screen's
 * title string resource, or 0 when the screen does not override it.
 */
public abstract class BaseFragment extends Fragment {

    public int getTitleRes() {
        return 0;
    }

    public int getTitleResId() {
        return 0;
    }

    public int getTitleResource() {
        return 0;
    }
}
