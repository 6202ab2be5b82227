package com.dalrinex.utils;

/**
 * Answer of a registration request, given on the UI thread.
 */
public interface RegistrationCallback {
    void onRegistered();

    void onError(String message);
}
