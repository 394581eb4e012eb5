/*
 * Runs the sign-in form of LoginActivity, where the user enters email, password, country and phone
 * number. A submit comes either from the Enter key on the password field or from the save button.
 * Each submit validates every field, copies the values into pendingUser and sends a login request.
 * onActivityCreated builds the Retrofit client over a TLS socket factory, fills the country
 * spinner from the local store, downloads countries when none are stored, and wires both submit
 * paths. A non-null reply saves pendingUser and moves on to ConfirmFragment; other outcomes hide
 * the progress indicator through updateLoginScreen.
 */
package com.lorbetix.conferencia.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lorbetix.conferencia.LoginActivity;
import com.lorbetix.conferencia.R;
import com.lorbetix.conferencia.adapter.CountryAdapter;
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
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class ConfigFragment extends BaseFragment {
    public Context context;
    protected TextView saveButton;
    BroadcastReceiver smsReceiver;
    private EditText emailField;
    private EditText passwordField;
    private Spinner countrySpinner;

    private EditText phoneNumberField;
    private final int apiUrlResId = R.string.APIURL;
    private IServiceClient serviceClient;
    private RestAdapter restAdapter;
    /**
     * Created on the first valid submit and reused afterwards, with each submit overwriting its
     * fields.
     */
    UserTmp pendingUser;
    private DrawerLayout drawerLayout;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Static, so every instance shares this flag; smsCheckTask reads it.
     */
    static Boolean codeVerified = false;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        return inflater.inflate(R.layout.confirm_email_content, container, false);
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();

        // Only fields marked @Expose are serialized or read.
        final Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create();

        OkHttpClient client = new OkHttpClient();

        // If the TLS factory cannot be built, the error is printed and the client keeps its
        // default socket factory.
        try {
            client.setSslSocketFactory(new TLSSocketFactory());
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // The endpoint is the APIURL string resource, and the error handler is given the
        // activity's content view.
        restAdapter = new RestAdapter.Builder()
                .setConverter(new GsonConverter(gson))
                .setClient(new OkClient(client))
                .setErrorHandler(new RetrofitHandlerError(getActivity(), getActivity().findViewById(android.R.id.content)))
                .setEndpoint(getString(R.string.APIURL))
                .build();
        serviceClient = restAdapter.create(IServiceClient.class);
        // These views are found through the activity, not through this fragment's own view.
        coordinatorLayout = (CoordinatorLayout) getActivity().findViewById(R.id.coordinator_layout);
        drawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
        // The drawer layout behind the form gets a white background.
        drawerLayout.setBackgroundColor(getResources().getColor(R.color.white));

        // The spinner is filled from locally stored countries; an empty list leaves no selected
        // item, and the submit paths then send nothing.
        loadCountries();
        // The download starts only when the store is empty. CountriesCallback then saves what
        // arrives and calls loadCountries again to refill the spinner.
        if (AccessData.getActiveCountries().size() == 0) {
            CountriesCallback countriesCallback = new CountriesCallback();
            countriesCallback.fragment = this;
            serviceClient.CountriesAsyn(countriesCallback);
        }

        // Both submit handlers below find the views again by id and use those locals instead of
        // these fields.
        emailField = (EditText) getActivity().findViewById(R.id.editText1);
        phoneNumberField = (EditText) getActivity().findViewById(R.id.editTextNumber);


        passwordField = (EditText) getActivity().findViewById(R.id.editText2);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only an Enter key press (IME_NULL with ACTION_DOWN) submits; the matching key-up
                // and other editor actions fall through.
                if ((actionId == EditorInfo.IME_NULL) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    boolean keyOK = true;
                    EditText phoneNumber = (EditText) getActivity().findViewById(R.id.editTextNumber);
                    EditText emailField = (EditText) getActivity().findViewById(R.id.editText1);
                    EditText passwordField = (EditText) getActivity().findViewById(R.id.editText2);
                    Spinner countrySpinner = (Spinner) getActivity().findViewById(R.id.spinnerCountry);

                    // Every check runs and sets its own error, so all empty or invalid fields are
                    // flagged in one submit; keyOK only records whether any check failed.
                    if (phoneNumber.getText().toString().length() == 0) {
                        phoneNumber.setError(getActivity().getResources().getString(R.string.required_field));
                        keyOK = false;
                    }
                    if (passwordField.getText().toString().length() == 0) {
                        passwordField.setError(getActivity().getResources().getString(R.string.required_field));
                        keyOK = false;
                    }
                    if (emailField.getText().toString().length() == 0) {
                        emailField.setError(getActivity().getResources().getString(R.string.required_field));
                        keyOK = false;
                    } else {
                        CharSequence emailtxt = emailField.getText();
                        // The pattern runs only on non-empty text, so an empty email shows the
                        // required-field error and not the format error.
                        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(emailtxt).matches()) {
                            emailField.setError(getActivity().getResources().getString(R.string.notemail));
                            keyOK = false;
                        }
                    }
                    // With no country stored (their download failed) the spinner has no selected
                    // item.
                    if (countrySpinner.getSelectedItem() == null) {
                        // Of all the checks, only the country one is reported by a toast rather
                        // than a field error.
                        Toast.makeText(context, getActivity().getResources().getString(R.string.tryAgain), Toast.LENGTH_LONG).show();
                        keyOK = false;
                    }
                    if (keyOK) {
                        if (pendingUser == null)
                            pendingUser = new UserTmp();

                        pendingUser.setEmail(emailField.getText().toString());
                        // The phone number stored is the country's area code followed by the typed
                        // digits, so area code 52 and 5512345678 give 525512345678.
                        pendingUser.setPhoneNumber(((Country)countrySpinner.getSelectedItem()).areaCode.toString() + phoneNumber.getText().toString());
                        pendingUser.setIDCountry(((Country)countrySpinner.getSelectedItem()).idcountry);
                        pendingUser.setPassword(passwordField.getText().toString());
                    }

                    if (keyOK) {
                        // Any exception thrown while showing progress or starting the request is
                        // caught and dropped.
                        try {
                            // The progress indicator is shown, and later hidden, only when the
                            // host is LoginActivity.
                            if ((getActivity() != null) && (getActivity() instanceof LoginActivity)) {
                                ((LoginActivity) getActivity()).showProgress();
                            }

                            // The call is asynchronous, and the fragment may be detached by the
                            // time the callback runs, so the callback checks getActivity before
                            // using it.
                            serviceClient.login(pendingUser.getPhoneNumber(), pendingUser.getEmail(), pendingUser.getPassword(), 1, pendingUser.getVersion(),
                                    new Callback<String>() {
                                        @Override
                                        public void success(String mssg, Response response) {
                                            // Any non-null reply counts as success: pendingUser is
                                            // saved locally and ConfirmFragment is shown.
                                            if (mssg != null) {
                                                pendingUser.save();

                                                if ((getActivity() != null) && (getActivity() instanceof LoginActivity)) {
                                                    ConfirmFragment nextFragment = new ConfirmFragment();
                                                    ((LoginActivity) getActivity()).showFragment(nextFragment, 0);
                                                }
                                            } else {
                                                updateLoginScreen();
                                                Toast.makeText(context,
                                                        mssg, Toast.LENGTH_LONG).show();
                                            }
                                        }

                                        @Override
                                        public void failure(RetrofitError error) {
                                            // A failed request only hides the progress indicator.
                                            updateLoginScreen();
                                        }
                                    });
                        } catch (Exception e) {
                        }
                    }
                }
                // Returning true marks every editor action as handled, whether or not it
                // submitted.
                return true;
            }
        });

        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        fab.setVisibility(View.GONE);

        saveButton = (TextView) getActivity().findViewById(R.id.addContactSave);
        // Repeats the Enter-key handler's validation and login step for step, so a change to one
        // submit path has to be made in the other too.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean keyOK = true;
                // This is always true for the save button the listener is attached to.
                if (v.getId() == R.id.addContactSave) {
                    EditText phoneNumber = (EditText) getActivity().findViewById(R.id.editTextNumber);
                    EditText emailField = (EditText) getActivity().findViewById(R.id.editText1);
                    EditText passwordField = (EditText) getActivity().findViewById(R.id.editText2);
                    Spinner countrySpinner = (Spinner) getActivity().findViewById(R.id.spinnerCountry);

                    if (phoneNumber.getText().toString().length() == 0) {
                        phoneNumber.setError(getActivity().getResources().getString(R.string.required_field));
                        keyOK = false;
                    }
                    if (passwordField.getText().toString().length() == 0) {
                        passwordField.setError(getActivity().getResources().getString(R.string.required_field));
                        keyOK = false;
                    }
                    if (emailField.getText().toString().length() == 0) {
                        emailField.setError(getActivity().getResources().getString(R.string.required_field));
                        keyOK = false;
                    } else {
                        CharSequence emailtxt = emailField.getText();
                        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(emailtxt).matches()) {
                            emailField.setError(getActivity().getResources().getString(R.string.notemail));
                            keyOK = false;
                        }
                    }
                    if (countrySpinner.getSelectedItem() == null) {
                        Toast.makeText(context, getActivity().getResources().getString(R.string.tryAgain), Toast.LENGTH_LONG).show();
                        keyOK = false;
                    }
                    if (keyOK) {

                        if (pendingUser == null)
                            pendingUser = new UserTmp();

                        pendingUser.setEmail(emailField.getText().toString());
                        pendingUser.setPhoneNumber(((Country)countrySpinner.getSelectedItem()).areaCode.toString() + phoneNumber.getText().toString());
                        pendingUser.setIDCountry(((Country)countrySpinner.getSelectedItem()).idcountry);
                        pendingUser.setPassword(passwordField.getText().toString());
                    }

                    if (keyOK) {
                        try {
                            if ((getActivity() != null) && (getActivity() instanceof LoginActivity)) {
                                ((LoginActivity) getActivity()).showProgress();
                            }

                            serviceClient.login(pendingUser.getPhoneNumber(), pendingUser.getEmail(), pendingUser.getPassword(), 1, pendingUser.getVersion(),
                                    new Callback<String>() {
                                        @Override
                                        public void success(String mssg, Response response) {
                                            if (mssg != null) {
                                                pendingUser.save();

                                                if ((getActivity() != null) && (getActivity() instanceof LoginActivity)) {
                                                    ConfirmFragment nextFragment = new ConfirmFragment();
                                                    ((LoginActivity) getActivity()).showFragment(nextFragment, 0);
                                                }
                                            } else {
                                                updateLoginScreen();
                                                Toast.makeText(context,
                                                        mssg, Toast.LENGTH_LONG).show();
                                            }
                                        }

                                        @Override
                                        public void failure(RetrofitError error) {
                                            updateLoginScreen();
                                        }
                                    });
                        } catch (Exception e) {
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds a new CountryAdapter over the stored active countries and sets it on the spinner,
     * keeping the spinner in countrySpinner. It runs from onActivityCreated and again from
     * CountriesCallback after a download, and each run replaces the adapter.
     */
    final void loadCountries() {
        final List<Country> countries = AccessData.getActiveCountries();

        CountryAdapter countryAdapter = new CountryAdapter(getActivity(), R.layout.spinner_item, countries);
        countryAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        countrySpinner = (Spinner) getActivity().findViewById(R.id.spinnerCountry);
        countrySpinner.setAdapter(countryAdapter);

        AccessData.getActiveCountries();

    }

    /**
     * When run before any code has been verified, it reminds the user to check their SMS and hides
     * the progress indicator; once codeVerified is true it does nothing.
     */
    final Runnable smsCheckTask = new Runnable() {
        public void run() {
            if (!codeVerified) {
                Toast.makeText(context,
                        getResources().getString(R.string.checksms), Toast.LENGTH_SHORT).show();
                updateLoginScreen();
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        try {
            // unregisterReceiver throws when the receiver is null or not registered; the catch
            // ignores that so pausing carries on.
            context.unregisterReceiver(smsReceiver);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hides any progress indicator still showing when the screen comes back.
        updateLoginScreen();
    }

    final void updateLoginScreen(){
        // A detached fragment, such as one whose login reply arrives after it has left the screen,
        // returns here without doing anything.
        if (getActivity() == null) return;
        if ((getActivity() instanceof LoginActivity)) {
            ((LoginActivity) getActivity()).hideProgress();
        }
    }

    @Override
    public final int getTitleResId() {
        return R.string.app_name;
    }
}
