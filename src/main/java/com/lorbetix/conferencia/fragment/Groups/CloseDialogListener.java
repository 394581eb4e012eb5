/*
 * Dialog click handler that holds a CreateGroupActivity but does nothing when clicked, so the
 * button adds no action beyond the dialog's own behaviour.
 */
package com.lorbetix.conferencia.fragment.Groups;

import android.content.DialogInterface;

class CloseDialogListener implements DialogInterface.OnClickListener {
    final CreateGroupActivity activity;

    CloseDialogListener(CreateGroupActivity createGroupActivity) {
        this.activity = createGroupActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
