package com.lorbetix.conferencia.broadcast;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.lorbetix.conferencia.db.IServiceClient;
import com.lorbetix.conferencia.fragment.CallActivity;
import com.lorbetix.conferencia.model.Phone;
import com.lorbetix.conferencia.model.User;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Starts a group's conference on the server. The client given carries the token and the error
 * handler of its screen.
 */
public class FunctionsCall {

    private Context context;
    private User user;
    private IServiceClient serviceClient;
    private CallActivity callActivity;

    public FunctionsCall(Context context, User user, IServiceClient serviceClient, CallActivity callActivity) {
        this.context = context;
        this.user = user;
        this.serviceClient = serviceClient;
        this.callActivity = callActivity;
    }

    /**
     * callLinkWay 1 ("call in") dials the conference number the server gives; 2 ("call all") has
     * the server call every member, so nothing is dialled here. The source view stays disabled
     * while the request runs.
     */
    public final void startCall(String idgroup, final int callLinkWay, final View source) {
        source.setEnabled(false);
        serviceClient.startConference(idgroup, user.iduser, callLinkWay, new Callback<Phone>() {
            @Override
            public void success(Phone phone, Response response) {
                source.setEnabled(true);
                if (callLinkWay == 1) {
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone.number));
                    context.startActivity(intent);
                }
                if (callActivity != null) {
                    callActivity.refreshConference();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                source.setEnabled(true);
                Log.w("startCall", error.toString());
            }
        });
    }
}
