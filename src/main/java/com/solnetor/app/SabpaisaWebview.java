/*
 * Runs a hosted payment page in a WebView for one plan purchase and records the purchase when the
 * page lands on a success path. onCreate reads the plan, price, phone and the gateway and return
 * URLs from the launching Intent. It then starts the payment, or first asks for a phone number
 * when the app holds none. The phone flow goes from alert to input dialog to server update, then
 * to setPhoneResult, which saves the number and reloads the payment page after a short delay. The
 * WebViewClient checks each finished page and closes the activity on a success or failure path.
 */
package com.solnetor.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Patterns;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.solnetor.util.API;
import com.solnetor.util.Constant;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SabpaisaWebview extends AppCompatActivity {
    WebView webView;
    /**
     * All five strings come from Intent extras in onCreate; setPhoneResult replaces userPhone with
     * the newly saved number before the payment URL is rebuilt.
     */
    String redirectUrl, userPhone, successUrl, planId, planPrice;
    MyApplication myApplication;
    ProgressDialog pDialog;
    /**
     * strPhoneNo holds the number typed in the dialog from validation until the server reply;
     * strMessage holds the server's msg text, which is shown when the update is refused.
     */
    String strPhoneNo,strMessage;
    /**
     * Guards setPhoneResult so a second successful server reply cannot save the number and reload
     * the payment page a second time.
     */
    private boolean phoneUpdated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_pe_webview);
        
        // Setup Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.payment));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        
        // Get data from Intent
        Intent intent = getIntent();
        planId = intent.getStringExtra("planId");
        planPrice = intent.getStringExtra("planPrice");
        userPhone = intent.getStringExtra("userPhone");
        redirectUrl = intent.getStringExtra("redirectUrl");
        successUrl = intent.getStringExtra("successUrl");
        
        // Initialize WebView
        webView = findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        
        myApplication = MyApplication.getInstance();
        pDialog = new ProgressDialog(this);
        
        // The choice uses the phone stored in MyApplication, not the userPhone extra, so an empty
        // stored number sends the user to the number dialog even if the Intent carried a phone.
        if (myApplication.getUserPhone().isEmpty()) {
            showErrorPhone("Sabpaisa");
        } else {
            getSabpaisaPayment();
        }
    }
    
    /**
     * Builds the gateway URL from the stored name and email, with fixed placeholders when either
     * is null or empty, plus the Intent's phone, amount and return URL. Only the amount goes
     * through encode; phone, name and email are percent-encoded and the return URL is appended as
     * given.
     */
    private void getSabpaisaPayment() {
        String userName = (myApplication.getUserName() != null && !myApplication.getUserName().isEmpty()) 
                ? myApplication.getUserName() : "Customer";
        String email = (myApplication.getUserEmail() != null && !myApplication.getUserEmail().isEmpty())
                ? myApplication.getUserEmail() : "user@example.com";
        
        // Build Sabpaisa payment URL
        String url = redirectUrl.concat("?")
                .concat("mob=").concat(Uri.encode(userPhone))
                .concat("&name=").concat(Uri.encode(userName))
                .concat("&customer_name=").concat(Uri.encode(userName))
                .concat("&email=").concat(Uri.encode(email))
                .concat("&amount=").concat(encode(planPrice))
                .concat("&return_url=").concat(successUrl);
        
        webView.loadUrl(url);
        
        // A new client is attached on each call and replaces any earlier one, so a reload started
        // from setPhoneResult gets the same page checks.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String pageUrl) {
                // Hides the progress dialog that setPhoneResult shows before a reload; on the
                // first load nothing is showing and the call has no effect.
                dismissProgressDialog();
                
                Uri uri = Uri.parse(pageUrl);
                List<String> pathSegments = uri.getPathSegments();
                
                // Reads the last two path segments as status and payment id: a page at
                // /pay/SUCCESS/ABC123 gives status SUCCESS and id ABC123. Paths with fewer than
                // two segments, and any other status, leave the activity open on that page.
                if (pathSegments.size() >= 2) {
                    String status = pathSegments.get(pathSegments.size() - 2);
                    String paymentId = pathSegments.get(pathSegments.size() - 1);
                    
                    // The comparison is case-sensitive: SUCCESS must be upper case to record the
                    // purchase, and failed must be lower case to report a failure.
                    if (status.equals("SUCCESS")) {
                        // Records the plan purchase with the last path segment as payment id
                        // before finishing, so the id has to be part of the final redirect path.
                        new Transaction(SabpaisaWebview.this).purchasedItem(
                                planId, paymentId, "Sabpaisa Android", "", "");
                        Toast.makeText(SabpaisaWebview.this, "Payment Successful", Toast.LENGTH_SHORT).show();
                        finish();
                    } else if (status.equals("failed")) {
                        Toast.makeText(SabpaisaWebview.this, "Payment Failed", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
                super.onPageFinished(view, pageUrl);
            }
        });
    }
    
    /**
     * Base64 of the string's bytes with no line breaks; 199 becomes MTk5. A null amount throws
     * here, so the planPrice extra must be present.
     */
    public String encode(String amount) {
        return Base64.encodeToString(amount.getBytes(), Base64.NO_WRAP);
    }
    
    /**
     * Shows an alert titled with the given label that asks for a phone number; OK opens the number
     * dialog, and the negative button has an empty label and no action.
     */
    public void showErrorPhone(String activity) {
        new AlertDialog.Builder(this)
                .setTitle(activity)
                .setMessage(getString(R.string.add_number))
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(R.string.ok, (dialog, whichButton) -> addYourNumber())
                .setNegativeButton("", null)
                .show();
    }
    
    /**
     * Continue keeps the dialog open with a toast for an empty entry or one that fails the
     * pattern, and passes a valid number on to updatePhoneOnServer.
     */
    private void addYourNumber() {
        final Dialog dialog = new Dialog(this, R.style.MyTheme);
        dialog.setContentView(R.layout.number_update);
        dialog.setCancelable(true);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        
        final Button btnContinue = dialog.findViewById(R.id.btnContinue);
        final EditText edtPhone = dialog.findViewById(R.id.editText_number);
        
        btnContinue.setOnClickListener(v -> {
            String phoneNumber = edtPhone.getText().toString();
            if (phoneNumber.isEmpty()) {
                Toast.makeText(this, "please enter phone number.", Toast.LENGTH_SHORT).show();
            } else if (isValidMobile(phoneNumber)) {
                strPhoneNo = phoneNumber;
                updatePhoneOnServer(dialog);
            } else {
                Toast.makeText(this, "please enter valid phone number.", Toast.LENGTH_LONG).show();
            }
        });
        dialog.show();
    }
    
    /**
     * Sends the user id and the new phone inside the API object's JSON, Base64-encoded by
     * API.toBase64, as the single data form field.
     */
    private void updatePhoneOnServer(Dialog dialog) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        JsonObject jsObj = new Gson().toJsonTree(new API()).getAsJsonObject();
        jsObj.addProperty("user_id", myApplication.getAppUserId());
        jsObj.addProperty("phone", strPhoneNo);
        params.put("data", API.toBase64(jsObj.toString()));
        
        client.post(Constant.UPDATE_PHONE_NUMBER, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                showProgressDialog("Loading...");
            }
            
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The number dialog closes on any successful HTTP reply, before the body is
                // parsed.
                dialog.dismiss();
                dismissProgressDialog();
                try {
                    JSONObject objJson = new JSONObject(new String(responseBody));
                    // The reply is read as the first object of the VIDEO_STREAMING_APP array; a
                    // missing key or a malformed body ends in the catch, which shows the phone
                    // alert again so the user can retry.
                    JSONObject objJsonResp = objJson.getJSONArray("VIDEO_STREAMING_APP").getJSONObject(0);
                    strMessage = objJsonResp.getString("msg");
                    // The success flag is kept in the shared Constant field that setPhoneResult
                    // reads next, so these two steps must stay in this order.
                    Constant.GET_SUCCESS_MSG = objJsonResp.getInt("success");
                    setPhoneResult();
                } catch (JSONException e) {
                    e.printStackTrace();
                    showErrorPhone("Sabpaisa");
                }
            }
            
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                dismissProgressDialog();
            }
        });
    }
    
    /**
     * A zero success flag shows the server message and does not start payment. Any other value
     * saves the number, uses it as userPhone in the URL, and reloads the payment page after 500 ms
     * with progress showing; onPageFinished hides that progress.
     */
    private void setPhoneResult() {
        if (Constant.GET_SUCCESS_MSG == 0) {
            Toast.makeText(this, strMessage, Toast.LENGTH_SHORT).show();
        } else if (!phoneUpdated) {
            phoneUpdated = true;
            myApplication.savePhone(myApplication.getAppUserId(), strPhoneNo);
            userPhone = strPhoneNo;
            showProgressDialog("Sabpaisa Loading...");
            new android.os.Handler().postDelayed(() -> getSabpaisaPayment(), 500);
        }
    }
    
    /**
     * The whole string must match the platform's general PHONE pattern, which allows digits with
     * an optional leading plus and spaces, dashes or dots; no country-specific check is made.
     */
    private boolean isValidMobile(String phone) {
        return Patterns.PHONE.matcher(phone).matches();
    }
    
    /**
     * Reuses the one pDialog and makes it non-cancelable, so the user cannot close it while a
     * request or reload is running.
     */
    private void showProgressDialog(String msg) {
        pDialog.setMessage(msg);
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
    }
    
    private void dismissProgressDialog() {
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }
    
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
    
    @Override
    public void onBackPressed() {
        // Back first steps through the WebView's history, so earlier pages of the payment flow
        // come back before the activity closes.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }
}
