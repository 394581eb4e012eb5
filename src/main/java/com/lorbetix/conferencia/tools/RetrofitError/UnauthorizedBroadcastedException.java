package com.lorbetix.conferencia.tools.RetrofitError;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lorbetix.conferencia.LoginActivity;
import com.lorbetix.conferencia.R;
import com.lorbetix.conferencia.db.AccessData;
import com.lorbetix.conferencia.model.User;

import retrofit.RetrofitError;

public class UnauthorizedBroadcastedException extends BroadcastedException {
    public UnauthorizedBroadcastedException(final Context context, RetrofitError error){
        super(context, error, EXCEPTION_TYPE.UNAUTHORIZED);


        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // clear the current user and account, then go back to the login screen
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.putExtra(LoginActivity.ARG_IS_ADDING_NEW_ACCOUNT, true);
                    User userCurrent = AccessData.getCurrentUser();
                    userCurrent.token = "";
                    userCurrent.save();
                    userCurrent.delete();



                    AccountManager accountManager = AccountManager.get(context);
                    // Removes the first account of the app's account type.
                    Account[] accounts = accountManager.getAccountsByType(context.getResources().getString(R.string.account_type));


                    // removeAccount is asynchronous and no callback is given, so the login screen
                    // can start before the removal finishes. With no account, only the login screen
                    // is started.
                    if (accounts.length > 0)
                        accountManager.removeAccount(accounts[0], null, null);
                    context.startActivity(intent);

                } catch (Exception e) {
                    // nothing to do if the logout fails
                }
            }
        });
    }
}
