/*
 * Forwards a button click to the activity's hangUp method, passing along the view that was
 * clicked.
 */
package com.lorbetix.conferencia.fragment.Groups;

import android.view.View;

class HangUpClickListener implements View.OnClickListener {
    final CreateGroupActivity activity;

    HangUpClickListener(CreateGroupActivity createGroupActivity) {
        this.activity = createGroupActivity;
    }

    @Override
    public void onClick(View view) {
        this.activity.hangUp(view);
    }
}
