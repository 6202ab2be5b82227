package com.dalrinex.webservices;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

/**
 * Asks the backend for the merchant of a key. The callback runs on the worker thread; the caller
 * moves to the UI thread itself.
 */
public class MerchantInfoTask extends AsyncTask<Void, Void, Void> {
    private final String merchantKey;
    private final MerchantInfoCallback callback;

    public MerchantInfoTask(Context context, String merchantKey, MerchantInfoCallback callback) {
        this.merchantKey = merchantKey;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            JSONObject params = new JSONObject();
            params.put("merchantKey", merchantKey);
            callback.onSuccess(WebServiceHelper.post(ApiUrls.MERCHANT_INFO_URL, params.toString()));
        } catch (Exception e) {
            callback.onError(String.valueOf(e.getMessage()));
        }
        return null;
    }
}
