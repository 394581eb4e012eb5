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
        // Duration 0 is Toast.LENGTH_SHORT, shown with the application context; nothing is shown
        // on failure.
        Toast.makeText(this.this$0.getApplicationContext(), this.this$0.getString(R.string.sent), 0).show();
    }

    @Override
    public void failure(RetrofitError retrofitError) {
    }
}
