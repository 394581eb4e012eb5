/*
 * A Retrofit ErrorHandler that turns a failed call into a BroadcastedException subclass, whose
 * constructor starts the matching UI. Network-kind errors become NetworkBroadcastedException. For
 * other kinds, it first hides the keyboard and then chooses by HTTP status: 401 gives
 * UnauthorizedBroadcastedException, which logs out; 403 gives ForbiddenBroadcastedException; any
 * other status gives GeneralBroadcastedException. A null error, or an error with no response, is
 * returned unchanged.
 */
package com.lorbetix.conferencia.tools.RetrofitError;

import android.app.Activity;
import android.view.View;

import com.lorbetix.conferencia.helper.FunctionHelper;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RetrofitHandlerError implements ErrorHandler {

    /**
     * Serves as the Context for every exception and as the target of hideKeyboard, so it must be a
     * live Activity.
     */
    private Activity activity;

    /**
     * The anchor for the Snackbars shown by the network and general exceptions.
     */
    private View view;

    public RetrofitHandlerError(Activity activity, View view) {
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
                        // Each check creates an exception whose constructor has already posted its
                        // UI action by the time it returns.
                        if (response.getStatus() == 401) {    //Unauthorized
                            return new UnauthorizedBroadcastedException(activity, retrofitError);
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
                        return retrofitError;
                    }
            }
        }
        return retrofitError;
    }
}
