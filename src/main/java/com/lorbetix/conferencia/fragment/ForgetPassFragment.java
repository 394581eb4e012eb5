/*
 * Lets a user ask for a password reset by phone number. The typed number is checked and normalised
 * to E.164 with libphonenumber. It is then sent through a Retrofit service that runs on an OkHttp
 * client with a custom TLS socket factory. The request can start from the keyboard's enter or done
 * action, or from a tap on the recover-pass view. Both paths run the same steps: validate, show
 * the host's progress, hide the keyboard, then call the service. A non-null reply shows the SMS
 * instructions and swaps in a new LoginFragment, a null reply shows the check-SMS message, and a
 * failure only clears progress.
 */
package com.lorbetix.conferencia.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Bundle;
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
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.lorbetix.conferencia.LoginActivity;
import com.lorbetix.conferencia.R;
import com.lorbetix.conferencia.broadcast.HandlerService;
import com.lorbetix.conferencia.db.IServiceClient;
import com.lorbetix.conferencia.helper.FunctionHelper;
import com.lorbetix.conferencia.model.UserTmp;
import com.lorbetix.conferencia.tools.RetrofitError.RetrofitHandlerError;
import com.lorbetix.conferencia.tools.TLSSocketFactory;
import com.squareup.okhttp.OkHttpClient;

