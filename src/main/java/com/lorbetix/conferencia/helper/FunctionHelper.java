package com.lorbetix.conferencia.helper;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.lorbetix.conferencia.db.AccessData;
import com.lorbetix.conferencia.model.Country;
import com.lorbetix.conferencia.model.User;

public class FunctionHelper {

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * A short vibration. Without an activity (null) nothing happens.
     */
    public static void notifyError(Activity activity) {
        if (activity != null) {
            ((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200);
        }
    }

    /**
     * Keeps only the digits and a leading '+', then gives the number in E.164 for the region.
     * An unparsable number comes back with only those characters kept.
     */
    public static String normalizeNumber(String number, String region) {
        String digits = number.trim().replaceAll("(?!^\\+)[^0-9]", "");
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            return phoneUtil.format(phoneUtil.parse(digits, region), PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            return digits;
        }
    }

    public static boolean isValidEmail(CharSequence target) {
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static User getCurrentUser(){
        return AccessData.getCurrentUser();
    }
    /**
     * Returns 0 when the device locale's country has no row in the local table.
     */
    public static long getCountryId(Activity activity){

        String countryCode = activity.getResources().getConfiguration().locale.getCountry();
        Country country = AccessData.getCountryByShortDescription(countryCode);
        if(country != null) {
            return country.idcountry;
        }
        else
            return 0;
    }
    public static Country getCountryByCode(String code){
        return AccessData.getCountryByShortDescription(code);
    }
    /**
     * Keeps 8- or 10-character numbers unchanged and keeps the last 10 characters of longer ones.
     * Returns an empty string for 9 or fewer than 8 characters. Example: "+525512345678" (13
     * chars) becomes "5512345678". Null input throws.
     */
    public static String trimPhoneNumber(String phoneNumber){
        if(phoneNumber.length() == 10 || phoneNumber.length() == 8)
            return phoneNumber;
        if(phoneNumber.length() > 10){
            int start  = phoneNumber.length() - 10;
            phoneNumber = phoneNumber.substring(start);
        }else
            return "";
        return phoneNumber;
    }
    /**
     * Null or unparsable input yields an empty string rather than an exception. The number is
     * trimmed first, so longer numbers lose their leading characters, and countryCode decides the
     * region.
     */
    public static String toE164(String phoneNumber, String countryCode) {
        if(phoneNumber != null) {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber parsedNumber = null;
            try {
                parsedNumber = phoneUtil.parse(trimPhoneNumber(phoneNumber), countryCode);
            } catch (NumberParseException e) {
                e.printStackTrace();
            }
            if (parsedNumber == null)
                return "";
            return phoneUtil.format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
        } else
            return "";
    }
}
