/*
 * Shows the available subscription plans in a two-column grid and lets the signed-in user
 * subscribe to or cancel each one. onCreate builds a Retrofit client with a TLS socket factory, a
 * token authenticator, Gson limited to exposed fields and an Authorization header taken from the
 * stored user. loadSubscriptions then fetches the plan catalogue, followed by the user's own
 * plans, and hands both to the adapter. Toggling an item opens a dialog whose accept button sends
 * a subscribe or cancel request, and each success reloads through loadSubscriptions. The
 * subscriptions field and the freeNotice view are shared by these callbacks, and the notice
 * depends on the user type, the subscriber type and whether the user holds plans.
 */
package com.lorbetix.conferencia.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lorbetix.conferencia.R;
import com.lorbetix.conferencia.adapter.ListSuscriptionAdapter;
import com.lorbetix.conferencia.broadcast.HandlerService;
import com.lorbetix.conferencia.db.AccessData;
import com.lorbetix.conferencia.db.IServiceClient;
import com.lorbetix.conferencia.model.Suscription;
import com.lorbetix.conferencia.model.UserSuscription;
import com.lorbetix.conferencia.model.User;
import com.lorbetix.conferencia.tools.RetrofitError.RetrofitHandlerError;
import com.lorbetix.conferencia.tools.RetrofitError.TokenAuthenticator;
import com.lorbetix.conferencia.tools.TLSSocketFactory;
import com.squareup.okhttp.OkHttpClient;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.lang.reflect.Modifier;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class PlanActivity extends AppCompatActivity {

    /**
     * Retrofit interface built in onCreate; every catalogue, plan, subscribe and cancel call goes
     * through it, so it must exist before loadSubscriptions or any dialog runs.
     */
    IServiceClient serviceClient;
    SmoothProgressBar progressBar;
    /**
     * Current user read from AccessData in onCreate; its iduser, token, telcelSubscriberType,
     * userType and recording fields drive every request and branch here.
     */
    User user;
    ListSuscriptionAdapter subscriptionAdapter;
    /**
     * Starts empty and is passed to the adapter when the adapter is built; each successful
     * catalogue load reassigns it to the server's list with the blank entry inserted.
     */
    List<Suscription> subscriptions = new ArrayList<>();
    /**
     * Notice view whose visibility and text are set in both loadSubscriptions branches, partly
     * before the replies arrive and partly after.
     */
    TextView freeNotice;

    private RecyclerView recyclerView;

    /**
     * Hides and stops the bar through runOnUiThread, so it works from any thread; both outcomes of
     * a subscribe request call it.
     */
    public final void hideProgressBar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.INVISIBLE);
                progressBar.progressiveStop();
            }
        });
    }

    // Loads the available plans, inserts a blank entry at position 1 and marks the user's current subscriptions
    final void loadSubscriptions() {
        // A non-null subscriber type selects the branch that can show the notice; the other branch
        // can only hide it.
        if (user.telcelSubscriberType != null) {
            serviceClient.suscriptions(new Callback<List<Suscription>>() {
                @Override
                public void success(List<Suscription> suscriptions, Response response) {

                    Suscription blank = new Suscription();
                    blank.description = "blank";
                    // The field is replaced by the server's list, so the adapter's original list
                    // is no longer the one being shown. An empty server list gets the blank entry
                    // alone, so nothing is displayed.
                    subscriptions = suscriptions;
                    // For a catalogue [A, B, C], min(1, 3) is 1 and the list becomes [A, blank, B,
                    // C].
                    subscriptions.add(Math.min(1, subscriptions.size()), blank);
                    // The user's own plans are fetched only after the catalogue arrives, so
                    // updateSuscriptions always receives both lists together.
                    serviceClient.getSubscriptionUser(user.iduser, new Callback<List<UserSuscription>>() {
                        @Override
                        public void success(List<UserSuscription> plans, Response response) {
                            // In this branch a user with no plans gets the notice shown, with
                            // whatever text the user-type checks below set, or the text the view
                            // already had.
                            if (plans.size() <= 0) {
                                freeNotice.setVisibility(View.VISIBLE);
                            }
                            subscriptionAdapter.updateSuscriptions(subscriptions, plans);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                        }
                    });
                }

                @Override
                public void failure(RetrofitError error) {

                }
            });

            // Runs as soon as the request is queued, not after its reply, so the text is chosen
            // before either list arrives. Influencer and seller types take priority over the
            // corporate check, and userType must be non-null because equals is called on it.
            if (user.userType.equals("INFLUENCERS") || user.userType.equals("VENDEDORES")) {
                freeNotice.setVisibility(View.VISIBLE);
                freeNotice.setText(R.string.whitelist);
            } else {
                // Reached only for other user types; a corporate subscriber type gets the
                // corporate text, and any other value leaves the notice unchanged.
                if (user.telcelSubscriberType.equals("CORPORATIVO")) {
                    freeNotice.setVisibility(View.VISIBLE);
                    freeNotice.setText(R.string.corporativo);
                }
            }
        } else {
            // Without a subscriber type the catalogue load is identical, but the notice is only
            // ever hidden, once the user turns out to hold at least one plan.
            serviceClient.suscriptions(new Callback<List<Suscription>>() {
                @Override
                public void success(List<Suscription> suscriptions, Response response) {

                    Suscription blank = new Suscription();
                    blank.description = "blank";
                    subscriptions = suscriptions;
                    subscriptions.add(Math.min(1, subscriptions.size()), blank);
                    serviceClient.getSubscriptionUser(user.iduser, new Callback<List<UserSuscription>>() {
                        @Override
                        public void success(List<UserSuscription> plans, Response response) {
                            // An empty plan list leaves the notice as it was; one or more plans
                            // remove it from the layout.
                            if (plans.size() > 0) {
                                freeNotice.setVisibility(View.GONE);
                            }
                            subscriptionAdapter.updateSuscriptions(subscriptions, plans);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                        }
                    });
                }

                @Override
                public void failure(RetrofitError error) {

                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan);

        // Assumes the theme provides a support action bar; the up arrow is enabled and the plan
        // title set.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_activity_plan);
        progressBar = (SmoothProgressBar) findViewById(R.id.google_now);
        freeNotice = (TextView) findViewById(R.id.txtfree);
        // The bar starts hidden and is shown only while a subscribe request is in flight.
        progressBar.setVisibility(View.INVISIBLE);
        progressBar.progressiveStop();

        // The stored user must be present, since its fields are read without null checks
        // throughout this screen.
        user = AccessData.getCurrentUser();

        // HTTP client with the TLS socket factory and the token authenticator
        OkHttpClient client = new OkHttpClient();
        // If the TokenAuthenticator constructor or the TLS factory throws one of the caught
        // exceptions, the trace is printed and setup continues; the authenticator set below is
        // whatever was assigned before the throw, possibly null, and OkHttp keeps its default
        // socket factory.
        TokenAuthenticator tokenauth = null;
        try {
            tokenauth = new TokenAuthenticator(this);
            client.setSslSocketFactory(new TLSSocketFactory());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        client.setAuthenticator(tokenauth);

        // Nulls are written out, and transient, static and final fields are skipped.
        Gson gson = new GsonBuilder()
                .serializeNulls()
                .excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.STATIC, Modifier.FINAL)
                        // exclude fields that don't use the annotation @Expose
                .excludeFieldsWithoutExposeAnnotation()
                .create();

        // The base URL comes from HandlerService.getApiUrl, the same source RegisterFragment uses.
        HandlerService service = new HandlerService(this);
        // Errors pass through RetrofitHandlerError, given this activity and its root content view;
        // each failure callback receives what that handler returns.
        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(service.getApiUrl())
                .setClient(new OkClient(client))
                .setConverter(new GsonConverter(gson))
                .setErrorHandler(new RetrofitHandlerError(PlanActivity.this,
                        findViewById(android.R.id.content)))
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        // user.token is read on every request, so a token later stored on the same
                        // User object is used without rebuilding the adapter.
                        request.addHeader("Authorization", user.token);
                    }
                })
                .build();

        serviceClient = adapter.create(IServiceClient.class);
        // Subscribes this device to a Firebase Cloud Messaging topic named "S_" plus the user id,
        // for example S_42 for user 42.
        FirebaseMessaging.getInstance().subscribeToTopic("S_"+user.iduser);
        // Runs before subscriptionAdapter is assigned below; the adapter is first touched inside
        // the reply callbacks, which Retrofit delivers on the main thread after onCreate returns.
        loadSubscriptions();

        // Built with the initial empty list; real content arrives later through
        // updateSuscriptions.
        subscriptionAdapter = new ListSuscriptionAdapter(subscriptions, R.layout.suscription_inner_content);
        // Toggle events open a confirmation dialog; plain clicks only show a prerequisite toast
        // for hidden recording plans.
        subscriptionAdapter.setOnItemClickListener(new ListSuscriptionAdapter.OnItemClickListener() {
            @Override
            public final void onSuscriptionToggle(final Suscription subscription, final boolean subscribed) {

                AlertDialog.Builder builder = new AlertDialog.Builder(PlanActivity.this);
                StringBuilder sb = new StringBuilder();
                LayoutInflater factory = getLayoutInflater();
                // Inflated with no parent for use as the dialog body; its description TextView
                // receives the message assembled in sb.
                final View view = factory.inflate(R.layout.plan_layout, null);
                final TextView txt = (TextView) view.findViewById(R.id.description);
                // subscribed false shows the price dialog. True shows either the recording
                // notice or the unsubscribe notice, which has the same accept logic.
                if (!subscribed) {

                    // The detail_plan resource is a format string filled with the plan's price.
                    String format = String.format(getResources().getString(R.string.detail_plan), subscription.price);

                    // For the daily recording plan the per-month phrase in the formatted text is
                    // swapped for a per-day one.
                    if (subscription.description.equals("RecordingPerDay"))
                        format = format.replace("al mes", "por día");
                    sb.append(format);
                    txt.setText(sb);
                    builder.setView(view)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // selected false sends a subscribe request; selected null or
                                    // true sends a cancellation instead.
                                    if (subscription.selected != null && !subscription.selected) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressBar.setVisibility(View.VISIBLE);
                                                progressBar.progressiveStart();
                                            }
                                        });
                                        // The bar is shown before the request; success and failure
                                        // both hide it, and success also reloads the lists.
                                        serviceClient.suscribeUser(user.iduser, subscription.idsubscriptionType, new Callback<Response>() {
                                            @Override
                                            public void success(Response result, Response response) {
                                                Toast.makeText(getApplicationContext(), getString(R.string.subscribe_success),
                                                        Toast.LENGTH_LONG).show();
                                                // Reload refetches the catalogue and the user's
                                                // plans, replacing the list handed to the adapter.
                                                loadSubscriptions();
                                                hideProgressBar();
                                            }

                                            @Override
                                            public void failure(RetrofitError error) {
                                                hideProgressBar();
                                            }
                                        });
                                    } else {
                                        // Cancellation shows no progress bar; on success it shows
                                        // a toast and reloads, and on failure nothing happens
                                        // here.
                                        serviceClient.cancelSuscription(user.iduser, subscription.idsubscriptionType, new Callback<Response>() {
                                            @Override
                                            public void success(Response result, Response response) {
                                                Toast.makeText(getApplicationContext(), getString(R.string.unsubscribe_success),
                                                        Toast.LENGTH_LONG).show();
                                                loadSubscriptions();
                                            }

                                            @Override
                                            public void failure(RetrofitError error) {

                                            }
                                        });
                                    }
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });
                } else {
                    // A user with recording on who toggles a plan whose description contains
                    // "conference", in any letter case, gets an informational notice whose accept
                    // button sends nothing.
                    if (user.recording && subscription.description.toLowerCase().contains("conference")) {
                        String notice = getResources().getString(R.string.recording_active);

                        sb.append(notice);
                        txt.setText(sb);
                        builder.setView(view)
                                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                    } else {
                        // Otherwise the unsubscribe notice is shown, and accept applies the same
                        // selected test as the price dialog.
                        String notice = getResources().getString(R.string.detail_planunsubscribe);

                        sb.append(notice);
                        txt.setText(sb);
                        builder.setView(view)
                                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        if (subscription.selected != null && !subscription.selected) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    progressBar.setVisibility(View.VISIBLE);
                                                    progressBar.progressiveStart();
                                                }
                                            });
                                            serviceClient.suscribeUser(user.iduser, subscription.idsubscriptionType, new Callback<Response>() {
                                                @Override
                                                public void success(Response result, Response response) {
                                                    Toast.makeText(getApplicationContext(), getString(R.string.subscribe_success),
                                                            Toast.LENGTH_LONG).show();
                                                    loadSubscriptions();
                                                    hideProgressBar();
                                                }

                                                @Override
                                                public void failure(RetrofitError error) {
                                                    hideProgressBar();
                                                }
                                            });
                                        } else {
                                            serviceClient.cancelSuscription(user.iduser, subscription.idsubscriptionType, new Callback<Response>() {
                                                @Override
                                                public void success(Response result, Response response) {
                                                    Toast.makeText(getApplicationContext(), getString(R.string.unsubscribe_success),
                                                            Toast.LENGTH_LONG).show();
                                                    loadSubscriptions();
                                                }

                                                @Override
                                                public void failure(RetrofitError error) {

                                                }
                                            });
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                });
                    }
                }


                // A new dialog is built for each toggle; the cancel button only dismisses it.
                builder.create().show();

            }

            @Override
            public final void onSuscriptionClick(Suscription subscription) {
                String notice = "";
                // Only the two recording plans marked hidden produce a message: the daily plan
                // gets the daily prerequisite text and the monthly plan the general one.
                switch (subscription.description) {
                    case "RecordingPerDay":
                        if (subscription.hidden)
                            notice = getString(R.string.product_prerequisite_daily);
                        break;
                    case "RecordingPerMonth":
                        if (subscription.hidden)
                            notice = getString(R.string.product_prerequisite);

                }
                // Any other description, or a recording plan that is not hidden, leaves the notice
                // empty, so no toast appears.
                if (!notice.equals(""))
                    Toast.makeText(getApplicationContext(), notice,
                            Toast.LENGTH_LONG).show();
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);

        // Two spans, vertical, not reversed, so plans fill two per row from the top.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(subscriptionAdapter);
    }
}
