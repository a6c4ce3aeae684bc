/*
 * Presents the paid upgrade options and starts purchases through InAppPurchaseManager. The field
 * product holds the current choice: the two option labels, the task checkbox and their handlers
 * rewrite it, and the main purchase button reads it when tapped. Three getPrice calls fill the
 * price fields asynchronously, and the click handlers append a price only once its field is
 * non-empty, so a tap before a price arrives shows the bare button text. When the starting intent
 * sets the flag, a countdown-gated button extends the free version and refreshes widgets. The
 * result starts as RESULT_CANCELED and is set back to it on every resume.
 */
package de.welnenor.android.calendar.core.promotion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.PinkiePie;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.ads.AdManager;
import de.welnenor.android.calendar.core.purchase.InAppProduct;
import de.welnenor.android.calendar.core.purchase.InAppPurchaseManager;
import de.welnenor.android.calendar.core.purchase.PurchaseCallback;
import de.welnenor.android.calendar.core.utility.Constants;
import de.welnenor.android.calendar.core.utility.Utility;

public class PromotionActivity extends AppCompatActivity {

    /**
     * Bound to the main looper, so the countdown ticks posted by startRunner run on the UI thread
     * and may change views directly.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Ticks left before the hide button unlocks; each run of startRunner decrements it, so from 4
     * the label shows (3), (2), (1) and then the plain text.
     */
    int countdown = 4;
    /**
     * Flipped by the more-options button to switch the extra purchase layout between visible and
     * gone.
     */
    boolean advancedPurchaseOptionVisible = false;
    /**
     * Product the main purchase button buys; the default is the one-time pro product, which
     * matches the label that setupPurchaseLabel selects in onCreate.
     */
    InAppProduct product = InAppProduct.CalendarWidgetPro;
    /**
     * Set from the appWidgetId extra when the intent carries it; otherwise it stays 0.
     */
    int appWidgetId;
    Button hidePromotionEventButton;
    CheckBox taskIntegrationCheckbox;
    /**
     * Cached in onCreate before the countdown starts, so each tick can rebuild the label as this
     * text plus the remaining count.
     */
    String hidePromotionButtonText;
    /**
     * Intent extra key; a true boolean under it makes onCreate show the countdown-gated hide
     * button instead of removing it.
     */
    public static String HIDE_PROMO_EVENT_AVAILABLE = "promo_event_available";
    /**
     * These prices stay empty until the matching getPrice callback delivers a non-empty string;
     * the click handlers test isEmpty before appending one.
     */
    String proWithTaskIntegrationPrice = "";
    String oneTimePurchasePrice = "";
    String subscriptionPrice = "";
    FirebaseAnalytics firebaseAnalytics;

    /**
     * Returns early for pro users and while the test phase is still running, so only users whose
     * test phase has expired reach the ad setup; any exception there is printed and swallowed.
     */
    private void addAdMob() {
        Context context = getApplicationContext();
        boolean proVersion = Utility.isProVersion(context, InAppProduct.CalendarWidgetPro);
        if (proVersion) {
            return;
        }
        boolean testPhaseExpired = Utility.isTestPhaseExpired(context);
        if (!testPhaseExpired) {
            return;
        }
        try {
            AdView mAdView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            PinkiePie.DianePie();
        } catch (Exception e) {
            System.out.println("failed to load ad");
        }

    }

    /**
     * If getInstance throws, firebaseAnalytics stays null, and logAction's null check then turns
     * every log call into a no-op.
     */
    private void initFBA() {
        try {
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        } catch (final Exception e) {
            // ignore
        }
    }

