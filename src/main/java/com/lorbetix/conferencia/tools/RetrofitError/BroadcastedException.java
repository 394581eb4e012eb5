package com.lorbetix.conferencia.tools.RetrofitError;

import android.content.Context;

import retrofit.RetrofitError;

/**
 * The error that a failed request reports once it has been shown to the user; each subclass
 * shows its own kind in its constructor. The message is the type and the cause the Retrofit
 * error.
 */
public class BroadcastedException extends RuntimeException {

    public enum EXCEPTION_TYPE {
        NETWORK,
        UNAUTHORIZED,
        FORBIDDEN
    }

    public BroadcastedException(Context context, RetrofitError error, EXCEPTION_TYPE type) {
        super(String.valueOf(type), error);
    }
}
