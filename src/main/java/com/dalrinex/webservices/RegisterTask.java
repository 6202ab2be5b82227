package com.dalrinex.webservices;

import android.content.Context;
import android.os.AsyncTask;

import com.dalrinex.utils.RegistrationCallback;

/**
 * Posts a registration. On the UI thread: onRegistered on success, else onError with the
 * server's message or the connection error's.
 */
public class RegisterTask extends AsyncTask<Void, Void, Exception> {
    private final RegistrationCallback callback;
    private final String json;

    public RegisterTask(Context context, RegistrationCallback callback, String json) {
        this.callback = callback;
        this.json = json;
    }

    @Override
    protected Exception doInBackground(Void... voids) {
        try {
            WebServiceHelper.post(ApiUrls.REGISTER_URL, json);
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    protected void onPostExecute(Exception error) {
        if (error == null) {
            callback.onRegistered();
        } else {
            callback.onError(String.valueOf(error.getMessage()));
        }
    }
}
