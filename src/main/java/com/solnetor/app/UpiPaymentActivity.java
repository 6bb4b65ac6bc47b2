/*
 * Shows a UPI payment screen for one plan. It builds a UPI pay link from the payee id, name and
 * price passed in the Intent, and shows that link as a QR image fetched from a QR web service. A
 * button hands the same link to an installed UPI app. A WhatsApp contact card appears only when
 * Constant holds a usable number. No code here records a purchase or checks the payment result.
 */
package com.solnetor.app;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.google.android.material.button.MaterialButton;
import com.solnetor.util.Constant;
import com.squareup.picasso.Picasso;

public class UpiPaymentActivity extends AppCompatActivity {

    ImageView qrImageView;
    MaterialButton btnPayNow;
    CardView btnWhatsapp;
    /**
     * upiId and upiname fill the payee fields of the pay link, and planPrice is its amount.
     */
    String upiId, upiname, planId, planPrice;
    MyApplication myApplication;
    ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upi_payment);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.payment));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        qrImageView = findViewById(R.id.qrImageView);
        btnPayNow = findViewById(R.id.btnPayNow);
        btnWhatsapp = findViewById(R.id.btnWhatsapp);

        Intent intent = getIntent();
        planId = intent.getStringExtra("planId");
        planPrice = intent.getStringExtra("planPrice");
        upiId = intent.getStringExtra("upiid");
        upiname = intent.getStringExtra("upiname");

        myApplication = MyApplication.getInstance();
        pDialog = new ProgressDialog(this);

        // Generate the QR Code
        // 1. Create the UPI Deep Link string
        // Format: upi://pay?pa=UPI_ID&pn=PAYEE_NAME&am=AMOUNT&tn=TRANSACTION_NOTE&cu=INR
        String uriString = "upi://pay?pa=" + upiId
                + "&pn=" + Uri.encode(upiname)
                + "&am=" + planPrice
                + "&tn=" + Uri.encode(upiname)
                + "&cu=INR";
        // URL encode the whole link so it is passed as a single query parameter
        String encodedUpiLink = Uri.encode(uriString);

        // 2. Use a QR Code API to generate the image URL
        String qrCodeApiUrl = System.getProperty("qr.url", "https://api.qrserver.com/v1/create-qr-code/")
                + "?size=300x300&data=" + encodedUpiLink;

        // 3. Load into ImageView directly using Picasso
        Picasso.get().load(qrCodeApiUrl).into(qrImageView);

        // Open UPI App Button
        btnPayNow.setOnClickListener(v -> {
            // Uses the unencoded link, so the chosen UPI app gets the same values the QR holds;
            // the chooser lets the user pick among apps that handle upi links.
            Uri uri = Uri.parse(uriString);
            Intent payIntent = new Intent(Intent.ACTION_VIEW);
            payIntent.setData(uri);
            startActivity(Intent.createChooser(payIntent, "Pay with UPI"));
        });

        // WhatsApp Contact
        if (Constant.whatsapp_number != null && !Constant.whatsapp_number.trim().isEmpty()
                && !Constant.whatsapp_number.equalsIgnoreCase("null")) {
            // The card is shown only when the number is non-null, not blank and not the text null
            // in any letter case.
            btnWhatsapp.setVisibility(View.VISIBLE);
            btnWhatsapp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openWhatsAppChat(Constant.whatsapp_number);
                }
            });
        } else {
            // The card is hidden through post, so the change runs on a later pass of the UI thread
            // instead of inside onCreate.
            btnWhatsapp.post(new Runnable() {
                @Override
                public void run() {
                    btnWhatsapp.setVisibility(View.GONE);
                }
            });
        }

    }

    /**
     * Opens the web send link with the number as phone, pinned to the WhatsApp package so it is
     * not opened elsewhere; if that app is missing, startActivity throws and a toast is shown
     * instead.
     */
    private void openWhatsAppChat(String phoneNumber) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://api.whatsapp.com/send?phone=" + phoneNumber));
            intent.setPackage("com.whatsapp");
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "WhatsApp is not installed!", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow acts like Back and closes the screen.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
