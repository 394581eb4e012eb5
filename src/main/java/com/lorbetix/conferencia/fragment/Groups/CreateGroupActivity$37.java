package com.lorbetix.conferencia.fragment.Groups;

import android.content.DialogInterface;

class CreateGroupActivity$37 implements DialogInterface.OnClickListener {
    final CreateGroupActivity this$0;

    CreateGroupActivity$37(CreateGroupActivity c) {
        this.this$0 = c;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Removes this member from the user group's group; both ids are sent to the server as
        // strings.
        this.this$0.serviceClient.DeleteMember(this.this$0.currentUserGroup.idgroup.idgroup.toString(), this.this$0.currentUser.iduser.toString(), new CreateGroupActivity$37$1(this));
    }
}
