/*
 * Handles the server's reply to a PIN confirmation request sent by ConfirmFragment, reading and
 * changing that fragment's package-private fields. On success it takes the token from the
 * Authorization response header and swaps in the locally stored country. It then rewrites the
 * phone number in E.164 form for that country, saves the user, deletes the temporary user and
 * hides the soft keyboard. If the fragment is still attached to a LoginActivity, it hands the
 * credentials to startLogin. On failure it re-enables the check button and hides MainActivity's
 * progress.
 */
package com.lorbetix.conferencia.fragment;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.lorbetix.conferencia.LoginActivity;
import com.lorbetix.conferencia.db.AccessData;
import com.lorbetix.conferencia.helper.FunctionHelper;
import com.lorbetix.conferencia.model.User;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;

class ConfirmCallback implements Callback<User> {
    
    /**
     * The screen that started the request; its tmpUser, accountType, context and checkPinButton
     * are read and changed here.
     */
    final ConfirmFragment fragment;

    ConfirmCallback(ConfirmFragment confirmFragment) {
        this.fragment = confirmFragment;
    }

    @Override
    public void success(User responseData, Response response) {

        Log.w("telceltype", responseData.userType);

        // Names are compared with case-sensitive equals, so only the exact spelling
        // "Authorization" matches; if several headers match, the last one wins, and if none does
        // the token stays as the body gave it.
        for(Header header : response.getHeaders()){
            if (header.getName().equals("Authorization")){
                responseData.token=header.getValue();
            }
        }

        responseData.isUser=true;
        // The stored country must be in place before the next line, which passes its
        // shortDescription to toE164 as the region.
        responseData.idcountry = AccessData.getCountryById (responseData.idcountry.idcountry);
        responseData.phoneNumber= FunctionHelper.toE164(responseData.phoneNumber, responseData.idcountry.shortDescription);
        responseData.save();
        fragment.tmpUser.delete();

        String emailString = responseData.email;
        String pwdString = fragment.tmpUser.getPassword();
        String phoneString = responseData.phoneNumber;
        String accountType = fragment.accountType;
        String token = responseData.token;

        try {

            // Check if no view has focus:
            View view = fragment.getActivity().getCurrentFocus();
            // If no view has focus, getCurrentFocus returns null and the NullPointerException on
            // the next line falls into the empty catch, so login still goes ahead.
            InputMethodManager inputManager = (InputMethodManager) fragment.context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        }catch (Exception e){

        }finally {
            // The finally block runs whether or not hiding the keyboard failed; a fragment already
            // detached from its activity stops here without logging in.
            if(fragment.getActivity() == null) {
                return;
            }
            if(fragment.getActivity() instanceof LoginActivity)
                ((LoginActivity)fragment.getActivity()).startLogin(emailString, pwdString, phoneString, accountType, token);
        }
    }

    @Override
    public void failure(RetrofitError error) {
        // The button was disabled before the request, so this is what lets the user try the PIN
        // again.
        fragment.checkPinButton.setEnabled(true);
        fragment.notifyMainActivity();
    }
}
