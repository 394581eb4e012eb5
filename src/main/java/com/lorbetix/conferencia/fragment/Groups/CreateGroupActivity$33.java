package com.lorbetix.conferencia.fragment.Groups;

import android.content.DialogInterface;

/**
 * Positive button of the delete-group dialog; it reads the static currentGroup, not a field of
 * this activity instance.
 */
class CreateGroupActivity$33 implements DialogInterface.OnClickListener {
    final CreateGroupActivity this$0;

    CreateGroupActivity$33(CreateGroupActivity c) {
        this.this$0 = c;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.this$0.serviceClient.deleteGroup(CreateGroupActivity.currentGroup.idgroup, new CreateGroupActivity$33$1(this));
    }
}
