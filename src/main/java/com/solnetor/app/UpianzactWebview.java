/*
 * Loads a hosted UPI payment page in a WebView, checks each finished page for a success or failure
 * path, and acts on the first result only. onCreate reads the plan, price, user details and the
 * gateway and return URLs from the Intent and sets up the WebView. It then starts payment, or
 * first asks for a phone number if the app has none stored. The dialog posts the number to the
 * server, and setPhoneResult saves it and rebuilds the page after a short delay. paymentHandled is
 * shared by the page callback and both result handlers, and leaving by Back or the up arrow asks
 * for confirmation once the WebView has no history left.
 */
package com.solnetor.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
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
import com.solnetor.util.RandomIdGenerator;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UpianzactWebview extends AppCompatActivity {

    WebView webView;
    /**
     * Read once from the Intent; unlike the other payment screen, name and email come from the
     * Intent rather than the stored profile, and userPhone is replaced by a newly saved number
     * before the page is rebuilt.
     */
    String redirectUrl, userPhone, userName, userEmail, successUrl, planId, planPrice;
    MyApplication myApplication;
    ProgressDialog pDialog;
    String strPhoneNo, strMessage;

    private static final String TAG = "UPIANZACT_WEBVIEW";
    private boolean phoneUpdated = false; // avoid multiple callbacks
    // paymentHandled ensures we handle callback only once
    private volatile boolean paymentHandled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_pe_webview);

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.payment));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Intent data
        Intent intent = getIntent();
        planId = intent.getStringExtra("planId");
        planPrice = intent.getStringExtra("planPrice");
        userPhone = intent.getStringExtra("userPhone");
        userName = intent.getStringExtra("userName");
        userEmail = intent.getStringExtra("userEmail");
        redirectUrl = intent.getStringExtra("redirectUrl");
        successUrl = intent.getStringExtra("successUrl");

        myApplication = MyApplication.getInstance();
        pDialog = new ProgressDialog(this);

        // Setup WebView
        initWebView();

        // The stored profile phone decides the flow, not the userPhone extra.
        if (myApplication.getUserPhone().isEmpty()) {
            showErrorPhone("UPI Tranzact");
        } else {
            getUpianzact();
        }
    }

    private void initWebView() {
        webView = findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Database storage is enabled together with script and DOM storage for the hosted page.
        webSettings.setDatabaseEnabled(true);

        // Allow cookies, including third-party ones
        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are accepted for this WebView, so cookies set by other domains
        // during the payment redirects are kept.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        // Block HTTP content on HTTPS pages
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Bridge console logs for debugging
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Page console output goes to logcat under its own tag; returning the super result
                // keeps the default handling.
                Log.d("UPIANZACT_WEBVIEW_CONSOLE", consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }
        });
    }

    private void getUpianzact() {
        // Use defaults if null/empty
        String finalName = (userName != null && !userName.isEmpty()) ? userName : "Customer";
        String finalEmail = (userEmail != null && !userEmail.isEmpty()) ? userEmail : "user@example.com";

        // Each null input has a default: amount becomes Base64 of 0, which is MA==; phone and
        // return URL become empty; name and email get placeholders. Here the return URL is
        // percent-encoded, so it travels as one query value; a price of 199 is sent as
        // amount=MTk5.
        String url = redirectUrl.concat("?")
                .concat("amount=").concat(encode(planPrice != null ? planPrice : "0"))
                .concat("&mob=").concat(Uri.encode(userPhone != null ? userPhone : ""))
                .concat("&name=").concat(Uri.encode(finalName))
                .concat("&customer_name=").concat(Uri.encode(finalName))
                .concat("&email=").concat(Uri.encode(finalEmail))
                .concat("&return_url=").concat(Uri.encode(successUrl != null ? successUrl : ""));

        Log.d(TAG, "PAYMENT_URL -> " + url);

        // Show progress while loading payment page
        showProgressDialog("Loading payment...");
        // Cleared before each load, so a page rebuilt after a phone update is checked again.
        paymentHandled = false; // reset
        webView.loadUrl(url);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String pageUrl) {
                // ensure dialog dismissed when page finishes loading
                dismissProgressDialog();

                // If our handler already processed callback, ignore further events
                if (pageUrl == null || paymentHandled) return;

                // Parse pageUrl to detect final redirect path like /success/<payment_id> or /failed/<id>
                Uri uri = Uri.parse(pageUrl);
                List<String> pathSegments = uri.getPathSegments();

                // For /pay/success/ABC123 the status is success and the id ABC123; /done/FAILED/9
                // gives failed because the status is lower-cased. /pay/success has two segments
                // but ends in success, so noId applies and the id is empty instead of the status
                // being pay.
                int end = pathSegments.size();
                // A path that ends in the status itself (/success) carries no payment id
                boolean noId = end > 0 && pathSegments.get(end - 1).equalsIgnoreCase("success");
                if (end >= 2 || noId) {
                    String status = noId ? "success" : pathSegments.get(end - 2).toLowerCase();
                    String gatewayPaymentId = noId ? "" : pathSegments.get(end - 1);

                    // Accept common success tokens from gateways / plugin
                    if (status.equals("success") || status.equals("200") || status.equals("ok")) {
                        // 200 and ok also count as success; any other status, such as pending,
                        // keeps the page open and waits for a later page.
                        handlePaymentSuccess(gatewayPaymentId, view);
                    } else if (status.equals("failed")) {
                        handlePaymentFailed();
                    }
                }

                super.onPageFinished(view, pageUrl);
            }
        });
    }

    /**
     * Handles success once. Stops webview loading and prevents re-entry.
     */
    private void handlePaymentSuccess(String paymentIdFromGateway, WebView viewToStop) {
        if (paymentHandled) return;
        paymentHandled = true;

        // stop further loads
        if (viewToStop != null) viewToStop.stopLoading();

        // An empty id, as on a bare /success path, is replaced by one from RandomIdGenerator with
        // the UPITR prefix, so the purchase is recorded with a generated id.
        String paymentIdGenerated = (paymentIdFromGateway != null && !paymentIdFromGateway.isEmpty())
                ? paymentIdFromGateway
                : RandomIdGenerator.generateRandomId("UPITR");

        // Record the purchase
        new Transaction(this).purchasedItem(planId, paymentIdGenerated, "UPI Tranzact Android", "", "");
        Toast.makeText(this, "Payment Successful", Toast.LENGTH_SHORT).show();
        // close activity immediately
        finish();
    }

    /**
     * Shares paymentHandled with the success path, so a failure page after a success, or a second
     * failure page, is ignored.
     */
    private void handlePaymentFailed() {
        if (paymentHandled) return;
        paymentHandled = true;
        Toast.makeText(this, "Payment Failed", Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Base64 of the amount's bytes without line breaks, used as the amount query value; 49 becomes
     * NDk=. A null amount would throw, which is why getUpianzact substitutes 0.
     */
    public String encode(String amount) {
        return Base64.encodeToString(amount.getBytes(), Base64.NO_WRAP);
    }

    // ---------- Phone / dialogs ----------
    public void showErrorPhone(String activity) {
        // Alert titled with the gateway label; OK opens the number dialog, and the negative button
        // has an empty label and no action.
        new AlertDialog.Builder(this)
                .setTitle(activity)
                .setMessage(getString(R.string.add_number))
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(R.string.ok, (dialog, whichButton) -> addYourNumber())
                .setNegativeButton("", null)
                .show();
    }

    private void addYourNumber() {
        final Dialog dialog = new Dialog(this, R.style.MyTheme);
        dialog.setContentView(R.layout.number_update);
        dialog.setCancelable(true);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

        final Button btnContinue = dialog.findViewById(R.id.btnContinue);
        final EditText edtPhone = dialog.findViewById(R.id.editText_number);

        // Each press is checked on its own: an empty entry or one that fails the pattern only
        // shows a toast. A valid one is posted as Base64-encoded JSON in the data field, built
        // from the API object plus user_id and phone.
        btnContinue.setOnClickListener(v -> {
            if (edtPhone.getText().toString().isEmpty()) {
                Toast.makeText(this, "please enter phone number.", Toast.LENGTH_SHORT).show();
            } else if (isValidMobile(edtPhone.getText().toString())) {
                strPhoneNo = edtPhone.getText().toString();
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
                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                        // The number dialog closes on any successful HTTP reply, before parsing;
                        // on a parse error the phone alert is shown again so the user can retry.
                        dialog.dismiss();
                        dismissProgressDialog();
                        try {
                            JSONObject objJson = new JSONObject(new String(bytes));
                            JSONObject objJsonResp = objJson.getJSONArray("VIDEO_STREAMING_APP").getJSONObject(0);
                            strMessage = objJsonResp.getString("msg");
                            // The success flag goes through the shared Constant field that
                            // setPhoneResult reads right after, so the order of these steps
                            // matters.
                            Constant.GET_SUCCESS_MSG = objJsonResp.getInt("success");
                            setPhoneResult();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showErrorPhone("UPI Tranzact");
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        // A failed request only hides the progress dialog; the number dialog stays
                        // open for another try.
                        dismissProgressDialog();
                    }
                });
            } else {
                Toast.makeText(this, "please enter valid phone number.", Toast.LENGTH_LONG).show();
            }
        });
        dialog.show();
    }

    private void setPhoneResult() {
        // A zero flag shows the server message and does not start payment. Otherwise the number is
        // saved, used as userPhone, and the page is rebuilt after 500 ms with progress showing.
        if (Constant.GET_SUCCESS_MSG == 0) {
            showToast(strMessage);
        } else {
            // phoneUpdated stops a second successful reply from saving the number and reloading
            // the page again.
            if (phoneUpdated) return;
            phoneUpdated = true;
            myApplication.savePhone(myApplication.getAppUserId(), strPhoneNo);
            userPhone = strPhoneNo;
            showProgressDialog("Processing...");
            new android.os.Handler().postDelayed(this::getUpianzact, 500);
        }
    }

    private boolean isValidMobile(String phone) {
        return Patterns.PHONE.matcher(phone).matches();
    }

    private void showProgressDialog(String msg) {
        // Recreates pDialog if it is null, so the dialog can be shown before onCreate has assigned
        // it.
        if (pDialog == null) pDialog = new ProgressDialog(this);
        pDialog.setMessage(msg);
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
    }

    private void dismissProgressDialog() {
        if (pDialog != null && pDialog.isShowing()) pDialog.dismiss();
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onSupportNavigateUp() {
        showAlert();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first; when none is left it asks before closing, as the
        // up arrow does.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            showAlert();
        }
    }

    /**
     * Yes finishes without recording anything; No only closes the prompt and leaves the payment
     * page as it was.
     */
    private void showAlert() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setMessage("Are you sure you want to leave without making payment?");
        builder.setPositiveButton("Yes", (dialog, which) -> finish());
        builder.setNegativeButton("No", (dialog, which) -> dialog.dismiss());
        androidx.appcompat.app.AlertDialog dlg = builder.create();
        dlg.show();
    }
}
