package com.lorbetix.conferencia.broadcast;

import android.content.Context;
import android.net.Uri;

import com.lorbetix.conferencia.R;

/**
 * The backend's addresses: the REST endpoint from R.string.APIURL, and the conference event socket
 * (wss) on the same host, one port above it.
 */
public class HandlerService {

    private Context context;

    public HandlerService(Context context) {
        this.context = context;
    }

    public String getApiUrl() {
        return context.getString(R.string.APIURL);
    }

    /**
     * The caller appends the user's token. For example, service "7" and node "1" with APIURL
     * http://localhost:8089 give wss://localhost:8090/conference/7/1?token=
     */
    public String getSocketUrl(String idService, String idNode) {
        Uri api = Uri.parse(getApiUrl());
        return "wss://" + api.getHost() + ":" + (api.getPort() + 1) + "/conference/" + idService + "/" + idNode + "?token=";
    }
}
