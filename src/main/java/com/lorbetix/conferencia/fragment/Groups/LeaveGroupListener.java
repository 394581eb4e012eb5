/*
 * Confirms the leave dialog by removing the signed-in user from the group of currentUserGroup on
 * the server, both ids sent as strings, with LeaveGroupCallback handling the answer.
 */
package com.lorbetix.conferencia.fragment.Groups;

import android.content.DialogInterface;

class LeaveGroupListener implements DialogInterface.OnClickListener {
    final CreateGroupActivity activity;

    LeaveGroupListener(CreateGroupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.activity.serviceClient.DeleteMember(this.activity.currentUserGroup.idgroup.idgroup.toString(), this.activity.currentUser.iduser.toString(), new LeaveGroupCallback(this.activity));
    }
}
