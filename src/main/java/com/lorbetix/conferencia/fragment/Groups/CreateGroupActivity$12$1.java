package com.lorbetix.conferencia.fragment.Groups;

import android.util.Log;

import com.lorbetix.conferencia.helper.Functions;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

class CreateGroupActivity$12$1 implements Callback {
    final CreateGroupActivity$12 this$1;

    CreateGroupActivity$12$1(CreateGroupActivity$12 createGroupActivity_12) {
        this.this$1 = createGroupActivity_12;
    }

    /**
     * Saving members or refreshing can throw; the exception is only logged, so the callback never
     * passes it on.
     */
    @Override
    public void success(Object o, Response response) {
        List list = (List) o;
        try {
            Functions.saveMembers(list);
            this.this$1.activity.refreshConference();
        } catch (Exception e) {
            Log.e("Load", "Not on screen anymore");
        }
    }

    /**
     * A failed members request falls back to reloadMembers.
     */
    @Override
    public void failure(RetrofitError retrofitError) {
        this.this$1.activity.reloadMembers();
    }
}
