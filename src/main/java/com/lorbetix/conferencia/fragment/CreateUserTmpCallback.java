/*
 * Handles the server's reply to UserFragment's pending-user request. On success it saves the
 * pending user locally, hides the progress indicator and opens RegisterFragment. On failure it
 * logs the error, hides progress and re-enables the save button so the user can retry.
 */
package com.lorbetix.conferencia.fragment;

import android.util.Log;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

class CreateUserTmpCallback implements Callback<Response> {

    final UserFragment fragment;

    CreateUserTmpCallback(UserFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void success(Response userResp, Response response) {
        fragment.pendingUser.save();
        fragment.hideLoginProgress();
        fragment.showRegisterFragment();

    }

    @Override
    public void failure(RetrofitError error) {
        Log.w("retrofit", error.toString());
        fragment.hideLoginProgress();
        fragment.saveButton.setEnabled(true);
    }
}
