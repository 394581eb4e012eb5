/*
 * Click handler that makes the activity's fabToolbar visible and then expands it, in that order,
 * whichever view was clicked.
 */
package com.lorbetix.conferencia.fragment.Groups;

import android.view.View;

class ExpandFabClickListener implements View.OnClickListener {
    final CreateGroupActivity activity;

    ExpandFabClickListener(CreateGroupActivity createGroupActivity) {
        this.activity = createGroupActivity;
    }

    @Override
    public void onClick(View view) {
        this.activity.fabToolbar.show();
        this.activity.fabToolbar.expandFab();
    }
}
