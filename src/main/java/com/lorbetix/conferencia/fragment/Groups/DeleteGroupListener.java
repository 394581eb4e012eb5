/*
 * Confirms the delete dialog by asking the server to delete the group held in the activity's
 * static currentGroup, with DeleteGroupCallback handling the answer.
 */
package com.lorbetix.conferencia.fragment.Groups;

import android.content.DialogInterface;

class DeleteGroupListener implements DialogInterface.OnClickListener {
    final CreateGroupActivity activity;

    DeleteGroupListener(CreateGroupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.activity.serviceClient.deleteGroup(CreateGroupActivity.currentGroup.idgroup, new DeleteGroupCallback(this.activity));
    }
}
