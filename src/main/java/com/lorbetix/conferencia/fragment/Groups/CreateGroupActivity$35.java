package com.lorbetix.conferencia.fragment.Groups;

import android.content.DialogInterface;

class CreateGroupActivity$35 implements DialogInterface.OnClickListener {
    final CreateGroupActivity this$0;

    CreateGroupActivity$35(CreateGroupActivity c) {
        this.this$0 = c;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Confirming saves the group through the activity's own save logic.
        this.this$0.saveGroup();
    }
}
