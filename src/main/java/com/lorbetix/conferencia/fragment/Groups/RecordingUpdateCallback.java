/*
 * Handles the server's reply to a recording-flag update: success recolours the recording controls,
 * while failure inverts the static currentGroup.isEnableRecording back again.
 */
package com.lorbetix.conferencia.fragment.Groups;

import com.lorbetix.conferencia.model.Group;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

class RecordingUpdateCallback implements Callback<Group> {
    final CreateGroupActivity activity;

    RecordingUpdateCallback(CreateGroupActivity createGroupActivity) {
        this.activity = createGroupActivity;
    }

    @Override
    public void failure(RetrofitError retrofitError) {
        // The flag was flipped before the request, so a failed request flips it back.
        CreateGroupActivity.currentGroup.isEnableRecording = !CreateGroupActivity.currentGroup.isEnableRecording;
    }

    @Override
    public void success(Group group, Response response) {
        // The returned Group is not read; the colours are refreshed with true whatever the flag's
        // current value is.
        this.activity.updateRecordingColors(true);
    }
}
