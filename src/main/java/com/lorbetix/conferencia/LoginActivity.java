/*
 * Runs the account sign-in screen for the Android account manager. onCreate clears any stored
 * current user, builds a Retrofit client and picks the first fragment, stacking a register or
 * confirm fragment when a temporary user is pending. Fragments call startLogin, which saves the
 * credentials in fields and starts UserLoginTask. The task copies those fields into a result
 * Intent off the UI thread, then on the UI thread adds or updates the account, stores its auth
 * token, hands the result back and finishes.
 */
package com.lorbetix.conferencia;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lorbetix.conferencia.broadcast.HandlerService;
import com.lorbetix.conferencia.db.AccessData;
import com.lorbetix.conferencia.db.IServiceClient;
import com.lorbetix.conferencia.fragment.BaseFragment;
import com.lorbetix.conferencia.fragment.BlankFragment;
import com.lorbetix.conferencia.fragment.ConfirmFragment;
import com.lorbetix.conferencia.fragment.HelpOptionFragment;
import com.lorbetix.conferencia.fragment.LoginFragment;
import com.lorbetix.conferencia.fragment.RegisterFragment;
import com.lorbetix.conferencia.fragment.UserFragment;
import com.lorbetix.conferencia.model.User;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

public class LoginActivity extends AccountAuthenticatorActivity {

    /**
     * Intent extra key. When true, onCreate opens LoginFragment instead of UserFragment, and a
     * successful login creates the account if no account with that name exists yet.
     */
    public static String ARG_IS_ADDING_NEW_ACCOUNT = "ARG_IS_ADDING_NEW_ACCOUNT";
    public static String ARG_AUTH_TYPE = "ARG_AUTH_TYPE";
    /**
     * Bundle key under which onSaveInstanceState writes fragmentState, so that onCreate can read
     * it back after the activity is recreated.
     */
    private static String savedStateKey = "BDL_SELFRG";
    static Boolean falseValue = false;
    private final int apiUrlRes = R.string.APIURL;
    public Context context;
    public SmoothProgressBar progressBar;
    public String fragmentTag = "";
    public boolean busy = false;
    BroadcastReceiver receiver;
    View errorView;
    private AccountManager accountManager;
    private String authTokenType;
    private String authAccount;
    private String password;
    private String authToken;
    private String phone, accountType;
    /**
     * Written to and read from the saved state only. After a restore, 0 selects BlankFragment as
     * the fallback fragment.
     */
    private int fragmentState;
    private Object pendingTask;
    private BaseFragment currentFragment;
    private int fragmentTitle;
    private RestAdapter restAdapter;
    private IServiceClient serviceClient;
    private long userId;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(savedStateKey, this.fragmentState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.gc();
        this.context = this;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Any stored current user is deleted before the screen is built, so sign-in starts without
        // one. Delete failures are ignored so the screen still opens.
        User user = AccessData.getCurrentUser();
        if (user != null) {
            try {
                user.delete();
            } catch (Exception e) {
            }
        }
        //configurações iniciais do contexto
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout._activity_login);
        progressBar = (SmoothProgressBar) findViewById(R.id.google_now);
        this.progressBar.setVisibility(View.INVISIBLE);
        this.progressBar.progressiveStop();
        // Only fields marked with @Expose are serialized or parsed by this converter.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        restAdapter = new RestAdapter.Builder()
                .setConverter(new GsonConverter(gson))
                .setEndpoint(new HandlerService(context).getApiUrl())
                .build();
        this.serviceClient = restAdapter.create(IServiceClient.class);

