/*
 * Hosts a payment gateway page in a WebView and turns the gateway's return navigation into a plan
 * purchase or a closed screen. onCreate reads the plan, price, phone, URLs and coupon from the
 * launching intent and the user's name and email from MyApplication, then calls initWebView.
 * initWebView builds the request URL with buildPaymentUrl, shows a progress dialog and loads the
 * page. Every WebViewClient callback (override, page finished, both error forms) sends URLs that
 * isCallbackUrl accepts to handleCallbackUrl, which maps the status onto handleSuccess or
 * handleFailure. The volatile paymentHandled flag is cleared before the load and set by the first
 * outcome, so only one result is acted on per load.
 */
package com.solnetor.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.nio.charset.StandardCharsets;

public class ZwitchWebview extends AppCompatActivity {
    private static final String TAG = "ZWITCH_WEBVIEW";
    private WebView webView;
    private ProgressDialog pDialog;
    /**
     * Set by whichever of handleSuccess or handleFailure runs first; both return early once it is
     * true, because one return URL can arrive through several callbacks in a row.
     */
    private volatile boolean paymentHandled = false;

    private String planId, planPrice, userPhone, userName, userEmail;
    private String redirectUrl;
    private String successUrl;
    private String couponCode;
    private String couponPercentage;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_pe_webview);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Zwitch Payment");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        Intent intent = getIntent();
        planId = intent.getStringExtra("planId");
        planPrice = intent.getStringExtra("planPrice");
        userPhone = intent.getStringExtra("userPhone");
        redirectUrl = intent.getStringExtra("redirectUrl");
        successUrl = intent.getStringExtra("successUrl");
        couponCode = intent.getStringExtra("couponCode");
        couponPercentage = intent.getStringExtra("couponPercentage");

        // Null coupon extras become empty strings, so purchasedItem always receives non-null
        // coupon values.
        if (couponCode == null) couponCode = "";
        if (couponPercentage == null) couponPercentage = "";

        MyApplication myApp = MyApplication.getInstance();
        // Falls back to default values when the app has no non-empty name or email, because
        // buildPaymentUrl always sends both as query parameters.
        userName = (myApp.getUserName() != null && !myApp.getUserName().isEmpty()) ? myApp.getUserName() : "Customer";
        userEmail = (myApp.getUserEmail() != null && !myApp.getUserEmail().isEmpty()) ? myApp.getUserEmail() : "user@example.com";

        Log.d(TAG, "Payment initialized - Plan ID: " + planId + ", Price: " + planPrice);

        // Must run after the fields above are assigned, since buildPaymentUrl reads them.
        initWebView();
    }

    private void initWebView() {
        webView = findViewById(R.id.webView);
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setLoadsImagesAutomatically(true);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d(TAG + "_CONSOLE", cm.message() + " @" + cm.lineNumber());
                return super.onConsoleMessage(cm);
            }
        });

        // With no redirectUrl there is no page to build, so the activity closes before any dialog
        // is shown or anything is loaded.
        if (redirectUrl == null || redirectUrl.isEmpty()) {
            Toast.makeText(this, "Redirect URL missing!", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        String finalUrl = buildPaymentUrl();
        Log.d(TAG, "PAYMENT_URL -> " + finalUrl);

        // The dialog cannot be cancelled and is only dismissed in onPageFinished, so the user
        // waits for the first page to finish.
        showProgressDialog("Loading Zwitch Payment...");
        paymentHandled = false;
        webView.loadUrl(finalUrl);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                Log.d(TAG, "shouldOverride (new API): " + url);

                // Returning true stops the WebView from loading the return URL itself, whose host
                // need not exist; the outcome comes from its query string instead.
                if (isCallbackUrl(url)) {
                    handleCallbackUrl(url);
                    return true;
                }
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, "shouldOverride (legacy): " + url);

                if (isCallbackUrl(url)) {
                    handleCallbackUrl(url);
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                dismissProgressDialog();
                Log.d(TAG, "onPageFinished -> " + url);

                // Covers return URLs reached by redirects that never passed through
                // shouldOverrideUrlLoading; the flag check skips URLs already processed.
                if (!paymentHandled && isCallbackUrl(url)) {
                    handleCallbackUrl(url);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                String url = request.getUrl().toString();
                Log.e(TAG, "Error on URL: " + url + ", Code: " + error.getErrorCode());

                // A return host that cannot be reached still leaves its status and payment_id in
                // the failing URL, so the result is read from it anyway.
                if (isCallbackUrl(url)) {
                    Log.d(TAG, "Error on callback URL, attempting to extract parameters...");
                    handleCallbackUrl(url);
                }
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e(TAG, "Error: " + errorCode + " - " + description + " on " + failingUrl);

                if (failingUrl != null && isCallbackUrl(failingUrl)) {
                    Log.d(TAG, "Error on callback URL (legacy), attempting to extract parameters...");
                    handleCallbackUrl(failingUrl);
                }
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
    }

    /**
     * Uses substring matches anywhere in the URL, so any page whose query holds "status=" or
     * "payment_id=" counts, not only the return address; a URL starting with successUrl also
     * counts.
     */
    private boolean isCallbackUrl(String url) {
        if (url == null) return false;

        // Check for common callback indicators
        return url.contains("status=") ||
                url.contains("payment_id=") ||
                url.contains("dummy-app-callback") ||
                (successUrl != null && url.startsWith(successUrl));
    }

    /**
     * For example "...payment-complete?status=completed&payment_id=abc" calls
     * handleSuccess("abc"), while "...?status=pending" calls handleFailure.
     */
    private void handleCallbackUrl(String url) {
        if (paymentHandled) {
            Log.d(TAG, "Payment already handled, ignoring duplicate callback");
            return;
        }

        Log.d(TAG, "Processing Callback URL: " + url);

        try {
            Uri uri = Uri.parse(url);
            String status = uri.getQueryParameter("status");
            String paymentId = uri.getQueryParameter("payment_id");

            Log.d(TAG, "Extracted - Status: " + status + ", PaymentID: " + paymentId);

            if (status != null) {
                // "1" and "0" must match exactly, while the words ignore case, so "SUCCESS" and
                // "Failed" are both recognised.
                if (status.equalsIgnoreCase("success") ||
                        status.equals("1") ||
                        status.equalsIgnoreCase("ok") ||
                        status.equalsIgnoreCase("completed")) {
                    handleSuccess(paymentId);
                } else if (status.equalsIgnoreCase("fail") ||
                        status.equalsIgnoreCase("failed") ||
                        status.equals("0") ||
                        status.equalsIgnoreCase("cancelled") ||
                        status.equalsIgnoreCase("pending")) {
                    handleFailure();
                } else {
                    // Unknown status, treat as failure to be safe
                    Log.w(TAG, "Unknown status: " + status);
                    handleFailure();
                }
            } else {
                // No status parameter found
                Log.e(TAG, "No status parameter found in callback URL");

                // Try to determine from payment_id presence
                if (paymentId != null && !paymentId.isEmpty()) {
                    Log.d(TAG, "Payment ID found without status, assuming success");
                    handleSuccess(paymentId);
                } else {
                    handleFailure();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error parsing callback URL: " + e.getMessage());
            handleFailure();
        }
    }

    /**
     * Appends name, email and mobile URI-encoded and the price Base64-encoded, so "499" is sent as
     * amount=NDk5 and a missing price as MA==; return_url points at the host that isCallbackUrl
     * recognises.
     */
    private String buildPaymentUrl() {
        String amountBase64 = base64(planPrice != null ? planPrice : "0");
        String dummyCallback = "http://dummy-app-callback.local/payment-complete";

        StringBuilder urlBuilder = new StringBuilder(redirectUrl);
        // A redirectUrl ending in "/pay" gets "?name=...", while one ending in "/pay?id=7" gets
        // "&name=...".
        urlBuilder.append(redirectUrl.contains("?") ? "&" : "?");
        urlBuilder.append("name=").append(Uri.encode(userName));
        urlBuilder.append("&email=").append(Uri.encode(userEmail));
        // A missing phone is sent as ten zeros.
        urlBuilder.append("&mobile=").append(Uri.encode(userPhone != null ? userPhone : "0000000000"));
        urlBuilder.append("&amount=").append(amountBase64);
        urlBuilder.append("&return_url=").append(Uri.encode(dummyCallback));

        return urlBuilder.toString();
    }

    private void handleSuccess(String paymentIdFromGateway) {
        if (paymentHandled) return;
        paymentHandled = true;

        // The gateway's id is used when present; otherwise "ZWITCH_" plus the current epoch
        // milliseconds gives a local id.
        String paymentId = (paymentIdFromGateway != null && !paymentIdFromGateway.isEmpty())
                ? paymentIdFromGateway
                : "ZWITCH_" + System.currentTimeMillis();

        Log.d(TAG, "✅ Payment Successful! Activating Plan with Payment ID: " + paymentId);

        // Passes the plan, payment id, the gateway label "Zwitch" and both coupon fields to
        // Transaction; this method does not finish the activity.
        new Transaction(ZwitchWebview.this).purchasedItem(planId, paymentId, "Zwitch", couponCode, couponPercentage);

    }

    /**
     * Shared by explicit failure statuses, unknown statuses, a missing status and id, and parse
     * errors; sets the flag, shows a toast and closes the screen.
     */
    private void handleFailure() {
        if (paymentHandled) return;
        paymentHandled = true;

        Log.d(TAG, "❌ Payment Failed or Cancelled");
        Toast.makeText(this, "Payment Failed or Cancelled", Toast.LENGTH_SHORT).show();
        finish();
    }

    private static String base64(String input) {
        if (input == null) return "";
        // NO_WRAP keeps the encoding on one line, so no newline gets into the query string.
        return Base64.encodeToString(input.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private void showProgressDialog(String msg) {
        // Created once and reused; showing only when hidden stops a second call from stacking
        // dialogs.
        if (pDialog == null) {
            pDialog = new ProgressDialog(this);
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
        }
        pDialog.setMessage(msg);
        if (!pDialog.isShowing()) {
            pDialog.show();
        }
    }

    private void dismissProgressDialog() {
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow goes through the same exit confirmation as the back key.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back never steps through the WebView's history; it asks first, "Yes" finishes the
        // activity and "No" leaves the payment page open.
        new AlertDialog.Builder(this)
                .setTitle("Exit Payment?")
                .setMessage("Are you sure you want to cancel the payment process?")
                .setPositiveButton("Yes", (dialog, which) -> finish())
                .setNegativeButton("No", null)
                .show();
    }
}