    /**
     * Logs a SELECT_CONTENT event with id and name as item fields and type stored both as the
     * content type and as a plain value parameter; failures are swallowed so that logging cannot
     * break the click that calls it.
     */
    private void logAction(final String id, final String name, final String type) {
        try {
            if (firebaseAnalytics != null) {
                final Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_ID, id);
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
                params.putString("value", type);
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);

                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
            }//if
        } catch (final Exception e) {
            // ignore
        }
    }

    /**
     * Shows the rewarded ad that AdManager holds and returns to the caller once the reward is
     * earned. Without a loaded ad AdManager shows a toast and the screen stays open.
     */
    private void onShowAdVideo(String key, String group) {
        // Result code 3 carries the key and name extras back to the caller, and finish follows
        // right away so the screen closes as soon as the reward is earned.
        AdManager.show(this, new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(RewardItem rewardItem) {
                Intent result = new Intent();
                result.putExtra("keys", key);
                result.putExtra("name", group);
                setResult(3, result);
                finish();
            }
        });
    }//onShowAdVideo

    /**
     * Wires the two option labels as a toggle: each click restyles both labels, picks the product
     * and rewrites the purchase button text from the cached prices.
     */
    private void setupProductButtons() {
        TextView subscriptionTextView = (TextView) findViewById(R.id.subscription);
        TextView purchaseTextView = (TextView) findViewById(R.id.purchase);
        subscriptionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                product = InAppProduct.CalendarWidgetProAndTaskSubscriptionOneYear;
                subscriptionTextView.setTypeface(null, Typeface.BOLD);
                purchaseTextView.setTypeface(null, Typeface.NORMAL);
                subscriptionTextView.setBackgroundResource(R.drawable.background_rectangle_selected);
                purchaseTextView.setBackgroundResource(R.drawable.background_rectangle);
                subscriptionTextView.setTextColor(Color.WHITE);
                purchaseTextView.setTextColor(Color.rgb(0,170,170));
                ImageView imageView4 = (ImageView) findViewById(R.id.check4);
                imageView4.setImageResource(R.drawable.check_circle);
                int colorForImage = Color.rgb(40,217,37);
                imageView4.setColorFilter(colorForImage);
                String buttonText = getString(R.string.promotion_buy_button);
                // Example: with subscriptionPrice "9,99 €" the button reads the buy text, then " -
                // 9,99 € / " and the year word; with no price yet it shows only the buy text.
                if (!subscriptionPrice.isEmpty()) {
                    buttonText += " - " + subscriptionPrice + " / " + getApplicationContext().getString(R.string.general_year);
                }
                Button button = (Button) findViewById(R.id.button_purchase);
                button.setText(buttonText);

                // Selecting the subscription shows the tasks_integration row and hides the
                // checkbox; setupPurchaseLabel reverses both.
                findViewById(R.id.tasks_integration).setVisibility(View.VISIBLE);
                findViewById(R.id.task_checkbox).setVisibility(View.GONE);
            }
        });

        purchaseTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checkbox state decides between the plain and the task-integration one-time
                // product, so switching back from the subscription restores whatever was checked
                // before.
                boolean taskIntegrationVersion = ((CheckBox) findViewById(R.id.task_checkbox)).isChecked();
                product = taskIntegrationVersion ? InAppProduct.CalendarWidgetProWithTaskIntegration : InAppProduct.CalendarWidgetPro;
                setupPurchaseLabel();

                String buttonText = getString(R.string.promotion_buy_button);
                // This branch tests oneTimePurchasePrice for both choices, so the task price is
                // appended only when the one-time price has arrived as well.
                if (!oneTimePurchasePrice.isEmpty()) {
                    buttonText += " - " + (taskIntegrationVersion ? proWithTaskIntegrationPrice : oneTimePurchasePrice);
                }
                Button button = (Button) findViewById(R.id.button_purchase);
                button.setText(buttonText);
            }
        });

    }//setupProductButtons

    /**
     * Gives the one-time option the selected look and shows the checkbox; it changes neither
     * product nor the button text, so callers set those themselves.
     */
    private void setupPurchaseLabel() {
        TextView subscriptionTextView = (TextView) findViewById(R.id.subscription);
        TextView purchaseTextView = (TextView) findViewById(R.id.purchase);
        subscriptionTextView.setTypeface(null, Typeface.NORMAL);
        purchaseTextView.setTypeface(null, Typeface.BOLD);
        subscriptionTextView.setBackgroundResource(R.drawable.background_rectangle);
        purchaseTextView.setBackgroundResource(R.drawable.background_rectangle_selected);
        subscriptionTextView.setTextColor(Color.rgb(0,170,170));
        purchaseTextView.setTextColor(Color.WHITE);

        findViewById(R.id.tasks_integration).setVisibility(View.GONE);
        findViewById(R.id.task_checkbox).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initFBA();

        // Read once here so that startRunner does not need to look up the resource on every tick.
        hidePromotionButtonText = getString(R.string.hide_promotion_event);

        // Starts as cancelled, so leaving by back or up without buying reports RESULT_CANCELED to
        // the caller.
        setResult(RESULT_CANCELED, null);

        if (getIntent().hasExtra("appWidgetId")) {
            appWidgetId = getIntent().getExtras().getInt("appWidgetId");
        }

        String positionInIntent = null;
        String keyInIntent = null;
        if (getIntent().hasExtra("key")) {
            keyInIntent = getIntent().getExtras().getString("key");
            positionInIntent = getIntent().getExtras().getString("name");
            String group = getIntent().getExtras().getString("group");
        }

        boolean hidePromoEventAvailable = false;
        if (getIntent().hasExtra(HIDE_PROMO_EVENT_AVAILABLE)) {
            hidePromoEventAvailable = getIntent().getBooleanExtra(HIDE_PROMO_EVENT_AVAILABLE, false);
        }

        // The layout must be set before any findViewById below, including the lookups inside
        // setupProductButtons and setupPurchaseLabel.
        setContentView(R.layout.activity_promotion);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        addAdMob();

        // Listeners are attached first; setupPurchaseLabel then shows the one-time option as
        // selected, matching the default product.
        setupProductButtons();
        setupPurchaseLabel();

        final Context context = this;
        View purchaseInfo = findViewById(R.id.purchase_info);
        purchaseInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getText keeps any styling in the resource, so links in the message can be made
                // tappable once the dialog is shown.
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setPositiveButton(android.R.string.ok, null)
                        .setMessage(context.getText(R.string.general_purchase_already_purchased_details))
                        .setTitle(R.string.general_purchase_already_purchased_title)
                        .create();
                dialog.show();
                // Make the textview clickable. Must be called after show()
                ((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
            }
        });


        hidePromotionEventButton = (Button)findViewById(R.id.hide_promotion_event);
        // The button starts disabled and startRunner(100) begins the countdown, so it becomes
        // enabled about 3.1 s later: 100 ms plus three 1000 ms ticks.
        if (hidePromoEventAvailable) {
            hidePromotionEventButton.setEnabled(false);
            startRunner(100);

            // The click handler below checks isLoaded on this interstitial before calling
            // PinkiePie.DianePie.
            final InterstitialAd mInterstitialAd = new InterstitialAd(this);
            String adUnitId = getApplicationContext().getResources().getString(R.string.interstitial_ad_unit_id);
            mInterstitialAd.setAdUnitId(adUnitId);
            AdRequest adRequest = new AdRequest.Builder().build();
            PinkiePie.DianePie();

            hidePromotionEventButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // extend the free version
                    Utility.extendFreeVersion(PromotionActivity.this);

                    // String.format fills the toast text with TEST_PHASE_EXTENSION_TIME_IN_DAYS
                    // converted to a string.
                    String message = String.format(getString(R.string.hide_promotion_event_toast),String.valueOf(Constants.TEST_PHASE_EXTENSION_TIME_IN_DAYS));
                    final Toast toast = Toast.makeText(PromotionActivity.this, message, Toast.LENGTH_LONG);
                    toast.show();
                    toast.show(); // extra long
                    // Hiding the button stops a second extension from this screen.
                    hidePromotionEventButton.setVisibility(View.GONE);

                    // The same label is used as item id, item name and type for this event.
                    logAction("hide_promo_event","hide_promo_event","hide_promo_event");

                    if (mInterstitialAd.isLoaded()) {
                        PinkiePie.DianePie();
                    }

                    // update all widgets
                    try {
                        // The widget refresh runs on AsyncTask's background executor so the click
                        // returns at once; a failure to submit it is ignored.
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                Utility.broadcastUpdateAllWidgets(PromotionActivity.this, true);
                            }
                        });
                    }
                    catch (final Exception e) {
                        // ignore
                    }

                }
            });
        }
        else {
            // Without the extra, the hide button is removed and neither the countdown nor the
            // interstitial is set up.
            hidePromotionEventButton.setVisibility(View.GONE);
        }

        // buy button
        final Button purchaseButton = (Button) findViewById(R.id.button_purchase);
        final Button buyHomescreenButton = (Button) findViewById(R.id.button_purchase_homescreen);
        final Button buyNotificationButton = (Button) findViewById(R.id.button_purchase_notification);
        Button moreOptionsButton = (Button) findViewById(R.id.button_more_purchase_options);
        taskIntegrationCheckbox = (CheckBox) findViewById(R.id.task_checkbox);
        // Checkbox changes also set product, so ticking it while the one-time label is selected
        // makes the purchase button buy the task-integration version.
        taskIntegrationCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                product = isChecked? InAppProduct.CalendarWidgetProWithTaskIntegration : InAppProduct.CalendarWidgetPro;

                String buttonText = getString(R.string.promotion_buy_button);
                if (isChecked) {
                    // Unlike the label handler, each branch here tests its own price field before
                    // appending it.
                    if (!proWithTaskIntegrationPrice.isEmpty()) {
                        buttonText += " - " + proWithTaskIntegrationPrice;
                    }
                }
                else {
                    if (!oneTimePurchasePrice.isEmpty()) {
                        buttonText += " - " + oneTimePurchasePrice;
                    }
                }
                Button button = (Button)findViewById(R.id.button_purchase);
                button.setText(buttonText);
            }

        });

        findViewById(R.id.more_purchase_options).setVisibility(View.GONE); // hide additional actions


        // The same green tint the subscription handler gives check4; each lookup is null-checked,
        // so an icon that is not found is skipped.
        int colorForImage = Color.rgb(40,217,37);
        {
            ImageView imageView = (ImageView) findViewById(R.id.check1);
            if (imageView != null) {
                imageView.setColorFilter(colorForImage);
            }
        }
        {
            ImageView imageView = (ImageView) findViewById(R.id.check2);
            if (imageView != null) {
                imageView.setColorFilter(colorForImage);
            }
        }
        {
            ImageView imageView = (ImageView) findViewById(R.id.check3);
            if (imageView != null) {
                imageView.setColorFilter(colorForImage);
            }
        }
        {
            ImageView imageView = (ImageView) findViewById(R.id.check4);
            if (imageView != null) {
                imageView.setColorFilter(colorForImage);
            }
        }
        {
            ImageView imageView = (ImageView) findViewById(R.id.check5);
            if (imageView != null) {
                imageView.setColorFilter(colorForImage);
            }
        }

        moreOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the flag and applies it to the layout, so repeated taps alternate between
                // visible and gone.
                advancedPurchaseOptionVisible = !advancedPurchaseOptionVisible;
                LinearLayout moreOptionsLayout = (LinearLayout) findViewById(R.id.more_purchase_options);
                if (advancedPurchaseOptionVisible) {
                    moreOptionsLayout.setVisibility(View.VISIBLE);
                }
                else {
                    moreOptionsLayout.setVisibility(View.GONE);
                }
            }
        });

        moreOptionsButton.setVisibility(View.GONE); // hide additional actions

        // Hides the homescreen-only offer together with its description and separator when
        // hasProduct reports data 1; any other value leaves them visible.
        PurchaseCallback callbackHasProductHomescreen = new PurchaseCallback() {
            @Override
            public void callback(int what, int data) {
                if (data == 1) {
                    // has product -> hide button
                    buyHomescreenButton.setVisibility(View.GONE);
                    findViewById(R.id.purchase_homescreen_desc).setVisibility(View.GONE);
                    findViewById(R.id.purchase_homescreen_sep).setVisibility(View.GONE);
                }
            }
            @Override
            public void callback(int what, String data) {
            }
        };

        // Same rule for the notification-only offer: data 1 hides its button, description and
        // separator.
        PurchaseCallback callbackHasProductNotification = new PurchaseCallback() {
            @Override
            public void callback(int what, int data) {
                if (data == 1) {
                    // has product -> hide button
                    buyNotificationButton.setVisibility(View.GONE);
                    findViewById(R.id.purchase_notification_desc).setVisibility(View.GONE);
                    findViewById(R.id.purchase_notification_sep).setVisibility(View.GONE);
                }
            }
            @Override
            public void callback(int what, String data) {
            }
        };

        {
            // check product for homescreen widget
            InAppPurchaseManager iapm = new InAppPurchaseManager();
            // The two hasProduct checks run independently, and each callback hides only its own
            // offer.
            InAppProduct productHomescreen = InAppProduct.CalendarWidgetProForHomescreenWidget;
            // check if user has already bought this product
            iapm.hasProduct(this, productHomescreen, callbackHasProductHomescreen);
        }

        {
            // check product for notification widget
            InAppPurchaseManager iapm = new InAppPurchaseManager();
            InAppProduct productNotification = InAppProduct.CalendarWidgetProForNotificationWidget;
            // check if user has already bought this product
            iapm.hasProduct(this, productNotification, callbackHasProductNotification);
        }

        // Only results whose what is REQUEST_PURCHASE are looked at; this callback sets RESULT_OK
        // and closes without broadcasting a widget update.
        PurchaseCallback callbackHomescreenBuy = new PurchaseCallback() {
            @Override
            public void callback(int what, int data) {
                if (what == InAppPurchaseManager.REQUEST_PURCHASE) {
                    if (what == 1) {
                        setResult(Activity.RESULT_OK, null);
                        finish();
                    }
                }
            }
            @Override
            public void callback(int what, String data) {
            }
        };

        // Unlike the homescreen callback, this one also broadcasts a widget update before closing.
        PurchaseCallback callbackNotificationBuy = new PurchaseCallback() {
            @Override
            public void callback(int what, int data) {
                if (what == InAppPurchaseManager.REQUEST_PURCHASE) {
                    if (what == 1) {
                        setResult(Activity.RESULT_OK, null);
                        Utility.broadcastUpdateAllWidgets(PromotionActivity.this, true);
                        finish();
                    }
                }
            }
            @Override
            public void callback(int what, String data) {
            }
        };

        // buy product
        PurchaseCallback pc = new PurchaseCallback() {
            @Override
            public void callback(int what, int data) {
                if (InAppPurchaseManager.REQUEST_PURCHASE == what) {
                    if (what == 1) {
                        setResult(Activity.RESULT_OK, null);
                        Utility.broadcastUpdateAllWidgets(PromotionActivity.this, true);
                        // done -> close activity
                        finish();
                    }
                }
            }

            @Override
            public void callback(int what, String data) {
            }
        };

        // buy product -> button
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InAppPurchaseManager iapm = new InAppPurchaseManager();

                // product is read when the button is tapped, so the latest label or checkbox
                // choice is what gets bought.
                iapm.requestPurchase(PromotionActivity.this, product, pc);
            }

        });

        // buy product -> button
        buyNotificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // get product
                InAppPurchaseManager iapm = new InAppPurchaseManager();

                InAppProduct productNotification = InAppProduct.CalendarWidgetProForNotificationWidget;

                iapm.requestPurchase(PromotionActivity.this, productNotification, callbackNotificationBuy);
            }

        });

        // buy product -> button
        buyHomescreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // get product
                InAppPurchaseManager iapm = new InAppPurchaseManager();

                InAppProduct productHomescreen = InAppProduct.CalendarWidgetProForHomescreenWidget;

                iapm.requestPurchase(PromotionActivity.this, productHomescreen, callbackHomescreenBuy);
            }

        });

        // get product
        InAppPurchaseManager iapm2 = new InAppPurchaseManager();
        // The subscription price is only stored here; the button shows it after the subscription
        // label is tapped.
        InAppProduct productSubscription = InAppProduct.CalendarWidgetProAndTaskSubscriptionOneYear;

        // get price a person would have to pay to buy product
        iapm2.getPrice(this, productSubscription, new PurchaseCallback() {
            @Override
            public void callback(int what, int data) {
            }

            @Override
            public void callback(int what, String data) {
                if (data != null && !data.isEmpty()) {
                    subscriptionPrice = data;
                }
            }
        });

        // get product
        InAppPurchaseManager iapm3 = new InAppPurchaseManager();
        InAppProduct productProWithTaskIntegration = InAppProduct.CalendarWidgetProWithTaskIntegration;

        // get price a person would have to pay to buy product
        iapm3.getPrice(this, productProWithTaskIntegration, new PurchaseCallback() {
            @Override
            public void callback(int what, int data) {
            }

            @Override
            public void callback(int what, String data) {
                if (data != null && !data.isEmpty()) {
                    proWithTaskIntegrationPrice = data;
                }
            }
        });

        // get product
        InAppPurchaseManager iapm = new InAppPurchaseManager();
        InAppProduct productOneTimePurchase = InAppProduct.CalendarWidgetPro;

        // get price a person would have to pay to buy product
        iapm.getPrice(this, productOneTimePurchase, new PurchaseCallback() {
            @Override
            public void callback(int what, int data) {
            }

            @Override
            public void callback(int what, String data) {
                if (data != null && !data.isEmpty()) {
                    oneTimePurchasePrice = data;
                    // Only the one-time price is written to the button straight away, matching the
                    // initial selection; example: "Buy" becomes "Buy - 4,99 €".
                    purchaseButton.setText(purchaseButton.getText() + " - " + data);
                }
            }
        });

        // A fixed colour multiplied onto the button background, tinting the existing drawable
        // rather than replacing it.
        int colorForButtonPurchase = -7896235;
        purchaseButton.getBackground().setColorFilter(colorForButtonPurchase, PorterDuff.Mode.MULTIPLY);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set back on every resume, so a return from another screen starts from a cancelled result
        // again; callbacks that run later can still overwrite it.
        setResult(RESULT_CANCELED, null);
    }

    /**
     * Posts one tick at current uptime plus delay; each tick schedules the next one 1000 ms later
     * until countdown reaches 0, where it restores the plain text, enables the button and stops.
     */
    protected final void startRunner(long delay) {
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                countdown--;
                if (countdown==0) {
                    hidePromotionEventButton.setText(hidePromotionButtonText);
                    hidePromotionEventButton.setEnabled(true);
                    return;
                }

                if (hidePromotionEventButton!= null) {
                    // The label shows the remaining count, for example the hide text followed by
                    // (2).
                    hidePromotionEventButton.setText(hidePromotionButtonText + " (" + countdown + ")");
                }
                startRunner(1000);
            }
        }, SystemClock.uptimeMillis()+ delay);
    }
}
