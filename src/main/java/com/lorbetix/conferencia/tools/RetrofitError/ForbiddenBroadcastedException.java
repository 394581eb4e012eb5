/*
 * Wraps a Retrofit error as a BroadcastedException tagged FORBIDDEN and starts no UI action
 * itself.
 */
package com.lorbetix.conferencia.tools.RetrofitError;

import android.content.Context;

import retrofit.RetrofitError;

public class ForbiddenBroadcastedException extends BroadcastedException {
    public ForbiddenBroadcastedException(Context context, RetrofitError exception){
        super(context, exception, EXCEPTION_TYPE.FORBIDDEN);
    }
}
