package com.lorbetix.conferencia.fragment;

import com.lorbetix.conferencia.model.Country;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Stores a downloaded country list and then rebuilds the spinner from the database. fragment must
 * be set before success is called.
 */
class CountriesCallback implements Callback {

    LoginTelcelFragment fragment;

    @Override
    public void success(Object o, Response response) {

        // Unchecked cast: the response body is assumed to be a list of Country.
        java.util.List<Country> countries = (java.util.List<Country>)o;
        for (Country country : countries) {
            country.save();
        }

        fragment.loadCountries();
    }

    @Override
    public void failure(RetrofitError error) {

    }
}
