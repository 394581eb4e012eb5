/*
 * Routes the app on each resume by the locally stored current user. With no user it starts account
 * setup through SyncUtils; with a user lacking email or user name it shows OptionFragment as the
 * root screen; otherwise it shows ListGroupFragment. onCreate builds a Retrofit client whose
 * requests carry the user's token in an Authorization header. Because onCreate runs before
 * onResume, that header is read from the user field each time a request is made, not when the
 * client is built.
 */
package com.lorbetix.conferencia.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lorbetix.conferencia.MainActivity;
import com.lorbetix.conferencia.R;
import com.lorbetix.conferencia.broadcast.HandlerService;
import com.lorbetix.conferencia.db.AccessData;
import com.lorbetix.conferencia.db.IServiceClient;
import com.lorbetix.conferencia.model.User;
import com.lorbetix.conferencia.sync.SyncUtils;
import com.lorbetix.conferencia.tools.RetrofitError.RetrofitHandlerError;
import com.lorbetix.conferencia.tools.RetrofitError.TokenAuthenticator;
import com.squareup.okhttp.OkHttpClient;

import java.lang.reflect.Modifier;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

public class BlankFragment extends BaseFragment{

    private User user;
    private Context context;
    IServiceClient serviceClient;
    private final int apiUrlResId = R.string.APIURL;
    private SyncUtils syncUtils;


    @Override
    public void onResume() {
        super.onResume();

        // The user is reloaded on every resume, so one stored while the fragment was paused is
        // picked up.
        user = AccessData.getCurrentUser();
        if (user != null) {
            if (user.email == null || user.userName == null) {
                try {
                    // Outside MainActivity, or when switching throws, the catch leaves the blank
                    // layout showing.
                    if (getActivity() != null && getActivity() instanceof MainActivity) {
                        OptionFragment nextFragment = new OptionFragment();
                        ((MainActivity) getActivity()).showFragmentAsRoot(nextFragment, 0);
                    }
                } catch (Exception ex) {
                }
            } else {
                try {
                    if (getActivity() != null && getActivity() instanceof MainActivity) {
                        ListGroupFragment nextFragment = new ListGroupFragment();
                        ((MainActivity) getActivity()).showFragmentAsRoot(nextFragment, 0);
                    }
                } catch (Exception ex) {
                }
            }
        } else {

            // This runs again on every resume until a user has been stored.
            syncUtils = new SyncUtils(getActivity());
            syncUtils.initAccount(getActivity());
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
            return inflater.inflate(R.layout.blank, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // If the TokenAuthenticator constructor throws, tokenAuthenticator stays null and that
        // null is what the client receives.
        TokenAuthenticator tokenAuthenticator = null;
        try {
            tokenAuthenticator = new TokenAuthenticator(getActivity());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        OkHttpClient okClient = new OkHttpClient();
        okClient.setAuthenticator(tokenAuthenticator);

        // Nulls are written out, and only fields marked @Expose that are not final, transient or
        // static are serialized or read.
        final Gson gson = new GsonBuilder()
                .serializeNulls()
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                .excludeFieldsWithoutExposeAnnotation()
                .create();

        // The endpoint comes from HandlerService, and the error handler is given the activity's
        // content view.
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(new HandlerService(getActivity()).getApiUrl())
                .setClient(new OkClient(okClient))
                .setConverter(new GsonConverter(gson))
                .setErrorHandler(new RetrofitHandlerError(getActivity(), getActivity().findViewById(android.R.id.content)))
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        // Reads user when the request is sent; onResume sets that field.
                        request.addHeader("Authorization", user.token);
                    }
                })
                .build();

        serviceClient = restAdapter.create(IServiceClient.class);

    }

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
    }

    @Override
    public final int getTitleResId() {
        return R.string.app_name;
    }

}
