/*
 * Retrofit callback for the group screen's SMS request: a successful answer shows a short toast
 * with the sent string, and a failed one returns without doing anything.
 */
package com.lorbetix.conferencia.fragment.Groups;

import android.widget.Toast;

import com.lorbetix.conferencia.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

class SendSmsCallback implements Callback<Response> {
    /**
     * Read when the answer succeeds, so it must be set before the request completes.
     */
    CreateGroupActivity activity;

    @Override
    public void success(Response result, Response response) {
        // Shown with the application context; nothing is shown on failure.
        Toast.makeText(this.activity.getApplicationContext(), this.activity.getString(R.string.sent), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void failure(RetrofitError retrofitError) {
    }
}
