package com.lorbetix.conferencia.fragment;

/**
 * A screen that follows a group's conference; FunctionsCall tells it when one has started.
 */
public interface CallActivity {

    void refreshConference();
}
