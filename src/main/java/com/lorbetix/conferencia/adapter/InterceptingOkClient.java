/*
 * Wraps Retrofit's OkClient so that each response is scanned for an Authorization header. The
 * header's value is saved under "tok" in the private Hoopla_Preferences store. The context field
 * must be set before execute runs, because the preferences are looked up on every call.
 */
package com.lorbetix.conferencia.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import retrofit.client.Header;
import retrofit.client.OkClient;
import retrofit.client.Request;
import retrofit.client.Response;

public class InterceptingOkClient extends OkClient {

    private SharedPreferences.Editor editor;
    private SharedPreferences preferences;

    Context context;

    @Override
    public Response execute(Request request) throws IOException {

        preferences = context.getSharedPreferences("Hoopla_Preferences", Context.MODE_PRIVATE);

        Response response = super.execute(request);

        // Store the authorization token returned by the server
        for ( Header h : response.getHeaders() ) {
            // The header name match is case-sensitive. If several headers match, each commit
            // overwrites the last, and commit writes synchronously on the calling thread.
            if ( h.getName().equals("Authorization") ) {
                String authorization = h.getValue();
                editor = preferences.edit();
                editor.putString("tok", authorization);
                editor.commit();
            }
        }

        return response;

    }
}
