package com.lorbetix.conferencia.fragment.Groups;

import android.widget.Toast;

import com.lorbetix.conferencia.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

class CreateGroupActivity$14$3 implements Callback {
    CreateGroupActivity this$0;

    @Override
    public void success(Object o, Response response) {
        // Shown with the application context; nothing is shown on failure.
        Toast.makeText(this.this$0.getApplicationContext(), this.this$0.getString(R.string.sent), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void failure(RetrofitError retrofitError) {
    }
}
