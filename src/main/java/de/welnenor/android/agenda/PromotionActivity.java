/*
 * Promotion screen that offers the pro product, separate homescreen and notification-widget
 * products, and, when the caller asks for it, a button that extends the free version once a
 * countdown ends. onCreate wires everything up. It first sets a cancelled result, hides the
 * purchase rows for which hasProduct reports result 1, and appends the fetched price to the main
 * purchase button. A purchase callback that passes its check sets RESULT_OK and closes the screen.
 * The countdown runs on a main-looper handler and shares the countdown field and the hide button
 * with onCreate. Failures in analytics and ad setup are caught and ignored.
 */
package de.welnenor.android.agenda;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.PinkiePie;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.welnenor.android.agenda.Ads.AdManager;
import de.welnenor.android.agenda.Purchase.InAppProduct;
import de.welnenor.android.agenda.Purchase.InAppPurchaseManager;
import de.welnenor.android.agenda.Purchase.PurchaseCallback;

public class PromotionActivity extends AppCompatActivity{

    private AdView mAdView;
    /**
     * Intent extra key; the hide-promotion button is shown only when this boolean extra is true.
     */
    public static String HIDE_PROMO_EVENT_AVAILABLE="promo_event_available";
    int appWidgetId;
    FirebaseAnalytics firebaseAnalytics;
    String hidePromotionButtonText;
    Button hidePromotionEventButton;

    /**
     * Bound to the main looper so the countdown runnables can change views directly.
     */
    Handler handler=new Handler(Looper.getMainLooper());

    /**
     * startRunner decrements this once per tick. Starting at 4, the labels read "(3)", "(2)" and
     * "(1)", and on the fourth tick the plain text returns and the button is enabled, about 3.1
     * seconds after the first post.
     */
    int countdown=4;
    /**
     * Flipped by the more-options button; it starts false to match the options panel being set
     * GONE in onCreate.
     */
    boolean advancedPurchaseOptionVisible=false;

    /**
     * Product behind the main purchase button, used both for the purchase request and for the
     * price shown on it.
     */
    InAppProduct product = InAppProduct.CalendarWidgetProAndTaskSubscriptionOneYear;

    /**
     * Users who own the pro product skip banner setup entirely; any exception during setup is
     * swallowed so the screen still opens.
     */
    private void addAdMob(){
        if (Utility.isProVersion(getApplicationContext(), InAppProduct.CalendarWidgetPro)) {
            return;
        }

        try{
            mAdView = (AdView) findViewById(R.id.adView);
            new AdRequest.Builder().build();
            PinkiePie.DianePie();
        }catch(Exception e){
            //ignore
        }
    }
    /**
     * If getInstance throws, firebaseAnalytics stays null, and logAction's null check then turns
     * logging into a no-op.
     */
    private void initFBA(){
        try{
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }catch (Exception e){
            //ignore
        }
    }

