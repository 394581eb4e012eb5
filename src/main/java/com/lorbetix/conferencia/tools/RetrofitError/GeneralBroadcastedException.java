/*
 * Wraps a Retrofit error as a BroadcastedException tagged UNAUTHORIZED. On the activity's UI
 * thread, it shows a long Snackbar on the given view with the text between the body's "<body>" and
 * "</body" markers. The context is cast to Activity, so any other context throws before anything
 * is posted.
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
import retrofit.mime.TypedByteArray;

public class GeneralBroadcastedException extends BroadcastedException {
    public GeneralBroadcastedException(final Context context, final RetrofitError error, final View view){
        super(context, error, EXCEPTION_TYPE.UNAUTHORIZED);


        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // show the text between the <body> tags of the error response
                    String json = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
                    int posOpenTag = json.indexOf("<body>");
                    int posCloseTag = json.indexOf("</body");

                    String responseMessage = json.substring(posOpenTag + 6, posCloseTag);

                    Snackbar mySnackbar = Snackbar.make(view, responseMessage, Snackbar.LENGTH_LONG);

                    // Fetches the Snackbar's message TextView so its text can be set to white.
                    TextView tv = (TextView) mySnackbar.getView().findViewById(R.id.snackbar_text);
                    tv.setTextColor(Color.WHITE);
                    mySnackbar.show();
                } catch (Exception e) {
                    // the response could not be shown; ignore it
                }
            }
        });
    }
}
