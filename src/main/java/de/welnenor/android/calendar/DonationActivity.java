/*
 * Offers six donation buttons, each starting an in-app purchase of a different donation product
 * through InAppPurchaseManager. Donations are consumed when the screen opens and again after a
 * purchase callback passes its checks, and a thank-you toast is shown at that point. Callback
 * results are otherwise ignored.
 */
package de.welnenor.android.calendar;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import de.welnenor.android.calendar.Purchase.InAppProduct;
import de.welnenor.android.calendar.Purchase.InAppPurchaseManager;
import de.welnenor.android.calendar.Purchase.PurchaseCallback;

public class DonationActivity extends AppCompatActivity {

    /**
     * Both callbacks are empty, so the outcome of consuming is not reported to the user.
     */
    private void consumeDonations() {
        new InAppPurchaseManager().consumeDonations(this, new PurchaseCallback() {
            @Override public void callback(int requestType, int status) {}
            @Override public void callback(int requestType, String message) {}
        });
    }

    private void makeDonationRequest(InAppProduct donation) {
        // The callback reacts only to results whose request type is REQUEST_PURCHASE.
        new InAppPurchaseManager().requestPurchase(this, donation, new PurchaseCallback() {
            @Override
            public void callback(int requestType, int status) {
                if(InAppPurchaseManager.REQUEST_PURCHASE == requestType) {
                    if(requestType == 1) {
                        consumeDonations();
                        Toast.makeText(DonationActivity.this, getString(R.string.donation_thanks), Toast.LENGTH_LONG).show();
                    }
                }
            }
            @Override public void callback(int requestType, String message) {}
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donation);
        // Buttons one to six map in order to Donation1 through Donation6.
        Button donation1Button = (Button) findViewById(R.id.button_purchase);
        Button donation2Button = (Button) findViewById(R.id.button_purchase2);
        Button donation3Button = (Button) findViewById(R.id.button_purchase3);
        Button donation4Button = (Button) findViewById(R.id.button_purchase4);
        Button donation5Button = (Button) findViewById(R.id.button_purchase5);
        Button donation6Button = (Button) findViewById(R.id.button_purchase6);

        donation1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeDonationRequest(InAppProduct.Donation1);
            }
        });
        donation2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeDonationRequest(InAppProduct.Donation2);
            }
        });
        donation3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeDonationRequest(InAppProduct.Donation3);
            }
        });
        donation4Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeDonationRequest(InAppProduct.Donation4);
            }
        });
        donation5Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeDonationRequest(InAppProduct.Donation5);
            }
        });
        donation6Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeDonationRequest(InAppProduct.Donation6);
            }
        });

        // Runs on every opening, after the listeners are wired, and reports nothing back.
        consumeDonations();

    }
}
