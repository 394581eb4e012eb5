package com.lorbetix.conferencia.fragment.Groups;

import android.view.View;

class CreateGroupActivity$7 implements View.OnClickListener {
    final CreateGroupActivity this$0;

    CreateGroupActivity$7(CreateGroupActivity c) {
        this.this$0 = c;
    }

    @Override
    public void onClick(View view) {
        // Makes the toolbar visible, then expands the fab into it.
        this.this$0.fabToolbar.show();
        this.this$0.fabToolbar.expandFab();
    }
}
