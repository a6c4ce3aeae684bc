/*
 * Lists the store products the app sells, each pairing a store SKU with its billing type, either
 * subscription ("subs") or one-time in-app ("inapp"). Each constant also serves as a settings key
 * through getIdentifier.
 */
package de.welnenor.android.calendar.core.purchase;

import de.welnenor.android.calendar.core.settings.identifier.SimpleSettingIdentifier;

public enum InAppProduct implements SimpleSettingIdentifier {
    CalendarWidgetProAndTaskSubscriptionOneYear("ad.free.and.pro.features.subscription", "subs"),
    TaskSubscriptionOneYear("task.integration.subscription", "subs"),
    CalendarWidgetPro("ad.free.and.pro.features", "inapp"),
    CalendarWidgetProForHomescreenWidget("homescreen.widget.ad.free.and.pro.features", "inapp"),
    CalendarWidgetProForNotificationWidget("notification.widget.ad.free.and.pro.features", "inapp"),
    TaskIntegration("task.integration.one.time.purchase", "inapp"),
    CalendarWidgetProWithTaskIntegration("ad.free.and.pro.features.with.task.integration", "inapp"),
    Donation1("donation1", "inapp"),
    Donation2("donation2", "inapp"),
    Donation3("donation3", "inapp"),
    Donation4("donation4", "inapp"),
    Donation5("donation5", "inapp"),
    Donation6("donation6", "inapp");

    private final String productId;
    /**
     * This field is not final, and enum constants are shared instances, so setType changes the
     * type for every user of that constant in the process.
     */
    private String type;

    InAppProduct(String productId, String type) {
        this.productId = productId;
        this.type = type;
    }

    @Override
    public String getIdentifier() {
        // Prefixes the SKU to form the key, e.g. Donation3 gives
        // "de.welnenor.android.calendar.Purchase.InAppProduct_donation3"; toString returns the
        // same string.
        return "de.welnenor.android.calendar.Purchase.InAppProduct_" + productId;
    }

    public String getSku() {
        return productId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return getIdentifier();
    }
}
