/*
 * Runs a phone-and-password login screen. onActivityCreated builds a Retrofit client over OkHttp
 * with a TLSSocketFactory, looks up views in the host activity, wires their listeners, and fetches
 * countries when none are stored. The password field's Done or Enter action and the submit view
 * both run validateForm, which checks the number with libphonenumber for region MX and fills the
 * shared userTmp. They then send logintelcel and open ConfirmFragment when the body is non-null.
 * onResume hides the host's progress, shows a first-run terms dialog gated by a SharedPreferences
 * flag, and fades the view R.id.mitelcel back in, while typing, editor actions or a tap fade it
 * out again.
 */
package com.lorbetix.conferencia.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.credentials.Credential;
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

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class LoginFragment extends BaseFragment {
    /**
     * Static, so one value is shared by every instance of this fragment; smsTimeoutTask reads it
     * to decide whether to warn.
     */
    static Boolean codeVerified = false;
    public Context context;
    /**
     * When run while codeVerified is still false, it shows the checksms toast and hides the host's
     * progress through refreshActivity. It reads the context field, so it must run after
     * onActivityCreated has set it.
     */
    final Runnable smsTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (!codeVerified){
                Toast.makeText(context, getResources().getString(R.string.checksms), Toast.LENGTH_SHORT).show();
                refreshActivity();
            }
        }
    };
    BroadcastReceiver receiver;
    protected TextView submitView;
    private RestAdapter restAdapter;
    private IServiceClient serviceClient;
    private PhoneNumberUtil phoneUtil;
    private final int apiUrlResId = R.string.APIURL;
    private EditText firstField, phoneField, passwordField;
    /**
     * Read once when the fragment is constructed and may be null; validateForm replaces a null
     * value with a new UserTmp before filling it, and both login calls read its phone and password
     * after that.
     */
    UserTmp userTmp = AccessData.getUserTmp();
    SharedPreferences preferences = null;
    /**
     * Set on any result for request 1233, whatever its result code.
     */
    private boolean credentialRequested = false;
    /**
     * Lets the first text change after fadeInLogo start the fade-out; it is cleared as soon as any
     * fade starts, so later keystrokes don't restart the animation.
     */
    private boolean fadeEnabled = true;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views of this layout are looked up later through getActivity().findViewById in
        // onActivityCreated, by which time the layout is attached to the activity.
        View view = inflater.inflate(R.layout.login_telcel, container, false);
        return view;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult( requestCode, resultCode, data );
        if( requestCode == 1233){
            credentialRequested = true;
            if( resultCode == Activity.RESULT_OK ) {
                // The picked Credential comes back in the data under Credential.EXTRA_KEY, and its
                // id is taken as the phone text.
                Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
                String credPhone = credential.getId();
                try {
                    // The picked id is read as a Mexican number, reduced to its digits, and cut to
                    // at most the ten digits of a national number before it fills the phone field.
                    Phonenumber.PhoneNumber phNumberProto = phoneUtil.parse(credPhone, "MX");
                    String nationalFormat = phoneUtil.format(phNumberProto, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                    //regresa en formato nacional
                    nationalFormat = nationalFormat.replaceAll("[^0-9]+", "");
                    // For example, a national form that reduces to eleven digits keeps only its
                    // first ten, which is the length validateForm demands.
                    nationalFormat = nationalFormat.substring(0, Math.min(10, nationalFormat.length()));
                    phoneField.setText( nationalFormat );
                } catch (NumberParseException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        preferences = context.getSharedPreferences("com.maldonel.conferencia.telcel", Context.MODE_PRIVATE);
         // With excludeFieldsWithoutExposeAnnotation, only fields marked @Expose are written to or
         // read from JSON.
         Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create();
        OkHttpClient client = new OkHttpClient();
        try {
            // serviceClient is created only inside this try, after the TLSSocketFactory has been
            // built and set on the OkHttp client.
            client.setSslSocketFactory(new TLSSocketFactory());
            restAdapter = new RestAdapter.Builder()
                    .setClient(new OkClient(client))
                    .setConverter( new GsonConverter(gson))
                    .setErrorHandler(new RetrofitHandlerErrorLogin(getActivity(), getActivity().findViewById(android.R.id.content)) )
                    .setEndpoint( new HandlerService( context ).getApiUrl() )
                    .build();
            serviceClient = restAdapter.create(IServiceClient.class);
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        firstField = (EditText) getActivity().findViewById(R.id.editText1);
        phoneField = (EditText) getActivity().findViewById(R.id.editTextNumber);
        phoneField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if( termsDialog == null ){
                    }
                }
            }
        });
        phoneField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only the first change after fadeInLogo fades the view: alpha drops to 0 over
                // 5000 ms, and the view is then set to GONE so it no longer takes space.
                if( fadeEnabled ){
                    fadeEnabled = false;
                    final View mitelcelView = getActivity().findViewById(R.id.mitelcel);
                    mitelcelView
                        .animate()
                        .alpha(0f)
                        .setDuration(5000)
                        .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                mitelcelView.setVisibility(View.GONE);
                            }
                        });
                }
            }
        });
        passwordField = (EditText) getActivity().findViewById(R.id.editText2);

        // Every editor action fades the view out and is consumed by returning true; only some
        // actions go on to validate and log in.
        passwordField.setOnEditorActionListener(
            new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                    fadeEnabled = false;
                    final View mitelcelView = getActivity().findViewById(R.id.mitelcel);
                    mitelcelView
                        .animate()
                        .alpha(0f)
                        .setDuration(5000)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mitelcelView.setVisibility(View.GONE);
                            }
                        });
                    // Only hardware Enter (IME_NULL on key-down) or the Done action submits.
                    // Because && binds tighter than ||, the key-event check applies only to
                    // IME_NULL.
                    if (id == EditorInfo.IME_NULL && keyEvent.getAction() == KeyEvent.ACTION_DOWN ||
                            id == EditorInfo.IME_ACTION_DONE) {
                        // validateForm must pass first, because it writes the E164 number and the
                        // password into userTmp, which the request then sends.
                        if( validateForm() ){

                            if( getActivity() != null && getActivity() instanceof LoginActivity) {
                                    ( (LoginActivity) getActivity()).showProgress();
                            }

                        try {
                            // Disabled so a second submit can't start while this request runs;
                            // each callback path that doesn't navigate away enables it again.
                            submitView.setEnabled(false);
                            final View view = getActivity().getCurrentFocus();
                            if( view!=null ){
                                final InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            }
                                   serviceClient.logintelcel(userTmp.getPhoneNumber(), userTmp.getPassword(), 1, new Callback<Response>() {
                                        @Override
                                        public void success(Response body, Response response) {
                                            // A non-null body counts as success: userTmp is saved,
                                            // then ConfirmFragment is shown on the back stack.
                                            if( body != null ){
                                                userTmp.save();
                                                if( getActivity() != null && getActivity() instanceof LoginActivity) {
                                                    ConfirmFragment fr = new ConfirmFragment();
                                                    ((LoginActivity) getActivity()).showFragmentWithBackStack( fr,  0 );
                                                }
                                            }else{
                                                // refreshActivity only hides the host's progress, so
                                                // the form stays as typed for another try.
                                                refreshActivity();
                                                submitView.setEnabled(true);
                                            }
                                        }
                                        @Override
                                        public void failure(RetrofitError error) {
                                            refreshActivity();
                                            submitView.setEnabled(true);
                                            Log.w("proguard", error.toString());
                                        }
                                    });
                        } catch (Exception e) {

                        }
                    }
                    }
                    return true;
                }
            });

        // backRegister, forgetPass and help_button are optional, and each listener is set only
        // when the layout contains that view.
        TextView backRegister = (TextView) getActivity().findViewById(R.id.backRegister);
        if (backRegister != null){
            backRegister.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if( getActivity() != null && getActivity() instanceof LoginActivity) {
                        UserFragment fr = new UserFragment();
                        ((LoginActivity) getActivity()).showFragment( fr, 0 );
                    }
                }
            });
        }
        TextView forgetPass = (TextView) getActivity().findViewById(R.id.forgetPass);
        if (forgetPass != null){
            forgetPass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if( getActivity() != null && getActivity() instanceof LoginActivity) {
                        ForgetPassFragment fr = new ForgetPassFragment();
                        ((LoginActivity) getActivity()).showFragmentWithBackStack( fr, 2 );
                    }
                }
            });
        }
        View helpButton = getActivity().findViewById(R.id.help_button);
        if (helpButton != null) {
            helpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if( getActivity() != null && getActivity() instanceof LoginActivity) {
                        ((LoginActivity) getActivity()).showHelpOptions();
                    }
                }
            });
        }
        // The editor listener above also uses submitView; it can fire only after this method
        // returns, so the field is set by then.
        submitView = (TextView) getActivity().findViewById(R.id.addContactSave);
        submitView.setEnabled(true);
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v.getId() == R.id.addContactSave) {
                    if( validateForm() ){
                        try {
                            if( getActivity() != null && getActivity() instanceof LoginActivity) {
                                ((LoginActivity) getActivity()).showProgress();
                            }
                            submitView.setEnabled(false);
                            final View view = getActivity().getCurrentFocus();
                                if( view!=null ){
                                    final InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                }
                            // Same request and callbacks as the editor-action path, so a change to
                            // one should be made in the other as well.
                            serviceClient.logintelcel(userTmp.getPhoneNumber(), userTmp.getPassword(), 1, new Callback<Response>() {
                                @Override
                                public void success(Response body, Response response) {
                                    if (body != null) {
                                        userTmp.save();
                                        if( getActivity() != null && getActivity() instanceof LoginActivity) {
                                            ConfirmFragment fr = new ConfirmFragment();
                                            ((LoginActivity) getActivity()).showFragmentWithBackStack( fr,  0 );
                                        }
                                    } else {
                                        refreshActivity();
                                        submitView.setEnabled(true);
                                    }
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    refreshActivity();
                                    submitView.setEnabled(true);
                                    Log.w("proguard", error.toString());
                                }
                            });
                        } catch (Exception e) {

                        }
                    }
                }
            }
        });

        // Assigned after the listeners are registered; validateForm and onActivityResult, which
        // use it, run only on later user events or results.
        phoneUtil = PhoneNumberUtil.getInstance();
        // Countries are fetched only when no active ones are stored; each received Country is
        // saved on its own, and a failure is ignored.
        if( AccessData.getActiveCountries().size() == 0 ){
            serviceClient.CountriesAsyn(new Callback<List<Country>>() {
                @Override
                public void success(List<Country> countryList, Response response) {
                    for( Country current : countryList ){
                        current.save();
                    }
                }
                @Override
                public void failure(RetrofitError error) {
                }
            });
        }
    }


    /**
     * Runs every check even after one fails, so a later setError on the same field replaces an
     * earlier message while valid stays false.
     */
    private boolean validateForm(){
        boolean valid = true;
        EditText phoneNumber = (EditText) getActivity().findViewById(R.id.editTextNumber);
        EditText passW = (EditText) getActivity().findViewById(R.id.editText2);

        if (phoneNumber.getText().toString().length() == 0){
            phoneNumber.setError(getActivity().getResources().getString(R.string.required_field));
            valid = false;
        }
        // For an empty field, required_field is set and then replaced by tendigits; parsing ""
        // then throws with a length under 10, so tendigits is the message that stays.
        if( phoneNumber.getText().toString().length() < 10 ){
            phoneNumber.setError(getActivity().getResources().getString(R.string.tendigits));
            valid = false;
        }
        if (passW.getText().toString().length() == 0) {
            passW.setError(getActivity().getResources().getString(R.string.required_field));
            valid = false;
        }
        String number = phoneNumber.getText().toString();
        boolean isNumberOk = true;
        String formatted = "";
        try {
            // For example, a ten-digit national number such as 5512345678 that the library judges
            // valid for MX is formatted as +525512345678.
            final Phonenumber.PhoneNumber phNumberProto = phoneUtil.parse(number, "MX");
            isNumberOk = phoneUtil.isValidNumberForRegion(phNumberProto, "MX");
            if( isNumberOk ) {
                formatted = phoneUtil.format(phNumberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
            }else{
                phoneNumber.setError(getActivity().getResources().getString(R.string.check_number));
                valid = false;
            }
        } catch (NumberParseException e) {
            // Shorter input already shows the ten-digit message.
            if (number.length() >= 10) {
                phoneNumber.setError(getActivity().getResources().getString(R.string.check_number));
            }
            valid = false;
        }
        if (valid) {
            if( userTmp == null) {
                userTmp = new UserTmp();
            }
            // Kept as the version when the package lookup throws.
            String version = "Android/NA";
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                version = pInfo.versionName;
            }catch ( Exception e ){ }
            // formatted is set only when isNumberOk, and this branch runs only when valid, so it
            // holds the E164 form here.
            userTmp.setPhoneNumber(formatted);
            userTmp.setIDCountry(FunctionHelper.getCountryId(getActivity()));
            userTmp.setPassword(passW.getText().toString());
            userTmp.setSo(1);
            userTmp.setVersion(version);
        }
        return valid;
    }

    @Override
    public void onPause() {
        super.onPause();
        try{
            // Any exception from unregisterReceiver is ignored, so pausing goes on even when
            // receiver was never registered.
            context.unregisterReceiver(receiver);
        }catch(Exception e){
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides any progress left showing from a login that was started before the pause.
        refreshActivity();
        // termsDialog stays null when the firstrun flag is false, so each resume checks the flag
        // again and focuses phoneField. Once a dialog has been created, it is never reset here.
        if( termsDialog == null ) {
            showTermsModal();
        }
        fadeInLogo();
    }

    /**
     * Re-arms the text-change fade, makes the view visible and raises its alpha to 1 over 500 ms.
     * A tap on the view fades it out over 5000 ms and then hides it.
     */
    private void fadeInLogo() {
        this.fadeEnabled = true;
        final View mitelcelView = getActivity().findViewById(R.id.mitelcel);
        mitelcelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fadeEnabled = false;
                final View mitelcelView = getActivity().findViewById(R.id.mitelcel);
                mitelcelView
                    .animate()
                    .alpha(0f)
                    .setDuration(5000)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                        mitelcelView.setVisibility(View.GONE);
                    }
                });
            }
        });
        mitelcelView.setVisibility(View.VISIBLE);
        mitelcelView
                .animate()
                .alpha(1f)
                .setDuration(500);
    }

    private AlertDialog termsDialog;
    private Button acceptButton;
    private void showTermsModal(){
        Log.w("MODALHOOPLA", "MOSTRANDO MODAL");
        // Defaults to true when the key is missing, so the dialog appears until the accept button
        // writes false.
        final boolean isFirstRun = preferences.getBoolean("firstrun", true);
        if (isFirstRun) {
            Log.w("MODALHOOPLA", "PRIMERA VEZ MODAL");
            final AlertDialog.Builder innerBuilder = new AlertDialog.Builder(context);
             final View mView = getActivity().getLayoutInflater().inflate(R.layout.terms_modal, null);

            final WebView descriptionView = (WebView) mView.findViewById(R.id.description);
            final ScrollView scrollTerms = (ScrollView)mView.findViewById(R.id.scroll_terms);
            // The accept button is visible only while the terms are scrolled away from the top,
            // and scrolling back to the top hides it. acceptButton is assigned just below, before
            // any scroll event can arrive.
            scrollTerms.getViewTreeObserver().addOnScrollChangedListener(
                new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        if( scrollTerms.getScrollY() > 0 ){
                            acceptButton.setVisibility(View.VISIBLE);
                        }else{
                            acceptButton.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            acceptButton = (Button)mView.findViewById(R.id.accept_button);
            acceptButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // commit writes synchronously, so later resumes skip the dialog even if the
                    // process ends right after.
                    preferences.edit().putBoolean("firstrun", false).commit();
                    Log.w("MODALHOOPLA", "ACEPTADO MODAL");
                    termsDialog.dismiss();
                    // Shows the view again and re-arms the fade that typing would trigger.
                    fadeInLogo();
                }
            });
            descriptionView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Asset URLs load inside the WebView; every other link is handed to an
                    // ACTION_VIEW intent.
                    if(url.contains("android_asset")){
                        return false;
                    }else if( !url.contains("http") && !url.contains("@")  ){
                        url = "https://"+url;
                    }
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                    return true;
                }
            });
            descriptionView.setVerticalScrollBarEnabled(true);
            // The three term strings are joined and placed into the single %s inside body; the CSS
            // holds no other % sign, so format sees only that placeholder.
            String summary = String.format(
                "<html>\n" +
                "    <head>\n" +
                "        <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n" +
                "            <meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">\n" +
                "               <style>\n\t\t\t   " +
                "body {\n" +
                "    font: -apple-system-body;\n" +
                "    font-size: 14px;\n" +
                "}\n" +
                "\n" +
                "h1 {\n" +
                "    font: -apple-system-headline;\n" +
                "}\n" +
                "\n" +
                "h2 {\n" +
                "    font: -apple-system-subheadline;\n" +
                "    font-weight: bold;\n" +
                "    font-size: 18px;\n" +
                "}\n" +
                "\n" +
                ".footnote {\n" +
                "    font: -apple-system-footnote;\n" +
                "}\n" +
                "\t\t\t   \n\t\t\t   </style>\n" +
                "    </head>"+
                "<body>%s</body>"+
                "</html>",
                    getString( R.string.termslong )+getString(R.string.termslong_two)+getString(R.string.termslong_three )
            );
            descriptionView.loadDataWithBaseURL(null, summary, "text/html", "utf-8", null);
            // Cancelling calls showTermsModal again, and since firstrun is still true it builds
            // and shows a fresh dialog that termsDialog then refers to.
            termsDialog = innerBuilder.setView(mView).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Log.w("MODALHOOPLA", "CANCELADO MODAL");
                    showTermsModal();
                }
            }).create();
            termsDialog.show();
        }else{
            // Terms were already accepted, so input goes straight to the phone field.
            phoneField.requestFocus();
        }
    }

    @Override
    public final int getTitleRes() {
        return R.string.app_name;
    }

    /**
     * Returns early when the fragment is detached. Otherwise it only hides the host's progress,
     * and does so only when the host is a LoginActivity.
     */
    final void refreshActivity() {
        if( getActivity() == null ) return;
        if( getActivity() instanceof LoginActivity) {
            ((LoginActivity) getActivity()).hideProgress();
        }
    }

}
