/*
 * Links the app to an Android account and starts syncs for it. initAccount has to run first,
 * because it sets accountManager, accountType, provider and account. Until an account is known,
 * triggerRefresh requests nothing. When no account exists, one is added and its token is fetched
 * in a callback chain. An existing account goes straight to fetching its token. When the token
 * arrives, it is cached in the AccountManager and a setup_complete preference is saved. The
 * constructor context is cast to Activity for the token request.
 */
package com.lorbetix.conferencia.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lorbetix.conferencia.R;
import com.lorbetix.conferencia.db.AccessData;
import com.lorbetix.conferencia.model.User;

import java.io.IOException;

public class SyncUtils {
	private Context context;
	/**
	 * Account type
	 */
	public static String accountType;
	/**
	 * Provider
	 */
	private String provider;
	/**
	 * Account
	 */
	public Account account;

	/**
	 * The user id
	 */
	public Long userId;

	/**
	 * Sync interval constants
	 */
	private final long syncInterval = 3600;

	/**
	 * Account manager
	 */
	private AccountManager accountManager;
	/**
	 * Auth Token
	 */
	public String authToken;
	/**
	 * Preference key marking the setup as complete
	 */
	private final String setupKey = "setup_complete";
	/**
	 * Current user
	 */
	private User user;

	/**
	 * Constructor; reads the current user.
	 * 
	 * @param context
	 *            context, used as an Activity when requesting tokens
	 */
	public SyncUtils(final Context context) {
		this.context = context;

        user=AccessData.getCurrentUser();
	}

	/**
	 * Set up a new account, or fetch the token of the existing one
	 */
	@TargetApi(8)
	public final void initAccount(Context context) {
		// The AccountManager comes from the parameter context, but strings and the later token
		// request use the constructor's context.
		accountManager = (AccountManager) context
				.getSystemService(Context.ACCOUNT_SERVICE);
		// Static, so the last call to initAccount sets the type that every SyncUtils instance
		// uses.
		accountType = this.context.getString(R.string.account_type);
		provider = this.context.getString(R.string.account_provider);
		Account[] accounts = accountManager.getAccountsByType(accountType);
		// The parameter context must be an Activity so that AccountManager can show LoginActivity.
		// OnAccountAddComplete then sets account and asks for the token.
		if (accounts.length == 0) {
			accountManager.addAccount(accountType,
					"hooplaAuth", null, new Bundle(),
					(Activity) context, new OnAccountAddComplete(), null);

		} else {
			// When several accounts of this type exist, only the first one is used.
			account = accounts[0];
			fetchAuthToken();
		}



	}

	/**
	 * Request an immediate sync for the account
	 */
	public final void triggerRefresh() {
        Log.w("TriggerRefresh", "TriggerRefresh");
        user = AccessData.getCurrentUser();
        Log.w("TriggerRefresh", "" + (user != null ? user.iduser : null));
		Bundle b = new Bundle();
		// Manual and expedited flags ask the framework to run the sync right away, even if
		// automatic sync is off.
		b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		b.putBoolean( ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

        if(user !=null)
        b.putString("authtoken", user.token);
		// Does nothing until initAccount or the add-account callback has set account.
		if (account != null)
			ContentResolver.requestSync(account, provider, b);

	}

	/**
	 * Fetch the auth token for the account
	 */
	private void fetchAuthToken() {
		Bundle options = new Bundle();
		// Removes the stored user's token from the AccountManager cache, so a later peekAuthToken
		// no longer returns it.
		if(user!=null)
		accountManager.invalidateAuthToken(accountType, user.token);
		accountManager.getAuthToken(account,
				"hooplaAuth",
				options, (Activity) context,
				new OnAccountManagerComplete(), null);
	}

	/**
	 * Add complete
	 */
	public class OnAccountAddComplete implements
			AccountManagerCallback<Bundle> {
		@Override
		public void run(final AccountManagerFuture<Bundle> future) {
			Bundle bundle;
			try {
				// getResult throws when the user cancels or the authenticator fails. Each catch
				// below leaves account unset.
				bundle = future.getResult();
				// On cancellation or error, account stays unset.
				account = new Account(bundle.getString(AccountManager.KEY_ACCOUNT_NAME),
						bundle.getString(AccountManager.KEY_ACCOUNT_TYPE));
				fetchAuthToken();
			} catch (OperationCanceledException e) {
			} catch (AuthenticatorException e) {
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Account manager complete
	 */
	private class OnAccountManagerComplete implements
			AccountManagerCallback<Bundle> {
		@Override
		public void run(final AccountManagerFuture<Bundle> future) {
			Bundle bundle;
			try {
				bundle = future.getResult();
				// Keeps the token on this instance as a public field for callers that hold this
				// SyncUtils.
				authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
				userId = bundle.getLong("PARAM_USER_ID", 0);
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(context);
				// commit writes the flag synchronously before the token is cached.
				settings.edit().putBoolean(setupKey, true).commit();
				// Caching under "hooplaAuth" lets SyncAdapter find this token with peekAuthToken
				// when a sync runs.
				accountManager.setAuthToken(account,
						"hooplaAuth", authToken);
			} catch (OperationCanceledException e) {
			} catch (AuthenticatorException e) {
			} catch (IOException e) {
			}
		}
	}

}
