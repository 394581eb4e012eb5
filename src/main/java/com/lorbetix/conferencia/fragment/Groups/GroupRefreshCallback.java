/*
 * Receives a refreshed group from the server and chains a second request. It copies only the
 * recording flag onto the activity's shared current group, then asks for the group's members,
 * whose reply MembersRefreshCallback handles.
 */
package com.lorbetix.conferencia.fragment.Groups;

import com.lorbetix.conferencia.helper.Functions;
import com.lorbetix.conferencia.model.Group;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

class GroupRefreshCallback implements Callback<Group> {
    final CreateGroupActivity activity;
    final Functions functions;

    GroupRefreshCallback(CreateGroupActivity createGroupActivity, Functions functions) {
        this.activity = createGroupActivity;
        this.functions = functions;
    }

    @Override
    public void success(Group group, Response response) {
        // Other fields of the local group keep their existing values.
        CreateGroupActivity.currentGroup.isEnableRecording = group.isEnableRecording;
        // The member request uses the id held in currentUserGroup, not one from the returned
        // group.
        this.activity.serviceClient.miembrosgrupos(this.activity.currentUserGroup.idgroup.idgroup, new MembersRefreshCallback(this.activity));
    }

    @Override
    public void failure(RetrofitError retrofitError) {
    }
}
