/*
 * Dialog button listener whose click does nothing, so pressing the button only lets the dialog
 * close; the activity it stores is never read.
 */
package com.lorbetix.conferencia.fragment.Groups;

import android.content.DialogInterface;

class DismissOnlyListener implements DialogInterface.OnClickListener {
    final CreateGroupActivity activity;

    DismissOnlyListener(CreateGroupActivity createGroupActivity) {
        this.activity = createGroupActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
