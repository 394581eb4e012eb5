/*
 * Wraps a 401 from the login flow as a BroadcastedException tagged UNAUTHORIZED. On the activity's
 * UI thread, it posts a long white-text Snackbar on the given view with the server's message. The
 * context must be an Activity.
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

public class UnauthorizedBroadcastedExceptionLogin extends BroadcastedException {
    public UnauthorizedBroadcastedExceptionLogin(final Context context, final RetrofitError error, final View view){
        super(context, error, EXCEPTION_TYPE.UNAUTHORIZED);


        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // show the text between the <body> tags of the error response, or the whole body when
                // it has no such tags (none when the response has no body)
                String json = error.getResponse().getBody() == null ? ""
                        : new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
                // getResponse() is used without a null check; RetrofitHandlerErrorLogin only
                // creates this for a non-null response.
                int posOpenTag = json.indexOf("<body>");
                int posCloseTag = json.indexOf("</body");

                // A body of "<html><body>Wrong password</body></html>" shows "Wrong password"; a
                // body with no tags, or with "</body" before "<body>", is shown whole.
                String responseMessage = posOpenTag >= 0 && posCloseTag > posOpenTag
                        ? json.substring(posOpenTag + 6, posCloseTag) : json;

                Snackbar mySnackbar = Snackbar.make(view, responseMessage, Snackbar.LENGTH_LONG);

                TextView tv = (TextView) mySnackbar.getView().findViewById(R.id.snackbar_text);
                tv.setTextColor(Color.WHITE);
                mySnackbar.show();
            }
        });
    }
}
