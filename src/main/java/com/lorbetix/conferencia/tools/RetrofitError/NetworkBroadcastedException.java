/*
 * Wraps a network-kind Retrofit error as a BroadcastedException tagged NETWORK. On the activity's
 * UI thread, it posts a long Snackbar on the given view that shows the network_error string in
 * white. The context must be an Activity, because it is cast to one to reach runOnUiThread.
 */
package com.lorbetix.conferencia.tools.RetrofitError;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;

import com.lorbetix.conferencia.R;

import retrofit.RetrofitError;

public class NetworkBroadcastedException extends BroadcastedException {
    public NetworkBroadcastedException(final Context context, final RetrofitError exception, final View view){
        super(context, exception, EXCEPTION_TYPE.NETWORK);

        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Snackbar mySnackbar = Snackbar.make(view, context.getResources().getString(R.string.network_error), Snackbar.LENGTH_LONG);

                TextView tv = (TextView) mySnackbar.getView().findViewById(R.id.snackbar_text);
                tv.setTextColor(Color.WHITE);
                mySnackbar.show();
            }
        });
    }
}
