/*
 * Confirms pausing or resuming a member: it sends the opposite of the member's paused state to the
 * server and, once the server accepts, flips the local state, saves it and rebuilds the list row.
 */
package com.lorbetix.conferencia.fragment.Groups;

import android.content.DialogInterface;

import com.google.firebase.messaging.FirebaseMessaging;
import com.lorbetix.conferencia.model.UserGroup;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

class PauseMemberListener implements DialogInterface.OnClickListener {
    final CreateGroupActivity activity;
    final int position;
    final UserGroup userGroup;

    PauseMemberListener(CreateGroupActivity createGroupActivity, UserGroup userGroup, int position) {
        this.activity = createGroupActivity;
        this.userGroup = userGroup;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // An unpaused member sends "true", asking to pause; a paused one sends "false".
        this.activity.serviceClient.pauseGroup(this.userGroup.iduser.iduser, CreateGroupActivity.currentGroup.idgroup, String.valueOf(!this.userGroup.getIsPaused()), new Callback<Response>() {
            @Override
            public void success(Response result, Response response) {
                // The flip runs only on success, so a failed request leaves the row and the stored
                // state as they were.
                userGroup.setIsPaused(!userGroup.getIsPaused());
                userGroup.save();
                // Removing and re-adding at the same position rebinds that row with the new state.
                activity.userAdapter.removeItem(position);
                activity.userAdapter.notifyDataSetChanged();
                activity.userAdapter.addItem(position, userGroup);
                // Only the signed-in user's own pause changes this phone's subscription to the
                // group's topic, named by the group id.
                if (userGroup.iduser.iduser.equals(activity.currentUser.iduser)) {
                    if (userGroup.getIsPaused()) {
                        FirebaseMessaging.getInstance().unsubscribeFromTopic(userGroup.idgroup.idgroup.toString());
                    } else {
                        FirebaseMessaging.getInstance().subscribeToTopic(userGroup.idgroup.idgroup.toString());
                    }
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
            }
        });
    }
}
