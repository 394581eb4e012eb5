/*
 * Lets a user ask for a password reset by e-mail. The address in editText1 must be non-empty and
 * match Android's e-mail pattern before a Retrofit service sends it. That service runs on an
 * OkHttp client with a custom TLS socket factory. The request starts from the keyboard's enter or
 * done action, or from a tap on the addContactSave view, and both run identical checks and the
 * same call. A non-null reply shows the mail instructions and returns to a new LoginFragment. A
 * null reply shows the not-found message, and a failure shows the HTTP reason phrase when a
 * response came back.
 */
package com.lorbetix.conferencia.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lorbetix.conferencia.LoginActivity;
import com.lorbetix.conferencia.R;
import com.lorbetix.conferencia.broadcast.HandlerService;
import com.lorbetix.conferencia.db.IServiceClient;
import com.lorbetix.conferencia.model.UserTmp;
import com.lorbetix.conferencia.tools.RetrofitError.RetrofitHandlerError;
import com.lorbetix.conferencia.tools.TLSSocketFactory;
import com.squareup.okhttp.OkHttpClient;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class ForgetPassTelcelFragment extends BaseFragment {
    /**
     * Only timeoutTask reads this flag. Being static, it is shared by every instance of the
     * fragment.
     */
    static Boolean responded = false;
    public Context context;
    BroadcastReceiver receiver;
    private RestAdapter restAdapter;
    private final int apiUrlResId = R.string.APIURL;
    protected TextView saveButton;
    private IServiceClient serviceClient;
    /**
     * Rebuilt on each submit attempt with the raw text of the e-mail field, whether or not that
     * text passed validation.
     */
    private UserTmp userTmp;

    @Override
    public final int getTitleRes() {
        return R.string.app_name;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // saveButton is later used without a null check, so this layout must contain
        // addContactSave. backRegister may be absent.
        return inflater.inflate(R.layout.forget_pass, container, false);
    }

    /**
     * When run while responded is false, it shows the check-SMS toast and clears progress. It
     * needs the fragment attached because it calls getResources.
     */
    final Runnable timeoutTask = new Runnable() {
        @Override
        public void run(){
            if(!responded){
                Toast.makeText(context, getResources().getString(R.string.checksms), Toast.LENGTH_SHORT).show();
                hideProgress();
            }
        }
    };

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        // Only @Expose fields are mapped. Without serializeNulls, null fields are left out of
        // request bodies.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        OkHttpClient okClient = new OkHttpClient();
        // If the TLS factory cannot be built, the stack trace is printed and the client goes on
        // without it.
        try {
            okClient.setSslSocketFactory(new TLSSocketFactory());
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // The endpoint URL comes from HandlerService, and the error handler is given the activity
        // and its root content view.
        restAdapter = new RestAdapter.Builder()
                .setConverter(new GsonConverter(gson))
                .setErrorHandler(new RetrofitHandlerError(getActivity(), getActivity().findViewById(android.R.id.content)))
                .setClient(new OkClient(okClient))
                .setEndpoint(new HandlerService(context).getApiUrl())
                .build();
        serviceClient = restAdapter.create(IServiceClient.class);
        // Views are found through the activity because onActivityCreated runs after onCreateView
        // has attached the layout.
        emailField = (EditText) getActivity().findViewById(R.id.editText1);

        // Reset pass from keyboard
        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // && binds tighter than ||. A hardware Enter counts only on key-down, so one press
                // sends one request, and IME_ACTION_DONE counts without reading event.
                if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN || actionId == EditorInfo.IME_ACTION_DONE) {
                    EditText email = (EditText) getActivity().findViewById(R.id.editText1);
                    Boolean allValidField = true;
                    if(email.getText().toString().length() == 0) {
                        email.setError(getActivity().getResources().getString(R.string.required_field));
                        allValidField = false;
                    } else {
                        Editable forgetemail = email.getText();
                        if (!Patterns.EMAIL_ADDRESS.matcher(forgetemail).matches()) {
                            email.setError(getActivity().getResources().getString(R.string.notemail));
                            allValidField = false;
                        }
                    }
                    // userTmp is rebuilt even when validation failed; only allValidField decides
                    // whether a request is sent.
                    userTmp = new UserTmp();
                    userTmp.setEmail(email.getText().toString());
                    if (allValidField) {
                        // Exceptions thrown while starting the call show the try-again toast;
                        // errors from the server arrive in failure instead.
                        try {
                            if (getActivity() != null && getActivity() instanceof LoginActivity) {
                                ((LoginActivity) getActivity()).showProgress();
                            }
                            serviceClient.requestPassword(userTmp.getEmail(), new Callback<Response>() {
                                @Override
                                public void success(Response body, Response response) {
                                    // A null body shows the not-found message instead of the mail
                                    // instructions, and the user stays on this screen.
                                    if (body != null) {
                                        hideProgress();
                                        Toast.makeText(context, context.getString(R.string.instrucctionsmail), Toast.LENGTH_LONG).show();
                                        if (getActivity() != null && getActivity() instanceof LoginActivity) {
                                            LoginFragment fragment = new LoginFragment();
                                            ((LoginActivity) getActivity()).showFragment(fragment, 0);

                                        }
                                    } else {
                                        hideProgress();
                                        Toast.makeText(context, context.getString(R.string.notfound), Toast.LENGTH_LONG).show();
                                    }
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    hideProgress();
                                    // Only errors that carry an HTTP response show a message: that
                                    // response's reason phrase, such as Not Found for a 404.
                                    // Errors without a response just clear progress.
                                    if (error.getResponse() != null) {
                                        Toast.makeText(context, error.getResponse().getReason(), Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            Toast.makeText(context, getResources().getString(R.string.tryAgain), Toast.LENGTH_LONG).show();
                        }
                    }
                }
                // Returning true marks every editor action handled, including ones that sent
                // nothing.
                return true;
            }
        });

        //BACK TO LOGIN
        TextView backRegister = (TextView)getActivity().findViewById(R.id.backRegister);
        // The back link is optional in the layout, so it is wired only when found; tapping it
        // opens a new LoginFragment.
        if(backRegister!=null) {
            backRegister.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null && getActivity() instanceof LoginActivity){
                        LoginFragment fragment = new LoginFragment();
                        ((LoginActivity) getActivity()).showFragment(fragment, 0);
                    }
                }
            });
        }
        // Set up the submit button.
        saveButton = (TextView) getActivity().findViewById(R.id.addContactSave);
        // Runs the same validation and request as the editor listener above, started by tapping
        // addContactSave.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int id = v.getId();
                if (id == R.id.addContactSave) {
                    EditText email = (EditText) getActivity().findViewById(R.id.editText1);
                    Boolean allValidField = true;
                    if(email.getText().toString().length() == 0) {
                        email.setError(getActivity().getResources().getString(R.string.required_field));
                        allValidField = false;
                    } else {
                        Editable forgetemail = email.getText();
                        if (!Patterns.EMAIL_ADDRESS.matcher(forgetemail).matches()) {
                            email.setError(getActivity().getResources().getString(R.string.notemail));
                            allValidField = false;
                        }
                    }
                    userTmp = new UserTmp();
                    userTmp.setEmail(email.getText().toString());
                    if (allValidField) {
                        try {
                            if (getActivity() != null && getActivity() instanceof LoginActivity) {
                                ((LoginActivity) getActivity()).showProgress();
                            }
                            serviceClient.requestPassword(userTmp.getEmail(), new Callback<Response>() {
                                @Override
                                public void success(Response body, Response response) {
                                    if (body != null) {
                                        hideProgress();
                                        Toast.makeText(context, context.getString(R.string.instrucctionsmail), Toast.LENGTH_LONG).show();
                                        if (getActivity() != null && getActivity() instanceof LoginActivity) {
                                            LoginFragment fragment = new LoginFragment();
                                            ((LoginActivity) getActivity()).showFragment(fragment, 0);

                                        }
                                    } else {
                                        hideProgress();
                                        Toast.makeText(context, context.getString(R.string.notfound), Toast.LENGTH_LONG).show();
                                    }
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    hideProgress();
                                    if (error.getResponse() != null) {
                                        Toast.makeText(context, error.getResponse().getReason(), Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            Toast.makeText(context, getResources().getString(R.string.tryAgain), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });

    }
    /**
     * Holds editText1 after onActivityCreated; the handlers still look the field up again by id
     * when they run.
     */
    private EditText emailField;

    @Override
    public void onPause() {
        super.onPause();
        try{
            context.unregisterReceiver(receiver);
        } catch (Exception e){
            // receiver was not registered
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears any progress indicator still showing when the fragment returns to the foreground.
        hideProgress();
    }

    final void hideProgress(){
        // Request callbacks can arrive after the fragment is detached, when getActivity() is null;
        // returning early skips the host call.
        if(getActivity()==null){
            return;
        }
        if(getActivity() instanceof LoginActivity){
            ((LoginActivity)getActivity()).hideProgress();
        }
    }
}
