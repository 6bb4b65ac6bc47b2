/*
 * Drives each payment screen through its gateway flow under Robolectric, against an AppServer that
 * records purchase and phone requests. A screen starts from an intent with plan, price, phone and
 * success URL. The tests check the URL its WebView first loads, then feed gateway callback URLs
 * straight to the screen's WebViewClient. They then check the purchase sent, the toast and how the
 * screen closes.
 */
package com.solnetor.app;

import static com.solnetor.app.ScreenTestSupport.signIn;
import static com.solnetor.app.ScreenTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.solnetor.stubs.AppServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PaymentScreensTest {

    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = AppServer.start();
        // Clearing what earlier requests left lets each test count only its own purchases and
        // phones.
        server.purchases.clear();
        server.phones.clear();
        // Each test starts signed in as user 7 with a phone, and the purchases below expect that
        // user_id.
        signIn("7", "9876543210");
    }

    /**
     * Extras come as key and value pairs after planId, so their count must be even; setup takes
     * the screen through create, start and resume.
     */
    private static <T extends Activity> T start(Class<T> screen, String planId, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("planId", planId)
                .putExtra("planPrice", "99")
                .putExtra("userPhone", "9876543210")
                .putExtra("successUrl", "https://pay.example/done");
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static WebView webView(Activity screen) {
        return screen.findViewById(R.id.webView);
    }

    /**
     * This is the client the screen installed on its WebView; calling it directly acts as the
     * gateway navigating to a URL.
     */
    private static WebViewClient gateway(Activity screen) {
        return shadowOf(webView(screen)).getWebViewClient();
    }

    private JsonObject onlyPurchase() throws InterruptedException {
        // The POST runs on AsyncHttpClient's own threads, so this waits for the server to record
        // it before checking that exactly one arrived.
        waitFor(() -> !server.purchases.isEmpty());
        assertEquals(1, server.purchases.size());
        return server.purchases.get(0);
    }

    @Test
    public void airPayRecordsASuccessfulCallbackAndClosesWithResultOk() throws Exception {
        AirPayWebview screen = start(AirPayWebview.class, "p1", "redirectUrl", "https://pay.example/airpay");
        String url = shadowOf(webView(screen)).getLastLoadedUrl();
        // The screen opens the redirect URL with plan, amount, phone, name and email as query
        // parameters, ending with the URL-encoded success URL as return_url.
        assertTrue(url, url.startsWith("https://pay.example/airpay?plan_id=p1&amount=OTk=&mob=9876543210"
                + "&name=Asha%20Rao&customer_name=Asha%20Rao&email=asha%40example.com"));
        assertTrue(url, url.endsWith("&return_url=https%3A%2F%2Fpay.example%2Fdone"));

        // A callback path ending in success and an id counts as paid, and the last segment becomes
        // payment_id.
        gateway(screen).onPageFinished(webView(screen), "https://pay.example/airpay-callback/success/AP123");

        JsonObject purchase = onlyPurchase();
        assertEquals("7", purchase.get("user_id").getAsString());
        assertEquals("p1", purchase.get("plan_id").getAsString());
        assertEquals("AP123", purchase.get("payment_id").getAsString());
        assertEquals("Airpay", purchase.get("payment_gateway").getAsString());
        // Advancing the main looper by two seconds lets any delayed close run before finishing and
        // the result code are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void airPayTakesStatusAndIdFromTheQueryAndSaysWhenPaymentFailed() throws Exception {
        AirPayWebview screen = start(AirPayWebview.class, "p1", "redirectUrl", "https://pay.example/airpay");
        // true means the screen takes the URL itself. Here status and txn_id come from the query,
        // and failed gives RESULT_CANCELED with nothing recorded.
        assertTrue(gateway(screen).shouldOverrideUrlLoading(webView(screen),
                "https://pay.example/airpay-callback?status=failed&txn_id=T9"));
        assertEquals("Payment Failed. Please try again.", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(server.purchases.isEmpty());
    }

    @Test
    public void airPayWithoutRedirectUrlSaysSoAndCloses() {
        AirPayWebview screen = start(AirPayWebview.class, "p1");
        // Without a redirect URL the screen is already finishing when setup returns.
        assertEquals("Redirect URL missing!", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void sabpaisaAsksForAPhoneSavesItAndThenLoadsThePayment() throws Exception {
        // Signing in again without a phone makes the screen ask for one before it loads the
        // payment page.
        signIn("7", "");
        SabpaisaWebview screen = start(SabpaisaWebview.class, "p2", "redirectUrl", "https://pay.example/sabpaisa");
        assertEquals(null, shadowOf(webView(screen)).getLastLoadedUrl());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog numberDialog = ShadowDialog.getLatestDialog();
        EditText number = numberDialog.findViewById(R.id.editText_number);

        // An empty number and a non-numeric one are refused with their own toasts before a valid
        // one is accepted.
        numberDialog.findViewById(R.id.btnContinue).performClick();
        assertEquals("please enter phone number.", ShadowToast.getTextOfLatestToast());
        number.setText("call me");
        numberDialog.findViewById(R.id.btnContinue).performClick();
        assertEquals("please enter valid phone number.", ShadowToast.getTextOfLatestToast());
        number.setText("9123456780");
        numberDialog.findViewById(R.id.btnContinue).performClick();

        // The number is saved locally and, under user 7, on the server; after half a second the
        // page loads with it as mob.
        waitFor(() -> "9123456780".equals(MyApplication.getInstance().getUserPhone()));
        assertEquals("9123456780", server.phones.get("7"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shadowOf(webView(screen)).getLastLoadedUrl().startsWith("https://pay.example/sabpaisa?mob=9123456780&"));
    }

    @Test
    public void sabpaisaRecordsASuccessPathAndSaysWhenPaymentFailed() throws Exception {
        SabpaisaWebview screen = start(SabpaisaWebview.class, "p2", "redirectUrl", "https://pay.example/sabpaisa");
        // Here the success status sits in the path in capitals, and the last segment is
        // payment_id.
        gateway(screen).onPageFinished(webView(screen), "https://pay.example/return/SUCCESS/SP42");
        JsonObject purchase = onlyPurchase();
        assertEquals("SP42", purchase.get("payment_id").getAsString());
        assertEquals("Sabpaisa Android", purchase.get("payment_gateway").getAsString());

        // A second screen instance checks that a failed path shows a toast and closes.
        SabpaisaWebview failed = start(SabpaisaWebview.class, "p2", "redirectUrl", "https://pay.example/sabpaisa");
        gateway(failed).onPageFinished(webView(failed), "https://pay.example/return/failed/SP43");
        assertEquals("Payment Failed", ShadowToast.getTextOfLatestToast());
        assertTrue(failed.isFinishing());
    }

    @Test
    public void upiTranzactGivesASuccessWithoutIdAGeneratedId() throws Exception {
        UpianzactWebview screen = start(UpianzactWebview.class, "p3",
                "redirectUrl", "https://pay.example/upitr", "userName", "Asha", "userEmail", "a@example.com");
        // This screen forbids mixed content in its WebView.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView(screen).getSettings().getMixedContentMode());
        assertTrue(shadowOf(webView(screen)).getLastLoadedUrl().startsWith("https://pay.example/upitr?amount=OTk=&mob=9876543210&name=Asha&"));
        // A success URL with no id still records a purchase, with an id generated with the UPITR
        // prefix.
        gateway(screen).onPageFinished(webView(screen), "https://pay.example/upitr/success");
        JsonObject purchase = onlyPurchase();
        assertTrue(purchase.get("payment_id").getAsString().startsWith("UPITR"));
        assertEquals("UPI Tranzact Android", purchase.get("payment_gateway").getAsString());
    }

    @Test
    public void zwitchRecordsTheCouponAndClosesWithResultOk() throws Exception {
        ZwitchWebview screen = start(ZwitchWebview.class, "p4", "redirectUrl", "https://pay.example/zwitch",
                "couponCode", "SAVE10", "couponPercentage", "10");
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView(screen).getSettings().getMixedContentMode());
        // The callback URL on its own host is taken by the screen, and the coupon extras from the
        // intent pass into the purchase unchanged.
        assertTrue(gateway(screen).shouldOverrideUrlLoading(webView(screen),
                "http://dummy-app-callback.local/payment-complete?status=success&payment_id=ZW1"));
        JsonObject purchase = onlyPurchase();
        assertEquals("ZW1", purchase.get("payment_id").getAsString());
        assertEquals("Zwitch", purchase.get("payment_gateway").getAsString());
        assertEquals("SAVE10", purchase.get("coupon_code").getAsString());
        assertEquals("10", purchase.get("coupon_percentage").getAsString());
        // Finishing happens asynchronously here, so this polls instead of checking at once.
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Plan activated", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void zwitchSaysWhenPaymentFailed() {
        ZwitchWebview screen = start(ZwitchWebview.class, "p4", "redirectUrl", "https://pay.example/zwitch");
        // A cancelled status closes the screen with a toast and sends no purchase.
        gateway(screen).onPageFinished(webView(screen), "https://pay.example/zwitch/return?status=cancelled");
        assertEquals("Payment Failed or Cancelled", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertTrue(server.purchases.isEmpty());
    }

    @Test
    public void aRefusalFromTheServerShowsItsMessageAndKeepsTheScreenOpen() throws Exception {
        // With a null planId the server refuses the purchase. Its message is shown and, since
        // success isn't 1, the screen stays open.
        ZwitchWebview screen = start(ZwitchWebview.class, null, "redirectUrl", "https://pay.example/zwitch");
        gateway(screen).onPageFinished(webView(screen), "https://pay.example/zwitch/return?payment_id=ZW2");
        waitFor(() -> "plan_id is missing".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
        assertTrue(server.purchases.isEmpty());
    }
}
