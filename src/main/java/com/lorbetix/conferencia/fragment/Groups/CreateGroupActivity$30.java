package com.lorbetix.conferencia.fragment.Groups;

import android.content.DialogInterface;

import com.google.firebase.messaging.FirebaseMessaging;
import com.lorbetix.conferencia.model.UserGroup;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

class CreateGroupActivity$30 implements DialogInterface.OnClickListener {
    final CreateGroupActivity this$0;
    final int val$position;
    final UserGroup val$userGroup;

    CreateGroupActivity$30(CreateGroupActivity createGroupActivity, UserGroup userGroup, int i) {
        this.this$0 = createGroupActivity;
        this.val$userGroup = userGroup;
        this.val$position = i;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Sends the opposite of the current pause state as "true" or "false"; the local flag is
        // flipped only after the server confirms, so a failed request changes nothing.
        this.this$0.serviceClient.pauseGroup(this.val$userGroup.iduser.iduser, CreateGroupActivity.currentGroup.idgroup, String.valueOf(!this.val$userGroup.getIsPaused().booleanValue()), new Callback() {
            @Override
            public void success(Object o, Response response) {
                CreateGroupActivity$30.this.val$userGroup.setIsPaused(!CreateGroupActivity$30.this.val$userGroup.getIsPaused());
                CreateGroupActivity$30.this.val$userGroup.save();
                // Removing and re-adding at the same position redraws the row with its new pause
                // state; position must still point at this member.
                CreateGroupActivity$30.this.this$0.userAdapter.removeItem(CreateGroupActivity$30.this.val$position);
                CreateGroupActivity$30.this.this$0.userAdapter.notifyDataSetChanged();
                CreateGroupActivity$30.this.this$0.userAdapter.addItem(CreateGroupActivity$30.this.val$position, CreateGroupActivity$30.this.val$userGroup);
                // Only the current user's own pause changes topic subscription: pausing
                // unsubscribes from the topic named by the group id, unpausing subscribes again.
                if (CreateGroupActivity$30.this.val$userGroup.iduser.iduser.equals(CreateGroupActivity$30.this.this$0.currentUser.iduser)) {
                    if (CreateGroupActivity$30.this.val$userGroup.getIsPaused().booleanValue()) {
                        FirebaseMessaging.getInstance().unsubscribeFromTopic(CreateGroupActivity$30.this.val$userGroup.idgroup.idgroup.toString());
                    } else {
                        FirebaseMessaging.getInstance().subscribeToTopic(CreateGroupActivity$30.this.val$userGroup.idgroup.idgroup.toString());
                    }
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
            }
        });
    }
}
