/*
 * Reports a finished payment to the app server for the Activity it was made with. purchasedItem
 * starts from Gson's JSON form of an API instance and adds the user id held by MyApplication and
 * the plan, payment and coupon values. It posts that JSON, Base64-encoded, as the "data" form
 * field to the transaction URL, and the reply handler decides whether the screen closes.
 */
package com.solnetor.app;

import android.app.Activity;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.solnetor.util.API;
import com.solnetor.util.Constant;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class Transaction {

    private final Activity mContext;

    public Transaction(Activity context) {
        this.mContext = context;
    }

    public void purchasedItem(String planId, String paymentId, String paymentGateway,
                              String couponCode, String couponPercentage) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        JsonObject jsObj = new Gson().toJsonTree(new API()).getAsJsonObject();
        jsObj.addProperty("user_id", MyApplication.getInstance().getAppUserId());
        jsObj.addProperty("plan_id", planId);
        jsObj.addProperty("payment_id", paymentId);
        jsObj.addProperty("payment_gateway", paymentGateway);
        jsObj.addProperty("coupon_code", couponCode);
        jsObj.addProperty("coupon_percentage", couponPercentage);
        params.put("data", API.toBase64(jsObj.toString()));

        client.post(Constant.TRANSACTION_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject objJson = new JSONObject(new String(responseBody));
                    // The reply's result is the first object of its VIDEO_STREAMING_APP array, and
                    // its msg is shown whatever success holds.
                    JSONObject objJsonResp = objJson.getJSONArray("VIDEO_STREAMING_APP").getJSONObject(0);
                    Toast.makeText(mContext, objJsonResp.getString("msg"), Toast.LENGTH_SHORT).show();
                    // Only success equal to 1 sets RESULT_OK and finishes the screen; any other
                    // value leaves it open after the toast.
                    if (objJsonResp.getInt("success") == 1) {
                        mContext.setResult(Activity.RESULT_OK);
                        mContext.finish();
                    }
                } catch (JSONException e) {
                    // A reply in another shape is only logged, with no toast and the screen left
                    // open.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Network and HTTP errors show a fixed message and also leave the screen open.
                Toast.makeText(mContext, "Could not record the purchase, please try again.", Toast.LENGTH_LONG).show();
            }
        });
    }
}
