package com.lorbetix.conferencia.fragment.Groups;

import android.view.View;

class CreateGroupActivity$26 implements View.OnClickListener {
    final CreateGroupActivity activity;

    CreateGroupActivity$26(CreateGroupActivity createGroupActivity) {
        this.activity = createGroupActivity;
    }

    /**
     * Click listener only; all recording logic stays in the activity.
     */
    @Override
    public void onClick(View view) {
        this.activity.toggleRecording(view);
    }
}
