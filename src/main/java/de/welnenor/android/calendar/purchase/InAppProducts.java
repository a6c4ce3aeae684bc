/*
 * Lists the in-app purchase products, each holding a product id, and exposes each as a setting
 * identifier made from the enum's canonical class name and that id.
 */
package de.welnenor.android.calendar.Purchase;

import de.welnenor.android.calendar.core.settings.identifier.SimpleSettingIdentifier;

public enum  InAppProducts implements SimpleSettingIdentifier {
    CalendarWidgetPro("ad.free.and.pro.features"),
    ;

    private final String productId;

    //region simple getter
    @Override
    public String getIdentifier() {
        // Yields de.welnenor.android.calendar.Purchase.InAppProducts_ad.free.and.pro.features; getSku
        // returns the bare product id.
        return getClass().getCanonicalName() + "_" + productId;
    }
    public String getSku(){
        return productId;
    }

    /**
     * Returns the prefixed identifier rather than the bare id, so string conversion of a constant
     * gives its setting key; getSku gives the id alone.
     */
    @Override
    public String toString() {
        return getIdentifier();
    }
    //endregion

    //region constructor
    InAppProducts(String sku) {
        this.productId = sku;
    }

    //endregion

}
