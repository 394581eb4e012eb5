/*
 * Forwards a button click to the activity's redial method, passing along the view that was
 * clicked.
 */
package com.lorbetix.conferencia.fragment.Groups;

import android.view.View;

class RedialClickListener implements View.OnClickListener {
    final CreateGroupActivity activity;

    RedialClickListener(CreateGroupActivity createGroupActivity) {
        this.activity = createGroupActivity;
    }

    @Override
    public void onClick(View view) {
        this.activity.redial(view);
    }
}
