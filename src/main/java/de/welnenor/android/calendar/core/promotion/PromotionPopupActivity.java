/*
 * Shows a compact popup offering the one-time pro product, with its price fetched into the buy
 * button, a button that opens the full PromotionActivity and a close button. Back presses and
 * touches outside the buttons are consumed, so close and a purchase result are the only paths on
 * which the popup finishes itself.
 */
package de.welnenor.android.calendar.core.promotion;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.purchase.InAppProduct;
import de.welnenor.android.calendar.core.purchase.InAppPurchaseManager;
import de.welnenor.android.calendar.core.purchase.PurchaseCallback;
import de.welnenor.android.calendar.core.utility.Utility;

public class PromotionPopupActivity extends Activity {

	/**
	 * A single fixed product, used both for the price lookup and for the purchase.
	 */
	InAppProduct product = InAppProduct.CalendarWidgetPro;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// remove title
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_promotion_popup);

		// show details
		Button showDetailsIcon = (Button) findViewById(R.id.show_details);
		showDetailsIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// open promotion activity
				final Intent intent = new Intent(PromotionPopupActivity.this, PromotionActivity.class);
				// The popup stays open underneath the screen it starts.
				startActivity(intent);
			}
		});

		// buy button
		final Button buy = (Button) findViewById(R.id.purchase_button);

		// buy product -> button
		buy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				InAppPurchaseManager iapm = new InAppPurchaseManager();

				// When the checks on what pass, the popup sets RESULT_OK, broadcasts a widget
				// update and closes, as the main screen's purchase callback does.
				iapm.requestPurchase(PromotionPopupActivity.this, product, new PurchaseCallback() {
					@Override
					public void callback(int what, int data) {
						if (InAppPurchaseManager.REQUEST_PURCHASE == what) {
							if (what == 1) {

								setResult(Activity.RESULT_OK, null);
								Utility.broadcastUpdateAllWidgets(PromotionPopupActivity.this, true);
								// done -> close activity
								finish();

							}
						}
					}

					@Override
					public void callback(int what, String data) {
					}
				});
			}
		});

		int colorForButtonPurchase = -7896235;
		buy.getBackground().setColorFilter(colorForButtonPurchase, PorterDuff.Mode.MULTIPLY);


		InAppPurchaseManager iapm = new InAppPurchaseManager();

		// get price a person would have to pay to buy product
		iapm.getPrice(this, product, new PurchaseCallback() {
			@Override
			public void callback(int what, int data) {
			}

			@Override
			public void callback(int what, String data) {
				if (data != null && !data.isEmpty()) {
					buy.setText(data);

					// Once a price arrives the button shows only the price, with 50 dp converted
					// to pixels as left and right padding; top and bottom padding are kept.
					int padding = Math.round(Utility.convertDiptoPix(PromotionPopupActivity.this, 50.0F));
					buy.setPadding(padding, buy.getPaddingTop(), padding, buy.getPaddingBottom());
				}
			}
		});

		Button close = (Button) findViewById(R.id.close_button);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key code 4 is KeyEvent.KEYCODE_BACK; returning true consumes it, so back does not close
		// the popup.
		boolean backHit = keyCode == 4;
		boolean isBackHit = backHit;
		if (isBackHit) return true;
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Touches that no child view takes end up here, so tapping outside the buttons does nothing.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// consume all touch events
		return true;
	}
}
