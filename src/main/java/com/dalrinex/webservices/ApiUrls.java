package com.dalrinex.webservices;

/**
 * Where the registration backend is. The base URL is a setting, the system property
 * "niki.api.base", and points at the backend stand-in on this machine unless set.
 */
public class ApiUrls {
    public static final String BASE_URL = System.getProperty("niki.api.base", "http://localhost:8765/");

    public static final String MERCHANT_INFO_URL = BASE_URL + "merchantInfo";
    public static final String VALIDATE_PHONE_URL = BASE_URL + "validatePhone";
    public static final String REGISTER_URL = BASE_URL + "register";
    public static final String OTP_CALL_URL = BASE_URL + "otpOnCall";
}
