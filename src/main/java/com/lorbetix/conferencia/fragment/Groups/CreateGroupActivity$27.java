package com.lorbetix.conferencia.fragment.Groups;

import android.view.View;

class CreateGroupActivity$27 implements View.OnClickListener {
    final CreateGroupActivity activity;

    CreateGroupActivity$27(CreateGroupActivity createGroupActivity) {
        this.activity = createGroupActivity;
    }

    /**
     * Click listener only; all hang-up logic stays in the activity.
     */
    @Override
    public void onClick(View view) {
        this.activity.hangUp(view);
    }
}