    /**
     * Sends one SELECT_CONTENT event, storing the event argument as both VALUE and CONTENT_TYPE;
     * exceptions are ignored.
     */
    private void logAction(String value,String name,String event){
        try{
            if(firebaseAnalytics!=null) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, value);
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
                bundle.putString(FirebaseAnalytics.Param.VALUE, event);
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, event);

                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        }catch(Exception e){
            //ignore
        }
    }
    /**
     * When the ad manager reports an error, this shows a toast (a network message for
     * ERROR_CODE_NETWORK_ERROR, otherwise one with the error code), requests a new rewarded video
     * and returns. When no ad is loaded yet, it asks the user to wait. Only when neither case
     * applies, or AdManager throws, does it return the key and name and finish.
     */
    private void onShowAdVideo(final String key,final String name){
        AdManager manager=null;
        try{
            manager = AdManager.getInstance();

            if(manager.hasErrors()){
                if(manager.getErrorCode()== AdRequest.ERROR_CODE_NETWORK_ERROR){
                    Toast.makeText(PromotionActivity.this,getString(R.string.promotion_ad_has_errors_no_internet),Toast.LENGTH_LONG).show();
                    manager.loadRewardedVideoAd();
                }else{
                    Toast.makeText(PromotionActivity.this,String.format(getString(R.string.promotion_ad_has_errors),String.valueOf(manager.getErrorCode())),Toast.LENGTH_LONG).show();
                    manager.loadRewardedVideoAd();
                }
                return;
            }
            if(!manager.isLoaded()){
                Toast.makeText(PromotionActivity.this,getString(R.string.promotion_ad_need_load),Toast.LENGTH_LONG).show();
                return;
            }
        }catch(Exception e){
            //ad might not be initialised; ignore
        }
        Intent resultValue = new Intent();
        resultValue.putExtra("keys", key);
        resultValue.putExtra("name", name);
        // Result code 3 differs from both RESULT_OK (-1) and RESULT_CANCELED (0).
        setResult(3, resultValue);
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initFBA();

        hidePromotionButtonText=getString(R.string.hide_promotion_event);
        // The default result is cancelled, so leaving without a successful purchase reports
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED,null);

        // appWidgetId stays 0 when the extra is missing.
        if (getIntent().hasExtra("appWidgetId")) {
            appWidgetId = getIntent().getExtras().getInt("appWidgetId");
        }
        if (getIntent().hasExtra("key")) {
            getIntent().getExtras().getString("key");
            getIntent().getExtras().getString("name");
            getIntent().getExtras().getString("group");
        }



        // A missing extra counts as false, which hides the hide-promotion button below.
        final boolean promoEventAvailable=getIntent().hasExtra(HIDE_PROMO_EVENT_AVAILABLE)?getIntent().getBooleanExtra(HIDE_PROMO_EVENT_AVAILABLE, Boolean.FALSE):Boolean.FALSE;

        setContentView(R.layout.activity_promotion);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar was just called with
        // the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        addAdMob();
        hidePromotionEventButton = (Button)findViewById(R.id.hide_promotion_event);
        if(promoEventAvailable){
            // The button stays disabled until the countdown reaches zero; the first tick runs 100
            // ms after this call.
            hidePromotionEventButton.setEnabled(false);
            startRunner(100);

            final InterstitialAd interstitialAd = new InterstitialAd(PromotionActivity.this);
            interstitialAd.setAdUnitId(getApplicationContext().getResources().getString(R.string.interstitial_ad_unit_id));

            new AdRequest.Builder().build();
            PinkiePie.DianePie();


            hidePromotionEventButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click extends the free version and shows a toast with
                    // Constants.TEST_PHASE_EXTENSION_TIME_IN_DAYS filled into the template. It
                    // then hides the button, so it works once per screen, logs the action and
                    // refreshes all widgets.
                    Utility.extendFreeVersion(PromotionActivity.this);

                    String textTemplate=getString(R.string.hide_promotion_event_toast);
                    String text= String.format(textTemplate,String.valueOf(Constants.TEST_PHASE_EXTENSION_TIME_IN_DAYS));

                    Toast toast=Toast.makeText(PromotionActivity.this,text,Toast.LENGTH_LONG);
                    toast.show();
                    toast.show();
                    hidePromotionEventButton.setVisibility(View.GONE);
                    logAction("hide_promo_event","hide_promo_event","hide_promo_event");
                    if (interstitialAd.isLoaded()) {
                        PinkiePie.DianePie();
                    }
                    try{
                        // The widget refresh runs on AsyncTask's background executor so the click
                        // handler returns at once; a failure to submit it is ignored.
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                CalendarWidgetProvider.updateAll(PromotionActivity.this,true);
                            }
                        });
                    }catch(Exception e){
                        //ignore
                    }
                }
            });
        }else{
            hidePromotionEventButton.setVisibility(View.GONE);
        }
        final Button buttonPurchase = (Button)findViewById(R.id.button_purchase);
        final Button buttonPurchaseHomescreen = (Button)findViewById(R.id.button_purchase_homescreen);
        final Button buttonPurchaseNotification = (Button)findViewById(R.id.button_purchase_notification);
        Button buttonMorePurchaseOptions = (Button)findViewById(R.id.button_more_purchase_options);

        findViewById(R.id.more_purchase_options).setVisibility(View.GONE);
        // The same colour filter goes on up to five check images; each one is null-checked so a
        // layout without that image does not crash.
        int orange = Color.rgb(40, 217, 37);
        ImageView check1=(ImageView)findViewById(R.id.check1);
        if(check1!=null){
            check1.setColorFilter(orange);
        }
        ImageView check2=(ImageView)findViewById(R.id.check2);
        if(check2!=null){
            check2.setColorFilter(orange);
        }
        ImageView check3=(ImageView)findViewById(R.id.check3);
        if(check3!=null){
            check3.setColorFilter(orange);
        }
        ImageView check4=(ImageView)findViewById(R.id.check4);
        if(check4!=null){
            check4.setColorFilter(orange);
        }
        ImageView check5=(ImageView)findViewById(R.id.check5);
        if(check5!=null){
            check5.setColorFilter(orange);
        }
        buttonMorePurchaseOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // XOR with true flips the flag on each click, and the panel's visibility follows
                // it.
                advancedPurchaseOptionVisible^=true;
                LinearLayout view = (LinearLayout) findViewById(R.id.more_purchase_options);
                if(advancedPurchaseOptionVisible){
                    view.setVisibility(View.VISIBLE);
                }else{
                    view.setVisibility(View.GONE);
                }
            }
        });

        buttonMorePurchaseOptions.setVisibility(View.GONE);
        // When hasProduct reports result 1 for the homescreen product, its button, description and
        // separator are removed from the layout.
        new InAppPurchaseManager().hasProduct(PromotionActivity.this, InAppProduct.CalendarWidgetProForHomescreenWidget, new PurchaseCallback() {
            @Override
            public void callback(int request, int result) {
                if (result == 1) {
                    buttonPurchaseHomescreen.setVisibility(View.GONE);
                    findViewById(R.id.purchase_homescreen_desc).setVisibility(View.GONE);
                    findViewById(R.id.purchase_homescreen_sep).setVisibility(View.GONE);
                }
            }

            @Override
            public void callback(int request, String price) {

            }
        });
        // Same as above for the notification-widget product and its three views.
        new InAppPurchaseManager().hasProduct(PromotionActivity.this, InAppProduct.CalendarWidgetProForNotificationWidget, new PurchaseCallback() {

            @Override
            public void callback(int request, int result) {
                if (result == 1) {
                    buttonPurchaseNotification.setVisibility(View.GONE);
                    findViewById(R.id.purchase_notification_desc).setVisibility(View.GONE);
                    findViewById(R.id.purchase_notification_sep).setVisibility(View.GONE);
                }
            }

            @Override
            public void callback(int request, String price) {

            }
        });
        // Starts the purchase flow for product; a callback that passes its check sets RESULT_OK,
        // refreshes all widgets and closes the screen.
        buttonPurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new InAppPurchaseManager().requestPurchase(PromotionActivity.this, product, new PurchaseCallback() {
                    @Override
                    public void callback(int request, int result) {
                        if (InAppPurchaseManager.REQUEST_PURCHASE == request && request == 1) {
                            setResult(RESULT_OK, null);
                            CalendarWidgetProvider.updateAll(PromotionActivity.this, true);
                            finish();
                        }
                    }

                    @Override
                    public void callback(int request, String price) {

                    }
                });
            }
        });

        // The price arrives asynchronously and is appended to the current label, so "Buy" becomes
        // "Buy - 2.99"; a null or empty price leaves the label unchanged.
        new InAppPurchaseManager().getPrice(PromotionActivity.this, product, new PurchaseCallback() {
            @Override
            public void callback(int request, int result) {

            }

            @Override
            public void callback(int request, String price) {
                if (price != null && !price.isEmpty()) {
                    buttonPurchase.setText(buttonPurchase.getText() + " - " + price);
                }
            }
        });

        // MULTIPLY darkens the button background by the opaque colour 0xff878355.
        buttonPurchase.getBackground().setColorFilter(0xff878355, PorterDuff.Mode.MULTIPLY);
        // Purchase flow for the homescreen-widget product; a passing callback reports RESULT_OK
        // and closes the screen.
        buttonPurchaseHomescreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new InAppPurchaseManager().requestPurchase(PromotionActivity.this, InAppProduct.CalendarWidgetProForHomescreenWidget, new PurchaseCallback() {
                    @Override
                    public void callback(int request, int result) {
                        if (InAppPurchaseManager.REQUEST_PURCHASE == request && request == 1) {
                            setResult(RESULT_OK,null);
                            finish();
                        }
                    }

                    @Override
                    public void callback(int request, String price) {

                    }
                });
            }
        });
        // Purchase flow for the notification-widget product; a passing callback reports RESULT_OK,
        // refreshes all widgets and closes the screen.
        buttonPurchaseNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new InAppPurchaseManager().requestPurchase(PromotionActivity.this, InAppProduct.CalendarWidgetProForNotificationWidget, new PurchaseCallback() {
                    @Override
                    public void callback(int request, int result) {
                        if (InAppPurchaseManager.REQUEST_PURCHASE == request && request == 1) {
                            setResult(RESULT_OK,null);
                            CalendarWidgetProvider.updateAll(PromotionActivity.this, true);
                            finish();
                        }
                    }

                    @Override
                    public void callback(int request, String price) {

                    }
                });
            }
        });
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The result is reset whenever the screen returns to the foreground, so an earlier result
        // does not reach the caller unless a later purchase sets it again.
        setResult(RESULT_CANCELED,null);
    }
    /**
     * Posts one tick at uptime plus delay; each tick re-posts itself 1000 ms later until countdown
     * hits 0. uptimeMillis pauses in deep sleep, so the countdown does too.
     */
    protected final void startRunner(long delay) {
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                countdown--;
                if (countdown == 0) {
                    hidePromotionEventButton.setText(hidePromotionButtonText);
                    hidePromotionEventButton.setEnabled(true);
                    return;
                } else if (hidePromotionEventButton != null) {
                    hidePromotionEventButton.setText(hidePromotionButtonText + " (" + countdown + ")");
                }
                startRunner(1000);
            }
        }, SystemClock.uptimeMillis() + delay);
    }
}
