/*
 * Collects registration details (name, email, phone and password), validates them and sends them
 * to the server as a pending user. On startup it builds a Retrofit adapter over an OkHttp client
 * with a TLSSocketFactory, and fetches the country list if none is stored locally. It also wires
 * the form's listeners and refills the fields from any pending user saved earlier. Submitting
 * through the save button or the Done key on the confirm field runs submitRegistration:
 * validateForm writes the cleaned values into pendingUser, then createUserTmpTelcel is called with
 * CreateUserTmpCallback. That callback drives the progress indicator, the save button and the move
 * to RegisterFragment through this class's package-private members.
 */
package com.lorbetix.conferencia.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.lorbetix.conferencia.LoginActivity;
import com.lorbetix.conferencia.R;
import com.lorbetix.conferencia.broadcast.HandlerService;
import com.lorbetix.conferencia.db.AccessData;
import com.lorbetix.conferencia.db.IServiceClient;
import com.lorbetix.conferencia.helper.FunctionHelper;
import com.lorbetix.conferencia.model.Country;
import com.lorbetix.conferencia.model.UserTmp;
import com.lorbetix.conferencia.tools.RetrofitError.RetrofitHandlerErrorLogin;
import com.lorbetix.conferencia.tools.TLSSocketFactory;
import com.squareup.okhttp.OkHttpClient;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class UserFragment extends BaseFragment {
    private final int apiUrlRes = R.string.APIURL;
    public Context context;

    @Override
    public final int getTitleResId() {
        return R.string.app_name;
    }

    private EditText phoneInput;
    //Variables Buttons save
    protected TextView saveButton;
    private EditText passwordInput;
    private EditText confirmPasswordInput;
    /**
     * Read once when the fragment object is constructed, so it may be null. validateForm creates
     * one when needed, and CreateUserTmpCallback saves it after the server accepts it.
     */
    UserTmp pendingUser = AccessData.getUserTmp();
    BroadcastReceiver receiver;

    RestAdapter restAdapter;
    IServiceClient serviceClient;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.register_form_content, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();

        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        OkHttpClient client = new OkHttpClient();
        try {
            // If the TLS factory cannot be built, the exceptions are only printed and the client
            // keeps its default socket factory.
            client.setSslSocketFactory(new TLSSocketFactory());
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Uses the login-specific error handler, given the activity and its content view; the base
        // URL comes from HandlerService and stays fixed for this adapter.
        restAdapter = new RestAdapter.Builder()
                .setConverter(new GsonConverter(gson))
                .setClient(new OkClient(client))
                .setErrorHandler(new RetrofitHandlerErrorLogin(
                        getActivity(), getActivity().findViewById(android.R.id.content)))
                .setEndpoint(new HandlerService(context).getApiUrl()).build();
        serviceClient = restAdapter.create(IServiceClient.class);
        // Countries are downloaded only when no active ones are stored, and each one is saved as
        // it arrives. A failed download is ignored, so the check runs again the next time the
        // activity is created.
        if (AccessData.getActiveCountries().size() == 0) {
            serviceClient.CountriesAsyn(new Callback<List<Country>>() {
                @Override
                public void success(List<Country> countries, Response response) {
                    for (Country country : countries) {
                        country.save();
                    }
                }

                @Override
                public void failure(RetrofitError error) {

                }
            });
        }
        TextView backToLoginTextButton = (TextView) getActivity().findViewById(R.id.backRegisterLogin);

        backToLoginTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoginFragment();
            }
        });

        //Enable Register Button
        saveButton = (TextView) getActivity().findViewById(R.id.registerSave);
        // Re-enabled whenever the form is set up, because submitRegistration disables it while a
        // request is pending.
        saveButton.setEnabled(true);
        passwordInput = (EditText) getActivity().findViewById(R.id.editText4);
        phoneInput = (EditText) getActivity().findViewById(R.id.editTextNumber);

        confirmPasswordInput = (EditText) getActivity().findViewById(R.id.editText5);
        confirmPasswordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // actionId is compared first, so event, which the Done action can leave null, is
                // read only for IME_NULL. Returning true consumes every editor action.
                if ((actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN)
                        || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    submitRegistration();
                }
                return true;
            }
        });
        confirmPasswordInput.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                // Runs after each edit of the confirmation field and flags it whenever its text
                // differs from the password field.
                if (!confirmPasswordInput.getText().toString().equals(passwordInput.getText().toString())) {
                    confirmPasswordInput.setError(getActivity().getResources().getString(R.string.nomatch));
                }
            }
        });
        passwordInput.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }


            public void afterTextChanged(Editable s) {
                // Checks the password format on every keystroke, setting or clearing its error
                // immediately.
                checkPasswordValidity();

            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //On Click Event For Register Button
                if (v.getId() == R.id.registerSave) {
                    submitRegistration();
                }
            }
        });

        //Help button
        View helpButton = getActivity().findViewById(R.id.help_buttonRegister);
        if (helpButton != null) {
            helpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHelp();
                }
            });
        }
        // Refills the form from a pending user left by an earlier attempt.
        if (pendingUser != null) {
            EditText nameInput = (EditText) getActivity().findViewById(R.id.editText1);
            EditText emailInput = (EditText) getActivity().findViewById(R.id.editText3);
            if (pendingUser != null) {
                Country newCountry = AccessData.getCountryById(pendingUser.getIDCountry());
                if (pendingUser.getUserName() != null)
                    nameInput.setText(pendingUser.getUserName());
                if (pendingUser.getEmail() != null)
                    emailInput.setText(pendingUser.getEmail());
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                try {
                    // The stored number is parsed with the device locale's country as its default
                    // region, and "+" plus the country code is stripped. For example,
                    // "+525512345678" parses with country code 52 and becomes "5512345678". A
                    // parse failure leaves the number unchanged.
                    Phonenumber.PhoneNumber phone = phoneUtil.parse(pendingUser.getPhoneNumber(), context.getResources().getConfiguration().locale.getCountry());
                    pendingUser.setPhoneNumber(pendingUser.getPhoneNumber().replace("+" + phone.getCountryCode(), ""));
                } catch (NumberParseException e) {

                }
                // The first areaCode.length() - 1 characters are then dropped; with a
                // three-character areaCode, the first two go. newCountry must exist for the
                // pending user's country id.
                if (pendingUser.getPhoneNumber() != null)
                    phoneInput.setText(pendingUser.getPhoneNumber().substring(newCountry.areaCode.length() - 1));
            }
        }

    }


    /**
     * Checks every field without stopping at the first failure, so each invalid field gets its own
     * error. Only when all checks pass does it write the cleaned values into pendingUser. A later
     * setError on the same field replaces an earlier one, so an empty phone ends up showing the
     * ten-digit message and an empty password the format message.
     */
    private boolean validateForm() {
        boolean isValid = true;
        phoneInput = (EditText) getActivity().findViewById(R.id.editTextNumber);
        EditText nameInput = (EditText) getActivity().findViewById(R.id.editText1);
        EditText emailInput = (EditText) getActivity().findViewById(R.id.editText3);
        if (phoneInput.getText().toString().length() == 0) {
            phoneInput.setError(getActivity().getResources().getString(R.string.required_field));
            isValid = false;
        }
        // Length counts every character typed, so a ten-character entry with spaces or dashes
        // passes this check and is judged by the parser below.
        if (phoneInput.getText().toString().length() < 10) {
            phoneInput.setError(getActivity().getResources().getString(R.string.tendigits));
            isValid = false;
        }
        if (nameInput.getText().toString().length() == 0) {
            nameInput.setError(getActivity().getResources().getString(R.string.required_field));
            isValid = false;
        }
        if (passwordInput.getText().toString().length() == 0) {
            passwordInput.setError(getActivity().getResources().getString(R.string.required_field));
            isValid = false;
        }
        if (!confirmPasswordInput.getText().toString().equals(passwordInput.getText().toString())) {
            confirmPasswordInput.setError(getActivity().getResources().getString(R.string.nomatch));
            isValid = false;
        }
        String password = passwordInput.getText().toString();
        // The password must be 6 to 11 word characters (letters, digits or underscore) with at
        // least one digit and one letter. "abc123" passes; "abcdef" (no digit) and "abc 123"
        // (space) fail.
        Pattern pattern = Pattern.compile("(?=.*\\d)(?=.*[a-zA-Z])\\w{6,11}");
        Matcher matcher = pattern.matcher(password);
        if (!matcher.matches()) {
            passwordInput.setError(getActivity().getResources().getString(R.string.pass_validation));
            isValid = false;
        }
        if (emailInput.getText().toString().length() == 0) {
            emailInput.setError(getActivity().getResources().getString(R.string.required_field));
            isValid = false;
        } else {
            Editable email = emailInput.getText();
            // Patterns.EMAIL_ADDRESS must match the whole text, not just part of it.
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                emailInput.setError(getActivity().getResources().getString(R.string.notemail));
                isValid = false;
            }

        }
        String phone = phoneInput.getText().toString();
        String e164Number = "";
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            // Parsed with "MX" as the default region, so a ten-digit national number such as
            // "5512345678" formats to "+525512345678" in E.164. isPossibleNumber checks only the
            // length pattern, not whether the number is assigned.
            Phonenumber.PhoneNumber number = phoneUtil.parse(phone, "MX");
            if (!phoneUtil.isPossibleNumber(number)) {
                phoneInput.setError(getActivity().getResources().getString(R.string.check_number));
                isValid = false;
            } else
                e164Number = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            // Shorter input already shows the ten-digit message.
            if (phone.length() >= 10) {
                phoneInput.setError(getActivity().getResources().getString(R.string.check_number));
            }
            isValid = false;
        }
        if (isValid) {
            // Created here if none was stored, so submitRegistration can rely on pendingUser being
            // non-null after a valid form.
            if (pendingUser == null)
                pendingUser = new UserTmp();

            // Falls back to "Android/NA" when the package version cannot be read.
            String pkgVersion = "Android/NA";
            try {
                pkgVersion = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (Exception e) {
            }

            // The email is lowercased, the name trimmed and the phone stored in E.164, and the
            // country is looked up by the code "MX".
            pendingUser.setEmail(emailInput.getText().toString().toLowerCase());
            pendingUser.setPhoneNumber(e164Number);
            pendingUser.setPassword(passwordInput.getText().toString());
            pendingUser.setUserName(nameInput.getText().toString().trim());
            pendingUser.setIDCountry(FunctionHelper.getCountryByCode("MX").idcountry);
            pendingUser.setSo(1);
            pendingUser.setVersion(pkgVersion);
            pendingUser.type = true;
        }
        return isValid;

    }


    @Override
    public void onPause() {
        super.onPause();
        try {
            // The catch absorbs the IllegalArgumentException that unregisterReceiver throws when
            // receiver is not registered.
            context.unregisterReceiver(receiver);
        } catch (Exception ignore) {

        }
    }

    /**
     * Does nothing unless hosted by LoginActivity. It is paired with hideLoginProgress, which
     * CreateUserTmpCallback calls on both outcomes.
     */
    private void showLoginProgress() {
        if (getActivity() == null)
            return;
        if (getActivity() instanceof LoginActivity) {
            ((LoginActivity) getActivity()).showProgress();
        }
    }

    private void showLoginFragment() {
        if (getActivity() != null)
            if (getActivity() instanceof LoginActivity) {
                LoginFragment f = new LoginFragment();
                ((LoginActivity) getActivity()).showFragment(f, 1);
            }
    }
    /**
     * Uses the same pattern as validateForm. The error is cleared as soon as the text matches, so
     * the message disappears the moment the password becomes valid.
     */
    private void checkPasswordValidity() {
        String password = passwordInput.getText().toString();
        Pattern pattern = Pattern.compile("(?=.*\\d)(?=.*[a-zA-Z])\\w{6,11}");
        Matcher matcher = pattern.matcher(password);
        if(!matcher.matches())
            passwordInput.setError(getActivity().getResources().getString(R.string.pass_validation));

        else
            passwordInput.setError(null);
    }

    private void showHelp() {
        if (getActivity() != null)
            if (getActivity() instanceof LoginActivity) {
                ((LoginActivity) getActivity()).showHelpOptions();
            }
    }

    /**
     * Package-private so CreateUserTmpCallback can reach it; it acts only with a LoginActivity
     * host.
     */
    void hideLoginProgress() {
        if (getActivity() != null)
            if (getActivity() instanceof LoginActivity) {
                ((LoginActivity) getActivity()).hideProgress();
            }
    }

    /**
     * Called by CreateUserTmpCallback after the pending user is saved, and acts only when hosted
     * by LoginActivity.
     */
    void showRegisterFragment() {
        if (getActivity() != null)
            if (getActivity() instanceof LoginActivity) {
                RegisterFragment f = new RegisterFragment();
                ((LoginActivity) getActivity()).showFragmentWithBackStack(f, 0);
            }
    }
    private void submitRegistration() {
        // hide the keyboard, then validate and send the registration
        try {
            View view = this.getActivity().getCurrentFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception ignore) {
        } finally {
            // Validation sits in the finally block so it still runs when hiding the keyboard
            // throws, for example when no view has focus.
            if (validateForm()) {
                showLoginProgress();
                // Stays disabled until CreateUserTmpCallback's failure path re-enables it, which
                // blocks duplicate submissions while the request is pending.
                saveButton.setEnabled(false);
                // Sends the values validateForm has just stored. The callback receives this
                // fragment so it can reach pendingUser, saveButton and the progress and navigation
                // methods.
                serviceClient.createUserTmpTelcel(pendingUser.getPhoneNumber(),
                        pendingUser.getEmail(),
                        pendingUser.getPassword(),
                        pendingUser.getUserName(),
                        "1",
                        pendingUser.getVersion(), new CreateUserTmpCallback(this));
            }


        }
    }
}
