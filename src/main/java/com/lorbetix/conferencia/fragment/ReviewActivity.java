/*
 * Lets the user send a short suggestion to the app's backend from a form with a comment field and,
 * when no user is signed in, an email field. onCreate wires the views and builds a Retrofit client
 * over OkHttp with a TLS socket factory, an endpoint from HandlerService and a custom error
 * handler. Clicking submit validates the input and sends a Review asynchronously. The submit
 * button is hidden while the request is pending and shown again by either callback.
 */
package com.lorbetix.conferencia.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.lorbetix.conferencia.R;
import com.lorbetix.conferencia.broadcast.HandlerService;
import com.lorbetix.conferencia.db.AccessData;
import com.lorbetix.conferencia.db.IServiceClient;
import com.lorbetix.conferencia.helper.FunctionHelper;
import com.lorbetix.conferencia.model.Review;
import com.lorbetix.conferencia.model.User;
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

public class ReviewActivity extends AppCompatActivity implements View.OnClickListener {
    private Button submitButton;
    private CardView thanksCard;
    private TextInputLayout commentWrapper, emailWrapper;
    private IServiceClient serviceClient;
    /**
     * Null when AccessData has no current user; onClick then reads the email from the visible
     * email field instead of from this object.
     */
    private User user;
    private Context context;
    private View suggestView;
    private final String developerUrl = "http://developer.android.com";
    /**
     * Both are overwritten on every submit click from the current field contents.
     */
    private String message, email;


    public interface OnFragmentInteractionListener {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        submitButton = (Button) findViewById(R.id.submitBtn);
        submitButton.setVisibility(View.VISIBLE);
        commentWrapper = (TextInputLayout) findViewById(R.id.CommentWrapper);
        emailWrapper = (TextInputLayout) findViewById(R.id.EmailWrapper);
        submitButton.setOnClickListener(this);
        thanksCard = (CardView) findViewById(R.id.card_thanks);
        suggestView = findViewById(R.id.view_suggest);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.suggest);
        user = AccessData.getCurrentUser();
        // The email field is only made visible for anonymous users, matching the branch in onClick
        // that reads it.
        if (user == null)
            emailWrapper.setVisibility(View.VISIBLE);
        context = this;
        OkHttpClient okHttpClient = new OkHttpClient();
        // If either exception occurs, the trace is printed and the client keeps its default socket
        // factory, so setup still finishes.
        try {
            okHttpClient.setSslSocketFactory(new TLSSocketFactory());
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        HandlerService hs = new HandlerService(this);
        // The error handler is given this activity and the suggestion view.
        serviceClient = new RestAdapter.Builder()
                .setClient(new OkClient(okHttpClient))
                .setEndpoint(hs.getApiUrl())
                .setErrorHandler(new RetrofitHandlerError(this,suggestView))
                .build()
                .create(IServiceClient.class);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.submitBtn) {
            FunctionHelper.hideKeyboard(this);
            message = commentWrapper.getEditText().getText().toString().trim();
            if (user == null)
                email = emailWrapper.getEditText().getText().toString().trim();
            else
                email = user.email;
            // Errors from an earlier attempt are cleared first so only problems with the current
            // input stay on screen.
            commentWrapper.setError("");
            emailWrapper.setError("");
            // Email is checked before the message, so an invalid email returns early and the
            // short-message error is not shown in the same click.
            if (!FunctionHelper.isValidEmail(email)) {
                emailWrapper.setError(getString(R.string.notemail));
                return;
            }
            // The trimmed length must exceed 5: "hello" (5 characters) is rejected, "hello!" (6)
            // is sent.
            if (message.length() > 5) {
                // Hiding the button blocks a second submit while the call is in flight; both
                // callbacks below restore it.
                submitButton.setVisibility(View.GONE);
                Review review = new Review();
                review.customerEmail = email;
                // The fixed suffix is added to every message after the length check, so it never
                // counts toward the minimum.
                review.message = message + "/1-1";
                serviceClient.SendReview(review, new Callback<Response>() {
                    @Override
                    public void success(Response result, Response response) {
                        Toast.makeText(context, context.getString(R.string.success), Toast.LENGTH_SHORT).show();
                        submitButton.setVisibility(View.VISIBLE);
                        commentWrapper.getEditText().setText("");
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        // On failure the typed comment is kept, so the user can press submit again
                        // without retyping.
                        submitButton.setVisibility(View.VISIBLE);
                        Toast.makeText(context, context.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                commentWrapper.setError(getString(R.string.message_is_short));
            }
        }
    }


}
