/*
 * An activity that runs a payment page in a WebView and turns the gateway's callback URL into a
 * purchase result. onCreate collects the plan, price, phone and URLs from the Intent, plus the
 * name and email from MyApplication with defaults. initWebView then builds the payment URL and
 * loads it. Every intercepted navigation and every finished page goes through checkUrl, which
 * reads a status and a payment ID and calls handleSuccess or handleFailure. The paymentHandled
 * flag lets only one of those handlers do its work. Both handlers close the activity two seconds
 * later, with RESULT_OK or RESULT_CANCELED.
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
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class AirPayWebview extends AppCompatActivity {

    private static final String TAG = "AIRPAY_WEBVIEW";

    private WebView webView;
    private ProgressDialog pDialog;

    private String planId;
    private String planPrice;
    private String userPhone;
    private String userName;
    private String userEmail;
    private String redirectUrl;
    private String successUrl;

    // Prevent duplicate processing
    private volatile boolean paymentHandled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_pe_webview);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Airpay Payment");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Get intent data
        Intent intent = getIntent();
        // Any of these extras may be null. Each later use replaces a null with a default, except
        // planId, which reaches Transaction unchanged on success.
        planId = intent.getStringExtra("planId");
        planPrice = intent.getStringExtra("planPrice");
        userPhone = intent.getStringExtra("userPhone");
        redirectUrl = intent.getStringExtra("redirectUrl");
        successUrl = intent.getStringExtra("successUrl");

        // Get user info
        MyApplication myApp = MyApplication.getInstance();
        // A missing or empty name becomes "Customer", and a missing or empty email becomes a
        // placeholder address.
        userName = (myApp.getUserName() != null && !myApp.getUserName().isEmpty())
                ? myApp.getUserName() : "Customer";
        userEmail = (myApp.getUserEmail() != null && !myApp.getUserEmail().isEmpty())
                ? myApp.getUserEmail() : "user@example.com";

        Log.d(TAG, "Payment initialized - Plan ID: " + planId + ", Price: " + planPrice);
        // When redirectUrl is missing, initWebView shows a toast and finishes the activity instead
        // of loading anything.
        initWebView();
    }

    private void initWebView() {
        webView = findViewById(R.id.webView);

        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // The page's console output is logged with its line number under a separate tag. Calling
        // super keeps the default handling.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d("AIRPAY_WEBVIEW_CONSOLE", cm.message()
                        + " @" + cm.lineNumber());
                return super.onConsoleMessage(cm);
            }
        });

        if (redirectUrl != null && !redirectUrl.isEmpty()) {
            // "?" is appended without checking, so redirectUrl must not already carry a query. For
            // example, plan 7 and price 199 give "...?plan_id=7&amount=MTk5&...". The amount is
            // Base64 of the price text. The name and email are sent twice under different keys,
            // and a missing phone becomes "0000000000".
            String paymentUrl = redirectUrl
                    + "?"
                    + "plan_id=" + Uri.encode(planId != null ? planId : "")
                    + "&amount=" + base64(planPrice != null ? planPrice : "0")
                    + "&mob=" + Uri.encode(userPhone != null ? userPhone : "0000000000")
                    + "&name=" + Uri.encode(userName)
                    + "&customer_name=" + Uri.encode(userName)
                    + "&email=" + Uri.encode(userEmail)
                    + "&customer_email=" + Uri.encode(userEmail)
                    + "&return_url=" + Uri.encode(successUrl != null ?
                    successUrl : "https://payments.example/success");

            Log.d(TAG, "PAYMENT_URL -> " + paymentUrl);

            // Show loading dialog
            showProgressDialog("Loading Airpay...");

            // Reset payment flag
            paymentHandled = false;

            webView.loadUrl(paymentUrl);

            webView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    String url = request.getUrl().toString();
                    Log.d(TAG, "shouldOverride (new API): " + url);
                    // Returning true cancels the WebView's own navigation once a success or
                    // failure status has been handled.
                    if (checkUrl(url, view)) return true;
                    return super.shouldOverrideUrlLoading(view, request);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Log.d(TAG, "shouldOverride (legacy): " + url);
                    // This overload is the older form of the callback and runs the same check.
                    if (checkUrl(url, view)) return true;
                    return super.shouldOverrideUrlLoading(view, url);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // The dialog is dismissed on every finished page, including intermediate
                    // redirects.
                    dismissProgressDialog();
                    Log.d(TAG, "onPageFinished -> " + url);

                    // Check page finished URL if not already handled
                    if (url != null && !paymentHandled) {
                        checkUrl(url, view);
                    }
                    super.onPageFinished(view, url);
                }

                /**
                 * Parses the URL with the Uri class and handles an airpay callback
                 * found in the path segments or the query parameters.
                 */
                private boolean checkUrl(String url, WebView view) {
                    // After a payment is handled, every URL returns false and the WebView
                    // navigates normally.
                    if (url == null || paymentHandled) return false;

                    Log.d(TAG, "==================== URL CHECK ====================");
                    Log.d(TAG, "Full URL: " + url);

                    Uri uri = Uri.parse(url);

                    // Get path segments
                    List<String> segments = uri.getPathSegments();
                    Log.d(TAG, "Path segments: " + segments.toString());

                    // Check query parameters
                    String statusParam = uri.getQueryParameter("status");
                    String paymentIdParam = uri.getQueryParameter("payment_id");
                    String txnIdParam = uri.getQueryParameter("txn_id");

                    Log.d(TAG, "Query param 'status': " + statusParam);
                    Log.d(TAG, "Query param 'payment_id': " + paymentIdParam);
                    Log.d(TAG, "Query param 'txn_id': " + txnIdParam);

                    // Check if this is airpay callback URL
                    if (url.contains("airpay-callback") || segments.contains("airpay-callback")) {
                        String status = "";
                        String paymentId = "";

                        // Method 1: Extract from path segments
                        // Expected format: [..., "airpay-callback", STATUS, PAYMENT_ID]
                        int callbackIndex = segments.indexOf("airpay-callback");
                        if (callbackIndex >= 0) {
                            Log.d(TAG, "Found 'airpay-callback' at index: " + callbackIndex);

                            // For example, with segments [pay, marker, success, P123] the marker
                            // sits at index 1 and the size is 4, which is greater than 3. That
                            // gives status SUCCESS and ID P123. With [marker, failed] only the
                            // status FAILED is taken.
                            if (segments.size() > callbackIndex + 2) {
                                // Status is at index + 1, payment ID at index + 2
                                status = segments.get(callbackIndex + 1).toUpperCase();
                                paymentId = segments.get(callbackIndex + 2);
                                Log.d(TAG, "Extracted from path - Status: " + status +
                                        ", PaymentID: " + paymentId);
                            } else if (segments.size() > callbackIndex + 1) {
                                status = segments.get(callbackIndex + 1).toUpperCase();
                                Log.d(TAG, "Extracted from path - Status: " + status);
                            }
                        }

                        // Method 2: Fallback to query parameters if not found in path
                        if (status.isEmpty() && statusParam != null) {
                            status = statusParam.toUpperCase();
                            Log.d(TAG, "Status from query parameter: " + status);
                        }

                        // payment_id is preferred over txn_id. If both are absent, paymentId stays
                        // null and handleSuccess generates a fallback ID.
                        if ((paymentId == null || paymentId.isEmpty())) {
                            paymentId = paymentIdParam != null ? paymentIdParam : txnIdParam;
                            if (paymentId != null) {
                                Log.d(TAG, "PaymentID from query parameter: " + paymentId);
                            }
                        }

                        Log.d(TAG, "Final extracted - Status: '" + status + "', PaymentID: '" + paymentId + "'");

                        // The lists are matched exactly against the upper-cased status. So
                        // "Success" matches, but an empty or unlisted status matches neither list,
                        // and the method falls through and returns false.
                        List<String> successCodes = Arrays.asList("SUCCESS", "1", "200", "OK");
                        List<String> failedCodes = Arrays.asList("FAILED", "FAIL", "0", "ERROR", "CANCELLED", "DECLINED");

                        // Check for success
                        if (successCodes.contains(status)) {
                            Log.d(TAG, "✅ SUCCESS STATUS DETECTED!");
                            handleSuccess(paymentId);
                            return true;
                        }

                        // Check for failure
                        if (failedCodes.contains(status)) {
                            Log.d(TAG, "❌ FAILURE STATUS DETECTED!");
                            handleFailure();
                            return true;
                        }

                        // Unknown status - log for debugging
                        if (!status.isEmpty()) {
                            Log.w(TAG, "⚠️ Unknown status code: " + status);
                        }
                    }

                    Log.d(TAG, "==================================================");
                    return false;
                }

                @Override
                @SuppressWarnings("deprecation")
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // This older error callback shows a toast only while the payment is unhandled.
                    // The newer overload below only logs.
                    Log.e(TAG, "onReceivedError (legacy) - Code: " + errorCode +
                            ", Desc: " + description + ", URL: " + failingUrl);

                    if (!paymentHandled) {
                        Toast.makeText(AirPayWebview.this, "Error: " + description, Toast.LENGTH_SHORT).show();
                    }
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    Log.e(TAG, "onReceivedError - Code: " + error.getErrorCode() +
                            ", Desc: " + error.getDescription() + ", URL: " + request.getUrl());
                    super.onReceivedError(view, request, error);
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse resp) {
                    // HTTP errors are only logged; they never count as a payment failure.
                    int code = resp.getStatusCode();
                    Log.e(TAG, "HTTP Error " + code + " for URL: " + request.getUrl());
                    super.onReceivedHttpError(view, request, resp);
                }
            });

        } else {
            Toast.makeText(this, "Redirect URL missing!", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Handle successful payment
     */
    private void handleSuccess(String paymentIdFromGateway) {
        // Prevent duplicate processing
        if (paymentHandled) {
            // Setting the flag before any other work makes a second call from
            // shouldOverrideUrlLoading or onPageFinished return here.
            Log.w(TAG, "Payment already handled, ignoring duplicate success call");
            return;
        }
        paymentHandled = true;

        Log.d(TAG, "==================== PAYMENT SUCCESS ====================");

        // Stop WebView
        try {
            // Stops the callback page. An exception here is logged and does not block recording
            // the purchase.
            webView.stopLoading();
        } catch (Exception e) {
            Log.w(TAG, "Error stopping WebView: " + e.getMessage());
        }

        // Use payment ID from gateway or generate fallback
        String paymentId = (paymentIdFromGateway != null && !paymentIdFromGateway.isEmpty())
                ? paymentIdFromGateway : generateFallbackId("AIRPAY");

        // The ID comes from the gateway when it sent a non-empty one, and otherwise from
        // generateFallbackId.
        Log.d(TAG, "Activating plan - Plan ID: " + planId + ", Payment ID: " + paymentId);

        Transaction transaction = new Transaction(this);
        // Records the purchase for planId with the chosen payment ID and a method label. The last
        // two arguments are passed empty.
        transaction.purchasedItem(planId, paymentId, "Airpay", "", "");

        Toast.makeText(this, "Payment Successful!", Toast.LENGTH_LONG).show();

        Log.d(TAG, "========================================================");

        // Close after delay
        webView.postDelayed(() -> {
            // Runs 2000 ms later on the WebView's message queue, after the success toast has been
            // shown.
            setResult(RESULT_OK);
            finish();
        }, 2000);
    }

    /**
     * Handle failed payment
     */
    private void handleFailure() {
        // Prevent duplicate processing
        if (paymentHandled) {
            Log.w(TAG, "Payment already handled, ignoring duplicate failure call");
            return;
        }
        // Shares the flag with handleSuccess, so after either handler has run, neither one can run
        // again.
        paymentHandled = true;

        Log.d(TAG, "==================== PAYMENT FAILED ====================");

        // Stop WebView
        try {
            webView.stopLoading();
        } catch (Exception e) {
            Log.w(TAG, "Error stopping WebView: " + e.getMessage());
        }

        Toast.makeText(this, "Payment Failed. Please try again.", Toast.LENGTH_LONG).show();

        Log.d(TAG, "=======================================================");

        // Close after delay
        webView.postDelayed(() -> {
            // This is the same result code the user's cancel produces, so the caller cannot tell a
            // failed payment from a cancelled one.
            setResult(RESULT_CANCELED);
            finish();
        }, 2000);
    }

    /**
     * A null input gives an empty string. NO_WRAP keeps the output on one line with no trailing
     * newline. The fallback branch encodes with the platform's default charset.
     */
    private static String base64(String input) {
        if (input == null) return "";
        try {
            return Base64.encodeToString(
                    input.getBytes(StandardCharsets.UTF_8),
                    Base64.NO_WRAP
            );
        } catch (Exception e) {
            return Base64.encodeToString(input.getBytes(), Base64.NO_WRAP);
        }
    }

    /**
     * Generate fallback payment ID if gateway doesn't return one
     */
    private static String generateFallbackId(String prefix) {
        long now = System.currentTimeMillis();
        // nextInt(900000) gives 0 to 899999, so adding 100000 always yields six digits, from
        // 100000 to 999999. The result has the form prefix_millis_digits.
        int rnd = new Random().nextInt(900000) + 100000;
        return prefix + "_" + now + "_" + rnd;
    }

    private void showProgressDialog(String msg) {
        // One dialog is created once and then reused. It is made non-cancelable, so back or an
        // outside tap cannot dismiss it, and show() is skipped if it is already visible.
        if (pDialog == null) pDialog = new ProgressDialog(this);
        pDialog.setMessage(msg);
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        if (!pDialog.isShowing()) pDialog.show();
    }

    private void dismissProgressDialog() {
        // The guard lets this run repeatedly: after every finished page and again in onDestroy.
        // Any exception from dismiss is logged.
        if (pDialog != null && pDialog.isShowing()) {
            try {
                pDialog.dismiss();
            } catch (Exception e) {
                Log.w(TAG, "Error dismissing progress dialog: " + e.getMessage());
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Before a result exists the user must confirm leaving; after one, up closes the activity
        // at once.
        if (!paymentHandled) {
            showExitDialog();
        } else {
            finish();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // The checks run in order: finish once the payment is handled, then step back through the
        // page history, and only at the first page ask for confirmation.
        if (paymentHandled) {
            finish();
        } else if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            showExitDialog();
        }
    }

    private void showExitDialog() {
        // "Yes" sets RESULT_CANCELED and finishes. "No" has no listener, so it only closes the
        // dialog.
        new AlertDialog.Builder(this)
                .setTitle("Cancel Payment?")
                .setMessage("Are you sure you want to cancel this payment?")
                .setPositiveButton("Yes, Cancel", (d, w) -> {
                    Log.d(TAG, "User cancelled payment");
                    setResult(RESULT_CANCELED);
                    finish();
                })
                .setNegativeButton("No, Continue", null)
                .show();
    }

    @Override
    protected void onDestroy() {
        // The progress dialog is dismissed and then the WebView destroyed. The null check covers
        // the case where initWebView never ran.
        super.onDestroy();
        dismissProgressDialog();
        if (webView != null) {
            webView.destroy();
        }
    }
}
