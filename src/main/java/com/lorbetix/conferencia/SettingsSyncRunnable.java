/*
 * Fetches group types, languages and general settings from the API over OkHttp with a
 * TLSSocketFactory, then saves each item locally. The activity field must be set before run(),
 * because the error handler uses its errorView and the endpoint comes from its APIURL string. The
 * three service calls block, so run() belongs on a worker thread.
 */
package com.lorbetix.conferencia;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lorbetix.conferencia.db.IServiceClient;
import com.lorbetix.conferencia.model.GeneralSetting;
import com.lorbetix.conferencia.model.GroupType;
import com.lorbetix.conferencia.model.Language;
import com.lorbetix.conferencia.tools.RetrofitError.RetrofitHandlerError;
import com.lorbetix.conferencia.tools.TLSSocketFactory;
import com.squareup.okhttp.OkHttpClient;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

/**
 * Recebe da API as configurações gerais
 */
class SettingsSyncRunnable implements Runnable {

    LoginActivity activity;

    @Override
    public void run() {
        try {
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            OkHttpClient client = new OkHttpClient();
            // Building the socket factory can throw the two security exceptions caught below.
            // Those are only printed, and then nothing is fetched or saved.
            client.setSslSocketFactory(new TLSSocketFactory());
            IServiceClient service = new RestAdapter.Builder()
                    .setClient(new OkClient(client))
                    .setConverter(new GsonConverter(gson))
                    .setErrorHandler(new RetrofitHandlerError(this.activity, this.activity.errorView))
                    .setEndpoint(this.activity.getString(R.string.APIURL))
                    .build()
                    .create(IServiceClient.class);
            // All three lists are fetched before any saving starts, so a failing request leaves no
            // partial set from this run.
            List<GroupType> groupTypes = service.GroupTypes();
            List<Language> languages = service.Languages();
            List<GeneralSetting> genSettings = service.parameters();
            // Logs the number of general settings received under the tag "settings".
            Log.w("settings", genSettings.size() + "");
            for (GroupType item : groupTypes) {
                item.save();
            }
            for (Language item : languages) {
                item.save();
            }
            for (GeneralSetting item : genSettings) {
                item.save();
            }
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }
}
