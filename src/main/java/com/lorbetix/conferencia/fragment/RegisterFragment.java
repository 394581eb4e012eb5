/*
 * Confirms a phone registration by sending a PIN to the createacctelcel service, then saves the
 * returned user and hands off to LoginActivity to sign in. The same request starts from three
 * places: the keyboard done or Enter action on the PIN field, the check-PIN button, and a
 * five-digit code caught through the SMS Retriever API. onActivityCreated builds the Retrofit
 * client, wires the views and starts the SMS retriever, while onResume registers the SMS receiver
 * and onPause removes it. The pending registration lives in the UserTmp record from AccessData,
 * which receives the code and is deleted once the account is created.
 */
package com.lorbetix.conferencia.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lorbetix.conferencia.LoginActivity;
import com.lorbetix.conferencia.R;
import com.lorbetix.conferencia.broadcast.HandlerService;
import com.lorbetix.conferencia.db.AccessData;
import com.lorbetix.conferencia.db.IServiceClient;
import com.lorbetix.conferencia.helper.FunctionHelper;
import com.lorbetix.conferencia.model.User;
import com.lorbetix.conferencia.model.UserTmp;
import com.lorbetix.conferencia.tools.RetrofitError.RetrofitHandlerErrorLogin;
import com.lorbetix.conferencia.tools.TLSSocketFactory;
import com.squareup.okhttp.OkHttpClient;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class RegisterFragment extends BaseFragment {
        /**
         * Created in onActivityCreated from restAdapter; all three PIN paths call createacctelcel
         * on it.
         */
        private IServiceClient serviceClient;
        private RestAdapter restAdapter;
        /**
         * Pending registration from AccessData; it supplies the phone number and code for the
         * request and the password for startLogin, and is deleted after success.
         */
        UserTmp userTmp;
        private View rootView;
        /**
         * Set to the host activity in onActivityCreated and used for resources, the input method
         * service and receiver registration.
         */
        public Context context;
        /**
         * Disabled while a request is in flight and re-enabled on failure so the PIN can be sent
         * again.
         */
        protected TextView checkPinButton;
        private CoordinatorLayout coordinatorLayout;
        private EditText pinEditText;
        /**
         * Replaced on every onResume and unregistered in onPause or as soon as a valid SMS
         * arrives.
         */
        BroadcastReceiver smsReceiver;
        /**
         * Static, so shared by all instances; set true when a successful SMS arrives.
         */
        static Boolean smsRetrieved = false;
        /**
         * Account type string from resources, passed to LoginActivity.startLogin after
         * registration.
         */
        public String accountType;
        private final int apiUrlResId = R.string.APIURL;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // attachToRoot is false; the fragment framework attaches the view.
            return inflater.inflate(R.layout.confirm_register_content, container, false);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            userTmp = AccessData.getUserTmp();
            context = this.getActivity();
            accountType = context.getResources().getString(R.string.account_type);
            // Only @Expose fields are mapped; this client sets no Authorization header and no
            // authenticator.
            Gson gson = new GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .create();
            OkHttpClient client = new OkHttpClient();

            // On a caught exception the trace is printed and OkHttp keeps its default socket
            // factory.
            try {
                client.setSslSocketFactory(new TLSSocketFactory());
            } catch (KeyManagementException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            // Errors pass through RetrofitHandlerErrorLogin with the activity and its content view
            // before the failure callbacks run.
            restAdapter = new RestAdapter.Builder()
                    .setClient(new OkClient(client))

                    .setConverter(new GsonConverter(gson))
                    .setErrorHandler(new RetrofitHandlerErrorLogin(getActivity(), getActivity().findViewById(android.R.id.content)))
                    .setEndpoint(new HandlerService(context).getApiUrl())
                    .build();
            rootView = this.getActivity().findViewById(android.R.id.content);
            serviceClient = restAdapter.create(IServiceClient.class);

            coordinatorLayout = (CoordinatorLayout) getActivity().findViewById(R.id.coordinator_layout);

            pinEditText = (EditText) getActivity().findViewById(R.id.editTextPin);
            pinEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Accepts a hardware Enter key-down (IME_NULL with ACTION_DOWN) or
                    // IME_ACTION_DONE; both branches return true, so every editor action is
                    // consumed, even ones that send nothing.
                    if ((actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) ||
                            (actionId == EditorInfo.IME_ACTION_DONE)) {
                        try {
                            checkPinButton.setEnabled(false);
                            // getCurrentFocus returns null when no view has focus, and the
                            // resulting exception lands in the catch below.
                            View currentFocus = getActivity().getCurrentFocus();

                            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        } catch (Exception excepcion1) {
                            // the keyboard may not be shown; the PIN is sent anyway
                        } finally {
                            // Runs whether or not hiding the keyboard succeeded; any exception
                            // while starting the request is discarded.
                            try {
                                showLoginProgress();
                                // An empty field keeps whatever code userTmp already holds, such
                                // as one taken from an SMS.
                                if (pinEditText.getText().toString().length() > 0) {
                                    userTmp.setCode(pinEditText.getText().toString());
                                }
                                serviceClient.createacctelcel(userTmp.getPhoneNumber(), userTmp.getCode(), new Callback<User>() {
                                    @Override
                                    public void success(User user, Response response) {

                                        // The token is read from the Authorization response
                                        // header; if several are present the last one is kept.
                                        for (Header header : response.getHeaders()) {
                                            if (header.getName().equals("Authorization")) {
                                                user.token = header.getValue();
                                            }
                                        }
                                        user.isUser = true;
                                        // The country from the reply is replaced by the stored
                                        // country with the same id, whose short description then
                                        // drives the E.164 formatting of the phone number.
                                        user.idcountry = AccessData.getCountryById(user.idcountry.idcountry);
                                        user.phoneNumber = FunctionHelper.toE164(user.phoneNumber, user.idcountry.shortDescription);
                                        // The user is saved before the pending record is deleted.
                                        user.save();
                                        userTmp.delete();
                                        hideLoginProgress();
                                        // The login hand-off happens only while attached to a
                                        // LoginActivity; otherwise the user stays saved with no
                                        // sign-in started here.
                                        if ((getActivity() != null) && (getActivity() instanceof LoginActivity)) {
                                            ((LoginActivity) getActivity()).startLogin(user.email, userTmp.getPassword(), user.phoneNumber, accountType, user.token);
                                        }
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                        hideLoginProgress();
                                        // Re-enabled so the user can retry after a failed request.
                                        checkPinButton.setEnabled(true);
                                    }
                                });
                            } catch (Exception excepcion) {

                            }
                        }
                        return true;
                    }
                    return true;
                }
            });
            // Assigned after the editor listener is set, which only reads it when an action fires
            // later.
            checkPinButton = (TextView) getActivity().findViewById(R.id.checkpinbutton);
            checkPinButton.setEnabled(true);
            checkPinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same flow as the editor action: hide the keyboard, then send the PIN from
                    // the field or from userTmp.
                    if(view.getId() == R.id.checkpinbutton) {
                        try {
                            checkPinButton.setEnabled(false);
                            View currentFocus = getActivity().getCurrentFocus();

                            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        } catch (Exception excepcion1) {
                            // the keyboard may not be shown; the PIN is sent anyway
                        } finally {
                            try {
                                showLoginProgress();
                                if (pinEditText.getText().toString().length() > 0) {
                                    userTmp.setCode(pinEditText.getText().toString());
                                }
                                serviceClient.createacctelcel(userTmp.getPhoneNumber(), userTmp.getCode(), new Callback<User>() {
                                    @Override
                                    public void success(User user, Response response) {

                                        // Same token, country and phone handling as the editor
                                        // path before saving and starting login.
                                        for (Header header : response.getHeaders()) {
                                            if (header.getName().equals("Authorization")) {
                                                user.token = header.getValue();
                                            }
                                        }
                                        user.isUser = true;
                                        user.idcountry = AccessData.getCountryById(user.idcountry.idcountry);
                                        user.phoneNumber = FunctionHelper.toE164(user.phoneNumber, user.idcountry.shortDescription);
                                        user.save();
                                        userTmp.delete();
                                        hideLoginProgress();
                                        if ((getActivity() != null) && (getActivity() instanceof LoginActivity)) {
                                            ((LoginActivity) getActivity()).startLogin(user.email, userTmp.getPassword(), user.phoneNumber, accountType, user.token);
                                        }
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                        hideLoginProgress();
                                        checkPinButton.setEnabled(true);
                                    }
                                });
                            } catch (Exception excepcion) {

                            }
                        }
                    }
                }
            });

            // Get an instance of the SmsRetrieverClient, used to start listening for a matching
            // SMS message.
            Task<Void> task = SmsRetriever.getClient(getActivity())
                    .startSmsRetriever();

            // Listen for success/failure of the start Task.
            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {

                }
            });
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {

                }
            });
        }

        @Override
        public void onPause() {
            super.onPause();
            try {
                // unregisterReceiver throws when the receiver is not registered, for example after
                // a valid SMS already removed it; that exception is ignored.
                context.unregisterReceiver(smsReceiver);
            }catch(Exception exception){

            }
        }

        @Override
        public void onResume() {

            super.onResume();
            // Clears any progress indicator left showing when the fragment returns.
            hideLoginProgress();
            smsReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(action)) {
                        Bundle extras = intent.getExtras();

                        // The status extra decides the outcome; only SUCCESS is handled, and any
                        // other code is ignored.
                        Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

                        switch (status.getStatusCode()) {
                            case CommonStatusCodes.SUCCESS:
                                // Get SMS message contents
                                smsRetrieved = true;
                                String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                                 // Only the first line of the SMS is kept and every run of
                                 // non-digits is removed, so "Code: 12-345" becomes "12345".
                                 String[] split_message = message.split("\n");
                                 message = split_message[0].replaceAll("[^0-9]+","");
                                // Exactly five digits count as a PIN; any other length is ignored
                                // and the receiver stays registered for a later message.
                                if(message.length() == 5) {
                                    hideLoginProgress();
                                    // Removed at once so a second SMS cannot start another
                                    // request; onPause then finds it already gone.
                                    RegisterFragment.this.context.unregisterReceiver(smsReceiver);
                                    userTmp.setCode(message);
                                    try {
                                        checkPinButton.setEnabled(false);
                                        View currentFocus = getActivity().getCurrentFocus();

                                        InputMethodManager imm = (InputMethodManager) RegisterFragment.this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                    } catch (Exception excepcion1) {
                                        // the keyboard may not be shown; the PIN is sent anyway
                                    } finally {
                                        try {
                                            showLoginProgress();
                                            // Text typed in the field overrides the code just
                                            // taken from the SMS.
                                            if (pinEditText.getText().toString().length() > 0) {
                                                userTmp.setCode(pinEditText.getText().toString());
                                            }
                                            // Same request and reply handling as the button and
                                            // editor paths.
                                            serviceClient.createacctelcel(userTmp.getPhoneNumber(), userTmp.getCode(), new Callback<User>() {
                                                @Override
                                                public void success(User user, Response response) {

                                                    for (Header header : response.getHeaders()) {
                                                        if (header.getName().equals("Authorization")) {
                                                            user.token = header.getValue();
                                                        }
                                                    }
                                                    user.isUser = true;
                                                    user.idcountry = AccessData.getCountryById(user.idcountry.idcountry);
                                                    user.phoneNumber = FunctionHelper.toE164(user.phoneNumber, user.idcountry.shortDescription);
                                                    user.save();
                                                    userTmp.delete();
                                                    hideLoginProgress();
                                                    if ((getActivity() != null) && (getActivity() instanceof LoginActivity)) {
                                                        ((LoginActivity) getActivity()).startLogin(user.email, userTmp.getPassword(), user.phoneNumber, accountType, user.token);
                                                    }
                                                }

                                                @Override
                                                public void failure(RetrofitError error) {
                                                    hideLoginProgress();
                                                    checkPinButton.setEnabled(true);
                                                }
                                            });
                                        } catch (Exception excepcion) {

                                        }
                                    }
                                }


                                break;
                        }
                    }
                }
            };
            // Restricted to senders holding the SMS Retriever's send permission (SEND_PERMISSION,
            // which play-services-auth-api-phone 16.0.0 does not declare), so other apps cannot
            // deliver this action to the receiver.
            context.registerReceiver(smsReceiver,
                    new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
                    "com.google.android.gms.auth.api.phone.permission.SEND", null);
        }

        /**
         * Hides LoginActivity's progress only when attached to one; while detached it does
         * nothing, so late callbacks never reach a missing activity.
         */
        final void hideLoginProgress(){
            if (getActivity() == null)
                return;

            if ((getActivity() instanceof LoginActivity) ) {
                ((LoginActivity) getActivity()).hideProgress();
            }
        }

        @Override
        public final int getTitleResId() {
            // The app name is used as this fragment's title.
            return R.string.app_name;
        }

        /**
         * Shows the LoginActivity progress under the same conditions as hideLoginProgress.
         */
        private void showLoginProgress() {
            if (getActivity() == null)
                return;

            if ((getActivity() instanceof LoginActivity) ) {
                ((LoginActivity) getActivity()).showProgress();
            }
        }


}
