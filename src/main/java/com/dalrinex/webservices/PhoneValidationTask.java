package com.dalrinex.webservices;

import android.os.AsyncTask;

import org.json.JSONObject;

/**
 * Sends a phone number for validation. On the UI thread: a registered number gives
 * onLoginSuccess with the server's message, a number that was sent an OTP gives onLoginFailure,
 * and a rejected request or a connection error gives onLoginError.
 */
public class PhoneValidationTask extends AsyncTask<Void, Void, Object> {

    public interface PhoneValidationListener {
        void onLoginSuccess(String message);

        void onLoginError(String message);

        void onLoginFailure();
    }

    private final PhoneValidationListener listener;
    private final String json;

    public PhoneValidationTask(PhoneValidationListener listener, String json) {
        this.listener = listener;
        this.json = json;
    }

    @Override
    protected Object doInBackground(Void... voids) {
        try {
            return new JSONObject(WebServiceHelper.post(ApiUrls.VALIDATE_PHONE_URL, json));
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof Exception) {
            listener.onLoginError(String.valueOf(((Exception) result).getMessage()));
        } else if (((JSONObject) result).optBoolean("registered")) {
            listener.onLoginSuccess(((JSONObject) result).optString("message"));
        } else {
            listener.onLoginFailure();
        }
    }
}
