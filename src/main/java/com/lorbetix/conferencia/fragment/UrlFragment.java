/*
 * Confirms a login PIN for the pending user and, on success, hands the account to the hosting
 * LoginActivity. The PIN comes either from the text field or from an incoming SMS, caught by a
 * receiver that is registered in onResume and dropped in onPause. Both paths end in confirmPin,
 * which sends the pending user's phone and code to the server. A successful reply becomes a saved
 * User that carries the Authorization header as its token, and the pending record is deleted. Any
 * failure sends the user back to LoginFragment, and MainActivity's progress indicator is hidden
 * through notifyMainActivity at several points.
 */
package com.lorbetix.conferencia.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.telephony.SmsMessage;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lorbetix.conferencia.LoginActivity;
import com.lorbetix.conferencia.MainActivity;
import com.lorbetix.conferencia.R;
import com.lorbetix.conferencia.broadcast.HandlerService;
import com.lorbetix.conferencia.db.AccessData;
import com.lorbetix.conferencia.db.IServiceClient;
import com.lorbetix.conferencia.model.User;
import com.lorbetix.conferencia.model.UserTmp;
import com.lorbetix.conferencia.tools.RetrofitError.RetrofitHandlerError;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class UrlFragment extends BaseFragment {

    @Override
    public final int getTitleResId(){
        return R.string.app_name;
    }

    public String accountType;
    public Context context;
    /**
     * Loaded from AccessData when the activity is created. Its phone number and code are what
     * confirmPin sends, and an SMS code is written into it before confirming.
     */
    UserTmp pendingUser;
    CoordinatorLayout coordinatorLayout;
    private final int apiUrlRes = R.string.APIURL;
    protected TextView checkPinButton;
    //Variables de SMS
    BroadcastReceiver smsReceiver;
    private RestAdapter restAdapter;
    private IServiceClient serviceClient;
    private EditText pinInput;
    /**
     * Static, so every instance of this fragment shares it and it keeps its value while the
     * process lives. The SMS receiver sets it and timeoutTask reads it.
     */
    static Boolean smsReceived = false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.url_endpoint, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        pendingUser = AccessData.getUserTmp();
        context = getActivity();
        accountType = context.getString(R.string.account_type);
        // Gson reads and writes only fields marked @Expose, so model fields without it are neither
        // sent nor filled from replies.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            // The error handler is given the activity and its content view. The base URL is read
            // from HandlerService once here, so it stays fixed for the life of this adapter.
            restAdapter = new RestAdapter.Builder()
                    .setConverter(new GsonConverter(gson))
                    .setErrorHandler(new RetrofitHandlerError(
                            getActivity(), getActivity().findViewById(android.R.id.content)))
                    .setEndpoint(new HandlerService(context).getApiUrl()).build();
        serviceClient = restAdapter.create(IServiceClient.class);
        coordinatorLayout = (CoordinatorLayout) getActivity().findViewById(R.id.coordinator_layout);

        pinInput = (EditText) getActivity().findViewById(R.id.editTextPin);
        pinInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL with ACTION_DOWN is a hardware Enter press. Because actionId is
                // compared first, event, which can be null for IME_ACTION_DONE, is only read in
                // the IME_NULL case. Returning true consumes every editor action, including ones
                // that do not confirm.
                if ((actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN)
                        || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    confirmPin();
                }
                return true;
            }
        });
        TextView backToMainTextButton = (TextView)getActivity().findViewById(R.id.backRegister);
        backToMainTextButton.setText(R.string.login);
        backToMainTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToLogin();
            }
        });
        checkPinButton = (TextView)getActivity().findViewById(R.id.checkpinbutton);
        checkPinButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                if (v.getId() == R.id.checkpinbutton) {
                    confirmPin();
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered.
        // That happens after the receiver has already unregistered itself on a five-digit SMS, and
        // the catch absorbs it.
        try {
            context.unregisterReceiver(smsReceiver);
        }catch (Exception ignore){

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides MainActivity's progress indicator on each resume; with a LoginActivity host this
        // does nothing.
        notifyMainActivity();
        // A new receiver replaces the field on every resume, so onPause unregisters the most
        // recently registered one.
        smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Set for any SMS, even one that yields no code, so timeoutTask stays quiet once
                // anything has arrived.
                smsReceived = true;
                Bundle extras = intent.getExtras();
                String messageReceived = "";
                if (extras != null) {
                    // SMS_RECEIVED carries the raw PDUs under "pdus". A long message arrives split
                    // across several of them, so their bodies are joined in order before the code
                    // is extracted.
                    Object[] smsextras = (Object[]) extras.get("pdus");
                    SmsMessage[] smsMsg = new SmsMessage[smsextras.length];

                    for (int i = 0; i < smsMsg.length; i++) {
                        smsMsg[i] = SmsMessage.createFromPdu((byte[]) smsextras[i]);
                        messageReceived = messageReceived + smsMsg[i].getMessageBody().toString();
                    }
                    // Every non-digit is removed, and only a result of exactly five digits counts
                    // as a code. For example, a body "Code: 12-345" becomes "12345" and is used,
                    // while "Code 1234" (four digits) or "12345 or 67890" (ten digits) is ignored.
                    messageReceived = messageReceived.replaceAll("[^0-9]+", "");
                    if(messageReceived.length() == 5)
                    {
                        notifyMainActivity();
                        // The receiver unregisters itself so later messages cannot trigger a
                        // second confirmation.
                        UrlFragment.this.context.unregisterReceiver(smsReceiver);
                        pendingUser.setCode(messageReceived);
                        // confirmPin prefers any non-empty text in pinInput over this code, so a
                        // typed PIN overrides the one taken from the SMS.
                        confirmPin();

                    }

                }
            }
        };
        context.registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
    }
    /**
     * When run, if no SMS has been received, it shows a reminder to check messages and hides the
     * progress indicator.
     */
    final Runnable timeoutTask = new Runnable() {
        public void run() {
            if (!smsReceived) {
                Toast toast = Toast.makeText(context, getResources().getString(R.string.checksms), Toast.LENGTH_SHORT);
                toast.show();
                notifyMainActivity();
            }
        }
    };

    /**
     * Only a MainActivity host gets its progress hidden. The method returns quietly when detached,
     * which matters because it is called from network and broadcast callbacks that can arrive
     * after the fragment has left its activity.
     */
    final void notifyMainActivity() {
        if (getActivity() == null)
            return;
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).hideProgress();

        }
    }

    /**
     * Copies a typed PIN into pendingUser, then sends phone and code to confirmloginapp and
     * handles the reply asynchronously. Any exception thrown while preparing or issuing the call,
     * for example with no pending user, is swallowed and leaves the screen unchanged.
     */
    private void confirmPin(){

        try{
            if(pinInput.getText().length()>0)
                pendingUser.setCode(pinInput.getText().toString());
            String phone =pendingUser.getPhoneNumber();
            String code = pendingUser.getCode();
            serviceClient.confirmloginapp(phone, code, new Callback<User>() {
                @Override
                public void success(User user, Response response) {
                    // The session token comes from the Authorization response header. If several
                    // such headers are present the last one wins; if none is present, token keeps
                    // whatever value deserialization gave it.
                    for (Header header : response.getHeaders())
                    {
                        if(header.getName().equals("Authorization"))
                        {
                            user.token = header.getValue();
                        }

                    }
                    user.isUser = true;
                    // The country from the reply is replaced by the locally stored country with
                    // the same id, so the saved user points at the local record; user.idcountry
                    // must be non-null here.
                    user.idcountry = AccessData.getCountryById(user.idcountry.idcountry);
                    user.save();
                    // The pending record is removed only after the confirmed user has been saved.
                    pendingUser.delete();
                    finishLogin(user.email, pendingUser.getPassword(), user.phoneNumber, accountType, user.token);
                }

                @Override
                public void failure(RetrofitError error) {
                    notifyMainActivity();
                    // A network failure has no response; the error handler has shown its message.
                    if (error.getResponse() != null && error.getResponse().getStatus()==401)
                    {
                        // A 401 is treated as a wrong PIN and shown as a snackbar with white text.
                        // Any other HTTP status shows the server's reason phrase as a toast.
                        String snackbarString = getResources().getString(R.string.errorpin);
                        Snackbar snackbar = Snackbar.make(coordinatorLayout, snackbarString, Snackbar.LENGTH_LONG).setAction("Action", null);
                        View snackbarView = snackbar.getView();
                        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
                        textView.setTextColor(Color.WHITE);
                        snackbar.show();
                    }else if (error.getResponse() != null)
                    {   Toast toast = Toast.makeText(context, error.getResponse().getReason(), Toast.LENGTH_LONG);
                        toast.show();}

                    // Every failure, a wrong PIN included, returns to LoginFragment, so the user
                    // starts the login over rather than retyping the PIN here.
                    goToLogin();
                }
            });
        }catch ( Exception ignore){

        }

    }

    /**
     * Acts only when the host is LoginActivity; otherwise the screen stays as it is.
     */
    private void goToLogin()
    {
        if (getActivity()!=null)
        {
            if (getActivity() instanceof LoginActivity)
            {
                LoginFragment f = new LoginFragment();
                ((LoginActivity)getActivity()).showFragment(f,0);
            }
        }
    }

    /**
     * Hides the keyboard first and ignores any failure there, such as no focused view giving a
     * null pointer. The finally block makes sure startLogin still runs when the host is
     * LoginActivity.
     */
    private void finishLogin(String email, String password, String phone, String account, String token){
        try{
            View view = this.getActivity().getCurrentFocus();
            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }catch (Exception ignore){

        }finally {
            if(getActivity()!=null)
            {
                if(getActivity() instanceof LoginActivity)
                {
                   ((LoginActivity)getActivity()).startLogin(email,password,phone,account,token);
                }
            }
        }
    }

}
