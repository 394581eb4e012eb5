/*
 * Runs an account authenticator as a bound service and does the server login behind it. Both
 * addAccount and getAuthToken can return a bundle holding an intent for LoginActivity, which the
 * AccountManager then shows to the user. getAuthToken first tries to get a token without the user:
 * it logs in with the stored password through login. login returns the token of the user already
 * stored by AccessData if there is one. Otherwise it calls the login endpoint, reads the
 * Authorization header and saves the parsed User. A 401 reply deletes every local User and
 * UserGroup row, and the resulting empty token sends the caller to the login screen.
 */
package com.lorbetix.conferencia.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.activeandroid.query.Delete;
import com.google.gson.Gson;
import com.lorbetix.conferencia.LoginActivity;
import com.lorbetix.conferencia.R;
import com.lorbetix.conferencia.broadcast.HandlerService;
import com.lorbetix.conferencia.db.AccessData;
import com.lorbetix.conferencia.db.IServiceClient;
import com.lorbetix.conferencia.model.User;
import com.lorbetix.conferencia.model.UserGroup;
import com.lorbetix.conferencia.tools.TLSSocketFactory;
import com.squareup.okhttp.OkHttpClient;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.mime.MimeUtil;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

/**
 * The binder this service hands out belongs to the nested authenticator. The authenticator is
 * built in onCreate, which the platform runs before onBind.
 */
public class GenericAccountService extends Service {
    private Authenticator authenticator;

    private final int apiUrlRes = R.string.APIURL;

    public GenericAccountService() {

    }

    /**
     * Builds an Account whose type is the fixed string "Account" and whose name is the given
     * username.
     */
    public static Account createAccount(String username) {
        return new Account("Account", username);
    }

    @Override
    public void onCreate() {
        Log.i("GenericAccountService", "Service created");
        authenticator = new Authenticator(this);
    }

    @Override
    public void onDestroy() {
        Log.i("GenericAccountService", "Service destroyed");
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Returns the binder of the authenticator built in onCreate, so AccountManager calls reach
        // the Authenticator methods below.
        return authenticator.getIBinder();
    }

    public class Authenticator extends AbstractAccountAuthenticator {
        private Context context;

