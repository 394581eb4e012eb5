/*
 * Forwards a button click to the activity's toggleRecording method, passing along the view that
 * was clicked.
 */
package com.lorbetix.conferencia.fragment.Groups;

import android.view.View;

class RecordingClickListener implements View.OnClickListener {
    final CreateGroupActivity activity;

    RecordingClickListener(CreateGroupActivity createGroupActivity) {
        this.activity = createGroupActivity;
    }

    @Override
    public void onClick(View view) {
        this.activity.toggleRecording(view);
    }
}
