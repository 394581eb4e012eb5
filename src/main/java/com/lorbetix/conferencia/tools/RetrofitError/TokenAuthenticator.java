/*
 * An OkHttp Authenticator. Its constructor reads the current user once and builds a TLS OkHttp
 * client and a Retrofit IServiceClient pointed at the HandlerService API URL. When OkHttp passes a
 * challenge to authenticate, it stores the first account of the configured type in account. Every
 * path then returns null, so OkHttp delivers the challenge response with no retry.
 * authenticateProxy also returns null for proxy challenges.
 */
package com.lorbetix.conferencia.tools.RetrofitError;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

import com.lorbetix.conferencia.R;
import com.lorbetix.conferencia.broadcast.HandlerService;
import com.lorbetix.conferencia.db.AccessData;
import com.lorbetix.conferencia.db.IServiceClient;
import com.lorbetix.conferencia.model.User;
import com.lorbetix.conferencia.tools.TLSSocketFactory;
import com.squareup.okhttp.Authenticator;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.Proxy;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import retrofit.RestAdapter;
import retrofit.client.OkClient;

public class TokenAuthenticator implements Authenticator {

    private final String prefix = "";
    private final String setupCompleteKey = "setup_complete";

    // Client for the REST service.
    private final IServiceClient serviceClient;

    private final User user;

    private final int apiUrlRes = R.string.APIURL;

    /**
     * The default is replaced in the constructor by the account_type string resource.
     */
    public String accountType = "com.lorbetix.conferencia.sync.account";

    private Context context;

    private AccountManager accountManager;

    public Account account;


    /**
     * Declared to throw the TLS setup exceptions; a user who signs in after construction is not
     * seen, because user is read only here.
     */
    public TokenAuthenticator(Context ctx) throws NoSuchAlgorithmException, KeyManagementException {
        this.context = ctx;
        accountType = context.getResources().getString(R.string.account_type);

        user = AccessData.getCurrentUser();
        OkHttpClient httpClient = new OkHttpClient();
        httpClient.setSslSocketFactory(new TLSSocketFactory());

        // Obtain an instance of the service client
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setClient(new OkClient(httpClient))
                .setEndpoint(new HandlerService(this.context).getApiUrl())
                .build();
        serviceClient = restAdapter.create(IServiceClient.class);
    }

    @Override
    public Request authenticate(Proxy proxy, Response response) throws IOException {
        Log.w("authenticator","test");


        accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        // When no account of that type exists, account is set to null.
        Account[] accounts = accountManager.getAccountsByType(accountType);
        account = accounts.length > 0 ? accounts[0] : null;

        // With no user stored there is no token to send: the challenge response is delivered as it is.
        if (user == null)
            return null;
        String token = user.token;

        // the request is built but not returned, so no retry takes place
        response.request().newBuilder()
                .header("Authorization", token)
                .header("Content-Length", "0")
                .build();
        return null;
    }

    @Override
    public Request authenticateProxy(Proxy proxy, Response response) throws IOException {
        // Proxy challenges are never answered, so their responses reach the caller as they are.
        return null;
    }
}
