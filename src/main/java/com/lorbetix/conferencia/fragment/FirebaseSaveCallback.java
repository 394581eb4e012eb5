/*
 * Retrofit callback that logs a failed request's message, and on success logs and saves the user
 * of the fragment field, which must be set before success runs.
 */
package com.lorbetix.conferencia.fragment;

import android.util.Log;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

class FirebaseSaveCallback implements Callback {

    @Override
    public void failure(RetrofitError error) {
        Log.w("firebase", error.getMessage());

    }

    ListGroupFragment fragment;


    @Override
    public void success(Object o, Response response) {
        Log.w("firebase","saved");

        fragment.user.save();
    }
}
