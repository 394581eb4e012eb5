/*
 * Retrofit callback for a leave-group request: on success it deletes the activity's current
 * membership locally and closes the activity, while a failure changes nothing.
 */
package com.lorbetix.conferencia.fragment.Groups;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

class LeaveGroupCallback implements Callback<Response> {
    final CreateGroupActivity activity;

    LeaveGroupCallback(CreateGroupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void success(Response result, Response response) {
        this.activity.currentUserGroup.delete();
        this.activity.finish();
    }

    @Override
    public void failure(RetrofitError retrofitError) {
    }
}