import java.lang.reflect.Modifier;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class ForgetPassFragment extends BaseFragment{
    /**
     * Only timeoutTask reads this flag. Being static, it is shared by every instance of the
     * fragment.
     */
    static Boolean responded = false;
    public Context context;
    BroadcastReceiver receiver;
    private RestAdapter restAdapter;
    private final int apiUrlResId = R.string.APIURL;
    protected TextView recoverPassView;
    private IServiceClient serviceClient;
    /**
     * Every validatePhoneNumber call rebuilds this object, and the request reads the phone from it
     * right after validation. So it always carries the number that was just checked.
     */
    private UserTmp userTmp;

    @Override
    public final int getTitleRes() {
        return R.string.app_name;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forget_pass, container, false);
    }

    /**
     * When run while responded is false, it shows the check-SMS toast and clears progress. It
     * calls getResources, so the fragment must still be attached when it runs.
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
        // Kept as a field so request callbacks can show toasts with the host activity even after
        // the fragment has detached.
        context = getActivity();
        // Only fields marked @Expose that are not final, transient or static are mapped. Null
        // values are written out explicitly rather than dropped from request bodies.
        Gson gson = new GsonBuilder()
                .serializeNulls()
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                .excludeFieldsWithoutExposeAnnotation()
                .create();
        OkHttpClient okClient = new OkHttpClient();
        // If the TLS factory cannot be built, the stack trace is printed and the client goes on
        // without it, so setup never stops here.
        try {
            okClient.setSslSocketFactory(new TLSSocketFactory());
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // The endpoint URL comes from HandlerService. The error handler is given the activity and
        // its root content view, and every call on serviceClient goes through this converter,
        // client and error handler.
        restAdapter = new RestAdapter.Builder()
                .setConverter(new GsonConverter(gson))
                .setClient(new OkClient(okClient))
                .setErrorHandler(new RetrofitHandlerError(getActivity(), getActivity().findViewById(android.R.id.content)))
                .setEndpoint(new HandlerService(context).getApiUrl())
                .build();
        serviceClient = restAdapter.create(IServiceClient.class);
        // Views are found through the activity because onActivityCreated runs after onCreateView
        // has attached forget_pass. phoneField and the field read by validatePhoneNumber are the
        // same editText1 view.
        phoneField = (EditText) getActivity().findViewById(R.id.editText1);

        //RecoverPass from keyboard
        phoneField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // && binds tighter than ||. A hardware Enter (IME_NULL) counts only on its
                // key-down event, so one press sends one request. IME_ACTION_DONE counts on its
                // own, and event is not read for it.
                if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN || actionId == EditorInfo.IME_ACTION_DONE) {
                    if (validatePhoneNumber()) {
                        // Exceptions thrown while setting up or queuing the call show the
                        // try-again toast. Network and HTTP errors arrive later in failure
                        // instead.
                        try {
                        if (getActivity() != null && getActivity() instanceof LoginActivity) {
                            ((LoginActivity) getActivity()).showProgress();
                        }
                        FunctionHelper.hideKeyboard(getActivity());
                        // Because userTmp was just rebuilt by validatePhoneNumber, the number sent
                        // is the E.164 form that passed the check, e.g. +525512345678.
                        serviceClient.requestPasswordTelcel(userTmp.getPhoneNumber(), new Callback<Response>() {
                            @Override
                            public void success(Response body, Response response) {
                                // A null body shows the check-SMS message
                                // instead of the instructions.
                                if(body != null){
                                    hideProgress();
                                    Toast.makeText(context, context.getString(R.string.instrucctions_sms), Toast.LENGTH_LONG).show();
                                    if (getActivity() != null && getActivity() instanceof LoginActivity) {
                                        // On success the user is taken back to a freshly created
                                        // LoginFragment.
                                        LoginFragment fragment = new LoginFragment();
                                        ((LoginActivity) getActivity()).showFragment(fragment, 0);

                                    }
                                }else{
                                    hideProgress();
                                    Toast.makeText(context, context.getString(R.string.checksms), Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // This callback shows no message of its own; it only clears the
                                // progress indicator.
                                hideProgress();
                            }
                        });
                        } catch (Exception e){
                            Toast.makeText(context, getResources().getString(R.string.tryAgain), Toast.LENGTH_LONG).show();
                        }
                    }
                }
                // Returning true marks the action handled for every actionId, including ones that
                // sent nothing, so the editor's default action does not run.
                return true;
            }
        });

        //Recover Pass button
        recoverPassView = (TextView) getActivity().findViewById(R.id.recoverPass);
        // Runs the same validate-then-request flow as the editor listener above, started by
        // tapping the recover-pass view.
        recoverPassView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int id = v.getId();
                if (id == R.id.recoverPass) {
                    if (validatePhoneNumber()) {
                        try {
                            if (getActivity() != null && getActivity() instanceof LoginActivity) {
                                ((LoginActivity) getActivity()).showProgress();
                            }
                            FunctionHelper.hideKeyboard(getActivity());
                            serviceClient.requestPasswordTelcel(userTmp.getPhoneNumber(), new Callback<Response>() {
                                @Override
                                public void success(Response body, Response response) {
                                    if (body != null) {
                                        hideProgress();
                                        Toast.makeText(context, context.getString(R.string.instrucctions_sms), Toast.LENGTH_LONG).show();
                                        if (getActivity() != null && getActivity() instanceof LoginActivity) {
                                            LoginFragment fragment = new LoginFragment();
                                            ((LoginActivity) getActivity()).showFragment(fragment, 0);

                                        }
                                    } else {
                                        hideProgress();
                                        Toast.makeText(context, context.getString(R.string.checksms), Toast.LENGTH_LONG).show();
                                    }
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    hideProgress();
                                }
                            });
                        } catch (Exception e){
                            Toast.makeText(context, getResources().getString(R.string.tryAgain), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });
    }
    /**
     * Holds editText1 once onActivityCreated has looked it up; it carries the keyboard action
     * listener.
     */
    private EditText phoneField;

    /**
     * Returns false when the field is empty, cannot be parsed or the number is not possible for
     * its region. It always replaces userTmp, whose phone is the E.164 string when the number is
     * possible and empty otherwise.
     */
    private boolean validatePhoneNumber(){
        boolean isValid = true;
        EditText inputField = (EditText) getActivity().findViewById(R.id.editText1);
        //Required Field
        if(inputField.getText().toString().length() == 0) {
            inputField.setError(getActivity().getResources().getString(R.string.required_field));
            isValid = false;
        }
        //Normalize the phone number to E.164
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String phoneNumber = inputField.getText().toString();
        // Input without a leading + is read as a Mexican national number, while input with a +
        // uses its own country code. For example, 5512345678 parses in region MX and formats to
        // +525512345678.
        String isoCode = "MX"; //Country ISO CODE
        // Stays empty unless the number is possible, so a failed check leaves userTmp with an
        // empty phone.
        String phone = "";
        Phonenumber.PhoneNumber phoneNumberProto;
        try {
            phoneNumberProto = phoneUtil.parse(phoneNumber, isoCode); // set check region
            // isPossibleNumber judges the digit count for the region only; it does not check that
            // the number is in service.
            boolean isPossible = phoneUtil.isPossibleNumber(phoneNumberProto);
            if(!isPossible){
                inputField.setError(getActivity().getResources().getString(R.string.check_number));
                isValid = false;
            }else{
                phone = phoneUtil.format(phoneNumberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
            }
        } catch (NumberParseException e) {
            // unparseable input leaves the phone number empty and fails, with the check-number
            // message unless the field is empty
            if (isValid) {
                inputField.setError(getActivity().getResources().getString(R.string.check_number));
            }
            isValid = false;
        }
        userTmp = new UserTmp();
        userTmp.setPhoneNumber(phone);
        return isValid;

    }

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
        // Clears any progress indicator still showing when the fragment comes back to the
        // foreground.
        hideProgress();
    }

    final void hideProgress(){
        // Request callbacks can arrive after the fragment is detached, when getActivity() is null;
        // returning early avoids touching a missing host.
        if(getActivity()==null){
            return;
        }
        if(getActivity() instanceof LoginActivity){
            ((LoginActivity)getActivity()).hideProgress();
        }
    }
}
