package com.lorbetix.conferencia.fragment.Groups;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

class CreateGroupActivity$37$1 implements Callback {
    final CreateGroupActivity$37 this$1;

    CreateGroupActivity$37$1(CreateGroupActivity$37 c) {
        this.this$1 = c;
    }

    @Override
    public void success(Object result, Response response) {
        // The local membership row is deleted only once the server reports success, then the
        // screen closes.
        this.this$1.this$0.currentUserGroup.delete();
        this.this$1.this$0.finish();
    }

    @Override
    public void failure(RetrofitError retrofitError) {
    }
}