        public Authenticator(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public Bundle editProperties(final AccountAuthenticatorResponse response,
                                     final String accountType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle addAccount(final AccountAuthenticatorResponse response,
                                 final String accountType,
                                 final String authTokenType,
                                 final String[] requiredFeatures,
                                 final Bundle options) throws NetworkErrorException {
            // Nothing is created here; the returned KEY_INTENT tells AccountManager to open
            // LoginActivity in add mode. The response is passed along so that LoginActivity can
            // report the finished account back to the caller.
            final Bundle bundle = new Bundle();
            final Intent intent = new Intent(context, LoginActivity.class);
            intent.putExtra("ARG_ACCOUNT_TYPE", accountType);
            intent.putExtra(LoginActivity.ARG_AUTH_TYPE, authTokenType);
            intent.putExtra(LoginActivity.ARG_IS_ADDING_NEW_ACCOUNT, true);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            bundle.putParcelable(AccountManager.KEY_INTENT, intent);

            return bundle;
        }

        @Override
        public Bundle confirmCredentials(final AccountAuthenticatorResponse response,
                                         final Account account, final Bundle options) throws NetworkErrorException {
            return null;
        }

        @Override
        public Bundle getAuthToken(final AccountAuthenticatorResponse response,
                                   final Account account, final String authTokenType,
                                   final Bundle loginOptions) throws NetworkErrorException {
            // We can either return a Bundle with the result or create and return an Intent to
            // call our Login Activity
            AccountManager accountManager = AccountManager.get(context);

            // The cached token is only the fallback. It is used when no password is stored, or
            // when login throws one of the two security exceptions caught below.
            final String authToken = accountManager.peekAuthToken(account, authTokenType);
            final String userId = accountManager.getUserData(account, "PARAM_USER_ID");
            final String password = accountManager.getPassword(account);
            accountManager.getUserData(account, "PARAM_USER_PHONE");

            // When a password exists, login's result replaces the cached token even if it is
            // empty. For example, a failed login returns "", and that leads to the login intent
            // below.
            String token = authToken;
            if (password != null) {
                try {
                    token = login(account.name, password);
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                }

            }

            // TextUtils.isEmpty covers both null and "", so a missing cached token and a failed
            // login take the same branch.
            if (!TextUtils.isEmpty(token)) {
                // We have all the required Strings so we can return a Bundle here
                final Bundle result = new Bundle();
                result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                result.putString(AccountManager.KEY_AUTHTOKEN, token);
                result.putString("PARAM_USER_ID", userId);
                return result;
            } else {

                // Without a usable token, the caller gets an intent for LoginActivity that carries
                // the account name and type, so the user can enter credentials again.
                final Intent intent = new Intent(context, LoginActivity.class);
                intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
                intent.putExtra(LoginActivity.ARG_IS_ADDING_NEW_ACCOUNT, true);
                intent.putExtra("ARG_ACCOUNT_NAME", account.name);
                intent.putExtra("ARG_ACCOUNT_TYPE", account.type);
                intent.putExtra(LoginActivity.ARG_AUTH_TYPE, authTokenType);

                final Bundle bundle = new Bundle();
                bundle.putParcelable(AccountManager.KEY_INTENT, intent);
                return bundle;
            }
        }

        @Override
        public String getAuthTokenLabel(final String authTokenType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle updateCredentials(final AccountAuthenticatorResponse response,
                                        final Account account, final String authTokenType,
                                        final Bundle loginOptions) throws NetworkErrorException {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle hasFeatures(final AccountAuthenticatorResponse response,
                                  final Account account,
                                  final String[] features) throws NetworkErrorException {
            throw new UnsupportedOperationException();
        }

        /**
         * Builds a Retrofit client over OkHttp with the app's TLS socket factory, pointed at the
         * URL from HandlerService. It returns the token for username and password. The result is
         * "" when the server sends no Authorization header or the call fails.
         */
        private String login(String username, String password)
                throws NoSuchAlgorithmException, KeyManagementException {
            OkHttpClient httpClient=new OkHttpClient();
            httpClient.setSslSocketFactory(new TLSSocketFactory());
            IServiceClient serviceClient = new RestAdapter.Builder().setClient(new OkClient(httpClient))
                    .setEndpoint(new HandlerService(getApplicationContext()).getApiUrl())
                    .build().create(IServiceClient.class);

            String token = "";
            // When AccessData already has a current user, that user's stored token comes back and
            // no network call is made.
            User user = AccessData.getCurrentUser();
            if (user != null){
                return user.token;
            }
            try {
                Response loginResponse = serviceClient.logintwo(username,password);

                // Scans all headers by exact, case-sensitive name. If several Authorization
                // headers arrive, the last one wins.
                for (Header header : loginResponse.getHeaders()) {
                    if (header.getName().equals("Authorization")) {
                        token = header.getValue();
                    }
                }

                // The body is parsed separately from the header. A token is still returned even
                // when the body can't be parsed into a User.
                User loggedIn = (User)parseResponse(loginResponse, User.class);
                if(loggedIn!=null) {
                    if (user == null) {
                        loggedIn.isUser = true;
                        loggedIn.token = token;
                        // Swaps the country object from the response for the one AccessData
                        // returns for the same id, before saving.
                        loggedIn.idcountry = AccessData.getCountryById(loggedIn.idcountry.idcountry);
                        // A failed save is only logged, so the caller still gets the token even
                        // though no local user was stored.
                        try {
                            loggedIn.save();
                        } catch (Exception e) {
                            Log.e("Errorrr", e.getMessage());
                        }
                    } else {
                        user.isUser = true;
                        user.token = token;
                        user.phoneNumber=loggedIn.phoneNumber;
                        user.save();
                    }
                }

            } catch (RetrofitError e) {
                // An unauthorized login clears the locally stored users and groups
                if (e.getResponse() != null && e.getResponse().getStatus() == 401) {
                    // A 401 leaves token as "", so getAuthToken answers with the login intent
                    // after this cleanup.
                    new Delete().from(UserGroup.class).execute();
                    new Delete().from(User.class).execute();
                }
            } catch (Throwable e) {

            }

            // Every failure path apart from the two declared exceptions ends here with "" or with
            // the header value read before the failure.
            return token;
        }

        /**
         * Decodes the response body as JSON into the given type and returns null when there is no
         * response or no body, or when the charset is unknown. The charset comes from the body's
         * MIME type and falls back to utf-8. For example, "application/json; charset=ISO-8859-1"
         * decodes as ISO-8859-1. The cast assumes the body was buffered as a TypedByteArray.
         */
        private  Object parseResponse(Response response, Type type) {
            if (response == null) {
                return null;
            }

            TypedInput body = response.getBody();
            if (body == null) {
                return null;
            }

            byte[] bytes = ((TypedByteArray)body).getBytes();
            String charset = MimeUtil.parseCharset(body.mimeType(), "utf-8");
            try {
                String json = new String(bytes, charset);

                return new Gson().fromJson(json, type);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return null;
        }


    }

}
