/*
 * Handles errors the same way as RetrofitHandlerError, except for 401. Here a 401 becomes
 * UnauthorizedBroadcastedExceptionLogin, which shows the server's message in a Snackbar on the
 * view instead of logging out. Network errors, 403 and other statuses map to the same exceptions
 * as before, and the keyboard is hidden first for non-network kinds. A null error, or an error
 * with no response, is returned unchanged.
 */
package com.lorbetix.conferencia.tools.RetrofitError;

import android.app.Activity;
import android.view.View;

import com.lorbetix.conferencia.helper.FunctionHelper;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RetrofitHandlerErrorLogin implements ErrorHandler {

    private Activity activity;

    private View view;

    /**
     * activity is the Context cast to Activity by every exception it creates; view anchors the
     * Snackbars.
     */
    public RetrofitHandlerErrorLogin(Activity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public Throwable handleError(RetrofitError retrofitError) {
        if(retrofitError != null) {
            switch (retrofitError.getKind()) {
                case NETWORK:
                    return new NetworkBroadcastedException(activity, retrofitError, view);
                default:
                    Response response = retrofitError.getResponse();
                    FunctionHelper.hideKeyboard(activity);
                    if (response != null) {
                        // A failed login answers 401, so the server's message is shown rather than
                        // clearing a session.
                        if (response.getStatus() == 401) {    //Unauthorized
                            return new UnauthorizedBroadcastedExceptionLogin(activity, retrofitError, view);
                        } else if (response.getStatus() == 403) {
                            return new ForbiddenBroadcastedException(activity, retrofitError);
                        } else if (response.getStatus() >= 500) { //InternalServerError
                            return new GeneralBroadcastedException(activity, retrofitError, view);
                        } else if (response.getStatus() == 404) {
                            return new GeneralBroadcastedException(activity, retrofitError, view);
                        } else
                            //Other types of exception
                            return new GeneralBroadcastedException(activity, retrofitError, view);
                    } else {
                        // With no HTTP response there is nothing to show, so Retrofit gets the
                        // original error back.
                        return retrofitError;
                    }
            }
        }
        return retrofitError;
    }
}
