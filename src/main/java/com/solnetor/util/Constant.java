package com.solnetor.util;

import com.solnetor.app.BuildConfig;

public class Constant {

    // The app server; the system property server.url points runs and tests at another one.
    public static final String SERVER_URL = System.getProperty("server.url", BuildConfig.SERVER_URL);
    public static final String API_URL = SERVER_URL + "api/v1/";

    public static final String UPDATE_PHONE_NUMBER = API_URL + "update_phone";
    public static final String TRANSACTION_URL = API_URL + "transaction_add";

    public static int GET_SUCCESS_MSG;
    public static String whatsapp_number = null;
}
