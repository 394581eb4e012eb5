/*
 * Form for reporting an error cause to the server. onCreate builds a Retrofit client, loads the
 * available causes from listErrors into a RadiobuttonAdapter and shows the email field only when
 * no user is stored. onClick validates the input in a fixed order: the selected cause, then the
 * email, then the message length. The first failing check shows an error and stops. A valid report
 * is sent as an ErrorRequest through SendError with the submit button hidden; the button comes
 * back on either reply, and success also clears the form.
 */
package com.lorbetix.conferencia.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Toast;

import com.lorbetix.conferencia.R;
import com.lorbetix.conferencia.adapter.RadiobuttonAdapter;
import com.lorbetix.conferencia.broadcast.HandlerService;
import com.lorbetix.conferencia.db.AccessData;
import com.lorbetix.conferencia.db.IServiceClient;
import com.lorbetix.conferencia.helper.FunctionHelper;
import com.lorbetix.conferencia.model.ErrorCause;
import com.lorbetix.conferencia.model.ErrorRequest;
import com.lorbetix.conferencia.model.User;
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

public class ErrorActivity extends AppCompatActivity implements View.OnClickListener {

    private Context activityContext;
    /**
     * Null when no user is stored; this decides whether the email comes from the visible field or
     * from the user record.
     */
    private User currentUser;
    private IServiceClient serviceClient;
    /**
     * These wrappers display the validation errors set in onClick and cleared at the start of each
     * attempt.
     */
    private TextInputLayout emailWrapper, commentWrapper, failWrapper;
    private Button submitButton;
    private RecyclerView offersList;
    private String email,messageText;
    private ScrollView suggestScroll;
    private CardView thanksCard;

    /**
     * Holds the causes returned by listErrors; its selection and selected index drive validation
     * and the request.
     */
    RadiobuttonAdapter offersAdapter;

    private final String helpUrl = "http://developer.android.com";

    public ErrorActivity() {
        // Required empty public constructor
    }

    public interface OnFragmentInteractionListener {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);

        submitButton = (Button)findViewById(R.id.submitBtn);
        submitButton.setVisibility(View.VISIBLE);
        commentWrapper =(TextInputLayout)findViewById(R.id.CommentWrapper);
        emailWrapper=(TextInputLayout)findViewById(R.id.EmailWrapper);
        failWrapper=(TextInputLayout)findViewById(R.id.FailWrapper);
        submitButton.setOnClickListener(this);
        thanksCard=(CardView)findViewById(R.id.card_thanks);
        suggestScroll=(ScrollView)findViewById(R.id.view_suggest);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.reporterror);
        activityContext=this;

        currentUser = AccessData.getCurrentUser();

        // The email field is made visible only here, so logged-in users never type an email.
        if (currentUser == null) {
            emailWrapper.setVisibility(View.VISIBLE);
        }

        OkHttpClient okClient = new OkHttpClient();

        try {
            okClient.setSslSocketFactory(new TLSSocketFactory());
        }catch (KeyManagementException e){
            e.printStackTrace();
        }catch (NoSuchAlgorithmException e){
            e.printStackTrace();
        }

        // No converter is set here, so Retrofit's default converter is used; server errors go to
        // RetrofitHandlerError together with the scroll view.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setClient(new OkClient(okClient))
                .setEndpoint(new HandlerService(this).getApiUrl())
                .setErrorHandler(new RetrofitHandlerError(this,suggestScroll)).build();

        serviceClient = restAdapter.create(IServiceClient.class);

        offersList=(RecyclerView)findViewById(R.id.offers_lst);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        offersList.setLayoutManager(layoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                offersList.getContext(),
                layoutManager.getOrientation()
        );
        offersList.addItemDecoration(dividerItemDecoration);

        offersAdapter = new RadiobuttonAdapter(this);
        offersList.setAdapter(offersAdapter);

        // Asynchronous; if it fails, the list stays empty, nothing can be selected and every
        // submit stops at the select_error check.
        serviceClient.listErrors(new Callback<List<ErrorCause>>() {
            @Override
            public void success(List<ErrorCause> responseData, Response response) {
                offersAdapter.setList(responseData);
            }
            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.submitBtn){
            FunctionHelper.hideKeyboard(this);

            messageText=commentWrapper.getEditText().getText().toString().trim();
            ErrorCause selected=offersAdapter.getSelected();

            if (currentUser == null) {
                email=emailWrapper.getEditText().getText().toString().trim();
            }else{
                email = currentUser.email;
            }

            // Clearing all three errors first means only the problem found in this attempt is
            // shown.
            commentWrapper.setError("");
            emailWrapper.setError("");
            failWrapper.setError("");

            if(selected==null){
                failWrapper.setError(getString(R.string.select_error));
                suggestScroll.fullScroll(ScrollView.FOCUS_UP);
                return;
            }

            // For a logged-in user the stored email is validated too, so an invalid stored address
            // blocks submission.
            if(!(FunctionHelper.isValidEmail(email))){
                emailWrapper.setError(getString(R.string.notemail));
                return;
            }

            // a short message is only rejected for the last cause in the list
            if(messageText.length()<=5 && offersAdapter.getSelectedIndex()==offersAdapter.getItemCount()-1){
                // For example, with four causes the last index is 3: choosing it with "hello" (5
                // characters) is rejected, 6 characters pass, and any other cause passes even with
                // an empty message.
                commentWrapper.setError(getString(R.string.message_is_short));
                suggestScroll.fullScroll(ScrollView.FOCUS_DOWN);
                return;
            }

            // Hiding the button prevents a second submit until one of the callbacks shows it
            // again.
            submitButton.setVisibility(View.GONE);
            ErrorRequest errorRequest=new ErrorRequest();
            // The trimmed comment is sent with a fixed suffix appended after a slash.
            errorRequest.message = messageText + "/" +"1-1";
            errorRequest.customerEmail=email;
            errorRequest.iDErrorCause=offersAdapter.getSelected();

            serviceClient.SendError(errorRequest, new Callback<Object>() {
                @Override
                public void success(Object responseData, Response response) {
                    // Success resets the form, including the email field even when it is hidden;
                    // failure below only restores the button and keeps the entered text for a
                    // retry.
                    Toast.makeText(activityContext,activityContext.getString(R.string.success),Toast.LENGTH_SHORT).show();
                    submitButton.setVisibility(View.VISIBLE);
                    commentWrapper.getEditText().setText("");
                    emailWrapper.getEditText().setText("");
                    offersAdapter.clearSelection();
                }

                @Override
                public void failure(RetrofitError error) {

                    submitButton.setVisibility(View.VISIBLE);
                }
            });

        }
    }

}
