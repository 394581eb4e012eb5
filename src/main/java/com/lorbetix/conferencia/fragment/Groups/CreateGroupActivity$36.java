package com.lorbetix.conferencia.fragment.Groups;

import android.content.DialogInterface;

class CreateGroupActivity$36 implements DialogInterface.OnClickListener {
    final CreateGroupActivity this$0;

    CreateGroupActivity$36(CreateGroupActivity c) {
        this.this$0 = c;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Leaves the screen without calling saveGroup first.
        this.this$0.finish();
    }
}
