/*
 * Receives an asynchronous request's result, tagged by request code, either as a number or as
 * text.
 */
package de.welnenor.android.calendar.core.purchase;

public interface PurchaseCallback {
    public void callback(int requestCode, int messageId);

    public void callback(int requestCode, String message);
}
