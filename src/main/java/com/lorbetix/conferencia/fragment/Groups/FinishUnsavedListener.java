/*
 * Dialog button handler whose click finishes the activity passed to its constructor; its code
 * matches FinishListener, but it is kept as a separate class.
 */
package com.lorbetix.conferencia.fragment.Groups;

import android.content.DialogInterface;

class FinishUnsavedListener implements DialogInterface.OnClickListener {
    final CreateGroupActivity activity;

    FinishUnsavedListener(CreateGroupActivity createGroupActivity) {
        this.activity = createGroupActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Leaves the screen without calling saveGroup first.
        this.activity.finish();
    }
}
