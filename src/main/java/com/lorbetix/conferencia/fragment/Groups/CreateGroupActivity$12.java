package com.lorbetix.conferencia.fragment.Groups;

import com.lorbetix.conferencia.helper.Functions;
import com.lorbetix.conferencia.model.Group;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

class CreateGroupActivity$12 implements Callback {
    final CreateGroupActivity activity;
    final Functions val$functions;

    CreateGroupActivity$12(CreateGroupActivity createGroupActivity, Functions functions) {
        this.activity = createGroupActivity;
        this.val$functions = functions;
    }

    /**
     * Only the recording flag is copied from the returned Group, then this group's members are
     * fetched; members are never requested when this call fails.
     */
    @Override
    public void success(Object o, Response response) {
        CreateGroupActivity.currentGroup.isEnableRecording = ((Group) o).isEnableRecording;
        this.activity.serviceClient.miembrosgrupos(this.activity.currentUserGroup.idgroup.idgroup, new CreateGroupActivity$12$1(this));
    }

    @Override
    public void failure(RetrofitError retrofitError) {
    }
}
