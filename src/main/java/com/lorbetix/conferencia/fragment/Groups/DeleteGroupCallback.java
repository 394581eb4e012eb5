/*
 * Handles the server's answer to a group deletion request, removing the activity's shared current
 * group locally and closing the screen.
 */
package com.lorbetix.conferencia.fragment.Groups;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

class DeleteGroupCallback implements Callback<Boolean> {
    final CreateGroupActivity activity;

    DeleteGroupCallback(CreateGroupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void success(Boolean deleted, Response response) {
        // A false result leaves both the local group and the open screen unchanged.
        if (deleted) {
            CreateGroupActivity.currentGroup.delete();
            this.activity.finish();
        }
    }

    @Override
    public void failure(RetrofitError retrofitError) {
    }
}
