/*
 * Dialog button handler that finishes the activity passed to its constructor; it keeps only that
 * one reference and changes no other state.
 */
package com.lorbetix.conferencia.fragment.Groups;

import android.content.DialogInterface;

class FinishListener implements DialogInterface.OnClickListener {
    final CreateGroupActivity activity;

    FinishListener(CreateGroupActivity createGroupActivity) {
        this.activity = createGroupActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Leaves the screen without any further server call.
        this.activity.finish();
    }
}
