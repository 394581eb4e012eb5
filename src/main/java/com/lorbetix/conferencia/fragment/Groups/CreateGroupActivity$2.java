package com.lorbetix.conferencia.fragment.Groups;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

class CreateGroupActivity$2 implements Callback {
    final CreateGroupActivity activity;

    CreateGroupActivity$2(CreateGroupActivity createGroupActivity) {
        this.activity = createGroupActivity;
    }

    @Override
    public void failure(RetrofitError retrofitError) {
        // XOR with true inverts the recording flag, so a failed request flips it rather than
        // setting a fixed value.
        CreateGroupActivity.currentGroup.isEnableRecording = CreateGroupActivity.currentGroup.isEnableRecording ^ true;
    }

    @Override
    public void success(Object obj, Response response) {
        this.activity.updateRecordingColors(true);
    }
}
