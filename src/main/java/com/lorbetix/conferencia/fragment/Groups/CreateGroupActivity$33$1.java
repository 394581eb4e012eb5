package com.lorbetix.conferencia.fragment.Groups;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

class CreateGroupActivity$33$1 implements Callback {
    final CreateGroupActivity$33 this$1;

    CreateGroupActivity$33$1(CreateGroupActivity$33 createGroupActivity$33) {
        this.this$1 = createGroupActivity$33;
    }

    @Override
    public void success(Object o, Response response) {
        // The local group is deleted and the screen closed only when the server answers true;
        // false or failure leaves both untouched.
        if (((Boolean) o).booleanValue()) {
            CreateGroupActivity.currentGroup.delete();
            this.this$1.this$0.finish();
        }
    }

    @Override
    public void failure(RetrofitError retrofitError) {
    }
}
