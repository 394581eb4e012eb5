/*
 * Runs each account sync for the user stored by AccessData. Without a stored user, it does no
 * work. With a user, it builds a Gson that only handles @Expose fields and a Retrofit client that
 * signs every request with the user's token. It then starts an asynchronous fetch of the user's
 * subscriptions, whose callback sets and saves the user's recording flag. If no languages are
 * stored yet, it also fetches group types, languages and general settings synchronously and saves
 * them. Any exception is counted in the sync result as an I/O error.
 */
package com.lorbetix.conferencia.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lorbetix.conferencia.R;
import com.lorbetix.conferencia.broadcast.HandlerService;
import com.lorbetix.conferencia.db.AccessData;
import com.lorbetix.conferencia.db.IServiceClient;
import com.lorbetix.conferencia.helper.Functions;
import com.lorbetix.conferencia.model.GeneralSetting;
import com.lorbetix.conferencia.model.GroupType;
import com.lorbetix.conferencia.model.Language;
import com.lorbetix.conferencia.model.User;
import com.lorbetix.conferencia.model.UserSuscription;
import com.lorbetix.conferencia.tools.RetrofitError.TokenAuthenticator;
import com.lorbetix.conferencia.tools.TLSSocketFactory;
import com.squareup.okhttp.OkHttpClient;

import java.lang.reflect.Modifier;
import java.util.List;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class SyncAdapter extends AbstractThreadedSyncAdapter {

    private final int apiUrlRes = R.string.APIURL;
    boolean initialized=true;
    /**
     * Set again on every sync. The request interceptor and updateRecording both read this field,
     * so they see the user loaded by the most recent sync.
     */
    User user;
    private Context context;
    private RestAdapter restAdapter;
    private String authToken;
    private IServiceClient serviceClient;
    Gson gson;
    private Functions functions;

    public SyncAdapter(final Context context, final boolean autoInitialize) {
        super(context, true);
        this.context = context;
        functions=new Functions(context);

    }


    @Override
    public void onPerformSync(final Account account, final Bundle extras,
                              final String authority, final ContentProviderClient provider,
                              final SyncResult syncResult) {
        Log.i("Sync", "starting sync adapter");
        final AccountManager accountManager = AccountManager.get(context);
        final String authToken = accountManager.peekAuthToken(account, "hooplaAuth");
        final String userId= accountManager.getUserData(account, "PARAM_USER_ID");
        this.authToken=authToken;

        try {


            GsonBuilder builder=new GsonBuilder();
            // Only fields marked with @Expose are read or written, and final, transient and static
            // fields are skipped even if they are marked.
            gson = builder.excludeFieldsWithModifiers(
                    Modifier.FINAL,
                    Modifier.TRANSIENT,
                    Modifier.STATIC)
                    .excludeFieldsWithoutExposeAnnotation()
                    .create();
             user = AccessData.getCurrentUser();
            if(user!=null) {
                // OkHttp asks this authenticator for new credentials when the server challenges a
                // request, for example with a 401.
                TokenAuthenticator authenticator = new TokenAuthenticator(context);
                OkHttpClient client = new OkHttpClient();
                client.setAuthenticator(authenticator);
                client.setSslSocketFactory(new TLSSocketFactory());
                restAdapter = new RestAdapter.Builder().setConverter(new GsonConverter(gson)).setClient(new OkClient(client))
                        .setEndpoint(new HandlerService(getContext()).getApiUrl()).setRequestInterceptor(new RequestInterceptor() {
                            @Override
                            public void intercept(RequestFacade request) {
                                // Runs on every request built by this adapter and reads user.token
                                // at the time of the request, not when the adapter is built.
                                request.addHeader("Accept", "application/json;versions=1");
                                request.addHeader("Authorization", user.token);
                            }
                        }).build();
                serviceClient = restAdapter.create(IServiceClient.class);
                // The call is asynchronous, so updateRecording may run after onPerformSync has
                // returned. A failed call is ignored and leaves the recording flag as it was.
                serviceClient.getSubscriptionUser(user.iduser, new Callback<List<UserSuscription>>() {
                    @Override
                    public void success(List<UserSuscription> subscriptions, Response response) {
                        updateRecording(subscriptions);
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {

                    }
                });
            }


            // Settings are fetched only while the language table is empty and a user is stored (the
            // client needs one), so once stored they are not refreshed here.
            if(user!=null && AccessData.getAllLanguages().size()==0)
                fetchSettings();
        } catch (final Exception e) {
            // Counting the failure as an I/O exception tells the sync framework that this sync
            // failed.
            syncResult.stats.numIoExceptions++;
            Log.e("Sync", e.getMessage(), e);
        }
    }

    /**
     * All three lists are fetched before anything is saved, so a failure in any fetch leaves the
     * tables untouched. The exception then reaches the catch in onPerformSync. These calls run on
     * the sync thread.
     */
    private void fetchSettings() {

        List<GroupType> types =  serviceClient.GroupTypes();
        List<Language> languages=serviceClient.Languages();
        List<GeneralSetting> settings=serviceClient.parameters();
        Log.w("settings",""+settings.size());

        for (GroupType t:types){
            t.save();
        }

        for(Language l: languages){
            l.save();
        }

        for (GeneralSetting s:settings){
            s.save();
        }
    }

    /**
     * Sets recording to true only when a subscription whose type description contains "recording"
     * in any letter case is active. For example, with [recording inactive, recording active], the
     * flag is set to false and then to true, and the loop stops. An empty list leaves the flag
     * unchanged, but the user is still saved.
     */
    public final void updateRecording(List<UserSuscription> subscriptions) {

        for(UserSuscription s:subscriptions){
            if(s.idsubscriptionType.description.toLowerCase().contains("recording") && s.isActive!=null){
                if(s.isActive){
                    user.recording=true;
                    break;
                }
            }
            user.recording=false;
        }
        user.save();


    }

}
