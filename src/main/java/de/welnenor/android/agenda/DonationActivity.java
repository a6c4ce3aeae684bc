/*
 * Donation screen whose six buttons each start an in-app purchase of a different donation product
 * through InAppPurchaseManager. Outstanding donation purchases are consumed when the screen is
 * created. They are consumed again when the purchase callback passes its request check, which also
 * shows a thank-you toast. Each action creates a fresh manager instead of sharing one across
 * calls.
 */
package de.welnenor.android.agenda;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import de.welnenor.android.agenda.Purchase.InAppProduct;
import de.welnenor.android.agenda.Purchase.InAppPurchaseManager;
import de.welnenor.android.agenda.Purchase.PurchaseCallback;

public class DonationActivity extends AppCompatActivity {

    /**
     * Both callbacks are empty, so the outcome of consuming is not observed or shown here.
     */
    private void consumeDonations() {
        new InAppPurchaseManager().consumeDonations(this, new PurchaseCallback() {
            @Override
            public void callback(int request, String purchaseData) {
            }

            @Override
            public void callback(int request, int response) {
            }
        });
    }

    /**
     * Only the integer callback acts; the string callback carrying purchase data is ignored.
     */
    private void makeDonationRequest(InAppProduct product) {
        new InAppPurchaseManager().requestPurchase(this, product, new PurchaseCallback() {
            @Override
            public void callback(int request, String purchaseData) {

            }

            @Override
            public void callback(int request, int response) {
                // Consumption and the toast happen only when the request code is the purchase
                // request and equals 1; every other result is dropped silently.
                if (InAppPurchaseManager.REQUEST_PURCHASE == request) {
                    if (request == 1) {
                        consumeDonations();
                        Toast.makeText(DonationActivity.this, getString(R.string.donation_thanks), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donation);

        // All six ids must exist in activity_donation; otherwise findViewById yields null and the
        // setOnClickListener call throws.
        Button button = (Button) findViewById(R.id.button_purchase);
        Button button2 = (Button) findViewById(R.id.button_purchase2);
        Button button3 = (Button) findViewById(R.id.button_purchase3);
        Button button4 = (Button) findViewById(R.id.button_purchase4);
        Button button5 = (Button) findViewById(R.id.button_purchase5);
        Button button6 = (Button) findViewById(R.id.button_purchase6);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                makeDonationRequest(InAppProduct.Donation1);
            }
        });
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                makeDonationRequest(InAppProduct.Donation2);
            }
        });
        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                makeDonationRequest(InAppProduct.Donation3);
            }
        });
        button4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                makeDonationRequest(InAppProduct.Donation4);
            }
        });
        button5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                makeDonationRequest(InAppProduct.Donation5);
            }
        });
        button6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                makeDonationRequest(InAppProduct.Donation6);
            }
        });
        // Runs on every creation, including recreation after a configuration change, after the
        // listeners are attached.
        consumeDonations();
    }
}
