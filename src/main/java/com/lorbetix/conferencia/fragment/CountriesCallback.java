package com.lorbetix.conferencia.fragment;

import com.lorbetix.conferencia.model.Country;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Stores every received country, then refills the spinner of whichever fragment is set
 * (ConfigFragment or LoginTelcelFragment); one must be set before success runs.
 */
class CountriesCallback implements Callback<List<Country>> {
    ConfigFragment fragment;

    LoginTelcelFragment telcelFragment;

    @Override
    public void success(List<Country> countries, Response response) {
        // An empty list stores nothing but still reloads.
        for (Country cont : countries)
        {
            cont.save();
        }
        if (fragment != null)
            fragment.loadCountries();
        if (telcelFragment != null)
            telcelFragment.loadCountries();
    }

    @Override
    public void failure(RetrofitError error) {

    }
}
