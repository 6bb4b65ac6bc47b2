/*
 * Robolectric tests of UpiPaymentActivity, started with plan and UPI extras, against the local
 * QrCodeService stub, which start() points the system property qr.url at. One test waits for
 * Picasso to fill the QR image, then checks the data the service received and the chooser that Pay
 * Now opens. The other checks that the WhatsApp card follows the static Constant.whatsapp_number,
 * which tearDown clears.
 */
package com.solnetor.app;

import static com.solnetor.app.ScreenTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.solnetor.stubs.QrCodeService;
import com.solnetor.util.Constant;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpiPaymentActivityTest {

    /**
     * The pa, pn and am values match the upiid, upiname and planPrice extras that start() passes.
     */
    private static final String UPI_LINK = "upi://pay?pa=asha@upi&pn=Asha&am=199&tn=Asha&cu=INR";

    private QrCodeService qrCodes;

    @Before
    public void setUp() throws Exception {
        // The service is a synchronized singleton, so it is created once per JVM. Its requests
        // list therefore keeps entries from earlier tests.
        qrCodes = QrCodeService.start();
        // The host creates the manifest's providers; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.solnetor.app.com.squareup.picasso");
    }

    @After
    public void tearDown() {
        // The field is static and outlives each activity, so a number set here would otherwise
        // leak into later tests.
        Constant.whatsapp_number = null;
    }

    private static UpiPaymentActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpiPaymentActivity.class)
                .putExtra("planId", "p5")
                .putExtra("planPrice", "199")
                .putExtra("upiid", "asha@upi")
                .putExtra("upiname", "Asha");
        UpiPaymentActivity screen = Robolectric.buildActivity(UpiPaymentActivity.class, intent).setup().get();
        // Runs the work that setup posted to the main looper before the test reads the views.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void showsTheQrCodeOfTheUpiLinkAndPayNowOffersTheUpiApps() throws Exception {
        UpiPaymentActivity screen = start();
        // The image arrives asynchronously. waitFor polls up to 250 times, 20 ms apart, about five
        // seconds in all.
        waitFor(() -> screen.qrImageView.getDrawable() != null);
        // This reads the last entry, not the first, because the shared list may hold requests from
        // earlier tests.
        assertEquals(UPI_LINK, qrCodes.requests.get(qrCodes.requests.size() - 1));

        screen.btnPayNow.performClick();
        // Robolectric records the intent given to startActivity instead of launching it.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent pay = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        assertEquals(UPI_LINK, pay.getDataString());
    }

    @Test
    public void theWhatsAppCardShowsOnlyWithANumberAndOpensThatChat() {
        // Both a real null and the text "null" count as no number.
        for (String none : new String[] {null, "null"}) {
            Constant.whatsapp_number = none;
            assertEquals(View.GONE, start().btnWhatsapp.getVisibility());
        }

        Constant.whatsapp_number = "919800000000";
        UpiPaymentActivity screen = start();
        assertEquals(View.VISIBLE, screen.btnWhatsapp.getVisibility());
        screen.btnWhatsapp.performClick();
        Intent chat = shadowOf(screen).getNextStartedActivity();
        // The number goes into the phone query parameter. The intent is limited to the WhatsApp
        // package.
        assertEquals("https://api.whatsapp.com/send?phone=919800000000", chat.getDataString());
        assertEquals("com.whatsapp", chat.getPackage());
    }
}
