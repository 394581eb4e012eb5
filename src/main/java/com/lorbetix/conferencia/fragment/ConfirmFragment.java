/*
 * Confirmation screen where the user enters the PIN for the temporary user loaded from AccessData.
 * onActivityCreated builds a Retrofit client and wires three triggers: the keyboard Done action,
 * the check button and an SMS Retriever broadcast. Each trigger sets the code on tmpUser, disables
 * the button and calls confirmlogintelcel with a new ConfirmCallback, which re-enables the button
 * on failure. The SMS receiver is created and registered in onResume and unregistered in onPause.
 * notifyMainActivity hides MainActivity's progress indicator whenever the host is a MainActivity.
 */
package com.lorbetix.conferencia.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lorbetix.conferencia.MainActivity;
import com.lorbetix.conferencia.R;
import com.lorbetix.conferencia.broadcast.HandlerService;
import com.lorbetix.conferencia.db.AccessData;
import com.lorbetix.conferencia.db.IServiceClient;
import com.lorbetix.conferencia.model.UserTmp;
import com.lorbetix.conferencia.tools.RetrofitError.RetrofitHandlerErrorLogin;
import com.lorbetix.conferencia.tools.TLSSocketFactory;
import com.squareup.okhttp.OkHttpClient;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

public class ConfirmFragment extends BaseFragment {
  private final int apiUrlResId = R.string.APIURL;
  
  private CoordinatorLayout coordinatorLayout;
  private EditText pinEditText;
  private RestAdapter restAdapter;
  /**
   * Package-private so ConfirmCallback can read its password and delete it; the listeners below
   * assume it was loaded in onActivityCreated.
   */
  UserTmp tmpUser;
  String accountType;
  public Context context;
  protected TextView checkPinButton;
  BroadcastReceiver smsReceiver;
  /**
   * Static, so every instance of this fragment shares it; this class only ever sets it to true,
   * and smsTimeoutTask reads it.
   */
  static Boolean smsReceived = false;

  private IServiceClient serviceClient;

