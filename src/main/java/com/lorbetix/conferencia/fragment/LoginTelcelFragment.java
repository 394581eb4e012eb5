/*
 * Runs a phone-number login screen. It builds a Retrofit client over OkHttp with a custom TLS
 * socket factory and a Gson converter. It fills a country spinner from locally stored countries,
 * and asks the server for them when none are stored. Pressing the keyboard's done/enter key in the
 * password field and tapping the save view both run the same flow. validateFields checks the
 * inputs and copies them into tempUser, the progress indicator is shown and the keyboard hidden,
 * and logintelcel is called. A non-null response saves tempUser and shows ConfirmFragment, while
 * the other callback paths call refreshLoginActivity to hide the host's progress indicator.
 */
package com.lorbetix.conferencia.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lorbetix.conferencia.LoginActivity;
import com.lorbetix.conferencia.R;
import com.lorbetix.conferencia.adapter.CountryAdapter;
import com.lorbetix.conferencia.broadcast.HandlerService;
import com.lorbetix.conferencia.db.AccessData;
import com.lorbetix.conferencia.db.IServiceClient;
import com.lorbetix.conferencia.model.Country;
import com.lorbetix.conferencia.model.UserTmp;
import com.lorbetix.conferencia.tools.RetrofitError.RetrofitHandlerError;
import com.lorbetix.conferencia.tools.TLSSocketFactory;
import com.squareup.okhttp.OkHttpClient;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import retrofit.Callback;
import retrofit.ErrorHandler;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class LoginTelcelFragment extends BaseFragment {

    /**
     * The view with id addContactSave, which acts as the login button; its click listener is set
     * in onActivityCreated.
     */
    protected TextView saveContactButton;
    public Context activityContext;
    final private int apiUrlResId = R.string.APIURL;
    private IServiceClient serviceClient;
    /**
     * Only referenced in onPause, where unregistering it is wrapped so that any exception is
     * swallowed instead of crashing the pause.
     */
    BroadcastReceiver smsReceiver;
    private RestAdapter restAdapter;
    private EditText phoneNumberInput;
    private EditText passwordInput;
    private Spinner countrySpinner;
    /**
     * Read from AccessData when the fragment is constructed; validateFields creates a fresh
     * UserTmp if this is null, then overwrites its login fields.
     */
    UserTmp tempUser = AccessData.getUserTmp();

    /**
     * Static, so the value is shared by every instance of this fragment; smsTimeoutTask reads it
     * to decide whether to report a missing SMS.
     */
    static Boolean smsVerified = Boolean.FALSE;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.login_telcelcard, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Kept so the network callbacks and toasts can reach a context; the password listener and
        // save button use it.
        activityContext = getActivity();
        // Only fields marked with Gson's @Expose annotation are converted in either direction.
        final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

        OkHttpClient okClient = new OkHttpClient();

        // If building the TLS factory throws, the stack trace is printed and the client keeps
        // OkHttp's default socket factory.
        try {
            okClient.setSslSocketFactory(new TLSSocketFactory());
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // The handler receives the activity's root content view, so it has a place to show error
        // messages for failed requests.
        final ErrorHandler customError = new RetrofitHandlerError(getActivity(),
                getActivity().findViewById(android.R.id.content));

        restAdapter = new RestAdapter.Builder()
                .setConverter(new GsonConverter(gson))
                .setClient(new OkClient(okClient))
                .setErrorHandler(customError)
                .setEndpoint(new HandlerService(activityContext).getApiUrl()).build();

        serviceClient = restAdapter.create(IServiceClient.class);

        // The spinner is filled first from whatever countries are stored, even an empty list, so
        // validateFields always has a spinner to read.
        this.loadCountries();
        // The country request is sent only when nothing is stored yet; the callback gets a
        // reference to this fragment.
        if (AccessData.getActiveCountries().size() == 0) {
            CountriesCallback countriesCallback = new CountriesCallback();
            countriesCallback.telcelFragment = this;
            serviceClient.CountriesAsyn(countriesCallback);
        }

        phoneNumberInput = (EditText) getActivity()
                .findViewById(R.id.editTextNumber);

        passwordInput = (EditText) getActivity()
                .findViewById(R.id.editText2);

        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL with ACTION_DOWN covers a hardware Enter key press, and IME_ACTION_DONE
                // covers the soft keyboard's done key.
                if ((actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) ||
                        (actionId == EditorInfo.IME_ACTION_DONE)) {

                    // validateFields both checks the inputs and writes them into tempUser, so it
                    // must run before logintelcel reads the phone and password from tempUser.
                    if (validateFields()) {
                        try {
                            if (getActivity() != null && getActivity() instanceof LoginActivity) {
                                ((LoginActivity) getActivity()).showProgress();
                            }
                            View view = getActivity().getCurrentFocus();
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            // Sends the "+"-prefixed phone number, the password and the literal 1;
                            // the answer arrives on the callback below.
                            serviceClient.logintelcel(tempUser.getPhoneNumber(), tempUser.getPassword(), 1, new Callback<Response>() {
                                @Override
                                public void success(Response body, Response response) {
                                    // Any non-null body counts as a successful login; a null body
                                    // hides the progress indicator and asks the user to try again.
                                    if (body != null){
                                        // tempUser is persisted before the screen changes, so the
                                        // confirmation step can read it.
                                        tempUser.save();

                                        if (getActivity() != null && getActivity() instanceof LoginActivity) {
                                            ConfirmFragment confirmFragment = new ConfirmFragment();
                                            ((LoginActivity)getActivity()).showFragment(confirmFragment,0);
                                        }
                                    }else{

                                        refreshLoginActivity();
                                        Toast.makeText(activityContext, activityContext.getString(R.string.tryAgain), Toast.LENGTH_LONG).show();

                                    }
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    // A network failure has no response, so no body to show; the
                                    // error handler has shown its message.
                                    if (error.getResponse() != null) {
                                        // Shows the server's error body converted to a String
                                        // through the Gson converter.
                                        Toast.makeText(activityContext, error.getBodyAs(String.class).toString(), Toast.LENGTH_LONG).show();
                                    }
                                    refreshLoginActivity();
                                }
                            });
                        }catch (Exception ex){

                        }
                    }
                }
                // Returns true for every editor action, so the password field consumes all of
                // them, including ones that start no login.
                return true;
            }
        });

        // These optional views are null-checked, so the layout can leave out the back-to-register
        // link, the forgot-password link or the help button.
        TextView backRegisterView = (TextView)  getActivity().findViewById(R.id.backRegister);
        if (backRegisterView != null) {
            backRegisterView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getActivity() != null && getActivity() instanceof LoginActivity) {
                        UserFragment userFragment = new UserFragment();
                        ((LoginActivity) getActivity()).showFragment(userFragment,0);
                    }
                }
            });
        }

        TextView forgetPassView = (TextView)  getActivity().findViewById(R.id.forgetPass);
        if (forgetPassView != null) {
            forgetPassView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getActivity() != null && getActivity() instanceof LoginActivity) {
                        ForgetPassFragment forgetPassFragment = new ForgetPassFragment();
                        ((LoginActivity) getActivity()).showFragment(forgetPassFragment,0);
                    }
                }
            });
        }

        View help = getActivity().findViewById(R.id.help_button);
        if (help != null) {
            help.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getActivity() != null && getActivity() instanceof LoginActivity) {
                        ((LoginActivity)getActivity()).showHelpOptions();
                    }
                }
            });
        }

        // Runs the same validate, show progress, hide keyboard and logintelcel flow as the
        // password field's done key.
        saveContactButton = (TextView)getActivity().findViewById(R.id.addContactSave);
        saveContactButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (v.getId() == R.id.addContactSave) {

                    if(validateFields()){

                        try {
                            if (getActivity() != null && getActivity() instanceof LoginActivity) {
                                ((LoginActivity) getActivity()).showProgress();
                            }
                            View view = getActivity().getCurrentFocus();
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            serviceClient.logintelcel(tempUser.getPhoneNumber(), tempUser.getPassword(), 1, new Callback<Response>() {
                                @Override
                                public void success(Response body, Response response) {
                                    if (body != null){
                                        tempUser.save();

                                        if (getActivity() != null && getActivity() instanceof LoginActivity) {
                                            ConfirmFragment confirmFragment = new ConfirmFragment();
                                            ((LoginActivity)getActivity()).showFragment(confirmFragment,0);
                                        }
                                    }else{

                                        refreshLoginActivity();
                                        Toast.makeText(activityContext, activityContext.getString(R.string.tryAgain), Toast.LENGTH_LONG).show();

                                    }
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    if (error.getResponse() != null) {
                                        Toast.makeText(activityContext, error.getBodyAs(String.class).toString(), Toast.LENGTH_LONG).show();
                                    }
                                    refreshLoginActivity();
                                }
                            });
                        }catch (Exception ex){

                        }
                    }

                }

            }
        });
    }

    /**
     * Returns true only when phone and password are non-empty and a country is selected. All three
     * checks run, so several errors can show at once. On success, tempUser is filled: for an input
     * of 5512345678 the stored phone becomes +5512345678, together with the selected country's id,
     * the password, the value 1 for setSo and the app version.
     */
    private boolean validateFields(){
        boolean fieldsOk = true;
        EditText phoneField = (EditText)getActivity().findViewById(R.id.editTextNumber);
        EditText pass = (EditText)getActivity().findViewById(R.id.editText2);

        // Each empty field gets an inline error on the field itself instead of a toast.
        if (phoneField.getText().toString().length()==0) {
            phoneField.setError( getActivity().getResources().getString(R.string.required_field));
            fieldsOk = false;
        }

        if (pass.getText().toString().length() == 0) {
            pass.setError(getActivity().getResources().getString(R.string.required_field));
            fieldsOk = false;
        }

        // With no country stored (their download failed) the spinner has no selected item.
        if (countrySpinner.getSelectedItem() == null) {
            Toast.makeText(activityContext, activityContext.getString(R.string.tryAgain), Toast.LENGTH_LONG).show();
            fieldsOk = false;
        }

        if(fieldsOk) {
            if (tempUser == null) {
                tempUser = new UserTmp();
            }

            // Used when the package version lookup throws.
            String version = "Android/NA";

            try {
                version = activityContext.getPackageManager().getPackageInfo(activityContext.getPackageName(), 0).versionName;
            } catch (Exception ex) {
                // ignore - default version is used
            }

            tempUser.setPhoneNumber("+" + phoneField.getText().toString());
            tempUser.setIDCountry(((Country) countrySpinner.getSelectedItem()).idcountry);
            tempUser.setPassword(pass.getText().toString());
            tempUser.setSo(1);
            tempUser.setVersion(version);
        }

        return fieldsOk;
    }

    /**
     * When run, it does nothing if smsVerified is true. Otherwise it shows the checksms message
     * and hides the progress indicator.
     */
    final Runnable smsTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (!LoginTelcelFragment.smsVerified) {
                Toast.makeText(activityContext,
                        getResources().getString(R.string.checksms),
                        Toast.LENGTH_SHORT).show();
                refreshLoginActivity();
            }
        }
    };

    /**
     * Binds the stored active countries to the spinner, then preselects the country matching the
     * SIM's ISO code. For example, a SIM code of "mx" becomes "MX" and is looked up with
     * AccessData.getCountryByShortDescription.
     */
    final void loadCountries(){

        List<Country> countries = AccessData.getActiveCountries();
        final CountryAdapter countriesAdapter = new CountryAdapter(getActivity(),
                R.layout.spinner_item, countries);

        countriesAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        countrySpinner = (Spinner) getActivity().findViewById(R.id.spinnerCountry);
        countrySpinner.setAdapter(countriesAdapter);

        TelephonyManager tm = (TelephonyManager)activityContext.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM's country code is uppercased before the lookup.
        String countryCode = tm.getSimCountryIso().toUpperCase();

        countrySpinner.setSelection(countriesAdapter.getPosition(
                AccessData.getCountryByShortDescription(countryCode))
        );
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Any exception from unregistering is caught and ignored, so onPause always completes.
            activityContext.unregisterReceiver(smsReceiver);
        }catch (Exception ex){

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides any progress indicator still showing when the screen becomes visible again.
        refreshLoginActivity();
    }

    /**
     * Network callbacks can arrive after the fragment has left its activity, so a null activity
     * returns early. The progress indicator is hidden only when the host is a LoginActivity.
     */
    final void refreshLoginActivity(){
        if (getActivity() == null) {
            return;

        }if (getActivity() instanceof LoginActivity) {
            ((LoginActivity)getActivity()).hideProgress();
        }
    }

    @Override
    public final int getTitleResId() {

        // The title shown for this screen is the app name.
        return R.string.app_name;
    }

}
