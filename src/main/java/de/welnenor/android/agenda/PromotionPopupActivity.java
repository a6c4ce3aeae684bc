/*
 * Dialog-style promotion that offers a one-tap purchase of the pro product, shows its price on the
 * purchase button and opens PromotionActivity for details. The back key and touches outside the
 * dialog are consumed. As a result, the popup closes only through the close button or a purchase
 * callback that passes its check, which also sets RESULT_OK and refreshes all widgets.
 */
package de.welnenor.android.agenda;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import de.welnenor.android.agenda.Purchase.InAppProduct;
import de.welnenor.android.agenda.Purchase.InAppPurchaseManager;
import de.welnenor.android.agenda.Purchase.PurchaseCallback;

public class PromotionPopupActivity extends Activity {

    InAppProduct product = InAppProduct.CalendarWidgetProAndTaskSubscriptionOneYear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because window features cannot be requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);


        setContentView(R.layout.activity_promotion_popup);
        Button buttonShowDetails = (Button) findViewById(R.id.show_details);
        buttonShowDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is not finished here, so it is still shown when the user comes back
                // from the details screen.
                Intent intent = new Intent(PromotionPopupActivity.this, PromotionActivity.class);
                startActivity(intent);
            }
        });

        final Button buttonPurchase = (Button) findViewById(R.id.purchase_button);
        buttonPurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A callback that passes its check sets RESULT_OK, refreshes all widgets so they
                // show the purchase, and closes the popup.
                new InAppPurchaseManager().requestPurchase(PromotionPopupActivity.this, product, new PurchaseCallback() {
                    @Override
                    public void callback(int request, int result) {
                        if (InAppPurchaseManager.REQUEST_PURCHASE == request && request == 1) {
                            setResult(Activity.RESULT_OK, null);
                            CalendarWidgetProvider.updateAll(PromotionPopupActivity.this, true);
                            finish();
                        }
                    }

                    @Override
                    public void callback(int request, String price) {

                    }
                });
            }
        });
        // MULTIPLY darkens the button background by the opaque colour 0xff878355, the same tint
        // PromotionActivity uses.
        buttonPurchase.getBackground().setColorFilter(0xff878355, PorterDuff.Mode.MULTIPLY);
        new InAppPurchaseManager().getPrice(PromotionPopupActivity.this, product, new PurchaseCallback() {
            @Override
            public void callback(int request, int result) {

            }

            @Override
            public void callback(int request, String price) {
                // The price replaces the whole label. The left and right padding become 50 dp
                // converted through Utility, while the top and bottom padding are kept; a null or
                // empty price leaves the button as laid out.
                if (price != null && !price.isEmpty()) {
                    buttonPurchase.setText(price);
                    int padding = Math.round(Utility.convertDiptoPix(PromotionPopupActivity.this, 50));
                    buttonPurchase.setPadding(padding, buttonPurchase.getPaddingTop(), padding, buttonPurchase.getPaddingBottom());
                }
            }
        });

        Button buttonClose = (Button) findViewById(R.id.close_button);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The close button is the only dismissal path besides a purchase, since back and
                // outside touches are consumed below.
                PromotionPopupActivity.this.finish();

            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is swallowed; every other key goes to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                //Disable back button because it would dismiss dialog
                //------------------------------------------------------------
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        /**
         * Disable touch outside of dialog because it would dismiss dialog
         */
        return true;
    }
}
