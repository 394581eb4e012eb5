package com.lorbetix.conferencia.fragment.Groups;

import android.content.DialogInterface;

class CreateGroupActivity$38 implements DialogInterface.OnClickListener {
    final CreateGroupActivity this$0;

    CreateGroupActivity$38(CreateGroupActivity c) {
        this.this$0 = c;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Leaves the screen without any further server call.
        this.this$0.finish();
    }
}
