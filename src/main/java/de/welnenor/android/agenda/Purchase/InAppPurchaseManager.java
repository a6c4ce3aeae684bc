/*
 * Wraps the Play Billing client to buy products, check and consume ownership, and look up prices.
 * Every public operation builds a new BillingClient, connects, does its work in
 * onBillingSetupFinished and answers through a PurchaseCallback, tagging the result with one of
 * the REQUEST_ codes. requestPurchase keeps the activity, product and caller in fields, because
 * the purchase result arrives later through onPurchasesUpdated and handleResponse reads them
 * there. Ownership is recorded through Utility.enableProVersion and disableProVersion, and
 * updatePurchaseState brings those stored flags in line with what billing reports. Clients held in
 * the shared billingClient field are ended by tryCloseBillingClient(), so whichever call stored a
 * client last decides which client that closes.
 */
package de.welnenor.android.agenda.Purchase;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.welnenor.android.agenda.Constants;
import de.welnenor.android.agenda.SettingsManager;
import de.welnenor.android.agenda.Utility;

import java.util.ArrayList;
import java.util.List;

public class InAppPurchaseManager implements PurchasesUpdatedListener
{
    /**
     * Passed as the first argument of PurchaseCallback.callback so that one callback can tell
     * which operation answered; consumeDonations also reports with REQUEST_HAS_PRODUCT.
     */
    public static int REQUEST_HAS_PRODUCT = 0;
    public static int REQUEST_PURCHASE = 1;
    public static int REQUEST_UPDATE_STATE = 2;
    public static int REQUEST_CONSUME_PRODUCT = 3;

    /**
     * Holds the client built most recently by requestPurchase, consume, consumeDonations or
     * getPrice; hasProduct does not use it and keeps a local client instead.
     */
    BillingClient                        billingClient;
    /**
     * Set by requestPurchase, and activity and product also by getPrice; handleResponse reads
     * these fields when a purchase result comes back, so requestPurchase must run before
     * onPurchasesUpdated can be handled.
     */
    Activity                             activity;
    PurchaseCallback                     caller;
    InAppProduct                         product;

