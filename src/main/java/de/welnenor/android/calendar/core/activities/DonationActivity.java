/*
 * Shows six donation buttons, each starting an in-app purchase for its own donation product. Every
 * request and every consume step goes through a fresh InAppPurchaseManager with an anonymous
 * PurchaseCallback. Donations are consumed when the screen is created and again, together with a
 * thank-you toast, when a purchase callback passes its request-code checks.
 */
package de.welnenor.android.calendar.core.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.purchase.InAppProduct;
import de.welnenor.android.calendar.core.purchase.InAppPurchaseManager;
import de.welnenor.android.calendar.core.purchase.PurchaseCallback;

public class DonationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_donation);
        // The six buttons map in order to Donation1 through Donation6; all six ids must exist in
        // activity_donation, since each lookup result is used without a null check.
        final Button buy1 = (Button) findViewById(R.id.button_purchase);
        final Button buy2 = (Button) findViewById(R.id.button_purchase2);
        final Button buy3 = (Button) findViewById(R.id.button_purchase3);
        final Button buy4 = (Button) findViewById(R.id.button_purchase4);
        final Button buy5 = (Button) findViewById(R.id.button_purchase5);
        final Button buy6 = (Button) findViewById(R.id.button_purchase6);
        buy1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeDonationRequest(InAppProduct.Donation1);
            }
        });
        buy2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeDonationRequest(InAppProduct.Donation2);
            }
        });
        buy3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeDonationRequest(InAppProduct.Donation3);
            }
        });
        buy4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeDonationRequest(InAppProduct.Donation4);
            }
        });
        buy5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeDonationRequest(InAppProduct.Donation5);
            }
        });
        buy6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeDonationRequest(InAppProduct.Donation6);
            }
        });
        // Runs the consume step each time the activity is created, not only after a purchase made
        // in this session.
        consumeDonations();
    }

    /**
     * Starts a purchase for the given product with this activity as host; the outcome arrives
     * through the int-int callback, while the int-String overload does nothing.
     */
    private void makeDonationRequest(InAppProduct inAppProduct) {
        InAppPurchaseManager manager = new InAppPurchaseManager();
        manager.requestPurchase(this, inAppProduct, new PurchaseCallback() {
            @Override
            public void callback(int requestCode, int resultCode) {
                // Only callbacks tagged with the manager's purchase request code can lead to
                // consumption and the thank-you toast.
                if (InAppPurchaseManager.REQUEST_PURCHASE == requestCode) {
                    if (requestCode == 1) {
                        consumeDonations();
                        Toast.makeText(DonationActivity.this, getString(R.string.donation_thanks), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void callback(int type, String message) {

            }
        });
    }

    /**
     * Asks a new manager to consume donations for this activity; both callback overloads are
     * empty, so the outcome is neither shown nor acted on.
     */
    private void consumeDonations() {
        InAppPurchaseManager manager = new InAppPurchaseManager();
        manager.consumeDonations(this, new PurchaseCallback() {
            @Override
            public void callback(int requestCode, int resultCode) {
            }

            @Override
            public void callback(int type, String message) {
            }
        });
    }
}
