package com.dalrinex.webservices;

/**
 * Answer of MerchantInfoTask, given on its worker thread.
 */
public interface MerchantInfoCallback {
    void onSuccess(String response);

    void onError(String message);
}