        // On recreation the framework restores the fragments itself. A fallback is chosen only
        // when the container is empty: 0 gives a BlankFragment, and any other value gives none.
        if (savedInstanceState != null) {
            this.fragmentState = savedInstanceState.getInt(savedStateKey);
            FragmentManager fManager = getFragmentManager();
            fManager.beginTransaction();
            Fragment fragment = fManager.findFragmentById(R.id.fragment_main);
            if (fragment == null) {
                switch (this.fragmentState) {
                    case 0: {
                        this.currentFragment = new BlankFragment();
                        break;
                    }
                    default: {
                        this.currentFragment = null;
                        break;
                    }
                }
            }
        } else {
            // Fresh start: the base fragment is shown without a back-stack entry, so Back on it
            // leaves the activity.
            if (getIntent().getBooleanExtra(LoginActivity.ARG_IS_ADDING_NEW_ACCOUNT, false)) {
                this.currentFragment = new LoginFragment();
            } else {
                this.currentFragment = new UserFragment();
            }
            this.showFragment(currentFragment, 0);
            // A pending temporary user stacks RegisterFragment when its type is true and
            // ConfirmFragment otherwise. Because this goes on the back stack, Back returns to the
            // base fragment.
            if (AccessData.getUserTmp() != null) {
                if (AccessData.getUserTmp().type) {
                    this.currentFragment = new RegisterFragment();
                } else {
                    this.currentFragment = new ConfirmFragment();
                }
                this.showFragmentWithBackStack(currentFragment, 1);
            }
        }
        // These fields come from the launching intent. startLogin later overwrites the account
        // name, type and token type.
        this.accountManager = AccountManager.get(getBaseContext());
        this.authAccount = getIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        this.accountType = getIntent().getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
        this.authTokenType = getIntent().getStringExtra(AccountManager.KEY_AUTHTOKEN);
    }

    /**
     * Replaces whatever is in fragment_main without a back-stack entry, so Back cannot return to
     * the replaced fragment. A null page does nothing. A title id of 0 or less keeps the previous
     * fragmentTitle.
     */
    public final void showFragment(BaseFragment page, int type) {
        if (page != null) {
            this.fragmentTag = tagForFragmentType(type);
            FragmentManager fManager = getFragmentManager();
            FragmentTransaction transaction = fManager.beginTransaction();
            keepOrder(transaction);
            transaction.replace(R.id.fragment_main, page).commit();
            if (page.getTitleResId() > 0) {
                this.fragmentTitle = page.getTitleResId();
            }
        }
    }

    /**
     * Same as showFragment, but records the replace under fragmentTag. Pressing Back pops this
     * entry and brings the previous fragment back.
     */
    public final void showFragmentWithBackStack(BaseFragment page, int type) {
        if (page != null) {
            this.fragmentTag = tagForFragmentType(type);
            FragmentManager fManager = getFragmentManager();
            FragmentTransaction transaction = fManager.beginTransaction();
            keepOrder(transaction);
            transaction.replace(R.id.fragment_main, page).addToBackStack(this.fragmentTag).commit();
            if (page.getTitleResId() > 0) {
                this.fragmentTitle = page.getTitleResId();
            }
        }
    }

    /**
     * The fragments look their views up in the activity, so the replaced screen must leave before
     * the new one is created; from API 26 a target above 25 lets the framework reorder that.
     */
    private static void keepOrder(FragmentTransaction transaction) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            transaction.setReorderingAllowed(false);
        }
    }

    @Override
    public void onBackPressed() {
        // Pops one stacked fragment while any exist. Only with an empty back stack does Back fall
        // through to the default behaviour, which closes the activity.
        int count = getFragmentManager().getBackStackEntryCount();
        if (count == 0) {
            super.onBackPressed();
        } else {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver may be null or never registered. The exception that unregisterReceiver then
        // throws is swallowed so onPause still completes.
        try {
            this.context.unregisterReceiver(this.receiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * chama o fragmento "opções de ajuda"
     */
    public final void showHelpOptions() {
        this.showFragmentWithBackStack(new HelpOptionFragment(), 2);
    }

    /**
     * Stores the given credentials and starts the task that builds the login result.
     */
    public final void startLogin(String pAuthAccount, String pPassword, String pPhone,
                                 String pAccountType, String pAuthToken) {
        // When no account name is given, the phone string becomes the account name used for the
        // lookup and the new Account.
        this.authAccount = (pAuthAccount != null) ? pAuthAccount : pPhone;
        this.password = pPassword;
        this.phone = pPhone;
        this.accountType = pAccountType;
        this.authToken = pAuthToken;
        // Every caller stores the signed-in user before it starts the login.
        this.userId = AccessData.getCurrentUser().iduser;
        // A fixed token type replaces the value read from the intent in onCreate. onPostExecute
        // stores the token under this type.
        this.authTokenType = "hooplaAuth";
        UserLoginTask task = new UserLoginTask();
        // Only the task's result decides what happens next; startLogin returns at once.
        task.execute((Void) null);
    }

    /**
     * Builds the login result asynchronously and stores the account when it succeeds.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Intent> {

        @Override
        protected Intent doInBackground(Void... params) {
            // Runs off the UI thread and only reads the outer fields that startLogin set before
            // execute.
            return this.buildResultIntent();
        }

        @Override
        protected void onPostExecute(final Intent retIntent) {
            pendingTask = null;
            // A result carrying KEY_ERROR_MESSAGE does nothing here, so the activity stays open on
            // its current fragment.
            if (!retIntent.hasExtra("KEY_ERROR_MESSAGE")) {
                String accountPassword = retIntent.getStringExtra("PARAM_USER_PASS");
                String name = retIntent.getStringExtra("PARAM_USER_PHONE");
                final Account account = new Account(authAccount, retIntent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
                String authToken = retIntent.getStringExtra(AccountManager.KEY_AUTHTOKEN);

                // Compares names against the accounts of the app's configured account type. A
                // match only sets the flag, so duplicates behave like a single match.
                Account[] itensFromType = accountManager.getAccountsByType(getResources().getString(R.string.account_type));
                boolean exists = false;
                for (Account element : itensFromType) {
                    if (element.name.equals(authAccount)) {
                        exists = true;
                    }
                }
                //Not Exists and new Account Add Shall Add it
                if (getIntent().getBooleanExtra(LoginActivity.ARG_IS_ADDING_NEW_ACCOUNT, false) && !exists) {
                    Bundle params = new Bundle();
                    params.putString("PARAM_USER_PASS", password);
                    params.putString("PARAM_USER_PHONE", phone);
                    params.putLong("PARAM_USER_ID", userId);
                    retIntent.putExtras(params);
                    // The password and the phone, user id and password bundle are saved with the
                    // account as its user data.
                    accountManager.addAccountExplicitly(account, accountPassword, params);
                } else {//is Already Exists just Update
                    accountManager.setPassword(account, accountPassword);
                }
                accountManager.setAuthToken(account,
                        authTokenType, authToken);
                // Passes the extras to the authenticator response before finish(), then returns
                // the same Intent as the activity result.
                setAccountAuthenticatorResult(retIntent.getExtras());
                setResult(RESULT_OK, retIntent);
                finish();
            }
        }

        @Override
        protected void onCancelled() {
            // Clears pendingTask just as onPostExecute does.
            pendingTask = null;
        }

        /**
         * Copies the fields set by startLogin into extras. Any exception becomes a
         * KEY_ERROR_MESSAGE extra, which onPostExecute treats as a failed login.
         */
        private Intent buildResultIntent() {
            Intent returnIntent = new Intent();
            try {
                returnIntent.putExtra(AccountManager.KEY_ACCOUNT_NAME, authAccount);
                returnIntent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, accountType);
                returnIntent.putExtra(AccountManager.KEY_AUTHTOKEN, authToken);
                returnIntent.putExtra("PARAM_USER_PASS", password);
                returnIntent.putExtra("PARAM_USER_PHONE", phone);
                returnIntent.putExtra("PARAM_USER_ID", userId);
            } catch (Exception e) {
                returnIntent.putExtra("KEY_ERROR_MESSAGE", e.getMessage());
            }
            return returnIntent;
        }
    }

    /**
     * Hides and stops the progress bar
     */
    public final void hideProgress() {
        // Posts the change to the UI thread, so callers on background threads may call this.
        this.runOnUiThread(new Runnable() {
            public void run() {
                progressBar.setVisibility(View.INVISIBLE);
                progressBar.progressiveStop();
            }
        });
    }

    /**
     * Shows and starts the progress bar
     */
    public final void showProgress() {
        // Same pattern as hideProgress: the view change always runs on the UI thread.
        this.runOnUiThread(new Runnable() {
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.progressiveStart();
            }
        });
    }

    /**
     * Maps a screen type to a fragment tag, which is also the back-stack name. For example,
     * showHelpOptions passes 2, which yields "CASE_ADDUSER"; 0 yields "CASE_LISTGROUP"; any other
     * value yields an empty tag.
     */
    private static String tagForFragmentType(int type) {
        String fragTag = "";
        switch (type) {
            case 0: {
                fragTag = "CASE_LISTGROUP";
                break;
            }
            case 1:
            case 2:
            case 3: {
                fragTag = "CASE_ADDUSER";
                break;
            }
            default: {
                break;
            }
        }
        return fragTag;
    }
}