    public InAppPurchaseManager()
    {
        this.billingClient = null;
    }


    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases)
    {
        // Only the response code is used; the purchases list is ignored, and the SKU comes from
        // the product field that requestPurchase set. Passing true marks this as the real outcome
        // of the purchase flow.
        handleResponse(responseCode, true);
    }

    /**
     * Acts on a billing response code for the product stored in the field. With onPurchase false,
     * the code is the one launchBillingFlow returns, and OK then only means the flow started: the
     * method returns without closing the client, and the real result comes later through
     * onPurchasesUpdated with onPurchase true.
     */
    private void handleResponse(int responseCode, boolean onPurchase)
    {
        // 0: OK
        if(responseCode == 0)
        {
            if(onPurchase)
            {
                // Picks the product whose pro state is enabled by matching the stored SKU. A SKU
                // with no branch here, such as a donation, still reaches the settings clear and
                // the success callback.
                if(product.getSku().equals(InAppProduct.CalendarWidgetPro.getSku()))
                {
                    Utility.enableProVersion(activity, InAppProduct.CalendarWidgetPro);
                }
                else if(product.getSku().equals(InAppProduct.CalendarWidgetProForHomescreenWidget.getSku()))
                {
                    Utility.enableProVersion(activity, InAppProduct.CalendarWidgetProForHomescreenWidget);
                }
                else if(product.getSku().equals(InAppProduct.CalendarWidgetProForNotificationWidget.getSku()))
                {
                    Utility.enableProVersion(activity, InAppProduct.CalendarWidgetProForNotificationWidget);
                }
                else if(product.getSku().equals(InAppProduct.TaskSubscriptionOneYear.getSku()))
                {
                    Utility.enableProVersion(activity, InAppProduct.TaskSubscriptionOneYear);
                }
                else if(product.getSku().equals(InAppProduct.CalendarWidgetProAndTaskSubscriptionOneYear.getSku()))
                {
                    Utility.enableProVersion(activity, InAppProduct.CalendarWidgetProAndTaskSubscriptionOneYear);
                }
                SettingsManager.getInstance().clearAllSettings();
                caller.callback(REQUEST_PURCHASE, 1);
                tryCloseBillingClient();
            }
            // This return skips the close at the end of the method. On the purchase path the
            // client was already closed just above; on the launch path it must stay open so that
            // onPurchasesUpdated can arrive.
            return;
        }
        // 7: item already owned, user has pro-feature
        else if(responseCode == 7)
        {
            // Already owned: a matching product is enabled and success is reported as for a new
            // purchase, but settings are not cleared. Unlike the OK path, this one falls through
            // to the close at the end.
            if(product.getSku().equals(InAppProduct.CalendarWidgetPro.getSku()))
            {
                Utility.enableProVersion(activity, InAppProduct.CalendarWidgetPro);
            }
            else if(product.getSku().equals(InAppProduct.CalendarWidgetProForHomescreenWidget.getSku()))
            {
                Utility.enableProVersion(activity, InAppProduct.CalendarWidgetProForHomescreenWidget);
            }
            else if(product.getSku().equals(InAppProduct.CalendarWidgetProForNotificationWidget.getSku()))
            {
                Utility.enableProVersion(activity, InAppProduct.CalendarWidgetProForNotificationWidget);
            }
            else if(product.getSku().equals(InAppProduct.TaskSubscriptionOneYear.getSku()))
            {
                Utility.enableProVersion(activity, InAppProduct.TaskSubscriptionOneYear);
            }
            caller.callback(REQUEST_PURCHASE, 1);
        }
        // 3: billing unavailable
        else if(responseCode == 3)
        {
            // Codes 3 and 2 only show a toast. Any other non-zero code shows nothing and calls
            // back no one.
            Toast.makeText(activity.getApplicationContext(), "BILLING_UNAVAILABLE", Toast.LENGTH_LONG).show();
        }
        // 2: service unavailable
        else if(responseCode == 2)
        {
            Toast.makeText(activity.getApplicationContext(), "SERVICE_UNAVAILABLE", Toast.LENGTH_LONG).show();
        }
        // Reached for every non-zero code, so a failed or already-owned purchase always ends the
        // client held in the field.
        tryCloseBillingClient();
    }

    public boolean hasPurchased(InAppProduct product)
    {
        return false;
    }

    /**
     * Asks billing whether the product is owned and reports REQUEST_HAS_PRODUCT with 1 if it is,
     * or 0 if not. It uses a local client instead of the field so that several checks can run at
     * once without ending each other's connections; updatePurchaseState starts five of them.
     */
    public void hasProduct(Activity activity, InAppProduct product, final PurchaseCallback callback)
    {
        final BillingClient tmpBillingClient = new BillingClient.Builder(activity).setListener(this).build();
        tmpBillingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(int responseCode)
            {
                try
                {
                    if(responseCode == 0)
                    {
                        // queryPurchases returns its result directly, so the list is complete
                        // before the finally block ends the client.
                        Purchase.PurchasesResult purchases = tmpBillingClient.queryPurchases(product.getType());
                        // No purchases of this type counts as not owned: 0 is reported, and the
                        // finally block still runs.
                        if(purchases.getPurchasesList() == null || purchases.getPurchasesList().size() == 0)
                        {
                            callback.callback(REQUEST_HAS_PRODUCT, 0);
                            return;
                        }

                        for(Purchase purchasedItem : purchases.getPurchasesList())
                        {
                            // The first matching purchase in state 0 that is not a listed refund
                            // decides the result. Matches in any other state are skipped, and if
                            // none qualifies the loop ends at the 0 report below.
                            if(purchasedItem.getSku().equals(product.getSku()))
                            {
                                if(purchasedItem.getPurchaseState() == 0)
                                {
                                    // refunded orders are consumed and reported instead of granted
                                    if(Constants.REFUNDS.contains(purchasedItem.getOrderId()))
                                    {
                                        try
                                        {
                                            // Consumes the refunded purchase and logs an analytics
                                            // event with its order id; continue then moves to the
                                            // next purchase so this one is not reported as owned.
                                            // If any step here throws, the empty catch lets
                                            // execution fall through, and the purchase is reported
                                            // as owned.
                                            tmpBillingClient.consumeAsync(purchasedItem.getPurchaseToken(), new ConsumeResponseListener()
                                            {
                                                @Override
                                                public void onConsumeResponse(String purchaseToken, int responseCode)
                                                {
                                                }
                                            });

                                            FirebaseAnalytics mFirebaseAnalytics;
                                            // Obtain the FirebaseAnalytics instance.
                                            mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity.getApplicationContext());

                                            Bundle params = new Bundle();
                                            params.putString(FirebaseAnalytics.Param.ITEM_ID, purchasedItem.getOrderId());
                                            params.putString(FirebaseAnalytics.Param.ITEM_NAME, purchasedItem.getOrderId());
                                            params.putString(FirebaseAnalytics.Param.VALUE, "refund_detected");
                                            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "refund_detected");
                                            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

                                            continue;
                                        }
                                        catch(Exception e)
                                        {

                                        }
                                    }
                                    callback.callback(REQUEST_HAS_PRODUCT, 1);
                                    return;
                                }
                            }
                        }
                        callback.callback(REQUEST_HAS_PRODUCT, 0);
                        return;
                    }
                    else
                    {
                        callback.callback(REQUEST_HAS_PRODUCT, 0);
                        return;
                    }
                }
                finally
                {
                    // Runs after every return above, including each callback path, so the
                    // temporary client is ended once setup has finished.
                    tryCloseBillingClient(tmpBillingClient);
                }
            }

            @Override
            public void onBillingServiceDisconnected()
            {

            }
        });
    }

    /**
     * Starts the store purchase flow for the product. The fields are set first because
     * handleResponse reads them both for the immediate launch result and later, when
     * onPurchasesUpdated delivers the outcome.
     */
    public void requestPurchase(Activity activity, InAppProduct product, PurchaseCallback caller)
    {
        this.activity = activity;
        this.product = product;
        this.caller = caller;
        billingClient = new BillingClient.Builder(activity).setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(int responseCode)
            {
                if(responseCode == 0)
                {
                    // The SKU and the product's billing type ("subs" or "inapp") are sent
                    // together, so the type held on the product must match how the store lists it.
                    BillingFlowParams.Builder builder = new BillingFlowParams.Builder().setSku(InAppPurchaseManager.this.product.getSku()).setType(InAppPurchaseManager.this.product.getType());
                    // Passing false makes handleResponse treat OK as "flow shown" and leave the
                    // client open. Non-OK codes, such as 7 for already owned, are handled fully
                    // right away.
                    handleResponse(billingClient.launchBillingFlow(activity, builder.build()), false);
                    return;
                }
                else
                {
                    // When setup fails, the code is shown to the user, and the caller gets no
                    // callback on this path.
                    Toast.makeText(activity.getApplicationContext(), "BILLING UNAVAILABLE: " + responseCode, Toast.LENGTH_LONG).show();
                    Toast.makeText(activity.getApplicationContext(), "BILLING UNAVAILABLE: " + responseCode, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onBillingServiceDisconnected()
            {

            }
        });
    }

    /**
     * Ends the client stored in the field and swallows any exception from endConnection, so
     * closing never breaks the callback path that calls it.
     */
    private void tryCloseBillingClient()
    {
        try
        {
            if(billingClient != null)
            {
                billingClient.endConnection();
            }
        }
        catch(Exception e)
        {

        }
    }

    /**
     * Same as above, but for a client held locally, as in hasProduct.
     */
    private void tryCloseBillingClient(BillingClient client)
    {
        try
        {
            if(client != null)
            {
                client.endConnection();
            }
        }
        catch(Exception e)
        {

        }
    }

    /**
     * Brings the stored pro flags in line with billing for each pro product; donations are left
     * out. Each check runs on its own connection, so answers arrive in any order. The caller's
     * callback fires once for each product whose state changed, so it may fire several times or
     * not at all.
     */
    public void updatePurchaseState(Activity activity, final PurchaseCallback callback)
    {
        for(InAppProduct p : new InAppProduct[]{InAppProduct.CalendarWidgetPro, InAppProduct.CalendarWidgetProAndTaskSubscriptionOneYear, InAppProduct.CalendarWidgetProForHomescreenWidget, InAppProduct.CalendarWidgetProForNotificationWidget, InAppProduct.TaskSubscriptionOneYear})
        {
            final InAppProduct product = p;
            hasProduct(activity, product, new PurchaseCallback()
            {
                @Override
                public void callback(int requestCode, int result)
                {
                    boolean stateChanged = false;
                    // The stored flag is keyed by the product itself, since it is a
                    // SimpleSettingIdentifier, in GENERAL_SETTINGS, and defaults to "false" when
                    // unset.
                    boolean supposedState = Boolean.valueOf(SettingsManager.getInstance().loadSetting(activity.getApplicationContext(), Constants.GENERAL_SETTINGS, product, Boolean.FALSE.toString()));
                    // Changed means the stored flag and billing disagree. For example, stored true
                    // with result 0 means ownership was lost; stored false with result 1 means the
                    // product is newly owned.
                    if((supposedState && result == 0) || (!supposedState && result == 1))
                    {
                        stateChanged = true;
                    }

                    // Lost ownership is written only when it differs from the stored flag, while
                    // found ownership is written every time, even if the flag is already true.
                    if(result == 0)
                    {
                        if(stateChanged)
                            Utility.disableProVersion(activity, product);
                    }
                    else if(result == 1)
                    {
                        Utility.enableProVersion(activity, product);
                    }

                    // The result sent is always 1, so the caller learns that a state changed but
                    // not which product changed.
                    if(stateChanged)
                        callback.callback(REQUEST_UPDATE_STATE, 1);
                }

                @Override
                public void callback(int requestCode, String result)
                {

                }
            });
        }
    }

    /**
     * Consumes every purchase of the product that is in state 0, so it no longer shows as owned.
     * The consumeAsync results are not awaited, and the caller always gets REQUEST_CONSUME_PRODUCT
     * with 0, whatever happened.
     */
    public void consume(Activity activity, final InAppProduct product, final PurchaseCallback callback)
    {
        billingClient = new BillingClient.Builder(activity).setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(int responseCode)
            {
                try
                {
                    if(responseCode == 0)
                    {
                        Purchase.PurchasesResult purchases = billingClient.queryPurchases(product.getType());
                        if(purchases.getPurchasesList() == null || purchases.getPurchasesList().size() == 0)
                        {
                            callback.callback(REQUEST_CONSUME_PRODUCT, 0);
                            return;
                        }

                        for(Purchase purchasedItem : purchases.getPurchasesList())
                        {
                            if(purchasedItem.getSku().equals(product.getSku()))
                            {
                                if(purchasedItem.getPurchaseState() == 0)
                                {
                                    billingClient.consumeAsync(purchasedItem.getPurchaseToken(), new ConsumeResponseListener()
                                    {
                                        @Override
                                        public void onConsumeResponse(String purchaseToken, int responseCode)
                                        {
                                        }
                                    });
                                }
                            }
                        }
                        callback.callback(REQUEST_CONSUME_PRODUCT, 0);
                        return;
                    }
                    else
                    {
                        callback.callback(REQUEST_CONSUME_PRODUCT, 0);

                        return;
                    }
                }
                finally
                {
                    // Ends the client in the shared field: the one built above, unless another
                    // call has replaced it in the meantime.
                    tryCloseBillingClient();
                }
            }

            @Override
            public void onBillingServiceDisconnected()
            {

            }
        });
    }

    /**
     * Consumes every one-time purchase whose SKU contains "donation", which all six Donation
     * products match, so that they can be bought again. Reports REQUEST_HAS_PRODUCT with 0 on
     * every path.
     */
    public void consumeDonations(Activity activity, final PurchaseCallback callback)
    {
        billingClient = new BillingClient.Builder(activity).setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(int responseCode)
            {
                try
                {
                    if(responseCode == 0)
                    {
                        // The type is fixed to "inapp" because every donation product is declared
                        // with that type.
                        Purchase.PurchasesResult purchases = billingClient.queryPurchases("inapp");
                        if(purchases.getPurchasesList() == null || purchases.getPurchasesList().size() == 0)
                        {
                            callback.callback(REQUEST_HAS_PRODUCT, 0);
                            return;
                        }

                        for(Purchase purchasedItem : purchases.getPurchasesList())
                        {
                            if(purchasedItem.getSku().contains("donation"))
                            {
                                if(purchasedItem.getPurchaseState() == 0)
                                {
                                    billingClient.consumeAsync(purchasedItem.getPurchaseToken(), new ConsumeResponseListener()
                                    {
                                        @Override
                                        public void onConsumeResponse(String purchaseToken, int responseCode)
                                        {
                                        }
                                    });
                                }
                            }
                        }
                        callback.callback(REQUEST_HAS_PRODUCT, 0);
                        return;
                    }
                    else
                    {
                        callback.callback(REQUEST_HAS_PRODUCT, 0);
                        return;
                    }
                }
                finally
                {
                    tryCloseBillingClient();
                }
            }

            @Override
            public void onBillingServiceDisconnected()
            {

            }
        });
    }

    /**
     * Looks up the store's formatted price for the product and hands it to the String overload as
     * callback(0, price). The caller gets nothing when setup fails, when the lookup fails, or when
     * no details come back.
     */
    public void getPrice(Activity activity, final InAppProduct product, final PurchaseCallback callback)
    {
        this.activity = activity;
        this.product = product;
        billingClient = new BillingClient.Builder(activity).setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(int responseCode)
            {
                if(responseCode == 0)
                {
                    List<String> sku = new ArrayList<>();
                    sku.add(product.getSku());
                    // The query answers later, so the client has to stay open until the listener
                    // runs; that is why every close happens inside the listener.
                    billingClient.querySkuDetailsAsync(product.getType(), sku, new SkuDetailsResponseListener()
                    {
                        @Override
                        public void onSkuDetailsResponse(SkuDetails.SkuDetailsResult skuDetailsResult)
                        {
                            if(skuDetailsResult.getResponseCode() == 0)
                            {
                                // The query asks for one SKU, so normally the first entry supplies
                                // the price. If reading an entry's price throws, the loop tries
                                // the next entry.
                                for(SkuDetails details : skuDetailsResult.getSkuDetailsList())
                                {
                                    try
                                    {
                                        String pr = details.getPrice();
                                        callback.callback(0, pr);
                                        tryCloseBillingClient();
                                        return;
                                    }
                                    catch(Exception e)
                                    {

                                    }
                                }
                                tryCloseBillingClient();
                                return;
                            }
                            else
                            {
                                tryCloseBillingClient();
                                return;
                            }
                        }
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected()
            {

            }
        });
    }

}
