package com.lorbetix.conferencia.fragment.Groups;

import android.content.DialogInterface;

class CreateGroupActivity$34 implements DialogInterface.OnClickListener {
    final CreateGroupActivity this$0;

    CreateGroupActivity$34(CreateGroupActivity c) {
        this.this$0 = c;
    }

    /**
     * Dismiss-only button: the dialog closes and nothing else changes.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
