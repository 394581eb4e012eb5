/*
 * Handles the reply to the group-members request. A successful list is stored through
 * Functions.saveMembers and the conference view is then refreshed. A failed request hands control
 * back to the activity's reloadMembers.
 */
package com.lorbetix.conferencia.fragment.Groups;

import android.util.Log;

import com.lorbetix.conferencia.helper.Functions;
import com.lorbetix.conferencia.model.UserGroup;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

class MembersRefreshCallback implements Callback<List<UserGroup>> {
    final CreateGroupActivity activity;

    MembersRefreshCallback(CreateGroupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void success(List<UserGroup> members, Response response) {
        // Any exception from saving or refreshing is caught and only logged, so this callback
        // never throws.
        try {
            Functions.saveMembers(members);
            this.activity.refreshConference();
        } catch (Exception e) {
            Log.e("Load", "Not on screen anymore");
        }
    }

    @Override
    public void failure(RetrofitError retrofitError) {
        this.activity.reloadMembers();
    }
}
