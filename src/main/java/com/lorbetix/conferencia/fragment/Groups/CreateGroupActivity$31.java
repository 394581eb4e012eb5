package com.lorbetix.conferencia.fragment.Groups;

import android.content.DialogInterface;

class CreateGroupActivity$31 implements DialogInterface.OnClickListener {
    final CreateGroupActivity this$0;

    CreateGroupActivity$31(CreateGroupActivity createGroupActivity) {
        this.this$0 = createGroupActivity;
    }

    /**
     * Does nothing; the button only closes the dialog through its default behaviour.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