  public ConfirmFragment() {
    // Required empty public constructor
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view= inflater.inflate(R.layout.confirm_register_content,container,false);

    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    tmpUser= AccessData.getUserTmp();

    // The host activity is kept as context and is used to register and unregister the SMS receiver
    // and to build the service endpoint.
    context=getActivity();
    accountType = context.getString(R.string.account_type);

    // Only fields marked with @Expose are read from or written to JSON by this Gson instance.
    Gson gson = new GsonBuilder()
        .excludeFieldsWithoutExposeAnnotation()
        .create();

    OkHttpClient okClient = new OkHttpClient();

    // If the TLS factory cannot be built, the exception is printed and OkHttp keeps its default
    // socket factory.
    try {
      okClient.setSslSocketFactory(new TLSSocketFactory());
    } catch (KeyManagementException e) {
      e.printStackTrace();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }

    restAdapter = new RestAdapter.Builder()
        .setConverter(new GsonConverter(gson))
        .setClient(new OkClient(okClient))
        .setErrorHandler(new RetrofitHandlerErrorLogin(getActivity(),getActivity().findViewById(android.R.id.content)))
        .setEndpoint(new HandlerService(context).getApiUrl())
        .build();

    serviceClient = restAdapter.create(IServiceClient.class);

    coordinatorLayout = (CoordinatorLayout)getActivity().findViewById(R.id.coordinator_layout);
    pinEditText=(EditText) getActivity().findViewById(R.id.editTextPin);
    pinEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // This fires on the Done action, or on the key-down of an IME_NULL action, so a key-up
        // does not send a second time. Every action is consumed because the method returns true.
        if ((actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) || (actionId == EditorInfo.IME_ACTION_DONE)) {

          try {
            // An empty field leaves whatever code tmpUser already holds, so the request still goes
            // out with that earlier code.
            if (pinEditText.getText().length() > 0) {
              tmpUser.setCode(pinEditText.getText().toString());
            }
            // Disabling first stops repeated taps from sending more requests while one is pending;
            // ConfirmCallback.failure re-enables the button, and success leaves it disabled.
            checkPinButton.setEnabled(false);
            serviceClient.confirmlogintelcel(tmpUser.getPhoneNumber(), tmpUser.getCode(), new ConfirmCallback(ConfirmFragment.this));
          }catch (Exception e){
            // If building or starting the asynchronous call throws, the button is re-enabled so
            // the user can retry.
            checkPinButton.setEnabled(true);
          }
        }
        return true;
      }
    });

    pinEditText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

      }
    });

    // The editor listener above also uses checkPinButton; it is assigned here in the same method,
    // before any user action can fire that listener.
    checkPinButton = (TextView)getActivity().findViewById(R.id.checkpinbutton);
    checkPinButton.setEnabled(true);
    checkPinButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (view.getId() == R.id.checkpinbutton) {

          try {
            if (pinEditText.getText().length() > 0) {
              tmpUser.setCode(pinEditText.getText().toString());
            }
            checkPinButton.setEnabled(false);
            serviceClient.confirmlogintelcel(tmpUser.getPhoneNumber(), tmpUser.getCode(), new ConfirmCallback(ConfirmFragment.this));
          }catch (Exception e){
            checkPinButton.setEnabled(true);
          }
        }
      }
    });

    // Starts listening for a matching SMS; when one arrives it is delivered as an
    // SMS_RETRIEVED_ACTION broadcast to the receiver registered in onResume.
    Task<Void> task = SmsRetriever.getClient(getActivity()).startSmsRetriever();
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
      // After a successful SMS the receiver has already been unregistered, so this call throws and
      // the exception is swallowed.
      context.unregisterReceiver(smsReceiver);
    }catch (Exception e){
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    notifyMainActivity();

    // A new receiver is built on each resume, pairing with the unregister in onPause.
    smsReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        Log.w("SMSCHECK", "ACTION PEDIDA");
        if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
          Log.w("SMSCHECK", "ACTION PEDIDA");
          Bundle extras = intent.getExtras();
          Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

          switch (status.getStatusCode()) {
            case CommonStatusCodes.SUCCESS:
              smsReceived = true;
              Log.w("SMSCHECK", "ACTION PEDIDA");
              // the code is the digits of the first line of the SMS
              final String message = ((String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE)).split("\n")[0].replaceAll("[^0-9]+", "");
              if (message.length() == 5) {
                notifyMainActivity();
                // Unregistering here keeps a second SMS from sending the PIN again.
                ConfirmFragment.this.context.unregisterReceiver(smsReceiver);
                tmpUser.setCode(message);
                try {
                  // A non-empty PIN field takes precedence over the code just read from the SMS.
                  if (pinEditText.getText().length() > 0) {
                    tmpUser.setCode(pinEditText.getText().toString());
                  }
                  checkPinButton.setEnabled(false);
                  serviceClient.confirmlogintelcel(tmpUser.getPhoneNumber(), tmpUser.getCode(), new ConfirmCallback(ConfirmFragment.this));
                }catch (Exception e){
                  checkPinButton.setEnabled(true);
                }
              }
              break;
          }

        }
      }
    };

    // Registered on the activity context so it can be unregistered through the same context in
    // onPause.
    context.registerReceiver(smsReceiver, new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION));

  }

  final void notifyMainActivity() {
    // A detached fragment has no activity to update, so the call does nothing.
    if (getActivity() == null) return;
    if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).hideProgress();
  }

  /**
   * Shows a short toast asking the user to check their SMS and hides the progress, but only while
   * no confirmation SMS has been received.
   */
  final Runnable smsTimeoutTask = new Runnable() {
    @Override
    public void run() {
      if (!smsReceived) {
        Toast.makeText(context, getResources().getString(R.string.checksms), Toast.LENGTH_SHORT).show();
        notifyMainActivity();
      }
    }
  };

  @Override
  public final int getTitleResource() {
    return R.string.app_name;
  }

}
